// Stand-in for a failure-delivery runnable: reports a status code to a ResultCallback.
package androidx.activity;

public final class FailureRunnable implements Runnable {
    private final services.ResultCallback callback;
    private final int status;

    public FailureRunnable(services.ResultCallback callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.onFailure(status);
    }
}
