/*
 * Saves twice from the game menu, changing the money in between. It then quits without saving
 * after a third change. Continue must bring back the second save's money and position.
 */
package evolution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
    private static void saveFromTheGameMenu(GameCanvas canvas) {
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(1);
        assertEquals(canvas.getLine(canvas.strings[4], 4), Phone.dialogText());
        Phone.answer(Phone.SELECT);
    }

    @Test
    public void twoSavesThenContinueBringBackTheSavedGame() {
        GameWorld world = Phone.newGame();
        GameCanvas canvas = Phone.canvas;
        world.player.money = 123;
        saveFromTheGameMenu(canvas);
        world.player.money = 234;
        // The position is recorded at the second save, the one Continue must restore.
        short[] saved = {world.player.position[0], world.player.position[1]};
        saveFromTheGameMenu(canvas);
        world.player.money = 999;
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(4);
        Phone.answer(Phone.RIGHT_SOFT); // quit without saving
        Phone.waitFor("the main menu", () -> canvas.state == 100);
        // With a save present, Continue (item 0) leads to the game, state 101.
        Phone.choose(0);
        Phone.waitFor("the game", () -> canvas.state == 101);
        assertEquals(0, world.currentLevel);
        assertEquals(234, world.player.money);
        assertEquals(saved[0], world.player.position[0]);
        assertEquals(saved[1], world.player.position[1]);
    }
}
