// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The per-user state store, in memory: one {@link User} per id the server gave out. */
public final class Users {
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * The user of this id. "" makes a new user with a fresh id (sent to the client with its first
	 * page); an id this server has not seen (e.g. after a restart) gets a fresh state under that id.
	 */
	public User forId(String id) {
		if (id == null || id.isEmpty()) {
			String fresh;
			do {
				fresh = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			} while (users.containsKey(fresh));
			User u = new User(fresh, true);
			users.put(fresh, u);
			return u;
		}
		return users.computeIfAbsent(id, k -> new User(k, false));
	}
}
