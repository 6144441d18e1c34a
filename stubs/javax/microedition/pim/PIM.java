/*
 * Stand-in for the phone's address book (JSR-75 PIM is not served). The contacts are read from a
 * plain file, named by the system property pim.contacts.file (default stubs/contacts.txt), one a
 * line: "name;mobile number;home number;email", where any but the name may be empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	public static PIM getInstance() {
		return new PIM();
	}

	public PIMList openPIMList(int listType, int mode) throws PIMException {
		String file = System.getProperty("pim.contacts.file", "stubs/contacts.txt");
		Vector contacts = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = (line + ";;;").split(";", -1);
				if (parts[0].trim().length() > 0) {
					contacts.addElement(new FileContact(parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim()));
				}
			}
			in.close();
		} catch (Exception e) {
			throw new PIMException("Contacts can't be read: " + e);
		}
		return new FileContactList(contacts);
	}
}
