/*
 * Starts a quick race through RaceTest, types one of two six-key codes on the keypad, and checks
 * the finished race's order. The first test waits until the player has fallen to third place or
 * lower before typing, so that the win code visibly moves the player up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest
{
	@Test
	public void theRaceWinCodeFinishesTheRaceWithThePlayerFirst() throws Exception
	{
		RaceTest.startQuickRace();
		Phone.press(Phone.UP); // the first key of the race is taken by the menu state
		for (int i = 0; i < 100 && GameScreen.player.position < 3; i++)
		{
			Phone.frames(5); // the player waits on the grid until the opponents pass
		}
		assertTrue(GameScreen.player.position >= 3);
		// The code ends on '#'; the race must then reach scene 27 within 20 seconds.
		for (int key : new int[] { '1', '1', '3', '7', '9', '#' })
		{
			Phone.press(key);
		}
		assertTrue(Phone.waitScene(27, 20000));
		assertEquals(0, GameScreen.player.position);
		// The player is also moved to the first slot of enemies, so that array holds the finishing
		// order.
		assertEquals(GameScreen.player, GameScreen.enemies[0]);
	}

	@Test
	public void theLastPlaceCodeFinishesTheRaceWithThePlayerLast() throws Exception
	{
		RaceTest.startQuickRace();
		Phone.press(Phone.UP);
		Phone.hold(Phone.UP);
		Phone.frames(50);
		for (int key : new int[] { '1', '3', '3', '7', '9', '#' })
		{
			Phone.press(key);
		}
		assertTrue(Phone.waitScene(27, 20000));
		Phone.release(Phone.UP);
		// Last place is the final index of enemies, whatever the size of the field.
		assertEquals(GameScreen.enemies.length - 1, GameScreen.player.position);
		assertEquals(GameScreen.player, GameScreen.enemies[GameScreen.enemies.length - 1]);
	}
}
