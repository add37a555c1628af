// Loads track data into the screen's static tables, applies per-track sprite effects,
// creates and refreshes sprite layers, and runs the menu loading steps.
public final class GameScreen extends BaseScreen {

	private static boolean autoStartFlag;
	private static boolean firstLoad = true;
	private static byte[] spriteData;
	private static int[][] layoutTable = {{7, 7, 9, 13, 15, 17}, {7, 9, 9, 13, 15, 17}, {7, 13, 9, 13, 15, 17},
			{7, 7, 7, 7, 7, 17}, {7, 7, 15, 13, 9, 17}, {7, 7, 15, 7, 15, 17}, {7, 13, 15, 13, 15, 17}};
	private static byte[] hudData;
	private static int[][] bestTimes;
	static int menuSelection;
	private static int[] boxBounds;
	private static int gateCount;
	private static int[][] gateCoords;
	static int scrollOffset = 0;
	static String[] menuEntryNames;
	static int selectedTrack;
	static Sprite[] sprites;
	private static Sprite[] cursorSprites;
	private static int menuStep;
	private static int menuSubStep;
	private static int[] trackHeader;
	private static int waveformAmp;
	private static int trackEntryScale;
	private static int trackWidth;
	private static int trackCurve;
	private static int posCurve;
	private static int waveformStep;
	private static int waveformLength;
	static int roadY;
	static int terrainOffset;
	private static int terrainSlope;
	private static int handicapLevel;
	private static byte elevationStyle;
	private static int roadSpan;
	private static int baseColor;
	static int segmentCount;
	private static int valuesPerSegment;
	static int[] segmentCurves;
	static int[] segmentSlopes;
	static byte[] segmentLengths;
	private static byte[] segmentFlags;
	private static int[][] trackEvents;
	static int frameTimeUnit;
	static int brakePressure;
	static int brakeRecovery;
	private static int meterEmpty;
	static int meterFull;
	static int engineTone;
	static int directionSign;
	private static int decodeBufSize;
	private static byte[] lineIds;
	private static short[][][] lineCommands;
	private static int markerCount;
	private static int[] markerIds;
	private static int[][] markerPoints;
	private static byte[] markerTypes;
	private static int objectCount;
	static int[] objectData;
	static int[] segmentTypes;
	static int[][] segmentBounds;
	private static short[][] iconWord;
	private static short[][] splitColA;
	private static int[] rowOffsets;
	private static int[] rowFlags;
	private static byte[] rowModes;
	private static int propCount;
	private static byte[] propTypes;
	private static short[] propValues;
	private static short[] segmentValues;
	private static byte[] segmentDecor;
	private static byte[] segmentStates;
	static byte[] segmentHighNibbles;
	static byte[] segmentMidNibbles;
	static byte[] segmentLowNibbles;
	private static int paletteCount;
	private static int[] paletteA;
	private static short[] paletteB;
	private static short[] paletteC;
	private static int linkBrakeStep;
	private static int brakeForce;
	private static int retainCurValue;
	private static int frontSlipLimit;
	private static int segmentMode;
	private static int segmentColor;
	private static int segmentColorCurrent;
	private static boolean[] spriteLock = null;
	private static boolean[] textureLock = null;

	private static void loadTrack(int level) {
		try {
			Graphics2.openArchive("/3");
			Graphics2.openEntry(level);
			trackHeader = new int[19];
			Graphics2.skip(0x90);
			trackHeader[8] = Graphics2.readByte() & 0xff;
			Graphics2.readByte();
			Graphics2.readByte();
			waveformStep = readSignedShort();
			waveformLength = readSignedShort();
			waveformAmp = readSignedShort();
			trackHeader[11] = readSignedShort();
			trackHeader[12] = readSignedShort();
			trackEntryScale = trackHeader[11];
			trackCurve = readSignedShort();
			posCurve = readSignedShort();
			trackWidth = Graphics2.readShort();
			trackHeader[2] = Graphics2.readByte() & 0xff;
			trackHeader[3] = Graphics2.readByte() & 0xff;
			trackHeader[4] = Graphics2.readByte() & 0xff;
			trackHeader[5] = Graphics2.readShort();
			trackHeader[6] = Graphics2.readShort();
			trackHeader[7] = Graphics2.readShort();
			roadY = Graphics2.readShort();
			terrainOffset = Graphics2.readShort();
			terrainSlope = readSignedShort();
			handicapLevel = readSignedShort();
			short packed = (short) Graphics2.readShort();
			// Only bits 4-6 of the packed word are used here; the remaining bits are read and
			// dropped.
			elevationStyle = (byte) ((packed & 0x70) >> 4);
			// elevationStyle comes from bits 4-6 of the packed short, so it is 0 to 7; a track
			// with zero there makes this division throw, and the catch below ends the load with
			// later fields unread. Example: roadY 300 and style 3 give roadSpan 200.
			roadSpan = (roadY << 1) / elevationStyle;
			// Only the low 24 bits are kept, so baseColor carries no alpha and is never negative.
			baseColor = readSignedShort() & 0xffffff;
			readSignedShort();
			readSignedShort();
			trackHeader[15] = readSignedShort();
			trackHeader[16] = readSignedShort();
			if ((gateCount = Graphics2.readByte() & 0xff) != 0) {
				gateCoords = new int[gateCount][2];
				for (int i = 0; i < gateCount; i++) {
					gateCoords[i][0] = Graphics2.readShort();
					gateCoords[i][1] = Graphics2.readShort();
				}
			}
			Graphics2.readShort();
			Graphics2.readShort();
			Graphics2.readByte();
			Graphics2.readByte();
			Graphics2.readByte();
			if ((paletteCount = Graphics2.readByte() & 0xff) != 0) {
				paletteA = new int[paletteCount];
				paletteB = new short[paletteCount];
				paletteC = new short[paletteCount];
				for (int i = 0; i < paletteCount; i++) {
					paletteA[i] = readSignedShort();
					paletteB[i] = (short) Graphics2.readShort();
					paletteC[i] = (short) Graphics2.readShort();
				}
			} else {
				paletteA = null;
				paletteB = null;
				paletteC = null;
			}
			int rowCount;
			if ((rowCount = Graphics2.readShort()) > 0) {
				rowOffsets = new int[rowCount];
				rowFlags = new int[rowCount];
				rowModes = new byte[rowCount];
				iconWord = new short[rowCount][];
				splitColA = new short[rowCount][];
				for (int i = 0; i < rowCount; i++) {
					int colA = Graphics2.readByte() & 0xff;
					// A stored byte of 0xff means "none" and becomes -1, so the check below can
					// tell an unset column from column 255 read as unsigned.
					if (colA == 0xff) {
						colA = -1;
					}
					int colB = Graphics2.readByte() & 0xff;
					if (colB == 0xff) {
						colB = -1;
					}
					byte curve = (byte) Graphics2.readByte();
					int rate = Graphics2.readByte() & 0xff;
					int mode = Graphics2.readByte() & 0xff;
					int splitA = Graphics2.readByte() & 0xff;
					if (splitA == 0xff) {
						splitA = -1;
					}
					int splitB = Graphics2.readByte() & 0xff;
					if (splitB == 0xff) {
						splitB = -1;
					}
					// A row gets an icon entry only when both columns are set; otherwise
					// iconWord[i] stays null and applyTrackEffects skips the row.
					if (colA >= 0 && colB >= 0) {
						iconWord[i] = new short[5];
						iconWord[i][0] = (short) colA;
						iconWord[i][1] = (short) colB;
						iconWord[i][2] = (short) curve;
						iconWord[i][3] = (short) rate;
						iconWord[i][4] = (short) mode;
					}
					// Likewise splitColA[i] stays null unless both split values are present.
					if (splitA >= 0 && splitB >= 0) {
						splitColA[i] = new short[2];
						splitColA[i][0] = (short) splitA;
						splitColA[i][1] = (short) splitB;
					}
					rowOffsets[i] = Graphics2.readShort();
					rowFlags[i] = Graphics2.readShort();
					Graphics2.readByte();
					rowModes[i] = (byte) Graphics2.readByte();
				}
			}
			int lockCount;
			if ((lockCount = Graphics2.readByte() & 0xff) > 0) {
				for (int i = 0; i < lockCount; i++) {
					int id = Graphics2.readByte() & 0xff;
					// textureLock must already be allocated with room for every id up to 255; it
					// starts null and nothing in this loader creates it.
					textureLock[id] = true;
				}
			}
			if ((decodeBufSize = Graphics2.readShort()) > 0) {
				lineIds = new byte[decodeBufSize];
				lineCommands = new short[decodeBufSize][][];
				for (int i = 0; i < decodeBufSize; i++) {
					lineIds[i] = (byte) Graphics2.readByte();
					// lineIds[i] is a signed byte used as a count, so a stored value of 128 or
					// more is negative and the allocation throws.
					lineCommands[i] = new short[lineIds[i]][];
					for (int j = 0; j < lineIds[i]; j++) {
						byte type = (byte) Graphics2.readByte();
						// the command type decides how many parameters follow
						switch (type) {
							case 0:
								lineCommands[i][j] = new short[4];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) (Graphics2.readByte() & 0xff);
								lineCommands[i][j][2] = (short) (Graphics2.readByte() & 0xff);
								lineCommands[i][j][3] = (short) (Graphics2.readByte() & 0xff);
								break;
							case 1:
								lineCommands[i][j] = new short[5];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								lineCommands[i][j][2] = (short) Graphics2.readShort();
								lineCommands[i][j][3] = (short) Graphics2.readShort();
								lineCommands[i][j][4] = (short) Graphics2.readShort();
								break;
							case 2:
								lineCommands[i][j] = new short[7];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								lineCommands[i][j][2] = (short) Graphics2.readShort();
								lineCommands[i][j][3] = (short) Graphics2.readShort();
								lineCommands[i][j][4] = (short) Graphics2.readShort();
								lineCommands[i][j][5] = (short) Graphics2.readShort();
								lineCommands[i][j][6] = (short) Graphics2.readShort();
								break;
							case 3:
								lineCommands[i][j] = new short[5];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								lineCommands[i][j][2] = (short) Graphics2.readShort();
								lineCommands[i][j][3] = (short) Graphics2.readShort();
								lineCommands[i][j][4] = (short) Graphics2.readShort();
								break;
							// Types 4 and above 7 read no parameters and leave the slot null, so
							// the byte stream must not hold any for them or every later read
							// shifts.
							case 4:
							default:
								break;
							case 5:
								lineCommands[i][j] = new short[2];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								break;
							case 6:
								lineCommands[i][j] = new short[10];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								lineCommands[i][j][2] = (short) Graphics2.readShort();
								lineCommands[i][j][3] = (short) Graphics2.readShort();
								lineCommands[i][j][4] = (short) Graphics2.readShort();
								lineCommands[i][j][5] = (short) Graphics2.readShort();
								lineCommands[i][j][6] = (short) Graphics2.readShort();
								lineCommands[i][j][7] = (short) Graphics2.readShort();
								lineCommands[i][j][8] = (short) Graphics2.readShort();
								lineCommands[i][j][9] = (short) Graphics2.readShort();
								break;
							case 7:
								lineCommands[i][j] = new short[13];
								lineCommands[i][j][0] = type;
								lineCommands[i][j][1] = (short) Graphics2.readShort();
								lineCommands[i][j][2] = (short) Graphics2.readShort();
								lineCommands[i][j][3] = (short) Graphics2.readShort();
								lineCommands[i][j][4] = (short) Graphics2.readShort();
								lineCommands[i][j][5] = (short) Graphics2.readShort();
								lineCommands[i][j][6] = (short) Graphics2.readShort();
								lineCommands[i][j][7] = (short) Graphics2.readShort();
								lineCommands[i][j][8] = (short) Graphics2.readShort();
								lineCommands[i][j][9] = (short) Graphics2.readShort();
								lineCommands[i][j][10] = (short) Graphics2.readShort();
								lineCommands[i][j][11] = (short) Graphics2.readShort();
								lineCommands[i][j][12] = (short) Graphics2.readShort();
								break;
						}
					}
				}
			}
			if ((markerCount = Graphics2.readShort()) > 0) {
				markerIds = new int[markerCount];
				markerTypes = new byte[markerCount];
				markerPoints = new int[markerCount][2];
				for (int i = 0; i < markerCount; i++) {
					markerIds[i] = Graphics2.readShort();
					markerTypes[i] = (byte) Graphics2.readByte();
					for (int j = 0; j < 2; j++) {
						markerPoints[i][j] = readSignedShort();
					}
				}
			}
			if ((objectCount = Graphics2.readByte() & 0xff) > 0) {
				// Four ints per object: two signed shorts, then two unsigned bytes. Object 2
				// starts at index 8.
				objectData = new int[objectCount << 2];
				for (int i = 0; i < objectCount; i++) {
					objectData[i << 2] = readSignedShort();
					objectData[(i << 2) + 1] = readSignedShort();
					objectData[(i << 2) + 2] = Graphics2.readByte() & 0xff;
					objectData[(i << 2) + 3] = Graphics2.readByte() & 0xff;
				}
			}
			if ((propCount = Graphics2.readShort()) > 0) {
				propTypes = new byte[propCount];
				propValues = new short[propCount];
				for (int i = 0; i < propCount; i++) {
					propTypes[i] = (byte) Graphics2.readByte();
					propValues[i] = (short) Graphics2.readShort();
				}
			}
			segmentCount = Graphics2.readShort();
			valuesPerSegment = Graphics2.readByte() & 0xff;
			segmentMode = Graphics2.readByte() & 0xff;
			trackHeader[1] = Graphics2.readByte() & 0xff;
			segmentColor = segmentColorCurrent = readColor();
			segmentCurves = new int[segmentCount];
			segmentSlopes = new int[segmentCount];
			segmentLengths = new byte[segmentCount];
			segmentFlags = new byte[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				// bits 10-14: signed curve, bits 5-9: signed slope, bits 0-4: length, bit 15: flag
				int unpacked = Graphics2.readShort();
				int curve = unpacked >> 10 & 0x1f;
				// Five-bit two's complement: raw 0-15 stay as they are, 16-31 map to -16 to -1.
				// Example: raw 30 gives -2, stored as toFixed(-6) after the times-3 scale.
				if (curve > 15) {
					curve -= 32;
				}
				segmentCurves[i] = Graphics2.toFixed(curve * 3);
				int slope = unpacked >> 5 & 0x1f;
				if (slope > 15) {
					slope -= 32;
				}
				segmentSlopes[i] = Graphics2.toFixed(slope);
				segmentLengths[i] = (byte) (unpacked & 0x1f);
				segmentFlags[i] = (byte) (unpacked >> 15 & 1);
			}
			segmentTypes = new int[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				segmentTypes[i] = Graphics2.readByte() & 0xff;
			}
			segmentStates = new byte[segmentCount];
			segmentHighNibbles = new byte[segmentCount];
			segmentMidNibbles = new byte[segmentCount];
			segmentLowNibbles = new byte[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				int unpacked = Graphics2.readShort();
				// States always start at 0 for each load; only the three nibbles come from the
				// file, and bits 12-15 are ignored.
				segmentStates[i] = 0;
				segmentHighNibbles[i] = (byte) (unpacked >> 8 & 0xf);
				segmentMidNibbles[i] = (byte) (unpacked >> 4 & 0xf);
				segmentLowNibbles[i] = (byte) (unpacked & 0xf);
			}
			int valueCount;
			// The values form a flat table, valuesPerSegment per segment, so segment s starts at s
			// * valuesPerSegment.
			segmentValues = new short[valueCount = segmentCount * valuesPerSegment];
			for (int i = 0; i < valueCount; i++) {
				segmentValues[i] = (short) Graphics2.readShort();
			}
			segmentBounds = new int[segmentCount][2];
			for (int i = 0; i < segmentCount; i++) {
				// The first bound is stored positive in the file and negated here, so the pair
				// reads as a negative and a positive extent.
				segmentBounds[i][0] = -Graphics2.readShort();
				segmentBounds[i][1] = Graphics2.readShort();
			}
			segmentDecor = new byte[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				segmentDecor[i] = (byte) Graphics2.readByte();
			}
			int eventCount;
			trackEvents = new int[eventCount = Graphics2.readShort()][];
			for (int i = 0; i < eventCount; i++) {
				trackEvents[i] = new int[3];
				trackEvents[i][0] = Graphics2.readShort();
				// These are unsigned bytes, 0 to 255, so the short cast never changes them.
				trackEvents[i][1] = (short) (Graphics2.readByte() & 0xff);
				trackEvents[i][2] = (short) (Graphics2.readByte() & 0xff);
			}
			frameTimeUnit = Graphics2.readShort();
			brakePressure = Graphics2.readShort();
			brakeRecovery = Graphics2.readShort();
			meterEmpty = Graphics2.readShort();
			meterFull = Graphics2.readShort();
			engineTone = Graphics2.readShort();
			// A stored 1 flips the direction to -1; any other byte gives 1.
			directionSign = (Graphics2.readByte() & 0xff) == 1 ? -1 : 1;
			linkBrakeStep = Graphics2.readByte() & 0xff;
			brakeForce = Graphics2.readByte() & 0xff;
			// Both fields take the same value read once.
			frontSlipLimit = retainCurValue = readColor();
			Graphics2.closeArchive();
			return;
		} catch (Exception ex) {
			// The built message is discarded, so a failed load returns quietly with the archive
			// still open and the static tables partly replaced by the new track.
			new StringBuffer().append(ex).append(": loadTrack(").append(level).append(")");
			return;
		}
	}

	/**
	 * Maps a timing code to display units; codes 1-3 pick shorter values and any other code,
	 * including 0, falls back to 350.
	 */
	private static int pickTiming(int code) {
		switch (code) {
			case 1:
				return fromDisplayUnits(270);
			case 2:
				return fromDisplayUnits(200);
			case 3:
				return fromDisplayUnits(100);
			default:
				return fromDisplayUnits(350);
		}
	}

	/**
	 * With draw false this only marks the sprites each icon row needs in spriteLock; with draw
	 * true it draws each row's frame into slot 96 + row and re-prepares the split sprites that
	 * have a cache. spriteLock must be allocated before a false call.
	 */
	private static void applyTrackEffects(boolean draw) {
		if (iconWord == null) {
			return;
		}
		for (int i = 0; i < iconWord.length; i++) {
			if (iconWord[i] != null) {
				short spriteId = iconWord[i][0];
				short frame = iconWord[i][1];
				if (draw) {
					drawSpriteFrame(i + 96, spriteId, sprites[spriteId].layout.getFrame(frame, 0), 1, false, true);
				} else {
					spriteLock[spriteId] = true;
				}
				short splitSprite;
				// Split sprites are locked only in the marking pass, never while drawing.
				if (splitColA[i] != null && (splitSprite = splitColA[i][0]) >= 0 && !draw) {
					spriteLock[splitSprite] = true;
				}
			}
		}
		if (draw) {
			for (int i = 0; i < iconWord.length; i++) {
				Sprite sprite;
				// This assumes splitColA has the same length as iconWord, which loadTrack
				// guarantees by allocating both with rowCount.
				if (splitColA[i] != null && (sprite = sprites[splitColA[i][0]]).layout.cache != null) {
					sprite.layout.prepareFrame(0, 0, -1, -1);
					sprite.layout.flush();
				}
			}
		}
	}

	// Mixes two colours channel by channel, weighting c1 by blend/256; the result is opaque.
	private static int blendColor(int c1, int c2, int blend) {
		// These are the red-channel mask and the opaque alpha bits, written out as decimal
		// constants.
		int redMask = 16711680;
		int alpha = -16777216;
		if (blend <= 0) {
			return c2;
		}
		if (blend >= 256) {
			return c1;
		}
		// Each channel is masked before and after the shift so carries cannot spill into the next
		// channel. Example: blend 128 on reds 0xff and 0x00 gives 0x7f.
		int red = alpha | (c1 & redMask) * blend + (c2 & redMask) * (256 - blend) >> 8 & redMask;
		int greenMask = redMask >> 8;
		int redGreen = red | (c1 & greenMask) * blend + (c2 & greenMask) * (256 - blend) >> 8 & greenMask;
		return redGreen | (c1 & 0xff) * blend + (c2 & 0xff) * (256 - blend) >> 8 & 0xff;
	}

	/**
	 * tilemap and variant are accepted but not used; with preLoad every frame is prepared before
	 * one flush.
	 */
	private static Sprite createLayer(int arrayIndex, boolean preLoad, int tilemap, int variant) {
		Sprite sprite = new Sprite();
		sprite.init(Graphics2.loadEntry(arrayIndex), 0, 0, -1);
		if (preLoad) {
			for (int i = 0; i < sprite.layout.frameCount; i++) {
				sprite.layout.prepareFrame(i, 0, -1, -1);
			}
			sprite.layout.flush();
		}
		return sprite;
	}

	private static void refreshLayer(int spriteId) {
		Sprite sprite = sprites[spriteId];
		for (int i = 0; i < sprite.layout.frameCount; i++) {
			sprite.layout.prepareFrame(i, 0, -1, -1);
		}
		sprite.layout.flush();
	}

	private static void loadLayer(int id, boolean preLoad) {
		sprites[id] = createLayer(id, preLoad, 0, -1);
	}

	private static void releaseLayer(int id) {
		sprites[id] = null;
	}

	private static void loadMenuLayers() {
		Graphics2.openArchive("/7");
		// Both checks test sprites[1], so layer 3 loads only while layer 1 is missing.
		if (sprites[1] == null) {
			loadLayer(3, true);
			BaseScreen.menuSprites[0] = sprites[3];
		}
		if (sprites[1] == null) {
			loadLayer(1, true);
			BaseScreen.menuSprites[1] = sprites[1];
		}
	}

	private static void loadMenuAssets() {
		Graphics2.openArchive("/7");
	}

	/**
	 * Runs one loading step per call and advances menuStep; it returns true only at step 16. Steps
	 * not listed do nothing and simply advance.
	 */
	private static boolean runMenuStep() {
		Log.debug(new StringBuffer().append("menu step=").append(menuStep).toString());
		switch (menuStep) {
			case 1:
				loadStringTable(false);
				break;
			case 3:
				Graphics2.openArchive("/2");
				menuSubStep = 0;
				bestTimes = new int[12][3];
				break;
			case 4:
				if (menuSubStep < 3) {
					loadMenuPart(menuSubStep);
					// Stepping back here cancels the increment at the end, so step 4 repeats once
					// for each of the three parts before the archive is closed.
					--menuStep;
					++menuSubStep;
				} else {
					Graphics2.closeArchive();
				}
				break;
			case 5:
				for (int m = 0; m < 14; ++m) {
					loadMenuItem(m);
				}
				break;
			case 6:
				Graphics2.openArchive("/7");
				break;
			case 7:
				loadLayer(71, true);
				Graphics2.openArchive("/7");
				loadLayer(8, true);
				loadLayer(10, true);
				loadLayer(72, true);
				loadLayer(11, true);
				break;
			case 8:
				// cursorSprites must be filled before this step runs; it is not set in this class.
				BaseScreen.menuSprites[2] = cursorSprites[1];
				if (sprites[1] == null) {
					loadLayer(3, true);
					BaseScreen.menuSprites[0] = sprites[3];
				}
				if (sprites[1] == null) {
					loadLayer(1, true);
					BaseScreen.menuSprites[1] = sprites[1];
				}
				break;
			case 9:
				loadLayer(36, true);
				BaseScreen.menuSprites[4] = sprites[36];
				break;
			case 10:
				Graphics2.closeArchive();
				break;
			case 11:
				FileStore.load("/6", 0);
				break;
			case 14:
				boxBounds = new int[4];
				break;
			case 16:
				return true;
		}
		++menuStep;
		return false;
	}

	/**
	 * Same stepping as runMenuStep, but only the file load and the final step act. A load failure
	 * is printed and the sequence still advances.
	 */
	private static boolean runMenuEndStep() {
		Log.debug(new StringBuffer().append("menu step=").append(menuStep).toString());
		switch (menuStep) {
			case 11:
				try {
					FileStore.load("/6", 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 16:
				Graphics2.finishLoading();
				return true;
		}
		++menuStep;
		return false;
	}

	private static void loadStringTable(boolean trim) {
		menuEntryNames = new String[21];
		for (int i = 0; i < 21; i++) {
			// Every ninth text id is taken, so textIds needs at least 181 entries.
			menuEntryNames[i] = Graphics2.getString(GameConfig.textIds[i * 9]);
			if (trim) {
				// With trim on, everything up to and including the first dot is dropped, then
				// spaces are cut. Example: "3. Hill" becomes "Hill".
				int dot = menuEntryNames[i].indexOf('.');
				if (dot >= 0) {
					menuEntryNames[i] = menuEntryNames[i].substring(dot + 1).trim();
				}
			}
		}
	}

	/**
	 * The frame is selected before it is prepared.
	 */
	private static void setLayerFrame(int layerIndex, int frame) {
		cursorSprites[layerIndex].layout.selectFrame(frame);
		cursorSprites[layerIndex].layout.prepareFrame(frame, 0, -1, -1);
	}

}
