/*
 * Runs a complete turn-based role-playing game on one 128 by 160 full-screen canvas. runFrame
 * drives it: updateFrame advances the current gameMode (splash, title, field, battle, ending) and
 * repaint draws the same mode. Within a mode, menuState picks the screen that update and paint
 * use, and nextState picks the handler for keys. runStateHandlers frees one mode's images and
 * loads the next, reading packed PNG chunks through loadResource, decodeImage and
 * freeResourcePack, which share static pack buffers and must be called in that order. In the
 * field, the scene script and the tables filled by the stage loaders steer movement, dialog, shops
 * and battles, and the game is saved to and loaded from record store "pa" field by field.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * Implements PlayerListener so the music Player can report its events back to this canvas;
 * playerUpdate starts playback when the device becomes available.
 */
public final class GameScreen extends FullCanvas implements PlayerListener {

    /**
     * Alpha nibble, 0 to 15, that fadeInStep and fadeOutStep store into fadeValue before stepping
     * it by 2. initFade starts it at 15 and resetFade at 0.
     */
    private int fadeAlpha;
    /**
     * RGB part of the fade colour, kept in the low 24 bits of fadeValue. Both initFade and
     * resetFade leave it black (0).
     */
    private int fadeColor;
    /**
     * Canvas game action of the last key pressed (UP, DOWN, LEFT, RIGHT, FIRE and so on).
     * keyReleased sets 16777215, which matches none of them, so walking stops when the key is let
     * go.
     */
    private int gameAction;
    /**
     * Shared index with several meanings. In battle it is the party or enemy slot now acting. In
     * the field menus it is the member whose skills or items are shown. In the ending it is the
     * picture being faded, and from 4 on it means the credits roll.
     */
    private int stageIndex;
    /**
     * Read position in animOps. It is reset to 0 before each new template is used and left just
     * after the last opcode run, so runAnimScript resumes where it stopped.
     */
    private int animOpPos;
    private int[] animOps;
    /**
     * True while the enemies' actions play out. runAnimScript, updateAttackAnimation and the layer
     * drawers swap the roles of partyPos and enemyUnits on it. assignEnemyActions sets it;
     * advanceEnemyTurn, setupBattle and both battle exits clear it.
     */
    private boolean enemyTurn;
    /**
     * True for a battle started with a fixed monster kind through setupBattle. The escape command
     * then sends the menu back to state 1 instead of rolling, and leaving the battle clears it.
     */
    private boolean scriptedBattle;
    // Set after talking to the stage-2 object whose column 0 is 3 once stage6SceneDone is set.
    // Until then loadStage2 blocks exit 0 (tile 0,9, to stage 11) and gives object 0 dialog 10,
    // not 16.
    private boolean exitToStage11Open;
    // Set by script command 25 removing equipment 6; loadStage3 then gives object row 6 dialog 24.
    private boolean equip6Removed;

    /**
     * When false, drawPlayer draws nothing. Script commands 54 and 55 with argument 0 change it,
     * and it is saved and loaded with the game.
     */
    private boolean playerVisible;
    // Set by script command 43 with choice 1; until then loadStage3 blocks its exit at tile 0,3 to
    // stage 15 (event row 0).
    private boolean exitToStage15Open;
    // Set by script command 43 with choice 0, which ends the stage-6 scene (the battle with monster
    // kind 1, then command 44 takes the partner out) before the warp to stage 2. Only while it is
    // clear does loadStage6 add its second battle row and monster 22, which the scene removes.
    private boolean stage6SceneDone;
    /**
     * Cleared when a list the menu needs is empty (buildBagIndex, buildItemIndex and the two sell
     * lists). While it is false, confirm keys in the field, shop and battle menus do nothing; the
     * back paths set it true again.
     */
    private boolean listHasItems;
    /**
     * keyPressed ignores keys while this is false. handleBattleMenuKey, tryTalkToNpc, tryOpenChest
     * and the sound toggles clear it on entry and set it again when they finish; loadMainMenu sets
     * it at the title.
     */
    private boolean inputEnabled;
    /**
     * Set by script command 45, which also rebuilds the second member's stats at their stored
     * level; cleared by command 44. Together with partnerLeft it decides whether member 1 is
     * drawn, revived after battle and offered as an item target.
     */
    private boolean partnerJoined;
    /**
     * Whether drawWalker shows the second character on the field. loadStage2, loadStage3,
     * loadStage4, loadStage10, loadStage11 and script commands 32, 34, 54 and 55 change it, and it
     * is saved with the game.
     */
    private boolean walkerVisible;
    /**
     * Set by script command 57. While set, member 1 is not drawn in battle, is not revived when a
     * battle ends and cannot be picked as an item target.
     */
    private boolean partnerLeft;
    /**
     * When true, runScript reads a new opcode from script at scriptPos. A command that must span
     * several frames leaves it false, so the same opcode runs again on the next call.
     */
    boolean commandDone;
    /**
     * Whether background music plays. loadSettings reads it from record 1 of store "pa", the sound
     * menus change it and saveSettings writes it back.
     */
    public boolean soundOn;
    // Set by script command 47, which the script reaches on stage 1 after its battle with monster
    // kind 2; loadStage3 then shows dialog 28 instead of 27 at its blocked exit (tile 0,3).
    private boolean stage1SceneDone;
    /**
     * Set by unlockGate. Because loadMap reloads mapData on every stage change, loadStage6 reopens
     * the same six gate tiles whenever this is set.
     */
    private boolean gateOpen;
    /**
     * Tile values at or above this count as walls for moveUp, moveDown, moveLeft and moveRight.
     * Each stage loader sets it (4, 8, 10 or 16) to suit its tile sheet.
     */
    private int firstBlockingTile;
    /**
     * Counts battles started with monster kind 4. The second such battle sets that monster's hit
     * points to 83; from the first one on, drawWalker hides the walker outside stage 14 and
     * loadStage14 puts the actor at a new spot.
     */
    private int monster4Battles;
    /**
     * Position the camera follows in free roam. State 153 copies the player position into focusX
     * and focusY every frame before working out the scroll offset.
     */
    private int focusX;
    private int focusY;
    /**
     * General step counter shared by phased routines: the fade cycle (0 to 13), the battle
     * animation steps (0 to 4), the damage popup (counts to 5), the title animation and the
     * ending. Each owner puts it back to 0 when done, so only one of them may run at a time.
     */
    private int fadeStep;
    /**
     * Opcode of the script command now running. drawOverlay and handleSceneInput also read it to
     * show dialog or fades and to route keys while a scene plays.
     */
    int scriptOpcode;
    /**
     * Index in message where the next page starts. It is 0 while no message is being paged, which
     * is how the shop update methods tell whether this visit's trade has been made yet.
     */
    private int pageStart;
    /**
     * mapObjects row of the character last talked to; updateNpcMessage reads its target state and
     * drawNpcMessage its icon.
     */
    private int eventRow;
    /**
     * Value chosen with left and right: a target slot in battle, a column of a choice bar, a
     * member on the status screens, or an amount in a shop. It is kept between pickMin (or 0) and
     * pickMax.
     */
    private int pickValue;
    private int pickMax;
    private int pickMin;
    /**
     * State that key handlers dispatch on. It usually equals menuState, but some places set them
     * apart: a failed inn payment shows state 55 while keys go to 140, a shop trade keeps
     * menuState 40, 43, 49 or 52 with nextState 140, and choosing a member in state 27 runs 31 to
     * 33 while keys stay on 27.
     */
    private int nextState;
    /**
     * Count of equipment indices whose equipCounts entry is nonzero; buy, sell and equip change
     * it only when an entry crosses zero.
     */
    private int equipKindsHeld;
    /**
     * Must be 0 or 1: equipItem reads the wear nibble at bit 16 - equipMember * 4, and 2 would
     * land on the stage-2 shop nibble.
     */
    private int equipMember;
    /**
     * Gold and experience won in the current battle. grantBattleRewards sums them,
     * drawVictoryPanel shows them, and both battle exits set them back to 0.
     */
    private int expGained;
    private int goldGained;
    /**
     * Set by wrapText when a page is requested after the last one. Each caller that acts on it
     * clears it first, so the end of a message is handled once.
     */
    private boolean messageFinished;
    /**
     * Default font set by resetGame. wrapText measures characters with it and the ending centres
     * its lines with it, so it must be set before any message is laid out.
     */
    public Font font;
    /**
     * Graphics of the paint call in progress. Every draw helper uses this field, so they may only
     * run inside paint; runAnimScript draws as it runs, which is why battle animations are
     * advanced from the paint-side layer methods.
     */
    private Graphics graphics;
    /**
     * Set when record store "pa" holds two records, or after a save. It decides whether Continue
     * can load a game.
     */
    public boolean saveExists;
    /**
     * Highlighted row of the current list or menu; cursorMax is its last valid value and
     * selectedRow keeps a row to come back to.
     */
    private int cursorRow;
    private int cursorMax;
    private int selectedRow;
    private Image arrowImage;
    private Image mapTileImage;
    private Image openChestImage;
    private Image emptySlotImage;
    /**
     * Battle sprite sheets from pack 0. loadSprites fills slots 0 to 19: monster kinds 0 to 4 use
     * their own index, party members 10 and 11, and the menu, marker and digit pictures sit
     * between 14 and 19. Slot 20 is the backdrop chosen by stage.
     */
    private Image[] imgSprites;
    /**
     * Field icons and character pictures, indexed by the icon number in column 0 of mapObjects or
     * monsterTable. Stage loaders fill only the slots they use, and clearImageCache empties all
     * 26.
     */
    private Image[] iconImages;
    private Image panelSliceImage;
    /**
     * Four pictures shown one after another in the ending, filled by loadEndingImages.
     */
    private Image[] fadePictures;
    private Image memberFigureImage;
    private Image markerImage;
    /**
     * Two splash images: entry 0 of pack "m" and a separate PNG file, shown for 20 frames each.
     */
    private Image[] splashImages;
    /**
     * Title background, animated figure strip and menu label strip, from entries 1 to 3 of pack
     * "m".
     */
    private Image[] mainMenuImages;
    private Image walkerImage;
    private Image coinImage;
    private Image digitImage;
    private Image itemIconImage;
    private Image playerImage;
    private Image optionListImage;
    private Image panelImage;
    private Image selectLabelImage;
    private Image flagImage;
    private Image equipLabelImage;
    private Image[] skillNameImages;
    private Image memberLabelImage;
    private Image itemLabelImage;
    private Image statLabelImage;
    private Image twoOptionImage;

    /**
     * Raw key code of the last press, with the two soft keys remapped to -22 and -21. keyReleased
     * sets 16777215.
     */
    private int pressedKey;
    /**
     * Loop count handed to the music thread with musicPath; every call here passes -1.
     */
    private int musicLoops;
    /**
     * Packed fade colour: alpha nibble from bit 24 up and RGB in the low 24 bits. drawFade paints
     * it over the whole screen when the alpha is above 0.
     */
    private int fadeValue;


    /**
     * Per acting slot: {template or attack id, scope (0 one target, nonzero the whole side),
     * target side (0 the actor's foes, nonzero its allies), power, skill point cost}. The battle
     * menu fills it for the party and assignEnemyActions fills the first four columns for enemies.
     */
    private int[][] skillAction;

    /**
     * 20 by 20 tile values of the current stage, filled by loadMap. unlockGate, toggleSwitch and
     * loadStage6 change it in place, so those changes last only until the next stage load.
     */
    public static byte[][] mapData = new byte[20][20];

    /**
     * Up to three trigger areas of the stage, ended by a row whose column 0 is -1: {0 blocked with
     * a message or nonzero exit, dialog id, tile column, tile row, target stage, entrance, width
     * px, height px}. checkNpcTriggers tests them every free-roam frame.
     */
    private int[][] eventTable;
    /**
     * One past the last tile column and row drawn; centerCamera sets these together with
     * firstTileCol and firstTileRow.
     */
    private int endTileCol;
    private int endTileRow;
    /**
     * Index in message where the second line of the current page starts; wrapText sets it while
     * laying out a page.
     */
    private int line2Start;
    private int firstTileCol;
    private int firstTileRow;
    /**
     * Frame of the walker strip, as returned by chaseDirection: direction group times 4 plus the
     * step.
     */
    private int walkerFrame;
    /**
     * Walker position in the same units as playerX and playerY (tile * 16 - 192 across, tile * 16
     * - 160 down).
     */
    private int walkerX;
    private int walkerY;
    /**
     * Money. Shops, the inn, deliveries and battle rewards change it, and it is saved with the
     * game.
     */
    private int gold;
    /**
     * Request for wrapText to lay out the next page. Dialog keys set it, resetGame starts it true
     * so the first message is laid out at once, and wrapText leaves it true after a message ends.
     */
    private boolean pageRequested;
    /**
     * Where to place the player after a stage change: stage number in the upper 16 bits and
     * entrance index in the lower 16 bits, read by loadCurrentStage and setHeroFromEvent.
     */
    private int mapEntrance;
    /**
     * Up to two scripted walks: {monster id, mode (0 free, 1 walk), target tile column, target
     * tile row}. Script command 51 queues one, and advanceMonsterMoves steps and removes them.
     */
    private int[][] monsterMoves;
    // Equipment entries, (item index << 16) + price in the buy and sell lists or plain item
    // indices in the bag (buildBagIndex), or -1 after the last entry
    private int[] equipList;
    private int[][] actionQueue;
    /**
     * Two enemy slots: {x, y, frame, monster kind or -1, hit points, maximum hit points}. Drawing
     * and targeting skip a slot whose hit points are below 1.
     */
    private int[][] enemyUnits;
    /**
     * Two party slots on the battle screen: {x, y, frame}. Frame -1 hides a member, and 4 is set
     * for a fallen one.
     */
    private int[][] partyPos;

    private int[] frameRect;



    /**
     * Per member, on the status screens and in battle: {highlighted skill row, member chosen as
     * target}.
     */
    private int[][] skillChoice;

    /**
     * Tile column and row of each blinking marker on the stage, ended by a row whose column 0 is
     * -1.
     */
    private int[][] markerCells;
    /**
     * Step chosen by the last chaseDirection call, -4, 0 or 4 pixels on x and y, which the caller
     * adds to the mover.
     */
    private int[] stepDelta;
    /**
     * Up to four field actors: {icon index, x, y, sprite id or -1 for a plain icon, frame}. A row
     * whose column 0 is -1 ends the list; script commands 49 and 50 add and remove rows and 56
     * sets a frame.
     */
    private int[][] monsterTable;
    // Item entries, (item << 16) + price in the buy and sell lists or plain item indices in the
    // item list (buildItemIndex), terminated by -1
    private int[] itemList;
    // Per acting member, the item chosen to use and the party member to use it on
    private int[][] itemChoice;
    /**
     * Per switch group, the packed tile of the switch last pressed, or 0. toggleSwitch returns
     * early while the player stays on that switch, so one visit flips the tiles once.
     */
    private int[] lastSwitch;

    /**
     * Two uses. In battle it is the acting unit's position saved by animation opcode 5 and
     * restored by 6. In the field it is the last grid position counted as an encounter step.
     */
    private int lastX;
    private int lastY;
    /**
     * Background music player; stopMusic stops it, frees it and detaches the listener.
     */
    public Player music;


    /**
     * Application object: it provides the unlocked table, the showPurchase flag that pauses field
     * update and paint, and quitGame.
     */
    private PA assets = null;
    /**
     * This canvas as the music player's listener, so playerUpdate receives its events; stopMusic
     * removes it.
     */
    private PlayerListener playerListener = this;

    /**
     * Per stage from 4 on ([stage - 4]) and per chest slot: true until that chest is opened.
     * applyChestFlags copies it into chests on load, and it is saved with the game.
     */
    private boolean chestClosed[][];
    /**
     * Number of item kinds with a nonzero count. Buying, selling, using, chests and script
     * commands 22 and 23 change it only when a count crosses zero.
     */
    private int itemKindsHeld;
    // Entries are {state, x, y, facing, content}; a state of -1 ends the list
    private int[][] chests;

    /**
     * Bytes of the pack file being read. loadResource allocates and fills it, decodeImage and
     * loadMap read it, and freeResourcePack drops it.
     */
    public static byte[] packData = null;

    /**
     * Static, so the pack entries ({offset, length} in packData) persist across GameScreen instances.
     */
    private static int[][] packEntries = null;
    /**
     * Number of entries in the pack loaded last, read from its header.
     */
    private static int packEntryCount;
    /**
     * Counts the image record stores that checkSaveRecords could open.
     */
    private int foundStores;
    /**
     * Battle number popup: {x, y, signed amount}. updateAttackAnimation raises y by 4 each step
     * and drawAttackEffect draws it.
     */
    private int[] numberPopup;
    /**
     * Per party member, 14 columns: 0 hit points, 1 skill points, 2 attack used for party damage,
     * 3 defence that divides damage taken, 4 skill count, 5 experience, 6 maximum hit points, 7
     * maximum skill points, 8 experience for the next level, 9 level, 10 to 13 equipped item per
     * slot or -1. applyMemberLevel rebuilds it.
     */
    private int[][] battleStats;
    /**
     * True while a step of the player's walk is in progress. updateMovement keeps moving until
     * playerFrame returns to a multiple of 4, and keys for a new step are not read until then.
     */
    private boolean animating;

    /**
     * Direction the player faces: 0 down, 1 left, 2 up, 3 right. Talking, chests and the push-back
     * from a blocked area all read it.
     */
    private int facing;
    private int[] equipCounts;
    /**
     * Player frame: direction group times 4 (down 0, left 4, up 8, right 12) plus the walking
     * step.
     */
    private int playerFrame;
    private int[] itemCounts;
    /**
     * Player position in map units: tile column c sits at c * 16 - 192 and tile row r at r * 16 -
     * 160, so (x + 192) / 16 gives the column. playerY stands 12 pixels above the top of the tile
     * under the feet.
     */
    private int playerX;
    private int playerY;

    /**
     * Top-level mode: 1 splash, 2 title, 3 field, 4 battle, 5 ending; keyPressed also has a branch
     * for 6. paint and updateFrame both switch on it.
     */
    private int gameMode;

    /**
     * Scene script run by runScript: each opcode followed by its operands.
     */
    private short[] script;

    int scriptPos;
    /**
     * Script state: 1 runs runScript every frame in place of the field update, 2 is free roam
     * after command 28, and 4 waits for a battle or a scripted walk to finish, after which it goes
     * back to 1.
     */
    private int scriptState;
    /**
     * Resource path of the track for the music thread.
     */
    private String musicPath;

    /**
     * Small counter: extra credit-scroll speed while a key is held, and the hold time between
     * ending pictures.
     */
    private int actionTimer;
    /**
     * Current screen or step within the mode; update and paint dispatch on it.
     */
    private int menuState;
    /**
     * State to go back to when a popup opened from a list closes, and which list to draw beneath
     * the popup.
     */
    private int returnState;
    /**
     * Grid steps counted toward the next random encounter; leaveBattleToField sets it back to 0.
     */
    private int stepCount;
    /**
     * Text being paged in the dialog box. messageLength must match its length, which setMessage
     * keeps true.
     */
    private String message;
    private int messageLength;
    /**
     * Two lines of the page on show, filled by wrapText.
     */
    private String line1;
    private String line2;

    /**
     * Icon code for the current script dialog line, from getLineIcon.
     */
    private int speakerIcon;
    /**
     * Script dialog line on show, and one past the last line of the current run.
     */
    private int dialogLine;
    private int dialogEnd;
    /**
     * Up to ten map characters and talk spots, ended by a -1 row and read only below
     * mapObjectCount. Icon 255 marks an invisible spot.
     */
    private int[][] mapObjects;
    private int mapObjectCount;
    /**
     * Current stage, 1 to 16, set from mapEntrance by loadCurrentStage.
     */
    public int stage;
    /**
     * Frame counter raised by updateFrame; animations use frameTick % 2 and % 4.
     */
    private int frameTick;
    /**
     * Completed deliveries counted by completeDelivery; loadStage1 offers a new one only while it
     * is below 5.
     */
    private int deliveriesDone;
    /**
     * Up to five script triggers: {not read by checkScriptTriggers, kind (0 empty, 1 step on the
     * tile, 2 stand next to it), stage, tile column, tile row}. Script commands 30 and 31 add and
     * remove them.
     */
    private int[][] scriptTriggers;
    /**
     * One bit per party member that levelled up in the last battle, read by drawVictoryPanel.
     */
    private int levelUpMask;
    /**
     * Pixels added to map coordinates when drawing; computeScrollOffset keeps them within 0 to 192
     * across and 0 to 160 down.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Allocates every fixed-size table once, then starts in splash mode. soundOn ends true here,
     * and loadSettings replaces it with the saved value when the splash is over.
     */
    public GameScreen(PA app) {
        soundOn = false;
        this.lastSwitch = new int[2];
        this.scriptTriggers = new int[5][5];

        this.mapObjects = new int[10][6];
        this.chests = new int[4][5];
        this.chestClosed = new boolean[8][4];
        this.eventTable = new int[3][8];
        this.markerCells = new int[9][2];
        this.stepDelta = new int[2];
        this.monsterTable = new int[4][5];
        this.monsterMoves = new int[2][4];
        this.equipCounts = new int[16];
        this.equipList = new int[16];
        this.itemCounts = new int[8];
        this.itemChoice = new int[2][2];
        this.itemList = new int[8];
        this.skillChoice = new int[2][2];
        iconImages = new Image[26];
        imgSprites = new Image[21];
        this.partyPos = new int[2][3];
        this.enemyUnits = new int[2][6];
        this.numberPopup = new int[3];
        this.actionQueue = new int[2][3];
        this.skillAction = new int[2][5];
        this.frameRect = new int[6];
        // Opcode stream that runAnimScript reads through animOpPos.
        this.animOps = new int[121];
        this.script = new short[]{20, 0, 16, 21, 22, 5, 1, 30, 0,
                    2, 2, 13, 16, 28, 45, 20, 16, 10, 21, 32, 31, 0, 2, 2, 13, 16, 30, 0, 1, 2, 10, 2, 28, 31, 0, 1, 2, 10, 2, 34, 33, 9, 2,
                    20, 26, 3, 21, 32, 35, 4, 1, 30, 0, 1, 6, 7, 12, 28, 31, 0, 1, 6, 7, 12, 48, 9, 12, 34, 33, 9, 11,
                    20, 29, 3, 21, 40, 1, 39, 20, 32, 7, 21, 50, 22, 49, 22, 9, 9, 1, 0, 56, 22, 0, 56, 22, 1, 56, 22, 2, 56, 22, 1, 56, 22, 2, 56, 22, 0, 50, 22, 49, 22, 9, 7, 1, 0,
                    20, 39, 3, 21, 44, 54, 1, 49, 24, 9, 11, 11, 4, 48, 9, 8, 54, 0,
                    49, 23, 9, 8, 10, 0, 56, 23, 0, 56, 23, 1, 56, 23, 2, 56, 23, 3, 56, 23, 0, 50, 23, 55, 0,
                    48, 9, 13, 48, 9, 12, 20, 42, 2, 21, 43, 0, 50, 22, 50, 24, 41, 2, 7, 8, 8,
                    20, 44, 12, 21, 30, 0, 1, 3, 9, 11, 28, 31, 0, 1, 3, 9, 11, 20, 56, 23, 21, 28, 31, 0, 1, 3, 9, 11, 25, 6, 1, 22,
                    7, 1, 20, 79, 6, 21, 30, 0, 1, 2, 6, 8, 28, 31, 0, 1, 2, 6, 8, 23, 7, 1, 20, 85, 2, 21, 55, 1,
                    20, 87, 34, 21, 23, 5, 1, 45, 32, 46, 10, 30, 0, 1, 1, 9, 6, 28, 49, 25, 10, 6,
                    2, 0, 31, 0, 1, 1, 9, 6, 20, 121, 2, 21, 39, 50, 25, 40,
                    2, 38, 34, 33, 10, 5, 20, 123, 7, 21, 47, 32, 30, 0, 1, 2, 13, 17, 28, 31, 0, 1, 2, 13, 17, 34, 33, 14, 16,
                    20, 130, 24, 21, 32, 43, 1, 30, 0, 1, 15, 9, 13, 30, 0, 1, 15, 10, 13, 28, 31, 0, 1, 15, 9, 13, 31, 0, 1, 15, 10, 13,
                    20, 154, 5, 21, 41, 16, 9,
                    18, 8, 48, 9, 7,
                    20, 159, 29, 21, 49, 19, 10, 18, -1, 0, 51, 19, 1, 10, 9, 29,
                    20, 188, 3, 21, 26, 48, 16, 7, 48, 16, 3, 48, 13, 3, 48, 13, 1, 50, 19, 41, 12, 8, 18, 8, 30, 0, 1, 14, 3, 2, 30, 0, 1, 14, 4, 2, 28, 31, 0, 1, 14, 3, 2, 31, 0, 1, 14, 4, 2, 34, 33, 2, 2,
                    20, 191, 2, 21, 40, 4, 50, 20, 49, 20, 14, 4, 4, 0, 52, 14, 5, 20, 193, 1, 21, 48, 4, 2, 48, 12, 4,
                    20, 194, 6, 21, 49, 21, 13, 3, 12, 0, 27,
                    20, 200, 6, 21, 48, 9, 4, 48, 10, 4, 20, 206, 11, 21, 54, 1, 49, 24, 14, 4, 11, 0, 56, 24, 0, 56, 24, 1, 56, 24, 2, 56, 24, 3, 56, 24, 0, 50, 24, 55, 1, 56, 20, 1, 56, 20, 2, 56, 20, 1, 56, 20, 2, 56, 20, 1, 56, 20, 0, 53, 1, 44, 57,
                    20, 217, 2, 21, 48, 14, 4, 20, 219, 3, 21, 40, 4, 50, 20, 49, 20, 14, 4, 4, 0,
                    20, 222, 2, 21, 48, 13, 5, 48, 16, 5, 53, 0, 58};
        this.assets = app;
        this.soundOn = true;
        this.gameMode = 1;
        // Release code 0 frees nothing, and load code 1 loads the splash images.
        runStateHandlers(0, this.gameMode);
    }

    // Fills a rectangle with a translucent ARGB4444 color, one pixel row at a time.
    private final void drawSolidRect(int x, int y, int width, int height, int color, int alpha) {
        // The alpha nibble goes to bits 12 to 15 and color & 4095 keeps the colour's low 12 bits.
        // Example: alpha 8 with black gives 0x8000, black at a little over half opacity.
        int argb = (alpha << 12) + (color & 4095);
        short[] pixels = new short[width];
        for (int i = 0; i < width; i++) {
            pixels[i] = (short) argb;
        }
        // A full-screen clip, so the rows are not cut by a window that earlier drawing left set.
        graphics.setClip(0, 0, 128, 160);
        // drawPixels gets one 1-pixel-high row per call, so the same width-long array serves every
        // row.
        for (int row = 0; row < height; row++) {
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, x, y + row, width, 1, 0, 4444);
        }


    }

    /**
     * Credits for title state 17. cursorRow scrolls the list 20 pixels per step, and
     * handleMainMenu allows rows 0 to 9.
     */
    private final void drawCredits() {
        String[] texts = {"\u6E38\u620F\u540D\u79F0", "\u5251\u7F18", "\u53D1\u884C\u516C\u53F8", "\u793A\u4F8B\u53D1\u884C", "\u5BA2\u670D\u7535\u8BDD", "000-00000000", "\u5BA2\u670D\u90AE\u7BB1", "service@publisher.example", "\u5F00\u53D1\u516C\u53F8", "\u793A\u4F8B\u5DE5\u4F5C\u5BA4", "\u7F51\u5740", "www.developer.example"};
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(16777215);
        for (int i = 0; i < texts.length; i++) {
            graphics.drawString(texts[i], 3, ((i - this.cursorRow) * 20) + 3, 0);
        }
    }

    /**
     * Static accessors through which the music thread can read what startMusic stored: the
     * listener, the track path and the loop count.
     */
    static PlayerListener getListener(GameScreen instance) {
        return instance.playerListener;
    }

    static String getMusicPath(GameScreen instance) {
        return instance.musicPath;
    }

    static int getMusicLoopCount(GameScreen instance) {
        return instance.musicLoops;
    }

    /**
     * Dialog box for the delivery scene (state 138), with icon 0 as the speaker.
     */
    private final void drawMerchantMessage() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[0], 6, 130, 0);
    }

    /**
     * Pages the delivery message like any field message; when it ends the game returns to free
     * roam (153).
     */
    private final void updateMerchantMessage() {
        updateFieldMessage();
    }

    /**
     * Counterpart of completeDelivery: sets itemCounts[6] to 1 and raises itemKindsHeld by one. menuState
     * and nextState are always set to the same value.
     */
    private final void acceptDelivery() {
        itemCounts[6] = 1;
        itemKindsHeld++;
        // Sets map object 0 back to dialog 7 and free roam, the values loadStage1 uses when no
        // delivery is on offer, so talking to the same character again does not repeat the offer.
        mapObjects[0][4] = 7;
        mapObjects[0][5] = 153;
        // Dialog 6 is paged in state 138 until it ends.
        setMessage(getDialogText(6));
        menuState = 138;
        nextState = 138;
    }

    /**
     * Undoes the itemCounts[6] and itemKindsHeld changes made by acceptDelivery, and also adds 200 gold
     * and counts the delivery in deliveriesDone.
     */
    private final void completeDelivery() {
        gold += 200;
        itemCounts[6] = 0;
        itemKindsHeld--;
        menuState = 153;
        nextState = 153;
        // Row 7 is the receiving character set up by loadStage2, whose dialog 13 and state 139 led
        // here. It goes back to dialog 12 and free roam, the values loadStage2 gives it when item
        // 6 is not held.
        mapObjects[7][4] = 12;
        mapObjects[7][5] = 153;
        deliveriesDone++;
    }

    // Runs queued opcodes from animOps; an opcode with high byte 1 chains to the next one,
    // and -1 marks the end of the sequence.
    private final boolean runAnimScript() {
        // Returns true once the -1 end mark is read. Otherwise each call runs one opcode, plus
        // every following one while the high byte is 1, and returns false.
        boolean more = true;
        while (more) {
            // Reads animOps with animOpPos as a cursor. Every operand read below also advances it,
            // so the cursor ends just past the last opcode handled and the next call resumes
            // there.
            int opcode = this.animOps[animOpPos];
            animOpPos++;
            if (opcode == -1) {
                return true;
            }
            // For example 257 is (1 << 8) + 1: opcode 1 with chaining, so the next opcode runs in
            // the same call and both draw on the same frame. 260 chains opcode 4 the same way.
            int high = opcode >> 8;
            more = high == 1;
            int low = opcode & 255;
            switch (low) {
                case 1: {
                    int id = this.animOps[animOpPos];
                    animOpPos++;
                    int side = this.animOps[animOpPos];
                    animOpPos++;
                    int mode = this.animOps[animOpPos];
                    animOpPos++;
                    int frame = this.animOps[animOpPos];
                    animOpPos++;
                    int offX = this.animOps[animOpPos];
                    animOpPos++;
                    int offY = this.animOps[animOpPos];
                    animOpPos++;
                    int size = this.animOps[animOpPos];
                    animOpPos++;
                    // Each row holds the screen x and y to draw at; an x of -1 marks the row
                    // unused.
                    int[][] targets = new int[2][2];
                    // enemyTurn swaps sides. Without it, mode 0 picks party members and mode 1
                    // picks enemies; with it, mode 0 picks enemies and mode 1 picks party members.
                    // A nonzero side takes both slots and skips any whose hit points are below 1
                    // (battleStats[i][0] for party members, enemyUnits[i][4] for enemies). Side 0
                    // takes a single slot.
                    if (!enemyTurn) {
                        if (side != 0) {
                            if (mode == 0) {
                                int i = 0;
                                while (i < 2) {
                                    if (battleStats[i][0] < 1) {
                                        targets[i][0] = -1;
                                    } else {
                                        targets[i][0] = partyPos[i][0];
                                        targets[i][1] = partyPos[i][1];
                                    }
                                    i++;
                                }
                            } else {
                                int i = 0;
                                while (i < 2) {
                                    if (enemyUnits[i][4] < 1) {
                                        targets[i][0] = -1;
                                    } else {
                                        targets[i][0] = enemyUnits[i][0];
                                        targets[i][1] = enemyUnits[i][1];
                                    }
                                    i++;
                                }
                            }
                        } else if (mode == 0) {
                            // In this branch a size of 0 draws on the chosen target member and any
                            // other size on the acting member itself.
                            if (size == 0) {
                                targets[0][0] = partyPos[actionQueue[stageIndex][1]][0];
                                targets[0][1] = partyPos[actionQueue[stageIndex][1]][1];
                                targets[1][0] = -1;
                            } else {
                                targets[0][0] = partyPos[stageIndex][0];
                                targets[0][1] = partyPos[stageIndex][1];
                                targets[1][0] = -1;
                            }
                        } else {
                            targets[0][0] = enemyUnits[actionQueue[stageIndex][1]][0];
                            targets[0][1] = enemyUnits[actionQueue[stageIndex][1]][1];
                            targets[1][0] = -1;
                        }
                    } else if (side != 0) {
                        if (mode == 0) {
                            int i = 0;
                            while (i < 2) {
                                if (enemyUnits[i][4] < 1) {
                                    targets[i][0] = -1;
                                } else {
                                    targets[i][0] = enemyUnits[i][0];
                                    targets[i][1] = enemyUnits[i][1];
                                }
                                i++;
                            }
                        } else {
                            int i = 0;
                            while (i < 2) {
                                if (battleStats[i][0] < 1) {
                                    targets[i][0] = -1;
                                } else {
                                    targets[i][0] = partyPos[i][0];
                                    targets[i][1] = partyPos[i][1];
                                }
                                i++;
                            }
                        }
                    } else if (mode == 0) {
                        // During the enemy turn, size 1 draws on the acting enemy and other sizes
                        // on enemyUnits at the queued target index.
                        if (size == 1) {
                            targets[0][0] = enemyUnits[stageIndex][0];
                            targets[0][1] = enemyUnits[stageIndex][1];
                            targets[1][0] = -1;
                        } else {
                            targets[0][0] = enemyUnits[actionQueue[stageIndex][1]][0];
                            targets[0][1] = enemyUnits[actionQueue[stageIndex][1]][1];
                            targets[1][0] = -1;
                        }
                    } else {
                        targets[0][0] = partyPos[actionQueue[stageIndex][1]][0];
                        targets[0][1] = partyPos[actionQueue[stageIndex][1]][1];
                        targets[1][0] = -1;
                    }
                    // After loadSpriteFrame, frameRect[2] and [3] are read as the frame's offset
                    // in the image, and frameRect[4] and [5] as its width and height.
                    loadSpriteFrame(id, frame);
                    for (int k = 0; k < 2; k++) {
                        if (targets[k][0] != -1) {
                            int width = frameRect[4];
                            int height = frameRect[5];
                            // The frame is centred on the target point, then moved by offX and
                            // offY, and the clip cuts that frame out of the sheet. Example: a 29
                            // by 37 frame at target 56,66 with offsets 0,-32 gets x = 56 - 14 = 42
                            // and y = 66 - 18 - 32 = 16.
                            int x = targets[k][0] - (width / 2) + offX;
                            int y = targets[k][1] - (height / 2) + offY;
                            graphics.setClip(x, y, width, height);
                            graphics.drawImage(imgSprites[id], x - frameRect[2], y - frameRect[3], 0);
                        }
                    }
                    break;
                }
                // Opcodes not listed, 0 included, read no operands and draw nothing, so a 0 in a
                // template holds the animation for one call.
                default: {
                    break;
                }
                // Opcode 4 takes three operands: side, mode, frame. It stores frame into slot [2]
                // of the chosen units, with the same enemyTurn side swap as opcode 1.
                case 4: {
                    int side = this.animOps[animOpPos];
                    animOpPos++;
                    int mode = this.animOps[animOpPos];
                    animOpPos++;
                    int frame = this.animOps[animOpPos];
                    animOpPos++;
                    if (enemyTurn) {
                        if (side == 0) {
                            if (mode == 0) {
                                enemyUnits[stageIndex][2] = frame;
                            } else {
                                partyPos[actionQueue[stageIndex][1]][2] = frame;
                            }
                        } else if (mode == 0) {
                            enemyUnits[0][2] = frame;
                            enemyUnits[1][2] = frame;
                        } else {
                            partyPos[0][2] = frame;
                            partyPos[1][2] = frame;
                        }
                    } else if (side == 0) {
                        if (mode == 0) {
                            partyPos[stageIndex][2] = frame;
                        } else {
                            enemyUnits[actionQueue[stageIndex][1]][2] = frame;
                        }
                    } else if (mode == 0) {
                        partyPos[0][2] = frame;
                        partyPos[1][2] = frame;
                    } else {
                        enemyUnits[0][2] = frame;
                        enemyUnits[1][2] = frame;
                    }
                    break;
                }
                // Saves the acting unit's position in lastX/lastY, then moves it to 20 pixels
                // below the spot centred over its target. loadSpriteFrame runs first because the
                // move uses frameRect[4] and [5]. lastX/lastY hold only one position, so opcode 6
                // must run before another opcode 5 or the first saved position is lost.
                case 5: {
                    if (enemyTurn) {
                        lastX = enemyUnits[stageIndex][0];
                        lastY = enemyUnits[stageIndex][1];
                        loadSpriteFrame(enemyUnits[stageIndex][3], enemyUnits[stageIndex][2]);
                        enemyUnits[stageIndex][0] = partyPos[actionQueue[stageIndex][1]][0] - (frameRect[4] / 2);
                        enemyUnits[stageIndex][1] = (partyPos[actionQueue[stageIndex][1]][1] - (frameRect[5] / 2)) + 20;
                    } else {
                        lastX = partyPos[stageIndex][0];
                        lastY = partyPos[stageIndex][1];
                        loadSpriteFrame(10 + stageIndex, partyPos[stageIndex][2]);
                        partyPos[stageIndex][0] = enemyUnits[actionQueue[stageIndex][1]][0] - (frameRect[4] / 2);
                        partyPos[stageIndex][1] = (enemyUnits[actionQueue[stageIndex][1]][1] - (frameRect[5] / 2)) + 20;
                    }
                    break;
                }
                // Puts the acting unit back at the position opcode 5 saved.
                case 6: {
                    if (enemyTurn) {
                        enemyUnits[stageIndex][0] = lastX;
                        enemyUnits[stageIndex][1] = lastY;
                    } else {
                        partyPos[stageIndex][0] = lastX;
                        partyPos[stageIndex][1] = lastY;
                    }
                    break;
                }
                case 7: {
                    if (!enemyTurn) {
                        // Shifts the target 2 pixels down on an even frameTick and up on an odd
                        // one. The shifts cancel only when successive calls alternate parity. Does
                        // nothing once enemyTurn is set.
                        enemyUnits[actionQueue[stageIndex][1]][1] = enemyUnits[actionQueue[stageIndex][1]][1] + (((frameTick % 2) == 0 ? 1 : -1) * 2);
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        return false;
    }




    // Copies the script for the given template into animOps.
    private final void loadAnimScript(int templateId) {
        // animOps must be at least as long as the chosen template, or arraycopy throws. Only the
        // template's length is written, so older entries past its -1 stay as they were. A number
        // outside 0 to 20 leaves animOps unchanged.
        switch (templateId) {
            // Template 0 runs one opcode per call: 5 steps next to the target, four 4-opcodes show
            // the actor's frames 1, 2, 3 and 0, 0 holds one call, four 7s shake the target, 6
            // steps back and -1 ends. It uses 23 of the 121 slots in animOps.
            case 0: {
                int[] template = new int[]{5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 1: {
                int[] template = new int[]{5, 4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, 7, 7, 7, 7, 6, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            // Templates 2 to 8 only change frames: opcode 4 with side 0 and mode 0 sets the
            // actor's frame once per call, so template 2 shows frames 1, 2, 3 and back to 0 over
            // four calls. advanceBattleStep uses stageIndex + 2 and updateSequence uses 4 +
            // monster kind.
            case 2: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 3: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 3, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 4: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 5: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 6: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 7: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 0, 4, 0, 0, 1, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 8: {
                int[] template = new int[]{4, 0, 0, 1, 4, 0, 0, 2, 4, 0, 0, 1, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 9: {
                // Template 9 draws effect sheet 13 once per call at three spots around the single
                // enemy target (offsets 16,-16, then 0,0, then -16,16). Then four opcode-4 steps
                // with mode 1 set the target's frame to -1, 0, -1, 0, and drawMonsterUnits skips
                // frame -1, so the target blinks.
                int[] template = new int[]{1, 13, 0, 1, 1, 16, -16, 0, 1, 13, 0, 1, 1, 0, 0, 0, 1, 13, 0, 1, 0,
                        -16, 16, 0, 4, 0, 1, -1, 4, 0, 1, 0, 4, 0, 1, -1, 4, 0, 1, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 10: {
                // Entries of 257 chain draws, so several copies of sheet 12 share one frame, at x
                // offsets -18, 0 and 18 with y climbing from -45 to -10. It ends with the same
                // target blink as template 9.
                int[] template = new int[]{1, 12, 0, 1, 0, 0, -45, 0, 257, 12, 0, 1, 0, 0, -45, 0, 257, 12, 0,
                        1, 0, -18, -30, 0, 1, 12, 0, 1, 0, 18, -30, 0, 257, 12, 0, 1, 1, 0, -45, 0, 257, 12, 0, 1,
                        1, -18, -30, 0, 1, 12, 0, 1, 1, 18, -30, 0, 257, 12, 0, 1, 1, 0, -35, 0, 257, 12, 0, 1, 1,
                        -18, -20, 0, 1, 12, 0, 1, 1, 18, -20, 0, 257, 12, 0, 1, 1, 0, -25, 0, 257, 12, 0, 1, 1, -18,
                        -10, 0, 1, 12, 0, 1, 1, 18, -10, 0, 4, 0, 1, -1, 4, 0, 1, 0, 4, 0, 1, -1, 4, 0, 1, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 11: {
                // Templates 11 and 16 differ only in the side operand of their draws (0 in 11, 1
                // in 16). Each draw is chained to a frame change (257 then 4), and 260 chains the
                // last frame change into the plain draws that follow.
                int[] template = new int[]{257, 6, 0, 0, 0, 0, 0, 0, 4, 0, 0, 1, 257, 6, 0, 0, 1, 0, 0, 0, 4,
                        0, 0, 2, 257, 6, 0, 0, 2, 0, 0, 0, 4, 0, 0, 3, 260, 0, 0, 0, 1, 6, 0, 0, 0, 0, 0, 0, 1, 6,
                        0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 12: {
                int[] template = new int[]{257, 8, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 8, 0, 1, 1, 0, 0, 0, 1, 8,
                        0, 1, 2, 0, 0, 0, 1, 8, 0, 1, 3, 0, 22, 0, 1, 8, 0, 1, 4, 0, 8, 0, 1, 8, 0, 1, 5, 0, 0, 0,
                        1, 8, 0, 1, 6, 0, 0, 0, 1, 8, 0, 1, 5, 0, 0, 0, 1, 8, 0, 1, 6, 0, 0, 0, 1, 8, 0, 1, 5, 0, 0,
                        0, 1, 8, 0, 1, 6, 0, 0, 0, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 13: {
                int[] template = new int[]{257, 7, 0, 1, 0, 0, 0, 0, 4, 0, 0, 1, 1, 7, 0, 1, 1, 0, 0, 0, 1, 7,
                        0, 1, 0, 0, 0, 0, 1, 7, 0, 1, 1, 0, 0, 0, 1, 7, 0, 1, 0, 0, 0, 0, 1, 7, 0, 1, 1, 0, 0, 0, 1,
                        7, 0, 1, 2, 0, 3, 0, 1, 7, 0, 1, 3, 0, 3, 0, 1, 7, 0, 1, 4, 0, 3, 0, 1, 7, 0, 1, 2, 0, 3, 0,
                        1, 7, 0, 1, 3, 0, 3, 0, 1, 7, 0, 1, 4, 0, 3, 0, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 14: {
                int[] template = new int[]{257, 5, 0, 0, 0, 0, -30, 1, 4, 0, 0, 1, 1, 5, 0, 0, 0, 0, -40, 1, 1,
                        5, 0, 0, 0, 0, -50, 1, 1, 5, 1, 1, 0, 0, 0, 0, 1, 5, 1, 1, 0, 0, 8, 0, 1, 5, 1, 1, 1, 0, 6,
                        0, 1, 5, 1, 1, 2, 0, 3, 0, 1, 5, 1, 1, 3, 0, -2, 0, 1, 5, 1, 1, 4, 0, -10, 0, 1, 5, 1, 1, 5,
                        0, -12, 0, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 15: {
                int[] template = new int[]{257, 8, 1, 1, 4, 0, -40, 0, 4, 0, 0, 1, 1, 8, 1, 1, 5, 0, -24, 0, 1,
                        8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0, -8, 0, 1, 8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0,
                        -8, 0, 1, 8, 1, 1, 5, 0, -8, 0, 1, 8, 1, 1, 6, 0, -8, 0, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 16: {
                int[] template = new int[]{257, 6, 1, 0, 0, 0, 0, 0, 4, 0, 0, 1, 257, 6, 1, 0, 1, 0, 0, 0, 4,
                        0, 0, 2, 257, 6, 1, 0, 2, 0, 0, 0, 4, 0, 0, 3, 260, 0, 0, 0, 1, 6, 1, 0, 0, 0, 0, 0, 1, 6,
                        1, 0, 1, 0, 0, 0, 1, 6, 1, 0, 2, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 17: {
                int[] template = new int[]{257, 9, 0, 1, 0, 0, -32, 0, 4, 0, 0, 1, 0, 1, 9, 0, 1, 0, 0, -32, 0,
                        0, 1, 9, 0, 1, 0, 0, -32, 0, 0, 1, 9, 0, 1, 0, 0, -32, 0, 4, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 18: {
                int[] template = new int[]{257, 9, 0, 1, 1, 0, 0, 0, 4, 0, 0, 1, 1, 9, 0, 1, 2, 0, 0, 0, 1, 9,
                        0, 1, 3, 0, 0, 0, 1, 9, 0, 1, 1, 0, 0, 0, 1, 9, 0, 1, 2, 0, 0, 0, 1, 9, 0, 1, 3, 0, 0, 0, 4,
                        0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 19: {
                int[] template = new int[]{257, 9, 1, 1, 0, 0, -32, 0, 4, 1, 0, 1, 0, 1, 9, 1, 1, 0, 0, -32, 0,
                        0, 1, 9, 1, 1, 0, 0, -32, 0, 1, 9, 1, 1, 2, 0, 0, 0, 1, 9, 1, 1, 3, 0, 0, 0, 1, 9, 1, 1, 1,
                        0, 0, 0, 1, 9, 1, 1, 2, 0, 0, 0, 1, 9, 1, 1, 3, 0, 0, 0, 1, 9, 1, 1, 1, 0, 0, 0, 4, 1, 0, 0,
                        -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
            case 20: {
                // Template 20 is the item animation: sheet 6 frames 0, 1, 2 twice over the chosen
                // party member (side 0, mode 0, size 0), one draw per call.
                int[] template = new int[]{1, 6, 0, 0, 0, 0, 0, 0, 1, 6, 0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0,
                        0, 1, 6, 0, 0, 0, 0, 0, 0, 1, 6, 0, 0, 1, 0, 0, 0, 1, 6, 0, 0, 2, 0, 0, 0, -1};
                System.arraycopy(template, 0, this.animOps, 0, template.length);
                return;
            }
        }
    }

    /**
     * Draws a horizontal gauge at x,y whose filled part is value/maxValue of the inner width
     * barWidth-4. A theme outside 0 to 4 leaves all three colors black.
     */
    private final void drawGauge(int x, int y, int theme, int value, int maxValue, int barWidth, int height) {
        int fillColor = 0;
        int midColor = 0;
        int borderColor = 0;

        // Themes as used here: 0 hit points, 1 skill points, 2 and 3 the attack and defence lines
        // (drawn full), 4 experience.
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
        // The track rows are fixed at y + 2 to y + 5 whatever height is passed; every call here
        // passes 6, so they sit just inside the frame lines at y and y + height - 1.
        this.graphics.drawLine(x + 2, y + 2, x + barWidth - 2, y + 2);
        this.graphics.drawLine(x + 2, y + 5, x + barWidth - 2, y + 5);
        this.graphics.setColor(12829845);
        this.graphics.drawLine(x + 2, y + 3, x + barWidth - 2, y + 3);
        this.graphics.setColor(11448192);
        this.graphics.drawLine(x + 2, y + 4, x + barWidth - 2, y + 4);

        // --- Fill the portion of the bar given by value / maxValue ---
        this.graphics.setColor(fillColor);
        // Multiplying before dividing keeps integer precision. With barWidth 60, maxValue 100 and
        // value 50, the fill is 50*56/100 = 28 pixels, so it ends at x+30. A maxValue of 0 throws
        // ArithmeticException, and a value above maxValue draws past the bar.
        this.graphics.drawLine(x + 2, y + 2,
            x + 2 + value * (barWidth - 4) / maxValue, y + 2);
        this.graphics.drawLine(x + 2, y + 5,
            x + 2 + value * (barWidth - 4) / maxValue, y + 5);
        this.graphics.setColor(midColor);
        this.graphics.drawLine(x + 2, y + 3,
            x + 2 + value * (barWidth - 4) / maxValue, y + 3);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(x + 2, y + 4,
            x + 2 + value * (barWidth - 4) / maxValue, y + 4);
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

    /**
     * Moves each queued scripted walk one 4-pixel step per frame, with the camera following the
     * walking actor.
     */
    private final void advanceMonsterMoves() {
        // When slot 0 is empty, a scriptState of 4 drops to 1.
        if (this.monsterMoves[0][1] == 0) {
            // Script command 29 and scripted battles set scriptState 4; going back to 1 lets
            // updateFrame run the script again once no walk is queued.
            if (this.scriptState == 4)
                this.scriptState = 1;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (this.monsterMoves[i][1] == 0)
                return;
            int j;
            // Finds which of the first two monsterTable rows holds the walk's monster id.
            for (j = 0; j < 2 && this.monsterTable[j][0] != this.monsterMoves[i][0]; j++)
                ;
            switch (this.monsterMoves[i][1]) {
                case 1:
                    if (chaseDirection(this.monsterTable[j][1], this.monsterTable[j][2], this.monsterMoves[i][2], this.monsterMoves[i][3]) == -1) {
                        // Target reached: drop this entry and shift the next one down.
                        for (int k = i; k < 1; k++) {
                            for (int l = 0; l < 4; l++)
                                this.monsterMoves[k][l] = this.monsterMoves[k + 1][l];
                            if (this.monsterMoves[k + 1][1] == 0)
                                break;
                        }
                        // With the loop's i++, i-- makes the next pass look at slot i again, which
                        // now holds the shifted entry.
                        i--;
                        // Slot 1 is free after any removal, so script command 51 can queue another
                        // walk.
                        this.monsterMoves[1][1] = 0;
                        break;
                    }
                    // The monster moves by the step held in stepDelta, and the scroll offset and
                    // camera then follow its new position.
                    this.monsterTable[j][1] += this.stepDelta[0];
                    this.monsterTable[j][2] += this.stepDelta[1];
                    computeScrollOffset(this.monsterTable[j][1], this.monsterTable[j][2]);
                    centerCamera(this.monsterTable[j][1], this.monsterTable[j][2]);
                    break;
            }
        }
    }

    /**
     * Leaves the field for the title: unloads the stage, loads the title images, then drops the
     * menu images the field used.
     */
    private final void returnToMainMenu() {
        this.gameMode = 2;
        runStateHandlers(3, 2);
        releaseMenuImages();
    }

    private final void drawTiles() {
        // Rows run from firstTileRow up to but not including endTileRow, and columns from
        // firstTileCol up to endTileCol. Each cell is clipped to 16×16 and the clip is left on the
        // last cell, so later drawing must set its own clip.
        for (int row = this.firstTileRow; row < this.endTileRow; row++) {
            for (int col = this.firstTileCol; col < this.endTileCol; col++) {
                // Column col starts at col * 16 - 192 + offsetX, so with offsetX 0 column 12 lands
                // at x 0. Tile value v is column v - 1 of the tile strip, so the strip is shifted
                // left (v - 1) * 16; value 3 shifts it 32 pixels.
                this.graphics.setClip(-192 + this.offsetX + col * 16, -160 + this.offsetY + row * 16, 16, 16);
                this.graphics.drawImage(this.mapTileImage, -192 + this.offsetX + col * 16 - (GameScreen.mapData[row][col] - 1) * 16, -160 + this.offsetY + row * 16, 0);
            }
        }
        // Opened chests and markers go over the tiles but under characters, which paint draws
        // afterwards.
        drawOpenedChests();
        drawMarkers();
    }

    private final void setEnemyTargetRange() 
    {
        this.pickMax = 1;
        // The loop counts downward, so pickValue and pickMin end at the lowest slot whose value [4]
        // is at least 1.
        for (int i = 1; i >= 0; i--) {
            if (this.enemyUnits[i][4] < 1) {
                this.pickMax--;
            } else {
                this.pickValue = i;
                this.pickMin = i;
            }
        }
        // pickMax starts at 1 and loses one per slot that is down. Both slots up gives 1. One
        // slot up gives 0, which is then replaced by that slot's index. Both slots down gives -1,
        // and pickValue keeps its earlier value.
        if (this.pickMax == 0) {
            this.pickMax = this.pickValue;
        }
    }

    private final void grantBattleRewards() {
        for (int i = 0; i < 2; i++) {
            // Kind -1 marks an empty second slot and adds nothing; a defeated monster still
            // counts, since its kind stays set.
            if (this.enemyUnits[i][3] != -1) {
                this.goldGained += getMonsterGold(this.enemyUnits[i][3]);
                this.expGained += getMonsterExp(this.enemyUnits[i][3]);
            }
        }
        // goldGained and expGained are not cleared here, so each call adds to the running totals, and
        // gold grows by the whole of goldGained every time.
        this.gold += this.goldGained;
        this.levelUpMask = 0;
        for (int j = 0; j < 2; j++) {
            // Only members still standing get experience.
            if (this.battleStats[j][0] >= 1) {
                this.battleStats[j][5] += this.expGained;
                if (this.battleStats[j][5] >= this.battleStats[j][8]) {
                    applyMemberLevel(j, this.battleStats[j][9] + 1);
                    // Bit j marks slot j reaching its threshold [8], so both slots together give
                    // levelUpMask 3. applyMemberLevel runs once per call with [9]+1, however far [5]
                    // exceeds [8].
                    this.levelUpMask += 1 << j;
                }
            }
        }
    }

    /**
     * Refusal popup over the list it came from: returnState 22 for skills, 23 for equipment, 24
     * for items.
     */
    private final void drawRefusalPopup() {
        switch (this.returnState) {
            case 22:
                drawStatusPanel();
                break;
            case 23:
                drawInventoryPanel();
                break;
            case 24:
                drawInventory();
                break;
        }

        drawPanelFrame(32, 66, 64, 28);
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawImage(this.flagImage, 40, 74, 0);
    }

    /**
     * Stages 2 to 9 map to entries 0 to 3 of the application's unlocked table through stage / 2 -
     * 1, so stages 4 and 5 share entry 1. When that entry is 0 the purchase prompt is raised,
     * which pauses field update and paint.
     */
    private final void checkTrigger() {
        if (this.stage / 2 - 1 <= 3) {
            if (this.stage / 2 - 1 >= 0) {
                if (this.assets.unlocked[this.stage / 2 - 1] == 0) {
                    this.assets.showPurchase = true;
                }
            }
        }
    }

    private final void resetSkillChoice() {
        for (int i = 0; i < 2; i++) {
            this.skillChoice[i][0] = 0;
            this.skillChoice[i][1] = 0;
        }
    }

    private final void resetItemChoice() {
        // Also sets stageIndex back to 0, before clearing itemChoice.
        this.stageIndex = 0;
        for (int i = 0; i < 2; i++) {
            this.itemChoice[i][0] = 0;
            this.itemChoice[i][1] = 0;
        }
    }

    /**
     * Two-line dialog box across the bottom 46 pixels, from y 114. Text starts at x 22, leaving
     * room for the speaker icon that callers draw at 6,130.
     */
    private final void drawMessage() {
        drawPanelFrame(0, 0x72, 128, 0x2E);
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawString(this.line1, 0x16, 0x78, 0);
        this.graphics.drawString(this.line2, 0x16, 0x89, 0);
    }

    // Splits the next part of the message into two lines of at most 98 pixels each.
    private final void wrapText() {
        // pageRequested works as a one-shot gate. It is cleared here so that one call lays out one
        // page, and this method sets it again only when the whole message has been shown.
        // messageLength must equal message.length(), or charAt throws.
        if (this.pageRequested) {
            this.pageRequested = false;
            // Once the end of the message is reached, this call rewinds to the start and raises
            // messageFinished instead of laying out a page.
            if (this.pageStart == this.messageLength) {
                this.pageStart = 0;
                this.messageFinished = true;
                this.pageRequested = true;
                return;
            }
            int firstLen = 0;
            int firstWidth = 0;
            while (true) {
                if (this.pageStart + firstLen == this.messageLength) {
                    this.line1 = this.message.substring(this.pageStart, this.pageStart + firstLen);
                    this.line2 = "";
                    // If the first line takes the rest of the message, line2Start moves to the
                    // end, so the second loop is skipped and the second line stays empty.
                    this.line2Start = this.messageLength;
                    this.pageStart = this.messageLength;
                    break;
                } else {
                    // Width is added before the test, so the character that pushes a line past 98
                    // pixels is held for the next line. With 5-pixel characters from position 0,
                    // the 20th character brings the total to 100, so line1 gets characters 0
                    // to 18 and line2Start becomes 19.
                    if ((firstWidth += this.font.charWidth(this.message.charAt(this.pageStart + firstLen))) > 98) {
                        this.line1 = this.message.substring(this.pageStart, this.pageStart + firstLen);
                        this.line2Start = this.pageStart + firstLen;
                        break;
                    }
                    firstLen++;
                }
            }
            // The second line is measured the same way from line2Start, and whatever does not fit
            // waits for the next page.
            int secondLen = 0;
            int secondWidth = 0;
            while (this.line2Start < this.messageLength) {
                if (this.line2Start + secondLen == this.messageLength) {
                    this.line2 = this.message.substring(this.line2Start, this.line2Start + secondLen);
                    this.pageStart = this.messageLength;
                    return;
                } else {
                    if ((secondWidth += this.font.charWidth(this.message.charAt(this.line2Start + secondLen))) > 98) {
                        this.line2 = this.message.substring(this.line2Start, this.line2Start + secondLen);
                        // pageStart now points at the first character of the next page, and the
                        // next call continues from there.
                        this.pageStart = this.line2Start + secondLen;
                        return;
                    }
                    secondLen++;
                }
            }
        }
    }

    /**
     * Releases the tile sheet and every field icon of stage 15.
     */
    private final void unloadStage15() {
        this.mapTileImage = null;
        clearImageCache();
    }

    private final void loadStage15() {
        loadResource("img_m");
        // Each image is decoded after loadResource and before the matching freeResourcePack, and the
        // icon set below keeps the same order.
        this.mapTileImage = decodeImage(4);
        freeResourcePack();
        this.firstBlockingTile = 8;
        // One exit, at tile 1,19 and 256 by 16 pixels, leading to stage 3 entrance 0; the -1 row
        // after it ends the table.
        System.arraycopy(new int[][]{{1, 0, 1, 19, 3, 0, 256, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}}, 0, this.eventTable, 0, 2);
        int[] iconIds = {10, 17, 18};
        loadResource("f");
        for (int i = 0; i < iconIds.length; i++)
            this.iconImages[iconIds[i]] = decodeImage(iconIds[i]);
        freeResourcePack();
        // Each table ends with a row whose first value is -1. markerCells and chests are
        // emptied the same way below.
        System.arraycopy(new int[][]{{17, 11, 13, 2, 26, 153}, {18, 8, 13, 2, 26, 153}, {-1, 0, 0, 0, 0, 0}}, 0, this.mapObjects, 0, 3);
        this.markerCells[0][0] = -1;
        this.chests[0][0] = -1;
    }

    /**
     * Fills both enemy slots for a battle. Slot 0 always holds firstKind at full hit points.
     */
    private final void setupMonsters(int firstKind, int secondKind) {
        this.enemyUnits[0][0] = 24;
        this.enemyUnits[0][1] = 50;
        this.enemyUnits[0][2] = 0;
        this.enemyUnits[0][3] = firstKind;
        this.enemyUnits[0][4] = getMonsterHp(firstKind);
        this.enemyUnits[0][5] = this.enemyUnits[0][4];
        this.enemyUnits[1][3] = secondKind;
        this.enemyUnits[1][4] = 0;
        // A second id of -1 leaves slot 1 with [4] at 0, so setEnemyTargetRange counts it as down,
        // and its position columns keep their old values.
        if (secondKind != -1) {
            this.enemyUnits[1][0] = 56;
            this.enemyUnits[1][1] = 50;
            this.enemyUnits[1][2] = 0;
            this.enemyUnits[1][4] = getMonsterHp(secondKind);
            this.enemyUnits[1][5] = this.enemyUnits[1][4];
        }
        // On stages below 10 both enemies stand 16 pixels lower.
        if (this.stage < 10) {
            this.enemyUnits[0][1] += 0x10;
            this.enemyUnits[1][1] += 0x10;
        }
    }

    /**
     * Hit points per monster kind 0 to 4; the same index picks experience, gold and the attack
     * tables.
     */
    private static int getMonsterHp(int index) {
        return new int[]{100, 300, 200, 350, 800}[index];
    }

    /**
     * Rows 0 and 2 hold a single column, so col must be 0 for them; getMonsterAttackOdds and getMonsterAttack
     * have the same shape.
     */
    private static int getMonsterAttackPower(int row, int col) {
        return new int[][]{{25}, {35, 35}, {30}, {35, 35}, {40, 40}}[row][col];
    }

    /**
     * Every id getMonsterAttack returns maps to 0 or 1 here; any other id also gives 0.
     */
    private static int getAttackScope(int id) {
        int result = 0;
        switch(id) {
            case 12: // 0x0C
            case 13: // 0x0D
            case 17: // 0x11
            case 18: // 0x12
                result = 0;
                break;
            case 14: // 0x0E
            case 15: // 0x0F
            case 19: // 0x13
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Cumulative odds out of 100 per attack of each monster kind. assignEnemyActions takes the
     * first column whose value is above a roll of 0 to 99, so kind 1 uses its first attack for
     * rolls 0 to 69 and its second for 70 to 99.
     */
    private static int getMonsterAttackOdds(int row, int col) {
        return new int[][]{{100}, {70, 100}, {100}, {70, 100}, {70, 100}}[row][col];
    }

    /**
     * Attack ids per monster kind. Each id is also the animation template updateSequence loads and
     * the key getAttackScope reads.
     */
    private static int getMonsterAttack(int row, int col) {
        return new int[][]{{12}, {17, 18}, {13}, {12, 15}, {19, 14}}[row][col];
    }

    // Packed bonus: amount in bits 0-7, stat index in bits 8-15,
    // second amount in bits 16-23, second stat index in bits 24-31
    private static int getEquipBonus(int index) {
        // Example: item 4's 33752842 is 0x0203070A, which adds 10 to column 7 and 3 to column 2 of
        // battleStats; item 0's 517 (0x0205) adds 5 to column 2 only.
        return new int[]{517, 522, 532, 542, 33752842, 33949460, 34080542, 771, 774, 780, 771, 772, 778, 770, 772,
                776}[index];
    }

    /**
     * Buys pickValue of the selected entry when pageStart is 0; an amount of 0 cancels
     * straight back to the list without a message.
     */
    private final void updateEquipBuy() {
        // Runs every frame of state 49. The first frame, with no page laid out yet, makes the
        // trade and opens a message; later frames only page it.
        if (pageStart == 0) {
            if (pickValue == 0) {
              // 取消
              menuState = 47;
              nextState = 47;
              cursorRow = selectedRow;
              pickValue = 0;
              return;
            }
            // If pickValue stays within pickMax (999), the total stays below 999 * 65535 for a
            // 16-bit price, well inside int range.
            int total = pickValue * (equipList[selectedRow] & 0xFFFF);
            if (total <= gold) {
                if (equipCounts[equipList[selectedRow] >> 16] == 0) {
                    equipKindsHeld++;
                }
                gold -= total;
                equipCounts[equipList[selectedRow] >> 16] += pickValue;
                setMessage("交易成功！");
            } else {
                setMessage("银两不足！");
            }
            // Failure also goes through state 140, so the list is reset only after messageFinished is
            // set.
            nextState = 140;
        }
        
        wrapText();
        if (messageFinished) {
            messageFinished = false;
            menuState = 47;
            nextState = 47;
            selectedRow = 0;
            cursorRow = 0;
            pickValue = 0;
        }
    }

    /**
     * Lists the items whose shop nibble for the current stage is nonzero, priced from column 0 of
     * getEquipPrice; initEquipSellList prices from column 1.
     */
    private final void initEquipBuyList() {
        int slot = 0;
        int shift = 0;
        // Stage 2 reads bits 8 to 11 of the flags, stage 3 bits 4 to 7 and any other stage bits 0
        // to 3. Example: item 1's 65820 (0x1011C) has 1 in bits 4 to 7 and 8 to 11, so stages 2
        // and 3 both sell it, while item 0's 65548 (0x1000C) has 0 there and is sold by neither.
        switch (stage) {
            case 2:
                shift = 8;
                break;
            case 3:
                shift = 4;
                break;
        }
        for (int ridx = 0; ridx < 16; ridx++) {
            int rawVal = getEquipFlags(ridx);
            int val = (rawVal >> shift) & 0xF;
            if (val != 0) {
                equipList[slot++] = (ridx << 16) + getEquipPrice(0, ridx);
            }
        }
        // With all 16 listed there is no room for -1, and the four-row pages then end at index 15
        // without it.
        if (slot < 16) {
            equipList[slot] = -1;
        }
        selectedRow = 0;
        cursorRow = 0;
        cursorMax = slot - 1;
        pickValue = 0;
        // The amount chosen in state 48 runs from 0 to 999; 0 cancels.
        pickMax = 999;
        menuState = 47;
        nextState = 47;
    }

    /**
     * Here equipList holds plain item indices, not packed entries: they index equipCounts and the
     * icon strip directly.
     */
    private final void drawInventoryPanel() {
        drawPanelFrame(4, 8, 120, 112);

        if (equipKindsHeld == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("没有装备！", 16, 16, 0);
            return;
        }
        drawPanelFrame(4, 88, 120, 32);
        // Draws the 4-row page holding the cursor; (selectedRow / 4) * 4 is its first entry.
        for (int row = 0; row < 4; row++) {
            if (equipList[(selectedRow / 4) * 4 + row] == -1) {
                break;
            }
            graphics.setClip(12, 8 + row * 16 + 8, 36, 12);
            // equipLabelImage is a strip of 12-pixel rows, one per item; shifting it up by index * 12
            // puts that row in the 12-pixel clip. Example: item 3 is drawn 36 pixels up.
            graphics.drawImage(equipLabelImage, 12, 8 + row * 16 + 8 - equipList[(selectedRow / 4) * 4 + row] * 12, 0);
            drawNumber(equipCounts[equipList[(selectedRow / 4) * 4 + row]], 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + (selectedRow % 4) * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        // frameTick % 4 bobs the arrow by 0-3 pixels; cursorRow / 12 picks the 6-pixel-wide frame
        // of arrowImage.
        graphics.setClip(61, 124 + (frameTick % 4), 6, 4);
        graphics.drawImage(arrowImage, 61 - (cursorRow / 12) * 6, 124 + (frameTick % 4), 0);
        if ((cursorRow > 3) && (cursorRow < 12)) {
            graphics.setClip(61, (80 - (frameTick % 4)), 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - (frameTick % 4), 0);
        }
    }

    /**
     * Equipment description (state 29) over the bag list. equipList holds plain indices here, as
     * set by buildBagIndex.
     */
    private final void refreshItemInfo() {
        drawInventoryPanel();
        message = getEquipDesc(equipList[selectedRow]);
        drawMessageText();
    }

    /**
     * Sixteen descriptions, one per equipment index.
     */
    private static String getEquipDesc(int index) {
        return new String[]{"具有龙型雕刻的木剑。攻击力+5",
                "使用很厚青铜制成的剑。攻击力+10",
                "在中世纪使用的经典铁制剑。攻击力+20",
                "在中世纪使用的经典铁制剑。攻击力+30",
                "一种简易的木杖。攻击力+3,内力+10",
                "使用有魔力木料制成的法杖。攻击力+6,内力+20",
                "镶有水晶的法杖。攻击力+8,内力+30",
                "一种简易的布制长袍。防御力+3",
                "为士兵制造的很轻的皮革铠甲。防御力+6",
                "使用很多金属环扣成的铠甲。防御力+12",
                "使用皮革制成的帽子。防御力+2",
                "使用彩色羽毛装饰的一种帽子。防御力+4",
                "使用很厚青铜制成的头盔。防御力+10",
                "一种很轻的布制鞋子。防御力+2",
                "使用皮革制成的鞋子。防御力+4",
                "使用很厚青铜制成的靴子。防御力+8"}[index];
    }

    /**
     * Equipment names by index, used in chest pickup messages.
     */
    private static String getEquipName(int index) {
        return new String[]{"木剑", "铜剑", "铁剑", "青龙剑", "法杖",
                "魔杖", "灵天杖", "长袍", "皮铠", "锁链甲",
                "皮帽", "羽毛帽", "铜盔", "布鞋", "皮鞋", "铜靴"}[index];
    }

    /**
     * Row is the equipment index; column 0 is the buying price and column 1 the selling price, so
     * item 1 costs 480 and sells for 336.
     */
    private static int getEquipPrice(int col, int row) {
        int[][] offsets = { { 0, 50 }, { 480, 336 }, { 780, 546 }, { 0, 700 }, { 240, 168 }, { 520, 364 }, { 0, 700 }, { 120, 84 }, { 320, 224 }, { 620, 434 }, { 100, 70 }, { 280, 196 }, { 500, 350 }, { 100, 70 }, { 280, 196 }, { 500, 350 } };
        return offsets[row][col];
    }

    /**
     * Equips the selectedRow-th owned item, counted in index order, on equipMember, swapping out
     * whatever that member had in the item's slot. If the cursor is past the owned kinds, item 0
     * is used.
     */
    private final void equipItem() {
        int item = 0;
        int owned = 0;
        // Counting nonzero entries in index order matches buildBagIndex, so selectedRow picks the
        // same item the bag list showed.
        for (int ridx = 0; ridx < 16; ridx++) {
            if (equipCounts[ridx] != 0) {
                if (owned == selectedRow) {
                    item = ridx;
                    break;
                } else {
                    owned++;
                }
            }
        }
        // Bits 0-3 are both the battleStats slot holding the equipped index here and the
        // default-stage shop nibble in initEquipBuyList.
        int rawVal = getEquipFlags(item);
        // Nibble for the selected member tells whether the item can be worn
        int wearNibble = rawVal >> (16 - equipMember * 4) & 0xF;
        // Example: item 4's flags 4108 (0x100C) have 0 in bits 16 to 19 and 1 in bits 12 to 15, so
        // member 0 is refused and member 1 may wear it in slot 12.
        if (wearNibble == 1) {
            int equipVal = battleStats[equipMember][rawVal & 0xF];
            if (equipVal != -1) {
                // Takes off the item now in that slot by subtracting its bonuses before the new
                // item's bonuses are added.
                int oldData = getEquipBonus(equipVal);
                battleStats[equipMember][oldData >> 8 & 0xFF] -= oldData & 0xFF;
                if ((oldData >> 16 & 0xFF) > 0) {
                    battleStats[equipMember][oldData >> 24 & 0xFF] -= oldData >> 16 & 0xFF;
                }
            }
            int newData = getEquipBonus(item);
            battleStats[equipMember][newData >> 8 & 0xFF] += newData & 0xFF;
            if ((newData >> 16 & 0xFF) > 0) {
                battleStats[equipMember][newData >> 24 & 0xFF] += newData >> 16 & 0xFF;
            }
            // A lower maximum skill points (column 7) after the swap pulls the current value down
            // to it.
            battleStats[equipMember][1] = battleStats[equipMember][1] > battleStats[equipMember][7] ? battleStats[equipMember][7] : battleStats[equipMember][1];
            // The old item goes back before the new one is taken out, so re-equipping the same
            // item leaves its count and equipKindsHeld unchanged.
            if (equipVal != -1) {
                if (equipCounts[equipVal] == 0) {
                    equipKindsHeld++;
                }
                equipCounts[equipVal]++;
            }
            equipCounts[item]--;
            if (equipCounts[item] == 0) {
                equipKindsHeld--;
            }
            // Records the item in the slot column given by the low nibble of its flags.
            battleStats[equipMember][rawVal & 0xF] = item;
            menuState = 23;
            nextState = 23;
            // The bag list is rebuilt because counts changed, and the cursor goes back to the top.
            buildBagIndex();
            cursorRow = 0;
            cursorMax = equipKindsHeld - 1;
            selectedRow = 0;
        } else {
            // Not wearable by this member; updateEquipSell uses the same state 34 to refuse an
            // item.
            menuState = 34;
            nextState = 34;
        }
    }

    /**
     * Sells pickValue of the selected entry at its listed price when pageStart is 0; 0
     * cancels. After the message the list is rebuilt, so the cursor returns to the top.
     */
    private final void updateEquipSell() {
        // Runs every frame of state 52 as updateEquipBuy does: the sale is made when no page is
        // laid out yet, and later frames page the message.
        if (pageStart == 0) {
            if (pickValue == 0) {
              // 取消
              menuState = 50;
              nextState = 50;
              cursorRow = selectedRow;
              pickValue = 0;
              return;
            } else if (battleStats[1][0] == 0 && (equipList[selectedRow] >> 16) == 6) {
                menuState = 34;
                nextState = 34;
                returnState = 50;
                cursorRow = selectedRow;
                pickValue = 0;
                return;
            }
            // The entry holds the selling price from column 1, so selling 2 of item 1 adds 672.
            int total = pickValue * (equipList[selectedRow] & 0xFFFF);
            gold += total;
            // handleListMenu set pickMax to the held count, so the count cannot drop below 0 here.
            equipCounts[equipList[selectedRow] >> 16] -= pickValue;
            if (equipCounts[equipList[selectedRow] >> 16] == 0) {
                equipKindsHeld--;
            }
            setMessage("交易成功！");
            nextState = 140;
        }
        wrapText();
        if (messageFinished) {
            messageFinished = false;
            initEquipSellList();
        }
    }

    /**
     * Lists every held equipment kind with its selling price for state 50.
     */
    private final void initEquipSellList() {
        // An empty bag ends trading without touching equipList.
        if (equipKindsHeld == 0) {
            listHasItems = false;
            menuState = 50;
            nextState = 50;
            return;
        }
        int slot = 0;
        for (int ridx = 0; ridx < 16; ridx++) {
            if (equipCounts[ridx] != 0) {
                equipList[slot++] = (ridx << 16) + getEquipPrice(1, ridx);
            }
        }
        if (slot < 16) {
            equipList[slot] = -1;
        }
        selectedRow = 0;
        cursorRow = 0;
        cursorMax = slot - 1;
        pickValue = 0;
        menuState = 50;
        nextState = 50;
    }

    /**
     * Amount screen (state 48 or 51): the list, the highlighted item's description and the amount
     * box.
     */
    private final void drawEquipShopAmount() {
        drawEquipShopList();
        message = getEquipDesc((equipList[selectedRow]) >> 16);
        drawMessageText();
        drawAmountBox();
    }

    /**
     * List screen for states 47 and 50, also drawn under the amount box. Entries are packed, so
     * the label row is the upper 16 bits and the number drawn is the price.
     */
    private final void drawEquipShopList() {
        drawPanelFrame(0, 0, 128, 160);
        // Only the sell list (50) shows the empty notice.
        if ((menuState == 50) && (equipKindsHeld == 0)) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("没有装备！", 16, 16, 0);
            return;
        }
        drawPanelFrame(0, 128, 128, 32);
        for (int row = 0; row < 4; row++) {
            if (equipList[(selectedRow / 4) * 4 + row] == -1) {
                break;
            }
            graphics.setClip(12, 8 + row * 16 + 8, 36, 12);
            graphics.drawImage(equipLabelImage, 12, 8 + row * 16 + 8 - (equipList[(selectedRow / 4) * 4 + row] >> 16) * 12, 0);
            drawNumber(equipList[(selectedRow / 4) * 4 + row] & 0xFFFF, 108, 12 + row * 16 + 8, 8, 8, 1, 1);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + (selectedRow % 4) * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 84 + (frameTick % 4), 6, 4);
        graphics.drawImage(arrowImage, 61 - (cursorRow / 12) * 6, 84 + (frameTick % 4), 0);
        if ((cursorRow > 3) && (cursorRow < 12)) {
            graphics.setClip(61, 80 - (frameTick % 4), 6, 4);
            graphics.drawImage(arrowImage, 55, 80 - (frameTick % 4), 0);
        }
    }

    /**
     * Trade message with icon 4 as the speaker, for states 49 and 52.
     */
    private void drawEquipShopMessage() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[4], 6, 130, 0);
    }

    private static int getEquipFlags(int index) {
        return new int[]{65548, 65820, 65564, 65548, 4108, 4380, 4108, 69915, 69659, 65563, 69914, 4122, 65562,
                69917, 69917, 65565}[index];
    }

    private final void drawEscapeFail() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16711680);
        graphics.drawString("逃跑失败！", 0, 133, 0);
    }

    private final void drawEscapeSuccess() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(65535);
        graphics.drawString("逃跑成功！", 0, 133, 0);
    }

    private final void rollEscape() {
        int rand = randomInt(100, System.currentTimeMillis());
        if (rand < 50) {
            menuState = 122;
            nextState = 122;
        } else {
            menuState = 123;
            nextState = 123;
        }
    }

    private final void initFade() {
        fadeValue = 251658240;
        fadeColor = fadeValue & 0xFFFFFF;
        fadeAlpha = (fadeValue >> 24);
    }

    private final void drawFade() {
        int fade = fadeValue >> 24 & 0xFF;
        if (fade > 0) {
            drawSolidRect(0, 0, 128, 160, fadeValue & 0xFFFFFF | 0xFF000000, fade);
        }
    }

    // Fades in over 7 steps, then out over 7 more; true when the cycle is over
    private final boolean stepFadeCycle() {
        if (fadeStep == 0) {
            resetFade();
        } else if (fadeStep == 7) {
            initFade();
        }
        fadeStep++;
        if (fadeStep < 7) {
            fadeInStep();
        } else {
            if (fadeStep >= 14) {
                fadeStep = 0;
                return true;
            }
            fadeOutStep();
        }
        return false;
    }

    private final boolean fadeOutStep() {
        fadeValue = (fadeAlpha << 24) | fadeColor;
        fadeAlpha -= 2;
        return fadeAlpha < 1;
    }

    private final void resetFade() {
        fadeValue = 0;
        fadeColor = 0;
        fadeAlpha = 0;
    }

    private final boolean fadeInStep() {
        fadeValue = (fadeAlpha << 24) | fadeColor;
        fadeAlpha += 2;
        return fadeAlpha > 15;
    }

    private final void leaveBattleToField() {
        gameMode = 3;
        runStateHandlers(4, 3);
        menuState = 153;
        nextState = 153;
        lastX = playerX;
        lastY = playerY;
        stepCount = 0;
        scriptedBattle = false;

        for (int i = 0; i < 2; i++) {
            if ((i != 1 || !partnerLeft && partnerJoined) && battleStats[i][0] == 0) {
                battleStats[i][0] = 1;
            }
        }
        goldGained = 0;
        expGained = 0;
        enemyTurn = false;
        if (scriptState == 4) {
            scriptState = 1;
        }
        if (soundOn) {
            // The music is stopped before the track changes; leaveBattleToMainMenu and setupBattle
            // do the same.
            stopMusic();
            startMusic("/res/bg.out", -1);
        }
    }

    private final void leaveBattleToMainMenu() {
        gameMode = 2;
        runStateHandlers(4, 2);
        goldGained = 0;
        expGained = 0;
        enemyTurn = false;
        scriptedBattle = false;
        if (soundOn) {
            stopMusic();
            startMusic("/res/bg.out", -1);
        }
    }

    private final void updateWait() {
      // Phase 0 waits for runAnimScript to return true; tickWaitCheck then clears phase 1 and moves
      // on to state 124.
      if (fadeStep == 0 && runAnimScript()) {
          fadeStep++;
      }
    }

    private final void tickWaitCheck() {
      if (fadeStep == 1) {
        fadeStep = 0;
        animOpPos = 0;
        menuState = 124;
        nextState = 124;
        updateAttackAnimation();
      }
    }

    private final void drawSkillRefusedPopup() {
        drawStatusPanel();
        drawPanelFrame(32, 66, 64, 28);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(flagImage, 40, 74, 0);
    }

    private final void drawItemRefusedPopup() {
        drawInventory();
        drawPanelFrame(32, 66, 64, 28);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(flagImage, 40, 74, 0);
    }

    /**
     * Layer order matters: the middle layer sits between enemy and party units, the top layer
     * over everything.
     */
    private final void paintScene() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(imgSprites[20], 0, 2, 0);
        drawMonsterUnits();
        drawMiddleLayer();
        drawPartyUnits();
        drawTopLayer();
    }

    private final void drawTopLayer() {
        switch (menuState) {
            case 1:
                drawMenuCursor();
                return;
            case 3:
                drawBattleSkillMenu();
                return;
            case 4:
                drawBattleItemMenu();
                return;
            case 7:
            case 21:
                if (!enemyTurn && skillAction[stageIndex][0] != 11 && skillAction[stageIndex][0] != 16) {
                    break;
                }
                tickWait();
                return;
            case 8:
                advanceIfReady();
                return;
            case 11:
                drawItemRefusedPopup();
                return;
            case 12:
                drawSkillRefusedPopup();
                return;
            case 13:
            case 15:
                drawCursorBox();
                return;
            case 14:
                showDescription();
                return;
            case 16:
                refreshItemView();
                return;
            case 122:
                drawEscapeSuccess();
                return;
            case 123:
                drawEscapeFail();
                break;
            case 124:
                drawAttackEffect();
                return;
            case 126:
                drawLoseMessage();
                return;
            case 127:
                drawVictoryPanel();
                return;
            default:
                break;
        }
    }

    private final void drawMiddleLayer() {
        switch (menuState) {
            case 2:
                drawLeftMarker();
                return;
            case 6:
                updateWait();
                return;
            case 7:
                if (!enemyTurn && skillAction[stageIndex][0] != 11) {
                    if (skillAction[stageIndex][0] == 16) {
                        return;
                    }
                    tickWait();
                    return;
                }
                break;
            case 9:
                drawUnitMarkers();
                return;
            case 10:
                drawRightMarker();
                break;
            default:
                break;
        }
    }

    private final void updateSequence() {
        if (fadeStep == 0) {
            fadeStep++;
            animOpPos = 0;
            loadAnimScript(4 + enemyUnits[stageIndex][3]);
        } else if (fadeStep == 2) {
            fadeStep++;
            animOpPos = 0;
            loadAnimScript(skillAction[stageIndex][0]);
        } else if (fadeStep == 4) {
            fadeStep = 0;
            animOpPos = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private static int getMonsterExp(int index) {
        return new int[]{15, 100, 30, 80, 250}[index];
    }

    private final void drawLoseMessage() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(imgSprites[16], 46, 110, 0);
        graphics.setColor(16711680);
        graphics.drawString("胜败乃兵家常事，", 0, 116, 0);
        graphics.drawString("请大侠重新来过！", 0, 133, 0);
    }

    // battleType -1 picks a random encounter for the current stage
    private final void setupBattle(int battleType, int battleParam) {
        if (soundOn) {
            stopMusic();
            startMusic("/res/fbg.out", -1);
        }

        int randomVal = randomInt(10, System.currentTimeMillis() * 1000L);
        // Random encounters leave scriptedBattle unchanged; only a given battleType sets it.
        if (battleType == -1) {
            switch(stage) {
            case 4:
            case 5:
            case 11:
                if (randomVal < 5) {
                    setupMonsters(0, -1);
                } else {
                    setupMonsters(0, 0);
                }
                break;
            case 6:
            case 7:
            case 8:
                {
                    int firstRoll = randomInt(100, System.currentTimeMillis() * 100L);
                    int secondRoll = randomInt(100, System.currentTimeMillis() * 10L);
                    int firstKind = firstRoll < 50 ? 0 : 2;
                    int secondKind = secondRoll < 50 ? 2 : 0;
                    if (randomVal < 5) {
                        setupMonsters(firstKind, -1);
                    } else {
                        setupMonsters(firstKind, secondKind);
                    }
                }
                break;
            case 10:
                if (randomVal < 10) {
                    setupMonsters(0, -1);
                } else {
                    setupMonsters(0, 0);
                }
                break;
            case 12:
            case 13:
            case 14:
                {
                    int firstRoll = randomInt(100, System.currentTimeMillis() * 100L);
                    int secondRoll = randomInt(100, System.currentTimeMillis() * 10L);
                    int firstKind = firstRoll < 50 ? 3 : 2;
                    int secondKind = secondRoll < 50 ? 2 : 3;
                    if (randomVal < 5) {
                        setupMonsters(firstKind, -1);
                    } else {
                        setupMonsters(firstKind, secondKind);
                    }
                }
                break;
            // Other stages call no setupMonsters for a random encounter but still reset positions
            // below.
            default:
                break;
            }
        } else {
            setupMonsters(battleType, battleParam);
            
            if (battleType == 4) {
                monster4Battles++;
                // Only the second battle with monster 4 first sets enemyUnits[0][4]; later ones just
                // count.
                if (monster4Battles == 2) {
                    enemyUnits[0][4] = 83;
                }
            }
            scriptedBattle = true;
        }

        initPartyPositions();
        menuState = 0;
        nextState = 0;
        enemyTurn = false;
    }


    private final void tickWait() {
        if (fadeStep == 1) {
            if (runAnimScript()) {
                ++fadeStep;
                return;
            }
        } else if (fadeStep == 3 && runAnimScript()) {
            fadeStep = 4;
            return;
        }
    }

    private final void advanceBattleStep() {
        // Even fadeSteps start a script and odd fadeSteps wait for runAnimScript to report it
        // finished (tickWait and advanceIfReady). The order is template stageIndex + 2, then the
        // action's own template, then the attack animation.
        if (fadeStep == 0) {
            ++fadeStep;
            animOpPos = 0;
            loadAnimScript(stageIndex + 2);
        } else if (fadeStep == 2) {
            ++fadeStep;
            animOpPos = 0;
            loadAnimScript(actionQueue[stageIndex][2]);
        } else if (fadeStep == 4) {
            fadeStep = 0;
            animOpPos = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private final void moveCommandCursor() {
        // Only gameAction values 1, 2, 5 and 6 map to rows 0 to 3. Any other value keeps the
        // previous row.
        if (gameAction == 1) {
            cursorRow = 0;
        } else if (gameAction == 6) {
            cursorRow = 3;
        } else {
            if (gameAction == 2) {
                cursorRow = 1;
            } else if (gameAction == 5) {
                cursorRow = 2;
            }
        }
    }

    private static int getMonsterGold(int index) {
        int[] values = new int[] { 20, 200, 40, 120, 500 };

        return values[index];
    }

    private final void drawMonsterUnits() {
        for (int idx = 0; idx < 2; ++idx) {
            // An enemy is drawn only when its sprite kind and frame are not -1 and its HP in column
            // 4 is at least 1.
            if (enemyUnits[idx][3] != -1 && enemyUnits[idx][4] >= 1 && enemyUnits[idx][2] != -1) {
                loadSpriteFrame(enemyUnits[idx][3], enemyUnits[idx][2]);

                // loadSpriteFrame fills frameRect. Entries 0 and 1 are the draw offset, 2 and 3
                // are the frame's position in the sheet, and 4 and 5 are its width and height. The
                // frame is centred on the unit's position.
                int x = enemyUnits[idx][0] - frameRect[4] / 2 + frameRect[0];
                int y = enemyUnits[idx][1] - frameRect[5] / 2 + frameRect[1];

                graphics.setClip(x, y, frameRect[4], frameRect[5]);
                graphics.drawImage(imgSprites[enemyUnits[idx][3]], x - frameRect[2], y - frameRect[3], 0);

                drawGauge(enemyUnits[idx][0] - 12, y - 6, 0, enemyUnits[idx][4], enemyUnits[idx][5], 24, 6);
            }
        }
    }

    private final void drawNumber(int value, int x, int y, int mode) {
        int digit = 0;

        do {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(imgSprites[19], x - (value % 10) * 6 - digit * 7, y, 0);
            ++digit;
        } while ((value /= 10) != 0);

        if (mode == 2) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(imgSprites[19], x - 66 - digit * 7, y, 0);
        } else if (mode == 1) {
            graphics.setClip(x - digit * 7, y, 6, 5);
            graphics.drawImage(imgSprites[19], x - 60 - digit * 7, y, 0);
        }
    }

    private final void advanceIfReady() {
        if (runAnimScript()) {
            ++fadeStep;
        }
    }

    private final void resetBattleIfIdle() {
        if (fadeStep == 1) {
            fadeStep = 0;
            animOpPos = 0;
            menuState = 124;
            nextState = 124;
            updateAttackAnimation();
        }
    }

    private final void clearSprites() {
        for (int idx = 0; idx < 21; ++idx) {
            imgSprites[idx] = null;
        }
    }

    private final void loadSprites() {
        loadPack(0);

        for (int idx = 0; idx < 20; idx++) {
            imgSprites[idx] = decodeImage(idx);
        }

        if (stage < 10) {
            imgSprites[20] = decodeImage(21);
        } else if (stage < 15) {
            imgSprites[20] = decodeImage(20);
        }

        freeResourcePack();
    }

    private final void drawAttackEffect() {
        int sign = numberPopup[2] > 0 ? 2 : 1;
        int amount = numberPopup[2] > 0 ? numberPopup[2] : -numberPopup[2];

        if (actionQueue[stageIndex][0] == 6 || actionQueue[stageIndex][0] == 8) {
            drawNumber(amount, numberPopup[0], numberPopup[1], sign);
        } else if (actionQueue[stageIndex][0] == 7) {
            // When skillAction column 1 is nonzero, the effect covers every living unit on the
            // chosen side, and a number is drawn over each one.
            if (skillAction[stageIndex][1] != 0) {
                if (!enemyTurn) {
                    if (skillAction[stageIndex][2] == 0) {
                        for (int idx = 0; idx < 2; idx++) {
                            if (enemyUnits[idx][4] >= 1) {
                                drawNumber(amount, enemyUnits[idx][0], numberPopup[1], sign);
                            }
                        }
                    } else {
                        for (int idx = 0; idx < 2; idx++) {
                            if (battleStats[idx][0] >= 1) {
                                drawNumber(amount, partyPos[idx][0], numberPopup[1], sign);
                            }
                        }
                    }
                } else {
                    for (int idx = 0; idx < 2; idx++) {
                        if (battleStats[idx][0] >= 1) {
                            drawNumber(amount, partyPos[idx][0], numberPopup[1], sign);
                        }
                    }
                }
            } else {
                drawNumber(amount, numberPopup[0], numberPopup[1], sign);
            }
        }
    }

    private final void updateAttackAnimation() {
        int row;

        if (!enemyTurn) {
            if (fadeStep == 0) {
                if (actionQueue[stageIndex][0] == 6) {
                    numberPopup[0] = enemyUnits[actionQueue[stageIndex][1]][0];
                    numberPopup[1] = enemyUnits[actionQueue[stageIndex][1]][1] - 10;
                    numberPopup[2] = 0 - battleStats[stageIndex][2] * (100 + randomInt(25, System.currentTimeMillis())) / 100;

                } else if (actionQueue[stageIndex][0] == 7) {
                    if (skillAction[stageIndex][2] == 0) {
                        numberPopup[0] = enemyUnits[actionQueue[stageIndex][1]][0];
                        numberPopup[1] = enemyUnits[actionQueue[stageIndex][1]][1] - 10;
                        numberPopup[2] = -skillAction[stageIndex][3];
                    } else {
                        numberPopup[0] = partyPos[actionQueue[stageIndex][1]][0];
                        numberPopup[1] = partyPos[actionQueue[stageIndex][1]][1] - 10;
                        numberPopup[2] = skillAction[stageIndex][3];
                    }
                } else if (actionQueue[stageIndex][0] == 8) {
                    numberPopup[0] = partyPos[actionQueue[stageIndex][1]][0];
                    numberPopup[1] = partyPos[actionQueue[stageIndex][1]][1] - 10;
                    numberPopup[2] = getConsumableEffect(itemChoice[stageIndex][0]) & 0xFF;
                }
            }

            fadeStep++;
            numberPopup[1] -= 4;
            if (fadeStep == 5) {
                if (actionQueue[stageIndex][0] == 6) {
                    enemyUnits[actionQueue[stageIndex][1]][4] += numberPopup[2];
                } else if (actionQueue[stageIndex][0] == 7) {
                    battleStats[stageIndex][1] -= skillAction[stageIndex][4];

                    if (skillAction[stageIndex][2] != 0) {
                        if (skillAction[stageIndex][1] == 0) {
                            row = actionQueue[stageIndex][1];
                            battleStats[row][0] += numberPopup[2];
                            battleStats[row][0] = battleStats[row][0] > battleStats[row][6] ? battleStats[row][6] : battleStats[row][0];
                        } else {
                            for (row = 0; row < 2; row++) {
                                if (battleStats[row][0] >= 1) {
                                    battleStats[row][0] += numberPopup[2];
                                    battleStats[row][0] = battleStats[row][0] > battleStats[row][6] ? battleStats[row][6] : battleStats[row][0];
                                }
                            }
                        }
                    } else if (skillAction[stageIndex][1] != 0) {
                        // This loop adds to every enemy's column 4 without checking HP or any cap.
                        for (row = 0; row < 2; row++) {
                            enemyUnits[row][4] += numberPopup[2];
                        }
                    } else {
                        enemyUnits[actionQueue[stageIndex][1]][4] += numberPopup[2];
                    }
                } else if (actionQueue[stageIndex][0] == 8) {
                    // high byte: stat index, low byte: amount
                    int bonus = getConsumableEffect(itemChoice[stageIndex][0]);
                    row = actionQueue[stageIndex][1];

                    if (itemChoice[stageIndex][0] == 4) {
                        partyPos[row][2] = 0;
                        stageIndex = 1;
                    }

                    // getConsumableEffect packs its result: the high byte picks the battleStats column
                    // to raise and the low byte is the amount. For example, 0x0114 adds 20 to
                    // column 1. Columns 0 and 1 are then capped at their maxima in columns 6 and
                    // 7.
                    battleStats[row][bonus >> 8 & 0xFF] += bonus & 0xFF;
                    battleStats[row][0] = battleStats[row][0] > battleStats[row][6] ? battleStats[row][6] : battleStats[row][0];
                    battleStats[row][1] = battleStats[row][1] > battleStats[row][7] ? battleStats[row][7] : battleStats[row][1];
                }
                advancePartyTurn();
                return;
            }
        } else {
            if (fadeStep == 0) {
                numberPopup[0] = partyPos[actionQueue[stageIndex][1]][0];
                numberPopup[1] = partyPos[actionQueue[stageIndex][1]][1];
                int base = skillAction[stageIndex][3] + battleStats[actionQueue[stageIndex][1]][9] * 2;
                numberPopup[2] = -base * base / battleStats[actionQueue[stageIndex][1]][3];
            }

            fadeStep++;
            numberPopup[1] -= 4;

            if (fadeStep == 5) {
                if (skillAction[stageIndex][1] != 0) {
                    for (row = 0; row < 2; row++) {
                        battleStats[row][0] += numberPopup[2];
                    }
                } else {
                    battleStats[actionQueue[stageIndex][1]][0] += numberPopup[2];
                }

                for (row = 0; row < 2; row++) {
                    if (battleStats[row][0] < 1) {
                        battleStats[row][0] = 0;
                        partyPos[row][2] = 4;
                    }
                }
                advanceEnemyTurn();
                return;
            }
        }
    }

    private final void drawPartyUnits() {
        for (int idx = 0; idx < 2; ++idx) {
            // Member 1 is shown only while partnerJoined is set and partnerLeft is not. Member 0 is
            // hidden only when its frame is -1.
            if (partyPos[idx][2] != -1 && (!partnerLeft && partnerJoined || idx != 1)) {
                loadSpriteFrame(10 + idx, partyPos[idx][2]);

                int x = partyPos[idx][0] - frameRect[4] / 2 + frameRect[0];
                int y = partyPos[idx][1] - frameRect[5] / 2 + frameRect[1];

                graphics.setClip(x, y, frameRect[4], frameRect[5]);
                graphics.drawImage(imgSprites[10 + idx], x - frameRect[2], y - frameRect[3], 0);

                // During state 6 the acting member's bars are hidden.
                if (stageIndex == idx && menuState == 6) {
                    continue;
                }

                drawGauge(partyPos[idx][0] - 12, y - 6, 0, battleStats[idx][0], battleStats[idx][6], 24, 6);
                drawGauge(partyPos[idx][0] - 12, y, 1, battleStats[idx][1], battleStats[idx][7], 24, 6);
            }
        }
    }

    private final void updateBattle() {
        switch (menuState) {
            case 5:
                rollEscape();
                break;
            case 6:
                tickWaitCheck();
                break;
            case 7:
                advanceBattleStep();
                break;
            case 8:
                resetBattleIfIdle();
                break;
            case 21:
                updateSequence();
                break;
            case 124:
                updateAttackAnimation();
                break;
            case 125:
                assignEnemyActions();
                break;
            case 128:
                leaveBattleToField();
                break;
            case 129:
                leaveBattleToMainMenu();
            default:
                break;
        }
    }

    private final void countEncounterStep() {
        // A step is counted only when the player sits exactly on the 16-pixel grid (Y offset by
        // 12) and has moved since the last count. Ten counted steps set gameMode to 4.
        // stepCount is not cleared here.
        if (playerX % 16 == 0 && (playerY + 12) % 16 == 0 && (playerX != lastX || playerY != lastY)) {
            stepCount++;

            lastX = playerX;
            lastY = playerY;

            if (stepCount >= 10) {
                gameMode = 4;

                setupBattle(-1, 0);
                runStateHandlers(3, 4);
            }
        }
    }

    private final void assignEnemyActions() {
        for (int idx = 0; idx < 2; ++idx) {
            if (enemyUnits[idx][4] >= 1) {
                int roll = randomInt(99, System.currentTimeMillis() * 100L);
                int kind = enemyUnits[idx][3];
                int slot = 0;

                // The getMonsterAttackOdds values are cumulative thresholds. The slot advances until the
                // roll falls below one, so each kind's table must end above the largest possible
                // roll.
                while (roll >= getMonsterAttackOdds(kind, slot)) {
                    ++slot;
                }

                skillAction[idx][0] = getMonsterAttack(kind, slot);
                skillAction[idx][1] = getAttackScope(skillAction[idx][0]);
                skillAction[idx][2] = 0;
                skillAction[idx][3] = getMonsterAttackPower(kind, slot);

                actionQueue[idx][0] = 7;

                if (battleStats[roll % 2][0] > 0) {
                    actionQueue[idx][1] = roll % 2;
                } else {
                    actionQueue[idx][1] = (roll + 1) % 2;
                }
            }
        }

        for (int idx = 0; idx < 2; ++idx) {
            if (enemyUnits[idx][4] > 0) {
                stageIndex = idx;
                break;
            }
        }

        menuState = 21;
        nextState = 21;
        enemyTurn = true;
    }

    private final void drawNpcs() {
        graphics.setClip(0, 0, 128, 160);

        for (int idx = 0; idx < mapObjectCount; ++idx) {
            if (mapObjects[idx][0] != 255) {
                if (mapObjects[idx][0] == -1) {
                    return;
                }

                graphics.drawImage(iconImages[mapObjects[idx][0]], mapObjects[idx][1] * 16 - 320 + 128 + offsetX,
                        mapObjects[idx][2] * 16 - 320 + 160 + offsetY - 8, 0);
            }
        }
    }

    private void drawPanelFrame(int x, int y, int w, int h) {
        int cols = w / 16;
        int rows = h / 16;

        // This is a nine-slice panel built from 16-pixel cells of panelSliceImage. The cells are
        // top-left 0, top 16, top-right 32, bottom-left 48, bottom 64, bottom-right 80, centre 96,
        // left 112 and right 128. w and h should be multiples of 16.
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(panelSliceImage, x - 0, y, 0);

        if (w > 32) {
            for (int idx = 0; idx < cols - 1; idx++) {
                graphics.setClip(x + 16 + idx * 16, y, 16, 16);
                graphics.drawImage(panelSliceImage, x + 16 + idx * 16 - 16, y, 0);
            }
        }

        graphics.setClip(x + w - 16, y, 16, 16);
        graphics.drawImage(panelSliceImage, x + w - 16 - 32, y, 0);

        if (h > 32) {
            for (int idx = 0; idx < rows - 1; idx++) {
                graphics.setClip(x, y + 16 + idx * 16, 16, 16);
                graphics.drawImage(panelSliceImage, x - 112, y + 16 + idx * 16, 0);

                if (w > 32) {
                    for (int jdx = 0; jdx < cols - 1; jdx++) {
                        graphics.setClip(x + 16 + jdx * 16, y + 16 + idx * 16, 16, 16);
                        graphics.drawImage(panelSliceImage, x + 16 + jdx * 16 - 96, y + 16 + idx * 16, 0);
                    }
                }

                graphics.setClip(x + w - 16, y + 16 + idx * 16, 16, 16);
                graphics.drawImage(panelSliceImage, x + w - 16 - 128, y + 16 + idx * 16, 0);
            }
        }

        graphics.setClip(x, y + h - 16, 16, 16);
        graphics.drawImage(panelSliceImage, x - 48, y + h - 16, 0);

        if (w > 32) {
            for (int idx = 0; idx < cols - 1; idx++) {
                graphics.setClip(x + 16 + idx * 16, y + h - 16, 16, 16);
                graphics.drawImage(panelSliceImage, x + 16 + idx * 16 - 64, y + h - 16, 0);
            }
        }

        graphics.setClip(x + w - 16, y + h - 16, 16, 16);
        graphics.drawImage(panelSliceImage, x + w - 16 - 80, y + h - 16, 0);
    }

    private static void freeResourcePack() {
        packData = null;
        packEntries = null;
        System.gc();
    }

    private final void updateNpcMessage() {
        wrapText();

        // A pending reset is used once. The next state is read from column 5 of the current
        // mapObjects entry.
        if (messageFinished) {
            messageFinished = false;
            nextState = menuState = mapObjects[eventRow][5];

            if (menuState == 35 || menuState == 44) {
                pickValue = 0;
                pickMax = 2;
            } else if (menuState == 53 || menuState == 136) {
                pickValue = 0;
                pickMax = 1;
            }

            if (mapObjects[eventRow][0] == 3 && stage == 2 && stage6SceneDone) {
                exitToStage11Open = true;

                eventTable[0][0] = 1;
                mapObjects[0][4] = 16;
            }
        }
    }

    private final void releaseMenuImages() {
        digitImage = null;
        panelSliceImage = null;
        playerImage = null;
        memberFigureImage = null;
        selectLabelImage = null;
        memberLabelImage = null;
        equipLabelImage = null;
        itemLabelImage = null;
        panelImage = null;
        arrowImage = null;
        twoOptionImage = null;
        coinImage = null;
        itemIconImage = null;
        flagImage = null;
        skillNameImages[0] = null;
        skillNameImages[1] = null;
        walkerImage = null;
        optionListImage = null;
        emptySlotImage = null;
        statLabelImage = null;
    }

    private final void loadMenuImages() {
        loadResource("c");
        // A new two-slot array is created on every load, so older skill strips are no longer
        // reachable through skillNameImages.
        skillNameImages = new Image[2];
        digitImage = decodeImage(0);
        panelSliceImage = decodeImage(1);
        playerImage = decodeImage(2);
        memberFigureImage = decodeImage(3);
        selectLabelImage = decodeImage(4);
        memberLabelImage = decodeImage(5);
        statLabelImage = decodeImage(6);
        equipLabelImage = decodeImage(7);
        itemLabelImage = decodeImage(8);
        panelImage = decodeImage(9);
        arrowImage = decodeImage(10);
        twoOptionImage = decodeImage(11);
        coinImage = decodeImage(12);
        itemIconImage = decodeImage(13);
        flagImage = decodeImage(14);
        skillNameImages[0] = decodeImage(15);
        skillNameImages[1] = decodeImage(16);
        walkerImage = decodeImage(17);
        optionListImage = decodeImage(18);
        emptySlotImage = decodeImage(19);
        freeResourcePack();
    }

    private final void drawFieldOverlay() {
        switch (menuState) {
            case 15:
                drawFieldSoundMenu();
                break;
            case 16:
                drawHelpScreen();
                break;
            case 20:
                drawSelectMenu();
                break;
            case 21:
                drawInventoryList();
                break;
            case 22:
                drawStatusPanel();
                break;
            case 23:
                drawInventoryPanel();
                break;
            case 24:
                drawInventory();
                break;
            case 25:
                drawSideMenu();
                break;
            case 26:
                drawCursorBox();
                break;
            case 27:
                drawTradeList();
                break;
            case 28:
                showDescription();
                break;
            case 29:
                refreshItemInfo();
                break;
            case 30:
                refreshItemView();
                break;
            case 34:
                drawRefusalPopup();
                break;
            case 35:
            case 44:
            case 53:
                drawChoiceBar();
                break;
            case 38:
            case 41:
                drawItemShopList();
                break;
            case 39:
            case 42:
                drawItemShopAmount();
                break;
            case 40:
            case 43:
                drawItemShopMessage();
                break;
            case 47:
            case 50:
                drawEquipShopList();
                break;
            case 48:
            case 51:
                drawEquipShopAmount();
                break;
            case 49:
            case 52:
                drawEquipShopMessage();
                break;
            case 55:
                drawInnMessage();
                break;
            case 56:
                drawInnRestFade();
                break;
            case 57:
                drawFieldMessage();
                break;
            case 58:
                drawFade();
                break;
            case 60:
                drawEmptyMessage();
                break;
            case 136:
                drawYesNoPrompt();
                break;
            case 138:
                drawMerchantMessage();
                break;
            case 140:
                drawNpcMessage();
                break;
            case 141:
                drawSaveSucceeded();
                break;
            case 142:
                drawSaveFailed();
            default:
                break;
        }
    }

    private final void unloadCurrentStage() {
        switch (stage) {
            case 1:
                unloadStage1();
                break;
            case 2:
                unloadStage2();
                break;
            case 3:
                unloadStage3();
                break;
            case 4:
                unloadStage4();
                break;
            case 5:
                unloadStage5();
                break;
            case 6:
                unloadStage6();
                break;
            case 7:
                unloadStage7();
                break;
            case 8:
                unloadStage8();
                break;
            case 9:
                unloadStage9();
                break;
            case 10:
                unloadStage10();
                break;
            case 11:
                unloadStage11();
                break;
            case 12:
                unloadStage12();
                break;
            case 13:
                unloadStage13();
                break;
            case 14:
                unloadStage14();
                break;
            case 15:
                unloadStage15();
                break;
            case 16:
                unloadStage16();
                break;
            default:
                break;
        }
        System.gc();
    }

    private final void loadCurrentStage() {
        // the stage number is kept in the upper 16 bits
        stage = mapEntrance >> 16;

        loadResource("map");

        loadMap(stage - 1);

        freeResourcePack();

        // Each case here is paired with a release method in unloadCurrentStage. Keep the two switches
        // in step when adding a stage.
        switch (stage) {
            case 1:
                loadStage1();
                break;
            case 2:
                loadStage2();
                break;
            case 3:
                loadStage3();
                break;
            case 4:
                loadStage4();
                break;
            case 5:
                loadStage5();
                break;
            case 6:
                loadStage6();
                break;
            case 7:
                loadStage7();
                break;
            case 8:
                loadStage8();
                break;
            case 9:
                loadStage9();
                break;
            case 10:
                loadStage10();
                break;
            case 11:
                loadStage11();
                break;
            case 12:
                loadStage12();
                break;
            case 13:
                loadStage13();
                break;
            case 14:
                loadStage14();
                break;
            case 15:
                loadStage15();
                break;
            case 16:
                loadStage16();
                break;
            default:
                break;
        }

        checkTrigger();
    }

    private final void updateField() {
        switch (menuState) {
            case 12:
                returnToMainMenu();
                break;
            case 13:
                doSave();
                break;
            case 14:
                continueGame();
                break;
            case 31:
                useSkill();
                break;
            case 32:
                equipItem();
                break;
            case 33:
                useSelectedItem();
                break;
            case 36:
                initItemBuyList();
                break;
            case 37:
                initItemSellList();
                break;
            case 40:
                updateItemBuy();
                break;
            case 43:
                updateItemSell();
                break;
            case 45:
                initEquipBuyList();
                break;
            case 46:
                initEquipSellList();
                break;
            case 49:
                updateEquipBuy();
                break;
            case 52:
                updateEquipSell();
                break;
            case 54:
                tryPayFee();
                break;
            case 55:
                updateInnMessage();
                break;
            case 56:
                updateInnRestFade();
                break;
            case 57:
                updateFieldMessage();
                break;
            case 58:
                updateMapTransition();
                break;
            case 59:
                unlockGate();
                break;
            case 137:
                acceptDelivery();
                break;
            case 138:
                updateMerchantMessage();
                break;
            case 139:
                completeDelivery();
                break;
            case 140:
                updateNpcMessage();
                break;
            case 153:
                focusX = playerX;
                focusY = playerY;

                computeScrollOffset(focusX, focusY);
                centerCamera(focusX, focusY);

                updateMovement();

                checkNpcTriggers();
                break;
            default:
                break;
        }

        checkScriptTriggers();

        if (stage == 9) {
            toggleSwitch();
        }

        advanceMonsterMoves();
        if (3 < stage && stage < 15) {
            if (stage != 9) {
                countEncounterStep();
            }
        }
    }

    private final void drawFieldSoundMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(optionListImage, 0, 0, 0);
        graphics.fillRect(9, 26 + cursorRow * 17, 3, 3);
    }
    private final void tryPayFee() {
        if (this.gold > 99) {
            this.gold -= 100;
            this.battleStats[0][0] = this.battleStats[0][6];
            this.battleStats[0][1] = this.battleStats[0][7];
            // The second row is restored only while partnerJoined is set.
            if (this.partnerJoined) {
                this.battleStats[1][0] = this.battleStats[1][6];
                this.battleStats[1][1] = this.battleStats[1][7];
            }
            this.menuState = 56;
            this.nextState = 56;
        } else {
            this.setMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
            this.menuState = 55;
            this.nextState = 140;
        }
    }

    private final void drawStatusPanel() {
        this.drawPanelFrame(4, 8, 120, 112);
        this.drawPlayerSprite(0, 0);
        this.graphics.setClip(42, 14, 60, 12);
        // The member label strip shows one 12-pixel row, picked by pickValue.
        this.graphics.drawImage(this.memberLabelImage, 42, 14 - this.pickValue * 12, 0);
        this.drawNumber(this.battleStats[this.pickValue][9] + 1, 108, 18, 8, 8, 0, 0);
        // The top of the panel follows pickValue, while the skill list below follows stageIndex.
        this.drawGauge(42, 34, 1, this.battleStats[this.pickValue][1], this.battleStats[this.pickValue][7], 50, 6);
        this.drawNumber(this.battleStats[this.pickValue][1], 72, 26, 8, 8, 1, 2);
        this.drawNumber(this.battleStats[this.pickValue][7], 108, 26, 8, 8, 1, 0);
        // one 12-pixel row of the member's skill strip per entry
        for (int i = 0; i < this.battleStats[this.stageIndex][4]; ++i) {
            this.graphics.setClip(40, 32 + i * 12 + 8, 48, 12);
            this.graphics.drawImage(this.skillNameImages[this.stageIndex], 40, 32 + i * 12 + 8 - i * 12, 0);
        }
        // The clip sits 12 pixels right of the image origin, showing a 4x6 window that shifts 0 to
        // 3 pixels left as frameTick runs; it rests on the selected row.
        this.graphics.setClip(34 - this.frameTick % 4, 32 + this.skillChoice[this.stageIndex][0] * 12 + 8 + 3, 4, 6);
        this.graphics.drawImage(this.arrowImage, 22 - this.frameTick % 4, 32 + this.skillChoice[this.stageIndex][0] * 12 + 8 + 3, 0);
    }

    private final void showDescription() {
        this.drawStatusPanel();
        this.message = GameScreen.skillDescription(this.stageIndex, this.skillChoice[this.stageIndex][0]);
        this.drawMessageText();
    }

    private final void useSkill() {
        // Bits 4..7 of the skill flags give the target type. Type 0 cannot be used from here and
        // drops to state 34; type 1 hits the single row in skillChoice[stageIndex][1], and any other
        // type hits both rows.
        final int targetType = (GameScreen.skillFlags(this.stageIndex, this.skillChoice[this.stageIndex][0]) >> 4) & 0xF;
        if (targetType > 0) {
            final int cost = GameScreen.skillCost(this.stageIndex, this.skillChoice[this.stageIndex][0]);
            if (cost <= this.battleStats[this.stageIndex][1]) {
                this.battleStats[this.stageIndex][1] -= cost;
                final int amount = GameScreen.skillPower(this.stageIndex, this.skillChoice[this.stageIndex][0]);
                if (targetType == 1) {
                    this.battleStats[this.skillChoice[this.stageIndex][1]][0] += amount;
                } else {
                    this.battleStats[0][0] += amount;
                    this.battleStats[1][0] += amount;
                }
                for (int i = 0; i < 2; ++i) {
                    if (this.battleStats[i][0] > this.battleStats[i][6]) {
                        this.battleStats[i][0] = this.battleStats[i][6];
                    }
                }
                this.menuState = 22;
                this.nextState = 22;
                this.cursorRow = 0;
                this.pickValue = this.stageIndex;
                this.cursorMax = this.battleStats[this.stageIndex][4] - 1;
                if (this.battleStats[1][0] > 0) {
                    this.pickMax = 1;
                } else {
                    this.pickMax = 0;
                }
                this.resetSkillChoice();
            } else {
                this.menuState = 34;
                this.nextState = 34;
            }
        } else {
            this.menuState = 34;
            this.nextState = 34;
        }
    }

    private final void clearImageCache() {
        for (int i = 0; i < 26; ++i) {
            if (this.iconImages[i] != null) {
                this.iconImages[i] = null;
            }
        }
    }

    /**
     * Each frame is six consecutive ints, and the 42-int buffer holds at most seven frames. Frame
     * 2 reads frameTable[12..17]. Tables shorter than 42 leave the rest zero, so frames past a
     * sprite's table, and unknown sprite numbers, give six zeros. A frame above 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final void loadSpriteFrame(final int sprite, final int frame) {
        final int offset = frame * 6;
        final int[] frameTable = new int[42];
        switch (sprite) {
            case 0: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 18, 16, 0, 0, 18, 0, 18, 16, 0, 0, 0, 0, 18, 16, 0, 0, 18, 0, 18, 16 }, 0, frameTable, 0, 24);
                break;
            }
            case 1: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 29, 30, 0, 0, 29, 0, 29, 30, 0, 0, 58, 0, 29, 30, 0, 0, 29, 0, 29, 30 }, 0, frameTable, 0, 24);
                break;
            }
            case 2: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 19, 21, 0, 0, 19, 0, 19, 21, 0, 0, 0, 0, 19, 21, 0, 0, 19, 0, 19, 21 }, 0, frameTable, 0, 24);
                break;
            }
            case 3: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 25, 37, 0, 0, 25, 0, 25, 37, 0, 0, 0, 0, 25, 37, 0, 0, 25, 0, 25, 37 }, 0, frameTable, 0, 24);
                break;
            }
            case 4: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 32, 30, 0, 0, 32, 0, 33, 30, 0, 0, 65, 0, 32, 30, 0, 0, 32, 0, 33, 30 }, 0, frameTable, 0, 24);
                break;
            }
            case 5: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 16, 16, 0, 0, 16, 0, 21, 21, 0, 0, 0, 21, 32, 27, 0, 0, 85, 0, 38, 37, 0, 0, 37, 0, 48, 22, 0, 0, 33, 22, 48, 22 }, 0, frameTable, 0, 36);
                break;
            }
            case 6: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 31, 27, 0, 0, 31, 0, 24, 27, 0, 0, 55, 0, 22, 27 }, 0, frameTable, 0, 18);
                break;
            }
            case 7: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 25, 26, 0, 0, 25, 0, 26, 26, 0, 0, 51, 0, 29, 26, 0, 0, 82, 0, 30, 26, 0, 0, 112, 0, 32, 26 }, 0, frameTable, 0, 30);
                break;
            }
            case 8: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 19, 19, 0, 0, 0, 19, 16, 14, 0, 0, 0, 32, 16, 16, 0, 0, 19, 0, 11, 12, 0, 0, 19, 12, 18, 26, 0, 0, 37, 0, 31, 48, 0, 0, 68, 0, 33, 48 }, 0, frameTable, 0, 42);
                break;
            }
            case 9: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 26, 64, 0, 0, 32, 0, 32, 32, 0, 0, 64, 0, 32, 32, 0, 0, 32, 32, 32, 32 }, 0, frameTable, 0, 24);
                break;
            }
            case 10: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 17, 40, 6, 0, 18, 0, 31, 40, 9, 0, 50, 0, 36, 40, 0, 0, 86, 0, 22, 40, 0, 0, 109, 15, 18, 23 }, 0, frameTable, 0, 30);
                break;
            }
            case 11: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 16, 35, 5, 0, 16, 0, 28, 35, 0, 0, 45, 0, 22, 35, -5, 0, 67, 0, 26, 35, 0, 0, 95, 11, 13, 22 }, 0, frameTable, 0, 30);
                break;
            }
            case 12: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 12, 35, 0, 0, 12, 0, 12, 35 }, 0, frameTable, 0, 12);
                break;
            }
            case 13: {
                System.arraycopy(new int[] { 0, 0, 0, 0, 29, 37, 0, 0, 29, 0, 29, 37 }, 0, frameTable, 0, 12);
                break;
            }
        }
        this.frameRect[0] = frameTable[offset];
        this.frameRect[1] = frameTable[offset + 1];
        this.frameRect[2] = frameTable[offset + 2];
        this.frameRect[3] = frameTable[offset + 3];
        this.frameRect[4] = frameTable[offset + 4];
        this.frameRect[5] = frameTable[offset + 5];
    }

    private final void drawMessageText() {
        this.drawPanelFrame(0, 93, 128, 67);
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.setColor(2359308);
        int start = 0;
        int end = 0;
        int line = 0;
        // six characters per line, 17 pixels apart
        while (true) {
            end = ((end + 6 < this.message.length()) ? (end + 6) : this.message.length());
            this.graphics.drawString(this.message.substring(start, end), 8, 101 + line * 17, 0);
            start = end;
            if (end == this.message.length()) {
                return;
            }
            ++line;
        }
    }

    private final void checkSaveRecords() {
        try {
            final RecordStore paStore = RecordStore.openRecordStore("pa", false);
            // A save exists only when "pa" holds exactly two records.
            if (paStore.getNumRecords() == 2) {
                this.saveExists = true;
            }
            paStore.closeRecordStore();
            final RecordStore pkStore = RecordStore.openRecordStore("img_pk", false);
            ++this.foundStores;
            pkStore.closeRecordStore();
            final RecordStore overStore = RecordStore.openRecordStore("img_over", false);
            ++this.foundStores;
            overStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    private static boolean intersects(final int x1, final int y1, final int x2, final int y2, final int w1, final int h1, final int w2, final int h2) {
        return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
    }

    // the first press turns the player, the next ones step if the tile is passable
    private final void moveDown() {
        // playerFrame pairs a facing with a step: 0/1 down, 4/5 left, 8/9 up, 12/13 right. Only a
        // press made while it already holds the even code moves; any other value, including the
        // odd code left by a step, is just reset.
        if (this.playerFrame != 0) {
            this.playerFrame = 0;
            this.facing = 0;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 28) / 16][(this.playerX + 320 - 128) / 16] < this.firstBlockingTile) {
            this.animating = true;
            this.playerY += 4;
            this.playerFrame = 1;
            this.facing = 0;
        }
    }

    private final void moveLeft() {
        if (this.playerFrame != 4) {
            this.playerFrame = 4;
            this.facing = 1;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16][(this.playerX + 320 - 128) / 16 - 1] < this.firstBlockingTile) {
            this.animating = true;
            this.playerX -= 4;
            this.playerFrame = 5;
            this.facing = 1;
        }
    }

    private final void moveRight() {
        if (this.playerFrame != 12) {
            this.playerFrame = 12;
            this.facing = 3;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16][(this.playerX + 320 - 128) / 16 + 1] < this.firstBlockingTile) {
            this.animating = true;
            this.playerX += 4;
            this.playerFrame = 13;
            this.facing = 3;
        }
    }

    private final void moveUp() {
        if (this.playerFrame != 8) {
            this.playerFrame = 8;
            this.facing = 2;
        } else if (GameScreen.mapData[(this.playerY + 320 - 160 + 12) / 16 - 1][(this.playerX + 320 - 128) / 16] < this.firstBlockingTile) {
            this.animating = true;
            this.playerY -= 4;
            this.playerFrame = 9;
            this.facing = 2;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // handleBattleMenuKey clears this flag while it runs, so keys arriving mid-update are dropped.
        if (!this.inputEnabled) {
            return;
        }
        this.gameAction = this.getGameAction(keyCode);
        // soft keys are mapped to -22 (left) and -21 (right)
        if (keyCode == -6) {
            this.pressedKey = -22;
        }
        else if (keyCode == -7) {
            this.pressedKey = -21;
        }
        else {
            this.pressedKey = keyCode;
        }
        // gameMode picks the handler; values other than 3 to 6 fall through to the general
        // dispatch.
        if (this.gameMode == 3) {
            if (this.scriptState == 1) {
                this.handleSceneInput();
            }
            else {
                this.dispatchKey();
            }
            return;
        }
        if (this.gameMode == 4) {
            this.handleBattleKey();
            return;
        }
        if (this.gameMode == 5) {
            this.handleEndingKey();
            return;
        }
        if (this.gameMode == 6) {
            this.handleBackKey();
            return;
        }
        this.dispatchKey();
    }

    protected final void keyReleased(final int keyCode) {
        this.pressedKey = 16777215;
        this.gameAction = 16777215;
        if (this.gameMode == 5 && this.stageIndex == 4) {
            this.actionTimer = 0;
        }
    }

    private final void handleBackKey() {
        if (this.pressedKey != -22 && this.pressedKey != 22) {
            if ((this.pressedKey == -21 || this.pressedKey == 21)
                    && (this.menuState == 162 || this.menuState == 163 || this.menuState == 164)) {
                this.menuState = 12;
            }
        }
        else if (this.menuState == 162 || this.menuState == 163) {
            this.menuState = 161;
        }
    }

    private final void handleBattleKey() {
        // handleBattleMenuKey runs after every branch, so fire and soft keys reach it even when no cursor
        // moved.
        switch (this.nextState) {
            case 2:
            case 9: {
                this.moveTargetCursor();
                break;
            }
            case 1: {
                this.moveCommandCursor();
                break;
            }
            case 3: {
                this.moveCursorWrapped();
                // Keeps the highlighted skill in skillChoice so the arrow and description follow the
                // cursor.
                this.skillChoice[this.stageIndex][0] = this.cursorRow;
                break;
            }
            case 13:
            case 15: {
                this.moveCursorWrapped();
                break;
            }
            case 4: {
                if (this.listHasItems) {
                    this.moveCursorClamped();
                    // selectedRow remembers the row so a refused item (state 11) can return the
                    // cursor to it.
                    this.itemChoice[this.stageIndex][0] = this.itemList[this.cursorRow];
                    this.selectedRow = this.cursorRow;
                }
                break;
            }
            case 10: {
                this.moveColumnWrapped();
                break;
            }
        }
        this.handleBattleMenuKey();
    }

    private final void moveTargetCursor() {
        // Game actions are Canvas constants: RIGHT (5) and LEFT (2) move the target within
        // pickMin..pickMax, clamping at both ends.
        switch (this.gameAction) {
            case RIGHT: {
                ++this.pickValue;
                if (this.pickValue > this.pickMax) {
                    this.pickValue = this.pickMax;
                    break;
                }
                break;
            }
            case LEFT: {
                --this.pickValue;
                if (this.pickValue < this.pickMin) {
                    this.pickValue = this.pickMin;
                    break;
                }
                break;
            }
        }
    }

    private final void handleBattleMenuKey() {
        this.inputEnabled = false;
        // FIRE (8) or the left soft key confirms; nothing is confirmed unless listHasItems is set.
        if (this.gameAction == FIRE || this.pressedKey == -22 || this.pressedKey == 22) {
            if (this.listHasItems) {
                switch (this.nextState) {
                    case 0: {
                        this.cursorRow = 0;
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
                        this.pickValue = 0;
                        this.menuState = 2 + this.cursorRow;
                        this.nextState = this.menuState;
                        if (this.stageIndex == 0) {
                            this.resetSkillChoice();
                        }
                        if (this.stageIndex == 0) {
                            this.resetItemChoice();
                        }
                        switch (this.menuState) {
                            case 3: {
                                this.cursorMax = this.battleStats[this.stageIndex][4] - 1;
                                this.pickValue = this.stageIndex;
                                this.cursorRow = 0;
                                break;
                            }
                            case 4: {
                                this.cursorRow = 0;
                                this.selectedRow = 0;
                                this.cursorMax = this.itemKindsHeld - 1;
                                this.buildItemIndex();
                                break;
                            }
                            case 5: {
                                if (this.scriptedBattle) {
                                    this.menuState = 1;
                                    this.nextState = 1;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.setEnemyTargetRange();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Queue slots: [0] action state, [1] target, [2] template for
                        // loadAnimScript.
                        this.actionQueue[this.stageIndex][0] = 6;
                        this.actionQueue[this.stageIndex][1] = this.pickValue;
                        this.actionQueue[this.stageIndex][2] = this.stageIndex;
                        ++this.stageIndex;
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            break;
                        }
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadAnimScript(this.actionQueue[this.stageIndex][2]);
                        break;
                    }
                    case 3: {
                        if (this.stageIndex == 0) {
                            this.skillAction[this.stageIndex][0] = 9 + this.cursorRow;
                        } else {
                            this.skillAction[this.stageIndex][0] = 11 + this.cursorRow;
                        }
                        // packed skill flags: target type in the high nibble
                        this.skillAction[this.stageIndex][2] = GameScreen.skillFlags(this.stageIndex, this.cursorRow) >> 4;
                        this.skillAction[this.stageIndex][1] = (GameScreen.skillFlags(this.stageIndex, this.cursorRow) >> this.skillAction[this.stageIndex][2] * 4) & 0xF;
                        --this.skillAction[this.stageIndex][1];
                        this.skillAction[this.stageIndex][3] = GameScreen.skillPower(this.stageIndex, this.cursorRow);
                        if (this.skillAction[this.stageIndex][2] == 0) {
                            this.skillAction[this.stageIndex][3] = this.skillAction[this.stageIndex][3] * this.battleStats[this.stageIndex][7] * 3 / 100;
                        }
                        this.skillAction[this.stageIndex][4] = GameScreen.skillCost(this.stageIndex, this.cursorRow);
                        if (this.skillAction[this.stageIndex][4] > this.battleStats[this.stageIndex][1]) {
                            this.menuState = 12;
                            this.nextState = 12;
                            break;
                        }
                        this.menuState = 13;
                        this.nextState = 13;
                        this.cursorRow = 0;
                        this.cursorMax = 1;
                        this.returnState = 3;
                        break;
                    }
                    case 4: {
                        if (this.itemChoice[this.stageIndex][0] > 4) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        this.cursorRow = 0;
                        this.cursorMax = 1;
                        this.menuState = 15;
                        this.nextState = 15;
                        this.returnState = 4;
                        break;
                    }
                    case 15: {
                        if (this.cursorRow == 0) {
                            this.pickValue = 0;
                            // A second target is offered only while partnerJoined is set and
                            // partnerLeft is not.
                            if (!this.partnerLeft && this.partnerJoined) {
                                this.pickMax = 1;
                            }
                            else {
                                this.pickMax = 0;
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
                        final int targetMask = itemFlags(this.itemChoice[this.stageIndex][0]);
                        // Minus binds tighter than >>, so the shift is 12 - pickValue*4. Target 0
                        // reads bits 12..15 of the mask and target 1 reads bits 8..11. A zero
                        // nibble means the item cannot go to that target.
                        final int targetNibble = (targetMask >> 12 - this.pickValue * 4) & 0xF;
                        if (targetNibble == 0) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        if (this.itemChoice[this.stageIndex][0] == 4 && this.battleStats[this.pickValue][0] > 0) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        if (this.itemChoice[this.stageIndex][0] < 4 && this.battleStats[this.pickValue][0] < 1) {
                            this.menuState = 11;
                            this.nextState = 11;
                            break;
                        }
                        this.actionQueue[this.stageIndex][0] = 8;
                        this.actionQueue[this.stageIndex][1] = this.pickValue;
                        this.actionQueue[this.stageIndex][2] = 20;
                        --this.itemCounts[this.itemChoice[this.stageIndex][0]];
                        if (this.itemCounts[this.itemChoice[this.stageIndex][0]] == 0) {
                            --this.itemKindsHeld;
                        }
                        ++this.stageIndex;
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            this.cursorRow = 0;
                            this.pickValue = 0;
                            break;
                        }
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadAnimScript(this.actionQueue[this.stageIndex][2]);
                        this.cursorRow = 0;
                        this.pickValue = 0;
                        break;
                    }
                    case 9: {
                        this.actionQueue[this.stageIndex][0] = 7;
                        this.actionQueue[this.stageIndex][1] = this.pickValue;
                        this.actionQueue[this.stageIndex][2] = this.skillAction[this.stageIndex][0];
                        ++this.stageIndex;
                        if (this.stageIndex == 1 && this.battleStats[this.stageIndex][0] > 0) {
                            this.menuState = 1;
                            this.nextState = 1;
                            this.cursorRow = 0;
                            this.pickValue = 0;
                            this.skillChoice[this.stageIndex][0] = 0;
                            break;
                        }
                        this.stageIndex = ((this.battleStats[0][0] > 0) ? 0 : 1);
                        this.menuState = this.actionQueue[this.stageIndex][0];
                        this.nextState = this.menuState;
                        this.loadAnimScript(this.actionQueue[this.stageIndex][2]);
                        this.cursorRow = 0;
                        this.pickValue = 0;
                        this.skillChoice[this.stageIndex][0] = 0;
                        break;
                    }
                    case 13: {
                        if (this.cursorRow == 0) {
                            this.pickMax = 1;
                            if (this.skillAction[this.stageIndex][2] != 0) {
                                // Walks from row 1 down to row 0, so pickValue and pickMin end on
                                // the lowest living row and pickMax loses one per downed row.
                                // With one row left, pickMax is set to that row's index, so
                                // the range pickMin..pickMax holds just that row; with both
                                // alive it is 0..1.
                                for (int i = 1; i >= 0; --i) {
                                    if (this.battleStats[i][0] < 1) {
                                        --this.pickMax;
                                    }
                                    else {
                                        this.pickValue = i;
                                        this.pickMin = i;
                                    }
                                }
                                if (this.pickMax == 0) {
                                    this.pickMax = this.pickValue;
                                }
                            }
                            else {
                                this.setEnemyTargetRange();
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
        else if (this.pressedKey == -21 || this.pressedKey == 21) {
            switch (this.menuState) {
                case 2:
                case 3:
                case 4: {
                    this.listHasItems = true;
                    this.menuState = 1;
                    this.nextState = 1;
                    break;
                }
                case 11: {
                    this.cursorRow = this.selectedRow;
                    this.cursorMax = this.itemKindsHeld - 1;
                    this.menuState = 4;
                    this.nextState = 4;
                    break;
                }
                case 12: {
                    this.cursorMax = this.battleStats[this.stageIndex][4] - 1;
                    this.pickValue = this.stageIndex;
                    this.cursorRow = this.skillChoice[this.stageIndex][0];
                    this.menuState = 3;
                    this.nextState = 3;
                    break;
                }
                case 9: {
                    this.pickValue = this.stageIndex;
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
                    this.cursorRow = this.skillChoice[this.stageIndex][0];
                    this.cursorMax = this.battleStats[this.stageIndex][4] - 1;
                    this.pickValue = this.stageIndex;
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
                    this.cursorRow = this.selectedRow;
                    this.cursorMax = this.itemKindsHeld - 1;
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
                    this.stageIndex = 2;
                    this.advancePartyTurn();
                    break;
                }
            }
        }
        this.inputEnabled = true;
    }

    private final void handleDialogInput() {
        // DOWN (6), FIRE (8) or the left soft key asks wrapText for the next page.
        if (this.gameAction == DOWN || this.gameAction == FIRE || this.pressedKey == -22 || this.pressedKey == 22) {
            this.pageRequested = true;
        }
    }

    private final void handleFieldMenuKey() {
        if ((this.gameAction == FIRE || this.pressedKey == -22 || this.pressedKey == 22) && !this.tryTalkToNpc() && !this.tryOpenChest()) {
            this.menuState = 20;
            this.nextState = 20;
            this.cursorRow = 0;
            this.cursorMax = 4;
        }
        if (this.pressedKey == -21 || this.pressedKey == 21) {
            this.menuState = 20;
            this.nextState = 20;
            this.cursorRow = 0;
            this.cursorMax = 4;
        }
    }


  private final void updateMainMenu() {
    switch (menuState) {
      case 14:
        if (!saveExists) {
          menuState = 11;
          nextState = 11;
          break;
        }
        runStateHandlers(2, 0);
        loadMenuImages();
        resetGame(); //重置
        loadGame();
        break;
      case 18:
        gameMode = 3;
        menuState = 152;
        stage = 1;
        runStateHandlers(2, 0);
        loadMenuImages();
        resetGame();
        runStateHandlers(0, 3);
        break;
      // 退出游戏
      case 61:
        // The music is stopped only when soundOn is set, then the application exits.
        if (soundOn) {
          stopMusic();
        }
        assets.quitGame();
        break;
      default:
        break;
    }

  }
  private void loadMap(int mapIndex) {
      try {
          for (int i = 0; i < 20; i++) {
              for (int j = 0; j < 20; j++) {
                  // Copies a 20x20 block from packData, starting at the offset in packEntries. The
                  // source row stride equals the row length of mapData.
                  mapData[i][j] = packData[packEntries[mapIndex][0] + i * mapData[i].length +j];
              }
          }
          freeResourcePack();
      } catch (Exception ex) {
      }
    }
  private final void checkNpcTriggers() {
    int i = 0;
    int sx;
    int sy;
    int width;
    int height;
    for (i = 0; i < 3; i++) {
      if (eventTable[i][0] == -1) {
        break;
      }
      sx=eventTable[i][2] * 16 - 320 + 128;
      sy=eventTable[i][3] * 16 - 320 + 160;
      width=eventTable[i][6];
      height=eventTable[i][7];
      if (this.intersects(this.playerX, this.playerY + 12,sx,sy,16, 16,width,height)) {
        if (eventTable[i][0] == 0) {
          // 遇到NPC
          menuState = 57;
          nextState = 57;
          setMessage(GameScreen.getDialogText(eventTable[i][1]));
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
        mapEntrance = eventTable[i][4] << 16 | eventTable[i][5];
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
    // mapEntrance keeps the map number (counted from 1) in its high 16 bits and the entrance index
    // in its low 16 bits. Each table row lists column,row pairs, one pair per entrance. For map 1,
    // entrance 0 the pair is (1, 6), giving x = 1*16-320+128 = -176 and y = 6*16-320+160-12 = -76.
    this.playerX = table[(this.mapEntrance >> 16)-1][(this.mapEntrance & 0xFFFF) * 2] * 16 - 320 + 128;
    this.playerY = table[(this.mapEntrance >> 16)-1][(this.mapEntrance & 0xFFFF) * 2 + 1] * 16 - 320 + 160 - 12;
    this.lastX = this.playerX;
    this.lastY = this.playerY;
  }

  private final void drawWalker() {
    if (!this.walkerVisible) {
       return;
    }else{
    if (this.monster4Battles > 0 && this.stage!=14) {
     return;
    }else{
    // The 16x24 clip with the strip shifted by walkerFrame*16 selects one frame, drawn 8 pixels
    // above the tile.
    this.graphics.setClip(walkerX + this.offsetX, walkerY + this.offsetY - 8, 16, 24);
    this.graphics.drawImage(this.walkerImage,
                            walkerX + offsetX - walkerFrame * 16,
                            walkerY + this.offsetY - 8, 0);
    }
    }
  }

  /**
   * Returns a frame index, 4 frames per direction group, chosen by frameTick%4, or -1 once the
   * target is reached. The horizontal gap is closed before the vertical one. The step is written
   * to stepDelta, and exact equality is reached only if the gap is a multiple of 4.
   */
  private final int chaseDirection(int x, int y, int targetCol, int targetRow) {
    int dir = -1;
    stepDelta[0] = 0;
    stepDelta[1] = 0;
    if (x > targetCol * 16 - 320 + 128) {
      dir = 4 + this.frameTick%4;
      stepDelta[0] = -4;
    }else
    if (x < targetCol * 16 - 320 + 128) {
      dir = 12 + this.frameTick%4;
      stepDelta[0]= 4;
    }else
    if (y > targetRow * 16 - 320 + 160) {
      dir = 8 + this.frameTick%4;
      stepDelta[1] = -4;
    }else
    if (y < targetRow * 16 - 320 + 160) {
      dir =this.frameTick%4;
      stepDelta[1] = 4;
    }
    return dir;
  }

  private final void resetGame() {
    int i = 0;
    this.battleStats = new int[2][14];
    this.applyMemberLevel(0, 0);
    this.equipKindsHeld = 0;
    for (i = 0; i < this.equipCounts.length; i++) {
      this.equipCounts[i] = 0;
    }
    this.itemKindsHeld = 0;
    for (i = 0; i < this.itemCounts.length; i++) {
      this.itemCounts[i] = 0;
    }
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        this.scriptTriggers[i][j] = 0;
      }
    }
    this.pageRequested = true;
    this.font = Font.getDefaultFont();
    this.listHasItems = true;
    this.fadeStep = 0;
    this.stageIndex = 0;
    this.actionTimer = 0;
    this.menuState = 153;
    this.nextState = 153;
    this.scriptPos = 0;
    this.commandDone = true;
    this.scriptState = 1;
    this.playerY = -48 - 28;
    this.playerX = -48;
    this.playerFrame = 8;
    this.facing = 2;
    this.computeScrollOffset(this.playerX, this.playerY);
    this.centerCamera(this.playerX, this.playerY);

    this.stage = 1;
    this.mapEntrance = this.stage << 16;
    for (i = 0; i < 8; i++) {
      for (int j = 0; j < 4; j++) {
        this.chestClosed[i][j] = true;
      }
    }
    this.monsterTable[0][0] = -1;
    this.monsterTable[1][0] = -1;
    this.playerVisible = true;
    this.stepCount = 0;
    this.gold = 0;
    this.monster4Battles=0;

    this.deliveriesDone = 0;
    this.partnerJoined=false;
    this.exitToStage11Open=false;
    this.stage6SceneDone=false;
    this.stage1SceneDone=false;
    this.exitToStage15Open=false;
    this.equip6Removed=false;
    this.walkerVisible=false;
    this.partnerLeft=false;
    this.gateOpen=false;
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
    for (int i = 0; i < 4; i++) {
      if (this.monsterTable[i][0] == -1) {
        break;
      }
      if (this.monsterTable[i][3] == -1) {
        this.graphics.setClip(0, 0, 128, 160);
        this.graphics.drawImage(iconImages[this.monsterTable[i][0]],
                                this.monsterTable[i][1] + this.offsetX,
                                this.monsterTable[i][2] + this.offsetY, 0);
      }
      else {
        // loadSpriteFrame fills frameRect: [0],[1] offset, [2],[3] source position in the sheet,
        // [4],[5] frame size. The frame is centred on the 16x16 tile.
        this.loadSpriteFrame(this.monsterTable[i][3], this.monsterTable[i][4]);
        int x = this.monsterTable[i][1] + this.offsetX + 8 - this.frameRect[4] /
            2 + this.frameRect[0];
        int y = this.monsterTable[i][2] + this.offsetY + 8 - this.frameRect[5] /
            2 + this.frameRect[1];
        this.graphics.setClip(x, y, this.frameRect[4], this.frameRect[5]);
        this.graphics.drawImage(iconImages[this.monsterTable[i][0]],
                                x - this.frameRect[2],
                                y - this.frameRect[3], 0);
      }
    }
  } 
  private static String getDialogText(int messageId)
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


    // messageId must be a valid index into npcMessages. Anything else throws.
    return npcMessages[messageId];
  }

  private final void buildBagIndex() {
    if (this.equipKindsHeld == 0) {
      this.listHasItems =false;
      return;
    }
    int i = 0;
    // Packs the indices of non-empty slots to the front of equipList and fills the rest with -1. The
    // bag must hold 16 slots.
    for (int slot = 0; slot < 16; slot++) {
      if (this.equipCounts[slot] != 0) {
        this.equipList[i++] = slot;
      }
    }
    for (; i < 16; i++) {
      this.equipList[i] = -1;
    }
  }

  private final void buildItemIndex() {
    if (this.itemKindsHeld == 0) {
      this.listHasItems =false;
      return;
    }
    int i = 0;
    for (int item = 0; item < 8; item++) {
      if (itemCounts[item] != 0) {
        itemList[i++] = item;
      }
    }
    for (; i < 8; i++) {
      this.itemList[i] = -1;
    }
  }

  /**
   * Digits are drawn right to left from x, each one cut out of the digitImage strip by a clip
   * window. With width 5 and gap 1, 305 puts 5 at x, 0 at x-6 and 3 at x-12. The do-while makes 0
   * draw one digit.
   */
  private final void drawNumber(int number, int x, int y, int digitWidth,
                                int digitHeight, int gap, int alignMode) {
    int i = 0;
    do {
      this.graphics.setClip(x - i * (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.digitImage,
                              x - number % 10 * digitWidth - i * (digitWidth + gap),
                              y, 0);
      i++;
    }
    while ( (number /= 10) != 0);
    if (alignMode == 1) {
      this.graphics.setClip(x - i * (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.digitImage,
                              x - digitWidth * 11 - i * (digitWidth + gap), y, 0);
    }
    else if (alignMode == 2) {
      this.graphics.setClip(x + (digitWidth + gap), y, digitWidth, digitHeight);
      this.graphics.drawImage(this.digitImage,
                              x - digitWidth * 10 + (digitWidth + gap), y, 0);
    }
  }

  private final void unlockGate() { //门口
    this.mapData[12][15] = 1;
    this.mapData[12][16] = 1;
    this.mapData[13][15] = 1;
    this.mapData[13][16] = 1;
    this.mapData[14][15] = 1;
    this.mapData[14][16] = 1;
    this.gateOpen = true;
    this.menuState = 153;
    this.nextState = 153;
  }

  protected final void paint(Graphics g) {
   try {
    graphics = g;
    switch (gameMode) {
      case 5:
        drawEndingScreen();
        return;
      case 1:
        drawSplash();
        break;
      case 2:
        drawMainMenu();
        break;
      case 3:
        if(assets.showPurchase){
        return;
        }
        drawTiles();
        drawNpcs();
        drawSprites();
        drawWalker();
        drawPlayer();
        if (scriptState == 1) {
          drawOverlay();
          return;
        }
        drawFieldOverlay();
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

        musicPath=song;
        musicLoops=loop;
    new MusicThread(this).start();
  }
  public final void playerUpdate(Player player, String event, Object eventData) {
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
  if ((this.frameTick % 10) == 0) {
    System.gc();
  }
  }

  private final void updateFrame() {
    // Wraps before overflow so frameTick stays non-negative for the %4 and %10 uses.
    this.frameTick = this.frameTick < 9999999 ? this.frameTick + 1 : 0;
    switch (gameMode) {
      case 5:
        updateEnding();
        break;
      case 2:
        updateMainMenu();
        break;
      case 3:
        if(assets.showPurchase)
        {
         return;
        }
        if (scriptState == 1) {
          runScript();
          return;
        }
        updateField();
        break;
      case 4:
        updateBattle();
        break;
    }
  }

 private final void runStateHandlers(int first, int second)
  {

    switch (first)
    {
      case 1:
        releaseSplash();
        break;
      case 2:
        releaseMainMenu();
        break;
      case 3:
        unloadCurrentStage();
        break;
      case 4:
        clearSprites();
        break;
      case 5:
        releaseEndingImages();
        break;
      default:
        break;
    }
    switch (second)
    {
      case 1:
        loadSplash();
        return;
      case 2:
        loadMainMenu();
        return;
      case 3:
        loadCurrentStage();
        return;
      case 4:
        loadSprites();
        return;
      case 5:
        releaseMenuImages();
        loadEndingImages();
        break;
    }
  }
 private static int getConsumableEffect(int itemId)
  {
  // Only ids 0 to 4 have an effect: the stat index in bits 8-15 and the amount in bits 0-7.
  int[] itemEffects = {100,200,306,356,50};
    return itemEffects[itemId];
  }

  private final void updateItemBuy() {
    if (pageStart == 0) {
      if (pickValue == 0) {
        menuState = 38;
        nextState = 38;
        cursorRow = selectedRow;
        pickValue = 0;
        return;
      }
      // itemList holds the item id in its high 16 bits and the unit price in its low 16 bits.
      // Buying 3 at 50 costs 150 and needs gold of at least 150.
      int cost = pickValue * (this.itemList[this.selectedRow] & 0xFFFF);
      if (cost <= gold) {
        // itemKindsHeld counts distinct kinds held, so it grows only when a kind goes from zero to
        // owned.
        if (this.itemCounts[itemList[this.selectedRow] >> 16] == 0) {
          this.itemKindsHeld++;
        }
        gold -= cost;
        this.itemCounts[itemList[this.selectedRow] >> 16] +=
            pickValue;
        this.setMessage("交易成功！");
      }
      else {
        this.setMessage("银两不足！");
      }
      nextState = 140;
    }
    wrapText();
    if (this.messageFinished) {
      this.messageFinished = false;
      menuState = 38;
      nextState = 38;
      this.cursorRow = this.selectedRow = 0;
      pickValue = 0;
    }
  }

    private void dispatchKey() {
        switch (nextState) {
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
                stageIndex = pickValue;
                skillChoice[stageIndex][0] = cursorRow;
                cursorMax = battleStats[stageIndex][4] - 1;
                handlePartyMenu();
                return;
            case 23:
                moveCursorClamped();
                selectedRow = cursorRow;
                handlePartyMenu();
                return;
            case 24:
                // Cursor movement and item selection stay frozen while listHasItems is false.
                if (listHasItems) {
                    moveCursorClamped();
                    itemChoice[stageIndex][0] = itemList[cursorRow];
                    selectedRow = cursorRow;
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
                selectedRow = cursorRow;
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
                handleFieldMenuKey();
                return;
            default:
                break;
        }
    }

    // Fire or key codes -22/22 confirm, key codes -21/21 go back.
    private final void handlePartyMenu() {
        if (gameAction != FIRE && pressedKey != -22 && pressedKey != 22) {
            if (pressedKey == -21 || pressedKey == 21) {
                switch (menuState) {
                    case 20:
                    case 141:
                    case 142:
                        nextState = 153;
                        menuState = 153;
                        return;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        menuState = 20;
                        nextState = 20;
                        listHasItems = true;
                        stageIndex = 0;
                        cursorRow = 0;
                        cursorMax = 4;
                        return;
                    case 26:
                    case 34:
                        nextState = menuState = returnState;
                        switch (menuState) {
                            case 22:
                                cursorMax = battleStats[stageIndex][4] - 1;
                                pickMax = 1;
                                // Back restores the cursor remembered for this member in
                                // skillChoice[stageIndex][0].
                                cursorRow = skillChoice[stageIndex][0];
                                return;
                            case 23:
                                cursorMax = equipKindsHeld - 1;
                                cursorRow = selectedRow;
                                return;
                            case 24:
                                cursorMax = itemKindsHeld - 1;
                                cursorRow = selectedRow;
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
                        nextState = 26;
                        cursorRow = 0;
                        cursorMax = 1;
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        if (!listHasItems) {
            return;
        }
        switch (menuState) {
            case 20:
                nextState = menuState = 21 + cursorRow;
                switch (menuState) {
                    case 21:
                        cursorMax = 1;
                        pickValue = 0;
                        // Column 1 exists only when the second member's battleStats[1][0] is
                        // positive. Otherwise pickMax 0 pins the column at 0.
                        pickMax = battleStats[1][0] > 0 ? 1 : 0;
                        break;
                    case 22:
                        pickValue = 0;
                        stageIndex = 0;
                        cursorMax = battleStats[stageIndex][4] - 1;
                        resetSkillChoice();
                        pickMax = battleStats[1][0] > 0 ? 1 : 0;
                        break;
                    case 23:
                        cursorMax = equipKindsHeld - 1;
                        buildBagIndex();
                        break;
                    case 24:
                        cursorMax = itemKindsHeld - 1;
                        buildItemIndex();
                        resetItemChoice();
                        break;
                    case 25:
                        cursorMax = 5;
                        break;
                    default:
                        break;
                }
                selectedRow = 0;
                cursorRow = 0;
                return;
            case 22:
            case 23:
            case 24:
                returnState = menuState;
                menuState = 26;
                nextState = 26;
                cursorRow = 0;
                cursorMax = 1;
                return;
            case 26:
                if (cursorRow == 0) {
                    menuState = 27;
                    nextState = 27;
                    cursorRow = 0;
                    cursorMax = battleStats[1][0] == 0 ? 0 : 1;
                    return;
                }
                nextState = menuState = 28 + (returnState - 22);
                return;
            case 27:
                switch (returnState) {
                    case 22:
                        skillChoice[stageIndex][1] = cursorRow;
                        break;
                    case 23:
                        equipMember = cursorRow;
                        break;
                    case 24:
                        itemChoice[stageIndex][1] = cursorRow;
                        break;
                    default:
                        break;
                }
                // The chosen target maps 22, 23 and 24 to 31, 32 and 33. nextState stays 27
                // here.
                menuState = 31 + (returnState - 22);
                return;
            default:
                return;
        }
    }

    private final void handleEndingKey() {
        if (pressedKey != -21 && pressedKey != 21) {
            // Only when stageIndex is 4 does a non-back key set actionTimer to 3.
            if (stageIndex == 4) {
                actionTimer = 3;
            }
            return;
        }
        menuState = 12;
    }

    private final void moveColumnClamped() {
        switch (gameAction) {
            case LEFT:
                pickValue--;
                if (pickValue < 0) {
                    pickValue = 0;
                    return;
                }
                break;
            case RIGHT:
                pickValue++;
                if (pickValue > pickMax) {
                    pickValue = pickMax;
                }
                break;
            default:
                break;
        }
    }

    private final void moveColumnWrapped() {
        switch (gameAction) {
            case LEFT:
                pickValue--;
                if (pickValue < 0) {
                    pickValue = pickMax;
                    return;
                }
                break;
            case RIGHT:
                pickValue++;
                if (pickValue > pickMax) {
                    pickValue = 0;
                }
                break;
            default:
                break;
        }
    }

    private final void handleMainMenu() {
        if (gameAction == FIRE || pressedKey == -22 || pressedKey == 22) {
            if (menuState == 11) {
                switch (cursorRow) {
                    case 0:
                        menuState = 18;
                        return;
                    case 1:
                        menuState = 14;
                        return;
                    case 2:
                        menuState = 15;
                        cursorMax = 1;
                        cursorRow = soundOn ? 0 : 1;
                        return;
                    case 3:
                        menuState = 16;
                        cursorRow = 0;
                        cursorMax = 7;
                        return;
                    case 4:
                        menuState = 17;
                        cursorRow = 0;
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
                inputEnabled = false;
                switch (cursorRow) {
                    case 0:
                        if (!soundOn) {
                            soundOn = true;
                            startMusic("/res/bg.out", -1);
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
                inputEnabled = true;
                cursorRow = 2;
            } else if (menuState == 16) {
                cursorRow = 3;
            } else if (menuState == 17) {
                cursorRow = 4;
            }
            menuState = 11;
            cursorMax = 5;
            return;
        }
        if (pressedKey == -21 || pressedKey == 21) {
            if (menuState == 15) {
                cursorRow = 2;
            } else if (menuState == 16) {
                cursorRow = 3;
            } else if (menuState == 17) {
                cursorRow = 4;
            }
            menuState = 11;
            cursorMax = 5;
        }
    }

    private void handleSceneInput() {
        switch (scriptOpcode) {
            case 21:
                handleDialogInput();
                break;
            default:
                break;
        }
    }

    private final void handleSystemMenu() {
        if (gameAction != FIRE && pressedKey != -22 && pressedKey != 22) {
            if (pressedKey != -21 && pressedKey != 21) {
                return;
            }
        } else {
            if (nextState == 25) {
                switch (cursorRow) {
                    case 0:
                        menuState = 153;
                        nextState = 153;
                        return;
                    case 1:
                        menuState = 13;
                        nextState = 13;
                        return;
                    case 2:
                        menuState = 14;
                        nextState = 14;
                        return;
                    case 3:
                        menuState = 15;
                        nextState = 15;
                        cursorRow = soundOn ? 0 : 1;
                        cursorMax = 1;
                        return;
                    case 4:
                        menuState = 16;
                        nextState = 16;
                        cursorRow = 0;
                        cursorMax = 7;
                        return;
                    case 5:
                        menuState = 12;
                        nextState = 12;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (nextState != 15) {
                return;
            }
            inputEnabled = false;
            switch (cursorRow) {
                case 0:
                    if (!soundOn) {
                        soundOn = true;
                        startMusic("/res/bg.out", -1);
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
            inputEnabled = true;
        }
        menuState = 153;
        nextState = 153;
    }

    private final void handleListMenu() {
        if (gameAction == FIRE || pressedKey == -22 || pressedKey == 22) {
            if (!listHasItems) {
                return;
            }
            switch (menuState) {
                case 35:
                case 44:
                case 53:
                case 136:
                    nextState = menuState = menuState + pickValue + 1;
                    // The last column is the exit entry.
                    if (pickValue == pickMax) {
                        menuState = 153;
                        nextState = 153;
                    }
                    return;
                case 38:
                case 39:
                case 42:
                case 47:
                case 48:
                case 51:
                    nextState = ++menuState;
                    return;
                case 41:
                    // List entries keep the count index in their high 16 bits: an entry of 3 << 16
                    // reads itemCounts[3]. pickMax becomes that count, so the quantity column
                    // runs from 0 to the count.
                    pickMax = itemCounts[itemList[selectedRow] >> 16];
                    nextState = ++menuState;
                    return;
                case 50:
                    pickMax = equipCounts[equipList[selectedRow] >> 16];
                    nextState = ++menuState;
                    break;
                default:
                    break;
            }
            return;
        }
        if (pressedKey == -21 || pressedKey == 21) {
            switch (menuState) {
                case 38:
                case 41:
                case 47:
                case 50:
                    menuState = 153;
                    nextState = 153;
                    listHasItems = true;
                    return;
                case 39:
                case 42:
                case 48:
                case 51:
                    nextState = --menuState;
                    pickValue = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private final void moveCursorClamped() {
        switch (gameAction) {
            case UP:
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 0;
                    return;
                }
                break;
            case DOWN:
                cursorRow++;
                // With an empty list (cursorMax -1), moving down leaves cursorRow at -1.
                if (cursorRow > cursorMax) {
                    cursorRow = cursorMax;
                }
                break;
            default:
                break;
        }
    }

    private final void moveCursorWrapped() {
        switch (gameAction) {
            case UP:
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = cursorMax;
                    return;
                }
                break;
            case DOWN:
                cursorRow++;
                if (cursorRow > cursorMax) {
                    cursorRow = 0;
                }
                break;
            default:
                break;
        }
    }

    // Draws every other marker, alternating with the frame counter; a -1 entry ends the list.
    private final void drawMarkers() {
        graphics.setClip(0, 0, 128, 160);
        // At most 9 markers are read, so markerCells needs 9 rows unless a -1 row comes earlier.
        for (int index = 0; index < 9; index++) {
            if (markerCells[index][0] == -1) {
                return;
            }
            if ((index + frameTick) % 2 != 0) {
                // Tile to screen, the inverse of toggleSwitch: tile 12 gives 192 - 320 + 128 = 0,
                // which offsetX and offsetY then shift.
                int x = markerCells[index][0] * 16 - 320 + 128;
                int y = markerCells[index][1] * 16 - 320 + 160;
                graphics.drawImage(markerImage, x + offsetX, y + offsetY, 0);
            }
        }
    }

    private final void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(2));
            DataInputStream input = new DataInputStream(stream);
            stage6SceneDone = input.readBoolean();
            exitToStage11Open = input.readBoolean();
            stage1SceneDone = input.readBoolean();
            exitToStage15Open = input.readBoolean();
            equip6Removed = input.readBoolean();
            playerVisible = input.readBoolean();
            walkerVisible = input.readBoolean();
            gateOpen = input.readBoolean();
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 4; col++) {
                    chestClosed[row][col] = input.readBoolean();
                }
            }
            gameMode = input.readInt();
            stage = input.readInt();
            mapEntrance = input.readInt();
            deliveriesDone = input.readInt();
            itemKindsHeld = input.readInt();
            equipKindsHeld = input.readInt();
            monster4Battles = input.readInt();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 14; col++) {
                    battleStats[row][col] = input.readInt();
                }
            }
            for (int index = 0; index < 16; index++) {
                equipCounts[index] = input.readInt();
            }
            for (int index = 0; index < 8; index++) {
                itemCounts[index] = input.readInt();
            }
            runStateHandlers(0, 3);
            animating = input.readBoolean();
            partnerJoined = input.readBoolean();
            walkerVisible = input.readBoolean();
            playerVisible = input.readBoolean();
            partnerLeft = input.readBoolean();
            commandDone = input.readBoolean();
            scriptState = input.readInt();
            scriptOpcode = input.readInt();
            this.scriptPos = input.readInt();
            menuState = input.readInt();
            nextState = input.readInt();
            playerX = input.readInt();
            playerY = input.readInt();
            facing = input.readInt();
            playerFrame = input.readInt();
            walkerX = input.readInt();
            walkerY = input.readInt();
            walkerFrame = input.readInt();
            gold = input.readInt();
            mapObjectCount = input.readInt();
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 6; col++) {
                    mapObjects[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    scriptTriggers[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 8; col++) {
                    eventTable[row][col] = input.readInt();
                }
            }
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 5; col++) {
                    monsterTable[row][col] = input.readInt();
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
        nextState = 0;
        if (!saveExists) {
            // With no save, state 60 is shown. dispatchKey sends its keys to handleSystemMenu,
            // which returns to 153.
            menuState = 60;
            nextState = 60;
            return;
        }
        runStateHandlers(3, 0);
        // runStateHandlers(3, 0) runs before loadGame, and loadGame calls runStateHandlers(0, 3)
        // partway through the read.
        loadGame();
        menuState = 153;
        nextState = 153;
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
        splashImages = null;
    }

    private final void loadSplash() {
        splashImages = new Image[2];
        loadResource("m");
        splashImages[0] = decodeImage(0);
        freeResourcePack();
        splashImages[1] = loadImage("funline.png");
    }

    private final void drawSplash() {
        // Frames 0 to 19 show the first splash on white, and frames 20 to 39 show the second on
        // black. The HCENTER | VCENTER anchor centres each image on 64,80, the middle of the
        // 128x160 screen.
        if (frameTick < 20) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(splashImages[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (frameTick < 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(splashImages[1], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // From frame 40 on, every call switches resources, loads settings, starts the title and
        // sets gameMode to 2.
        runStateHandlers(1, 2);
        loadSettings();
        checkSaveRecords();
        gameMode = 2;
        if (soundOn) {
            startMusic("/res/bg.out", -1);
        }
    }

    /**
     * Indexed [member][skill] in step with skillCost, skillFlags and skillDescription. Row 0 has
     * two entries and row 1 has six; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int skillPower(int member, int skill) {
        int[][] table = {{30, 50}, {65, 30, 35, 45, 50, 70}};
        return table[member][skill];
    }

    private static int skillCost(int member, int skill) {
        int[][] table = {{10, 25}, {6, 10, 10, 25, 25, 15}};
        return table[member][skill];
    }

    // Each switch packs its tile as (x << 16) | y. Pressing one flips it and its neighbours
    // between tiles 6 and 7; the group's gate opens once none of its switches shows tile 7.
    private final void toggleSwitch() {
        int[][][] switchTiles = {{{262151, 393223, 524295}, {262153, 393225, 524297}, {262155, 393227, 524299}},
                {{786442, 917514, 1048586}, {786444, 917516, 1048588}, {786446, 917518, 1048590}}};
        int col = 0;
        int tileX = (playerX + 320 - 128) / 16;
        int tileY = (playerY + 320 - 160 + 20) / 16;
        for (int group = 0; group < 2; group++) {
            int allClear = 1;
            int row;
            for (row = 0; row < 3; row++) {
                for (col = 0; col < 3; col++) {
                    int x = switchTiles[group][row][col] >> 16;
                    int y = switchTiles[group][row][col] & 0xffff;
                    if (x == tileX && y == tileY) {
                        if (switchTiles[group][row][col] == lastSwitch[group]) {
                            return;
                        }
                        mapData[y][x] = mapData[y][x] == 6 ? (byte) 7 : (byte) 6;
                        if (row - 1 > -1 && row - 1 < 3) {
                            mapData[y - 2][x] = mapData[y - 2][x] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (row + 1 > -1 && row + 1 < 3) {
                            mapData[y + 2][x] = mapData[y + 2][x] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (col - 1 > -1 && col - 1 < 3) {
                            mapData[y][x - 2] = mapData[y][x - 2] == 6 ? (byte) 7 : (byte) 6;
                        }
                        if (col + 1 > -1 && col + 1 < 3) {
                            mapData[y][x + 2] = mapData[y][x + 2] == 6 ? (byte) 7 : (byte) 6;
                        }
                        lastSwitch[group] = switchTiles[group][row][col];
                        return;
                    }
                    if (mapData[y][x] == 7) {
                        allClear = 0;
                    }
                }
            }
            if (row == 3 && col == 3) {
                lastSwitch[group] = 0;
            }
            if (allClear != 0) {
                if (group == 0) {
                    mapData[15][10] = 1;
                    mapData[16][10] = 1;
                    mapData[15][11] = 1;
                    mapData[16][11] = 1;
                } else {
                    mapData[5][12] = 1;
                    mapData[6][12] = 1;
                    mapData[5][13] = 1;
                    mapData[6][13] = 1;
                    mapData[7][12] = 1;
                    mapData[7][13] = 1;
                }
            } else if (group == 0) {
                mapData[15][10] = 24;
                mapData[16][10] = 24;
                mapData[15][11] = 4;
                mapData[16][11] = 3;
            } else {
                mapData[5][12] = 27;
                mapData[6][12] = 29;
                mapData[5][13] = 27;
                mapData[6][13] = 30;
                mapData[7][12] = 2;
                mapData[7][13] = 3;
            }
        }
    }

    private static String skillDescription(int member, int skill) {
        String[][] table = {{"\u4f7f\u7528\u5251\u6c14\u7ed9\u4e88\u654c\u5355\u4f53\u4f24\u5bb3",
                "\u4f7f\u7528\u5929\u5251\u7ed9\u4e88\u654c\u5355\u4f53\u4f24\u5bb3"},
                {"\u4e3a\u4e00\u4f4d\u540c\u4f34\u4f53\u529b+65",
                "\u7ed9\u4e88\u654c\u5355\u4f53\u6c34\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5355\u4f53\u706b\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5168\u4f53\u706b\u5c5e\u6027\u653b\u51fb",
                "\u7ed9\u4e88\u654c\u5168\u4f53\u6c34\u5c5e\u6027\u653b\u51fb",
                "\u4e3a\u5168\u90e8\u540c\u4f34\u4f53\u529b+70 "}};
        return table[member][skill];
    }

    private static int skillFlags(int member, int skill) {
        int[][] table = {{1, 1}, {16, 1, 1, 2, 2, 32}};
        return table[member][skill];
    }

    private final void drawMainMenu() {
        graphics.drawImage(mainMenuImages[0], 0, 0, 0);
        if (menuState == 11) {
            fadeStep++;
            graphics.setClip(58, 124, 16, 32);
            graphics.drawImage(mainMenuImages[1], 58 - fadeStep % 8 * 16, 124, 0);
            graphics.setClip(74, 144, 70, 16);
            if (!saveExists && cursorRow == 1) {
                graphics.drawImage(mainMenuImages[2], 74, 48, 0);
                return;
            }
            graphics.drawImage(mainMenuImages[2], 74, 144 - cursorRow * 16, 0);
            return;
        }
        if (menuState == 15) {
            drawTitleSoundMenu();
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
        mainMenuImages = null;
        optionListImage = null;
        nextState = 0;
    }

    private final void loadMainMenu() {
        inputEnabled = true;
        mainMenuImages = new Image[3];
        loadResource("m");
        for (int index = 0; index < 3; index++) {
            mainMenuImages[index] = decodeImage(index + 1);
        }
        optionListImage = decodeImage(4);
        freeResourcePack();
        menuState = 11;
        cursorRow = 0;
        cursorMax = 5;
        nextState = 11;
    }

    private final void initItemBuyList() {
        int count = 0;
        int shift = 0;
        switch (stage) {
            case 2:
                shift = 4;
                break;
            default:
                break;
        }
        for (int item = 0; item < 5; item++) {
            if ((itemFlags(item) >> shift & 0xf) != 0) {
                itemList[count++] = (item << 16) + itemPrice(0, item);
            }
        }
        // itemList needs room for up to five entries plus this terminator, so at least 6 slots.
        itemList[count] = -1;
        selectedRow = 0;
        cursorRow = 0;
        // cursorMax becomes -1 when nothing qualifies.
        cursorMax = count - 1;
        pickValue = 0;
        pickMax = 999;
        menuState = 38;
        nextState = 38;
    }

    /**
     * Unlike the trade screen, this reads itemList entries as plain item indices, not packed
     * (item << 16) + price values.
     */
    private final void drawInventory() {
        drawPanelFrame(4, 8, 120, 112);
        if (itemKindsHeld == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        drawPanelFrame(4, 88, 120, 32);
        // Shows one page of four rows; selectedRow / 4 * 4 is the first entry on the cursor's page, and
        // rows are 16 pixels apart. Drawing stops early at the -1 terminator.
        for (int i = 0; i < 4 && itemList[selectedRow / 4 * 4 + i] != -1; i++) {
            graphics.setClip(12, 8 + i * 16 + 8, 48, 12);
            graphics.drawImage(itemLabelImage, 12, 8 + i * 16 + 8 - itemList[selectedRow / 4 * 4 + i] * 12, 0);
            drawNumber(itemCounts[itemList[selectedRow / 4 * 4 + i]], 108, 12 + i * 16 + 8, 8, 8, 1, 1);
            graphics.setClip(64, 8 + i * 16 + 8, 16, 16);
            graphics.drawImage(itemIconImage, 64 - itemList[selectedRow / 4 * 4 + i] * 16, 8 + i * 16 + 8, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + selectedRow % 4 * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        // The arrow bobs through four positions with frameTick; cursorRow / 4 picks a 6-pixel
        // frame per page.
        graphics.setClip(61, 124 + frameTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - cursorRow / 4 * 6, 124 + frameTick % 4, 0);
    }

    private final void drawOpenedChests() {
        graphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < 4; i++) {
            if (chests[i][0] == -1) {
                return;
            }
            if (chests[i][0] == 0) {
                int x = chests[i][1] * 16 - 320 + 128;
                int y = chests[i][2] * 16 - 320 + 160;
                graphics.drawImage(openChestImage, x + offsetX, y + offsetY, 0);
            }
        }
    }

    private final void refreshItemView() {
        drawInventory();
        message = itemDescription(itemChoice[stageIndex][0]);
        drawMessageText();
    }

    private static String itemDescription(int item) {
        return new String[]{"\u4f53\u529b+100", "\u4f53\u529b+200", "\u5185\u529b+50", "\u5185\u529b+100",
                "\u590d\u6d3b\u4e00\u4f4d\u540c\u4f34\u5e76\u4f53+50", "\u91cd\u8981\u9053\u5177",
                "\u88c5\u6ee1\u4e1d\u7ef8\u7684\u5e03\u5305",
                "\u751f\u957f\u5728\u96ea\u5730\u91cc\u7684\u8349\u672c\u690d\u7269\uff0c\u4eba\u79f0\u767e\u8349\u4e4b\u738b"}[item];
    }

    private static String itemName(int item) {
        return new String[]{"\u751f\u547d\u836f\u6c34", "\u91d1\u521b\u836f", "\u9b54\u529b\u836f\u6c34",
                "\u8d85\u7ea7\u9b54\u6c34", "\u590d\u6d3b\u4e39"}[item];
    }

    // kind 0 is the buying price, kind 1 the selling price
    private static int itemPrice(int kind, int item) {
        return new int[][]{{50, 35}, {150, 105}, {100, 70}, {200, 140}, {200, 140}}[item][kind];
    }

    private final void useSelectedItem() {
        if (itemChoice[stageIndex][0] > 3) {
            menuState = 34;
            nextState = 34;
            return;
        }
        // Each party member has a nibble telling whether the item works on them
        if ((itemFlags(itemChoice[stageIndex][0]) >> 12 - itemChoice[stageIndex][1] * 4 & 0xf) == 1) {
            itemCounts[itemChoice[stageIndex][0]]--;
            if (itemCounts[itemChoice[stageIndex][0]] == 0) {
                // itemKindsHeld counts distinct items held, so it drops only when a count reaches
                // zero.
                itemKindsHeld--;
            }
            int effect = getConsumableEffect(itemChoice[stageIndex][0]);
            int member = itemChoice[stageIndex][1];
            // The effect packs the stat index in bits 8-15 and the amount (at most 255) in bits
            // 0-7.
            battleStats[member][effect >> 8 & 0xff] += effect & 0xff;
            battleStats[member][0] = battleStats[member][0] > battleStats[member][6] ? battleStats[member][6] : battleStats[member][0];
            battleStats[member][1] = battleStats[member][1] > battleStats[member][7] ? battleStats[member][7] : battleStats[member][1];
            menuState = 24;
            nextState = 24;
            cursorRow = 0;
            selectedRow = 0;
            cursorMax = itemKindsHeld - 1;
            buildItemIndex();
            resetItemChoice();
            return;
        }
        menuState = 34;
        nextState = 34;
    }

    private final void updateItemSell() {
        if (pageStart == 0) {
            if (pickValue == 0) {
                menuState = 41;
                nextState = 41;
                cursorRow = selectedRow;
                pickValue = 0;
                return;
            }
            int total = pickValue * (itemList[selectedRow] & 0xffff);
            gold += total;
            itemCounts[itemList[selectedRow] >> 16] -= pickValue;
            if (itemCounts[itemList[selectedRow] >> 16] == 0) {
                itemKindsHeld--;
            }
            setMessage("\u4ea4\u6613\u6210\u529f\uff01");
            nextState = 140;
        }
        wrapText();
        // The sell list is rebuilt only when messageFinished has been set, so sold-out items drop
        // off.
        if (messageFinished) {
            messageFinished = false;
            initItemSellList();
        }
    }

    private final void initItemSellList() {
        if (itemKindsHeld == 0) {
            listHasItems = false;
            cursorMax = -1;
            menuState = 41;
            nextState = 41;
            return;
        }
        int count = 0;
        for (int item = 0; item < 5; item++) {
            if (itemCounts[item] != 0) {
                itemList[count++] = (item << 16) + itemPrice(1, item);
            }
        }
        itemList[count] = -1;
        selectedRow = 0;
        cursorRow = 0;
        cursorMax = count - 1;
        pickValue = 0;
        if (cursorMax == -1) {
            listHasItems = false;
            menuState = 41;
            nextState = 41;
            return;
        }
        menuState = 41;
        nextState = 41;
    }

    private final void drawItemShopAmount() {
        drawItemShopList();
        // Needs a non-empty list; entry selectedRow must be a packed item, not the -1 terminator.
        message = itemDescription(itemList[selectedRow] >> 16);
        drawMessageText();
        drawAmountBox();
    }

    private final void drawItemShopList() {
        drawPanelFrame(4, 8, 120, 112);
        if (menuState == 41 && cursorMax == -1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(2359308);
            graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 16, 16, 0);
            return;
        }
        drawPanelFrame(4, 88, 120, 32);
        for (int i = 0; i < 4 && itemList[selectedRow / 4 * 4 + i] != -1; i++) {
            graphics.setClip(12, 8 + i * 16 + 8, 48, 12);
            graphics.drawImage(itemLabelImage, 12, 8 + i * 16 + 8 - (itemList[selectedRow / 4 * 4 + i] >> 16) * 12, 0);
            drawNumber(itemList[selectedRow / 4 * 4 + i] & 0xffff, 108, 12 + i * 16 + 8, 8, 8, 1, 1);
            graphics.setClip(64, 8 + i * 16 + 8, 16, 16);
            graphics.drawImage(itemIconImage, 64 - (itemList[selectedRow / 4 * 4 + i] >> 16) * 16, 8 + i * 16 + 8, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 7 + selectedRow % 4 * 16 + 8, 106, 14);
        graphics.drawImage(coinImage, 12, 98, 0);
        drawNumber(gold, 108, 100, 8, 8, 1, 0);
        graphics.setClip(61, 124 + frameTick % 4, 6, 4);
        graphics.drawImage(arrowImage, 61 - cursorRow / 4 * 6, 124 + frameTick % 4, 0);
    }

    private final void drawItemShopMessage() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[11], 6, 130, 0);
    }

    private final void applyChestFlags() {
        for (int i = 0; i < 4; i++) {
            if (chests[i][0] == -1) {
                return;
            }
            // Chest flags exist only for maps 4 and up; row stage - 4 must be within the 8 rows
            // the save writes.
            if (!chestClosed[stage - 4][i]) {
                chests[i][0] = 0;
            }
        }
    }

    private final boolean tryOpenChest() {
        inputEnabled = false;
        int tileX = (playerX + 320 - 128) / 16;
        int tileY = (playerY + 320 - 160) / 16;
        int dx = 0;
        int dy = 0;
        int index;
        for (index = 0; index < 4; index++) {
            if (chests[index][0] != 0) {
                if (chests[index][0] == -1) {
                    index = 4;
                    break;
                }
                int chestFacing = chests[index][3];
                dx = 0;
                dy = 0;
                // The player has to stand in front of the chest, facing it
                if (facing != chestFacing && facing == (chestFacing + 2) % 4) {
                    switch (chestFacing) {
                        case 1:
                            dx = 1;
                            dy = 1;
                            break;
                        case 2:
                            dy = 2;
                            break;
                        case 3:
                            dx = -1;
                            dy = 1;
                            break;
                        default:
                            break;
                    }
                }
                if (chests[index][1] == tileX + dx && chests[index][2] == tileY + dy) {
                    // Contents up to 0xffff are items, higher ones hold equipment in the upper half
                    if (chests[index][4] <= 65535) {
                        setMessage("\u5f97\u5230\u7269\u54c1\uff1a" + itemName(chests[index][4]));
                        chests[index][0] = 0;
                        chestClosed[stage - 4][index] = false;
                        if (itemCounts[chests[index][4]] == 0) {
                            itemKindsHeld++;
                        }
                        itemCounts[chests[index][4]]++;
                        menuState = 57;
                        nextState = 57;
                        break;
                    }
                    int equipment = (chests[index][4] >> 16) - 1;
                    setMessage("\u5f97\u5230\u88c5\u5907\uff1a" + getEquipName(equipment));
                    chests[index][0] = 0;
                    chestClosed[stage - 4][index] = false;
                    if (equipCounts[equipment] == 0) {
                        equipKindsHeld++;
                    }
                    equipCounts[equipment]++;
                    menuState = 57;
                    nextState = 57;
                    break;
                }
            }
        }
        inputEnabled = true;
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
            // Reads "/res/<name>.out": an entry table, then the entries' bytes filling packData up to its
            // length. packData must already be allocated; any error is printed and loading goes
            // on.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/" + name + ".out"));
            readImageTable(stream);
            stream.read(packData);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void unloadStage11() {
        mapTileImage = null;
        openChestImage = null;
    }

    private final void loadStage11() {
        loadResource("img_m");
        mapTileImage = decodeImage(2);
        openChestImage = decodeImage(7);
        freeResourcePack();
        firstBlockingTile = 10;
        int[][] exits = {{1, 0, 0, 17, 3, 1, 16, 32}, {1, 0, 19, 17, 2, 1, 16, 32},
                {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(exits, 0, eventTable, 0, exits.length);
        int[][] chestData = {{1, 3, 3, 3, 1}, {1, 10, 12, 0, 4}, {1, 16, 3, 0, 2}, {1, 11, 17, 3, 1}};
        System.arraycopy(chestData, 0, chests, 0, chestData.length);
        applyChestFlags();
        mapObjects[0][0] = -1;
        walkerVisible = false;
        markerCells[0][0] = -1;
    }

    private final void unloadStage10() {
        mapTileImage = null;
        openChestImage = null;
    }

    private final void loadStage10() {
        loadResource("img_m");
        mapTileImage = decodeImage(2);
        openChestImage = decodeImage(7);
        freeResourcePack();
        firstBlockingTile = 10;
        int[][] exits = {{1, 0, 0, 2, 2, 2, 16, 32}, {1, 0, 19, 17, 1, 0, 16, 32},
                {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(exits, 0, eventTable, 0, exits.length);
        int[][] chestData = {{1, 4, 15, 0, 0}, {1, 11, 16, 0, 1}, {1, 16, 3, 0, 2}, {-1}};
        System.arraycopy(chestData, 0, chests, 0, chestData.length);
        applyChestFlags();
        mapObjects[0][0] = -1;
        walkerVisible = false;
        markerCells[0][0] = -1;
    }

    private final void initPartyPositions() {
        partyPos[0][0] = 80;
        partyPos[0][1] = 92;
        partyPos[0][2] = 0;
        partyPos[1][0] = 104;
        partyPos[1][1] = 92;
        partyPos[1][2] = 0;
    }

    private final void drawPlayer() {
        if (!playerVisible) {
            return;
        }
        graphics.setClip(playerX + offsetX, playerY + offsetY, 16, 28);
        graphics.drawImage(playerImage, playerX + offsetX - playerFrame * 16, playerY + offsetY, 0);
    }

    private final void applyMemberLevel(int member, int level) {
        // Rows 0-9 are the first member's levels, rows 10-19 the second's
        int[][] table = {{100, 40, 50, 50, 1, 40}, {111, 42, 53, 52, 1, 90}, {133, 45, 58, 55, 1, 140},
                {155, 47, 63, 57, 1, 200}, {177, 50, 67, 60, 1, 280}, {200, 53, 72, 63, 1, 380},
                {224, 56, 78, 66, 1, 510}, {248, 59, 83, 69, 1, 660}, {274, 62, 90, 72, 1, 860},
                {300, 65, 99, 75, 1, 999999999}, {100, 60, 25, 40, 1, 40}, {108, 63, 27, 42, 2, 90},
                {123, 67, 31, 45, 3, 140}, {138, 71, 35, 48, 3, 200}, {154, 75, 39, 50, 3, 280},
                {170, 79, 43, 52, 4, 380}, {187, 84, 48, 55, 4, 510}, {204, 88, 52, 57, 5, 660},
                {221, 93, 57, 60, 6, 860}, {240, 99, 60, 65, 6, 999999999}};
        for (int i = 0; i < 4; i++) {
            battleStats[member][i] = table[member * 10 + level][i];
        }
        if (member == 0 && level == 0) {
            battleStats[member][4] = table[level][4];
        } else if (member == 1) {
            battleStats[member][4] = table[member * 10 + level][4];
        }
        battleStats[member][6] = battleStats[member][0];
        battleStats[member][7] = battleStats[member][1];
        battleStats[member][5] = 0;
        battleStats[member][8] = table[member * 10 + level][5];
        battleStats[member][9] = level;
        if (level == 0) {
            battleStats[member][10] = -1;
            battleStats[member][11] = -1;
            if (member == 0) {
                battleStats[member][12] = 0;
            } else {
                battleStats[member][12] = 4;
            }
            battleStats[member][13] = -1;
        }
        // Slots 10-13 hold the equipped items, each adding up to two packed stat bonuses
        for (int slot = 10; slot < 14; slot++) {
            int equipment = battleStats[member][slot];
            if (equipment != -1) {
                int bonus = getEquipBonus(equipment);
                battleStats[member][bonus >> 8 & 0xff] += bonus & 0xff;
                if ((bonus >> 16 & 0xff) > 0) {
                    battleStats[member][bonus >> 24 & 0xff] += bonus >> 16 & 0xff;
                }
            }
        }
        battleStats[member][1] = battleStats[member][7];
    }

    private final void updateMovement() {
        // Each tick a step continues until playerFrame reaches a multiple of 4, so moves end on
        // whole steps.
        if (animating) {
            switch (facing) {
                case 0:
                    continueStepDown();
                    break;
                case 1:
                    continueStepLeft();
                    break;
                case 2:
                    continueStepUp();
                    break;
                case 3:
                    continueStepRight();
                    break;
                default:
                    break;
            }
            if (playerFrame % 4 == 0) {
                animating = false;
            }
            return;
        }
        // gameAction holds the MIDP Canvas game action of the key held.
        switch (gameAction) {
            case UP:
                moveUp();
                return;
            case LEFT:
                moveLeft();
                return;
            case RIGHT:
                moveRight();
                break;
            case DOWN:
                moveDown();
                return;
            default:
                break;
        }
    }

    private final void drawSaveFailed() {
        drawPanelFrame(0, 0, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawString("\u5b58\u50a8\u8bb0\u5f55\u5931\u8d25\uff01", 8, 8, 0);
    }

    private final boolean saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("pa", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(stage6SceneDone);
            out.writeBoolean(exitToStage11Open);
            out.writeBoolean(stage1SceneDone);
            out.writeBoolean(exitToStage15Open);
            out.writeBoolean(equip6Removed);
            out.writeBoolean(playerVisible);
            out.writeBoolean(walkerVisible);
            out.writeBoolean(gateOpen);
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    out.writeBoolean(chestClosed[i][j]);
                }
            }
            out.writeInt(gameMode);
            out.writeInt(stage);
            out.writeInt(mapEntrance);
            out.writeInt(deliveriesDone);
            out.writeInt(itemKindsHeld);
            out.writeInt(equipKindsHeld);
            out.writeInt(monster4Battles);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 14; j++) {
                    out.writeInt(battleStats[i][j]);
                }
            }
            for (int i = 0; i < 16; i++) {
                out.writeInt(equipCounts[i]);
            }
            for (int i = 0; i < 8; i++) {
                out.writeInt(itemCounts[i]);
            }
            out.writeBoolean(animating);
            out.writeBoolean(partnerJoined);
            out.writeBoolean(walkerVisible);
            out.writeBoolean(playerVisible);
            out.writeBoolean(partnerLeft);
            out.writeBoolean(commandDone);
            out.writeInt(scriptState);
            out.writeInt(scriptOpcode);
            out.writeInt(scriptPos);
            out.writeInt(153);
            out.writeInt(153);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeInt(facing);
            out.writeInt(playerFrame);
            out.writeInt(walkerX);
            out.writeInt(walkerY);
            out.writeInt(walkerFrame);
            out.writeInt(gold);
            out.writeInt(mapObjectCount);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeInt(mapObjects[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(scriptTriggers[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 8; j++) {
                    out.writeInt(eventTable[i][j]);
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
        nextState = 0;
        if (saveGame()) {
            menuState = 141;
            nextState = 141;
            return;
        }
        menuState = 142;
        nextState = 142;
    }

    private final void drawSaveSucceeded() {
        drawPanelFrame(0, 0, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawString("\u6210\u529f\u5b58\u50a8\u8bb0\u5f55\uff01", 8, 8, 0);
    }


	
	private final void drawSelectMenu() {
			drawPanelFrame(0, 0, 40, 96);
			for (int i = 0; i < 5; i++) {
				graphics.setClip(8, 8 + i * 16, 24, 12);
				graphics.drawImage(selectLabelImage, 8, 8 + i * 16 - i * 12, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(0x24000C);
			graphics.setClip(0, 0, 128, 160);
			graphics.drawRect(6, 6 + cursorRow * 16, 27, 16);
		}
	
	 private final void drawEndingScreen() {
			graphics.setColor(0);
			graphics.setClip(0, 0, 128, 160);
			graphics.fillRect(0, 0, 128, 160);

			if (stageIndex >= 4) {
				String[] creditLines = new String[]{
						"\u53d1\u884c\u516c\u53f8", "Sample Publisher", "", "\u5f00\u53d1\u516c\u53f8", "Sample Studio",
						"", "\u827a\u672f\u603b\u76d1", "mika", "", "\u6280\u672f\u603b\u76d1", "ken", "jon",
						"", "\u7b56\u5212", "\u5f20\u4e09", "", "\u7f8e\u5de5", "lin"};

				fadeStep += 2 + actionTimer;
				graphics.setColor(65535);
				for (int i = 0; i < creditLines.length; i++) {
					graphics.drawString(creditLines[i], (128 - font.stringWidth(creditLines[i])) >> 1, 160 - fadeStep + i * 20, Graphics.TOP | Graphics.LEFT);
				}

				if (fadeStep > 520) {
					fadeStep = 0;
				}

				graphics.setColor(0);
				graphics.fillRect(0, 143, 128, 17);
				graphics.setColor(65535);
				graphics.drawString("\u8df3\u8fc7", 0, 143, Graphics.TOP | Graphics.LEFT);
			} else {
				// Per-image cycle: 0 starts a fade, 1 runs fadeOutStep until done, 2 resets, 3
				// runs fadeInStep until done and moves to the next image, and 4 holds for 10
				// frames before returning to 0. fadePictures has 4 entries, which matches
				// stageIndex staying below 4 here.
				if (fadeStep == 0) {
					initFade();
					fadeStep = 1;
				} else if (fadeStep == 2) {
					resetFade();
					fadeStep = 3;
				}

				if (fadeStep != 4) {
					graphics.drawImage(fadePictures[stageIndex], 14, 30, Graphics.TOP | Graphics.LEFT);
				}

				if (fadeStep == 1) {
					if (fadeOutStep()) {
						fadeStep = 2;
					} else {
						drawFade();
					}
					return;
				}

				if (fadeStep == 3) {
					if (fadeInStep()) {
						fadeStep = 4;
						stageIndex++;
					} else {
						drawFade();
					}
					return;
				}

				if (fadeStep == 4) {
					actionTimer++;
					if (actionTimer == 10) {
						fadeStep = 0;
						actionTimer = 0;
					}
				}
			}
		}
	

	    private final void releaseEndingImages() {
			for (int i = 0; i < 4; i++) {
				fadePictures[i] = null;
			}
		}
	    /**
	     * decodeImage reads from the pack just loaded, so all decodes sit between loadPack and
	     * freeResourcePack. Resetting fadeStep and stageIndex starts the ending at its first image.
	     */
	    private final void loadEndingImages() {
			fadePictures = new Image[4];
			loadPack(1);
			for (int i = 0; i < 4; i++) {
				fadePictures[i] = decodeImage(i);
			}
			freeResourcePack();
			fadeStep = 0;
			stageIndex = 0;
		}
	
	    private final void updateEnding() {
			if (menuState == 12) {
				gameMode = 2;
				runStateHandlers(5, 2);
			}
		}
	
	    /**
	     * Works out the tile window to draw on a 20x20 map: 8+2 columns and 10+2 rows, clamped to
	     * 0..20. This reads offsetX and offsetY, so computeScrollOffset must run first. For
	     * example, x=100 with offsetX=0 gives (292/16)+5 = 23, which clamps to 20, so firstTileCol
	     * is 10.
	     */
	    private final void centerCamera(int x, int y) {
			if (offsetX > 0) {
				firstTileCol = (x + 192) / 16 - 4 - 1 > 0 ? (x + 192) / 16 - 4 - 1 : 0;
				endTileCol = firstTileCol + 8 + 2 < 20 ? firstTileCol + 8 + 2 : 20;
			} else {
				endTileCol = (x + 192) / 16 + 4 + 1 < 20 ? (x + 192) / 16 + 4 + 1 : 20;
				firstTileCol = endTileCol - 8 - 2 > 0 ? endTileCol - 8 - 2 : 0;
			}
			if (offsetY > 0) {
				firstTileRow = (y + 160) / 16 - 5 - 1 > 0 ? (y + 160) / 16 - 5 - 1 : 0;
				endTileRow = firstTileRow + 10 + 2 < 20 ? firstTileRow + 10 + 2 : 20;
			} else {
				endTileRow = (y + 160) / 16 + 5 + 1 < 20 ? (y + 160) / 16 + 5 + 1 : 20;
				firstTileRow = endTileRow - 10 - 2 > 0 ? endTileRow - 10 - 2 : 0;
			}
		}
	    
	    private final void loadPack(int index) {
			String name = index == 0 ? "pk" : "over";
			loadResource(name);
		}
	    
	    private final void computeScrollOffset(int x, int y) {
			if (x >= 64) {
				offsetX = 0;
			} else if (x < 64 && x > -128) {
				offsetX = 64 - x;
			} else if (x <= -128) {
				offsetX = 192;
			}
			if (y >= 80) {
				offsetY = 0;
			} else if (y < 80 && y > -80) {
				offsetY = 80 - y;
			} else if (y <= -80) {
				offsetY = 160;
			}
		}
	// Rebuilds a PNG from a stored chunk by adding the signature/IHDR header and the IEND trailer
	private static Image decodeImage(int entry) {
		Image decoded = null;
		byte[] pngData = new byte[packEntries[entry][1] + 16 + 12];
		byte[] pngHeader = new byte[]{
				-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82
		};
		byte[] pngTail = new byte[]{
				0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
		};

		System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
		System.arraycopy(packData, packEntries[entry][0], pngData, 16, packEntries[entry][1]);
		System.arraycopy(pngTail, 0, pngData, 16 + packEntries[entry][1], pngTail.length);
		try {
			if (entry >= 0 && entry < packEntryCount) {
				decoded = Image.createImage(pngData, 0, pngData.length);
			}
		} catch (Exception e) {
			System.out.println( entry);
					e.printStackTrace();
			
			}
		return decoded;
	}
	 private static Image loadImage(String name) {
			try {
				return Image.createImage("/res/" + name);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	    
	    // Reads the pack's total size and the offset/length of every entry
	    private static void readImageTable(DataInputStream dis) {
			try {
				packData = new byte[dis.readInt()];
				packEntryCount = dis.readChar();
				packEntries = new int[packEntryCount][2];
				int total = 0;
				
				for (int i = 0; i < packEntryCount; i++) {
					packEntries[i][0] = total;
					packEntries[i][1] = dis.readChar();
					total += packEntries[i][1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    private static int randomInt(int range, long seed) {
			Random rand = new Random(seed);
			return Math.abs(rand.nextInt() % (range + 1));
		}
	    
	    
	
	 private final void updateMapTransition() {
			if (stepFadeCycle()) {
				menuState = 153;
				nextState = 153;
				fadeStep = 0;
			}
			if (fadeStep == 7) {
				runStateHandlers(3, 3);
				setHeroFromEvent();
				animating = false;
				computeScrollOffset(playerX, playerY);
				centerCamera(playerX, playerY);
			}
		}
	 

     private final void unloadStage16() {
			mapTileImage = null;
			clearImageCache();
		}

		private final void loadStage16() {
			loadResource("img_m");
			mapTileImage = decodeImage(3);
			freeResourcePack();
			firstBlockingTile = 16;
			int[][] objectRows = new int[][]{
					{9, 9, 6, 0, 0, 153},
					{-1, 0, 0, 0, 0, 0}
			};
			// System.arraycopy copies row references, so these tables share the new local rows.
			// Later writes into mapObjects or eventTable change these rows.
			System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
			int[][] events = new int[][]{
					{1, 0, 13, 1, 12, 0, 1 << 5, 1 << 4},
					{-1, 0, 0, 0, 0, 0, 0, 0}
			};
			System.arraycopy(events, 0, eventTable, 0, events.length);
			{
				int[] iconIndices = new int[]{10, 19, 9};
				loadResource("f");
				for (int i = 0; i < iconIndices.length; i++) {
					iconImages[iconIndices[i]] = decodeImage(iconIndices[i]);
				}
				freeResourcePack();
			}
			markerCells[0][0] = -1;
			
		}
     /**
      * Body frames are 32 pixels wide in one strip, so pickValue<<5 picks the frame. The four 6x4
      * and 4x6 markers move outward 0..3 pixels as frameTick cycles mod 4.
      */
     private final void drawPlayerSprite(int x, int y) {
    	 int left = x + 4;
			int top = y + 8;
			graphics.setClip(left, top, 32, 32);
			graphics.drawImage(memberFigureImage, left - (pickValue << 5), top, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(left + 13, top + 2 - frameTick % 4, 6, 4);
			graphics.drawImage(arrowImage, left + 13 - 6, top + 2 - frameTick % 4, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(left + 13, top + 27 + frameTick % 4, 6, 4);
			graphics.drawImage(arrowImage, left + 13, top + 27 + frameTick % 4, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(left + 2 - frameTick % 4, top + 13, 4, 6);
			graphics.drawImage(arrowImage, left + 2 - frameTick % 4 - 16, top + 13, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(left + 27 + frameTick % 4, top + 13, 4, 6);
			graphics.drawImage(arrowImage, left + 27 + frameTick % 4 - 12, top + 13, Graphics.TOP | Graphics.LEFT);
		}
	 
	 private final void drawHelpScreen() {
			String[] helpLines = new String[]{
					"\u6e38\u620f\u540d\u79f0", "\u5251\u7f18", "\u64cd\u4f5c\u6307\u5357\uff1a",
					"\u5411\u53f3   6/\u53f3", "\u5411\u5de6   4/\u5de6", "\u5411\u4e0a   2/\u4e0a",
					"\u5411\u4e0b   8/\u4e0b", "\u786e\u8ba4/\u5bf9\u8bdd\u67e5\u8be2   5", "\u9000\u51fa   \u53f3\u8f6f\u952e"};

			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(16777215);
			for (int i = cursorRow; i < helpLines.length; i++) {
				graphics.drawString(helpLines[i], 3, (i - cursorRow) * 20 + 3, Graphics.TOP | Graphics.LEFT);
			}
		}

	
    protected final void hideNotify() {
    	keyReleased(0);
    }
   
    private final void unloadStage12() {
		mapTileImage = null;
	}

	private final void loadStage12() {
		loadResource("img_m");
		mapTileImage = decodeImage(2);
		freeResourcePack();
		firstBlockingTile = 10;
		int[][] events = new int[][]{
				{0, 29, 7, 19, 12, 0, 64, 16},
				{1, 0, 5, 0, 13, 1, 160, 16},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		markerCells[0][0] = -1;
		mapObjects[0][0] = -1;
		chests[0][0] = -1;
		
	}

	private final void unloadStage13() {
		mapTileImage = null;
	}

	private final void loadStage13() {
		loadResource("img_m");
		mapTileImage = decodeImage(2);
		freeResourcePack();
		firstBlockingTile = 10;
		int[][] events = new int[][]{
				{1, 0, 9, 19, 12, 0, 32, 16},
				{1, 0, 19, 9, 14, 0, 16, 64},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		markerCells[0][0] = -1;
		mapObjects[0][0] = -1;
		chests[0][0] = -1;
	}

	private final void unloadStage14() {
		mapTileImage = null;
		clearImageCache();
		monsterTable[0][0] = -1;
	}

	private final void loadStage14() {
		loadResource("img_m");
		mapTileImage = decodeImage(2);
		freeResourcePack();
		firstBlockingTile = 10;
		{
			loadPack(0);
			iconImages[20] = decodeImage(4);
			iconImages[21] = decodeImage(12);
			iconImages[23] = decodeImage(10);
			iconImages[24] = decodeImage(11);
			freeResourcePack();
		}
		mapObjects[0][0] = -1;
		int[][] events = new int[][]{
				{1, 0, 0, 9, 13, 0, 16, 64},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		int[][] monsters = new int[][]{
				{20, -128, -144, 4, 0},
				{-1, 0, 0, 0, 0},
				{-1, 0, 0, 0, 0},
				{-1, 0, 0, 0, 0}
		};
		System.arraycopy(monsters, 0, monsterTable, 0, monsters.length);
		{
			if (monster4Battles > 0) {
				monsterTable[0][1] = 32;
				monsterTable[0][2] = -96;
			}
		}
		markerCells[0][0] = -1;
		chests[0][0] = -1;
	}
	private final void unloadStage7() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
	}

	private final void loadStage7() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		mapObjects[0][0] = -1;
		int[][] chestData = new int[][]{
				{1, 11, 7, 1, 1},
				{1, 11, 9, 0, 2},
				{1, 13, 12, 2, 0},
				{-1}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		int[][] events = new int[][]{
				{1, 25, 4, 0, 3, 2, 1 << 5, 1 << 4},
				{1, 0, 5, 19, 8, 0, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		// The first event's leading value is cleared only when battleStats[1][0] and equipCounts[6]
		// are both 0.
		if (battleStats[1][0] == 0) {
			if (equipCounts[6] == 0) {
				events[0][0] = 0;
			}
		}
		if (battleStats[1][0] == 0) {
			if (equipCounts[6] == 1) {
				scriptTriggers[0][0] = 0;
				scriptTriggers[0][1] = 1;
				scriptTriggers[0][2] = 3;
				scriptTriggers[0][3] = 9;
				scriptTriggers[0][4] = 11;
			}
		}
		System.arraycopy(events, 0, eventTable, 0, events.length);
		int[][] monsters = new int[][]{
				{1, 3},
				{1, 9},
				{1, 15},
				{15, 15},
				{18, 3},
				{18, 9},
				{18, 15},
				{-1}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
	}
	private final void unloadStage8() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
	}

	private final void loadStage8() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		mapObjects[0][0] = -1;
		int[][] chestData = new int[][]{
				{1, 1, 2, 0, 1},
				{1, 14, 9, 1, 1},
				{1, 3, 11, 0, 4},
				{1, 2, 18, 3, 2}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		int[][] events = new int[][]{
				{1, 0, 16, 0, 7, 1, 1 << 5, 1 << 4},
				{1, 0, 15, 19, 9, 0, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		int[][] monsters = new int[][]{
				{1, 1},
				{1, 18},
				{3, 5},
				{3, 8},
				{3, 15},
				{12, 6},
				{13, 13},
				{17, 2},
				{-1}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
		
	}
	private final void unloadStage9() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
	}

	private final void loadStage9() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		int[][] objectRows = new int[][]{
				{255, 8, 4, 2, 26, 153},
				{255, 9, 4, 2, 26, 153},
				{-1, 0, 0, 0, 0, 0}
		};
		System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
		int[][] chestData = new int[][]{
				{1, 11, 3, 0, 7 << 16},
				{-1, 0, 0, 0, 0}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		int[][] events = new int[][]{
				{1, 0, 4, 0, 8, 1, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		int[][] monsters = new int[][]{
				{1, 3},
				{1, 9},
				{1, 15},
				{11, 7},
				{18, 3},
				{18, 9},
				{18, 15},
				{-1}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
		
	}
	private final void unloadStage4() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
	}

	private final void loadStage4() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		int[][] chestData = new int[][]{
				{1, 7, 10, 2, 0},
				{1, 10, 15, 0, 1},
				{1, 15, 3, 0, 2},
				{-1}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		mapObjects[0][0] = -1;
		mapObjectCount = 7;
		int[][] events = new int[][]{
				{1, 30, 15, 19, 2, 0, 1 << 5, 1 << 4},
				{1, 0, 0, 12, 5, 1, 1 << 4, 1 << 5},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		// Without stage6SceneDone, the first event starts with 0 instead of 1.
		if (!stage6SceneDone) {
			events[0][0] = 0;
		}
		System.arraycopy(events, 0, eventTable, 0, eventTable.length);
		int[][] monsters = new int[][]{
				{1, 3},
				{1, 9},
				{1, 16},
				{12, 8},
				{12, 12},
				{12, 16},
				{18, 4},
				{18, 9},
				{18, 16}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
		if (battleStats[1][0] == 0) {
			walkerVisible = false;
		}
	}
	private final void unloadStage5() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
	}

	private final void loadStage5() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		mapObjects[0][0] = -1;
		int[][] chestData = new int[][]{
				{1, 3, 15, 0, 0},
				{1, 9, 13, 2, 2},
				{1, 13, 13, 2, 1},
				{-1}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		int[][] events = new int[][]{
				{1, 0, 19, 3, 4, 0, 1 << 4, 1 << 5},
				{1, 0, 16, 0, 6, 0, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, eventTable.length);
		int[][] monsters = new int[][]{
				{1, 3},
				{1, 9},
				{1, 15},
				{15, 6},
				{15, 10},
				{15, 14},
				{18, 9},
				{18, 16},
				{-1}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
		
	}
	private final void unloadStage6() {
		mapTileImage = null;
		openChestImage = null;
		markerImage = null;
		clearImageCache();
		monsterTable[0][0] = -1;
	}

	private final void loadStage6() {
		loadResource("img_m");
		mapTileImage = decodeImage(1);
		openChestImage = decodeImage(5);
		markerImage = decodeImage(6);
		freeResourcePack();
		firstBlockingTile = 8;
		{
			int[] iconIndices = new int[]{6};
			loadResource("f");
			for (int i = 0; i < iconIndices.length; i++) {
				iconImages[iconIndices[i]] = decodeImage(iconIndices[i]);
			}
			freeResourcePack();
		}
		{
			loadPack(0);
			iconImages[22] = decodeImage(1);
			iconImages[23] = decodeImage(10);
			iconImages[24] = decodeImage(11);
			freeResourcePack();
		}
		int[][] objectRows = new int[][]{
				{255, 15, 17, 3, -1, 59},
				{-1, 0, 0, 0, 0, 0}
		};
		System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
		mapObjectCount = 1;
		// Without stage6SceneDone, a second battle row is written over the copied -1 row, and the
		// end marker moves to row 2. mapObjects needs at least 3 rows for this.
		if (!stage6SceneDone) {
			mapObjects[1][0] = 6;
			mapObjects[1][1] = 8;
			mapObjects[1][2] = 12;
			mapObjects[2][0] = -1;
			mapObjectCount = 2;
		}
		int[][] chestData = new int[][]{
				{1, 5, 5, 0, 0},
				{-1}
		};
		System.arraycopy(chestData, 0, chests, 0, chestData.length);
		applyChestFlags();
		int[][] events = new int[][]{
				{1, 0, 15, 19, 5, 0, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(events, 0, eventTable, 0, events.length);
		int[][] monsters = new int[][]{
				{1, 3},
				{1, 9},
				{1, 15},
				{18, 3},
				{18, 9},
				{18, 15},
				{-1}
		};
		System.arraycopy(monsters, 0, markerCells, 0, monsters.length);
		if (!stage6SceneDone) {
			int[][] monsters2 = new int[][]{
					{22, -48, -16, 1, 0},
					{-1, 0, 0, 0, 0},
					{-1, 0, 0, 0, 0},
					{-1, 0, 0, 0, 0}
			};
			System.arraycopy(monsters2, 0, monsterTable, 0, monsters2.length);
		}
		if (gateOpen) {
			mapData[12][15] = 1;
			mapData[12][16] = 1;
			mapData[13][15] = 1;
			mapData[13][16] = 1;
			mapData[14][15] = 1;
			mapData[14][16] = 1;
		}
		
	}

	
	private final void drawInnRestFade() {
		drawFade();
	}

	
	private final void updateInnRestFade() {
		if (stepFadeCycle()) {
			menuState = 153;
			nextState = 153;
		}
	}

	
	
	private final void drawInnMessage() {
		drawMessage();
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(iconImages[7], 6, 130, Graphics.TOP | Graphics.LEFT);
	}

	
	private final void updateInnMessage() {
		wrapText();
		if (messageFinished) {
			messageFinished = false;
			menuState = 153;
			nextState = 153;
		}
	}

	
	


    private void saveSettings() {
        // Failures while saving are ignored.
        try {
            RecordStore rs = RecordStore.openRecordStore("pa", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );

            dos.writeBoolean( soundOn );

            byte[] data = bos.toByteArray();
            bos.close();
            dos.close();

            if ( rs.getNumRecords() != 0 ) {
                rs.setRecord( 1, data, 0, data.length );
            } else {
                rs.addRecord( data, 0, data.length );
            }

            rs.closeRecordStore();
        } catch ( Exception e ) {
        }
    }

    private final void drawOverlay() {
        switch ( scriptOpcode ) {
            default: {
                break;
            }
            case 21: {
                drawMessage();

                // speakerIcon comes from getLineIcon. Below 100 it indexes iconImages, 100 draws
                // the player sheet, 101 the walker sheet, and any larger value, such as 255, draws
                // no icon.
                if ( speakerIcon < 100 ) {
                    graphics.setClip( 0, 0, 128, 160 );
                    graphics.drawImage( this.iconImages[speakerIcon], 6, 130, 0 );
                    return;
                } else if ( speakerIcon < 101 ) {
                    graphics.setClip( 6, 130, 16, 28 );
                    graphics.drawImage( this.playerImage, 6, 130, 0 );
                    return;
                } else if ( speakerIcon < 102 ) {
                    graphics.setClip( 6, 130, 16, 24 );
                    graphics.drawImage( this.walkerImage, 6, 130, 0 );
                    return;
                }

                break;
            }
            case 35:
            case 38:
            case 39:
            case 41: {
                drawFade();
                break;
            }
        }
    }

    /**
     * Runs script commands until one has to wait for later frames. A command that finishes sets
     * commandDone, so the next opcode is fetched. Setting continueProcessing as well runs that
     * opcode in the same call. A command that leaves commandDone false stays in scriptOpcode and runs
     * again on the next call; this is how waits, moves and fades span frames.
     */
    private final void runScript() {
        boolean continueProcessing = true;
        int operand = 0;

        while ( continueProcessing ) {
            continueProcessing = false;

            /* The previous command finished, so fetch the next one. */
            if ( commandDone ) {
                commandDone = false;
                // scriptOpcode holds the opcode, and scriptPos now points at its first argument.
                scriptOpcode = script[scriptPos++];
            }

            switch ( scriptOpcode ) {
                default: {
                    break;
                }
                case 20: {
                    /* 20: <first line> <line count> */

                    dialogLine = script[scriptPos++];
                    speakerIcon = getLineIcon( dialogLine );
                    setMessage( getLine( dialogLine ) );

                    // dialogEnd is the line after the last one shown. With first line 5 and count 3,
                    // lines 5, 6 and 7 show and dialogEnd is 8.
                    dialogEnd = script[scriptPos++] + dialogLine;
                    continueProcessing = true;
                    commandDone = true;

                    break;
                }
                case 21: {
                    /* 21: Wait for press. */

                    wrapText();

                    // Until messageFinished is set, this command stays current and the same line
                    // remains shown.
                    if ( messageFinished ) {
                        dialogLine++;
                        messageFinished = false;

                        if ( dialogLine < dialogEnd ) {
                            /* Show the next line. */
                            speakerIcon = getLineIcon( dialogLine );
                            setMessage( getLine( dialogLine ) );
                        } else {
                            /* Dialog ended. */
                            continueProcessing = true;
                            commandDone = true;
                        }
                    }

                    break;
                }
                case 22: {
                    /* 22: add <value> to item <id> */

                    int id = script[scriptPos++];
                    int val = script[scriptPos++];
                    // itemKindsHeld is counted up when an item leaves zero and down in case 23
                    // when one returns to zero, so adds and subtracts must balance.
                    if ( itemCounts[id] == 0 ) {
                        itemKindsHeld++;
                    }
                    itemCounts[id] += val;

                    continueProcessing = true;
                    commandDone = true;

                    break;
                }
                case 23: {
                    /* 23: subtract <value> from item <id> */

                    int id = script[scriptPos++];
                    int val = script[scriptPos++];
                    itemCounts[id] -= val;
                    if ( itemCounts[id] == 0 ) {
                        itemKindsHeld--;
                    }

                    continueProcessing = true;
                    commandDone = true;

                    break;
                }
                case 24: {
                    /* 24: add <amount> of equipment <id> */

                    int id = script[scriptPos++];
                    int val = script[scriptPos++];
                    if ( equipCounts[id] == 0 ) {
                        equipKindsHeld++;
                    }
                    equipCounts[id] += val;

                    continueProcessing = true;
                    commandDone = true;

                    break;
                }
                case 25: {
                    /* 25: remove <amount> of equipment <id> */

                    int id = script[scriptPos++];
                    int val = script[scriptPos++];
                    equipCounts[id] -= val;
                    // Removing equipment 6 also sets equip6Removed and writes 24 into mapObjects[6][4],
                    // whatever amount remains.
                    if ( id == 6 ) {
                        equip6Removed = true;
                        mapObjects[6][4] = 24;
                    }
                    if ( equipCounts[id] == 0 ) {
                        equipKindsHeld--;
                    }

                    continueProcessing = true;
                    commandDone = true;

                    break;
                }
                case 26: {
                    battleStats[0][4]++;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 27: {
                    battleStats[0][4]--;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                // This sets commandDone without continueProcessing, so the next command is fetched only
                // on the next call.
                case 28: {
                    menuState = 153;
                    nextState = 153;
                    scriptState = 2;

                    commandDone = true;
                    break;
                }
                case 29: {
                    menuState = 0;
                    nextState = 0;
                    scriptState = 4;

                    commandDone = true;
                    break;
                }
                case 30: {
                    /* 30: store five values in the first free event row */

                    insert:
                    for ( int i = 0; i < 5; i++ ) {
                        if ( scriptTriggers[i][2] > 0 ) {
                            // With every row taken, the five values are skipped.
                            if ( i == 4 ) {
                                scriptPos += 5;
                            }
                            continue;
                        }

                        for ( int j = 0; j < 5; j++ ) {
                            scriptTriggers[i][j] = script[scriptPos++];
                        }

                        break insert;
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 31: {
                    /*
                     * 31: remove the event row matching the five script values
                     * and shift the following rows up.
                     */
                    remove:
                    for ( int i = 0; i < 5; i++ ) {
                        if ( scriptTriggers[i][1] == 0 ) {
                            break;
                        }

                        for ( int j = 0; j < 5; j++ ) {
                            // The values are read at scriptPos + j without advancing. The step
                            // after the loop skips all five whether or not a row matched.
                            if ( scriptTriggers[i][j] != script[scriptPos + j] ) {
                                break;
                            } else if ( j == 4 ) {
                                // All five values matched.
                                for ( int k = i; k < 4; k++ ) {
                                    for ( int l = 0; l < 5; l++ ) {
                                        scriptTriggers[k][l] = scriptTriggers[k + 1][l];
                                    }
                                }
                                scriptTriggers[4][1] = 0;
                                scriptTriggers[4][2] = 0;
                                break remove;
                            }
                        }
                    }
                    scriptPos += 5;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 32: {
                    /* 32: move towards the player's tile */

                    int dir = chaseDirection( walkerX, walkerY, ( playerX + 320 - 128 ) / 16, ( playerY + 320 - 160 ) / 16 );
                    // chaseDirection gives -1 on arrival. Until then one step from stepDelta is
                    // added each call and the command repeats.
                    if ( dir != -1 ) {
                        walkerX += stepDelta[0];
                        walkerY += stepDelta[1];
                        walkerFrame = dir;
                    } else {
                        walkerVisible = false;
                        continueProcessing = true;
                        commandDone = true;
                    }

                    break;
                }
                case 33: {
                    /* 33: move towards tile <x> <y> */

                    int dir = chaseDirection( walkerX, walkerY, script[scriptPos], script[scriptPos + 1] );
                    if ( dir != -1 ) {
                        walkerX += stepDelta[0];
                        walkerY += stepDelta[1];
                        walkerFrame = dir;
                    } else {
                        scriptPos += 2;
                        continueProcessing = true;
                        commandDone = true;
                    }

                    break;
                }
                case 34: {
                    walkerX = this.playerX;
                    walkerY = this.playerY - 12;
                    walkerVisible = true;
                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 35: {
                    /* 35: <flags high> <flags low>, applied at fade step 7 */

                    if ( stepFadeCycle() ) {
                        continueProcessing = true;
                        commandDone = true;
                        break;
                    }

                    if ( fadeStep == 7 ) {
                        mapEntrance = ( script[scriptPos++] << 16 ) | script[scriptPos++];

                        runStateHandlers( 3, 3 );
                        setHeroFromEvent();
                        animating = false;

                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    }
                    break;
                }
                case 38: {
                    if ( fadeStep == 0 ) {
                        initFade();
                    }

                    fadeStep++;

                    if ( fadeOutStep() ) {
                        fadeStep = 0;

                        continueProcessing = true;
                        commandDone = true;
                    }
                    break;
                }
                case 39: {
                    if ( fadeStep == 0 ) {
                        resetFade();
                    }

                    fadeStep++;

                    if ( fadeInStep() ) {
                        fadeStep = 0;

                        continueProcessing = true;
                        commandDone = true;
                    }
                    break;
                }
                case 40: {
                    /* 40: <action> */

                    scriptState = 4;
                    gameMode = 4;
                    // This sets commandDone without continueProcessing, so the next command is fetched
                    // on the next call.
                    operand = script[scriptPos++];
                    setupBattle( operand, -1 );
                    runStateHandlers( 3, 4 );

                    commandDone = true;
                    break;
                }
                case 41: {
                    /* 41: <flags> <x> <y> <playerFrame>, applied at fade step 7 */

                    if ( stepFadeCycle() ) {
                        continueProcessing = true;
                        commandDone = true;
                        break;
                    }

                    if ( fadeStep == 7 ) {
                        mapEntrance = ( script[scriptPos++] << 16 );

                        runStateHandlers( 3, 3 );
                        animating = false;

                        // Tile coordinates to screen coordinates.
                        this.playerX = ( ( script[scriptPos++] * 16 ) - 320 ) + 128;
                        this.playerY = ( ( script[scriptPos++] * 16 ) - 320 ) + 160 - 12;
                        playerFrame = script[scriptPos++];
                        // facing is playerFrame divided by 4, so playerFrame 0 to 3 gives facing 0.
                        facing = ( playerFrame / 4 );
                        lastX = this.playerX;
                        lastY = this.playerY;

                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    }
                    break;
                }
                case 42: {
                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 43: {
                    /* 43: <choice> */

                    switch ( script[scriptPos++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            stage6SceneDone = true;
                            break;
                        }
                        case 1: {
                            exitToStage15Open = true;
                            break;
                        }
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 44: {
                    partnerJoined = false;
                    battleStats[1][0] = 0;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 45: {
                    partnerJoined = true;
                    applyMemberLevel( 1, battleStats[1][9] );

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 46: {
                    /* 46: <id> */

                    operand = script[scriptPos++];

                    for ( int i = 0; i < 3; i++ ) {
                        if ( eventTable[i][4] == operand ) {
                            eventTable[i][0] = 1;
                        }
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 47: {
                    stage1SceneDone = true;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 48: {
                    /* 48: move the player towards tile <x> <y> */

                    int dir = chaseDirection( playerX, playerY, script[scriptPos], script[scriptPos + 1] );
                    boolean moved = dir != -1;
                    if ( moved ) {
                        playerX += stepDelta[0];
                        playerY += stepDelta[1];
                        playerFrame = dir;
                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    } else {
                        scriptPos += 2;
                        continueProcessing = true;
                        commandDone = true;
                    }

                    break;
                }
                case 49: {
                    /* 49: +<monster> <x> <y> <value> <move_mode> */

                    insert:
                    for ( int i = 0; i < 4; i++ ) {
                        if ( monsterTable[i][0] != -1 ) {
                            // With every slot taken, the five values are skipped.
                            if ( i == 3 ) {
                                scriptPos += 5;
                            }
                            continue;
                        }

                        monsterTable[i][0] = script[scriptPos++];
                        monsterTable[i][1] = ( ( script[scriptPos++] * 16 ) - 320 ) + 128;
                        monsterTable[i][2] = ( ( script[scriptPos++] * 16 ) - 320 ) + 160;
                        monsterTable[i][3] = script[scriptPos++];
                        monsterTable[i][4] = script[scriptPos++];

                        break;

                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 50: {
                    /* 50: -<monster> */

                    operand = script[scriptPos];

                    for ( int i = 0; i < 4; i++ ) {
                        if ( monsterTable[i][0] == operand ) {
                            // Each row from the match on is replaced by the one below it until a
                            // free row has been copied, up to the last of the four rows.
                            for ( int j = i; j < 3; j++ ) {

                                for ( int k = 0; k < 5; k++ ) {
                                    monsterTable[j][k] = monsterTable[j + 1][k];
                                }

                                if ( monsterTable[j + 1][0] == -1 ) {
                                    break;
                                }
                            }

                            monsterTable[3][0] = -1;
                            break;
                        }
                    }

                    scriptPos++;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 51: {
                    /* 51: four values into the first free actor row */

                    insert2:
                    for ( int i = 0; i < 2; i++ ) {
                        if ( monsterMoves[i][1] != 0 ) {
                            // With both rows taken, the four values are skipped.
                            if ( i == 1 ) {
                                scriptPos += 4;
                            }
                            continue;
                        }

                        monsterMoves[i][0] = script[scriptPos++];
                        monsterMoves[i][1] = script[scriptPos++];
                        monsterMoves[i][2] = script[scriptPos++];
                        monsterMoves[i][3] = script[scriptPos++];

                        break insert2;
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 52: {
                    /* 52: <x> <y> in tiles */

                    walkerX = ( ( script[scriptPos++] * 16 ) - 320 ) + 128;
                    walkerY = ( ( script[scriptPos++] * 16 ) - 320 ) + 160;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 53: {
                    /* 53: <target>, moves down until off screen */

                    operand = script[scriptPos];

                    // Target 0 moves the player, and any other value moves the position held in
                    // walkerX and walkerY. Each call moves 10 pixels down with x fixed at 80.
                    // The argument is consumed once y passes 160.
                    if ( operand == 0 ) {
                        playerX = 80;
                        playerY += 10;
                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                        if ( playerY > 160 ) {
                            scriptPos++;
                            continueProcessing = true;
                            commandDone = true;
                        }
                    } else {
                        walkerX = 80;
                        walkerY += 10;
                        computeScrollOffset( walkerX, walkerY );
                        centerCamera( walkerX, walkerY );
                        if ( walkerY > 160 ) {
                            scriptPos++;
                            continueProcessing = true;
                            commandDone = true;
                        }
                    }

                    break;
                }
                case 54: {
                    /* 54: <which> off */

                    switch ( script[scriptPos++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            playerVisible = false;
                            break;
                        }
                        case 1: {
                            walkerVisible = false;
                            break;
                        }
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 55: {
                    /* 55: <which> on */

                    switch ( script[scriptPos++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            playerVisible = true;
                            break;
                        }
                        case 1: {
                            walkerVisible = true;
                            break;
                        }
                    }

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 56: {
                    /* 56: <monster> <move_mode> */

                    int j = 0;
                    operand = script[scriptPos++];
                    for ( ; j < 4; j++ ) {
                        if ( monsterTable[j][0] == operand ) {
                            break;
                        }
                    }

                    // The camera is centred on the monster. Because commandDone is set without
                    // continueProcessing, the next command is fetched on the next call.
                    monsterTable[j][4] = script[scriptPos++];

                    computeScrollOffset( monsterTable[j][1], monsterTable[j][2] );
                    centerCamera( monsterTable[j][1], monsterTable[j][2] );

                    commandDone = true;
                    break;
                }
                case 57: {
                    partnerLeft = true;

                    continueProcessing = true;
                    commandDone = true;
                    break;
                }
                case 58: {
                    // This sets neither commandDone nor continueProcessing, so command 58 stays current
                    // and runs again each call until commandDone is set elsewhere.
                    gameMode = 5;
                    runStateHandlers( 3, 5 );
                    break;
                }
            }
        }

    }

    // Reads dialog line id from "/res/tlk.out": an int count, then count int offsets measured from
    // the end of the table, then UTF strings.
    private final String getLine(int id) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/tlk.out"));
            int[] offsets = new int[dis.readInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            dis.skipBytes(offsets[id]);
            String line = dis.readUTF();
            dis.close();
            return line;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int getLineIcon(int rowIndex) {
        int[] iconCodes = new int[]{12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 100, 101, 100,
                101, 100, 101, 100, 101, 100, 101, 101, 8, 101, 101, 255, 100, 101, 6, 101, 6, 100, 101, 100, 101, 100,
                101, 6, 100, 100, 11, 6, 100, 11, 100, 11, 11, 6, 100, 6, 100, 1, 100, 1, 100, 1, 100, 1, 100, 1, 100,
                1, 100, 1, 100, 1, 100, 1, 100, 1, 1, 100, 1, 100, 1, 100, 1, 100, 1, 100, 100, 11, 6, 101, 101, 6, 100,
                101, 6, 100, 11, 101, 6, 11, 100, 101, 100, 101, 100, 100, 101, 100, 6, 100, 6, 100, 101, 100, 101, 100,
                101, 100, 6, 100, 101, 100, 255, 255, 100, 12, 100, 101, 100, 101, 100, 6, 100, 6, 101, 6, 100, 6, 100,
                6, 6, 100, 6, 100, 101, 6, 100, 100, 101, 6, 100, 6, 101, 6, 100, 10, 100, 10, 100, 10, 100, 9, 100, 9,
                100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 10,
                9, 100, 255, 101, 101, 255, 100, 101, 255, 100, 101, 101, 100, 255, 100, 255, 100, 255, 100, 255, 100,
                101, 255, 100, 255, 100, 255, 101, 101, 100, 255, 100, 255, 255, 100};
        return iconCodes[ rowIndex ];
    }

    private final void drawLeftMarker() {
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(enemyUnits[pickValue][3], enemyUnits[pickValue][2]);
        // The marker sits frameRect[5] / 2 + 20 px above the unit and rises 2 px on odd frameTick
        // values.
        graphics.drawImage(imgSprites[18], enemyUnits[pickValue][0] - 6, enemyUnits[pickValue][1] - frameRect[5] / 2 - 20 - frameTick % 2 * 2, 0);
    }

    private final void drawBattleSkillMenu() {
        drawStatusPanel();
    }

    private final void drawUnitMarkers() {
        graphics.setClip(0, 0, 128, 160);
        if (skillAction[stageIndex][2] == 0) {
            if (skillAction[stageIndex][1] == 0) {
                drawLeftMarker();
            } else {
                for (int unit = 0; unit < 2; unit++) {
                    if (enemyUnits[unit][4] >= 1) {
                        loadSpriteFrame(enemyUnits[unit][3], enemyUnits[unit][2]);
                        graphics.drawImage(imgSprites[18], enemyUnits[unit][0] - 6, enemyUnits[unit][1] - frameRect[5] / 2 - 20 - frameTick % 2 * 2, 0);
                    }
                }
            }
        } else {
            if (skillAction[stageIndex][1] == 0) {
                loadSpriteFrame(10 + pickValue, enemyUnits[pickValue][2]);
                graphics.drawImage(imgSprites[18], partyPos[pickValue][0] - 6, partyPos[pickValue][1] - frameRect[5] / 2 - 20 - frameTick % 2 * 2, 0);
            } else {
                for (int unit = 0; unit < 2; unit++) {
                    if (battleStats[unit][0] >= 1) {
                        loadSpriteFrame(10 + unit, enemyUnits[unit][2]);
                        graphics.drawImage(imgSprites[18], partyPos[unit][0] - 6, partyPos[unit][1] - frameRect[5] / 2 - 20 - frameTick % 2 * 2, 0);
                    }
                }
            }
        }
    }

    private final void drawMenuCursor() {
        int pointerX = 56;
        int pointerY = 8;
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(10 + stageIndex, partyPos[stageIndex][2]);
        graphics.drawImage(imgSprites[18], partyPos[stageIndex][0] - 6, partyPos[stageIndex][1] - frameRect[5] / 2 - 0 - frameTick % 2 * 2, 0);
        graphics.drawImage(imgSprites[15], 56, 8, 0);
        switch (cursorRow) {
            case 0:
                pointerX = 66;
                pointerY = 1;
                break;
            case 1:
                pointerX = 49;
                pointerY = 19;
                break;
            case 2:
                pointerX = 83;
                pointerY = 19;
                break;
            case 3:
                pointerX = 66;
                pointerY = 35;
                break;
            default:
                break;
        }
        graphics.drawImage(imgSprites[14], pointerX, pointerY, 0);
    }

    private final void drawBattleItemMenu() {
        drawInventory();
    }

    private final void drawRightMarker() {
        graphics.setClip(0, 0, 128, 160);
        loadSpriteFrame(10 + pickValue, partyPos[pickValue][2]);
        graphics.drawImage(imgSprites[18], partyPos[pickValue][0] - 6, partyPos[pickValue][1] - frameRect[5] / 2 - 20, 0);
    }

    private final void drawTradeList() {
        drawPanelFrame(4, 8, 120, 112);
        for (int row = 0; row < 2; row++) {
            if (battleStats[row][0] == 0) {
                break;
            }
            graphics.setClip(12, 17 + row * 46 + 8, 32, 32);
            graphics.drawImage(memberFigureImage, 8 - row * 32 + 4, 17 + row * 46 + 8, 0);
            graphics.setClip(48, 13 + row * 46 + 8, 60, 12);
            // The image is moved up 12 px per index so the 12-px clip shows one line of it.
            // statLabelImage and equipLabelImage are used the same way below.
            graphics.drawImage(memberLabelImage, 48, 13 + row * 46 + 8 - row * 12, 0);
            drawGauge(48, 33 + row * 46 + 8, 0, battleStats[row][0], battleStats[row][6], 50, 6);
            drawNumber(battleStats[row][0], 72, 25 + row * 46 + 8, 8, 8, 1, 2);
            drawNumber(battleStats[row][6], 108, 25 + row * 46 + 8, 8, 8, 1, 0);
            drawGauge(48, 47 + row * 46 + 8, 1, battleStats[row][1], battleStats[row][7], 50, 6);
            drawNumber(battleStats[row][1], 72, 39 + row * 46 + 8, 8, 8, 1, 2);
            drawNumber(battleStats[row][7], 108, 39 + row * 46 + 8, 8, 8, 1, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(11, 12 + cursorRow * 46 + 8, 106, 42);
    }

    private final void drawTitleSoundMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(optionListImage, 38, 80, 0);
        graphics.fillRect(47, 106 + cursorRow * 17, 3, 3);
    }

    private final void drawInventoryList() {
        drawPanelFrame(4, 8, 120, 112);
        drawPlayerSprite(6, 6);
        graphics.setClip(42, 30, 60, 12);
        graphics.drawImage(memberLabelImage, 42, 30 - pickValue * 12, 0);
        drawNumber(battleStats[pickValue][9] + 1, 108, 34, 8, 8, 0, 0);
        for (int row = 0; row < 5; row++) {
            graphics.setClip(14, 40 + row * 14 + 8, 24, 12);
            if (row + cursorRow * 5 < 9) {
                graphics.drawImage(statLabelImage, 14, 40 + row * 14 + 8 - (row + cursorRow * 5) * 12, 0);
            }
        }
        if (cursorRow == 0) {
            drawGauge(48, 54, 0, battleStats[pickValue][0], battleStats[pickValue][6], 50, 6);
            drawNumber(battleStats[pickValue][0], 72, 46, 8, 8, 1, 2);
            drawNumber(battleStats[pickValue][6], 108, 46, 8, 8, 1, 0);
            drawGauge(48, 68, 1, battleStats[pickValue][1], battleStats[pickValue][7], 50, 6);
            drawNumber(battleStats[pickValue][1], 72, 60, 8, 8, 1, 2);
            drawNumber(battleStats[pickValue][7], 108, 60, 8, 8, 1, 0);
            drawGauge(48, 82, 2, battleStats[pickValue][2], battleStats[pickValue][2], 50, 6);
            drawNumber(battleStats[pickValue][2], 72, 74, 8, 8, 1, 0);
            drawGauge(48, 96, 3, battleStats[pickValue][3], battleStats[pickValue][3], 50, 6);
            drawNumber(battleStats[pickValue][3], 72, 88, 8, 8, 1, 0);
            drawGauge(48, 110, 4, battleStats[pickValue][5], battleStats[pickValue][8], 50, 6);
            drawNumber(battleStats[pickValue][5], 72, 102, 8, 8, 1, 0);
        } else {
            graphics.setColor(2359308);
            graphics.setClip(0, 0, 128, 160);
            for (int slot = 0; slot < 4; slot++) {
                // -1 means an empty slot and draws emptySlotImage whole. Any other value picks a
                // 12-px strip of equipLabelImage.
                if (battleStats[pickValue][10 + slot] == -1) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(emptySlotImage, 72, 40 + slot * 14 + 8, 0);
                } else {
                    graphics.setClip(72, 40 + slot * 14 + 8, 36, 12);
                    graphics.drawImage(equipLabelImage, 72, 40 + slot * 14 + 8 - battleStats[pickValue][10 + slot] * 12, 0);
                }
            }
        }
    }

    public final void stopMusic() {
        try {
            if (music != null) {
                music.stop();
                music.deallocate();
                music.removePlayerListener(playerListener);
            }
        } catch (Exception e) {
        }
    }

    private final void setMessage(String text) {
        message = text;
        messageLength = message.length();
        wrapText();
    }

    private final void drawVictoryPanel() {
        int count = 0;
        int bit = 0;
        // count the set bits among the two low bits of levelUpMask
        do {
            count += levelUpMask >> bit & 1;
            if (++bit == 2) {
                break;
            }
        } while (true);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(13149293);
        // The panel grows 12 px per set bit. levelUpMask 3 gives count 2 and a fill height of 37 + 24
        // = 61.
        graphics.fillRect(24, 40, 81, 37 + count * 12);
        graphics.setColor(0);
        graphics.drawRect(23, 39, 82, 38 + count * 12);
        graphics.setClip(40, 40, 48, 12);
        graphics.drawImage(imgSprites[17], 40, 40, 0);
        graphics.setClip(24, 52, 48, 24);
        graphics.drawImage(imgSprites[17], 24, 40, 0);
        drawNumber(goldGained, 94, 56, 8, 8, 1, 0);
        drawNumber(expGained, 94, 68, 8, 8, 1, 0);
        int row = 0;
        int slot = 0;
        do {
            if ((levelUpMask >> slot & 1) == 1) {
                graphics.setClip(24, 76 + row * 12, 72, 12);
                // Each set bit shows one 12-px strip of imgSprites[17], taken 36 + 12 * slot px
                // down the sheet. The strips are packed into consecutive rows, so a clear bit
                // leaves no gap.
                graphics.drawImage(imgSprites[17], 24, 76 + row * 12 - slot * 12 - 36, 0);
                row++;
            }
            if (++slot == 2) {
                break;
            }
        } while (true);
    }

    private final void drawSideMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(panelImage, 0, 0, 0);
        graphics.setColor(2359308);
        graphics.drawRect(6, 5 + cursorRow * 14, 51, 14);
    }

    private final void drawFieldMessage() {
        drawMessage();
    }

    private final void updateFieldMessage() {
        wrapText();
        // messageFinished is consumed once, sending both menuState and nextState to 153.
        if (messageFinished) {
            messageFinished = false;
            menuState = 153;
            nextState = 153;
        }
    }

    private final void drawNpcMessage() {
        drawMessage();
        graphics.setClip(0, 0, 128, 160);
        if (mapObjects[eventRow][0] == 255) {
            return;
        }
        graphics.drawImage(iconImages[mapObjects[eventRow][0]], 6, 130, 0);
    }

    private final boolean tryTalkToNpc() {
        inputEnabled = false;
        int tileX = (playerX + 320 - 128) / 16;
        int tileY = (playerY + 320 - 160) / 16;
        int idx;
        // Only rows below mapObjectCount are read. A row whose column 0 is -1 ends the list early
        // and forces idx to mapObjectCount, so the method returns false. Columns are 1 tile x, 2
        // tile y, 3 direction, 4 dialog id or -1, 5 target state.
        for (idx = 0; idx < mapObjectCount; idx++) {
            if (mapObjects[idx][0] == -1) {
                idx = mapObjectCount;
                break;
            }
            int dir = mapObjects[idx][3];
            if (facing != dir && facing == (dir + 2) % 4) {
                int dx = 0;
                int dy = 0;
                switch (mapObjects[idx][3]) {
                    case 1:
                        dx = 1;
                        dy = 1;
                        break;
                    case 2:
                        dy = 2;
                        break;
                    case 3:
                        dx = -1;
                        dy = 1;
                        break;
                    default:
                        break;
                }
                if (mapObjects[idx][1] == tileX + dx && mapObjects[idx][2] == tileY + dy) {
                    if (mapObjects[idx][4] == -1) {
                        nextState = menuState = mapObjects[idx][5];
                        break;
                    }
                    setMessage(getDialogText(mapObjects[idx][4]));
                    // Kept so drawNpcMessage can show this row's column-0 icon while the text is up.
                    eventRow = idx;
                    menuState = 140;
                    nextState = 140;
                    break;
                }
            }
        }
        inputEnabled = true;
        if (idx == mapObjectCount) {
            return false;
        }
        return true;
    }

    private final void drawAmountBox() {
        drawPanelFrame(0, 60, 128, 33);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawString("\u6570\u91cf", 8, 68, 0);
        // Each arrow and its clip move together by frameTick % 4, so each 4x6 window always shows
        // the same part of arrowImage.
        graphics.setClip(70 - frameTick % 4, 73, 4, 6);
        graphics.drawImage(arrowImage, 54 - frameTick % 4, 73, 0);
        graphics.setClip(116 + frameTick % 4, 73, 4, 6);
        graphics.drawImage(arrowImage, 104 + frameTick % 4, 73, 0);
        drawNumber(pickValue, 106, 72, 8, 8, 1, 0);
    }

    private final void drawChoiceBar() {
        drawPanelFrame(0, 114, 128, 46);
        int iconIndex = 0;
        String[] labels = new String[3];
        switch (menuState) {
            case 35:
                iconIndex = 11;
                labels[0] = "\u4e70";
                labels[1] = "\u5356";
                labels[2] = "\u5b8c\u6210";
                break;
            case 44:
                iconIndex = 4;
                labels[0] = "\u4e70";
                labels[1] = "\u5356";
                labels[2] = "\u5b8c\u6210";
                break;
            case 53:
                iconIndex = 7;
                labels[0] = "\u597d";
                labels[1] = "\u4e0d\u597d";
                labels[2] = "";
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[iconIndex], 6, 130, 0);
        for (int labelIndex = 0; labelIndex < 3; labelIndex++) {
            graphics.drawString(labels[labelIndex], 32 + labelIndex * 30, 130, 0);
        }
        graphics.setClip(32 + pickValue * 30, 125, 6, 4);
        graphics.drawImage(arrowImage, 32 + pickValue * 30, 125, 0);
    }

    private final void checkScriptTriggers() {
        // The shift by 4 floors negative sums, unlike the /16 in tryTalkToNpc, so the two tile
        // results can differ there. y is taken 12 px further down than playerY.
        int tileX = playerX + 320 - 128 >> 4;
        int tileY = playerY + 320 - 160 + 12 >> 4;
        for (int slot = 0; slot < 5; slot++) {
            if (scriptTriggers[slot][1] == 0) {
                break;
            }
            if (scriptTriggers[slot][2] != stage) {
                break;
            }
            switch (scriptTriggers[slot][1]) {
                case 1:
                    if (tileX == scriptTriggers[slot][3] && tileY == scriptTriggers[slot][4]) {
                        scriptState = 1;
                        runScript();
                    }
                    break;
                case 2:
                    if (Math.abs(tileX - scriptTriggers[slot][3]) + Math.abs(tileY - scriptTriggers[slot][4]) == 1) {
                        scriptState = 1;
                        runScript();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private final void advanceEnemyTurn() {
        fadeStep = 0;
        stageIndex++;
        int found;
        for (found = 0; found < 2; found++) {
            if (battleStats[found][0] > 0) {
                break;
            }
        }
        if (found == 2) {
            menuState = 126;
            nextState = 126;
            return;
        }
        if (stageIndex < 2 && enemyUnits[stageIndex][4] > 0) {
            if (battleStats[actionQueue[stageIndex][1]][0] < 1) {
                actionQueue[stageIndex][1] = found;
            }
            menuState = 21;
            nextState = 21;
            return;
        }
        for (int slot = 0; slot < 2; slot++) {
            if (battleStats[slot][0] > 0) {
                stageIndex = slot;
                break;
            }
        }
        enemyTurn = false;
        animOpPos = 0;
        menuState = 0;
        nextState = 0;
    }

    private final void advancePartyTurn() {
        stageIndex++;
        fadeStep = 0;
        animOpPos = 0;
        int idx;
        // idx is the first enemyUnits row with column 4 above 0. A value of 2 means none, which leads
        // to state 127 after grantBattleRewards.
        for (idx = 0; idx < 2 && enemyUnits[idx][4] <= 0; idx++) {
        }
        if (idx == 2) {
            menuState = 127;
            nextState = 127;
            grantBattleRewards();
            return;
        }
        // Only index 1 takes a queued action here, by code 6, 7 or 8. Codes 6 and 7 retarget to
        // idx when the target's column 4 is below 1, and code 7 does so only while
        // skillAction[1][2] is 0.
        if (stageIndex == 1 && battleStats[stageIndex][0] > 0) {
            if (actionQueue[stageIndex][0] == 6) {
                if (enemyUnits[actionQueue[stageIndex][1]][4] < 1) {
                    actionQueue[stageIndex][1] = idx;
                }
                menuState = 6;
                nextState = 6;
                loadAnimScript(actionQueue[stageIndex][2]);
                return;
            }
            if (actionQueue[stageIndex][0] == 7) {
                if (skillAction[stageIndex][2] == 0 && enemyUnits[actionQueue[stageIndex][1]][4] < 1) {
                    actionQueue[stageIndex][1] = idx;
                }
                menuState = 7;
                nextState = 7;
                return;
            }
            if (actionQueue[stageIndex][0] == 8) {
                menuState = 8;
                nextState = 8;
                loadAnimScript(actionQueue[stageIndex][2]);
                return;
            }
        } else {
            menuState = 125;
            nextState = 125;
        }
    }

    private final void drawCursorBox() {
        switch (returnState) {
            case 3:
            case 22:
                drawStatusPanel();
                break;
            case 4:
            case 24:
                drawInventory();
                break;
            case 23:
                drawInventoryPanel();
                break;
            default:
                break;
        }
        drawPanelFrame(44, 56, 40, 48);
        graphics.setClip(52, 64, 24, 12);
        graphics.drawImage(twoOptionImage, 52, 64, 0);
        graphics.setClip(52, 84, 24, 12);
        graphics.drawImage(twoOptionImage, 52, 72, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(2359308);
        graphics.drawRect(50, 62 + cursorRow * 20, 28, 15);
    }

    private final void unloadStage2() {
        mapTileImage = null;
        clearImageCache();
    }

    private final void loadStage2() {
        loadResource("img_m");
        mapTileImage = decodeImage(0);
        freeResourcePack();
        firstBlockingTile = 4;
        int[] spriteIds = {3, 5, 8, 16, 0, 7, 4, 11, 6};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        freeResourcePack();
        mapObjectCount = 8;
        // Rows use mapObjects' column layout and end with a -1 row. The flag checks below swap
        // dialog ids or target states before the copy.
        int[][] objectRows = {{8, 2, 8, 3, 16, 153}, {16, 8, 2, 3, 18, 153}, {11, 7, 7, 0, 1, 35}, {4, 14, 6, 0, 0, 44}, {7, 5, 15, 0, 2, 53}, {5, 12, 11, 0, 15, 153}, {3, 17, 17, 0, 14, 153}, {0, 11, 16, 0, 12, 153}, {-1, 0, 0, 0, 0, 0}};
        if (itemCounts[6] > 0) {
            objectRows[7][4] = 13;
            objectRows[7][5] = 139;
        }
        if (!stage6SceneDone) {
            objectRows[6][4] = 8;
            objectRows[5][4] = 9;
            objectRows[1][4] = 11;
        }
        if (!exitToStage11Open) {
            objectRows[0][4] = 10;
        }
        // arraycopy copies row references, so mapObjects' rows become these local arrays, and
        // the writes to row 8 below overwrite this call's terminator row.
        System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
        if (stage6SceneDone && battleStats[1][0] == 0) {
            walkerX = -96;
            walkerY = -64;
            walkerFrame = 0;
            // In this branch columns 4 and 5 keep the 0s of the replaced terminator. mapObjects
            // needs at least ten rows, since the terminator then moves to row 9.
            mapObjects[8][0] = 6;
            mapObjects[8][1] = 8;
            mapObjects[8][2] = 7;
            mapObjects[8][3] = 2;
            mapObjectCount = 9;
        } else if (battleStats[1][0] > 0) {
            mapObjects[8][0] = 6;
            mapObjects[8][1] = 13;
            mapObjects[8][2] = 16;
            mapObjects[8][3] = 0;
            mapObjects[8][4] = 19;
            mapObjects[8][5] = 153;
            mapObjectCount = 9;
        }
        // Marks the end again after mapObjectCount may have grown to 9.
        mapObjects[mapObjectCount][0] = -1;
        int[][] eventRows = {{1, 16, 0, 9, 11, 1, 16, 32}, {1, 18, 9, 0, 4, 1, 32, 16}, {1, 17, 19, 12, 10, 0, 16, 32}};
        if (stage6SceneDone && battleStats[1][0] == 0) {
            eventRows[2][0] = 0;
        }
        if (!stage6SceneDone) {
            eventRows[1][0] = 0;
            eventRows[1][1] = 11;
        }
        if (!exitToStage11Open) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 10;
        }
        // Copies eventTable.length rows, so eventTable must have no more than the three rows built
        // here or the copy throws. loadStage3 has the same rule.
        System.arraycopy(eventRows, 0, eventTable, 0, eventTable.length);
        chests[0][0] = -1;
        markerCells[0][0] = -1;
        if (!stage6SceneDone) {
            walkerVisible = true;
            walkerX = 16;
            walkerY = 96;
            walkerFrame = 0;
        }
    }

    private final void unloadStage1() {
        mapTileImage = null;
        clearImageCache();
    }

    private final void loadStage1() {
        loadResource("img_m");
        mapTileImage = decodeImage(0);
        freeResourcePack();
        firstBlockingTile = 4;
        int[] spriteIds = {12, 14, 13, 0};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        freeResourcePack();
        loadPack(0);
        iconImages[25] = decodeImage(2);
        freeResourcePack();
        mapObjectCount = 4;
        int[][] objectRows = {{0, 2, 17, 0, 7, 153}, {14, 13, 9, 0, 3, 153}, {13, 6, 11, 0, 4, 153}, {12, 9, 4, 0, 4, 153}, {-1, 0, 0, 0, 0, 0}};
        if (!stage6SceneDone && deliveriesDone < 5 && itemCounts[6] < 1) {
            objectRows[0][4] = 5;
            objectRows[0][5] = 136;
        }
        System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
        int[][] eventRows = new int[][]{{1, 0, 0, 6, 10, 1, 16, 16}, {-1, 0, 0, 0, 0, 0, 0, 0}};
        System.arraycopy(eventRows, 0, eventTable, 0, eventRows.length);
        chests[0][0] = -1;
        markerCells[0][0] = -1;
    }

    private final void unloadStage3() {
        mapTileImage = null;
        clearImageCache();
    }

    private final void loadStage3() {
        loadResource("img_m");
        mapTileImage = decodeImage(0);
        freeResourcePack();
        firstBlockingTile = 4;
        int[] spriteIds = {3, 7, 4, 11, 15, 2, 1};
        loadResource("f");
        for (int index = 0; index < spriteIds.length; index++) {
            iconImages[spriteIds[index]] = decodeImage(spriteIds[index]);
        }
        freeResourcePack();
        int[][] objectRows = {{11, 12, 15, 0, 1, 35}, {4, 5, 14, 0, 0, 44}, {7, 8, 5, 0, 2, 53}, {3, 5, 5, 0, 20, 153}, {2, 8, 15, 0, 22, 153}, {15, 13, 8, 0, 21, 153}, {1, 8, 10, 0, 24, 153}, {-1, 0, 0, 0, 0, 0}};
        if (!equip6Removed) {
            objectRows[6][4] = 23;
        }
        System.arraycopy(objectRows, 0, mapObjects, 0, objectRows.length);
        mapObjectCount = 7;
        mapObjects[mapObjectCount][0] = -1;
        int[][] eventRows = {{1, 17, 0, 3, 15, 0, 16, 48}, {1, 17, 9, 19, 7, 0, 16, 16}, {1, 0, 19, 9, 11, 0, 16, 32}};
        // Row 0 is disabled when battleStats[1][0] is 0. Otherwise its column 1 becomes 27 until
        // stage1SceneDone is set, then 28 until exitToStage15Open is set.
        if (battleStats[1][0] == 0) {
            eventRows[0][0] = 0;
        } else if (!stage1SceneDone) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 27;
        } else if (!exitToStage15Open) {
            eventRows[0][0] = 0;
            eventRows[0][1] = 28;
        }
        System.arraycopy(eventRows, 0, eventTable, 0, eventTable.length);
        chests[0][0] = -1;
        markerCells[0][0] = -1;
        if (battleStats[1][0] == 0) {
            walkerVisible = false;
        }
    }

    private final void continueStepDown() {
        // playerFrame holds direction * 4 + walk step: down 0-3, left 4-7, up 8-11, right 12-15.
        // Each call moves 4 px, so four calls cross one 16-px tile.
        playerFrame = (playerFrame + 1) % 4;
        playerY += 4;
    }

    private final void continueStepLeft() {
        playerFrame = (playerFrame + 1) % 4 + 4;
        playerX -= 4;
    }

    private final void continueStepRight() {
        playerFrame = (playerFrame + 1) % 4 + 12;
        playerX += 4;
    }

    private final void continueStepUp() {
        playerFrame = (playerFrame + 1) % 4 + 8;
        playerY -= 4;
    }

    private final void drawYesNoPrompt() {
        drawPanelFrame(0, 114, 128, 46);
        String[] labels = new String[2];
        labels[0] = "\u597d";
        labels[1] = "\u4e0d\u597d";
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(iconImages[0], 6, 130, 0);
        for (int index = 0; index < 2; index++) {
            graphics.drawString(labels[index], 42 + index * 34, 130, 0);
        }
        graphics.setClip(42 + pickValue * 34, 125, 6, 4);
        graphics.drawImage(arrowImage, 42 + pickValue * 34, 125, 0);
    }
}
