package evolution;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMID in headless MicroEmulator, once per test JVM, and gives keys as a player does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the main menu, pressing a key to shorten the splash. */
    static GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "evolution.CatMID"});
            midlet = MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    static GameWorld world() {
        return (GameWorld) field(canvas, "session");
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap: the loop sees the key once on its next poll. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(200);
    }

    static boolean dialog() {
        return field(canvas, "listItems") != null;
    }

    static String dialogText() {
        waitFor("a dialog", Phone::dialog);
        return String.join("", (String[]) field(canvas, "listItems"));
    }

    /** Waits for a dialog, answers it with key and waits for it to close. */
    static void answer(int key) {
        waitFor("a dialog", Phone::dialog);
        Object shown = field(canvas, "listItems");
        sleep(300);
        press(key);
        waitFor("the dialog to close", () -> field(canvas, "listItems") != shown);
    }

    /** Answers every dialog that comes up, until none does for a second. */
    static void answerAll() {
        for (;;) {
            long end = System.currentTimeMillis() + 1000;
            while (!dialog() && System.currentTimeMillis() < end) {
                sleep(20);
            }
            if (!dialog()) {
                return;
            }
            answer(SELECT);
        }
    }

    /** Waits until the unit stops moving. */
    static void settle(Unit unit) {
        int still = 0;
        while (still < 10) {
            short x = unit.position[0], y = unit.position[1];
            sleep(50);
            still = x == unit.position[0] && y == unit.position[1] ? still + 1 : 0;
        }
    }

    /** Leaves only the given units in the level. */
    static void keepOnly(Unit... units) {
        world().objects.removeAllElements();
        for (Unit unit : units) {
            world().objects.addElement(unit);
        }
    }

    /** Picks item of the popup list that is open or about to open. */
    static void choose(int item) {
        waitFor("a list", () -> field(canvas, "popupItems") != null);
        sleep(100);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** A running game: New game from the main menu unless one runs already. */
    static GameWorld game() {
        start();
        return canvas.state == 101 ? world() : newGame();
    }

    /** Opens the game menu, which holds the game loop until resume. */
    static GameWorld pause() {
        press(LEFT_SOFT);
        waitFor("the game menu", () -> field(canvas, "popupItems") != null);
        return world();
    }

    static void resume() {
        sleep(100);
        press(RIGHT_SOFT);
        waitFor("the game", () -> field(canvas, "popupItems") == null);
    }

    /** Puts a unit on a tile, as Unit.init does; the view follows the player. */
    static void place(Unit unit, int column, int row) {
        GameWorld world = world();
        unit.state[0] = (byte) column;
        unit.state[1] = (byte) row;
        world.tileToScreen(column, row, unit.position);
        if (unit == world.player) {
            world.centerView(unit.position[0], unit.position[1], false, true);
        }
        world.redrawFlags = 127;
    }

    /** The first object of the level whose animation has the given type. */
    static Unit creature(int type) {
        GameWorld world = world();
        for (int i = 0; i < world.objects.size(); i++) {
            Unit unit = (Unit) world.objects.elementAt(i);
            if (unit.frames != null && (unit.info >> 4 & 0x3f) == type) {
                return unit;
            }
        }
        throw new AssertionError("no creature of type " + type);
    }

    /** From the main menu: New game, closing the entry message. */
    static GameWorld newGame() {
        start();
        waitFor("the main menu", () -> canvas.state == 100);
        choose(1);
        answer(SELECT);
        waitFor("the game", () -> canvas.state == 101 && world().isActive() == false);
        return world();
    }
}
