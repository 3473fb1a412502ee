package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements PlayerListener {
    private int counter;
    private int gameAction;
    private int itemTargetIndex;
    private int menuIndex;
    private int[] params;
    private boolean paused;
    private boolean redraw;
    private boolean introSeen;
    private boolean metGuide;
    private boolean playerVisible;
    private boolean gateOpen;
    private boolean questStarted;
    private boolean shopOpen;
    private boolean inputReady;
    private boolean musicOn;
    private boolean mapEventActive;
    private boolean bossDefeated;
    boolean soundOn;
    public boolean vibrationOn;
    private boolean questAccepted;
    private boolean questFinished;
    private int encounterCounter;
    private int chapter;
    int battleCount;
    private int confirmChoice;
    private int tradeQuantity;
    private int tradeMaxQuantity;
    private int drawState;
    private int equipmentKinds;
    private boolean refreshSellList;
    private Graphics graphics;
    public boolean saveExists;
    private int listPosition;
    private int lastIndex;
    private int cursor;
    private Image arrowImage;
    private Image mapSpriteImage;
    private Image openChestImage;
    private Image[] uiImages;
    private Image moneyImage;
    private Image itemIconsImage;
    private Image playerImage;
    private Image itemNamesImage;
    public static byte[][] levelData;
    private int[][] mapExits;
    private int battleWins;
    private int stepCount;
    private int encounterSteps;
    private int money;
    private int storyProgress;
    private int[][] enemyPositions;
    private int[][] mapMonsters;
    private int[][] monsterTable;
    // Entries are (item << 16) + price, terminated by -1
    private int[] tradeList;
    // Entries are {item, party member}
    private int[][] itemTargets;
    private boolean[][] chestAvailable;
    private int itemKinds;
    // Entries are {state, x, y, facing, content}; a state of -1 ends the list
    private int[][] chests;
    public static byte[] mapData2 = null;
    private static int[][] tileTable = null;
    private static int tileCount;
    private int pathStep;
    private int[] keyCodes;
    private int[][] partyStats;
    private boolean moving;
    private int facing;
    private int[] equipmentCounts;
    private int walkFrame;
    private int[] itemCounts;
    private int playerX;
    private int playerY;
    private int areaId;
    int eventIndex;
    private int eventStep;
    private int gameState;
    private String infoText;
    private int[][] npcTable;
    private int npcCount;
    public int mapIndex;
    private int animTick;
    private int saveCount;
    private int[][] questTable;
    private int viewOffsetX;
    private int viewOffsetY;

    /**
     * Builds the buy list from every item whose flag nibble at bit shift 0 (map 2 uses shift 4) is
     * nonzero. With shift 4, flags 4369 (0x1111) give 1 but 4353 (0x1101) give 0, so items 1 and 3
     * are not sold on map 2.
     */
    private final void prepareBuyList() {
        int count = 0;
        int shift = 0;
        switch (mapIndex) {
            case 2:
                shift = 4;
                break;
            default:
                break;
        }
        for (int item = 0; item < 5; item++) {
            if ((itemFlags(item) >> shift & 0xf) != 0) {
                // For example, item 1 at price 150 is stored as (1 << 16) + 150 = 65686.
                tradeList[count++] = (item << 16) + itemPrice(0, item);
            }
        }
        // tradeList needs room for up to five entries plus this terminator, so at least 6 slots.
        tradeList[count] = -1;
        cursor = 0;
        listPosition = 0;
        // lastIndex becomes -1 when nothing qualifies.
        lastIndex = count - 1;
        tradeQuantity = 0;
        tradeMaxQuantity = 999;
        gameState = 38;
        drawState = 38;
    }

    /**
     * Unlike the trade screen, this reads tradeList entries as plain item indices, not packed
     * (item << 16) + price values.
     */
    private final void drawInventory() {
        drawPanel(4, 8, 120, 112);
        if (itemKinds == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        drawPanel(4, 88, 120, 32);
        // Shows one page of four rows; cursor / 4 * 4 is the first entry on the cursor's page, and
        // rows are 16 pixels apart. Drawing stops early at the -1 terminator.
        for (int i = 0; i < 4 && tradeList[cursor / 4 * 4 + i] != -1; i++) {
            graphics.setClip(12, 8 + i * 16 + 8, 48, 12);
            // The names image stacks one 12-pixel strip per item, so shifting it up by item * 12
            // shows that item's name through the clip.
            graphics.drawImage(itemNamesImage, 12, 8 + i * 16 + 8 - tradeList[cursor / 4 * 4 + i] * 12, 0);
            drawNumber(itemCounts[tradeList[cursor / 4 * 4 + i]], 108, 12 + i * 16 + 8, 8, 8, 1, 1);
            graphics.setClip(64, 8 + i * 16 + 8, 16, 16);
            graphics.drawImage(itemIconsImage, 64 - tradeList[cursor / 4 * 4 + i] * 16, 8 + i * 16 + 8, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawImage(moneyImage, 12, 98, 0);
        drawNumber(money, 108, 100, 8, 8, 1, 0);
        // The arrow bobs through four positions with animTick; listPosition / 4 picks a 6-pixel
        // frame per page.
        graphics.setClip(61, 124 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - listPosition / 4 * 6, 124 + animTick % 4, 0);
    }

    /**
     * Only opened chests (state 0) are drawn, and the walk stops at the -1 entry. A tile becomes a
     * screen position as tile * 16 - 320 + 128 (x) or + 160 (y); tile 3 gives x = -144 before the
     * view offset.
     */
    private final void drawOpenedChests() {
        graphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < 4; i++) {
            if (chests[i][0] == -1) {
                return;
            }
            if (chests[i][0] == 0) {
                int x = chests[i][1] * 16 - 320 + 128;
                int y = chests[i][2] * 16 - 320 + 160;
                graphics.drawImage(openChestImage, x + viewOffsetX, y + viewOffsetY, 0);
            }
        }
    }

    private final void drawItemUseScreen() {
        drawInventory();
        // Shows the description of the item in the current target entry, not the one under the
        // cursor.
        infoText = itemDescription(itemTargets[itemTargetIndex][0]);
        drawInfoText();
    }

    private static String itemDescription(int i) {
        return new String[]{"\u4f53\u529b+100", "\u4f53\u529b+200", "\u5185\u529b+50", "\u5185\u529b+100",
                "\u590d\u6d3b\u4e00\u4f4d\u540c\u4f34\u5e76\u4f53+50", "\u91cd\u8981\u9053\u5177",
                "\u88c5\u6ee1\u4e1d\u7ef8\u7684\u5e03\u5305",
                "\u751f\u957f\u5728\u96ea\u5730\u91cc\u7684\u8349\u672c\u690d\u7269\uff0c\u4eba\u79f0\u767e\u8349\u4e4b\u738b"}[i];
    }

    private static String itemName(int i) {
        return new String[]{"\u751f\u547d\u836f\u6c34", "\u91d1\u521b\u836f", "\u9b54\u529b\u836f\u6c34",
                "\u8d85\u7ea7\u9b54\u6c34", "\u590d\u6d3b\u4e39"}[i];
    }

    // kind 0 is the buying price, kind 1 the selling price
    private static int itemPrice(int kind, int item) {
        return new int[][]{{50, 35}, {150, 105}, {100, 70}, {200, 140}, {200, 140}}[item][kind];
    }

    private final void useSelectedItem() {
        // Item indices above 3 cannot be used from this screen and go to state 34.
        if (itemTargets[itemTargetIndex][0] > 3) {
            gameState = 34;
            drawState = 34;
            return;
        }
        // Each party member has a nibble telling whether the item works on them
        if ((itemFlags(itemTargets[itemTargetIndex][0]) >> 12 - itemTargets[itemTargetIndex][1] * 4 & 0xf) == 1) {
            itemCounts[itemTargets[itemTargetIndex][0]]--;
            if (itemCounts[itemTargets[itemTargetIndex][0]] == 0) {
                // itemKinds counts distinct items held, so it drops only when a count reaches
                // zero.
                itemKinds--;
            }
            int effect = itemEffect(itemTargets[itemTargetIndex][0]);
            int member = itemTargets[itemTargetIndex][1];
            // itemEffect packs the stat index in bits 8-15 and the amount (at most 255) in bits
            // 0-7.
            partyStats[member][effect >> 8 & 0xff] += effect & 0xff;
            // Stats 0 and 1 are clamped to their maxima in slots 6 and 7.
            partyStats[member][0] = partyStats[member][0] > partyStats[member][6] ? partyStats[member][6] : partyStats[member][0];
            partyStats[member][1] = partyStats[member][1] > partyStats[member][7] ? partyStats[member][7] : partyStats[member][1];
            gameState = 24;
            drawState = 24;
            listPosition = 0;
            cursor = 0;
            lastIndex = itemKinds - 1;
            recalcPartyStats();
            redrawStatus();
            return;
        }
        gameState = 34;
        drawState = 34;
    }

    private final void confirmSale() {
        // Only choice 0 performs the sale. A quantity of 0 just returns to the sell list at the
        // same row.
        if (confirmChoice == 0) {
            if (tradeQuantity == 0) {
                gameState = 41;
                drawState = 41;
                listPosition = cursor;
                tradeQuantity = 0;
                return;
            }
            // The unit price comes from the low 16 bits of the packed entry, e.g. 3 units at 105
            // give 315.
            int total = tradeQuantity * (tradeList[cursor] & 0xffff);
            money += total;
            itemCounts[tradeList[cursor] >> 16] -= tradeQuantity;
            if (itemCounts[tradeList[cursor] >> 16] == 0) {
                itemKinds--;
            }
            showMessage("\u4ea4\u6613\u6210\u529f\uff01");
            drawState = 140;
        }
        updateMessage();
        // The sell list is rebuilt only when refreshSellList has been set, so sold-out items drop
        // off.
        if (refreshSellList) {
            refreshSellList = false;
            prepareSellList();
        }
    }

    private final void prepareSellList() {
        // An empty inventory closes the shop before the list is touched.
        if (itemKinds == 0) {
            shopOpen = false;
            gameState = 41;
            drawState = 41;
            return;
        }
        int count = 0;
        for (int item = 0; item < 5; item++) {
            if (itemCounts[item] != 0) {
                tradeList[count++] = (item << 16) + itemPrice(1, item);
            }
        }
        tradeList[count] = -1;
        cursor = 0;
        listPosition = 0;
        lastIndex = count - 1;
        tradeQuantity = 0;
        // Even when nothing is listed, the state stays 41 so the "no items" text is drawn.
        if (lastIndex == -1) {
            shopOpen = false;
            gameState = 41;
            drawState = 41;
            return;
        }
        gameState = 41;
        drawState = 41;
    }

    private final void drawTradeScreen() {
        drawTradeList();
        // Needs a non-empty list; entry cursor must be a packed item, not the -1 terminator.
        infoText = itemDescription(tradeList[cursor] >> 16);
        drawInfoText();
        drawTradeFooter();
    }

    private final void drawTradeList() {
        drawPanel(4, 8, 120, 112);
        // The empty message appears only in the sell state; an empty buy list draws nothing.
        if (gameState == 41 && lastIndex == -1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        drawPanel(4, 88, 120, 32);
        for (int i = 0; i < 4 && tradeList[cursor / 4 * 4 + i] != -1; i++) {
            graphics.setClip(12, 8 + i * 16 + 8, 48, 12);
            graphics.drawImage(itemNamesImage, 12, 8 + i * 16 + 8 - (tradeList[cursor / 4 * 4 + i] >> 16) * 12, 0);
            drawNumber(tradeList[cursor / 4 * 4 + i] & 0xffff, 108, 12 + i * 16 + 8, 8, 8, 1, 1);
            graphics.setClip(64, 8 + i * 16 + 8, 16, 16);
            graphics.drawImage(itemIconsImage, 64 - (tradeList[cursor / 4 * 4 + i] >> 16) * 16, 8 + i * 16 + 8, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawImage(moneyImage, 12, 98, 0);
        drawNumber(money, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 124 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - listPosition / 4 * 6, 124 + animTick % 4, 0);
    }

    private final void drawMapWithHint() {
        drawMap();
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(uiImages[11], 6, 130, 0);
    }

    private final void applyChestFlags() {
        for (int i = 0; i < 4; i++) {
            if (chests[i][0] == -1) {
                return;
            }
            // Chest flags exist only for maps 4 and up; row mapIndex - 4 must be within the 8 rows
            // the save writes.
            if (!chestAvailable[mapIndex - 4][i]) {
                // Chest rows are fresh arrays on every map load, so a chest stays open only
                // through this flag.
                chests[i][0] = 0;
            }
        }
    }

    /**
     * Returns true only when a chest was taken. Input is blocked while the check runs.
     */
    private final boolean tryOpenChest() {
        inputReady = false;
        // Reverses the screen-to-tile mapping in drawOpenedChests: playerX = -144 gives (-144 +
        // 192) / 16 = 3.
        int tileX = (playerX + 320 - 128) / 16;
        int tileY = (playerY + 320 - 160) / 16;
        int offsetX = 0;
        int offsetY = 0;
        int index;
        for (index = 0; index < 4; index++) {
            if (chests[index][0] != 0) {
                if (chests[index][0] == -1) {
                    index = 4;
                    break;
                }
                int chestFacing = chests[index][3];
                // The player has to stand in front of the chest, facing it
                if (facing != chestFacing && facing == (chestFacing + 2) % 4) {
                    offsetX = 0;
                    offsetY = 0;
                    switch (chestFacing) {
                        case 1:
                            offsetX = 1;
                            offsetY = 1;
                            break;
                        case 2:
                            offsetY = 2;
                            break;
                        case 3:
                            offsetX = -1;
                            offsetY = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (chests[index][1] == tileX + offsetX && chests[index][2] == tileY + offsetY) {
                    // Contents up to 0xffff are items, higher ones hold equipment in the upper half
                    if (chests[index][4] <= 65535) {
                        showMessage("\u5f97\u5230\u7269\u54c1\uff1a" + itemName(chests[index][4]));
                        chests[index][0] = 0;
                        chestAvailable[mapIndex - 4][index] = false;
                        if (itemCounts[chests[index][4]] == 0) {
                            itemKinds++;
                        }
                        itemCounts[chests[index][4]]++;
                        gameState = 57;
                        drawState = 57;
                        break;
                    }
                    // Equipment index is the upper half minus 1, so 0x10000 stands for equipment
                    // 0.
                    int equipment = (chests[index][4] >> 16) - 1;
                    showMessage("\u5f97\u5230\u88c5\u5907\uff1a" + equipmentName(equipment));
                    chests[index][0] = 0;
                    chestAvailable[mapIndex - 4][index] = false;
                    if (equipmentCounts[equipment] == 0) {
                        equipmentKinds++;
                    }
                    equipmentCounts[equipment]++;
                    gameState = 57;
                    drawState = 57;
                    break;
                }
            }
        }
        inputReady = true;
        // index is 4 both after the -1 terminator and after checking all four rows without a
        // match.
        if (index == 4) {
            return false;
        }
        return true;
    }

    private static int itemFlags(int i) {
        return new int[]{4369, 4353, 4369, 4353, 4369}[i];
    }

    private void loadResource(String name) {
        try {
            // Reads "/res/<name>.out": an image table, then map bytes filling mapData2 up to its
            // length. mapData2 must already be allocated; any error is printed and loading goes
            // on.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/" + name + ".out"));
            readImageTable(stream);
            stream.read(mapData2);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void clearSpriteImages() {
        mapSpriteImage = null;
        openChestImage = null;
    }

    private final void loadFieldMap() {
        loadResource("img_m");
        // Images can only be decoded after loadResource has read the table.
        mapSpriteImage = decodeImage(2);
        openChestImage = decodeImage(7);
        releaseImages();
        encounterCounter = 10;
        int[][] exits = {{1, 0, 0, 17, 3, 1, 16, 32}, {1, 0, 19, 17, 2, 1, 16, 32},
                {-1, 0, 0, 0, 0, 0, 0, 0}};
        // Only row references are copied. The exit list ends at the row starting with -1.
        System.arraycopy(exits, 0, mapExits, 0, exits.length);
        int[][] chestData = {{1, 3, 3, 3, 1}, {1, 10, 12, 0, 4}, {1, 16, 3, 0, 2}, {1, 11, 17, 3, 1}};
        // Must run before applyChestFlags so earlier openings are reapplied to the new rows.
        System.arraycopy(chestData, 0, chests, 0, chestData.length);
        applyChestFlags();
        // A -1 first entry marks the NPC and monster lists as empty for this map.
        npcTable[0][0] = -1;
        mapEventActive = false;
        mapMonsters[0][0] = -1;
    }

    private final void clearMapImages() {
        mapSpriteImage = null;
        openChestImage = null;
    }

    private final void loadValleyMap() {
        loadResource("img_m");
        mapSpriteImage = decodeImage(2);
        openChestImage = decodeImage(7);
        releaseImages();
        encounterCounter = 10;
        int[][] exits = {{1, 0, 0, 2, 2, 2, 16, 32}, {1, 0, 19, 17, 1, 0, 16, 32},
                {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(exits, 0, mapExits, 0, exits.length);
        // The closing {-1} row is only read at index 0, so its short length is enough.
        int[][] chestData = {{1, 4, 15, 0, 0}, {1, 11, 16, 0, 1}, {1, 16, 3, 0, 2}, {-1}};
        System.arraycopy(chestData, 0, chests, 0, chestData.length);
        applyChestFlags();
        npcTable[0][0] = -1;
        mapEventActive = false;
        mapMonsters[0][0] = -1;
    }

    private final void initEnemyPositions() {
        enemyPositions[0][0] = 80;
        enemyPositions[0][1] = 92;
        enemyPositions[0][2] = 0;
        enemyPositions[1][0] = 104;
        enemyPositions[1][1] = 92;
        enemyPositions[1][2] = 0;
    }

    private final void drawPlayer() {
        if (!playerVisible) {
            return;
        }
        graphics.setClip(playerX + viewOffsetX, playerY + viewOffsetY, 16, 28);
        graphics.drawImage(playerImage, playerX + viewOffsetX - walkFrame * 16, playerY + viewOffsetY, 0);
    }

    private final void setLevelStats(int member, int level) {
        // Rows 0-9 are the first member's levels, rows 10-19 the second's
        int[][] table = {{100, 40, 50, 50, 1, 40}, {111, 42, 53, 52, 1, 90}, {133, 45, 58, 55, 1, 140},
                {155, 47, 63, 57, 1, 200}, {177, 50, 67, 60, 1, 280}, {200, 53, 72, 63, 1, 380},
                {224, 56, 78, 66, 1, 510}, {248, 59, 83, 69, 1, 660}, {274, 62, 90, 72, 1, 860},
                {300, 65, 99, 75, 1, 999999999}, {100, 60, 25, 40, 1, 40}, {108, 63, 27, 42, 2, 90},
                {123, 67, 31, 45, 3, 140}, {138, 71, 35, 48, 3, 200}, {154, 75, 39, 50, 3, 280},
                {170, 79, 43, 52, 4, 380}, {187, 84, 48, 55, 4, 510}, {204, 88, 52, 57, 5, 660},
                {221, 93, 57, 60, 6, 860}, {240, 99, 60, 65, 6, 999999999}};
        for (int i = 0; i < 4; i++) {
            partyStats[member][i] = table[member * 10 + level][i];
        }
        // Column 4 replaces stat 4 for member 0 only at level 0; member 1 gets it at every level.
        if (member == 0 && level == 0) {
            partyStats[member][4] = table[level][4];
        } else if (member == 1) {
            partyStats[member][4] = table[member * 10 + level][4];
        }
        // Maxima 6 and 7 are set from the base values before equipment bonuses are added.
        partyStats[member][6] = partyStats[member][0];
        partyStats[member][7] = partyStats[member][1];
        partyStats[member][5] = 0;
        // Stat 8 takes column 5, the threshold for the next level; the last row holds 999999999.
        partyStats[member][8] = table[member * 10 + level][5];
        partyStats[member][9] = level;
        // Equipment slots are set up only at level 0, so later level-ups keep what is equipped.
        if (level == 0) {
            partyStats[member][10] = -1;
            partyStats[member][11] = -1;
            if (member == 0) {
                partyStats[member][12] = 0;
            } else {
                partyStats[member][12] = 4;
            }
            partyStats[member][13] = -1;
        }
        // Slots 10-13 hold the equipped items, each adding up to two packed stat bonuses
        for (int slot = 10; slot < 14; slot++) {
            int equipment;
            if ((equipment = partyStats[member][slot]) != -1) {
                int bonus = equipmentBonus(equipment);
                // Bits 8-15 give the first stat and bits 0-7 its amount; bits 24-31 and 16-23 give
                // an optional second pair.
                partyStats[member][bonus >> 8 & 0xff] += bonus & 0xff;
                if ((bonus >> 16 & 0xff) > 0) {
                    partyStats[member][bonus >> 24 & 0xff] += bonus >> 16 & 0xff;
                }
            }
        }
        // Stat 1 is refilled to its maximum; stat 0 is not.
        partyStats[member][1] = partyStats[member][7];
    }

    private final void updateMovement() {
        // Each tick a step continues until walkFrame reaches a multiple of 4, so moves end on
        // whole steps.
        if (moving) {
            switch (facing) {
                case 0:
                    stepUp();
                    break;
                case 1:
                    stepRight();
                    break;
                case 2:
                    stepDown();
                    break;
                case 3:
                    stepLeft();
                    break;
                default:
                    break;
            }
            if (walkFrame % 4 == 0) {
                moving = false;
            }
            return;
        }
        // These are the MIDP Canvas game actions UP=1, LEFT=2, RIGHT=5, DOWN=6.
        switch (gameAction) {
            case 1:
                startMoveUp();
                return;
            case 2:
                startMoveLeft();
                return;
            case 5:
                startMoveRight();
                break;
            case 6:
                startMoveDown();
                return;
            default:
                break;
        }
    }

    private final void drawSaveFailed() {
        drawPanel(0, 0, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawString("\u5b58\u50a8\u8bb0\u5f55\u5931\u8d25\uff01", 8, 8, 0);
    }

    private final boolean saveGame() {
        try {
            // Opened without creating; a missing store throws and the save reports failure.
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeBoolean(questStarted);
            out.writeBoolean(introSeen);
            out.writeBoolean(questAccepted);
            out.writeBoolean(gateOpen);
            out.writeBoolean(metGuide);
            out.writeBoolean(playerVisible);
            out.writeBoolean(mapEventActive);
            out.writeBoolean(questFinished);
            // Array sizes written here (8x4, 2x14, 16, 8, 10x6, 5x5, 3x8, 4x5) are lower bounds
            // for the arrays.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    out.writeBoolean(chestAvailable[i][j]);
                }
            }
            out.writeInt(areaId);
            out.writeInt(mapIndex);
            out.writeInt(storyProgress);
            out.writeInt(saveCount);
            out.writeInt(itemKinds);
            out.writeInt(equipmentKinds);
            out.writeInt(chapter);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 14; j++) {
                    out.writeInt(partyStats[i][j]);
                }
            }
            for (int i = 0; i < 16; i++) {
                out.writeInt(equipmentCounts[i]);
            }
            for (int i = 0; i < 8; i++) {
                out.writeInt(itemCounts[i]);
            }
            out.writeBoolean(moving);
            out.writeBoolean(musicOn);
            out.writeBoolean(mapEventActive);
            out.writeBoolean(playerVisible);
            out.writeBoolean(bossDefeated);
            out.writeBoolean(soundOn);
            out.writeInt(eventStep);
            out.writeInt(battleCount);
            out.writeInt(eventIndex);
            out.writeInt(153);
            out.writeInt(153);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeInt(facing);
            out.writeInt(walkFrame);
            out.writeInt(stepCount);
            out.writeInt(encounterSteps);
            out.writeInt(battleWins);
            out.writeInt(money);
            out.writeInt(npcCount);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeInt(npcTable[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(questTable[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 8; j++) {
                    out.writeInt(mapExits[i][j]);
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(monsterTable[i][j]);
                }
            }
            byte[] data = stream.toByteArray();
            stream.close();
            out.close();
            // The save lives in record 2; with any other record count a new record is added.
            if (store.getNumRecords() == 2) {
                store.setRecord(2, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            this.saveExists = true;
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private final void doSave() {
        // Clears the drawn state before saving so a result screen, 141 or 142, replaces it.
        drawState = 0;
        if (saveGame()) {
            gameState = 141;
            drawState = 141;
            return;
        }
        gameState = 142;
        drawState = 142;
    }

    private final void drawSaveSucceeded() {
        drawPanel(0, 0, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawString("\u6210\u529f\u5b58\u50a8\u8bb0\u5f55\uff01", 8, 8, 0);
    }
}
