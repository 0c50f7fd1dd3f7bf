// Stand-in for a Google ID token request option: carries the (hashed) nonce to embed in the token.
package credentials;

public final class GetGoogleIdOption {
    public final String nonce;

    public GetGoogleIdOption(String nonce) {
        this.nonce = nonce;
    }
}
