/*
 * Boots with room for one module and opens two module screens in turn. The second fetch takes the
 * only slot, so the first module's bytes leave the record store. A fresh RecordStoreCache reads
 * back the same count and name, so the slot list survives into the next start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With MRE-Module-Count 1, a fetched module stays in the record store and takes the one slot. */
public class ModulesTest {

    @Test
    public void fetchedModulesKeepTheirSlots() throws Exception {
        Moblet.boot(new String[0], "MRE-Module-Count: 1");
        RecordStoreCache store = Moblet.midlet().getStore();
        Moblet.home();
        Moblet.choose("More");
        Moblet.shown("Details");
        assertTrue(store.get("mil.more") instanceof byte[]);
        assertEquals("mil.more", store.moduleNames[0]);

        Moblet.home();
        Moblet.choose("Services");
        Moblet.shown("Services");
        // Opening Services fetched mil.svc into the single slot, which drops mil.more.
        assertNull(store.get("mil.more"));
        assertTrue(store.get("mil.svc") instanceof byte[]);
        RecordStoreCache atNextStart = new RecordStoreCache();
        assertEquals(1, atNextStart.moduleCount);
        assertEquals("mil.svc", atNextStart.moduleNames[0]);
    }
}
