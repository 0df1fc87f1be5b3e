/*
 * Starts a new game from the main menu. It checks level 0's entry message and the running state.
 * It counts units with animation frames, bosses of type 5, and cells holding an item. The player
 * must start at full health.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsLevelZeroWithItsEntryMessageCreaturesAndItems() {
        Phone.start();
        Phone.waitFor("the main menu", () -> Phone.canvas.state == 100);
        Phone.choose(1);
        GameWorld world = Phone.world();
        // The entry message is stored with a leading '^', which the dialog leaves out.
        assertEquals(world.strings[0][0].substring(1), Phone.dialogText());
        Phone.answer(Phone.SELECT);
        assertEquals(101, Phone.canvas.state);
        assertEquals(0, world.currentLevel);
        int creatures = 0, items = 0, bosses = 0;
        for (int i = 0; i < world.objects.size(); i++) {
            Unit unit = (Unit) world.objects.elementAt(i);
            if (unit.frames != null) {
                creatures++;
                // Bits 4-9 of a unit's info hold its type; 5 is the first boss.
                bosses += (unit.info >> 4 & 0x3f) == 5 ? 1 : 0;
            }
        }
        for (int[] row : world.cells) {
            for (int cell : row) {
                // A cell's item bits are found by shifting by params[2] and masking with masks[1].
                // Level 0's map has 2 'h' and 5 'g' cells, which makes 7.
                items += (cell >> world.params[2] & world.masks[1]) > 0 ? 1 : 0;
            }
        }
        assertTrue(creatures > 2);
        assertEquals(1, bosses);
        assertEquals(7, items);
        assertEquals(world.player.stats[0], world.player.health);
    }
}
