package com.weldatec.pico;

import com.weldatec.files.AttachmentLoader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The worker thread: one request to the proxy and its response. Before start() the send methods
 * buffer the request payload; run() POSTs it, inside the envelope below, to the proxy address of
 * the JAD attribute Pico-Proxy on the port of the "Connection port" setting, reads the whole
 * response (Stop still ends the download), then hands host.handleResult(op) to the display's event
 * thread (Display.callSerially), where the host reads the response through the read methods. The
 * worker never waits for the event thread, so Pico may join it from a command handler; a stopped
 * request makes no callback. A failed request shows an Alert, returns to the screen the request
 * came from and makes no callback. Screen changes go through the event thread too. It serves both
 * programs: Pico 2.3 makes it with the full constructor, Pico 3.5 with the empty one, then
 * configure() and begin().
 *
 * Request body (DataOutputStream encoding): UTF client version (JAD MIDlet-Version); UTF user id
 * (the value the server gave with page record 8, "" until then); byte opcode; byte flags (1 images,
 * 2 zoom); byte image quality (0 low, 1 medium, 2 high); UTF referer ("" if none); int browsing
 * options (1 identify as firefox, 2 cookies enabled, 4 'top','bottom' controls, 8 save form data,
 * 16 animated GIFs, 32 link sets, 64 GIF decodable, 128 JPEG decodable); int minimum links in a
 * set; then the payload as the send methods wrote it.
 *
 * Response body (HTTP 200): byte status; 0 is followed by the payload until the end of the body,
 * anything else by UTF message, which is shown in an Alert.
 */
class FetchWorker extends Thread implements CommandListener {
	private Display display;
	private Host host;
	private byte op;
	private boolean progress;
	private boolean images;
	private byte quality;
	private boolean keepCopy;
	private String referer;
	private boolean zoom;
	/** Text of the progress screen; null for "Connecting...". */
	private String progressMessage;
	/** The screen shown when the request was made; a failure or Stop returns to it. */
	private Displayable returnScreen;

	private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(payload);
	/**
	 * The page URL for the saved copy: the first string of a 5 or 10 request, the second of a 32
	 * (Pico 3.5, after the headline).
	 */
	private String url = null;
	/** Set once a string is written. */
	private boolean stringSent = false;
	/** Set when the payload could not be built; run() then shows it instead of sending. */
	private String error = null;

	private final Object lock = new Object();
	private volatile boolean stopping = false;
	private HttpConnection connection = null;
	private InputStream stream = null;
	private DataInputStream in = null;
	/** Response bytes for capture(): the saved-page header, then the payload as read. */
	private ByteArrayOutputStream copy = null;
	private int received = 0;

	FetchWorker(Display display, Host host, byte op, boolean progress, boolean images, byte quality,
			boolean keepCopy, String referer, boolean zoom) {
		configure(display, host, op, progress, images, quality, keepCopy, referer, zoom, null);
		begin();
	}

	/**
	 * A worker to be set up by configure() and begin() (Pico 3.5).
	 */
	FetchWorker() {
	}

	/**
	 * The request's parameters; progressMessage, if not null, is shown on the progress screen in
	 * place of "Connecting...".
	 */
	void configure(Display display, Host host, byte op, boolean progress, boolean images, byte quality,
			boolean keepCopy, String referer, boolean zoom, String progressMessage) {
		this.display = display;
		this.host = host;
		this.op = op;
		this.progress = progress;
		this.images = images;
		this.quality = quality;
		this.keepCopy = keepCopy;
		this.referer = referer;
		this.zoom = zoom;
		this.progressMessage = progressMessage;
	}

	/**
	 * Marks the screen shown now as the one the request came from. A screen change that Pico has
	 * just asked for takes effect later, so the screen is read once the display has done it.
	 */
	void begin() {
		returnScreen = display.getCurrent();
		display.callSerially(new Runnable() {
			public void run() {
				returnScreen = display.getCurrent();
			}
		});
	}

	void send(String s) {
		if (s == null) {
			s = "";
		}
		if (url == null && (op == 5 || op == 10 || op == 32 && stringSent)) {
			url = s;
		}
		stringSent = true;
		try {
			out.writeUTF(s);
		} catch (IOException e) {
			// only a string longer than 65535 bytes gets here
			error = "Request too large";
		}
	}

	void sendFlag(boolean b) {
		try {
			out.writeBoolean(b);
		} catch (IOException e) {
		}
	}

	void sendByte(byte b) {
		try {
			out.writeByte(b);
		} catch (IOException e) {
		}
	}

	void sendInt(int n) {
		try {
			out.writeInt(n);
		} catch (IOException e) {
		}
	}

	/**
	 * The last-modified time of the file that sendFile sends next.
	 */
	void sendTimestamp(long time) {
		try {
			out.writeLong(time);
		} catch (IOException e) {
		}
	}

	/**
	 * Appends the named file, read through loader, as int length and the bytes.
	 */
	void sendFile(AttachmentLoader loader, String name) {
		try {
			byte[] data = loader.read(name);
			out.writeInt(data.length);
			out.write(data);
		} catch (Throwable t) {
			error = "Unable to read file " + name;
		}
	}

	/**
	 * Stopping closes the connection, so a pending read and every later one fail at once.
	 */
	void setStopping(boolean stop) {
		stopping = stop;
		if (stop) {
			close();
		}
	}

	String readString() throws IOException {
		return input().readUTF();
	}

	int readInt() throws IOException {
		return input().readInt();
	}

	boolean readBoolean() throws IOException {
		return input().readBoolean();
	}

	byte readByte() throws IOException {
		return input().readByte();
	}

	byte[] readBytes(int n) throws IOException {
		byte[] data = new byte[n];
		input().readFully(data);
		return data;
	}

	/**
	 * The saved-page form of the response read so far: byte op, 64 bytes for the title, UTF page
	 * URL, boolean zoom, then the payload. Null unless the request was made with keepCopy.
	 */
	byte[] capture() {
		if (copy == null) {
			return null;
		}
		return copy.toByteArray();
	}

	/**
	 * The Stop command of the progress screen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == Pico.stopCommand) {
			setStopping(true);
			if (returnScreen != null) {
				display.setCurrent(returnScreen);
			}
		}
	}

	public void run() {
		int sent = 0;
		try {
			try {
				if (error != null) {
					fail(error);
					return;
				}
				if (progress) {
					display.callSerially(new Runnable() {
						public void run() {
							if (!stopping) {
								Pico.showProgress(progressMessage == null ? "Connecting..." : progressMessage);
								Pico.progressForm.addCommand(Pico.stopCommand);
								Pico.progressForm.setCommandListener(FetchWorker.this);
							}
						}
					});
				}
				MIDlet midlet = (MIDlet) host;
				String proxy = midlet.getAppProperty("Pico-Proxy");
				if (proxy == null || proxy.length() == 0) {
					throw new IOException("No proxy address (Pico-Proxy)");
				}
				if (proxy.endsWith("/")) {
					proxy = proxy.substring(0, proxy.length() - 1);
				}
				// "Connection port": choice 0 is port 80, choice 1 port 8080
				int port = Pico.settings.portIndex == 1 ? 8080 : 80;
				byte[] body = envelope(midlet.getAppProperty("MIDlet-Version"));
				HttpConnection c = (HttpConnection) Connector.open(proxy + ":" + port + "/pico", Connector.READ_WRITE, true);
				synchronized (lock) {
					connection = c;
					if (stopping) {
						close();
						return;
					}
				}
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream os = c.openOutputStream();
				os.write(body);
				os.close();
				sent = body.length;
				int code = c.getResponseCode();
				if (code != HttpConnection.HTTP_OK) {
					throw new IOException("Server error " + code);
				}
				InputStream is = c.openInputStream();
				synchronized (lock) {
					stream = is;
					if (stopping) {
						close();
						return;
					}
				}
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = is.read(buffer)) != -1;) {
					response.write(buffer, 0, n);
					received += n;
				}
				close();
				in = new DataInputStream(new Copier(new ByteArrayInputStream(response.toByteArray())));
				if (in.readByte() != 0) {
					// the server's own message, shown as it is
					error = in.readUTF();
					fail(error);
					return;
				}
				if (keepCopy) {
					copy = new ByteArrayOutputStream();
					DataOutputStream header = new DataOutputStream(copy);
					header.writeByte(op);
					header.write(new byte[64]);
					header.writeUTF(url == null ? "" : url);
					header.writeBoolean(zoom);
				}
			} catch (Throwable t) {
				close();
				if (!stopping) {
					String message = t.getMessage();
					if (message == null || message.length() == 0) {
						message = t.toString();
					}
					fail("Connection failed: " + message);
				}
				return;
			}
			later(new Runnable() {
				public void run() {
					if (!stopping) {
						try {
							host.handleResult(op);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			});
		} finally {
			close();
			count(sent);
		}
	}

	/**
	 * The request body: the envelope, then the payload.
	 */
	private byte[] envelope(String version) throws IOException {
		Settings settings = Pico.settings;
		int options = 0;
		if (settings.identifyAsFirefox) {
			options |= 1;
		}
		if (settings.cookiesEnabled) {
			options |= 2;
		}
		if (settings.topBottomControls) {
			options |= 4;
		}
		if (settings.saveFormData) {
			options |= 8;
		}
		if (settings.animatedGifs) {
			options |= 16;
		}
		if (settings.groupingLinks) {
			options |= 32;
		}
		if (settings.gifSupported) {
			options |= 64;
		}
		if (settings.jpegSupported) {
			options |= 128;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeUTF(version == null ? "" : version);
		data.writeUTF(settings.serverParam == null ? "" : settings.serverParam);
		data.writeByte(op);
		data.writeByte((images ? 1 : 0) | (zoom ? 2 : 0));
		data.writeByte(quality);
		data.writeUTF(referer == null ? "" : referer);
		data.writeInt(options);
		data.writeInt(settings.minLinksInSet);
		payload.writeTo(data);
		data.flush();
		return bytes.toByteArray();
	}

	private DataInputStream input() throws IOException {
		if (stopping || in == null) {
			throw new IOException("Stopped");
		}
		return in;
	}

	/**
	 * The connection is closed before the stream: closing a stream can wait for a read that
	 * another thread has pending on it, and closing the connection ends that read.
	 */
	private void close() {
		synchronized (lock) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
				connection = null;
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable t) {
				}
				stream = null;
			}
		}
	}

	/**
	 * Runs the task on the event thread once the screen changes asked for before are done
	 * (MicroEmulator shows an Alert with a next screen at once, so a progress screen still waiting
	 * to be shown would cover it).
	 */
	private void later(final Runnable task) {
		display.callSerially(new Runnable() {
			public void run() {
				display.callSerially(task);
			}
		});
	}

	/**
	 * Shows the failure and goes back to the screen the request came from.
	 */
	private void fail(String message) {
		final Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		later(new Runnable() {
			public void run() {
				if (returnScreen != null && !(returnScreen instanceof Alert)) {
					display.setCurrent(alert, returnScreen);
				} else {
					display.setCurrent(alert);
				}
			}
		});
	}

	/**
	 * Adds the traffic of this request to the data counters of Statistics and stores them.
	 */
	private void count(int sent) {
		int total = sent + received;
		if (total > 0) {
			Pico.settings.resetBytes += total;
			Pico.settings.monthlyBytes += total;
			Pico.settings.save();
		}
	}

	/**
	 * With keepCopy, copies the response bytes as they are read, for capture().
	 */
	private final class Copier extends InputStream {
		private final InputStream source;

		Copier(InputStream source) {
			this.source = source;
		}

		public int read() throws IOException {
			int b = source.read();
			if (b >= 0 && copy != null) {
				copy.write(b);
			}
			return b;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			int n = source.read(buffer, offset, length);
			if (n > 0 && copy != null) {
				copy.write(buffer, offset, n);
			}
			return n;
		}

		public void close() throws IOException {
			source.close();
		}
	}
}
