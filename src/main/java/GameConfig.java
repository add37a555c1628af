/**
 * The game's constants and tables; no logic.
 *
 * Units: durations are game time, fixed point with 12 fraction bits (4096 = 1 s, the unit of
 * GameScreen.frameDelta; written here as ms * 4096 / 1000). Angles are fixed-point degrees
 * (1 degree = 4096). Text ids index the language pack (0..795), sound ids pack /6 (0..24),
 * sprite ids pack /7.
 *
 * Tables the data files must match:
 *
 * trackTable, the track table, 11 ints per track, 14 tracks (championship races use rows 0..9,
 * quick race and records 0..10, challenges 0..3, 7, 9..12):
 *   0 name text (262 + t)            1 location text (292 + t)      2 short name text
 *   3 entry of the track in /3 (t)    4 frame of sprite 62 (t)        5 music id in /6, not 0
 *   6 default record holder, racer 0..20 (t + 1)
 *   7, 8, 9 default record time: minutes, seconds, milliseconds (1:30.000)
 *   10 flag frame of sprite 1 (32 + t; rows 10..13 are never drawn)
 *
 * carChoices, the car choice of the championship, 13 ints per row, 3 rows (carIndex 0..2;
 * row 0 is also the player's own row, driverIndex 0):
 *   0 name text, shown under 250 and used as the player's name (text after the first '.')
 *   1 car index 0..5: sprites 13 + c and 24 + c, teamTable row c     2 row of the car specs 0..2
 *   3 frame of sprite 71        4, 5 description texts        6..12 unused (0)
 *
 * driverStats, 9 ints per racer, 21 racers: 0 name text (22 + r), 7 rating (row 0 only is read,
 * as player.rating), others unused.
 *
 * teamTable, 2 ints per car, 6 cars: 0 entry of the car data in /2, 1 team colour RGB.
 *
 * Pit minigame (race cheat 6): frameInfo rows {animation of sprite 63, start frame, end frame
 * (-1 = last frame), 1 = loop, 0 = frame used as is (else mirrored), event (1..3 command 17,
 * 4 ends the level, 0x10006 command 18; 0x10000 = fire when loaded)}; laneFrames[camera][slot 0..7]
 * lists frameInfo rows; routes[route] lists cameras (the game always takes route 1);
 * pitKeys lists the keys asked for; pitKeyMarks holds one record {x (drawn at x + 40), y,
 * state (0 off, 1 next key, 2 hit, 3 wrong key; written by the game), frame of sprite 32} per key
 * of pitKeys.
 */
final class GameConfig
{
	// ---- tables

	static final int[] trackTable =
	{
		262, 292, 307, 0, 0, 4, 1, 1, 30, 0, 32,
		263, 293, 308, 1, 1, 5, 2, 1, 30, 0, 33,
		264, 294, 309, 2, 2, 6, 3, 1, 30, 0, 34,
		265, 295, 311, 3, 3, 7, 4, 1, 30, 0, 35,
		266, 296, 312, 4, 4, 8, 5, 1, 30, 0, 36,
		267, 297, 313, 5, 5, 9, 6, 1, 30, 0, 37,
		268, 298, 314, 6, 6, 12, 7, 1, 30, 0, 38,
		269, 299, 315, 7, 7, 17, 8, 1, 30, 0, 39,
		270, 300, 316, 8, 8, 18, 9, 1, 30, 0, 40,
		271, 301, 317, 9, 9, 19, 10, 1, 30, 0, 41,
		272, 302, 318, 10, 10, 20, 11, 1, 30, 0, 32,
		273, 303, 319, 11, 11, 21, 12, 1, 30, 0, 32,
		274, 304, 320, 12, 12, 22, 13, 1, 30, 0, 32,
		275, 305, 321, 13, 13, 23, 14, 1, 30, 0, 32
	};

	/**
	 * Row r starts at index 13 * r. Fields 1..3 hold the same index in every row here.
	 */
	static final int[] carChoices =
	{
		365, 0, 0, 0, 368, 371, 0, 0, 0, 0, 0, 0, 0,
		366, 1, 1, 1, 369, 372, 0, 0, 0, 0, 0, 0, 0,
		367, 2, 2, 2, 370, 373, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Every racer rates 50, and only row 0's rating is read.
	 */
	static final int[] driverStats =
	{
		22, 0, 0, 0, 0, 0, 0, 50, 0,
		23, 0, 0, 0, 0, 0, 0, 50, 0,
		24, 0, 0, 0, 0, 0, 0, 50, 0,
		25, 0, 0, 0, 0, 0, 0, 50, 0,
		26, 0, 0, 0, 0, 0, 0, 50, 0,
		27, 0, 0, 0, 0, 0, 0, 50, 0,
		28, 0, 0, 0, 0, 0, 0, 50, 0,
		29, 0, 0, 0, 0, 0, 0, 50, 0,
		30, 0, 0, 0, 0, 0, 0, 50, 0,
		31, 0, 0, 0, 0, 0, 0, 50, 0,
		32, 0, 0, 0, 0, 0, 0, 50, 0,
		33, 0, 0, 0, 0, 0, 0, 50, 0,
		34, 0, 0, 0, 0, 0, 0, 50, 0,
		35, 0, 0, 0, 0, 0, 0, 50, 0,
		36, 0, 0, 0, 0, 0, 0, 50, 0,
		37, 0, 0, 0, 0, 0, 0, 50, 0,
		38, 0, 0, 0, 0, 0, 0, 50, 0,
		39, 0, 0, 0, 0, 0, 0, 50, 0,
		40, 0, 0, 0, 0, 0, 0, 50, 0,
		41, 0, 0, 0, 0, 0, 0, 50, 0,
		42, 0, 0, 0, 0, 0, 0, 50, 0
	};

	/**
	 * Row c starts at index 2 * c. The colours have no alpha byte.
	 */
	static final int[] teamTable =
	{
		0, 0xCC0000,
		1, 0x0033CC,
		2, 0x009933,
		3, 0xE0C000,
		4, 0xFF6600,
		5, 0x808080
	};

	// Championship points for places 1..8 (printed as two digits)
	static final int[] pointsTable = { 10, 8, 6, 5, 4, 3, 2, 1 };

	// Racing-line colours: index = waypoint timing code 0..3 plus one per 25 km/h too fast
	static final int[] roadColors = { 0x00C000, 0x80E000, 0xFFFF00, 0xFF8000, 0xFF0000 };

	// Loading hints; the pick loop needs at least two
	static final int[] hintTextIds = { 389, 390, 391, 392, 393, 394 };

	// Quick race: lap counts as numeric texts ("1", "3", "5"), also shown after 260
	static final int[] lapOptions = { 356, 357, 358 };

	// Championship: lap count of each class as numeric texts ("3", "5", "7")
	static final int[] trackValueTextIds = { 359, 360, 361 };

	// Class names; the length is the number of classes
	static final int[] slotLabels = { 80, 81, 82 };

	// Car setup: value texts per option (row 3 replaces row 1 in era 1); 3 values each
	static final int[][] optionLabels = { { 326, 327, 328 }, { 329, 330, 331 }, { 332, 333, 334 }, { 335, 336, 337 } };

	// Car setup option titles; only the length (3 options) is read
	static final int[] optionNames = { 323, 325, 322 };

	// Pit minigame (see the top of the file)
	static final int[][] frameInfo = { { 0, 0, -1, 1, 0, 0 } };
	/**
	 * One camera with 8 slots, each listing frameInfo row 0.
	 */
	static final int[][][] laneFrames = { { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } } };
	/**
	 * Two routes, because the game takes route 1. Both list camera 0, the only entry of
	 * laneFrames.
	 */
	static final int[][] routes = { { 0 }, { 0 } };
	// up, down, left, right: two distinct keys at least
	static final int[] pitKeys = { 1, 2, 3, 4 };
	// one record per key of pitKeys, drawn as keypad digits 2, 8, 4, 6
	static final int[] pitKeyMarks =
	{
		60, 215, 0, 2,
		100, 215, 0, 8,
		140, 215, 0, 4,
		180, 215, 0, 6
	};

	// ---- screen and camera

	// Horizon y, restored after the intro and the pit minigame
	static final int defaultHorizonY = 100;
	// Horizon y in the cockpit view after the pit minigame
	static final int cockpitHorizonY = 110;
	// Projection centre x of the road
	static final int roadCenterX = 160;
	// Centre of the speed lines
	static final int centerX = 160;
	static final int centerY = 120;
	// Durations: a failed challenge's message shows failMessageTime + 2 * failMessageStep before the retry prompt
	static final int failMessageTime = 1 << 12;
	/**
	 * 500 ms is 2048, so the fail message shows 4096 + 2 * 2048 = 8192, which is 2 s, before the
	 * retry prompt.
	 */
	static final int failMessageStep = 500 * 4096 / 1000;
	// Design width of the minimap data (scale = screen width / designWidth)
	static final int designWidth = 320;
	// Minimap: view distance and scale (fixed; the distance must exceed the point radii), tilt
	static final int trailViewDistance = 200 << 12;
	/**
	 * 200 << 12 = 819200.
	 */
	static final int trailScale = 200 << 12;
	/**
	 * 30 degrees in fixed point: 122880.
	 */
	static final int viewTilt = 30 << 12;
	// Centre x of the loading bar, which spans the screen width
	static final int loadingBarX = 160;
	// y of the blinking "press a key" text (bottom anchor)
	static final int hintY = 225;
	// x of the challenge time (y 100) and of the bonus time (y 80)
	static final int timerX = 120;
	static final int bonusTimerX = 120;
	// Rev needle sweep, 135 to 405 degrees (y down: lower left, over the top, lower right)
	static final int needleMin = 135 << 12;
	/**
	 * 405 is 45 + 360, so the angle grows through the whole 270-degree sweep. With y down, the
	 * middle at 270 degrees points straight up.
	 */
	static final int needleMax = 405 << 12;
	// Screenshot message panel slides from x 98 out to this
	static final int messageEndX = 330;
	// Windscreen cracks (unused path)
	static final int fragmentRangeX = 240;
	static final int fragmentRangeY = 320;
	static final int fragmentMarginX = 40;
	static final int fragmentMarginY = 40;

	// Chase camera: gap (segments) within which it relaxes; targets when behind and ahead
	static final int closeGap = 2;
	/**
	 * 1.2 * 4096 is 4915.2, rounded down.
	 */
	static final int behindHeightFactor = 4915; // 1.2
	static final int behindHorizon = 640;
	static final int behindDepth = 220;
	static final int aheadHorizon = 448;
	static final int aheadDepth = 180;

	// Grid intro: fly-over speed per grid row (fixed 1/32: rows one segment apart are passed
	// in introDuration) and countdown sprite drop speed factor (fixed 1.0 = 75 px/s)
	static final int laneSpacing = 128;
	/**
	 * 4096 is 1.0, a drop at 75 px/s.
	 */
	static final int spacingScale = 4096;
	// Speed the player is eased to during the countdown
	static final int launchSpeed = 0;

	// ---- race rules

	// Full boost gauge (also the full gauge of the tutorial boss stages)
	static final int maxBoost = 100;
	// AI speed cap 5-6 segments before a curve: 150 km/h in speed units
	static final int aiCurveSpeedCap = (150 << 12) * 10 / 36;
	// Segments into a lap before curve messages
	static final int curveMessageDistance = 10;
	// Lane position limits, within a 3-lane track
	static final int laneMin = 0;
	static final int laneMax = 2;
	/**
	 * Equals laneMax - laneMin.
	 */
	static final int laneSpan = 2;
	// Pit minigame camera pan (fixed degrees); 0 = none
	static final int speedBase = 0;
	/**
	 * With speedBase also 0, the camera does not pan.
	 */
	static final int speedScale = 0;
	static final int spawnStartX = 0;

	// ---- durations (game time)

	static final int delayUnit = 1 << 12;
	/**
	 * 500 * 4096 / 1000 is exactly 2048, which is 0.5 s.
	 */
	static final int extraDelayUnit = 500 * 4096 / 1000;
	static final int frameRate = 1 << 12;
	/**
	 * 30 s is 122880, so the legal screen's tenth is 3 s.
	 */
	static final int splashTime = 30 << 12; // legal screen shows a tenth
	static final int introDuration = 2 << 12;
	static final int introHoldTime = 1 << 12;
	/**
	 * 4096: one second per countdown step.
	 */
	static final int countdownStep = 1 << 12;
	static final int boostDuration = 3 << 12;
	static final int bonusDelay = 5 << 12;
	static final int resultDelay = 3 << 12;
	/**
	 * Integer division makes 300 ms 1228, just under 0.3 s. The other 300 ms values below are the
	 * same.
	 */
	static final int messageSlideTime = 300 * 4096 / 1000; // at least the frames of sprite 6
	static final int messageHoldTime = 2 << 12;
	static final int messageCooldownTime = 3 << 12;
	/**
	 * 12288 is more than 2 * 1228 = 2456.
	 */
	static final int messageDuration = 3 << 12; // more than twice messageSlideTime
	static final int trailDuration = 300 * 4096 / 1000;
	static final int peakHoldTime = 500 * 4096 / 1000;
	static final int scrollDuration = 300 * 4096 / 1000;
	static final int slideDelay = 500 * 4096 / 1000;
	static final int expandTime = 500 * 4096 / 1000;
	static final int transitionTime = 300 * 4096 / 1000;
	// Per award; the results clock stops at 2 s and two awards must finish in it
	static final int achievementDelay = 1 << 12;
	static final int introDelay = 1 << 12;
}
