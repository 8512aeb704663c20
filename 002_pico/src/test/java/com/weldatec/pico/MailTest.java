package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/** J35-05..08, J35-17, J35-21: receiving and handling mail through the proxy replacement, from GreenMail on loopback. */
public class MailTest {
	static Driver app;

	@Before
	public void fresh() throws Exception {
		app = Mail.fresh(app);
	}

	/** J35-05: Receive with two accounts (POP and IMAP) lists both; rows start with the subject, not the folder. */
	@Test
	public void receiveFromTwoAccounts() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		Mail.deliver(ann, "bob@localhost", "First", "Hello one");
		Mail.deliver(ann, "Carl <carl@localhost>", "Second", "Hello two");
		Mail.deliver(Mail.user("bob@localhost", "pw"), "ann@localhost", "Lunch", "At noon?");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		Mail.receive(app);
		List l = Mail.list(app, "Message Summary");
		assertEquals("[Second, First, Lunch]", Mail.subjects(l));
		assertTrue(Mail.row(l, "Second").startsWith("Second \n[ann@localhost]\nCarl\n"));
		assertTrue(Mail.row(l, "Second").endsWith("\nHello two"));
	}

	/** J35-05: a wrong password shows the server's answer, named with the account, instead of a list. */
	@Test
	public void wrongPassword() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "guess", "POP", 3110);
		Mail.receive(app);
		app.waitFor("Error");
		String text = app.text();
		assertTrue(text, text.startsWith("Authentication failed") && text.endsWith("Invalid password 'ann@localhost'"));
	}

	/** J35-06: an IMAP INBOX lists its folders above the newest page; More msgs, a folder, and Open on a message. */
	@Test
	public void browseFoldersAndPages() throws Exception {
		GreenMailUser bob = Mail.user("bob@localhost", "pw");
		for (int i = 1; i <= 12; i++) {
			Mail.deliver(bob, "ann@localhost", "Note " + i, "Text of note " + i);
		}
		Mail.folder(bob, "Work").appendMessage(Mail.message("carl@localhost", "bob@localhost", "Plan", "The plan"),
				new jakarta.mail.Flags(), new java.util.Date());
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		Mail.receive(app);
		List inbox = Mail.list(app, "INBOX");
		assertEquals("[Work (1), Note 12, Note 11, Note 10, Note 9, Note 8, Note 7, Note 6, Note 5, Note 4, Note 3]",
				Mail.subjects(inbox));
		app.press("More msgs");
		assertEquals("[Note 2, Note 1]", Mail.subjects(Mail.next(app, inbox, "INBOX")));
		app.press("Back");
		inbox = Mail.next(app, app.screen(), "INBOX");
		app.highlight("Work (1)").press("Open");
		List work = Mail.next(app, inbox, "Work");
		assertEquals("[Plan]", Mail.subjects(work));
		Mail.pick(app, "Plan");
		app.press("Open");
		Form page = Web.page(app, "Plan");
		assertTrue(Web.texts(page), Web.texts(page).endsWith("The plan"));
	}

	/** J35-07: Mark as read / unread set the IMAP \Seen flag of the chosen messages; Delete removes them. */
	@Test
	public void markAndDelete() throws Exception {
		GreenMailUser bob = Mail.user("bob@localhost", "pw");
		for (String s : new String[] {"One", "Two", "Three"}) {
			Mail.deliver(bob, "ann@localhost", s, "About " + s);
		}
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		Mail.receive(app);
		List inbox = Mail.list(app, "INBOX");
		Mail.pick(app, "Two");
		app.press("Mark as read");
		List pick = Mail.next(app, inbox, "Mark as read");
		assertTrue(pick.isSelected(1) && !pick.isSelected(0));
		app.press("Done");
		inbox = Mail.next(app, pick, "INBOX");
		assertTrue(Mail.stored(Mail.inbox(bob), "Two").isSet(jakarta.mail.Flags.Flag.SEEN));
		assertTrue(!Mail.stored(Mail.inbox(bob), "One").isSet(jakarta.mail.Flags.Flag.SEEN));
		app.press("Mark as unread");
		pick = Mail.next(app, inbox, "Mark as unread");
		assertEquals("[Two]", Mail.subjects(pick));
		pick.setSelectedIndex(0, true);
		app.press("Done");
		inbox = Mail.next(app, pick, "INBOX");
		assertTrue(!Mail.stored(Mail.inbox(bob), "Two").isSet(jakarta.mail.Flags.Flag.SEEN));
		Mail.pick(app, "One");
		app.press("Delete");
		pick = Mail.next(app, inbox, "Delete");
		app.press("Done");
		app.waitFor("Email");
		assertEquals(2, Mail.inbox(bob).getMessageCount());
		assertTrue(Mail.stored(Mail.inbox(bob), "One") == null);
	}

	/** J35-08: Details shows the message's header fields. */
	@Test
	public void details() throws Exception {
		Mail.deliver(Mail.user("ann@localhost", "secret"), "Bob <bob@localhost>", "Minutes", "Notes");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.receive(app);
		Mail.list(app, "INBOX");
		app.press("Details").waitFor("Details");
		String text = Web.texts((Form) app.screen());
		assertTrue(text, text.startsWith("From: Bob <bob@localhost>\n\nTo: ann@localhost\n\nSubject: Minutes\n\nDate: "));
	}

	/** J35-17: "Email Configuration" Go finds the loopback server's secure ports; the account receives at once. */
	@Test
	public void autoConfigure() throws Exception {
		Mail.deliver(Mail.user("ann@localhost", "secret"), "bob@localhost", "Welcome", "Set up");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Accounts").waitFor("New Account");
		app.type("Email address: ", "ann@localhost").press("Save").waitFor("Email Configuration");
		app.press("Yes").waitFor("Info");
		assertTrue(app.text(), app.text().startsWith("Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded."));
		app.press("Ok").waitFor("New Account");
		app.type("Email password: ", "secret");
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		assertTrue(app.checked("IMAP(Secure)"));
		assertEquals("3993", app.value("IMAP(Secure) Port: "));
		app.press("Ok").waitFor("Advanced Settings");
		app.press("Ok").waitFor("New Account");
		app.press("Save").waitFor("Email");
		app.press("Back").waitFor("Pico 3.5");
		Mail.receive(app);
		assertEquals("[Welcome]", Mail.subjects(Mail.list(app, "INBOX")));
	}

	/** J35-21: Search finds the messages whose chosen fields hold the words, in every chosen account. */
	@Test
	public void search() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		Mail.deliver(ann, "bob@localhost", "Budget review", "Numbers");
		Mail.deliver(ann, "bob@localhost", "Lunch", "The budget lunch");
		Mail.deliver(Mail.user("bob@localhost", "pw"), "carl@localhost", "Old budget", "Last year");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Search").waitFor("Search");
		app.type("Find messages containing words: ", "budget").tick("Subject", true);
		app.press("Next").waitFor("Accounts to Search");
		app.list().setSelectedIndex(0, true);
		app.list().setSelectedIndex(1, true);
		app.press("Search");
		assertEquals("[Budget review, Old budget]", Mail.subjects(Mail.list(app, "Search Results")));
	}
}
