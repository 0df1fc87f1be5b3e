/*
 * Checks the player's attack on a creature. Each hit takes the player's attack less the creature's
 * defence, and at least one. The hit knocks the creature back. The last blow removes the creature,
 * adds its money to the player's and raises the player's health by the creature's attack value.
 */
package evolution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttackTest {
    /** The player attacks the creature on the tile to its right. */
    private static void strike(Unit creature, int health) {
        // The game menu holds the loop, so both placements and the state change are done before
        // any tick sees them; the hit only comes from the SELECT tap after resume.
        GameWorld world = Phone.pause();
        Phone.place(world.player, 2, 4);
        world.player.setState(1, 0);
        Phone.place(creature, 3, 4);
        Phone.resume();
        Phone.press(Phone.SELECT);
        // Waits, for up to 15 seconds, until the creature's health reaches the value the caller
        // computed.
        Phone.waitFor("the hit", () -> creature.health == health);
    }

    @Test
    public void hitsCostAttackLessDefenceAtLeastOneAndTheLastPaysAndHeals() {
        GameWorld world = Phone.game();
        PlayerUnit player = world.player;
        Phone.pause();
        Unit creature = Phone.creature(2);
        Phone.keepOnly(creature);
        creature.stats[3] = 0; // it stays where it is put
        Phone.resume();

        // For example, a player attack of 3 against defence 0 leaves a creature of health 9 at 6.
        strike(creature, creature.stats[0] - (player.stats[1] - creature.stats[2]));
        Phone.sleep(100);
        // The creature stood on column 3 at 3 * 24 + 12 = 84, so the knock-back carries it to 94.
        assertEquals(3 * 24 + 12 + 10, creature.position[0]); // knocked back

        creature.stats[2] = 10;
        // Defence 10 is above the player's attack, yet the hit still costs exactly one.
        strike(creature, creature.health - 1);

        // With health 1, the next hit is the last; player health is fixed at 10 so the heal can be
        // checked.
        creature.health = 1;
        player.health = 10;
        strike(creature, 0);
        Phone.waitFor("the creature to go", () -> !world.objects.contains(creature));
        assertEquals(creature.stats[4], player.money);
        assertEquals(10 + creature.stats[1], player.health);
    }
}
