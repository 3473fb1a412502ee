package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shops, inn and the delivery quest, reached by talking to their NPCs on the map. */
public class ShopTest {
    private static PA pa;
    private static GameScreen g;

    @BeforeClass
    public static void startNewGame() {
        pa = Emu.start();
        g = pa.gameScreen;
        // Chapter 1 (stages 2 to 9) counts as paid, so the trial check lets the game on.
        pa.unlocked[0] = 1;
        Emu.newGame(g);
    }

    private static int state() {
        return Emu.get(g, "menuState");
    }

    private static int gold() {
        return Emu.get(g, "gold");
    }

    private static int[] itemCounts() {
        return ((int[]) Emu.get(g, "itemCounts")).clone();
    }

    /** Goes to the stage through the exit transition (state 58), as an exit event does. */
    private static void toStage(int stage) {
        Emu.set(g, "mapEntrance", stage << 16);
        Emu.set(g, "nextState", 58);
        Emu.set(g, "menuState", 58);
        Emu.waitFor("stage " + stage, () -> (int) Emu.get(g, "stage") == stage && state() == 153);
    }

    /**
     * Puts the hero on the tile below the NPC whose mapObjects row leads to the given state,
     * facing up at it, with the given gold.
     */
    private static void faceNpc(int target, int gold) {
        int[][] rows = Emu.get(g, "mapObjects");
        int row = 0;
        while (rows[row][5] != target) {
            assertTrue("no NPC row leads to state " + target, rows[++row][0] != -1);
        }
        Emu.set(g, "playerX", rows[row][1] * 16 - 192);
        Emu.set(g, "playerY", (rows[row][2] + 1) * 16 - 172);
        Emu.set(g, "playerFrame", 8);
        Emu.set(g, "facing", 2);
        Emu.set(g, "gold", gold);
    }

    /** Presses a key and waits for the state it leads to. */
    private static void key(int key, int state) {
        Emu.press(key);
        Emu.waitFor("state " + state, () -> state() == state);
    }

    /** FIRE through the dialog pages shown in state 140 or 138 until the given state. */
    private static void readTo(int state) {
        for (int i = 0; i < 10 && state() != state; i++) {
            Emu.press(Emu.FIRE);
        }
        Emu.waitFor("state " + state, () -> state() == state);
    }

    /** Talks to the NPC in front of the hero and reads its words. */
    private static void talk(int state) {
        key(Emu.FIRE, 140);
        readTo(state);
    }

    @Test
    public void itemShopBuysRefusesAndSells() {
        toStage(2);
        faceNpc(35, 130);
        talk(35);
        key(Emu.FIRE, 38);                 // buy
        key(Emu.FIRE, 39);                 // first item: 50 gold
        Emu.press(Emu.RIGHT);
        key(Emu.RIGHT, 39);                // amount 2
        key(Emu.FIRE, 40);
        int item = ((int[]) Emu.get(g, "itemList"))[0] >> 16;
        Emu.waitFor("the sale", () -> gold() == 30);
        Emu.waitFor("two bought", () -> itemCounts()[item] == 2);
        readTo(38);
        key(Emu.FIRE, 39);
        key(Emu.RIGHT, 39);                // 1 more: 50 gold, 30 held
        key(Emu.FIRE, 40);
        readTo(38);
        assertEquals(30, gold());
        assertEquals(2, itemCounts()[item]);
        key(Emu.SOFT_RIGHT, 153);

        talk(35);
        key(Emu.RIGHT, 35);
        key(Emu.FIRE, 41);                 // sell
        key(Emu.FIRE, 42);
        key(Emu.RIGHT, 42);                // amount 1, at 35 gold
        key(Emu.FIRE, 43);
        Emu.waitFor("the sale", () -> gold() == 65);
        Emu.waitFor("one sold", () -> itemCounts()[item] == 1);
        readTo(41);
        key(Emu.SOFT_RIGHT, 153);
    }

    @Test
    public void equipmentShopBuysRefusesAndSells() {
        toStage(2);
        faceNpc(44, 500);
        talk(44);
        key(Emu.FIRE, 47);                 // buy
        int[] list = Emu.get(g, "equipList");
        int item = list[0] >> 16;
        int price = list[0] & 0xffff;
        key(Emu.FIRE, 48);
        key(Emu.RIGHT, 48);                // amount 1
        key(Emu.FIRE, 49);
        Emu.waitFor("the sale", () -> gold() == 500 - price);
        readTo(47);
        key(Emu.FIRE, 48);
        key(Emu.RIGHT, 48);                // 1 more: too little gold
        key(Emu.FIRE, 49);
        readTo(47);
        assertEquals(500 - price, gold());
        assertEquals(1, ((int[]) Emu.get(g, "equipCounts"))[item]);
        key(Emu.SOFT_RIGHT, 153);

        talk(44);
        key(Emu.RIGHT, 44);
        key(Emu.FIRE, 50);                 // sell
        int sellPrice = ((int[]) Emu.get(g, "equipList"))[0] & 0xffff;
        key(Emu.FIRE, 51);
        key(Emu.RIGHT, 51);
        key(Emu.FIRE, 52);
        Emu.waitFor("the sale", () -> gold() == 500 - price + sellPrice);
        Emu.waitFor("the piece sold", () -> ((int[]) Emu.get(g, "equipCounts"))[item] == 0);
        readTo(50);
        key(Emu.SOFT_RIGHT, 153);
    }

    @Test
    public void innHealsForHundredGoldAndRefusesLess() {
        toStage(2);
        faceNpc(53, 150);
        int[][] stats = Emu.get(g, "battleStats");
        stats[0][0] = 1;
        stats[0][1] = 0;
        talk(53);
        key(Emu.FIRE, 153);                // rest, through the fade
        assertEquals(50, gold());
        assertEquals(stats[0][6], stats[0][0]);
        assertEquals(stats[0][7], stats[0][1]);

        stats[0][0] = 1;
        talk(53);
        key(Emu.FIRE, 55);                 // too little gold
        readTo(153);
        assertEquals(50, gold());
        assertEquals(1, stats[0][0]);
    }

    @Test
    public void deliveryQuestIsAcceptedThenPaysOnDelivery() {
        toStage(1);
        faceNpc(136, 0);
        talk(136);
        key(Emu.FIRE, 138);                // accept
        assertEquals(1, itemCounts()[6]);
        readTo(153);
        key(Emu.FIRE, 140);                // asked again, the merchant does not offer it twice
        readTo(153);
        assertEquals(1, itemCounts()[6]);

        toStage(2);
        faceNpc(139, 0);
        talk(153);
        assertEquals(200, gold());
        assertEquals(0, itemCounts()[6]);
    }

    @Test
    public void sellingWithNothingToSellLeavesTheShopUsable() {
        toStage(2);
        int[] itemCounts = Emu.get(g, "itemCounts");
        for (int item = 0; item < 5; item++) {
            if (itemCounts[item] != 0) {
                itemCounts[item] = 0;
                Emu.set(g, "itemKindsHeld", (int) Emu.get(g, "itemKindsHeld") - 1);
            }
        }
        faceNpc(35, 100);
        talk(35);
        key(Emu.RIGHT, 35);
        key(Emu.FIRE, 41);                 // sell: nothing listed
        Emu.press(Emu.FIRE);
        assertEquals(41, state());
        key(Emu.SOFT_RIGHT, 153);
        talk(35);
        key(Emu.FIRE, 38);                 // the shop still answers
        key(Emu.SOFT_RIGHT, 153);

        // Nothing at all held, as after selling the last kind: the list still says it is empty.
        for (int item = 5; item < itemCounts.length; item++) {
            itemCounts[item] = 0;
        }
        Emu.set(g, "itemKindsHeld", 0);
        talk(35);
        key(Emu.RIGHT, 35);
        key(Emu.FIRE, 41);
        assertEquals("the empty list", -1, (int) Emu.get(g, "cursorMax"));
        key(Emu.SOFT_RIGHT, 153);
    }
}
