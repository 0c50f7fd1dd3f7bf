// Stand-in for a failure-delivery runnable: reports a status code to a d0.g_2 callback.
package androidx.activity;

public final class d_2 implements Runnable {
    private final d0.g_2 callback;
    private final int status;

    public d_2(d0.g_2 callback, int status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.b(status);
    }
}
