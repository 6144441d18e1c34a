/* Stand-in for the phone's address book (JSR-75 PIM is not served): its failure. */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
