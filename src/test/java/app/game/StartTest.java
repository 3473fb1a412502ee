/*
 * Starts the MIDlet and checks that its game screen is current at once, then that it shows the
 * splash (gameMode 1) and then the main menu.
 */
package app.game;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void paShowsTheSplashThenTheMainMenu() {
        PA pa = Emu.start();
        assertSame(pa.gameScreen, Emu.current(pa));
        Emu.waitFor("the splash", () -> (int) Emu.get(pa.gameScreen, "gameMode") == 1);
        Emu.waitFor("the main menu", () -> (int) Emu.get(pa.gameScreen, "gameMode") == 2
                && (int) Emu.get(pa.gameScreen, "menuState") == 11);
    }
}
