/*
 * Opens the message selected in a MessageThread's list on a background thread, showing a waiting
 * form first and then building screen.homeForm. The form gets sender, date and body rows, followed
 * by media, feed and advert parts and their commands when the message has those fields. The reply
 * user and subject are filled from the message. The selected row's icon is replaced with
 * messageIcon, the record's status is set to "1", and homeForm becomes the current screen.
 */
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class OpenMessageThread extends Thread {
	public MessageThread screen = null;

	public OpenMessageThread(MessageThread _screen) {
		screen = _screen;
	}

	public final void run() {
		Form fe = new Form("Opening Message");
		fe.append(new Gauge("Please Wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		fe.addCommand(screen.backCommand);
		fe.setCommandListener(screen);
		Display.getDisplay(screen.midlet).setCurrent(fe);

		// Rows count from the end of the vector: with 5 messages, row 0 opens element 4 and row 4
		// opens element 0.
		screen.currentMessage = ((KeyValueRecord) screen.messages
				.elementAt(screen.messages.size() - screen.messageList.getSelectedIndex() - 1));

		// A missing field concatenated with "" shows the text "null" rather than failing.
		screen.homeForm = new Form(screen.currentMessage.fields.get("title") + "");

		StringItem frm = null;

		frm = new StringItem("From", screen.currentMessage.fields.get("from") + "");
		frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		screen.homeForm.append(frm);

		try {
			// date2 is parsed as milliseconds; when it is absent or not numeric the parse throws
			// and the date row is left out.
			long dt = Long.parseLong(screen.currentMessage.fields.get("date2") + "");
			Date da = new Date(dt);
			StringItem dataItem = new StringItem("Date", da + "");
			dataItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			screen.homeForm.append(dataItem);
		} catch (Exception e) {
		}

		frm = new StringItem(" ", screen.currentMessage.fields.get("desc") + "");
		frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		screen.homeForm.append(frm);

		screen.homeForm.addCommand(screen.backToListCommand);
		screen.homeForm.addCommand(screen.replyCommand);

		screen.replyUser = screen.currentMessage.fields.get("from") + "";
		screen.replySubject = screen.currentMessage.fields.get("title") + "";

		String usename = screen.currentMessage.fields.get("compid") + "";

		if ((screen.currentMessage.fields.get("mediaurl")) != null) {
			frm = new StringItem(" ", "");
			frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			screen.homeForm.append(frm);

			screen.homeForm.append(screen.midlet.mediaIcon);
			screen.homeForm.append("There is a media file with this message. Click Play File");
			screen.homeForm.addCommand(screen.playCommand);
			screen.homeForm.addCommand(screen.downloadCommand);
		}

		if ((screen.currentMessage.fields.get("rssurl")) != null) {
			frm = new StringItem(" ", "");
			frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			screen.homeForm.append(frm);
			screen.homeForm.append(screen.midlet.mediaIcon);
			screen.homeForm.append("There is a RSS feed with this message. Click Add Feed");
			screen.homeForm.addCommand(screen.addFeedCommand);
		}

		if ((screen.currentMessage.fields.get("iADVERTi")) != null) {

			frm = new StringItem(" ", "");
			frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			screen.homeForm.append(frm);

			frm = new StringItem(" ", "-------\n");

			frm.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			screen.homeForm.append(frm);

			String adLink = (String) screen.currentMessage.fields.get("iADVERTi");

			// For a value starting with "Ihttp", the part from the second character up to the
			// first space is fetched as an image URL and the rest becomes the image's alternate
			// text.
			if (adLink.startsWith("Ihttp")) {
				String imageUrl = adLink.substring(1, adLink.indexOf(" "));
				String text = adLink.substring(adLink.indexOf(" ") + 1, adLink.length());

				try {
					screen.connection = Mutoview.openConnection(imageUrl);
					screen.input = screen.connection.openInputStream();
					ImageItem item = new ImageItem("", Image.createImage(screen.input), ImageItem.LAYOUT_DEFAULT, text);
					item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
					item.setDefaultCommand(screen.openLinkCommand);
					item.setItemCommandListener(screen);
					screen.homeForm.append(item);
				} catch (Exception e) {
				}

				// Connection and stream are closed in separate tries whether the image loaded or
				// not; if fetching or decoding failed, the advert is simply left out.
				try {
					screen.connection.close();
				} catch (Exception e) {
				}
				try {
					screen.input.close();
				} catch (Exception e) {
				}
			} else {

				StringItem item;

				item = new StringItem("", adLink, Item.HYPERLINK);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
				item.setDefaultCommand(screen.openLinkCommand);
				item.setItemCommandListener(screen);

				screen.homeForm.append(item);

			}

		}

		screen.homeForm.setCommandListener(screen);

		// The row keeps its text and only its icon changes to messageIcon.
		screen.messageList.set(screen.messageList.getSelectedIndex(),
				screen.messageList.getString(screen.messageList.getSelectedIndex()), screen.midlet.messageIcon);
		screen.currentMessage.status = "1";
		Display.getDisplay(screen.midlet).setCurrent(screen.homeForm);

	}
}
