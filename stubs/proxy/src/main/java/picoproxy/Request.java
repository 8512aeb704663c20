// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One request of a client's worker: the envelope, then the payload as Pico's send calls wrote it
 * (read it in order with the read methods).
 *
 * Envelope (DataOutputStream encoding): UTF client version ("2.3"/"3.5"); UTF user id ("" until the
 * server gave one by page record 8); byte opcode; byte flags (1 images on, 2 zoom); byte image
 * quality (0 low, 1 medium, 2 high); UTF referer; int options (see the OPT_ constants); int minimum
 * links in a set.
 */
public final class Request {
	public static final int OPT_FIREFOX = 1;
	public static final int OPT_COOKIES = 2;
	public static final int OPT_TOP_BOTTOM = 4;
	public static final int OPT_SAVE_FORM_DATA = 8;
	public static final int OPT_ANIMATED_GIFS = 16;
	public static final int OPT_LINK_SETS = 32;
	public static final int OPT_GIF = 64;
	public static final int OPT_JPEG = 128;

	public final String version;
	public final byte opcode;
	public final boolean images;
	public final boolean zoom;
	public final int quality;
	public final String referer;
	public final int options;
	public final int minLinks;
	/** The user this request belongs to; new (and given an id on its first page) when the client sent "". */
	public final User user;
	private final DataInputStream in;

	Request(byte[] body, Users users) throws IOException {
		in = new DataInputStream(new ByteArrayInputStream(body));
		version = in.readUTF();
		user = users.forId(in.readUTF());
		opcode = in.readByte();
		int flags = in.readByte();
		images = (flags & 1) != 0;
		zoom = (flags & 2) != 0;
		quality = Math.max(0, Math.min(2, in.readByte()));
		referer = in.readUTF();
		options = in.readInt();
		minLinks = in.readInt();
	}

	/** Whether the client is Pico 3.5 (its page records differ, protocol §4.3). */
	public boolean v35() {
		return version.startsWith("3.");
	}

	public boolean option(int bit) {
		return (options & bit) != 0;
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** Whether payload bytes are left (e.g. 3.5's event:// values after a URL). */
	public boolean hasMore() throws IOException {
		return in.available() > 0;
	}
}
