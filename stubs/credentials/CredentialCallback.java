// Stand-in for a credential-request callback: receives either the error or the response.
package credentials;

public interface CredentialCallback {
    void onError(Object error);

    void onResult(Object result);
}
