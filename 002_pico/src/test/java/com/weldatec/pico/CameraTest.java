package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/** Photos from the stand-in camera for an MMS, through the camera module and the SMS+MMS module. */
public class CameraTest {
	static Driver app;

	/** Snap photo, the viewfinder, Snap photo: the photo at the top of the SMS/MMS Message form, below the text. */
	static Image snap() {
		app.pressTo("Snap photo", "Nimbus Media player");
		assertNotNull(((ImageItem) ((Form) app.screen()).get(0)).getImage());
		app.pressTo("Snap photo", "SMS/MMS Message");
		return ((ImageItem) ((Form) app.screen()).get(1)).getImage();
	}

	/**
	 * Snap photo puts the photo into the message (the text typed so far moves with it); snapping again asks
	 * before replacing it; Remove image (asking first with "Confirm any deletion" on) leaves none; a photo snapped then
	 * goes out with the text as the MMS's image part.
	 */
	@Test
	public void snapReplaceRemoveSend() {
		Driver.files();
		SmsTest.app = app = Driver.fresh35(null);
		Phone.clear();
		AccountsTest.confirmDeletions(app);
		RecipientsTest.addContact(app, "Ann", "", "5551234");
		app.highlight("SMS").press("Select");
		SmsTest.to("(Ann)5551234");
		app.waitFor("SMS Message");
		app.type(null, "Look");
		Image first = snap();
		assertEquals(320, first.getWidth());
		assertEquals("Look", app.value("Text: "));

		app.pressTo("Snap photo", "Confirm Action");
		assertEquals("This will replace the current image, proceed?", app.text());
		app.pressTo("Yes", "Nimbus Media player");
		app.pressTo("Snap photo", "SMS/MMS Message");
		assertTrue(((ImageItem) ((Form) app.screen()).get(1)).getImage() != first);

		app.pressTo("Remove image", "Confirm Action");
		assertEquals("Are you sure you want to remove this image?", app.text());
		app.pressTo("Yes", "SMS/MMS Message");
		assertEquals("[Text: , To: ]", labels());
		assertTrue(app.commands().indexOf("Remove image") < 0);

		snap();
		SmsTest.send("Pico 3.5");
		MessagePart[] parts = ((MultipartMessage) Phone.sent().elementAt(0)).getMessageParts();
		assertEquals("Look", new String(parts[0].getContent()));
		assertEquals("image/jpeg", parts[1].getMIMEType());
		assertEquals(320, Image.createImage(parts[1].getContent(), 0, parts[1].getContent().length).getWidth());
	}

	/** The labels of the current form's items. */
	static String labels() {
		Form f = (Form) app.screen();
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < f.size(); i++) {
			b.append(i == 0 ? "" : ", ").append(f.get(i).getLabel());
		}
		return b.append(']').toString();
	}
}
