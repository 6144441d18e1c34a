/* Stand-in for the phone's address book: a contact read from the contacts file. */
package javax.microedition.pim;

import java.util.Vector;

class FileContact implements Contact {
	private final String name;
	private final String email;
	private final Vector numbers = new Vector();
	private final Vector attributes = new Vector();

	FileContact(String name, String mobile, String home, String email) {
		this.name = name;
		this.email = email;
		if (mobile.length() > 0) {
			numbers.addElement(mobile);
			attributes.addElement(Integer.valueOf(ATTR_MOBILE));
		}
		if (home.length() > 0) {
			numbers.addElement(home);
			attributes.addElement(Integer.valueOf(ATTR_HOME));
		}
	}

	/** The name, then the email if there is one, then the numbers. */
	public int[] getFields() {
		Vector fields = new Vector();
		fields.addElement(Integer.valueOf(FORMATTED_NAME));
		if (email.length() > 0) {
			fields.addElement(Integer.valueOf(EMAIL));
		}
		if (!numbers.isEmpty()) {
			fields.addElement(Integer.valueOf(TEL));
		}
		int[] ids = new int[fields.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) fields.elementAt(i)).intValue();
		}
		return ids;
	}

	public int countValues(int field) {
		return field == FORMATTED_NAME || field == EMAIL ? 1 : field == TEL ? numbers.size() : 0;
	}

	/** A number's kind; the name and the email have none. */
	public int getAttributes(int field, int index) {
		return field == TEL ? ((Integer) attributes.elementAt(index)).intValue() : 0;
	}

	public String getString(int field, int index) {
		return field == FORMATTED_NAME ? name : field == EMAIL ? email : (String) numbers.elementAt(index);
	}
}
