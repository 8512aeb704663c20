/*
 * Stand-in for the phone's media decoders (MMAPI, JSR-135), which MicroEmulator lacks: tells the formats a phone
 * plays apart by their bytes (WAV, AU, AIFF, MIDI, MP3, AMR, MP4/3GP) and reads how long the media lasts from its
 * headers. ClipPlayer uses it to refuse what is not media and to run its clock.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;

final class MediaFormat {
	/** The content types the phone plays, as Manager.getSupportedContentTypes gives them. */
	static final String[] TYPES = {"audio/x-wav", "audio/basic", "audio/x-aiff", "audio/midi", "audio/mpeg", "audio/amr",
			"audio/mp4", "audio/3gpp", "video/mp4", "video/3gpp"};

	private MediaFormat() {
	}

	/** The content type of the media in data, or null when it is none that the phone plays. */
	static String typeOf(byte[] d) {
		if (d.length >= 12 && is(d, 0, "RIFF") && is(d, 8, "WAVE")) {
			return "audio/x-wav";
		}
		if (is(d, 0, ".snd")) {
			return "audio/basic";
		}
		if (d.length >= 12 && is(d, 0, "FORM") && (is(d, 8, "AIFF") || is(d, 8, "AIFC"))) {
			return "audio/x-aiff";
		}
		if (is(d, 0, "MThd")) {
			return "audio/midi";
		}
		if (is(d, 0, "#!AMR\n")) {
			return "audio/amr";
		}
		if (d.length >= 12 && is(d, 4, "ftyp")) {
			if (is(d, 8, "M4A ") || is(d, 8, "M4B ")) {
				return "audio/mp4";
			}
			return is(d, 8, "3g") ? "video/3gpp" : "video/mp4";
		}
		if (firstMpegFrame(d) >= 0) {
			return "audio/mpeg";
		}
		return null;
	}

	/**
	 * How long the media lasts in microseconds, or Player.TIME_UNKNOWN when its headers don't say; MediaException
	 * when the media of this type can't be decoded.
	 */
	static long duration(String type, byte[] d) throws MediaException {
		try {
			if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/x-aiff")) {
				javax.sound.sampled.AudioFileFormat f = javax.sound.sampled.AudioSystem
						.getAudioFileFormat(new ByteArrayInputStream(d));
				float rate = f.getFormat().getFrameRate();
				if (f.getFrameLength() == javax.sound.sampled.AudioSystem.NOT_SPECIFIED || rate <= 0) {
					return Player.TIME_UNKNOWN;
				}
				return (long) (f.getFrameLength() * 1000000.0 / rate);
			}
			if (type.equals("audio/midi")) {
				return javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(d)).getMicrosecondLength();
			}
		} catch (Exception e) {
			throw new MediaException("Cannot decode the " + type + " media: " + e.getMessage());
		}
		if (type.equals("audio/mpeg")) {
			return mpegDuration(d);
		}
		if (type.equals("audio/amr")) {
			return amrDuration(d);
		}
		return mp4Duration(d);
	}

	private static boolean is(byte[] d, int at, String s) {
		if (at + s.length() > d.length) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (d[at + i] != (byte) s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int u8(byte[] d, int at) {
		return d[at] & 0xff;
	}

	private static long u32(byte[] d, int at) {
		return ((long) u8(d, at) << 24) | (u8(d, at + 1) << 16) | (u8(d, at + 2) << 8) | u8(d, at + 3);
	}

	// MPEG audio: bit rates (kbit/s) by [version 1 or 2/2.5][layer 1..3][index], sample rates by [version][index]
	private static final int[][][] BITRATES = {
			{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
					{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
					{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
			{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
					{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
					{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};
	private static final int[][] RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

	/** Where the first MPEG audio frame starts (after an ID3v2 tag), or -1 when there is none there. */
	private static int firstMpegFrame(byte[] d) {
		int at = 0;
		if (is(d, 0, "ID3") && d.length >= 10) {
			at = 10 + ((u8(d, 6) & 0x7f) << 21 | (u8(d, 7) & 0x7f) << 14 | (u8(d, 8) & 0x7f) << 7 | (u8(d, 9) & 0x7f));
			while (at < d.length && d[at] == 0) {
				at++; // padding after the tag
			}
		}
		return header(d, at) == null ? -1 : at;
	}

	/** {version row (0: MPEG-1, 1: 2, 2: 2.5), layer (1..3), bit rate, sample rate, padding} of a frame header. */
	private static int[] header(byte[] d, int at) {
		if (at + 4 > d.length || u8(d, at) != 0xff || (u8(d, at + 1) & 0xe0) != 0xe0) {
			return null;
		}
		int v = (u8(d, at + 1) >> 3) & 3, layer = 4 - ((u8(d, at + 1) >> 1) & 3);
		int bi = u8(d, at + 2) >> 4, si = (u8(d, at + 2) >> 2) & 3;
		if (v == 1 || layer == 4 || bi == 0 || bi == 15 || si == 3) {
			return null;
		}
		int row = v == 3 ? 0 : v == 2 ? 1 : 2;
		return new int[] {row, layer, BITRATES[row == 0 ? 0 : 1][layer - 1][bi] * 1000, RATES[row][si],
				(u8(d, at + 2) >> 1) & 1};
	}

	/** From the Xing/Info frame count when the first frame has one, else from the first frame's bit rate. */
	private static long mpegDuration(byte[] d) throws MediaException {
		int at = firstMpegFrame(d);
		int[] h = header(d, at);
		if (h == null) {
			throw new MediaException("No MPEG audio frames");
		}
		int samples = h[1] == 1 ? 384 : h[1] == 3 && h[0] != 0 ? 576 : 1152;
		boolean mono = (u8(d, at + 3) >> 6) == 3;
		int side = h[0] == 0 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		int x = at + 4 + side;
		if (x + 12 <= d.length && (is(d, x, "Xing") || is(d, x, "Info")) && (u8(d, x + 7) & 1) != 0) {
			return u32(d, x + 8) * samples * 1000000L / h[3];
		}
		return (d.length - at) * 8L * 1000000L / h[2];
	}

	/** AMR narrow band: 20 ms a frame, each frame as long as its mode says. */
	private static long amrDuration(byte[] d) {
		final int[] size = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
		long frames = 0;
		for (int at = 6; at < d.length; frames++) {
			at += 1 + size[(u8(d, at) >> 3) & 15];
		}
		return frames * 20000L;
	}

	/** From the movie header box (mvhd): its duration over its time scale. */
	private static long mp4Duration(byte[] d) {
		for (int at = 4; at + 28 <= d.length; at++) {
			if (is(d, at, "mvhd")) {
				int version = u8(d, at + 4);
				long scale, length;
				if (version == 1) {
					if (at + 36 > d.length) {
						break;
					}
					scale = u32(d, at + 24);
					length = u32(d, at + 28) << 32 | u32(d, at + 32);
				} else {
					scale = u32(d, at + 16);
					length = u32(d, at + 20);
				}
				return scale == 0 ? Player.TIME_UNKNOWN : length * 1000000L / scale;
			}
		}
		return Player.TIME_UNKNOWN;
	}
}
