package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Phone;

/** Photos from the stand-in camera for an MMS, through the camera module and the SMS+MMS module. */
public class CameraTest {
	static Driver app;

	@Before
	public void freshStart() {
		app = Driver.fresh(app);
		Phone.clear();
	}

	/** On the SMS form: Snap photo, the viewfinder, Snap photo; returns the photo put into the form. */
	static Image snap() {
		app.pressTo("Snap photo", "Nimbus Media player");
		ImageItem viewfinder = (ImageItem) ((Form) app.screen()).get(0);
		assertNotNull(viewfinder.getImage());
		app.pressTo("Snap photo", "Send SMS");
		return ((ImageItem) app.item("Photo: ")).getImage();
	}

	/**
	 * Snap photo shows the camera's viewfinder and its Snap photo puts the photo into the SMS form; snapping
	 * again asks before replacing it; Remove image (asking first with Confirm deletions on) leaves no image.
	 */
	@Test
	public void snapReplaceRemove() {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.check("Confirm deletions", true).press("Ok").waitFor("Pico 2.3");
		app.highlight("Send SMS").press("Select").waitFor("Send SMS");
		Image first = snap();
		assertEquals(320, first.getWidth());
		assertTrue(app.commands().indexOf("Remove image") >= 0);

		app.pressTo("Snap photo", "Confirm Action");
		assertEquals("This will replace the current image, proceed?", app.text());
		app.pressTo("Yes", "Nimbus Media player");
		app.pressTo("Snap photo", "Send SMS");
		assertTrue(((ImageItem) app.item("Photo: ")).getImage() != first);

		app.pressTo("Remove image", "Confirm Action");
		assertEquals("Are you sure you want to remove this image?", app.text());
		app.pressTo("Yes", "Send SMS");
		assertEquals("None\n", ((StringItem) app.item("Image: ")).getText());
		assertTrue(app.commands().indexOf("Remove image") < 0);
	}

	/** Snaps a photo for an MMS to a new contact, sends it and returns its image part. */
	static MessagePart mmsPhoto() {
		app.emptyContactsToNewContact();
		app.type("Display name: ", "Ann").type("Phone number: ", "5551234").press("Save").waitFor("Contacts");
		app.press("Back").waitFor("Pico 2.3");
		app.highlight("Send SMS").press("Select").waitFor("Send SMS");
		app.type("Msg: ", "Look");
		snap();
		SmsTest.app = app;
		SmsTest.sendTo("(Ann)5551234");
		MessagePart[] parts = ((MultipartMessage) Phone.sent().elementAt(0)).getMessageParts();
		assertEquals(2, parts.length);
		byte[] image = parts[1].getContent();
		assertEquals(320, Image.createImage(image, 0, image.length).getWidth());
		return parts[1];
	}

	/** The photo goes out as the MMS's image part, in the first of jpg, jpeg and png that the camera takes. */
	@Test
	public void photoInMms() {
		assertEquals("image/jpeg", mmsPhoto().getMIMEType());
	}

	/** When the phone names its snapshot encodings, the photo is taken in its default one, typed by the first. */
	@Test
	public void photoInMmsInTheDevicesEncoding() {
		System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
		try {
			app = Driver.fresh(app);
			assertEquals("image/png", mmsPhoto().getMIMEType());
		} finally {
			System.clearProperty("video.snapshot.encodings");
		}
	}

	/** On a phone without the files module the form has no Attachments line: Remove image still clears the photo. */
	@Test
	public void removeWithoutFilesModule() {
		com.weldatec.files.AttachmentLoader files = Pico.attachmentLoader;
		Pico.attachmentLoader = null;
		try {
			app.highlight("Send SMS").press("Select").waitFor("Send SMS");
			snap();
			app.pressTo("Remove image", "Send SMS");
			assertEquals("None\n", ((StringItem) app.item("Image: ")).getText());
			assertEquals("None\n", ((StringItem) app.item("To: ")).getText());
		} finally {
			Pico.attachmentLoader = files;
		}
	}
}
