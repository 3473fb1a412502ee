package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas {
    private int fadeAlpha;
    private int elapsedTicks;
    private int cursorCol;
    private int selectedUnit;
    private int frameIndex;
    private byte[] dataBuffer;
    private boolean paused;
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
    private int blockThreshold;
    private int bonus;
    private int goldSpent;
    private int maxHp;
    private int actionTimer;
    int frameCount;
    private int tradeMode;
    private int activeSlotA;
    private int actionType;
    private int actionSubtype;
    private int activeIndex;
    private int nextState;
    private int animStartY;
    private int activeUnit;
    private int expGain;
    private int moveTotal;
    public Sound music;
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
    private Image[] unitImages;
    private Image[] icons;
    private Image cursorImage;
    private Image bgImage;
    private Image iconImage;
    private Image[] spriteImages;
    private Image menuBackground;
    private Image buttonImage;
    private Image statusImage;
    private Image hudImage;
    private int lastKey;
    private int fadeArgb;
    private int[][] unitStats;
    public static byte[][] mapData = new byte[20][20];
    private int[][] objectTable;
    private int lastX;
    private int animFrame;
    private int comboCount;
    private int comboTimer;
    private int hpBarWidth;
    private int cameraX;
    private int cameraY;
    private int playerX;
    private int gold;
    private boolean cancelled;
    private int playerY;
    private int[][] actionQueue;
    private int[] itemCounts;
    private int[][] enemyTargets;
    private int[][] enemyStats;
    private int[][] allyUnits;
    private byte[] frameBuffer;
    private int[][] bufferA;
    private int[][] enemyStats2;
    private int[] keyList;
    private int[][] actors;
    private int[] itemIds;
    private int[][] activeItems;
    private int[] attackVector;
    private int savedX;
    private int savedY;
    private PA engine = null;
    public Sound sound = null;
    private boolean[][] visited;
    private int encounterCount;
    private int[][] enemies;
    public static byte[] bufferData = null;
    private static int[][] imageIndex = null;
    private static int imageCount;
    private int battleResult;
    private int[] itemIds2;
    private int[][] playerStats;
    private boolean eventActive;
    private int mapColEnd;
    private int[] itemSlots;
    private int animFrame2;
    private int[] flags;
    private int facing;
    private int direction;
    private int battleMode;
    private byte[] saveBuffer;
    int encounterSteps;
    private int battleFlag;
    private int scriptTimer;
    private int currentState;
    private int returnState;
    private int menuState;
    private String infoText;
    private int textLength;
    private String label;
    private String dialogText;
    private int attackTimer;
    private int actionTimer2;
    private int[][] doorTable;
    private int cursorDelay;
    public int chapter2;
    private int animTick;
    private int chapter;
    private int[][] activeEffects;
    private int clearedMask;
    private int offsetX;
    private int offsetY;

    private static final int GOLD_COST = 200;
    private static final int TRIGGER_EVT_END = 138, EVENT_INIT = 153;

    public BattleCanvas(PA engine) {
        music = null;
        soundEnabled = true;
        attackVector = new int[2];
        activeEffects = new int[5][5];
        doorTable = new int[10][6];
        enemies = new int[4][5];
        visited = new boolean[8][4];
        objectTable = new int[3][8];
        enemyStats2 = new int[9][2];
        keyList = new int[2];
        actors = new int[4][5];
        actionQueue = new int[2][4];
        itemSlots = new int[16];
        itemCounts = new int[16];
        flags = new int[8];
        activeItems = new int[2][2];
        itemIds = new int[8];
        bufferA = new int[2][2];
        font = Font.getFont(32, 0, 8);
        icons = new Image[26];
        unitImages = new Image[16];
        allyUnits = new int[2][3];
        enemyStats = new int[2][6];
        itemIds2 = new int[3];
        enemyTargets = new int[2][3];
        unitStats = new int[2][5];
        frameBuffer = new byte[6];
        dataBuffer = new byte[121];
        saveBuffer = null;
        this.engine = engine;
        soundEnabled = true;
        battleMode = 1;
        runSceneActions(0, battleMode);
    }

    // Fills a rectangle with a translucent ARGB4444 colour.
    private final void fillColorBlock(int x, int y, int width, int height, int rgb, int alpha)
    {
        short pixels[] = new short[width];
        for (int k = 0; k < width; k++)
            pixels[k] = (short) ((alpha << 12) + (rgb & 0xFFF));
        graphics.setClip(0, 0, 128, 128);
        for (int k = 0; k < height; k++)
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, x, k + y, width, 1, 0, 4444);
    }

    private final void drawCredits2()
    {
        final String str[] = {"游戏名称", "剑缘", "发行公司", "示例出版", "客服电话", "000-00000000", "客服邮箱",
            "service@publisher.example", "开发公司", "样例工作室", "网址", "www.developer.example"};

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        for (int i = 0; i < str.length; i++)
            graphics.drawString(str[i], 3, 3 + 15 * (i - menuIndex), 0);
    }

    private final void drawTitleScreen() {
        drawFooter();
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(this.icons[0], 6, 98, 0);
    }

    private final void redrawScreen() {
        resumeFromPause();
    }

    private final void activateOption()
    {
        this.flags[6] = 1;
        this.encounterCount++;
        doorTable[0][4] = 7;
        doorTable[0][5] = 153;
        setText(getNpcDialogue(6));
        currentState = TRIGGER_EVT_END;
        nextState = TRIGGER_EVT_END;
    }

    private final void deactivateOption()
    {
        this.gold += GOLD_COST;
        this.flags[6] = 0;
        this.encounterCount--;
        currentState = EVENT_INIT;
        nextState = EVENT_INIT;
        doorTable[7][4] = 12;
        doorTable[7][5] = EVENT_INIT;
        this.chapter++;
    }

    // Runs animation script commands from dataBuffer; returns true at the end marker (-1),
    // false after a command without the continue bit.
    private final boolean runScript2()
    {
        boolean flag = true;
        boolean flag1 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        boolean flag5 = false;
        do
        {
            if(!flag)
                break;
            byte byte0;
            if((byte0 = dataBuffer[frameIndex++]) == -1)
                return true;
            flag = byte0 >> 5 == 1;
            switch(byte0 & 0xf)
            {
            case 1:
            {
                byte drawMode = dataBuffer[frameIndex++];
                byte posMode = dataBuffer[frameIndex++];
                byte animId = dataBuffer[frameIndex++];
                byte frameId = dataBuffer[frameIndex++];
                byte drawOffsetX = dataBuffer[frameIndex++];
                byte drawOffsetY = dataBuffer[frameIndex++];
                byte rank = dataBuffer[frameIndex++];
                int posList[][] = new int[2][2];
                if(!paused)
                {
                    if(posMode != 0)
                    {
                        if(animId == 0)
                        {
                            for(int k = 0; k < 2; k++)
                                if(playerStats[k][0] < 1)
                                    posList[k][0] = -1;
                                else
                                {
                                    posList[k][0] = allyUnits[k][0];
                                    posList[k][1] = allyUnits[k][1];
                                }

                        } else
                        {
                            for(int l = 0; l < 2; l++)
                                if(enemyStats[l][4] < 1)
                                    posList[l][0] = -1;
                                else
                                {
                                    posList[l][0] = enemyStats[l][0];
                                    posList[l][1] = enemyStats[l][1];
                                }

                        }
                    } else
                    if(animId == 0)
                        if(rank == 0)
                        {
                            posList[0][0] = allyUnits[enemyTargets[selectedUnit][1]][0];
                            posList[0][1] = allyUnits[enemyTargets[selectedUnit][1]][1];
                            posList[1][0] = -1;
                        } else
                        {
                            posList[0][0] = allyUnits[selectedUnit][0];
                            posList[0][1] = allyUnits[selectedUnit][1];
                            posList[1][0] = -1;
                        }
                    else
                    {
                        posList[0][0] = enemyStats[enemyTargets[selectedUnit][1]][0];
                        posList[0][1] = enemyStats[enemyTargets[selectedUnit][1]][1];
                        posList[1][0] = -1;
                    }
                } else
                if(posMode != 0)
                {
                    if(animId == 0)
                    {
                        for(int i1 = 0; i1 < 2; i1++)
                            if(enemyStats[i1][4] < 1)
                                posList[i1][0] = -1;
                            else
                            {
                                posList[i1][0] = enemyStats[i1][0];
                                posList[i1][1] = enemyStats[i1][1];
                            }

                    } else
                    {
                        for(int j1 = 0; j1 < 2; j1++)
                            if(playerStats[j1][0] < 1)
                                posList[j1][0] = -1;
                            else
                            {
                                posList[j1][0] = allyUnits[j1][0];
                                posList[j1][1] = allyUnits[j1][1];
                            }

                    }
                } else
                if(animId == 0)
                {
                    if(rank == 1)
                    {
                        posList[0][0] = enemyStats[selectedUnit][0];
                        posList[0][1] = enemyStats[selectedUnit][1];
                        posList[1][0] = -1;
                    } else
                    {
                        posList[0][0] = enemyStats[enemyTargets[selectedUnit][1]][0];
                        posList[0][1] = enemyStats[enemyTargets[selectedUnit][1]][1];
                        posList[1][0] = -1;
                    }
                } else
                {
                    posList[0][0] = allyUnits[enemyTargets[selectedUnit][1]][0];
                    posList[0][1] = allyUnits[enemyTargets[selectedUnit][1]][1];
                    posList[1][0] = -1;
                }
                loadFrame(drawMode, frameId);
                for(int j2 = 0; j2 < 2; j2++)
                    if(posList[j2][0] != -1)
                    {
                        int k2 = (posList[j2][0] - frameBuffer[4] / 2) + drawOffsetX;
                        int l2 = (posList[j2][1] - frameBuffer[5] / 2) + drawOffsetY;
                        graphics.setClip(k2, l2, frameBuffer[4], frameBuffer[5]);
                        graphics.drawImage(unitImages[drawMode], k2 - frameBuffer[2], l2 - frameBuffer[3], 0);
                    }
                break;
            }

            case 4:
            {
                byte posMode = dataBuffer[frameIndex++];
                byte animId = dataBuffer[frameIndex++];
                byte frameId = dataBuffer[frameIndex++];
                if(!paused)
                {
                    if(posMode == 0)
                    {
                        if(animId == 0)
                            allyUnits[selectedUnit][2] = frameId;
                        else
                            enemyStats[enemyTargets[selectedUnit][1]][2] = frameId;
                    } else
                    if(animId == 0)
                    {
                        allyUnits[0][2] = frameId;
                        allyUnits[1][2] = frameId;
                    } else
                    {
                        enemyStats[0][2] = frameId;
                        enemyStats[1][2] = frameId;
                    }
                    
                } else
                if(posMode == 0)
                {
                    if(animId == 0)
                        enemyStats[selectedUnit][2] = frameId;
                    else
                        allyUnits[enemyTargets[selectedUnit][1]][2] = frameId;
                } else
                if(animId == 0)
                {
                    enemyStats[0][2] = frameId;
                    enemyStats[1][2] = frameId;
                } else
                {
                    allyUnits[0][2] = frameId;
                    allyUnits[1][2] = frameId;
                }
                break;
            }

            case 5:
                if(!paused)
                {
                    savedX = allyUnits[selectedUnit][0];
                    savedY = allyUnits[selectedUnit][1];
                    loadFrame(10 + selectedUnit, allyUnits[selectedUnit][2]);
                    allyUnits[selectedUnit][0] = enemyStats[enemyTargets[selectedUnit][1]][0] - frameBuffer[4] / 2;
                    allyUnits[selectedUnit][1] = (enemyStats[enemyTargets[selectedUnit][1]][1] - frameBuffer[5] / 2 + 30) - 10;
                } else
                {
                    savedX = enemyStats[selectedUnit][0];
                    savedY = enemyStats[selectedUnit][1];
                    loadFrame(enemyStats[selectedUnit][3], enemyStats[selectedUnit][2]);
                    enemyStats[selectedUnit][0] = allyUnits[enemyTargets[selectedUnit][1]][0] - frameBuffer[4] / 2;
                    enemyStats[selectedUnit][1] = (allyUnits[enemyTargets[selectedUnit][1]][1] - frameBuffer[5] / 2 + 30) - 10;
                }
                break;

            case 6:
                if(!paused)
                {
                    allyUnits[selectedUnit][0] = savedX;
                    allyUnits[selectedUnit][1] = savedY;
                } else
                {
                    enemyStats[selectedUnit][0] = savedX;
                    enemyStats[selectedUnit][1] = savedY;
                }
                break;

            case 7:
            	if(!paused)
                {
                    int j = animTick % 2 != 0 ? -1 : 1;
                    enemyStats[enemyTargets[selectedUnit][1]][1] += j * 2;
                }
                break;
            }
        } while(true);
        return false;
    }

	    // Loads animation script number index from /res/ani.out into dataBuffer.
	    private final void loadAnimFrames(int index)
	    {
	        try
	        {
	            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/ani.out"));
	            short count = stream.readShort();
	            short offsets[][] = new short[count][2];
	            for(int row = 0; row < count; row++) {
	                for(int col = 0; col < 2; col++)
	                    offsets[row][col] = stream.readShort();

	            }
	
	            stream.skip(offsets[index][0]);
	            stream.read(dataBuffer, 0, offsets[index][1]);
	            System.gc();
	        }
	        catch(Exception exception) { }
	
	    }
	
	    private final void drawStatusBar(int x, int y, int type, int value, int max, int width, int height)
	    {
	        int dark = 0;
	        int mid = 0;
	        int light = 0;
	        switch(type)
	        {
	        case 0:
	            dark = 0xf49fbc;
	            mid = 0xe2007b;
	            light = 0xff0000;
	            break;
	
	        case 1:
	            dark = 0x93f9f9;
	            mid = 0x29bbbb;
	            light = 0xffff;
	            break;
	
	        case 2:
	            dark = 0xf88d63;
	            mid = 0xf36731;
	            light = 0xfb4b06;
	            break;
	
	        case 3:
	            dark = 0x047ffc;
	            mid = 0x0164ca;
	            light = 255;
	            break;
	        case 4:
                dark = 0x83f98b;
                mid = 0x34f942;
                light = 0xff00;
                break;	
	        }
	        graphics.setClip(0, 0, 128, 128);
	        graphics.setColor(0xffff00);
	        graphics.drawLine(x, y + 1, x + width, y + 1);
	        graphics.drawLine(x, (y + height) - 2, x + width, (y + height) - 2);
	        graphics.setColor(0x858861);
	        graphics.drawLine(x + 2, y + 2, (x + width) - 2, y + 2);
	        graphics.drawLine(x + 2, y + 5, (x + width) - 2, y + 5);
	        graphics.setColor(0xc3c495);
	        graphics.drawLine(x + 2, y + 3, (x + width) - 2, y + 3);
	        graphics.setColor(0xaeaf80);
	        graphics.drawLine(x + 2, y + 4, (x + width) - 2, y + 4);
	        graphics.setColor(dark);
	        graphics.drawLine(x + 2, y + 2, (x + 2) + (value * (width - 4)) / max, y + 2);
	        graphics.drawLine(x + 2, y + 5, (x + 2) + (value * (width - 4)) / max, y + 5);
	        graphics.setColor(mid);
	        graphics.drawLine(x + 2, y + 3, (x + 2) + (value * (width - 4)) / max, y + 3);
	        graphics.setColor(0xffffff);
	        graphics.drawLine(x + 2, y + 4, (x + 2) + (value * (width - 4)) / max, y + 4);
	        graphics.setColor(light);
	        graphics.drawLine(x + 2, y + 1, (x + width) - 2, y + 1);
	        graphics.drawLine(x + 2, (y + height) - 2, (x + width) - 2, (y + height) - 2);
	        graphics.drawLine(x + 1, y + 2, x + 1, (y + height) - 3);
	        graphics.drawLine((x + width) - 1, y + 2, (x + width) - 1, (y + height) - 3);
	        graphics.setColor(0xffff00);
	        graphics.drawLine(x + 1, y, (x + width) - 1, y);
	        graphics.drawLine(x + 1, (y + height) - 1, (x + width) - 1, (y + height) - 1);
	        graphics.drawLine(x, y + 1, x, (y + height) - 2);
	        graphics.drawLine(x + width, y + 1, x + width, (y + height) - 2);
	    }
	
	    // Steps each queued move; a finished move is removed from the queue.
	    private final void updateUnitMoves()
	    {
	        if(actionQueue[0][1] == 0)
	        {
	            if(battleFlag == 4)
	                battleFlag = 1;
	            return;
	        }
	        int k = 0;
	        do
	        {
	            if(k >= 2)
	                break;
	            if(actionQueue[k][1] == 0)
	                break;
	            int l;
	            for(l = 0; l < 2 && actors[l][0] != actionQueue[k][0]; l++);
	            switch(actionQueue[k][1])
	            {
	            default:
	                break;
	
	            case 1:
	                if(getMoveDirection(actors[l][1], actors[l][2], actionQueue[k][2], actionQueue[k][3]) == -1)
	                {
	                    for(int i1 = l; i1 < 1; i1++)
	                    {
	                        for(int j1 = 0; j1 < 4; j1++)
	                            actionQueue[i1][j1] = actionQueue[i1 + 1][j1];
	
	                        if(actionQueue[i1 + 1][1] == 0)
	                            break;
	                    }
	
	                    k--;
	                    actionQueue[1][1] = 0;
	                    break;
	                }
	                actors[l][1] += keyList[0];
	                actors[l][2] += keyList[1];
	                setShake(actors[l][1], actors[l][2]);
	                setViewBounds(actors[l][1], actors[l][2]);
	                break;
	            }
	            k++;
	        } while(true);
	    }
	
	    private final void startBattle()
	    {
	        battleMode = 2;
	        runSceneActions(3, 2);
	        releaseUiImages();
	    }
	
	    private final void drawMapTiles()
	    {
	        for(int i1 = hpBarWidth; i1 < animFrame; i1++)
	        {
	            for(int k1 = comboTimer; k1 < lastX; k1++)
	            {
	                graphics.setClip(-192 + offsetX + k1 * 16, -192 + offsetY + i1 * 16, 16, 16);
	                graphics.drawImage(backgroundImage, -192 + offsetX + k1 * 16 - (mapData[i1][k1] - 1) * 16, -192 + offsetY + i1 * 16, 0);
	            }
	        }
	        drawMapObjects();
	        drawTileLayer();
	    }
	
	    private final void findActiveSide()
	    {
	        actionSubtype = 1;
	        for(int i1 = 1; i1 >= 0; i1--)
	        {
	            if(enemyStats[i1][4] < 1)
	                actionSubtype--;
	            else
	            {
	                actionType = i1;
	                activeIndex = i1;
	            }
	        }
	
	        if(actionSubtype == 0)
	            actionSubtype = actionType;
	    }
	
	    private final void tickUnitStats()
	    {
	        for(int dir = 0; dir < 2; dir++)
	            if(enemyStats[dir][3] != -1)
	            {
	                moveTotal += getTierValue(enemyStats[dir][3]);
	                expGain += getSpeedDelay(enemyStats[dir][3]);
	            }
	
	        gold += moveTotal;
	        clearedMask = 0;
	        for(int unit = 0; unit < 2; unit++)
	            if(playerStats[unit][0] >= 1)
	            {
	                playerStats[unit][5] += expGain;
	                if(playerStats[unit][5] >= playerStats[unit][8])
	                {
	                    initEntityStats(unit, playerStats[unit][9] + 1);
	                    clearedMask += 1 << unit;
	                }
	            }
	    }
	
	    private final void drawUnavailableMsg()
	    {
	        switch(returnState)
	        {
	        case 22:
	            drawStatus();
	            break;
	
	        case 23:
	            drawItemList();
	            break;
	
	        case 24:
	            drawBuyList();
	            break;
	        }
	        drawFrame(32, 50, 64, 28);
	        graphics.setClip(0, 0, 128, 128);
	        graphics.drawString("不能使用", 40, 58, 0);
	    }
	
	    private final void checkUnlock()
	    {
	        if(chapter2 / 2 - 1 > 3 || chapter2 / 2 - 1 < 0)
	            return;
	        if(engine.stageStates[chapter2 / 2 - 1] == 0)
	            engine.unlockRequested = true;
	    }
	
	    private final void resetBufferA()
	    {
	        selectedUnit = 0;
	        for(int i1 = 0; i1 < 2; i1++)
	        {
	            bufferA[i1][0] = 0;
	            bufferA[i1][1] = 0;
	        }
	
	    }
	
	    private final void resetBufferB()
	    {
	        selectedUnit = 0;
	        for(int i1 = 0; i1 < 2; i1++)
	        {
	            activeItems[i1][0] = 0;
	            activeItems[i1][1] = 0;
	        }
	    }
	
	    private final void drawFooter()
	    {
	        drawFrame(0, 92, 128, 36);
	        graphics.setColor(0);
	        graphics.setClip(0, 0, 128, 128);
	        graphics.drawString(label, 22, 98, 0);
	        graphics.drawString(dialogText, 22, 110, 0);
	    }
	
	    // Breaks the next part of infoText into two lines of at most 98 pixels.
	    private final void wrapText()
	    {
	        if(!cancelled)
	            return;
	        cancelled = false;
	        if(tradeMode == textLength)
	        {
	            tradeMode = 0;
	            advancePending = true;
	            cancelled = true;
	            return;
	        }
	        int len = 0;
	        int width = 0;
	        while(true)
	        {
	            if(tradeMode + len == textLength)
	            {
	                label = infoText.substring(tradeMode, tradeMode + len);
	                dialogText = "";
	                comboCount = tradeMode = textLength;
	                break;
	            }
	            if((width += font.charWidth(infoText.charAt(tradeMode + len))) > 98)
	            {
	                label = infoText.substring(tradeMode, tradeMode + len);
	                comboCount = tradeMode + len;
	                break;
	            }
	            len++;
	        }
	        int len2 = 0;
	        int width2 = 0;
	        while(comboCount < textLength)
	        {
	            if(comboCount + len2 == textLength)
	            {
	                dialogText = infoText.substring(comboCount, comboCount + len2);
	                tradeMode = textLength;
	                return;
	            }
	            if((width2 += font.charWidth(infoText.charAt(comboCount + len2))) > 98)
	            {
	                dialogText = infoText.substring(comboCount, comboCount + len2);
	                tradeMode = comboCount + len2;
	                return;
	            }
	            len2++;
	        }
	    }
	
	    private final void releaseMapImage()
	    {
	        backgroundImage = null;
	        releaseImages();
	    }
	
	    private final void initLevelData()
	    {
	        loadImages(2);
           
	        backgroundImage = loadImage(7);//地图底图
	
	        releaseResources();
	
	        blockThreshold = 8;   
	
	        int actorInit[][] = {
	            {
	                1, 0, 1, 19, 3, 0, 256, 16
	            }, {
	                -1, 0, 0, 0, 0, 0, 0, 0
	            }
	        };
	        System.arraycopy(actorInit, 0, objectTable, 0, actorInit.length);
	
	        int iconList[] = {
	            17, 18
	        };
	        loadResource("f");
	        for(int i = 0; i < iconList.length; i++)
	            icons[iconList[i]] = loadImage(iconList[i]);
	
	        releaseResources();
	
	        int doorInit[][] = {
	            {
	                17, 11, 13, 2, 26, 153
	            }, {
	                18, 8, 13, 2, 26, 153
	            }, {
	                -1, 0, 0, 0, 0, 0
	            }
	        };
	        System.arraycopy(doorInit, 0, doorTable, 0, doorInit.length);
	
	        enemyStats2[0][0] = -1;
	        enemies[0][0] = -1;
	    }

	    private byte[] downloadResource()
	    {
	        DataInputStream input = null;
	        ContentConnection conn = null;
	        byte[] resource = null;
	        drawMessage("下载资源包...");
	        String fileToDownload = null;
	        if(battleResult == 0)
	            fileToDownload = "map.out";
	        else
	        if(battleResult == 1)
	            fileToDownload = "pk.out";
	
	        try
	        {
	            conn = (ContentConnection)Connector.open((new StringBuffer()).append("http://wap.developer.example/j2megames/passionofacheron/nokias40/").append(fileToDownload).toString(), 1, true);
	            input = conn.openDataInputStream();
	            int contentLength;
	            if((contentLength = (int)conn.getLength()) == -1)
	            {
	                ByteArrayOutputStream bs = new ByteArrayOutputStream();
	                int c;
	                while((c = input.read()) != -1)
	                    bs.write(c);
	                resource = bs.toByteArray();
	                bs.close();
	            } else
	            {
	                resource = new byte[contentLength];
	                input.readFully(resource);
	            }
	            input.close();
	            conn.close();
	        }
	        catch(Exception e)
	        {
	            return null;
	        }
	        return resource;
	    }
	
	    private final void dispatchState2()
	    {
	        switch(currentState)
	        {
	        case 162:
	            drawNetError();
	            return;
	
	        case 163:
	            drawUnknownError();
	            return;
	
	        case 164:
	            drawStorageFull();
	            return;
	        }
	    }
}
