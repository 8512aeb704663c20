package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J35-04: the program starts on its main list, and Exit saves and closes it. With no proxy answering, the start-up
 * requests end in the worker's error message, then the main list.
 */
public class StartTest {
	@Test
	public void startsOnMainListAndExits() {
		Driver app = Driver.start();
		app.waitFor("Connection failed");
		app.dismiss();
		app.waitFor("Pico 3.5");
		// SMS and Files are listed when their modules load.
		assertEquals("[Email, Web, RSS, Phone, Contacts, Settings, Tell A Friend, Help]",
				Driver.entries(app.list()).replace("SMS, ", "").replace("Files, ", ""));
		app.press("Exit");
		assertTrue(app.destroyed());
	}
}
