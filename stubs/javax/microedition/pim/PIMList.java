/* Stand-in for the phone's address book (JSR-75 PIM is not served): a list of items. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	String getFieldLabel(int field);

	String getAttributeLabel(int attribute);

	void close() throws PIMException;
}
