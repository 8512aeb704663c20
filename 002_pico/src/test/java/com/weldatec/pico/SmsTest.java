package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/**
 * SMS and MMS sent through the SMS+MMS module to the stand-in
 * phone, which keeps each message it sends; Statistics counts them.
 */
public class SmsTest {
	static Driver app;
	static final String ANN = "(Ann)ann@example.org,555 123-4567";
	static final String BOB = "(Bob)bob@example.org";

	/** A fresh start with Ann (an email address and a phone number) and Bob (an email address only). */
	@Before
	public void freshStartWithContacts() {
		Driver.files();
		app = Driver.fresh35(app);
		Phone.clear();
		// the counters of Statistics as on a new phone (the record stores were dropped, this JVM keeps Pico's statics)
		Pico.smsSinceReset = Pico.smsThisMonth = Pico.mmsSinceReset = Pico.mmsThisMonth = 0;
		RecipientsTest.addContact(app, "Ann", "ann@example.org", "555 123-4567");
		RecipientsTest.addContact(app, "Bob", "bob@example.org", "");
	}

	/** On the To list that an SMS opens with: ticks these contacts, Ok. */
	static void to(String... contacts) {
		app.waitFor("To");
		for (int i = 0; i < contacts.length; i++) {
			app.highlight(contacts[i]);
		}
		app.press("Ok");
	}

	/** Send; the module's result is "Message sent", whose Ok goes back to the screen with this title. */
	static void send(String back) {
		app.press("Send");
		assertEquals("Message sent", app.result());
		app.pressTo("Ok", back);
	}

	static Object sent(int i) {
		return Phone.sent().elementAt(i);
	}

	/**
	 * Main > SMS to Ann sends an SMS to her number; to Ann and Bob (an email address) with priority High an
	 * MMS to each; Statistics counts 1 SMS and 2 MMS.
	 */
	@Test
	public void sendSmsAndMms() throws Exception {
		app.highlight("SMS").press("Select");
		to(ANN);
		app.waitFor("SMS Message");
		app.type(null, "Lunch at one?");
		send("Pico 3.5");
		assertEquals("sms://5551234567", ((TextMessage) sent(0)).getAddress());
		assertEquals("Lunch at one?", ((TextMessage) sent(0)).getPayloadText());

		app.highlight("SMS").press("Select");
		to(ANN, BOB);
		app.waitFor("SMS Message");
		app.type(null, "Photos tonight");
		app.press("Options").waitFor("Delivery Options");
		app.tick("High", true).press("Ok").waitFor("SMS Message");
		send("Pico 3.5");
		assertEquals(3, Phone.sent().size());
		assertEquals("[mms://5551234567]", Arrays.toString(((MultipartMessage) sent(1)).getAddresses("to")));
		MultipartMessage toBob = (MultipartMessage) sent(2);
		assertEquals("[mms://bob@example.org]", Arrays.toString(toBob.getAddresses("to")));
		assertEquals("high", toBob.getHeader("X-Mms-Priority"));
		MessagePart text = toBob.getMessageParts()[0];
		assertEquals("Photos tonight", new String(text.getContent(), text.getEncoding()));

		app.highlight("Help").press("Select").waitFor("Help");
		app.highlight("Statistics").press("Select").waitFor("Statistics");
		assertEquals("Since reset: 0 bytes data, 1 SMS, 2 MMS messages\n\nReset date: Never\n\nData this month: 0 bytes\n\n"
				+ "SMS this month: 1\n\nMMS this month: 2\n", app.text());
	}

	/**
	 * An empty text gives "This text message is empty"; with plain SMS only (no MMS module), SMS to a contact
	 * with no phone number gives "Missing phone number". Nothing is sent.
	 */
	@Test
	public void emptyMessageOrNoPhoneNumber() {
		app.highlight("SMS").press("Select");
		to(ANN);
		app.waitFor("SMS Message");
		app.press("Send").waitFor("Error");
		assertEquals("This text message is empty", app.text());
		app.pressTo("Ok", "SMS Message");
		app.press("Back").waitFor("To");
		app.press("Cancel").waitFor("Confirm Action");
		app.press("Yes").waitFor("Pico 3.5");

		Pico.mmsSender = null;
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight(BOB).press("SMS").waitFor("Error");
		assertEquals("Missing phone number for contact: '" + BOB + "'", app.text());
		app.pressTo("Ok", "Contacts");
		assertEquals(0, Phone.sent().size());
	}

	/**
	 * Attach file picks a file through the files module; the form's text field holds the text typed before, and
	 * the MMS carries what the field holds and the file.
	 */
	@Test
	public void attachFile() throws Exception {
		Files.write(new File(Driver.files(), "c/note.txt").toPath(), "A note".getBytes("UTF-8"));
		app.highlight("SMS").press("Select");
		to(ANN);
		app.waitFor("SMS Message");
		app.type(null, "See the note");
		app.press("Attach file");
		app.waitForList("Select file", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[note.txt]");
		app.choose("note.txt");
		app.waitFor("SMS/MMS Message");
		assertEquals("file:///c/note.txt\n", ((StringItem) app.item("Attachments: ")).getText());
		assertEquals("See the note", app.value("Text: "));
		app.type("Text: ", "Read the note");
		send("Pico 3.5");
		MessagePart[] parts = ((MultipartMessage) sent(0)).getMessageParts();
		assertEquals(2, parts.length);
		assertEquals("Read the note", new String(parts[0].getContent(), parts[0].getEncoding()));
		assertEquals("note.txt", parts[1].getContentLocation());
		assertEquals("A note", new String(parts[1].getContent(), "UTF-8"));
	}

	/** Contacts > SMS opens the message to the contact, ticked on the To list; Ok goes back to Contacts. */
	@Test
	public void smsContact() {
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight(ANN).press("SMS");
		to();
		app.waitFor("SMS Message");
		app.type(null, "Call me");
		send("Contacts");
		assertEquals("sms://5551234567", ((TextMessage) sent(0)).getAddress());
		assertEquals("Call me", ((TextMessage) sent(0)).getPayloadText());
	}

	/** Share Using > SMS sends a bookmark's URL; Ok goes back to the bookmark's folder. */
	@Test
	public void shareBookmarkBySms() {
		app.highlight("Web").press("Select").waitFor("Web");
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		app.highlight("Tech").press("Open");
		Web.entry(app, "Engadget");
		app.highlight("Engadget").press("Share").waitFor("Share Using");
		app.highlight("SMS").press("Select");
		to(ANN);
		assertEquals("http://www.engadget.com/", ((TextBox) app.waitFor("SMS Message")).getString());
		send("Tech");
		assertEquals("http://www.engadget.com/", ((TextMessage) sent(0)).getPayloadText());
	}

	/** With no email account, Tell A Friend sends the invitation by SMS. */
	@Test
	public void tellAFriend() {
		app.highlight("Tell A Friend").press("Select");
		to(ANN);
		app.waitFor("SMS Message");
		send("Pico 3.5");
		assertEquals("Check out Pico, a free productivity app from Acme Mobile. Download by entering "
				+ "http://acme-mobile.example/wap into the browser on your phone.", ((TextMessage) sent(0)).getPayloadText());
	}

	/**
	 * Settings > SMS "Max text msg length" bounds the text; an invitation longer than it gives "Message too
	 * large..." and nothing is sent.
	 */
	@Test
	public void maxTextLength() {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.highlight("SMS").press("Select").waitFor("SMS Settings");
		app.type("Max text msg length: ", "20").pressTo("Save", "Settings");
		app.press("Back").waitFor("Pico 3.5");
		app.highlight("Tell A Friend").press("Select").waitFor("Error");
		assertEquals("Message too large. Change maximum message size at: Pico -> Settings -> SMS", app.text());
		app.pressTo("Ok", "Pico 3.5");
		app.highlight("SMS").press("Select");
		to(ANN);
		assertEquals(20, ((TextBox) app.waitFor("SMS Message")).getMaxSize());
		assertEquals(0, Phone.sent().size());
	}
}
