// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches web resources for a user as a browser would: the user's cookies (when "Cookies enabled"),
 * the user's basic-auth credentials, a Firefox identity when asked, redirects followed.
 */
public final class WebClient {
	static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
	static final String OWN = "Mozilla/5.0 (compatible; Pico; J2ME)";
	private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"|realm=([^,\\s]+)", Pattern.CASE_INSENSITIVE);

	private WebClient() {
	}

	/** What a fetch brought back. */
	public static final class Result {
		/** The URL the content came from, after redirects. */
		public final URI uri;
		public final int status;
		public final String contentType;
		public final byte[] body;
		/** For a 401: the realm that asks for credentials. */
		public final String realm;

		Result(URI uri, int status, String contentType, byte[] body, String realm) {
			this.uri = uri;
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.realm = realm;
		}

		public boolean is(String typePrefix) {
			return contentType.startsWith(typePrefix);
		}

		/** The charset the server named, or null. */
		public String charset() {
			Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
			return m.find() ? m.group(1) : null;
		}
	}

	/** An http(s) URI from what the user typed ("www.x" gets "http://"). */
	public static URI uri(String url) throws ProxyException {
		String u = url.trim();
		if (!u.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
			u = "http://" + u;
		}
		try {
			URI uri = new URI(u.replace(" ", "%20"));
			if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
				throw new ProxyException("Unable to load " + url + ": not a web address");
			}
			return uri;
		} catch (URISyntaxException e) {
			throw new ProxyException("Unable to load " + url + ": not a valid address");
		}
	}

	/** GET (formBody null) or POST (urlencoded formBody) the URL for this request's user. */
	public static Result fetch(Request req, URI uri, String formBody, String referer) throws ProxyException {
		HttpClient.Builder b = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(Duration.ofSeconds(15)).version(HttpClient.Version.HTTP_1_1);
		if (req.option(Request.OPT_COOKIES)) {
			b.cookieHandler(req.user.cookies);
		}
		HttpClient client = b.build();
		User.Credential sent = credentialFor(req.user, uri.getHost(), null);
		try {
			for (int attempt = 0;; attempt++) {
				HttpRequest.Builder r = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
						.header("User-Agent", req.option(Request.OPT_FIREFOX) ? FIREFOX : OWN)
						.header("Accept", "text/html,application/xhtml+xml,image/*,*/*;q=0.8");
				if (referer != null && referer.matches("(?i)^https?://.*")) {
					r.header("Referer", referer);
				}
				if (sent != null) {
					r.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
							(sent.username + ":" + sent.password).getBytes(StandardCharsets.UTF_8)));
				}
				if (formBody == null) {
					r.GET();
				} else {
					r.header("Content-Type", "application/x-www-form-urlencoded");
					r.POST(HttpRequest.BodyPublishers.ofString(formBody));
				}
				HttpResponse<byte[]> resp = client.send(r.build(), HttpResponse.BodyHandlers.ofByteArray());
				String type = resp.headers().firstValue("Content-Type").orElse("").toLowerCase();
				String realm = null;
				if (resp.statusCode() == 401) {
					Matcher m = REALM.matcher(resp.headers().firstValue("WWW-Authenticate").orElse(""));
					realm = m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
					User.Credential known = credentialFor(req.user, resp.uri().getHost(), realm);
					if (attempt == 0 && known != null && known != sent) {
						sent = known;
						continue;
					}
				}
				return new Result(resp.uri(), resp.statusCode(), type, resp.body(), realm);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProxyException("Unable to load " + uri + ": interrupted");
		} catch (IOException | IllegalArgumentException e) {
			throw new ProxyException("Unable to load " + uri + ": " + reason(e), e);
		}
	}

	/** The body of a resource (an image, a media file) or an exception saying why not. */
	public static byte[] bytes(Request req, String url, String referer) throws ProxyException {
		Result r = fetch(req, uri(url), null, referer);
		if (r.status >= 400) {
			throw new ProxyException("Unable to load " + url + ": HTTP " + r.status);
		}
		return r.body;
	}

	/** The user's credentials for the host (a realm, or the last given for that host when realm is null). */
	static User.Credential credentialFor(User user, String host, String realm) {
		synchronized (user.realms) {
			User.Credential found = null;
			for (User.Credential c : user.realms.values()) {
				if (c.host.equalsIgnoreCase(host) && (realm == null || c.realm.equals(realm))) {
					found = c;
				}
			}
			return found;
		}
	}

	static String reason(Throwable e) {
		for (Throwable c = e; c != null; c = c.getCause()) {
			if (c instanceof UnknownHostException || c instanceof java.nio.channels.UnresolvedAddressException) {
				return "unknown host";
			}
		}
		if (e instanceof HttpConnectTimeoutException || e instanceof HttpTimeoutException) {
			return "no answer from the server";
		}
		if (e instanceof ConnectException || e.getCause() instanceof ConnectException) {
			return "connection refused";
		}
		String m = e.getMessage();
		return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
	}
}
