/*
 * A multipurpose holder whose fixed kind decides what its three Object fields mean and which
 * methods apply. Kind 2 pairs a Context with a TypedArray and resolves colors, drawables and fonts
 * from styled attributes. Kind 4 copies an app NotificationBuilder into a platform
 * Notification.Builder, and kind 5 and kind 0 only hold references. Kind 7 heads a singly linked
 * chain of kind 6 entries, which toString renders as alias{name=value, ...}. Callers must pair
 * each method with the kind it casts for, since a mismatch fails with ClassCastException.
 */
package app.battle.data;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

import app.model.RunState;
import collection.CompactSet;
import collection.LimitedCache;
import content.ResourceLoader;
import icons.Api30Helper;
import notification.Api29Helper;
import notification.Api31Helper;
import notification.NotificationAction;
import notification.NotificationBuilder;
import parser.FontFamilyParser;
import platform.Api28Helper;
import res.FontFamilyEntry;
import se.lorrara.thebattle.MainActivity;
import typefaces.TypefaceHelper;

public class CompatHolder {
    /**
     * Fixed at construction; each constructor sets its own value, and toString formats only kind
     * 7.
     */
    public final int kind;
    /**
     * Kind 2: the TypedArray. Kind 5: a CopyOnWriteArrayList. Kind 0: the status TextView. Kind 4:
     * the source NotificationBuilder. Kind 7: the sentinel entry. Kind 6: the entry's value.
     */
    public Object head;
    /**
     * Kind 2: a lazily created TypedValue reused by loadfont. Kind 7: the last entry in the chain.
     * Kind 6: the next entry. Kind 4: an extras Bundle.
     */
    public Object tail;
    /**
     * Kind 2: the Context. Kind 4: the platform Notification.Builder. Kind 7: the alias. Kind 6:
     * the entry name.
     */
    public Object payload;

    // TypedArray
    public CompatHolder(Context ctx, TypedArray a) { this.kind = 2; this.payload = ctx; this.head = a; }
    /**
     * Passes defStyleRes 0, so defaults come only from the theme attribute defStyleAttr; the
     * caller owns the holder and must call recycle once it has finished reading.
     */
    public static CompatHolder obtain(Context context, AttributeSet set, int[] attrs,
                                            int defStyleAttr) {
            final TypedArray a = context.obtainStyledAttributes(set, attrs, defStyleAttr, 0);
            return new CompatHolder(context, a);
        }
    /**
     * After this the TypedArray must not be read again, because every getter here casts head back
     * to it.
     */
    public void recycle() { ((TypedArray)head).recycle(); }
    /**
     * Prefers resolving a referenced color resource through the Context. It falls back to the
     * TypedArray's own value when the attribute is absent, holds an inline color (resource id 0),
     * or the Context lookup returns null.
     */
    public ColorStateList getColorStateList(int index) {
        TypedArray a = (TypedArray)head;

        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList value = ((Context)payload).getColorStateList(resourceId);
                if (value != null) {
                return value;
                }
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Same order as getColorStateList: a referenced resource goes through
     * ResourceLoader.getDrawable, and otherwise the TypedArray decodes the value itself.
     */
    public Drawable getDrawable(int index) {
            TypedArray a = (TypedArray)head;
            if (a.hasValue(index)) {
                final int resourceId = a.getResourceId(index, 0);
                if (resourceId != 0) {
                    return ResourceLoader.getDrawable((Context)payload, resourceId);
                }
            }
            return a.getDrawable(index);
        }

    /**
     * Returns null without calling the callback when the attribute has no resource id or the
     * Context is restricted. Paths outside res/ report failure. A cached typeface is returned at
     * once and also posted to the callback. XML families go to TypefaceHelper.createFromFamily,
     * and single font files are created, cached and reported.
     */
    public Typeface loadfont(int index, int style, RunState callback) {
        final TypedArray a = (TypedArray)head;
        final int id = a.getResourceId(index, 0);
        Typeface typeface = null;
        if (id == 0) return null;
        // The TypedValue is kept in tail, so repeated calls on one holder overwrite the same
        // instance.
        if (tail == null) tail = new TypedValue();
        final TypedValue value = (TypedValue)tail;
        final Context context = (Context)payload;
        if (!context.isRestricted()) {
            final Resources wrapper = context.getResources();
            // resolveRefs true follows alias references down to the final value, whose string
            // holds the asset path.
            wrapper.getValue(id, value, true);
            if (value.string == null) {
                throw new Resources.NotFoundException("Resource \"" + wrapper.getResourceName(id)
                        + "\" (" + Integer.toHexString(id) + ") is not a Font: " + value);
            }
            final String file = value.string.toString();
            // Only files packaged under res/ are loaded; any other path goes to onFontLoadFailed
            // and the method returns null.
            if (!file.startsWith("res/")) {
                callback.onFontLoadFailed();
            } else {
                final int assetCookie = value.assetCookie;
                final LimitedCache cache = TypefaceHelper.cache;
                // The key combines resources, id, path, asset cookie and style, so the same file
                // asked for with another style is a separate entry.
                Typeface cached = (Typeface) cache.get(
                        TypefaceHelper.createCacheKey(wrapper, id, file, assetCookie, style));
                if (cached != null) {
                    // The callback is posted to the main looper even though the cached typeface is
                    // also returned to the caller synchronously.
                    new Handler(Looper.getMainLooper()).post(
                            new SessionSyncTask(callback, cached, 3));
                    typeface = cached;
                } else {
                    try {
                        // The check is case-insensitive after toLowerCase, so a path ending in
                        // .XML is also parsed as a font family.
                        if (file.toLowerCase().endsWith(".xml")) {
                            final FontFamilyEntry familyEntry;
                            // The parser is closed whether parsing succeeds or throws.
                            try (XmlResourceParser rp = wrapper.getXml(id)) {
                                familyEntry = FontFamilyParser.parse(rp, wrapper);
                            }
                            if (familyEntry == null) {
                                Log.e("ResourcesCompat", "Failed to find font-family tag");
                                callback.onFontLoadFailed();
                                return null;
                            }
                            // For families, the result, caching and callback are left entirely to
                            // createFromFamily.
                            return TypefaceHelper.createFromFamily(context, familyEntry, wrapper, id, file,
                                    value.assetCookie, style, callback);
                        }
                        final int fileCookie = value.assetCookie;
                        typeface = TypefaceHelper.impl.createFromResourcesFontFile(context, wrapper, id, file, style);
                        if (typeface != null) {
                            // Only a non-null typeface is cached, so a failed file is tried again
                            // on the next call.
                            cache.put(TypefaceHelper.createCacheKey(wrapper, id, file, fileCookie, style), typeface);
                        }
                        if (typeface != null) {
                            new Handler(Looper.getMainLooper()).post(
                                    new SessionSyncTask(callback, typeface, 3));
                        } else {
                            callback.onFontLoadFailed();
                        }
                        return typeface;
                    } catch (XmlPullParserException e) {
                        Log.e("ResourcesCompat", "Failed to parse xml resource " + file, e);
                    } catch (IOException e) {
                        Log.e("ResourcesCompat", "Failed to read xml resource " + file, e);
                    }
                    // Reached only after an XML parse or read exception: the callback reports
                    // failure and the caller receives null.
                    callback.onFontLoadFailed();
                    typeface = null;
                }
            }
        }
        return typeface;
    }
    /**
     * Throws an Error rather than an Exception, so a catch (Exception) block around the caller
     * does not absorb it.
     */
    public static void ensureApiBelow29() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            throw new UnsupportedClassVersionError("This function can only be used for API Level < 29.");
        }
    }

    /**
     * Leaves head, tail and payload null; the chain code uses it for kind 6 entries and the
     * sentinel.
     */
    public CompatHolder(int type) {
        this.kind = type;
    }

    /**
     * head is a CopyOnWriteArrayList, so it can be iterated while other threads modify it; tail is
     * a plain HashMap.
     */
    public CompatHolder(DispatchTask selected) {
        this.kind = 5;
        this.head = new CopyOnWriteArrayList<>();
        this.tail = new HashMap<>();
        this.payload = selected;
    }

    /**
     * Stores the activity in tail, button in payload and statusView in head, which is an order
     * that differs from the parameter order.
     */
    public CompatHolder(MainActivity activity, Button button, TextView statusView) {
        this.kind = 0;
        this.tail = activity;
        this.payload = button;
        this.head = statusView;
    }

    // Adds an entry (kind 6) to the end of the list: head holds the value, payload the name, tail the next entry
    public void append(Object object, String name)
    {
        // Needs tail to point at the last entry, which the kind 7 constructor sets up. After
        // linking, tail moves forward, so each append is O(1) and toString shows entries in
        // insertion order.
        CompatHolder next = new CompatHolder(6);
        ((CompatHolder)tail).tail = next; tail = next;
        next.head = object; next.payload = name;
    }

    /**
     * head keeps the source builder, payload the platform builder, and tail collects extras for
     * the car extensions. Many properties are pinned to fixed values here, such as no large icon,
     * no group, color 0, visibility 0 and zero progress.
     */
    public CompatHolder(NotificationBuilder b) {
        kind = 4;
        tail = new Bundle();
        head = b;
        final Notification.Builder builder = new Notification.Builder(b.context, b.channelId);
        payload = builder;
        Notification n = b.notification;
        // Alert and visual fields come from the base Notification in b.notification, while title,
        // text, content intent and priority come from b itself.
        builder.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView)
                .setTicker(n.tickerText, null /* remoteViews */)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS);
        // Flag bits become booleans. FLAG_HIGH_PRIORITY only sets the highPriority argument of
        // setFullScreenIntent, whose intent is null.
        builder.setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(n.defaults)
                .setContentTitle(b.contentTitle)
                .setContentText(b.contentText)
                .setContentInfo(null)
                .setContentIntent(b.contentIntent)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(null,
                        (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false)
                .setPriority(b.priority);
        // Each action gets a platform Icon, its own extras copy and version-gated settings before
        // it is added to the builder, in list order.
        final Iterator<NotificationAction> actionIterator = b.actions.iterator();
        while (actionIterator.hasNext()) {
            NotificationAction d = actionIterator.next();
            // Fills d.icon from iconResId on first use, which changes the action object, so later
            // passes reuse that IconCompat.
            if (d.icon == null && d.iconResId != 0) {
                d.icon = IconCompat.createWithResource(d.iconResId);
            }
            IconCompat ic = d.icon;
            final CharSequence title = d.title;
            final PendingIntent actionIntent = d.actionIntent;
            final Notification.Action.Builder actionBuilder;
            Icon icon;
            // A null IconCompat gives no icon; when ic.type is -1, the object in ic.data is
            // cast straight to an Icon.
            if (ic == null) {
                icon = null;
            } else if (ic.type == -1) {
                icon = (Icon) ic.data;
            } else {
                String resPackage = null;
                // Each case calls a different Icon factory; any value outside 1 to 6 throws
                // IllegalArgumentException("Unknown type").
                switch (ic.type) {

                    case 1:
                        icon = Icon.createWithBitmap((Bitmap) ic.data);

                        break;

                    case 2:
                        String resPackage0 = null;
                        if (ic.type == -1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                                resPackage0 = Api28Helper.getResPackage(ic.data);
                            } else {
                                try {
                                    final Method m = ic.data.getClass().getMethod("getResPackage");
                                    resPackage0 = (String) m.invoke(ic.data);

                                } catch (IllegalAccessException e) {
                                    Log.e("IconCompat", "Unable to get icon package", e);
                                } catch (InvocationTargetException
                                         | NoSuchMethodException e) {
                                    Log.e("IconCompat", "Unable to get icon package", e);
                                }
                            }

                        } else if (ic.type == 2) {
                            // The package is ic.resPackage if non-empty, otherwise the text before
                            // the first colon of ic.data: "pkg:drawable/ic" gives "pkg".
                            if (ic.resPackage != null
                                    && !TextUtils.isEmpty(ic.resPackage)) {
                                resPackage0 = ic.resPackage;
                            } else {
                                resPackage0 =
                                        ((String) ic.data).split(":", -1)[0];
                            }
                        } else {
                            throw new IllegalStateException("called getResPackage() on " + ic);
                        }
                        resPackage = resPackage0;
                        icon =
                                Icon.createWithResource(resPackage, ic.resIdOrOffset);

                        break;

                    case 3:
                        icon = Icon.createWithData((byte[]) ic.data, ic.resIdOrOffset, ic.dataLength);

                        break;

                    case 4:
                        icon = Icon.createWithContentUri((String) ic.data);

                        break;

                    case 5:
                        icon = Icon.createWithAdaptiveBitmap((Bitmap) ic.data);

                        break;

                    case 6:
                        // Needs API 30 for the platform factory; older versions throw, because no
                        // Context is available here to resolve the file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            icon = Api30Helper.createWithAdaptiveBitmapContentUri(ic.getUri());

                        } else {
                            throw new IllegalArgumentException(
                                    "Context is required to resolve the file uri of the icon: "
                                            + ic.getUri());
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown type");
                }
                // The tint list is applied only when set, and the tint mode only when it differs
                // from IconCompat.DEFAULT_TINT_MODE.
                if (ic.tintList != null) {
                    icon.setTintList(ic.tintList);
                }
                if (ic.tintMode != IconCompat.DEFAULT_TINT_MODE) {
                    icon.setTintMode(ic.tintMode);
                }
            }
            actionBuilder = new Notification.Action.Builder(icon, title, actionIntent);

            Bundle builderExtras;
            if (d.extras != null) {
                // Copies the extras so the keys added below never change d.extras itself.
                builderExtras = new Bundle(d.extras);
            } else {
                builderExtras = new Bundle();
            }
            // Writes allowGeneratedReplies both under the support key and on the platform builder,
            // so readers of either one see the same value; the semantic action is always recorded
            // as 0.
            builderExtras.putBoolean(
                    "android.support.allowGeneratedReplies", d.allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(d.allowGeneratedReplies);
            builderExtras.putInt("android.support.action.semanticAction", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Each helper runs only on the API level its class targets, so older devices never
                // reach those calls.
                Api28Helper.setSemanticAction(actionBuilder);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Helper.setContextual(actionBuilder);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Api31Helper.setAuthenticationRequired(actionBuilder);
            }
            builderExtras.putBoolean("android.support.action.showsUserInterface",
                    d.showsUserInterface);
            actionBuilder.addExtras(builderExtras);
            Notification.Action action = actionBuilder.build();
            builder.addAction(action);
        } // for
        // b.extras is copied into tail now, and the car-extension bundle is added to tail later,
        // while the platform builder gets b.extras further down.
        if (b.extras != null) {
            ((Bundle)tail).putAll(b.extras);
        }
        builder.setShowWhen(b.showWhen);
        builder.setLocalOnly(b.localOnly);
        builder.setGroup(null)
                .setSortKey(null)
                .setGroupSummary(false);
        // The sound set here uses the base notification's sound and audio attributes, and the
        // channel check below clears it again.
        builder.setCategory(b.category)
                .setColor(Notification.COLOR_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(null)
                .setSound(n.sound, n.audioAttributes);

        // people holds plain strings. Before API 28, a null persons list leaves people as it is,
        // and an empty one gives an empty array that is combined with people through a CompactSet
        // sized for both.
        ArrayList<String> people = b.people;
        ArrayList validPersons = b.persons;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList<String> array;
            if (validPersons == null) {
                array = null;
            } else {
                array = new ArrayList<>(validPersons.size());
                Iterator<?> it = validPersons.iterator();
                // Person entries cannot be converted in this build and always fail the cast
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
            }

            if (array != null) {
                if (people == null) {
                    people = array;
                } else {
                    int cap = array.size()
                            + people.size();
                    CompactSet ret = new CompactSet(cap);
                    ret.addAll(array);
                    ret.addAll(people);
                    people = new ArrayList<String>(ret);
                }
            }
        }
        // Each person string is passed to addPerson in iteration order; a null or empty list adds
        // none.
        if (people != null && !people.isEmpty()) {
            Iterator<String> it = people.iterator();
            while (it.hasNext()) {
                String pe = it.next();
                builder.addPerson(pe);
            }
        }
        // Invisible actions are stored as numbered sub-bundles "0", "1", ... under
        // invisible_actions in the android.car.EXTENSIONS bundle. The result is written into
        // b.extras, which changes the source builder, and also into tail.
        if (b.invisibleActions.size() > 0) {
            if (b.extras == null) {
                b.extras = new Bundle();
            }
            // carBundle is the car bundle found or a new one; carExtensions is a copy taken before
            // invisible_actions is added, so the two bundles are separate objects that each get
            // the entry.
            Bundle carBundle = b.extras.getBundle("android.car.EXTENSIONS");
            if (carBundle == null) {
                carBundle = new Bundle();
            }
            Bundle carExtensions = new Bundle(carBundle);
            Bundle carExtensionsBundle = new Bundle();
            for (int i = 0; i < b.invisibleActions.size(); i++) {
                String id = Integer.toString(i);
                NotificationAction d = (NotificationAction) b.invisibleActions.get(i);
                Bundle action = new Bundle();
                if (d.icon == null && d.iconResId != 0) {
                    d.icon = IconCompat.createWithResource(d.iconResId);
                }
                IconCompat ic = d.icon;
                // The icon is stored as ic.getResId(), or 0 when the action has no icon.
                action.putInt("icon", ic != null ? ic.getResId() : 0);
                action.putCharSequence("title", d.title);
                action.putParcelable("actionIntent", d.actionIntent);
                Bundle extras;
                if (d.extras != null) {
                    extras = new Bundle(d.extras);
                } else {
                    extras = new Bundle();
                }
                extras.putBoolean("android.support.allowGeneratedReplies",
                        d.allowGeneratedReplies);
                action.putBundle("extras", extras);
                action.putParcelableArray("remoteInputs", null);
                action.putBoolean("showsUserInterface",
                        d.showsUserInterface);
                action.putInt("semanticAction", 0);
                carExtensionsBundle.putBundle(id, action);
            }
            carBundle.putBundle("invisible_actions", carExtensionsBundle);
            carExtensions.putBundle("invisible_actions", carExtensionsBundle);
            if (b.extras == null) {
                b.extras = new Bundle();
            }
            b.extras.putBundle("android.car.EXTENSIONS", carBundle);
            ((Bundle)tail).putBundle("android.car.EXTENSIONS", carExtensions);
        } // invisible actions
        // Must come after the car-extension step so that the built notification carries the
        // updated b.extras.
        builder.setExtras(b.extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                .setSettingsText(null)
                .setShortcutId(null)
                .setTimeoutAfter(0)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        // When a channel id is present, sound, defaults, lights and vibration are cleared, because
        // on Android O and later the channel governs them.
        if (!TextUtils.isEmpty(b.channelId)) {
            builder.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null);
        }
        // On API 28 and later, persons is checked here instead of in the earlier branch, with the
        // same result for a non-empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Iterator<?> it = validPersons.iterator();
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
        }
        // The contextual-actions flag and the bubble metadata are set only on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29Helper.setAllowSystemGeneratedContextualActions(builder, b.allowSystemGeneratedActions);

            Api29Helper.setBubbleMetadata(builder);
        }
    }

    public CompatHolder(String alias) {
        this.kind = 7;
        // head and tail start at the same empty sentinel, so the first append links after it and
        // toString starts from the sentinel's successor.
        this.tail = this.head = new CompatHolder(6);
        this.payload = alias;
    }

    @Override
    public String toString() {
        // For kind 7, toString walks the chain and separates entries with ", ". An entry with a
        // null name prints only its value, and a null value prints as "null".
        switch (kind) {
            case 7: {
                StringBuilder sb = new StringBuilder(32);
                sb.append((String) payload);
                sb.append('{');
                CompatHolder entry = (CompatHolder) ((CompatHolder) head).tail;
                String base = "";
                while (entry != null) {
                    final Object value = entry.head;
                    sb.append(base);
                    final String str = (String) entry.payload;
                    if (str != null) { sb.append(str); sb.append('='); }
                    if (value != null && value.getClass().isArray()) {
                        // Wrapping the array and stripping the outer brackets gives nested
                        // formatting; for example, int[]{1,2} becomes "[[1, 2]]" and then "[1,
                        // 2]".
                        final String rawStr = Arrays.deepToString(new Object[] { value });
                        sb.append(rawStr, 1, rawStr.length() - 1);
                    } else {
                        sb.append(value);
                    }
                    entry = (CompatHolder) entry.tail;
                    base = ", ";
                }
                return sb.append('}').toString();
            }
            // All kinds other than 7 use Object's default class@hash form.
            default: return super.toString();
        }

    }
}
