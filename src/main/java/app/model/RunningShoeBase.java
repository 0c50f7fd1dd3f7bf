/*
 * Adds no members to ParcelUtils; PreviewOrSaveTask reads each profile shoe's id and displayName
 * through it.
 */
package app.model;

import util.ParcelUtils;

public abstract class RunningShoeBase extends ParcelUtils {}
