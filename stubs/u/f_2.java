// Stand-in for a service call result: a is the payload, b the status code (0 = success).
package u;

public class f_2 {
    public Object a;
    public int b;
}
