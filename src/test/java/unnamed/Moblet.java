package unnamed;

import com.elravan.mre.midp.MIDPMoblet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;

import server.MobletServer;

/** Test helper: serves a test moblet with the stand-in and boots the MIDlet headless against it. */
final class Moblet {
    /**
     * Each boot replaces both; the previous server is not stopped here.
     */
    static HttpServer server;
    static Path folder;

    /** Copies src/test/resources/moblet (then the given name/content pairs) and boots with extra JAD lines. */
    static MainCanvas boot(String[] files, String... jad) throws Exception {
        // A fresh copy per boot keeps the tests' edits out of src/test/resources.
        folder = Files.createTempDirectory("moblet");
        for (File f : new File("src/test/resources/moblet").listFiles()) {
            Files.copy(f.toPath(), folder.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Name and content alternate; an odd length throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.write(folder.resolve(files[i]), files[i + 1].getBytes("ISO-8859-1"));
        }
        // Port 0 lets the system choose a free port; the chosen one goes into MRE-Base-URL.
        server = MobletServer.start(0, folder.toFile());
        StringBuilder props = new StringBuilder("MIDlet-1: Moblet,,com.elravan.mre.midp.MIDPMoblet\n"
                + "MIDlet-Name: Moblet\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\nMIDlet-Jar-URL: moblet.jar\n"
                + "MRE-Base-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/moblet\n");
        // Appended after the default lines.
        for (String line : jad) {
            props.append(line).append('\n');
        }
        Path jadFile = Files.createTempFile("moblet", ".jad");
        Files.write(jadFile, props.toString().getBytes("ISO-8859-1"));
        // --rms memory keeps records in memory, which LifecycleTest relies on when it casts to
        // MemoryRecordStoreManager.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "com.elravan.mre.midp.MIDPMoblet", "--propertiesjad", jadFile.toString() });
        waitFor(() -> MainCanvas.getInstance() != null);
        return MainCanvas.getInstance();
    }

    /**
     * The stream captureOut replaced; a second captureOut before restoreOut would overwrite it
     * with the first buffer's stream.
     */
    private static java.io.PrintStream out;

    /** Sends System.out to a buffer until restoreOut(): the stand-in logs each request there. */
    static java.io.ByteArrayOutputStream captureOut() {
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        out = System.out;
        // Autoflush, so each logged line is in the buffer while waitFor polls it.
        System.setOut(new java.io.PrintStream(printed, true));
        return printed;
    }

    static void restoreOut() {
        System.setOut(out);
    }

    /**
     * Pauses and resumes the MIDlet, then waits for ActionRunner to begin a task they scheduled
     * (the installer the resume schedules, or first the index screen a buffering pause opens).
     */
    static void pauseAndResume() throws InterruptedException {
        // Taken before pausing: a different task afterwards shows the scheduled one began; if none
        // is scheduled, the wait below times out after 15 seconds.
        java.util.TimerTask last = ActionRunner.currentTask;
        serially(() -> midlet().pauseApp());
        serially(() -> {
            try {
                midlet().startApp();
            } catch (Exception e) {
                // startApp throws a checked exception that a Runnable cannot.
                throw new AssertionError(e);
            }
        });
        waitFor(() -> ActionRunner.currentTask != last);
    }

    static MIDPMoblet midlet() {
        return MIDPMoblet.getInstance();
    }

    static void press(int... gameActions) {
        MainCanvas c = MainCanvas.getInstance();
        for (int action : gameActions) {
            key(c.getKeyCode(action));
        }
    }

    static void release(int gameAction) {
        MainCanvas c = MainCanvas.getInstance();
        serially(() -> c.keyReleased(c.getKeyCode(gameAction)));
    }

    static void key(int code) {
        serially(() -> MainCanvas.getInstance().keyPressed(code));
    }

    /** Runs r on the emulator's event thread, where keys, commands and paints take turns. */
    static void serially(Runnable r) {
        // Counted down in finally, so an exception in r still releases the waiting test.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        midlet().getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // A task that has not run within 15 seconds fails the test.
            if (!done.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds; the failure message records the canvas state to
        // show where it stuck.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                MainCanvas c = MainCanvas.getInstance();
                Alert a = c == null ? null : dialog();
                throw new AssertionError("timed out" + (c == null ? "" : " on " + c.getTitle() + " depth " + c.historyDepth
                        + " busy " + MainCanvas.isBusy() + " sliding " + c.isTransitioning() + " idle " + idle() + " view " + view() + " alert " + (a == null ? null : a.type + " " + message(a))));
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object target, String name) {
        try {
            // A Class target reads a static field: get() then takes null.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            // The nearest class declaring the name wins; if none does, the search stops at Object
            // and getDeclaredField throws, which becomes an AssertionError.
            while (c.getSuperclass() != null && !hasField(c, name)) {
                c = c.getSuperclass();
            }
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Labels of the soft-key commands the canvas shows, once painted. */
    static java.util.List<String> commands() {
        paint();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object c : (java.util.Vector<?>) invoke(MainCanvas.getInstance(), "getCommands")) {
            labels.add(((javax.microedition.lcdui.Command) c).getLabel());
        }
        return labels;
    }

    /** Issues the soft-key command with that label, as a user choosing it does. */
    static void command(String label) throws InterruptedException {
        // Waits until the label is offered, then looks it up again to issue it.
        waitFor(() -> commands().contains(label));
        MainCanvas c = MainCanvas.getInstance();
        for (Object cmd : (java.util.Vector<?>) invoke(c, "getCommands")) {
            if (((javax.microedition.lcdui.Command) cmd).getLabel().equals(label)) {
                serially(() -> c.commandAction((javax.microedition.lcdui.Command) cmd, c));
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands());
    }

    static Object invoke(Object target, String method) {
        try {
            // Looked up on Displayable itself, so subclasses find the method declared there.
            java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The alert on top of the canvas, or null. */
    static Alert dialog() {
        java.util.Stack<?> dialogs = (java.util.Stack<?>) field(MainCanvas.getInstance(), "dialogs");
        return dialogs.isEmpty() ? null : (Alert) dialogs.peek();
    }

    static String message(Alert a) {
        return (String) field(a, "message");
    }

    /** Waits for a screen with that title to be shown and idle. */
    static ScrollList shown(String title) throws InterruptedException {
        MainCanvas c = MainCanvas.getInstance();
        // Besides the title, the screen must have no dialog, no open popup and its item ids
        // loaded.
        settled(() -> title.equals(c.getTitle()) && !c.hasDialogs() && view() instanceof FormCanvas
                && !((FormCanvas) view()).popupOpen && ((FormCanvas) view()).itemIds != null);
        return view();
    }

    /**
     * Waits for the condition in one settled state, the state input goes to: the task ActionRunner
     * ran last has ended when the reads begin and is still the last when they end, so no action
     * changed what was read; a paint moves any slide on, as a device keeps repainting; neither the
     * busy flag nor a slide blocks input.
     */
    static void settled(Supplier<Boolean> condition) throws InterruptedException {
        waitFor(() -> {
            // Read before the checks and compared after, so a task that starts during the reads
            // fails this attempt and the poll repeats.
            java.util.TimerTask last = ActionRunner.currentTask;
            return ended(last) && screenshot() != null && !MainCanvas.isBusy()
                    && !MainCanvas.getInstance().isTransitioning() && condition.get() && ActionRunner.currentTask == last;
        });
    }

    /** No action is running on ActionRunner. */
    static boolean idle() {
        return ended(ActionRunner.currentTask);
    }

    /** That task of ActionRunner's, if any, has run its action to the end. */
    private static boolean ended(java.util.TimerTask task) {
        // A task whose task field has been cleared counts as ended.
        return task == null || field(task, "task") == null;
    }

    /** Returns to the index screen with the Home command when deeper. */
    static FormCanvas home() throws InterruptedException {
        // Depth 1 is the index screen.
        if (MainCanvas.getInstance().historyDepth > 1) {
            command("Home");
        }
        waitFor(() -> MainCanvas.getInstance().historyDepth == 1);
        return (FormCanvas) shown("Test moblet");
    }

    /** Moves the focus down to the item with that label, then presses FIRE on it. */
    static void choose(String label) {
        focus(label);
        press(Canvas.FIRE);
    }

    static void focus(String label) {
        FormCanvas f = (FormCanvas) view();
        // Up to 30 DOWN presses, then 30 UP, so an item on either side of the focus is found; one
        // further than 30 moves away fails.
        for (int i = 0; i < 30 && !label.equals(focused(f)); i++) {
            press(Canvas.DOWN);
        }
        if (!label.equals(focused(f))) {
            for (int i = 0; i < 30 && !label.equals(focused(f)); i++) {
                press(Canvas.UP);
            }
        }
        if (!label.equals(focused(f))) {
            throw new AssertionError("no item " + label + " focused " + focused(f) + " of " + f.itemIds.length + " in "
                    + f.itemTitle + " busy " + MainCanvas.isBusy() + " sliding " + MainCanvas.getInstance().isTransitioning());
        }
    }

    static String focused(FormCanvas f) {
        // A negative focusIndex means nothing has focus.
        return f.focusIndex < 0 ? null : f.source.getAttribute(f.itemIds[f.focusIndex], "label");
    }

    static int item(String label) {
        FormCanvas f = (FormCanvas) view();
        for (int id : f.itemIds) {
            if (label.equals(f.source.getAttribute(id, "label"))) {
                return id;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Paints the canvas once, as the device would. */
    static void paint() {
        screenshot();
    }

    /** The canvas as painted into an image, and the RGB of one of its pixels. */
    static javax.microedition.lcdui.Image screenshot() {
        MainCanvas c = MainCanvas.getInstance();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(c.getWidth(), c.getHeight());
        serially(() -> MainCanvas.getInstance().paint(shot.getGraphics()));
        return shot;
    }

    static int rgb(javax.microedition.lcdui.Image shot, int x, int y) {
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare with plain RGB values.
        return pixel[0] & 0xFFFFFF;
    }

    /** Leftmost and rightmost x of the pixels in rows y0 to y1 (exclusive) that have that colour, or null. */
    static int[] span(javax.microedition.lcdui.Image shot, int colour, int y0, int y1) {
        int[] found = null;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (rgb(shot, x, y) == (colour & 0xFFFFFF)) {
                    // Widens the span with each matching pixel.
                    found = found == null ? new int[] { x, x } : new int[] { Math.min(x, found[0]), Math.max(x, found[1]) };
                }
            }
        }
        return found;
    }

    static ScrollList view() {
        return (ScrollList) field(MainCanvas.getInstance(), "view");
    }
}
