// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The proxy replacement: an HTTP server on loopback that takes the clients' worker requests
 * (POST /pico, envelope in {@link Request}), hands each to the handler of its opcode and answers
 * HTTP 200 with byte status 0 and the payload, or a non-zero status and a message for the user.
 *
 * Start: {@code mvn -q -f stubs/proxy compile exec:java} (ports 8080 and, where it can bind it,
 * 80), or with ports as arguments: {@code -Dexec.args="8080 8081"}. Tests call {@link #start(int)}.
 */
public final class ProxyServer {
	/** The opcode handlers; each group installs its own in the constructor. */
	public final Dispatcher dispatcher = new Dispatcher();
	/** The per-user state store. */
	public final Users users = new Users();
	private final List<HttpServer> servers = new ArrayList<>();
	/** RSS, the start page and Tweet (29-37, 42, 43); also serves the sample feeds. */
	private final FeedHandlers feeds;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "pico-proxy");
		t.setDaemon(true);
		return t;
	});

	public ProxyServer() {
		BrowserHandlers.install(dispatcher);
		ProfileHandlers.install(dispatcher);
		MailHandlers.install(dispatcher);
		feeds = FeedHandlers.install(dispatcher);
	}

	/** A new server listening on 127.0.0.1 at this port. */
	public static ProxyServer start(int port) throws IOException {
		ProxyServer s = new ProxyServer();
		s.listen(port);
		return s;
	}

	/** Listens on one more loopback port. */
	public ProxyServer listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/pico", this::exchange);
		server.createContext("/", ex -> answer(ex, 200, "Pico proxy replacement: POST requests to /pico\n".getBytes()));
		feeds.listening(server, port);
		server.setExecutor(executor);
		server.start();
		servers.add(server);
		return this;
	}

	/** Stops listening at once (requests in progress end with it). */
	public void stop() {
		for (HttpServer s : servers) {
			s.stop(0);
		}
		servers.clear();
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				answer(ex, 405, "POST only\n".getBytes());
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Request req;
			try {
				req = new Request(body, users);
			} catch (IOException e) {
				answer(ex, 400, "Bad request\n".getBytes());
				return;
			}
			answer(ex, 200, handle(req));
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			answer(ex, 500, String.valueOf(e).getBytes());
		}
	}

	/** The response body of one request: status 0 and the payload, or status 1 and a message. */
	byte[] handle(Request req) throws IOException {
		Reply reply = new Reply(req);
		String error;
		try {
			dispatcher.dispatch(req, reply);
			byte[] payload = reply.toByteArray();
			byte[] out = new byte[payload.length + 1];
			System.arraycopy(payload, 0, out, 1, payload.length);
			return out;
		} catch (ProxyException e) {
			error = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			error = "The proxy failed on this request: " + e;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeUTF(PageWriter.fit(error));
		return bytes.toByteArray();
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Listens on the ports given as arguments, or on 8080 and (where it can) 80. */
	public static void main(String[] args) throws IOException {
		ProxyServer s = new ProxyServer();
		if (args.length > 0) {
			for (String a : args) {
				s.listen(Integer.parseInt(a));
				System.out.println("Pico proxy replacement listening on 127.0.0.1:" + a);
			}
		} else {
			s.listen(8080);
			System.out.println("Pico proxy replacement listening on 127.0.0.1:8080");
			try {
				s.listen(80);
				System.out.println("Pico proxy replacement listening on 127.0.0.1:80");
			} catch (IOException e) {
				System.out.println("Port 80 not available (" + e.getMessage() + "); use \"Connection port: 8080\"");
			}
		}
		// the server threads are daemons: wait here until the process is stopped
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			s.stop();
		}
	}
}
