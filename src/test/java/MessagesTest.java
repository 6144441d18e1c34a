import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Messages fetched, read, answered and sent with media, through the stub server. */
public class MessagesTest {
	static final String SERV = "http://www.server.example:20009/servlet/Serv?type=sendtousers";
	static final String INBOX = "http://www.messages.example:20009/servlet/MiniMessageServ?type=getmessages";

	@Test
	public void messagesAreReadPlayedAnsweredAndSentWithMedia() throws Exception {
		Phone.server();
		Phone.post("http://www.service.example:20009/servlet/MiniServ?type=register", "usr=bob&pwd=pw2");
		Mutoview m = Phone.startAs("ann", "pw1");
		Phone.post(SERV, "usr=bob&pwd=pw2&users=ann&title=Hello&desc=Listen&myunique=7&mime=audio/mpeg"
				+ "&mediaurl=http://www.media.example:20009/media/late-set.mp3"
				+ "&xmlpage=http://www.feedhub.example:20009/feeds/jazz-hour.xml");
		Phone.select("Messages");
		List inbox = (List) Phone.waitFor("My Messages");
		assertEquals("Hello", inbox.getString(0));
		assertTrue(inbox.getImage(0) == m.unreadIcon);
		Phone.select("Hello");
		Form message = (Form) Phone.waitFor("Hello");
		assertEquals("bob", ((StringItem) message.get(0)).getText());
		assertEquals("Listen", ((StringItem) message.get(2)).getText());
		Phone.command("Download");
		SearchTest.waitForStatus("Saved. Press 0 to exit");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("Hello");
		String record = MyStuffTest.get("store00meta", 1);
		assertTrue(record, record.startsWith("http://www.media.example:20009/media/late-set.mp3>"));
		Phone.command("Add Feed");
		assertEquals("Jazz Hour has been added", RssTest.text(Phone.waitFor("Feed Added"), 0));

		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		Phone.command("Back");
		Phone.select("Messages");
		Phone.waitFor("My Messages");
		Phone.select("Hello");
		Phone.command("Reply");
		Phone.select("Plain Message");
		assertEquals("Re: Hello", ((javax.microedition.lcdui.TextField) ((Form) Phone.waitFor("Add a Title")).get(0)).getString());
		Phone.command("OK");
		Phone.type("Enter Message", "Thanks");
		Phone.command("OK");
		Phone.waitFor("Send to User(s)");
		Phone.command("Send");
		assertEquals("Sent to bob", ((List) Phone.waitFor("Results")).getString(0));
		Phone.command("Back");
		Phone.waitFor("Mutoview");
		assertEquals("1", "" + MyStuffTest.get("usrmessages", 1).charAt(5));

		Phone.command("Send");
		Phone.select("Media Message");
		Phone.select("Hello");
		Phone.type("Title", "My");
		Phone.command("OK");
		assertEquals("Please enter a full title", Phone.waitForAlert());
		Phone.command("OK");
		Phone.waitFor("Add a Title");
		Phone.type("Title", "My tune");
		Phone.command("OK");
		Phone.type("Enter Message", "Hear it");
		Phone.command("OK");
		Phone.waitFor("Send to User(s)");
		Phone.command("From List");
		List friends = (List) Phone.waitFor("Friends List");
		assertEquals("bob", StartTest.rows(friends));
		friends.setSelectedFlags(new boolean[] { true });
		Phone.command("Select Users");
		Phone.waitFor("Send to User(s)", friends);
		Phone.command("Send");
		Phone.waitFor("Results");
		String sent = Phone.post(INBOX, "usr=bob&pwd=pw2&got=");
		assertTrue(sent, sent.indexOf("title\037Re: Hello\036from\037ann") != -1);
		assertTrue(sent, sent.indexOf("title\037My tune\036from\037ann") != -1);
		assertTrue(sent, sent.indexOf("desc\037Hear it\036myunique\0377\036mediaurl\037http://www.media.example:20009/media/late-set.mp3") != -1);
	}

	@Test
	public void aRefusedLoginShowsTheServersError() throws Exception {
		Phone.server();
		Phone.post("http://www.service.example:20009/servlet/MiniServ?type=register", "usr=zoe&pwd=pw3");
		Phone.startAs("zoe", "wrong");
		Phone.select("Messages");
		assertEquals("Please register, or check your user name and password", RssTest.text(Phone.waitFor("Error"), 0));
		Phone.command("Back");
		Phone.waitFor("Mutoview");
	}
}
