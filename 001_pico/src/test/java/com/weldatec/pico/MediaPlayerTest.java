package com.weldatec.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/**
 * The media player that a page's media link opens in both programs, through the proxy replacement and
 * the stand-in player.
 */
public class MediaPlayerTest {
	static Driver app;

	@Before
	public void startOnMainList() throws IOException {
		Driver.files();
		app = Web.app(app);
	}

	/** A WAV file of this many seconds of silence (8 kHz, 8 bit, mono). */
	static byte[] wav(int seconds) throws IOException {
		AudioFormat f = new AudioFormat(8000, 8, 1, true, false);
		byte[] samples = new byte[8000 * seconds];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), f, samples.length), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** Opens a page with media links and follows the one with this text. */
	static void openMedia(String linkText) {
		Web.enterUrl(app, Web.page("/music.html", "<html><head><title>Music</title></head><body>Listen:"
				+ " <audio controls src=\"tune.wav\">No audio here</audio> <a href=\"broken.mp3\">Broken</a></body></html>"));
		Web.press(Web.item(Web.page(app, "Music"), linkText), "Select link");
	}

	/** The player form's progress gauge once its label is this. */
	static Gauge gauge(Form f, String label) {
		for (int i = 0; i < 200; i++) {
			for (int j = 0; j < f.size(); j++) {
				if (f.get(j) instanceof Gauge && label.equals(f.get(j).getLabel())) {
					return (Gauge) f.get(j);
				}
			}
			Driver.sleep(25);
		}
		throw new AssertionError("no gauge '" + label + "' on " + Driver.describe(f));
	}

	/**
	 * An audio link plays in the media player (the gauge follows the media time), Volume sets the level,
	 * Mute and Mute off swap, Stop ends playing, and with the files module Save stores the media in a file.
	 */
	@Test
	public void playVolumeMuteStopSave() throws IOException {
		byte[] tune = wav(30);
		Web.file("/tune.wav", "audio/x-wav", tune);
		openMedia("Audio: tune.wav");
		Form f = (Form) app.waitFor("Nimbus Media player");
		Gauge progress = gauge(f, "Playing");
		for (int i = 0; i < 200 && progress.getValue() == 0; i++) {
			Driver.sleep(25);
		}
		assertTrue(progress.getValue() > 0);
		assertEquals("[Back, Stop, Volume, Mute]", app.commands().replace(", Save", ""));
		VolumeControl volume = (VolumeControl) MediaPlayerForm.getPlayer((MediaPlayerForm) f).getControl("VolumeControl");

		app.press("Volume").waitFor("Volume");
		Gauge slider = (Gauge) ((Form) app.screen()).get(0);
		assertEquals(10, slider.getValue());
		Driver.act(() -> {
			slider.setValue(4);
			slider.notifyStateChanged();
		});
		assertEquals(40, volume.getLevel());
		app.pressTo("Back", "Nimbus Media player");

		app.press("Mute");
		assertTrue(volume.isMuted());
		assertEquals("[Back, Stop, Volume, Mute off]", app.commands().replace(", Save", ""));
		app.press("Mute off");
		assertTrue(!volume.isMuted());

		Player player = MediaPlayerForm.getPlayer((MediaPlayerForm) f);
		app.press("Stop");
		assertEquals(Player.CLOSED, player.getState());
		assertEquals("[Back, Volume, Mute]", app.commands().replace(", Save", ""));
		if (Pico.attachmentLoader == null) {
			return;
		}
		File saved = new File(Driver.files(), "c/tune.wav");
		saved.delete();
		app.press("Save");
		app.waitFor("Save to");
		app.choose("c/");
		app.waitFor("c/");
		app.pressTo("Save here", "Save file");
		assertEquals("tune.wav", app.value("File name:"));
		app.pressTo("Ok", "Info");
		app.pressTo("Ok", Web.base + "/tune.wav");
		assertEquals("Starting media player\n\nMedia player shutdown\n", Web.texts((Form) app.screen()));
		assertTrue(Arrays.equals(tune, Files.readAllBytes(saved.toPath())));
	}

	/** Played to its end, the media's gauge is full and says Done, and Stop is gone. */
	@Test
	public void endOfMedia() throws IOException {
		Web.file("/tune.wav", "audio/x-wav", wav(1));
		openMedia("Audio: tune.wav");
		Form f = (Form) app.waitFor("Nimbus Media player");
		Gauge progress = gauge(f, "Done");
		assertEquals(100, progress.getValue());
		assertNull(app.command("Stop"));
	}

	/** Media the phone can't play (the server calls it MP3, its bytes are not) gives the page again with a note. */
	@Test
	public void unplayableMedia() {
		Web.file("/broken.mp3", "audio/mpeg", Web.utf8("This is not audio at all"));
		openMedia("Broken");
		Form page = Web.page(app, Web.base + "/broken.mp3");
		assertEquals("Starting media player\n\nUnable to play this media URL\n\nMedia player shutdown\n", Web.texts(page));
	}
}
