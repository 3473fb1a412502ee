/*
 * Plays the map part of the game in one emulator that is started once for the class: walking and
 * the scrolling view, marked tiles with paged text, exits and NPCs, chests across a save and load,
 * script commands that fill and free table rows, and step-counted random battles. Tests are set up
 * by helpers that write GameScreen fields by name. enter packs a stage and entrance into
 * mapEntrance and starts a load through menuState 58. place puts the hero on a tile using the same
 * pixel offsets that tileX and tileY undo. The wait helpers poll fields, because the game keeps
 * advancing while the test waits.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Map play (state 3, sub-state 153): walk, talk, exits and NPCs, chests, random battles. */
public class MapTest {
    /**
     * Static and package-visible so MapScriptTest can start its own game, store it here, and reuse
     * the helpers on it.
     */
    static PA pa;
    static GameScreen g;

    @BeforeClass
    public static void newGame() {
        pa = Emu.start();
        g = pa.gameScreen;
        newGameThroughTheOpeningText();
    }

    /** Title: new game; the opening script shows its text, OK pages it, then the map is played. */
    static void newGameThroughTheOpeningText() {
        Emu.newGame(g);
    }

    // ---- helpers, also used by MapScriptTest ----

    static int i(String field) {
        return (int) Emu.get(g, field);
    }

    static int tileX() {
        // Converts pixels to a tile: the +192 undoes place's col * 16 - 192, so column 9 is
        // playerX -48 and (-48 + 192) / 16 = 9. This holds for playerX of -192 and above, where
        // the sum is not negative.
        return (i("playerX") + 192) / 16;
    }

    /** The row the hero stands on (playerY is 12 px above the tile). */
    static int tileY() {
        // Example: row 6 is playerY 6 * 16 - 172 = -76, and (-76 + 172) / 16 = 6.
        return (i("playerY") + 172) / 16;
    }

    static void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits with a short poll, for conditions that hold only for one frame (80 ms). */
    static void waitClosely(String what, BooleanSupplier condition) {
        // A 30-second deadline with 2 ms polls, far shorter than an 80 ms frame, so a state that
        // lasts a single frame is still seen.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Emu.pause(2);
        }
    }

    /** Holds a key until the condition holds, then lets it go and waits for the hero to stand. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        // The finally releases the key even when the wait times out, so a failed test does not
        // leave the hero walking for the next one.
        keyDown(key);
        try {
            waitClosely(what, condition);
        } finally {
            keyUp(key);
        }
        idle();
    }

    static void idle() {
        // The hero is standing once animating reads false; place and holdUntil wait for this so
        // positions are read on whole tiles.
        Emu.waitFor("the hero stands", () -> !(boolean) Emu.get(g, "animating"));
    }

    static void frames(int n) {
        // Counts ticks of the game's frameTick from its value at the call, so the wait covers n
        // frames from now.
        int start = i("frameTick");
        Emu.waitFor(n + " frames", () -> i("frameTick") - start >= n);
    }

    /** Presses a key until the condition holds (dialog pages, script lines). */
    static void pressUntil(int key, BooleanSupplier condition) {
        // At most 40 presses. The condition is checked before each press, so nothing is pressed if
        // it already holds, and the assert reports the case where 40 presses were not enough.
        for (int k = 0; k < 40 && !condition.getAsBoolean(); k++) {
            Emu.press(key);
        }
        assertTrue("pressing " + key + " did not get there", condition.getAsBoolean());
    }

    /** Set-up: the hero stands on a tile, facing 0 down, 1 left, 2 up or 3 right. */
    static void place(int col, int row, int facing) {
        idle();
        // The last position is set to the same tile as the current one, and two frames then run
        // with the new placement before the test acts.
        Emu.set(g, "playerX", col * 16 - 192);
        Emu.set(g, "playerY", row * 16 - 172);
        Emu.set(g, "lastX", col * 16 - 192);
        Emu.set(g, "lastY", row * 16 - 172);
        Emu.set(g, "facing", facing);
        Emu.set(g, "playerFrame", facing * 4);
        frames(2);
    }

    /** Set-up: back on the map (a battle left as its end does), then a map loaded as an exit does. */
    static void enter(int stage, int entrance) {
        // A battle (mode 4) is left by setting menuState 128, and the wait for the map must finish
        // before a map load can be requested.
        if (i("gameMode") == 4) {
            Emu.set(g, "menuState", 128);
            Emu.waitFor("the map after the battle", () -> i("gameMode") == 3 && i("menuState") == 153);
        }
        // For example, enter(10, 1) writes 10 << 16 | 1 = 655361. The wait ends when stage matches
        // and walking (153) has resumed.
        Emu.set(g, "mapEntrance", stage << 16 | entrance);
        Emu.set(g, "nextState", 58);
        Emu.set(g, "menuState", 58);
        Emu.waitFor("map " + stage, () -> i("stage") == stage && i("menuState") == 153);
    }

    static Object call(String name, int arg) {
        try {
            // Looks up a declared one-int method of GameScreen by name and invokes it, so tests
            // can compare against getDialogText or itemName. Checked reflection errors are
            // rethrown as RuntimeException.
            Method m = GameScreen.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            return m.invoke(g, arg);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the tests ----

    @Test
    public void holdingADirectionTurnsThenStepsTileByTileUntilAWallWithTheViewFollowing() {
        enter(1, 0);
        place(9, 6, 2);
        int x0 = i("playerX");
        // A one-element array lets the lambda keep the x it read on the poll where facing became
        // right.
        int[] atTurn = new int[1];
        keyDown(Emu.RIGHT);
        try {
            waitClosely("the hero turns right", () -> {
                atTurn[0] = i("playerX");
                return i("facing") == 3;
            });
            assertEquals("the first frame only turns the hero", x0, atTurn[0]);
            waitClosely("two tiles to the right", () -> i("playerX") >= x0 + 32);
        } finally {
            keyUp(Emu.RIGHT);
        }
        idle();
        assertTrue(i("playerX") >= x0 + 32);
        // Movement is in whole 16-pixel tiles: after the key is released the hero finishes the
        // step under way.
        assertEquals("whole tiles", 0, (i("playerX") - x0) % 16);
        frames(2);
        // The view offset keeps the hero at screen x 64, so offsetX equals 64 - playerX. In Y the
        // offset stops at 160 at the map's top edge.
        assertEquals("the view keeps the hero at x 64", 64 - i("playerX"), i("offsetX"));

        keyDown(Emu.UP);
        try {
            // The hero must stand on row 1 first; four more frames with UP still held then show
            // that row 0 blocks the move.
            waitClosely("the top wall", () -> tileY() == 1 && !(boolean) Emu.get(g, "animating"));
            frames(4);
            assertEquals("the wall row 0 stops the hero", 1 * 16 - 172, i("playerY"));
        } finally {
            keyUp(Emu.UP);
        }
        frames(2);
        assertEquals("the view stops at the map's top edge", 160, i("offsetY"));
    }

    @Test
    public void okFacingAMarkedTileShowsItsTextPagedThenGoesWhereTheTileNames() {
        enter(1, 0);
        // Not facing the tile (13, 9): OK opens the field menu instead.
        place(13, 10, 0);
        Emu.press(Emu.FIRE);
        assertEquals(20, i("menuState"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(153, i("menuState"));

        place(13, 10, 2);
        Emu.press(Emu.FIRE);
        assertEquals(140, i("menuState"));
        // The text must match the game's own dialog 3, fetched through call.
        assertEquals(call("getDialogText", 3), Emu.get(g, "message"));
        pressUntil(Emu.FIRE, () -> i("menuState") != 140);
        assertEquals("row (13, 9) names 153", 153, i("menuState"));

        // The tile (2, 17) names the yes/no prompt 136 on a new game; DOWN pages too.
        place(2, 18, 2);
        Emu.press(Emu.FIRE);
        assertEquals(140, i("menuState"));
        assertEquals(call("getDialogText", 5), Emu.get(g, "message"));
        // The pages end on the yes/no prompt 136, where RIGHT and FIRE answer it and walking (153)
        // resumes.
        pressUntil(Emu.DOWN, () -> i("menuState") != 140);
        assertEquals(136, i("menuState"));
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals(153, i("menuState"));
    }

    @Test
    public void walkingIntoAnExitFadesLoadsTheNextMapAtItsEntranceAndAnNpcStopsTheHeroWithItsText() {
        enter(1, 0);
        place(4, 6, 1);
        // mapData[17][19] is 4 on map 1 and 1 on map 10, so it shows which map is loaded.
        assertEquals(4, GameScreen.mapData[17][19]);
        keyDown(Emu.LEFT);
        try {
            waitClosely("the exit (0, 6)", () -> i("menuState") == 58);
            assertEquals("the fade comes before the load", 1, i("stage"));
        } finally {
            keyUp(Emu.LEFT);
        }
        int[] alpha = new int[1];
        Emu.waitFor("map 10", () -> {
            // The top byte of fadeValue is taken as the fade's alpha. The largest value seen over
            // the wait must be above 0 for the fade to count as shown.
            alpha[0] = Math.max(alpha[0], i("fadeValue") >> 24 & 0xFF);
            return i("stage") == 10 && i("menuState") == 153;
        });
        assertTrue("the screen faded", alpha[0] > 0);
        assertEquals("map 10 is loaded", 1, GameScreen.mapData[17][19]);
        assertEquals("entrance 1 of map 10 is (18, 18)", 18 * 16 - 192, i("playerX"));
        assertEquals(18 * 16 - 172, i("playerY"));

        // Map 12: the NPC across the opening (7..10, 19) stops the hero and talks.
        enter(12, 0);
        place(8, 17, 0);
        // Walking down from row 17 toward the NPC on row 19 ends at state 57, with the hero pushed
        // back onto row 18.
        holdUntil(Emu.DOWN, "the NPC", () -> i("menuState") == 57);
        assertEquals(call("getDialogText", 29), Emu.get(g, "message"));
        assertEquals("pushed back to row 18", 18 * 16 - 172, i("playerY"));
        pressUntil(Emu.FIRE, () -> i("menuState") != 57);
        assertEquals(153, i("menuState"));
        assertEquals(12, i("stage"));
    }

    @Test
    public void okFacingAClosedChestTakesItsItemAndItStaysOpenAfterSaveAndLoad() {
        enter(10, 1);
        int[] bag = (int[]) Emu.get(g, "itemCounts");
        int potions = bag[0];
        place(4, 16, 2);
        // chests[0][0] is 1 while the chest at (4, 15) is closed and 0 once it is open; standing
        // at (4, 16) facing up, the hero faces it.
        assertEquals("chest (4, 15) is closed", 1, ((int[][]) Emu.get(g, "chests"))[0][0]);
        Emu.press(Emu.FIRE);
        assertEquals(57, i("menuState"));
        // The message ends with itemName(0), and bag slot 0 grows by exactly one.
        assertTrue(((String) Emu.get(g, "message")).endsWith((String) call("itemName", 0)));
        assertEquals(potions + 1, bag[0]);
        pressUntil(Emu.FIRE, () -> i("menuState") != 57);
        assertEquals(153, i("menuState"));
        Emu.press(Emu.FIRE);
        assertEquals("an open chest gives nothing: OK opens the menu", 20, i("menuState"));
        assertEquals(potions + 1, bag[0]);
        Emu.press(Emu.SOFT_RIGHT);

        // Field menu, system, save; then system, back to the title; then continue.
        systemMenuRow(1);
        assertEquals(141, i("menuState"));
        Emu.press(Emu.SOFT_RIGHT);
        systemMenuRow(5);
        Emu.waitFor("the title", () -> i("gameMode") == 2 && i("menuState") == 11);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the saved map", () -> i("gameMode") == 3 && i("menuState") == 153);
        Emu.waitFor("map 10", () -> i("stage") == 10);
        Emu.waitFor("chest (4, 15) is open", () -> ((int[][]) Emu.get(g, "chests"))[0][0] == 0);
        // The counts are read from the field again after loading and polled until they show the
        // saved potion.
        int[] loaded = (int[]) Emu.get(g, "itemCounts");
        Emu.waitFor("the saved potions", () -> loaded[0] == potions + 1);
        place(4, 16, 2);
        Emu.press(Emu.FIRE);
        assertEquals(20, i("menuState"));
        assertEquals(potions + 1, loaded[0]);
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void aChestOpensOnlyFromItsFrontWhateverTheChestsListedBeforeIt() {
        pa.unlocked[3] = 1;
        enter(8, 0);
        int[] bag = (int[]) Emu.get(g, "itemCounts");
        int before = bag[4];
        // Chest (3, 11) opens from below; the chest (14, 9) listed before it, to a hero facing right.
        place(2, 11, 3);
        // From (2, 11) facing right, the hero is beside the chest at (3, 11) rather than in front
        // of it, so OK must open the menu and bag slot 4 must stay unchanged.
        Emu.press(Emu.FIRE);
        assertEquals("beside the chest OK opens the menu", 20, i("menuState"));
        assertEquals(before, bag[4]);
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void scriptCommandsSkipTheValuesThatFindNoFreeRowAndReuseTheRowsTheyFree() {
        // Map 14 holds the figures 20, 21, 23 and 24.
        enter(14, 0);
        place(10, 12, 0);
        Object script = Emu.get(g, "script"), events = Emu.get(g, "scriptTriggers");
        Object monsters = Emu.get(g, "monsterTable"), moves = Emu.get(g, "monsterMoves");
        int at = i("scriptPos");
        // Five event rows, none free. Per the asserts below, the first command 30 finds no free
        // row, command 31 naming (7, 7) frees rows[4], and the second 30 writes {0, 1, 98, 6, 6}
        // into that row.
        int[][] rows = {{0, 1, 99, 5, 5}, {0, 1, 99, 5, 5}, {0, 1, 99, 5, 5}, {0, 1, 99, 5, 5}, {0, 1, 99, 7, 7}};
        int[] figures = {20, 21, 23, 24};
        int[][] slots = new int[4][];
        for (int k = 0; k < 4; k++) {
            // Figures 20, 21, 23 and 24 stand at tile columns 2 to 5. Their y uses a -160 offset,
            // not the hero's -172.
            slots[k] = new int[]{figures[k], (2 + k) * 16 - 192, 2 * 16 - 160, -1, 0};
        }
        int[][] queue = new int[2][4];
        Emu.set(g, "scriptTriggers", rows);
        Emu.set(g, "monsterTable", slots);
        Emu.set(g, "monsterMoves", queue);
        // Event rows full, a row freed and filled; monster slots full, the last one freed; two
        // moves queued, a third with no room; the first move (monster 21, slot 1) already there.
        Emu.set(g, "script", new short[]{30, 0, 1, 99, 6, 6, 31, 0, 1, 99, 7, 7, 30, 0, 1, 98, 6, 6,
                49, 9, 1, 1, -1, 0, 50, 24, 51, 21, 1, 3, 2, 51, 20, 2, 0, 0, 51, 23, 1, 0, 0, 28});
        Emu.set(g, "scriptPos", 0);
        // commandDone true together with scriptState 1 makes the game run the script from
        // scriptPos 0.
        Emu.set(g, "commandDone", true);
        Emu.set(g, "scriptState", 1);
        try {
            Emu.waitFor("the script's end", () -> i("scriptState") == 2);
            // 42 is the length of the script array, so every value was consumed, including those
            // of the skipped commands.
            assertEquals(42, i("scriptPos"));
            assertArrayEquals(new int[]{0, 1, 98, 6, 6}, rows[4]);
            assertEquals(-1, slots[3][0]);
            assertEquals(23, slots[2][0]);
            Emu.waitFor("the finished move left the queue", () -> queue[0][0] == 20 && queue[1][1] == 0);
            assertEquals(2, queue[0][1]);
        } finally {
            // The original script, position and tables are put back so later tests on this shared
            // game see map 14 as it was loaded.
            Emu.set(g, "script", script);
            Emu.set(g, "scriptPos", at);
            Emu.set(g, "scriptTriggers", events);
            Emu.set(g, "monsterTable", monsters);
            Emu.set(g, "monsterMoves", moves);
        }
    }

    static void systemMenuRow(int row) {
        Emu.press(Emu.SOFT_RIGHT);
        // From the field menu's top row, four DOWN presses reach row 4, the system menu (25),
        // whose own rows are then counted from 0.
        for (int k = 0; k < 4; k++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals(25, i("menuState"));
        for (int k = 0; k < row; k++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    @Test
    public void tenCountedStepsOnABattleMapStartARandomBattle() {
        enter(10, 1);
        // stepCount starts at 0 so exactly ten counted steps start the battle: ten tiles left is
        // 10 * 16 = 160 pixels.
        Emu.set(g, "stepCount", 0);
        int x0 = i("playerX");
        holdUntil(Emu.LEFT, "a battle", () -> i("gameMode") == 4);
        assertEquals(10, i("stepCount"));
        assertEquals("ten tiles walked", x0 - 160, i("playerX"));
        Emu.waitFor("the battle", () -> i("menuState") == 0);
    }

    @Test
    public void mapsWithoutRandomBattlesCountNoSteps() {
        enter(1, 0);
        Emu.set(g, "stepCount", 0);
        // Map 1 has no random battles: fifteen tiles, from column 18 to 3, leave stepCount at 0
        // and the mode at 3.
        place(18, 10, 1);
        holdUntil(Emu.LEFT, "fifteen tiles", () -> tileX() <= 3);
        assertEquals(3, i("gameMode"));
        assertEquals(0, i("stepCount"));
    }
}
