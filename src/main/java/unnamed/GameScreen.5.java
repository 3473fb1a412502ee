package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends FullCanvas implements PlayerListener {

	private int tick;
	private int stageIndex;
	private int subState;
	private boolean paused;
	private boolean soundOn;
	private boolean autoSave;
	private boolean chasing;
	boolean running;
	public boolean started;
	private boolean passageBlocked;
	private int tileSize;
	private int visitCount;
	private int fadeStep;
	private int menuIndex;
	private int scrollPos;
	private int animFrame;
	private int frameDelay;
	private int lastKey;
	private int nextState;
	private boolean pendingReset;
	public Font font;
	private Graphics graphics;
	public boolean needsRepaint;
	private int cursorRow;
	private Image imgMap;
	private Image bgImage;
	private Image bgImage2;
	private Image[] iconImages;
	private Image[] effectImages;
	private Image imgBackground;
	private Image effectImage;
	private Image imgTitle;
	private Image bannerImage2;
	private Image imgPanel;
	private Image imgCursor;
	private int spriteX;
	private int spriteY;
	private int spriteDir;
	private int[][] pathTable;
	public static byte[][] mapData;
	private int[][] eventTable;
	private int scrollLimit;
	private int enemyCount;
	private int colStart;
	private int baseX;
	private int baseY;
	private int gold;
	private int coins;
	private int hitCount;
	private int comboCount;
	private boolean dirty;
	private int attackValue;
	private int[][] actorStats;
	private int[] counters;
	private int[][] enemyPos;
	private int[][] allyPos;
	private int[][] exitPos;
	private int[] actorHp;
	private int[][] actionQueue;
	private int[][] boardCells;
	private int[] itemCodes;
	private int[][] monsterTable;
	private int[] itemCodes2;
	private int[][] statFlags;
	private int[] statBonus;
	public Player music;
	private boolean[][] visited;
	private int[][] eventTable2;
	public static byte[] mapData2 = null;
	private static int[][] cachedTiles = null;
	private static int tileCount;
	private int[][] battleStats;
	private boolean animating;
	private int[] itemCounts;
	private int[] shopItems;
	private int playerX;
	private int playerY;
	private int escapeAttempts;
	int selectIndex;
	private int actionTimer;
	private int menuState;
	private int[][] battleTable;
	private int eventCount;
	public int stage;
	private int animFrame2;
	private int[][] choiceTable;
	private int offsetX;
	private int offsetY;

	
	/**
	 * Each of the 5 slots shows a 12-pixel slice of the banner strip through a 24x12 clip.
	 * Shifting the image up by i*12 selects slice i. For example, at i=2 the clip starts at y=40
	 * and the image at y=16, which shows strip rows 24..35.
	 */
	private final void drawSelectMenu() {
			drawPanelFrame(0, 0, 40, 96);
			for (int i = 0; i < 5; i++) {
				graphics.setClip(8, 8 + i * 16, 24, 12);
				graphics.drawImage(bannerImage2, 8, 8 + i * 16 - i * 12, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(0x24000C);
			// The clip is reset so the cursor frame isn't cut by the last slot's clip.
			graphics.setClip(0, 0, 128, 160);
			graphics.drawRect(6, 6 + cursorRow * 16, 27, 16);
		}
	
	 private final void drawIntroScreen() {
			graphics.setColor(0);
			graphics.setClip(0, 0, 128, 160);
			graphics.fillRect(0, 0, 128, 160);

			// Four images fade in turn first, then scrolling credits follow once stageIndex
			// reaches 4.
			if (stageIndex >= 4) {
				String[] creditLines = new String[]{
						"\u53d1\u884c\u516c\u53f8", "Sample Publisher", "", "\u5f00\u53d1\u516c\u53f8", "Sample Studio",
						"", "\u827a\u672f\u603b\u76d1", "mika", "", "\u6280\u672f\u603b\u76d1", "ken", "jon",
						"", "\u7b56\u5212", "\u5f20\u4e09", "", "\u7f8e\u5de5", "lin"};

				// The credits rise 2+actionTimer pixels per frame, with lines 20 pixels apart. 520
				// is 160 plus 18 lines of 20, the point where the last line has left the top, so
				// the scroll restarts.
				fadeStep += 2 + actionTimer;
				graphics.setColor(65535);
				for (int i = 0; i < creditLines.length; i++) {
					graphics.drawString(creditLines[i], (128 - font.stringWidth(creditLines[i])) >> 1, 160 - fadeStep + i * 20, Graphics.TOP | Graphics.LEFT);
				}

				if (fadeStep > 520) {
					fadeStep = 0;
				}

				// The bar is redrawn over the credits every frame so the bottom label stays
				// readable.
				graphics.setColor(0);
				graphics.fillRect(0, 143, 128, 17);
				graphics.setColor(65535);
				graphics.drawString("\u8df3\u8fc7", 0, 143, Graphics.TOP | Graphics.LEFT);
			} else {
				// Per-image cycle: 0 starts a fade, 1 runs fadeOutStep until done, 2 resets, 3
				// runs fadeInStep until done and moves to the next image, and 4 holds for 10
				// frames before returning to 0. effectImages has 4 entries, which matches
				// stageIndex staying below 4 here.
				if (fadeStep == 0) {
					initFade();
					fadeStep = 1;
				} else if (fadeStep == 2) {
					resetFade();
					fadeStep = 3;
				}

				if (fadeStep != 4) {
					graphics.drawImage(effectImages[stageIndex], 14, 30, Graphics.TOP | Graphics.LEFT);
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
						// actionTimer is cleared after the hold, so the credits start at 2 pixels
						// per frame.
						fadeStep = 0;
						actionTimer = 0;
					}
				}
			}
		}
	

	    private final void clearFrames() {
			for (int i = 0; i < 4; i++) {
				effectImages[i] = null;
			}
		}
	    /**
	     * decodeImage reads from the pack just loaded, so all decodes sit between loadPack and
	     * releaseImages. Resetting fadeStep and stageIndex starts the intro at its first image.
	     */
	    private final void loadFrames() {
			effectImages = new Image[4];
			loadPack(1);
			for (int i = 0; i < 4; i++) {
				effectImages[i] = decodeImage(i);
			}
			releaseImages();
			fadeStep = 0;
			stageIndex = 0;
		}
	
	    private final void checkStageClear() {
			if (menuState == 12) {
				escapeAttempts = 2;
				runStateHandlers(5, 2);
			}
		}
	
	    /**
	     * Works out the tile window to draw on a 20x20 map: 8+2 columns and 10+2 rows, clamped to
	     * 0..20. This reads offsetX and offsetY, so computeScrollOffset must run first. For
	     * example, x=100 with offsetX=0 gives (292/16)+5 = 23, which clamps to 20, so baseX is 10.
	     */
	    private final void centerCamera(int x, int y) {
			if (offsetX > 0) {
				baseX = (x + 192) / 16 - 4 - 1 > 0 ? (x + 192) / 16 - 4 - 1 : 0;
				scrollLimit = baseX + 8 + 2 < 20 ? baseX + 8 + 2 : 20;
			} else {
				scrollLimit = (x + 192) / 16 + 4 + 1 < 20 ? (x + 192) / 16 + 4 + 1 : 20;
				baseX = scrollLimit - 8 - 2 > 0 ? scrollLimit - 8 - 2 : 0;
			}
			if (offsetY > 0) {
				baseY = (y + 160) / 16 - 5 - 1 > 0 ? (y + 160) / 16 - 5 - 1 : 0;
				enemyCount = baseY + 10 + 2 < 20 ? baseY + 10 + 2 : 20;
			} else {
				enemyCount = (y + 160) / 16 + 5 + 1 < 20 ? (y + 160) / 16 + 5 + 1 : 20;
				baseY = enemyCount - 10 - 2 > 0 ? enemyCount - 10 - 2 : 0;
			}
		}
	    
	    private final void loadPack(int index) {
			// Index 0 selects "pk", and any other index selects "over".
			String name = index == 0 ? "pk" : "over";
			loadResource(name);
		}
	    
	    /**
	     * Keeps the player at screen centre (64, 80 on a 128x160 screen) with the offset clamped
	     * to 0..192 and 0..160. For example, x=0 gives offsetX=64, and x=-200 gives 192. The
	     * ranges meet at their edges, so every x and y is covered.
	     */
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
	private static Image decodeImage(int n) {
		// Builds a PNG in memory: a 16-byte header, the stored entry bytes, then a 12-byte
		// trailer. The stored entry must start at the IHDR data, since the header ends with the
		// IHDR length and type. Returns null when createImage throws, so callers must accept a
		// missing image.
		Image decoded = null;
		byte[] pngData = new byte[cachedTiles[n][1] + 16 + 12];
		byte[] pngHeader = new byte[]{
				-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82
		};
		// These bytes form a standard IEND chunk: zero length, the type and its fixed CRC.
		byte[] pngTail = new byte[]{
				0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
		};

		System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
		System.arraycopy(mapData2, cachedTiles[n][0], pngData, 16, cachedTiles[n][1]);
		System.arraycopy(pngTail, 0, pngData, 16 + cachedTiles[n][1], pngTail.length);
		try {
			if (n >= 0 && n < tileCount) {
				decoded = Image.createImage(pngData, 0, pngData.length);
			}
		} catch (Exception e) {
			System.out.println( n);
					e.printStackTrace();
			
			}
		return decoded;
	}
	 /**
	  * Returns null when the resource can't be loaded, so callers must handle a missing image.
	  */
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
				mapData2 = new byte[dis.readInt()];
				tileCount = dis.readChar();
				cachedTiles = new int[tileCount][2];
				int total = 0;
				
				for (int i = 0; i < tileCount; i++) {
					cachedTiles[i][0] = total;
					cachedTiles[i][1] = dis.readChar();
					total += cachedTiles[i][1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    /**
	     * A new Random with the same seed always gives the same value. The result is in 0..range,
	     * because the remainder lies in -range..range before abs. range must not be -1, since that
	     * divides by zero.
	     */
	    private static int randomInt(int range, long seed) {
			Random rand = new Random(seed);
			return Math.abs(rand.nextInt() % (range + 1));
		}
	    
	    
	
	 private final void updateStateCheck() {
			// When the fade cycle ends, both menuState and nextState move to 153 together.
			if (stepFadeCycle()) {
				menuState = 153;
				nextState = 153;
				fadeStep = 0;
			}
			// computeScrollOffset must come before centerCamera, because centerCamera reads the
			// offsets it sets.
			if (fadeStep == 7) {
				runStateHandlers(3, 3);
				setHeroFromEvent();
				animating = false;
				computeScrollOffset(playerX, playerY);
				centerCamera(playerX, playerY);
			}
		}
	 

     private final void releaseStage1Image() {
			bgImage = null;
			clearImageCache();
		}

		private final void enterStage1() {
			loadResource("img_m");
			bgImage = decodeImage(3);
			releaseImages();
			tileSize = 16;
			int[][] enterStates = new int[][]{
					{9, 9, 6, 0, 0, 153},
					{-1, 0, 0, 0, 0, 0}
			};
			// System.arraycopy copies row references, so these tables share the new local rows.
			// Later writes into battleTable or eventTable change these rows.
			System.arraycopy(enterStates, 0, battleTable, 0, enterStates.length);
			int[][] stage1Events = new int[][]{
					{1, 0, 13, 1, 12, 0, 1 << 5, 1 << 4},
					{-1, 0, 0, 0, 0, 0, 0, 0}
			};
			System.arraycopy(stage1Events, 0, eventTable, 0, stage1Events.length);
			{
				int[] iconIndices = new int[]{10, 19, 9};
				loadResource("f");
				for (int i = 0; i < iconIndices.length; i++) {
					iconImages[iconIndices[i]] = decodeImage(iconIndices[i]);
				}
				releaseImages();
			}
			// A leading -1 marks a table as empty. Every table read below expects a -1 row after
			// its last entry.
			boardCells[0][0] = -1;
			
		}
     /**
      * Body frames are 32 pixels wide in one strip, so animFrame<<5 picks the frame. The four 6x4
      * and 4x6 markers move outward 0..3 pixels as animFrame2 cycles mod 4.
      */
     private final void drawPlayerSprite(int x, int y) {
    	 int i = x + 4;
			int j = y + 8;
			graphics.setClip(i, j, 32, 32);
			graphics.drawImage(imgBackground, i - (animFrame << 5), j, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(i + 13, j + 2 - animFrame2 % 4, 6, 4);
			graphics.drawImage(imgMap, i + 13 - 6, j + 2 - animFrame2 % 4, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(i + 13, j + 27 + animFrame2 % 4, 6, 4);
			graphics.drawImage(imgMap, i + 13, j + 27 + animFrame2 % 4, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(i + 2 - animFrame2 % 4, j + 13, 4, 6);
			graphics.drawImage(imgMap, i + 2 - animFrame2 % 4 - 16, j + 13, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(i + 27 + animFrame2 % 4, j + 13, 4, 6);
			graphics.drawImage(imgMap, i + 27 + animFrame2 % 4 - 12, j + 13, Graphics.TOP | Graphics.LEFT);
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
			// cursorRow is the first line shown, and lines are 20 pixels apart.
			for (int i = cursorRow; i < helpLines.length; i++) {
				graphics.drawString(helpLines[i], 3, (i - cursorRow) * (20) + 3, Graphics.TOP | Graphics.LEFT);
			}
		}

	
    /**
     * Hiding the canvas is handled like a release of key code 0.
     */
    protected final void hideNotify() {
    	keyReleased(0);
    }
   
    private final void releaseStage2Image() {
		bgImage = null;
	}

	private final void enterStage2() {
		loadResource("img_m");
		bgImage = decodeImage(0+2);
		releaseImages();
		tileSize = 10;
		int[][] stage2Events = new int[][]{
				{0, 29, 7, 19, 12, 0, 64, 16},
				{1, 0, 5, 0, 13, 1, 160, 16},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(stage2Events, 0, eventTable, 0, stage2Events.length);
		boardCells[0][0] = -1;
		battleTable[0][0] = -1;
		eventTable2[0][0] = -1;
		
	}

	private final void releaseStage3Image() {
		bgImage = null;
	}

	private final void enterStage3() {
		loadResource("img_m");
		bgImage = decodeImage(0+2);
		releaseImages();
		tileSize = 10;
		int[][] stage3Events = new int[][]{
				{1, 0, 9, 19, 12, 0, 32, 16},
				{1, 0, 19, 9, 14, 0, 16, 64},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(stage3Events, 0, eventTable, 0, stage3Events.length);
		boardCells[0][0] = -1;
		battleTable[0][0] = -1;
		eventTable2[0][0] = -1;
	}

	private final void releaseStage4Image() {
		bgImage = null;
		clearImageCache();
		monsterTable[0][0] = -1;
	}

	private final void enterStage4() {
		loadResource("img_m");
		bgImage = decodeImage(0+2);
		releaseImages();
		tileSize = 10;
		{
			loadPack(0);
			iconImages[20] = decodeImage(4);
			iconImages[21] = decodeImage(12);
			iconImages[23] = decodeImage(10);
			iconImages[24] = decodeImage(11);
			releaseImages();
		}
		battleTable[0][0] = -1;
		int[][] stage4Events = new int[][]{
				{1, 0, 0, 9, 13, 0, 16, 64},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		System.arraycopy(stage4Events, 0, eventTable, 0, stage4Events.length);
		int[][] monsters = new int[][]{
				{20, -128, -144, 4, 0},
				{-1, 0, 0, 0, 0},
				{-1, 0, 0, 0, 0},
				{-1, 0, 0, 0, 0}
		};
		System.arraycopy(monsters, 0, monsterTable, 0, monsters.length);
		{
			// On a repeat visit, the first monster starts at a different position.
			if (visitCount > 0) {
				monsterTable[0][1] = 32;
				monsterTable[0][2] = -96;
			}
		}
		boardCells[0][0] = -1;
		eventTable2[0][0] = -1;
	}
	private final void releaseStage5Images() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
	}

	private final void enterStage5() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		battleTable[0][0] = -1;
		int[][] events2 = new int[][]{
				{1, 11, 7, 1, 1},
				{1, 11, 9, 0, 2},
				{1, 13, 12, 2, 0},
				{-1}
		};
		System.arraycopy(events2, 0, eventTable2, 0, events2.length);
		updateItemVisibility();
		int[][] events = new int[][]{
				{1, 25, 4, 0, 3, 2, 1 << 5, 1 << 4},
				{1, 0, 5, 19, 8, 0, 1 << 5, 1 << 4},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		// The first event's leading value is cleared only when battleStats[1][0] and itemCounts[6]
		// are both 0.
		if (battleStats[1][0] == 0) {
			if (itemCounts[6] == 0) {
				events[0][0] = 0;
			}
		}
		if (battleStats[1][0] == 0) {
			if (itemCounts[6] == 1) {
				choiceTable[0][0] = 0;
				choiceTable[0][1] = 1;
				choiceTable[0][2] = 3;
				choiceTable[0][3] = 9;
				choiceTable[0][4] = 11;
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
	}
	private final void releaseStage6Images() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
	}

	private final void enterStage6() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		battleTable[0][0] = -1;
		int[][] events2 = new int[][]{
				{1, 1, 2, 0, 1},
				{1, 14, 9, 1, 1},
				{1, 3, 11, 0, 4},
				{1, 2, 18, 3, 2}
		};
		System.arraycopy(events2, 0, eventTable2, 0, events2.length);
		updateItemVisibility();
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
		
	}
	private final void releaseStage7Images() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
	}

	private final void enterStage7() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		int[][] byteback = new int[][]{
				{255, 8, 4, 2, 26, 153},
				{255, 9, 4, 2, 26, 153},
				{-1, 0, 0, 0, 0, 0}
		};
		System.arraycopy(byteback, 0, battleTable, 0, byteback.length);
		int[][] start_fight = new int[][]{
				{1, 11, 3, 0, 7 << 16},
				{-1, 0, 0, 0, 0}
		};
		System.arraycopy(start_fight, 0, eventTable2, 0, start_fight.length);
		updateItemVisibility();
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
		
	}
	private final void releaseStage8Images() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
	}

	private final void enterStage8() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		int[][] events2 = new int[][]{
				{1, 7, 10, 2, 0},
				{1, 10, 15, 0, 1},
				{1, 15, 3, 0, 2},
				{-1}
		};
		System.arraycopy(events2, 0, eventTable2, 0, events2.length);
		updateItemVisibility();
		battleTable[0][0] = -1;
		eventCount = 7;
		int[][] events = new int[][]{
				{1, 30, 15, 19, 2, 0, 1 << 5, 1 << 4},
				{1, 0, 0, 12, 5, 1, 1 << 4, 1 << 5},
				{-1, 0, 0, 0, 0, 0, 0, 0}
		};
		// Without autoSave, the first event starts with 0 instead of 1.
		if (!autoSave) {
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
		if (battleStats[1][0] == 0) {
			chasing = false;
		}
	}
	private final void releaseStage9Images() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
	}

	private final void enterStage9() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		battleTable[0][0] = -1;
		int[][] events2 = new int[][]{
				{1, 3, 15, 0, 0},
				{1, 9, 13, 2, 2},
				{1, 13, 13, 2, 1},
				{-1}
		};
		System.arraycopy(events2, 0, eventTable2, 0, events2.length);
		updateItemVisibility();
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
		
	}
	private final void releaseStage10Image() {
		bgImage = null;
		bgImage2 = null;
		effectImage = null;
		clearImageCache();
		monsterTable[0][0] = -1;
	}

	private final void enterStage10() {
		loadResource("img_m");
		bgImage = decodeImage(1);
		bgImage2 = decodeImage(5);
		effectImage = decodeImage(6);
		releaseImages();
		tileSize = 8;
		{
			int[] iconIndices = new int[]{6};
			loadResource("f");
			for (int i = 0; i < iconIndices.length; i++) {
				iconImages[iconIndices[i]] = decodeImage(iconIndices[i]);
			}
			releaseImages();
		}
		{
			loadPack(0);
			iconImages[22] = decodeImage(1);
			iconImages[23] = decodeImage(10);
			iconImages[24] = decodeImage(11);
			releaseImages();
		}
		int[][] byteback = new int[][]{
				{255, 15, 17, 3, -1, 59},
				{-1, 0, 0, 0, 0, 0}
		};
		System.arraycopy(byteback, 0, battleTable, 0, byteback.length);
		eventCount = 1;
		// Without autoSave, a second battle row is written over the copied -1 row, and the end
		// marker moves to row 2. battleTable needs at least 3 rows for this.
		if (!autoSave) {
			battleTable[1][0] = 6;
			battleTable[1][1] = 8;
			battleTable[1][2] = 12;
			battleTable[2][0] = -1;
			eventCount = 2;
		}
		int[][] start_fight = new int[][]{
				{1, 5, 5, 0, 0},
				{-1}
		};
		System.arraycopy(start_fight, 0, eventTable2, 0, start_fight.length);
		updateItemVisibility();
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
		System.arraycopy(monsters, 0, boardCells, 0, monsters.length);
		if (!autoSave) {
			int[][] monsters2 = new int[][]{
					{22, -48, -16, 1, 0},
					{-1, 0, 0, 0, 0},
					{-1, 0, 0, 0, 0},
					{-1, 0, 0, 0, 0}
			};
			System.arraycopy(monsters2, 0, monsterTable, 0, monsters2.length);
		}
		// Sets a 3-row by 2-column block of map cells (rows 12..14, columns 15..16) to 1.
		if (passageBlocked) {
			mapData[12][15] = 1;
			mapData[12][16] = 1;
			mapData[13][15] = 1;
			mapData[13][16] = 1;
			mapData[14][15] = 1;
			mapData[14][16] = 1;
		}
		
	}

	
	private final void reloadLevel() {
		drawFade();
	}

	
	private final void checkReset() {
		if (stepFadeCycle()) {
			menuState = 153;
			nextState = 153;
		}
	}

	
	
	private final void drawHud() {
		drawMessage();
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(iconImages[7], 6, 130, Graphics.TOP | Graphics.LEFT);
	}

	
	private final void resetTimerFlag() {
		wrapText();
		if (pendingReset) {
			pendingReset = false;
			menuState = 153;
			nextState = 153;
		}
	}

	
	
}
