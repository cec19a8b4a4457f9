// Stand-in for the JSR-120 message connection (javax.wireless.messaging.MessageConnection), which MicroEmulator lacks; Connector.open("sms://<number>") gives org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	/**
	 * A new message of the type given ("text" for a TextMessage) to the connection's address.
	 */
	public Message newMessage(String type);

	public void send(Message message) throws IOException;
}
