package unnamed;

/**
 * Moves a piece marker from one tile of the board to another.
 */
public class Animation
{
	private GameContext context;
	public int from, to;
	private int time, duration;

	public Animation(GameContext context)
	{
		this.context = context;
	}

	// from where the marker is now to the tile, over ms
	public final void start(int tile, int ms)
	{
		// The new move starts where the last one ended. Set to first to place the marker on a tile
		// without a move, as the map cursor does.
		from = to;
		to = tile;
		time = 0;
		duration = ms;
	}

	public final void update(int dt)
	{
		// Clamped so time never passes duration: isRunning turns false and between() returns b
		// exactly at the end.
		time = Math.min(time + dt, duration);
	}

	public final boolean isRunning()
	{
		return time < duration;
	}

	public final int x()
	{
		return between(context.slots[from].x + (context.slots[from].w >> 1), context.slots[to].x + (context.slots[to].w >> 1));
	}

	public final int y()
	{
		return between(context.slots[from].y + (context.slots[from].h >> 1), context.slots[to].y + (context.slots[to].h >> 1));
	}

	private int between(int a, int b)
	{
		// A zero duration lands at once and avoids dividing by zero; a=10, b=50, time 50 of 200
		// gives 20.
		return duration == 0 ? b : a + (b - a) * time / duration;
	}
}
