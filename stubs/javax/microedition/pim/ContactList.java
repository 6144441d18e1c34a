/* Stand-in for the phone's address book (JSR-75 PIM is not served): the contacts. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
