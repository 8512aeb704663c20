package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

/** Share Using > Email sends what was shared. */
public class MailShareTest {
	static Driver app;

	/** One account (ann) and one contact (Zoe). */
	@Before
	public void fresh() throws Exception {
		app = DraftsTest.app = Mail.fresh(app);
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
	}

	/** Share Using > Email, then email(subject). */
	static MimeMessage shareByEmail(String subject) throws Exception {
		app.highlight("Email").press("Select").waitFor("Subject");
		return email(subject);
	}

	/** On the new message: a subject, To Zoe, Preview and Send; the message Zoe got. */
	static MimeMessage email(String subject) throws Exception {
		app.type("Subject", subject);
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		MailSendTest.app = app;
		MailSendTest.send();
		return Mail.received(subject).get(0);
	}

	/** A bookmark's Share sends its URL as the message text. */
	@Test
	public void shareBookmark() throws Exception {
		app.highlight("Web").press("Select").waitFor("Web");
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		app.highlight("Tech").press("Open");
		Web.entry(app, "Engadget");
		app.highlight("Engadget").press("Share").waitFor("Share Using");
		assertEquals("http://www.engadget.com/", Mail.text(shareByEmail("Link")).trim());
	}

	/** A contact's Share sends the contact's text. */
	@Test
	public void shareContact() throws Exception {
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight("(Zoe)zoe@localhost").press("Share").waitFor("Share Using");
		assertTrue(Mail.text(shareByEmail("Card")).indexOf("zoe@localhost") >= 0);
	}

	/** A page image's Share > Image > Email shows it as "Shared image" and sends it attached. */
	@Test
	public void sharePageImage() throws Exception {
		Web.settings(app, "Images", "Image Settings").tick("On", true);
		Web.closeSettings(app);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		Web.file("/wide.png", "image/png", png.toByteArray());
		Web.enterUrl(app, Web.page("/pictures.html", "<html><head><title>Pictures</title></head><body><img src=\"wide.png\"></body></html>"));
		Web.press(Web.image(Web.page(app, "Pictures"), 0), "Share");
		app.waitFor("Share What");
		app.highlight("Image").press("Select").waitFor("Share Using");
		app.highlight("Email").press("Select").waitFor("Subject");
		app.press("Shared image").waitFor("Shared image");
		assertEquals(80, ((ImageItem) ((javax.microedition.lcdui.Form) app.screen()).get(0)).getImage().getWidth());
		app.press("Ok").waitFor("Subject");
		MimeMessage m = email("Picture");
		Multipart parts = (Multipart) m.getContent();
		assertEquals("wide.png", parts.getBodyPart(1).getFileName());
		assertEquals(80, ImageIO.read(parts.getBodyPart(1).getInputStream()).getWidth());
	}
}
