import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** RSS subscriptions, episodes and articles from the stub server's feeds. */
public class RssTest {
	static final String FEEDS = "http://www.feedhub.example:20009/feeds/";

	@Test
	public void feedsAreAddedReadPlayedDownloadedAndDeleted() throws Exception {
		Phone.server();
		Phone.start();
		Phone.select("RSS");
		addFeed(FEEDS + "jazz-hour.xml");
		assertEquals("Jazz Hour has been added", text(Phone.waitFor("Feed Added"), 0));
		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		addFeed("http://www.media.example:20009/index.html");
		assertEquals("http://www.media.example:20009/index.html is not an RSS or Atom feed", text(Phone.waitFor("Error"), 0));
		Phone.command("Back");
		Phone.waitFor("Add Feed");
		Phone.command("Back");
		// each term starts at its own first page
		Phone.command("Search Feed");
		Phone.type("Enter a term", "jazz");
		Phone.command("Search");
		Phone.waitFor("Feeds for \"jazz\"");
		Phone.command("Back");
		Phone.type("Enter a term", "town");
		Phone.command("Search");
		Phone.waitFor("Feeds for \"town\"");
		Phone.select("Town News");
		Phone.waitFor("Feed Added");
		Phone.command("Back");
		assertEquals("Town News, Jazz Hour", StartTest.rows((List) Phone.waitFor("Subscriptions")));

		Phone.select("Jazz Hour");
		assertEquals("Late Set, Swing Street, Blue Moon Night", StartTest.rows((List) Phone.waitFor("Jazz Hour")));
		assertEquals(3, cached());
		Phone.select("Blue Moon Night");
		Form article = (Form) Phone.waitFor("Blue Moon Night");
		// the first picture is missing on the server: its place stays empty
		for (int i = 0; i < 200 && !(article.size() > 10 && article.get(8) instanceof ImageItem && article.get(9) instanceof ImageItem); i++) {
			Thread.sleep(50);
			article = (Form) Phone.current();
		}
		assertEquals("Mon, 07 Dec 2026 21:00:00 GMT", text(article, 0));
		assertEquals("A slow tune for a blue night & a full moon.", text(article, 1));
		assertEquals("http://www.media.example:20009/media/blue-moon-night.mp3", text(article, 3));
		assertEquals("audio/mpeg", text(article, 4));
		assertEquals(120, ((ImageItem) article.get(8)).getImage().getWidth());
		assertEquals(90, ((ImageItem) article.get(9)).getImage().getWidth());
		// the first choice plays the first picture that opened
		Phone.command("Play Pic");
		for (int i = 0; i < 200 && !(Phone.current() instanceof PlayerCanvas && ((PlayerCanvas) Phone.current()).frame != null); i++) {
			Thread.sleep(50);
		}
		assertEquals("Blue Moon Night #2", ((PlayerCanvas) Phone.current()).title);
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("Blue Moon Night");
		Phone.command("Play Item");
		// the player shows the feed's logo, cached once
		assertEquals(40, SearchTest.waitForStatus("Press 8 to save").overlay.getWidth());
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("Blue Moon Night");
		assertEquals(0, SearchTest.records("store00meta"));
		Phone.command("Download Item");
		SearchTest.waitForStatus("Saved. Press 0 to exit");
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitFor("Blue Moon Night");
		assertTrue(MyStuffTest.get("store00meta", 1).indexOf(">" + FEEDS + "jazz-hour.xml ") != -1);
		assertEquals(1, SearchTest.records("logocache"));

		// opened again, the feed's items come from the cache and are not stored twice
		Phone.command("Back");
		Phone.waitFor("Jazz Hour");
		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		Phone.select("Jazz Hour");
		assertEquals(3, ((List) Phone.waitFor("Jazz Hour")).size());
		assertEquals(3, cached());

		Phone.command("Back");
		Phone.waitFor("Subscriptions");
		Phone.select("Town News");
		Phone.select("Radio Play");
		Phone.command("Play Item");
		assertEquals("audio/ogg playback not supported", Phone.waitForAlert());

		Phone.command("OK");
		Phone.waitFor("Radio Play");
		Phone.command("Back");
		Phone.waitFor("Town News");
		Phone.command("Back");
		List subscriptions = (List) Phone.waitFor("Subscriptions");
		subscriptions.setSelectedIndex(0, true);
		Phone.command("Delete");
		Phone.waitFor("Confirm Delete");
		Phone.command("Delete");
		assertEquals("Jazz Hour", StartTest.rows((List) Phone.waitFor("Subscriptions", subscriptions)));
		assertEquals(3, cached());
	}

	@Test
	public void feedParserReadsRssAndAtomItems() {
		FeedParser rss = new FeedParser();
		rss.feedXml = "<item><title>T</title><link>http://a/?x=1&amp;y=2</link><description>&lt;p&gt;Hi&lt;/p&gt;"
				+ "&lt;img src=\"http://a/p.png\"&gt;</description><pubDate>Mon, 07 Dec 2026</pubDate>"
				+ "<enclosure url=\"http://a/e.mp3\" length=\"12\" type=\"audio/mpeg; charset=x\" /></item>";
		rss.parse();
		assertEquals("http://a/?x=1&y=2", rss.entries.get("link"));
		assertEquals("Hi", ((Vector) rss.entries.get("description")).elementAt(0));
		assertEquals("http://a/p.png", ((Vector) rss.entries.get("description")).elementAt(1));
		assertEquals("Mon, 07 Dec 2026", rss.entries.get("pubDate"));
		Hashtable enclosure = (Hashtable) rss.entries.get("enclosure");
		assertEquals("http://a/e.mp3", enclosure.get("url"));
		assertEquals("12", enclosure.get("length"));
		assertEquals("audio/mpeg", enclosure.get("type"));

		FeedParser atom = new FeedParser();
		atom.feedKind = 1;
		atom.feedXml = "<entry><title>A</title><link rel=\"alternate\" href=\"http://a/page\"/>"
				+ "<link rel=\"enclosure\" type=\"video/3gpp\" href=\"http://a/v.3gp\"/>"
				+ "<published>2026-12-10</published><summary type=\"html\">&lt;b&gt;News&lt;/b&gt;</summary></entry>";
		atom.parse();
		assertEquals("http://a/page", atom.entries.get("link"));
		assertEquals("http://a/v.3gp", ((Hashtable) atom.entries.get("enclosure")).get("href"));
		assertEquals("2026-12-10", atom.entries.get("pubDate"));
		assertEquals("News", ((Vector) atom.entries.get("summary")).elementAt(0));

		// a self-closing itunes:summary, a link without rel and content typed text/html
		rss.feedXml = "<item><itunes:summary/><pubDate>Tue, 08 Dec 2026</pubDate><enclosure url=\"http://a/f.mp3\" /></item>";
		rss.parse();
		assertEquals("Tue, 08 Dec 2026", rss.entries.get("pubDate"));
		assertEquals("http://a/f.mp3", ((Hashtable) rss.entries.get("enclosure")).get("url"));
		atom.feedXml = "<entry><link href=\"http://a/plain\"/><link rel=\"enclosure\" href=\"http://a/w.3gp\"/>"
				+ "<content type=\"text/html\">&lt;i&gt;Story&lt;/i&gt;</content></entry>";
		atom.parse();
		assertEquals("http://a/plain", atom.entries.get("link"));
		assertEquals("http://a/w.3gp", ((Hashtable) atom.entries.get("enclosure")).get("href"));
		assertEquals("Story", ((Vector) atom.entries.get("description")).elementAt(0));
	}

	static void addFeed(String url) throws Exception {
		Phone.command("Add Feed");
		Phone.type("Feed URL", url);
		Phone.command("OK");
	}

	static String text(javax.microedition.lcdui.Displayable form, int item) {
		return ((StringItem) ((Form) form).get(item)).getText();
	}

	/** The episodes cached in all rsscache stores. */
	static int cached() throws Exception {
		int n = 0;
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (stores[i].startsWith("rsscache")) {
				n += SearchTest.records(stores[i]);
			}
		}
		return n;
	}
}
