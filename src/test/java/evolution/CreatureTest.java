/*
 * Checks that a boss goes after the player when the player is near it. The boss's hit costs the
 * boss's attack less the player's defence. It pushes the player 10 pixels in all, counted across
 * both axes. A hurt player blinks: its pixel is yellow on tick 0 and a different colour on tick 1.
 * playerPixel draws the held world into an offscreen image at a chosen tick and reads the pixel
 * under the player.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CreatureTest {
    /**
     * Setting counters[0] chooses the animation tick, and redrawFlags 127 forces a full redraw.
     * viewState[6] and viewState[7] shift world coordinates onto the screen; the alpha byte is
     * masked off.
     */
    private static int playerPixel(GameWorld world, int tick) {
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        world.counters[0] = tick;
        world.redrawFlags = 127;
        world.render(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, world.player.position[0] + world.viewState[6],
                world.player.position[1] + world.viewState[7], 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aChaserComesAndHurtsThePlayerWhoIsKnockedBackAndBlinks() {
        GameWorld world = Phone.game();
        PlayerUnit player = world.player;
        Phone.pause();
        Unit boss = Phone.creature(5);
        Phone.keepOnly(boss);
        Phone.place(player, 14, 7);
        player.setState(1, 0);
        short x = player.position[0], y = player.position[1], bossX = boss.position[0];
        Phone.resume();
        // state[10] becomes 2 when the player is hurt; the test sets the same value again before
        // drawing.
        Phone.waitFor("the player to be hurt", () -> player.state[10] == 2);
        Phone.sleep(10);
        short[] hurtAt = {player.position[0], player.position[1]};
        Phone.pause();
        assertTrue("the chaser came", boss.position[0] < bossX);
        assertEquals(player.stats[0] - (boss.stats[1] - player.stats[2]), player.health);
        // The push is measured as the sum of the x and y moves, so one axis or both together must
        // add up to 10.
        assertEquals(10, Math.abs(hurtAt[0] - x) + Math.abs(hurtAt[1] - y));
        player.state[10] = 2;
        assertEquals(0xffff00, playerPixel(world, 0));
        assertNotEquals(0xffff00, playerPixel(world, 1));
        Phone.resume();
    }
}
