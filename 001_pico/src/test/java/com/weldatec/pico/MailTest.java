package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;

/**
 * Receiving and handling mail through the proxy
 * replacement, from GreenMail on loopback, on messages made for each test.
 */
public class MailTest {
	static Driver app;

	@Before
	public void fresh() throws Exception {
		app = Mail.fresh(app);
	}

	/**
	 * Receive with two accounts (POP and IMAP) lists the messages of both, newest first per account;
	 * rows start with the subject, not the folder.
	 */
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
		assertEquals("Second \n[ann@localhost]\nCarl\n", Mail.row(l, "Second").substring(0, 29));
		assertTrue(Mail.row(l, "Second").endsWith("\nHello two"));
		assertTrue(Mail.row(l, "Lunch").startsWith("Lunch \n[bob@localhost]\nann@localhost\n"));
	}

	/** A wrong password shows the server's answer (GreenMail's), named with the account, instead of a list. */
	@Test
	public void wrongPassword() throws Exception {
		Mail.user("ann@localhost", "secret");
		Mail.account(app, "ann@localhost", "guess", "POP", 3110);
		Mail.receive(app);
		app.waitFor("Error");
		String text = app.text();
		assertTrue(text, text.startsWith("Authentication failed") && text.endsWith("Invalid password 'ann@localhost'"));
	}

	/**
	 * An IMAP mailbox opens on its INBOX with its folders above the newest page of messages; More msgs gives
	 * the older ones; a folder opens as its own list; Open shows a message as a page.
	 */
	@Test
	public void browseFoldersAndPages() throws Exception {
		GreenMailUser bob = Mail.user("bob@localhost", "pw");
		for (int i = 1; i <= 12; i++) {
			Mail.deliver(bob, "ann@localhost", "Note " + i, "Text of note " + i);
		}
		Mail.folder(bob, "Work").appendMessage(Mail.message("carl@localhost", "bob@localhost", "Plan", "The plan\nin two lines"),
				new jakarta.mail.Flags(), new java.util.Date());
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		Mail.receive(app);
		List inbox = Mail.list(app, "INBOX");
		assertEquals("[Work (1), Note 12, Note 11, Note 10, Note 9, Note 8, Note 7, Note 6, Note 5, Note 4, Note 3]",
				Mail.subjects(inbox));
		app.press("More msgs");
		List older = Mail.next(app, inbox, "INBOX");
		assertEquals("[Note 2, Note 1]", Mail.subjects(older));
		app.press("Back");
		inbox = Mail.next(app, older, "INBOX");
		assertEquals("Work (1)", inbox.getString(0));
		app.highlight("Work (1)").press("Open");
		List work = Mail.next(app, inbox, "Work");
		assertEquals("[Plan]", Mail.subjects(work));
		Mail.pick(app, "Plan");
		app.press("Open");
		Form page = Web.page(app, "Plan");
		assertTrue(Web.texts(page), Web.texts(page).endsWith("The plan\nin two lines"));
	}

	/**
	 * Mark as read and Mark as unread set the IMAP \Seen flag of the chosen messages; Delete removes the
	 * chosen ones from the server and returns to the Email list.
	 */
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
		assertEquals("[Three, Two, One]", Mail.subjects(pick));
		assertTrue(pick.isSelected(1) && !pick.isSelected(0));
		app.press("Done");
		Mail.next(app, pick, "INBOX");
		assertTrue(Mail.stored(Mail.inbox(bob), "Two").isSet(jakarta.mail.Flags.Flag.SEEN));
		assertTrue(!Mail.stored(Mail.inbox(bob), "One").isSet(jakarta.mail.Flags.Flag.SEEN));

		inbox = app.list();
		app.press("Mark as unread");
		pick = Mail.next(app, inbox, "Mark as unread");
		assertEquals("[Two]", Mail.subjects(pick));
		app.select(0, true);
		app.press("Done");
		inbox = Mail.next(app, pick, "INBOX");
		assertTrue(!Mail.stored(Mail.inbox(bob), "Two").isSet(jakarta.mail.Flags.Flag.SEEN));

		Mail.pick(app, "One");
		app.press("Delete");
		pick = Mail.next(app, inbox, "Delete");
		app.select(Driver.index(pick, Mail.row(pick, "Three")), true);
		app.press("Done");
		app.waitFor("Email");
		assertEquals(1, Mail.inbox(bob).getMessageCount());
		assertTrue(Mail.stored(Mail.inbox(bob), "Two") != null);
		assertTrue(Mail.stored(Mail.inbox(bob), "One") == null);
	}

	/** Details shows the message's header fields. */
	@Test
	public void details() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		Mail.deliver(ann, "Bob <bob@localhost>", "Minutes", "Notes of the meeting");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.receive(app);
		Mail.list(app, "INBOX");
		app.press("Details").waitFor("Details");
		String text = Web.texts((Form) app.screen());
		assertTrue(text, text.startsWith("From: Bob <bob@localhost>\n\nTo: ann@localhost\n\nSubject: Minutes\n\nDate: "));
		assertTrue(text, text.indexOf("Folder: INBOX") >= 0);
	}

	/**
	 * A new account for an address on this machine, with "Email Configuration" Yes, gets the loopback mail
	 * server's secure IMAP and SMTP ports; with its password it receives at once.
	 */
	@Test
	public void autoConfigure() throws Exception {
		Mail.deliver(Mail.user("ann@localhost", "secret"), "bob@localhost", "Welcome", "Set up");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Accounts").waitFor("New Account");
		app.type("Email address: ", "ann@localhost").press("Save").waitFor("Email Configuration");
		app.press("Yes").waitFor("Info");
		assertEquals("Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.\n"
				+ "The mail server on this machine answered on these ports.", app.text());
		app.press("Ok").waitFor("New Account");
		app.type("Email password: ", "secret");
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		assertTrue(app.checked("IMAP(Secure)"));
		assertEquals("127.0.0.1", app.value("IMAP(Secure) Server"));
		assertEquals("3993", app.value("IMAP(Secure) Port: "));
		app.press("Ok").waitFor("Advanced Settings");
		app.press("SMTP").waitFor("SMTP Settings");
		assertTrue(app.checked("SMTP(Secure)"));
		assertEquals("3465", app.value("SMTP(Secure) Port: "));
		app.press("Cancel").waitFor("Advanced Settings");
		app.press("Ok").waitFor("New Account");
		app.press("Save").waitFor("Email");
		app.press(Web.v35(app) ? "Back" : "Exit").waitFor(Web.home(app));
		Mail.receive(app);
		assertEquals("[Welcome]", Mail.subjects(Mail.list(app, "INBOX")));
	}

	/** Search finds the messages whose chosen fields hold the words, in every chosen account. */
	@Test
	public void search() throws Exception {
		GreenMailUser ann = Mail.user("ann@localhost", "secret");
		Mail.deliver(ann, "bob@localhost", "Budget review", "Numbers attached");
		Mail.deliver(ann, "bob@localhost", "Lunch", "The budget lunch is on Friday");
		GreenMailUser bob = Mail.user("bob@localhost", "pw");
		Mail.deliver(bob, "carl@localhost", "Old budget", "Last year");
		Mail.deliver(bob, "carl@localhost", "Party", "Cake");
		Mail.account(app, "ann@localhost", "secret", "POP", 3110);
		Mail.account(app, "bob@localhost", "pw", "IMAP", 3143);
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Search").waitFor("Search");
		app.type("Find messages containing words: ", "budget").tick("Subject", true);
		app.press("Next").waitFor("Accounts to Search");
		app.select(0, true).select(1, true);
		app.press("Search");
		assertEquals("[Budget review, Old budget]", Mail.subjects(Mail.list(app, "Search Results")));
	}
}
