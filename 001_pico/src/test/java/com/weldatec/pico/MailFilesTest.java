package com.weldatec.pico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

/** J23-10 with the proxy replacement and GreenMail: the files attached to an email travel with it. */
public class MailFilesTest {
	static Driver app;
	static File c;

	@Before
	public void fresh() throws Exception {
		c = new File(Driver.files(), "c");
		FilesTest.clear(c);
		System.out.println("B " + System.currentTimeMillis());
		app = Mail.fresh(app);
		System.out.println("F " + System.currentTimeMillis());
	}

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
	 * J23-10: two files picked under Attachments are read by the worker (their time and bytes) and the mail that
	 * arrives carries both.
	 */
	@Test
	public void sendTwoFiles() throws Exception {
		byte[] png = Web.resource("/ocr.png");
		Files.write(new File(c, "pic.png").toPath(), png);
		Files.write(new File(c, "note.txt").toPath(), "A note".getBytes("UTF-8"));
		Mail.user("me@localhost", "");
		Mail.account(app, "me@localhost", "", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Two files");
		DraftsTest.app = app;
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		app.press("Attachments");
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
		assertEquals(3, parts.getCount());
		assertEquals("note.txt", parts.getBodyPart(1).getFileName());
		assertArrayEquals("A note".getBytes("UTF-8"), bytes(parts.getBodyPart(1)));
		assertEquals("pic.png", parts.getBodyPart(2).getFileName());
		assertArrayEquals(png, bytes(parts.getBodyPart(2)));
		System.out.println("E " + System.currentTimeMillis());
	}

	/** J23-35: Save attachment on a received message writes the attachment's bytes under its name, then shows the message again. */
	@Test
	public void saveAttachment() throws Exception {
		com.icegreen.greenmail.user.GreenMailUser me = Mail.user("me@localhost", "pw");
		MimeMessage m = Mail.message("ann@localhost", "me@localhost", "Report", "See the file");
		jakarta.mail.internet.MimeMultipart mixed = new jakarta.mail.internet.MimeMultipart();
		jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
		text.setText("See the file", "UTF-8");
		jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
		file.setContent(new jakarta.mail.internet.MimeMultipart());
		file.setDataHandler(new jakarta.activation.DataHandler(
				new jakarta.mail.util.ByteArrayDataSource("Figures: 1 2 3".getBytes("UTF-8"), "text/plain")));
		file.setFileName("report.txt");
		file.setDisposition(Part.ATTACHMENT);
		mixed.addBodyPart(text);
		mixed.addBodyPart(file);
		m.setContent(mixed);
		m.saveChanges();
		me.deliver(m);
		System.out.println("T " + System.currentTimeMillis());
		Mail.account(app, "me@localhost", "pw", "POP", 3110);
		System.out.println("T " + System.currentTimeMillis());
		Mail.receive(app);
		System.out.println("T " + System.currentTimeMillis());
		javax.microedition.lcdui.List inbox = Mail.list(app, "INBOX");
		System.out.println("T " + System.currentTimeMillis());
		inbox.setSelectedIndex(0, true);
		app.press("Open");
		javax.microedition.lcdui.Form page = Web.page(app, "Report");
		System.out.println("T " + System.currentTimeMillis());
		long t0 = System.currentTimeMillis();
		Web.press(Web.item(page, "report.txt"), "Save attachment");
		app.waitForList("Save to", "[c/]");
		System.out.println(System.currentTimeMillis() - t0);
		app.choose("c/");
		app.waitForList("c/", "[]");
		app.press("Save here").waitFor("Save file");
		assertEquals("report.txt", app.value("File name:"));
		app.press("Ok").waitFor("Info");
		assertEquals("Figures: 1 2 3", new String(Files.readAllBytes(new File(c, "report.txt").toPath()), "UTF-8"));
		app.press("Ok").waitFor("Report");
		org.junit.Assert.assertSame(page, app.screen());
		System.out.println("E " + System.currentTimeMillis());
	}
}
