/*
 * Boots the MIDlet with no arguments and checks the first install: the index screen's title,
 * banner, first item, history depth and commands, plus what the store now holds (manifest, banner
 * resource, version, index screen name, user id) and the style's background color. A second test
 * checks DateCursor's month arithmetic.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Start job: the MIDlet downloads the manifest and its resources and shows the index screen. */
public class StartTest {

    @Test
    public void installsAndShowsTheIndexScreen() throws Exception {
        MainCanvas canvas = Moblet.boot(new String[0]);
        // A view with commands means the index screen has finished loading.
        Moblet.waitFor(() -> Moblet.view() != null && !Moblet.commands().isEmpty());
        ScrollList form = Moblet.view();
        assertEquals("form", form.itemTitle);
        assertEquals("Test moblet", canvas.getTitle());
        assertEquals(24, canvas.getBannerHeight());
        assertEquals("actionitem", form.source.getName(form.itemIds[0]));
        assertEquals("More", form.source.getAttribute("label"));
        assertEquals(1, canvas.historyDepth);
        assertEquals("[Exit]", Moblet.commands().toString());

        RecordStoreCache store = Moblet.midlet().getStore();
        assertNotNull(store.get("mil.manifest"));
        assertArrayEquals(Files.readAllBytes(Moblet.folder.resolve("banner.png")), (byte[]) store.get("resource.banner"));
        // Version 1.0.0, stored as three bytes.
        assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) store.get("version"));
        assertEquals("home", store.get("index_screen"));
        // The first user id the server hands out.
        assertEquals("1", store.get("uid"));
        assertTrue(Style.getStyle().getColor("background") == 0xDDE6F0);
    }

    @Test
    public void aMonthOnFromTheLastDayStaysInTheNextMonth() {
        DateCursor cursor = new DateCursor();
        cursor.calendar.set(2027, java.util.Calendar.JANUARY, 31);
        cursor.year = 2027;
        cursor.month = 0;
        cursor.day = 31;
        cursor.addField(java.util.Calendar.MONTH, 1);
        assertEquals(java.util.Calendar.FEBRUARY, cursor.getField(java.util.Calendar.MONTH));
        assertEquals(28, cursor.getField(java.util.Calendar.DATE));
        assertEquals(28, cursor.day);
    }
}
