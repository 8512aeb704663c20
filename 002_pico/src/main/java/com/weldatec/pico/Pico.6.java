package com.weldatec.pico;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.weldatec.storage.CookieStore;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.transport.HttpTransport;

/**
 * The core Java ME Pico client MIDlet, managing all the UI/UX interaction
 *
 */
public class Pico extends MIDlet implements PicoListener, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {
    private boolean pendingRefresh;
    private Vector pendingMessages;
    private Displayable previousScreen;
    private Vector messageItems;
    private Form settingsForm;
    private Form aboutForm;
    public static long bytesReceived = 0L;
    public static long bytesSent = 0L;
    private int inboxIndex;
    private int accountsIndex;
    private int mainContactsIndex;
    private int mainSettingsIndex;
    private int mainHelpIndex;
    private int mainExitIndex;
    private int mainFeedsIndex;
    private int mainHistoryIndex;
    private int mainAccountsIndex;
    private int mainAboutIndex;
    private int messagesInboxIndex;
    private int messagesOutboxIndex;
    private int accountsItem;
    private int messagesDraftsIndex;
    private int idxSearch;
    private int messagesSearchIndex;
    private int messagesRefreshIndex;
    private int messagesDeleteIndex;
    private int messagesSettingsIndex;
    private int messagesBackIndex;
    static Display display;
    private List accountMenu;
    private List inboxMenu;
    private List attachmentMenu;
    private Vector history;
    private List mainList;
    private List accountList2;
    private List browseList;
    private List accountList3 = null;
    private List ccList;
    private List bccList;
    private List primaryContactList;
    private Displayable lastScreen;
    private TextBox bodyBox;
    private Form nameForm;
    private Form imageForm;
    private Displayable composeReturnScreen;
    private Displayable composeScreen;
    private String attachmentName;
    private byte[] pendingData;
    private Displayable backScreen;
    private Displayable nextScreen;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private Form advancedForm = null;
    private Form incomingForm = null;
    private Form outgoingForm = null;
    private Form editForm = null;
    private Form browserSettingsForm = null;
    private Form emailConfigForm = null;
    /**
     * Selects which question handleConfirmCommand is answering.
     */
    private byte confirmType;
    private Displayable confirmReturnScreen;
    public static int requestCount = 0;
    private static boolean askBeforeSending;
    private static List pendingList;
    private Displayable messageReturnScreen;
    private Form messageForm;
    public static TextBox searchBox = null;
    public static boolean debugEnabled;
    public static boolean isOnline;
    private Vector deletedAccounts = new Vector();
    private Vector deletedFolders = new Vector();
    private Vector activeLinks;
    private List currentList;
    private List contactListOne;
    private List contactListTwo;
    private Form contactListThree;
    private static Command sharedImageCommand = new Command("Shared image", 1, 2);
    static final Command shareCommand = new Command("Share", 1, 100);
    protected static Form currentForm = null;
    static final Command okCommand;
    private static Command primaryCommand;
    private static Command secondaryCommand;
    static final Command okCommand2;
    static final Command backCommand;
    private static Command cmdOk;
    static final Command backCommand2;
    static final Command openCommand;
    private static Command addCommand;
    static final Command refreshCommand2;
    static final Command cmdSave;
    static final Command homeCommand;
    static final Command deleteCommand2;
    static final Command cancelCommand;
    static final Command archiveCommand;
    private static Command closeCommand;
    private static Command advancedCommand;
    private static Command applyCommand;
    private static Command cancelAdvancedCommand;
    private Object accountSettings;
    private ChoiceGroup securityChoice;
    private TextField folderField;
    private Vector currentItems;
    private String activeTitle;
    private Command lastCommand;
    public static Settings settings;
    private EmailAccount currentAccount;
    public static String userAgent;
    public static String platform;
    public static String locale;
    public static String phoneNumber;
    public static String deviceId;
    public static String serverUrl;
    public static CookieStore cryptoEngine;
    public static ProxyRelay connection;
    public static HttpTransport emailSender;
    private List feedScreen;
    private Vector articles;
    private List historyList;
    private Vector typingShortcuts;
    private List shortcutList;
    private List feedList;
    private Vector feeds = new Vector();

    private void deleteSelectedRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(activeTitle, false);
            store.deleteRecord(((ParsedAddress) currentItems.elementAt(accountList3.getSelectedIndex())).id);
        } catch (RecordStoreException e) {
            // ignored, the entry is removed from the list anyway
        } finally {
            closeQuietly(null, store);
            // This runs in finally, so the entry leaves the list even when the store delete
            // failed. The selection is read a second time, so it must not change between the two
            // reads.
            currentItems.removeElementAt(accountList3.getSelectedIndex());
        }
        showItemList();
        // The record list stays visible while it still has entries. An empty contact list returns
        // to the main menu, and an empty account list is handled below.
        if (currentItems.size() > 0) {
            display.setCurrent(accountList3);
            return;
        }
        if (currentItems == contacts) {
            display.setCurrent(mainList);
            return;
        }
        // The last account was deleted
        settings.selectedAccounts = null;
        settings.selectedAccountCount = 0;
        saveSettings2();
        // Once no accounts remain, the stored account selection is cleared and saved. The vector is
        // emptied before reloading so the reload does not add to old entries.
        accounts2.removeAllElements();
        loadItems(true, this, accounts2);
        display.setCurrent(accountList2);
    }

    private void deleteSelectedEntry() {
        // The index and record id are read before the store is touched, so a failed delete does
        // not affect which entry is removed from the list.
        int selectedIndex = currentList.getSelectedIndex();
        int recordId = ((SavedPage) activeLinks.elementAt(selectedIndex)).recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(getItemStoreName(), false);
            store.deleteRecord(recordId);
        } catch (Exception e) {
            // ignored
        } finally {
            closeQuietly(null, store);
        }
        // This always runs, because every exception above is swallowed.
        activeLinks.removeElementAt(selectedIndex);
        // When the last entry is gone, the list is not shown empty; the owning menu is shown
        // instead.
        if (activeLinks.size() == 0) {
            if (activeLinks == deletedAccounts) {
                display.setCurrent(browseList);
                return;
            }
            display.setCurrent(accountList2);
            return;
        }
        // The list is rebuilt under its current title.
        showLinkList(currentList.getTitle());
    }

    private void deleteAllEntries() {
        try {
            // The whole store is dropped. Failures are ignored, including the case where the store
            // does not exist.
            RecordStore.deleteRecordStore(getItemStoreName());
        } catch (Exception e) {
            // ignored
        }
        // This must be checked before either field is replaced, because it compares vector
        // identity.
        if (activeLinks == deletedFolders) {
            deletedFolders = new Vector();
            display.setCurrent(accountList2);
            return;
        }
        deletedAccounts = new Vector();
        display.setCurrent(browseList);
    }

    private static void deleteCacheStore() {
        try {
            // A missing store throws and is ignored, so clearing an empty cache has no effect.
            RecordStore.deleteRecordStore("Picoh");
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void clearCache() {
        deleteCacheStore();
        display.setCurrent(browseList);
    }

    private void deleteSelectedFeed() {
        // The feed is found by its displayed title. When none matches, nothing is deleted but the
        // list is still redrawn.
        Shortcut feed = findShortcut(shortcutList.getString(shortcutList.getSelectedIndex()));
        if (feed != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picoy", false);
                store.deleteRecord(feed.recordId);
            } catch (RecordStoreException e) {
                // ignored, the feed is removed from the list anyway
            } finally {
                closeQuietly(null, store);
                // This is in finally, so the feed leaves memory even when the record delete
                // failed.
                typingShortcuts.removeElement(feed);
            }
        }
        showShortcutList();
    }

    private void removeSharedImage() {
        pendingData = null;
        attachmentName = null;
        // The command is removed from both compose screens, because either one may be the current
        // one.
        nameForm.removeCommand(sharedImageCommand);
        bodyBox.removeCommand(sharedImageCommand);
        display.setCurrent(composeReturnScreen);
    }

    private void deleteSelectedFeedItem() {
        IconEntry feedItem = getSelectedFeed();
        // With no selection, only the list is redrawn.
        if (feedItem != null) {
            int recordId = feedItem.flags;
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picoe", false);
                store.deleteRecord(recordId);
            } catch (Exception e) {
                // ignored
            } finally {
                closeQuietly(null, store);
            }
            feeds.removeElement(feedItem);
        }
        showFeedList(true);
    }

    /**
     * Handles the answer to a confirmation, depending on which question was asked.
     */
    private void handleConfirmCommand(Command command) {
        // confirmType picks which question is being answered. Commands other than yes or no, and
        // unknown types, fall out of the switch and do nothing.
        switch (confirmType) {
            case 1:
                if (command == secondaryCommand) {
                    display.setCurrent(composeScreen);
                    return;
                }
                if (command == primaryCommand) {
                    // Saying yes to the first question does not leave; it asks the save-draft
                    // question (type 6) next.
                    confirm((byte) 6, "Would you like to save this draft message?");
                }
                break;
            case 2:
                if (command == secondaryCommand) {
                    display.setCurrent(accountList3);
                    return;
                }
                if (command == primaryCommand) {
                    deleteSelectedRecord();
                    return;
                }
                break;
            case 3:
                if (command == secondaryCommand) {
                    showMessageList(-1, null, 3, null, false);
                    return;
                }
                if (command == primaryCommand) {
                    askBeforeSending = false;
                    // askBeforeSending is cleared first, so the resent send command goes through
                    // without asking again.
                    commandAction(closeCommand, currentList());
                    return;
                }
                break;
            case 4:
                if (command == secondaryCommand) {
                    showTopView();
                    return;
                }
                if (command == primaryCommand) {
                    showSelectedBookmark();
                    return;
                }
                break;
            case 5:
                if (command == secondaryCommand) {
                    display.setCurrent(pendingList);
                    return;
                }
                if (command == primaryCommand) {
                    deleteSelectedDraft();
                    return;
                }
                break;
            case 6:
                // Both yes and no go on to the navigation below; the draft is saved only on yes.
                if (command == primaryCommand) {
                    saveDraft();
                }
                // Where to go depends on which menu entries are still selected. Compose or reply
                // from messages returns to the message list or the last page, the browser returns
                // to its history, and anything else goes to the main menu.
                if (mainList.getSelectedIndex() == inboxIndex
                        && (accountList2.getSelectedIndex() == accountsItem
                        || accountList2.getSelectedIndex() == idxSearch)) {
                    if (isLastPageOfType((byte) 4)) {
                        showTopPage();
                        return;
                    }
                    display.setCurrent(currentList());
                    return;
                }
                if (mainList.getSelectedIndex() == accountsIndex && history != null && history.size() > 0) {
                    showTopPage();
                    return;
                }
                showSelectedMenu();
                return;
            case 7:
                if (command == primaryCommand) {
                    finishDraftSave();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(composeScreen);
                    return;
                }
                break;
            case 8:
                if (command == primaryCommand) {
                    deleteSelectedEntry();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(currentList);
                    return;
                }
                break;
            case 9:
                if (command == primaryCommand) {
                    deleteAllEntries();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(currentList);
                    return;
                }
                break;
            case 10:
                // In this question "no" adds the selected contact as a recipient, and "yes" leaves
                // without adding.
                if (command == secondaryCommand) {
                    openToList();
                    return;
                }
                if (command == primaryCommand) {
                    if (lastScreen == messageForm) {
                        display.setCurrent(messageReturnScreen);
                        return;
                    }
                    display.setCurrent(composeScreen);
                    return;
                }
                break;
            case 11:
                if (command == secondaryCommand) {
                    display.setCurrent(messageForm);
                    return;
                }
                // Any command other than no runs the action, not only yes.
                startMediaCapture();
                return;
            case 12:
                if (command == primaryCommand) {
                    handleMessageOperation(deleteCommand2);
                    return;
                }
                if (command == secondaryCommand) {
                    // This needs a non-empty pageHistory; lastElement throws on an empty Vector.
                    PageState page = (PageState) history.lastElement();
                    display.setCurrent(page.form);
                    return;
                }
                break;
            case 13:
                if (command == primaryCommand) {
                    importContacts(true);
                    return;
                }
                if (command == secondaryCommand) {
                    // Declining the overwrite restarts the add-contact flow on the record list.
                    commandAction(addCommand, accountList3);
                    return;
                }
                break;
            case 14:
                if (command == primaryCommand) {
                    requestAllEntries();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(attachmentMenu);
                    return;
                }
                break;
            case 15:
                if (command == primaryCommand) {
                    requestSelectedEntry();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(confirmReturnScreen);
                    return;
                }
                break;
            case 16:
                if (command == primaryCommand) {
                    syncAll();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(accountMenu);
                    return;
                }
                break;
            case 17:
                if (command == primaryCommand) {
                    syncAccount();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(inboxMenu);
                    return;
                }
                break;
            case 18:
                if (command == primaryCommand) {
                    syncFolder();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(inboxMenu);
                    return;
                }
                break;
            case 19:
                if (command == primaryCommand) {
                    loadMostPopular();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(contactListOne);
                    return;
                }
                break;
            case 20:
                if (command == primaryCommand) {
                    loadInbox();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(contactListOne);
                    return;
                }
                break;
            case 21:
                if (command == primaryCommand) {
                    loadMostRecent();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(contactListTwo);
                    return;
                }
                break;
            case 22:
                if (command == primaryCommand) {
                    loadFolder();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(contactListTwo);
                    return;
                }
                break;
            case 23:
                if (command == primaryCommand) {
                    loadFolderFiltered();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(contactListThree);
                    return;
                }
                break;
            case 24:
                if (command == primaryCommand) {
                    resetImageAttachment();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(messageForm);
                    return;
                }
                break;
            case 25:
                if (command == primaryCommand) {
                    clearCache();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(feedScreen);
                    return;
                }
                break;
            case 26:
                if (command == primaryCommand) {
                    int selectedIndex = historyList.getSelectedIndex();
                    // getSelectedIndex returns -1 when nothing is selected, and then nothing is
                    // deleted.
                    if (selectedIndex >= 0) {
                        showBookmarks((HistoryEntry) articles.elementAt(selectedIndex), selectedIndex, true);
                    }
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(historyList);
                    return;
                }
                break;
            case 27:
                if (command == primaryCommand) {
                    deleteSelectedFeed();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(shortcutList);
                    return;
                }
                break;
            case 28:
                if (command == primaryCommand) {
                    removeSharedImage();
                    return;
                }
                // Anything other than yes returns to the image form.
                display.setCurrent(imageForm);
                return;
            case 29:
                if (command == primaryCommand) {
                    deleteSelectedFeedItem();
                    return;
                }
                if (command == secondaryCommand) {
                    display.setCurrent(feedList);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the commands of the contact and email account edit forms.
     */
    private void handleEditCommand(Command command) {
        if (command == backCommand) {
            // Cancel goes back to the screen that opened the edit when one is set. Otherwise an
            // empty list is skipped in favour of its menu.
            if (backScreen != null) {
                display.setCurrent(backScreen);
                return;
            }
            if (currentItems.size() == 0) {
                if (currentItems == contacts) {
                    display.setCurrent(mainList);
                    return;
                }
                display.setCurrent(accountList2);
                return;
            }
            display.setCurrent(accountList3);
            return;
        }
        if (command == cmdOk) {
            if (currentItems == accounts2) {
                EmailAccount account = (EmailAccount) accountSettings;
                // A form with one field holds only the address. This is the first step of adding
                // an account, before any server settings exist.
                if (editForm.size() == 1) {
                    // Only the email address was entered, offer to look up the server settings
                    String address = ((TextField) editForm.get(0)).getString();
                    int atIndex;
                    String domain = address != null && address.length() != 0
                            && (atIndex = address.indexOf('@')) != -1 ? address.substring(atIndex + 1) : null;
                    if (domain == null || domain.length() == 0) {
                        showAlert((byte) 120, (byte) 3,
                                "Email address was incomplete. Please retry adding an email account using your full email address, like 'joe@example.com'");
                        return;
                    }
                    emailConfigForm = createForm("Email Configuration");
                    emailConfigForm.addCommand(primaryCommand);
                    emailConfigForm.addCommand(secondaryCommand);
                    emailConfigForm.addCommand(backCommand);
                    emailConfigForm.append(new StringBuffer("Allow Pico to find suggested email server settings for: ")
                            .append(domain).append("?").toString());
                    emailConfigForm.setCommandListener(this);
                    display.setCurrent(emailConfigForm);
                } else {
                    if (advancedForm != null) {
                        ((ParsedAddress) account).title = ((TextField) advancedForm.get(0)).getString();
                        account.signature = ((TextField) advancedForm.get(1)).getString();
                        account.sendFormat = (byte) ((ChoiceGroup) advancedForm.get(2)).getSelectedIndex();
                        account.sendEncoding = ((TextField) advancedForm.get(3)).getString();
                        account.messagesPerDisplay = Integer.parseInt(((TextField) advancedForm.get(4)).getString());
                        boolean[] flags = new boolean[3];
                        ((ChoiceGroup) advancedForm.get(5)).getSelectedFlags(flags);
                        // Bit 1 is From, 2 is Subject and 4 is Date, so showing From and Date
                        // stores 5. These bits are decoded in the same order when the form is
                        // built.
                        account.headerFlags = (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0) | (flags[2] ? 4 : 0);
                        account.previewLength = Integer.parseInt(((TextField) advancedForm.get(6)).getString());
                        ((ChoiceGroup) advancedForm.get(7)).getSelectedFlags(flags);
                        account.bccSelf = (byte) (flags[0] ? 1 : 0);
                        account.spamFilter = (byte) (flags[1] ? 1 : 0);
                    }
                    if (outgoingForm != null) {
                        account.outgoingProtocol = (byte) ((ChoiceGroup) outgoingForm.get(0)).getSelectedIndex();
                        account.outgoingHost = ((TextField) outgoingForm.get(1)).getString();
                        try {
                            account.outgoingPort = Integer.parseInt(((TextField) outgoingForm.get(2)).getString());
                        } catch (NumberFormatException e) {
                            // A port that does not parse becomes 0. That counts as missing in the
                            // checks below and picks the "port" wording of the alert.
                            account.outgoingPort = 0;
                        }
                        account.outgoingUser = ((TextField) outgoingForm.get(3)).getString();
                        account.outgoingPassword = ((TextField) outgoingForm.get(4)).getString();
                    }
                    if (incomingForm != null) {
                        account.incomingProtocol = (byte) ((ChoiceGroup) incomingForm.get(0)).getSelectedIndex();
                        account.incomingUser = ((TextField) incomingForm.get(1)).getString();
                        account.incomingHost = ((TextField) incomingForm.get(2)).getString();
                        try {
                            account.incomingPort = Integer.parseInt(((TextField) incomingForm.get(3)).getString());
                        } catch (NumberFormatException e) {
                            account.incomingPort = 0;
                        }
                        account.imapStartFolder = folderField.getString();
                        account.folderView = (byte) securityChoice.getSelectedIndex();
                    }
                    ((ParsedAddress) account).url = ((TextField) editForm.get(0)).getString();
                    account.password = ((TextField) editForm.get(1)).getString();
                    // The account is kept here whether or not the settings are complete.
                    // saveAccount is called directly only when both incoming and outgoing are set.
                    currentAccount = account;
                    boolean hasIncoming = account.incomingHost != null && account.incomingHost.length() != 0
                            && account.incomingPort > 0;
                    boolean hasOutgoing = account.outgoingHost != null && account.outgoingHost.length() != 0
                            && account.outgoingPort > 0;
                    if (hasIncoming || hasOutgoing) {
                        if (hasIncoming) {
                            if (hasOutgoing) {
                                resetAccount();
                                return;
                            }
                            // The server text is present here only when the port is the part that
                            // is missing. A nonzero port therefore means the server name was left
                            // empty.
                            if (account.outgoingPort == 0) {
                                showAlert((byte) 104, (byte) 2,
                                        "Missing Outgoing port (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            } else {
                                showAlert((byte) 104, (byte) 2,
                                        "Missing Outgoing server (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            }
                        } else if (account.incomingPort == 0) {
                            showAlert((byte) 104, (byte) 2,
                                    "Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        } else {
                            showAlert((byte) 104, (byte) 2,
                                    "Missing Incoming server (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        }
                    } else {
                        showAlert((byte) 105, (byte) 3,
                                "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if you need assistance with these settings.");
                    }
                }
            } else {
                ParsedAddress contact;
                // Editing changes the selected record in place. A new contact is added to contacts
                // only after saveRecord.
                if (lastCommand == addCommand) {
                    contact = new ParsedAddress();
                } else {
                    contact = (ParsedAddress) accountSettings;
                }
                contact.title = ((TextField) editForm.get(0)).getString();
                contact.url = ((TextField) editForm.get(1)).getString();
                contact.extra = ((TextField) editForm.get(2)).getString();
                // A contact needs an email address or a phone number; a name alone is refused.
                if ((contact.url == null || contact.url.length() == 0)
                        && (contact.extra == null || contact.extra.length() == 0)) {
                    showAlert((byte) -91, (byte) 3,
                            "You must specify at least an email address or phone number for each contact");
                    return;
                }
                saveItem(contact);
                if (lastCommand == addCommand) {
                    contacts.addElement(contact);
                }
                showItemList();
                if (nextScreen == null) {
                    display.setCurrent(accountList3);
                    return;
                }
                // The contact was added while picking recipients, so select it there
                String displayName = contact.format();
                int index = -1;
                if (primaryContactList != null) {
                    // The new name is appended to every recipient list that exists, so they stay
                    // in step with the contacts. The index comes from the last list appended,
                    // which assumes all lists have the same length.
                    index = primaryContactList.append(displayName, null);
                }
                if (ccList != null) {
                    index = ccList.append(displayName, null);
                }
                if (bccList != null) {
                    index = bccList.append(displayName, null);
                }
                if (nextScreen == primaryContactList) {
                    primaryContactList.setSelectedIndex(index, true);
                    openToList();
                    return;
                }
                if (nextScreen == ccList) {
                    ccList.setSelectedIndex(index, true);
                    openCcList();
                    return;
                }
                if (nextScreen == bccList) {
                    bccList.setSelectedIndex(index, true);
                    openBccList();
                }
            }
            return;
        }
        if (command == advancedCommand) {
            EmailAccount account = (EmailAccount) accountSettings;
            // A value of -1 is replaced by 0, the first choice, before the settings forms are
            // built.
            if (account.incomingProtocol == -1) {
                account.incomingProtocol = 0;
            }
            if (account.outgoingProtocol == -1) {
                account.outgoingProtocol = 0;
            }
            advancedForm = createForm("Advanced Settings");
            advancedForm.setCommandListener(this);
            advancedForm.addCommand(applyCommand);
            advancedForm.addCommand(cancelAdvancedCommand);
            advancedForm.addCommand(okCommand2);
            advancedForm.addCommand(backCommand);
            advancedForm.append(createTextField("Display name: ", ((ParsedAddress) account).title, 128, 0));
            advancedForm.append(createTextField("Signature: ", account.signature, 512, 0));
            // Type 1 is an exclusive choice, so exactly one format is selected. Type 2 below
            // allows several.
            ChoiceGroup formatChoice = new ChoiceGroup("Send email as: ", 1, new String[]{"HTML", "Plain text"}, null);
            formatChoice.setSelectedIndex(account.sendFormat, true);
            advancedForm.append(formatChoice);
            advancedForm.append(createTextField("Send email character encoding: ", account.sendEncoding, 16, 0));
            // Constraint 2 is TextField.NUMERIC, and a size of 4 allows up to 9999 messages.
            advancedForm.append(createTextField("Messages per display: ",
                    new StringBuffer().append(account.messagesPerDisplay).toString(), 4, 2));
            ChoiceGroup headerChoice = new ChoiceGroup("Display message headers: ", 2,
                    new String[]{"From", "Subject", "Date"}, null);
            headerChoice.setSelectedIndex(0, (account.headerFlags & 1) == 1);
            headerChoice.setSelectedIndex(1, (account.headerFlags & 2) == 2);
            headerChoice.setSelectedIndex(2, (account.headerFlags & 4) == 4);
            advancedForm.append(headerChoice);
            // NUMERIC with 3 characters allows up to 999 preview characters.
            advancedForm.append(createTextField("Number of preview characters of message body: ",
                    new StringBuffer().append(account.previewLength).toString(), 3, 2));
            ChoiceGroup miscChoice = new ChoiceGroup("Misc: ", 2, new String[]{"Bcc to self", "Enable spam filter"}, null);
            miscChoice.setSelectedIndex(0, account.bccSelf == 1);
            miscChoice.setSelectedIndex(1, account.spamFilter == 1);
            advancedForm.append(miscChoice);
            display.setCurrent(advancedForm);
        }
    }

    /**
     * Shows the page limit field only while page caching is selected.
     */
    private void updateBrowserSettingsForm() {
        // The page limit field exists only at index 2 while item 0 of the caching choice is
        // selected. It is added when caching is turned on and removed when it is off.
        if (((ChoiceGroup) browserSettingsForm.get(1)).isSelected(0)) {
            // NUMERIC with 2 characters limits the cache to at most 99 pages.
            browserSettingsForm.append(createTextField("Max number of web pages to keep in memory: ",
                    new StringBuffer().append(settings.maxSavedPages).toString(), 2, 2));
            return;
        }
        // The size check keeps delete from failing when the field was never added.
        if (browserSettingsForm.size() > 2) {
            browserSettingsForm.delete(2);
        }
    }
}
