import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public final class MutoviewSender extends Thread {

	public MessageThread controller;
	public HttpConnection connection;
	public OutputStream output;
	public InputStream input;
	public FriendsListThread friendTask;

	public MutoviewSender(MessageThread messageThread,
			FriendsListThread friendTask) {
		this.controller = messageThread;
		this.friendTask = friendTask;
	}

	public final void run() {
		Form waitForm = new Form("Sending");
		waitForm.append(new Gauge("Please wait...", false,
				Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		waitForm.addCommand(controller.backCommand);
		waitForm.setCommandListener(controller);
		Display.getDisplay(controller.midlet).setCurrent(waitForm);
		List sendList = new List("Results", List.IMPLICIT);
		sendList.setFitPolicy(Choice.TEXT_WRAP_ON);
		String params = null;
		String sendDomain = null;
		String finalParams = null;
		boolean errorFlag = false;
		Vector recipients = null;
		try {
			if (controller != null && controller.recipients == null) {
				String credentials[] = Mutoview.loadCredentials();
				String user = credentials[0];
				String password = credentials[1];
				sendDomain = "http://www.server.example:20009/servlet/Serv?type=sendtousers";
				connection = (HttpConnection) Connector
						.open("http://www.server.example:20009/servlet/Serv?type=sendtousers");
				String attachMsg = "";
				if (controller.attachment != null) {
					attachMsg = "&myunique="
							+ controller.attachment.uniqueId
							+ "&mediaurl="
							+ UrlEncoder
									.encode(controller.attachment.mediaUrl)
							+ "&mime="
							+ UrlEncoder
									.encode(controller.attachment.kind)
							+ "&xmlpage="
							+ UrlEncoder
									.encode(controller.attachment.origin);
				}
				params = "usr=" + UrlEncoder.encode(user) + "&pwd="
						+ UrlEncoder.encode(password);
				finalParams = params
						+ "&users="
						+ UrlEncoder.encode(controller.user1Field.getString())
						+ ","
						+ UrlEncoder.encode(controller.user2Field.getString())
						+ ","
						+ UrlEncoder.encode(controller.user3Field.getString());
				finalParams = finalParams
						+ ","
						+ UrlEncoder.encode(controller.user4Field.getString())
						+ ","
						+ UrlEncoder.encode(controller.user5Field.getString())
						+ "&title="
						+ UrlEncoder
								.encode(controller.titleField.getString())
						+ "&desc="
						+ UrlEncoder
								.encode(controller.messageBox.getString()) + ""
						+ attachMsg;
				recipients = new Vector();
				recipients.addElement(controller.user1Field.getString());
				recipients.addElement(controller.user2Field.getString());
				recipients.addElement(controller.user3Field.getString());
				recipients.addElement(controller.user4Field.getString());
				recipients.addElement(controller.user5Field.getString());
			} else if (controller.recipients != null) {
				String credentials[] = Mutoview.loadCredentials();
				String user = credentials[0];
				String password = credentials[1];
				sendDomain = "http://www.server.example:20009/servlet/Serv?type=sendtousers";
				connection = (HttpConnection) Connector
						.open("http://www.server.example:20009/servlet/Serv?type=sendtousers");
				finalParams = "usr=" + UrlEncoder.encode(user) + "&pwd="
						+ UrlEncoder.encode(password);
				finalParams = finalParams + "&users=";
				// At most ten stored recipients are sent
				for (int i = 0; i < controller.recipients.size(); i++) {
					String recipient = controller.recipients.elementAt(i)
							.toString();
					finalParams = finalParams + UrlEncoder.encode(recipient) + ",";
					if (i == 9) {
						break;
					}
				}
				String attachMsg = "";
				if (controller.attachment != null) {
					attachMsg = "&myunique="
							+ controller.attachment.uniqueId
							+ "&mediaurl="
							+ UrlEncoder
									.encode(controller.attachment.mediaUrl)
							+ "&mime="
							+ UrlEncoder.encode(controller.attachment.kind);
				}
				finalParams = finalParams
						+ UrlEncoder
								.encode(controller.user1Field.getString())
						+ ","
						+ UrlEncoder
								.encode(controller.user2Field.getString())
						+ ","
						+ UrlEncoder
								.encode(controller.user3Field.getString())
						+ ","
						+ UrlEncoder
								.encode(controller.user4Field.getString())
						+ ","
						+ UrlEncoder.encode(controller.user5Field.getString());
				recipients = new Vector();
				recipients.addElement(controller.user1Field.getString());
				recipients.addElement(controller.user2Field.getString());
				recipients.addElement(controller.user3Field.getString());
				recipients.addElement(controller.user4Field.getString());
				recipients.addElement(controller.user5Field.getString());
				finalParams = finalParams
						+ "&title="
						+ UrlEncoder
								.encode(controller.titleField.getString())
						+ "&desc="
						+ UrlEncoder
								.encode(controller.messageBox.getString()) + ""
						+ attachMsg;
			} else {
				String credentials[] = Mutoview.loadCredentials();
				String user = credentials[0];
				String password = credentials[1];
				sendDomain = "http://www.server.example:20009/servlet/Serv?type=sendfriendrequest";
				connection = (HttpConnection) Connector
						.open("http://www.server.example:20009/servlet/Serv?type=sendfriendrequest");
				finalParams = "usr=" + UrlEncoder.encode(user) + "&pwd="
						+ UrlEncoder.encode(password);
				finalParams = finalParams + "&frreq="
						+ UrlEncoder.encode(friendTask.selected);
			}
			String open_type = "application/x-www-form-urlencoded";
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", open_type);
			connection.setRequestProperty("Content-Length", ""
					+ finalParams.length());
			output = connection.openOutputStream();
			output.write(finalParams.getBytes());
			connection.getResponseCode();
			int readCon;
			char readC;
			String readLine = "";
			input = connection.openInputStream();
			Vector sentUsers = new Vector();
			Form errorForm = null;
			// Response is line based and ends with a single "." line; "!" marks an error
			while ((readCon = input.read()) != -1) {
				readC = (char) readCon;
				if (readC == '\n') {
					readLine = readLine.replace('\r', ' ');
					readLine = readLine.trim();
					if (!readLine.equals(".")) {
						if (readLine.startsWith("!")) {
							errorForm = new Form("Error");
							errorForm.append(readLine.substring(
									1, readLine.length()));
							errorFlag = true;
						}
						if (errorFlag == false) {
							if (readLine.startsWith("Sent") == true) {
								sendList.append(readLine,
										controller.midlet.sentIcon);
								sentUsers.addElement(readLine.substring(
										readLine.lastIndexOf(' ') + 1,
										readLine.length()));
							} else {
								sendList.append(readLine,
										controller.midlet.defaultIcon);
							}
						}
						readLine = "";
					} else {
						break;
					}
				} else {
					readLine = readLine + readC;
				}
			}
			if (errorFlag == false) {
				sendList.setSelectCommand(controller.backCommand);
				sendList.setCommandListener(controller);
				Display.getDisplay(controller.midlet).setCurrent(sendList);
				FriendsListThread friendTask = null;
				if (recipients != null) {
					friendTask = new FriendsListThread(controller.midlet,
							"ADD", sentUsers, null);
					friendTask.start();
				}
			} else {
				errorForm.addCommand(controller.backCommand);
				errorForm.setCommandListener(controller);
				Display.getDisplay(controller.midlet).setCurrent(errorForm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			connection.close();
		} catch (Exception exception1) {
		}
		try {
			input.close();
		} catch (Exception exception1) {
		}
		try {
			output.close();
		} catch (Exception exception1) {
		}
		if (controller != null) {
			controller.replyUser = null;
			controller.replySubject = null;
		}
	}
}
