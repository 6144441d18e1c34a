import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Search Stuff against the stub server's MiniMutoServ, on the media engine stand-in. */
public class SearchTest {
	@Test
	public void searchPagesPlaysAndKeepsOnlyAFinishedDownload() throws Exception {
		Phone.server();
		Mutoview m = Phone.start();
		search("audio/mpeg", "e");
		List results = (List) Phone.waitFor("audio/mpeg for \"e\"");
		assertEquals(4, results.size());
		assertEquals("summer sale", results.getString(3));
		// the device info went with this first search
		assertEquals(null, m.deviceInfo.infoMap);
		assertTrue(DeviceInfo.canOpenStore());
		MediaItem item = (MediaItem) m.selector.items.get("1");
		assertEquals("http://www.media.example:20009/media/swing-street.mp3", item.url);
		assertEquals("Swing Street - mp3", item.title);
		assertEquals("20", item.length);
		assertEquals("audio/mpeg", item.mediaType);
		assertEquals("http://www.feedhub.example:20009/feeds/jazz-hour.xml", item.origin);
		MediaItem ad = (MediaItem) m.selector.items.get("3");
		assertEquals("http://www.media.example:20009/ads/summer-sale.mp3", ad.url);
		assertEquals("audio/mpeg", ad.mediaType);

		// played, not saved with 8: key 0 leaves no rows
		Phone.select("Swing Street");
		PlayerCanvas player = waitForStatus("Press 8 to save");
		assertTrue(records("store00") > 0);
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("audio/mpeg for \"e\"");
		assertEquals(0, records("store00"));
		assertEquals(0, records("store00meta"));

		results.setSelectedIndex(0, true);
		Phone.command("Download");
		waitForStatus("Saved. Press 0 to exit");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("audio/mpeg for \"e\"");
		assertEquals(2, records("store00"));
		RecordStore meta = RecordStore.openRecordStore("store00meta", true);
		String record = new String(meta.getRecord(1));
		meta.closeRecordStore();
		assertTrue(record, record.startsWith("http://www.media.example:20009/media/blue-moon-night.mp3>"
				+ "http://www.feedhub.example:20009/feeds/jazz-hour.xml "));
		assertTrue(record, record.indexOf("<norotate*Blue Moon Night - mp3\034audio/mpeg~notused\035") != -1);
		assertTrue(record, record.indexOf("\036152010\0370\002-1\003nodesc\004") != -1);

		Phone.command("Next");
		assertEquals(0, ((List) Phone.waitFor("audio/mpeg for \"e\"", results)).size());
	}

	@Test
	public void aSearchTheServerRefusesShowsItsMessage() throws Exception {
		Phone.server();
		Phone.start();
		search("video/3gpp", "");
		Form error = (Form) Phone.waitFor("Error");
		assertEquals("Please enter something to search for", ((StringItem) error.get(0)).getText());
		Phone.command("Back");
		Phone.waitFor("Choose Type");
	}

	static void search(String type, String query) throws Exception {
		Phone.select("Search Stuff");
		Phone.select(type);
		Phone.type("Search for", query);
		Phone.command("Search");
	}

	static PlayerCanvas waitForStatus(String status) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (Phone.current() instanceof PlayerCanvas && status.equals(((PlayerCanvas) Phone.current()).statusText)) {
				return (PlayerCanvas) Phone.current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no status " + status + ": " + Phone.describe(Phone.current()));
	}

	static int records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}
}
