package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Save email as draft; Drafts (Main > Email > Drafts). */
public class DraftsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = ContactsTest.fresh(app);
	}

	/** The checked entries of the current list. */
	static String checked() {
		List l = app.list();
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < l.size(); i++) {
			if (l.isSelected(i)) {
				b.append(b.length() == 1 ? "" : ", ").append(l.getString(i));
			}
		}
		return b.append(']').toString();
	}

	/** Checks an entry of the current recipient list and presses Ok. */
	static void pick(String list, String entry, String back) {
		app.press(list).waitFor(list);
		app.select(Driver.index(app.list(), entry), true);
		app.press("Ok").waitFor(back);
	}

	/**
	 * Save on the body and on the subject stores the message once ("saved", then "updated") and returns to the
	 * screen it was pressed on; Save & exit stores and leaves for the Email list. Drafts then holds the one message.
	 */
	@Test
	public void saveAsDraft() {
		AccountsTest.addAccount(app, "me@example.com");
		RecipientsTest.addContact(app, "Zoe", "zoe@example.com", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Hello");
		pick("To", "(Zoe)zoe@example.com", "Subject");
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "Body text");
		app.press("Save").waitFor("Info");
		assertEquals("Successfully saved message in 'Pico -> Email -> Drafts'", app.text());
		app.press("Ok").waitFor("Msg Body");
		app.press("Subject").waitFor("Subject");
		app.type("Subject", "Hello again");
		app.press("Save").waitFor("Info");
		assertEquals("Successfully updated message in 'Pico -> Email -> Drafts'", app.text());
		app.press("Ok").waitFor("Subject");
		app.press("Save & exit").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Hello again]", Driver.entries(app.list()));
	}

	/**
	 * Cancel while sending asks to abort, then whether to save; Yes, No stores nothing, Yes, Yes stores
	 * the message.
	 */
	@Test
	public void cancelAsksToSave() {
		AccountsTest.addAccount(app, "me@example.com");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Dropped");
		app.press("Cancel").waitFor("Confirm Action");
		assertEquals("Are you sure you want to abort sending this message?", app.text());
		app.pressTo("Yes", "Confirm Action");
		assertEquals("Would you like to save this draft message?", app.text());
		app.press("No").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Kept");
		app.press("Cancel").waitFor("Confirm Action");
		app.pressTo("Yes", "Confirm Action");
		app.press("Yes").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Kept]", Driver.entries(app.list()));
	}

	/**
	 * New draft (From list first with two accounts), Edit reopens compose with the stored account, recipients,
	 * subject and body, and Save there updates the same draft; Delete asks and removes it.
	 */
	@Test
	public void drafts() {
		AccountsTest.addAccount(app, "me@example.com");
		AccountsTest.addAccount(app, "work@example.com");
		RecipientsTest.addContact(app, "Zoe", "zoe@example.com", "");
		RecipientsTest.addContact(app, "Adam", "adam@example.com", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[]", Driver.entries(app.list()));
		assertEquals("[New draft, Back]", app.commands());
		app.press("New draft").waitFor("From");
		// the From list: 2.3 ticks an entry and presses Ok, 3.5 selects one
		boolean v35 = Web.v35(app);
		if (v35) {
			app.highlight("work@example.com").press("Select");
		} else {
			app.select(Driver.index(app.list(), "work@example.com"), true);
			app.press("Ok");
		}
		app.waitFor("Subject");
		app.type("Subject", "Plan");
		pick("To", "(Zoe)zoe@example.com", "Subject");
		pick("Cc", "(Adam)adam@example.com", "Subject");
		app.press("Msg body").waitFor("Msg Body");
		app.type(null, "Draft body");
		app.press("Save & exit").waitFor("Email");

		app = ContactsTest.started(app.restart());
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Plan]", Driver.entries(app.list()));
		app.press("Edit").waitFor("Subject");
		assertEquals("Plan", app.value("Subject"));
		app.press("From").waitFor("From");
		if (v35) {
			assertEquals("work@example.com", app.list().getString(app.list().getSelectedIndex()));
			app.press("Select");
		} else {
			assertEquals("[work@example.com]", checked());
			app.press("Ok");
		}
		app.waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[(Zoe)zoe@example.com]", checked());
		app.press("Cancel").waitFor("Subject");
		app.press("Cc").waitFor("Cc");
		assertEquals("[(Adam)adam@example.com]", checked());
		app.press("Cancel").waitFor("Subject");
		app.press("Bcc").waitFor("Bcc");
		assertEquals("[]", checked());
		app.press("Cancel").waitFor("Subject");
		app.press("Msg body").waitFor("Msg Body");
		assertEquals("Draft body", ((TextBox) app.screen()).getString());
		app.press("Subject").waitFor("Subject");
		app.type("Subject", "Plan B");
		app.press("Save").waitFor("Info");
		assertEquals("Successfully updated message in 'Pico -> Email -> Drafts'", app.text());
		app.press("Ok").waitFor("Subject");
		app.press("Cancel").waitFor("Confirm Action");
		assertEquals("Would you like to save this draft message?", app.text());
		app.press("No").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Plan B]", Driver.entries(app.list()));

		app.press("Back").waitFor("Email");
		app.press(v35 ? "Back" : "Exit").waitFor(Web.home(app));
		ContactsTest.confirmDeletions(app);
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete the draft: 'Plan B'?", app.text());
		app.press("No").waitFor("Drafts");
		assertEquals("[Plan B]", Driver.entries(app.list()));
		app.press("Delete").waitFor("Confirm Action");
		app.press("Yes").waitFor("Drafts");
		assertEquals("[]", Driver.entries(app.list()));
		assertEquals("[New draft, Back]", app.commands());
	}

	/**
	 * Pico 3.5 only: with no account, New draft shows the message and opens no compose screen; a draft
	 * kept after its account was deleted cannot be edited either.
	 */
	@Test
	public void draftsNeedAnAccount() {
		Assume.assumeTrue(Web.v35(app));
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		app.press("New draft").waitFor("Error");
		assertEquals("You must configure an email account first by selecting: 'Accounts'", app.text());
		app.press("Ok").waitFor("Drafts");
		app.press("Back").waitFor("Email");
		app.press("Back").waitFor("Pico 3.5");

		AccountsTest.addAccount(app, "me@example.com");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.type("Subject", "Orphan").press("Save & exit").waitFor("Email");
		app.choose("Accounts").waitFor("Accounts");
		app.press("Delete").waitFor("Email");
		app.choose("Drafts").waitFor("Drafts");
		assertEquals("[Orphan]", Driver.entries(app.list()));
		app.press("Edit").waitFor("Error");
		assertEquals("No accounts configured. Select: Accounts to configure an email account.", app.text());
		app.press("Ok").waitFor("Email");
	}
}
