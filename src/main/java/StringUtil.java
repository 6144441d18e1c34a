/**
 * Text helpers for feed XML: entity decoding, tag stripping (CDATA sections keep their text) and
 * both together for a slice that still starts with its opening tag.
 */
public final class StringUtil {
	private static final String[] NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp" };
	private static final String CHARS = "&<>\"' ";

	/** Replaces named entities and numeric ones (&#39; &#x27;); an unknown entity stays. */
	public static String decodeEntities(String s) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = s.indexOf(';', i);
			if (c != '&' || end == -1 || end - i > 10) {
				b.append(c);
				i++;
				continue;
			}
			String name = s.substring(i + 1, end);
			int ch = -1;
			try {
				if (name.startsWith("#x") || name.startsWith("#X")) {
					ch = Integer.parseInt(name.substring(2), 16);
				} else if (name.startsWith("#")) {
					ch = Integer.parseInt(name.substring(1));
				}
			} catch (NumberFormatException e) {
			}
			for (int n = 0; n < NAMES.length; n++) {
				if (NAMES[n].equals(name)) {
					ch = CHARS.charAt(n);
				}
			}
			if (ch == -1) {
				b.append(c);
				i++;
			} else {
				b.append((char) ch);
				i = end + 1;
			}
		}
		return b.toString();
	}

	/** Drops every tag; the text inside a CDATA section is kept. */
	public static String stripTags(String s) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			if (s.startsWith("<![CDATA[", i)) {
				int end = s.indexOf("]]>", i);
				if (end == -1) {
					end = s.length();
				}
				b.append(s.substring(i + 9, end));
				i = end + 3;
			} else if (s.charAt(i) == '<') {
				int end = s.indexOf('>', i);
				if (end == -1) {
					break;
				}
				i = end + 1;
			} else {
				b.append(s.charAt(i++));
			}
		}
		return b.toString().trim();
	}

	/** The plain text of a slice such as "<link>http://a?x=1&amp;y=2". */
	public static String cleanText(String s) {
		return decodeEntities(stripTags(s)).trim();
	}
}
