/*
 * Boots one moblet for the whole class and drives its screens with key presses and soft-key
 * commands. Each test checks titles, history depth, record store entries, item attributes or
 * painted pixels. The tests do not rely on their order, because each begins from home() or
 * inputs(), which return to the index screen first. Text entry goes through a TextBox closed with
 * commandAction. The date picker, choice items and currency field take game actions and digit keys
 * on the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Screen jobs run with keys and commands on the canvas, against the stand-in. */
public class ScreensTest {

    /**
     * Set once in boot(); every test reads the same canvas and store.
     */
    static MainCanvas canvas;
    static RecordStoreCache store;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Moblet.boot(new String[0]);
        store = Moblet.midlet().getStore();
        Moblet.home();
    }

    /** From the index screen to the Inputs screen. */
    static FormCanvas inputs() throws Exception {
        Moblet.home();
        Moblet.choose("Inputs");
        return (FormCanvas) Moblet.shown("Inputs for hello");
    }

    static TextBox textBox() throws Exception {
        // Choosing a text item replaces the canvas with a TextBox on the display, possibly after
        // the key press returns, so this polls until it is current.
        Moblet.waitFor(() -> Moblet.midlet().getDisplay().getCurrent() instanceof TextBox);
        return (TextBox) Moblet.midlet().getDisplay().getCurrent();
    }

    @Test
    public void opensAModuleScreenAndGoesBack() throws Exception {
        Moblet.home();
        Moblet.choose("More");
        // The module screen is a textarea at depth 2. Its document is loaded while its bytes are
        // not in the store, and current_mod names the open module.
        ScrollList view = Moblet.shown("Details");
        assertEquals("textarea", view.itemTitle);
        assertEquals(2, canvas.historyDepth);
        assertNotNull(Document.load("mil.more"));
        assertNull(store.get("mil.more"));
        assertEquals("mil.more", store.get("current_mod"));
        Moblet.paint();
        FormCanvas area = (FormCanvas) view;
        // The first 45 characters are the two source lines joined with no separator: 30 for the
        // first sentence plus 15 for the second.
        assertEquals("A screen from the more module.LEFT goes back.", new String(area.textBuffer, 0, 45));
        Moblet.press(Canvas.LEFT);
        Moblet.shown("Test moblet");
        assertEquals(1, canvas.historyDepth);
        // LEFT on the index has no screen to go back to; the pause gives any action or slide time
        // to run before the depth is checked again.
        Moblet.press(Canvas.LEFT);
        Thread.sleep(300);
        assertEquals(1, canvas.historyDepth);
        assertEquals("Test moblet", canvas.getTitle());
    }

    @Test
    public void targetsShowLoadedScreensAndIgnoreUnknownIds() throws Exception {
        Moblet.home();
        // An item whose target names an unknown screen id leaves the index in place once
        // everything settles.
        Moblet.choose("Nowhere");
        Moblet.settled(() -> true);
        assertEquals(1, canvas.historyDepth);
        Moblet.choose("Inputs");
        Moblet.shown("Inputs for hello");
        // Opening Inputs stored visited and seen. Leaving by Back stores left and removes seen.
        assertEquals("inputs", store.get("visited"));
        assertEquals("1", store.get("seen"));
        assertTrue(Moblet.commands().contains("Home"));
        Moblet.command("Back");
        Moblet.shown("Test moblet");
        assertEquals("inputs", store.get("left"));
        assertNull(store.get("seen"));
    }

    @Test
    public void backRunsTheBackServiceAndFollowsTheBackTarget() throws Exception {
        Moblet.home();
        Moblet.choose("Trip");
        FormCanvas trip = (FormCanvas) Moblet.shown("Trip");
        // the textitem's value is drawn right-aligned beside its label
        int top = canvas.getBannerHeight() + canvas.getTitleHeight();
        // Spans the pixels in the first item's row drawn in the active foreground colour; a right
        // end within 20 pixels of the edge shows the value is right-aligned.
        int[] ink = Moblet.span(Moblet.screenshot(), trip.theme.getColor("activeforeground"), top, top + trip.itemHeights[0]);
        assertTrue(ink[1] > canvas.getWidth() - 20);
        Moblet.command("Back");
        Moblet.shown("Inputs for hello");
        assertEquals(2, canvas.historyDepth);
        // Back ran the back service, which stored wentback, and followed the back target to Inputs
        // at depth 2.
        assertEquals("yes", store.get("wentback"));
        assertEquals("yes", new Item("backed@text").render(null));
    }

    @Test
    public void failingBackServiceKeepsTheScreenUsable() throws Exception {
        Moblet.home();
        Moblet.choose("Stuck");
        Moblet.shown("Stuck");
        Moblet.press(Canvas.LEFT);
        // The failing back service raises a type 2 alert; after OK the screen and depth are
        // unchanged and its items still respond.
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 2);
        Moblet.command("OK");
        Moblet.shown("Stuck");
        assertEquals(2, canvas.historyDepth);
        Moblet.choose("Stay");
        Moblet.shown("Inputs for hello");
    }

    @Test
    public void chromeDrawsBannerTitleAndStyleWithItsGradient() throws Exception {
        Moblet.home();
        javax.microedition.lcdui.Image shot = Moblet.screenshot();
        // Row 10 lies in the banner and the row 5 pixels above the bottom in the background. Two
        // rows of the first item band differ because its style is a gradient.
        assertEquals(0x285AA0, Moblet.rgb(shot, 88, 10));
        assertEquals(0xDDE6F0, Moblet.rgb(shot, 88, canvas.getHeight() - 5));
        int top = canvas.getBannerHeight() + canvas.getTitleHeight();
        assertTrue(Moblet.rgb(shot, 1, top + 2) != Moblet.rgb(shot, 1, top + 12));
    }

    @Test
    public void screenWithoutBackKeepsLeftAndShowsItsSourceText() throws Exception {
        Moblet.home();
        Moblet.choose("Locked");
        FormCanvas area = (FormCanvas) Moblet.shown("Locked screen with a title far too long to fit");
        assertFalse(Moblet.commands().contains("Back"));
        // the first line, <center>Tale</center>, is drawn in the middle
        int top = canvas.getBannerHeight() + canvas.getTitleHeight();
        int[] ink = Moblet.span(Moblet.screenshot(), area.theme.getColor("foreground"), top,
                top + javax.microedition.lcdui.Font.getDefaultFont().getHeight());
        assertTrue(ink[0] > canvas.getWidth() / 3);
        assertTrue(area.scrollReset);
        // The center tags are not in the text buffer, so Tale runs straight into the next line.
        assertEquals("TaleOnce upon a time there was", new String(area.textBuffer, 0, 30));
        // Two DOWN presses scroll the text to a negative position; two UP presses bring it back to
        // exactly 0.
        Moblet.press(Canvas.DOWN, Canvas.DOWN);
        assertTrue(area.scrollPosition < 0);
        Moblet.press(Canvas.UP, Canvas.UP);
        assertEquals(0, area.scrollPosition);
        // With no Back command, LEFT leaves the screen at depth 2.
        Moblet.press(Canvas.LEFT);
        Thread.sleep(300);
        assertEquals(2, canvas.historyDepth);
        Moblet.home();
    }

    @Test
    public void textInputTakesDoneAndKeepsOldValueOnCancel() throws Exception {
        FormCanvas form = inputs();
        Moblet.choose("Name");
        TextBox box = textBox();
        assertEquals("Name", box.getTitle());
        // The Name item's limits carry over to the TextBox: at most 12 characters, the password
        // constraint, and an empty string while the item has no value.
        assertEquals(12, box.getMaxSize());
        assertEquals(TextField.PASSWORD, box.getConstraints());
        assertEquals("", box.getString());
        box.setString("secret");
        // Calls commandAction with the TextBox as the displayable, as the device does on Done, on
        // the event thread through serially.
        Moblet.serially(() -> canvas.commandAction(MainCanvas.doneCommand, box));
        Moblet.waitFor(() -> Moblet.midlet().getDisplay().getCurrent() == canvas);
        int name = Moblet.item("Name");
        assertEquals("secret", form.source.getAttribute(name, "value"));

        Moblet.choose("Code");
        TextBox code = textBox();
        assertEquals(TextField.NUMERIC, code.getConstraints());
        code.setString("77");
        // After Cancel the Code item has no value at all, not the 77 typed.
        Moblet.serially(() -> canvas.commandAction(MainCanvas.cancelCommand, code));
        assertNull(form.source.getAttribute(Moblet.item("Code"), "value"));
        assertEquals("Inputs for hello", canvas.getTitle());

        // on the index screen, the closed TextBox writes into no other item
        FormCanvas index = Moblet.home();
        Moblet.choose("Memo");
        TextBox memo = textBox();
        memo.setString("typed");
        Moblet.serially(() -> canvas.commandAction(MainCanvas.doneCommand, memo));
        Moblet.waitFor(() -> Moblet.midlet().getDisplay().getCurrent() == canvas);
        assertEquals("typed", index.source.getAttribute(Moblet.item("Memo"), "value"));
        Moblet.focus("More");
        Moblet.press(Canvas.LEFT);
        assertNull(index.source.getAttribute(Moblet.item("More"), "value"));
    }

    @Test
    public void choicesCycleOrOpenAPopup() throws Exception {
        FormCanvas form = inputs();
        Moblet.paint();
        int size = Moblet.item("Size");
        int[] options = form.source.getChildren(size);
        // Size cycles on FIRE: choose moves the selection to options[1], and two more presses
        // bring it back to options[0].
        Moblet.choose("Size");
        assertEquals("true", form.source.getAttribute(options[1], "selected"));
        assertEquals("false", form.source.getAttribute(options[0], "selected"));
        Moblet.press(Canvas.FIRE);
        Moblet.press(Canvas.FIRE);
        assertEquals("true", form.source.getAttribute(options[0], "selected"));

        Moblet.choose("Colour");
        // Colour opens a popup instead: the view is a FormCanvas with popupOpen set and four
        // items. Choosing Blue closes it and selects the third option.
        Moblet.settled(() -> Moblet.view() instanceof FormCanvas && ((FormCanvas) Moblet.view()).popupOpen);
        FormCanvas popup = (FormCanvas) Moblet.view();
        assertEquals(4, popup.itemIds.length);
        Moblet.choose("Blue");
        FormCanvas back = (FormCanvas) Moblet.shown("Inputs for hello");
        assertFalse(back.popupOpen);
        int[] colours = back.source.getChildren(Moblet.item("Colour"));
        assertEquals("true", back.source.getAttribute(colours[2], "selected"));
    }

    @Test
    public void datePickerMovesWithinItsMonthsAndWritesTheDate() throws Exception {
        inputs();
        Moblet.choose("Day");
        Moblet.settled(() -> Moblet.view() instanceof CalendarPanel);
        CalendarPanel cal = (CalendarPanel) Moblet.view();
        // The week starts on Sunday, and the month's first day sits in column 4, under the
        // Thursday letter.
        assertEquals("SMTWTFS", new String(cal.dayChars));
        assertEquals(4, cal.startOffset);
        Moblet.paint();
        // 1/30 back to 1/28, on to 2/1, up a week into January (monthsback 0 allows no earlier),
        // then down weeks until monthsforward 1 stops at 2/22
        Moblet.press(Canvas.LEFT, Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP,
                Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        FormCanvas form = (FormCanvas) Moblet.shown("Inputs for hello");
        // FIRE writes month/day/year without zero padding.
        assertEquals("2/22/2026", form.source.getAttribute(Moblet.item("Day"), "value"));

        Moblet.choose("Day");
        Moblet.settled(() -> Moblet.view() instanceof CalendarPanel);
        // RIGHT moves the highlighted day, but Cancel keeps the stored 2/22/2026.
        Moblet.press(Canvas.RIGHT);
        Moblet.command("Cancel");
        form = (FormCanvas) Moblet.shown("Inputs for hello");
        assertEquals("2/22/2026", form.source.getAttribute(Moblet.item("Day"), "value"));
    }

    @Test
    public void currencyTakesDigitsUpToItsLength() throws Exception {
        FormCanvas form = inputs();
        Moblet.choose("Amount");
        assertTrue(Moblet.commands().contains("Delete"));
        // Nine digit keys give 123456: the leading 0 adds nothing, and the value stops at six
        // digits, so 7 and 8 are dropped. Key code 8 then removes the last digit, and Delete
        // clears the value.
        for (char key : "012345678".toCharArray()) {
            Moblet.key(key);
        }
        int amount = Moblet.item("Amount");
        assertEquals("123456", form.source.getAttribute(amount, "value"));
        Moblet.key(8);
        assertEquals("12345", form.source.getAttribute(amount, "value"));
        Moblet.command("Delete");
        assertEquals("", form.source.getAttribute(amount, "value"));
    }

    @Test
    public void alertsConfirmBeforeActingAndShowAsTargets() throws Exception {
        Moblet.home();
        Moblet.choose("Ask");
        // Ask stores asked before its confirmation appears. Cancel returns to the index without
        // acting; OK goes on to the target.
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        Alert ask = Moblet.dialog();
        assertEquals("Go on?", Moblet.message(ask));
        assertEquals("Sure?", Moblet.field(ask, "title"));
        assertEquals("yes", store.get("asked"));
        Moblet.command("Cancel");
        Moblet.settled(() -> true);
        assertEquals("Test moblet", canvas.getTitle());

        Moblet.choose("Ask");
        Moblet.waitFor(() -> Moblet.dialog() != null && Moblet.dialog().type == 3);
        Moblet.command("OK");
        Moblet.shown("Inputs for hello");

        Moblet.home();
        Moblet.choose("Note");
        Moblet.waitFor(() -> Moblet.dialog() != null);
        Alert note = Moblet.dialog();
        assertEquals("Hi hello", Moblet.message(note));
        // The note alert has a 3000 timeout and an animated icon 120 pixels per frame; the last
        // wait lets that timeout close it.
        assertEquals(3000, note.timeout);
        assertEquals(120, ((AnimatedImage) Moblet.field(note, "icon")).getFrameWidth());
        // drawn in its own style, not the screen's
        assertEquals(0xF0C080, Moblet.rgb(Moblet.screenshot(), 6, canvas.getHeight() / 2));
        Moblet.waitFor(() -> !canvas.hasDialogs() && !MainCanvas.isBusy());
    }

    /**
     * The 60 second limit turns a wrapping loop that never ends into a failure rather than a hang.
     */
    @Test(timeout = 60000)
    public void paintingKeepsToItsAreaAndEndsOnNarrowWidths() throws Exception {
        FormCanvas form = Moblet.home();
        // A new mutable image is white, so any pixel outside the filled rectangles must still read
        // 0xFFFFFF.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(40, 40);
        javax.microedition.lcdui.Graphics g = shot.getGraphics();
        // a gradient fills its rectangle and no row or column past it
        g.setColor(0x000080);
        UiFonts.fillGradientRect(g, 0, 0, 10, 10, true);
        UiFonts.fillGradientRect(g, 20, 0, 10, 10, false);
        assertEquals(0xFFFFFF, Moblet.rgb(shot, 5, 10));
        assertEquals(0xFFFFFF, Moblet.rgb(shot, 30, 5));
        // each character wider than the width takes a line of its own
        int h = g.getFont().getHeight();
        // drawWrappedText returns the height it used, so the line count shows as a multiple of h.
        assertEquals(2 * h, UiFonts.drawWrappedText(g, "WW".toCharArray(), 0, 0, 1, false, 0));
        assertEquals(3 * h, UiFonts.drawWrappedText(g, "WWW".toCharArray(), 0, 0, 1, false, 0));
        // a custom alert without a title, and content two pixels taller than the screen's area
        new Alert("Plain", null, 6).paint(g);
        int kept = form.contentHeight;
        // Sets content larger than the area below banner and title so paintScrollBar has to draw;
        // the finally puts the real height back for later tests.
        form.contentHeight = canvas.getHeight() - canvas.getBannerHeight() - canvas.getTitleHeight() + 2;
        try {
            form.paintScrollBar(g);
        } finally {
            form.contentHeight = kept;
        }
    }
}
