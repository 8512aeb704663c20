// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

/**
 * A failure the user is told about: the server answers with a non-zero status and this message,
 * which the client's worker shows in an Alert (no callback, no empty page).
 */
public class ProxyException extends Exception {
	public ProxyException(String message) {
		super(message);
	}

	public ProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
