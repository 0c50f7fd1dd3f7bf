/*
 * Value class with no fields; ParcelCreator skips everything its parcel holds.
 */
package app.parcel;

public final class EmptyParcelQ {}
