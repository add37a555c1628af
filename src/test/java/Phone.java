import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test support: MicroEmulator's phone runtime, headless, on the system class loader. */
final class Phone
{
	// MicroEmulator's key codes
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set only after Headless.main returns. Later calls to start do nothing.
	 */
	private static boolean booted;

	/** Starts the emulated 320x240 device once, so that images, graphics and record stores work. */
	static synchronized void boot()
	{
		start(null);
	}

	private static void start(String midlet)
	{
		if (!booted)
		{
			// Set before the runtime starts so that AWT runs without a display.
			System.setProperty("java.awt.headless", "true");
			Headless.main(midlet == null ? new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240" }
				: new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", midlet });
			booted = true;
		}
	}

	/** Presses and releases a key of the phone, a few frames apart. */
	static void press(int key)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		// The frames on each side let the game's per-frame key reading see both the press and the
		// release.
		frames(2);
		display.keyReleased(key);
		frames(2);
	}

	/** Holds a key down until released. */
	static void hold(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/**
	 * Holds Left or Right while the player's car is more than margin from the road's middle, or
	 * neither; held is the steering key held so far, and the one held now is returned (0 none).
	 */
	static int steerToMiddle(int held, int margin)
	{
		int posX = GameScreen.player.posX;
		// A positive posX is steered back with Left, a negative one with Right. Within margin of
		// the middle, no key is held.
		int key = posX > margin ? LEFT : posX < -margin ? RIGHT : 0;
		if (key != held)
		{
			// When held or key is 0, code 0 is passed to the display as it is.
			release(held);
			hold(key);
		}
		return key;
	}

	/** Waits until the game has run n more frames. */
	static void frames(int n)
	{
		int end = Graphics2.frameCounter + n;
		// If the game stalls, the deadline ends the wait: 2 s plus 200 ms a frame, so 3 s for 5
		// frames. The caller is not told.
		long deadline = System.currentTimeMillis() + 2000 + 200 * n;
		while (Graphics2.frameCounter < end && System.currentTimeMillis() < deadline)
		{
			sleep(5);
		}
	}

	/** Waits up to timeout milliseconds for the game to show the scene; true if it did. */
	static boolean waitScene(int scene, long timeout)
	{
		long deadline = System.currentTimeMillis() + timeout;
		while (GameScreen.currentScene != scene && System.currentTimeMillis() < deadline)
		{
			sleep(10);
		}
		// Read again after the loop, so a timeout returns true only if the scene arrived at the
		// last moment.
		return GameScreen.currentScene == scene;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked so callers need not declare it. The thread's interrupt flag stays
			// cleared.
			throw new RuntimeException(e);
		}
	}
}
