package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Choice;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/**
 * Sending mail through the proxy replacement to GreenMail on
 * loopback, which the tests read to check what was sent.
 */
public class MailSendTest {
	static Driver app;

	@Before
	public void fresh() throws Exception {
		app = Mail.fresh(app);
	}

	/** Ticks an entry of a recipient list (To, Cc, Bcc) and presses Ok. */
	static void pick(String list, String entry) {
		app.press(list).waitFor(list);
		Choice l = app.list();
		app.select(Driver.index(l, entry), true);
		app.press("Ok").waitFor("Subject");
	}

	/** Preview, then Send; waits for the answer. */
	static void previewAndSend() {
		app.press("Preview").waitFor("Preview");
		app.press("Send");
	}

	/** Waits for the answer to a send that worked. */
	static void sent() {
		app.waitFor("Info");
		assertEquals("Message sent successfully", app.text());
	}

	/** A new message with To, Cc and Bcc reaches all three; the Bcc is not named in it. */
	@Test
	public void composeAndSend() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		RecipientsTest.addContact(app, "Adam", "adam@localhost", "");
		RecipientsTest.addContact(app, "Eve", "eve@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Plans");
		pick("To", "(Zoe)zoe@localhost");
		pick("Cc", "(Adam)adam@localhost");
		pick("Bcc", "(Eve)eve@localhost");
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "See you at ten");
		app.press("Preview").waitFor("Preview");
		app.press("Send");
		sent();
		List<MimeMessage> got = Mail.received("Plans");
		assertEquals(3, got.size());
		MimeMessage m = got.get(0);
		assertEquals("ann@localhost", Mail.header(m, "From"));
		assertEquals("Zoe <zoe@localhost>", Mail.header(m, "To"));
		assertEquals("Adam <adam@localhost>", Mail.header(m, "Cc"));
		assertEquals("", Mail.header(m, "Bcc"));
		assertEquals("See you at ten", Mail.text(m).trim());
		assertEquals(1, Mail.inbox(Mail.server.getUserManager().getUserByEmail("eve@localhost")).getMessageCount());
	}

	/**
	 * Preview without recipients, or for an account without SMTP settings, says so and sends nothing; a
	 * send the SMTP server refuses says it failed.
	 */
	@Test
	public void checksBeforeSending() throws Exception {
		Mail.account(app, "ann@localhost", "secret", "POP", 3110, 0);
		Mail.account(app, "bob@localhost", "pw", "POP", 3110, 1);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("From");
		app.press("Ok").waitFor("Subject");
		app.type("Subject", "Nothing");
		app.press("Preview").waitFor("Error");
		assertTrue(app.text().startsWith("You must configure your Outgoing (SMTP) settings for this email account."));
		app.press("Ok").waitFor("Subject");
		app.press("From").waitFor("From");
		app.select(Driver.index(app.list(), "bob@localhost"), true);
		app.press("Ok").waitFor("Subject");
		app.press("Preview").waitFor("Error");
		assertEquals("No message recipients have been selected. Select 'To' to select a message recipient.", app.text());
		app.press("Ok").waitFor("Subject");
		pick("To", "(Zoe)zoe@localhost");
		previewAndSend();
		app.waitFor("Error");
		assertEquals("Message failed to be sent. Check your username, password and SMTP settings for this account.", app.text());
		assertEquals(0, Mail.server.getReceivedMessages().length);
	}

	/**
	 * Reply all answers the sender and copies the other recipients, quoting the original under the new text;
	 * Forward sends the original's text and attachment on to a new recipient.
	 */
	@Test
	public void replyAllAndForward() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		MimeMessage original = Mail.message("Bob <bob@localhost>", "ann@localhost", "Minutes", "Notes of the meeting");
		original.setRecipients(jakarta.mail.Message.RecipientType.CC, "carl@localhost");
		jakarta.mail.internet.MimeMultipart mixed = new jakarta.mail.internet.MimeMultipart();
		jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
		text.setText("Notes of the meeting");
		jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
		file.setText("a,b\n1,2\n");
		file.setFileName("table.csv");
		file.setDisposition("attachment");
		mixed.addBodyPart(text);
		mixed.addBodyPart(file);
		original.setContent(mixed);
		original.saveChanges();
		ann.deliver(original);
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Dave", "dave@localhost", "");
		Mail.receive(app);
		Mail.list(app, "INBOX");
		app.press("Reply all").waitFor("Subject");
		assertEquals("Re: Minutes", app.value("Subject"));
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "Thanks, agreed");
		previewAndSend();
		sent();
		MimeMessage reply = Mail.received("Re: Minutes").get(0);
		assertEquals("Bob <bob@localhost>", Mail.header(reply, "To"));
		assertEquals("carl@localhost", Mail.header(reply, "Cc"));
		assertEquals(original.getMessageID(), Mail.header(reply, "In-Reply-To"));
		String quoted = Mail.text(reply);
		assertTrue(quoted, quoted.startsWith("Thanks, agreed\n\nOn ") && quoted.indexOf("Bob <bob@localhost> wrote:\n> Notes of the meeting") > 0);

		app.press("Ok");
		Mail.list(app, "INBOX");
		app.press("Forward").waitFor("Subject");
		assertEquals("FWD: Minutes", app.value("Subject"));
		pick("To", "(Dave)dave@localhost");
		previewAndSend();
		sent();
		MimeMessage forwarded = Mail.received("FWD: Minutes").get(0);
		assertEquals("Dave <dave@localhost>", Mail.header(forwarded, "To"));
		jakarta.mail.Multipart parts = (jakarta.mail.Multipart) forwarded.getContent();
		assertTrue(Mail.text(forwarded).indexOf("---------- Forwarded message ----------\nFrom: Bob <bob@localhost>") >= 0);
		assertEquals("table.csv", parts.getBodyPart(1).getFileName());
	}

	/**
	 * Send on a draft shows its Preview, whose Send sends it as stored and removes it from Drafts; a draft
	 * without recipients gets the Preview's error and is kept, as is one whose send the answer does not confirm.
	 */
	@Test
	public void sendDraft() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.press("New draft").waitFor("Subject");
		app.type("Subject", "Nobody");
		app.press("Save & exit").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.press("Send").waitFor("Error");
		assertEquals("No message recipients have been selected. Select 'To' to select a message recipient.", app.text());
		app.press("Ok").waitFor("Drafts");
		assertEquals("[Nobody]", Driver.entries(app.list()));
		app.press("New draft").waitFor("Subject");
		app.type("Subject", "Later");
		pick("To", "(Zoe)zoe@localhost");
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "Written before");
		app.press("Save & exit").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.highlight("Later").press("Send").waitFor("Preview");
		Web.pressCutShort(app, "Send", "Error");
		assertEquals("Message failed to be sent. Check your username, password and SMTP settings for this account.", app.text());
		app.pressTo("Ok", "Drafts");
		assertEquals("[Later, Nobody]", Driver.entries(app.list()));
		app.highlight("Later").press("Send").waitFor("Preview");
		app.press("Send");
		sent();
		MimeMessage m = Mail.received("Later").get(0);
		assertEquals("Zoe <zoe@localhost>", Mail.header(m, "To"));
		assertEquals("Written before", Mail.text(m).trim());
		app.pressTo("Ok", "Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Nobody]", Driver.entries(app.list()));
	}

	/** Tell A Friend with an account sends the prefilled invitation by email. */
	@Test
	public void tellAFriend() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Tell A Friend").press("Select").waitFor("Subject");
		assertEquals("Check out Pico!", app.value("Subject"));
		pick("To", "(Zoe)zoe@localhost");
		previewAndSend();
		sent();
		MimeMessage m = Mail.received("Check out Pico!").get(0);
		assertTrue(Mail.text(m).startsWith("I wanted to let you know about Pico"));
	}
}
