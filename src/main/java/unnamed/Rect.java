package unnamed;

/**
 * A rectangle of the screen: the board slots, the clip strips and the panel box.
 */
public class Rect
{
	public int x, y, w, h;

	public final void set(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public final void set(Rect r)
	{
		set(r.x, r.y, r.w, r.h);
	}

	// r inset by dx and dy on each side
	public final void set(Rect r, int dx, int dy)
	{
		set(r.x + dx, r.y + dy, r.w - (dx<<1), r.h - (dy<<1));
	}

	public final boolean contains(Rect r)
	{
		// The edges are inclusive, so an equal rectangle counts as contained.
		return r.x >= x && r.y >= y && r.x + r.w <= x + w && r.y + r.h <= y + h;
	}
}
