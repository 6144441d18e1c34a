import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** My Stuff lists, plays, uploads, deletes and formats the stored items. */
public class MyStuffTest {
	@Test
	public void storedItemsPlayUploadDeleteAndFormat() throws Exception {
		Phone.startAs("ann", "pw1");
		empty();
		download("late");
		Phone.select("My Stuff");
		Phone.select("Late Set");
		SearchTest.waitForStatus("Stopped");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("My Stuff");

		Phone.command("Send to Pad");
		Form result = (Form) Phone.waitFor("Result");
		assertEquals("Late Set - mp3 (16010 bytes) is on your pad: http://www.media.example:20009/pad/ann",
				((StringItem) result.get(0)).getText());
		String record = get("store00meta", 1);
		assertTrue(record, record.startsWith("http://www.media.example:20009/uploads/ann-0.mp3>"
				+ "http://www.feedhub.example:20009/feeds/jazz-hour.xml "));
		assertTrue(record, record.indexOf("\0379\002-1\003") != -1);
		assertTrue(Phone.post("http://www.media.example:20009/servlet/MiniMutoServ?type=s&mediatype=ALL&p=0",
				"q=late").indexOf("/uploads/ann-0.mp3") != -1);

		Phone.command("OK");
		Phone.select("My Stuff");
		Phone.command("Delete");
		Phone.waitFor("Deleted");
		assertEquals(0, SearchTest.records("store00meta"));
		assertEquals(0, SearchTest.records("store00"));

		Phone.command("Back");
		download("swing");
		Phone.select("My Stuff");
		Phone.command("Format");
		Phone.command("Yes, Format");
		Phone.waitFor("Formatted");
		Phone.command("OK");
		Phone.select("My Stuff");
		Form empty = (Form) Phone.waitFor("My Stuff");
		assertEquals("My Stuff is empty. Download or record something first.", ((StringItem) empty.get(0)).getText());
	}

	@Test
	public void theListReadsEachFieldOfTheMetaRecordAndDeleteDropsItsRows() throws Exception {
		Mutoview m = Phone.start();
		empty();
		add("store00", "x");
		add("store00", "y");
		add("store00", "z");
		add("store00meta", "nourl>noorig 1765_3<90*Beach\034image~image/jpeg\0352-3\0362\0371\002P\003Sunset\004320x240");
		add("store00meta", "http://m/a.mp3>http://f/feed.xml 99<norotate*Song\034audio/mpeg~notused\0351-1\0361\0370\002-1"
				+ "\003nodesc\004");
		Phone.select("My Stuff");
		List list = (List) Phone.waitFor("My Stuff");
		int row = list.getString(0).equals("Beach") ? 0 : 1;
		StoreEntry beach = (StoreEntry) m.storeEntries.get(row + "");
		StoreEntry song = (StoreEntry) m.storeEntries.get(1 - row + "");
		assertEquals("Song", list.getString(1 - row));
		list.setSelectedIndex(row, true);
		assertEquals(1, beach.id);
		assertEquals("image", beach.kind);
		assertEquals("Beach", beach.title);
		assertEquals("1765_3", beach.uniqueId);
		assertEquals("Sunset", beach.description);
		assertEquals("nourl", beach.mediaUrl);
		assertEquals("0", beach.origin);
		assertEquals("http://m/a.mp3", song.mediaUrl);
		assertEquals("http://f/feed.xml", song.origin);

		Phone.command("Delete");
		Phone.waitFor("Deleted");
		assertEquals(1, SearchTest.records("store00meta"));
		assertEquals("x", get("store00", 1));
		assertEquals(1, SearchTest.records("store00"));
	}

	static void download(String query) throws Exception {
		SearchTest.search("audio/mpeg", query);
		Phone.command("Download");
		SearchTest.waitForStatus("Saved. Press 0 to exit");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("audio/mpeg for");
		Phone.command("Back");
		Phone.waitFor("Choose Type");
		Phone.command("Back");
		Phone.waitFor("Mutoview");
	}

	/** Deletes My Stuff's stores, closing what the app left open. */
	static void empty() throws Exception {
		for (String name : new String[] { "store00", "store00meta" }) {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				while (true) {
					rs.closeRecordStore();
				}
			} catch (javax.microedition.rms.RecordStoreNotOpenException e) {
			}
			RecordStore.deleteRecordStore(name);
		}
	}

	static void add(String store, String record) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.addRecord(record.getBytes(), 0, record.length());
		rs.closeRecordStore();
	}

	static String get(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		String s = new String(rs.getRecord(id));
		rs.closeRecordStore();
		return s;
	}
}
