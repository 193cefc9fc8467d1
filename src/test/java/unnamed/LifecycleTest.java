/*
 * Boots one moblet for the whole class, with an onInstall target and a user id, then drives pauses
 * and resumes against it and checks what the record store keeps. The single test runs as a
 * sequence that depends on what each step leaves in the shared store and the served folder. First,
 * a resume with the server stopped must still reach the index from the stored install. Next, a new
 * version on the server is downloaded at the following resume. Last, a stored ins flag forces a
 * full reinstall, whose cache clear makes concurrent store calls wait on its lock.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;

/** The installed moblet across pauses: stored manifest, new versions, broken installs, onInstall, user id. */
public class LifecycleTest {

    /**
     * Filled once by boot() and shared by the test; the canvas and store live on across every
     * pause and resume.
     */
    static MainCanvas canvas;
    static RecordStoreCache store;

    @BeforeClass
    public static void boot() throws Exception {
        // The packaged manifest's debug attribute is swapped for onInstall="inputs", so a fresh
        // install opens the Inputs screen before the index.
        String manifest = new String(Files.readAllBytes(Path.of("src/test/resources/moblet/manifest.xml")));
        canvas = Moblet.boot(new String[] { "manifest.xml", manifest.replace("debug=\"false\"", "onInstall=\"inputs\"") },
                "MRE-User-ID: 4242");
        store = Moblet.midlet().getStore();
        Moblet.shown("Inputs for hello");
        Moblet.home();
    }

    /**
     * replaceFirst rewrites only the first title element in the served manifest; the new label
     * tells which download a later screen came from.
     */
    static void retitle(String title) throws Exception {
        Path manifest = Moblet.folder.resolve("manifest.xml");
        String xml = new String(Files.readAllBytes(manifest));
        Files.write(manifest, xml.replaceFirst("<title label=\"[^\"]*\"/>", "<title label=\"" + title + "\"/>").getBytes());
    }

    @Test
    public void resumesFromTheStoreAndDownloadsAgainForANewVersionOrABrokenInstall() throws Exception {
        // With the server down, a resume that downloaded would fail, so reaching the index shows
        // the stored manifest was used.
        Moblet.server.stop(0);
        try {
            Moblet.pauseAndResume();
            Moblet.home();
            assertEquals("4242", store.get("uid"));
        } finally {
            // Restarted on the same port, because the base URL written into the JAD at boot still
            // points there.
            Moblet.server = server.MobletServer.start(Moblet.server.getAddress().getPort(), Moblet.folder.toFile());
        }

        // The More screen opened next still reports the stored 1.0.0; only the resume after it
        // fetches 1.0.1, reruns onInstall and then shows the new title.
        Files.write(Moblet.folder.resolve("moblet.properties"), "version=1.0.1\n".getBytes());
        retitle("Version two");
        Moblet.home();
        Moblet.choose("More");
        Moblet.shown("Details");
        // The stored version holds one byte per dotted part, so 1.0.0 is {1, 0, 0}.
        assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) store.get("version"));
        Moblet.pauseAndResume();
        Moblet.shown("Inputs for hello");
        Moblet.command("Home");
        Moblet.shown("Version two");
        assertArrayEquals(new byte[] { 1, 0, 1 }, (byte[]) store.get("version"));

        retitle("Reinstalled");
        // A stored ins value makes the next resume treat the install as broken, clear the cache
        // and download again.
        store.put("ins", "true".getBytes(), true);
        // startApp stores its dates while the installer it scheduled clears the cache: a value
        // stored, and a value read, during the clear wait for the lock the clear holds
        MemoryRecordStoreManager rms = (MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager();
        // Kept so the finally block can put the emulator's own listener back.
        Object listener = Moblet.field(rms, "recordListener");
        Thread[] threads = new Thread[2];
        boolean[] waited = new boolean[2];
        // On the first record store delete, which the clear performs while holding its lock,
        // starts a writer and a reader thread. Each thread is spun on until it blocks or ends, and
        // the thread bean reports whether the lock it waits for is owned by the clearing thread.
        // The threads[0] == null check keeps later deletes from starting more threads.
        rms.setRecordListener(new ExtendedRecordListener() {
            public void recordStoreEvent(int type, long time, String name) {
                if (type == RECORDSTORE_DELETE && threads[0] == null) {
                    threads[0] = new Thread(() -> store.putObject("during_clear", "12"));
                    threads[1] = new Thread(() -> store.get("uid"));
                    for (int i = 0; i < 2; i++) {
                        threads[i].start();
                        while (threads[i].isAlive() && threads[i].getState() != Thread.State.BLOCKED) {
                            Thread.yield();
                        }
                        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(threads[i].getId());
                        waited[i] = info != null && info.getLockOwnerId() == Thread.currentThread().getId();
                    }
                }
            }

            public void recordEvent(int type, long time, RecordStore store, int id) {
            }

            public void recordAdded(RecordStore store, int id) {
            }

            public void recordChanged(RecordStore store, int id) {
            }

            public void recordDeleted(RecordStore store, int id) {
            }
        });
        try {
            Moblet.pauseAndResume();
            Moblet.shown("Inputs for hello");
        } finally {
            rms.setRecordListener((ExtendedRecordListener) listener);
        }
        // Both threads must have waited on the clearing thread's lock. The value written during
        // the clear must survive it, while ins is gone after the reinstall.
        assertTrue(waited[0]);
        assertTrue(waited[1]);
        Moblet.command("Home");
        Moblet.shown("Reinstalled");
        assertNull(store.get("ins"));
        assertEquals("12", store.get("during_clear"));
    }
}
