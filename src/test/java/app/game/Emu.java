/*
 * Starts the PA MIDlet in a headless MicroEmulator and lets tests drive it through key presses,
 * polling waits and reflective reads and writes of private fields. start must run first, because
 * press reaches the display through the running MIDlet; newGame then combines press and get to
 * move from the main menu to walking on the map.
 */
package app.game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts PA headless in MicroEmulator and drives it with key presses. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static PA start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "app.game.PA"});
        // Returns only once a MIDlet exists and its Display shows a screen, so the cast below
        // never gets null.
        waitFor("the MIDlet shows a screen", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        return (PA) MIDletBridge.getCurrentMIDlet();
    }

    /** From the main menu: new game, then OK through the opening text until the map is played. */
    static void newGame(GameScreen g) {
        waitFor("the main menu", () -> (int) get(g, "gameMode") == 2 && (int) get(g, "menuState") == 11);
        press(FIRE);
        waitFor("the map", () -> (int) get(g, "gameMode") == 3 && (int) get(g, "scriptState") == 1);
        // At most 40 OK presses while scriptState stays 1; if the text lasts longer, the wait
        // below times out.
        for (int k = 0; k < 40 && (int) get(g, "scriptState") == 1; k++) {
            press(FIRE);
        }
        waitFor("walking on the map", () -> (int) get(g, "scriptState") != 1 && (int) get(g, "menuState") == 153);
    }

    static Displayable current(PA pa) {
        return Display.getDisplay(pa).getCurrent();
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Each press holds the key 200 ms and then idles 200 ms, so a press takes about 400 ms.
        pause(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(200);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is polled every 20 ms for 30 seconds, then the test fails with the
        // description.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            pause(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            // getDeclaredField searches only the target's own class, not superclasses; the
            // unchecked cast means a wrong T fails at the caller.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unboxes the value, so set(g, "stage", 4) writes an int field.
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
