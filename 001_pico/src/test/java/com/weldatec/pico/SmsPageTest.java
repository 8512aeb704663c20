package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/** J23-36, J23-40: a web page's URL and image sent by SMS/MMS to the stand-in phone, with the proxy replacement. */
public class SmsPageTest {
	static Driver app;
	static String url;

	/** The page "Pictures" (one JPEG) shown with images On at Low quality; one contact, Ann, with a phone number. */
	@Before
	public void openPage() throws Exception {
		if (app == null) {
			app = Web.app(null);
			Web.openAdvanced(app);
			app.press("Images").waitFor("Image Settings");
			app.tick("On", true).tick("Low", true).press("Ok").waitFor("Advanced Settings");
			Web.closeAdvanced(app);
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

	/** On the "Send SMS" form: Send to Ann, Ok, Send; the module's result is "Message sent", Ok goes back to the page. */
	static void sendToAnn() {
		app.press("Send to").waitFor("To");
		app.highlight("(Ann)5551234").press("Ok").waitFor("Send SMS");
		app.press("Send");
		assertEquals("Message sent", app.result());
		app.pressTo("Ok", "Pictures");
	}

	/** J23-40: SMS URL opens the SMS form with the page's URL, which the SMS carries. */
	@Test
	public void smsPageUrl() {
		app.press("SMS URL").waitFor("Send SMS");
		assertEquals(url, app.value("Msg: "));
		sendToAnn();
		assertEquals(1, Phone.sent().size());
		assertEquals("sms://5551234", ((TextMessage) Phone.sent().elementAt(0)).getAddress());
		assertEquals(url, ((TextMessage) Phone.sent().elementAt(0)).getPayloadText());
	}

	/** J23-36: SMS image opens the SMS form with the page's image; the MMS carries the text and the image. */
	@Test
	public void smsImage() throws Exception {
		ImageItem picture = Web.image(Web.page(app, "Pictures"), 0);
		Web.press(picture, "SMS image");
		app.waitFor("Send SMS");
		assertEquals(80, ((ImageItem) app.item("Image: ")).getImage().getWidth());
		app.type("Msg: ", "Wide");
		sendToAnn();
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
