/* Stand-in for the phone's address book (JSR-75 PIM is not served): one contact. */
package javax.microedition.pim;

public interface Contact {
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NICKNAME = 107;
	int TEL = 115;

	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);
}
