/*
 * Adds no members to ParcelUtils; PreviewOrSaveTask reads each profile shoe's id and displayName
 * through RunningShoe, not through this class.
 */
package app.model;

import util.ParcelUtils;

public abstract class RunningShoeBase extends ParcelUtils {}
