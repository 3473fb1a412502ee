package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCanvas implements PlayerListener {
    private int auxIndex;
    private int auxCount;
    private int stageIndex;
    private int frameCount;
    private boolean ended;
    private boolean auxFlag;
    private boolean mapOneFlag;
    private boolean shopFlag;
    private boolean cursorVisible;
    private boolean dirty2;
    private boolean extraFlag;
    private boolean inputEnabled;
    private boolean chasing;
    boolean active;
    public boolean enabled;
    private boolean cutscene;
    private int frameCounter;
    private int turnStep;
    int gameState;
    private int animFrame;
    private int selectedIndex;
    private int nextState;
    private int countA;
    private int countB;
    private boolean pendingReset;
    private Graphics graphics;
    private int cursorRow;
    private Image arrowImage;
    private Image bgImage;
    private Image bannerImage;
    private Image[] imgSprites;
    private Image[] iconImages;
    private Image imgBackground;
    private Image overlayImage;
    private Image coinImage2;
    private Image panelImage;
    private Image bulletImage;
    private Image bubbleImage;
    private Image bannerImage2;
    private Image arrowImage3;
    private int[][] equipState;
    private int[][] eventTable;
    private int chaserStep;
    private int chaserX;
    private int chaserY;
    private int[][] actionQueue;
    private int[][] allyPos;
    private int[][] enemyPos;
    private int[] itemKinds;
    private int[][] boardCells;
    private int auxValue;
    public Player music;
    private PlayerListener playerListener = this;
    private boolean[][] cellFlags;
    private int[][] eventTable2;
    private int[][] battleStats;
    private int facing;
    private int exitCount;
    private int[] counters;
    private int playerX;
    private int playerY;
    int mode;
    private int battleFlag;
    private int menuState;
    private int returnState;
    private String message;
    private int messageLength;
    private int[][] battleTable;
    private int eventCount;
    public int stage;
    private int animTick2;
    private int dayCount;
    private int[][] choiceTable;
    private int hitMask;

    private final void drawLeftMarker() {
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(allyPos[selectedIndex][3], allyPos[selectedIndex][2]);
        // The marker sits itemKinds[5] / 2 + 20 px above the unit and rises 2 px on odd animTick2
        // values.
        graphics.drawImage(imgSprites[18], allyPos[selectedIndex][0] - 6, allyPos[selectedIndex][1] - itemKinds[5] / 2 - 20 - animTick2 % 2 * 2, 0);
    }

    private final void drawIdleScreen() {
        drawStatusPanel();
    }

    private final void drawUnitMarkers() {
        graphics.setClip(0, 0, 128, 160);
        // Column 2 chooses which position table the marker follows. Column 1 chooses between the
        // selected unit alone and every unit still above zero.
        if (equipState[stageIndex][2] == 0) {
            if (equipState[stageIndex][1] == 0) {
                drawLeftMarker();
            } else {
                for (int unit = 0; unit < 2; unit++) {
                    if (allyPos[unit][4] >= 1) {
                        loadSpriteFrame(allyPos[unit][3], allyPos[unit][2]);
                        graphics.drawImage(imgSprites[18], allyPos[unit][0] - 6, allyPos[unit][1] - itemKinds[5] / 2 - 20 - animTick2 % 2 * 2, 0);
                    }
                }
            }
        } else {
            if (equipState[stageIndex][1] == 0) {
                loadSpriteFrame(10 + selectedIndex, allyPos[selectedIndex][2]);
                graphics.drawImage(imgSprites[18], enemyPos[selectedIndex][0] - 6, enemyPos[selectedIndex][1] - itemKinds[5] / 2 - 20 - animTick2 % 2 * 2, 0);
            } else {
                for (int unit = 0; unit < 2; unit++) {
                    if (battleStats[unit][0] >= 1) {
                        loadSpriteFrame(10 + unit, allyPos[unit][2]);
                        graphics.drawImage(imgSprites[18], enemyPos[unit][0] - 6, enemyPos[unit][1] - itemKinds[5] / 2 - 20 - animTick2 % 2 * 2, 0);
                    }
                }
            }
        }
    }

    private final void drawMenuCursor() {
        int cursorX = 56;
        int cursorY = 8;
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(10 + stageIndex, enemyPos[stageIndex][2]);
        graphics.drawImage(imgSprites[18], enemyPos[stageIndex][0] - 6, enemyPos[stageIndex][1] - itemKinds[5] / 2 - 0 - animTick2 % 2 * 2, 0);
        graphics.drawImage(imgSprites[15], 56, 8, 0);
        // Rows 0 to 3 put the cursor above, left of, right of and below the image at (56, 8). Any
        // other row leaves it at (56, 8).
        switch (cursorRow) {
            case 0:
                cursorX = 66;
                cursorY = 1;
                break;
            case 1:
                cursorX = 49;
                cursorY = 19;
                break;
            case 2:
                cursorX = 83;
                cursorY = 19;
                break;
            case 3:
                cursorX = 66;
                cursorY = 35;
                break;
            default:
                break;
        }
        graphics.drawImage(imgSprites[14], cursorX, cursorY, 0);
    }

    private final void drawBuyScreen() {
        drawItemList();
    }

    private final void drawRightMarker() {
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(10 + selectedIndex, enemyPos[selectedIndex][2]);
        graphics.drawImage(imgSprites[18], enemyPos[selectedIndex][0] - 6, enemyPos[selectedIndex][1] - itemKinds[5] / 2 - 20, 0);
    }

    private final void drawTradeList() {
        drawPanelFrame(4, 8, 120, 112);
        // Stops at the first row whose column 0 is 0, so a zero in row 0 hides row 1 too. Rows are
        // 46 px apart.
        for (int row = 0; row < 2; row++) {
            if (battleStats[row][0] == 0) {
                break;
            }
            graphics.setClip(12, 17 + row * 46 + 8, 32, 32);
            // The image shifts 32 px left per row so the 32x32 clip shows another column of it.
            // Row 1 draws at x -20 and shows image columns 32 to 63.
            graphics.drawImage(imgBackground, 8 - row * 32 + 4, 17 + row * 46 + 8, 0);
            graphics.setClip(48, 13 + row * 46 + 8, 60, 12);
            // The image is moved up 12 px per index so the 12-px clip shows one line of it.
            // bannerImage2 and bulletImage are used the same way below.
            graphics.drawImage(bubbleImage, 48, 13 + row * 46 + 8 - row * 12, 0);
            drawFrame(48, 33 + row * 46 + 8, 0, battleStats[row][0], battleStats[row][6], 50, 6);
            drawNumber(battleStats[row][0], 72, 25 + row * 46 + 8, 8, 8, 1, 2);
            drawNumber(battleStats[row][6], 108, 25 + row * 46 + 8, 8, 8, 1, 0);
            drawFrame(48, 47 + row * 46 + 8, 1, battleStats[row][1], battleStats[row][7], 50, 6);
            drawNumber(battleStats[row][1], 72, 39 + row * 46 + 8, 8, 8, 1, 2);
            drawNumber(battleStats[row][7], 108, 39 + row * 46 + 8, 8, 8, 1, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 12 + cursorRow * 46 + 8, 106, 42);
    }

    private final void drawPointer() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(coinImage2, 38, 80, 0);
        graphics.fillRect(47, 106 + cursorRow * 17, 3, 3);
    }

    private final void drawInventoryList() {
        drawPanelFrame(4, 8, 120, 112);
        drawSolidRectUnused(6, 6);
        graphics.setClip(42, 30, 60, 12);
        graphics.drawImage(bubbleImage, 42, 30 - selectedIndex * 12, 0);
        // Column 9 is shown plus one, so a stored 0 reads as 1.
        drawNumber(battleStats[selectedIndex][9] + 1, 108, 34, 8, 8, 0, 0);
        for (int row = 0; row < 5; row++) {
            graphics.setClip(14, 40 + row * 14 + 8, 24, 12);
            // Nine labels are split over pages of five. Page 0 shows labels 0 to 4, page 1 shows 5
            // to 8, and its fifth row stays blank.
            if (row + cursorRow * 5 < 9) {
                graphics.drawImage(bannerImage2, 14, 40 + row * 14 + 8 - (row + cursorRow * 5) * 12, 0);
            }
        }
        // cursorRow 0 shows the stat bars. Any other value shows slot columns 10 to 13.
        if (cursorRow == 0) {
            drawFrame(48, 54, 0, battleStats[selectedIndex][0], battleStats[selectedIndex][6], 50, 6);
            drawNumber(battleStats[selectedIndex][0], 72, 46, 8, 8, 1, 2);
            drawNumber(battleStats[selectedIndex][6], 108, 46, 8, 8, 1, 0);
            drawFrame(48, 68, 1, battleStats[selectedIndex][1], battleStats[selectedIndex][7], 50, 6);
            drawNumber(battleStats[selectedIndex][1], 72, 60, 8, 8, 1, 2);
            drawNumber(battleStats[selectedIndex][7], 108, 60, 8, 8, 1, 0);
            drawFrame(48, 82, 2, battleStats[selectedIndex][2], battleStats[selectedIndex][2], 50, 6);
            drawNumber(battleStats[selectedIndex][2], 72, 74, 8, 8, 1, 0);
            drawFrame(48, 96, 3, battleStats[selectedIndex][3], battleStats[selectedIndex][3], 50, 6);
            drawNumber(battleStats[selectedIndex][3], 72, 88, 8, 8, 1, 0);
            drawFrame(48, 110, 4, battleStats[selectedIndex][5], battleStats[selectedIndex][8], 50, 6);
            drawNumber(battleStats[selectedIndex][5], 72, 102, 8, 8, 1, 0);
        } else {
            graphics.setColor(2359308);
            graphics.setClip(0, 0, 128, 160);
            for (int slot = 0; slot < 4; slot++) {
                // -1 means an empty slot and draws bannerImage whole. Any other value picks a
                // 12-px strip of bulletImage.
                if (battleStats[selectedIndex][10 + slot] == -1) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(bannerImage, 72, 40 + slot * 14 + 8, 0);
                } else {
                    graphics.setClip(72, 40 + slot * 14 + 8, 36, 12);
                    graphics.drawImage(bulletImage, 72, 40 + slot * 14 + 8 - battleStats[selectedIndex][10 + slot] * 12, 0);
                }
            }
        }
    }

    public final void saveProgress() {
        // Any exception from stopping or releasing music is swallowed, so the caller always
        // continues.
        try {
            if (music != null) {
                music.stop();
                music.deallocate();
                music.removePlayerListener(playerListener);
            }
        } catch (Exception e) {
        }
    }

    private final void setMessage(String text) {
        message = text;
        // text must not be null. The wrap is recomputed for the new text.
        messageLength = message.length();
        wrapText();
    }

    private final void drawCountPanel() {
        int count = 0;
        int spare = 0;
        int bit = 0;
        // count the set bits among the two low bits of hitMask
        do {
            count += hitMask >> bit & 1;
            if (++bit == 2) {
                break;
            }
        } while (true);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(13149293);
        // The panel grows 12 px per set bit. hitMask 3 gives count 2 and a fill height of 37 + 24
        // = 61.
        graphics.fillRect(24, 40, 81, 37 + count * 12);
        graphics.setColor(0);
        graphics.drawRect(23, 39, 82, 38 + count * 12);
        // The same sheet is clipped twice: first its 48x12 top strip, then a 24-px window that
        // shows sheet rows 12 to 35.
        graphics.setClip(40, 40, 48, 12);
        graphics.drawImage(imgSprites[17], 40, 40, 0);
        graphics.setClip(24, 52, 48, 24);
        graphics.drawImage(imgSprites[17], 24, 40, 0);
        drawNumber(countB, 94, 56, 8, 8, 1, 0);
        drawNumber(countA, 94, 68, 8, 8, 1, 0);
        int row = 0;
        int bit2 = 0;
        do {
            int flag;
            if ((flag = hitMask >> bit2 & 1) == 1) {
                graphics.setClip(24, 76 + row * 12, 72, 12);
                // Each set bit shows one 12-px strip of imgSprites[17], taken 36 + 12 * bit px
                // down the sheet. The strips are packed into consecutive rows, so a clear bit
                // leaves no gap.
                graphics.drawImage(imgSprites[17], 24, 76 + row * 12 - bit2 * 12 - 36, 0);
                row++;
            }
            if (++bit2 == 2) {
                break;
            }
        } while (true);
    }

    private final void drawSideMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(panelImage, 0, 0, 0);
        graphics.setColor(2359308);
        graphics.drawRect(6, 5 + cursorRow * 14, 51, 14);
    }

    private final void refreshScreen() {
        drawMessage();
    }

    private final void updateEvent() {
        wrapText();
        // pendingReset is consumed once, sending both menuState and nextState to 153.
        if (pendingReset) {
            pendingReset = false;
            menuState = 153;
            nextState = 153;
        }
    }

    private final void drawItemIcon() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        // 255 in column 0 means no icon, so only the message is drawn.
        if (battleTable[animFrame][0] == 255) {
            return;
        }
        graphics.drawImage(iconImages[battleTable[animFrame][0]], 6, 130, 0);
    }

    private final boolean checkTileTrigger() {
        inputEnabled = false;
        // Converts the player position to a 16-px tile index. For example, playerX 0 gives (0 +
        // 320 - 128) / 16 = 12.
        int tileX = (playerX + 320 - 128) / 16;
        int tileY = (playerY + 320 - 160) / 16;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int idx;
        // Only rows below eventCount are read. A row whose column 0 is -1 ends the list early and
        // forces idx to eventCount, so the method returns false. Columns are 1 tile x, 2 tile y, 3
        // direction, 4 dialog id or -1, 5 target state.
        for (idx = 0; idx < eventCount; idx++) {
            if (battleTable[idx][0] == -1) {
                idx = eventCount;
                break;
            }
            int dir = battleTable[idx][3];
            // Fires only when the player faces opposite to the row's direction, e.g. direction 2
            // needs facing 0.
            if (facing != dir && facing == (dir + 2) % 4) {
                int dx = 0;
                int dy = 0;
                // This is the offset from the player's tile to the tile compared. Direction 1
                // gives (1,1), 2 gives (0,2), 3 gives (-1,1), and anything else the player's own
                // tile.
                switch (battleTable[idx][3]) {
                    case 1:
                        dx = 1;
                        dy = 1;
                        break;
                    case 2:
                        dy = 2;
                        break;
                    case 3:
                        dx = -1;
                        dy = 1;
                        break;
                    default:
                        break;
                }
                if (battleTable[idx][1] == tileX + dx && battleTable[idx][2] == tileY + dy) {
                    // -1 in column 4 means no dialog, so this jumps straight to the state in
                    // column 5.
                    if (battleTable[idx][4] == -1) {
                        nextState = menuState = battleTable[idx][5];
                        break;
                    }
                    setMessage(getDialogText(battleTable[idx][4]));
                    // Kept so drawItemIcon can show this row's column-0 icon while the text is up.
                    animFrame = idx;
                    menuState = 140;
                    nextState = 140;
                    break;
                }
            }
        }
        // inputEnabled stays off for the whole scan and comes back on whether or not a row
        // matched.
        inputEnabled = true;
        if (idx == eventCount) {
            return false;
        }
        return true;
    }

    private final void drawAmountBox() {
        drawPanelFrame(0, 60, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawString("\u6570\u91cf", 8, 68, 0);
        // Each arrow and its clip move together by animTick2 % 4, so each 4x6 window always shows
        // the same part of arrowImage.
        graphics.setClip(70 - animTick2 % 4, 73, 4, 6);
        graphics.drawImage(arrowImage, 54 - animTick2 % 4, 73, 0);
        graphics.setClip(116 + animTick2 % 4, 73, 4, 6);
        graphics.drawImage(arrowImage, 104 + animTick2 % 4, 73, 0);
        drawNumber(selectedIndex, 106, 72, 8, 8, 1, 0);
    }

    private final void drawChoiceBar() {
        drawPanelFrame(0, 114, 128, 46);
        int labelCount = 0;
        String[] labels = new String[3];
        // menuState 35, 44 and 53 choose the icon and labels. For 53 the third label is an empty
        // string.
        switch (menuState) {
            case 35:
                labelCount = 11;
                labels[0] = "\u4e70";
                labels[1] = "\u5356";
                labels[2] = "\u5b8c\u6210";
                break;
            case 44:
                labelCount = 4;
                labels[0] = "\u4e70";
                labels[1] = "\u5356";
                labels[2] = "\u5b8c\u6210";
                break;
            case 53:
                labelCount = 7;
                labels[0] = "\u597d";
                labels[1] = "\u4e0d\u597d";
                labels[2] = "";
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[labelCount], 6, 130, 0);
        for (int labelIndex = 0; labelIndex < 3; labelIndex++) {
            graphics.drawString(labels[labelIndex], 32 + labelIndex * 30, 130, 0);
        }
        graphics.setClip(32 + selectedIndex * 30, 125, 6, 4);
        graphics.drawImage(arrowImage, 32 + selectedIndex * 30, 125, 0);
    }

    private final void checkTriggers() {
        // The shift by 4 floors negative sums, unlike the /16 in checkTileTrigger, so the two tile
        // results can differ there. y is taken 12 px further down than playerY.
        int tileX = playerX + 320 - 128 >> 4;
        int tileY = playerY + 320 - 160 + 12 >> 4;
        // At most five slots are read. The scan stops at the first slot with type 0 or with column
        // 2 not equal to stage, so a stage's slots must come first and be contiguous.
        for (int slot = 0; slot < 5; slot++) {
            if (choiceTable[slot][1] == 0) {
                break;
            }
            if (choiceTable[slot][2] != stage) {
                break;
            }
            switch (choiceTable[slot][1]) {
                case 1:
                    if (tileX == choiceTable[slot][3] && tileY == choiceTable[slot][4]) {
                        battleFlag = 1;
                        runScript();
                    }
                    break;
                case 2:
                    // Type 2 fires only on the four orthogonal neighbours (Manhattan distance 1),
                    // never on the slot's own tile. Several slots may each call runScript in one
                    // pass.
                    if (Math.abs(tileX - choiceTable[slot][3]) + Math.abs(tileY - choiceTable[slot][4]) == 1) {
                        battleFlag = 1;
                        runScript();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final void nextTurnSelect() {
        turnStep = 0;
        stageIndex++;
        int spare = 0;
        int found = 0;
        // found is the first row whose column 0 is above 0. A value of 2 means none remain, and
        // the turn ends in state 126.
        for (found = 0; found < 2; found++) {
            if (battleStats[found][0] > 0) {
                break;
            }
        }
        if (found == 2) {
            menuState = 126;
            nextState = 126;
            return;
        }
        // The next index acts only if it is below 2 and its column 4 is above 0. A target whose
        // column 0 is below 1 is first moved to found.
        if (stageIndex < 2 && allyPos[stageIndex][4] > 0) {
            if (battleStats[actionQueue[stageIndex][1]][0] < 1) {
                actionQueue[stageIndex][1] = found;
            }
            menuState = 21;
            nextState = 21;
            return;
        }
        // Otherwise the round restarts from the first row still above 0, in state 0.
        for (int slot = 0; slot < 2; slot++) {
            if (battleStats[slot][0] > 0) {
                stageIndex = slot;
                break;
            }
        }
        ended = false;
        frameCount = 0;
        menuState = 0;
        nextState = 0;
    }

    private final void nextTurnAction() {
        stageIndex++;
        turnStep = 0;
        frameCount = 0;
        int idx;
        // idx is the first allyPos row with column 4 above 0. A value of 2 means none, which leads
        // to state 127 after accumulateScores.
        for (idx = 0; idx < 2 && allyPos[idx][4] <= 0; idx++) {
        }
        if (idx == 2) {
            menuState = 127;
            nextState = 127;
            accumulateScores();
            return;
        }
        // Only index 1 takes a queued action here, by code 6, 7 or 8. Codes 6 and 7 retarget to
        // idx when the target's column 4 is below 1, and code 7 does so only while
        // equipState[1][2] is 0.
        if (stageIndex == 1 && battleStats[stageIndex][0] > 0) {
            if (actionQueue[stageIndex][0] == 6) {
                if (allyPos[actionQueue[stageIndex][1]][4] < 1) {
                    actionQueue[stageIndex][1] = idx;
                }
                menuState = 6;
                nextState = 6;
                loadTemplate(actionQueue[stageIndex][2]);
                return;
            }
            if (actionQueue[stageIndex][0] == 7) {
                if (equipState[stageIndex][2] == 0 && allyPos[actionQueue[stageIndex][1]][4] < 1) {
                    actionQueue[stageIndex][1] = idx;
                }
                menuState = 7;
                nextState = 7;
                return;
            }
            if (actionQueue[stageIndex][0] == 8) {
                menuState = 8;
                nextState = 8;
                loadTemplate(actionQueue[stageIndex][2]);
                return;
            }
        } else {
            menuState = 125;
            nextState = 125;
        }
    }

    private final void drawCursorBox() {
        // The screen named by returnState is redrawn first so the two-option box overlays it. Its
        // rows are 20 px apart.
        switch (returnState) {
            case 3:
            case 22:
                drawStatusPanel();
                break;
            case 4:
            case 24:
                drawItemList();
                break;
            case 23:
                drawInventoryPanel();
                break;
            default:
                break;
        }
        drawPanelFrame(44, 56, 40, 48);
        graphics.setClip(52, 64, 24, 12);
        graphics.drawImage(arrowImage3, 52, 64, 0);
        graphics.setClip(52, 84, 24, 12);
        graphics.drawImage(arrowImage3, 52, 72, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(50, 62 + cursorRow * 20, 28, 15);
    }

    private final void releaseMapImages() {
        bgImage = null;
        clearImageCache();
    }

    private final void loadMapOne() {
        loadResource("img_m");
        bgImage = decodeImage(0);
        releaseImages();
        frameCounter = 4;
        int[] spriteIds = {3, 5, 8, 16, 0, 7, 4, 11, 6};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        releaseImages();
        eventCount = 8;
        // Rows use battleTable's column layout and end with a -1 row. The flag checks below swap
        // dialog ids or target states before the copy.
        int[][] battleRows = {{8, 2, 8, 3, 16, 153}, {16, 8, 2, 3, 18, 153}, {11, 7, 7, 0, 1, 35}, {4, 14, 6, 0, 0, 44}, {7, 5, 15, 0, 2, 53}, {5, 12, 11, 0, 15, 153}, {3, 17, 17, 0, 14, 153}, {0, 11, 16, 0, 12, 153}, {-1, 0, 0, 0, 0, 0}};
        if (counters[6] > 0) {
            battleRows[7][4] = 13;
            battleRows[7][5] = 139;
        }
        if (!dirty2) {
            battleRows[6][4] = 8;
            battleRows[5][4] = 9;
            battleRows[1][4] = 11;
        }
        if (!mapOneFlag) {
            battleRows[0][4] = 10;
        }
        // arraycopy copies row references, so battleTable's rows become these local arrays, and
        // the writes to row 8 below overwrite this call's terminator row.
        System.arraycopy(battleRows, 0, battleTable, 0, battleRows.length);
        if (dirty2 && battleStats[1][0] == 0) {
            chaserX = -96;
            chaserY = -64;
            chaserStep = 0;
            // In this branch columns 4 and 5 keep the 0s of the replaced terminator. battleTable
            // needs at least ten rows, since the terminator then moves to row 9.
            battleTable[8][0] = 6;
            battleTable[8][1] = 8;
            battleTable[8][2] = 7;
            battleTable[8][3] = 2;
            eventCount = 9;
        } else if (battleStats[1][0] > 0) {
            battleTable[8][0] = 6;
            battleTable[8][1] = 13;
            battleTable[8][2] = 16;
            battleTable[8][3] = 0;
            battleTable[8][4] = 19;
            battleTable[8][5] = 153;
            eventCount = 9;
        }
        // Marks the end again after eventCount may have grown to 9.
        battleTable[eventCount][0] = -1;
        int[][] eventRows = {{1, 16, 0, 9, 11, 1, 16, 32}, {1, 18, 9, 0, 4, 1, 32, 16}, {1, 17, 19, 12, 10, 0, 16, 32}};
        if (dirty2 && battleStats[1][0] == 0) {
            eventRows[2][0] = 0;
        }
        if (!dirty2) {
            eventRows[1][0] = 0;
            eventRows[1][1] = 11;
        }
        if (!mapOneFlag) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 10;
        }
        // Copies eventTable.length rows, so eventTable must have no more than the three rows built
        // here or the copy throws. loadShopMap has the same rule.
        System.arraycopy(eventRows, 0, eventTable, 0, eventTable.length);
        eventTable2[0][0] = -1;
        boardCells[0][0] = -1;
        if (!dirty2) {
            chasing = true;
            chaserX = 16;
            chaserY = 96;
            chaserStep = 0;
        }
    }

    private final void releaseFieldImages() {
        bgImage = null;
        clearImageCache();
    }

    private final void loadFieldMap() {
        loadResource("img_m");
        bgImage = decodeImage(0);
        releaseImages();
        frameCounter = 4;
        int[] spriteIds = {12, 14, 13, 0};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        releaseImages();
        loadPack(0);
        iconImages[25] = decodeImage(2);
        releaseImages();
        eventCount = 4;
        int[][] battleRows = {{0, 2, 17, 0, 7, 153}, {14, 13, 9, 0, 3, 153}, {13, 6, 11, 0, 4, 153}, {12, 9, 4, 0, 4, 153}, {-1, 0, 0, 0, 0, 0}};
        if (!dirty2 && dayCount < 5 && counters[6] < 1) {
            battleRows[0][4] = 5;
            battleRows[0][5] = 136;
        }
        System.arraycopy(battleRows, 0, battleTable, 0, battleRows.length);
        int[][] eventRows;
        // Only two rows are copied, so eventTable rows from 2 on are not written here.
        System.arraycopy(eventRows = new int[][]{{1, 0, 0, 6, 10, 1, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}}, 0, eventTable, 0, eventRows.length);
        eventTable2[0][0] = -1;
        boardCells[0][0] = -1;
    }

    private final void releaseShopImages() {
        bgImage = null;
        clearImageCache();
    }

    private final void loadShopMap() {
        loadResource("img_m");
        bgImage = decodeImage(0);
        releaseImages();
        frameCounter = 4;
        int[] spriteIds = {3, 7, 4, 11, 15, 2, 1};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        releaseImages();
        int[][] battleRows = {{11, 12, 15, 0, 1, 35}, {4, 5, 14, 0, 0, 44}, {7, 8, 5, 0, 2, 53}, {3, 5, 5, 0, 20, 153}, {2, 8, 15, 0, 22, 153}, {15, 13, 8, 0, 21, 153}, {1, 8, 10, 0, 24, 153}, {-1, 0, 0, 0, 0, 0}};
        if (!shopFlag) {
            battleRows[6][4] = 23;
        }
        System.arraycopy(battleRows, 0, battleTable, 0, battleRows.length);
        eventCount = 7;
        battleTable[eventCount][0] = -1;
        int[][] eventRows = {{1, 17, 0, 3, 15, 0, 16, 48}, {1, 17, 9, 19, 7, 0, 16, 16}, {1, 0, 19, 9, 11, 0, 16, 32}};
        // Row 0 is disabled when battleStats[1][0] is 0. Otherwise its column 1 becomes 27 until
        // cutscene is set, then 28 until cursorVisible is set.
        if (battleStats[1][0] == 0) {
            eventRows[0][0] = 0;
        } else if (!cutscene) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 27;
        } else if (!cursorVisible) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 28;
        }
        System.arraycopy(eventRows, 0, eventTable, 0, eventTable.length);
        eventTable2[0][0] = -1;
        boardCells[0][0] = -1;
        if (battleStats[1][0] == 0) {
            chasing = false;
        }
    }

    private final void moveDown2() {
        // exitCount holds direction * 4 + walk step: down 0-3, left 4-7, up 8-11, right 12-15.
        // Each call moves 4 px, so four calls cross one 16-px tile.
        exitCount = (exitCount + 1) % 4;
        playerY += 4;
    }

    private final void moveLeft2() {
        exitCount = (exitCount + 1) % 4 + 4;
        playerX -= 4;
    }

    private final void moveRight2() {
        exitCount = (exitCount + 1) % 4 + 12;
        playerX += 4;
    }

    private final void moveUp2() {
        exitCount = (exitCount + 1) % 4 + 8;
        playerY -= 4;
    }

    private final void drawYesNoPrompt() {
        drawPanelFrame(0, 114, 128, 46);
        String[] labels = new String[2];
        labels[0] = "\u597d";
        labels[1] = "\u4e0d\u597d";
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[0], 6, 130, 0);
        for (int index = 0; index < 2; index++) {
            graphics.drawString(labels[index], 42 + index * 34, 130, 0);
        }
        graphics.setClip(42 + selectedIndex * 34, 125, 6, 4);
        graphics.drawImage(arrowImage, 42 + selectedIndex * 34, 125, 0);
    }
}
