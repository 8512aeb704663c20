package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A password set in Settings (3.5: Settings > General) locks the next start ("Pico Locked"); a wrong
 * one clears the field and keeps the lock, the right one opens the main list.
 */
public class LockTest {
	@Test
	public void passwordLocksTheNextStart() {
		Driver app = ContactsTest.started(Driver.start());
		boolean v35 = Web.v35(app);
		String field = v35 ? "Password to lock application: " : "Pico password: ";
		app.highlight("Settings").press("Select").waitFor("Settings");
		if (v35) {
			app.highlight("General").press("Select").waitFor("General Settings");
			app.type(field, "s3cret").pressTo("Save", "Settings");
			app.press("Back");
		} else {
			app.type(field, "s3cret").press("Ok");
		}
		app.waitFor(Web.home(app));
		app.press("Exit");
		assertTrue(app.destroyed());

		app = locked(app.restart());
		app.type(field, "wrong").press("Ok");
		app.waitFor("Pico Locked");
		assertEquals("", app.value(field));
		app.type(field, "s3cret").press("Ok").waitFor(Web.home(app));

		app = locked(app.restart());
		app.press("Exit");
		assertTrue(app.destroyed());
	}

	/** Waits for the lock screen after a start (3.5: after its start-up request failed). */
	static Driver locked(Driver app) {
		(Web.v35(app) ? app.startupFailed() : app).waitFor("Pico Locked");
		return app;
	}
}
