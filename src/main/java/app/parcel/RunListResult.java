/*
 * A result value that StatusCallback delivers; it carries no fields.
 */
package app.parcel;

public final class RunListResult {}
