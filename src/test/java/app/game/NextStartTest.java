package app.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NextStartTest {

    @Test
    public void theSoundChoiceAndASaveLeftInPaAreReadAtTheNextStart() throws Exception {
        PA pa = Emu.start();
        GameScreen game = pa.gameScreen;
        // What an earlier run leaves in "pa": record 1 sound off, record 2 a save. The memory RMS
        // starts empty, so they are written while the splash shows, before the title reads them.
        RecordStore store = RecordStore.openRecordStore("pa", true);
        store.addRecord(new byte[]{0}, 0, 1);
        store.addRecord(new byte[]{0}, 0, 1);
        store.closeRecordStore();
        assertTrue("written before the splash ends", (int) Emu.get(game, "frameTick") < 40);

        Emu.waitFor("the main menu", () -> (int) Emu.get(game, "gameMode") == 2
                && (int) Emu.get(game, "menuState") == 11);
        assertFalse(game.soundOn);
        assertNull("no title music asked for", Emu.get(game, "musicPath"));
        assertTrue("continue offered", Emu.<Boolean>get(game, "saveExists"));
    }
}
