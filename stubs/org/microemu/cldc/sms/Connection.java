// Stand-in for the SMS network: replaces MicroEmulator's own org.microemu.cldc.sms.Connection (microemu-jsr-120,
// whose newMessage answers null). Connector.open("sms://<number>") comes here (MicroEmulator looks up
// org.microemu.cldc.<scheme>.Connection); the connection makes real TextMessages, and send() appends each message to
// the outbox file named by the system property "sms.outbox" (default: ${user.home}/sms-outbox.txt), one line per
// message, UTF-8: the address, a tab, the payload text with backslash, tab and newline written as \\, \t and \n.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private final String address;
	private boolean closed = false;

	public Connection() {
		this(null);
	}

	private Connection(String address) {
		this.address = address;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection(name);
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("client connection: nothing to receive");
	}

	public void send(Message message) throws IOException {
		if (closed) {
			throw new IOException("connection is closed");
		}
		if (!(message instanceof Text) || message.getAddress() == null) {
			throw new IllegalArgumentException("a text message with an address is needed");
		}
		String payload = ((Text) message).getPayloadText();
		String outbox = System.getProperty("sms.outbox", System.getProperty("user.home") + "/sms-outbox.txt");
		Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
		try {
			out.write(message.getAddress() + "\t" + escape(payload != null ? payload : "") + "\n");
		} finally {
			out.close();
		}
	}

	private static String escape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c == '\\' ? "\\\\" : c == '\t' ? "\\t" : c == '\n' ? "\\n" : String.valueOf(c));
		}
		return b.toString();
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("client connection: no incoming messages");
	}

	public void close() throws IOException {
		closed = true;
	}

	static final class Text implements TextMessage {
		private String address, payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
