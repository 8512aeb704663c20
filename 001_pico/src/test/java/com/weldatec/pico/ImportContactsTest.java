package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/** J23-45: Import phone contacts, from the stand-in address book that the system property pico.addressbook names. */
public class ImportContactsTest {
	static Driver app;

	/** Ann is also typed into Pico by hand, Bob has no email. */
	static final String BOOK = "Ann Lee;ann@example.org;5551234\nBob;;5559876\n# a comment line\nCid;cid@example.org;\n";

	/**
	 * Waits for the progress screen, then gives the import the address book: the file is a named pipe, so the
	 * import waits for it while the progress shows.
	 */
	static void importing(File book) throws Exception {
		Form progress = (Form) app.waitFor("Progress");
		assertEquals("Importing contacts...", ((Gauge) progress.get(0)).getLabel());
		FileOutputStream out = new FileOutputStream(book);
		out.write(BOOK.getBytes("UTF-8"));
		out.close();
	}

	/** J23-45: Import on the contact list adds the contacts not yet in Pico; the offer on an empty list adds all. */
	@Test(timeout = 60000)
	public void importPhoneContacts() throws Exception {
		File book = new File(System.getProperty("java.io.tmpdir"), "pico-addressbook-" + System.nanoTime());
		assertEquals(0, new ProcessBuilder("mkfifo", book.getPath()).start().waitFor());
		book.deleteOnExit();
		System.setProperty("pico.addressbook", book.getPath());

		app = Driver.fresh(app);
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann Lee").type("Email address: ", "ann@example.org").type("Phone number: ", "5551234");
		app.press("Save").waitFor("Contacts");
		app.press("Import");
		importing(book);
		app.waitFor("Info");
		assertEquals("Added: 2 contacts", app.text());
		app.pressTo("Ok", "Contacts");
		assertEquals("[(Ann Lee)ann@example.org,5551234, (Bob)5559876, (Cid)cid@example.org]", Driver.entries(app.list()));

		app = Driver.fresh(app);
		app.highlight("Contacts").press("Select").waitFor("Confirm Action");
		assertEquals("Import contacts from phone contact list into Pico?", app.text());
		app.press("Yes");
		importing(book);
		app.waitFor("Info");
		assertEquals("Added: 3 contacts", app.text());
		app.pressTo("Ok", "Contacts");
		assertEquals("[(Ann Lee)ann@example.org,5551234, (Bob)5559876, (Cid)cid@example.org]", Driver.entries(app.list()));
	}
}
