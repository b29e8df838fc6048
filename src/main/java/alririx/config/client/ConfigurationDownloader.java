package alririx.config.client;

import java.io.IOException;

/**
 * Downloads the AlriRix configuration of a device from the configuration service.
 */
public interface ConfigurationDownloader {

    /**
     * Download the AlriRix configuration for the supplied device.
     *
     * @param device The device id
     * @return The vendor and AlriRix config xml of the device
     * @throws IOException If the service can't be reached, answers with a status other than 200,
     *         or its response is not the expected JSON
     */
    AlriRixConfig downloadAlriRixConfig(String device) throws IOException;

}
