/*
 * Stand-in for the phone's camera as MMAPI (JSR-135) reaches it through "capture://video" or "capture://image",
 * which MicroEmulator lacks. Its sensor is a scene drawn anew for each frame with the date and time in it
 * (320x240). The VideoControl puts the viewfinder into a form as an ImageItem (160x120) that shows a new frame
 * each second while the player is started, and getSnapshot encodes the frame in view as PNG or JPEG
 * ("encoding=png", "encoding=jpeg", optionally "&width=W&height=H"). As on a phone, one player at a time holds the
 * camera: realizing a second one fails until the first is closed.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer extends DevicePlayer {
	static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;
	/** The encodings getSnapshot makes, the first being the default. */
	static final String[] ENCODINGS = {"png", "jpeg"};

	/** The player that holds the camera, or null. */
	private static CameraPlayer owner;

	private final Video video = new Video();
	private Timer frames;
	/** The frame in view. */
	private BufferedImage frame;
	private int frameNumber;

	void doRealize() throws MediaException {
		synchronized (CameraPlayer.class) {
			if (owner != null && owner != this) {
				throw new MediaException("The camera is in use by another player");
			}
			owner = this;
		}
		synchronized (this) {
			frame = shoot();
		}
	}

	void doPrefetch() {
	}

	void doStart() {
		frames = new Timer(true);
		frames.schedule(new TimerTask() {
			public void run() {
				nextFrame();
			}
		}, 1000, 1000);
	}

	private void nextFrame() {
		synchronized (this) {
			if (getState() != STARTED) {
				return;
			}
			frame = shoot();
		}
		video.show();
	}

	void doStop() {
		if (frames != null) {
			frames.cancel();
			frames = null;
		}
	}

	void doClose() {
		doStop();
		synchronized (CameraPlayer.class) {
			if (owner == this) {
				owner = null;
			}
		}
	}

	long mediaTime() {
		return TIME_UNKNOWN;
	}

	public long setMediaTime(long now) throws MediaException {
		checkNotClosed();
		throw new MediaException("The camera has no media time to set");
	}

	public long getDuration() {
		checkNotClosed();
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		checkNotClosed();
		return "video/x-camera";
	}

	Control[] controls() {
		return new Control[] {video};
	}

	/** Draws what the camera sees now: sky, sun, hills, and the date and time stamped in the corner. */
	private BufferedImage shoot() {
		frameNumber++;
		Calendar now = Calendar.getInstance();
		int second = now.get(Calendar.SECOND);
		BufferedImage img = new BufferedImage(SOURCE_WIDTH, SOURCE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int y = 0; y < 160; y++) {
			g.setColor(new Color(70 + y / 2, 130 + y / 3, 230));
			g.drawLine(0, y, SOURCE_WIDTH, y);
		}
		g.setColor(new Color(255, 220, 60));
		g.fillOval(20 + second * 4, 30, 36, 36);
		g.setColor(new Color(60, 140, 60));
		g.fillOval(-60, 120, 260, 200);
		g.setColor(new Color(40, 110, 50));
		g.fillOval(120, 135, 280, 200);
		String stamp = pad(now.get(Calendar.YEAR), 4) + "-" + pad(now.get(Calendar.MONTH) + 1, 2) + "-"
				+ pad(now.get(Calendar.DAY_OF_MONTH), 2) + " " + pad(now.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ pad(now.get(Calendar.MINUTE), 2) + ":" + pad(second, 2);
		g.setColor(Color.BLACK);
		g.fillRect(0, SOURCE_HEIGHT - 22, SOURCE_WIDTH, 22);
		g.setColor(Color.WHITE);
		Digits.draw(g, stamp, 8, SOURCE_HEIGHT - 18, 2);
		Digits.draw(g, "#" + frameNumber, SOURCE_WIDTH - 8 - Digits.width("#" + frameNumber, 2), SOURCE_HEIGHT - 18, 2);
		g.dispose();
		return img;
	}

	private static String pad(int n, int width) {
		String s = String.valueOf(n);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}

	static BufferedImage scale(BufferedImage src, int w, int h) {
		if (src.getWidth() == w && src.getHeight() == h) {
			return src;
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** The camera's VideoControl: the viewfinder item and snapshots of the frame in view. */
	private final class Video implements VideoControl {
		private ImageItem viewfinder;
		private boolean visible = true;
		private int width = SOURCE_WIDTH / 2, height = SOURCE_HEIGHT / 2;

		public Object initDisplayMode(int mode, Object arg) {
			checkNotClosed();
			if (viewfinder != null) {
				throw new IllegalStateException("the display mode is already set");
			}
			if (mode != USE_GUI_PRIMITIVE) {
				throw new IllegalArgumentException("only USE_GUI_PRIMITIVE is supported");
			}
			if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
				throw new IllegalArgumentException("unsupported GUI primitive " + arg);
			}
			viewfinder = new ImageItem(null, null, Item.LAYOUT_CENTER, "[camera]");
			show();
			return viewfinder;
		}

		/** Puts the frame in view into the viewfinder. */
		void show() {
			BufferedImage f;
			synchronized (CameraPlayer.this) {
				f = frame;
			}
			if (viewfinder == null || f == null || !visible) {
				return; // hidden: the item stays in its form with its last frame
			}
			BufferedImage s = scale(f, width, height);
			int[] rgb = s.getRGB(0, 0, width, height, null, 0, width);
			viewfinder.setImage(Image.createRGBImage(rgb, width, height, false));
		}

		public void setDisplayLocation(int x, int y) {
			// an Item is placed by its form
		}

		public int getDisplayX() {
			return 0;
		}

		public int getDisplayY() {
			return 0;
		}

		public void setVisible(boolean visible) {
			checkDisplay();
			this.visible = visible;
			show();
		}

		public void setDisplaySize(int w, int h) throws MediaException {
			checkDisplay();
			if (w <= 0 || h <= 0) {
				throw new IllegalArgumentException("display size " + w + "x" + h);
			}
			width = w;
			height = h;
			show();
		}

		public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
			checkDisplay();
			throw new MediaException("The viewfinder item can't be full screen");
		}

		public int getSourceWidth() {
			return SOURCE_WIDTH;
		}

		public int getSourceHeight() {
			return SOURCE_HEIGHT;
		}

		public int getDisplayWidth() {
			checkDisplay();
			return width;
		}

		public int getDisplayHeight() {
			checkDisplay();
			return height;
		}

		private void checkDisplay() {
			checkNotClosed();
			if (viewfinder == null) {
				throw new IllegalStateException("initDisplayMode has not been called");
			}
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			checkDisplay();
			String encoding = ENCODINGS[0];
			int w = SOURCE_WIDTH, h = SOURCE_HEIGHT;
			if (imageType != null) {
				encoding = null;
				String[] params = split(imageType);
				for (int i = 0; i < params.length; i++) {
					int eq = params[i].indexOf('=');
					String name = eq < 0 ? params[i] : params[i].substring(0, eq), value = eq < 0 ? "" : params[i].substring(eq + 1);
					try {
						if (name.equals("encoding")) {
							encoding = value;
						} else if (name.equals("width")) {
							w = Integer.parseInt(value);
						} else if (name.equals("height")) {
							h = Integer.parseInt(value);
						} else {
							throw new MediaException("Unsupported snapshot parameter " + params[i]);
						}
					} catch (NumberFormatException e) {
						throw new MediaException("Bad snapshot size " + params[i]);
					}
				}
				if (encoding == null || !supported(encoding)) {
					throw new MediaException("Unsupported snapshot encoding in " + imageType);
				}
				if (w <= 0 || h <= 0) {
					throw new MediaException("Bad snapshot size in " + imageType);
				}
			}
			BufferedImage f;
			synchronized (CameraPlayer.this) {
				f = frame;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				if (!ImageIO.write(scale(f, w, h), encoding, out)) {
					throw new MediaException("No " + encoding + " encoder");
				}
			} catch (IOException e) {
				throw new MediaException("Snapshot failed: " + e.getMessage());
			}
			return out.toByteArray();
		}

		private boolean supported(String encoding) {
			for (int i = 0; i < ENCODINGS.length; i++) {
				if (ENCODINGS[i].equals(encoding)) {
					return true;
				}
			}
			return false;
		}

		private String[] split(String s) {
			java.util.Vector v = new java.util.Vector();
			int from = 0;
			for (int amp; (amp = s.indexOf('&', from)) >= 0; from = amp + 1) {
				v.addElement(s.substring(from, amp));
			}
			v.addElement(s.substring(from));
			String[] out = new String[v.size()];
			v.copyInto(out);
			return out;
		}
	}

	/** A 3x5 dot font for the time stamp: digits, '-', ':', '#' and space. */
	static final class Digits {
		private static final String CHARS = "0123456789-:# ";
		private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111",
				"111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
				"111101111101111", "111101111001111", "000000111000000", "000010000010000", "101111101111101",
				"000000000000000"};

		static int width(String s, int dot) {
			return s.length() * 4 * dot;
		}

		static void draw(Graphics2D g, String s, int x, int y, int dot) {
			for (int i = 0; i < s.length(); i++, x += 4 * dot) {
				int c = CHARS.indexOf(s.charAt(i));
				if (c < 0) {
					continue;
				}
				for (int p = 0; p < 15; p++) {
					if (GLYPHS[c].charAt(p) == '1') {
						g.fillRect(x + (p % 3) * dot, y + (p / 3) * dot, dot, dot);
					}
				}
			}
		}
	}
}
