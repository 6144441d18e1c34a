/*
 * Stand-in for the phone's SMS network (JSR-120 is not served): MicroEmulator's Connector opens
 * "sms://number" through this class. A sent text message is appended to the outbox file named by
 * the system property sms.outbox (default sms-outbox.txt), one line "number: text", and printed.
 * The network refuses an address that is not a phone number.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
	public javax.microedition.io.Connection open(String name) throws IOException {
		final String number = name.substring(name.indexOf("://") + 3);
		return new MessageConnection() {
			public Message newMessage(String type) {
				return new Text();
			}

			public void send(Message message) throws IOException {
				if (!number.matches("\\+?[0-9]{3,15}")) {
					throw new IOException("Not a phone number: " + number);
				}
				String line = number + ": " + ((Text) message).text + "\n";
				FileOutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
				out.write(line.getBytes("UTF-8"));
				out.close();
				System.out.print("SMS to " + line);
			}

			public void close() {
			}
		};
	}

	static class Text implements TextMessage {
		String text = "";

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
