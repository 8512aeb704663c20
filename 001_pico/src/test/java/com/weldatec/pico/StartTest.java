package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The program starts on its main list, and Exit saves and closes it. In Pico 3.5, with no proxy
 * answering, the start-up requests end in the worker's error message ("Connection failed"), then the main list.
 */
public class StartTest {
	@Test
	public void startsOnMainListAndExits() {
		Driver app = ContactsTest.started(Driver.start());
		// Send SMS and File Explorer (3.5: SMS, Files) are listed when their modules load.
		String entries = Driver.entries(app.list());
		if (Web.v35(app)) {
			assertEquals("[Email, Web, RSS, Phone, Contacts, Settings, Tell A Friend, Help]",
					entries.replace("SMS, ", "").replace("Files, ", ""));
		} else {
			assertEquals("[Email, Browser, Settings, Contacts, Phone, Statistics, Users Guide, About, Tell A Friend, Support Pico, Privacy]",
					entries.replace("Send SMS, ", "").replace("File Explorer, ", ""));
		}
		app.press("Exit");
		assertTrue(app.destroyed());
	}
}
