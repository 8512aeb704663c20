package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/**
 * A web page's URL and image sent (3.5: shared) by SMS/MMS to the stand-in phone,
 * with the proxy replacement.
 */
public class SmsPageTest {
	static Driver app;
	static String url;

	/**
	 * The page "Pictures" (one JPEG) shown with images On (2.3: at Low quality); one contact, Ann, with a phone
	 * number.
	 */
	@Before
	public void openPage() throws Exception {
		if (app == null) {
			app = Web.app(null);
			Web.settings(app, "Images", "Image Settings").tick("On", true);
			if (!Web.v35(app)) {
				app.tick("Low", true);
			}
			Web.closeSettings(app);
			RecipientsTest.addContact(app, "Ann", "", "5551234");
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
			Web.file("/wide.jpg", "image/jpeg", jpeg.toByteArray());
			url = Web.page("/pictures.html", "<html><head><title>Pictures</title></head><body>"
					+ "<img src=\"wide.jpg\"></body></html>");
		}
		app = Web.app(app);
		Phone.clear();
		Web.enterUrl(app, url);
		Web.page(app, "Pictures");
	}

	/** 3.5: the image's Share > this entry of Share What, Share Using > SMS, To Ann. */
	static void smsTo(String what) {
		Web.press(Web.image(Web.page(app, "Pictures"), 0), "Share");
		app.waitFor("Share What");
		app.highlight(what).press("Select").waitFor("Share Using");
		app.highlight("SMS").press("Select").waitFor("To");
		app.highlight("(Ann)5551234").press("Ok");
	}

	/** 2.3, on the "Send SMS" form: Send to Ann, Ok. */
	static void toAnn() {
		app.press("Send to").waitFor("To");
		app.highlight("(Ann)5551234").press("Ok").waitFor("Send SMS");
	}

	/** Send; the module's result is "Message sent", whose Ok goes back to the page. */
	static void send() {
		app.press("Send");
		assertEquals("Message sent", app.result());
		app.pressTo("Ok", "Pictures");
	}

	/**
	 * SMS URL opens the SMS form with the page's URL, which the SMS carries. The image's Share > Page
	 * URL > SMS opens the text with the page's URL, which the SMS carries.
	 */
	@Test
	public void smsPageUrl() {
		if (Web.v35(app)) {
			smsTo("Page URL");
			assertEquals(url, ((TextBox) app.waitFor("SMS Message")).getString());
		} else {
			app.press("SMS URL").waitFor("Send SMS");
			assertEquals(url, app.value("Msg: "));
			toAnn();
		}
		send();
		assertEquals(1, Phone.sent().size());
		assertEquals("sms://5551234", ((TextMessage) Phone.sent().elementAt(0)).getAddress());
		assertEquals(url, ((TextMessage) Phone.sent().elementAt(0)).getPayloadText());
	}

	/**
	 * SMS image (3.5: Share > Image > SMS) opens the message with the page's image; the MMS carries the
	 * text and the image.
	 */
	@Test
	public void smsImage() throws Exception {
		boolean v35 = Web.v35(app);
		if (v35) {
			smsTo("Image");
			app.waitFor("SMS/MMS Message");
		} else {
			Web.press(Web.image(Web.page(app, "Pictures"), 0), "SMS image");
			app.waitFor("Send SMS");
		}
		assertEquals(80, ((ImageItem) app.item(v35 ? "" : "Image: ")).getImage().getWidth());
		app.type(v35 ? "Text: " : "Msg: ", "Wide");
		if (!v35) {
			toAnn();
		}
		send();
		MultipartMessage mms = (MultipartMessage) Phone.sent().elementAt(0);
		assertEquals("mms://5551234", mms.getAddress());
		MessagePart[] parts = mms.getMessageParts();
		assertEquals(2, parts.length);
		assertEquals("Wide", new String(parts[0].getContent(), parts[0].getEncoding()));
		assertEquals("image/jpeg", parts[1].getMIMEType());
		assertEquals("image.jpg", parts[1].getContentLocation());
		assertEquals(80, ImageIO.read(new ByteArrayInputStream(parts[1].getContent())).getWidth());
	}
}
