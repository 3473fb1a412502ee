/*
 * Runs a small role-playing game on a 128x128 FullCanvas: a splash, a main menu, a scrolling tile
 * map with NPCs and shops, turn-based battles against up to two enemies, a credits roll and a
 * resource-pack download screen. On each tick refreshScreen calls updateScreen, which advances the
 * logic for the current gameMode, and then repaint, whose paint draws that same mode. Key presses
 * are routed by gameMode and nextState, while currentState picks what update and paint do; many
 * handlers set both to the same value. runSceneActions moves between modes by releasing one
 * scene's images and loading the next, and the game is saved to record store "pa".
 */
package game;

import app.game.PA;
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
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class BattleCanvas extends FullCanvas {
    /**
     * Alpha level of the fade overlay, changed by 2 per call in stepFadeIn and stepFadeOut.
     * drawFade puts it in the top nibble of an ARGB4444 pixel, so the useful range is 0 to 15.
     */
    private int fadeAlpha;
    /**
     * Colour part of the fade. Both resetFadeIn and clearFade set it to 0, so the overlay is
     * black.
     */
    private int fadeRgb;
    /**
     * Game action of the last pressed key from getGameAction (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
     * 8). keyReleased sets it to 16777215, which matches none of them.
     */
    private int gameAction;
    /**
     * Index of the hero choosing or acting in battle, or of the acting enemy while enemyPhase is
     * set; the field menus also use it for the hero whose skills or items are shown. A value past
     * 1 ends a side's turn in startPlayerTurn and nextEnemyAction.
     */
    private int selectedUnit;
    /**
     * Read position inside animScript; every path that loads or restarts a script first sets it to
     * 0.
     */
    private int animScriptPos;
    /**
     * Bytes of the battle animation script last read by loadAnimFrames; a script can hold at most
     * 121 bytes.
     */
    private byte[] animScript;
    /**
     * True while the enemies carry out their attacks. runAnimScript, animateAttack and
     * drawEffectValues then treat enemyStats as the acting side and allyUnits as the targets.
     */
    private boolean enemyPhase;
    /**
     * Set by setupBattle when the enemies are given explicitly, as script opcode 40 does; the
     * escape command in handleSoftKey then just returns to the action menu.
     */
    private boolean scriptedBattle;
    /**
     * Saved flag read by loadStage2: while it is false, exit 0 is blocked with text 10 and NPC row
     * 0 speaks dialogue 10. finishNpcDialog sets it in chapter 2 once hasWeapon is set.
     */
    private boolean exitToStage11Open;
    /**
     * Set by script opcode 25 when equipment 6 is removed; loadStage3 reads it when building NPC
     * row 6.
     */
    private boolean equip6Removed;
    /**
     * drawPlayer draws the hero sprite only while this is true; script opcodes 54 and 55 switch
     * it.
     */
    private boolean playerVisible;
    /**
     * Set by script opcode 43 with operand 1; while it is false, loadStage3 keeps exit 0 blocked
     * with text 28.
     */
    private boolean hasItemV;
    /**
     * Set by script opcode 43 with operand 0. Only resetGameState clears it, and loadGameState
     * restores it. Several stage loaders pick NPC text, exits and the partner's presence from it.
     */
    private boolean hasWeapon;
    /**
     * Cleared when an owned list or sell list turns out empty. While it is false, confirm presses
     * in handleSoftKey, handleNavigate and handleSubmenuKey do nothing; several back presses in
     * those handlers set it true again.
     */
    private boolean hasItems;
    /**
     * keyPressed ignores every key while this is false. Handlers that change a lot of state clear
     * it while they run and set it again at the end.
     */
    private boolean inputEnabled;
    /**
     * True while the second hero is in the party; script opcode 45 sets it and opcode 44 clears
     * it. Together with partnerAway it decides whether hero 1 is drawn, revived or offered as an
     * item target.
     */
    private boolean partnerJoined;
    /**
     * drawPlayerSprite draws the partner sprite on the map only while this is true.
     */
    private boolean partnerVisible;
    /**
     * Set by script opcode 57. While it is true, hero 1 is left out of battle drawing, revival and
     * item targeting even if partnerJoined is set.
     */
    private boolean partnerAway;
    // Set when the script should fetch its next opcode
    boolean fetchOpcode;
    /**
     * Sound setting kept in record 1 of "pa"; the music calls check it before playing or stopping
     * a tune.
     */
    public boolean soundEnabled;
    /**
     * Set by script opcode 47; while it is false, loadStage3 keeps exit 0 blocked with text 27.
     */
    private boolean confirmed;
    /**
     * Set by openMapPassage. loadLevel reloads mapData from the resource, so loadStage6 writes the
     * opened cells again on each load while this is true.
     */
    private boolean passageOpen;
    /**
     * Tile values at or above this stop the hero in the move methods; each stage loader sets it
     * for its own tile set.
     */
    private int blockThreshold;
    /**
     * Counts scripted battles whose first enemy is type 4. The second such battle starts that
     * enemy at 83 HP, and loadStage14 and drawPlayerSprite change behaviour once the count is
     * above 0.
     */
    private int enemy4Battles;
    private int focusX;
    private int focusY;
    /**
     * Frame counter shared by several sequences: the 14-frame fades of isTimeUp, battle phases 0
     * to 4 of stepHeroSkill and stepEnemyAction, the rising numbers of animateAttack and the
     * credits scroll. Each sequence sets it back to 0 when done, so only one of them can run at a
     * time.
     */
    private int actionTimer;
    // Current script opcode
    int scriptOp;
    /**
     * Index in infoText of the first character not yet shown. wrapText sets it back to 0 after the
     * last page has been read, and the trade methods use that 0 to tell that no message is open.
     */
    private int textPos;
    /**
     * Row of npcTable whose dialogue checkTileEvent opened; finishNpcDialog and drawNpcDialog read
     * it.
     */
    private int activeNpc;
    /**
     * Horizontal cursor shared by many screens: the target index in battle, the hero shown in
     * field menus, the option chosen in choice panels and the quantity in shop panels.
     */
    private int actionType;
    /**
     * Upper bound for actionType in the cursor movers; the value 999 leaves a buy quantity with no
     * practical limit.
     */
    private int actionSubtype;
    /**
     * Lower bound for actionType in moveCursorLimited, set to the lowest living target.
     */
    private int targetMin;
    /**
     * State that the key handlers dispatch on. It usually equals currentState, but some screens
     * point it elsewhere, for example at 140 while a trade message is being paged.
     */
    private int nextState;
    /**
     * Number of equipStock entries above zero. Each change that moves a count away from 0 or down
     * to 0 adjusts it, and the field equipment list length comes from it.
     */
    private int equipKindCount;
    /**
     * Hero that equipItem equips, chosen on the hero screen in state 27.
     */
    private int equipUnit;
    /**
     * Experience from the last won battle, summed in grantBattleRewards and shown by
     * drawVictoryPanel; cleared when the battle is left.
     */
    private int expGain;
    /**
     * Gold from the last won battle, added to gold by grantBattleRewards and shown in the victory
     * panel.
     */
    private int goldGain;
    /**
     * Looping battle tune loaded from /res/fbg.ott by loadSoundEffects.
     */
    public Sound battleMusic;
    /**
     * Set by wrapText when a key is pressed after the last page. The update of the current screen
     * clears it and moves on.
     */
    private boolean advancePending;
    /**
     * Small monospace font; wrapText measures character widths with it.
     */
    private Font font;
    /**
     * Graphics passed to the latest paint. The drawing helpers use this field instead of a
     * parameter.
     */
    private Graphics graphics;
    /**
     * True once record store "pa" holds two records, settings and a saved game; the main menu
     * colouring and continueGame check it.
     */
    public boolean hasSave;
    /**
     * Vertical cursor of the current list or menu, clamped or wrapped to 0..listMax by moveMenuUp
     * and moveMenuWrap. Some screens use it as a scroll position or page number instead.
     */
    private int menuIndex;
    /**
     * Highest allowed menuIndex for the current list; -1 marks an empty item sell list.
     */
    private int listMax;
    /**
     * Selected entry in the current item or equipment list. Lists are drawn in pages of four
     * starting at cursor / 4 * 4.
     */
    private int cursor;
    /**
     * Small arrow strip used for cursors and scroll hints.
     */
    private Image arrowImage;
    /**
     * Tile strip of the current map, one 16-px cell per tile value.
     */
    private Image backgroundImage;
    /**
     * Image drawn over pickups that have already been taken.
     */
    private Image takenPickupImage;
    /**
     * Battle sprite sheets. Indexes 0-4 hold the enemy sheets by type and 5-15 the shared sheets:
     * 10 and 11 are the heroes, 14 the digit strip and 15 the cursor, as the battle drawing code
     * uses them.
     */
    private Image[] unitImages;
    /**
     * Map icons for NPCs, actors and dialog portraits, loaded per stage and released by
     * releaseImages.
     */
    private Image[] icons;
    /**
     * Strip of 16x16 window-border cells used by drawFrame.
     */
    private Image boxImage;
    /**
     * Hero portraits, one 32-px cell per hero.
     */
    private Image portraitImage;
    /**
     * Blinking map marker drawn by drawMarkers.
     */
    private Image markerImage;
    /**
     * The two splash images; they exist only in splash mode.
     */
    private Image[] splashImages;
    private Image menuBackground;
    /**
     * Strip of 16x24 partner frames.
     */
    private Image partnerImage;
    /**
     * Strip of digit glyphs used by drawNumber, one charWidth cell per digit.
     */
    private Image digitsImage;
    /**
     * Strip of 16x28 hero frames indexed by playerFrame.
     */
    private Image playerImage;
    /**
     * Raw key code of the last press; -6 and -7 are the left and right soft keys, and keyReleased
     * stores 16777215.
     */
    private int lastKey;
    /**
     * Packed colour of the fade overlay, with the level in the top byte; drawFade draws nothing
     * while that byte is 0.
     */
    private int fadeArgb;
    /**
     * Per acting unit: [0] skill or enemy-skill id, also used as its animation index; [1] scope (0
     * one target, anything else all); [2] target side (0 enemies, anything else heroes); [3]
     * power; [4] cost taken from stat column 1.
     */
    private int[][] actionParams;
    /**
     * Tile values of the current 20x20 map as [row][col]. The array is static and shared;
     * loadLevel refills it and several methods rewrite cells to open passages.
     */
    public static byte[][] mapData = new byte[20][20];
    /**
     * Up to 3 exits, ended by -1 in column 0. Columns: [0] 1 usable or 0 blocked, [1] text for a
     * blocked exit, [2] and [3] tile column and row, [4] and [5] destination chapter and entry,
     * [6] and [7] trigger width and height in pixels.
     */
    private int[][] objectTable;
    /**
     * Exclusive end of the visible tile columns, computed by setViewBounds.
     */
    private int viewColEnd;
    private int viewRowEnd;
    /**
     * Index in infoText where wrapText starts the second line.
     */
    private int line2Start;
    private int viewColStart;
    private int viewRowStart;
    /**
     * Partner position in map pixels, with the same origin as playerX.
     */
    private int partnerX;
    /**
     * Id of the text that script opcode 21 is showing; it counts up to scriptTextEnd.
     */
    private int scriptTextId;
    /**
     * Hero position in map pixels. Tile column c starts at c * 16 - 192, so pixel 0 is column 12.
     */
    private int playerX;
    private int gold;
    /**
     * wrapText does nothing unless this is set. handleDialogKey sets it on a confirm or down
     * press, so each press shows one more page.
     */
    private boolean wrapPending;
    /**
     * Top of the hero sprite in map pixels; the tile checks take the feet at playerY + 12.
     */
    private int playerY;
    /**
     * Up to two scripted walks: [0] actor id, [1] kind (0 empty, 1 walk), [2] and [3] target tile
     * column and row. updateUnitMoves steps them each frame.
     */
    private int[][] moveQueue;
    /**
     * Owned count per equipment id 0-15.
     */
    private int[] equipStock;
    /**
     * Per hero or enemy: [0] action kind (6 attack, 7 skill, 8 item), which also serves as the
     * battle state that runs it; [1] target index; [2] animation index.
     */
    private int[][] chosenActions;
    /**
     * Per enemy slot: [0] and [1] screen centre, [2] frame id (-1 hidden), [3] type (-1 empty),
     * [4] HP, [5] maximum HP.
     */
    private int[][] enemyStats;
    /**
     * Per hero on the battle screen: [0] and [1] centre position and [2] frame id, where -1 means
     * not drawn.
     */
    private int[][] allyUnits;
    /**
     * Six bytes filled by loadFrame: draw offset x and y, source x and y inside the sheet, width
     * and height.
     */
    private byte[] frameInfo;
    /**
     * Per hero: [0] chosen skill index and [1] hero targeted by a field skill.
     */
    private int[][] skillChoice;
    /**
     * Up to 9 marker tiles as column and row, ended by -1 in column 0.
     */
    private int[][] markers;
    /**
     * Pixel step written by getMoveDirection, x in [0] and y in [1], each -4, 0 or 4.
     */
    private int[] stepDelta;
    /**
     * Up to 4 scripted map figures, ended by -1 in column 0: [0] icon index, which scripts also
     * use as the actor id; [1] and [2] pixel position; [3] frame sheet, or -1 to draw the whole
     * icon; [4] frame id.
     */
    private int[][] actors;
    /**
     * Item list of the current screen, ended by -1. Field and battle lists hold plain item ids;
     * the shop lists hold (id << 16) + price.
     */
    private int[] itemIds;
    /**
     * Per hero: [0] chosen item id and [1] hero the item is used on.
     */
    private int[][] itemChoice;
    /**
     * Per switch group, the packed switch tile that updateDoorTiles toggled last, so standing on
     * it does not toggle it again; set to 0 once the hero steps off.
     */
    private int[] lastSwitch;
    /**
     * Last map position counted by checkStepEncounter; in battle it instead keeps the acting
     * unit's place during a lunge (runAnimScript opcodes 5 and 6).
     */
    private int savedX;
    private int savedY;
    /**
     * Owning game object; it supplies unlocked, showPurchase and quitGame.
     */
    private PA engine = null;
    /**
     * Looping field and menu tune from /res/bg.ott.
     */
    public Sound bgMusic = null;
    /**
     * Per chapter from 4 to 11 (index chapter2 - 4) and per pickup slot; false once that pickup is
     * taken. It is saved with the game.
     */
    private boolean[][] pickupAvailable;
    /**
     * Number of itemStock entries above zero.
     */
    private int itemKindCount;
    /**
     * Up to 4 pickups of the current map, ended by -1 in column 0: [0] 1 present or 0 taken, [1]
     * and [2] tile column and row, [3] direction the hero must face it from, [4] content.
     */
    private int[][] pickups;
    /**
     * Bytes of the loaded resource pack. The field is static and shared by loadImage and
     * loadMapFromRom until releaseResources clears it.
     */
    public static byte[] resourceData = null;
    /**
     * Offset and length of each pack entry inside resourceData, built by readImageTable.
     */
    private static int[][] imageIndex = null;
    private static int imageCount;
    /**
     * Number of downloaded packs found or stored. It also picks the file downloadResource fetches
     * next and the store name the pack is saved under.
     */
    private int packCount;
    /**
     * Number shown over the battle target: [0] and [1] position, [2] signed amount, negative for
     * damage.
     */
    private int[] effectValue;
    /**
     * Per hero, 14 columns: [0] and [1] current values capped by [6] and [7]; [2] scales basic
     * attack damage; [3] divides enemy damage; [4] number of skills; [5] experience; [8]
     * experience needed for the next level; [9] level from 0; [10]-[13] equipped ids or -1.
     */
    private int[][] playerStats;
    /**
     * True while the hero finishes a 16-pixel step; updateByMode keeps moving until the frame is
     * back on the base of its direction.
     */
    private boolean stepping;
    private int partnerFrame;
    /**
     * Equipment list of the current screen, ended by -1 when it holds fewer than 16 entries. The
     * field list holds plain ids; the shop lists hold (id << 16) + price.
     */
    private int[] itemSlots;
    /**
     * Number of npcTable rows that checkTileEvent and drawTileMap scan; a -1 in column 0 can end
     * the scan earlier.
     */
    private int npcCount;
    /**
     * Owned count per item id 0-7.
     */
    private int[] itemStock;
    /**
     * Direction the hero faces: 0 down, 1 left, 2 up, 3 right.
     */
    private int facing;
    /**
     * Frame in the hero strip: 0-3 down, 4-7 left, 8-11 up, 12-15 right.
     */
    private int playerFrame;
    /**
     * Top-level mode: 1 splash, 2 main menu, 3 field map, 4 battle, 5 credits, 6 download. paint,
     * updateScreen and keyPressed all switch on it.
     */
    private int gameMode;
    // Script instruction data
    private byte[] scriptData;
    /**
     * Steps counted since the last battle in chapters that have random encounters.
     */
    int encounterSteps;
    /**
     * 1 while the story script runs, which then gets the field updates, drawing and keys; 2 for
     * free play; 4 after script opcodes 29 and 40. updateUnitMoves and returnToMapFromBattle turn
     * 4 back into 1.
     */
    private int scriptMode;
    /**
     * Packed destination with the chapter in the high 16 bits and the entry point in the low 16
     * bits; loadLevel and setPlayerStartFromTable read it.
     */
    private int scriptTimer;
    /**
     * State that updates and drawing dispatch on.
     */
    private int currentState;
    /**
     * List state to go back to from a use/view box or an error message.
     */
    private int returnState;
    // Read position in the script data
    private int scriptPos;
    /**
     * Text being shown, either paged by wrapText or cut into lines by drawWrappedText.
     */
    private String infoText;
    private int textLength;
    /**
     * First of the two lines that wrapText produces for drawFooter.
     */
    private String textLine1;
    private String textLine2;
    private int partnerY;
    /**
     * Exclusive end id of the text run started by script opcode 20.
     */
    private int scriptTextEnd;
    /**
     * Up to 10 NPC rows, ended by -1 in column 0: [0] icon (255 draws none), [1] and [2] tile
     * column and row, [3] side the hero must face it from, [4] dialogue id or -1, [5] state
     * entered afterwards.
     */
    private int[][] npcTable;
    /**
     * Extra credits scroll speed while a key is held.
     */
    private int scrollBoost;
    /**
     * Current map number, 1 to 16.
     */
    public int chapter2;
    /**
     * Frame counter that drives blinking, bobbing arrows and walk frames; it wraps to 0 after
     * 9999999.
     */
    private int animTick;
    /**
     * Completed deliveries; loadStage1 offers the delivery only while this is below 5.
     */
    private int deliveryCount;
    /**
     * Up to 5 script triggers, ended by 0 in column 1: [1] kind (1 stand on the tile, 2 stand next
     * to it), [2] chapter, [3] and [4] tile column and row.
     */
    private int[][] scriptTriggers;
    /**
     * Bit n is set when hero n gained a level in the last battle.
     */
    private int levelUpMask;
    /**
     * Scroll offset added to map pixel positions to get screen positions, set by
     * computeScrollOffset.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Gold that completeDelivery adds.
     */
    private static final int GOLD_COST = 200;
    /**
     * States used around the delivery: 138 shows the reply message and 153 is free movement on the
     * map.
     */
    private static final int TRIGGER_EVT_END = 138, EVENT_INIT = 153;

    /**
     * Allocates the fixed-size tables and starts in splash mode; runSceneActions(0, 1) releases
     * nothing and loads the title images.
     */
    public BattleCanvas(PA engine) {
        battleMusic = null;
        soundEnabled = true;
        lastSwitch = new int[2];
        scriptTriggers = new int[5][5];
        npcTable = new int[10][6];
        pickups = new int[4][5];
        pickupAvailable = new boolean[8][4];
        objectTable = new int[3][8];
        markers = new int[9][2];
        stepDelta = new int[2];
        actors = new int[4][5];
        moveQueue = new int[2][4];
        itemSlots = new int[16];
        equipStock = new int[16];
        itemStock = new int[8];
        itemChoice = new int[2][2];
        itemIds = new int[8];
        skillChoice = new int[2][2];
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        icons = new Image[26];
        unitImages = new Image[16];
        allyUnits = new int[2][3];
        enemyStats = new int[2][6];
        effectValue = new int[3];
        chosenActions = new int[2][3];
        actionParams = new int[2][5];
        frameInfo = new byte[6];
        animScript = new byte[121];
        scriptData = null;
        this.engine = engine;
        soundEnabled = true;
        gameMode = 1;
        runSceneActions(0, gameMode);
    }

    // Fills a rectangle with a translucent ARGB4444 colour.
    private final void fillColorBlock(int x, int y, int width, int height, int rgb, int alpha)
    {
        // One row of pixels is built once and drawn height times. Alpha goes in the top nibble and
        // the low 12 bits of rgb fill the rest, so alpha must be 0-15; alpha 8 with rgb 0 gives
        // 0x8000 per pixel.
        short pixels[] = new short[width];
        for (int k = 0; k < width; k++)
            pixels[k] = (short) ((alpha << 12) + (rgb & 0xFFF));
        // The clip is reset to the whole screen so that an earlier clip cannot cut the block.
        graphics.setClip(0, 0, 128, 128);
        for (int k = 0; k < height; k++)
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, x, k + y, width, 1, 0, 4444);
    }

    /**
     * Lines are 15 px apart and shifted up by menuIndex lines, so the help keys scroll the page.
     */
    private final void drawAboutScreen()
    {
        final String lines[] = {"游戏名称", "剑缘", "发行公司", "示例出版", "客服电话", "000-00000000", "客服邮箱",
            "service@publisher.example", "开发公司", "样例工作室", "网址", "www.developer.example"};

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++)
            graphics.drawString(lines[i], 3, 3 + 15 * (i - menuIndex), 0);
    }

    /**
     * Message footer with the icon 0 portrait at its left.
     */
    private final void drawDeliveryDialog() {
        drawFooter();
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(this.icons[0], 6, 98, 0);
    }

    /**
     * After the last page the map resumes in state 153.
     */
    private final void finishDeliveryDialog() {
        finishFieldMessage();
    }

    /**
     * Runs once in state 137. The hero takes one of item 6, NPC row 0 switches to dialogue 7
     * leading to state 153, and reply text 6 is shown in state 138 until paged away.
     */
    private final void acceptDelivery()
    {
        this.itemStock[6] = 1;
        this.itemKindCount++;
        npcTable[0][4] = 7;
        npcTable[0][5] = 153;
        setText(getNpcDialogue(6));
        currentState = TRIGGER_EVT_END;
        nextState = TRIGGER_EVT_END;
    }

    /**
     * Runs in state 139, which loadStage2 sets up on NPC row 7 while item 6 is held. It pays out,
     * removes the item and switches NPC row 7 to dialogue 12.
     */
    private final void completeDelivery()
    {
        this.gold += GOLD_COST;
        this.itemStock[6] = 0;
        this.itemKindCount--;
        currentState = EVENT_INIT;
        nextState = EVENT_INIT;
        npcTable[7][4] = 12;
        npcTable[7][5] = EVENT_INIT;
        this.deliveryCount++;
    }

    // Runs animation script commands from animScript; returns true at the end marker (-1),
    // false after a command without the continue bit.
    private final boolean runAnimScript()
    {
        boolean continues = true;
        do
        {
            if(!continues)
                break;
            // The low 4 bits of a command byte hold the opcode. Bits 5-7 equal to 001 (0x20-0x3F)
            // mean another command follows in the same frame, so 0x21 runs opcode 1 and continues,
            // while 0x01 runs it and stops.
            byte command = animScript[animScriptPos++];
            if(command == -1)
                return true;
            continues = command >> 5 == 1;
            switch(command & 0xf)
            {
            case 1:
            {
                // Opcode 1 reads seven operands: sheet, posMode (0 one unit, anything else every
                // living unit of a side), side, frame id, x and y offsets, and onActor.
                byte sheet = animScript[animScriptPos++];
                byte posMode = animScript[animScriptPos++];
                byte side = animScript[animScriptPos++];
                byte frameId = animScript[animScriptPos++];
                byte drawOffsetX = animScript[animScriptPos++];
                byte drawOffsetY = animScript[animScriptPos++];
                byte onActor = animScript[animScriptPos++];
                int posList[][] = new int[2][2];
                // Side 0 is the acting side and other values its opponents, so the heroes and the
                // enemies swap roles in the enemy phase. An x of -1 in posList marks an unused
                // slot.
                if(!enemyPhase)
                {
                    if(posMode != 0)
                    {
                        if(side == 0)
                        {
                            for(int i = 0; i < 2; i++)
                                if(playerStats[i][0] < 1)
                                    posList[i][0] = -1;
                                else
                                {
                                    posList[i][0] = allyUnits[i][0];
                                    posList[i][1] = allyUnits[i][1];
                                }

                        } else
                        {
                            for(int i = 0; i < 2; i++)
                                if(enemyStats[i][4] < 1)
                                    posList[i][0] = -1;
                                else
                                {
                                    posList[i][0] = enemyStats[i][0];
                                    posList[i][1] = enemyStats[i][1];
                                }

                        }
                    } else
                    if(side == 0)
                        if(onActor == 0)
                        {
                            posList[0][0] = allyUnits[chosenActions[selectedUnit][1]][0];
                            posList[0][1] = allyUnits[chosenActions[selectedUnit][1]][1];
                            posList[1][0] = -1;
                        } else
                        {
                            posList[0][0] = allyUnits[selectedUnit][0];
                            posList[0][1] = allyUnits[selectedUnit][1];
                            posList[1][0] = -1;
                        }
                    else
                    {
                        posList[0][0] = enemyStats[chosenActions[selectedUnit][1]][0];
                        posList[0][1] = enemyStats[chosenActions[selectedUnit][1]][1];
                        posList[1][0] = -1;
                    }
                } else
                if(posMode != 0)
                {
                    if(side == 0)
                    {
                        for(int i = 0; i < 2; i++)
                            if(enemyStats[i][4] < 1)
                                posList[i][0] = -1;
                            else
                            {
                                posList[i][0] = enemyStats[i][0];
                                posList[i][1] = enemyStats[i][1];
                            }

                    } else
                    {
                        for(int i = 0; i < 2; i++)
                            if(playerStats[i][0] < 1)
                                posList[i][0] = -1;
                            else
                            {
                                posList[i][0] = allyUnits[i][0];
                                posList[i][1] = allyUnits[i][1];
                            }

                    }
                } else
                if(side == 0)
                {
                    if(onActor == 1)
                    {
                        posList[0][0] = enemyStats[selectedUnit][0];
                        posList[0][1] = enemyStats[selectedUnit][1];
                        posList[1][0] = -1;
                    } else
                    {
                        posList[0][0] = enemyStats[chosenActions[selectedUnit][1]][0];
                        posList[0][1] = enemyStats[chosenActions[selectedUnit][1]][1];
                        posList[1][0] = -1;
                    }
                } else
                {
                    posList[0][0] = allyUnits[chosenActions[selectedUnit][1]][0];
                    posList[0][1] = allyUnits[chosenActions[selectedUnit][1]][1];
                    posList[1][0] = -1;
                }
                // Each chosen position gets the frame centred on it and moved by the operand
                // offsets; the clip cuts out the frame's rectangle of the sheet.
                loadFrame(sheet, frameId);
                for(int i = 0; i < 2; i++)
                    if(posList[i][0] != -1)
                    {
                        // For a unit at x 80, a 24-px wide frame and offset 0, drawX is 80 - 12 =
                        // 68.
                        int drawX = (posList[i][0] - frameInfo[4] / 2) + drawOffsetX;
                        int drawY = (posList[i][1] - frameInfo[5] / 2) + drawOffsetY;
                        graphics.setClip(drawX, drawY, frameInfo[4], frameInfo[5]);
                        graphics.drawImage(unitImages[sheet], drawX - frameInfo[2], drawY - frameInfo[3], 0);
                    }
                break;
            }

            case 4:
            {
                // Opcode 4 sets frame ids: with posMode 0 the acting unit (side 0) or its target,
                // otherwise both units of one side.
                byte posMode = animScript[animScriptPos++];
                byte side = animScript[animScriptPos++];
                byte frameId = animScript[animScriptPos++];
                if(!enemyPhase)
                {
                    if(posMode == 0)
                    {
                        if(side == 0)
                            allyUnits[selectedUnit][2] = frameId;
                        else
                            enemyStats[chosenActions[selectedUnit][1]][2] = frameId;
                    } else
                    if(side == 0)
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
                    if(side == 0)
                        enemyStats[selectedUnit][2] = frameId;
                    else
                        allyUnits[chosenActions[selectedUnit][1]][2] = frameId;
                } else
                if(side == 0)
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

            // Opcode 5 saves the acting unit's position in savedX and savedY and moves it onto its
            // target: x becomes the target's x minus half the mover's frame width, and y the
            // target's y minus half its height plus 20. Opcode 6 puts it back.
            case 5:
                if(!enemyPhase)
                {
                    savedX = allyUnits[selectedUnit][0];
                    savedY = allyUnits[selectedUnit][1];
                    loadFrame(10 + selectedUnit, allyUnits[selectedUnit][2]);
                    allyUnits[selectedUnit][0] = enemyStats[chosenActions[selectedUnit][1]][0] - frameInfo[4] / 2;
                    allyUnits[selectedUnit][1] = (enemyStats[chosenActions[selectedUnit][1]][1] - frameInfo[5] / 2 + 30) - 10;
                } else
                {
                    savedX = enemyStats[selectedUnit][0];
                    savedY = enemyStats[selectedUnit][1];
                    loadFrame(enemyStats[selectedUnit][3], enemyStats[selectedUnit][2]);
                    enemyStats[selectedUnit][0] = allyUnits[chosenActions[selectedUnit][1]][0] - frameInfo[4] / 2;
                    enemyStats[selectedUnit][1] = (allyUnits[chosenActions[selectedUnit][1]][1] - frameInfo[5] / 2 + 30) - 10;
                }
                break;

            case 6:
                if(!enemyPhase)
                {
                    allyUnits[selectedUnit][0] = savedX;
                    allyUnits[selectedUnit][1] = savedY;
                } else
                {
                    enemyStats[selectedUnit][0] = savedX;
                    enemyStats[selectedUnit][1] = savedY;
                }
                break;

            // Opcode 7, in the player phase only, moves the target 2 px down on even ticks and 2
            // px up on odd ticks, a shake that cancels out over two frames.
            case 7:
            	if(!enemyPhase)
                {
                    int sign = animTick % 2 != 0 ? -1 : 1;
                    enemyStats[chosenActions[selectedUnit][1]][1] += sign * 2;
                }
                break;
            }
        } while(true);
        // Reached after a command without the continue bit; the caller calls again next frame and
        // reading resumes at animScriptPos.
        return false;
    }

	    // Loads animation script number index from /res/ani.out into animScript.
	    private final void loadAnimFrames(int index)
	    {
	        try
	        {
	            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/ani.out"));
	            // The file starts with a count and one (offset, length) pair of shorts per script.
	            // Offsets count from the end of this table, so the skip lands on the chosen
	            // script.
	            short count = stream.readShort();
	            short offsets[][] = new short[count][2];
	            for(int row = 0; row < count; row++) {
	                for(int col = 0; col < 2; col++)
	                    offsets[row][col] = stream.readShort();

	            }
	
	            stream.skip(offsets[index][0]);
	            stream.read(animScript, 0, offsets[index][1]);
	            stream.close();
	            System.gc();
	        }
	        catch(Exception exception) { }
	
	    }
	
	    /**
	     * Draws a 6-px-high gauge with a yellow outline. Types 0-4 pick the fill and rim colours;
	     * other types leave them 0. The filled length is value * (width - 4) / max, so value 50 of
	     * max 100 in a 24-px bar fills 10 px, and max must not be 0.
	     */
	    private final void drawStatusBar(int x, int y, int type, int value, int max, int width, int height)
	    {
	        int outerFill = 0;
	        int innerFill = 0;
	        int rim = 0;
	        switch(type)
	        {
	        case 0:
	            outerFill = 0xf49fbc;
	            innerFill = 0xe2007b;
	            rim = 0xff0000;
	            break;
	
	        case 1:
	            outerFill = 0x93f9f9;
	            innerFill = 0x29bbbb;
	            rim = 0xffff;
	            break;
	
	        case 2:
	            outerFill = 0xf88d63;
	            innerFill = 0xf36731;
	            rim = 0xfb4b06;
	            break;
	
	        case 3:
	            outerFill = 0x047ffc;
	            innerFill = 0x0164ca;
	            rim = 255;
	            break;
	        case 4:
                outerFill = 0x83f98b;
                innerFill = 0x34f942;
                rim = 0xff00;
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
	        graphics.setColor(outerFill);
	        graphics.drawLine(x + 2, y + 2, (x + 2) + (value * (width - 4)) / max, y + 2);
	        graphics.drawLine(x + 2, y + 5, (x + 2) + (value * (width - 4)) / max, y + 5);
	        graphics.setColor(innerFill);
	        graphics.drawLine(x + 2, y + 3, (x + 2) + (value * (width - 4)) / max, y + 3);
	        graphics.setColor(0xffffff);
	        graphics.drawLine(x + 2, y + 4, (x + 2) + (value * (width - 4)) / max, y + 4);
	        graphics.setColor(rim);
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
	        // An empty first slot means nothing is queued; a script that was waiting in scriptMode
	        // 4 is then resumed by setting it back to 1.
	        if(moveQueue[0][1] == 0)
	        {
	            if(scriptMode == 4)
	                scriptMode = 1;
	            return;
	        }
	        int k = 0;
	        do
	        {
	            if(k >= 2)
	                break;
	            if(moveQueue[k][1] == 0)
	                break;
	            int actor;
	            // Finds the actor whose id matches the entry; only the first two actor rows are
	            // searched.
	            for(actor = 0; actor < 2 && actors[actor][0] != moveQueue[k][0]; actor++);
	            switch(moveQueue[k][1])
	            {
	            default:
	                break;
	
	            case 1:
	                // A result of -1 means the actor stands on the target tile. The entry is
	                // removed by shifting the later one down, and k is decremented so the shifted
	                // entry is handled at the same index.
	                if(getMoveDirection(actors[actor][1], actors[actor][2], moveQueue[k][2], moveQueue[k][3]) == -1)
	                {
	                    for(int i = k; i < 1; i++)
	                    {
	                        for(int j = 0; j < 4; j++)
	                            moveQueue[i][j] = moveQueue[i + 1][j];
	
	                        if(moveQueue[i + 1][1] == 0)
	                            break;
	                    }
	
	                    k--;
	                    moveQueue[1][1] = 0;
	                    break;
	                }
	                actors[actor][1] += stepDelta[0];
	                actors[actor][2] += stepDelta[1];
	                // The camera follows the walking actor.
	                computeScrollOffset(actors[actor][1], actors[actor][2]);
	                setViewBounds(actors[actor][1], actors[actor][2]);
	                break;
	            }
	            k++;
	        } while(true);
	    }
	
	    /**
	     * State 12 from the system menu: frees the level, loads the menu screen and drops the UI
	     * images that only the field uses.
	     */
	    private final void returnToMainMenu()
	    {
	        gameMode = 2;
	        runSceneActions(3, 2);
	        releaseUiImages();
	    }
	
	    /**
	     * Draws only the tiles inside the view bounds. Tile value v is the (v - 1)th cell of the
	     * background strip, so the strip is shifted left by (v - 1) * 16 inside a one-tile clip.
	     */
	    private final void drawMapTiles()
	    {
	        for(int row = viewRowStart; row < viewRowEnd; row++)
	        {
	            for(int col = viewColStart; col < viewColEnd; col++)
	            {
	                // Screen x is col * 16 - 192 + offsetX, so column 12 lands at offsetX.
	                graphics.setClip(-192 + offsetX + col * 16, -192 + offsetY + row * 16, 16, 16);
	                graphics.drawImage(backgroundImage, -192 + offsetX + col * 16 - (mapData[row][col] - 1) * 16, -192 + offsetY + row * 16, 0);
	            }
	        }
	        drawTakenPickups();
	        drawMarkers();
	    }
	
	    /**
	     * Sets the target range over living enemies: targetMin and the starting actionType become
	     * the lowest living slot, and actionSubtype the highest. With both alive the range is
	     * 0..1; with only slot 1 alive actionSubtype drops to 0 and is raised to 1, giving 1..1.
	     */
	    private final void findActiveSide()
	    {
	        actionSubtype = 1;
	        for(int i = 1; i >= 0; i--)
	        {
	            if(enemyStats[i][4] < 1)
	                actionSubtype--;
	            else
	            {
	                actionType = i;
	                targetMin = i;
	            }
	        }
	
	        if(actionSubtype == 0)
	            actionSubtype = actionType;
	    }
	
	    /**
	     * Sums gold and experience over every filled enemy slot and pays the gold. Each hero still
	     * standing gets the full experience; one that reaches column 8 is rebuilt a level higher
	     * by initEntityStats, which also refills it and resets its experience, so one battle gives
	     * at most one level.
	     */
	    private final void grantBattleRewards()
	    {
	        for(int slot = 0; slot < 2; slot++)
	            if(enemyStats[slot][3] != -1)
	            {
	                goldGain += getEnemyGold(enemyStats[slot][3]);
	                expGain += getEnemyExp(enemyStats[slot][3]);
	            }
	
	        gold += goldGain;
	        levelUpMask = 0;
	        for(int unit = 0; unit < 2; unit++)
	            if(playerStats[unit][0] >= 1)
	            {
	                playerStats[unit][5] += expGain;
	                if(playerStats[unit][5] >= playerStats[unit][8])
	                {
	                    initEntityStats(unit, playerStats[unit][9] + 1);
	                    // Bit unit of levelUpMask tells drawVictoryPanel which level-up lines to
	                    // print.
	                    levelUpMask += 1 << unit;
	                }
	            }
	    }
	
	    /**
	     * State 34: redraws the list named by returnState and covers it with a small message box.
	     */
	    private final void drawUnavailableMsg()
	    {
	        switch(returnState)
	        {
	        case 22:
	            drawFieldSkillList();
	            break;
	
	        case 23:
	            drawFieldEquipList();
	            break;
	
	        case 24:
	            drawFieldItemList();
	            break;
	        }
	        drawFrame(32, 50, 64, 28);
	        graphics.setClip(0, 0, 128, 128);
	        graphics.drawString("不能使用", 40, 58, 0);
	    }
	
	    /**
	     * Chapters 2 to 9 map to unlocked[0..3] through chapter2 / 2 - 1, so chapters 4 and 5 both
	     * check index 1. A locked entry raises engine.showPurchase, which stops field updates and
	     * drawing while it is set.
	     */
	    private final void checkUnlock()
	    {
	        if(chapter2 / 2 - 1 > 3 || chapter2 / 2 - 1 < 0)
	            return;
	        if(engine.unlocked[chapter2 / 2 - 1] == 0)
	            engine.showPurchase = true;
	    }
	
	    /**
	     * Also sets selectedUnit back to 0.
	     */
	    private final void resetSkillChoices()
	    {
	        selectedUnit = 0;
	        for(int i = 0; i < 2; i++)
	        {
	            skillChoice[i][0] = 0;
	            skillChoice[i][1] = 0;
	        }
	
	    }
	
	    private final void resetItemChoices()
	    {
	        selectedUnit = 0;
	        for(int i = 0; i < 2; i++)
	        {
	            itemChoice[i][0] = 0;
	            itemChoice[i][1] = 0;
	        }
	    }
	
	    /**
	     * Bottom message box with the two lines produced by wrapText.
	     */
	    private final void drawFooter()
	    {
	        drawFrame(0, 92, 128, 36);
	        graphics.setColor(0);
	        graphics.setClip(0, 0, 128, 128);
	        graphics.drawString(textLine1, 22, 98, 0);
	        graphics.drawString(textLine2, 22, 110, 0);
	    }
	
	    // Breaks the next part of infoText into two lines of at most 98 pixels.
	    private final void wrapText()
	    {
	        if(!wrapPending)
	            return;
	        wrapPending = false;
	        // Everything has been shown, so this press only signals advancePending, and textPos
	        // goes back to 0 so that callers can tell no message is open. wrapPending stays set,
	        // so the next setText pages at once.
	        if(textPos == textLength)
	        {
	            textPos = 0;
	            advancePending = true;
	            wrapPending = true;
	            return;
	        }
	        int len = 0;
	        int width = 0;
	        while(true)
	        {
	            if(textPos + len == textLength)
	            {
	                textLine1 = infoText.substring(textPos, textPos + len);
	                textLine2 = "";
	                line2Start = textPos = textLength;
	                break;
	            }
	            if((width += font.charWidth(infoText.charAt(textPos + len))) > 98)
	            {
	                textLine1 = infoText.substring(textPos, textPos + len);
	                line2Start = textPos + len;
	                break;
	            }
	            len++;
	        }
	        int line2Len = 0;
	        int line2Width = 0;
	        while(line2Start < textLength)
	        {
	            if(line2Start + line2Len == textLength)
	            {
	                textLine2 = infoText.substring(line2Start, line2Start + line2Len);
	                textPos = textLength;
	                return;
	            }
	            if((line2Width += font.charWidth(infoText.charAt(line2Start + line2Len))) > 98)
	            {
	                textLine2 = infoText.substring(line2Start, line2Start + line2Len);
	                textPos = line2Start + line2Len;
	                return;
	            }
	            line2Len++;
	        }
	    }
	
	    private final void releaseStage15()
	    {
	        backgroundImage = null;
	        releaseImages();
	    }
	
	    /**
	     * Stage loaders share a pattern: load pack 2 (img_0), take the background, free the pack,
	     * then fill objectTable, npcTable, pickups and markers, each ended by -1. Icons come from
	     * resource "f" and must be loaded before releaseResources, because loadImage reads the
	     * shared buffers.
	     */
	    private final void loadStage15()
	    {
	        loadImages(2);
           
	        backgroundImage = loadImage(7);//地图底图
	
	        releaseResources();
	
	        blockThreshold = 8;   
	
	        int objectInit[][] = {
	            {
	                1, 0, 1, 19, 3, 0, 256, 16
	            }, {
	                -1, 0, 0, 0, 0, 0, 0, 0
	            }
	        };
	        // Only the two rows of objectInit are copied; checkExits stops at the -1 in the second
	        // row, so the third row of objectTable is not reached.
	        System.arraycopy(objectInit, 0, objectTable, 0, objectInit.length);
	
	        int iconList[] = {
	            17, 18
	        };
	        loadResource("f");
	        for(int i = 0; i < iconList.length; i++)
	            icons[iconList[i]] = loadImage(iconList[i]);
	
	        releaseResources();
	
	        int npcInit[][] = {
	            {
	                17, 11, 13, 2, 26, 153
	            }, {
	                18, 8, 13, 2, 26, 153
	            }, {
	                -1, 0, 0, 0, 0, 0
	            }
	        };
	        System.arraycopy(npcInit, 0, npcTable, 0, npcInit.length);
	
	        markers[0][0] = -1;
	        pickups[0][0] = -1;
	    }

	    /**
	     * Fetches map.out when packCount is 0 and pk.out when it is 1, over HTTP, and returns its
	     * bytes, or null on any exception. With a known content length the body is read in one
	     * readFully; otherwise it is copied byte by byte until end of stream.
	     */
	    private byte[] downloadResource()
	    {
	        DataInputStream input = null;
	        ContentConnection conn = null;
	        byte[] resource = null;
	        // drawMessage paints at once, because the download below runs synchronously.
	        drawMessage("下载资源包...");
	        String fileToDownload = null;
	        if(packCount == 0)
	            fileToDownload = "map.out";
	        else
	        if(packCount == 1)
	            fileToDownload = "pk.out";
	
	        try
	        {
	            conn = (ContentConnection)Connector.open((new StringBuffer()).append("http://wap.developer.example/j2megames/passionofacheron/nokias40/").append(fileToDownload).toString(), Connector.READ, true);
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
	
	    /**
	     * Mode 6 draws only the error screens; other states draw nothing here.
	     */
	    private final void drawDownloadScreen()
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

    /**
     * Error screen for state 162 with two soft-key labels, retry on the left and exit on the
     * right, matching handleDownloadKey.
     */
    private final void drawNetError() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("GPRS\u7f51\u7edc\u8fde\u63a5\u670d\u52a1\u5668", 10, 78, 0);
        graphics.drawString("\u5931\u8d25\uff01\u8bf7\u591a\u8bd5\u51e0\u6b21\uff01", 10, 94, 0);
        graphics.drawString("\u518d\u8bd5", 6, 110, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    /**
     * State 164 shows only the exit label, since handleDownloadKey allows a retry only from 162
     * and 163.
     */
    private final void drawStorageFull() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u624b\u673a\u5269\u4f59\u5b58\u50a8\u7a7a\u95f4\u4e0d", 10, 78, 0);
        graphics.drawString("\u8db3\u4ee5\u4fdd\u5b58\u8d44\u6e90\u5305\uff01", 10, 94, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    /**
     * Result 0 counts successes in packCount: the first leads to state 161, which updateDownload
     * sends back here on the next update; the second leads to 165 and startNewGame. Negative
     * results each go to their own state.
     */
    private final void downloadPack() {
        switch (downloadAndStorePack()) {
            case -3:
                currentState = 163;
                nextState = 163;
                break;
            case -2:
                currentState = 162;
                nextState = 162;
                return;
            case -1:
                currentState = 164;
                nextState = 164;
                return;
            case 0:
                packCount++;
                if (packCount == 2) {
                    currentState = 165;
                    nextState = 165;
                    return;
                }
                if (packCount == 1) {
                    currentState = 161;
                    nextState = 161;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entered from state 165 after both packs are stored. resetGameState must run before
     * runSceneActions(0, 3), because it sets scriptTimer to chapter 1, which loadLevel reads; it
     * also replaces the 152 set here with 153.
     */
    private final void startNewGame() {
        gameMode = 3;
        currentState = 152;
        chapter2 = 1;
        loadUiImages();
        resetGameState();
        runSceneActions(0, 3);
    }

    /**
     * Mode 6 update: state 12 (exit chosen) returns to the menu, 161 downloads the next pack and
     * 165 starts a new game.
     */
    private final void updateDownload() {
        switch (currentState) {
            case 12:
                gameMode = 2;
                runSceneActions(0, 2);
                break;
            case 161:
                downloadPack();
                return;
            case 165:
                startNewGame();
                return;
            default:
                break;
        }
    }

    private final void drawUnknownError() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("\u53d1\u73b0\u672a\u77e5\u9519\u8bef\uff01", 10, 94, 0);
        graphics.drawString("\u518d\u8bd5", 6, 110, 0);
        graphics.drawString("\u9000\u51fa", 98, 110, 0);
    }

    /**
     * Slot 1 gets position and HP only when second is not -1; otherwise its [4] is 0. Both y
     * values move down 16 before chapter 10.
     */
    private final void setupBattleSlots(int first, int second) {
        // Slot 0 stands at x 24 and slot 1 at x 56, both on row 58.
        enemyStats[0][0] = 24;
        enemyStats[0][1] = 58;
        enemyStats[0][2] = 0;
        enemyStats[0][3] = first;
        enemyStats[0][4] = getEnemyMaxHp(first);
        enemyStats[0][5] = enemyStats[0][4];
        enemyStats[1][3] = second;
        // HP 0 in slot 1 keeps a one-enemy battle from drawing or targeting that slot.
        enemyStats[1][4] = 0;
        if (second != -1) {
            enemyStats[1][0] = 56;
            enemyStats[1][1] = 58;
            enemyStats[1][2] = 0;
            enemyStats[1][4] = getEnemyMaxHp(second);
            enemyStats[1][5] = enemyStats[1][4];
        }
        if (chapter2 < 10) {
            enemyStats[0][1] += 16;
            enemyStats[1][1] += 16;
        }
    }

    /**
     * Indexed by enemy type 0-4; getEnemyExp and getEnemyGold use the same index.
     */
    private static int getEnemyMaxHp(int index) {
        return new int[]{100, 300, 200, 350, 800}[index];
    }

    /**
     * Index 0 and 2 have only level 0; the others accept levels 0 and 1. The same shape applies to
     * getEnemySkillChance and getEnemySkill.
     */
    private static int getEnemySkillPower(int index, int level) {
        return new int[][]{{25}, {35, 35}, {30}, {35, 35}, {40, 40}}[index][level];
    }

    /**
     * Scope 1 means the enemy skill hits both heroes, 0 only its target. Ids not listed also give
     * scope 0.
     */
    private static int getEnemySkillScope(int id) {
        int scope = 0;
        switch (id) {
            case 12:
            case 13:
            case 17:
            case 18:
                scope = 0;
                break;
            case 14:
            case 15:
            case 19:
                scope = 1;
                break;
            default:
                break;
        }
        return scope;
    }

    /**
     * Cumulative thresholds in percent. setupEnemyAttacks takes the first level whose value is
     * above a roll of 0-99, so with 70 and 100 a roll of 80 picks level 1; the last value of each
     * row is 100, so the search stays inside the row.
     */
    private static int getEnemySkillChance(int index, int level) {
        return new int[][]{{100}, {70, 100}, {100}, {70, 100}, {70, 100}}[index][level];
    }

    /**
     * Skill id per type and level. The id also indexes the animation that stepEnemyAction loads
     * and the scope in getEnemySkillScope.
     */
    private static int getEnemySkill(int index, int level) {
        return new int[][]{{12}, {17, 18}, {13}, {12, 15}, {19, 14}}[index][level];
    }

    /**
     * Packed stat bonus of equipment id 0-15: the low byte is an amount for the column in bits
     * 8-15, and a non-zero bits 16-23 adds a second amount to the column in bits 24-31. A code of
     * 0x0305 would add 5 to column 3.
     */
    private static int getEffectCode(int index) {
        return new int[]{517, 522, 532, 542, 33752842, 33949460, 34080542, 771, 774, 780, 771, 772, 778, 770, 772, 776}[index];
    }

    /**
     * State 49: makes the purchase once while no message is open, then pages the result message
     * until it is read and returns to list 47. A quantity of 0 simply goes back to the list.
     */
    private final void buyEquipment() {
        if (textPos == 0) {
            if (actionType == 0) {
                currentState = 47;
                nextState = 47;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            // The price is in the low 16 bits of the entry and the id in the high 16; 3 pieces at
            // 480 cost 1440.
            int cost = actionType * (itemSlots[cursor] & 0xffff);
            if (cost <= gold) {
                if (equipStock[itemSlots[cursor] >> 16] == 0) {
                    equipKindCount++;
                }
                gold -= cost;
                equipStock[itemSlots[cursor] >> 16] += actionType;
                setText("\u4ea4\u6613\u6210\u529f\uff01");
            } else {
                setText("\u94f6\u4e24\u4e0d\u8db3\uff01");
            }
            // Keys now go to the dialog handler of state 140, while the update stays in 49 to page
            // the message.
            nextState = 140;
        }
        wrapText();
        if (advancePending) {
            advancePending = false;
            currentState = 47;
            nextState = 47;
            cursor = 0;
            menuIndex = 0;
            actionType = 0;
        }
    }

    /**
     * Lists the equipment the current shop sells, using the availability nibble at bit shift 8 in
     * chapter 2, 4 in chapter 3 and 0 elsewhere. Each entry packs id and buy price, and a -1 ends
     * the list when fewer than 16 fit.
     */
    private final void buildEquipBuyList() {
        int count = 0;
        int shift = 0;
        switch (chapter2) {
            case 2:
                shift = 8;
                break;
            case 3:
                shift = 4;
                break;
            default:
                break;
        }
        for (int itemId = 0; itemId < 16; itemId++) {
            if ((getEquipFlags(itemId) >> shift & 0xf) != 0) {
                // item id in the high 16 bits, price in the low 16 bits
                itemSlots[count++] = (itemId << 16) + getEquipShopPrice(0, itemId);
            }
        }
        if (count < 16) {
            itemSlots[count] = -1;
        }
        cursor = 0;
        menuIndex = 0;
        listMax = count - 1;
        actionType = 0;
        // 999 lets the buy quantity climb with no practical limit.
        actionSubtype = 999;
        currentState = 47;
        nextState = 47;
    }

    /**
     * Field equipment list (state 23): a page of four names with owned counts, the selection box
     * and the gold total. Entries here are plain ids from buildOwnedEquipList.
     */
    private final void drawFieldEquipList() {
        drawFrame(4, 8, 120, 112);
        if (equipKindCount == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u88c5\u5907\uff01", 20, 24, 0);
            return;
        }
        drawFrame(4, 88, 120, 32);
        for (int row = 0; row < 4 && itemSlots[cursor / 4 * 4 + row] != -1; row++) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawString(getEquipName(itemSlots[cursor / 4 * 4 + row]), 12, 8 + row * 16 + 8, 0);
            drawNumber(equipStock[itemSlots[cursor / 4 * 4 + row]], 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        // The scroll arrows bob with animTick % 4; the upper one appears once menuIndex is past 3.
        graphics.setClip(61, 84 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - menuIndex / 12 * 6, 84 + animTick % 4, 0);
        if (menuIndex > 3 && menuIndex < 12) {
            graphics.setClip(61, 80 - animTick % 4, 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - animTick % 4, 0);
        }
    }

    /**
     * State 29: the list plus the selected entry's description, cut into nine-character lines.
     */
    private final void drawFieldEquipInfo() {
        drawFieldEquipList();
        infoText = getEquipInfo(itemSlots[cursor]);
        drawFrame(0, 76, 128, 52);
        drawWrappedText();
    }

    /**
     * Equipment descriptions sit at info_str 0-15 and names at 40-55.
     */
    private final String getEquipInfo(int index) {
        return readResourceString("info_str", index);
    }

    private final String getEquipName(int index) {
        return readResourceString("info_str", index + 40);
    }

    /**
     * Column 0 is the buy price and column 1 the sell price, per equipment id.
     */
    private static int getEquipShopPrice(int column, int itemId) {
        return new short[][]{{0, 50}, {480, 336}, {780, 546}, {0, 700}, {240, 168}, {520, 364}, {0, 700}, {120, 84}, {320, 224}, {620, 434}, {100, 70}, {280, 196}, {500, 350}, {100, 70}, {280, 196}, {500, 350}}[itemId][column];
    }

    /**
     * State 32: finds the cursor-th owned equipment kind by scanning equipStock in id order, the
     * same order buildOwnedEquipList uses, so cursor lines up with the list shown.
     */
    private final void equipItem() {
        int itemId = 0;
        int listPos = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (equipStock[slot] != 0) {
                if (listPos == cursor) {
                    itemId = slot;
                    break;
                }
                listPos++;
            }
        }
        int itemFlags = getEquipFlags(itemId);
        // Reads (itemFlags >> (16 - equipUnit * 4)) & 0xf: bits 16-19 for unit 0 and bits 12-15 for
        // unit 1. Equipping happens only when that nibble is 1; otherwise the code goes to state
        // 34. The low nibble of itemFlags picks the equipment slot in playerStats.
        if ((itemFlags >> 16 - equipUnit * 4 & 0xf) == 1) {
            // oldId is whatever id that slot column holds, or -1 when the slot is empty.
            int oldId = playerStats[equipUnit][itemFlags & 0xf];
            if (oldId != -1) {
                // The old item's bonus is taken off before the new one is added, both unpacked the
                // same way as in getEffectCode.
                int oldEffect = getEffectCode(oldId);
                playerStats[equipUnit][oldEffect >> 8 & 0xff] -= oldEffect & 0xff;
                if ((oldEffect >> 16 & 0xff) > 0) {
                    playerStats[equipUnit][oldEffect >> 24 & 0xff] -= oldEffect >> 16 & 0xff;
                }
            }
            int newEffect = getEffectCode(itemId);
            playerStats[equipUnit][newEffect >> 8 & 0xff] += newEffect & 0xff;
            if ((newEffect >> 16 & 0xff) > 0) {
                playerStats[equipUnit][newEffect >> 24 & 0xff] += newEffect >> 16 & 0xff;
            }
            // Column 1 is clamped to its cap in column 7, which may have dropped with the removed
            // bonus.
            playerStats[equipUnit][1] = playerStats[equipUnit][1] > playerStats[equipUnit][7] ? playerStats[equipUnit][7] : playerStats[equipUnit][1];
            // The replaced item goes back into the inventory. equipKindCount counts equipment kinds
            // with a non-zero count, so it rises when a count leaves 0 and falls when one reaches 0.
            if (oldId != -1) {
                if (equipStock[oldId] == 0) {
                    equipKindCount++;
                }
                equipStock[oldId]++;
            }
            equipStock[itemId]--;
            if (equipStock[itemId] == 0) {
                equipKindCount--;
            }
            playerStats[equipUnit][itemFlags & 0xf] = itemId;
            currentState = 23;
            nextState = 23;
            // The list is rebuilt after the counts change, so the screen does not show a used-up
            // entry.
            buildOwnedEquipList();
            menuIndex = 0;
            listMax = equipKindCount - 1;
            cursor = 0;
            return;
        }
        currentState = 34;
        nextState = 34;
    }

    /**
     * State 52, the selling twin of buyEquipment: pays quantity times the sell price and lowers
     * the count. The quantity cannot exceed the stock, because handleSubmenuKey sets actionSubtype
     * to the owned count in state 50.
     */
    private final void sellEquipment() {
        if (textPos == 0) {
            if (actionType == 0) {
                currentState = 50;
                nextState = 50;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            // Equipment 6 cannot be sold while hero 1's column 0 is 0; state 34 shows the refusal,
            // and back returns to list 50.
            if (playerStats[1][0] == 0 && itemSlots[cursor] >> 16 == 6) {
                currentState = 34;
                nextState = 34;
                returnState = 50;
                menuIndex = cursor;
                actionType = 0;
                return;
            }
            int price = actionType * (itemSlots[cursor] & 0xffff);
            gold += price;
            equipStock[itemSlots[cursor] >> 16] -= actionType;
            if (equipStock[itemSlots[cursor] >> 16] == 0) {
                equipKindCount--;
            }
            setText("\u4ea4\u6613\u6210\u529f\uff01");
            nextState = 140;
        }
        wrapText();
        if (advancePending) {
            advancePending = false;
            // The list is rebuilt so that sold-out entries disappear.
            buildEquipSellList();
        }
    }

    /**
     * Lists owned equipment with its sell price. With nothing owned it clears hasItems and still
     * opens state 50, whose drawing shows the empty message.
     */
    private final void buildEquipSellList() {
        if (equipKindCount == 0) {
            hasItems = false;
            currentState = 50;
            nextState = 50;
            return;
        }
        int count = 0;
        for (int id = 0; id < 16; id++) {
            if (equipStock[id] != 0) {
                itemSlots[count++] = (id << 16) + getEquipShopPrice(1, id);
            }
        }
        if (count < 16) {
            itemSlots[count] = -1;
        }
        cursor = 0;
        menuIndex = 0;
        listMax = count - 1;
        actionType = 0;
        currentState = 50;
        nextState = 50;
    }

    /**
     * States 48 and 51: list, description and quantity panel.
     */
    private final void drawEquipShopInfo() {
        drawEquipShopList();
        infoText = getEquipInfo(itemSlots[cursor] >> 16);
        drawFrame(0, 76, 128, 52);
        drawWrappedText();
        drawQuantityPanel();
    }

    /**
     * Same layout as the field list, but entries are packed, so names come from the high 16 bits
     * and prices from the low 16.
     */
    private final void drawEquipShopList() {
        drawFrame(4, 8, 120, 112);
        if (currentState == 50 && equipKindCount == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u88c5\u5907\uff01", 16, 16, 0);
            return;
        }
        drawFrame(4, 88, 120, 32);
        for (int row = 0; row < 4 && itemSlots[cursor / 4 * 4 + row] != -1; row++) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawString(getEquipName(itemSlots[cursor / 4 * 4 + row] >> 16), 12, 8 + row * 16 + 8, 0);
            drawNumber(itemSlots[cursor / 4 * 4 + row] & 0xffff, 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + cursor % 4 * 16 + 8, 106, 14);
        graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 84 + animTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - menuIndex / 12 * 6, 84 + animTick % 4, 0);
        if (menuIndex > 3 && menuIndex < 12) {
            graphics.setClip(61, 80 - animTick % 4, 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - animTick % 4, 0);
        }
    }

    /**
     * Message footer with the icon 4 portrait.
     */
    private final void drawEquipShopDialog() {
        drawFooter();
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(icons[4], 6, 98, 0);
    }

    /**
     * Per item id 0-15. The nibble at shift 0, 4 or 8 marks availability in buildEquipBuyList; the
     * nibbles at bits 12-19 are per-unit equip rules; the low nibble is also the equipment slot
     * used by equipItem.
     */
    private static int getEquipFlags(int index) {
        return new int[]{65548, 65820, 65564, 65548, 4108, 4380, 4108, 69915, 69659, 65563, 69914, 4122, 65562, 69917, 69917, 65565}[index];
    }

    private final void drawEscapeFail() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.drawString("\u9003\u8dd1\u5931\u8d25\uff01", 0, 93, 0);
    }

    private final void drawEscapeSuccess() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(65535);
        graphics.drawString("\u9003\u8dd1\u6210\u529f\uff01", 0, 93, 0);
    }

    /**
     * State 5: randomInt(100, ...) gives 0 to 100, so 50 of the 101 values lead to 122, where a
     * soft key leaves the battle, and the rest to 123, which hands the round to the enemies.
     */
    private final void rollEscape() {
        int roll = randomInt(100, System.currentTimeMillis());
        if (roll < 50) {
            currentState = 122;
            nextState = 122;
            return;
        }
        currentState = 123;
        nextState = 123;
    }

    /**
     * 251658240 is 0x0F000000: level 15 with black, the value stepFadeOut counts down from.
     */
    private final void resetFadeIn() {
        fadeArgb = 251658240;
        fadeRgb = fadeArgb & 0xffffff;
        fadeAlpha = fadeArgb >> 24;
    }

    /**
     * Nothing is drawn at level 0, so a cleared fade draws nothing.
     */
    private final void drawFade() {
        int alpha = fadeArgb >> 24 & 0xff;
        if (alpha > 0) {
            fillColorBlock(0, 0, 128, 128, fadeArgb & 0xffffff | 0xff000000, alpha);
        }
    }

    /**
     * Called once per frame for a 14-frame blackout: frames 1-6 darken from level 0 in steps of 2,
     * the frame after actionTimer reaches 7 jumps to level 15, and frames 8-13 lighten again.
     * Callers swap scenes when actionTimer reads 7, near the darkest point; the 14th call resets
     * the timer and returns true.
     */
    private final boolean isTimeUp() {
        if (actionTimer == 0) {
            clearFade();
        } else if (actionTimer == 7) {
            resetFadeIn();
        }
        actionTimer++;
        if (actionTimer < 7) {
            stepFadeIn();
        } else {
            if (actionTimer >= 14) {
                actionTimer = 0;
                return true;
            }
            stepFadeOut();
        }
        return false;
    }

    /**
     * Publishes the current level, then lowers it by 2; returns true once it drops below 1.
     */
    private final boolean stepFadeOut() {
        fadeArgb = fadeAlpha << 24 | fadeRgb;
        fadeAlpha -= 2;
        if (fadeAlpha < 1) {
            return true;
        }
        return false;
    }

    private final void clearFade() {
        fadeArgb = 0;
        fadeRgb = 0;
        fadeAlpha = 0;
    }

    /**
     * Publishes the current level, then raises it by 2; returns true once it passes 15, which
     * takes 8 calls from 0.
     */
    private final boolean stepFadeIn() {
        fadeArgb = fadeAlpha << 24 | fadeRgb;
        fadeAlpha += 2;
        if (fadeAlpha > 15) {
            return true;
        }
        return false;
    }

    /**
     * State 128: back to the field. runSceneActions(4, 3) drops the battle sheets and reloads the
     * level, rebuilding its tables, and loadUiImages restores the images dropped when the battle
     * began.
     */
    private final void returnToMapFromBattle() {
        gameMode = 3;
        runSceneActions(4, 3);
        loadUiImages();
        currentState = 153;
        nextState = 153;
        // Battle lunges used savedX and savedY; pointing them back at the hero keeps
        // checkStepEncounter from counting this spot as a new step.
        savedX = playerX;
        savedY = playerY;
        encounterSteps = 0;
        enemyPhase = false;
        scriptedBattle = false;
        for (int side = 0; side < 2; side++) {
            // Side 0 is always raised from 0 to 1; side 1 only when partnerAway is false and
            // partnerJoined is true.
            if ((side != 1 || !partnerAway && partnerJoined) && playerStats[side][0] == 0) {
                playerStats[side][0] = 1;
            }
        }
        goldGain = 0;
        expGain = 0;
        if (scriptMode == 4) {
            scriptMode = 1;
        }
        if (soundEnabled) {
            battleMusic.stop();
        }
    }

    /**
     * State 129 after a defeat: goes straight to the main menu.
     */
    private final void returnToMenuFromBattle() {
        gameMode = 2;
        runSceneActions(4, 2);
        goldGain = 0;
        expGain = 0;
        encounterSteps = 0;
        enemyPhase = false;
        scriptedBattle = false;
        if (soundEnabled) {
            battleMusic.stop();
        }
    }

    /**
     * Drawn in state 6 (basic attack): runs the loaded attack script each frame and raises
     * actionTimer to 1 when the script ends.
     */
    private final void waitKeyStep() {
        if (actionTimer == 0 && runAnimScript()) {
            actionTimer++;
        }
    }

    /**
     * Update side of state 6: once the script has ended, moves to state 124 and runs the first
     * animateAttack frame at once.
     */
    private final void completeStep() {
        if (actionTimer == 1) {
            actionTimer = 0;
            animScriptPos = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    /**
     * State 12: the skill list with a refusal box, shown when the skill costs more than the hero's
     * column 1.
     */
    private final void drawCannotUse() {
        drawBattleSkillList();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.fillRect(32, 50, 64, 28);
        graphics.setColor(2359308);
        graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 40, 58, 0);
    }

    /**
     * State 11: the item list with a refusal box.
     */
    private final void drawCannotUseAlt() {
        drawItemMenu();
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.fillRect(32, 50, 64, 28);
        graphics.setColor(2359308);
        graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 40, 58, 0);
    }

    /**
     * Battle frame: clears to black, then draws the enemies, the overlays that sit under the
     * heroes, the heroes, and the overlays on top.
     */
    private final void renderFrame() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawEnemyUnits();
        renderBattleOverlay();
        drawPlayerUnits();
        renderOverlay();
    }

    /**
     * Exactly one of this method and renderBattleOverlay drives waitForInput in state 7 each
     * frame: renderBattleOverlay does it before the units are drawn outside the enemy phase when
     * the unit kind is neither 11 nor 16; this method does it after the units in every other case.
     */
    private final void renderOverlay() {
        switch (currentState) {
            case 3:
                drawBattleSkillList();
                return;
            case 4:
                drawItemMenu();
                return;
            case 7:
            case 21:
                if (!enemyPhase && actionParams[selectedUnit][0] != 11 && actionParams[selectedUnit][0] != 16) {
                    break;
                }
                waitForInput();
                return;
            case 8:
                tickCounter();
                return;
            case 11:
                drawCannotUseAlt();
                return;
            case 12:
                drawCannotUse();
                return;
            case 13:
            case 15:
                drawMenuPanel();
                return;
            case 14:
                drawBattleSkillInfo();
                return;
            case 16:
                drawItemInfo();
                return;
            case 122:
                drawEscapeSuccess();
                return;
            case 123:
                drawEscapeFail();
                break;
            case 124:
                drawEffectValues();
                return;
            case 126:
                drawDefeatMessage();
                return;
            case 127:
                drawVictoryPanel();
                return;
            default:
                break;
        }
    }

    /**
     * Overlays drawn between the enemies and the heroes: the action menu, target cursors and the
     * attack script of state 6.
     */
    private final void renderBattleOverlay() {
        switch (currentState) {
            case 1:
                drawActionMenu();
                return;
            case 2:
                drawSelectedSprite();
                return;
            case 6:
                waitKeyStep();
                return;
            case 7:
                if (!enemyPhase && actionParams[selectedUnit][0] != 11) {
                    if (actionParams[selectedUnit][0] == 16) {
                        return;
                    }
                    waitForInput();
                    return;
                }
                break;
            case 9:
                drawSideSprites();
                return;
            case 10:
                drawActiveSprite();
                break;
            default:
                break;
        }
    }

    /**
     * State 21 update for one enemy, in actionTimer phases: 0 loads the enemy's own animation (4 +
     * type), 1 runs it, 2 loads the skill animation, 3 runs it and 4 starts the damage number.
     * Phases 1 and 3 advance in waitForInput, called from drawing; enemy type 1 uses script 5.
     */
    private final void stepEnemyAction() {
        if (actionTimer == 0) {
            actionTimer++;
            animScriptPos = 0;
            loadAnimFrames(4 + enemyStats[selectedUnit][3]);
            return;
        }
        if (actionTimer == 2) {
            actionTimer++;
            animScriptPos = 0;
            loadAnimFrames(actionParams[selectedUnit][0]);
            return;
        }
        if (actionTimer == 4) {
            actionTimer = 0;
            animScriptPos = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    private static int getEnemyExp(int index) {
        return new int[]{15, 100, 30, 80, 250}[index];
    }

    private final void drawDefeatMessage() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16711680);
        graphics.drawString("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c", 0, 76, 0);
        graphics.drawString("\u8bf7\u5927\u4fa0\u91cd\u65b0\u6765\u8fc7\uff01", 0, 93, 0);
    }

    /**
     * State 14: the skill list with the description of the chosen skill.
     */
    private final void drawBattleSkillInfo() {
        drawBattleSkillList();
        graphics.setColor(13149293);
        graphics.fillRect(0, 76, 128, 52);
        graphics.setColor(2359308);
        graphics.drawRect(0, 76, 128, 52);
        infoText = getSkillInfo(selectedUnit, skillChoice[selectedUnit][0]);
        drawWrappedText();
    }

    /**
     * Starts a battle: field music stops, the enemies are chosen, heroes are placed and state 0
     * waits for the first key.
     */
    private final void setupBattle(int firstEnemy, int secondEnemy) {
        if (soundEnabled) {
            bgMusic.stop();
        }
        // Each roll is seeded from the clock times a different factor, so the three rolls in one
        // call can differ; this one is 0 to 10.
        int roll = randomInt(10, System.currentTimeMillis() * 1000L);
        // firstEnemy -1 picks enemies from the chapter. A roll below 5 (below 10 in chapter 10) gives
        // a single enemy, otherwise two. Chapters with no case here leave enemyStats unchanged.
        if (firstEnemy == -1) {
            switch (chapter2) {
                case 4:
                case 5:
                case 11:
                    if (roll < 5) {
                        setupBattleSlots(0, -1);
                        break;
                    }
                    setupBattleSlots(0, 0);
                    break;
                case 6:
                case 7:
                case 8:
                    {
                        // In chapters 6-8 each slot is independently type 0 or type 2.
                        int rollA = randomInt(100, System.currentTimeMillis() * 100L);
                        int rollB = randomInt(100, System.currentTimeMillis() * 10L);
                        int firstSlot;
                        if (rollA < 50) {
                            firstSlot = 0;
                        } else {
                            firstSlot = 2;
                        }
                        int secondSlot;
                        if (rollB < 50) {
                            secondSlot = 2;
                        } else {
                            secondSlot = 0;
                        }
                        if (roll < 5) {
                            setupBattleSlots(firstSlot, -1);
                            break;
                        }
                        setupBattleSlots(firstSlot, secondSlot);
                        break;
                    }
                case 10:
                    if (roll < 10) {
                        setupBattleSlots(0, -1);
                        break;
                    }
                    setupBattleSlots(0, 0);
                    break;
                case 12:
                case 13:
                case 14:
                    {
                        // In chapters 12-14 each slot is type 2 or type 3.
                        int rollA = randomInt(100, System.currentTimeMillis() * 100L);
                        int rollB = randomInt(100, System.currentTimeMillis() * 10L);
                        int firstSlot;
                        if (rollA < 50) {
                            firstSlot = 3;
                        } else {
                            firstSlot = 2;
                        }
                        int secondSlot;
                        if (rollB < 50) {
                            secondSlot = 2;
                        } else {
                            secondSlot = 3;
                        }
                        if (roll < 5) {
                            setupBattleSlots(firstSlot, -1);
                            break;
                        }
                        setupBattleSlots(firstSlot, secondSlot);
                        break;
                    }
                default:
                    break;
            }
        } else {
            setupBattleSlots(firstEnemy, secondEnemy);
            // On the second scripted battle with firstEnemy 4, slot 0 starts with 83 HP in [4]
            // instead of getEnemyMaxHp.
            if (firstEnemy == 4) {
                enemy4Battles++;
                if (enemy4Battles == 2) {
                    enemyStats[0][4] = 83;
                }
            }
            scriptedBattle = true;
        }
        initHeroPositions();
        currentState = 0;
        nextState = 0;
        enemyPhase = false;
    }

    /**
     * Advances the odd phases (1 and 3) of the actionTimer sequences run by stepEnemyAction and
     * stepHeroSkill; each phase moves on only once runAnimScript returns true.
     */
    private final void waitForInput() {
        if (actionTimer == 1) {
            if (runAnimScript()) {
                actionTimer++;
                return;
            }
        } else if (actionTimer == 3 && runAnimScript()) {
            actionTimer = 4;
        }
    }

    /**
     * State 7 update for a hero's skill, in the same phases as stepEnemyAction: script
     * selectedUnit + 2 is the hero's own move and chosenActions[...][2] the skill effect.
     */
    private final void stepHeroSkill() {
        if (actionTimer == 0) {
            actionTimer++;
            animScriptPos = 0;
            loadAnimFrames(selectedUnit + 2);
            return;
        }
        if (actionTimer == 2) {
            actionTimer++;
            animScriptPos = 0;
            loadAnimFrames(chosenActions[selectedUnit][2]);
            return;
        }
        if (actionTimer == 4) {
            actionTimer = 0;
            animScriptPos = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

	/**
	 * The four battle commands sit in a cross: UP picks 0, LEFT 1, RIGHT 2 and DOWN 3, matching
	 * the circles drawn by drawActionMenu.
	 */
	private final void syncMenuIndex() {
        if (gameAction == 1) {
            menuIndex = 0;
        } else if (gameAction == 6) {
            menuIndex = 3;
        } else if (gameAction == 2) {
            menuIndex = 1;
        } else if (gameAction == 5) {
            menuIndex = 2;
        }
    }

    private static int getEnemyGold(int tier) {
        return new int[]{20, 200, 40, 120, 500}[tier];
    }

    /**
     * Draws each enemy that exists, has HP and has a frame, with an HP bar 6 px above the frame.
     */
    private final void drawEnemyUnits() {
        for (int i = 0; i < 2; ++i) {
            if (enemyStats[i][3] != -1 && enemyStats[i][4] >= 1 && enemyStats[i][2] != -1) {
                loadFrame(enemyStats[i][3], enemyStats[i][2]);
                // frameInfo[0] and [1] shift the frame from its centred position; [2] and [3] pick
                // its source rectangle.
                int drawX = enemyStats[i][0] - frameInfo[4] / 2 + frameInfo[0];
                int drawY = enemyStats[i][1] - frameInfo[5] / 2 + frameInfo[1];
                graphics.setClip(drawX, drawY, frameInfo[4], frameInfo[5]);
               graphics.drawImage(unitImages[enemyStats[i][3]], drawX - frameInfo[2], drawY - frameInfo[3], 0);
               drawStatusBar(enemyStats[i][0] - 12, drawY - 6, 0, enemyStats[i][4], enemyStats[i][5], 24, 6);
            }
        }
    }

    /**
     * Draws value right to left from the digit strip in unitImages[14], 6-px cells placed 7 px
     * apart; 305 puts 5 at x, 0 at x - 7 and 3 at x - 14. Callers pass a non-negative value.
     */
    private final void drawDigits(int value, int x, int y, int signMark) {
        int count = 0;
        do {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - value % 10 * 6 - count * 7, y, 0);
            ++count;
        } while ((value /= 10) != 0);
        // After the last digit, signMark 2 draws strip cell 11 and signMark 1 draws cell 10, one step
        // left of the leading digit. signMark 0 draws nothing extra. drawEffectValues passes 2 for
        // positive values and 1 otherwise.
        if (signMark == 2) {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - 72 + 6 - count * 7, y, 0);
        } else if (signMark == 1) {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - 60 - 0 - count * 7, y, 0);
        }
    }

    /**
     * Drawn in state 8 (item use): runs the item script and raises actionTimer when it ends, which
     * resetPhase waits for.
     */
    private final void tickCounter() {
        if (runAnimScript()) {
            ++actionTimer;
        }
    }

    /**
     * State 16: item list with the description of the entry under the cursor.
     */
    private final void drawItemInfo() {
        drawItemMenu();
        graphics.setColor(13149293);
        graphics.fillRect(0, 76, 128, 52);
        graphics.setColor(2359308);
        graphics.drawRect(0, 76, 128, 52);
        infoText = getItemInfo(itemIds[cursor]);
        drawWrappedText();
    }

    /**
     * State 8 update: once the item script has ended, the number animation starts.
     */
    private final void resetPhase() {
        if (actionTimer == 1) {
            actionTimer = 0;
            animScriptPos = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    /**
     * Drops all battle sheets when battle mode is left.
     */
    private final void clearImageCache() {
        for (int i = 0; i < 16; ++i) {
           unitImages[i] = null;
        }
    }

    /**
     * Loads battle sheets from pack 3 (img_1): the sheet of each enemy type present, stored at the
     * index equal to its type, and sheets 5-15. The enemy loop stops at the first empty slot.
     */
    private final void loadSpriteImages() {
        loadImages(3);
        for (int i = 0; i < 2 && enemyStats[i][3] != -1; ++i) {
           unitImages[enemyStats[i][3]] = loadImage(enemyStats[i][3]);
        }
        for (int i = 5; i < 16; ++i) {
           unitImages[i] = loadImage(i);
        }
        releaseResources();
    }

	// Draws the value of the current action over its target(s)
	private final void drawEffectValues() {
		// The number is drawn as an absolute value, with sign glyph 2 for a positive (healing)
		// amount and 1 otherwise.
		int signMark = effectValue[2] > 0 ? 2 : 1;
		int value = effectValue[2] > 0 ? effectValue[2] : -effectValue[2];
		// Attacks (6) and items (8) show one number at effectValue; skills (7) depend on scope and
		// side.
		if (chosenActions[selectedUnit][0] != 6 && chosenActions[selectedUnit][0] != 8) {
			if (chosenActions[selectedUnit][0] == 7) {
				if (actionParams[selectedUnit][1] == 0) {
					drawDigits(value, effectValue[0], effectValue[1], signMark);
					return;
				}
				if (!enemyPhase) {
					if (actionParams[selectedUnit][2] == 0) {
						// A damage skill on all targets repeats the number over each living enemy,
						// at the shared height in effectValue[1].
						for (int i = 0; i < 2; i++) {
							if (enemyStats[i][4] >= 1) {
								drawDigits(value, enemyStats[i][0], effectValue[1], signMark);
							}
						}
						return;
					}
					for (int i = 0; i < 2; i++) {
						if (playerStats[i][0] >= 1) {
							drawDigits(value, allyUnits[i][0], effectValue[1], signMark);
						}
					}
					return;
				}
				for (int i = 0; i < 2; i++) {
					if (playerStats[i][0] >= 1) {
						drawDigits(value, allyUnits[i][0], effectValue[1], signMark);
					}
				}
			}
			return;
		}
		drawDigits(value, effectValue[0], effectValue[1], signMark);
	}

	/**
	 * State 124 over five frames: the first call works out the amount, each call lifts the number
	 * 4 px, and the fifth applies the amount and hands over to the next unit.
	 */
	private final void animateAttack() {
		if (!enemyPhase) {
			if (actionTimer == 0) {
				if (chosenActions[selectedUnit][0] == 6) {
					effectValue[0] = enemyStats[chosenActions[selectedUnit][1]][0];
					effectValue[1] = enemyStats[chosenActions[selectedUnit][1]][1] - 10;
					// Basic attack damage is column 2 times 75 to 100 percent: attack 50 with a
					// roll of 10 gives 50 * 85 / 100 = 42, stored as -42.
					effectValue[2] = 0 - playerStats[selectedUnit][2] * (75 + randomInt(25, System.currentTimeMillis())) / 100;
				} else if (chosenActions[selectedUnit][0] == 7) {
					if (actionParams[selectedUnit][2] == 0) {
						effectValue[0] = enemyStats[chosenActions[selectedUnit][1]][0];
						effectValue[1] = enemyStats[chosenActions[selectedUnit][1]][1] - 10;
						effectValue[2] = -actionParams[selectedUnit][3];
					} else {
						effectValue[0] = allyUnits[chosenActions[selectedUnit][1]][0];
						effectValue[1] = allyUnits[chosenActions[selectedUnit][1]][1] - 10;
						effectValue[2] = actionParams[selectedUnit][3];
					}
				} else if (chosenActions[selectedUnit][0] == 8) {
					effectValue[0] = allyUnits[chosenActions[selectedUnit][1]][0];
					effectValue[1] = allyUnits[chosenActions[selectedUnit][1]][1] - 10;
					// getItemEffect packs the effect: bits 8-15 pick the playerStats column and the
					// low byte is the amount. Only the amount is shown.
					effectValue[2] = getItemEffect(itemChoice[selectedUnit][0]) & 0xFF;
				}
			}
			++actionTimer;
			effectValue[1] -= 4;
			if (actionTimer == 5) {
				if (chosenActions[selectedUnit][0] == 6) {
					enemyStats[chosenActions[selectedUnit][1]][4] += effectValue[2];
				} else if (chosenActions[selectedUnit][0] == 7) {
					// The skill's cost is paid from column 1 when the effect lands.
					playerStats[selectedUnit][1] -= actionParams[selectedUnit][4];
					// A non-zero side heals heroes up to their caps in column 6; side 0 damages
					// enemies.
					if (actionParams[selectedUnit][2] != 0) {
						if (actionParams[selectedUnit][1] == 0) {
							final int target = chosenActions[selectedUnit][1];
							playerStats[target][0] += effectValue[2];
							playerStats[target][0] = playerStats[target][0] > playerStats[target][6] ? playerStats[target][6] : playerStats[target][0];
						} else {
							for (int i = 0; i < 2; ++i) {
								if (playerStats[i][0] >= 1) {
									playerStats[i][0] += effectValue[2];
									playerStats[i][0] = playerStats[i][0] > playerStats[i][6] ? playerStats[i][6] : playerStats[i][0];
								}
							}
						}
					} else if (actionParams[selectedUnit][1] != 0) {
						for (int i = 0; i < 2; ++i) {
							enemyStats[i][4] += effectValue[2];
						}
					} else {
						enemyStats[chosenActions[selectedUnit][1]][4] += effectValue[2];
					}
				} else if (chosenActions[selectedUnit][0] == 8) {
					int effect = getItemEffect(itemChoice[selectedUnit][0]);
					int target = chosenActions[selectedUnit][1];
					// Item 4 also resets the target's frame to 0. Setting selectedUnit to 1 makes
					// startPlayerTurn move past hero 1, so no further hero acts this round.
					if (itemChoice[selectedUnit][0] == 4) {
						allyUnits[target][2] = 0;
						selectedUnit = 1;
					}
					// The item's packed effect adds its amount to the chosen column, and both
					// current values are then clamped to their caps.
					playerStats[target][effect >> 8 & 0xFF] += (effect & 0xFF);
					playerStats[target][0] = playerStats[target][0] > playerStats[target][6] ? playerStats[target][6] : playerStats[target][0];
					playerStats[target][1] = playerStats[target][1] > playerStats[target][7] ? playerStats[target][7] : playerStats[target][1];
				}
				startPlayerTurn();
			}
		} else {
			if (actionTimer == 0) {
				effectValue[0] = allyUnits[chosenActions[selectedUnit][1]][0];
				effectValue[1] = allyUnits[chosenActions[selectedUnit][1]][1];
				// Enemy damage is power*power / defence, with power = skill damage + 2 * target column 9.
				// For skill 10, column 9 = 3 and defence 8: power = 16 and 256/8 = 32, stored as -32.
				// Column 3 of the target must be non-zero.
				int power = actionParams[selectedUnit][3] + playerStats[chosenActions[selectedUnit][1]][9] * 2;
				effectValue[2] = -power * power / playerStats[chosenActions[selectedUnit][1]][3];
			}
			++actionTimer;
			effectValue[1] -= 4;
			if (actionTimer == 5) {
				if (actionParams[selectedUnit][1] != 0) {
					for (int i = 0; i < 2; ++i) {
						playerStats[i][0] += effectValue[2];
					}
				} else {
					playerStats[chosenActions[selectedUnit][1]][0] += effectValue[2];
				}
				// Heroes at or below 0 are pinned to 0 and shown with frame 4.
				for (int i = 0; i < 2; ++i) {
					if (playerStats[i][0] < 1) {
						playerStats[i][0] = 0;
						allyUnits[i][2] = 4;
					}
				}
				nextEnemyAction();
			}
		}
	}

	private final void drawPlayerUnits() {
		for (int i = 0; i < 2; ++i) {
			// Unit 1 is drawn only while partnerJoined is set and partnerAway is not. Unit 0 is
			// drawn whenever it has a frame.
			if (allyUnits[i][2] != -1 && (!partnerAway && partnerJoined || i != 1)) {
				loadFrame(10 + i, allyUnits[i][2]);
				int drawX = allyUnits[i][0] - frameInfo[4] / 2 + frameInfo[0];
				int drawY = allyUnits[i][1] - frameInfo[5] / 2 + frameInfo[1];
				graphics.setClip(drawX, drawY, frameInfo[4], frameInfo[5]);
				graphics.drawImage(unitImages[10 + i], drawX - frameInfo[2], drawY - frameInfo[3], 0);
				// The acting hero's bars are hidden during the attack script of state 6.
				if (selectedUnit != i || currentState != 6) {
					drawStatusBar(allyUnits[i][0] - 12, drawY - 6, 0, playerStats[i][0], playerStats[i][6], 24, 6);
					drawStatusBar(allyUnits[i][0] - 12, drawY, 1, playerStats[i][1], playerStats[i][7], 24, 6);
				}
			}
		}
	}

	/**
	 * Battle mode update: dispatches on currentState, then starts the battle tune again whenever
	 * its Sound state reads 1.
	 */
	private final void updateBattle() {
		switch (currentState) {
			case 5:
				rollEscape();
				break;
			case 6:
				completeStep();
				break;
			case 7:
				stepHeroSkill();
				break;
			case 8:
				resetPhase();
				break;
			case 21:
				stepEnemyAction();
				break;
			case 124:
				animateAttack();
				break;
			case 125:
				setupEnemyAttacks();
				break;
			case 128:
				returnToMapFromBattle();
				break;
			case 129:
				returnToMenuFromBattle();
				break;
		}
        if (soundEnabled && battleMusic.getState() == 1) {
            battleMusic.play(0);
        }
	}

	private final void drawVictoryPanel() {
		int levelUps = 0;
		int bit = 0;
		// Counts the set bits among the low two of levelUpMask. The panel grows 12 px per level-up
		// line, so mask 3 gives height 37 + 24 = 61.
		do {
			levelUps += (levelUpMask >> bit & 0x1);
		} while (++bit != 2);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(13149293);
		graphics.fillRect(24, 24, 81, 37 + levelUps * 12);
		graphics.setColor(0);
		graphics.drawRect(23, 23, 82, 38 + levelUps * 12);
		graphics.drawString("\u6218\u6597\u80dc\u5229", 40, 24, 0);
		graphics.drawString("\u83b7\u5f97\u91d1\u94b1", 24, 36, 0);
		graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", 24, 48, 0);
		drawDigits(goldGain, 94, 40, 0);
		drawDigits(expGain, 94, 52, 0);
		int row = 0;
		int unit = 0;
		final String[] levelUpLines = {"\u695a\u8273\u6f6e\u5df2\u5347\u7ea7", "\u4f55\u96e8\u99a8\u5df2\u5347\u7ea7"};
		do {
			// Bit unit selects line unit of levelUpLines. Lines are packed upward with row, so a
			// lone bit 1 still prints on the first row.
			if ((levelUpMask >> unit & 0x1) == 1) {
				graphics.setClip(24, 60 + row * 12, 72, 12);
				graphics.drawString(levelUpLines[unit], 24, 60 + row * 12, 0);
				++row;
			}
		} while (++unit != 2);
	}

	/**
	 * A step counts only when the hero stands exactly on the tile grid (x a multiple of 16 and
	 * feet y + 12 a multiple of 16) at a spot other than the last counted one.
	 */
	private final void checkStepEncounter() {
		if (playerX % 16 == 0 && (playerY + 12) % 16 == 0 && (playerX != savedX || playerY != savedY)) {
			++encounterSteps;
			savedX = playerX;
			savedY = playerY;
			// Ten counted steps start a random battle (gameMode 4).
			if (encounterSteps >= 10) {
				gameMode = 4;
				// setupBattle(-1, ...) lets the chapter pick the enemies.
				setupBattle(-1, 0);
				runSceneActions(3, 4);
			}
		}
	}

	/**
	 * States 13 and 15: a two-entry use/view box over the skill or item list named by returnState.
	 */
	private final void drawMenuPanel() {
		switch (returnState) {
			case 3:
				drawBattleSkillList();
				break;
			case 4:
				drawItemMenu();
				break;
			default:
				break;
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(13149293);
		graphics.fillRect(44, 40, 40, 48);
		graphics.setColor(2359308);
		graphics.drawRect(44, 40, 40, 48);
		graphics.drawString("\u4f7f\u7528", 52, 48, 0);
		graphics.drawString("\u67e5\u770b", 52, 68, 0);
		graphics.drawRect(50, 46 + menuIndex * 20, 28, 15);
	}

	/**
	 * State 125: each living enemy picks a skill level with a percentage roll, copies the skill's
	 * id, scope and power, and targets hero roll % 2, or the other hero when that one is down.
	 * Then the first living enemy starts state 21.
	 */
	private final void setupEnemyAttacks() {
		int i = 0;
		for (i = 0; i < 2; i++) {
			if (enemyStats[i][4] >= 1) {
				final int roll = randomInt(99, System.currentTimeMillis() * 100L);
				final int enemyType = enemyStats[i][3];
				int skillSlot;
				for (skillSlot = 0; roll >= getEnemySkillChance(enemyType, skillSlot); ++skillSlot) {
				}
				actionParams[i][0] = getEnemySkill(enemyType, skillSlot);
				actionParams[i][1] = getEnemySkillScope(actionParams[i][0]);
				actionParams[i][2] = 0;
				actionParams[i][3] = getEnemySkillPower(enemyType, skillSlot);
				chosenActions[i][0] = 7;
				// A roll of 37 targets hero 1 if it has HP, otherwise hero 0.
				if (playerStats[roll % 2][0] > 0) {
					chosenActions[i][1] = roll % 2;
				} else {
					chosenActions[i][1] = (roll + 1) % 2;
				}
			}
		}
		for (i = 0; i < 2; i++) {
			if (enemyStats[i][4] > 0) {
				selectedUnit = i;
				break;
			}
		}
		nextState = currentState = 21;
		// animateAttack and drawEffectValues take their enemy branch while enemyPhase is set.
		enemyPhase = true;
	}

	/**
	 * Draws NPC icons at their tiles, 8 px above the tile top. Icon 255 is an NPC that is not
	 * drawn, and -1 ends the list.
	 */
	private final void drawTileMap() {
		graphics.setClip(0, 0, 128, 128);
		for (int i = 0; i < npcCount; i++) {
			if (npcTable[i][0] != 255) {
				if (npcTable[i][0] == -1) {
					break;
				}
				graphics.drawImage(icons[npcTable[i][0]], npcTable[i][1] * 16 - 320 + 128 + offsetX, npcTable[i][2] * 16 - 320 + 128 + offsetY - 8, 0);
			}
		}
	}

	/**
	 * Draws a 9-slice box from 16 px cells of boxImage. The corners are at strip offsets 0, 32,
	 * 48 and 80, the top and bottom edges at 16 and 64, the centre at 96, and the left and right
	 * edges at 112 and 128. w and h should be multiples of 16. At 32 or less only the corner cells
	 * are drawn.
	 */
	private void drawFrame(int x, int y, int w, int h) {
		int i = 0;
		int j = 0;
		final int cols = w / 16;
		final int rows = h / 16;
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(boxImage, x - 0, y, 0);
		if (w > 32) {
			i = 0;
			while (i < cols - 1) {
				graphics.setClip(x + 16 + i * 16, y, 16, 16);
				graphics.drawImage(boxImage, x + 16 + i * 16 - 16, y, 0);
				++i;
			}
		}
		graphics.setClip(x + w - 16, y, 16, 16);
		graphics.drawImage(boxImage, x + w - 16 - 32, y, 0);
		if (h > 32) {
			i = 0;
			while (i < rows - 1) {
				graphics.setClip(x, y + 16 + i * 16, 16, 16);
				graphics.drawImage(boxImage, x - 112, y + 16 + i * 16, 0);
				if (w > 32) {
					j = 0;
					while (j < cols - 1) {
						graphics.setClip(x + 16 + j * 16, y + 16 + i * 16, 16, 16);
						graphics.drawImage(boxImage, x + 16 + j * 16 - 96, y + 16 + i * 16, 0);
						++j;
					}
				}
				graphics.setClip(x + w - 16, y + 16 + i * 16, 16, 16);
				graphics.drawImage(boxImage, x + w - 16 - 128, y + 16 + i * 16, 0);
				++i;
			}
		}
		graphics.setClip(x, y + h - 16, 16, 16);
		graphics.drawImage(boxImage, x - 48, y + h - 16, 0);
		if (w > 32) {
			i = 0;
			while (i < cols - 1) {
				graphics.setClip(x + 16 + i * 16, y + h - 16, 16, 16);
				graphics.drawImage(boxImage, x + 16 + i * 16 - 64, y + h - 16, 0);
				++i;
			}
		}
		graphics.setClip(x + w - 16, y + h - 16, 16, 16);
		graphics.drawImage(boxImage, x + w - 16 - 80, y + h - 16, 0);
	}

	/**
	 * Drops the shared pack buffers; loadImage and loadMapFromRom work only between a loadImages
	 * or loadResource call and this one.
	 */
	private static void releaseResources() {
		resourceData = null;
		imageIndex = null;
		System.gc();
	}

	/**
	 * State 140 update: pages the NPC text, then moves to the state stored in the NPC's row.
	 */
	private final void finishNpcDialog() {
       wrapText();
        if (advancePending) {
            advancePending = false;
            nextState = currentState = npcTable[activeNpc][5];
            // Trade panels 35 and 44 get three options (0-2) and panels 53 and 136 two (0-1); the
            // last option closes the panel in handleSubmenuKey.
            if (currentState == 35 || currentState == 44) {
                actionType = 0;
                actionSubtype = 2;
            } else if (currentState == 53 || currentState == 136) {
                actionType = 0;
                actionSubtype = 1;
            }
            // Talking to the NPC with icon 3 in chapter 2 after hasWeapon is set opens exit 0 and
            // moves NPC row 0 to dialogue 16.
            if (npcTable[activeNpc][0] == 3 && chapter2 == 2 && hasWeapon) {
                exitToStage11Open = true;
                objectTable[0][0] = 1;
                npcTable[0][4] = 16;
            }
        }
    }

	/**
	 * Drops the field-only UI images while battle, menu or credits mode runs.
	 */
	private final void releaseUiImages() {
		digitsImage = null;
		boxImage = null;
		playerImage = null;
		portraitImage = null;
		arrowImage = null;
		partnerImage = null;
	}

	/**
	 * Loads the field UI images from resource "c"; they must all be read before releaseResources
	 * clears the buffers.
	 */
	private final void loadUiImages() {
		loadResource("c");
		digitsImage = loadImage(4);
		boxImage = loadImage(0);
		playerImage = loadImage(2);
		portraitImage = loadImage(1);
		partnerImage = loadImage(3);
		arrowImage = loadImage(5);
		releaseResources();
	}

	/**
	 * Draws the field menus, shops and dialogs over the map, chosen by currentState.
	 */
	private final void drawMapOverlay() {
		switch (currentState) {
			case 15: {
				drawSoundMenu();
				break;
			}
			case 16: {
				drawHelpScreen();
				break;
			}
			case 20: {
				drawFieldMenu();
				break;
			}
			case 21: {
				drawCharacterPanel();
				break;
			}
			case 22: {
				drawFieldSkillList();
				break;
			}
			case 23: {
				drawFieldEquipList();
				break;
			}
			case 24: {
				drawFieldItemList();
				break;
			}
			case 25: {
				drawGameMenu();
				break;
			}
			case 26: {
				drawFieldUseViewMenu();
				break;
			}
			case 27: {
				drawStatusPanels();
				break;
			}
			case 28: {
				drawFieldSkillInfo();
				break;
			}
			case 29: {
				drawFieldEquipInfo();
				break;
			}
			case 30: {
				drawFieldItemInfo();
				break;
			}
			case 34: {
				drawUnavailableMsg();
				break;
			}
			case 35:
			case 44:
			case 53: {
				drawTradePanel();
				break;
			}
			case 38:
			case 41: {
				drawItemShopList();
				break;
			}
			case 39:
			case 42: {
				drawItemShopInfo();
				break;
			}
			case 40:
			case 43: {
				drawItemShopDialog();
				break;
			}
			case 47:
			case 50: {
				drawEquipShopList();
				break;
			}
			case 48:
			case 51: {
				drawQuantityPanel();
				break;
			}
			case 49:
			case 52: {
				drawEquipShopDialog();
				break;
			}
			case 55: {
				drawInnDialog();
				break;
			}
			case 56: {
				drawInnFade();
				break;
			}
			case 57: {
				drawFieldMessage();
				break;
			}
			case 58: {
				drawFade();
				break;
			}
			case 60: {
				drawEmptyRecord();
				break;
			}
			case 136: {
				drawYesNoPanel();
				break;
			}
			case 138: {
				drawDeliveryDialog();
				break;
			}
			case 140: {
				drawNpcDialog();
				break;
			}
			case 141: {
				drawSaveSuccess();
				break;
			}
			case 142: {
				showStorageError();
				break;
			}
		}
	}

	/**
	 * Calls the release method of the current chapter, then asks for garbage collection.
	 */
	private final void releaseLevel() {
		switch (chapter2) {
			case 1: {
				releaseStage1();
				break;
			}
			case 2: {
				releaseStage2();
				break;
			}
			case 3: {
				releaseStage3();
				break;
			}
			case 4: {
				releaseStage4();
				break;
			}
			case 5: {
				releaseStage5();
				break;
			}
			case 6: {
				releaseStage6();
				break;
			}
			case 7: {
				releaseStage7();
				break;
			}
			case 8: {
				releaseStage8();
				break;
			}
			case 9: {
				releaseStage9();
				break;
			}
			case 10: {
				releaseStage10();
				break;
			}
			case 11: {
				releaseStage11();
				break;
			}
			case 12: {
				releaseStage12();
				break;
			}
			case 13: {
				releaseStage13();
				break;
			}
			case 14: {
				releaseStage14();
				break;
			}
			case 15: {
				releaseStage15();
				break;
			}
			case 16: {
				releaseStage16();
				break;
			}
		}
		System.gc();
	}

	/**
	 * Reads the chapter from scriptTimer, copies its 20x20 tile map from resource "map" (entry
	 * chapter - 1), runs the stage loader, and checks whether the chapter needs unlocking.
	 */
	private final void loadLevel() {
		chapter2 = scriptTimer >> 16;//关卡
		loadResource("map");
		loadMapFromRom(chapter2 - 1);
		releaseResources();
		switch (chapter2) {
			case 1: {
				loadStage1();
				break;
			}
			case 2: {
				loadStage2();
				break;
			}
			case 3: {
				loadStage3();
				break;
			}
			case 4: {
				loadStage4();
				break;
			}
			case 5: {
				loadStage5();
				break;
			}
			case 6: {
				loadStage6();
				break;
			}
			case 7: {
				loadStage7();
				break;
			}
			case 8: {
				loadStage8();
				break;
			}
			case 9: {
				loadStage9();
				break;
			}
			case 10: {
				loadStage10();
				break;
			}
			case 11: {
				loadStage11();
				break;
			}
			case 12: {
				loadStage12();
				break;
			}
			case 13: {
				loadStage13();
				break;
			}
			case 14: {
				loadStage14();
				break;
			}
			case 15: {
				loadStage15();
				break;
			}
			case 16: {
				loadStage16();
				break;
			}
		}
		checkUnlock();
	}

	/**
	 * Field update when no script runs: state-specific work first, then triggers, moving actors
	 * and random encounters.
	 */
	private final void updateLogic() {
		switch (currentState) {
			case 12: {
				returnToMainMenu();
				break;
			}
			case 13: {
				trySaveGame();
				break;
			}
			case 14: {
				continueGame();
				break;
			}
			case 31: {
				useFieldItem();
				break;
			}
			case 32: {
				equipItem();
				break;
			}
			case 33: {
				useFieldItem();
				break;
			}
			case 36: {
				buildBuyList();
				break;
			}
			case 37: {
				buildSellList();
				break;
			}
			case 40: {
				buyItem();
				break;
			}
			case 43: {
				sellItem();
				break;
			}
			case 45: {
				buildEquipBuyList();
				break;
			}
			case 46: {
				buildEquipSellList();
				break;
			}
			case 49: {
				buyEquipment();
				break;
			}
			case 52: {
				sellEquipment();
				break;
			}
			case 54: {
				restAtInn();
				break;
			}
			case 55: {
				finishInnDialog();
				break;
			}
			case 56: {
				finishInnRest();
				break;
			}
			case 57: {
				finishFieldMessage();
				break;
			}
			case 58: {
				updateMapTransition();
				break;
			}
			case 59: {
				openMapPassage();
				break;
			}
			case 137: {
				acceptDelivery();
				break;
			}
			case 138: {
				finishDeliveryDialog();
				break;
			}
			case 139: {
				completeDelivery();
				break;
			}
			case 140: {
				finishNpcDialog();
				break;
			}
			case 153: {
				// The player position is copied into focusX and focusY, and passed on to
				// computeScrollOffset and setViewBounds.
				final int px = playerX;
				this.focusX = px;
				int py = playerY;
				this.focusY = py;
				computeScrollOffset(px, py);
				setViewBounds(px, py);
				updateByMode();
				checkExits();
				break;
			}
		}
		checkScriptTriggers();
		// Chapter 9 has floor switches that updateDoorTiles checks every frame.
		if (chapter2 == 9) {
			updateDoorTiles();
		}
		updateUnitMoves();
		// Random encounters happen in chapters 4 to 14 except chapter 9.
		if (3 < chapter2 && chapter2 < 15 && chapter2 != 9) {
			checkStepEncounter();
		}
	}

	/**
	 * The filled circle marks entry 0 or 1 of menuIndex.
	 */
	private final void drawSoundMenu() {// 声音开关菜单
		drawFrame(0, 0, 64, 64);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.drawString("声音设定", 8, 8, 0);
		this.graphics.drawString("开", 32, 32, 0);
		this.graphics.drawString("关", 32, 44, 0);
		this.graphics.fillArc(20, 32 + this.menuIndex * 12, 12, 12, 0, 360);

	}

	/**
	 * State 20: five entries 16 px apart; handleNavigate maps them to states 21-25.
	 */
	private final void drawFieldMenu() {// 状态菜单
		drawFrame(0, 0, 40, 96);
		this.graphics.setClip(0, 0, 128, 128);
		String[] labels = new String[] { "状态", "法术", "装备", "物品", "系统" };

		for (int index = 0; index < 5; ++index) {
			this.graphics.drawString(labels[index], 8, 8 + index * 16, 0);
		}

		this.graphics.setColor(2359308);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.drawRect(6, 6 + this.menuIndex * 16, 27, 16);
	}

	private final void drawCredits() {
		this.graphics.setColor(0);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.fillRect(0, 0, 128, 128);
		String[] lines = new String[] { "发行公司", "示例发行商", "", "开发公司", "示例开发组", "", "艺术总监", "ann",
				"", "技术总监", "bob", "kim", "", "策划", "张三", "", "美工", "max" };
		// Scrolls up by 2 + scrollBoost px per frame. The 18 lines are 20 px apart, so the last
		// one starts 340 px below the first. At 488 the last line sits at y = -20, fully off
		// screen, and the scroll restarts.
		this.actionTimer += 2 + this.scrollBoost;
		this.graphics.setColor(65535);

		for (int index = 0; index < 18; ++index) {
			this.graphics.drawString(lines[index], 128 - this.font.stringWidth(
					lines[index]) >> 1,
					128 - this.actionTimer + index * 20, 0);
		}

		if (this.actionTimer > 488) {
			this.actionTimer = 0;
		}

		this.graphics.setColor(0);
		this.graphics.fillRect(0, 111, 128, 17);
		this.graphics.setColor(65535);
		this.graphics.drawString("跳过", 0, 111, 0);
	}


	private final void resetScroll() {
		this.actionTimer = 0;
		this.selectedUnit = 0;
	}

	/**
	 * Credits mode update: keeps the tune playing and returns to the main menu once
	 * handleCreditsKey sets state 12.
	 */
	private final void updateMusic() {
		if (this.soundEnabled && this.bgMusic.getState() == 1) {
			this.bgMusic.play(0);
		}

		if (this.currentState == 12) {
			this.gameMode = 2;
			this.runSceneActions(5, 2);
		}

	}

	// Computes the range of visible map tiles around the given position
	private final void setViewBounds(int px, int py) {
		// The visible range is 10 tiles, 8 on screen plus one spare each side, clamped to 0..20.
		// When offsetX is above 0 the map is pinned at its left edge and the range counts forward
		// from the hero; otherwise it counts back. For px 0 the tile is 12 and offsetX is 64,
		// giving columns 7 to 17.
		if (this.offsetX > 0) {
			this.viewColStart = (px + 192) / 16 - 4 - 1 > 0 ? (px + 192) / 16 - 4 - 1
					: 0;
			this.viewColEnd = this.viewColStart + 8 + 2 < 20 ? this.viewColStart + 8 + 2 : 20;
		} else {
			this.viewColEnd = (px + 192) / 16 + 4 + 1 < 20 ? (px + 192) / 16 + 4 + 1
					: 20;
			this.viewColStart = this.viewColEnd - 8 - 2 > 0 ? this.viewColEnd - 8 - 2 : 0;
		}

		// Rows follow the same rule with py and offsetY.
		if (this.offsetY > 0) {
			this.viewRowStart = (py + 192) / 16 - 4 - 1 > 0 ? (py + 192) / 16 - 4 - 1
					: 0;
			this.viewRowEnd = this.viewRowStart + 8 + 2 < 20 ? this.viewRowStart + 8 + 2
					: 20;
		} else {
			this.viewRowEnd = (py + 192) / 16 + 4 + 1 < 20 ? (py + 192) / 16 + 4 + 1
					: 20;
			this.viewRowStart = this.viewRowEnd - 8 - 2 > 0 ? this.viewRowEnd - 8 - 2
					: 0;
		}

	}

	/**
	 * Reads record 1 of "img_1" for pack 3 and of "img_0" for any other pack. The index table
	 * comes first, then the image bytes go into resourceData. Any failure is swallowed, so the
	 * previously loaded pack stays in place.
	 */
	private final void loadImages(int pack) {
		try {
			String storeName = "img_0";
			if (pack == 3) {
				storeName = "img_1";
			}

			RecordStore store = RecordStore.openRecordStore(storeName, false);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(store
					.getRecord(1));
			DataInputStream dataStream = new DataInputStream(byteStream);
			readImageTable(dataStream);
			dataStream.read(resourceData);
			dataStream.close();
			store.closeRecordStore();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the hero at screen x 64 while the map allows it. Map pixels run from -192 to 128, so
	 * px 64 or more shows the right edge (offset 0) and px -128 or less the left edge (offset
	 * 192); for px 0 the offset is 64, placing the hero at screen x 64.
	 */
	private final void computeScrollOffset(int px, int py) {
		if (px >= 64) {
			this.offsetX = 0;
		} else if (px < 64 && px > -128) {
			this.offsetX = 64 - px;
		} else if (px <= -128) {
			this.offsetX = 192;
		}

		if (py >= 64) {
			this.offsetY = 0;
		} else if (py < 64 && py > -128) {
			this.offsetY = 64 - py;
		} else if (py <= -128) {
			this.offsetY = 192;
		}

	}

	// Wraps the stored chunk data with a PNG signature/IHDR header and an IEND trailer
	private static Image loadImage(int index) {
		Image image = null;
		byte[] header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72,
				68, 82};
		byte[] trailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		// imageIndex[index] gives the offset and length of the entry's chunk bytes in
		// resourceData; the fixed header and trailer complete the PNG around them.
		byte[] data = new byte[header.length + imageIndex[index][1] + trailer.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(resourceData, imageIndex[index][0], data, header.length,
				imageIndex[index][1]);
		System.arraycopy(trailer, 0, data, header.length + imageIndex[index][1],
				trailer.length);

		try {
			if (0 <= index && index < imageCount) {
				image = Image.createImage(data, 0, data.length);
				return image;
			} else {
				return image;
			}
		} catch (Exception e) {
			// A failing entry is printed and null is returned.
			System.out.println(index);
			e.printStackTrace();
			return image;
		}
	}

	/**
	 * Pack header: an int total size, a char entry count, then one char length per entry. Offsets
	 * are running sums, so lengths 100 and 40 give offsets 0 and 100; resourceData is sized here
	 * for the caller to fill.
	 */
	private static void readImageTable(DataInputStream stream) {
		try {
			int size = stream.readInt();
			resourceData = new byte[size];
			imageCount = stream.readChar();
			imageIndex = new int[imageCount][2];
			int offset = 0;

			for (int index = 0; index < imageCount; ++index) {
				imageIndex[index][0] = offset;
				imageIndex[index][1] = stream.readChar();
				offset += imageIndex[index][1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 0 to max inclusive from a fresh Random seeded with the given value; two calls with
	 * the same seed give the same number.
	 */
	private static int randomInt(int max, long seed) {
		Random random = new Random(seed);
		return Math.abs(random.nextInt() % (max + 1));
	}

	/**
	 * State 58, entered from an exit: at the fade's midpoint the level in scriptTimer replaces the
	 * current one and the hero is placed at the entry, and when the fade ends the map resumes in
	 * 153.
	 */
	private final void updateMapTransition() {
		if (this.isTimeUp()) {
			this.currentState = 153;
			this.nextState = 153;
			this.actionTimer = 0;
		}

		// runSceneActions(3, 3) releases and reloads the level, so the new chapter is loaded while
		// the screen is dark.
		if (this.actionTimer == 7) {
			this.runSceneActions(3, 3);
			this.setPlayerStartFromTable();
			this.stepping = false;
			// computeScrollOffset must run before setViewBounds, because the bounds branch on the offsets it
			// sets.
			this.computeScrollOffset(this.playerX, this.playerY);
			this.setViewBounds(this.playerX, this.playerY);
		}

	}

	private final void releaseStage16() {
		this.backgroundImage = null;
		this.releaseImages();
	}

	/**
	 * Chapter 16: background 3 of pack 2, one NPC, one exit, and icons 19 and 9 from resource "f".
	 */
	private final void loadStage16() {
		this.loadImages(2);
		this.backgroundImage = loadImage(3);
		releaseResources();
		this.blockThreshold = 16;
		int[][] npcRows = new int[][] { { 9, 9, 6, 0, 0, 153 },
				{ -1, 0, 0, 0, 0, 0 } };
		System.arraycopy(npcRows, 0, this.npcTable, 0, npcRows.length);
		int[][] objectRows = new int[][] { { 1, 0, 13, 1, 12, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[] iconIds = new int[] { 19, 9 };
		this.loadResource("f");

		for (int index = 0; index < iconIds.length; ++index) {
			this.icons[iconIds[index]] = loadImage(iconIds[index]);
		}

		releaseResources();
		this.markers[0][0] = -1;
	}

	/**
	 * Portrait of hero actionType, taken from 32-px cells, with four arrows around it that bob
	 * with animTick.
	 */
	private final void drawHeroPortrait(int x, int y) {
		int left = x + 4;
		int top = y + 8;
		this.graphics.setClip(left, top, 32, 32);
		this.graphics.drawImage(this.portraitImage, left -
				this.actionType * 32, top, 0);
		this.graphics.setClip(left + 13, top + 2 - this.animTick % 4, 6,
				4);
		this.graphics.drawImage(this.arrowImage, left + 13 - 6, top + 2 -
				this.animTick % 4, 0);
		this.graphics.setClip(left + 13, top + 27 + this.animTick %
				4, 6, 4);
		this.graphics.drawImage(this.arrowImage, left + 13, top + 27 +
				this.animTick % 4, 0);
		this.graphics.setClip(left + 2 - this.animTick % 4,
				top + 13, 4, 6);
		this.graphics.drawImage(this.arrowImage, left + 2 - this.animTick % 4 - 16,
				top + 13, 0);
		this.graphics.setClip(left + 27 + this.animTick % 4,
				top + 13, 4, 6);
		this.graphics.drawImage(this.arrowImage, left + 27 + this.animTick %
				4 - 12, top + 13, 0);
	}

	/**
	 * Scrolls by menuIndex lines, 15 px apart.
	 */
	private final void drawHelpScreen() {
		String[] lines = new String[] { "游戏名称", "剑缘", "操作指南：",
				"向右   6/右", "向左   4/左", "向上   2/上",
				"向下   8/下", "确认/菜单/查询   5", "退出   右软键",
				"由于手机硬件原因会导", "致部分机型（如 nokia", "7210）再次进入游戏时",
				"下载文件和存储纪录丢", "失，敬请谅解！" };
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, 128, 128);
		this.graphics.setColor(16777215);

		for (int index = this.menuIndex; index < lines.length; ++index) {
			this.graphics.drawString(lines[index], 3, (index - this.menuIndex) * 15 + 3, 0);
		}

	}

	/**
	 * Treats a hidden canvas as a key release, which clears the held key and the credits speed-up.
	 */
	protected final void hideNotify() {
		this.keyReleased(0);
	}

	/**
	 * Chapters 12 and 13 load no icons, so only the background is dropped.
	 */
	private final void releaseStage12() {
		this.backgroundImage = null;
	}

	/**
	 * Exit row 0 starts blocked with text 29; row 1 is open.
	 */
	private final void loadStage12() {
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		releaseResources();
		this.blockThreshold = 10;
		int[][] objectRows = new int[][] { { 0, 29, 7, 19, 12, 0, 64, 16 },
				{ 1, 0, 5, 0, 13, 1, 160, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		this.markers[0][0] = -1;
		this.npcTable[0][0] = -1;
		this.pickups[0][0] = -1;
	}

	private final void releaseStage13() {
		this.backgroundImage = null;
	}

	private final void loadStage13() {
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		releaseResources();
		this.blockThreshold = 10;
		int[][] objectRows = new int[][] { { 1, 0, 9, 19, 12, 0, 32, 16 },
				{ 1, 0, 19, 9, 14, 0, 16, 64 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		this.markers[0][0] = -1;
		this.npcTable[0][0] = -1;
		this.pickups[0][0] = -1;
	}

	/**
	 * Also empties the actor list that loadStage14 set up.
	 */
	private final void releaseStage14() {
		this.backgroundImage = null;
		this.releaseImages();
		this.actors[0][0] = -1;
	}

	/**
	 * Chapter 14 borrows pack 3 images as map icons 20, 21, 23 and 24, and places one scripted
	 * actor drawn with frame sheet 4.
	 */
	private final void loadStage14() {
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		releaseResources();
		this.blockThreshold = 10;
		this.loadImages(3);
		this.icons[20] = loadImage(4);
		this.icons[21] = loadImage(12);
		this.icons[23] = loadImage(10);
		this.icons[24] = loadImage(11);
		releaseResources();
		this.npcTable[0][0] = -1;
		int[][] objectRows = new int[][] { { 1, 0, 0, 9, 13, 0, 16, 64 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[][] actorSlots = new int[][] { { 20, -128, -176, 4, 0 },
				{ -1, 0, 0, 0, 0 },
				{ -1, 0, 0, 0, 0 },
				{ -1, 0, 0, 0, 0 } };
		System.arraycopy(actorSlots, 0, this.actors, 0, actorSlots.length);
		// After a scripted battle against enemy 4, the first actor starts at 32, -128 instead of
		// -128, -176.
		if (this.enemy4Battles > 0) {
			this.actors[0][1] = 32;
			this.actors[0][2] = -128;
		}

		this.markers[0][0] = -1;
		this.pickups[0][0] = -1;
	}

	private final void releaseStage7() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
	}

	/**
	 * refreshEntities must run after pickups are copied, because it marks already collected
	 * pickups in the new rows.
	 */
	private final void loadStage7() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		this.npcTable[0][0] = -1;
		int[][] pickupRows = new int[][] { { 1, 11, 7, 1, 1 },
				{ 1, 11, 9, 0, 2 },
				{ 1, 13, 12, 2, 0 }, { -1 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		int[][] objectRows = new int[][] { { 1, 25, 4, 0, 3, 2, 32, 16 },
				{ 1, 0, 5, 19, 8, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		// The first actor row's leading value depends on playerStats[1][0] and equipStock[6].
		if (this.playerStats[1][0] == 0 && this.equipStock[6] == 0) {
			objectRows[0][0] = 0;
		}

		// With hero 1 absent and equipment 6 held, trigger slot 0 becomes a stand-on trigger for
		// chapter 3 at tile (9, 11).
		if (this.playerStats[1][0] == 0 && this.equipStock[6] == 1) {
			this.scriptTriggers[0][0] = 0;
			this.scriptTriggers[0][1] = 1;
			this.scriptTriggers[0][2] = 3;
			this.scriptTriggers[0][3] = 9;
			this.scriptTriggers[0][4] = 11;
		}

		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[][] markerRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 15, 15 }, { 18, 3 }, { 18, 9 },
				{ 18, 15 }, { -1 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
	}

	private final void releaseStage8() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
	}

	/**
	 * Four pickups and no sentinel row, since pickups has exactly four rows.
	 */
	private final void loadStage8() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		this.npcTable[0][0] = -1;
		int[][] pickupRows = new int[][] { { 1, 1, 2, 0, 1 },
				{ 1, 14, 9, 1, 1 },
				{ 1, 3, 11, 0, 4 }, { 1, 2, 18, 3, 2 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		int[][] objectRows = new int[][] { { 1, 0, 16, 0, 7, 1, 32, 16 },
				{ 1, 0, 15, 19, 9, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[][] markerRows = new int[][] { { 1, 1 }, { 1, 18 },
				{ 3, 5 }, { 3, 8 }, { 3, 15 },
				{ 12, 6 }, { 13, 13 }, { 17, 2 },
				{ -1 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
	}

	private final void releaseStage9() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
	}

	/**
	 * Both NPCs use icon 255, so they can be talked to but are not drawn.
	 */
	private final void loadStage9() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		int[][] npcRows = new int[][] { { 255, 8, 4, 2, 26, 153 },
				{ 255, 9, 4, 2, 26, 153 },
				{ -1, 0, 0, 0, 0, 0 } };
		System.arraycopy(npcRows, 0, this.npcTable, 0, npcRows.length);
		// 458752 is above 0xffff, so checkPickup treats this pickup as equipment (458752 >> 16) -
		// 1 = 6.
		int[][] pickupRows = new int[][] { { 1, 11, 3, 0, 458752 },
				{ -1 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		int[][] objectRows = new int[][] { { 1, 0, 4, 0, 8, 1, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[][] markerRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 11, 7 }, { 18, 3 }, { 18, 9 },
				{ 18, 15 }, { -1 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
	}

	private final void releaseStage4() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
		this.actors[0][0] = -1;
	}

	/**
	 * Exit 0 stays blocked until hasWeapon is set, and the partner is hidden while hero 1 has no
	 * HP.
	 */
	private final void loadStage4() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		int[][] pickupRows = new int[][] { { 1, 7, 10, 2, 0 },
				{ 1, 10, 15, 0, 1 },
				{ 1, 15, 3, 0, 2 }, { -1 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		this.npcTable[0][0] = -1;
		this.npcCount = 7;
		int[][] objectRows = new int[][] { { 1, 30, 15, 19, 2, 0, 32, 16 },
				{ 1, 0, 0, 12, 5, 1, 16, 32 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		if (!this.hasWeapon) {
			objectRows[0][0] = 0;
		}

		// Copies objectTable.length (3) rows, which the three-row source provides.
		System.arraycopy(objectRows, 0, this.objectTable, 0, this.objectTable.length);
		int[][] markerRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 16 }, { 12, 8 }, { 12, 12 }, { 12, 16 },
				{ 18, 4 }, { 18, 9 }, { 18, 16 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
		if (this.playerStats[1][0] == 0) {
			this.partnerVisible = false;
		}

	}

	private final void releaseStage5() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
	}

	/**
	 * Chapter 5: three pickups, two open exits and eight markers.
	 */
	private final void loadStage5() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		this.npcTable[0][0] = -1;
		int[][] pickupRows = new int[][] { { 1, 3, 15, 0, 0 },
				{ 1, 9, 13, 2, 2 },
				{ 1, 13, 13, 2, 1 }, { -1 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		int[][] objectRows = new int[][] { { 1, 0, 19, 3, 4, 0, 16, 32 },
				{ 1, 0, 16, 0, 6, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, this.objectTable.length);
		int[][] markerRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 15, 6 }, { 15, 10 }, { 15, 14 },
				{ 18, 9 }, { 18, 16 }, { -1 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
	}

	private final void releaseStage6() {
		this.backgroundImage = null;
		this.takenPickupImage = null;
		this.markerImage = null;
		this.releaseImages();
		this.actors[0][0] = -1;
	}

	/**
	 * Icon 6 comes from resource "f" and icons 22-24 from pack 3. NPC row 0 is an invisible
	 * trigger whose -1 dialogue sends the hero straight to state 59, which opens the passage.
	 */
	private final void loadStage6() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.takenPickupImage = loadImage(4);
		this.markerImage = loadImage(5);
		releaseResources();
		this.blockThreshold = 8;
		int[] iconIds = new int[] { 6 };
		this.loadResource("f");

		for (int index = 0; index < iconIds.length; ++index) {
			this.icons[iconIds[index]] = loadImage(iconIds[index]);
		}

		releaseResources();
		this.loadImages(3);
		this.icons[22] = loadImage(1);
		this.icons[23] = loadImage(10);
		this.icons[24] = loadImage(11);
		releaseResources();
		int[][] npcRows = new int[][] { { 255, 15, 17, 3, -1, 59 },
				{ -1, 0, 0, 0, 0, 0 } };
		System.arraycopy(npcRows, 0, this.npcTable, 0, npcRows.length);
		this.npcCount = 1;
		// This writes into row 1, which is the array copied from npcRows. It extends the NPC list
		// to two entries and moves the -1 end marker to row 2.
		if (!this.hasWeapon) {
			this.npcTable[1][0] = 6;
			this.npcTable[1][1] = 8;
			this.npcTable[1][2] = 12;
			this.npcTable[2][0] = -1;
			this.npcCount = 2;
		}

		int[][] pickupRows = new int[][] { { 1, 5, 5, 0, 0 },
				{ -1 } };
		System.arraycopy(pickupRows, 0, this.pickups, 0, pickupRows.length);
		this.refreshEntities();
		int[][] objectRows = new int[][] { { 1, 0, 15, 19, 5, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(objectRows, 0, this.objectTable, 0, objectRows.length);
		int[][] markerRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 18, 3 }, { 18, 9 }, { 18, 15 },
				{ -1 } };
		System.arraycopy(markerRows, 0, this.markers, 0, markerRows.length);
		if (!this.hasWeapon) {
			int[][] actorSlots = new int[][] { { 22, -48, -48, 1, 0 },
					{ -1, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0 },
					{ -1, 0, 0, 0, 0 } };
			System.arraycopy(actorSlots, 0, this.actors, 0, actorSlots.length);
		}

		// Once passageOpen is set, these six map cells are set to 1 each time the scene loads. The
		// change lands in the shared static mapData.
		if (this.passageOpen) {
			mapData[12][15] = 1;
			mapData[12][16] = 1;
			mapData[13][15] = 1;
			mapData[13][16] = 1;
			mapData[14][15] = 1;
			mapData[14][16] = 1;
		}

	}

	private final void drawInnFade() {
		this.drawFade();
	}

	/**
	 * State 56 update: the blackout fade runs, then the map resumes.
	 */
	private final void finishInnRest() {
		if (this.isTimeUp()) {
			this.currentState = 153;
			this.nextState = 153;
		}

	}

	private final void drawInnDialog() {
		this.drawFooter();
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.drawImage(this.icons[7], 3 + 3, 96 + 2, 0);
	}

	/**
	 * State 55 update: pages the refusal message, then returns to the map.
	 */
	private final void finishInnDialog() {
		this.wrapText();
		if (this.advancePending) {
			this.advancePending = false;
			this.currentState = 153;
			this.nextState = 153;
		}

	}

  
  /**
   * State 54: 100 gold (more than 99 is required) restores both heroes' columns 0 and 1 to their
   * caps and starts the blackout; otherwise a message is shown in state 55.
   */
  private final void restAtInn()
  {
    if (this.gold > 99)
    {
      this.gold -= 100;
      this.playerStats[0][0] = this.playerStats[0][6];
      this.playerStats[0][1] = this.playerStats[0][7];
      this.playerStats[1][0] = this.playerStats[1][6];
      this.playerStats[1][1] = this.playerStats[1][7];
      this.currentState = 56;this.nextState = 56;
    }
    else
    {
      setText("银两不足！");
      // currentState and nextState differ here, unlike the paid branch, so the next key is routed
      // by state 140.
      this.currentState = 55;this.nextState = 140;
    }
  }
  
  /**
   * State 22: portrait, level, the column 1 gauge and the skill names of hero actionType, with an
   * arrow at the chosen skill.
   */
  private final void drawFieldSkillList()
  {
    drawFrame(4, 8, 120, 112);
    drawHeroPortrait(0, 0);
    // Levels are stored from 0 and shown from 1.
    drawNumber(this.playerStats[this.actionType][9] + 1, 108, 18, 8, 8, 0, 0);
    
    drawStatusBar(42, 34, 1, this.playerStats[this.actionType][1], this.playerStats[this.actionType][7], 50, 6);
    drawNumber(this.playerStats[this.actionType][1], 72, 26, 8, 8, 1, 2);
    drawNumber(this.playerStats[this.actionType][7], 108, 26, 8, 8, 1, 0);
    
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.setColor(2359308);
    for (int i = 0; i < this.playerStats[this.selectedUnit][4]; i++) {
      this.graphics.drawString(getSkillName(this.actionType, i), 40, 32 + i * 12 + 8, 0);
    }
    // Holds two entries only, so actionType must be 0 or 1 here.
    String[] names = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
    this.graphics.drawString(names[this.actionType], 42, 14, 0);
    this.graphics.setClip(34 - this.animTick % 4, 32 + this.skillChoice[this.selectedUnit][0] * 12 + 8 + 3, 4, 6);
    this.graphics.drawImage(this.arrowImage, 22 - this.animTick % 4, 32 + this.skillChoice[this.selectedUnit][0] * 12 + 8 + 3, 0);
  }
  
  private final void drawFieldSkillInfo()
  {
    drawFieldSkillList();
    this.infoText = getSkillInfo(this.selectedUnit, this.skillChoice[this.selectedUnit][0]);
    drawFrame(0, 76, 128, 52);
    drawWrappedText();
  }
  
  /**
   * Skills whose flag bits 4-7 are 0 are refused, as is any cost above the hero's column 1; both
   * lead to state 34. Afterwards the skill list is shown again for the same hero.
   */
  private final void useHealSkill()
  {
    int level = getSkillFlags(this.selectedUnit, this.skillChoice[this.selectedUnit][0]) >> 4 & 0xF;
    int cost;
    if ((level > 0) && ((cost = getSkillCost(this.selectedUnit, this.skillChoice[this.selectedUnit][0])) <= this.playerStats[this.selectedUnit][1]))
    {
      this.playerStats[this.selectedUnit][1] -= cost;
      int amount = getSkillPower(this.selectedUnit, this.skillChoice[this.selectedUnit][0]);
      // level 1 heals the chosen target, higher levels heal both heroes
      if (level == 1) {
        this.playerStats[this.skillChoice[this.selectedUnit][1]][0] += amount;
      } else {
        this.playerStats[0][0] += amount;
        this.playerStats[1][0] += amount;
      }
      for (int i = 0; i < 2; i++) {
        if (this.playerStats[i][0] > this.playerStats[i][6]) {
          this.playerStats[i][0] = this.playerStats[i][6];
        }
      }
      this.currentState = 22;this.nextState = 22;
      this.menuIndex = 0;
      this.actionType = this.selectedUnit;
      this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
      
      // actionSubtype allows switching to hero 1 only while it has HP.
      this.actionSubtype = (this.playerStats[1][0] > 0 ? 1 : 0);
      resetSkillChoices();
      return;
    }
    this.currentState = 34;this.nextState = 34;
  }
  
  /**
   * Drops every map icon.
   */
  private final void releaseImages()
  {
    for (int i = 0; i < 26; i++) {
      if (this.icons[i] != null) {
        this.icons[i] = null;
      }
    }
  }
  
  private final void loadFrame(int sheet, int frameId)
  {
    // The file is opened on each call, so each drawn frame re-reads the table of (offset, second
    // value) pairs, one pair per sheet.
    DataInputStream dreader = new DataInputStream(getClass().getResourceAsStream("/res/frame.out"));
    try
    {
      short count = dreader.readShort();
      short[][] header = new short[count][2];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < 2; j++) {
          header[i][j] = dreader.readShort();
        }
      }
      // After the offset skip, entries are 6 bytes each. For example, frameId 3 skips a further 18
      // bytes.
      dreader.skip(header[sheet][0]);
      dreader.skip(frameId * 6);
      
      dreader.read(this.frameInfo);
      
      System.gc();
    }
    catch (Exception e)
    {
      // On failure frameInfo keeps whatever it held before.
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
      end = end + 9 < this.infoText.length() ? end + 9 : 
        this.infoText.length();
      // Lines start at y 84, 12 px apart, just below the frame top at 76.
      this.graphics.drawString(this.infoText.substring(begin, end), 8, 84 + line * 12, 0);
      begin = end;
      if (end == this.infoText.length()) {
        break;
      }
      line++;
    }
  }
  
  /**
   * Runs after loadSoundSetting, which creates "pa" when it is missing. A pack counts once its
   * store opens; the first missing store throws and stops the count, so img_1 alone counts as 0.
   */
  private final void loadRecords()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore("pa", false);
      if (rs.getNumRecords() == 2) {
        this.hasSave = true;
      }
      rs.closeRecordStore();
      rs = RecordStore.openRecordStore("img_0", false);
      this.packCount += 1;
      rs.closeRecordStore();
      rs = RecordStore.openRecordStore("img_1", false);
      this.packCount += 1;
      rs.closeRecordStore();
      rs = null;
      System.gc();
    }
    catch (Exception e) {}
  }
  
  // Axis-aligned rectangle overlap test.
  private static boolean intersects(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2)
  {
    // Edges that only touch do not overlap: a 16-px box at x 0 and another at x 16 give false.
    return x1 + w1 > x2 && x1 < x2 + w2 && 
      y1 + h1 > y2 && y1 < y2 + h2;
  }
  
  private final void moveDown()
  {
    // The first press in a new direction only turns the hero. A step happens only when
    // playerFrame already holds the base value for this direction: 0 down, 4 left, 8 up, 12
    // right. After a step it holds base + 1, so a further press just turns back to the base value.
    if (this.playerFrame != 0)
    {
      this.playerFrame = 0;
      this.facing = 0;
    }
    else if (mapData[((this.playerY + 320 - 128 + 28) / 16)][((this.playerX + 320 - 128) / 16)] < 
      this.blockThreshold)
    {
      // The probe reads the tile one below the feet row, (playerY + 192 + 28) / 16, in the hero's
      // column.
      this.stepping = true;
      this.playerY += 4;
      this.playerFrame = 1;
      this.facing = 0;
    }
  }
  
  private final void moveLeft()
  {
    if (this.playerFrame != 4)
    {
      this.playerFrame = 4;
      this.facing = 1;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16)][((this.playerX + 320 - 128) / 16 - 1)] < 
      this.blockThreshold)
    {
      // The probe reads the tile left of the hero's column in the feet row, (playerY + 192 + 12) /
      // 16.
      this.stepping = true;
      this.playerX -= 4;
      this.playerFrame = 5;
      this.facing = 1;
    }
  }
  
  private final void moveRight()
  {
    if (this.playerFrame != 12)
    {
      this.playerFrame = 12;
      this.facing = 3;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16)][((this.playerX + 320 - 128) / 16 + 1)] < 
      this.blockThreshold)
    {
      // The probe reads the tile right of the hero's column in the feet row.
      this.stepping = true;
      this.playerX += 4;
      this.playerFrame = 13;
      this.facing = 3;
    }
  }
  
  private final void moveUp()
  {
    if (this.playerFrame != 8)
    {
      this.playerFrame = 8;
      this.facing = 2;
    }
    else if (mapData[((this.playerY + 320 - 128 + 12) / 16 - 1)][((this.playerX + 320 - 128) / 16)] < 
      this.blockThreshold)
    {
      // The probe reads the tile above the feet row.
      this.stepping = true;
      this.playerY -= 4;
      this.playerFrame = 9;
      this.facing = 2;
    }
  }
  
  /**
   * Routes a key by gameMode to the running script, the battle menus, the credits, the download
   * screens or the state dispatcher.
   */
  protected final void keyPressed(int keyCode)
  {
    if (!this.inputEnabled) {
      return;
    }
    this.gameAction = getGameAction(keyCode);
    this.lastKey = keyCode;
    if (this.gameMode == 3)
    {
      // While a script runs, only handleScriptKey sees field keys.
      if (this.scriptMode == 1) {
        handleScriptKey();
      } else {
        dispatchState();
      }
    }
    else if (this.gameMode == 4)
    {
      confirmSelection();
    }
    else if (this.gameMode == 5)
    {
      handleCreditsKey();
    }
    else if (this.gameMode == 6)
    {
      // Mode 6 lets handleDownloadKey rewrite currentState before the normal dispatch runs.
      handleDownloadKey();
      dispatchState();
    }
    else
    {
      dispatchState();
    }
  }
  
  protected final void keyReleased(int keyCode)
  {
    this.lastKey = 16777215;
    this.gameAction = 16777215;
    if (this.gameMode == 5) {
      // Clears the extra scroll speed that handleCreditsKey sets to 3 on a press.
      this.scrollBoost = 0;
    }
  }
  
  /**
   * Confirm retries from the network or unknown error screen by going back to 161; the right soft
   * key gives up from any error screen with state 12, which updateDownload turns into the main
   * menu.
   */
  private final void handleDownloadKey()
  {
    if ((this.gameAction == FIRE) || (this.lastKey == -6))
    {
      if ((this.currentState == 162) || (this.currentState == 163)) {
        this.currentState = 161;
      }
    }
    else if (this.lastKey == -7) {
      if ((this.currentState == 162) || (this.currentState == 163) || (this.currentState == 164)) {
        this.currentState = 12;
      }
    }
  }
  
  /**
   * Battle key handler: moves the cursor that belongs to nextState, then acts on confirm or back.
   */
  private final void confirmSelection()
  {
    switch (this.nextState)
    {
    // The action menu takes its entry straight from the direction pressed.
    case 1: 
      syncMenuIndex();
      break;
    case 2: 
    case 9: 
      moveCursorLimited();
      break;
    case 3: 
      moveMenuWrap();
      this.skillChoice[this.selectedUnit][0] = this.menuIndex;
      break;
    case 4: 
      if (!this.hasItems) {
        break;
      }
      moveMenuUp();
      this.itemChoice[this.selectedUnit][0] = this.itemIds[this.menuIndex];
      this.cursor = this.menuIndex;
      break;
    case 10: 
      moveCursorWrap();
      break;
    case 13: 
    case 15: 
      moveMenuWrap();
    }
    // Cursor movement above runs first, so the soft-key handling acts on the updated menuIndex and
    // actionType.
    handleSoftKey();
  }
  
  /**
   * Target cursor for attacks and skills: moves within targetMin..actionSubtype without wrapping.
   */
  private final void moveCursorLimited()
  {
    switch (this.gameAction)
    {
    case LEFT: 
      this.actionType -= 1;
      if (this.actionType < this.targetMin)
      {
        this.actionType = this.targetMin;
        return;
      }
      break;
    case RIGHT: 
      this.actionType += 1;
      if (this.actionType > this.actionSubtype) {
        this.actionType = this.actionSubtype;
      }
      break;
    }
  }
  
  /**
   * Battle confirm and back logic. Back (right soft key) leaves the current battle screen; confirm
   * acts on nextState, but only while hasItems is set. inputEnabled is cleared for the whole
   * handler.
   */
  private final void handleSoftKey()
  {
    this.inputEnabled = false;
    if ((this.gameAction != FIRE) && (this.lastKey != -6))
    {
      if (this.lastKey == -7) {
        switch (this.currentState)
        {
        // Back from the target, skill or item screen returns to the action menu.
        case 2: 
        case 3: 
        case 4: 
          this.hasItems = true;
          this.currentState = 1;this.nextState = 1;
          break;
        case 9: 
          this.actionType = this.selectedUnit;
          this.currentState = 13;this.nextState = 13;
          break;
        case 10: 
          this.currentState = 15;this.nextState = 15;
          break;
        case 11: 
          this.menuIndex = this.cursor;
          this.listMax = (this.itemKindCount - 1);
          this.currentState = 4;this.nextState = 4;
          break;
        case 12: 
          this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
          this.actionType = this.selectedUnit;
          this.menuIndex = this.skillChoice[this.selectedUnit][0];
          this.currentState = 3;this.nextState = 3;
          break;
        case 13: 
          this.menuIndex = this.skillChoice[this.selectedUnit][0];
          this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
          this.actionType = this.selectedUnit;
          this.nextState = (this.currentState = this.returnState);
          break;
        case 14: 
          this.currentState = 13;this.nextState = 13;
          break;
        case 15: 
          this.menuIndex = this.cursor;
          this.listMax = (this.itemKindCount - 1);
          this.nextState = (this.currentState = this.returnState);
          break;
        case 16: 
          this.currentState = 15;this.nextState = 15;
          break;
        // The right soft key leaves a won or escaped battle (128), passes the round after a failed
        // escape, or leaves a lost battle (129).
        case 122: 
          this.currentState = 128;this.nextState = 128;
          break;
        case 123: 
          this.selectedUnit = 2;
          startPlayerTurn();
          break;
        case 126: 
          this.currentState = 129;this.nextState = 129;
          break;
        case 127: 
          this.currentState = 128;this.nextState = 128;
          break;
        }
      }
    }
    else if (this.hasItems) {
      switch (this.nextState)
      {
      // State 0, before the round: the first hero with HP chooses first.
      case 0: 
        this.menuIndex = 0;
        for (int i = 0; i < 2; i++) {
          if (this.playerStats[i][0] > 0)
          {
            this.selectedUnit = i;
            break;
          }
        }
        this.currentState = 1;this.nextState = 1;
        break;
      case 1: 
        this.actionType = 0;
        // Menu entries 0-3 become states 2 (attack target), 3 (skills), 4 (items) and 5 (escape).
        this.nextState = (this.currentState = 2 + this.menuIndex);
        // Choices are cleared only while hero 0 picks, at the start of a round; the reset also
        // leaves selectedUnit at 0.
        if (this.selectedUnit == 0) {
          resetSkillChoices();
        }
        if (this.selectedUnit == 0) {
          resetItemChoices();
        }
        switch (this.currentState)
        {
        case 2: 
          findActiveSide();
          break;
        case 3: 
          this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
          this.actionType = this.selectedUnit;
          this.menuIndex = 0;
          break;
        case 4: 
          this.menuIndex = 0;
          this.cursor = 0;
          this.listMax = (this.itemKindCount - 1);
          buildOwnedItemList();
          break;
        // A scripted battle cannot be escaped, so the menu stays.
        case 5: 
          if (this.scriptedBattle)
          {
            this.currentState = 1;this.nextState = 1;
          }
          break;
        }
        break;
      case 2: 
        // Attack: kind 6 on target actionType, with the hero's own index as the animation.
        this.chosenActions[this.selectedUnit][0] = 6;
        this.chosenActions[this.selectedUnit][1] = this.actionType;
        this.chosenActions[this.selectedUnit][2] = this.selectedUnit;
        // If hero 1 can still choose, the menu opens for it; otherwise execution starts with the
        // first living hero, whose action kind doubles as the next battle state (6, 7 or 8).
        this.selectedUnit += 1;
        if ((this.selectedUnit == 1) && (this.playerStats[this.selectedUnit][0] > 0))
        {
          this.currentState = 1;this.nextState = 1;
        }
        else
        {
          this.selectedUnit = (this.playerStats[0][0] > 0 ? 0 : 1);
          this.nextState = (this.currentState = this.chosenActions[this.selectedUnit][0]);
          
          loadAnimFrames(this.chosenActions[this.selectedUnit][2]);
        }
        break;
      case 3: 
        // Skill ids are 9 + index for hero 0 and 11 + index for hero 1; they also index the
        // skill's animation.
        if (this.selectedUnit == 0) {
          this.actionParams[this.selectedUnit][0] = (9 + this.menuIndex);
        } else {
          this.actionParams[this.selectedUnit][0] = (11 + this.menuIndex);
        }
        // Flag bits 4 and up give the target side, and the nibble at side * 4, minus 1, gives the
        // scope. Flags 2 give side 0 and scope 1 (all enemies); flags 16 give side 1 and scope 0
        // (one hero).
        this.actionParams[this.selectedUnit][2] = (getSkillFlags(this.selectedUnit, this.menuIndex) >> 4);
        
        this.actionParams[this.selectedUnit][1] = (getSkillFlags(this.selectedUnit, this.menuIndex) >> this.actionParams[this.selectedUnit][2] * 4 & 0xF);
        
        this.actionParams[this.selectedUnit][1] -= 1;
        this.actionParams[this.selectedUnit][3] = getSkillPower(this.selectedUnit, this.menuIndex);
        // Damage skills scale power by column 7 times 3 percent: power 30 with column 7 at 60
        // becomes 30 * 60 * 3 / 100 = 54.
        if (this.actionParams[this.selectedUnit][2] == 0) {
          this.actionParams[this.selectedUnit][3] = (this.actionParams[this.selectedUnit][3] * this.playerStats[this.selectedUnit][7] * 3 / 100);
        }
        this.actionParams[this.selectedUnit][4] = getSkillCost(this.selectedUnit, this.menuIndex);
        // A cost above the hero's column 1 shows the refusal in state 12; otherwise the use/view
        // box opens.
        if (this.actionParams[this.selectedUnit][4] > this.playerStats[this.selectedUnit][1])
        {
          this.currentState = 12;this.nextState = 12;
        }
        else
        {
          this.currentState = 13;this.nextState = 13;
          this.menuIndex = 0;
          this.listMax = 1;
          this.returnState = 3;
        }
        break;
      case 4: 
        // Only items 0-4 can be used in battle.
        if (this.itemChoice[this.selectedUnit][0] > 4)
        {
          this.currentState = 11;this.nextState = 11;
        }
        else
        {
          this.menuIndex = 0;
          this.listMax = 1;
          this.currentState = 15;this.nextState = 15;
          this.returnState = 4;
        }
        break;
      case 9: 
        this.chosenActions[this.selectedUnit][0] = 7;
        this.chosenActions[this.selectedUnit][1] = this.actionType;
        this.chosenActions[this.selectedUnit][2] = this.actionParams[this.selectedUnit][0];
        this.selectedUnit += 1;
        if ((this.selectedUnit == 1) && (this.playerStats[this.selectedUnit][0] > 0))
        {
          this.currentState = 1;this.nextState = 1;
          this.menuIndex = 0;
          this.actionType = 0;
          this.skillChoice[this.selectedUnit][0] = 0;
        }
        else
        {
          this.selectedUnit = (this.playerStats[0][0] > 0 ? 0 : 1);
          this.nextState = (this.currentState = this.chosenActions[this.selectedUnit][0]);
          
          loadAnimFrames(this.chosenActions[this.selectedUnit][2]);
          this.menuIndex = 0;
          this.actionType = 0;
          this.skillChoice[this.selectedUnit][0] = 0;
        }
        break;
      case 10: 
        {
          int flag = getItemFlags(this.itemChoice[this.selectedUnit][0]);
          // Each hero has its own 4-bit usable field, read from bits 12-15 for hero 0 and bits
          // 8-11 for hero 1.
          int useIt = flag >> 12 - this.actionType * 4 & 0xF;
          if (useIt == 0)
          {
            this.currentState = 11;this.nextState = 11;
          }
          else if ((this.itemChoice[this.selectedUnit][0] == 4) && (this.playerStats[this.actionType][0] > 0))
          {
            this.currentState = 11;this.nextState = 11;
          }
          else if ((this.itemChoice[this.selectedUnit][0] < 4) && (this.playerStats[this.actionType][0] < 1))
          {
            this.currentState = 11;this.nextState = 11;
          }
          else
          {
            this.chosenActions[this.selectedUnit][0] = 8;
            this.chosenActions[this.selectedUnit][1] = this.actionType;
            this.chosenActions[this.selectedUnit][2] = 20;
            this.itemStock[this.itemChoice[this.selectedUnit][0]] -= 1;
            // itemKindCount counts kinds of item in stock, so it drops only when a stock reaches
            // zero.
            if (this.itemStock[this.itemChoice[this.selectedUnit][0]] == 0) {
              this.itemKindCount -= 1;
            }
            this.selectedUnit += 1;
            if ((this.selectedUnit == 1) && (this.playerStats[this.selectedUnit][0] > 0))
            {
              this.currentState = 1;this.nextState = 1;
              this.menuIndex = 0;
              this.actionType = 0;
            }
            else
            {
              this.selectedUnit = (this.playerStats[0][0] > 0 ? 0 : 1);
              this.nextState = (this.currentState = this.chosenActions[this.selectedUnit][0]);
              
              loadAnimFrames(this.chosenActions[this.selectedUnit][2]);
              this.menuIndex = 0;
              this.actionType = 0;
            }
          }
          break;
        }
      case 13: 
        if (this.menuIndex == 0)
        {
          this.actionSubtype = 1;
          if (this.actionParams[this.selectedUnit][2] != 0)
          {
            // Scanning from 1 down to 0 leaves actionType and targetMin on the lowest living
            // hero. Each fallen hero lowers actionSubtype.
            for (int i = 1; i >= 0; i--) {
              if (this.playerStats[i][0] < 1)
              {
                this.actionSubtype -= 1;
              }
              else
              {
                this.actionType = i;
                this.targetMin = i;
              }
            }
            // When only hero 1 lives, actionSubtype falls to 0 and is raised to 1, giving the range
            // [1,1].
            if (this.actionSubtype == 0) {
              this.actionSubtype = this.actionType;
            }
          }
          else
          {
            findActiveSide();
          }
          this.currentState = 9;this.nextState = 9;
        }
        else if (this.menuIndex == 1)
        {
          this.currentState = 14;this.nextState = 14;
        }
        break;
      case 15: 
        if (this.menuIndex == 0)
        {
          this.actionType = 0;
          this.actionSubtype = ((!this.partnerAway) && (this.partnerJoined) ? 1 : 0);
          
          this.currentState = 10;this.nextState = 10;
        }
        else if (this.menuIndex == 1)
        {
          this.currentState = 16;this.nextState = 16;
        }
        break;
      }
    }
    this.inputEnabled = true;
  }
  
  private final void handleDialogKey()
  {
    if ((this.gameAction == DOWN) || (this.gameAction == FIRE) || 
      (this.lastKey == -6)) {
      this.wrapPending = true;
    }
  }
  
  private final void handleMenuKey()
  {
    if (((this.gameAction == FIRE) || (this.lastKey == -6)) && 
      (!checkTileEvent()) && (!checkPickup()))
    {
      this.currentState = 20;this.nextState = 20;
      this.menuIndex = 0;
      this.listMax = 4;
    }
    if (this.lastKey == -7)
    {
      this.currentState = 20;this.nextState = 20;
      this.menuIndex = 0;
      this.listMax = 4;
    }
  }
  
  private void dispatchState()
  {
    switch (this.nextState)
    {
    case 11: 
      moveMenuUp();
      handleMainMenuKey();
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
      this.selectedUnit = this.actionType;
      this.skillChoice[this.selectedUnit][0] = this.menuIndex;
      this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
      handleNavigate();
      break;
    case 23: 
      moveMenuUp();
      this.cursor = this.menuIndex;
      handleNavigate();
      break;
    case 24: 
      if (this.hasItems)
      {
        moveMenuUp();
        this.itemChoice[this.selectedUnit][0] = this.itemIds[this.menuIndex];
        this.cursor = this.menuIndex;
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
      this.cursor = this.menuIndex;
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
      handleDialogKey();
      break;
    case 60: 
      handleOptionsInput();
      break;
    case 136: 
      moveCursorWrap();
      handleSubmenuKey();
      break;
    case 138: 
      handleDialogKey();
      break;
    case 153: 
      handleMenuKey();
    }
  }
  
  private final void handleNavigate()
  {
    if ((this.gameAction != FIRE) && (this.lastKey != -6))
    {
      if (this.lastKey == -7) {
        switch (this.currentState)
        {
        case 20: 
        case 141: 
        case 142: 
          this.currentState = 153;this.nextState = 153;
          break;
        case 21: 
        case 22: 
        case 23: 
        case 24: 
          this.currentState = 20;this.nextState = 20;
          this.hasItems = true;
          this.selectedUnit = 0;
          this.menuIndex = 0;
          this.listMax = 4;
          break;
        case 26: 
        case 34: 
          this.nextState = (this.currentState = this.returnState);
          switch (this.currentState)
          {
          case 22: 
            this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
            this.actionSubtype = 1;
            this.menuIndex = this.skillChoice[this.selectedUnit][0];
            break;
          case 23: 
            this.listMax = (this.equipKindCount - 1);
            this.menuIndex = this.cursor;
            break;
          case 24: 
            this.listMax = (this.itemKindCount - 1);
            this.menuIndex = this.cursor;
          }
          break;
        case 27: 
        case 28: 
        case 29: 
        case 30: 
          this.currentState = 26;this.nextState = 26;
          this.menuIndex = 0;
          this.listMax = 1;
        }
      }
      return;
    }
    if (!this.hasItems) {
      return;
    }
    switch (this.currentState)
    {
    case 20: 
      this.nextState = (this.currentState = 21 + this.menuIndex);
      switch (this.currentState)
      {
      case 21: 
        this.listMax = 1;
        this.actionType = 0;
        this.actionSubtype = (this.playerStats[1][0] > 0 ? 1 : 0);
        break;
      case 22: 
        this.listMax = (this.playerStats[this.selectedUnit][4] - 1);
        this.actionType = 0;
        resetSkillChoices();
        this.actionSubtype = (this.playerStats[1][0] > 0 ? 1 : 0);
        break;
      case 23: 
        this.listMax = (this.equipKindCount - 1);
        buildOwnedEquipList();
        break;
      case 24: 
        this.listMax = (this.itemKindCount - 1);
        buildOwnedItemList();
        resetItemChoices();
        break;
      case 25: 
        this.listMax = 5;
      }
      this.cursor = 0;this.menuIndex = 0;
      break;
    case 22: 
    case 23: 
    case 24: 
      this.returnState = this.currentState;
      this.currentState = 26;this.nextState = 26;
      this.menuIndex = 0;
      this.listMax = 1;
      break;
    case 26: 
      if (this.menuIndex == 0)
      {
        this.currentState = 27;this.nextState = 27;
        this.menuIndex = 0;
        this.listMax = (this.playerStats[1][0] == 0 ? 0 : 1);
      }
      else
      {
        // Maps returnState 22, 23 and 24 to states 28, 29 and 30.
        this.nextState = (this.currentState = 28 + (this.returnState - 22));
      }
      break;
    case 27: 
      switch (this.returnState)
      {
      case 22: 
        this.skillChoice[this.selectedUnit][1] = this.menuIndex;
        break;
      case 23: 
        this.equipUnit = this.menuIndex;
        break;
      case 24: 
        this.itemChoice[this.selectedUnit][1] = this.menuIndex;
      }
      // Only currentState changes here, so nextState stays 27.
      this.currentState = (31 + (this.returnState - 22));
    }
  }
  
  private final void handleCreditsKey()
  {
    if (this.lastKey == -6) {
      this.currentState = 12;
    } else {
      this.scrollBoost = 3;
    }
  }
  
  private final void moveCursorClamped()
  {
    switch (this.gameAction)
    {
    case LEFT: 
      this.actionType -= 1;
      if (this.actionType < 0)
      {
        this.actionType = 0;
        return;
      }
      break;
    case RIGHT: 
      this.actionType += 1;
      if (this.actionType > this.actionSubtype) {
        this.actionType = this.actionSubtype;
      }
      break;
    }
  }
  
  private final void moveCursorWrap()
  {
    switch (this.gameAction)
    {
    case LEFT: 
      this.actionType -= 1;
      if (this.actionType < 0)
      {
        this.actionType = this.actionSubtype;
        return;
      }
      break;
    case RIGHT: 
      this.actionType += 1;
      if (this.actionType > this.actionSubtype) {
        this.actionType = 0;
      }
      break;
    }
  }
  
  private final void handleMainMenuKey()
  {
    if ((this.gameAction == FIRE) || (this.lastKey == -6))
    {
      if (this.currentState == 11)
      {
        switch (this.menuIndex)
        {
        case 0: 
          this.currentState = 18;
          return;
        case 1: 
          this.currentState = 14;
          return;
        case 2: 
          this.currentState = 15;
          this.listMax = 1;
          this.menuIndex = (this.soundEnabled ? 0 : 1);
          return;
        case 3: 
          this.currentState = 16;
          this.menuIndex = 0;
          this.listMax = 7;
          return;
        case 4: 
          this.currentState = 17;
          this.menuIndex = 0;
          this.listMax = 9;
          return;
        case 5: 
          this.currentState = 61;
        }
        return;
      }
      if (this.currentState == 15)
      {
        this.inputEnabled = false;
        switch (this.menuIndex)
        {
        case 0: 
          if (!this.soundEnabled)
          {
            this.soundEnabled = true;
            this.bgMusic.play(0);
            saveSettings();
          }
          break;
        case 1: 
          if (this.soundEnabled)
          {
            this.bgMusic.stop();
            this.soundEnabled = false;
            saveSettings();
          }
          break;
        }
        this.inputEnabled = true;
        this.menuIndex = 2;
      }
      else if (this.currentState == 16)
      {
        this.menuIndex = 3;
      }
      else if (this.currentState == 17)
      {
        this.menuIndex = 4;
      }
      this.currentState = 11;
      this.listMax = 5;
    }
    else if (this.lastKey == -7)
    {
      if (this.currentState == 15)
      {
        this.menuIndex = 2;
      }
      else if (this.currentState == 16)
      {
        this.menuIndex = 3;
      }
      else if (this.currentState == 17)
      {
        this.menuIndex = 4;
      }
      this.currentState = 11;
      this.listMax = 5;
    }
  }
  
  private void handleScriptKey()
  {
    switch (this.scriptOp)
    {
    case 21: 
      handleDialogKey();
      break;
    }
  }

    /**
     * Confirm is either gameAction 8 or key code -6, the left soft key on a Nokia FullCanvas; -7,
     * the right soft key, backs out to state 153.
     */
    private final void handleOptionsInput() {
        if (this.gameAction == FIRE || this.lastKey == -6) {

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
                // inputEnabled stays false while the sound is switched and is set back to true
                // afterwards.
                this.inputEnabled = false;

                switch(this.menuIndex){
                case 0:
                    if (!this.soundEnabled) {
                        this.soundEnabled = true;
                        this.bgMusic.play(0);
                        this.saveSettings();
                    }
                    break;
                case 1:
                    if (this.soundEnabled) {
                        this.bgMusic.stop();
                        this.soundEnabled = false;
                        this.saveSettings();
                    }
                }

                this.inputEnabled = true;
                this.currentState = 153;
                this.nextState = 153;
            }

        } else if (this.lastKey == -7) {
            this.currentState = 153;
            this.nextState = 153;
        }
    }

    private final void handleSubmenuKey() {
        if (gameAction != FIRE && lastKey != -6) {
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
            // Confirm does nothing while hasItems is false; buildOwnedEquipList and buildOwnedItemList clear
            // it when their list is empty.
            if (!hasItems) {
                return;
            }

            switch (currentState) {
            case 35, 44, 53, 136 -> {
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
                // actionSubtype comes from the high 16 bits of the selected entry, indexing
                // itemStock here and equipStock in case 50.
                actionSubtype = itemStock[itemIds[cursor] >> 16];
                nextState = ++currentState;
            }
            case 50 -> {
                actionSubtype = equipStock[itemSlots[cursor] >> 16];
                nextState = ++currentState;
            }
            default -> {
            }
            }
        }

    }

    /**
     * gameAction 1 lowers menuIndex and 6 raises it, clamped to 0..listMax with no wrap.
     */
    private final void moveMenuUp() {
        switch(this.gameAction){
        case UP:
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 0;
            }
            break;
        case DOWN:
            ++this.menuIndex;
            if (this.menuIndex > this.listMax) {
                this.menuIndex = this.listMax;
            }
        }

    }

    private final void moveMenuWrap() {
        switch(this.gameAction){
        case UP:
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = this.listMax;
            }
            break;
        case DOWN:
            ++this.menuIndex;
            if (this.menuIndex > this.listMax) {
                this.menuIndex = 0;
            }
        }

    }

    private final void drawMarkers() {
        this.graphics.setClip(0, 0, 128, 128);

        // markers holds at most 9 entries and ends early at the first entry whose column is
        // -1.
        for (int i = 0; i < 9 && this.markers[i][0] != -1; ++i) {
            if ((i + this.animTick) % 2 != 0) {
                // Tile to screen position is tile * 16 - 192; column 10 gives x = -32 before the
                // scroll offset.
                int x = this.markers[i][0] * 16 - 320 + 128;
                int y = this.markers[i][1] * 16 - 320 + 128;
                this.graphics.drawImage(this.markerImage, x + this.offsetX, y + this.offsetY, 0);
            }
        }

    }

    private final void loadGameState() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(2));
            DataInputStream input = new DataInputStream(byteStream);

            int i;
            int r;
            this.hasWeapon = input.readBoolean();
            exitToStage11Open = input.readBoolean();
            this.confirmed = input.readBoolean();
            this.hasItemV = input.readBoolean();
            this.equip6Removed = input.readBoolean();
            this.playerVisible = input.readBoolean();
            this.partnerVisible = input.readBoolean();
            this.passageOpen = input.readBoolean();

            for (i = 0; i < 8; ++i) {
                for (r = 0; r < 4; ++r) {
                    this.pickupAvailable[i][r] = input.readBoolean();
                }
            }

            this.gameMode = input.readInt();
            this.chapter2 = input.readInt();
            this.scriptTimer = input.readInt();
            this.deliveryCount = input.readInt();
            this.itemKindCount = input.readInt();
            this.equipKindCount = input.readInt();
            this.enemy4Battles = input.readInt();

            for (i = 0; i < 2; ++i) {
                for (r = 0; r < 14; ++r) {
                    this.playerStats[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 16; ++i) {
                this.equipStock[i] = input.readInt();
            }

            for (i = 0; i < 8; ++i) {
                this.itemStock[i] = input.readInt();
            }

            this.runSceneActions(0, 3);
            this.stepping = input.readBoolean();
            this.partnerJoined = input.readBoolean();
            // partnerVisible and playerVisible are read a second time; these later values replace
            // the ones read above.
            this.partnerVisible = input.readBoolean();
            this.playerVisible = input.readBoolean();
            this.partnerAway = input.readBoolean();
            this.fetchOpcode = input.readBoolean();
            this.scriptMode = input.readInt();
            this.scriptOp = input.readInt();
            this.scriptPos = input.readInt();
            this.currentState = input.readInt();
            this.nextState = input.readInt();
            this.playerX = input.readInt();
            this.playerY = input.readInt();
            this.facing = input.readInt();
            this.playerFrame = input.readInt();
            this.partnerX = input.readInt();
            this.partnerY = input.readInt();
            this.partnerFrame = input.readInt();
            this.gold = input.readInt();
            this.npcCount = input.readInt();

            for (i = 0; i < 10; ++i) {
                for (r = 0; r < 6; ++r) {
                    this.npcTable[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 5; ++i) {
                for (r = 0; r < 5; ++r) {
                    this.scriptTriggers[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 3; ++i) {
                for (r = 0; r < 8; ++r) {
                    this.objectTable[i][r] = input.readInt();
                }
            }

            for (i = 0; i < 4; ++i) {
                for (r = 0; r < 5; ++r) {
                    this.actors[i][r] = input.readInt();
                }
            }

            byteStream.close();
            input.close();
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void continueGame() {
        this.nextState = 0;
        // Without hasSave the game goes to state 60 and nothing is loaded.
        if (!this.hasSave) {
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
        this.splashImages = null;
        System.gc();
    }

    private final void loadTitleImages() {
        this.splashImages = new Image[2];
        this.loadResource("m");
        this.splashImages[0] = loadImage(1);
        this.splashImages[1] = loadImage(2);
        releaseResources();
    }

    private final void drawSplash() {
        if (this.animTick < 30) {
            this.graphics.setColor(255, 255, 255);
            this.graphics.fillRect(0, 0, 128, 128);
            this.graphics.drawImage(this.splashImages[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.animTick < 60) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 128, 128);
            this.graphics.drawImage(this.splashImages[1], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            this.runSceneActions(1, 2);
            this.loadSoundSetting();
            this.loadRecords();
            this.gameMode = 2;
            this.loadSoundEffects();
        }

    }

    private static int getSkillPower(int row, int col) {
        short[][] table = new short[][]{{30, 50}, {65, 30, 35, 45, 50, 70}};
        return table[row][col];
    }

    private static int getSkillCost(int row, int col) {
        byte[][] table = new byte[][]{{10, 25}, {6, 10, 10, 25, 25, 15}};
        return table[row][col];
    }

    // Toggles the switch tile under the player and its neighbours; when no switch of a group
    // is left in state 7, that group's gate tiles are opened, otherwise they are closed.
    private final void updateDoorTiles() {
        int[][][] rows = new int[][][]{{{262151, 393223, 524295}, {262153, 393225, 524297}, {262155, 393227, 524299}},
                {{786442, 917514, 1048586}, {786444, 917516, 1048588}, {786446, 917518, 1048590}}};
        int playerCol = (this.playerX + 320 - 128) / 16;
        int playerRow = (this.playerY + 320 - 128 + 20) / 16;
        int k = 0;

        for (int i = 0; i < 2; ++i) {
            boolean cleared = true;
            int j = 0;

            for (j = 0; j < 3; ++j) {
                for (k = 0; k < 3; ++k) {
                    int keyCol = rows[i][j][k] >> 16;
                    int keyRow = rows[i][j][k] & '\uffff';
                    if (keyCol == playerCol && keyRow == playerRow) {
                        if (rows[i][j][k] == this.lastSwitch[i]) {
                            return;
                        }

                        this.mapData[keyRow][keyCol] = this.mapData[keyRow][keyCol] == 6 ? (byte)7 : 6;
                        if (j - 1 > -1 && j - 1 < 3) {
                            this.mapData[keyRow - 2][keyCol] = this.mapData[keyRow - 2][keyCol] == 6 ? (byte)7 : 6;
                        }

                        if (j + 1 > -1 && j + 1 < 3) {
                            this.mapData[keyRow + 2][keyCol] = this.mapData[keyRow + 2][keyCol] == 6 ? (byte)7 : 6;
                        }

                        if (k - 1 > -1 && k - 1 < 3) {
                            this.mapData[keyRow][keyCol - 2] = this.mapData[keyRow][keyCol - 2] == 6 ? (byte)7 : 6;
                        }

                        if (k + 1 > -1 && k + 1 < 3) {
                            this.mapData[keyRow][keyCol + 2] = this.mapData[keyRow][keyCol + 2] == 6 ? (byte)7 : 6;
                        }

                        this.lastSwitch[i] = rows[i][j][k];
                        return;
                    }

                    if (this.mapData[keyRow][keyCol] == 7) {
                        cleared = false;
                    }
                }
            }

            if (j == 3 && k == 3) {
                this.lastSwitch[i] = 0;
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

    private final String getSkillInfo(int primary, int secondary) {
        // Index is primary * 2 + secondary + 24; primary 3, secondary 1 reads string 31.
        // getSkillName uses base 56.
        return this.readResourceString("info_str", primary * 2 + secondary + 24);
    }

    private final String getSkillName(int primary, int secondary) {
        return this.readResourceString("info_str", primary * 2 + secondary + 56);
    }

    private static int getSkillFlags(int row, int col) {
        byte[][] table = new byte[][]{{1, 1}, {16, 1, 1, 2, 2, 32}};
        return table[row][col];
    }

    private final void drawMenuScreen() {
        graphics.drawImage(menuBackground, 0, 0, 0);
        if (currentState == 11) {

            String[] names = {"新的旅程","重返江湖","声音设定","游戏说明","关    于","退隐江湖"};
            // The continue entry, index 1, is drawn red (0xFF0000) instead of cyan when
            // hasSave is false, the case continueGame refuses.
            if (!this.hasSave && this.menuIndex == 1) {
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
            drawAboutScreen();
        }

    }

    private final void releaseMenuImage() {
        this.menuBackground = null;
        this.nextState = 0;
    }

    private final void loadMenuScreen() {
        this.inputEnabled = true;
        this.loadResource("m");
        this.menuBackground = loadImage(0);
        releaseResources();
        this.currentState = 11;
        this.menuIndex = 0;
        this.listMax = 5;
        this.nextState = 11;
    }

    private final void updateSceneTransition() {
        switch(this.currentState){
        case 14:
            if (!this.hasSave) {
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
            if (this.packCount == 2) {
                this.gameMode = 3;
                this.currentState = 152;
                this.chapter2 = 1;
                this.runSceneActions(2, 0);
                this.loadUiImages();
                this.resetGameState();
                this.runSceneActions(0, 3);
            } else {
                this.runSceneActions(2, 0);
                this.gameMode = 6;
                this.currentState = 161;
                this.nextState = 161;
            }
            break;
        case 61:
            if (this.soundEnabled) {
                this.bgMusic.stop();
            }

            this.engine.quitGame();
        }

        if (this.soundEnabled && this.bgMusic.getState() == 1) {
            this.bgMusic.play(0);
        }
        
    }

    private void loadMapFromRom(int romIndex) {
        try {
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 20; ++x) {
                    this.mapData[y][x] = resourceData[imageIndex[romIndex][0] + y * this.mapData[y].length + x];
                }
            }

            releaseResources();
        } catch (Exception e) {
        }

    }

    private final void checkExits() {
        int triggerX = 0;
        int triggerY = 0;

        for (int i = 0; i < 3; ++i) {
            // objectTable holds at most 3 entries, ended by -1 in column 0.
            if (this.objectTable[i][0] == -1) {
                return;
            }

            triggerX = this.objectTable[i][2] * 16 - 320 + 128;
            triggerY = this.objectTable[i][3] * 16 - 320 + 128;
            int triggerWidth = this.objectTable[i][6];
            int triggerHeight = this.objectTable[i][7];
            if (intersects(this.playerX, this.playerY + 12, triggerX, triggerY, 16, 16, triggerWidth, triggerHeight)) {
                if (this.objectTable[i][0] == 0) {
                    this.currentState = 57;
                    this.nextState = 57;
                    this.setText(getNpcDialogue(this.objectTable[i][1]));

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

                    this.stepping = false;
                    break;
                }

                this.currentState = 58;
                this.nextState = 58;
                this.scriptTimer = this.objectTable[i][4] << 16 | this.objectTable[i][5];
            }
        }

    }

    private final void setPlayerStartFromTable() {
        byte[][] table = new byte[][]{{1, 6}, {10, 1, 1, 10, 18, 12}, {1, 4, 18, 10, 9, 18}, {1, 12, 16, 18},
                {17, 1, 18, 3}, {16, 18}, {4, 1, 5, 18}, {17, 1, 15, 18}, {5, 1}, {1, 2, 18, 18}, {1, 17, 18, 18},
                {8, 1}, {18, 10, 10, 18}, {1, 11}, {9, 18}, {9, 18}};
        this.playerX = table[(this.scriptTimer >> 16) - 1][(this.scriptTimer & '\uffff') * 2] * 16 - 320 + 128;
        this.playerY = table[(this.scriptTimer >> 16) - 1][(this.scriptTimer & '\uffff') * 2 + 1] * 16 - 320 + 128 - 12;
        this.savedX = this.playerX;
        this.savedY = this.playerY;
    }

    private final void drawPlayerSprite() {
        if (!this.partnerVisible) {
            return;
        }
        if (this.enemy4Battles > 0 && this.chapter2 != 14) {
            return;
        }
        // Clip is one 16x24 cell starting 8 pixels above partnerY; partnerFrame picks the frame
        // from the horizontal strip.
        this.graphics.setClip(this.partnerX + this.offsetX, this.partnerY + this.offsetY - 8, 16, 24);
        this.graphics.drawImage(this.partnerImage, this.partnerX + this.offsetX - this.partnerFrame * 16,
                this.partnerY + this.offsetY - 8, 0);

    }

    // Stores the step towards the target tile in stepDelta and returns the walking frame,
    // or -1 once the target is reached.
    private final int getMoveDirection(int sourceX, int sourceY, int targetX, int targetY) {
        int frame = 0;
        this.stepDelta[0] = 0;
        this.stepDelta[1] = 0;

        if (sourceX > targetX * 16 - 320 + 128) {
            this.stepDelta[0] = -4;
            frame = 4 + this.animTick % 4;
        } else if (sourceX < targetX * 16 - 320 + 128) {
            this.stepDelta[0] = 4;
            frame = 12 + this.animTick % 4;
        } else if (sourceY > targetY * 16 - 320 + 128) {
            this.stepDelta[1] = -4;
            frame = 8 + this.animTick % 4;
        } else if (sourceY < targetY * 16 - 320 + 128) {
            this.stepDelta[1] = 4;
            frame = 0 + this.animTick % 4;
        } else {
            frame = -1;
        }

        return frame;
    }

    private final void resetGameState() {

        this.playerStats = new int[2][14];
        this.initEntityStats(0, 0);
        this.equipKindCount = 0;

        int i;
        for (i = 0; i < this.equipStock.length; ++i) {
            this.equipStock[i] = 0;
        }

        this.itemKindCount = 0;

        for (i = 0; i < this.itemStock.length; ++i) {
            this.itemStock[i] = 0;
        }

        int r;
        for (i = 0; i < 5; ++i) {
            for (r = 0; r < 5; ++r) {
                this.scriptTriggers[i][r] = 0;
            }
        }

        this.wrapPending = true;
        this.hasItems = true;
        this.actionTimer = 0;
        this.selectedUnit = 0;
        this.scrollBoost = 0;
        this.currentState = 153;
        this.nextState = 153;
        this.scriptPos = 0;
        this.loadScript();
        this.fetchOpcode = true;
        this.scriptMode = 1;
        this.playerY = -108;
        this.playerX = -48;
        this.playerFrame = 8;
        this.facing = 2;
        // computeScrollOffset and setViewBounds need the start position, so they follow it.
        this.computeScrollOffset(this.playerX, this.playerY);
        this.setViewBounds(this.playerX, this.playerY);
        this.chapter2 = 1;
        this.scriptTimer = this.chapter2 << 16;

        for (i = 0; i < 8; ++i) {
            for (r = 0; r < 4; ++r) {
                this.pickupAvailable[i][r] = true;
            }
        }

        this.actors[0][0] = -1;
        this.actors[1][0] = -1;
        this.playerVisible = true;
        this.encounterSteps = 0;
        this.gold = 0;
        this.enemy4Battles = 0;
        this.deliveryCount = 0;
        this.partnerJoined = false;
        exitToStage11Open = false;
        this.hasWeapon = false;
        this.confirmed = false;
        this.hasItemV = false;
        this.equip6Removed = false;
        this.partnerVisible = false;
        this.partnerAway = false;
        this.passageOpen = false;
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

        for (int i = 0; i < 4; ++i) {
            if (this.actors[i][0] == -1) {
                return;
            }

            // Column 3 of -1 draws the whole icon; otherwise loadFrame fills frameInfo with
            // offset, source position and size.
            if (this.actors[i][3] == -1) {
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.drawImage(this.icons[this.actors[i][0]], this.actors[i][1] + this.offsetX,
                        this.actors[i][2] + this.offsetY, 0);
            } else {
                this.loadFrame(this.actors[i][3], this.actors[i][4]);
                int x = this.actors[i][1] + this.offsetX + 8 - this.frameInfo[4] / 2 + this.frameInfo[0];
                int y = this.actors[i][2] + this.offsetY + 8 - this.frameInfo[5] / 2 + this.frameInfo[1];
                this.graphics.setClip(x, y, this.frameInfo[4], this.frameInfo[5]);
                this.graphics.drawImage(this.icons[this.actors[i][0]], x - this.frameInfo[2], y - this.frameInfo[3], 0);
            }
        }

    }

    private final String getNpcDialogue(int id) {

        return this.readResourceString("npc_tlk", id);
    }

    private final void buildOwnedEquipList() {
        // When equipKindCount is 0 itemSlots is left as it was and only hasItems is cleared.
        if (this.equipKindCount == 0) {
            this.hasItems = false;
        } else {
            int count = 0;

            for (int slot = 0; slot < 16; ++slot) {
                if (this.equipStock[slot] != 0) {
                    this.itemSlots[count++] = slot;
                }
            }

            while (count < 16) {
                this.itemSlots[count++] = -1;
            }

        }
    }

    private final void buildOwnedItemList() {
        if (this.itemKindCount == 0) {
            this.hasItems = false;
        } else {
            int count = 0;

            for (int slot = 0; slot < 8; ++slot) {
                if (this.itemStock[slot] != 0) {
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

        do {
            this.graphics.setClip(x - digit * (charWidth + spacing), y, charWidth, charHeight);
            // Digit d sits at d * charWidth in digitsImage; glyph 11 is drawn before the digits
            // and glyph 10 after.
            this.graphics.drawImage(this.digitsImage, x - value % 10 * charWidth - digit * (charWidth + spacing), y, 0);
            ++digit;
        } while ((value /= 10) != 0);

        if (alignMode == 1) {
            this.graphics.setClip(x - digit * (charWidth + spacing), y, charWidth, charHeight);
            this.graphics.drawImage(this.digitsImage, x - charWidth * 11 - digit * (charWidth + spacing), y, 0);
        } else if (alignMode == 2) {
            this.graphics.setClip(x + (charWidth + spacing), y, charWidth, charHeight);
            this.graphics.drawImage(this.digitsImage, x - charWidth * 10 + (charWidth + spacing), y, 0);
        }

    }


    // open the blocked map cells
    private final void openMapPassage() {
        mapData[12][15]=1;
        mapData[12][16]=1;
        mapData[13][15]=1;
        mapData[13][16]=1;
        mapData[14][15]=1;
        mapData[14][16]=1;
        this.passageOpen=true;
        this.currentState=153;
        this.nextState=153;
    }

    protected final void paint(Graphics graphics) {
        try {
            this.graphics = graphics;
            graphics.setFont(this.font);
            switch (this.gameMode) {
                case 1:
                    drawSplash();
                    return;
                case 2:
                    drawMenuScreen();
                    return;
                case 3:
					if(this.engine.showPurchase){
                        return;
                    }
                    this.drawMapTiles();
                    this.drawTileMap();
                    this.drawEffects();
                    this.drawPlayerSprite();
                    this.drawPlayer();
                    // scriptMode 1 hands the frame to the scripted action; any other value draws
                    // the normal mode overlay.
                    if (this.scriptMode==1) {
                        runPendingAction();
                        return;
                    } else {
                        drawMapOverlay();
                        return;
                    }
                case 4:
                    renderFrame();
                    return;
                case 5:
                    drawCredits();
                    return;
                case 6:
                    drawDownloadScreen();
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshScreen() {
        try {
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
        this.graphics.drawString(text, 128 - text.length() * 12 >> 1, 112, 0);
        this.repaint();
        this.serviceRepaints();
    }

    private final void updateScreen() {
        this.animTick = (this.animTick < 9999999) ? (this.animTick + 1) : 0;
        switch (this.gameMode) {
            case 1:
			
                return;
            case 2:
                updateSceneTransition();
                return;
            case 3:
                if(this.engine.showPurchase){
                    return;
                }
                if(soundEnabled){
                    if(this.bgMusic.getState()==1)
                    this.bgMusic.play(0);
                }
								

                
						
                if (this.scriptMode==1) {
                    runScript();
                    return;
                } else {
                    updateLogic();
                    return;
                }
            case 4:
                updateBattle();
                return;
            case 5:
                updateMusic();
                return;
            case 6:
                updateDownload();
                return;
        }
    }

    private final void runSceneActions(int fromMode, int toMode) {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        // fromMode and toMode are gameMode values. The outgoing scene is freed before the next one
        // is loaded, so both sets of images are never held at once. A value with no case skips
        // that half.
        switch (fromMode) {
            case 1:
                releaseTitleImages();
                break;
            case 2:
                releaseMenuImage();
                break;
            case 3:
                releaseLevel();
                break;
            case 4:
                clearImageCache();
                break;
        }
        switch (toMode) {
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
    private static int getItemEffect(int index) {
        short[] bonuses = new short[]{100, 200, 306, 356, 50};
        return bonuses[index];
    }

    // buy items
    private final void buyItem() {
		
        // The trade runs only while textPos is 0 (no message being paged); otherwise only the
        // message and the advance check run.
        if (this.textPos==0) {
            if (this.actionType==0) {
                this.currentState=38;
                this.nextState=38;
                this.menuIndex=this.cursor;
                this.actionType=0;
				
				
                return;
            }
            int sum = this.actionType * (this.itemIds[this.cursor] & 65535);
            if (sum <= this.gold) {
                // itemKindCount counts distinct item kinds held, so it rises only when a count
                // goes from 0 to 1.
                if (this.itemStock[this.itemIds[this.cursor]>>16]==0) {
                    this.itemKindCount++;
                }
                this.gold-=sum;
                this.itemStock[this.itemIds[this.cursor]>>16]+=this.actionType;
                this.setText("\u4ea4\u6613\u6210\u529f\uff01");
            } else {
                this.setText("\u94f6\u4e24\u4e0d\u8db3\uff01");
            }
            this.nextState=140;
        }
        this.wrapText();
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
        int shift = 0;
        switch (this.chapter2) {
            case 2: {
                shift=4;
            }
            default: {
            }
        }
        for (int i = 0; i < 5; ++i) {
            int flagBits = BattleCanvas.getItemFlags(i) >> shift &15;
            if (flagBits==0) continue;
            this.itemIds[itemNum++]=(i<<16)+BattleCanvas.getItemShopPrice(0,i);
        }
        this.itemIds[itemNum]=-1;
        this.cursor=0;
        this.menuIndex=0;
        this.listMax=itemNum - 1;
        this.actionType=0;
        this.actionSubtype=999;
        this.currentState=38;
        this.nextState=38;
    }

    // draw the field item list
    private final void drawFieldItemList() {
        this.drawFrame(4, 8, 120, 112);
        if (this.itemKindCount==0) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.setColor(2359308);
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 20, 24, 0);
            return;
        }
        this.drawFrame(4, 88, 120, 32);
        for (int j = 0; j < 4 && this.itemIds[this.cursor / 4 * 4+j] !=-1; ++j) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.drawString(this.getItemName(this.itemIds[this.cursor / 4 * 4+j]), 12, 8+j * 16+8, 0);
            this.drawNumber(this.itemStock[this.itemIds[this.cursor / 4 * 4+j]], 108, 12+j * 16+8, 8, 8, 1, 1);
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(11, 7+this.cursor % 4 * 16+8, 106, 14);
        this.graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        this.drawNumber(this.gold, 108, 100, 8, 8, 1, 0);
        this.graphics.setClip(61, 92+this.animTick % 4, 6, 4);
        this.graphics.drawImage(this.arrowImage, 61 - this.menuIndex / 4 * 6, 92+this.animTick % 4, 0);
    }

    // Draws takenPickupImage over every pickup already taken (state 0).
    private final void drawTakenPickups() {
        this.graphics.setClip(0, 0, 128, 128);
        for (int k = 0; k < 4; ++k) {
            if (this.pickups[k][0]==-1) {
                return;
            }
            if (this.pickups[k][0]!=0) continue;
            int x=this.pickups[k][1] * 16 - 320 + 128;
            int y=this.pickups[k][2] * 16 - 320 + 128;
            this.graphics.drawImage(this.takenPickupImage, x+this.offsetX, y+this.offsetY, 0);
        }
    }

    // show info window
    private final void drawFieldItemInfo() {
        this.drawFieldItemList();
        this.infoText=this.getItemInfo(this.itemChoice[this.selectedUnit][0]);
        this.drawFrame(0, 76, 128, 52);
        this.drawWrappedText();
		
    }


    // get info text
    private final String getItemInfo(int index) {
        return this.readResourceString("info_str", index+16);
    }

    // get item name
    private final String getItemName(int index) {
        return this.readResourceString("info_str", index+32);
    }


    // buy (column 0) and sell (column 1) price of an item
    private static int getItemShopPrice(int column, int row) {
        short[][] data = new short[][]{{50, 35}, {150, 105}, {100, 70}, {200, 140}, {200, 140}};
        return data[row][column];
    }

    // use item
    private final void useFieldItem() {
        if (this.itemChoice[this.selectedUnit][0] > 3) {
            this.currentState=34;
            this.nextState=34;
            return;
        }
        int packed = BattleCanvas.getItemFlags(this.itemChoice[this.selectedUnit][0]);
        // Shift binds looser than subtraction: the field is (packed >> (12 - unit*4)) & 15.
        // Unit 0 reads bits 12-15 and unit 1 reads bits 8-11; the item is usable only if the
        // field is 1.
        int flagBits = packed>>12 - this.itemChoice[this.selectedUnit][1] * 4 & 15;
        if (flagBits==1) {
            this.itemStock[this.itemChoice[this.selectedUnit][0]]--;
            if (this.itemStock[this.itemChoice[this.selectedUnit][0]]==0) {
                this.itemKindCount--;
            }
            // packed is reused for the bonus value: the stat index is in bits 8-15 and the amount in
            // bits 0-7.
            packed=BattleCanvas.getItemEffect(this.itemChoice[this.selectedUnit][0]);
            int unit = this.itemChoice[this.selectedUnit][1];
            this.playerStats[unit][packed>>8&255]+=packed&255;
			
            this.playerStats[unit][0]=this.playerStats[unit][0] > this.playerStats[unit][6]?this.playerStats[unit][6]:this.playerStats[unit][0];
            this.playerStats[unit][1]=this.playerStats[unit][1] > this.playerStats[unit][7]?this.playerStats[unit][7]:this.playerStats[unit][1];
            this.currentState=24;
            this.nextState=24;
            this.menuIndex=0;
            this.cursor=0;
            this.listMax=this.itemKindCount-1;
            this.buildOwnedItemList();
            this.resetItemChoices();
			
            return;
        }
        this.currentState=34;
        this.nextState=34;
    }

    // sell items
    private final void sellItem() {
        if (this.textPos==0) {
            if (this.actionType==0) {
                this.currentState=41;
                this.nextState=41;
                this.menuIndex=this.cursor;
                this.actionType=0;
				
				
                return;
            }
            this.gold+=this.actionType * (this.itemIds[this.cursor] & 65535);
            this.itemStock[this.itemIds[this.cursor]>>16]-=this.actionType;
            if (this.itemStock[this.itemIds[this.cursor]>>16]==0) {
                this.itemKindCount--;
            }
            this.setText("\u4ea4\u6613\u6210\u529f\uff01");
            this.nextState=140;
        }
        this.wrapText();
        if (this.advancePending) {
            this.advancePending=false;
            this.buildSellList();
        }
    }


    // build sell list
    private final void buildSellList() {
        if (this.itemKindCount==0) {
            this.hasItems=false;
            this.listMax=-1;
            this.currentState=41;
            this.nextState=41;
            return;
        }
        int itemNum=0;
        for (int i = 0; i < 5; ++i) {
            if (this.itemStock[i]==0) continue;
            this.itemIds[itemNum++]=(i<<16)+BattleCanvas.getItemShopPrice(1, i);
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


    // show item shop info
    private final void drawItemShopInfo() {
        this.drawItemShopList();
        this.infoText=this.getItemInfo(this.itemIds[this.cursor]>>16);
        this.drawFrame(0, 76, 128, 52);
        this.drawWrappedText();
		
        this.drawQuantityPanel();
    }
	

    // draw item shop list
    private final void drawItemShopList() {
        this.drawFrame(4, 8, 120, 112);
        if (this.currentState==41&&this.listMax==-1) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.setColor(2359308);
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        this.drawFrame(4, 88, 120, 32);
        for (int j = 0; j < 4 && this.itemIds[this.cursor / 4 * 4+j] !=-1; ++j) {
            this.graphics.setClip(0, 0, 128, 128);
            this.graphics.drawString(this.getItemName(this.itemIds[this.cursor / 4 * 4+j]>>16), 12, 8+j * 16+8, 0);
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

    // draw item shop dialog
    private final void drawItemShopDialog() {
        this.drawFooter();
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.drawImage(this.icons[11], 6, 98, 0);
    }


    // refresh entity positions
    private final void refreshEntities() {
        for (int i = 0; i < 4; ++i) {
            if (this.pickups[i][0]==-1) {
                return;
            }
            // pickupAvailable is indexed by chapter2 - 4, so this needs chapter2 >= 4. Entries whose
            // flag is false are shown as already taken (state 0).
            if (this.pickupAvailable[this.chapter2 - 4][i]) continue;
            this.pickups[i][0]=0;
        }
    }



    // check player item pickup
    private final boolean checkPickup() {
        this.inputEnabled=false;
        // Pixel to tile: (x + 192) / 16, the inverse of the placement in drawTakenPickups.
        int tileX = (this.playerX + 320 - 128) / 16;
        int tileY = (this.playerY + 320 - 128) / 16;
        int dx = 0;
        int dy = 0;
        int entryDir = 0;
        int i;
        for (i = 0; i<4; ++i) {
            if (this.pickups[i][0]==0) continue;
            if (this.pickups[i][0]==-1) {
                i=4;
                break;
            }
            entryDir=this.pickups[i][3];
            dx=0;
            dy=0;
            if (this.facing!=entryDir&&this.facing==(entryDir+2)%4) {
                switch (entryDir) {
                    case 1: {
                        dx=1;
                        dy=1;
                        break;
                    }
                    case 2: {
                        dx=0;
                        dy=2;
                        break;
                    }
                    case 3: {
                        dx=-1;
                        dy=1;
                    }
                    default: {
                        break;
                    }
                }
            }
            if (this.pickups[i][1] !=tileX+dx||this.pickups[i][2] !=tileY+dy) continue;
            // Values up to 0xffff are consumable item indexes into itemStock. Larger values hold an
            // equipment id plus one in the high 16 bits.
            if (this.pickups[i][4] <= 0xffff) {
                this.setText("\u5f97\u5230\u7269\u54c1\uff1a"+this.getItemName(this.pickups[i][4]));
                this.pickups[i][0]=0;
                this.pickupAvailable[this.chapter2-4][i]=false;
                if (this.itemStock[this.pickups[i][4]]==0) {
                    ++this.itemKindCount;
                }
                ++this.itemStock[this.pickups[i][4]];
                this.currentState=57;
                this.nextState=57;
				
				
				
				
            } else {
                int id = (this.pickups[i][4]>>16)-1;
                this.setText("\u5f97\u5230\u88c5\u5907\uff1a"+this.getEquipName(id));
                this.pickups[i][0]=0;
                this.pickupAvailable[this.chapter2-4][i]=false;
                if (this.equipStock[id]==0) {
                    // equipKindCount counts distinct equipment kinds, raised only when a count
                    // leaves 0.
                    ++this.equipKindCount;
                }
                ++this.equipStock[id];
                this.currentState=57;
                this.nextState=57;
			
            }
            break;
        }
        this.inputEnabled=true;
        if (i==4) {
            return false;
        }
		
        return true;
    }

    // item flags, four bits per field
    private static int getItemFlags(int index) {
        short[] data = new short[]{4369, 4353, 4369, 4353, 4369};
        return data[index];
    }

    private void loadResource(String id) {
        try {
            DataInputStream dis =new DataInputStream(this.getClass().getResourceAsStream("/res/" + id + ".out"));
            // The image table header is consumed first; the rest of the file then goes into
            // resourceData. A single read may fill less than the whole buffer.
            BattleCanvas.readImageTable(dis);
            dis.read(resourceData);
            
            dis.close();
			
        } catch (Exception exception) {
            exception.printStackTrace();
			
        }
    }

    // read a string from a resource file
    private final String readResourceString(String fileName, int resId) {
        String text = null;
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/" + fileName + ".out"));
            int[] offsets = new int[dis.readInt()];
			
				
            for (int i =0; i < offsets.length; ++i) {
                offsets[i]=dis.readInt();
            }
            dis.skipBytes(offsets[resId]);
            text=dis.readUTF();
            dis.close();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
			
            return text;
        }
		
        return text;
    }

    // Downloads the next resource pack and adds it to the record store "img_" + packCount.
    private int downloadAndStorePack() {
        byte[] imageData;
        if ((imageData= this.downloadResource())==null) {
            return -2;
        }
        this.drawMessage("\u4fdd\u5b58\u8d44\u6e90\u5305...");
        try {
            // One store per pack, named by packCount and created if absent. Each call adds a new record.
            RecordStore imgRms= RecordStore.openRecordStore("img_" + this.packCount, true);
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
    private final void releaseStage11() {
        this.backgroundImage=null;
        this.takenPickupImage=null;
    }



    private final void loadStage11() {
        this.loadImages(2);
        this.backgroundImage=BattleCanvas.loadImage(2); // background image
        this.takenPickupImage=BattleCanvas.loadImage(6); // 方框
        this.releaseResources();
        this.blockThreshold=10;
        // objectTable rows have 8 fields and end with a row whose first field is -1.
        int[][] init = new int[][]{{1, 0, 0, 0x11, 3, 1, 0x10, 0x20}, {1, 0, 0x13, 0x11, 2, 1, 0x10, 0x20}, {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(init, 0, this.objectTable, 0, init.length);
        init = new int[][]{{1, 3, 3, 3, 1}, {1, 10, 12, 0, 4}, {1, 16, 3, 0, 2}, {1, 11, 17, 3, 1}};
        System.arraycopy(init, 0, this.pickups, 0, init.length);
        this.refreshEntities();
        // A first field of -1 marks the NPC and marker lists as empty for this level.
        this.npcTable[0][0]=-1;
        this.partnerVisible=false;
        this.markers[0][0]=-1;
    }

    private final void releaseStage10() {
        this.backgroundImage=null;
        this.takenPickupImage=null;
    }

    private final void loadStage10() {
        this.loadImages(2);
        this.backgroundImage=BattleCanvas.loadImage(2);
        this.takenPickupImage=BattleCanvas.loadImage(6);
        this.releaseResources();
        this.blockThreshold=10;
        int[][] init = new int[][]{{1, 0, 0, 2, 2, 2, 0x10, 0x20}, {1, 0, 0x13, 0x11, 1, 0, 0x10, 0x20}, {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(init, 0, this.objectTable, 0, init.length);
        init=new int[][]{{1, 4, 15, 0, 0}, {1, 11, 16, 0, 1}, {1, 16, 3, 0, 2}, {-1}};
        System.arraycopy(init, 0, this.pickups, 0, init.length);
        this.refreshEntities();
        this.npcTable[0][0]=-1;
        this.partnerVisible=false;
        this.markers[0][0]=-1;
    }


    private final void initHeroPositions() {
        this.allyUnits[0][0]=80;
        this.allyUnits[0][1]=100;
        this.allyUnits[0][2]=0;
        this.allyUnits[1][0]=104;
        this.allyUnits[1][1]=100;
        this.allyUnits[1][2]=0;
    }

    // draw player
    private final void drawPlayer() {
        if (!this.playerVisible) {
            return;
        }
        this.graphics.setClip(this.playerX+this.offsetX, this.playerY+this.offsetY, 16, 28);
        // playerImage is a strip of 16x28 frames; shifting it left by playerFrame*16 shows one frame
        // through the clip.
        this.graphics.drawImage(this.playerImage, this.playerX+this.offsetX -this.playerFrame * 16, this.playerY+this.offsetY, 0);
    }

    private final void initEntityStats(int member, int level) {
        // 10 rows per character, chosen by member*10+level. Columns 0-3 are base stats, 4 is copied
        // only in the cases below, and 5 is the next threshold; 999999999 marks the last row.
        int[][] table = new int[][]{{100, 40, 50, 50, 1, 40}, {111, 42, 53, 52, 1, 90}, {133, 45, 58, 55, 1, 140}, {155, 47, 63, 57, 1, 200}, {177, 50, 67, 60, 1, 280}, {200, 53, 72, 63, 1, 380}, {224, 56, 78, 66, 1, 510}, {248, 59, 83, 69, 1, 660}, {274, 62, 90, 72, 1, 860}, {300, 65, 99, 75, 1, 999999999}, {100, 60, 25, 40, 1, 40}, {108, 63, 27, 42, 2, 90}, {123, 67, 31, 45, 3, 140}, {138, 71, 35, 48, 3, 200}, {154, 75, 39, 50, 3, 280}, {170, 79, 43, 52, 4, 380}, {187, 84, 48, 55, 4, 510}, {204, 88, 52, 57, 5, 660}, {221, 93, 57, 60, 6, 860}, {240, 99, 60, 65, 6, 999999999}};
        for (int col = 0; col < 4; ++col) {
            this.playerStats[member][col]=table[member * 10+level][col];
        }
        if (member==0&&level==0) {
            this.playerStats[member][4]=table[level][4];
        } else if (member==1) {
            this.playerStats[member][4]=table[member * 10+level][4];
        }
        // Slots 6 and 7 hold the caps for stats 0 and 1 that useFieldItem clamps to.
        this.playerStats[member][6]=this.playerStats[member][0];
        this.playerStats[member][7]=this.playerStats[member][1];
        this.playerStats[member][5]=0;
		
        this.playerStats[member][8]=table[member * 10+level][5];
		
        // set character level
        this.playerStats[member][9]=level;
        // Level 0 sets the starting equipment; -1 marks an empty slot.
        if (level==0) {
            this.playerStats[member][10]=-1;
            this.playerStats[member][11]=-1;
            if (member==0) {
                this.playerStats[member][12]=0;
            } else {
                this.playerStats[member][12]=4;
            }
            this.playerStats[member][13]=-1;
        }
        int equipId = 0;
		
        // apply the bonuses of the equipment in slots 10-13
        for (int col = 10; col < 14; ++col) {
            if ((equipId=this.playerStats[member][col]) ==-1) continue;
            int effect = BattleCanvas.getEffectCode(equipId);
            this.playerStats[member][effect>>8&255]+=effect & 255;
            if ((effect>>16&255)<=0) continue;
            this.playerStats[member][effect>>24&255]+=effect>>16 & 255;
        }
		
        this.playerStats[member][1]=this.playerStats[member][7];
    }

    private final void updateByMode() {
        if (this.stepping) {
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
            // A step started by a move keeps going in the facing direction until playerFrame
            // reaches a multiple of 4.
            if (this.playerFrame % 4==0) {
                this.stepping=false;
            }
            return;
        }
        // Only the game actions UP, LEFT, RIGHT and DOWN start a move (UP walks left, LEFT up,
        // RIGHT down and DOWN right); any other value leaves the player still.
        switch (this.gameAction) {
            case UP: {
                this.moveLeft();
			
                break;
            }
            case LEFT: {
                this.moveUp();
			
                break;
            }
            case RIGHT: {
                this.moveDown();
			
                break;
            }
            case DOWN: {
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




	// Record 1 holds the settings, record 2 the saved game
	private final boolean saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pa", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.hasWeapon);
            dos.writeBoolean(this.exitToStage11Open);
            dos.writeBoolean(this.confirmed);
            dos.writeBoolean(this.hasItemV);
            dos.writeBoolean(this.equip6Removed);
            dos.writeBoolean(this.playerVisible);
            dos.writeBoolean(this.partnerVisible);
            dos.writeBoolean(this.passageOpen);

            // The nested loops fix the array sizes the format expects: pickupAvailable 8x4,
            // playerStats 2x14, equipStock 16, itemStock 8, npcTable 10x6, scriptTriggers 5x5,
            // objectTable 3x8, actors 4x5.
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 4; ++col) {
                    dos.writeBoolean(this.pickupAvailable[row][col]);
                }
            }

            dos.writeInt(this.gameMode);
            dos.writeInt(this.chapter2);
            dos.writeInt(this.scriptTimer);
            dos.writeInt(this.deliveryCount);
            dos.writeInt(this.itemKindCount);
            dos.writeInt(this.equipKindCount);
            dos.writeInt(this.enemy4Battles);

            int idx;
            for (idx = 0; idx < 2; ++idx) {
                for (int col = 0; col < 14; ++col) {
                    dos.writeInt(this.playerStats[idx][col]);
                }
            }

            for (idx = 0; idx < 16; ++idx) {
                dos.writeInt(this.equipStock[idx]);
            }

            for (idx = 0; idx < 8; ++idx) {
                dos.writeInt(this.itemStock[idx]);
            }

            // partnerVisible and playerVisible appear a second time here, so both copies take up
            // space in the record.
            dos.writeBoolean(this.stepping);
            dos.writeBoolean(this.partnerJoined);
            dos.writeBoolean(this.partnerVisible);
            dos.writeBoolean(this.playerVisible);
            dos.writeBoolean(this.partnerAway);
            // fetchOpcode, scriptOp and scriptPos together let the script resume at the same opcode and
            // read position.
            dos.writeBoolean(this.fetchOpcode);
            dos.writeInt(this.scriptMode);
            dos.writeInt(this.scriptOp);
            dos.writeInt(this.scriptPos);
            dos.writeInt(153);
            dos.writeInt(153);
            dos.writeInt(this.playerX);
            dos.writeInt(this.playerY);
            dos.writeInt(this.facing);
            dos.writeInt(this.playerFrame);
            dos.writeInt(this.partnerX);
            dos.writeInt(this.partnerY);
            dos.writeInt(this.partnerFrame);
            dos.writeInt(this.gold);
            dos.writeInt(this.npcCount);

            for (int ix = 0; ix < 10; ++ix) {
                for (int iy = 0; iy < 6; ++iy) {
                    dos.writeInt(this.npcTable[ix][iy]);
                }
            }

            for (idx = 0; idx < 5; ++idx) {
                for (int col = 0; col < 5; ++col) {
                    dos.writeInt(this.scriptTriggers[idx][col]);
                }
            }

            for (idx = 0; idx < 3; ++idx) {
                for (int col = 0; col < 8; ++col) {
                    dos.writeInt(this.objectTable[idx][col]);
                }
            }

            for (idx = 0; idx < 4; ++idx) {
                for (int col = 0; col < 5; ++col) {
                    dos.writeInt(this.actors[idx][col]);
                }
            }

            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            if (rs.getNumRecords() == 2) {
                rs.setRecord(2, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            this.hasSave = true;
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

	private final void trySaveGame() {
        this.nextState = 0;
        if (this.saveGame()) {
            this.currentState = this.nextState = 141;
        } else {
            this.currentState = this.nextState = 142;
        }
    }

	private final void drawSaveSuccess() {
        this.drawFrame(0, 0, 100, 28);
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(2359308);
        this.graphics.drawString("\u6210\u529f\u5b58\u50a8\u8bb0\u5f55\uff01", 8, 8, 0);
    }

	private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("pa", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.soundEnabled);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

	private final void runPendingAction() {
        switch (this.scriptOp) {
            case 21:
                this.drawFooter();
                break;
            case 35:
            case 38:
            case 39:
            case 41:
                this.drawFade();
        }

    }

	// Runs script opcodes until one has to wait for a later frame
	private final void runScript() {
        int iy = 0;
        int ix = 0;
        int slot = 0;

        boolean needMore = true;
        while (needMore) {
            needMore = false;
            if (this.fetchOpcode) {
                this.fetchOpcode = false;
                this.scriptOp = this.scriptData[this.scriptPos++];
            }

            byte idx;
            int ad;
            switch (this.scriptOp) {
                case 20:
                    this.scriptTextId = this.scriptData[this.scriptPos++];
                    this.setText(this.textFor(this.scriptTextId));
                    this.scriptTextEnd = this.scriptData[this.scriptPos++] + this.scriptTextId;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 21:
                    this.wrapText();
                    if (this.advancePending) {
                        ++this.scriptTextId;
                        this.advancePending = false;
                        if (this.scriptTextId < this.scriptTextEnd) {
                            this.setText(this.textFor(this.scriptTextId));
                        } else {
                            needMore = true;
                            this.fetchOpcode = true;
                        }
                    }
                    break;
                case 22:
                    idx = this.scriptData[this.scriptPos++];
                    ad = this.scriptData[this.scriptPos++];
                    // itemKindCount tracks how many itemStock entries are nonzero, so it only grows
                    // when an entry leaves zero.
                    if (this.itemStock[idx] == 0) {
                        ++this.itemKindCount;
                    }

                    this.itemStock[idx] += ad;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 23:
                    idx = this.scriptData[this.scriptPos++];
                    ad = this.scriptData[this.scriptPos++];
                    this.itemStock[idx] -= ad;
                    if (this.itemStock[idx] == 0) {
                        --this.itemKindCount;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 24:
                    idx = this.scriptData[this.scriptPos++];
                    ad = this.scriptData[this.scriptPos++];
                    // equipKindCount counts the nonzero equipStock entries the same way that
                    // itemKindCount counts itemStock.
                    if (this.equipStock[idx] == 0) {
                        ++this.equipKindCount;
                    }

                    this.equipStock[idx] += ad;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 25:
                    idx = this.scriptData[this.scriptPos++];
                    ad = this.scriptData[this.scriptPos++];
                    this.equipStock[idx] -= ad;
                    // Removing any amount of equipment 6 also sets equip6Removed and writes 24 into
                    // npcTable[6][4]; until then loadStage3 gives NPC row 6 text 23.
                    if (idx == 6) {
                        this.equip6Removed = true;
                        this.npcTable[6][4] = 24;
                    }

                    if (this.equipStock[idx] == 0) {
                        --this.equipKindCount;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 26:
                    ++this.playerStats[0][4];
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 27:
                    --this.playerStats[0][4];
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 28:
                    this.currentState = 153;
                    this.nextState = 153;
                    this.scriptMode = 2;
                    this.fetchOpcode = true;
                    break;
                case 29:
                    this.currentState = 0;
                    this.nextState = 0;
                    this.scriptMode = 4;
                    this.fetchOpcode = true;
                    break;
                case 30:
                    for (idx = 0; idx < 5; ++idx) {
                        if (this.scriptTriggers[idx][2] > 0) {
                            continue;
                        }

                        for (ix = 0; ix < 5; ++ix) {
                            this.scriptTriggers[idx][ix] = this.scriptData[this.scriptPos++];
                        }
                        break;
                    }

                    // With every slot taken, the five operands are skipped.
                    if (idx == 5) {
                        this.scriptPos += 5;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 31:
                    for (idx = 0; idx < 5 && this.scriptTriggers[idx][1] != 0; ++idx) {
                        for (ix = 0; ix < 5 && this.scriptTriggers[idx][ix] == this.scriptData[this.scriptPos + ix]; ++ix) {
                        }

                        if (ix == 5) {
                            while (idx < 4) {
                                for (iy = 0; iy < 5; ++iy) {
                                    this.scriptTriggers[idx][iy] = this.scriptTriggers[idx + 1][iy];
                                }

                                ++idx;
                            }

                            this.scriptTriggers[4][1] = 0;
                            this.scriptTriggers[4][2] = 0;
                        }
                    }

                    this.scriptPos += 5;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 32:
                    // Steps the partner toward the player's tile by stepDelta per call; -1
                    // means it has arrived. Tile = (pixel + 192) / 16, so pixel 0 is tile 12.
                    if ((ad = this.getMoveDirection(this.partnerX, this.partnerY, (this.playerX + 320 - 128) / 16,
                            (this.playerY + 320 - 128) / 16)) != -1) {
                        this.partnerX = this.partnerX + this.stepDelta[0];
                        this.partnerY = this.partnerY + this.stepDelta[1];
                        this.partnerFrame = ad;
                    } else {
                        this.partnerVisible = false;
                        needMore = true;
                        this.fetchOpcode = true;
                    }
                    break;
                case 33:
                    if ((ad = this.getMoveDirection(this.partnerX, this.partnerY, this.scriptData[this.scriptPos],
                            this.scriptData[this.scriptPos + 1])) != -1) {
                        this.partnerX = this.partnerX + this.stepDelta[0];
                        this.partnerY = this.partnerY + this.stepDelta[1];
                        this.partnerFrame = ad;
                    } else {
                        this.scriptPos += 2;
                        needMore = true;
                        this.fetchOpcode = true;
                    }
                    break;
                case 34:
                    this.partnerX = this.playerX;
                    // The partner sits 12 px above playerY, the same offset opcode 41 applies.
                    this.partnerY = this.playerY - 12;
                    this.partnerVisible = true;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 35:
                    if (this.isTimeUp()) {
                        needMore = true;
                        this.fetchOpcode = true;
                    } else if (this.actionTimer == 7) {
                        idx = this.scriptData[this.scriptPos++];
                        ad = this.scriptData[this.scriptPos++];
                        this.scriptTimer = idx << 16 | ad;
                        this.runSceneActions(3, 3);
                        this.setPlayerStartFromTable();
                        this.stepping = false;
                        this.computeScrollOffset(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    }
                    break;
                case 38:
                    if (this.actionTimer == 0) {
                        this.resetFadeIn();
                    }

                    ++this.actionTimer;
                    if (this.stepFadeOut()) {
                        needMore = true;
                        this.fetchOpcode = true;
                        this.actionTimer = 0;
                    }
                    break;
                case 39:
                    if (this.actionTimer == 0) {
                        this.clearFade();
                    }

                    ++this.actionTimer;
                    if (this.stepFadeIn()) {
                        needMore = true;
                        this.fetchOpcode = true;
                        this.actionTimer = 0;
                    }
                    break;
                case 40:
                    this.scriptMode = 4;
                    this.gameMode = 4;
                    this.setupBattle(this.scriptData[this.scriptPos++], -1);
                    this.runSceneActions(3, 4);
                    this.fetchOpcode = true;
                    break;
                case 41:
                    if (this.isTimeUp()) {
                        needMore = true;
                        this.fetchOpcode = true;
                    } else if (this.actionTimer == 7) {
                        this.scriptTimer = this.scriptData[this.scriptPos++] << 16;
                        this.runSceneActions(3, 3);
                        this.stepping = false;
                        this.playerX = this.scriptData[this.scriptPos++] * 16 - 320 + 128;
                        this.playerY = this.scriptData[this.scriptPos++] * 16 - 320 + 128 - 12;
                        this.playerFrame = this.scriptData[this.scriptPos++];
                        // facing is playerFrame / 4, so playerFrame 9 gives facing 2.
                        this.facing = this.playerFrame / 4;
                        this.savedX = this.playerX;
                        this.savedY = this.playerY;
                        this.computeScrollOffset(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    }
                    break;
                case 42:
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 43:
                    idx = this.scriptData[this.scriptPos++];
                    if (idx == 0) {
                        this.hasWeapon = true;
                    } else if (idx == 1) {
                        this.hasItemV = true;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 44:
                    this.partnerJoined = false;
                    this.playerStats[1][0] = 0;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 45:
                    this.partnerJoined = true;
                    this.initEntityStats(1, this.playerStats[1][9]);
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 46:
                    idx = this.scriptData[this.scriptPos++];

                    for (ix = 0; ix < 3; ++ix) {
                        // Sets column 0 to 1 on every objectTable row whose column 4 matches the
                        // operand.
                        if (this.objectTable[ix][4] == idx) {
                            this.objectTable[ix][0] = 1;
                        }
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 47:
                    this.confirmed = true;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 48:
                    // Like opcode 33 but moves the player, and also updates playerFrame and the view
                    // each step.
                    if ((ad = this.getMoveDirection(this.playerX, this.playerY, this.scriptData[this.scriptPos],
                            this.scriptData[this.scriptPos + 1])) != -1) {
                        this.playerX = this.playerX + this.stepDelta[0];
                        this.playerY = this.playerY + this.stepDelta[1];
                        this.playerFrame = ad;
                        this.computeScrollOffset(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    } else {
                        this.scriptPos += 2;
                        needMore = true;
                        this.fetchOpcode = true;
                    }
                    break;
                case 49:
                    for (idx = 0; idx < 4; ++idx) {
                        if (this.actors[idx][0] != -1) {
                            continue;
                        }

                        this.actors[idx][0] = this.scriptData[this.scriptPos++];
                        this.actors[idx][1] = this.scriptData[this.scriptPos++] * 16 - 320 + 128;
                        this.actors[idx][2] = this.scriptData[this.scriptPos++] * 16 - 320 + 128;
                        this.actors[idx][3] = this.scriptData[this.scriptPos++];
                        this.actors[idx][4] = this.scriptData[this.scriptPos++];
                        break;
                    }

                    if (idx == 4) {
                        this.scriptPos += 5;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 50:
                    for (idx = 0; idx < 4; ++idx) {
                        if (this.actors[idx][0] == this.scriptData[this.scriptPos]) {
                            ix = idx;

                            while (ix < 3) {
                                for (iy = 0; iy < 5; ++iy) {
                                    this.actors[ix][iy] = this.actors[ix + 1][iy];
                                }

                                if (this.actors[ix + 1][0] == -1) {
                                    break;
                                }

                                ++ix;
                            }

                            this.actors[3][0] = -1;
                            break;
                        }
                    }

                    ++this.scriptPos;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 51:
                    for (idx = 0; idx < 2; ++idx) {
                        if (this.moveQueue[idx][1] != 0) {
                            continue;
                        }

                        this.moveQueue[idx][0] = this.scriptData[this.scriptPos++];
                        this.moveQueue[idx][1] = this.scriptData[this.scriptPos++];
                        this.moveQueue[idx][2] = this.scriptData[this.scriptPos++];
                        this.moveQueue[idx][3] = this.scriptData[this.scriptPos++];
                        break;
                    }

                    if (idx == 2) {
                        this.scriptPos += 4;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 52:
                    this.partnerX = this.scriptData[this.scriptPos++] * 16 - 320 + 128;
                    this.partnerY = this.scriptData[this.scriptPos++] * 16 - 320 + 128;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 53:
                    // Operand 0 slides the player, anything else slides the partner. The mover is
                    // pinned to x 80 and moves down 10 px per call; the operand is consumed only
                    // once y passes 128.
                    if (this.scriptData[this.scriptPos] == 0) {
                        this.playerX = 80;
                        this.playerY += 10;
                        this.computeScrollOffset(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                        if (this.playerY > 128) {
                            needMore = true;
                            this.fetchOpcode = true;
                            ++this.scriptPos;
                        }
                    } else {
                        this.partnerX = 80;
                        this.partnerY += 10;
                        this.computeScrollOffset(this.partnerX, this.partnerY);
                        this.setViewBounds(this.partnerX, this.partnerY);
                        if (this.partnerY > 128) {
                            needMore = true;
                            this.fetchOpcode = true;
                            ++this.scriptPos;
                        }
                    }
                    break;
                case 54:
                    idx = this.scriptData[this.scriptPos++];
                    if (idx == 0) {
                        this.playerVisible = false;
                    } else if (idx == 1) {
                        this.partnerVisible = false;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 55:
                    idx = this.scriptData[this.scriptPos++];
                    if (idx == 0) {
                        this.playerVisible = true;
                    } else if (idx == 1) {
                        this.partnerVisible = true;
                    }

                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 56:
                    ad = this.scriptData[this.scriptPos++];

                    for (slot = 0; slot < 4 && this.actors[slot][0] != ad; ++slot) {
                    }

                    this.actors[slot][4] = this.scriptData[this.scriptPos++];
                    this.computeScrollOffset(this.actors[slot][1], this.actors[slot][2]);
                    this.setViewBounds(this.actors[slot][1], this.actors[slot][2]);
                    this.fetchOpcode = true;
                    break;
                case 57:
                    this.partnerAway = true;
                    needMore = true;
                    this.fetchOpcode = true;
                    break;
                case 58:
                    this.gameMode = 5;
                    this.runSceneActions(3, 5);
            }
        }

    }

	private final void loadScript() {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/sc.out"));

        try {
            // The first signed short gives the script length, so a script holds at most 32767
            // bytes. On a read error scriptData keeps its old value.
            this.scriptData = new byte[dis.readShort()];
            dis.readFully(this.scriptData);
            dis.close();
        } catch (Exception e) {
        }

    }

	private final String textFor(int id) {
        return this.readResourceString("tlk", id);
    }

	private final void drawSelectedSprite() {
        this.graphics.setClip(0, 0, 128, 128);
        this.loadFrame(this.enemyStats[this.actionType][3], this.enemyStats[this.actionType][2]);
        // frameInfo[5] holds the frame height loaded by loadFrame and is used to lift the
        // sprite. The sprite bobs 2 px on odd ticks.
        this.graphics.drawImage(this.unitImages[15], this.enemyStats[this.actionType][0] - 3,
                this.enemyStats[this.actionType][1] - this.frameInfo[5] / 2 - 14 - this.animTick % 2 * 2, 0);
    }

	private final void drawBattleSkillList() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(13149293);
        this.graphics.fillRect(8, 8, 112, 114);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(8, 8, 112, 114);
        String[] names = new String[]{"\u695a\u8273\u6f6e  lv  ", "\u4f55\u96e8\u99a8  lv  "};
        this.graphics.drawString(new StringBuffer().append(names[this.actionType])
                .append(this.playerStats[this.actionType][9] + 1).toString(), 10, 10, 0);
        this.graphics.drawString("\u5185\u529b", 10, 24, 0);
        this.graphics.drawString(new StringBuffer()
                .append(this.playerStats[this.actionType][1]).append(" / ")
                .append(this.playerStats[this.actionType][7]).toString(), 58, 22,
                0);

        while (index < this.playerStats[this.selectedUnit][4]) {
            this.graphics.drawString(this.getSkillName(this.actionType, index), 40,
                    38 + index * 14, 0);
            ++index;
        }

        this.graphics.drawRect(19, 38 + this.skillChoice[this.selectedUnit][0] * 14 - 1, 90, 14);
        this.drawStatusBar(48, 30, 1, this.playerStats[this.actionType][1], this.playerStats[this.actionType][7], 50, 6);
    }

	private final void drawSideSprites() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        if (this.actionParams[this.selectedUnit][2] == 0) {
            if (this.actionParams[this.selectedUnit][1] == 0) {
                this.drawSelectedSprite();
            } else {
                for (index = 0; index < 2; ++index) {
                    if (this.enemyStats[index][4] >= 1) {
                        this.loadFrame(this.enemyStats[index][3], this.enemyStats[index][2]);
                        this.graphics.drawImage(this.unitImages[15],
                                this.enemyStats[index][0] - 3, this.enemyStats[index][1] - this.frameInfo[5] / 2 - 14
                                        - this.animTick % 2 * 2, 0);
                    }
                }
            }
        } else if (this.actionParams[this.selectedUnit][1] == 0) {
            this.loadFrame(10 + this.actionType, this.enemyStats[this.actionType][2]);
            this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.actionType][0] - 3,
                    this.allyUnits[this.actionType][1] - this.frameInfo[5] / 2 - 14 - this.animTick % 2 * 2, 0);
        } else {
            for (index = 0; index < 2; ++index) {
                if (this.playerStats[index][0] >= 1) {
                    this.loadFrame(10 + index, this.enemyStats[index][2]);
                    this.graphics.drawImage(this.unitImages[15], this.allyUnits[index][0] - 3,
                            this.allyUnits[index][1] - this.frameInfo[5] / 2 - 14 - this.animTick % 2 * 2, 0);
                }
            }
        }

    }

	private final void drawActionMenu() {
        int cursorX = 56;
        int cursorY = 16;
        this.graphics.setClip(0, 0, 128, 128);
        this.loadFrame(10 + this.selectedUnit, this.allyUnits[this.selectedUnit][2]);
        this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.selectedUnit][0] - 2,
                this.allyUnits[this.selectedUnit][1] - this.frameInfo[5] / 2 - 16 - this.animTick % 2 * 2, 0);
        this.graphics.setColor(16711680);
        this.graphics.fillArc(73, 16, 17, 17, 0, 360);
        this.graphics.fillArc(56, 33, 17, 17, 0, 360);
        this.graphics.fillArc(90, 33, 17, 17, 0, 360);
        this.graphics.fillArc(73, 50, 17, 17, 0, 360);
        this.graphics.setColor(0);
        this.graphics.drawString("\u653b", 76, 19, 0);
        this.graphics.drawString("\u672f", 59, 36, 0);
        this.graphics.drawString("\u7269", 93, 36, 0);
        this.graphics.drawString("\u9003", 76, 53, 0);
        switch (this.menuIndex) {
            case 0:
                cursorX = 78;
                cursorY = 12;
                break;
            case 1:
                cursorX = 61;
                cursorY = 29;
                break;
            case 2:
                cursorX = 95;
                cursorY = 29;
                break;
            case 3:
                cursorX = 78;
                cursorY = 46;
        }

        this.graphics.drawImage(this.unitImages[15], cursorX, cursorY - this.animTick % 3, 0);
    }

	private final void drawItemMenu() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(13149293);
        this.graphics.fillRect(8, 8, 112, 114);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(8, 8, 112, 114);
        // itemKindCount is the number of nonzero itemStock entries, so zero means there is
        // nothing to list.
        if (this.itemKindCount == 0) {
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 10, 10, 0);
            return;
        }

        while (index < 4 && this.itemIds[this.cursor / 4 * 4 + index] != -1) {
            this.graphics.drawString(this.getItemName(this.itemIds[this.cursor / 4 * 4 + index]), 12,
                    8 + index * 16 + 8, 0);
            this.graphics.drawString(new StringBuffer()
                    .append(this.itemStock[this.itemIds[this.cursor / 4 * 4 + index]]).append("").toString(), 100,
                    10 + index * 16 + 8, 0);
            ++index;
        }

        this.graphics.drawRect(11, 7 + this.cursor % 4 * 16 + 8, 106, 14);
        this.graphics.drawLine(8, 88, 120, 88);
        this.graphics.drawString("\u91d1\u94b1", 12, 96, 0);
        this.graphics.drawString(new StringBuffer().append(this.gold).append("").toString(), 108, 100, 0);
        this.graphics.drawImage(this.unitImages[15], 61, 88 + this.animTick % 4, 0);
    }

	private final void drawActiveSprite() {
        this.graphics.setClip(0, 0, 128, 128);
        this.loadFrame(10 + this.actionType, this.allyUnits[this.actionType][2]);
        this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.actionType][0] - 3,
                this.allyUnits[this.actionType][1] - this.frameInfo[5] / 2 - 14, 0);
    }

	private final void drawStatusPanels() {
		drawFrame(4, 8, 120, 112);
		for (int i = 0; i < 2; i++) {
			if (playerStats[i][0] == 0) {
				break;
			}
			graphics.setClip(12, 17 + i * 46 + 8, 32, 32);
			graphics.drawImage(portraitImage, 8 - i * 32 + 4, 17 + i * 46 + 8, 0);
			String names[] = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(2359308);
			graphics.drawString(names[i], 48, 13 + i * 46 + 8, 0);
			drawStatusBar(48, 33 + i * 46 + 8, 0, playerStats[i][0], playerStats[i][6], 50, 6);
			drawNumber(playerStats[i][0], 72, 25 + i * 46 + 8, 8, 8, 1, 2);
			drawNumber(playerStats[i][6], 108, 25 + i * 46 + 8, 8, 8, 1, 0);
			drawStatusBar(48, 47 + i * 46 + 8, 1, playerStats[i][1], playerStats[i][7], 50, 6);
			drawNumber(playerStats[i][1], 72, 39 + i * 46 + 8, 8, 8, 1, 2);
			drawNumber(playerStats[i][7], 108, 39 + i * 46 + 8, 8, 8, 1, 0);
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(2359308);
		graphics.drawRect(11, 12 + menuIndex * 46 + 8, 106, 42);
	}
	private final void loadSoundEffects() {
		try {
			byte[] data = new byte[108];
			InputStream is = this.getClass().getResourceAsStream("/res/fbg.ott");
			is.read(data);
			is.close();
			battleMusic = new Sound(data, 1);
			data = new byte[59];
			is = this.getClass().getResourceAsStream("/res/bg.ott");
			is.read(data);
			is.close();
			bgMusic = new Sound(data, 1);
			System.gc();
		}
		catch (Exception e) {
		}
	}

	private final void drawSoundSettings() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(65535);
		graphics.drawString("\u58f0\u97f3\u8bbe\u5b9a", 68, 92, 0);
		graphics.drawString("\u5f00", 92, 104, 0);
		graphics.drawString("\u5173", 92, 116, 0);
		graphics.fillArc(80, 104 + menuIndex * 12, 12, 12, 0, 360);
	}

	private final void drawCharacterPanel() {
		drawFrame(4, 8, 120, 112);
		drawHeroPortrait(6, 6);
		graphics.setClip(0, 0, 128, 128);
		String[] names = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
		graphics.drawString(names[actionType], 42, 30, 0);
		String[] labels = { "\u4f53\u529b", "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", 
				"\u7ecf\u9a8c", "\u5934\u6234", "\u8eab\u7a7f", "\u624b\u6301", "\u811a\u8e0f" };
		for (int i = 0; i < 5; i++) {
			if (i + menuIndex * 5 >=9) 
				break;
			graphics.drawString(labels[i + menuIndex * 5], 
					14, 
					40 + i * 14 + 8, 
					0);
		}
		drawNumber(playerStats[actionType][9]+1, 108, 34, 8, 8, 0, 0);
		if (menuIndex == 0) {
			drawStatusBar(48, 54, 0, playerStats[actionType][0], playerStats[actionType][6], 50, 6);
			drawNumber(playerStats[actionType][0], 72, 46, 8, 8, 1, 2);
			drawNumber(playerStats[actionType][6], 108, 46, 8, 8, 1, 0);
			drawStatusBar(48, 68, 1, playerStats[actionType][1], playerStats[actionType][7], 50, 6);
			drawNumber(playerStats[actionType][1], 72, 60, 8, 8, 1, 2);
			drawNumber(playerStats[actionType][7], 108, 60, 8, 8, 1, 0);
			drawStatusBar(48, 82, 2, playerStats[actionType][2], playerStats[actionType][2], 50, 6);
			drawNumber(playerStats[actionType][2], 72, 74, 8, 8, 1, 0);
			drawStatusBar(48, 96, 3, playerStats[actionType][3], playerStats[actionType][3], 50, 6);
			drawNumber(playerStats[actionType][3], 72, 88, 8, 8, 1, 0);
			drawStatusBar(48, 110, 4, playerStats[actionType][5], playerStats[actionType][8], 50, 6);
			drawNumber(playerStats[actionType][5], 72, 102, 8, 8, 1, 0);
		}else {
			graphics.setColor(2359308);
			graphics.setClip(0, 0, 128, 128);
			for (int i = 0; i < 4; i++) {
				if (playerStats[actionType][10+i] == -1)
					graphics.drawString("\u65e0", 72, 40 + i * 14 + 8, 0);
				else
					graphics.drawString(getEquipName(playerStats[actionType][10+i]), 72, 
							40 + i * 14 + 8, 0);
			}
		}
	}
	private final void setText(String text){
		infoText=text;
		textLength=infoText.length();
		wrapText();
	}

	private final void drawGameMenu() {
		drawFrame(0, 0, 64, 96);
		graphics.setClip(0, 0, 128, 128);
		String[] labels = { "\u8fd4\u56de\u6e38\u620f", "\u5b58\u50a8\u6e38\u620f", "\u91cd\u65b0\u8f7d\u5165",
				"\u6e38\u620f\u8bbe\u5b9a", "\u6e38\u620f\u8bf4\u660e","\u9000\u51fa\u6e38\u620f"};
		for (int i = 0; i < 6; i++) {
			graphics.drawString(labels[i],8,8+i*14,0);
		}
		graphics.setColor(2359308);
		graphics.drawRect(6,7+menuIndex*14,51,14);
	}

	private final void drawFieldMessage(){
		drawFooter();
	}

	private final void finishFieldMessage(){
		wrapText();
		if(advancePending){
			advancePending=false;
			nextState=currentState=153;
		}
	}

	private final void drawNpcDialog(){
		drawFooter();
		graphics.setClip(0, 0, 128, 128);
		if(npcTable[activeNpc][0]==255){
			return;
		}
		graphics.drawImage(icons[npcTable[activeNpc][0]], 6, 98, 0);
	}

	/**
	 * Scans npcTable up to its -1 sentinel or npcCount rows, whichever comes first. It returns
	 * true only when an entry matched and the loop broke early. Reaching the sentinel forces k to
	 * npcCount, so that case also returns false. inputEnabled stays false for the whole scan.
	 */
	private final boolean checkTileEvent(){
		inputEnabled=false;
		// tile the player stands on
		int tileX=(playerX+320-128)/16,tileY=(playerY+320-128)/16,k;
		for(k=0;k<npcCount;k++){
			if(npcTable[k][0]==-1){
				k=npcCount;
				break;
			}
			if(facing==npcTable[k][3])
				continue;
			// the player has to face the entry from the opposite side
			if(facing==(npcTable[k][3]+2)%4){
				int dx=0,dy=0;
				switch(npcTable[k][3]){
				case 1:
					dx=1;dy=1;
					break;
				case 2:
					dy=2;
					break;
				case 3:
					dx=-1;dy=1;
					break;
				default:
					break;
				}
				if(npcTable[k][1]==tileX+dx && npcTable[k][2]==tileY+dy){
					// A -1 in column 4 means a direct state change to column 5. Any other value is
					// a dialogue id, shown through state 140, and the row is remembered in
					// activeNpc.
					if(npcTable[k][4]==-1){
						currentState=nextState=npcTable[k][5];
					}else{
						setText(getNpcDialogue(npcTable[k][4]));
						activeNpc=k;
						currentState=nextState=140;
					}
					break;
				}
			}
		}
		inputEnabled=true;
		if(k==npcCount)
			return false;
		return true;
	}

	private final void drawQuantityPanel() {
		drawFrame(0, 48, 128, 28);
		graphics.setClip(0, 0, 128, 128);
		graphics.drawString("\u6570\u91cf", 8,  56, 0);
		graphics.setClip(70 - animTick % 4, 61, 4, 6);
		graphics.drawImage(arrowImage, 54 - animTick % 4, 61, 0);
		graphics.setClip(116 + animTick % 4, 61, 4, 6);
		graphics.drawImage(arrowImage, 104 + animTick % 4, 61, 0);
		drawNumber(actionType, 106, 60, 8, 8, 1, 0);
	}

	private final void drawTradePanel() {
		drawFrame(0, 92, 128, 36);
		int icon = 0;
		String[] labels=new String[3];
		switch (currentState) {
		case 35:
			icon = 11;
			labels[0] = "\u4e70";
			labels[1] = "\u5356";
			labels[2] = "\u5b8c\u6210";
			break;
		case 44:
			icon = 4;
			labels[0] = "\u4e70";
			labels[1] = "\u5356";
			labels[2] = "\u5b8c\u6210";
			break;
		case 53:
			icon = 7;
			labels[0] = "\u597d";
			labels[1] = "\u4e0d\u597d";
			labels[2] = "";
			break;
		default:
			break;
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(icons[icon], 6, 98, 0);
		for (int i = 0; i < 3; i++) {
			graphics.drawString(labels[i],42+i*24,98,0);
		}
		graphics.setClip(42 + actionType * 24, 93, 6, 4);
		graphics.drawImage(arrowImage, 42 + actionType * 24, 93, 0);
	}

	private final void checkScriptTriggers(){
		int rx=(playerX+320-128)>>4;
		int ry=(playerY+320-128+12)>>4;
		for(int i=0;i<5;i++){
			if(scriptTriggers[i][1]==0)
				break;
			if(scriptTriggers[i][2]!=chapter2)
				break;
			switch(scriptTriggers[i][1]){
				case 1:
					if(rx==scriptTriggers[i][3]&&ry==scriptTriggers[i][4]){
						scriptMode=1;
						runScript();
					}
					break;
				case 2:
					if(Math.abs(rx-scriptTriggers[i][3])+Math.abs(ry-scriptTriggers[i][4])==1){
						scriptMode=1;
						runScript();
					}
					break;
			}
		}
	}

	private final void nextEnemyAction(){
		actionTimer=0;
		selectedUnit++;
		int i=0;
		for(i=0;i<2&&playerStats[i][0]<=0;i++){}
		if(i==2){
			currentState=nextState=126;
			return;
		}
		if(selectedUnit<2&&enemyStats[selectedUnit][4]>0){
			if(playerStats[chosenActions[selectedUnit][1]][0]<1){
				chosenActions[selectedUnit][1]=i;
			}
			currentState=nextState=21;
		}else{
			for(int j=0;j<2;j++)
				if(playerStats[j][0]>0){
					selectedUnit=j;
					break;
				}
			enemyPhase=false;
			animScriptPos=0;
			currentState=nextState=0;
		}
	}

	private final void startPlayerTurn(){
		selectedUnit++;
		actionTimer=0;
		animScriptPos=0;
		int i=0;
		for(i=0;i<2&&enemyStats[i][4]<=0;i++){}
		if(i==2){
			currentState=nextState=127;
			grantBattleRewards();
			return;
		}
		if(selectedUnit!=1||playerStats[selectedUnit][0]<=0){
			currentState=nextState=125;
			return;
		}
		if(chosenActions[selectedUnit][0]==6){
			if(enemyStats[chosenActions[selectedUnit][1]][4]<1){
				chosenActions[selectedUnit][1]=i;
			}
			currentState=nextState=6;
			loadAnimFrames(chosenActions[selectedUnit][2]);
		}else if(chosenActions[selectedUnit][0]==7){
			if(actionParams[selectedUnit][2]==0&&enemyStats[chosenActions[selectedUnit][1]][4]<1){
				chosenActions[selectedUnit][1]=i;
			}
			currentState=nextState=7;
		}else if(chosenActions[selectedUnit][0]==8){
			currentState=nextState=8;
			loadAnimFrames(chosenActions[selectedUnit][2]);
		}
	}

	private final void drawFieldUseViewMenu(){
		switch(returnState){
			case 22:
				drawFieldSkillList();break;
			case 23:
				drawFieldEquipList();break;
			case 24:
				drawFieldItemList();break;
		}
		drawFrame(44,40,40,48);
		graphics.setClip(0, 0, 128, 128);
		graphics.drawString("\u4f7f\u7528", 52,48, 0);
		graphics.drawString("\u67e5\u770b", 52,68, 0);
		graphics.setColor(2359308);
		graphics.drawRect(50,46+menuIndex*20,28,15);
	}

	private final void releaseStage2(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadStage2(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;	
		int[] iconIds={3,5,8,16,0,7,4,11,6};
		loadResource("f");
		for(int j=0;j<iconIds.length;j++){
			icons[iconIds[j]]=loadImage(iconIds[j]);
		}
		releaseResources();
		npcCount=8;
		int[][] npcRows={{8,2,8,3,16,153},{16,8,2,3,18,153},{11,7,7,0,1,35},{4,14,6,0,0,44},
				{7,5,15,0,2,53},{5,12,11,0,15,153},{3,17,17,0,14,153},{0,11,16,0,12,153},
				{-1,0,0,0,0,0}};
		if(itemStock[6]>0){
			npcRows[7][4]=13;npcRows[7][5]=139;
		}
		if(hasWeapon==false){
			npcRows[6][4]=8;npcRows[5][4]=9;npcRows[1][4]=11;
		}
		if(exitToStage11Open==false){
			npcRows[0][4]=10;
		}
		// The rows are copied into npcTable by reference. npcTable needs at least 10 rows,
		// because a ninth entry can be added and the sentinel then moves to index 9.
		System.arraycopy(npcRows, 0, npcTable, 0, npcRows.length);
		if(hasWeapon==true&&playerStats[1][0]==0){
			partnerX=-96;partnerY=-96;partnerFrame=0;
			npcTable[8][0]=6;npcTable[8][1]=8;npcTable[8][2]=7;npcTable[8][3]=2;
			npcCount=9;
		}else if(playerStats[1][0]>0){
			npcTable[8][0]=6;npcTable[8][1]=13;npcTable[8][2]=16;
			npcTable[8][3]=0;npcTable[8][4]=19;npcTable[8][5]=153;
			npcCount=9;
		}
		npcTable[npcCount][0]=-1;
		int[][] objects={{1,16,0,9,11,1,16,16*2},
					{1,18,9,0,4,1,16*2,16},
					{1,17,19,12,10,0,16,16*2}};
		if(hasWeapon==true&&playerStats[1][0]==0){
			objects[2][0]=0;
		}
		if(hasWeapon==false){
			objects[1][0]=0;objects[1][1]=11;
		}
		if(exitToStage11Open==false){
			objects[0][0]=0;objects[0][1]=10;
		}
		// This copies objectTable.length rows from a 3-row source. objectTable must not have more
		// than 3 rows, or arraycopy throws.
		System.arraycopy(objects, 0, objectTable, 0, objectTable.length);
		pickups[0][0]=-1;
		markers[0][0]=-1;
		if(hasWeapon==false){
			partnerVisible=true;
			partnerX=16;partnerY=16*4;partnerFrame=0;
		}
	}

	private final void releaseStage1(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadStage1(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;
		int[] iconIds={12,14,13,0};
		loadResource("f");
		for(int j=0;j<iconIds.length;j++){
			icons[iconIds[j]]=loadImage(iconIds[j]);
		}
		releaseResources();
		loadImages(3);
		icons[25]=loadImage(2);
		releaseResources();
		npcCount=4;
		int[][] npcRows={{0,2,17,0,7,153},{14,13,9,0,3,153},{13,6,11,0,4,153},
				{12,9,4,0,4,153},{-1,0,0,0,0,0}};
		if(hasWeapon==false&&deliveryCount<5&&itemStock[6]<1){
			npcRows[0][4]=5;npcRows[0][5]=136;
		}
		System.arraycopy(npcRows, 0, npcTable, 0, npcRows.length);
		int[][] objects={{1,0,0,6,10,1,16,16},
					{-1,0,0,0,0,0,0,0}};
		System.arraycopy(objects, 0,objectTable, 0, objects.length);
		pickups[0][0]=-1;
		markers[0][0]=-1;
	}

	private final void releaseStage3(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadStage3(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;
		int[] iconIds={3,7,4,11,15,2,1};
		loadResource("f");
		for(int j=0;j<iconIds.length;j++){
			icons[iconIds[j]]=loadImage(iconIds[j]);
		}
		releaseResources();
		int[][] npcRows={{11,12,15,0,1,35},{4,5,14,0,0,44},
				{7,8,5,0,2,53},{3,5,5,0,20,153},
				{2,8,15,0,22,153},{15,13,8,0,21,153},
				{1,8,10,0,24,153},{-1,0,0,0,0,0}};
		if(equip6Removed==false){
			npcRows[6][4]=23;
		}
		System.arraycopy(npcRows, 0, npcTable, 0, npcRows.length);
		npcCount=7;
		npcTable[npcCount][0]=-1;
		int[][] objects={{1,17,0,3,15,0,16,16*3},
					{1,17,9,19,7,0,16,16},
					{1,0,19,9,11,0,16,16*2}};
		if(playerStats[1][0]==0){
			objects[0][0]=0;
		}else if(confirmed==false){
			objects[0][0]=0;objects[0][1]=27;
		}else if(hasItemV==false){
			objects[0][0]=0;objects[0][1]=28;
		}
		// Same row-count rule as in loadStage2: objectTable may have at most 3 rows.
		System.arraycopy(objects, 0,objectTable, 0, objectTable.length);
		pickups[0][0]=-1;
		markers[0][0]=-1;
		if(playerStats[1][0]==0){
			partnerVisible=false;
		}
	}

	private final void moveSouth(){
		playerFrame=(playerFrame+1)%4;
		playerY+=4;
	}

	private final void moveWest(){
		// For example, playerFrame 5 becomes (6%4)+4 = 6.
		playerFrame=(playerFrame+1)%4+4;
		playerX-=4;
	}

	private final void moveEast(){
		playerFrame=(playerFrame+1)%4+12;
		playerX+=4;
	}

	private final void moveNorth(){
		playerFrame=(playerFrame+1)%4+8;
		playerY-=4;
	}

	private final void drawYesNoPanel() {
		drawFrame(0, 92, 128, 36);
		String[] labels=new String[2];
		labels[0]="\u597d";
		labels[1]="\u4e0d\u597d";
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(icons[0], 6, 98, 0);
		for (int i = 0; i < 2; i++) {
			graphics.drawString(labels[i],42+i*34,98,0);
		}
		graphics.setClip(42 + actionType * 34, 93, 6, 4);
		graphics.drawImage(arrowImage, 42 + actionType * 34, 93, 0);
	}
}
