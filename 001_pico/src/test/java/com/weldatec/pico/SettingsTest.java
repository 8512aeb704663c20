package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Settings and its Advanced sub-forms; Ok stores them in the record store, so they survive a restart. */
public class SettingsTest {
	static Driver app;

	/** Each test starts without stored settings. */
	@Before
	public void startFresh() {
		app = Driver.fresh(app);
	}

	static void openSettings() {
		app.waitFor("Pico 2.3");
		app.highlight("Settings").press("Select").waitFor("Settings");
	}

	static void openAdvanced() {
		openSettings();
		app.press("Advanced").waitFor("Advanced Settings");
	}

	/** Ok stores the Settings choices; after a restart the form shows them. Cancel keeps the stored ones. */
	@Test
	public void settingsSurviveRestart() {
		openSettings();
		assertFalse(app.checked("Confirm deletions"));
		app.tick("Confirm deletions", true).tick("Enable typing shortcuts", true).press("Ok");
		app = app.restart();
		openSettings();
		assertTrue(app.checked("Confirm deletions"));
		assertTrue(app.checked("Enable typing shortcuts"));
		assertFalse(app.checked("Enable touchscreen interface"));
		app.tick("Confirm deletions", false).press("Cancel");
		openSettings();
		assertTrue(app.checked("Confirm deletions"));
		app.press("Cancel");
	}

	/** Browsing options, port and maximum message size are stored by Ok on Settings. */
	@Test
	public void advancedBrowsingOptions() {
		openAdvanced();
		app.tick("Identify as firefox", true).tick("Save form data", true).tick("8080", true);
		app.type("Maximum message size: ", "300").press("Ok").waitFor("Settings");
		app.press("Ok").waitFor("Pico 2.3");
		app = app.restart();
		openAdvanced();
		assertTrue(app.checked("Identify as firefox"));
		assertFalse(app.checked("Cookies enabled"));
		assertTrue(app.checked("Save form data"));
		assertTrue(app.checked("8080"));
		assertEquals("300", app.value("Maximum message size: "));
	}

	/**
	 * With the SMS modules Advanced offers SMS settings, which are stored; the Msg field then takes at most
	 * "Max text msg length" characters, and the next message goes out with the encoding and delivery option.
	 */
	@Test
	public void smsSettings() throws Exception {
		org.microemu.cldc.sms.Phone.clear();
		RecipientsTest.addContact(app, "Ann", "", "5551234");
		openAdvanced();
		app.press("SMS").waitFor("SMS Settings");
		assertEquals("140", app.value("Max text msg length: "));
		app.type("Max text msg length: ", "30").type("SMS character encoding: ", "ISO-8859-1");
		app.tick("image", true).tick("Get notified when message is read", true);
		saveAndRestart();
		openAdvanced();
		app.press("SMS").waitFor("SMS Settings");
		assertEquals("30", app.value("Max text msg length: "));
		assertEquals("ISO-8859-1", app.value("SMS character encoding: "));
		assertTrue(app.checked("image"));
		assertTrue(app.checked("Get notified when message is read"));
		assertFalse(app.checked("Send anonymously"));
		app.press("Cancel").waitFor("Advanced Settings");
		app.press("Cancel").waitFor("Settings");
		app.press("Cancel").waitFor("Pico 2.3");

		app.highlight("Send SMS").press("Select").waitFor("Send SMS");
		assertEquals(30, ((javax.microedition.lcdui.TextField) app.item("Msg: ")).getMaxSize());
		app.type("Msg: ", "Grüße");
		app.press("Send to").waitFor("To");
		app.highlight("(Ann)5551234").press("Ok").waitFor("Send SMS");
		app.press("Send");
		assertEquals("Message sent", app.result());
		javax.wireless.messaging.MultipartMessage mms =
				(javax.wireless.messaging.MultipartMessage) org.microemu.cldc.sms.Phone.sent().elementAt(0);
		assertEquals("Yes", mms.getHeader("X-Mms-Read-Report"));
		javax.wireless.messaging.MessagePart text = mms.getMessageParts()[0];
		assertEquals("ISO-8859-1", text.getEncoding());
		assertTrue(java.util.Arrays.equals("Grüße".getBytes("ISO-8859-1"), text.getContent()));
	}

	/** Closes Advanced and Settings with Ok, which stores everything, then starts anew. */
	static void saveAndRestart() {
		app.press("Ok").waitFor("Advanced Settings");
		app.press("Ok").waitFor("Settings");
		app.press("Ok").waitFor("Pico 2.3");
		app = app.restart();
	}

	/** Turning images On offers the quality; both are stored. */
	@Test
	public void images() {
		openAdvanced();
		app.press("Images").waitFor("Image Settings");
		assertTrue(app.checked("Off"));
		assertEquals(1, ((Form) app.screen()).size());
		app.tick("On", true).tick("High", true);
		saveAndRestart();
		openAdvanced();
		app.press("Images").waitFor("Image Settings");
		assertTrue(app.checked("On"));
		assertTrue(app.checked("High"));
		app.tick("Off", true);
		assertEquals(1, ((Form) app.screen()).size());
	}

	/** The chosen font size is stored. */
	@Test
	public void fontSize() {
		openAdvanced();
		app.press("Font size").waitFor("Font Size");
		app.tick("Large", true);
		saveAndRestart();
		openAdvanced();
		app.press("Font size").waitFor("Font Size");
		assertTrue(app.checked("Large"));
	}

	/** 'Save page' offers the page limit; a negative limit is stored as 1. */
	@Test
	public void savedPages() {
		openAdvanced();
		app.press("Saved pages").waitFor("Saved Pages Settings");
		assertEquals(2, ((Form) app.screen()).size());
		app.tick("Enable 'Save msg' command", true).tick("Enable 'Save page' command", true);
		app.type("Max number of web pages to keep in memory: ", "-5");
		saveAndRestart();
		openAdvanced();
		app.press("Saved pages").waitFor("Saved Pages Settings");
		assertTrue(app.checked("Enable 'Save msg' command"));
		assertTrue(app.checked("Enable 'Save page' command"));
		assertEquals("1", app.value("Max number of web pages to keep in memory: "));
	}

	/** Grouping links offers the minimum set size; a size under 2 is stored as 2. */
	@Test
	public void linkSets() {
		openAdvanced();
		app.press("Link sets").waitFor("Link sets");
		assertEquals(1, ((Form) app.screen()).size());
		app.tick("Enable grouping consecutive links into a '(N) links' button", true);
		assertEquals("4", app.value("Minimum number of links in a set: "));
		app.type("Minimum number of links in a set: ", "1");
		saveAndRestart();
		openAdvanced();
		app.press("Link sets").waitFor("Link sets");
		assertTrue(app.checked("Enable grouping consecutive links into a '(N) links' button"));
		assertEquals("2", app.value("Minimum number of links in a set: "));
	}

	/** What was changed under a form closed with Cancel (Settings or Advanced) is not stored by a later Ok. */
	@Test
	public void cancelDiscardsAdvancedChanges() {
		changeGifsAndFont();
		app.press("Ok").waitFor("Settings");
		app.press("Cancel").waitFor("Pico 2.3");
		openSettings();
		app.press("Ok").waitFor("Pico 2.3");
		assertUnchanged();

		changeGifsAndFont();
		app.press("Cancel").waitFor("Settings");
		app.press("Ok").waitFor("Pico 2.3");
		assertUnchanged();
	}

	/** Opens Advanced, ticks animated GIFs and sets the font size Medium; ends on Advanced. */
	static void changeGifsAndFont() {
		openAdvanced();
		app.tick("Show animated GIFs", true).press("Font size").waitFor("Font Size");
		app.tick("Medium", true).press("Ok").waitFor("Advanced Settings");
	}

	static void assertUnchanged() {
		app = app.restart();
		openAdvanced();
		assertFalse(app.checked("Show animated GIFs"));
		app.press("Font size").waitFor("Font Size");
		assertFalse(app.checked("Medium"));
		app = app.restart();
	}
}
