package com.weldatec.pico;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.weldatec.files.AttachmentLoader;

/**
 * The application's MIDlet. It handles screen commands, item commands and item state changes, and
 * also serves as a RecordComparator.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {

    private Displayable previousScreen;
    public static long startTime = 0L;
    public static long endTime = 0L;
    private int inboxIndex;
    private int accountsIndex;
    private int browseIndex;
    private int accountIndex;
    private int addAccountIndex;
    private int idxSearch;
    private int draftsIndex2;
    private int idxSavedMsgs;
    private int bookmarksItem;
    private int cacheItem;
    private int historyItem;
    private int accountOptionIndex;
    private int alternateAccountIndex;
    private int contactCount;
    private int messageCount;
    static Display display;
    private List mainMenuScreen;
    private List attachmentList;
    private List attachmentListBackup;
    private List addFeedList;
    private List accountsScreen;
    private List accountList;
    private int actionType;
    private List accountSelectionList;
    private Form mainForm;
    private Vector history;
    private List mainList;
    private List accountList2;
    private List browseList;
    private List bookmarksList;
    private List accountList3 = null;
    private List accountChooserList;
    private List composeScreen2;
    private List alphabetList;
    private boolean busy2;
    private List fromList;
    private List ccList;
    private List bccList;
    private List primaryContactList;
    private Displayable currentScreen2;
    private TextBox bodyBox;
    private Form nameForm;
    private Displayable errorScreen;
    private Displayable composeScreen;
    private List previousList;
    private String attachmentName;
    private byte[] pendingData;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private Form attachmentForm = null;
    private List composeList;
    private Form popularContactsForm = null;
    private Form recentContactsForm = null;
    private List filteredContactsForm = null;
    private byte alertType;
    private Displayable alertScreen;
    public static int requestCount = 0;
    private static boolean multipleSelected;
    private static int draftRecordId;
    private Form phoneForm;
    private Displayable confirmScreen;
    private Form messageForm;
    public static TextBox searchBox = null;
    public static boolean debugMode;
    private List contactListOne;
    private List contactListTwo;
    private Form contactListThree;
    private int contactListMode = -1;
    private Command pendingCommand = null;
    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
    private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);
    private List sharedScreenOne;
    private List sharedScreenTwo;
    static final Command shareCommand = new Command("Share", Command.SCREEN, 100);
    protected static Form currentForm = null;
    private static Command sortCommand;
    private static Command cmdAttach;
    private static Command deleteAttachmentCommand;
    private static Command cmdCancelAttach;
    static final Command okCommand;
    static final Command okCommand2;
    private static Command nextCommand;
    static final Command backCommand;
    private static Command selectCommand;
    static final Command backCommand2;
    private static Command addCommand;
    private static Command alphabetCommand;
    private static Command advancedCommand;
    private FetchWorker worker = null;
    private Object accountSettings;
    private Vector currentItems;
    private String activeTitle;
    private Command lastCommand;
    public static Settings settings;
    public static String appName;
    public static String appVersion;
    public static String appUrl;
    public static Font baseFont;
    private static Item passwordItem;
    public static AttachmentLoader attachmentPicker;
    private boolean hasSelectedContacts;
    private List feedList;
    private List errorForm;

    private void handleContactCommand(Command command, Displayable displayable) {
        if (command == alphabetCommand) {
            // Offer only the letters that at least one contact starts with
            StringBuffer buffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            // The current screen must be a ListScreen, or the cast throws. It is kept as the
            // screen the letter list came from.
            previousList = (List) display.getCurrent();
            alphabetList = new List("A-Z", List.IMPLICIT);
            alphabetList.setCommandListener(this);
            alphabetList.addCommand(backCommand2);
            StringBuffer letter = new StringBuffer();
            int length = buffer.length();
            for (int i = 0; i < length; i++) {
                // A single buffer is reused for each one-letter prefix.
                letter.setLength(0);
                letter.append(buffer.charAt(i));
                if (hasMatchingRecipient(letter.toString())) {
                    alphabetList.append(letter.toString(), null);
                }
            }
            // Select is offered only when at least one letter matched. Otherwise the list is empty
            // and has only Back.
            if (alphabetList.size() > 0) {
                alphabetList.addCommand(selectCommand);
            }
            display.setCurrent(alphabetList);
            return;
        }
        if (command == mostPopularCommand) {
            showPopularContacts();
            return;
        }
        if (command == mostRecentCommand) {
            showRecentContacts();
            return;
        }
        if (command == backCommand) {
            // On the SMS form, Back asks for confirmation instead of leaving straight away.
            if (currentScreen2 == messageForm) {
                confirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
                return;
            }
            restoreSelection((List) displayable);
            display.setCurrent(composeScreen);
            return;
        }
        if (command == okCommand2) {
            if (currentScreen2 == messageForm) {
                StringBuffer buffer = new StringBuffer();
                // A false result means some selected contacts were left out. The message form is
                // still updated, but the alert reporting the omission replaces it, and alert -92
                // leads back to messageForm.
                boolean allAdded = appendSelected(null, primaryContactList, buffer);
                if (buffer.length() == 0) {
                    showAlert((byte) -111, (byte) 3,
                            "Select at least one contact to send to. If you currently have no contacts, select 'New Contact' to create a contact.");
                } else {
                    int size;
                    // A form holding only its first item gets the recipients appended. An empty
                    // form gets no "To" line.
                    if ((size = messageForm.size()) == 1) {
                        messageForm.append(new StringItem("To: ", buffer.toString()));
                    } else if (size >= 2) {
                        int i;
                        // The search starts at 1 because item 0 is the text field that the
                        // attachment handler sets. The first item labelled "To" gets the new
                        // recipients.
                        for (i = 1; i < size; i++) {
                            Item item;
                            StringItem toItem;
                            String label;
                            if ((item = messageForm.get(i)) != null && item instanceof StringItem
                                    && (label = (toItem = (StringItem) item).getLabel()) != null
                                    && label.startsWith("To")) {
                                toItem.setText(buffer.toString());
                                break;
                            }
                        }
                        // No "To" item was found, so one is inserted.
                        if (i == size) {
                            // Put the recipients after the image, if the form shows one
                            int position;
                            if (messageForm.get(1) instanceof ImageItem) {
                                position = 2;
                            } else {
                                position = 1;
                            }
                            messageForm.insert(position, new StringItem("To: ", buffer.toString()));
                        }
                    }
                    if (allAdded) {
                        showMainScreen();
                        return;
                    }
                    showAlert((byte) -92, (byte) 2,
                            "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                }
            } else {
                if (currentScreen2 != phoneForm) {
                    display.setCurrent(composeScreen);
                    return;
                }
                // The phone number comes from the highlighted entry's text, parsed by Contact.
                // With no selection or no number, alert -87 leads back to phoneForm.
                boolean found = false;
                int selectedIndex;
                String string;
                ParsedAddress contact;
                if ((selectedIndex = primaryContactList.getSelectedIndex()) != -1
                        && (string = primaryContactList.getString(selectedIndex)) != null && string.length() != 0
                        && (contact = new ParsedAddress(string)).extra != null && contact.extra.length() != 0) {
                    TextField field;
                    (field = (TextField) phoneForm.get(0)).setString(contact.extra);
                    found = true;
                }
                if (!found) {
                    showAlert((byte) -87, (byte) 3, "This contact has no phone number");
                    return;
                }
                display.setCurrent(phoneForm);
            }
        } else if (command == addCommand) {
            // Prepares the item list for adding a contact: contacts as items, no account settings,
            // and addCommand as the command that opened it.
            currentItems = contacts;
            activeTitle = "Picoc";
            accountSettings = null;
            lastCommand = addCommand;
            showAccountForm(displayable, displayable);
        }
    }

    // Leaves an alert; where to go depends on which alert was shown
    private void handleAlertCommand(Command command) {
        // Cases that break without choosing a screen leave the display as it is. This happens in
        // -96, -95, -94, -93 and -76 when no branch matches. Only the default case falls back to
        // alertScreen.
        switch (alertType) {
            case -128:
                display.setCurrent(accountsScreen);
                return;
            case -127:
            case -120:
            case -112:
            case -105:
            case -104:
            case -103:
            case 117:
            case 119:
            case 122:
                showTopPage();
                return;
            case -126:
            case 123:
                display.setCurrent(composeList);
                return;
            case -125:
                accountSelectionList.delete(accountSelectionList.getSelectedIndex());
                if (accountSelectionList.size() > 0) {
                    display.setCurrent(accountSelectionList);
                    return;
                }
                display.setCurrent(composeList);
                return;
            case -124:
            case -122:
                display.setCurrent(accountSelectionList);
                return;
            case -123:
                display.setCurrent(composeList);
                return;
            case -121:
            case -113:
            case 116:
                display.setCurrent(alertScreen);
                return;
            case -119:
                display.setCurrent(currentList());
                return;
            case -117:
            case -116:
            case -115:
            case 110:
            case 112:
            case 113:
                display.setCurrent(composeScreen);
                return;
            case -114:
            case -88:
                display.setCurrent(accountList3);
                return;
            case -111:
                display.setCurrent(alertScreen);
                return;
            case -106:
            case -99:
                showMainScreen();
                return;
            case -102:
            case 101:
                display.setCurrent(accountList2);
                return;
            case -101:
                display.setCurrent(browseList);
                return;
            case -98:
                display.setCurrent(contactListTwo);
                return;
            case -97:
                display.setCurrent(contactListThree);
                return;
            case -96:
                // Mode 1 removes the entry from the first list. Modes 3 and 5 remove it from the
                // second list and, once that is empty, also from the first. Each empty list steps
                // back one screen, ending at composeList.
                if (contactListMode == 1) {
                    contactListOne.delete(contactListOne.getSelectedIndex());
                    if (contactListOne.size() == 0) {
                        display.setCurrent(composeList);
                        return;
                    }
                    display.setCurrent(contactListOne);
                    return;
                }
                if (contactListMode != 3 && contactListMode != 5) {
                    break;
                }
                contactListTwo.delete(contactListTwo.getSelectedIndex());
                if (contactListTwo.size() == 0) {
                    contactListOne.delete(contactListOne.getSelectedIndex());
                    if (contactListOne.size() == 0) {
                        display.setCurrent(composeList);
                        return;
                    }
                    display.setCurrent(contactListOne);
                    return;
                }
                display.setCurrent(contactListTwo);
                return;
            case -95:
                if (contactListMode == 2) {
                    display.setCurrent(composeList);
                    return;
                }
                if (contactListMode == 4) {
                    contactListOne.delete(contactListOne.getSelectedIndex());
                    if (contactListOne.size() == 0) {
                        display.setCurrent(composeList);
                        return;
                    }
                    display.setCurrent(contactListOne);
                    return;
                }
                break;
            case -94:
                if (contactListMode == 1) {
                    display.setCurrent(contactListOne);
                    return;
                }
                if (contactListMode == 3) {
                    display.setCurrent(contactListTwo);
                    return;
                }
                if (contactListMode == 5) {
                    display.setCurrent(contactListThree);
                    return;
                }
                break;
            case -93:
                if (contactListMode == 2) {
                    display.setCurrent(composeList);
                    return;
                }
                if (contactListMode == 4) {
                    display.setCurrent(contactListOne);
                    return;
                }
                break;
            case -92:
                display.setCurrent(messageForm);
                return;
            case -91:
                display.setCurrent(alertScreen);
                return;
            case -90:
                {
                    // history must not be empty here. Vector.lastElement throws
                    // NoSuchElementException on an empty vector.
                    PageState entry = (PageState) history.lastElement();
                    display.setCurrent(entry.form);
                    return;
                }
            case -89:
                // With contacts selected, this repeats the user's command: add when there are no
                // contacts, otherwise select.
                if (hasSelectedContacts) {
                    if (contacts.size() == 0) {
                        commandAction(addCommand, accountList3);
                        return;
                    }
                    commandAction(selectCommand, mainList);
                    return;
                }
                showItemList();
                display.setCurrent(accountList3);
                return;
            case -87:
                display.setCurrent(phoneForm);
                return;
            case -86:
                display.setCurrent(browseList);
                return;
            case -84:
                display.setCurrent(alertScreen);
                return;
            case -83:
                display.setCurrent(sharedScreenTwo);
                return;
            case -82:
                display.setCurrent(sharedScreenOne);
                return;
            case -81:
                display.setCurrent(sharedScreenTwo);
                return;
            case -80:
                display.setCurrent(errorScreen);
                return;
            case -79:
                display.setCurrent(confirmScreen);
                return;
            case -78:
                if (bookmarksList.getSelectedIndex() == accountOptionIndex) {
                    display.setCurrent(bookmarksList);
                    return;
                }
                display.setCurrent(feedList);
                return;
            case -77:
                display.setCurrent(errorForm);
                return;
            case -76:
                // Back picks a screen from the addFeedList selection: 0 goes to
                // popularContactsForm, 1 to 3 go to filteredContactsForm. Any other index, or a
                // form that is still null, goes to bookmarksList.
                if (command == backCommand2) {
                    Displayable displayable = null;
                    switch (addFeedList.getSelectedIndex()) {
                        case 0:
                            displayable = popularContactsForm;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            displayable = filteredContactsForm;
                            break;
                        default:
                            break;
                    }
                    if (displayable == null) {
                        displayable = bookmarksList;
                    }
                    display.setCurrent(displayable);
                    return;
                }
                if (command == sortCommand) {
                    // The feed list is rebuilt, its last entry is selected, and it is handled as
                    // if the user picked it.
                    showFeedList(false);
                    feedList.setSelectedIndex(feedList.size() - 1, true);
                    commandAction(selectCommand, feedList);
                    return;
                }
                break;
            case -75:
                display.setCurrent(mainMenuScreen);
                return;
            case -74:
                {
                    int selectedIndex;
                    if ((selectedIndex = addFeedList.getSelectedIndex()) != 1 && selectedIndex != 2
                            && selectedIndex != 3) {
                        display.setCurrent(bookmarksList);
                        return;
                    }
                    display.setCurrent(filteredContactsForm);
                    return;
                }
            case -73:
                switch (addFeedList.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(popularContactsForm);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(filteredContactsForm);
                        break;
                    default:
                        break;
                }
                return;
            case -72:
                display.setCurrent(recentContactsForm);
                return;
            case -71:
                display.setCurrent(popularContactsForm);
                return;
            case -70:
                if (addFeedList.getSelectedIndex() == 1) {
                    display.setCurrent(recentContactsForm);
                    return;
                }
                display.setCurrent(addFeedList);
                return;
            case -65:
                display.setCurrent(errorForm);
                return;
            case -64:
                display.setCurrent(bookmarksList);
                return;
            case 1:
                showItemOrForm(passwordItem, attachmentForm);
                return;
            case 3:
            case 114:
                showMessageList(-1, null, 3, null, false);
                return;
            case 100:
                display.setCurrent(mainForm);
                return;
            case 102:
                display.setCurrent(composeScreen2);
                return;
            case 103:
                fetchMessages((String) null);
                return;
            case 104:
                resetAccount();
                return;
            case 105:
                commandAction(advancedCommand, attachmentForm);
                return;
            case 106:
                display.setCurrent(alertScreen);
                return;
            case 111:
                {
                    // The return screen depends on which main menu entry led here. An existing
                    // history entry's screen comes first where one is used.
                    PageState entry = topPage();
                    if (mainList.getSelectedIndex() == accountsIndex) {
                        if (entry == null) {
                            if (browseList.getSelectedIndex() == bookmarksItem) {
                                showTopView();
                                return;
                            }
                            display.setCurrent(mainList);
                            return;
                        }
                        display.setCurrent(entry.form);
                        return;
                    }
                    if (mainList.getSelectedIndex() == accountIndex) {
                        display.setCurrent(accountList3);
                        return;
                    }
                    if (mainList.getSelectedIndex() == browseIndex) {
                        if (entry != null) {
                            display.setCurrent(entry.form);
                            return;
                        }
                        if (bookmarksList.getSelectedIndex() != accountOptionIndex
                                && bookmarksList.getSelectedIndex() != alternateAccountIndex || errorForm == null) {
                            display.setCurrent(mainList);
                            return;
                        }
                        display.setCurrent(errorForm);
                        return;
                    }
                    if (mainList.getSelectedIndex() != inboxIndex) {
                        display.setCurrent(mainList);
                        return;
                    }
                    if (accountList2.getSelectedIndex() != addAccountIndex
                            && accountList2.getSelectedIndex() != draftsIndex2) {
                        // Messages are reloaded only when there is no pending attachment or no
                        // history entry to go back to.
                        if (pendingData == null && attachmentName == null || entry == null) {
                            resetHistory();
                            display.setCurrent(currentList());
                            return;
                        }
                        display.setCurrent(entry.form);
                        return;
                    }
                    display.setCurrent(accountList2);
                    return;
                }
            case 118:
                display.setCurrent(accountChooserList);
                return;
            case 120:
                display.setCurrent(attachmentForm);
                return;
            case 121:
                showTopView();
                return;
            case 124:
                display.setCurrent(accountsScreen);
                return;
            case 125:
            case 126:
                // 125 and 126 share this path, but only 125 removes the account entry. When
                // accountList empties, the owning entry in accountsScreen goes too. When that
                // empties, composeList is shown.
                if (alertType == 125) {
                    accountList.delete(accountList.getSelectedIndex());
                }
                if (accountList.size() > 0) {
                    display.setCurrent(accountList);
                    return;
                }
                accountsScreen.delete(accountsScreen.getSelectedIndex());
                if (accountsScreen.size() > 0) {
                    display.setCurrent(accountsScreen);
                    return;
                }
                display.setCurrent(composeList);
                return;
            case 127:
                // Only actionType 2 removes the highlighted entry from accountsScreen before
                // leaving.
                if (actionType == 2) {
                    accountsScreen.delete(accountsScreen.getSelectedIndex());
                    if (accountsScreen.size() > 0) {
                        display.setCurrent(accountsScreen);
                        return;
                    }
                    display.setCurrent(composeList);
                    return;
                }
                display.setCurrent(composeList);
                return;
            default:
                display.setCurrent(alertScreen);
                break;
        }
    }

    private void handleAccountCommand(Command command) {
        if (command == backCommand2) {
            display.setCurrent(accountList2);
            return;
        }
        if (command == nextCommand) {
            int selectedCount;
            // An empty selection raises alert 118, which leads back to accountChooserList.
            if ((selectedCount = countSelected(accountChooserList)) == 0) {
                showAlert((byte) 118, (byte) 3, "No accounts selected");
                return;
            }
            // Remember the indexes of the chosen accounts
            settings.selectedAccountCount = countSelected(accountChooserList);
            if (settings.selectedAccountCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                int count = 0;
                // The count bound keeps the loop from writing past the array if more items turn
                // out to be selected than were counted.
                for (int i = 0; i < accountChooserList.size() && count < settings.selectedAccountCount; i++) {
                    if (accountChooserList.isSelected(i)) {
                        settings.selectedAccounts[count++] = i;
                    }
                }
                // On a mismatch both are cleared, so the count and the array always agree.
                if (count != settings.selectedAccountCount) {
                    settings.selectedAccounts = null;
                    settings.selectedAccountCount = 0;
                }
            }
            // Any running worker is stopped before a new one is created for this send.
            stopWorker();
            pendingCommand = null;
            startLoader((byte) 3, true, false, (byte) 0, false, null);
            sendInt(selectedCount);
            if (selectedCount > 1) {
                multipleSelected = true;
            } else {
                multipleSelected = false;
            }
            // Chooser entries are taken to be in the same order as accounts2, index for index.
            for (int i = 0; i < accounts2.size(); i++) {
                if (accountChooserList.isSelected(i)) {
                    loadAccountSettings(i);
                    sendInt(-1);
                    sendStatus("");
                }
            }
            // The worker starts only after every selected account has been passed to
            // selectAccount.
            worker.start();
        }
    }

    /**
     * Copies only the names, with no images, into a separate list that serves as the undo copy for
     * the attachment screen.
     */
    private void backupAttachments() {
        if (attachmentList == null) {
            attachmentListBackup = null;
            return;
        }
        attachmentListBackup = new List(attachmentList.getTitle(), List.IMPLICIT);
        int size = attachmentList.size();
        for (int i = 0; i < size; i++) {
            attachmentListBackup.append(attachmentList.getString(i), null);
        }
    }

    /**
     * Refills the same list object rather than replacing it, so screens holding it see the
     * restored names. attachmentList must be non-null here. Without a backup it is set to null
     * after being emptied.
     */
    private void restoreAttachments() {
        attachmentList.deleteAll();
        if (attachmentListBackup == null) {
            attachmentList = null;
            return;
        }
        int size = attachmentListBackup.size();
        for (int i = 0; i < size; i++) {
            attachmentList.append(attachmentListBackup.getString(i), null);
        }
    }

    private void showAttachments() {
        if (attachmentPicker == null) {
            showAlert((byte) -121, (byte) 1,
                    "This phone does not allow access to the filesystem Attachment of local files is disabled");
            return;
        }
        // An empty list on the message form opens the file picker directly, without taking a
        // backup.
        if (attachmentList.size() == 0 && currentScreen2 == messageForm) {
            attachmentPicker.show(this, display, attachmentList, false, null, null,
                    settings.touchscreen, settings.confirmDelete);
            return;
        }
        // Names are backed up before the list is shown, so Back can restore them.
        backupAttachments();
        display.setCurrent(attachmentList);
    }

    private void handleAttachmentCommand(Command command) {
        if (command == okCommand2) {
            if (currentScreen2 != messageForm) {
                display.setCurrent(composeScreen);
                return;
            }
            StringBuffer buffer = new StringBuffer();
            int size = attachmentList.size();
            for (int i = 0; i < size; i++) {
                // One name per line. For example, "a.jpg" and "b.txt" give "a.jpg\nb.txt\n".
                buffer.append(new StringBuffer().append(attachmentList.getString(i)).append("\n").toString());
            }
            boolean empty = buffer.toString() == null || buffer.toString().length() == 0;
            int formSize = messageForm.size();
            Item item = null;
            boolean hasAttachmentItem = false;
            String label;
            // Only the last form item is checked, so the Attachments item must always stay at the
            // end of messageForm.
            if (formSize > 0 && (item = messageForm.get(formSize - 1)) != null && item instanceof StringItem
                    && (label = item.getLabel()) != null && label.startsWith("Attachments")) {
                hasAttachmentItem = true;
            }
            if (hasAttachmentItem) {
                if (empty) {
                    messageForm.delete(formSize - 1);
                } else {
                    StringItem attachmentItem;
                    (attachmentItem = (StringItem) item).setText(buffer.toString());
                }
            } else if (!empty) {
                messageForm.append(new StringItem("Attachments: ", buffer.toString()));
            }
            // debugMode records whether cmdCancelAttach is on messageForm. It is flipped together
            // with the command so the command is never added twice or removed when absent.
            if (empty) {
                if (debugMode) {
                    messageForm.removeCommand(cmdCancelAttach);
                    debugMode = false;
                }
                showMainScreen();
                return;
            }
            if (!debugMode) {
                messageForm.addCommand(cmdCancelAttach);
                debugMode = true;
            }
            // Text kept in searchBox is copied into the form's first field once, then dropped.
            if (searchBox != null) {
                ((TextField) messageForm.get(0)).setString(searchBox.getString());
                searchBox = null;
            }
            display.setCurrent(messageForm);
        } else {
            if (command == deleteAttachmentCommand) {
                int selectedIndex;
                if ((selectedIndex = attachmentList.getSelectedIndex()) != -1) {
                    attachmentList.delete(selectedIndex);
                }
                display.setCurrent(attachmentList);
                return;
            }
            if (command == backCommand) {
                // Back undoes edits made since the list was opened by putting the backed-up names
                // back.
                restoreAttachments();
                if (currentScreen2 == messageForm) {
                    showMainScreen();
                    return;
                }
                display.setCurrent(composeScreen);
                return;
            }
            if (command == cmdAttach) {
                attachmentPicker.show(this, display, attachmentList, false, null, null,
                        settings.touchscreen, settings.confirmDelete);
            }
        }
    }

    /**
     * Returns null for any index outside accounts2, including -1 when nothing is selected.
     */
    private String getAccountName(int index) {
        if (index >= 0 && index < accounts2.size()) {
            return ((ParsedAddress) accounts2.elementAt(index)).title;
        }
        return null;
    }

    // Writes the selected entries, padded with empty strings up to the selection count
    private void writeSelection(DataOutputStream stream, List list) throws IOException {
        // The count goes out first. Readers take it as the number of strings that follow, and the
        // padding keeps that true. For example, a count of 2 with one entry written adds one "".
        int selectedCount = countSelected(list);
        stream.writeInt(selectedCount);
        int size = list.size();
        int written = 0;
        for (int i = 0; i < size; i++) {
            if (list.isSelected(i)) {
                stream.writeUTF(list.getString(i));
                written++;
            }
        }
        for (; written < selectedCount; written++) {
            stream.writeUTF("");
        }
    }

    /**
     * Serializes the draft and keeps it in a single record of the "Picod" store. Field order:
     * account name, the To, Cc and Bcc selections, subject, body, attachment count and names, then
     * optional data. Readers must use the same order. Returns false only when building the bytes
     * fails.
     */
    private boolean saveDraft() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        boolean success = true;
        try {
            String account;
            // Uses the highlighted sender when any is selected, otherwise the first account. An
            // empty string is stored when neither gives a name.
            if (countSelected(fromList) > 0) {
                account = getAccountName(fromList.getSelectedIndex());
            } else {
                account = getAccountName(0);
            }
            if (account == null || account.length() == 0) {
                account = "";
            }
            out.writeUTF(account);
            writeSelection(out, primaryContactList);
            writeSelection(out, ccList);
            writeSelection(out, bccList);
            if (isSubjectEmpty()) {
                out.writeUTF("");
            } else {
                out.writeUTF(((TextField) nameForm.get(0)).getString());
            }
            if (isTextEmpty(bodyBox)) {
                out.writeUTF("");
            } else {
                out.writeUTF(bodyBox.getString());
            }
            if (attachmentList != null && attachmentList.size() != 0) {
                out.writeInt(attachmentList.size());
                for (int i = 0; i < attachmentList.size(); i++) {
                    out.writeUTF(attachmentList.getString(i));
                }
            } else {
                out.writeInt(0);
            }
            // The name, length and bytes are written only when pendingData is set, so a reader can
            // only find this block by checking for bytes left after the attachment names. With no
            // data and no attachments the record ends with the int 0.
            if (pendingData != null) {
                if (attachmentName == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(attachmentName);
                }
                out.writeInt(pendingData.length);
                out.write(pendingData, 0, pendingData.length);
            }
            out.flush();
        } catch (IOException ex) {
            success = false;
        }
        if (success) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picod", true);
                byte[] data = stream.toByteArray();
                // -1 means no draft record exists yet. Later saves overwrite the same record
                // rather than adding new ones.
                if (draftRecordId == -1) {
                    draftRecordId = store.addRecord(data, 0, data.length);
                } else {
                    try {
                        store.setRecord(draftRecordId, data, 0, data.length);
                    } catch (InvalidRecordIDException ex) {
                        draftRecordId = store.addRecord(data, 0, data.length);
                    }
                }
            } catch (RecordStoreException ex) {
                return success;
            } finally {
                // The store is closed on every path, including after a store error.
                closeQuietly(null, store);
            }
        }
        return success;
    }

    /**
     * Returns to the submenu of the highlighted main menu entry, or to the main menu itself.
     */
    private void showSelectedMenu() {
        if (mainList.getSelectedIndex() == inboxIndex) {
            display.setCurrent(accountList2);
            return;
        }
        if (mainList.getSelectedIndex() == accountsIndex) {
            display.setCurrent(browseList);
            return;
        }
        display.setCurrent(mainList);
    }
}
