/*
 * Checks level 0's reef question at column 9, row 6. Answering no carries the player to column 2,
 * row 4. A second visit brings no new question. After levelData resets the state to a first visit,
 * the question comes again, and yes saves the game.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's reef asks once whether to rest: no carries the player away, yes saves. */
public class ReefTest {
    @Test
    public void theReefAsksOnceNoCarriesThePlayerYesSaves() {
        GameWorld world = Phone.game();
        Phone.pause();
        // Stepping onto column 9, row 6 brings up the reef's question, strings[1][0] of level 0.
        Phone.place(world.player, 9, 6);
        Phone.resume();
        assertEquals(world.strings[1][0], Phone.dialogText());
        // The right soft key answers "No". The reef's last event carries the player to column 2,
        // row 4, both in tile and in screen position.
        Phone.answer(Phone.RIGHT_SOFT);
        assertEquals(2, world.player.state[0]);
        assertEquals(4, world.player.state[1]);
        short[] tile = world.tileToScreen(2, 4, new short[2]);
        assertEquals(tile[0], world.player.position[0]);
        assertEquals(tile[1], world.player.position[1]);

        // Going away and coming back must bring no dialog within half a second.
        Phone.pause();
        Phone.place(world.player, 2, 4);
        Phone.resume();
        Phone.pause();
        Phone.place(world.player, 9, 6);
        Phone.resume();
        Phone.sleep(500);
        assertFalse("asked twice", Phone.dialog());

        Phone.pause();
        Phone.place(world.player, 2, 4);
        Phone.resume();
        Phone.pause();
        world.levelData(-1, 1, 1, true); // as on a first visit
        Phone.place(world.player, 9, 6);
        Phone.resume();
        // SELECT answers yes, which saves, so a record id is set.
        Phone.answer(Phone.SELECT);
        assertTrue("saved", world.recordId >= 0);
    }
}
