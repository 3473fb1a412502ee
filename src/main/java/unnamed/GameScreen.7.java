package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements PlayerListener {
    private int pendingState;
    private int pendingValue;
    private int gameAction;
    private int memberIndex;
    private int pendingKey;
    private int[] keyQueue;
    private boolean repaintNeeded;
    private boolean eventTriggered;
    private boolean eventFinished;
    private boolean eventUnlocked;
    private boolean eventOpened;
    private boolean eventDone;
    private boolean confirmEnabled;
    private boolean inputReady;
    private boolean bossDefeated;
    private boolean eventReached;
    private boolean gateOpen;
    boolean questActive;
    public boolean soundOn;
    private boolean eventCleared;
    private boolean eventWon;
    private int worldFlags;
    private int menuAnimTick;
    int sceneId;
    private int column;
    private int columnMax;
    private int screenState;
    private int goodsListSize;
    private int goodsTarget;
    private Graphics graphics;
    public boolean hasSave;
    private int cursor;
    private int cursorMax;
    private int savedCursor;
    private Image markerImage;
    private Image[] splashImages;
    private Image[] menuImages;
    private Image titleImage;
    private Image menuFrameImage;
    private int keyCode;
    public static byte[][] mapTiles;
    private int[][] partyEquip;
    private int animFrame;
    private int mapWidth;
    private int cameraX;
    private int cameraY;
    private int mapHeight;
    private int battleCount;
    private int[] goodsList;
    private int[][] memberChoices;
    private int[][] markerTiles;
    private int[][] enemyTable;
    private int[] itemList;
    private int[][] memberItems;
    private int[] lastSwitch;
    private boolean[][] chestsOpened;
    private int itemListSize;
    private int[][] eventTable;
    private int[][] partyStats;
    private boolean mapVisited;
    private int facing;
    private int[] goodsCounts;
    private int walkFrame;
    private int[] itemCounts;
    private int playerX;
    private int playerY;
    private int phase;
    private short[] tileFlags;
    int mapIndex;
    private int direction;
    private String dialogText;
    private int dialogStep;
    private int menuState;
    private int returnState;
    private int dialogLine;
    private String messageText;
    private int messageTimer;
    private String speakerName;
    private String promptText;
    private int promptTimer;
    private int scrollOffset;
    private int scrollLimit;
    private int[][] npcs;
    private int npcCount;
    public int money;
    private int frameCounter;
    private int playTime;
    private int[][] shopStock;
    private int scrollX;
    private int scrollY;

    private void handleMenuInput() {
        switch (screenState) {
            case 11:
                moveCursorClamped();
                handleMainMenu();
                return;
            case 15:
            case 16:
                moveCursorClamped();
                handleSystemMenu();
                return;
            case 20:
                moveCursorWrapped();
                handlePartyMenu();
                return;
            case 21:
                moveCursorWrapped();
                moveColumnWrapped();
                handlePartyMenu();
                return;
            case 22:
                moveCursorWrapped();
                moveColumnWrapped();
                // The column picks the party member. The cursor is stored per member, so leaving
                // and coming back restores it.
                memberIndex = column;
                memberChoices[memberIndex][0] = cursor;
                cursorMax = partyStats[memberIndex][4] - 1;
                handlePartyMenu();
                return;
            case 23:
                moveCursorClamped();
                savedCursor = cursor;
                handlePartyMenu();
                return;
            case 24:
                // Cursor movement and item selection stay frozen while confirmEnabled is false.
                if (confirmEnabled) {
                    moveCursorClamped();
                    memberItems[memberIndex][0] = itemList[cursor];
                    savedCursor = cursor;
                }
                handlePartyMenu();
                return;
            case 25:
                moveCursorWrapped();
                handleSystemMenu();
                return;
            case 26:
            case 27:
                moveCursorWrapped();
                handlePartyMenu();
                return;
            case 28:
            case 29:
            case 30:
            case 34:
            case 141:
            case 142:
                handlePartyMenu();
                return;
            case 35:
            case 44:
            case 53:
                moveColumnWrapped();
                handleListMenu();
                return;
            case 38:
            case 41:
            case 47:
            case 50:
                moveCursorClamped();
                savedCursor = cursor;
                handleListMenu();
                return;
            case 39:
            case 48:
                moveColumnClamped();
                handleListMenu();
                return;
            case 42:
            case 51:
                moveColumnWrapped();
                handleListMenu();
                return;
            case 57:
            case 140:
                handleDialogInput();
                return;
            case 60:
                handleSystemMenu();
                break;
            case 136:
                moveColumnWrapped();
                handleListMenu();
                return;
            case 138:
                handleDialogInput();
                return;
            case 153:
                handleGameMenuInput();
                return;
            default:
                break;
        }
    }

    // Fire or key codes -22/22 confirm, key codes -21/21 go back.
    private final void handlePartyMenu() {
        // gameAction 8 is Canvas.FIRE.
        if (gameAction != 8 && keyCode != -22 && keyCode != 22) {
            if (keyCode == -21 || keyCode == 21) {
                switch (menuState) {
                    case 20:
                    case 141:
                    case 142:
                        screenState = 153;
                        menuState = 153;
                        return;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        menuState = 20;
                        screenState = 20;
                        confirmEnabled = true;
                        memberIndex = 0;
                        cursor = 0;
                        cursorMax = 4;
                        return;
                    case 26:
                    case 34:
                        screenState = menuState = returnState;
                        switch (menuState) {
                            case 22:
                                cursorMax = partyStats[memberIndex][4] - 1;
                                columnMax = 1;
                                // Back restores the cursor remembered for this member in
                                // memberChoices[memberIndex][0].
                                cursor = memberChoices[memberIndex][0];
                                return;
                            case 23:
                                cursorMax = goodsListSize - 1;
                                cursor = savedCursor;
                                return;
                            case 24:
                                cursorMax = itemListSize - 1;
                                cursor = savedCursor;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                        menuState = 26;
                        screenState = 26;
                        cursor = 0;
                        cursorMax = 1;
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        if (!confirmEnabled) {
            return;
        }
        switch (menuState) {
            case 20:
                // Cursor 0 to 4 selects states 21 to 25. cursorMax was set to 4 when state 20 was
                // entered.
                screenState = menuState = 21 + cursor;
                switch (menuState) {
                    case 21:
                        cursorMax = 1;
                        column = 0;
                        // Column 1 exists only when the second member's partyStats[1][0] is
                        // positive. Otherwise columnMax 0 pins the column at 0.
                        columnMax = partyStats[1][0] > 0 ? 1 : 0;
                        break;
                    case 22:
                        column = 0;
                        memberIndex = 0;
                        cursorMax = partyStats[memberIndex][4] - 1;
                        prepareEquipList();
                        columnMax = partyStats[1][0] > 0 ? 1 : 0;
                        break;
                    case 23:
                        cursorMax = goodsListSize - 1;
                        buildGoodsList();
                        break;
                    case 24:
                        cursorMax = itemListSize - 1;
                        buildItemList();
                        prepareItemDetails();
                        break;
                    case 25:
                        cursorMax = 5;
                        break;
                    default:
                        break;
                }
                savedCursor = 0;
                cursor = 0;
                return;
            case 22:
            case 23:
            case 24:
                // The list state is kept in returnState so that states 26 to 34 can come back to
                // it.
                returnState = menuState;
                menuState = 26;
                screenState = 26;
                cursor = 0;
                cursorMax = 1;
                return;
            case 26:
                if (cursor == 0) {
                    menuState = 27;
                    screenState = 27;
                    cursor = 0;
                    // With no second member, only target 0 can be picked.
                    cursorMax = partyStats[1][0] == 0 ? 0 : 1;
                    return;
                }
                // Cursor 1 on the confirm maps return states 22, 23 and 24 to 28, 29 and 30.
                screenState = menuState = 28 + (returnState - 22);
                return;
            case 27:
                switch (returnState) {
                    case 22:
                        memberChoices[memberIndex][1] = cursor;
                        break;
                    case 23:
                        goodsTarget = cursor;
                        break;
                    case 24:
                        memberItems[memberIndex][1] = cursor;
                        break;
                    default:
                        break;
                }
                // The chosen target maps 22, 23 and 24 to 31, 32 and 33. screenState stays 27
                // here.
                menuState = 31 + (returnState - 22);
                return;
            default:
                return;
        }
    }

    private final void handleInfoKey() {
        if (keyCode != -21 && keyCode != 21) {
            // Only when memberIndex is 4 does a non-back key set dialogStep to 3.
            if (memberIndex == 4) {
                dialogStep = 3;
            }
            return;
        }
        menuState = 12;
    }

    private final void moveColumnClamped() {
        switch (gameAction) {
            case 2:
                column--;
                if (column < 0) {
                    column = 0;
                    return;
                }
                break;
            case 5:
                column++;
                if (column > columnMax) {
                    column = columnMax;
                }
                break;
            default:
                break;
        }
    }

    private final void moveColumnWrapped() {
        switch (gameAction) {
            case 2:
                column--;
                if (column < 0) {
                    column = columnMax;
                    return;
                }
                break;
            case 5:
                column++;
                if (column > columnMax) {
                    column = 0;
                }
                break;
            default:
                break;
        }
    }

    private final void handleMainMenu() {
        if (gameAction == 8 || keyCode == -22 || keyCode == 22) {
            if (menuState == 11) {
                // Cursor rows 0 to 5 lead to states 18, 14, 15, 16, 17 and 61.
                switch (cursor) {
                    case 0:
                        menuState = 18;
                        return;
                    case 1:
                        menuState = 14;
                        return;
                    case 2:
                        menuState = 15;
                        cursorMax = 1;
                        // In the sound menu, row 0 is on and row 1 is off.
                        cursor = soundOn ? 0 : 1;
                        return;
                    case 3:
                        menuState = 16;
                        cursor = 0;
                        cursorMax = 7;
                        return;
                    case 4:
                        menuState = 17;
                        cursor = 0;
                        cursorMax = 9;
                        return;
                    case 5:
                        menuState = 61;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (menuState == 15) {
                // Input is blocked while music starts or stops and the settings are written.
                inputReady = false;
                switch (cursor) {
                    case 0:
                        if (!soundOn) {
                            soundOn = true;
                            playMusic("/res/bg.out", -1);
                            saveSettings();
                        }
                        break;
                    case 1:
                        if (soundOn) {
                            stopMusic();
                            soundOn = false;
                            saveSettings();
                        }
                        break;
                    default:
                        break;
                }
                inputReady = true;
                // Leaving a sub-menu puts the cursor back on the row that opened it: 2 for sound,
                // 3 for help, 4 for credits.
                cursor = 2;
            } else if (menuState == 16) {
                cursor = 3;
            } else if (menuState == 17) {
                cursor = 4;
            }
            menuState = 11;
            cursorMax = 5;
            return;
        }
        if (keyCode == -21 || keyCode == 21) {
            if (menuState == 15) {
                cursor = 2;
            } else if (menuState == 16) {
                cursor = 3;
            } else if (menuState == 17) {
                cursor = 4;
            }
            menuState = 11;
            cursorMax = 5;
        }
    }

    private void handleSceneInput() {
        switch (sceneId) {
            case 21:
                handleDialogInput();
                break;
            default:
                break;
        }
    }

    private final void handleSystemMenu() {
        if (gameAction != 8 && keyCode != -22 && keyCode != 22) {
            if (keyCode != -21 && keyCode != 21) {
                return;
            }
        } else {
            if (screenState == 25) {
                // System menu rows 0 to 5 lead to states 153, 13, 14, 15, 16 and 12.
                switch (cursor) {
                    case 0:
                        menuState = 153;
                        screenState = 153;
                        return;
                    case 1:
                        menuState = 13;
                        screenState = 13;
                        return;
                    case 2:
                        menuState = 14;
                        screenState = 14;
                        return;
                    case 3:
                        menuState = 15;
                        screenState = 15;
                        cursor = soundOn ? 0 : 1;
                        cursorMax = 1;
                        return;
                    case 4:
                        menuState = 16;
                        screenState = 16;
                        cursor = 0;
                        cursorMax = 7;
                        return;
                    case 5:
                        menuState = 12;
                        screenState = 12;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Confirm on system screens other than 25 and 15 does nothing; only back leaves them.
            if (screenState != 15) {
                return;
            }
            inputReady = false;
            switch (cursor) {
                case 0:
                    if (!soundOn) {
                        soundOn = true;
                        playMusic("/res/bg.out", -1);
                        saveSettings();
                    }
                    break;
                case 1:
                    if (soundOn) {
                        stopMusic();
                        soundOn = false;
                        saveSettings();
                    }
                    break;
                default:
                    break;
            }
            inputReady = true;
        }
        // Back from any system screen, and confirm on the sound screen, both end at 153.
        menuState = 153;
        screenState = 153;
    }

    private final void handleListMenu() {
        if (gameAction == 8 || keyCode == -22 || keyCode == 22) {
            if (!confirmEnabled) {
                return;
            }
            switch (menuState) {
                case 35:
                case 44:
                case 53:
                case 136:
                    // Each column leads to a later state: menuState 35 with column 2 gives 38. The
                    // last column instead leaves to 153.
                    screenState = menuState = menuState + column + 1;
                    // The last column is the exit entry.
                    if (column == columnMax) {
                        menuState = 153;
                        screenState = 153;
                    }
                    return;
                case 38:
                case 39:
                case 42:
                case 47:
                case 48:
                case 51:
                    screenState = ++menuState;
                    return;
                case 41:
                    // List entries keep the count index in their high 16 bits: an entry of 3 << 16
                    // reads itemCounts[3]. columnMax becomes that count, so the quantity column
                    // runs from 0 to the count.
                    columnMax = itemCounts[itemList[savedCursor] >> 16];
                    screenState = ++menuState;
                    return;
                case 50:
                    columnMax = goodsCounts[goodsList[savedCursor] >> 16];
                    screenState = ++menuState;
                    break;
                default:
                    break;
            }
            return;
        }
        if (keyCode == -21 || keyCode == 21) {
            switch (menuState) {
                case 38:
                case 41:
                case 47:
                case 50:
                    menuState = 153;
                    screenState = 153;
                    confirmEnabled = true;
                    return;
                case 39:
                case 42:
                case 48:
                case 51:
                    // Back from a quantity step returns to the list step before it and resets the
                    // column.
                    screenState = --menuState;
                    column = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private final void moveCursorClamped() {
        // gameAction values follow Canvas: 1 is UP, 6 is DOWN, 2 is LEFT and 5 is RIGHT.
        switch (gameAction) {
            case 1:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                    return;
                }
                break;
            case 6:
                cursor++;
                // With an empty list (cursorMax -1), moving down leaves cursor at -1.
                if (cursor > cursorMax) {
                    cursor = cursorMax;
                }
                break;
            default:
                break;
        }
    }

    private final void moveCursorWrapped() {
        switch (gameAction) {
            case 1:
                cursor--;
                if (cursor < 0) {
                    cursor = cursorMax;
                    return;
                }
                break;
            case 6:
                cursor++;
                // Wrapped moves jump from cursorMax to 0 and from 0 to cursorMax.
                if (cursor > cursorMax) {
                    cursor = 0;
                }
                break;
            default:
                break;
        }
    }

    // Draws every other marker, alternating with the frame counter; a -1 entry ends the list.
    private final void drawMarkers() {
        // The clip is reset to the full 128x160 screen because other drawing narrows it.
        graphics.setClip(0, 0, 128, 160);
        // At most 9 markers are read, so markerTiles needs 9 rows unless a -1 row comes earlier.
        for (int index = 0; index < 9; index++) {
            if (markerTiles[index][0] == -1) {
                return;
            }
            if ((index + frameCounter) % 2 != 0) {
                // Tile to screen, the inverse of toggleSwitch: tile 12 gives 192 - 320 + 128 = 0,
                // which scrollX and scrollY then shift.
                int x = markerTiles[index][0] * 16 - 320 + 128;
                int y = markerTiles[index][1] * 16 - 320 + 160;
                graphics.drawImage(markerImage, x + scrollX, y + scrollY, 0);
            }
        }
    }

    private final void loadGame() {
        try {
            // Passing false means the store is not created. A missing "pa" store throws and ends
            // in the catch below.
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(2));
            DataInputStream input = new DataInputStream(stream);
            // Field order and types must match whatever writes record 2 exactly. DataInputStream
            // carries no field markers, so any shift misreads every later field.
            eventDone = input.readBoolean();
            eventTriggered = input.readBoolean();
            eventCleared = input.readBoolean();
            eventOpened = input.readBoolean();
            eventFinished = input.readBoolean();
            eventUnlocked = input.readBoolean();
            eventReached = input.readBoolean();
            eventWon = input.readBoolean();
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 4; col++) {
                    chestsOpened[row][col] = input.readBoolean();
                }
            }
            phase = input.readInt();
            money = input.readInt();
            battleCount = input.readInt();
            playTime = input.readInt();
            itemListSize = input.readInt();
            goodsListSize = input.readInt();
            worldFlags = input.readInt();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 14; col++) {
                    partyStats[row][col] = input.readInt();
                }
            }
            for (int index = 0; index < 16; index++) {
                goodsCounts[index] = input.readInt();
            }
            for (int index = 0; index < 8; index++) {
                itemCounts[index] = input.readInt();
            }
            switchResources(0, 3);
            mapVisited = input.readBoolean();
            bossDefeated = input.readBoolean();
            eventReached = input.readBoolean();
            eventUnlocked = input.readBoolean();
            gateOpen = input.readBoolean();
            questActive = input.readBoolean();
            direction = input.readInt();
            sceneId = input.readInt();
            this.mapIndex = input.readInt();
            menuState = input.readInt();
            screenState = input.readInt();
            playerX = input.readInt();
            playerY = input.readInt();
            facing = input.readInt();
            walkFrame = input.readInt();
            cameraX = input.readInt();
            cameraY = input.readInt();
            mapWidth = input.readInt();
            mapHeight = input.readInt();
            npcCount = input.readInt();
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 6; col++) {
                    npcs[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    shopStock[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 8; col++) {
                    partyEquip[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 5; col++) {
                    enemyTable[row][col] = input.readInt();
                }
            }
            stream.close();
            input.close();
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private final void continueGame() {
        screenState = 0;
        if (!hasSave) {
            // With no save, state 60 is shown. handleMenuInput sends its keys to handleSystemMenu,
            // which returns to 153.
            menuState = 60;
            screenState = 60;
            return;
        }
        switchResources(3, 0);
        // switchResources(3, 0) runs before loadGame, and loadGame calls switchResources(0, 3)
        // partway through the read.
        loadGame();
        menuState = 153;
        screenState = 153;
    }

    private final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream input = new DataInputStream(stream);
            soundOn = input.readBoolean();
            input.close();
            stream.close();
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            // No settings record yet: write the current ones.
            saveSettings();
            return;
        }
    }

    private final void releaseSplash() {
        // Dropping the reference lets the images be garbage collected.
        splashImages = null;
    }

    private final void loadSplash() {
        splashImages = new Image[2];
        loadResource("m");
        // Resource "m" must be loaded before decodeImage and released after it. The second image
        // comes from a separate file.
        splashImages[0] = decodeImage(0);
        releaseImages();
        splashImages[1] = loadImage("funline.png");
    }

    private final void drawSplash() {
        // Frames 0 to 19 show the first splash on white, and frames 20 to 39 show the second on
        // black. Anchor 3 centres each image on 64,80, the middle of the 128x160 screen.
        if (frameCounter < 20) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(splashImages[0], 64, 80, 3);
            return;
        }
        if (frameCounter < 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(splashImages[1], 64, 80, 3);
            return;
        }
        // From frame 40 on, every call switches resources, loads settings, starts the title and
        // sets phase to 2.
        switchResources(1, 2);
        loadSettings();
        initTitle();
        phase = 2;
        if (soundOn) {
            playMusic("/res/bg.out", -1);
        }
    }

    /**
     * Indexed [i][i1] in step with skillCost, skillTarget and skillDescription. Row 0 has two
     * entries and row 1 has six; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int skillPower(int i, int i1) {
        int[][] table = {{30, 50}, {65, 30, 35, 45, 50, 70}};
        return table[i][i1];
    }

    private static int skillCost(int i, int i1) {
        int[][] table = {{10, 25}, {6, 10, 10, 25, 25, 15}};
        return table[i][i1];
    }

    // Each switch packs its tile as (x << 16) | y. Pressing one flips it and its neighbours
    // between tiles 6 and 7; the group's gate opens once none of its switches shows tile 7.
    private final void toggleSwitch() {
        // Each value packs a tile as x << 16 | y: 262151 is 4 << 16 | 7, so x 4 and y 7. Within a
        // group the row steps y by 2 (7, 9, 11) and col steps x by 2, so a switch's neighbours sit
        // two tiles away.
        int[][][] switchTiles = {{{262151, 393223, 524295}, {262153, 393225, 524297}, {262155, 393227, 524299}},
                {{786442, 917514, 1048586}, {786444, 917516, 1048588}, {786446, 917518, 1048590}}};
        int col = 0;
        // Converts the player position to a map tile, the inverse of the drawMarkers mapping. For
        // example, playerX 0 gives (0 + 192) / 16 = tile 12.
        int tileX = (playerX + 320 - 128) / 16;
        // The extra 20 pixels shift the sampled point down. For example, playerY 0 gives 180 / 16
        // = tile 11.
        int tileY = (playerY + 320 - 160 + 20) / 16;
        for (int group = 0; group < 2; group++) {
            int allClear = 1;
            int row;
            for (row = 0; row < 3; row++) {
                for (col = 0; col < 3; col++) {
                    int x = switchTiles[group][row][col] >> 16;
                    int y = switchTiles[group][row][col] & 0xffff;
                    if (x == tileX && y == tileY) {
                        // Standing on the switch pressed last does nothing, so staying on it over
                        // several calls toggles it only once. lastSwitch for the group is cleared
                        // only after a full scan of the group finds no match.
                        if (switchTiles[group][row][col] == lastSwitch[group]) {
                            return;
                        }
                        mapTiles[y][x] = mapTiles[y][x] == 6 ? (byte) 7 : (byte) 6;
                        // Row and col run 0 to 2, so these checks keep flips inside the 3x3 grid.
                        // An edge or corner switch flips fewer neighbours.
                        if (row - 1 > -1 && row - 1 < 3) {
                            mapTiles[y - 2][x] = mapTiles[y - 2][x] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (row + 1 > -1 && row + 1 < 3) {
                            mapTiles[y + 2][x] = mapTiles[y + 2][x] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (col - 1 > -1 && col - 1 < 3) {
                            mapTiles[y][x - 2] = mapTiles[y][x - 2] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (col + 1 > -1 && col + 1 < 3) {
                            mapTiles[y][x + 2] = mapTiles[y][x + 2] == 6 ? (byte) 7 : (byte) 6;
                        }
                        lastSwitch[group] = switchTiles[group][row][col];
                        return;
                    }
                    // Only reached for switches the player is not on, because a match returns
                    // before the gate tiles are touched.
                    if (mapTiles[y][x] == 7) {
                        allClear = 0;
                    }
                }
            }
            // This is always true here, since the scan only finishes without returning when no
            // switch matched.
            if (row == 3 && col == 3) {
                lastSwitch[group] = 0;
            }
            // Gate tiles are rewritten on every call that scans a whole group: opened with tile 1,
            // or set back to their closed tiles. A switch that later shows 7 again closes the
            // gate.
            if (allClear != 0) {
                if (group == 0) {
                    mapTiles[15][10] = 1;
                    mapTiles[16][10] = 1;
                    mapTiles[15][11] = 1;
                    mapTiles[16][11] = 1;
                } else {
                    mapTiles[5][12] = 1;
                    mapTiles[6][12] = 1;
                    mapTiles[5][13] = 1;
                    mapTiles[6][13] = 1;
                    mapTiles[7][12] = 1;
                    mapTiles[7][13] = 1;
                }
            } else if (group == 0) {
                mapTiles[15][10] = 24;
                mapTiles[16][10] = 24;
                mapTiles[15][11] = 4;
                mapTiles[16][11] = 3;
            } else {
                mapTiles[5][12] = 27;
                mapTiles[6][12] = 29;
                mapTiles[5][13] = 27;
                mapTiles[6][13] = 30;
                mapTiles[7][12] = 2;
                mapTiles[7][13] = 3;
            }
        }
    }

    private static String skillDescription(int i, int i1) {
        String[][] table = {{"\u4f7f\u7528\u5251\u6c14\u7ed9\u4e88\u654c\u5355\u4f53\u4f24\u5bb3",
                "\u4f7f\u7528\u5929\u5251\u7ed9\u4e88\u654c\u5355\u4f53\u4f24\u5bb3"},
                {"\u4e3a\u4e00\u4f4d\u540c\u4f34\u4f53\u529b+65",
                "\u7ed9\u4e88\u654c\u5355\u4f53\u6c34\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5355\u4f53\u706b\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5168\u4f53\u706b\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5168\u4f53\u6c34\u5c5e\u6027\u653b\u51fb",
                "\u4e3a\u5168\u90e8\u540c\u4f34\u4f53\u529b+70 "}};
        return table[i][i1];
    }

    private static int skillTarget(int i, int i1) {
        int[][] table = {{1, 1}, {16, 1, 1, 2, 2, 32}};
        return table[i][i1];
    }

    private final void drawMainMenu() {
        graphics.drawImage(menuImages[0], 0, 0, 0);
        if (menuState == 11) {
            menuAnimTick++;
            graphics.setClip(58, 124, 16, 32);
            // An 8-frame strip of 16-pixel frames is shown through a 16-pixel clip. For example,
            // tick 3 draws at 58 - 48 = 10.
            graphics.drawImage(menuImages[1], 58 - menuAnimTick % 8 * 16, 124, 0);
            graphics.setClip(74, 144, 70, 16);
            // With no save, row 1 is drawn as if the cursor were 6 (144 - 96 = 48), which shows a
            // different band of the image.
            if (!hasSave && cursor == 1) {
                graphics.drawImage(menuImages[2], 74, 48, 0);
                return;
            }
            // Cursor 0 draws at 144 and cursor 5 at 64, so the image band for the current row
            // lands inside the 16-pixel clip.
            graphics.drawImage(menuImages[2], 74, 144 - cursor * 16, 0);
            return;
        }
        if (menuState == 15) {
            drawSoundMenu();
            return;
        }
        if (menuState == 16) {
            drawHelpScreen();
            return;
        }
        if (menuState == 17) {
            drawCredits();
            return;
        }
    }

    private final void releaseMainMenu() {
        menuImages = null;
        menuFrameImage = null;
        screenState = 0;
    }

    private final void loadMainMenu() {
        inputReady = true;
        menuImages = new Image[3];
        loadResource("m");
        for (int index = 0; index < 3; index++) {
            // Images 1 to 4 of resource "m" are decoded while it is loaded; loadSplash uses index
            // 0.
            menuImages[index] = decodeImage(index + 1);
        }
        menuFrameImage = decodeImage(4);
        releaseImages();
        menuState = 11;
        cursor = 0;
        cursorMax = 5;
        screenState = 11;
    }
}
