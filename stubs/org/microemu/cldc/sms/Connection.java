// Stand-in for the phone's SMS sending (JSR-120 "sms://" through MicroEmulator's Connector): each sent text becomes a file in the folder named by the system property stubs.smsoutbox, for builds and tests.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * MicroEmulator's Connector loads this class by name for "sms:" URLs and calls openConnection.
 * The outbox is stubs.smsoutbox (default: stubs-sms-outbox under java.io.tmpdir); a message to
 * +123 becomes "<time>-<n>-+123.txt" holding the text in UTF-8.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	public String number;

	/**
	 * "sms://" then an optional "+", at least one digit and an optional ":port"; anything else
	 * has no number and fails.
	 */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		String address = name.startsWith("sms://") ? name.substring(6) : "";
		int colon = address.indexOf(':');
		if (colon >= 0)
			address = address.substring(0, colon);
		int start = address.startsWith("+") ? 1 : 0;
		boolean valid = address.length() > start;
		for (int i = start; i < address.length(); ++i) {
			if (address.charAt(i) < '0' || address.charAt(i) > '9')
				valid = false;
		}
		if (!valid)
			throw new IOException("No number to send to: " + name);
		Connection connection = new Connection();
		connection.number = address;
		return connection;
	}

	public static File outbox() {
		return new File(System.getProperty("stubs.smsoutbox", new File(System.getProperty("java.io.tmpdir"), "stubs-sms-outbox").getPath()));
	}

	public Message newMessage(String type) {
		if (!"text".equals(type))
			throw new IllegalArgumentException("Not a message type: " + type);
		return new OutboxMessage();
	}

	public void send(Message message) throws IOException {
		String text = ((OutboxMessage) message).text;
		File folder = outbox();
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Cannot make the outbox " + folder);
		long time = System.currentTimeMillis();
		File file;
		synchronized (Connection.class) {
			int n = 0;
			do {
				file = new File(folder, time + "-" + n++ + "-" + number + ".txt");
			} while (!file.createNewFile());
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write((text != null ? text : "").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public void close() throws IOException {
	}
}
