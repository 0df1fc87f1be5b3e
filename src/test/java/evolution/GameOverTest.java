/*
 * Gives the player 1 health and lets a creature of type 2 hit it.
 */
package evolution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void thePlayerAtZeroHealthSeesTheGameOverTextThenTheMainMenu() {
        GameWorld world = Phone.game();
        Phone.pause();
        world.player.health = 1;
        world.player.tryPush(Phone.creature(2), (byte) 3);
        Phone.resume();
        // strings[14] is the game-over text; answering it leads to the main menu, state 100.
        assertEquals(Phone.canvas.strings[14], Phone.dialogText());
        Phone.answer(Phone.SELECT);
        Phone.waitFor("the main menu", () -> Phone.canvas.state == 100);
    }
}
