/*
 * Drives the game menu with the keys: turning music on and off, opening and closing Help, then
 * quitting with saving. Every step waits on the canvas state: 3 for Help, 101 for the game and 100
 * for the main menu.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
    /**
     * Opens the game menu (left soft key), picks Music (item 2), then choice 0 "Music on" or
     * choice 1 "Music off". It waits for the list to close.
     */
    private static void music(int choice) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(2);
        Phone.choose(choice);
        Phone.waitFor("the game", () -> Phone.field(Phone.canvas, "popupItems") == null);
        Phone.sleep(200);
    }

    @Test
    public void musicOnAndOffHelpAndQuitWithSaving() {
        GameWorld world = Phone.game();
        GameCanvas canvas = Phone.canvas;
        music(1);
        // Choice 1, "Music off", leaves the sound in state 1, stopped; choice 0 gives 0, playing.
        assertEquals(1, canvas.sound.getState());
        music(0);
        assertEquals(0, canvas.sound.getState());

        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(3);
        Phone.waitFor("the help", () -> canvas.state == 3);
        Phone.sleep(100);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game", () -> canvas.state == 101);

        Phone.press(Phone.LEFT_SOFT);
        // Item 4 is Quit; its dialog asks whether to save, and SELECT answers yes, so a record id
        // is set.
        Phone.choose(4);
        assertEquals(canvas.strings[7], Phone.dialogText());
        Phone.answer(Phone.SELECT);
        Phone.waitFor("the main menu", () -> canvas.state == 100);
        assertTrue("saved", world.recordId >= 0);
    }
}
