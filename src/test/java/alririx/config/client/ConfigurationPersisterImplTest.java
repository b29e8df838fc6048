package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationPersisterImplTest {

    @TempDir
    Path configDir;

    @AfterEach
    void restoreEnvironment() {
        ConfigurationPersisterImpl.envSupplier = System::getenv;
    }

    @Test
    void savesConfigUnderConfigDir() throws IOException {
        ConfigurationPersisterImpl.envSupplier = () -> Map.of("CONFIG_DIR", configDir.toString());
        ConfigurationPersister persister = new ConfigurationPersisterImpl();

        persister.saveRemoteConfig(new AlriRixConfig("printer1", "acme", "<JposEntries/>"));

        Path deviceDir = configDir.resolve("alririx-printer1");
        File xml = deviceDir.resolve("alririx.xml").toFile();
        assertEquals("<JposEntries/>", Files.readString(xml.toPath()));
        assertEquals("vendors/acme/lib/*", Files.readString(deviceDir.resolve("alririx_classpath.txt")));
        assertEquals("-Djava.library.path=vendors/acme/bin -Djpos.config.populatorFile=\""
                + xml.getCanonicalPath() + "\"", Files.readString(deviceDir.resolve("alririx_props.txt")));
    }

    @Test
    void savesUnderTempDirWithoutConfigDir() throws IOException {
        ConfigurationPersisterImpl.envSupplier = Map::of;
        String tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", configDir.toString());
        try {
            new ConfigurationPersisterImpl().saveRemoteConfig(new AlriRixConfig("scanner1", "acme", "<JposEntries/>"));
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
        assertTrue(Files.isRegularFile(configDir.resolve("alririx-scanner1/alririx.xml")));
    }

    @Test
    void refusesUnsafeVendorNames() {
        ConfigurationPersister persister = new ConfigurationPersisterImpl(configDir.toFile());
        for (String vendor : new String[] {
                "", ".", "..", "a/b", "a\\b", "a" + File.pathSeparator + "b", "a b", "a\tb", "a\u0001b", "a\"b"}) {
            assertThrows(IOException.class,
                    () -> persister.saveRemoteConfig(new AlriRixConfig("printer1", vendor, "<JposEntries/>")), vendor);
        }
        assertFalse(Files.exists(configDir.resolve("alririx-printer1")));
    }

}
