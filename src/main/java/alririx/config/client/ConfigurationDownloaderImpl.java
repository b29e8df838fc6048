/*
 * Fetches one device's AlriRix configuration over HTTP and turns the JSON reply into an
 * AlriRixConfig. downloadAlriRixConfig builds a GET request from the base URL and the URL-encoded
 * device id, adds a bearer token when the credentials yield one, and on a 200 reply parses the
 * body with Gson. It then hands the result to configFromJson, which pulls the vendor and xmlFile
 * strings through elementAsString. Each failure it checks for, whether a non-200 status, malformed
 * JSON, or a missing or non-primitive property, reaches the caller as an IOException.
 */
package alririx.config.client;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.auth.oauth2.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationDownloaderImpl implements ConfigurationDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDownloaderImpl.class);

    /**
     * 10 seconds expressed in milliseconds (10000), the unit HttpURLConnection timeouts take.
     */
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * 30000 ms bound on waiting for response data once connected.
     */
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    private final WorkloadCredentials credentials;

    private final String configBaseUrl;

    /**
     * Create a new instance of {@link ConfigurationDownloaderImpl} using
     * 'alririx.config.baseUrl' as the configuration service base url.
     * Defaults to a built-in url if property is not set.
     */
    public ConfigurationDownloaderImpl() {
        // The system property is read once, when the instance is built, so later changes to it do
        // not affect this downloader.
        this(System.getProperty("alririx.config.baseUrl", "https://alririx-config.example"));
    }

    /**
     * Create a new instance of {@link ConfigurationDownloaderImpl} using the supplied base url.
     *
     * @param configBaseUrl The base url of the configuration service.
     */
    public ConfigurationDownloaderImpl(String configBaseUrl) {
        // Created once per downloader and asked for a token again on every download.
        this.credentials = OcmsCredentials.create();
        this.configBaseUrl = Objects.requireNonNull(configBaseUrl, "'configBaseUrl' cannot be null");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlriRixConfig downloadAlriRixConfig(String device) throws IOException {
        LOG.info("Download configuration files for device [{}]", device);

        // String.valueOf turns a null device into the text "null", so the query becomes
        // device=null instead of failing; encoding keeps characters such as spaces or & from
        // breaking the query, e.g. "a b" becomes "a+b".
        HttpURLConnection conn = (HttpURLConnection) new URL(configBaseUrl + "/api/v1/config?device="
                + URLEncoder.encode(String.valueOf(device), "UTF-8")).openConnection();

        // When no ID token is available the request is still sent, just without an Authorization
        // header.
        credentials.getIdToken()
            .map(AccessToken::getTokenValue)
            .map(token -> "Bearer " + token)
            .ifPresent(token -> conn.addRequestProperty("Authorization", token));

        conn.addRequestProperty("Ignore-Domain-Check", "true");

        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // The request is actually sent here; connection failures and timeouts surface from this
        // call as IOExceptions.
        int responseCode = conn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The reader is closed on every exit; Gson parse errors are rewrapped so callers only
            // handle IOException.
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                return configFromJson(device, json);
            } catch (JsonParseException e) {
                throw new IOException("Invalid JSON response", e);
            }
        }

        // Only non-200 replies reach this point; the body is not read.
        conn.disconnect();
        throw new IOException(String.format("Failed to download AlriRix configuration for [%s]. Response code: %d", device, responseCode));
    }

    private AlriRixConfig configFromJson(String device, JsonElement json) throws IOException {
        // A top-level array or primitive is rejected before any property lookup.
        if (!json.isJsonObject()) {
            throw new IOException("Expected JsonObject in response.");
        }
        JsonObject config = json.getAsJsonObject();
        String vendor = elementAsString("vendor", config);
        String xmlFile = elementAsString("xmlFile", config);

        return new AlriRixConfig(device, vendor, xmlFile);
    }

    /**
     * A missing key and a present but structured value (object, array or JSON null) give different
     * messages; a numeric value such as 5 is accepted and returned as "5".
     */
    private String elementAsString(String name, JsonObject json) throws IOException {
        JsonElement element = json.get(name);
        if (element == null) {
            throw new IOException("Missing required property '" + name + "'.");
        } else if (!element.isJsonPrimitive()) {
            throw new IOException("Invalid JSON response");
        } else {
            return element.getAsString();
        }
    }

}
