import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a championship season, raced race by race, kept over a restart. */
public class SeasonTest
{
	/** From the main menu's Championship entry, waits for the scene it leads to. */
	private static void toChampionship(int scene) throws Exception
	{
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(scene, 3000));
		StartupTest.waitMenu();
	}

	/** The player in the hub's standings: place and points. */
	private static void assertStandings(int place, int points) throws Exception
	{
		assertEquals(place, StartupTest.get("playerPlace"));
		int[] ranked = (int[]) StartupTest.get("rankedIds");
		assertEquals(points, ((int[]) StartupTest.get("lapTimes"))[ranked[20 - place]]);
	}

	@Test
	public void aSeasonIsStartedItsFirstRaceWonAndTheHubResumedAfterARestart() throws Exception
	{
		StartupTest.toMainMenu(false);
		// a player with every award, so that no award screen comes between the results and the hub
		StartupTest.set("flagsB2", -1);
		toChampionship(42);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(12, 3000)); // no season completed yet: the tutorial is offered
		StartupTest.waitMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(39, 3000));
		assertEquals(0, StartupTest.get("difficulty4"));
		assertStandings(20, 0);

		Phone.frames(10);
		Phone.press(Phone.FIRE); // Start race
		assertTrue(Phone.waitScene(38, 60000));
		Phone.frames(5);
		Phone.press(Phone.RIGHT_SOFT); // closes the briefing
		assertTrue(Phone.waitScene(54, 20000));
		Phone.hold(Phone.UP);
		Phone.frames(60);
		Phone.release(Phone.UP);
		for (int key : new int[] { '1', '1', '3', '7', '9', '#' }) // the race-win cheat
		{
			Phone.press(key);
		}
		assertTrue(Phone.waitScene(27, 10000));
		Phone.frames(20);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(39, 20000));
		assertEquals(1, StartupTest.get("difficulty4")); // race 2 is next
		assertStandings(1, 10);

		// the season goes on after a restart, from the menu straight to its hub
		StartupTest.toMainMenu(false);
		toChampionship(39);
		assertEquals(1, StartupTest.get("difficulty4"));
		assertStandings(1, 10);
	}
}
