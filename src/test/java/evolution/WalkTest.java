/*
 * Checks walking with no other units present. A first press in a new direction only turns the
 * player, and it stays in place. A second press walks until the next step would cross a wall or
 * the map's left edge. The walk is followed with settle.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void aNewDirectionTurnsASecondPressWalksUntilAWallOrTheMapEdge() {
        GameWorld world = Phone.game();
        PlayerUnit player = world.player;
        Phone.pause();
        Phone.keepOnly();
        Phone.resume();
        short x = player.position[0], y = player.position[1];
        Phone.press(Phone.DOWN);
        Phone.sleep(200);
        assertEquals(0, player.state[9]);
        assertEquals(x, player.position[0]);
        assertEquals(y, player.position[1]);

        Phone.press(Phone.DOWN);
        Phone.settle(player);
        // Half height is in bits 24-31 of info, and the step is stats[3].
        int halfHeight = player.info >> 24 & 0xff, step = player.stats[3];
        int wallTop = 11 * 24; // the sea floor of walls below
        assertEquals(x, player.position[0]);
        // The bottom edge rests at or above the wall row 11, at 264 px, and one more step would
        // cross it.
        assertTrue(player.position[1] + halfHeight <= wallTop);
        assertTrue(player.position[1] + halfHeight + step > wallTop);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.settle(player);
        int halfWidth = player.info >> 16 & 0xff;
        assertTrue(player.position[0] - halfWidth >= 0);
        // The left edge is at 0 or more, and one more step would take it below 0.
        assertTrue(player.position[0] - halfWidth - step < 0);
    }
}
