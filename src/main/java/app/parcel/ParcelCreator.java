/*
 * Rebuilds one of several parcel-backed value types from a Parcel and allocates typed arrays for
 * the same types. The index passed to the constructor chooses the type. Every indexed case reads a
 * header that yields an end offset and walks field headers until the parcel position reaches it.
 * It keeps only known field ids and skips the rest, then passes the same offset to finishHeader
 * before building the result. Any index outside 0 to 7 falls back to ParcelableIntHolder.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelUtils;

import savedstate.ParcelableIntHolder;

public final class ParcelCreator implements Parcelable.Creator {
    /**
     * Selects the class in both createFromParcel and newArray, so the two switches must map each
     * index to the same class, or an array from newArray could not hold what createFromParcel
     * returns.
     */
    public final int type;

    public ParcelCreator(int type) {
        this.type = type;
    }

    public final Object createFromParcel(Parcel parcel) {
        Object argument;
        switch (this.type) {
            case 0: {
                // end marks where this object's fields stop; the loop compares dataPosition
                // against it so unknown trailing fields are consumed instead of being read as the
                // next value.
                int end = ParcelUtils.readHeader(parcel);
                Bundle bundle = null;
                while (parcel.dataPosition() < end) {
                    int field = parcel.readInt();
                    // The cast to char keeps only the low 16 bits of the header int as the field
                    // id, e.g. a header of 0x00040001 gives id 1, while the full int is still
                    // handed to the reader or to skipField.
                    if (((char) field) != 1) {
                        // Unknown ids are skipped, so data carrying extra fields still decodes; if
                        // field 1 never appears, bundle stays null.
                        ParcelUtils.skipField(parcel, field);
                    } else {
                        bundle = ParcelUtils.readBundle(parcel, field);
                    }
                }
                // Runs only after the loop has consumed every field up to end.
                ParcelUtils.finishHeader(parcel, end);
                argument = new BundleParcel(bundle);
                break;
            }
            case 1: {
                int end = ParcelUtils.readHeader(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int field = parcel.readInt();
                    if (((char) field) != 1) {
                        ParcelUtils.skipField(parcel, field);
                    } else {
                        // Field 1 is read through the platform PendingIntent.CREATOR; cases 1 and
                        // 2 parse identically and differ only in the wrapper class they build.
                        pendingIntent = (PendingIntent) ParcelUtils.readParcelable(parcel, field, PendingIntent.CREATOR);
                    }
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new PendingIntentParcel(pendingIntent);
                break;
            }
            case 2: {
                int end = ParcelUtils.readHeader(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int field = parcel.readInt();
                    if (((char) field) != 1) {
                        ParcelUtils.skipField(parcel, field);
                    } else {
                        pendingIntent = (PendingIntent) ParcelUtils.readParcelable(parcel, field, PendingIntent.CREATOR);
                    }
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new ActivityIntentParcel(pendingIntent);
                break;
            }
            case 3: {
                int end = ParcelUtils.readHeader(parcel);
                // Cases 3, 4, 5 and 7 know no field ids: every field is skipped and the wrapper is
                // built with no arguments, so any content is discarded.
                while (parcel.dataPosition() < end) {
                    ParcelUtils.skipField(parcel, parcel.readInt());
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new EmptyParcelQ();
                break;
            }
            case 4: {
                int end = ParcelUtils.readHeader(parcel);
                while (parcel.dataPosition() < end) {
                    ParcelUtils.skipField(parcel, parcel.readInt());
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new EmptyParcelR();
                break;
            }
            case 5: {
                int end = ParcelUtils.readHeader(parcel);
                while (parcel.dataPosition() < end) {
                    ParcelUtils.skipField(parcel, parcel.readInt());
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new EmptyParcelS();
                break;
            }
            case 6: {
                int end = ParcelUtils.readHeader(parcel);
                String first = null;
                String second = null;
                Bundle extras = null;
                while (parcel.dataPosition() < end) {
                    int field = parcel.readInt();
                    // Ids 1 and 2 fill the two strings in that order and id 3 the Bundle; a
                    // repeated id overwrites the earlier value and an absent one stays null.
                    int fieldId = (char) field;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                ParcelUtils.skipField(parcel, field);
                            } else {
                                extras = ParcelUtils.readBundle(parcel, field);
                            }
                        } else {
                            second = ParcelUtils.readString(parcel, field);
                        }
                    } else {
                        first = ParcelUtils.readString(parcel, field);
                    }
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new NamedBundleParcel(first, second, extras);
                break;
            }
            case 7: {
                int end = ParcelUtils.readHeader(parcel);
                while (parcel.dataPosition() < end) {
                    ParcelUtils.skipField(parcel, parcel.readInt());
                }
                ParcelUtils.finishHeader(parcel, end);
                argument = new EmptyParcelU();
                break;
            }
            default: {
                // Fallback for every other index, negatives included: no header is read, the
                // holder is built from the parcel, and then one more int is read into value, so
                // the constructor and this read together decide how many bytes are consumed.
                ParcelableIntHolder parcelableIntHolder = new ParcelableIntHolder(parcel);
                parcelableIntHolder.value = parcel.readInt();
                argument = parcelableIntHolder;
                break;
            }
        }
        return argument;
    }

    /**
     * Allocates an array of length i of the class matching type, for the framework to fill; its
     * index mapping must mirror createFromParcel.
     */
    public final Object[] newArray(int i) {
        Object[] objectArr;
        switch (this.type) {
            case 0:
                objectArr = new BundleParcel[i];
                break;
            case 1:
                objectArr = new PendingIntentParcel[i];
                break;
            case 2:
                objectArr = new ActivityIntentParcel[i];
                break;
            case 3:
                objectArr = new EmptyParcelQ[i];
                break;
            case 4:
                objectArr = new EmptyParcelR[i];
                break;
            case 5:
                objectArr = new EmptyParcelS[i];
                break;
            case 6:
                objectArr = new NamedBundleParcel[i];
                break;
            case 7:
                objectArr = new EmptyParcelU[i];
                break;
            default:
                objectArr = new ParcelableIntHolder[i];
                break;
        }
        return objectArr;
    }
}
