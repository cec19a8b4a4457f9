// Stand-in for the JSR-120 text message (javax.wireless.messaging.TextMessage), which MicroEmulator lacks; the SMS stand-in is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	public void setPayloadText(String data);
}
