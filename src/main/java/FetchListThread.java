/*
 * Runs one search request on a background thread and turns the line-based HTTP reply into a List
 * of results, each backed by a MediaItem. run builds a query URL from the search text, media type,
 * page, session, screen size and device parameters held by the Mutoview. It then POSTs a form body
 * describing the device: the infoMap pairs when infoMap is set, which also adds cali=1 to the URL,
 * or else the content types the media Manager supports for http. The reply is read one character
 * at a time; the first line is a header or an error, and each later line becomes one row.
 * getSelectedItem maps the selection in resultList back to its MediaItem.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;

public final class FetchListThread extends Thread {
	public Mutoview mutoview = null;

	public String mediaType = null;
	public InputStream input = null;
	public String query = null;

	/**
	 * Maps each list position, as a decimal string such as "0", to the MediaItem shown in that row
	 * of resultList.
	 */
	public Hashtable items = null;
	public List resultList = null;
	public String sessionId = null;

	public FetchListThread(Mutoview parent, String _query, String _mediaType, String _sessionId) {
		mediaType = _mediaType;
		mutoview = parent;
		query = _query;
		sessionId = _sessionId;
		items = new Hashtable();
	}

	public final void run() {
		HttpConnection connection = null;
		OutputStream output = null;
		try {
			input = null;

			int itemIndex = 0;

			try {

				Form f = new Form("Retrieving");
				f.append(new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
				Display.getDisplay(mutoview).setCurrent(f);
				f.addCommand(mutoview.returnCommand);
				f.setCommandListener(mutoview);

				Display.getDisplay(mutoview).setCurrent(f);

				if (query == null)
					query = "";

				System.err.println(mediaType + " " + query);
				String url = "http://www.media.example:20009/servlet/MiniMutoServ?type=s&q=" + UrlEncoder.encode(query)
						+ "&mediatype=" + mediaType + "&p="
						+ mutoview.searchPage + "&s=n&si=" + sessionId + "&muto=1" + "&mobile=" + mutoview.mobileFlag
						+"&scr="+mutoview.screenSize
						 + "&tie=" + mutoview.deviceInfo.encodedParams;

				// The POST body always begins with s=n; the branch below appends either the
				// infoMap pairs or, after _player_http=, each supported content type encoded with
				// a trailing space.
				String infoData = "s=n";

				boolean reportInfo = false;

				if (mutoview.deviceInfo.infoMap != null) {
					reportInfo = true;
					connection = (HttpConnection) Connector.open(url + "&cali=1", Connector.READ_WRITE);
				} else {
					connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

					infoData = infoData + "&_player_http=";

				}

				if (reportInfo) {
					Enumeration e = mutoview.deviceInfo.infoMap.keys();
					// using the iterator find each of the keys
					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();
						String value = (String) mutoview.deviceInfo.infoMap.get(key);

						infoData = infoData + "&" + key + "=" + UrlEncoder.encode(value);
					}
				} else {
					String[] supports = Manager.getSupportedContentTypes("http");
					for (int j = 0; j < supports.length; j++) {

						infoData = infoData + UrlEncoder.encode(supports[j] + " ");
					}
				}
				String contentType = "application/x-www-form-urlencoded";

				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setRequestProperty("Content-Length", infoData.length() + "");

				output = connection.openOutputStream();

				output.write(infoData.getBytes());

				input = connection.openInputStream();
				connection.getResponseCode();

				int ci = 0;
				char c;
				String line = "";
				boolean inItem = false;
				String mainQuery = null;
				String mainDescription = null;
				Form form = null;
				boolean error = false;

				while ((ci = input.read()) != -1) {
					c = (char) ci;
					// The first complete line is the header. A leading "!" switches to error mode
					// and shows the rest as the message; otherwise the line splits at its first
					// colon, so "Results:cats" gives the list title Results for "cats".
					if (c == '\n' && !inItem) {
						line = line.replace('\r', ' ');

						line = line.trim();
						if (line.startsWith("!")) {
							form = new Form("Error");
							form.append(line.substring(1));
							error = true;
							inItem = true;
						}

						if (!error)
							try {
								mainQuery = line.substring(0, line.indexOf(":"));
								mainDescription = line.substring(line.indexOf(":") + 1, line.length());
								String listTitle = mainQuery + " for \"" + mainDescription + "\"";
								resultList = new List(listTitle, List.IMPLICIT);
								resultList.setFitPolicy(Choice.TEXT_WRAP_ON);
								inItem = true;

								line = "";
							} catch (Exception e) {
								e.printStackTrace();
								line = "";
							}
						continue;
					} else {
						if (c != '\n') {
							line = line + c + "";

							continue;
						}
					}

					line = line.replace('\r', ' ');

					line = line.trim();
					// A lone "." ends the reply; in error mode every later line is skipped until
					// then.
					if (line.equals("."))
						break;

					if (error)
						continue;

					if ((mutoview.bluetooth != null) && (line.equals("END."))) {
						break;
					}

					// Advert lines carry their title between the code 0 and code 1 characters and
					// their link after code 1, and they take the next index like any other row.
					if (line.startsWith("iADVERTi")) {
						try {
							String title = line.substring(line.indexOf((char) (0)) + 1, line.indexOf((char) (1)));
							String adLink = line.substring(line.indexOf((char) (1)) + 1, line.length());

							items.put(itemIndex + "", new MediaItem(adLink, title, null, null, mutoview.mediaBase, null));
							resultList.append(title, null);
							itemIndex++;
							line = "";
						} catch (Exception e) {
							e.printStackTrace();
							line = "";
						}
						continue;
					}

					try {
						// Item lines hold the sender up to code 0, then link, size, source and
						// title split by codes 1, 2 and 3. The type is the sender text from two
						// characters after its first hyphen, so sender "ann - mp3" gives type
						// "mp3". A line that fails to split is logged and dropped without
						// advancing itemIndex.
						String sender = line.substring(0, line.indexOf((char) (0)));
						String type = sender.substring(sender.indexOf("-") + 2, sender.length());
						String value = line.substring(line.indexOf((char) (0)) + 1, line.length());
						String link = value.substring(0, value.indexOf((char) (1)));
						String size = value.substring(value.indexOf((char) (1)) + 1, value.indexOf((char) (2)));
						String source = value.substring(value.indexOf((char) (2)) + 1, value.indexOf((char) (3)));
						String title = value.substring(value.indexOf((char) (3)) + 1, value.length());

						size = size.trim();

						items.put(itemIndex + "",
								new MediaItem(link, sender, size, type, title, source));
						resultList.append(sender + "\n" + size + "KB", null);
						itemIndex++;
						line = "";
					} catch (Exception e) {
						e.printStackTrace();
						line = "";
					}

				}

				if (!error) {
					Font font = null;
					for (int k = 0; k < resultList.size(); k++) {
						try {
							font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
							resultList.setFont(k, font);
						} catch (Exception e) {
						}
					}

					// Once a list is built, infoMap is cleared and DeviceInfo.writeDoneRecord is
					// called, so later requests from this Mutoview send the supported content
					// types without cali=1.
					if (mutoview.deviceInfo.infoMap != null) {
						mutoview.deviceInfo.infoMap = null;
						DeviceInfo.writeDoneRecord();
					}

					resultList.setSelectCommand(mutoview.selectCommand);
					resultList.addCommand(mutoview.downloadCommand);
					resultList.addCommand(mutoview.returnCommand);
					resultList.addCommand(mutoview.nextCommand);
					resultList.addCommand(mutoview.addFeedCommand);
					resultList.setCommandListener(mutoview);

					Display.getDisplay(mutoview).setCurrent(resultList);

				} else {
					form.addCommand(mutoview.returnCommand);
					form.setCommandListener(mutoview);

					Display.getDisplay(mutoview).setCurrent(form);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Form form = new Form("Error");
				form.append(e + "");
				form.addCommand(mutoview.returnCommand);
				form.setCommandListener(mutoview);
				Display.getDisplay(mutoview).setCurrent(form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mutoview.bluetooth.statusForm.append("," + e);
		}

		// Closing happens only when no bluetooth link is set; each close has its own try so one
		// failure does not skip the others.
		if (mutoview.bluetooth == null) {
			try {
				output.close();
			} catch (Exception e) {
			}

			try {
				input.close();
			} catch (Exception e) {
			}

			try {
				connection.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Turns the selected row into the same string key used when items were stored; it reads
	 * resultList, so it gives a result only after run has built the list.
	 */
	public final MediaItem getSelectedItem() {
		return (MediaItem) items.get(resultList.getSelectedIndex() + "");
	}
}
