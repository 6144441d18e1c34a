/**
 * Splits at the first record separator: key before, value after.
 */
public final class NamePair
{
	public String key = "";
	public String value = "";
	public NamePair(String s)
	{
		key = s.substring(0, s.indexOf("\036"));
		value = s.substring(s.indexOf("\036") + 1, s.length());
	}							
}
