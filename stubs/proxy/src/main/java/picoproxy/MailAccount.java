// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import javax.net.ssl.SSLException;
import org.eclipse.angus.mail.pop3.POP3Folder;

/**
 * An incoming mail account as a request carries it (protocol §2.1, the ACCT block), and a
 * connection to its server: POP3 or IMAP, plain or over SSL, with the account's user and password.
 */
final class MailAccount {
	static final int POP = 0, POP_SECURE = 1, IMAP = 2, IMAP_SECURE = 3;
	/** How long a mail server may take to accept a connection and to answer (ms). */
	static final int CONNECT_TIMEOUT = 15000, READ_TIMEOUT = 60000;

	/** The client's index of the account, echoed in list entries and error records. */
	int index;
	String email;
	int protocol;
	String host;
	int port;
	String password;
	/** IMAP only: the folder the mailbox opens at ("" INBOX) and whether only subscribed folders are listed. */
	String startFolder = "";
	boolean subscribedOnly;
	boolean spamFilter;
	/** Messages per list page and characters of preview. */
	int pageSize;
	int previewChars;
	String user;

	/** Reads an ACCT block. */
	static MailAccount read(Request req) throws IOException {
		MailAccount a = new MailAccount();
		a.index = req.readInt();
		a.email = req.readUTF();
		a.protocol = req.readByte();
		a.host = req.readUTF().trim();
		a.port = req.readInt();
		a.password = req.readUTF();
		if (a.protocol == IMAP || a.protocol == IMAP_SECURE) {
			a.startFolder = req.readUTF().trim();
			a.subscribedOnly = req.readByte() == 1;
		}
		a.spamFilter = req.readByte() == 1;
		a.pageSize = req.readInt();
		a.previewChars = req.readInt();
		a.user = req.readUTF().trim();
		if (a.user.isEmpty()) {
			a.user = a.email;
		}
		return a;
	}

	boolean imap() {
		return protocol == IMAP || protocol == IMAP_SECURE;
	}

	String storeProtocol() {
		switch (protocol) {
			case POP:
				return "pop3";
			case POP_SECURE:
				return "pop3s";
			case IMAP:
				return "imap";
			case IMAP_SECURE:
				return "imaps";
			default:
				return null;
		}
	}

	/** The account as the proxy keeps state for it (POP read marks). */
	String key() {
		return user + "@" + host + ":" + port;
	}

	/** The folder a request names: "" is the start folder (IMAP) or INBOX. */
	String folderName(String requested) {
		if (requested != null && !requested.isEmpty() && imap()) {
			return requested;
		}
		return imap() && !startFolder.isEmpty() ? startFolder : "INBOX";
	}

	/** A mail session for one protocol and host: timeouts, and for loopback servers any certificate. */
	static Session session(String protocol, String host) {
		Properties p = new Properties();
		p.put("mail." + protocol + ".connectiontimeout", String.valueOf(CONNECT_TIMEOUT));
		p.put("mail." + protocol + ".timeout", String.valueOf(READ_TIMEOUT));
		p.put("mail." + protocol + ".writetimeout", String.valueOf(READ_TIMEOUT));
		// reading a message for its preview must not mark it read
		p.put("mail." + protocol + ".peek", "true");
		if (protocol.startsWith("smtp")) {
			p.put("mail." + protocol + ".starttls.enable", "true");
		}
		if (loopback(host)) {
			// a test server on this machine has a certificate of its own making
			p.put("mail." + protocol + ".ssl.trust", "*");
			p.put("mail." + protocol + ".ssl.checkserveridentity", "false");
		}
		return Session.getInstance(p);
	}

	/** Whether the host is this machine. */
	static boolean loopback(String host) {
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (UnknownHostException | RuntimeException e) {
			return false;
		}
	}

	/** Logs into the incoming server; failures become the message the user is shown. */
	Store connect() throws ProxyException {
		if (storeProtocol() == null) {
			throw new ProxyException("No incoming protocol is set for this account");
		}
		if (host.isEmpty() || port <= 0) {
			throw new ProxyException("The incoming (POP/IMAP) server or port of this account is not set");
		}
		try {
			Store store = session(storeProtocol(), host).getStore(storeProtocol());
			store.connect(host, port, user, password);
			return store;
		} catch (MessagingException e) {
			throw failure(e, host, port);
		}
	}

	/** What went wrong talking to a mail server, in words for the user. */
	static ProxyException failure(Exception e, String host, int port) {
		if (e instanceof AuthenticationFailedException) {
			String m = e.getMessage();
			return new ProxyException(m == null || m.isBlank() ? "Login failed: wrong user name or password" : m.trim(), e);
		}
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException) {
				return new ProxyException("Unknown host " + host, e);
			}
			if (t instanceof ConnectException) {
				return new ProxyException("No mail server answers at " + host + ":" + port, e);
			}
			if (t instanceof SocketTimeoutException) {
				return new ProxyException("The mail server at " + host + ":" + port + " did not answer in time", e);
			}
			if (t instanceof SSLException) {
				return new ProxyException("No secure connection to " + host + ":" + port + ": " + t.getMessage(), e);
			}
		}
		String m = e.getMessage();
		return new ProxyException(m == null || m.isBlank() ? String.valueOf(e) : m.trim(), e);
	}

	/** An open folder of this account (closed with the store). */
	final class Mailbox implements AutoCloseable {
		final Store store;
		final Folder folder;
		private boolean expunge;

		Mailbox(String requested, int mode) throws ProxyException {
			store = connect();
			try {
				folder = store.getFolder(folderName(requested));
				folder.open(mode);
			} catch (MessagingException e) {
				close();
				throw new ProxyException("Can't open folder " + folderName(requested) + ": " + e.getMessage(), e);
			}
		}

		/** The message number the list gives this message: its UID (IMAP) or its number (POP3). */
		int number(Message m) throws MessagingException {
			if (folder instanceof UIDFolder u) {
				return (int) u.getUID(m);
			}
			return m.getMessageNumber();
		}

		/** The message a list entry named, or an error when it is gone. */
		Message message(int no) throws MessagingException, ProxyException {
			Message m = null;
			if (folder instanceof UIDFolder u) {
				m = no > 0 ? u.getMessageByUID(no) : null;
			} else if (no >= 1 && no <= folder.getMessageCount()) {
				m = folder.getMessage(no);
			}
			if (m == null || m.isExpunged()) {
				throw new ProxyException("This message is no longer on the server");
			}
			return m;
		}

		/** A name for the message that lasts across sessions (POP3 read marks). */
		String uid(Message m) throws MessagingException {
			if (folder instanceof POP3Folder p) {
				String uid = p.getUID(m);
				if (uid != null) {
					return uid;
				}
			}
			String[] id = m.getHeader("Message-ID");
			return id != null && id.length > 0 ? id[0] : String.valueOf(number(m));
		}

		/** Deleted messages go when the mailbox is closed. */
		void expungeOnClose() {
			expunge = true;
		}

		@Override
		public void close() {
			try {
				if (folder != null && folder.isOpen()) {
					folder.close(expunge);
				}
			} catch (MessagingException | RuntimeException e) {
				// the server went away: nothing left to close
			}
			try {
				store.close();
			} catch (MessagingException | RuntimeException e) {
				// as above
			}
		}
	}
}
