import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Options: Tell a Friend by SMS with the address book, and Import Media from the file system. */
public class OptionsTest {
	@Test
	public void smsGoesToATypedNumberOrToContactsWithAMobile() throws Exception {
		File outbox = File.createTempFile("outbox", ".txt");
		System.setProperty("sms.outbox", outbox.getPath());
		Phone.startAs("ann", "pw1");
		tellAFriend("12");
		assertEquals("java.io.IOException: Not a phone number: 12", RssTest.text(Phone.waitFor("SMS Error"), 0));
		Phone.command("Back");
		tellAFriend("07700900123");
		assertEquals("Your message has been sent to 07700900123!", RssTest.text(Phone.waitFor("SMS Sent"), 0));

		Phone.command("Back");
		Phone.select("Options");
		Phone.select("Tell a Friend!");
		Phone.command("From Phone");
		List contacts = (List) Phone.waitFor("Contacts");
		for (int i = 0; i < 100 && contacts.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("Alice Brown:07700900001, Erin Ford:07700900003", StartTest.rows(contacts));
		contacts.setSelectedFlags(new boolean[] { true, true });
		Phone.command("OK");
		Phone.waitFor("Tell a Friend!");
		Phone.command("Send SMS");
		Phone.waitFor("SMS Sent");
		assertEquals("07700900123: Get Mutoview for your phone!\n07700900001: Get Mutoview for your phone!\n"
				+ "07700900003: Get Mutoview for your phone!\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
	}

	@Test
	public void importedFilesShowInMyStuffAndPlayOnceOnly() throws Exception {
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
		new File(root, "music").mkdirs();
		new File(root, "pics").mkdirs();
		Files.copy(Paths.get("stubs/www/media/late-set.mp3"), new File(root, "music/evening.mp3").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("stubs/www/images/band.png"), new File(root, "pics/beach.png").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Phone.startAs("ann", "pw1");
		MyStuffTest.empty();
		browse("music/");
		importFile("evening.mp3", "Evening song");
		Phone.command("Done");
		// 0 on the preview cancels back to the folder's list, where a file can be picked again
		browse("pics/");
		Phone.select("beach.png");
		SearchTest.waitForStatus("0=Cancel 8=Save");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("file:///root1/pics/");
		importFile("beach.png", "Beach");
		Phone.command("Done");
		assertTrue(MyStuffTest.get("store00meta", 1).indexOf("*Evening song\034audio/mpeg~notused\035FC-file:///root1/music/evening.mp3\03616010\037") != -1);
		assertTrue(MyStuffTest.get("store00meta", 2).indexOf("*Beach\034image/png~notused\035FC-file:///root1/pics/beach.png\036") != -1);

		browse("music/");
		Phone.select("evening.mp3");
		assertEquals("You've already stored this file!", Phone.waitForAlert());
		Phone.command("Back");
		Phone.waitFor("file:///root1/music/");
		Phone.command("Back");
		Phone.command("Back");
		Phone.command("Back");
		// Back from a root shows the roots each time
		Phone.select("Options");
		Phone.select("Import Media");
		for (int i = 0; i < 2; i++) {
			Phone.select("root1/");
			Phone.waitFor("file:///root1/");
			Phone.command("Back");
			Phone.waitFor("Directory");
		}
		Phone.command("Back");
		Phone.select("My Stuff");
		Phone.select("Evening song");
		SearchTest.waitForStatus("Stopped");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("My Stuff");
	}

	static void tellAFriend(String number) throws Exception {
		Phone.select("Options");
		Phone.select("Tell a Friend!");
		Phone.type("Phone No.", number);
		Phone.command("Send SMS");
	}

	static void browse(String folder) throws Exception {
		Phone.select("Options");
		Phone.select("Import Media");
		Phone.select("root1/");
		Phone.select(folder);
	}

	static void importFile(String file, String title) throws Exception {
		Phone.select(file);
		SearchTest.waitForStatus("0=Cancel 8=Save");
		Phone.key(Canvas.KEY_NUM8);
		Phone.type("Title", title);
		Phone.command("Select");
		Phone.type("Description", "From my phone");
		Phone.command("Add");
		Phone.waitFor("Added");
	}
}
