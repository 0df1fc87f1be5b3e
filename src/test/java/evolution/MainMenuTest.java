/*
 * Works through the main menu from the start. Continue without a save shows "No saved game" and
 * then goes on into a new game, which is quit without saving. About and Help each open a text
 * screen that SELECT closes. Exit shows the closing screen, state 102, and the MIDlet ends.
 */
package evolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class MainMenuTest {
    /**
     * Picks a main-menu item, waits for its text screen's state, then closes it with SELECT. It
     * waits until state 100 returns.
     */
    private static void openAndClose(int item, int state) {
        Phone.choose(item);
        Phone.waitFor("the text screen", () -> Phone.canvas.state == state);
        Phone.sleep(100);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> Phone.canvas.state == 100);
    }

    @Test
    public void continueWithoutASaveAboutHelpAndExit() {
        GameCanvas canvas = Phone.start();
        Phone.waitFor("the main menu", () -> canvas.state == 100);
        Phone.choose(0);
        assertEquals(canvas.getLine(canvas.strings[4], 2), Phone.dialogText());
        Phone.answer(Phone.SELECT);
        // After the message, a new game starts at level 0.
        Phone.answer(Phone.SELECT); // the new game's entry message
        assertEquals(101, canvas.state);
        assertEquals(0, Phone.world().currentLevel);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(4);
        // The right soft key answers "No", so nothing is saved on quitting.
        Phone.answer(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> canvas.state == 100);

        openAndClose(2, 2);
        // About's text has empty lines; each of its lines is drawn on its own.
        assertArrayEquals(canvas.strings[2].split("\n", -1), canvas.splitLines(canvas.strings[2]));
        openAndClose(3, 3);

        Phone.choose(4);
        Phone.waitFor("the closing screen", () -> canvas.state == 102);
        // The bridge's current MIDlet changes once this MIDlet has ended.
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
