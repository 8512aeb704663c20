// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The response payload of one request (after the status byte the server writes). Plain values go
 * through {@link #out}; pages through {@link #page()}.
 */
public final class Reply {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public final DataOutputStream out = new DataOutputStream(bytes);
	private final Request request;
	private PageWriter page;

	Reply(Request request) {
		this.request = request;
	}

	/**
	 * The page-record writer for the client's version. A new user's first page starts with record 8,
	 * which gives the client its user id.
	 */
	public PageWriter page() throws IOException {
		if (page == null) {
			page = new PageWriter(out, request.v35());
			if (request.user.takeNew()) {
				page.setting(request.user.id);
			}
		}
		return page;
	}

	/** Writes the strings one after another (the "UTF* until the end" lists). */
	public void strings(Iterable<String> values) throws IOException {
		for (String s : values) {
			out.writeUTF(PageWriter.fit(s));
		}
	}

	byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
