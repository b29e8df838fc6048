package alririx.config.client;

import java.util.Objects;

/**
 * Holds information about the downloaded AlriRix configuration.
 */
public class AlriRixConfig {

    private final String device;

    private final String vendor;

    private final String xmlFile;

    /**
     * Create a new instance of the {@link AlriRixConfig}.
     *
     * @param device The device id
     * @param vendor The vendor for the device
     * @param xmlFile The AlriRix config xml for the device
     */
    public AlriRixConfig(String device, String vendor, String xmlFile) {
        this.device = device;
        // Vendor and XML content must not be null; the device may be null.
        this.vendor = Objects.requireNonNull(vendor);
        this.xmlFile = Objects.requireNonNull(xmlFile);

    }

    public String getDevice() {
        return device;
    }

    public String getVendor() {
        return vendor;
    }

    public String getXmlFile() {
        return xmlFile;
    }

}
