// Stand-in for a JSR-120 text message (javax.wireless.messaging.TextMessage) made by the SMS stand-in org.microemu.cldc.sms.Connection.
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

public class OutboxMessage implements TextMessage {
	public String text;

	public void setPayloadText(String data) {
		text = data;
	}
}
