/**
 * The car of one driver in a race. new Racer(0) is the player, driven by the keys; new Racer() an
 * opponent or a driver slot. The statics are the player's HUD state and what all racers share.
 *
 * <h3>Units</h3>
 * Speeds are fixed-point metres per second (4096 = 1 m/s, GameScreen.fromDisplayUnits converts
 * km/h); times are fixed-point seconds. A segment of the track is 1024 units long and a unit is
 * 1 cm, so a segment is 10.24 m. posX is the distance from the middle of the road in the same
 * units, positive to the right; the road ends at +-GameScreen.roadHalfWidth (the track's roadY).
 * A segment's curve (GameScreen.segmentCurves, fixed-point degrees) is the turn of the road
 * over the segment, positive to the right; it pushes a car to the outside with its speed
 * squared, and steering holds it up to a grip that no speed of a curve may need more than.
 * <p>
 * The start line is the start of segment 0. The grid lies in the last segments before it, on
 * lap -1; crossing the line starts lap 0 and every later crossing counts a lap, so lap is the
 * number of laps done and the race is over at GameScreen.raceLaps laps.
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
	/** The player's car setup: the setup screen's bars, grip, engine and brakes (32 = the car as it comes). */
	static int[] setup;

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
	int speed, acceleration, throttle = Graphics2.fixedOne, steering, lateralSpeed, posX, posY, lane, lanePosition, lastPosX;
	int speedLevel, boost, startPosition, lastPosition, driveState, health = Graphics2.fixedOne, damage, wear, aiMode;

	// time left of a spin, and where the racer was drawn (strip, screen x, sprite scale)
	private int spinTime, strip, screenX, screenScale;

	// ---- tuning

	static final int UNITS_PER_METRE = 100;
	static final int CAR_LENGTH = 450, CAR_WIDTH = 200;
	/** Sideways speed steering gives, units per second (fixed), from STEER_FULL_SPEED up. */
	static final int STEER_RATE = 800 << 12;
	/**
	 * 80 km/h in fixed m/s: 80 * 4096 * 10 / 36 = 91022.
	 */
	private static final int STEER_FULL_SPEED = 80 * 4096 * 10 / 36;
	/** Push of a curve: units per second per degree per (m/s) squared, times 10000. */
	private static final int CURVE_PUSH = 1157;
	/** Share of the grip the opponents plan their curve speeds with, in percent. */
	private static final int CURVE_MARGIN = 80;
	// accelerations, fixed m/s per second
	private static final int ACCEL = 9 << 12, BOOST_ACCEL = 4 << 12, BRAKE = 20 << 12, COAST = 5 << 11;
	private static final int SPIN_DECEL = 12 << 12, OFF_ROAD_DECEL = 8 << 12, AI_BRAKE = 10;
	private static final int SPIN_SPEED = 40 * 4096 * 10 / 36, CRASH_SPIN_SPEED = 120 * 4096 * 10 / 36;
	private static final int SPIN_TIME = 3 << 11, IMPACT_TIME = 2048, BOOST_CHARGE_TIME = 15 << 12;
	private static final int NO_LIMIT = Integer.MAX_VALUE >> 1;

	/** The speed an opponent may have on each segment to take the curves ahead (fixed m/s). */
	static int[] cornerSpeeds;
	// boost charge gathered towards the next gauge point
	private static int boostTime;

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

	// ---- driving

	void update(int elapsed)
	{
		if (!active)
		{
			return;
		}
		prevSegment = segment;
		lastLap = lap;
		boolean player = controlType == 0;
		hasSamples = false;
		// Full damage (4096) takes a quarter off the top speed.
		int top = maxSpeed - (maxSpeed >> 2) * damage / Graphics2.fixedOne;
		// The integer quotient 3276800 / 91022 = 36 is taken first so the product stays in int
		// range. The sideways authority grows with speed up to 36 * 91022 = 3276792, about
		// STEER_RATE, at 80 km/h.
		int cap = STEER_RATE / STEER_FULL_SPEED * Math.min(speed, STEER_FULL_SPEED);
		if (player)
		{
			cap = tuned(cap, setup[0]);
		}
		// The push uses the speed from before this tick's acceleration.
		int push = curvePush(GameScreen.segmentCurves[segment], speed);
		int a;
		if (spinTime > 0)
		{
			spinTime -= elapsed;
			a = -SPIN_DECEL;
			// While spinning, steering has no authority and only the curve's push moves the car
			// sideways.
			cap = 0;
			steering = 0;
		}
		else if (player && GameScreen.autoPlay)
		{
			// in the pits the car stands
			a = -BRAKE;
			steering = 0;
		}
		else if (player && !GameScreen.finishReached)
		{
			a = drive(top, elapsed);
		}
		else
		{
			a = steerAndPlan(top, cap, push);
		}
		// Off the road above 40% of the top speed, this deceleration replaces any choice. Slower
		// than that, the car can drive back on.
		if (Math.abs(posX) > GameScreen.roadHalfWidth && speed > top * 2 / 5)
		{
			a = -OFF_ROAD_DECEL;
		}
		acceleration = a;
		// elapsed is in fixed seconds. For example, 9 m/s² over 0.05 s (205) adds 36864 * 205 >>
		// 12 = 1845, about 0.45 m/s.
		speed += Graphics2.fixMul(a, elapsed);
		if (speed < 0)
		{
			speed = 0;
		}
		if (player)
		{
			gear = gearFor(speed);
		}
		// steering runs from -4096 to 4096, so this adds -cap to cap. The long keeps 4096 * cap
		// from overflowing.
		lateralSpeed = push + (int) ((long) steering * cap >> 12);
		int oldX = posX;
		// >> 24 drops both 12-bit fractions. For example, 800 << 12 units/s for 0.5 s (2048) moves
		// 400 units.
		posX += (int) ((long) lateralSpeed * elapsed >> 24);
		// For example, 50 m/s (204800) for 0.05 s (205): 204800 * 205 * 100 >> 24 = 250 units, or
		// 2.5 m.
		int moved = (int) ((long) speed * elapsed * UNITS_PER_METRE >> 24);
		// The car moves before the barrier and car checks, so those see this tick's new place.
		move(moved);
		hitEdge(oldX);
		collide();
		// the player's time (actionCount) and way (cursorMoves) in the slipstream of a car
		if (player && inSlipstream())
		{
			GameScreen.slipstreamTime += elapsed;
			GameScreen.slipstreamDistance += moved;
		}
		if (player && impactTimer > 0)
		{
			impactTimer -= elapsed;
		}
		// A spin wins over being off the road.
		driveState = spinTime > 0 ? 2 : Math.abs(posX) > GameScreen.roadHalfWidth ? 1 : 0;
		distance = segment;
		targetDistance = distance;
		lastPosX = posX;
		// the player's top speed through the speed trap, segments lowLimit to highLimit
		if (player && distance >= GameScreen.trapStart && distance <= GameScreen.trapEnd)
		{
			GameScreen.trapTopSpeed = Math.max(GameScreen.trapTopSpeed, speed);
		}
	}

	/** Close behind another car and in its track: within four car lengths, less than a car's width aside. */
	private boolean inSlipstream()
	{
		Racer[] all = GameScreen.enemies;
		for (int i = 0; i < all.length; i++)
		{
			int gap = all[i].gapTo(this);
			// all[i].gapTo(this) is positive when all[i] is ahead. The player's own entry gives 0
			// and is skipped.
			if (all[i].active && gap > 0 && gap < CAR_LENGTH * 4 && Math.abs(all[i].posX - posX) < CAR_WIDTH)
			{
				return true;
			}
		}
		return false;
	}

	/** The player's controls: throttle, brake, steering and boost; returns the acceleration. */
	private int drive(int top, int elapsed)
	{
		int target = 0;
		if (Graphics2.isKeyDown(3))
		{
			target -= Graphics2.fixedOne;
		}
		if (Graphics2.isKeyDown(4))
		{
			target += Graphics2.fixedOne;
		}
		// the wheel turns fully in an eighth of a second
		int turn = elapsed << 3;
		// steering moves toward the target by at most turn per tick. With no key held, it returns
		// to 0 at the same rate.
		steering = target > steering ? Math.min(target, steering + turn) : Math.max(target, steering - turn);
		boolean accelerating = Graphics2.isKeyDown(1) && throttle > 0;
		// the gauge fills on the throttle above a third of the top speed, through the curves too,
		// so that a fast lap fills it within the 30 seconds of the tutorial's boost lesson
		chargeBoost(accelerating && speed > maxSpeed / 3, elapsed);
		if (boostActive > 0)
		{
			// A burn raises the top speed by 15%.
			top += top * 3 / 20;
		}
		// Braking wins over the throttle. A throttle of 0 brakes a moving car even without the
		// key.
		if (Graphics2.isKeyDown(2) || throttle == 0 && speed > 0)
		{
			return -tuned(BRAKE, setup[2]);
		}
		if (accelerating && speed < top)
		{
			int a = (int) ((long) tuned(accelIn(gearFor(speed)), setup[1]) * throttle >> 12);
			return boostActive > 0 ? a + BOOST_ACCEL : a;
		}
		return -COAST;
	}

	/** Fills the gauge while charging, starts a burn on Fire and burns it down. */
	private static void chargeBoost(boolean charging, int elapsed)
	{
		boostCharging = 0;
		if (boostActive > 0)
		{
			boostActive -= elapsed;
			// The gauge drains in step with the burn time left.
			boostLevel = Math.max(0, boostActive * GameConfig.maxBoost / GameConfig.boostDuration);
			if (boostActive <= 0)
			{
				boostActive = 0;
				boostLevel = 0;
			}
		}
		else if (Graphics2.isKeyPressed(5) && boostLevel > 0)
		{
			// The burn time is proportional to the gauge, and the whole gauge is spent. A full
			// gauge lasts GameConfig.boostDuration.
			boostActive = boostLevel * GameConfig.boostDuration / GameConfig.maxBoost;
			boostCount++;
		}
		else if (charging && boostLevel < GameConfig.maxBoost)
		{
			boostCharging = 1;
			boostTime += elapsed;
			// One gauge point per 15 s / maxBoost of charging. The remainder in boostTime carries
			// over to the next tick and is cleared only by resetAll.
			int step = BOOST_CHARGE_TIME / GameConfig.maxBoost;
			boostLevel += boostTime / step;
			boostTime %= step;
			if (boostLevel >= GameConfig.maxBoost)
			{
				boostLevel = GameConfig.maxBoost;
				// Sent once, because a full gauge no longer enters this branch.
				message(0x8000);
			}
		}
	}

	/**
	 * An opponent, or the player once the race is over: follows the racing line, passes slower
	 * cars, holds the speed its driver's rating gives and slows for the curves ahead.
	 */
	private int steerAndPlan(int top, int cap, int push)
	{
		int n = GameScreen.segmentCount;
		int next = (segment + 1) % n;
		int line = GameScreen.levelGrid[next][0];
		// Rating 0 aims at 85% of the top speed, and rating 100 at 100%.
		int target = (top * (85 + rating * 15 / 100)) / 100;
		int corner = Math.min(cornerSpeeds[segment], cornerSpeeds[next]);
		// Rating 100 takes the full corner speed. The long is needed because corner can be
		// NO_LIMIT, about 1.07e9, which times 100 overflows int.
		target = Math.min(target, (int) ((long) corner * (90 + rating / 10) / 100));
		target = Math.min(target, GameScreen.levelGrid[segment][1]);
		if (aiMode == 6)
		{
			target = target * 3 / 4;
		}
		if (!aiEnabled || throttle == 0)
		{
			target = 0;
		}
		// a slower car close ahead on the line is passed on the side with more room, right behind
		// one the speed is held to its speed, and a car alongside is given room
		Racer[] all = GameScreen.enemies;
		for (int i = 0; i < all.length; i++)
		{
			Racer other = all[i];
			if (other == this || !other.active)
			{
				continue;
			}
			int gap = other.gapTo(this);
			// For a car alongside, the line keeps 1.25 car widths from it on the side this car is
			// already on.
			if (Math.abs(gap) < CAR_LENGTH && Math.abs(other.posX - posX) >= CAR_WIDTH)
			{
				int room = CAR_WIDTH * 5 / 4;
				line = other.posX > posX ? Math.min(line, other.posX - room) : Math.max(line, other.posX + room);
			}
			else if (gap > 0 && gap < CAR_LENGTH * 3 && other.speed < speed)
			{
				if (Math.abs(other.posX - line) < CAR_WIDTH)
				{
					// The line moves 1.5 widths from the slower car toward the middle of the road.
					// A car exactly in the middle is passed on the right.
					line = other.posX + (other.posX > 0 ? -CAR_WIDTH : CAR_WIDTH) * 3 / 2;
				}
				if (gap < CAR_LENGTH * 2 && Math.abs(other.posX - posX) < CAR_WIDTH)
				{
					target = Math.min(target, other.speed);
				}
			}
		}
		// steer towards the line in a third of a second, against the curve's push
		int wanted = (line - posX) * 3 << 12;
		// Subtracting push makes the command cancel the curve, clamped to what steering can give.
		int command = Math.max(-cap, Math.min(cap, wanted - push));
		// Steering is stored as a share of cap. A cap of 0 (standing or spinning) gives 0 instead
		// of a division by zero.
		steering = cap == 0 ? 0 : (int) (((long) command << 12) / cap);
		if (speed < target)
		{
			return speed < top ? accelIn(gearFor(speed)) : 0;
		}
		// Up to 1 m/s above the target the car coasts. Beyond that it brakes.
		return speed > target + Graphics2.fixedOne ? -BRAKE : -COAST;
	}

	/** Sideways speed the curve gives at this speed (fixed units per second, to the outside). */
	static int curvePush(int curve, int speed)
	{
		// For example, at 50 m/s in a 2-degree curve (8192): squared = 10240000, and the push is
		// -(8192 * 10240000 >> 12) * 1157 / 10000, about -578 units/s. A right curve pushes left.
		long squared = (long) speed * speed >> 12;
		return (int) -((curve * squared >> 12) * CURVE_PUSH / 10000);
	}

	/** The gear for a speed: gear g runs from gearSpeeds[g - 1] up to gearSpeeds[g]. */
	int gearFor(int v)
	{
		int g = 1;
		// gearSpeeds[0] is never tested, so speeds below gearSpeeds[1] are gear 1. The top gear is
		// gearSpeeds.length.
		while (g < gearSpeeds.length && v >= gearSpeeds[g])
		{
			g++;
		}
		return g;
	}

	/** Full-throttle acceleration in a gear: strongest in first, least in the top gear. */
	private int accelIn(int g)
	{
		// With 5 gears, gear 1 gives 9 m/s² and gear 5 gives 9/5 = 1.8 m/s².
		return ACCEL * (gearSpeeds.length + 1 - g) / gearSpeeds.length;
	}

	/** A figure of the player's car as a setup bar makes it: a quarter less at the shortest bar (16), a quarter more at the longest (48). */
	private static int tuned(int value, int bar)
	{
		// For example, bar 32 gives value * 64 >> 6 = value, 16 gives 3/4 and 48 gives 5/4.
		return value * (bar + 32) >> 6;
	}

	/** Moves along the track, counting segments, checkpoints and laps. */
	private void move(int units)
	{
		int n = GameScreen.segmentCount;
		segmentProgress += units;
		// The loop lets a tick cross more than one segment. Each crossing is counted, so no
		// checkpoint is skipped.
		while (segmentProgress >= 1024)
		{
			segmentProgress -= 1024;
			if (++segment == n)
			{
				segment = 0;
				lapDone();
			}
			passCheckpoint();
		}
		// Rolling back over the start line takes a lap away, so a car cannot gain laps by crossing
		// back and forth.
		while (segmentProgress < 0)
		{
			segmentProgress += 1024;
			if (--segment < 0)
			{
				segment = n - 1;
				lap--;
			}
		}
	}

	private void lapDone()
	{
		lap++;
		// With raceLaps of 0 or less, no car ever finishes.
		if (lap >= GameScreen.raceLaps && GameScreen.raceLaps > 0)
		{
			finished = true;
		}
		// an opponent's race time, for the results (the player's is taken by the race scene)
		if (lap == GameScreen.raceLaps && controlType != 0)
		{
			// Stored only on the crossing that reaches raceLaps, not on later ones.
			GameScreen.finished[driverId] = GameScreen.raceElapsed;
		}
		if (controlType != 0 || GameScreen.finishReached)
		{
			return;
		}
		// The checkpoints start over every lap.
		checkpointsPassed = section = 0;
		int[] times = GameScreen.raceLapTimes;
		// The lap just done is times[lap - 1]. The first lap has nothing to beat, so this starts
		// at lap 2.
		if (lap >= 2 && lap <= times.length)
		{
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < lap - 1; i++)
			{
				best = Math.min(best, times[i]);
			}
			if (times[lap - 1] < best)
			{
				message(0x20);
			}
		}
		// Sent as the last lap begins.
		if (lap == GameScreen.raceLaps - 1)
		{
			message(0x40000);
		}
	}

	private void passCheckpoint()
	{
		// Only the next checkpoint in order is looked for.
		if (controlType == 0 && checkpointsPassed < checkpoints.length
			&& segment == checkpoints[checkpointsPassed])
		{
			section = ++checkpointsPassed;
			// the player's place at the checkpoints of the lap, for the podium challenge
			samples[checkpointsPassed - 1] = position + 1;
			hasSamples = GameScreen.hasBonusItem = true;
			message(0x20000);
		}
	}

	/** Past the verge the car hits the barrier: it stops there, loses speed and may spin. */
	private void hitEdge(int oldX)
	{
		// The barrier stands a car width beyond the road's edge.
		int limit = GameScreen.roadHalfWidth + CAR_WIDTH;
		if (Math.abs(posX) <= limit)
		{
			return;
		}
		posX = posX < 0 ? -limit : limit;
		lateralSpeed = 0;
		// This only acts on the tick the car reaches the barrier. Sliding along it does not count
		// again.
		if (Math.abs(oldX) < limit)
		{
			if (speed > CRASH_SPIN_SPEED)
			{
				spin();
			}
			// The speed is halved after the spin test, so the spin depends on the speed at impact.
			speed >>= 1;
			if (controlType == 0)
			{
				crashCount++;
				GameScreen.crashCount++;
				// A barrier hit is 1/16 damage (256).
				hurt(Graphics2.fixedOne >> 4);
			}
		}
	}

	private void spin()
	{
		spinTime = SPIN_TIME;
		if (controlType == 0)
		{
			GameScreen.spinCount++;
		}
	}

	/** Counts a hit against the player, on a car or the barrier: HUD flash, damage and the hit count. */
	private void hurt(int amount)
	{
		impactTimer = IMPACT_TIME;
		GameScreen.hitCount++;
		GameScreen.pendingHitMessage = true;
		int before = damage;
		damage = Math.min(Graphics2.fixedOne, damage + amount);
		health = Graphics2.fixedOne - damage;
		// Sent once, as the damage crosses half.
		if (before < Graphics2.fixedHalf && damage >= Graphics2.fixedHalf)
		{
			message(0x800);
		}
		if (health <= 0)
		{
			// With no health left, the player's race ends.
			GameScreen.finishReached = true;
		}
	}

	/**
	 * Two cars in one place: side by side they are pushed apart, nose to tail the one behind drops
	 * back and slows to the speed of the one ahead. A contact of the player counts once while the
	 * impact timer runs.
	 */
	private void collide()
	{
		Racer[] all = GameScreen.enemies;
		for (int i = 0; i < all.length; i++)
		{
			Racer other = all[i];
			if (other == this || !other.active || !collidable || !other.collidable)
			{
				continue;
			}
			int gap = gapTo(other);
			if (Math.abs(gap) >= CAR_LENGTH || Math.abs(posX - other.posX) >= CAR_WIDTH)
			{
				continue;
			}
			Racer front = gap >= 0 ? this : other;
			Racer rear = gap >= 0 ? other : this;
			int across = CAR_WIDTH - Math.abs(posX - other.posX);
			// The smaller overlap decides. For example, a gap of 300 (150 along) and 100 aside
			// (100 across) pushes the cars apart sideways.
			if (across < CAR_LENGTH - Math.abs(gap))
			{
				// side by side: pushed apart sideways
				int side = front.posX > rear.posX || front.posX == rear.posX && front == this ? 1 : -1;
				// Each car moves half the overlap, rounded up, so together they clear it.
				front.posX += side * (across + 1 >> 1);
				rear.posX -= side * (across + 1 >> 1);
			}
			else
			{
				// nose to tail: the one behind drops back and slows to the speed of the one ahead
				rear.move(-(CAR_LENGTH - Math.abs(gap)));
				int impact = rear.speed - front.speed;
				if (impact > 0)
				{
					front.speed += impact >> 2;
					// The one ahead gains a quarter of the speed difference. The one behind drops
					// to 7/8 of that new speed.
					rear.speed = front.speed - (front.speed >> 3);
				}
				if (impact > SPIN_SPEED)
				{
					rear.spin();
				}
			}
			// impactTimer is the player's (static), and hurt sets it. Once a contact counts, the
			// same pair seen again from the other car's update adds nothing until it runs out.
			if ((controlType == 0 || other.controlType == 0) && impactTimer <= 0)
			{
				GameScreen.player.hurt(Graphics2.fixedOne >> 5);
				lastEvent = 1;
			}
		}
	}

	/** Signed gap to another car on the track within one lap, in units; positive when ahead. */
	int gapTo(Racer other)
	{
		// One lap in units. The gap is folded into [-length/2, length/2), ignoring lap counts.
		int length = GameScreen.segmentCount << 10;
		int gap = ((segment - other.segment) << 10) + segmentProgress - other.segmentProgress;
		if (gap >= length >> 1)
		{
			gap -= length;
		}
		else if (gap < -(length >> 1))
		{
			gap += length;
		}
		return gap;
	}

	private static void message(int bit)
	{
		GameScreen.pendingMessages |= bit;
		eventMask |= bit;
	}

	int distanceTo(Racer other)
	{
		// Unlike gapTo, this includes the laps, so a lapped car is a full lap behind.
		return (((lap * GameScreen.segmentCount + segment) << 10) + segmentProgress)
			- (((other.lap * GameScreen.segmentCount + other.segment) << 10) + other.segmentProgress);
	}

	static int gapBetween(Racer a, Racer b)
	{
		return a.distanceTo(b);
	}

	// ---- drawing, through the road strips of GameScreen.renderRoad

	/** Queued on the road strip it is in; remembers the strip for drawCar. */
	boolean placeOnStrip(int strip)
	{
		this.strip = strip;
		return true;
	}

	/**
	 * Draws the car on its strip: its ground point is the strip's start plus its way along the
	 * strip and its place across the road, projected like the road; frames carModel + 0..16 face
	 * from hard left (0) over straight (8) to hard right (16), a sprite pixel is 5 units at the
	 * camera's focal length, and the opponents take the car's second palette.
	 */
	void drawCar()
	{
		int p = segmentProgress;
		int z = GameScreen.stripZ[strip] + (GameScreen.stripDirZ[strip] * p >> 12);
		// Points behind or too near the camera are not drawn. A screenScale of 0 also hides the
		// marker.
		if (z < 50)
		{
			screenScale = 0;
			return;
		}
		int x = GameScreen.stripX[strip] + (GameScreen.stripDirX[strip] * p >> 12) + posX;
		int y = GameScreen.stripY[strip] + (GameScreen.stripDirY[strip] * p >> 12);
		int projection = Graphics2.toFixed(GameScreen.focalLength) / z;
		screenX = GameConfig.roadCenterX + Graphics2.toInt(x * projection);
		posY = GameScreen.horizonY - Graphics2.toInt(y * projection);
		screenScale = projection * 5;
		// STEER_RATE >> 3 is 100 << 12 units/s per frame, so 800 << 12 sideways (steering or curve
		// push) turns the car 8 frames off straight.
		int turn = lateralSpeed / (STEER_RATE >> 3);
		if (spinTime > 0)
		{
			// During a spin the frame steps every 128 (1/32 s), cycling from -8 to 8.
			turn = (spinTime >> 7) % 17 - 8;
		}
		int frame = 8 + Math.max(-8, Math.min(8, turn));
		GameScreen.renderSpriteFrame(true, GameScreen.carModel + frame, screenScale, screenX, posY, 0, isHuman ? 0 : 1);
	}

	/** The marker over a racer GameScreen points out (place 1), drawn after the road. */
	void drawMarker()
	{
		if (screenScale > 0)
		{
			// The banner stands CAR_WIDTH / 5 = 40 sprite pixels above the ground point, scaled
			// like the car.
			bannerSprite.draw(Graphics2.graphics, 0, screenX, posY - Graphics2.toInt(CAR_WIDTH / 5 * screenScale));
		}
	}

	// ---- the pit stop of the auto-play minigame and race set-up

	/** Stops the car where it is. */
	void reset()
	{
		speed = acceleration = steering = lateralSpeed = boost = spinTime = 0;
		driveState = 0;
		throttle = Graphics2.fixedOne;
		if (controlType == 0)
		{
			boostActive = boostCharging = impactTimer = 0;
		}
	}

	/** The pit work is done: fresh tyres and a mended car. */
	void settle()
	{
		speed = 0;
		wear = damage = 0;
		health = Graphics2.fixedOne;
		pitStops++;
	}

	void init(int a, int b, int c, int d, int e)
	{
		reset();
	}

	void setRoute(int lane, int a, int b, int c, int d)
	{
		this.lane = lane;
	}

	/** Leaves the pits on the given lane; the car drives again. */
	void setRouteFull(int lane, int a, int b, int c, int d, int speed)
	{
		this.lane = lane;
		phase = 0;
	}

	/** The pit work the car needs, 0..100: the worse of its wear and damage. */
	int pitWorkNeeded()
	{
		// For example, 4096 gives 100 and 2048 gives 50.
		return Math.max(wear, damage) * 100 / Graphics2.fixedOne;
	}

	void release()
	{
		wearValues = gearSpeeds = stats = null;
		frontSprites = rearSprites = null;
	}

	/** Clears the player's race state for a new race. */
	static void resetAll()
	{
		gear = 1;
		boostLevel = boostActive = boostCharging = boostTime = 0;
		checkpointsPassed = section = impactTimer = 0;
		crashCount = penalty = 0;
	}

	/**
	 * Lines the racers up on the grid: the player takes place player.position, or the last place
	 * in a challenge of start mode 0 (the challenges with a rival to catch), the other
	 * drivers the rest in slot order, with the player's car figures. Place k stands in row k / 2
	 * of the grid boxes GameScreen draws behind the start line, on the right for even k (half a
	 * segment ahead) and on the left for odd k. The player's car takes the setup's bars.
	 */
	static void placeAll()
	{
		setup = GameScreen.setupBars();
		Racer[] race = GameScreen.enemies;
		Racer player = GameScreen.player;
		Racer[] drivers = GameScreen.slots;
		int n = GameScreen.segmentCount;
		// The player's place is clamped to the grid size.
		int own = GameScreen.challengeMode && GameScreen.startMode == 0 ? race.length - 1 : Math.min(player.position, race.length - 1);
		for (int k = 0; k < race.length; k++)
		{
			if (race[k] == player && k != own)
			{
				// The player object left in another place is replaced, so it is in the race
				// exactly once.
				race[k] = new Racer();
			}
		}
		race[own] = player;
		int driver = 0;
		for (int k = 0; k < race.length; k++)
		{
			Racer r = race[k];
			if (r != player)
			{
				// Skips the player's own driver. slots must hold race.length - 1 drivers besides
				// the player.
				if (drivers[driver].driverId == player.driverId)
				{
					driver++;
				}
				Racer d = drivers[driver++];
				r.driverId = d.driverId;
				r.name = d.name;
				r.rating = d.rating;
				r.maxSpeed = player.maxSpeed;
				r.gearSpeeds = player.gearSpeeds;
			}
			r.reset();
			r.position = k;
			// Two cars per row: places 0 and 1 are on segment n - 1, and 2 and 3 on n - 2. The + n
			// keeps the value from going negative.
			r.segment = (n - 1 - k / 2 + n) % n;
			// The cars on the right stand 637 units into the segment and those on the left 125, so
			// the right ones are 512 units (half a segment) ahead.
			r.segmentProgress = (k & 1) == 0 ? 512 + 125 : 125;
			r.posX = ((k & 1) == 0 ? 1 : -1) * (GameScreen.roadHalfWidth >> 2);
			r.prevSegment = r.distance = r.targetDistance = r.segment;
			r.totalDistance = n;
			r.lastPosX = r.posX;
			// Lap -1, so crossing the line makes it lap 0.
			r.lap = r.lastLap = -1;
			GameScreen.finished[r.driverId] = 0;
			r.active = true;
			r.finished = false;
			r.aiEnabled = r.collidable = true;
			r.aiMode = r.place = 0;
			r.damage = r.wear = 0;
			r.health = Graphics2.fixedOne;
			// checkpoints and sectionStarts are the same array. For example, n = 40 gives 10, 20,
			// 30, and fewer than 4 segments give a 0 or repeated checkpoints.
			r.checkpoints = r.sectionStarts = new int[] { n >> 2, n >> 1, n * 3 >> 2 };
			r.samples = new int[r.checkpoints.length];
		}
		GameScreen.finishSegment = n;
		planCorners();
	}

	/**
	 * The fastest an opponent may go on each segment: what the grip allows in its curve, and
	 * no more than it can brake from, at AI_BRAKE m/s per second, to the speed of the curves
	 * ahead.
	 */
	static void planCorners()
	{
		int n = GameScreen.segmentCount;
		double[] limit = new double[n];
		for (int s = 0; s < n; s++)
		{
			int curve = Math.abs(GameScreen.segmentCurves[s]);
			// For example, a 2-degree curve gives sqrt(0.8 * 800 * 10000 / 1157 / 2), about 52.6
			// m/s. A straight has no limit.
			limit[s] = curve == 0 ? NO_LIMIT / 4096.0
				: Math.sqrt(CURVE_MARGIN / 100.0 * (STEER_RATE >> 12) * 10000.0 / CURVE_PUSH / (curve / 4096.0));
		}
		// This follows v² = v_next² + 2·a·d over one segment of 10.24 m: 2 * 10 * 10.24 = 204.8.
		double braking = 2.0 * AI_BRAKE * 1024 / UNITS_PER_METRE;
		// The first pass reads limit[0] before it is lowered. The second pass carries it back
		// across the start line.
		for (int pass = 0; pass < 2; pass++)
		{
			for (int s = n - 1; s >= 0; s--)
			{
				double after = limit[(s + 1) % n];
				limit[s] = Math.min(limit[s], Math.sqrt(after * after + braking));
			}
		}
		cornerSpeeds = new int[n];
		for (int s = 0; s < n; s++)
		{
			// Clamped before the cast, so the straights store NO_LIMIT and not an overflowed int.
			cornerSpeeds[s] = (int) Math.min(NO_LIMIT, limit[s] * 4096);
		}
	}

	/** A driver of the championship table: name and rating from the driver tables. */
	static void initSlot(int slot)
	{
		Racer r = GameScreen.slots[slot];
		r.name = GameScreen.labels[r.driverId];
		// Nine values per driver. Index 7 is read as the rating.
		r.rating = GameConfig.driverStats[r.driverId * 9 + 7];
	}
}
