import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job: a championship season, raced race by race, kept over a restart. */
public class SeasonTest
{
	/** Starts the game with the progress of a new player (the tests share one record store). */
	private static void startNewPlayer() throws Exception
	{
		StartupTest.toMainMenu(false);
		// The private reset is reached through reflection after the game has started. Each test
		// then begins as a new player even though the record store is shared.
		Method reset = GameScreen.class.getDeclaredMethod("resetGame", boolean.class, boolean.class);
		reset.setAccessible(true);
		reset.invoke(null, false, true);
	}

	/** From the main menu's Championship entry, waits for the scene it leads to. */
	private static void toChampionship(int scene) throws Exception
	{
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(scene, 3000));
		StartupTest.waitMenu();
	}

	/** From the hub: starts the next race, drives off, wins it with the race-win cheat and leaves the results. */
	private static void winRace(int scene)
	{
		Phone.frames(10);
		Phone.press(Phone.FIRE); // Start race
		assertTrue(Phone.waitScene(38, 60000));
		Phone.frames(5);
		// In a season the briefing closes with Right soft.
		Phone.press(Phone.RIGHT_SOFT); // closes the briefing
		assertTrue(Phone.waitScene(54, 20000));
		Phone.hold(Phone.UP);
		// Up for 60 frames to drive off. It is let go before the cheat keys.
		Phone.frames(60);
		Phone.release(Phone.UP);
		// Digit chars passed as their key codes, '1' as 49 and '#' as 35.
		for (int key : new int[] { '1', '1', '3', '7', '9', '#' })
		{
			Phone.press(key);
		}
		assertTrue(Phone.waitScene(27, 10000));
		// At most five Fire presses, 20 frames apart, through the results and any award scenes.
		for (int i = 0; i < 5 && (GameScreen.currentScene == 27 || GameScreen.currentScene == 28); i++)
		{
			Phone.frames(20);
			Phone.press(Phone.FIRE); // the results, then any new award
		}
		assertTrue(Phone.waitScene(scene, 20000));
	}

	/** The player in the hub's standings: place and points. */
	private static void assertStandings(int place, int points) throws Exception
	{
		assertEquals(place, StartupTest.get("playerPlace"));
		int[] ranked = (int[]) StartupTest.get("rankedIds");
		// rankedIds runs from last place at index 0 to first at 19, so place p is at 20 - p.
		assertEquals(points, ((int[]) StartupTest.get("seasonPoints"))[ranked[20 - place]]);
	}

	@Test
	public void aSeasonIsStartedItsFirstRaceWonAndTheHubResumedAfterARestart() throws Exception
	{
		startNewPlayer();
		toChampionship(42);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(12, 3000)); // no season completed yet: the tutorial is offered
		StartupTest.waitMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(39, 3000));
		// seasonRace counts from 0.
		assertEquals(0, StartupTest.get("seasonRace"));
		// Before any race everyone has 0 points and the player stands 20th.
		assertStandings(20, 0);

		winRace(39);
		assertEquals(1, StartupTest.get("seasonRace")); // race 2 is next
		// A win gives 10 points, enough for first place.
		assertStandings(1, 10);

		// the season goes on after a restart, from the menu straight to its hub
		StartupTest.toMainMenu(false);
		toChampionship(39);
		assertEquals(1, StartupTest.get("seasonRace"));
		assertStandings(1, 10);
	}

	@Test
	public void aTopThreeSeasonInTheSecondClassGivesATrophyAndOpensTheThirdClass() throws Exception
	{
		startNewPlayer();
		toChampionship(42);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT); // the second class
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(12, 3000));
		StartupTest.waitMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(39, 3000));
		// Since seasonRace counts from 0, 9 is the tenth race, the last.
		StartupTest.set("seasonRace", 9); // the season's last race is next

		winRace(52);
		Phone.frames(60);
		// The one race raced gives its 10 points.
		assertStandings(1, 10);
		assertEquals(1, ((int[]) StartupTest.get("seasonFirsts"))[1]); // a season won in this class
		assertEquals(1, ((byte[]) StartupTest.get("classesUnlocked"))[2]);
		assertEquals(2, StartupTest.get("gameState")); // the unlock box

		// Left soft closes the unlock box.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitScene(17, 3000));
		StartupTest.waitMenu();
		toChampionship(42); // the season is over: a new one
		Phone.press(Phone.DOWN);
		StartupTest.press(Phone.RIGHT, 2); // the third class, open now
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitScene(39, 3000)); // a season completed: no tutorial offer
		// The third class is slot 2, counted from 0.
		assertEquals(2, StartupTest.get("currentRaceSlot"));
		assertEquals(0, StartupTest.get("seasonRace"));
	}
}
