package unnamed;

/**
 * A label whose style picks what it shows: a tile's name (ITEM), a product's picture (PICTURE),
 * an icon (ICON) or the lines of a tip (TIP). The art is missing, so pictures and icons are
 * blank placeholders of their size.
 */
public class Label
{
	public static final int ITEM = 0, PICTURE = 1, ICON = 2, TIP = 3;

	private int kind;
	private int style;
	private Font font;
	public Text text = new Text();

	public Label(int kind, Font font)
	{
		this.kind = kind;
		this.font = font;
	}

	public final void setStyle(int i)
	{
		style = i;
		if (kind == ITEM)
			TextFactory.get(292 + i, text);
		else if (kind == TIP)
			text.set("");
	}

	public final int width()
	{
		if (kind == PICTURE)
			return 64;
		if (kind == ICON)
			return style == 8 ? 6 : 12;
		String s = text.toString();
		int w = 0;
		// the widest line wins; a trailing newline only adds an empty line of width 0
		for (int start = 0, end; start <= s.length(); start = end + 1)
		{
			end = s.indexOf('\n', start);
			if (end < 0)
				end = s.length();
			w = Math.max(w, font.font.substringWidth(s, start, end - start));
		}
		return w;
	}

	public final int height()
	{
		if (kind == PICTURE)
			return 48;
		if (kind == ICON)
			return style == 8 ? 6 : 12;
		// as many lines as draw shows
		return font.lineHeight * lines(text.toString());
	}

	public final void draw(Graphics g, int x, int y)
	{
		if (kind == PICTURE || kind == ICON)
		{
			// owned stations and utilities (odd styles 13..17) are filled
			tmp.set(x, y, width(), height());
			g.fillRect(tmp, 0x808080, (kind == ICON && (style & 1) == 0) ? 0xc0c0c0 : 0xffffff);
			return;
		}
		String s = text.toString();
		// start < length, so a trailing newline adds no line, the same as lines counts
		for (int start = 0, end; start < s.length(); start = end + 1, y += font.lineHeight)
		{
			end = s.indexOf('\n', start);
			if (end < 0)
				end = s.length();
			line.set(s.substring(start, end));
			font.drawText(g, line, x, y);
		}
	}

	private static int lines(String s)
	{
		// "a\nb" gives 2, "a\n" 1, "" 0
		int n = s.length() > 0 && s.charAt(s.length() - 1) != '\n' ? 1 : 0;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			++n;
		return n;
	}

	/**
	 * reused by every draw
	 */
	private Rect tmp = new Rect();
	private Text line = new Text();
}
