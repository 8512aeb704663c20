package com.weldatec.pico;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener,
		ItemStateListener, RecordComparator

{
	public static long lastSyncTime = 0;
	public static long elapsedTime = 0;

	private byte dialogState;

	public static int mode = 0;

	private int pendingReplyCount;
	private int composeState = -1;
	private int scrollPosition;
	private int depth;

	private int accountIndex;
	private int linkSetsIndex;
	private int composeIndex;

	private int listIndex;
	private int cookieAction;
	private boolean multipleChoice;
	private boolean popularFlagB;
	private boolean popularFlagC;
	private boolean optionsChanged;

	private String messageText;
	private String currentUrl;
	private String listSubtitle;
	private String searchText;

	private Vector historyEntries;
	private Vector currentList;
	private Vector screenStack;
	private Vector frames;

	private Vector ccItems;
	private Vector bccItems;
	private Vector bccItems2;
	private Vector selectedItems;

	static Display display;

	private List accountList2;
	private List historyFormList;
	private List folderList2;
	private List ccList;
	private List bccList;
	private List bccList2;

	private List historyList;
	private List attachmentChoiceList;
	private List attachmentList;
	private List accountSelectList;
	private List bookmarkEditList;
	private List messageMenu;
	private Vector accounts = new Vector();
	private Vector contactsVector = new Vector();
	private static int draftAccountId;
	private Form errorForm;
	private Form linkEditForm;
	private Form sendResultForm;
	private Form composeForm3;
	private Displayable composeScreen;
	private Displayable returnScreen;
	private TextBox addressBox;
	private Command pendingCommand2 = null;
	private static Command mostPopularCommand = new Command("Most popular",
			Command.SCREEN, 13);

	private static Command expandCommand = new Command("Expand shortcuts",
			Command.SCREEN, 100);
	private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);
	private static Command fromCommand = new Command("From", Command.SCREEN, 2);
	private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);
	private static Command toCommand = new Command("To", Command.SCREEN, 2);
	private static Command subjectCommand = new Command("Subject", Command.SCREEN,
			2);
	private static Command msgBodyCommand = new Command("Msg body",
			Command.SCREEN, 2);
	private static Command attachmentsCommand = new Command("Attachments",
			Command.SCREEN, 2);
	private static Command attachFileCommand = new Command("Attach file",
			Command.SCREEN, 1);
	private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);
	private static Command removeImageCommand = new Command("Remove image",
			Command.SCREEN, 2);
	private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
	private static Command noCommand = new Command("No", Command.SCREEN, 2);
	static final Command okCommand = new Command("Ok", Command.OK, 1);
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command saveExitCommand = new Command("Save & exit",
			Command.SCREEN, 3);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	static final Command openCommand = new Command("Open", Command.SCREEN, 1);

	private static Command newContactCommand = new Command("New Contact",
			Command.SCREEN, 8);
	private static Command selectAllCommand = new Command("Select all",
			Command.SCREEN, 11);
	private static Command unselectAllCommand = new Command("Unselect all",
			Command.SCREEN, 12);
	private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);
	private static Command digitsCommand = new Command("0-9", Command.SCREEN, 13);
	static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
	static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
	static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);

	private static Command previewCommand = new Command("Preview",
			Command.SCREEN, 3);

	public static boolean isOnline = false;

	public static byte[] buffer = null;

	private FetchWorker worker = null;

	public static String platformProperty = null;
	public static String cookieHeader = null;
	public static String configurationProperty = null;
	public static String cookieUrl = null;
	public static String encodingProperty = null;
	public static String baseUrl = null;

	public static String password = null;

	public static Settings settings;


	public static com.weldatec.importer.ConnectionHandler contactService = null;

	public static com.weldatec.files.AttachmentLoader attachmentLoader = null;

	public static com.weldatec.storage.CookieStore cacheStore = null;

	public static com.weldatec.relay.ProxyRelay emailService = null;

	public static com.weldatec.transport.HttpTransport codecStore = null;

	/**
	 * Saves the text of every selected item, in list order, into selectedItems. It leaves null
	 * when the list is null or empty or nothing is selected.
	 */
	private void collectSelectedItems(List list) {
		selectedItems = null;
		int size = list != null ? list.size() : 0;
		if (size > 0) {
			boolean flags[] = new boolean[size];
			int count = list.getSelectedFlags(flags);
			if (count > 0) {
				selectedItems = new Vector();
				int found = 0;
				// Stops scanning once all count selected items are found. For example, if the only
				// selection is item 0 of 50, one pass is enough.
				for (int i = 0; i < size && found < count; i++) {
					if (flags[i]) {
						String sel = list.getString(i);
						selectedItems.addElement(sel);
						found++;
					}
				}
			}
		}
	}

	/**
	 * Reselects items by text match against selectedItems. This consumes selectedItems as it goes.
	 */
	private void restoreSelection(List list) {
		if (list != null && list.size() > 0 && selectedItems != null
				&& selectedItems.size() > 0) {
			int itot = list.size();
			int i = 0;
			for (; i < itot && selectedItems.size() > 0; i++) {
				String sel = list.getString(i);
				boolean found = false;
				int j = 0;
				int jtot = selectedItems.size();
				for (; j < jtot; j++) {
					if ((sel != null) && sel.equals(selectedItems.elementAt(j))) {
						found = true;
						break;
					}

				}
				if (found) {
					list.setSelectedIndex(i, true);
					// Removing the match lets duplicate labels each use up one saved selection. A
					// label saved once reselects only its first occurrence.
					selectedItems.removeElementAt(j);
				} else {
					list.setSelectedIndex(i, false);
				}
			}

			// Once every saved entry is used, the rest of the list is cleared without further
			// string compares.
			for (; i < itot; i++) {
				list.setSelectedIndex(i, false);
			}
		}
	}

	/**
	 * Returns the given list, or builds and fills a new one when existing is null. Only an already
	 * existing list is put on screen; a newly built one is just returned.
	 */
	private List buildRecipientList(List existing, Vector selectedVector,
			String title, boolean multiChoice, boolean sortByFrequency,
			boolean activeSort) {
		boolean isNew = false;

		List list = existing;
		if (list == null) {
			isNew = true;
			multipleChoice = multiChoice;
			popularFlagB = sortByFrequency;
			popularFlagC = activeSort;
			// The flag is inverted against the list type: multiChoice true builds a single-choice
			// EXCLUSIVE list, false builds a MULTIPLE list.
			list = new List(title,
					(multiChoice) ? Choice.EXCLUSIVE : Choice.MULTIPLE);

			list.addCommand(newContactCommand);
			// Select all and Unselect all are only offered on the MULTIPLE list, the case where
			// multipleChoice is false.
			if (!multipleChoice) {
				list.addCommand(selectAllCommand);
				list.addCommand(unselectAllCommand);
			}
			list.addCommand(mostPopularCommand);
			list.addCommand(azCommand);
			list.addCommand(digitsCommand);
			list.addCommand(Pico.okCommand);
			list.addCommand(cancelCommand);
			list.setCommandListener(this);

			fillList(list, contactsVector, selectedVector, sortByFrequency,
					activeSort);
		}

		// Snapshots the current selection by item text before the list is reordered.
		collectSelectedItems(list);

		Displayable cur = display.getCurrent();
		// Recipient lists opened from the subject form or the message body remember that screen as
		// the place to return to.
		if (cur == errorForm || cur == addressBox) {

			returnScreen = cur;
		}

		// The From list is passed with a null title, so its selection order is left untouched.
		if (title != null) {
			moveSelectedToTop(list);
		}

		if (!isNew) {
			display.setCurrent(list);
		}

		return list;
	}

	private void refreshToList() {
		bccList2 = buildRecipientList(bccList2, bccItems2, "To", false, false,
				false);
	}

	private void refreshCcList() {
		ccList = buildRecipientList(ccList, ccItems, "Cc", false, false, false);
	}

	private void refreshBccList() {
		bccList = buildRecipientList(bccList, bccItems, "Bcc", false, false,
				false);
	}

	private void refreshFromList() {

		buildRecipientList(bookmarkEditList, null, null, false, false, false);
	}

	/**
	 * Returns 0 for a null or empty list, and also when reading the flags throws.
	 */
	private static int countSelected(List list) {
		int count = 0;
		if (list != null) {
			int size = list.size(); 
			if (size != 0) {
				boolean selected[] = new boolean[size];

				try {
					count = list.getSelectedFlags(selected);

				} catch (Exception e) {
				}
			}
		}

		return count;
	}

	private static boolean isBoxEmpty(TextBox addressBox1) {
		boolean empty = true;
		if ((addressBox1 != null) && (addressBox1.size() != 0)) {

			empty = false;
		}

		return empty;
	}

	private boolean isSubjectEmpty() {
		boolean empty = true;
		if ((errorForm != null) && (((TextField) errorForm.get(0)).size() != 0)) {

			empty = false;
		}

		return empty;
	}

	/**
	 * Returns true if an active transport has the address it needs. With codecStore set, either
	 * address is enough. With emailService set, only the primary address counts. With neither set,
	 * the result is always false.
	 */
	private static boolean hasRecipientInfo(ParsedAddress ParsedAddress) {
		boolean result = false;

		if (Pico.codecStore != null) {
			if (((ParsedAddress.url != null) && (ParsedAddress.url.length() != 0))
					|| ((ParsedAddress.extra != null) && (ParsedAddress.extra.length() != 0))) {
				result = true;
			}
		}

		if (emailService != null) {
			if ((ParsedAddress.url != null) && (ParsedAddress.url.length() != 0)) {
				result = true;
			}
		}

		return result;
	}

	private boolean appendSelectedEntries(String label, List list,
			StringBuffer buffer) {
		boolean valid = true;

		if (label != null) {
			buffer.append(label + "\n");
		}

		int size = list.size();
		boolean[] selected = new boolean[size];
		list.getSelectedFlags(selected);

		for (int i = 0; i < size; i++) {
			if (selected[i]) {
				ParsedAddress entry = new ParsedAddress(list.getString(i));
				boolean isValid = true;
				// Entries are only checked when the recipient screen was opened from composeForm3.
				// Rejected entries are deselected in the list itself, not just left out of the
				// text.
				if ((returnScreen == composeForm3)
						&& (!hasRecipientInfo(entry))) {
					isValid = false;
				}

				if (!isValid) {
					valid = false;
					list.setSelectedIndex(i, false);
				} else {
					buffer.append(" " + entry.describe() + "\n");
				}
			}
		}

		return valid;
	}

	private void showPreview() {
		returnScreen = display.getCurrent();

		final Pico midlet = this;

		// Without a From list the account comes from depth. It must be a valid index into
		// accounts, or elementAt throws.
		int accountIndex = 0;
		if (bookmarkEditList == null) {
			accountIndex = depth;
		} else {
			accountIndex = bookmarkEditList.getSelectedIndex();
		}

		final EmailAccount accountSettings = (EmailAccount) accounts
				.elementAt(accountIndex);

		String server = accountSettings.outgoingHost;
		boolean accountOk = server != null && server.length() != 0
				&& accountSettings.outgoingPort > 0;

		// The SMTP check and the recipient check both run before sendResultForm is replaced, so a
		// failed check leaves the old preview alone.
		if (!accountOk) {
			String msg = "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.";
			showMessage((byte) 113, (byte) 3, msg);
			return;
		}

		final int toCount = countSelected(bccList2);
		final int ccCount = countSelected(ccList);
		final int bccCount = countSelected(bccList);

		if (toCount == 0 && ccCount == 0 && bccCount == 0) {
			String msg = "No message recipients have been selected. Select 'To' to select a message recipient.";
			showMessage((byte) 110, (byte) 3, msg);
			return;
		}

		final StringBuffer messageText = new StringBuffer();

		sendResultForm = createForm("Preview");
		if (countSelected(bookmarkEditList) > 0) {
			appendSelectedEntries("From: ", bookmarkEditList, messageText);
			messageText.append("\n");
		}

		if (countSelected(bccList2) > 0) {
			appendSelectedEntries("To: ", bccList2, messageText);
			messageText.append("\n");
		}

		if (countSelected(ccList) > 0) {
			appendSelectedEntries("Cc: ", ccList, messageText);
			messageText.append("\n");
		}

		if (countSelected(bccList) > 0) {
			appendSelectedEntries("Bcc: ", bccList, messageText);
			messageText.append("\n");
		}

		if (attachmentList != null && attachmentList.size() > 0) {
			messageText.append("Attachments:\n");

			for (int i = 0; i < attachmentList.size(); i++) {
				messageText.append(" " + attachmentList.getString(i) + "\n");
			}

			messageText.append("\n");
		}

		// Reads the subject from the TextField that openCompose puts at index 0 of errorForm.
		if (!isSubjectEmpty()) {
			messageText.append("Subject: " + "\n");
			messageText.append(" " + ((TextField) errorForm.get(0)).getString() + "\n");

			messageText.append("\n");
		}

		// The sender selection may have changed while the recipients were listed
		if (bookmarkEditList == null) {
			accountIndex = depth;
		} else {
			accountIndex = bookmarkEditList.getSelectedIndex();
		}

		final String signature = ((EmailAccount) accounts
				.elementAt(accountIndex)).replyTo;

		// The "Msg Body:" header is written even when the body is empty.
		if (!isBoxEmpty(addressBox)) {
			messageText.append("Msg Body: " + "\n");
			messageText.append(" " + addressBox.getString() + "\n");
		} else {
			messageText.append("Msg Body: " + "\n");
		}

		// The signature follows the body text with no separator added.
		if (signature != null && signature.length() != 0) {
			messageText.append(signature);
		}

		sendResultForm.append(messageText.toString());
		sendResultForm.addCommand(sendCommand);
		sendResultForm.addCommand(backCommand);
		sendResultForm.setCommandListener(midlet);
		display.setCurrent(sendResultForm);

	}

	/**
	 * Each fetch opens the progress editor first, sends the action code and its arguments in
	 * order, and starts the worker last. cookieAction records the code sent: 3 for all, 2 for one
	 * account, 1 for one folder.
	 */
	private void fetchAll() {
		openEditor((byte) 16, true, false, (byte) 0, false);
		sendInt(3);
		cookieAction = 3;
		worker.start();
	}

	private void fetchSelectedAccount() {
		openEditor((byte) 16, true, false, (byte) 0, false);
		sendInt(2);
		cookieAction = 2;
		sendText(accountList2.getString(accountList2.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Sends the account name and then the folder name. Both lists must have a selection.
	 */
	private void fetchSelectedFolder() {
		openEditor((byte) 16, true, false, (byte) 0, false);
		sendInt(1);
		cookieAction = 1;
		sendText(accountList2.getString(accountList2.getSelectedIndex()));
		sendText(folderList2.getString(folderList2.getSelectedIndex()));
		worker.start();
	}

	/**
	 * composeState stores the code sent. Code 2 takes no argument, codes 4 and 1 send the selected
	 * message, and codes 3 and 5 also send the selected attachment.
	 */
	private void fetchStateTwo() {
		openEditor((byte) 28, true, false, (byte) 0, false);
		composeState = 2;
		sendInt(composeState);
		worker.start();
	}

	private void fetchStateFour() {
		openEditor((byte) 28, true, false, (byte) 0, false);
		composeState = 4;
		sendInt(composeState);
		sendText(messageMenu.getString(messageMenu.getSelectedIndex()));

		worker.start();
	}

	private void fetchStateOne() {
		openEditor((byte) 28, true, false, (byte) 0, false);
		composeState = 1;
		sendInt(composeState);
		sendText(messageMenu.getString(messageMenu.getSelectedIndex()));

		worker.start();
	}

	private void fetchStateThree() {
		openEditor((byte) 28, true, false, (byte) 0, false);
		composeState = 3;
		sendInt(composeState);
		sendText(messageMenu.getString(messageMenu.getSelectedIndex()));

		sendText(attachmentChoiceList.getString(attachmentChoiceList
				.getSelectedIndex()));
		worker.start();
	}

	private void fetchStateFive() {
		openEditor((byte) 28, true, false, (byte) 0, false);
		composeState = 5;
		sendInt(composeState);
		sendText(messageMenu.getString(messageMenu.getSelectedIndex()));
		sendText(attachmentChoiceList.getString(attachmentChoiceList
				.getSelectedIndex()));

		worker.start();
	}

	/**
	 * Item 3 of composeForm3 is the image slot. Clearing it also drops the shared buffer and
	 * messageText and sets isOnline to false.
	 */
	private void clearImage() {

		StringItem imageItem = new StringItem("Image: ", "None" + "\n");
		composeForm3.set(3, imageItem);
		buffer = null;
		messageText = null;
		composeForm3.removeCommand(removeImageCommand);
		isOnline = false;
		display.setCurrent(composeForm3);
	}

	/**
	 * A missing store or record is ignored. The entry is still removed from both historyFormList
	 * and historyEntries, which keeps the two aligned by index.
	 */
	private void deleteHistoryEntry(int slot, int index) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Picoh", false);
			recordStore.deleteRecord(slot);
		} catch (Exception e) {
		} finally {
			closeRecordStore(null, recordStore);
		}

		historyFormList.delete(index);
		historyEntries.removeElementAt(index);
	}

	private void showHistoryDetail(HistoryEntry entry, int index,
			boolean refreshNeeded) {
		// Deletes the entry. Stays on the history form while entries remain, otherwise falls back
		// to historyList.
		deleteHistoryEntry(entry.index, index);
		if (historyFormList.size() > 0) {
			display.setCurrent(historyFormList);
		} else {
			display.setCurrent(historyList);
		}
	}

	/**
	 * Keeps the screen shown before the dialog in composeScreen and the dialog type in
	 * dialogState.
	 */
	private void showConfirmDialog(byte type, String text) {
		this.dialogState = type;

		composeScreen = display.getCurrent();

		this.linkEditForm = createForm("Confirm Action");
		this.linkEditForm.addCommand(yesCommand);
		this.linkEditForm.addCommand(noCommand);
		this.linkEditForm.setCommandListener(this);
		this.linkEditForm.append(text);
		display.setCurrent(this.linkEditForm);
	}

	/**
	 * Returns false for null or for a duplicate of an existing contact. Only new contacts are
	 * appended and saved.
	 */
	private boolean addContactIfNew(ParsedAddress newAccount) {
		if (newAccount == null) {
			return false;
		}

		boolean duplicate = findDuplicate(newAccount, contactsVector) != null;

		if (!duplicate) {
			currentList = contactsVector;
			listSubtitle = "Picoc";
			contactsVector.addElement(newAccount);
			saveAccount(newAccount);
		}

		return !duplicate;
	}

	/**
	 * Returns true if at least one contact was added. A null array adds nothing.
	 */
	private boolean addAccounts(ParsedAddress[] newAccounts) {
		boolean result = false;

		if (newAccounts != null) {
			for (ParsedAddress newAccount : newAccounts) {
				if (addContactIfNew(newAccount)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds contactsVector from storage, so contacts saved by addAccounts are read back in
	 * stored form.
	 */
	private void reloadAccounts() {
		contactsVector.removeAllElements();
		loadAccounts(false, this, contactsVector);
	}

	private void clearScreenStack() {
		screenStack = new Vector();
		mode = 0;
	}

	private void resetState() {
		clearScreenStack();
		frames = new Vector();
		pendingCommand2 = null;
		// Asks the VM to collect the dropped stacks and frames; this is only a hint.
		System.gc();
	}

	private void buildAttachmentList(Vector previousItems, boolean allowEdit) {
		attachmentList = new List("Attached files", Choice.IMPLICIT);
		attachmentList.addCommand(attachFileCommand);
		attachmentList.addCommand(removeCommand);
		attachmentList.addCommand(okCommand);
		attachmentList.setCommandListener(this);

		if (previousItems != null) {

			int size = previousItems.size();
			for (int i = 0; i < size; i++) {
				String item = (String) previousItems.elementAt(i);
				attachmentList.append(item, null);
			}
		}
	}

	/**
	 * Contacts are saved and reloaded before the recipient lists are built, so new addresses show
	 * up in them.
	 */
	private void openCompose(int replying, int composeDepth, ParsedAddress[] toAccounts,
			ParsedAddress[] ccAccounts, ParsedAddress[] bccAccounts, String subject,
			String body, Vector attachments, String query, int scroll,
			boolean multiRecipient, boolean showAll, boolean ungrouped) {

		// -1 marks that no sender account has been fixed yet. With more than one account,
		// showComposeScreen then shows the From list first.
		draftAccountId = -1;

		returnScreen = null;
		addAccounts(toAccounts);
		addAccounts(ccAccounts);
		addAccounts(bccAccounts);
		reloadAccounts();

		searchText = query;
		scrollPosition = scroll;
		pendingReplyCount = replying;
		depth = composeDepth;

		// Only a new message (replying is 0) gets a From list. Otherwise bookmarkEditList stays
		// null.
		if (pendingReplyCount == 0) {

			if (accounts.size() == 0) {
				bookmarkEditList = null;
			} else {
				bookmarkEditList = new List("From", Choice.EXCLUSIVE);
				bookmarkEditList.addCommand(okCommand);

				for (int i = 0; i < accounts.size(); i++) {
					EmailAccount settings = (EmailAccount) accounts
							.elementAt(i);
					bookmarkEditList.append(settings.describe(), null);
				}

				// -1 means the first account. An index at or past the end leaves the From list
				// with no selection.
				if (depth == -1) {
					depth = 0;
				}

				if (depth < bookmarkEditList.size()) {
					bookmarkEditList.setSelectedIndex(depth, true);
				}

				bookmarkEditList.setCommandListener(this);

				// With a single account the list gets Cancel, otherwise Back. The From command is
				// likewise only added when more than one account exists.
				if (bookmarkEditList.size() == 1) {
					optionsChanged = false;
					bookmarkEditList.addCommand(cancelCommand);
				} else {
					optionsChanged = true;
					bookmarkEditList.addCommand(backCommand);
				}
			}
		} else {
			bookmarkEditList = null;
		}

		errorForm = createForm("Subject");
		// The subject is limited to 1024 characters and the body below to 4096.
		errorForm.append(createTextField("Subject", subject, 1024, 0));
		errorForm.addCommand(cancelCommand);
		if ((bookmarkEditList != null) && (bookmarkEditList.size() > 1)) {
			errorForm.addCommand(fromCommand);
		}

		errorForm.addCommand(toCommand);
		errorForm.addCommand(ccCommand);
		errorForm.addCommand(bccCommand);
		errorForm.addCommand(msgBodyCommand);
		if (attachmentLoader != null) {
			errorForm.addCommand(attachmentsCommand);
		}

		errorForm.addCommand(saveCommand);
		errorForm.addCommand(saveExitCommand);
		errorForm.addCommand(previewCommand);
		errorForm.setCommandListener(this);

		addressBox = new TextBox("Msg Body", null, 4096, 0);
		addressBox.setString(body);
		addressBox.addCommand(cancelCommand);
		if ((bookmarkEditList != null) && (bookmarkEditList.size() > 1)) {
			addressBox.addCommand(fromCommand);
		}

		addressBox.addCommand(toCommand);
		addressBox.addCommand(ccCommand);
		addressBox.addCommand(bccCommand);
		addressBox.addCommand(subjectCommand);
		if (attachmentLoader != null) {
			addressBox.addCommand(attachmentsCommand);
		}
		addressBox.addCommand(expandCommand);
		addressBox.addCommand(saveCommand);
		addressBox.addCommand(saveExitCommand);
		addressBox.addCommand(previewCommand);
		addressBox.setCommandListener(this);

		buildAttachmentList(attachments, true);

		// The lists are nulled so buildRecipientList builds fresh ones. New lists are not shown,
		// so building them here does not change the screen.
		bccList2 = null;

		if (toAccounts == null) {
			bccItems2 = null;
		} else {
			bccItems2 = new Vector();

			for (int i = 0, k = toAccounts.length; i < k; i++) {
				bccItems2.addElement(toAccounts[i]);
			}
		}

		ccList = null;

		if (ccAccounts == null) {
			ccItems = null;
		} else {
			ccItems = new Vector();

			for (int i = 0, k = ccAccounts.length; i < k; i++) {
				ccItems.addElement(ccAccounts[i]);
			}
		}

		ccList = buildRecipientList(ccList, ccItems, "Cc", multiRecipient,
				showAll, ungrouped);

		bccList = null;

		if (bccAccounts == null) {
			bccItems = null;
		} else {
			bccItems = new Vector();

			for (int i = 0, k = bccAccounts.length; i < k; i++) {
				bccItems.addElement(bccAccounts[i]);
			}
		}

		bccList = buildRecipientList(bccList, bccItems, "Bcc", multiRecipient,
				showAll, ungrouped);

		bccList2 = buildRecipientList(bccList2, bccItems2, "To",
				multiRecipient, showAll, ungrouped);

		sendResultForm = null;
	}

	/**
	 * A new message (pendingReplyCount 0 or less) needs at least one account.
	 */
	private void showComposeScreen() {

		if (pendingReplyCount <= 0) {
			if (bookmarkEditList == null) {
				String msg = "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'";
				showMessage((byte) 106, (byte) 3, msg);
				return;
			} else {
				returnScreen = errorForm;
				// With several accounts and no sender fixed, the From list comes first and returns
				// to the subject form.
				if ((bookmarkEditList.size() > 1) && (draftAccountId == -1)) {
					display.setCurrent(bookmarkEditList);
					return;
				}
			}
		}

		display.setCurrent(errorForm);
	}

	/**
	 * When formular is set, the result is always true. This means only the first call for an item
	 * can add the "[account]" tag, and only when more than one account is selected. When formular
	 * is not set, outcome is passed through unchanged.
	 */
	private boolean appendAccountName(boolean formular, StringBuffer buf,
			EmailAccount ea, boolean outcome, boolean newlineBefore, boolean newlineAfter) {
		boolean result = outcome;
		if (formular) {
			// Tag the entry with its account only once and only when several accounts are selected
			if (!outcome && countSelected(accountSelectList) > 1) {
				if (newlineBefore) {
					buf.append("\n");
				}
				buf.append(("[" + ea.describe()) + "]");
				result = true;
				if (newlineAfter) {
					buf.append("\n");
				}
			}
			return true;
		}
		return result;
	}

	private void appendItemDetails(boolean formular, StringBuffer buf,
			PageInfo item, int mask, EmailAccount ea) {

		boolean bl = false;
		// Mask bits: 2 adds the title, 1 adds the sender name (or the address if the name is
		// empty), 4 adds the date if it is present.
		if ((mask & 2) == 2) {
			buf.append(item.charset + " " + "\n");
			bl = appendAccountName(formular, buf, ea, bl, false, true);
		}
		if ((mask & 1) == 1) {
			if (item.address.title != null && item.address.title.length() != 0) {

				buf.append(item.address.title + "\n");
			} else {

				buf.append(item.address.url + "\n");
			}
			bl = appendAccountName(formular, buf, ea, bl, false, true);
		}
		if ((mask & 4) == 4) {
			if (item.subject != null && item.subject.length() != 0) {
				buf.append(item.subject + " " + "\n");
				bl = appendAccountName(formular, buf, ea, bl, false, true);
			}
		}

		// Covers items where no masked field was written, so the tag can still appear.
		appendAccountName(formular, buf, ea, bl, false, true);

		if (item.sender != null && item.sender.length() != 0) {
			buf.append(item.sender + "\n");
		}
		// Strip trailing line breaks
		if (buf != null) {
			// Removes every trailing '\n'. For example, "Subj \n[Work]\n\n" becomes "Subj
			// \n[Work]".
			for (;;) {
				int size = buf.length();
				if (size <= 0) {
					break;
				}
				if (buf.charAt(size - 1) != '\n') {
					break;
				}
				buf = buf.deleteCharAt(size - 1);
			}
		}

	}

	/**
	 * clearScreens drops the screen stack and frames before loading. The URL is stored in
	 * currentUrl and sent before the worker starts.
	 */
	private void openUrl(String url, boolean persistHistory, byte authState,
			boolean clearScreens) {

		if (clearScreens) {
			resetState();
		}

		openEditor((byte) 5, true, persistHistory, authState, settings.savePages);
		currentUrl = url;
		sendText(url);
		worker.start();
	}

}
