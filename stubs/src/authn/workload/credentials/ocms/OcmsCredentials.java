// Stand-in for the OCMS workload sign-in: hands out the id token set in the 'ocms.idToken'
// system property, and none when it is not set. It signs nobody in.
package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.AccessToken;

import java.util.Optional;

public final class OcmsCredentials implements WorkloadCredentials {

    public static WorkloadCredentials create() {
        return new OcmsCredentials();
    }

    @Override
    public Optional<AccessToken> getIdToken() {
        return Optional.ofNullable(System.getProperty("ocms.idToken")).map(token -> new AccessToken(token, null));
    }

}
