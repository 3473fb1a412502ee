/*
 * Drives the title screen with emulated key presses and checks the effects by reading GameScreen
 * fields by name, the Player it holds and record 1 of the "pa" record store. The shared MIDlet
 * carries state from test to test: d needs that no save exists yet, f relies on e having left the
 * party on stage 1's map, and g expects sound still on from the end of c. Each check waits for the
 * state it expects instead of reading it once.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's six rows, driven by key presses. The tests share one MIDlet and run in name
 * order: each of a to f starts and ends at the main menu or on the map, g ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    private static PA pa;
    private static GameScreen game;

    @BeforeClass
    public static void startAtTheMainMenu() {
        // Installed before the start so the emulator's threads can open an audio line; c waits for
        // the title music to reach STARTED.
        SilentAudio.install();
        pa = Emu.start();
        game = pa.gameScreen;
        // The splash comes first, so the tests begin only once gameMode and menuState show the
        // main menu.
        Emu.waitFor("the main menu", () -> state("gameMode") == 2 && state("menuState") == 11);
    }

    private static int state(String field) {
        return Emu.get(game, field);
    }

    private static Player music() {
        return Emu.get(game, "music");
    }

    /** Moves the main menu's cursor to the row with UP and DOWN, then presses the key. */
    private static void pick(int row, int key) {
        // DOWN while the cursor is above the row, UP while below: from row 0 to row 3 that is
        // three DOWN presses. The bound of ten stops a cursor that never arrives from looping
        // forever, and the assertion then reports it.
        for (int i = 0; i < 10 && state("cursorRow") != row; i++) {
            Emu.press(state("cursorRow") < row ? Emu.DOWN : Emu.UP);
        }
        assertEquals("cursor row", row, state("cursorRow"));
        Emu.press(key);
    }

    private static boolean soundRecord() throws Exception {
        // Opened without creating it, so a missing store throws instead of yielding an empty new
        // one; the finally closes what was opened.
        RecordStore store = RecordStore.openRecordStore("pa", false);
        try {
            // A first byte of 0 means off, anything else on.
            return store.getRecord(1)[0] != 0;
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_helpScrollsWithUpAndDownAndTheRightSoftKeyGoesBack() {
        pick(3, Emu.FIRE);
        // In the help text cursorRow serves as the scroll position, starting at 0.
        Emu.waitFor("the help text", () -> state("menuState") == 16 && state("cursorRow") == 0);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.waitFor("the help text scrolled down", () -> state("cursorRow") == 2);
        Emu.press(Emu.UP);
        Emu.waitFor("the help text scrolled up", () -> state("cursorRow") == 1);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("the main menu on the help row", () -> state("menuState") == 11 && state("cursorRow") == 3);
    }

    @Test
    public void b_aboutShowsTheCreditsAndOkGoesBack() {
        pick(4, Emu.SOFT_LEFT);
        Emu.waitFor("the credits", () -> state("menuState") == 17);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the main menu on the about row", () -> state("menuState") == 11 && state("cursorRow") == 4);
    }

    @Test
    public void c_soundOffStopsTheMusicOnStartsTheTitleMusicAndRecord1KeepsIt() throws Exception {
        // The title music starts on its own after the menu appears, so the test waits for it
        // before switching sound off.
        Emu.waitFor("the title music playing", () -> music() != null && music().getState() == Player.STARTED);
        pick(2, Emu.FIRE);
        Emu.waitFor("the sound screen on 'on'", () -> state("menuState") == 15 && state("cursorRow") == 0);
        // From 'on' (row 0) DOWN moves to 'off' (row 1), and FIRE confirms it.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the main menu", () -> state("menuState") == 11 && state("cursorRow") == 2);
        assertFalse(game.soundOn);
        // Player states rise through UNREALIZED, REALIZED and PREFETCHED to STARTED, so any lower
        // state means the music is not playing.
        assertTrue("music stopped", music().getState() < Player.STARTED);
        assertFalse("record 1 says off", soundRecord());

        // Kept to tell the player made when sound comes back on from the stopped one.
        Player stopped = music();
        pick(2, Emu.FIRE);
        Emu.waitFor("the sound screen on 'off'", () -> state("menuState") == 15 && state("cursorRow") == 1);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the main menu", () -> state("menuState") == 11 && state("cursorRow") == 2);
        assertTrue(game.soundOn);
        assertEquals("/res/bg.out", Emu.get(game, "musicPath"));
        Emu.waitFor("the title music started anew",
                () -> music() != stopped && music() != null && music().getState() == Player.STARTED);
        assertTrue("record 1 says on", soundRecord());
    }

    @Test
    public void d_continueWithoutASaveDoesNothing() {
        // Holds only because d runs before f, the test that saves.
        assertFalse(Emu.<Boolean>get(game, "saveExists"));
        pick(1, Emu.FIRE);
        Emu.waitFor("the main menu", () -> state("menuState") == 11);
        assertEquals(2, state("gameMode"));
    }

    @Test
    public void e_newGameLoadsStage1AndShowsTheFirstMap() {
        pick(0, Emu.FIRE);
        // Stage 1's walls are tile value 4; its map is floor (1) inside a wall border.
        Emu.waitFor("the first map", () -> state("gameMode") == 3 && game.stage == 1
                && state("firstBlockingTile") == 4 && GameScreen.mapData[0][0] == 4 && GameScreen.mapData[10][10] == 1);
        // 153 is the state of walking on the map, which f starts from.
        assertEquals(153, state("menuState"));
    }

    @Test
    public void f_continueLoadsTheSaveAndPutsThePartyWhereItWasSaved() {
        // On the map from e: the party one tile right of the start, saved with the game's own
        // save (state 13), then back to the title (state 12), both through the game loop.
        Emu.set(game, "playerX", -32);
        Emu.set(game, "menuState", 13);
        Emu.set(game, "scriptState", 0);
        Emu.waitFor("the save", () -> state("menuState") == 141);
        Emu.set(game, "menuState", 12);
        Emu.waitFor("the main menu", () -> state("gameMode") == 2 && state("menuState") == 11);

        // With a save made, the continue row that did nothing in d now loads it.
        pick(1, Emu.FIRE);
        Emu.waitFor("the party where it was saved", () -> state("gameMode") == 3
                && state("playerX") == -32 && state("playerY") == -76);
        assertEquals(1, game.stage);
        assertEquals(153, state("menuState"));
        // Back to the main menu so g finds the menu cursor.
        Emu.set(game, "menuState", 12);
        Emu.waitFor("the main menu", () -> state("gameMode") == 2 && state("menuState") == 11);
    }

    @Test
    public void g_exitStopsTheMusicAndEndsTheMidlet() {
        // Sound is on from the end of c, so there is music for the exit to stop.
        assertTrue(game.soundOn);
        pick(5, Emu.FIRE);
        // Once PA is destroyed the emulator makes another MIDlet current, so the current one no
        // longer being pa marks the end.
        Emu.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != pa);
        assertFalse(PA.running);
        // music() still returns the last player the screen held.
        assertTrue("music stopped", music().getState() < Player.STARTED);
    }
}
