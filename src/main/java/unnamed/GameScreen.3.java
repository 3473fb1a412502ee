package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: shop buy and sell menus, equipping items, battle escape, screen fades and
// the layered drawing of the battle scene.
public final class GameScreen extends FullCanvas implements PlayerListener {
    private int fadeAlpha;
    private int fadeColor;
    private int currentActor;
    private int animTick;
    private boolean actionChosen;
    private boolean inBattle;
    private boolean cutscene;
    private boolean chasing;
    private boolean pendingReset;
    private boolean tradeActive;
    private boolean menuOpen;
    private boolean companionJoined;
    private boolean dialogOpen;
    private boolean companionLeft;
    boolean dirty;
    public boolean soundOn;
    private boolean shopOpen;
    private boolean paused;
    private int encounterSteps;
    private int bossBattleCount;
    private int viewX;
    private int viewY;
    /**
     * Phase counter shared by stepFadeCycle, updateWait, tickWaitCheck and updateSequence, so only
     * one of them may be driving it at a time.
     */
    private int fadeStep;
    int selection;
    private int confirmChoice;
    private int menuCursor;
    private int tradeAmount;
    private int maxAmount;
    private int menuOffset;
    private int nextState;
    /**
     * Count of item indices whose itemCounts entry is nonzero; buy, sell and equip change it only
     * when an entry crosses zero.
     */
    private int itemKindCount;
    /**
     * Must be 0 or 1: equipItem reads the wear nibble at bit 16 - selectedMember * 4, and 2 would
     * land on the stage-2 shop nibble.
     */
    private int selectedMember;
    private int turnCounter;
    private int roundCounter;
    private boolean messageDone;
    private Graphics graphics;
    public boolean exitRequested;
    private int scrollPos;
    private int cursorMax;
    private int cursor;
    private Image arrowImage;
    private Image frameImage;
    private Image[] imgSprites;
    private Image[] iconImages;
    private Image cursorImage;
    private Image[] effectImages;
    private Image[] enemyImages;
    private Image coinImage;
    private Image flagImage;
    private Image bulletImage;
    private int fadeValue;
    private int[][] enemyActions;
    public static byte[][] mapData;
    private int gold;
    // Entries are (item index << 16) + price, or -1 after the last entry
    private int[] tradeList;
    private int[][] allyPos;
    private int lastX;
    private int lastY;
    public Player music;
    private PA owner = null;
    private int textOffset;
    public static byte[] resourceBuffer = null;
    private int[][] battleStats;
    private int[] itemCounts;
    private int playerX;
    private int playerY;
    private int encounterTimer;
    int frameTick;
    private int battleFlag;
    private int menuState;
    private int returnState;
    private int battleState;
    private String message;
    public int stage;
    private int frameCount;

    private static int getItemPrice(int index) {
        return new int[]{100, 300, 200, 350, 800}[index];
    }

    /**
     * Rows 0 and 2 hold a single column, so col must be 0 for them; getItemRange and getItemEffect
     * have the same shape.
     */
    private static int getItemStat(int row, int col) {
        return new int[][]{{25}, {35, 35}, {30}, {35, 35}, {40, 40}}[row][col];
    }

    /**
     * Every id getItemEffect returns maps to 0 or 1 here; any other id also gives 0.
     */
    private static int getEquipSlot(int id) {
        int k = 0;
        switch(id) {
            case 12: // 0x0C
            case 13: // 0x0D
            case 17: // 0x11
            case 18: // 0x12
                k = 0;
                break;
            case 14: // 0x0E
            case 15: // 0x0F
            case 19: // 0x13
                k = 1;
                break;
        }
        return k;
    }

    private static int getItemRange(int row, int col) {
        return new int[][]{{100}, {70, 100}, {100}, {70, 100}, {70, 100}}[row][col];
    }

    private static int getItemEffect(int row, int col) {
        return new int[][]{{12}, {17, 18}, {13}, {12, 15}, {19, 14}}[row][col];
    }

    // Packed bonus: amount in bits 0-7, stat index in bits 8-15,
    // second amount in bits 16-23, second stat index in bits 24-31
    private static int getItemData(int index) {
        // Example: 517 is 0x205, adding 5 to stat 2 with no second bonus; 33752842 is 0x0203070A,
        // adding 10 to stat 7 and 3 to stat 2.
        return new int[]{517, 522, 532, 542, 33752842, 33949460, 34080542, 771, 774, 780, 771, 772, 778, 770, 772,
                776}[index];
    }

    /**
     * Buys tradeAmount of the selected entry when confirmChoice is 0; an amount of 0 cancels
     * straight back to the list without a message.
     */
    private final void updateBuyItem() {
        if (confirmChoice == 0) {
            if (tradeAmount == 0) {
              // 取消
              menuState = 47;
              nextState = 47;
              scrollPos = cursor;
              tradeAmount = 0;
              return;
            }
            // If tradeAmount stays within maxAmount (999), the total stays below 999 * 65535 for a
            // 16-bit price, well inside int range.
            int total = tradeAmount * (tradeList[cursor] & 0xFFFF);
            if (total <= gold) {
                // Checked before adding, while a zero count still marks a kind not yet owned.
                if (itemCounts[tradeList[cursor] >> 16] == 0) {
                    itemKindCount++;
                }
                gold -= total;
                itemCounts[tradeList[cursor] >> 16] += tradeAmount;
                setMessage("交易成功！");
            } else {
                setMessage("银两不足！");
            }
            // Failure also goes through state 140, so the list is reset only after messageDone is
            // set.
            nextState = 140;
        }
        
        waitForMessage();
        if (messageDone) {
            messageDone = false;
            menuState = 47;
            nextState = 47;
            cursor = 0;
            scrollPos = 0;
            tradeAmount = 0;
        }
    }

    /**
     * Lists the items whose shop nibble for the current stage is nonzero, priced from column 0 of
     * getSpriteOffset; initSellList prices from column 1.
     */
    private final void initBuyList() {
        int slot = 0;
        int k = 0;
        // Stage 2 reads bits 8-11, stage 3 bits 4-7, any other stage bits 0-3. Example: 65548 is
        // 0x1000C, so item 0 is listed only outside stages 2 and 3.
        int colOffset = 0;
        switch (stage) {
            case 2:
                colOffset = 8;
                break;
            case 3:
                colOffset = 4;
                break;
        }
        for (int ridx = 0; ridx < 16; ridx++) {
            int rawVal = getPackedItem(ridx);
            int val = (rawVal >> colOffset) & 0xF;
            if (val != 0) {
                tradeList[slot++] = (ridx << 16) + getSpriteOffset(0, ridx);
            }
        }
        // With all 16 items listed no -1 is written; page reads still stop at index 15 because
        // pages hold 4 entries.
        if (slot < 16) {
            tradeList[slot] = -1;
        }
        cursor = 0;
        scrollPos = 0;
        // An empty list leaves cursorMax at -1.
        cursorMax = slot - 1;
        tradeAmount = 0;
        maxAmount = 999;
        menuState = 47;
        nextState = 47;
    }

    /**
     * Here tradeList holds plain item indices, not packed entries: they index itemCounts and the
     * icon strip directly.
     */
    private final void drawInventoryPanel() {
        drawPanelFrame(4, 8, 120, 112);

        if (itemKindCount == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("没有装备！", 16, 16, 0);
            return;
        }
        drawPanelFrame(4, 88, 120, 32);
        // Draws the 4-row page holding the cursor; (cursor / 4) * 4 is its first entry.
        for (int kk_ = 0; kk_ < 4; kk_++) {
            if (tradeList[(cursor / 4) * 4 + kk_] == -1) {
                break;
            }
            graphics.setClip(12, 8 + kk_ * 16 + 8, 36, 12);
            // bulletImage is a strip of 12-pixel rows, one per item; shifting it up by index * 12
            // puts that row in the 12-pixel clip. Example: item 3 is drawn 36 pixels up.
            graphics.drawImage(bulletImage, 12, 8 + kk_ * 16 + 8 - tradeList[(cursor / 4) * 4 + kk_] * 12, 0);
            drawNumber(itemCounts[tradeList[(cursor / 4) * 4 + kk_]], 108, 12 + kk_ * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + (cursor % 4) * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        // frameCount % 4 bobs the arrow by 0-3 pixels; scrollPos / 12 picks the 6-pixel-wide frame
        // of arrowImage.
        graphics.setClip(61, 124 + (frameCount % 4), 6, 4);
        graphics.drawImage(arrowImage, 61 - (scrollPos / 12) * 6, 124 + (frameCount % 4), 0);
        if ((scrollPos > 3) && (scrollPos < 12)) {
            graphics.setClip(61, (80 - (frameCount % 4)), 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - (frameCount % 4), 0);
        }
    }

    private final void refreshItemInfo() {
        drawInventoryPanel();
        message = getItemDesc(tradeList[cursor]);
        drawMessageText();
    }

    private static String getItemDesc(int index) {
        return new String[]{"具有龙型雕刻的木剑。攻击力+5",
                "使用很厚青铜制成的剑。攻击力+10",
                "在中世纪使用的经典铁制剑。攻击力+20",
                "在中世纪使用的经典铁制剑。攻击力+30",
                "一种简易的木杖。攻击力+3,内力+10",
                "使用有魔力木料制成的法杖。攻击力+6,内力+20",
                "镶有水晶的法杖。攻击力+8,内力+30",
                "一种简易的布制长袍。防御力+3",
                "为士兵制造的很轻的皮革铠甲。防御力+6",
                "使用很多金属环扣成的铠甲。防御力+12",
                "使用皮革制成的帽子。防御力+2",
                "使用彩色羽毛装饰的一种帽子。防御力+4",
                "使用很厚青铜制成的头盔。防御力+10",
                "一种很轻的布制鞋子。防御力+2",
                "使用皮革制成的鞋子。防御力+4",
                "使用很厚青铜制成的靴子。防御力+8"}[index];
    }

    private static String getItemName(int index) {
        return new String[]{"木剑", "铜剑", "铁剑", "青龙剑", "法杖",
                "魔杖", "灵天杖", "长袍", "皮铠", "锁链甲",
                "皮帽", "羽毛帽", "铜盔", "布鞋", "皮鞋", "铜靴"}[index];
    }

    private static int getSpriteOffset(int col, int row) {
        int[][] offsets = { { 0, 50 }, { 480, 336 }, { 780, 546 }, { 0, 700 }, { 240, 168 }, { 520, 364 }, { 0, 700 }, { 120, 84 }, { 320, 224 }, { 620, 434 }, { 100, 70 }, { 280, 196 }, { 500, 350 }, { 100, 70 }, { 280, 196 }, { 500, 350 } };
        return offsets[row][col];
    }

    /**
     * Equips the cursor-th owned item, counted in index order, on selectedMember, swapping out
     * whatever that member had in the item's slot. If the cursor is past the owned kinds, item 0
     * is used.
     */
    private final void equipItem() {
        int slot = 0;
        int colOffset = 0;
        int k = 0;
        int itemOff = 0;
        int kk_ = 0;
        for (int ridx = 0; ridx < 16; ridx++) {
            if (itemCounts[ridx] != 0) {
                if (kk_ == cursor) {
                    itemOff = ridx;
                    break;
                } else {
                    kk_++;
                }
            }
        }
        // Bits 0-3 are both the battleStats slot holding the equipped index here and the
        // default-stage shop nibble in initBuyList.
        int rawVal = getPackedItem(itemOff);
        // Nibble for the selected member tells whether the item can be worn
        int itemType = rawVal >> (16 - selectedMember * 4) & 0xF;
        // Example: 65548 (0x1000C) has 1 at bits 16-19 and 0 at bits 12-15, so only member 0 can
        // wear it; 4108 (0x100C) is the reverse.
        if (itemType == 1) {
            int equipVal = battleStats[selectedMember][rawVal & 0xF];
            // -1 marks an empty slot, so there is no bonus to remove and nothing to return to the
            // bag.
            if (equipVal != -1) {
                int oldData = getItemData(equipVal);
                battleStats[selectedMember][oldData >> 8 & 0xFF] -= oldData & 0xFF;
                if ((oldData >> 16 & 0xFF) > 0) {
                    battleStats[selectedMember][oldData >> 24 & 0xFF] -= oldData >> 16 & 0xFF;
                }
            }
            int newData = getItemData(itemOff);
            battleStats[selectedMember][newData >> 8 & 0xFF] += newData & 0xFF;
            if ((newData >> 16 & 0xFF) > 0) {
                battleStats[selectedMember][newData >> 24 & 0xFF] += newData >> 16 & 0xFF;
            }
            // Removing the old bonus can lower stat 7, so stat 1 is capped to it afterwards.
            battleStats[selectedMember][1] = battleStats[selectedMember][1] > battleStats[selectedMember][7] ? battleStats[selectedMember][7] : battleStats[selectedMember][1];
            // The old item goes back before the new one is taken out, so re-equipping the same
            // item leaves its count and itemKindCount unchanged.
            if (equipVal != -1) {
                if (itemCounts[equipVal] == 0) {
                    itemKindCount++;
                }
                itemCounts[equipVal]++;
            }
            itemCounts[itemOff]--;
            if (itemCounts[itemOff] == 0) {
                itemKindCount--;
            }
            battleStats[selectedMember][rawVal & 0xF] = itemOff;
            menuState = 23;
            nextState = 23;
            buildBagIndex();
            scrollPos = 0;
            cursorMax = itemKindCount - 1;
            cursor = 0;
        } else {
            // Not wearable by this member; updateSellItem uses the same state 34 to refuse an
            // item.
            menuState = 34;
            nextState = 34;
        }
    }

    /**
     * Sells tradeAmount of the selected entry at its listed price when confirmChoice is 0; 0
     * cancels. After the message the list is rebuilt, so the cursor returns to the top.
     */
    private final void updateSellItem() {
        if (confirmChoice == 0) {
            if (tradeAmount == 0) {
              // 取消
              menuState = 50;
              nextState = 50;
              scrollPos = cursor;
              tradeAmount = 0;
              return;
            } else if (battleStats[1][0] == 0 && (tradeList[cursor] >> 16) == 6) {
                menuState = 34;
                nextState = 34;
                returnState = 50;
                scrollPos = cursor;
                tradeAmount = 0;
                return;
            }
            int total = tradeAmount * (tradeList[cursor] & 0xFFFF);
            gold += total;
            itemCounts[tradeList[cursor] >> 16] -= tradeAmount;
            if (itemCounts[tradeList[cursor] >> 16] == 0) {
                itemKindCount--;
            }
            setMessage("交易成功！");
            nextState = 140;
        }
        waitForMessage();
        if (messageDone) {
            messageDone = false;
            initSellList();
        }
    }

    private final void initSellList() {
        // An empty bag ends trading without touching tradeList.
        if (itemKindCount == 0) {
            tradeActive = false;
            menuState = 50;
            nextState = 50;
            return;
        }
        int slot = 0;
        for (int ridx = 0; ridx < 16; ridx++) {
            if (itemCounts[ridx] != 0) {
                tradeList[slot++] = (ridx << 16) + getSpriteOffset(1, ridx);
            }
        }
        if (slot < 16) {
            tradeList[slot] = -1;
        }
        cursor = 0;
        scrollPos = 0;
        cursorMax = slot - 1;
        tradeAmount = 0;
        menuState = 50;
        nextState = 50;
    }

    private final void drawSellScreen() {
        drawSellPanel();
        message = getItemDesc((tradeList[cursor]) >> 16);
        drawMessageText();
        drawAmountBox();
    }

    /**
     * Same page layout as drawInventoryPanel, but entries are packed: the high half picks the icon
     * row and the low half is the price shown.
     */
    private final void drawSellPanel() {
        drawPanelFrame(0, 0, 128, 160);
        if ((menuState == 50) && (itemKindCount == 0)) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("没有装备！", 16, 16, 0);
            return;
        }
        drawPanelFrame(0, 128, 128, 32);
        for (int kk_ = 0; kk_ < 4; kk_++) {
            if (tradeList[(cursor / 4) * 4 + kk_] == -1) {
                break;
            }
            graphics.setClip(12, 8 + kk_ * 16 + 8, 36, 12);
            graphics.drawImage(bulletImage, 12, 8 + kk_ * 16 + 8 - (tradeList[(cursor / 4) * 4 + kk_] >> 16) * 12, 0);
            drawNumber(tradeList[(cursor / 4) * 4 + kk_] & 0xFFFF, 108, 12 + kk_ * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + (cursor % 4) * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 84 + (frameCount % 4), 6, 4);
        graphics.drawImage(arrowImage, 61 - (scrollPos / 12) * 6, 84 + (frameCount % 4), 0);
        if ((scrollPos > 3) && (scrollPos < 12)) {
            graphics.setClip(61, 80 - (frameCount % 4), 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - (frameCount % 4), 0);
        }
    }

    private void drawStatusFrame() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[4], 6, 130, 0);
    }

    private static int getPackedItem(int index) {
        return new int[]{65548, 65820, 65564, 65548, 4108, 4380, 4108, 69915, 69659, 65563, 69914, 4122, 65562,
                69917, 69917, 65565}[index];
    }

    private final void drawEscapeFail() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16711680);
        graphics.drawString("逃跑失败！", 0, 133, 0);
    }

    private final void drawEscapeSuccess() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(65535);
        graphics.drawString("逃跑成功！", 0, 133, 0);
    }

    private final void rollEscape() {
        int rand = randomInt(100, System.currentTimeMillis());
        if (rand < 50) {
            menuState = 122;
            nextState = 122;
        } else {
            menuState = 123;
            nextState = 123;
        }
    }

    private final void initFade() {
        // 0x0F000000 is alpha 15 on black, the start of the fade-out half.
        fadeValue = 251658240;
        fadeColor = fadeValue & 0xFFFFFF;
        fadeAlpha = (fadeValue >> 24);
    }

    private final void drawFade() {
        // Alpha 0 draws nothing; the color is passed opaque and the alpha separately.
        int fade = fadeValue >> 24 & 0xFF;
        if (fade > 0) {
            drawSolidRect(0, 0, 128, 160, fadeValue & 0xFFFFFF | 0xFF000000, fade);
        }
    }

    // Fades in over 7 steps, then out over 7 more; true when the cycle is over
    private final boolean stepFadeCycle() {
        // Per call the drawn alpha runs 0, 2, 4, 6, 8, 10, 12, then restarts at 15 and falls 13,
        // 11, 9, 7, 5; the 14th call returns true without changing fadeValue, which keeps alpha 5.
        if (fadeStep == 0) {
            resetFade();
        } else if (fadeStep == 7) {
            initFade();
        }
        fadeStep++;
        if (fadeStep < 7) {
            fadeInStep();
        } else {
            if (fadeStep >= 14) {
                fadeStep = 0;
                return true;
            }
            fadeOutStep();
        }
        return false;
    }

    private final boolean fadeOutStep() {
        // Stores the alpha before stepping it, so the first call after initFade draws alpha 15.
        fadeValue = (fadeAlpha << 24) | fadeColor;
        fadeAlpha -= 2;
        return fadeAlpha < 1;
    }

    private final void resetFade() {
        fadeValue = 0;
        fadeColor = 0;
        fadeAlpha = 0;
    }

    private final boolean fadeInStep() {
        fadeValue = (fadeAlpha << 24) | fadeColor;
        fadeAlpha += 2;
        return fadeAlpha > 15;
    }

    private final void enterMenu() {
        encounterTimer = 3;
        runStateHandlers(4, 3);
        menuState = 153;
        nextState = 153;
        lastX = playerX;
        lastY = playerY;
        battleState = 0;
        inBattle = false;

        for (int i = 0; i < 2; i++) {
            // Reads as i != 1 || (joined and not left): member 1 counts only while in the party,
            // and a stat 0 of 0 becomes 1.
            if ((i != 1 || !companionLeft && companionJoined) && battleStats[i][0] == 0) {
                battleStats[i][0] = 1;
            }
        }
        roundCounter = 0;
        turnCounter = 0;
        actionChosen = false;
        if (battleFlag == 4) {
            battleFlag = 1;
        }
        if (soundOn) {
            // Progress is saved before the track changes; exitMenu and handleAction do the same.
            saveProgress();
            startMusic("/res/bg.out", -1);
        }
    }

    private final void exitMenu() {
        encounterTimer = 2;
        runStateHandlers(4, 2);
        roundCounter = 0;
        turnCounter = 0;
        actionChosen = false;
        inBattle = false;
        if (soundOn) {
            saveProgress();
            startMusic("/res/bg.out", -1);
        }
    }

    private final void updateWait() {
      // Phase 0 waits for runScript2 to return true; tickWaitCheck then clears phase 1 and moves
      // on to state 124.
      if (fadeStep == 0 && runScript2()) {
          fadeStep++;
      }
    }

    private final void tickWaitCheck() {
      if (fadeStep == 1) {
        fadeStep = 0;
        animTick = 0;
        menuState = 124;
        nextState = 124;
        updateAttackAnimation();
      }
    }

    private final void drawStatusDialog() {
        drawStatusPanel();
        drawPanelFrame(32, 66, 64, 28);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(flagImage, 40, 74, 0);
    }

    private final void drawItemDialog() {
        drawItemList();
        drawPanelFrame(32, 66, 64, 28);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(flagImage, 40, 74, 0);
    }

    /**
     * Layer order matters: the middle layer sits between player and enemy units, the top layer
     * over everything.
     */
    private final void paintScene() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(imgSprites[20], 0, 2, 0);
        drawPlayerUnits();
        drawMiddleLayer();
        drawEnemyUnits();
        drawTopLayer();
    }

    private final void drawTopLayer() {
        // Several states advance logic here (tickWait, advanceIfReady), so they run once per
        // paint.
        switch (menuState) {
            case 1:
                drawMenuCursor();
                return;
            case 3:
                drawIdleScreen();
                return;
            case 4:
                drawBuyScreen();
                return;
            case 7:
            case 21:
                // For state 7 exactly one layer calls tickWait per paint: the middle layer for
                // ordinary actions, this one once an action is chosen or the action is 11 or 16.
                if (!actionChosen && enemyActions[currentActor][0] != 11 && enemyActions[currentActor][0] != 16) {
                    break;
                }
                tickWait();
                return;
            case 8:
                advanceIfReady();
                return;
            case 11:
                drawItemDialog();
                return;
            case 12:
                drawStatusDialog();
                return;
            case 13:
            case 15:
                drawCursorBox();
                return;
            case 14:
                showDescription();
                return;
            case 16:
                refreshItemView();
                return;
            case 122:
                drawEscapeSuccess();
                return;
            case 123:
                drawEscapeFail();
                break;
            case 124:
                drawAttackEffect();
                return;
            case 126:
                drawLoseMessage();
                return;
            case 127:
                drawCountPanel();
                return;
            default:
                break;
        }
    }

    private final void drawMiddleLayer() {
        switch (menuState) {
            case 2:
                drawLeftMarker();
                return;
            case 6:
                updateWait();
                return;
            case 7:
                if (!actionChosen && enemyActions[currentActor][0] != 11) {
                    if (enemyActions[currentActor][0] == 16) {
                        return;
                    }
                    tickWait();
                    return;
                }
                break;
            case 9:
                drawUnitMarkers();
                return;
            case 10:
                drawRightMarker();
                break;
            default:
                break;
        }
    }

    private final void updateSequence() {
        // Acts only on phases 0, 2 and 4: loads the actor's own template, then its action's
        // template, then starts the attack animation in state 124.
        if (fadeStep == 0) {
            fadeStep++;
            animTick = 0;
            loadTemplate(4 + allyPos[currentActor][3]);
        } else if (fadeStep == 2) {
            fadeStep++;
            animTick = 0;
            loadTemplate(enemyActions[currentActor][0]);
        } else if (fadeStep == 4) {
            fadeStep = 0;
            animTick = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private static int getEncounterRate(int index) {
        return new int[]{15, 100, 30, 80, 250}[index];
    }

    private final void drawLoseMessage() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(imgSprites[16], 46, 110, 0);
        graphics.setColor(16711680);
        graphics.drawString("胜败乃兵家常事，", 0, 116, 0);
        graphics.drawString("请大侠重新来过！", 0, 133, 0);
    }

    // battleType -1 picks a random encounter for the current stage
    private final void handleAction(int battleType, int battleParam) {
        if (soundOn) {
            saveProgress();
            startMusic("/res/fbg.out", -1);
        }

        // The three draws seed from millis * 1000, * 100 and * 10 so they differ when taken in the
        // same millisecond.
        int randomVal = randomInt(10, System.currentTimeMillis() * 1000L);
        // Random encounters leave inBattle unchanged; only a given battleType sets it.
        if (battleType == -1) {
            switch(stage) {
            case 4:
            case 5:
            case 11:
                if (randomVal < 5) {
                    setupSlots(0, -1);
                } else {
                    setupSlots(0, 0);
                }
                break;
            case 6:
            case 7:
            case 8:
                {
                    int r1 = randomInt(100, System.currentTimeMillis() * 100L);
                    int r2 = randomInt(100, System.currentTimeMillis() * 10L);
                    // Stages 6-8 draw slot types from 0 and 2, stages 12-14 from 2 and 3.
                    int s1 = r1 < 50 ? 0 : 2;
                    int s2 = r2 < 50 ? 2 : 0;
                    if (randomVal < 5) {
                        setupSlots(s1, -1);
                    } else {
                        setupSlots(s1, s2);
                    }
                }
                break;
            case 10:
                if (randomVal < 10) {
                    setupSlots(0, -1);
                } else {
                    setupSlots(0, 0);
                }
                break;
            case 12:
            case 13:
            case 14:
                {
                    int r1 = randomInt(100, System.currentTimeMillis() * 100L);
                    int r2 = randomInt(100, System.currentTimeMillis() * 10L);
                    int s1 = r1 < 50 ? 3 : 2;
                    int s2 = r2 < 50 ? 2 : 3;
                    if (randomVal < 5) {
                        setupSlots(s1, -1);
                    } else {
                        setupSlots(s1, s2);
                    }
                }
                break;
            // Other stages call no setupSlots for a random encounter but still reset positions
            // below.
            default:
                break;
            }
        } else {
            setupSlots(battleType, battleParam);
            
            if (battleType == 4) {
                bossBattleCount++;
                // Only the second type-4 battle sets allyPos[0][4]; later ones just count.
                if (bossBattleCount == 2) {
                    allyPos[0][4] = 83;
                }
            }
            inBattle = true;
        }

        initPositions();
        menuState = 0;
        nextState = 0;
        actionChosen = false;
    }

}
