// Stand-in for the credential-request exception raised when no credential is available.
package credentials;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
