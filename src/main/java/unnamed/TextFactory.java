package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the texts and the settings, and starts the canvas with the board screen.
 */
public class TextFactory extends MIDlet
{
	public static TextFactory midlet;
	// the cached background of the menu screens
	public static Image currentImage;
	// the settings screen: 0 replay dice, 3 sound, 5 vibrate, 6 long vibration
	public static boolean[] menuFlags = new boolean[8];
	private static String[] texts = new String[0];
	private static boolean sound;

	public GameContext context;
	public BoardScreen screen;

	protected void startApp()
	{
		// startApp runs again after every pause, so the game is built only on the first call.
		if (context == null)
		{
			midlet = this;
			loadTexts();
			loadSettings();
			context = new GameContext(this);
			screen = new BoardScreen(context, this, new GameModel());
			context.start(screen);
		}
		Display.getDisplay(this).setCurrent(context);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		if (context != null)
			context.stop();
	}

	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	// one text a line, the line number is the id
	private static void loadTexts()
	{
		try
		{
			InputStream in = TextFactory.class.getResourceAsStream("/texts.txt");
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; )
				bytes.write(buf, 0, n);
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int lines = 0;
			// Counts the newlines. The text after the last newline gets an id as well, even when
			// it is empty.
			for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
				++lines;
			texts = new String[lines + 1];
			for (int id = 0, start = 0; id <= lines; ++id)
			{
				int end = all.indexOf('\n', start);
				if (end < 0)
					end = all.length();
				StringBuffer s = new StringBuffer(all.substring(start, end));
				// Scans backwards so a replacement does not shift the characters still to be
				// checked. The two characters "\n" become one newline.
				for (int i = s.length() - 2; i >= 0; --i)
					if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'n')
						s.delete(i, i + 2).insert(i, '\n');
				texts[id] = s.toString();
				start = end + 1;
			}
		}
		catch (java.io.IOException e)
		{
			// The read failure is rethrown unchecked, so startApp stops without the texts.
			throw new RuntimeException(e.toString());
		}
	}

	// fills the buffer with text id
	public static Text get(int id, Text buffer)
	{
		// An id outside the table gives an empty text.
		buffer.set(id >= 0 && id < texts.length ? texts[id] : "");
		return buffer;
	}

	public static Text getText(int id)
	{
		return get(id, new Text());
	}

	public static Text concat(Text a, Text b)
	{
		return new Text(a.toString()).append(b);
	}

	// the sound of the menus, and of the games to come
	public static void setSound(boolean b)
	{
		sound = b;
		GameModel.setSound(b);
	}

	public static boolean hasSound()
	{
		return sound;
	}

	// a tone of ms, to hear the sound that was switched on
	public static void beep(int ms)
	{
		if (sound)
			tone(76, ms);
	}

	public static void tone(int note, int ms)
	{
		try
		{
			Manager.playTone(note, ms, 80);
		}
		catch (Exception e)
		{
			// no tone on this phone
		}
	}

	private static void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The store keeps a single record, with id 1, which is the first id in a new store.
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				// A shorter record leaves the later flags at their defaults, and extra bytes are
				// ignored.
				for (int i = 0; i < data.length && i < menuFlags.length; ++i)
					menuFlags[i] = data[i] != 0;
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// the defaults stay
		}
		// Sound is applied even when loading failed, using the default flag.
		setSound(menuFlags[3]);
	}

	// applies the settings and keeps them for the next start
	public static void refresh()
	{
		setSound(menuFlags[3]);
		byte[] data = new byte[menuFlags.length];
		for (int i = 0; i < data.length; ++i)
			data[i] = (byte) (menuFlags[i] ? 1 : 0);
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The single record is overwritten instead of a new one being added.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// kept for this run only
		}
	}
}
