import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start shows the loading gauge, then the main menu of an unregistered or registered user. */
public class StartTest {
	@Test
	public void startShowsTheMenuOfTheUserAndCalibratesOnce() throws Exception {
		Mutoview m = Phone.start();
		assertEquals("All Done", m.loadingScreen.getLabel());
		assertEquals("Search Stuff, My Stuff, RSS, Register Account, Mutoview Surf, About", rows(m.mainList));
		// first run: no "cali" store, so the device info is collected for the next request
		assertEquals("111111100000", m.deviceInfo.infoMap.get("_classes_binary"));
		assertEquals("Mutoview", m.deviceInfo.infoMap.get("_from"));

		RecordStore rs = RecordStore.openRecordStore("usrpwd", true);
		byte[] user = "ann\036secret".getBytes();
		rs.addRecord(user, 0, user.length);
		rs.closeRecordStore();
		DeviceInfo.writeDoneRecord();
		m = Phone.start();
		assertEquals("Search Stuff, My Stuff, Record Stuff, RSS, Messages, Options, Mutoview Surf, About",
				rows(m.mainList));
		assertEquals(null, m.deviceInfo.infoMap);
		Phone.command("Exit");
		for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == m; i++) {
			Thread.sleep(50);
		}
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != m);
	}

	static String rows(List list) {
		String s = "";
		for (int i = 0; i < list.size(); i++) {
			s = s + (i == 0 ? "" : ", ") + list.getString(i);
		}
		return s;
	}
}
