/*
 * Drives the Pico 3.5 MIDlet through a Driver to test the email account screens: adding an account
 * by manual setup, editing it, deleting it with confirmation, address and server validation, and
 * storing the advanced and server settings. Each test starts from the main list on the shared
 * static driver. Tests reassign that driver after each restart so later steps act on the new
 * instance. The private helpers act on that static driver and expect a fixed starting screen. The
 * static helpers take a driver so that other test classes can use them from the main list.
 */
package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Manage email accounts, account advanced and server settings (Main > Email > Accounts). */
public class AccountsTest {
	/**
	 * Static so that the previous test's driver can be handed to Driver.fresh35, which returns the
	 * one this test uses.
	 */
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh35(app);
	}

	/** Starts the MIDlet anew (record stores kept) and waits for the main list. */
	static Driver restart(Driver app) {
		// Returns a new Driver; callers must keep the returned one, as the tests do with app =
		// restart(app).
		app = app.restart();
		app.startupFailed().waitFor("Pico 3.5");
		return app;
	}

	/** Main > Settings > General: "Confirm any deletion" on; back on the main list. */
	static void confirmDeletions(Driver app) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.choose("General").waitFor("General Settings");
		app.check("Confirm any deletion", true).press("Save").waitFor("Settings");
		// Leaves the caller on the main list, so a following email() or highlight step starts from
		// a known screen.
		app.press("Back").waitFor("Pico 3.5");
	}

	/**
	 * For other job tests: from the main list, adds an account (manual setup, POP and SMTP servers) through Main >
	 * Email > Accounts and returns to the main list.
	 */
	static void addAccount(Driver app, String address) {
		app.highlight("Email").press("Select").waitFor("Email");
		app.choose("Accounts");
		// Choosing Accounts leads to the Accounts list when an account exists, or straight to New
		// Account when none does, so no single title can be awaited. The loop polls every 25 ms,
		// up to 200 times (about 5 s), until the title leaves "Email".
		for (int i = 0; i < 200 && "Email".equals(app.screen().getTitle()); i++) {
			Driver.sleep(25);
		}
		// With an existing account the list is shown and New Account must be pressed; otherwise
		// the form is already on screen and the wait below passes at once.
		if ("Accounts".equals(app.screen().getTitle())) {
			app.press("New Account");
		}
		app.waitFor("New Account");
		app.type("Email address: ", address).press("Save").waitFor("Email Configuration");
		// No declines the server lookup and so selects manual setup, which adds the Advanced
		// command used next.
		app.press("No").waitFor("New Account");
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		app.type("POP Server", "pop.example.com").type("POP Port: ", "110").press("Ok").waitFor("Advanced Settings");
		app.press("SMTP").waitFor("SMTP Settings");
		app.type("SMTP Server", "smtp.example.com").type("SMTP Port: ", "25").press("Ok").waitFor("Advanced Settings");
		app.press("Ok").waitFor("New Account");
		app.press("Save").waitFor("Email");
		app.press("Back").waitFor("Pico 3.5");
	}

	/** The labels of the current form's items. */
	private static String labels() {
		// The cast assumes the current screen is a Form. On POP/IMAP Settings this yields, for
		// example, "[Incoming protocol: , POP Username, POP Server, POP Port]".
		javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) app.screen();
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < f.size(); i++) {
			// A separator goes before every label but the first, matching List-style output such
			// as "[a, b]".
			b.append(i == 0 ? "" : ", ").append(f.get(i).getLabel());
		}
		return b.append(']').toString();
	}

	/** Main > Email. */
	private static void email() {
		app.highlight("Email").press("Select").waitFor("Email");
	}

	/** Email > Accounts with no account: the New Account form, then manual setup ("Email Configuration": No). */
	private void newAccountManually(String address, String password) {
		// Expects no account yet, since only then does Accounts open the New Account form
		// directly.
		app.choose("Accounts").waitFor("New Account");
		assertEquals("[Cancel, Save]", app.commands());
		app.type("Email address: ", address).press("Save").waitFor("Email Configuration");
		assertEquals("Allow Pico to find suggested email server settings for: "
				+ address.substring(address.indexOf('@') + 1) + "?", app.text());
		app.press("No").waitFor("New Account");
		// Advanced appears only after manual setup was chosen, as the two command checks show.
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
		// Ok is pressed without waiting because it returns to either New Account or Edit Account;
		// callers wait for the right title.
		app.press("Ok");
	}

	/** New account (manual setup), edit, delete with confirmation; the list follows and is stored. */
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
		// With an account stored, Cancel on New Account returns to the Accounts list rather than
		// to Email.
		app.press("Cancel").waitFor("Accounts");
		app.highlight("joe@example.com").press("Edit").waitFor("Edit Account");
		assertEquals("joe@example.com", app.value("Email address: "));
		assertEquals("secret", app.value("Email password: "));
		app.type("Email address: ", "joe@example.org").type("Email password: ", "other");
		app.press("Save").waitFor("Email");

		// A restart keeps the record stores, so the list and password read back below prove the
		// edit was stored.
		app = restart(app);
		email();
		app.choose("Accounts").waitFor("Accounts");
		assertEquals("[joe@example.org]", Driver.entries(app.list()));
		app.press("Edit").waitFor("Edit Account");
		assertEquals("other", app.value("Email password: "));
		app.press("Cancel").waitFor("Accounts");

		app.press("Back").waitFor("Email");
		app.press("Back").waitFor("Pico 3.5");
		// Turns on "Confirm any deletion" so that Delete asks first.
		confirmDeletions(app);
		email();
		app.choose("Accounts").waitFor("Accounts");
		app.press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete 'joe@example.org'?", app.text());
		// No keeps the account, as the list check shows.
		app.press("No").waitFor("Accounts");
		assertEquals("[joe@example.org]", Driver.entries(app.list()));
		app.press("Delete").waitFor("Confirm Action");
		// Deleting the only account leads back to Email, not to an empty Accounts list.
		app.press("Yes").waitFor("Email");
		app = restart(app);
		email();
		// With no account stored after the restart, Accounts again opens New Account directly,
		// which shows the deletion was stored.
		app.choose("Accounts").waitFor("New Account");
	}

	/**
	 * An address without a domain is refused at once; an account without incoming and outgoing servers is
	 * an error and is not saved (Ok leads to Advanced); a missing port or server is a warning, after which the account
	 * is saved as it is.
	 */
	@Test
	public void incompleteAddressOrServers() {
		email();
		app.choose("Accounts").waitFor("New Account");
		// "joe" has no '@', so Save reports the error before the Email Configuration question is
		// asked.
		app.type("Email address: ", "joe").press("Save").waitFor("Error");
		assertEquals("Email address was incomplete. Please retry adding an email account using your full email address, "
				+ "like 'joe@example.com'", app.text());
		app.press("Ok").waitFor("New Account");
		app.press("Cancel").waitFor("Email");

		newAccountManually("ann@example.com", "pw");
		app.press("Save").waitFor("Error");
		assertEquals("Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if "
				+ "you need assistance with these settings.", app.text());
		// Ok on the missing-servers error leads to Advanced Settings, so the servers can be
		// entered.
		app.press("Ok").waitFor("Advanced Settings");
		app.press("Cancel").waitFor("New Account");
		app.press("Cancel").waitFor("Email");
		// After both Cancels nothing was saved: Accounts still opens New Account.
		app.choose("Accounts").waitFor("New Account");
		app.press("Cancel").waitFor("Email");

		newAccountManually("ann@example.com", "pw");
		// The POP port is left empty, which is only a warning; the account is saved after Ok.
		servers("pop.example.com", "", "smtp.example.com", "25");
		app.waitFor("New Account");
		app.press("Save").waitFor("Warning");
		assertEquals("Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this "
				+ "account until this setting is entered.", app.text());
		app.press("Ok").waitFor("Email");
		app.choose("Accounts").waitFor("Accounts");
		assertEquals("[ann@example.com]", Driver.entries(app.list()));

		app.press("Edit").waitFor("Edit Account");
		// An empty SMTP server on an existing account gives the matching outgoing warning when the
		// edit is saved.
		servers("pop.example.com", "110", "", "25");
		app.waitFor("Edit Account");
		app.press("Save").waitFor("Warning");
		assertEquals("Missing Outgoing server (SMTP) account setting. You will not be able to send email from this "
				+ "account until this setting is entered.", app.text());
	}

	/**
	 * Advanced, POP/IMAP (IMAP(Secure) adds the folder fields) and SMTP settings are stored when the account is
	 * saved and shown again by Edit after a new start; Cancel on a settings form drops its changes; an emptied number
	 * field keeps its value.
	 */
	@Test
	public void advancedAndServerSettingsStored() {
		email();
		newAccountManually("joe@example.com", "pw");
		app.press("Advanced").waitFor("Advanced Settings");
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		// Choosing IMAP(Secure) adds the folder-view and start-folder fields, and choosing POP
		// removes them. The protocol is set back to IMAP(Secure) before the fields are typed.
		app.tick("IMAP(Secure)", true);
		assertEquals("[Incoming protocol: , IMAP(Secure) Username, IMAP(Secure) Server, IMAP(Secure) Port, IMAP Folder view, "
				+ "Start IMAP folder: ]", labels());
		app.tick("POP", true);
		assertEquals("[Incoming protocol: , POP Username, POP Server, POP Port]", labels());
		app.tick("IMAP(Secure)", true);
		app.type("IMAP(Secure) Username", "joe").type("IMAP(Secure) Server", "imap.example.com")
				.type("IMAP(Secure) Port", "993").type("Start IMAP folder: ", "INBOX/Work").tick("Subscribed", true);
		app.press("Ok").waitFor("Advanced Settings");
		app.press("SMTP").waitFor("SMTP Settings");
		// The SMTP username starts out as the account's email address until it is changed.
		assertEquals("joe@example.com", app.value("SMTP username: "));
		app.tick("SMTP(Secure)", true);
		app.type("SMTP(Secure) Server", "smtp.example.com").type("SMTP(Secure) Port", "465")
				.type("SMTP username: ", "joe.s").type("SMTP password: ", "spw");
		app.press("Ok").waitFor("Advanced Settings");
		app.type("Display name: ", "Joe").type("Signature: ", "-- Joe").tick("Plain text", true)
				.type("Send email character encoding: ", "ISO-8859-1").type("Messages per display: ", "25")
				.tick("Date", false).type("Number of preview characters of message body: ", "50")
				.tick("Bcc to self", true).tick("Enable spam filter", true);
		app.press("Ok").waitFor("New Account");
		app.press("Save").waitFor("Email");

		app = restart(app);
		email();
		app.choose("Accounts").waitFor("Accounts");
		// A display name is shown in parentheses before the address in the Accounts list.
		assertEquals("[(Joe)joe@example.com]", Driver.entries(app.list()));
		app.press("Edit").waitFor("Edit Account");
		app.press("Advanced").waitFor("Advanced Settings");
		assertEquals("Joe", app.value("Display name: "));
		assertEquals("-- Joe", app.value("Signature: "));
		assertTrue(app.checked("Plain text"));
		assertEquals("ISO-8859-1", app.value("Send email character encoding: "));
		assertEquals("25", app.value("Messages per display: "));
		// Only Date was unticked, so From and Subject keep their ticked state.
		assertTrue(app.checked("From") && app.checked("Subject") && !app.checked("Date"));
		assertEquals("50", app.value("Number of preview characters of message body: "));
		assertTrue(app.checked("Bcc to self") && app.checked("Enable spam filter"));
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		assertTrue(app.checked("IMAP(Secure)"));
		assertEquals("joe", app.value("IMAP(Secure) Username"));
		assertEquals("imap.example.com", app.value("IMAP(Secure) Server"));
		assertEquals("993", app.value("IMAP(Secure) Port: "));
		assertTrue(app.checked("Subscribed"));
		assertEquals("INBOX/Work", app.value("Start IMAP folder: "));
		// The changed server is dropped by Cancel; the check at the end of the test confirms the
		// stored value is kept.
		app.type("IMAP(Secure) Server", "changed.example.com").press("Cancel").waitFor("Advanced Settings");
		app.press("SMTP").waitFor("SMTP Settings");
		assertTrue(app.checked("SMTP(Secure)"));
		assertEquals("smtp.example.com", app.value("SMTP(Secure) Server"));
		assertEquals("465", app.value("SMTP(Secure) Port: "));
		assertEquals("joe.s", app.value("SMTP username: "));
		assertEquals("spw", app.value("SMTP password: "));
		app.press("Ok").waitFor("Advanced Settings");
		// Emptied number fields keep their previous values (25 and 50) after Save, as the checks
		// below show.
		app.type("Messages per display: ", "").type("Number of preview characters of message body: ", "");
		app.press("Ok").waitFor("Edit Account");
		app.press("Save").waitFor("Email");
		// Save returns to Email, so Accounts must be chosen again to reach the edit form.
		app.choose("Accounts").waitFor("Accounts");
		app.press("Edit").waitFor("Edit Account");
		app.press("Advanced").waitFor("Advanced Settings");
		assertEquals("25", app.value("Messages per display: "));
		assertEquals("50", app.value("Number of preview characters of message body: "));
		app.press("POP/IMAP").waitFor("POP/IMAP Settings");
		assertEquals("imap.example.com", app.value("IMAP(Secure) Server"));
	}
}
