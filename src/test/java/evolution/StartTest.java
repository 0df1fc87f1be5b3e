/*
 * Starts the MIDlet and taps a key during the splash.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyShortensTheSplashThenLoadingLeadsToTheMainMenu() {
        long started = System.currentTimeMillis();
        GameCanvas canvas = Phone.start();
        // The splash is state 0; waiting for tick above 5 makes sure it is running before the key.
        Phone.waitFor("the splash", () -> canvas.state == 0 && (int) (Integer) Phone.field(canvas, "tick") > 5);
        Phone.press(Phone.SELECT);
        Phone.waitFor("loading", () -> canvas.state == 1);
        Phone.waitFor("the main menu", () -> canvas.state == 100 && Phone.field(canvas, "popupItems") != null);
        // The full countdown of 10 half seconds alone would take 5000 ms.
        assertTrue("the countdown of 10 half seconds was shortened", System.currentTimeMillis() - started < 5000);
        // Five items: Continue, New game, About, Help, Exit.
        assertEquals(5, ((String[]) Phone.field(canvas, "popupItems")).length);
    }
}
