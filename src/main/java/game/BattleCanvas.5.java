package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas
{
  private int frameCounter;
  private int tickCounter;
  private int gameAction;
  private int currentHero;
  private int stepCounter;
  private byte[] tileData;
  private boolean gamePaused;
  private boolean fleeBlocked;
  private boolean menuEnabled;
  private boolean inputEnabled;
  private boolean secondHeroJoined;
  private boolean secondHeroAway;
  boolean active;
  public boolean soundEnabled;
  private int blockThreshold;
  int eventId;
  private int targetIndex;
  private int targetMax;
  private int targetMin;
  private int nextState;
  private int listCount;
  private int activeUnit;
  private Graphics graphics;
  public boolean saveExists;
  private int menuIndex;
  private int menuMax;
  private int menuCursor;
  private Image arrowImage;
  private Image[] icons;
  private Image backgroundImage;
  private int lastKey;
  private int[][] skillInfo;
  public static byte[][] mapData;
  private int gold;
  private boolean confirmPressed;
  private int[][] actionTargets;
  private byte[] frameBuffer;
  private int[][] skillSelection;
  private int[] itemIds;
  private int[][] itemSelection;
  public Sound sound = null;
  private int itemCount;
  private int savedImageCount;
  private int[][] playerStats;
  private boolean moving;
  private int direction;
  private int facing;
  private int[] itemStock;
  private int playerX;
  private int playerY;
  private int battleMode;
  int gameStage;
  private int battleFlag;
  private int moveTimer;
  private int battleState;
  private int returnTo;
  private int statePhase;
  private String infoText;
  private int textOffset;
  private String titleText;
  private String messageText;
  private int messageTimer;
  private int messageLine;
  private int[][] enemyStats;
  private int enemyCount;
  public int chapter;
  private int animTick;
  private int scrollOffset;
  private int[][] eventTable;
  private int eventIndex;
  private int eventTimer;
  private int eventStep;
  
  /**
   * Costs exactly 100: "> 99" lets a balance of 100 pay and leave 0. Paying refills index 0 from
   * index 6 and index 1 from index 7 for both heroes.
   */
  private final void pay()
  {
    if (this.gold > 99)
    {
      this.gold -= 100;
      this.playerStats[0][0] = this.playerStats[0][6];
      this.playerStats[0][1] = this.playerStats[0][7];
      this.playerStats[1][0] = this.playerStats[1][6];
      this.playerStats[1][1] = this.playerStats[1][7];
      this.battleState = 56;this.nextState = 56;
    }
    else
    {
      setText("银两不足！");
      // battleState and nextState differ here, unlike the paid branch, so the next key is routed
      // by state 140.
      this.battleState = 55;this.nextState = 140;
    }
  }
  
  private final void drawStatus()
  {
    drawFrame(4, 8, 120, 112);
    drawPlayer(0, 0);
    // The level is stored zero-based and shown one higher, so a stored 0 draws as 1.
    drawNumber(this.playerStats[this.targetIndex][9] + 1, 108, 18, 8, 8, 0, 0);
    
    drawStatusBar(42, 34, 1, this.playerStats[this.targetIndex][1], this.playerStats[this.targetIndex][7], 50, 6);
    drawNumber(this.playerStats[this.targetIndex][1], 72, 26, 8, 8, 1, 2);
    drawNumber(this.playerStats[this.targetIndex][7], 108, 26, 8, 8, 1, 0);
    
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.setColor(2359308);
    // Row i is drawn at y = 32 + i*12 + 8, so row 2 sits at 64. The arrow below uses the same
    // formula, so the two must change together.
    for (int i = 0; i < this.playerStats[this.currentHero][4]; i++) {
      this.graphics.drawString(getHintString(this.targetIndex, i), 40, 32 + i * 12 + 8, 0);
    }
    // Holds two entries only, so targetIndex must be 0 or 1 here.
    String[] names = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
    this.graphics.drawString(names[this.targetIndex], 42, 14, 0);
    // The clip moves left with the arrow by animTick % 4 (0 to 3 px). This keeps only a 4x6 slice
    // visible as the arrow bobs.
    this.graphics.setClip(34 - this.animTick % 4, 32 + this.skillSelection[this.currentHero][0] * 12 + 8 + 3, 4, 6);
    this.graphics.drawImage(this.arrowImage, 22 - this.animTick % 4, 32 + this.skillSelection[this.currentHero][0] * 12 + 8 + 3, 0);
  }
  
  private final void showDescription()
  {
    drawStatus();
    // infoText must be set before drawWrappedText, which reads it. The text starts at y 84, inside
    // the frame drawn at y 76.
    this.infoText = getInfoString(this.currentHero, this.skillSelection[this.currentHero][0]);
    drawFrame(0, 76, 128, 52);
    drawWrappedText();
  }
  
  private final void useHealSkill()
  {
    // Bits 4 to 7 of the flag entry give the level. For example, 0x21 gives level 2, and level 0
    // means the skill cannot be used.
    int level = lookupFlagTable(this.currentHero, this.skillSelection[this.currentHero][0]) >> 4 & 0xF;
    int cost;
    // The cost is read only when level > 0. It must not exceed index 1 of the caster, and the
    // assignment inside the condition keeps it for the deduction.
    if ((level > 0) && ((cost = lookupByteTable(this.currentHero, this.skillSelection[this.currentHero][0])) <= this.playerStats[this.currentHero][1]))
    {
      this.playerStats[this.currentHero][1] -= cost;
      int bonus = lookupShortTable(this.currentHero, this.skillSelection[this.currentHero][0]);
      // level 1 heals the chosen target, higher levels heal both heroes
      if (level == 1) {
        this.playerStats[this.skillSelection[this.currentHero][1]][0] += bonus;
      } else {
        this.playerStats[0][0] += bonus;
        this.playerStats[1][0] += bonus;
      }
      // Healing may overshoot, so both heroes are capped at index 6 afterwards. This covers the
      // single-target case too.
      for (int i = 0; i < 2; i++) {
        if (this.playerStats[i][0] > this.playerStats[i][6]) {
          this.playerStats[i][0] = this.playerStats[i][6];
        }
      }
      this.battleState = 22;this.nextState = 22;
      this.menuIndex = 0;
      this.targetIndex = this.currentHero;
      this.menuMax = (this.playerStats[this.currentHero][4] - 1);
      
      // The target cursor may reach the second hero only while that hero's index 0 is above zero.
      this.targetMax = (this.playerStats[1][0] > 0 ? 1 : 0);
      resetBufferA();
      return;
    }
    // Reached when the level is 0 or the cost is too high. Nothing is spent in that case.
    this.battleState = 34;this.nextState = 34;
  }
  
  private final void releaseImages()
  {
    // Assumes icons has at least 26 slots.
    for (int i = 0; i < 26; i++) {
      if (this.icons[i] != null) {
        this.icons[i] = null;
      }
    }
  }
  
  private final void loadFrame(int sel, int pos)
  {
    // The resource layout is a short count, then count pairs of shorts, then data. Offsets in the
    // first short of each pair are counted from the end of that header.
    DataInputStream dreader = new DataInputStream(getClass().getResourceAsStream("/res/frame.out"));
    try
    {
      short count = dreader.readShort();
      short[][] ImgData = new short[count][2];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < 2; j++) {
          ImgData[i][j] = dreader.readShort();
        }
      }
      // After the offset skip, entries are 6 bytes each. For example, pos 3 skips a further 18
      // bytes.
      dreader.skip(ImgData[sel][0]);
      dreader.skip(pos * 6);
      
      dreader.read(this.frameBuffer);
      
      System.gc();
    }
    catch (Exception e)
    {
      // On failure frameBuffer keeps whatever it held before.
      e.printStackTrace();
    }
  }
  
  private final void drawWrappedText()
  {
    int begin = 0;
    int end = 0;
    int line = 0;
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.setColor(2359308);
    // nine characters per line
    for (;;)
    {
      // With 20 characters this draws 0-9, 9-18 and 18-20 at y 84, 96 and 108. An empty string
      // draws one empty line and stops, because end already equals the length.
      end = end + 9 < this.infoText.length() ? end + 9 : 
        this.infoText.length();
      this.graphics.drawString(this.infoText.substring(begin, end), 8, 84 + line * 12, 0);
      begin = end;
      if (end == this.infoText.length()) {
        break;
      }
      line++;
    }
  }
  
  private final void loadRecords()
  {
    try
    {
      // With create=false a missing store throws, and the catch below ends the method. So img_1 is
      // counted only if "pa" and img_0 both exist.
      RecordStore rs = RecordStore.openRecordStore("pa", false);
      // A save counts only when the store holds exactly two records.
      if (rs.getNumRecords() == 2) {
        this.saveExists = true;
      }
      rs.closeRecordStore();
      rs = RecordStore.openRecordStore("img_0", false);
      this.savedImageCount += 1;
      rs.closeRecordStore();
      rs = RecordStore.openRecordStore("img_1", false);
      this.savedImageCount += 1;
      rs.closeRecordStore();
      rs = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  // Axis-aligned rectangle overlap test.
  private static boolean intersects(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2)
  {
    // The inequalities are strict, so rectangles that only share an edge do not overlap. For
    // example, x1=0, w1=16, x2=16 gives false.
    boolean flag = 
      x1 + w1 > x2 && x1 < x2 + w2 && 
      y1 + h1 > y2 && y1 < y2 + h2;
    return flag;
  }
  
  private final void moveDown()
  {
    // The first press in a new direction only turns the hero. A step happens only when facing
    // already holds the base value for this direction: 0 down, 4 left, 8 up, 12 right. After a
    // step it holds base + 1, so a further press just turns back to the base value.
    if (this.facing != 0)
    {
      this.facing = 0;
      this.direction = 0;
    }
    else if (mapData[((this.playerY + 320 - 128 + 28) / 16)][((this.playerX + 320 - 128) / 16)] < 
      this.blockThreshold)
    {
      this.moving = true;
      // A step is 4 px, so four steps cross one 16 px tile.
      this.playerY += 4;
      this.facing = 1;
      this.direction = 0;
    }
  }
  
  private final void moveLeft()
  {
    if (this.facing != 4)
    {
      this.facing = 4;
      this.direction = 1;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16)][((this.playerX + 320 - 128) / 16 - 1)] < 
      this.blockThreshold)
    {
      this.moving = true;
      this.playerX -= 4;
      this.facing = 5;
      this.direction = 1;
    }
  }
  
  private final void moveRight()
  {
    if (this.facing != 12)
    {
      this.facing = 12;
      this.direction = 3;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16)][((this.playerX + 320 - 128) / 16 + 1)] < 
      this.blockThreshold)
    {
      this.moving = true;
      this.playerX += 4;
      this.facing = 13;
      this.direction = 3;
    }
  }
  
  private final void moveUp()
  {
    if (this.facing != 8)
    {
      this.facing = 8;
      this.direction = 2;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16 - 1)][((this.playerX + 320 - 128) / 16)] < 
      this.blockThreshold)
    {
      this.moving = true;
      this.playerY -= 4;
      this.facing = 9;
      this.direction = 2;
    }
  }
  
  protected final void keyPressed(int i)
  {
    // Key events are ignored while handleSoftKey or the sound toggle has input turned off.
    if (!this.inputEnabled) {
      return;
    }
    // Game actions follow the MIDP Canvas codes: 2 left, 5 right, 6 down, 8 fire. Key codes -6 and
    // -7 are the left and right soft keys.
    this.gameAction = getGameAction(i);
    this.lastKey = i;
    if (this.battleMode == 3)
    {
      if (this.battleFlag == 1) {
        handleSpecial();
      } else {
        dispatchState();
      }
    }
    else if (this.battleMode == 4)
    {
      confirmSelection();
    }
    else if (this.battleMode == 5)
    {
      handleSecondaryKey();
    }
    else if (this.battleMode == 6)
    {
      // Mode 6 lets handleBack rewrite battleState before the normal dispatch runs.
      handleBack();
      dispatchState();
    }
    else
    {
      dispatchState();
    }
  }
  
  protected final void keyReleased(int keyCode)
  {
    // 16777215 matches none of the action or key codes compared in this class, so no handler
    // reacts until the next press.
    this.lastKey = 16777215;
    this.gameAction = 16777215;
    if (this.battleMode == 5) {
      // Clears the timer that handleSecondaryKey sets to 3 on a press.
      this.moveTimer = 0;
    }
  }
  
  private final void handleBack()
  {
    if ((this.gameAction == 8) || (this.lastKey == -6))
    {
      if ((this.battleState == 162) || (this.battleState == 163)) {
        this.battleState = 161;
      }
    }
    else if (this.lastKey == -7) {
      if ((this.battleState == 162) || (this.battleState == 163) || (this.battleState == 164)) {
        this.battleState = 12;
      }
    }
  }
  
  private final void confirmSelection()
  {
    switch (this.nextState)
    {
    case 1: 
      updateWeaponSlot();
      break;
    case 2: 
    case 9: 
      moveCursorLimited();
      break;
    case 3: 
      moveMenuWrap();
      this.skillSelection[this.currentHero][0] = this.menuIndex;
      break;
    case 4: 
      if (!this.menuEnabled) {
        break;
      }
      moveMenuUp();
      this.itemSelection[this.currentHero][0] = this.itemIds[this.menuIndex];
      this.menuCursor = this.menuIndex;
      break;
    case 10: 
      moveCursorWrap();
      break;
    case 13: 
    case 15: 
      moveMenuWrap();
    }
    // Cursor movement above runs first, so the soft-key handling acts on the updated menuIndex and
    // targetIndex.
    handleSoftKey();
  }
  
  private final void moveCursorLimited()
  {
    switch (this.gameAction)
    {
    case 2: 
      this.targetIndex -= 1;
      if (this.targetIndex < this.targetMin)
      {
        this.targetIndex = this.targetMin;
        return;
      }
      break;
    case 5: 
      this.targetIndex += 1;
      if (this.targetIndex > this.targetMax) {
        this.targetIndex = this.targetMax;
      }
      break;
    }
  }
  
  private final void handleSoftKey()
  {
    // Input stays off while the state changes, and is turned back on at the end.
    this.inputEnabled = false;
    if ((this.gameAction != 8) && (this.lastKey != -6))
    {
      if (this.lastKey == -7) {
        switch (this.battleState)
        {
        case 2: 
        case 3: 
        case 4: 
          this.menuEnabled = true;
          this.battleState = 1;this.nextState = 1;
          break;
        case 9: 
          this.targetIndex = this.currentHero;
          this.battleState = 13;this.nextState = 13;
          break;
        case 10: 
          this.battleState = 15;this.nextState = 15;
          break;
        case 11: 
          this.menuIndex = this.menuCursor;
          this.menuMax = (this.itemCount - 1);
          this.battleState = 4;this.nextState = 4;
          break;
        case 12: 
          this.menuMax = (this.playerStats[this.currentHero][4] - 1);
          this.targetIndex = this.currentHero;
          this.menuIndex = this.skillSelection[this.currentHero][0];
          this.battleState = 3;this.nextState = 3;
          break;
        case 13: 
          this.menuIndex = this.skillSelection[this.currentHero][0];
          this.menuMax = (this.playerStats[this.currentHero][4] - 1);
          this.targetIndex = this.currentHero;
          this.nextState = (this.battleState = this.returnTo);
          break;
        case 14: 
          this.battleState = 13;this.nextState = 13;
          break;
        case 15: 
          this.menuIndex = this.itemSelection[this.currentHero][0];
          this.menuMax = (this.itemCount - 1);
          this.nextState = (this.battleState = this.returnTo);
          break;
        case 16: 
          this.battleState = 15;this.nextState = 15;
          break;
        case 122: 
          this.battleState = 128;this.nextState = 128;
          break;
        case 123: 
          // 2 is one past the last hero index, so no hero is left to choose an action.
          this.currentHero = 2;
          finishTurn();
          break;
        case 126: 
          this.battleState = 129;this.nextState = 129;
          break;
        case 127: 
          this.battleState = 128;this.nextState = 128;
          break;
        }
      }
    }
    else if (this.menuEnabled) {
      switch (this.nextState)
      {
      case 0: 
        this.menuIndex = 0;
        for (int i = 0; i < 2; i++) {
          if (this.playerStats[i][0] > 0)
          {
            this.currentHero = i;
            break;
          }
        }
        this.battleState = 1;this.nextState = 1;
        break;
      case 1: 
        this.targetIndex = 0;
        // Entries 0 to 3 of the command menu map to states 2 to 5.
        this.nextState = (this.battleState = 2 + this.menuIndex);
        // Both buffers are reset only on the first hero's turn.
        if (this.currentHero == 0) {
          resetBufferA();
        }
        if (this.currentHero == 0) {
          resetBufferB();
        }
        switch (this.battleState)
        {
        case 2: 
          findActiveSide();
          break;
        case 3: 
          this.menuMax = (this.playerStats[this.currentHero][4] - 1);
          this.targetIndex = this.currentHero;
          this.menuIndex = 0;
          break;
        case 4: 
          this.menuIndex = 0;
          this.menuCursor = 0;
          this.menuMax = (this.itemCount - 1);
          buildItemList();
          break;
        case 5: 
          if (this.fleeBlocked)
          {
            this.battleState = 1;this.nextState = 1;
          }
          break;
        }
        break;
      case 2: 
        // Each queued action is stored as {state to run, target, animation id}.
        this.actionTargets[this.currentHero][0] = 6;
        this.actionTargets[this.currentHero][1] = this.targetIndex;
        this.actionTargets[this.currentHero][2] = this.currentHero;
        this.currentHero += 1;
        // The second hero chooses only if alive. Otherwise the turn starts from the first living
        // hero's queued state.
        if ((this.currentHero == 1) && (this.playerStats[this.currentHero][0] > 0))
        {
          this.battleState = 1;this.nextState = 1;
        }
        else
        {
          this.currentHero = (this.playerStats[0][0] > 0 ? 0 : 1);
          this.nextState = (this.battleState = this.actionTargets[this.currentHero][0]);
          
          loadAnimFrames(this.actionTargets[this.currentHero][2]);
        }
        break;
      case 3: 
        if (this.currentHero == 0) {
          // Animation ids are 9 + n for hero 0 and 11 + n for hero 1.
          this.skillInfo[this.currentHero][0] = (9 + this.menuIndex);
        } else {
          this.skillInfo[this.currentHero][0] = (11 + this.menuIndex);
        }
        // Index 2 takes the whole value above bit 3, without a mask. Index 1 then takes the nibble
        // at position index 2. For example, 0x12 gives 1 and then (0x12 >> 4) & 0xF = 1, stored as
        // 0.
        this.skillInfo[this.currentHero][2] = (lookupFlagTable(this.currentHero, this.menuIndex) >> 4);
        
        this.skillInfo[this.currentHero][1] = (lookupFlagTable(this.currentHero, this.menuIndex) >> this.skillInfo[this.currentHero][2] * 4 & 0xF);
        
        this.skillInfo[this.currentHero][1] -= 1;
        this.skillInfo[this.currentHero][3] = lookupShortTable(this.currentHero, this.menuIndex);
        if (this.skillInfo[this.currentHero][2] == 0) {
          // Integer math, truncated. For example, 50 * 80 * 3 / 100 = 120.
          this.skillInfo[this.currentHero][3] = (this.skillInfo[this.currentHero][3] * this.playerStats[this.currentHero][7] * 3 / 100);
        }
        this.skillInfo[this.currentHero][4] = lookupByteTable(this.currentHero, this.menuIndex);
        if (this.skillInfo[this.currentHero][4] > this.playerStats[this.currentHero][1])
        {
          this.battleState = 12;this.nextState = 12;
        }
        else
        {
          this.battleState = 13;this.nextState = 13;
          this.menuIndex = 0;
          this.menuMax = 1;
          this.returnTo = 3;
        }
        break;
      case 4: 
        // Items numbered above 4 cannot be used from this menu.
        if (this.itemSelection[this.currentHero][0] > 4)
        {
          this.battleState = 11;this.nextState = 11;
        }
        else
        {
          this.menuIndex = 0;
          this.menuMax = 1;
          this.battleState = 15;this.nextState = 15;
          this.returnTo = 4;
        }
        break;
      case 9: 
        this.actionTargets[this.currentHero][0] = 7;
        this.actionTargets[this.currentHero][1] = this.targetIndex;
        this.actionTargets[this.currentHero][2] = this.skillInfo[this.currentHero][0];
        this.currentHero += 1;
        if ((this.currentHero == 1) && (this.playerStats[this.currentHero][0] > 0))
        {
          this.battleState = 1;this.nextState = 1;
          this.menuIndex = 0;
          this.targetIndex = 0;
          this.skillSelection[this.currentHero][0] = 0;
        }
        else
        {
          this.currentHero = (this.playerStats[0][0] > 0 ? 0 : 1);
          this.nextState = (this.battleState = this.actionTargets[this.currentHero][0]);
          
          loadAnimFrames(this.actionTargets[this.currentHero][2]);
          this.menuIndex = 0;
          this.targetIndex = 0;
          this.skillSelection[this.currentHero][0] = 0;
        }
        break;
      case 10: 
        {
          int flag = getItemTargets(this.itemSelection[this.currentHero][0]);
          // Target 0 reads bits 12 to 15 and target 1 reads bits 8 to 11. For example, 0x1100
          // allows both.
          int useIt = flag >> 12 - this.targetIndex * 4 & 0xF;
          if (useIt == 0)
          {
            this.battleState = 11;this.nextState = 11;
          }
          else if ((this.itemSelection[this.currentHero][0] == 4) && (this.playerStats[this.targetIndex][0] > 0))
          {
            this.battleState = 11;this.nextState = 11;
          }
          else if ((this.itemSelection[this.currentHero][0] < 4) && (this.playerStats[this.targetIndex][0] < 1))
          {
            this.battleState = 11;this.nextState = 11;
          }
          else
          {
            this.actionTargets[this.currentHero][0] = 8;
            this.actionTargets[this.currentHero][1] = this.targetIndex;
            this.actionTargets[this.currentHero][2] = 20;
            this.itemStock[this.itemSelection[this.currentHero][0]] -= 1;
            // itemCount counts kinds of item in stock, so it drops only when a stock reaches zero.
            if (this.itemStock[this.itemSelection[this.currentHero][0]] == 0) {
              this.itemCount -= 1;
            }
            this.currentHero += 1;
            if ((this.currentHero == 1) && (this.playerStats[this.currentHero][0] > 0))
            {
              this.battleState = 1;this.nextState = 1;
              this.menuIndex = 0;
              this.targetIndex = 0;
            }
            else
            {
              this.currentHero = (this.playerStats[0][0] > 0 ? 0 : 1);
              this.nextState = (this.battleState = this.actionTargets[this.currentHero][0]);
              
              loadAnimFrames(this.actionTargets[this.currentHero][2]);
              this.menuIndex = 0;
              this.targetIndex = 0;
            }
          }
          break;
        }
      case 13: 
        if (this.menuIndex == 0)
        {
          this.targetMax = 1;
          if (this.skillInfo[this.currentHero][2] != 0)
          {
            // Scanning from 1 down to 0 leaves targetIndex and targetMin on the lowest living
            // hero. Each fallen hero lowers targetMax.
            for (int i = 1; i >= 0; i--) {
              if (this.playerStats[i][0] < 1)
              {
                this.targetMax -= 1;
              }
              else
              {
                this.targetIndex = i;
                this.targetMin = i;
              }
            }
            // When only hero 1 lives, targetMax falls to 0 and is raised to 1, giving the range
            // [1,1].
            if (this.targetMax == 0) {
              this.targetMax = this.targetIndex;
            }
          }
          else
          {
            findActiveSide();
          }
          this.battleState = 9;this.nextState = 9;
        }
        else if (this.menuIndex == 1)
        {
          this.battleState = 14;this.nextState = 14;
        }
        break;
      case 15: 
        if (this.menuIndex == 0)
        {
          this.targetIndex = 0;
          // The second hero can be targeted only after joining and while not away.
          this.targetMax = ((!this.secondHeroAway) && (this.secondHeroJoined) ? 1 : 0);
          
          this.battleState = 10;this.nextState = 10;
        }
        else if (this.menuIndex == 1)
        {
          this.battleState = 16;this.nextState = 16;
        }
        break;
      }
    }
    this.inputEnabled = true;
  }
  
  private final void markCancel()
  {
    // Down, fire or the left soft key all count as confirming.
    if ((this.gameAction == 6) || (this.gameAction == 8) || 
      (this.lastKey == -6)) {
      this.confirmPressed = true;
    }
  }
  
  private final void handleMenuKey()
  {
    // checkPickup runs only if checkTileEvent did not use the fire press. The menu opens only if
    // neither did.
    if (((this.gameAction == 8) || (this.lastKey == -6)) && 
      (!checkTileEvent()) && (!checkPickup()))
    {
      this.battleState = 20;this.nextState = 20;
      this.menuIndex = 0;
      // The field menu has five entries, 0 to 4.
      this.menuMax = 4;
    }
    if (this.lastKey == -7)
    {
      this.battleState = 20;this.nextState = 20;
      this.menuIndex = 0;
      this.menuMax = 4;
    }
  }
  
  private void dispatchState()
  {
    switch (this.nextState)
    {
    case 11: 
      moveMenuUp();
      handleSoundOption();
      break;
    case 15: 
    case 16: 
      moveMenuUp();
      handleOptionsInput();
      break;
    case 20: 
      moveMenuWrap();
      handleNavigate();
      break;
    case 21: 
      moveMenuWrap();
      moveCursorWrap();
      handleNavigate();
      break;
    case 22: 
      moveMenuWrap();
      moveCursorWrap();
      this.currentHero = this.targetIndex;
      this.skillSelection[this.currentHero][0] = this.menuIndex;
      this.menuMax = (this.playerStats[this.currentHero][4] - 1);
      handleNavigate();
      break;
    case 23: 
      moveMenuUp();
      this.menuCursor = this.menuIndex;
      handleNavigate();
      break;
    case 24: 
      if (this.menuEnabled)
      {
        moveMenuUp();
        this.itemSelection[this.currentHero][0] = this.itemIds[this.menuIndex];
        this.menuCursor = this.menuIndex;
      }
      handleNavigate();
      break;
    case 25: 
      moveMenuWrap();
      handleOptionsInput();
      break;
    case 26: 
    case 27: 
      moveMenuWrap();
      handleNavigate();
      break;
    case 28: 
    case 29: 
    case 30: 
    case 34: 
    case 141: 
    case 142: 
      handleNavigate();
      break;
    case 35: 
    case 44: 
    case 53: 
      moveCursorWrap();
      handleSubmenuKey();
      break;
    case 38: 
    case 41: 
    case 47: 
    case 50: 
      moveMenuUp();
      this.menuCursor = this.menuIndex;
      handleSubmenuKey();
      break;
    case 39: 
    case 48: 
      moveCursorClamped();
      handleSubmenuKey();
      break;
    case 42: 
    case 51: 
      moveCursorWrap();
      handleSubmenuKey();
      break;
    case 57: 
    case 140: 
      markCancel();
      break;
    case 60: 
      handleOptionsInput();
      break;
    case 136: 
      moveCursorWrap();
      handleSubmenuKey();
      break;
    case 138: 
      markCancel();
      break;
    case 153: 
      handleMenuKey();
    }
  }
  
  private final void handleNavigate()
  {
    if ((this.gameAction != 8) && (this.lastKey != -6))
    {
      if (this.lastKey == -7) {
        switch (this.battleState)
        {
        case 20: 
        case 141: 
        case 142: 
          this.battleState = 153;this.nextState = 153;
          break;
        case 21: 
        case 22: 
        case 23: 
        case 24: 
          this.battleState = 20;this.nextState = 20;
          this.menuEnabled = true;
          this.currentHero = 0;
          this.menuIndex = 0;
          this.menuMax = 4;
          break;
        case 26: 
        case 34: 
          this.nextState = (this.battleState = this.returnTo);
          switch (this.battleState)
          {
          case 22: 
            this.menuMax = (this.playerStats[this.currentHero][4] - 1);
            this.targetMax = 1;
            this.menuIndex = this.skillSelection[this.currentHero][0];
            break;
          case 23: 
            this.menuMax = (this.listCount - 1);
            this.menuIndex = this.menuCursor;
            break;
          case 24: 
            this.menuMax = (this.itemCount - 1);
            this.menuIndex = this.menuCursor;
          }
          break;
        case 27: 
        case 28: 
        case 29: 
        case 30: 
          this.battleState = 26;this.nextState = 26;
          this.menuIndex = 0;
          this.menuMax = 1;
        }
      }
      return;
    }
    if (!this.menuEnabled) {
      return;
    }
    switch (this.battleState)
    {
    case 20: 
      // Entries 0 to 4 map to states 21 to 25.
      this.nextState = (this.battleState = 21 + this.menuIndex);
      switch (this.battleState)
      {
      case 21: 
        this.menuMax = 1;
        this.targetIndex = 0;
        this.targetMax = (this.playerStats[1][0] > 0 ? 1 : 0);
        break;
      case 22: 
        this.menuMax = (this.playerStats[this.currentHero][4] - 1);
        this.targetIndex = 0;
        resetBufferA();
        this.targetMax = (this.playerStats[1][0] > 0 ? 1 : 0);
        break;
      case 23: 
        this.menuMax = (this.listCount - 1);
        buildNpcList();
        break;
      case 24: 
        this.menuMax = (this.itemCount - 1);
        buildItemList();
        resetBufferB();
        break;
      case 25: 
        this.menuMax = 5;
      }
      this.menuCursor = 0;this.menuIndex = 0;
      break;
    case 22: 
    case 23: 
    case 24: 
      // The source list is kept so that back and the follow-up states can return to it.
      this.returnTo = this.battleState;
      this.battleState = 26;this.nextState = 26;
      this.menuIndex = 0;
      this.menuMax = 1;
      break;
    case 26: 
      if (this.menuIndex == 0)
      {
        this.battleState = 27;this.nextState = 27;
        this.menuIndex = 0;
        // Only one target is offered when the second hero's index 0 is exactly zero.
        this.menuMax = (this.playerStats[1][0] == 0 ? 0 : 1);
      }
      else
      {
        // Maps returnTo 22, 23 and 24 to states 28, 29 and 30.
        this.nextState = (this.battleState = 28 + (this.returnTo - 22));
      }
      break;
    case 27: 
      switch (this.returnTo)
      {
      case 22: 
        this.skillSelection[this.currentHero][1] = this.menuIndex;
        break;
      case 23: 
        this.activeUnit = this.menuIndex;
        break;
      case 24: 
        this.itemSelection[this.currentHero][1] = this.menuIndex;
      }
      // Only battleState changes here, so nextState stays 27.
      this.battleState = (31 + (this.returnTo - 22));
    }
  }
  
  private final void handleSecondaryKey()
  {
    if (this.lastKey == -6) {
      this.battleState = 12;
    } else {
      this.moveTimer = 3;
    }
  }
  
  private final void moveCursorClamped()
  {
    switch (this.gameAction)
    {
    case 2: 
      this.targetIndex -= 1;
      if (this.targetIndex < 0)
      {
        this.targetIndex = 0;
        return;
      }
      break;
    case 5: 
      this.targetIndex += 1;
      if (this.targetIndex > this.targetMax) {
        this.targetIndex = this.targetMax;
      }
      break;
    }
  }
  
  private final void moveCursorWrap()
  {
    switch (this.gameAction)
    {
    case 2: 
      this.targetIndex -= 1;
      if (this.targetIndex < 0)
      {
        this.targetIndex = this.targetMax;
        return;
      }
      break;
    case 5: 
      this.targetIndex += 1;
      if (this.targetIndex > this.targetMax) {
        this.targetIndex = 0;
      }
      break;
    }
  }
  
  private final void handleSoundOption()
  {
    if ((this.gameAction == 8) || (this.lastKey == -6))
    {
      if (this.battleState == 11)
      {
        switch (this.menuIndex)
        {
        case 0: 
          this.battleState = 18;
          return;
        case 1: 
          this.battleState = 14;
          return;
        case 2: 
          this.battleState = 15;
          this.menuMax = 1;
          // Entry 0 means sound on and entry 1 means off. The cursor opens on the current setting.
          this.menuIndex = (this.soundEnabled ? 0 : 1);
          return;
        case 3: 
          this.battleState = 16;
          this.menuIndex = 0;
          this.menuMax = 7;
          return;
        case 4: 
          this.battleState = 17;
          this.menuIndex = 0;
          this.menuMax = 9;
          return;
        case 5: 
          this.battleState = 61;
        }
        return;
      }
      if (this.battleState == 15)
      {
        this.inputEnabled = false;
        switch (this.menuIndex)
        {
        case 0: 
          if (!this.soundEnabled)
          {
            this.soundEnabled = true;
            this.sound.play(0);
            // Settings are saved only when the value actually changes.
            saveSettings();
          }
          break;
        case 1: 
          if (this.soundEnabled)
          {
            this.sound.stop();
            this.soundEnabled = false;
            saveSettings();
          }
          break;
        }
        this.inputEnabled = true;
        // Leaving a submenu puts the cursor back on the entry that opened it: 15 to 2, 16 to 3, 17
        // to 4.
        this.menuIndex = 2;
      }
      else if (this.battleState == 16)
      {
        this.menuIndex = 3;
      }
      else if (this.battleState == 17)
      {
        this.menuIndex = 4;
      }
      this.battleState = 11;
      this.menuMax = 5;
    }
    else if (this.lastKey == -7)
    {
      if (this.battleState == 15)
      {
        this.menuIndex = 2;
      }
      else if (this.battleState == 16)
      {
        this.menuIndex = 3;
      }
      else if (this.battleState == 17)
      {
        this.menuIndex = 4;
      }
      this.battleState = 11;
      this.menuMax = 5;
    }
  }
  
  private void handleSpecial()
  {
    switch (this.eventId)
    {
    // Only event 21 reacts to keys. Every other event ignores them.
    case 21: 
      markCancel();
      break;
    }
  }
}
