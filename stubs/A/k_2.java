// Stand-in for a credential-request callback: receives either the error or the response.
package A;

public interface k_2 {
    void w(Object error);

    void x(Object result);
}
