/*
 * Runs on its own thread to read the device address book through the PIM API and fill a
 * multiple-choice list with "name:number" entries for contacts that have both a name and a mobile
 * number. It then hands the checked numbers back to the midlet. run loads the list only when the
 * action is "IMPORT". The list is shown before loading starts and gets its OK and Back commands
 * only after loading succeeds. commandAction then reads the checked entries and passes their
 * numbers to the midlet.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/** This class is run as a separate thread that loads the contact book
 and lets the user select contacts from it **/

public final class ContactImporter extends Thread implements CommandListener {

    public Mutoview midlet;
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command backCommand = new Command("Back", Command.BACK, 0);
    public List contactList = null;
    public String action;
    /**
     * Replaced with a new Vector on every OK press, so earlier selections never carry over.
     */
    public Vector selectedNumbers = null;

    public ContactImporter(Mutoview m, String action) {
        midlet = m;
        this.action = action;
    }

    public final void run() {
        if (action.equals("IMPORT")) {
            loadContacts();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            selectedNumbers = new Vector();
            boolean[] selectedFlags = new boolean[contactList.size()];
            contactList.getSelectedFlags(selectedFlags);
            for (int i = 0; i < contactList.size(); i++) {
                if (selectedFlags[i] == true) {
                    String entry = contactList.getString(i);
                    // Keeps the text after the last colon, so "Ann:0712" yields "0712" even when
                    // the name itself contains colons.
                    selectedNumbers.addElement(entry.substring(entry.lastIndexOf(":") + 1, entry.length()));
                }
            }
            // An empty selection is reported as null, not as an empty Vector.
            if (selectedNumbers.size() > 0) {
                midlet.contactsSelected(selectedNumbers);
            } else {
                midlet.contactsSelected((Vector) null);
            }
        } else if (c == backCommand) {
            Display.getDisplay(midlet).setCurrent(midlet.recipientScreen);
        }
    }

    /** Loads the contact names and mobile numbers from the PIM subsystem **/
    private void loadContacts() {
        try {
            contactList = new List("Contacts", Choice.MULTIPLE);
            contactList.setFitPolicy(Choice.TEXT_WRAP_ON);

            // The list is visible while still empty, and entries appear as each contact is
            // appended.
            Display.getDisplay(midlet).setCurrent(contactList);
            PIM pim = null;
            ContactList cl = null;
            pim = PIM.getInstance();
            cl = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration contacts = cl.items();
            while (contacts.hasMoreElements()) {
                Contact c = (Contact) contacts.nextElement();
                int[] fields;
                String name = null;
                String mobileNumber = null;
                fields = c.getFields();
                // The label lets the inner loop leave both loops as soon as a name and a mobile
                // number have been found for this contact.
                theloop:
                for (int i = 0; i < fields.length; i++) {
                    try {
                        cl.getFieldLabel(fields[i]);
                    } catch (Exception e) {
                    }

                    for (int f = 0; f < c.countValues(fields[i]); f++) {
                        try {
                            try {
                                // If getAttributes throws, attribute stays 0, so the value is not
                                // taken as the mobile number.
                                int attribute = 0;
                                try {
                                    attribute = c.getAttributes(fields[i], f);
                                    cl.getAttributeLabel(attribute);
                                } catch (Exception e) {
                                }

                                // The attribute bits must equal ATTR_MOBILE exactly, not just
                                // include it.
                                if (attribute == Contact.ATTR_MOBILE) {
                                    mobileNumber = c.getString(fields[i], f);
                                    if (name != null) {
                                        break theloop;
                                    }
                                }

                                // A later matching name field overwrites an earlier one until a
                                // mobile number has also been seen.
                                if ((fields[i] == Contact.FORMATTED_NAME) || (fields[i] == Contact.NAME) || (fields[i] == 0) || (fields[i] == 1) || (fields[i] == 2) || (fields[i] == Contact.NICKNAME)) {
                                    name = c.getString(fields[i], f);
                                    if (mobileNumber != null) {
                                        break theloop;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // Contacts lacking either a name or a mobile number are left out of the list.
                if ((name != null) && (mobileNumber != null)) {
                    contactList.append(name + ":" + mobileNumber, null);
                }
            }

            cl.close();
            // Commands and the listener are attached only after loading finishes, so OK cannot run
            // against a half-filled list.
            contactList.addCommand(backCommand);
            contactList.addCommand(okCommand);
            contactList.setCommandListener(this);
        } catch (Exception ex) {
            // Any failure while opening or reading the contacts replaces the list with this form,
            // and its command is handled by the midlet.
            Form f2 = new Form("Error");
            f2.append("Couldn't access PIM.");
            f2.addCommand(midlet.pimErrorCommand);
            f2.setCommandListener(midlet);
            Display.getDisplay(midlet).setCurrent(f2);
        }
    }
}
