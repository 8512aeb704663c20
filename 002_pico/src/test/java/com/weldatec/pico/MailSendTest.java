/*
 * Drives the email screens end to end: each test sets up a GreenMail user and a matching in-app
 * account, composes or opens a message, and then checks what the server received through
 * Mail.received and Mail.header. The driver is held in a static field and copied into
 * DraftsTest.app so that DraftsTest.pick works on the same session. send() is the shared
 * Preview-then-Send step, and it asserts the success notice that other test classes rely on.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/** Sending mail through the proxy replacement to GreenMail. */
public class MailSendTest {
	/**
	 * Static so that helpers in other test classes, such as MailShareTest, can point it at their
	 * own driver before calling send().
	 */
	static Driver app;

	@Before
	public void fresh() throws Exception {
		// Mail.fresh gets the previous driver, and the result is also given to DraftsTest so that
		// its pick helper acts on this session.
		app = DraftsTest.app = Mail.fresh(app);
	}

	/** Preview, then Send; the answer of a send that worked. */
	static void send() {
		app.press("Preview").waitFor("Preview");
		// Sending only works from the Preview screen, so the wait for Preview above has to finish
		// first.
		app.press("Send").waitFor("Info");
		assertEquals("Message sent successfully", app.text());
	}

	/** A new message with To, Cc and Bcc reaches all three; the Bcc is not named in it. */
	@Test
	public void composeAndSend() throws Exception {
		// Creates the GreenMail mailbox. The account on the next line logs in to it with the same
		// name and password.
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		RecipientsTest.addContact(app, "Adam", "adam@localhost", "");
		RecipientsTest.addContact(app, "Eve", "eve@localhost", "");
		// Each addContact returns to the main list, so Email is opened only after all three
		// contacts exist.
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Plans");
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		DraftsTest.pick("Cc", "(Adam)adam@localhost", "Subject");
		DraftsTest.pick("Bcc", "(Eve)eve@localhost", "Subject");
		app.press("Msg body").waitFor("Msg Body");
		// The body screen has no labelled field, so null is passed for the label.
		app.type(null, "See you at ten");
		send();
		java.util.List<MimeMessage> got = Mail.received("Plans");
		// Three copies arrive, one each for the To, Cc and Bcc recipients, all with the subject
		// Plans.
		assertEquals(3, got.size());
		assertEquals("Zoe <zoe@localhost>", Mail.header(got.get(0), "To"));
		assertEquals("Adam <adam@localhost>", Mail.header(got.get(0), "Cc"));
		// The Bcc recipient gets the message, but the header reads as empty.
		assertEquals("", Mail.header(got.get(0), "Bcc"));
		assertEquals("See you at ten", Mail.text(got.get(0)).trim());
	}

	/**
	 * Preview for an account without SMTP settings, or without recipients, says so; a send the SMTP
	 * server refuses says it failed. Nothing is sent.
	 */
	@Test
	public void checksBeforeSending() throws Exception {
		Mail.account(app, "ann@localhost", "secret", "POP", 3110, 0);
		Mail.account(app, "bob@localhost", "pw", "POP", 3110, 1);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		// With two accounts, Send first asks for a From account. Select takes the highlighted one,
		// ann, whose Preview then fails.
		app.choose("Send").waitFor("From");
		app.press("Select").waitFor("Subject");
		app.press("Preview").waitFor("Error");
		assertTrue(app.text().startsWith("You must configure your Outgoing (SMTP) settings for this email account."));
		app.press("Ok").waitFor("Subject");
		app.press("From").waitFor("From");
		// Switching to bob moves past the SMTP check, so the next error is about the missing
		// recipients.
		app.highlight("bob@localhost").press("Select").waitFor("Subject");
		app.press("Preview").waitFor("Error");
		assertEquals("No message recipients have been selected. Select 'To' to select a message recipient.", app.text());
		app.press("Ok").waitFor("Subject");
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		app.press("Preview").waitFor("Preview");
		app.press("Send").waitFor("Error");
		assertEquals("Message failed to be sent. Check your username, password and SMTP settings for this account.", app.text());
		// Neither the refused send nor the earlier failed previews left a message on the server.
		assertEquals(0, Mail.server.getReceivedMessages().length);
	}

	/** Reply all answers the sender and copies the others, quoting the original; Forward carries it on. */
	@Test
	public void replyAllAndForward() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		MimeMessage original = Mail.message("Bob <bob@localhost>", "ann@localhost", "Minutes", "Notes of the meeting");
		original.setRecipients(jakarta.mail.Message.RecipientType.CC, "carl@localhost");
		// saveChanges sets the Message-ID, which the reply must echo back in In-Reply-To.
		original.saveChanges();
		ann.deliver(original);
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Dave", "dave@localhost", "");
		// Fetches ann's mailbox, which holds the original, before the INBOX is listed.
		Mail.receive(app);
		Mail.list(app, "INBOX");
		app.press("Reply all").waitFor("Subject");
		assertEquals("Re: Minutes", app.value("Subject"));
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "Agreed");
		send();
		MimeMessage reply = Mail.received("Re: Minutes").get(0);
		assertEquals("Bob <bob@localhost>", Mail.header(reply, "To"));
		// Carl was only a Cc on the original, so Reply all copies him rather than addressing him.
		assertEquals("carl@localhost", Mail.header(reply, "Cc"));
		assertEquals(original.getMessageID(), Mail.header(reply, "In-Reply-To"));
		// Greater than zero: the quote starts after the reply's own text, not at the very
		// beginning.
		assertTrue(Mail.text(reply).indexOf("Bob <bob@localhost> wrote:\n> Notes of the meeting") > 0);
		// Dismisses the success notice before the INBOX is opened again for Forward.
		app.press("Ok");
		Mail.list(app, "INBOX");
		app.press("Forward").waitFor("Subject");
		DraftsTest.pick("To", "(Dave)dave@localhost", "Subject");
		send();
		MimeMessage forwarded = Mail.received("FWD: Minutes").get(0);
		assertEquals("Dave <dave@localhost>", Mail.header(forwarded, "To"));
		assertTrue(Mail.text(forwarded).indexOf("---------- Forwarded message ----------\nFrom: Bob <bob@localhost>") >= 0);
	}

	/**
	 * Send on a draft sends it as stored and removes it from Drafts; one whose send the answer does not confirm
	 * gets the error, whose Ok returns to Drafts, where it is kept.
	 */
	@Test
	public void sendDraft() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.press("New draft").waitFor("Subject");
		app.type("Subject", "Later");
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		app.press("Save & exit").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		// The first Send on the draft ends on the error screen instead of the success notice.
		Web.pressCutShort(app, "Send", "Error");
		assertEquals("Message failed to be sent. Check your username, password and SMTP settings for this account.", app.text());
		app.pressTo("Ok", "Drafts");
		// After the failure the draft is still listed.
		assertEquals("[Later]", Driver.entries(app.list()));
		app.press("Send").waitFor("Info");
		assertEquals("Message sent successfully", app.text());
		assertEquals("Zoe <zoe@localhost>", Mail.header(Mail.received("Later").get(0), "To"));
		app.pressTo("Ok", "Email");
		app.choose("Drafts").waitFor("Drafts");
		// The successful send removed the draft.
		assertEquals("[]", Driver.entries(app.list()));
	}

	/** Tell A Friend with an account sends the prefilled invitation by email. */
	@Test
	public void tellAFriend() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		RecipientsTest.addContact(app, "Zoe", "zoe@localhost", "");
		app.highlight("Tell A Friend").press("Select").waitFor("Subject");
		// The Tell A Friend subject is filled in already, so only a recipient is picked.
		assertEquals("Check out Pico!", app.value("Subject"));
		DraftsTest.pick("To", "(Zoe)zoe@localhost", "Subject");
		send();
		assertTrue(Mail.text(Mail.received("Check out Pico!").get(0)).startsWith("I wanted to let you know about Pico"));
	}
}
