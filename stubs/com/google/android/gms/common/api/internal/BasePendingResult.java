// Stand-in for a pending API result; forceFailureUnlessReady() fails it with a status, keeping the
// first failure.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

public abstract class BasePendingResult<R> {
    private Status failure;

    public final synchronized void forceFailureUnlessReady(Status status) {
        if (failure == null) {
            failure = status;
        }
    }
}
