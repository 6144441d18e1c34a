import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import pcsync.PcSync;

/** Auto-Sync and the relay with the PC stand-in on the bluecove emulator; feed logos. */
public class BluetoothTest {
	static final String JAZZ = "http://www.feedhub.example:20009/feeds/jazz-hour.xml";

	@Test
	public void autoSyncFillsMyStuffAndTheLogoCacheThenTheRelayCarriesRequests() throws Exception {
		// the phone's threads use this thread's device; the PC gets a device of its own
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		PcSync pc = new PcSync(new File("stubs/pc"));
		EmulatorTestsHelper.runNewEmulatorStack(pc);
		Mutoview m = Phone.startAs("ann", "pw1");
		Phone.select("RSS");
		RssTest.addFeed(JAZZ);
		Phone.waitFor("Feed Added");
		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		Phone.command("Auto-Sync");
		List pods = (List) Phone.waitFor("Select Pods");
		pods.setSelectedFlags(new boolean[] { true });
		Phone.command("Select");
		Form done = (Form) Phone.waitFor("All Done!");
		assertEquals("\n#1 not found\n", RssTest.text(done, 0));
		assertEquals(2, SearchTest.records("store00meta"));
		assertTrue(MyStuffTest.get("store00meta", 1).startsWith("http://www.media.example:20009/media/swing-street.mp3>" + JAZZ + " "));
		assertEquals(JAZZ + " 1", MyStuffTest.get("logocacheindex", 1));

		// the link stays as the relay: the feed comes through the PC
		Phone.command("Back");
		Phone.waitFor("Mutoview");
		Phone.select("RSS");
		Phone.select("Jazz Hour");
		assertEquals(3, ((List) Phone.waitFor("Jazz Hour")).size());
		assertTrue(pc.log.toString(), pc.log.contains("GET " + JAZZ + ": 200"));

		// OTA drops the link; Bluetooth makes a new one, which carries a search result's stream
		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		Phone.command("Back");
		relink(m);
		SearchTest.search("audio/mpeg", "late");
		Phone.select("Late Set");
		SearchTest.waitForStatus("Press 8 to save");
		assertTrue(pc.log.toString(), pc.log.contains("GET http://www.media.example:20009/media/late-set.mp3: 200"));
		Phone.key(Canvas.KEY_NUM0);

		// the relay carries the add-feed service's request, not the feed itself
		Phone.waitFor("audio/mpeg for");
		Phone.command("Back");
		Phone.waitFor("Choose Type");
		Phone.command("Back");
		relink(m);
		Phone.select("RSS");
		RssTest.addFeed(RssTest.FEEDS + "town-news.xml");
		assertEquals("Town News has been added", RssTest.text(Phone.waitFor("Feed Added"), 0));
		Phone.command("Back");
		assertEquals("Town News, Jazz Hour", StartTest.rows((List) Phone.waitFor("Subscriptions")));
	}

	/** OTA drops the link, and Bluetooth makes a new one. */
	static void relink(Mutoview m) throws Exception {
		Phone.select("Options");
		Phone.select("System");
		Phone.select("OTA");
		Phone.waitFor("Options");
		assertEquals(null, m.bluetooth);
		Phone.command("Back");
		Phone.select("Options");
		Phone.select("System");
		Phone.select("Bluetooth");
		Phone.waitFor("All Done!");
		Phone.command("Back");
	}

	@Test
	public void aFeedItemsPlayerShowsTheFeedLogoFetchedOnce() throws Exception {
		Phone.server();
		Phone.start();
		MyStuffTest.download("swing");
		for (int i = 0; i < 2; i++) {
			Phone.select("My Stuff");
			Phone.select("Swing Street");
			PlayerCanvas player = SearchTest.waitForStatus("Stopped");
			assertEquals(40, player.overlay.getWidth());
			assertEquals(1, SearchTest.records("logocache"));
			Phone.key(Canvas.KEY_NUM0);
			Phone.waitFor("My Stuff");
			Phone.command("Back");
		}
	}
}
