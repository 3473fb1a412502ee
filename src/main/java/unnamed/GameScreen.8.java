package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCanvas implements PlayerListener
 {
  private int frameCounter;
  private int cameraX;
  private int frameCount;
  private int stageIndex;
  private int fadeValue;
  private boolean battleStarted;
  private boolean ended;
  private boolean paused2;
  private boolean armorEquipped;
  private boolean cursorVisible;
  private boolean dirty2;
  private boolean active;
  private boolean flashing;
  private boolean chasing;
  private boolean paused;
  boolean dirty;
  public boolean soundOn;
  private boolean cutscene;
  private boolean autoSave;
  private int escapeAttempts;
  private int fadeStep;
  int cameraY;
  private int tradePhase;
  private int tradeCount;
  private int nextState;
  private int activeItems;
  private boolean pendingReset;
  public Font font;
  private Graphics graphics;
  public boolean exitRequested;
  private int cursorRow;
  private int cursorCol;
  private Image[] iconImages;
  private Image[] imgWeapons;
  private Image imgBackground;
  private Image cursorImage;
  private Image hudImage;
  private Image arrowImage2;
  private Image arrowImage3;
  private Image uiImage;
  private Image panelImage;
  private Image bgImage3;
  private Image bulletImage;
  private Image[] effectImages;
  private Image flagImage;
  private Image bubbleImage;
  private int combo;
  private int animTick;
  private int eventIndex;
  public static byte[][] mapData;
  private int[][] eventTable;
  private int comboCount;
  private int attackValue;
  private int agility;
  private int gold;//金币
  private boolean cameraLocked;
  private int actorFlags;
  private int[] actorHp;
  private int[] itemKinds;
  private int[] itemCount;
  private int[][] monsterTable;
  private int[] itemCodes;
  private int lastX;
  private int lastY;
  public Player music;
  private PA assets = null;
  private boolean[][] visited;//走过
  private int itemCount2;
  public static byte[] mapData2 = null;
  private static int[][] cachedTiles = null;
  private int[][] battleStats;
  private boolean animating;
  private int facing;
  private int[] itemCounts;
  private int exitCount;
  private int[] counters;
  private int playerX;
  private int playerY;
  private int encounterTimer;
  int animFrame3;
  private int battleFlag;
  private String message2;
  private int actionTimer;
  private int menuState;
  private int battleState;
  private String label;
  private int delayCounter;
  private int damageDone;
  private int[][] battleTable;
  public int stage;
  private int animTick2;
  private int dayCount;
  private int[][] choiceTable;
  private int animFrame;
  private int offsetX;
  private int offsetY;

  private final void updateScene() {
    switch (menuState) {
      case 14:
        if (!exitRequested) {
          menuState = 11;
          nextState = 11;
          break;
        }
        runStateHandlers(2, 0);
        loadMenuImages();
        resetGame(); //重置
        enterWorldState();
        break;
      case 18:
        encounterTimer = 3;
        menuState = 152;
        stage = 1;
        runStateHandlers(2, 0);
        loadMenuImages();
        resetGame();
        runStateHandlers(0, 3);
        break;
      // 退出游戏
      case 61:
        // Progress is saved only when soundOn is set, then the application exits.
        if (soundOn) {
          saveProgress();
        }
        assets.exitApp();
        break;
      default:
        break;
    }

  }
  private void loadMap(int airshipData) {
      try {
          for (int i = 0; i < 20; i++) {
              for (int j = 0; j < 20; j++) {
                  // Copies a 20x20 block from mapData2, starting at the offset in cachedTiles. The
                  // source row stride equals the row length of mapData.
                  mapData[i][j] = mapData2[cachedTiles[airshipData][0] + i * mapData[i].length +j];
              }
          }
          releaseImages();
      } catch (Exception ex) {
      }
    }
  private final void checkNpcTriggers() {
    int i = 0;
    int sx;
    int sy;
    int ex;
    int ey;
    for (i = 0; i < 3; i++) {
      // A -1 in column 0 ends the event list, and at most 3 events are checked.
      if (eventTable[i][0] == -1) {
        break;
      }
      // Tile to screen pixels: column*16 minus 320, plus 128 for x or 160 for y. The NPC placement
      // and chase code use the same conversion.
      sx=eventTable[i][2] * 16 - 320 + 128;
      sy=eventTable[i][3] * 16 - 320 + 160;
      ex=eventTable[i][6];
      ey=eventTable[i][7];
      if (this.intersects(this.playerX, this.playerY + 12,sx,sy,16, 16,ex,ey)) {
        if (eventTable[i][0] == 0) {
          // 遇到NPC
          menuState = 57;
          nextState = 57;
          setMessage(GameScreen.getDialogText(eventTable[i][1]));
          // Moves the player back 4 pixels against the facing direction so the overlap clears and
          // the same NPC does not fire again on the next frame.
          switch (facing) {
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
                     break;
          }
          animating = false;
          return;
        }
        // 通往其他地图的出入口：高16位为地图编号，低16位为入口编号
        menuState = 58;
        nextState = 58;
        // Same packing that setHeroFromEvent unpacks. Column 5 must stay below 65536 and be
        // non-negative, or it spills into the map bits. The loop does not stop here, so a later
        // overlapping exit overwrites this one.
        actorFlags = eventTable[i][4] << 16 | eventTable[i][5];
      }
    }
  }

  // 按地图编号和入口编号放置主角
  private final void setHeroFromEvent() {
    int[][] table = {
          {
            1, 6},
          {
            10, 1, 1, 10, 18, 12},
          {
            1, 4, 18, 10, 9, 18},
          {
            1, 12, 16, 18},
          {
            17, 1, 18, 3},
          {
            16, 18},
          {
            4, 1, 5, 18},
          {
            17, 1, 15, 18},
          {
            5, 1},
          {
            1, 2, 18, 18},
          {
            1, 17, 18, 18},
          {
            8, 1},
          {
            18, 10, 10, 18},
          {
            1, 11},
          {
            9, 18}};
    // actorFlags keeps the map number (counted from 1) in its high 16 bits and the entrance index
    // in its low 16 bits. Each table row lists column,row pairs, one pair per entrance. For map 1,
    // entrance 0 the pair is (1, 6), giving x = 1*16-320+128 = -176 and y = 6*16-320+160-12 = -76.
    this.playerX = table[(this.actorFlags >> 16)-1][(this.actorFlags & 0xFFFF) * 2] * 16 - 320 + 128;
    // The extra -12 cancels the +12 that checkNpcTriggers adds to playerY when it tests for
    // overlap.
    this.playerY = table[(this.actorFlags >> 16)-1][(this.actorFlags & 0xFFFF) * 2 + 1] * 16 - 320 + 160 - 12;
    this.lastX = this.playerX;
    this.lastY = this.playerY;
  }

  private final void drawHero() {
    if (!this.chasing) {
       return;
    }else{
    if (this.escapeAttempts > 0 && this.stage!=14) {
     return;
    }else{
    // The 16x24 clip with the strip shifted by comboCount*16 selects one frame, drawn 8 pixels
    // above the tile.
    this.graphics.setClip(attackValue + this.offsetX, agility + this.offsetY - 8, 16, 24);
    this.graphics.drawImage(this.cursorImage,
                            attackValue + offsetX - comboCount * 16,
                            agility + this.offsetY - 8, 0);
    }
    }
  }

  /**
   * Returns a frame index, 4 frames per direction group, chosen by animTick2%4, or -1 once the
   * target is reached. The horizontal gap is closed before the vertical one. The step is written
   * to itemCount, and exact equality is reached only if the gap is a multiple of 4.
   */
  private final int chaseDirection(int x, int y, int targetCol, int targetRow) {
    int dir = -1;
    itemCount[0] = 0;
    itemCount[1] = 0;
    if (x > targetCol * 16 - 320 + 128) {
      dir = 4 + this.animTick2%4;
      itemCount[0] = -4;
    }else
    if (x < targetCol * 16 - 320 + 128) {
      dir = 12 + this.animTick2%4;
      itemCount[0]= 4;
    }else
    if (y > targetRow * 16 - 320 + 160) {
      dir = 8 + this.animTick2%4;
      itemCount[1] = -4;
    }else
    if (y < targetRow * 16 - 320 + 160) {
      dir =this.animTick2%4;
      itemCount[1] = 4;
    }
    return dir;
  }

  private final void resetGame() {
    int i = 0;
    this.battleStats = new int[2][14];
    this.initMonsterStats(0, 0);
    this.activeItems = 0;
    for (i = 0; i < this.itemCounts.length; i++) {
      this.itemCounts[i] = 0;
    }
    this.itemCount2 = 0;
    for (i = 0; i < this.counters.length; i++) {
      this.counters[i] = 0;
    }
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        this.choiceTable[i][j] = 0;
      }
    }
    this.cameraLocked = true;
    this.font = Font.getDefaultFont();
    this.active = true;
    this.fadeStep = 0;
    this.stageIndex = 0;
    this.actionTimer = 0;
    this.menuState = 153;
    this.nextState = 153;
    this.animFrame3 = 0;
    this.dirty = true;
    this.battleFlag = 1;
    this.playerY = -48 - 28;
    this.playerX = -48;
    this.exitCount = 8;
    this.facing = 2;
    // The scroll offset is computed before the camera is centred on the start position.
    this.computeScrollOffset(this.playerX, this.playerY);
    this.centerCamera(this.playerX, this.playerY);

    this.stage = 1;
    // Same packing as the exit events: map 1, entrance 0.
    this.actorFlags = this.stage << 16;
    for (i = 0; i < 8; i++) {
      for (int j = 0; j < 4; j++) {
        this.visited[i][j] = true;
      }
    }
    this.monsterTable[0][0] = -1;
    this.monsterTable[1][0] = -1;
    this.armorEquipped = true;
    this.battleState = 0;
    this.gold = 0;
    this.escapeAttempts=0;

    this.dayCount = 0;
    this.flashing=false;
    this.ended=false;
    this.dirty2=false;
    this.cutscene=false;
    this.cursorVisible=false;
    this.paused2=false;
    this.chasing=false;
    this.paused=false;
    this.autoSave=false;
  }

  private final void drawEmptyMessage() { //空消息
    this.drawPanelFrame(0, 0, 101, 33);
    this.graphics.setClip(0, 0, 128, 160);
    this.graphics.setColor(2359308);
    this.graphics.drawString("没有记录！", 8, 8, 0);
  }

  private final void drawSprites() {
    if (this.monsterTable[0][0] == -1) {
      return;
    }
    for (int i0 = 0; i0 < 4; i0++) {
      if (this.monsterTable[i0][0] == -1) {
        break;
      }
      // A -1 frame means the whole image is drawn unclipped.
      if (this.monsterTable[i0][3] == -1) {
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawImage(iconImages[this.monsterTable[i0][0]],
                                this.monsterTable[i0][1] + this.offsetX,
                                this.monsterTable[i0][2] + this.offsetY, 0);
      }
      else {
        // loadSpriteFrame fills itemKinds: [0],[1] offset, [2],[3] source position in the sheet,
        // [4],[5] frame size. The frame is centred on the 16x16 tile.
        this.loadSpriteFrame(this.monsterTable[i0][3], this.monsterTable[i0][4]);
        int x = this.monsterTable[i0][1] + this.offsetX + 8 - this.itemKinds[4] /
            2 + this.itemKinds[0];
        int y = this.monsterTable[i0][2] + this.offsetY + 8 - this.itemKinds[5] /
            2 + this.itemKinds[1];
        this.graphics.setClip(x, y, this.itemKinds[4], this.itemKinds[5]);
        this.graphics.drawImage(iconImages[this.monsterTable[i0][0]],
                                x - this.itemKinds[2],
                                y - this.itemKinds[3], 0);
      }
    }
  } 
  private static String getDialogText(int npcType)
  {

    String[] npcMessages = {
	"各类物品，价格公道，童叟无欺！",
	"各种药品，请随便看看。",
        "旅途辛劳，仅需100文钱就在小店休息了？",
	"李大叔：上次输给你师父，我要再和他比武。",
	"小虎：大哥哥，陪我玩！",
	"商人：如果你肯帮我把一包丝绸带给保丰村的商人，就给你200文钱。",
        "商人：你送到保丰村的商人手里，他就会给你报酬的。",
        "商人：你太棒了，我现在没有丝绸要送了！",
  "村长：最近晚上常有怪兽出没，蚕食牲畜，有时还会伤及百姓~大家都在为此事犯愁~咳~~~",
  "胖大婶：咳，最近不知道怎么回事，我养的猪总是不翼而飞。",
  "守卫：外面很危险，没有村长的允许，任何人都不可以出去。",
"守卫：只有何雨馨可以通过，她住在右下方。",
        "商人：有什么事么？",
        "商人：哦，太谢谢你了，这是200文钱",
"村长：少侠，真的太感谢你了！我特许你可以自由进出本村。",
"胖大婶：小伙子，真的厉害，我有女儿的话，一定把她许配给你~",
  "守卫：村长已经同意你出村了，一路小心！",
  "现在救何雨馨要紧！",
"守卫：你可以自由出入此门。",
"奶奶：你们一路上也要小心。",
"村长：我们村在我的带领下，已经愈来愈富裕了！",
 "妇人：我们这里有很有名气的收藏家。他的房子就在前面。",
"村民：不知道为什么，西北方向的岳峰山居然不让人上去？",
"收藏家：用灵天杖来换天山雪莲",
"收藏家：终于得到这个好宝贝了！",
"快去找灵天杖，不然来不及了！",
"只有所有的魔法阵全部点亮，大门才会打开",
"快去看你师傅!",
  "只有老奶奶知道岳峰在哪里!",
  "不要回头太危险了",
"现在救老奶奶要紧！"
    };


    // npcType must be a valid index into npcMessages. Anything else throws.
    return npcMessages[npcType];
  }

  private final void buildBagIndex() {
    if (this.activeItems == 0) {
      this.active =false;
      return;
    }
    int i = 0;
    // Packs the indices of non-empty slots to the front of actorHp and fills the rest with -1. The
    // bag must hold 16 slots.
    for (int i0 = 0; i0 < 16; i0++) {
      if (this.itemCounts[i0] != 0) {
        this.actorHp[i++] = i0;
      }
    }
    for (; i < 16; i++) {
      this.actorHp[i] = -1;
    }
  }

  private final void buildShopIndex() {
    if (this.itemCount2 == 0) {
      this.active =false;
      return;
    }
    int i = 0;
    for (int i0 = 0; i0 < 8; i0++) {
      if (counters[i0] != 0) {
        itemCodes[i++] = i0;
      }
    }
    for (; i < 8; i++) {
      this.itemCodes[i] = -1;
    }
  }

  /**
   * Digits are drawn right to left from x, each one cut out of the hudImage strip by a clip
   * window. With width 5 and gap 1, 305 puts 5 at x, 0 at x-6 and 3 at x-12. The do-while makes 0
   * draw one digit.
   */
  private final void drawNumber(int number, int x, int y, int digitWidth,
                                int digitHeight, int gap, int alignMode) {
    int i = 0;
    do {
      this.graphics.setClip(x - i * (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.hudImage,
                              x - number % 10 * digitWidth - i * (digitWidth + gap),
                              y, 0);
      i++;
    }
    while ( (number /= 10) != 0);
    // Mode 1 adds glyph 11 left of the number. Mode 2 adds glyph 10 right of it.
    if (alignMode == 1) {
      this.graphics.setClip(x - i * (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.hudImage,
                              x - digitWidth * 11 - i * (digitWidth + gap), y, 0);
    }
    else if (alignMode == 2) {
      this.graphics.setClip(x + (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.hudImage,
                              x - digitWidth * 10 + (digitWidth + gap), y, 0);
    }
  }

  /**
   * Sets a 3-row by 2-column block of tiles to 1 and returns to the same state, 153, that
   * resetGame sets.
   */
  private final void unlockGate() { //门口
    this.mapData[12][15] = 1;
    this.mapData[12][16] = 1;
    this.mapData[13][15] = 1;
    this.mapData[13][16] = 1;
    this.mapData[14][15] = 1;
    this.mapData[14][16] = 1;
    this.autoSave = true;
    this.menuState = 153;
    this.nextState = 153;
  }

  protected final void paint(Graphics g) {
   try {
    graphics = g;
    switch (encounterTimer) {
      case 5:
        drawIntroScreen();
        return;
      case 1:
        drawTitle();
        break;
      case 2:
        drawMenu();
        break;
      case 3:
        if(assets.ready){
        return;
        }
        drawTiles();
        drawMapLayer();
        drawSprites();
        drawHero();
        drawPlayer();
        // In this mode only the overlay is drawn. updateFrame matches this by running runScript
        // instead of the sub-state dispatch.
        if (battleFlag == 1) {
          drawOverlay();
          return;
        }
        dispatchScene();
        break;
      case 4:
        paintScene();
        break;
    }

   } catch (Exception ex) {
      ex.printStackTrace();
   }

  }
  private void startMusic(String song,int loop){

        message2=song;
        animTick=loop;
    // realize and prefetch can block, so loading runs on its own thread. A player that is already
    // STARTED makes the call return without switching songs.
    new Thread()
    {
    public final void run() {
    try{
    if(music != null) {

    if(music.getState() == Player.STARTED) {
      return;
    }

      if (music.getState() == Player.PREFETCHED) {
        music.deallocate();

      }

      music.removePlayerListener(getListener(GameScreen.this));
      music.close();
      music = null;
    }


    // message2 and animTick are set before the thread starts so the thread can pick up the song
    // and loop count from them.
    InputStream m=((Object) this instanceof XMessage?Class.forName("javax.wireless.messaging.TextMessage"):getClass()).getResourceAsStream(getMessage(GameScreen.this));
    // The first 8 bytes of the resource are skipped before the data goes to the MIDI player.
    m.skip(8);
    music = Manager.createPlayer(m, "audio/midi");
    if (music.getState() == Player.UNREALIZED) {
      music.realize();
    }
    if (music.getState() == Player.REALIZED) {
      music.prefetch();
    }

    music.addPlayerListener(getListener(GameScreen.this));
    music.setLoopCount(getAnimTick(GameScreen.this));

    if (music.getState() == Player.PREFETCHED) {
      music.start();
    }
    m.close();

    } catch (Exception e) {
     return;
    }

    }}.start();
  }
  public final void playerUpdate(Player player, String event, Object eventData) {
  // Restarts the music once the audio device becomes available again.
  if (event==PlayerListener.DEVICE_AVAILABLE) {
    try{music.start();
    }catch (Exception e) {
   return;
  }

    }
   }

  public final void runFrame() {
   try{
    updateFrame();
    repaint();
    } catch (Exception e) {
      e.printStackTrace();
  }
  // Forces a collection every tenth tick.
  if ((this.animTick2 % 10) == 0) {
    System.gc();
  }
  }

  private final void updateFrame() {
    // Wraps before overflow so animTick2 stays non-negative for the %4 and %10 uses.
    this.animTick2 = this.animTick2 < 9999999 ? this.animTick2 + 1 : 0;
    switch (encounterTimer) {
      case 5:
        checkStageClear();
        break;
      case 2:
        updateScene();
        break;
      case 3:
        if(assets.ready)
        {
         return;
        }
        if (battleFlag == 1) {
          runScript();
          return;
        }
        dispatchSubState();
        break;
      case 4:
        dispatchState();
        break;
    }
  }

 private final void runStateHandlers(int first, int second)
  {

    switch (first)
    {
      case 1:
        enterMapState();
        break;
      case 2:
        enterTalkState();
        break;
      case 3:
        dispatchChapter();
        break;
      case 4:
        clearSprites();
        break;
      case 5:
        clearFrames();
        break;
      default:
        break;
    }
    switch (second)
    {
      case 1:
        enterShopState();
        return;
      case 2:
        enterBagState();
        return;
      case 3:
        loadChapter();
        return;
      case 4:
        loadSprites();
        return;
      case 5:
        releaseMenuImages();
        loadFrames();
        break;
    }
  }
 private static int getItemPrice3(int itemId)
  {
  // Only ids 0 to 4 have a price.
  int[] itemPrices = {100,200,306,356,50};
  int price=itemPrices[itemId];
    return (price);
  }

  private final void updateTrade() {
    if (tradePhase == 0) {
      if (tradeCount == 0) {
        menuState = 38;
        nextState = 38;
        cursorRow = cursorCol;
        tradeCount = 0;
        return;
      }
      int i = 0;
      // itemCodes holds the item id in its high 16 bits and the unit price in its low 16 bits.
      // Buying 3 at 50 costs 150 and needs gold of at least 150.
      if ( (i = tradeCount * (this.itemCodes[this.cursorCol] & 0xFFFF)) <= gold) {
        // itemCount2 counts distinct kinds held, so it grows only when a kind goes from zero to
        // owned.
        if (this.counters[itemCodes[this.cursorCol] >> 16] == 0) {
          this.itemCount2++;
        }
        gold -= i;
        this.counters[itemCodes[this.cursorCol] >> 16] +=
            tradeCount;
        this.setMessage("交易成功！");
      }
      else {
        this.setMessage("银两不足！");
      }
      nextState = 140;
    }
    wrapText();
    if (this.pendingReset) {
      this.pendingReset = false;
      menuState = 38;
      nextState = 38;
      this.cursorRow = this.cursorCol = 0;
      tradeCount = 0;
    }
  }

 }
