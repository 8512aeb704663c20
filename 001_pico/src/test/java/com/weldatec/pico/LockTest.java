package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** J23-01: a password set in Settings locks the next start; only the right one opens the main list. */
public class LockTest {
	@Test
	public void passwordLocksTheNextStart() {
		Driver app = Driver.start();
		app.waitFor("Pico 2.3");
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.type("Pico password: ", "s3cret").press("Ok").waitFor("Pico 2.3");
		app.press("Exit");
		assertTrue(app.destroyed());

		app = app.restart();
		app.waitFor("Pico Locked");
		app.type("Pico password: ", "wrong").press("Ok");
		app.waitFor("Pico Locked");
		assertEquals("", ((TextField) app.item("Pico password: ")).getString());
		app.type("Pico password: ", "s3cret").press("Ok").waitFor("Pico 2.3");

		app = app.restart();
		app.waitFor("Pico Locked");
		app.press("Exit");
		assertTrue(app.destroyed());
	}
}
