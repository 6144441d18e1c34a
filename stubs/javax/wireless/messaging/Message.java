/* Stand-in for the phone's SMS network (JSR-120 is not served): a message. */
package javax.wireless.messaging;

public interface Message {
}
