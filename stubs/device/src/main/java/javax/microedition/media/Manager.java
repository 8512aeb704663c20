/*
 * Stand-in for the phone's MMAPI (JSR-135) Manager, in place of MicroEmulator's, whose createPlayer(String) gives
 * null: "capture://video" and "capture://image" give the stand-in camera (CameraPlayer); http, https and file
 * locators give the stand-in media player (ClipPlayer), which fetches the media itself. The rest is as in
 * MicroEmulator: players for streams of WAV, AU, MP3 or MIDI through javax.sound, and tones.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String[] MEDIA_PROTOCOLS = {"http", "https", "file"};
	private static final String CAMERA_TYPE = "video/x-camera";
	private static PCTone tone;

	public Manager() {
	}

	/** The content types the phone plays over this protocol (all of them for null). */
	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null) {
			String[] all = new String[MediaFormat.TYPES.length + 1];
			System.arraycopy(MediaFormat.TYPES, 0, all, 0, MediaFormat.TYPES.length);
			all[MediaFormat.TYPES.length] = CAMERA_TYPE;
			return all;
		}
		if (protocol.equals("capture")) {
			return new String[] {CAMERA_TYPE};
		}
		for (int i = 0; i < MEDIA_PROTOCOLS.length; i++) {
			if (MEDIA_PROTOCOLS[i].equals(protocol)) {
				String[] types = new String[MediaFormat.TYPES.length];
				System.arraycopy(MediaFormat.TYPES, 0, types, 0, types.length);
				return types;
			}
		}
		return new String[0];
	}

	/** The protocols over which the phone plays this content type (all of them for null). */
	public static String[] getSupportedProtocols(String contentType) {
		if (contentType == null) {
			return new String[] {"http", "https", "file", "capture"};
		}
		if (contentType.equals(CAMERA_TYPE)) {
			return new String[] {"capture"};
		}
		for (int i = 0; i < MediaFormat.TYPES.length; i++) {
			if (MediaFormat.TYPES[i].equals(contentType)) {
				return new String[] {"http", "https", "file"};
			}
		}
		return new String[0];
	}

	/** A player for the locator: the camera for capture://video or capture://image, else the media it names. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("no locator");
		}
		int colon = locator.indexOf("://");
		if (colon <= 0) {
			throw new MediaException("Malformed locator " + locator);
		}
		String protocol = locator.substring(0, colon).toLowerCase();
		if (protocol.equals("capture")) {
			String device = locator.substring(colon + 3);
			int query = device.indexOf('?');
			if (query >= 0) {
				device = device.substring(0, query);
			}
			if (!device.equals("video") && !device.equals("image")) {
				throw new MediaException("No capture device " + device);
			}
			return new CameraPlayer();
		}
		for (int i = 0; i < MEDIA_PROTOCOLS.length; i++) {
			if (MEDIA_PROTOCOLS[i].equals(protocol)) {
				return new ClipPlayer(locator);
			}
		}
		throw new MediaException("Unsupported protocol " + protocol);
	}

	/** As in MicroEmulator: WAV, AU and MP3 streams through javax.sound sampled audio, MIDI through its sequencer. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer p = new SampledAudioPlayer();
			p.open(stream, type);
			MIDletBridge.addMediaPlayer(p);
			return p;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer p = new MidiAudioPlayer();
			p.open(stream, type);
			MIDletBridge.addMediaPlayer(p);
			return p;
		}
		return null;
	}

	/** As in MicroEmulator: the tone through the computer's sound output. */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (tone == null) {
			tone = new PCTone();
		}
		tone.play(note, duration, volume);
	}
}
