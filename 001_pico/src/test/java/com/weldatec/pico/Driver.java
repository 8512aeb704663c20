package com.weldatec.pico;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the program's MIDlet under MicroEmulator Headless in this JVM (one MIDlet per test class, record stores in
 * memory) and drives it as a user does: commands on the screen it shows, list choices and form fields.
 */
public class Driver {
	public final MIDlet midlet;
	public final Display display;

	private Driver(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
	}

	private static java.io.File files;

	/**
	 * JSR-75 file access for this JVM, as `--impl org.microemu.cldc.file.FileSystem` gives it, rooted at a new temp
	 * folder (deleted at exit) with one root "c/"; returns the folder. Call it before start(): the program loads its
	 * files module only when the emulator has file access.
	 */
	public static synchronized java.io.File files() {
		if (files == null) {
			try {
				files = java.nio.file.Files.createTempDirectory("pico-files").toFile();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			new java.io.File(files, "c").mkdir();
			java.util.Map<String, String> config = new java.util.HashMap<String, String>();
			config.put("fsRoot", files.getAbsolutePath());
			new org.microemu.cldc.file.FileSystem().registerImplementation(config);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(files);
				}
			});
		}
		return files;
	}

	/** Empties a folder (e.g. the root "c" of files()). */
	public static void clear(java.io.File dir) {
		delete(dir);
		dir.mkdir();
	}

	private static void delete(java.io.File f) {
		java.io.File[] inside = f.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++) {
			delete(inside[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet with the program's JAD and waits for its first screen. */
	public static Driver start() {
		final String jad = System.getProperty("pico.jad", "pico.jad");
		Thread t = new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
						"--propertiesjad", jad, "com.weldatec.pico.Pico"});
			}
		};
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 200; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Pico && Display.getDisplay(m).getCurrent() != null) {
				return new Driver(m);
			}
			sleep(50);
		}
		throw new AssertionError("the MIDlet showed no screen");
	}

	/** Starts the MIDlet anew in this JVM, as a user does after Exit; the record stores stay. */
	public Driver restart() {
		try {
			Method m = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
			m.setAccessible(true);
			((org.microemu.app.Common) m.invoke(null)).initMIDlet(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < 200; i++) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof Pico && m != midlet && Display.getDisplay(m).getCurrent() != null) {
				return new Driver(m);
			}
			sleep(50);
		}
		throw new AssertionError("the MIDlet did not start again");
	}

	/**
	 * For a test class whose methods each want a first start: starts the MIDlet (app null) or deletes every record
	 * store and starts it anew, and waits for the main list.
	 */
	public static Driver fresh(Driver app) {
		if (app == null) {
			app = start();
		} else {
			try {
				String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++) {
					javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			app = app.restart();
		}
		app.waitFor("Pico 2.3");
		return app;
	}

	/**
	 * Pico 3.5: waits for the start-up request to the proxy to fail ("Connection failed", no proxy runs) and dismisses
	 * its alert, which returns to the screen the request came from (the main list, or "Pico Locked").
	 */
	public Driver startupFailed() {
		waitFor("Connection failed");
		return dismiss();
	}

	/**
	 * fresh for Pico 3.5: deletes every record store (when app is not null) and starts the MIDlet anew; with no proxy
	 * its start-page request ends in "Connection failed", which is dismissed; then waits for the main list.
	 */
	public static Driver fresh35(Driver app) {
		if (app == null) {
			app = start();
		} else {
			// Closed first without destroyApp: a restart would call it after the deletion, and 3.5's destroyApp
			// stores the settings again.
			if (!app.destroyed()) {
				app.midlet.notifyDestroyed();
			}
			try {
				String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++) {
					javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			app = app.restart();
		}
		app.startupFailed().waitFor("Pico 3.5");
		return app;
	}

	private static final Vector platformRequests = new Vector();
	private static org.microemu.MicroEmulator recorder;

	/**
	 * The URLs the MIDlet passes to platformRequest (e.g. "tel:5551234") from the first call of this method on; the
	 * emulator still handles them as before.
	 */
	public static synchronized Vector platformRequests() {
		if (recorder == null || MIDletBridge.getMicroEmulator() != recorder) {
			final org.microemu.MicroEmulator real = MIDletBridge.getMicroEmulator();
			MIDletBridge.setMicroEmulator(recorder = (org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
					Driver.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
					new java.lang.reflect.InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
							if (m.getName().equals("platformRequest")) {
								platformRequests.addElement(args[0]);
							}
							try {
								return m.invoke(real, args);
							} catch (java.lang.reflect.InvocationTargetException e) {
								throw e.getCause();
							}
						}
					}));
		}
		return platformRequests;
	}

	/** Whether the MIDlet has called notifyDestroyed. */
	public boolean destroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs a user's action on the display's event thread, as a key press arrives on a phone, and waits until it is
	 * done; what it throws is thrown here. Reads made this way see the screens between two events, never one that an
	 * event (e.g. the worker's result) is still building.
	 */
	public static void act(final Runnable action) {
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					thrown[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		long end = System.currentTimeMillis() + 30000;
		synchronized (done) {
			while (!done[0]) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("the event thread did not run the action within 30 s");
				}
				try {
					done.wait(left);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			throw thrown[0] instanceof RuntimeException ? (RuntimeException) thrown[0] : new RuntimeException(thrown[0]);
		}
	}

	/** The screen shown, read on the event thread. */
	public Displayable screen() {
		final Displayable[] d = new Displayable[1];
		act(() -> d[0] = display.getCurrent());
		return d[0];
	}

	/** Waits until the current screen has the given title (an Alert: its text contains it). */
	public Displayable waitFor(String title) {
		for (int i = 0; i < 200; i++) {
			Displayable d = screen();
			if (d != null && (title.equals(d.getTitle())
					|| d instanceof Alert && ((Alert) d).getString() != null && ((Alert) d).getString().indexOf(title) >= 0)) {
				return d;
			}
			sleep(25);
		}
		throw new AssertionError("expected screen '" + title + "', showing " + describe(screen()));
	}

	public static String describe(Displayable d) {
		if (d == null) {
			return "nothing";
		}
		String s = d.getClass().getName() + " '" + d.getTitle() + "'";
		if (d instanceof Alert) {
			s += ": " + ((Alert) d).getString();
		}
		return s;
	}

	static Object call(Object target, String name) {
		try {
			Method m = Displayable.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The command with this label on the current screen. */
	public Command command(String label) {
		return command(screen(), label);
	}

	static Command command(Displayable d, String label) {
		Vector cmds = (Vector) call(d, "getCommands");
		for (int i = 0; i < cmds.size(); i++) {
			Command c = (Command) cmds.elementAt(i);
			if (label.equals(c.getLabel())) {
				return c;
			}
		}
		return null;
	}

	/** Presses a command of the current screen. */
	public Driver press(String label) {
		Displayable d = screen();
		Command c = command(d, label);
		if (c == null) {
			throw new AssertionError("no command '" + label + "' on " + describe(d));
		}
		act(() -> ((CommandListener) call(d, "getCommandListener")).commandAction(c, d));
		return this;
	}

	/** Dismisses the Alert on screen, as its default Done does. */
	public Driver dismiss() {
		Alert a = (Alert) screen();
		CommandListener l = (CommandListener) call(a, "getCommandListener");
		CommandListener listener = l != null ? l : (CommandListener) field(null, Alert.class, "defaultListener");
		act(() -> listener.commandAction(Alert.DISMISS_COMMAND, a));
		return this;
	}

	/** Selects the list entry with this text and, on an implicit list, fires its select command. */
	public Driver choose(String text) {
		List l = list();
		select(index(l, text), true);
		if (field(field(l, List.class, "choiceGroup"), javax.microedition.lcdui.ChoiceGroup.class, "choiceType").equals(new Integer(Choice.IMPLICIT))) {
			Command c = (Command) field(l, List.class, "selCommand");
			act(() -> ((CommandListener) call(l, "getCommandListener")).commandAction(c == null ? List.SELECT_COMMAND : c, l));
		}
		return this;
	}

	/** Selects the list entry with this text without firing any command (press one next, e.g. "Select"). */
	public Driver highlight(String text) {
		return select(index(list(), text), true);
	}

	/** Selects (on) or clears the current list's entry at this index, as a user does, without firing any command. */
	public Driver select(int index, boolean on) {
		List l = list();
		act(() -> l.setSelectedIndex(index, on));
		return this;
	}

	/** Sets the form's choice entry with this text (e.g. an unlabelled "Confirm deletions" box) on or off. */
	public Driver check(String text, boolean on) {
		Form f = (Form) screen();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof javax.microedition.lcdui.ChoiceGroup) {
				javax.microedition.lcdui.ChoiceGroup g = (javax.microedition.lcdui.ChoiceGroup) f.get(i);
				for (int j = 0; j < g.size(); j++) {
					if (text.equals(g.getString(j))) {
						int index = j;
						act(() -> g.setSelectedIndex(index, on));
						return this;
					}
				}
			}
		}
		throw new AssertionError("no choice '" + text + "' on " + describe(f));
	}

	/** Waits for a list with this title and these entries (e.g. "[a, b]"): a list rebuilt under its old title. */
	public List waitForList(String title, String entries) {
		for (int i = 0; i < 200; i++) {
			Displayable d = screen();
			if (d instanceof List && title.equals(d.getTitle()) && entries.equals(entries((List) d))) {
				return (List) d;
			}
			sleep(25);
		}
		Displayable d = screen();
		throw new AssertionError("expected list '" + title + "' " + entries + ", showing " + describe(d)
				+ (d instanceof List ? " " + entries((List) d) : ""));
	}

	/** The texts of the current form's string items (e.g. a "Confirm Action" question), one a line. */
	public String text() {
		Form f = (Form) screen();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
				b.append(b.length() == 0 ? "" : "\n").append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
			}
		}
		return b.toString();
	}

	/** The labels of the current screen's commands, in the order they were added. */
	public String commands() {
		Vector cmds = (Vector) call(screen(), "getCommands");
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < cmds.size(); i++) {
			b.append(i == 0 ? "" : ", ").append(((Command) cmds.elementAt(i)).getLabel());
		}
		return b.append(']').toString();
	}

	static Object field(Object target, Class type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int index(Choice l, String text) {
		for (int i = 0; i < l.size(); i++) {
			if (text.equals(l.getString(i))) {
				return i;
			}
		}
		throw new AssertionError("no entry '" + text + "' in " + entries(l));
	}

	public static String entries(Choice l) {
		StringBuffer b = new StringBuffer("[");
		for (int i = 0; i < l.size(); i++) {
			b.append(i == 0 ? "" : ", ").append(l.getString(i));
		}
		return b.append(']').toString();
	}

	public List list() {
		return (List) screen();
	}

	/** The text in the form's text field with this label. */
	public String value(String label) {
		return ((TextField) item(label)).getString();
	}

	/** The form item with this label. */
	public Item item(String label) {
		Form f = (Form) screen();
		for (int i = 0; i < f.size(); i++) {
			if (label.equals(f.get(i).getLabel())) {
				return f.get(i);
			}
		}
		throw new AssertionError("no item '" + label + "' on " + describe(f));
	}

	/** Types into the text field with this label, or into the current TextBox when label is null. */
	public Driver type(String label, String text) {
		if (label == null) {
			TextBox box = (TextBox) screen();
			act(() -> box.setString(text));
		} else {
			TextField field = (TextField) item(label);
			act(() -> field.setString(text));
		}
		return this;
	}

	/** Types into the text field with this label as keys do: the form's ItemStateListener hears of it. */
	public Driver keyIn(String label, String text) {
		type(label, text);
		Item it = item(label);
		act(() -> it.notifyStateChanged());
		return this;
	}

	/** The choice group of the current form that has this entry (a check box or radio button). */
	public javax.microedition.lcdui.ChoiceGroup choiceWith(String entry) {
		Form f = (Form) screen();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof javax.microedition.lcdui.ChoiceGroup) {
				javax.microedition.lcdui.ChoiceGroup g = (javax.microedition.lcdui.ChoiceGroup) f.get(i);
				for (int j = 0; j < g.size(); j++) {
					if (entry.equals(g.getString(j))) {
						return g;
					}
				}
			}
		}
		throw new AssertionError("no choice '" + entry + "' on " + describe(f));
	}

	/** Like check, but as a user does it: the form's ItemStateListener hears of the change. */
	public Driver tick(String entry, boolean on) {
		javax.microedition.lcdui.ChoiceGroup g = choiceWith(entry);
		int index = index(g, entry);
		act(() -> {
			g.setSelectedIndex(index, on);
			g.notifyStateChanged();
		});
		return this;
	}

	/** Whether the form choice with this entry is ticked. */
	public boolean checked(String entry) {
		javax.microedition.lcdui.ChoiceGroup g = choiceWith(entry);
		return g.isSelected(index(g, entry));
	}

	/** Presses a command of the form item with this label (an item command such as "Expand shortcuts"). */
	public Driver pressOn(String itemLabel, String command) {
		Item it = item(itemLabel);
		Vector cmds = (Vector) field(it, Item.class, "commands");
		for (int i = 0; i < cmds.size(); i++) {
			Command c = (Command) cmds.elementAt(i);
			if (command.equals(c.getLabel())) {
				act(() -> ((javax.microedition.lcdui.ItemCommandListener) field(it, Item.class, "commandListener")).commandAction(c, it));
				return this;
			}
		}
		throw new AssertionError("no command '" + command + "' on item '" + itemLabel + "'");
	}

	/**
	 * Main > Contacts with no contacts: Pico offers to import the phone's address book (the stand-in is on the
	 * classpath); No opens the New Contact form.
	 */
	public Driver emptyContactsToNewContact() {
		highlight("Contacts").press("Select").waitFor("Confirm Action");
		press("No").waitFor("New Contact");
		return this;
	}

	/**
	 * Presses a command and waits for a screen other than the current one with this title (setCurrent takes effect a
	 * moment later: waitFor alone would also accept the old screen when the new one, e.g. a rebuilt list, has its title).
	 */
	public Displayable pressTo(String label, String title) {
		Displayable before = screen();
		press(label);
		for (int i = 0; i < 200 && screen() == before; i++) {
			sleep(25);
		}
		return waitFor(title);
	}

	/** Waits for a result screen ("Info" or "Error", e.g. the SMS module's after Send) and returns its text. */
	public String result() {
		for (int i = 0; i < 200 && !"Info".equals(screen().getTitle()) && !"Error".equals(screen().getTitle()); i++) {
			sleep(25);
		}
		return text();
	}

	/** The stand-in address book's contacts for the import tests: Ann Lee (a test also types her in), Bob with no email. */
	public static final String BOOK = "Ann Lee;ann@example.org;5551234\nBob;;5559876\n# a comment line\nCid;cid@example.org;\n";

	/**
	 * Makes the stand-in address book (system property pico.addressbook) a named pipe, so that an import waits for
	 * importing() while its progress shows.
	 */
	public static java.io.File addressBook() throws Exception {
		java.io.File book = new java.io.File(System.getProperty("java.io.tmpdir"), "pico-addressbook-" + System.nanoTime());
		if (new ProcessBuilder("mkfifo", book.getPath()).start().waitFor() != 0) {
			throw new AssertionError("mkfifo failed");
		}
		book.deleteOnExit();
		System.setProperty("pico.addressbook", book.getPath());
		return book;
	}

	/** Waits for the import's progress "Importing contacts...", then gives it the address book BOOK. */
	public Driver importing(java.io.File book) throws Exception {
		Form progress = (Form) waitFor("Progress");
		if (!"Importing contacts...".equals(((javax.microedition.lcdui.Gauge) progress.get(0)).getLabel())) {
			throw new AssertionError("progress: " + ((javax.microedition.lcdui.Gauge) progress.get(0)).getLabel());
		}
		java.io.FileOutputStream out = new java.io.FileOutputStream(book);
		out.write(BOOK.getBytes("UTF-8"));
		out.close();
		return this;
	}
}
