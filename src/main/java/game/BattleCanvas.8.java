package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas {

	private int selectedUnit;

	private byte[] dataBuffer;

	private boolean paused;

	private boolean attacked;

	private boolean bonusUnlocked;

	private boolean battleOver;

	private boolean autoMode2;

	private boolean hasItemV;

	private boolean hasWeapon;

	private boolean allowed;

	private boolean autoMode;

	private boolean battleEnded;

	// Set when the script should fetch its next opcode
	boolean dirty;

	public boolean soundEnabled;

	private boolean confirmed;

	private boolean finished;

	private int bonus;

	private int actionTimer;

	// Current script opcode
	int frameCount;

	private int actionType;

	private int nextState;

	private int animStartY;

	private int scrollOffset;

	private int scriptOffset;

	private int faceIndex;

	private boolean advancePending;

	private Font font;

	private Graphics graphics;

	public boolean savedGameExists;

	private int menuIndex;

	private int cursor;

	private Image[] unitImages;

	private int[][] unitStats;

	public static byte[][] mapData;

	private int[][] actorTable;

	private int mapColEnd;

	private int cameraX;

	private int attackTimer;

	private int gold;

	private int scriptTimer;

	private int[][] actionQueue;

	private int[][] enemyStats;

	private int[][] allyUnits;

	private byte[] frameBuffer;

	private int[][] bufferA;

	private int[] keyList;

	private int[][] actors;

	private int[] itemIds;

	private int savedX;

	private int savedY;

	public Sound sound = null;

	private boolean[][] visited;

	private int encounterCount;

	public static byte[] bufferData = null;

	private int[][] playerStats;

	private boolean animating;

	private int facing;

	private int[] itemCounts;

	private int direction;

	private int[] flags;

	private int playerX;

	private int playerY;

	private int battleMode;

	// Script instruction data
	private byte[] saveBuffer;

	// Read position in the script data
	int cursorX;

	private int battleFlag;

	private int currentState;

	private int infoVisible;

	private int cursorColumn;

	private int[][] doorTable;

	private int animFrame2;

	public int chapter2;

	private int animTick;

	private int chapter;

	private int[][] activeEffects;

	// Record 1 holds the settings, record 2 the saved game
	private final boolean saveGame() {
        try {
            // Opens without creating the store, so it fails and returns false unless saveSettings
            // has already created "pa" and its record 1.
            RecordStore rs = RecordStore.openRecordStore("pa", false);
            // Record layout is the field order below and a loader must read it back in exactly
            // this order. With every writeBoolean at 1 byte and writeInt at 4, the record is 854
            // bytes.
            byte[] data = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.hasWeapon);
            dos.writeBoolean(this.bonusUnlocked);
            dos.writeBoolean(this.confirmed);
            dos.writeBoolean(this.hasItemV);
            dos.writeBoolean(this.battleOver);
            dos.writeBoolean(this.autoMode2);
            dos.writeBoolean(this.autoMode);
            dos.writeBoolean(this.finished);

            // The nested loops fix the array sizes the format expects: visited 8x4, playerStats
            // 2x14, itemCounts 16, flags 8, doorTable 10x6, activeEffects 5x5, actorTable 3x8,
            // actors 4x5.
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 4; ++col) {
                    dos.writeBoolean(this.visited[row][col]);
                }
            }

            dos.writeInt(this.battleMode);
            dos.writeInt(this.chapter2);
            dos.writeInt(this.scriptTimer);
            dos.writeInt(this.chapter);
            dos.writeInt(this.encounterCount);
            dos.writeInt(this.animStartY);
            dos.writeInt(this.bonus);

            int idx;
            for (idx = 0; idx < 2; ++idx) {
                for (int col = 0; col < 14; ++col) {
                    dos.writeInt(this.playerStats[idx][col]);
                }
            }

            for (idx = 0; idx < 16; ++idx) {
                dos.writeInt(this.itemCounts[idx]);
            }

            for (idx = 0; idx < 8; ++idx) {
                dos.writeInt(this.flags[idx]);
            }

            // autoMode and autoMode2 appear a second time here, so both copies take up space in
            // the record.
            dos.writeBoolean(this.animating);
            dos.writeBoolean(this.allowed);
            dos.writeBoolean(this.autoMode);
            dos.writeBoolean(this.autoMode2);
            dos.writeBoolean(this.battleEnded);
            // dirty, frameCount and cursorX together let the script resume at the same opcode and
            // read position.
            dos.writeBoolean(this.dirty);
            dos.writeInt(this.battleFlag);
            dos.writeInt(this.frameCount);
            dos.writeInt(this.cursorX);
            // Two fixed values of 153 fill these slots regardless of the current state.
            dos.writeInt(153);
            dos.writeInt(153);
            dos.writeInt(this.playerX);
            dos.writeInt(this.playerY);
            dos.writeInt(this.facing);
            dos.writeInt(this.direction);
            dos.writeInt(this.cameraX);
            dos.writeInt(this.attackTimer);
            dos.writeInt(this.mapColEnd);
            dos.writeInt(this.gold);
            dos.writeInt(this.animFrame2);

            for (int ix = 0; ix < 10; ++ix) {
                for (int iy = 0; iy < 6; ++iy) {
                    dos.writeInt(this.doorTable[ix][iy]);
                }
            }

            for (idx = 0; idx < 5; ++idx) {
                for (int col = 0; col < 5; ++col) {
                    dos.writeInt(this.activeEffects[idx][col]);
                }
            }

            for (idx = 0; idx < 3; ++idx) {
                for (int col = 0; col < 8; ++col) {
                    dos.writeInt(this.actorTable[idx][col]);
                }
            }

            for (idx = 0; idx < 4; ++idx) {
                for (int col = 0; col < 5; ++col) {
                    dos.writeInt(this.actors[idx][col]);
                }
            }

            data = baos.toByteArray();
            baos.close();
            dos.close();
            // Overwrites the game record when both records exist; otherwise the data is appended,
            // which makes it record 2 when only the settings record is present.
            if (rs.getNumRecords() == 2) {
                rs.setRecord(2, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
            this.savedGameExists = true;
            // Any exception, including a missing store, is logged and reported as false.
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

	private final void trySaveGame() {
        // 141 and 142 are the states for a successful and a failed save.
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
            // Creates the store on first use, so this must run before saveGame can open it.
            RecordStore rs = RecordStore.openRecordStore("pa", true);
            byte[] data = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.soundEnabled);
            data = baos.toByteArray();
            baos.close();
            dos.close();
            // With no records yet, addRecord creates record 1; otherwise record 1 is overwritten.
            // Errors are ignored and the setting stays unsaved.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

	/**
	 * Draws the overlay for opcodes that span several frames: 21 shows text, 35, 38, 39 and 41
	 * show a fade.
	 */
	private final void runPendingAction() {
        switch (this.frameCount) {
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
        int flagIdx = 0;

        boolean needMore = true;
        while (needMore) {
            needMore = false;
            if (this.dirty) {
                this.dirty = false;
                this.frameCount = this.saveBuffer[this.cursorX++];
            }

            byte idx;
            int ad;
            switch (this.frameCount) {
                case 20:
                    // Operands are the first text id and a count. For example 10 and 3 show texts
                    // 10, 11 and 12.
                    this.infoVisible = this.saveBuffer[this.cursorX++];
                    this.setText(this.textFor(this.infoVisible));
                    this.cursorColumn = this.saveBuffer[this.cursorX++] + this.infoVisible;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 21:
                    this.wrapText();
                    // One text advances per confirmation; after the last one the script moves on.
                    if (this.advancePending) {
                        ++this.infoVisible;
                        this.advancePending = false;
                        if (this.infoVisible < this.cursorColumn) {
                            this.setText(this.textFor(this.infoVisible));
                        } else {
                            needMore = true;
                            this.dirty = true;
                        }
                    }
                    break;
                case 22:
                    idx = this.saveBuffer[this.cursorX++];
                    ad = this.saveBuffer[this.cursorX++];
                    // encounterCount tracks how many flags entries are nonzero, so it only grows
                    // when an entry leaves zero.
                    if (this.flags[idx] == 0) {
                        ++this.encounterCount;
                    }

                    this.flags[idx] += ad;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 23:
                    idx = this.saveBuffer[this.cursorX++];
                    ad = this.saveBuffer[this.cursorX++];
                    this.flags[idx] -= ad;
                    // Only an entry that lands exactly on zero lowers the count; one pushed below
                    // zero leaves it unchanged.
                    if (this.flags[idx] == 0) {
                        --this.encounterCount;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 24:
                    idx = this.saveBuffer[this.cursorX++];
                    ad = this.saveBuffer[this.cursorX++];
                    // animStartY counts the nonzero itemCounts entries the same way that
                    // encounterCount counts flags.
                    if (this.itemCounts[idx] == 0) {
                        ++this.animStartY;
                    }

                    this.itemCounts[idx] += ad;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 25:
                    idx = this.saveBuffer[this.cursorX++];
                    ad = this.saveBuffer[this.cursorX++];
                    this.itemCounts[idx] -= ad;
                    // Removing any amount of item 6 also sets battleOver and writes 24 into
                    // doorTable[6][4].
                    if (idx == 6) {
                        this.battleOver = true;
                        this.doorTable[6][4] = 24;
                    }

                    if (this.itemCounts[idx] == 0) {
                        --this.animStartY;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 26:
                    ++this.playerStats[0][4];
                    needMore = true;
                    this.dirty = true;
                    break;
                case 27:
                    --this.playerStats[0][4];
                    needMore = true;
                    this.dirty = true;
                    break;
                // Hands control to state 153 and fetches the next opcode on a later call.
                case 28:
                    this.currentState = 153;
                    this.nextState = 153;
                    this.battleFlag = 2;
                    this.dirty = true;
                    break;
                case 29:
                    this.currentState = 0;
                    this.nextState = 0;
                    this.battleFlag = 4;
                    this.dirty = true;
                    break;
                case 30:
                    // A slot counts as free when its column 2 is zero or less; the five operands
                    // fill the first free slot.
                    for (idx = 0; idx < 5; ++idx) {
                        if (this.activeEffects[idx][2] > 0) {
                            continue;
                        }

                        for (ix = 0; ix < 5; ++ix) {
                            this.activeEffects[idx][ix] = this.saveBuffer[this.cursorX++];
                        }
                        break;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 31:
                    // Searches only slots whose column 1 is nonzero for an exact match of the five
                    // operand bytes. The first match is removed by shifting later slots up and
                    // clearing slot 4. The operands are skipped whether or not a match is found.
                    for (idx = 0; idx < 5 && this.activeEffects[idx][1] != 0; ++idx) {
                        for (ix = 0; ix < 5 && this.activeEffects[idx][ix] == this.saveBuffer[this.cursorX + ix]; ++ix) {
                        }

                        if (ix == 5) {
                            while (idx < 4) {
                                for (iy = 0; iy < 5; ++iy) {
                                    this.activeEffects[idx][iy] = this.activeEffects[idx + 1][iy];
                                }

                                ++idx;
                            }

                            this.activeEffects[4][1] = 0;
                        }
                    }

                    this.cursorX += 5;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 32:
                    // Steps the camera toward the player's tile by one keyList delta per call; -1
                    // means it has arrived. Tile = (pixel + 192) / 16, so pixel 0 is tile 12.
                    if ((ad = this.getMoveDirection(this.cameraX, this.attackTimer, (this.playerX + 320 - 128) / 16,
                            (this.playerY + 320 - 128) / 16)) != -1) {
                        this.cameraX = this.cameraX + this.keyList[0];
                        this.attackTimer = this.attackTimer + this.keyList[1];
                        this.mapColEnd = ad;
                    } else {
                        this.autoMode = false;
                        needMore = true;
                        this.dirty = true;
                    }
                    break;
                case 33:
                    // The target tile bytes are peeked, not consumed, until arrival, so the same
                    // operands are reused on every call.
                    if ((ad = this.getMoveDirection(this.cameraX, this.attackTimer, this.saveBuffer[this.cursorX],
                            this.saveBuffer[this.cursorX + 1])) != -1) {
                        this.cameraX = this.cameraX + this.keyList[0];
                        this.attackTimer = this.attackTimer + this.keyList[1];
                        this.mapColEnd = ad;
                    } else {
                        this.cursorX += 2;
                        needMore = true;
                        this.dirty = true;
                    }
                    break;
                case 34:
                    this.cameraX = this.playerX;
                    // The camera sits 12 px above playerY, the same offset opcode 41 applies.
                    this.attackTimer = this.playerY - 12;
                    this.autoMode = true;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 35:
                    if (this.isActionDone()) {
                        needMore = true;
                        this.dirty = true;
                    } else if (this.actionTimer == 7) {
                        idx = this.saveBuffer[this.cursorX++];
                        ad = this.saveBuffer[this.cursorX++];
                        this.scriptTimer = idx << 16 | ad;
                        this.runSceneActions(3, 3);
                        this.setPlayerStartFromTable();
                        this.animating = false;
                        this.setShake(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    }
                    break;
                case 38:
                    // actionTimer starts the fade at 0 and is reset to 0 when the fade ends, so
                    // the next timed opcode starts counting from scratch.
                    if (this.actionTimer == 0) {
                        this.resetFadeIn();
                    }

                    ++this.actionTimer;
                    if (this.stepFadeOut()) {
                        needMore = true;
                        this.dirty = true;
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
                        this.dirty = true;
                        this.actionTimer = 0;
                    }
                    break;
                case 40:
                    this.battleFlag = 4;
                    this.battleMode = 4;
                    this.useItem(this.saveBuffer[this.cursorX++], -1);
                    this.runSceneActions(3, 4);
                    this.dirty = true;
                    break;
                case 41:
                    if (this.isActionDone()) {
                        needMore = true;
                        this.dirty = true;
                    } else if (this.actionTimer == 7) {
                        // Teleport operands are a map id (shifted left 16), tile x, tile y and
                        // direction. Pixel = tile * 16 - 192, so tile 12 is 0; y is lifted a
                        // further 12 px.
                        this.scriptTimer = this.saveBuffer[this.cursorX++] << 16;
                        this.runSceneActions(3, 3);
                        this.animating = false;
                        this.playerX = this.saveBuffer[this.cursorX++] * 16 - 320 + 128;
                        this.playerY = this.saveBuffer[this.cursorX++] * 16 - 320 + 128 - 12;
                        this.direction = this.saveBuffer[this.cursorX++];
                        // facing is direction / 4, so direction 9 gives facing 2.
                        this.facing = this.direction / 4;
                        // savedX and savedY record the arrival point.
                        this.savedX = this.playerX;
                        this.savedY = this.playerY;
                        this.setShake(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    }
                    break;
                case 42:
                    needMore = true;
                    this.dirty = true;
                    break;
                case 43:
                    idx = this.saveBuffer[this.cursorX++];
                    if (idx == 0) {
                        this.hasWeapon = true;
                    } else if (idx == 1) {
                        this.hasItemV = true;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 44:
                    this.allowed = false;
                    // Opcode 44 removes the second party member by zeroing its column 0. Opcode 45
                    // restores it by rebuilding its stats from the level in column 9.
                    this.playerStats[1][0] = 0;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 45:
                    this.allowed = true;
                    this.initEntityStats(1, this.playerStats[1][9]);
                    needMore = true;
                    this.dirty = true;
                    break;
                case 46:
                    idx = this.saveBuffer[this.cursorX++];

                    for (ix = 0; ix < 3; ++ix) {
                        // Sets column 0 to 1 on every actorTable row whose column 4 matches the
                        // operand.
                        if (this.actorTable[ix][4] == idx) {
                            this.actorTable[ix][0] = 1;
                        }
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 47:
                    this.confirmed = true;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 48:
                    // Like opcode 33 but moves the player, and also updates direction and the view
                    // each step.
                    if ((ad = this.getMoveDirection(this.playerX, this.playerY, this.saveBuffer[this.cursorX],
                            this.saveBuffer[this.cursorX + 1])) != -1) {
                        this.playerX = this.playerX + this.keyList[0];
                        this.playerY = this.playerY + this.keyList[1];
                        this.direction = ad;
                        this.setShake(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                    } else {
                        this.cursorX += 2;
                        needMore = true;
                        this.dirty = true;
                    }
                    break;
                case 49:
                    // A slot with column 0 equal to -1 is free; the operands are an id, tile x,
                    // tile y and two more values.
                    for (idx = 0; idx < 4; ++idx) {
                        if (this.actors[idx][0] != -1) {
                            continue;
                        }

                        this.actors[idx][0] = this.saveBuffer[this.cursorX++];
                        this.actors[idx][1] = this.saveBuffer[this.cursorX++] * 16 - 320 + 128;
                        this.actors[idx][2] = this.saveBuffer[this.cursorX++] * 16 - 320 + 128;
                        this.actors[idx][3] = this.saveBuffer[this.cursorX++];
                        this.actors[idx][4] = this.saveBuffer[this.cursorX++];
                        break;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 50:
                    for (idx = 0; idx < 4; ++idx) {
                        // Removing an actor shifts the later slots up so the used ones stay
                        // packed, then marks slot 3 free with -1. The id operand is consumed
                        // whether or not it matches.
                        if (this.actors[idx][0] == this.saveBuffer[this.cursorX]) {
                            ix = idx;

                            while (ix < 4) {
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

                    ++this.cursorX;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 51:
                    // A queue entry is free when its column 1 is 0; at most two entries exist.
                    for (idx = 0; idx < 2; ++idx) {
                        if (this.actionQueue[idx][1] != 0) {
                            continue;
                        }

                        this.actionQueue[idx][0] = this.saveBuffer[this.cursorX++];
                        this.actionQueue[idx][1] = this.saveBuffer[this.cursorX++];
                        this.actionQueue[idx][2] = this.saveBuffer[this.cursorX++];
                        this.actionQueue[idx][3] = this.saveBuffer[this.cursorX++];
                        break;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 52:
                    this.cameraX = this.saveBuffer[this.cursorX++] * 16 - 320 + 128;
                    this.attackTimer = this.saveBuffer[this.cursorX++] * 16 - 320 + 128;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 53:
                    // Operand 0 slides the player, anything else slides the camera. The mover is
                    // pinned to x 80 and moves down 10 px per call; the operand is consumed only
                    // once y passes 128.
                    if (this.saveBuffer[this.cursorX] == 0) {
                        this.playerX = 80;
                        this.playerY += 10;
                        this.setShake(this.playerX, this.playerY);
                        this.setViewBounds(this.playerX, this.playerY);
                        if (this.playerY > 128) {
                            needMore = true;
                            this.dirty = true;
                            ++this.cursorX;
                        }
                    } else {
                        this.cameraX = 80;
                        this.attackTimer += 10;
                        this.setShake(this.cameraX, this.attackTimer);
                        this.setViewBounds(this.cameraX, this.attackTimer);
                        if (this.attackTimer > 128) {
                            needMore = true;
                            this.dirty = true;
                            ++this.cursorX;
                        }
                    }
                    break;
                case 54:
                    idx = this.saveBuffer[this.cursorX++];
                    if (idx == 0) {
                        this.autoMode2 = false;
                    } else if (idx == 1) {
                        this.autoMode = false;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 55:
                    idx = this.saveBuffer[this.cursorX++];
                    if (idx == 0) {
                        this.autoMode2 = true;
                    } else if (idx == 1) {
                        this.autoMode = true;
                    }

                    needMore = true;
                    this.dirty = true;
                    break;
                case 56:
                    ad = this.saveBuffer[this.cursorX++];

                    // Finds the actor whose id matches the first operand and sets its column 4 to
                    // the second.
                    for (flagIdx = 0; flagIdx < 4 && this.actors[flagIdx][0] != ad; ++flagIdx) {
                    }

                    this.actors[flagIdx][4] = this.saveBuffer[this.cursorX++];
                    this.setShake(this.actors[flagIdx][1], this.actors[flagIdx][2]);
                    this.setViewBounds(this.actors[flagIdx][1], this.actors[flagIdx][2]);
                    this.dirty = true;
                    break;
                case 57:
                    this.battleEnded = true;
                    needMore = true;
                    this.dirty = true;
                    break;
                case 58:
                    this.battleMode = 5;
                    this.runSceneActions(3, 5);
            }
        }

    }

	private final void loadScript() {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/sc.out"));

        try {
            // The first signed short gives the script length, so a script holds at most 32767
            // bytes. On a read error saveBuffer keeps its old value.
            this.saveBuffer = new byte[dis.readShort()];
            dis.readFully(this.saveBuffer);
        } catch (Exception e) {
        }

    }

	private final String textFor(int id) {
        return this.readResourceString("tlk", id);
    }

	private final void drawSelectedSprite() {
        this.graphics.setClip(0, 0, 128, 128);
        this.loadFrame(this.enemyStats[this.actionType][3], this.enemyStats[this.actionType][2]);
        // frameBuffer[5] holds the frame height loaded by loadFrame and is used to lift the
        // sprite. The sprite bobs 2 px on odd ticks.
        this.graphics.drawImage(this.unitImages[15], this.enemyStats[this.actionType][0] - 3,
                this.enemyStats[this.actionType][1] - this.frameBuffer[5] / 2 - 14 - this.animTick % 2 * 2, 0);
    }

	private final void drawStatusPanel() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(13149293);
        this.graphics.fillRect(8, 8, 112, 114);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(8, 8, 112, 114);
        String[] m = new String[]{"\u695a\u8273\u6f6e  lv  ", "\u4f55\u96e8\u99a8  lv  "};
        // Level is stored from 0 and shown from 1.
        this.graphics.drawString(new StringBuffer().append(m[this.actionType])
                .append(this.playerStats[this.actionType][9] + 1).toString(), 10, 10, 0);
        this.graphics.drawString("\u5185\u529b", 10, 24, 0);
        this.graphics.drawString(new StringBuffer()
                .append(this.playerStats[this.actionType][1]).append(" / ")
                .append(this.playerStats[this.actionType][7]).toString(), 58, 22,
                0);

        // The row count comes from playerStats[selectedUnit][4], the value opcodes 26 and 27 raise
        // and lower for unit 0. Rows are 14 px apart from y 38.
        while (index < this.playerStats[this.selectedUnit][4]) {
            this.graphics.drawString(this.getHintString(this.actionType, index), 40,
                    38 + index * 14, 0);
            ++index;
        }

        this.graphics.drawRect(19, 38 + this.bufferA[this.selectedUnit][0] * 14 - 1, 90, 14);
        this.drawStatusBar(48, 30, 1, this.playerStats[this.actionType][1], this.playerStats[this.actionType][7], 50, 6);
    }

	private final void drawSideSprites() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        // Column 2 chooses the enemy side (0) or the ally side. Column 1 chooses one sprite (0) or
        // every sprite still alive.
        if (this.unitStats[this.selectedUnit][2] == 0) {
            if (this.unitStats[this.selectedUnit][1] == 0) {
                this.drawSelectedSprite();
            } else {
                for (index = 0; index < 2; ++index) {
                    if (this.enemyStats[index][4] >= 1) {
                        this.loadFrame(this.enemyStats[index][3], this.enemyStats[index][2]);
                        this.graphics.drawImage(this.unitImages[15],
                                this.enemyStats[index][0] - 3, this.enemyStats[index][1] - this.frameBuffer[5] / 2 - 14
                                        - this.animTick % 2 * 2, 0);
                    }
                }
            }
        } else if (this.unitStats[this.selectedUnit][1] == 0) {
            this.loadFrame(10 + this.actionType, this.enemyStats[this.actionType][2]);
            this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.actionType][0] - 3,
                    this.allyUnits[this.actionType][1] - this.frameBuffer[5] / 2 - 14 - this.animTick % 2 * 2, 0);
        } else {
            for (index = 0; index < 2; ++index) {
                if (this.playerStats[index][0] >= 1) {
                    this.loadFrame(10 + index, this.enemyStats[index][2]);
                    this.graphics.drawImage(this.unitImages[15], this.allyUnits[index][0] - 3,
                            this.allyUnits[index][1] - this.frameBuffer[5] / 2 - 14 - this.animTick % 2 * 2, 0);
                }
            }
        }

    }

	private final void drawActionMenu() {
        int zx = 56;
        int zy = 16;
        this.graphics.setClip(0, 0, 128, 128);
        this.loadFrame(10 + this.selectedUnit, this.allyUnits[this.selectedUnit][2]);
        this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.selectedUnit][0] - 2,
                this.allyUnits[this.selectedUnit][1] - this.frameBuffer[5] / 2 - 16 - this.animTick % 2 * 2, 0);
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
        // The cursor sits above whichever of the four circles matches menuIndex and bobs by
        // animTick % 3.
        switch (this.menuIndex) {
            case 0:
                zx = 78;
                zy = 12;
                break;
            case 1:
                zx = 61;
                zy = 29;
                break;
            case 2:
                zx = 95;
                zy = 29;
                break;
            case 3:
                zx = 78;
                zy = 46;
        }

        this.graphics.drawImage(this.unitImages[15], zx, zy - this.animTick % 3, 0);
    }

	private final void drawItemMenu() {
        int index = 0;
        this.graphics.setClip(0, 0, 128, 128);
        this.graphics.setColor(13149293);
        this.graphics.fillRect(8, 8, 112, 114);
        this.graphics.setColor(2359308);
        this.graphics.drawRect(8, 8, 112, 114);
        // encounterCount is the number of nonzero flags entries, so zero means there is nothing to
        // list.
        if (this.encounterCount == 0) {
            this.graphics.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 10, 10, 0);
            return;
        }

        // Items are shown in pages of four and -1 ends the list. For example cursor 6 shows the
        // page from index 4 and highlights row 2 at y 47.
        while (index < 4 && this.itemIds[this.cursor / 4 * 4 + index] != -1) {
            this.graphics.drawString(this.getNameString(this.itemIds[this.cursor / 4 * 4 + index]), 12,
                    8 + index * 16 + 8, 0);
            this.graphics.drawString(new StringBuffer()
                    .append(this.flags[this.itemIds[this.cursor / 4 * 4 + index]]).append("").toString(), 100,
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
        // Same placement as drawSelectedSprite, but the sprite does not bob.
        this.loadFrame(10 + this.actionType, this.allyUnits[this.actionType][2]);
        this.graphics.drawImage(this.unitImages[15], this.allyUnits[this.actionType][0] - 3,
                this.allyUnits[this.actionType][1] - this.frameBuffer[5] / 2 - 14, 0);
    }
}
