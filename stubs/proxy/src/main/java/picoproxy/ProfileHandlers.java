// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the server keeps for the user, listed, shown and deleted: cookies (13-16), basic-auth
 * credentials (19-21) and saved form data (24-28).
 */
public final class ProfileHandlers {
	private ProfileHandlers() {
	}

	public static void install(Dispatcher d) {
		d.register(13, (req, reply) -> reply.strings(req.user.cookies.domains()));
		d.register(14, (req, reply) -> {
			List<String> names = new ArrayList<>();
			for (CookieJar.Cookie c : req.user.cookies.inDomain(req.readUTF())) {
				names.add(c.name);
			}
			reply.strings(names);
		});
		d.register(15, (req, reply) -> {
			String domain = req.readUTF(), name = req.readUTF();
			for (CookieJar.Cookie c : req.user.cookies.inDomain(domain)) {
				if (c.name.equals(name)) {
					for (String[] pair : c.details()) {
						reply.out.writeUTF(PageWriter.fit(pair[0]));
						reply.out.writeUTF(PageWriter.fit(pair[1]));
					}
					break;
				}
			}
		});
		d.register(16, (req, reply) -> {
			int mode = req.readInt();
			String domain = mode == 1 || mode == 2 ? req.readUTF() : null;
			String name = mode == 1 ? req.readUTF() : null;
			reply.out.writeBoolean(req.user.cookies.delete(domain, name));
		});
		d.register(19, (req, reply) -> {
			synchronized (req.user.realms) {
				reply.strings(new ArrayList<>(req.user.realms.keySet()));
			}
		});
		d.register(20, (req, reply) -> {
			String key = req.readUTF();
			User.Credential c;
			synchronized (req.user.realms) {
				c = req.user.realms.get(key);
			}
			if (c != null) {
				reply.out.writeUTF(PageWriter.fit(c.key()));
				reply.out.writeUTF(PageWriter.fit(c.username));
				reply.out.writeUTF(PageWriter.fit(c.password));
			}
		});
		d.register(21, (req, reply) -> {
			int mode = req.readInt();
			boolean ok;
			synchronized (req.user.realms) {
				if (mode == 2) {
					ok = req.user.realms.remove(req.readUTF()) != null;
				} else {
					ok = !req.user.realms.isEmpty();
					req.user.realms.clear();
				}
			}
			reply.out.writeBoolean(ok);
		});
		d.register(24, (req, reply) -> {
			synchronized (req.user.formData) {
				reply.strings(new ArrayList<>(req.user.formData.keySet()));
			}
		});
		d.register(25, (req, reply) -> {
			String url = req.readUTF();
			synchronized (req.user.formData) {
				Map<String, String> form = req.user.formData.get(url);
				reply.strings(form == null ? List.of() : new ArrayList<>(form.keySet()));
			}
		});
		d.register(26, (req, reply) -> {
			String url = req.readUTF(), name = req.readUTF();
			synchronized (req.user.formData) {
				Map<String, String> form = req.user.formData.get(url);
				if (form != null && form.containsKey(name)) {
					reply.out.writeUTF(PageWriter.fit(form.get(name)));
				}
			}
		});
		d.register(27, (req, reply) -> {
			String url = req.readUTF(), name = req.readUTF(), value = req.readUTF();
			synchronized (req.user.formData) {
				Map<String, String> form = req.user.formData.get(url);
				boolean ok = form != null && form.containsKey(name);
				if (ok) {
					form.put(name, value);
				}
				reply.out.writeBoolean(ok);
			}
		});
		d.register(28, ProfileHandlers::deleteFormData);
	}

	/**
	 * 28: mode 2 everything; 1 one form URL; 4 all elements of a URL; 3 one element; 5 the element
	 * whose value was shown (deleted like 3).
	 */
	static void deleteFormData(Request req, Reply reply) throws Exception {
		int mode = req.readInt();
		String url = mode == 2 ? null : req.readUTF();
		String name = mode == 3 || mode == 5 ? req.readUTF() : null;
		boolean ok;
		synchronized (req.user.formData) {
			Map<String, String> form = url == null ? null : req.user.formData.get(url);
			if (mode == 2) {
				ok = true;
				req.user.formData.clear();
			} else if (mode == 1 || mode == 4) {
				ok = req.user.formData.remove(url) != null;
			} else {
				ok = form != null && form.remove(name) != null;
				if (form != null && form.isEmpty()) {
					req.user.formData.remove(url);
				}
			}
		}
		reply.out.writeBoolean(ok);
	}
}
