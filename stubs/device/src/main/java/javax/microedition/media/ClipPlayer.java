/*
 * Stand-in for the phone's media player (MMAPI, JSR-135), which MicroEmulator lacks (its
 * Manager.createPlayer(String) gives null): plays media from a URL as the phone does. Realizing fetches the URL
 * through the phone's own connections (javax.microedition.io.Connector) and recognizes the format by its bytes;
 * prefetching reads the duration from the media's headers; started, the media clock runs in real time until the
 * end of the media (END_OF_MEDIA), a stop or a close. It has a VolumeControl (level and mute). It makes no sound:
 * the phone's loudspeaker is not part of the stand-in.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.VolumeControl;

final class ClipPlayer extends DevicePlayer {
	/** The most one media may take of the phone's memory. */
	static final int MAX_BYTES = 8 << 20;

	private final String locator;
	private byte[] data;
	private String contentType;
	private long duration = TIME_UNKNOWN;
	/** The media time where the clock last stood still. */
	private long heldTime;
	/** When the clock last started (System.currentTimeMillis), while started. */
	private long startedAt;
	/** Loops still to play after the current one (-1: for ever). */
	private int loopsLeft;
	private Timer clock;
	private final Volume volume = new Volume();

	ClipPlayer(String locator) {
		this.locator = locator;
	}

	void doRealize() throws MediaException {
		InputConnection c = null;
		InputStream in = null;
		String served = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			c = (InputConnection) Connector.open(locator, Connector.READ);
			if (c instanceof HttpConnection) {
				HttpConnection h = (HttpConnection) c;
				int code = h.getResponseCode();
				if (code >= 400) {
					throw new MediaException("HTTP " + code + " " + h.getResponseMessage() + " for " + locator);
				}
				served = h.getType();
			}
			in = c.openInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
				if (bytes.size() > MAX_BYTES) {
					throw new MediaException("The media at " + locator + " is larger than " + MAX_BYTES + " bytes");
				}
			}
		} catch (IOException e) {
			throw new MediaException("Cannot fetch " + locator + ": " + e);
		} catch (ClassCastException e) {
			throw new MediaException("Cannot read from " + locator);
		} catch (IllegalArgumentException e) {
			throw new MediaException("Bad locator " + locator);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException ignored) {
			}
		}
		byte[] d = bytes.toByteArray();
		String type = MediaFormat.typeOf(d);
		if (type == null) {
			throw new MediaException("Unsupported media at " + locator + (served == null ? "" : " (" + served + ")"));
		}
		synchronized (this) {
			data = d;
			contentType = type;
		}
	}

	void doPrefetch() throws MediaException {
		byte[] d;
		String type;
		synchronized (this) {
			d = data;
			type = contentType;
		}
		if (d == null) {
			throw new IllegalStateException("the player is closed");
		}
		long length = MediaFormat.duration(type, d);
		synchronized (this) {
			duration = length;
		}
	}

	void doStart() {
		if (duration != TIME_UNKNOWN && heldTime >= duration) {
			heldTime = 0;
		}
		loopsLeft = loopCount < 0 ? -1 : loopCount - 1;
		run();
	}

	/** Runs the clock from heldTime and, with a known duration, wakes up at the end of the media. */
	private void run() {
		startedAt = System.currentTimeMillis();
		if (clock != null) {
			clock.cancel();
		}
		clock = new Timer(true);
		if (duration != TIME_UNKNOWN) {
			final Timer mine = clock;
			clock.schedule(new TimerTask() {
				public void run() {
					endOfMedia(mine);
				}
			}, Math.max(0, (duration - heldTime) / 1000));
		}
	}

	private synchronized void endOfMedia(Timer from) {
		if (from != clock || getState() != STARTED) {
			return;
		}
		post(PlayerListener.END_OF_MEDIA, new Long(duration));
		if (loopsLeft != 0) {
			if (loopsLeft > 0) {
				loopsLeft--;
			}
			heldTime = 0;
			run();
			return;
		}
		clock.cancel();
		clock = null;
		heldTime = duration;
		setStateTo(PREFETCHED);
	}

	void doStop() {
		heldTime = mediaTime();
		if (clock != null) {
			clock.cancel();
			clock = null;
		}
	}

	void doClose() {
		if (clock != null) {
			clock.cancel();
			clock = null;
		}
		data = null;
	}

	synchronized long mediaTime() {
		if (getState() != STARTED) {
			return heldTime;
		}
		long t = heldTime + (System.currentTimeMillis() - startedAt) * 1000;
		return duration != TIME_UNKNOWN && t > duration ? duration : t;
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkNotClosed();
		if (getState() == UNREALIZED) {
			throw new IllegalStateException("the player is not realized");
		}
		long t = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
		heldTime = t;
		if (getState() == STARTED) {
			run();
		}
		return t;
	}

	public synchronized long getDuration() {
		checkNotClosed();
		return duration;
	}

	public synchronized String getContentType() {
		checkNotClosed();
		if (getState() == UNREALIZED) {
			throw new IllegalStateException("the player is not realized");
		}
		return contentType;
	}

	Control[] controls() {
		return new Control[] {volume};
	}

	/** The loudness of the player: a level 0..100 and mute; each change is a VOLUME_CHANGED event. */
	private final class Volume implements VolumeControl {
		private int level = 100;
		private boolean muted;

		public synchronized void setMute(boolean mute) {
			if (mute != muted) {
				muted = mute;
				post(PlayerListener.VOLUME_CHANGED, this);
			}
		}

		public synchronized boolean isMuted() {
			return muted;
		}

		public synchronized int setLevel(int l) {
			l = Math.max(0, Math.min(100, l));
			if (l != level) {
				level = l;
				post(PlayerListener.VOLUME_CHANGED, this);
			}
			return level;
		}

		public synchronized int getLevel() {
			return level;
		}
	}
}
