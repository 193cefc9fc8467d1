/*
 * Boots with four options set and checks the screen, the commands, the FIRE key handling and two
 * form inputs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MRE-Triple-Menus, MRE-Catch-Key-Released, MRE-Has-Scroll-Wheel and MRE-Show-Gradient as the code reads them. */
public class DeviceOptionsTest {

    @Test
    public void menusKeyReleaseAndScrollWheel() throws Exception {
        MainCanvas canvas = Moblet.boot(new String[0], "MRE-Triple-Menus: true", "MRE-Catch-Key-Released: true",
                "MRE-Has-Scroll-Wheel: true", "MRE-Show-Gradient: false");
        Moblet.home();
        javax.microedition.lcdui.Image shot = Moblet.screenshot();
        int top = canvas.getBannerHeight() + canvas.getTitleHeight();
        // With gradients off, two rows ten pixels apart just under the title have the same colour.
        assertEquals(Moblet.rgb(shot, 1, top + 2), Moblet.rgb(shot, 1, top + 12));
        assertTrue(Moblet.commands().containsAll(java.util.Arrays.asList("Exit", "Select")));
        Moblet.focus("Inputs");
        Moblet.press(Canvas.FIRE);
        Thread.sleep(300);
        // While FIRE is still held, the history depth is already 1; the form is looked up only
        // after the release.
        assertEquals(1, canvas.historyDepth);
        Moblet.release(Canvas.FIRE);
        FormCanvas form = (FormCanvas) Moblet.shown("Inputs for hello");

        Moblet.focus("Size");
        Moblet.command("Change");
        int[] sizes = form.source.getChildren(Moblet.item("Size"));
        // Change on Size marks the second option selected in the form's source document.
        assertEquals("true", form.source.getAttribute(sizes[1], "selected"));

        Moblet.focus("Day");
        Moblet.command("Change");
        // Change on Day opens a CalendarPanel; DOWN and then a FIRE release pick a date and return
        // to the form.
        Moblet.settled(() -> Moblet.view() instanceof CalendarPanel);
        Moblet.press(Canvas.DOWN);
        Moblet.release(Canvas.FIRE);
        form = (FormCanvas) Moblet.shown("Inputs for hello");
        assertEquals("1/31/2026", form.source.getAttribute(Moblet.item("Day"), "value"));
    }
}
