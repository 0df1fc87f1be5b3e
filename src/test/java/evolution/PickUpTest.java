/*
 * Checks the boxes the player picks up. A heal box raises health by up to 4 and adds no progress.
 * Level 0's five growth boxes each add one to progress, and the fifth sets done. pickUp attacks a
 * box from just left of its tile, then waits until the cell's item bits are clear.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickUpTest {
    /** The player attacks the box on the given tile from just left of it. */
    private static void pickUp(GameWorld world, int column, int row) {
        Phone.pause();
        Phone.place(world.player, column, row);
        // Moving 14 px left puts the player beside the box; facing 1 points it right, at the box.
        world.player.position[0] -= 14;
        world.player.setState(1, 0);
        world.player.facing = 1;
        Phone.resume();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the box to go", () -> (world.cells[row][column] >> world.params[2] & world.masks[1]) == 0);
    }

    @Test
    public void boxesHealAndFiveGrowthBoxesMakeTheGoal() {
        GameWorld world = Phone.game();
        PlayerUnit player = world.player;
        Phone.pause();
        // With no units left, nothing else can hit the player or take the boxes.
        Phone.keepOnly();
        player.health = 10;
        Phone.resume();
        pickUp(world, 3, 6);
        assertTrue(player.health > 10 && player.health <= 14);
        assertEquals(0, player.progress);

        // These four tiles, with the one at column 8, row 10, are level 0's five 'g' cells.
        int[][] growth = {{16, 4}, {7, 5}, {2, 8}, {16, 8}};
        for (int[] box : growth) {
            pickUp(world, box[0], box[1]);
        }
        assertEquals(4, player.progress);
        assertFalse(player.done);
        pickUp(world, 8, 10);
        assertEquals(5, player.progress);
        assertTrue(player.done);
    }
}
