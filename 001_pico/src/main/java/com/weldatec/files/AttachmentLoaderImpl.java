package com.weldatec.files;

import com.weldatec.pico.Pico;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The files module over JSR-75 FileConnection: one folder browser in three modes. As the File
 * Explorer it shows the roots, folders and files, previews images and text files, launches files
 * with platformRequest, creates folders and deletes files and folders. As a picker it adds the URL
 * of the chosen file to the program's attachment list. As a saver it lets the user choose a folder
 * and a name and writes the bytes the program gave it. File work runs on its own thread, as
 * FileConnection asks, and each screen it leaves goes back to the one the program gave it. The
 * list's select action is Open (Select when picking), so selectOnEnter changes nothing. File URLs
 * are built from the names FileConnection lists, unescaped, as MicroEmulator reads them.
 */
public class AttachmentLoaderImpl extends AttachmentLoader implements CommandListener {
	private static final int EXPLORER = 0;
	private static final int PICK = 1;
	private static final int SAVE = 2;

	private static final String[] IMAGE_TYPES = {"png", "jpg", "jpeg", "gif", "bmp"};
	private static final String[] TEXT_TYPES = {"txt", "text", "log", "csv", "htm", "html", "xml", "json", "ini",
			"properties", "md", "jad"};
	/** The most of a text file a preview shows. */
	private static final int TEXT_PREVIEW = 16384;

	private final Command openCommand = new Command("Open", Command.ITEM, 1);
	private final Command selectCommand = new Command("Select", Command.ITEM, 1);
	private final Command saveHereCommand = new Command("Save here", Command.SCREEN, 1);
	private final Command launchCommand = new Command("Launch", Command.SCREEN, 2);
	private final Command newFolderCommand = new Command("New folder", Command.SCREEN, 3);
	private final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command okCommand = new Command("Ok", Command.OK, 1);
	private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private final Command yesCommand = new Command("Yes", Command.OK, 1);
	private final Command noCommand = new Command("No", Command.CANCEL, 1);

	private Pico owner;
	private Display display;
	private int mode;
	private String explorerTitle;
	private boolean confirmDelete;
	/** Explorer and picker: the list the program gave (main list or attachment list). */
	private List target;
	/** Picker: the form to return to with the picked file, or null for the target list. */
	private Form returnForm;
	private Command removeCommand;
	/** Saver: the bytes, the suggested name and the screen to return to. */
	private byte[] data;
	private String suggestedName;
	private Displayable returnScreen;

	/** The folder shown, "file:///c/docs/", or null for the list of roots. */
	private String folder;
	private List browser;
	/** The entry names of browser, folders ending in "/". */
	private Vector names = new Vector();
	private Form preview;
	private String previewUrl;
	private Form folderForm;
	private Form nameForm;
	private Form confirmForm;
	private String pendingDelete;
	private Form messageForm;
	private Displayable afterMessage;

	public AttachmentLoaderImpl() {
		// A phone without JSR-75 file access (or an emulator started without it) runs the
		// program without the files module, as when this class is missing.
		if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
			throw new NoClassDefFoundError("javax.microedition.io.file is not available");
		}
	}

	public void show(Pico owner, Display display, List target, boolean explorer, Form returnForm,
			Command removeCommand, boolean selectOnEnter, boolean confirmDelete) {
		this.owner = owner;
		this.display = display;
		this.target = target;
		this.mode = explorer ? EXPLORER : PICK;
		this.returnForm = returnForm;
		this.removeCommand = removeCommand;
		this.confirmDelete = confirmDelete;
		this.data = null;
		this.browser = null;
		// The explorer is titled as the main-menu entry that opened it ("File Explorer", "Files").
		int chosen = target.getSelectedIndex();
		explorerTitle = explorer && chosen >= 0 ? target.getString(chosen) : "File Explorer";
		start(null);
	}

	public void open(Pico owner, byte[] data, String name, Display display, Displayable returnScreen,
			boolean selectOnEnter, boolean confirmDelete) {
		this.owner = owner;
		this.display = display;
		this.mode = SAVE;
		this.data = data;
		this.suggestedName = fileName(name);
		// Without a page to return to, the user comes back to the screen Save was chosen on.
		this.returnScreen = returnScreen != null ? returnScreen : display.getCurrent();
		this.confirmDelete = confirmDelete;
		this.browser = null;
		start(null);
	}

	public long getTimestamp(String name) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(name, Connector.READ);
			if (!fc.exists() || fc.isDirectory()) {
				return -1;
			}
			return fc.lastModified();
		} catch (Exception e) {
			return -1;
		} finally {
			close(fc);
		}
	}

	public byte[] read(String name) throws IOException {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(name, Connector.READ);
			return readAll(fc, Integer.MAX_VALUE);
		} catch (SecurityException e) {
			throw new IOException("No permission to read " + name);
		} finally {
			close(fc);
		}
	}

	/** Shows the folder (null: the roots) on a file thread. */
	private void start(String url) {
		new Thread(new Job(null, null, url)).start();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			c = mode == PICK ? selectCommand : openCommand;
		}
		if (c == backCommand && d == browser) {
			if (folder == null) {
				display.setCurrent(exit());
			} else {
				// Up one level; from a root, to the list of roots.
				String parent = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
				start(parent.equals("file:///") ? null : parent);
			}
		} else if (c == backCommand || c == noCommand || c == cancelCommand) {
			display.setCurrent(browser);
		} else if (c == okCommand && d == messageForm) {
			display.setCurrent(afterMessage);
		} else if (c == newFolderCommand) {
			folderForm = new Form("New folder");
			folderForm.append(new TextField("Name:", "", 128, TextField.ANY));
			folderForm.addCommand(okCommand);
			folderForm.addCommand(cancelCommand);
			folderForm.setCommandListener(this);
			display.setCurrent(folderForm);
		} else if (c == saveHereCommand) {
			nameForm = new Form("Save file");
			nameForm.append(new TextField("File name:", suggestedName, 128, TextField.ANY));
			nameForm.addCommand(okCommand);
			nameForm.addCommand(cancelCommand);
			nameForm.setCommandListener(this);
			display.setCurrent(nameForm);
		} else if (c == deleteCommand && !confirmDelete || c == deleteCommand && selected() == null) {
			new Thread(new Job(c, d, folder)).start();
		} else if (c == deleteCommand) {
			confirmForm = new Form("Confirm Action");
			confirmForm.append("Are you sure you want to delete '" + plain(selected()) + "'?");
			confirmForm.addCommand(yesCommand);
			confirmForm.addCommand(noCommand);
			confirmForm.setCommandListener(this);
			pendingDelete = selected();
			display.setCurrent(confirmForm);
		} else {
			// Open, Select, Launch, the Ok of a name form and Yes: work with files.
			new Thread(new Job(c, d, folder)).start();
		}
	}

	/** One piece of file work, on its own thread; one at a time. */
	private class Job implements Runnable {
		private final Command c;
		private final Displayable d;
		private final String url;

		Job(Command c, Displayable d, String url) {
			this.c = c;
			this.d = d;
			this.url = url;
		}

		public void run() {
			synchronized (AttachmentLoaderImpl.this) {
				try {
					if (c == null) {
						list(url);
					} else if (c == openCommand || c == selectCommand) {
						openSelected();
					} else if (c == launchCommand && d == preview) {
						launch(previewUrl);
					} else if (c == launchCommand && selected() != null) {
						if (selected().endsWith("/")) {
							list(folder + selected());
						} else {
							launch(folder + selected());
						}
					} else if (c == okCommand && d == folderForm) {
						createFolder(((TextField) folderForm.get(0)).getString().trim());
					} else if (c == okCommand && d == nameForm) {
						save(((TextField) nameForm.get(0)).getString().trim());
					} else if (c == yesCommand) {
						delete(pendingDelete);
					} else if (c == deleteCommand) {
						delete(selected());
					}
				} catch (Throwable t) {
					message("Error", "File access failed: " + t.getMessage(), browser != null ? browser : exit());
				}
			}
		}
	}

	/** Builds and shows the list of roots (url null) or of one folder's entries. */
	private void list(String url) {
		Vector entries = new Vector();
		if (url == null) {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				entries.addElement(e.nextElement());
			}
		} else {
			FileConnection fc = null;
			try {
				fc = (FileConnection) Connector.open(url, Connector.READ);
				Enumeration e = fc.list("*", false);
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					if (mode != SAVE || name.endsWith("/")) {
						entries.addElement(name);
					}
				}
			} catch (Exception e) {
				message("Error", "Unable to open folder '" + path(url) + "'", browser != null ? browser : exit());
				return;
			} finally {
				close(fc);
			}
		}
		sort(entries);
		folder = url;
		names = entries;
		String title = url != null ? path(url) : mode == EXPLORER ? explorerTitle : mode == PICK ? "Select file" : "Save to";
		browser = new List(title, List.IMPLICIT);
		for (int i = 0; i < entries.size(); i++) {
			browser.append((String) entries.elementAt(i), null);
		}
		browser.setSelectCommand(mode == PICK ? selectCommand : openCommand);
		if (mode == EXPLORER && url != null) {
			browser.addCommand(launchCommand);
		}
		if (mode == SAVE && url != null) {
			browser.addCommand(saveHereCommand);
		}
		if (mode != PICK && url != null) {
			browser.addCommand(newFolderCommand);
		}
		if (mode == EXPLORER && url != null) {
			browser.addCommand(deleteCommand);
		}
		browser.addCommand(backCommand);
		browser.setCommandListener(this);
		display.setCurrent(browser);
	}

	/** Back from the roots: the screen the program gave. */
	private Displayable exit() {
		if (mode == SAVE) {
			return returnScreen;
		}
		if (mode == PICK && returnForm != null) {
			return returnForm;
		}
		return target;
	}

	/** The name of the selected entry, or null. */
	private String selected() {
		int i = browser.getSelectedIndex();
		return i < 0 || i >= names.size() ? null : (String) names.elementAt(i);
	}

	private void openSelected() {
		String name = selected();
		if (name == null) {
			return;
		}
		String url = (folder == null ? "file:///" : folder) + name;
		if (name.endsWith("/")) {
			list(url);
		} else if (mode == PICK) {
			attach(url);
		} else if (mode == EXPLORER) {
			if (is(name, IMAGE_TYPES) || is(name, TEXT_TYPES)) {
				preview(url, name);
			} else {
				launch(url);
			}
		}
	}

	private void preview(String url, String name) {
		Item item;
		try {
			byte[] bytes = readFile(url, is(name, IMAGE_TYPES) ? Integer.MAX_VALUE : TEXT_PREVIEW);
			if (is(name, IMAGE_TYPES)) {
				Image image = Image.createImage(bytes, 0, bytes.length);
				item = new ImageItem(null, image, ImageItem.LAYOUT_CENTER, name);
			} else {
				item = new StringItem(null, text(bytes));
			}
		} catch (Exception e) {
			message("Error", "Unable to show '" + name + "'", browser);
			return;
		}
		preview = new Form(name);
		preview.append(item);
		previewUrl = url;
		preview.addCommand(backCommand);
		preview.addCommand(launchCommand);
		preview.setCommandListener(this);
		display.setCurrent(preview);
	}

	private void launch(String url) {
		Displayable from = display.getCurrent();
		String name = url.substring(url.lastIndexOf('/', url.length() - 2) + 1);
		try {
			if (owner.platformRequest(url)) {
				message("Info", "'" + plain(name) + "' opens when Pico is closed", from);
			}
		} catch (ConnectionNotFoundException e) {
			message("Error", "Unable to launch '" + plain(name) + "'", from);
		}
	}

	/** Picker: adds the file to the program's list and returns to the program's screen. */
	private void attach(String url) {
		target.append(url, null);
		if (returnForm == null) {
			display.setCurrent(target);
			return;
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < target.size(); i++) {
			b.append(target.getString(i)).append('\n');
		}
		StringItem summary = null;
		for (int i = 0; i < returnForm.size(); i++) {
			Item it = returnForm.get(i);
			if (it instanceof StringItem && it.getLabel() != null && it.getLabel().startsWith("Attachments")) {
				summary = (StringItem) it;
			}
		}
		if (summary != null) {
			summary.setText(b.toString());
		} else {
			returnForm.append(new StringItem("Attachments: ", b.toString()));
		}
		if (removeCommand != null) {
			returnForm.addCommand(removeCommand);
		}
		display.setCurrent(returnForm);
	}

	private void createFolder(String name) {
		if (name.length() == 0 || name.indexOf('/') >= 0) {
			message("Error", "Please enter a folder name without '/'", folderForm);
			return;
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(folder + name + "/", Connector.READ_WRITE);
			if (fc.exists()) {
				message("Error", "'" + name + "' already exists in '" + path(folder) + "'", folderForm);
				return;
			}
			fc.mkdir();
		} catch (Exception e) {
			message("Error", "Unable to create folder '" + name + "' in '" + path(folder) + "'", folderForm);
			return;
		} finally {
			close(fc);
		}
		list(folder);
	}

	private void delete(String name) {
		if (name == null) {
			return;
		}
		try {
			deleteAll(folder + name);
		} catch (Exception e) {
			list(folder);
			message("Error", "Unable to delete '" + plain(name) + "'", browser);
			return;
		}
		list(folder);
	}

	/** Deletes a file, or a folder with all it holds. */
	private void deleteAll(String url) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
		try {
			if (fc.isDirectory()) {
				Enumeration e = fc.list("*", true);
				Vector inside = new Vector();
				while (e.hasMoreElements()) {
					inside.addElement(e.nextElement());
				}
				for (int i = 0; i < inside.size(); i++) {
					deleteAll(url + inside.elementAt(i));
				}
			}
			fc.delete();
		} finally {
			close(fc);
		}
	}

	/** Saver: writes the bytes as name in the folder shown, unless that name is taken. */
	private void save(String name) {
		if (name.length() == 0 || name.indexOf('/') >= 0) {
			message("Error", "Please enter a file name without '/'", nameForm);
			return;
		}
		FileConnection fc = null;
		boolean created = false;
		try {
			fc = (FileConnection) Connector.open(folder + name, Connector.READ_WRITE);
			if (fc.exists()) {
				message("Error", "A file named '" + name + "' already exists in '" + path(folder) + "'", nameForm);
				return;
			}
			fc.create();
			created = true;
			OutputStream out = fc.openOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			if (created) {
				try {
					fc.delete();
				} catch (Exception ignore) {
				}
			}
			message("Error", "Unable to save '" + name + "' in '" + path(folder) + "'", nameForm);
			return;
		} finally {
			close(fc);
		}
		message("Info", "Saved '" + name + "' (" + data.length + " bytes) in '" + path(folder) + "'", returnScreen);
	}

	/** A form with the text and Ok, which goes on to next. */
	private void message(String title, String text, Displayable next) {
		messageForm = new Form(title);
		messageForm.append(new StringItem(null, text));
		messageForm.addCommand(okCommand);
		messageForm.setCommandListener(this);
		afterMessage = next;
		display.setCurrent(messageForm);
	}

	private byte[] readFile(String url, int max) throws IOException {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			return readAll(fc, max);
		} finally {
			close(fc);
		}
	}

	/** Up to max bytes of the file. */
	private static byte[] readAll(FileConnection fc, int max) throws IOException {
		if (!fc.exists() || fc.isDirectory()) {
			throw new IOException("No such file: " + fc.getURL());
		}
		long size = fc.fileSize();
		int length = (int) Math.min(size, max);
		byte[] bytes = new byte[length];
		InputStream in = fc.openInputStream();
		try {
			int done = 0;
			while (done < length) {
				int n = in.read(bytes, done, length - done);
				if (n < 0) {
					break;
				}
				done += n;
			}
			if (done < length) {
				byte[] shorter = new byte[done];
				System.arraycopy(bytes, 0, shorter, 0, done);
				bytes = shorter;
			}
		} finally {
			in.close();
		}
		return bytes;
	}

	private static String text(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return new String(bytes);
		}
	}

	private static void close(FileConnection fc) {
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** "file:///c/docs/" as "c/docs/". */
	private static String path(String url) {
		return url.startsWith("file:///") ? url.substring(8) : url;
	}

	/** A folder entry without its "/". */
	private static String plain(String name) {
		return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
	}

	private static boolean is(String name, String[] types) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = name.substring(dot + 1).toLowerCase();
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/** The suggested file name of a URL or attachment name: its last part, without a query. */
	static String fileName(String name) {
		if (name == null) {
			return "file";
		}
		int end = name.length();
		int q = name.indexOf('?');
		if (q >= 0) {
			end = q;
		}
		int h = name.indexOf('#');
		if (h >= 0 && h < end) {
			end = h;
		}
		String s = name.substring(0, end);
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		s = s.substring(s.lastIndexOf('/') + 1);
		if (s.indexOf(':') >= 0 || s.length() == 0) {
			return "file";
		}
		return s;
	}

	/** Folders first, then files, each by name. */
	private static void sort(Vector v) {
		for (int i = 1; i < v.size(); i++) {
			String s = (String) v.elementAt(i);
			int j = i - 1;
			while (j >= 0 && before(s, (String) v.elementAt(j))) {
				v.setElementAt(v.elementAt(j), j + 1);
				j--;
			}
			v.setElementAt(s, j + 1);
		}
	}

	private static boolean before(String a, String b) {
		boolean da = a.endsWith("/");
		boolean db = b.endsWith("/");
		if (da != db) {
			return da;
		}
		return a.toLowerCase().compareTo(b.toLowerCase()) < 0;
	}
}
