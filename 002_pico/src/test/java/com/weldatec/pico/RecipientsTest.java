package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Pick recipients: the To/Cc/Bcc lists of the email compose screens. */
public class RecipientsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh35(app);
	}

	/** For other job tests: from the main list, adds a contact through Main > Contacts and returns to the main list. */
	static void addContact(Driver app, String name, String email, String phone) {
		app.highlight("Contacts").press("Select");
		for (int i = 0; i < 200 && "Pico 3.5".equals(app.screen().getTitle()); i++) {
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
		app.press("Back").waitFor("Pico 3.5");
	}

	/**
	 * A contact as sending mail leaves it in store "Picoc" (name, email, phone, use count, last use time): sends are
	 * not this job's, so the use history is written here.
	 */
	static void usedContact(String name, String email, String phone, int uses, long lastUse) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF(name);
		out.writeUTF(email);
		out.writeUTF(phone);
		out.writeInt(uses);
		out.writeLong(lastUse);
		RecordStore store = RecordStore.openRecordStore("Picoc", true);
		store.addRecord(b.toByteArray(), 0, b.size());
		store.closeRecordStore();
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
	 * On To (only contacts with an email are offered), the A-Z index, Most popular (by use count) and Most
	 * recent (by last use) pick into the list (checked entries move to the top), New Contact adds a checked entry; Ok
	 * keeps the picks, Cancel restores those the list had when it was opened; Cc has its own picks.
	 */
	@Test
	public void pickRecipients() throws Exception {
		AccountsTest.addAccount(app, "me@example.com");
		usedContact("Zoe", "zoe@example.com", "", 1, 3000);
		usedContact("Adam", "adam@example.com", "555", 3, 1000);
		usedContact("Bob", "", "5551", 9, 9000);
		usedContact("7even", "seven@example.com", "", 2, 2000);
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[(7even)seven@example.com, (Adam)adam@example.com,555, (Zoe)zoe@example.com]", checks());

		app.press("A-Z").waitFor("A-Z");
		assertEquals("[A, S, Z]", Driver.entries(app.list()));
		app.choose("Z").waitFor("Z");
		tick("(Zoe)zoe@example.com", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(Zoe)zoe@example.com, (7even)seven@example.com, (Adam)adam@example.com,555]", checks());

		app.press("Most popular").waitFor("Most Popular");
		assertEquals("[(Adam)adam@example.com,555, (7even)seven@example.com, *(Zoe)zoe@example.com]", checks());
		tick("(Zoe)zoe@example.com", false);
		tick("(Adam)adam@example.com,555", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(Adam)adam@example.com,555, (Zoe)zoe@example.com, (7even)seven@example.com]", checks());

		app.press("Most recent").waitFor("Most Recent");
		assertEquals("[(Zoe)zoe@example.com, (7even)seven@example.com, *(Adam)adam@example.com,555]", checks());
		tick("(7even)seven@example.com", true);
		app.press("Ok").waitFor("To");
		assertEquals("[*(7even)seven@example.com, *(Adam)adam@example.com,555, (Zoe)zoe@example.com]", checks());

		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Carl").type("Email address: ", "carl@example.com");
		app.press("Save").waitFor("To");
		assertEquals("[*(Carl)carl@example.com, *(7even)seven@example.com, *(Adam)adam@example.com,555, (Zoe)zoe@example.com]",
				checks());
		app.press("Ok").waitFor("Subject");

		app.press("To").waitFor("To");
		tick("(Zoe)zoe@example.com", true);
		app.press("Cancel").waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[*(Carl)carl@example.com, *(7even)seven@example.com, *(Adam)adam@example.com,555, (Zoe)zoe@example.com]",
				checks());
		app.press("Cancel").waitFor("Subject");
		app.press("Cc").waitFor("Cc");
		// Cc has its own picks (none) and offers the new contact too
		assertEquals("[(7even)seven@example.com, (Adam)adam@example.com,555, (Zoe)zoe@example.com, (Carl)carl@example.com]",
				checks());
	}

	/** New Contact on a recipient list with a name only shows the message and adds nothing. */
	@Test
	public void newContactNeedsEmailOrPhone() throws Exception {
		AccountsTest.addAccount(app, "me@example.com");
		usedContact("Zoe", "zoe@example.com", "", 0, 0);
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Send").waitFor("Subject");
		app.press("Bcc").waitFor("Bcc");
		app.press("New Contact").waitFor("New Contact");
		app.type("Display name: ", "Nobody").press("Save").waitFor("Error");
		assertEquals("You must specify at least an email address or phone number for each contact", app.text());
		app.press("Ok").waitFor("New Contact");
		app.press("Cancel").waitFor("Bcc");
		assertEquals("[(Zoe)zoe@example.com]", checks());
		app.press("Cancel").waitFor("Subject");
		app.press("To").waitFor("To");
		assertEquals("[(Zoe)zoe@example.com]", checks());
	}
}
