import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Record Stuff on the camera stand-in: a clip and a photo saved, one uploaded, one discarded. */
public class RecordTest {
	@Test
	public void aClipAndAPhotoAreSavedWithTitleAndDescription() throws Exception {
		Phone.startAs("ann", "pw1");
		record("video/3gpp", "My clip", "A short clip");
		Phone.command("Send to Pad");
		Form result = (Form) Phone.waitFor("Result", Phone.current());
		assertTrue(((StringItem) result.get(0)).getText().startsWith("My clip ("));
		Phone.command("OK");

		record("Photo jpeg", "Sunny", "A photo");
		Phone.command("Exit");
		Phone.select("My Stuff");
		Phone.waitFor("My Stuff");
		String clip = MyStuffTest.get("store00meta", 1);
		String photo = MyStuffTest.get("store00meta", 2);
		assertTrue(clip, clip.startsWith("http://www.media.example:20009/uploads/ann-0.3gp>noorig "));
		assertTrue(clip, clip.indexOf("<norotate*My clip\034video/3gpp~video/3gpp\035") != -1);
		assertTrue(clip, clip.indexOf("\0379\002-1\003A short clip\004320x240") != -1);
		assertTrue(photo, photo.startsWith("nourl>noorig "));
		assertTrue(photo, photo.indexOf("<90*Sunny\034image~image/jpeg\035") != -1);
		assertTrue(photo, photo.indexOf("\0371\002P\003A photo\004") != -1);
		int row = Integer.parseInt(photo.substring(photo.indexOf('\035') + 1, photo.indexOf('-', photo.indexOf('\035'))));
		RecordStore rs = RecordStore.openRecordStore("store00", true);
		byte[] jpeg = rs.getRecord(row);
		assertEquals(0xD8FF, (jpeg[1] & 0xFF) << 8 | jpeg[0] & 0xFF);
	}

	@Test
	public void aDiscardedRecordingLeavesNoRows() throws Exception {
		Mutoview m = Phone.startAs("ann", "pw1");
		int rows = SearchTest.records("store00");
		Phone.select("Record Stuff");
		Phone.select("Mic audio/amr");
		stop();
		assertTrue(SearchTest.records("store00") > rows);
		Phone.command("Retake");
		Phone.waitFor("Mutoview");
		assertEquals(rows, SearchTest.records("store00"));
		assertEquals(null, m.recorder);
	}

	static void record(String type, String title, String description) throws Exception {
		Phone.select("Record Stuff");
		Phone.select(type);
		stop();
		Phone.type("Title", title);
		Phone.command("Save");
		if (type.startsWith("Photo")) {
			Phone.select("90 deg");
		}
		Phone.type("Description", description);
		Phone.command("Submit");
		Phone.waitFor("Result");
	}

	/** Lets the camera run a moment, then stops it. */
	static void stop() throws Exception {
		Thread.sleep(500);
		Phone.command("Stop");
		Phone.waitFor("Set a Title");
	}
}
