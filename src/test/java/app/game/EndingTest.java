/*
 * Drives the emulated game from the main menu onto the map, moves the map script to just before
 * its ending command on map 14, then checks the ending's four pictures, the credits' scroll speed
 * while a key is held, and the return to the main menu. The test reads and writes GameScreen
 * fields by name through Emu, so it depends on those field names and on the mode and state numbers
 * it polls.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EndingTest {

    private static int i(GameScreen gs, String name) {
        return (int) Emu.get(gs, name);
    }

    @Test
    public void scriptEndingShowsPicturesThenCreditsThenMainMenu() {
        PA pa = Emu.start();
        GameScreen gs = pa.gameScreen;
        Emu.waitFor("the main menu", () -> i(gs, "gameMode") == 2 && i(gs, "menuState") == 11);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the map", () -> i(gs, "gameMode") == 3 && i(gs, "scriptState") == 1);

        // The ending takes place on map 14; enter it the way an exit does (unpaid: no purchase asked).
        Emu.set(gs, "scriptState", 2);
        // The stage goes in the upper 16 bits and the entrance in the lower 16, so 14 << 16 is map
        // 14, entrance 0. Setting both menuState and nextState to 58 then starts the load that the
        // next wait observes.
        Emu.set(gs, "mapEntrance", 14 << 16);
        Emu.set(gs, "menuState", 58);
        Emu.set(gs, "nextState", 58);
        Emu.waitFor("map 14", () -> i(gs, "stage") == 14 && i(gs, "menuState") == 153);
        assertFalse(pa.showPurchase);

        // The script cursor at the last dialog before the ending command: 20 222 2, 21, 48, 48, 53 0, 58.
        short[] script = Emu.get(gs, "script");
        // The two asserts fix the layout: a 20 command at this offset and 58 as the very last
        // value. If the script changes, the test fails here rather than hanging in the waits
        // below.
        int at = script.length - 13;
        assertEquals(20, script[at]);
        assertEquals(58, script[script.length - 1]);
        Emu.set(gs, "scriptPos", at);
        Emu.set(gs, "commandDone", true);
        Emu.set(gs, "scriptState", 1);
        // Each poll presses OK while the mode is not yet 5, which pages the remaining dialog lines
        // until the ending takes over.
        Emu.waitFor("the ending", () -> {
            if (i(gs, "gameMode") != 5) {
                Emu.press(Emu.FIRE);
            }
            return i(gs, "gameMode") == 5;
        });
        // The wait also requires slot 3, not just the array, so the loop below checks all four
        // slots only after the last picture has loaded.
        Emu.waitFor("the pictures loaded", () -> Emu.get(gs, "fadePictures") != null
                && Emu.<Object[]>get(gs, "fadePictures")[3] != null);
        for (Object picture : (Object[]) Emu.get(gs, "fadePictures")) {
            assertNotNull(picture);
        }
        for (int n = 1; n <= 4; n++) {
            final int shown = n;
            Emu.waitFor("picture " + n + " shown", () -> i(gs, "stageIndex") >= shown);
        }

        // Credits: a held key speeds the scroll, releasing it restores the speed.
        Emu.waitFor("the credits scroll", () -> i(gs, "fadeStep") > 20);
        // keyPressed and keyReleased are sent as separate calls so the key stays held while
        // actionTimer is polled: 3 while held, 0 after release.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
        Emu.waitFor("the faster scroll", () -> i(gs, "actionTimer") == 3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emu.FIRE);
        Emu.waitFor("the normal scroll", () -> i(gs, "actionTimer") == 0);
        assertEquals(5, i(gs, "gameMode"));

        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("the main menu again", () -> i(gs, "gameMode") == 2 && i(gs, "menuState") == 11);
        // Leaving the ending empties the first picture slot.
        assertNull(((Object[]) Emu.get(gs, "fadePictures"))[0]);
        assertFalse(pa.showPurchase);
    }
}
