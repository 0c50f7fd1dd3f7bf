// Stand-in for a result-delivery runnable: kind 7 hands the result to a d0.g_2 callback.
package C0;

public final class h_2 implements Runnable {
    private final Object target;
    private final Object value;
    private final int kind;

    public h_2(Object target, Object value, int kind, boolean unused) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 7) {
            ((d0.g_2) target).a(value);
        }
    }
}
