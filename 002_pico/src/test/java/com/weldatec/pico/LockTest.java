package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J35-01: a password set in Settings > General locks the next start ("Pico Locked"); a wrong one clears the field and
 * keeps the lock, the right one opens the main list.
 */
public class LockTest {
	static final String FIELD = "Password to lock application: ";

	@Test
	public void passwordLocksTheNextStart() {
		Driver app = Driver.start();
		app.startupFailed().waitFor("Pico 3.5");
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.highlight("General").press("Select").waitFor("General Settings");
		app.type(FIELD, "s3cret").pressTo("Save", "Settings");
		app.press("Back").waitFor("Pico 3.5");
		app.press("Exit");
		assertTrue(app.destroyed());

		app = app.restart();
		app.startupFailed().waitFor("Pico Locked");
		app.type(FIELD, "wrong").press("Ok");
		app.waitFor("Pico Locked");
		assertEquals("", app.value(FIELD));
		app.type(FIELD, "s3cret").press("Ok").waitFor("Pico 3.5");

		app = app.restart();
		app.startupFailed().waitFor("Pico Locked");
		app.press("Exit");
		assertTrue(app.destroyed());
	}
}
