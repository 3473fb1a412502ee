package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles (state 4), driven by key presses through PA. Each test starts from a new game's map and
 * gets into a battle the way the game does: the step counter of a stage with encounters, or the
 * script's battle command.
 */
public class BattleTest {
    private static PA pa;
    private static GameScreen g;

    @Before
    public void onTheMap() {
        if (pa == null) {
            pa = Emu.start();
            g = pa.gameScreen;
            Emu.waitFor("the main menu", () -> state("gameMode") == 2 && state("menuState") == 11);
        }
        if (state("gameMode") == 4) {
            // A battle left over from an earlier test: the battle's own way back to the map.
            Emu.set(g, "menuState", 128);
            Emu.set(g, "nextState", 128);
            Emu.waitFor("the map", () -> state("gameMode") == 3);
        }
        if (state("gameMode") == 2) {
            Emu.newGame(g);
        }
        for (int i = 0; i < 40 && state("scriptState") == 1; i++) {
            Emu.press(Emu.FIRE); // the opening lines
        }
        Emu.waitFor("walking on the map", () -> state("scriptState") != 1 && state("menuState") == 153);
    }

    private static void randomBattle() {
        // Stage 4 counts steps toward an encounter; the tenth counted step starts the battle.
        Emu.set(g, "stage", 4);
        Emu.set(g, "stepCount", 9);
        for (int i = 0; i < 8 && state("gameMode") == 3; i++) {
            Emu.press(i % 2 == 0 ? Emu.DOWN : Emu.UP);
        }
        Emu.waitFor("the battle", () -> state("gameMode") == 4 && state("menuState") == 0);
        int[] hero = party()[0];
        hero[0] = hero[6];
        hero[1] = hero[7];
    }

    private static int state(String field) {
        return (int) Emu.get(g, field);
    }

    /** Party rows: [0] HP, [1] MP, [2] attack, [5] experience, [6] max HP, [7] max MP, [8] next level, [9] level. */
    private static int[][] party() {
        return Emu.get(g, "battleStats");
    }

    /** Enemy rows: [3] kind (-1 none), [4] HP. */
    private static int[][] enemies() {
        return Emu.get(g, "enemyUnits");
    }

    private static void keys(int... keys) {
        for (int key : keys) {
            Emu.press(key);
        }
    }

    private static void waitMenu(int menuState) {
        Emu.waitFor("battle state " + menuState, () -> state("menuState") == menuState);
    }

    @Test
    public void theCommandMenuOpensWithOkAndIsPickedWithTheArrows() {
        randomBattle();
        assertEquals("/res/fbg.out", GameScreen.getMusicPath(g));
        keys(Emu.FIRE);
        waitMenu(1);
        int[][] arrows = {{Emu.LEFT, 1}, {Emu.RIGHT, 2}, {Emu.DOWN, 3}, {Emu.UP, 0}};
        for (int[] arrow : arrows) {
            keys(arrow[0]);
            assertEquals(arrow[1], state("cursorRow"));
        }
        keys(Emu.LEFT, Emu.FIRE);
        waitMenu(3); // the skill list
        keys(Emu.SOFT_RIGHT);
        waitMenu(1);
    }

    @Test
    public void attackStrikesTheTargetPickedWithLeftAndRight() {
        randomBattle();
        enemies()[1] = new int[]{56, 66, 0, 0, 100, 100};
        enemies()[0][4] = 100;
        int attack = party()[0][2];
        keys(Emu.FIRE, Emu.UP, Emu.FIRE);
        waitMenu(2);
        keys(Emu.RIGHT, Emu.RIGHT);
        assertEquals(1, state("pickValue"));
        keys(Emu.LEFT);
        assertEquals(0, state("pickValue"));
        keys(Emu.RIGHT, Emu.FIRE);
        Emu.waitFor("the blow", () -> enemies()[1][4] < 100);
        int damage = 100 - enemies()[1][4];
        assertTrue("damage " + damage, damage >= attack && damage <= attack * 125 / 100);
        assertEquals(100, enemies()[0][4]);
    }

    @Test
    public void skillCostsMpAndIsRefusedWithTooLittle() {
        randomBattle();
        int[] hero = party()[0];
        enemies()[0][4] = 100;
        hero[1] = 5; // skill 0 costs 10
        keys(Emu.FIRE, Emu.LEFT, Emu.FIRE);
        waitMenu(3);
        keys(Emu.FIRE);
        waitMenu(12); // refused, with its message
        keys(Emu.SOFT_RIGHT);
        waitMenu(3);
        assertEquals(5, hero[1]);

        hero[1] = hero[7];
        keys(Emu.FIRE); // skill 0
        waitMenu(13);
        keys(Emu.FIRE); // use
        waitMenu(9);
        keys(Emu.FIRE); // on enemy 0
        Emu.waitFor("the skill", () -> enemies()[0][4] < 100);
        assertEquals(100 - 30 * hero[7] * 3 / 100, enemies()[0][4]);
        assertEquals(hero[7] - 10, hero[1]);
    }

    @Test
    public void itemIsUsedUpAndTakesEffectAndOneThatCantBeUsedIsRefused() {
        randomBattle();
        int[] hero = party()[0];
        int[] stock = Emu.get(g, "itemCounts");
        assertEquals("the opening gives item 5", 1, stock[5]);
        stock[2] = 1; // restores 50 MP
        Emu.set(g, "itemKindsHeld", state("itemKindsHeld") + 1);
        int kinds = state("itemKindsHeld");
        hero[1] = 10;
        keys(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
        waitMenu(4); // the list: item 2, item 5
        keys(Emu.DOWN, Emu.FIRE);
        waitMenu(11); // item 5 is refused
        keys(Emu.SOFT_RIGHT);
        waitMenu(4);
        assertEquals(1, stock[5]);

        keys(Emu.UP, Emu.FIRE);
        waitMenu(15);
        keys(Emu.FIRE); // use
        waitMenu(10);
        keys(Emu.FIRE); // on the hero
        Emu.waitFor("the item", () -> hero[1] > 10);
        Emu.waitFor("MP up to its maximum", () -> hero[1] == Math.min(60, hero[7]));
        assertEquals(0, stock[2]);
        assertEquals(kinds - 1, state("itemKindsHeld"));
    }

    @Test
    public void fleeSucceedsOrFailsByTheRoll() {
        randomBattle();
        boolean fled = false;
        for (int i = 0; i < 12 && !fled; i++) {
            party()[0][0] = party()[0][6];
            keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
            Emu.waitFor("the roll", () -> state("menuState") == 122 || state("menuState") == 123);
            fled = state("menuState") == 122;
            keys(Emu.SOFT_RIGHT);
            if (!fled) {
                // A failed flight loses the turn: the enemies strike, then the next round.
                Emu.waitFor("the enemies' turn", () -> state("menuState") == 21);
                waitMenu(0);
                assertEquals(4, state("gameMode"));
            }
        }
        assertTrue("no flight succeeded in 12 rolls", fled);
        Emu.waitFor("the map", () -> state("gameMode") == 3 && state("menuState") == 153);
    }

    @Test
    public void fleeIsRefusedInAScriptedBattle() {
        // The script runs its battle command (40, battle 1).
        Emu.set(g, "scriptPos", 75);
        Emu.set(g, "commandDone", true);
        Emu.set(g, "scriptState", 1);
        Emu.waitFor("the scripted battle", () -> state("gameMode") == 4 && state("menuState") == 0);
        assertEquals(1, enemies()[0][3]);
        keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        Emu.pause(300);
        assertEquals(1, state("menuState"));
        // Leave to the title, the battle's own way, so the next test starts a new game.
        Emu.set(g, "menuState", 129);
        Emu.set(g, "nextState", 129);
        Emu.waitFor("the title", () -> state("gameMode") == 2);
    }

    @Test
    public void winAddsExperienceAndGoldRaisesTheLevelShowsTheResultAndReturnsToTheMap() {
        randomBattle();
        int[] hero = party()[0];
        enemies()[0][3] = 0; // worth 20 gold and 15 experience
        enemies()[0][4] = 1;
        enemies()[1][3] = -1;
        enemies()[1][4] = 0;
        Emu.set(g, "gold", 7);
        int level = hero[9];
        hero[5] = hero[8] - 1;
        keys(Emu.FIRE, Emu.UP, Emu.FIRE, Emu.FIRE);
        waitMenu(127); // the result panel
        Emu.waitFor("the gold", () -> state("gold") == 27);
        Emu.waitFor("the level", () -> hero[9] == level + 1);
        Emu.waitFor("the level-up mark", () -> state("levelUpMask") == 1);
        keys(Emu.SOFT_RIGHT);
        Emu.waitFor("the map", () -> state("gameMode") == 3 && state("menuState") == 153);
        Emu.waitFor("the map music", () -> "/res/bg.out".equals(GameScreen.getMusicPath(g)));
    }

    @Test
    public void losingShowsTheLossScreenAndReturnsToTheTitle() {
        randomBattle();
        party()[0][0] = 1;
        enemies()[0][4] = 100;
        keys(Emu.FIRE, Emu.UP, Emu.FIRE, Emu.FIRE);
        waitMenu(126); // the loss screen
        assertEquals(0, party()[0][0]);
        keys(Emu.SOFT_RIGHT);
        Emu.waitFor("the title", () -> state("gameMode") == 2 && state("menuState") == 11);
    }
}
