import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a quick race is chosen, set up, raced, and its results shown, with unlocks and records kept. */
public class QuickRaceTest
{
	static void reach(int scene, long timeout)
	{
		// Comparing against the scene actually reached puts that scene in the failure message
		// instead of a bare false.
		assertEquals(scene, Phone.waitScene(scene, timeout) ? scene : GameScreen.currentScene);
	}

	/** From the main menu: Quick race, the car that many Right presses away, and on to the track screen. */
	static void toTrackScreen(int car) throws Exception
	{
		Phone.press(Phone.FIRE);
		reach(42, 3000);
		StartupTest.waitMenu();
		StartupTest.press(Phone.RIGHT, car);
		Phone.press(Phone.FIRE);
		reach(47, 3000);
		StartupTest.waitMenu();
	}

	/** Starts the race from the track screen's first row, drives off and wins with the cheat 1 1 3 7 9 #. */
	static void winRace()
	{
		Phone.press(Phone.FIRE);
		reach(38, 60000);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		reach(54, 20000);
		// Up is held through the whole race and let go only once the results scene shows.
		Phone.hold(Phone.UP);
		Phone.frames(100);
		// Each char is passed as its code, '1' as 49 and '#' as 35, the codes MIDP gives those
		// phone keys.
		for (char key : "11379#".toCharArray())
		{
			Phone.press(key);
		}
		reach(27, 20000);
		Phone.release(Phone.UP);
	}

	static int[] ints(String name) throws Exception
	{
		return (int[]) StartupTest.get(name);
	}

	@Test
	public void aCarATrackAndASettingAreChosenTheRaceWonAndItsResultsShown() throws Exception
	{
		StartupTest.toMainMenu(false);
		toTrackScreen(1);
		Phone.frames(10);
		// Ten frames after the release, the scene is still the track screen.
		assertEquals(47, GameScreen.currentScene); // the press took the car, its release did not start a race
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(0, StartupTest.get("currentIndex")); // the other open track

		// Setup: a longer gearbox lengthens the first performance bar.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		reach(51, 3000);
		StartupTest.waitMenu();
		Phone.frames(2);
		// A pixel of the first bar, read before Right. The frames after Right let the changed
		// frame be shown.
		int bar = StartupTest.pixel(245, 162);
		Phone.press(Phone.RIGHT);
		Phone.frames(5);
		assertEquals(2, ints("baseArray")[0]);
		assertNotEquals(bar, StartupTest.pixel(245, 162));
		Phone.press(Phone.RIGHT_SOFT);
		reach(47, 3000);
		StartupTest.waitMenu();
		// Three Up presses return to the first row, the one winRace starts from.
		StartupTest.press(Phone.UP, 3);

		winRace();
		assertEquals(0, GameScreen.player.position);
		// a win on track 0 in class 0: counted, its best lap is the track's record, the next track opens
		assertEquals(1, ints("firstPlaces")[0]);
		int best = ints("bestScores")[0];
		assertTrue(best > 0);
		assertEquals(best, ints("recordTimes")[0]);
		assertEquals(GameScreen.player.driverId, ints("recordHolders")[0]);
		assertEquals(1, ((byte[]) StartupTest.get("tracksUnlocked"))[1]);

		Phone.press(Phone.FIRE);
		reach(28, 3000); // the new awards, two at a time
		// Each Fire moves on until the award scene is left.
		while (GameScreen.currentScene == 28)
		{
			Phone.press(Phone.FIRE);
		}
		reach(37, 3000);
		StartupTest.waitMenu();
		assertEquals(67, StartupTest.selected());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		reach(38, 20000); // the same race again
	}
}
