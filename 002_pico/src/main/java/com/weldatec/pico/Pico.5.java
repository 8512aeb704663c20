package com.weldatec.pico;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.storage.CookieStore;
import com.weldatec.transport.HttpTransport;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that handles its own screen commands and item changes, and also serves as the
 * RecordComparator used when enumerating saved drafts.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {
    private Displayable lastScreen;
    private Displayable returnScreen;
    private PageState currentPage;
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    private int scrollX;
    private int scrollY;
    private int pageWidth;
    private int pageHeight;
    private int cursorX;
    private int cursorY;
    private int lineHeight;
    private int pageCount;
    static Display display;
    private List attachmentsList;
    private List accountsScreen;
    private List accountList;
    private List authList;
    private int entryRequestMode;
    private Displayable urlReturnScreen;
    private Form urlForm = null;
    private Vector history;
    private List mainList;
    private List accountList2;
    private List accountsList;
    private boolean requireTo;
    private boolean busy2;
    private boolean showBcc;
    private String referenceId;
    private int referenceType;
    private int composeMode;
    private int fromIndex;
    private List fromList;
    private boolean optionsPending;
    private List ccList;
    private Vector ccItems;
    private List bccList;
    private Vector bccItems;
    private List primaryContactList;
    private Vector toItems;
    private Displayable composeParent;
    private TextBox bodyBox;
    private Form nameForm;
    private Form detailsForm;
    private Displayable composeScreen;
    private List previousList;
    private String attachmentName;
    private byte[] pendingData;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private List cookieSettingsMenu;
    private Form confirmForm;
    private byte confirmType;
    private Displayable confirmReturnScreen;
    public static int requestCount = 0;
    private static int draftRecordId;
    private static Vector drafts;
    private static List draftsList;
    public static TextBox searchBox = null;
    public static boolean running;
    public static boolean paused;
    private Command pendingCommand = null;
    private List popularList;
    private List recentList;
    private static Command sharedImageCommand = new Command("Shared image", 1, 2);
    static final Command shareCommand = new Command("Share", 1, 100);
    private String articleTitle;
    protected static Form currentForm = null;
    private static Command shortcutsCommand = new Command("Shortcuts", 1, 99);
    private static Command ccCommand;
    private static Command fromCommand;
    private static Command bccCommand;
    private static Command toCommand;
    private static Command subjectCommand;
    private static Command msgBodyCommand;
    private static Command attachmentsCommand;
    private static Command cmdAttach;
    private static Command deleteAttachmentCommand;
    private static Command cmdSendMessage;
    private static Command cmdDetails;
    static final Command okCommand;
    private static Command primaryCommand;
    private static Command secondaryCommand;
    static final Command okCommand2;
    private static Command goCommand;
    static final Command backCommand;
    private static Command cmdOk;
    private static Command saveExitCommand;
    private static Command selectCommand;
    static final Command backCommand2;
    static final Command openCommand;
    static final Command refreshCommand2;
    private static Command newDraftCommand;
    static final Command deleteCommand2;
    static final Command cancelCommand;
    private static Command cmdClearHistory;
    static final Command archiveCommand;
    private static Command previewCommand;
    private FetchWorker worker = null;
    private String currentFolder;
    private Vector currentItems;
    private String activeTitle;
    public static Settings settings;
    private Vector fetchStack;
    public static String serverUrl;
    public static String clientVersion;
    public static AttachmentLoader attachmentPicker;
    public static CookieStore cryptoEngine;
    public static ProxyRelay connection;
    public static HttpTransport emailSender;
    private boolean importOverwrite;
    private List feedScreen;
    private List historyList;

    /**
     * Shows the folder list when the bookmark has any sub-folders, otherwise the plain entry list;
     * the flag argument is not read here.
     */
    private void showBookmarks(HistoryEntry bookmark, int index, boolean flag) {
        deleteRecord2(bookmark.index, index);
        if (historyList.size() > 0) {
            display.setCurrent(historyList);
            return;
        }
        display.setCurrent(feedScreen);
    }

    /**
     * The screen current at call time becomes the return screen, so call this while the screen to
     * return to is still showing. A new form is built on every call, and the action code is stored
     * for when Yes or No is chosen.
     */
    private void confirm(byte action, String message) {
        this.confirmType = action;
        confirmReturnScreen = display.getCurrent();
        confirmForm = createForm("Confirm Action");
        confirmForm.addCommand(primaryCommand);
        confirmForm.addCommand(secondaryCommand);
        confirmForm.setCommandListener(this);
        confirmForm.append(message);
        display.setCurrent(confirmForm);
    }

    /**
     * Returns true only when the contact was not already known and has just been added and stored.
     * Null and duplicates return false and leave the list untouched.
     */
    private boolean addContact(ParsedAddress contact) {
        if (contact == null) {
            return false;
        }
        int found;
        if ((found = findDuplicate(contact, contacts) != null ? 1 : 0) == 0) {
            // The save target and store name are set before storing so the store call writes to
            // the contacts store.
            currentItems = contacts;
            activeTitle = "Picoc";
            contacts.addElement(contact);
            saveItem(contact);
        }
        if (found == 0) {
            return true;
        }
        return false;
    }

    /**
     * True if at least one contact was new; a null array or all-duplicate input gives false.
     */
    private boolean addContacts(ParsedAddress[] newContacts) {
        boolean added = false;
        if (newContacts != null) {
            for (ParsedAddress contact : newContacts) {
                if (addContact(contact)) {
                    added = true;
                }
            }
        }
        return added;
    }

    private void reloadContacts() {
        contacts.removeAllElements();
        loadItems(false, this, contacts);
    }

    private void resetHistory() {
        history = new Vector();
        requestCount = 0;
    }

    /**
     * Clears history, page items and the last command together, then hints the VM to collect the
     * dropped page data.
     */
    private void resetSession() {
        resetHistory();
        fetchStack = new Vector();
        pendingCommand = null;
        System.gc();
    }

    /**
     * Adding files is offered only when composing from the main menu; removing is always offered.
     * A null vector gives an empty list, and every element must be a String.
     */
    private void createAttachmentsList(Vector attachments) {
        attachmentsList = new List("Attached files", 3);
        if (composeParent == mainList) {
            attachmentsList.addCommand(cmdAttach);
        }
        attachmentsList.addCommand(deleteAttachmentCommand);
        attachmentsList.addCommand(okCommand2);
        attachmentsList.addCommand(backCommand);
        attachmentsList.setCommandListener(this);
        if (attachments != null) {
            int size = attachments.size();
            for (int i = 0; i < size; i++) {
                String name = (String) attachments.elementAt(i);
                attachmentsList.append(name, null);
            }
        }
    }

    /**
     * Builds all compose screens for one message. Recipients are stored as contacts first, and
     * contacts is then reloaded from the store. Any draft record id is cleared here, so a caller
     * editing a draft must set it afterwards.
     */
    private void prepareMessage(Form composeParent, int composeMode, int fromIndex, ParsedAddress[] to, ParsedAddress[] cc,
            ParsedAddress[] bcc, String subject, String body, Vector attachments, String referenceId, int referenceType,
            boolean isReply, boolean isForward, boolean isNew, byte[] pendingData, String attachmentName) {
        if (composeParent == null) {
            this.composeParent = mainList;
        } else {
            this.composeParent = composeParent;
        }
        draftRecordId = -1;
        composeScreen = null;
        display.getCurrent();
        addContacts(to);
        addContacts(cc);
        addContacts(bcc);
        reloadContacts();
        this.referenceId = referenceId;
        this.referenceType = referenceType;
        this.composeMode = composeMode;
        this.fromIndex = fromIndex;
        // Only mode 0 has a From list; any other mode leaves it null.
        if (this.composeMode == 0) {
            if (accounts2.size() == 0) {
                fromList = null;
            } else {
                fromList = new List("From", 3);
                fromList.addCommand(selectCommand);
                for (int i = 0; i < accounts2.size(); i++) {
                    EmailAccount account = (EmailAccount) accounts2.elementAt(i);
                    fromList.append(account.describe(), null);
                }
                // -1 means no preferred account, so the first one is preselected. An index past
                // the end leaves the default selection.
                if (this.fromIndex == -1) {
                    this.fromIndex = 0;
                }
                if (this.fromIndex < fromList.size()) {
                    fromList.setSelectedIndex(this.fromIndex, true);
                }
                fromList.setCommandListener(this);
                // With a single account there is nothing to pick, so the list only offers Back;
                // with several it offers Previous.
                if (fromList.size() == 1) {
                    optionsPending = false;
                    fromList.addCommand(backCommand);
                } else {
                    optionsPending = true;
                    fromList.addCommand(backCommand2);
                }
            }
        } else {
            this.fromList = null;
        }
        this.pendingData = pendingData;
        this.attachmentName = attachmentName;
        nameForm = createForm("Subject");
        nameForm.append(createTextField("Subject", subject, 1024, 0));
        nameForm.addCommand(backCommand);
        // The From command appears only when there is a real choice of account.
        if (fromList != null && fromList.size() > 1) {
            nameForm.addCommand(fromCommand);
        }
        nameForm.addCommand(toCommand);
        nameForm.addCommand(ccCommand);
        nameForm.addCommand(bccCommand);
        nameForm.addCommand(msgBodyCommand);
        if (attachmentPicker != null) {
            nameForm.addCommand(attachmentsCommand);
        }
        if (pendingData != null) {
            nameForm.addCommand(sharedImageCommand);
        }
        nameForm.addCommand(cmdOk);
        nameForm.addCommand(saveExitCommand);
        nameForm.addCommand(previewCommand);
        nameForm.setCommandListener(this);
        bodyBox = new TextBox("Msg Body", null, 4096, 0);
        bodyBox.setString(body);
        bodyBox.addCommand(backCommand);
        if (fromList != null && fromList.size() > 1) {
            bodyBox.addCommand(fromCommand);
        }
        bodyBox.addCommand(toCommand);
        bodyBox.addCommand(ccCommand);
        bodyBox.addCommand(bccCommand);
        bodyBox.addCommand(subjectCommand);
        if (attachmentPicker != null) {
            bodyBox.addCommand(attachmentsCommand);
        }
        if (pendingData != null) {
            bodyBox.addCommand(sharedImageCommand);
        }
        bodyBox.addCommand(cmdOk);
        bodyBox.addCommand(saveExitCommand);
        bodyBox.addCommand(previewCommand);
        bodyBox.setCommandListener(this);
        createAttachmentsList(attachments);
        primaryContactList = null;
        if (to == null) {
            toItems = null;
        } else {
            toItems = new Vector();
            int length = to.length;
            for (int i = 0; i < length; i++) {
                toItems.addElement(to[i]);
            }
        }
        ccList = null;
        if (cc == null) {
            ccItems = null;
        } else {
            ccItems = new Vector();
            int length = cc.length;
            for (int i = 0; i < length; i++) {
                ccItems.addElement(cc[i]);
            }
        }
        // Each recipient vector is filled before its list is built, and the To list is built last.
        rebuildCcList(isReply, isForward, isNew);
        bccList = null;
        if (bcc == null) {
            bccItems = null;
        } else {
            bccItems = new Vector();
            int length = bcc.length;
            for (int i = 0; i < length; i++) {
                bccItems.addElement(bcc[i]);
            }
        }
        rebuildBccList(isReply, isForward, isNew);
        rebuildToList(isReply, isForward, isNew);
        detailsForm = null;
    }

    /**
     * Mode 0 or below needs an account. The From picker is shown first only when there are several
     * accounts and this is a new message (draftRecordId is -1); after picking, the subject form
     * follows.
     */
    private void showCompose() {
        if (composeMode <= 0) {
            if (fromList == null) {
                showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                return;
            }
            composeScreen = nameForm;
            if (fromList.size() > 1 && draftRecordId == -1) {
                display.setCurrent(fromList);
                return;
            }
        }
        display.setCurrent(nameForm);
    }

    /**
     * When enabled, returns true even if no tag was written, so later calls do not tag again. When
     * disabled, the incoming flag passes through unchanged.
     */
    private boolean appendAccountTag(boolean enabled, StringBuffer buffer, EmailAccount account, boolean alreadyTagged,
            boolean leadingNewline, boolean trailingNewline) {
        if (enabled) {
            // Tag with the account name only when more than one account exists
            if (!alreadyTagged && countSelected(accountsList) > 1) {
                if (leadingNewline) {
                    buffer.append("\n");
                }
                buffer.append(new StringBuffer("[").append(account.describe()).append("]").toString());
                if (trailingNewline) {
                    buffer.append("\n");
                }
            }
            return true;
        }
        return alreadyTagged;
    }

    /**
     * Field bits: 2 subject, 1 sender, 4 date. For example fields=3 gives subject, then the
     * account tag, then the sender. The tag follows the first field written; the call after the
     * date tags the text when no field was shown.
     */
    private void appendMessageText(boolean tagAccount, StringBuffer buffer, PageInfo message, int fields,
            EmailAccount account) {
        boolean tagged = false;
        if ((fields & 2) == 2) {
            buffer.append(new StringBuffer().append(message.charset).append(" \n").toString());
            tagged = appendAccountTag(tagAccount, buffer, account, false, false, true);
        }
        if ((fields & 1) == 1) {
            // An empty or null sender name falls back to the address.
            if (message.address.title != null && message.address.title.length() != 0) {
                buffer.append(new StringBuffer().append(message.address.title).append("\n").toString());
            } else {
                buffer.append(new StringBuffer().append(message.address.url).append("\n").toString());
            }
            tagged = appendAccountTag(tagAccount, buffer, account, tagged, false, true);
        }
        if ((fields & 4) == 4 && message.subject != null && message.subject.length() != 0) {
            buffer.append(new StringBuffer().append(message.subject).append(" \n").toString());
            tagged = appendAccountTag(tagAccount, buffer, account, tagged, false, true);
        }
        appendAccountTag(tagAccount, buffer, account, tagged, false, true);
        if (message.sender != null && message.sender.length() != 0) {
            buffer.append(new StringBuffer().append(message.sender).append("\n").toString());
        }
        if (buffer != null) {
            // Strip trailing newlines
            int length;
            // For example "Hi\n\n" ends as "Hi".
            for (; (length = buffer.length()) > 0 && buffer.charAt(length - 1) == '\n'; buffer = buffer.deleteCharAt(length
                    - 1)) {}
        }
    }

    private void writeRequestUrl(String currentFolder) {
        this.currentFolder = currentFolder;
        sendStatus(currentFolder);
        if (currentFolder.startsWith("event://")) {
            if (history == null || history.isEmpty()) {
                sendInt(0);
                return;
            }
            PageState entry;
            if ((entry = (PageState) history.lastElement()) == null || entry.actions == null) {
                sendInt(0);
                return;
            }
            int size = entry.actions.size();
            sendInt(size);
            for (int i = 0; i < size; i++) {
                CommandBinding item;
                if ((item = (CommandBinding) entry.actions.elementAt(i)) != null && item.label != null
                        && item.label.length() != 0) {
                    sendStatus(item.label);
                } else {
                    sendStatus("");
                }
                String value;
                if ((value = getItemValue(item)) == null) {
                    value = "";
                }
                sendStatus(value);
            }
        }
    }

    /**
     * The value an event:// request sends for a page item: the text of its text field, or null for
     * any other item.
     */
    private static String getItemValue(CommandBinding binding) {
        if (binding != null && binding.item instanceof TextField) {
            return ((TextField) binding.item).getString();
        }
        return null;
    }

    /**
     * For type 32 the headline goes before the URL, with a placeholder if none was set. The worker
     * starts only after all fields are written.
     */
    private void startPageRequest(byte type, String url, boolean useCache, byte mode, boolean silent) {
        startLoader(type, true, useCache, mode, silent, null);
        if (type == 32) {
            if (articleTitle == null) {
                articleTitle = "<headline>";
            }
            sendStatus(articleTitle);
        }
        writeRequestUrl(url);
        worker.start();
    }

    /**
     * Session reset happens before the request so the new page starts with an empty history.
     */
    private void openUrl(String url, boolean useCache, byte mode, boolean resetSession) {
        if (resetSession) {
            resetSession();
        }
        startLoader((byte) 5, true, useCache, mode, settings.savePages, null);
        writeRequestUrl(url);
        worker.start();
    }

    /**
     * The current screen must be a ListScreen; it is kept as the list to copy choices back into.
     * Entries checked there are collected so the new list can take them into account.
     */
    private void showPopularContacts() {
        previousList = (List) display.getCurrent();
        Vector selected = new Vector();
        int size;
        if ((size = previousList.size()) > 0) {
            boolean[] flags = new boolean[size];
            if (previousList.getSelectedFlags(flags) > 0) {
                for (int i = 0; i < size; i++) {
                    if (flags[i]) {
                        selected.addElement(new ParsedAddress(previousList.getString(i)));
                    }
                }
            }
        }
        popularList = new List("Most Popular", requireTo ? 3 : 2);
        Vector sorted = new Vector();
        // A Contact instance is passed as the sort key for the popularity order.
        loadItems(false, new ParsedAddress(), sorted);
        fillList(popularList, sorted, selected, busy2, showBcc);
        popularList.setCommandListener(this);
        popularList.addCommand(backCommand);
        popularList.addCommand(okCommand2);
        display.setCurrent(popularList);
    }

    private void showRecentContacts() {
        previousList = (List) display.getCurrent();
        Vector selected = new Vector();
        int size;
        if ((size = previousList.size()) > 0) {
            boolean[] flags = new boolean[size];
            if (previousList.getSelectedFlags(flags) > 0) {
                for (int i = 0; i < size; i++) {
                    if (flags[i]) {
                        selected.addElement(new ParsedAddress(previousList.getString(i)));
                    }
                }
            }
        }
        recentList = new List("Most Recent", requireTo ? 1 : 2);
        Vector sorted = new Vector();
        // A RecentContact instance is passed as the sort key for the recency order.
        loadItems(false, new RecordTimeComparator(), sorted);
        fillList(recentList, sorted, selected, busy2, showBcc);
        recentList.setCommandListener(this);
        recentList.addCommand(backCommand);
        recentList.addCommand(okCommand2);
        display.setCurrent(recentList);
    }

    /**
     * Only the text is upper-cased and trimmed, so the prefix must already be upper-case to match.
     * Null text never matches.
     */
    private static boolean matchesPrefix(String prefix, String text) {
        if (text != null && text.toUpperCase().trim().startsWith(prefix)) {
            return true;
        }
        return false;
    }

    private boolean contactMatches(String prefix, ParsedAddress contact) {
        if (!matchesPrefix(prefix, contact.title) && !matchesPrefix(prefix, contact.url)) {
            return false;
        }
        return true;
    }

    private boolean hasMatchingRecipient(String prefix) {
        int size = previousList.size();
        for (int i = 0; i < size; i++) {
            if (contactMatches(prefix, new ParsedAddress(previousList.getString(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies check states back by display string. Every equal entry in the recipient list gets the
     * state, and names absent there are ignored.
     */
    private void applySelection(List list) {
        int size = list.size();
        int recipientCount = previousList.size();
        for (int i = 0; i < size; i++) {
            boolean selected = list.isSelected(i);
            String string = list.getString(i);
            for (int j = 0; j < recipientCount; j++) {
                if (previousList.getString(j).equals(string)) {
                    previousList.setSelectedIndex(j, selected);
                }
            }
        }
        moveSelectedToTop(previousList);
    }

    /**
     * The form is built once and reused, so it keeps the last URL typed. The return screen is
     * updated on every call.
     */
    private void showUrlForm() {
        urlReturnScreen = display.getCurrent();
        if (urlForm == null) {
            urlForm = createForm("Enter URL");
            urlForm.append(createTextField("URL: ", "http://www.", 1024, 4));
            urlForm.addCommand(goCommand);
            urlForm.addCommand(shortcutsCommand);
            urlForm.addCommand(backCommand);
            urlForm.setCommandListener(this);
        }
        display.setCurrent(urlForm);
    }

    private void handleCookieCommand(Command command) {
        if (command == deleteCommand2) {
            int domainIndex = accountsScreen.getSelectedIndex();
            int cookieIndex = accountList.getSelectedIndex();
            // Delete needs both a domain and a cookie selected; otherwise this goes back to the
            // domain list.
            if (domainIndex != -1 && cookieIndex != -1) {
                if (!settings.confirmDelete) {
                    syncAccount();
                    return;
                }
                confirm((byte) 17,
                        fillPlaceholder("Are you sure you want to delete the cookie: '%1'?", accountList.getString(cookieIndex)));
            } else {
                display.setCurrent(accountsScreen);
            }
        } else {
            if (command == backCommand2) {
                display.setCurrent(accountsScreen);
                return;
            }
            if (command == cmdClearHistory) {
                if (settings.confirmDelete) {
                    confirm((byte) 18, "Are you sure you want to delete all cookies?");
                    return;
                }
                syncFolder();
                return;
            }
            // SELECT acts as View unless select is set to show the menu. The request carries the
            // domain, then the cookie name.
            if (command == cmdDetails || command == List.SELECT_COMMAND && !settings.touchscreen) {
                startLoader((byte) 15, true, false, (byte) 0, false, null);
                sendStatus(accountsScreen.getString(accountsScreen.getSelectedIndex()));
                sendStatus(accountList.getString(accountList.getSelectedIndex()));
                worker.start();
            }
        }
    }

    private void handleCookieDomainCommand(Command command) {
        if (command == backCommand2) {
            display.setCurrent(cookieSettingsMenu);
            return;
        }
        if (command == cmdClearHistory) {
            if (settings.confirmDelete) {
                confirm((byte) 16, "Are you sure you want to delete all cookies?");
                return;
            }
            syncAll();
            return;
        }
        // SELECT acts as View Domain unless select is set to show the menu.
        if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
            startLoader((byte) 14, true, false, (byte) 0, false, null);
            sendStatus(accountsScreen.getString(accountsScreen.getSelectedIndex()));
            worker.start();
        }
    }

    private void handleUrlCommand(Command command) {
        if (command == shortcutsCommand) {
            showUrlShortcuts();
            return;
        }
        if (command == goCommand) {
            String url;
            // An empty URL resets the field to its default and stays on the form. A non-empty one
            // opens without clearing history.
            if ((url = ((TextField) urlForm.get(0)).getString()) != null && url.length() != 0) {
                openUrl(url, settings.loadImages, settings.imageQuality, false);
                return;
            }
            ((TextField) urlForm.get(0)).setString("http://www.");
            display.setCurrent(urlForm);
        } else if (command == backCommand) {
            display.setCurrent(urlReturnScreen);
        }
    }

    /**
     * The store is not created if absent, so a missing store just gives an empty list. Records
     * that fail to parse are skipped. drafts and draftsList are filled in the same order, so a
     * list index is also a drafts index.
     */
    private void showDrafts() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        drafts = new Vector();
        try {
            // "Picod" is the record store holding saved drafts
            enumeration = (store = RecordStore.openRecordStore("Picod", false)).enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(recordId);
                try {
                    drafts.addElement(new MailMessage(recordId, record));
                } catch (IOException ignored) {}
            }
        } catch (Exception ignored) {} finally {
            closeQuietly(enumeration, store);
        }
        draftsList = new List("Drafts", 3);
        for (int i = 0; i < drafts.size(); i++) {
            MailMessage draft = (MailMessage) drafts.elementAt(i);
            draftsList.append(draft.displaySubject, null);
        }
        draftsList.setCommandListener(this);
        draftsList.addCommand(newDraftCommand);
        // Edit, Delete and Send are offered only when there is at least one draft.
        if (drafts.size() > 0) {
            draftsList.addCommand(refreshCommand2);
            draftsList.addCommand(deleteCommand2);
            draftsList.addCommand(cmdSendMessage);
        }
        draftsList.addCommand(backCommand2);
        display.setCurrent(draftsList);
    }

    private void handleDraftsCommand(Command command) {
        // SELECT opens the draft for editing unless select is set to show the menu.
        if (command == List.SELECT_COMMAND && !settings.touchscreen) {
            command = refreshCommand2;
        }
        if (command == backCommand2) {
            display.setCurrent(accountList2);
            return;
        }
        if (command == newDraftCommand) {
            prepareMessage(null, 0, -1, null, null, null, null, null, null, null, -1, false, false, true, null, null);
            showCompose();
            return;
        }
        int selectedIndex;
        if ((command == refreshCommand2 || command == cmdSendMessage || command == deleteCommand2)
                && (selectedIndex = draftsList.getSelectedIndex()) != -1) {
            MailMessage draft = (MailMessage) drafts.elementAt(selectedIndex);
            if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    confirm((byte) 5,
                            fillPlaceholder("Are you sure you want to delete the draft: '%1'?", draftsList.getString(selectedIndex)));
                    return;
                }
                deleteSelectedDraft();
                return;
            }
            if (accounts2 == null || accounts2.size() == 0) {
                showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                return;
            }
            // Pick the account whose address matches the draft's sender, or the first one
            ParsedAddress from = new ParsedAddress(draft.contentType);
            int accountIndex;
            ParsedAddress account;
            // Stops at the first account whose address equals the draft sender. Null or empty
            // addresses never match, and with no match the first account is used.
            for (accountIndex = 0; accountIndex < accounts2.size()
                    && ((account = (ParsedAddress) accounts2.elementAt(accountIndex)).url == null
                            || account.url.length() == 0 || from.url == null || from.url.length() == 0
                            || !account.url.equals(from.url)); accountIndex++) {}
            if (accountIndex == accounts2.size()) {
                accountIndex = 0;
            }
            prepareMessage(null, 0, accountIndex, draft.fromAddresses, draft.toAddresses, draft.ccAddresses, draft.subject, draft.body,
                    draft.attachments, null, -1, false, false, true, draft.attachmentData, draft.attachmentName);
            // Set after prepareMessage, which clears it; a non -1 id also makes showCompose skip
            // the From picker.
            draftRecordId = draft.id;
            if (command == refreshCommand2) {
                showCompose();
                return;
            }
            if (command == cmdSendMessage) {
                sendMessage();
            }
        }
    }

    /**
     * Sends the message that prepareMessage has just built from a draft, without showing the
     * editor, as Send on the Preview form does.
     */
    private void sendMessage() {
        new Thread(new StateRefreshTask(this)).start();
    }

    /**
     * Opens without creating the store; failures are ignored and the store is always closed.
     */
    private static void deleteDraft(int recordId) {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("Picod", false)).deleteRecord(recordId);
        } catch (RecordStoreException ignored) {
            return;
        } finally {
            closeQuietly(null, store);
        }
    }

    /**
     * Target, store name and overwrite flag are set before the thread starts, so the importer sees
     * them.
     */
    private void importContacts(boolean importOverwrite) {
        currentItems = contacts;
        activeTitle = "Picoc";
        showProgress("Importing contacts...");
        this.importOverwrite = importOverwrite;
        new Thread(new ContactImportTask(this)).start();
    }

    /**
     * Mode 1 requests all entries; entryRequestMode records which mode was sent.
     */
    private void requestAllEntries() {
        startLoader((byte) 21, true, false, (byte) 0, false, null);
        sendInt(1);
        entryRequestMode = 1;
        worker.start();
    }

    /**
     * Mode 2 sends the selected entry name after the mode; this needs an entry to be selected.
     */
    private void requestSelectedEntry() {
        startLoader((byte) 21, true, false, (byte) 0, false, null);
        sendInt(2);
        entryRequestMode = 2;
        sendStatus(authList.getString(authList.getSelectedIndex()));
        worker.start();
    }

    /**
     * Depends on drafts and draftsList sharing indexes, then rebuilds the list from the store.
     */
    private void deleteSelectedDraft() {
        deleteDraft(((MailMessage) drafts.elementAt(draftsList.getSelectedIndex())).id);
        showDrafts();
    }

    // Static accessors for the shared tasks StateRefreshTask (mail send, opcode 9) and
    // ContactImportTask; each stands for the Pico member named in it.

    static void startFetch(Pico pico, byte kind, boolean flag, boolean reload, byte pageKind, boolean option) {
        pico.startLoader(kind, flag, reload, pageKind, option, null);
    }

    static List getBookmarkGroupList(Pico pico) {
        return pico.fromList;
    }

    static int getDepth(Pico pico) {
        return pico.fromIndex;
    }

    /**
     * Queues the outgoing (SMTP) settings of account i: name, address, secure flag, server, port,
     * user, password, signature, send-as-plain flag, Bcc-to-self flag, character encoding.
     */
    static void loadBookmark(Pico pico, int i) {
        EmailAccount account = (EmailAccount) pico.accounts2.elementAt(i);
        pico.sendStatusOrEmpty(account.title);
        pico.sendStatus(account.url);
        pico.setLoaderFlag(account.outgoingProtocol == 1);
        pico.sendStatus(account.outgoingHost);
        pico.sendInt(account.outgoingPort);
        pico.sendStatus(account.outgoingUser);
        pico.sendStatus(account.outgoingPassword);
        pico.sendStatus(account.signature);
        pico.setLoaderFlag(account.sendFormat == 1);
        pico.setLoaderFlag(account.bccSelf == 1);
        pico.sendStatus(account.sendEncoding);
    }

    static int getSelectionCount(Pico pico) {
        return pico.composeMode;
    }

    static void setPendingState(Pico pico, byte state) {
        pico.sendByte(state);
    }

    static void applyFlag(Pico pico, boolean flag) {
        pico.setLoaderFlag(flag);
    }

    static void applyIndex(Pico pico, int i) {
        pico.loadAccountSettings(i);
    }

    static String getSearchText(Pico pico) {
        return pico.referenceId;
    }

    static void applyText(Pico pico, String text) {
        pico.sendStatus(text);
    }

    static int getScrollPosition(Pico pico) {
        return pico.referenceType;
    }

    static void applyCount(Pico pico, int i) {
        pico.sendInt(i);
    }

    static Form getErrorForm(Pico pico) {
        return pico.nameForm;
    }

    static List getRecentList(Pico pico) {
        return pico.primaryContactList;
    }

    static List getTagList(Pico pico) {
        return pico.ccList;
    }

    /**
     * Queues the count of selected rows of a recipient list, then name and address of each, and
     * counts each as a use of that contact; a null list queues a count of 0.
     */
    static void collectSelected(Pico pico, List list) {
        if (list == null) {
            pico.sendInt(0);
            return;
        }
        boolean[] selected = new boolean[list.size()];
        pico.sendInt(list.getSelectedFlags(selected));
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                ParsedAddress address = new ParsedAddress(list.getString(i));
                pico.sendStatusOrEmpty(address.title);
                pico.sendStatusOrEmpty(address.url);
                pico.recordRecipientUse(address);
            }
        }
    }

    static List getFolderChoiceList(Pico pico) {
        return pico.bccList;
    }

    static TextBox getAddressBox(Pico pico) {
        return pico.bodyBox;
    }

    static List getMainList(Pico pico) {
        return pico.attachmentsList;
    }

    static void applyTimestamp(Pico pico, long timestamp) {
        pico.worker.setTimestamp(timestamp);
    }

    static void dispatchDialog(Pico pico, AttachmentLoader loader, String text) {
        pico.worker.dispatch(loader, text);
    }

    static void restartFetch(Pico pico) {
        pico.worker.start();
    }

    static String unescapeText(Pico pico, String text) {
        return stripParentheses(text);
    }

    static boolean checkEntry(Pico pico, ParsedAddress contact) {
        return pico.addContact(contact);
    }

    static void rebuildList(Pico pico) {
        pico.reloadContacts();
    }

    static void showErrorMessage(Pico pico, byte code, byte level, String message) {
        pico.showAlert(code, level, message);
    }
}
