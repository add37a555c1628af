import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen
{
	// Unused: other names of things that this class declares under another name.
	private static int[] actorRanks;
	private static int[] actorWeights;
	private static int backdropFrame;
	private static int boundsFrame;
	private static int[] brakeScores;
	private static byte[] byteBlockA;
	static int cameraDepth;
	static int challengeIndex = 0;
	private static int column0X;
	private static int column1X;
	private static int column2X;
	static int cubicCount = 240;
	static int cubicNumber = 320;
	static int currentMenu;
	private static int currentTrack;
	private static String customMessage;
	private static long delayMillis2;
	private static boolean drawScore_prev;
	static short[] entryCounts;
	private static int flagC;
	private static int focusedItem;
	static int gameTime = 50000;
	private static int[] gradientParams;
	private static String hintText;
	private static int horizonShift;
	private static short[] laneMarkWidths;
	private static int loadState;
	private static int markerHeight;
	private static int markerWidth;
	static String[] menuEntryNames;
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
	private static int mountainScrollFactor;
	private static boolean optionEnabled = true;
	static Racer[] RacerArray;
	static Racer[] racerQueue;
	static int roadBottom;
	static int[] rowCounts;
	private static byte rowSpan;
	private static int scaledMarkerWidth;
	static int[] segmentSlopes;
	private static int selectionState = 1;
	private static byte[] sponsorFlags;
	static int steerAngle;
	private static int[] suspensionScores;
	private static int trackAngle;
	private static int[][] trackEvents;
	private static int trackHeight;
	private static int trackX;
	static boolean unitsMetric;

	private static int savedScene = -1;
	static int carIndex;
	static int raceClass;
	private static boolean carUnlocked;
	private static boolean classUnlocked;
	private static int currentIndex;
	static int lapsOption;
	private static int boostActive;
	private static boolean hasBonus;
	private static boolean canMove = true;
	private static Graphics graphics;
	private static boolean needsRedraw;
	private static Image[] menuImages;
	private static int[] menuIndexMap;
	private static byte[][] pageBytes;
	private static byte[][] pageBytesAlt;
	private static int[][][] cachedFrames;
	private static int[][][] cachedAltFrames;
	private static byte[] decodeBuffer;
	private static boolean[] useAltPalette;
	private static boolean[] spriteHasAlpha;
	/**
	 * cheatKeys is the sequence that toggles the main menu cheat mode. It is the same as the first
	 * race pattern.
	 */
	private static int[] cheatKeys =
	{
		7, 7, 9, 13, 15, 17
	};

	/**
	 * There is one race cheat per row, in the order handled by the switch on i. Each row ends with
	 * key 17.
	 */
	private static int[][] cheatPatterns =
	{
		{7, 7, 9, 13, 15, 17}, {7, 9, 9, 13, 15, 17}, {7, 13, 9, 13, 15, 17},
		{7, 7, 7, 7, 7, 17}, {7, 7, 15, 13, 9, 17}, {7, 7, 15, 7, 15, 17}, {7, 13, 15, 13, 15, 17}
	};
	private static int[] cheatProgress =
	{
		0, 0, 0, 0, 0, 0, 0
	};
	private static boolean pendingFlag;
	static int raceLaps;
	private static byte[] carsUnlocked;
	private static byte[] tracksUnlocked;
	private static byte[] classesUnlocked;
	private static byte[] raceFlags;
	private static int selectedTeam0;
	private static int gameState;
	private static int[][] carRatings;
	static boolean paused = false;
	private static long delayMillis;
	private static int currentMusic = -1;
	private static int lastTrack = -1;
	private static boolean flagX = false;
	private static boolean flagY = true;
	public static final int[] unitScales = { 1, 1, 1 };
	public static final int[][] speedTable = { { toSeconds(400), toSeconds(300), toSeconds(200) },
			{ toSeconds(600), toSeconds(450), toSeconds(300) }, { toSeconds(600), toSeconds(450), toSeconds(300) },
			{ toSeconds(800), toSeconds(600), toSeconds(400) }, { toSeconds(200), toSeconds(150), toSeconds(100) } };
	/**
	 * initialLimit caps the time of a single frame.
	 */
	private static int initialLimit = toSeconds(200);
	static int carSpriteBase;

	private static boolean musicAutoRestart = false;
	private static boolean flagZ;
	private static byte[] colorData;
	private static String currentPath;
	static int currentScene;
	static int previousScene;
	private static int nextScene;
	private static int pendingScene;
	private static int sceneTimer;
	private static int selectPhase;
	private static boolean flagA;
	private static boolean sceneEntered;
	private static boolean sceneChangePending;
	private static int textScrollY;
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
	private static short[] wrappedLines;
	private static int[][] drawQueue;
	private static int gateCount;
	private static int[][] gates;
	private static boolean flagD;
	private static boolean blinkPhase;
	private static int hudX;
	private static int hudY;
	static boolean finishReached;
	static boolean challengeMode = false;
	static int gameMode = 0;
	private static int lastLayer = -1;
	private static int maxPlayers;
	private static int[][][] trackMaps;
	static boolean modeEnabled;
	static boolean soundEnabled;
	private static int[] firstPlaces;
	private static int[] secondPlaces;
	private static int[] thirdPlaces;
	private static int[] bestScores;
	private static int[] recordTimes;
	private static int[] recordHolders;
	private static int[] seasonsCompleted;
	private static int[] seasonFirsts;
	private static int[] seasonSeconds;
	private static int[] seasonThirds;
	private static int selectedCarSlot;
	private static int selectedTeam;
	private static int fade1;
	private static int savedStageCopy;
	private static int[] seasonPoints;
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
	private static int[] itemIndices = new int[8];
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
	private static Sprite[] textureSprites;
	private static int[] scratchBuffer;
	static short[][] shortTables;
	private static Sprite[] fontSprites;
	static int frameSkipCount = 0;
	private static short[][] bonusTiles;
	private static int menuStep;
	private static int menuSubStep;
	static int focalLength;
	static int cameraHeight;
	static int angleOffset;
	static int segmentOffset;
	static int fadeStep;
	private static int cameraAngle;
	private static int phaseIndex;
	static int turn;
	private static int curCurve;
	private static int prevCameraSegment;
	static int baseAngle;
	static int bgScrollY;
	static int horizonY;
	private static int[] header;
	private static int[] pixelBuffer;
	private static Image backgroundImage;
	static int cameraDistance = 512;
	private static int pixelWidth;
	private static int pixelHeight;
	private static int altRoadColor;
	private static int fogStart;
	private static int laneLeft;
	private static int laneRight;
	private static int laneLeftShift;
	private static Image[] images;
	static int roadHalfWidth;
	static int channelCount;
	private static int columnIndex;
	private static int colorA;
	private static byte alphaMode;
	private static short[] spriteScale;
	private static int rowCount;
	private static int triangleLen;
	static int segmentCount;
	private static int edgeCount;
	static int[] segmentCurves;
	static int[] segmentPitches;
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
	static int hitCount = 0;
	private static boolean overtookThisFrame;
	static int crashCount = 0;
	static int spinCount = 0;
	static boolean bonusActive = false;
	static int lapBonus = 0;
	private static int collisions = 0;
	static int difficulty = 1;
	static boolean hasBonusItem = false;
	static boolean keysHeld = false;
	static int minLevel = 1;
	static int trapStart = 50;
	static int trapEnd = 75;
	static int tempoA = 0;
	static int trapTopSpeed = 0;
	static int minSpeed = 0;
	static int startTime = 0;
	static int slipstreamDistance = 0;
	static int slipstreamTime = 0;
	private static boolean hasCoinBonus2;
	private static int menuCount2 = 0;
	private static int menuIndex2 = 0;
	private static int menuIndex3 = 0;
	private static boolean overtakenThisFrame;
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
	private static int[][] faceTable;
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
	static int[] stripSegment;
	static int[] stripX;
	static int[] stripZ;
	static int[] stripY;
	static int[] stripDirX;
	static int[] stripDirZ;
	static int[] stripDirY;
	private static int[] stripClipTop;
	private static int[] stripClipLeft;
	private static int[] stripClipWidth;
	private static int[] clipHeight;
	static short[] cellValues;
	static Racer[][] stripRacers;
	private static int clipTop;
	private static int[] stripRawScale;
	private static int[] stripWaypoint;
	private static int[] stripNextWaypoint;
	private static int[] stripScreenX;
	private static int[] stripScreenY;
	private static int[] stripScreenWidth;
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
	static Racer[] enemies;
	static int lastRacerIndex;
	private static int introTimer;
	private static int introPhase;
	private static int introStep;
	private static boolean transitionActive;
	private static int offsetY;
	private static int playerIndex;
	private static int pixelCount;
	private static int tileSeed;
	private static int scrollTotal;
	private static int scrollPixels;

	private static int[][] bubblePositions = new int[6][2];
	private static int[][] sparkPositions = new int[6][2];
	private static int[][] particles = new int[60][5];
	private static int particleCount = 0;
	private static int cheatIndex;
	private static boolean cheatActive;
	static int frameCount;
	static int[] raceLapTimes = new int[10];
	static int eventType;
	private static int spawnTimer;
	static int timeLimit = 50000;
	private static int boostTimer = 0;

	// ===== Screen dimensions =====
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

	static int restHorizonY = GameConfig.defaultHorizonY;
	private static int animTimer;
	private static String messageA;
	private static String defaultMessage;
	static int pendingMessages;
	static int bonus;
	private static int spawnX;
	private static int spawnY;
	static int cursorY;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static boolean gateJudged = false;
	private static boolean menuVisible;
	private static int loadWait;
	private static Image bufferImage;
	static int animTick;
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
	private static int maxDistance = toSeconds(5000);
	private static int distance = 0;
	private static int phase = 1;
	private static int reloadTicks = toSeconds(5000);
	private static int cooldown = 0;
	private static boolean stageOver;
	private static int stageRound;
	private static boolean bossDefeated;
	private static int bossDirection;
	private static int bossSpeed;
	private static int bossSlot;
	private static int holdTicks;
	private static int tutorialStage;
	private static int completedMask;
	private static int hintCooldown;
	private static int bossMinX;
	private static int bossMaxX;
	private static int startX = 0;
	private static int rowSpacing = 0;
	private static int shakeAmount = 0;
	private static int pendingSpawns;
	private static int shakeStep;
	private static int shakeDir;
	private static boolean shakeActive = false;
	private static int shakeSign;
	private static int shakeAmp;
	private static int messageOffset;
	private static boolean messageShown;
	private static boolean messageScrolling;
	private static boolean messageDone;
	private static int textWidth;
	private static int frameIndex;
	private static int messageAnim = 0;
	private static int messagePhase = 0;
	private static int maxEnergy2;
	private static int energyStep = 4;
	private static int energyColor = 204;
	static int unitScale = 512;
	private static int energyRemaining;
	private static int bonusValue;
	private static int scoreDisplay;
	private static int animOffset2;
	private static boolean animRunning = false;
	private static int fontSize;
	private static boolean bonusShown;
	private static int chargeStartLevel = 0;
	private static int bonusDuration;
	private static int boostStartLevel = 0;
	public static boolean reverseAudio;
	private static int clockOffset;
	private static String labelText;
	private static String recordText;
	private static int raceTime;
	private static short[] dialogPages;
	private static int dialogTicks;
	private static int dialogPage;
	private static int lastNote;
	private static int noteTimer;
	private static int noteLength;
	private static final int baseFontHeight;
	private static boolean hasSelection;
	private static boolean debugMode;
	private static int debugNumber;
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
	private static int lineScrollStep;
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
	private static int cursorRow;
	private static int currentGroup;
	private static int groupCount;
	private static String groupLabel;
	private static int cursorOffsetX;
	private static int scrollDelta;
	private static int menuAnchor;
	private static int scrollPosition;
	static int listOffset;
	private static int previousPendingLevel;
	private static int animPhase;
	private static int animTimer2;
	private static boolean pitKeyBlink;
	private static boolean jumpPressed2;
	private static String[] numberTexts;
	private static boolean listDirty;
	static int moveCount;
	private static int stepIndex;
	private static byte stepFlags;
	private static int[][] movers;
	private static int cameraX2;
	private static int cameraY3;
	private static int[] mainMenuItems;
	private static int[] playMenuItems;
	private static int[] optionsMenuItems;
	private static int[] soundPromptItems;
	private static int[] tutorialPromptItems;
	private static int[] confirmItems;
	private static int[] pauseOptionsItems;
	private static int[] pauseMenuItems;
	private static int[] challengePauseMenuItems;
	private static int[] raceAgainItems;
	private static int[] helpMenuItems;
	private static int[] controlsMenuItems;
	private static int[] recordsMenuItems;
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
	private static int selectionDelay;
	private static int clickRequest;
	private static boolean pendingRefresh;

	static
	{
		// offsets and groups are local to this initializer and are dropped when it ends.
		int[] offsets = { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
				5, 14, -20, 15 };
		int[][] groups = { { 2, 5, 7, 8 }, { 3, 4 }, { 0, 6 }, { 5, 8 }, { 1, 2 }, { 0, 8 }, { 4, 5, 7, 8 },
				{ 0, 1, 2, 3, 6 } };
		bonusDuration = toSeconds(3000);
		reverseAudio = false;
		clockOffset = 0;
		raceTime = 0;
		lastNote = -1;
		// baseFontHeight is final and assigned only here; every size in scaledOffsets below is a
		// fraction of it over 500, e.g. a 20 px font gives 20*50/500 = 2 and -(20*180/500) = -7.
		baseFontHeight = Graphics2.getSystemFontHeight(1);
		int[] scaledOffsets = { baseFontHeight * 50 / 500, -(baseFontHeight * 180 / 500), -(baseFontHeight * 50 / 500),
				-(baseFontHeight * 200 / 500), -(baseFontHeight * 100 / 500) };
		int[] indices = { 0, 1, 2, 3, 4 };
		hasSelection = false;
		labelRow = 0;
		spawnDelay = toSeconds(5000);
		slideDuration = toSeconds(2000);
		itemIcons = new int[] { 0, 1, 2, 17, 3, 18, 20, 4, 5, 6, 7, 8, 19, 20, 18, 13, 14, 15, 18, 16, 9, 10, 11, 23 };
		fadeDuration = toSeconds(250);
		menuOpen = false;
		waitForRelease = false;
		prevMenuState = -1;
		pendingRow = -1;
		pendingItem = -1;
		dialogOpen = false;
		currentGroup = 0;
		scrollPosition = 0;
		listOffset = 0;
		previousPendingLevel = 0;
		pitKeyBlink = false;
		jumpPressed2 = false;
		numberTexts = new String[101];
		listDirty = false;
		movers = new int[4][9];
		cameraX2 = 0;
		cameraY3 = 0;
		mainMenuItems = new int[] { 238, 239, 243, 242, 244, 247, 245, 2, 246, 8 };
		playMenuItems = new int[] { 240, 243, 242, 244 };
		optionsMenuItems = new int[] { 245, 70, 78, 83 };
		soundPromptItems = new int[] { 65, 68, 67 };
		tutorialPromptItems = new int[] { 66, 68, 67 };
		confirmItems = new int[] { 64, 68, 67 };
		pauseOptionsItems = new int[] { 245, 70 };
		pauseMenuItems = new int[] { 0, 1, 6, 70, 2, 7, 8 };
		challengePauseMenuItems = new int[] { 0, 1, 6, 70, 2, 790, 7, 8 };
		raceAgainItems = new int[] { 15, 68, 67 };
		helpMenuItems = new int[] { 2, 13, 14 };
		controlsMenuItems = new int[] { 2, 87, 86 };
		recordsMenuItems = new int[] { 244, 793, 241 };
	}

	GameScreen(Object owner, Object host)
	{
		super(owner, host);
		currentScene = 1;
		previousScene = -1;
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

		// A negative clickRequest is a one-shot request: it plays click sound 14 once and
		// then resets to 0, so the click is not replayed next frame.
		if (GameScreen.clickRequest < 0)
		{
			FileStore.play(1, 14, 1, FileStore.volume, 7);
			GameScreen.clickRequest = 0;
		}
		else if (GameScreen.clickRequest > 0)
		{
			// Counts down by the real frame time; it can go below zero, which the branch above
			// then treats as the trigger on the following frame.
			GameScreen.clickRequest -= GameScreen.frameDelta;
		}

		// sceneChangePending is a one-frame latch: setScene sets it, this copies it into needsRedraw and clears
		// it, so a scene change requests exactly one redraw.
		sceneEntered = sceneChangePending;
		sceneChangePending = false;
		needsRedraw = sceneEntered;

		// Scene changes take effect here, not in setScene, so a scene is switched at most once per
		// frame and the previous one is kept in previousScene for goBack.
		if (GameScreen.currentScene != GameScreen.nextScene)
		{
			previousScene = currentScene;
			currentScene = nextScene;
			sceneTimer = 0;
			Graphics2.passHeld();
		}

		// Keep redrawing during the first frames.
		if (++GameScreen.animTick < 3)
		{
			needsRedraw = true;
		}
	}

	/**
	 * Only records the wanted scene; updateScene applies it on the next frame.
	 */
	private static void setScene(final int sceneId)
	{
		nextScene = sceneId;
		sceneChangePending = true;

		// Scene 24 scrolls its text upward in drawScaledText; starting textScrollY at 286 makes that
		// scroll begin from its wrap point rather than from 0.
		if (sceneId == 24)
		{
			textScrollY = 286;
		}
	}

	/**
	 * Returns to savedScene, set by setSceneWithBackup. Does nothing if already there, so
	 * previousScene is not overwritten with the current scene.
	 */
	private static void enterMenu()
	{
		if (GameScreen.currentScene != GameScreen.savedScene)
		{
			previousScene = GameScreen.currentScene;
			sceneTimer = 0;
			GameScreen.setScene(GameScreen.savedScene);
		}
	}

	/**
	 * previousScene is -1 until the first scene switch, so calling this earlier requests scene -1.
	 */
	private static void goBack()
	{
		GameScreen.setScene(previousScene);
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
		GameScreen.textureSprites = new Sprite[56];
		GameScreen.fontSprites = new Sprite[3];
		BaseScreen.menuSprites = new Sprite[8];
		// Font and this screen share one 57600-int buffer (320*180 pixels), so text drawing and
		// anything else using scratchBuffer overwrite each other.
		Font.buffer = GameScreen.scratchBuffer = new int[57600];
		GameScreen.gameState = -1;
		Graphics2.open("/0");
		FileStore.prepare(25);
		GameScreen.soundEnabled = false;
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
		GameScreen.firstPlaces = new int[42];
		GameScreen.secondPlaces = new int[42];
		GameScreen.thirdPlaces = new int[42];
		GameScreen.bestScores = new int[42];
		GameScreen.recordTimes = new int[14];
		GameScreen.recordHolders = new int[14];
		GameScreen.seasonsCompleted = new int[3];
		GameScreen.seasonFirsts = new int[3];
		GameScreen.seasonSeconds = new int[3];
		GameScreen.seasonThirds = new int[3];
		GameScreen.carsUnlocked = new byte[3];
		GameScreen.tracksUnlocked = new byte[14];
		GameScreen.classesUnlocked = new byte[3];
		GameScreen.raceFlags = new byte[2];
		GameScreen.seasonPoints = new int[20];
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
			for (int index = 0; index < GameScreen.carsUnlocked.length; index++)
			{
				GameScreen.carsUnlocked[index] = 1;
			}

			for (int index = 0; index < GameScreen.tracksUnlocked.length; index++)
			{
				GameScreen.tracksUnlocked[index] = 1;
			}

			for (int index = 0; index < GameScreen.classesUnlocked.length; index++)
			{
				GameScreen.classesUnlocked[index] = 1;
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
		GameScreen.raceFlags[0] = 1 << 0 | 1 << 1;
		GameScreen.extraUnlocked = false;
		// Defaults for a new game: all three shift flags on, sprite entries 0 and 10 on and the
		// rest of 0..10 off (11..13 keep their prior value), classesUnlocked entries 0 and 1 on.
		GameScreen.carsUnlocked[1] = 1;
		GameScreen.carsUnlocked[0] = 1;
		GameScreen.carsUnlocked[2] = 1;
		GameScreen.tracksUnlocked[0] = 1;
		GameScreen.tracksUnlocked[8] = 0;
		GameScreen.tracksUnlocked[1] = 0;
		GameScreen.tracksUnlocked[5] = 0;
		GameScreen.tracksUnlocked[6] = 0;
		GameScreen.tracksUnlocked[3] = 0;
		GameScreen.tracksUnlocked[7] = 0;
		GameScreen.tracksUnlocked[4] = 0;
		GameScreen.tracksUnlocked[9] = 0;
		GameScreen.tracksUnlocked[2] = 0;
		GameScreen.tracksUnlocked[10] = 1;
		GameScreen.classesUnlocked[0] = 1;
		GameScreen.classesUnlocked[1] = 1;
		GameScreen.classesUnlocked[2] = 0;
	}

	private static void drawText(
		final String text, final int slot, int x, int y, int anchor)
	{
		// slot indexes fontSprites, which holds 3 entries, so slot must be 0..2.
		GameScreen.fontSprites[slot].frames.drawString(
			Graphics2.graphics, text, x, y, anchor);
	}

	private static void drawScaledText(
		final String text, final int slot,
		int x, int y, int maxWidth, int maxLines, int anchor, boolean quickRender)
	{
		// wrapLines result is kept in wrappedLines; index 0 is used below as the line count.
		GameScreen.wrappedLines = GameScreen.fontSprites[slot].frames.wrapLines(text, maxWidth);

		// Scene 24 scrolls text upward when it is taller than a 130 px window, except when entered
		// from scene 33.
		if (GameScreen.currentScene == 24 && GameScreen.previousScene != SCENE_PAUSE_MENU)
		{
			final int lineHeight = (GameScreen.fontSprites[slot].frames.getLineHeight() +
							GameScreen.fontSprites[slot].frames.getLineSpacing());
			// Example: 10 lines of 16 px give 160 > 130, so the text scrolls; textScrollY wraps to 0
			// after passing 130 + 160 = 290, so the text moves from 130 px below y until it has
			// fully left the top.
			if (GameScreen.wrappedLines[0] * lineHeight > 130)
			{
				if (GameScreen.textScrollY >
					130 + GameScreen.wrappedLines[0] * lineHeight)
				{
					GameScreen.textScrollY = 0;
				}

				GameScreen.textScrollY++;
				// textScrollY grows by one per call, so scroll speed is tied to how often this is
				// drawn, not to frame time.
				y = y + 130 - GameScreen.textScrollY;
			}
		}

		GameScreen.fontSprites[slot].frames.drawLines(
			Graphics2.graphics, text, GameScreen.wrappedLines, x, y, 0x0, maxLines, anchor);
	}

	/**
	 * Font.getWidth reads state left by layout, so the two calls must stay in this order with no
	 * other layout in between.
	 */
	private static int prepareText(final String text, final int slot)
	{
		GameScreen.fontSprites[slot].frames.measureLine(text);
		return Font.getWidth();
	}

	// The height of a line of text in the font of the slot: the records screen steps its rows by it.
	private static int measureText(final String text, final int slot)
	{
		GameScreen.fontSprites[slot].frames.measureLine(text);
		return Font.getHeight();
	}

	private static boolean saveLoaded;
	
	
	
	
	private static boolean freshSave;
	
	private static boolean progressFlag;
	
	private static int byteIndex;
	
	static int stageNumber;
	
	static boolean metricUnits;
	
	
	private static int bestCarSlot;
	
	private static int savedLapsOption;

	static int seasonRace;

	static int playerPlace;
	
	private static short[][] fontData;
	
	static int selectionIndex;
	
	static boolean menuActive = false;
	
	private static boolean saveFailed;

	private static boolean resetOffered;
	
	private static int challengesDone;
	
	private static int awardsEarned;
	
	private static int saveState;
	
	private static int saveStateDefault;
	
	private static boolean flagsB;
	
	private static int textWidth(String s, int x)
	{
		GameScreen.fontSprites[0].frames.measureLine(s);
		return Font.getWidth();
	}
	
	private static void saveRecords()
	{
		writeRecords(true);
	}
	
	// Saves all progress into one fixed-layout record; every value sits at its own byte offset.
	private static void writeRecords(boolean offerReset)
	{
		// Once set, resetOffered stays true across saves; a false argument never clears it,
		// and its value is stored in raceFlags[1].
		if (!resetOffered)
		{
			resetOffered = offerReset;
		}
		GameScreen.raceFlags[1] = (byte) (resetOffered ? 1 : 0);
		Log.debug("saving rms...");
		
		// Record layout is fixed at 1172 bytes with byte 0 as format tag 3; loadRecords uses the
		// same offsets, so any moved or resized field must change both methods together.
		byte[] buffer;
		(buffer = new byte[1172])[0] = 3;		
		buffer[1] = (byte) byteIndex;
		buffer[2] = (byte) (freshSave ? 1 : 0);
		buffer[3] = (byte) (progressFlag ? 1 : 0);
		
		buffer[1074] = (byte) (metricUnits ? 1 : 0);
		buffer[1073] = (byte) stageNumber;
		buffer[1075] = (byte) (soundEnabled ? 1 : 0);
		buffer[1076] = (byte) (flagsB ? 1 : 0);
		
		byte[] word = new byte[4];
		// Fourteen tracks with three ints each: 42 entries per score array, so each block spans 42
		// * 4 = 168 bytes (4, 172, 340, 508, ending at 676).
		for (int i = 0; i < 14; i++)
		{
			// Level ids fill 676..731 and name indices 732..787, 14 * 4 bytes each.
			writeInt(word, recordTimes[i]);
			Graphics2.copyBytes(word, 0, buffer, 676 + (i << 2), 4);
			writeInt(word, recordHolders[i]);
			Graphics2.copyBytes(word, 0, buffer, 732 + (i << 2), 4);
			buffer[i + 1131] = GameScreen.tracksUnlocked[i];
			for (int j = 0; j < 3; j++)
			{
				int index = i * 3 + j;
				writeInt(word, firstPlaces[index]);
				Graphics2.copyBytes(word, 0, buffer, 4 + (index << 2), 4);
				writeInt(word, secondPlaces[index]);
				Graphics2.copyBytes(word, 0, buffer, 172 + (index << 2), 4);
				writeInt(word, thirdPlaces[index]);
				Graphics2.copyBytes(word, 0, buffer, 340 + (index << 2), 4);
				writeInt(word, bestScores[index]);
				Graphics2.copyBytes(word, 0, buffer, 508 + (index << 2), 4);
			}
		}
		writeInt(word, challengesDone);
		Graphics2.copyBytes(word, 0, buffer, 1162, 4);
		writeInt(word, awardsEarned);
		Graphics2.copyBytes(word, 0, buffer, 1168, 4);
		
		buffer[1145] = (byte) gameState;
		for (int i = 0; i < 3; i++)
		{
			writeInt(word, seasonsCompleted[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1113, 4);
			writeInt(word, seasonFirsts[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1077, 4);
			writeInt(word, seasonSeconds[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1089, 4);
			writeInt(word, seasonThirds[i]);
			Graphics2.copyBytes(word, 0, buffer, (i << 2) + 1101, 4);
		}
		writeInt(word, chosenIndex);
		Graphics2.copyBytes(word, 0, buffer, 788, 4);
		writeInt(word, currentRaceSlot);
		Graphics2.copyBytes(word, 0, buffer, 792, 4);
		writeInt(word, selectedCarSlot);
		Graphics2.copyBytes(word, 0, buffer, 1146, 4);
		writeInt(word, bestCarSlot);
		Graphics2.copyBytes(word, 0, buffer, 1150, 4);
		writeInt(word, savedStageCopy);
		Graphics2.copyBytes(word, 0, buffer, 1154, 4);
		writeInt(word, savedLapsOption);
		Graphics2.copyBytes(word, 0, buffer, 1158, 4);
		// Twenty racers: lap times at 800, order at 880, ranked ids at 960, each block 80 bytes,
		// ending at 1040.
		for (int i = 0; i < 20; i++)
		{
			writeInt(word, seasonPoints[i]);
			Graphics2.copyBytes(word, 0, buffer, 800 + (i << 2), 4);
			writeInt(word, order[i]);
			Graphics2.copyBytes(word, 0, buffer, 880 + (i << 2), 4);
			writeInt(word, rankedIds[i]);
			Graphics2.copyBytes(word, 0, buffer, 960 + (i << 2), 4);
		}
		writeInt(word, seasonRace);
		Graphics2.copyBytes(word, 0, buffer, 1040, 4);
		writeInt(word, playerPlace);
		Graphics2.copyBytes(word, 0, buffer, 1044, 4);
		
		writeInt(word, itemIndices[0]);
		Graphics2.copyBytes(word, 0, buffer, 1048, 4);
		writeInt(word, itemIndices[1]);
		Graphics2.copyBytes(word, 0, buffer, 1052, 4);
		writeInt(word, itemIndices[2]);
		Graphics2.copyBytes(word, 0, buffer, 1056, 4);
		
		// These raw byte blocks fill 1125..1130 and raceFlags sits at 1166..1167, between the
		// four-byte ints at 1162 and 1168.
		Graphics2.copyBytes(carsUnlocked, 0, buffer, 1125, 3);
		Graphics2.copyBytes(classesUnlocked, 0, buffer, 1128, 3);
		Graphics2.copyBytes(raceFlags, 0, buffer, 1166, 2);
		
		writeInt(word, baseArray[0]);
		Graphics2.copyBytes(word, 0, buffer, 1060, 4);
		writeInt(word, baseArray[1]);
		Graphics2.copyBytes(word, 0, buffer, 1064, 4);
		writeInt(word, baseArray[2]);
		Graphics2.copyBytes(word, 0, buffer, 1068, 4);
		// When the store refuses access the progress stays only in memory and saveState falls back
		// to its default.
		try
		{
			Graphics2.writeRecord("/FWC2009", buffer);
		}
		catch (SecurityException ignored)
		{
			Log.debug("security exception");
			GameScreen.saveFailed = true;
			GameScreen.saveState = GameScreen.saveStateDefault;
		}
		Log.debug("rms save end");
	}
	
	private static void loadRecords()
	{
		byte[] buffer;
		// A missing record or one with another format tag is treated as no save: defaults are
		// rebuilt and written back.
		if ((buffer = Graphics2.readRecord("/FWC2009")) == null)
		{
			resetGame(true, false);
			return;
		}
		if (buffer[0] != 3)
		{
			resetGame(true, false);
			return;
		}
		
		byteIndex = buffer[1];
		freshSave = buffer[2] == 1;
		progressFlag = buffer[3] == 1;
		// Any non-zero byte counts as metric here, while the other flags need exactly 1.
		metricUnits = buffer[1074] != 0;
		// Single stored bytes are read signed, so values above 127 come back negative.
		stageNumber = buffer[1073];
		soundEnabled = buffer[1075] == 1;
		flagsB = buffer[1076] == 1;
		
		byte[] word = new byte[4];
		Graphics2.copyBytes(buffer, 1162, word, 0, 4);
		challengesDone = readInt(word);
		Graphics2.copyBytes(buffer, 1168, word, 0, 4);
		awardsEarned = readInt(word);
		for (int i = 0; i < 14; i++)
		{
			Graphics2.copyBytes(buffer, 676 + (i << 2), word, 0, 4);
			recordTimes[i] = readInt(word);
			Graphics2.copyBytes(buffer, 732 + (i << 2), word, 0, 4);
			recordHolders[i] = readInt(word);
			tracksUnlocked[i] = buffer[i + 1131];
			for (int j = 0; j < 3; j++)
			{
				int index = i * 3 + j;
				Graphics2.copyBytes(buffer, 4 + (index << 2), word, 0, 4);
				firstPlaces[index] = readInt(word);
				Graphics2.copyBytes(buffer, 172 + (index << 2), word, 0, 4);
				secondPlaces[index] = readInt(word);
				Graphics2.copyBytes(buffer, 340 + (index << 2), word, 0, 4);
				thirdPlaces[index] = readInt(word);
				Graphics2.copyBytes(buffer, 508 + (index << 2), word, 0, 4);
				bestScores[index] = readInt(word);
			}
		}
		gameState = buffer[1145];
		for (int i = 0; i < 3; i++)
		{
			Graphics2.copyBytes(buffer, 1113 + (i << 2), word, 0, 4);
			seasonsCompleted[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1077 + (i << 2), word, 0, 4);
			seasonFirsts[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1089 + (i << 2), word, 0, 4);
			seasonSeconds[i] = readInt(word);
			Graphics2.copyBytes(buffer, 1101 + (i << 2), word, 0, 4);
			seasonThirds[i] = readInt(word);
		}
		Graphics2.copyBytes(buffer, 788, word, 0, 4);
		chosenIndex = readInt(word);
		Graphics2.copyBytes(buffer, 792, word, 0, 4);
		currentRaceSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1146, word, 0, 4);
		selectedCarSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1150, word, 0, 4);
		bestCarSlot = readInt(word);
		Graphics2.copyBytes(buffer, 1154, word, 0, 4);
		savedStageCopy = readInt(word);
		Graphics2.copyBytes(buffer, 1158, word, 0, 4);
		savedLapsOption = readInt(word);
		for (int i = 0; i < 20; i++)
		{
			Graphics2.copyBytes(buffer, 800 + (i << 2), word, 0, 4);
			seasonPoints[i] = readInt(word);
			Graphics2.copyBytes(buffer, 880 + (i << 2), word, 0, 4);
			order[i] = readInt(word);
			Graphics2.copyBytes(buffer, 960 + (i << 2), word, 0, 4);
			rankedIds[i] = readInt(word);
		}
		Graphics2.copyBytes(buffer, 1040, word, 0, 4);
		seasonRace = readInt(word);
		Graphics2.copyBytes(buffer, 1044, word, 0, 4);
		playerPlace = readInt(word);
		// Fresh arrays are made for item and base values before filling, so earlier references to
		// the old arrays no longer see updates.
		itemIndices = new int[3];
		Graphics2.copyBytes(buffer, 1048, word, 0, 4);
		itemIndices[0] = readInt(word);
		Graphics2.copyBytes(buffer, 1052, word, 0, 4);
		itemIndices[1] = readInt(word);
		Graphics2.copyBytes(buffer, 1056, word, 0, 4);
		itemIndices[2] = readInt(word);
		Graphics2.copyBytes(buffer, 1125, carsUnlocked, 0, 3);
		Graphics2.copyBytes(buffer, 1128, classesUnlocked, 0, 3);
		Graphics2.copyBytes(buffer, 1166, raceFlags, 0, 2);
		resetOffered = raceFlags[1] == 1;
		baseArray = new int[3];
		Graphics2.copyBytes(buffer, 1060, word, 0, 4);
		baseArray[0] = readInt(word);
		Graphics2.copyBytes(buffer, 1064, word, 0, 4);
		baseArray[1] = readInt(word);
		Graphics2.copyBytes(buffer, 1068, word, 0, 4);
		baseArray[2] = readInt(word);
	}
	
	/**
	 * Big-endian decode, the inverse of writeInt; masking each byte stops sign extension, e.g.
	 * bytes FF FF FF FE give -2.
	 */
	private static int readInt(byte[] word)
	{
		return (word[0] & 0xff) << 24 | (word[1] & 0xff) << 16 | (word[2] & 0xff) << 8
				| word[3] & 0xff;
	}
	
	/**
	 * Stores value big-endian into the first four bytes; a null word is ignored.
	 */
	private static void writeInt(byte[] word, int value)
	{
		if (word == null)
		{
			return;
		}
		word[0] = (byte) (0xff & value >> 24);
		word[1] = (byte) (0xff & value >> 16);
		word[2] = (byte) (0xff & value >> 8);
		word[3] = (byte) (0xff & value);
	}
	
	/**
	 * Restores default progress and saves it; keepSettings preserves the units and option toggles,
	 * markFresh sets freshSave.
	 */
	private static void resetGame(boolean markFresh, boolean keepSettings)
	{
		initTables(false);
		byteIndex = 0;
		int deviceId = Graphics2.getLanguageCode();
		for (int i = 0; i < 1; i++)
		{
			if (deviceId == colorData[0])
			{
				byteIndex = 0;
				break;
			}
		}
		
		challengesDone = 0;
		awardsEarned = 0;
		if (!keepSettings)
		{
			metricUnits = false;
			soundEnabled = true;
		}
		stageNumber = 0;
		selectedCarSlot = 0;
		bestCarSlot = 0;
		savedStageCopy = 0;
		savedLapsOption = 0;
		(baseArray = new int[3])[2] = 1;
		baseArray[0] = 1;
		baseArray[1] = 1;
		GameScreen.bestScores = new int[42];
		seasonRace = 3;
		chosenIndex = -1;
		currentRaceSlot = -1;
		(itemIndices = new int[3])[2] = 1;
		itemIndices[0] = 1;
		itemIndices[1] = 1;

		for (int i = 0; i < 42; i++)
		{
			firstPlaces[i] = 0;
			secondPlaces[i] = 0;
			thirdPlaces[i] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			seasonFirsts[i] = 0;
			seasonSeconds[i] = 0;
			seasonThirds[i] = 0;
			seasonsCompleted[i] = 0;
		}
		// Default grid: order runs 0..19 while ranking is the reverse, 19..0.
		for (int i = 0; i < 20; i++)
		{
			order[i] = i;
			rankedIds[i] = 19 - i;
		}
		for (int i = 0; i < 14; i++)
		{
			// Minutes and seconds as fixed point, plus the millisecond part scaled to the same unit
			GameScreen.recordTimes[i] = GameConfig.trackTable[i * 11 + 7] * 60
					+ GameConfig.trackTable[i * 11 + 8] << 12;
			// Adds the millisecond part in fixed-point units plus one; e.g. 1 min 30 s 500 ms
			// gives (90 << 12) + 500 * fixedScale / 1000 + 1.
			GameScreen.recordTimes[i] += GameConfig.trackTable[i * 11 + 9] * Graphics2.fixedOne / 1000 + 1;
			GameScreen.recordHolders[i] = GameConfig.trackTable[i * 11 + 6];
		}
		if (markFresh)
		{
			freshSave = true;
		}
		progressFlag = false;
		// Writing with false keeps any pending selection wait already set.
		writeRecords(false);
	}
	
	/**
	 * Reads one car entry from the open pack into out; fields must be read in exactly this stream
	 * order. Errors are caught and the racer may be left half filled.
	 */
	final static void initPlayer(int carIndex, Racer out)
	{
		try
		{
			Graphics2.seek(carIndex);
			
			Graphics2.skip(3);
			short shapeId = (short) (Graphics2.readByte() & 255);
			
			out.name = Graphics2.getString(Graphics2.readInt());
			
			int count = Graphics2.readByte() & 255;
			out.wearValues = new int[count];
			for (int i = 0; i < count; i++)
			{
				// Converts each wear value from 8 to 12 fractional bits.
				out.wearValues[i] = shiftFixed(Graphics2.readInt(), 8, 12);
			}
			
			count = Graphics2.readByte() & 255;
			out.frontSprites = Graphics2.readArray(count);
			out.rearSprites = Graphics2.readArray(count);		
			out.pitStops = 0;
			out.maxSpeed = fromDisplayUnits(Graphics2.readInt());
			count = Graphics2.readByte() & 255;
			out.gearSpeeds = new int[count];
			for (int i = 0; i < count; i++)
			{
				out.gearSpeeds[i] = fromDisplayUnits(Graphics2.readInt());
			}
			out.stats = new int[12];
			out.stats[0] = Graphics2.readByte() & 255;
			out.stats[1] = Graphics2.readByte() & 255;
			out.stats[2] = Graphics2.readByte() & 255;
			out.stats[3] = Graphics2.readByte() & 255;
			out.stats[4] = Graphics2.readByte() & 255;
			out.stats[5] = Graphics2.readByte() & 255;
			out.stats[6] = Graphics2.readByte() & 255;
			out.stats[7] = Graphics2.readByte() & 255;
			out.stats[8] = Graphics2.readByte() & 255;
			out.stats[9] = Graphics2.readByte() & 255;
			out.stats[10] = Graphics2.readByte() & 255;
			// The last stat is stored divided by ten, so it is scaled back here.
			out.stats[11] = (Graphics2.readByte() & 255) * 10;
			// Replaces the shared shape table for all racers with eleven empty slots; shape id 255
			// means the car has no shape data.
			short[][] shapes = Racer.shapeTable = new short[11][];
			if (shapeId != 255)
			{
				int entryOffset = 0;
				byte[] buffer = Graphics2.readBytes(shapeId);
				int index = 0;
				int part = 0;
				// A 255 byte starts a new part; any other byte begins a three-value entry of that part
				while (index < buffer.length)
				{
					int value;
					switch (value = buffer[index++] & 255)
					{
					case 255:
						// The byte after a 255 marker selects the part; each part holds 13 entries
						// of three shorts (39 values).
						part = buffer[index++] & 255;
						shapes[part] = new short[39];
						entryOffset = 0;
						break;
					default:
						shapes[part][entryOffset] = (short) value;
						// The two following values are little-endian 16-bit; one trailing byte per
						// entry is skipped.
						shapes[part][entryOffset + 1] = (short) ((buffer[index++] & 255)
								| (buffer[index++] & 255) << 8);
						shapes[part][entryOffset + 2] = (short) ((buffer[index++] & 255)
								| (buffer[index++] & 255) << 8);
						index++;
						entryOffset += 3;
						break;
					}
				}
			}
			out.init(0, 0, 0, 0, 0);
		}
		catch (Exception e)
		{
			new StringBuffer().append(e).append(": Load_carData(").append(carIndex).append(")");
		}
	}
	
	private static final void loadCarRatings(int carIndex)
	{
		// Car offsets are stored in pairs, so the entry for car n is at index 2n.
		Graphics2.seek(GameConfig.teamTable[carIndex << 1]);
		
		int speed = Graphics2.readByte() & 255;
		carRatings[carIndex][0] = speed;
		int acceleration = Graphics2.readByte() & 255;
		carRatings[carIndex][1] = acceleration;
		int handling = Graphics2.readByte() & 255;
		carRatings[carIndex][2] = handling;
		// The fourth byte of the spec entry is read only to advance the stream.
		Graphics2.readByte();
	}
	
	private static void loadFontData()
	{
		fontData = new short[3][];
		Graphics2.open("/4");
		int i = 0;
		try
		{
			// i is declared outside the loop so it shows how many fonts loaded before a failure;
			// the pack is closed on every path.
			for (; i < 3; i++)
			{
				fontData[i] = Graphics2.readShorts(i);
			}
		}
		catch (Exception e)
		{
			new StringBuffer().append("Error LoadFonts: ").append(e);
			return;
		}
		finally
		{	 
			Graphics2.closePack();
		}
	}
	
	private static void loadFont(int dataIndex, int slot)
	{
		fontSprites[slot] = new Sprite();
		fontSprites[slot].load(Graphics2.readBytes(dataIndex), 0, 0, -1);
		// Slot also selects the font, so slot must be 0, 1 or 2.
		fontSprites[slot].frames.setFontData(fontData[slot]);
	}
	
	private static final void loadTrackMap(int track)
	{
		// Ratio of real to design screen width, used to scale the two signed offsets of each of
		// the 36 tiles.
		int widthScale = Graphics2.divFixed(screenWidth, GameConfig.designWidth);
		Graphics2.open("/3");
		Graphics2.seek(GameConfig.trackTable[track * 11 + 3]);
		// The grid for all 14 tracks is allocated lazily once; each call refills only its own
		// track.
		if (GameScreen.trackMaps == null)
		{
			GameScreen.trackMaps = new int[14][3][];
		}
		GameScreen.trackMaps[track][0] = new int[36];
		GameScreen.trackMaps[track][1] = new int[36];
		GameScreen.trackMaps[track][2] = new int[36];
		for (int i = 0; i < 36; i++)
		{
			GameScreen.trackMaps[track][0][i] = Graphics2.readInt();
			GameScreen.trackMaps[track][1][i] = Graphics2.fixMul(Graphics2.toFixed(readSignedByte()),
					widthScale);
			GameScreen.trackMaps[track][2][i] = Graphics2
					.fixMul(Graphics2.toFixed(readSignedByte()), widthScale);
		}
		Graphics2.closePack();
	}
	

	private static boolean autoStartFlag;
	private static boolean firstLoad = true;
	private static byte[] hudData;
	static int menuSelection;
	private static int[] boxBounds;
	private static int[][] gateCoords;
	static int selectedTrack;
	private static int[] trackHeader;
	private static int waveformAmp;
	private static int trackEntryScale;
	private static int mountainWidth;
	private static int trackCurve;
	private static int posCurve;
	private static int waveformStep;
	private static int waveformLength;
	static int terrainOffset;
	private static int terrainSlope;
	private static int handicapLevel;
	private static byte elevationStyle;
	private static int roadSpan;
	private static int baseColor;
	private static int valuesPerSegment;
	static byte[] segmentLengths;
	private static byte[] segmentFlags;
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
	private static short[][] rowSplits;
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

	private static void loadTrack(int trackEntry) {
		try {
			Graphics2.open("/3");
			Graphics2.seek(trackEntry);
			trackHeader = new int[19];
			Graphics2.skip(216);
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
			mountainWidth = Graphics2.readShort();
			trackHeader[2] = Graphics2.readByte() & 0xff;
			trackHeader[3] = Graphics2.readByte() & 0xff;
			trackHeader[4] = Graphics2.readByte() & 0xff;
			// the backdrop: mountain and sky sprites, and the mountain frame
			mountainLayer = trackHeader[2];
			skyLayer = trackHeader[3];
			mountainFrame = trackHeader[4];
			trackHeader[5] = Graphics2.readShort();
			trackHeader[6] = Graphics2.readShort();
			trackHeader[7] = Graphics2.readShort();
			roadHalfWidth = Graphics2.readShort();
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
			roadSpan = (roadHalfWidth << 1) / elevationStyle;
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
				rowSplits = new short[rowCount][];
				for (int i = 0; i < rowCount; i++) {
					int iconSprite = Graphics2.readByte() & 0xff;
					// A stored byte of 0xff means "none" and becomes -1, so the check below can
					// tell an unset id from id 255 read as unsigned.
					if (iconSprite == 0xff) {
						iconSprite = -1;
					}
					int iconFrame = Graphics2.readByte() & 0xff;
					if (iconFrame == 0xff) {
						iconFrame = -1;
					}
					byte curve = (byte) Graphics2.readByte();
					int rate = Graphics2.readByte() & 0xff;
					int mode = Graphics2.readByte() & 0xff;
					int splitSprite = Graphics2.readByte() & 0xff;
					if (splitSprite == 0xff) {
						splitSprite = -1;
					}
					int splitB = Graphics2.readByte() & 0xff;
					if (splitB == 0xff) {
						splitB = -1;
					}
					// A row gets an icon entry only when its sprite and frame are set; otherwise
					// iconWord[i] stays null and applyTrackEffects skips the row.
					if (iconSprite >= 0 && iconFrame >= 0) {
						iconWord[i] = new short[5];
						iconWord[i][0] = (short) iconSprite;
						iconWord[i][1] = (short) iconFrame;
						iconWord[i][2] = curve;
						iconWord[i][3] = (short) rate;
						iconWord[i][4] = (short) mode;
					}
					// Likewise rowSplits[i] stays null unless both split values are present.
					if (splitSprite >= 0 && splitB >= 0) {
						rowSplits[i] = new short[2];
						rowSplits[i][0] = (short) splitSprite;
						rowSplits[i][1] = (short) splitB;
					}
					rowOffsets[i] = Graphics2.readShort();
					rowFlags[i] = Graphics2.readShort();
					Graphics2.readByte();
					rowModes[i] = (byte) Graphics2.readByte();
				}
			} else {
				iconWord = null;
			}
			int lockCount;
			if ((lockCount = Graphics2.readByte() & 0xff) > 0) {
				for (int i = 0; i < lockCount; i++) {
					int id = Graphics2.readByte() & 0xff;
					// the track's textures: the loader's later steps load those marked here
					textureNeeded[id] = true;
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
			skyColor = altHorizonCol = segmentColor;
			segmentCurves = new int[segmentCount];
			segmentPitches = new int[segmentCount];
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
				segmentPitches[i] = Graphics2.toFixed(slope);
				segmentLengths[i] = (byte) (unpacked & 0x1f);
				segmentFlags[i] = (byte) (unpacked >> 15 & 1);
			}
			segmentTypes = new int[segmentCount];
			for (int i = 0; i < segmentCount; i++) {
				segmentTypes[i] = Graphics2.readByte() & 0xff;
			}
			segmentPaletteIndex = segmentTypes; // the roadside palette of each segment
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
			waypoints = new int[eventCount = Graphics2.readShort()][];
			for (int i = 0; i < eventCount; i++) {
				waypoints[i] = new int[3];
				waypoints[i][0] = Graphics2.readShort();
				// These are unsigned bytes, 0 to 255, so the short cast never changes them.
				waypoints[i][1] = (short) (Graphics2.readByte() & 0xff);
				waypoints[i][2] = (short) (Graphics2.readByte() & 0xff);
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
			fogColor = sideFogColor = frontSlipLimit;
			// the roadside colours, four a palette; segmentTypes picks the palette of a segment
			roadPalette = new int[(Graphics2.readByte() & 0xff) << 2];
			for (int i = 0; i < roadPalette.length; i++) {
				roadPalette[i] = readColor();
			}
			Graphics2.closePack();
			return;
		} catch (Exception ex) {
			// A failed load closes the archive and fails the loading step, as a pack that cannot
			// be opened does, rather than race on tables partly replaced by the new track.
			Graphics2.closePack();
			throw new RuntimeException(new StringBuffer().append(ex).append(": loadTrack(").append(trackEntry).append(")").toString());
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
	 * With draw false this only marks the sprites each icon row needs in spriteNeeded; with draw
	 * true it draws each row's frame into slot 96 + row and re-prepares the split sprites that
	 * have a cache. spriteNeeded must be allocated before a false call.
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
					drawSpriteFrame(i + 96, spriteId, sprites[spriteId].frames.getFrame(frame, 0), 1, false, true);
				} else {
					spriteNeeded[spriteId] = true;
				}
				short splitSprite;
				// Split sprites are locked only in the marking pass, never while drawing.
				if (rowSplits[i] != null && (splitSprite = rowSplits[i][0]) >= 0 && !draw) {
					spriteNeeded[splitSprite] = true;
				}
			}
		}
		if (draw) {
			for (int i = 0; i < iconWord.length; i++) {
				Sprite sprite;
				// This assumes rowSplits has the same length as iconWord, which loadTrack
				// guarantees by allocating both with rowCount.
				if (rowSplits[i] != null && (sprite = sprites[rowSplits[i][0]]).frames.moduleImages != null) {
					sprite.frames.buildImages(0, 0, -1, -1);
					sprite.frames.update();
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
		sprite.load(Graphics2.readBytes(arrayIndex), 0, 0, -1);
		if (preLoad) {
			for (int i = 0; i < sprite.frames.paletteCount; i++) {
				sprite.frames.buildImages(i, 0, -1, -1);
			}
			sprite.frames.update();
		}
		return sprite;
	}

	private static void refreshLayer(int spriteId) {
		Sprite sprite = sprites[spriteId];
		for (int i = 0; i < sprite.frames.paletteCount; i++) {
			sprite.frames.buildImages(i, 0, -1, -1);
		}
		sprite.frames.update();
	}

	private static void loadLayer(int id, boolean preLoad) {
		sprites[id] = createLayer(id, preLoad, 0, -1);
	}

	private static void releaseLayer(int id) {
		sprites[id] = null;
	}

	private static void loadMenuLayers() {
		Graphics2.open("/7");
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
		Graphics2.open("/7");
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
				Graphics2.open("/2");
				menuSubStep = 0;
				carRatings = new int[12][3];
				break;
			case 4:
				if (menuSubStep < 3) {
					loadCarRatings(menuSubStep);
					// Stepping back here cancels the increment at the end, so step 4 repeats once
					// for each of the three parts before the archive is closed.
					--menuStep;
					++menuSubStep;
				} else {
					Graphics2.closePack();
				}
				break;
			case 5:
				for (int m = 0; m < 14; ++m) {
					loadTrackMap(m);
				}
				break;
			case 6:
				Graphics2.open("/7");
				break;
			case 7:
				loadLayer(71, true);
				Graphics2.open("/7");
				loadLayer(8, true);
				loadLayer(10, true);
				loadLayer(72, true);
				loadLayer(11, true);
				break;
			case 8:
				// fontSprites is filled by initResources and loadFont before this step runs.
				BaseScreen.menuSprites[2] = fontSprites[1];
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
				Graphics2.closePack();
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
				Graphics2.collectGarbage();
				return true;
		}
		++menuStep;
		return false;
	}

	private static void loadStringTable(boolean trim) {
		labels = new String[21];
		for (int i = 0; i < 21; i++) {
			// Every ninth text id is taken, so textIds needs at least 181 entries.
			labels[i] = Graphics2.getString(GameConfig.driverStats[i * 9]);
			if (trim) {
				// With trim on, everything up to and including the first dot is dropped, then
				// spaces are cut. Example: "3. Hill" becomes "Hill".
				int dot = labels[i].indexOf('.');
				if (dot >= 0) {
					labels[i] = labels[i].substring(dot + 1).trim();
				}
			}
		}
	}

	/**
	 * The frame is selected before it is prepared.
	 */
	private static void setLayerFrame(int layerIndex, int frame) {
		fontSprites[layerIndex].frames.setPalette(frame);
		fontSprites[layerIndex].frames.buildImages(frame, 0, -1, -1);
	}

	static int driverIndex;
	static int startMode;
	private static int viewMode;
	private static boolean altMode;
	private static boolean showHud = true;
	private static Graphics bufferGraphics;
	private static boolean busy;
	private static byte[] dataBuffer;
	static boolean fixedSetup;
	private static byte[] rawData;
	private static int stageLastRacer = -1;
	private static boolean started = false;
	private static boolean enabled = true;
	static int carModel;
	private static boolean ready;
	private static boolean complete;
	private static boolean showHints = true;
	static int frameTime;
	private static int lastHintIndex = -1;
	static StringBuffer formatBuffer = new StringBuffer();
	private static int primaryOpponent = -1;
	private static int[][][] trackGrid;
	private static int[] defaultTable = { 1, 1, 1 }; // the setup of a challenge's or the tutorial's car: the middle settings
	private static int[] lineBuffer;
	private static int loadStep;
	private static int loadIndex;
	private static int[] pixels;
	private static int farColor;
	private static int nearColor;
	private static Image[] rowImages;
	private static short[] rowWidths;
	static int firstLap = 1;
	static int lastLap = 1;
	static int minPercent = 50;
	static int maxPercent = 75;
	static Racer[][] racerGrid;
	private static int mountainLayer;
	private static int mountainFrame;
	private static int mountainHeight;
	private static int widthPerDegree;
	private static int skyLayer;
	private static int skyHeight;
	private static int skyTileWidth;
	private static int skyScrollFactor;
	private static int carSpriteId;
	static int teamColor;
	private static String playerName;
	static int secondaryOpponent;
	static int trackFrame;
	private static int messageTimer;
	private static String queuedMessage;
	private static String currentMessage;
	static int redrawFlags;
	private static boolean[] spriteNeeded = null;
	private static boolean[] textureNeeded = null;
	private static int waitTime = 0;
	public static int challengeTeam;
	private static int[] eraYears = new int[]{2000, 2000, 1983, 1975, 1975, 1964, 1958, 1975, 1964, 2000, 1964, 1958, 1983, 1958, 1983, 2000};
	private static int targetValue;
	private static int startValue;
	private static int objectiveType;
	private static int selectionOffset = 0;
	private static int progress;
	private static int counter;
	private static int tally;
	private static boolean objectiveMet;
	private static int messageMode = 0;
	private static boolean selectionActive;
	static int fixedTeam;

	/**
	 * Performs one loading step per call so loading can spread across frames; returns true only
	 * once the final step has run, and false otherwise, including while it waits for memory.
	 */
	private static boolean loadLevelStep() {
		Log.debug(new StringBuffer().append("game step=").append(loadStep).toString());

		try {
			// When free memory drops under 50 KB, loading pauses for about half a second and collects
			// garbage each frame before continuing; a failure while checking memory is logged and
			// loading goes on.
			if (Runtime.getRuntime().freeMemory() < 51200L && waitTime == 0) {
				waitTime = toSeconds(500);
			}

			if (waitTime < 0) {
				waitTime = 0;
			} else if (waitTime > 0) {
				waitTime -= frameTime;
				Graphics2.collectGarbage();
				Log.debug("Loading wait...");
				return false;
			}
		} catch (Throwable ex) {
			Log.debug("Load waiting Failed");
		}

		// The hint is picked again on every step, so the loading screen can show a different random
		// hint each frame; challenges always show their own fixed text.
		if (showHints) {
			if (challengeMode) {
				currentText = Graphics2.getString(652 + gameMode);
			} else {
				chooseRandomHint();
			}
		}

		// Step numbers without a case, and the default, do nothing except collect garbage and
		// advance, which spaces the heavy steps across separate frames.
		switch (loadStep) {
			case 1:
				racerGrid = new Racer[4][10];
				FileStore.stopAll();
				sprites[11] = null;
				sprites[3] = null;
				sprites[36] = null;
				sprites[1].releaseFrames(0, 28);
				sprites[10] = null;
				sprites[71] = null;
				Graphics2.collectGarbage();
				spriteNeeded = new boolean[107];
				textureNeeded = new boolean[56];
				loadStringTable(true);
				break;
			case 3:
				int trackEntry;
				// Each track record spans 11 ints, and field 3 is what gets passed to loadTrack;
				// fixed setups use trackIndex, free play the chosen track, currentIndex.
				if (fixedSetup) {
					trackEntry = GameConfig.trackTable[trackIndex * 11 + 3];
				} else {
					trackEntry = GameConfig.trackTable[currentIndex * 11 + 3];
				}

				loadTrack(trackEntry);
				break;
			case 4:
				Graphics2.open("/7");
				break;
			case 8:
				loadLayer(mountainLayer, true);
				loadLayer(skyLayer, true);
				sprites[skyLayer].frames.setPalette(trackFrame);
				sprites[mountainLayer].frames.setPalette(trackFrame);
				// The track width is measured before trackFrame is reset to 0 and the first tick runs,
				// so widthPerDegree is ready for that tick; a width under 360 gives 0.
				int[] bounds = new int[4];
				sprites[mountainLayer].frames.getFrameBounds(bounds, mountainFrame, 0, 0, 0);
				mountainWidth = bounds[2] - bounds[0];
				mountainHeight = bounds[3] - bounds[1];
				widthPerDegree = mountainWidth / 360;
				trackFrame = 0;
				updateGameTick(frameTime);
				skyHeight = sprites[skyLayer].frames.getFrameHeight(0);
				skyScrollFactor = Graphics2.toFixed(skyTileWidth = sprites[skyLayer].frames.getFrameWidth(0));
				loadIndex = 0;
				break;
			case 9:
				player = null;
				player = new Racer(0);
				int dotIndex;
				// the displayed name is the part after the first '.'
				if ((dotIndex = playerName.indexOf('.')) >= 0) {
					player.name = playerName.substring(dotIndex + 1).trim();
				} else {
					player.name = playerName;
				}

				// Driver records span 13 ints and stat records span 9; in a challenge or fixed setup
				// the car index read here is then replaced by the set team.
				player.carIndex = GameConfig.carChoices[driverIndex * 13 + 1];
				player.rating = GameConfig.driverStats[driverIndex * 9 + 7];
				if (challengeMode) {
					player.carIndex = challengeTeam;
				} else if (fixedSetup) {
					player.carIndex = fixedTeam;
				}

				// Car sprites begin at id 13 and team colors are stored in the second slot of each
				// two-int team record.
				carSpriteId = 13 + player.carIndex;
				shadowLayer = carSpriteId; // the race keeps the car model sprite beside the car sprite
				carModel = carSpriteBase; // the 17 + 10 drawing slots of the cars, before the award icons
				teamColor = GameConfig.teamTable[(player.carIndex << 1) + 1];
				break;
			case 16:
				loadCarLayers(carModel, carSpriteId, 24 + player.carIndex, 0);
				break;
			case 17:
				loadCarLayers(carModel, carSpriteId, 24 + player.carIndex, 2);
				break;
			case 18:
				loadCarLayers(carModel, carSpriteId, 24 + player.carIndex, 3);
				break;
			case 20:
				loadCarLayers(carModel, carSpriteId, 24 + player.carIndex, 4);
				break;
			case 22:
				loadCarSprite(0);
				break;
			case 24:
				loadCarSprite(1);
				break;
			case 26:
				loadCarSprite(2);
				break;
			case 30:
				loadLayer(30, false);
				loadIndex = 0;
				Graphics2.closePack();
				break;
			case 31:
				bufferImage = Image.createImage(sprites[103].frames.getFrameWidth(0), sprites[103].frames.getFrameHeight(0));
				bufferGraphics = bufferImage.getGraphics();
				Graphics2.setGraphics(bufferGraphics);
				sprites[103].frames.setPalette(0);
				// The backdrop frame is normally 0, becomes 1 for 1958-era challenges and 2 for track
				// 8, and the track check comes last so it wins.
				if (challengeMode && getEraYear(gameMode) == 1958) {
					sprites[103].frames.setPalette(1);
				}

				if (trackIndex == 8) {
					sprites[103].frames.setPalette(2);
				}

				sprites[103].draw(Graphics2.graphics, 0, 0, 0);
				Graphics2.setGraphics(null);
				break;
			case 32:
				pixels = null;
				// 7656 = 174 x 44, one int per pixel of the backdrop image read in the next step.
				pixels = new int[7656];
				if (rowImages != null) {
					for (int i = 0; i < rowImages.length; ++i) {
						rowImages[i] = null;
					}

					rowImages = null;
				}

				// 110 slots match the number of depth steps in the next step: distances from 1800 down
				// to 50 in steps of 16 give 110 values.
				rowImages = new Image[110];
				lineBuffer = scratchBuffer; // the rows are built in the shared scratch pixels
				break;
			case 33:
				getImageRGB(bufferImage, pixels, 0, 174, 0, 0, 174, 44);
				bufferImage = null;
				// the race's snapshot panel (scene 57 grabs the road into it), 120 wide as its greying assumes
				bufferImage = Image.createImage(120, 80);
				Graphics2.collectGarbage();
				int nearLimit = trackHeader[6];
				int farLimit = trackHeader[7];
				int depthScale = trackHeader[5];
				int imageIndex = rowImages.length - 1;

				// one mirrored, distance-scaled row image per depth step, faded toward the far or near color
				for (int distance = 1800; distance >= 50; distance -= 16) {
					int fade = 0;
					int fadeColor = 0;
					// The fade runs from 0 at the limit to 256 at the range end; for example, with
					// farLimit 1000 the distance 1400 gives (400 << 8) / 800 = 128, a half blend toward
					// farColor. Between the two limits there is no fade.
					if (distance >= farLimit) {
						fade = ((distance - farLimit) << 8) / (1800 - farLimit);
						fadeColor = farColor;
					} else if (distance <= nearLimit) {
						fade = ((distance - nearLimit) << 8) / (50 - nearLimit);
						fadeColor = nearColor;
					}

					// The source row is taken from distance and depth scale and wrapped into the 44-row
					// backdrop; for example, distance 1000 with depthScale 43 gives 256 % 44 = 36.
					int sourceRow = (256000 / distance * 43 / depthScale) % 44;
					// The step is an 8.8 fixed-point source advance per output pixel, so a shorter
					// (nearer) row moves faster through the source; distance 128 gives 256, one source
					// pixel per column.
					int step = 32768 / distance;

					for (int row = 0; row < 1; ++row) {
						int srcRow;
						for (srcRow = sourceRow + row; srcRow >= 44; srcRow -= 44) {
						}

						// The source position is kept in 8.8 fixed point; the low byte is the blend
						// weight between a pixel and its right neighbour.
						int position = srcRow * 174 << 8;
						int rowStart = row * distance;

						for (int column = 0; column < distance >> 1; ++column) {
							int color = pixels[position >> 8];
							// The last column of a source row is never blended with the next pixel,
							// because that pixel would be the start of the following row.
							if (((position >> 8) + 1) % 174 != 0) {
								color = blendColor(pixels[(position >> 8) + 1], color, position & 0xff);
							}

							int shaded = blendColor(fadeColor, color, fade);
							lineBuffer[rowStart + column] = shaded;
							// Each shaded pixel is written at both ends of the line, so the row is
							// mirrored around its centre.
							lineBuffer[rowStart + (distance - column - 1)] = shaded;
							position += step;
						}
					}

					int[] half = new int[lineBuffer.length / 2];

					for (int row = 0; row < 1; ++row) {
						System.arraycopy(lineBuffer, row * distance, half, row * distance / 2, distance / 2);
					}

					// Only half of each row's width is kept as the image; the row width computed later
					// doubles it back.
					rowImages[imageIndex--] = Image.createRGBImage(half, distance / 2, 1, false);
				}
				break;
			case 34:
				rowWidths = new short[110];

				for (int i = 0; i < 110; ++i) {
					if (rowImages[i] != null) {
						// The stored width is the full mirrored width (twice the image width) divided by
						// scaleDivisor; a null image leaves 0.
						rowWidths[i] = (short)((rowImages[i].getWidth() << 1) / elevationStyle);
					}
				}

				trackHeader = null;
				pixels = null;
				break;
			case 35:
				applyTrackEffects(false);
				sprites[22] = null;
				Graphics2.collectGarbage();
				break;
			case 36:
				Graphics2.open("/2");
				initPlayer(GameConfig.teamTable[player.carIndex << 1], player);
				createRacers();
				createRacerSlots();
				break;
			case 38:
				Graphics2.closePack();
				break;
			case 40:
				loadIndex = 0;
				Graphics2.open("/9");
				break;
			case 42:
				// Skips textures no step marked as needed; each call handles at most one texture and
				// decrements loadStep so the same step repeats until the list is done.
				while (loadIndex < 56 && !textureNeeded[loadIndex]) {
					loadIndex++;
				}

				if (loadIndex < 56) {
					textureSprites[loadIndex] = createLayer(loadIndex, false, 0, -1);
					new StringBuffer().append("texture index = ").append(loadIndex);
					drawSpriteFrame(40 + loadIndex, loadIndex, 0, 31, true, true);
					// The texture sprite is dropped straight after preparing it, so only one is held in
					// memory at a time.
					textureSprites[loadIndex] = null;
					loadIndex++;
					loadStep--;
					break;
				}

				loadIndex = 0;
				Graphics2.closePack();
				break;
			case 44:
				applyTrackEffects(true);
				sprites[30] = null;
				break;
			case 47:
				spriteNeeded = null;
				Graphics2.collectGarbage();
				break;
			case 48:
				sprites[71] = null;
				sprites[71] = null;
				sprites[3] = null;
				sprites[1] = null;
				BaseScreen.menuSprites[0] = null;
				BaseScreen.menuSprites[1] = null;
				trackGrid = null;
				Graphics2.collectGarbage();
				// The final step returns without advancing loadStep.
				return true;
			default:
				break;
		}

		Graphics2.collectGarbage();
		loadStep++;
		return false;
	}

	private static void chooseRandomHint() {
		int hint;
		// Draws random hints until it gets a valid index other than the last one shown, so the same
		// hint never appears twice in a row; with only one hint id this loop never ends.
		for(hint = -1; hint == lastHintIndex || hint == -1; hint = Graphics2.random(0, GameConfig.hintTextIds.length)) {
			;
		}

		lastHintIndex = hint;
		currentText = Graphics2.getString(GameConfig.hintTextIds[lastHintIndex]);
	}

	public static int getEraYear(int modeIndex) {
		// Challenge 16 has no era, and it then returns 0 for every index.
		return gameMode != 16 ? eraYears[modeIndex] : 0;
	}

	/**
	 * Resets the shared fields and then applies the settings of the challenge selected by
	 * gameMode; fields a case leaves alone keep the reset value or, for those not reset (such
	 * as targetValue, firstLap, lastLap, minPercent, maxPercent, stageLastRacer), the last value set.
	 */
	private static void initStage() {
		objectiveMet = false;
		progress = 0;
		objectiveType = -1;
		startValue = 0;
		challengeTeam = 0;
		driverIndex = 0;
		playerName = Graphics2.getString(GameConfig.carChoices[driverIndex * 13]);
		fixedSetup = true;
		startMode = 1;
		activeTable = defaultTable;
		showHud = true;
		secondaryOpponent = -1;
		energyRemaining = -1;
		altMode = false;
		selectionOffset = 0;
		switch (gameMode) {
			case 0:
				targetValue = 3;
				objectiveType = 0;
				playerName = Graphics2.getString(410);
				challengeTeam = 5;
				primaryOpponent = 0;
				lapCount = 3;
				progress = 0;
				firstLap = 0;
				lastLap = lapCount;
				bonus = 0;
				trackIndex = 3;
				stageLastRacer = 9;
				break;
			case 1:
				objectiveType = 2;
				playerName = Graphics2.getString(410);
				challengeTeam = 5;
				primaryOpponent = 14;
				firstLap = 0;
				lastLap = 3;
				minPercent = 1;
				maxPercent = 1;
				secondaryOpponent = 6;
				trackIndex = 9;
				lapCount = 3;
				stageLastRacer = 6;
				break;
			case 2:
				startMode = 0;
				objectiveType = 5;
				startValue = 0;
				playerName = Graphics2.getString(409);
				primaryOpponent = 1;
				trackIndex = 10;
				challengeTeam = 4;
				lapCount = 3;
				stageLastRacer = 9;
				break;
			case 3:
				startMode = 1;
				challengeTeam = 3;
				objectiveType = 4;
				targetValue = 100;
				startValue = 100;
				primaryOpponent = 11;
				secondaryOpponent = 4;
				trackIndex = 7;
				lapCount = 3;
				playerName = Graphics2.getString(408);
				stageLastRacer = 9;
				break;
			case 4:
				challengeTeam = 3;
				secondaryOpponent = 0;
				primaryOpponent = 14;
				trackIndex = 2;
				lapCount = 3;
				playerName = Graphics2.getString(408);
				stageLastRacer = 5;
				break;
			case 5:
				challengeTeam = 2;
				trackIndex = 12;
				stageLastRacer = 9;
				energyRemaining = 0;
				primaryOpponent = 1;
				lapCount = 3;
				firstLap = 0;
				lastLap = 5;
				minPercent = 0;
				maxPercent = 0;
				playerName = Graphics2.getString(406);
				break;
			case 6:
				challengeTeam = 1;
				primaryOpponent = 14;
				secondaryOpponent = 9;
				trackIndex = 11;
				lapCount = 3;
				playerName = Graphics2.getString(407);
				stageLastRacer = 12;
				break;
			case 7:
				targetValue = 100;
				startValue = 100;
				objectiveType = 4;
				progress = 0;
				challengeTeam = 3;
				primaryOpponent = 9;
				secondaryOpponent = 9;
				trackIndex = 0;
				lapCount = 3;
				playerName = Graphics2.getString(408);
				stageLastRacer = 9;
				break;
			case 8:
				challengeTeam = 2;
				primaryOpponent = 9;
				secondaryOpponent = 9 - 1;
				trackIndex = 2;
				lapCount = 3;
				playerName = Graphics2.getString(406);
				energyRemaining = Graphics2.toFixed(60);
				stageLastRacer = 5;
				break;
			case 9:
				challengeTeam = 5;
				trackIndex = 1;
				startMode = 0;
				primaryOpponent = 1;
				lapCount = 3;
				energyRemaining = Graphics2.toFixed(60);
				playerName = Graphics2.getString(410);
				stageLastRacer = 9;
				break;
			case 10:
				challengeTeam = 2;
				stageLastRacer = 9;
				startMode = 1;
				secondaryOpponent = 4;
				primaryOpponent = 11;
				trackIndex = 9;
				lapCount = 3;
				playerName = Graphics2.getString(406);
				break;
			case 11:
				challengeTeam = 1;
				primaryOpponent = 14;
				trackIndex = 11;
				lapCount = 3;
				secondaryOpponent = 4;
				playerName = Graphics2.getString(407);
				stageLastRacer = 6;
				break;
			case 12:
				startMode = 1;
				primaryOpponent = 1;
				trackIndex = 10;
				challengeTeam = 4;
				stageLastRacer = 6;
				lapCount = 3;
				playerName = Graphics2.getString(409);
				break;
			case 13:
				playerName = Graphics2.getString(407);
				challengeTeam = 1;
				primaryOpponent = 0;
				trackIndex = 11;
				lapCount = 3;
				energyRemaining = Graphics2.toFixed(60);
				targetValue = 3;
				objectiveType = 1;
				progress = 0;
				stageLastRacer = 12;
				break;
			case 14:
				objectiveType = 6;
				challengeTeam = 4;
				primaryOpponent = 9;
				trackIndex = 0;
				lapCount = 3;
				playerName = Graphics2.getString(409);
				stageLastRacer = 9;
				break;
			case 15:
				challengeTeam = 5;
				secondaryOpponent = 6;
				primaryOpponent = 14;
				trackIndex = 1;
				lapCount = 5;
				playerName = Graphics2.getString(410);
				stageLastRacer = 12;
				break;
			case 16:
				startMode = 0;
				objectiveType = 3;
				playerName = Graphics2.getString(403);
				challengeTeam = 0;
				primaryOpponent = 1;
				// A lap count of -1 here stands apart from every other challenge, which all use 3 or
				// 5.
				lapCount = -1;
				tally = 0;
				progress = 0;
				counter = 0;
				stageLastRacer = 6;
				trackIndex = 10;
				break;
			default:
				break;
		}

		// With no second opponent set, both opponent roles point to the same racer.
		if (secondaryOpponent == -1) {
			secondaryOpponent = primaryOpponent;
		}

		// Team 1, or track 12, switches to view mode 2 with the alternate mode on and the HUD
		// hidden.
		if (challengeTeam == 1 || trackIndex == 12) {
			viewMode = 2;
			altMode = true;
			showHud = false;
		}

		// The mission starts from these values under the names updateChallenge, the HUD and the
		// loader use.
		counterMax = targetValue;
		counterValue = startValue;
		counterStyle = objectiveType;
		cooldown = selectionOffset;
		modeCounter = progress;
		holdTicks = counter;
		tutorialStage = tally;
		completionRecorded = objectiveMet;
		completedMask = bonus;
		raceLaps = totalLaps = lapCount;
		challengeLastRacer = stageLastRacer;
	}

	/**
	 * Replaces each "%d" or "%s" in the string with the next argument, in order; both are appended
	 * the same way. A '%' with too few arguments, or followed by another letter, throws; a '%' at
	 * the very end of the string throws StringIndexOutOfBoundsException.
	 */
	private static String formatString(int textId, Object[] args) {
		String format = Graphics2.getString(textId);
		int argIndex = -1;
		// The shared buffer is cleared on each call, so the result must be taken as a String before
		// the next call.
		formatBuffer.delete(0, formatBuffer.length());

		for(int pos = 0; pos < format.length(); ++pos) {
			char ch;
			if ((ch = format.charAt(pos)) != '%') {
				formatBuffer.append(ch);
			} else {
				++pos;
				++argIndex;
				if (argIndex >= args.length) {
					throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
				}

				char type;
				switch(type = format.charAt(pos)) {
					case 'd':
						formatBuffer.append(args[argIndex]);
						break;
					case 's':
						formatBuffer.append(args[argIndex]);
						break;
					default:
						throw new RuntimeException(new StringBuffer().append("Unsupported type %").append(type).toString());
				}
			}
		}

		return formatBuffer.toString();
	}

	private static void failChallenge() {
		phase = 2;
		player.state = 0;
		selectionActive = true;
		cooldown = GameConfig.failMessageTime + (GameConfig.failMessageStep << 1);
	}

	/**
	 * Mode 0 shows any message; otherwise only a forced message gets through. A forced one is
	 * queued while mode is 1 and restarts the timer while mode is 2.
	 */
	private static void showMessage(String message, boolean forced) {
		if (messageMode == 0 || forced) {
			if (forced) {
				if (messageMode == 1) {
					queuedMessage = message;
					return;
				}

				if (messageMode == 2) {
					messageTimer = 0;
				}
			}

			pendingMessages |= 1;
			currentMessage = message;
		}
	}

	private static void showMessageById(int textId, boolean forced) {
		showMessage(Graphics2.getString(textId), forced);
	}

	/**
	 * Counts racers that have finished: the places the player can no longer take.
	 */
	private static int countFinishedRacers() {
		int count = 0;

		for(int i = 0; i < enemies.length; ++i) {
			if (enemies[i].finished) {
				++count;
			}
		}

		return count;
	}

	static int totalLaps;
	static int scoreOffset = 0;
	static boolean pendingHitMessage = false;
	private static int overtakeCount = 0;
	private static int messagePanelTimer;
	private static int counterMax;
	private static int counterValue;
	private static int counterStyle;
	private static int modeCounter;
	private static boolean completionRecorded;
	private static boolean timerWarn;
	private static boolean timerBlink;
	private static boolean showBonus;
	private static int bonusThreshold;
	private static int messageStyle = 4;
	private static boolean exitRequested;
	private static boolean gameOver;
	private static boolean levelEnded;

	private static boolean updateChallenge() {
		// Caps one frame's elapsed time at 500 so a long stall (for example 2000 after a pause)
		// cannot drain cooldowns, timers or stage counters in a single jump; every per-frame
		// subtraction below uses this clamped step.
		int step = frameDelta < 500 ? frameDelta : 500;
		// A failure that only set phase 4 (the lose cheat, a place missed on the last lap) ends
		// as the others do.
		if (phase == 4) {
			failChallenge();
		}
		// Phase 2 only counts its cooldown down and then leaves through scene 59; all per-mode
		// rules run in the other phases.
		if (phase != 2) {
			if (cooldown > 0) cooldown -= step;
			// Once the phase 3 delay has run out, the screen moves to scene 31 and the end, exit
			// and game-over flags are cleared, so the move happens only once.
			if (cooldown <= 0 && phase == 3) {
				levelEnded = false;
				setScene(31);
				gameOver = exitRequested = false;
			}
			// completionRecorded makes the completion bookkeeping run a single time per phase 3, even though
			// phase 3 lasts many frames while its cooldown drains.
			if (phase == 3 && !completionRecorded) {
				completionRecorded = true;
				// Mode 16 is never recorded in challengesDone, so it can neither finish an era nor count
				// toward the all-modes bit.
				if (gameMode != 16) {
					// Sets bit gameMode in challengesDone; for example, finishing mode 5 sets 1 << 5 = 32.
					challengesDone |= 1 << gameMode;
					final int eraYear = getEraYear(gameMode);
					int eraComplete = 1;
					// Only modes 0 to 15 are checked; the era counts as complete only when every
					// mode with the same era year has its bit set.
					for (int i = 0; i < 16; ++i) {
						if (getEraYear(i) == eraYear && !testBit(challengesDone, i)) {
							eraComplete = 0;
							break;
						}
					}
					if (eraComplete != 0) {
						// every mode of this era is done: unlock the era's trophy bit
						int trophyBit = 0;
						if (eraYear == 1958) {
							trophyBit = 2;
						} else if (eraYear == 1964) {
							trophyBit = 3;
						} else if (eraYear == 1975) {
							trophyBit = 4;
						} else if (eraYear == 1983) {
							trophyBit = 5;
						} else if (eraYear == 2000) {
							trophyBit = 6;
						}
						// The trophy bit is set only the first time, and only then is gameState
						// set to 4. An era year outside the five listed leaves trophyBit at 0, so
						// bit 0 is tested and set instead.
						if (!testBit(raceFlags[0], trophyBit)) {
							gameState = 4;
							raceFlags[0] |= 1 << trophyBit;
						}
					}
					int allComplete = 1;
					// Bit 11 of awardsEarned is set only once all 16 mode bits, 0 to 15, are present in
					// challengesDone.
					for (int j = 0; j < 16; ++j) {
						if (!testBit(challengesDone, j)) {
							allComplete = 0;
							break;
						}
					}
					if (allComplete != 0) {
						awardsEarned |= 1 << 11;
					}
					// Persists the updated flags right after they change, inside the one-time
					// completionRecorded block.
					writeRecords(true);
				}
			}
			switch (gameMode) {
				case 8: {
					// Time added at each checkpoint crossing in this mode, in the same fixed-point
					// units as energyRemaining.
					final int bonusTime = Graphics2.toFixed(50);
					messageStyle = 4;
					energyRemaining -= step;
					checkWinCondition(3, 14, 518);
					if (phase == 1) {
						if (energyRemaining < Graphics2.toFixed(20)) {
							timerBlink = (timerWarn = true);
						}
						// phase cannot be 4 here, because the enclosing test requires phase 1, so
						// only the timer running out reaches this branch. The lap-2 finish line
						// picks message 517; any other place picks 519.
						if (phase == 4 || energyRemaining <= 0) {
							if (player.lap == 2 && player.distance == 0) {
								showMessageById(517, true);
							} else {
								showMessageById(519, true);
							}
							failChallenge();
						}
						// modeCounter works as a latch: the bonus is granted once at distance 0, and
						// the latch is cleared again at distance 1, so the bonus cannot be added
						// again while the racer stays on the line.
						if (phase == 1 && modeCounter == 0 && player.distance == 0) {
							if (player.lap == 1) {
								// raceLapTimes is indexed by lap - 1, so lap 1 reads entry 0.
								if (raceLapTimes[player.lap - 1] > bonusTime) {
									showMessageById(516, false);
								}
								energyRemaining += bonusTime;
							}
							if (player.lap == 2) {
								energyRemaining += bonusTime;
							}
							modeCounter = 1;
						}
						if (player.distance == 1) {
							modeCounter = 0;
						}
						break;
					}
					break;
				}
				case 4: {
					messageStyle = 4;
					handleStageEvent(totalLaps, 0, 480, 481);
					break;
				}
				case 5: {
					messageStyle = 4;
					if (phase == 1) {
						energyRemaining += step;
						// Before the first lap is counted, lap - 1 would be negative and index
						// raceLapTimes out of range, so the mode waits.
						if (player.lap <= 0) {
							break;
						}
						// When a new lap starts, the lap timer goes back to zero and this lap's
						// time limit is loaded from raceLapTimes.
						if (player.lastLap != player.lap) {
							energyRemaining = 0;
							bonusValue = raceLapTimes[player.lap - 1];
						}
						if (energyRemaining < Graphics2.toFixed(2)) {
							showBonus = true;
							bonusThreshold = toSeconds(300);
						} else {
							showBonus = false;
						}
						// The warning turns on when fewer than 10 fixed seconds are left before
						// the lap limit; once set it stays set.
						if (bonusValue - energyRemaining < Graphics2.toFixed(10)) {
							timerWarn = true;
						}
						// Going over the lap limit ends the run. This check comes before the
						// finish check, so a lap that is over its limit fails even on the final
						// line.
						if (energyRemaining > bonusValue) {
							showMessageById(494, true);
							failChallenge();
							break;
						}
						if (player.lap == totalLaps && player.distance == 0) {
							player.throttle = 0;
							phase = 3;
							showMessageById(493, true);
							// All finish branches wait four delay units in phase 3 before the
							// scene changes above.
							cooldown = (GameConfig.delayUnit << 2);
						}
						if (player.lap == 1 && player.distance == 4) {
							showMessageById(495, false);
						}
						if (player.lap == 2 && player.distance == 4) {
							showMessageById(496, false);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 1: {
					messageStyle = 4;
					counterMax = 3;
					// The hit count is copied into the HUD value only on frames that have a hit
					// message pending.
					if (pendingHitMessage) {
						counterValue = hitCount;
					}
					if (phase == 1) {
						if (player.lap == 3 && player.distance >= 0 && !player.disqualified) {
							// Passing needs a scaled speed above 110 and at most 3 hits. The phase
							// != 3 test is always true inside the phase 1 block.
							if (speedInMph(trapTopSpeed) > 110 && hitCount <= 3 && phase != 3) {
								phase = 3;
								showMessageById(451, false);
								cooldown = (GameConfig.delayUnit << 2);
								player.throttle = 0;
							} else {
								phase = 4;
								showMessage(formatString(448, new Object[] { new Integer(speedInUnits(trapTopSpeed)), metricLabel(), new Integer(hitCount) }), false);
								failChallenge();
							}
						} else if (hitCount > 3) {
							phase = 4;
							showMessage(Graphics2.getString(447), false);
							failChallenge();
						} else if (pendingHitMessage) {
							// The index is the number of hits still allowed: 3 hits picks message
							// 446, 2 picks 445 and 1 picks 444. With no hits, 3 - 0 = 3 matches no
							// case, so nothing is shown, but the pending flag is still cleared.
							switch (3 - hitCount) {
								case 0: {
									showMessage(Graphics2.getString(446), false);
									break;
								}
								case 1: {
									showMessage(Graphics2.getString(445), false);
									break;
								}
								case 2: {
									showMessage(Graphics2.getString(444), false);
									break;
								}
							}
							pendingHitMessage = false;
						}
						if (player.lap == 1 && player.distance == 0) {
							if (speedInMph(trapTopSpeed) < 110) {
								showMessage(formatString(449, new Object[] { new Integer(speedInUnits(trapTopSpeed)), metricLabel() }), false);
								break;
							} else {
								showMessageById(450, false);
								break;
							}
						}
						break;
					} else {
						break;
					}
				}
				case 2: {
					counterMax = 5;
					messageStyle = 4;
					// The rival is enemies[1] when the player holds position 0, and enemies[0]
					// otherwise.
					final int rivalIndex = player.position == 0 ? 1 : 0;
					final int gap;
					// A rival more than 8192 gap units behind switches to aiMode 6; otherwise it
					// goes back to mode 0 every frame.
					if ((gap = Racer.gapBetween(enemies[rivalIndex], player)) > 8192) {
						enemies[rivalIndex].aiMode = 6;
					} else {
						enemies[rivalIndex].aiMode = 0;
					}
					if (enemies[rivalIndex].aiMode == 6 && cooldown <= 0) {
						messageStyle = 10;
						showMessageById(463, false);
						cooldown = reloadTicks;
					}
					// The message fires only on distances that are multiples of 70, which keeps it
					// from repeating on every frame.
					if (Racer.gapBetween(player, enemies[rivalIndex]) > 8192 && player.distance % 70 == 0) {
						messageStyle = 10;
						if (Graphics2.random(0, 2) == 0) {
							showMessageById(466, false);
						} else {
							showMessageById(467, false);
						}
					}
					// The 2048 gap threshold is a quarter of the 8192 threshold used above.
					if (slipstreamDistance > 3000 && gap < 2048 && gap > 0 && cooldown <= 0) {
						cooldown = Graphics2.toFixed(10);
						showMessageById(465, false);
					}
					if (overtookThisFrame) {
						// A pass made before 3000 units of slipstream costs one pass. Otherwise the
						// slipstream is reset and the remaining count is shown, for example 5 - 2 =
						// 3.
						if (slipstreamDistance < 3000) {
							showMessageById(464, true);
							--overtakeCount;
						} else if (5 - overtakeCount >= 1) {
							slipstreamDistance = 0;
							showMessage(formatString(462, new Object[] { new Integer(5 - overtakeCount) }), true);
						}
						counterValue = overtakeCount;
					}
					// The phase != 3 guard keeps the win from firing again and restarting the
					// cooldown on later frames.
					if (overtakeCount >= 5 && phase != 3) {
						slipstreamDistance = 0;
						player.throttle = 0;
						phase = 3;
						showMessageById(460, true);
						cooldown = (GameConfig.delayUnit << 2);
					}
					if (player.lap == 3 && player.distance > 0 && overtakeCount < 5) {
						phase = 4;
						showMessageById(461, true);
						failChallenge();
					}
					if (player.lap == 1 && player.distance == 0 && overtakeCount == 0) {
						showMessageById(458, false);
					}
					if (player.lap == 2 && player.distance == 0 && overtakeCount < 3) {
						showMessageById(459, false);
						break;
					}
					break;
				}
				case 14: {
					messageStyle = 4;
					counterMax = 9;
					messageStyle = 4;
					if (phase == 1) {
						if (player.distance == 0 && player.lap != 0) {
							// The allowed position tightens by 3 for each lap: with lastRacerIndex 9 (the
							// last racer's index, 10 racers), lap 2 allows positions up to 3.
							if (player.position > lastRacerIndex - player.lap * 3) {
								phase = 4;
								showMessageById(574, true);
								failChallenge();
							}
						}
						counterValue = lastRacerIndex - player.position;
						// Fires at the halfway column, warning the player before the stricter
						// end-of-lap check above.
						if (player.distance == segmentCount / 2 && player.position > lastRacerIndex - player.lap) {
							showMessageById(575, false);
						}
						if (player.distance == 1 && player.lap != 0) {
							// Picks one of the messages 576 to 579 at random, assuming Graphics2.random
							// excludes its upper bound as it does in the other two-way choices
							// here.
							showMessageById(576 + Graphics2.random(0, 4), false);
						}
					}
					if (phase == 1) {
						checkWinCondition(3, 14, 573);
						break;
					}
					break;
				}
				case 9: {
					messageStyle = 4;
					final int targetActions = Graphics2.toFixed(60);
					final int rivalIndex = player.position == 0 ? 1 : 0;
					if (Racer.gapBetween(enemies[rivalIndex], player) > 10240) {
						enemies[rivalIndex].aiMode = 6;
					} else {
						enemies[rivalIndex].aiMode = 0;
					}
					if (enemies[rivalIndex].aiMode == 6 && cooldown <= 0) {
						messageStyle = 10;
						showMessageById(463, false);
						cooldown = reloadTicks;
					}
					// This threshold scales with the track: 1024 times a third of the column
					// count, for example 1024 * 30 / 3 = 10240 when there are 30 columns.
					if (Graphics2.abs(Racer.gapBetween(player, enemies[rivalIndex])) > 1024 * segmentCount / 3 && player.distance % 70 == 0) {
						messageStyle = 10;
						showMessageById(527, false);
					}
					if (Racer.gapBetween(player, enemies[rivalIndex]) > 10240 && player.distance % 70 == 0) {
						messageStyle = 10;
						if (Graphics2.random(0, 2) == 0) {
							showMessageById(466, false);
						} else {
							showMessageById(467, false);
						}
					}
					// Here energyRemaining holds the number of actions still needed rather than a
					// time, and it drives the same warning display.
					if ((energyRemaining = targetActions - slipstreamTime) < Graphics2.toFixed(20)) {
						timerBlink = (timerWarn = true);
					}
					if (phase == 1) {
						if (slipstreamTime >= targetActions) {
							player.throttle = 0;
							phase = 3;
							showMessageById(525, true);
							cooldown = (GameConfig.delayUnit << 2);
						}
						// Reaching lap 3 fails the run even in the same frame that the action
						// target was met, because phase becomes 4 after the phase 3 set just
						// above.
						if (player.lap == 3) {
							phase = 4;
							showMessageById(526, true);
							failChallenge();
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 7: {
					messageStyle = 1;
					final int oneSecond = toSeconds(1000);
					handleStageEvent(totalLaps, 4, 502, 503);
					if (phase == 1) {
						if (bonusActive) {
							// While bonusActive is set, a full second is added on every frame, not
							// the clamped step.
							modeCounter += oneSecond;
						}
						if ((player.driveState == 2 || player.driveState == 1) && speedInMph(player.speed) < 50) {
							scoreOffset -= step;
						}
						if (player.driveState != 0 || bonusActive) {
							// Penalty stage = (scoreOffset + modeCounter) / one second. The HUD shows
							// 100 - 16 * (stage + 1), for example 84 at stage 0 and 20 at stage 4.
							// Stage 5 or more is capped at 5, ends the run, and shows message 509.
							int level = Graphics2.toInt(Graphics2.divFixed(scoreOffset + modeCounter, oneSecond));
							counterValue = 100 - 16 * (level + 1);
							boolean finished = false;
							if (level >= 5) {
								level = 5;
								failChallenge();
								finished = true;
							}
							showMessageById(level + 504, finished);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 13: {
					if ((energyRemaining -= step) < Graphics2.toFixed(10)) {
						timerBlink = (timerWarn = true);
					}
					counterMax = 5;
					messageStyle = 4;
					counterStyle = 1;
					if (phase == 1) {
						// Counts a round in the frame the player passes a checkpoint (hasBonusItem)
						// that is the last of his lap.
						if (hasBonusItem && Racer.checkpointsPassed == player.checkpoints.length) {
							++modeCounter;
							counterValue = modeCounter;
							if (Graphics2.random(0, 100) < 30) {
								showMessageById(562, false);
							}
						}
						if (modeCounter >= 5) {
							player.throttle = 0;
							phase = 3;
							showMessageById(559, true);
							cooldown = (GameConfig.delayUnit << 2);
						}
						if (energyRemaining < 0) {
							phase = 4;
							showMessageById(560, true);
							failChallenge();
						}
						// This window fires during the single second between 9 and 10 fixed
						// seconds left, and only if fewer than 2 rounds are done.
						if (energyRemaining < Graphics2.toFixed(10) && energyRemaining > Graphics2.toFixed(9) && modeCounter < 2) {
							showMessageById(561, false);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 3: {
					messageStyle = 4;
					checkWinCondition(3, 4, 474);
					if (phase == 1) {
						// phase cannot be 4 inside this block, so only four or more pending
						// entries trigger the failure.
						if (phase == 4 || countFinishedRacers() >= 4) {
							showMessageById(475, false);
							failChallenge();
						}
						if (player.lap == 2 && player.distance == 0 && player.position > 4) {
							showMessageById(471, false);
						}
						if (player.hasSamples) {
							int total = 0;
							for (int index = 0; index < player.samples.length; ++index) {
								total += player.samples[index];
							}
							int average;
							// The average is capped at 10, so the HUD value 100 - average * 10
							// stays between 0 and 100 as long as samples are not negative; an
							// average of 10 or more fails the run. An empty samples array would
							// divide by zero.
							if ((average = total / player.samples.length) > 10) {
								average = 10;
							}
							counterValue = 100 - average * 10;
							if (average >= 10) {
								phase = 4;
								showMessageById(476, true);
								failChallenge();
								break;
							}
							if (phase != 2) {
								if (Graphics2.random(0, 2) == 0) {
									showMessageById(472, false);
									break;
								} else {
									showMessageById(473, false);
									break;
								}
							} else {
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}
				case 10: {
					messageStyle = 4;
					handleStageEvent(totalLaps, 0, 530, 531);
					if (phase == 1) {
						if (overtookThisFrame && Graphics2.random(0, 100) < 10) {
							showMessageById(534, false);
						}
						if (overtakenThisFrame && Graphics2.random(0, 100) < 10) {
							showMessageById(535, false);
						}
						if (player.distance == 1 && player.lap != 0 && player.position > 9) {
							showMessageById(533, false);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 16: {
					messageStyle = 0;
					// In this mode modeCounter is a stage clock in frame time, and it is reset whenever
					// the stage changes.
					modeCounter += step;
					if (cooldown <= 0) {
						int stageSeconds = 0;
						switch (tutorialStage) {
							case 0: {
								if (slipstreamTime >= Graphics2.toFixed(3) && !stageOver) {
									if (holdTicks == 0) {
										showMessageById(586, false);
									}
									// The prompt must be held for 2 * delayUnit + 2 *
									// extraDelayUnit. Once that time passes, slipstreamTime is
									// cleared; a pass made before then ends the stage
									// instead.
									if ((holdTicks += step) >= (GameConfig.delayUnit << 1) + (GameConfig.extraDelayUnit << 1)) {
										slipstreamTime = 0;
										showMessageById(587, false);
									} else if (overtookThisFrame) {
										showMessageById(590, true);
										stageOver = true;
									}
								} else {
									holdTicks = 0;
								}
								final int rivalIndex = player.position == 0 ? 1 : 0;
								if (Racer.gapBetween(enemies[rivalIndex], player) > 8192) {
									enemies[rivalIndex].aiMode = 6;
								} else {
									enemies[rivalIndex].aiMode = 0;
								}
								if (player.position == 0 && hintCooldown <= 0 && !stageOver) {
									// hintCooldown is separate from cooldown, because a non-zero
									// cooldown would freeze this whole state machine.
									hintCooldown = reloadTicks << 1;
									showMessageById(587, false);
								}
								if (enemies[rivalIndex].aiMode == 6 && hintCooldown <= 0) {
									messageStyle = 10;
									showMessageById(463, false);
									hintCooldown = reloadTicks;
								}
								if (hintCooldown > 0) {
									hintCooldown -= step;
								}
								stageSeconds = (counterMax = 60);
								counterValue = 60 - Graphics2.toInt(modeCounter);
								if (modeCounter > Graphics2.toFixed(60)) {
									showMessageById(589, true);
									stageOver = true;
								}
								if (stageOver) {
									tutorialStage = 1;
									stageRound = 0;
									cooldown = (GameConfig.delayUnit << 1);
									// When the next stage starts, AI is switched off for every racer
									// other than the player.
									for (int l = 0; l < enemies.length; ++l) {
										if (enemies[l] != player) {
											enemies[l].aiEnabled = false;
										}
									}
									break;
								}
								break;
							}
							case 1: {
								if (!stageOver) {
									stageSeconds = (counterMax = 30);
									counterValue = 30 - Graphics2.toInt(modeCounter);
									if (modeCounter > Graphics2.toFixed(30)) {
										showMessageById(588, true);
										cooldown = (GameConfig.delayUnit << 1);
										stageOver = true;
										++stageRound;
									}
									int messageId = 596;
									if (stageRound > 3) {
										messageId = 597;
									}
									// Stage 1 ends early when the resource level reaches its
									// maximum, or after more than 3 rounds, and message 597 is
									// used for the round case.
									if (Racer.boostLevel == GameConfig.maxBoost || stageRound > 3) {
										showMessageById(messageId, true);
										stageOver = true;
										tutorialStage = 2;
										cooldown = (GameConfig.delayUnit << 1);
										break;
									}
									break;
								} else {
									// In autoPlay the interlude song and scene 38 are skipped, so
									// stageOver stays true and the stage is left only through the
									// timeout check at the end.
									if (!autoPlay) {
										if (stageRound == 0) {
											showDialog(new short[] { 0, 591, 0, 592, 0, 593, 0, 594 });
										} else {
											showDialog(new short[] { 0, 595 });
										}
										menuOpen = true;
										setScene(38);
										stageOver = false;
										// Starts the next attempt from zero on both the stage
										// clock and the shared resource level.
										modeCounter = (Racer.boostLevel = 0);
										break;
									}
									break;
								}
							}
							case 2: {
								if (!stageOver) {
									stageSeconds = (counterMax = 15);
									counterValue = 15 - Graphics2.toInt(modeCounter);
									if (modeCounter > Graphics2.toFixed(15)) {
										showMessageById(588, true);
										cooldown = (GameConfig.delayUnit << 1);
										stageOver = true;
										++stageRound;
									}
									int messageId = 600;
									if (stageRound > 2) {
										messageId = 601;
									}
									// Stage 2 ends when the resource level drops below a fifth of
									// its maximum, or after more than 2 rounds; the next round
									// refills it to the maximum.
									if (Racer.boostLevel < GameConfig.maxBoost / 5 || stageRound > 2) {
										showMessageById(messageId, true);
										stageOver = true;
										tutorialStage = 3;
										cooldown = (GameConfig.delayUnit << 1);
										break;
									}
									break;
								} else {
									if (!autoPlay) {
										showDialog(new short[] { 0, 598, 0, 599 });
										menuOpen = true;
										setScene(38);
										Racer.boostLevel = GameConfig.maxBoost;
										stageOver = false;
										modeCounter = 0;
										break;
									}
									break;
								}
							}
							case 3: {
								if (!stageOver) {
									int messageId = -1;
									stageSeconds = (counterMax = 90);
									counterValue = 90 - Graphics2.toInt(modeCounter);
									if (modeCounter > Graphics2.toFixed(90)) {
										messageId = 606;
									}
									// Cues are tied to distances 25 and 40 units before envelopeA.
									if (player.distance == envelopeA - 25) {
										showMessageById(412, true);
									}
									if (player.distance == envelopeA - 40) {
										showMessageById(607, false);
									}
									// A collision within the 90-second window picks message 605
									// over the timeout message 606.
									if (collisions > 0 && modeCounter <= Graphics2.toFixed(90)) {
										messageId = 605;
									}
									// In autoPlay the outcome is never shown, so this stage
									// continues until the timeout check below ends the level.
									if (messageId != -1 && !autoPlay) {
										showMessageById(messageId, true);
										cooldown = (GameConfig.delayUnit << 1);
										stageOver = true;
										tutorialStage = 4;
										break;
									}
									break;
								} else {
									if (!autoPlay) {
										showDialog(new short[] { 0, 602, 0, 603, 0, 604 });
										menuOpen = true;
										setScene(38);
										collisions = 0;
										stageOver = false;
										modeCounter = 0;
										break;
									}
									break;
								}
							}
							case 4: {
								if (stageOver) {
									if (!autoPlay) {
										showDialog(new short[] { 0, 608 });
										menuOpen = true;
										setScene(38);
										stageOver = false;
										break;
									}
									break;
								} else {
									currentMusic = -1;
									phase = 3;
									FileStore.stop();
									break;
								}
							}
							default: {
								currentMusic = -1;
								FileStore.stop();
								phase = 3;
								break;
							}
						}
						// stageSeconds stays 0 in stages 4 and above, so in autoPlay any positive
						// clock ends the level in those stages.
						if (modeCounter > Graphics2.toFixed(stageSeconds) && autoPlay) {
							endLevel();
						}
						break;
					}
					break;
				}
				case 0: {
					messageStyle = 1;
					final int[] gates = { 50, 120, 220 };
					final int[][] speedRanges = { { 0, 90 }, { 130, 500 }, { 100, 130 } };
					// modeCounter is the index of the current gate (0 to 2), and completedMask holds
					// one bit for each gate already passed.
					if (phase != 3 && !testBit(completedMask, modeCounter)) {
						// The briefing appears 20 units before the gate. The zone runs from the
						// gate to 20 past it, and the result is judged 5 units after the zone
						// ends.
						if (player.distance == gates[modeCounter] - 20) {
							gateJudged = false;
							trapStart = gates[modeCounter];
							trapEnd = gates[modeCounter] + 20;
							trapTopSpeed = (minSpeed = (startTime = 0));
							// Message ids come in pairs for each gate, with the metric variant
							// second: gate 1 metric is 427 + 2 + 1 = 430.
							showMessage(Graphics2.getString(427 + (modeCounter << 1) + (metricUnits ? 1 : 0)), true);
						}
						if (modeCounter != gates.length && player.distance == trapEnd + 5) {
							if (!gateJudged) {
								int clearedCount = 0;
								// Both range bounds are exclusive: gate 0 passes for scaled speeds
								// 1 to 89.
								if (speedInMph(trapTopSpeed) > speedRanges[modeCounter][0] && speedInMph(trapTopSpeed) < speedRanges[modeCounter][1]) {
									if (!gateJudged) {
										messagePanelTimer = GameConfig.messageDuration;
										setScene(57);
										completedMask |= 1 << modeCounter;
										for (int index = 0; index < gates.length; ++index) {
											if (testBit(completedMask, index)) {
												++clearedCount;
											}
										}
										counterValue = clearedCount;
									}
								} else if (player.lap == totalLaps - 1) {
									phase = 4;
									showMessage(Graphics2.getString(426), false);
									failChallenge();
								} else {
									showMessage(Graphics2.getString(433), true);
									if (++modeCounter == gates.length) {
										modeCounter = 0;
									}
								}
								// Moves to the next gate not yet passed. It runs only while some
								// gate is still open, so the loop always finds one to stop on.
								if (!gateJudged && clearedCount != gates.length) {
									while (testBit(completedMask, modeCounter)) {
										if (++modeCounter == gates.length) {
											modeCounter = 0;
										}
									}
									// gateJudged keeps the result from being judged again on later
									// frames at the same distance, until the next briefing clears
									// it.
									gateJudged = true;
								}
							}
						}
					}
					// 7 means all three gate bits are set.
					if (completedMask == 7 && phase != 3 && player.distance == trapEnd + 30) {
						showMessage(Graphics2.getString(425), false);
						player.throttle = 0;
						phase = 3;
						cooldown = (GameConfig.delayUnit << 2);
						break;
					}
					break;
				}
				case 15: {
					messageStyle = 4;
					handleStageEvent(totalLaps, 0, 565, 566);
					break;
				}
				case 6: {
					messageStyle = 4;
					handleStageEvent(3, 0, 486, 487);
					if (phase == 1) {
						if (overtookThisFrame) {
							showMessageById(534, false);
						}
						if (overtakenThisFrame) {
							showMessageById(535, false);
						}
						if (player.distance == 1 && player.lap != 0 && player.position > 9) {
							showMessageById(533, false);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 11: {
					messageStyle = 4;
					handleStageEvent(totalLaps, 2, 549, 550);
					if (phase == 1) {
						if (player.distance == 1 && player.lap == 1 && player.position > 7) {
							showMessageById(552, false);
						}
						if (player.distance == 1 && player.lap == 2 && player.position > 4) {
							showMessageById(553, false);
							break;
						}
						break;
					} else {
						break;
					}
				}
				case 12: {
					messageStyle = 4;
					final int rivalIndex = player.position == 0 ? 1 : 0;
					final int gap = Racer.gapBetween(player, enemies[rivalIndex]);
					// The rival cannot collide with the player in this mode.
					enemies[rivalIndex].collidable = false;
					scoreDisplay = gap / 100;
					if (phase == 1) {
						// The run is won by getting 20000 gap units ahead, and lost by falling
						// 20000 behind or reaching the last lap. The loss check runs after the win
						// check, so a win on the final lap frame is overridden by the loss.
						if (gap >= 20000) {
							player.throttle = 0;
							phase = 3;
							showMessageById(541, true);
							cooldown = (GameConfig.delayUnit << 2);
						}
						if (gap <= -20000 || player.lap == totalLaps) {
							phase = 4;
							showMessageById(542, true);
							failChallenge();
							break;
						}
						break;
					} else {
						break;
					}
				}
			}
		} else if (phase == 2) {
			if (cooldown > 0) {
				cooldown -= step;
			}
			if (cooldown <= 0) {
				setScene(59);
				// Returns true only on the frame that hands over to scene 59; every other path
				// returns false.
				return true;
			}
		}
		return false;
	}

	private static Image[] layerImages;
	static boolean is2Player;
	private static byte[] IMAGE_BUF_0;
	private static byte[] IMAGE_BUF_1;
	private static int resourceSlot = -1;
	private static boolean isSplitScreen = false;
	private static boolean enabledFlag = true;
	static int spriteBase;
	private static boolean readyFlag;
	private static boolean activeFlag;
	private static boolean visibleFlag;
	private static boolean lockedFlag;
	private static int[][] shortGrid;
	private static int numBackgroundLayers;
	private static int[][] backgroundLayers;
	private static boolean dirtyFlag;
	private static int standingsIndentX;
	private static int standingsX;
	static boolean roundOver;
	private static int challengeLastRacer = -1;
	static boolean resourcesLoaded;
	static String[] texts;
	private static int[] backgroundIconsRGB;
	private static int[] currentPalette;
	private static Image[] frameImages;
	private static short[] roadPattern;
	static int[] roadBuffer;
	static int[] farPolygonBuffer;
	static byte[] roadTextures;
	private static byte[] roadScanLineBuffer;
	static int[][] tileMap;
	private static int[][] spriteRows;
	private static byte[] commandBytes;
	private static short[][][] commands;
	private static int[] roadGradient;
	private static int[][] glyphMetrics;
	private static byte[] levelIndex;
	static int[] rewardValues;
	static int[][] checkpoints;
	private static short[][] polygonsFar;
	private static short[][] polygonsNear;
	private static int[] lineStartX;
	private static int[] lineEndX;
	private static byte[] lineFlags;
	private static short[] segmentHeights;
	private static byte[] segmentObjects;
	private static byte[] objectTypes;
	static byte[] objectXs;
	static byte[] objectYs;
	static byte[] objectFlags;
	static Racer[][] racerGroups;
	private static int[] paletteRGB;
	private static short[] textureIndexes;
	private static short[] textureOffsets;
	private static int trackSpriteIndex;
	private static int effectSpriteIndex;
	private static int playerOverlayIndex;
	static int width = 320;
	static int height = 240;
	private static String loadingMessage;
	private static boolean[] visitedFlags = null;
	private static boolean[] passedFlags = null;
	private static int transitionTimer = 0;
	private static boolean hintShown = false;
	private static boolean bonusBlink;
	private static int needleAngle;
	private static int needleSmooth;
	private static int needlePeak;
	private static int needlePeakTick;

	// Ends the race as won when the player reaches the given lap in a good enough position
	private static void checkWinCondition(int targetLap, int maxPos, int winMessage) {
		// Acts only while the race is running and the player is on the target lap; any other state
		// leaves everything as it is.
		if (phase == 1 && player.lap == targetLap) {
			if (player.position <= maxPos) {
				Log.debug("generic win");
				// Damage is cleared on a win, so the HUD damage gauge shows full after the race.
				player.damage = 0;
				phase = 3;
				showMessageById(winMessage, true);
				// The win screen lasts four seconds' worth of frames (frameRate << 2).
				cooldown = GameConfig.frameRate << 2;
			} else {
				phase = 4;
			}
		}

	}

	private static void handleStageEvent(int targetLap, int maxPos, int winMessage, int failMessage) {
		checkWinCondition(targetLap, maxPos, winMessage);
		// The race also ends when maxPos + 1 entries are already pending while the player still
		// runs, meaning the player cannot place high enough any more.
		if (phase == 4 || (countFinishedRacers() >= maxPos + 1 && phase == 1)) {
			showMessageById(failMessage, true);
			failChallenge();
		}

	}

	private static void createRacers() {
		int count;
		if (challengeMode) {
			// In a challenge challengeLastRacer + 1 racers are made; if it is still -1 the array is
			// empty.
			count = challengeLastRacer + 1;
			lastRacerIndex = count - 1;
		} else {
			count = 20;
			lastRacerIndex = 19;
		}
		enemies = new Racer[count];

		for (int i = 0; i < count; i++) {
			enemies[i] = new Racer();
		}
	}

	private static void createRacerSlots() {
		slots = new Racer[20];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Racer();
			slots[i].driverId = i;
			Racer.initSlot(i);

		}

		// In a two-player race where carIndex is 1, slots 0 and 1 swap, so that player's car sits
		// in slot 0.
		if (is2Player && !challengeMode && carIndex == 1) {
			Racer temp = slots[1];
			slots[1] = slots[0];
			slots[0] = temp;
		}
	}

	private static void prepareLoading() {
		// Garbage is collected before and after, so freed buffers can be reclaimed around the
		// reload of the next level.
		Graphics2.collectGarbage();
		racerGroups = null;
		// layerImages is cleared here, so the null-guarded loop further down never runs.
		layerImages = null;
		backgroundIconsRGB = null;

		// unload() runs once here and again below when resources are loaded, the second time
		// followed by unloading resourceSlot.
		if (resourcesLoaded) {
			FileStore.stopAll();
		}
		tileMap = null;
		if (resourcesLoaded) {
			FileStore.unloadAll();
			FileStore.unload(resourceSlot);
		}

		if (layerImages != null) {
			for (int i = 0; i < layerImages.length; i++) {
				layerImages[i] = null;
			}
			layerImages = null;
		}

		rewardValues = null;
		objectTypes = null;
		objectXs = null;
		objectYs = null;
		objectFlags = null;
		Font.cache = null;

		if (spriteRows != null) {
			for (int i = 0; i < spriteRows.length; i++) {
				spriteRows[i] = null;
			}
			spriteRows = null;
		}

		visitedFlags = null;
		passedFlags = null;
		currentPalette = null;
		backgroundImage = null;

		if (backgroundLayers != null) {
			for (int ix = 0; ix < numBackgroundLayers; ix++) {
				backgroundLayers[ix] = null;
				backgroundLayers[ix] = null;
			}
			backgroundLayers = null;
		}

		roadBuffer = null;
		farPolygonBuffer = null;
		roadTextures = null;
		roadScanLineBuffer = null;
		paletteRGB = null;
		textureIndexes = null;
		textureOffsets = null;
		// sprites itself must not be null here, or these lines throw.
		sprites[trackSpriteIndex] = null;
		sprites[effectSpriteIndex] = null;
		lineStartX = null;
		lineEndX = null;
		lineFlags = null;
		roadPattern = null;

		if (polygonsFar != null) {
			for (int ix = 0; ix < polygonsFar.length; ix++) {
				polygonsFar[ix] = null;
			}
			polygonsFar = null;
		}

		if (polygonsNear != null) {
			for (int ix = 0; ix < polygonsNear.length; ix++) {
				polygonsNear[ix] = null;
			}
			polygonsNear = null;
		}

		segmentTypes = null;
		segmentCurves = null;
		segmentHeights = null;
		segmentObjects = null;

		if (frameImages != null) {
			for (int ix = 0; ix < frameImages.length; ix++) {
				if (frameImages[ix] != null) {
					for (int j = 0; j < frameImages.length; j++) {
						frameImages[j] = null;
					}
				}
				frameImages[ix] = null;
			}
			frameImages = null;
		}

		commandBytes = null;

		if (commands != null) {
			for (int ix = 0; ix < commands.length; ix++) {
				if (commands[ix] != null) {
					for (int j = 0; j < commands[ix].length; j++) {
						commands[ix][j] = null;
					}
					commands[ix] = null;
				}
			}
			commands = null;
		}

		checkpoints = null;

		if (player != null) {
			// The vehicle sprite sits at 24 plus player.carIndex, so player must be released only
			// after this slot is cleared.
			sprites[24 + player.carIndex] = null;
			sprites[playerOverlayIndex] = null;
		}

		Racer.sharedFrames = null;
		Racer.sharedData = null;

		if (enemies != null) {
			for (int ix = 0; ix < enemies.length; ix++) {
				if (enemies[ix] != null) {
					enemies[ix].release();
					enemies[ix] = null;
				}
			}
		}
		if (player != null) {
			player.release();
			player = null;
		}

		sprites[22] = null;
		roadGradient = null;
		levelIndex = null;
		glyphMetrics = null;
		Racer.shapeTable = null;
		loadingMessage = null;
		texts = null;
		// Challenge mode and gameMode are reset so the next start picks its mode again; -1 means none
		// is set.
		challengeMode = false;
		gameMode = -1;
		fixedSetup = false; // a challenge's or the tutorial's track and car
		// Frees sprites 40 to 95, then the 27 sprites from carSpriteBase: 17 and then 10 more.
		for (int i = 0; i < 56; i++) {
			unloadSprite(i + 40);
		}

		for (int i = 0; i < 17; i++) {
			unloadSprite(carSpriteBase + i);
		}

		for (int i = 0; i < 10; i++) {
			unloadSprite(carSpriteBase + 17 + i);
		}

		Graphics2.collectGarbage();
	}

	// Starts a screen shake unless one is still running
	static void triggerShake(int amp, int duration, int dirX, int dirY, int sign) {
		// A new shake is ignored while the previous one's counter is still above zero.
		if (pendingSpawns <= 0) {
			shakeAmount = amp;
			shakeStep = 0;
			shakeDir = 1;
			shakeAmp = sign;
			shakeSign = 1;
			// The counter is twice duration, so it counts half-steps.
			pendingSpawns = duration << 1;
		}
	}

	/**
	 * Draws the in-race HUD: lap time, lap counter, minimap, standings, gauges,
	 * speed, gear, needle, timers, boost bar and counter.
	 */
	private static void paintOverlay() {

		panCamera(0, 0);
		selectRegion(7, 23);
		if (hintShown) {
			drawingColour = 0xFFFF0000;
		} else {
			drawingColour = -1;
		}
		endWindow(7, 23);
		drawLayer(Graphics2.graphics, 7, 0, 0);

		int ms;
		// After the last lap the final lap's time stays shown, since raceLapTimes[lap] would point
		// past the finished laps.
		if (player.lap == raceLaps && finishReached) {
			ms = raceLapTimes[player.lap - 1];
		} else {

			ms = player.lap < 0 ? 0 : raceLapTimes[player.lap]; // lap -1 on the grid

		}

		formatTime(ms);

		selectRegion(7, 2);
		fontSprites[0].frames.setPalette(1);
		int ox = regionX, oy = regionY - 12;
		drawText(Graphics2.getString(11), 0, ox, oy, 6);

		fontSprites[1].frames.setPalette(0);

		drawText(messageBuffer.toString(), 1, regionX, regionY, 6);

		ms = player.lap + 1;
		// On the last lap the counter shows raceLaps/raceLaps instead of going one over.
		if (player.lap == raceLaps) {
			ms = raceLaps;
		}

		messageBuffer.delete(0, messageBuffer.length());
		messageBuffer.append(ms);
		messageBuffer.append('/');
		// A difficulty of -1 shows the lap total as a dash.
		if (raceLaps == -1) {
			messageBuffer.append('-');
		} else {
			messageBuffer.append(raceLaps);
		}
		selectRegion(7, 3);
		fontSprites[0].frames.setPalette(1);
		ox = regionX;
		oy = regionY - 12;
		drawText(Graphics2.getString(12), 0, ox, oy, 6);

		fontSprites[1].frames.setPalette(0);
		drawText(messageBuffer.toString(), 1, regionX, regionY, 6);

		selectRegion(7, 6);
		fillBackground(regionX, regionY, regionW, regionH);
		Graphics2.setColor(9605778);
		Graphics2.drawRect(regionX, regionY, regionW, regionH);

		int savedClipX = Graphics2.getClipX();
		int savedClipY = Graphics2.getClipY();
		int savedClipW = Graphics2.getClipWidth();
		int savedClipH = Graphics2.getClipHeight();

		setClipRegion(regionX, regionY, regionW, regionH);

		ox = regionX + 27;
		oy = regionY + 27;
		drawPath(ox, oy, Graphics2.aheadPathAngle, player.segment, regionX,
				regionY, regionX + regionW, regionY + regionH, true, true);

		drawPath(ox, oy, Graphics2.behindPathAngle, player.segment - 1, regionX,
				regionY, regionX + regionW, regionY + regionH, true, false);

		int i, ii;
		// Counts entries up to the first row with type 0; the grid must hold such a row or this
		// reads past its end.
		for (i = 0; shortGrid[i][0] != 0; i++) {
		}

		int markerX = 0, markerY = 0;
		for (ii = 0; ii < i; ii++) {
			switch (shortGrid[ii][0]) {
				case 1: {
					int xx = shortGrid[ii][1];
					int yy = shortGrid[ii][2];
					Graphics2.setColor(0x1818b0);
					Graphics2.drawLine(xx - 4, yy - 1, xx + 5, yy - 1);
					Graphics2.drawLine(xx - 4, yy, xx + 5, yy);
					break;
				}

				case 2: {
					int xx = shortGrid[ii][1];
					int yy = shortGrid[ii][2];
					Graphics2.setColor(0x303030);
					Graphics2.fillArc(xx - 2, yy - 2, 5, 5, 0, 360);
					Graphics2.setColor(0x181818);
					Graphics2.drawArc(xx - 2, yy - 2, 5, 5, 0, 360);
					break;
				}

				// Type 3 marks the player, drawn after the loop so it lies above the other
				// markers; with no type 3 row it is drawn at 0,0.
				case 3:
					markerX = shortGrid[ii][1];
					markerY = shortGrid[ii][2];
					break;
				default:
					break;
			}
			// Each entry is cleared once drawn, so the grid has to be filled again every frame.
			shortGrid[ii][0] = 0;
			shortGrid[ii][1] = 0;
			shortGrid[ii][2] = 0;
		}

		Graphics2.setColor(0xb01818);
		Graphics2.fillTriangle(markerX + 1, markerY - 1, markerX - 3, markerY + 3, markerX + 1, markerY + 3);
		Graphics2.fillTriangle(markerX + 1, markerY - 1, markerX + 1, markerY + 3, markerX + 5, markerY + 3);

		// Restores the clip saved before the minimap.
		Graphics2.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

		// Shows at most the racers from two places ahead of the player through one behind, and at
		// least the top three.
		int from = Math.max(0, player.position - 2);

		int end = Math.min(Math.max(player.position + 1, 3), enemies.length);
		selectRegion(7, 4);
		int rowY = regionY;
		for (i = from; i < end; i++) {
			int place = enemies[i].position + 1;
			int rowStep = 18;
			if (i == player.position) {
				int textY = rowY + 5;
				sprites[31].draw(Graphics2.graphics, 5, width, textY);
				int textX = hudY;
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(place);
				fontSprites[1].frames.setPalette(1);
				drawText(messageBuffer.toString(), 1, textX, textY, 10);
				textX = hudY + 5;
				fontSprites[1].frames.setPalette(0);
				drawText(enemies[i].name, 1, textX, textY, 6);
			} else {
				int textX = hudX + 12;
				int textY = rowY + 3;
				rowStep = 15;
				sprites[31].draw(Graphics2.graphics, 4, width, textY);
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(place);
				fontSprites[0].frames.setPalette(1);
				drawText(messageBuffer.toString(), 0, textX, textY, 10);
				textX += 5;
				if (enemies[i].isHuman) {
					fontSprites[0].frames.setPalette(1);
					drawText(Graphics2.getString(17), 0, textX, textY, 6);
				} else {
					fontSprites[0].frames.setPalette(0);
					drawText(enemies[i].name, 0, textX, textY, 6);
				}

			}

			// The player's row is 18 pixels tall and the others 15.
			rowY += rowStep;
		}

		selectRegion(7, 8);
		int gaugeX = regionX;
		int gaugeY = regionY;

		int gaugeLevel;
		// Damage is mapped to 0..4 in quarters of fixedOne; e.g. with none the result is 4, so it
		// blinks in palette 2.
		gaugeLevel = ((Graphics2.fixedOne - player.damage) << 2) / (Graphics2.fixedOne);

		if (gaugeLevel >= 3) {
			if (isBlinkPhase(600)) {
				sprites[19].frames.setPalette(2);
				sprites[19].draw(Graphics2.graphics, 0, gaugeX, gaugeY);
			}
		} else {
			sprites[19].frames.setPalette(gaugeLevel);
			sprites[19].draw(Graphics2.graphics, 0, gaugeX, gaugeY);
		}

		gaugeX += 22;

		// Wear is mapped to 0..200 in stats[8]; dividing by 50 gives 0..4 in the same way as
		// damage.
		player.stats[8] = (((Graphics2.fixedOne - player.wear) * 50) << 2) / (Graphics2.fixedOne);

		gaugeLevel = player.stats[8] / 50;

		if (gaugeLevel > 2) {
			if (isBlinkPhase(600)) {
				sprites[19].frames.setPalette(2);
				sprites[19].draw(Graphics2.graphics, 1, gaugeX, gaugeY);
			}
		} else {
			sprites[19].frames.setPalette(gaugeLevel);
			sprites[19].draw(Graphics2.graphics, 1, gaugeX, gaugeY);
		}

		selectRegion(7, 13);
		ox = regionX;
		oy = regionY;
		if (hintShown) {
			fontSprites[1].frames.setPalette(1);
		} else {
			fontSprites[1].frames.setPalette(0);
		}
		drawText("" + speedInUnits(player.speed), 1, ox, oy, 6);

		selectRegion(7, 17);
		ox = regionX;
		oy = regionY;

		fontSprites[0].frames.setPalette(1);
		drawText(metricLabel(), 0, ox, oy, 3);

		selectRegion(7, 10);
		ox = regionX;
		oy = regionY;
		fontSprites[1].frames.setPalette(0);

		drawText("" + Racer.gear, 1, ox, oy, 3);
		setClipRegion(0, 0, Graphics2.getWidth(), Graphics2.getHeight());

		selectRegion(7, 9);
		ox = regionX;
		oy = regionY;

		ox += Graphics2.toInt(Graphics2.cos(needlePeak) * 33);
		oy += Graphics2.toInt(Graphics2.sin(needlePeak) * 33);

		Graphics2.setColor(0xaa0000);
		Graphics2.drawLine(regionX, regionY, ox, oy);
		Graphics2.drawLine(regionX, regionY + 1, ox, oy);

		ox = regionX + Graphics2.toInt(Graphics2.cos(needleAngle) * 33);
		oy = regionY + Graphics2.toInt(Graphics2.sin(needleAngle) * 33);
		Graphics2.setColor(0xaaaaaa);
		Graphics2.drawLine(regionX, regionY + 2, ox, oy);
		Graphics2.drawLine(regionX + 2, regionY, ox, oy);

		Graphics2.setColor(0xffffff);
		Graphics2.drawLine(regionX, regionY, ox, oy);
		Graphics2.drawLine(regionX, regionY + 1, ox, oy);
		Graphics2.drawLine(regionX + 1, regionY, ox, oy);
		Graphics2.drawLine(regionX + 1, regionY + 1, ox, oy);

		if (challengeMode && energyRemaining >= 0) {
			clockOffset = 0;
			int palette = 0;
			if (timerWarn) {
				palette = 3;
			}
			drawTimeDisplay(GameConfig.timerX, 100, palette);
			if (bonusValue > 0) {
				if (!bonusBlink || !isBlinkPhase(bonusThreshold)) {
					// The bonus is drawn through drawTimeDisplay by swapping it into
					// energyRemaining for one call and then putting the old value back.
					ii = energyRemaining;
					energyRemaining = bonusValue;
					clockOffset = 12;
					drawTimeDisplay(GameConfig.bonusTimerX, 80, 2);
					energyRemaining = ii;
				}
			}
		}

		if (gameMode == 12) {
			drawScoreText();
		}

		if (player.carIndex == 0 && !autoPlay) {
			ii = sprites[21].frames.getFrameHeight(1);
			int barWidth = sprites[21].frames.getFrameWidth(1);
			selectRegion(7, 12);
			sprites[21].frames.setPalette(0);
			sprites[21].draw(Graphics2.graphics, 1, regionX, regionY);
			int palette = 0;
			// Palette 3 while charging below the full level, and the level where charging began is
			// stored for the overlay.
			if ((Racer.boostCharging > 0) && (Racer.boostLevel != GameConfig.maxBoost) && (Racer.boostActive <= 0)) {
				palette = 3;
				if (chargeStartLevel == 0) chargeStartLevel = Racer.boostLevel;
			} else {
				chargeStartLevel = 0;
			}
			if (Racer.boostActive > 0) {
				if (boostStartLevel == 0) boostStartLevel = Racer.boostLevel;
				palette = 1;
			} else {
				boostStartLevel = 0;
			}

			hintShown = false;
			if (Racer.boostLevel == GameConfig.maxBoost && isBlinkPhase(600)) hintShown = true;

			if (Racer.boostActive <= 0) {
				if (Racer.boostLevel == GameConfig.maxBoost) {
					if (isBlinkPhase(400)) palette = 2;
				} else if (Racer.boostLevel >= (GameConfig.maxBoost * 2) / 3) {
					if (isBlinkPhase(600)) palette = 2;
				} else if (Racer.boostLevel >= GameConfig.maxBoost / 3) {
					if (isBlinkPhase(1000)) palette = 2;
				}
			}

			selectRegion(7, 12);

			// The bar is clipped to its fill share; e.g. with boostLevel at half of maxBoost, half
			// of the frame width shows.
			Graphics2.setClip(regionX, regionY, (barWidth * Racer.boostLevel) / GameConfig.maxBoost, ii);
			sprites[21].frames.setPalette(palette);
			sprites[21].draw(Graphics2.graphics, 0, regionX, regionY);
			if (Racer.boostActive > 0) {
				// While boost is active, the part above one third of maxBoost from the starting
				// level is drawn again in palette 0.
				Graphics2.setClip(regionX, regionY, (barWidth * (boostStartLevel - GameConfig.maxBoost / 3)) / GameConfig.maxBoost, ii);
				sprites[21].frames.setPalette(0);
				sprites[21].draw(Graphics2.graphics, 0, regionX, regionY);
			}
			if ((Racer.boostCharging > 0) && (chargeStartLevel != GameConfig.maxBoost)) {
				Graphics2.setClip(regionX, regionY, (barWidth * chargeStartLevel) / GameConfig.maxBoost, ii);
				sprites[21].frames.setPalette(0);
				sprites[21].draw(Graphics2.graphics, 0, regionX, regionY);
			}
			Graphics2.setClip(0, 0, width, height);
		}

		if (counterStyle != -1) {
			int barWidth = sprites[4].frames.getFrameWidth(1);
			ii = sprites[4].frames.getFrameHeight(0);
			if (autoPlay) {
				selectRegion(7, 21);
			} else {
				selectRegion(7, 19);
			}
			sprites[4].draw(Graphics2.graphics, 2 + counterStyle, regionX, regionY);
			if (autoPlay) {
				selectRegion(7, 22);
			} else {
				selectRegion(7, 20);
			}
			sprites[4].draw(Graphics2.graphics, 0, regionX, regionY);
			// counterMax must not be 0 whenever counterStyle is set, since it divides here.
			Graphics2.setClip(regionX, regionY, (barWidth * counterValue) / counterMax, ii);
			sprites[4].draw(Graphics2.graphics, 1, regionX, regionY);
			Graphics2.setClip(0, 0, width, height);
			fontSprites[1].frames.setPalette(0);
			// Style 4 shows only the count; the other styles show count/max.
			if (counterStyle == 4) {
				drawText("" + counterValue, 1, regionX + 1, regionY, 20);
			} else {
				drawText(counterValue + "/" + counterMax, 1, regionX + 1, regionY, 20);
			}

		}

	}

	// Draws the score right-aligned at the screen centre, consuming scoreDisplay digit by digit
	private static void drawScoreText() {
		int digitX = width / 2;
		int palette = 0;
		if (scoreDisplay < 0) {
			palette = 3;
		}

		// The sign is kept only as palette 3; the digits are drawn from the magnitude, and
		// scoreDisplay ends at 0 after drawing.
		scoreDisplay = Graphics2.abs(scoreDisplay);
		sprites[32].frames.setPalette(palette);

		int endX;
		// Zero gets one explicit digit, because the loop below would draw nothing for it.
		if (scoreDisplay != 0) {
			int firstEnd = digitX;
			int firstDigit = 1;
			// Loops while any digit remains, so digits are drawn right to left from the centre;
			// e.g. 305 draws 5, 0, then 3, each one further left.
			while (scoreDisplay / 10 != 0 || scoreDisplay % 10 != 0) {
				int digitWidth = drawDigit(sprites[32], 0, scoreDisplay % 10, digitX, 100);
				// Only the first (rightmost) digit's width moves the end marker, so the trailing
				// frame 24 sits just right of the units digit.
				if (firstDigit != 0) {
					firstEnd += digitWidth;
					firstDigit = 0;
				}
				digitX -= digitWidth;
				scoreDisplay /= 10;
			}
			endX = firstEnd;
		} else {
			endX = digitX + drawDigit(sprites[32], 0, 0, digitX, 100);
		}

		sprites[32].draw(Graphics2.graphics, 24, endX, 100);
	}

	// Draws energyRemaining (fixed point seconds) as minutes, seconds and hundredths
	private static void drawTimeDisplay(int x, int y, int palette) {
		int baseFrame = clockOffset;
		// The upper bits are whole seconds; e.g. a value of 125 whole seconds shows 2 minutes and
		// 5 seconds.
		int minutes = energyRemaining >> 12;
		minutes /= 60;
		int seconds = energyRemaining >> 12;
		seconds %= 60;
		// Because - binds tighter than &, this masks with fixedOne - 1, keeping only the fraction
		// bits; it is then scaled to thousandths, so half a second gives 500.
		int thousandths = energyRemaining & Graphics2.fixedOne - 1;
		thousandths = thousandths * 1000 / Graphics2.fixedOne;
		// A negative time fails these checks, so nothing is drawn and both flags stay set.
		if (thousandths >= 0 && seconds >= 0 && minutes >= 0) {
			// In the last ten seconds with blinking on, some frames are skipped, so the display
			// flickers faster as the seconds fall.
			if (timerBlink && seconds <= 10 && seconds != 0 && (thousandths / 10 + 1) % (seconds + 1) == 0) {
				return;
			}
			sprites[32].frames.setPalette(palette);

			x += drawNumber(sprites[32], baseFrame, minutes, x, y, 0);
			sprites[32].frames.paint(Graphics2.graphics, baseFrame + 10, x, y, 0);

			x += sprites[32].frames.getFrameWidth(baseFrame + 10);

			x += drawNumber(sprites[32], baseFrame, seconds, x, y, 0);
			sprites[32].frames.paint(Graphics2.graphics, baseFrame + 11, x, y, 0);

			x += sprites[32].frames.getFrameWidth(baseFrame + 11);

			// Thousandths are split so that the tens place and the last digit are drawn
			// separately, e.g. 537 draws 53 then 7.
			x += drawNumber(sprites[32], baseFrame, thousandths / 10, x, y, 0);

			drawDigit(sprites[32], baseFrame, thousandths % 10, x, y);

			// The warn and blink flags last for one drawn frame only and must be set again each
			// frame to stay on.
			timerWarn = false;
			timerBlink = false;
		}
	}

	// Moves the needle angle from the player's speed within the current gear and keeps a peak marker
	private static void updateNeedle() {
		needleAngle = GameConfig.needleMin;
		int gear = Racer.gear;
		if (gear < 1) gear = 1;
		// The range runs from the previous gear's top speed to this gear's; gear is clamped to at
		// least 1 so the index is never negative.
		int rangeLow = player.gearSpeeds[gear - 1];
		int rangeHigh;
		// In the top gear there is no next entry, so maxSpeed closes the range.
		if (gear > player.gearSpeeds.length - 1) {
			rangeHigh = player.maxSpeed;
		} else {
			rangeHigh = player.gearSpeeds[gear];
		}

		// From gear 2 up, the lower bound drops halfway back toward the gear below, so the needle
		// does not start at zero right after a shift.
		if (gear > 1) rangeLow -= (rangeLow - player.gearSpeeds[gear - 2]) / 2;

		// If rangeHigh equals rangeLow this divides by zero; the gearSpeeds entries must be
		// strictly increasing and below maxSpeed.
		int needleOffset = (player.speed - rangeLow) * (GameConfig.needleMax - GameConfig.needleMin) / (rangeHigh - rangeLow);

		// A speed below the range lower bound is mirrored rather than pinned to the minimum, then
		// clamped to the sweep.
		if (needleOffset < 0) needleOffset = -needleOffset;
		if (needleOffset > GameConfig.needleMax - GameConfig.needleMin) needleOffset = GameConfig.needleMax - GameConfig.needleMin;
		needleAngle += needleOffset;

		// Eases toward the target by at most frameDelta * 5 per frame and writes the eased value
		// back, so the needle lags sharp changes.
		needleSmooth = needleAngle = approach(needleSmooth, needleAngle, frameDelta * 5);

		// The peak marker follows the needle upward at once, then holds for peakHoldTime before
		// falling 50 per frame.
		if (needleAngle >= needlePeak) {
			needlePeak = needleAngle;
			needlePeakTick = GameConfig.peakHoldTime;
		}

		needlePeakTick -= frameDelta;
		if (needlePeakTick <= 0) needlePeak -= 50;
	}

	private static int warningBlink;
	private static boolean tickPaused;
	private static boolean waypointsEnabled = true;
	private static byte[] cacheBytes;
	private static byte[] levelBytes;
	private static byte[] trackBytes;
	private static boolean pendingReset = false;
	private static byte[] spriteBytes;
	private static int bonusFrame;
	// formatTime writes the time into messageBuffer; the lap message and the track and records screens read it here
	static StringBuffer textBuffer = messageBuffer;
	private static int[][] minimapMarkers;
	private static boolean nearFinish;
	private static boolean messageIconBlink;
	static boolean positionsFrozen;
	private static int cameraSegment;
	private static int warningBackColor;
	private static int backColorOff;
	private static int backColorOn;
	private static int warningColorOff;
	private static int warningColorOn;
	static int finishSegment;
	static boolean raceFinished;
	private static boolean finishAnnounced;
	private static int messageFlag;
	private static boolean tookLead = false;
	private static int warningColor;
	private static int shadowLayer;
	static int laneOffset;
	static int crashState;
	private static int effectTimer;
	private static int bonusCooldown = 0;
	private static String messageText;
	static int shownMessages;
	private static int messageCooldown;
	private static int messageIcon;
	private static int curveStart;
	private static int curveHugCount;
	private static int lastCurveSegment;
	private static boolean collisionReported;
	private static boolean closeBehind;
	private static int shakeLength;
	private static int shakeDirY;
	private static int animFrameIndex;
	private static int restCameraHeight = 204;
	private static byte fragmentCount;

	private static void drawHud(int xPos, int yPos) {
		switch (messagePhase) {
			case 0:
				messageCooldown -= frameDelta;
				if (messageCooldown < 0) {
					messageCooldown = 0;
				}

				break;
			case 1:

				if (animTimer > 0) {
					frameCount = sprites[6].frames.getFrameCount(messageAnim);
					// Slide-in: frames count up as animTimer runs down; e.g. slide time 600, 6
					// frames, animTimer 300 gives frame 6 - 300/100 = 3. The slide time must be at
					// least frameCount, or the divisor is zero.
					animFrameIndex = frameCount - animTimer / (GameConfig.messageSlideTime / frameCount);
					// the last slide step, under one frame's share of the time, would give frameCount
					if (animFrameIndex == frameCount) {
						animFrameIndex--;
					}
					sprites[6].frames.draw(Graphics2.graphics, messageAnim, animFrameIndex, xPos, yPos, 0);
					animTimer -= frameDelta;
				} else {
					// Moves straight to the hold phase and draws it in the same frame so no blank
					// frame appears.
					messagePhase = 2;
					animTimer = GameConfig.messageHoldTime;
					drawHud(xPos, yPos);
				}
				break;
			case 2:

				if (animTimer > 0) {
					frameCount = sprites[6].frames.getFrameCount(messageAnim + 1);
					// animTimer equal to the hold time would give frameCount, one past the last
					// frame, so it is clamped.
					animFrameIndex = animTimer * frameCount / GameConfig.messageHoldTime;
					if (animFrameIndex == frameCount) {
						animFrameIndex--;
					}
					animTimer -= frameDelta;
					sprites[6].frames.draw(Graphics2.graphics, messageAnim + 1, animFrameIndex, xPos, yPos, 0);
					if (messageIcon != -1) {
						if (Graphics2.frameCounter % 6 == 0) messageIconBlink = !messageIconBlink;
						sprites[35].frames.setPalette(messageIconBlink ? 1 : 0);
						sprites[35].draw(Graphics2.graphics, messageIcon, 235, 96);
					}
					if (messageIcon == 0) {
						int bonusFrames = sprites[35].frames.getFrameCount(0);
						if (Graphics2.frameCounter % 2 == 0) {
							bonusFrame = (bonusFrame + 1) % bonusFrames;
						}
						sprites[35].frames.draw(Graphics2.graphics, 0, bonusFrame, 235, 96, 0);
					}

					// Lap messages 32 and 64 append the last lap time, which needs player.lap at
					// least 1.
					if (messageFlag == 32 || messageFlag == 64) {
						formatTime(raceLapTimes[player.lap - 1]);
						textBuffer.insert(0, ' ');
						String text = textBuffer.toString();
						prepareText(text, 1);
						fontSprites[1].frames.setPalette(0);
						drawScaledText(new StringBuffer().append(messageText).append(textBuffer).toString(), 1, 75, 103, 180, -1, 6, true);
						return;
					}
					fontSprites[1].frames.setPalette(0);
					drawScaledText(messageText, 1, 75, 103, 180, -1, 6, true);
					return;
				} else {
					messagePhase = 3;
					animTimer = GameConfig.messageSlideTime;
					drawHud(xPos, yPos);
				}
				break;
			case 3:
				if (animTimer > 0) {
					frameCount = sprites[6].frames.getFrameCount(messageAnim);
					// Slide-out plays the slide frames in reverse of the slide-in.
					animFrameIndex = animTimer / (GameConfig.messageSlideTime / frameCount);
					// the first slide step, at the full slide time, would give frameCount
					if (animFrameIndex == frameCount) {
						animFrameIndex--;
					}
					sprites[6].frames.draw(Graphics2.graphics, messageAnim, animFrameIndex, xPos, yPos, 0);
					animTimer -= frameDelta;
				} else {
					messagePhase = 0;
				}
				break;
		}

	}

	private static void drawFrameBorder(int x, int y, int w, int h, int clipColor, int borderColorA, int fillColor, int shadowColorA, int shadowColorB, int shadowColorC, int shadowColorD, int textColor) {
		Graphics2.setColor(clipColor);
		drawClipped(0, 0, w, h);
		Graphics2.setColor(borderColorA);
		Graphics2.drawLine(0, 1, 0, 0 + h - 1);
		Graphics2.drawLine(1, 0, 0 + w - 2, 0);
		Graphics2.setColor(fillColor);
		Graphics2.drawLine(0 + w - 1, 1, 0 + w - 1, 0 + h - 1);
	}

	// Draws the track outline from a segment onwards, recording marker positions for the start, the player and racers
	private static void drawPath(int x, int y, int angle, int segment, int left, int top, int right, int bottom, boolean drawForks, boolean forward) {
		int endX = x;
		int endY = y;
		int endAngle = angle;
		int index = 0;
		int newMarkers = 0;
		int drawing = 1;
		int markerSlot;
		int nx;
		int ny;
		int stepOffset;
		int nSegment;
		// Finds the first free marker slot; the table must end with a zero entry or this runs off
		// the end.
		for (markerSlot = 0; minimapMarkers[markerSlot][0] != 0; markerSlot++) ;
		Graphics2.setColor(15329769);
		while (drawing != 0) {
			boolean racerMarked = false;
			stepOffset = 0;
			// Visits two segments per step, forwards when forward is set and backwards otherwise,
			// adding each segment's turn to the heading.
			while (Graphics2.abs(stepOffset) < 2) {
				nSegment = (segment + index + stepOffset) % segmentCount;
				if (nSegment < 0) {
					nSegment += segmentCount;
				}
				if (nSegment == player.segment) {
					minimapMarkers[markerSlot + newMarkers][0] = 3;
					newMarkers++;
				}
				if (nSegment == 0) {
					minimapMarkers[markerSlot + newMarkers][0] = 1;
					newMarkers++;
				}
				int m = 0;
				for (m = 0; m < enemies.length; m++) {
					// Only the first matching racer per step is marked.
					if (enemies[m].segment == nSegment && enemies[m].controlType == 1 && enemies[m].active && !enemies[m].eliminated && !racerMarked) {
						racerMarked = true;
						minimapMarkers[markerSlot + newMarkers][0] = 2;
						newMarkers++;
					}
				}
				if (forward) {
					endAngle += segmentCurves[nSegment];
					stepOffset++;
				} else {
					endAngle -= segmentCurves[nSegment];
					stepOffset--;
				}
				for (int gate = 0; gate < gateCount; gate++) {
					// At a gate the path forks: two recursive calls draw both branches without
					// further forks, so recursion is one level deep.
					if (gates[gate][0] == nSegment && drawForks) {
						int sign = forward ? -Graphics2.forkAngle : Graphics2.forkAngle;
						if (gate % 2 == 0) {
							drawPath(x, y, endAngle + sign, gates[gate][1], left, top, right, bottom, false, true);
							drawPath(x, y, endAngle - sign, gates[gate][1] - 1, left, top, right, bottom, false, false);
						} else {
							drawPath(x, y, endAngle - sign, gates[gate][1], left, top, right, bottom, false, true);
							drawPath(x, y, endAngle + sign, gates[gate][1] - 1, left, top, right, bottom, false, false);
						}
					}
				}
			}
			// Each step draws a 4-pixel line, thickened with offset copies, and stops once it
			// leaves the given box.
			nx = endX + Graphics2.toInt(4 * Graphics2.cos(endAngle));
			ny = endY - Graphics2.toInt(4 * Graphics2.sin(endAngle));
			Graphics2.graphics.drawLine(endX, endY - 1, nx, ny - 1);
			Graphics2.graphics.drawLine(endX, endY, nx, ny);
			Graphics2.graphics.drawLine(endX, endY + 1, nx, ny + 1);
			Graphics2.graphics.drawLine(endX + 1, endY, nx + 1, ny);
			// Markers found during this step all take the end point of the line.
			while (newMarkers > 0) {
				minimapMarkers[markerSlot][1] = nx;
				minimapMarkers[markerSlot][2] = ny;
				markerSlot++;
				newMarkers--;
			}
			if (nx < left || nx > right || ny < top || ny > bottom) {
				drawing = 0;
			}
			endX = nx;
			endY = ny;
			if (forward) {
				index += 2;
			} else {
				index -= 2;
			}
		}
	}

	private static void loadRacerSprites(int step) {
		if (step == 0) {
			loadLayer(60, true);
			Racer.effectSprite = sprites[60];
			return;
		}
		if (step == 1) {
			loadLayer(38, true);
			Racer.trailSprite = sprites[38];
			Racer.trailFrameTime = GameConfig.trailDuration / 3;
		}
	}

	private static void loadCarSprite(int step) {
		int carLayer = 24 + player.carIndex;
		switch (step) {
			case 0:
				refreshLayer(carLayer);
				Racer.carSprite = sprites[carLayer];
				return;
			case 1:
				refreshLayer(shadowLayer);
				Racer.shadowSprite = sprites[shadowLayer];
				break;
		}
	}

	private static void loadCarLayers(int firstSlot, int modelLayer, int carLayer, int step) {
		int pos;
		switch (step) {
			case 2:
				loadLayer(modelLayer, false);
				loadLayer(carLayer, false);
				break;
			case 3:
				for (pos = 0; pos < 17; pos++) {
					drawSpriteFrame(firstSlot + pos, modelLayer, pos, 3, false, true);
				}
				break;
			case 4:
				for (pos = 0; pos < 10; pos++) {
					drawSpriteFrame(firstSlot + 17 + pos, carLayer, pos, 3, false, true);
				}
				break;
		}
		Graphics2.collectGarbage();
	}

	private static void updateLanePosition() {
		int laneShift = 0;
		int sectionStart = 0;
		int sectionEnd = 0;
		if (Racer.section == 0) {
			laneShift = 0;
		} else {
			sectionStart = player.sectionStarts[Racer.section - 1];
			if (Racer.section == player.sectionStarts.length) {
				sectionEnd = player.totalDistance;
			} else {
				sectionEnd = player.sectionStarts[Racer.section];
			}
			// Lane position grows with distance through the current section, clamped to 0..laneMax
			// - laneMin; the integer division by section length happens first, so short spans give
			// coarse steps.
			laneShift = (player.distance - sectionStart) * ((GameConfig.laneSpan - GameConfig.laneMin) / (sectionEnd - sectionStart));
			if (laneShift > GameConfig.laneMax - GameConfig.laneMin) {
				laneShift = GameConfig.laneMax - GameConfig.laneMin;
			} else if (laneShift < 0) {
				laneShift = 0;
			}
		}
		// Low two bits of laneOffset add a small offset of 0 to 3.
		player.lanePosition = GameConfig.laneMin + laneShift + (laneOffset & 3);
	}

	// Draws a value below 100 as two digits and returns the width drawn
	static int drawNumber(Sprite scoreSprite, int baseFrame, int value, int x, int y, int style) {
		// Values above 99 draw nothing and return width 0.
		if (value > 99) {
			return 0;
		}
		int tensWidth = drawDigit(scoreSprite, baseFrame, value / 10, x, y);
		return tensWidth + drawDigit(scoreSprite, baseFrame, value % 10, x + tensWidth, y);
	}

	static int drawDigit(Sprite scoreSprite, int baseFrame, int value, int x, int y) {
		int frameToDraw = baseFrame + value % 10;
		scoreSprite.draw(Graphics2.graphics, frameToDraw, x, y);
		scoreSprite.frames.getFrameBounds(boxBounds, frameToDraw, 0, 0, 0);
		// Digit width is the sum of the frame's left and right extents.
		return Graphics2.abs(boxBounds[0]) + Graphics2.abs(boxBounds[2]);
	}

	private static boolean withinRange(int start, int segment) {
		// True when segment is up to 3 segments past start, or when the distance across the lap wrap
		// is under 4.
		if ((start <= segment && (segment - start) < 4)
				|| ((segmentCount - start + segment) < 4)) {
			return true;
		}

		return false;
	}

	private static void updateGameTick(int elapsed) {
		if (timeLimit < 50000) {
			timeLimit += elapsed;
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
				if (Graphics2.random(0, 100000) > 99200) {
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
			for (int numberFragments = Graphics2.largerOf(interval * 5, 1);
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

	private static void updateRacers(int elapsed) {
		Racer.lastEvent = -1;
		// the player's checkpoint of this frame, set in his update
		hasBonusItem = false;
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
		// a contact of the player with a car (Racer.lastEvent 1) and the boost used, for the awards
		if (Racer.lastEvent == 1) {
			collisions++;
		}
		nitroUsed |= Racer.boostActive > 0;
		if (messagePhase == 0) {
			// take the lowest pending message bit
			messageFlag = pendingMessages & (pendingMessages - 1) ^ pendingMessages;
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

					messageIcon = -1;
					messageAnim = 0;

					// In a challenge only the custom message (bit 1) is shown.
					if (!challengeMode || messageFlag == 1) {
						switch (messageFlag) {
							case 1:
								messageText = currentMessage;
								if (messageStyle == 4) messageAnim = 6;
								else if (messageStyle == 1) messageAnim = 2;
								else if (messageStyle == 10) messageAnim = 4;
								break;

							case 2:
								messageText = Graphics2.getString(61);
								break;

							case 4:
								if (player.position == 0) {
									messageText = Graphics2.getString(57);
								} else if (player.position == 1 || player.position == 2) {
									messageText = Graphics2.getString(58);
								} else if (player.position > 2 && player.position < 8) {
									messageText = Graphics2.getString(59);
								} else {
									messageText = Graphics2.getString(60);
								}
								break;

							case 8:
								messageText = Graphics2.getString(56);
								break;

							case 16:
								messageText = Graphics2.getString(49);
								messageIcon = 10;
								break;
							case 32:
								messageText = Graphics2.getString(45);
								break;
							case 64:
								messageText = Graphics2.getString(46);
								break;
							case 128:
								messageText = Graphics2.getString(412);
								break;
							case 256:
								messageText = Graphics2.getString(47);
								messageIcon = 0;
								break;
							case 512:
								messageText = Graphics2.getString(48);
								messageIcon = 9;
								break;
							case 1024:
								messageText = Graphics2.getString(50);
								break;
							case 2048:
								messageText = Graphics2.getString(55);
								break;
							case 4096:
								messageText = Graphics2.getString(52);
								break;
							case 8192:
								messageText = Graphics2.getString(53);
								break;
							case 16384:
								messageText = Graphics2.getString(54);
								break;
							case 32768:
								messageText = Graphics2.getString(51);
								break;
							case 65536:
								messageText = Graphics2.getString(414);
								break;
							case 131072:
								messageText = Graphics2.getString(413);
								break;
							case 262144:
								messageText = Graphics2.getString(44);
								break;
							default:
								break pickMessage;
						}
						animTimer = GameConfig.messageSlideTime;
						messagePhase = 1;
					}
				}
			}
			// All pending message bits are dropped after the pick, including any not chosen, so a
			// message raised while another is showing is lost rather than queued.
			pendingMessages = 0;
		}

		// the player's passes of this frame (overtookThisFrame) and the times he was passed
		// (overtakenThisFrame); overtakeCount counts his passes, timesOvertaken the times he was passed
		overtookThisFrame = false;
		overtakenThisFrame = false;

		if (!finishReached) {
			// One bubble pass from the back: each racer that has a higher position number than the
			// one ahead yet is past it swaps places, so a racer moves up at most one place per
			// frame.
			for (i = enemies.length - 1; i > 0; i--) {
				Racer racerAhead = enemies[i - 1];
				if (enemies[i].active && racerAhead.active && enemies[i].position > racerAhead.position) {
					if (enemies[i].distanceTo(racerAhead) > 0) {
						if (enemies[i] == player) {
							overtookThisFrame = true;
							overtakeCount++;
							overtakeStreak++;
							// Reaching index 0 means the player took first place.
							if (i == 1) {
								leadTaken = true;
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
						Racer passer = enemies[i];
						enemies[i] = enemies[i - 1];
						enemies[i - 1] = passer;

						if ((enemies[i].controlType == 0 || enemies[i - 1].controlType == 0)
								&& !collisionReported && enemies[i - 1].controlType == 0
								&& enemies[i - 1].lap == enemies[i].lap && Graphics2.random(0, 100) < 5) {
							collisionReported = true;
							pendingMessages |= 0x4000;
						}
					} else {
						collisionReported = false;
					}
				}
			}
		}

		horizonY = restHorizonY;
		prevCameraSegment = cameraSegment;
		cameraSegment = player.segment;
		// In view mode 0 the camera sits cameraDistance units behind the player; when that reaches
		// back past the segment start, the offset wraps by 1024 (one segment) and the history
		// index steps back, wrapping to the last column.
		if ((segmentOffset = player.segmentProgress - (Racer.viewMode != 0 ? 0 : cameraDistance)) < 0) {
			segmentOffset += 1024;
			cameraSegment--;
			if (cameraSegment < 0) {
				cameraSegment += segmentCount;
			}
			// Angle progress within a segment is scaled by segmentProgress over 1024, so >> 10
			// divides by one segment length.
			cameraAngle = (-(segmentCurves[player.segment] * player.segmentProgress) >> 10) + angleOffset;
			curCurve = player.posX;
			curCurve = curCurve - Graphics2.toInt(Graphics2.sin(cameraAngle) << 10);
			curCurve = curCurve - Graphics2.toInt(Graphics2.sin(cameraAngle + segmentCurves[player.segment]) * player.segmentProgress);
		} else {
			cameraAngle = (segmentCurves[player.segment] * (1024 - player.segmentProgress) >> 10) + angleOffset;
			curCurve = player.posX - Graphics2.toInt(Graphics2.sin(cameraAngle) * player.segmentProgress);
		}

		if (Racer.viewMode == 0) {
			int horizonTarget, cameraYTarget;
			int gap;
			// Near the target distance the camera eases back to its defaults; behind the target it
			// widens, ahead of it it narrows, each approached at a capped rate per tick.
			if (Graphics2.abs(gap = player.distance - player.targetDistance) < GameConfig.closeGap) {
				cameraDistance = approach(cameraDistance, 512, 306);
				focalLength = approach(focalLength, 200, 306);
				horizonY = approach(horizonY, restHorizonY, 306);
				cameraHeight = approach(cameraHeight, restCameraHeight, Graphics2.cameraRate);
			} else if (gap < 0) {
				// 4352 and 3840 are just above and below 4096, raising or lowering horizonY
				// slightly in fixed point, taking 4096 as fixed-point 1.0.
				horizonTarget = Graphics2.toInt(horizonY * 4352);
				cameraYTarget = Graphics2.toInt(restCameraHeight * GameConfig.behindHeightFactor);
				cameraDistance = approach(cameraDistance, GameConfig.behindHorizon, 612);
				focalLength = approach(focalLength, GameConfig.behindDepth, 612);
				horizonY = approach(horizonY, horizonTarget, 306);
				cameraHeight = approach(cameraHeight, cameraYTarget, Graphics2.cameraRate);
			} else {
				horizonTarget = Graphics2.toInt(horizonY * 3840);
				cameraDistance = approach(cameraDistance, GameConfig.aheadHorizon, 306);
				focalLength = approach(focalLength, GameConfig.aheadDepth, 306);
				horizonY = approach(horizonY, horizonTarget, 306);
				cameraHeight = approach(cameraHeight, restCameraHeight, Graphics2.cameraRate);
			}
		}

		phaseIndex = approach(phaseIndex, segmentPitches[cameraSegment], elapsed * 3);

		if (waypointsEnabled && raceClass != 2) {
			updateWaypoint();
		}

		// Entering a curve records its start; leaving it compares how many segments the player
		// stayed within 50 units of the line against half the curve length to pick one of two
		// messages.
		if ((segmentCurves[player.segment] != 0) && (segmentCurves[player.prevSegment] == 0)) {
			curveStart = player.segment;
			lastCurveSegment = curveStart;
			if (raceClass != 0 && Graphics2.random(0, 100) < 15 && player.distance >= GameConfig.curveMessageDistance) {
				pendingMessages |= 0x400;
			}
		} else if ((segmentCurves[player.segment] == 0) && (segmentCurves[player.prevSegment] != 0)) {
			int curveLength = player.segment - curveStart;
			if (Graphics2.random(0, 100) < 5) {
				if (curveHugCount > (curveLength >> 1)) {
					pendingMessages |= 0x1000;
				} else {
					pendingMessages |= 0x2000;
				}
				curveHugCount = 0;
			}
		} else if (player.segment != lastCurveSegment
				&& (segmentCurves[player.segment] != 0) && (segmentCurves[player.prevSegment] != 0)) {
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
			if (shakeAmp > 0) {
				// Guards the division below against a zero shake length.
				if (shakeLength == 0) {
					shakeLength = 1;
				}
				int shakeStrength = Graphics2.toFixed(shakeAmp * shakeStep) / shakeLength;
				panCamera(Graphics2.toInt(shakeDir * shakeStrength) * shakeSign,
						Graphics2.toInt(shakeDirY * shakeStrength) * shakeSign);
				// Flipping the sign each tick makes the camera shake back and forth.
				shakeSign = -shakeSign;
				shakeAmp -= elapsed;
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
				&& player.lap < raceLaps - 1) {
			pendingMessages |= 0x100;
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

		if (withinRange(waypoints[current][0], cameraSegment)) {
			curveIndex = current;
			current = (current + 1) % waypoints.length;
			curveDelta = waypointStepX(curveIndex, current);
			accumX = 0;
			curveStep = waypointStepY(curveIndex, current);
			accumY = 0;
		} else {
			if (cameraSegment != prevCameraSegment) {
				accumX += curveDelta;
				accumY += curveStep;
			}
		}
	}

	private static int waypointStepX(int startIndex, int endIndex) {
		int startLane = waypoints[startIndex][1];
		int startSegment = waypoints[startIndex][0];
		int endLane = waypoints[endIndex][1];
		int endSegment = waypoints[endIndex][0];
		int laneChange = shiftFixed(endLane - startLane, 0, 10);
		int segmentsBetween = segmentGap(endSegment, startSegment);
		// Division by the segment gap; two waypoints on the same segment would give zero.
		return laneChange / segmentsBetween;
	}

	private static int waypointStepY(int startIndex, int endIndex) {
		int startSegment = waypoints[startIndex][0];
		int endSegment = waypoints[endIndex][0];
		int fullBlend = Graphics2.toFixed(255);
		int segmentsBetween = segmentGap(endSegment, startSegment);
		return fullBlend / segmentsBetween;
	}

	private static int segmentGap(int toSegment, int fromSegment) {
		return wrapSegment(toSegment) - wrapSegment(fromSegment);
	}

	// Maps a segment index into the range around zero so that gaps across the lap start come out right
	private static int wrapSegment(int s) {
		int half = segmentCount >> 1;
		if (s >= half) {
			// Indexes at or past half the track become negative, e.g. 100 columns: 90 becomes -(50
			// - 40) = -10, so a gap across the start stays short.
			return -(half - (s % half));
		}
		return s;
	}

	private static byte[] byteTable;
	private static int[] intTable;
	private static int altHorizonCol;
	private static int cmdArg;
	private static byte[] envTypes;
	private static short[] envValues;
	private static short[] patternCells;
	private static int[] stripScale;
	static short[] stripRacerCount;
	private static int finishAnimScaleL = 0;
	static int bankMode;

	private static void renderScene() {
		int quadTexture = 0;
		int bank = 0;
		int quadMode = 0;
		// This is a tenth of the horizontal spread between the centre of segment 3 and the centre
		// of segment 0. For example, 500 and 100 give 40. It is refreshed on every call, before
		// any drawing.
		finishAnimScaleL = (stripX[3] - stripX[0]) / 10;
		Racer first = null;
		Racer second = null;
		// Segments are walked from index 3 down to 0, so whatever a lower index draws is painted
		// over what a higher index drew earlier in the frame.
		for (int seg = 3; seg >= 0; seg--) {
			int segKind = stripSegment[seg];
			int centerX = stripX[seg];
			int segDepth = stripZ[seg];
			int segBaseY = stripY[seg];
			int scaleF = stripScale[seg];

			int depthRatio;
			// Rows at or before fogStart get no blend at all. The same depthRatio also tints the
			// colour commands further down.
			if (segDepth > fogStart) {
				// The subtraction binds before the shift, so this is ((segDepth - fogStart) << 8) /
				// (4096 - fogStart). It gives 0..256 for rows between fogStart and 4096. For
				// example, fogStart 2048 and segDepth 3072 give (1024 << 8) / 2048 = 128, a half
				// blend toward altHorizonCol.
				depthRatio = (segDepth - fogStart << 8) / (4096 - fogStart);
			} else {
				depthRatio = 0;
			}
			int fillColor = 0xbbbdc5;
			if (depthRatio > 0) {
				fillColor = blendColor(altHorizonCol, fillColor, depthRatio);
			}

			// Road surface: drawn as two triangles per segment
			if (segKind == 0 && segDepth > 10) {
				int leftX = stripScreenX[seg];
				int rightX = leftX + stripScreenWidth[seg];
				int y = stripScreenY[seg];

				int farLeft = stripX[seg] - roadHalfWidth;
				int farRight = stripX[seg] + roadHalfWidth;

				int thickness;
				// A zero sum would make the division on the next line throw, so it is forced to 1.
				if ((thickness = Graphics2.toInt(stripDirZ[seg] * 30) + stripZ[seg]) == 0) {
					thickness = 1;
				}

				// This is a fixed-point projection factor. Multiplying a world coordinate by it
				// and converting back with toInt gives a screen offset from GameConfig.roadCenterX or
				// horizonY.
				int parallaxRatio = Graphics2.toFixed(focalLength) / thickness;

				int projRowLeft = GameConfig.roadCenterX + Graphics2.toInt(farLeft * parallaxRatio);
				int projRowRight = GameConfig.roadCenterX + Graphics2.toInt(farRight * parallaxRatio);

				int projColBottom = horizonY - Graphics2.toInt(stripY[seg] * parallaxRatio);
				Graphics2.graphics.setColor(fillColor);
				// The two triangles share the corner (leftX, y) and together cover the quad
				// between the near edge and the projected far edge.
				Graphics2.graphics.fillTriangle(leftX, y, projRowLeft, projColBottom, projRowRight, projColBottom);
				Graphics2.graphics.fillTriangle(leftX, y, projRowRight, projColBottom, rightX, y);
			}

			// strips listed in faceTable for this segment kind, drawn towards the next segment
			for (int u = 0; u < 22; u++) {
				// Only rows of faceTable whose first column equals this segment's kind are drawn.
				// The loop bound of 22 is the number of rows it reads.
				if (faceTable[u][0] != segKind) continue;

				int faceX = faceTable[u][1];
				int faceZ = faceTable[u][2];
				int faceWidth = faceTable[u][3];
				// Column 3 feeds both the strip width and the lookahead distance.
				int faceLength = faceTable[u][3];
				int faceInset = faceTable[u][4];
				int faceBaseDepth = stripZ[seg];
				int faceBaseY = stripY[seg];
				int nextSeg = seg + 1;
				// Strips are interpolated toward segment seg + 1, so segment 3 draws none.
				if (nextSeg < 4) {
					int nearZ = faceBaseDepth + shiftFixed(Graphics2.toFixed(faceZ) / 1024, 12, 10);
					int midZ = faceBaseDepth + shiftFixed(Graphics2.toFixed(faceZ + faceLength) / 1024, 12, 10);
					int farZ = faceBaseDepth + shiftFixed(Graphics2.toFixed(faceZ + faceLength - faceInset) / 1024, 12, 10);
					// A zero depth sum here would divide by zero on the next lines, so the whole
					// strip is skipped.
					if (nearZ != 0 && midZ != 0 && farZ != 0) {
						int nearScale = Graphics2.toFixed(focalLength) / nearZ;
						int midScale = Graphics2.toFixed(focalLength) / midZ;
						int farScale = Graphics2.toFixed(focalLength) / farZ;
						// A projection factor of zero or below would flip or collapse the strip on
						// screen, so it is only drawn when all three are positive.
						if (nearScale > 0 && midScale > 0 && farScale > 0) {
							// The centre is interpolated linearly between this segment and the
							// next, by how far nearZ lies between their stripZ.
							int nearLeft = faceX + (stripX[nextSeg] - centerX) * (nearZ - faceBaseDepth) / (stripZ[nextSeg] - faceBaseDepth) + centerX;
							int nearRight = nearLeft + faceWidth;
							int midLeft = faceX + (stripX[nextSeg] - centerX) * (midZ - faceBaseDepth) / (stripZ[nextSeg] - faceBaseDepth) + centerX;
							int midRight = midLeft + faceWidth;
							int nearInnerLeft = nearLeft + faceInset;
							int nearInnerRight = nearRight - faceInset;
							int farLeftX = faceX + faceInset + (stripX[nextSeg] - centerX) * (farZ - faceBaseDepth) / (stripZ[nextSeg] - faceBaseDepth) + centerX;
							int farRightX = farLeftX + faceWidth - (faceInset << 1);
							int sxNearLeft = GameConfig.roadCenterX + Graphics2.toInt(nearLeft * nearScale);
							int sxNearRight = GameConfig.roadCenterX + Graphics2.toInt(nearRight * nearScale);
							int sxMidLeft = GameConfig.roadCenterX + Graphics2.toInt(midLeft * midScale);
							int sxMidRight = GameConfig.roadCenterX + Graphics2.toInt(midRight * midScale);
							int sxInnerLeft = GameConfig.roadCenterX + Graphics2.toInt(nearInnerLeft * nearScale);
							int sxInnerRight = GameConfig.roadCenterX + Graphics2.toInt(nearInnerRight * nearScale);
							int sxFarLeft = GameConfig.roadCenterX + Graphics2.toInt(farLeftX * farScale);
							int sxFarRight = GameConfig.roadCenterX + Graphics2.toInt(farRightX * farScale);
							int syNear = horizonY - Graphics2.toInt(faceBaseY * nearScale);
							int syMid = horizonY - Graphics2.toInt(faceBaseY * midScale);
							int syFar = horizonY - Graphics2.toInt(faceBaseY * farScale);
							Graphics2.setColor(fillColor);
							// The four triangles form the left and right walls of the strip, from
							// the near edge through the middle to the far edge. The line closes
							// the middle edge.
							Graphics2.fillTriangle(sxNearLeft, syNear, sxInnerLeft, syNear, sxMidLeft, syMid);
							Graphics2.fillTriangle(sxInnerRight, syNear, sxNearRight, syNear, sxMidRight, syMid);
							Graphics2.fillTriangle(sxInnerLeft, syNear, sxMidLeft, syMid, sxFarLeft, syFar);
							Graphics2.fillTriangle(sxInnerRight, syNear, sxFarRight, syFar, sxMidRight, syMid);
							Graphics2.drawLine(sxMidLeft, syMid, sxMidRight, syMid);
						}
					}
				}
			}

			for (int v = 0; v < edgeCount; v++) {
				short cellVal;
				// Each segment kind owns edgeCount consecutive cells in patternCells. A cell of 0
				// means empty and is skipped.
				if ((cellVal = patternCells[segKind * edgeCount + v]) != 0) {
					if (segDepth > 25) {
						// The top four bits select the cell type: 12288 is a command list and 4096
						// is a sprite. Bit 2048 mirrors horizontally, and the low byte picks the
						// command list.
						int cmdType = cellVal & 61440;
						if (cmdType == 12288 && seg <= 4) {
							int flipX = (cellVal & 2048) != 0 ? 1 : 0;
							int cmdList = cellVal & 255;
							int cmdColor = 0;
							// byteMap holds how many commands each list contains.
							for (int cmdIdx = 0; cmdIdx < byteMap[cmdList]; cmdIdx++) {
								short[] cmd;
								if ((cmd = commands[cmdList][cmdIdx])[0] == 0) {
									// colour command
									cmdColor = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
									if (depthRatio != 0) {
										cmdColor = blendColor(altHorizonCol, cmdColor, depthRatio);
									}
								} else if (cmd[0] == 1) {
									// rectangle
									int x1;
									int x2;
									// In the mirrored case x1 and x2 are computed leftward from
									// the centre, so left and right swap roles.
									if (flipX != 0) {
										x1 = centerX - cmd[1];
										x2 = x1 - cmd[3];
									} else {
										x2 = centerX + cmd[1];
										x1 = x2 + cmd[3];
									}
									int y1 = cmd[2] + segBaseY;
									int y2 = y1 + cmd[4];
									int left = GameConfig.roadCenterX + Graphics2.toInt(x2 * scaleF);
									int right = GameConfig.roadCenterX + Graphics2.toInt(x1 * scaleF);
									int top = horizonY - Graphics2.toInt(y2 * scaleF);
									int bottom = horizonY - Graphics2.toInt(y1 * scaleF);
									Graphics2.setColor(cmdColor);
									drawClipped(left, top, right - left, bottom - top);
								} else if (cmd[0] == 7) {
									// two-coloured triangle
									boolean flagFlip = flipX != 0;
									// The top two bits of each y field choose a segment offset for
									// that vertex, so one shape can span several segments. There
									// is no mask here, so a set sign bit in the short gives a
									// negative offset.
									int segOffset1 = (cmd[2] >> 14);
									int segOffset2 = (cmd[4] >> 14);
									int segOffset3 = (cmd[6] >> 14);
									int seg1 = seg + segOffset1;
									int seg2 = seg + segOffset2;
									int seg3 = seg + segOffset3;
									// The centre interpolation below reads index seg1 + 1 and so on, and
									// vertices past segment 3 are not drawn.
									if (seg1 >= 4 || seg2 >= 4 || seg3 >= 4) {
										continue;
									}
									int scale1 = stripScale[seg1];
									int scale2 = stripScale[seg2];
									int scale3 = stripScale[seg3];
									int centerX1 = stripX[seg1];
									int centerX2 = stripX[seg2];
									int centerX3 = stripX[seg3];
									int baseY1 = stripY[seg1];
									int baseY2 = stripY[seg2];
									int baseY3 = stripY[seg3];
									// When a segment's scale differs from stripRawScale, its centre
									// is moved proportionally toward the next segment's centre,
									// according to the depth recovered from scale / focalLength.
									if (scale1 != stripRawScale[seg1]) {
										int depth1 = Graphics2.toInt(scale1 / focalLength);
										centerX1 = stripX[seg1] + (stripX[seg1 + 1] - stripX[seg1]) * (depth1 - stripZ[seg1]) / (stripZ[seg1 + 1] - stripZ[seg1]);
									}
									if (scale2 != stripRawScale[seg2]) {
										int depth2 = Graphics2.toInt(scale2 / focalLength);
										centerX2 = stripX[seg2] + (stripX[seg2 + 1] - stripX[seg2]) * (depth2 - stripZ[seg2]) / (stripZ[seg2 + 1] - stripZ[seg2]);
									}
									if (scale3 != stripRawScale[seg3]) {
										int depth3 = Graphics2.toInt(scale3 / focalLength);
										centerX3 = stripX[seg3] + (stripX[seg3 + 1] - stripX[seg3]) * (depth3 - stripZ[seg3]) / (stripZ[seg3 + 1] - stripZ[seg3]);
									}
									// A zero scale is tested only after the interpolation, because
									// those divisions use focalLength and not the scale.
									if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
										continue;
									}
									// The low 13 bits are the vertical offset above the segment's
									// base row.
									int p1Row = baseY1 + (cmd[2] & 8191);
									int p2Row = baseY2 + (cmd[4] & 8191);
									int p3Row = baseY3 + (cmd[6] & 8191);
									int px1, px2, px3;
									if (flagFlip) {
										px1 = centerX1 - cmd[1];
										px2 = centerX2 - cmd[3];
										px3 = centerX3 - cmd[5];
									} else {
										px1 = centerX1 + cmd[1];
										px2 = centerX2 + cmd[3];
										px3 = centerX3 + cmd[5];
									}
									int sx1 = GameConfig.roadCenterX + Graphics2.toInt(px1 * scale1);
									int sx2 = GameConfig.roadCenterX + Graphics2.toInt(px2 * scale2);
									int sx3 = GameConfig.roadCenterX + Graphics2.toInt(px3 * scale3);
									int sy1 = horizonY - Graphics2.toInt(p1Row * scale1);
									int sy2 = horizonY - Graphics2.toInt(p2Row * scale2);
									int sy3 = horizonY - Graphics2.toInt(p3Row * scale3);
									int colA = cmd[9] + (cmd[8] << 8) + (cmd[7] << 16);
									int colB = cmd[12] + (cmd[11] << 8) + (cmd[10] << 16);
									// The triangle is split at one third and two thirds along both
									// edges from vertex 1. For example, with sx1 = 0 and sx2 = 30,
									// m1x is 10 and pm1x is 20. The tip and the far end use colA,
									// and the middle band uses colB.
									int pm1x = sx1 + 2 * (sx2 - sx1) / 3;
									int pm2x = sx1 + 2 * (sx3 - sx1) / 3;
									int pm1y = sy1 + 2 * (sy2 - sy1) / 3;
									int pm2y = sy1 + 2 * (sy3 - sy1) / 3;
									int m1x = sx1 + (sx2 - sx1) / 3;
									int m2x = sx1 + (sx3 - sx1) / 3;
									int m1y = sy1 + (sy2 - sy1) / 3;
									int m2y = sy1 + (sy3 - sy1) / 3;
									Graphics2.setColor(colA);
									Graphics2.fillTriangle(sx1, sy1, m1x, m1y, m2x, m2y);
									Graphics2.setColor(colB);
									Graphics2.fillTriangle(m1x, m1y, m2x, m2y, pm1x, pm1y);
									Graphics2.fillTriangle(m2x, m2y, pm1x, pm1y, pm2x, pm2y);
									Graphics2.setColor(colA);
									Graphics2.fillTriangle(pm1x, pm1y, sx2, sy2, sx3, sy3);
									Graphics2.fillTriangle(pm1x, pm1y, pm2x, pm2y, sx3, sy3);
								} else if (cmd[0] == 2) {
									// single-coloured triangle
									boolean flagFlipColor = flipX != 0;
									int segOffset1 = (cmd[2] >> 14);
									int segOffset2 = (cmd[4] >> 14);
									int segOffset3 = (cmd[6] >> 14);
									int seg1 = seg + segOffset1;
									int seg2 = seg + segOffset2;
									int seg3 = seg + segOffset3;
									if (seg1 >= 4 || seg2 >= 4 || seg3 >= 4) {
										continue;
									}
									int scale1 = stripScale[seg1];
									int scale2 = stripScale[seg2];
									int scale3 = stripScale[seg3];
									int centerX1 = stripX[seg1];
									int centerX2 = stripX[seg2];
									int centerX3 = stripX[seg3];
									int baseY1 = stripY[seg1];
									int baseY2 = stripY[seg2];
									int baseY3 = stripY[seg3];
									if (scale1 != stripRawScale[seg1]) {
										int depth1 = Graphics2.toInt(scale1 / focalLength);
										centerX1 = stripX[seg1] + (stripX[seg1 + 1] - stripX[seg1]) * (depth1 - stripZ[seg1]) / (stripZ[seg1 + 1] - stripZ[seg1]);
									}
									if (scale2 != stripRawScale[seg2]) {
										int depth2 = Graphics2.toInt(scale2 / focalLength);
										centerX2 = stripX[seg2] + (stripX[seg2 + 1] - stripX[seg2]) * (depth2 - stripZ[seg2]) / (stripZ[seg2 + 1] - stripZ[seg2]);
									}
									if (scale3 != stripRawScale[seg3]) {
										int depth3 = Graphics2.toInt(scale3 / focalLength);
										centerX3 = stripX[seg3] + (stripX[seg3 + 1] - stripX[seg3]) * (depth3 - stripZ[seg3]) / (stripZ[seg3 + 1] - stripZ[seg3]);
									}
									if (scale1 == 0 || scale2 == 0 || scale3 == 0) {
										continue;
									}
									int p1Row = baseY1 + (cmd[2] & 8191);
									int p2Row = baseY2 + (cmd[4] & 8191);
									int p3Row = baseY3 + (cmd[6] & 8191);
									int cx1, cx2, cx3;
									if (flagFlipColor) {
										cx1 = centerX1 - cmd[1];
										cx2 = centerX2 - cmd[3];
										cx3 = centerX3 - cmd[5];
									} else {
										cx1 = centerX1 + cmd[1];
										cx2 = centerX2 + cmd[3];
										cx3 = centerX3 + cmd[5];
									}
									int sx1 = GameConfig.roadCenterX + Graphics2.toInt(cx1 * scale1);
									int sx2 = GameConfig.roadCenterX + Graphics2.toInt(cx2 * scale2);
									int sx3 = GameConfig.roadCenterX + Graphics2.toInt(cx3 * scale3);
									int sy1 = horizonY - Graphics2.toInt(p1Row * scale1);
									int sy2 = horizonY - Graphics2.toInt(p2Row * scale2);
									int sy3 = horizonY - Graphics2.toInt(p3Row * scale3);
									Graphics2.setColor(cmdColor);
									Graphics2.fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
								} else if (cmd[0] == 3) {
									// line
									int segOffset1 = (cmd[2] >> 14);
									int segOffset2 = (cmd[4] >> 14);
									int seg1 = seg + segOffset1;
									int seg2 = seg + segOffset2;
									// Lines allow an index up to 4 and interpolate only below 3,
									// unlike the triangle commands.
									if (seg1 > 4 || seg2 > 4) {
										continue;
									}
									int scale1 = stripScale[seg1];
									int scale2 = stripScale[seg2];
									int centerX1 = stripX[seg1];
									int centerX2 = stripX[seg2];
									int baseY1 = stripY[seg1];
									int baseY2 = stripY[seg2];
									if (scale1 != stripRawScale[seg1] && seg1 < 3) {
										int depth1 = Graphics2.toInt(scale1 / focalLength);
										centerX1 = stripX[seg1] + (stripX[seg1 + 1] - stripX[seg1]) * (depth1 - stripZ[seg1]) / (stripZ[seg1 + 1] - stripZ[seg1]);
									}
									if (scale2 != stripRawScale[seg2] && seg2 < 3) {
										int depth2 = Graphics2.toInt(scale2 / focalLength);
										centerX2 = stripX[seg2] + (stripX[seg2 + 1] - stripX[seg2]) * (depth2 - stripZ[seg2]) / (stripZ[seg2 + 1] - stripZ[seg2]);
									}
									if (scale1 == 0 || scale2 == 0) {
										continue;
									}
									int p1Row = baseY1 + (cmd[2] & 8191);
									int p2Row = baseY2 + (cmd[4] & 8191);
									int line1x;
									int line2x;
									if (flipX != 0) {
										line1x = centerX1 - cmd[1];
										line2x = centerX2 - cmd[3];
									} else {
										line1x = centerX1 + cmd[1];
										line2x = centerX2 + cmd[3];
									}
									int screenX1 = GameConfig.roadCenterX + Graphics2.toInt(line1x * scale1);
									int screenX2 = GameConfig.roadCenterX + Graphics2.toInt(line2x * scale2);
									int screenY1 = horizonY - Graphics2.toInt(p1Row * scale1);
									int screenY2 = horizonY - Graphics2.toInt(p2Row * scale2);
									Graphics2.graphics.setColor(cmdColor);
									Graphics2.graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
								} else {
									if (cmd[0] == 5) {
										// selects texture, palette bank and mirroring for following textured quads
										quadTexture = cmd[1] & 255;
										int bankA = cmd[1] >> 8 & 3;
										int bankB = cmd[1] >> 10 & 3;
										quadMode = cmd[1] >> 12 & 15;
										// Two bank choices are packed into cmd[1], and bankMode
										// picks which of them applies.
										bank = bankMode == 1 ? bankB : bankA;
										continue;
									}
									if (cmd[0] != 6) {
										continue;
									}
									// cmd[9] is the share of the four segments, in percent, where
									// the quad is drawn. For example, 50 allows only seg 0 and 1,
									// because seg must be below 2.
									if (seg >= 4 * cmd[9] / 100) {
										continue;
									}
									// textured quad
									boolean flagFlip2 = (cellVal & 2048) != 0;
									// These fields are masked to two bits, so the offset is always
									// 0..3.
									int segOffset1 = (cmd[2] >> 14 & 3);
									int segOffset2 = (cmd[4] >> 14 & 3);
									int segOffset3 = (cmd[6] >> 14 & 3);
									int segOffset4 = (cmd[8] >> 14 & 3);
									int seg1 = seg + segOffset1;
									int seg2 = seg + segOffset2;
									int seg3 = seg + segOffset3;
									int seg4 = seg + segOffset4;
									if (seg1 >= 4 || seg2 >= 4 || seg3 >= 4 || seg4 >= 4) {
										continue;
									}
									int scale1 = stripScale[seg1];
									int scale2 = stripScale[seg2];
									int scale3 = stripScale[seg3];
									int scale4 = stripScale[seg4];
									if (scale1 == 0 || scale2 == 0 || scale3 == 0 || scale4 == 0) {
										continue;
									}
									// The low 14 bits hold a signed row. For example, 16383
									// becomes -1 and 8191 stays 8191.
									int p1Row = cmd[2] & 16383;
									if (p1Row > 8191) p1Row -= 16384;
									int p2Row = cmd[4] & 16383;
									if (p2Row > 8191) p2Row -= 16384;
									int p3Row = cmd[6] & 16383;
									if (p3Row > 8191) p3Row -= 16384;
									int p4Row = cmd[8] & 16383;
									if (p4Row > 8191) p4Row -= 16384;
									int p1x = cmd[1];
									int p2x = cmd[3];
									if (cmd[0] == 6) {
										// Mirroring, by either the cell flag or quadMode 1, swaps
										// the left and right corners and negates their x, so the
										// quad stays ordered left to right. The XOR swaps work
										// because each pair is two distinct variables.
										if (flagFlip2 || quadMode == 1) {
											int tw = p1x ^ p2x;
											p2x = p2x ^ tw;
											p1x = tw ^ p2x;
											p1x = -p1x;
											p2x = -p2x;

											tw = p1Row ^ p2Row;
											p2Row = p2Row ^ tw;
											p1Row = tw ^ p2Row;

											tw = p3Row ^ p4Row;
											p4Row = p4Row ^ tw;
											p3Row = tw ^ p4Row;

											tw = scale1 ^ scale2;
											scale2 = scale2 ^ tw;
											scale1 = tw ^ scale2;

											tw = scale3 ^ scale4;
											scale4 = scale4 ^ tw;
											scale3 = tw ^ scale4;

											tw = seg1 ^ seg2;
											seg2 = seg2 ^ tw;
											seg1 = tw ^ seg2;

											tw = seg3 ^ seg4;
											seg4 = seg4 ^ tw;
											seg3 = tw ^ seg4;
										}
									}

									int colW1 = p1x + stripX[seg1];
									int colW2 = p2x + stripX[seg2];
									int rowW1 = p1Row + stripY[seg1];
									int rowW2 = p2Row + stripY[seg2];
									int rowW3 = p3Row + stripY[seg3];
									int rowW4 = p4Row + stripY[seg4];
									int sx1 = GameConfig.roadCenterX + Graphics2.toInt(colW1 * scale1);
									int sx2 = GameConfig.roadCenterX + Graphics2.toInt(colW2 * scale2);
									int sy1 = horizonY - Graphics2.toInt(rowW1 * scale1);
									int sy2 = horizonY - Graphics2.toInt(rowW2 * scale2);
									int sy3 = horizonY - Graphics2.toInt(rowW3 * scale3);
									int sy4 = horizonY - Graphics2.toInt(rowW4 * scale4);
									int paletteBank = bank;
									int mode = quadMode == 1 ? 1 : 0;
									// Quad textures start at entry 40 of the shared page tables.
									int textIdx = quadTexture + 40;
									int clipR = Graphics2.getClipRight();
									int clipB = Graphics2.getClipBottom();
									int maxY = Graphics2.largerOf(sy3, sy4);
									int minY = Graphics2.smallerOf(sy1, sy2);
									int displayW = sx2 - sx1;
									// The height is clipped to the rows 0..clipB, and the pixel
									// buffer starts at the clipped top.
									int displayH = (maxY > clipB ? clipB : maxY) - (minY < 0 ? 0 : minY);
									// Empty, inverted or fully off-screen quads are skipped before
									// any buffer work.
									if (displayW <= 0 || displayH <= 0 || sx1 >= clipR || sx2 < 0) {
										continue;
									}
									int colStart = sx1;
									int colEnd = sx2;
									int[] paletteLine =
											useAltPalette[textIdx] ?
													cachedAltFrames[decodeBuffer[textIdx]][paletteBank] :
													cachedFrames[decodeBuffer[textIdx]][paletteBank];
									byte[] tex = pageBytes[textIdx];
									short texWidth = shortTables[textIdx][0];
									short texHeight = shortTables[textIdx][1];
									int topFixed = Graphics2.toFixed(sy1);
									int bottomFixed = Graphics2.toFixed(sy4);
									// The top and bottom edges are stepped linearly per column in
									// fixed point. Texture u is stepped the same way, across
									// texWidth texels.
									int topSlope = Graphics2.toFixed(sy2 - sy1) / displayW;
									int bottomSlope = Graphics2.toFixed(sy3 - sy4) / displayW;
									int uStep = Graphics2.toFixed(texWidth) / displayW;
									int uInit = 0;
									int uStart = 0;
									// Mode 1 reads the texture right to left, starting from its
									// last column.
									if ((mode & 1) != 0) {
										uInit = texWidth - 1;
										uStart = Graphics2.toFixed(texWidth - 1);
										uStep = -uStep;
									}
									// clip against the left and right screen edges
									if (sx1 < 0) {
										// This advances the edges and u by the number of columns
										// cut off at the left, so the visible part keeps the same
										// mapping.
										topFixed -= topSlope * sx1;
										bottomFixed -= bottomSlope * sx1;
										uInit = Graphics2.toInt(uStart -= uStep * sx1);
										colStart = 0;
										displayW = sx2;
									}
									if (sx2 > clipR) {
										colEnd = clipR;
										displayW = clipR - colStart;
									}
									// Quads of 57600 or more pixels are not drawn. pixelBuf is
									// indexed up to displayW * displayH, so scratchBuffer must
									// hold that many entries.
									if (displayW * displayH >= 57600) {
										continue;
									}
									int[] pixelBuf = scratchBuffer;
									for (int idx = displayW * displayH - 1; idx >= 0; idx--) {
										pixelBuf[idx] = 0;
									}
									int texHFixed = Graphics2.toFixed(texHeight);
									// fill column by column, stepping through the texture
									for (int col = colStart; col < colEnd; col++) {
										int top = Graphics2.toInt(topFixed);
										int bottom = Graphics2.toInt(bottomFixed);
										int vFixed = 0;
										// A column of zero height would divide by zero in vStep.
										// It also ends the whole quad, not just this column.
										if (bottom - top == 0) {
											break;
										}
										int vStep = texHFixed / (bottom - top);
										// u is clamped because fixed-point drift can step one
										// texel outside the texture.
										if (uInit >= texWidth) {
											uInit = texWidth - 1;
										} else if (uInit < 0) {
											uInit = 0;
										}
										if (top < 0) {
											// Rows above the screen are skipped by advancing v as
											// if they had been drawn.
											vFixed = 0 - top * vStep;
											top = 0;
										}
										int pixel = col - colStart + (top - (minY < 0 ? 0 : minY)) * displayW;
										int rowEnd = Graphics2.smallerOf(bottom, clipB);
										for (int row = top; row < rowEnd; row++) {
											int texRow;
											// v is clamped to the last texture row, for the same
											// drift reason as u.
											if ((texRow = Graphics2.toInt(vFixed)) >= texHeight) {
												vFixed = Graphics2.toFixed(texRow = texHeight - 1);
											}
											// Texels are unsigned palette indices, hence the &
											// 255.
											pixelBuf[pixel] = paletteLine[tex[uInit + texRow * texWidth] & 255];
											vFixed += vStep;
											pixel += displayW;
										}
										topFixed += topSlope;
										bottomFixed += bottomSlope;
										uInit = Graphics2.toInt(uStart += uStep);
									}
									if (displayW > 0) {
										// Entries left at zero carry zero alpha, so with alpha
										// processing on they leave the background visible around
										// the quad.
										Graphics2.drawRGB(Graphics2.graphics, pixelBuf, 0, displayW, colStart, minY < 0 ? 0 : minY, displayW, displayH, true);
									}
								}
							}
						}
					}
					// A sprite cell places entry envIndex of envTypes and envValues at the segment
					// centre. Its size scales inversely with segDepth, which was checked non-zero
					// just above.
					if ((cellVal & 61440) == 4096 && segDepth != 0) {
						int mirror = (cellVal & 2048) != 0 ? 1 : 0;
						int envIndex = cellVal & 2047;
						short envX = envValues[envIndex];
						int envType = envTypes[envIndex] & 255;
						int xWorld = envX + centerX;
						int yWorld = rowOffsets[envType] + segBaseY;
						// The size is toFixed(cameraDistance) / segDepth doubled. Sprite ids start at
						// 96.
						renderSpriteFrame(true, envType + 96, Graphics2.toFixed(cameraDistance) / segDepth << 1,
								GameConfig.roadCenterX + Graphics2.toInt(xWorld * scaleF), horizonY - Graphics2.toInt(yWorld * scaleF),
								mirror != 0 ? 1 : 0, 0);
					}
				}
			}

			if (seg <= 4) {
				Racer[] segRacers = stripRacers[seg];
				short racerCount = stripRacerCount[seg];
				// Every racer is advanced once per segment group. first ends up as the last racer
				// with place 1 that was met, and second as the one before it.
				for (int w = 0; w < racerCount; w++) {
					segRacers[w].drawCar();
					if (segRacers[w].place == 1) {
						second = first;
						first = segRacers[w];
					}
				}
			}
		}

		// finish runs after all segments are drawn, second before first, and only outside
		// autoPlay.
		if (!autoPlay) {
			if (second != null) {
				second.drawMarker();
			}
			if (first != null) {
				first.drawMarker();
			}
		}

		// The autoPlay overlay is drawn last, on top of the scene.
		if (autoPlay) {
			// The 320x40 band at y 200 is cleared for every screen except index 11.
			if (currentIndex != 11) {
				Graphics2.graphics.setColor(0x4f585e);
				Graphics2.graphics.fillRect(0, 200, 320, 40);
			}
			for (int t = 0; t < 8; t++) {
				int anim = animFrames[t];
				int frameIdx = GameConfig.laneFrames[cameraIndex][t][anim];
				int flag = GameConfig.frameInfo[frameIdx][4];
				// Frame flag 0 uses the value directly. Otherwise the value is mirrored against
				// its target.
				int frameInAnim = flag == 0 ? animValues[t] : animTargets[t] - animValues[t];
				int animShift = 0;
				// In player state 11 the frame index is shifted by 12.
				if (player.state == 11) {
					animShift = 12;
				}
				int animId = GameConfig.frameInfo[frameIdx][0];
				sprites[63].frames.draw(Graphics2.graphics, animId + animShift, frameInAnim, player.posX - 77, player.posY, 0);
				if (t == 3) {
					if (cmdArg >= 0) {
						Racer.cmdIcon.draw(Graphics2.graphics, cmdArg, player.posX, player.posY);
					}
					Racer.stateIcon.draw(Graphics2.graphics, cmdState, player.posX, player.posY);
				}
			}
			// markers holds records of four ints: x, y, type and frame offset. The x is shifted
			// right by 40.
			for (int record = 0; record < GameConfig.pitKeyMarks.length; record += 4) {
				int markerX = GameConfig.pitKeyMarks[record] + 40;
				int markerY = GameConfig.pitKeyMarks[record + 1];
				int mkType = GameConfig.pitKeyMarks[record + 2];
				int frameOffset = GameConfig.pitKeyMarks[record + 3];
				int extraFrame = -1;
				Sprite spr1 = sprites[32];
				Sprite spr2;
				(spr2 = sprites[33]).frames.setPalette(0);
				spr1.frames.setPalette(2);
				if (mkType == 1) {
					if (pitKeyBlink) {
						spr2.frames.setPalette(1);
						spr1.frames.setPalette(4);
					}
					extraFrame = -1;
				} else if (mkType == 2) {
					spr2.frames.setPalette(0);
					extraFrame = 1;
				} else if (mkType == 3) {
					spr2.frames.setPalette(1);
					extraFrame = 2;
				} else if (frameOffset == 0) {
					spr2.frames.setPalette(0);
				}
				spr2.draw(Graphics2.graphics, 0, markerX, markerY);
				// Types 2 and 3 draw a second layout frame at a fixed offset. Other types draw
				// spr1 with the record's frame offset.
				if (extraFrame != -1) {
					spr2.frames.setPalette(0);
					spr2.frames.paint(Graphics2.graphics, extraFrame, markerX, markerY, 0);
				} else {
					spr1.draw(Graphics2.graphics, frameOffset + 0, markerX, markerY);
				}
			}
		}
	}

	private static boolean stateFlag;
	private static boolean laneMarkingsEnabled = true;
	private static boolean toggleFlag;
	private static byte[] resourceBytes;
	static boolean effectsDisabled;
	private static int[] indexTable;
	private static int[] valueTable;
	private static int cameraHeading;
	private static int cameraPitch;
	private static int cameraX;
	private static int fogColor;
	private static int sideFogColor;
	private static int speedLineTopColor;
	private static int speedLineBottomColor;
	private static int particleColor;
	private static int waypointIndex;
	private static int markStep;
	private static int markShift;
	private static int markBlendStep;
	private static int markBlend;
	private static int[] borderWidths;
	private static int[][] borderColors;
	private static byte[] borderSides;
	static int[] roadPalette;
	static int[] segmentPaletteIndex;
	private static int[] stripHeading;
	private static int mountainYOffset;
	private static int mountainX;
	private static int mountainY;
	private static int skyX;
	private static int skyY;
	private static int skyColor;
	private static int[][] speedLines = new int[6][2];
	private static int speedLineShift = 0;
	private static int viewTop = 0;
	private static int viewLeft = 0;
	private static boolean skyReady = false;
	private static int viewScrollX; // the road view's horizontal offset (the help text's scroll is textScrollY)
	private static int topBandHeight;
	private static int[] workBuffer;

	// Projects the road strips ahead of the camera, draws the sky, mountains, road and borders,
	// queues the visible racers and draws the speed effects.
	private static void renderRoad()
	{
		cameraHeading = cameraAngle + (90 << 12);
		cameraPitch = phaseIndex - (90 << 12);
		int endX = 0;
		int endZ = 0;
		int endY = 0;
		int segment = cameraSegment;
		int waypoint = waypointIndex;
		int heading = cameraHeading;
		int pitch = segmentPitches[segment] - cameraPitch;
		int x = -curCurve;
		int z = -segmentOffset;
		int startY = -cameraHeight;
		int climb = Graphics2.toInt(player.segmentProgress * Graphics2.cos(pitch));
		if(player.segment != cameraSegment)
		{
			climb += Graphics2.toInt(Graphics2.cos(segmentPitches[cameraSegment] - cameraPitch) << 10);
		}
		int y = startY - climb;
		int roadWidth = roadHalfWidth << 1;
		int dirZ = 0;
		int strip;
		for(strip = 0; strip < 4; strip++)
		{
			stripRacerCount[strip] = 0;
			int dirX = -Graphics2.cos(heading);
			stripHeading[strip] = heading;
			dirZ = Graphics2.sin(pitch);
			int dirY = Graphics2.cos(pitch);
			stripSegment[strip] = segment;
			stripWaypoint[strip] = waypoint;
			stripX[strip] = x;
			stripZ[strip] = z;
			stripY[strip] = y;
			stripDirX[strip] = dirX;
			stripDirZ[strip] = dirZ;
			stripDirY[strip] = dirY;
			int nearX = x - roadHalfWidth;
			int nearZ = z;
			int nearY = y;
			x += shiftFixed(dirX, 12, 10);
			z += shiftFixed(dirZ, 12, 10);
			y += shiftFixed(dirY, 12, 10);
			endX = x - roadHalfWidth;
			endZ = z;
			endY = y;
			stripScreenWidth[strip] = 0;
			stripScale[strip] = 0;
			if(endZ >= 200)
			{
				// clip the near edge to the projection plane
				if(nearZ < 200)
				{
					// Linear interpolation along the strip to the point where z equals 200. For
					// example, near z 100 and end z 300 give a factor of (200-100)/(300-100) = 1/2
					// of the way from near to end. The divisor is never zero, because endZ >= 200
					// > nearZ here.
					nearX = (endX - nearX) * (200 - nearZ) / (endZ - nearZ) + nearX;
					nearY = (endY - nearY) * (200 - nearZ) / (endZ - nearZ) + nearY;
					nearZ = 200;
				}
				int projection = Graphics2.toFixed(focalLength) / nearZ;
				int screenY = horizonY - Graphics2.toInt(nearY * projection);
				int screenX = GameConfig.roadCenterX + Graphics2.toInt(nearX * projection);
				int screenWidth;
				// Strips narrower than 50 pixels are widened around their centre. The value 50 is
				// also the zoom floor used when choosing road line images below, so the image
				// index stays non-negative.
				if((screenWidth = Graphics2.toInt(roadWidth * projection)) < 50)
				{
					screenX += screenWidth - 50 >> 1;
					screenWidth = 50;
				} else
				if(screenWidth > 1800)
				{
					int excess = screenWidth - 1800;
					// An over-wide strip is clamped to 1800 pixels. Half of the excess re-centres
					// the strip, and the cameraX share keeps the visible part aligned with the
					// camera's lateral position.
					screenX += (excess >> 1) + excess * curCurve / (roadHalfWidth << 1);
					screenWidth = 1800;
				}
				stripScreenX[strip] = screenX;
				stripScreenY[strip] = screenY;
				stripScreenWidth[strip] = screenWidth;
			}
			if(endZ >= 10)
			{
				int depth;
				// The depth is the strip's start z, because z has already been stepped forward. A
				// zero depth becomes 1 so the division cannot fault.
				if((depth = z - shiftFixed(dirZ, 12, 10)) == 0)
				{
					depth = 1;
				}
				// The raw scale keeps the unclamped depth (sign removed). The scale stored below
				// clamps the depth to at least 10, so near strips cannot blow up the scale.
				stripRawScale[strip] = Math.abs(Graphics2.toFixed(focalLength) / depth);
				if(depth < 10)
				{
					depth = 10;
				}
				int scale = Graphics2.toFixed(focalLength) / depth;
				stripScale[strip] = scale;
			}
			segment++;
			if(segment >= segmentCount)
			{
				segment = 0;
			}
			int currentWaypoint = waypoint;
			int nextWaypoint = (waypoint + 1) % waypoints.length;
			// A waypoint advances only if its start segment lies in the window from this strip's
			// segment to the last of the four strips, computed modulo segmentCount so the window
			// wraps past the end of the track.
			if(withinRange(waypoints[nextWaypoint][0], (stripSegment[0] + 4 - 1) % segmentCount))
			{
				stripNextWaypoint[strip] = nextWaypoint;
			} else
			{
				stripNextWaypoint[strip] = currentWaypoint;
			}
			// The mark waypoint for the next strip is one step ahead unless that waypoint's start
			// segment is out of range of the new segment, in which case the current one is kept.
			waypoint = (currentWaypoint + 1) % waypoints.length;
			if(!withinRange(waypoints[waypoint][0], segment))
			{
				waypoint = currentWaypoint;
			}
			heading += segmentCurves[segment];
			pitch = segmentPitches[segment] - cameraPitch;
		}
		// The loop leaves strip at 4. Slot 4 is the far end of the last strip, and it is projected
		// only when it lies at least 10 deep and the road is heading away.
		stripScreenWidth[strip] = 0;
		stripScale[strip] = 0;
		if(endZ >= 10 && dirZ > 0)
		{
			int projection = Graphics2.toFixed(focalLength) / endZ;
			int screenY = horizonY - Graphics2.toInt(endY * projection);
			int screenX = GameConfig.roadCenterX + Graphics2.toInt(endX * projection);
			int screenWidth = Graphics2.toInt(roadWidth * projection);
			stripX[strip] = x;
			stripZ[strip] = z;
			stripY[strip] = y;
			if(screenWidth < 50)
			{
				screenX += screenWidth - 50 >> 1;
				screenWidth = 50;
			}
			stripScreenX[strip] = screenX;
			stripScreenY[strip] = screenY;
			stripScreenWidth[strip] = screenWidth;
			stripScale[strip] = projection;
		}
		int angle;
		// The mountain offset follows the camera angle, plus the part of the player's segment
		// curve already covered (offset is in 1/1024 of a segment, hence >> 10), minus twice the
		// steering angle; the modulo keeps it inside one mountain width, but a negative angle
		// product can leave it negative.
		mountainX = Graphics2.toDegrees(angle = baseAngle + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (angleOffset << 1)) * widthPerDegree % mountainWidth;
		int weightedPitch = 0;
		int weightTotal = 0;
		int mountainScale = Graphics2.toFixed(mountainHeight);
		// nearer segments weigh more in the mountain lift
		for(int back = 0; back < 4; back++)
		{
			// Weights run 1 to 4 for back = 0..3, so the total is always 10 and the division below
			// never sees zero.
			weightedPitch += Graphics2.fixMul(Graphics2.cos(segmentPitches[(cameraSegment + 4 - back) % segmentCount]), mountainScale) * (back + 1);
			weightTotal += back + 1;
		}
		int pitchLift = Graphics2.toInt(weightedPitch / weightTotal);
		int previousMountainY = mountainY;
		// The mountains sit on the horizon row of the farthest strip (index 4), raised by the
		// weighted pitch lift.
		mountainY = stripScreenY[4] - mountainHeight - pitchLift + mountainYOffset;
		// The sky tile start is pulled back to zero or below so the tiling loop below always
		// covers the left edge; a value already at or below zero is left unchanged.
		if((skyX = Graphics2.toInt(Graphics2.fixMul(angle << 1, skyScrollFactor))) > 0)
		{
			while(skyX > 0)
			{
				skyX -= skyTileWidth;
			}
		}
		// The sky moves by the same vertical step as the mountains, so both layers stay locked
		// together when the road pitches.
		skyY += mountainY - previousMountainY;
		if(!skyReady)
		{
			skyReady = true;
		}
		// stripClipWidth[4] comes from the previous frame's road pass, which sets it at the end.
		// The backdrop is therefore clipped to last frame's road area.
		if(stripClipWidth[4] > 0)
		{
			if(topBandHeight > 0)
			{
				Graphics2.setColor(skyColor);
				drawClipped(viewLeft - viewScrollX, viewTop - topBandHeight, viewWidth, topBandHeight);
			}
			clipRectBy(stripClipLeft[4], viewTop, stripClipWidth[4], viewHeight);
			int skyBandHeight = skyHeight;
			int skyBottom = skyY + skyBandHeight;
			int mountainBottom = mountainY + mountainHeight;
			// The sky and mountain bands are cut off at the far horizon, so they never paint over
			// the road.
			if(skyBottom > stripScreenY[4])
			{
				skyBottom = stripScreenY[4];
			}
			if(mountainBottom > stripScreenY[4])
			{
				mountainBottom = stripScreenY[4];
			}
			if(skyY > viewTop)
			{
				Graphics2.setColor(skyColor);
				drawClipped(0 - viewScrollX, viewTop, viewWidth, Math.min(skyY, stripScreenY[4]) - viewTop);
			}
			if(skyBottom < stripScreenY[4])
			{
				Graphics2.setColor(skyColor);
				drawClipped(0 - viewScrollX, skyBottom, viewWidth, stripScreenY[4] - skyBottom);
			}
			for(int tileX = skyX; tileX < screenWidth; tileX += skyTileWidth)
			{
				sprites[skyLayer].frames.setPalette(trackFrame);
				sprites[skyLayer].frames.paint(Graphics2.graphics, 0, tileX, skyY, 0);
			}
			sprites[mountainLayer].frames.setPalette(trackFrame);
			sprites[mountainLayer].frames.paint(Graphics2.graphics, mountainFrame, mountainX, mountainY, 0);
			// repeat the mountains so the wrap-around gap is covered
			if(mountainX > 0)
			{
				sprites[mountainLayer].frames.paint(Graphics2.graphics, mountainFrame, mountainX - mountainWidth, mountainY, 0);
			} else
			if(mountainX + mountainWidth < screenWidth)
			{
				sprites[mountainLayer].frames.paint(Graphics2.graphics, mountainFrame, mountainX + mountainWidth, mountainY, 0);
			}
			if(mountainBottom < stripScreenY[4])
			{
				Graphics2.setColor(fogColor);
				drawClipped(0 - viewScrollX, mountainBottom, viewWidth, stripScreenY[4] - mountainBottom + 1);
			}
		}
		int leftEdgeX = 0;
		int rightEdgeX = 0;
		int borderStarted = 0;
		int drawLeftBorder = 0;
		int drawRightBorder = 0;
		int roadSegment = cameraSegment;
		GameScreen.clipTop = clipBottomMax;
		int clipTop = clipBottomMax;
		int clipLeft = viewLeft - viewScrollX;
		int clipWidth = viewWidth;
		int clipRight = clipLeft + clipWidth;
		int stepX = markStep;
		int shiftX = markShift;
		int blendStep = markBlendStep;
		int blend = markBlend;
		int markWaypoint = waypointIndex;
		for(int index = 0; index < 4; index++)
		{
			// With lane markings off, or at difficulty 2, the mark waypoint, shift and blend are
			// never advanced.
			if(laneMarkingsEnabled && difficulty != 2)
			{
				int nextWaypoint = (markWaypoint + 1) % waypoints.length;
				if(withinRange(waypoints[nextWaypoint][0], stripSegment[index]))
				{
					markWaypoint = nextWaypoint;
					int followingWaypoint = (nextWaypoint + 1) % waypoints.length;
					stepX = waypointStepX(markWaypoint, followingWaypoint);
					shiftX = 0;
					blendStep = waypointStepY(markWaypoint, followingWaypoint);
					blend = 0;
				} else
				if(index != 0)
				{
					// The first strip keeps the stored markShift and markBlend values; each later
					// strip adds one step.
					shiftX += stepX;
					blend += blendStep;
				}
			}
			int leftBorderDrawn = 0;
			int rightBorderDrawn = 0;
			// A strip is drawn only when both its near edge and its far edge were projected.
			// Otherwise only the segment counter moves on.
			if(stripScreenWidth[index] != 0 && stripScreenWidth[index + 1] != 0)
			{
				stripClipTop[index] = clipTop;
				stripClipLeft[index] = clipLeft;
				stripClipWidth[index] = clipWidth;
				int bottomX = stripScreenX[index];
				int bottomY = stripScreenY[index];
				int bottomWidth = stripScreenWidth[index];
				int topX = stripScreenX[index + 1];
				int topY = stripScreenY[index + 1];
				int topWidth = stripScreenWidth[index + 1];
				int nearLeft = bottomX;
				int farLeft = topX;
				int nearWidth = bottomWidth;
				int farWidth = topWidth;
				if(bottomY >= viewTop && topY <= clipBottomMax)
				{
					int depth;
					int fog;
					// fog factor from 0 to 256 beyond the fog start depth
					if((depth = stripZ[index]) > fogStart)
					{
						// The fog factor rises from 0 at fogStart to 256 at depth 4096. For
						// example, with fogStart 2048, a depth of 3072 gives (1024 << 8) / 2048 =
						// 128, which is half fog.
						fog = (depth - fogStart << 8) / (4096 - fogStart);
					} else
					{
						fog = 0;
					}
					// A strip whose near edge lies above its far edge faces away from the camera.
					// It is not filled; it only lowers the clip top.
					if(bottomY < topY)
					{
						if(bottomY < clipTop)
						{
							clipTop = bottomY + 1;
						}
						stripClipTop[index] = clipTop;
					} else
					if(bottomY >= topY)
					{
						int lineY = bottomY;
						// Drawing starts just above the lowest row already covered by nearer
						// strips, so a farther strip never overdraws a nearer one.
						if(bottomY >= GameScreen.clipTop)
						{
							lineY = GameScreen.clipTop - 1;
						} else
						if(lineY >= clipBottomMax)
						{
							lineY = clipBottomMax - 1;
						}
						if(topY < viewTop)
						{
							topY = viewTop;
						}
						if(lineY >= topY && stripClipWidth[index] > 0)
						{
							// Alternating segments take entry 0 or entry 1 of the segment's
							// four-colour palette block, which gives the stripes.
							int roadColor = (roadSegment & 1) == 0 ? roadPalette[segmentPaletteIndex[roadSegment] << 2] : roadPalette[(segmentPaletteIndex[roadSegment] << 2) + 1];
							int foggedRoadColor = blendColor(fogColor, roadColor, fog);
							// Borders are drawn only when the two top flag bits equal 01.
							if((segmentFlags[roadSegment] & 0xc0) == 64)
							{
								int borderType = segmentFlags[roadSegment] & 0xf;
								int borderColor;
								// A colour whose low 24 bits are 0xFF00FF marks a border with no
								// edge colour. It is neither fogged nor painted as an edge.
								if(((borderColor = borderColors[borderType][roadSegment & 1]) & 0xffffff) != 16711935)
								{
									borderColor = blendColor(sideFogColor, borderColor, fog);
								}
								int borderWidth = borderWidths[borderType];
								int topScale = stripScale[index + 1];
								// The starting border edge is computed only for the first bordered
								// strip. Later strips continue from the previous far edge until a
								// segment with flag 0x20 resets borderStarted.
								if(borderStarted == 0)
								{
									drawLeftBorder = 0;
									drawRightBorder = 0;
									byte sides = borderSides[borderType];
									int bottomBorder = Graphics2.toInt(borderWidth * stripScale[index]);
									if((sides & 1) != 0)
									{
										leftEdgeX = nearLeft - bottomBorder;
										drawLeftBorder = 1;
									}
									if((sides & 2) != 0)
									{
										rightEdgeX = nearLeft + nearWidth + bottomBorder;
										drawRightBorder = 1;
									}
									borderStarted = 1;
								}
								int topBorder = Graphics2.toInt(borderWidth * topScale);
								int leftLimit = 0;
								if(drawLeftBorder != 0)
								{
									int previousEdge = leftEdgeX;
									int newEdge;
									leftEdgeX = newEdge = farLeft - topBorder - 1;
									int edgeColor = borderColor;
									int fillColor = foggedRoadColor;
									int limit = clipLeft;
									int spanTop = topY;
									int spanBottom = bottomY;
									int roadTopX = farLeft + 8;
									int roadBottomX = nearLeft + 8;
									int topEdge = newEdge;
									int bottomEdge = previousEdge;
									int cutY = spanBottom;
									int rectX;
									int triY;
									int outerX;
									if(topEdge > bottomEdge)
									{
										if(bottomEdge < limit)
										{
											// When the edge crosses the clip limit, cutY is the
											// interpolated row where it meets the limit. Below
											// that row the border area is a rectangle; above it, a
											// triangle.
											cutY = spanTop + (spanBottom - spanTop) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
											bottomEdge = limit;
										}
										cutY--;
										rectX = bottomEdge;
										triY = cutY;
										outerX = topEdge;
									} else
									{
										if(topEdge < limit)
										{
											topEdge = limit;
										}
										rectX = topEdge;
										triY = spanTop;
										outerX = bottomEdge;
									}
									int roadEdge;
									if((roadEdge = Math.max(roadBottomX, roadTopX)) > limit)
									{
										if((edgeColor & 0xffffff) != 16711935)
										{
											Graphics2.graphics.setColor(edgeColor);
											if(outerX > limit)
											{
												drawClipped(limit, spanTop, outerX - limit, spanBottom - spanTop);
											}
										}
										Graphics2.graphics.setColor(fillColor);
										if(outerX > limit)
										{
											Graphics2.graphics.fillTriangle(outerX, cutY, topEdge, spanTop, bottomEdge, triY);
											if(cutY != spanBottom)
											{
												drawClipped(rectX, cutY, outerX - rectX, spanBottom - cutY);
											}
										}
										if(roadEdge > outerX)
										{
											drawClipped(outerX, spanTop, roadEdge - outerX, spanBottom - spanTop);
										}
									}
									leftBorderDrawn = 1;
									// The right-side fill below never starts left of the left road
									// edge.
									leftLimit = Math.max(nearLeft, farLeft);
								}
								if(drawRightBorder != 0)
								{
									int previousEdge = rightEdgeX;
									int newEdge;
									rightEdgeX = newEdge = farLeft + farWidth + topBorder;
									int edgeColor = borderColor;
									int fillColor = foggedRoadColor;
									int limit = clipRight;
									int innerLimit = leftLimit;
									int spanTop = topY;
									int spanBottom = bottomY;
									int roadTopX = farLeft + farWidth - 8;
									int roadBottomX = nearLeft + nearWidth - 8;
									int topEdge = newEdge;
									int bottomEdge = previousEdge;
									int cutY = spanBottom;
									int rectX;
									int outerX;
									int triY;
									if(topEdge < bottomEdge)
									{
										if(bottomEdge > limit)
										{
											cutY = spanTop + (spanBottom - spanTop) * (limit - topEdge) / (bottomEdge - topEdge) + 1;
											bottomEdge = limit;
										}
										cutY--;
										rectX = bottomEdge;
										outerX = topEdge;
										triY = cutY;
									} else
									{
										if(topEdge > limit)
										{
											topEdge = limit;
										}
										rectX = topEdge;
										outerX = bottomEdge;
										triY = spanTop;
									}
									int roadEdge;
									if((roadEdge = Math.min(roadBottomX, roadTopX)) < limit)
									{
										if((edgeColor & 0xffffff) != 16711935)
										{
											Graphics2.graphics.setColor(edgeColor);
											if(outerX < limit)
											{
												drawClipped(outerX, spanTop, limit - outerX, spanBottom - spanTop);
											}
										}
										Graphics2.graphics.setColor(fillColor);
										if(outerX < limit)
										{
											Graphics2.graphics.fillTriangle(outerX, cutY, topEdge, spanTop, bottomEdge, triY);
											if(cutY != spanBottom)
											{
												// This mirrors the left-side rectangle. The width is
												// measured from outerX rather than from rectX.
												drawClipped(topEdge, cutY, rectX - outerX, spanBottom - cutY);
											}
										}
										if(roadEdge < outerX)
										{
											if(roadEdge < innerLimit)
											{
												roadEdge = innerLimit;
											}
											drawClipped(roadEdge, spanTop, outerX - roadEdge, spanBottom - spanTop);
										}
									}
									rightBorderDrawn = 1;
								}
							}
							int shoulderColor = foggedRoadColor;
							int shoulderRight = clipRight;
							int shoulderLeft = clipLeft;
							int shoulderTop = topY;
							int shoulderBottom = bottomY;
							int shoulderTopWidth = farWidth;
							int shoulderBottomWidth = nearWidth;
							int shoulderTopX = farLeft;
							int shoulderBottomX = nearLeft;
							int rightHandled = rightBorderDrawn;
							int leftHandled = leftBorderDrawn;
							// without a border the roadside is filled up to the road edge
							if(leftHandled == 0)
							{
								int edge = Math.min(Math.max(shoulderBottomX, shoulderTopX) + 8, shoulderRight);
								if(shoulderLeft < edge)
								{
									Graphics2.graphics.setColor(shoulderColor);
									drawClipped(shoulderLeft, shoulderTop, edge - shoulderLeft, shoulderBottom - shoulderTop);
								}
							}
							if(rightHandled == 0)
							{
								int edge = Math.max(Math.min(shoulderBottomX + shoulderBottomWidth, shoulderTopX + shoulderTopWidth) - 8, shoulderLeft);
								if(shoulderRight > edge)
								{
									Graphics2.graphics.setColor(shoulderColor);
									drawClipped(edge, shoulderTop, shoulderRight - edge, shoulderBottom - shoulderTop);
								}
							}
							// X and width are stepped per scanline in 16.16 fixed point. The
							// divisor is topY - bottomY - 1; because bottomY >= topY here, it is
							// never zero.
							int xStep = (topX - bottomX << 16) / (topY - bottomY - 1);
							int widthStep = (topWidth - bottomWidth << 16) / (topY - bottomY - 1);
							int lineX = (bottomX << 16) + (lineY - bottomY) * xStep;
							int lineWidth = (bottomWidth << 16) + (lineY - bottomY) * widthStep;
							Image[] images = rowImages;
							int markFactor = 0;
							int markFactorStep = 0;
							if(laneMarkingsEnabled && difficulty != 2)
							{
								int maxMarkWidth;
								// The mark width factor begins at half of one fixed-point unit and
								// shrinks by a fifth of that on each drawn row, so it reaches zero
								// after five rows.
								markFactorStep = (maxMarkWidth = Graphics2.toFixed(1) >> 1) / 5;
								markFactor = maxMarkWidth - Math.abs(lineY - bottomY) * markFactorStep;
								int nextReference = pickTiming(waypoints[(markWaypoint + 1) % waypoints.length][2]);
								int nextShift = 0;
								int unit = fromDisplayUnits(25);
								// Each full 25 display units of speed above or below the
								// waypoint's reference timing shifts the marking colour index by
								// one. Inside that band there is no shift. The result is clamped
								// to GameConfig.roadColors.
								if(player.speed - nextReference > unit)
								{
									nextShift = (player.speed - nextReference) / unit;
								} else
								if(player.speed - nextReference < -unit)
								{
									nextShift = (player.speed - nextReference) / unit;
								}
								int nextColorIndex;
								if((nextColorIndex = waypoints[(markWaypoint + 1) % waypoints.length][2] + nextShift) < 0)
								{
									nextColorIndex = 0;
								}
								if(nextColorIndex > GameConfig.roadColors.length - 1)
								{
									nextColorIndex = GameConfig.roadColors.length - 1;
								}
								int nextColor = GameConfig.roadColors[nextColorIndex];
								int currentReference = pickTiming(waypoints[markWaypoint][2]);
								int currentShift = 0;
								if(player.speed - currentReference > unit)
								{
									currentShift = (player.speed - currentReference) / unit;
								} else
								if(player.speed - currentReference < -unit)
								{
									currentShift = (player.speed - currentReference) / unit;
								}
								int currentColorIndex;
								if((currentColorIndex = waypoints[markWaypoint][2] + currentShift) < 0)
								{
									currentColorIndex = 0;
								}
								if(currentColorIndex > GameConfig.roadColors.length - 1)
								{
									currentColorIndex = GameConfig.roadColors.length - 1;
								}
								// The marking colour blends from the current waypoint's colour
								// toward the next waypoint's, in proportion to blend.
								int markColor = blendColor(nextColor, GameConfig.roadColors[currentColorIndex], Graphics2.toInt(blend));
								int foggedMarkColor = blendColor(sideFogColor, markColor, fog);
								Graphics2.graphics.setColor(foggedMarkColor);
							}
							// draw the road one scanline at a time from bottom to top
							while(lineY >= topY)
							{
								int zoomWidth;
								int widthPixels = zoomWidth = lineWidth >> 16;
								zoomWidth -= 50;
								// The road image is picked by width in steps of 16 pixels above
								// the 50-pixel minimum. It assumes roadLineImages covers the
								// widest strip (1800).
								int zoom = zoomWidth >> 4;
								int span;
								// Each image holds the left half of a road line, so the full span
								// is twice its width, centred on the projected road.
								int drawX = (lineX >> 16) - ((span = images[zoom].getWidth() << 1) - widthPixels >> 1);
								int skip = 0;
								int leftOverflow;
								if((leftOverflow = drawX - stripClipLeft[index]) < 0)
								{
									span += leftOverflow;
									skip = 0 - leftOverflow;
									drawX = stripClipLeft[index];
								}
								int rightOverflow;
								if((rightOverflow = stripClipLeft[index] + stripClipWidth[index] - (drawX + span)) < 0)
								{
									span += rightOverflow;
								}
								if(span > 0)
								{
									// A one-row clip limits the image to this scanline and cuts it
									// at the strip's clip bounds.
									Graphics2.graphics.setClip(drawX, lineY, span, 1);
									Graphics2.graphics.drawImage(images[zoom], drawX - skip, lineY, 0);
									// the mirrored right half of the line
									if(skip + span > images[zoom].getWidth())
									{
										// Transform 2 mirrors the image horizontally. The right
										// half is drawn only when the visible span reaches past
										// the left half.
										Graphics2.graphics.drawRegion(images[zoom], 0, 0, images[zoom].getWidth(), 1, 2,
												drawX + images[zoom].getWidth() - skip, lineY, Graphics.TOP | Graphics.LEFT);
									}
									// Restores the full-screen clip for the marking rectangles and
									// the later drawing.
									Graphics2.graphics.setClip(0, 0, screenWidth, screenHeight);
									if(laneMarkingsEnabled && difficulty != 2)
									{
										int lane = waypoints[markWaypoint][1];
										short markWidth;
										int markSpan;
										if((markSpan = Graphics2.toInt((markWidth = rowWidths[zoom]) * markFactor)) > 0)
										{
											// The marking sits in lane column lane, offset by
											// shiftX (in 1/1024 of a mark width) and centred
											// within its mark width.
											drawClipped(drawX - skip + markWidth * lane + (shiftX * markWidth >> 10) + (markWidth - markSpan >> 1), lineY, markSpan, 1);
											markFactor -= markFactorStep;
										}
									}
								}
								lineY--;
								lineX -= xStep;
								lineWidth -= widthStep;
							}
							// Later, farther strips must stay above the last row drawn here.
							GameScreen.clipTop = lineY + 1;
						}
					}
				}
				roadSegment++;
				if(roadSegment >= segmentCount)
				{
					roadSegment = 0;
				}
				if((segmentFlags[roadSegment] & 0x20) != 0)
				{
					borderStarted = 0;
				}
			} else
			{
				roadSegment++;
				if(roadSegment >= segmentCount)
				{
					roadSegment = 0;
				}
			}
		}
		stripClipLeft[4] = clipLeft;
		stripClipWidth[4] = clipWidth;
		if(gameMode == 1)
		{
			int scene = currentScene;
		}
		for(int racerIndex = 0; racerIndex < enemies.length; racerIndex++)
		{
			Racer racer;
			if((racer = enemies[racerIndex]).active)
			{
				int ahead;
				if((ahead = racer.segment - stripSegment[0]) < 0)
				{
					ahead += segmentCount;
				}
				// Racers in strips 0 to 2 are queued. In strip 3 a racer is queued only while its
				// offset is below cameraZ.
				if((ahead < 3 || ahead == 3 && racer.segmentProgress < segmentOffset) && racer.placeOnStrip(ahead))
				{
					short count = stripRacerCount[ahead];
					Racer[] row = stripRacers[ahead];
					int slot = 0;
					// When a strip's row array is full, extra racers are dropped for this frame.
					if(count < row.length)
					{
						// each strip keeps its racers sorted by descending offset
						for(; slot < count && row[slot].segmentProgress >= racer.segmentProgress; slot++)
						{
						}
						// Shifting from the end keeps the row sorted without losing the entries.
						for(int move = count; move > slot; move--)
						{
							row[move] = row[move - 1];
						}
						row[slot] = racer;
						stripRacerCount[ahead]++;
					}
				}
			}
		}
		renderScene();
		if(currentScene == 54)
		{
			if(player.speed >= fromDisplayUnits(210) && !effectsDisabled)
			{
				clipRectBy(1, 1, viewWidth - 2, viewHeight - 2);
				// The number of speed lines grows with the share of top speed, from 0 up to 6.
				for(int line = 0; line < 6 * player.speed / player.maxSpeed; line++)
				{
					int dx = Graphics2.cos(speedLines[line][0]) << 4;
					int dy = Graphics2.sin(speedLines[line][0]) << 4;
					int length = (60 + speedLines[line][1]) / 10;
					// Lines in the lower third of the screen use the bottom colour, the middle
					// third white, and the upper third the top colour.
					if(GameConfig.centerY + Graphics2.toInt(dy * 20) > 2 * screenHeight / 3)
					{
						Graphics2.setColor(speedLineBottomColor);
					} else
					if(GameConfig.centerY + Graphics2.toInt(dy * 20) > screenHeight / 3)
					{
						Graphics2.setColor(16777215);
					} else
					{
						Graphics2.setColor(speedLineTopColor);
					}
					Graphics2.drawLine(GameConfig.centerX + Graphics2.toInt(dx * 20), GameConfig.centerY + Graphics2.toInt(dy * 20), GameConfig.centerX + speedLineShift + Graphics2.toInt(dx * length), GameConfig.centerY + Graphics2.toInt(dy * length));
				}
				if(Racer.impactTimer > 0)
				{
					for(int line = 0; line < 6; line++)
					{
						// While the impact timer runs, every line gets a new random angle and
						// length each frame and is drawn red.
						speedLines[line][0] = Graphics2.random(0, Graphics2.angleRange);
						speedLines[line][1] = Graphics2.random(0, 50);
					}
					for(int line = 0; line < 6; line++)
					{
						int dx = Graphics2.cos(speedLines[line][0]) << 4;
						int dy = Graphics2.sin(speedLines[line][0]) << 4;
						int length = (60 + speedLines[line][1]) / 10;
						Graphics2.setColor(16711680);
						Graphics2.drawLine(GameConfig.centerX + Graphics2.toInt(dx * 20), GameConfig.centerY + Graphics2.toInt(dy * 20), GameConfig.centerX + speedLineShift + Graphics2.toInt(dx * length), GameConfig.centerY + Graphics2.toInt(dy * length));
					}
				}
				Graphics2.setClip(0, 0, screenWidth, screenHeight);
			}
			if(player.speed >= fromDisplayUnits(210) && !effectsDisabled && particleColor != 0)
			{
				Graphics2.setColor(particleColor);
				for(int particle = 0; particle < 60; particle++)
				{
					if(particles[particle][0] != -1)
					{
						int vx = particles[particle][2];
						int vy = particles[particle][3];
						int distance = Graphics2.sqrt((particles[particle][0] - screenWidth / 2) * (particles[particle][0] - screenWidth / 2)
								+ (particles[particle][1] - screenHeight / 2) * (particles[particle][1] - screenHeight / 2));
						int halfHeight = screenHeight / 2;
						int boost = Graphics2.toInt(player.speed) / 30;
						// particles further from the centre move faster
						if(distance > (halfHeight << 1) / 3)
						{
							boost += 3;
						} else
						if(distance > halfHeight / 3)
						{
							boost += 2;
						} else
						{
							boost++;
						}
						if(vx > 0)
						{
							vx += boost;
						} else
						if(vx < 0)
						{
							vx -= boost;
						}
						if(vy > 0)
						{
							vy += boost;
						} else
						if(vy < 0)
						{
							vy -= boost;
						}
						int newX = vx + particles[particle][0];
						int newY = vy + particles[particle][1];
						// A particle that leaves the screen, or one marked -1 as unused, is
						// respawned in the same slot.
						if(newX >= 0 && newX < screenWidth && newY >= 0 && newY < screenHeight)
						{
							particles[particle][0] = newX;
							particles[particle][1] = newY;
							Graphics2.drawLine(newX, newY, newX, newY);
							continue;
						}
					}
					spawnParticle(particle);
				}
			}
		}
	}

	private static javax.microedition.lcdui.Graphics graphicsBuffer;

	static boolean quickRace;


	private static boolean dirty;


	private static int textCode;

	private static int bonusTimer;

	private static int[] lapCounts;
	static int startDelay = 0;
	static int pickupTimer = 0;
	static int lapsLeft = 0;
	static int slotCount = 0;
	private static int overtakeStreak = 0;
	private static int bestOvertakeStreak = 0;
	private static int timesOvertaken = 0;
	static int pendingZ = 0;

	private static int randomSeed;

	private static int achievementBits;

	private static int frameCounter;

	private static int scrollLimit;

	private static int scrollStep;

	private static int carOffset;

	private static int menuState;

	static int pendingLevel;



	private static int selectedItem;

	private static void clearRaceData() {
		startDelay = 0;
		overtookThisFrame = false;
		scoreOffset = 0;
		hitCount = 0;
		crashCount = 0;
		spinCount = 0;
		bonusActive = false;
		pickupTimer = 0;
		lapsLeft = 0;
		leadTaken = false;
		nitroUsed = false;
		slipstreamDistance = 0;
		collisions = 0;
		overtakeCount = 0;
		overtakeStreak = 0;
		bestOvertakeStreak = 0;
		timesOvertaken = 0;
		pendingZ = 0;
		trapTopSpeed = 0;
		minSpeed = 0;
		startTime = 0;
		slipstreamTime = 0;
	}

	/**
	 * Short form that always starts at step 0 and takes its view distance and scales from GameConfig.
	 * unusedFrom is never read.
	 */
	private static void drawTrail(int trail, int baseX, int baseY, int unusedFrom, int to,
			int color, boolean useColor, boolean fade, boolean marker) {
		drawTrail(trail, baseX, baseY, GameConfig.trailViewDistance, GameConfig.trailScale, GameConfig.trailScale, 0, to,
				color, useColor, fade, marker);
	}

	/**
	 * Projects the stored points of trail `trail` from step `from` to step `to` inclusive and
	 * joins consecutive points with lines. Steps wrap modulo 36, so a range of 0..36 closes the
	 * loop back onto point 0. Returns without drawing when trackMaps is not loaded.
	 */
	private static void drawTrail(int trail, int baseX, int baseY, int scaleA, int scaleB,
			int scaleC, int from, int to, int color, boolean useColor, boolean fade, boolean marker) {
		int prevX = 0, prevY = 0;
		int red = 0, green = 0, blue = 0;
		// Off-screen default, so the start marker lands outside the view if step 0 is not in the
		// drawn range.
		int firstX = -20, firstY = -20;
		if (trackMaps == null)
			return;
		int[][] path = trackMaps[trail];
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
				angle += Graphics2.totalTime >> 4;
			int px = path[1][idx];
			int depth = path[2][idx];
			int sx = Graphics2.fixMul(px, Graphics2.sin(angle));
			int sy = Graphics2.fixMul(px, Graphics2.cos(angle));
			// rotate the point by the view tilt
			int tilted = Graphics2.fixSub(Graphics2.fixMul(depth, Graphics2.cos(GameConfig.viewTilt)),
					Graphics2.fixMul(sy, Graphics2.sin(GameConfig.viewTilt)));
			int sz = Graphics2.fixAdd(Graphics2.fixMul(tilted, Graphics2.sin(GameConfig.viewTilt)),
					Graphics2.fixMul(sy, Graphics2.cos(GameConfig.viewTilt)));
			// perspective projection
			int viewDistance = Graphics2.fixAdd(scaleA, sy);
			int projX = Graphics2.divFixed(Graphics2.fixMul(sx, scaleB), viewDistance);
			int projY = Graphics2.divFixed(Graphics2.fixMul(sz, scaleC), viewDistance);
			int screenX = baseX + Graphics2.toInt(projX);
			int screenY = baseY - Graphics2.toInt(projY);
			// A segment needs a previous point, so nothing is drawn on the first iteration; prevX
			// and prevY only hold real values from here on.
			if (step > 0) {
				if (useColor) {
					// The shade factor depends on depth relative to viewScale, so far points are
					// drawn darker or lighter between shadeFrom and shadeTo.
					int scale = approach(Graphics2.shadeFrom, Graphics2.shadeTo, Graphics2.divFixed(sy, GameConfig.trailScale));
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
	private static void drawSoftKeys(int mask) {
		if ((mask & 0x4) == 0x4)
			sprites[37].draw(Graphics2.graphics, 2, 0, 0);
		if ((mask & 0x2) == 0x2)
			sprites[37].draw(Graphics2.graphics, 0, 0, 0);
		if ((mask & 0x1) == 0x1)
			sprites[37].draw(Graphics2.graphics, 1, 0, 0);
		if ((mask & 0x8) == 0x8)
			sprites[37].draw(Graphics2.graphics, 3, 0, 0);
	}

	/**
	 * Draws one more frame of sprite 72 each call while needleAngle is negative, until scrollStep
	 * reaches the sheet's count. When needleAngle passes -scrollLimit, it restarts at +scrollLimit.
	 * needleAngle falls by frameDelta on every call, so the negative phase lasts about
	 * scrollLimit/frameDelta frames.
	 */
	private static void updateScroll() {
		Sprite sprite;
		int sheetFrames = (sprite = sprites[72]).frames.getFrameCount(1);
		dirty = false;
		if (needleAngle < 0) {
			if (scrollStep < sheetFrames) {
				sprite.frames.draw(Graphics2.graphics, 1, scrollStep, 0, 0, 0);
				sprite.frames.draw(Graphics2.graphics, 2, scrollStep, 0, 0, 0);
				scrollStep++;
			}
			if (needleAngle < -scrollLimit) {
				needleAngle = scrollLimit;
				scrollStep = 0;
			}
			dirty = true;
		}
		needleAngle -= frameDelta;
	}

	private static void selectOption(int option) {
		switch (option) {
			default:
				break;

			case 0:
				soundEnabled = !soundEnabled;
				try {
					// The volume is applied before playback starts or stops, so a restarted track
					// picks up the current setting. Sound errors are printed and the toggle keeps
					// its new value.
					applyShakeVolume();
					if (soundEnabled) {
						FileStore.stop();
						FileStore.play(14, 1, 7);
					} else
						FileStore.stopAll();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case 1:
				flagY = false;
				break;

			case 2:
				metricUnits = !metricUnits;
				break;

			case 5:
				hapticOn= !hapticOn;
				break;
		}
	}

	private static void drawHeader() {
		if (needsRedraw) {
			BaseScreen.drawLayer(Graphics2.graphics, 9, 0, 0);
			BaseScreen.selectRegion(9, 3);
			fontSprites[0].frames.setPalette(0);
			drawScaledText(currentText, 0, BaseScreen.regionX + (BaseScreen.regionW >> 1), BaseScreen.regionY + (BaseScreen.regionH >> 1),
					BaseScreen.regionW, -1, 3, true);
			BaseScreen.selectRegion(9, 4);
			int menuX = BaseScreen.regionX;
			int menuY = BaseScreen.regionY;
			drawText(Graphics2.getString(62), 2, menuX, menuY, 3);
		}
	}

	/**
	 * In championship mode this draws the track panel only when needsRedraw is set, and max must be
	 * non-zero. For example, value 50 and max 200 give a marker at step 9 of 36 and show "25%".
	 * Otherwise it draws a two-color bar of height 2 at y 199, red for the filled share of the
	 * screen width.
	 */
	private static void drawProgress(int x, int y, int value, int max, boolean championship) {
		int screenW = screenWidth;
		if (championship) {
			if (needsRedraw) {
				String trackName = Graphics2.getString(GameConfig.trackTable[currentIndex * 11]);
				int progressStep = (value * 36) / max;
				int percent = (value * 100) / max;
				BaseScreen.selectRegion(9, 5);
				fontSprites[1].frames.setPalette(0);
				drawText(trackName, 1, BaseScreen.regionX, BaseScreen.regionY, 6);
				formatTime(recordTimes[currentIndex]);
				fontSprites[0].frames.setPalette(0);
				int labelX = BaseScreen.regionX;
				int labelY = BaseScreen.regionY + 15;
				drawText(Graphics2.getString(286), 0, labelX, labelY, 6);
				fontSprites[0].frames.setPalette(0);
				drawText(new StringBuffer().append(labels[recordHolders[currentIndex]]).append(" ")
						.append(messageBuffer.toString()).toString(), 0, BaseScreen.regionX, BaseScreen.regionY + 27, 6);
				BaseScreen.selectRegion(9, 2);
				// First draws the full loop in one color (0..36 closes it), then draws the
				// progress part over it with the start marker.
				drawTrail(currentIndex, BaseScreen.regionX, BaseScreen.regionY, 0, 36, 9671571, false, false, false);
				drawTrail(currentIndex, BaseScreen.regionX, BaseScreen.regionY, 0, progressStep, 13572120, false, false, true);
				BaseScreen.selectRegion(9, 10);
				fontSprites[1].frames.setPalette(0);
				drawText(new StringBuffer().append(percent).append("%").toString(), 1, BaseScreen.regionX, BaseScreen.regionY, 6);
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
	private static void updateModeSelect() {
		if (sceneEntered && previousScene == 17) {
			carIndex = 0;
			raceClass = 0;
		}
		int maxCar = 2;
		if (quickRace)
			maxCar = 3;
		int levelCount = GameConfig.slotLabels.length;
		if (sceneEntered)
			selectedItem = 0;
		if (quickRace) {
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
				if (--raceClass < 0)
					raceClass = levelCount - 1;
			} else if (selectedItem == 2 && --pendingLevel < 1)
				pendingLevel = 5;
			startMusic();
		} else if (Graphics2.isKeyPressed(4)) {
			if (selectedItem == 0) {
				if (++carIndex > maxCar - 1)
					carIndex = 0;
			} else if (selectedItem == 1) {
				if (++raceClass > levelCount - 1)
					raceClass = 0;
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
		if ((Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) && classUnlocked) {
			playerName = Graphics2.getString(GameConfig.carChoices[carIndex * 13]);
			if (!quickRace) {
				playJingle();
				seasonRace = 0;
				chosenIndex = 0;
				currentRaceSlot = 0;
				(itemIndices = new int[3])[2] = 1;
				itemIndices[0] = 1;
				itemIndices[1] = 1;
				activeTable = itemIndices;
				raceLaps = Integer.parseInt(Graphics2.getString(GameConfig.trackValueTextIds[currentRaceSlot]));
				playerPlace = 20;
				// Resets 20 ranking slots, so order, rankedIds and seasonPoints must hold at least 20
				// entries.
				for (int loopIndex = 0; loopIndex < 20; loopIndex++) {
					order[loopIndex] = loopIndex;
					rankedIds[loopIndex] = loopIndex;
					seasonPoints[loopIndex] = 0;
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
				currentRaceSlot = raceClass;
				raceLaps = Integer.parseInt(Graphics2.getString(GameConfig.trackValueTextIds[currentRaceSlot]));
				// For car 1, ids 0 and 1 swap places in the starting ranking.
				if (chosenIndex == 1) {
					rankedIds[0] = 1;
					rankedIds[1] = 0;
				}
				int damageSum = 0;
				for (int k = 0; k < 3; k++)
					damageSum += seasonsCompleted[k];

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
				if (testBit(raceFlags[0], pendingLevel + 1)
						&& carUnlocked) {
					playJingle();
					currentIndex = 10;
					setScene(47);
				}
			}
		}
		// These are refreshed after key handling, so a start press is checked against the flags
		// from the previous frame.
		carUnlocked = carsUnlocked[carIndex] == 1;
		classUnlocked = classesUnlocked[raceClass] == 1;
		if (Graphics2.isKeyPressed(19)) {
			playJingle();
			setScene(17);
		}
		updateTransition(false);
	}

	private static void updateLevelSelect() {
		int changed = 0;
		boolean locked = false;
		if (sceneEntered)
			changed = 1;
		if (previousScene == 33 || previousScene == 23) {
			locked = true;
			if (previousScene != 23)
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
			if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0) {
				sprites[8].drawAnimation();
				sprites[8].setAnimation(0, -1);
				BaseScreen.selectRegion(14, 4);
				sprites[8].setPosition(BaseScreen.regionX, BaseScreen.regionY);
			}
		}
		if (changed != 0) {
			textCode = 286;
			labelText = null;
			currentText = null;
			currentText = Graphics2.getString(767 + carOffset);
			labelText = new StringBuffer().append(carOffset + 1).append("/").append(9).toString();
			if (locked) {
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(currentText);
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

				currentText = null;
				currentText = messageBuffer.toString();
			}
		}
		if (Graphics2.isKeyReleased(19)) {
			setScene(previousScene);
			playJingle();
		}
	}

	private static void drawSelect() {
		if (menuState < 2) {
			if (needsRedraw) {
				drawMenuItems();
				drawSoftKeys(3);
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
	private static void prepareResults() {
		int playerShown = 0;
		menuImages = new Image[9];
		int titleWidth = prepareText(Graphics2.getString(16), 1);

		// The title image is 10 pixels wider than the measured text, and the text is centered
		// inside it.
		menuImages[0] = Image.createImage(titleWidth + 10, 19);
		Graphics2.setGraphics(graphicsBuffer = menuImages[0].getGraphics());
		drawFrameBorder(0, 0, titleWidth + 10, 19, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
		int centerX = titleWidth + 10 >> 1;
		fontSprites[1].frames.setPalette(0);
		drawText(Graphics2.getString(16), 1, centerX, 9, 3);
		Graphics2.setGraphics(null);
		menuImages[1] = Image.createImage(210, 14);
		Graphics2.setGraphics(graphicsBuffer = menuImages[1].getGraphics());
		drawFrameBorder(0, 0, 210, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
		fontSprites[0].frames.setPalette(1);
		drawText(Graphics2.getString(20), 0, 5, 3, 20);
		int colX = 26;
		Graphics2.setColor(0x252525);
		Graphics2.drawLine(26, 3, 26, 11);
		fontSprites[0].frames.setPalette(1);
		drawText(Graphics2.getString(21), 0, 33, 3, 20);
		colX += 184;
		if (!quickRace) {
			colX -= 32;
			Graphics2.setColor(0x252525);
			Graphics2.drawLine(178, 3, 178, 11);
			fontSprites[0].frames.setPalette(1);
			drawText(Graphics2.getString(19), 0, 183, 3, 20);
		}
		// The time column's x comes out as 138 with the points column and as 170 without it.
		colX -= 72;
		int headerX = colX + 16;
		Graphics2.setColor(0x252525);
		Graphics2.drawLine(colX, 3, colX, 11);
		fontSprites[0].frames.setPalette(1);
		drawText(Graphics2.getString(11), 0, headerX, 3, 20);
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
				rank = player.position + 1;
			} else {
				rowPlayer = enemies[row];
				rank = row + 1;
			}
			messageBuffer.delete(0, messageBuffer.length());
			// Rank and points are written as two digits, so values of 100 or more would show the
			// wrong digits.
			messageBuffer.append(rank / 10);
			messageBuffer.append(rank % 10);
			fontSprites[0].frames.setPalette(1);
			drawText(messageBuffer.toString(), 0, 8, 3, 20);
			if (rowPlayer == player) {
				fontSprites[0].frames.setPalette(1);
				playerShown = 1;
			} else
				fontSprites[0].frames.setPalette(0);
			rowOffset += 26;
			drawText(rowPlayer.name, 0, 33, 3, 20);
			rowOffset += 184;
			if (!quickRace) {
				rowOffset -= 32;
				Graphics2.setColor(0xc8c8c8);
				Graphics2.drawLine(178, 3, 178, 11);
				int points;
				// Only ranks 0..7 score points, through pointsTable.
				if (rowPlayer.position < 8)
					points = GameConfig.pointsTable[rowPlayer.position];
				else
					points = 0;

				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer.append(points / 10);
				messageBuffer.append(points % 10);
				drawText(messageBuffer.toString(), 0, 194, 3, 17);
			}
			rowOffset -= 72;
			int timeX = rowOffset + 16;
			Graphics2.setColor(0xc8c8c8);
			Graphics2.drawLine(rowOffset, 3, rowOffset, 11);
			if (finished[rowPlayer.driverId] == 0)
				drawText(Graphics2.getString(18), 0, timeX, 3, 20);
			else {
				// When a time does not exceed the previous row's, a random 1..200 is added to keep
				// the order. This changes the stored result itself.
				if (row != 0 && finished[rowPlayer.driverId] <= finished[enemies[row - 1].driverId])
					finished[rowPlayer.driverId] = finished[enemies[row - 1].driverId] + Graphics2.random(1, 200);
				formatTime(finished[rowPlayer.driverId]);
				drawText(messageBuffer.toString(), 0, timeX, 3, 20);
			}
			if (row > 0)
				if (row <= player.position)
					segmentX[row - 1] = 0;
				else
					segmentX[row - 1] = finished[rowPlayer.driverId] - finished[enemies[row - 1].driverId];
			Graphics2.setGraphics(null);
		}
	}

	private static void updateStandings() {
		if (sceneEntered) {
			raceTime = 0;
			if (soundEnabled)
				try {
					FileStore.load("/6", 24);
					FileStore.stop();
					FileStore.play(24, 1, 7);
				} catch (Exception e1) {
					e1.printStackTrace();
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

			if (quickRace)
				setSceneWithBackup(37, 31);
			else
				setScene(31);
		}
	}

	/**
	 * sceneEntered marks the first frame: it resets the view and plays track 2 for ranks 0..2 or track 3
	 * for lower ranks.
	 */
	private static void updateResults() {
		if (sceneEntered) {
			cameraAngle = 0;
			baseAngle = 0;
			curCurve = 0;
			fadeStep = 0;
			restHorizonY = GameConfig.defaultHorizonY;
			focalLength = 200;
			cameraHeight = 204;
			cameraDistance = 512;
			clipBottomMax = screenHeight;
			selectedIndex = 0;
			bonusTimer = 0;
			if (soundEnabled) {
				FileStore.stopAll();
				if (player.position < 3)
					try {
						FileStore.load("/6", 2);
						FileStore.play(2, 1, 7);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				else
					try {
						FileStore.load("/6", 3);
						FileStore.play(3, 1, 7);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}
			FileStore.unload(currentMusic);
			currentMusic = -1;
		}
		// periodicTask runs once every 40 frames.
		if (++frameCounter % 40 == 0)
			Graphics2.collectGarbage();
		prevCameraSegment = cameraSegment;
		// randomSeed advances by 6144·frameDelta in fixed point. Its low 10 bits are the position
		// within a column, and the quotient modulo columnCount picks the column. For example, a
		// seed of 3500 with 4 columns gives remainder 428 and column 3.
		segmentOffset = (randomSeed = Graphics2.fixAdd(randomSeed, Graphics2.fixMul(6144, frameDelta))) % 1024;
		if ((cameraSegment = (randomSeed / 1024) % segmentCount) >= segmentCount)
			cameraSegment -= segmentCount;
		baseAngle += segmentCurves[cameraSegment];
		bgScrollY += segmentPitches[cameraSegment];
		cameraAngle = fadeStep + ((segmentCurves[cameraSegment] * (1024 - segmentOffset)) >> 10);
		curCurve = 0 - Graphics2.toInt(Graphics2.sin(cameraAngle) * segmentOffset);
		phaseIndex = approach(phaseIndex, segmentPitches[cameraSegment], frameDelta * 3);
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
			if (challengeMode)
				setScene(31);
			else if (quickRace)
				setSceneWithBackup(37, 31);
			else if (!quickRace)
				setScene(31);

			// Pending achievements override the scene chosen above, so scene 28 shows first.
			if (achievementBits != 0)
				setScene(28);
		}
	}

	private static boolean refreshPending;
	static int raceCount = 0;
	static int mediaCounter = 0;
	static int eventCount = 0;
	private static int dialogState;
	private static int dialogPageCount;
	private static int dialogLayout;

	private static void drawMenuBars() {
		// The clock is capped at 2000 so that it stays bounded while the screen stays open. The
		// award loop only needs enough time to reach the second award.
		if ((raceTime += frameDelta) > toSeconds(2000))
			raceTime = toSeconds(2000);

		try {
			renderRoad();
		} catch (Exception e) {
			new StringBuffer().append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(e);
		}

		// Screen Highlight
		fillBackground(0, 0, screenWidth, screenHeight);
		// Headline
		BaseScreen.selectRegion(13, 3);
		int x = BaseScreen.regionX;
		int y = BaseScreen.regionY;
		drawText(Graphics2.getString(338), 2, x, y, 3);

		// Awards, at most two, each shown after the previous one has settled
		int awardRow = 0;
		// The loop works on a copy, so subtracting each award's delay leaves the shared clock
		// intact.
		int remainingTime = raceTime;

		for (int i = 0; i < 32; i++) {
			if (awardRow == 2) break;
			// Awards are shown one after another, each taking achievementDelay of the clock; once
			// the remaining time goes negative, later set bits have not had their turn yet and
			// nothing more is drawn.
			if (testBit(achievementBits, i) && remainingTime < 0) break;

			if (testBit(achievementBits, i)) {
				// Medal scale shrinks down to full size while the delay runs
				int medalScale = 0;
				// The scale starts at 1 + 1/3 in fixed point when this award's turn begins and
				// reaches exactly 1 once the delay has passed. The text below is drawn only at
				// exactly 1, so the equality check must match this value.
				if (remainingTime >= GameConfig.achievementDelay)
					medalScale = (Graphics2.toFixed(1));
				else
					medalScale = (Graphics2.toFixed(1) + Graphics2.divFixed(GameConfig.achievementDelay - remainingTime, GameConfig.achievementDelay) / 3);
				BaseScreen.selectRegion(13, 2);

				int iconId = i;
				// Bits above 23 all share the icon of bit 23 and use the racer-name line instead
				// of a per-bit string.
				if (i > 23) iconId = 23;

				renderSpriteFrame(true, iconId + 7, medalScale, BaseScreen.regionX, BaseScreen.regionY + (awardRow) * 72, 0, 0);
				if (medalScale == (Graphics2.toFixed(1))) {
					BaseScreen.selectRegion(13, 1);
					fontSprites[1].frames.setPalette(0);

					if (i > (23)) {
						// The name of the track just unlocked; the track table has 11 ints per track.
						String trackName = Graphics2.getString(GameConfig.trackTable[unlockedTrack * 11]);

						Object[] params = new Object[1];
						params[0] = trackName;
						String bragLine = formatString(792, params);

						drawScaledText(bragLine, 1, BaseScreen.regionX, BaseScreen.regionY + (awardRow * 72) + BaseScreen.regionH / 2, BaseScreen.regionW, 2, 6, true);
					} else {
						drawScaledText(Graphics2.getString(669 + (i)), 1, BaseScreen.regionX, BaseScreen.regionY + (awardRow * 72) + BaseScreen.regionH / 2, BaseScreen.regionW, 2, 6, true);
					}
				}

				remainingTime -= GameConfig.achievementDelay;
				awardRow++;
			}
		}
		drawSoftKeys(2);
	}

	private static void drawRaceIntro() {
		if (sceneEntered) {
			raceTime = GameConfig.introDelay;
			sprites[7].setAnimation(0, 1);
			sprites[7].setPosition(40, 10);
		}
		try {
			renderRoad();
		} catch (Exception e) {
			new StringBuffer().append("[!!] cGame.Menu_drawRaceResultsScreen: ").append(e);
		}

		// Screen Highlight
		fillBackground(0, 0, screenWidth, screenHeight);

		// Podium trophy
		if (player.position < 3) {
			sprites[7].drawAnimation();
			if (sprites[7].isFinished()) {
				// While raceTime counts down to 0, the trophy scale shrinks from 2 to 1 in fixed
				// point.
				int trophyScale = Graphics2.toFixed(1) + Graphics2.divFixed(raceTime, GameConfig.introDelay);
				// player.position 0, 1 and 2 pick frames 33, 32 and 31, so first place gets the
				// highest frame.
				renderSpriteFrame(true, 31 + (2 - player.position), trophyScale, screenWidth / 2, 24, 0, 0);
			}
		}

		// Standings
		int rowY = 50, rowStep = 19;
		Graphics2.drawImage(menuImages[0], 50, rowY, Graphics.TOP | Graphics.LEFT);
		rowY += rowStep;
		Graphics2.drawImage(menuImages[1], 50, rowY, Graphics.TOP | Graphics.LEFT);
		rowY += rowStep - 1;

		for (int i = 0; i < 7 && i < enemies.length; i++) {
			Graphics2.drawImage(menuImages[i + 2], 50, rowY, Graphics.TOP | Graphics.LEFT);
			rowY += rowStep - 1;

			// Rows are revealed up to the row for selectedIndex. A selectedIndex of 0 or 1 both
			// stop after the first racer row.
			if ((selectedIndex - 1 == i) || (i == 0 && selectedIndex == 0)) {
				break;
			}
		}

		drawSoftKeys(2);

		if (sprites[7].isFinished()) {
			// The countdown starts only once the trophy animation has finished, and it is clamped
			// so it never goes below 0.
			if ((raceTime -= frameDelta) < 0) {
				raceTime = 0;

				return;
			}
		} else {
			sprites[7].advanceAnimation(1);
		}
	}

	private static void awardAchievements(int priorRank) {
		if (!GameScreen.challengeMode) {
			// Common
			if (player.position == 0) {
				// This is equivalent to quickRace || priorRank > 17.
				if (quickRace || (!quickRace && priorRank > 17)) {
					achievementBits |= 1 << 2;
					if (timesOvertaken <= 5)
						achievementBits |= 1 << 7;
				}

				int totalEngine = 0;
				// This assumes firstPlaces has at least 42 entries.
				for (int i = 0; i < 42; i++)
					totalEngine += firstPlaces[i];

				if (totalEngine >= 5)
					achievementBits |= 1 << 8;
				if ((crashCount + spinCount) >= 10)
					achievementBits |= 1 << 4;
			}
			// Any
			if (player.position <= 2) {
				if ((crashCount + spinCount) <= 3)
					achievementBits |= 1 << 5;
				if (collisions >= 2)
					achievementBits |= 1 << 9;
			}
			if (leadTaken)
				if (player.position != 0)
					achievementBits |= 1 << 14;
			if ((timesOvertaken + overtakeCount) > 30)
				if (player.position <= 2)
					achievementBits |= 1 << 6;
			if (bestOvertakeStreak > 10)
				achievementBits |= 1 << 1;
			if (recordHolders[currentIndex] == player.driverId)
				achievementBits |= 1 << 13;
			if (nitroUsed)
				achievementBits |= 1 << 12;
			int countNames = 0;
			// Bit 0 is set only when all 11 entries of recordHolders match the player.
			for (int i = 0; i < 11; i++) {
				if (recordHolders[i] == player.driverId)
					countNames++;
			}
			if (countNames == 11)
				achievementBits |= 1 << 0;
		}
		if (!quickRace) {
			// Some
			if (player.position == 0) {
				achievementBits |= 1 << 15;
				if (seasonRace == 1)
					achievementBits |= 1 << 3;
			} else if (player.position == 1)
				achievementBits |= 1 << 16;
			else if (player.position == 2)
				achievementBits |= 1 << 17;
			if (seasonRace == 10 && player.position == 0) {
				achievementBits |= 1 << 19;
				if (raceClass == 2)
					achievementBits |= 1 << 10;
			}
			int countDamage = 0, countWeight = 0, countPower = 0, countBrake = 0;
			// Only the first three slots are summed. countDamage must reach 4, while the other
			// counts need 3.
			for (int i = 0; i < 3; i++) {
				countDamage += seasonsCompleted[i];
				countWeight += seasonFirsts[i];
				countPower += seasonSeconds[i];
				countBrake += seasonThirds[i];
			}
			if (countDamage == 4)
				achievementBits |= 1 << 18;
			if (countWeight == 3)
				achievementBits |= 1 << 20;
			if (countPower == 3)
				achievementBits |= 1 << 21;
			if (countBrake == 3)
				achievementBits |= 1 << 22;
		}
		// Keep only the awards not earned before and remember them
		int allEarned = achievementBits;
		// Keep only bits that are newly earned: XOR with the remembered set clears bits earned
		// before (and sets bits that are remembered but not earned now), then AND with the earlier
		// copy drops the latter. Example: earned 0b0110, remembered 0b0011 gives 0b0101 after XOR
		// and 0b0100 after AND.
		achievementBits ^= awardsEarned;
		achievementBits &= allEarned;
		// Newly earned awards are added to the remembered set, so a later call will not report
		// them again.
		awardsEarned |= achievementBits;
	}

	private static void updateRanking() {
		// This assumes enemies has at least 20 entries. Only the first 8 score points; a racer
		// with no finish is given the last level.
		for (int i = 0; i < 20; i++) {
			Racer enemy = enemies[i];

			int racerId = enemy.driverId;
			if (i < 8) {
				if (finished[racerId] != 0)
					seasonPoints[racerId] += GameConfig.pointsTable[enemy.position];
				else
					enemy.position = enemies.length - 1;
			}

			order[i] = racerId;
		}

		// sortedIndices is taken to order by ascending total, so the last index is 1st place. This
		// is why the place is 20 - i.
		rankedIds = Graphics2.sortedIndices(seasonPoints);
		for (int i = 0; i < rankedIds.length; i++) {
			if (rankedIds[i] == player.driverId) {
				playerPlace = 20 - i;
				break;
			}
		}

		// The tenth race ends the series and credits the current slot. A finish in the top three
		// adds to the matching per-place counter.
		if (++seasonRace == 10) {
			raceOver = true;
			seasonsCompleted[currentRaceSlot]++;

			boolean onPodium = true;

			if (playerPlace == 1) {
				seasonFirsts[currentRaceSlot]++;
			} else if (playerPlace == 2) {
				seasonSeconds[currentRaceSlot]++;
			} else if (playerPlace == 3) {
				seasonThirds[currentRaceSlot]++;
			} else {
				onPodium = false;
			}

			// The classesUnlocked[2] flag makes this transition happen only once.
			if (onPodium && raceClass == 1 && classesUnlocked[2] == 0) {
				classesUnlocked[2] = 1;
				gameState = 2;
			}
		}
	}

	private static void startMusic() {
		try {
			if (soundEnabled) {
				FileStore.stop();
				FileStore.play(13, 1, 7);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void playJingle() {
		if (soundEnabled) {
			FileStore.stop();
			FileStore.play(14, 1, 7);
		}
	}

	private static void drawMenuRow(int titleId, int unusedBodyId, int x, int y, int item, boolean unused) {
		// Only the title is drawn, with no body text. The row is drawn selected when item is the
		// selected item.
		drawLabelId(titleId, -1, x, y, selectedItem == item, false);
	}

	private static void drawLabel(int titleId, String body, int x, int y, boolean selected, boolean blink) {
		// A negative titleId draws an empty title.
		if (titleId < 0) {
			drawTitled("", body, x, y, selected, blink);
			return;
		}

		String title = Graphics2.getString(titleId);
		drawTitled(title, body, x, y, selected, blink);
	}

	private static void drawLabelId(int titleId, int bodyId, int x, int y, boolean selected, boolean blink) {
		String body = null;
		// A negative bodyId means no body, so only the title is drawn.
		if (bodyId >= 0) {
			body = Graphics2.getString(bodyId);
		}
		drawLabel(titleId, body, x, y, selected, blink);
	}

	private static void drawLabelWidth(int titleId, int bodyId, int x, int y, boolean selected, boolean unused, int bodyOffset) {
		String body = null;
		if (bodyId >= 0) {
			body = Graphics2.getString(bodyId);
		}
		drawTitledAt(Graphics2.getString(titleId), body, x, y, selected, false, bodyOffset);
	}

	private static void drawTitled(String title, String body, int x, int y, boolean selected, boolean blink) {
		drawTitledAt(title, body, x, y, selected, blink, currentScene == 42 ? 90 : 80);
	}

	private static void drawTitledAt(String title, String body, int x, int y, boolean selected, boolean blink, int off) {
		// Bodies of 10 or more characters are moved closer to the title when the wide offsets 105
		// or 130 are used.
		if (body != null && body.length() >= 10 && (off == 105 || off == 130))
			off = 80;

		if (selected) {
			fontSprites[1].frames.setPalette(1);
			drawText(title, 1, x, y, 6);

			if (body != null) {
				// A blinking value is hidden during every other blink phase. The arrows are drawn
				// anyway, so the value appears to flash between them.
				if (!blink || !isBlinkPhase(2000))
					drawText(body, 1, x + off, y, 6);

				int bodyWidth = prepareText(body, 1);

				int valueX = x + off;

				// The arrow animation advances every 4th frame and wraps around at the layout's
				// frame count.
				if (Graphics2.frameCounter % 4 == 0) {
					int arrowFrames = sprites[1].frames.getFrameCount(0);
					animFrame = ++animFrame % arrowFrames;
				}

				// Arrows on both sides of the value
				sprites[1].frames.getFrameBounds(boxBounds, 9, 0, 0, 0);
				// Centres the arrow box vertically on the text line.
				y = y - (boxBounds[3] - boxBounds[1] >> 1) + (Font.getHeight() >> 1) - 1;
				int arrowX = valueX - 1 - boxBounds[2];

				sprites[1].frames.draw(Graphics2.graphics, 0, animFrame, arrowX, y, 0);

				arrowX = valueX + 1 + bodyWidth + boxBounds[2];
				// An odd text width adds one pixel on the right to keep the arrows symmetric.
				int oddPad = (bodyWidth % 2 == 0) ? 0 : 1;
				sprites[1].frames.draw(Graphics2.graphics, 0, animFrame, arrowX + oddPad, y, 1);
			}
		} else {
			fontSprites[0].frames.setPalette(0);
			drawText(title, 0, x, y, 6);

			if (body != null && (!blink || !isBlinkPhase(2000))) {

				fontSprites[0].frames.setPalette(0);
				drawText(body, 0, x + off, y, 6);
			}
		}
	}

	private static void showDialog(short data[]) {
		// A null or empty list sets dialogState to -1 and keeps the previous pages.
		if (data == null || data.length == 0) {
			dialogState = -1;
		} else {
			dialogTicks = 0;
			dialogPage = dialogState = 0;
			dialogPages = data;
			// Pages are stored as pairs, so the page count is half the array length. The first
			// value of each pair selects the sprite animation.
			dialogPageCount = dialogPages.length / 2;

			// A first value of 2 selects layout 5; any other value selects layout 6.
			dialogLayout = (dialogPages[0] == 2) ? 5 : 6;

			// Each layout is loaded with automatic layout switched off before it is applied.
			BaseScreen.selectRegion(dialogLayout, 4);
			BaseScreen.windowVisible = false;
			BaseScreen.endWindow(dialogLayout, 4);

			BaseScreen.selectRegion(dialogLayout, 2);
			BaseScreen.windowVisible = false;
			BaseScreen.endWindow(dialogLayout, 2);

			int pageKind = dialogPages[dialogPage << 1];
			sprites[6].setAnimation(pageKind + 8, -1);
		}
	}

	final void runFrame()
	{
		try
		{
			// When the log reports that it drew error output, the whole frame is skipped,
			// including the scene update and repaint.
			if (!Log.drawErrors(Graphics2.graphics))
			{
				if (!Graphics2.suspended)
				{
					// After an interruption the music restart is postponed by 500. dirty is
					// cleared here, and set again below once the frame is handled.
					if (Graphics2.interrupted)
					{
						if (soundEnabled)
						{
							delayMillis = 500L;
						}

						dirty = false;
					}

					if (soundEnabled)
					{
						// While a sound is playing, the restart countdown is cancelled.
						if (FileStore.isPlaying())
						{
							delayMillis = 0L;
						}

						// restart the current song once the delay has run out
						if (delayMillis > 0L && currentScene != 29 && currentScene != 8 && currentScene != 6 && currentScene != 38 && currentScene != 59 && !continueMode
								&& (delayMillis -= Graphics2.frameTime) <= 0L && currentMusic != -1 && musicAutoRestart)
						{
							FileStore.play(currentMusic, 0, 7);
							// The countdown is rearmed, so a track that stops is retried every 500
							// until it plays again.
							delayMillis = 500L;
						}
					}

					setClipRegion(0, 0, screenWidth, screenHeight);

					Graphics2.lastFrameTime = System.currentTimeMillis();
					// The frame time is capped at initialLimit, so a long stall advances totalTime
					// and the game by at most one capped step. A initialLimit of 0 or less turns the
					// cap off.
					if (initialLimit > 0 && Graphics2.frameTime > initialLimit)
					{
						Graphics2.frameTime = initialLimit;
					}
					Graphics2.totalTime += Graphics2.frameTime;

					Graphics2.frameCounter += 1;
				}

				// hideTimer counts down only while it is at least 0. A pending back action commits
				// the settings once it drops below 0.
				if (hideTimer >= 0)
				{
					hideTimer -= frameDelta;
				}
				if (pendingBack && hideTimer < 0)
				{
					writeRecords(resetOffered);
				}
				if (Graphics2.interrupted)
				{
					Graphics2.clearKeys();
					System.out.println("interrupt".toString());
					// The frame after an interruption uses a fixed step of one twelfth of fixedOne
					// instead of the real elapsed time. This keeps the time spent suspended from
					// being applied to the game.
					frameDelta = Graphics2.fixedOne / 12;
					dirty = true;

					// An interrupted race goes to the pause menu, and pendingScene remembers the
					// race so the menu can return to it.
					if (currentScene == 54)
					{
						pendingScene = 54;
						setScene(33);
					}

					// In the tutorial's dialog scene, the track restarts through FileStore at half
					// volume.
					if (challengeMode && gameMode == 16 && tutorialStage != 0 && currentScene == 38)
					{
						FileStore.play(0, currentMusic, 0, (FileStore.volume >> 1), 7);
					}
				}
				else
				{
					frameDelta = toSeconds(Graphics2.frameTime);
				}

				if (currentScene == 53 || currentScene == 54)
				{
					// Leaving the intro or the race by interruption or key 18 unloads sounds
					// before opening the pause menu.
					if (Graphics2.interrupted || Graphics2.isKeyPressed(18))
					{
						if (soundEnabled)
						{
							FileStore.unloadAll();
						}

						pendingScene = currentScene;
						setScene(33);
						Graphics2.clearKeys();
					}
				}

				// Pressing any key while the menu state is not 1 switches to menu state 1 and
				// swallows that key, so it does not also act as a choice this frame.
				if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0 && menuState != 1)
				{
					Graphics2.clearKeys();
					menuState = 1;
					subPhase = 0;
					needsRedraw = true;
					dirty = true;
				}

				switch (currentScene)
				{
					case -1:
						if (soundEnabled)
						{
							FileStore.stop();
						}
						Graphics2.quit();
						break;

					// Quitting takes three frames: the first clears the screen to black, the
					// second lets that frame show, and the third switches to scene -1, which stops
					// sound and exits.
					case 0:
						Log.debug(new StringBuffer().append("quit =").append(sceneTimer).toString());

						if (sceneTimer == 0)
						{
							Graphics2.graphics.setColor(0x000000);

							Graphics2.graphics.fillRect(0, 0, screenWidth, screenHeight);

							sceneTimer++;

							break;
						}

						if (sceneTimer == 1)
						{
							sceneTimer++;
							break;
						}

						setScene(-1);
						break;

					// This is the one-time start-up: set up the intro, the text encoding and the
					// records, and load the first sprites from pack /7.
					case 1:
						IntroScreen.init(Graphics2.midlet, GloftFWC2.canvas, Graphics2.getWidth(), Graphics2.getHeight());
						Graphics2.setEncoding("UTF-8");
						colorData = new byte[1];
						colorData[0] = 0;
						initResources();
						Graphics2.open("/7");
						loadLayer(3, true);
						loadLayer(0, true);
						Graphics2.closePack();

						sceneTimer = 3;
						setScene(2);
						break;

					case 2:
						if (sceneEntered)
						{
							menuStep = 0;
						}

						new StringBuffer().append("s_loadStep = ").append(menuStep);

						// Loading is spread over frames, one menuStep per frame, until the step
						// function reports that it is done.
						if (runGeneralStep(menuStep))
						{
							setScene(4);
						}

						menuStep++;
						break;

					case 3:
						if (sceneEntered)
						{
							menuStep = 0;
						}

						if (runInitStep(menuStep))
						{
							setScene(14);
						}
						menuStep++;
						break;

					case 4:
						if (sceneEntered)
						{
							// The splash stays up for at least a tenth of GameConfig.splashTime, even
							// when loading finishes sooner.
							loadTimer = GameConfig.splashTime / 10;
							Graphics2.open("/7");
							loadLayer(106, true);
							menuSprites[7] = sprites[106];
							Graphics2.closePack();

							menuStep = 0;
						}

						if (runMenuEndStep())
						{
							if (loadTimer <= 0)
							{
								setScene(11);
							}
						}
						loadTimer -= frameDelta;
						break;

					case 5:
						if (sceneEntered)
						{
							if (sprites[105] == null)
							{
								Graphics2.open("/7");
								loadLayer(105, true);
								Graphics2.closePack();
							}
						}

						if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
						{
							setScene(11);
						}
						break;

					case 6:
						if (IntroScreen.isEnabled())
						{
							// A failed reset re-enters scene 6 so it is tried again.
							try
							{
								resetState();
							}
							catch (Throwable e)
							{
								setScene(6);
							}
						}
						break;

					case 7:
						if (IntroScreen.isEnabled())
						{
							int action = 0;

							// The last pressed key in index order wins. That key is cleared so it
							// is not read again next frame.
							for (int i = 0; i != menuIndexMap.length; i++)
							{
								if (Graphics2.isKeyDown(i))
								{
									action = menuIndexMap[i];
									Graphics2.clearKey(i);
								}
							}

							// Key 18 also clears key 5, so the same confirm press is not handled
							// twice.
							if (Graphics2.isKeyDown(18))
							{
								action = 25;
								Graphics2.clearKey(5);
								Graphics2.clearKey(18);
							}
							else if (Graphics2.isKeyDown(19))
							{
								action = 26;
								Graphics2.clearKey(19);
							}

							boolean leaving = false;
							try
							{
								// Any failure in the intro update sends the flow back to scene 6.
								leaving = IntroScreen.update(action);
							}
							catch (Throwable e)
							{
								setScene(6);
							}

							if (leaving)
							{
								// lastTrack is restored so the music restart logic has a track to
								// resume.
								currentMusic = lastTrack;
								musicAutoRestart = false;
								setScene(17);
							}
						}
						break;

					case 8:
						if (sceneEntered)
						{
							menuStep = 0;
							menuSubStep = 0;
							prepareLoading();
						}
						if (runMenuStep())
						{
							enterMenu();
						}
						break;

					case 10:
						setScene(11);
						break;

					case 11:
					{
						if (sceneEntered)
						{
							// The splash sprites are released before the sound question menu is
							// built.
							sprites[0] = null;
							sprites[105] = null;
							sprites[106] = null;

							setupMenu(soundPromptItems, soundEnabled ? 0 : 1, true, true);
							menuState = 1;
						}

						if (Graphics2.interrupted)
						{
							selectedItem = 1;
						}

						int key;

						if ((key = pollSimpleSelection()) != -1)
						{
							// Item 68 turns sound on and loads it. Any other choice turns sound
							// off. Both go on to scene 3.
							if (key == 68)
							{
								soundEnabled = true;
								loadSounds();
								playClick();
							}
							else
							{
								soundEnabled = false;
							}
							applyShakeVolume();

							closeMenu();

							setScene(3);
						}
						break;
					}

					case 12:
					{
						if (sceneEntered)
						{
							setupMenu(tutorialPromptItems, 0, true, true);
						}

						if (Graphics2.interrupted)
						{
							selectedItem = 1;
						}

						int key;

						if ((key = pollSimpleSelection()) != -1)
						{
							if (key == 68)
							{
								handleCommand(14);

								resetFlag = true;
							}
							else
							{
								setScene(39);
							}

							closeMenu();
						}
						break;
					}

					case 14:
						if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
						{
							loadSounds();

							setScene(16);
						}
						break;

					case 16:
						if (sceneEntered && soundEnabled)
						{
							FileStore.stop();
							FileStore.play(0, 1, 7);
							currentMusic = -1;
							musicAutoRestart = false;
						}

						if (Graphics2.getPressedKey() != -1 && Graphics2.getPressedKey() != 0)
						{
							setScene(17);
						}
						break;

					case 17:
						if (sceneEntered)
						{
							int[] menus = mainMenuItems;

							// The entry with id 247 is taken out of the main menu when the intro
							// is disabled.
							if (!IntroScreen.isEnabled())
							{
								menus = removeAt(menus, findIndex(menus, 247));
							}

							setupMenu(menus, 0, true, true);
							// The menu music is restarted only when coming back from loading, the
							// intro or the season scene. currentMusic -1 keeps the automatic
							// restart from replacing it.
							if (previousScene == 8 || previousScene == 7 || previousScene == 52)
							{
								if (soundEnabled)
								{
									FileStore.stop();
									FileStore.play(0, 1, 7);
									currentMusic = -1;
									musicAutoRestart = false;
								}
							}

							sprites[104] = null;
						}

						// a key sequence typed in the main menu toggles the cheat mode
						if (Graphics2.isKeyPressed(cheatKeys[cheatIndex]))
						{
							new StringBuffer().append("CHEAT: cheat state #").append(cheatIndex);
							cheatIndex++;
						}
						else if (Graphics2.getPressedKey() != -1)
						{
							cheatIndex = 0;
						}
						// Finishing the whole sequence flips cheatActive and starts the count
						// over, so typing the sequence again switches the mode back.
						if (cheatIndex == cheatKeys.length)
						{
							cheatIndex = 0;
							cheatActive = (!cheatActive);
							initTables(cheatActive);
							new StringBuffer().append("CHEAT: cheat mode is ").append(cheatActive ? "activated" : "deactivated");
						}

						handleCommand(pollSimpleSelection());
						updateTransition(true);
						break;

					case 18:
						// prevMenuState keeps the previous frame's menu state.
						prevMenuState = menuState;

						if (sceneEntered)
						{
							setupMenu(playMenuItems, 0, true, true);
							menuState = 2;
						}

						handleCommand(pollSimpleSelection());
						if (Graphics2.isKeyReleased(19))
						{
							setScene(17);
						}
						updateTransition(true);
						break;

					case 19:
						updateMenu();
						break;

					case 20:
					{
						if (sceneEntered)
						{
							menuState = 2;
							pendingLevel = 0;
						}

						int width = sprites[10].frames.getFrameWidth(0);

						if (Graphics2.isKeyReleased(3))
						{
							scrollTimer = GameConfig.scrollDuration;
							scrollDelta = -1;

							// previousPendingLevel keeps the level shown before the move, so the old and new
							// entries can be drawn during the scroll.
							previousPendingLevel = pendingLevel;
							pendingLevel--;
							// pendingLevel cycles through the five entries 0..4 in both
							// directions.
							if (pendingLevel < 0)
							{
								pendingLevel = 4;
							}

							startMusic();
						}
						else if (Graphics2.isKeyReleased(4))
						{
							startMusic();

							scrollTimer = GameConfig.scrollDuration;
							scrollDelta = 1;

							previousPendingLevel = pendingLevel;
							pendingLevel++;
							if (pendingLevel > 4)
							{
								pendingLevel = 0;
							}
						}

						if (scrollTimer > 0)
						{
							scrollTimer -= frameDelta;
							if (scrollTimer < 0)
							{
								scrollTimer = 0;
							}
						}
						else
						{
							scrollDelta = 0;
						}

						if (Graphics2.isKeyReleased(19))
						{
							playClick();
							setScene(17);
						}

						// A level can be entered only if bit pendingLevel + 1 of raceFlags[0] is
						// set. Its group number is parsed from text entry 729 + pendingLevel.
						if ((Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5)) && testBit(raceFlags[0], pendingLevel + 1))
						{
							playClick();
							currentGroup = Integer.valueOf(Graphics2.getString(729 + (pendingLevel))).intValue();
							setScene(19);
						}

						// The cursor offset shrinks with scrollTimer. With width 100 and the timer
						// at half its duration, the offset is 50 in the scroll direction.
						// Multiplying before dividing keeps the integer result exact.
						cursorOffsetX = (scrollDelta * (width * scrollTimer) / GameConfig.scrollDuration);

						updateTransition(false);
						break;
					}

					case 21:
					{
						if (sceneEntered)
						{
							int[] menus = optionsMenuItems;

							// The extra row with id 83 is shown only when resetOffered is set.
							if (!resetOffered)
							{
								menus = removeAt(optionsMenuItems, findIndex(optionsMenuItems, 83));
							}

							setupMenu(menus, 0, false, true);
							menuState = 1;
						}

						handleCommand(pollSelection(true));
						if (Graphics2.isKeyReleased(19))
						{
							playClick();

							writeRecords(false);
							setScene(17);
						}

						updateTransition(false);
						break;
					}

					case 22:
					{
						if (sceneEntered)
						{
							setupMenu(helpMenuItems, 0, false, true);
						}

						int choice;
						handleCommand(choice = pollSelection(true));

						// Command 14 is run a second time with resetFlag cleared.
						if (choice == 14)
						{
							resetFlag = false;
							handleCommand(choice);
						}

						if (choice == 13)
						{
							carOffset = 0;
							setScene(24);
						}

						refreshDetails(false, true);

						if (Graphics2.isKeyReleased(19))
						{
							setScene(17);
						}

						updateTransition(true);
						break;
					}

					case 23:
					{
						if (sceneEntered)
						{
							setupMenu(controlsMenuItems, 0, false, true);
						}

						switch (pollSimpleSelection())
						{
							// Item 86 opens the car list at offset 9, and item 87 at offset 3.
							case 86:
								carOffset = 9;
								setScene(24);
								break;

							case 87:
								carOffset = 3;
								setScene(24);
								break;

							default:
								break;
						}

						if (Graphics2.isKeyReleased(19))
						{
							playClick();
							setScene(33);
						}
						break;
					}

					case 24:
						updateLevelSelect();
						break;

					case 25:
						updateCredits();
						break;

					case 26:
					{
						if (Graphics2.interrupted)
						{
							selectedItem = 1;
						}
						if (sceneEntered)
						{
							selectedItem = 1;
						}
						int key;
						// Any choice other than 68, including the back key, goes back.
						if ((key = pollSimpleSelection()) != -1 || Graphics2.isKeyReleased(19))
						{
							if (key == 68)
							{
								enterMenu();
							}
							else
							{
								goBack();
							}
							closeMenu();
						}
						if (previousScene == 17)
						{
							updateTransition(false);
						}
						break;
					}

					case 27:
						updateResults();
						break;

					case 28:
						updateStandings();
						break;

					// Unloading the menu happens once on entry: layers, fonts, sprites, sounds and
					// tables are dropped, with garbage collection before and after.
					case 29:
						if (sceneEntered)
						{
							menuSubStep = 0;
							loadStep = 0;
							Racer.spawnCount = 0;
							Racer.eventMask = 0;

							Log.debug("menu unload");
							Graphics2.collectGarbage();
							releaseLayer(36);
							releaseLayer(10);
							releaseLayer(11);
							releaseLayer(8);

							menuSprites[3] = null;
							menuSprites[4] = null;

							sprites[0] = null;
							sprites[62] = null;

							if (soundEnabled)
							{
								FileStore.unloadAll();
							}

							FileStore.unload(0);

							menuIndexMap = null;
							carRatings = null;
							Graphics2.collectGarbage();
						}
						// An interruption restarts loading from step 0.
						if (Graphics2.interrupted)
						{
							loadStep = 0;
						}

						needsRedraw = true;
						if (loadLevelStep())
						{
							startRace();
							needsRedraw = false;
						}
						break;

					case 31:
						FileStore.stop();
						// Loading takes at least two frames. The first frame prepares, clears race
						// data and paints the loading screen. The second picks the next scene and
						// loads it.
						if (sceneTimer == 0)
						{
							// prepareLoading clears the race's mode, which the routing below reads
							boolean demo = challengeMode;
							int mode = gameMode;
							prepareLoading();
							challengeMode = demo;
							gameMode = mode;
							clearRaceData();
						}
						drawHeader();

						if (sceneTimer == 1)
						{
							drawProgress(GameConfig.loadingBarX, 200, 0, 28, false);
							// The next scene depends on the mode. Bonus levels continue or return
							// to the menu. A finished season shows scene 52. An ended level
							// returns to the menu. Otherwise the next race follows, with
							// currentIndex advancing.
							if (quickRace || challengeMode)
							{
								if (gameMode == 16)
								{
									if (resetFlag && !levelEnded)
									{
										setSceneWithBackup(8, 40);
										resetFlag = false;
									}
									else
									{
										levelEnded = false;
										setSceneWithBackup(8, 17);
									}
								}
								else if (challengeMode && !levelEnded)
								{
									setSceneWithBackup(8, 19);
								}
								else
								{
									levelEnded = false;
									setSceneWithBackup(8, 17);
								}
							}
							else if (raceOver)
							{
								raceOver = false;
								setSceneWithBackup(8, 52);
							}
							else if (levelEnded)
							{
								levelEnded = false;
								setSceneWithBackup(8, 17);
							}
							else
							{
								currentIndex++;
								setSceneWithBackup(8, 39);
							}

							Graphics2.collectGarbage();
							break;
						}
						sceneTimer++;
						break;

					case 32:
						setScene(pendingScene);
						continueMode = false;
						if (soundEnabled)
						{
						}
						break;

					case 33:
					{
						if (sceneEntered)
						{
							// The pause menu has its own item list in a challenge outside mode 16.
							if (challengeMode && gameMode != 16)
							{
								setupMenu(challengePauseMenuItems, 0, false, true);
							}
							else
							{
								setupMenu(pauseMenuItems, 0, false, true);
							}

							continueMode = true;
							levelEnded = false;
						}
						FileStore.stop();

						// The current track is moved to lastTrack and the automatic restart is
						// cancelled while the pause menu is open.
						if (currentMusic != -1)
						{
							lastTrack = currentMusic;
						}

						currentMusic = -1;
						delayMillis = 0L;

						handleCommand(pollSimpleSelection());

						// Leaving the pause menu with the back key rearms the music restart and
						// returns to the scene that opened it.
						if (Graphics2.isKeyReleased(19))
						{
							continueMode = false;
							delayMillis = 500L;
							setScene(pendingScene);
						}
						break;
					}

					case 35:
					{
						if (sceneEntered)
						{
							int[] menus = pauseOptionsItems;

							// The entry with id 86 is removed when there is no save data.
							if (!hasSaveData())
							{
								menus = removeAt(menus, findIndex(menus, 86));
							}

							setupMenu(menus, 0, false, true);
						}

						handleCommand(pollSelection(false));

						if (Graphics2.isKeyReleased(19))
						{
							playClick();
							setScene(33);

							writeRecords(false);
						}
						break;
					}

					case 36:
					{
						if (sceneEntered)
						{
							setupMenu(confirmItems, 1, false, true);
							FileStore.stop();
						}
						if (Graphics2.interrupted)
						{
							selectedItem = 1;
						}
						int key;
						if ((key = pollSimpleSelection()) != -1)
						{
							if (key == 68)
							{
								try
								{
									// Confirming a reset from any screen other than 39 clears
									// progress and defaults and then goes back. From screen 39 it
									// only clears chosenIndex, saves, and goes to the main menu.
									if (previousScene != 39)
									{
										resetGame(false, true);
										resetDefaults();
										Graphics2.closePack();
										Graphics2.collectGarbage();
									}
									else
									{
										chosenIndex = -1;
										saveRecords();
									}
								}
								catch (Exception e)
								{
									new StringBuffer().append("[!!] cGame.UpdateResetConfirm: ").append(e);
								}

								if (previousScene != 39)
								{
									goBack();
								}
								else
								{
									setScene(17);
								}
							}
							if (key == 67)
							{
								goBack();
							}
							closeMenu();
						}

						updateTransition(false);
						break;
					}

					case 37:
					{
						// The game picture under this menu is repainted while dirty is set or
						// until animFrame3 reaches 3.
						if (dirty || animFrame3 < 3)
						{
							renderRoad();
						}
						if (sceneEntered)
						{
							setupMenu(raceAgainItems, 1, true, true);
						}
						if (Graphics2.interrupted)
						{
							selectedItem = 1;
						}
						int key;
						if ((key = pollSimpleSelection()) != -1)
						{
							if (key == 68)
							{
								startRace();
							}
							else
							{
								enterMenu();
							}
							closeMenu();
						}
						break;
					}

					case 38:
					{
						if (challengeMode && !menuOpen)
						{
							cameraHeight = 600;
						}

						boolean done;

						if (dialogPages == null)
						{
							done = true;
						}
						else
						{
							// dialogPages holds pairs of shorts: the even entry chooses the
							// animation and dialogLayout, and the odd entry the window frame. That
							// is why dialogPage is shifted left by one. dialogPageCount counts pairs,
							// not shorts.
							short pageKind = dialogPages[(dialogPage << 1)];

							dialogLayout = 5;

							// Kinds 1 and 4 use window dialogLayout 6, and every other kind uses 5.
							if (pageKind == 1)
							{
								dialogLayout = 6;
							}
							else if (pageKind == 4)
							{
								dialogLayout = 6;
							}

							// dialogState runs 0 to open the window, 1 to step through the
							// entries, 2 to close over several frames, and -1 when finished.
							switch (dialogState)
							{
								case 0:
									BaseScreen.selectRegion(dialogLayout, 4);
									BaseScreen.windowVisible = true;
									BaseScreen.endWindow(dialogLayout, 4);
									dialogTicks++;
									dialogState = 1;
									needsRedraw = true;
									break;

								case 1:
								{
									BaseScreen.selectRegion(dialogLayout, 4);
									BaseScreen.windowVisible = true;
									BaseScreen.endWindow(dialogLayout, 4);

									if (Graphics2.isKeyReleased(19))
									{
										dialogTicks = 0;
										dialogState = 2;
									}
									else if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5))
									{
										dialogPage++;
										// Going past the last pair steps back to it, so the reads
										// below stay inside dialogPages while the closing phase
										// starts.
										if (dialogPage >= dialogPageCount)
										{
											dialogPage--;
											dialogTicks = 0;
											dialogState = 2;
										}

										pageKind = dialogPages[(dialogPage << 1)];

										sprites[6].setAnimation(pageKind + 8, -1);
									}

									pageKind = dialogPages[(dialogPage << 1)];

									dialogLayout = 5;

									if (pageKind == 1)
									{
										dialogLayout = 6;
									}
									else if (pageKind == 4)
									{
										dialogLayout = 6;
									}

									short textId = dialogPages[(dialogPage << 1) + 1];

									BaseScreen.selectRegion(dialogLayout, 2);
									BaseScreen.windowFrame = textId;

									// A negative frame value hides the window instead of drawing a
									// frame.
									BaseScreen.windowVisible = (textId >= 0);

									BaseScreen.endWindow(dialogLayout, 2);
									needsRedraw = true;
									break;
								}

								case 2:
									BaseScreen.selectRegion(dialogLayout, 2);
									BaseScreen.windowVisible = false;
									BaseScreen.endWindow(dialogLayout, 2);
									BaseScreen.selectRegion(dialogLayout, 4);

									dialogTicks++;
									// The closing phase lasts until dialogTicks passes 6. The
									// tutorial data is then dropped and dialogState ends at -1,
									// which ends the scene.
									if (dialogTicks > 6)
									{
										dialogState = 0;
										dialogPage = 0;
										dialogPages = null;
										dialogPageCount = 0;
										dialogState = -1;
									}
									needsRedraw = true;
									break;

								default:
									break;
							}

							// A null dialogPages also counts as done, so the scene goes straight on
							// to the race start.
							done = (dialogState == -1);
						}

						if (done)
						{
							finishTutorial();
							setScene(53);
						}
						break;
					}

					// Scene 40 runs command 243 and then falls through into the scene 39 update in
					// the same frame.
					case 40:
						handleCommand(243);

					case 39:
						updateTrackSelect();
						break;

					case 42:
						updateModeSelect();
						break;

					case 43:
					{
						if (sceneEntered)
						{
							setupMenu(recordsMenuItems, 0, false, true);
						}

						int choice;
						handleCommand(choice = pollSelection(true));

						if (choice == 793)
						{
							setScene(44);
						}

						if (choice == 241)
						{
							setScene(45);
						}

						refreshDetails(false, true);

						if (Graphics2.isKeyReleased(19))
						{
							setScene(17);
						}

						updateTransition(true);
						break;
					}

					case 44:
					{
						boolean loadNewName = false;

						if (sceneEntered)
						{
							// Entering the records screen starts track 10 in place of all loaded
							// sounds. musicAutoRestart and currentMusic are set so the automatic restart
							// keeps it playing.
							selectedSlot = 0;

							if (soundEnabled)
							{
								FileStore.unloadAll();
								FileStore.load("/6", 10);
								FileStore.play(10, 0, 7);
								musicAutoRestart = true;
								currentMusic = 10;
							}

							loadNewName = true;
						}

						if (Graphics2.isKeyPressed(2))
						{
							selectedSlot++;
							if (selectedSlot > 1)
							{
								selectedSlot = 0;
							}
						}
						else if (Graphics2.isKeyPressed(1))
						{
							selectedSlot--;
							if (selectedSlot < 0)
							{
								selectedSlot = 1;
							}
						}
						else if (Graphics2.isKeyPressed(3))
						{
							if (selectedSlot == 0)
							{
								recordsTrack--;
								if (recordsTrack < 0)
								{
									// recordsTrack wraps within 0..10 and recordsClass within 0..2,
									// matching the bestScores layout.
									recordsTrack = 10;
								}
							}
							else if (selectedSlot == 1)
							{
								recordsClass--;
								if (recordsClass < 0)
								{
									recordsClass = 2;
								}
							}

							loadNewName = true;
						}
						else if (Graphics2.isKeyPressed(4))
						{
							if (selectedSlot == 0)
							{
								recordsTrack++;
								if (recordsTrack > 10)
								{
									recordsTrack = 0;
								}
							}
							else if (selectedSlot == 1)
							{
								recordsClass++;
								if (recordsClass > 2)
								{
									recordsClass = 0;
								}
							}

							loadNewName = true;
						}

						if (loadNewName)
						{
							// bestScores is laid out team by team with three slots each: 11 teams
							// give 33 entries. Team 4 slot 2 reads index 14.
							formatTime(bestScores[recordsClass + recordsTrack * 3]);
							recordText = textBuffer.toString();
						}

						// Leaving stops track 10 and clears currentMusic so it is not restarted.
						if (Graphics2.isKeyPressed(19))
						{
							FileStore.stop();
							FileStore.unload(10);
							currentMusic = -1;
							playClick();
							setScene(previousScene);
						}
						break;
					}

					case 45:
						updateAwardsList();
						break;

					case 47:
					{
						boolean loadNewName = false;
						if (sceneEntered)
						{
							selectedItem = 0;
							loadNewName = true;
						}

						int changed = 0;

						if (Graphics2.isKeyReleased(3))
						{
							if (selectedItem == 2)
							{
								lapsOption--;

								// lapsOption wraps within the length of GameConfig.lapOptions in both
								// directions.
								lapsOption = lapsOption >= 0 ? lapsOption : GameConfig.lapOptions.length - 1;
								changed = 1;
							}
							else if (selectedItem == 1)
							{
								currentIndex--;
								if (currentIndex < 0)
								{
									currentIndex = 10;
								}

								changed = 1;
								loadNewName = true;
							}
						}
						else if (Graphics2.isKeyReleased(4))
						{
							if (selectedItem == 2)
							{
								lapsOption = ++lapsOption % GameConfig.lapOptions.length;

								changed = 1;
							}
							else if (selectedItem == 1)
							{
								// The increment happens before the modulo, so 10 wraps to 0. The
								// decrement branch wraps 0 to 10, covering the same 11 levels.
								currentIndex = ++currentIndex % 11;
								changed = 1;
								loadNewName = true;
							}
						}
						else if (Graphics2.isKeyReleased(1))
						{
							selectedItem--;
							if (selectedItem < 0)
							{
								selectedItem = 3;
							}

							changed = 1;
						}
						else if (Graphics2.isKeyReleased(2))
						{
							// Four rows are selectable (0..3), and row 3 is the start command.
							selectedItem = ++selectedItem % 4;
							changed = 1;
						}
						else if (Graphics2.isKeyReleased(18) || Graphics2.isKeyReleased(5))
						{
							if (selectedItem == 3)
							{
								handleCommand(261);
							}
							else if (tracksUnlocked[currentIndex] == 1)
							{
								raceLaps = Integer.parseInt(Graphics2.getString(GameConfig.lapOptions[lapsOption]));

								gameMode = -1;
								flagT = false;
								setScene(29);
							}

							changed = 1;
						}

						if (loadNewName && tracksUnlocked[currentIndex] == 1)
						{
							formatTime(recordTimes[currentIndex]);

							recordText = new StringBuffer().append(labels[recordHolders[currentIndex]]).append(" ").append(textBuffer.toString()).toString();
						}

						if (Graphics2.isKeyReleased(19))
						{
							changed = 1;
							setScene(42);
						}

						if (changed != 0)
						{
							refreshDetails(true, true);
						}

						updateTransition(false);
						break;
					}

					case 51:
						if (sceneEntered)
						{
							selectedOption = 0;
						}
						refreshDetails(true, false);
						if (Graphics2.isKeyReleased(19))
						{
							writeRecords(true);
							// Leaving the options screen commits the settings and returns to the
							// bonus level menu or the track menu.
							if (quickRace)
							{
								setScene(47);
								break;
							}
							setScene(39);
							break;
						}
						if (Graphics2.isKeyReleased(1))
						{
							needsRedraw = true;
							selectedOption--;
							if (selectedOption < 0)
							{
								// selectedOption wraps in both directions over GameConfig.optionNames.
								// Each option's value wraps over its own list in
								// GameConfig.optionLabels.
								selectedOption += GameConfig.optionNames.length;
							}
							// Each branch ends the frame with break, so on a frame with navigation
							// or a value change the animations and paintMenu are skipped.
							break;
						}
						if (Graphics2.isKeyReleased(2))
						{
							needsRedraw = true;
							selectedOption++;
							if (selectedOption == GameConfig.optionNames.length)
							{
								selectedOption = 0;
							}
							break;
						}
						if (Graphics2.isKeyReleased(3))
						{
							activeTable[selectedOption]--;
							if (activeTable[selectedOption] < 0)
							{
								activeTable[selectedOption] += GameConfig.optionLabels[selectedOption].length;
							}

							switch (selectedOption)
							{
								case 0:
									gearboxAnimating = true;
									break;

								case 1:
									suspensionAnimating = true;
									break;

								case 2:
									tyresAnimating = true;
									break;

								default:
									break;
							}
							break;
						}
						if (Graphics2.isKeyReleased(4))
						{
							activeTable[selectedOption]++;
							if (activeTable[selectedOption] == GameConfig.optionLabels[selectedOption].length)
							{
								activeTable[selectedOption] = 0;
							}

							switch (selectedOption)
							{
								case 0:
									gearboxAnimating = true;
									break;

								case 1:
									suspensionAnimating = true;
									break;

								case 2:
									tyresAnimating = true;
									break;

								default:
									break;
							}
							break;
						}
						if (gearboxAnimating)
						{
							needsRedraw = true;
							// A value change plays one full cycle of its animation column,
							// advancing every sixth frame and stopping when it wraps to 0.
							if (Graphics2.frameCounter % 6 == 0)
							{
								int frames = sprites[36].frames.getFrameCount(0);
								gearboxFrame++;
								if (gearboxFrame == frames)
								{
									gearboxFrame = 0;
									gearboxAnimating = false;
								}
							}
						}
						if (tyresAnimating)
						{
							needsRedraw = true;
							if (Graphics2.frameCounter % 6 == 0)
							{
								int frames = sprites[36].frames.getFrameCount(2);
								tyresFrame++;
								if (tyresFrame == frames)
								{
									tyresFrame = 0;
									tyresAnimating = false;
								}
							}
						}
						if (suspensionAnimating)
						{
							needsRedraw = true;
							if (Graphics2.frameCounter % 6 == 0)
							{
								int frames = sprites[36].frames.getFrameCount(1);
								suspensionFrame++;
								if (suspensionFrame == frames)
								{
									suspensionFrame = 0;
									suspensionAnimating = false;
								}
							}
						}

						updateTransition(false);
						break;

					case 52:
						updateSeasonScene();
						break;

					case 53:
					{
						// Sounds 15 and 16 are the countdown beeps played in phase 3.
						if (sceneEntered && soundEnabled)
						{
							if (currentMusic == -1)
							{
								currentMusic = lastTrack;
								lastTrack = -1;
							}

							musicAutoRestart = true;
							FileStore.load("/6", 15);
							FileStore.load("/6", 16);
						}

						// introTimer counts time only from phase 1 on. Phase 0 zeroes it, so
						// every phase measures time from its own start.
						if (introPhase >= 1)
						{
							introTimer += frameDelta;
						}
						int countdownFrame = -1;

						updateWorld(frameDelta);

						switch (introPhase)
						{
							case 0:
								introTimer = 0;
								player.acceleration = 0;

								flagD = false;
								introPhase++;
								break;

							case 1:
								if (introStep == 0)
								{
									scrollTotal = Graphics2.fixAdd(scrollTotal, Graphics2.fixMul(scrollPixels, frameDelta));
								}
								else if (introStep == 1)
								{
									scrollTotal = Graphics2.fixSub(scrollTotal, Graphics2.fixMul(scrollPixels, frameDelta));
								}

								// scrollTotal is split into a segment index and a position within
								// a 1024-unit segment. For example, 2500 gives segment 2 at
								// position 452. The Java % and / keep the sign of a negative
								// total, so a negative remainder borrows 1024 from the index
								// (-100 gives segment -1 at position 924).
								segmentOffset = scrollTotal % 1024;
								cameraSegment = scrollTotal / 1024;

								if (segmentOffset < 0)
								{
									segmentOffset += 1024;
									cameraSegment--;
								}
								// A negative segment index wraps to the end of the track, which
								// holds segmentCount segments.
								if (cameraSegment < 0)
								{
									cameraSegment += segmentCount;
								}

								updateWheel();
								if (introStep == 0)
								{
									// The camera height falls linearly from 600 to restCameraHeight
									// over GameConfig.introDuration. With restCameraHeight 204 and half
									// the duration gone, it is 600 - 396/2 = 402.
									cameraHeight = 600 - (600 - restCameraHeight) * introTimer / GameConfig.introDuration;
								}

								// Once introTimer passes the duration, the formula would go below
								// restCameraHeight, so the value is clamped.
								if (cameraHeight < restCameraHeight)
								{
									cameraHeight = restCameraHeight;
								}

								player.steering = 0;
								if (introStep == 1)
								{
									// On the reverse pass the intro ends once the view reaches
									// cameraDistance units beyond the player's position. The view can
									// reach that point in the segment just before the player's, or
									// it can go past that segment entirely.
									if ((cameraSegment == player.segment - 1 && segmentOffset >= player.segmentProgress + cameraDistance) || cameraSegment > player.segment - 1)
									{
										introEnded = true;
									}
								}
								if (introTimer > GameConfig.introDuration)
								{
									introEnded = true;
								}
								// When the intro ends, the view is placed cameraDistance units behind
								// the player. If that goes back past the start of the player's
								// segment, it borrows 1024 from the previous segment, wrapping at
								// segment 0.
								if (introEnded)
								{
									cameraSegment = player.segment;
									segmentOffset = player.segmentProgress - cameraDistance;
									if (segmentOffset < 0)
									{
										segmentOffset += 1024;
										cameraSegment--;
										if (cameraSegment < 0)
										{
											cameraSegment += segmentCount;
										}
									}
									cameraAngle = 0;
									curCurve = player.lastPosX;
									player.lateralSpeed = 0;
									restHorizonY = GameConfig.defaultHorizonY;
									focalLength = 200;
									cameraHeight = 204;
									// cameraDistance is restored to 512 here after the view offset has
									// been computed with the value that was in use during the
									// intro.
									cameraDistance = 512;

									clipBottomMax = screenHeight;

									introTimer = 0;
									introPhase++;
								}
								break;

							case 2:
								countdownFrame = 0;
								playerIndex = Graphics2.fixAdd(playerIndex, Graphics2.fixMul(tileSeed, frameDelta));
								offsetY = Graphics2.toInt(playerIndex);
								if (introTimer > GameConfig.introHoldTime)
								{
									introTimer = 0;
									introStep = 0;
									introPhase++;
								}
								break;

							case 3:
								countdownFrame = 1 + introStep;
								// introTimer equals frameDelta only on the first frame after it
								// was reset. The beep therefore plays once per countdown step,
								// with a different sound for the last step (countdownFrame == 6).
								if (soundEnabled && soundEnabled && introTimer == frameDelta)
								{
									if (countdownFrame == 6)
									{
										FileStore.play(16, 1, 7);
									}
									else
									{
										FileStore.play(15, 1, 7);
									}
								}

								// Each step lasts GameConfig.countdownStep. introStep counts the
								// steps, so countdownFrame runs from 1 to 6, and the scene advances to phase 4
								// after step 6.
								if (introTimer > GameConfig.countdownStep)
								{
									if (countdownFrame == 6)
									{
										introPhase++;
									}
									introTimer = 0;
									introStep++;
								}
								break;

							case 4:
								countdownFrame = -1;
								setScene(54);

								// Only event types 1 and 2 set status bit 0x2 and arm the boost
								// timer at the start. The scene has already been switched to 54
								// either way.
								if (eventType != 1 && eventType != 2)
								{
									break;
								}
								statusCode |= 0x2;
								Racer.boostActive = GameConfig.boostDuration;
								break;

							default:
								break;
						}

						if (Graphics2.isKeyReleased(19))
						{
							introEnded = true;
						}

						renderRoad();
						if (introPhase > 1)
						{
							drawSoftKeys(4);
						}
						else
						{
							drawSoftKeys(12);
						}

						if (countdownFrame != -1)
						{
							sprites[61].frames.paint(Graphics2.graphics, countdownFrame, screenWidth >> 1, offsetY, 0);
						}

						// The player's speed is eased toward GameConfig.launchSpeed on every intro
						// frame, at three times the frame delta per frame.
						player.speed = approach(player.speed, GameConfig.launchSpeed, frameDelta * 3);
						break;
					}

					case 54:
					{
						if (sceneTimer == 0)
						{
							// On the first race frame the countdown sprite layer is released and
							// the race track is started.
							if (sprites[61] != null)
							{
								releaseLayer(61);
							}
							sceneTimer++;

							if (soundEnabled)
							{
								if (currentMusic == -1)
								{
									currentMusic = lastTrack;
									lastTrack = -1;
								}

								musicAutoRestart = true;
								FileStore.play(currentMusic, 0, 7);
							}
						}

						// each key sequence typed during the race triggers one cheat
						for (int i = 0; i < cheatProgress.length; i++)
						{
							if (Graphics2.isKeyPressed(cheatPatterns[i][cheatProgress[i]]))
							{
								cheatProgress[i] += 1;
							}
							else if (Graphics2.getPressedKey() != -1)
							{
								cheatProgress[i] = 0;
							}

							if (cheatProgress[i] == cheatPatterns[i].length)
							{
								cheatProgress[i] = 0;
								switch (i)
								{
									case 0:
									{
										if (challengeMode)
										{
											phase = 3;
											break;
										}

										Racer leader;
										if ((leader = enemies[0]) != player)
										{
											// The leader and the player swap positions, so both
											// the enemies array and each racer's position stay
											// consistent.
											enemies[player.position] = leader;
											leader.position = player.position;
											enemies[0] = player;
											player.position = 0;
										}
										// Setting the lap to the target lap count makes the race
										// finish on this frame.
										player.lap = raceLaps;
										finishReached = true;
										break;
									}

									case 1:
									{
										if (challengeMode)
										{
											phase = 4;
											break;
										}

										Racer lastRacer;
										// This is the same swap as above, with the last place.
										if ((lastRacer = enemies[enemies.length - 1]) != player)
										{
											enemies[player.position] = lastRacer;
											lastRacer.position = player.position;
											enemies[enemies.length - 1] = player;
											player.position = enemies.length - 1;
										}
										player.lap = raceLaps;
										finishReached = true;
										break;
									}

									case 2:
										paused = true;
										messagePanelTimer = GameConfig.messageDuration / 3;
										setScene(57);
										break;

									case 3:
										player.lap++;
										messagePanelTimer = GameConfig.messageDuration / 3;
										setScene(57);
										break;

									case 4:
										debugMode = true;
										raceLaps = -1;
										messagePanelTimer = GameConfig.messageDuration / 3;
										setScene(57);
										break;

									case 5:
										eventType = 1;
										setScene(57);
										break;

									case 6:
										startLevel();
										break;

									default:
										break;
								}
							}
						}

						if (debugMode)
						{
							// digits typed on the keypad build a number that is sent as a debug command
							for (int i = 1; i <= 15; i++)
							{
								if (Graphics2.isKeyPressed(i))
								{
									if (debugNumber != 0)
									{
										debugNumber *= 10;
									}

									if (i < 6)
									{
										int digit = 0;
										switch (i)
										{
											case 1:
												digit = 2;
												break;

											case 2:
												digit = 8;
												break;

											case 3:
												digit = 4;
												break;

											case 4:
												digit = 6;
												break;

											case 5:
												digit = 5;
												break;

											default:
												break;
										}

										debugNumber += digit;
									}
									else
									{
										debugNumber += i - 6;
									}
								}
							}

							// Any value of 796 or more is discarded, so only numbers below 796, the
							// text ids, can reach showMessageById.
							if (debugNumber >= 796)
							{
								debugNumber = 0;
							}

							// Key 16 sends the collected number and clears it. A value of 0 is
							// never sent.
							if (Graphics2.isKeyPressed(16) && debugNumber != 0)
							{
								showMessageById(debugNumber, true);
								debugNumber = 0;
							}
						}

						// In a challenge, the race logic stops here for this frame once the challenge
						// update reports an end or the exit menu has been shown.
						if (challengeMode)
						{
							if (exitMenuShown)
							{
								player.acceleration = 0;
								renderRoad();
							}
							if (updateChallenge() || exitMenuShown)
							{
								break;
							}
						}
						else
						{
							// Reaching the target lap count ends the race. finishReached stays set
							// once true.
							finishReached = finishReached || (player.lap == raceLaps);
						}

						if (!finishReached && player.lap != -1)
						{
							// Lap and total time gain at most 500 per frame, so one long stall
							// cannot add a large jump to either.
							raceLapTimes[player.lap] += (frameDelta < 500 ? frameDelta : 500);
							raceElapsed += (frameDelta < 500 ? frameDelta : 500);
						}
						updateWorld(frameDelta);
						updateRacers(frameDelta);

						if (autoPlay)
						{
							updateActors();
						}
						updateNeedle();
						initSparkles();

						if (finishReached && !challengeMode)
						{
							// The first finished frame records the result and starts
							// GameConfig.resultDelay. The results are stored when that delay has
							// run out.
							if (resultTimer == 0)
							{
								resultTimer = GameConfig.resultDelay;
								if (player.lap == raceLaps)
								{
									finished[player.driverId] = raceElapsed;
									statusCode |= 0x4;

									int pos = player.position;
									int swap;

									// The player's finish time is bubbled up past drivers ahead
									// with larger times, one swap per step. This keeps the
									// finished table ordered by position as far as the player
									// moved.
									while (pos > 0 && (finished[enemies[pos].driverId] < finished[enemies[pos - 1].driverId]))
									{
										swap = finished[enemies[pos].driverId];
										finished[enemies[pos].driverId] = finished[enemies[pos - 1].driverId];
										finished[enemies[pos - 1].driverId] = swap;
										pos--;
									}
								}
								else if (player.health <= 0)
								{
									finished[player.driverId] = 0;
									statusCode |= 0x8;
									sortActorsByOrder();
								}
								else if (player.disqualified)
								{
									finished[player.driverId] = 0;
									statusCode |= 0x10000;
									sortActorsByOrder();
								}
								else
								{
									finished[player.driverId] = 0;
									statusCode |= 0x4;
								}
							}
							else if ((resultTimer -= frameDelta) <= 0)
							{
								player.reset();
								player.active = false;
								resultTimer = 0;

								int previousRank = levelRank;

								Racer.eventMask = 0;
								int lvl, slot;
								if (quickRace)
								{
									lvl = currentIndex;
									slot = raceClass;
								}
								else
								{
									lvl = seasonRace;
									slot = currentRaceSlot;
								}

								int place = player.position;

								// Per-level result tables hold three slots per level, at index lvl
								// * 3 + slot. For example, level 4 slot 2 is index 14.
								int idx = lvl * 3 + slot;
								if (place == 0)
								{
									firstPlaces[idx]++;
								}
								else if (place == 1)
								{
									secondPlaces[idx]++;
								}
								else if (place == 2)
								{
									thirdPlaces[idx]++;
								}

								// best lap time of this race
								int bestLap = Integer.MAX_VALUE;

								for (int lapIndex = 0; lapIndex < player.lap; lapIndex++)
								{
									if (raceLapTimes[lapIndex] != 0)
									{
										if (raceLapTimes[lapIndex] < bestLap)
										{
											bestLap = raceLapTimes[lapIndex];
										}
									}
								}

								if ((idx = lvl * 3 + slot) >= 0)
								{
									if (bestScores[idx] == 0 || bestLap < bestScores[idx])
									{
										bestScores[idx] = bestLap;
										bestUpdated = true;
									}
								}

								// The per-level record keeps the time and the driver who set it
								// together, so labels[recordHolders[...]] names the holder.
								if (recordTimes[lvl] == 0 || bestLap < recordTimes[lvl])
								{
									recordTimes[lvl] = bestLap;
									recordHolders[lvl] = player.driverId;
								}

								if (quickRace)
								{
									// A top-three finish unlocks the next bonus level (up to index
									// 9) or this career level (up to index 12). It marks
									// achievement bit 24 only when that level was still locked.
									if (player.position < 3 && lvl < 9 && tracksUnlocked[lvl + 1] == 0)
									{
										unlockedTrack = (lvl + 1);
										tracksUnlocked[unlockedTrack] = 1;
										gameState = 3;

										achievementBits = setBit(achievementBits, 24);
									}
								}
								else
								{
									if (player.position < 3 && lvl < 13 && tracksUnlocked[lvl] == 0)
									{
										unlockedTrack = (lvl);
										tracksUnlocked[unlockedTrack] = 1;
										gameState = 3;

										achievementBits = setBit(achievementBits, 24);
									}
									updateRanking();
								}

								Log.debug("before prepare");
								prepareResults();
								// previousRank holds levelRank from before updateRanking, so awardAchievements
								// can compare the old and new rank after the results are prepared.
								awardAchievements(previousRank);
								saveRecords();
								setScene(27);
							}
						}

						renderRoad();
						// Racers and the overlay are hidden in challenge phases 2 and 3.
						if (!challengeMode || (phase != 3 && phase != 2))
						{
							paintRacers();
							paintOverlay();
						}
						drawSoftKeys(4);

						drawHud(screenWidth >> 1, 109);

						if (messagePanelTimer > 0)
						{
							messagePanelTimer -= frameDelta;
							int offX = 0;
							int offY = 0;

							// messagePanelTimer counts down from GameConfig.messageDuration. During the
							// first slideTime the panel drops in from 65 pixels above. During the
							// last slideTime it slides right toward messageEndX.
							if (messagePanelTimer < GameConfig.messageSlideTime)
							{
								offX = (GameConfig.messageSlideTime - messagePanelTimer) * (GameConfig.messageEndX - 98) / GameConfig.messageSlideTime;
							}
							else if (messagePanelTimer > GameConfig.messageDuration - GameConfig.messageSlideTime)
							{
								offY = (messagePanelTimer - (GameConfig.messageDuration - GameConfig.messageSlideTime)) * (65) / GameConfig.messageSlideTime;
							}

							Graphics2.graphics.setColor(0xFFFFFF);

							drawClipped(98 + offX, 60 - offY, bufferImage.getWidth() + 4, 5);

							Graphics2.graphics.drawImage(bufferImage, 100 + offX, 62 - offY, Graphics.TOP | Graphics.LEFT);
						}
						break;
					}

					case 55:
						startRace();
						break;

					case 57:
					{
						// The game frame is drawn into an off-screen image by swapping
						// Graphics2.graphics. The saved context must be put back before the scene
						// changes, or every later frame would paint into the discarded image.
						Graphics savedGraphics = Graphics2.graphics;

						Graphics2.graphics.setColor(0xFFFFFF);

						setClipRegion(0, 0, 320, 240);

						drawClipped(0, 0, 320, 240);

						Image frame;
						Graphics2.graphics = (frame = Image.createImage(screenWidth, screenHeight)).getGraphics();
						renderRoad();

						// This copies the part of the frame centred horizontally and aligned to
						// the bottom of the view into bufferImage, which is later slid in as the
						// message panel.
						bufferImage.getGraphics().drawImage(frame, -(viewWidth / 2 - bufferImage.getWidth() / 2), -(viewHeight - bufferImage.getHeight()), 0);

						// turn the captured picture grey, a few rows at a time
						Image shaded = bufferImage;
						Graphics target = shaded.getGraphics();
						// Only as many whole rows as fit in scratchBuffer are converted per pass.
						// A 4096-int buffer with a 120-pixel-wide image gives 34 rows per pass,
						// and the last pass is cut short at the image height.
						int rowsPerPass = scratchBuffer.length / shaded.getWidth();
						int width = shaded.getWidth();
						int height = shaded.getHeight();
						int rowEnd = 0;
						for (int rowStart = 0; rowStart < height; rowStart = rowEnd)
						{
							if ((rowEnd += rowsPerPass) > height)
							{
								rowEnd = height;
							}
							// Rows rowStart to rowEnd-1 are read and written back at the same
							// offsets, so the image is converted in place band by band.
							getImageRGB(shaded, scratchBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart);
							for (int i = 0; i < (rowEnd - rowStart) * width; i++)
							{
								// This is a plain average of the red, green and blue bytes, so
								// alpha is dropped. Pure red 0xFF0000 becomes 85, written back as
								// 0x555555.
								int average = ((scratchBuffer[i] & 0xff) + (scratchBuffer[i] >> 8 & 0xff) + (scratchBuffer[i] >> 16 & 0xff)) / 3;
								int grey = Graphics2.toInt(average * Graphics2.fixedOne);
								scratchBuffer[i] = grey + (grey << 8) + (grey << 16);
							}
							target.drawRGB(scratchBuffer, 0, width, 0, rowStart, width, rowEnd - rowStart, false);
						}

						Graphics2.graphics = savedGraphics;

						setScene(54);
						break;
					}

					case 59:
					{
						// The exit menu is built only once per race. exitMenuShown marks that it
						// is shown.
						if (sceneEntered)
						{
							if (!exitMenuShown)
							{
								exitMenuShown = true;
								exitRequested = false;
								gameOver = true;
								player.acceleration = 0;

								int[] menus = new int[]
								{
									424, 68, 67
								};
								setupMenu(menus, 1, false, true);
							}
							FileStore.stop();
						}

						int key;
						if ((key = pollSimpleSelection()) != -1)
						{
							// Choice 68 restarts the race. Any other choice goes to the loading
							// scene.
							if (key == 68)
							{
								startRace();
							}
							else
							{
								setScene(31);
							}
							closeMenu();
						}
						break;
					}

					default:
						break;
				}

				// The frame counter, the repaint and the post-update run after every scene,
				// including frames that changed the scene; the scene is drawn before a change
				// takes effect, so a new scene is first drawn after its first update.
				frameCount++;
				drawScreen();
				updateScene();
			}
			return;
		}
		catch (Exception e)
		{
			Log.exception(e);
			Log.error(e.getMessage());
			Log.show();
			return;
		}
		catch (OutOfMemoryError e)
		{
			// Out-of-memory reports also log the total and free heap in kilobytes.
			Log.error("WOOPS! OUT OF MEMORY!");
			Log.error(new StringBuffer().append("Total=").append(Runtime.getRuntime().totalMemory() / 1024L).toString());
			Log.error(new StringBuffer().append("Free=").append(Runtime.getRuntime().freeMemory() / 1024L).toString());
			Log.exception(e);
			Log.error(e.getMessage());
			Log.show();
			return;
		}
		catch (Error e)
		{
			Log.exception(e);
			Log.error(e.getMessage());
			Log.show();
			return;
		}
	}
	private static boolean flagR;
	private static boolean flagS;
	private static boolean flagT;

	private static boolean flagU = true;

	private static int unlockedTrack;
	private static int loadTimer;
	static int raceElapsed;
	private static int resultTimer;

	private static int[] stateArray;

	private static boolean gearboxAnimating;
	private static boolean tyresAnimating;
	private static boolean suspensionAnimating;
	private static int gearboxFrame;
	private static int tyresFrame;
	private static int suspensionFrame;
	private static int[] laneMapA;
	private static int[] laneMapB;
	private static boolean bestUpdated = false;
	static int raceSlotA = 0;
	static int raceSlotB = 0;
	static int rankingIndex = 0;
	static int rankingCount = 0;
	static int resultIndex = 0;
	private static boolean introEnded;
	static int statusCode;
	private static int nextSpawnX;
	private static int animFrame3;
	private static boolean exitMenuShown;
	private static boolean pendingBack;

	public static boolean continueMode;
	private static int hideTimer;
	private static int scrollTimer;
	private static boolean resetFlag;
	static int levelRank;
	private static int recordsTrack;
	private static int recordsClass;
	private static int selectedSlot;

	private static int[] menuOrderIdx;
	private static boolean drawBonusBar = false;

	private static int originalBottom2;

	private static int fadeTimer;
	private static int[] columnBuffer;

	private static int wobbleStep;
	private static int slideInY = 0;
	private static int barCount;
	private static int wheelBaseY;
	private static int wheelY;
	private static int wobbleScale;

	static int frameDelay;
	private static int idleTicks;
	private static int[] scratchBuffer2;

	private static void updateCredits()
	{
		if (sceneEntered)
		{
			lineScrollStep = -1;
			selectRegion(16, 2);
			clipX = regionX;
			clipY = regionY;
			clipW = regionW;
			clipH = regionH;

			layoutTextCount = 1;
			layoutTexts[1] = "";
			endWindow(16, 2);

			Graphics2.open("/7");

			loadLayer(106, true);
			// 149 lines are read from string ids 88 to 236; drawCredits must use the same base id
			// 88 so text and offsets line up.
			lineCount = 149;
			lineOffsets = new short[lineCount];

			final int lineHeight = fontSprites[0].frames.getLineHeight() + fontSprites[0].frames.getLineSpacing();
			visibleLines = (clipY + clipH) / lineHeight;

			int yPos = 0;

			for (int i = 0; i < lineCount; ++i)
			{
				// A line with no string keeps offset -1 but still takes up one line height, so later
				// lines keep their spacing.
				lineOffsets[i] = -1;
				String line = Graphics2.getString(i + 88);

				if (line != null)
				{
					lineOffsets[i] = (short)yPos;

					// The logo placeholder string takes the logo frame height instead of a text line
					// height.
					if (!line.equals("FERRARI_LOGO_NOT_TRANSLATE"))
						yPos += lineHeight;
					else
						yPos += (short)sprites[106].frames.getFrameHeight(0);
				}
				else
					yPos += lineHeight;
			}

			// Text starts just below the clip bottom and scrolls up into view.
			lineTop = clipY + clipH;

			if (soundEnabled)
			{
				FileStore.stopAll();
				FileStore.load("/6", 11);
				FileStore.play(11, 0, 7);

				drawBonusBar = true;
				currentMusic = 11;
			}
		}
		else
		{
			// The first visible line is how many line heights the text top sits above the clip top,
			// clamped to 0 while the text is still below the clip.
			firstLine = (clipY - lineTop) / (fontSprites[0].frames.getLineHeight() + fontSprites[0].frames.getLineSpacing());

			if (firstLine < 0)
				firstLine = 0;

			// After scrolling past the bottom, the text is moved up by the clip height plus the whole
			// text height so it wraps around from the top.
			if (lineTop > clipY + clipH)
			{
				lineTop -= clipH;
				lineTop -= lineCount * (fontSprites[0].frames.getLineHeight() + fontSprites[0].frames.getLineSpacing());
			}

			// Once every line has scrolled past the top, the credits restart just below the clip.
			if (firstLine >= lineCount)
			{
				lineTop = clipY + clipH;
				firstLine = (clipY - lineTop) / (fontSprites[0].frames.getLineHeight() + fontSprites[0].frames.getLineSpacing());

				if (firstLine < 0)
					firstLine = 0;
			}

			// Leaving clears the logo sprite, the text pack and the offsets before the scene change,
			// and hands the music id kept in currentMusic to the transition before clearing it.
			if (Graphics2.isKeyPressed(19))
			{
				sprites[106] = null;

				Graphics2.closePack();

				refreshDetails(true, true);

				setScene(17);
				lineOffsets = null;

				FileStore.stop();

				FileStore.unload(currentMusic);
				currentMusic = -1;
				return;
			}
			else if (Graphics2.isKeyPressed(2))
			{
				if (lineScrollStep > 0)
					lineScrollStep = 0;
				else if (lineScrollStep > -2)
					--lineScrollStep;
			}
			else if (Graphics2.isKeyPressed(1))
			{
				if (lineScrollStep < 0)
					lineScrollStep = 0;
				else if (lineScrollStep < 2)
					++lineScrollStep;
			}

			lineTop += lineScrollStep;
		}
	}

	private static void drawCredits()
	{
		drawLayer(Graphics2.graphics, 17, 0, 0);

		sprites[11].frames.setPalette(2);
		sprites[11].draw(Graphics2.graphics, 0, 120, 65);

		drawLayer(Graphics2.graphics, 16, 0, 0);

		selectRegion(16, 3);
		int titleX = regionX;
		int titleY = regionY;

		drawText(Graphics2.getString(19 + 227), 2, titleX, titleY, 3);

		drawHeaderFrame();

		drawSoftKeys(1);

		try
		{
			Graphics2.setClip(clipX, clipY, clipW, clipH);

			// Only lines from firstLine through firstLine + visibleLines are drawn, and never past
			// lineCount.
			for (int index = firstLine; index <= firstLine + visibleLines && index < lineCount; ++index)
			{
				String text = Graphics2.getString(88 + index);

				if (text != null)
				{
					// Line 2 gets the MIDlet-Version application property appended.
					if (index == 2)
						text = Graphics2.getString(88 + index) + " " + ((MIDlet)GloftFWC2.instance).getAppProperty("MIDlet-Version");

					if (text.equals("FERRARI_LOGO_NOT_TRANSLATE"))
					{
						sprites[106].frames.setPalette(1);
						sprites[106].frames.paint(Graphics2.graphics, 0, (screenWidth >> 1) - (sprites[106].frames.getFrameWidth(0) >> 1), lineTop + lineOffsets[index], 0);
					}
					else
					{
						fontSprites[1].frames.setPalette(0);
						drawText(text, 1, screenWidth >> 1, lineTop + lineOffsets[index], 17);
					}
				}
			}
		}
		catch (Throwable throwable)
		{
		}
	}

	private static void updateAwardsList()
	{
		prevMenuState = menuState;

		int entryHeight = 72;

		if (sceneEntered)
		{
			menuOrderIdx = new int[24];

			// Slot 0 is left at 0 and slots 1 to 23 hold 0 to 22.
			for (int i = 1; i < 24; ++i)
				menuOrderIdx[i] = i - 1;

			setupMenu(menuOrderIdx, 0, true, false);

			menuState = 2;
			scrollY = 0;
			selectedItem = firstItem = 0;
			cursorRow = 0;

			selectRegion(10, 4);
			listHeight = regionH; // height

			slideTimer = slideDuration;
		}

		// MOVE UP
		if (Graphics2.isKeyPressed(1))
		{
			// wraps to the bottom from the first item
			if (selectedItem == 0)
			{
				// Wrapping to the last item puts it in the second visible row, so the window starts
				// one item earlier.
				selectedItem = focusCount - 1;
				firstItem = focusCount - 2;
				cursorRow = 1;
			}
			else if (cursorRow == 0)
				moveDirection = 1;
			else
				moveDirection = 3;

			startMusic();

			needsRedraw = true;
			itemSide = 0;
		}
		else if (Graphics2.isKeyPressed(2))
		{
			// wraps to the top from the last item
			if (selectedItem >= focusCount - 1)
			{
				selectedItem = firstItem = 0;
				cursorRow = 0;
			}
			else if (cursorRow == 1)
				moveDirection = 2;
			else
				moveDirection = 4;

			startMusic();

			needsRedraw = true;
			itemSide = 0;
		}

		// moving up
		if (moveDirection == 1 || moveDirection == 3)
		{
			needsRedraw = true;

			// An item moves in 24-pixel steps; after passing 72 pixels (one entry height) the move is
			// committed and the offset resets.
			if (scrollY < entryHeight)
				scrollY += 24;
			else
			{
				selectedItem--;

				if (moveDirection == 1)
					firstItem--;

				if (moveDirection == 3)
					cursorRow--;

				scrollY = 0;
				moveDirection = 0;
				slideTimer = slideDuration;
			}
		}

		// moving down
		if (moveDirection == 2 || moveDirection == 4)
		{
			needsRedraw = true;

			if (scrollY > -entryHeight)
				scrollY -= 24;
			else
			{
				selectedItem++;

				if (moveDirection == 2)
					firstItem++;

				if (moveDirection == 4)
					cursorRow++;

				scrollY = 0;
				moveDirection = 0;
				slideTimer = slideDuration;
			}
		}

		// On entering state 2 the panel starts one frame height above its place and slides down 10
		// pixels a frame; at 0 it settles into state 1.
		if (menuState != prevMenuState)
		{
			if (menuState == 2)
			{
				int[] rect = new int[4];
				sprites[1].frames.getFrameBounds(rect, 0, 0, 0, 0);
				slideInY = -rect[3]; // scrolling starting point from -height
			}
		}
		else if (menuState == 2)
		{
			slideInY += 10; // scroll-in speed

			if (slideInY >= 0)
			{
				slideInY = 0;
				menuState = 1;
				needsRedraw = true;
			}
		}

		if (Graphics2.isKeyPressed(19))
		{
			playJingle();

			setScene(previousScene);
		}
		else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18))
		{
			// swap selection between Name, Prize..
			playJingle();
			itemSide = 1 - itemSide;
			slideTimer = slideDuration;
			needsRedraw = true;
		}

		// auto swap sides when the timer runs out
		if (slideTimer < 0)
		{
			itemSide = 1 - itemSide;
			slideTimer = slideDuration;
			needsRedraw = true;
		}

		slideTimer -= frameDelta;

		updateTransition(false);
	}

	private static void drawAwardsList()
	{
		final int entryHeight = 72; // each item delta y offset

		if (menuState < 2)
		{
			if (needsRedraw || dirty)
			{
				drawLayer(Graphics2.graphics, 10, 0, 0);

				selectRegion(10, 10);

				int prevClipX = Graphics2.getClipX();
				int prevClipY = Graphics2.getClipY();
				int prevClipW = Graphics2.getClipWidth();
				int prevClipH = Graphics2.getClipHeight();

				Graphics2.setClip(regionX, regionY, regionW, regionH);
				selectRegion(10, 3);    // item placeholder
				int iconX = regionX; // starting point X
				int iconY = regionY; // starting point Y
				selectRegion(10, 1);    // item text
				int textX = regionX; // starting point X
				int textY = regionY; // starting point Y
				int textAreaWidth = regionW;
				int itemX = screenWidth >> 1;
				int itemY = iconY + cursorRow * entryHeight;

				// Two rows are visible, from firstItem to firstItem + 1.
				lastItem = firstItem + 2;

				if (moveDirection == 4 || moveDirection == 3)
					sprites[2].draw(Graphics2.graphics, 1, itemX, itemY - scrollY);
				else
					sprites[2].draw(Graphics2.graphics, 1, itemX, itemY);

				for (int item = firstItem; item < lastItem; ++item)
				{
					// The check skips the row above or below the list during a wrap or scroll; there
					// are 23 items.
					if (item >= 0 && item < 23)
					{
						int deltaY = (moveDirection == 1 || moveDirection == 2) ? scrollY : 0;

						int palette = 0;
						int fontIndex = 0;

						// highlight the selected item while the list is at rest
						if (item == selectedItem && moveDirection == 0)
						{
							++palette;
							++fontIndex;
						}

						int row = item - firstItem;

						// completed/gray item
						if (testBit(awardsEarned, item))
						{
							if (itemIcons[item] != -1)
								sprites[5].draw(Graphics2.graphics, itemIcons[item], iconX, iconY + row * entryHeight + deltaY);
						}
						else
							sprites[5].draw(Graphics2.graphics, 22, iconX, iconY + row * entryHeight + deltaY); // placeholder

						// selected item OR, prepare items that will be visible when the cursor is moved
						if (item == selectedItem && itemSide == 0 ||
								item == selectedItem - 1 && moveDirection == 3 ||
								item == selectedItem + 1 && moveDirection == 4)
						{
							fontIndex = 1;
							palette = 1;
							fontSprites[1].frames.setPalette(1);
						}

						fontSprites[fontIndex].frames.setPalette(palette);

						if (item == selectedItem)
						{
							// Item names come from string ids 669 + item and the other side's texts from
							// 693 + item.
							if (itemSide == 0)
								drawScaledText(Graphics2.getString(669 + item), fontIndex, textX, textY + fontSprites[fontIndex].frames.getLineSpacing() + row * entryHeight + 4 + deltaY, textAreaWidth - (fontSprites[fontIndex].frames.getLineSpacing() << 1), -1, 6, true);
							else
								drawScaledText(Graphics2.getString(693 + item), fontIndex, textX, textY + fontSprites[fontIndex].frames.getLineSpacing() + row * entryHeight + 4 + deltaY, textAreaWidth - (fontSprites[fontIndex].frames.getLineSpacing() << 1), -1, 6, true);
						}
						else // other items
						{
							drawScaledText(Graphics2.getString(669 + item), fontIndex, textX, textY + fontSprites[fontIndex].frames.getLineSpacing() + row * entryHeight + 4 + deltaY, textAreaWidth - (fontSprites[fontIndex].frames.getLineSpacing() << 1), -1, 6, true);
						}
					}
				}

				selectRegion(10, 4); // scroll bar
				Graphics2.setClip(regionX, regionY, regionW, regionH);
				int scrollBarY = regionY;

				selectRegion(10, 5);
				// The scroll thumb moves in proportion to the selection over the track length;
				// focusCount must be above 1 or this divides by zero.
				regionY = scrollBarY + (listHeight - regionH) * selectedItem / (focusCount - 1);
				endWindow(10, 5);
				drawLayer(Graphics2.graphics, 10, 0, 0);
				Graphics2.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

				selectRegion(10, 11);
				int titleX = regionX;
				int titleY = regionY;

				drawText(Graphics2.getString(18 + 223), 2, titleX, titleY, 3);

				drawHeaderFrame();
			}

			drawSoftKeys(3);
		}
		else
			paintMenu();
	}

	private static void updateSeasonScene()
	{
		if (sceneEntered)
		{
			fadeTimer = fadeDuration;
			animPhase = -1;

			if (soundEnabled)
			{
				if (playerPlace <= 3)
					try
					{
						FileStore.stopAll();
						FileStore.load("/6", 1);
						FileStore.play(1, 1, 7);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
			}
		}

		selectRegion(19, 4);

		if (fadeTimer > 0)
		{
			fadeTimer -= frameDelta;

			// A timer landing exactly on 0 is pushed to -1 so the case below still starts the expand
			// animation.
			if (fadeTimer == 0)
				fadeTimer = -1;
		}

		if (fadeTimer < 0)
		{
			fadeTimer = 0;
			animPhase = 1;
			animTimer2 = GameConfig.expandTime;
		}

		// The expand timer only counts down while gameState is 2; when it reaches 0 in phase 1,
		// phase 2 holds the box fully open.
		if (gameState == 2)
		{
			if (animTimer2 > 0)
				animTimer2 -= frameDelta;

			if (animTimer2 <= 0 && animPhase == 1)
				animPhase = 2;
		}

		if (Graphics2.isKeyPressed(18))
		{
			FileStore.unload(1);
			// the unlock box shows once
			gameState = 0;
			setScene(17);
		}
	}

	private static void drawResultScreen()
	{
		if (menuState < 2)
		{
			drawLayer(Graphics2.graphics, 19, 0, 0);

			selectRegion(19, 14);

			int titleX = regionX;
			int titleY = regionY;
			drawText(Graphics2.getString(282 + 56), 2, titleX, titleY, 3);

			dirty = false;

			drawSoftKeys(2);

			if (playerPlace <= 3)
			{
				// top three
				fontSprites[1].frames.setPalette(1);
				drawText(Graphics2.getString(282 + 56), 1, 9, 60, 20);

				fontSprites[0].frames.setPalette(0);
				drawScaledText(Graphics2.getString(283 + 56), 0, 9, 81, 110, -1, 20, true);

				fontSprites[0].frames.setPalette(0);
				drawText(Graphics2.getString(288 + 56), 0, 9, 117, 20);
				sprites[1].draw(Graphics2.graphics, 23, 9, 128);
				drawStandings(22, 136);

				selectRegion(19, 4);
				// The prize slides in from the right edge to regionX as fadeTimer falls to 0;
				// fadeDuration must not be 0.
				int xPos = regionX + ((screenWidth - regionX) * fadeTimer / fadeDuration);
				sprites[5].draw(Graphics2.graphics, 13 + playerPlace - 1, xPos, regionY); // prize image at end

				if (gameState == 2)
				{
					selectRegion(19, 3);
					int centerY = regionY;
					selectRegion(19, 8);
					centerY += regionY;
					centerY /= 2;

					int margin = regionY - centerY;
					int startOffset = 0;

					// In phase 1 the box opens in a straight line from the centre, e.g. margin 40 at
					// half time gives 20.
					if (animPhase == 1) // expanding
						startOffset = margin * (GameConfig.expandTime - animTimer2) / GameConfig.expandTime;
					else if (animPhase == 2)
						startOffset = margin; // expand full option box

					int topY = centerY - startOffset;
					int bottomY = centerY + startOffset;

					fillBackground(0, topY, screenWidth, startOffset << 1);
					fillBackground(0, topY, screenWidth, startOffset << 1);

					sprites[1].draw(Graphics2.graphics, 30, screenWidth / 2, topY);
					sprites[1].draw(Graphics2.graphics, 30, screenWidth / 2, bottomY);

					Graphics2.setClip(0, topY, screenWidth, startOffset << 1);

					selectRegion(19, 9);
					int prizeY = regionY;
					sprites[5].draw(Graphics2.graphics, 23, regionX, prizeY); // prize image

					selectRegion(19, 6);
					int prizeTextX = regionX;
					int prizeTextY = regionY;
					fontSprites[1].frames.setPalette(0);
					drawScaledText(Graphics2.getString(284 + 56), 1, prizeTextX, prizeTextY, screenWidth - prizeTextX - 10, 6, 6, true);
					Graphics2.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			else
			{
				fontSprites[1].frames.setPalette(1);
				int x = screenWidth >> 1;
				int y = 60;
				drawText(Graphics2.getString(282 + 56), 1, x, y, 3);

				fontSprites[0].frames.setPalette(0);
				drawScaledText(Graphics2.getString(286 + 56), 0, screenWidth >> 1, 81, 190, -1, 17, true);

				fontSprites[0].frames.setPalette(0);
				drawText(Graphics2.getString(288 + 56), 0, 9, 105, 20);
				sprites[1].draw(Graphics2.graphics, 23, 9, 116);
				drawStandings(22, 124);
			}
		}
		else
			paintMenu();
	}

	private static void resetState()
	{
		flagY = false;
		Graphics2.clearKeys();

		// Slots not set here stay 0.
		menuIndexMap = new int[20];
		menuIndexMap[0] = 0;
		menuIndexMap[1] = 21;
		menuIndexMap[2] = 32;
		menuIndexMap[3] = 23;
		menuIndexMap[4] = 24;
		menuIndexMap[5] = 25;
		menuIndexMap[16] = 0;
		menuIndexMap[18] = 25;
		menuIndexMap[19] = 26;

		// A pending music id is kept as lastTrack before it is cleared.
		if (currentMusic != -1)
			lastTrack = currentMusic;

		currentMusic = -1;
		delayMillis = 0L;

		IntroScreen.show(Graphics2.getString(244 + 4), byteIndex);

		setScene(7);
	}

	private static void updateTrackSelect()
	{
		if (sceneEntered)
		{
			selectedItem = 0;
			setupMenu(new int[]
					{
							-1,
							2 + 2 * 128,
							5 + 2 * 128,
							84
					}, 0, false, false);
			formatTime(recordTimes[seasonRace]);
			recordText = labels[recordHolders[seasonRace]] + " " + messageBuffer.toString();
		}

		handleCommand(pollSimpleSelection());

		if (Graphics2.isKeyPressed(19))
			setScene(17);

		refreshDetails(false, true);
	}

	private static void drawStandings(int x, int y)
	{
		// Places above 4 show only three full rows, which leaves the fourth row for the player's own
		// row drawn below.
		int correction = playerPlace > 4 ? -1 : 0;
		int gfxYDelta = 12;

		Graphics2.graphics.setColor(14737632);
		Graphics2.graphics.drawLine(x, y, x + 150, y);

		for (int i = 1; i <= 4 + correction; ++i)
		{
			int lineOffset = y + i * gfxYDelta - 6 + 1;

			if (i == playerPlace)
			{
				fontSprites[0].frames.setPalette(1);
				drawText(numberTexts[i], 0, x + 7 + 1, lineOffset, 3);
				drawText(playerName, 0, 55, lineOffset, 6);
			}
			else
			{
				fontSprites[0].frames.setPalette(0);
				drawText(numberTexts[i], 0, x + 7 + 1, lineOffset, 3);
				fontSprites[0].frames.setPalette(0);
				// rankedIds is read from the end: place i is entry 20 - i.
				drawText(labels[rankedIds[20 - i]], 0, 55, lineOffset, 6);
			}

			int points = seasonPoints[rankedIds[20 - i]];

			drawText(numberTexts[points], 0, x + 143, lineOffset, 3);

			Graphics2.graphics.setColor(14737632);
			Graphics2.graphics.drawLine(x, y + i * gfxYDelta, x + 150, y + i * gfxYDelta); // horizontal
			Graphics2.graphics.drawLine(x, y + i * gfxYDelta - gfxYDelta, x, y + i * gfxYDelta); // vertical
			Graphics2.graphics.drawLine(x + 15, y + i * gfxYDelta - gfxYDelta, x + 15, y + i * gfxYDelta);
		}

		// selected item at bottom
		if (playerPlace > 4)
		{
			Graphics2.graphics.setColor(14737632);
			Graphics2.graphics.drawLine(x, y + 48, x + 150, y + 48);
			Graphics2.graphics.drawLine(x + 15, y + 36, x + 15, y + 36 + 12);
			Graphics2.graphics.drawLine(x, y + 36, x, y + 36 + 12);

			int rowY = y + 48 - 6 + 1;
			fontSprites[0].frames.setPalette(1);
			drawText(numberTexts[playerPlace], 0, x + 7 + 1, rowY, 3);
			drawText(playerName, 0, 55, rowY, 6);

			int points = seasonPoints[rankedIds[20 - playerPlace]];
			drawText(numberTexts[points], 0, x + 143, rowY, 3);
		}
	}

	/**
	 * The car setup's bars, grip, engine and brakes, 16 to 48 long (32 with the middle settings):
	 * they follow the balance between the chosen settings of activeTable. Grip rises with the
	 * gearbox and the tyres, the engine falls with the suspension and the tyres, the brakes rise
	 * with the suspension and fall with the gearbox.
	 */
	static int[] setupBars()
	{
		return new int[] { (2 * (activeTable[0] - 1 + (activeTable[2] - 1)) + 8) << 2,
			(2 * (-1 * (activeTable[1] - 1) + -1 * (activeTable[2] - 1)) + 8) << 2,
			(2 * (activeTable[1] - 1 + -1 * (activeTable[0] - 1)) + 8) << 2 };
	}

	private static void updateWheel()
	{
		// The steering angle adds the player's segment curve scaled by speed (>> 10 divides by 1024)
		// and subtracts twice angleOffset; player.segment must index inside segmentCurves.
		int angle = baseAngle + ((segmentCurves[player.segment] * player.speed) >> 10) - (angleOffset << 1);
		// The angle is reduced modulo 360 before scaling; Java's % keeps the sign, so a negative
		// angle gives a value in (-360, 0].
		angleOffset = Graphics2.toDegrees(angle) % 360 * degreeScale;

		// History samples are weighted 1 to 4, newest heaviest, so the sum is divided by 10
		// (1+2+3+4); with all samples at 2.0 in fixed point the average comes back as 2.
		int sum = 0;
		int columnHeight = Graphics2.toFixed(regionHeight);

		// weighted average of the last four history samples
		for (int i = 0; i < 4; ++i)
			sum += Graphics2.fixMul(Graphics2.abs(segmentPitches[(cameraSegment + 4 - i) % segmentCount]), columnHeight) * (i + 1);

		int average = Graphics2.toInt(sum / 10);
		// The wheel rises by the averaged history height below the base value from intBuffer[4],
		// shifted by originalBottom2.
		wheelBaseY = intBuffer[4] - regionHeight - average + originalBottom2;

		// A positive wobble value is stepped down by barCount until it is zero or negative, so it
		// ends in the range (-barCount, 0]; barCount must be positive or this loop never ends.
		if ((wobbleStep = Graphics2.toInt(Graphics2.fixMul(angle << 1, wobbleScale))) > 0)
		{
			while (wobbleStep > 0)
				wobbleStep -= barCount;
		}

		wheelY = wheelBaseY + angleBias;
	}

	private static int pendingIndex;
	private static boolean hintVisible;
	static int raceMode;
	private static int[] slotOrder;
	private static int[] slotValues;
	static int initialSetting = GameConfig.defaultHorizonY;
	static int loadCounter;
	static int scale = 512;
	private static int messageIndex;
	private static boolean showPause;
	private static int[] levelOrder;

	/**
	 * Draws the frame for currentScene. Some scenes return straight after painting, others end in
	 * break; both leave the method, so the split only marks where paintMenu or a page change was
	 * skipped. Scenes with no case (6, 9, 10, 13 and others) draw nothing.
	 */
	private void drawScreen() {
		switch (currentScene) {
			case 1:
				Graphics2.setColor(0xffffff);
				drawClipped(0, 0, screenWidth, screenHeight);
				return;
			case 2:
				drawTitleScreen();
				return;
			case 3:
				{
					drawBackground();
					sprites[3].draw(Graphics2.graphics, 4, screenWidth >> 1, 46);
					sprites[1].draw(Graphics2.graphics, 42, screenWidth >> 1, 115);
					fontSprites[1].frames.setPalette(0);
					int centerX = screenWidth >> 1;
					drawText(Graphics2.getString(62), 1, centerX, 192, 33);
					drawProgress(GameConfig.loadingBarX, 200, menuStep, 27, false);
					return;
				}
			case 4:
				// Scene 4 draws only when needsRedraw is set, so it is not redrawn until needsRedraw is set
				// again.
				if (needsRedraw) {
					Graphics2.setColor(0xffffff);
					drawClipped(0, 0, screenWidth, screenHeight);
					BaseScreen.drawLayer(Graphics2.graphics, 18, 0, 0);
					BaseScreen.selectRegion(18, 8);
					fontSprites[0].frames.setPalette(0);
					String firstLine = "";
					for (int i = 0; i < 6; i++) {
						// Text ids 96..101 are joined, each followed by a space, so the line ends
						// with a trailing space.
						firstLine = new StringBuffer().append(firstLine).append(Graphics2.getString(i + 96)).append(" ").toString();
					}
					drawScaledText(firstLine, 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
					BaseScreen.selectRegion(18, 9);
					String secondLine = "";
					for (int i = 0; i < 11; i++) {
						// Text ids 105..115 are joined in the same way.
						secondLine = new StringBuffer().append(secondLine).append(Graphics2.getString(i + 105)).append(" ").toString();
					}
					drawScaledText(secondLine, 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
				}
				return;
			case 5:
				{
					String notice = Graphics2.getString(794);
					Graphics2.setColor(0xffffff);
					Graphics2.fillRect(0, 0, screenWidth, screenHeight);
					fontSprites[0].frames.setPalette(0);
					drawScaledText(notice, 0, screenWidth >> 1, screenHeight >> 1, screenWidth - 20, -1, 3, true);
					sprites[105].draw(Graphics2.graphics, 0, screenWidth >> 1, 45);
					drawHintIfReady(0);
					return;
				}
			case 7:
				IntroScreen.paint(Graphics2.graphics);
				break;
			case 8:
				// When previousScene is 2 the bar is offset by 27 and the scene ends by break.
				// Otherwise the header and a bar offset by 17 are drawn.
				if (previousScene == 2) {
					if (needsRedraw) {
						drawTitleScreen();
					}
					drawProgress(GameConfig.loadingBarX, 200, loadStep + 27, 44, false);
					break;
				}
				drawHeader();
				drawProgress(GameConfig.loadingBarX, 200, loadStep, 17, false);
				return;
			case 11:
				drawOverlay();
				return;
			case 12:
				drawOverlay();
				return;
			case 14:
				{
					drawBackground();
					sprites[3].draw(Graphics2.graphics, 4, screenWidth >> 1, 46);
					sprites[1].draw(Graphics2.graphics, 42, screenWidth >> 1, 115);
					Font latinfont = fontSprites[1].frames;
					latinfont.setPalette(0);
					drawText("\"", 1, 31, 177, 24);
					String quote = Graphics2.getString(388);
					drawScaledText(quote, 1, 31, 177, 184, -1, 20, true);
					latinfont.measureLine(quote);
					// wrappedLines[0] holds the number of wrapped lines. The entry at twice that
					// count gives the x end of the last line, where the closing quote goes.
					int closeQuoteX = 31 + wrappedLines[wrappedLines[0] << 1];
					// y of the last line is the start y plus one line step, height plus spacing,
					// for each earlier line.
					int lastLineY = 177 + (wrappedLines[0] - 1) * (latinfont.getLineHeight() + latinfont.getLineSpacing());
					drawText("\"", 1, closeQuoteX, lastLineY, 20);
					int authorY = lastLineY + (latinfont.getLineHeight() + (latinfont.getLineSpacing() << 1));
					fontSprites[0].frames.setPalette(0);
					drawText("- ENZO FERRARI", 0, 215, authorY, 24);
					drawHintIfReady(0);
					return;
				}
			case 15:
				return;
			case 16:
				sprites[104].draw(Graphics2.graphics, 0, screenWidth >> 1, screenHeight >> 1);
				drawHintIfReady(0);
				return;
			case 17:
				if (menuState != 2) {
					// This scene sets needsRedraw on every frame while the menu is not in state 2.
					needsRedraw = true;
					drawMenuItems();
					BaseScreen.selectRegion(0, 11);
					sprites[1].draw(Graphics2.graphics, 28, BaseScreen.regionX, BaseScreen.regionY);
					resetScratch();
					Graphics2.graphics.setColor(0xff0000);
					Graphics2.graphics.fillRect(270, 120, 6, 80);
					Graphics2.graphics.setColor(0xffffff);
					Graphics2.graphics.fillRect(271, 121, 4, 78);
					// scroll bar thumb position for the selected entry
					int thumbY = 122 + 66 * selectedItem / (focusCount - 1);
					// The clip is narrowed to the 2x8 thumb and reset to the full 320x240 screen
					// just after, so later drawing is not clipped.
					Graphics2.graphics.setClip(272, thumbY, 2, 8);
					Graphics2.graphics.setColor(0xff0000);
					Graphics2.graphics.fillRect(272, thumbY, 2, 8);
					Graphics2.graphics.setClip(0, 0, 320, 240);
					drawSoftKeys(2);
					break;
				}
				paintMenu();
				return;
			case 18:
				if (menuState < 2) {
					drawMenuItems();
					resetScratch();
					drawSoftKeys(3);
					break;
				}
				paintMenu();
				return;
			case 19:
				paintLevelSelect();
				return;
			case 20:
				if (menuState < 2) {
					BaseScreen.drawLayer(Graphics2.graphics, 12, 0, 0);
					BaseScreen.selectRegion(12, 13);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(749), 2, titleX, titleY, 3);
					// Bit pendingLevel + 1 of raceFlags[0] chooses between the full level details
					// and the locked message.
					boolean eraUnlocked = testBit(raceFlags[0], pendingLevel + 1);
					resetScratch();
					int panelWidth = sprites[10].frames.getFrameWidth(0);
					int panelHeight = sprites[10].frames.getFrameHeight(0);
					BaseScreen.selectRegion(12, 5);
					if (eraUnlocked) {
						int eraValueX = BaseScreen.regionX;
						eraValueX += 20;
						BaseScreen.selectRegion(12, 7);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(719), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(723 + pendingLevel), 0, eraValueX, BaseScreen.regionY, 6);
						BaseScreen.selectRegion(12, 2);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(718), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
						fontSprites[0].frames.setPalette(0);
						// Integer.valueOf throws NumberFormatException unless the text at 734 +
						// pendingLevel is a plain decimal integer.
						int topSpeed = Integer.valueOf(Graphics2.getString(734 + pendingLevel)).intValue();
						if (!metricUnits) {
							// In non-metric mode the value from the text table is scaled by 10/16
							// in integer arithmetic. 100 becomes 62, and fractions are dropped.
							topSpeed = topSpeed * 10 / 16;
						}
						drawText(new StringBuffer().append(topSpeed).append(" ").append(metricLabel()).toString(), 0, eraValueX, BaseScreen.regionY, 6);
						BaseScreen.selectRegion(12, 3);
						int engineValueX = BaseScreen.regionX + 55;
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(717), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(739 + pendingLevel), 0, engineValueX, BaseScreen.regionY, 6);
						BaseScreen.selectRegion(12, 4);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(716), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
						fontSprites[0].frames.setPalette(0);
						drawText(Graphics2.getString(744 + pendingLevel), 0, engineValueX, BaseScreen.regionY, 6);
					} else {
						int messageY = BaseScreen.regionY + 8;
						BaseScreen.selectRegion(12, 8);
						fontSprites[0].frames.setPalette(0);
						int messageX = BaseScreen.regionX;
						int messageWidth = screenWidth * 3 / 4;
						drawScaledText(Graphics2.getString(721), 0, messageX, messageY, messageWidth, -1, 3, true);
					}
					BaseScreen.selectRegion(12, 4);
					fontSprites[1].frames.setPalette(1);
					BaseScreen.selectRegion(12, 6);
					sprites[2].draw(Graphics2.graphics, 0, 0, BaseScreen.regionY);
					if (eraUnlocked) {
						drawTitled(Graphics2.getString(720), Graphics2.getString(729 + pendingLevel), BaseScreen.regionX, BaseScreen.regionY, true, false);
					} else {
						drawTitled(Graphics2.getString(720), Graphics2.getString(278), BaseScreen.regionX, BaseScreen.regionY, true, false);
					}
					BaseScreen.selectRegion(12, 1);
					int panelX = BaseScreen.regionX + cursorOffsetX;
					sprites[10].draw(Graphics2.graphics, 0, panelX, BaseScreen.regionY);
					sprites[11].frames.setPalette(1);
					boolean showLock = false;
					// While scrollDelta is non-zero, a second copy is drawn offset by one sprite
					// width in the opposite direction, and scrollPosition is reset to slideDelay.
					if (scrollDelta != 0) {
						int prevPanelX = BaseScreen.regionX + cursorOffsetX + -scrollDelta * panelWidth;
						sprites[10].draw(Graphics2.graphics, 0, prevPanelX, BaseScreen.regionY);
						sprites[11].draw(Graphics2.graphics, 2 + previousPendingLevel, prevPanelX, BaseScreen.regionY - 40);
						scrollPosition = GameConfig.slideDelay;
					} else {
						// After scrolling stops, scrollPosition counts down by frameDelta. It
						// stops once it is below -slideDelay, so it settles there.
						if (scrollPosition >= -GameConfig.slideDelay) {
							scrollPosition -= frameDelta;
						}
						// Drawn while scrollPosition is above 0, which is the start of the
						// countdown, or after it has passed -slideDelay. It is not drawn in
						// between, which gives a blink after a slide.
						if (scrollPosition > 0 || scrollPosition < -GameConfig.slideDelay) {
							if (eraUnlocked) {
								sprites[11].frames.setPalette(0);
							} else {
								showLock = true;
							}
							sprites[10].draw(Graphics2.graphics, 1, panelWidth / 2, BaseScreen.regionY);
						}
					}
					sprites[11].draw(Graphics2.graphics, 2 + pendingLevel, panelX, BaseScreen.regionY - 40);
					sprites[1].draw(Graphics2.graphics, 30, screenWidth >> 1, BaseScreen.regionY);
					sprites[1].draw(Graphics2.graphics, 30, screenWidth >> 1, BaseScreen.regionY + panelHeight);
					if (showLock) {
						BaseScreen.selectRegion(12, 8);
						sprites[1].draw(Graphics2.graphics, 27, BaseScreen.regionX, BaseScreen.regionY);
					}
					// A locked level uses page 1 and an unlocked one uses page 3, so the page
					// decides which actions the menu offers.
					if (!eraUnlocked) {
						drawSoftKeys(1);
						break;
					}
					drawSoftKeys(3);
				} else {
					paintMenu();
				}
				return;
			case 21:
				if (menuState != 2) {
					BaseScreen.selectRegion(0, 4);
					int rowX = BaseScreen.regionX;
					int rowY = BaseScreen.regionY;
					BaseScreen.drawLayer(Graphics2.graphics, 0, 0, 0);
					sprites[2].draw(Graphics2.graphics, 0, 0, rowY + selectedItem * 15);
					String value = soundEnabled ? Graphics2.getString(74) : Graphics2.getString(75);
					boolean highlighted = selectedItem == 0;
					drawTitledAt(Graphics2.getString(70), value, rowX, rowY, highlighted, false, 130);
					value = metricUnits ? Graphics2.getString(76) : Graphics2.getString(77);
					highlighted = selectedItem == 1;
					drawTitledAt(Graphics2.getString(78), value, rowX, rowY + 15, highlighted, false, 130);
					if (resetOffered) {
						highlighted = selectedItem == 2;
						drawTitledAt(Graphics2.getString(83), null, rowX, rowY + 30, highlighted, false, 130);
					}
					if (levelOrder[0] != -1) {
						BaseScreen.selectRegion(0, 1);
						drawText(Graphics2.getString(levelOrder[0]), 2, BaseScreen.regionX, BaseScreen.regionY, 3);
					}
					drawSoftKeys(3);
					break;
				}
				paintMenu();
				return;
			case 22:
				drawSelect();
				return;
			case 23:
				if (needsRedraw) {
					renderRoad();
					drawMenu(0, true);
					drawSoftKeys(3);
				}
				return;
			case 24:
				{
					boolean overRace = false;
					// When the previous screen is 33 or 23, this message is laid over the race
					// view and not drawn on its own layer.
					if (previousScene == 33 || previousScene == 23) {
						overRace = true;
					}
					if (sceneEntered || needsRedraw) {
						if (!overRace) {
							sprites[8].setAnimation(0, -1);
							BaseScreen.selectRegion(14, 4);
							sprites[8].setPosition(BaseScreen.regionX, BaseScreen.regionY);
						} else {
							renderRoad();
							BaseScreen.selectRegion(14, 3);
							drawBox(BaseScreen.regionY - fontSprites[1].frames.getLineHeight() - 5, BaseScreen.regionW + 20, BaseScreen.regionH + 60);
						}
					}
					if (menuState < 2) {
						if (!overRace) {
							BaseScreen.drawLayer(Graphics2.graphics, 14, 0, 0);
							BaseScreen.selectRegion(14, 14);
							int titleX = BaseScreen.regionX;
							int titleY = BaseScreen.regionY;
							drawText(Graphics2.getString(13), 2, titleX, titleY, 3);
							fontSprites[1].frames.setPalette(0);
							BaseScreen.selectRegion(14, 1);
							drawText(labelText, 1, BaseScreen.regionX, BaseScreen.regionY, 3);
							sprites[8].advanceAnimation(1);
							sprites[8].drawAnimation();
							fontSprites[1].frames.setPalette(0);
							fontSprites[0].frames.setPalette(0);
						} else {
							fontSprites[1].frames.setPalette(1);
							fontSprites[0].frames.setPalette(1);
						}
						BaseScreen.selectRegion(14, 2);
						if (overRace) {
							BaseScreen.selectRegion(14, 3);
							int boxY = BaseScreen.regionY;
							BaseScreen.selectRegion(14, 2);
							// Over the race, the heading sits half a line above the box found by
							// region 3. Region 2 is selected again so that X still comes from
							// region 2.
							BaseScreen.regionY = boxY - fontSprites[1].frames.getLineHeight() / 2;
						}
						int titleId = 777 + carOffset;
						int headX = BaseScreen.regionX;
						int headY = BaseScreen.regionY;
						drawText(Graphics2.getString(titleId), 1, headX, headY, 3);
						BaseScreen.selectRegion(14, 3);
						if (overRace) {
							// Over the race, the body text moves down by two line heights to leave
							// room for the heading.
							BaseScreen.regionY += fontSprites[0].frames.getLineHeight() << 1;
						}
						// The clip is only narrowed to 130 pixels when the previous screen was not
						// 33. It is reset to full screen below in every case.
						if (currentScene == 24 && previousScene != 33) {
							Graphics2.graphics.setClip(BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, 130);
						}
						drawScaledText(currentText, 0, BaseScreen.regionX + BaseScreen.regionW / 2, BaseScreen.regionY + BaseScreen.regionH / 2, BaseScreen.regionW, -1, 3, true);
						if (!overRace) {
							sprites[8].drawAnimation();
							resetScratch();
						}
						Graphics2.graphics.setClip(0, 0, 320, 240);
						drawSoftKeys(1);
					}
					return;
				}
			case 25:
				drawCredits();
				return;
			case 26:
				if (menuState < 2) {
					if (needsRedraw) {
						if (previousScene == 17) {
							BaseScreen.drawLayer(Graphics2.graphics, 0, 0, 0);
						} else {
							renderRoad();
						}
						drawMenu(0, false);
						drawSoftKeys(3);
						break;
					}
				} else {
					paintMenu();
				}
				return;
			case 27:
				drawRaceIntro();
				return;
			case 28:
				drawMenuBars();
				return;
			case 29:
				drawHeader();
				drawProgress(GameConfig.loadingBarX, 200, loadStep, 48, true);
				return;
			case 33:
				if (needsRedraw) {
					renderRoad();
					drawMenu(0, false);
					drawSoftKeys(3);
				}
				return;
			case 35:
				if (needsRedraw) {
					renderRoad();
					drawMenu(0, false);
					drawSoftKeys(3);
				}
				return;
			case 36:
				if (menuState < 2) {
					if (needsRedraw) {
						BaseScreen.drawLayer(Graphics2.graphics, 0, 0, 0);
						drawMenu(0, false);
						drawSoftKeys(2);
						break;
					}
				} else {
					paintMenu();
				}
				return;
			case 37:
				renderRoad();
				// Case 37 draws without checking needsRedraw or menuState, so it redraws every frame.
				drawMenu(0, false);
				drawSoftKeys(2);
			// Case 37 falls through into case 54 on purpose: both end with return, and 54 draws
			// nothing of its own.
			case 54:
				return;
			case 38:
				renderRoad();
				if (dialogState != -1) {
					BaseScreen.drawLayer(Graphics2.graphics, dialogLayout, 0, 0);
					if (dialogState == 1) {
						BaseScreen.selectRegion(dialogLayout, 1);
						int portraitX = BaseScreen.regionX;
						int portraitY = BaseScreen.regionY;
						BaseScreen.selectRegion(dialogLayout, 3);
						fontSprites[1].frames.setPalette(0);
						sprites[6].setPosition(portraitX, portraitY);
						sprites[6].drawAnimation();
						sprites[6].advanceAnimation(1);
						BaseScreen.selectRegion(dialogLayout, 2);
						// the entry's text (its id is the frame of element 2), in the text area
						if (BaseScreen.windowVisible) {
							String text = Graphics2.getString(BaseScreen.windowFrame);
							BaseScreen.selectRegion(dialogLayout, 3);
							drawScaledText(text, 1, BaseScreen.regionX + (BaseScreen.regionW >> 1), BaseScreen.regionY + (BaseScreen.regionH >> 1),
									BaseScreen.regionW, -1, 3, true);
						}
					}
					drawSoftKeys(10);
				}
				return;
			case 39:
				{
					BaseScreen.drawLayer(Graphics2.graphics, 11, 0, 0);
					BaseScreen.selectRegion(11, 4);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(355), 2, titleX, titleY, 3);
					drawSoftKeys(3);
					int currentRace = seasonRace;
					BaseScreen.selectRegion(11, 2);
					int calendarX = BaseScreen.regionX;
					int calendarY = BaseScreen.regionY;
					fontSprites[0].frames.setPalette(0);
					int slotWidth = sprites[1].frames.getFrameWidth(22);
					// Ten fixed slots are drawn. Slots below seasonRace use tile 21 and slots
					// above use tile 22. The slot equal to seasonRace keeps tile 21 and is drawn
					// again below with flip 1.
					for (int race = 0; race < 10; race++) {
						int tile = 21;
						if (race < currentRace) {
							fontSprites[0].frames.setPalette(0);
							tile = 21;
						} else if (race > currentRace) {
							fontSprites[0].frames.setPalette(1);
							tile = 22;
						}
						sprites[1].draw(Graphics2.graphics, tile, calendarX + race * slotWidth, calendarY);
						// carTable holds 11 ints per entry. Offset 2 is a text id, 1 is a text id,
						// 10 is a sprite frame, 4 is a frame index and 0 is a label id.
						int trackCodeId = GameConfig.trackTable[race * 11 + 2];
						drawText(Graphics2.getString(trackCodeId), 0, calendarX + slotWidth / 2 + race * slotWidth, calendarY + 3, 17);
					}
					sprites[1].draw(Graphics2.graphics, 23, 60, calendarY + 13);
					sprites[1].frames.paint(Graphics2.graphics, 23, 60, calendarY + 13, 1);
					fontSprites[0].frames.setPalette(1);
					sprites[1].draw(Graphics2.graphics, 21, calendarX + currentRace * slotWidth, calendarY);
					int currentCodeId = GameConfig.trackTable[currentRace * 11 + 2];
					drawText(Graphics2.getString(currentCodeId), 0, calendarX + slotWidth / 2 + currentRace * slotWidth, calendarY + 3, 17);
					BaseScreen.selectRegion(11, 10);
					// Three passes draw a shadow, then a dark edge, then the red face. Later
					// passes cover earlier ones, so the order matters.
					drawTrail(seasonRace, BaseScreen.regionX + 1, BaseScreen.regionY + 8, GameConfig.trailViewDistance, GameConfig.trailScale, GameConfig.trailScale, 0, 36, 0xcccccc, false, true, false);
					drawTrail(seasonRace, BaseScreen.regionX, BaseScreen.regionY + 2, GameConfig.trailViewDistance, GameConfig.trailScale, GameConfig.trailScale, 0, 36, 0x515151, false, true, false);
					drawTrail(seasonRace, BaseScreen.regionX, BaseScreen.regionY, GameConfig.trailViewDistance, GameConfig.trailScale, GameConfig.trailScale, 0, 36, 0xce5051, false, true, true);
					BaseScreen.selectRegion(11, 5);
					sprites[1].draw(Graphics2.graphics, GameConfig.trackTable[seasonRace * 11 + 10], BaseScreen.regionX, BaseScreen.regionY);
					BaseScreen.selectRegion(11, 11);
					int locationId = GameConfig.trackTable[seasonRace * 11 + 1];
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(306), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
					int lineHeight = fontSprites[0].frames.getLineHeight();
					fontSprites[0].frames.setPalette(1);
					drawText(Graphics2.getString(locationId), 0, BaseScreen.regionX, BaseScreen.regionY + lineHeight, 20);
					BaseScreen.selectRegion(11, 12);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(286), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
					fontSprites[0].frames.setPalette(0);
					drawText(recordText, 0, BaseScreen.regionX, BaseScreen.regionY + lineHeight, 20);
					BaseScreen.selectRegion(11, 13);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(310), 0, BaseScreen.regionX, BaseScreen.regionY, 20);
					BaseScreen.selectRegion(11, 15);
					sprites[1].draw(Graphics2.graphics, 23, BaseScreen.regionX, BaseScreen.regionY);
					BaseScreen.selectRegion(11, 16);
					drawStandings(BaseScreen.regionX, BaseScreen.regionY);
					BaseScreen.selectRegion(11, 14);
					BaseScreen.regionY -= 15;
					// regionY is moved up 15 first, so row n sits at (n+1)*14 below the moved
					// origin.
					sprites[2].draw(Graphics2.graphics, 0, 0, BaseScreen.regionY + (selectedItem + 1) * 14);
					drawMenuRow(258, -1, BaseScreen.regionX, BaseScreen.regionY + 14, 0, false);
					drawMenuRow(261, -1, BaseScreen.regionX, BaseScreen.regionY + 28, 1, false);
					drawMenuRow(84, -1, BaseScreen.regionX, BaseScreen.regionY + 42, 2, false);
					return;
				}
			case 42:
				if (menuState < 2) {
					BaseScreen.drawLayer(Graphics2.graphics, 2, 0, 0);
					BaseScreen.selectRegion(2, 4);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(249), 2, titleX, titleY, 3);
					resetScratch();
					BaseScreen.selectRegion(2, 13);
					if (carUnlocked) {
						// GameConfig.carChoices holds 13 ints per entry, indexed by carIndex*13. Offset 2
						// selects the row of carRatings.
						int carFrame = GameConfig.carChoices[carIndex * 13 + 3];
						sprites[71].draw(Graphics2.graphics, carFrame, BaseScreen.regionX, BaseScreen.regionY);
					}
					BaseScreen.selectRegion(2, 2);
					int carNameId = GameConfig.carChoices[carIndex * 13];
					// Rows are pushed down 14 pixels unless quickRace is set, which frees the
					// space used by the extra bonus row.
					int rowShift = 14;
					if (quickRace) {
						rowShift = 0;
					}
					boolean carSelected = selectedItem == 0;
					sprites[2].draw(Graphics2.graphics, 0, 0, BaseScreen.regionY + selectedItem * 14 + rowShift);
					if (carUnlocked) {
						drawLabelId(250, carNameId, BaseScreen.regionX, BaseScreen.regionY + rowShift, carSelected, false);
					} else {
						drawLabelId(250, 278, BaseScreen.regionX, BaseScreen.regionY + rowShift, carSelected, carSelected);
					}
					boolean classSelected = selectedItem == 1;
					if (classUnlocked) {
						drawLabelId(79, 80 + raceClass, BaseScreen.regionX, BaseScreen.regionY + 14 + rowShift, classSelected, false);
					} else {
						drawLabel(79, Graphics2.getString(278), BaseScreen.regionX, BaseScreen.regionY + 14 + rowShift, classSelected, classSelected);
					}
					boolean eraUnlocked = testBit(raceFlags[0], pendingLevel + 1);
					if (quickRace) {
						if (carIndex == 2) {
							boolean eraSelected = selectedItem == 2;
							if (eraUnlocked) {
								// The index 722 + pendingLevel - 1 + 1 is simply 722 +
								// pendingLevel.
								drawTitled(Graphics2.getString(719), Graphics2.getString(722 + pendingLevel - 1 + 1), BaseScreen.regionX, BaseScreen.regionY + 28, eraSelected, false);
							} else {
								drawTitled(Graphics2.getString(719), Graphics2.getString(278), BaseScreen.regionX, BaseScreen.regionY + 28, eraSelected, eraSelected);
							}
						}
						if (eraUnlocked) {
							sprites[11].frames.setPalette(0);
						} else {
							sprites[11].frames.setPalette(1);
						}
						BaseScreen.selectRegion(2, 9);
						// Page 3 needs both the unlock bit and classUnlocked. Otherwise page 1 is used.
						if (eraUnlocked && classUnlocked) {
							drawSoftKeys(3);
						} else {
							drawSoftKeys(1);
						}
						if (pendingLevel != 0) {
							sprites[11].draw(Graphics2.graphics, 1 + pendingLevel, BaseScreen.regionX, BaseScreen.regionY);
						} else if (carIndex == 0) {
							sprites[11].draw(Graphics2.graphics, 1, BaseScreen.regionX, BaseScreen.regionY);
						} else {
							sprites[11].draw(Graphics2.graphics, 0, BaseScreen.regionX, BaseScreen.regionY);
						}
						if (!eraUnlocked) {
							BaseScreen.selectRegion(2, 11);
							sprites[1].draw(Graphics2.graphics, 27, BaseScreen.regionX, BaseScreen.regionY);
						}
					} else {
						sprites[11].frames.setPalette(0);
						BaseScreen.selectRegion(2, 9);
						if (carIndex == 0) {
							sprites[11].draw(Graphics2.graphics, 1, BaseScreen.regionX, BaseScreen.regionY);
						} else {
							sprites[11].draw(Graphics2.graphics, 0, BaseScreen.regionX, BaseScreen.regionY);
						}
						if (classUnlocked) {
							drawSoftKeys(3);
						} else {
							drawSoftKeys(1);
						}
					}
					BaseScreen.selectRegion(2, 14);
					fontSprites[0].frames.setPalette(1);
					int descriptionId = GameConfig.carChoices[carIndex * 13 + 4];
					drawScaledText(Graphics2.getString(descriptionId), 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
					BaseScreen.selectRegion(2, 10);
					fontSprites[0].frames.setPalette(0);
					if (carIndex == 2) {
						int secondDescriptionId = GameConfig.carChoices[carIndex * 13 + 5];
						drawScaledText(Graphics2.getString(secondDescriptionId), 0, BaseScreen.regionX, BaseScreen.regionY + 10, BaseScreen.regionW, -1, 20, true);
					} else {
						int secondDescriptionId = GameConfig.carChoices[carIndex * 13 + 5];
						drawScaledText(Graphics2.getString(secondDescriptionId), 0, BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, -1, 20, true);
					}
					fontSprites[0].frames.setPalette(0);
					BaseScreen.selectRegion(2, 16);
					sprites[1].draw(Graphics2.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
					drawText(Graphics2.getString(363), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
					fontSprites[1].frames.setPalette(1);
					// carRatings is indexed by the carChoices row, and entries 0 to 2 are shown as
					// plain integers.
					drawText(String.valueOf(carRatings[GameConfig.carChoices[carIndex * 13 + 2]][0]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
					BaseScreen.selectRegion(2, 15);
					sprites[1].draw(Graphics2.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
					drawText(Graphics2.getString(364), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
					fontSprites[1].frames.setPalette(1);
					drawText(String.valueOf(carRatings[GameConfig.carChoices[carIndex * 13 + 2]][1]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
					BaseScreen.selectRegion(2, 12);
					sprites[1].draw(Graphics2.graphics, 29, BaseScreen.regionX - 20, BaseScreen.regionY);
					drawText(Graphics2.getString(362), 0, BaseScreen.regionX, BaseScreen.regionY, 6);
					fontSprites[1].frames.setPalette(1);
					drawText(String.valueOf(carRatings[GameConfig.carChoices[carIndex * 13 + 2]][2]), 1, BaseScreen.regionX - 3, BaseScreen.regionY, 10);
					setClipRegion(0, 0, screenWidth, screenHeight);
					break;
				}
				paintMenu();
				return;
			case 43:
				drawSelect();
				return;
			case 44:
				if (menuState < 2) {
					resetScratch();
					boolean trackSelected = false;
					if (selectedSlot == 0) {
						trackSelected = true;
					}
					BaseScreen.drawLayer(Graphics2.graphics, 15, 0, 0);
					BaseScreen.selectRegion(15, 1);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(793), 2, titleX, titleY, 3);
					drawSoftKeys(1);
					// The highlight row steps by one font height plus one pixel, starting at y 45.
					int highlightY = 45 + selectedSlot * (1 + fontSprites[1].frames.getLineHeight());
					sprites[2].draw(Graphics2.graphics, 0, 0, highlightY);
					drawLabelId(279, GameConfig.trackTable[recordsTrack * 11], 29, 45, trackSelected, false);
					int classRowY = 45 + fontSprites[1].frames.getLineHeight();
					drawLabelId(79, GameConfig.slotLabels[recordsClass], 29, classRowY, !trackSelected, false);
					sprites[1].draw(Graphics2.graphics, 23, 0, 70);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(280), 0, 29, 75, 20);
					drawText(Graphics2.getString(281), 0, 170, 75, 17);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(282), 0, 37, 88, 20);
					// Scores are indexed recordsClass + recordsTrack*3, so recordsClass must be in
					// 0..2.
					drawText(labelFor(firstPlaces[recordsClass + recordsTrack * 3]), 0, 170, 88, 17);
					// Each following row moves down by the measured value of its label plus 2.
					int rowY = 88 + (measureText(Graphics2.getString(282), 0) + 2);
					drawText(Graphics2.getString(283), 0, 37, rowY, 20);
					drawText(labelFor(secondPlaces[recordsClass + recordsTrack * 3]), 0, 170, rowY, 17);
					rowY += measureText(Graphics2.getString(283), 0) + 2;
					drawText(Graphics2.getString(284), 0, 37, rowY, 20);
					drawText(labelFor(thirdPlaces[recordsClass + recordsTrack * 3]), 0, 170, rowY, 17);
					// This result is discarded, and no later row uses it.
					measureText(Graphics2.getString(284), 0);
					sprites[1].draw(Graphics2.graphics, 24, 28, 125);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(286), 0, 29, 130, 20);
					fontSprites[0].frames.setPalette(0);
					drawText(recordText, 0, 170, 130, 17);
					fontSprites[1].frames.setPalette(1);
					drawText(Graphics2.getString(287), 1, 20, 142, 20);
					sprites[1].draw(Graphics2.graphics, 23, 0, 156);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(288), 0, 29, 160, 20);
					drawText(Graphics2.getString(281), 0, 170, 160, 17);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(289), 0, 37, 173, 20);
					drawText(labelFor(seasonsCompleted[recordsClass]), 0, 170, 173, 17);
					sprites[1].draw(Graphics2.graphics, 24, 28, 195);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(291), 0, 29, 183, 20);
					fontSprites[0].frames.setPalette(0);
					drawText(Graphics2.getString(282), 0, 37, 200, 20);
					drawText(labelFor(seasonFirsts[recordsClass]), 0, 170, 200, 17);
					rowY = 200 + (measureText(Graphics2.getString(282), 0) + 2);
					drawText(Graphics2.getString(283), 0, 37, rowY, 20);
					drawText(labelFor(seasonSeconds[recordsClass]), 0, 170, rowY, 17);
					rowY += measureText(Graphics2.getString(283), 0) + 2;
					drawText(Graphics2.getString(284), 0, 37, rowY, 20);
					drawText(labelFor(seasonThirds[recordsClass]), 0, 170, rowY, 17);
					break;
				}
				paintMenu();
				return;
			case 45:
				drawAwardsList();
				return;
			case 47:
				if (menuState < 2) {
					needsRedraw = true;
					BaseScreen.drawLayer(Graphics2.graphics, 3, 0, 0);
					BaseScreen.selectRegion(3, 6);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(259), 2, titleX, titleY, 3);
					resetScratch();
					BaseScreen.selectRegion(3, 5);
					int pictureFrame = GameConfig.trackTable[currentIndex * 11 + 4];
					// Sprite layer 62 is loaded the first time it is needed, between Graphics2.open
					// and Graphics2.closePack. A load failure is only printed, so sprites[62] may still
					// be null on the next line.
					if (sprites[62] == null) {
						Graphics2.open("/7");
						try {
							loadLayer(62, true);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						Graphics2.closePack();
					}
					// A tracksUnlocked value of 0 for this index draws the car with flip 1 and the
					// lock sprite. Any other value shows a glyph for the first non-zero score.
					if (tracksUnlocked[currentIndex] == 0) {
						sprites[62].frames.setPalette(1);
						sprites[62].draw(Graphics2.graphics, pictureFrame, 80, BaseScreen.regionY + (BaseScreen.regionH >> 1));
						sprites[1].draw(Graphics2.graphics, 27, (screenWidth >> 1) - 60, BaseScreen.regionY + (BaseScreen.regionH >> 1));
					} else {
						sprites[62].frames.setPalette(0);
						sprites[62].draw(Graphics2.graphics, pictureFrame, 80, BaseScreen.regionY + (BaseScreen.regionH >> 1));
						// The score arrays are indexed as three entries per car, by currentIndex*3
						// + raceClass. raceClass must be in 0..2.
						int trackClassIndex = currentIndex * 3 + raceClass;
						BaseScreen.selectRegion(3, 11);
						if (firstPlaces[trackClassIndex] > 0) {
							sprites[5].frames.paint(Graphics2.graphics, 15, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
						} else if (secondPlaces[trackClassIndex] > 0) {
							sprites[5].frames.paint(Graphics2.graphics, 16, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
						} else if (thirdPlaces[trackClassIndex] > 0) {
							sprites[5].frames.paint(Graphics2.graphics, 17, BaseScreen.regionX - 30, BaseScreen.regionY + 5, 0);
						}
					}
					if (tracksUnlocked[currentIndex] == 1) {
						BaseScreen.selectRegion(3, 10);
						drawTrail(currentIndex, BaseScreen.regionX, BaseScreen.regionY, 0, 36, 0x939393, false, true, false);
						drawTrail(currentIndex, BaseScreen.regionX, BaseScreen.regionY - 5, 0, 36, 0xff0000, true, true, true);
						BaseScreen.selectRegion(3, 9);
						fontSprites[0].frames.setPalette(0);
						int recordX = BaseScreen.regionX;
						int recordY = BaseScreen.regionY;
						drawText(Graphics2.getString(286), 0, recordX, recordY, 6);
						fontSprites[0].frames.setPalette(0);
						drawText(recordText, 0, BaseScreen.regionX, BaseScreen.regionY + 10, 6);
					} else {
						BaseScreen.selectRegion(3, 12);
						fontSprites[0].frames.setPalette(0);
						int messageX = BaseScreen.regionX + BaseScreen.regionW / 2;
						int messageY = BaseScreen.regionY + BaseScreen.regionH / 2;
						int messageWidth = BaseScreen.regionW;
						drawScaledText(Graphics2.getString(791), 0, messageX, messageY, messageWidth, -1, 3, true);
					}
					BaseScreen.selectRegion(3, 7);
					sprites[2].draw(Graphics2.graphics, 0, 0, BaseScreen.regionY + selectedItem * 14);
					boolean highlighted = selectedItem == 0;
					drawLabelWidth(258, -1, BaseScreen.regionX, BaseScreen.regionY, highlighted, false, 105);
					highlighted = selectedItem == 1;
					drawLabelWidth(259, GameConfig.trackTable[currentIndex * 11], BaseScreen.regionX, BaseScreen.regionY + 14, highlighted, false, 80);
					highlighted = selectedItem == 2;
					drawLabelWidth(260, GameConfig.lapOptions[lapsOption], BaseScreen.regionX, BaseScreen.regionY + 28, highlighted, false, 105);
					highlighted = selectedItem == 3;
					drawLabelWidth(261, -1, BaseScreen.regionX, BaseScreen.regionY + 42, highlighted, false, 105);
					// The menu page stays at 1 while the car is locked, unless the fourth item is
					// selected.
					if (selectedItem != 3 && tracksUnlocked[currentIndex] == 0) {
						drawSoftKeys(1);
						break;
					}
					drawSoftKeys(3);
				} else {
					paintMenu();
				}
				return;
			case 51:
				if (menuState < 2) {
					int rowStep = 6 + fontSprites[0].frames.getLineHeight();
					BaseScreen.drawLayer(Graphics2.graphics, 4, 0, 0);
					BaseScreen.selectRegion(4, 6);
					int titleX = BaseScreen.regionX;
					int titleY = BaseScreen.regionY;
					drawText(Graphics2.getString(261), 2, titleX, titleY, 3);
					resetScratch();
					Sprite sprite = sprites[1];
					sprites[36].frames.draw(Graphics2.graphics, 2, tyresFrame, 50, 0, 0);
					sprites[11].frames.setPalette(0);
					if (quickRace) {
						if (11 == GameConfig.carChoices[selectedCarSlot * 13 + 1]) {
							sprites[36].frames.draw(Graphics2.graphics, 3, suspensionFrame, 50, 0, 0);
						} else {
							sprites[36].frames.draw(Graphics2.graphics, 1, suspensionFrame, 50, 0, 0);
						}
						// Frames for a non-zero pendingLevel start at 8 in bonus mode and at 7
						// otherwise. For level 0 the frame depends only on carIndex.
						if (pendingLevel != 0) {
							sprites[11].draw(Graphics2.graphics, 8 + pendingLevel, 50, 0);
						} else if (carIndex == 0) {
							sprites[11].draw(Graphics2.graphics, 8, 50, 0);
						} else {
							sprites[11].draw(Graphics2.graphics, 7, 50, 0);
						}
					} else {
						sprites[36].frames.draw(Graphics2.graphics, 1, suspensionFrame, 50, 0, 0);
						if (pendingLevel != 0) {
							sprites[11].draw(Graphics2.graphics, 7 + pendingLevel, 50, 0);
						} else if (carIndex == 0) {
							sprites[11].draw(Graphics2.graphics, 8, 50, 0);
						} else {
							sprites[11].draw(Graphics2.graphics, 7, 50, 0);
						}
					}
					sprites[36].frames.draw(Graphics2.graphics, 0, gearboxFrame, 50, 0, 0);
					boolean highlighted = selectedOption == 0;
					rowStep -= 3;
					BaseScreen.selectRegion(4, 8);
					sprites[2].draw(Graphics2.graphics, 0, 0, BaseScreen.regionY + selectedOption * rowStep);
					drawLabelWidth(323, GameConfig.optionLabels[0][activeTable[0]], BaseScreen.regionX, BaseScreen.regionY, highlighted, false, 105);
					// Level 1 swaps the second option to label 324 and option table 3.
					if (pendingLevel != 1) {
						highlighted = selectedOption == 1;
						drawLabelWidth(325, GameConfig.optionLabels[1][activeTable[1]], BaseScreen.regionX, BaseScreen.regionY + rowStep, highlighted, false, 105);
					} else {
						highlighted = selectedOption == 1;
						drawLabelWidth(324, GameConfig.optionLabels[3][activeTable[1]], BaseScreen.regionX, BaseScreen.regionY + rowStep, highlighted, false, 105);
					}
					highlighted = selectedOption == 2;
					drawLabelWidth(322, GameConfig.optionLabels[2][activeTable[2]], BaseScreen.regionX, BaseScreen.regionY + rowStep * 2, highlighted, false, 105);
					BaseScreen.selectRegion(4, 9);
					int lineHeight = fontSprites[1].frames.getLineHeight();
					fontSprites[1].frames.setPalette(0);
					int gripLabelX = BaseScreen.regionX;
					int gripLabelY = BaseScreen.regionY;
					drawText(Graphics2.getString(256), 1, gripLabelX, gripLabelY, 6);
					int engineLabelX = BaseScreen.regionX;
					int engineLabelY = BaseScreen.regionY + lineHeight;
					drawText(Graphics2.getString(254), 1, engineLabelX, engineLabelY, 6);
					int brakesLabelX = BaseScreen.regionX;
					int brakesLabelY = BaseScreen.regionY + lineHeight * 2;
					drawText(Graphics2.getString(255), 1, brakesLabelX, brakesLabelY, 6);
					BaseScreen.selectRegion(4, 7);
					int[] bars = setupBars();
					int gripLength = bars[0];
					sprite.draw(Graphics2.graphics, 31, BaseScreen.regionX, BaseScreen.regionY);
					sprite.draw(Graphics2.graphics, 31, BaseScreen.regionX, BaseScreen.regionY + lineHeight);
					sprite.draw(Graphics2.graphics, 31, BaseScreen.regionX, BaseScreen.regionY + lineHeight * 2);
					// Every bar is drawn in full and then clipped to its length. The next
					// setClipRegion replaces this clip, so the order of clip then draw must stay
					// paired for each row.
					setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, gripLength, BaseScreen.regionH);
					sprite.draw(Graphics2.graphics, 7, BaseScreen.regionX, BaseScreen.regionY);
					int engineLength = bars[1];
					setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, engineLength, BaseScreen.regionH);
					sprite.draw(Graphics2.graphics, 7, BaseScreen.regionX, BaseScreen.regionY + lineHeight);
					int brakesLength = bars[2];
					setClipRegion(BaseScreen.regionX, BaseScreen.regionY - 10, brakesLength, BaseScreen.regionH);
					sprite.draw(Graphics2.graphics, 7, BaseScreen.regionX, BaseScreen.regionY + lineHeight * 2);
					// The full-screen clip is restored here, so overlays drawn after this scene
					// are not cut to the last bar.
					setClipRegion(0, 0, screenWidth, screenHeight);
					drawSoftKeys(1);
					break;
				}
				paintMenu();
				return;
			case 52:
				drawResultScreen();
				return;
			case 59:
				// Scene 59 only draws while gameOver is set, which its first frame does.
				if (gameOver) {
					renderRoad();
					drawSoftKeys(2);
					drawMenu(0, false);
					return;
				}
				break;
			default:
				break;
		}
	}

	// ===== Scene IDs =====
	private static final int SCENE_MENU_LOADING = 8;
	private static final int SCENE_MAIN_MENU = 17;
	private static final int SCENE_PAUSE_MENU = 33;
	private static final int SCENE_RECORDS_MENU = 43;
	private static int preRaceTextId;
	private static int[] reserveTable;
	private static int[][] lookupTable;
	private static int slideOffset = 0;
	private static int cursorIndex = 0;
	private static int[] groupLevels;
	static int cursorStep;
	private static int menuSubstate;
	private static boolean advanceFlag;
	static int pointerX;
	static int pointerY;

	private static int findIndex(final int[] array, final int key) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == key) {
				return i;
			}
		}
		return -1;
	}

	private static int[] removeAt(final int[] array, final int index) {
		if (index < 0 || index >= array.length) {
			return array;
		}
		final int[] result = new int[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, result.length - index);
		return result;
	}

	/**
	 * Drives the three-stage slide-in of the menu while menuState is 2. Stage 0 slides the frame
	 * pair in, stage 1 reveals list rows one at a time, and stage 2 slides the final frame in.
	 * When advance is false, the sequence ends after stage 0.
	 */
	private static void updateTransition(final boolean advance) {
		// sceneEntered restarts the sequence from stage 0 and forces the entry branch of each stage to
		// run first.
		if (sceneEntered) {
			prevMenuState = 0;
			menuState = 2;
			menuSubstate = 0;
			dirty = true;
		}
		if (menuState != 2) {
			return;
		}
		switch (menuSubstate) {
			case 0: {
				final int origin = 0;
				// The first frame of a stage only sets the start offset. Movement begins on the
				// next frame, so each stage shows its start position once.
				if (dirty) {
					final int[] bounds = new int[4];
					sprites[1].frames.getFrameBounds(bounds, 0, 0, 0, 0);
					slideOffset = screenWidth;
					dirty = false;
				}
				else {
					// Moves 30 pixels per frame. With a 320-wide screen that is 11 frames to reach
					// 0, and any overshoot is clamped back to origin.
					slideOffset -= 30;
					if (slideOffset <= 0) {
						slideOffset = origin;
						if (advance) {
							++menuSubstate;
							advanceFlag = true;
						}
						else {
							menuSubstate = 0;
							menuState = 1;
							needsRedraw = true;
						}
						dirty = true;
						break;
					}
					break;
				}
				break;
			}
			case 1: {
				if (dirty) {
					// Each row starts 150 pixels to the left and slides right by 30, taking 5
					// frames per row.
					slideOffset = -150;
					cursorIndex = 0;
					dirty = false;
					break;
				}
				slideOffset += 30;
				if (slideOffset >= 0) {
					slideOffset = 0;
					// Stops after min(listSize, focusCount) rows have been revealed. With 6 items
					// and 4 visible, cursorIndex runs 0 to 3.
					if (cursorIndex >= Graphics2.smallerOf(listSize, focusCount) - 1) {
						// The level-select scene goes on to stage 2. Other scenes end the
						// transition here and hand over to the idle state 1.
						if (currentScene == SCENE_MAIN_MENU) {
							++menuSubstate;
							advanceFlag = true;
						}
						else {
							menuSubstate = 0;
							menuState = 1;
							needsRedraw = true;
						}
						dirty = true;
						break;
					}
					++cursorIndex;
					slideOffset = -150;
					break;
				}
				break;
			}
			case 2: {
				if (dirty) {
					final int[] bounds = new int[4];
					sprites[1].frames.getFrameBounds(bounds, 28, 0, 0, 0);
					// The start offset is the full horizontal extent of frame 28, taken from its
					// bounds array as |x| + |width|. This lets the frame enter from fully off
					// position.
					slideOffset = Graphics2.abs(bounds[0]) + Graphics2.abs(bounds[2]);
					dirty = false;
					break;
				}
				slideOffset -= 30;
				if (slideOffset <= 0) {
					menuSubstate = 0;
					menuState = 1;
					dirty = true;
					needsRedraw = true;
					break;
				}
				break;
			}
		}
		// Recorded so that updateMenu can detect a state change on the next frame.
		prevMenuState = menuState;
	}

	/**
	 * Paints whichever transition stage updateTransition is in.
	 */
	private static void paintMenu() {
		// updateTransition has already incremented menuSubstate on the frame a stage finished.
		// Stepping back one makes this frame paint the completed stage once more, and the substate
		// is restored at the end.
		if (advanceFlag) {
			--menuSubstate;
		}
		if (needsRedraw) {
			drawBackground();
		}
		switch (menuSubstate) {
			case 0: {
				sprites[1].draw(Graphics2.graphics, 0, slideOffset, 0);
				// The two halves move in opposite directions from the top and bottom edges and
				// meet as slideOffset reaches 0.
				sprites[1].draw(Graphics2.graphics, 1, -slideOffset, screenHeight);
				break;
			}
			case 1: {
				BaseScreen.selectRegion(0, 4);
				final int listX = BaseScreen.regionX;
				final int listY = BaseScreen.regionY;
				int palette = 0;
				BaseScreen.drawLayer(Graphics2.graphics, 0, 0, 0);
				// Rows before cursorIndex are already in place. Only the row at cursorIndex is
				// drawn shifted by slideOffset.
				for (int i = 0; i < cursorIndex; ++i) {
					// Wraps around the visible window. With topItem 3, i 2 and focusCount 4, the
					// slot is 1.
					final int itemSlot = (topItem + i) % focusCount;
					palette = 0;
					// levelOrder entries start at index 1, so slot n is read at n + 1. The value
					// 247 is the same command id that handleCommand treats as a scene exit, and it
					// is drawn with palette 1.
					if (levelOrder[itemSlot + 1] == 247) {
						palette = 1;
					}
					fontSprites[0].frames.setPalette(palette);
					drawText(itemLabel(levelOrder[itemSlot + 1]), 0, listX, listY + i * 15, Graphics.VCENTER | Graphics.LEFT);
				}
				final int lastSlot = (topItem + cursorIndex) % focusCount;
				palette = 0;
				if (levelOrder[lastSlot + 1] == 247) {
					palette = 1;
				}
				fontSprites[0].frames.setPalette(palette);
				drawText(itemLabel(levelOrder[lastSlot + 1]), 0, listX + slideOffset, listY + cursorIndex * 15, Graphics.VCENTER | Graphics.LEFT);
				break;
			}
			case 2: {
				BaseScreen.selectRegion(0, 11);
				sprites[1].draw(Graphics2.graphics, 28, BaseScreen.regionX + slideOffset, BaseScreen.regionY);
				break;
			}
		}
		if (advanceFlag) {
			++menuSubstate;
			advanceFlag = false;
		}
	}

	/**
	 * Per-frame update of the group level list. Rebuilds the list when sceneEntered is set, runs the
	 * open/close banner while gameState is 4, and otherwise handles scrolling and selection.
	 */
	private static void updateMenu() {
		prevMenuState = menuState;
		if (sceneEntered) {
			animPhase = 1;
			animTimer2 = GameConfig.transitionTime << 1;
			int count = 0;
			// Counts how many of the 16 levels belong to currentGroup.
			for (int i = 0; i < 16; ++i) {
				if (getEraYear(i) == currentGroup) {
					++count;
				}
			}
			groupCount = count;
			groupLevels = null;
			// Index 0 is left at 0 and the matching levels fill from index 1. If levels 3, 5 and 9
			// match, the array is {0, 3, 5, 9}.
			groupLevels = new int[groupCount + 1];
			int nextLevel = 0;
			for (int j = 1; j < groupCount + 1; ++j) {
				// The search resumes one past the previous match, so each match is taken once and
				// the levels stay in ascending order.
				for (int k = nextLevel; k < 16; ++k) {
					if (getEraYear(k) == currentGroup) {
						nextLevel = k;
						break;
					}
				}
				groupLevels[j] = nextLevel;
				++nextLevel;
			}
			setupMenu(groupLevels, 0, true, false);
			menuState = 2;
			scrollY = 0;
			firstItem = 0;
			selectedItem = 0;
			cursorRow = 0;
			BaseScreen.selectRegion(8, 10);
			listHeight = BaseScreen.regionH;
			groupLabel = String.valueOf(currentGroup);
			if (previousScene == SCENE_MENU_LOADING && soundEnabled) {
				FileStore.stop();
				FileStore.play(0, 1, 7);
				currentMusic = -1;
				drawBonusBar = false;
			}
		}
		// Banner phases: 1 is opening, 2 is held open, and 3 is closing. Once closing times out,
		// the state returns to 0 and sceneEntered rebuilds the list.
		if (gameState == 4) {
			if (animTimer2 > 0) {
				animTimer2 -= frameDelta;
			}
			if (animTimer2 <= 0) {
				if (animPhase == 1) {
					animPhase = 2;
				}
				if (animPhase == 3) {
					animPhase = 0;
					gameState = 0;
					sceneEntered = true;
				}
			}
			// A key press skips to the next phase and restarts the timer with one transition
			// period. It cannot advance past phase 3.
			if ((Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) && animPhase != 3) {
				++animPhase;
				animTimer2 = GameConfig.transitionTime;
			}
		}
		else {
			// The 72-pixel offset equals the row pitch used in paintList, so a pending scroll
			// starts a full row away from its target.
			if (Graphics2.isKeyPressed(1) || Graphics2.isKeyPressed(2) || Graphics2.isKeyPressed(5)) {
				if (moveDirection == 1) {
					scrollY = 72;
				}
				else if (moveDirection == 2) {
					scrollY = -72;
				}
			}
			if (Graphics2.isKeyPressed(1)) {
				if (selectedItem > 0) {
					// The cursor moves within the two visible rows. Only when it is already on the
					// top row is a scroll of the list requested.
					if (cursorRow > 0) {
						--cursorRow;
						--selectedItem;
					}
					else {
						moveDirection = 1;
					}
				}
				else {
					// Moving up from the first item wraps to the last, with the view placed so
					// that the last item sits in the lower row.
					selectedItem = focusCount - 1;
					firstItem = focusCount - 2;
					cursorRow = 1;
				}
				startMusic();
				needsRedraw = true;
			}
			else if (Graphics2.isKeyPressed(2)) {
				// The down bound uses groupCount, but the wrap and clamp elsewhere use focusCount.
				// Both are kept as they stand.
				if (selectedItem < groupCount - 1) {
					if (cursorRow < 1) {
						++cursorRow;
						++selectedItem;
					}
					else {
						moveDirection = 2;
					}
				}
				else {
					selectedItem = 0;
					firstItem = 0;
					cursorRow = 0;
				}
				startMusic();
				needsRedraw = true;
			}
			if (Graphics2.isKeyPressed(19)) {
				setScene(20);
				playJingle();
			}
			else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) {
				// Offset by 1 because groupLevels starts its entries at index 1.
				gameMode = groupLevels[selectedItem + 1];
				hasSelection = false;
				prepareChallenge();
				challengeMode = true;
				setScene(29);
				playJingle();
			}
		}
		// Applies the requested scroll on the same frame, shifting both the selection and the
		// first visible row by one.
		if (moveDirection == 1) {
			needsRedraw = true;
			--selectedItem;
			if (selectedItem < 0) {
				selectedItem = 0;
			}
			--firstItem;
			scrollY = 0;
			moveDirection = 0;
		}
		if (moveDirection == 2) {
			needsRedraw = true;
			++selectedItem;
			if (selectedItem >= focusCount) {
				selectedItem = focusCount - 1;
			}
			++firstItem;
			scrollY = 0;
			moveDirection = 0;
		}
		// On entering state 2, the slide starts one frame height above the final position and
		// moves down by 10 each frame until it reaches 0.
		if (menuState != prevMenuState) {
			if (menuState == 2) {
				final int[] bounds = new int[4];
				sprites[1].frames.getFrameBounds(bounds, 0, 0, 0, 0);
				slideInY = -bounds[3];
			}
		}
		else if (menuState == 2) {
			slideInY += 10;
			if (slideInY >= 0) {
				slideInY = 0;
				menuState = 1;
				needsRedraw = true;
			}
		}
		// Always called with advance false, so this screen stops after stage 0 of the transition.
		updateTransition(false);
	}

	private static void paintLevelSelect() {
		if (menuState < 2) {
			drawBackground();
			BaseScreen.drawLayer(Graphics2.graphics, 8, 0, 0);
			BaseScreen.selectRegion(8, 5);
			final int titleX = BaseScreen.regionX;
			final int titleY = BaseScreen.regionY;
			drawText(Graphics2.getString(242), 2, titleX, titleY, Graphics.VCENTER | Graphics.HCENTER);
			BaseScreen.selectRegion(8, 10);
			final int clipX = BaseScreen.regionX;
			final int clipY = BaseScreen.regionY;
			final int clipWidth = BaseScreen.regionW;
			final int clipHeight = BaseScreen.regionH;
			BaseScreen.selectRegion(8, 4);
			Graphics2.setClip(BaseScreen.regionX, BaseScreen.regionY, BaseScreen.regionW, BaseScreen.regionH);
			BaseScreen.selectRegion(8, 6);
			final int labelX = BaseScreen.regionX;
			final int labelY = BaseScreen.regionY;
			BaseScreen.selectRegion(8, 16);
			final int badgeOffset = labelY - BaseScreen.regionY;
			BaseScreen.selectRegion(8, 7);
			final int textX = BaseScreen.regionX;
			final int textY = BaseScreen.regionY;
			final int textWidth = BaseScreen.regionW;
			// Only two rows are visible, firstItem and the row after it, each 72 pixels apart.
			lastItem = firstItem + 2;
			for (int i = firstItem; i < lastItem; ++i) {
				// Skips rows scrolled above the start or past the end of the list. firstItem can
				// go negative after wrapping.
				if (i >= 0) {
					if (i < groupCount) {
						int labelSlot = 0;
						int labelPalette = 0;
						if (i == selectedItem && moveDirection == 0) {
							labelSlot = 1;
							labelPalette = 1;
						}
						final int row = i - firstItem;
						fontSprites[labelSlot].frames.setPalette(labelPalette);
						// Levels with their bit set in challengesDone draw the label shifted down and a
						// badge shifted up by the same amount.
						if (testBit(challengesDone, groupLevels[i + 1])) {
							drawText(groupLabel, labelSlot, labelX, labelY + badgeOffset + row * 72 + scrollY, Graphics.VCENTER | Graphics.HCENTER);
							sprites[5].draw(Graphics2.graphics, 21, labelX, labelY - badgeOffset + row * 72 + scrollY);
						}
						else {
							drawText(groupLabel, labelSlot, labelX, labelY + row * 72 + scrollY, Graphics.VCENTER | Graphics.HCENTER);
						}
						int textSlot = 0;
						int textPalette = 0;
						Graphics2.setColor(0);
						if (i == selectedItem && moveDirection == 0) {
							textSlot = 1;
							textPalette = 1;
							Graphics2.setColor(16777215);
						}
						Graphics2.drawLine(textX, textY + fontSprites[textSlot].frames.getLineSpacing() + row * 72 + scrollY, textX + textWidth, textY + fontSprites[textSlot].frames.getLineSpacing() + row * 72 + scrollY);
						fontSprites[textSlot].frames.setPalette(textPalette);
						// String ids are per level: titles start at 609 and descriptions at 625.
						drawText(Graphics2.getString(609 + groupLevels[i + 1]), textSlot, textX, textY + row * 72 + scrollY, Graphics.TOP | Graphics.LEFT);
						fontSprites[0].frames.setPalette(0);
						final int descriptionId = 625 + groupLevels[i + 1];
						final int descriptionY = textY + fontSprites[textSlot].frames.getLineSpacing() + row * 72 + 4 + scrollY + fontSprites[textSlot].frames.getLineHeight();
						final int descriptionWidth = textWidth - (fontSprites[0].frames.getLineSpacing() << 1);
						drawScaledText(Graphics2.getString(descriptionId), 0, textX, descriptionY, descriptionWidth, -1, Graphics.TOP | Graphics.LEFT, true);
					}
				}
			}
			Graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
			BaseScreen.selectRegion(8, 10);
			final int barY = BaseScreen.regionY;
			// The scrollbar is hidden when the whole list fits in the two visible rows.
			if (groupCount <= 2) {
				BaseScreen.windowVisible = false;
			}
			else {
				BaseScreen.windowVisible = true;
			}
			BaseScreen.endWindow(8, 10);
			BaseScreen.selectRegion(8, 11);
			// Places the thumb proportionally. With listHeight 100, thumb height 20, selectedItem
			// 2 and focusCount 5, the thumb sits 40 pixels below barY.
			BaseScreen.regionY = barY + (listHeight - BaseScreen.regionH) * selectedItem / (focusCount - 1);
			if (groupCount <= 2) {
				BaseScreen.windowVisible = false;
			}
			else {
				BaseScreen.windowVisible = true;
			}
			BaseScreen.endWindow(8, 11);
			BaseScreen.drawLayer(Graphics2.graphics, 8, 0, 0);
			Graphics2.setClip(0, 0, screenWidth, screenHeight);
			if (gameState == 4) {
				BaseScreen.selectRegion(8, 9);
				final int topLayoutY = BaseScreen.regionY;
				BaseScreen.selectRegion(8, 13);
				// The banner opens symmetrically around the midpoint of layout elements 9 and 13.
				final int centerY = (topLayoutY + BaseScreen.regionY) / 2;
				final int halfHeight = BaseScreen.regionY - centerY;
				int openHeight = 0;
				if (animPhase == 1) {
					// Grows linearly while opening. With halfHeight 40, a transition time of 200
					// and 50 ms elapsed, the opening is 10.
					openHeight = halfHeight * (GameConfig.transitionTime - animTimer2) / GameConfig.transitionTime;
				}
				else if (animPhase == 3) {
					openHeight = halfHeight * animTimer2 / GameConfig.transitionTime;
				}
				else if (animPhase == 2) {
					openHeight = halfHeight;
				}
				final int topY = centerY - openHeight;
				final int bottomY = centerY + openHeight;
				fillBackground(0, topY, screenWidth, openHeight << 1);
				fillBackground(0, topY, screenWidth, openHeight << 1);
				sprites[1].draw(Graphics2.graphics, 30, screenWidth / 2, topY);
				sprites[1].draw(Graphics2.graphics, 30, screenWidth / 2, bottomY);
				if (animPhase == 2) {
					// Checks bits 6 down to 2 and shows only the highest set bit's message. The
					// loop breaks after the first match.
					for (int j = 6; j > 1; --j) {
						if (testBit(raceFlags[0], j)) {
							int headerY = 0;
							int footerY = 0;
							if (j == 6) {
								BaseScreen.selectRegion(8, 17);
								headerY = BaseScreen.regionY;
								BaseScreen.selectRegion(8, 14);
								footerY = BaseScreen.regionY + (BaseScreen.regionY - headerY);
								sprites[5].frames.setPalette(8);
								sprites[5].draw(Graphics2.graphics, 8, BaseScreen.regionX, headerY);
								sprites[5].draw(Graphics2.graphics, 23, BaseScreen.regionX, footerY);
							}
							else {
								BaseScreen.selectRegion(8, 14);
								sprites[5].draw(Graphics2.graphics, 23, BaseScreen.regionX, BaseScreen.regionY);
							}
							BaseScreen.selectRegion(8, 15);
							fontSprites[1].frames.setPalette(0);
							if (j != 6) {
								// Rank strings are consecutive from 722. The message pairs rank j
								// with rank j - 1.
								final String rankLabel = Graphics2.getString(j + 722);
								final String previousLabel = Graphics2.getString(j + 722 - 1);
								drawScaledText(formatString(787, new Object[]{rankLabel, previousLabel}), 1, BaseScreen.regionX, BaseScreen.regionY, screenWidth - BaseScreen.regionX - 10, 6, Graphics.VCENTER | Graphics.LEFT, true);
							}
							else {
								final String topLabel = Graphics2.getString(727);
								drawScaledText(Graphics2.getString(789), 1, BaseScreen.regionX, headerY, screenWidth - BaseScreen.regionX - 10, 2, Graphics.VCENTER | Graphics.LEFT, true);
								drawScaledText(formatString(788, new Object[]{topLabel}), 1, BaseScreen.regionX, footerY, screenWidth - BaseScreen.regionX - 10, 4, Graphics.VCENTER | Graphics.LEFT, true);
							}
							break;
						}
					}
				}
			}
			drawHeaderFrame();
			if (gameState == 4) {
				drawSoftKeys(2);
			}
			else {
				drawSoftKeys(3);
			}
		}
		else {
			paintMenu();
		}
	}

	/**
	 * Maps a menu command id to its action. Most commands only switch scenes, and unknown ids do
	 * nothing.
	 */
	private static void handleCommand(final int command) {
		switch (command) {
			case 1: {
				delayMillis = 500L;
				continueMode = false;
				setScene(pendingScene);
				break;
			}
			case 2: {
				// The same command leads to a different scene when it is issued from the completed
				// scene.
				if (currentScene != SCENE_PAUSE_MENU) {
					setScene(22);
					break;
				}
				setScene(24);
				break;
			}
			case 83:
			case 84: {
				setScene(36);
				break;
			}
			case 243: {
				if (chosenIndex != -1 && seasonRace < 10) {
					// GameConfig.carChoices holds 13 ints per entry, and the first int of each entry is a
					// string id.
					playerName = Graphics2.getString(GameConfig.carChoices[chosenIndex * 13]);
					setScene(39);
				}
				else {
					carIndex = 0;
					setScene(42);
				}
				hasBonus = false;
				quickRace = false;
				// The non-bonus path uses itemIndices. Command 239 selects baseArray instead.
				activeTable = itemIndices;
				// A value of -1 means no race slot, and raceClass keeps its value.
				if (currentRaceSlot != -1) {
					raceClass = currentRaceSlot;
					break;
				}
				break;
			}
			case 261: {
				savedStageCopy = currentIndex;
				savedLapsOption = lapsOption;
				setScene(51);
				break;
			}
			case 239: {
				quickRace = true;
				activeTable = baseArray;
				challengeMode = false;
				setScene(42);
				break;
			}
			case 242: {
				setScene(20);
				break;
			}
			case 246: {
				setScene(25);
				break;
			}
			case 240: {
				setScene(18);
				break;
			}
			case 244: {
				setScene(SCENE_RECORDS_MENU);
				break;
			}
			case 247: {
				if (soundEnabled) {
					FileStore.stop();
				}
				setScene(6);
				break;
			}
			case 245: {
				if (currentScene == SCENE_PAUSE_MENU) {
					setScene(35);
					break;
				}
				setScene(21);
				break;
			}
			case 14: {
				gameMode = 16;
				hasSelection = false;
				prepareChallenge();
				challengeMode = true;
				setScene(29);
				break;
			}
			case 8: {
				setupMenu(confirmItems, 1, false, true);
				setSceneWithBackup(26, 0);
				break;
			}
			case 6: {
				FileStore.stop();
				FileStore.stop();
				FileStore.stop();
				setupMenu(confirmItems, 1, false, true);
				if (challengeMode) {
					hasSelection = true;
				}
				setSceneWithBackup(26, 55);
				break;
			}
			case 258: {
				// The race value is stored as a numeric string and is parsed here.
				raceLaps = Integer.parseInt(Graphics2.getString(GameConfig.trackValueTextIds[currentRaceSlot]));
				currentIndex = seasonRace;
				driverIndex = chosenIndex; // the season's driver and car
				// Picks one of 764 to 766 by default. The checks below run in order and only the
				// first match replaces it.
				preRaceTextId = 764 + Graphics2.random(0, 3);
				levelRank = playerPlace;
				if (seasonRace != 0) {
					if (playerPlace == 1 && seasonRace == 9) {
						preRaceTextId = 763;
					}
					else if (playerPlace >= 1 && playerPlace + 4 < 20 && Graphics2.random(0, 100) < 20) {
						levelRank += Graphics2.random(1, 4);
						preRaceTextId = 754;
					}
					else if (playerPlace > 10 && Graphics2.random(0, 100) < 30) {
						// For places above 10, there is a 30% chance of dropping by 1 to 7.
						levelRank -= Graphics2.random(1, 8);
						preRaceTextId = 755;
					}
					else if (playerPlace > 3 && seasonRace > 3) {
						preRaceTextId = 750;
					}
					else if (playerPlace <= 2 && seasonRace > 2) {
						preRaceTextId = 751;
					}
					else if (playerPlace > 3 && playerPlace < 10 && seasonRace > 8) {
						preRaceTextId = 752;
					}
					else if (playerPlace <= 3 && seasonRace > 7) {
						preRaceTextId = 753;
					}
					else if (playerPlace > 5 && playerPlace < 15) {
						preRaceTextId = 761;
					}
					else if (playerPlace > 15) {
						preRaceTextId = 762;
					}
				}
				setScene(29);
				break;
			}
			case 85: {
				selectOption(1);
				break;
			}
			case 78: {
				selectOption(2);
				break;
			}
			case 70: {
				selectOption(0);
				needsRedraw = true;
				break;
			}
			case 86: {
				selectOption(5);
				break;
			}
			case 7: {
				levelEnded = true;
				setupMenu(confirmItems, 1, false, true);
				Graphics2.gameRunning = false;
				continueMode = false;
				setSceneWithBackup(26, 31);
				break;
			}
			case 790: {
				levelEnded = false;
				setupMenu(confirmItems, 1, false, true);
				Graphics2.gameRunning = false;
				continueMode = false;
				setSceneWithBackup(26, 31);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Shows string 63 centered horizontally during the visible part of a 2000 ms blink cycle.
	 */
	private static void drawHintIfReady(final int mode) {

		if (isBlinkPhase(2000)) {
			fontSprites[1].frames.setPalette(0);
			drawText(Graphics2.getString(63), 1, screenWidth >> 1, GameConfig.hintY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private static void drawBackground() {
		Graphics2.setColor(16777215);
		Graphics2.fillRect(0, 0, screenWidth, screenHeight);
		sprites[3].draw(Graphics2.graphics, 2, 0, 0);
	}

	private static void drawTitleScreen() {
		// Clean background
		Graphics2.setColor(0xFFFFFF);
		Graphics2.fillRect(0, 0, screenWidth, screenHeight);
		sprites[0].draw(Graphics2.graphics, 0, screenWidth >> 1, screenHeight >> 1);
		drawProgress(GameConfig.loadingBarX, 200, menuStep, 27, false);
	}

	private static void drawOverlay() {
		if (needsRedraw) {
			drawBackground();
			sprites[3].draw(Graphics2.graphics, 4, screenWidth >> 1, 46);
			drawMenu(0, false);
			drawSoftKeys(2);
		}
	}

	/**
	 * Starts a new run at phase 1. The stage is initialised only when there is no selection, and
	 * command 6 sets hasSelection to keep the current stage.
	 */
	private static void prepareChallenge() {
		phase = 1;
		challengeMode = true;
		exitMenuShown = false;
		if (!hasSelection) {
			initStage();
		}
	}

	private static boolean hasExtra;
	private static int activeTimer;
	private static int activeIndex;
	private static int availableBoosts = 0;
	private static int fadeTicks;

	/**
	 * Runs one loading state per call so loading can be spread over frames. Every state except 28
	 * ends with Graphics2.collectGarbage() and returns false; states with no case, such as 17 to 19 and
	 * 27, only commit. Only state 28 returns true, and it skips the commit.
	 */
	private static boolean runInitStep(int state) {
		switch (state) {
			case 0:
				stripSegment = new int[4];
				stripX = new int[5];
				stripZ = new int[5];
				stripY = new int[5];
				stripDirX = new int[4];
				stripHeading = new int[4];
				stripDirZ = new int[4];
				stripDirY = new int[4];
				stripScale = new int[5];
				stripClipTop = new int[4];
				stripClipLeft = new int[5];
				stripClipWidth = new int[5];
				stripRacerCount = new short[4];
				stripRacers = new Racer[4][10];
				stripScreenX = new int[5];
				stripScreenY = new int[5];
				intBuffer = stripScreenY; // updateWheel's rows: [4] is the horizon
				stripScreenWidth = new int[5];
				stripWaypoint = new int[5];
				stripNextWaypoint = new int[5];
				stripRawScale = new int[5];
				boxBounds = new int[4];
				drawQueue = new int[25][3];
				shortGrid = minimapMarkers = drawQueue; // the minimap's marker table
				carSpriteBase = 116;
				pageBytes = new byte[164][];
				pageBytesAlt = new byte[164][];
				spriteHasAlpha = new boolean[164];
				break;
			case 1:
				// Sets the frames of cursor bank 0, then applies them once with update(). Bank 1
				// below follows the same pattern.
				setLayerFrame(0, 0);
				setLayerFrame(0, 0);
				setLayerFrame(0, 1);
				setLayerFrame(0, 0);
				setLayerFrame(0, 1);
				setLayerFrame(0, 0);
				setLayerFrame(0, 0);
				setLayerFrame(0, 0);
				fontSprites[0].frames.update();
				setLayerFrame(1, 0);
				setLayerFrame(1, 0);
				setLayerFrame(1, 1);
				setLayerFrame(1, 0);
				setLayerFrame(1, 1);
				setLayerFrame(1, 0);
				setLayerFrame(1, 1);
				setLayerFrame(1, 1);
				fontSprites[1].frames.update();
				break;
			case 2:
				Graphics2.open("/7");
				Racer.cellWidth = 67;
				Racer.cellHeight = 50;
				loadLayer(70, false);
				sprites[70].prepare();
				Racer.imageWidth = sprites[70].frames.getFrameWidth(0);
				Racer.imageHeight = sprites[70].frames.getFrameHeight(0);
				Image image;
				// Draws sprite 70 once into an off-screen image so its pixels can be read back as
				// RGB.
				Graphics g = (image = Image.createImage(Racer.imageWidth, Racer.imageHeight)).getGraphics();
				sprites[70].frames.paint(g, 0, 0, 0, 0);
				Racer.rgbPixels = new int[Racer.imageWidth * Racer.imageHeight];
				Racer.maskPixels = new int[Racer.imageWidth * Racer.imageHeight];
				image.getRGB(Racer.rgbPixels, 0, Racer.imageWidth, 0, 0, Racer.imageWidth, Racer.imageHeight);
				// Fully white pixels become transparent
				for (int i = 0; i < Racer.rgbPixels.length; ++i) {
					if (Racer.rgbPixels[i] != -1) continue;
					Racer.rgbPixels[i] = 0;
					Racer.maskPixels[i] = 0;
				}
				// The pixels now live in Racer.rgbPixels and Racer.maskPixels, so the sprite
				// itself is released.
				sprites[70] = null;
				break;
			case 3:
				loadLayer(6, true);
				BaseScreen.menuSprites[5] = sprites[6];
				loadLayer(103, true);
				break;
			case 4:
				loadStringTable(false);
				break;
			case 5:
				Graphics2.open("/2");
				menuSubStep = 0;
				carRatings = new int[12][3];
				break;
			case 6:
				// Applies menu sub-steps 0, 1 and 2, one per call. A call made after menuSubStep
				// reaches 3 flushes instead.
				if (menuSubStep < 3) {
					loadCarRatings(menuSubStep);
					--menuStep;
					++menuSubStep;
					break;
				}
				Graphics2.closePack();
				break;
			case 7:
				// Loads level parts 0 to 13 in one state.
				for (int i = 0; i < 14; i++) {
					loadTrackMap(i);
				}
				break;
			case 8:
				Graphics2.open("/7");
				break;
			case 9:
				loadLayer(71, true);
				Graphics2.open("/7");
				loadLayer(8, true);
				loadLayer(10, true);
				loadLayer(72, true);
				loadLayer(11, false);
				sprites[11].frames.buildImages(0, 0, -1, -1);
				sprites[11].frames.update();
				break;
			case 10:
				BaseScreen.menuSprites[2] = fontSprites[1];
				// Both blocks test sprites[1]. Layer 3 is loaded only while sprites[1] is still
				// null at that point.
				if (sprites[1] == null) {
					loadLayer(3, true);
					BaseScreen.menuSprites[0] = sprites[3];
				}
				if (sprites[1] == null) {
					loadLayer(1, true);
					BaseScreen.menuSprites[1] = sprites[1];
				}
				break;
			case 11:
				loadLayer(36, true);
				BaseScreen.menuSprites[4] = sprites[36];
				break;
			case 12:
				Graphics2.closePack();
				break;
			case 13:
				boxBounds = new int[4];
				break;
			case 14:
				bufferImage = Image.createImage(1, 1);
				loadLayer(7, false);
				break;
			case 15:
				loadLayer(35, true);
				loadLayer(31, true);
				loadLayer(32, true);
				break;
			case 16:
				loadLayer(33, true);
				loadLayer(21, true);
				loadLayer(4, true);
				loadLayer(19, true);
				BaseScreen.menuSprites[6] = sprites[31];
				break;
			case 20:
				loadLayer(79, true);
				Racer.bannerSprite = sprites[79];
				break;
			case 21:
			case 22:
				loadLayer(20, true);
				break;
			case 23:
				// Target indices are carSpriteBase + 27 + i. With carSpriteBase = 116 that gives 143 to
				// 147, and state 24 gives 148 to 152. Both ranges stay under the 164 entries of
				// the per-sprite arrays.
				for (int i = 0; i < 5; i++) {
					loadLayer(i + 83, false);
					byte[] bytes = Graphics2.readBytes(i + 98);
					loadSprite(carSpriteBase + 17 + 10 + i, i + 83, 0, 1, false, bytes);
					// Each source layer is dropped once its frame has been copied into the target
					// sprite.
					sprites[i + 83] = null;
				}
				break;
			case 24:
				for (int i = 0; i < 5; i++) {
					loadLayer(i + 88, false);
					byte[] bytes = Graphics2.readBytes(i + 93);
					loadSprite(carSpriteBase + 17 + 10 + 5 + i, i + 88, 0, 1, false, bytes);
					sprites[i + 88] = null;
				}
				break;
			case 25:
				loadLayer(5, false);
				// itemIcons needs at least 24 entries, one frame per icon slot 7 to 30.
				for (int i = 0; i < 24; i++) {
					drawSpriteFrame(i + 7, 5, itemIcons[i], 1, false, false);
				}
				break;
			case 26:
				// Slots 31 to 33 take frames 0 to 2 of layer 7, which state 14 loads.
				for (int i = 0; i < 3; i++) {
					drawSpriteFrame(i + 31, 7, i + 0, 1, false, false);
				}
				Graphics2.closePack();
				break;
			case 28:
				return true;
			default:
				break;
		}
		Graphics2.collectGarbage();
		return false;
	}

	/**
	 * Same one-state-per-call scheme as runInitStep. Only state 27 returns true, and it flushes
	 * but skips commit.
	 */
	private static boolean runGeneralStep(int state) {
		Log.debug("general step=" + state);
		switch (state) {
			case 0:
				Graphics2.open("/5");
				BaseScreen.pages = new byte[20][];
				for (int i = 0; i < 20; i++) {
					BaseScreen.pages[i] = Graphics2.readBytes(i);
				}
				Graphics2.closePack();
				break;
			case 1:
				// A load failure is passed to resetGame(true, false), and the state still ends
				// with a commit.
				try {
					loadRecords();
					break;
				} catch (Exception err) {
					resetGame(true, false);
					break;
				}
			case 2:
				Graphics2.open("/1", 0, 1);
				Graphics2.setMode(-1845493760);
				// Failures of either FileStore.load are only printed. The flush and
				// applyShakeVolume() still run.
				try {
					FileStore.load("/6", 13);
					FileStore.load("/6", 14);
				} catch (Exception err) {
					err.printStackTrace();
				}
				Graphics2.closePack();
				applyShakeVolume();
				break;
			case 3:
				loadFontData();
				Graphics2.open("/4");
				fontSprites[0] = null;
				loadFont(3, 0);
				break;
			case 4:
				fontSprites[1] = null;
				loadFont(4, 1);
				break;
			case 5:
				fontSprites[2] = null;
				loadFont(5, 2);
				setLayerFrame(2, 0);
				fontSprites[2].frames.update();
				Graphics2.closePack();
				break;
			case 6:
				// byteIndex selects the entry of colorData whose name becomes the resource path.
				// The path is kept in currentPath.
				byte code = colorData[byteIndex];
				String path = "/" + Graphics2.nameOf(code);
				currentPath = path;
				Graphics2.open(path, 0);
				Graphics2.closePack();
				for (int i = 0; i < numberTexts.length; i++) {
					numberTexts[i] = String.valueOf(i);
				}
				break;
			case 7:
				Graphics2.open("/7");
				loadLayer(37, true);
				loadLayer(2, true);
				loadLayer(104, true);
				menuSubStep = 0;
				break;
			case 8:
				// On the first pass this loads racer sprites 0, steps menuStep back by one and
				// marks menuSubStep. On the next pass it loads racer sprites 1.
				if (menuSubStep == 0) {
					loadRacerSprites(0);
					--menuStep;
					++menuSubStep;
					break;
				}
				loadRacerSprites(1);
				break;
			case 12:
				bufferImage = Image.createImage(1, 1);
				loadLayer(7, false);
				break;
			case 22:
				carSpriteBase = 116;
				// Re-creates the 164-entry per-sprite tables. carSpriteBase + 37 + i for i up to 10
				// reaches 163, the last valid index.
				shortTables = new short[164][];
				spriteHasAlpha = new boolean[164];
				pageBytesAlt = new byte[164][];
				pageBytes = new byte[164][];
				decodeBuffer = new byte[164];
				useAltPalette = new boolean[164];
				cachedFrames = new int[107][][];
				cachedAltFrames = new int[56][][];
				break;
			case 23:
				loadLayer(5, false);
				for (int i = 0; i < 24; i++) {
					drawSpriteFrame(i + 7, 5, itemIcons[i], 1, false, false);
				}
				refreshLayer(5);
				break;
			case 24:
				for (int i = 0; i < 3; i++) {
					drawSpriteFrame(i + 31, 7, i + 0, 1, false, false);
				}
				break;
			case 26:
				loadLayer(22, false);
				for (int i = 0; i < 11; i++) {
					// Eleven frames of layer 22 become sprites 153 to 163. Each one reads resource
					// 23 anew.
					loadSprite(carSpriteBase + 17 + 10 + 10 + i, 22, i, 1, false, Graphics2.readBytes(23));
				}
				sprites[22] = null;
				break;
			case 27:
				loadMenuLayers();
				Graphics2.closePack();
				return true;
			default:
				break;
		}
		Graphics2.collectGarbage();
		return false;
	}

	/**
	 * Each key-step tick adds stepAdvance to the player position. ticksLeft counts the remaining
	 * steps.
	 */
	private void updateActors() {
		if (ticksLeft > 0) {
			if (Graphics2.isKeyPressed(currentStep)) {
				player.progress += stepAdvance;
				// stepRemainder is added in the test so the leftover from the integer division
				// still reaches the track end. The position is then clamped to exactly
				// trackLength.
				if (player.progress + stepRemainder >= Graphics2.fixedOne) {
					player.progress = Graphics2.fixedOne;
					player.settle();
					player.startPosition = player.lastPosition = Graphics2.fixedOne;
				}
				// The camera path does not advance until delayTicks has run out. That happens in
				// the last 8 steps, because startLevel sets delayTicks to ticksLeft - 8.
				if (delayTicks > 0) {
					--delayTicks;
				} else {
					int prevCamera = cameraIndex;
					// Running past the last route entry ends the level instead of reading outside
					// the route.
					if (++pathIndex >= GameConfig.routes[trackIndex].length) {
						endLevel();
					} else {
						cameraIndex = GameConfig.routes[trackIndex][pathIndex];
						for (int slot = 0; slot < 8; ++slot) {
							// Frames still running on the old camera fire their event now, if they
							// are not flagged 0x10000. Flagged events already fired when the frame
							// was loaded.
							if (animDone[slot] == 0) {
								int frameIdx = animFrames[slot];
								int frameId = GameConfig.laneFrames[prevCamera][slot][frameIdx];
								if ((GameConfig.frameInfo[frameId][5] & 0x10000) == 0) {
									applyTileEvent(frameId);
								}
							}
							animFrames[slot] = 0;
							loadActorFrame(slot);
						}
					}
				}
				if (--ticksLeft > 0) {
					int prevStep = currentStep;
					int nextStep = currentStep;
					int pick = 0;
					// layerFlags holds 4 ints per key slot, and offset 2 is the highlight state.
					// The values are 0 for off, 1 for the next key, 2 for a key just hit and 3 for
					// a wrong-key hint.
					if (activeIndex != -1) {
						GameConfig.pitKeyMarks[(activeIndex << 2) + 2] = 0;
						activeIndex = -1;
						activeTimer = 0;
					}
					// The key just hit shows state 2 for 10 ticks before the new target is picked.
					activeIndex = nextTarget;
					GameConfig.pitKeyMarks[(nextTarget << 2) + 2] = 2;
					activeTimer = 10;
					// Pick a different key for the next step
					while (prevStep == nextStep) {
						// pick starts at 0, and the loop always runs at least once because
						// prevStep starts equal to nextStep. slotOrder must hold at least two
						// distinct keys, or the loop never ends.
						pick = Graphics2.random(0, GameConfig.pitKeys.length);
						nextStep = GameConfig.pitKeys[pick];
					}
					nextTarget = pick;
					currentStep = nextStep;
					GameConfig.pitKeyMarks[(nextTarget << 2) + 2] = 1;
				}
			} else if (Graphics2.getPressedKey() != 0) {
				for (int idx = 0; idx < GameConfig.pitKeys.length; ++idx) {
					if (Graphics2.isKeyPressed(GameConfig.pitKeys[idx])) {
						if (hintIndex != -1) {
							GameConfig.pitKeyMarks[(hintIndex << 2) + 2] = 0;
							hintIndex = -1;
							hintTimer = 0;
						}
						hintIndex = idx;
						GameConfig.pitKeyMarks[(idx << 2) + 2] = 3;
						hintTimer = 10;
						break;
					}
				}
			}
		}
		if (hintTimer > 0) {
			--hintTimer;
		} else if (hintIndex >= 0) {
			GameConfig.pitKeyMarks[(hintIndex << 2) + 2] = 0;
			hintIndex = -1;
		}
		if (activeTimer > 0) {
			--activeTimer;
		} else if (activeIndex >= 0) {
			GameConfig.pitKeyMarks[(activeIndex << 2) + 2] = 0;
			activeIndex = -1;
		}
		// Re-asserted every tick because clearing an expired hint or active slot may have zeroed
		// the target's flag.
		GameConfig.pitKeyMarks[(nextTarget << 2) + 2] = 1;
		if (isBlinkPhase(600)) {
			pitKeyBlink = true;
		} else {
			pitKeyBlink = false;
		}
		for (int slot = 0; slot < 8; ++slot) {
			int frameIdx = animFrames[slot];
			int frameId = GameConfig.laneFrames[cameraIndex][slot][frameIdx];
			if (animDone[slot] == 0) {
				// A frame with frameInfo[3] == 1 loops back to its start value. Other frames stop
				// at their target, are marked done and move on to the lane's next frame, if there
				// is one.
				if (animValues[slot] >= animTargets[slot]) {
					if (GameConfig.frameInfo[frameId][3] == 1) {
						animValues[slot] = GameConfig.frameInfo[frameId][1];
					} else {
						animValues[slot] = animTargets[slot];
						animDone[slot] = 1;
						if (animFrames[slot] < GameConfig.laneFrames[cameraIndex][slot].length - 1) {
							++animFrames[slot];
							loadActorFrame(slot);
						}
					}
					if ((GameConfig.frameInfo[frameId][5] & 0x10000) == 0) {
						applyTileEvent(frameId);
					}
				} else {
					++animValues[slot];
					// Keeps animValues from passing the target.
					if (animValues[slot] > animTargets[slot]) {
						--animValues[slot];
					}
				}
			}
		}
	}

	/**
	 * kind is frameInfo[frameId][5]. Kinds 1, 2 and 3 all set command 17 with argument 10.
	 */
	private static void applyTileEvent(int frameId) {
		int kind;
		if ((kind = GameConfig.frameInfo[frameId][5]) == 1) {
			cmdState = 17;
			cmdArg = 10;
			return;
		}
		if (kind == 2) {
			cmdState = 17;
			cmdArg = 10;
			return;
		}
		// 65542 is 0x10000 + 6, so this kind carries the 0x10000 flag. That means it fires from
		// loadActorFrame when the frame is loaded, not when it ends.
		if (kind == 65542) {
			cmdState = 18;
			cmdArg = -1;
			return;
		}
		if (kind == 3) {
			cmdState = 17;
			cmdArg = 10;
			return;
		}
		if (kind == 4) {
			endLevel();
		}
	}

	public static void startLevel() {
		autoPlay = true;
		// availableBoosts grows by one for every level started.
		availableBoosts++;
		Graphics2.clearKeys();
		animTimer = 0;
		dying = false;
		touchPrevious = false;
		finishTriggered = false;
		Racer.phase = 1;
		player.reset();
		player.setRoute(player.lane, envelopeC, 0, loopCount, 0);
		fadeStep = panDirection * GameConfig.speedScale;
		Graphics2.open("/7");
		loadLayer(63, false);
		byte[] bytes = Graphics2.readBytes(64 + pendingLevel);
		sprites[63].frames.load(0, bytes);
		sprites[63].frames.setPalette(0);
		sprites[63].frames.buildImages(0, 0, -1, -1);
		sprites[63].frames.update();
		// the pit work's command and state icons are frames of the pit sprite too
		Racer.cmdIcon = Racer.stateIcon = sprites[63];
		Graphics2.closePack();
		fadeTicks = 0;
		focalLength = 200;
		restHorizonY = GameConfig.defaultHorizonY;
		cameraDistance = 512;
		restHorizonY = GameConfig.defaultHorizonY;
		focalLength = 200;
		cameraHeight = 204;
		cameraDistance = 512;
		clipBottomMax = screenHeight;
		fadeStep = GameConfig.speedBase;
		// The step count is half the sum of the remaining-track percentage and pitWorkNeeded(), scaled
		// by 8/100, plus 8. For example, at position 0 with pitWorkNeeded 100: (100 + 100) >> 1 = 100,
		// then 100 * 8 / 100 + 8 = 16 steps. The count is at least 8 when the terms are
		// non-negative, which keeps ticksLeft - 1 above zero for the divisions below.
		ticksLeft = ((Graphics2.fixedOne - player.progress) * 100 / Graphics2.fixedOne + player.pitWorkNeeded() >> 1) * 8 / 100 + 8;
		// With trackLength 4096, position 0 and 16 steps: 4096 / 15 = 273 per step, remainder 1.
		stepAdvance = (Graphics2.fixedOne - player.progress) / (ticksLeft - 1);
		stepRemainder = (Graphics2.fixedOne - player.progress) % (ticksLeft - 1);
		// The old target's highlight is cleared before a new random target is chosen.
		GameConfig.pitKeyMarks[(nextTarget << 2) + 2] = 0;
		nextTarget = Graphics2.random(0, GameConfig.pitKeys.length);
		GameConfig.pitKeyMarks[(nextTarget << 2) + 2] = 1;
		currentStep = GameConfig.pitKeys[nextTarget];
		// The level always follows route 1, starting at its first camera.
		trackIndex = 1;
		delayTicks = ticksLeft - 8;
		pathIndex = 0;
		cameraIndex = GameConfig.routes[trackIndex][pathIndex];
		for (int slot = 0; slot < 8; ++slot) {
			animFrames[slot] = 0;
			loadActorFrame(slot);
		}
		cmdState = 17;
		cmdArg = 10;
	}

	private static void loadActorFrame(int slot) {
		int frameIdx = animFrames[slot];
		int frameId = GameConfig.laneFrames[cameraIndex][slot][frameIdx];
		// The frame starts at frameInfo[1] and runs until animTargets. The target is frameInfo[2],
		// or the sprite's frame count minus 1 when that value is negative.
		animValues[slot] = GameConfig.frameInfo[frameId][1];
		int target;
		// A negative length means: run to the sprite's last frame
		if ((target = GameConfig.frameInfo[frameId][2]) < 0) {
			target = sprites[63].frames.getFrameCount(GameConfig.frameInfo[frameId][0]) - 1;
		}
		animTargets[slot] = target;
		animDone[slot] = 0;
		if ((GameConfig.frameInfo[frameId][5] & 0x10000) > 0) {
			applyTileEvent(frameId);
		}
	}

	/**
	 * Stops auto play, gives the player a finishing route on the next lane and releases the level
	 * sprite 63.
	 */
	public static void endLevel() {
		bonus = 0;
		autoPlay = false;
		player.finished = true;
		fadeStep = 0;
		player.speedLevel = 0;
		player.boost = 0;
		player.setRouteFull(player.lane + 1, attackRate, 0, decayRate, 0, -panDirection * GameConfig.speedBase);
		player.drawCar();
		if (Racer.viewMode != 0) {
			restHorizonY = GameConfig.cockpitHorizonY;
			focalLength = 200;
			cameraHeight = 204;
			cameraDistance = 312;
		}
		Graphics2.clearKeys();
		sprites[63] = null;
		if (canMove) {
			// Finds the waypoint segment whose x range holds attackRate. The last segment wraps to
			// index 0.
			for (int i = 0; i < waypoints.length; ++i) {
				if (i == waypoints.length - 1 || attackRate >= waypoints[i][0] && attackRate < waypoints[i + 1][0]) {
					curveIndex = i;
					int next = (i + 1) % waypoints.length;
					// When the next waypoint also lies before attackRate, the search moves one
					// segment further, again wrapping.
					if (withinRange(waypoints[next][0], attackRate)) {
						curveIndex = next;
						next = (next + 1) % waypoints.length;
					}
					curveDelta = waypointStepX(curveIndex, next);
					accumX = 0;
					curveStep = waypointStepY(curveIndex, next);
					accumY = 0;
					break;
				}
			}
		}
		Graphics2.collectGarbage();
	}

	// Swaps the player down the ranking until it holds rank 19
	private static void sortActorsByOrder() {
		// Each pass swaps the player with its right-hand neighbour and exchanges their ranks. The
		// loop needs player.position <= 19 and at least 20 entries in enemies.
		while (player.position != 19) {
			Racer other = enemies[player.position + 1];
			enemies[player.position] = other;
			enemies[player.position + 1] = player;
			int tmpRank = player.position;
			player.position = other.position;
			other.position = tmpRank;
		}
	}

	// Writes a fixed-point time (12 fraction bits) as mm:ss.mmm into messageBuffer
	private static void formatTime(int time) {
		// The mask keeps the fraction only while trackLength is 4096, a power of two that matches
		// the 12-bit shift.
		int frac = time & Graphics2.fixedOne - 1;
		int seconds = time >> 12;
		messageBuffer.delete(0, messageBuffer.length());
		int minutes;
		// Minutes are zero-padded to two digits, and 100 or more print in full.
		if ((minutes = seconds / 60) < 10) {
			messageBuffer.append('0');
		}
		messageBuffer.append(minutes);
		messageBuffer.append(':');
		int secs;
		if ((secs = seconds % 60) < 10) {
			messageBuffer.append('0');
		}
		messageBuffer.append(secs);
		messageBuffer.append('.');
		int millis;
		// Milliseconds are zero-padded to three digits. For example, 250880 is 61 * 4096 + 1024;
		// it gives 61 s and 1024 * 1000 / 4096 = 250 ms, printed as "01:01.250".
		if ((millis = frac * 1000 / Graphics2.fixedOne) < 10) {
			messageBuffer.append('0');
			messageBuffer.append('0');
		} else if (millis < 100) {
			messageBuffer.append('0');
		}
		messageBuffer.append(millis);
	}

	private static int[] counters = {0, 0, 0, 0, 0, 0, 0};
	private static int fxB;
	private static int fxC;

	private static void startRace() {
		Graphics2.open("/7");
		loadLayer(61, true);
		Graphics2.closePack();
		timeLimit = 50000;
		exitRequested = false;
		fxB = 0;
		gameOver = false;
		paused = false;
		debugMode = false;
		debugNumber = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		awardsEarned = clearBit(awardsEarned, 24);
		achievementBits = 0;
		bonusValue = -1;
		hintShown = false;
		menuOpen = false;
		clearRaceData();
		player.speed = 0;
		Racer.crashCount = 0;
		if (!sprites[20].isLoaded()) {
			sprites[20].prepare();
		}
		clipBottomMax = screenHeight;
		if (autoPlay) {
			endLevel();
		}
		for (int i = 0; i < 10; i++) {
			raceLapTimes[i] = 0;
		}
		raceElapsed = 0;
		focalLength = 200;
		finishReached = false;
		pendingMessages = 0;
		animTimer = 0;
		Racer.boostCount = 0;
		dying = false;
		touchPrevious = false;
		finishTriggered = false;
		Racer.resetAll();
		player.progress = 0;
		player.active = true;
		player.lap = 1;
		player.position = 0;
		Racer.penalty = 0;
		phaseIndex = 0;
		prevCameraSegment = cameraSegment;
		baseAngle = 0;
		bgScrollY = 0;
		introTimer = 0;
		introPhase = 0;
		introStep = 0;
		if (challengeMode) {
			introEnded = true;
		} else {
			introEnded = false;
		}
		playerIndex = 0;
		tileSeed = Graphics2.fixMul(Graphics2.toFixed(75), GameConfig.spacingScale);
		offsetY = -35;
		cameraHeight = restCameraHeight;
		cameraAngle = 0;
		curCurve = player.lastPosX;
		horizonY = restHorizonY;
		fadeStep = 0;
		angleOffset = 0;
		int halfSpan;
		if ((enemies.length & 1) == 0) {
			halfSpan = Graphics2.divFixed(Graphics2.toFixed(enemies.length >> 1), 1024);
		} else {
			halfSpan = Graphics2.divFixed(Graphics2.toFixed(enemies.length >> 1) + Graphics2.fixedHalf, 1024);
		}
		scrollPixels = Graphics2.fixMul(halfSpan, -GameConfig.laneSpacing);
		scrollTotal = -1023;
		segmentOffset = -1023 % 1024;
		cameraSegment = scrollTotal / 1024;
		if (segmentOffset < 0) {
			segmentOffset += 1024;
			cameraSegment--;
		}
		if (cameraSegment < 0) {
			cameraSegment += segmentCount;
		}
		idleTicks = 0;
		angleScaled = 0;
		faceTable = new int[22][5];
		int column = segmentCount - 1;
		for (int face = 0; face < 22; face++) {
			faceTable[face][0] = column;
			faceTable[face][3] = 250;
			faceTable[face][4] = 100;
			faceTable[face][4] = 15;
			if ((face & 1) == 0) {
				faceTable[face][1] = -(roadHalfWidth >> 2) - (faceTable[face][3] >> 1);
				faceTable[face][2] = 0;
			} else {
				faceTable[face][1] = (roadHalfWidth >> 2) - (faceTable[face][3] >> 1);
				faceTable[face][2] = 512;
			}
			if ((face & 1) == 1) {
				column--;
			}
		}
		initSparkles();
		for (int i = 0; i < 60; i++) {
			spawnParticle(i);
		}
		Racer.placeAll();
		pendingSpawns = 0;
		panCamera(0, 0);
		laneOffset = 0;
		flagD = false;
		prepareText(Graphics2.getString(11), 0);
		prepareText(Graphics2.getString(12), 0);
		hudX = 238;
		hudY = 244;
		curveIndex = 0;
		curveDelta = waypointStepX(0, (curveIndex + 1) % segmentCount);
		accumX = 0;
		curveStep = waypointStepY(curveIndex, (curveIndex + 1) % segmentCount);
		accumY = 0;

		// Lane x position per column, interpolated between consecutive waypoints
		int wp = 0;
		int count = waypoints.length;
		int laneWidth = (roadHalfWidth << 1) / elevationStyle;
		int col = 0;
		levelGrid = new int[segmentCount][];
		while (wp < count) {
			int startX = -roadHalfWidth + (laneWidth >> 1) + laneWidth * waypoints[wp][1];
			int next = wp + 1;
			for (; next < count && waypoints[wp][1] == waypoints[next][1]; wp = next, next++) {
				for (; col <= waypoints[next][0]; col++) {
					levelGrid[col] = new int[2];
					levelGrid[col][0] = startX;
					levelGrid[col][1] = Integer.MAX_VALUE;
				}
			}
			if (next < count) {
				int endX = -roadHalfWidth + (laneWidth >> 1) + laneWidth * waypoints[next][1];
				int step = Graphics2.toInt(Graphics2.toFixed(endX - startX) / (waypoints[next][0] - waypoints[wp][0]));
				int x = startX + step;
				while (col <= waypoints[next][0]) {
					levelGrid[col] = new int[2];
					levelGrid[col][0] = x;
					levelGrid[col][1] = Integer.MAX_VALUE;
					col++;
					x += step;
				}
				wp = next;
				continue;
			}
			int step;
			int x;
			if (waypoints[wp][1] != waypoints[0][1]) {
				int endX = -roadHalfWidth + (laneWidth >> 1) + laneWidth * waypoints[0][1];
				step = Graphics2.toInt(Graphics2.toFixed(endX - startX) / (segmentCount + waypoints[0][0] - waypoints[wp][0]));
				x = startX + step;
			} else {
				x = startX;
				step = 0;
			}
			while (col < segmentCount) {
				levelGrid[col] = new int[2];
				levelGrid[col][0] = x;
				levelGrid[col][1] = Integer.MAX_VALUE;
				col++;
				x += step;
			}
			wp = next;
		}

		// Mark the columns just before each run of blocked columns
		for (int c = 0; c < segmentCount; c++) {
			if (segmentCurves[c] != 0) {
				int back = 2;
				while (back > 0) {
					back--;
					levelGrid[c - 5 - back][1] = GameConfig.aiCurveSpeedCap;
				}
				while (segmentCurves[c++] != 0) {}
				c--;
			}
		}
		animTimer = 0;
		bonus = 0;
		pendingMessages = 0;
		nextSpawnX = GameConfig.spawnStartX;
		fxC = 0;
		fxA = 0;
		animTick = 0;
		for (int i = 0; i < movers.length; i++) {
			movers[i][0] = 0;
			movers[i][8] = 0;
		}
		selectedIndex = 0;
		continueMode = false;
		achievementBits = 0;
		messagePhase = 0;
		if (challengeMode) {
			phase = 1;
			gameOver = false;
			initStage();
			exitMenuShown = false;
			if (hasSelection && gameMode != 16) {
				showDialog(stageTable[gameMode]);
			} else {
				showDialog(iconCells[gameMode]);
			}
			setScene(38);
		} else {
			counterStyle = -1;
			canMove = true;
			if (quickRace) {
				showDialog(new short[]{1, (short) (641 + currentIndex)});
			} else if (seasonRace == 0) {
				showDialog(new short[]{0, (short) (758 + raceClass), 0, (short) (756 + Graphics2.random(0, 2))});
			} else {
				showDialog(new short[]{0, (short) preRaceTextId});
			}
			setScene(38);
		}
		if (currentMusic == 0 || currentMusic == -1) {
			currentMusic = GameConfig.trackTable[currentIndex * 11 + 5];
		}
		drawBonusBar = true;
		try {
			FileStore.load("/6", currentMusic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawSpriteFrame(int slot, int spriteIndex, int frame, int paletteMask, boolean alt, boolean unused) {
		loadSprite(slot, spriteIndex, frame, paletteMask, alt, null);
	}

	private static void loadSprite(int slot, int spriteIndex, int frame, int paletteMask, boolean alt, byte[] alphaData) {
		Sprite sprite;
		if (alt) {
			sprite = textureSprites[spriteIndex];
		} else {
			sprite = sprites[spriteIndex];
		}
		spriteHasAlpha[slot] = sprite.frames.hasAlpha || alphaData != null;
		int[] bounds = new int[4];
		sprite.frames.getFrameBounds(bounds, frame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		int[] pixels = new int[width * height];
		byte[] alpha = null;
		if (alphaData != null) {
			alpha = new byte[width * height];
		}
		byte[] moduleData = null;
		for (int module = 0; module < sprite.frames.moduleCount(frame); module++) {
			int moduleId = sprite.frames.moduleId(frame, module);
			int x = sprite.frames.moduleX(frame, module) - left;
			int y = sprite.frames.moduleY(frame, module) - top;
			int flags = sprite.frames.moduleFlags(frame, module);
			int moduleWidth = sprite.frames.moduleWidth(frame, module);
			int moduleHeight = sprite.frames.moduleHeight(frame, module);
			boolean flipX = (flags & 1) != 0;
			boolean flipY = (flags & 2) != 0;
			if (sprite.frames.moduleImages != null) {
				moduleData = sprite.getModuleData(moduleId);
			}
			int src = 0;
			int row;
			int rowEnd;
			int rowStep;
			if (flipY) {
				row = moduleHeight - 1;
				rowEnd = -1;
				rowStep = -1;
			} else {
				row = 0;
				rowEnd = moduleHeight;
				rowStep = 1;
			}
			for (; row != rowEnd; row += rowStep) {
				int dst = (y + row) * width + x;
				if (!flipX) {
					int remaining = moduleWidth;
					while (remaining-- > 0) {
						if ((moduleData[src] & 0xff00ff) != 0) {
							pixels[dst] = moduleData[src];
						}
						if (alphaData != null && alphaData[src] != 0) {
							int sum = (alpha[dst] & 0xff) + (alphaData[src] & 0xff);
							if (sum > 255) {
								alpha[dst] = -1;
							} else {
								alpha[dst] = (byte) sum;
							}
						}
						src++;
						dst++;
					}
				} else {
					src += moduleWidth - 1;
					for (int k = 0; k < moduleWidth; k++) {
						if ((moduleData[src - k] & 0xff00ff) != 0) {
							pixels[dst] = moduleData[src - k];
						}
						if (alphaData != null && alphaData[src - k] != 0) {
							int sum = (alpha[dst] & 0xff) + (alphaData[src - k] & 0xff);
							if (sum > 255) {
								alpha[dst] = -1;
							} else {
								alpha[dst] = (byte) sum;
							}
						}
						dst++;
					}
					src++;
				}
			}
		}
		if (alphaData != null) {
			pageBytesAlt[slot] = new byte[alpha.length];
		}
		pageBytes[slot] = new byte[pixels.length];
		for (int k = 0; k < pixels.length; k++) {
			pageBytes[slot][k] = (byte) pixels[k];
			if (alphaData != null) {
				pageBytesAlt[slot][k] = alpha[k];
			}
		}
		// Cache a copy of every palette selected in the bit mask
		for (int pal = 0; pal < 10; pal++) {
			int bit = 1 << pal;
			if ((paletteMask & bit) != 0) {
				Sprite owner;
				if (alt) {
					owner = textureSprites[spriteIndex];
				} else {
					owner = sprites[spriteIndex];
				}
				if (owner.frames.paletteCount > pal) {
					decodeBuffer[slot] = (byte) spriteIndex;
					useAltPalette[slot] = alt;
					if (!alt && cachedFrames[spriteIndex] == null || alt && cachedAltFrames[spriteIndex] == null) {
						if (alt) {
							cachedAltFrames[spriteIndex] = new int[owner.frames.paletteCount][];
						} else {
							cachedFrames[spriteIndex] = new int[owner.frames.paletteCount][];
						}
					}
					if (!alt && cachedFrames[spriteIndex][pal] == null || alt && cachedAltFrames[spriteIndex][pal] == null) {
						if (alt) {
							cachedAltFrames[spriteIndex][pal] = new int[owner.frames.palettes[pal].length];
							System.arraycopy(owner.frames.palettes[pal], 0, cachedAltFrames[spriteIndex][pal], 0, owner.frames.palettes[pal].length);
						} else {
							cachedFrames[spriteIndex][pal] = new int[owner.frames.palettes[pal].length];
							System.arraycopy(owner.frames.palettes[pal], 0, cachedFrames[spriteIndex][pal], 0, owner.frames.palettes[pal].length);
						}
					}
				}
			}
		}
		shortTables[slot] = new short[4];
		shortTables[slot][0] = (short) width;
		shortTables[slot][1] = (short) height;
		shortTables[slot][2] = (short) left;
		shortTables[slot][3] = (short) top;
	}

	private static void unloadSprite(int slot) {
		shortTables[slot] = null;
		pageBytes[slot] = null;
		pageBytesAlt[slot] = null;
		// the sprite's palettes stay cached while another slot still draws from them
		for (int i = 0; i < shortTables.length; i++) {
			if (shortTables[i] != null && decodeBuffer[i] == decodeBuffer[slot] && useAltPalette[i] == useAltPalette[slot]) {
				return;
			}
		}
		if (useAltPalette[slot]) {
			cachedAltFrames[decodeBuffer[slot]] = null;
		} else {
			cachedFrames[decodeBuffer[slot]] = null;
		}
	}

	static final int[] renderSpriteFrame(boolean enabled, int slot, int scale, int x, int y, int flags, int paletteIndex) {
		int screenW = Graphics2.getWidth();
		int screenH = Graphics2.getHeight();
		int[] palette;
		if (useAltPalette[slot]) {
			palette = cachedAltFrames[decodeBuffer[slot]][paletteIndex];
		} else {
			palette = cachedFrames[decodeBuffer[slot]][paletteIndex];
		}
		byte[] indices = pageBytes[slot];
		byte[] alpha = pageBytesAlt[slot];
		short srcW = shortTables[slot][0];
		short srcH = shortTables[slot][1];
		short srcOffX = shortTables[slot][2];
		short srcOffY = shortTables[slot][3];
		int clipLeft = 0;
		int clipTop = 0;
		int clipRight = 0;
		int clipBottom = 0;
		int dstW = Graphics2.toInt(srcW * scale);
		int dstH = Graphics2.toInt(srcH * scale);
		if (dstW == 0) {
			return null;
		}
		if (dstH == 0) {
			return null;
		}
		int dstOffX = Graphics2.toInt(srcOffX * scale);
		int dstOffY = Graphics2.toInt(srcOffY * scale);
		int startCol;
		int colStep;
		int drawX;
		if ((flags & 1) == 0) {
			int edge = x + dstOffX;
			if (edge + dstW > screenW) {
				clipRight = edge + dstW - screenW;
			}
			if (edge < 0) {
				clipLeft = -edge;
				x = -dstOffX;
			}
			startCol = 0;
			colStep = 1;
			drawX = x + dstOffX;
		} else {
			int edge = x - dstOffX;
			if (edge > screenW) {
				clipLeft = edge - screenW;
			}
			if (edge - dstW < 0) {
				clipRight = -(edge - dstW);
				x += clipRight;
			}
			startCol = dstW - 1 - clipLeft - clipRight;
			colStep = -1;
			drawX = x - (dstOffX + dstW);
		}
		int startRow;
		int rowStep;
		int drawY;
		if ((flags & 2) == 0) {
			int edge = y + dstOffY;
			if (edge + dstH > screenH) {
				clipBottom = edge + dstH - screenH;
			}
			if (edge < 0) {
				clipTop = -edge;
				y = -dstOffY;
			}
			startRow = 0;
			rowStep = 1;
			drawY = y + dstOffY;
		} else {
			int edge = y + dstOffY;
			if (edge + dstH > screenH) {
				clipTop = edge + dstH - screenH;
			}
			if (edge < 0) {
				clipBottom = -edge;
				y = -dstOffY;
			}
			startRow = dstH - 1 - clipTop - clipBottom;
			rowStep = -1;
			drawY = y + dstOffY;
		}
		int drawW = dstW - clipLeft - clipRight;
		int drawH = dstH - clipTop - clipBottom;
		// The scratch buffer holds at most 240 x 240 pixels
		if (drawW * drawH >= 57600) {
			return null;
		}
		if (drawW > 0 && drawH > 0) {
			int stepX = Graphics2.toFixed(srcW) / dstW;
			int srcX0 = clipLeft * stepX;
			int stepY = stepX;
			int srcY = clipTop * stepY;
			int dst = startCol + startRow * drawW;
			int rowAdvance = rowStep * drawW;
			int[] out = scratchBuffer;
			if (alpha == null) {
				int rowEnd = dstH - clipBottom;
				for (int r = clipTop; r < rowEnd; r++) {
					int sy = Graphics2.toInt(srcY);
					int sx = srcX0;
					int rowStart = dst;
					if (sy < 0) {
						sy = 0;
					}
					if (sy >= srcH) {
						sy = srcH - 1;
					}
					int rowBase = sy * srcW;
					int colEnd = dstW - clipRight;
					for (int c = clipLeft; c < colEnd; c++) {
						int px;
						if ((px = Graphics2.toInt(sx)) < 0) {
							px = 0;
						}
						if (px >= srcW) {
							px = srcW - 1;
						}
						out[dst] = palette[indices[px + rowBase] & 0xff];
						dst += colStep;
						sx += stepX;
					}
					dst = rowStart + rowAdvance;
					srcY += stepY;
				}
			} else {
				int rowEnd = dstH - clipBottom;
				for (int r = clipTop; r < rowEnd; r++) {
					int sy = Graphics2.toInt(srcY);
					int sx = srcX0;
					int rowStart = dst;
					if (sy < 0) {
						sy = 0;
					}
					if (sy >= srcH) {
						sy = srcH - 1;
					}
					int rowBase = sy * srcW;
					int colEnd = dstW - clipRight;
					for (int c = clipLeft; c < colEnd; c++) {
						int px;
						if ((px = Graphics2.toInt(sx)) < 0) {
							px = 0;
						}
						if (px >= srcW) {
							px = srcW - 1;
						}
						out[dst] = palette[indices[px + rowBase] & 0xff] & 0xffffff | alpha[px + rowBase] << 24;
						dst += colStep;
						sx += stepX;
					}
					dst = rowStart + rowAdvance;
					srcY += stepY;
				}
			}
			Graphics2.drawRGB(Graphics2.graphics, out, 0, dstW - clipLeft - clipRight, drawX, drawY, dstW - clipLeft - clipRight, dstH - clipTop - clipBottom, spriteHasAlpha[slot]);
			return out;
		}
		return null;
	}

	private static int shiftFixed(int value, int fromBits, int toBits) {
		if (toBits > fromBits) {
			return value << toBits - fromBits;
		}
		if (toBits < fromBits) {
			return value >> fromBits - toBits;
		}
		return value;
	}

	private static void applyShakeVolume() {
		FileStore.setVolume(soundEnabled ? 100 : 0);
	}

	private static void getImageRGB(Image image, int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		image.getRGB(pixels, 0, width, 0, y, width, height);
		int pad;
		int shift;
		if ((shift = (pad = stride - width) * height) == 0) {
			return;
		}
		// Spread the packed rows out to the target stride, last row first
		for (int row = height - 1; row >= 0; row--) {
			shift -= pad;
			int base = row * width;
			for (int col = width - 1; col >= 0; col--) {
				pixels[base + shift + col] = pixels[base + col];
				if (shift != 0) {
					pixels[base + col] = 0;
				}
			}
		}
	}

	// number of menu rows shown at once
	private static int visibleRows;

	private static int cameraY;

	private static boolean scrollable;

	private static boolean musicOn = true;

	static void updateWorld(int elapsed) {
		for (int index = 0; index < movers.length; index++) {
			int x = movers[index][1];
			int y = movers[index][2];
			// slot 8 holds the delay before the mover starts moving
			if (movers[index][8] < 0) {
				int newX;
				int newY;
				// Movers in the outer thirds use the speeds in slots 6 and 7, the inner ones slots
				// 4 and 5; each moves away from the screen centre horizontally.
				if (x < screenWidth / 3) {
					newX = x - movers[index][6];
					newY = y + movers[index][7];
				} else if (x > 2 * screenWidth / 3) {
					newX = x + movers[index][6];
					newY = y + movers[index][7];
				} else if (x < screenWidth / 2) {
					newX = x - movers[index][4];
					newY = y + movers[index][5];
				} else {
					newX = x + movers[index][4];
					newY = y + movers[index][5];
				}
				// A mover that leaves the screen sideways is switched off through slot 0, which
				// drawMovers checks; its position still updates.
				if (newX < 0 || newX > screenWidth)
					movers[index][0] = 0;
				movers[index][1] = newX;
				movers[index][2] = newY;
			} else
				movers[index][8] -= elapsed;
		}
	}

	static void paintRacers() {
		for (int index = 0; index < movers.length; index++) {
			if (movers[index][0] != 0) {
				int x = movers[index][1];
				int y = movers[index][2];
				sprites[82].frames.paint(Graphics2.graphics, movers[index][3], x, y, 0);
			}
		}
	}

	private static void panCamera(int x, int y) {
		// Graphics2 is translated only by the difference, so cameraX and cameraY must always hold
		// the current translation for the clip helpers below to map coordinates correctly.
		Graphics2.translate(x - cameraX, y - cameraY);
		cameraX = x;
		cameraY = y;
	}

	private static void setClipRegion(int x, int y, int width, int height) {
		Graphics2.graphics.setClip(x - cameraX, y - cameraY, width, height);
	}

	private static void clipRectBy(int x, int y, int width, int height) {
		Graphics2.graphics.clipRect(x - cameraX, y - cameraY, width, height);
	}

	// fills the part of the given area that lies inside the current clip
	private static void drawClipped(int x, int y, int width, int height) {
		int clipX = Graphics2.graphics.getClipX();
		int clipRight = clipX + Graphics2.graphics.getClipWidth();
		int clipY = Graphics2.graphics.getClipY();
		int clipBottom = clipY + Graphics2.graphics.getClipHeight();
		// Areas wholly outside the clip draw nothing; the others are trimmed on each side to the
		// clip before filling.
		if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
			if (x < clipX) {
				int delta = clipX - x;
				x += delta;
				width -= delta;
			}
			if (x + width >= clipRight)
				width -= x + width - clipRight;
			if (y < clipY) {
				int delta = clipY - y;
				y += delta;
				height -= delta;
			}
			if (y + height >= clipBottom)
				height -= y + height - clipBottom;
			Graphics2.fillRect(x, y, width, height);
		}
	}

	private static void initSparkles() {
		for (int index = 0; index < 6; index++) {
			bubblePositions[index][0] = Graphics2.random(0, Graphics2.areaWidth);
			bubblePositions[index][1] = Graphics2.random(0, 50);
		}
	}

	private static void spawnParticle(int index) {
		int dx;
		int dy;
		// Half the attempts mark the particle unused with -1 in slot 0 and return. Otherwise a new
		// position and velocity are drawn until the velocity is not (0, 0).
		do {
			if (Graphics2.random(0, 2) == 1) {
				particles[index][0] = -1;
				return;
			}
			particles[index][0] = Graphics2.random(0, screenWidth);
			// Particles start in the lower part of the screen, at least 59 pixels below the
			// middle.
			particles[index][1] = Graphics2.random(screenHeight / 2 - 1 + 60, screenHeight);
			dx = Graphics2.random(0, 8) - 4;
			dy = Graphics2.random(1, 4);
		} while (dx == dy && dy == 0);
		particles[index][2] = dx;
		particles[index][3] = dy;
		particles[index][4] = 1;
	}

	/**
	 * Zero returns at once, skipping the rounding call. The factors are 3.6 for metres per second
	 * to km/h and 2.237 for mph, for example a value of 10 gives 36 before rounding in metric
	 * mode.
	 */
	static final int speedInUnits(int value) {
		if (value == 0)
			return 0;
		int result;
		if (metricUnits)
			result = Graphics2.roundFixed(value * 36 / 10);
		else
			result = Graphics2.roundFixed(value * 2237 / 1000);
		return result;
	}

	private static String metricLabel() {
		if (metricUnits)
			return Graphics2.getString(76);
		return Graphics2.getString(77);
	}

	private static int speedInMph(int value) {
		if (value == 0)
			return 0;
		return Graphics2.roundFixed(value * 2237 / 1000);
	}

	private static int readSignedByte() {
		int raw = Graphics2.readByte();
		// Rebuilds the two's-complement value by hand, for example raw 0xFE gives -((0x01) + 1) =
		// -2, and raw 0x7F gives 127.
		int result;
		if ((raw & 0x80) >> 7 == 1)
			result = -((~raw & 0x7f) + 1);
		else
			result = raw & 0x7f;
		return result;
	}

	private static int readSignedShort() {
		int raw = Graphics2.readShort();
		// Same sign handling for sixteen bits, for example 0xFFFF gives -1 and 0x8000 gives
		// -32768.
		int result;
		if ((raw & 0x8000) >> 15 == 1)
			result = -((~raw & 0x7fff) + 1);
		else
			result = raw & 0x7fff;
		return result;
	}

	static int toSeconds(int value) {
		return Graphics2.toFixed(value) / 1000;
	}

	/**
	 * Multiplies before dividing to keep precision, for example 36 becomes 10.
	 */
	static int fromDisplayUnits(int value) {
		return Graphics2.toFixed(value) * 10 / 36;
	}

	// moves from 'from' towards 'to' by the fixed-point factor, always at least one step
	static int approach(int from, int to, int factor) {
		// The factor is clamped to 0..fixedOne, so the result never overshoots 'to'. If the scaled
		// step rounds to zero, one unit is added towards 'to' so repeated calls still reach it.
		int result = from + Graphics2.fixMul(Math.min(Math.max(factor, 0), Graphics2.fixedOne), to - from);
		if (result == from) {
			int diff = to - from;
			result += diff == 0 ? 0 : diff > 0 ? 1 : -1;
		}
		return result;
	}

	private static int readColor() {
		return 0xff000000 | (Graphics2.readByte() & 0xff) << 16 | (Graphics2.readByte() & 0xff) << 8
			| Graphics2.readByte() & 0xff;
	}

	@Override
	protected final void deactivate() {
		Graphics2.clearKeys();
		super.deactivate();
	}

	@Override
	protected final void activate() {
		super.activate();
		animFrame3 = 0;
		menuSubStep = 0;
		menuStep = 0;
		Graphics2.clearKeys();
	}

	public static boolean isBlinkPhase(int period) {
		// True during the second half of each period, for example with a 1000 ms period when the
		// clock's remainder is above 500.
		return (System.currentTimeMillis() % period > period / 2);
	}

	private static boolean testBit(int value, int bit) {
		return (value >> bit & 1) == 1;
	}

	static int setBit(int value, int bit) {
		return value | 1 << bit;
	}

	private static int clearBit(int value, int bit) {
		return value & ~(1 << bit);
	}

	private static void fillBackground(int x, int y, int width, int height) {
		if (currentScene != 25)
			Graphics2.graphics.setColor(10132122);
		else
			Graphics2.graphics.setColor(13290186);
		Graphics2.graphics.fillRect(x, y, width, height);
	}

	private static String labelFor(int value) {
		// Values from 0 to 100 use the stored labels, so numberTexts needs at least 101 entries. Any
		// other value is shown as its number.
		if (value >= 0 && value <= 100)
			return numberTexts[value];
		return String.valueOf(value);
	}

	private static int centerBox(int lines, int offset) {
		int boxHeight = lines * 14 + 2;
		int boxWidth = 2 * 83;
		// The box is centred vertically, then moved by offset; for 3 lines it is 44 pixels tall
		// and always 166 wide.
		int top = (Graphics2.getHeight() - boxHeight >> 1) + offset;
		drawBox(top, boxWidth, boxHeight);
		return top;
	}

	private static int drawBox(int top, int width, int height) {
		int left = Graphics2.getWidth() - width >> 1;
		fillBackground(left, top, width, height);
		Graphics2.setColor(16777215);
		Graphics2.drawLine(left, top + 1, left + width, top + 1);
		Graphics2.setColor(16777215);
		Graphics2.drawLine(left, top + height - 2, left + width, top + height - 2);
		return top;
	}

	private static String itemLabel(int id) {
		String label;
		if (id == 70)
			label = Graphics2.getString(70) + " "
				+ (soundEnabled ? Graphics2.getString(74) : Graphics2.getString(75));
		else if (id == 85)
			label = (Graphics2.getString(85) + " "
				+ (musicOn ? Graphics2.getString(74) : Graphics2.getString(75)));
		else if (id == 78)
			label = (Graphics2.getString(78) + " "
				+ (metricUnits ? Graphics2.getString(76) : Graphics2.getString(77)));
		else if (id == 86)
			label = (Graphics2.getString(86) + " "
				+ (hapticOn ? Graphics2.getString(74) : Graphics2.getString(75)));
		else if (id == 247)
			label = Graphics2.getString(247);
		else
			label = Graphics2.getString(id);
		return label;
	}

	private static void setupMenu(int[] items, int selected, boolean paged, boolean delayed) {
		levelOrder = items;
		selectedItem = selected;
		// focusCount excludes the title slot at index 0, so items holds the title id followed by
		// focusCount entries.
		focusCount = levelOrder.length - 1;
		scrollable = false;
		topItem = 0;
		visibleRows = focusCount;
		if (paged) {
			BaseScreen.selectRegion(0, 4);

			// This value is overwritten at once; paged menus always show six rows and scroll only
			// with more than six entries.
			visibleRows = BaseScreen.regionH / 15;
			visibleRows = 6;
			if (6 < focusCount)
				scrollable = true;
		}
		selectionDelay = 0;
		waitForRelease = delayed;
		hintText2 = null;
		detailText = null;
		selectPhase = 0;
	}

	private static void closeMenu() {
		levelOrder = null;
		selectedItem = 0;
		focusCount = 0;
	}

	private static int pollSelection(boolean allowSideKeys) {
		if (levelOrder == null)
			return -1;
		if (sceneTimer == 0) {
			needsRedraw = true;
			if (Graphics2.isKeyPressed(2)) {
				selectedItem++;
				// The modulo turns the selection's distance from the top row into a
				// 0..focusCount-1 value even after wrap-around, so the window scrolls only when
				// the new selection falls outside the visible rows.
				if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
					needsRedraw = true;
					topItem++;
					if (topItem >= focusCount)
						topItem = 0;
				}
				if (selectedItem >= focusCount)
					selectedItem = 0;
				startMusic();
			} else if (Graphics2.isKeyPressed(1)) {
				selectedItem--;
				if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
					needsRedraw = true;
					topItem--;
					if (topItem < 0)
						topItem = focusCount - 1;
				}
				if (selectedItem < 0)
					selectedItem = focusCount - 1;
				startMusic();
			} else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) {
				// levelOrder[0] holds the title id, so the selected entry is always read at
				// selectedItem + 1. The jingle plays when sound is on, except on item 70, where it
				// plays only while sound is off.
				if ((levelOrder[selectedItem + 1] != 70 && soundEnabled)
					|| (levelOrder[selectedItem + 1] == 70 && !soundEnabled))
					playJingle();
				// With waitForRelease set, the choice is not returned now; the timer phase returns
				// it after eight further polls so the jingle can start first.
				if (!waitForRelease)
					return levelOrder[selectedItem + 1];
				selectionDelay = 0;
				sceneTimer = 1;
			} else if ((Graphics2.isKeyPressed(3) || Graphics2.isKeyPressed(4)) && allowSideKeys) {
				// Left and right keys act only on items 70, 85, 78 and 86, whose labels show an
				// on/off or unit state.
				if (levelOrder[selectedItem + 1] == 70 || levelOrder[selectedItem + 1] == 85
					|| levelOrder[selectedItem + 1] == 78 || levelOrder[selectedItem + 1] == 86) {
					if ((levelOrder[selectedItem + 1] != 70 && soundEnabled)
						|| (levelOrder[selectedItem + 1] == 70 && !soundEnabled))
						playJingle();
					if (!waitForRelease)
						return levelOrder[selectedItem + 1];
					selectionDelay = 0;
					sceneTimer = 1;
				}
			}
		} else if (sceneTimer == 1) {
			// Each poll in this phase adds one tick; on the ninth poll the stored choice is
			// returned and polling goes back to normal key handling.
			if (selectionDelay >= 8) {
				selectionDelay = 0;
				sceneTimer = 0;
				return levelOrder[selectedItem + 1];
			}
			selectionDelay++;
		}
		return -1;
	}

	private static void refreshDetails(boolean allowSideKeys, boolean allowSelect) {
		if ((Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) && allowSelect)
			playJingle();
		else if (Graphics2.isKeyPressed(19))
			playJingle();
		else if (((Graphics2.isKeyPressed(3) || Graphics2.isKeyPressed(4)) && allowSideKeys)
			|| Graphics2.isKeyPressed(2) || Graphics2.isKeyPressed(1))
			startMusic();
	}

	private static int pollSimpleSelection() {
		if (levelOrder == null)
			return -1;
		// A press seen by Graphics2 cancels any pending delayed selection and returns to normal
		// key handling.
		if (Graphics2.pressedFlag)
			selectPhase = 0;
		if (selectPhase == 0) {
			if (Graphics2.isKeyPressed(2)) {
				selectedItem++;
				needsRedraw = true;
				if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
					topItem++;
					if (topItem >= focusCount)
						topItem = 0;
				}
				if (selectedItem >= focusCount)
					selectedItem = 0;
			} else if (Graphics2.isKeyPressed(1)) {
				selectedItem--;
				needsRedraw = true;
				if (scrollable && (selectedItem - topItem + focusCount) % focusCount >= visibleRows) {
					topItem--;
					if (topItem < 0)
						topItem = focusCount - 1;
				}
				if (selectedItem < 0)
					selectedItem = focusCount - 1;
			} else if (Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(18)) {
				// Unlike pollSelection, this plays the jingle for every item except 70 regardless
				// of sound, and for 70 only while sound is off.
				if (levelOrder[selectedItem + 1] != 70
					|| (levelOrder[selectedItem + 1] == 70 && !soundEnabled))
					playJingle();
				if (!waitForRelease)
					return levelOrder[selectedItem + 1];
				selectionDelay = 0;
				selectPhase = 1;
			}
		} else if (selectPhase == 1) {
			if (selectionDelay >= 8) {
				selectionDelay = 0;
				selectPhase = 0;
				return levelOrder[selectedItem + 1];
			}
			selectionDelay++;
		}
		return -1;
	}

	private static void drawMenu(int mode, boolean rawLabels) {
		setClipRegion(0, 0, Graphics2.getWidth(), Graphics2.getHeight());
		if (levelOrder == null)
			return;
		int y;
		if (levelOrder[0] != -1) {
			String title = "";
			if (levelOrder[0] != -1)
				title = title + Graphics2.getString(levelOrder[0]);
			// The title may wrap, so its line count from lines[0] is added to the box height and
			// moves the first item down.
			short[] lines = fontSprites[1].frames.wrapLines(title, Graphics2.getWidth());
			int top = centerBox(focusCount + lines[0] + 1, 0);
			top += 14;
			fontSprites[1].frames.setPalette(1);
			fontSprites[1].frames.drawLines(Graphics2.graphics, title, lines, Graphics2.getWidth() >> 1, (top + 14 * (lines[0] - 1) / 2), 0, -1, 3);
			y = top + 14 * lines[0];
		} else {
			y = centerBox(focusCount + 1, 0);
			y += 14;
		}
		for (int item = 1; item < levelOrder.length; item++) {
			if (selectedItem == item - 1)
				sprites[2].frames.paint(Graphics2.graphics, 2, screenWidth >> 1, y, 0);
			int font = 0;
			if (selectedItem == item - 1)
				font = 1;
			fontSprites[font].frames.setPalette(1);
			String label = rawLabels ? Graphics2.getString(levelOrder[item])
				: itemLabel(levelOrder[item]);
			drawText(label, font, Graphics2.getWidth() >> 1, y, 3);
			y += 14;
		}
	}

	private static void drawMenuItems() {
		BaseScreen.selectRegion(0, 4);
		if (needsRedraw || dirty) {
			BaseScreen.drawLayer(Graphics2.graphics, 0, 0, 0);

			if (currentScene == 17) {
				sprites[11].frames.setPalette(2);
				sprites[11].draw(Graphics2.graphics, 0, 2 * 60, 83 - 18);
			}

			for (int i = 0; i < Graphics2.smallerOf(visibleRows, focusCount); i++) {
				// Rows wrap round the list, so the window can start near the end and continue from
				// the first item.
				int index = (topItem + i) % focusCount;
				int palette = 0;
				int font = 0;
				boolean showMarker = false;
				BaseScreen.selectRegion(0, 4);
				int textX = BaseScreen.regionX;
				int y = BaseScreen.regionY;
				// Item 247 blinks an extra marker when flagY is set.
				if (levelOrder[index + 1] == 247) {
					if (index != selectedItem) {
						font = 0;
						palette = 1;
					} else {
						font = 1;
						palette = 1;
					}
					showMarker = flagY;
				}
				if (index == selectedItem) {
					font = 1;
					palette = 1;
					sprites[2].draw(Graphics2.graphics, 0, 0, (y + i * 15));
				}
				if (showMarker && isBlinkPhase(1000))
					sprites[1].draw(Graphics2.graphics, 43, textX - 25, (y + i * 15));
				fontSprites[font].frames.setPalette(palette);
				drawText(itemLabel(levelOrder[index + 1]), font, textX, y + i * 15, 6);
			}
			if (levelOrder[0] != -1) {
				BaseScreen.selectRegion(0, 1);
				drawText(Graphics2.getString(levelOrder[0]), 2, BaseScreen.regionX, BaseScreen.regionY, 3);
			}
		}
	}

	private static boolean hasSaveData() {
		return false;
	}

	// Asks updateScene for the click, sound 14 on channel 1, at the end of the frame.
	private static void playClick()
	{
		if (soundEnabled)
		{
			clickRequest = -1;
		}
	}

	// The sounds the menus play: the menu music 0, the move sound 13 and the select sound 14.
	private static void loadSounds()
	{
		FileStore.load("/6", 0);
		FileStore.load("/6", 13);
		FileStore.load("/6", 14);
	}

	// The soft keys are drawn over the whole screen, whatever clip the menu left.
	private static void resetScratch()
	{
		Graphics2.setClip(0, 0, screenWidth, screenHeight);
	}

	// A line under the screen's title.
	private static void drawHeaderFrame()
	{
		BaseScreen.selectRegion(0, 1);
		Graphics2.setColor(0xffffff);
		Graphics2.fillRect(BaseScreen.regionX - (BaseScreen.regionW >> 1), BaseScreen.regionY + (BaseScreen.regionH >> 1), BaseScreen.regionW, 1);
	}

	// A new season: the twenty drivers' slots in driver order.
	private static void initChampionship(boolean fresh)
	{
		if (fresh)
		{
			createRacerSlots();
		}
	}

	// A reset game has no progress left to reset until a race is saved again.
	private static void resetDefaults()
	{
		resetOffered = false;
	}

	// The briefing raised the camera over the track; the race starts from behind the car.
	private static void finishTutorial()
	{
		cameraHeight = 204;
	}
}
