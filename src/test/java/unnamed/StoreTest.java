/*
 * Exercises RecordStoreCache with values that span several record stores: replacing them,
 * shrinking them back to one store, and removing them, while a neighbouring key stays intact. Also
 * checks that clearing the cache after every record store has been deleted still returns the same
 * user id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record store cache under values that span several stores, and with no stores at all. */
public class StoreTest {

    static RecordStoreCache store;

    @BeforeClass
    public static void boot() throws Exception {
        Moblet.boot(new String[0]);
        Moblet.shown("Test moblet");
        store = Moblet.midlet().getStore();
    }

    static byte[] big(char c) {
        // Twice the maximum record size plus 10 bytes cannot fit in two records; with a
        // maxRecordSize of 100 it is 210 bytes, which needs three.
        byte[] value = new byte[store.maxRecordSize * 2 + 10];
        Arrays.fill(value, (byte) c);
        return value;
    }

    static boolean stored(String name) throws Exception {
        // Checks the record stores that actually exist, not the cache's own view of them.
        return Arrays.asList(RecordStore.listRecordStores()).contains(name);
    }

    @Test
    public void valuesOverSeveralStoresAreReplacedAndRemovedWhole() throws Exception {
        store.put("wide", big('w'), true);
        store.put("wide", big('v'), true);
        assertArrayEquals(big('v'), (byte[]) store.get("wide"));
        store.putObject("wide", "held");
        assertEquals("held", store.get("wide"));
        // Once the value fits one store, the extra store for "wide" must be gone.
        assertFalse(stored("2wide"));

        // a key not in the last slot takes a value over three stores, then goes
        store.putObject("first", "one");
        store.putObject("after", "two");
        store.put("first", big('f'), true);
        // Growing "first" must not disturb "after", which was stored after it.
        assertEquals("two", store.get("after"));
        assertArrayEquals(big('f'), (byte[]) store.get("first"));
        store.remove("first");
        assertNull(store.get("first"));
        assertEquals("two", store.get("after"));
        // Removing "first" also deletes the third store its large value used.
        assertFalse(stored("3first"));
        store.put("first", "small".getBytes(), true);
        assertArrayEquals("small".getBytes(), (byte[]) store.get("first"));
    }

    @Test
    public void clearingWithNoStoresKeepsTheUserId() throws Exception {
        String uid = Moblet.midlet().getUserId();
        for (String name : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        // Runs with no record stores left at all; the user id read afterwards must equal the one
        // read before the deletion.
        RecordStoreCache.clearCache();
        assertEquals(uid, store.get("uid"));
    }
}
