/* Stand-in for the phone's address book: the contacts read from the contacts file. */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

class FileContactList implements ContactList {
	private final Vector contacts;

	FileContactList(Vector contacts) {
		this.contacts = contacts;
	}

	public Enumeration items() {
		return contacts.elements();
	}

	public String getFieldLabel(int field) {
		return field == Contact.FORMATTED_NAME ? "Name" : "Tel";
	}

	public String getAttributeLabel(int attribute) {
		return attribute == Contact.ATTR_MOBILE ? "Mobile" : attribute == Contact.ATTR_HOME ? "Home" : "";
	}

	/** The file was read whole when the list was opened, so nothing is left to release. */
	public void close() {
	}
}
