// Stand-in for the workload sign-in library, which can't be had here: only the members this project calls.
package authn.workload.credentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public interface WorkloadCredentials {

    Optional<AccessToken> getIdToken();

}
