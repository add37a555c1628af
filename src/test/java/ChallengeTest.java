import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the challenges: an era's missions are played, won or lost, and their completion is kept. */
public class ChallengeTest
{
	/** From a new start through the main menu's Challenges and the first era's card to its missions. */
	private static void toMissions() throws Exception
	{
		StartupTest.toMainMenu(false);
		StartupTest.set("gameState", 0); // the record store is shared by the tests
		StartupTest.set("challengesDone", 0);
		// Challenges is the third entry of the main menu.
		StartupTest.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(20, 3000));
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(19, 3000));
		// The first era's card leads to group 1958.
		assertEquals(1958, StartupTest.get("currentGroup"));
		StartupTest.waitMenu();
	}

	/** Starts the mission under the cursor and closes its briefing: the countdown runs. */
	private static void startMission()
	{
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(38, 60000));
		// The briefing may have several pages; FIRE is pressed until it leaves scene 38.
		while (GameScreen.currentScene == 38)
		{
			Phone.frames(3);
			Phone.press(Phone.FIRE);
		}
	}

	/** Starts the mission under the cursor, closes its briefing and types a race cheat. */
	static void playMission(String cheat)
	{
		startMission();
		// Scene 54 is the race itself; the cheat is typed once it is running.
		assertTrue(Phone.waitScene(54, 20000));
		Phone.frames(10);
		for (char key : cheat.toCharArray())
		{
			Phone.press(key);
		}
	}

	@Test
	public void wonMissionIsMarkedDoneAndTheLastOfAnEraUnlocksTheNext() throws Exception
	{
		toMissions();
		int[] missions = (int[]) StartupTest.get("groupLevels");
		// the era's other two missions are done already
		StartupTest.set("challengesDone", 1 << missions[2] | 1 << missions[3]);
		// The race-win code, as in CheatTest. It wins the mission under the cursor,
		// groupLevels[1], the one still missing.
		playMission("11379#");
		assertTrue(Phone.waitScene(19, 30000));
		int done = 1 << missions[1] | 1 << missions[2] | 1 << missions[3];
		assertEquals(done, StartupTest.get("challengesDone"));
		assertEquals(4, StartupTest.get("gameState")); // the era's banner
		assertEquals(4 | 3, ((byte[]) StartupTest.get("raceFlags"))[0] & 7); // the next era's card
		StartupTest.waitMenu();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.frames(30);
		assertEquals(0, StartupTest.get("gameState")); // the banner closed

		// kept: read back at the next start
		StartupTest.set("challengesDone", 0);
		// Clearing the field first shows that the value comes back from the record store, not from
		// memory.
		StartupTest.toSoundPrompt();
		assertEquals(done, StartupTest.get("challengesDone"));
		assertEquals(7, ((byte[]) StartupTest.get("raceFlags"))[0] & 7);
	}

	@Test
	public void failedMissionAsksForARetryAndNoGoesBackToTheList() throws Exception
	{
		toMissions();
		// The mission under the cursor is groupLevels[selectedItem + 1].
		StartupTest.press(Phone.DOWN, 2); // a mission that judges its own failures
		assertEquals(13, ((int[]) StartupTest.get("groupLevels"))[(Integer) StartupTest.get("selectedItem") + 1]);
		// The last-place code, as in CheatTest, so the mission is lost.
		playMission("13379#");
		assertTrue(Phone.waitScene(59, 30000));
		Phone.frames(5);
		assertEquals(424, ((int[]) StartupTest.get("levelOrder"))[0]);
		assertTrue((Boolean) StartupTest.get("gameOver")); // the prompt is drawn
		// The cursor starts on the answer that leads back to the mission list.
		assertEquals(67, StartupTest.selected());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(19, 30000));
		assertEquals(0, StartupTest.get("challengesDone"));
	}

	@Test
	public void checkpointsAreWonByDrivingFiveLapsPastThemInAMinute() throws Exception
	{
		toMissions();
		StartupTest.press(Phone.DOWN, 2);
		startMission();
		Phone.hold(Phone.UP); // full throttle from the start on
		assertTrue(Phone.waitScene(54, 20000));
		// steering back to the middle of the road
		Racer player = GameScreen.player;
		int steer = 0;
		long end = System.currentTimeMillis() + 90000;
		// Phase 1 is the race being run; the 90 s limit keeps a stuck race from hanging the test.
		while ((Integer) StartupTest.get("phase") == 1 && System.currentTimeMillis() < end)
		{
			steer = Phone.steerToMiddle(steer, 60);
			Phone.frames(1);
		}
		Phone.release(steer);
		Phone.release(Phone.UP);
		assertEquals(5, StartupTest.get("modeCounter")); // the rounds
		assertEquals(4, player.lap); // a round a lap: past the last checkpoint of the fifth
		assertEquals(3, StartupTest.get("phase")); // won before the clock ran out
	}

	@Test
	public void limpHomeLetsAPlayerInTheTopSevenOnAfterTheFirstLap() throws Exception
	{
		StartupTest.toMainMenu(false);
		StartupTest.set("raceFlags", new byte[] { 0x3f, 0 }); // every era open
		StartupTest.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(20, 3000));
		Phone.frames(5);
		StartupTest.press(Phone.RIGHT, 3);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(19, 3000));
		assertEquals(1983, StartupTest.get("currentGroup"));
		StartupTest.waitMenu();
		int[] missions = (int[]) StartupTest.get("groupLevels");
		while (missions[(Integer) StartupTest.get("selectedItem") + 1] != 14)
		{
			StartupTest.press(Phone.DOWN, 1);
		}
		playMission("");
		Racer player = GameScreen.player;
		player.lap = 0; // just before the end of the first lap, in the top seven
		player.segment = GameScreen.segmentCount - 1;
		Phone.hold(Phone.UP);
		for (int i = 0; i < 200 && player.lap < 1; i++)
		{
			Phone.frames(1);
		}
		Phone.frames(10);
		Phone.release(Phone.UP);
		assertEquals(1, player.lap);
		// Positions count from 0, so 6 is seventh place.
		assertTrue(player.position <= 6);
		// Still racing: the player was not put out after the first lap.
		assertEquals(1, StartupTest.get("phase"));
	}
}
