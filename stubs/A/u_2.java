// Stand-in for a credential response: wraps the credential that was obtained.
package A;

public final class u_2 {
    public final Object a;

    public u_2(Object credential) {
        this.a = credential;
    }
}
