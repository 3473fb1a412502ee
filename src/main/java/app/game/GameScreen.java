package app.game;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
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
    private int[] flags;
    private boolean battleStarted;
    private boolean inBattle;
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
    public boolean soundOn;
    private boolean cutscene;
    private boolean gamepadActive;
    private int tileSize;
    private int escapeAttempts;
    private int cursorX;
    private int cursorY;
    private int fadeStep;
    int gold2;
    private int tradePhase;
    private int animFrame;
    private int tradeCount;
    private int activeCount;
    private int coins;
    private int nextState;
    private int activeItems;
    private int colCount;
    private int rowCount;
    private int countB;
    private boolean pendingReset;
    public Font font;
    private Graphics graphics;
    public boolean exitRequested;
    private int cursorRow;
    private int camX;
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

    private int delayCounter;
    private int animTick;
    private int fadeValue;


    private int[][] equipState;

    /**
     * Static, so the 20x20 map is shared by every GameScreen and outlives any one instance.
     */
    public static byte[][] mapData = new byte[20][20];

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
    private int[][] exitPos;
    private int[] keyState;

    private int lastX;
    private int lastY;
    public Player music;


    private PA assets = null;
    /**
     * Points at this screen itself; getListener hands it out.
     */
    private PlayerListener playerListener = this;

    private boolean visited[][];
    private int itemCount2;
    private int[][] eventTable2;

    public static byte[] mapData2 = null;

    /**
     * Static, so cached tiles persist across GameScreen instances.
     */
    private static int[][] cachedTiles = null;
    private static int tileCount;
    private int lives;
    private int[] animFrames;
    private int[][] battleStats;
    private boolean animating;

    private int facing;
    private int[] itemCounts;
    private int exitCount;
    private int[] counters;
    private int playerX;
    private int playerY;

    private int encounterTimer;

    private short[] script;

    int animFrame3;
    private int battleFlag;
    private String message2;

    private int actionTimer;
    private int menuState;
    private int returnState;
    private int battleState;
    private String message;
    private int messageLength;
    private String label;
    private String lastMessage;

    private int hpMax;
    private int combo;
    private int damageDone;
    private int[][] battleTable;
    private int eventCount;
    public int stage;
    private int animFrame2;
    private int dayCount;
    private int[][] choiceTable;
    private int hitMask;
    private int offsetX;
    private int offsetY;

    public GameScreen(PA app) {
        soundOn = false;
        this.keyState = new int[2];
        this.choiceTable = new int[5][5];

        this.battleTable = new int[10][6];
        this.eventTable2 = new int[4][5];
        this.visited = new boolean[8][4];
        this.eventTable = new int[3][8];
        this.boardCells = new int[9][2];
        this.itemCount = new int[2];
        this.monsterTable = new int[4][5];
        this.actorStats = new int[2][4];
        this.itemCounts = new int[16];
        this.actorHp = new int[16];
        this.counters = new int[8];
        this.exitPos = new int[2][2];
        this.itemCodes = new int[8];
        this.bulletPos = new int[2][2];
        iconImages = new Image[26];
        imgSprites = new Image[21];
        this.enemyPos = new int[2][3];
        this.allyPos = new int[2][6];
        this.animFrames = new int[3];
        this.actionQueue = new int[2][3];
        this.equipState = new int[2][5];
        this.itemKinds = new int[6];
        // Opcode stream that runScript2 reads through frameCount.
        this.flags = new int[121];
        this.script = new short[]{20, 0, 16, 21, 22, 5, 1, 30, 0,
                    2, 2, 13, 16, 28, 45, 20, 16, 10, 21, 32, 31, 0, 2, 2, 13, 16, 30, 0, 1, 2, 10, 2, 28, 31, 0, 1, 2, 10, 2, 34, 33, 9, 2,
                    20, 26, 3, 21, 32, 35, 4, 1, 30, 0, 1, 6, 7, 12, 28, 31, 0, 1, 6, 7, 12, 48, 9, 12, 34, 33, 9, 11,
                    20, 29, 3, 21, 40, 1, 39, 20, 32, 7, 21, 50, 22, 49, 22, 9, 9, 1, 0, 56, 22, 0, 56, 22, 1, 56, 22, 2, 56, 22, 1, 56, 22, 2, 56, 22, 0, 50, 22, 49, 22, 9, 7, 1, 0,
                    20, 39, 3, 21, 44, 54, 1, 49, 24, 9, 11, 11, 4, 48, 9, 8, 54, 0,
                    49, 23, 9, 8, 10, 0, 56, 23, 0, 56, 23, 1, 56, 23, 2, 56, 23, 3, 56, 23, 0, 50, 23, 55, 0,
                    48, 9, 13, 48, 9, 12, 20, 42, 2, 21, 43, 0, 50, 22, 50, 24, 41, 2, 7, 8, 8,
                    20, 44, 12, 21, 30, 0, 1, 3, 9, 11, 28, 31, 0, 1, 3, 9, 11, 20, 56, 23, 21, 28, 31, 0, 1, 3, 9, 11, 25, 6, 1, 22,
                    7, 1, 20, 79, 6, 21, 30, 0, 1, 2, 6, 8, 28, 31, 0, 1, 2, 6, 8, 23, 7, 1, 20, 85, 2, 21, 55, 1,
                    20, 87, 34, 21, 23, 5, 1, 45, 32, 46, 10, 30, 0, 1, 1, 9, 6, 28, 49, 25, 10, 6,
                    2, 0, 31, 0, 1, 1, 9, 6, 20, 121, 2, 21, 39, 50, 25, 40,
                    2, 38, 34, 33, 10, 5, 20, 123, 7, 21, 47, 32, 30, 0, 1, 2, 13, 17, 28, 31, 0, 1, 2, 13, 17, 34, 33, 14, 16,
                    20, 130, 24, 21, 32, 43, 1, 30, 0, 1, 15, 9, 13, 30, 0, 1, 15, 10, 13, 28, 31, 0, 1, 15, 9, 13, 31, 0, 1, 15, 10, 13,
                    20, 154, 5, 21, 41, 16, 9,
                    18, 8, 48, 9, 7,
                    20, 159, 29, 21, 49, 19, 10, 18, -1, 0, 51, 19, 1, 10, 9, 29,
                    20, 188, 3, 21, 26, 48, 16, 7, 48, 16, 3, 48, 13, 3, 48, 13, 1, 50, 19, 41, 12, 8, 18, 8, 30, 0, 1, 14, 3, 2, 30, 0, 1, 14, 4, 2, 28, 31, 0, 1, 14, 3, 2, 31, 0, 1, 14, 4, 2, 34, 33, 2, 2,
                    20, 191, 2, 21, 40, 4, 50, 20, 49, 20, 14, 4, 4, 0, 52, 14, 5, 20, 193, 1, 21, 48, 4, 2, 48, 12, 4,
                    20, 194, 6, 21, 49, 21, 13, 3, 12, 0, 27,
                    20, 200, 6, 21, 48, 9, 4, 48, 10, 4, 20, 206, 11, 21, 54, 1, 49, 24, 14, 4, 11, 0, 56, 24, 0, 56, 24, 1, 56, 24, 2, 56, 24, 3, 56, 24, 0, 50, 24, 55, 1, 56, 20, 1, 56, 20, 2, 56, 20, 1, 56, 20, 2, 56, 20, 1, 56, 20, 0, 53, 1, 44, 57,
                    20, 217, 2, 21, 48, 14, 4, 20, 219, 3, 21, 40, 4, 50, 20, 49, 20, 14, 4, 4, 0,
                    20, 222, 2, 21, 48, 13, 5, 48, 16, 5, 53, 0, 58};
        this.assets = app;
        this.soundOn = true;
        this.encounterTimer = 1;
        // Runs last, after the tables, the script and assets are set, so state 0 starts with them
        // in place.
        runStateHandlers(0, this.encounterTimer);
    }

    // Fills a rectangle with a translucent ARGB4444 color, one pixel row at a time.
    private final void drawSolidRect(int x, int y, int width, int height, int color, int alpha) {
        // Puts alpha in the top 4 bits and keeps only the low 12 bits of color. Example: alpha 8
        // with color 0xF00 gives 0x8F00. Alpha above 15 is cut off by the short cast below.
        int color4 = (alpha << 12) + (color & 4095);
        // One row of pixels is enough, since the same buffer is drawn once per row.
        short[] pixels = new short[width];
        for (int i = 0; i < width; i++) {
            pixels[i] = (short) color4;
        }
        // Resets the clip to the full 128x160 screen so a clip left by earlier drawing does not
        // cut the rectangle.
        graphics.setClip(0, 0, 128, 160);
        for (int i2 = 0; i2 < height; i2++) {
            // Format 4444 matches the packed value, and the true argument makes the alpha bits
            // take effect.
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, x, y + i2, width, 1, 0, 4444);
        }


    }

    /**
     * Draws the credit lines in white over a black full screen.
     */
    private final void drawCredits() {
        String[] texts = {"\u6E38\u620F\u540D\u79F0", "\u5251\u7F18", "\u53D1\u884C\u516C\u53F8", "\u793A\u4F8B\u53D1\u884C", "\u5BA2\u670D\u7535\u8BDD", "000-00000000", "\u5BA2\u670D\u90AE\u7BB1", "service@publisher.example", "\u5F00\u53D1\u516C\u53F8", "\u793A\u4F8B\u5DE5\u4F5C\u5BA4", "\u7F51\u5740", "www.developer.example"};
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(16777215);
        // Each entry takes a 20-pixel row, scrolled up by cursorRow rows. Example: with cursorRow
        // 2, entry 2 lands at y = 3, and entries 0 and 1 fall above the screen.
        for (int x = 0; x < texts.length; x++) {
            graphics.drawString(texts[x], 3, ((x - this.cursorRow) * 20) + 3, 0);
        }
    }

    static PlayerListener getListener(GameScreen instance) {
        return instance.playerListener;
    }

    static String getMessage(GameScreen instance) {
        return instance.message2;
    }

    static int getAnimTick(GameScreen instance) {
        return instance.animTick;
    }

    private final void showTitle() {
        drawMessage();
        // Resets the clip after drawMessage so the icon is not cut off by a clip left from earlier
        // drawing.
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[0], 6, 130, 0);
    }

    private final void resetView() {
        updateEvent();
    }

    /**
     * Counterpart of deactivateUnit: sets counters[6] to 1 and raises itemCount2 by one. menuState
     * and nextState are always set to the same value.
     */
    private final void activateUnit() {
        counters[6] = 1;
        itemCount2++;
        battleTable[0][4] = 7;
        battleTable[0][5] = 153;
        setMessage(getDialogText(6));
        menuState = 138;
        nextState = 138;
    }

    /**
     * Undoes the counters[6] and itemCount2 changes made by activateUnit, and also adds 200 gold
     * and one day.
     */
    private final void deactivateUnit() {
        gold += 200;
        counters[6] = 0;
        itemCount2--;
        menuState = 153;
        nextState = 153;
        battleTable[7][4] = 12;
        battleTable[7][5] = 153;
        dayCount++;
    }

    // Runs queued opcodes from flags; an opcode with high byte 1 chains to the next one,
    // and -1 marks the end of the sequence.
    private final boolean runScript2() {
        boolean more = true;
        int x = 0;
        int y = 0;
        int width = 0;
        int color = 0;
        while (more) {
            // Reads flags with frameCount as a cursor. Every operand read below also advances it,
            // so the cursor ends just past the last opcode handled and the next call resumes
            // there.
            int opcode = this.flags[frameCount];
            frameCount++;
            if (opcode == -1) {
                return true;
            }
            // A high byte of 1 keeps the loop going to the next opcode. Any other high byte ends
            // the call after this opcode and returns false, and only -1 returns true. Example:
            // 0x0104 runs opcode 4 and continues, while 0x0004 runs it and stops.
            int high = opcode >> 8;
            more = high == 1;
            int low = opcode & 255;
            switch (low) {
                // Opcode 1 takes seven operands in this order: id, side, mode, frame, offX, offY,
                // size. It draws sprite id over one or both targets.
                case 1: {
                    int id = this.flags[frameCount];
                    frameCount++;
                    int side = this.flags[frameCount];
                    frameCount++;
                    int mode = this.flags[frameCount];
                    frameCount++;
                    int frame = this.flags[frameCount];
                    frameCount++;
                    int offX = this.flags[frameCount];
                    frameCount++;
                    int offY = this.flags[frameCount];
                    frameCount++;
                    int size = this.flags[frameCount];
                    frameCount++;
                    // A row whose x is -1 is skipped when drawing, so every branch below either
                    // fills or marks both rows.
                    int[][] targets = new int[2][2];
                    // battleStarted swaps sides. Without it, mode 0 picks enemies and mode 1 picks
                    // allies; with it, mode 0 picks allies and mode 1 picks enemies. A nonzero
                    // side takes both slots and skips any whose hit points are below 1
                    // (battleStats[i][0] for enemies, allyPos[i][4] for allies). Side 0 takes a
                    // single slot.
                    if (!battleStarted) {
                        if (side != 0) {
                            if (mode == 0) {
                                int i = 0;
                                while (i < 2) {
                                    if (battleStats[i][0] < 1) {
                                        targets[i][0] = -1;
                                    } else {
                                        targets[i][0] = enemyPos[i][0];
                                        targets[i][1] = enemyPos[i][1];
                                    }
                                    i++;
                                }
                            } else {
                                int i2 = 0;
                                while (i2 < 2) {
                                    if (allyPos[i2][4] < 1) {
                                        targets[i2][0] = -1;
                                    } else {
                                        targets[i2][0] = allyPos[i2][0];
                                        targets[i2][1] = allyPos[i2][1];
                                    }
                                    i2++;
                                }
                            }
                        } else if (mode == 0) {
                            // Here size 0 picks the slot in actionQueue[stageIndex][1], and any
                            // other size picks slot stageIndex.
                            if (size == 0) {
                                targets[0][0] = enemyPos[actionQueue[stageIndex][1]][0];
                                targets[0][1] = enemyPos[actionQueue[stageIndex][1]][1];
                                targets[1][0] = -1;
                            } else {
                                targets[0][0] = enemyPos[stageIndex][0];
                                targets[0][1] = enemyPos[stageIndex][1];
                                targets[1][0] = -1;
                            }
                        } else {
                            targets[0][0] = allyPos[actionQueue[stageIndex][1]][0];
                            targets[0][1] = allyPos[actionQueue[stageIndex][1]][1];
                            targets[1][0] = -1;
                        }
                    } else if (side != 0) {
                        if (mode == 0) {
                            int i3 = 0;
                            while (i3 < 2) {
                                if (allyPos[i3][4] < 1) {
                                    targets[i3][0] = -1;
                                } else {
                                    targets[i3][0] = allyPos[i3][0];
                                    targets[i3][1] = allyPos[i3][1];
                                }
                                i3++;
                            }
                        } else {
                            int i4 = 0;
                            while (i4 < 2) {
                                if (battleStats[i4][0] < 1) {
                                    targets[i4][0] = -1;
                                } else {
                                    targets[i4][0] = enemyPos[i4][0];
                                    targets[i4][1] = enemyPos[i4][1];
                                }
                                i4++;
                            }
                        }
                    } else if (mode == 0) {
                        // In this branch only size 1 picks slot stageIndex; every other size picks
                        // actionQueue[stageIndex][1].
                        if (size == 1) {
                            targets[0][0] = allyPos[stageIndex][0];
                            targets[0][1] = allyPos[stageIndex][1];
                            targets[1][0] = -1;
                        } else {
                            targets[0][0] = allyPos[actionQueue[stageIndex][1]][0];
                            targets[0][1] = allyPos[actionQueue[stageIndex][1]][1];
                            targets[1][0] = -1;
                        }
                    } else {
                        targets[0][0] = enemyPos[actionQueue[stageIndex][1]][0];
                        targets[0][1] = enemyPos[actionQueue[stageIndex][1]][1];
                        targets[1][0] = -1;
                    }
                    // After loadSpriteFrame, itemKinds[2] and [3] are read as the frame's offset
                    // in the image, and itemKinds[4] and [5] as its width and height.
                    loadSpriteFrame(id, frame);
                    for (int k = 0; k < 2; k++) {
                        if (targets[k][0] != -1) {
                            int width2 = itemKinds[4];
                            int height = itemKinds[5];
                            // Centres the frame on the target, then applies the offsets. The clip
                            // lets only this frame's rectangle of the image show. Example: a
                            // target at (64, 80) with a 16x24 frame and offY -4 gives a clip at
                            // (56, 64).
                            int dx = targets[k][0] - (width2 / 2);
                            int dx2 = dx + offX;
                            int dy = targets[k][1] - (height / 2);
                            int dy2 = dy + offY;
                            graphics.setClip(dx2, dy2, width2, height);
                            graphics.drawImage(imgSprites[id], dx2 - itemKinds[2], dy2 - itemKinds[3], 0);
                        }
                    }
                    break;
                }
                // Unknown opcodes read no operands, so the cursor moves past only the opcode word.
                default: {
                    break;
                }
                // Opcode 4 takes three operands: side, mode, frame. It stores frame into slot [2]
                // of the chosen units, with the same battleStarted side swap as opcode 1.
                case 4: {
                    int side2 = this.flags[frameCount];
                    frameCount++;
                    int mode2 = this.flags[frameCount];
                    frameCount++;
                    int frame2 = this.flags[frameCount];
                    frameCount++;
                    if (battleStarted) {
                        if (side2 == 0) {
                            if (mode2 == 0) {
                                allyPos[stageIndex][2] = frame2;
                            } else {
                                enemyPos[actionQueue[stageIndex][1]][2] = frame2;
                            }
                        } else if (mode2 == 0) {
                            allyPos[0][2] = frame2;
                            allyPos[1][2] = frame2;
                        } else {
                            enemyPos[0][2] = frame2;
                            enemyPos[1][2] = frame2;
                        }
                    } else if (side2 == 0) {
                        if (mode2 == 0) {
                            enemyPos[stageIndex][2] = frame2;
                        } else {
                            allyPos[actionQueue[stageIndex][1]][2] = frame2;
                        }
                    } else if (mode2 == 0) {
                        enemyPos[0][2] = frame2;
                        enemyPos[1][2] = frame2;
                    } else {
                        allyPos[0][2] = frame2;
                        allyPos[1][2] = frame2;
                    }
                    break;
                }
                // Saves the acting unit's position in lastX/lastY, then moves it to 20 pixels
                // below the spot centred over its target. loadSpriteFrame runs first because the
                // move uses itemKinds[4] and [5]. lastX/lastY hold only one position, so opcode 6
                // must run before another opcode 5 or the first saved position is lost.
                case 5: {
                    if (battleStarted) {
                        lastX = allyPos[stageIndex][0];
                        lastY = allyPos[stageIndex][1];
                        loadSpriteFrame(allyPos[stageIndex][3], allyPos[stageIndex][2]);
                        allyPos[stageIndex][0] = enemyPos[actionQueue[stageIndex][1]][0] - (itemKinds[4] / 2);
                        allyPos[stageIndex][1] = (enemyPos[actionQueue[stageIndex][1]][1] - (itemKinds[5] / 2)) + 20;
                    } else {
                        lastX = enemyPos[stageIndex][0];
                        lastY = enemyPos[stageIndex][1];
                        loadSpriteFrame(10 + stageIndex, enemyPos[stageIndex][2]);
                        enemyPos[stageIndex][0] = allyPos[actionQueue[stageIndex][1]][0] - (itemKinds[4] / 2);
                        enemyPos[stageIndex][1] = (allyPos[actionQueue[stageIndex][1]][1] - (itemKinds[5] / 2)) + 20;
                    }
                    break;
                }
                // Puts the acting unit back where opcode 5 found it.
                case 6: {
                    if (battleStarted) {
                        allyPos[stageIndex][0] = lastX;
                        allyPos[stageIndex][1] = lastY;
                    } else {
                        enemyPos[stageIndex][0] = lastX;
                        enemyPos[stageIndex][1] = lastY;
                    }
                    break;
                }
                case 7: {
                    if (!battleStarted) {
                        // Shifts the target 2 pixels down on an even animFrame2 and up on an odd
                        // one. The shifts cancel only when successive calls alternate parity. Does
                        // nothing once battleStarted is set.
                        allyPos[actionQueue[stageIndex][1]][1] = allyPos[actionQueue[stageIndex][1]][1] + (((animFrame2 % 2) == 0 ? 1 : -1) * 2);
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        return false;
    }



}
