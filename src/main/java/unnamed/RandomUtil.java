package unnamed;

/**
 * The game's random numbers: a linear congruential stream that seed() makes repeatable.
 */
public class RandomUtil
{
	private static long state = System.currentTimeMillis();

	public static int next(int n)
	{
		// When n is zero or below, the result is 0 and the stream does not advance.
		if (n <= 0)
			return 0;
		// This keeps a 48-bit state with the multiplier and increment of java.util.Random. The top
		// 31 bits are then taken modulo n.
		state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) ((state >>> 17) % n);
	}

	public static void seed(int s)
	{
		state = s;
	}

	// a fresh stream from the clock, no longer repeatable
	public static void reset()
	{
		state = System.currentTimeMillis();
	}
}
