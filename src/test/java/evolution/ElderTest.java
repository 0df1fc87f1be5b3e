/*
 * Loads level 1 with the player at column 5, row 5, then follows its scripts in order. First come
 * the entry message and its flag bit, then the elder's greeting, which also makes the spawner
 * produce a sideways creature. Moving right brings the elder's choice, which must fit on screen.
 * Choosing its second option clears the wall at column 8, row 3.
 */
package evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's scripts: entry message and flag, the spawner, and the elder's greeting and choice. */
public class ElderTest {
    @Test
    public void theElderGreetsAndItsChoiceOpensTheRocks() {
        GameWorld world = Phone.game();
        Phone.pause();
        world.startLevel(1, 5, 5, 1);
        Phone.place(world.player, 5, 5);
        Unit elder = Phone.creature(2);
        // Level 1's map has the digit 2 (the spawner's event table) in row 3, ahead of the elder's
        // 'E' in row 5, so the first object is taken as the spawner.
        Unit spawner = (Unit) world.objects.elementAt(0);
        elder.stats[3] = 0; // it waits for the player
        Phone.resume();
        assertEquals(world.strings[0][0], Phone.dialogText());
        Phone.answer(Phone.SELECT);
        // Bit 1 comes from the entry script's second event, whose argument is 1 << 1 | 1.
        assertEquals(1 << 1, ((int[]) Phone.field(world, "flags"))[0]);
        // The greeting is stored with a leading '@', which the dialog does not show.
        assertEquals(world.strings[1][0].substring(1), Phone.dialogText());
        Phone.answer(Phone.SELECT);
        // 33 is 0x21, the value the elder's last event carries in bits 12 and up.
        assertEquals(33, elder.state[5]);
        assertNotNull("the spawner spawned", spawner.spawned);
        // Type 3 in bits 4-9 of the spawned unit's info is the sideways creature.
        assertEquals(3, spawner.spawned.info >> 4 & 0x3f);

        Phone.press(Phone.RIGHT);
        assertTrue(Phone.dialogText().startsWith("Shall I"));
        Phone.sleep(300);
        String[] options = (String[]) Phone.field(Phone.canvas, "detailLines");
        // The needed height counts the question's lines, the option lines and one more line.
        int lines = ((String[]) Phone.field(Phone.canvas, "listItems")).length + options.length + 1;
        assertTrue("the options fit above the buttons",
                (Short) Phone.field(Phone.canvas, "listHeight") >= lines * Phone.canvas.lineHeight + 8);
        // DOWN moves the choice from the first option to the second, "Yes".
        Phone.press(Phone.DOWN);
        Phone.answer(Phone.SELECT);
        // Level 1's map has a wall at column 8 of row 3; afterwards that cell's wall bits are
        // clear.
        assertEquals(0, world.cells[3][8] & world.masks[0]);
        assertEquals(3, world.levelData(1, 1, 0, false));
    }
}
