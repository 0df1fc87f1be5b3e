/*
 * Checks the upgrade screen and buying. The screen opens with the right soft key and is busy while
 * shown. Costs are kept in hundreds. A purchase that costs more than the player's money changes
 * nothing. A purchase that is paid for sets the new attack, takes the cost, moves the jaw level
 * and restores full health.
 */
package evolution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpgradeTest {
    /**
     * Opens the upgrades, moves to item 1, Strong jaw, and buys it with SELECT; the screen closes
     * afterwards.
     */
    private static void buyStrongJaw(GameCanvas canvas) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the upgrades", () -> canvas.busy);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the game", () -> !canvas.busy);
    }

    @Test
    public void tabsShowCostsAndBuyingNeedsTheMoney() {
        GameWorld world = Phone.game();
        GameCanvas canvas = Phone.canvas;
        PlayerUnit player = world.player;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the upgrades", () -> canvas.busy);
        Phone.sleep(100);
        assertEquals(0, canvas.upgradeCost); // Small jaw, free
        // RIGHT moves to tab 1, Form, and DOWN moves to item 1, Land form.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.tabIndex);
        assertEquals(1, canvas.itemIndex);
        assertEquals(2, canvas.upgradeCost); // Land form costs 200
        assertEquals(canvas.menuTexts[1], canvas.currentItems);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> !canvas.busy);

        // Strong jaw costs 1, that is 100, so 50 is not enough: attack stays 3 and the jaw level
        // stays 0.
        player.money = 50;
        buyStrongJaw(canvas);
        assertEquals(3, player.stats[1]);
        assertEquals(50, player.money);
        assertEquals(0, player.upgrades[0]);

        // With 150 the purchase goes through: attack 5, 100 taken leaves 50, and health returns to
        // full from 5.
        player.money = 150;
        player.health = 5;
        buyStrongJaw(canvas);
        assertEquals(5, player.stats[1]);
        assertEquals(50, player.money);
        assertEquals(1, player.upgrades[0]);
        assertEquals(player.stats[0], player.health);
    }
}
