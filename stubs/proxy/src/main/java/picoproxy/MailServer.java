// Replaces the maker's proxy server: a stand-in that does the real work of each opcode for the Pico clients.
package picoproxy;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * A mail server on loopback for runs of the programs (GreenMail): SMTP 3025, POP3 3110, IMAP 3143,
 * and over SSL SMTP 3465, POP3 3995, IMAP 3993, all on 127.0.0.1, with the users given as
 * arguments ("address:password"; the address is also the login name). Mail sent to an address
 * that has no user makes one, with the address as its password.
 *
 * Start: {@code mvn -q -f stubs/proxy compile exec:java@mail -Dexec.args="ann@localhost:secret bob@localhost:secret"}.
 */
public final class MailServer {
	private MailServer() {
	}

	/**
	 * A GreenMail on the loopback ports above with these users; stop it with {@link GreenMail#stop()}.
	 * Throws IllegalStateException when it can't bind its ports.
	 */
	public static GreenMail start(String... users) {
		ServerSetup[] setups = ServerSetupTest.ALL;
		GreenMail mail = new GreenMail(setups);
		try {
			mail.start();
		} catch (RuntimeException e) {
			// a port is taken: let go of those that were bound
			mail.stop();
			throw e;
		}
		for (String u : users) {
			int colon = u.lastIndexOf(':');
			String address = colon < 0 ? u : u.substring(0, colon);
			mail.setUser(address, address, colon < 0 ? address : u.substring(colon + 1));
		}
		return mail;
	}

	public static void main(String[] args) throws InterruptedException {
		GreenMail mail = start(args);
		for (ServerSetup s : ServerSetupTest.ALL) {
			System.out.println("Mail server: " + s.getProtocol().toUpperCase() + " on " + s.getBindAddress() + ":" + s.getPort());
		}
		for (String u : args) {
			System.out.println("User " + u.substring(0, u.lastIndexOf(':') < 0 ? u.length() : u.lastIndexOf(':')));
		}
		Thread.currentThread().join();
	}
}
