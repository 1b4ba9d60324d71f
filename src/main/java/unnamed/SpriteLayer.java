package unnamed;

/**
 * The sprites over the screen: coins and flecks that wait, move from one point to another, stay
 * a while and go.
 */
public class SpriteLayer
{
	/**
	 * Once MAX sprites are live, append drops new ones without notice.
	 */
	private static final int MAX = 96;
	// per sprite: x0, y0, x1, y1, a, b, duration, motion, frame, delay, hold, time
	private int[][] sprites = new int[MAX][12];
	private int count;

	public final void append(int type, int x0, int y0, int x1, int y1, int a, int b, int duration, int motion, int frame)
	{
		append(type, x0, y0, x1, y1, a, b, duration, motion, frame, 0, 0);
	}

	public final void append(int type, int x0, int y0, int x1, int y1, int a, int b, int duration, int motion, int frame, int delay)
	{
		append(type, x0, y0, x1, y1, a, b, duration, motion, frame, delay, 0);
	}

	/**
	 * A sprite of the frame that waits delay ms, moves from (x0, y0) to (x1, y1) over duration
	 * ms (motion 0 stays at the start, 1 moves evenly, others speed up), stays hold ms, then goes.
	 * a and b shift the frame from the point.
	 */
	public final void append(int type, int x0, int y0, int x1, int y1, int a, int b, int duration, int motion, int frame, int delay, int hold)
	{
		if (count == MAX)
			return;
		int[] s = sprites[count++];
		s[0] = x0; s[1] = y0; s[2] = x1; s[3] = y1; s[4] = a; s[5] = b;
		// A duration of at least 1 keeps the division in paint from ever dividing by zero.
		s[6] = Math.max(duration, 1); s[7] = motion; s[8] = frame; s[9] = delay; s[10] = hold; s[11] = 0;
	}

	public final void update(int dt)
	{
		for (int i = 0; i < count; ++i)
		{
			int[] s = sprites[i];
			s[11] += dt;
			// A sprite lives for delay + duration + hold ms and is removed on the first update
			// after that.
			if (s[11] > s[9] + s[6] + s[10])
			{
				// The last sprite moves into the freed slot and the removed array is parked beyond
				// count for reuse. The --i checks the moved sprite too, so the order of sprites is
				// not kept.
				sprites[i] = sprites[--count];
				sprites[count] = s;
				--i;
			}
		}
	}

	public final void paint(Graphics g)
	{
		for (int i = 0; i < count; ++i)
		{
			int[] s = sprites[i];
			// While t is negative the sprite is still in its delay and is not drawn.
			int t = s[11] - s[9];
			if (t < 0)
				continue;
			// progress in 1/1024
			int p = Math.min(1024, (t << 10) / s[6]);
			if (s[7] == 0)
				p = 0;
			else if (s[7] != 1)
				p = (p * p) >> 10;
			int x = s[0] + (((s[2] - s[0]) * p) >> 10) + s[4];
			int y = s[1] + (((s[3] - s[1]) * p) >> 10) + s[5];
			drawFrame(g.g, s[8], x, y);
		}
	}

	private static final int[] coinColors = {0xb87333, 0xc0c0c0, 0xd0d0d0, 0xe0c040, 0xffd700, 0xffe060, 0xfff0a0};

	// the art is missing: coins are blank discs, flecks small squares, the banner a bar
	private static void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y)
	{
		// Frames 30 and above index coinColors, so only frames 30 to 36 are valid here.
		if (frame >= 30)
		{
			g.setColor(coinColors[frame - 30]);
			g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
			g.setColor(0x806000);
			g.drawArc(x - 4, y - 4, 8, 8, 0, 360);
		}
		else if (frame == 29)
		{
			g.setColor(0xffffff);
			g.fillRect(x - 6, y - 2, 12, 4);
		}
		else
		{
			// The low two bits pick the player colour, and frame << 4 is ORed into that colour.
			g.setColor(GameModel.playerColors[frame & 3] | (frame << 4));
			g.fillRect(x - 1, y - 1, 3, 3);
		}
	}
}
