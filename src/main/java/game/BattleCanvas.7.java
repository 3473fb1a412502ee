package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Full-screen Nokia canvas that runs every screen of the game. battleMode picks the screen in both
 * updateScreen and paint, so the two switches must stay in step. All drawing assumes a 128x128
 * display.
 */
public final class BattleCanvas extends FullCanvas {
    private int keyPressTimer;
    private int cursorCol;
    private int selectedUnit;
    private int inputDelay;
    private byte[] dataBytes;
    private boolean finished;
    private boolean visible;
    private boolean autoMode2;
    private boolean selectMode;
    private boolean hasItems;
    private boolean connected;
    private boolean autoMode;
    boolean dirty;
    public boolean soundEnabled;
    private boolean passageOpened;
    private int blockThreshold;
    int cursorX;
    private int tradeMode;
    private int actionType;
    private int actionSubtype;
    private int nextState;
    private int animStartY;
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
    private Image[] icons;
    private Image hudImage;
    private int[][] actionQueue;
    public static byte[][] mapData;
    private int[][] actorTable;
    private int colCount;
    private int gold; // player gold
    private boolean cancelled;
    private int[][] actors;
    private int[][] enemyStats;
    private int[][] playerStats2;
    private int[][] allyUnits;
    private byte[] stateBytes;
    private int[][] enemyStats2;
    private int[] keyList;
    private int[][] enemyTargets2;
    private int[] itemIds;
    private int[][] activeItems;
    private PA eng = null;
    public Sound sound = null;
    private boolean[][] visited;
    private int encounterCount;
    private int[][] enemies;
    public static byte[] bufferData = null;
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
    int frameCount;
    private int battleFlag;
    private int currentState;
    private String infoText;
    private int characterIndex;
    private int inputMode;
    private int[][] doorTable;
    private int frameTimer;
    public int chapter2;
    private int animTick;
    private int cursorRow;
    private int offsetX;
    private int offsetY;

    // open the blocked map cells
    private final void openMapPassage() {
        // Sets the 3x2 block of cells at rows 12-14, columns 15-16 to 1.
        mapData[12][15]=1;
        mapData[12][16]=1;
        mapData[13][15]=1;
        mapData[13][16]=1;
        mapData[14][15]=1;
        mapData[14][16]=1;
        this.passageOpened=true;
        // Moves the state machine on to 153 at once. Setting currentState and nextState together
        // keeps the next step from returning to the old state.
        this.currentState=153;
        this.nextState=153;
    }

    protected final void paint(Graphics graphics) {
        // Exceptions are printed and dropped, so a failing frame leaves the screen as it was
        // instead of leaving paint.
        try {
            this.graphics = graphics;
            graphics.setFont(this.font);
            switch (this.battleMode) {
                case 1:
                    drawSplash();
                    return;
                case 2:
                    drawMenuScreen();
                    return;
                case 3:
					// Nothing is drawn while the engine is paused, so the last frame stays on
					// screen.
					if(this.eng.paused){
                        return;
                    }
                    // Layers are drawn back to front; each call paints over the ones before it.
                    this.drawMapTiles();
                    this.drawTileMap();
                    this.drawEffects();
                    this.drawPlayerSprite();
                    this.drawPlayer();
                    // battleFlag 1 hands the frame to the scripted action; any other value draws
                    // the normal mode overlay.
                    if (this.battleFlag==1) {
                        runPendingAction();
                        return;
                    } else {
                        updateMode();
                        return;
                    }
                case 4:
                    renderFrame();
                    return;
                case 5:
                    drawCredits();
                    return;
                case 6:
                    dispatchState2();
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshScreen() {
        try {
            // State is advanced before the repaint is requested, so the frame shows the updated
            // state.
            this.updateScreen();
            this.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }


    private final void drawMessage(String text) {
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        this.graphics.setColor(0xffffff);
        // Centres the text assuming 12 pixels per character. Subtraction binds tighter than the
        // shift, so x = (128 - len*12) / 2; for 8 characters, x = (128 - 96) >> 1 = 16.
        this.graphics.drawString(text, 128 - text.length() * 12 >> 1, 112, 0);
        // Forces the message onto the screen now, because the caller blocks on slow work right
        // after it.
        this.repaint();
        this.serviceRepaints();
    }

    private final void updateScreen() {
        // Wraps to 0 after 9999999 so the counter never overflows; animTick % 4 therefore stays in
        // 0..3.
        this.animTick = (this.animTick < 9999999) ? (this.animTick + 1) : 0;
        switch (this.battleMode) {
            case 1:
			
                return;
            case 2:
                updateSceneTransition();
                return;
            case 3:
                if(this.eng.paused){
                    return;
                }
                if(soundEnabled){
                    // Starts the sound again each tick that it reports state 1, so it keeps
                    // playing for the whole map mode.
                    if(this.sound.getState()==1)
                    this.sound.play(0);
                }
								

                
						
                if (this.battleFlag==1) {
                    runScript();
                    return;
                } else {
                    updateLogic();
                    return;
                }
            case 4:
                updateState2();
                return;
            case 5:
                updateMusic();
                return;
            case 6:
                updateState();
                return;
        }
    }

    private final void runSceneActions(int phaseA, int phaseB) {
        try {
            // Short pause before switching scenes; an interrupted sleep is ignored.
            Thread.sleep(100L);
        } catch (Exception arguments) {
        }
        // phaseA frees the outgoing scene before phaseB loads the next one, so both sets of images
        // are never held at once. A value with no case skips that half.
        switch (phaseA) {
            case 1:
                releaseTitleImages();
                break;
            case 2:
                releaseMenuImage();
                break;
            case 3:
                runLevelLogic();
                break;
            case 4:
                clearImageCache();
                break;
        }
        switch (phaseB) {
            case 1:
                this.loadTitleImages();
                return;
            case 2:
                loadMenuScreen();
                return;
            case 3:
                loadLevel();
                return;
            case 4:
                releaseUiImages();
                loadSpriteImages();
                return;
            case 5:
                releaseUiImages();
                this.resetScroll();
                return;
        }
    }

    // stat bonus of an item: stat index in bits 8-15, amount in bits 0-7
    private static int getItemPrice(int index) {
        // Valid indexes are 0-4. Example: 306 = 0x132 adds 50 to stat 1, and 100 adds 100 to stat
        // 0.
        short[] prices = new short[]{100, 200, 306, 356, 50};
        return prices[index];
    }

    // buy items
    private final void buyItem() {
		
        // Only tradeMode 0 performs a trade; otherwise only the message and the advance check run.
        if (this.tradeMode==0) {
            // actionType is the quantity chosen; 0 backs out to the list and keeps the cursor
            // position.
            if (this.actionType==0) {
                this.currentState=38;
                this.nextState=38;
                this.menuIndex=this.cursor;
                this.actionType=0;
				
				
                return;
            }
            // itemIds entries pack the item index in the high 16 bits and the unit price in the
            // low 16. Example: (2<<16)+100 bought 3 times costs 300.
            int sum = this.actionType * (this.itemIds[this.cursor] & 65535);
            // The trade happens only if the player can pay the full amount; gold never goes
            // negative here.
            if (sum <= this.gold) {
                // encounterCount counts distinct item kinds held, so it rises only when a count
                // goes from 0 to 1.
                if (this.flags[this.itemIds[this.cursor]>>16]==0) {
                    this.encounterCount++;
                }
                this.gold-=sum;
                int[] arrn3 = this.flags;
                int n4 = this.itemIds[this.cursor]>>16;
                arrn3[n4]=arrn3[n4]+this.actionType;
                this.setText("\u4ea4\u6613\u6210\u529f\uff01");
            } else {
                this.setText("\u94f6\u4e24\u4e0d\u8db3\uff01");
            }
            this.nextState=140;
        }
        this.wrapText();
        // Set once the message has been acknowledged; the list is then reopened from the top.
        if (this.advancePending) {
            this.advancePending=false;
            this.currentState=38;
            this.nextState=38;
            this.cursor=0;
            this.menuIndex=0;
            this.actionType=0;
        }
    }

    // build item buy list
    private final void buildBuyList() {
        int itemNum = 0;
        int n2 = 0;
        int n3 = 0;
        // Chapter 2 reads the second 4-bit field of the status data; every other chapter reads the
        // lowest field.
        switch (this.chapter2) {
            case 2: {
                n3=4;
            }
            default: {
            }
        }
        for (int i = 0; i < 5; ++i) {
            // Example: 0x1101 >> 4 & 15 = 0, so items 1 and 3 are left out of the chapter 2 list.
            int flagBits = BattleCanvas.getStatusData(i) >> n3 &15;
            if (flagBits==0) continue;
            this.itemIds[itemNum++]=(i<<16)+BattleCanvas.getShopData(0,i);
        }
        // The list ends with -1, so itemIds needs room for 5 entries plus the end marker.
        this.itemIds[itemNum]=-1;
        this.cursor=0;
        this.menuIndex=0;
        // listMax is -1 when no item qualifies.
        this.listMax=itemNum - 1;
        this.actionType=0;
        this.actionSubtype=999;
        this.currentState=38;
        this.nextState=38;
    }

    // draw buy list
    private final void drawBuyList() {
        this.drawFrame(4, 8, 120, 112);
        if (this.encounterCount==0) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.setColor(2359308);
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 20, 24, 0);
            return;
        }
        this.drawFrame(4, 88, 120, 32);
        // Shows one page of 4 rows, starting at cursor/4*4; the -1 end marker stops a short last
        // page. Cursor 5 shows entries 4-7.
        for (int j = 0; j < 4 && this.itemIds[this.cursor / 4 * 4+j] !=-1; ++j) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.drawString(this.getNameString(this.itemIds[this.cursor / 4 * 4+j]), 12, 8+j * 16+8, 0);
            this.drawNumber(this.flags[this.itemIds[this.cursor / 4 * 4+j]], 108, 12+j * 16+8, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        // Highlights row cursor % 4; for cursor 5 the box is at y = 7+16+8 = 31.
        this.graphics.drawRect(11, 7+this.cursor % 4 * 16+8, 106, 14);
        this.graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        this.drawNumber(this.gold, 108, 100, 8, 8, 1, 0);
        // The arrow bobs 0-3 pixels with animTick, and the 6-pixel clip picks one frame from the
        // arrow strip according to menuIndex/4.
        this.graphics.setClip(61, 92+this.animTick % 4, 6, 4);
        this.graphics.drawImage(this.arrowImage, 61 - this.menuIndex / 4 * 6, 92+this.animTick % 4, 0);
    }

    // draw map object
    private final void drawMapObjects() {
        this.graphics.setClip(0, 0, 128, 128);
        int i = 0;
        int j = 0;
        // At most 4 entries, with a first field of -1 marking an earlier end. Only entries in
        // state 0 are drawn.
        for (int k = 0; k < 4; ++k) {
            if (this.enemies[k][0]==-1) {
                return;
            }
            if (this.enemies[k][0]!=0) continue;
            // Tile to screen: col*16 - 192, then scrolled by offsetX/offsetY; tile 10 lands at x =
            // -32. This mirrors the pixel-to-tile step in checkPickup.
            i=this.enemies[k][1] * 16 - 320 + 128;
            j=this.enemies[k][2] * 16 - 320 + 128;
            this.graphics.drawImage(this.frameImage, i+this.offsetX, j+this.offsetY, 0);
        }
    }

    // show info window
    private final void showBuyInfo() {
        this.drawBuyList();
        this.infoText=this.getInfoString(this.activeItems[this.selectedUnit][0]);
        this.drawFrame(0, 76, 128, 52);
        this.drawWrappedText();
		
    }


    // get info text
    private final String getInfoString(int index) {
        return this.readResourceString("info_str", index+16);
    }

    // get item name
    private final String getNameString(int index) {
        return this.readResourceString("info_str", index+32);
    }


    // buy (column 0) and sell (column 1) price of an item
    private static int getShopData(int column, int row) {
        // Row is the item index 0-4. Each sell price is 70% of the buy price, for example 150
        // gives 105.
        short[][] data = new short[][]{{50, 35}, {150, 105}, {100, 70}, {200, 140}, {200, 140}};
        return data[row][column];
    }

    // use item
    private final void useItem2() {
        // Items above index 3 cannot be used here and go to state 34.
        if (this.activeItems[this.selectedUnit][0] > 3) {
            this.currentState=34;
            this.nextState=34;
            return;
        }
        int n = BattleCanvas.getStatusData(this.activeItems[this.selectedUnit][0]);
        // Shift binds looser than subtraction: the field is (n >> (12 - unit*4)) & 15. Unit 0
        // reads bits 12-15 and unit 1 reads bits 8-11; the item is usable only if the field is 1.
        int n2 = n>>12 - this.activeItems[this.selectedUnit][1] * 4 & 15;
        if (n2==1) {
            int[] arrn = this.flags;
            int n3 = this.activeItems[this.selectedUnit][0];
            arrn[n3]=arrn[n3]-1;
            if (this.flags[this.activeItems[this.selectedUnit][0]]==0) {
                this.encounterCount--;
            }
            // Reuses the packed bonus value: the stat index is in bits 8-15 and the amount in bits
            // 0-7.
            n=BattleCanvas.getItemPrice(this.activeItems[this.selectedUnit][0]);
            int n4 = this.activeItems[this.selectedUnit][1];
            int[] arrn2 = this.playerStats[n4];
            int n5 = n>>8&255;
            arrn2[n5]=arrn2[n5]+(n&255);
			
            arrn2 = this.playerStats[n4];
            // Caps stat 0 at stat 6 and stat 1 at stat 7 after the bonus. Example: item 2 adds 50
            // to stat 1, which is then cut back to stat 7.
            arrn2[0]=arrn2[0] > this.playerStats[n4][6]?this.playerStats[n4][6]:this.playerStats[n4][0];
            arrn2 = this.playerStats[n4];
            arrn2[1]=arrn2[1] > this.playerStats[n4][7]?this.playerStats[n4][7]:this.playerStats[n4][1];
            this.currentState=24;
            this.nextState=24;
            this.menuIndex=0;
            this.cursor=0;
            // Takes the count after any decrement above, so a used-up item drops off the list.
            this.listMax=this.encounterCount-1;
            this.buildItemList2();
            this.resetBufferB();
			
            return;
        }
        this.currentState=34;
        this.nextState=34;
    }

    // sell items
    private final void sellItem2() {
        if (this.tradeMode==0) {
            if (this.actionType==0) {
                this.currentState=41;
                this.nextState=41;
                this.menuIndex=this.cursor;
                this.actionType=0;
				
				
                return;
            }
            // Adds quantity times the sell price packed in the low 16 bits.
            int n = this.actionType * (this.itemIds[this.cursor] & 65535);
            this.gold+=n;
            int[] arrn = this.flags;
            int n2 = this.itemIds[this.cursor]>>16;
            arrn[n2]=arrn[n2]-this.actionType;
            if (this.flags[this.itemIds[this.cursor]>>16]==0) {
                this.encounterCount--;
            }
            this.setText("\u4ea4\u6613\u6210\u529f\uff01");
            this.nextState=140;
        }
        this.wrapText();
        if (this.advancePending) {
            this.advancePending=false;
            // Rebuilds the list so items sold out are removed and indexes stay valid.
            this.buildSellList();
        }
    }


    // build sell list
    private final void buildSellList() {
        // With no items held, the sell screen opens empty and hasItems is set false.
        if (this.encounterCount==0) {
            this.hasItems=false;
            this.currentState=41;
            this.nextState=41;
            return;
        }
        int itemNum=0;
        for (int i = 0; i < 5; ++i) {
            if (this.flags[i]==0) continue;
            // Packs the sell price from column 1; the buy list uses column 0.
            this.itemIds[itemNum++]=(i<<16)+BattleCanvas.getShopData(1, i);
        }
        this.itemIds[itemNum]=-1;
        this.cursor=0;
        this.menuIndex=0;
        this.listMax=itemNum-1;
        this.actionType=0;
		
        if (this.listMax==-1) {
            this.hasItems=false;
            this.currentState=41;
            this.nextState=41;
			
            return;
        }
        this.currentState=41;
        this.nextState=41;
    }


    // show sell info
    private final void showSellInfo() {
        this.drawSellList2();
        this.infoText=this.getInfoString(this.itemIds[this.cursor]>>16);
        this.drawFrame(0, 76, 128, 52);
        this.drawWrappedText();
		
        this.drawQuantityPanel();
    }
	

    // draw sell list
    private final void drawSellList2() {
        this.drawFrame(4, 8, 120, 112);
        // listMax -1 means the sell list is empty.
        if (this.currentState==41&&this.listMax==-1) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.setColor(2359308);
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        this.drawFrame(4, 88, 120, 32);
        for (int j = 0; j < 4 && this.itemIds[this.cursor / 4 * 4+j] !=-1; ++j) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.drawString(this.getNameString(this.itemIds[this.cursor / 4 * 4+j]>>16), 12, 8+j * 16+8, 0);
            this.drawNumber(this.itemIds[this.cursor / 4 * 4+j] & 65535, 108, 12+j * 16+8, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(11, 7+this.cursor % 4 * 16+8, 106, 14);
        this.graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        this.drawNumber(this.gold, 108, 100, 8, 8, 1, 0);
        this.graphics.setClip(61, 92+this.animTick % 4, 6, 4);
        this.graphics.drawImage(this.arrowImage, 61 - this.menuIndex / 4 * 6, 92+this.animTick % 4, 0);
    }

    // show control keys
    private final void showHelpPanel() {
        this.drawFooter();
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(this.icons[11], 6, 98, 0);
    }


    // refresh entity positions
    private final void refreshEntities() {
        for (int i = 0; i < 4; ++i) {
            if (this.enemies[i][0]==-1) {
                return;
            }
            // visited is indexed by chapter2 - 4, so this needs chapter2 >= 4. Entries whose flag
            // is false are shown as already taken (state 0).
            if (this.visited[this.chapter2 - 4][i]) continue;
            this.enemies[i][0]=0;
        }
    }



    // check player item pickup
    private final boolean checkPickup() {
        this.connected=false;
        // Pixel to tile: (x + 192) / 16, the inverse of the placement in drawMapObjects.
        int n = (this.playerX + 320 - 128) / 16;
        int n2 = (this.playerY + 320 - 128) / 16;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int i;
        for (i = 0; i<4; ++i) {
            if (this.enemies[i][0]==0) continue;
            if (this.enemies[i][0]==-1) {
                // Forces i to 4 so the -1 end marker is reported the same way as no match.
                i=4;
                break;
            }
            n5=this.enemies[i][3];
            // When the player faces the entry's opposite direction, the tile to match is shifted
            // by an offset that depends on the entry's direction.
            if (this.facing!=n5&&this.facing==(n5+2)%4) {
                n3=0;
                n4=0;
                switch (n5) {
                    case 1: {
                        n3=1;
                        n4=1;
                        break;
                    }
                    case 2: {
                        n3=0;
                        n4=2;
                        break;
                    }
                    case 3: {
                        n3=-1;
                        n4=1;
                    }
                    default: {
                        break;
                    }
                }
            }
            if (this.enemies[i][1] !=n+n3||this.enemies[i][2] !=n2+n4) continue;
            // Values up to 0xffff are consumable item indexes into flags. Larger values hold an
            // equipment id plus one in the high 16 bits.
            if (this.enemies[i][4] <= 0xffff) {
                this.setText("\u5f97\u5230\u7269\u54c1\uff1a"+this.getNameString(this.enemies[i][4]));
                this.enemies[i][0]=0;
                this.visited[this.chapter2-4][i]=false;
                if (this.flags[this.enemies[i][4]]==0) {
                    ++this.encounterCount;
                }
                int[] arrn = this.flags;
                int n6 = this.enemies[i][4];
                arrn[n6]=arrn[n6]+1;
                this.currentState=57;
                this.nextState=57;
				
				
				
				
            } else {
                // Example: 0x20000 gives equipment id 1.
                int id = (this.enemies[i][4]>>16)-1;
                this.setText("\u5f97\u5230\u88c5\u5907\uff1a"+this.getItemDesc(id));
                this.enemies[i][0]=0;
                this.visited[this.chapter2-4][i]=false;
                if (this.itemCounts[id]==0) {
                    // animStartY counts distinct equipment kinds, raised only when a count leaves
                    // 0.
                    ++this.animStartY;
                }
                int[] arrn = this.itemCounts;
                arrn[id]=arrn[id]+1;
                this.currentState=57;
                this.nextState=57;
			
            }
            break;
        }
        this.connected=true;
        // Returns false if nothing was collected, true after one pickup; only the first match is
        // taken.
        if (i==4) {
            return false;
        }
		
        return true;
    }

    // item flags, four bits per field
    private static int getStatusData(int index) {
        // 4369 = 0x1111 and 4353 = 0x1101. Valid indexes are 0-4.
        short[] data = new short[]{4369, 4353, 4369, 4353, 4369};
        return data[index];
    }

    private void loadResource(String id) {
        try {
            DataInputStream dis =new DataInputStream(this.getClass().getResourceAsStream("/res/" + id + ".out"));
            // The image table header is consumed first; the rest of the file then goes into
            // bufferData. A single read may fill less than the whole buffer.
            BattleCanvas.readImageTable(dis);
            dis.read(bufferData);
            
            dis.close();
			
        } catch (Exception exception) {
            exception.printStackTrace();
			
        }
    }

    // read a string from a resource file
    private final String readResourceString(String fileName, int resId) {
        String iStr = null;
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/" + fileName + ".out"));
            // File layout: an int count, then count int offsets measured from the end of the
            // table, then UTF strings.
            int[] sourceId = new int[dis.readInt()];
			
				
            for (int i =0; i < sourceId.length; ++i) {
                sourceId[i]=dis.readInt();
            }
            // resId must be below the count, or the exception path returns null.
            dis.skipBytes(sourceId[resId]);
            iStr=dis.readUTF();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
            String string = iStr;
			
            return string;
        }
        String string = iStr;
		
        return string;
    }

    // save images to RMS
    private int saveImageRecord() {
        byte[] imageData;
        // Return codes: 0 saved, -1 store full, -2 nothing downloaded, -3 any other failure.
        if ((imageData= this.downloadResource())==null) {
            return -2;
        }
        this.drawMessage("\u4fdd\u5b58\u8d44\u6e90\u5305...");
        try {
            // One store per battleResult, created if absent. Each call adds a new record.
            RecordStore imgRms= RecordStore.openRecordStore("img_" + this.battleResult, true);
            imgRms.addRecord(imageData, 0, imageData.length);
            imgRms.closeRecordStore();
				
        }
        catch (RecordStoreFullException e) {
            return -1;
        }
        catch (Exception e) {
            return -3;
        }
		
        System.gc();
		
        return 0;
    }

    // release level images
    private final void releaseImages2() {
        this.backgroundImage=null;
        this.frameImage=null;
    }



    private final void loadLevelOne() {
        this.loadImages(2);
        this.backgroundImage=BattleCanvas.loadImage(2); // background image
        this.frameImage=BattleCanvas.loadImage(6); // 方框
        this.releaseResources();
        this.blockThreshold=10;
        // actorTable rows have 8 fields and end with a row whose first field is -1.
        int[][] init = new int[][]{{1, 0, 0, 0x11, 3, 1, 0x10, 0x20}, {1, 0, 0x13, 0x11, 2, 1, 0x10, 0x20}, {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(init, 0, this.actorTable, 0, init.length);
        // Entry fields: state, column, row, direction, content. Four entries fill the list, so no
        // end marker is needed.
        init = new int[][]{{1, 3, 3, 3, 1}, {1, 10, 12, 0, 4}, {1, 16, 3, 0, 2}, {1, 11, 17, 3, 1}};
        System.arraycopy(init, 0, this.enemies, 0, init.length);
        // Must run after the copy; it marks entries already taken as state 0.
        this.refreshEntities();
        // A first field of -1 marks the door and enemy lists as empty for this level.
        this.doorTable[0][0]=-1;
        this.autoMode=false;
        this.enemyStats2[0][0]=-1;
    }

    private final void unloadImages() {
        this.backgroundImage=null;
        this.frameImage=null;
    }

    private final void loadLevelTwo() {
        this.loadImages(2);
        this.backgroundImage=BattleCanvas.loadImage(2);
        this.frameImage=BattleCanvas.loadImage(6);
        this.releaseResources();
        this.blockThreshold=10;
        int[][] arrn = new int[][]{{1, 0, 0, 2, 2, 2, 0x10, 0x20}, {1, 0, 0x13, 0x11, 1, 0, 0x10, 0x20}, {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(arrn, 0, this.actorTable, 0, arrn.length);
        // The one-element {-1} row is safe because readers check field 0 first and stop.
        arrn=new int[][]{{1, 4, 15, 0, 0}, {1, 11, 16, 0, 1}, {1, 16, 3, 0, 2}, {-1}};
        System.arraycopy(arrn, 0, this.enemies, 0, arrn.length);
        this.refreshEntities();
        this.doorTable[0][0]=-1;
        this.autoMode=false;
        this.enemyStats2[0][0]=-1;
    }


    private final void initShopPositions() {
        this.allyUnits[0][0]=80;
        this.allyUnits[0][1]=100;
        this.allyUnits[0][2]=0;
        this.allyUnits[1][0]=104;
        this.allyUnits[1][1]=100;
        this.allyUnits[1][2]=0;
    }

    // draw player
    private final void drawPlayer() {
        if (!this.autoMode2) {
            return;
        }
        this.graphics.setClip(this.playerX+this.offsetX, this.playerY+this.offsetY, 16, 28);
        // hudImage is a strip of 16x28 frames; shifting it left by direction*16 shows one frame
        // through the clip.
        this.graphics.drawImage(this.hudImage, this.playerX+this.offsetX -this.direction * 16, this.playerY+this.offsetY, 0);
    }

    private final void initEntityStats(int level, int index) {
        // 10 rows per character, chosen by level*10+index. Columns 0-3 are base stats, 4 is copied
        // only in the cases below, and 5 is the next threshold; 999999999 marks the last row.
        int[][] resId = new int[][]{{100, 40, 50, 50, 1, 40}, {111, 42, 53, 52, 1, 90}, {133, 45, 58, 55, 1, 140}, {155, 47, 63, 57, 1, 200}, {177, 50, 67, 60, 1, 280}, {200, 53, 72, 63, 1, 380}, {224, 56, 78, 66, 1, 510}, {248, 59, 83, 69, 1, 660}, {274, 62, 90, 72, 1, 860}, {300, 65, 99, 75, 1, 999999999}, {100, 60, 25, 40, 1, 40}, {108, 63, 27, 42, 2, 90}, {123, 67, 31, 45, 3, 140}, {138, 71, 35, 48, 3, 200}, {154, 75, 39, 50, 3, 280}, {170, 79, 43, 52, 4, 380}, {187, 84, 48, 55, 4, 510}, {204, 88, 52, 57, 5, 660}, {221, 93, 57, 60, 6, 860}, {240, 99, 60, 65, 6, 999999999}};
        int n2 = 0;
        for (n2 = 0; n2 < 4; ++n2) {
            this.playerStats[level][n2]=resId[level * 10+index][n2];
        }
        if (level==0&&index==0) {
            this.playerStats[level][4]=resId[index][4];
        } else if (level==1) {
            this.playerStats[level][4]=resId[level * 10+index][4];
        }
        // Slots 6 and 7 hold the caps for stats 0 and 1 that useItem2 clamps to.
        this.playerStats[level][6]=this.playerStats[level][0];
        this.playerStats[level][7]=this.playerStats[level][1];
        this.playerStats[level][5]=0;
		
        this.playerStats[level][8]=resId[level * 10+index][5];
		
        // set character level
        this.playerStats[level][9]=index;
        // Index 0 sets the starting equipment; -1 marks an empty slot.
        if (index==0) {
            this.playerStats[level][10]=-1;
            this.playerStats[level][11]=-1;
            if (level==0) {
                this.playerStats[level][12]=0;
            } else {
                this.playerStats[level][12]=4;
            }
            this.playerStats[level][13]=-1;
        }
        int n3 = 0;
		
        // apply the bonuses of the equipment in slots 10-13
        for (n2 = 10; n2 < 14; ++n2) {
            if ((n3=this.playerStats[level][n2]) ==-1) continue;
            int effect = BattleCanvas.getEffectCode(n3);
            int[] arrn = this.playerStats[level];
            // Effect code: bits 0-7 are added to the stat named in bits 8-15. A nonzero bits 16-23
            // is added to the stat named in bits 24-31.
            int n4 = effect>>8&255;
            arrn[n4]=arrn[n4]+(effect & 255);
            if ((effect>>16&255)<=0) continue;
            int[] arrn2 = this.playerStats[level];
            int n5 = effect>>24&255;
            arrn2[n5]=arrn2[n5]+(effect>>16 & 255);
        }
		
        // Refills stat 1 to its cap after the bonuses are applied.
        this.playerStats[level][1]=this.playerStats[level][7];
    }

    private final void updateByMode() {
        if (this.animating) {
            switch (this.facing) {
                case 0: {
                    this.moveSouth();
                    break;
                }
                case 1: {
                    this.moveWest();
                    break;
                }
                case 2: {
                    this.moveNorth();
                    break;
                }
                case 3: {
                    this.moveEast();
                    break;
                }
            }
            // A step started by a move keeps going in the facing direction until direction reaches
            // a multiple of 4.
            if (this.direction % 4==0) {
                this.animating=false;
            }
            return;
        }
        // Only cursorCol values 1, 2, 5 and 6 start a move; any other value leaves the player
        // still.
        switch (this.cursorCol) {
            case 1: {
                this.moveLeft();
			
                break;
            }
            case 2: {
                this.moveUp();
			
                break;
            }
            case 5: {
                this.moveDown();
			
                break;
            }
            case 6: {
                this.moveRight();
			
                break;
            }
        }
        return;
    }

    // show storage error
    private final void showStorageError() {
        this.drawFrame(0, 0, 100, 28);
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        this.graphics.drawString("\u5b58\u50a8\u8bb0\u5f55\u5931\u8d25\uff01", 8, 8, 0);
    }


}
