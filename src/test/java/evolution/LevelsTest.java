/*
 * Beats each sea's master in turn with a final blow. The first two, types 5 and 6, each move the
 * game to the next level. Type 7, the last, brings up the win text strings[15], then the main
 * menu.
 */
package evolution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {
    /** The player's blow that takes the master's last health; the game goes on from there. */
    private static void beat(int type) {
        GameWorld world = Phone.pause();
        Unit master = Phone.creature(type);
        master.health = 1;
        // The master takes the player's blow with only 1 health left, so this hit ends it.
        master.tryPush(world.player, (byte) 1);
        Phone.resume();
    }

    @Test
    public void eachMasterOpensTheNextSeaAndTheLastShowsTheWinText() {
        GameWorld world = Phone.game();
        GameCanvas canvas = Phone.canvas;
        beat(5);
        Phone.waitFor("level 1", () -> world.currentLevel == 1);
        // Closes the new level's entry messages so that the next master can be found and beaten.
        Phone.answerAll();
        beat(6);
        Phone.waitFor("level 2", () -> world.currentLevel == 2);
        Phone.answerAll();
        beat(7);
        assertEquals(canvas.strings[15], Phone.dialogText());
        Phone.answer(Phone.SELECT);
        Phone.waitFor("the main menu", () -> canvas.state == 100);
    }
}
