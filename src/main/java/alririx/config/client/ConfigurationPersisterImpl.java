/*
 * Writes a downloaded AlriRixConfig to disk as three files in a per-device directory: the XML
 * config, a classpath line, and a line of JVM system properties pointing at the vendor's libraries
 * and the written XML. The base directory comes from the constructor argument, else the CONFIG_DIR
 * variable read through envSupplier, else java.io.tmpdir. saveRemoteConfig validates the vendor
 * name first, because that name is spliced into file paths, a path list and a space-separated
 * argument line.
 */
package alririx.config.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPersisterImpl implements ConfigurationPersister{

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPersisterImpl.class);

    private final File baseDir;

    /**
     * Package-visible and replaceable so the environment can come from something other than
     * System.getenv; only the no-argument constructor reads it, so a replacement affects instances
     * built afterwards.
     */
    static Supplier<Map<String, String>> envSupplier = System::getenv;

    /**
     * Create a new instance of {@link ConfigurationPersisterImpl} persisting files in a directory specified
     * by the CONFIG_DIR environment variable or the system's temporary directory if not set.
     */
    public ConfigurationPersisterImpl() {
        // An unset CONFIG_DIR yields null, which the other constructor replaces with the temp
        // directory.
        this(Optional.ofNullable(envSupplier.get().get("CONFIG_DIR"))
                .map(File::new)
                .orElse(null));
    }

    /**
     * Create a new instance of {@link ConfigurationPersisterImpl} persisting files in the supplied baseDir.
     *
     * @param baseDir The directory to persist files in.
     */
    public ConfigurationPersisterImpl(File baseDir) {
        this.baseDir = Objects.requireNonNullElseGet(baseDir,
                () -> new File(System.getProperty("java.io.tmpdir")));
    }

    private File getDeviceDir(AlriRixConfig config) {
        // Each device gets its own directory, such as "alririx-printer1" under the base directory.
        File deviceDir = new File(baseDir, "alririx-" + config.getDevice());
        // mkdirs returns false both when the directory already exists and when it cannot be
        // created; the latter then fails as an IOException at the first write.
        if (deviceDir.mkdirs()) {
            LOG.info("Created directory {}", deviceDir);
        }
        return deviceDir;
    }

    @Override
    public void saveRemoteConfig(AlriRixConfig config) throws IOException {
        LOG.info("Save updated configuration");

        // Checked before any directory is created, so a rejected vendor leaves nothing on disk.
        String vendor = requireVendorName(config.getVendor());

        File deviceDir = getDeviceDir(config);

        File xmlFile = new File(deviceDir, "alririx.xml");
        writeString(xmlFile, config.getXmlFile());

        String vendorRoot = "vendors";

        String vendorLibs = String.join(File.separator, vendorRoot, vendor, "lib", "*");
        // Joining a single element returns it unchanged.
        String classpath = String.join(File.pathSeparator, vendorLibs);
        writeString(new File(deviceDir, "alririx_classpath.txt"), classpath);

        String vendorBin = String.join(File.separator, vendorRoot, vendor, "bin");
        // For device "p1" under /tmp this gives -Djava.library.path=vendors/acme/bin
        // -Djpos.config.populatorFile="/tmp/alririx-p1/alririx.xml".
        String props = String.join(" ",
                "-Djava.library.path=" + vendorBin,
                "-Djpos.config.populatorFile=\"" + xmlFile.getCanonicalPath() + "\"");
        writeString(new File(deviceDir, "alririx_props.txt"), props);
    }

    private static String requireVendorName(String vendor) throws IOException {
        // The vendor is never null here because AlriRixConfig rejects null; separators would
        // escape the vendors directory, the path separator would split the classpath, and
        // whitespace or quotes would break the space-separated, quoted property line.
        if (vendor.isEmpty()
                || vendor.equals(".")
                || vendor.equals("..")
                || vendor.contains("/")
                || vendor.contains("\\")
                || vendor.contains(File.pathSeparator)
                || vendor.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c) || c == '"')) {
            throw new IOException("Invalid vendor name '" + vendor + "'.");
        }
        return vendor;
    }

    private void writeString(File file, String data) throws IOException {
        LOG.info("Create {}", file);
        // With default options an existing file is truncated and overwritten.
        try (BufferedWriter writer = Files.newBufferedWriter(
                file.toPath(),
                StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

}
