package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas {

	private final void drawStatusPanels() {
		drawFrame(4, 8, 120, 112);
		for (int i = 0; i < 2; i++) {
			// Drawing stops at the first member whose column 0 is 0. Later members are not drawn
			// either.
			if (playerStats[i][0] == 0) {
				break;
			}
			graphics.setClip(12, 17 + i * 46 + 8, 32, 32);
			// The image is shifted left 32 pixels per member, so the 32x32 clip shows frame i. For
			// member 1, drawing at x -20 exposes the second frame at x 12.
			graphics.drawImage(bgImage, 8 - i * 32 + 4, 17 + i * 46 + 8, 0);
			String s1[] = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(2359308);
			graphics.drawString(s1[i], 48, 13 + i * 46 + 8, 0);
			// Column 0 is shown against column 6, and column 1 against column 7.
			fillColorBlock(48, 33 + i * 46 + 8, 0, playerStats[i][0], playerStats[i][6], 50, 6);
			drawNumber(playerStats[i][0], 72, 25 + i * 46 + 8, 8, 8, 1, 2);
			drawNumber(playerStats[i][6], 108, 25 + i * 46 + 8, 8, 8, 1, 0);
			fillColorBlock(48, 47 + i * 46 + 8, 1, playerStats[i][1], playerStats[i][7], 50, 6);
			drawNumber(playerStats[i][1], 72, 39 + i * 46 + 8, 8, 8, 1, 2);
			drawNumber(playerStats[i][7], 108, 39 + i * 46 + 8, 8, 8, 1, 0);
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(2359308);
		graphics.drawRect(11, 12 + menuIndex * 46 + 8, 106, 42);
	}
	private final void loadSoundEffects() {
		try {
			byte[] data = null;
			InputStream is = null;
			data = new byte[108];
			is = this.getClass().getResourceAsStream("/res/fbg.ott");
			is.read(data);
			is.close();
			// Format 1 is the tone format used for the .ott data. If anything throws, the
			// exception is swallowed and any Sound not yet built stays unset.
			bgm = new Sound(data, 1);
			data = new byte[59];
			is = this.getClass().getResourceAsStream("/res/bg.ott");
			is.read(data);
			is.close();
			sound = new Sound(data, 1);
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
		drawPlayer(6, 6);
		graphics.setClip(0, 0, 128, 128);
		String[] s = { "\u695a\u8273\u6f6e  lv", "\u4f55\u96e8\u99a8  lv" };
		graphics.drawString(s[actionType], 42, 30, 0);
		String[] s2 = { "\u4f53\u529b", "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", 
				"\u7ecf\u9a8c", "\u5934\u6234", "\u8eab\u7a7f", "\u624b\u6301", "\u811a\u8e0f" };
		for (int i = 0; i < 5; i++) {
			// Labels come in pages of five. Page 1 shows only indices 5 to 8.
			if (i + menuIndex * 5 >=9) 
				break;
			graphics.drawString(s2[i + menuIndex * 5], 
					14, 
					40 + i * 14 + 8, 
					0);
		}
		// Column 9 is shown plus one.
		drawNumber(playerStats[actionType][9]+1, 108, 34, 8, 8, 0, 0);
		if (menuIndex == 0) {
			fillColorBlock(48, 54, 0, playerStats[actionType][0], playerStats[actionType][6], 50, 6);
			drawNumber(playerStats[actionType][0], 72, 46, 8, 8, 1, 2);
			drawNumber(playerStats[actionType][6], 108, 46, 8, 8, 1, 0);
			fillColorBlock(48, 68, 1, playerStats[actionType][1], playerStats[actionType][7], 50, 6);
			drawNumber(playerStats[actionType][1], 72, 60, 8, 8, 1, 2);
			drawNumber(playerStats[actionType][7], 108, 60, 8, 8, 1, 0);
			fillColorBlock(48, 82, 2, playerStats[actionType][2], playerStats[actionType][2], 50, 6);
			drawNumber(playerStats[actionType][2], 72, 74, 8, 8, 1, 0);
			fillColorBlock(48, 96, 3, playerStats[actionType][3], playerStats[actionType][3], 50, 6);
			drawNumber(playerStats[actionType][3], 72, 88, 8, 8, 1, 0);
			fillColorBlock(48, 110, 4, playerStats[actionType][5], playerStats[actionType][8], 50, 6);
			drawNumber(playerStats[actionType][5], 72, 102, 8, 8, 1, 0);
		}else {
			graphics.setColor(2359308);
			graphics.setClip(0, 0, 128, 128);
			for (int i = 0; i < 4; i++) {
				// Columns 10 to 13 are equipment slots, and -1 shows as empty.
				if (playerStats[actionType][10+i] == -1)
					graphics.drawString("\u65e0", 72, 40 + i * 14 + 8, 0);
				else
					graphics.drawString(getItemDesc(playerStats[actionType][10+i]), 72, 
							40 + i * 14 + 8, 0);
			}
		}
	}
	private final void setText(String s){
		infoText=s;
		// infoText must be non-null. Its length is cached before wrapText runs.
		textLength=infoText.length();
		wrapText();
	}

	private final void drawGameMenu() {
		drawFrame(0, 0, 64, 96);
		graphics.setClip(0, 0, 128, 128);
		String[] s = { "\u8fd4\u56de\u6e38\u620f", "\u5b58\u50a8\u6e38\u620f", "\u91cd\u65b0\u8f7d\u5165",
				"\u6e38\u620f\u8bbe\u5b9a", "\u6e38\u620f\u8bf4\u660e","\u9000\u51fa\u6e38\u620f"};
		for (int i = 0; i < 6; i++) {
			graphics.drawString(s[i],8,8+i*14,0);
		}
		graphics.setColor(2359308);
		graphics.drawRect(6,7+menuIndex*14,51,14);
	}

	private final void refreshMenu(){
		drawFooter();
	}

	private final void resumeFromPause(){
		wrapText();
		if(advancePending){
			// The pending advance is used once and then goes straight to state 153.
			advancePending=false;
			nextState=currentState=153;
		}
	}

	private final void drawSelectedIcon(){
		drawFooter();
		graphics.setClip(0, 0, 128, 128);
		// 255 in column 0 means the row has no icon.
		if(doorTable[activeSlotA][0]==255){
			return;
		}
		graphics.drawImage(icons[doorTable[activeSlotA][0]], 6, 98, 0);
	}

	/**
	 * Scans doorTable up to its -1 sentinel or animFrame2 rows, whichever comes first. It returns
	 * true only when an entry matched and the loop broke early. Reaching the sentinel forces k to
	 * animFrame2, so that case also returns false. connected stays false for the whole scan.
	 */
	private final boolean checkTileEvent(){
		connected=false;
		// tile the player stands on
		int i=(playerX+320-128)/16,j=(playerY+320-128)/16,k;
		for(k=0;k<animFrame2;k++){
			if(doorTable[k][0]==-1){
				k=animFrame2;
				break;
			}
			if(facing==doorTable[k][3])
				continue;
			// the player has to face the entry from the opposite side
			if(facing==(doorTable[k][3]+2)%4){
				int dx=0,dy=0;
				// The target tile is offset from the player's tile by the entry's direction.
				// Direction 0 leaves the offset at zero.
				switch(doorTable[k][3]){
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
				if(doorTable[k][1]==i+dx && doorTable[k][2]==j+dy){
					// A -1 in column 4 means a direct state change to column 5. Any other value is
					// a dialogue id, shown through state 140, and the row is remembered in
					// activeSlotA.
					if(doorTable[k][4]==-1){
						currentState=nextState=doorTable[k][5];
					}else{
						setText(getNpcDialogue(doorTable[k][4]));
						activeSlotA=k;
						currentState=nextState=140;
					}
					break;
				}
			}
		}
		connected=true;
		if(k==animFrame2)
			return false;
		return true;
	}

	private final void drawQuantityPanel() {
		drawFrame(0, 48, 128, 28);
		graphics.setClip(0, 0, 128, 128);
		graphics.drawString("\u6570\u91cf", 8,  56, 0);
		// The arrows and their clips move 0 to 3 pixels outward as animTick cycles, with each clip
		// following its image.
		graphics.setClip(70 - animTick % 4, 61, 4, 6);
		graphics.drawImage(arrowImage, 54 - animTick % 4, 61, 0);
		graphics.setClip(116 + animTick % 4, 61, 4, 6);
		graphics.drawImage(arrowImage, 104 + animTick % 4, 61, 0);
		drawNumber(actionType, 106, 60, 8, 8, 1, 0);
	}

	private final void drawTradePanel() {
		drawFrame(0, 92, 128, 36);
		int icon = 0;
		String[] s=new String[3];
		switch (currentState) {
		case 35:
			icon = 11;
			s[0] = "\u4e70";
			s[1] = "\u5356";
			s[2] = "\u5b8c\u6210";
			break;
		case 44:
			icon = 4;
			s[0] = "\u4e70";
			s[1] = "\u5356";
			s[2] = "\u5b8c\u6210";
			break;
		case 53:
			icon = 7;
			s[0] = "\u597d";
			s[1] = "\u4e0d\u597d";
			s[2] = "";
			break;
		default:
			break;
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(icons[icon], 6, 98, 0);
		for (int i = 0; i < 3; i++) {
			graphics.drawString(s[i],42+i*24,98,0);
		}
		// The arrow sits 24 pixels apart per option, matching the labels above. In drawYesNoPanel
		// the spacing is 34.
		graphics.setClip(42 + actionType * 24, 93, 6, 4);
		graphics.drawImage(arrowImage, 42 + actionType * 24, 93, 0);
	}

	private final void checkNpcTriggers2(){
		// Same tile origin as checkTileEvent, but the y probe is 12 pixels lower, near the
		// sprite's feet.
		int rx=(playerX+320-128)>>4;
		int ry=(playerY+320-128+12)>>4;
		for(int i=0;i<5;i++){
			// Stops at the first empty effect or the first one from another chapter, so live
			// entries must come first.
			if(activeEffects[i][1]==0)
				break;
			if(activeEffects[i][2]!=chapter2)
				break;
			switch(activeEffects[i][1]){
				case 1:
					if(rx==activeEffects[i][3]&&ry==activeEffects[i][4]){
						battleFlag=1;
						runScript();
					}
					break;
				case 2:
					// Type 2 fires only on the four orthogonal neighbours, where the Manhattan
					// distance is exactly 1.
					if(Math.abs(rx-activeEffects[i][3])+Math.abs(ry-activeEffects[i][4])==1){
						battleFlag=1;
						runScript();
					}
					break;
			}
		}
	}

	private final void startNextBattle(){
		actionTimer=0;
		selectedUnit++;
		int i=0;
		// i ends at the first player with HP above 0. If it reaches 2, both players are down.
		for(i=0;i<2&&playerStats[i][0]<=0;i++){}
		if(i==2){
			currentState=nextState=126;
			return;
		}
		if(selectedUnit<2&&enemyStats[selectedUnit][4]>0){
			// A target that has died is swapped for the first living player.
			if(playerStats[enemyTargets[selectedUnit][1]][0]<1){
				enemyTargets[selectedUnit][1]=i;
			}
			currentState=nextState=21;
		}else{
			for(int j=0;j<2;j++)
				if(playerStats[j][0]>0){
					selectedUnit=j;
					break;
				}
			paused=false;
			frameIndex=0;
			currentState=nextState=0;
		}
	}

	private final void startPlayerTurn(){
		selectedUnit++;
		actionTimer=0;
		frameIndex=0;
		int i=0;
		// i ends at the first living enemy. If it reaches 2, all enemies are dead.
		for(i=0;i<2&&enemyStats[i][4]<=0;i++){}
		if(i==2){
			currentState=nextState=127;
			tickUnitStats();
			return;
		}
		// Only unit 1, and only while alive, acts here. Any other case moves on to state 125.
		if(selectedUnit!=1||playerStats[selectedUnit][0]<=0){
			currentState=nextState=125;
			return;
		}
		if(enemyTargets[selectedUnit][0]==6){
			if(enemyStats[enemyTargets[selectedUnit][1]][4]<1){
				enemyTargets[selectedUnit][1]=i;
			}
			currentState=nextState=6;
			loadAnimFrames(enemyTargets[selectedUnit][2]);
		}else if(enemyTargets[selectedUnit][0]==7){
			if(unitStats[selectedUnit][2]==0&&enemyStats[enemyTargets[selectedUnit][1]][4]<1){
				enemyTargets[selectedUnit][1]=i;
			}
			currentState=nextState=7;
		}else if(enemyTargets[selectedUnit][0]==8){
			currentState=nextState=8;
			loadAnimFrames(enemyTargets[selectedUnit][2]);
		}
	}

	private final void drawActionMenu2(){
		switch(returnState){
			case 22:
				drawStatus();break;
			case 23:
				drawItemList();break;
			case 24:
				drawBuyList();break;
		}
		drawFrame(44,40,40,48);
		graphics.setClip(0, 0, 128, 128);
		graphics.drawString("\u4f7f\u7528", 52,48, 0);
		graphics.drawString("\u67e5\u770b", 52,68, 0);
		graphics.setColor(2359308);
		graphics.drawRect(50,46+menuIndex*20,28,15);
	}

	private final void resetPortrait(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadMapOne(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;	
		int[] i={3,5,8,16,0,7,4,11,6};
		loadResource("f");
		for(int j=0;j<i.length;j++){
			icons[i[j]]=loadImage(i[j]);
		}
		releaseResources();
		animFrame2=8;
		// Each row holds an icon index, the tile column and row, the direction, a dialogue id or
		// -1, and the target state. A row with -1 first ends the table.
		int[][] k={{8,2,8,3,16,153},{16,8,2,3,18,153},{11,7,7,0,1,35},{4,14,6,0,0,44},
				{7,5,15,0,2,53},{5,12,11,0,15,153},{3,17,17,0,14,153},{0,11,16,0,12,153},
				{-1,0,0,0,0,0}};
		if(flags[6]>0){
			k[7][4]=13;k[7][5]=139;
		}
		if(hasWeapon==false){
			k[6][4]=8;k[5][4]=9;k[1][4]=11;
		}
		if(bonusUnlocked==false){
			k[0][4]=10;
		}
		// The rows are copied into doorTable by reference. doorTable needs at least 10 rows,
		// because a ninth entry can be added and the sentinel then moves to index 9.
		System.arraycopy(k, 0, doorTable, 0, k.length);
		if(hasWeapon==true&&playerStats[1][0]==0){
			cameraX=-96;attackTimer=-96;mapColEnd=0;
			doorTable[8][0]=6;doorTable[8][1]=8;doorTable[8][2]=7;doorTable[8][3]=2;
			animFrame2=9;
		}else if(playerStats[1][0]>0){
			doorTable[8][0]=6;doorTable[8][1]=13;doorTable[8][2]=16;
			doorTable[8][3]=0;doorTable[8][4]=19;doorTable[8][5]=153;
			animFrame2=9;
		}
		doorTable[animFrame2][0]=-1;
		int[][] j2={{1,16,0,9,11,1,16,16*2},
					{1,18,9,0,4,1,16*2,16},
					{1,17,19,12,10,0,16,16*2}};
		if(hasWeapon==true&&playerStats[1][0]==0){
			j2[2][0]=0;
		}
		if(hasWeapon==false){
			j2[1][0]=0;j2[1][1]=11;
		}
		if(bonusUnlocked==false){
			j2[0][0]=0;j2[0][1]=10;
		}
		// This copies actorTable.length rows from a 3-row source. actorTable must not have more
		// than 3 rows, or arraycopy throws.
		System.arraycopy(j2, 0, actorTable, 0, actorTable.length);
		enemies[0][0]=-1;
		enemyStats2[0][0]=-1;
		if(hasWeapon==false){
			autoMode=true;
			cameraX=16;attackTimer=16*4;mapColEnd=0;
		}
	}

	private final void resetBackdrop(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadMapTwo(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;
		int[] i={12,14,13,0};
		loadResource("f");
		for(int j=0;j<i.length;j++){
			icons[i[j]]=loadImage(i[j]);
		}
		releaseResources();
		loadImages(3);
		icons[25]=loadImage(2);
		releaseResources();
		animFrame2=4;
		int[][] k={{0,2,17,0,7,153},{14,13,9,0,3,153},{13,6,11,0,4,153},
				{12,9,4,0,4,153},{-1,0,0,0,0,0}};
		if(hasWeapon==false&&chapter<5&&flags[6]<1){
			k[0][4]=5;k[0][5]=136;
		}
		// Only 5 rows are copied. Older rows past index 4 remain, but the sentinel at index 4
		// stops every scan first.
		System.arraycopy(k, 0, doorTable, 0, k.length);
		int[][] j2={{1,0,0,6,10,1,16,16},
					{-1,0,0,0,0,0,0,0}};
		System.arraycopy(j2, 0,actorTable, 0, j2.length);
		enemies[0][0]=-1;
		enemyStats2[0][0]=-1;
	}

	private final void resetPanel(){
		backgroundImage=null;
		releaseImages();
	}

	private final void loadMapThree(){
		loadImages(2);
		backgroundImage=loadImage(0);
		releaseResources();
		blockThreshold=4;
		int[] i={3,7,4,11,15,2,1};
		loadResource("f");
		for(int j=0;j<i.length;j++){
			icons[i[j]]=loadImage(i[j]);
		}
		releaseResources();
		int[][] k={{11,12,15,0,1,35},{4,5,14,0,0,44},
				{7,8,5,0,2,53},{3,5,5,0,20,153},
				{2,8,15,0,22,153},{15,13,8,0,21,153},
				{1,8,10,0,24,153},{-1,0,0,0,0,0}};
		if(battleOver==false){
			k[6][4]=23;
		}
		System.arraycopy(k, 0, doorTable, 0, k.length);
		animFrame2=7;
		doorTable[animFrame2][0]=-1;
		int[][] j2={{1,17,0,3,15,0,16,16*3},
					{1,17,9,19,7,0,16,16},
					{1,0,19,9,11,0,16,16*2}};
		if(playerStats[1][0]==0){
			j2[0][0]=0;
		}else if(confirmed==false){
			j2[0][0]=0;j2[0][1]=27;
		}else if(hasItemV==false){
			j2[0][0]=0;j2[0][1]=28;
		}
		// Same row-count rule as in loadMapOne: actorTable may have at most 3 rows.
		System.arraycopy(j2, 0,actorTable, 0, actorTable.length);
		enemies[0][0]=-1;
		enemyStats2[0][0]=-1;
		if(playerStats[1][0]==0){
			autoMode=false;
		}
	}

	private final void moveSouth(){
		// The low two bits cycle the walk frame from 0 to 3. The added 0, 4, 8 or 12 selects the
		// facing. Each step moves 4 pixels, so one 16-pixel tile takes four steps.
		direction=(direction+1)%4;
		playerY+=4;
	}

	private final void moveWest(){
		// For example, direction 5 becomes (6%4)+4 = 6.
		direction=(direction+1)%4+4;
		playerX-=4;
	}

	private final void moveEast(){
		direction=(direction+1)%4+12;
		playerX+=4;
	}

	private final void moveNorth(){
		direction=(direction+1)%4+8;
		playerY-=4;
	}

	private final void drawYesNoPanel() {
		drawFrame(0, 92, 128, 36);
		String[] s=new String[2];
		s[0]="\u597d";
		s[1]="\u4e0d\u597d";
		graphics.setClip(0, 0, 128, 128);
		graphics.drawImage(icons[0], 6, 98, 0);
		for (int i = 0; i < 2; i++) {
			graphics.drawString(s[i],42+i*34,98,0);
		}
		graphics.setClip(42 + actionType * 34, 93, 6, 4);
		graphics.drawImage(arrowImage, 42 + actionType * 34, 93, 0);
	}

	private String dialogText;
	private String infoText;
	private Graphics graphics;
	private boolean paused;
	private int frameIndex;
	boolean dirty;
	private int currentState;
	private int nextState;
	private int returnState;
	private int battleFlag;
	public Sound sound = null;
	public Sound bgm;
	public boolean soundEnabled;
	private int selectedUnit;
	private int jumpTimer;
	int cursorX;
	private int cursorColumn;
	private int actionTimer;
	int frameCount;
	private int direction;
	private int playerX, playerY;
	private int fadeAlpha;
	private int attackTimer;
	private int animTick;
	private int menuIndex;
	private boolean battleOver;
	private int blockThreshold;
	private Image[] icons;
	private int animFrame2;
	private int facing;
	private int textLength;
	private int actionType;
	private Image arrowImage;
	private Image backgroundImage;
	private Image bgImage;
	private int[][] unitStats;
	public static byte[][] mapData;
	private int mapColEnd;
	private int cameraX;
	private boolean advancePending;
	private int elapsedTicks;
	private boolean autoMode;
	private int chapter;
	public int chapter2;
	private boolean hasWeapon;
	private boolean bonusUnlocked;
	private boolean confirmed;
	private boolean hasItemV;
	private int[] flags;
	private int[][] enemies;
	private int[][] enemyTargets;
	private int[][] enemyStats;
	private int[][] enemyStats2;
	private int[][] playerStats;
	private int[][] actorTable;
	private int[][] activeEffects;
	private int[][] doorTable;
	private boolean connected;
	private int activeSlotA;
	private boolean active;
	private boolean ready;
}
