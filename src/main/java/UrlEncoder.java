/**
 * Encodes a string for a URL query or a form body: letters, digits and "-_.*" stay, a space
 * becomes "+", and every other character becomes the %XX escapes of its UTF-8 bytes.
 */
public final class UrlEncoder {
	private static final String HEX = "0123456789ABCDEF";

	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '*') {
				b.append((char) c);
			} else if (c == ' ') {
				b.append('+');
			} else {
				b.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
			}
		}
		return b.toString();
	}
}
