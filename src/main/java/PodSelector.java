import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Builds and shows a multi-select list of feeds. run() reads the record stores on this thread
 * before the list is handed to the display.
 */
public final class PodSelector extends Thread implements CommandListener
{
	public Command backCommand = new Command("Back", Command.BACK, 0);
	public Command selectCommand = new Command("Select", Command.OK, 1);
	public List podList = new List("Select Pods", List.MULTIPLE);
	public Hashtable podsByTitle = null;
	public Mutoview view = null;

	public PodSelector(Mutoview view)
	{
		this.view = view;
	}

	public final void run()
	{
		loadPodList(podList);
		podList.addCommand(backCommand);
		podList.addCommand(selectCommand);
		podList.setCommandListener(this);
		Display.getDisplay(view).setCurrent(podList);
	}

	/**
	 * Loads the feed RMS store into the specified list, and puts the Vector
	 * returned by findRecords for each feed ID into the podsByTitle
	 * hashtable, keyed by the title of the feed.
	 */
	private void loadPodList(List list)
	{
		RecordStore store = null;
		RecordEnumeration enumeration = null;

		podsByTitle = new Hashtable();
		try
		{
			// Records here have the form "<feedId> <title>". The id is the text before the first
			// space and the title is everything after it. A record with no space throws in
			// substring and is skipped by the inner catch.
			store = RecordStore.openRecordStore("rss", true);
			enumeration = store.enumerateRecords(null, null, false);
			// The loop count is fixed from numRecords at the start. With no comparator the order
			// of nextRecordId is undefined, so list order is not guaranteed.
			for (int i = 0; i < enumeration.numRecords(); i++)
			{
				try
				{
					int nextId = enumeration.nextRecordId();
					byte[] record = store.getRecord(nextId);
					String recordString = new String(record);
					String feedId = recordString.substring(0, recordString.indexOf(" "));
					String recordTitle = recordString.substring(recordString.indexOf(" ") + 1, recordString.length());
					// The list row and its map entry are added together, so every listed title has
					// a Vector. Two records with the same title give two rows that both map to the
					// last Vector stored.
					list.append(recordTitle, null);

					// map the feed title to a list of all the records in the
					// main feed store with that feed ID
					podsByTitle.put(recordTitle, findRecords(feedId));
				}
				catch (Exception e) { }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Either may still be null if opening the store failed; the catch absorbs that.
		try { enumeration.destroy(); } catch (Exception e) { }
		try { store.closeRecordStore(); } catch (Exception e) { }
	}

	/**
	 * Returns a Vector whose first value is the id, and whose subsequent
	 * values are all the record IDs in the feed datastore whose feedId is
	 * the specified id.
	 */
	private static Vector findRecords(String id)
	{
		System.out.println("<" + id + ">"); // TEST
		RecordStore feedStore = null;
		RecordEnumeration enumeration = null;
		Vector ids = new Vector();
		// Element 0 is always the feed id, so a feed with no matching records still yields a
		// one-element Vector.
		ids.addElement(id);

		try
		{
			feedStore = RecordStore.openRecordStore("store00meta", true);
			enumeration = feedStore.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
			{
				try
				{
					int nextId = enumeration.nextRecordId();
					byte[] record = feedStore.getRecord(nextId);
					String recordText = new String(record);
					// Records are read as "<recordId>><feedId> ...". For example, "12>7 x" gives
					// recordId "12" and feed id "7". A record lacking '>' or a space, or whose
					// first space comes before '>', throws and is skipped.
					String feedId = recordText.substring(recordText.indexOf(">") + 1, recordText.indexOf(" "));
					String recordId = recordText.substring(0, recordText.indexOf(">"));
					if (feedId.equals(id))
					{
						ids.addElement(recordId);
						System.out.println("\tADD [" + recordId + "]"); // TEST
					}
				}
				catch (Exception e) { }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try { enumeration.destroy(); } catch (Exception e) { }
		try { feedStore.closeRecordStore(); } catch (Exception e) { }
		return ids;
	}

	/**
	 * Listens to commands and fires the appropriate actions.
	 *
	 * @param cmd The command object that was selected
	 * @param display The display on which the command was selected
	 */
	public final void commandAction(Command cmd, Displayable display)
	{
		if (cmd == backCommand)
		{
			view.showMainMenu();
		}
		else if (cmd == selectCommand)
		{
			// Flag i matches list row i, and that row's title keys podsByTitle. webVector gets one
			// Vector per selected row, each starting with its feed id.
			boolean[] selected = new boolean[podList.size()];
			podList.getSelectedFlags(selected);
			Vector webVector = new Vector();
			for (int i = 0; i < selected.length; i++)
			{
				if (selected[i])
				{
					Vector podVector = (Vector)podsByTitle.get(podList.getString(i));
					webVector.addElement(podVector);
				}
			}
			// An empty selection still starts the server, with an empty Vector.
			view.bluetooth = new BluetoothSync(view, webVector);
			view.bluetooth.startServer();
		}
	}
}
