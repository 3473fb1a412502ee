package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: script interpreter and rendering.
 */
public final class GameScreen extends FullCanvas implements PlayerListener {

    private int frameCount;
    private boolean paused;
    private boolean ended;
    private boolean showDialog;
    private boolean paused2;
    private boolean armorEquipped;
    private boolean cursorVisible;
    private boolean dirty2;
    private boolean flashing;
    private boolean chasing;
    private boolean scriptStopped;
    boolean dirty;
    public boolean soundOn_TMP;
    private boolean cutscene;
    private int fadeStep;
    int gold2;
    private int scrollX;
    private int scrollY;
    private int drawOffsetX;
    private int drawOffsetY;
    private int dialogCharIndex;
    private int nextState;
    /** Number of inventory slots holding a non-zero amount. */
    private int heldItemKinds;
    private boolean pendingReset;
    private Graphics graphics;
    private Image[] icons;
    private Image cursorImage;
    private Image iconSheet;
    public static byte[][] dataBlocks;
    private int[][] eventRuns;
    private int comboCount;
    private int attackValue;
    private int agility;
    private int actorFlags;
    private int[][] actorStats;
    private int[] script2;
    private int[][] monsterTable;
    private int startX;
    private int startY;
    public Player player;
    private int worldSubState;
    public static byte[] dataBlock = null;
    private int[][] battleStats;
    private boolean visible;
    private int facingRow;
    private int[] inventory;
    private int facing;
    private int[] switches;
    private int playerX;
    private int playerY;
    private int battleMode;
    private short[] script;
    int animFrame3;
    private int battleFlag;
    private int menuState;
    private int coins3;
    private int coins2;
    private int coins;
    private int[][] battleTable;
    private int[][] eventTable;
    private int fadeTimer;

    /**
     * Stores the sound setting as the only record of the store "pa". It is one byte, written by
     * writeBoolean.
     */
    private void saveSettings() {
        // Failures while saving are ignored.
        try {
            RecordStore rs = RecordStore.openRecordStore("pa", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( bos );

            dos.writeBoolean( soundOn_TMP );

            byte[] array = bos.toByteArray();
            bos.close();
            dos.close();

            // Record 1 is the one added by the first save, so later saves overwrite it instead of
            // adding more records.
            if ( rs.getNumRecords() != 0 ) {
                rs.setRecord( 1, array, 0, array.length );
            } else {
                rs.addRecord( array, 0, array.length );
            }

            rs.closeRecordStore();
        } catch ( Exception e ) {
        }
    }

    /**
     * Draws what the current script command needs on top of the scene. Only command 21 and the
     * fade commands draw anything.
     */
    private final void drawOverlay() {
        switch ( gold2 ) {
            default: {
                break;
            }
            case 21: {
                drawMessage();

                // coins3 comes from getTableValue. Below 100 it indexes icons, 100 draws the icon
                // sheet, 101 the cursor image, and any larger value, such as 255, draws no icon.
                if ( coins3 < 100 ) {
                    // The clip is reset to the whole 128x160 screen so that a clip left by earlier
                    // drawing does not cut the icon.
                    graphics.setClip( 0, 0, 128, 160 );
                    graphics.drawImage( this.icons[coins3], 6, 130, 0 );
                    return;
                } else if ( coins3 < 101 ) {
                    // The clip keeps the sheet to a 16x28 area at 6,130, so only its top-left part
                    // shows.
                    graphics.setClip( 6, 130, 16, 28 );
                    graphics.drawImage( this.iconSheet, 6, 130, 0 );
                    return;
                } else if ( coins3 < 102 ) {
                    graphics.setClip( 6, 130, 16, 24 );
                    graphics.drawImage( this.cursorImage, 6, 130, 0 );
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
     * dirty, so the next opcode is fetched. Setting continueProcessing as well runs that opcode in
     * the same call. A command that leaves dirty false stays in gold2 and runs again on the next
     * call; this is how waits, moves and fades span frames.
     */
    private final void runScript() {
        boolean continueProcessing = true;
        int itemIdx = 0;

        while ( continueProcessing ) {
            continueProcessing = false;

            /* The previous command finished, so fetch the next one. */
            if ( dirty ) {
                dirty = false;
                // gold2 holds the opcode, and animFrame3 now points at its first argument.
                gold2 = script[animFrame3++];
            }

            switch ( gold2 ) {
                default: {
                    break;
                }
                case 20: {
                    /* 20: <first line> <line count> */

                    coins2 = script[animFrame3++];
                    coins3 = getTableValue( coins2 );
                    setMessage( getLine( coins2 ) );

                    // coins is the line after the last one shown. With first line 5 and count 3,
                    // lines 5, 6 and 7 show and coins is 8.
                    coins = script[animFrame3++] + coins2;
                    continueProcessing = true;
                    dirty = true;

                    break;
                }
                case 21: {
                    /* 21: Wait for press. */

                    wrapText();

                    // Until pendingReset is set, this command stays current and the same line
                    // remains shown.
                    if ( pendingReset ) {
                        coins2++;
                        pendingReset = false;

                        if ( ( coins2 < coins ) ) {
                            /* Show the next line. */
                            coins3 = getTableValue( coins2 );
                            setMessage( getLine( coins2 ) );
                        } else {
                            /* Dialog ended. */
                            continueProcessing = true;
                            dirty = true;
                        }
                    }

                    break;
                }
                case 22: {
                    /* 22: add <value> to switch <id> */

                    int ID = script[animFrame3++];
                    int val = script[animFrame3++];
                    // worldSubState is counted up when a switch leaves zero and down in case 23
                    // when one returns to zero, so adds and subtracts must balance.
                    if ( switches[ID] == 0 ) {
                        worldSubState++;
                    }
                    switches[ID] += val;

                    continueProcessing = true;
                    dirty = true;

                    break;
                }
                case 23: {
                    /* 23: subtract <value> from switch <id> */

                    int ID = script[animFrame3++];
                    int val = script[animFrame3++];
                    switches[ID] -= val;
                    if ( switches[ID] == 0 ) {
                        worldSubState--;
                    }

                    continueProcessing = true;
                    dirty = true;

                    break;
                }
                case 24: {
                    /* 24: add <amount> of item <id> */

                    int ID = script[animFrame3++];
                    int val = script[animFrame3++];
                    // The check comes before the add, so only a slot raised from zero counts as a
                    // new kind.
                    if ( inventory[ID] == 0 ) {
                        heldItemKinds++;
                    }
                    inventory[ID] += val;

                    continueProcessing = true;
                    dirty = true;

                    break;
                }
                case 25: {
                    /* 25: remove <amount> of item <id> */

                    int ID = script[animFrame3++];
                    int val = script[animFrame3++];
                    inventory[ID] -= val;
                    // Removing item 6 also sets paused2 and writes 24 into battleTable[6][4],
                    // whatever amount remains.
                    if ( ID == 6 ) {
                        paused2 = true;
                        battleTable[6][4] = 24;
                    }
                    if ( inventory[ID] == 0 ) {
                        heldItemKinds--;
                    }

                    continueProcessing = true;
                    dirty = true;

                    break;
                }
                case 26: {
                    battleStats[0][4]++;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 27: {
                    battleStats[0][4]--;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                // This sets dirty without continueProcessing, so the next command is fetched only
                // on the next call.
                case 28: {
                    menuState = 153;
                    nextState = 153;
                    battleFlag = 2;

                    dirty = true;
                    break;
                }
                case 29: {
                    menuState = 0;
                    nextState = 0;
                    battleFlag = 4;

                    dirty = true;
                    break;
                }
                case 30: {
                    /* 30: store five values in the first free event row */

                    insert:
                    for ( int i = 0; i < 5; i++ ) {
                        // A row whose column 2 is zero or less is free, and the five values go
                        // into the first such row.
                        if ( eventTable[i][2] > 0 ) {
                            continue;
                        }

                        for ( int j = 0; j < 5; j++ ) {
                            eventTable[i][j] = script[animFrame3++];
                        }

                        break insert;
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 31: {
                    /*
                     * 31: remove the event row matching the five script values
                     * and shift the following rows up.
                     */
                    remove:
                    for ( int i = 0; i < 5; i++ ) {
                        // Used rows are kept at the top, so the first row with column 1 zero ends
                        // the search.
                        if ( eventTable[i][1] == 0 ) {
                            break;
                        }

                        for ( int j = 0; j < 5; j++ ) {
                            // The values are read at animFrame3 + j without advancing. The step
                            // after the loop skips all five whether or not a row matched.
                            if ( eventTable[i][j] != script[animFrame3 + j] ) {
                                break;
                            } else if ( j == 4 ) {
                                // All five values matched.
                                for ( int k = i; k < 4; k++ ) {
                                    for ( int l = 0; l < 5; l++ ) {
                                        eventTable[k][l] = eventTable[k + 1][l];
                                    }
                                }
                                eventTable[4][1] = 0;
                                break remove;
                            }
                        }
                    }
                    animFrame3 += 5;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 32: {
                    /* 32: move towards the player's tile */

                    int dir = chaseDirection( attackValue, agility, ( playerX + 320 - 128 ) / 16, ( playerY + 320 - 160 ) / 16 );
                    // chaseDirection gives -1 on arrival. Until then one step from script2 is
                    // added each call and the command repeats.
                    if ( dir != -1 ) {
                        attackValue += script2[0];
                        agility += script2[1];
                        comboCount = dir;
                    } else {
                        chasing = false;
                        continueProcessing = true;
                        dirty = true;
                    }

                    break;
                }
                case 33: {
                    /* 33: move towards tile <x> <y> */

                    int dir = chaseDirection( attackValue, agility, script[animFrame3], script[animFrame3 + 1] );
                    boolean updated2 = dir != -1;
                    if ( updated2 ) {
                        attackValue += script2[0];
                        agility += script2[1];
                        comboCount = dir;
                    } else {
                        animFrame3 += 2;
                        continueProcessing = true;
                        dirty = true;
                    }

                    break;
                }
                case 34: {
                    attackValue = this.playerX;
                    agility = this.playerY - 12;
                    chasing = true;
                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 35: {
                    /* 35: <flags high> <flags low>, applied at fade step 7 */

                    if ( stepFadeCycle() ) {
                        continueProcessing = true;
                        dirty = true;
                        break;
                    }

                    // Arguments are read only at fade step 7. That step must be reached exactly
                    // once per cycle, or the script position drifts.
                    if ( fadeStep == 7 ) {
                        // Java evaluates operands left to right, so the high half is read first.
                        // The low value must not be negative, because a negative short
                        // sign-extends and would overwrite the high half in the OR.
                        actorFlags = ( script[animFrame3++] << 16 ) | script[animFrame3++];

                        runStateHandlers( 3, 3 );
                        setHeroFromEvent();
                        visible = false;

                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    }
                    break;
                }
                case 38: {
                    // fadeStep 0 marks a new fade. Setting it back to 0 when the fade ends lets
                    // the next fade start from the beginning.
                    if ( fadeStep == 0 ) {
                        initFade();
                    }

                    fadeStep++;

                    if ( fadeOutStep() ) {
                        fadeStep = 0;

                        continueProcessing = true;
                        dirty = true;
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
                        dirty = true;
                    }
                    break;
                }
                case 40: {
                    /* 40: <action> */

                    battleFlag = 4;
                    battleMode = 4;
                    // This sets dirty without continueProcessing, so the next command is fetched
                    // on the next call.
                    itemIdx = script[animFrame3++];
                    handleAction( itemIdx, -1 );
                    runStateHandlers( 3, 4 );

                    dirty = true;
                    break;
                }
                case 41: {
                    /* 41: <flags> <x> <y> <facing>, applied at fade step 7 */

                    if ( stepFadeCycle() ) {
                        continueProcessing = true;
                        dirty = true;
                        break;
                    }

                    if ( fadeStep == 7 ) {
                        actorFlags = ( script[animFrame3++] << 16 );

                        runStateHandlers( 3, 3 );
                        visible = false;

                        // Tile coordinates to screen coordinates.
                        this.playerX = ( ( script[animFrame3++] * 16 ) - 320 ) + 128;
                        this.playerY = ( ( ( script[animFrame3++] ) * 16 ) - 320 ) + 160 - 12;
                        facing = script[animFrame3++];
                        // facingRow is facing divided by 4, so facings 0 to 3 give row 0.
                        facingRow = ( facing / 4 );
                        startX = this.playerX;
                        startY = this.playerY;

                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    }
                    break;
                }
                case 42: {
                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 43: {
                    /* 43: <choice> */

                    switch ( script[animFrame3++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            dirty2 = true;
                            break;
                        }
                        case 1: {
                            cursorVisible = true;
                            break;
                        }
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 44: {
                    flashing = false;
                    battleStats[1][0] = 0;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 45: {
                    flashing = true;
                    initMonsterStats( 1, battleStats[1][9] );

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 46: {
                    /* 46: <id> */

                    itemIdx = script[animFrame3++];

                    for ( int i = 0; i < 3; i++ ) {
                        // Every run whose column 4 equals the id is marked, not just the first.
                        if ( eventRuns[i][4] == itemIdx ) {
                            eventRuns[i][0] = 1;
                        }
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 47: {
                    cutscene = true;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 48: {
                    /* 48: move the player towards tile <x> <y> */

                    int dir = chaseDirection( playerX, playerY, script[animFrame3], script[animFrame3 + 1] );
                    boolean moved = dir != -1;
                    if ( moved ) {
                        playerX += script2[0];
                        playerY += script2[1];
                        facing = dir;
                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                    } else {
                        animFrame3 += 2;
                        continueProcessing = true;
                        dirty = true;
                    }

                    break;
                }
                case 49: {
                    /* 49: +<monster> <x> <y> <value> <move_mode> */

                    insert:
                    for ( int i = 0; i < 4; i++ ) {
                        // A -1 in column 0 marks a free monster slot, so at most four monsters are
                        // held.
                        if ( monsterTable[i][0] != -1 ) {
                            continue;
                        }

                        monsterTable[i][0] = script[animFrame3++];
                        // This uses the same tile mapping as case 52, without the 12 pixel shift
                        // used for the player.
                        monsterTable[i][1] = ( ( script[animFrame3++] * 16 ) - 320 ) + 128;
                        monsterTable[i][2] = ( ( script[animFrame3++] * 16 ) - 320 ) + 160;
                        monsterTable[i][3] = script[animFrame3++];
                        monsterTable[i][4] = script[animFrame3++];

                        break;

                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 50: {
                    /* 50: -<monster> */

                    itemIdx = script[animFrame3];

                    for ( int i = 0; i < 4; i++ ) {
                        if ( monsterTable[i][0] == itemIdx ) {
                            // Each row from the match on is replaced by the one below it until a
                            // free row has been copied. This reads up to monsterTable[4], so the
                            // table needs a fifth row.
                            for ( int j = i; j < 4; j++ ) {

                                for ( int k = 0; k < 5; k++ ) {
                                    monsterTable[j][k] = monsterTable[j + 1][k];
                                }

                                if ( monsterTable[j + 1][0] == -1 ) {
                                    break;
                                }
                            }

                            // After a removal, the last of the four slots is always marked free.
                            monsterTable[3][0] = -1;
                            break;
                        }
                    }

                    // The id was only peeked, so it is skipped here whether or not a monster was
                    // removed.
                    animFrame3++;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 51: {
                    /* 51: four values into the first free actor row */

                    insert2:
                    for ( int i = 0; i < 2; i++ ) {
                        // A row whose column 1 is non-zero is taken. Only two actor rows are
                        // searched.
                        if ( actorStats[i][1] != 0 ) {
                            continue;
                        }

                        actorStats[i][0] = script[animFrame3++];
                        actorStats[i][1] = script[animFrame3++];
                        actorStats[i][2] = script[animFrame3++];
                        actorStats[i][3] = script[animFrame3++];

                        break insert2;
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 52: {
                    /* 52: <x> <y> in tiles */

                    attackValue = ( ( script[animFrame3++] * 16 ) - 320 ) + 128;
                    agility = ( ( script[animFrame3++] * 16 ) - 320 ) + 160;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 53: {
                    /* 53: <target>, moves down until off screen */

                    itemIdx = script[animFrame3];

                    // Target 0 moves the player, and any other value moves the position held in
                    // attackValue and agility. Each call moves 10 pixels down with x fixed at 80.
                    // The argument is consumed once y passes 160.
                    if ( itemIdx == 0 ) {
                        playerX = 80;
                        playerY += 10;
                        computeScrollOffset( playerX, playerY );
                        centerCamera( playerX, playerY );
                        if ( playerY > ( 160 ) + 0 ) {
                            animFrame3++;
                            continueProcessing = true;
                            dirty = true;
                        }
                    } else {
                        attackValue = 80;
                        agility += 10;
                        computeScrollOffset( attackValue, agility );
                        centerCamera( attackValue, agility );
                        if ( agility > ( 160 ) + 0 ) {
                            animFrame3++;
                            continueProcessing = true;
                            dirty = true;
                        }
                    }

                    break;
                }
                case 54: {
                    /* 54: <which> off */

                    switch ( script[animFrame3++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            armorEquipped = false;
                            break;
                        }
                        case 1: {
                            chasing = false;
                            break;
                        }
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 55: {
                    /* 55: <which> on */

                    switch ( script[animFrame3++] ) {
                        default: {
                            break;
                        }
                        case 0: {
                            armorEquipped = true;
                            break;
                        }
                        case 1: {
                            chasing = true;
                            break;
                        }
                    }

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 56: {
                    /* 56: <monster> <move_mode> */

                    int j = 0;
                    itemIdx = script[animFrame3++];
                    for ( ; j < 4; j++ ) {
                        if ( monsterTable[j][0] == itemIdx ) {
                            break;
                        }
                    }

                    // The camera is centred on the monster. Because dirty is set without
                    // continueProcessing, the next command is fetched on the next call.
                    monsterTable[j][4] = script[animFrame3++];

                    computeScrollOffset( monsterTable[j][1], monsterTable[j][2] );
                    centerCamera( monsterTable[j][1], monsterTable[j][2] );

                    dirty = true;
                    break;
                }
                case 57: {
                    scriptStopped = true;

                    continueProcessing = true;
                    dirty = true;
                    break;
                }
                case 58: {
                    // This sets neither dirty nor continueProcessing, so command 58 stays current
                    // and runs again each call until dirty is set elsewhere.
                    battleMode = 5;
                    runStateHandlers( 3, 5 );
                    break;
                }
            }
        }

    }

    /**
     * Returns the icon code that drawOverlay shows for dialog line rowIndex. Below 100 is an icon
     * index, 100 or 101 a whole image, 255 no icon. The array is rebuilt on every call, and an
     * index past its end throws ArrayIndexOutOfBoundsException.
     */
    private static int getTableValue(int rowIndex) {
        int[] arr2;
        arr2 = new int[]{12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 12, 100, 100, 101, 100,
                101, 100, 101, 100, 101, 100, 101, 101, 8, 101, 101, 255, 100, 101, 6, 101, 6, 100, 101, 100, 101, 100,
                101, 6, 100, 100, 11, 6, 100, 11, 100, 11, 11, 6, 100, 6, 100, 1, 100, 1, 100, 1, 100, 1, 100, 1, 100,
                1, 100, 1, 100, 1, 100, 1, 100, 1, 1, 100, 1, 100, 1, 100, 1, 100, 1, 100, 100, 11, 6, 101, 101, 6, 100,
                101, 6, 100, 11, 101, 6, 11, 100, 101, 100, 101, 100, 100, 101, 100, 6, 100, 6, 100, 101, 100, 101, 100,
                101, 100, 6, 100, 101, 100, 255, 255, 100, 12, 100, 101, 100, 101, 100, 6, 100, 6, 101, 6, 100, 6, 100,
                6, 6, 100, 6, 100, 101, 6, 100, 100, 101, 6, 100, 6, 101, 6, 100, 10, 100, 10, 100, 10, 100, 9, 100, 9,
                100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 9, 100, 10,
                9, 100, 255, 101, 101, 255, 100, 101, 255, 100, 101, 101, 100, 255, 100, 255, 100, 255, 100, 255, 100,
                101, 255, 100, 255, 100, 255, 101, 101, 100, 255, 100, 255, 255, 100};
        return arr2[ rowIndex ];
    }
}
