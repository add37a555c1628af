import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
	static int carIndex;
	static int difficulty2;

	private static boolean hasSponsor;

	private static boolean hasPrize;

	private static int currentIndex;

	private static boolean canMove = true;

	private static javax.microedition.lcdui.Graphics graphicsBuffer;

	private static boolean dirty2;

	private static Image[] menuImages;

	private static byte[] decodeBuffer;

	static boolean bonusLevel;

	static int difficulty3;

	private static byte[] sponsorFlags;

	private static byte[] spriteData;

	private static byte[] dataBlock2;

	private static byte[] raceFlags;

	private static int lastSelected = -1;

	private static boolean flagW = false;

	private static boolean flagX = true;

	static int defaultScreen;

	private static boolean dirty;

	private static boolean flagB;

	private static int textCode;

	static int frameDelta;

	private static String currentText;

	static StringBuffer messageBuffer = new StringBuffer();

	static boolean demoMode = false;

	private static int[][][] tileGrid;

	static boolean metricUnits;

	static boolean soundOn2;

	private static int[] levelIds;

	private static int[] levelNameIndex;

	private static int[] damageLevels;

	private static int[] lapTimes;

	static int[] rankedIds;

	static String[] labels;

	static int[] order;

	static int[] finished;

	private static int[] segmentX;

	private static int selectedIndex;

	private static int bonusTimer;

	static int chosenIndex = -1;

	private static int currentRaceSlot;

	static int difficulty4;

	static int playerPlace;

	private static int[] itemIndices;

	private static int[] baseArray;

	static int[] activeTable;

	static Sprite[] sprites;

	private static int[] scratchBuffer;

	private static Sprite[] cursorSprites;

	static int pageIndex;

	static int cameraY2;

	static int fadeStep;

	private static int scrollCount;

	private static int phaseIndex;

	private static int historyIndex;

	static int scrollRemainder;

	private static int curCurve;

	private static int lastTrackIndex;

	static int baseAngle;

	static int bgScrollY;

	private static int[] lapCounts;

	private static int[] pixelBuffer;

	static int columnCount;

	static int[] blockedColumns;

	static int[] historyBuf;

	private static int[] animFrames = new int[8];
	private static int[] animValues = new int[8];
	private static int[] animTargets = new int[8];
	private static int[] animDone = new int[8];
    static int startDelay = 0;
    static int scoreOffset = 0;
    private static boolean nitroUsed = false;
    private static boolean leadTaken = false;
    static int lives = 0;
    static int crashCount = 0;
    static int spinCount = 0;
    static boolean bonusActive = false;
    static int pickupTimer = 0;
    private static int collisions = 0;
    static int lapsLeft = 0;
    static int slotCount = 0;
    static int minSpeed = 0;
    static int startTime = 0;
    static int cursorMoves = 0;
    static int actionCount = 0;

    private static boolean hasCoinBonus;
    private static int boostCount = 0;
    private static int streak = 0;
    private static int bestStreak = 0;
    private static int passedCount = 0;
    static int pendingZ = 0;

    private static int[] intBuffer;

    private static String currentLabel;

    static Racer player;

    static Racer[] enemies;

    private static int randomSeed;

    static int screenWidth = 320;

    static int screenHeight = 240;

    static int clipBottomMax;

    static int fontId = GameConfig.defaultFontId;

    static int cursorX;

    private static int achievementBits;

    static int bufferSize = 512;

    private static int frameCounter;

    private static int scrollPos;

    private static int scrollLimit;

    private static int scrollStep;

    private static int carOffset;

    private static String labelText;

    private static String hintText;

    private static int raceTime;

    private static int loadState;

    static int pendingLevel;

    private static int[] hitLimits;

    private static int[] itemWidths;

    private static int selectedItem;

    private static boolean hapticOn;

	private static void resetState() {
		startDelay = 0;
		hasCoinBonus = false;
		scoreOffset = 0;
		lives = 0;
		crashCount = 0;
		spinCount = 0;
		bonusActive = false;
		pickupTimer = 0;
		lapsLeft = 0;
		leadTaken = false;
		nitroUsed = false;
		cursorMoves = 0;
		collisions = 0;
		boostCount = 0;
		streak = 0;
		bestStreak = 0;
		passedCount = 0;
		pendingZ = 0;
		slotCount = 0;
		minSpeed = 0;
		startTime = 0;
		actionCount = 0;
	}

	/**
	 * Short form that always starts at step 0 and takes its view distance and scales from Assets.
	 * sizeA is never read, and sizeC is passed on as the line color.
	 */
	private static void drawTrail(int trail, int baseX, int baseY, int sizeA, int sizeB,
			int sizeC, boolean tint, boolean fade, boolean marker) {
		drawTrail(trail, baseX, baseY, Assets.viewDistance, Assets.viewScale, Assets.viewScale, 0, sizeB,
				sizeC, tint, fade, marker);
	}

	/**
	 * Projects the stored points of trail `trail` from step `from` to step `to` inclusive and
	 * joins consecutive points with lines. Steps wrap modulo 36, so a range of 0..36 closes the
	 * loop back onto point 0. Returns without drawing when tileGrid is not loaded.
	 */
	private static void drawTrail(int trail, int baseX, int baseY, int scaleA, int scaleB,
			int scaleC, int from, int to, int color, boolean useColor, boolean fade, boolean marker) {
		int prevX = 0, prevY = 0;
		int red = 0, green = 0, blue = 0;
		// Off-screen default, so the start marker lands outside the view if step 0 is not in the
		// drawn range.
		int firstX = -20, firstY = -20;
		if (tileGrid == null)
			return;
		int[][] path = tileGrid[trail];
		if (useColor) {
			red = (color >> 16) & 0xFF;
			green = (color >> 8) & 0xFF;
			blue = color & 0xFF;
		}
		for (int step = from; step <= to; step++) {
			// Index 36 maps back to 0, which lets the caller pass 36 to draw the closing segment.
			int idx = step % 36;
			int angle = path[0][idx];
			// With fade set, every point's angle is shifted by the same animation-time term, so
			// the trail turns as a whole over time.
			if (fade)
				angle += Graphics2.animTime >> 4;
			int px = path[1][idx];
			int depth = path[2][idx];
			int sx = Graphics2.fixMul(px, Graphics2.sin(angle));
			int sy = Graphics2.fixMul(px, Graphics2.cos(angle));
			// rotate the point by the view tilt
			int tilted = Graphics2.fixSub(Graphics2.fixMul(depth, Graphics2.cos(Assets.viewTilt)),
					Graphics2.fixMul(sy, Graphics2.sin(Assets.viewTilt)));
			int sz = Graphics2.fixAdd(Graphics2.fixMul(tilted, Graphics2.sin(Assets.viewTilt)),
					Graphics2.fixMul(sy, Graphics2.cos(Assets.viewTilt)));
			// perspective projection
			int cs = Graphics2.fixAdd(scaleA, sy);
			int f1 = Graphics2.fixDiv(Graphics2.fixMul(sx, scaleB), cs);
			int f2 = Graphics2.fixDiv(Graphics2.fixMul(sz, scaleC), cs);
			int screenX = baseX + Graphics2.toInt(f1);
			int screenY = baseY - Graphics2.toInt(f2);
			// A segment needs a previous point, so nothing is drawn on the first iteration; prevX
			// and prevY only hold real values from here on.
			if (step > 0) {
				if (useColor) {
					// The shade factor depends on depth relative to viewScale, so far points are
					// drawn darker or lighter between shadeFrom and shadeTo.
					int scale = approach(Graphics2.shadeFrom, Graphics2.shadeTo, Graphics2.fixDiv(sy, Assets.viewScale));
					Graphics2.setRGB(Graphics2.toInt(red * scale),
							Graphics2.toInt(green * scale),
							Graphics2.toInt(blue * scale));
				} else
					Graphics2.setColor(color);
				// Four offset lines give a stroke about three pixels thick.
				Graphics2.drawLine(prevX, prevY - 1, screenX, screenY - 1);
				Graphics2.drawLine(prevX, prevY, screenX, screenY);
				Graphics2.drawLine(prevX, prevY + 1, screenX, screenY + 1);
				Graphics2.drawLine(prevX + 1, prevY, screenX + 1, screenY);
			}
			if (step == 0) {
				firstX = screenX;
				firstY = screenY;
			}
			prevX = screenX;
			prevY = screenY;
		}
		// The marker is placed at step 0's projected point. It shows off-screen when the range did
		// not include step 0.
		if (marker) {
			Graphics2.setColor(0x29B703);
			Graphics2.fillArc(firstX - 4, firstY - 4, 8, 8, 0, 360);
		}
	}

	/**
	 * Bit 0x4 draws frame 2, 0x2 frame 0, 0x1 frame 1 and 0x8 frame 3 of sprite 37. For example,
	 * mask 3 draws frames 0 and 1.
	 */
	private static void drawButtons(int mask) {
		int bits = mask;
		if ((mask & 0x4) == 0x4)
			sprites[37].draw(Graphics2.graphics, 2, 0, 0);
		if ((bits & 0x2) == 0x2)
			sprites[37].draw(Graphics2.graphics, 0, 0, 0);
		if ((bits & 0x1) == 0x1)
			sprites[37].draw(Graphics2.graphics, 1, 0, 0);
		if ((bits & 0x8) == 0x8)
			sprites[37].draw(Graphics2.graphics, 3, 0, 0);
	}

	/**
	 * Draws one more frame of sprite 72 each call while scrollPos is negative, until scrollStep
	 * reaches the sheet's count. When scrollPos passes -scrollLimit, it restarts at +scrollLimit.
	 * scrollPos falls by frameDelta on every call, so the negative phase lasts about
	 * scrollLimit/frameDelta frames.
	 */
	private static void updateScroll() {
		Sprite sprite;
		int width = (sprite = sprites[72]).sheet.getCount(1);
		dirty = false;
		if (scrollPos < 0) {
			if (scrollStep < width) {
				sprite.sheet.drawFrame(Graphics2.graphics, 1, scrollStep, 0, 0, 0);
				sprite.sheet.drawFrame(Graphics2.graphics, 2, scrollStep, 0, 0, 0);
				scrollStep++;
			}
			if (scrollPos < -scrollLimit) {
				scrollPos = scrollLimit;
				scrollStep = 0;
			}
			dirty = true;
		}
		scrollPos -= frameDelta;
	}

	private static void handleOption(int option) {
		switch (option) {
			default:
				break;

			case 0:
				soundOn2 = !soundOn2;
				try {
					// The volume is applied before playback starts or stops, so a restarted track
					// picks up the current setting. Sound errors are printed and the toggle keeps
					// its new value.
					applyShakeVolume();
					if (soundOn2) {
						FileStore.stop();
						FileStore.play(14, 1, 7);
					} else
						FileStore.stopAll();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 1:
				flagX = false;
				break;

			case 2:
				metricUnits = !metricUnits;
				break;

			case 5:
				hapticOn= !hapticOn;
				break;
		}
	}

	private static void drawCurrentText() {
		if (dirty2) {
			BaseScreen.drawPanel(Graphics2.graphics, 9, 0, 0);
			BaseScreen.loadRect(9, 3);
			cursorSprites[0].sheet.setPalette(0);
			drawScaledText(currentText, 0, BaseScreen.rectX + (BaseScreen.rectW >> 1), BaseScreen.rectY + (BaseScreen.rectH >> 1),
					BaseScreen.rectW, -1, 3, true);
			BaseScreen.loadRect(9, 4);
			int menuX = BaseScreen.rectX;
			int menuY = BaseScreen.rectY;
			drawText(Graphics2.getText(62), 2, menuX, menuY, 3);
		}
	}

	/**
	 * In championship mode this draws the track panel only when dirty2 is set, and max must be
	 * non-zero. For example, value 50 and max 200 give a marker at step 9 of 36 and show "25%".
	 * Otherwise it draws a two-color bar of height 2 at y 199, red for the filled share of the
	 * screen width.
	 */
	private static void drawStatusLine(int x, int y, int value, int max, boolean championship) {
		int screenW = screenWidth;
		if (championship) {
			if (dirty2) {
				String s1 = Graphics2.getText(GameConfig.levelTextIds[currentIndex * 11]);
				int i5 = (value * 36) / max;
				int i6 = (value * 100) / max;
				BaseScreen.loadRect(9, 5);
				cursorSprites[1].sheet.setPalette(0);
				drawText(s1, 1, BaseScreen.rectX, BaseScreen.rectY, 6);
				formatTime(levelIds[currentIndex]);
				cursorSprites[0].sheet.setPalette(0);
				int ay1 = BaseScreen.rectX;
				int i7 = BaseScreen.rectY + 15;
				drawText(Graphics2.getText(286), 0, ay1, i7, 6);
				cursorSprites[0].sheet.setPalette(0);
				drawText(new StringBuffer().append(labels[levelNameIndex[currentIndex]]).append(" ")
						.append(messageBuffer.toString()).toString(), 0, BaseScreen.rectX, BaseScreen.rectY + 27, 6);
				BaseScreen.loadRect(9, 2);
				// First draws the full loop in one color (0..36 closes it), then draws the
				// progress part over it with the start marker.
				drawTrail(currentIndex, BaseScreen.rectX, BaseScreen.rectY, 0, 36, 9671571, false, false, false);
				drawTrail(currentIndex, BaseScreen.rectX, BaseScreen.rectY, 0, i5, 13572120, false, false, true);
				BaseScreen.loadRect(9, 10);
				cursorSprites[1].sheet.setPalette(0);
				drawText(new StringBuffer().append(i6).append("%").toString(), 1, BaseScreen.rectX, BaseScreen.rectY, 6);
				return;
			}
		} else {
			x -= screenW / 2;
			if (value > 0) {
				value = (value * screenW) / max;
				Graphics2.graphics.setColor(0xBD0000);
				drawClipped(x, 199, value, 2);
				Graphics2.graphics.setColor(0xE6E6E6);
				drawClipped(x + value, 199, screenW - value, 2);
			}
		}
	}

	/**
	 * Row rules: without the bonus level there are two rows (car, track) and selectedItem flips
	 * between 0 and 1. With the bonus level, car 2 opens a third row for pendingLevel, which
	 * cycles from 1 to 5. carIndex wraps within maxCar, and the track wraps within trackList.
	 */
	private static void updateChampionshipMenu() {
		if (flagB && defaultScreen == 17) {
			carIndex = 0;
			difficulty2 = 0;
		}
		int maxCar = 2;
		if (bonusLevel)
			maxCar = 3;
		int levelCount = Assets.trackList.length;
		if (flagB)
			selectedItem = 0;
		if (bonusLevel) {
			int rowMax = carIndex == 2 ? 3 : 2;
			if (Graphics2.isKeyPressed(2)) {
				if (++selectedItem == rowMax)
					selectedItem = 0;
				startMusic();
			} else if (Graphics2.isKeyPressed(1)) {
				startMusic();
				if (--selectedItem < 0)
					selectedItem = rowMax - 1;
			}
		} else if (Graphics2.isKeyPressed(2) || Graphics2.isKeyPressed(1)) {
			selectedItem = 1 - selectedItem;
			startMusic();
		}
		if (Graphics2.isKeyPressed(3)) {
			if (selectedItem == 0) {
				if (--carIndex < 0)
					carIndex = maxCar - 1;
			} else if (selectedItem == 1) {
				if (--difficulty2 < 0)
					difficulty2 = levelCount - 1;
			} else if (selectedItem == 2 && --pendingLevel < 1)
				pendingLevel = 5;
			startMusic();
		} else if (Graphics2.isKeyPressed(4)) {
			if (selectedItem == 0) {
				if (++carIndex > maxCar - 1)
					carIndex = 0;
			} else if (selectedItem == 1) {
				if (++difficulty2 > levelCount - 1)
					difficulty2 = 0;
			} else if (selectedItem == 2 && ++pendingLevel > 5)
				pendingLevel = 1;
			startMusic();
		}
		// pendingLevel is 0 for any car other than 2 and at least 1 for car 2. Bit pendingLevel+1
		// of raceFlags[0] therefore gates the start.
		if (carIndex != 2)
			pendingLevel = 0;
		else if (pendingLevel == 0)
			pendingLevel = 1;
		if ((Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) && hasPrize) {
			currentLabel = Graphics2.getText(GameConfig.modeTextIds[carIndex * 13]);
			if (!bonusLevel) {
				playJingle();
				difficulty4 = 0;
				chosenIndex = 0;
				currentRaceSlot = 0;
				(itemIndices = new int[3])[2] = 1;
				itemIndices[0] = 1;
				itemIndices[1] = 1;
				activeTable = itemIndices;
				difficulty3 = Integer.parseInt(Graphics2.getText(Assets.trackValueTextIds[currentRaceSlot]));
				playerPlace = 20;
				// Resets 20 ranking slots, so order, rankedIds and lapTimes must hold at least 20
				// entries.
				for (int loopIndex = 0; loopIndex < 20; loopIndex++) {
					order[loopIndex] = loopIndex;
					rankedIds[loopIndex] = loopIndex;
					lapTimes[loopIndex] = 0;
				}
				// initChampionship runs twice: first with the defaults set above (car 0, slot 0),
				// and again after the chosen car and track are applied. Its errors only build an
				// unused string and are otherwise ignored.
				try {
					initChampionship(true);
				} catch (Exception e1) {
					new StringBuffer().append("[!!] cGame.Championship_InitData(): ").append(e1);
				}
				chosenIndex = carIndex;
				currentRaceSlot = difficulty2;
				difficulty3 = Integer.parseInt(Graphics2.getText(Assets.trackValueTextIds[currentRaceSlot]));
				// For car 1, ids 0 and 1 swap places in the starting ranking.
				if (chosenIndex == 1) {
					rankedIds[0] = 1;
					rankedIds[1] = 0;
				}
				int damageSum = 0;
				for (int k = 0; k < 3; k++)
					damageSum += damageLevels[k];

				// Scene 12 follows when the first three damage levels sum to zero; otherwise scene
				// 39 follows.
				if (damageSum == 0)
					setScene(12);
				else
					setScene(39);

				try {
					initChampionship(true);
				} catch (Exception e1) {
					new StringBuffer().append("[!!] cGame.Championship_InitData(): ").append(e1);
				}
			} else {
				boolean canStart;
				if ((canStart = testBit(raceFlags[0], pendingLevel + 1))
						&& hasSponsor) {
					playJingle();
					currentIndex = 10;
					setScene(47);
				}
			}
		}
		// These are refreshed after key handling, so a start press is checked against the flags
		// from the previous frame.
		hasSponsor = sponsorFlags[carIndex] == 1;
		hasPrize = dataBlock2[difficulty2] == 1;
		if (Graphics2.isKeyPressed(19)) {
			playJingle();
			setScene(17);
		}
		updateTransition(false);
	}

	private static void updateLevelSelect() {
		int changed = 0;
		boolean locked = false;
		if (flagB)
			changed = 1;
		if (defaultScreen == 33 || defaultScreen == 23) {
			locked = true;
			if (defaultScreen != 23)
				carOffset = 3;
		}
		if (!locked) {
			if (Graphics2.isKeyPressed(3)) {
				if (--carOffset < 0)
					carOffset = 8;
				changed = 1;
			} else if (Graphics2.isKeyPressed(4)) {
				if (++carOffset == 9)
					carOffset = 0;
				changed = 1;
			}
			// Key codes -1 and 0 both mean no key here.
			if (Graphics2.getLastKey() != -1 && Graphics2.getLastKey() != 0) {
				sprites[8].advance();
				sprites[8].setAnim(0, -1);
				BaseScreen.loadRect(14, 4);
				sprites[8].drawAt(BaseScreen.rectX, BaseScreen.rectY);
			}
		}
		if (changed != 0) {
			textCode = 286;
			labelText = null;
			hintText = null;
			hintText = Graphics2.getText(767 + carOffset);
			labelText = new StringBuffer().append(carOffset + 1).append("/").append(9).toString();
			if (locked) {
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(hintText);
				int index;
				// Removes each backslash together with the character after it. A trailing
				// backslash has no following character, so the delete of two fails and only the
				// backslash is removed.
				while ((index = messageBuffer.toString().indexOf('\\')) >= 0)
					try {
						messageBuffer = messageBuffer.delete(index, index + 2);
					} catch (Exception e1) {
						messageBuffer = messageBuffer.delete(index, index + 1);
					}

				hintText = null;
				hintText = messageBuffer.toString();
			}
		}
		if (Graphics2.isKeyPressed(19)) {
			setScene(defaultScreen);
			playJingle();
		}
	}

	private static void drawMenuState() {
		if (loadState < 2) {
			if (dirty2) {
				drawMenuItems();
				drawButtons(3);
			}
			return;
		} else {
			paintMenu();
		}

	}

	/**
	 * Renders the header and up to seven result rows into off-screen images. Later rows may
	 * rewrite finished[] times so that they strictly increase down the list. segmentX then holds
	 * each row's gap to the row above, with 0 for rows at or above the player's rank.
	 */
	private static void buildMenuImages() {
		int playerShown = 0;
		menuImages = new Image[9];
		int textLength = prepareText(Graphics2.getText(16), 1);

		// The title image is 10 pixels wider than the measured text, and the text is centered
		// inside it.
		menuImages[0] = Image.createImage(textLength + 10, 19);
		Graphics2.setGraphics(graphicsBuffer = menuImages[0].getGraphics());
		drawFrameBorder(0, 0, textLength + 10, 19, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
		int centerX = textLength + 10 >> 1;
		cursorSprites[1].sheet.setPalette(0);
		drawText(Graphics2.getText(16), 1, centerX, 9, 3);
		Graphics2.setGraphics(null);
		menuImages[1] = Image.createImage(210, 14);
		Graphics2.setGraphics(graphicsBuffer = menuImages[1].getGraphics());
		drawFrameBorder(0, 0, 210, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
		cursorSprites[0].sheet.setPalette(1);
		drawText(Graphics2.getText(20), 0, 5, 3, 20);
		int colX = 26;
		Graphics2.setColor(0x252525);
		Graphics2.drawLine(26, 3, 26, 11);
		cursorSprites[0].sheet.setPalette(1);
		drawText(Graphics2.getText(21), 0, 33, 3, 20);
		colX += 184;
		if (!bonusLevel) {
			colX -= 32;
			Graphics2.setColor(0x252525);
			Graphics2.drawLine(178, 3, 178, 11);
			cursorSprites[0].sheet.setPalette(1);
			drawText(Graphics2.getText(19), 0, 183, 3, 20);
		}
		// The time column's x comes out as 138 with the points column and as 170 without it.
		colX -= 72;
		int headerX = colX + 16;
		Graphics2.setColor(0x252525);
		Graphics2.drawLine(colX, 3, colX, 11);
		cursorSprites[0].sheet.setPalette(1);
		drawText(Graphics2.getText(11), 0, headerX, 3, 20);
		Graphics2.setColor(0x1c1c1c);
		Graphics2.drawLine(51, 14, 258, 14);
		Graphics2.setGraphics(null);
		for (int row = 0; row < 7 && row < enemies.length; row++) {
			int rowOffset = 0;
			menuImages[row + 2] = Image.createImage(209, 14);
			Graphics2.setGraphics(graphicsBuffer = menuImages[row + 2].getGraphics());
			int shadowA = 0xA6A1A0;
			int shadowB = 0xA6A1A0;
			int highlight = 0xffffff;
			int height = 14;
			int width = 183;
			int borderLight = 0x1c1c1c;
			int fillMid = 0x606060;
			int borderDark = 0x333333;
			int split = 26;
			int unusedA = 0;
			int unusedB = 0;
			Graphics2.setColor(borderDark);
			drawClipped(0, 0, split, height);
			Graphics2.setColor(fillMid);
			Graphics2.drawLine(1, 0, split, 0);
			Graphics2.setColor(borderLight);
			Graphics2.drawLine(0, 1, 0, height - 2);
			Graphics2.drawLine(1, height - 1, split - 1, height - 1);
			Graphics2.setColor(highlight);
			drawClipped(split, 1, width, height - 2);
			Graphics2.setColor(shadowB);
			Graphics2.drawLine(split, 0, split + width - 1, 0);
			Graphics2.setColor(shadowA);
			Graphics2.drawLine(split + width, 0, split + width, height - 1);
			Graphics2.drawLine(split, height - 1, split + width - 1, height - 1);
			Racer rowPlayer;
			int rank;
			// The seventh row shows the player, with the player's own rank, when the player did
			// not appear in the top six.
			if (row == 6 && playerShown == 0) {
				rowPlayer = player;
				rank = player.rank + 1;
			} else {
				rowPlayer = enemies[row];
				rank = row + 1;
			}
			messageBuffer.delete(0, messageBuffer.length());
			// Rank and points are written as two digits, so values of 100 or more would show the
			// wrong digits.
			messageBuffer.append(rank / 10);
			messageBuffer.append(rank % 10);
			cursorSprites[0].sheet.setPalette(1);
			drawText(messageBuffer.toString(), 0, 8, 3, 20);
			if (rowPlayer == player) {
				cursorSprites[0].sheet.setPalette(1);
				playerShown = 1;
			} else
				cursorSprites[0].sheet.setPalette(0);
			rowOffset += 26;
			drawText(rowPlayer.name, 0, 33, 3, 20);
			rowOffset += 184;
			if (!bonusLevel) {
				rowOffset -= 32;
				Graphics2.setColor(0xc8c8c8);
				Graphics2.drawLine(178, 3, 178, 11);
				int penalty;
				// Only ranks 0..7 score points, through pointsTable.
				if (rowPlayer.rank < 8)
					penalty = GameConfig.pointsTable[rowPlayer.rank];
				else
					penalty = 0;

				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(penalty / 10);
				messageBuffer.append(penalty % 10);
				drawText(messageBuffer.toString(), 0, 194, 3, 17);
			}
			rowOffset -= 72;
			int timeX = rowOffset + 16;
			Graphics2.setColor(0xc8c8c8);
			Graphics2.drawLine(rowOffset, 3, rowOffset, 11);
			if (finished[rowPlayer.id] == 0)
				drawText(Graphics2.getText(18), 0, timeX, 3, 20);
			else {
				// When a time does not exceed the previous row's, a random 1..200 is added to keep
				// the order. This changes the stored result itself.
				if (row != 0 && finished[rowPlayer.id] <= finished[enemies[row - 1].id])
					finished[rowPlayer.id] = finished[enemies[row - 1].id] + Graphics2.randomRange(1, 200);
				formatTime(finished[rowPlayer.id]);
				drawText(messageBuffer.toString(), 0, timeX, 3, 20);
			}
			if (row > 0)
				if (row <= player.rank)
					segmentX[row - 1] = 0;
				else
					segmentX[row - 1] = finished[rowPlayer.id] - finished[enemies[row - 1].id];
			Graphics2.setGraphics(null);
		}
	}

	private static void updateAchievementPrompt() {
		if (flagB) {
			raceTime = 0;
			if (soundOn2)
				try {
					FileStore.load("/6", 24);
					FileStore.stop();
					FileStore.play(24, 1, 7);
				} catch (Exception e1) {
					Exception e2 = e1;
					e2.printStackTrace();
				}
		}
		// Each confirm clears at most the two lowest set achievement bits. The screen only moves
		// on once none are left.
		if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5)) {
			int count = 0;
			for (int bit = 0; bit < 32; bit++) {
				if (testBit(achievementBits, bit)) {
					achievementBits = clearBit(achievementBits, bit);
					count++;
				}
				if (count == 2)
					break;
			}
			if (achievementBits != 0) {
				raceTime = 0;
				return;
			}

			if (bonusLevel)
				setSceneWithBackup(37, 31);
			else
				setScene(31);
		}
	}

	/**
	 * flagB marks the first frame: it resets the view and plays track 2 for ranks 0..2 or track 3
	 * for lower ranks.
	 */
	private static void updateRaceStep() {
		if (flagB) {
			scrollCount = 0;
			baseAngle = 0;
			curCurve = 0;
			fadeStep = 0;
			fontId = GameConfig.defaultFontId;
			pageIndex = 200;
			cameraY2 = 204;
			bufferSize = 512;
			clipBottomMax = screenHeight;
			selectedIndex = 0;
			bonusTimer = 0;
			if (soundOn2) {
				FileStore.stopAll();
				if (player.rank < 3)
					try {
						FileStore.load("/6", 2);
						FileStore.play(2, 1, 7);
					} catch (Exception e1) {
						Exception e2 = e1;
						e2.printStackTrace();
					}
				else
					try {
						FileStore.load("/6", 3);
						FileStore.play(3, 1, 7);
					} catch (Exception e1) {
						Exception e2 = e1;
						e2.printStackTrace();
					}
			}
			SceneTransition.begin(lastSelected);
			lastSelected = -1;
		}
		// periodicTask runs once every 40 frames.
		if (++frameCounter % 40 == 0)
			Graphics2.periodicTask();
		lastTrackIndex = historyIndex;
		// randomSeed advances by 6144·frameDelta in fixed point. Its low 10 bits are the position
		// within a column, and the quotient modulo columnCount picks the column. For example, a
		// seed of 3500 with 4 columns gives remainder 428 and column 3.
		scrollRemainder = (randomSeed = Graphics2.fixAdd(randomSeed, Graphics2.fixMul(6144, frameDelta))) % 1024;
		if ((historyIndex = (randomSeed / 1024) % columnCount) >= columnCount)
			historyIndex -= columnCount;
		baseAngle += blockedColumns[historyIndex];
		bgScrollY += historyBuf[historyIndex];
		scrollCount = fadeStep + ((blockedColumns[historyIndex] * (1024 - scrollRemainder)) >> 10);
		curCurve = 0 - Graphics2.toInt(Graphics2.sin(scrollCount) * scrollRemainder);
		phaseIndex = approach(phaseIndex, historyBuf[historyIndex], frameDelta * 3);
		updateWheel();
		if (canMove)
			updateWaypoint();
		// Each time bonusTimer runs out, the next of at most seven segmentX gaps is loaded.
		if (bonusTimer < 0 && selectedIndex < 7) {
			bonusTimer = segmentX[selectedIndex];
			selectedIndex++;
		}
		if (bonusTimer >= 0)
			bonusTimer -= frameDelta;
		if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5)) {
			FileStore.stop();
			if (demoMode)
				setScene(31);
			else if (bonusLevel)
				setSceneWithBackup(37, 31);
			else if (!bonusLevel)
				setScene(31);

			// Pending achievements override the scene chosen above, so scene 28 shows first.
			if (achievementBits != 0)
				setScene(28);
		}
	}
}
