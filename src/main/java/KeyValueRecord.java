import java.util.Hashtable;

/**
 * Parses a string of key/value pairs, where pairs are separated by
 * record separators and keys from values by unit separators.
 */
public final class KeyValueRecord
{
	public boolean valid = true;
	public String status = "0";
	public Hashtable fields = null;
	public String source = null;

	public KeyValueRecord(String source)
	{
		this.source = source;
		fields = new Hashtable();
		parse(source);
	}

	private void parse(String recordString)
	{
		String nextPair = "";
		int i;
		// For example, "a\037b\036c\037d" gives {a=b, c=d}. A repeated key keeps the later value.
		for (i = 0; i < recordString.length(); i++)
		{
			char c = recordString.charAt(i);
			if (c == '\036') // record separator
			{
				String key = nextPair.substring(0, nextPair.indexOf("\037")); // unit separator
				String value = nextPair.substring(nextPair.indexOf("\037") + 1, nextPair.length());
				fields.put(key, value);
				nextPair = "";
			}
			else
			{
				nextPair += c;
			}
		}
		// The last pair has no trailing \036 and is stored here. An empty source, a trailing \036
		// or a pair without \037 leaves indexOf at -1, so substring throws out of the constructor.
		String key = nextPair.substring(0, nextPair.indexOf("\037")); // unit separator
		String value = nextPair.substring(nextPair.indexOf("\037") + 1, nextPair.length());
		fields.put(key, value);
	}						
}
