import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. startApp shows the loading gauge while InitThread builds the lists and commands,
 * then the main menu. It is the command listener of the main menu and of the screens that the
 * worker threads hand back to it.
 */
public final class Mutoview extends MIDlet implements CommandListener, Runnable {
	/** file extension -> content type of the files that can be imported */
	public static Hashtable formatTypes = new Hashtable();
	/** capture label -> locator after "capture://", snapshot encoding, content type */
	public static Hashtable formatMap = new Hashtable(), formatCodes = new Hashtable(), mimeTypes = new Hashtable();
	public static int volumeLevel = 80;
	public static int lastSavedId = -1;
	public static Image backgroundImage, topBar, bottomBar;
	private static int stamp = 0;
	private static Hashtable events = new Hashtable();

	public Gauge loadingScreen;
	public List mainList, captureList, mediaTypeList, optionsList, rotateList, connectionList, entryList;
	public TextField usernameField, passwordField, phoneField, emailField, phoneNumberField, messageField, queryField;
	public Vector recipients = null;
	public Form recipientScreen, addFeedForm, registerForm;
	public DeviceInfo deviceInfo;
	public FeedLoader feedLoader;
	public FetchListThread selector;
	public VideoRecorder recorder;
	public BluetoothSync bluetooth;
	public MessageThread messageThread;
	public FileBrowser fileBrowser;
	public MimeTypeResolver mediaResolver;
	public Vector supportedMimeTypes;
	public Hashtable storeEntries = new Hashtable();
	/** the search page asked for */
	public int searchPage = 0;
	public int photoFrom = 0;
	public String screenSize, mobileFlag, mediaBase, rotation = "norotate";
	/** the parts of DeviceInfo's tie parameter */
	public String platform, locale, userName;

	public Command downloadCommand, backCommand, stopCommand, startCommand, listBackCommand, discardCommand,
			backAltCommand, chooseRotateCommand, captureSelectCommand, optionsSelectCommand, sendSmsCommand,
			nextStepCommand, goCommand, listSelectCommand, syncCommand, addFeedCommand, chooseTypeSelectCommand,
			connectionSelectCommand, exitCommand, selectItemCommand, backMainCommand, searchCommand, selectCommand,
			returnCommand, nextCommand, backMediaCommand, playCommand, backFormCommand, formatCommand,
			confirmFormatCommand, deleteCommand, deleteItemCommand, okCommand, okTextCommand, agreeCommand,
			registerCommand, sendCommand, sendNowCommand, sendLaterCommand, backReplyCommand, sendToUserCommand,
			fromPhoneCommand;
	public Command errorCommand = new Command("Back", Command.BACK, 0);
	public Command dismissCommand = new Command("Dismiss", Command.BACK, 0);
	public Command doneCommand = new Command("Done", Command.OK, 1);
	public Command saveCommand = new Command("Save", Command.OK, 1);
	public Command retakeCommand = new Command("Retake", Command.BACK, 0);
	public Command submitCommand = new Command("Submit", Command.OK, 1);
	public Command padCommand = new Command("Send to Pad", Command.OK, 2);
	public Command connectionErrorCommand = new Command("Back", Command.BACK, 0);
	public Command pimErrorCommand = new Command("Back", Command.BACK, 0);

	public Image searchIcon, myStuffIcon, recordIcon, rssIcon, messagesIcon, optionsIcon, surfIcon, aboutIcon,
			registerIcon, feedIcon, unreadIcon, readIcon, messageIcon, mediaIcon, sentIcon, defaultIcon, micImage,
			overlayImage;

	public void startApp() {
		if (loadingScreen == null) {
			loadingScreen = new Gauge("Loading", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			Form f = new Form("Mutoview");
			f.append(loadingScreen);
			Display.getDisplay(this).setCurrent(f);
			new Thread(this).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		closeBluetooth();
	}

	/** Runs InitThread to its end, then shows the main menu. */
	public void run() {
		InitThread init = new InitThread(this);
		init.start();
		try {
			init.join();
		} catch (InterruptedException e) {
		}
		if (!init.done) {
			loadingScreen.setLabel("Mutoview could not start");
			return;
		}
		mainList.addCommand(exitCommand);
		if (loadCredentials()[0] != null) {
			mainList.addCommand(sendCommand);
		}
		mainList.setCommandListener(this);
		showMainMenu();
	}

	public void showMainMenu() {
		Display.getDisplay(this).setCurrent(mainList);
	}

	public void prepareData() throws IOException {
		searchIcon = image("search");
		myStuffIcon = image("mystuff");
		recordIcon = image("record");
		rssIcon = image("rss");
		messagesIcon = image("messages");
		optionsIcon = image("options");
		surfIcon = image("surf");
		aboutIcon = image("about");
		registerIcon = image("register");
		feedIcon = image("feed");
		unreadIcon = image("unread");
		readIcon = image("read");
		messageIcon = image("message");
		mediaIcon = image("media");
		sentIcon = image("sent");
		defaultIcon = image("default");
		micImage = image("mic");
		overlayImage = image("overlay");
		String[] extensions = { "mp3", "wav", "amr", "mid", "aac", "m4a", "3gp", "mp4", "jpg", "jpeg", "png", "gif" };
		String[] types = { "audio/mpeg", "audio/x-wav", "audio/amr", "audio/midi", "audio/aac", "audio/mp4",
				"video/3gpp", "video/mp4", "image/jpeg", "image/jpeg", "image/png", "image/gif" };
		for (int i = 0; i < extensions.length; i++) {
			formatTypes.put(extensions[i], types[i]);
		}
		mediaResolver = new MimeTypeResolver(this);
		supportedMimeTypes = new Vector();
		platform = System.getProperty("microedition.platform") + "";
		locale = System.getProperty("microedition.locale") + "";
		userName = loadCredentials()[0] + "";
	}

	private static Image image(String name) throws IOException {
		return Image.createImage("/" + name + ".png");
	}

	public static void packImages() throws IOException {
		backgroundImage = image("background");
		topBar = image("topbar");
		bottomBar = image("bottombar");
	}

	/**
	 * Fills the search types from what the player streams over http, and the capture types from
	 * the device's video, audio and snapshot encodings; the snapshot types start at photoFrom.
	 */
	public void addStreamables() {
		String[] types = Manager.getSupportedContentTypes("http");
		for (int i = 0; i < types.length; i++) {
			mediaTypeList.append(types[i], null);
		}
		if ("true".equals(System.getProperty("supports.video.capture"))) {
			addCaptures("video.encodings", "", "video?");
		}
		if ("true".equals(System.getProperty("supports.audio.capture"))) {
			addCaptures("audio.encodings", "Mic ", "audio?");
		}
		photoFrom = captureList.size();
		addCaptures("video.snapshot.encodings", "Photo ", "video");
	}

	private void addCaptures(String property, String prefix, String locator) {
		String list = System.getProperty(property);
		if (list == null) {
			return;
		}
		list = list.trim() + " ";
		for (int end; (end = list.indexOf(' ')) != -1; list = list.substring(end + 1).trim() + " ") {
			String encoding = list.substring(0, end);
			if (encoding.length() == 0) {
				break;
			}
			String type = encoding.substring(encoding.indexOf('=') + 1);
			if (type.indexOf('&') != -1) {
				type = type.substring(0, type.indexOf('&'));
			}
			String label = prefix + type;
			captureList.append(label, prefix.length() == 0 ? recordIcon : micImage);
			formatMap.put(label, locator.endsWith("?") ? locator + encoding : locator);
			formatCodes.put(label, encoding);
			mimeTypes.put(label, type.indexOf('/') == -1 ? "image/" + type : type);
		}
	}

	public void addMimes() {
		String[] types = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < types.length; i++) {
			if (!supportedMimeTypes.contains(types[i])) {
				supportedMimeTypes.addElement(types[i]);
			}
		}
	}

	public String readDimension() {
		SplashCanvas canvas = new SplashCanvas();
		return canvas.getWidth() + "x" + canvas.getHeight();
	}

	/** "1" when the phone reports a MIDP profile, which the server takes as a mobile client. */
	public static String readMobileFlag() {
		return System.getProperty("microedition.profiles") == null ? "0" : "1";
	}

	public static HttpConnection openConnection(String url) throws IOException {
		return (HttpConnection) Connector.open(url);
	}

	/** The registered user and password from "usrpwd", or two nulls. */
	public static String[] loadCredentials() {
		String[] credentials = new String[2];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("usrpwd", false);
			String record = new String(rs.getRecord(1));
			credentials[0] = record.substring(0, record.indexOf('\036'));
			credentials[1] = record.substring(record.indexOf('\036') + 1);
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return credentials;
	}

	/** A number new on every call, for unique ids. */
	public static synchronized int sessionStamp() {
		return ++stamp;
	}

	/** Counts an event, such as a network read, by kind and code. */
	public static synchronized void logEvent(int kind, int code) {
		String key = kind + "." + code;
		Integer count = (Integer) events.get(key);
		events.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
	}

	public static boolean isSupportedFile(String name) {
		return formatTypes.containsKey(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand && d == mainList) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == sendCommand && d == mainList) {
			messageThread = new MessageThread(this, "SEND");
			messageThread.start();
		} else if (d == mainList) {
			openMainEntry(mainList.getString(mainList.getSelectedIndex()));
		} else if (c == chooseTypeSelectCommand) {
			mediaBase = mediaTypeList.getString(mediaTypeList.getSelectedIndex());
			queryField = new TextField("Search for", "", 50, TextField.ANY);
			show(form("Search " + mediaBase, null, queryField, searchCommand, returnCommand));
		} else if (c == searchCommand) {
			searchPage = 0;
			selector = new FetchListThread(this, queryField.getString(), mediaBase, sessionStamp() + "");
			selector.start();
		} else if (c == nextCommand) {
			searchPage++;
			selector = new FetchListThread(this, selector.query, selector.mediaType, selector.sessionId);
			selector.start();
		} else if (c == selectCommand || c == downloadCommand) {
			new MediaPlayerThread(this, c == selectCommand ? 1 : 4, null).start();
		} else if (c == addFeedCommand) {
			feedLoader = new FeedLoader(this, "ADDFEED", selector.getSelectedItem().origin, 0, false);
			feedLoader.start();
		} else if (c == returnCommand) {
			show(mediaTypeList);
		} else if (c == backCommand && d == connectionList) {
			show(optionsList);
		} else if (c == playCommand) {
			new MediaPlayerThread(this, 0, null).start();
		} else if (c == selectItemCommand) {
			messageThread.setAttachment(selectedEntry());
		} else if (c == sendToUserCommand) {
			messageThread = new MessageThread(this, "SEND");
			messageThread.setAttachment(selectedEntry());
		} else if (c == deleteCommand) {
			new DeleteThread(this).start();
		} else if (c == padCommand) {
			new UploadThread(this, d == entryList ? selectedEntry().id : lastSavedId).start();
		} else if (c == formatCommand) {
			show(form("Format", "Delete everything in My Stuff?", null, confirmFormatCommand, backMainCommand));
		} else if (c == confirmFormatCommand) {
			new CacheClearer(this).start();
		} else if (c == optionsSelectCommand) {
			openOption(optionsList.getString(optionsList.getSelectedIndex()));
		} else if (c == sendSmsCommand) {
			new SmsSender(this).start();
		} else if (c == fromPhoneCommand) {
			new ContactImporter(this, "IMPORT").start();
		} else if (c == pimErrorCommand) {
			show(recipientScreen);
		} else if (c == connectionSelectCommand) {
			closeBluetooth();
			if (connectionList.getSelectedIndex() == 1) {
				bluetooth = new BluetoothSync(this, new Vector());
				bluetooth.startServer();
			} else {
				show(optionsList);
			}
		} else if (c == agreeCommand) {
			if (registerForm == null) {
				registerForm = form("Register Account", null, usernameField, registerCommand, backMainCommand);
				registerForm.append(passwordField);
				registerForm.append(phoneField);
				registerForm.append(emailField);
			}
			show(registerForm);
		} else if (c == registerCommand) {
			new RegistrationThread(this).start();
		} else if (c == captureSelectCommand) {
			recorder = new VideoRecorder(this);
			recorder.startCapture();
		} else if (c == stopCommand) {
			recorder.startUpload();
		} else if (c == saveCommand) {
			if (recorder.photo) {
				show(rotateList);
			} else {
				recorder.showDescriptionBox();
			}
		} else if (c == chooseRotateCommand) {
			rotation = rotateList.getSelectedIndex() == 0 ? "norotate" : rotateList.getSelectedIndex() * 90 + "";
			recorder.showDescriptionBox();
		} else if (c == submitCommand) {
			new SaveRecordingThread(recorder).start();
		} else if (c == retakeCommand || c == discardCommand) {
			new RecordCleaner(this).start();
		} else {
			// Back, OK, Done and Exit of the other screens
			showMainMenu();
		}
	}

	private void openMainEntry(String entry) {
		if (entry.equals("Search Stuff")) {
			show(mediaTypeList);
		} else if (entry.equals("My Stuff")) {
			showMediaSelector(false);
		} else if (entry.equals("Record Stuff")) {
			show(captureList);
		} else if (entry.equals("RSS")) {
			feedLoader = new FeedLoader(this, "GETCASTS", null, 0, false);
			feedLoader.start();
		} else if (entry.equals("Messages")) {
			messageThread = new MessageThread(this, "GET");
			messageThread.start();
		} else if (entry.equals("Options")) {
			show(optionsList);
		} else if (entry.equals("Register Account")) {
			show(form("Terms", "Your user name, phone number and email are kept by the Mutoview service to "
					+ "deliver your messages and media. Do you agree?", null, agreeCommand, backMainCommand));
		} else if (entry.equals("Mutoview Surf")) {
			try {
				platformRequest("http://www.media.example:20009/");
			} catch (Exception e) {
				Alert alert = new Alert("Error", "Browser could not be loaded.", null, null);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert);
			}
		} else {
			show(form("About", "Mutoview: search, record, keep and share media on your phone.\n\n" + "Screen "
					+ screenSize, null, null, backMainCommand));
		}
	}

	private void openOption(String option) {
		if (option.equals("Tell a Friend!")) {
			if (recipientScreen == null) {
				phoneNumberField = new TextField("Phone No.", "", 20, TextField.PHONENUMBER);
				messageField = new TextField("Message", "Get Mutoview for your phone!", 160, TextField.ANY);
				recipientScreen = form("Tell a Friend!", null, phoneNumberField, sendSmsCommand, backCommand);
				recipientScreen.append(messageField);
				recipientScreen.addCommand(fromPhoneCommand);
			}
			show(recipientScreen);
		} else if (option.equals("Your Pad URL")) {
			String user = loadCredentials()[0];
			show(form("Your Pad URL", user == null ? "Please register first."
					: "http://www.media.example:20009/pad/" + user, null, null, backCommand));
		} else if (option.equals("System")) {
			show(connectionList);
		} else {
			fileBrowser = new FileBrowser(this);
			fileBrowser.start();
		}
	}

	/** The SMS goes to the contacts chosen in the phone's address book. */
	public void contactsSelected(Vector numbers) {
		recipients = numbers;
		if (recipientScreen.size() > 2) {
			recipientScreen.delete(2);
		}
		if (numbers != null) {
			String to = "To:";
			for (int i = 0; i < numbers.size(); i++) {
				to = to + " " + numbers.elementAt(i);
			}
			recipientScreen.append(to);
		}
		show(recipientScreen);
	}

	/**
	 * Lists My Stuff: one row per "store00meta" record, keyed by row in storeEntries. When
	 * attach is set, selecting a row makes it the attachment of messageThread.
	 */
	public void showMediaSelector(boolean attach) {
		entryList = new List("My Stuff", Choice.IMPLICIT);
		storeEntries = new Hashtable();
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore("store00meta", true);
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				String r = new String(rs.getRecord(id));
				String title = r.substring(r.indexOf('*') + 1, r.indexOf('\034'));
				String origin = r.substring(r.indexOf('>') + 1, r.indexOf(' '));
				storeEntries.put(entryList.size() + "", new StoreEntry(id, title,
						r.substring(r.indexOf('\034') + 1, r.indexOf('~')), title,
						r.substring(r.indexOf(' ') + 1, r.indexOf('<')), r.substring(r.indexOf('\003') + 1,
								r.indexOf('\004')), r.substring(0, r.indexOf('>')),
						origin.startsWith("http") ? origin : "0"));
				entryList.append(title, mediaIcon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			re.destroy();
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		if (entryList.size() == 0) {
			show(form("My Stuff", "My Stuff is empty. Download or record something first.", null, null,
					backMainCommand));
			return;
		}
		if (attach) {
			entryList.setSelectCommand(selectItemCommand);
		} else {
			entryList.setSelectCommand(playCommand);
			entryList.addCommand(deleteCommand);
			entryList.addCommand(padCommand);
			entryList.addCommand(sendToUserCommand);
			entryList.addCommand(formatCommand);
		}
		entryList.addCommand(backMainCommand);
		entryList.setCommandListener(this);
		show(entryList);
	}

	private StoreEntry selectedEntry() {
		return (StoreEntry) storeEntries.get(entryList.getSelectedIndex() + "");
	}

	/**
	 * Ends playback of a search result or a My Stuff item. A search download that finished is
	 * kept in My Stuff, and the rows of any other search transfer are deleted.
	 */
	public void handleBack(MediaPlayerThread player) {
		try {
			player.stream.source.close();
		} catch (Exception e) {
		}
		player.stopPlayer();
		player.closePlayer();
		if (player.mode == 0) {
			show(entryList);
			return;
		}
		RecordStore rs = null;
		try {
			if (player.cached && player.saveRequested && !player.stream.storeFailed && player.canvas.mediaActive) {
				rs = RecordStore.openRecordStore("store00meta", true);
				byte[] record = (player.url + ">" + (player.entry.origin == null ? "noorig" : player.entry.origin)
						+ " " + new Date().getTime() + "<norotate*" + player.title + '\034' + player.mediaType
						+ "~notused" + '\035' + player.stream.firstRecordId + "-" + player.stream.lastRecordId
						+ '\036' + player.stream.totalLength + '\037' + "0" + '\002' + "-1" + '\003' + "nodesc"
						+ '\004' + player.videoSize).getBytes();
				rs.addRecord(record, 0, record.length);
			} else {
				rs = RecordStore.openRecordStore("store00", true);
				for (int i = player.stream.firstRecordId; i <= player.stream.lastRecordId; i++) {
					rs.deleteRecord(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		show(selector.resultList);
	}

	/**
	 * Leaves the sync screen. A link the PC made stays open as the relay for the next feed or
	 * media request, until OTA is chosen; a server that no PC reached is closed.
	 */
	public void exitSync() {
		if (bluetooth != null && bluetooth.connection == null) {
			closeBluetooth();
		}
		showMainMenu();
	}

	private void closeBluetooth() {
		if (bluetooth != null) {
			try {
				bluetooth.connection.close();
			} catch (Exception e) {
			}
			try {
				bluetooth.notifier.close();
			} catch (Exception e) {
			}
			bluetooth = null;
		}
	}

	private void show(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	private Form form(String title, String text, TextField field, Command ok, Command back) {
		Form f = new Form(title);
		if (text != null) {
			f.append(text);
		}
		if (field != null) {
			f.append(field);
		}
		if (ok != null) {
			f.addCommand(ok);
		}
		f.addCommand(back);
		f.setCommandListener(this);
		return f;
	}
}
