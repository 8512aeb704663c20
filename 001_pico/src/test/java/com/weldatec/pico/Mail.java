package com.weldatec.pico;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import picoproxy.MailServer;

/**
 * For the mail tests: GreenMail on its loopback test ports (SMTP 3025, POP3 3110, IMAP 3143; SSL 3465, 3995, 3993)
 * in this JVM beside the proxy replacement, messages made for the test, and the steps a user takes to set up an
 * account.
 */
public class Mail {
	static GreenMail server;

	/**
	 * Starts the proxy and the mail server, or empties the running mail server (no users, no mail), and starts the
	 * MIDlet (Pico 2.3 or 3.5) with no record stores and "Connection port" 8080.
	 */
	static Driver fresh(Driver app) throws Exception {
		Web.start();
		if (server == null) {
			for (int i = 0;; i++) {
				try {
					server = MailServer.start();
					break;
				} catch (IllegalStateException e) {
					// another test JVM still holds the ports (GreenMail gives up on them after 2 s)
					if (i == 30) {
						throw e;
					}
					Driver.sleep(500);
				}
			}
		} else {
			server.reset();
		}
		if (app == null) {
			app = Driver.start();
			if (Web.v35(app)) {
				app.startupFailed();
			}
			app.waitFor(Web.home(app));
		} else {
			app = Web.v35(app) ? Driver.fresh35(app) : Driver.fresh(app);
		}
		if (Web.v35(app)) {
			Web.settings(app, "General", "General Settings").tick("8080", true);
			Web.closeSettings(app);
			Web.noInternetFeeds(app);
		} else {
			Web.openAdvanced(app);
			app.tick("8080", true);
			Web.closeAdvanced(app);
		}
		return app;
	}

	/** A mail user (login = address). */
	static GreenMailUser user(String address, String password) {
		return server.setUser(address, address, password);
	}

	/** A plain-text message. */
	static MimeMessage message(String from, String to, String subject, String text) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		m.setSubject(subject);
		m.setSentDate(new Date());
		m.setText(text, "UTF-8");
		m.saveChanges();
		return m;
	}

	/** The user's IMAP folder of this name, made if needed. */
	static MailFolder folder(GreenMailUser user, String name) throws Exception {
		return server.getManagers().getImapHostManager().createMailbox(user, name);
	}

	static MailFolder inbox(GreenMailUser user) throws Exception {
		return server.getManagers().getImapHostManager().getInbox(user);
	}

	/** The text of a message GreenMail received: its plain part. */
	static String text(jakarta.mail.Part m) throws Exception {
		Object c = m.getContent();
		if (c instanceof String) {
			return ((String) c).replace("\r", "");
		}
		return text(((jakarta.mail.Multipart) c).getBodyPart(0));
	}

	/** The addresses of a header of a message GreenMail received, as written there ("" if none). */
	static String header(MimeMessage m, String name) throws Exception {
		String h = m.getHeader(name, ", ");
		return h == null ? "" : h;
	}

	/** The stored message with this subject in the folder, or null. */
	static StoredMessage stored(MailFolder folder, String subject) throws Exception {
		for (StoredMessage m : folder.getMessages()) {
			if (subject.equals(m.getMimeMessage().getSubject())) {
				return m;
			}
		}
		return null;
	}

	/** The messages the server received by SMTP with this subject (one per recipient mailbox). */
	static java.util.List<MimeMessage> received(String subject) throws Exception {
		java.util.List<MimeMessage> found = new java.util.ArrayList<MimeMessage>();
		for (int i = 0; i < 400 && found.isEmpty(); i++) {
			for (MimeMessage m : server.getReceivedMessages()) {
				if (subject.equals(m.getSubject())) {
					found.add(m);
				}
			}
			if (found.isEmpty()) {
				Driver.sleep(25);
			}
		}
		return found;
	}

	/** Puts a message made for the test into the user's INBOX. */
	static void deliver(GreenMailUser user, String from, String subject, String text) throws Exception {
		user.deliver(message(from, user.getEmail(), subject, text));
	}

	/**
	 * From the main list: Email > Accounts > New Account with manual setup ("Email Configuration": No), the
	 * incoming protocol ("POP", "IMAP", ...) on loopback at its port, SMTP on 3025 with the same password (the SMTP
	 * form of a new account shows its password field empty); back on the main list.
	 */
	static void account(Driver app, String address, String password, String protocol, int port) {
		account(app, address, password, protocol, port, 3025);
	}

	/** Like account(...), with SMTP at this loopback port; 0 leaves the SMTP settings empty (a warning on Save). */
	static void account(Driver app, String address, String password, String protocol, int port, int smtpPort) {
		app.waitFor(Web.home(app));
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Accounts");
		for (int i = 0; i < 200 && "Email".equals(app.screen().getTitle()); i++) {
			Driver.sleep(25);
		}
		if ("Accounts".equals(app.screen().getTitle())) {
			app.press("New Account");
		}
		app.waitFor("New Account");
		app.type("Email address: ", address).press("Save").waitFor("Email Configuration");
		app.press("No").waitFor("New Account");
		app.type("Email password: ", password);
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		app.tick(protocol, true);
		app.type(protocol + " Server", "127.0.0.1").type(protocol + " Port", String.valueOf(port));
		app.press("Ok").waitFor("Advanced Settings");
		if (smtpPort != 0) {
			app.press("SMTP").waitFor("SMTP Settings");
			app.type("SMTP Server", "127.0.0.1").type("SMTP Port: ", String.valueOf(smtpPort)).type("SMTP password: ", password);
			app.press("Ok").waitFor("Advanced Settings");
		}
		app.press("Ok").waitFor("New Account");
		app.press("Save");
		if (smtpPort == 0) {
			app.waitFor("Warning");
			app.press("Ok");
		}
		app.waitFor("Email");
		app.press(Web.v35(app) ? "Back" : "Exit").waitFor(Web.home(app));
	}

	/** Main > Email > Receive; with several accounts, Next on "Select Accounts" (all preselected or ticked). */
	static void receive(Driver app) {
		app.waitFor(Web.home(app));
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Receive");
		for (int i = 0; i < 200 && "Email".equals(app.screen().getTitle()); i++) {
			Driver.sleep(25);
		}
		if ("Select Accounts".equals(app.screen().getTitle())) {
			javax.microedition.lcdui.List l = app.list();
			for (int i = 0; i < l.size(); i++) {
				app.select(i, true);
			}
			app.press("Next");
		}
	}

	/** The row of the list whose first line is this subject (message rows read "subject \nsender\ndate\npreview"). */
	static String row(javax.microedition.lcdui.List l, String subject) {
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).startsWith(subject + " \n")) {
				return l.getString(i);
			}
		}
		throw new AssertionError("no message '" + subject + "' in " + Driver.entries(l));
	}

	/** The subjects of the list's message rows, in order (folder rows as shown). */
	static String subjects(javax.microedition.lcdui.List l) {
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < l.size(); i++) {
			String s = l.getString(i);
			b.append(i == 0 ? "" : ", ").append(s.indexOf(" \n") < 0 ? s : s.substring(0, s.indexOf(" \n")));
		}
		return b.append(']').toString();
	}

	/** Selects the message row with this subject (without firing a command). */
	static void pick(Driver app, String subject) {
		javax.microedition.lcdui.List l = app.list();
		app.select(Driver.index(l, row(l, subject)), true);
	}

	/**
	 * Waits for the next message list with this title (another screen than the one shown before the last command)
	 * to finish loading.
	 */
	static javax.microedition.lcdui.List next(Driver app, javax.microedition.lcdui.Displayable before, String title) {
		for (int i = 0; i < 400 && app.screen() == before; i++) {
			Driver.sleep(25);
		}
		return list(app, title);
	}

	/** Waits for the message list with this title to finish loading (no "Loading..." ticker) and returns it. */
	static javax.microedition.lcdui.List list(Driver app, String title) {
		for (int i = 0; i < 400; i++) {
			javax.microedition.lcdui.Displayable d = app.screen();
			if (d instanceof javax.microedition.lcdui.List && title.equals(d.getTitle()) && d.getTicker() == null) {
				return (javax.microedition.lcdui.List) d;
			}
			Driver.sleep(25);
		}
		throw new AssertionError("expected list '" + title + "', showing " + Driver.describe(app.screen())
				+ (app.screen() instanceof javax.microedition.lcdui.Form ? " " + Web.texts((javax.microedition.lcdui.Form) app.screen()) : ""));
	}
}
