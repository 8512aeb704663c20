package com.weldatec.relay;

import com.weldatec.pico.Pico;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The plain-SMS module over JSR-120 WMA: one TextMessage to sms://number for each recipient, sent
 * on its own thread with a progress gauge, then a result screen whose Ok goes back to the
 * program's screen ("Message sent") or, after a failure, to the message. Each message sent counts
 * in the SMS counters of Statistics.
 */
public class ProxyRelayImpl extends ProxyRelay {
	public ProxyRelayImpl() {
		// A phone without WMA runs the program without this module, as when the class is missing.
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError("javax.wireless.messaging is not available");
		}
	}

	public void send(Display display, Vector recipients, String text, Displayable returnScreen,
			Displayable composeForm) {
		new Thread(new Job(display, recipients, text, returnScreen, composeForm)).start();
	}

	/** Keeps the digits of a phone number and a leading '+'; spaces, dashes, dots and brackets go. */
	static String number(String phone) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (" -().\t/".indexOf(c) < 0) {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** One send: progress, the messages, the result. */
	static class Job implements Runnable, CommandListener {
		private final Display display;
		private final Vector recipients;
		private final String text;
		private final Displayable returnScreen;
		private final Displayable composeForm;
		private final Command okCommand = new Command("Ok", Command.OK, 1);
		private Displayable next;

		Job(Display display, Vector recipients, String text, Displayable returnScreen, Displayable composeForm) {
			this.display = display;
			this.recipients = recipients;
			this.text = text;
			this.returnScreen = returnScreen;
			this.composeForm = composeForm;
		}

		public void run() {
			int n = recipients.size();
			Form progress = new Form("Sending SMS");
			Gauge gauge = new Gauge(null, false, n, 0);
			progress.append(gauge);
			display.setCurrent(progress);
			StringBuffer failures = new StringBuffer();
			for (int i = 0; i < n; i++) {
				String to = (String) recipients.elementAt(i);
				gauge.setLabel("Sending message " + (i + 1) + " of " + n + " to " + to);
				try {
					sendOne(to);
					Pico.smsSinceReset++;
					Pico.smsThisMonth++;
				} catch (Exception e) {
					failures.append(failures.length() == 0 ? "" : "\n");
					failures.append("Unable to send message to '" + to + "': " + reason(e));
				}
				gauge.setValue(i + 1);
			}
			Form result;
			if (failures.length() == 0) {
				result = new Form("Info");
				result.append("Message sent");
				next = returnScreen;
			} else {
				result = new Form("Error");
				result.append(failures.toString());
				next = composeForm != null ? composeForm : returnScreen;
			}
			result.addCommand(okCommand);
			result.setCommandListener(this);
			display.setCurrent(result);
		}

		private void sendOne(String to) throws IOException {
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + number(to));
			try {
				TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				conn.send(message);
			} finally {
				conn.close();
			}
		}

		public void commandAction(Command c, Displayable d) {
			display.setCurrent(next);
		}
	}

	static String reason(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
