package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The MIDlet acts as its own command, item and item-state listener, and as the RecordComparator
 * that orders record enumerations of the stores read here.
 */
public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	/**
	 * These counters are stored inside the settings record by saveSettings, after the fontSize
	 * field.
	 */
	public static long lastSyncTime = 0L, bytesReceivedTotal = 0L, bytesSentMonth = 0L, elapsedTime = 0L;
	static Display display;
	private Form mainForm;
	private List mainList;
	private List accountList;
	private List aboutForm = null, composeForm;
	private Displayable previousScreen2, nextScreen, pausedScreen = null;
	private Vector accounts = new Vector(), contactsVector = new Vector(), entries;
	private Form helpForm = null, cookieForm = null, basicAuthForm = null, contactsEditForm = null;
	public static int mode = 0;
	private static boolean hasMoreMessages;
	public static boolean busy;
	public static byte[] buffer;
	private DataInputStream contentStream = null;
	private Vector feeds;
	private static Command cmdImport = new Command("Import", Command.SCREEN, 99), cmdSendSms = new Command("Send SMS", Command.SCREEN, 9);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	static final Command okCommand = new Command("Ok", Command.OK, 1);
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2), exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	static final Command openCommand = new Command("Open", Command.SCREEN, 1);
	private static Command cmdAdd;
	private static Command cmdNewAccount = new Command("New Account", Command.SCREEN, 10);
	private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
	private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);
	static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
	static final Command newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10);
	static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 10);
	static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
	private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
	private FetchWorker worker = null;
	private Object selectedItem;
	private String currentUrl;
	private boolean flagA;
	private byte flagByte;
	private boolean flagB;
	private ChoiceGroup choiceA;
	private ChoiceGroup choiceB;
	private int pendingIndex;
	private int lastSelection;
	private TextField passwordField;
	private Vector currentList;
	private String listTitle, listSubtitle;
	private Command currentCommand;
	public static Settings settings;
	private Vector frames;
	private EmailAccount editor;
	public static String platformProperty = null, cookieUrl = null;
	private static Font boldFont;
	private boolean autoSave = false;
	public static com.weldatec.importer.ConnectionHandler contactService = null;
	public static com.weldatec.relay.ProxyRelay emailService = null;
	public static com.weldatec.transport.HttpTransport codecStore = null;

	// Persist the in-memory Settings into the "Picos" record store as a single
	// serialized blob so configuration survives app restarts.
	public static void saveSettings() {
		// The write order below is the layout of the "Picos" record, so any reader must take
		// fields in exactly this order and type. Inserting or reordering a write shifts every
		// later field.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		boolean ok = true;
		try {
			out.writeUTF(settings.password);
			// A constant 0 byte takes a fixed slot, so the layout keeps a byte here even though no
			// setting feeds it.
			out.writeByte(0);
			out.writeByte(settings.portIndex);
			out.writeInt(settings.maxMessageSize);
			out.writeLong(settings.resetTime);
			out.writeLong(settings.resetBytes);
			out.writeInt(settings.currentMonth);
			out.writeLong(settings.monthlyBytes);
			out.writeUTF(settings.serverParam);
			out.writeInt(settings.startFlags);
			out.writeInt(settings.deviceFlags);
			out.writeInt(settings.selectedAccountCount);
			// Only the count is written when it is zero. The ids follow only as far as
			// selectedAccountCount, so the count must not exceed the array length.
			if (settings.selectedAccountCount > 0) {
				for (int i = 0; i < settings.selectedAccountCount; i++) {
					out.writeInt(settings.selectedAccounts[i]);
				}
			}
			out.writeBoolean(settings.loadImages);
			out.writeBoolean(settings.confirmDelete);
			out.writeBoolean(settings.touchscreen);
			out.writeInt(settings.smsLength);
			out.writeUTF(settings.smsCharset);
			out.writeBoolean(settings.identifyAsFirefox);
			out.writeBoolean(settings.cookiesEnabled);
			out.writeBoolean(settings.topBottomControls);
			out.writeInt(settings.minLinksInSet);
			out.writeBoolean(settings.saveFormData);
			out.writeBoolean(settings.animatedGifs);
			out.writeInt(settings.fontSize);
			out.writeLong(lastSyncTime);
			out.writeLong(bytesReceivedTotal);
			out.writeLong(bytesSentMonth);
			out.writeLong(elapsedTime);
			out.writeBoolean(settings.saveMessages);
			out.writeBoolean(settings.savePages);
			out.writeInt(settings.maxSavedPages);
			out.writeBoolean(settings.captureAsImage);
			out.writeByte(settings.imageQuality);
			out.writeBoolean(settings.notifyOnRead);
			out.writeBoolean(settings.sendAnonymously);
			out.writeBoolean(settings.groupingLinks);
			out.writeBoolean(settings.shortcutsEnabled);
			out.flush();
		} catch (IOException e) {
			// If serializing fails, nothing is stored and the existing record stays as it was.
			ok = false;
		}
		if (ok) {
			RecordStore store = null;
			try {
				store  = RecordStore.openRecordStore("Picos", true);
				byte[] data = bytes.toByteArray();
				try {
					// Settings live in record 1. A fresh store has no record 1, so the add below
					// creates it, and the first record added to a new RMS store gets id 1.
					store.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException e) {
					store.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			} finally {
				closeRecordStore((RecordEnumeration)null, store);
			}
		}
		// Fonts are rebuilt after every save, so a changed font setting takes effect at once.
		initFonts();
	}

	// Load the quick texts from the "Picoy" record store. If that store does not
	// exist yet, the legacy "Picob" store is processed first, and when
	// createDefaults is set a few defaults are saved and read again.
	private void loadRecords(boolean createDefaults) {
		RecordStore store = null, ordersStore = null;
		boolean fallbackToLegacy = false;
		try {
			store = RecordStore.openRecordStore("Picoy", false);
		} catch (RecordStoreNotFoundException e) {
			store = null;
		} catch (Exception e) {
			fallbackToLegacy = true;
		}
		Pico pico = this;
		// This open only tests whether "Picoy" exists, and the handle is closed straight away.
		closeRecordStore((RecordEnumeration)null, store);
		// The "Picob" store is processed only when "Picoy" is missing. Any other failure to open
		// "Picoy" skips it.
		if (store == null && !fallbackToLegacy) {
			try {
				ordersStore = RecordStore.openRecordStore("Picob", false);
			} catch (RecordStoreNotFoundException e) {
				ordersStore = null;
			} catch (Exception e) {
			}
			Pico pico2 = this;
			closeRecordStore((RecordEnumeration)null, ordersStore);
			if (ordersStore != null) {
				// entries holds the list only while its default entries are added and removed, and
				// is cleared again afterwards.
				BookmarkList bookmarkList = new BookmarkList(pico, pico2, "Picob", "x", false, false);
				entries = new Vector();
				entries.addElement(bookmarkList);
				bookmarkList.addDefaultEntries();
				bookmarkList.removeDefaultEntries();
				entries = null;
			}
		}
		feeds = new Vector();
		RecordStore store2 = null;
		RecordEnumeration recordEnumeration = null;
		try {
			store2 = RecordStore.openRecordStore("Picoy", false);
			// The records are ordered by this object's compare method.
			recordEnumeration = store2.enumerateRecords(null, this, false);
			while (recordEnumeration.hasNextElement()) {
				Shortcut item = new Shortcut();
				item.recordId = recordEnumeration.nextRecordId();
				byte[] record = store2.getRecord(item.recordId);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				item.shortcut = in.readUTF();
				item.expansion = in.readUTF();
				feeds.addElement(item);
			}
		} catch (RecordStoreNotFoundException e) {
			// Defaults are created only when the store is missing, not on a read error. The reload
			// passes false, so the recursion goes at most one level deep.
			if (createDefaults) {
				saveRecord(-1, "omw", "On my way");
				saveRecord(-1, "lu", "Love you");
				saveRecord(-1, "bts", "Be there soon");
				loadRecords(false);
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(recordEnumeration, store2);
		}
	}

	// Read the accounts ("Picoa") or the contacts ("Picoc") into the vector.
	private static void loadAccounts(boolean useSettings, RecordComparator comparator, Vector vector) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		String recordStore;
		if (useSettings) {
			recordStore = "Picoa";
		} else {
			recordStore = "Picoc";
		}
		try {
			store = RecordStore.openRecordStore(recordStore, false);
			enumeration = store.enumerateRecords(null, comparator, false);
			while (enumeration.hasNextElement()) {
				int nextRecordId = enumeration.nextRecordId();
				byte[] record = store.getRecord(nextRecordId);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				ParsedAddress account;
				if (useSettings) {
					account = new EmailAccount();
				} else {
					account = new ParsedAddress();
				}
				account.id = nextRecordId;
				account.title = dataInputStream.readUTF();
				account.url = dataInputStream.readUTF();
				if (useSettings) {
					EmailAccount accountSettings = (EmailAccount)account;
					accountSettings.connectionType = dataInputStream.readByte();
					accountSettings.incomingHost = dataInputStream.readUTF();
					accountSettings.incomingPort = dataInputStream.readInt();
					accountSettings.password = dataInputStream.readUTF();
					accountSettings.outgoingType = dataInputStream.readByte();
					accountSettings.outgoingHost = dataInputStream.readUTF();
					accountSettings.outgoingPort = dataInputStream.readInt();
					accountSettings.outgoingUser = dataInputStream.readUTF();
					accountSettings.outgoingPassword = dataInputStream.readUTF();
					accountSettings.replyTo = dataInputStream.readUTF();
					accountSettings.incomingSecurity = dataInputStream.readByte();
					accountSettings.outgoingSecurity = dataInputStream.readByte();
					accountSettings.connectionParam = dataInputStream.readUTF();
					accountSettings.connectionOption = dataInputStream.readByte();
					accountSettings.downloadMode = dataInputStream.readByte();
					accountSettings.downloadLimit = dataInputStream.readInt();
					accountSettings.lastMessageCount = dataInputStream.readInt();
					accountSettings.maxMessageSize = dataInputStream.readInt();
					// These two fields are read and dropped. They match the fixed true and 0 that
					// saveAccount writes in the same place.
					dataInputStream.readBoolean();
					dataInputStream.readByte();
					// A record that ends before this field takes its from-address from the email.
					try {
						accountSettings.fromAddress = dataInputStream.readUTF();
					} catch (Exception e) {
						accountSettings.fromAddress = account.url;
					}
					try {
						// If the record ends before this field, sentFolder keeps its default
						// value.
						accountSettings.sentFolder = dataInputStream.readUTF();
					} catch (Exception e2) {
					}
				} else {
					// Phone and flags may be absent at the record end. Reading stops quietly, and
					// the fields keep their defaults.
					try {
						account.extra = dataInputStream.readUTF();
						account.kind = dataInputStream.readInt();
					} catch (Exception e3) {
					}
				}
				vector.addElement(account);
			}
		} catch (Exception e4) {
		} finally {
			closeRecordStore(enumeration, store);
		}
	}

	// Resume the paused screen if there is one; on the first start probe the
	// font support; then show the lock form or the main list.
	public void startApp() {
		// A resume after pauseApp goes back to the screen that was showing. The lock and first-run
		// checks are skipped.
		if (pausedScreen != null) {
			Displayable current = pausedScreen;
			pausedScreen = null;
			Display.getDisplay(this).setCurrent(current);
			return;
		}
		// Bit 1 of startFlags makes this probe run only once. If setting a font on a List item
		// throws IndexOutOfBoundsException, bit 1 of deviceFlags records it.
		if ((settings.startFlags & 1) == 0) {
			settings.startFlags |= 1;
			try {
				List startForm = new List("", List.IMPLICIT);
				display.setCurrent(startForm);
				startForm.setFont(startForm.append("", null), boldFont);
				startForm.append("", null);
			} catch (IndexOutOfBoundsException e) {
				settings.deviceFlags |= 1;
			}
			saveSettings();
		}
		// A lock form left over from an earlier call is dropped, and the main list is shown
		// instead. The lock form appears only when a password is set and no lock form exists.
		if (settings.password == null || settings.password.length() == 0 || contactsEditForm != null) {
			contactsEditForm = null;
		} else {
			contactsEditForm = createForm("Pico Locked");
			contactsEditForm.append(createTextField("Pico password: ", null, 32, TextField.PASSWORD));
			contactsEditForm.addCommand(okCommand);
			contactsEditForm.addCommand(exitCommand);
			contactsEditForm.setCommandListener(this);
		}
		if (contactsEditForm != null) {
			display.setCurrent(contactsEditForm);
		} else {
			display.setCurrent(mainList);
		}
	}

	public void pauseApp() {
		pausedScreen = Display.getDisplay(this).getCurrent();
	}

	private static void saveSettingsQuietly() {
		saveSettings();
	}

	public void destroyApp(boolean unconditional) {
		saveSettings();
	}

	private void rebuildAccountList() {
		// The List is reused and emptied, so its listener and title stay in place across rebuilds.
		if (aboutForm == null) {
			aboutForm = new List(listTitle, List.IMPLICIT);
		} else {
			aboutForm.deleteAll();
		}
		for (int i = 0; i < currentList.size(); i++) {
			final Object next = currentList.elementAt(i);
			aboutForm.append(((ParsedAddress)next).format(), null);
		}
		aboutForm.addCommand(backCommand);
		aboutForm.addCommand(editCommand);
		if (currentList == accounts) {
			cmdAdd = cmdNewAccount;
		} else {
			cmdAdd = newContactCommand;
			aboutForm.addCommand(phoneCommand);
			if (emailService != null || codecStore != null) {
				aboutForm.addCommand(cmdSendSms);
			}
		}
		aboutForm.addCommand(cmdAdd);
		aboutForm.addCommand(deleteCommand);
		if (contactService != null && currentList == contactsVector) {
			aboutForm.addCommand(cmdImport);
		}
		aboutForm.setCommandListener(this);
	}

	/**
	 * The parameter named currentUrl is a byte that shadows the field, so the field is passed as
	 * this.currentUrl. The worker is created here but started elsewhere.
	 */
	private void openEditor(byte command, boolean selectedA, boolean selectedB, byte currentUrl, boolean currentUrlB) {
		flagA = selectedB;
		flagByte = currentUrl;
		flagB = currentUrlB;
		worker = new FetchWorker(display, this, command, selectedA, selectedB, currentUrl, currentUrlB, this.currentUrl, autoSave);
	}

	private void sendText(String s) {
		worker.send(s);
	}

	private void sendFlag(boolean b) {
		worker.sendFlag(b);
	}

	private void sendTextOrEmpty(String s) {
		if (s == null || s.length() == 0) {
			sendText("");
		} else {
			sendText(s);
		}
	}

	private void sendByte(byte b) {
		worker.sendByte(b);
	}

	private void sendInt(int n) {
		worker.sendInt(n);
	}

	/**
	 * When contentStream is set it takes priority over the worker in all the read helpers. An
	 * IOException (end of data) passes on unchanged; other checked exceptions come back out
	 * unchecked.
	 */
	private String readString() throws IOException {
		try {
			if (contentStream != null) {
				return contentStream.readUTF();
			}
			return worker.readString();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private int readInt() throws IOException {
		try {
			if (contentStream != null) {
				return contentStream.readInt();
			}
			return worker.readInt();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private byte[] readBytes(int n) throws IOException {
		try {
			if (contentStream != null) {
				byte[] data = new byte[n];
				contentStream.readFully(data, 0, n);
				return data;
			}
			return worker.readBytes(n);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private boolean readBoolean() throws IOException {
		try {
			if (contentStream != null) {
				return contentStream.readBoolean();
			}
			return worker.readBoolean();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Throws an IOException or Error on as it is; returns any other Throwable as an unchecked
	 * exception for the reader to throw.
	 */
	private static RuntimeException rethrowUnchecked(Throwable t) throws IOException {
		if (t instanceof IOException) {
			throw (IOException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new RuntimeException(t.toString());
	}

	private byte readByte() throws IOException {
		if (contentStream != null) {
			return contentStream.readByte();
		}
		return worker.readByte();
	}

	private void startWorker() {
		Thread thread = (Thread)worker;
		thread.start();
	}

	// Show the extra choice and text field while option 2 or 3 is selected and
	// remove them again otherwise; pendingIndex holds the choice's position.
	private void syncSelection() {
		int selected = choiceA.getSelectedIndex();
		EmailAccount account = (EmailAccount)selectedItem;
		if (selected == 2 || selected == 3) {
			// The extra items are appended only on the move into option 2 or 3, so repeated calls
			// do not add them twice.
			if (lastSelection != 2 && lastSelection != 3) {
				choiceB.setSelectedIndex(account.connectionOption, true);
				pendingIndex = cookieForm.append(choiceB);
				cookieForm.append(passwordField);
			}
		} else if (pendingIndex != -1) {
			// The password field was appended right after the choice. Once the choice is deleted,
			// that field is the last item.
			cookieForm.delete(pendingIndex);
			pendingIndex = -1;
			cookieForm.delete(cookieForm.size() - 1);
		}
		lastSelection = selected;
	}

	private void saveAccount(ParsedAddress account) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(out);
		boolean ok = true;
		try {
			if (account.title == null) {
				dataOutput.writeUTF("");
			} else {
				dataOutput.writeUTF(account.title);
			}
			if (account.url == null) {
				dataOutput.writeUTF("");
			} else {
				dataOutput.writeUTF(account.url);
			}
			// The write order must match what loadAccounts reads for the same store.
			if (currentList == accounts) {
				EmailAccount accountSettings = (EmailAccount)account;
				dataOutput.writeByte(accountSettings.connectionType);
				dataOutput.writeUTF(accountSettings.incomingHost);
				dataOutput.writeInt(accountSettings.incomingPort);
				dataOutput.writeUTF(accountSettings.password);
				dataOutput.writeByte(accountSettings.outgoingType);
				dataOutput.writeUTF(accountSettings.outgoingHost);
				dataOutput.writeInt(accountSettings.outgoingPort);
				// A new account saved without the extra form uses the email and password for
				// outgoing login.
				if (currentCommand == cmdNewAccount && basicAuthForm == null) {
					accountSettings.outgoingUser = new String(account.url);
				}
				dataOutput.writeUTF(accountSettings.outgoingUser);
				if (currentCommand == cmdNewAccount && basicAuthForm == null) {
					accountSettings.outgoingPassword = new String(accountSettings.password);
				}
				dataOutput.writeUTF(accountSettings.outgoingPassword);
				dataOutput.writeUTF(accountSettings.replyTo);
				dataOutput.writeByte(accountSettings.incomingSecurity);
				dataOutput.writeByte(accountSettings.outgoingSecurity);
				dataOutput.writeUTF(accountSettings.connectionParam);
				dataOutput.writeByte(accountSettings.connectionOption);
				dataOutput.writeByte(accountSettings.downloadMode);
				dataOutput.writeInt(accountSettings.downloadLimit);
				dataOutput.writeInt(accountSettings.lastMessageCount);
				dataOutput.writeInt(accountSettings.maxMessageSize);
				dataOutput.writeBoolean(true);
				dataOutput.writeByte(0);
				dataOutput.writeUTF(accountSettings.fromAddress);
				dataOutput.writeUTF(accountSettings.sentFolder);
			} else {
				if (account.extra == null) {
					dataOutput.writeUTF("");
				} else {
					dataOutput.writeUTF(account.extra);
				}
				dataOutput.writeInt(account.kind);
			}
		} catch (IOException e) {
			ok = false;
		}
		if (ok) {
			RecordStore store = null;
			try {
				// listSubtitle names the target store.
				store = RecordStore.openRecordStore(listSubtitle, true);
				byte[] data = out.toByteArray();
				// An id of -1 marks an unsaved entry, and addRecord gives it its id.
				if (account.id != -1) {
					store.setRecord(account.id, data, 0, data.length);
				} else {
					account.id = store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
			} finally {
				closeRecordStore((RecordEnumeration)null, store);
			}
		}
	}

	private void showEditForm(Displayable previous, Displayable next) {
		boolean isAccount = currentList == accounts;
		previousScreen2 = previous;
		nextScreen = next;
		ParsedAddress account = (ParsedAddress)selectedItem;
		String title;
		if (isAccount) {
			if (currentCommand == editCommand) {
				title = "Edit Account";
			} else {
				title = "New Account";
			}
		} else if (currentCommand == editCommand) {
			title = "Edit Contact";
		} else {
			title = "New Contact";
		}
		helpForm = createForm(title);
		if (!isAccount) {
			String text;
			if (currentCommand == editCommand) {
				text = account.title;
			} else {
				text = null;
			}
			helpForm.append(createTextField("Display name: ", text, 128, 0));
		}
		String text2;
		if (currentCommand == editCommand) {
			text2 = account.url;
		} else {
			text2 = null;
		}
		helpForm.append(createTextField("Email address: ", text2, 128, TextField.EMAILADDR));
		if (isAccount) {
			if (currentCommand == editCommand) {
				helpForm.append(createTextField("Email password: ", ((EmailAccount)account).password, 128, TextField.PASSWORD));
			}
		} else {
			String text3;
			if (currentCommand == editCommand) {
				text3 = account.extra;
			} else {
				text3 = null;
			}
			// Constraint 3 is TextField.PHONENUMBER. The constraint 0 used above is ANY.
			helpForm.append(createTextField("Phone number: ", text3, 128, 3));
		}
		helpForm.addCommand(cancelCommand);
		helpForm.addCommand(saveCommand);
		if (currentCommand == editCommand && isAccount) {
			helpForm.addCommand(advancedCommand);
		}
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}

	private void loadAccountAt(int index) {
		EmailAccount accountSettings = (EmailAccount)accounts.elementAt(index);
		// The connection parameter and option are sent only for types 2 and 3. The receiver must
		// expect that same conditional layout.
		sendInt(index);
		sendText(((ParsedAddress)accountSettings).url);
		sendByte(accountSettings.connectionType);
		sendText(accountSettings.incomingHost);
		sendInt(accountSettings.incomingPort);
		sendText(accountSettings.password);
		if (accountSettings.connectionType == 2 || accountSettings.connectionType == 3) {
			sendText(accountSettings.connectionParam);
			sendByte(accountSettings.connectionOption);
		}
		sendByte(accountSettings.downloadMode);
		sendInt(accountSettings.downloadLimit);
		sendInt(accountSettings.maxMessageSize);
		sendText(accountSettings.fromAddress);
	}

	/**
	 * This blocks the caller until the worker thread ends. An interrupt stops the wait early.
	 */
	private void stopWorker() {
		if (worker != null) {
			worker.setStopping(true);
			try {
				Thread thread = (Thread)worker;
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private NavigationState currentFrame() {
		// frames must not be empty, because lastElement throws on an empty Vector.
		Object element = frames.lastElement();
		return (NavigationState)element;
	}

	private List currentListView() {
		NavigationState currentFrame = currentFrame();
		return currentFrame.current;
	}

	private Vector currentRecords() {
		NavigationState currentFrame = currentFrame();
		return currentFrame.history;
	}

	private PageInfo currentItem(int n) {
		// An index of -1 means the list's current selection.
		if (n == -1) {
			List currentListView = currentListView();
			if (currentListView == null) {
				return null;
			}
			n = currentListView.getSelectedIndex();
		}
		Vector currentRecords = currentRecords();
		Object element = currentRecords.elementAt(n);
		return (PageInfo)element;
	}

	/**
	 * This counts runs of consecutive entries with the same id. Entries with width -1
	 * count only when b is set. For example, keys 5,5,7,5 give 3. A leading key of -1 matches the
	 * start value and adds nothing.
	 */
	private static int countEntries(Vector vector, boolean b) {
		int n = 0;
		int n2 = -1;
		if (vector != null) {
			for (int n3 = 0; n3 < vector.size(); ++n3) {
				PageInfo bookmark2 = (PageInfo)vector.elementAt(n3);
				if (bookmark2.width != -1 || (bookmark2.width == -1 && b)) {
					if (n2 != bookmark2.id) {
						n2 = bookmark2.id;
						++n;
					}
				}
			}
		}
		return n;
	}

	private void saveForm() {
		// The worker receives the text, five choice flags, the number of accounts, and then one
		// block per account, in that order.
		openEditor((byte)8, true, false, (byte)0, false);
		sendText(((TextField)mainForm.get(0)).getString().trim());
		ChoiceGroup choiceGroup = (ChoiceGroup)mainForm.get(1);
		sendFlag(choiceGroup.isSelected(0));
		sendFlag(choiceGroup.isSelected(1));
		sendFlag(choiceGroup.isSelected(2));
		sendFlag(choiceGroup.isSelected(3));
		sendFlag(choiceGroup.isSelected(4));
		// Without the account chooser, exactly one account, index 0, is sent.
		if (composeForm == null) {
			hasMoreMessages = false;
			sendInt(1);
			loadAccountAt(0);
		} else {
			boolean[] array = new boolean[composeForm.size()];
			int int1;
			// getSelectedFlags returns the number of selected accounts. More than one sets
			// hasMoreMessages.
			if ((int1 = composeForm.getSelectedFlags(array)) > 1) {
				hasMoreMessages = true;
			} else {
				hasMoreMessages = false;
			}
			sendInt(int1);
			for (int i = 0; i < composeForm.size(); ++i) {
				if (array[i]) {
					loadAccountAt(i);
				}
			}
		}
		
		((Thread)worker).start();
	}

	private void resetAndReload() {
		// The stored account selection is cleared before the accounts are reloaded.
		settings.selectedAccounts = null;
		settings.selectedAccountCount = 0;
		saveSettings();
		saveAccount(editor);
		accounts.removeAllElements();
		loadAccounts(true, this, accounts);
		display.setCurrent(accountList);
	}

	// Find an entry in the vector that matches by email and phone, by the one
	// of them that is set, or by name when neither is set.
	private static ParsedAddress findDuplicate(ParsedAddress account, Vector vector) {
		// When only one of email and phone is set, that one must match. When both are set, both
		// must match. The name counts only when neither is set. For example, email "a" with phone
		// "1" matches an entry with "a" and "1", but not one with "a" and "2".
		if (account == null || vector == null) {
			return null;
		}
		boolean hasEmail = account.url != null && account.url.length() != 0;
		boolean hasPhone = account.extra != null && account.extra.length() != 0;
		boolean hasName = account.title != null && account.title.length() != 0;
		if (!hasEmail && !hasPhone && !hasName) {
			return null;
		}
		int size = vector.size();
		for (int n = 0; n < size; ++n) {
			ParsedAddress account2 = (ParsedAddress)vector.elementAt(n);
			boolean b4 = false;
			boolean b5 = false;
			boolean b6 = false;
			if (hasEmail && account.url.equals(account2.url)) {
				b4 = true;
			}
			if (hasPhone && account.extra.equals(account2.extra)) {
				b5 = true;
			}
			if (hasName && account.title.equals(account2.title)) {
				b6 = true;
			}
			if ((hasEmail && hasPhone && b4 && b5)
					|| (hasEmail && b4 && !hasPhone)
					|| (hasPhone && b5 && !hasEmail)
					|| (hasName && b6 && !hasPhone && !hasEmail)) {
				return account2;
			}
		}
		return null;
	}

	/**
	 * The b flag keeps only entries with a phone, and b2 only entries with an email. Entries with
	 * neither are always left out. Entries found in vector2 are preselected.
	 */
	private void fillList(List list, Vector vector, Vector vector2, boolean b, boolean b2) {
		for (int i = 0; i < vector.size(); ++i) {
			ParsedAddress account = (ParsedAddress)vector.elementAt(i);
			if (b && (account.extra == null || account.extra.length() == 0)) {
				continue;
			}
			if (b2 && (account.url == null || account.url.length() == 0)) {
				continue;
			}
			if ((account.url == null || account.url.length() == 0) && (account.extra == null || account.extra.length() == 0)) {
				continue;
			}
			int append = list.append(account.format(), null);
			if (findDuplicate(account, vector2) != null) {
				list.setSelectedIndex(append, true);
			}
		}
	}

	private void moveSelectedToTop(List list) {
		if (list == null) {
			return;
		}
		int size = list.size();
		if (size <= 0) {
			return;
		}
		boolean[] selected = new boolean[size];
		int length = -1;
		try {
			length = list.getSelectedFlags(selected);
		} catch (Exception e) {
		}
		if (length <= 0) {
			return;
		}
		int n;
		// The run of selected items already at the top is skipped.
		for (n = 0; n < size && selected[n]; ++n) {
		}
		while (n < size) {
			if (selected[n]) {
				String string = list.getString(n);
				// The first selected item below that run moves to index 0, and the call then
				// repeats until no selected item sits below the top run.
				list.delete(n);
				list.insert(0, string, null);
				list.setSelectedIndex(0, true);
				moveSelectedToTop(list);
				return;
			}
			++n;
		}
	}
}
