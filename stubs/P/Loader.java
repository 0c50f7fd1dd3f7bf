// Stand-in for a loader's state: listener, started, abandoned, reset, content-changed and tasks.
package P;

public class Loader {
    public Object a;
    public boolean b;
    public boolean c;
    public boolean d;
    public boolean e;
    public Object g;
    public Object h;
}
