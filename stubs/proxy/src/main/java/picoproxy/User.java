// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * What the server keeps for one user: cookies, basic-auth credentials, saved form data, the "My
 * info" profile, and a slot per feature for state that other handlers add ({@link #state}).
 */
public final class User {
	public final String id;
	private volatile boolean fresh;
	public final CookieJar cookies = new CookieJar();
	/** Basic-auth credentials by realm key (see {@link Credential#key}), in the order they were given. */
	public final Map<String, Credential> realms = new LinkedHashMap<>();
	/** Saved form data: form URL → (field name → value), filled when the user submits forms. */
	public final Map<String, Map<String, String>> formData = new LinkedHashMap<>();
	/** The forms of pages this user was shown: action URL (no query) → (field name → input type). */
	public final Map<String, Map<String, String>> formsShown = new ConcurrentHashMap<>();
	/** "My info": field name → value. */
	public final Map<String, String> info = new LinkedHashMap<>();
	private final Map<String, Object> states = new ConcurrentHashMap<>();

	User(String id, boolean fresh) {
		this.id = id;
		this.fresh = fresh;
	}

	/** Whether the server made this user for a request without an id, and no page has given the id to the client yet. */
	public boolean isNew() {
		return fresh;
	}

	/** True once for a user the server has just made: its id still has to reach the client. */
	synchronized boolean takeNew() {
		boolean was = fresh;
		fresh = false;
		return was;
	}

	/** A feature's own state for this user (e.g. a mail session), made on first use. */
	@SuppressWarnings("unchecked")
	public <T> T state(String key, Supplier<T> make) {
		return (T) states.computeIfAbsent(key, k -> make.get());
	}

	/** Basic-auth credentials for one realm of one host. */
	public static final class Credential {
		public final String host;
		public final String realm;
		public final String username;
		public final String password;

		public Credential(String host, String realm, String username, String password) {
			this.host = host;
			this.realm = realm;
			this.username = username;
			this.password = password;
		}

		/** How the realm is listed to the user: the realm name and the host it belongs to. */
		public String key() {
			return key(host, realm);
		}

		public static String key(String host, String realm) {
			return realm + " (" + host + ")";
		}
	}
}
