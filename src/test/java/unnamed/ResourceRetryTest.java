package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A resource missing on the server asks to retry; once it is there, Retry completes the install. */
public class ResourceRetryTest {

    /** Boots with the banner's file missing on the server, up to the question about it. */
    static void bootWithALateResource() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/test/resources/moblet/manifest.xml")), "ISO-8859-1");
        // The banner now names a file the served folder lacks, so its download fails.
        Moblet.boot(new String[] { "manifest.xml", manifest.replace("file=\"banner.png\"", "file=\"late.png\"") });
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        assertEquals("Resource download failed. Retry?", Moblet.message(Moblet.dialog()));
    }

    @Test
    public void retriesAMissingResource() throws Exception {
        bootWithALateResource();
        // Put in place before OK, so the retry finds it.
        Files.copy(Moblet.folder.resolve("banner.png"), Moblet.folder.resolve("late.png"));
        Moblet.command("OK");
        // Reaching the index shows the install completed.
        Moblet.home();
    }
}
