// Stand-in for an API call status.
package com.google.android.gms.common.api;

public final class Status {
}
