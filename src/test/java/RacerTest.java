/*
 * Unit tests of Racer on a small track that track() builds in GameScreen's statics: acceleration
 * and gear changes, setup-dependent pull and braking, AI cornering, lap counting, collisions and
 * race order. Tests that change activeTable call Racer.placeAll again, as the fixture does after
 * setting it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class RacerTest
{
	/**
	 * 160 for 40 ms is 4 units a millisecond.
	 */
	private static final int FRAME = 160; // 40 ms
	private Racer player, rival;

	private static int kmh(int v)
	{
		return GameScreen.fromDisplayUnits(v);
	}

	// A 100-segment track 8 m wide with a right-hand curve of 9 degrees a segment over segments 30..49.
	@Before
	public void track()
	{
		Phone.boot();
		int n = 100;
		GameScreen.segmentCount = n;
		GameScreen.roadHalfWidth = 400;
		GameScreen.segmentCurves = new int[n];
		GameScreen.segmentPitches = new int[n];
		GameScreen.levelGrid = new int[n][];
		for (int s = 0; s < n; s++)
		{
			// Segments 30 to 49, twenty in all, curve by 9 degrees each.
			GameScreen.segmentCurves[s] = s >= 30 && s < 50 ? Graphics2.toFixed(9) : 0;
			GameScreen.levelGrid[s] = new int[] { 0, Integer.MAX_VALUE };
		}
		GameScreen.raceLaps = 3;
		GameScreen.raceClass = 2;
		GameScreen.finishReached = GameScreen.autoPlay = false;
		GameScreen.hitCount = GameScreen.pendingMessages = 0;
		Graphics2.clearKeys();
		player = car(new Racer(0));
		rival = car(new Racer());
		GameScreen.player = player;
		GameScreen.enemies = new Racer[] { player, rival };
		GameScreen.slots = new Racer[20];
		GameScreen.finished = new int[21];
		for (int i = 0; i < 20; i++)
		{
			(GameScreen.slots[i] = new Racer()).driverId = i;
		}
		Racer.resetAll();
		GameScreen.activeTable = new int[] { 1, 1, 1 };
		Racer.placeAll();
	}

	private static Racer car(Racer r)
	{
		r.maxSpeed = kmh(300);
		r.gearSpeeds = new int[] { 0, kmh(80), kmh(130), kmh(180), kmh(230), kmh(270) };
		return r;
	}

	private static void place(Racer r, int segment, int progress, int x, int speed)
	{
		r.segment = r.prevSegment = segment;
		r.segmentProgress = progress;
		r.posX = x;
		r.speed = speed;
	}

	@Test
	public void thePlayerSpeedsUpWithTheAccelerateKeyAndShiftsUpAtTheTopOfTheGear()
	{
		rival.active = false;
		// Key 1 accelerates and key 2 brakes here; a press takes effect only after updateKeys.
		Graphics2.press(1);
		Graphics2.updateKeys();
		int before = player.speed;
		player.update(FRAME);
		assertTrue(player.speed > before);
		assertEquals(1, Racer.gear);
		// gearSpeeds[1] is 80, the top of first gear, so the loop ends once the shift is due.
		while (player.speed < kmh(80))
		{
			player.update(FRAME);
		}
		assertEquals(2, Racer.gear);
		Graphics2.release(1);
		Graphics2.updateKeys();
		before = player.speed;
		player.update(FRAME);
		assertTrue(player.speed < before);
	}

	@Test
	public void thePlayersCarPullsAndBrakesAsTheSetupBarsSay()
	{
		// Index 0 holds the soft suspension run, index 1 the stiff one.
		int[] speed = new int[2], braked = new int[2];
		for (int stiff = 0; stiff < 2; stiff++)
		{
			// suspension soft: the engine bar 40 long and the brakes bar 24; stiff: 24 and 40
			GameScreen.activeTable = new int[] { 1, stiff * 2, 1 };
			Racer.placeAll();
			rival.active = false;
			// Clears the brake key left held by the soft run.
			Graphics2.clearKeys();
			Graphics2.press(1);
			Graphics2.updateKeys();
			for (int t = 0; t < 50; t++)
			{
				player.update(FRAME);
			}
			speed[stiff] = player.speed;
			Graphics2.release(1);
			Graphics2.press(2);
			Graphics2.updateKeys();
			for (int t = 0; t < 10; t++)
			{
				player.update(FRAME);
			}
			// Speed lost over 10 frames, 400 ms of braking.
			braked[stiff] = speed[stiff] - player.speed;
		}
		assertTrue(speed[0] > speed[1] && braked[0] < braked[1]);
	}

	@Test
	public void anOpponentTakesTheCurveWithoutLeavingTheRoad()
	{
		player.active = false;
		place(rival, 0, 0, 0, kmh(280));
		rival.lap = 0;
		// At most 1500 frames, 60 s, to finish a lap.
		for (int t = 0; t < 25 * 60 && rival.lap < 1; t++)
		{
			rival.update(FRAME);
			assertTrue("off the road at segment " + rival.segment, Math.abs(rival.posX) <= GameScreen.roadHalfWidth);
		}
		assertEquals(1, rival.lap);
	}

	@Test
	public void crossingTheLastSegmentCountsALap()
	{
		rival.active = false;
		// Progress 1000 is near the end of the segment (RaceTest counts 1024 a segment), so one
		// frame at 100 km/h crosses onto segment 0.
		place(player, 99, 1000, 0, kmh(100));
		player.lap = 2;
		player.update(FRAME);
		assertEquals(0, player.segment);
		// Lap 3 equals raceLaps, so the race is over for the player.
		assertEquals(3, player.lap);
		assertTrue(player.finished);
	}

	@Test
	public void twoRacersInOnePlaceCollide()
	{
		place(player, 10, 500, 0, kmh(150));
		place(rival, 10, 500, 0, kmh(100));
		player.update(FRAME);
		// After the hit the cars must be at least a car length apart along the road or a car width
		// across.
		assertTrue(Math.abs(player.gapTo(rival)) >= Racer.CAR_LENGTH || Math.abs(player.posX - rival.posX) >= Racer.CAR_WIDTH);
		assertEquals(1, GameScreen.hitCount);
		assertTrue(Racer.impactTimer > 0);
	}

	@Test
	public void theRaceOrderFollowsTheDistanceCovered() throws Exception
	{
		Racer third = car(new Racer());
		GameScreen.enemies = new Racer[] { player, rival, third };
		Racer.placeAll();
		// Distance covered: rival at segment 20, third at 8, player at 5. The different lateral
		// positions keep the cars from colliding.
		place(player, 5, 0, 0, 0);
		place(rival, 20, 0, -300, 0);
		place(third, 8, 0, 300, 0);
		// updateRacers is private, so it is reached by reflection.
		Method updateRacers = GameScreen.class.getDeclaredMethod("updateRacers", int.class);
		updateRacers.setAccessible(true);
		for (int i = 0; i < 3; i++)
		{
			updateRacers.invoke(null, FRAME);
		}
		assertTrue(GameScreen.enemies[0] == rival && GameScreen.enemies[1] == third && GameScreen.enemies[2] == player);
		for (int k = 0; k < 3; k++)
		{
			assertEquals(k, GameScreen.enemies[k].position);
		}
	}
}
