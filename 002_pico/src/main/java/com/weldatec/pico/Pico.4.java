package com.weldatec.pico;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.storage.CookieStore;
import com.weldatec.transport.HttpTransport;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;

public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	private boolean busy;

	private Vector accounts;

	private Displayable currentScreen;

	private Vector browseItems;

	private Form settingsForm;

	private Form pendingForm;

	public static long startTime = 0L;

	public static long endTime = 0L;

	private int draftsIndex;

	private int accountIndex;

	static Display display;

	private List attachmentList;

	private List accountsScreen;

	private List accountList;

	private int actionType;

	private Form mainForm;

	private List mainList;

	private List accountList2;

	private List composeScreen2;

	private boolean requireTo;

	private boolean busy2;

	private boolean showBcc;

	private int selectedAccountIndex;

	private Vector selectedRecipients;

	private List fromList;

	private List ccList;

	private Vector ccItems;

	private List bccList;

	private Vector bccItems;

	private List primaryContactList;

	private Vector toItems;

	private Displayable currentScreen2;

	private TextBox bodyBox;

	private Form nameForm;

	private Form imageForm;

	private Displayable errorScreen;

	private Form previewForm;

	private Displayable composeScreen;

	private byte[] pendingData;

	private Displayable backScreen;

	private Displayable nextScreen;

	private Vector accounts2 = new Vector();

	private Vector contacts = new Vector();

	private Form attachmentForm = null;

	private Form lockForm = null;

	private static boolean multipleSelected;

	private Form messageForm;

	private String attachmentType;

	public static TextBox searchBox = null;

	public static boolean isOnline;

	public static byte[] buffer;

	private List contactListOne;

	private List contactListTwo;

	private int contactListMode = -1;

	private static Command mostPopularCommand = new Command("Most popular", 1, 13);

	private static Command mostRecentCommand = new Command("Most recent", 1, 12);

	protected static Form currentForm = null;

	private static Command deleteAttachmentCommand;

	private static Command cmdRemoveAttach;

	private static Command cmdSendMessage;

	static final Command okCommand;

	static final Command okCommand2;

	static final Command backCommand;

	private static Command cmdOk;

	private static Command selectCommand;

	static final Command backCommand2;

	static final Command openCommand;

	private static Command addCommand;

	private static Command alphabetCommand;

	static final Command refreshCommand2;

	static final Command deleteCommand2;

	static final Command cancelCommand;

	static final Command archiveCommand;

	private static Command advancedCommand;

	private FetchWorker worker = null;

	private Object accountSettings;

	private Vector currentItems;

	private Command lastCommand;

	public static Settings settings;

	private Vector fetchStack;

	private EmailAccount currentAccount;

	public static String appName;

	public static String appVersion;

	public static String configuration;

	public static String appUrl;

	public static String encoding;

	public static String jarSize;

	public static String mimeType;

	public static String defaultAddress;

	public static Font baseFont;

	public static ConnectionHandler mailer;

	public static AttachmentLoader attachmentPicker;

	public static CookieStore cryptoEngine;

	public static ProxyRelay connection;

	public static HttpTransport emailSender;

	private RecordPage currentView = null;

	private Vector articles;

	private List historyList;

	private void showAccountForm(Displayable backScreen, Displayable nextScreen) {
		// True when the account list is being edited rather than contacts. lastCommand ==
		// refreshCommand2 selects edit mode; otherwise every field starts empty and the account
		// password field is left out.
		boolean isNewAccount = (currentItems == accounts2);
		this.backScreen = backScreen;
		this.nextScreen = nextScreen;
		ParsedAddress item = (ParsedAddress) accountSettings;
		String title;
		if (isNewAccount) {
			title = (lastCommand == refreshCommand2 ? "Edit Account" : "New Account");
		} else {
			title = (lastCommand == refreshCommand2 ? "Edit Contact" : "New Contact");
		}
		attachmentForm = createForm(title);
		if (!isNewAccount)
			attachmentForm.append(createTextField("Display name: ", (lastCommand == refreshCommand2 ? item.title : null), 128, 0));
		TextField contactField = createTextField("Email address: ", (lastCommand == refreshCommand2 ? item.url : null), 128, 1);
		attachmentForm.append(contactField);
		if (isNewAccount) {
			if (lastCommand == refreshCommand2)
				attachmentForm.append(createTextField("Email password: ", ((EmailAccount) item).password, 128, 65536));
		} else {
			attachmentForm.append(createTextField("Phone number: ", (lastCommand == refreshCommand2 ? item.extra : null), 128, 3));
		}
		attachmentForm.addCommand(backCommand);
		attachmentForm.addCommand(cmdOk);
		if ((lastCommand == refreshCommand2) && isNewAccount)
			attachmentForm.addCommand(advancedCommand);
		attachmentForm.setCommandListener(this);
		display.setCurrent(attachmentForm);
	}

	private void openPicolPage() {
		RecordStore recordStore = null;
		byte[] picolData = null;
		try {
			// Passing false means the store is not created. A missing store or missing record 1
			// leaves picolData null, and null is passed on to RecordPage.
			recordStore = RecordStore.openRecordStore("Picol", false);
			picolData = recordStore.getRecord(1);
		} catch (Exception e) {
			picolData = null;
		} finally {
			closeQuietly(null, recordStore);
		}
		// Back returns to the lock form when one exists, otherwise to the main list.
		Displayable backScreen = (lockForm != null ? lockForm : mainList);
		if (!settings.iconsLoaded) {
			currentForm = createForm("");
			currentForm.setTicker(new Ticker("Loading icons..."));
		}
		currentView = new RecordPage(picolData, backScreen, this, selectCommand);
		Pico.display.setCurrent(currentView);
	}

	// Queues the settings of the account at the given index for the worker.
	private void loadAccountSettings(int index) {
		// Folder name and folder index are written only for protocol 2 or 3, so the number of
		// fields queued per account depends on the protocol.
		EmailAccount account = (EmailAccount) accounts2.elementAt(index);
		sendInt(index);
		sendStatus(account.url);
		sendByte(account.incomingProtocol);
		sendStatus(account.incomingHost);
		sendInt(account.incomingPort);
		sendStatus(account.password);
		if ((account.incomingProtocol == 2) || (account.incomingProtocol == 3)) {
			sendStatus(account.imapStartFolder);
			sendByte(account.folderView);
		}
		sendByte(account.spamFilter);
		sendInt(account.messagesPerDisplay);
		sendInt(account.previewLength);
		sendStatus(account.incomingUser);
	}

	private void stopWorker() {
		if (worker != null) {
			// Interruption ends the wait early, so the worker may still be running when this
			// returns.
			worker.setStopping(true);
			try {
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private NavigationState peekFrame() {
		// The top frame is the last element. An empty stack throws here.
		return (NavigationState) this.fetchStack.lastElement();
	}

	private List currentList() {
		NavigationState pageState = peekFrame();
		return pageState.current;
	}

	private Vector frameItems() {
		NavigationState pageState = peekFrame();
		return pageState.history;
	}

	private PageInfo currentItem(int id) {
		// -1 means use the current list's selection. A list with no selection gives -1 again, and
		// elementAt then throws.
		if (id == -1) {
			List currentList = currentList();
			if (currentList == null)
				return null;
			id = currentList.getSelectedIndex();
		}
		Vector itemsList = frameItems();
		return (PageInfo) itemsList.elementAt(id);
	}

	/**
	 * Counts runs of consecutive entries sharing an id, not distinct ids overall. Entries with
	 * width -1 are skipped unless includeExtra is set, and a skipped entry does not break a run.
	 * With ids 5,5,7,5 the count is 3. With ids 5,7,5 where the 7 has width -1 and includeExtra is
	 * false, the count is 1.
	 */
	private static int countDistinct(Vector items, boolean includeExtra) {
		int count = 0;
		if (items != null) {
			int lastId = -1;
			for (int i = 0; i < items.size(); i++) {
				PageInfo pageInfo = (PageInfo) items.elementAt(i);
				if ((pageInfo.width != -1) || ((pageInfo.width == -1) && includeExtra))
					if (lastId != pageInfo.id) {
						count++;
						lastId = pageInfo.id;
					}
			}
		}
		return count;
	}

	private void saveSettings() {
		startLoader((byte) 8, true, false, (byte) 0, false, null);
		sendStatus(((TextField) this.mainForm.get(0)).getString().trim());
		ChoiceGroup group = (ChoiceGroup) this.mainForm.get(1);
		setLoaderFlag(group.isSelected(0));
		setLoaderFlag(group.isSelected(1));
		setLoaderFlag(group.isSelected(2));
		setLoaderFlag(group.isSelected(3));
		setLoaderFlag(group.isSelected(4));
		int selectedIndex = 0;
		// With no account list, exactly one account (index 0) is queued after a count of 1.
		// Otherwise the selected count is queued first, then each selected account in list order.
		// The worker starts only after everything is queued.
		if (this.composeScreen2 == null) {
			multipleSelected = false;
			selectedIndex++;
			sendInt(selectedIndex);
			loadAccountSettings(0);
		} else {
			boolean[] selected = new boolean[this.composeScreen2.size()];
			// i holds the selected count here and is reused as the loop index below.
			int i = this.composeScreen2.getSelectedFlags(selected);
			if (i > 1) {
				multipleSelected = true;
			} else {
				multipleSelected = false;
			}
			sendInt(i);
			for (i = 0; i < this.composeScreen2.size(); i++) {
				if (selected[i])
					loadAccountSettings(i);
			}
		}
		this.worker.start();
	}

	private void resetAccount() {
		settings.selectedAccounts = null;
		settings.selectedAccountCount = 0;
		saveSettings2();
		saveItem(this.currentAccount);
		// The vector is emptied first so the refill does not append onto the old entries.
		this.accounts2.removeAllElements();
		loadItems(true, this, this.accounts2);
		display.setCurrent(this.accountList2);
	}

	/**
	 * Empty strings count as undefined. When url and extra are both defined, both must match. When
	 * only one is defined, that one must match. Title is compared only when neither url nor extra
	 * is defined. Returns the first match, or null when addr defines none of the three.
	 */
	private static ParsedAddress findDuplicate(ParsedAddress addr, Vector items) {
		if ((addr == null) || (items == null))
			return null;
		boolean urlDefined = ((addr.url != null) && (addr.url.length() != 0));
		boolean extraDefined = ((addr.extra != null) && (addr.extra.length() != 0));
		boolean titleDefined = ((addr.title != null) && (addr.title.length() != 0));
		if ((!urlDefined) && (!extraDefined) && (!titleDefined))
			return null;
		for (int i = 0, n = items.size(); i < n; i++) {
			ParsedAddress item = (ParsedAddress) items.elementAt(i);
			boolean urlMatches = (urlDefined) && (addr.url.equals(item.url));
			boolean extraMatches = (extraDefined) && (addr.extra.equals(item.extra));
			boolean titleMatches = (titleDefined) && (addr.title.equals(item.title));
			if (((urlDefined) && (extraDefined) && (urlMatches) && (extraMatches))
					|| ((urlDefined) && (urlMatches) && (!extraDefined))
					|| ((extraDefined) && (extraMatches) && (!urlDefined))
					|| ((titleDefined) && (titleMatches) && (!extraDefined) && (!urlDefined)))
				return item;
		}
		return null;
	}

	private void fillList(List list, Vector source, Vector duplicates, boolean requireExtra, boolean requireUrl) {
		for (int i = 0, n = source.size(); i < n; i++) {
			ParsedAddress item = (ParsedAddress) source.elementAt(i);
			if ((requireExtra) && ((item.extra == null) || (item.extra.length() == 0)))
				continue;
			// Entries lacking both an email address and a phone number are never listed. Entries
			// already present in duplicates start selected.
			if ((requireUrl) && ((item.url == null) || (item.url.length() == 0)))
				continue;
			if (((item.url == null) || (item.url.length() == 0)) && ((item.extra == null) || (item.extra.length() == 0)))
				continue;
			ParsedAddress contact = item;
			int index = list.append(item.format(), null);
			if (findDuplicate(item, duplicates) != null)
				list.setSelectedIndex(index, true);
		}
	}

	private void moveSelectedToTop(List listScreen) {
		if (listScreen == null)
			return;
		int size = listScreen.size();
		if (size <= 0)
			return;
		boolean[] selectedFlags = new boolean[size];
		int selectedCount = -1;
		try {
			selectedCount = listScreen.getSelectedFlags(selectedFlags);
		} catch (Exception e) {
		}
		if (selectedCount > 0) {
			int idx;
			// The list is first scanned past its leading run of selected entries; the first
			// selected entry after that is moved to index 0 and the method recurses. The leading
			// run grows by one each pass, so it ends. With flags F,T,F,T for a,b,c,d, b moves up,
			// then d, giving d,b,a,c, so selected entries end up in reverse order.
			for (idx = 0; (idx < size) && (selectedFlags[idx]); idx++);
			for (; idx < size; idx++) {
				if (selectedFlags[idx]) {
					String contactText = listScreen.getString(idx);
					listScreen.delete(idx);
					listScreen.insert(0, contactText, null);
					listScreen.setSelectedIndex(0, true);
					moveSelectedToTop(listScreen);
					return;
				}
			}
		}
	}

	private void restoreSelection(List listScreen) {
		if ((listScreen == null) || (listScreen.size() <= 0) || (this.selectedRecipients == null) || (this.selectedRecipients.size() <= 0))
			return;
		int idx = 0;
		int idx1 = listScreen.size();
		for (; (idx < idx1) && (this.selectedRecipients.size() > 0); idx++) {
			String contact = listScreen.getString(idx);
			int idx2 = 0;
			int idx21 = this.selectedRecipients.size();
			// Each matched recipient string is removed from selectedRecipients, so two identical
			// list entries need two saved copies to both end up selected. Once the saved strings
			// run out, the loop below clears every remaining entry.
			for (; (idx2 < idx21) && ((contact == null) || (!contact.equals((String) this.selectedRecipients.elementAt(idx2)))); idx2++);
			if (idx2 < idx21) {
				listScreen.setSelectedIndex(idx, true);
				this.selectedRecipients.removeElementAt(idx2);
			} else {
				listScreen.setSelectedIndex(idx, false);
			}
		}
		for (; idx < idx1; idx++)
			listScreen.setSelectedIndex(idx, false);
	}

	/**
	 * A list is built only when listScreen is null. The include flags, requireTo, busy2 and
	 * showBcc are stored only on that first build and are ignored afterwards. Type 3 is an
	 * implicit list and type 2 a multiple-choice list. A newly built list is returned without
	 * being shown.
	 */
	private List buildRecipientList(List listScreen, Vector items, String title, boolean includeExtra, boolean includeTo, boolean includeCc) {
		boolean created = false;
		if (listScreen == null) {
			created = true;
			this.requireTo = includeExtra;
			this.busy2 = includeTo;
			this.showBcc = includeCc;
			listScreen = new List(title, (includeExtra ? 3 : 2));
			listScreen.addCommand(addCommand);
			listScreen.addCommand(mostRecentCommand);
			listScreen.addCommand(mostPopularCommand);
			listScreen.addCommand(alphabetCommand);
			listScreen.addCommand(okCommand2);
			listScreen.addCommand(backCommand);
			listScreen.setCommandListener(this);
			fillList(listScreen, contacts, items, includeTo, includeCc);
		}
		List list = listScreen;
		// Remember the current selection so it can be restored later.
		this.selectedRecipients = null;
		if (list != null) {
			int size = list.size();
			if (size > 0) {
				boolean[] selected = new boolean[size];
				int count = list.getSelectedFlags(selected);
				if (count > 0) {
					this.selectedRecipients = new Vector();
					int added = 0;
					for (int i = 0; (i < size) && (added < count); i++) {
						if (selected[i]) {
							this.selectedRecipients.addElement(list.getString(i));
							added++;
						}
					}
				}
			}
		}
		// Returning from the list goes back to the subject form or body box, whichever was
		// showing.
		Displayable currentForm = display.getCurrent();
		if ((currentForm == nameForm) || (currentForm == bodyBox))
			this.composeScreen = currentForm;
		// A null title skips the reordering.
		if (title != null)
			moveSelectedToTop(listScreen);
		if (!created)
			display.setCurrent(listScreen);
		return listScreen;
	}

	private void openToList() {
		this.primaryContactList = buildRecipientList(this.primaryContactList, this.toItems, "To", false, false, false);
	}

	private void rebuildToList(boolean includeExtra, boolean includeTo, boolean includeCc) {
		this.primaryContactList = buildRecipientList(this.primaryContactList, this.toItems, "To", includeExtra, includeTo, includeCc);
	}

	private void openCcList() {
		this.ccList = buildRecipientList(this.ccList, this.ccItems, "Cc", false, false, false);
	}

	private void rebuildCcList(boolean includeExtra, boolean includeTo, boolean includeCc) {
		this.ccList = buildRecipientList(this.ccList, this.ccItems, "Cc", includeExtra, includeTo, includeCc);
	}

	private void openBccList() {
		this.bccList = buildRecipientList(this.bccList, this.bccItems, "Bcc", false, false, false);
	}

	private void rebuildBccList(boolean includeExtra, boolean includeTo, boolean includeCc) {
		this.bccList = buildRecipientList(this.bccList, this.bccItems, "Bcc", includeExtra, includeTo, includeCc);
	}

	private void refreshFromList() {
		buildRecipientList(this.fromList, null, null, false, false, false);
	}

	private static int countSelected(List listScreen) {
		if (listScreen == null)
			return 0;
		int size = listScreen.size();
		if (size == 0)
			return 0;
		boolean[] selected = new boolean[size];
		try {
			// A null list, an empty list or a failure all count as 0.
			return listScreen.getSelectedFlags(selected);
		} catch (Exception e) {
			return 0;
		}
	}

	private static int countSelectedSettings(ChoiceGroup cg) {
		if (cg == null)
			return 0;
		int size = cg.size();
		if (size == 0)
			return 0;
		boolean[] selected = new boolean[size];
		try {
			return cg.getSelectedFlags(selected);
		} catch (Exception e) {
			return 0;
		}
	}

	private static boolean isTextEmpty(TextBox tb) {
		return (tb == null) || (tb.size() == 0);
	}

	private boolean isSubjectEmpty() {
		// Item 0 of nameForm is the subject field.
		return (this.nameForm == null) || (((TextField) this.nameForm.get(0)).size() == 0);
	}

	private static boolean hasAddress(ParsedAddress addr) {
		boolean result = false;
		// With an email sender, either a phone number or an email address will do. With a
		// connection, only a phone number counts. With neither, the result is false.
		if ((emailSender != null) && (((addr.extra != null) && (addr.extra.length() != 0)) || ((addr.url != null) && (addr.url.length() != 0))))
			result = true;
		if ((connection != null) && ((addr.extra != null) && (addr.extra.length() != 0)))
			result = true;
		return result;
	}

	private boolean appendSelected(String header, List listScreen, StringBuffer sb) {
		boolean isComplete = true;
		if (header != null)
			sb.append(new StringBuffer().append(header).append("\n").toString());
		int size = listScreen.size();
		boolean[] selected = new boolean[size];
		listScreen.getSelectedFlags(selected);
		// When the message form is the current screen, entries without a usable address are
		// deselected in the list itself and left out. The result is then false.
		for (int i = 0; i < size; i++) {
			if (selected[i]) {
				ParsedAddress addr = new ParsedAddress(listScreen.getString(i));
				boolean valid = true;
				if (this.currentScreen2 == this.messageForm) {
					valid = hasAddress(addr);
				} else {
					valid = true;
				}
				if (!valid) {
					isComplete = false;
					listScreen.setSelectedIndex(i, false);
				} else {
					sb.append(new StringBuffer(" ").append(addr.format()).append("\n").toString());
				}
			}
		}
		return isComplete;
	}

	private void showSharedImage() {
		this.imageForm = null;
		// errorScreen remembers the screen to go back to. Without pending data nothing is shown.
		this.errorScreen = display.getCurrent();
		if (this.pendingData != null) {
			this.imageForm = createForm("Shared image");
			try {
				this.imageForm.append(new ImageItem("", Image.createImage(this.pendingData, 0, this.pendingData.length), 0, "[Shared image]"));
			} catch (Exception e) {
				this.imageForm = null;
			}
			if (this.imageForm == null) {
				// A decode failure shows an alert instead of the form.
				showAlert((byte) -80, (byte) 3, "Cannot display shared image");
				return;
			}
			this.imageForm.addCommand(okCommand2);
			this.imageForm.addCommand(deleteAttachmentCommand);
			this.imageForm.setCommandListener(this);
			display.setCurrent(this.imageForm);
		}
	}

	private void showPreview() {
		this.composeScreen = display.getCurrent();
		EmailAccount account;
		int j = (this.fromList == null ? this.selectedAccountIndex : this.fromList.getSelectedIndex());
		account = (EmailAccount) this.accounts2.elementAt(j);
		// Outgoing host and port are checked before recipients, so a missing SMTP setup is
		// reported first.
		if ((account.outgoingHost == null) || (account.outgoingHost.length() == 0) || (account.outgoingPort <= 0)) {
			showAlert((byte) 113, (byte) 3, "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.");
			return;
		}
		// At least one of To, Cc or Bcc needs a selected entry. Lists never built count as 0.
		if ((countSelected(this.primaryContactList) == 0) && (countSelected(this.ccList) == 0) && (countSelected(this.bccList) == 0)) {
			showAlert((byte) 110, (byte) 3, "No message recipients have been selected. Select 'To' to select a message recipient.");
			return;
		}
		StringBuffer sb = new StringBuffer();
		this.previewForm = createForm("Preview");
		if (countSelected(this.fromList) > 0) {
			appendSelected("From: ", this.fromList, sb);
			sb.append("\n");
		}
		if (countSelected(this.primaryContactList) > 0) {
			appendSelected("To: ", this.primaryContactList, sb);
			sb.append("\n");
		}
		if (countSelected(this.ccList) > 0) {
			appendSelected("Cc: ", this.ccList, sb);
			sb.append("\n");
		}
		if (countSelected(this.bccList) > 0) {
			appendSelected("Bcc: ", this.bccList, sb);
			sb.append("\n");
		}
		if ((this.attachmentList != null) && (this.attachmentList.size() > 0)) {
			sb.append("Attachments:\n");
			for (int i = 0, n = this.attachmentList.size(); i < n; i++) {
				sb.append(new StringBuffer(" ").append(this.attachmentList.getString(i)).append("\n").toString());
			}
			sb.append("\n");
		}
		if (!isSubjectEmpty()) {
			sb.append(new StringBuffer().append("Subject: ").append("\n").toString());
			sb.append(new StringBuffer(" ").append(((TextField) this.nameForm.get(0)).getString()).append("\n").toString());
			sb.append("\n");
		}
		j = (this.fromList == null ? this.selectedAccountIndex : this.fromList.getSelectedIndex());
		account = (EmailAccount) this.accounts2.elementAt(j);
		String signature = account.signature;
		if (!isTextEmpty(this.bodyBox)) {
			sb.append(new StringBuffer().append("Msg Body: ").append("\n").toString());
			sb.append(new StringBuffer(" ").append(this.bodyBox.getString()).append("\n").toString());
		} else {
			sb.append("Msg Body: ").append("\n");
		}
		if ((signature != null) && (signature.length() != 0))
			sb.append(signature);
		// The label is added before decoding, so a failed decode leaves the label with no image
		// under it.
		if (this.pendingData != null)
			sb.append("\nShared image:\n");
		this.previewForm.append(sb.toString());
		if (this.pendingData != null)
			try {
				this.previewForm.append(new ImageItem("", Image.createImage(this.pendingData, 0, this.pendingData.length), 0, "[Shared image]"));
			} catch (Exception e) {
			}
		this.previewForm.addCommand(cmdSendMessage);
		this.previewForm.addCommand(backCommand2);
		this.previewForm.setCommandListener(this);
		display.setCurrent(this.previewForm);
	}

	private void syncAll() {
		startLoader((byte) 16, true, false, (byte) 0, false, null);
		// Action codes: 3 syncs all, 2 syncs a folder, 1 syncs an account. Each code is queued
		// first and kept in actionType.
		sendInt(3);
		this.actionType = 3;
		this.worker.start();
	}

	private void syncFolder() {
		startLoader((byte) 16, true, false, (byte) 0, false, null);
		sendInt(2);
		this.actionType = 2;
		String selectedAccount = ((List) this.accountsScreen).getString(((List) this.accountsScreen).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void syncAccount() {
		startLoader((byte) 16, true, false, (byte) 0, false, null);
		int selectedIndex = 0;
		selectedIndex++;
		sendInt(selectedIndex);
		this.actionType = selectedIndex;
		// Both lists need a selection; getString throws on index -1.
		String selectedAccount = ((List) this.accountsScreen).getString(((List) this.accountsScreen).getSelectedIndex());
		sendStatus(selectedAccount);
		selectedAccount = ((List) this.accountList).getString(((List) this.accountList).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void loadMostPopular() {
		startLoader((byte) 28, true, false, (byte) 0, false, null);
		// Mode 2 queues no selection. Modes 1 and 4 queue the first list's selection; modes 3 and
		// 5 also queue the second list's.
		this.contactListMode = 2;
		sendInt(this.contactListMode);
		this.worker.start();
	}

	private void loadMostRecent() {
		startLoader((byte) 28, true, false, (byte) 0, false, null);
		this.contactListMode = 4;
		sendInt(this.contactListMode);
		String selectedAccount = ((List) this.contactListOne).getString(((List) this.contactListOne).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void loadInbox() {
		startLoader((byte) 28, true, false, (byte) 0, false, null);
		this.contactListMode = 1;
		sendInt(this.contactListMode);
		String selectedAccount = ((List) this.contactListOne).getString(((List) this.contactListOne).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void loadFolder() {
		startLoader((byte) 28, true, false, (byte) 0, false, null);
		this.contactListMode = 3;
		sendInt(this.contactListMode);
		String selectedAccount = ((List) this.contactListOne).getString(((List) this.contactListOne).getSelectedIndex());
		sendStatus(selectedAccount);
		selectedAccount = ((List) this.contactListTwo).getString(((List) this.contactListTwo).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void loadFolderFiltered() {
		startLoader((byte) 28, true, false, (byte) 0, false, null);
		this.contactListMode = 5;
		sendInt(this.contactListMode);
		String selectedAccount = ((List) this.contactListOne).getString(((List) this.contactListOne).getSelectedIndex());
		sendStatus(selectedAccount);
		selectedAccount = ((List) this.contactListTwo).getString(((List) this.contactListTwo).getSelectedIndex());
		sendStatus(selectedAccount);
		this.worker.start();
	}

	private void resetImageAttachment() {
		int itemCount;
		// The attached image is expected at index 1 of the message form, and it is removed only
		// when that item is an ImageItem. The message form is shown either way.
		if ((this.messageForm != null) && ((itemCount = this.messageForm.size()) >= 2)) {
			Item imageItem = this.messageForm.get(1);
			if ((imageItem != null) && ((imageItem instanceof ImageItem))) {
				this.messageForm.delete(1);
				buffer = null;
				this.attachmentType = null;
				this.messageForm.removeCommand(cmdRemoveAttach);
				isOnline = false;
			}
		}
		display.setCurrent(this.messageForm);
	}

	private void deleteRecord2(int recordId, int index) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Picoh", false);
			recordStore.deleteRecord(recordId);
		} catch (Exception e) {
		} finally {
			closeQuietly(null, recordStore);
		}
		// The list entry and the articles entry are removed even if deleting the record failed.
		// This keeps historyList and articles aligned by index.
		this.historyList.delete(index);
		this.articles.removeElementAt(index);
	}
}
