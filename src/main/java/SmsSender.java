/*
 * Sends the text of messageField as an SMS on a background thread while a busy form is shown. When
 * main.recipients is null, the one number in phoneNumberField is used; otherwise each recipient
 * gets its own connection. Success replaces the screen with an 'SMS Sent' form listing the numbers
 * reached, and each failure shows an 'SMS Error' form carrying the back command.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread{
	public Form displayForm;
	public Gauge gauge;
	public Mutoview main;

	public SmsSender(Mutoview main){
		this.main = main;
	}

	public final void run(){
		this.displayForm = new Form("Sending");
		this.gauge = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		this.displayForm.append(this.gauge);
		Display.getDisplay(this.main).setCurrent(this.displayForm);
		String sentTo = "";
		boolean sent = false;
		if(this.main.recipients == null){
			MessageConnection conn = null;
			try{
				conn = (MessageConnection)Connector.open("sms://" + this.main.phoneNumberField.getString());
				TextMessage msg = (TextMessage)conn.newMessage("text");
				msg.setPayloadText(this.main.messageField.getString());
				conn.send(msg);
				sentTo = sentTo + this.main.phoneNumberField.getString();
				sent = true;
			}catch(Exception ex){
				try{
					// conn is still null when Connector.open failed, and the resulting exception
					// is swallowed. The close after the catch also runs, and its failure is
					// ignored too.
					conn.close();
				}catch(Exception ee){
				}
				this.displayForm = new Form("SMS Error");
				this.displayForm.append(ex + "");
				this.displayForm.addCommand(main.backCommand);
				this.displayForm.setCommandListener(this.main);
				Display.getDisplay(this.main).setCurrent(this.displayForm);
			}
			try{
				conn.close();
			}catch(Exception ee){
			}
		}else{
			// A failure moves on to the next recipient, and if a later send succeeds, the 'SMS
			// Sent' form replaces the error form. Numbers reached are joined with trailing spaces,
			// for example '555 666 '.
			for(int c = 0; c < this.main.recipients.size(); c++){
				MessageConnection conn = null;
				try{
					conn = (MessageConnection)Connector.open("sms://" + this.main.recipients.elementAt(c).toString());
					TextMessage msg = (TextMessage)conn.newMessage("text");
					msg.setPayloadText(this.main.messageField.getString());
					conn.send(msg);
					sentTo = sentTo + this.main.recipients.elementAt(c).toString() + " ";
					sent = true;
				}catch(Exception ex){
					try{
						conn.close();
					}catch(Exception ee){
					}
					this.displayForm = new Form("SMS Error");
					this.displayForm.append(ex + "");
					this.displayForm.addCommand(main.backCommand);
					this.displayForm.setCommandListener(this.main);
					Display.getDisplay(this.main).setCurrent(this.displayForm);
				}
				try{
					conn.close();
				}catch(Exception ee){
				}
			}
		}
		// With no success at all, including an empty recipient list, the error form or the busy
		// form stays on screen.
		if(sent){
			this.displayForm = new Form("SMS Sent");
			this.displayForm.append("Your message has been sent to " + sentTo + "!");
			this.displayForm.addCommand(this.main.backCommand);
			this.displayForm.setCommandListener(main);
			Display.getDisplay(main).setCurrent(this.displayForm);
		}
	}
}
