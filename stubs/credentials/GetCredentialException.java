// Stand-in for the base exception of a failed credential request.
package credentials;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
