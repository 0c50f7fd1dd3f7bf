// Stand-in for a Google ID token request option: carries the (hashed) nonce to embed in the token.
package D0;

public final class b {
    public final String a;

    public b(String nonce) {
        this.a = nonce;
    }
}
