// Stand-in for a credential request: the list of credential options asked for.
package credentials;

import java.util.List;

public final class GetCredentialRequest {
    public final List credentialOptions;

    public GetCredentialRequest(List options) {
        this.credentialOptions = options;
    }
}
