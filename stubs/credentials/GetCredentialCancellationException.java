// Stand-in for the credential-request exception raised when the request was cancelled.
package credentials;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
