/* Stand-in for the phone's address book: a contact read from the contacts file. */
package javax.microedition.pim;

import java.util.Vector;

class FileContact implements Contact {
	private final String name;
	private final Vector numbers = new Vector();
	private final Vector attributes = new Vector();

	FileContact(String name, String mobile, String home) {
		this.name = name;
		if (mobile.length() > 0) {
			numbers.addElement(mobile);
			attributes.addElement(Integer.valueOf(ATTR_MOBILE));
		}
		if (home.length() > 0) {
			numbers.addElement(home);
			attributes.addElement(Integer.valueOf(ATTR_HOME));
		}
	}

	public int[] getFields() {
		return numbers.isEmpty() ? new int[] { FORMATTED_NAME } : new int[] { FORMATTED_NAME, TEL };
	}

	public int countValues(int field) {
		return field == FORMATTED_NAME ? 1 : field == TEL ? numbers.size() : 0;
	}

	public int getAttributes(int field, int index) {
		return field == TEL ? ((Integer) attributes.elementAt(index)).intValue() : 0;
	}

	public String getString(int field, int index) {
		return field == FORMATTED_NAME ? name : (String) numbers.elementAt(index);
	}
}
