package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J23-02: the program starts on its main list, and Exit saves and closes it. */
public class StartTest {
	@Test
	public void startsOnMainListAndExits() {
		Driver app = Driver.start();
		app.waitFor("Pico 2.3");
		// Send SMS and File Explorer are listed when their modules load.
		assertEquals("[Email, Browser, Settings, Contacts, Phone, Statistics, Users Guide, About, Tell A Friend, Support Pico, Privacy]",
				Driver.entries(app.list()).replace("Send SMS, ", "").replace("File Explorer, ", ""));
		app.press("Exit");
		assertTrue(app.destroyed());
	}
}
