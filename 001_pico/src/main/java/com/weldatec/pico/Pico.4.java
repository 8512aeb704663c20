package com.weldatec.pico;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that acts as its own listener for commands, item commands and item state, and as the
 * RecordComparator that orders the draft records in showDrafts.
 */
public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {

    public static long lastSyncTime = 0;

    private int listIndex;
    private int mainMenuLastIndex;
    private int contactsIndex;
    private int pageIndex;
    private int folderDepth = 0;
    private int accountsItemIndex;
    private int itemCount;
    private int pageIndex2 = 0;
    private int folderCount;
    private int browserIndex;
    private int bookmarkIndex;
    private int queueIndex;
    private int composeIndex2;
    private int accountIndex2 = 0;
    private int contactIndex;
    private int draftIndex;

    static Display display;
    private Displayable previousScreen;
    private List contactList;
    private List accountList3;
    private int authAction;
    private Displayable currentDisplayable;
    private Form editForm;
    private List accountsList;
    private List accountList;
    private List aboutForm = null;
    private List digitFilterList;
    private boolean multipleChoice;
    private boolean popularFlagB;
    private boolean popularFlagC;
    private List contactChoiceList;
    private Vector accounts = new Vector(); // of Account
    private Vector contactsVector = new Vector();   // of Account
    private boolean chooseDestination;
    private Vector pendingBookmarks;
    private Displayable savedReturn;
    private Vector entries;
    private Form bookmarkForm;
    private Form folderForm;
    private Displayable bookmarkReturn;
    private Displayable pageReturn;
    public static int mode = 0;
    private static int draftAccountId;
    private static Vector drafts;
    private static List draftList;
    public static boolean busy;
    public static byte[] buffer;
    private Vector historyItems = new Vector();
    private Vector feedItems = new Vector();
    private Vector cachedPages;
    private List bookmarkList;
    private List bookmarkPickList;
    private Vector feeds;
    private List detailsMenu;
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99);
    private static Command historyCommand = new Command("History", Command.SCREEN, 3);
    static final Command smsBookmarkCommand = new Command("SMS bookmark", Command.SCREEN, 99);
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    static final Command openCommand = new Command("Open", Command.SCREEN, 1);
    static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
    static final Command newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10);
    static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 10);
    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);
    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    static final Command saveCommand2 = new Command("Save", Command.SCREEN, 13);
    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private FetchWorker worker = null;
    private Bookmark linkTarget;
    private Vector currentList;
    private String listSubtitle;
    public static Settings settings;
    public static String configurationProperty = null;
    private boolean hasRecipients;

    /**
     * False when idCount is zero or ids is null. Only the first idCount slots of ids are scanned,
     * so entries past that count never match.
     */
    private static boolean containsId(int id) {
        boolean success = false;
        if (settings.selectedAccountCount > 0 && settings.selectedAccounts != null) {
            for (int i = 0; i < settings.selectedAccountCount; i++) {
                if (settings.selectedAccounts[i] == id) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }
    /**
     * The current screen must be a List, because of the cast. Entries checked on it are carried
     * into the new list through fillList, so the choices made so far survive the switch.
     */
    private void showMostPopular() {
        contactChoiceList = (List) display.getCurrent();
        // entries already checked on the current list stay checked in the new one
        Vector selected = new Vector();
        int count = contactChoiceList.size();
        if (count > 0) {
            boolean[] flags = new boolean[count];
            // getSelectedFlags returns how many entries are checked, so the copy loop is skipped
            // when none are.
            if (contactChoiceList.getSelectedFlags(flags) > 0) {
                for (int i = 0; i < count; ++i) {
                    if (flags[i]) {
                        selected.addElement(new ParsedAddress(contactChoiceList.getString(i)));
                    }
                }
            }
        }
        bookmarkPickList = new List("Most Popular", multipleChoice ? List.EXCLUSIVE : List.MULTIPLE);
        Vector accounts = new Vector();
        loadAccounts(false, new ParsedAddress(), accounts);
        fillList(bookmarkPickList, accounts, selected, popularFlagB, popularFlagC);
        bookmarkPickList.setCommandListener(this);
        bookmarkPickList.addCommand(cancelCommand);
        bookmarkPickList.addCommand(okCommand);
        display.setCurrent(bookmarkPickList);
    }
    /**
     * Offers only the digits that start at least one entry title. If no digit qualifies, the list
     * has no Select command and only Back is left.
     */
    private void showDigitIndex() {
        StringBuffer digits = new StringBuffer("0123456789");
        contactChoiceList = (List) display.getCurrent();
        digitFilterList = new List("0-9", List.IMPLICIT);
        digitFilterList.setCommandListener(this);
        digitFilterList.addCommand(backCommand);
        StringBuffer digit = new StringBuffer();
        int count = digits.length();
        for (int i = 0; i < count; ++i) {
            digit.setLength(0);
            digit.append(digits.charAt(i));
            if (matchesAnyTitle(digit.toString())) {
                digitFilterList.append(digit.toString(), null);
            }
        }
        if (digitFilterList.size() > 0) {
            digitFilterList.addCommand(selectCommand);
        }
        display.setCurrent(digitFilterList);
    }
    /**
     * Only the second argument is uppercased and trimmed. match is compared as given, so callers
     * must pass it in upper case. Digits are unaffected by this. A null string gives false.
     */
    private static boolean startsWithIgnoreCase(String match, String string) {
        boolean found = false;
        if (string != null) {
            string = string.toUpperCase().trim();
            if (string.startsWith(match)) {
                found = true;
            }
        }
        return found;
    }
    /**
     * True when either the name or the email starts with the given text.
     */
    private boolean matchesItem(String digit, ParsedAddress account) {
        boolean found = false;
        if (startsWithIgnoreCase(digit, account.title) || startsWithIgnoreCase(digit, account.url)) {
            found = true;
        }
        return found;
    }
    private boolean matchesAnyItem(String digit) {
        int count = contactChoiceList.size();
        boolean found = false;
        for (int i = 0; i < count; ++i) {
            ParsedAddress account = new ParsedAddress(contactChoiceList.getString(i));
            if (matchesItem(digit, account)) {
                found = true;
                break;
            }
        }
        return found;
    }
    private boolean matchesTitle(String digit, ParsedAddress account) {
        return startsWithIgnoreCase(digit, account.title);
    }
    /**
     * Parses each list entry into an Account and stops at the first title that matches.
     */
    private boolean matchesAnyTitle(String digit) {
        int count = contactChoiceList.size();
        boolean found = false;
        for (int i = 0; i < count; ++i) {
            ParsedAddress account = new ParsedAddress(contactChoiceList.getString(i));
            if (matchesTitle(digit, account)) {
                found = true;
                break;
            }
        }
        return found;
    }
    /**
     * Copies each picker entry's checked state back onto every contactChoiceList entry with
     * exactly the same text, so duplicates all take the same state. The checked entries are then
     * moved to the top.
     */
    private void applySelection(List text) {
        int count = text.size();
        int countAccounts = contactChoiceList.size();
        for (int i = 0; i < count; ++i) {
            boolean selected = text.isSelected(i);
            String string = text.getString(i);
            for (int j = 0; j < countAccounts; ++j) {
                String item = contactChoiceList.getString(j);
                if (item.equals(string)) {
                    contactChoiceList.setSelectedIndex(j, selected);
                }
            }
        }
        moveSelectedToTop(contactChoiceList);
    }
    /**
     * The page is pushed before loading, so entries.lastElement() is this page while it loads and
     * afterwards.
     */
    private void openPage(String url, String name, boolean root, boolean edit) {
        BookmarkList page = new BookmarkList(this, this, url, name, root, edit);
        entries.addElement(page);
        page.loadEntries(true, true);
    }

    /**
     * When add is 1, the current page stack and its return screen are saved, so Back, Save or
     * Cancel can restore them. Any other value drops them.
     */
    private void openNewPage(int add, boolean edit, String url, boolean mobile) {
        if (add == 1) {
            pendingBookmarks = entries;
            savedReturn = pageReturn;
        } else {
            pendingBookmarks = null;
            savedReturn = null;
        }
        entries = new Vector();
        // Captured before the new page opens, so Back from its last page returns here.
        pageReturn = display.getCurrent();
        openPage("Picob", url, mobile, edit);
    }
    /**
     * The form holds the title or folder name in field 0 and the URL in field 1. saveCommand2
     * reads both by these positions, so their order must not change.
     */
    private void showBookmarkForm(boolean chooseDestination, Bookmark linkTarget) {
        this.linkTarget = linkTarget;
        this.chooseDestination = chooseDestination;
        bookmarkReturn = display.getCurrent();
        String title = chooseDestination || linkTarget == null ? "New Bookmark" : "Edit Bookmark";
        String font = null;
        boolean folder = false;
        String name = null;
        if (linkTarget != null && linkTarget.name != null && linkTarget.name.length() != 0) {
            name = linkTarget.name;
        }
        // The name-only folder form is used only when an existing bookmark with separateStore is
        // edited, never when a destination is chosen.
        if (!chooseDestination && linkTarget != null && linkTarget.separateStore) {
            folder = true;
        }
        bookmarkForm = createForm(title);
        font = folder ? "Folder name" : "Title: ";
        bookmarkForm.append(createTextField(font, name, 80, 0));
        if (!folder) {
            font = linkTarget == null ? null : linkTarget.url;
            bookmarkForm.append(createTextField("URL: ", font, 1024, 0));
            bookmarkForm.addCommand(shortcutsCommand);
        }
        bookmarkForm.addCommand(cancelCommand);
        // OK when choosing a destination, Save when editing.
        if (this.chooseDestination) {
            bookmarkForm.addCommand(okCommand);
        } else {
            bookmarkForm.addCommand(saveCommand);
        }
        bookmarkForm.setCommandListener(this);
        display.setCurrent(bookmarkForm);
    }
    private void showUrlForm() {
        currentDisplayable = display.getCurrent();
        editForm = createForm("Enter URL");
        TextField urlField = createTextField("URL: ", "http://www.", 80, TextField.URL);
        editForm.append(urlField);
        editForm.addCommand(okCommand);
        editForm.addCommand(shortcutsCommand);
        editForm.addCommand(historyCommand);
        editForm.addCommand(cancelCommand);
        editForm.setCommandListener(this);
        display.setCurrent(editForm);
    }
    private void showShortcuts() {
        previousScreen = display.getCurrent();
        contactList = new List("Shortcuts", List.IMPLICIT);
        contactList.append(".com", null);
        contactList.append("www.", null);
        contactList.append("http://", null);
        contactList.append("https://", null);
        contactList.append("m.", null);
        contactList.append("wap.", null);
        contactList.append("/wap", null);
        contactList.append(".org", null);
        contactList.append(".net", null);
        contactList.addCommand(backCommand);
        contactList.addCommand(selectCommand);
        contactList.setCommandListener(this);
        display.setCurrent(contactList);
    }
    private void editFormAction(Command command) {
        String url = null;
        if (command == shortcutsCommand) {
            showShortcuts();
        } else if (command == okCommand) {
            url = ((TextField) editForm.get(0)).getString();
            // An empty URL restores the prefix and keeps the form open instead of loading
            // anything.
            if (url == null || url.length() == 0) {
                ((TextField) editForm.get(0)).setString("http://www.");
                display.setCurrent(editForm);
                return;
            }
            openUrl(url, settings.loadImages, settings.imageQuality, true);
        } else if (command == cancelCommand) {
            display.setCurrent(currentDisplayable);
        } else if (command == historyCommand) {
            loadHistory(true, false, -1);
        }
    }
    private void showLastPage() {
        display.setCurrent(((BookmarkList) entries.lastElement()).list);
    }

    /**
     * Every command acts on the page at the top of the entries stack.
     */
    private void bookmarkListAction(Command command) {
        BookmarkList page = (BookmarkList) entries.lastElement();
        Bookmark bookmark;
        if (command == backCommand) {
            // Back pops one page. When the stack empties, the saved stack is restored and
            // pageReturn steps back to savedReturn, so the next level back still works.
            entries.removeElement(page);
            if (entries.size() > 0) {
                showLastPage();
            } else {
                if (pendingBookmarks != null) {
                    entries = pendingBookmarks;
                }
                display.setCurrent(pageReturn);
                pageReturn = savedReturn;
            }
        } else {
            int index = page.list.getSelectedIndex();
            // With nothing selected, bookmark stays null, and each command that needs one checks
            // for that.
            if (index == -1) {
                bookmark = null;
            } else {
                bookmark = (Bookmark) page.entries.elementAt(index);
            }
            // the select key opens folders and, outside the root list, follows links
            if (command == List.SELECT_COMMAND && settings.touchscreen == false && bookmark != null) {
                if (bookmark.separateStore) {
                    command = openCommand;
                } else if (page.isRoot == false) {
                    command = gotoCommand;
                }
            }
            // Goto on a folder becomes Open. Open on a plain link becomes Goto outside the root
            // list. In the root list, Open on a link falls through to the "Select a folder"
            // message.
            if (bookmark != null) {
                if (bookmark.separateStore && command == gotoCommand) {
                    command = openCommand;
                } else if (bookmark.separateStore == false && command == openCommand && page.isRoot == false) {
                    command = gotoCommand;
                }
            }

            // A null bookmark gives a null url and takes the "URL is empty" path.
            if (command == gotoCommand) {
                String url = bookmark == null ? null : bookmark.url;
                if (url == null || url.length() == 0) {
                    showMessage((byte) 121, (byte) 3, "URL is empty");
                } else {
                    openUrl(url, settings.loadImages, settings.imageQuality, true);
                }
            } else {
                if (command == newFolderCommand) {
                    folderForm = createForm("New folder");
                    folderForm.append(createTextField("Name", null, 32, 0));
                    folderForm.addCommand(cancelCommand);
                    folderForm.addCommand(saveCommand);
                    folderForm.setCommandListener(this);
                    display.setCurrent(folderForm);
                    return;
                }

                if (command == openCommand) {
                    if (bookmark != null && bookmark.separateStore) {
                        openPage(bookmark.name, null, page.isRoot, page.canEdit);
                    } else {
                        showMessage((byte) -84, (byte) 3, "Select a folder to open");
                    }
                } else if (command == newBookmarkCommand) {
                    showBookmarkForm(false, null);
                } else if (command == saveCommand2) {
                    page.saveEntry(-1, null, ((TextField) bookmarkForm.get(0)).getString(), ((TextField) bookmarkForm.get(1)).getString(), false, null);
                    if (pendingBookmarks != null) {
                        entries = pendingBookmarks;
                        pageReturn = savedReturn;
                    }
                    display.setCurrent(bookmarkReturn);
                } else if (command == deleteCommand) {
                    if (bookmark == null) {
                        display.setCurrent(page.list);
                        return;
                    }
                    // Kept in linkTarget before any confirmation, so applyBookmarkEdit deletes
                    // this entry once the delete goes ahead.
                    linkTarget = bookmark;
                    if (settings.confirmDelete == false) {
                        applyBookmarkEdit();
                    } else {
                        String title = bookmark.name;
                        // Falls back to the URL in the prompt when the bookmark has no name.
                        if (title == null || title.length() == 0) {
                            title = bookmark.url;
                        }
                        if (bookmark.separateStore == false) {
                            showConfirmDialog((byte) 4, fillPlaceholder("Are you sure you want to delete the bookmark: '%1'?", title));
                        } else {
                            showConfirmDialog((byte) 4, fillPlaceholder("Are you sure you want to delete the folder '%1' and all the bookmarks and subfolders it contains?", title));
                        }
                    }
                } else if (command == editCommand) {
                    if (bookmark == null) {
                        display.setCurrent(page.list);
                        return;
                    }
                    showBookmarkForm(false, bookmark);
                } else if (command == cancelCommand) {
                    if (pendingBookmarks != null) {
                        entries = pendingBookmarks;
                    }
                    display.setCurrent(pageReturn);
                } else if (command == smsBookmarkCommand) {
                    if (bookmark == null) {
                        return;
                    }
                    // Builds "name, url". The comma goes in only when both parts are present: name
                    // "A" and URL "B" give "A, B", and a URL alone gives just "B".
                    StringBuffer buffer = new StringBuffer();
                    if (bookmark.name != null && bookmark.name.length() != 0) {
                        buffer.append(bookmark.name);
                    }
                    if (bookmark.url != null && bookmark.url.length() != 0) {
                        if (bookmark.name != null && bookmark.name.length() != 0) {
                            buffer.append(", ");
                        }
                        buffer.append(bookmark.url);
                    }
                    showSmsForm(null, null, null, buffer.toString());
                }
            }
        }
    }
    /**
     * The store is opened without being created, so a missing store, or any failure, leaves an
     * empty list. A record that fails to parse is skipped. Edit, Delete and Send are offered only
     * when at least one draft loaded.
     */
    private void showDrafts() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        drafts = new Vector();
        try {
            store = RecordStore.openRecordStore("Picod", false);
            byte[] buffer;

            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                buffer = store.getRecord(recordId);
                try {
                    drafts.addElement(new MailMessage(recordId, buffer));
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including failures inside the loop.
            closeRecordStore(enumeration, store);
        }
        draftList = new List("Drafts", List.IMPLICIT);
        // draftList rows are appended in the same order as drafts, so a list index is also a
        // drafts index. The handlers below rely on this.
        for (int i = 0; i < drafts.size(); ++i) {
            MailMessage draft = (MailMessage) drafts.elementAt(i);
            draftList.append(draft.displaySubject, null);
        }
        draftList.setCommandListener(this);
        draftList.addCommand(newDraftCommand);
        if (drafts.size() > 0) {
            draftList.addCommand(editCommand);
            draftList.addCommand(deleteCommand);
            draftList.addCommand(sendCommand);
        }
        draftList.addCommand(backCommand);
        display.setCurrent(draftList);
    }

    private void draftListAction(Command command) {
        if (command == List.SELECT_COMMAND && settings.touchscreen == false) {
            command = editCommand;
        }
        if (command == backCommand) {
            display.setCurrent(accountList);
        } else {
            int selectedIndex;
            if (command == newDraftCommand) {
                openCompose(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
                showComposeScreen();
            } else if ((command == editCommand || command == sendCommand || command == deleteCommand) && (selectedIndex = draftList.getSelectedIndex()) != -1) {
                MailMessage draft = (MailMessage) drafts.elementAt(selectedIndex);
                if (command == deleteCommand) {
                    if (settings.confirmDelete) {
                        showConfirmDialog((byte) 5, fillPlaceholder("Are you sure you want to delete the draft: '%1'?", draftList.getString(selectedIndex)));
                    } else {
                        deleteSelectedDraft();
                    }
                } else {
                    // Editing or sending needs at least one account to pick from.
                    if (accounts == null || accounts.size() == 0) {
                        showMessage((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                        return;
                    }
                    // pick the account the draft was written with, else the first one
                    ParsedAddress account2 = new ParsedAddress(draft.contentType);
                    int i;
                    for (i = 0; i < accounts.size(); ++i) {
                        ParsedAddress account3 = (ParsedAddress) accounts.elementAt(i);
                        if (account3.url == null || account3.url.length() == 0) {
                            continue;
                        }
                        // A draft with no stored email never matches, so it falls back to account
                        // 0 below.
                        if (account2.url == null || account2.url.length() == 0) {
                            continue;
                        }
                        if (account3.url.equals(account2.url)) {
                            break;
                        }
                    }
                    // The loop ran out without a match.
                    if (i == accounts.size()) {
                        i = 0;
                    }
                    openCompose(0, i, draft.fromAddresses, draft.toAddresses, draft.ccAddresses, draft.subject, draft.body, draft.attachments, null, -1, false, false, true);
                    // Remembers which draft record is open in the composer.
                    draftAccountId = draft.id;
                    if (command == editCommand) {
                        showComposeScreen();
                    } else if (command == sendCommand) {
                        sendSelectedDraft();
                    }
                }
            }
        }
    }
    /**
     * Sends the message that openCompose has just built from a draft, without showing the editor,
     * as Send on the Preview form does.
     */
    private void sendSelectedDraft() {
        new Thread(new StateRefreshTask(this)).start();
    }
    /**
     * Open and delete failures are ignored. The finally block still closes the store after the
     * early return.
     */
    private static void deleteDraftRecord(int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picod", false);
            store.deleteRecord(recordId);
        } catch (RecordStoreException e) {
            return;
        } finally {
            closeRecordStore(null, store);
        }
    }
    /**
     * The list, store name and flag are set before the thread starts, so the task sees them. The
     * progress screen is shown first, and the import runs off the UI thread.
     */
    private void importContacts(boolean hasRecipients) {
        currentList = contactsVector;
        listSubtitle = "Picoc";
        showProgress("Importing contacts...");
        this.hasRecipients = hasRecipients;
        new Thread(new ContactImportTask(this)).start();
    }
    /**
     * Reloads the top page so the deleted entry disappears from its list.
     */
    private void applyBookmarkEdit() {
        BookmarkList page = (BookmarkList) entries.lastElement();
        page.deleteEntry(linkTarget);
        page.loadEntries(true, true);
    }

    /**
     * The request code is written before the worker starts, and authAction is set before start, so
     * both are in place when it runs.
     */
    private void startFirstSync() {
        openEditor((byte) 21, true, false, (byte) 0, false);
        sendInt(1);
        authAction = 1;
        worker.start();
    }

    /**
     * Code 2 is followed by the selected entry's text. A selection is required, since index -1
     * would fail in getString.
     */
    private void startSecondSync() {
        openEditor((byte) 21, true, false, (byte) 0, false);
        sendInt(2);
        authAction = 2;
        sendText(accountList3.getString(accountList3.getSelectedIndex()));
        worker.start();
    }

    /**
     * Uses the drafts/draftList index match, then rebuilds the list from the store.
     */
    private void deleteSelectedDraft() {
        deleteDraftRecord(((MailMessage) drafts.elementAt(draftList.getSelectedIndex())).id);
        showDrafts();
    }
    /**
     * The in-memory entry is removed in finally even if the store delete fails. aboutForm's
     * selection must not change between the two reads. Removing the last account also clears the
     * stored id list, saves the settings and reloads the accounts.
     */
    private void deleteSelectedAccount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(listSubtitle, false);
            store.deleteRecord(((ParsedAddress) currentList.elementAt(aboutForm.getSelectedIndex())).id);
        } catch (RecordStoreException ignored) {
        } finally {
            closeRecordStore(null, store);
            currentList.removeElementAt(aboutForm.getSelectedIndex());
        }
        rebuildAccountList();
        if (currentList.size() > 0) {
            display.setCurrent(aboutForm);
        } else {
            if (currentList == contactsVector) {
                display.setCurrent(accountsList);
            } else {
                settings.selectedAccounts = null;
                settings.selectedAccountCount = 0;
                saveSettings();
                accounts.removeAllElements();
                loadAccounts(true, this, accounts);
                display.setCurrent(accountList);
            }
        }
    }
    /**
     * cachedPages is in the same order as bookmarkList, so one index serves both. The entry is
     * dropped from memory even when the store delete fails. An empty list returns to the menu that
     * owns it.
     */
    private void deleteSelectedRecordStore() {
        int index = bookmarkList.getSelectedIndex();
        int recordId = ((SavedPage) cachedPages.elementAt(index)).recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(currentStoreName(), false);
            store.deleteRecord(recordId);
        } catch (Exception ignored) {
        } finally {
            closeRecordStore(null, store);
        }
        cachedPages.removeElementAt(index);
        if (cachedPages.size() == 0) {
            if (cachedPages == historyItems) {
                display.setCurrent(accountsList);
            } else {
                display.setCurrent(accountList);
            }
        } else {
            showLinkSets(bookmarkList.getTitle());
        }
    }
    /**
     * Drops the whole store, then replaces whichever vector is current with an empty one so memory
     * matches the store.
     */
    private void deleteAllRecordStore() {
        try {
            RecordStore.deleteRecordStore(currentStoreName());
        } catch (Exception ignored) {
        }
        if (cachedPages == feedItems) {
            feedItems = new Vector();
            display.setCurrent(accountList);
        } else {
            historyItems = new Vector();
            display.setCurrent(accountsList);
        }
    }
    private static void deleteHistoryStore() {
        try {
            RecordStore.deleteRecordStore("Picoh");
        } catch (Exception ignored) {
        }
    }

    private void clearHistory() {
        deleteHistoryStore();
        display.setCurrent(accountsList);
    }

    /**
     * Case-insensitive: the whole given text must match the start of a shortcut title, so "ab"
     * matches "ABC" but "abcd" does not. The first match wins. A null title or null feeds gives
     * null.
     */
    private Shortcut findByPrefix(String title) {
        Shortcut result = null;
        if (title != null && feeds != null) {
            Shortcut shortcut;
            for (Enumeration enumeration = feeds.elements(); enumeration.hasMoreElements();) {
                shortcut = (Shortcut) enumeration.nextElement();
                if (shortcut == null) {
                    continue;
                }
                if (title.regionMatches(true, 0, shortcut.shortcut, 0, title.length())) {
                    result = shortcut;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * The shortcut is removed from feeds in finally, even when the record delete fails, and the
     * list is redrawn either way.
     */
    private void deleteSelectedFeed() {
        String text = detailsMenu.getString(detailsMenu.getSelectedIndex());
        Shortcut shortcut = findByPrefix(text);
        if (shortcut != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picoy", false);
                store.deleteRecord(shortcut.recordId);
            } catch (RecordStoreException ignored) {
            } finally {
                closeRecordStore(null, store);
                feeds.removeElement(shortcut);
            }
        }
        showTypingShortcuts();
    }
}
