package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas
{
	private int timer;
	private int elapsedTicks;
	private int cursorCol;
	private int selectedUnit;
	private int frameIndex;
	private byte[] dataBuffer;
	private boolean paused;
	private boolean attacked;
	private boolean bonusUnlocked;
	private boolean battleOver;
	private boolean hasWeapon;
	private boolean allowed;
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
	private int tradeMode;
	private int activeSlotA;
	private int actionType;
	private int actionSubtype;
	int frameCount;
	private int nextState;
	private int activeUnit;
	private int expGained;
	private int moveTotal;
	public Sound bgm;
	private boolean advancePending;
	private Graphics graphics;
	public boolean audioEnabled;
	private int menuIndex;
	private int cursor;
	private Image arrowImage;
	private Image[] unitImages;
	private Image[] icons;
	private Image cursorImage;
	private Image bgImage;
	private Image menuBackground;
	private Image buttonImage;
	private Image statusImage;
	private Image hudImage;
	private int lastKey;
	private int fadeArgb;
	private int[][] unitStats;
	public static byte[][] mapData;
	private int[][] actorTable;
	private int lastX;
	private int animFrame;
	private int comboCount;
	private int comboTimer;
	private int hpBarWidth;
	private int mapColEnd;
	private int cameraX;
	private int attackTimer;
	private int gold;
	private boolean cancelled;
	private int scriptTimer;
	private int[][] actionQueue;
	private int[] itemSlots;
	private int[][] enemyTargets;
	private int[][] enemyStats;
	private int[][] allyUnits;
	private byte[] frameBuffer;
	private int[][] bufferA;
	private int[][] enemyStats2;
	private int[] itemIds;
	private int[][] activeItems;
	private int[] activeTriggerKeys;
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
	private int[] attackVector;
	private int[][] playerStats;
	private boolean animating;
	private int facing;
	private int[] itemCounts;
	private int direction;
	private int[] flags;
	private int playerX;
	private int playerY;
	private int battleMode;
	private byte[] saveBuffer;
	int cursorX;
	private int battleFlag;
	private int cursorDelay;
	private int currentState;
	private int returnState;
	private int encounterSteps;
	private String infoText;
	private int textLength;
	private String label;
	private int infoVisible;
	private int[][] doorTable;
	private int animFrame2;
	public int chapter2;
	private int clearedMask;
	private int offsetX;
	private int offsetY;

	/**
	 * Maps columns 1, 2, 5 and 6 to entries 0 to 3. Any other column leaves menuIndex unchanged.
	 */
	private final void syncMenuIndex() {
        if (cursorCol == 1) {
            menuIndex = 0;
        } else if (cursorCol == 6) {
            menuIndex = 3;
        } else if (cursorCol == 2) {
            menuIndex = 1;
        } else if (cursorCol == 5) {
            menuIndex = 2;
        }
    }

    /**
     * The tier must be 0 to 4, or the array access throws.
     */
    private static int getTierValue(int tier) {
        final int[] tiers = new int[]{20, 200, 40, 120, 500};
        return tiers[tier];
    }

    private final void drawEnemyHealthBars() {
        int f1 = 0, f2 = 0;
        for (int i = 0; i < 2; ++i) {
            if (enemyStats[i][3] != -1 && enemyStats[i][4] >= 1 && enemyStats[i][2] != -1) {
                loadFrame(enemyStats[i][3], enemyStats[i][2]);
                // The sprite is centred on the unit position and then shifted by frame offsets 0
                // and 1. Entries 4 and 5 size the clip, and 2 and 3 place the sheet so the clip
                // shows the right cell.
                f2 = enemyStats[i][0] - frameBuffer[4] / 2 + frameBuffer[0];
                f1 = enemyStats[i][1] - frameBuffer[5] / 2 + frameBuffer[1];
                graphics.setClip(f2, f1, frameBuffer[4], frameBuffer[5]);
               graphics.drawImage(unitImages[enemyStats[i][3]], f2 - frameBuffer[2], f1 - frameBuffer[3], 0);
               drawStatusBar(enemyStats[i][0] - 12, f1 - 6, 0, enemyStats[i][4], enemyStats[i][5], 24, 6);
            }
        }
    }

    /**
     * Draws the digits right to left, 7 px apart, each cut from a 6x5 cell of the strip in
     * unitImages[14] at offset digit*6. For 305 it draws 5 at x, 0 at x-7 and 3 at x-14. The
     * do-while still draws one digit for 0. Value must not be negative, because value % 10 would
     * then move the strip the wrong way.
     */
    private final void drawDigits(int value, int x, int y, int align) {
        int count = 0;
        do {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - value % 10 * 6 - count * 7, y, 0);
            ++count;
        } while ((value /= 10) != 0);
        // After the last digit, align 2 draws strip cell 11 and align 1 draws cell 10, one step
        // left of the leading digit. Align 0 draws nothing extra. drawEffectValues passes 2 for
        // positive values and 1 otherwise.
        if (align == 2) {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - 72 + 6 - count * 7, y, 0);
        } else if (align == 1) {
            graphics.setClip(x - count * 7, y, 6, 5);
            graphics.drawImage(unitImages[14], x - 60 - 0 - count * 7, y, 0);
        }
    }

    private final void tickCounter() {
        if (checkTurnReady()) {
            ++actionTimer;
        }
    }

    private final void drawItemInfo() {
        drawItemMenu();
        graphics.setColor(13149293);
        graphics.fillRect(0, 76, 128, 52);
        graphics.setColor(2359308);
        graphics.drawRect(0, 76, 128, 52);
        // The high 16 bits of an item id select its info text.
        infoText = getInfoString(itemIds[cursor] >> 16);
        drawWrappedText();
    }

    private final void resetPhase() {
        // Restarts the attack animation at tick 0. The direct call sets up the vector at once
        // instead of waiting a frame.
        if (actionTimer == 1) {
            actionTimer = 0;
            frameIndex = 0;
            currentState = 124;
            nextState = 124;
            animateAttack();
        }
    }

    private final void clearImageCache() {
        for (int i = 0; i < 16; ++i) {
           unitImages[i] = null;
        }
    }

    private final void loadSpriteImages() {
        loadImages(3);
        // Stops at the first empty enemy slot, so slot 1 is not loaded when slot 0 is -1.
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
		int align = attackVector[2] > 0 ? 2 : 1;
		int value = attackVector[2] > 0 ? attackVector[2] : -attackVector[2];
		// Types 6 and 8 show one number at the vector. Type 7 with group 0 does the same, and
		// other group values repeat it over each living enemy or ally at one height. Other types
		// show nothing.
		if (enemyTargets[selectedUnit][0] != 6 && enemyTargets[selectedUnit][0] != 8) {
			if (enemyTargets[selectedUnit][0] == 7) {
				if (unitStats[selectedUnit][1] == 0) {
					drawDigits(value, attackVector[0], attackVector[1], align);
					return;
				}
				// In the enemy phase a grouped skill always shows over the living allies.
				if (!paused) {
					if (unitStats[selectedUnit][2] == 0) {
						for (int i = 0; i < 2; i++) {
							if (enemyStats[i][4] >= 1) {
								drawDigits(value, enemyStats[i][0], attackVector[1], align);
							}
						}
						return;
					}
					for (int i = 0; i < 2; i++) {
						if (playerStats[i][0] >= 1) {
							drawDigits(value, allyUnits[i][0], attackVector[1], align);
						}
					}
					return;
				}
				for (int i = 0; i < 2; i++) {
					if (playerStats[i][0] >= 1) {
						drawDigits(value, allyUnits[i][0], attackVector[1], align);
					}
				}
			}
			return;
		}
		drawDigits(value, attackVector[0], attackVector[1], align);
	}

	private final void animateAttack() {
		if (!paused) {
			if (actionTimer == 0) {
				if (enemyTargets[selectedUnit][0] == 6) {
					attackVector[0] = enemyStats[enemyTargets[selectedUnit][1]][0];
					attackVector[1] = enemyStats[enemyTargets[selectedUnit][1]][1] - 10;
					// Damage is the attacker's stat times (75 + roll) percent, negated. With stat
					// 40 and a roll of 10, 40*85/100 = 34, so -34 is stored.
					attackVector[2] = 0 - playerStats[selectedUnit][2] * (75 + randomInt(25, System.currentTimeMillis())) / 100;
				} else if (enemyTargets[selectedUnit][0] == 7) {
					if (unitStats[selectedUnit][2] == 0) {
						attackVector[0] = enemyStats[enemyTargets[selectedUnit][1]][0];
						attackVector[1] = enemyStats[enemyTargets[selectedUnit][1]][1] - 10;
						attackVector[2] = -unitStats[selectedUnit][3];
					} else {
						attackVector[0] = allyUnits[enemyTargets[selectedUnit][1]][0];
						attackVector[1] = allyUnits[enemyTargets[selectedUnit][1]][1] - 10;
						attackVector[2] = unitStats[selectedUnit][3];
					}
				} else if (enemyTargets[selectedUnit][0] == 8) {
					attackVector[0] = allyUnits[enemyTargets[selectedUnit][1]][0];
					attackVector[1] = allyUnits[enemyTargets[selectedUnit][1]][1] - 10;
					// getItemPrice packs the effect: bits 8-15 pick the playerStats column and the
					// low byte is the amount. Only the amount is shown.
					attackVector[2] = getItemPrice(activeItems[selectedUnit][0]) & 0xFF;
				}
			}
			++actionTimer;
			attackVector[1] -= 4;
			// Tick 0 sets up the vector and the number rises 4 px per tick. The effect lands on
			// tick 5, after four ticks of display.
			if (actionTimer == 5) {
				int f1 = 0;
				if (enemyTargets[selectedUnit][0] == 6) {
					enemyStats[enemyTargets[selectedUnit][1]][4] += attackVector[2];
				} else if (enemyTargets[selectedUnit][0] == 7) {
					playerStats[selectedUnit][1] -= unitStats[selectedUnit][4];
					if (unitStats[selectedUnit][2] != 0) {
						if (unitStats[selectedUnit][1] == 0) {
							final int n = enemyTargets[selectedUnit][1];
							playerStats[n][0] += attackVector[2];
							// Healing is capped at column 6 (max HP). Damage to enemies is not
							// clamped here.
							playerStats[n][0] = playerStats[n][0] > playerStats[n][6] ? playerStats[n][6] : playerStats[n][0];
						} else {
							for (int i = 0; i < 2; ++i) {
								if (playerStats[i][0] >= 1) {
									playerStats[i][0] += attackVector[2];
									playerStats[i][0] = playerStats[i][0] > playerStats[i][6] ? playerStats[i][6] : playerStats[i][0];
								}
							}
						}
					} else if (unitStats[selectedUnit][1] != 0) {
						for (int i = 0; i < 2; ++i) {
							enemyStats[i][4] += attackVector[2];
						}
					} else {
						enemyStats[enemyTargets[selectedUnit][1]][4] += attackVector[2];
					}
				} else if (enemyTargets[selectedUnit][0] == 8) {
					int n = getItemPrice(activeItems[selectedUnit][0]);
					int n2 = enemyTargets[selectedUnit][1];
					if (activeItems[selectedUnit][0] == 4) {
						allyUnits[n2][2] = 0;
						selectedUnit = 1;
					}
					// Adds the low byte to the column named by the high byte, then caps HP and MP
					// at their maxima in columns 6 and 7.
					playerStats[n2][n >> 8 & 0xFF] += (n & 0xFF);
					playerStats[n2][0] = playerStats[n2][0] > playerStats[n2][6] ? playerStats[n2][6] : playerStats[n2][0];
					playerStats[n2][1] = playerStats[n2][1] > playerStats[n2][7] ? playerStats[n2][7] : playerStats[n2][1];
				}
				startPlayerTurn();
			}
		} else {
			if (actionTimer == 0) {
				attackVector[0] = allyUnits[enemyTargets[selectedUnit][1]][0];
				attackVector[1] = allyUnits[enemyTargets[selectedUnit][1]][1];
				// Enemy damage is n*n / defence, with n = skill damage + 2 * target column 9. For
				// skill 10, column 9 = 3 and defence 8: n = 16 and 256/8 = 32, stored as -32.
				// Column 3 of the target must be non-zero.
				int n = unitStats[selectedUnit][3] + playerStats[enemyTargets[selectedUnit][1]][9] * 2;
				attackVector[2] = -n * n / playerStats[enemyTargets[selectedUnit][1]][3];
			}
			++actionTimer;
			attackVector[1] -= 4;
			if (actionTimer == 5) {
				if (unitStats[selectedUnit][1] != 0) {
					for (int i = 0; i < 2; ++i) {
						playerStats[i][0] += attackVector[2];
					}
				} else {
					playerStats[enemyTargets[selectedUnit][1]][0] += attackVector[2];
				}
				// Allies at or below 0 HP are pinned to 0 and set to frame 4. This runs for both
				// allies, whether or not they were hit.
				for (int i = 0; i < 2; ++i) {
					if (playerStats[i][0] < 1) {
						playerStats[i][0] = 0;
						allyUnits[i][2] = 4;
					}
				}
				startNextBattle();
			}
		}
	}

	private final void drawPlayerUnits() {
		int f1 = 0, f2 = 0;
		for (int i = 0; i < 2; ++i) {
			// Unit 1 is drawn only while allowed is set and the battle has not ended. Unit 0 is
			// drawn whenever it has a frame.
			if (allyUnits[i][2] != -1 && (!battleEnded && allowed || i != 1)) {
				loadFrame(10 + i, allyUnits[i][2]);
				f2 = allyUnits[i][0] - frameBuffer[4] / 2 + frameBuffer[0];
				f1 = allyUnits[i][1] - frameBuffer[5] / 2 + frameBuffer[1];
				graphics.setClip(f2, f1, frameBuffer[4], frameBuffer[5]);
				graphics.drawImage(unitImages[10 + i], f2 - frameBuffer[2], f1 - frameBuffer[3], 0);
				// The bars of the acting unit are hidden while state 6 runs.
				if (selectedUnit != i || currentState != 6) {
					drawStatusBar(allyUnits[i][0] - 12, f1 - 6, 0, playerStats[i][0], playerStats[i][6], 24, 6);
					drawStatusBar(allyUnits[i][0] - 12, f1, 1, playerStats[i][1], playerStats[i][7], 24, 6);
				}
			}
		}
	}

	private final void updateState2() {
		switch (currentState) {
			case 5:
				rollEscape();
				break;
			case 6:
				completeStep();
				break;
			case 7:
				stepEnemyTurn();
				break;
			case 8:
				resetPhase();
				break;
			case 21:
				stepAnimation();
				break;
			case 124:
				animateAttack();
				break;
			case 125:
				setupEnemyAttacks();
				break;
			case 128:
				enterBattle();
				break;
			case 129:
				leaveBattle();
				break;
		}
        // Restarts the music whenever it has stopped; state 1 is the Nokia Sound stopped state.
        // This runs after every battle-state update.
        if (soundEnabled && bgm.getState() == 1) {
            bgm.play(0);
        }
	}

	private final void drawVictoryPanel() {
		int n = 0;
		int i = 0;
		int n3 = 0;
		// Counts the set bits among the low two of clearedMask. The panel grows 12 px per level-up
		// line, so mask 3 gives height 37 + 24 = 61.
		do {
			n += (clearedMask >> n3 & 0x1);
		} while (++n3 != 2);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(13149293);
		graphics.fillRect(24, 24, 81, 37 + n * 12);
		graphics.setColor(0);
		graphics.drawRect(23, 23, 82, 38 + n * 12);
		graphics.drawString("\u6218\u6597\u80dc\u5229", 40, 24, 0);
		graphics.drawString("\u83b7\u5f97\u91d1\u94b1", 24, 36, 0);
		graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", 24, 48, 0);
		drawDigits(moveTotal, 94, 40, 0);
		drawDigits(expGained, 94, 52, 0);
		int n4 = 0;
		int n5 = 0;
		final String[] array = {"\u695a\u8273\u6f6e\u5df2\u5347\u7ea7", "\u4f55\u96e8\u99a8\u5df2\u5347\u7ea7"};
		do {
			// Bit n5 selects line n5 of the array. Lines are packed upward with n4, so a lone bit
			// 1 still prints on the first row.
			if ((n3 = (clearedMask >> n5 & 0x1)) == 1) {
				graphics.setClip(24, 60 + n4 * 12, 72, 12);
				graphics.drawString(array[n5], 24, 60 + n4 * 12, 0);
				++n4;
			}
		} while (++n5 != 2);
	}

	private final void checkStepEncounter() {
		// A step counts only when the player is on the 16 px grid (Y offset by 12) and has moved
		// since the last counted step. Standing still on a tile adds nothing.
		if (playerX % 16 == 0 && (playerY + 12) % 16 == 0 && (playerX != savedX || playerY != savedY)) {
			++encounterSteps;
			savedX = playerX;
			savedY = playerY;
			// Ten counted steps start a random battle (battleMode 4).
			if (encounterSteps >= 10) {
				battleMode = 4;
				useItem(-1, 0);
				runSceneActions(3, 4);
			}
		}
	}

	private final void drawMenuPanel() {
		switch (returnState) {
			case 3:
				drawStatusPanel();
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
		// The highlight steps 20 px, so menuIndex is 0 or 1 here.
		graphics.drawRect(50, 46 + menuIndex * 20, 28, 15);
	}

	private final void setupEnemyAttacks() {
		int i = 0;
		for (i = 0; i < 2; i++) {
			if (enemyStats[i][4] >= 1) {
				final int n = randomInt(99, System.currentTimeMillis() * 100L);
				final int n2 = enemyStats[i][3];
				int n3;
				// Picks the first skill slot whose threshold exceeds the roll. The thresholds of
				// every enemy type must rise above the largest roll, or this loop runs past the
				// table.
				for (n3 = 0; n >= getSkillThreshold(n2, n3); ++n3) {
				}
				unitStats[i][0] = getUnitSkill(n2, n3);
				unitStats[i][1] = getSlotGroup(unitStats[i][0]);
				unitStats[i][2] = 0;
				unitStats[i][3] = getUnitDamage(n2, n3);
				enemyTargets[i][0] = 7;
				// The roll's parity picks the target. The other ally is taken if that one has no
				// HP left.
				if (playerStats[n % 2][0] > 0) {
					enemyTargets[i][1] = n % 2;
				} else {
					enemyTargets[i][1] = (n + 1) % 2;
				}
			}
		}
		// The first living enemy acts first. If none is alive, selectedUnit keeps its old value.
		for (i = 0; i < 2; i++) {
			if (enemyStats[i][4] > 0) {
				selectedUnit = i;
				break;
			}
		}
		nextState = currentState = 21;
		// paused marks the enemy phase: animateAttack and drawEffectValues take their enemy branch
		// while it is set.
		paused = true;
	}

	private final void drawTileMap() {
		graphics.setClip(0, 0, 128, 128);
		for (int i = 0; i < animFrame2; i++) {
			// Entries with id 255 are skipped and -1 ends the list early. Tile coordinates map to
			// screen as t*16 - 192 + offset, so tile 12 lands at 0 with no offset. Y is raised a
			// further 8 px.
			if (doorTable[i][0] != 255) {
				if (doorTable[i][0] == -1) {
					break;
				}
				graphics.drawImage(icons[doorTable[i][0]], doorTable[i][1] * 16 - 320 + 128 + offsetX, doorTable[i][2] * 16 - 320 + 128 + offsetY - 8, 0);
			}
		}
	}

	/**
	 * Draws a 9-slice box from 16 px cells of cursorImage. The corners are at strip offsets 0, 32,
	 * 48 and 80, the top and bottom edges at 16 and 64, the centre at 96, and the left and right
	 * edges at 112 and 128. w and h should be multiples of 16. At 32 or less only the corner cells
	 * are drawn.
	 */
	private void drawFrame(int x, int y, int w, int h) {
		int i6 = 0;
		int i7 = 0;
		final int n = w / 16;
		final int n2 = h / 16;
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(cursorImage, x - 0, y, 0);
		if (w > 32) {
			i6 = 0;
			while (i6 < n - 1) {
				graphics.setClip(x + 16 + i6 * 16, y, 16, 16);
				graphics.drawImage(cursorImage, x + 16 + i6 * 16 - 16, y, 0);
				++i6;
			}
		}
		graphics.setClip(x + w - 16, y, 16, 16);
		graphics.drawImage(cursorImage, x + w - 16 - 32, y, 0);
		if (h > 32) {
			i6 = 0;
			while (i6 < n2 - 1) {
				graphics.setClip(x, y + 16 + i6 * 16, 16, 16);
				graphics.drawImage(cursorImage, x - 112, y + 16 + i6 * 16, 0);
				if (w > 32) {
					i7 = 0;
					while (i7 < n - 1) {
						graphics.setClip(x + 16 + i7 * 16, y + 16 + i6 * 16, 16, 16);
						graphics.drawImage(cursorImage, x + 16 + i7 * 16 - 96, y + 16 + i6 * 16, 0);
						++i7;
					}
				}
				graphics.setClip(x + w - 16, y + 16 + i6 * 16, 16, 16);
				graphics.drawImage(cursorImage, x + w - 16 - 128, y + 16 + i6 * 16, 0);
				++i6;
			}
		}
		graphics.setClip(x, y + h - 16, 16, 16);
		graphics.drawImage(cursorImage, x - 48, y + h - 16, 0);
		if (w > 32) {
			i6 = 0;
			while (i6 < n - 1) {
				graphics.setClip(x + 16 + i6 * 16, y + h - 16, 16, 16);
				graphics.drawImage(cursorImage, x + 16 + i6 * 16 - 64, y + h - 16, 0);
				++i6;
			}
		}
		graphics.setClip(x + w - 16, y + h - 16, 16, 16);
		graphics.drawImage(cursorImage, x + w - 16 - 80, y + h - 16, 0);
	}

	/**
	 * Drops the shared load buffers, so every loader must call loadResource again before its next
	 * loadImage.
	 */
	private static void releaseResources() {
		bufferData = null;
		imageIndex = null;
		System.gc();
	}

	private final void handleTurnStart() {
       wrapText();
        if (advancePending) {
            advancePending = false;
            // Column 5 of the triggered entry gives the next state. The shop states then choose
            // the trade subtype: 35 and 44 give 2, and 53 and 136 give 1.
            nextState = currentState = doorTable[activeSlotA][5];
            if (currentState == 35 || currentState == 44) {
                actionType = 0;
                actionSubtype = 2;
            } else if (currentState == 53 || currentState == 136) {
                actionType = 0;
                actionSubtype = 1;
            }
            if (doorTable[activeSlotA][0] == 3 && chapter2 == 2 && hasWeapon) {
                bonusUnlocked = true;
                actorTable[0][0] = 1;
                doorTable[0][4] = 16;
            }
        }
    }

	private final void releaseUiImages() {
		statusImage = null;
		cursorImage = null;
		hudImage = null;
		bgImage = null;
		arrowImage = null;
		buttonImage = null;
	}

	private final void loadUiImages() {
		loadResource("c");
		statusImage = loadImage(4);
		cursorImage = loadImage(0);
		hudImage = loadImage(2);
		bgImage = loadImage(1);
		buttonImage = loadImage(3);
		arrowImage = loadImage(5);
		releaseResources();
	}

	private final void updateMode() {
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
				drawStatusMenu();
				break;
			}
			case 21: {
				drawCharacterPanel();
				break;
			}
			case 22: {
				drawStatus();
				break;
			}
			case 23: {
				drawEquipList();
				break;
			}
			case 24: {
				drawBuyList();
				break;
			}
			case 25: {
				drawGameMenu();
				break;
			}
			case 26: {
				drawActionMenu2();
				break;
			}
			case 27: {
				drawStatusPanels();
				break;
			}
			case 28: {
				showDescription();
				break;
			}
			case 29: {
				showEquipInfo();
				break;
			}
			case 30: {
				showBuyInfo();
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
				drawSellList2();
				break;
			}
			case 39:
			case 42: {
				showSellInfo();
				break;
			}
			case 40:
			case 43: {
				showHelpPanel();
				break;
			}
			case 47:
			case 50: {
				drawSellList();
				break;
			}
			case 48:
			case 51: {
				drawQuantityPanel();
				break;
			}
			case 49:
			case 52: {
				drawPortrait();
				break;
			}
			case 55: {
				drawHud();
				break;
			}
			case 56: {
				tickGame();
				break;
			}
			case 57: {
				refreshMenu();
				break;
			}
			case 58: {
				drawIntro();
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
				drawConfirmPrompt();
				break;
			}
			case 140: {
				drawSelectedIcon();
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

	private final void runLevelLogic() {
		switch (chapter2) {
			case 1: {
				resetBackdrop();
				break;
			}
			case 2: {
				resetPortrait();
				break;
			}
			case 3: {
				resetPanel();
				break;
			}
			case 4: {
				clearScene7();
				break;
			}
			case 5: {
				clearScene8();
				break;
			}
			case 6: {
				clearScene9();
				break;
			}
			case 7: {
				clearScene4();
				break;
			}
			case 8: {
				clearScene5();
				break;
			}
			case 9: {
				clearScene6();
				break;
			}
			case 10: {
				unloadImages();
				break;
			}
			case 11: {
				releaseImages2();
				break;
			}
			case 12: {
				clearScene1();
				break;
			}
			case 13: {
				clearScene2();
				break;
			}
			case 14: {
				clearScene3();
				break;
			}
			case 15: {
				releaseMapImage();
				break;
			}
			case 16: {
				clearSceneAndText();
				break;
			}
		}
		System.gc();
	}

	private final void loadLevel() {
		// The map for chapter c is stored at index c-1. It must be read before releaseResources
		// drops the buffer.
		chapter2 = scriptTimer >> 16;//关卡
		loadResource("map");
		loadMapFromRom(chapter2 - 1);
		releaseResources();
		switch (chapter2) {
			case 1: {
				loadMapTwo();
				break;
			}
			case 2: {
				loadMapOne();
				break;
			}
			case 3: {
				loadMapThree();
				break;
			}
			case 4: {
				loadScene8();
				break;
			}
			case 5: {
				loadScene9();
				break;
			}
			case 6: {
				loadScene10();
				break;
			}
			case 7: {
				loadScene5();
				break;
			}
			case 8: {
				loadScene6();
				break;
			}
			case 9: {
				loadScene7();
				break;
			}
			case 10: {
				loadLevelTwo();
				break;
			}
			case 11: {
				loadLevelOne();
				break;
			}
			case 12: {
				loadScene2();
				break;
			}
			case 13: {
				loadScene3();
				break;
			}
			case 14: {
				loadScene4();
				break;
			}
			case 15: {
				initLevelData();
				break;
			}
			case 16: {
				loadScene11();
				break;
			}
		}
		checkUnlock();
	}

	private final void updateLogic() {
		switch (currentState) {
			case 12: {
				startBattle();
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
				useItem2();
				break;
			}
			case 32: {
				equipItem();
				break;
			}
			case 33: {
				applyItem();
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
				sellItem2();
				break;
			}
			case 45: {
				confirmTrade();
				break;
			}
			case 46: {
				refreshSellList();
				break;
			}
			case 49: {
				updateBuy();
				break;
			}
			case 52: {
				sellItem();
				break;
			}
			case 54: {
				pay();
				break;
			}
			case 55: {
				handlePendingReset();
				break;
			}
			case 56: {
				checkMenuReset();
				break;
			}
			case 57: {
				resumeFromPause();
				break;
			}
			case 58: {
				updateIntro();
				break;
			}
			case 59: {
				initLevelFlags();
				break;
			}
			case 137: {
				activateOption();
				break;
			}
			case 138: {
				redrawScreen();
				break;
			}
			case 139: {
				deactivateOption();
				break;
			}
			case 140: {
				handleTurnStart();
				break;
			}
			case 153: {
				// The player position is copied into goldSpent and maxHp, and passed on to
				// setShake and setViewBounds.
				final int goldSpent = playerX;
				this.goldSpent = goldSpent;
				int maxHp = playerY;
				this.maxHp = maxHp;
				setShake(goldSpent, maxHp);
				setViewBounds(goldSpent, maxHp);
				updateByMode();
				checkNpcTriggers();
				break;
			}
		}
		checkNpcTriggers2();
		if (chapter2 == 9) {
			updateDoorTiles();
		}
		updateUnitMoves();
		// Random encounters run only in chapters 4 to 14, except chapter 9.
		if (3 < chapter2 && chapter2 < 15 && chapter2 != 9) {
			checkStepEncounter();
		}
	}
}
