// Stand-in for a services-availability helper: a process-wide singleton.
package d0;

public class d_2 {
    public static final d_2 c = new d_2();
}
