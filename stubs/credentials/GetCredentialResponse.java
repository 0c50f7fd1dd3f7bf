// Stand-in for a credential response: wraps the credential that was obtained.
package credentials;

public final class GetCredentialResponse {
    public final Object credential;

    public GetCredentialResponse(Object credential) {
        this.credential = credential;
    }
}
