package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A full-screen canvas that also receives Player events through PlayerListener.
 */
public final class GameScreen extends FullCanvas implements PlayerListener {

    // Copies the script for the given template into flags.
    private final void loadTemplate(int n) {
        // flags must be at least as long as the chosen template, or arraycopy throws. Only the
        // template's length is written, so older entries past its -1 stay as they were. A number
        // outside 0 to 20 leaves flags unchanged.
        switch (n) {
            case 0: {
                int[] template;
                System.arraycopy(template = new int[]{5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 1: {
                int[] template;
                System.arraycopy(template = new int[]{5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 2: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 3: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 4: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 5: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 6: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 7: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 8: {
                int[] template;
                System.arraycopy(template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 9: {
                int[] template;
                System.arraycopy(template = new int[]{1, 13, 0, 1, 1, 16, -16, 0, 1, 13, 0, 1, 1, 0, 0, 0, 1, 13, 0, 1, 0,
                        -16, 16, 0, 4, 0, 1, -1, 4, 0, 1, 0, 4, 0, 1, -1, 4, 0, 1, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 10: {
                int[] template;
                System.arraycopy(template = new int[]{1, 12, 0, 1, 0, 0, -45, 0, 257, 12, 0, 1, 0, 0, -45, 0, 257, 12, 0,
                        1, 0, -18, -30, 0, 1, 12, 0, 1, 0, 18, -30, 0, 257, 12, 0, 1, 1, 0, -45, 0, 257, 12, 0, 1,
                        1, -18, -30, 0, 1, 12, 0, 1, 1, 18, -30, 0, 257, 12, 0, 1, 1, 0, -35, 0, 257, 12, 0, 1, 1,
                        -18, -20, 0, 1, 12, 0, 1, 1, 18, -20, 0, 257, 12, 0, 1, 1, 0, -25, 0, 257, 12, 0, 1, 1, -18,
                        -10, 0, 1, 12, 0, 1, 1, 18, -10, 0, 4, 0, 1, -1, 4, 0, 1, 0, 4, 0, 1, -1, 4, 0, 1, 0, -1},
                        0, this.flags, 0, template.length);
                return;
            }
            case 11: {
                int[] template;
                System.arraycopy(template = new int[]{257, 6, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 257, 6, 0, 0, 1, 0, 0, 0, 4,
                        0, 0, 2, 257, 6, 0, 0, 2, 0, 0, 0, 4, 0, 0, 3, 260, 0, 0, 0, 1, 6, 0, 0, 0, 0, 0, 0, 1, 6,
                        0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 12: {
                int[] template;
                System.arraycopy(template = new int[]{257, 8, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 8, 0, 1, 1, 0, 0, 0, 1, 8,
                        0, 1, 2, 0, 0, 0, 1, 8, 0, 1, 3, 0, 22, 0, 1, 8, 0, 1, 4, 0, 8, 0, 1, 8, 0, 1, 5, 0, 0, 0,
                        1, 8, 0, 1, 6, 0, 0, 0, 1, 8, 0, 1, 5, 0, 0, 0, 1, 8, 0, 1, 6, 0, 0, 0, 1, 8, 0, 1, 5, 0, 0,
                        0, 1, 8, 0, 1, 6, 0, 0, 0, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 13: {
                int[] template;
                System.arraycopy(template = new int[]{257, 7, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 7, 0, 1, 1, 0, 0, 0, 1, 7,
                        0, 1, 0, 0, 0, 0, 1, 7, 0, 1, 1, 0, 0, 0, 1, 7, 0, 1, 0, 0, 0, 0, 1, 7, 0, 1, 1, 0, 0, 0, 1,
                        7, 0, 1, 2, 0, 3, 0, 1, 7, 0, 1, 3, 0, 3, 0, 1, 7, 0, 1, 4, 0, 3, 0, 1, 7, 0, 1, 2, 0, 3, 0,
                        1, 7, 0, 1, 3, 0, 3, 0, 1, 7, 0, 1, 4, 0, 3, 0, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 14: {
                int[] template;
                System.arraycopy(template = new int[]{257, 5, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 5, 0, 0, 0, 0, -40, 1, 1,
                        5, 0, 0, 0, 0, -50, 1, 1, 5, 1, 1, 0, 0, 0, 0, 1, 5, 1, 1, 0, 0, 8, 0, 1, 5, 1, 1, 1, 0, 6,
                        0, 1, 5, 1, 1, 2, 0, 3, 0, 1, 5, 1, 1, 3, 0, -2, 0, 1, 5, 1, 1, 4, 0, -10, 0, 1, 5, 1, 1, 5,
                        0, -12, 0, 4, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 15: {
                int[] template;
                System.arraycopy(template = new int[]{257, 8, 1, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 8, 1, 1, 5, 0, -24, 0, 1,
                        8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0, -8, 0, 1, 8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0,
                        -8, 0, 1, 8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0, -8, 0, 4, 0, 0, 0, -1}, 0, this.flags, 0,
                        template.length);
                return;
            }
            case 16: {
                int[] template;
                System.arraycopy(template = new int[]{257, 6, 1, 0, 0, 0, 0, 0, 4, 0, 0, 1, 257, 6, 1, 0, 1, 0, 0, 0, 4,
                        0, 0, 2, 257, 6, 1, 0, 2, 0, 0, 0, 4, 0, 0, 3, 260, 0, 0, 0, 1, 6, 1, 0, 0, 0, 0, 0, 1, 6,
                        1, 0, 1, 0, 0, 0, 1, 6, 1, 0, 2, 0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 17: {
                int[] template;
                System.arraycopy(template = new int[]{257, 9, 0, 1, 0, 0, -32, 0, 4, 0, 0, 1, 0, 1, 9, 0, 1, 0, 0, -32, 0,
                        0, 1, 9, 0, 1, 0, 0, -32, 0, 0, 1, 9, 0, 1, 0, 0, -32, 0, 4, 0, 0, 0, -1}, 0, this.flags, 0,
                        template.length);
                return;
            }
            case 18: {
                int[] template;
                System.arraycopy(template = new int[]{257, 9, 0, 1, 1, 0, 0, 0, 4, 0, 0, 1, 1, 9, 0, 1, 2, 0, 0, 0, 1, 9,
                        0, 1, 3, 0, 0, 0, 1, 9, 0, 1, 1, 0, 0, 0, 1, 9, 0, 1, 2, 0, 0, 0, 1, 9, 0, 1, 3, 0, 0, 0, 4,
                        0, 0, 0, -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 19: {
                int[] template;
                System.arraycopy(template = new int[]{257, 9, 1, 1, 0, 0, -32, 0, 4, 1, 0, 1, 0, 1, 9, 1, 1, 0, 0, -32, 0,
                        0, 1, 9, 1, 1, 0, 0, -32, 0, 1, 9, 1, 1, 2, 0, 0, 0, 1, 9, 1, 1, 3, 0, 0, 0, 1, 9, 1, 1, 1,
                        0, 0, 0, 1, 9, 1, 1, 2, 0, 0, 0, 1, 9, 1, 1, 3, 0, 0, 0, 1, 9, 1, 1, 1, 0, 0, 0, 4, 1, 0, 0,
                        -1}, 0, this.flags, 0, template.length);
                return;
            }
            case 20: {
                int[] template;
                System.arraycopy(template = new int[]{1, 6, 0, 0, 0, 0, 0, 0, 1, 6, 0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0,
                        0, 1, 6, 0, 0, 0, 0, 0, 0, 1, 6, 0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0, 0, -1}, 0, this.flags, 0,
                        template.length);
                return;
            }
        }
    }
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
    private boolean active;
    boolean dirty;
    public boolean soundOn;
    private int tileSize;
    int gold2;
    private int tradePhase;
    private int tradeCount;
    private int activeCount;
    private int coins;
    private int rateTotal;
    private int countB;
    private boolean pendingReset;
    public Font font;
    private Graphics graphics;
    private Image bgImage;
    private Image[] iconImages;
    private Image uiImage;
    private Image panelImage;
    private Image flagImage;
    public static byte[][] mapData;
    private int[][] eventTable;
    private int baseX;
    private int baseY;
    private int scrollLimit;
    private int enemyCount;
    private int hitCount;
    private int gold;
    private boolean cameraLocked;
    private int[][] actorStats;
    private int[][] allyPos;
    private int[][] bulletPos;
    private int[][] boardCells;
    private int[] itemCount;
    private int[][] monsterTable;
    private int[][] exitPos;
    private int lastY;
    public Player music;
    private PA assets = null;
    private boolean[][] visited;
    private int[][] eventTable2;
    public static byte[] mapData2 = null;
    private int[][] battleStats;
    private int encounterTimer;
    int animFrame3;
    private int battleFlag;
    private int returnState;
    private String message;
    private int messageLength;
    private String label;
    private String lastMessage;
    private int[][] battleTable;
    public int stage;
    private int hitMask;
    private int offsetX;
    private int offsetY;

    /**
     * Draws a horizontal gauge at x,y whose filled part is damage/total of the inner width
     * barWidth-4. A theme outside 0 to 4 leaves all three colors black.
     */
    private final void drawFrame(int x, int y, int theme, int damage, int total, int barWidth, int height) {
        int fillColor = 0;
        int midColor = 0;
        int borderColor = 0;

        switch (theme) {
            case 0: {
                fillColor   = 16031676;
                midColor    = 14811259;
                borderColor = 16711680;
                break;
            }
            case 1: {
                fillColor   = 9697785;
                midColor    = 2735035;
                borderColor = 65535;
                break;
            }
            case 2: {
                fillColor   = 16289123;
                midColor    = 15951665;
                borderColor = 16468742;
                break;
            }
            case 3: {
                fillColor   = 294908;
                midColor    = 91338;
                borderColor = 255;
                break;
            }
            case 4: {
                fillColor   = 8649099;
                midColor    = 3471682;
                borderColor = 65280;
                break;
            }
            default:
                break;
        }

        // Reset the clip to the full 128×160 canvas before drawing borders.
        this.graphics.setClip(0, 0, 128, 160);

        // --- Yellow outer top/bottom border ---
        this.graphics.setColor(0x00FFFF00);
        this.graphics.drawLine(x, y + 1, x + barWidth, y + 1);
        this.graphics.drawLine(x, y + height - 2, x + barWidth, y + height - 2);

        // --- Empty bar background ---
        this.graphics.setColor(8751201);
        this.graphics.drawLine(x + 2, y + 2, x + barWidth - 2, y + 2);
        this.graphics.drawLine(x + 2, y + 5, x + barWidth - 2, y + 5);
        this.graphics.setColor(12829845);
        this.graphics.drawLine(x + 2, y + 3, x + barWidth - 2, y + 3);
        this.graphics.setColor(11448192);
        this.graphics.drawLine(x + 2, y + 4, x + barWidth - 2, y + 4);

        // --- Fill the portion of the bar given by damage / total ---
        this.graphics.setColor(fillColor);
        // Multiplying before dividing keeps integer precision. With barWidth 60, total 100 and
        // damage 50, the fill is 50*56/100 = 28 pixels, so it ends at x+30. A total of 0 throws
        // ArithmeticException, and a damage above total draws past the bar.
        this.graphics.drawLine(x + 2, y + 2,
            x + 2 + damage * (barWidth - 4) / total, y + 2);
        this.graphics.drawLine(x + 2, y + 5,
            x + 2 + damage * (barWidth - 4) / total, y + 5);
        this.graphics.setColor(midColor);
        this.graphics.drawLine(x + 2, y + 3,
            x + 2 + damage * (barWidth - 4) / total, y + 3);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(x + 2, y + 4,
            x + 2 + damage * (barWidth - 4) / total, y + 4);
        // The themed line at y+1 is drawn after the yellow line at the same row and covers it from
        // x+2 to x+barWidth-2, so yellow stays only at the two ends.
        this.graphics.setColor(borderColor);

        // --- Themed inner border ---
        this.graphics.drawLine(x + 2, y + 1, x + barWidth - 2, y + 1);
        this.graphics.drawLine(x + 2, y + height - 2,
            x + barWidth - 2, y + height - 2);
        this.graphics.drawLine(x + 1, y + 2, x + 1, y + height - 3);
        this.graphics.drawLine(x + barWidth - 1, y + 2,
            x + barWidth - 1, y + height - 3);

        // --- Yellow outer frame ---
        this.graphics.setColor(0x00FFFF00);
        this.graphics.drawLine(x + 1, y, x + barWidth - 1, y);
        this.graphics.drawLine(x + 1, y + height - 1,
            x + barWidth - 1, y + height - 1);
        this.graphics.drawLine(x, y + 1, x, y + height - 2);
        this.graphics.drawLine(x + barWidth, y + 1,
            x + barWidth, y + height - 2);
    }

    private final void advanceActors() {
        // When slot 0 is empty, a battleFlag of 4 drops to 1.
        if (this.actorStats[0][1] == 0) {
            if (this.battleFlag == 4)
                this.battleFlag = 1;
            return;
        }
        int n = 0;
        // Slots are packed: the first slot with [1] equal to 0 ends the pass.
        for (int i = 0; i < 2; i++) {
            if (this.actorStats[i][1] == 0)
                return;
            int j;
            // Finds the monster whose column 0 matches this slot's column 0.
            for (j = 0; j < 2 && this.monsterTable[j][0] != this.actorStats[i][0]; j++)
                ;
            switch (this.actorStats[i][1]) {
                case 1:
                    int n2;
                    if ((n2 = chaseDirection(this.monsterTable[j][1], this.monsterTable[j][2], this.actorStats[i][2], this.actorStats[i][3])) == -1) {
                        // Target reached: drop this entry and shift the next one down.
                        for (int k = j; k < 1; k++) {
                            for (int l = 0; l < 4; l++)
                                this.actorStats[k][l] = this.actorStats[k + 1][l];
                            if (this.actorStats[k + 1][1] == 0)
                                break;
                        }
                        // Stepping i back repeats this index on the next pass, after the entries
                        // have moved down, and slot 1 is then marked empty.
                        i--;
                        this.actorStats[1][1] = 0;
                        break;
                    }
                    // The monster moves by the step held in itemCount, and the scroll offset and
                    // camera then follow its new position.
                    this.monsterTable[j][1] += this.itemCount[0];
                    this.monsterTable[j][2] += this.itemCount[1];
                    computeScrollOffset(this.monsterTable[j][1], this.monsterTable[j][2]);
                    centerCamera(this.monsterTable[j][1], this.monsterTable[j][2]);
                    break;
            }
        }
    }

    private final void beginRound() {
        this.encounterTimer = 2;
        switchMode(3, 2);
        releaseMenuImages();
    }

    private final void drawTiles() {
        // Rows run from hitCount up to but not including baseY, and columns from enemyCount up to
        // baseX. Each cell is clipped to 16×16 and the clip is left on the last cell, so later
        // drawing must set its own clip.
        for (int n = this.hitCount; n < this.baseY; n++) {
            for (int n2 = this.enemyCount; n2 < this.baseX; n2++) {
                this.graphics.setClip(-192 + this.offsetX + n2 * 16, -160 + this.offsetY + n * 16, 16, 16);
                // The tile strip is shifted so that a cell value v shows the v-th 16-pixel column
                // inside the clipped cell. A value of 3 shifts the strip left by 32, and a value
                // of 0 leaves the cell undrawn.
                this.graphics.drawImage(this.bgImage, -192 + this.offsetX + n2 * 16 - (GameScreen.mapData[n][n2] - 1) * 16, -160 + this.offsetY + n * 16, 0);
            }
        }
        drawMapObjects();
        drawBackground();
    }

    private final void countActive() 
    {
        this.activeCount = 1;
        // The loop counts downward, so tradeCount and coins end at the lowest slot whose value [4]
        // is at least 1.
        for (int i = 1; i >= 0; i--) {
            if (this.allyPos[i][4] < 1) {
                this.activeCount--;
            } else {
                this.tradeCount = i;
                this.coins = i;
            }
        }
        // activeCount starts at 1 and loses one per slot that is down. Both slots up gives 1. One
        // slot up gives 0, which is then replaced by that slot's index. Both slots down gives -1,
        // and tradeCount keeps its earlier value.
        if (this.activeCount == 0) {
            this.activeCount = this.tradeCount;
        }
    }

    private final void accumulateScores() {
        for (int i = 0; i < 2; i++) {
            if (this.allyPos[i][3] != -1) {
                this.countB += getItemPrice2(this.allyPos[i][3]);
                this.rateTotal += getEncounterRate(this.allyPos[i][3]);
            }
        }
        // countB and rateTotal are not cleared here, so each call adds to the running totals, and
        // gold grows by the whole of countB every time.
        this.gold += this.countB;
        this.hitMask = 0;
        for (int j = 0; j < 2; j++) {
            if (this.battleStats[j][0] >= 1) {
                this.battleStats[j][5] += this.rateTotal;
                if (this.battleStats[j][5] >= this.battleStats[j][8]) {
                    initMonsterStats(j, this.battleStats[j][9] + 1);
                    // Bit j marks slot j reaching its threshold [8], so both slots together give
                    // hitMask 3. initMonsterStats runs once per call with [9]+1, however far [5]
                    // exceeds [8].
                    this.hitMask += 1 << j;
                }
            }
        }
    }

    private final void drawOverlay2() {
        switch (this.returnState) {
            case 22:
                drawStatusPanel();
                break;
            case 23:
                drawInventoryPanel();
                break;
            case 24:
                drawItemList();
                break;
        }

        // Every return state draws this frame and the flag, and states 22 to 24 also draw a panel
        // underneath.
        drawPanelFrame(32, 66, 64, 28);
        // The clip is widened to the whole screen so that no earlier clip cuts the flag image.
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawImage(this.flagImage, 40, 74, 0);
    }

    private final void checkTrigger() {
        // Only stages 2 to 9 map to an unlock index, since stage / 2 - 1 gives 0 to 3; stage 5
        // gives index 1. An entry that is still 0 sets ready.
        if (this.stage / 2 - 1 <= 3) {
            if (this.stage / 2 - 1 >= 0) {
                if (this.assets.unlocked[this.stage / 2 - 1] == 0) {
                    this.assets.ready = true;
                }
            }
        }
    }

    private final void resetPointsA() {
        for (int n = 0; n < 2; n++) {
            this.bulletPos[n][0] = 0;
            this.bulletPos[n][1] = 0;
        }
    }

    private final void resetPointsB() {
        this.stageIndex = 0;
        for (int n = 0; n < 2; n++) {
            this.exitPos[n][0] = 0;
            this.exitPos[n][1] = 0;
        }
    }

    private final void drawMessage() {
        // 0x72 and 0x2E make the panel run from y 114 to the bottom edge at 160, and the two text
        // lines sit at y 120 and 137.
        drawPanelFrame(0, 0x72, 128, 0x2E);
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawString(this.label, 0x16, 0x78, 0);
        this.graphics.drawString(this.lastMessage, 0x16, 0x89, 0);
    }

    // Splits the next part of the message into two lines of at most 98 pixels each.
    private final void wrapText() {
        // cameraLocked works as a one-shot gate. It is cleared here so that one call lays out one
        // page, and this method sets it again only when the whole message has been shown.
        // messageLength must equal message.length(), or charAt throws.
        if (this.cameraLocked) {
            this.cameraLocked = false;
            // Once the end of the message is reached, this call rewinds to the start and raises
            // pendingReset instead of laying out a page.
            if (this.tradePhase == this.messageLength) {
                this.tradePhase = 0;
                this.pendingReset = true;
                this.cameraLocked = true;
                return;
            }
            int n = 0;
            int n2 = 0;
            while (true) {
                if (this.tradePhase + n == this.messageLength) {
                    this.label = this.message.substring(this.tradePhase, this.tradePhase + n);
                    this.lastMessage = "";
                    // If the first line takes the rest of the message, scrollLimit moves to the
                    // end, so the second loop is skipped and the second line stays empty.
                    this.scrollLimit = this.messageLength;
                    this.tradePhase = this.messageLength;
                    break;
                } else {
                    // Width is added before the test, so the character that pushes a line past 98
                    // pixels is held for the next line. With 5-pixel characters from position 0,
                    // the 20th character brings the total to 100, so the label gets characters 0
                    // to 18 and scrollLimit becomes 19.
                    if ((n2 += this.font.charWidth(this.message.charAt(this.tradePhase + n))) > 98) {
                        this.label = this.message.substring(this.tradePhase, this.tradePhase + n);
                        this.scrollLimit = this.tradePhase + n;
                        break;
                    }
                    n++;
                }
            }
            int n3 = 0;
            int n4 = 0;
            while (this.scrollLimit < this.messageLength) {
                if (this.scrollLimit + n3 == this.messageLength) {
                    this.lastMessage = this.message.substring(this.scrollLimit, this.scrollLimit + n3);
                    this.tradePhase = this.messageLength;
                    return;
                } else {
                    if ((n4 += this.font.charWidth(this.message.charAt(this.scrollLimit + n3))) > 98) {
                        this.lastMessage = this.message.substring(this.scrollLimit, this.scrollLimit + n3);
                        // tradePhase now points at the first character of the next page, and the
                        // next call continues from there.
                        this.tradePhase = this.scrollLimit + n3;
                        return;
                    }
                    n3++;
                }
            }
        }
    }

    private final void releaseImages2() {
        this.bgImage = null;
        clearImageCache();
    }

    private final void loadImages() {
        loadResource("img_m");
        // Each image is decoded after loadResource and before the matching releaseImages, and the
        // icon set below keeps the same order.
        this.bgImage = decodeImage(4);
        releaseImages();
        this.tileSize = 8;
        System.arraycopy(new int[][]{{1, 0, 1, 19, 3, 0, 256, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}}, 0, this.eventTable, 0, 2);
        int[] iconIds = {10, 17, 18};
        loadResource("f");
        for (int i = 0; i < iconIds.length; i++)
            this.iconImages[iconIds[i]] = decodeImage(iconIds[i]);
        releaseImages();
        // Each table ends with a row whose first value is -1. boardCells and eventTable2 are
        // emptied the same way below.
        System.arraycopy(new int[][]{{17, 11, 13, 2, 26, 153}, {18, 8, 13, 2, 26, 153}, {-1, 0, 0, 0, 0, 0}}, 0, this.battleTable, 0, 3);
        this.boardCells[0][0] = -1;
        this.eventTable2[0][0] = -1;
    }

    private final void setupSlots(int n, int n2) {
        this.allyPos[0][0] = 24;
        this.allyPos[0][1] = 50;
        this.allyPos[0][2] = 0;
        this.allyPos[0][3] = n;
        this.allyPos[0][4] = getItemPrice(n);
        this.allyPos[0][5] = this.allyPos[0][4];
        this.allyPos[1][3] = n2;
        this.allyPos[1][4] = 0;
        // A second id of -1 leaves slot 1 with [4] at 0, so countActive counts it as down, and its
        // position columns keep their old values.
        if (n2 != -1) {
            this.allyPos[1][0] = 56;
            this.allyPos[1][1] = 50;
            this.allyPos[1][2] = 0;
            this.allyPos[1][4] = getItemPrice(n2);
            this.allyPos[1][5] = this.allyPos[1][4];
        }
        // Below stage 10 both slots move 16 pixels down, and this includes slot 1 even when it is
        // empty.
        if (this.stage < 10) {
            int[] array = this.allyPos[0];
            int n3 = 1;
            array[n3] += 0x10;
            int[] array2 = this.allyPos[1];
            int n4 = 1;
            array2[n4] += 0x10;
        }
    }
}
