package alririx.config.client;

import java.io.IOException;

/**
 * Saves a downloaded AlriRix configuration to disk for the JavaPOS launch.
 */
public interface ConfigurationPersister {

    /**
     * Save the AlriRix config xml, classpath and launch properties of the device.
     *
     * @param config The downloaded configuration
     * @throws IOException If the vendor name is unsafe or the files can't be written
     */
    void saveRemoteConfig(AlriRixConfig config) throws IOException;

}
