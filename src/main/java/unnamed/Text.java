package unnamed;

/**
 * A mutable text: the labels, messages and scratch buffers of the screens.
 */
public class Text
{
	private StringBuffer buffer = new StringBuffer();

	public Text()
	{
	}

	public Text(String s)
	{
		buffer.append(s);
	}

	public final void set(String s)
	{
		buffer.setLength(0);
		buffer.append(s);
	}

	public final Text append(Text t)
	{
		buffer.append(t.toString());
		return this;
	}

	// the text followed by the number
	public final Text formatNumber(int n)
	{
		buffer.append(n);
		return this;
	}

	// replaces {0}, {1}, ... with the args
	public final Text format(Text[] args)
	{
		String s = buffer.toString();
		// The source is copied first because the same buffer receives the result.
		buffer.setLength(0);
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			// Only single digits are placeholders, so "{10}" stays as written. A null arg removes
			// its placeholder.
			int k = i + 2 < s.length() ? s.charAt(i + 1) - '0' : -1;
			if (c == '{' && k >= 0 && k < args.length && s.charAt(i + 2) == '}')
			{
				Text arg = args[k];
				if (arg != null)
					buffer.append(arg.toString());
				i += 2;
			}
			else
				buffer.append(c);
		}
		return this;
	}

	public String toString()
	{
		return buffer.toString();
	}
}
