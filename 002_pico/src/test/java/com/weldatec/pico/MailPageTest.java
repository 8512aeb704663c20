package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/** A message as a page: its attachments and the server's question on a large one; Saved Msgs. */
public class MailPageTest {
	static Driver app;
	static GreenMailUser ann;

	@Before
	public void fresh() throws Exception {
		app = Mail.fresh(app);
		ann = Mail.user("ann@localhost", "secret");
	}

	/** Receives with the one (POP) account and opens the newest message. */
	static Form open(String subject) {
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.receive(app);
		Mail.list(app, "INBOX");
		app.press("Open");
		return Web.page(app, subject);
	}

	static MimeBodyPart text(String text, String fileName) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setText(text);
		p.setFileName(fileName);
		p.setDisposition("attachment");
		return p;
	}

	/** A small text attachment opens at once; a large one brings the server's question, Yes loads it. */
	@Test
	public void attachments() throws Exception {
		StringBuffer log = new StringBuffer();
		for (int i = 0; i < 1500; i++) {
			log.append("line ").append(i).append(" 123456789 123456789 123456789 123456789 123456789 123456789\n");
		}
		MimeMultipart mixed = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Logs attached");
		mixed.addBodyPart(body);
		mixed.addBodyPart(text(log.toString(), "log.txt"));
		mixed.addBodyPart(text("short note", "note.txt"));
		MimeMessage m = Mail.message("bob@localhost", "ann@localhost", "Logs", "");
		m.setContent(mixed);
		m.saveChanges();
		ann.deliver(m);
		Form page = open("Logs");
		Web.press(Web.item(page, "note.txt"), "Select");
		assertEquals("short note", Web.texts(Web.page(app, "note.txt")));
		app.press("Back");
		Web.press(Web.item(Web.page(app, "Logs"), "log.txt"), "Select");
		app.waitFor("Large attachment");
		app.press("Yes");
		assertTrue(Web.texts(Web.page(app, "log.txt")).indexOf("line 1499 123456789") > 0);
	}

	/** Save msg keeps the message; Saved Msgs opens it again with the proxy stopped. */
	@Test
	public void saveAndReadOffline() throws Exception {
		Web.settings(app, "Cache", "Saved Pages Settings").tick("Enable 'Save msg' command", true);
		Web.closeSettings(app);
		Mail.deliver(ann, "Bob <bob@localhost>", "Ticket", "Seat 12A, gate 4");
		open("Ticket");
		app.press("Save msg");
		assertEquals("Email message has been successfully saved in 'Pico -> Email -> Saved Msgs'",
				Web.texts(Web.page(app, "Info")));
		Web.stopProxy();
		try {
			app = Web.started(app.restart());
			app.highlight("Email").press("Select").waitFor("Email");
			app.choose("Saved Msgs").waitFor("Saved Msgs");
			app.highlight("Ticket").press("Open");
			String text = Web.texts(Web.page(app, "Ticket"));
			assertTrue(text, text.startsWith("From: Bob <bob@localhost>") && text.endsWith("Seat 12A, gate 4"));
		} finally {
			Web.startProxy();
		}
	}
}
