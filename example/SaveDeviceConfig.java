import alririx.config.client.AlriRixConfig;
import alririx.config.client.ConfigurationDownloader;
import alririx.config.client.ConfigurationDownloaderImpl;
import alririx.config.client.ConfigurationPersister;
import alririx.config.client.ConfigurationPersisterImpl;

import java.io.IOException;

/**
 * Downloads the configuration of each device named on the command line and saves it for the JavaPOS launch.
 */
public class SaveDeviceConfig {

    public static void main(String[] devices) throws IOException {
        ConfigurationDownloader downloader = new ConfigurationDownloaderImpl();
        ConfigurationPersister persister = new ConfigurationPersisterImpl();
        // Each device is downloaded and saved before the next one; an IOException stops the run,
        // leaving earlier devices saved and later ones untouched.
        for (String device : devices) {
            AlriRixConfig config = downloader.downloadAlriRixConfig(device);
            persister.saveRemoteConfig(config);
        }
    }

}
