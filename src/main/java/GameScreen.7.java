public final class GameScreen extends BaseScreen {
	static int difficulty2;
	private static int warningBlink;
	private static boolean tickPaused;
	private static boolean waypointsEnabled = true;
	private static byte[] cacheBytes;
	static int difficulty3;
	private static byte[] levelBytes;
	private static byte[] trackBytes;
	private static boolean pendingReset = false;
	private static byte[] spriteBytes;
	private static int bonusFrame;
	static int frameDelta;
	private static int[] boxBounds;
	static StringBuffer textBuffer = new StringBuffer();
	private static int[][] minimapMarkers;
	private static int gateCount;
	private static int[][] gates;
	private static boolean nearFinish;
	private static boolean frameDelta2;
	static boolean positionsFrozen;
	static boolean demoMode = false;
	static boolean soundEnabled;
	private static int[] segmentFlags;
	static Sprite[] sprites;
	private static Sprite[] cursorSprites;
	static int cameraDepth;
	static int cameraY2;
	static int angleOffset;
	private static int trackAngle;
	private static int horizonShift;
	private static int historyIndex;
	static int segmentOffset;
	private static int trackX;
	private static int lastTrackIndex;
	static int baseSpeed;
	private static int warningBackColor;
	private static int backColorOff;
	private static int backColorOn;
	private static int warningColorOff;
	private static int warningColorOn;
	static int columnCount;
	static int[] blockedColumns;
	static int[] historyBuf;
	static int[][] levelGrid;
	private static int[][] waypoints;
	private static int curveIndex;
	private static int curveDelta;
	private static int accumX;
	private static int curveStep;
	private static int accumY;
	static int finishSegment;
	static boolean raceFinished;
	private static boolean finishAnnounced;
	private static int messageFlag;
	private static boolean tookLead = false;
	private static boolean overtookThisFrame;
	private static int overtakeCount = 0;
	private static int overtakeStreak = 0;
	private static int bestOvertakeStreak = 0;
	private static boolean overtakenThisFrame;
	private static int timesOvertaken = 0;
	private static int warningColor;
	private static int shadowLayer;
	static Racer player;
	static Racer[] enemies;
	static int laneOffset;
	static int[] lapTimes = new int[10];
	static int crashState;
	private static int effectTimer;
	static int gameTime = 50000;
	private static int bonusCooldown = 0;
	static int fontId = GameConfig.defaultSpeed;
	private static int animTimer;
	private static String messageText;
	private static String customMessage;
	static int cursorX;
	static int shownMessages;
	private static int messageCooldown;
	private static int soundId;
	private static int curveStart;
	private static int curveHugCount;
	private static int lastCurveSegment;
	private static boolean collisionReported;
	private static boolean closeBehind;
	private static int shakeLength;
	private static int shakeAmp;
	private static int shakeDir;
	private static int shakeDirY;
	private static int shakeSign;
	private static int shakeStep;
	private static int animFrameIndex;
	private static int frameCount = 0;
	private static int baseIndex = 0;
	private static int frameSkip = 0;
	private static int animFrame2 = 4;
	private static int arenaHeight = 204;
	static int bufferSize = 512;
	private static byte fragmentCount;

	private static void drawHud(int s, int yPos) {
		switch (frameSkip) {
			case 0:
				messageCooldown -= frameDelta;
				if (messageCooldown < 0) {
					messageCooldown = 0;
				}

				break;
			case 1:

				if (animTimer > 0) {
					frameCount = sprites[6].bank.frameCount(baseIndex);
					// Slide-in: frames count up as animTimer runs down; e.g. slide time 600, 6
					// frames, animTimer 300 gives frame 6 - 300/100 = 3. The slide time must be at
					// least frameCount, or the divisor is zero.
					animFrameIndex = frameCount - animTimer / (GameConfig.messageSlideTime / frameCount);
					sprites[6].bank.drawFrame(Graphics2.graphics, baseIndex, animFrameIndex, s, yPos, 0);
					animTimer -= frameDelta;
				} else {
					// Moves straight to the hold phase and draws it in the same frame so no blank
					// frame appears.
					frameSkip = 2;
					animTimer = GameConfig.messageHoldTime;
					drawHud(s, yPos);
				}
				break;
			case 2:

				if (animTimer > 0) {
					frameCount = sprites[6].bank.frameCount(baseIndex + 1);
					// animTimer equal to the hold time would give frameCount, one past the last
					// frame, so it is clamped.
					animFrameIndex = ((animTimer) * (frameCount)) / GameConfig.messageHoldTime;
					if (animFrameIndex == frameCount) {
						animFrameIndex--;
					}
					animTimer -= frameDelta;
					sprites[6].bank.drawFrame(Graphics2.graphics, baseIndex + 1, animFrameIndex, s, yPos, 0);
					if (soundId != -1) {
						if (Graphics2.frameCounter % 6 == 0) frameDelta2 = !frameDelta2;
						sprites[35].bank.setPalette((frameDelta2) ? 1 : 0);
						int temp = soundId;
						sprites[35].draw(Graphics2.graphics, (soundId), 235, 96);
					}
					if (soundId == 0) {
						int bonusFrames = sprites[35].bank.frameCount(0);
						if (Graphics2.frameCounter % 2 == 0) {
							bonusFrame = (bonusFrame + 1) % bonusFrames;
						}
						sprites[35].bank.drawFrame(Graphics2.graphics, 0, bonusFrame, 235, 96, 0);
					}

					// Lap messages 32 and 64 append the last lap time, which needs player.lap at
					// least 1.
					if (messageFlag == 32 || messageFlag == 64) {
						formatTime(lapTimes[player.lap - 1]);
						textBuffer.insert(0, ' ');
						String text = textBuffer.toString();
						prepareText(text, 1);
						cursorSprites[1].bank.setPalette(0);
						drawScaledText(new StringBuffer().append(messageText).append(textBuffer).toString(), 1, 75, 103, 180, -1, 6, true);
						return;
					}
					cursorSprites[1].bank.setPalette(0);
					drawScaledText(messageText, 1, 75, 103, 180, -1, 6, true);
					return;
				} else {
					frameSkip = 3;
					animTimer = GameConfig.messageSlideTime;
					drawHud(s, yPos);
				}
				break;
			case 3:
				if (animTimer > 0) {
					frameCount = sprites[6].bank.frameCount(baseIndex);
					// Slide-out plays the slide frames in reverse of the slide-in.
					animFrameIndex = animTimer / (GameConfig.messageSlideTime / frameCount);
					sprites[6].bank.drawFrame(Graphics2.graphics, baseIndex, animFrameIndex, s, yPos, 0);
					animTimer -= frameDelta;
				} else {
					frameSkip = 0;
				}
				break;
		}

	}

	private static void drawFrameBorder(int x, int y, int w, int h, int clipColor, int borderColorA, int fillColor, int shadowColorA, int shadowColorB, int shadowColorC, int shadowColorD, int textColor) {
		Graphics2.setColor(clipColor);
		drawClipped(0, 0, w, h);
		Graphics2.setColor(borderColorA);
		Graphics2.drawLine((0), ((1)), (0), ((0) + ((h)) - 1));
		Graphics2.drawLine(((1)), (0), ((0) + ((w)) - 2), (0));
		Graphics2.setColor(fillColor);
		Graphics2.drawLine((0) + ((w)) - 1, ((1)), (0) + ((w)) - 1, ((0) + ((h)) - 1));
	}

	// Draws the track outline from a segment onwards, recording marker positions for the start, the player and racers
	private static void drawPath(int x, int y, int angle, int segment, int y1, int x2, int alphaWidth, int alphaHeight, boolean drawForks, boolean drawScore) {
		int endX = x;
		int endY = y;
		int endAngle = angle;
		int index = 0;
		int length = 0;
		int drawing = 1;
		int s;
		int nx;
		int ny;
		int h;
		int nSegment;
		// Finds the first free marker slot; the table must end with a zero entry or this runs off
		// the end.
		for (s = 0; minimapMarkers[s][0] != 0; s++) ;
		int r = 15329769;
		Graphics2.setColor(r);
		while (drawing != 0) {
			boolean j = false;
			h = 0;
			// Visits two segments per step, forwards or backwards per drawScore, adding each
			// segment's turn to the heading.
			while (Graphics2.abs(h) < 2) {
				nSegment = (segment + index + h) % columnCount;
				if (nSegment < 0) {
					nSegment += columnCount;
				}
				if (nSegment == player.segment) {
					minimapMarkers[s][0] = 3;
					length++;
				}
				if (nSegment == 0) {
					minimapMarkers[s + length][0] = 1;
					length++;
				}
				int m = 0;
				for (m = 0; m < enemies.length; m++) {
					// Only the first matching racer per step is marked.
					if (enemies[m].segment == nSegment && enemies[m].controlType == 1 && enemies[m].active && !enemies[m].eliminated && j == false) {
						j = true;
						minimapMarkers[s + length][0] = 2;
						length++;
					}
				}
				if (drawScore) {
					endAngle += blockedColumns[nSegment];
					h++;
				} else {
					endAngle -= blockedColumns[nSegment];
					h--;
				}
				for (int gate = 0; gate < gateCount; gate++) {
					// At a gate the path forks: two recursive calls draw both branches without
					// further forks, so recursion is one level deep.
					if (gates[gate][0] == nSegment && drawForks) {
						int sign = (drawScore) ? -Graphics2.forkAngle : Graphics2.forkAngle;
						if (gate % 2 == 0) {
							drawPath(x, y, endAngle + (sign), gates[gate][1], y1, x2, alphaWidth, alphaHeight, false, true);
							drawPath(x, y, endAngle - (sign), gates[gate][1] - 1, y1, x2, alphaWidth, alphaHeight, false, false);
						} else {
							drawPath(x, y, endAngle - (sign), gates[gate][1], y1, x2, alphaWidth, alphaHeight, false, true);
							drawPath(x, y, endAngle + (sign), gates[gate][1] - 1, y1, x2, alphaWidth, alphaHeight, false, false);
						}
					}
				}
			}
			// Each step draws a 4-pixel line, thickened with offset copies, and stops once it
			// leaves the given box.
			nx = endX + Graphics2.fromFixed(4 * Graphics2.cos(endAngle));
			ny = endY - Graphics2.fromFixed(4 * Graphics2.sin(endAngle));
			Graphics2.graphics.drawLine(endX, endY - 1, nx, ny - 1);
			Graphics2.graphics.drawLine(endX, endY, nx, ny);
			Graphics2.graphics.drawLine(endX, endY + 1, nx, ny + 1);
			Graphics2.graphics.drawLine(endX + 1, endY, nx + 1, ny);
			// Markers found during this step all take the end point of the line.
			while (length > 0) {
				minimapMarkers[s][1] = nx;
				minimapMarkers[s][2] = ny;
				s++;
				length--;
			}
			if (nx < y1 || nx > alphaWidth || ny < x2 || ny > alphaHeight) {
				drawing = 0;
			}
			endX = nx;
			endY = ny;
			if (drawScore) {
				index += 2;
			} else {
				index -= 2;
			}
		}
	}

	private static void loadRacerSprites(int yy) {
		if (yy == 0) {
			loadLayer(60, true);
			Racer.effectSprite = sprites[60];
			return;
		}
		if (yy == 1) {
			loadLayer(38, true);
			Racer.trailSprite = sprites[38];
			Racer.trailFrameTime = GameConfig.trailDuration / 3;
		}
	}

	private static void loadCarSprite(int yy) {
		int computerCar = 24 + player.carIndex;
		switch (yy) {
			case 0:
				refreshLayer(computerCar);
				Racer.carSprite = sprites[computerCar];
				return;
			case 1:
				refreshLayer(shadowLayer);
				Racer.shadowSprite = sprites[shadowLayer];
				break;
		}
	}

	private static void drawScoreDigits(int m, int width, int secondLayer, int r) {
		int pos;
		switch (r) {
			case 2:
				loadLayer(width, false);
				loadLayer(secondLayer, false);
				break;
			case 3:
				for (pos = 0; pos < 17; pos++) {
					drawSpriteFrame(m + pos, width, pos, 3, false, true);
				}
				break;
			case 4:
				for (pos = 0; pos < 10; pos++) {
					drawSpriteFrame(m + 17 + pos, secondLayer, pos, 3, false, true);
				}
				break;
		}
		Graphics2.refresh();
	}

	private static void updateLanePosition() {
		int n = 0;
		int x = 0;
		int xa = 0;
		if (Racer.section == 0) {
			n = 0;
		} else {
			x = player.sectionStarts[Racer.section - 1];
			if (Racer.section == player.sectionStarts.length) {
				xa = player.totalDistance;
			} else {
				xa = player.sectionStarts[Racer.section];
			}
			// Lane position grows with distance through the current section, clamped to 0..laneMax
			// - laneMin; the integer division by section length happens first, so short spans give
			// coarse steps.
			n = (player.distance - x) * ((GameConfig.laneSpan - GameConfig.laneMin) / (xa - x));
			if (n > GameConfig.laneMax - GameConfig.laneMin) {
				n = GameConfig.laneMax - GameConfig.laneMin;
			} else if (n < 0) {
				n = 0;
			}
		}
		// Low two bits of laneOffset add a small offset of 0 to 3.
		player.lanePosition = GameConfig.laneMin + n + (laneOffset & 3);
	}

	// Draws a value below 100 as two digits and returns the width drawn
	static int drawNumber(Sprite scoreSprite, int baseFrame, int value, int x, int y, int style) {
		// Values above 99 draw nothing and return width 0.
		if (value > 99) {
			return 0;
		}
		int width = drawDigit(scoreSprite, baseFrame, value / 10, x, y);
		return width + drawDigit(scoreSprite, baseFrame, value % 10, x + width, y);
	}

	static int drawDigit(Sprite scoreSprite, int baseFrame, int value, int x, int y) {
		int frameToDraw = baseFrame + value % 10;
		scoreSprite.draw(Graphics2.graphics, frameToDraw, x, y);
		scoreSprite.bank.getFrameBounds(boxBounds, frameToDraw, 0, 0, 0);
		// Digit width is the sum of the frame's left and right extents.
		return Graphics2.abs(boxBounds[0]) + Graphics2.abs(boxBounds[2]);
	}

	private static boolean withinRange(int range, int mid) {
		// True when mid is up to 3 segments past range, or when the distance across the lap wrap
		// is under 4.
		if ((range <= mid && (mid - range) < 4)
				|| ((columnCount - range + mid) < 4)) {
			return true;
		}

		return false;
	}

	private static void updateGameTick(int elapsed) {
		if (gameTime < 50000) {
			gameTime += elapsed;
		}
		bonusCooldown -= elapsed;
		effectTimer -= elapsed;
		crashState = 0;
		if (0 == 0) {
			warningColor = warningColorOff;
			warningBackColor = backColorOff;
		} else {
			warningColor = warningColorOn;
			warningBackColor = backColorOn;
		}
		if (tickPaused) {
			return;
		}
		warningBlink = 0;
		if (crashState != 0) {
			warningBlink = 1;
			if (bonusCooldown <= 0) {
				int roll;
				if ((roll = Graphics2.random(0, 100000)) > 99200) {
					bonusCooldown = GameConfig.bonusDelay;
					if (soundEnabled) {
					}
				}
			} else if (isBlinkPhase(250)) {
				warningBlink = 0;
				warningColor = warningColorOff;
			}
		}
		if (crashState == 1) {
			int crackPercentage;
			int interval = (crackPercentage = player.distance * 100 / player.totalDistance) / 20;
			for (int numberFragments = Graphics2.max(interval * 5, 1);
				 numberFragments > 0;
				 numberFragments--) {
				int fragmentInArray = Graphics2.random(0, 0);
				if (((byte[]) null)[fragmentInArray] < 0 && fragmentCount < 0) {
					((byte[]) null)[fragmentInArray] = 17;
					((short[]) null)[fragmentInArray] = (short) Graphics2.random(0, 0 + GameConfig.fragmentRangeX);
					((short[]) null)[fragmentInArray] = (short) Graphics2.random(0, 0 + GameConfig.fragmentRangeY);
					if (crackPercentage < 15) {
						((byte[]) null)[fragmentInArray] = (byte) Graphics2.random(0, 2);
						((byte[]) null)[fragmentInArray] = 0;
					} else {
						if (((short[]) null)[fragmentInArray] >= GameConfig.fragmentMarginX
								&& ((short[]) null)[fragmentInArray] <= 240 - GameConfig.fragmentMarginX) {
							if (((short[]) null)[fragmentInArray] >= GameConfig.fragmentMarginY
									&& ((short[]) null)[fragmentInArray] <= 320 - GameConfig.fragmentMarginY) {
								((byte[]) null)[fragmentInArray] = 1;
							} else {
								((byte[]) null)[fragmentInArray] = 3;
							}
						} else {
							((byte[]) null)[fragmentInArray] = 2;
						}
						((byte[]) null)[fragmentInArray] = 0;
						if (((short[]) null)[fragmentInArray] < 160 && ((short[]) null)[fragmentInArray] < 106) {
							((byte[]) null)[fragmentInArray] = 3;
						} else if (((short[]) null)[fragmentInArray] > 160 && ((short[]) null)[fragmentInArray] < 106) {
							((byte[]) null)[fragmentInArray] = 2;
						} else if (((short[]) null)[fragmentInArray] < 160 && ((short[]) null)[fragmentInArray] > 106) {
							((byte[]) null)[fragmentInArray] = 1;
						}
					}
					fragmentCount++;
				}
			}
		}
	}

	private static void updatePlayers(int elapsed) {
		Racer.lastEvent = -1;
		// Elapsed time is capped at 500 so a long stall does not move racers by a large jump.
		if (elapsed > 500) {
			elapsed = 500;
		}
		player.update(elapsed);
		int i;
		for (i = 0; i < enemies.length; i++) {
			if (enemies[i].controlType != 0) {
				enemies[i].update(elapsed);
			}
		}
		if (frameSkip == 0) {
			// take the lowest pending message bit
			messageFlag = cursorX & (cursorX - 1) ^ cursorX;
			pickMessage:
			{
				if (!raceFinished) {
					// Message 128 is shown at most once per race, tracked in shownMessages.
					if (messageFlag == 128) {
						if ((shownMessages & messageFlag) != 0) {
							break pickMessage;
						}
						shownMessages |= messageFlag;
					}
					// Messages from 512 upward are shown once each and also respect
					// messageCooldown, so two of them never follow too closely.
					if (messageFlag >= 512) {
						if ((shownMessages & messageFlag) != 0 || messageCooldown > 0) {
							break pickMessage;
						}
						shownMessages |= messageFlag;
						messageCooldown = GameConfig.messageCooldownTime;
					}

					soundId = -1;
					baseIndex = 0;

					// In demo mode only the custom message (bit 1) is shown.
					if (!demoMode || messageFlag == 1) {
						switch (messageFlag) {
							case 1:
								messageText = customMessage;
								if (animFrame2 == 4) baseIndex = 6;
								else if (animFrame2 == 1) baseIndex = 2;
								else if (animFrame2 == 10) baseIndex = 4;
								break;

							case 2:
								messageText = Graphics2.getText(61);
								break;

							case 4:
								if (player.position == 0) {
									messageText = Graphics2.getText(57);
								} else if (player.position == 1 || player.position == 2) {
									messageText = Graphics2.getText(58);
								} else if (player.position > 2 && player.position < 8) {
									messageText = Graphics2.getText(59);
								} else {
									messageText = Graphics2.getText(60);
								}
								break;

							case 8:
								messageText = Graphics2.getText(56);
								break;

							case 16:
								messageText = Graphics2.getText(49);
								soundId = 10;
								break;
							case 32:
								messageText = Graphics2.getText(45);
								break;
							case 64:
								messageText = Graphics2.getText(46);
								break;
							case 128:
								messageText = Graphics2.getText(412);
								break;
							case 256:
								messageText = Graphics2.getText(47);
								soundId = 0;
								break;
							case 512:
								messageText = Graphics2.getText(48);
								soundId = 9;
								break;
							case 1024:
								messageText = Graphics2.getText(50);
								break;
							case 2048:
								messageText = Graphics2.getText(55);
								break;
							case 4096:
								messageText = Graphics2.getText(52);
								break;
							case 8192:
								messageText = Graphics2.getText(53);
								break;
							case 16384:
								messageText = Graphics2.getText(54);
								break;
							case 32768:
								messageText = Graphics2.getText(51);
								break;
							case 65536:
								messageText = Graphics2.getText(414);
								break;
							case 131072:
								messageText = Graphics2.getText(413);
								break;
							case 262144:
								messageText = Graphics2.getText(44);
								break;
							default:
								break pickMessage;
						}
						animTimer = GameConfig.messageSlideTime;
						frameSkip = 1;
					}
				}
			}
			// All pending message bits are dropped after the pick, including any not chosen, so a
			// message raised while another is showing is lost rather than queued.
			cursorX = 0;
		}

		overtookThisFrame = false;
		overtakenThisFrame = false;

		if (!positionsFrozen) {
			// One bubble pass from the back: each racer that has a higher position number than the
			// one ahead yet is past it swaps places, so a racer moves up at most one place per
			// frame.
			for (i = enemies.length - 1; i > 0; i--) {
				Racer a = enemies[i - 1];
				if (enemies[i].active && a.active && enemies[i].position > a.position) {
					if (enemies[i].distanceTo(a) > 0) {
						if (enemies[i] == player) {
							overtookThisFrame = true;
							overtakeCount++;
							overtakeStreak++;
							// Reaching index 0 means the player took first place.
							if (i == 1) {
								tookLead = true;
							}
						} else if (enemies[i - 1] == player) {
							overtakenThisFrame = true;
							timesOvertaken++;
							// Being overtaken ends the current streak, after the best streak is
							// kept.
							if (overtakeStreak > bestOvertakeStreak) {
								bestOvertakeStreak = overtakeStreak;
							}
							overtakeStreak = 0;
						}
						// Positions follow array order, so enemies[k].position stays equal to k
						// after the swap.
						enemies[i].position = i - 1;
						enemies[i - 1].position = i;
						Racer b = enemies[i];
						enemies[i] = enemies[i - 1];
						enemies[i - 1] = b;

						if ((enemies[i].controlType == 0 || enemies[i - 1].controlType == 0)
								&& !collisionReported && enemies[i - 1].controlType == 0
								&& enemies[i - 1].lap == enemies[i].lap && Graphics2.random(0, 100) < 5) {
							collisionReported = true;
							cursorX |= 0x4000;
						}
					} else {
						collisionReported = false;
					}
				}
			}
		}

		baseSpeed = fontId;
		lastTrackIndex = historyIndex;
		historyIndex = player.segment;
		// In view mode 0 the camera sits bufferSize units behind the player; when that reaches
		// back past the segment start, the offset wraps by 1024 (one segment) and the history
		// index steps back, wrapping to the last column.
		if ((segmentOffset = player.segmentProgress - (Racer.viewMode != 0 ? 0 : bufferSize)) < 0) {
			segmentOffset += 1024;
			historyIndex--;
			if (historyIndex < 0) {
				historyIndex += columnCount;
			}
			// Angle progress within a segment is scaled by segmentProgress over 1024, so >> 10
			// divides by one segment length.
			trackAngle = (-(blockedColumns[player.segment] * player.segmentProgress) >> 10) + angleOffset;
			trackX = player.posX;
			trackX = trackX - Graphics2.fromFixed(Graphics2.sin(trackAngle) << 10);
			trackX = trackX - Graphics2.fromFixed(Graphics2.sin(trackAngle + blockedColumns[player.segment]) * player.segmentProgress);
		} else {
			trackAngle = (blockedColumns[player.segment] * (1024 - player.segmentProgress) >> 10) + angleOffset;
			trackX = player.posX - Graphics2.fromFixed(Graphics2.sin(trackAngle) * player.segmentProgress);
		}

		if (Racer.viewMode == 0) {
			int m, changePerTick;
			int gap;
			// Near the target distance the camera eases back to its defaults; behind the target it
			// widens, ahead of it it narrows, each approached at a capped rate per tick.
			if (Graphics2.abs(gap = player.distance - player.targetDistance) < GameConfig.closeGap) {
				bufferSize = approach(bufferSize, 512, 306);
				cameraDepth = approach(cameraDepth, 200, 306);
				baseSpeed = approach(baseSpeed, fontId, 306);
				cameraY2 = approach(cameraY2, arenaHeight, 306);
			} else if (gap < 0) {
				// 4352 and 3840 are just above and below 4096, raising or lowering baseSpeed
				// slightly in fixed point, taking 4096 as fixed-point 1.0.
				m = Graphics2.fromFixed(baseSpeed * 4352);
				changePerTick = Graphics2.fromFixed(arenaHeight * GameConfig.behindHeightFactor);
				bufferSize = approach(bufferSize, GameConfig.behindHorizon, 612);
				cameraDepth = approach(cameraDepth, GameConfig.behindDepth, 612);
				baseSpeed = approach(baseSpeed, m, 306);
				cameraY2 = approach(cameraY2, changePerTick, Graphics2.cameraRate);
			} else {
				m = Graphics2.fromFixed(baseSpeed * 3840);
				bufferSize = approach(bufferSize, GameConfig.aheadHorizon, 306);
				cameraDepth = approach(cameraDepth, GameConfig.aheadDepth, 306);
				baseSpeed = approach(baseSpeed, m, 306);
				cameraY2 = approach(cameraY2, arenaHeight, Graphics2.cameraRate);
			}
		}

		horizonShift = approach(horizonShift, historyBuf[historyIndex], elapsed * 3);

		if (waypointsEnabled && difficulty2 != 2) {
			updateWaypoint();
		}

		// Entering a curve records its start; leaving it compares how many segments the player
		// stayed within 50 units of the line against half the curve length to pick one of two
		// messages.
		if ((blockedColumns[player.segment] != 0) && (blockedColumns[player.prevSegment] == 0)) {
			curveStart = player.segment;
			lastCurveSegment = curveStart;
			if (difficulty2 != 0 && Graphics2.random(0, 100) < 15 && player.distance >= GameConfig.curveMessageDistance) {
				cursorX |= 0x400;
			}
		} else if ((blockedColumns[player.segment] == 0) && (blockedColumns[player.prevSegment] != 0)) {
			int curveLength = player.segment - curveStart;
			if (Graphics2.random(0, 100) < 5) {
				if (curveHugCount > (curveLength >> 1)) {
					cursorX |= 0x1000;
				} else {
					cursorX |= 0x2000;
				}
				curveHugCount = 0;
			}
		} else if (player.segment != lastCurveSegment
				&& (blockedColumns[player.segment] != 0) && (blockedColumns[player.prevSegment] != 0)) {
			lastCurveSegment = player.segment;
			if (Math.abs(player.posX - levelGrid[player.segment][0]) <= 50) {
				curveHugCount++;
			}
		}

		// Player close behind the racer just ahead at positions 1, 3 or 21; the check reads
		// enemies[position - 1], so position must be at least 1.
		if (player.position == 1 && player.distanceTo(enemies[0]) >= -4096
				|| player.position == 3 && player.distanceTo(enemies[2]) >= -4096
				|| player.position == 21 && player.distanceTo(enemies[20]) >= -4096) {
			if (!closeBehind && (Graphics2.random(0, 100) < 5)
					&& (player.distance > enemies[player.position - 1].distance)) {
				closeBehind = true;
			}
		} else {
			closeBehind = false;
		}

		if (!raceFinished) {
			int lapTime = elapsed;
			if (shakeAmp > 0) {
				// Guards the division below against a zero shake length.
				if (shakeLength == 0) {
					shakeLength = 1;
				}
				int strengthVarience = Graphics2.toFixed(shakeAmp * shakeStep) / shakeLength;
				panCamera(Graphics2.fromFixed(shakeDir * strengthVarience) * shakeSign,
						Graphics2.fromFixed(shakeDirY * strengthVarience) * shakeSign);
				// Flipping the sign each tick makes the camera shake back and forth.
				shakeSign = -shakeSign;
				shakeAmp -= lapTime;
				if (shakeAmp <= 0) {
					panCamera(0, 0);
				}
			}
		} else {
			shakeAmp = 0;
		}

		// True within the 50 segments before finishSegment, not on it.
		nearFinish = (player.segment > finishSegment - 50) && (player.segment < finishSegment);

		// The near-finish message fires once per approach and is re-armed only after leaving the
		// zone.
		if (!player.finished && player.lap > 1 && !finishAnnounced && !raceFinished && nearFinish
				&& player.lap < difficulty3 - 1) {
			cursorX |= 0x100;
			finishAnnounced = true;
			return;
		}
		if (!nearFinish) {
			finishAnnounced = false;
		}
	}


	private static void updateWaypoint() {
		// Advances to the next waypoint once the camera segment is near it, then sets per-segment
		// steps toward the following one; otherwise the steps accumulate only when the segment
		// changed.
		int current = (curveIndex + 1) % waypoints.length;

		if (withinRange(waypoints[current][0], historyIndex)) {
			curveIndex = current;
			current = (current + 1) % waypoints.length;
			curveDelta = waypointStepX(curveIndex, current);
			accumX = 0;
			curveStep = waypointStepY(curveIndex, current);
			accumY = 0;
		} else {
			if (historyIndex != lastTrackIndex) {
				accumX += curveDelta;
				accumY += curveStep;
			}
		}
	}

	private static int waypointStepX(int startIndex, int endIndex) {
		int startX = waypoints[startIndex][1];
		int startY = waypoints[startIndex][0];
		int endX = waypoints[endIndex][1];
		int endY = waypoints[endIndex][0];
		int changeX = shiftFixed(endX - startX, 0, 10);
		int changeY = segmentGap(endY, startY);
		// Division by the segment gap; two waypoints on the same segment would give zero.
		return changeX / changeY;
	}

	private static int waypointStepY(int startIndex, int endIndex) {
		int startY = waypoints[startIndex][0];
		int endY = waypoints[endIndex][0];
		int changeY = (Graphics2.toFixed(255));
		int changeX = segmentGap(endY, startY);
		return changeY / changeX;
	}

	private static int segmentGap(int startY, int endY) {
		return wrapSegment(startY) - wrapSegment(endY);
	}

	// Maps a segment index into the range around zero so that gaps across the lap start come out right
	private static int wrapSegment(int s) {
		int half = columnCount >> 1;
		if (s >= half) {
			// Indexes at or past half the track become negative, e.g. 100 columns: 90 becomes -(50
			// - 40) = -10, so a gap across the start stays short.
			return -(half - (s % half));
		}
		return s;
	}

}
