/*
 * Builds MIME messages in memory, delivers them to the GreenMail user ann and checks how the app
 * shows a message as a page. The cases are inline and attached images with Fullsize and Zoom, a
 * confirmation before a large text attachment, and a saved message read again after a restart with
 * the proxy stopped. Each test needs its account set up through Mail.account before open.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/**
 * A message as a page: its images (Fullsize, Zoom), a large attachment the server asks about, and
 * Save msg, then Saved Msgs with the proxy stopped.
 */
public class MailPageTest {
	static Driver app;
	static GreenMailUser ann;

	/**
	 * Each test gets a fresh driver and re-creates the user ann.
	 */
	@Before
	public void fresh() throws Exception {
		app = Mail.fresh(app);
		ann = Mail.user("ann@localhost", "secret");
	}

	/**
	 * A blank RGB image of the given size encoded as PNG; only its width matters to the
	 * assertions.
	 */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Sets neither file name, disposition nor Content-ID; callers add whichever they need.
	 */
	static MimeBodyPart part(byte[] data, String type) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(data, type)));
		return p;
	}

	/** Receives with the one account and opens the newest message. */
	static Form open(String subject) {
		Mail.receive(app);
		Mail.list(app, "INBOX");
		// Open acts on the focused row; each test delivers a single message, so that row is the
		// one wanted.
		app.press("Open");
		return Web.page(app, subject);
	}

	/**
	 * An HTML message shows the image it names by cid: where it stands and its attached photo below; Fullsize loads
	 * the photo at its own size from the message, Zoom shows the inline image twice as wide.
	 */
	@Test
	public void images() throws Exception {
		Web.openAdvanced(app);
		app.press("Images").waitFor("Image Settings");
		// With images on and Low chosen, the 200-pixel photo is drawn 80 wide while the 40-pixel
		// logo keeps its width.
		app.tick("On", true).tick("Low", true).press("Ok").waitFor("Advanced Settings");
		Web.closeAdvanced(app);
		// The HTML and the logo it names are grouped as related, then placed in a mixed multipart
		// beside the photo attachment.
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart html = new MimeBodyPart();
		html.setText("<html><body><p>Our logo:</p><img src=\"cid:logo@x\"><p>Regards</p></body></html>", "UTF-8", "html");
		MimeBodyPart logo = part(png(40, 20), "image/png");
		// Set with angle brackets; the cid: URL in the HTML names it without them.
		logo.setContentID("<logo@x>");
		logo.setDisposition("inline");
		related.addBodyPart(html);
		related.addBodyPart(logo);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(related);
		MimeBodyPart photo = part(png(200, 100), "image/png");
		photo.setFileName("photo.png");
		photo.setDisposition("attachment");
		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(body);
		mixed.addBodyPart(photo);
		MimeMessage m = Mail.message("bob@localhost", "ann@localhost", "Pictures", "");
		m.setContent(mixed);
		m.saveChanges();
		ann.deliver(m);
		Mail.account(app, "ann@localhost", "secret", "IMAP", 3143);
		Form page = open("Pictures");
		// The image between the two paragraphs adds no text, so they read as adjacent lines.
		assertTrue(Web.texts(page), Web.texts(page).indexOf("Our logo:\nRegards") >= 0);
		assertEquals(40, Web.image(page, 0).getImage().getWidth());
		assertEquals("photo.png", Web.image(page, 1).getLabel());
		assertEquals(80, Web.image(page, 1).getImage().getWidth());

		Web.press(Web.image(page, 1), "Fullsize image");
		// Fullsize loads in the background, so the screen is polled up to 200 times 25 ms, about
		// five seconds.
		for (int i = 0; i < 200 && !(app.screen() instanceof ImageViewer); i++) {
			Driver.sleep(25);
		}
		// The viewer's private image keeps the photo's own 200 pixels, unlike the 80 on the page.
		assertEquals(200, ((Image) Driver.field(app.screen(), ImageViewer.class, "image")).getWidth());
		app.press("Back");
		page = Web.page(app, "Pictures");
		Web.press(Web.image(page, 0), "Zoom image");
		// Zoom doubles the 40-pixel logo to 80.
		assertEquals(80, Web.image(Web.page(app, "Zoom Image"), 0).getImage().getWidth());
	}

	/**
	 * Selecting a large text attachment brings the server's question first; Yes loads it as a page. A small
	 * one opens at once.
	 */
	@Test
	public void largeAttachmentAsks() throws Exception {
		StringBuffer log = new StringBuffer();
		// Each line is "line i", then 100 copies of a 10-character group, then a newline: 1007 to
		// 1009 characters, 151240 in all across 150 lines.
		for (int i = 0; i < 150; i++) {
			log.append("line ").append(i);
			for (int j = 0; j < 100; j++) {
				log.append(" 123456789");
			}
			log.append('\n');
		}
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Logs attached");
		MimeBodyPart big = new MimeBodyPart();
		big.setText(log.toString());
		big.setFileName("log.txt");
		big.setDisposition("attachment");
		MimeBodyPart small = new MimeBodyPart();
		small.setText("short note");
		small.setFileName("note.txt");
		small.setDisposition("attachment");
		MimeMultipart mixed = new MimeMultipart();
		mixed.addBodyPart(text);
		mixed.addBodyPart(big);
		mixed.addBodyPart(small);
		MimeMessage m = Mail.message("bob@localhost", "ann@localhost", "Logs", "");
		m.setContent(mixed);
		m.saveChanges();
		ann.deliver(m);
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Form page = open("Logs");
		Web.press(Web.item(page, "note.txt"), "Select");
		assertEquals("short note", Web.texts(Web.page(app, "note.txt")));
		app.press("Back");
		page = Web.page(app, "Logs");
		Web.press(Web.item(page, "log.txt"), "Select");
		app.waitFor("Large attachment");
		// 151240 bytes is about 148 KB, and the pattern accepts 140 to 159 KB.
		assertTrue(Web.texts((Form) app.screen()).matches("'log.txt' is 1[45]\\d KB. Load it anyway\\?"));
		app.press("Yes");
		String shown = Web.texts(Web.page(app, "log.txt"));
		// Both the first and the last line must appear, so the whole file was loaded.
		assertTrue(shown.startsWith("line 0 123456789") && shown.indexOf("line 149 123456789") > 0);
	}

	/** Save msg keeps the message; Saved Msgs opens it again with the proxy stopped. */
	@Test
	public void saveAndReadOffline() throws Exception {
		Web.openAdvanced(app);
		app.press("Saved pages").waitFor("Saved Pages Settings");
		// The Save msg command appears only once this option is ticked.
		app.tick("Enable 'Save msg' command", true).press("Ok").waitFor("Advanced Settings");
		Web.closeAdvanced(app);
		Mail.deliver(ann, "Bob <bob@localhost>", "Ticket", "Seat 12A, gate 4");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		open("Ticket");
		app.press("Save msg");
		assertEquals("Email message has been successfully saved in 'Pico -> Email -> Saved Msgs'",
				Web.texts(Web.page(app, "Info")));
		// The finally block restarts the proxy even when an assertion fails, so later tests still
		// have it.
		Web.stopProxy();
		try {
			// The restarted driver replaces app so that the next test's Mail.fresh receives it.
			app = app.restart();
			app.waitFor("Pico 2.3");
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
