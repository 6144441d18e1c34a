import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// the friends list implementation, used to get friends, save
// friends and return the chosen friends to the MessageThread class
// which holds a reference to us
public final class FriendsListThread extends Thread
	implements CommandListener
{
	public Command selectUsersCommand = new Command("Select Users",Command.OK,1);
	public Command backCommand = new Command("Back",Command.BACK,0);

	public List friendsList=null;
	public String mode=null;
	public String selected=null;
	public Vector names=null;
	public Vector selectedNames=null;
	public MessageThread callback=null;
	public Mutoview mutoview=null;
	
	// instantiate with a reference to the main class, a string mode ADD
	// if we are adding, GET if we are getting friends. names is a vector
	// of selected names to add to friends. callback
	// is a reference to the MessageThread which called us to get friends
	public FriendsListThread(Mutoview mutoview,String mode, Vector names,MessageThread callback)
	{
		this.mutoview=mutoview;
		this.mode=mode;
		this.names=names;
		this.callback=callback;
	}
	// saveFriends or loadFriends based on the mode in the instantiator
	public final void run()
	{
		if (mode.equals("GET")) loadFriends();
		if (mode.equals("ADD")) saveFriends(names);
	}
	// back to parent or select users
	public final void commandAction(Command c, Displayable s) 
	{
		if (c==backCommand) 
		{
			Display.getDisplay(mutoview).setCurrent(mutoview.mainList);
			return;
		}else if (c==selectUsersCommand) {
			
			// get the chosen friends in a boolean array and send the
			// reply to the callback message thread, if any user are
			// selected
			boolean[] flags = new boolean[friendsList.size()];
			friendsList.getSelectedFlags(flags);
			selectedNames = new Vector();
			for(int index=0;index<friendsList.size();index++) {
				if(flags[index]) {
					String val=friendsList.getString(index);
					selectedNames.addElement(val.substring(val.indexOf(":")+1,val.length()));
				}
			}					
			if (selectedNames.size()>0) {
				callback.setRecipients(selectedNames);							
			}else {
				callback.setRecipients((Vector)null);
			}
		}
	}

	// load all the record in the friends store
	private void loadFriends()
	{
		RecordStore store=null;
		RecordEnumeration enumeration=null;
		
		friendsList = new List("Friends List",List.MULTIPLE);
		friendsList.setFitPolicy(Choice.TEXT_WRAP_ON);
		friendsList.addCommand(selectUsersCommand);
		friendsList.setCommandListener(this);
		Display.getDisplay(mutoview).setCurrent(friendsList);
		try {
			// display all the users and allow selection
	        store = RecordStore.openRecordStore("friendslist", true);
	        enumeration = store.enumerateRecords(null,null, false);
	        for (int x=0;x<enumeration.numRecords();x++) {
	        	try {
	        		byte[] recData = store.getRecord(enumeration.nextRecordId());
	        		String val=new String(recData);
	        		friendsList.append(val,null);
	        	}catch (Exception e){}
	        }
		}catch (Exception e){
			Form errorForm=new Form("Error");
			errorForm.append("There was an error getting friends list."+e);
			errorForm.addCommand(backCommand);
			errorForm.setCommandListener(this);
			Display.getDisplay(mutoview).setCurrent(errorForm);
		}
		try {
			enumeration.destroy();
		}catch (Exception exception) {}
		try {
			store.closeRecordStore();
		}catch (Exception exception) {}
	}

	// save the vector of string that is input into the method
	// ensure that all items are unique to the addressbook entry
	// and don't exist already.
	private static void saveFriends(Vector names)
	{
		RecordStore store=null;
		RecordEnumeration enumeration=null;
		Hashtable hashtable=new Hashtable();
		try {
	        store = RecordStore.openRecordStore("friendslist", true);
	        enumeration = store.enumerateRecords(null,null, false);
	        for (int x=0;x<enumeration.numRecords();x++) {
	        	try {
	        		byte[] recData = store.getRecord(enumeration.nextRecordId());
						hashtable.put(new String(recData),"o");
	        	}catch (Exception e){}
	        }
		}catch (Exception e){e.printStackTrace();}
	
		try {
			enumeration.destroy();
		}catch (Exception exception) {}
		try {
			store.closeRecordStore();
		}catch (Exception exception) {}
		try {
			// unique
			store = RecordStore.openRecordStore("friendslist", true);
			String e ="";
			for (int x=0;x<names.size();x++) {
				String name = names.elementAt(x).toString();
				if (hashtable.get(name)==null && name.length()>0) {
					byte[] byteArray = name.getBytes();
						store.addRecord(byteArray,0,byteArray.length);
						
					e+=name+" ";
					hashtable.put(name,"l");
				}
			}
		}catch (Exception exception) {
			exception.printStackTrace();
		}
		
		try {
			store.closeRecordStore();
		}catch (Exception exception) {}
	}
}
