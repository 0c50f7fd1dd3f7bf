// Stand-in for a small owner-bound helper created with a mode and its owner.
package L0;

public final class f_2 {
    private final int mode;
    private final Object owner;

    public f_2(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }
}
