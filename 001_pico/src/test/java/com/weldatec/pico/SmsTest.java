package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/**
 * SMS and MMS sent through the SMS and SMS+MMS modules to the stand-in
 * phone, which keeps each message it sends; Statistics counts them.
 */
public class SmsTest {
	static Driver app;

	/** A fresh start with two contacts, Ann (an email address and a phone number) and Bob (an email address only). */
	@Before
	public void freshStartWithContacts() {
		Driver.clear(new File(Driver.files(), "c"));
		app = Driver.fresh(app);
		Phone.clear();
		// the counters of Statistics as on a new phone (the record stores were dropped, this JVM keeps Pico's statics)
		Pico.smsSinceReset = Pico.smsThisMonth = Pico.mmsSinceReset = Pico.mmsThisMonth = 0;
		RecipientsTest.addContact(app, "Ann", "ann@example.org", "555 123-4567");
		RecipientsTest.addContact(app, "Bob", "bob@example.org", "");
	}

	static final String ANN = "(Ann)ann@example.org,555 123-4567";
	static final String BOB = "(Bob)bob@example.org";

	/** Main > Send SMS with this text. */
	static void newSms(String text) {
		app.highlight("Send SMS").press("Select").waitFor("Send SMS");
		app.type("Msg: ", text);
	}

	/** On the "Send SMS" form: Send to, ticks these contacts, Ok, Send; the module's result is "Message sent". */
	static void sendTo(String... contacts) {
		app.press("Send to").waitFor("To");
		for (int i = 0; i < contacts.length; i++) {
			app.highlight(contacts[i]);
		}
		app.press("Ok").waitFor("Send SMS");
		app.press("Send");
		assertEquals("Message sent", result());
	}

	/** Waits for the module's result screen ("Info" or "Error") and returns its text. */
	static String result() {
		return app.result();
	}

	static Object sent(int i) {
		return Phone.sent().elementAt(i);
	}

	static String text(MessagePart p) throws Exception {
		return new String(p.getContent(), p.getEncoding());
	}

	/**
	 * Main > Send SMS to Ann sends an SMS to her number (a phone number before an email address); to Ann and
	 * Bob (an email address) an MMS to each; Statistics counts 1 SMS and 2 MMS.
	 */
	@Test
	public void sendSmsAndMms() throws Exception {
		newSms("Lunch at one?");
		sendTo(ANN);
		app.pressTo("Ok", "Pico 2.3");
		assertEquals(1, Phone.sent().size());
		TextMessage sms = (TextMessage) sent(0);
		assertEquals("sms://5551234567", sms.getAddress());
		assertEquals("Lunch at one?", sms.getPayloadText());

		newSms("Photos tonight");
		sendTo(ANN, BOB);
		app.pressTo("Ok", "Pico 2.3");
		assertEquals(3, Phone.sent().size());
		assertEquals("[mms://5551234567]", Arrays.toString(((MultipartMessage) sent(1)).getAddresses("to")));
		MultipartMessage toBob = (MultipartMessage) sent(2);
		assertEquals("[mms://bob@example.org]", Arrays.toString(toBob.getAddresses("to")));
		assertEquals(1, toBob.getMessageParts().length);
		assertEquals("text/plain", toBob.getMessageParts()[0].getMIMEType());
		assertEquals("Photos tonight", text(toBob.getMessageParts()[0]));
		assertEquals("normal", toBob.getHeader("X-Mms-Priority"));

		app.highlight("Statistics").press("Select").waitFor("Statistics");
		assertEquals("Since reset: 0 bytes data, 1 SMS, 2 MMS messages\n\nReset date: Never\n\nData this month: 0 bytes\n\n"
				+ "SMS this month: 1\n\nMMS this month: 2\n", app.text());
	}

	/** A priority other than Normal, or a delivery option, sends an MMS with those headers. */
	@Test
	public void priorityAndDeliveryOptions() {
		newSms("Urgent");
		app.press("Priority").waitFor("Message Priority");
		app.tick("High", true).press("Ok").waitFor("Send SMS");
		app.press("Delivery options").waitFor("Delivery options");
		app.tick("Send anonymously", true).press("Ok").waitFor("Send SMS");
		sendTo(ANN);
		MultipartMessage mms = (MultipartMessage) sent(0);
		assertEquals("high", mms.getHeader("X-Mms-Priority"));
		assertEquals("Hide", mms.getHeader("X-Mms-Sender-Visibility"));
		assertNull(mms.getHeader("X-Mms-Read-Report"));
	}

	/** An empty Msg, or no recipient, gives the program's message and sends nothing. */
	@Test
	public void emptyMessageOrNoRecipient() {
		newSms("");
		app.press("Send").waitFor("Error");
		assertEquals("Missing recipient(s). Select 'Send to' and select recipient(s)", app.text());
		app.press("Ok").waitFor("Send SMS");
		app.press("Send to").waitFor("To");
		app.highlight(ANN).press("Ok").waitFor("Send SMS");
		app.press("Send").waitFor("Error");
		assertEquals("'Msg' field is empty", app.text());
		assertEquals(0, Phone.sent().size());
	}

	/**
	 * A message longer than the phone sends (3 SMS segments, with "Max text msg length" raised to 500) gives the
	 * module's failure, back to the message; nothing is sent or counted.
	 */
	@Test
	public void longerThanThePhoneSends() {
		Web.openAdvanced(app);
		app.press("SMS").waitFor("SMS Settings");
		app.type("Max text msg length: ", "500").press("Ok").waitFor("Advanced Settings");
		Web.closeAdvanced(app);
		char[] x = new char[480];
		Arrays.fill(x, 'x');
		newSms(new String(x));
		app.press("Send to").waitFor("To");
		app.highlight(ANN).press("Ok").waitFor("Send SMS");
		app.press("Send");
		assertEquals("Unable to send message to '555 123-4567': the message is longer than 3 SMS segments", result());
		app.pressTo("Ok", "Send SMS");
		assertEquals(480, ((TextField) app.item("Msg: ")).size());
		assertEquals(0, Phone.sent().size());
		assertEquals(0, Pico.smsSinceReset);
	}

	/** Attach file picks a file through the files module; the MMS carries it as a part. */
	@Test
	public void attachFile() throws Exception {
		Files.write(new File(Driver.files(), "c/note.txt").toPath(), "A note".getBytes("UTF-8"));
		newSms("See the note");
		app.press("Attach file");
		app.waitForList("Select file", "[c/]");
		app.choose("c/");
		app.waitForList("c/", "[note.txt]");
		app.choose("note.txt");
		app.waitFor("Send SMS");
		assertEquals("file:///c/note.txt\n", ((javax.microedition.lcdui.StringItem) app.item("Attachments: ")).getText());
		sendTo(ANN);
		MessagePart[] parts = ((MultipartMessage) sent(0)).getMessageParts();
		assertEquals(2, parts.length);
		assertEquals("See the note", text(parts[0]));
		assertEquals("note.txt", parts[1].getContentLocation());
		assertEquals("text/plain", parts[1].getMIMEType());
		assertEquals("A note", new String(parts[1].getContent(), "UTF-8"));
	}

	/** SMS bookmark opens the SMS form with "name, url"; the SMS carries it; Ok returns to the folder. */
	@Test
	public void smsBookmark() {
		app.highlight("Browser").press("Select").waitFor("Browser");
		app.highlight("Bookmarks").press("Select").waitFor("Bookmarks");
		app.highlight("Shopping").press("Open").waitFor("Shopping");
		app.highlight("eBay").press("SMS bookmark").waitFor("Send SMS");
		assertEquals("eBay, http://m.ebay.com", app.value("Msg: "));
		sendTo(ANN);
		app.pressTo("Ok", "Shopping");
		assertEquals("eBay, http://m.ebay.com", ((TextMessage) sent(0)).getPayloadText());
	}

	/** Contacts > Send SMS opens the SMS form addressed to the contact; Ok returns to Contacts. */
	@Test
	public void smsContact() {
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight(ANN).press("Send SMS").waitFor("Send SMS");
		assertEquals("Ann, ann@example.org, 555 123-4567\n", ((javax.microedition.lcdui.StringItem) app.item("To: ")).getText());
		app.type("Msg: ", "Call me");
		app.press("Send");
		assertEquals("Message sent", result());
		app.pressTo("Ok", "Contacts");
		assertEquals("sms://5551234567", ((TextMessage) sent(0)).getAddress());
		assertEquals("Call me", ((TextMessage) sent(0)).getPayloadText());
	}

	/**
	 * On a phone with plain SMS only (no MMS module): a contact with no phone number gives "Missing phone
	 * number" and nothing is sent; a contact with one gets the SMS through the plain-SMS module.
	 */
	@Test
	public void plainSmsNeedsPhoneNumber() {
		Pico.mmsSender = null;
		app.highlight("Contacts").press("Select").waitFor("Contacts");
		app.highlight(BOB).press("Send SMS").waitFor("Error");
		assertEquals("Missing phone number for contact: 'Bob, bob@example.org'", app.text());
		app.press("Ok").waitFor("Contacts");
		app.highlight(ANN).press("Send SMS").waitFor("Send SMS");
		app.type("Msg: ", "Plain");
		app.press("Send");
		assertEquals("Message sent", result());
		assertEquals(1, Phone.sent().size());
		assertEquals("sms://5551234567", ((TextMessage) sent(0)).getAddress());
		assertEquals("Plain", ((TextMessage) sent(0)).getPayloadText());
	}

	/** A text longer than "Max text msg length" (here 20) is cut to it in the Msg field, and so sent. */
	@Test
	public void textLongerThanMaxLength() {
		Web.openAdvanced(app);
		app.press("SMS").waitFor("SMS Settings");
		app.type("Max text msg length: ", "20").press("Ok").waitFor("Advanced Settings");
		Web.closeAdvanced(app);
		app.highlight("Tell A Friend").press("Select").waitFor("Send SMS");
		assertEquals("Check out Pico, a fr", app.value("Msg: "));
		sendTo(ANN);
		assertEquals("Check out Pico, a fr", ((TextMessage) sent(0)).getPayloadText());
	}

	/** With no email account, Tell A Friend sends the invitation by SMS. */
	@Test
	public void tellAFriend() {
		app.highlight("Tell A Friend").press("Select").waitFor("Send SMS");
		sendTo(ANN);
		assertEquals("Check out Pico, a free productivity app from Example Labs. Download by entering "
				+ "http://vendor.example/wap into the browser on your phone.", ((TextMessage) sent(0)).getPayloadText());
	}
}
