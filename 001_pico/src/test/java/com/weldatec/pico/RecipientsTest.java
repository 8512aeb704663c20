package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Pick recipients: the To/Cc/Bcc lists of the email compose screens. */
public class RecipientsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh(app);
	}

	/** For other job tests: from the main list, adds a contact through Main > Contacts and returns to the main list. */
	static void addContact(Driver app, String name, String email, String phone) {
		app.highlight("Contacts").press("Select");
		for (int i = 0; i < 200 && "Pico 2.3".equals(app.screen().getTitle()); i++) {
			Driver.sleep(25);
		}
		if ("Contacts".equals(app.screen().getTitle())) {
			app.press("New Contact");
		}
		if ("Confirm Action".equals(app.screen().getTitle())) {
			app.press("No");
		}
		app.waitFor("New Contact");
		app.type("Display name: ", name).type("Email address: ", email).type("Phone number: ", phone);
		app.press("Save").waitFor("Contacts");
		app.press("Back").waitFor("Pico 2.3");
	}

	/** The entries of the current list with a "*" before each checked one. */
	static String checks() {
		List l = app.list();
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < l.size(); i++) {
			b.append(i == 0 ? "" : ", ").append(l.isSelected(i) ? "*" : "").append(l.getString(i));
		}
		return b.append(']').toString();
	}

	/** Checks or unchecks an entry of the current multiple-choice list. */
	static void tick(String entry, boolean on) {
		app.select(Driver.index(app.list(), entry), on);
	}

	/**
	 * On To (only contacts with an email are offered), Select all / Unselect all, A-Z and 0-9 indexes and
	 * Most popular pick into the list (checked entries move to the top), New Contact adds a checked entry; Ok keeps
	 * the picks, Cancel restores those the list had when it was opened.
	 */
	@Test
	public void pickRecipients() {
		AccountsTest.addAccount(app, "me@example.com");
		addContact(app, "Zoe", "zoe@example.com", "");
		addContact(app, "Adam", "adam@example.com", "555");
		addContact(app, "Bob", "", "5551");
		addContact(app, "7even", "seven@example.com", "");
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[Ok, Cancel, New Contact, Select all, Unselect all, Most popular, A-Z, 0-9]", app.commands());
		assertEquals("[(7even)seven@example.com, (Adam)adam@example.com,555, (Zoe)zoe@example.com]", checks());
		app.press("Select all");
		assertEquals("[*(7even)seven@example.com, *(Adam)adam@example.com,555, *(Zoe)zoe@example.com]", checks());
		app.press("Unselect all");
		assertEquals("[(7even)seven@example.com, (Adam)adam@example.com,555, (Zoe)zoe@example.com]", checks());

		app.press("A-Z").waitFor("A-Z");
		assertEquals("[A, S, Z]", Driver.entries(app.list()));
		app.choose("Z").waitFor("Z");
		tick("(Zoe)zoe@example.com", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(Zoe)zoe@example.com, (7even)seven@example.com, (Adam)adam@example.com,555]", checks());

		app.press("0-9").waitFor("0-9");
		assertEquals("[7]", Driver.entries(app.list()));
		app.choose("7").waitFor("7");
		tick("(7even)seven@example.com", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(Zoe)zoe@example.com, *(7even)seven@example.com, (Adam)adam@example.com,555]", checks());

		app.press("Most popular").waitFor("Most Popular");
		assertEquals(3, app.list().size());
		tick("(Zoe)zoe@example.com", false);
		tick("(Adam)adam@example.com,555", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(Adam)adam@example.com,555, *(7even)seven@example.com, (Zoe)zoe@example.com]", checks());

		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Carl").type("Email address: ", "carl@example.com");
		app.press("Save").waitFor("To");
		assertEquals("[*(Carl)carl@example.com, *(Adam)adam@example.com,555, *(7even)seven@example.com, (Zoe)zoe@example.com]",
				checks());
		app.press("Ok").waitFor("Subject");

		app.press("To").waitFor("To");
		app.press("Select all").press("Cancel").waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[*(Carl)carl@example.com, *(Adam)adam@example.com,555, *(7even)seven@example.com, (Zoe)zoe@example.com]",
				checks());
		app.press("Cancel").waitFor("Subject");
		app.press("Cc").waitFor("Cc");
		// Cc has its own picks (none) and offers the new contact too
		assertEquals("[(7even)seven@example.com, (Adam)adam@example.com,555, (Zoe)zoe@example.com, (Carl)carl@example.com]",
				checks());
	}
}
