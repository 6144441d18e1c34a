/*
 * Builds the application's shared UI state on a background thread while the loading screen's label
 * reports progress. run has Mutoview prepare its data and pack images, then creates the Commands,
 * TextFields and Lists that other screens use and stores them in Mutoview's fields, wiring each
 * list's select command and command listener to the Mutoview. It picks the main menu from whether
 * the "usrpwd" record store exists and whether any capture types were added. Device information
 * collection starts when DeviceInfo.canOpenStore is false, and done is set to true as the final
 * step. An exception escaping any step is logged and ends run before done is set.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class InitThread extends Thread {
	public Mutoview mutoview = null;

	/**
	 * Set to true only as the last statement of run, after mainList and deviceInfo exist; it stays
	 * false if any step throws out of run.
	 */
	public boolean done = false;

	public InitThread(Mutoview _mutoview) {
		mutoview = _mutoview;
	}

	public final void run() {
		try {
			mutoview.prepareData();

			mutoview.loadingScreen.setLabel("Pack Images");

			Mutoview.packImages();

			mutoview.loadingScreen.setLabel("Add Streamables");
			mutoview.downloadCommand = new Command("Download", Command.OK, 2);
			mutoview.backCommand = new Command("Back", Command.BACK, 0);
			mutoview.stopCommand = new Command("Stop", Command.BACK, 0);
			mutoview.startCommand = new Command("Start", Command.BACK, 0);

			mutoview.listBackCommand = new Command("Back", Command.BACK, 0);
			mutoview.discardCommand = new Command("Discard", Command.BACK, 0);

			mutoview.backAltCommand = new Command("Back", Command.BACK, 0);

			mutoview.usernameField = new TextField("Username", "", 20, TextField.ANY);

			mutoview.passwordField = new TextField("Password", "", 20, TextField.ANY | TextField.PASSWORD);
			mutoview.phoneField = new TextField("Phone No.", "", 20, TextField.PHONENUMBER);
			mutoview.emailField = new TextField("Email", "", 30, TextField.EMAILADDR);

			mutoview.rotateList = new List("Rotate", Choice.IMPLICIT,
					new String[] { "Don't rotate", "90 deg", "180 deg", "270 deg" }, null);
			mutoview.chooseRotateCommand = new Command("Choose Rotate", Command.OK, 1);
			mutoview.rotateList.setSelectCommand(mutoview.chooseRotateCommand);
			mutoview.rotateList.addCommand(mutoview.discardCommand);
			mutoview.rotateList.setCommandListener(mutoview);

			mutoview.mediaTypeList = new List("Choose Type", Choice.IMPLICIT);

			mutoview.captureList = new List("Choose Type", Choice.IMPLICIT);
			mutoview.captureList.addCommand(mutoview.listBackCommand);
			mutoview.captureSelectCommand = new Command("Select", Command.OK, 1);
			mutoview.captureList.setSelectCommand(mutoview.captureSelectCommand);
			mutoview.captureList.setCommandListener(mutoview);

			mutoview.optionsList = new List("Options", Choice.IMPLICIT);
			mutoview.optionsList.append("Tell a Friend!", null);
			mutoview.optionsList.append("Your Pad URL", null);

			mutoview.optionsList.append("System", null);
			// Import Media is offered only when the platform reports a FileConnection version,
			// that is when the optional file connection API is present.
			if (null != System.getProperty("microedition.io.file.FileConnection.version")) {
				mutoview.optionsList.append("Import Media", null);
			}

			mutoview.optionsSelectCommand = new Command("Select", Command.OK, 1);
			mutoview.sendSmsCommand = new Command("Send SMS", Command.OK, 1);
			mutoview.nextStepCommand = new Command("Next", Command.OK, 1);
			mutoview.goCommand = new Command("Go!", Command.OK, 1);

			mutoview.optionsList.addCommand(mutoview.listBackCommand);
			mutoview.optionsList.setSelectCommand(mutoview.optionsSelectCommand);
			mutoview.optionsList.setCommandListener(mutoview);

			mutoview.listSelectCommand = new Command("Select", Command.OK, 1);

			// Each row is set in its own try, so a device that rejects setFont skips only that row.
			for (int j = 0; j < mutoview.optionsList.size(); j++) {
				try {
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					mutoview.optionsList.setFont(j, font);
				} catch (Exception e) {
				}
			}

			mutoview.syncCommand = new Command("Sync", Command.OK, 1);
			mutoview.addFeedCommand = new Command("Add Feed", Command.OK, 1);

			mutoview.captureList.setFitPolicy(Choice.TEXT_WRAP_ON);
			mutoview.mediaTypeList.setFitPolicy(Choice.TEXT_WRAP_ON);

			// backCommand is created a second time here, replacing the instance built above;
			// mediaTypeList and connectionList get this newer one, and it is the one later screens
			// read from the field.
			mutoview.backCommand = new Command("Back", Command.BACK, 0);
			mutoview.chooseTypeSelectCommand = new Command("Select", Command.OK, 1);
			mutoview.mediaTypeList.addCommand(mutoview.backCommand);
			mutoview.mediaTypeList.setSelectCommand(mutoview.chooseTypeSelectCommand);
			mutoview.mediaTypeList.setCommandListener(mutoview);

			// These calls need captureList and mediaTypeList to exist already; the font loops and
			// the main menu choice below read those lists' sizes after they return.
			mutoview.addStreamables();

			mutoview.loadingScreen.setLabel("Add Mimes");
			mutoview.addMimes();

			mutoview.loadingScreen.setLabel("Add Captures");
			for (int i = 0; i < mutoview.captureList.size(); i++) {
				try {
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					mutoview.captureList.setFont(i, font);
				} catch (Exception e) {
				}

			}

			// FetchListThread sends screenSize as the scr parameter and mobileFlag as the mobile
			// parameter of every search URL, so both must be set before a search runs.
			mutoview.screenSize = mutoview.readDimension();
			mutoview.loadingScreen.setLabel("Dimension");

			mutoview.mobileFlag = Mutoview.readMobileFlag();
			mutoview.loadingScreen.setLabel("Mobile");

			for (int i = 0; i < mutoview.mediaTypeList.size(); i++) {
				try {
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					mutoview.mediaTypeList.setFont(i, font);
				} catch (Exception e) {
				}
			}

			mutoview.connectionList = new List("Connection", Choice.IMPLICIT, new String[] { "OTA", "Bluetooth" },
					null);

			mutoview.connectionList.setFitPolicy(Choice.TEXT_WRAP_ON);
			mutoview.connectionSelectCommand = new Command("Select", Command.OK, 1);
			mutoview.connectionList.addCommand(mutoview.backCommand);
			mutoview.connectionList.setSelectCommand(mutoview.connectionSelectCommand);
			mutoview.connectionList.setCommandListener(mutoview);

			for (int i = 0; i < mutoview.connectionList.size(); i++) {
				try {
					Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					mutoview.connectionList.setFont(i, font);
				} catch (Exception e) {
				}
			}

			mutoview.exitCommand = new Command("Exit", Command.EXIT, 0);
			mutoview.selectItemCommand = new Command("Select", Command.OK, 1);
			mutoview.backMainCommand = new Command("Back", Command.BACK, 0);
			mutoview.searchCommand = new Command("Search", Command.OK, 1);
			mutoview.selectCommand = new Command("Select", Command.OK, 1);
			mutoview.returnCommand = new Command("Back", Command.BACK, 0);
			mutoview.nextCommand = new Command("Next", Command.BACK, 0);
			mutoview.backMediaCommand = new Command("Back", Command.BACK, 0);
			mutoview.playCommand = new Command("Play", Command.OK, 1);

			mutoview.backFormCommand = new Command("Back", Command.BACK, 0);
			mutoview.formatCommand = new Command("Format", Command.OK, 1);
			mutoview.confirmFormatCommand = new Command("Yes, Format", Command.OK, 1);
			new Command("Edit", Command.OK, 1);
			mutoview.deleteCommand = new Command("Delete", Command.OK, 1);
			mutoview.deleteItemCommand = new Command("Delete", Command.OK, 1);
			mutoview.okCommand = new Command("OK", Command.OK, 1);
			mutoview.okTextCommand = new Command("OK", Command.OK, 1);
			mutoview.agreeCommand = new Command("I Agree", Command.OK, 1);
			mutoview.registerCommand = new Command("Register", Command.OK, 1);
			mutoview.sendCommand = new Command("Send", Command.OK, 1);
			mutoview.sendNowCommand = new Command("Now", Command.OK, 1);
			mutoview.sendLaterCommand = new Command("Later", Command.OK, 1);

			mutoview.backReplyCommand = new Command("Back", Command.BACK, 1);
			mutoview.sendToUserCommand = new Command("Send to User", Command.BACK, 0);
			mutoview.fromPhoneCommand = new Command("From Phone", Command.OK, 1);

			// Opening "usrpwd" with createIfNecessary false throws when the store is missing. When
			// it opens, the menu has Messages and Options, plus Record Stuff only if captureList
			// has rows, giving 7 or 8 entries; when it throws, the 6-entry menu offers Register
			// Account instead.
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("usrpwd", false);

				if (mutoview.captureList.size() == 0) {
					mutoview.mainList = new List("Mutoview", Choice.IMPLICIT,
							new String[] { "Search Stuff", "My Stuff", "RSS", "Messages", "Options", "Mutoview Surf",
									"About" },
							new Image[] { mutoview.searchIcon, mutoview.myStuffIcon, mutoview.rssIcon,
									mutoview.messagesIcon, mutoview.optionsIcon, mutoview.surfIcon,
									mutoview.aboutIcon });
				} else {
					mutoview.mainList = new List("Mutoview", Choice.IMPLICIT,
							new String[] { "Search Stuff", "My Stuff", "Record Stuff", "RSS", "Messages", "Options",
									"Mutoview Surf", "About" },
							new Image[] { mutoview.searchIcon, mutoview.myStuffIcon, mutoview.recordIcon,
									mutoview.rssIcon, mutoview.messagesIcon, mutoview.optionsIcon, mutoview.surfIcon,
									mutoview.aboutIcon });
				}

			} catch (Exception e) {
				mutoview.mainList = new List("Mutoview", Choice.IMPLICIT,
						new String[] { "Search Stuff", "My Stuff", "RSS", "Register Account", "Mutoview Surf", "About" },
						new Image[] { mutoview.searchIcon, mutoview.myStuffIcon, mutoview.rssIcon,
								mutoview.registerIcon, mutoview.surfIcon, mutoview.aboutIcon });
			}

			// When the open above failed, rs is still null, and the exception from this close call
			// is swallowed.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}

			mutoview.loadingScreen.setLabel("Checking System");

			// deviceInfo must exist before any search, because FetchListThread reads its infoMap
			// and encodedParams when building the request.
			mutoview.deviceInfo = new DeviceInfo(mutoview);

			// collectInfo runs only when DeviceInfo.canOpenStore returns false; after the first
			// successful search FetchListThread clears infoMap and calls
			// DeviceInfo.writeDoneRecord.
			if (!DeviceInfo.canOpenStore()) {
				mutoview.deviceInfo.collectInfo();
			}

			mutoview.loadingScreen.setLabel("All Done");
			done = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
