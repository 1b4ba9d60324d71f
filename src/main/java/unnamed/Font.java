/*
 * Pairs a proportional phone font of one style and size with a fixed colour, and measures or draws
 * text with its top left at the given point.
 */
package unnamed;

/**
 * A phone font in one colour.
 */
public class Font
{
	public javax.microedition.lcdui.Font font;
	public int lineHeight;
	public int color;

	public Font(int style, int size, int color)
	{
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
		lineHeight = font.getHeight();
		this.color = color;
	}

	public final int width(Text text)
	{
		return font.stringWidth(text.toString());
	}

	// the text centred on x
	public final void drawCentred(Graphics g, Text text, int x, int y)
	{
		// Half the width, rounded down: text 41 pixels wide starts at x - 20.
		drawText(g, text, x - (width(text) >> 1), y);
	}

	public final void drawText(Graphics g, Text text, int x, int y)
	{
		// Font and colour are set on every draw, since other painting code changes them on the
		// same Graphics.
		g.g.setFont(font);
		g.g.setColor(color);
		g.g.drawString(text.toString(), x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}
}
