import org.microemu.app.Headless;

/** Test support: MicroEmulator's phone runtime, headless, on the system class loader. */
final class Phone
{
	private static boolean booted;

	/** Starts the emulated 320x240 device once, so that images, graphics and record stores work. */
	static synchronized void boot()
	{
		if (!booted)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240" });
			booted = true;
		}
	}
}
