// Stand-in for the base exception of a failed credential request.
package B;

public class g_2 extends Exception {
    public g_2(String message) {
        super(message);
    }
}
