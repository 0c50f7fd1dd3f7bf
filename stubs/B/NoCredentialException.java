// Stand-in for the credential-request exception raised when no credential is available.
package B;

public class NoCredentialException extends g_2 {
    public NoCredentialException(String message) {
        super(message);
    }
}
