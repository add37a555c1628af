/**
 * The car of one driver in a race. new Racer(0) is the player, driven by the keys; new Racer() an
 * opponent or a driver slot. The statics are the player's HUD state and what all racers share.
 */
final class Racer
{
	// shared sprites and pixel data, set by GameScreen
	static Sprite carSprite, shadowSprite, effectSprite, trailSprite, bannerSprite, cmdIcon, stateIcon;
	static Sprite sharedFrames, sharedData;
	static short[][] shapeTable;
	static int trailFrameTime, cellWidth, cellHeight, imageWidth, imageHeight;
	static int[] rgbPixels, maskPixels;
	// the player's race state
	static int gear, boostLevel, boostActive, boostCharging, checkpointsPassed, section, impactTimer;
	static int lastEvent, eventMask, spawnCount, viewMode, phase, crashCount, boostCount, penalty;

	// identity and car record
	String name;
	int driverId, carIndex, rating, controlType, state;
	boolean isHuman;
	int[] wearValues, gearSpeeds, stats;
	byte[] frontSprites, rearSprites;
	int pitStops, maxSpeed;
	// race progress
	int position, place, lap, lastLap, distance, totalDistance, targetDistance;
	int segment, prevSegment, segmentProgress, progress;
	int[] sectionStarts, checkpoints, samples;
	boolean hasSamples, finished, active, eliminated, disqualified, aiEnabled = true, collidable = true;
	// motion and condition
	int speed, acceleration, throttle, steering, lateralSpeed, posX, posY, lane, lanePosition, curve;
	int speedLevel, boost, startPosition, lastPosition, driveState, health, damage, wear, aiMode;

	Racer()
	{
		this(1);
	}

	Racer(int controlType)
	{
		this.controlType = controlType;
		isHuman = controlType == 0;
		spawnCount++;
	}

	void update(int elapsed)
	{
	}

	int distanceTo(Racer other)
	{
		return (((lap * GameScreen.segmentCount + segment) << 10) + segmentProgress)
			- (((other.lap * GameScreen.segmentCount + other.segment) << 10) + other.segmentProgress);
	}

	static int gapBetween(Racer a, Racer b)
	{
		return a.distanceTo(b);
	}

	boolean isVisibleAt(int strip)
	{
		return active;
	}

	void advance()
	{
	}

	void finish()
	{
	}

	void reset()
	{
	}

	void settle()
	{
	}

	void init(int a, int b, int c, int d, int e)
	{
	}

	void setRoute(int lane, int a, int b, int c, int d)
	{
		this.lane = lane;
	}

	void setRouteFull(int lane, int a, int b, int c, int d, int speed)
	{
		this.lane = lane;
	}

	int laneSpeed()
	{
		return 100;
	}

	void release()
	{
	}

	static void resetAll()
	{
	}

	static void placeAll()
	{
	}

	static void initSlot(int slot)
	{
	}
}
