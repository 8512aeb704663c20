// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

/**
 * The work of one opcode: read the request payload from {@link Request}, write the response payload
 * to {@link Reply} (status 0 is written by the server). Throw {@link ProxyException} to send the user
 * an error message instead.
 */
@FunctionalInterface
public interface OpcodeHandler {
	void handle(Request request, Reply reply) throws Exception;
}
