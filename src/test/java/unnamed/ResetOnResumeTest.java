/*
 * Turns on debug and resetonresume in the served manifest, then checks two things. First, the info
 * line that toString returns moves on each time * is pressed. Second, a pause and resume drops a
 * value typed into a loaded module document and returns to the index at history depth 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elravan.mre.midp.MIDPMoblet;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A manifest with resetonresume and debug: pausing releases the documents; * cycles the info line. */
public class ResetOnResumeTest {

    @Test
    public void infoLineCyclesAndPauseReleasesTypedValues() throws Exception {
        String manifest = new String(Files.readAllBytes(Path.of("src/test/resources/moblet/manifest.xml")));
        Moblet.boot(new String[] { "manifest.xml", manifest.replace("debug=\"false\"", "debug=\"true\" resetonresume=\"true\"") });
        Moblet.home();
        MIDPMoblet midlet = Moblet.midlet();
        assertTrue(midlet.debug);
        // The line starts on memory use. The first * gives the buffering flag and the second the
        // platform; 14 more, 16 in all, land on the user id.
        assertTrue(midlet.toString().endsWith("% Used"));
        Moblet.key('*');
        assertEquals("Should Buffer: true", midlet.toString());
        Moblet.key('*');
        assertEquals("platform " + System.getProperty("microedition.platform"), midlet.toString());
        for (int i = 0; i < 14; i++) {
            Moblet.key('*');
        }
        assertEquals("UserId: 1", midlet.toString());

        Moblet.choose("More");
        Moblet.shown("Details");
        // The test keeps this document across the pause; after the resume its typed attribute must
        // be gone.
        Document more = Document.load("mil.more");
        int details = midlet.getStore().getEntry("details").index;
        more.setAttribute(details, "typed", "x");
        Moblet.pauseAndResume();
        assertNull(more.getAttribute(details, "typed"));
        Moblet.shown("Test moblet");
        // The resume also drops the history, leaving only the index screen.
        assertEquals(1, MainCanvas.getInstance().historyDepth);
    }
}
