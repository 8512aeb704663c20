/*
 * Drives the app's interface to attach two files from directory c to an outgoing mail, and to save
 * a received attachment into c. Before each test, c is emptied and Mail.fresh supplies the driver.
 * The sent mail is read back from the received messages and its parts are compared byte for byte.
 * The saved attachment is read straight from disk.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import jakarta.activation.DataHandler;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Test;

/**
 * The files module in mail jobs of both programs, with the proxy replacement and GreenMail: attach
 * and send, save an attachment.
 */
public class MailFilesTest {
	/**
	 * Reassigned before each test by Mail.fresh, which is handed the previous driver.
	 */
	static Driver app;
	static File c;

	@Before
	public void fresh() throws Exception {
		// Emptied before every test, so the listings "[note.txt, pic.png]" and "[]" below hold
		// exactly.
		c = new File(Driver.files(), "c");
		Driver.clear(c);
		app = Mail.fresh(app);
	}

	/**
	 * Copies a part's decoded content in 4096-byte chunks until read stops returning bytes, so
	 * attachment bodies can be compared with the originals.
	 */
	static byte[] bytes(Part p) throws Exception {
		InputStream in = p.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/**
	 * Two files picked under Attachments are read by the worker (their time and bytes) and the mail that
	 * arrives carries both.
	 */
	@Test
	public void sendTwoFiles() throws Exception {
		// Includes the bytes 0 and 0xff, so the comparison fails if a text-style encoding alters
		// binary content on the way.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, (byte) 0xff};
		Files.write(new File(c, "pic.png").toPath(), png);
		Files.write(new File(c, "note.txt").toPath(), "A note".getBytes("UTF-8"));
		// No password: SMTP Settings, opened before the new account is saved, prefills the stored (empty) one.
		Mail.user("me@localhost", "");
		Mail.account(app, "me@localhost", "", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Two files");
		app.press("To").waitFor("To");
		app.highlight("(Zoe)zoe@localhost").press("Ok").waitFor("Subject");
		app.press("Attachments");
		// In this program Attachments first opens an empty attached-files list and Attach file
		// opens the picker; otherwise Attachments goes straight to Select file.
		if (Web.v35(app)) {
			app.waitForList("Attached files", "[]");
			app.press("Attach file");
		}
		app.waitForList("Select file", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[note.txt, pic.png]");
		app.choose("note.txt");
		app.waitForList("Attached files", "[file:///c/note.txt]");
		app.press("Attach file");
		app.waitForList("Select file", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[note.txt, pic.png]");
		app.choose("pic.png");
		app.waitForList("Attached files", "[file:///c/note.txt, file:///c/pic.png]");
		app.press("Ok").waitFor("Subject");
		app.press("Preview").waitFor("Preview");
		app.press("Send").waitFor("Info");
		assertEquals("Message sent successfully", app.text());
		MimeMessage m = Mail.received("Two files").get(0);
		Multipart parts = (Multipart) m.getContent();
		// Part 0 is the text body and the attachments follow in the order they were picked, so
		// note.txt is 1 and pic.png is 2.
		assertEquals(3, parts.getCount());
		assertEquals("note.txt", parts.getBodyPart(1).getFileName());
		assertArrayEquals("A note".getBytes("UTF-8"), bytes(parts.getBodyPart(1)));
		assertEquals("pic.png", parts.getBodyPart(2).getFileName());
		assertArrayEquals(png, bytes(parts.getBodyPart(2)));
	}

	/** Save attachment on a received message writes the attachment's bytes under its name, then shows the message again. */
	@Test
	public void saveAttachment() throws Exception {
		MimeMessage m = Mail.message("ann@localhost", "me@localhost", "Report", "See the file");
		MimeMultipart mixed = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("See the file", "UTF-8");
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource("Figures: 1 2 3".getBytes("UTF-8"), "text/plain")));
		file.setFileName("report.txt");
		file.setDisposition(Part.ATTACHMENT);
		mixed.addBodyPart(text);
		mixed.addBodyPart(file);
		m.setContent(mixed);
		// Needed after setContent so the headers match the new multipart before delivery.
		m.saveChanges();
		Mail.user("me@localhost", "pw").deliver(m);
		Mail.account(app, "me@localhost", "pw", "POP", 3110);
		Mail.receive(app);
		List inbox = Mail.list(app, "INBOX");
		app.select(0, true);
		app.press("Open");
		Form page = Web.page(app, "Report");
		Web.press(Web.item(page, "report.txt"), "Save attachment");
		app.waitForList("Save to", "[c/]");
		app.choose("c/");
		// The directory is empty because c is cleared before each test.
		app.waitForList("c/", "[]");
		app.press("Save here").waitFor("Save file");
		// The save dialog is prefilled with the attachment's own file name.
		assertEquals("report.txt", app.value("File name:"));
		app.press("Ok").waitFor("Info");
		assertEquals("Figures: 1 2 3", new String(Files.readAllBytes(new File(c, "report.txt").toPath()), "UTF-8"));
		app.press("Ok").waitFor("Report");
		// The same Form instance comes back, not a reloaded page.
		assertSame(page, app.screen());
	}
}
