package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: item shop, sell and equip screens, fade transitions,
// battle overlays and the error screens.
public final class BattleCanvas extends FullCanvas {
    private int fadeAlpha;
    private int elapsedTicks;
    private int cursorCol;
    private int selectedUnit;
    private int frameIndex;
    private byte[] dataBuffer;
    private boolean paused;
    private boolean attacked;
    private boolean hasWeapon;
    private boolean hasItems;
    private boolean connected;
    private boolean allowed;
    private boolean autoMode;
    private boolean battleEnded;
    boolean dirty;
    public boolean soundEnabled;
    private boolean confirmed;
    private boolean finished;
    private int blockThreshold;
    private int bonus;
    private int goldSpent;
    private int maxHp;
    private int actionTimer;
    int frameCount;
    private int tradeMode;
    private int activeSlotA;
    private int actionType;
    private int actionSubtype;
    private int activeIndex;
    private int nextState;
    private int animStartY;
    private int activeUnit;
    private int moveStep;
    private int moveTotal;
    public Sound bgm;
    private boolean advancePending;
    private Font font;
    private Graphics graphics;
    public boolean audioEnabled;
    private int menuIndex;
    private int listMax;
    private int cursor;
    private Image arrowImage;
    private Image backgroundImage;
    private Image frameImage;
    private Image[] unitImages;
    private Image[] icons;
    private Image cursorImage;
    private Image bgImage;
    private Image iconImage;
    private Image[] spriteImages;
    private Image menuBackground;
    private Image statusImage;
    private Image hudImage;
    private int lastKey;
    private int fadeArgb;
    private int[][] unitStats;
    public static byte[][] mapData;
    private int lastX;
    private int animFrame;
    private int comboCount;
    private int hpBarWidth;
    private int cameraX;
    private int gold;
    private int[] itemSlots;
    private int[][] enemyTargets;
    private int[][] enemyStats;
    private int[][] bufferA;
    private int savedX;
    private int savedY;
    public Sound sound = null;
    public static byte[] bufferData = null;
    private int battleResult;
    private int[][] playerStats;
    private int[] itemCounts;
    private int playerX;
    private int playerY;
    private int battleMode;
    int cursorX;
    private int battleFlag;
    private int currentState;
    private int returnState;
    private int encounterSteps;
    private String infoText;
    private int infoVisible;
    public int chapter2;
    private int animTick;

    /**
     * Full 128x128 panel; the clip is reset first because earlier drawing may have narrowed it.
     */
    private final void drawNetError() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("GPRS\u7f51\u7edc\u8fde\u63a5\u670d\u52a1\u5668", 10, 78, 0);
        graphics.drawString("\u5931\u8d25\uff01\u8bf7\u591a\u8bd5\u51e0\u6b21\uff01", 10, 94, 0);
        graphics.drawString("\u518d\u8bd5", 6, 110, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    private final void drawStorageFull() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u624b\u673a\u5269\u4f59\u5b58\u50a8\u7a7a\u95f4\u4e0d", 10, 78, 0);
        graphics.drawString("\u8db3\u4ee5\u4fdd\u5b58\u8d44\u6e90\u5305\uff01", 10, 94, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    /**
     * Result 0 counts successes in battleResult: the first leads to state 161, which updateState
     * sends back here on the next update; the second leads to 165 and startBattle2. Negative
     * results each go to their own state.
     */
    private final void handleRetry() {
        int result;
        switch (result = saveImageRecord()) {
            case -3:
                currentState = 163;
                nextState = 163;
                break;
            case -2:
                currentState = 162;
                nextState = 162;
                return;
            case -1:
                currentState = 164;
                nextState = 164;
                return;
            case 0:
                battleResult++;
                if (battleResult == 2) {
                    currentState = 165;
                    nextState = 165;
                    return;
                }
                if (battleResult == 1) {
                    currentState = 161;
                    nextState = 161;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private final void startBattle2() {
        battleMode = 3;
        currentState = 152;
        chapter2 = 1;
        loadUiImages();
        resetGameState();
        runSceneActions(0, 3);
    }

    private final void updateState() {
        switch (currentState) {
            case 12:
                battleMode = 2;
                runSceneActions(0, 2);
                break;
            case 161:
                handleRetry();
                return;
            case 165:
                startBattle2();
                return;
            default:
                break;
        }
    }

    private final void drawUnknownError() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u53d1\u73b0\u672a\u77e5\u9519\u8bef\uff01", 10, 94, 0);
        graphics.drawString("\u518d\u8bd5", 6, 110, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    /**
     * Slot 1 gets position and cost only when second is not -1; otherwise its [4] is 0. Both y
     * values move down 16 before chapter 10.
     */
    private final void setupBattleSlots(int first, int second) {
        enemyStats[0][0] = 24;
        enemyStats[0][1] = 58;
        enemyStats[0][2] = 0;
        enemyStats[0][3] = first;
        enemyStats[0][4] = getItemCost(first);
        enemyStats[0][5] = enemyStats[0][4];
        enemyStats[1][3] = second;
        enemyStats[1][4] = 0;
        if (second != -1) {
            enemyStats[1][0] = 56;
            enemyStats[1][1] = 58;
            enemyStats[1][2] = 0;
            enemyStats[1][4] = getItemCost(second);
            enemyStats[1][5] = enemyStats[1][4];
        }
        if (chapter2 < 10) {
            enemyStats[0][1] += 16;
            enemyStats[1][1] += 16;
        }
    }

    /**
     * Valid indexes run from 0 to 4.
     */
    private static int getItemCost(int index) {
        int[] costs;
        return (costs = new int[]{100, 300, 200, 350, 800})[index];
    }

    /**
     * Index 0 and 2 have only level 0; the others accept levels 0 and 1. The same shape applies to
     * getUnitSpeed and getUnitSkill.
     */
    private static int getUnitDamage(int index, int level) {
        int[][] damages;
        return (damages = new int[][]{{25}, {35, 35}, {30}, {35, 35}, {40, 40}})[index][level];
    }

    /**
     * Ids not listed also give group 0.
     */
    private static int getSlotGroup(int id) {
        int group = 0;
        switch (id) {
            case 12:
            case 13:
            case 17:
            case 18:
                group = 0;
                break;
            case 14:
            case 15:
            case 19:
                group = 1;
                break;
            default:
                break;
        }
        return group;
    }

    private static int getUnitSpeed(int index, int level) {
        int[][] speeds;
        return (speeds = new int[][]{{100}, {70, 100}, {100}, {70, 100}, {70, 100}})[index][level];
    }

    private static int getUnitSkill(int index, int level) {
        int[][] skills;
        return (skills = new int[][]{{12}, {17, 18}, {13}, {12, 15}, {19, 14}})[index][level];
    }

    /**
     * Packed stat changes; see equipItem for the byte layout. Valid indexes run from 0 to 15.
     */
    private static int getEffectCode(int index) {
        int[] codes;
        return (codes = new int[]{517, 522, 532, 542, 33752842, 33949460, 34080542, 771, 774, 780, 771, 772, 778, 770, 772, 776})[index];
    }

    private final void updateBuy() {
        if (tradeMode == 0) {
            // A quantity of 0 returns to the list with no trade and keeps the cursor position.
            if (actionType == 0) {
                currentState = 47;
                nextState = 47;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            int cost;
            // actionType is the quantity, so buying 3 at 50 costs 150. The purchase goes through
            // only when the total does not exceed gold.
            if ((cost = actionType * (itemSlots[cursor] & 0xffff)) <= gold) {
                if (itemCounts[itemSlots[cursor] >> 16] == 0) {
                    animStartY++;
                }
                gold -= cost;
                itemCounts[itemSlots[cursor] >> 16] += actionType;
                setText("\u4ea4\u6613\u6210\u529f\uff01");
            } else {
                setText("\u94f6\u4e24\u4e0d\u8db3\uff01");
            }
            nextState = 140;
        }
        wrapText();
        // Once advancePending is set, the list state 47 is restored with the cursor at the top.
        if (advancePending) {
            advancePending = false;
            currentState = 47;
            nextState = 47;
            cursor = 0;
            menuIndex = 0;
            actionType = 0;
        }
    }

    private final void buildItemList() {
        int count = 0;
        int slotIndex = 0;
        int shift = 0;
        switch (chapter2) {
            case 2:
                shift = 8;
                break;
            case 3:
                shift = 4;
                break;
            default:
                break;
        }
        // Chapter 2 reads bits 8-11, chapter 3 bits 4-7 and every other chapter bits 0-3; a
        // non-zero nibble lists the item.
        for (int itemId = 0; itemId < 16; itemId++) {
            int flags;
            if (((flags = getItemFlags(itemId)) >> shift & 0xf) != 0) {
                // item id in the high 16 bits, price in the low 16 bits
                itemSlots[count++] = (itemId << 16) + getMapCoord(0, itemId);
            }
        }
        if (count < 16) {
            itemSlots[count] = -1;
        }
        cursor = 0;
        menuIndex = 0;
        listMax = count - 1;
        actionType = 0;
        actionSubtype = 999;
        currentState = 47;
        nextState = 47;
    }

    private final void drawItemList() {
        drawFrame(4, 8, 120, 112);
        if (animStartY == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u88c5\u5907\uff01", 20, 24, 0);
            return;
        }
        drawFrame(4, 88, 120, 32);
        for (int row = 0; row < 4 && itemSlots[cursor / 4 * 4 + row] != -1; row++) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawString(getItemDesc(itemSlots[cursor / 4 * 4 + row]), 12, 8 + row * 16 + 8, 0);
            drawNumber(itemCounts[itemSlots[cursor / 4 * 4 + row]], 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 84 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - menuIndex / 12 * 6, 84 + animTick % 4, 0);
        if (menuIndex > 3 && menuIndex < 12) {
            graphics.setClip(61, 80 - animTick % 4, 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - animTick % 4, 0);
        }
    }

    private final void drawItemPage() {
        drawItemList();
        infoText = getInfoText(cursor);
        drawFrame(0, 76, 128, 52);
        drawWrappedText();
    }

    private final String getInfoText(int index) {
        return readResourceString("info_str", index);
    }

    private final String getItemDesc(int index) {
        return readResourceString("info_str", index + 40);
    }

    /**
     * Rows are item ids 0-15. Column 0 is used as the buy price and column 1 as the sell price.
     */
    private static int getMapCoord(int coord, int set) {
        short[][] coords;
        return (coords = new short[][]{{0, 50}, {480, 336}, {780, 546}, {0, 700}, {240, 168}, {520, 364}, {0, 700}, {120, 84}, {320, 224}, {620, 434}, {100, 70}, {280, 196}, {500, 350}, {100, 70}, {280, 196}, {500, 350}})[set][coord];
    }

    private final void equipItem() {
        int spare0 = 0;
        int spare1 = 0;
        int spare2 = 0;
        int itemId = 0;
        int listPos = 0;
        // Maps the cursor to the n-th owned item by scanning ids in ascending order; if the cursor
        // is past the last owned item, itemId stays 0.
        for (int slot = 0; slot < 16; slot++) {
            if (itemCounts[slot] != 0) {
                if (listPos == cursor) {
                    itemId = slot;
                    break;
                }
                listPos++;
            }
        }
        int flags;
        int kind;
        // Reads (flags >> (16 - activeUnit * 4)) & 0xf: bits 16-19 for unit 0 and bits 12-15 for
        // unit 1. Equipping happens only when that nibble is 1; otherwise the code goes to state
        // 34. The low nibble of flags picks the equipment slot in playerStats.
        if ((kind = (flags = getItemFlags(itemId)) >> 16 - activeUnit * 4 & 0xf) == 1) {
            int oldId;
            // The old item's effect comes off before the new one goes on, so a slot never counts
            // twice. Effect layout: bits 0-7 are added to the stat at bits 8-15, and bits 16-23,
            // when non-zero, to the stat at bits 24-31. For example, 0x0000040C adds 12 to stat 4.
            if ((oldId = playerStats[activeUnit][flags & 0xf]) != -1) {
                int oldEffect = getEffectCode(oldId);
                playerStats[activeUnit][oldEffect >> 8 & 0xff] -= oldEffect & 0xff;
                if ((oldEffect >> 16 & 0xff) > 0) {
                    playerStats[activeUnit][oldEffect >> 24 & 0xff] -= oldEffect >> 16 & 0xff;
                }
            }
            int newEffect = getEffectCode(itemId);
            playerStats[activeUnit][newEffect >> 8 & 0xff] += newEffect & 0xff;
            if ((newEffect >> 16 & 0xff) > 0) {
                playerStats[activeUnit][newEffect >> 24 & 0xff] += newEffect >> 16 & 0xff;
            }
            // After the stats change, index 1 is capped at index 7.
            playerStats[activeUnit][1] = playerStats[activeUnit][1] > playerStats[activeUnit][7] ? playerStats[activeUnit][7] : playerStats[activeUnit][1];
            // The replaced item goes back into the inventory. animStartY counts item kinds with a
            // non-zero count, so it rises when a count leaves 0 and falls when one reaches 0.
            if (oldId != -1) {
                if (itemCounts[oldId] == 0) {
                    animStartY++;
                }
                itemCounts[oldId]++;
            }
            itemCounts[itemId]--;
            if (itemCounts[itemId] == 0) {
                animStartY--;
            }
            playerStats[activeUnit][flags & 0xf] = itemId;
            currentState = 23;
            nextState = 23;
            buildNpcList();
            menuIndex = 0;
            listMax = animStartY - 1;
            cursor = 0;
            return;
        }
        currentState = 34;
        nextState = 34;
    }

    private final void sellItem() {
        if (tradeMode == 0) {
            if (actionType == 0) {
                currentState = 50;
                nextState = 50;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            // Item 6 cannot be sold while playerStats[1][0] is 0; state 34 is shown and returns to
            // 50.
            if (playerStats[1][0] == 0 && itemSlots[cursor] >> 16 == 6) {
                currentState = 34;
                nextState = 34;
                returnState = 50;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            int price = actionType * (itemSlots[cursor] & 0xffff);
            gold += price;
            itemCounts[itemSlots[cursor] >> 16] -= actionType;
            if (itemCounts[itemSlots[cursor] >> 16] == 0) {
                animStartY--;
            }
            setText("\u4ea4\u6613\u6210\u529f\uff01");
            nextState = 140;
        }
        wrapText();
        if (advancePending) {
            advancePending = false;
            refreshSellList();
        }
    }

    private final void refreshSellList() {
        // With no item kinds left, the list is not rebuilt and hasItems is cleared.
        if (animStartY == 0) {
            hasItems = false;
            currentState = 50;
            nextState = 50;
            return;
        }
        int count = 0;
        for (int id = 0; id < 16; id++) {
            if (itemCounts[id] != 0) {
                // Column 1 gives the sell price shown and paid for each entry.
                itemSlots[count++] = (id << 16) + getMapCoord(1, id);
            }
        }
        if (count < 16) {
            itemSlots[count] = -1;
        }
        cursor = 0;
        menuIndex = 0;
        listMax = count - 1;
        actionType = 0;
        currentState = 50;
        nextState = 50;
    }

    private final void drawSellPage() {
        drawSellList();
        infoText = getInfoText(itemSlots[cursor] >> 16);
        drawFrame(0, 76, 128, 52);
        drawWrappedText();
        drawQuantityPanel();
    }

    private final void drawSellList() {
        drawFrame(4, 8, 120, 112);
        if (currentState == 50 && animStartY == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0);
            return;
        }
        drawFrame(4, 88, 120, 32);
        // Rows are drawn from the start of the cursor's page of four. For example, cursor 6 draws
        // entries 4-7 and puts the highlight at y 7 + 2*16 + 8 = 47. The loop stops early at the
        // -1 end marker.
        for (int row = 0; row < 4 && itemSlots[cursor / 4 * 4 + row] != -1; row++) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawString(getItemDesc(itemSlots[cursor / 4 * 4 + row] >> 16), 12, 8 + row * 16 + 8, 0);
            drawNumber(itemSlots[cursor / 4 * 4 + row] & 0xffff, 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        // The 6x4 clip shows one arrow frame. For menuIndex 12 and above the image shifts 6 pixels
        // left to show the neighbouring frame; animTick % 4 bobs it.
        graphics.setClip(61, 84 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - menuIndex / 12 * 6, 84 + animTick % 4, 0);
        // The upper arrow is drawn only for menuIndex 4 to 11.
        if (menuIndex > 3 && menuIndex < 12) {
            graphics.setClip(61, 80 - animTick % 4, 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - animTick % 4, 0);
        }
    }

    private final void drawPortrait() {
        drawFooter();
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(icons[4], 6, 98, 0);
    }

    /**
     * Per item id 0-15. The nibble at shift 0, 4 or 8 marks availability in buildItemList; the
     * nibbles at bits 12-19 are per-unit equip rules; the low nibble is also the equipment slot
     * used by equipItem.
     */
    private static int getItemFlags(int index) {
        int[] flags;
        return (flags = new int[]{65548, 65820, 65564, 65548, 4108, 4380, 4108, 69915, 69659, 65563, 69914, 4122, 65562, 69917, 69917, 65565})[index];
    }

    private final void drawEscapeFail() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.drawString("\u9003\u8dd1\u5931\u8d25\uff01", 0, 93, 0);
    }

    private final void drawEscapeSuccess() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(65535);
        graphics.drawString("\u9003\u8dd1\u6210\u529f\uff01", 0, 93, 0);
    }

    private final void rollEscape() {
        int roll;
        // A roll below 50 goes to state 122, which renderOverlay draws as escape success;
        // otherwise 123, escape failure.
        if ((roll = randomInt(100, System.currentTimeMillis())) < 50) {
            currentState = 122;
            nextState = 122;
            return;
        }
        currentState = 123;
        nextState = 123;
    }

    private final void resetFadeIn() {
        // 0x0F000000: alpha 15 in the top byte and black in the low 24 bits, which become the
        // fixed colour for the fade-out steps.
        fadeArgb = 251658240;
        elapsedTicks = fadeArgb & 0xffffff;
        fadeAlpha = fadeArgb >> 24;
    }

    private final void drawFade() {
        int alpha;
        // Only the top byte is used as the alpha; zero skips the fill altogether.
        if ((alpha = fadeArgb >> 24 & 0xff) > 0) {
            fillColorBlock(0, 0, 128, 128, fadeArgb & 0xffffff | 0xff000000, alpha);
        }
    }

    /**
     * One cycle takes 14 calls. Calls 1-6 write alpha 0,2,4,6,8,10; call 7 writes 12; call 8
     * reloads alpha 15 and calls 8-13 write 15,13,11,9,7,5; call 14 resets actionTimer to 0 and
     * returns true. fadeArgb keeps its last value until the next clearFade.
     */
    private final boolean playFade() {
        if (actionTimer == 0) {
            clearFade();
        } else if (actionTimer == 7) {
            resetFadeIn();
        }
        actionTimer++;
        if (actionTimer < 7) {
            stepFadeIn();
        } else {
            if (actionTimer >= 14) {
                actionTimer = 0;
                return true;
            }
            stepFadeOut();
        }
        return false;
    }

    private final boolean stepFadeOut() {
        // The value is written before alpha changes, so each call shows the previous step's alpha.
        fadeArgb = fadeAlpha << 24 | elapsedTicks;
        fadeAlpha -= 2;
        if (fadeAlpha < 1) {
            return true;
        }
        return false;
    }

    private final void clearFade() {
        fadeArgb = 0;
        elapsedTicks = 0;
        fadeAlpha = 0;
    }

    private final boolean stepFadeIn() {
        fadeArgb = fadeAlpha << 24 | elapsedTicks;
        fadeAlpha += 2;
        if (fadeAlpha > 15) {
            return true;
        }
        return false;
    }

    private final void enterBattle() {
        battleMode = 3;
        runSceneActions(4, 3);
        loadUiImages();
        currentState = 153;
        nextState = 153;
        // The position from before the battle is kept in savedX and savedY.
        savedX = playerX;
        savedY = playerY;
        encounterSteps = 0;
        paused = false;
        attacked = false;
        for (int side = 0; side < 2; side++) {
            // Side 0 is always raised from 0 to 1; side 1 only when battleEnded is false and
            // allowed is true.
            if ((side != 1 || !battleEnded && allowed) && playerStats[side][0] == 0) {
                playerStats[side][0] = 1;
            }
        }
        moveTotal = 0;
        moveStep = 0;
        if (battleFlag == 4) {
            battleFlag = 1;
        }
        if (soundEnabled) {
            bgm.stop();
        }
    }

    private final void leaveBattle() {
        battleMode = 2;
        runSceneActions(4, 2);
        moveTotal = 0;
        moveStep = 0;
        encounterSteps = 0;
        paused = false;
        attacked = false;
        if (soundEnabled) {
            bgm.stop();
        }
    }

    private final void waitKeyStep() {
        if (actionTimer == 0 && runScript2()) {
            actionTimer++;
        }
    }

    private final void completeStep() {
        if (actionTimer == 1) {
            actionTimer = 0;
            frameIndex = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    private final void drawCannotUse() {
        drawStatusPanel();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.fillRect(32, 50, 64, 28);
        graphics.setColor(2359308);
        graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 40, 58, 0);
    }

    private final void drawCannotUseAlt() {
        drawItemMenu();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.fillRect(32, 50, 64, 28);
        graphics.setColor(2359308);
        graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 40, 58, 0);
    }

    /**
     * Drawn back to front: clear, enemy bars, battle overlay, units, then the menu overlay on top.
     */
    private final void renderFrame() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawEnemyHealthBars();
        renderBattleOverlay();
        drawPlayerUnits();
        renderOverlay();
    }

    /**
     * Exactly one of this method and renderBattleOverlay drives waitForInput in state 7 each
     * frame: renderBattleOverlay does it before the units are drawn when not paused and the unit
     * kind is neither 11 nor 16; this method does it after the units in every other case.
     */
    private final void renderOverlay() {
        switch (currentState) {
            case 3:
                drawStatusPanel();
                return;
            case 4:
                drawItemMenu();
                return;
            case 7:
            case 21:
                if (!paused && unitStats[selectedUnit][0] != 11 && unitStats[selectedUnit][0] != 16) {
                    break;
                }
                waitForInput();
                return;
            case 8:
                tickCounter();
                return;
            case 11:
                drawCannotUseAlt();
                return;
            case 12:
                drawCannotUse();
                return;
            case 13:
            case 15:
                drawMenuPanel();
                return;
            case 14:
                drawBattleResult();
                return;
            case 16:
                drawItemInfo();
                return;
            case 122:
                drawEscapeSuccess();
                return;
            case 123:
                drawEscapeFail();
                break;
            case 124:
                drawProjectile();
                return;
            case 126:
                drawDefeatMessage();
                return;
            case 127:
                drawVictoryPanel();
                return;
            default:
                break;
        }
    }

    private final void renderBattleOverlay() {
        switch (currentState) {
            case 1:
                drawActionMenu();
                return;
            case 2:
                drawSelectedSprite();
                return;
            case 6:
                waitKeyStep();
                return;
            case 7:
                // Counterpart of the state 7 test in renderOverlay; for kind 16 this returns
                // without work so renderOverlay handles it instead.
                if (!paused && unitStats[selectedUnit][0] != 11) {
                    if (unitStats[selectedUnit][0] == 16) {
                        return;
                    }
                    waitForInput();
                    return;
                }
                break;
            case 9:
                drawSideSprites();
                return;
            case 10:
                drawActiveSprite();
                break;
            default:
                break;
        }
    }

    /**
     * Four-phase sequence on actionTimer: 0 loads the enemy frames, 2 loads the unit frames, 4
     * hands over to state 124. Phases 1 and 3 are left to waitForInput, so this never moves past
     * them itself.
     */
    private final void stepAnimation() {
        if (actionTimer == 0) {
            actionTimer++;
            frameIndex = 0;
            loadAnimFrames(4 + enemyStats[selectedUnit][3]);
            return;
        }
        if (actionTimer == 2) {
            actionTimer++;
            frameIndex = 0;
            loadAnimFrames(unitStats[selectedUnit][0]);
            return;
        }
        if (actionTimer == 4) {
            actionTimer = 0;
            frameIndex = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    private static int getSpeedDelay(int index) {
        int[] delays;
        return (delays = new int[]{15, 100, 30, 80, 250})[index];
    }

    private final void drawDefeatMessage() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.drawString("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c", 0, 76, 0);
        graphics.drawString("\u8bf7\u5927\u4fa0\u91cd\u65b0\u6765\u8fc7\uff01", 0, 93, 0);
    }

    private final void drawBattleResult() {
        drawStatusPanel();
        graphics.setColor(13149293);
        graphics.fillRect(0, 76, 128, 52);
        graphics.setColor(2359308);
        graphics.drawRect(0, 76, 128, 52);
        infoText = getInfoString(selectedUnit, bufferA[selectedUnit][0]);
        drawWrappedText();
    }

    private final void useItem(int action, int arg) {
        if (soundEnabled) {
            sound.stop();
        }
        // Each roll in this method is seeded with a differently scaled time, so rolls in the same
        // call do not share a seed.
        int roll = randomInt(10, System.currentTimeMillis() * 1000L);
        // action -1 picks enemies from the chapter. A roll below 5 (below 10 in chapter 10) gives
        // a single enemy, otherwise two. Chapters with no case here leave enemyStats unchanged.
        if (action == -1) {
            switch (chapter2) {
                case 4:
                case 5:
                case 11:
                    if (roll < 5) {
                        setupBattleSlots(0, -1);
                        break;
                    }
                    setupBattleSlots(0, 0);
                    break;
                case 6:
                case 7:
                case 8:
                    {
                        int rollA = randomInt(100, System.currentTimeMillis() * 100L);
                        int rollB = randomInt(100, System.currentTimeMillis() * 10L);
                        int firstSlot;
                        if (rollA < 50) {
                            firstSlot = 0;
                        } else {
                            firstSlot = 2;
                        }
                        int secondSlot;
                        if (rollB < 50) {
                            secondSlot = 2;
                        } else {
                            secondSlot = 0;
                        }
                        if (roll < 5) {
                            setupBattleSlots(firstSlot, -1);
                            break;
                        }
                        setupBattleSlots(firstSlot, secondSlot);
                        break;
                    }
                case 10:
                    if (roll < 10) {
                        setupBattleSlots(0, -1);
                        break;
                    }
                    setupBattleSlots(0, 0);
                    break;
                case 12:
                case 13:
                case 14:
                    {
                        int rollA = randomInt(100, System.currentTimeMillis() * 100L);
                        int rollB = randomInt(100, System.currentTimeMillis() * 10L);
                        int firstSlot;
                        if (rollA < 50) {
                            firstSlot = 3;
                        } else {
                            firstSlot = 2;
                        }
                        int secondSlot;
                        if (rollB < 50) {
                            secondSlot = 2;
                        } else {
                            secondSlot = 3;
                        }
                        if (roll < 5) {
                            setupBattleSlots(firstSlot, -1);
                            break;
                        }
                        setupBattleSlots(firstSlot, secondSlot);
                        break;
                    }
                default:
                    break;
            }
        } else {
            setupBattleSlots(action, arg);
            // On the second call with action 4, slot 0's [4] is set to 83 in place of the table
            // cost.
            if (action == 4) {
                bonus++;
                if (bonus == 2) {
                    enemyStats[0][4] = 83;
                }
            }
            attacked = true;
        }
        initShopPositions();
        currentState = 0;
        nextState = 0;
        paused = false;
    }

    /**
     * Advances the odd phases (1 and 3) of the actionTimer sequences run by stepAnimation and
     * stepEnemyTurn; each phase moves on only once runScript2 returns true.
     */
    private final void waitForInput() {
        if (actionTimer == 1) {
            if (runScript2()) {
                actionTimer++;
                return;
            }
        } else if (actionTimer == 3 && runScript2()) {
            actionTimer = 4;
        }
    }

    private final void stepEnemyTurn() {
        if (actionTimer == 0) {
            actionTimer++;
            frameIndex = 0;
            loadAnimFrames(selectedUnit + 2);
            return;
        }
        if (actionTimer == 2) {
            actionTimer++;
            frameIndex = 0;
            loadAnimFrames(enemyTargets[selectedUnit][2]);
            return;
        }
        if (actionTimer == 4) {
            actionTimer = 0;
            frameIndex = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }
}
