package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCanvas implements PlayerListener {
    private int frameCounter;
    private int cameraX;
    private int animTick2;
    private int stageIndex;
    private int frameCount;
    private boolean battleStarted;
    private boolean ended;
    private boolean paused2;
    private boolean armorEquipped;
    private boolean cursorVisible;
    private boolean dirty2;
    private boolean active;
    private boolean inputEnabled;
    private boolean flashing;
    private boolean chasing;
    private boolean paused;
    boolean dirty;
    public boolean cutscene;
    private boolean autoSave;
    private boolean menuFlag;
    private int tileSize;
    private int cursorX;
    private int cursorY;
    private int fadeStep;
    int gold2;
    private int tradePhase;
    private int animFrame;
    private int tradeCount;
    private int activeCount;
    private int nextState;
    private int activeItems;
    private int savedState;
    private boolean pendingReset;
    private Graphics graphics;
    public boolean exitRequested;
    private int cursorRow;
    private int cursorCol;
    private Image arrowImage;
    private Image bgImage;
    private Image bgImage2;
    private Image bannerImage;
    private Image[] imgSprites;
    private Image[] iconImages;
    private Image imgTileset;
    private Image[] effectImages;
    private Image imgBackground;
    private Image effectImage;
    private Image[] bgImages;
    private Image[] imgAllies;
    private Image cursorImage;
    private Image coinImage;
    private Image hudImage;
    private Image arrowImage2;
    private Image uiImage;
    private Image coinImage2;
    private Image panelImage;
    private Image bgImage3;
    private Image flagImage;
    private Image bulletImage;
    private Image[] imgWeapons;
    private Image bubbleImage;
    private Image heartImage;
    private Image bannerImage2;
    private Image arrowImage3;
    private int[][] equipState;
    public static byte[][] mapData;
    private int[][] eventTable;
    private int baseX;
    private int baseY;
    private int scrollLimit;
    private int enemyCount;
    private int hitCount;
    private int comboCount;
    private int attackValue;
    private int agility;
    private int gold;
    private boolean cameraLocked;
    private int actorFlags;
    private int[][] actorStats;
    private int[] actorHp;
    private int[][] actionQueue;
    private int[][] allyPos;
    private int[][] enemyPos;
    private int[] itemKinds;
    private int[][] bulletPos;
    private int[][] boardCells;
    private int[] itemCount;
    private int[][] monsterTable;
    private int[] itemCodes;
    private int[][] itemChoices;
    private int[] itemList;
    private int lastX;
    private int lastY;
    public Player music;
    private GameMidlet assets = null;
    private PlayerListener playerListener = this;
    public static byte[] mapData2 = null;
    private static int[][] cachedTiles = null;
    private int[] animFrames;
    private int[][] battleStats;
    private int playerX;
    private int playerY;
    private int battleState;
    int animFrame3;
    private int menuState;
    private int encounterTimer;
    private String lastMessage;
    private int[][] battleTable;
    private int eventCount;
    public int stage;
    private int offsetX;
    private int offsetY;

    private final void tickWait() {
        if (fadeStep == 1) {
            if (runScript2()) {
                ++fadeStep;
                return;
            }
        } else if (fadeStep == 3 && runScript2()) {
            fadeStep = 4;
            return;
        }
    }

    private final void advanceBattleStep() {
        // Even fadeSteps start a script and odd fadeSteps wait for runScript2 to report it
        // finished (tickWait and advanceIfReady). The order is template stageIndex + 2, then the
        // action's own template, then the attack animation.
        if (fadeStep == 0) {
            ++fadeStep;
            frameCount = 0;
            loadTemplate(stageIndex + 2);
        } else if (fadeStep == 2) {
            ++fadeStep;
            frameCount = 0;
            loadTemplate(actionQueue[stageIndex][2]);
        } else if (fadeStep == 4) {
            // fadeStep returns to 0 before updateAttackAnimation is called, because that method
            // sets up its number only at step 0.
            fadeStep = 0;
            frameCount = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private final void updateFacing() {
        // Only animTick2 values 1, 2, 5 and 6 map to rows 0 to 3. Any other value keeps the
        // previous row.
        if (animTick2 == 1) {
            cursorRow = 0;
        } else if (animTick2 == 6) {
            cursorRow = 3;
        } else {
            if (animTick2 == 2) {
                cursorRow = 1;
            } else if (animTick2 == 5) {
                cursorRow = 2;
            }
        }
    }

    private static int getItemPrice2(int index) {
        // Valid indexes are 0 to 4. Any other index throws ArrayIndexOutOfBoundsException.
        int[] values = new int[] { 20, 200, 40, 120, 500 };

        return values[index];
    }

    private final void drawPlayerUnits() {
        int error = 0;
        int idk = 0;

        for (int idx = 0; idx < 2; ++idx) {
            // An ally is drawn only when its sprite kind and frame are not -1 and its HP in column
            // 4 is at least 1.
            if (allyPos[idx][3] != -1 && allyPos[idx][4] >= 1 && allyPos[idx][2] != -1) {
                loadSpriteFrame(allyPos[idx][3], allyPos[idx][2]);

                // loadSpriteFrame fills itemKinds. Entries 0 and 1 are the draw offset, 2 and 3
                // are the frame's position in the sheet, and 4 and 5 are its width and height. The
                // frame is centred on the unit's position.
                idk = allyPos[idx][0] - itemKinds[4] / 2 + itemKinds[0];
                error = allyPos[idx][1] - itemKinds[5] / 2 + itemKinds[1];

                graphics.setClip(idk, error, itemKinds[4], itemKinds[5]);
                graphics.drawImage(imgSprites[allyPos[idx][3]], idk - itemKinds[2], error - itemKinds[3], 0);

                // A 24x6 bar is centred on the unit and drawn 6 pixels above the sprite. It
                // compares the current value with the maximum in column 5.
                drawFrame(allyPos[idx][0] - 12, error - 6, 0, allyPos[idx][4], allyPos[idx][5], 24, 6);
            }
        }
    }

    private final void drawNumber(int value, int x, int y, int mode) {
        int digit = 0;

        do {
            graphics.setClip(x - digit * 7, y, 6, 5);
            // Sprite 19 is a strip of 6-pixel glyphs. The digit d sits at offset d * 6, so the
            // image is shifted left by that much under a 6x5 clip. Digits are drawn right to left,
            // 7 pixels apart. For example, 305 puts 5 at x, 0 at x - 7 and 3 at x - 14. Because
            // this is a do-while loop, a value of 0 still draws one digit.
            graphics.drawImage(imgSprites[19], x - (value % 10) * 6 - digit * 7, y, 0);
            ++digit;
        } while ((value /= 10) != 0);

        // After the digits, glyph 11 (mode 2) or glyph 10 (mode 1) is drawn one step further left.
        // Any other mode draws no prefix.
        if (mode == 2) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(imgSprites[19], x - 66 - digit * 7, y, 0);
        } else if (mode == 1) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(imgSprites[19], x - 60 - digit * 7, y, 0);
        }
    }

    private final void advanceIfReady() {
        if (runScript2()) {
            ++fadeStep;
        }
    }

    private final void resetBattleIfIdle() {
        // This has the same hand-off to state 124 as advanceBattleStep, but only while fadeStep is
        // 1.
        if (fadeStep == 1) {
            fadeStep = 0;
            frameCount = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private final void clearSprites() {
        for (int idx = 0; idx < 21; ++idx) {
            imgSprites[idx] = null;
        }
    }

    private final void loadSprites() {
        loadPack(0);

        for (int idx = 0; idx < 20; idx++) {
            imgSprites[idx] = decodeImage(idx);
        }

        // Slot 20 depends on the stage. Stages below 10 use image 21 and stages 10 to 14 use image
        // 20. From stage 15 on, slot 20 is left as it was.
        if (stage < 10) {
            imgSprites[20] = decodeImage(21);
        } else if (stage < 15) {
            imgSprites[20] = decodeImage(20);
        }

        // Once the pack is decoded, the pack buffers are dropped so they can be collected.
        releaseImages();
    }

    private final void drawAttackEffect() {
        // A positive amount uses mode 2 and zero or a negative amount uses mode 1. The magnitude
        // is passed separately because drawNumber expects a value that is not negative.
        int sign = animFrames[2] > 0 ? 2 : 1;
        int amount = animFrames[2] > 0 ? animFrames[2] : -animFrames[2];

        if (actionQueue[stageIndex][0] == 6 || actionQueue[stageIndex][0] == 8) {
            drawNumber(amount, animFrames[0], animFrames[1], sign);
        } else if (actionQueue[stageIndex][0] == 7) {
            // When equipState column 1 is nonzero, the effect covers every living unit on the
            // chosen side, and a number is drawn over each one.
            if (equipState[stageIndex][1] != 0) {
                if (!battleStarted) {
                    if (equipState[stageIndex][2] == 0) {
                        for (int idx = 0; idx < 2; idx++) {
                            if (allyPos[idx][4] >= 1) {
                                drawNumber(amount, allyPos[idx][0], animFrames[1], sign);
                            }
                        }
                    } else {
                        for (int idx = 0; idx < 2; idx++) {
                            if (battleStats[idx][0] >= 1) {
                                drawNumber(amount, enemyPos[idx][0], animFrames[1], sign);
                            }
                        }
                    }
                } else {
                    for (int idx = 0; idx < 2; idx++) {
                        if (battleStats[idx][0] >= 1) {
                            drawNumber(amount, enemyPos[idx][0], animFrames[1], sign);
                        }
                    }
                }
            } else {
                drawNumber(amount, animFrames[0], animFrames[1], sign);
            }
        }
    }

    private final void updateAttackAnimation() {
        int row;
        int col;
        int tmp;

        if (!battleStarted) {
            if (fadeStep == 0) {
                if (actionQueue[stageIndex][0] == 6) {
                    animFrames[0] = allyPos[actionQueue[stageIndex][1]][0];
                    animFrames[1] = allyPos[actionQueue[stageIndex][1]][1] - 10;
                    // Healing is scaled by 100 + randomInt(25, ...) percent and stored as a
                    // negative number. For example, stat 40 with a roll of 10 gives 0 - 40 * 110 /
                    // 100 = -44.
                    animFrames[2] = 0 - battleStats[stageIndex][2] * (100 + randomInt(25, System.currentTimeMillis())) / 100;

                } else if (actionQueue[stageIndex][0] == 7) {
                    if (equipState[stageIndex][2] == 0) {
                        animFrames[0] = allyPos[actionQueue[stageIndex][1]][0];
                        animFrames[1] = allyPos[actionQueue[stageIndex][1]][1] - 10;
                        animFrames[2] = -equipState[stageIndex][3];
                    } else {
                        animFrames[0] = enemyPos[actionQueue[stageIndex][1]][0];
                        animFrames[1] = enemyPos[actionQueue[stageIndex][1]][1] - 10;
                        animFrames[2] = equipState[stageIndex][3];
                    }
                } else if (actionQueue[stageIndex][0] == 8) {
                    animFrames[0] = enemyPos[actionQueue[stageIndex][1]][0];
                    animFrames[1] = enemyPos[actionQueue[stageIndex][1]][1] - 10;
                    animFrames[2] = getItemPrice3(itemChoices[stageIndex][0]) & 0xFF;
                }
            }

            // fadeStep counts the frames of the floating number. Each call raises the number by 4
            // pixels, and the effect is applied only on the fifth call. Callers must reset
            // fadeStep to 0 first, because the start values are set only at step 0.
            fadeStep++;
            animFrames[1] -= 4;
            if (fadeStep == 5) {
                if (actionQueue[stageIndex][0] == 6) {
                    col = 4;
                    row = actionQueue[stageIndex][1];
                    tmp = allyPos[row][col] + animFrames[2];
                    allyPos[row][col] = tmp;
                } else if (actionQueue[stageIndex][0] == 7) {
                    battleStats[stageIndex][1] -= equipState[stageIndex][4];

                    if (equipState[stageIndex][2] != 0) {
                        if (equipState[stageIndex][1] == 0) {
                            row = actionQueue[stageIndex][1];
                            battleStats[row][0] += animFrames[2];
                            battleStats[row][0] = battleStats[row][0] > battleStats[row][6] ? battleStats[row][6] : battleStats[row][0];
                        } else {
                            for (col = 0; col < 2; col++) {
                                if (battleStats[col][0] >= 1) {
                                    battleStats[col][0] += animFrames[2];
                                    battleStats[col][0] = battleStats[col][0] > battleStats[col][6] ? battleStats[col][6] : battleStats[col][0];
                                }
                            }
                        }
                    } else if (equipState[stageIndex][1] != 0) {
                        // This loop adds to every ally's column 4 without checking HP or any cap.
                        for (row = 0; row < 2; row++) {
                            allyPos[row][4] += animFrames[2];
                        }
                    } else {
                        col = 4;
                        row = actionQueue[stageIndex][1];
                        tmp = allyPos[row][col] + animFrames[2];
                        allyPos[row][col] = tmp;
                    }
                } else if (actionQueue[stageIndex][0] == 8) {
                    // high byte: stat index, low byte: amount
                    tmp = getItemPrice3(itemChoices[stageIndex][0]);
                    row = actionQueue[stageIndex][1];

                    if (itemChoices[stageIndex][0] == 4) {
                        enemyPos[row][2] = 0;
                        stageIndex = 1;
                    }

                    // getItemPrice3 packs its result: the high byte picks the battleStats column
                    // to raise and the low byte is the amount. For example, 0x0114 adds 20 to
                    // column 1. Columns 0 and 1 are then capped at their maxima in columns 6 and
                    // 7.
                    battleStats[row][tmp >> 8 & 0xFF] += tmp & 0xFF;
                    battleStats[row][0] = battleStats[row][0] > battleStats[row][6] ? battleStats[row][6] : battleStats[row][0];
                    battleStats[row][1] = battleStats[row][1] > battleStats[row][7] ? battleStats[row][7] : battleStats[row][1];
                }
                finishAction();
                return;
            }
        } else {
            if (fadeStep == 0) {
                animFrames[0] = enemyPos[actionQueue[stageIndex][1]][0];
                animFrames[1] = enemyPos[actionQueue[stageIndex][1]][1];
                // Damage is the square of (power + twice the target's column 9) divided by the
                // target's column 3. For example, power 10 and column 9 equal to 3 give 16, and 16
                // * 16 / 8 = 32 for a column 3 of 8. Column 3 must be nonzero, or this division
                // throws ArithmeticException.
                row = equipState[stageIndex][3] + battleStats[actionQueue[stageIndex][1]][9] * 2;
                animFrames[2] = -row * row / battleStats[actionQueue[stageIndex][1]][3];
            }

            fadeStep++;
            animFrames[1] -= 4;

            if (fadeStep == 5) {
                if (equipState[stageIndex][1] != 0) {
                    for (row = 0; row < 2; row++) {
                        battleStats[row][0] += animFrames[2];
                    }
                } else {
                    battleStats[actionQueue[stageIndex][1]][0] += animFrames[2];
                }

                // Any target at or below 0 is clamped to 0 and switched to sprite frame 4. This
                // check runs after damage and before the next turn is chosen.
                for (row = 0; row < 2; row++) {
                    if (battleStats[row][0] < 1) {
                        battleStats[row][0] = 0;
                        enemyPos[row][2] = 4;
                    }
                }
                nextTurnSelect();
                return;
            }
        }
    }

    private final void drawEnemyUnits() {
        int error = 0;
        int idk = 0;

        for (int idx = 0; idx < 2; ++idx) {
            // Enemy 1 is shown only while flashing and not paused. Enemy 0 is hidden only when its
            // frame is -1.
            if (enemyPos[idx][2] != -1 && (!paused && flashing || idx != 1)) {
                loadSpriteFrame(10 + idx, enemyPos[idx][2]);

                idk = enemyPos[idx][0] - itemKinds[4] / 2 + itemKinds[0];
                error = enemyPos[idx][1] - itemKinds[5] / 2 + itemKinds[1];

                graphics.setClip(idk, error, itemKinds[4], itemKinds[5]);
                graphics.drawImage(imgSprites[10 + idx], idk - itemKinds[2], error - itemKinds[3], 0);

                // During state 6 the acting enemy's bars are hidden.
                if (stageIndex == idx && menuState == 6) {
                    continue;
                }

                drawFrame(enemyPos[idx][0] - 12, error - 6, 0, battleStats[idx][0], battleStats[idx][6], 24, 6);
                drawFrame(enemyPos[idx][0] - 12, error, 1, battleStats[idx][1], battleStats[idx][7], 24, 6);
            }
        }
    }

    private final void dispatchState() {
        switch (menuState) {
            case 5:
                rollEscape();
                break;
            case 6:
                drawTransition();
                break;
            case 7:
                advanceBattleStep();
                break;
            case 8:
                resetBattleIfIdle();
                break;
            case 21:
                updateSequence();
                break;
            case 124:
                updateAttackAnimation();
                break;
            case 125:
                assignEnemyActions();
                break;
            case 128:
                enterMenu();
                break;
            case 129:
                // Falling through to default has no effect.
                exitMenu();
            default:
                break;
        }
    }

    private final void checkTileChange() {
        // A step is counted only when the player sits exactly on the 16-pixel grid (Y offset by
        // 12) and has moved since the last count. Ten counted steps set battleState to 4.
        // encounterTimer is not cleared here.
        if (playerX % 16 == 0 && (playerY + 12) % 16 == 0 && (playerX != lastX || playerY != lastY)) {
            encounterTimer++;

            lastX = playerX;
            lastY = playerY;

            if (encounterTimer >= 10) {
                battleState = 4;

                handleAction(-1, 0);
                runStateHandlers(3, 4);
            }
        }
    }

    private final void assignEnemyActions() {
        for (int idx = 0; idx < 2; ++idx) {
            if (allyPos[idx][4] >= 1) {
                int roll = randomInt(99, System.currentTimeMillis() * 100L);
                int kind = allyPos[idx][3];
                int slot = 0;

                // The getItemRange values are cumulative thresholds. The slot advances until the
                // roll falls below one, so each kind's table must end above the largest possible
                // roll.
                while (roll >= getItemRange(kind, slot)) {
                    ++slot;
                }

                equipState[idx][0] = getItemEffect(kind, slot);
                equipState[idx][1] = getEquipSlot(equipState[idx][0]);
                equipState[idx][2] = 0;
                equipState[idx][3] = getItemStat(kind, slot);

                actionQueue[idx][0] = 7;

                // The unit aims at the target roll % 2. If that target has no HP left in column 0,
                // it aims at the other one.
                if (battleStats[roll % 2][0] > 0) {
                    actionQueue[idx][1] = roll % 2;
                } else {
                    actionQueue[idx][1] = (roll + 1) % 2;
                }
            }
        }

        // The turn starts with the first unit that still has HP. If neither has any, stageIndex
        // keeps its previous value.
        for (int idx = 0; idx < 2; ++idx) {
            if (allyPos[idx][4] > 0) {
                stageIndex = idx;
                break;
            }
        }

        menuState = 21;
        nextState = 21;
        battleStarted = true;
    }

    private final void drawMapLayer() {
        graphics.setClip(0, 0, 128, 160);

        for (int idx = 0; idx < eventCount; ++idx) {
            // The value 255 marks an empty entry that is skipped. The value -1 ends the list, and
            // nothing after it is drawn.
            if (battleTable[idx][0] != 255) {
                if (battleTable[idx][0] == -1) {
                    return;
                }

                // Tile coordinates become screen coordinates here. For example, tile (20, 20) with
                // zero offsets lands at (128, 152).
                graphics.drawImage(iconImages[battleTable[idx][0]], battleTable[idx][1] * 16 - 320 + 128 + offsetX,
                        battleTable[idx][2] * 16 - 320 + 160 + offsetY - 8, 0);
            }
        }
    }

    private void drawPanelFrame(int x, int y, int w, int h) {
        int cols = w / 16;
        int rows = h / 16;

        // This is a nine-slice panel built from 16-pixel cells of imgTileset. The cells are
        // top-left 0, top 16, top-right 32, bottom-left 48, bottom 64, bottom-right 80, centre 96,
        // left 112 and right 128. w and h should be multiples of 16.
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(imgTileset, x - 0, y, 0);

        if (w > 32) {
            // This loop draws cols - 1 cells, one more than the interior. The right and bottom
            // pieces are drawn afterwards and cover the extra cell, so keep this drawing order.
            for (int idx = 0; idx < cols - 1; idx++) {
                graphics.setClip(x + 16 + idx * 16, y, 16, 16);
                graphics.drawImage(imgTileset, x + 16 + idx * 16 - 16, y, 0);
            }
        }

        graphics.setClip(x + w - 16, y, 16, 16);
        graphics.drawImage(imgTileset, x + w - 16 - 32, y, 0);

        if (h > 32) {
            for (int idx = 0; idx < rows - 1; idx++) {
                graphics.setClip(x, y + 16 + idx * 16, 16, 16);
                graphics.drawImage(imgTileset, x - 112, y + 16 + idx * 16, 0);

                if (w > 32) {
                    for (int jdx = 0; jdx < cols - 1; jdx++) {
                        graphics.setClip(x + 16 + jdx * 16, y + 16 + idx * 16, 16, 16);
                        graphics.drawImage(imgTileset, x + 16 + jdx * 16 - 96, y + 16 + idx * 16, 0);
                    }
                }

                graphics.setClip(x + w - 16, y + 16 + idx * 16, 16, 16);
                graphics.drawImage(imgTileset, x + w - 16 - 128, y + 16 + idx * 16, 0);
            }
        }

        graphics.setClip(x, y + h - 16, 16, 16);
        graphics.drawImage(imgTileset, x - 48, y + h - 16, 0);

        if (w > 32) {
            for (int idx = 0; idx < cols - 1; idx++) {
                graphics.setClip(x + 16 + idx * 16, y + h - 16, 16, 16);
                graphics.drawImage(imgTileset, x + 16 + idx * 16 - 64, y + h - 16, 0);
            }
        }

        graphics.setClip(x + w - 16, y + h - 16, 16, 16);
        graphics.drawImage(imgTileset, x + w - 16 - 80, y + h - 16, 0);
    }

    private static void releaseImages() {
        // This clears the shared static buffers for every instance and then asks for garbage
        // collection.
        mapData2 = null;
        cachedTiles = null;
        System.gc();
    }

    private final void updateEvents() {
        refreshState();

        // A pending reset is used once. The next state is read from column 5 of the current
        // battleTable entry.
        if (pendingReset) {
            pendingReset = false;
            nextState = menuState = battleTable[animFrame][5];

            // The two-sided trade states start with 2 active entries, and the single-choice states
            // start with 1.
            if (menuState == 35 || menuState == 44) {
                tradeCount = 0;
                activeCount = 2;
            } else if (menuState == 53 || menuState == 136) {
                tradeCount = 0;
                activeCount = 1;
            }

            if (battleTable[animFrame][0] == 3 && stage == 2 && dirty2) {
                ended = true;

                eventTable[0][0] = 1;
                battleTable[0][4] = 16;
            }
        }
    }

    private final void releaseMenuImages() {
        hudImage = null;
        imgTileset = null;
        uiImage = null;
        imgBackground = null;
        bgImage3 = null;
        bubbleImage = null;
        bulletImage = null;
        heartImage = null;
        panelImage = null;
        arrowImage = null;
        arrowImage3 = null;
        coinImage = null;
        arrowImage2 = null;
        flagImage = null;
        imgWeapons[0] = null;
        imgWeapons[1] = null;
        cursorImage = null;
        coinImage2 = null;
        bannerImage = null;
    }

    private final void loadMenuImages() {
        loadResource("c");
        // A new two-slot array is created on every load, so older weapon images are no longer
        // reachable through imgWeapons.
        imgWeapons = new Image[2];
        hudImage = decodeImage(0);
        imgTileset = decodeImage(1);
        uiImage = decodeImage(2);
        imgBackground = decodeImage(3);
        bgImage3 = decodeImage(4);
        bubbleImage = decodeImage(5);
        bannerImage2 = decodeImage(6);
        bulletImage = decodeImage(7);
        heartImage = decodeImage(8);
        panelImage = decodeImage(9);
        arrowImage = decodeImage(10);
        arrowImage3 = decodeImage(11);
        coinImage = decodeImage(12);
        arrowImage2 = decodeImage(13);
        flagImage = decodeImage(14);
        imgWeapons[0] = decodeImage(15);
        imgWeapons[1] = decodeImage(16);
        cursorImage = decodeImage(17);
        coinImage2 = decodeImage(18);
        bannerImage = decodeImage(19);
        releaseImages();
    }

    private final void dispatchScene() {
        switch (menuState) {
            case 15:
                drawCursor();
                break;
            case 16:
                drawHelpScreen();
                break;
            case 20:
                drawSelectMenu();
                break;
            case 21:
                drawInventoryList();
                break;
            case 22:
                drawStatusPanel();
                break;
            case 23:
                drawInventoryPanel();
                break;
            case 24:
                drawItemList();
                break;
            case 25:
                drawSideMenu();
                break;
            case 26:
                drawCursorBox();
                break;
            case 27:
                drawTradeList();
                break;
            case 28:
                showDescription();
                break;
            case 29:
                refreshItemInfo();
                break;
            case 30:
                refreshItemView();
                break;
            case 34:
                drawOverlay2();
                break;
            case 35:
            case 44:
            case 53:
                drawChoiceBar();
                break;
            case 38:
            case 41:
                drawItemMenu();
                break;
            case 39:
            case 42:
                showItemDetail();
                break;
            case 40:
            case 43:
                drawFooter();
                break;
            case 47:
            case 50:
                drawSellPanel();
                break;
            case 48:
            case 51:
                drawSellScreen();
                break;
            case 49:
            case 52:
                drawStatusFrame();
                break;
            case 55:
                drawHud();
                break;
            case 56:
                reloadLevel();
                break;
            case 57:
                refreshScreen();
                break;
            case 58:
                drawFade();
                break;
            case 60:
                drawEmptyMessage();
                break;
            case 136:
                drawYesNoPrompt();
                break;
            case 138:
                showTitle();
                break;
            case 140:
                drawItemIcon();
                break;
            case 141:
                drawSaveSuccess();
                break;
            case 142:
                drawLoadError();
            default:
                break;
        }
    }

    private final void dispatchChapter() {
        switch (stage) {
            case 1:
                releaseFieldMap();
                break;
            case 2:
                releaseMapImages();
                break;
            case 3:
                releaseShopImages();
                break;
            case 4:
                releaseStage8Images();
                break;
            case 5:
                releaseStage9Images();
                break;
            case 6:
                releaseStage10Image();
                break;
            case 7:
                releaseStage5Images();
                break;
            case 8:
                releaseStage6Images();
                break;
            case 9:
                releaseStage7Images();
                break;
            case 10:
                clearStageImages();
                break;
            case 11:
                clearSpriteImages();
                break;
            case 12:
                releaseStage2Image();
                break;
            case 13:
                releaseStage3Image();
                break;
            case 14:
                releaseStage4Image();
                break;
            case 15:
                releaseImages2();
                break;
            case 16:
                releaseStage1Image();
                break;
            default:
                break;
        }
        System.gc();
    }

    private final void loadChapter() {
        // the stage number is kept in the upper 16 bits
        stage = actorFlags >> 16;

        loadResource("map");

        // Map indexes start at 0, while stage numbers start at 1.
        loadMap(stage - 1);

        releaseImages();

        // Each case here is paired with a release method in dispatchChapter. Keep the two switches
        // in step when adding a stage.
        switch (stage) {
            case 1:
                loadFieldMap();
                break;
            case 2:
                loadMapOne();
                break;
            case 3:
                loadShopMap();
                break;
            case 4:
                enterStage8();
                break;
            case 5:
                enterStage9();
                break;
            case 6:
                enterStage10();
                break;
            case 7:
                enterStage5();
                break;
            case 8:
                enterStage6();
                break;
            case 9:
                enterStage7();
                break;
            case 10:
                enterStage22();
                break;
            case 11:
                enterStage12();
                break;
            case 12:
                enterStage2();
                break;
            case 13:
                enterStage3();
                break;
            case 14:
                enterStage4();
                break;
            case 15:
                loadImages();
                break;
            case 16:
                enterStage1();
                break;
            default:
                break;
        }

        checkTrigger();
    }

    private final void dispatchSubState() {
        switch (menuState) {
            case 12:
                beginRound();
                break;
            case 13:
                onSaveResult();
                break;
            case 14:
                initGame();
                break;
            case 31:
                useItem();
                break;
            case 32:
                equipItem();
                break;
            case 33:
                useItem2();
                break;
            case 36:
                initItemList();
                break;
            case 37:
                buildSellList();
                break;
            case 40:
                updateTrade();
                break;
            case 43:
                tradeItem();
                break;
            case 45:
                initBuyList();
                break;
            case 46:
                initSellList();
                break;
            case 49:
                updateBuyItem();
                break;
            case 52:
                updateSellItem();
                break;
            case 54:
                tryPayFee();
                break;
            case 55:
                resetTimerFlag();
                break;
            case 56:
                checkReset();
                break;
            case 57:
                updateEvent();
                break;
            case 58:
                updateStateCheck();
                break;
            case 59:
                unlockGate();
                break;
            case 137:
                activateUnit();
                break;
            case 138:
                resetView();
                break;
            case 139:
                deactivateUnit();
                break;
            case 140:
                updateEvents();
                break;
            case 153:
                cursorX = playerX;
                cursorY = playerY;

                updateAtPosition(cursorX, cursorY);
                checkAtPosition(cursorX, cursorY);

                updateAnimation();

                checkNpcTriggers();
                break;
            default:
                break;
        }

        // These run on every frame after the state handler, whatever the menuState is.
        checkTriggers();

        if (stage == 9) {
            updateBoardMarks();
        }

        advanceActors();
        // Steps toward an encounter are counted only in stages 4 to 14, and never in stage 9.
        if (3 < stage && stage < 15) {
            if (stage != 9) {
                checkTileChange();
            }
        }
    }

    private final void drawCursor() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(coinImage2, 0, 0, 0);
        // Each row of the cursor is 17 pixels below the one before, starting at y = 26.
        graphics.fillRect(9, 26 + cursorRow * 17, 3, 3);
    }
}
