package unnamed;

/**
 * The box of lines and buttons shown over a screen. While it has content it takes the keys:
 * choosing a button sets getKey() and context.actionPending, closing a message clears
 * context.dirty.
 */
public class Panel
{
	/**
	 * lines added after this many are dropped
	 */
	private static final int MAX = 24;

	private GameContext context;
	Text[] texts = new Text[MAX];
	private int[] commands = new int[MAX];
	private int[] flags = new int[MAX];
	int count;
	// back hides a panel of buttons that has no cancel button
	boolean visible;
	private int selection, wanted;
	private int top;
	private int mode;
	private int key;
	private int bgColor, fgColor;
	public int selectedColor, textColor;
	private Rect box = new Rect();

	public Panel(GameContext context)
	{
		this.context = context;
		for (int i = 0; i < MAX; ++i)
			texts[i] = new Text();
		reset();
	}

	// a line of text id
	public final void addCommand(int textId)
	{
		add(TextFactory.get(textId, new Text()), 0, 0);
	}

	public final void addText(Text text)
	{
		add(text, 0, 0);
	}

	public final void addTextAt(Text text, int command, int flags)
	{
		add(text, command, flags);
	}

	// flags 1: a button returning command; 513: a number field starting at command
	public final void addButton(int textId, int command, int flags)
	{
		add(TextFactory.get(textId, new Text()), command, flags);
	}

	private void add(Text text, int command, int flag)
	{
		if (count == MAX)
			return;
		// a selection made before its buttons falls on the first one added after its line
		if (selection < 0 && (flag & 1) != 0 && count >= wanted)
			selection = count;
		// the panel copies the string into its own Text for the line
		texts[count].set(text.toString());
		commands[count] = command;
		flags[count] = flag;
		++count;
		// any new line shows again a panel hidden by back
		visible = true;
		update();
	}

	public final boolean hasContent()
	{
		return count > 0 && visible;
	}

	private boolean selectable(int i)
	{
		return (flags[i] & 1) != 0;
	}

	// the first button or field from line i on, else the first one, -1 when there is none
	private int from(int i)
	{
		for (int l = Math.max(i, 0); l < count; ++l)
			if (selectable(l))
				return l;
		return i > 0 ? from(0) : -1;
	}

	// selects the first button or field from line i on, also when it is added later
	public final void setSelection(int i)
	{
		wanted = i;
		selection = from(i);
		// a button found only before i does not count; add picks one later
		if (selection < i)
			selection = -1;
		scrollTo(selection);
	}

	// 1 puts the box at the bottom of the screen, 0 in its middle
	public final void setMode(int m)
	{
		mode = m;
		update();
	}

	// scrolls to line i
	public final void show(int i)
	{
		// keeps top from 0 up to the last full page; fewer lines than fit give 0
		top = Math.max(0, Math.min(i, count - visibleLines()));
	}

	public final void setColors(int bg, int fg)
	{
		bgColor = bg;
		fgColor = fg;
	}

	// ready for input: no key chosen yet, the selection on a button
	public final void clear()
	{
		key = 0;
		if (selection < 0 || selection >= count || !selectable(selection))
			selection = from(0);
		update();
		scrollTo(selection);
	}

	// empties the panel
	public final void reset()
	{
		count = 0;
		selection = -1;
		wanted = 0;
		top = 0;
		mode = 0;
		setColors(0x202040, 0xc0c0ff);
		selectedColor = 0x4060c0;
		textColor = 0xffff80;
	}

	// lays out the box for the lines
	public final void update()
	{
		int lineHeight = context.font.lineHeight + 2;
		// screen height 320, soft keys 20 and lines of 16 give (320 - 8 - 20 - 4) / 16 = 18 lines
		int maxLines = (context.getScreenHeight() - 8 - context.softKeyHeight() - 4) / lineHeight;
		int lines = Math.min(count, maxLines);
		int w = context.getScreenWidth() - 12;
		int h = lines * lineHeight + 8;
		int free = context.getScreenHeight() - context.softKeyHeight() - h;
		// mode 1 sits 2 pixels above the soft keys; the box never starts above y 4
		box.set(6, Math.max(4, mode == 1 ? free - 2 : free >> 1), w, h);
	}

	private int visibleLines()
	{
		// the box holds 8 pixels of padding, so this gives back the lines that update fitted
		return (box.h - 8) / (context.font.lineHeight + 2);
	}

	private void scrollTo(int line)
	{
		if (line < 0)
			return;
		if (line < top)
			top = line;
		if (line >= top + visibleLines())
			top = line - visibleLines() + 1;
	}

	public final int getKey()
	{
		return key;
	}

	// closes the panel with the key chosen
	private void close(int k)
	{
		// reset does not clear key, so the key set after it stays
		reset();
		key = k;
		context.dirty = false;
		context.actionPending = true;
	}

	/**
	 * Takes a key while the panel has content. Up and down move among the buttons (or scroll a
	 * message), left, right and the digits change a number field, fire chooses. A message closes
	 * on fire with key 1 and on back with key -2; back chooses a cancel button where there is one.
	 */
	public final void keyPressed(int k)
	{
		boolean buttons = from(0) >= 0;
		if (buttons && selection < 0)
			selection = from(0);
		int field = selection >= 0 && (flags[selection] & 512) != 0 ? selection : -1;
		switch (k)
		{
		// without buttons the message closes with 1, else with the selected button's command
		case 1:
		case 14:
			if (!buttons)
				close(1);
			else
				close(commands[selection]);
			GameContext.playSound(this, 72);
			break;
		case 13:
			if (!buttons)
			{
				close(-2);
				break;
			}
			// with no cancel button the panel only hides and keeps its lines
			visible = false;
			for (int l = 0; l < count; ++l)
				if (selectable(l) && commands[l] == -2)
					close(-2);
			break;
		case 2:
		case 3:
			if (!buttons)
			{
				show(top + (k == 2 ? -1 : 1));
				break;
			}
			int l = selection;
			do
			{
				// count - 1 steps back one line; the loop ends because a button exists
				l = (l + (k == 2 ? count - 1 : 1)) % count;
			} while (!selectable(l));
			selection = l;
			scrollTo(l);
			break;
		case 4:
		case 5:
		case 19:
		case 20:
			if (field >= 0)
				commands[field] = Math.max(0, commands[field] + (k == 4 ? -1 : k == 5 ? 1 : k == 19 ? -10 : 10));
			break;
		default:
			// digits 0..9 come as keys 30..39
			if (field >= 0 && k >= 30 && k <= 39 && commands[field] < 10000)
				commands[field] = commands[field] * 10 + k - 30;
			break;
		}
	}

	public final void paint(Graphics g)
	{
		if (!hasContent())
			return;
		javax.microedition.lcdui.Graphics lg = g.g;
		g.fillRect(box, fgColor, bgColor);
		int lineHeight = context.font.lineHeight + 2;
		lg.setFont(context.font.font);
		int y = box.y + 4;
		for (int l = top; l < count && l < top + visibleLines(); ++l, y += lineHeight)
		{
			String s = texts[l].toString();
			if ((flags[l] & 512) != 0)
				s = s.trim() + " " + commands[l];
			int x = box.x + 6;
			int width = lg.getFont().stringWidth(s);
			// 32 and 288 are left aligned, 288 indented; the rest is centred
			if ((flags[l] & 32) == 0)
				x = box.x + ((box.w - width) >> 1);
			else if ((flags[l] & 256) != 0)
				x += 8;
			if (l == selection)
			{
				lg.setColor(selectedColor);
				lg.fillRect(box.x + 3, y - 1, box.w - 6, lineHeight);
			}
			// flag 64 uses textColor, flag 2 uses fgColor with a line under it, the rest is white
			lg.setColor((flags[l] & 64) != 0 ? textColor : (flags[l] & 2) != 0 ? fgColor : 0xffffff);
			lg.drawString(s, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
			if ((flags[l] & 2) != 0)
				lg.drawLine(box.x + 4, y + lineHeight - 1, box.x + box.w - 5, y + lineHeight - 1);
		}
	}
}
