// Stand-in for the credential-request exception raised when the request was cancelled.
package B;

public class e_2 extends g_2 {
    public e_2(String message) {
        super(message);
    }
}
