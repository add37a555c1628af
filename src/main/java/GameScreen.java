import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen extends BaseScreen
{
	private static int savedScene = -1;
	static int carIndex;
	static int difficulty2;
	private static boolean hasSponsor;
	private static boolean hasPrize;
	private static int currentIndex;
	static int classIndex;
	private static int boostActive;
	private static boolean hasBonus;
	private static boolean canMove = true;
	private static Graphics graphics;
	private static boolean dirty2;
	private static Image[] menuImages;
	private static int[] menuIndexMap;
	private static byte[][] pageBytes;
	private static byte[][] pageBytesAlt;
	private static int[][][] cachedFrames;
	private static int[][][] cachedAltFrames;
	private static byte[] decodeBuffer;
	private static boolean[] useAltPalette;
	private static boolean[] loaded2;
	private static int[] cheatKeys = { 7, 7, 9, 13, 15, 17 };
	private static int[][] cheatPatterns = { { 7, 7, 9, 13, 15, 17 }, { 7, 9, 9, 13, 15, 17 }, { 7, 13, 9, 13, 15, 17 },
			{ 7, 7, 7, 7, 7, 17 }, { 7, 7, 15, 13, 9, 17 }, { 7, 7, 15, 7, 15, 17 }, { 7, 13, 15, 13, 15, 17 } };
	private static int[] cheatProgress = { 0, 0, 0, 0, 0, 0, 0 };
	static boolean pendingFlag;
	static int difficulty3;
	private static byte[] shiftFlags;
	private static byte[] spriteData;
	private static byte[] dataBlock2;
	private static byte[] raceFlags;
	private static int selectedTeam0;
	private static int gameState;
	private static int[][] bestTimes;
	static boolean paused = false;
	private static long delayMillis;
	private static int lastSelected = -1;
	private static int lastTrack = -1;
	private static boolean flagX = false;
	private static boolean flagY = true;
	public static final int[] unitScales = { 1, 1, 1 };
	public static final int[][] speedTable = { { scaleValue(400), scaleValue(300), scaleValue(200) },
			{ scaleValue(600), scaleValue(450), scaleValue(300) }, { scaleValue(600), scaleValue(450), scaleValue(300) },
			{ scaleValue(800), scaleValue(600), scaleValue(400) }, { scaleValue(200), scaleValue(150), scaleValue(100) } };
	private static int initialLimit = scaleValue(200);
	static int baseIndex2;
	private static boolean flagW;
	private static boolean flagZ;
	private static byte[] colorData;
	private static String currentPath;
	static int currentScene;
	static int defaultScreen;
	private static int nextScene;
	private static int pendingScene;
	private static int sceneTimer;
	private static int selectPhase;
	private static boolean flagA;
	private static boolean drawScore_prev;
	private static boolean drawScore;
	private static int scrollX;
	private static int scrollSpeed;
	static int frameDelta;
	private static int initialMode;
	private static int animFrame;
	private static String currentText;
	private static int curListNum = -1;
	static int pendingShake;
	static int pendingShake2;
	private static int[] cursorPositions;
	static StringBuffer messageBuffer = new StringBuffer();
	private static short[] rowPositions;
	private static int[][] drawQueue;
	private static int gateCount;
	private static int[][] gates;
	private static boolean flagD;
	private static boolean blinkPhase;
	private static int hudX;
	private static int hudY;
	static boolean gameOver2;
	static boolean demoMode = false;
	static int gameMode = 0;
	private static int lastLayer = -1;
	private static int maxPlayers;
	private static int[][][] tileGrid;
	static boolean modeEnabled;
	static boolean soundOn2;
	private static int[] engineScores;
	private static int[] gearScores;
	private static int[] tyreScores;
	private static int[] brakeScores;
	private static int[] levelIds;
	private static int[] levelNameIndex;
	private static int[] damageLevels;
	private static int[] weightLevels;
	private static int[] powerLevels;
	private static int[] brakeLevels;
	private static int selectedCarSlot;
	private static int selectedTeam;
	private static int fade1;
	private static int savedStageCopy;
	private static int[] lapTimes;
	static int[] rankedIds;
	static String[] labels;
	static int[] order;
	static int[] finished;
	private static int[] segmentX;
	private static int selectedIndex;
	private static int cursorBase;
	static int chosenIndex = -1;
	private static int currentRaceSlot;
	static int lap;
	static int lapCount;
	private static boolean raceOver;
	private static int[] itemIndices;
	private static int[] baseArray;
	static int[] activeTable;
	private static boolean reachedGoal;
	private static boolean musicStarted;
	private static boolean flashOn;
	private static int menuColor1;
	private static int menuColor2;
	private static int menuColor3;
	private static int selectedOption;
	static Sprite[] sprites;
	private static Sprite[] altSpriteFrames;
	private static int[] scratchBuffer;
	static short[][] shortTables;
	private static Sprite[] cursorSprites;
	static int frameSkipCount = 0;
	private static short[][] bonusTiles;
	private static int menuStep;
	private static int menuSubStep;
	static int pageIndex;
	static int cameraY2;
	static int angleOffset;
	static int scrollRemainder;
	private static int fadeStep;
	private static int scrollCount;
	private static int phaseIndex;
	static int turn;
	private static int curCurve;
	private static int lastTrackIndex;
	static int baseAngle;
	static int bgScrollY;
	static int baseSpeed;
	private static int[] header;
	private static int[] pixelBuffer;
	private static Image backgroundImage;
	private static int bufferSize;
	private static int pixelWidth;
	private static int pixelHeight;
	private static int altRoadColor;
	private static int fogStart;
	private static int laneLeft;
	private static int laneRight;
	private static int laneLeftShift;
	private static Image[] images;
	static int patternCount;
	static int channelCount;
	private static int columnIndex;
	private static int colorA;
	private static byte alphaMode;
	private static short[] spriteScale;
	private static int rowCount;
	private static int triangleLen;
	static int columnCount;
	private static int edgeCount;
	static int[] blockedColumns;
	static int[] historyBuf;
	static byte[] levelData;
	private static byte[] mapData;
	static int[][] levelGrid;
	private static int[][] waypoints;
	private static int curveIndex;
	private static int curveDelta;
	private static int accumX;
	private static int curveStep;
	private static int accumY;
	static int envelopeA;
	static int envelopeB;
	static int envelopeC;
	private static int loopCount;
	static int attackRate;
	static int decayRate;
	static int panDirection;
	static boolean autoPlay;
	private static int mixMode;
	private static int ticksLeft;
	private static int stepCounter;
	private static int currentStep;
	private static int nextTarget;
	private static int stepAdvance;
	private static int stepRemainder;
	private static int hintIndex;
	private static int hintTimer;
	static boolean dying;
	static boolean touchPrevious;
	private static boolean finishTriggered;
	private static int pressedAction;
	private static int trackIndex;
	private static int pathIndex;
	private static int cameraIndex;
	private static int delayTicks;
	private static int[] animFrames = new int[8];
	private static int[] animValues = new int[8];
	private static int[] animTargets = new int[8];
	private static int[] animDone = new int[8];
	private static int cmdState;
	private static int checkpointGear;
	static int extraLives = 0;
	static int bonusCounter = 0;
	private static boolean nitroUsed = false;
	private static boolean leadTaken = false;
	static int lives = 0;
	static boolean hasCoinBonus = false;
	static int crashCount = 0;
	static int spinCount = 0;
	static boolean bonusActive = false;
	static int lapBonus = 0;
	private static int collisions = 0;
	static int difficulty = 1;
	static boolean hasBonusItem = false;
	static boolean keysHeld = false;
	static int minLevel = 1;
	static int lowLimit = 50;
	static int highLimit = 75;
	static int tempoA = 0;
	static int tempoB = 0;
	static int minSpeed = 0;
	static int startTime = 0;
	static int cursorMoves = 0;
	static int actionCount = 0;
	private static boolean hasCoinBonus2;
	private static int menuCount2 = 0;
	private static int menuIndex2 = 0;
	private static int menuIndex3 = 0;
	private static boolean hasSpecialBonus;
	private static int bonusLevel2 = 0;
	/**
	 * Bit mask built here: raceFlags[0] = (1 << 0) | (1 << 1) = 3, so the first two race flags
	 * start set while raceFlags[1] stays 0.
	 */
	static int soundOnCount = 0;
	private static int fxA;
	private static byte[] byteMap;
	private static short[][][] animLayers;
	private static int pairCount;
	private static int[] pairValues;
	private static int[][] indexGrid;
	private static byte[] nameBytes;
	private static int offsetX;
	static int[] particleSpread;
	static int[] levelOffsets;
	static int[][] faceTable;
	private static short[][] edgeTable;
	private static short[][] cornerTable;
	private static int[] scanLeft;
	private static int[] scanRight;
	private static byte[] tileFlags;
	private static int pointCount;
	private static byte[] shadeBytes;
	private static short[] vertexX;
	private static short[] vertexY;
	private static byte[] vertexFlags;
	private static int[] vertexColors;
	private static byte[] faceFlags;
	static byte[] bytesB;
	static byte[] bytesC;
	static byte[] bytesD;
	static int[] rowCounts;
	static int[] colCounts;
	static int[] rowStarts;
	static int[] colStarts;
	static int[] rowEnds;
	static int[] colEnds;
	static int[] levelCounts;
	private static int[] clipBottom;
	private static int[] clipLeft;
	private static int[] clipWidth;
	private static int[] clipHeight;
	static short[] cellValues;
	static Racer[][] actorGrid;
	private static int clipTop;
	private static int[] actorStarts;
	private static int[] actorEnds;
	private static int[] actorIds;
	private static int[] actorSlots;
	private static int[] actorRanks;
	private static int[] actorWeights;
	private static int paletteCount;
	private static int[] intBuffer;
	private static short[] paletteRed;
	private static short[] paletteGreen;
	private static int maxPoints;
	private static int offsetY1;
	private static int levelScale;
	private static int effX;
	private static int effY;
	private static int offsetX1;
	private static int menuCount;
	private static int menuIndex;
	private static int angleBias;
	private static int angleScaled;
	private static int lean;
	private static int regionHeight;
	private static int regionWidth;
	private static int degreeScale;
	private static int pickupValue;
	private static int layerIndex;
	private static int scrollX2;
	static int xPosition;
	private static String currentLabel;
	static Racer player;
	static Racer[] slots;
	static Racer[] racerQueue;
	static int maxEnergy;
	private static int transitionA;
	private static int transitionB;
	private static int transitionC;
	private static boolean transitionActive;
	private static int offsetY;
	private static int playerIndex;
	private static int pixelCount;
	private static int tileSeed;
	private static int scrollTotal;
	private static int scrollPixels;
	private static int[][] bubblePositions;
	private static int[][] sparkPositions = new int[6][2];
	private static int[][] particles = new int[60][5];
	private static int particleCount = 0;
	private static int cheatIndex;
	private static boolean cheatActive;
	static int frameCount;
	static int[] levelScores = new int[10];
	static int eventType;
	private static int spawnTimer;
	static int timeLimit = 50000;
	private static int boostTimer = 0;
	static int screenWidth = 320;
	static int screenHeight = 240;
	private static int scrollOffset = 0;
	private static int scrollBase = 0;
	/**
	 * Static fields are read through a null cast, which is legal in Java and never dereferences;
	 * this copies screenWidth (320) and screenHeight (240) as they stand during class init, so
	 * later changes to the screen size do not reach viewWidth or viewHeight.
	 */
	private static int viewWidth = ((GameScreen) null).screenWidth;
	private static int viewHeight = ((GameScreen) null).screenHeight;
	static int clipBottomMax;
	private static int clipTopMin = 0;
	private static int viewX = 0;
	static int fontId = Config.defaultFont;
	private static int animTimer;
	private static String messageA;
	private static String defaultMessage;
	static int cursorX;
	static int bonus;
	private static int spawnX;
	private static int spawnY;
	static int cursorY;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static boolean menuDirty;
	private static boolean menuVisible;
	private static int loadWait;
	private static Image bufferImage;
	private static int animTick;
	private static boolean loadingDone;
	private static boolean loadingStarted = false;
	private static boolean introShown;
	private static boolean extraUnlocked;
	private static boolean[] slotFlags = null;
	private static boolean[] slotFlagsAlt = null;
	private static int iconIndex = 0;
	private static short[][] iconCells = { { 1, 415, 1, 416, 9, 417, 1, 418, 1, 420, 9, 422 },
			{ 4, 434, 4, 435, 9, 436, 4, 437, 4, 438, 4, 439, 9, 442 }, { 4, 452, 8, 453, 4, 454, 4, 455, 8, 456 },
			{ 4, 468, 5, 469 }, { 4, 477, 7, 478 }, { 4, 488, 5, 489, 4, 490, 5, 491 }, { 4, 482, 6, 483, 4, 484 },
			{ 1, 497, 7, 498, 1, 499, 7, 500 }, { 4, 510, 5, 511, 4, 512, 4, 513, 5, 514 },
			{ 4, 520, 9, 521, 4, 522, 9, 523 }, { 4, 528, 5, 529 }, { 4, 545, 6, 546, 4, 547, 6, 548 },
			{ 4, 536, 8, 537, 4, 538, 8, 539 }, { 4, 554, 6, 555, 4, 556, 6, 557 }, { 4, 568, 8, 569, 4, 570, 8, 571 },
			{ 4, 563, 9, 564 }, { 0, 580, 0, 581, 0, 582, 0, 583, 0, 584, 0, 585 } };
	private static short[][] stageTable = { { 1, 423 }, { 4, 440 }, { 4, 457 }, { 4, 470 }, { 4, 479 }, { 4, 492 },
			{ 4, 485 }, { 1, 501 }, { 4, 515 }, { 1, 524 }, { 4, 532 }, { 4, 551 }, { 4, 540 }, { 4, 558 }, { 4, 572 },
			{ 4, 567 } };
	public static int animFrameCount;
	private static int hudState;
	private static int lastUnlocked;
	private static int pathCursor;
	private static int[] pathWeights = { 2000, 2000, 1983, 1975, 1975, 1964, 1958, 1975, 1964, 2000, 1964, 1958, 1983,
			1958, 1983, 2000 };
	private static int shakeOrigin;
	private static int paramP2;
	private static int reloadTicks2;
	private static int level = 1;
	private static int maxDistance = scaleValue(5000);
	private static int distance = 0;
	private static int phase;
	private static int reloadTicks;
	private static int cooldown;
	private static boolean bossActive;
	private static int bossRound;
	private static boolean bossDefeated;
	private static int bossDirection;
	private static int bossSpeed;
	private static int bossSlot;
	private static int holdTicks;
	private static int bossPhase;
	private static int completedMask;
	private static int bossCooldown;
	private static int bossMinX;
	private static int bossMaxX;
	private static int startX = 0;
	private static int rowSpacing = 0;
	private static int shakeAmount = 0;
	private static int pendingSpawns;
	private static int shakeStep;
	private static int shakeDir;
	private static boolean shakeActive = false;
	private static int shakeSign = 0;
	private static int shakeAmp = 0;
	private static int messageOffset;
	private static boolean messageShown;
	private static boolean messageScrolling;
	private static boolean messageDone;
	private static int textWidth;
	private static int frameIndex;
	private static int baseIndex;
	private static int frameSkip;
	private static int maxEnergy2;
	private static int energyStep = 4;
	private static int energyColor = 204;
	static int unitScale = 512;
	private static int energyRemaining = 0;
	private static int bonusValue = 0;
	private static int scoreDisplay = 0;
	private static int animOffset2;
	private static boolean animRunning = false;
	private static int fontSize;
	private static boolean bonusShown;
	private static int bonusStartA;
	private static int bonusDuration;
	private static int bonusStartB;
	public static boolean reverseAudio;
	private static int clockOffset;
	private static String labelText;
	private static String hintText;
	private static String driverName;
	private static int raceTime;
	private static short[] soundData;
	private static int noteIndex;
	private static int noteOffset;
	private static int lastNote;
	private static int noteTimer;
	private static int noteLength;
	private static final int baseFontHeight;
	private static boolean hasSelection;
	private static boolean victoryFlag;
	private static int deathCount;
	private static int labelRow;
	private static int spawnDelay;
	private static short[] lineOffsets;
	private static int firstLine;
	private static int lineCount;
	private static int lineTop;
	private static int visibleLines;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int scrollDelta2;
	private static int itemSide;
	private static int slideTimer;
	private static int slideDuration;
	private static int[] itemIcons;
	private static int subPhase;
	private static int fadeDuration;
	private static boolean menuOpen;
	private static boolean waitForRelease;
	private static int prevMenuState;
	private static int pendingRow;
	private static int pendingItem;
	private static boolean dialogOpen;
	private static int scrollY;
	private static int moveDirection;
	private static int listHeight;
	private static int firstItem;
	private static int lastItem;
	private static int stepsTaken;
	private static int currentGroup;
	private static int groupCount;
	private static String currentLabel2;
	private static int cursorOffsetX;
	private static int scrollDelta;
	private static int menuAnchor;
	private static int scrollPosition;
	static int listOffset;
	private static int offsetY2;
	private static int animPhase;
	private static int animTimer2;
	private static boolean jumpPressed;
	private static boolean jumpPressed2;
	private static String[] labels2;
	private static boolean listDirty;
	static int moveCount;
	private static int stepIndex;
	private static byte stepFlags;
	private static int[][] movers;
	private static int cameraX2;
	private static int cameraY3;
	private static int[] menuIconsA;
	private static int[] menuIconsB;
	private static int[] menuIconsC;
	private static int[] menuIconsD;
	private static int[] menuIconsE;
	private static int[] menuIconsF;
	private static int[] menuIconsG;
	private static int[] menuIconsH;
	private static int[] menuIconsI;
	private static int[] menuIconsJ;
	private static int[] menuIconsK;
	private static int[] menuIconsL;
	private static int[] menuIconsM;
	private static int[] menuIconsN;
	private static int[] menuIconsO;
	private static int[] menuIconsP;
	private static String hintText2;
	private static String detailText;
	private static int cursorX2;
	private static int iconWidth;
	private static int menuPage;
	private static int topItem;
	private static boolean hintOn;
	private static boolean hapticOn;
	private static int focusCount;
	private static int listSize;
	private static int cursorIndex3;
	private static int holdTicks2;
	private static int penaltyTicks;
	private static boolean pendingRefresh;

	static
	{
		// offsets and groups are local to this initializer and are dropped when it ends.
		int[] offsets = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
				5, 14, -20, 15 };
		int[][] groups = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 },
				{ 0, 1, 2, 3, 6 } };
		bonusDuration = scaleValue(3000);
		reverseAudio = false;
		clockOffset = 0;
		raceTime = 0;
		lastNote = -1;
		// baseFontHeight is final and assigned only here; every size in scaledOffsets below is a
		// fraction of it over 500, e.g. a 20 px font gives 20*50/500 = 2 and -(20*180/500) = -7.
		baseFontHeight = Graphics2.getSize(1);
		int[] scaledOffsets = { baseFontHeight * 50 / 500, -(baseFontHeight * 180 / 500), -(baseFontHeight * 50 / 500),
				-(baseFontHeight * 200 / 500), -(baseFontHeight * 100 / 500) };
		int[] indices = { 0, 1, 2, 3, 4 };
		hasSelection = false;
		labelRow = 0;
		spawnDelay = scaleValue(5000);
		slideDuration = scaleValue(2000);
		itemIcons = new int[] { 0, 1, 2, 17, 3, 18, 20, 4, 5, 6, 7, 8, 19, 20, 18, 13, 14, 15, 18, 16, 9, 10, 11, 23 };
		fadeDuration = scaleValue(250);
		menuOpen = false;
		waitForRelease = false;
		prevMenuState = -1;
		pendingRow = -1;
		pendingItem = -1;
		dialogOpen = false;
		currentGroup = 0;
		scrollPosition = 0;
		listOffset = 0;
		offsetY2 = 0;
		jumpPressed = false;
		jumpPressed2 = false;
		labels2 = new String[101];
		listDirty = false;
		movers = new int[4][9];
		cameraX2 = 0;
		cameraY3 = 0;
		menuIconsA = new int[] { 238, 239, 243, 242, 244, 247, 245, 2, 246, 8 };
		menuIconsB = new int[] { 240, 243, 242, 244 };
		menuIconsC = new int[] { 245, 70, 78, 83 };
		menuIconsD = new int[] { 65, 68, 67 };
		menuIconsE = new int[] { 66, 68, 67 };
		menuIconsF = new int[] { 64, 68, 67 };
		menuIconsG = new int[] { 245, 70 };
		menuIconsH = new int[] { 0, 1, 6, 70, 2, 7, 8 };
		menuIconsI = new int[] { 0, 1, 6, 70, 2, 790, 7, 8 };
		menuIconsJ = new int[] { 15, 68, 67 };
		menuIconsK = new int[] { 2, 13, 14 };
		menuIconsL = new int[] { 2, 87, 86 };
		menuIconsM = new int[] { 244, 793, 241 };
	}

	GameScreen(Object owner, Object host)
	{
		super(owner, host);
		currentScene = 1;
		defaultScreen = -1;
		nextScene = -1;
		pendingScene = -1;
		sceneTimer = 0;

		// Creates a throwaway MIDI player; any failure is ignored.
		try
		{
			byte[] data = new byte[1];
			ByteArrayInputStream stream;
			// Building a MIDI player from a one-byte stream is done only for its side effect on
			// Manager; the player is not kept, and any exception is swallowed so a device without
			// MIDI support can still construct the screen.
			Manager.createPlayer(stream = new ByteArrayInputStream(data), "audio/midi");
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Per-frame scene bookkeeping. Returns early while Graphics2 is suspended, so penalty ticks,
	 * scene changes and the redraw flag are all frozen until it resumes.
	 */
	private static void updateScene()
	{
		if (Graphics2.suspended)
			return;

		// A negative penaltyTicks is a one-shot request: it starts scene transition 14 once and
		// then resets to 0, so the transition is not restarted next frame.
		if (GameScreen.penaltyTicks < 0)
		{
			SceneTransition.start(1, 14, 1, SceneTransition.mode, 7);
			GameScreen.penaltyTicks = 0;
		}
		else if (GameScreen.penaltyTicks > 0)
		{
			// Counts down by the real frame time; it can go below zero, which the branch above
			// then treats as the trigger on the following frame.
			GameScreen.penaltyTicks -= (GameScreen.frameDelta);
		}

		// drawScore is a one-frame latch: setScene sets it, this copies it into dirty2 and clears
		// it, so a scene change requests exactly one redraw.
		drawScore_prev = drawScore;
		drawScore = (false);
		dirty2 = (drawScore_prev);

		// Scene changes take effect here, not in setScene, so a scene is switched at most once per
		// frame and the previous one is kept in defaultScreen for goBackScene.
		if (GameScreen.currentScene != GameScreen.nextScene)
		{
			defaultScreen = currentScene;
			currentScene = nextScene;
			sceneTimer = 0;
		}

		// Keep redrawing during the first frames.
		if (++GameScreen.animTick < 3)
		{
			dirty2 = true;
		}
	}

	/**
	 * Only records the wanted scene; updateScene applies it on the next frame.
	 */
	private static void setScene(final int sceneId)
	{
		nextScene = sceneId;
		drawScore = (true);

		// Scene 24 scrolls its text upward in drawScaledText; starting scrollX at 286 makes that
		// scroll begin from its wrap point rather than from 0.
		if (sceneId == 24)
		{
			scrollX = 286;
		}
	}

	/**
	 * Returns to savedScene, set by setSceneWithBackup. Does nothing if already there, so
	 * defaultScreen is not overwritten with the current scene.
	 */
	private static void revertScene()
	{
		if (GameScreen.currentScene != GameScreen.savedScene)
		{
			defaultScreen = GameScreen.currentScene;
			sceneTimer = 0;
			GameScreen.setScene(GameScreen.savedScene);
		}
	}

	/**
	 * defaultScreen is -1 until the first scene switch, so calling this earlier requests scene -1.
	 */
	private static void goBackScene()
	{
		GameScreen.setScene(defaultScreen);
	}

	/**
	 * Order does not matter here since setScene does not read savedScene.
	 */
	private static void setSceneWithBackup(int sceneId, int backupScene)
	{
		setScene(sceneId);
		savedScene = backupScene;
	}

	private static void initResources()
	{
		// Fixed pool sizes; sprite indices used elsewhere must stay below 107, 56 and 3.
		GameScreen.sprites = new Sprite[107];
		GameScreen.altSpriteFrames = new Sprite[56];
		GameScreen.cursorSprites = new Sprite[3];
		BaseScreen.spriteSlots = new Sprite[8];
		// Font and this screen share one 57600-int buffer (320*180 pixels), so text drawing and
		// anything else using scratchBuffer overwrite each other.
		Font.buffer = GameScreen.scratchBuffer = new int[57600];
		GameScreen.gameState = -1;
		Graphics2.openArchive("/0");
		Resources.prepare(25);
		GameScreen.soundOn2 = false;
		GameScreen.flagY = false;

		if (GameScreen.initialMode == 0)
		{
			GameScreen.modeEnabled = false;
		}
		else
		{
			GameScreen.modeEnabled = true;
		}

		GameScreen.cheatIndex = 0;
		GameScreen.cheatActive = false;
		GameScreen.engineScores = new int[42];
		GameScreen.gearScores = new int[42];
		GameScreen.tyreScores = new int[42];
		GameScreen.brakeScores = new int[42];
		GameScreen.levelIds = new int[14];
		GameScreen.levelNameIndex = new int[14];
		GameScreen.damageLevels = new int[3];
		GameScreen.weightLevels = new int[3];
		GameScreen.powerLevels = new int[3];
		GameScreen.brakeLevels = new int[3];
		GameScreen.shiftFlags = new byte[3];
		GameScreen.spriteData = new byte[14];
		GameScreen.dataBlock2 = new byte[3];
		GameScreen.raceFlags = new byte[2];
		GameScreen.lapTimes = new int[20];
		GameScreen.order = new int[20];
		GameScreen.rankedIds = new int[20];
		GameScreen.finished = new int[21];
		GameScreen.segmentX = new int[7];

		// Fills the first 14 rows of a screen-width strip with one ARGB value; -1728053248 is
		// 0x99000000, black at about 60% alpha, used as a translucent band.
		for (int i = 0; i < 14 * GameScreen.screenWidth; i++)
		{
			GameScreen.scratchBuffer[i] = -1728053248;
		}

		GameScreen.animTick = 0;
	}

	/**
	 * reset=true sets all unlock tables to their full values and writes the store; reset=false
	 * loads the default starting unlocks and writes nothing.
	 */
	private static void initTables(final boolean reset)
	{
		if (reset)
		{
			for (int index = 0; index < GameScreen.shiftFlags.length; index++)
			{
				GameScreen.shiftFlags[index] = 1;
			}

			for (int index = 0; index < GameScreen.spriteData.length; index++)
			{
				GameScreen.spriteData[index] = 1;
			}

			for (int index = 0; index < GameScreen.dataBlock2.length; index++)
			{
				GameScreen.dataBlock2[index] = 1;
			}

			for (int index = 0; index < GameScreen.raceFlags.length; index++)
			{
				// -1 as a byte has all eight bits set, so every race flag is on after a reset.
				GameScreen.raceFlags[index] = -1;
			}

			lastUnlocked = -1;
			// The store is opened and committed right after the flags are set so the reset is
			// saved at once.
			Graphics2.openStore("/7");
			Graphics2.commitStore();
			return;
		}

		for (int index = 0; index < GameScreen.raceFlags.length; index++)
		{
			GameScreen.raceFlags[index] = 0;
		}

		// Default race flags: bits 0 and 1 set.
		int firstBit = 0;
		int spare = 0;
		int firstMask;
		byte initial = (byte) (firstMask = 0 | 1 << firstBit);
		byte initialCopy = initial;
		int secondBit = 1;
		byte initialCopy2 = initial;
		int combinedMask;
		byte defaultFlags = (byte) (combinedMask = initial | 1 << secondBit);
		GameScreen.raceFlags[0] = defaultFlags;
		GameScreen.extraUnlocked = (false);
		// Defaults for a new game: all three shift flags on, sprite entries 0 and 10 on and the
		// rest of 0..10 off (11..13 keep their prior value), dataBlock2 entries 0 and 1 on.
		GameScreen.shiftFlags[1] = 1;
		GameScreen.shiftFlags[0] = 1;
		GameScreen.shiftFlags[2] = 1;
		GameScreen.spriteData[0] = 1;
		GameScreen.spriteData[8] = 0;
		GameScreen.spriteData[1] = 0;
		GameScreen.spriteData[5] = 0;
		GameScreen.spriteData[6] = 0;
		GameScreen.spriteData[3] = 0;
		GameScreen.spriteData[7] = 0;
		GameScreen.spriteData[4] = 0;
		GameScreen.spriteData[9] = 0;
		GameScreen.spriteData[2] = 0;
		GameScreen.spriteData[10] = 1;
		GameScreen.dataBlock2[0] = 1;
		GameScreen.dataBlock2[1] = 1;
		GameScreen.dataBlock2[2] = 0;
	}

	private static void drawText(
		final String text, final int slot, int x, int y, int anchor)
	{
		// slot indexes cursorSprites, which holds 3 entries, so slot must be 0..2.
		GameScreen.cursorSprites[slot].font.drawString(
			Graphics2.graphics, text, x, y, anchor);
	}

	private static void drawScaledText(
		final String text, final int slot,
		int x, int y, int pxRatio, int xScale, int yScale, boolean quickRender)
	{
		// wrapLines result is kept in rowPositions; index 0 is used below as the line count.
		GameScreen.rowPositions = GameScreen.cursorSprites[slot].font.wrapLines(text, pxRatio);

		// Scene 24 scrolls text upward when it is taller than a 130 px window, except when entered
		// from scene 33.
		if (GameScreen.currentScene == 24 && GameScreen.defaultScreen != 33)
		{
			final int lineHeight = (GameScreen.cursorSprites[slot].font.getLineHeight() +
							GameScreen.cursorSprites[slot].font.getLineSpacing());
			// Example: 10 lines of 16 px give 160 > 130, so the text scrolls; scrollX wraps to 0
			// after passing 130 + 160 = 290, so the text moves from 130 px below y until it has
			// fully left the top.
			if (GameScreen.rowPositions[0] * lineHeight > 130)
			{
				if (GameScreen.scrollX >
					130 + GameScreen.rowPositions[0] * lineHeight)
				{
					GameScreen.scrollX = 0;
				}

				GameScreen.scrollX++;
				// scrollX grows by one per call, so scroll speed is tied to how often this is
				// drawn, not to frame time.
				y = y + 130 - GameScreen.scrollX;
			}
		}

		GameScreen.cursorSprites[slot].font.drawLines(
			Graphics2.graphics, text, GameScreen.rowPositions, x, y, 0x0, xScale, yScale);
	}

	/**
	 * Font.getWidth reads state left by layout, so the two calls must stay in this order with no
	 * other layout in between.
	 */
	private static int prepareText(final String text, final int slot)
	{
		GameScreen.cursorSprites[slot].font.layout(text);
		return Font.getWidth();
	}
}
