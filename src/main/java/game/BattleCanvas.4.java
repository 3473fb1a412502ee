package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas {
	private int frameCounter;
	private int scrollPos;
	private byte[] saveData;
	private boolean paused;
	private boolean keyLocked;
	private boolean dialogActive;
	private boolean hasWeapon;
	private boolean autoMode;
	boolean running;
	public boolean soundEnabled;
	private boolean finished;
	private int blockThreshold;
	private int bonus;
	private int actionTimer;
	int loadStep;
	private int actionType;
	private int nextState;
	private int shopIndex;
	private int itemIndex;
	private boolean advancePending;
	private Font font;
	private Graphics graphics;
	public boolean exitRequested;
	private int menuIndex;
	private Image arrowImage;
	private Image backgroundImage;
	private Image frameImage;
	private Image[] icons;
	private Image bgImage;
	private Image iconImage;
	public static byte[][] mapData;
	private int[][] actorTable;
	private int lastX;
	private int animFrame;
	private int comboTimer;
	private int hpBarWidth;
	private boolean sceneReady;
	private int[][] npcTable;
	private int[][] enemyStats2;
	private int[] enemyStats;
	private int[][] actors;
	private int[] skillLevels;
	private int[][] spellTable;
	private int[] equipSlots;
	private int mapWidth;
	private int mapHeight;
	private PA engine = null;
	public Sound sound = null;
	private boolean[][] visited;
	private int enemyCount;
	private int[][] enemies;
	public static byte[] bufferData = null;
	private static int[][] imageIndex = null;
	private static int imageCount;
	private int gold;
	private int[] partyHp;
	private int[][] playerStats;
	private boolean animating;
	private int dialogIndex;
	private int[] itemCounts;
	private int selectedItem;
	private int[] inventory;
	private int playerX;
	private int playerY;
	private int battleMode;
	private byte[] textData;
	int tick;
	private int messageTimer;
	private int cursorDelay;
	private int currentState;
	private int cursorIndex;
	private String message;
	private int scrollOffset;
	private int[][] doorTable;
	private int animFrame2;
	public int chapter2;
	private int animTick;
	private int[][] activeEffects;
	private int offsetX;
	private int offsetY;

	private final void drawSoundMenu() {// 声音开关菜单
		drawFrame(0, 0, 64, 64);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.drawString("声音设定", 8, 8, 0);
		this.graphics.drawString("开", 32, 32, 0);
		this.graphics.drawString("关", 32, 44, 0);
		// The marker row follows menuIndex: 0 sits by the first option at y 32, and 1 by the
		// second at y 44.
		this.graphics.fillArc(20, 32 + this.menuIndex * 12, 12, 12, 0, 360);

	}

	private final void drawStatusMenu() {// 状态菜单
		drawFrame(0, 0, 40, 96);
		this.graphics.setClip(0, 0, 128, 128);
		String[] labels = new String[] { "状态", "法术", "装备", "物品", "系统" };

		for (int index = 0; index < 5; ++index) {
			this.graphics.drawString(labels[index], 8, 8 + index * 16, 0);
		}

		this.graphics.setColor(2359308);
		this.graphics.setClip(0, 0, 128, 128);
		// The highlight uses the same 16 px step as the labels.
		this.graphics.drawRect(6, 6 + this.menuIndex * 16, 27, 16);
	}

	private final void drawCredits() {
		this.graphics.setColor(0);
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.fillRect(0, 0, 128, 128);
		String[] lines = new String[] { "发行公司", "示例发行商", "", "开发公司", "示例开发组", "", "艺术总监", "ann",
				"", "技术总监", "bob", "kim", "", "策划", "张三", "", "美工", "max" };
		// Scrolls up by 2 + cursorDelay px per frame. The 18 lines are 20 px apart, so the last
		// one starts 340 px below the first. At 488 the last line sits at y = -20, fully off
		// screen, and the scroll restarts.
		this.actionTimer += 2 + this.cursorDelay;
		this.graphics.setColor(65535);

		int index;
		for (index = 0; index < 18; ++index) {
			this.graphics.drawString(lines[index], 128 - this.font.stringWidth(
					lines[index]) >> 1,
					128 - this.actionTimer + index * 20, 0);
		}

		if (this.actionTimer > 488) {
			this.actionTimer = 0;
		}

		// Repaints the bottom 17 px so scrolling names do not run under the skip label.
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 111, 128, 17);
		this.graphics.setColor(65535);
		this.graphics.drawString("跳过", 0, 111, 0);
	}


	private final void resetScroll() {
		this.actionTimer = 0;
		this.scrollPos = 0;
	}

	/**
	 * Starts playback again whenever the sound reports state 1, so the tune keeps repeating while
	 * sound is on.
	 */
	private final void updateMusic() {
		if (this.soundEnabled && this.sound.getState() == 1) {
			this.sound.play(0);
		}

		if (this.currentState == 12) {
			this.battleMode = 2;
			this.runSceneActions(5, 2);
		}

	}

	// Computes the range of visible map tiles around the given position
	private final void setViewBounds(int px, int py) {
		if (this.offsetX > 0) {
			this.comboTimer = (px + 192) / 16 - 4 - 1 > 0 ? (px + 192) / 16 - 4 - 1
					: 0;
			this.lastX = this.comboTimer + 8 + 2 < 20 ? this.comboTimer + 8 + 2 : 20;
		} else {
			this.lastX = (px + 192) / 16 + 4 + 1 < 20 ? (px + 192) / 16 + 4 + 1
					: 20;
			this.comboTimer = this.lastX - 8 - 2 > 0 ? this.lastX - 8 - 2 : 0;
		}

		if (this.offsetY > 0) {
			this.hpBarWidth = (py + 192) / 16 - 4 - 1 > 0 ? (py + 192) / 16 - 4 - 1
					: 0;
			this.animFrame = this.hpBarWidth + 8 + 2 < 20 ? this.hpBarWidth + 8 + 2
					: 20;
		} else {
			this.animFrame = (py + 192) / 16 + 4 + 1 < 20 ? (py + 192) / 16 + 4 + 1
					: 20;
			this.hpBarWidth = this.animFrame - 8 - 2 > 0 ? this.animFrame - 8 - 2
					: 0;
		}

	}

	/**
	 * Reads record 1 of "img_1" for pack 3 and of "img_0" for any other pack. The index table
	 * comes first, then the image bytes go into bufferData. Any failure is swallowed, so the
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
			// The payload follows the table directly, so the table must be read first.
			dataStream.read(bufferData);
			dataStream.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps a position to a view offset in 0..192. px >= 64 gives 0, px <= -128 gives 192, and
	 * anything in between gives 64 - px (px 0 gives 64). The three branches cover every int, and
	 * the middle one meets both clamps at its ends.
	 */
	private final void setShake(int px, int py) {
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
		byte[] data = new byte[header.length + imageIndex[index][1] + trailer.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(bufferData, imageIndex[index][0], data, header.length,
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
			System.out.println(index);
			e.printStackTrace();
			return image;
		}
	}

	/**
	 * Record layout: an int with the total payload size, a char with the image count, then one
	 * char length per image. Offsets are running sums, so lengths 100 and 50 give offsets 0 and
	 * 100. An exception stops parsing and leaves the table partly filled.
	 */
	private static void readImageTable(DataInputStream stream) {
		try {
			int size = stream.readInt();
			bufferData = new byte[size];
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
	 * A new Random is made with the given seed on every call, so equal seeds give equal results.
	 * The result lies in 0..max, and max must not be -1, which would make the divisor zero.
	 */
	private static int randomInt(int max, long seed) {
		Random random = new Random(seed);
		return Math.abs(random.nextInt() % (max + 1));
	}

	private final void updateIntro() {
		if (this.isTimeUp()) {
			this.currentState = 153;
			this.nextState = 153;
			this.actionTimer = 0;
		}

		// Scene setup runs once, on the frame where actionTimer equals 7.
		if (this.actionTimer == 7) {
			this.runSceneActions(3, 3);
			this.setPlayerStartFromTable();
			this.animating = false;
			// setShake must run before setViewBounds, because the bounds branch on the offsets it
			// sets.
			this.setShake(this.playerX, this.playerY);
			this.setViewBounds(this.playerX, this.playerY);
		}

	}

	private final void clearSceneAndText() {
		// Dropping the reference lets the background image be collected before the next scene
		// loads.
		this.backgroundImage = null;
		this.releaseImages();
	}

	private final void loadScene1() {
		this.loadImages(2);
		this.backgroundImage = loadImage(3);
		resetTables();
		this.blockThreshold = 16;
		int[][] doors = new int[][] { { 9, 9, 6, 0, 0, 153 },
				{ -1, 0, 0, 0, 0, 0 } };
		// Each table ends with a row whose first value is -1. The rows are copied by reference
		// into the shared tables.
		System.arraycopy(doors, 0, this.doorTable, 0, doors.length);
		int[][] actorRows = new int[][] { { 1, 0, 13, 1, 12, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[] iconIds = new int[] { 19, 9 };
		this.loadResource("f");

		for (int index = 0; index < iconIds.length; ++index) {
			this.icons[iconIds[index]] = loadImage(iconIds[index]);
		}

		resetTables();
		this.enemyStats2[0][0] = -1;
	}

	private final void drawPlayer(int x, int y) {
		int left = x + 4;
		int top = y + 8;
		this.graphics.setClip(left, top, 32, 32);
		// Shifts the strip left by actionType * 32 so the 32 px clip shows one frame.
		this.graphics.drawImage(this.bgImage, left -
				this.actionType * 32, top, 0);
		// Each arrow is clipped to a 6 x 4 or 4 x 6 window and bobs 0..3 px with animTick. The
		// image offsets choose which part of arrowImage shows through each window.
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

		// menuIndex is the first visible line; lines are 15 px apart.
		for (int index = this.menuIndex; index < lines.length; ++index) {
			this.graphics.drawString(lines[index], 3, (index - this.menuIndex) * 15 + 3, 0);
		}

	}

	protected final void hideNotify() {
		this.keyReleased(0);
	}

	private final void clearScene1() {
		this.backgroundImage = null;
	}

	private final void loadScene2() {
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		resetTables();
		this.blockThreshold = 10;
		int[][] actorRows = new int[][] { { 0, 29, 7, 19, 12, 0, 64, 16 },
				{ 1, 0, 5, 0, 13, 1, 160, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		// Setting only [0][0] to -1 leaves these tables empty for this scene.
		this.enemyStats2[0][0] = -1;
		this.doorTable[0][0] = -1;
		this.enemies[0][0] = -1;
	}

	private final void clearScene2() {
		this.backgroundImage = null;
	}

	private final void loadScene3() {
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		resetTables();
		this.blockThreshold = 10;
		int[][] actorRows = new int[][] { { 1, 0, 9, 19, 12, 0, 32, 16 },
				{ 1, 0, 19, 9, 14, 0, 16, 64 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		this.enemyStats2[0][0] = -1;
		this.doorTable[0][0] = -1;
		this.enemies[0][0] = -1;
	}

	private final void clearScene3() {
		this.backgroundImage = null;
		this.releaseImages();
		this.actors[0][0] = -1;
	}

	private final void loadScene4() {
		// Image indexes refer to whichever pack was loaded last. All loadImage calls for pack 2
		// must come before loadImages(3).
		this.loadImages(2);
		this.backgroundImage = loadImage(2);
		resetTables();
		this.blockThreshold = 10;
		// From here on, indexes 4, 12, 10 and 11 come from pack 3.
		this.loadImages(3);
		this.icons[20] = loadImage(4);
		this.icons[21] = loadImage(12);
		this.icons[23] = loadImage(10);
		this.icons[24] = loadImage(11);
		resetTables();
		this.doorTable[0][0] = -1;
		int[][] actorRows = new int[][] { { 1, 0, 0, 9, 13, 0, 16, 64 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[][] actorRows2 = new int[][] { { 20, -128, -176, 4, 0 },
				{ -1, 0, 0, 0, 0 },
				{ -1, 0, 0, 0, 0 },
				{ -1, 0, 0, 0, 0 } };
		System.arraycopy(actorRows2, 0, this.actors, 0, actorRows2.length);
		// With a bonus, the first actor starts at 32, -128 instead of -128, -176.
		if (this.bonus > 0) {
			this.actors[0][1] = 32;
			this.actors[0][2] = -128;
		}

		this.enemyStats2[0][0] = -1;
		this.enemies[0][0] = -1;
	}

	private final void clearScene4() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
	}

	private final void loadScene5() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		this.doorTable[0][0] = -1;
		int[][] enemyRows = new int[][] { { 1, 11, 7, 1, 1 },
				{ 1, 11, 9, 0, 2 },
				{ 1, 13, 12, 2, 0 }, { -1 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		int[][] actorRows = new int[][] { { 1, 25, 4, 0, 3, 2, 32, 16 },
				{ 1, 0, 5, 19, 8, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		// The first actor row's leading value depends on playerStats[1][0] and itemCounts[6].
		if (this.playerStats[1][0] == 0 && this.itemCounts[6] == 0) {
			actorRows[0][0] = 0;
		}

		if (this.playerStats[1][0] == 0 && this.itemCounts[6] == 1) {
			this.activeEffects[0][0] = 0;
			this.activeEffects[0][1] = 1;
			this.activeEffects[0][2] = 3;
			this.activeEffects[0][3] = 9;
			this.activeEffects[0][4] = 11;
		}

		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[][] statRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 15, 15 }, { 18, 3 }, { 18, 9 },
				{ 18, 15 }, { -1 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
	}

	private final void clearScene5() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
	}

	private final void loadScene6() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		this.doorTable[0][0] = -1;
		int[][] enemyRows = new int[][] { { 1, 1, 2, 0, 1 },
				{ 1, 14, 9, 1, 1 },
				{ 1, 3, 11, 0, 4 }, { 1, 2, 18, 3, 2 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		int[][] actorRows = new int[][] { { 1, 0, 16, 0, 7, 1, 32, 16 },
				{ 1, 0, 15, 19, 9, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[][] statRows = new int[][] { { 1, 1 }, { 1, 18 },
				{ 3, 5 }, { 3, 8 }, { 3, 15 },
				{ 12, 6 }, { 13, 13 }, { 17, 2 },
				{ -1 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
	}

	private final void clearScene6() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
	}

	private final void loadScene7() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		int[][] doors = new int[][] { { 255, 8, 4, 2, 26, 153 },
				{ 255, 9, 4, 2, 26, 153 },
				{ -1, 0, 0, 0, 0, 0 } };
		System.arraycopy(doors, 0, this.doorTable, 0, doors.length);
		int[][] enemyRows = new int[][] { { 1, 11, 3, 0, 458752 },
				{ -1 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		int[][] actorRows = new int[][] { { 1, 0, 4, 0, 8, 1, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[][] statRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 11, 7 }, { 18, 3 }, { 18, 9 },
				{ 18, 15 }, { -1 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
	}

	private final void clearScene7() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
		this.actors[0][0] = -1;
	}

	private final void loadScene8() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		int[][] enemyRows = new int[][] { { 1, 7, 10, 2, 0 },
				{ 1, 10, 15, 0, 1 },
				{ 1, 15, 3, 0, 2 }, { -1 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		this.doorTable[0][0] = -1;
		this.animFrame2 = 7;
		int[][] actorRows = new int[][] { { 1, 30, 15, 19, 2, 0, 32, 16 },
				{ 1, 0, 0, 12, 5, 1, 16, 32 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		if (!this.hasWeapon) {
			actorRows[0][0] = 0;
		}

		System.arraycopy(actorRows, 0, this.actorTable, 0, this.actorTable.length);
		int[][] statRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 16 }, { 12, 8 }, { 12, 12 }, { 12, 16 },
				{ 18, 4 }, { 18, 9 }, { 18, 16 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
		if (this.playerStats[1][0] == 0) {
			this.autoMode = false;
		}

	}

	private final void clearScene8() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
	}

	private final void loadScene9() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		this.doorTable[0][0] = -1;
		int[][] enemyRows = new int[][] { { 1, 3, 15, 0, 0 },
				{ 1, 9, 13, 2, 2 },
				{ 1, 13, 13, 2, 1 }, { -1 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		int[][] actorRows = new int[][] { { 1, 0, 19, 3, 4, 0, 16, 32 },
				{ 1, 0, 16, 0, 6, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, this.actorTable.length);
		int[][] statRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 15, 6 }, { 15, 10 }, { 15, 14 },
				{ 18, 9 }, { 18, 16 }, { -1 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
	}

	private final void clearScene9() {
		this.backgroundImage = null;
		this.frameImage = null;
		this.iconImage = null;
		this.releaseImages();
		this.actors[0][0] = -1;
	}

	private final void loadScene10() {
		this.loadImages(2);
		this.backgroundImage = loadImage(1);
		this.frameImage = loadImage(4);
		this.iconImage = loadImage(5);
		resetTables();
		this.blockThreshold = 8;
		int[] iconIds = new int[] { 6 };
		this.loadResource("f");

		for (int index = 0; index < iconIds.length; ++index) {
			this.icons[iconIds[index]] = loadImage(iconIds[index]);
		}

		resetTables();
		// Icons 22 to 24 come from pack 3, so the pack 2 icon above must be loaded first.
		this.loadImages(3);
		this.icons[22] = loadImage(1);
		this.icons[23] = loadImage(10);
		this.icons[24] = loadImage(11);
		resetTables();
		int[][] doors = new int[][] { { 255, 15, 17, 3, -1, 59 },
				{ -1, 0, 0, 0, 0, 0 } };
		System.arraycopy(doors, 0, this.doorTable, 0, doors.length);
		this.animFrame2 = 1;
		// This writes into row 1, which is the array copied from doors. It extends the door list
		// to two entries and moves the -1 end marker to row 2.
		if (!this.hasWeapon) {
			this.doorTable[1][0] = 6;
			this.doorTable[1][1] = 8;
			this.doorTable[1][2] = 12;
			this.doorTable[2][0] = -1;
			this.animFrame2 = 2;
		}

		int[][] enemyRows = new int[][] { { 1, 5, 5, 0, 0 },
				{ -1 } };
		System.arraycopy(enemyRows, 0, this.enemies, 0, enemyRows.length);
		this.refreshEntities();
		int[][] actorRows = new int[][] { { 1, 0, 15, 19, 5, 0, 32, 16 },
				{ -1, 0, 0, 0, 0, 0, 0, 0 } };
		System.arraycopy(actorRows, 0, this.actorTable, 0, actorRows.length);
		int[][] statRows = new int[][] { { 1, 3 }, { 1, 9 },
				{ 1, 15 }, { 18, 3 }, { 18, 9 }, { 18, 15 },
				{ -1 } };
		System.arraycopy(statRows, 0, this.enemyStats2, 0, statRows.length);
		if (!this.hasWeapon) {
			int[][] actorRows2 = new int[][] { { 22, -48, -48, 1, 0 },
					{ -1, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0 },
					{ -1, 0, 0, 0, 0 } };
			System.arraycopy(actorRows2, 0, this.actors, 0, actorRows2.length);
		}

		// Once finished is set, these six map cells are set to 1 each time the scene loads. The
		// change lands in the shared static mapData.
		if (this.finished) {
			mapData[12][15] = 1;
			mapData[12][16] = 1;
			mapData[13][15] = 1;
			mapData[13][16] = 1;
			mapData[14][15] = 1;
			mapData[14][16] = 1;
		}

	}

	private final void tickGame() {
		this.drawFade();
	}

	private final void checkMenuReset() {
		if (this.isTimeUp()) {
			this.currentState = 153;
			this.nextState = 153;
		}

	}

	private final void drawHud() {
		this.drawFooter();
		this.graphics.setClip(0, 0, 128, 128);
		this.graphics.drawImage(this.icons[7], 3 + 3, 96 + 2, 0);
	}

	private final void handlePendingReset() {
		this.wrapText();
		if (this.advancePending) {
			this.advancePending = false;
			this.currentState = 153;
			this.nextState = 153;
		}

	}

}
