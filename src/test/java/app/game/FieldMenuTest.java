/*
 * Exercises the map's field menu and its system menu through key presses in one emulator that
 * every test shares: status pages, a skill and an item used on a member, equipping, refused uses,
 * sound, help, the title, and save and load. A @BeforeClass hook copies System.err into a buffer
 * before the game starts. Each test first returns to walking on the map through onMap, which
 * empties that buffer, then steers by waiting for a menuState value after each key. Each test also
 * calls noScreenErrors, which fails if anything printed since mentions GameScreen.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Field menu (sub-state 20) and its system menu, driven by key presses on the map. */
public class FieldMenuTest {
    /**
     * Shared across tests, so each test leaves the game on the map or at the title, and the next
     * onMap recovers from either.
     */
    private static PA pa;
    private static GameScreen g;
    /** What GameScreen prints when its frame update or paint throws (both catch and print). */
    private static final StringBuffer err = new StringBuffer();

    @BeforeClass
    public static void start() {
        final PrintStream realErr = System.err;
        // System.err is replaced for the whole JVM before the emulator starts, so output from the
        // game lands in err and still reaches the real stream.
        System.setErr(new PrintStream(new OutputStream() {
            // Single bytes are appended as chars, while the array overload decodes through a
            // String with the default charset.
            public void write(int b) {
                err.append((char) b);
                realErr.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                err.append(new String(b, off, len));
                realErr.write(b, off, len);
            }
        }, true));
        pa = Emu.start();
        g = pa.gameScreen;
    }

    private static int i(String name) {
        return (int) Emu.get(g, name);
    }

    private static int[][] stats() {
        return Emu.get(g, "battleStats");
    }

    /**
     * The description is built when waitState is called, so the "now" in a timeout message is the
     * state at the start of the wait, not at the moment it timed out.
     */
    private static void waitState(int state) {
        Emu.waitFor("menuState " + state + " (now " + i("menuState") + ")", () -> i("menuState") == state);
    }

    private static void press(int key, int times) {
        for (int k = 0; k < times; k++) {
            Emu.press(key);
        }
    }

    /** Walking on the map (153), after a new game and its opening lines if the title is showing. */
    private static void onMap() {
        // After a system-menu test the game may be back at the title. In that case cursorRow is
        // set to 0 before Emu.newGame is called.
        Emu.waitFor("the title menu or the map", () -> (i("gameMode") == 2 && i("menuState") == 11)
                || i("gameMode") == 3);
        if (i("gameMode") == 2) {
            Emu.set(g, "cursorRow", 0);
            Emu.newGame(g);
        }
        // Up to five right-soft-key presses close whatever a previous test left open; the loop
        // stops as soon as menuState reaches 153.
        for (int k = 0; k < 5 && i("menuState") != 153; k++) {
            Emu.press(Emu.SOFT_RIGHT);
        }
        waitState(153);
        // Emptying err here means noScreenErrors only sees output printed during the current test.
        err.setLength(0);
    }

    /** The second member in the party, at level 0 with her staff, her HP down to 20 of 100. */
    private static void twoMembers() {
        // The rows are replaced outright, so each test starts from these values whatever an
        // earlier test changed. As the asserts read them, column 0 is HP, 1 is MP, 2 is attack and
        // 12 is the weapon slot.
        int[][] s = stats();
        s[0] = new int[]{40, 40, 55, 50, 1, 0, 100, 40, 40, 0, -1, -1, 0, -1};
        s[1] = new int[]{20, 70, 28, 40, 1, 0, 100, 70, 40, 0, -1, -1, 4, -1};
    }

    /** From the map, opens the field menu and picks row {@code row}. */
    private static void fieldMenu(int row, int state) {
        // The press count of DOWN equals the row, since the cursor starts on row 0 when the menu
        // opens.
        Emu.press(Emu.FIRE);
        waitState(20);
        press(Emu.DOWN, row);
        Emu.press(Emu.FIRE);
        waitState(state);
    }

    private static void noScreenErrors() {
        // The buffer is used as the failure message, so a failing test shows the printed error.
        assertFalse(err.toString(), err.toString().contains("app.game.GameScreen"));
    }

    @Test
    public void okWithNothingInFrontOrTheRightSoftKeyOpensTheFieldMenu() {
        onMap();
        Emu.press(Emu.FIRE);
        waitState(20);
        // The first SOFT_RIGHT closes the menu opened with FIRE; the second opens it again from
        // the map, and nextState is then also 20.
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);
        Emu.press(Emu.SOFT_RIGHT);
        waitState(20);
        assertEquals(20, i("nextState"));
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);
        noScreenErrors();
    }

    @Test
    public void statusShowsEachMembersStats() {
        onMap();
        twoMembers();
        fieldMenu(0, 21);
        // RIGHT moves to the next member's column (pickValue) and DOWN turns to the next page
        // (cursorRow).
        Emu.press(Emu.RIGHT);
        assertEquals("the second member's column", 1, i("pickValue"));
        Emu.press(Emu.DOWN);
        assertEquals("the equipment page", 1, i("cursorRow"));
        // The pause lets frames paint the equipment page, so any paint error reaches err before it
        // is checked.
        Emu.pause(300);
        noScreenErrors();
        Emu.press(Emu.SOFT_RIGHT);
        waitState(20);
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);
    }

    @Test
    public void aSkillUsedOnAChosenMemberCostsMp() {
        onMap();
        twoMembers();
        fieldMenu(1, 22);
        Emu.press(Emu.RIGHT);            // the second member's skills: heal one, 6 MP
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);             // use
        waitState(27);
        Emu.press(Emu.FIRE);             // on the first member
        waitState(22);
        // Worked numbers: the heal adds 65, so 40 + 65 = 105 is held to 100, and her MP drops 70 -
        // 6 = 64. The second use, on herself, gives 20 + 65 = 85 HP and 64 - 6 = 58 MP.
        assertEquals("HP 40 + 65", 100, stats()[0][0]);
        assertEquals("MP 70 - 6", 64, stats()[1][1]);
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);
        waitState(27);
        Emu.press(Emu.DOWN);             // on herself
        Emu.press(Emu.FIRE);
        waitState(22);
        assertEquals("HP 20 + 65", 85, stats()[1][0]);
        assertEquals(58, stats()[1][1]);
        noScreenErrors();
        // Back from the skill list to the field menu, then to the map.
        press(Emu.SOFT_RIGHT, 2);
        waitState(153);
    }

    @Test
    public void equippingAPieceChangesTheMembersStatsAndSlot() {
        onMap();
        twoMembers();
        int[] bag = Emu.get(g, "equipCounts");
        Arrays.fill(bag, 0);
        bag[1] = 1;                      // a bronze sword, attack +10, in place of the wooden one (+5)
        // Only one kind is left in the bag after the fill, so the kinds count is set to 1 to
        // match.
        Emu.set(g, "equipKindsHeld", 1);
        fieldMenu(2, 23);
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);
        waitState(27);
        Emu.press(Emu.FIRE);             // on the first member
        waitState(23);
        assertEquals("weapon slot", 1, stats()[0][12]);
        // 55 - 5 + 10 = 60: the wooden sword's +5 comes off and the bronze one's +10 goes on. The
        // wooden sword returns to bag slot 0 as the bronze one leaves slot 1, so the kinds count
        // stays at 1.
        assertEquals("attack 55 - 5 + 10", 60, stats()[0][2]);
        assertEquals("the wooden sword back in the bag", 1, bag[0]);
        assertEquals(0, bag[1]);
        assertEquals(1, i("equipKindsHeld"));
        noScreenErrors();
        press(Emu.SOFT_RIGHT, 2);
        waitState(153);
    }

    @Test
    public void anItemUsedOnAMemberTakesEffectAndLeavesTheBag() {
        onMap();
        twoMembers();
        int[] items = Emu.get(g, "itemCounts");
        int kinds = i("itemKindsHeld");
        items[0] = 1;                    // a potion: HP +100
        // One more kind is now held. After the use the potion count falls to 0 and the kinds count
        // is back to its earlier value.
        Emu.set(g, "itemKindsHeld", kinds + 1);
        fieldMenu(3, 24);
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);
        waitState(27);
        Emu.press(Emu.DOWN);             // on the second member
        Emu.press(Emu.FIRE);
        waitState(24);
        // 20 + 100 = 120 is held to 100.
        assertEquals("HP 20 + 100, up to 100", 100, stats()[1][0]);
        assertEquals(0, items[0]);
        assertEquals(kinds, i("itemKindsHeld"));
        noScreenErrors();
        press(Emu.SOFT_RIGHT, 2);
        waitState(153);
    }

    @Test
    public void refusedUsesLeaveStatsAndBagAlone() {
        onMap();
        twoMembers();
        // 5 MP is one short of the heal's 6, and bag slot 4 holds a staff the first member cannot
        // wear. Both attempts below end at state 34 instead of going back to their list.
        stats()[1][1] = 5;               // below the heal's 6 MP
        int[] bag = Emu.get(g, "equipCounts");
        Arrays.fill(bag, 0);
        bag[4] = 1;                      // a staff: the first member cannot wear it
        Emu.set(g, "equipKindsHeld", 1);
        // The rows are cloned so the final comparison is against the values from before the
        // attempts, not against the same arrays.
        int[][] before = {stats()[0].clone(), stats()[1].clone()};

        fieldMenu(1, 22);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);
        waitState(27);
        Emu.press(Emu.FIRE);
        waitState(34);
        // SOFT_RIGHT dismisses the refusal and goes back to the skill list (22).
        Emu.press(Emu.SOFT_RIGHT);
        waitState(22);
        press(Emu.SOFT_RIGHT, 2);
        waitState(153);

        fieldMenu(2, 23);
        Emu.press(Emu.FIRE);
        waitState(26);
        Emu.press(Emu.FIRE);
        waitState(27);
        Emu.press(Emu.FIRE);
        waitState(34);
        assertArrayEquals(before[0], stats()[0]);
        assertArrayEquals(before[1], stats()[1]);
        assertEquals(1, bag[4]);
        noScreenErrors();
        Emu.press(Emu.SOFT_RIGHT);
        waitState(23);
        press(Emu.SOFT_RIGHT, 2);
        waitState(153);
    }

    @Test
    public void systemMenuResumesSwitchesSoundShowsHelpAndGoesBackToTheTitle() throws Exception {
        onMap();
        // The system menu rows this test walks are 0 resume, 3 sound, 4 help and 5 back to the
        // title; the save-and-load test adds 1 save and 2 load.
        fieldMenu(4, 25);
        Emu.press(Emu.FIRE);             // resume
        waitState(153);

        fieldMenu(4, 25);
        press(Emu.DOWN, 3);
        Emu.press(Emu.FIRE);
        waitState(15);
        boolean on = g.soundOn;
        // The key depends on the current setting so that it moves the cursor to the other choice,
        // and FIRE then flips the value.
        Emu.press(on ? Emu.DOWN : Emu.UP);
        Emu.press(Emu.FIRE);
        waitState(153);
        assertEquals(!on, g.soundOn);
        // The flip is stored right away. readBoolean takes the first byte of record 1 in store
        // "pa" as the setting.
        RecordStore store = RecordStore.openRecordStore("pa", false);
        assertEquals("sound setting in record 1", !on,
                new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
        store.closeRecordStore();

        fieldMenu(4, 25);
        press(Emu.DOWN, 4);
        Emu.press(Emu.FIRE);
        waitState(16);
        // The pause lets the help screen paint before it is closed, so a paint error would reach
        // err.
        Emu.pause(300);
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);

        fieldMenu(4, 25);
        press(Emu.DOWN, 5);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the title menu", () -> i("gameMode") == 2 && i("menuState") == 11);
        noScreenErrors();
    }

    /** The fields the save writes, as text, so two states can be compared field by field. */
    private static Map<String, String> saved() {
        // A LinkedHashMap keeps the listed order, so the comparison loop reports the first
        // differing field in that order.
        Map<String, String> m = new LinkedHashMap<>();
        for (String name : new String[]{"stage", "mapEntrance", "playerX", "playerY", "facing", "playerFrame",
                "gold", "battleStats", "equipCounts", "equipKindsHeld", "itemCounts", "itemKindsHeld", "chestClosed",
                "stage6SceneDone", "exitToStage11Open", "stage1SceneDone", "exitToStage15Open", "equip6Removed", "playerVisible", "walkerVisible",
                "gateOpen", "animating", "partnerJoined", "partnerLeft", "commandDone", "deliveriesDone", "monster4Battles",
                "scriptState", "scriptOpcode", "scriptPos", "walkerX", "walkerY", "walkerFrame", "mapObjectCount",
                "scriptTriggers", "mapObjects", "eventTable", "monsterTable", "gameMode"}) {
            Object v = Emu.get(g, name);
            // 2-D arrays such as boolean[][] and int[][] are Object[] and are printed in full by
            // deepToString; int[] goes through Arrays.toString.
            m.put(name, v instanceof Object[] ? Arrays.deepToString((Object[]) v)
                    : v instanceof int[] ? Arrays.toString((int[]) v) : String.valueOf(v));
        }
        return m;
    }

    @Test
    public void aSaveThenALoadPutsEverythingBack() throws Exception {
        onMap();
        fieldMenu(4, 25);
        press(Emu.DOWN, 2);
        // With no save yet, load leads to state 60, which SOFT_RIGHT dismisses back to the map.
        Emu.press(Emu.FIRE);             // load, with no save yet
        waitState(60);
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);

        twoMembers();
        // Each change below alters a saved field, so the round trip is checked on values that are
        // not defaults. For example, playerX -16 is tile column (-16 + 192) / 16 = 11.
        Emu.set(g, "gold", 345);
        ((int[]) Emu.get(g, "equipCounts"))[3] = 2;
        Emu.set(g, "equipKindsHeld", i("equipKindsHeld") + 1);
        ((int[]) Emu.get(g, "itemCounts"))[1] = 4;
        Emu.set(g, "itemKindsHeld", i("itemKindsHeld") + 1);
        ((boolean[][]) Emu.get(g, "chestClosed"))[2][1] = false;
        ((int[][]) Emu.get(g, "scriptTriggers"))[1][2] = 5;
        Emu.set(g, "deliveriesDone", 3);
        Emu.set(g, "playerX", -16);
        Emu.set(g, "facing", 1);
        Emu.pause(200);
        fieldMenu(4, 25);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);             // save
        waitState(141);
        // The snapshot is taken once the save has reached state 141. The store then holds two
        // records: the sound setting in 1 and a non-empty record 2.
        Map<String, String> before = saved();
        RecordStore store = RecordStore.openRecordStore("pa", false);
        assertEquals(2, store.getNumRecords());
        assertTrue(store.getRecord(2).length > 0);
        store.closeRecordStore();
        Emu.press(Emu.SOFT_RIGHT);
        waitState(153);

        // Another stage, other stats, gold, bag and flags.
        Emu.set(g, "gold", 1);
        stats()[0][0] = 7;
        Arrays.fill((int[]) Emu.get(g, "equipCounts"), 0);
        ((int[]) Emu.get(g, "itemCounts"))[1] = 0;
        ((boolean[][]) Emu.get(g, "chestClosed"))[2][1] = true;
        ((int[][]) Emu.get(g, "scriptTriggers"))[1][2] = 0;
        Emu.set(g, "deliveriesDone", 0);
        // 10 << 16 | 1 = 655361: stage 10 in the upper half, entrance 1 in the lower half.
        Emu.set(g, "mapEntrance", 10 << 16 | 1);   // through the exit to stage 10, entrance 1
        Emu.set(g, "menuState", 58);
        Emu.set(g, "nextState", 58);
        Emu.waitFor("stage 10", () -> i("stage") == 10 && i("menuState") == 153);
        Emu.pause(200);

        fieldMenu(4, 25);
        press(Emu.DOWN, 2);
        Emu.press(Emu.FIRE);             // load
        waitState(153);
        Emu.pause(200);
        Map<String, String> after = saved();
        // Each saved field, stage and mapEntrance included, must read the same after the load as
        // it did at save time.
        for (String name : before.keySet()) {
            assertEquals(name, before.get(name), after.get(name));
        }
        noScreenErrors();
    }
}
