import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the tutorial, from the help menu and from the first championship. */
public class TutorialTest
{
	/** The text id of the instruction window shown, -1 when none is. */
	private static int window() throws Exception
	{
		// Only scene 38 with dialogState 1 shows a window.
		if (GameScreen.currentScene != 38 || (Integer) StartupTest.get("dialogState") != 1)
		{
			return -1;
		}
		// Two shorts a page, the text id second, so page 1 reads index 3.
		return ((short[]) StartupTest.get("dialogPages"))[(Integer) StartupTest.get("dialogPage") * 2 + 1];
	}

	/** Skips the tutorial's lessons to its end and waits for the scene it returns to. */
	private static void finish(int scene) throws Exception
	{
		// Stage 5 skips to the end. The game passes scene 31 before returning.
		StartupTest.set("tutorialStage", 5);
		assertTrue(Phone.waitScene(31, 5000));
		assertTrue(Phone.waitScene(scene, 30000));
	}

	/** From a new start through Help to the tutorial's first instruction. */
	private static void toTutorial() throws Exception
	{
		StartupTest.toMainMenu(false);
		// Six Down presses from the first entry reach Help.
		StartupTest.press(Phone.DOWN, 6);
		Phone.press(Phone.FIRE); // Help
		assertTrue(Phone.waitScene(22, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Tutorial
		assertTrue(Phone.waitScene(38, 60000));
		Phone.frames(5);
	}

	@Test
	public void theFirstInstructionIsDismissedAndTheRaceGoesOnToTheEnd() throws Exception
	{
		toTutorial();
		assertEquals(580, window());
		Phone.press(Phone.FIRE);
		// Fire turns to the next page.
		assertEquals(581, window());
		Phone.press(Phone.RIGHT_SOFT); // closes the instructions
		assertTrue(Phone.waitScene(54, 20000));
		Phone.hold(Phone.UP);
		int segment = GameScreen.player.segment;
		Phone.frames(60);
		Phone.release(Phone.UP);
		// The car moved, so the race runs under the tutorial.
		assertTrue(GameScreen.player.segment != segment);
		finish(17);
	}

	@Test
	public void startedFromTheChampionshipItReturnsToTheChampionship() throws Exception
	{
		StartupTest.toMainMenu(false);
		StartupTest.press(Phone.DOWN, 1);
		Phone.press(Phone.FIRE); // Championship
		assertTrue(Phone.waitScene(42, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(12, 3000)); // "Play the tutorial first?"
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(38, 60000));
		Phone.frames(5);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(54, 20000));
		finish(39);
	}

	@Test
	public void theBoostLessonIsPassedByDrivingFastWithinItsRound() throws Exception
	{
		toTutorial();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitScene(54, 20000));
		// Waits up to 200 frames for counterMax to reach 60 before skipping the first lesson.
		for (int i = 0; i < 200 && (Integer) StartupTest.get("counterMax") != 60; i++)
		{
			Phone.frames(1);
		}
		StartupTest.set("tutorialStage", 1); // the first lesson is skipped
		StartupTest.set("stageOver", true);
		// drives fast: full throttle but for the curves' speeds, and back to the middle of the road
		int steer = 0;
		// Ends when the stage moves on, when stageRound leaves 0, or after 2000 frames.
		for (int i = 0; i < 2000 && (Integer) StartupTest.get("tutorialStage") == 1 && (Integer) StartupTest.get("stageRound") == 0; i++)
		{
			Phone.frames(1);
			if (GameScreen.currentScene == 38)
			{
				Phone.press(Phone.RIGHT_SOFT); // closes the instructions
				continue;
			}
			Racer p = GameScreen.player;
			// Brakes above the segment's corner speed, otherwise accelerates. The other key is let
			// go first, so only one is down.
			boolean brake = p.speed > Racer.cornerSpeeds[p.segment];
			Phone.release(brake ? Phone.UP : Phone.DOWN);
			Phone.hold(brake ? Phone.DOWN : Phone.UP);
			// The margin is a quarter of the road's half width.
			steer = Phone.steerToMiddle(steer, GameScreen.roadHalfWidth / 4);
		}
		Phone.release(Phone.UP);
		Phone.release(Phone.DOWN);
		// If no steering key is held, steer is 0 and code 0 is released.
		Phone.release(steer);
		assertEquals(2, StartupTest.get("tutorialStage"));
		// Round 0 still means the lesson was passed in its first round.
		assertEquals(0, StartupTest.get("stageRound"));
		StartupTest.set("stageOver", false); // kept through the restart: the next test's tutorial begins with its first lesson
	}
}
