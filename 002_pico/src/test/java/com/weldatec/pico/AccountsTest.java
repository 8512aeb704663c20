package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** J35-16 manage email accounts, J35-18 account advanced and server settings (Main > Email > Accounts). */
public class AccountsTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = fresh(app);
	}

	/**
	 * For 3.5 job tests: starts the MIDlet (app null) or deletes every record store and starts it anew; with no proxy
	 * the start-up request ends in "Connection failed", dismissed to the main list.
	 */
	static Driver fresh(Driver app) {
		if (app == null) {
			app = Driver.start();
		} else {
			try {
				String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++) {
					javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			app = app.restart();
		}
		return started(app);
	}

	/** Starts the MIDlet anew (record stores kept) and waits for the main list. */
	static Driver restart(Driver app) {
		return started(app.restart());
	}

	private static Driver started(Driver app) {
		app.waitFor("Connection failed");
		app.dismiss();
		app.waitFor("Pico 3.5");
		return app;
	}

	/** Main > Email. */
	private static void email() {
		app.highlight("Email").press("Select").waitFor("Email");
	}

	/** Email > Accounts with no account: the New Account form, then manual setup ("Email Configuration": No). */
	private void newAccountManually(String address, String password) {
		app.choose("Accounts").waitFor("New Account");
		assertEquals("[Cancel, Save]", app.commands());
		app.type("Email address: ", address).press("Save").waitFor("Email Configuration");
		assertEquals("Allow Pico to find suggested email server settings for: "
				+ address.substring(address.indexOf('@') + 1) + "?", app.text());
		app.press("No").waitFor("New Account");
		assertEquals("[Cancel, Save, Advanced]", app.commands());
		app.type("Email password: ", password);
	}

	/** From the account form: Advanced > POP/IMAP and SMTP with the default protocols (POP, SMTP), back to the form. */
	private void servers(String pop, String popPort, String smtp, String smtpPort) {
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		app.type("POP Server", pop).type("POP Port: ", popPort).press("Ok").waitFor("Advanced Settings");
		app.press("SMTP").waitFor("SMTP Settings");
		app.type("SMTP Server", smtp).type("SMTP Port: ", smtpPort).press("Ok").waitFor("Advanced Settings");
		app.press("Ok");
	}

	/** J35-16: new account (manual setup), edit, delete with confirmation; the list follows and is stored. */
	@Test
	public void manageAccounts() {
		email();
		newAccountManually("joe@example.com", "secret");
		servers("pop.example.com", "110", "smtp.example.com", "25");
		app.waitFor("New Account");
		app.press("Save").waitFor("Email");

		app.choose("Accounts").waitFor("Accounts");
		assertEquals("[joe@example.com]", Driver.entries(app.list()));
		app.press("New Account").waitFor("New Account");
		assertEquals("[Cancel, Save]", app.commands());
		app.press("Cancel").waitFor("Accounts");
		app.highlight("joe@example.com").press("Edit").waitFor("Edit Account");
		assertEquals("joe@example.com", app.value("Email address: "));
		assertEquals("secret", app.value("Email password: "));
		app.type("Email address: ", "joe@example.org").type("Email password: ", "other");
		app.press("Save").waitFor("Email");

		app = restart(app);
		email();
		app.choose("Accounts").waitFor("Accounts");
		assertEquals("[joe@example.org]", Driver.entries(app.list()));
		app.press("Edit").waitFor("Edit Account");
		assertEquals("other", app.value("Email password: "));
		app.press("Cancel").waitFor("Accounts");

		app.press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete 'joe@example.org'?", app.text());
		app.press("No").waitFor("Accounts");
		assertEquals("[joe@example.org]", Driver.entries(app.list()));
		app.press("Delete").waitFor("Confirm Action");
		app.press("Yes").waitFor("Email");
		app = restart(app);
		email();
		app.choose("Accounts").waitFor("New Account");
	}
}
