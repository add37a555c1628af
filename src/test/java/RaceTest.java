import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
	private static void reach(int scene, long timeout)
	{
		assertEquals(scene, Phone.waitScene(scene, timeout) ? scene : GameScreen.currentScene);
	}

	/** From the start of the game through the main menu's quick race (the track offered, 1 lap) to the race. */
	static void startQuickRace() throws Exception
	{
		// Fire takes whichever answer the prompt offers. The scenes after it are passed as in
		// toMainMenu.
		StartupTest.toSoundPrompt(); // a second call starts the game again
		Phone.press(Phone.FIRE);
		for (int scene : new int[] { 14, 16 })
		{
			assertTrue("scene " + scene, Phone.waitScene(scene, 10000));
			// Five frames before each press, so the key reaches the scene just shown.
			Phone.frames(5);
			Phone.press(Phone.FIRE);
		}
		reach(17, 10000);
		Phone.frames(30);
		Phone.press(Phone.FIRE); // Quick race
		reach(42, 5000);
		Phone.frames(40);
		Phone.press(Phone.FIRE); // takes the car
		reach(47, 5000);
		Phone.frames(40);
		Phone.press(Phone.FIRE); // and starts on the track offered, 1 lap
		reach(29, 5000);
		reach(38, 60000);
		Phone.frames(5);
		Phone.press(Phone.FIRE); // closes the track's briefing
		// the intro's camera flies back over the grid: its segment and its place in it stay where
		// the scroll has taken it, from the last segment back
		int span = GameScreen.segmentCount * 1024;
		for (int i = 0; i < 500 && GameScreen.currentScene != 54; i++)
		{
			Phone.frames(1);
			// the game writes the scroll before the view, so a view that reads the same before and
			// after the scroll is the one made from it, even while the next frame runs
			int view = introView();
			int scroll = (Integer) StartupTest.get("scrollTotal");
			// Checked only in the intro's first phase, and only when the view read the same on
			// both sides of the scroll read.
			if (GameScreen.currentScene == 53 && (Integer) StartupTest.get("introPhase") == 1 && view == introView())
			{
				// The second modulo keeps a negative difference in 0..span-1. For example, -1024 %
				// 102400 is -1024, and adding span then taking the modulo again gives 101376. Zero
				// means the view equals the scroll modulo one lap.
				assertEquals(0, ((view - scroll) % span + span) % span);
			}
		}
		// A timeout of 0 asserts that the race scene was reached within the loop's 500 frames.
		reach(54, 0);
	}

	private static int introView() throws Exception
	{
		return (Integer) StartupTest.get("cameraSegment") * 1024 + (Integer) StartupTest.get("segmentOffset");
	}

	@Test
	public void aQuickRaceIsDrivenToItsFinishAndCanBePausedOnTheWay() throws Exception
	{
		startQuickRace();
		// the HUD's standings show the player's place left of his name
		boolean shown = false;
		for (int i = 0; i < 150 && !shown; i++)
		{
			Phone.frames(1);
			Phone.sleep(20); // the frame is drawn
			int place = GameScreen.player.position;
			// The list shows at most two racers above the player, so his row is 42 + 5 + 15 per
			// row above him. Place 5 gives 47 + 30 = 77.
			int row = 42 + 5 + 15 * (place - Math.max(0, place - 2));
			// The loop runs only while (318, row + 6) has the row colour. Any other colour on row
			// or row - 2 between x 226 and 243 counts as drawn.
			for (int x = 226; x < 244 && StartupTest.pixel(318, row + 6) == 0x2a58b0; x++) // his row
			{
				shown |= StartupTest.pixel(x, row) != 0x2a58b0 || StartupTest.pixel(x, row - 2) != 0x2a58b0;
			}
		}
		assertTrue(shown);
		Phone.hold(Phone.UP);
		Phone.frames(20);
		Phone.press(Phone.LEFT_SOFT);
		reach(33, 2000);
		int segment = GameScreen.player.segment;
		Phone.frames(20);
		// The same segment after 20 frames shows the race is paused.
		assertEquals(segment, GameScreen.player.segment);
		Phone.press(Phone.RIGHT_SOFT); // resume
		reach(54, 2000);
		GloftFWC2.canvas.hideNotify(); // a call hides the game: back in the race it pauses
		Phone.sleep(200);
		GloftFWC2.canvas.showNotify();
		reach(33, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		reach(54, 2000);
		Phone.release(Phone.UP); // the pause menu let go of the keys: press again
		Phone.hold(Phone.UP);
		reach(27, 180000);
		Phone.release(Phone.UP);
		Racer player = GameScreen.player;
		assertEquals(1, player.lap);
		assertTrue(GameScreen.finished[player.driverId] > 0); // the time in the player's row
		assertTrue(player.position < GameScreen.enemies.length); // the place, classified
		// enemies is kept in race order, so the player's position indexes his own entry.
		assertEquals(player, GameScreen.enemies[player.position]);
	}

	@Test
	public void theCarsThatPassAWaitingPlayerAreCountedForTheAwards() throws Exception
	{
		startQuickRace();
		// Waits up to 500 frames for a rival to pass. No key is held, so the player stays behind.
		for (int i = 0; i < 100 && (Integer) StartupTest.get("timesOvertaken") == 0; i++)
		{
			Phone.frames(5);
		}
		assertTrue(GameScreen.player.position > 0);
		assertTrue((Integer) StartupTest.get("timesOvertaken") > 0);
		assertEquals(0, StartupTest.get("overtakeCount")); // his own passes
	}
}
