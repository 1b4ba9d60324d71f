/*
 * Wraps an lcdui Graphics and its fixed screen size: each drawing helper sets the colour before
 * drawing, and a clip stack lets a screen narrow the clip and then return to it; every save must
 * be paired with a restore.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The drawing calls of the screens, on an lcdui Graphics.
 */
public class Graphics
{
	public javax.microedition.lcdui.Graphics g;
	private int width, height;
	private int[] clips = new int[16];
	private int clipDepth;

	public Graphics(javax.microedition.lcdui.Graphics g, int width, int height)
	{
		this.g = g;
		this.width = width;
		this.height = height;
	}

	// sets the origin; translate(0, 0) resets it
	public final void translate(int x, int y)
	{
		// lcdui translate is relative, so subtracting the current origin makes it absolute: from
		// (10, 5), translate(3, 0) moves by (-7, -5).
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
	}

	public final void drawRect(Rect r, int color)
	{
		g.setColor(color);
		// The outline of w - 1 by h - 1 keeps the border inside r's w by h pixels.
		g.drawRect(r.x, r.y, r.w - 1, r.h - 1);
	}

	public final void fillRect(Rect r, int borderColor, int fillColor)
	{
		fill(r, fillColor);
		drawRect(r, borderColor);
	}

	// fills the rect, or the whole screen for null
	public final void fill(Rect r, int color)
	{
		g.setColor(color);
		if (r == null)
			g.fillRect(-g.getTranslateX(), -g.getTranslateY(), width, height);
		else
			g.fillRect(r.x, r.y, r.w, r.h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color)
	{
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public final void save()
	{
		// Each save takes four slots, so the 16 slots allow four nested saves.
		clips[clipDepth++] = g.getClipX();
		clips[clipDepth++] = g.getClipY();
		clips[clipDepth++] = g.getClipWidth();
		clips[clipDepth++] = g.getClipHeight();
	}

	public final void clipTo(Rect r)
	{
		// clipRect only narrows the current clip, so a save beforehand is what lets restore widen
		// it again.
		g.clipRect(r.x, r.y, r.w, r.h);
	}

	public final void restore()
	{
		clipDepth -= 4;
		g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
	}

	public final void drawImage(Image image, int x, int y)
	{
		if (image != null)
			g.drawImage(image, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}
}
