// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the handler of a request's opcode. Each group of opcodes registers its handlers from its own
 * class (see {@link BrowserHandlers#install} and {@link ProfileHandlers#install}); {@link ProxyServer}
 * calls each group's install once.
 */
public final class Dispatcher {
	private final Map<Integer, OpcodeHandler> handlers = new HashMap<>();

	/** Registers the handler of one opcode; a second registration of the same opcode is a mistake. */
	public void register(int opcode, OpcodeHandler handler) {
		if (handlers.putIfAbsent(opcode, handler) != null) {
			throw new IllegalStateException("opcode " + opcode + " has a handler already");
		}
	}

	public boolean handles(int opcode) {
		return handlers.containsKey(opcode);
	}

	void dispatch(Request request, Reply reply) throws Exception {
		OpcodeHandler handler = handlers.get((int) request.opcode);
		if (handler == null) {
			throw new ProxyException("This proxy does not handle request " + request.opcode + " yet");
		}
		handler.handle(request, reply);
	}
}
