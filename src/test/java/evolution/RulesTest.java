/*
 * Checks single rules directly on the held game, calling world and unit methods between ticks.
 * These are a free step, random numbers, a sideways creature's walk, and the drawing of reef
 * walls.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, checked on the running game while its menu holds the loop. */
public class RulesTest {
    private GameWorld world;

    /**
     * Each test starts from a running game held by its menu, so its direct calls do not race with
     * the loop.
     */
    @Before
    public void holdTheGame() {
        Phone.game();
        world = Phone.pause();
    }

    /**
     * Resuming leaves the loop running for the next test or test class.
     */
    @After
    public void goOn() {
        Phone.resume();
    }

    @Test
    public void aFreeStepMovesTheUnitByItsStep() {
        PlayerUnit player = world.player;
        Phone.place(player, 2, 4);
        player.setState(1, 1);
        short x = player.position[0], y = player.position[1];
        // One act call, with the loop held, moves the player exactly one step; with step 4, x
        // grows by 4.
        player.act(-1, 0);
        assertEquals(x + player.stats[3], player.position[0]);
        assertEquals(y, player.position[1]);
    }

    @Test
    public void randomNumbersDoNotRepeatWithinAMillisecond() {
        boolean differ = false;
        int first = world.randomInt(1000);
        for (int i = 0; i < 20; i++) {
            differ |= world.randomInt(1000) != first;
        }
        // Passes when at least one of the 20 further calls differs from the first.
        assertFalse("all calls returned " + first, !differ);
    }

    @Test
    public void aSidewaysCreatureThatChoseLeftKeepsWalkingLeft() {
        Unit creature = Phone.creature(3);
        Phone.place(creature, 3, 10);
        creature.setDirection((byte) 3); // what think does on choosing left, for 100 ticks
        creature.state[11] = 100;
        creature.visible = true;
        short x = creature.position[0], y = creature.position[1];
        creature.act(-1, 0);
        creature.act(-1, 0);
        // Two act calls move the creature two steps left; with step 2, x falls by 4, and state[9]
        // keeps direction 3.
        assertEquals(x - 2 * creature.stats[3], creature.position[0]);
        assertEquals(y, creature.position[1]);
        assertEquals(3, creature.state[9]);
    }

    @Test
    public void aWallOfTheSecondKindIsDrawn() {
        Phone.place(world.player, 2, 4);
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = screen.getGraphics();
        world.redrawFlags = 127;
        world.render(g);
        // the reef wall at column 5, row 7 shows its top half, the half that blocks
        int[] pixel = new int[1];
        // The pixel is at x 5 * 24 + 12 = 132 and y 7 * 24 + 6 = 174, six pixels into the tile,
        // inside the 12-pixel top half. 0x6b8e23 is the colour of the reef-wall image.
        screen.getRGB(pixel, 0, 1, 5 * 24 + 12 + world.viewState[6], 7 * 24 + 6 + world.viewState[7], 1, 1);
        assertEquals(0x6b8e23, pixel[0] & 0xffffff);
    }
}
