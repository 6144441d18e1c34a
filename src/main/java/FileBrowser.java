/*
 * Lets the user browse the device's file-system roots and folders in an LCDUI list and pick a
 * media file to import. run shows the roots. Each Select records the chosen URL in history and
 * opens it through openPath. openPath lists a directory; for a file, it checks stored metadata for
 * a duplicate and otherwise fills pendingFile and starts a MyStuffAddTask. Back pops history,
 * falls back to the roots list, and from the roots returns to the midlet's main list. One
 * FileConnection is kept at a time and is closed before each new open and before an import starts.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class FileBrowser extends Thread implements CommandListener
{
    public List list;
    public Mutoview midlet;
    /**
     * Maps each displayed entry name to its full URL. It is rebuilt with the list on every
     * showRoots and openPath, so Select only resolves names on the current screen.
     */
    public Hashtable pathMap;
    public Command backCommand = new Command("Back", Command.CANCEL, 1);
    public Command selectCommand = new Command("Select", Command.OK, 1);
    public Command addCommand = new Command("Add", Command.OK, 1);
    /**
     * Stack of URLs opened by Select: the top is the current entry and the one below it is where
     * Back goes.
     */
    public Vector history = new Vector();
    /**
     * "root" while the roots list is shown and "notroot" after openPath; Back uses it to decide
     * whether to leave the browser.
     */
    public String location = "";
    public FileConnection connection = null;
    public MediaItem pendingFile = null;
    public MyStuffAddTask importer = null;
    public String currentPath = null;

    public FileBrowser(Mutoview midlet)
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        showRoots();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == selectCommand)
        {
            String sel = list.getString(list.getSelectedIndex());
            // The URL is pushed before opening, so a file selection, which imports rather than
            // lists, also becomes the top of history.
            history.addElement(pathMap.get(sel) + "");
            openPath(pathMap.get(sel) + "", true);
        }
        else if(command == backCommand)
        {
            if(location.equals("root"))
            {
                try
                {
                    connection.close();
                }
                catch(Exception e)
                {}
                Display.getDisplay(midlet).setCurrent(midlet.mainList);
            }
            else if(history.size() > 0)
            {
                try
                {
                    // Reopens the previous entry with backstop false so it is listed without the
                    // directory check. With a single entry the index is -1 and elementAt throws,
                    // landing in the catch below.
                    openPath((String) history.elementAt(history.size() - 2), false);
                    history.removeElementAt(history.size() - 1);
                }
                catch(Exception e)
                {
                    // Back from a root: the roots list starts a new history
                    history.removeAllElements();
                    showRoots();
                }
            }
            else
            {
            	// Not at the roots and with no history, only the connection is closed and the
            	// current screen stays.
            	try { connection.close(); } catch(Exception e) {}
            }
        }
        else if(command == addCommand)
        {
        	startImport();
        }
    }
    
    private void startImport()
    {
    	// The browsing connection is closed before the import task runs.
    	try { connection.close(); } catch(Exception e) {}
        importer = new MyStuffAddTask(this);
        importer.start();
    }

    private void showRoots()
    {
        location = "root";
        list = new List("Directory", Choice.IMPLICIT);
        pathMap = new Hashtable();
        try
        {
        	Enumeration rootList = FileSystemRegistry.listRoots();
            for(; rootList.hasMoreElements();)
            {
            	String rootName = (String)rootList.nextElement();
                list.append(rootName, null);
                pathMap.put(rootName, "file:///" + rootName);
            }
            if(pathMap.size() == 0)
                list.setTitle("No roots found");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Form form = new Form("ExpError");
            form.append(ex + "");
            form.addCommand(backCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
        }
        list.addCommand(backCommand);
        list.setSelectCommand(selectCommand);
        list.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(list);
    }

    public final void openPath(String path, boolean backstop)
    {
        location = "notroot";
        list = new List(path, Choice.IMPLICIT);
        pathMap = new Hashtable();
        try
        {
            try
            {
                connection.close();
            }
            catch(Exception e)
            {}
            connection = (FileConnection)Connector.open(path, Connector.READ);
            // backstop false forces the listing branch without checking isDirectory.
            if(connection.isDirectory() || !backstop)
            {
   	 	    	Enumeration enumeration = connection.list("*", true);
        	    for(; enumeration.hasMoreElements();)   {
        	    	String fName = (String)enumeration.nextElement();
        	    	if(fName.indexOf("/") == -1 && Mutoview.isSupportedFile(fName))  {
            	   		list.append(fName, null);
        	    		pathMap.put(fName, path + fName);
        	    	} else if (fName.indexOf("/") != -1)  {
       	        		list.append(fName, null);
       	        		pathMap.put(fName, path + fName);
        	    	}
    	        }
                list.addCommand(backCommand);
                list.setSelectCommand(selectCommand);
                list.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(list);
                currentPath = path; 
            }
            else {
            	if(isStored(connection.getURL()))  {
            		Alert ale = new Alert("Error");
            		ale.setString("You've already stored this file!");
            		ale.setTimeout(Alert.FOREVER);
            		ale.addCommand(backCommand);
            		ale.setCommandListener(this);
            		Display.getDisplay(midlet).setCurrent(ale);
            	}
            	else {
           			// With no dot, lastIndexOf gives -1, so the whole name is used; "Song.MP3"
           			// yields "mp3".
           			String extension = connection.getName().substring(connection.getName().lastIndexOf('.') + 1, connection.getName().length());
        	    	extension = extension.toLowerCase();
        	    	// An unknown extension makes get return null, and the concatenation turns that
        	    	// into the string "null".
        	    	String mimeType = Mutoview.formatTypes.get(extension) + "";
        	    	// this is a call to our import stack...
            		pendingFile = new MediaItem(connection.getURL(), connection.getName(), connection.fileSize() + "", connection.getURL(), mimeType, "none");
            		startImport();
            	}
            }            	
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Form form = new Form("ExpError");
            form.append(ex + "");
            form.addCommand(backCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
        }
    }
    
    /**
     * Scans store00meta for a record whose stored file URL equals fileURL; records that fail to
     * parse are skipped by the inner catch.
     */
    private static boolean isStored(String fileURL)  {
        RecordStore myStuff = null;
        RecordEnumeration itemRecords = null;
		boolean existsAlready = false;
        try {
        	myStuff = RecordStore.openRecordStore("store00meta", true);
            itemRecords = myStuff.enumerateRecords(null, null, false);
            for(int i = 0; i < itemRecords.numRecords(); i++) {
                try {
                    int recordToRead = itemRecords.nextRecordId();
					byte[] metaDataBytes = myStuff.getRecord(recordToRead);
					String metaData = new String(metaDataBytes);
					if(metaData.startsWith("fileurl")) {
						metaData = metaData.substring(metaData.indexOf((char)29) + 1, metaData.indexOf((char)30));
						String rstr = metaData.substring(metaData.indexOf("-") + 1, metaData.length());
						if (rstr.equals(fileURL)) existsAlready = true;
					}
                }
                catch(Exception ex) {}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleanup runs even after a failure; a null handle just throws into the empty catch.
        try { itemRecords.destroy(); } catch (Exception ex) { }
        try { myStuff.closeRecordStore(); } catch (Exception ex) { }
        return existsAlready;
    }
    
}
