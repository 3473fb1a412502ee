package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas {

    private int fadeAlpha;
    private int elapsedTicks;
    private int cursorCol;
    private int selectedUnit;
    private int frameIndex;
    private byte[] dataBuffer;
    private boolean attacked;
    private boolean bonusUnlocked;
    private boolean battleOver;
    private boolean autoMode2;
    private boolean hasItemV;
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

    private int bonus;
    private int actionTimer;
    int frameCount;
    private int actionType;
    private int actionSubtype;
    private int nextState;
    private int animStartY;
    private Graphics graphics;
    public boolean audioEnabled;
    private int menuIndex;
    private int listMax;
    private int cursor;
    private Image[] icons;
    private Image iconImage;
    private Image[] spriteImages;
    private Image menuBackground;
    private Image buttonImage;
    private Image statusImage;
    private int lastKey;
    public static byte[][] mapData;
    private int[][] actorTable;
    private int mapColEnd;
    private int cameraX;
    private int attackTimer;
    private int gold;
    private boolean cancelled;
    private int scriptTimer;
    private int[] itemSlots;
    private byte[] frameBuffer;
    private int[][] enemyStats2;
    private int[] keyList;
    private int[][] actors;
    private int[] itemIds;
    private int[] activeTriggerKeys;
    private int savedX;
    private int savedY;
    private PA engine = null;
    public Sound sound = null;
    private boolean[][] visited;
    private int encounterCount;
    public static byte[] bufferData = null;
    private static int[][] imageIndex = null;
    
    private int battleResult;
    private int[][] playerStats;
    
    private boolean animating;
    
    
    private int facing;
    private int[] itemCounts;
    private int direction;
    private int[] flags;
    private int playerX;
    private int playerY;
    private int battleMode;
    int cursorX;
    
    
    
    
    
    private int battleFlag;
    private int cursorDelay;
    private int currentState;
    private int encounterSteps;
    private int cursorColumn;
    private int[][] doorTable;
    private int animFrame2;
    public int chapter2;
    private int animTick;
    private int chapter;
    private int[][] activeEffects;
    private int offsetX;
    private int offsetY;

    /**
     * Confirm is either cursorCol 8 or key code -6, the left soft key on a Nokia FullCanvas; -7,
     * the right soft key, backs out to state 153.
     */
    private final void handleOptionsInput() {
        if (this.cursorCol == 8 || this.lastKey == -6) {

            // nextState 25 is the main option list; each entry sets currentState and nextState to
            // the same value.
            if (this.nextState == 25) {
                switch(this.menuIndex){
                case 0:
                    this.currentState = 153;
                    this.nextState = 153;
                    break;
                case 1:
                    this.currentState = 13;
                    this.nextState = 13;
                    break;
                case 2:
                    this.currentState = 14;
                    this.nextState = 14;
                    break;
                case 3:
                    this.currentState = 15;
                    this.nextState = 15;
                    // Preselects the current setting: row 0 is on, row 1 is off, so listMax 1
                    // gives two rows.
                    this.menuIndex = this.soundEnabled?0:1;
                    this.listMax = 1;
                    break;
                case 4:
                    this.currentState = 16;
                    this.nextState = 16;
                    this.menuIndex = 0;
                    this.listMax = 7;
                    break;
                case 5:
                    this.currentState = 12;
                    this.nextState = 12;
                }

            } else if (this.nextState == 15) {
                // connected stays false while the sound is switched and is set back to true
                // afterwards.
                this.connected = false;

                switch(this.menuIndex){
                case 0:
                    // saveSettings runs only when the setting actually changes, so picking the
                    // current value writes nothing.
                    if (!this.soundEnabled) {
                        this.soundEnabled = true;
                        this.sound.play(0);
                        this.saveSettings();
                    }
                    break;
                case 1:
                    if (this.soundEnabled) {
                        this.sound.stop();
                        this.soundEnabled = false;
                        this.saveSettings();
                    }
                }

                this.connected = true;
                this.currentState = 153;
                this.nextState = 153;
            }

        } else if (this.lastKey == -7) {
            this.currentState = 153;
            this.nextState = 153;
        }
    }

    private final void stepAnimation2() {
        // Anything but confirm or back is ignored here.
        if (cursorCol != 8 && lastKey != -6) {
            if (lastKey != -7) {
                return;
            }

            switch (currentState) {
            case 38, 41, 47, 50 -> {
                currentState = 153;
                nextState = 153;
                hasItems = true;
            }
            case 39, 42, 48, 51 -> {
                nextState = --currentState;
                actionType = 0;
            }
            default -> {
            }
            }
        } else {
            // Confirm does nothing while hasItems is false; buildNpcList and buildItemList2 clear
            // it when their list is empty.
            if (!hasItems) {
                return;
            }

            switch (currentState) {
            case 35, 44, 53, 136 -> {
                // Jumps actionType + 1 states ahead; once actionType equals actionSubtype it
                // returns to state 153.
                nextState = (currentState = currentState + actionType + 1);
                if (actionType == actionSubtype) {
                    currentState = 153;
                    nextState = 153;
                }
            }
            case 38, 39, 42, 47, 48, 51 -> {
                nextState = ++currentState;
            }
            case 41 -> {
                // actionSubtype comes from the high 16 bits of the selected entry, indexing flags
                // here and itemCounts in case 50.
                actionSubtype = flags[itemIds[cursor] >> 16];
                nextState = ++currentState;
            }
            case 50 -> {
                actionSubtype = itemCounts[itemSlots[cursor] >> 16];
                nextState = ++currentState;
            }
            default -> {
            }
            }
        }

    }

    /**
     * cursorCol 1 lowers menuIndex and 6 raises it, clamped to 0..listMax with no wrap.
     */
    private final void moveMenuUp() {
        switch(this.cursorCol){
        case 1:
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 0;
            }
            break;
        case 6:
            ++this.menuIndex;
            if (this.menuIndex > this.listMax) {
                this.menuIndex = this.listMax;
            }
        }

    }

    /**
     * Same keys as moveMenuUp but wraps: with listMax 5, going below 0 gives 5 and going above 5
     * gives 0.
     */
    private final void moveMenuWrap() {
        switch(this.cursorCol){
        case 1:
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = this.listMax;
            }
            break;
        case 6:
            ++this.menuIndex;
            if (this.menuIndex > this.listMax) {
                this.menuIndex = 0;
            }
        }

    }

    private final void drawTileLayer() {
        this.graphics.setClip(0, 0, 128, 128);

        int x = 0;
        // enemyStats2 holds at most 9 entries and ends early at the first entry whose column is
        // -1.
        for (int i = 0; i < 9 && this.enemyStats2[i][0] != -1; ++i) {
            // Odd and even entries are drawn on alternate ticks, so each one blinks.
            if ((i + this.animTick) % 2 != 0) {
                // Tile to screen position is tile * 16 - 192; column 10 gives x = -32 before the
                // shake offset.
                x = this.enemyStats2[i][0] * 16 - 320 + 128;
                int y = this.enemyStats2[i][1] * 16 - 320 + 128;
                this.graphics.drawImage(this.iconImage, x + this.offsetX, y + this.offsetY, 0);
            }
        }

    }

    /**
     * Record 2 must be read in exactly the order and sizes it was written; any change to one side
     * shifts every later field.
     */
    private final void loadGameState() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayInputStream saveSettings = new ByteArrayInputStream(store.getRecord(2));
            DataInputStream input = new DataInputStream(saveSettings);

            int i;
            int r;
            this.hasWeapon = input.readBoolean();
            bonusUnlocked = input.readBoolean();
            this.confirmed = input.readBoolean();
            this.hasItemV = input.readBoolean();
            this.battleOver = input.readBoolean();
            this.autoMode2 = input.readBoolean();
            this.autoMode = input.readBoolean();
            this.finished = input.readBoolean();

            for (i = 0; i < 8; ++i) {
                for (r = 0; r < 4; ++r) {
                    this.visited[i][r] = input.readBoolean();
                }
            }

            this.battleMode = input.readInt();
            this.chapter2 = input.readInt();
            this.scriptTimer = input.readInt();
            this.chapter = input.readInt();
            this.encounterCount = input.readInt();
            this.animStartY = input.readInt();
            this.bonus = input.readInt();

            for (i = 0; i < 2; ++i) {
                for (r = 0; r < 14; ++r) {
                    this.playerStats[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 16; ++i) {
                this.itemCounts[i] = input.readInt();
            }

            for (i = 0; i < 8; ++i) {
                this.flags[i] = input.readInt();
            }

            // runSceneActions runs between the two blocks of reads, after the stat arrays are
            // filled.
            this.runSceneActions(0, 3);
            this.animating = input.readBoolean();
            this.allowed = input.readBoolean();
            // autoMode and autoMode2 are read a second time; these later values replace the ones
            // read above.
            this.autoMode = input.readBoolean();
            this.autoMode2 = input.readBoolean();
            this.battleEnded = input.readBoolean();
            this.dirty = input.readBoolean();
            this.battleFlag = input.readInt();
            this.frameCount = input.readInt();
            this.cursorX = input.readInt();
            this.currentState = input.readInt();
            this.nextState = input.readInt();
            this.playerX = input.readInt();
            this.playerY = input.readInt();
            this.facing = input.readInt();
            this.direction = input.readInt();
            this.cameraX = input.readInt();
            this.attackTimer = input.readInt();
            this.mapColEnd = input.readInt();
            this.gold = input.readInt();
            this.animFrame2 = input.readInt();

            for (i = 0; i < 10; ++i) {
                for (r = 0; r < 6; ++r) {
                    this.doorTable[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 5; ++i) {
                for (r = 0; r < 5; ++r) {
                    this.activeEffects[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 3; ++i) {
                for (r = 0; r < 8; ++r) {
                    this.actorTable[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 4; ++i) {
                for (r = 0; r < 5; ++r) {
                    this.actors[i][r] = input.readInt();
                }
            }

            saveSettings.close();
            input.close();
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void continueGame() {
        this.nextState = 0;
        // Without audioEnabled the game goes to state 60 and nothing is loaded.
        if (!this.audioEnabled) {
            this.currentState = 60;
            this.nextState = 60;
        } else {
            this.runSceneActions(3, 0);
            this.loadGameState();
            this.currentState = 153;
            this.nextState = 153;
        }
    }

    private final void loadSoundSetting() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            // Record 1 holds only the sound flag.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream input = new DataInputStream(inputStream);
            this.soundEnabled = input.readBoolean();
            input.close();
            inputStream.close();
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            this.saveSettings();
        }

    }

    private final void releaseTitleImages() {
        this.spriteImages = null;
        System.gc();
    }

    private final void loadTitleImages() {
        this.spriteImages = new Image[2];
        this.loadResource("m");
        this.spriteImages[0] = loadImage(1);
        this.spriteImages[1] = loadImage(2);
        releaseResources();
    }

    private final void drawSplash() {
        // Each splash image stays for 30 ticks; from tick 60 on the loading steps run on every
        // call.
        if (this.animTick < 30) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, 128, 128);
            this.graphics.drawImage(this.spriteImages[0], 64, 64, 3);
        } else if (this.animTick < 60) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 128, 128);
            this.graphics.drawImage(this.spriteImages[1], 64, 64, 3);
        } else {
            this.runSceneActions(1, 2);
            this.loadSoundSetting();
            this.loadRecords();
            this.battleMode = 2;
            this.loadSoundEffects();
        }

    }

    private static int lookupShortTable(int row, int col) {
        // Tables are built on each call; row 0 has 2 columns and row 1 has 6, so a larger col
        // throws ArrayIndexOutOfBoundsException.
        short[][] table = new short[][]{{30, 50}, {65, 30, 35, 45, 50, 70}};
        return table[row][col];
    }

    private static int lookupByteTable(int row, int col) {
        byte[][] table = new byte[][]{{10, 25}, {6, 10, 10, 25, 25, 15}};
        return table[row][col];
    }

    // Toggles the switch tile under the player and its neighbours; when no switch of a group
    // is left in state 7, that group's gate tiles are opened, otherwise they are closed.
    private final void updateDoorTiles() {
        // Each key is column << 16 | row: 262151 is column 4, row 7. Switches lie two tiles apart,
        // so neighbours are at +-2.
        int[][][] rows = new int[][][]{{{262151, 393223, 524295}, {262153, 393225, 524297}, {262155, 393227, 524299}},
                {{786442, 917514, 1048586}, {786444, 917516, 1048588}, {786446, 917518, 1048590}}};
        int currentTileRow = 0;
        int keyCol = 0;
        int tileRow = 0;
        // Inverse of tile * 16 - 192; the +20 on y tests the tile under the sprite's lower part.
        int tileCol = (this.playerX + 320 - 128) / 16;
        currentTileRow = (this.playerY + 320 - 128 + 20) / 16;
        int k = 0;

        for (int i = 0; i < 2; ++i) {
            boolean cleared = true;
            int j = 0;

            for (j = 0; j < 3; ++j) {
                for (k = 0; k < 3; ++k) {
                    keyCol = rows[i][j][k] >> 16;
                    tileRow = rows[i][j][k] & '\uffff';
                    if (keyCol == tileCol && tileRow == currentTileRow) {
                        // Standing on the switch already toggled does nothing, so a switch flips
                        // once per step onto it.
                        if (rows[i][j][k] == this.activeTriggerKeys[i]) {
                            return;
                        }

                        this.mapData[tileRow][keyCol] = this.mapData[tileRow][keyCol] == 6 ? (byte)7 : 6;
                        // j picks the row and k the column inside a group, so neighbours are
                        // toggled only inside the 3x3 grid.
                        if (j - 1 > -1 && j - 1 < 3) {
                            this.mapData[tileRow - 2][keyCol] = this.mapData[tileRow - 2][keyCol] == 6 ? (byte)7 : 6;
                        }

                        if (j + 1 > -1 && j + 1 < 3) {
                            this.mapData[tileRow + 2][keyCol] = this.mapData[tileRow + 2][keyCol] == 6 ? (byte)7 : 6;
                        }

                        if (k - 1 > -1 && k - 1 < 3) {
                            this.mapData[tileRow][keyCol - 2] = this.mapData[tileRow][keyCol - 2] == 6 ? (byte)7 : 6;
                        }

                        if (k + 1 > -1 && k + 1 < 3) {
                            this.mapData[tileRow][keyCol + 2] = this.mapData[tileRow][keyCol + 2] == 6 ? (byte)7 : 6;
                        }

                        this.activeTriggerKeys[i] = rows[i][j][k];
                        return;
                    }

                    if (this.mapData[tileRow][keyCol] == 7) {
                        cleared = false;
                    }
                }
            }

            // The loops always end with j and k at 3 here, so leaving a group's switches clears
            // its remembered key.
            if (j == 3 && k == 3) {
                this.activeTriggerKeys[i] = 0;
            }

            if (cleared) {
                if (i == 0) {
                    this.mapData[15][10] = 1;
                    this.mapData[16][10] = 1;
                    this.mapData[15][11] = 1;
                    this.mapData[16][11] = 1;
                } else {
                    this.mapData[5][12] = 1;
                    this.mapData[6][12] = 1;
                    this.mapData[5][13] = 1;
                    this.mapData[6][13] = 1;
                    this.mapData[7][12] = 1;
                    this.mapData[7][13] = 1;
                }
            } else if (i == 0) {
                this.mapData[15][10] = 24;
                this.mapData[16][10] = 24;
                this.mapData[15][11] = 4;
                this.mapData[16][11] = 3;
            } else {
                this.mapData[5][12] = 27;
                this.mapData[6][12] = 29;
                this.mapData[5][13] = 27;
                this.mapData[6][13] = 30;
                this.mapData[7][12] = 2;
                this.mapData[7][13] = 3;
            }
        }

    }

    private final String getInfoString(int primary, int secondary) {
        // Index is primary * 2 + secondary + 24; primary 3, secondary 1 reads string 31.
        // getHintString uses base 56.
        return this.readResourceString("info_str", primary * 2 + secondary + 24);
    }

    private final String getHintString(int primary, int secondary) {
        return this.readResourceString("info_str", primary * 2 + secondary + 56);
    }

    private static int lookupFlagTable(int row, int col) {
        byte[][] table = new byte[][]{{1, 1}, {16, 1, 1, 2, 2, 32}};
        return table[row][col];
    }

    private final void drawMenuScreen() {
        graphics.drawImage(menuBackground, 0, 0, 0);
        if (currentState == 11) {

            String[] names = {"新的旅程","重返江湖","声音设定","游戏说明","关    于","退隐江湖"};
            // The continue entry, index 1, is drawn red (0xFF0000) instead of cyan when
            // audioEnabled is false, the case continueGame refuses.
            if (!this.audioEnabled && this.menuIndex == 1) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(65535);
            }

            this.graphics.drawString(names[this.menuIndex], 68, 104, 0);
        } else if (this.currentState == 15) {
            drawSoundSettings();
        } else if (this.currentState == 16) {
            drawHelpScreen();
        } else if (this.currentState == 17) {
            drawCredits2();
        }

    }

    private final void releaseMenuImage() {
        this.menuBackground = null;
        this.nextState = 0;
    }

    private final void loadMenuScreen() {
        this.connected = true;
        this.loadResource("m");
        this.menuBackground = loadImage(0);
        releaseResources();
        this.currentState = 11;
        this.menuIndex = 0;
        // listMax 5 matches the six menu names.
        this.listMax = 5;
        this.nextState = 11;
    }

    private final void updateSceneTransition() {
        switch(this.currentState){
        case 14:
            if (!this.audioEnabled) {
                this.currentState = 11;
                this.nextState = 11;
            } else {
                this.runSceneActions(2, 0);
                this.loadUiImages();
                this.resetGameState();
                this.loadGameState();
            }
            break;
        case 18:
            if (this.battleResult == 2) {
                this.battleMode = 3;
                this.currentState = 152;
                this.chapter2 = 1;
                this.runSceneActions(2, 0);
                this.loadUiImages();
                this.resetGameState();
                this.runSceneActions(0, 3);
            } else {
                this.runSceneActions(2, 0);
                this.battleMode = 6;
                this.currentState = 161;
                this.nextState = 161;
            }
            break;
        // Sound is stopped before exiting.
        case 61:
            if (this.soundEnabled) {
                this.sound.stop();
            }

            this.engine.exitApp();
        }

        // Restarts the sound when it is enabled and getState reports 1.
        if (this.soundEnabled && this.sound.getState() == 1) {
            this.sound.play(0);
        }
        
    }

    private void loadMapFromRom(int romIndex) {
        try {
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 20; ++x) {
                    // Copies a 20x20 block; the source row stride is mapData[y].length, so mapData
                    // rows must be at least 20 long.
                    this.mapData[y][x] = bufferData[imageIndex[romIndex][0] + y * this.mapData[y].length + x];
                }
            }

            releaseResources();
        } catch (Exception e) {
        }

    }

    private final void checkNpcTriggers() {
        int triggerX = 0;
        int triggerY = 0;

        for (int i = 0; i < 3; ++i) {
            // actorTable holds at most 3 entries, ended by -1 in column 0.
            if (this.actorTable[i][0] == -1) {
                return;
            }

            triggerX = this.actorTable[i][2] * 16 - 320 + 128;
            triggerY = this.actorTable[i][3] * 16 - 320 + 128;
            int triggerWidth = this.actorTable[i][6];
            int triggerHeight = this.actorTable[i][7];
            // The player's 16x16 box starts 12 pixels below playerY.
            if (intersects(this.playerX, this.playerY + 12, triggerX, triggerY, 16, 16, triggerWidth, triggerHeight)) {
                if (this.actorTable[i][0] == 0) {
                    this.currentState = 57;
                    this.nextState = 57;
                    this.setText(getNpcDialogue(this.actorTable[i][1]));

                    // step the player back out of the trigger area
                    switch(this.facing){
                    case 0:
                        this.playerY -= 4;
                        break;
                    case 1:
                        this.playerX += 4;
                        break;
                    case 2:
                        this.playerY += 4;
                        break;
                    case 3:
                        this.playerX -= 4;
                    }

                    this.animating = false;
                    // A dialogue trigger stops the scan; other triggers keep scanning, so a later
                    // hit overwrites scriptTimer.
                    break;
                }

                this.currentState = 58;
                this.nextState = 58;
                // Packs columns 4 and 5 for setPlayerStartFromTable: 3 and 1 give 196609.
                this.scriptTimer = this.actorTable[i][4] << 16 | this.actorTable[i][5];
            }
        }

    }

    private final void setPlayerStartFromTable() {
        byte[][] table = new byte[][]{{1, 6}, {10, 1, 1, 10, 18, 12}, {1, 4, 18, 10, 9, 18}, {1, 12, 16, 18},
                {17, 1, 18, 3}, {16, 18}, {4, 1, 5, 18}, {17, 1, 15, 18}, {5, 1}, {1, 2, 18, 18}, {1, 17, 18, 18},
                {8, 1}, {18, 10, 10, 18}, {1, 11}, {9, 18}, {9, 18}};
        // High part is a 1-based table row, low part a pair index: 196609 reads table[2][2],
        // table[2][3], i.e. 18 and 10, so playerX = 96 and playerY = 160 - 192 - 12 = -44.
        this.playerX = table[(this.scriptTimer >> 16) - 1][(this.scriptTimer & '\uffff') * 2] * 16 - 320 + 128;
        this.playerY = table[(this.scriptTimer >> 16) - 1][(this.scriptTimer & '\uffff') * 2 + 1] * 16 - 320 + 128 - 12;
        this.savedX = this.playerX;
        this.savedY = this.playerY;
    }

    private final void drawPlayerSprite() {
        if (!this.autoMode) {
            return;
        }
        if (this.bonus > 0 && this.chapter2 != 14) {
            return;
        }
        // Clip is one 16x24 cell starting 8 pixels above attackTimer; mapColEnd picks the frame
        // from the horizontal strip.
        this.graphics.setClip(this.cameraX + this.offsetX, this.attackTimer + this.offsetY - 8, 16, 24);
        this.graphics.drawImage(this.buttonImage, this.cameraX + this.offsetX - this.mapColEnd * 16,
                this.attackTimer + this.offsetY - 8, 0);

    }

    // Stores the step towards the target tile in keyList and returns the walking frame,
    // or -1 once the target is reached.
    private final int getMoveDirection(int sourceX, int sourceY, int targetX, int targetY) {
        int direction = 0;
        this.keyList[0] = 0;
        this.keyList[1] = 0;

        // X is settled before Y. Target positions are multiples of 4, so source must be too or the
        // 4-pixel steps never land on it.
        if (sourceX > targetX * 16 - 320 + 128) {
            this.keyList[0] = -4;
            // Frame bases are 4, 12, 8 and 0, each with 4 frames cycled by animTick.
            direction = 4 + this.animTick % 4;
        } else if (sourceX < targetX * 16 - 320 + 128) {
            this.keyList[0] = 4;
            direction = 12 + this.animTick % 4;
        } else if (sourceY > targetY * 16 - 320 + 128) {
            this.keyList[1] = -4;
            direction = 8 + this.animTick % 4;
        } else if (sourceY < targetY * 16 - 320 + 128) {
            this.keyList[1] = 4;
            direction = 0 + this.animTick % 4;
        } else {
            direction = -1;
        }

        return direction;
    }

    private final void resetGameState() {

        this.playerStats = new int[2][14];
        this.initEntityStats(0, 0);
        this.animStartY = 0;

        int i;
        for (i = 0; i < this.itemCounts.length; ++i) {
            this.itemCounts[i] = 0;
        }

        this.encounterCount = 0;

        for (i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
        }

        int r;
        for (i = 0; i < 5; ++i) {
            for (r = 0; r < 5; ++r) {
                this.activeEffects[i][r] = 0;
            }
        }

        this.cancelled = true;
        this.hasItems = true;
        this.actionTimer = 0;
        this.selectedUnit = 0;
        this.cursorDelay = 0;
        this.currentState = 153;
        this.nextState = 153;
        this.cursorX = 0;
        this.loadScript();
        this.dirty = true;
        this.battleFlag = 1;
        // Start tile is column 9, row 6 by the conversion used in updateDoorTiles.
        this.playerY = -108;
        this.playerX = -48;
        this.direction = 8;
        this.facing = 2;
        // setShake and setViewBounds need the start position, so they follow it.
        this.setShake(this.playerX, this.playerY);
        this.setViewBounds(this.playerX, this.playerY);
        this.chapter2 = 1;
        // Low part 0 selects the first start pair of the chapter row.
        this.scriptTimer = this.chapter2 << 16;

        for (i = 0; i < 8; ++i) {
            for (r = 0; r < 4; ++r) {
                this.visited[i][r] = true;
            }
        }

        // Marks the effect list empty for drawEffects; entry 1 is marked too.
        this.actors[0][0] = -1;
        this.actors[1][0] = -1;
        this.autoMode2 = true;
        this.encounterSteps = 0;
        this.gold = 0;
        this.bonus = 0;
        this.chapter = 0;
        this.allowed = false;
        bonusUnlocked = false;
        this.hasWeapon = false;
        this.confirmed = false;
        this.hasItemV = false;
        this.battleOver = false;
        this.autoMode = false;
        this.battleEnded = false;
        this.finished = false;
    }

    private final void drawEmptyRecord() {
        this.drawFrame(0, 0, 76, 28);
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        this.graphics.drawString("没有记录！", 8, 8, 0);
    }

    private final void drawEffects() {
        if (this.actors[0][0] == -1) {
            return;
        }

        // At most 4 effects, ended by -1 in column 0.
        for (int i = 0; i < 4; ++i) {
            if (this.actors[i][0] == -1) {
                return;
            }

            // Column 3 of -1 draws the whole icon; otherwise loadFrame fills frameBuffer with
            // offset, source position and size.
            if (this.actors[i][3] == -1) {
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.drawImage(this.icons[this.actors[i][0]], this.actors[i][1] + this.offsetX,
                        this.actors[i][2] + this.offsetY, 0);
            } else {
                this.loadFrame(this.actors[i][3], this.actors[i][4]);
                // Centres the frame on the 16x16 tile: a 24-wide frame starts 4 pixels left of the
                // tile.
                int x = this.actors[i][1] + this.offsetX + 8 - this.frameBuffer[4] / 2 + this.frameBuffer[0];
                int y = this.actors[i][2] + this.offsetY + 8 - this.frameBuffer[5] / 2 + this.frameBuffer[1];
                this.graphics.setClip(x, y, this.frameBuffer[4], this.frameBuffer[5]);
                this.graphics.drawImage(this.icons[this.actors[i][0]], x - this.frameBuffer[2], y - this.frameBuffer[3], 0);
            }
        }

    }

    private final String getNpcDialogue(int i) {

        return this.readResourceString("npc_tlk", i);
    }

    private final void buildNpcList() {
        // When animStartY is 0 itemSlots is left as it was and only hasItems is cleared.
        if (this.animStartY == 0) {
            this.hasItems = false;
        } else {
            int count = 0;

            for (int slot = 0; slot < 16; ++slot) {
                if (this.itemCounts[slot] != 0) {
                    // Non-empty slot indices are packed to the front and the rest padded with -1.
                    this.itemSlots[count++] = slot;
                }
            }

            while (count < 16) {
                this.itemSlots[count++] = -1;
            }

        }
    }

    private final void buildItemList2() {
        if (this.encounterCount == 0) {
            this.hasItems = false;
        } else {
            int count = 0;

            for (int slot = 0; slot < 8; ++slot) {
                if (this.flags[slot] != 0) {
                    this.itemIds[count++] = slot;
                }
            }

            while (count < 8) {
                this.itemIds[count++] = -1;
            }

        }
    }

    // Draws the digits right to left from the digit strip; alignMode 1 and 2 add one more glyph
    // before or after the digits.
    private final void drawNumber(int value, int x, int y, int charWidth, int charHeight, int spacing, int alignMode) {
        int digit = 0;

        // do-while so a value of 0 still draws one digit; 305 draws 5 at x, 0 at x - (w + s), 3 at
        // x - 2(w + s).
        do {
            this.graphics.setClip(x - digit * (charWidth + spacing), y, charWidth, charHeight);
            // Digit d sits at d * charWidth in statusImage; glyph 11 is drawn before the digits
            // and glyph 10 after.
            this.graphics.drawImage(this.statusImage, x - value % 10 * charWidth - digit * (charWidth + spacing), y, 0);
            ++digit;
        } while ((value /= 10) != 0);

        if (alignMode == 1) {
            this.graphics.setClip(x - digit * (charWidth + spacing), y, charWidth, charHeight);
            this.graphics.drawImage(this.statusImage, x - charWidth * 11 - digit * (charWidth + spacing), y, 0);
        } else if (alignMode == 2) {
            this.graphics.setClip(x + (charWidth + spacing), y, charWidth, charHeight);
            this.graphics.drawImage(this.statusImage, x - charWidth * 10 + (charWidth + spacing), y, 0);
        }

    }

}
