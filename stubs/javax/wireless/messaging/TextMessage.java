/* Stand-in for the phone's SMS network (JSR-120 is not served): a text message. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
