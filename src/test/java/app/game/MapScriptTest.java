package app.game;

import static app.game.MapTest.enter;
import static app.game.MapTest.i;
import static app.game.MapTest.keyDown;
import static app.game.MapTest.keyUp;
import static app.game.MapTest.place;
import static app.game.MapTest.pressUntil;
import static app.game.MapTest.tileX;
import static app.game.MapTest.tileY;
import static app.game.MapTest.waitClosely;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map's script: text, triggers where the hero steps, teleport, battle and ending commands. */
public class MapScriptTest {

    static int[] trigger() {
        return ((int[][]) Emu.get(MapTest.g, "scriptTriggers"))[0].clone();
    }

    static void stepInto(int key, String what) {
        keyDown(key);
        try {
            waitClosely(what, () -> i("scriptState") == 1);
        } finally {
            keyUp(key);
        }
    }

    @Test
    public void theScriptRunsItsTextTeleportBattleAndEndingWhereTheHeroReachesItsPlace() {
        MapTest.pa = Emu.start();
        MapTest.g = MapTest.pa.gameScreen;
        // Opening text: each OK shows the next line; then walking, with the next trigger set.
        MapTest.newGameThroughTheOpeningText();
        assertEquals(2, i("scriptState"));
        assertArrayEquals("next: beside (13, 16) on map 2", new int[]{0, 2, 2, 13, 16}, trigger());
        // Maps 2 to 9 are chapters past the first: paid here, as a delivered purchase would.
        for (int k = 0; k < 4; k++) {
            MapTest.pa.unlocked[k] = 1;
        }

        enter(2, 2);
        place(13, 14, 0);
        stepInto(Emu.DOWN, "the script beside (13, 16)");
        assertEquals(13, tileX());
        assertEquals(15, tileY());
        // scriptState is set just before the frame runs the script: let that frame finish.
        Emu.waitFor("a text line waits for OK", () -> i("scriptOpcode") == 21);
        pressUntil(Emu.FIRE, () -> i("scriptState") != 1);
        assertArrayEquals("next: on (10, 2) of map 2", new int[]{0, 1, 2, 10, 2}, trigger());

        // Teleport: command 35 fades and loads map 4 at its entrance 1, (16, 18).
        place(10, 3, 2);
        stepInto(Emu.UP, "the script on (10, 2)");
        pressUntil(Emu.FIRE, () -> i("scriptState") != 1);
        assertEquals(4, i("stage"));
        assertEquals(16 * 16 - 192, i("playerX"));
        assertEquals(18 * 16 - 172, i("playerY"));
        assertEquals(153, i("menuState"));
        assertArrayEquals("next: on (7, 12) of map 6", new int[]{0, 1, 6, 7, 12}, trigger());

        // Battle: command 40 starts battle 1.
        enter(6, 0);
        place(7, 13, 2);
        stepInto(Emu.UP, "the script on (7, 12)");
        pressUntil(Emu.FIRE, () -> i("gameMode") != 3);
        assertEquals(4, i("gameMode"));
        assertEquals(4, i("scriptState"));
        Emu.waitFor("the script's battle", () -> (boolean) Emu.get(MapTest.g, "scriptedBattle"));

        // Set-up: as if this were the last battle, on map 14, after which the script goes on at 534.
        Emu.set(MapTest.g, "scriptPos", 534);
        Emu.set(MapTest.g, "mapEntrance", 14 << 16);
        Emu.set(MapTest.g, "menuState", 128);
        Emu.waitFor("the script goes on on the map", () -> i("gameMode") == 3 && i("scriptState") == 1);
        assertEquals(14, i("stage"));
        // Ending: its text, the hero walks off, then command 58 starts the ending.
        pressUntil(Emu.FIRE, () -> i("gameMode") != 3);
        assertEquals(5, i("gameMode"));
    }
}
