package unnamed;

/**
 * Starts the real MIDlet in MicroEmulator without a window and presses its keys.
 */
public class Phone
{
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -6, SELECT = -7;

	public static GameContext context;

	// starts the game once per test JVM, with the application properties of the JAD
	public static GameContext start(String jad) throws Exception
	{
		// Only the first call starts the emulator; later calls ignore their jad argument.
		if (context == null)
		{
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "unnamed.TextFactory"});
			// Waits up to 10 s, in 50 ms steps, for startApp to build the context.
			for (int i = 0; i < 200 && (TextFactory.midlet == null || TextFactory.midlet.context == null); ++i)
				Thread.sleep(50);
			context = TextFactory.midlet.context;
			settle();
		}
		return context;
	}

	public static GameContext start() throws Exception
	{
		return start("src/main/jad/board.jad");
	}

	// presses the keys one after another and waits until the game has taken each
	public static void press(int... codes) throws Exception
	{
		for (int code : codes)
		{
			context.keyPressed(code);
			settle();
		}
	}

	// the lines of the panel shown, each followed by |
	public static String lines()
	{
		Panel panel = TextFactory.midlet.screen.panel;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < panel.count; ++i)
			s.append(panel.texts[i]).append('|');
		return s.toString();
	}

	public static void settle() throws Exception
	{
		java.lang.reflect.Field keys = GameContext.class.getDeclaredField("keyCount");
		keys.setAccessible(true);
		// Waits up to 1 s for the queued keys to be taken, then 80 ms more for the screen to
		// follow.
		for (int i = 0; i < 100 && keys.getInt(context) > 0; ++i)
			Thread.sleep(10);
		Thread.sleep(80);
	}

	// waits up to ms for the state
	public static void waitFor(int state, int ms) throws Exception
	{
		// A timeout returns without failing, so callers assert the state themselves.
		for (int t = 0; t < ms && context.state != state; t += 20)
			Thread.sleep(20);
	}
}
