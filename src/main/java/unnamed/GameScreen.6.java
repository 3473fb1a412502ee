package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that turns key presses into moves through paired menuState/nextState codes;
 * most transitions set both to the same value. battleStats rows 0 and 1 are the two party rows:
 * [0] is a value capped by [6], and [1] is a spendable pool drawn against [7].
 */
public final class GameScreen extends FullCanvas implements PlayerListener {
    private int lastX;
    private int lastY;
    private int animTick2;
    private int stageIndex;
    private int[] animFrames;
    private boolean loaded;
    private boolean inBattle;
    private boolean active;
    private boolean inputEnabled;
    private boolean flashing;
    private boolean paused;
    boolean running;
    public boolean finished;
    private int tileSize;
    int animFrame3;
    private int tradeCount;
    private int activeCount;
    private int coins;
    private int nextState;
    private Graphics graphics;
    public boolean exitRequested;
    private int cursorRow;
    private int camX;
    private int cursorCol;
    private Image arrowImage;
    private Image backgroundImage;
    private Image[] iconImages;
    private Image[] imgWeapons;
    private Image bubbleImage;
    private int delayCounter;
    private int[][] equipState;
    public static byte[][] mapData;
    private int gold;
    private boolean cameraLocked;
    private int[][] actionQueue;
    private int[] itemKinds;
    private int[][] bulletPos;
    private int[] itemCodes;
    private int[][] exitPos;
    private int mapOffsetX;
    private int mapOffsetY;
    private PA audio = null;
    private PlayerListener listener = this;
    private boolean[][] visited;
    private int itemCount2;
    private int[][] eventTable;
    private static int[][] sharedTable = null;
    private static int sharedIndex;
    private int lives;
    private int[] itemCounts;
    private int[][] battleStats;
    private boolean animating;
    private int facing;
    private int[] frameOrder;
    private int exitCount;
    private int[] counters;
    private int playerX;
    private int playerY;
    private int encounterTimer;
    int tick;
    private int battleFlag;
    private int actionTimer;
    private int menuState;
    private int returnState;
    private int stepCount;
    private String message;
    public int stage;
    private int animFrame2;

    private final void tryPayFee() {
        // Same as gold >= 100, so the fee never takes gold below zero.
        if (this.gold > 99) {
            this.gold -= 100;
            this.battleStats[0][0] = this.battleStats[0][6];
            this.battleStats[0][1] = this.battleStats[0][7];
            // The second row is restored only while flashing is set.
            if (this.flashing) {
                this.battleStats[1][0] = this.battleStats[1][6];
                this.battleStats[1][1] = this.battleStats[1][7];
            }
            this.menuState = 56;
            this.nextState = 56;
        } else {
            // On failure gold and stats are untouched, and menuState and nextState get different
            // codes.
            this.setMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
            this.menuState = 55;
            this.nextState = 140;
        }
    }

    private final void drawStatusPanel() {
        this.drawPanelFrame(4, 8, 120, 112);
        this.drawPlayerSprite(0, 0);
        this.graphics.setClip(42, 14, 60, 12);
        // The bubble strip shows one 12-pixel row, picked by tradeCount.
        this.graphics.drawImage(this.bubbleImage, 42, 14 - this.tradeCount * 12, 0);
        // Shown one higher than stored, so 0 reads as 1.
        this.drawNumber(this.battleStats[this.tradeCount][9] + 1, 108, 18, 8, 8, 0, 0);
        // The top of the panel follows tradeCount, while the skill list below follows stageIndex.
        this.drawFrame(42, 34, 1, this.battleStats[this.tradeCount][1], this.battleStats[this.tradeCount][7], 50, 6);
        this.drawNumber(this.battleStats[this.tradeCount][1], 72, 26, 8, 8, 1, 2);
        this.drawNumber(this.battleStats[this.tradeCount][7], 108, 26, 8, 8, 1, 0);
        // one 12-pixel row of the weapon strip per entry
        for (int i = 0; i < this.battleStats[this.stageIndex][4]; ++i) {
            this.graphics.setClip(40, 32 + i * 12 + 8, 48, 12);
            // Drawn at y = 40 - i*12 inside a clip at 40 + i*12, so strip row i lands in list slot
            // i.
            this.graphics.drawImage(this.imgWeapons[this.stageIndex], 40, 32 + i * 12 + 8 - i * 12, 0);
        }
        // The clip sits 12 pixels right of the image origin, showing a 4x6 window that shifts 0 to
        // 3 pixels left as animFrame2 runs; it rests on the selected row.
        this.graphics.setClip(34 - this.animFrame2 % 4, 32 + this.bulletPos[this.stageIndex][0] * 12 + 8 + 3, 4, 6);
        this.graphics.drawImage(this.arrowImage, 22 - this.animFrame2 % 4, 32 + this.bulletPos[this.stageIndex][0] * 12 + 8 + 3, 0);
    }

    private final void showDescription() {
        // The panel is drawn first so the text box sits over it.
        this.drawStatusPanel();
        this.message = GameScreen.skillDescription(this.stageIndex, this.bulletPos[this.stageIndex][0]);
        this.drawMessageText();
    }

    private final void useItem() {
        int targetType = 0;
        int cost = 0;
        // Bits 4..7 of the skill flags give the target type. Type 0 cannot be used from here and
        // drops to state 34; type 1 hits the single row in bulletPos[stageIndex][1], and any other
        // type hits both rows.
        targetType = (GameScreen.skillFlags(this.stageIndex, this.bulletPos[this.stageIndex][0]) >> 4) & 0xF;
        if (targetType > 0) {
            cost = GameScreen.price(this.stageIndex, this.bulletPos[this.stageIndex][0]);
            // A cost equal to the whole pool is allowed and leaves it at 0.
            if (cost <= this.battleStats[this.stageIndex][1]) {
                this.battleStats[this.stageIndex][1] -= cost;
                final int amount = GameScreen.attrChg(this.stageIndex, this.bulletPos[this.stageIndex][0]);
                if (targetType == 1) {
                    this.battleStats[this.bulletPos[this.stageIndex][1]][0] += amount;
                } else {
                    this.battleStats[0][0] += amount;
                    this.battleStats[1][0] += amount;
                }
                // Clamps both rows, not just the target, to their caps. A value of 40 with 30
                // added and a cap of 50 ends at 50.
                for (int i2 = 0; i2 < 2; ++i2) {
                    if (this.battleStats[i2][0] > this.battleStats[i2][6]) {
                        this.battleStats[i2][0] = this.battleStats[i2][6];
                    }
                }
                this.menuState = 22;
                this.nextState = 22;
                this.cursorRow = 0;
                this.tradeCount = this.stageIndex;
                // Last index of the current actor's list.
                this.camX = this.battleStats[this.stageIndex][4] - 1;
                if (this.battleStats[1][0] > 0) {
                    this.activeCount = 1;
                } else {
                    this.activeCount = 0;
                }
                this.resetPointsA();
            } else {
                this.menuState = 34;
                this.nextState = 34;
            }
        } else {
            this.menuState = 34;
            this.nextState = 34;
        }
    }

    /**
     * Assumes iconImages has at least 26 slots; dropping the references lets the images be
     * collected.
     */
    private final void releaseIcons() {
        for (int i = 0; i < 26; ++i) {
            if (this.iconImages[i] != null) {
                this.iconImages[i] = null;
            }
        }
    }

    /**
     * Each frame is six consecutive ints, and the 42-int buffer holds at most seven frames. Frame
     * 2 reads array[12..17]. Tables shorter than 42 leave the rest zero, so frames past a sprite's
     * table, and unknown sprite numbers, give six zeros. A frame above 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final void loadSpriteFrame(final int sprite, final int frame) {
        final int offset = frame * 6;
        final int[] array = new int[42];
        switch (sprite) {
            case 0: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 18, 16, 0, 0, 18, 0, 18, 16, 0, 0, 0, 0, 18, 16, 0, 0, 18, 0, 18, 16 }, 0, array, 0, 24);
                break;
            }
            case 1: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 29, 30, 0, 0, 29, 0, 29, 30, 0, 0, 58, 0, 29, 30, 0, 0, 29, 0, 29, 30 }, 0, array, 0, 24);
                break;
            }
            case 2: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 19, 21, 0, 0, 19, 0, 19, 21, 0, 0, 0, 0, 19, 21, 0, 0, 19, 0, 19, 21 }, 0, array, 0, 24);
                break;
            }
            case 3: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 25, 37, 0, 0, 25, 0, 25, 37, 0, 0, 0, 0, 25, 37, 0, 0, 25, 0, 25, 37 }, 0, array, 0, 24);
                break;
            }
            case 4: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 32, 30, 0, 0, 32, 0, 33, 30, 0, 0, 65, 0, 32, 30, 0, 0, 32, 0, 33, 30 }, 0, array, 0, 24);
                break;
            }
            case 5: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 16, 16, 0, 0, 16, 0, 21, 21, 0, 0, 0, 21, 32, 27, 0, 0, 85, 0, 38, 37, 0, 0, 37, 0, 48, 22, 0, 0, 33, 22, 48, 22 }, 0, array, 0, 36);
                break;
            }
            case 6: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 31, 27, 0, 0, 31, 0, 24, 27, 0, 0, 55, 0, 22, 27 }, 0, array, 0, 18);
                break;
            }
            case 7: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 25, 26, 0, 0, 25, 0, 26, 26, 0, 0, 51, 0, 29, 26, 0, 0, 82, 0, 30, 26, 0, 0, 112, 0, 32, 26 }, 0, array, 0, 30);
                break;
            }
            case 8: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 19, 19, 0, 0, 0, 19, 16, 14, 0, 0, 0, 32, 16, 16, 0, 0, 19, 0, 11, 12, 0, 0, 19, 12, 18, 26, 0, 0, 37, 0, 31, 48, 0, 0, 68, 0, 33, 48 }, 0, array, 0, 42);
                break;
            }
            case 9: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 26, 64, 0, 0, 32, 0, 32, 32, 0, 0, 64, 0, 32, 32, 0, 0, 32, 32, 32, 32 }, 0, array, 0, 24);
                break;
            }
            case 10: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 17, 40, 6, 0, 18, 0, 31, 40, 9, 0, 50, 0, 36, 40, 0, 0, 86, 0, 22, 40, 0, 0, 109, 15, 18, 23 }, 0, array, 0, 30);
                break;
            }
            case 11: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 16, 35, 5, 0, 16, 0, 28, 35, 0, 0, 45, 0, 22, 35, -5, 0, 67, 0, 26, 35, 0, 0, 95, 11, 13, 22 }, 0, array, 0, 30);
                break;
            }
            case 12: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 12, 35, 0, 0, 12, 0, 12, 35 }, 0, array, 0, 12);
                break;
            }
            case 13: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 29, 37, 0, 0, 29, 0, 29, 37 }, 0, array, 0, 12);
                break;
            }
        }
        this.itemKinds[0] = array[offset];
        this.itemKinds[1] = array[offset + 1];
        this.itemKinds[2] = array[offset + 2];
        this.itemKinds[3] = array[offset + 3];
        this.itemKinds[4] = array[offset + 4];
        this.itemKinds[5] = array[offset + 5];
    }

    private final void drawMessageText() {
        this.drawPanelFrame(0, 93, 128, 67);
        // Resets the clip left by the status panel so the text is not cut off.
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.setColor(2359308);
        int start = 0;
        int end = 0;
        int line = 0;
        // six characters per line, 17 pixels apart
        while (true) {
            // Ends each chunk at six characters or at the end of the text. A 14-character message
            // draws 0-6, 6-12 and 12-14 at y 101, 118 and 135. An empty message draws one empty
            // string and returns.
            end = ((end + 6 < this.message.length()) ? (end + 6) : this.message.length());
            this.graphics.drawString(this.message.substring(start, end), 8, 101 + line * 17, 0);
            start = end;
            if (end == this.message.length()) {
                return;
            }
            ++line;
        }
    }

    /**
     * Opening without create throws when a store is absent, and the empty catch then skips every
     * later step. Each of "img_pk" and "img_over" adds one life only if every store before it
     * opened.
     */
    private final void checkSaveRecords() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("pa", false);
            // Exit is requested only when "pa" holds exactly two records.
            if (openRecordStore.getNumRecords() == 2) {
                this.exitRequested = true;
            }
            openRecordStore.closeRecordStore();
            final RecordStore openRecordStore2 = RecordStore.openRecordStore("img_pk", false);
            ++this.lives;
            openRecordStore2.closeRecordStore();
            final RecordStore openRecordStore3 = RecordStore.openRecordStore("img_over", false);
            ++this.lives;
            openRecordStore3.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not intersect: x1=0, w1=10,
     * x2=10 gives 10 > 10, false.
     */
    private static boolean intersects(final int x1, final int y1, final int x2, final int y2, final int w1, final int h1, final int w2, final int h2) {
        return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
    }

    // the first press turns the player, the next ones step if the tile is passable
    private final void moveDown() {
        // exitCount pairs a facing with a step: 0/1 down, 4/5 left, 8/9 up, 12/13 right. Only a
        // press made while it already holds the even code moves; any other value, including the
        // odd code left by a step, is just reset.
        if (this.exitCount != 0) {
            this.exitCount = 0;
            this.facing = 0;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 28) / 16][(this.playerX + 320 - 128) / 16] < this.tileSize) {
            this.animating = true;
            this.playerY += 4;
            this.exitCount = 1;
            this.facing = 0;
        }
    }

    private final void moveLeft() {
        if (this.exitCount != 4) {
            this.exitCount = 4;
            this.facing = 1;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16][(this.playerX + 320 - 128) / 16 - 1] < this.tileSize) {
            this.animating = true;
            this.playerX -= 4;
            this.exitCount = 5;
            this.facing = 1;
        }
    }

    private final void moveRight() {
        if (this.exitCount != 12) {
            this.exitCount = 12;
            this.facing = 3;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16][(this.playerX + 320 - 128) / 16 + 1] < this.tileSize) {
            this.animating = true;
            this.playerX += 4;
            this.exitCount = 13;
            this.facing = 3;
        }
    }

    private final void moveUp() {
        if (this.exitCount != 8) {
            this.exitCount = 8;
            this.facing = 2;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16 - 1][(this.playerX + 320 - 128) / 16] < this.tileSize) {
            this.animating = true;
            this.playerY -= 4;
            this.exitCount = 9;
            this.facing = 2;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // updateMenu clears this flag while it runs, so keys arriving mid-update are dropped.
        if (!this.inputEnabled) {
            return;
        }
        this.animTick2 = this.getGameAction(keyCode);
        // soft keys are mapped to -22 (left) and -21 (right)
        if (keyCode == -6) {
            this.delayCounter = -22;
        }
        else if (keyCode == -7) {
            this.delayCounter = -21;
        }
        else {
            this.delayCounter = keyCode;
        }
        // encounterTimer picks the handler; values other than 3 to 6 fall through to the general
        // dispatch.
        if (this.encounterTimer == 3) {
            if (this.battleFlag == 1) {
                this.updateSubState();
            }
            else {
                this.dispatchState2();
            }
            return;
        }
        if (this.encounterTimer == 4) {
            this.handleConfirmKey();
            return;
        }
        if (this.encounterTimer == 5) {
            this.resetTransition();
            return;
        }
        if (this.encounterTimer == 6) {
            this.handleBackKey();
            return;
        }
        this.dispatchState2();
    }

    protected final void keyReleased(final int keyCode) {
        // A value none of the handlers test for, so a release clears both the game action and the
        // raw key.
        this.delayCounter = 16777215;
        this.animTick2 = 16777215;
        if (this.encounterTimer == 5 && this.stageIndex == 4) {
            this.actionTimer = 0;
        }
    }

    private final void handleBackKey() {
        // Handlers accept 22 and 21 as well as the mapped -22 and -21.
        if (this.delayCounter != -22 && this.delayCounter != 22) {
            if ((this.delayCounter == -21 || this.delayCounter == 21)
                    && (this.menuState == 162 || this.menuState == 163 || this.menuState == 164)) {
                this.menuState = 12;
            }
        }
        else if (this.menuState == 162 || this.menuState == 163) {
            this.menuState = 161;
        }
    }

    private final void handleConfirmKey() {
        // updateMenu runs after every branch, so fire and soft keys reach it even when no cursor
        // moved.
        switch (this.nextState) {
            case 2:
            case 9: {
                this.moveCursor2();
                break;
            }
            case 1: {
                this.moveSelectionUpWrap2();
                break;
            }
            case 3: {
                this.moveSelectionUpWrap();
                // Keeps the highlighted skill in bulletPos so the arrow and description follow the
                // cursor.
                this.bulletPos[this.stageIndex][0] = this.cursorRow;
                break;
            }
            case 13:
            case 15: {
                this.moveSelectionUpWrap();
                break;
            }
            case 4: {
                if (this.active) {
                    this.moveSelectionUp();
                    // cursorCol remembers the row so a refused item (state 11) can return the
                    // cursor to it.
                    this.exitPos[this.stageIndex][0] = this.itemCodes[this.cursorRow];
                    this.cursorCol = this.cursorRow;
                }
                break;
            }
            case 10: {
                this.moveSelectionLeftWrap();
                break;
            }
        }
        this.updateMenu();
    }

    private final void moveCursor2() {
        // Game actions are Canvas constants: RIGHT (5) and LEFT (2) move the target within
        // coins..activeCount, clamping at both ends.
        switch (this.animTick2) {
            case 5: {
                ++this.tradeCount;
                if (this.tradeCount > this.activeCount) {
                    this.tradeCount = this.activeCount;
                    break;
                }
                break;
            }
            case 2: {
                --this.tradeCount;
                if (this.tradeCount < this.coins) {
                    this.tradeCount = this.coins;
                    break;
                }
                break;
            }
        }
    }

    private final void updateMenu() {
        this.inputEnabled = false;
        // FIRE (8) or the left soft key confirms; nothing is confirmed unless active is set.
        if (this.animTick2 == 8 || this.delayCounter == -22 || this.delayCounter == 22) {
            if (this.active) {
                switch (this.nextState) {
                    case 0: {
                        this.cursorRow = 0;
                        // If neither row is above zero, stageIndex keeps its old value.
                        for (int i = 0; i < 2; ++i) {
                            if (this.battleStats[i][0] > 0) {
                                this.stageIndex = i;
                                break;
                            }
                        }
                        this.menuState = 1;
                        this.nextState = 1;
                        break;
                    }
                    case 1: {
                        this.tradeCount = 0;
                        // Command rows map to states 2 to 5 in order.
                        this.menuState = 2 + this.cursorRow;
                        this.nextState = this.menuState;
                        if (this.stageIndex == 0) {
                            this.resetPointsA();
                        }
                        if (this.stageIndex == 0) {
                            this.resetPointsB();
                        }
                        switch (this.menuState) {
                            case 3: {
                                this.camX = this.battleStats[this.stageIndex][4] - 1;
                                this.tradeCount = this.stageIndex;
                                this.cursorRow = 0;
                                break;
                            }
                            case 4: {
                                this.cursorRow = 0;
                                this.cursorCol = 0;
                                this.camX = this.itemCount2 - 1;
                                this.buildShopIndex();
                                break;
                            }
                            case 5: {
                                if (this.inBattle) {
                                    this.menuState = 1;
                                    this.nextState = 1;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.countActive();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Queue slots: [0] action state, [1] target, [2] template for
                        // loadTemplate.
                        this.actionQueue[this.stageIndex][0] = 6;
                        this.actionQueue[this.stageIndex][1] = this.tradeCount;
                        this.actionQueue[this.stageIndex][2] = this.stageIndex;
                        ++this.stageIndex;
                        // Row 1 chooses next only if it is still above zero.
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            break;
                        }
                        // Once both rows have chosen, play starts from the first living row,
                        // taking its queued action code as the new state and loading the template
                        // stored in slot 2.
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadTemplate(this.actionQueue[this.stageIndex][2]);
                        break;
                    }
                    case 3: {
                        if (this.stageIndex == 0) {
                            // Skill ids start at 9 for row 0 and 11 for row 1.
                            this.equipState[this.stageIndex][0] = 9 + this.cursorRow;
                        } else {
                            this.equipState[this.stageIndex][0] = 11 + this.cursorRow;
                        }
                        // packed skill flags: target type in the high nibble
                        this.equipState[this.stageIndex][2] = GameScreen.skillFlags(this.stageIndex, this.cursorRow) >> 4;
                        // The shift distance comes from the field set just above, so this line
                        // must follow it. With flags 0x12 the stored type is 1, bits 4..7 give 1,
                        // and 0 is stored. With flags 0x03 the type is 0, the low nibble 3 is
                        // read, and 2 is stored.
                        this.equipState[this.stageIndex][1] = (GameScreen.skillFlags(this.stageIndex, this.cursorRow) >> this.equipState[this.stageIndex][2] * 4) & 0xF;
                        --this.equipState[this.stageIndex][1];
                        this.equipState[this.stageIndex][3] = GameScreen.attrChg(this.stageIndex, this.cursorRow);
                        if (this.equipState[this.stageIndex][2] == 0) {
                            // Only untargeted entries scale by the pool cap, as a percentage times
                            // three with integer truncation. Amount 10 and cap 50 give 10*50*3/100
                            // = 15, while amount 1 and cap 30 give 0.
                            this.equipState[this.stageIndex][3] = this.equipState[this.stageIndex][3] * this.battleStats[this.stageIndex][7] * 3 / 100;
                        }
                        this.equipState[this.stageIndex][4] = GameScreen.price(this.stageIndex, this.cursorRow);
                        // A price above the pool goes to state 12, and the back key there restores
                        // the skill list.
                        if (this.equipState[this.stageIndex][4] > this.battleStats[this.stageIndex][1]) {
                            this.menuState = 12;
                            this.nextState = 12;
                            break;
                        }
                        this.menuState = 13;
                        this.nextState = 13;
                        this.cursorRow = 0;
                        this.camX = 1;
                        // returnState tells the back key in states 13 and 15 which list to reopen.
                        this.returnState = 3;
                        break;
                    }
                    case 4: {
                        // Item codes above 4 are refused outright.
                        if (this.exitPos[this.stageIndex][0] > 4) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        this.cursorRow = 0;
                        this.camX = 1;
                        this.menuState = 15;
                        this.nextState = 15;
                        this.returnState = 4;
                        break;
                    }
                    case 15: {
                        if (this.cursorRow == 0) {
                            this.tradeCount = 0;
                            // A second target is offered only while flashing is set and paused is
                            // not.
                            if (!this.paused && this.flashing) {
                                this.activeCount = 1;
                            }
                            else {
                                this.activeCount = 0;
                            }
                            this.menuState = 10;
                            this.nextState = 10;
                            break;
                        }
                        if (this.cursorRow == 1) {
                            this.menuState = 16;
                            this.nextState = 16;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        final int stateMask = getSlotMask(this.exitPos[this.stageIndex][0]);
                        // Minus binds tighter than >>, so the shift is 12 - tradeCount*4. Target 0
                        // reads bits 12..15 of the mask and target 1 reads bits 8..11. A zero
                        // nibble means the item cannot go to that target.
                        final int storedDepth = (stateMask >> 12 - this.tradeCount * 4) & 0xF;
                        if (storedDepth == 0) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        // Item code 4 goes only to a row whose value is down to zero or less;
                        // codes below 4 go only to rows still above zero.
                        if (this.exitPos[this.stageIndex][0] == 4 && this.battleStats[this.tradeCount][0] > 0) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        if (this.exitPos[this.stageIndex][0] < 4 && this.battleStats[this.tradeCount][0] < 1) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        this.actionQueue[this.stageIndex][0] = 8;
                        this.actionQueue[this.stageIndex][1] = this.tradeCount;
                        this.actionQueue[this.stageIndex][2] = 20;
                        // The item leaves the count when the action is queued, not when it runs.
                        // Once a kind reaches zero, the number of listed kinds drops by one.
                        --this.counters[this.exitPos[this.stageIndex][0]];
                        if (this.counters[this.exitPos[this.stageIndex][0]] == 0) {
                            --this.itemCount2;
                        }
                        ++this.stageIndex;
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            this.cursorRow = 0;
                            this.tradeCount = 0;
                            break;
                        }
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadTemplate(this.actionQueue[this.stageIndex][2]);
                        this.cursorRow = 0;
                        this.tradeCount = 0;
                        break;
                    }
                    case 9: {
                        this.actionQueue[this.stageIndex][0] = 7;
                        this.actionQueue[this.stageIndex][1] = this.tradeCount;
                        this.actionQueue[this.stageIndex][2] = this.equipState[this.stageIndex][0];
                        ++this.stageIndex;
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            this.cursorRow = 0;
                            this.tradeCount = 0;
                            // The next actor's skill list opens at its first row.
                            this.bulletPos[this.stageIndex][0] = 0;
                            break;
                        }
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadTemplate(this.actionQueue[this.stageIndex][2]);
                        this.cursorRow = 0;
                        this.tradeCount = 0;
                        this.bulletPos[this.stageIndex][0] = 0;
                        break;
                    }
                    case 13: {
                        if (this.cursorRow == 0) {
                            this.activeCount = 1;
                            if (this.equipState[this.stageIndex][2] != 0) {
                                // Walks from row 1 down to row 0, so tradeCount and coins end on
                                // the lowest living row and activeCount loses one per downed row.
                                // With one row left, activeCount is set to that row's index, so
                                // the range coins..activeCount holds just that row; with both
                                // alive it is 0..1.
                                for (int i = 1; i >= 0; --i) {
                                    if (this.battleStats[i][0] < 1) {
                                        --this.activeCount;
                                    }
                                    else {
                                        this.tradeCount = i;
                                        this.coins = i;
                                    }
                                }
                                if (this.activeCount == 0) {
                                    this.activeCount = this.tradeCount;
                                }
                            }
                            else {
                                this.countActive();
                            }
                            this.menuState = 9;
                            this.nextState = 9;
                            break;
                        }
                        if (this.cursorRow == 1) {
                            this.menuState = 14;
                            this.nextState = 14;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else if (this.delayCounter == -21 || this.delayCounter == 21) {
            switch (this.menuState) {
                case 2:
                case 3:
                case 4: {
                    this.active = true;
                    this.menuState = 1;
                    this.nextState = 1;
                    break;
                }
                case 11: {
                    // Restores the row saved when the item was highlighted.
                    this.cursorRow = this.cursorCol;
                    this.camX = this.itemCount2 - 1;
                    this.menuState = 4;
                    this.nextState = 4;
                    break;
                }
                case 12: {
                    this.camX = this.battleStats[this.stageIndex][4] - 1;
                    this.tradeCount = this.stageIndex;
                    this.cursorRow = this.bulletPos[this.stageIndex][0];
                    this.menuState = 3;
                    this.nextState = 3;
                    break;
                }
                case 9: {
                    this.tradeCount = this.stageIndex;
                    this.menuState = 13;
                    this.nextState = 13;
                    break;
                }
                case 14: {
                    this.menuState = 13;
                    this.nextState = 13;
                    break;
                }
                case 13: {
                    this.cursorRow = this.bulletPos[this.stageIndex][0];
                    this.camX = this.battleStats[this.stageIndex][4] - 1;
                    this.tradeCount = this.stageIndex;
                    this.menuState = this.returnState;
                    this.nextState = this.menuState;
                    break;
                }
                case 10: {
                    this.menuState = 15;
                    this.nextState = 15;
                    break;
                }
                case 15: {
                    this.cursorRow = this.exitPos[this.stageIndex][0];
                    this.camX = this.itemCount2 - 1;
                    this.menuState = this.returnState;
                    this.nextState = this.menuState;
                    break;
                }
                case 16: {
                    this.menuState = 15;
                    this.nextState = 15;
                    break;
                }
                case 127: {
                    this.menuState = 128;
                    this.nextState = 128;
                    break;
                }
                case 126: {
                    this.menuState = 129;
                    this.nextState = 129;
                    break;
                }
                case 122: {
                    this.menuState = 128;
                    this.nextState = 128;
                    break;
                }
                case 123: {
                    // Steps the turn past both party rows before moving on.
                    this.stageIndex = 2;
                    this.nextTurnAction();
                    break;
                }
            }
        }
        this.inputEnabled = true;
    }

    private final void checkLockKey() {
        // DOWN (6), FIRE (8) or the left soft key locks the camera.
        if (this.animTick2 == 6 || this.animTick2 == 8 || this.delayCounter == -22 || this.delayCounter == 22) {
            this.cameraLocked = true;
        }
    }

    private final void handleFieldMenuKey() {
        // Short-circuit order matters: a tile trigger takes the key first, then an item pickup,
        // and the menu opens only if neither used it.
        if ((this.animTick2 == 8 || this.delayCounter == -22 || this.delayCounter == 22) && !this.checkTileTrigger() && !this.checkItemPickup()) {
            this.menuState = 20;
            this.nextState = 20;
            this.cursorRow = 0;
            this.camX = 4;
        }
        // The right soft key opens the field menu without checking triggers or pickups.
        if (this.delayCounter == -21 || this.delayCounter == 21) {
            this.menuState = 20;
            this.nextState = 20;
            this.cursorRow = 0;
            this.camX = 4;
        }
    }

}
