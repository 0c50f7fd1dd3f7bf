// Stand-in for a result-delivery runnable: kind 7 hands the result to a ResultCallback.
package tasks;

public final class CallbackRunnable implements Runnable {
    private final Object target;
    private final Object value;
    private final int kind;

    public CallbackRunnable(Object target, Object value, int kind, boolean unused) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 7) {
            ((services.ResultCallback) target).onResult(value);
        }
    }
}
