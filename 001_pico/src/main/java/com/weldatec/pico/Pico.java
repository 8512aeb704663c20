package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.storage.CookieStore;
import com.weldatec.transport.HttpTransport;

/**
 * The MIDlet itself. It also listens for its own commands, item commands and item state changes,
 * and acts as the RecordComparator that orders saved records in loadSavedItems.
 */
public class Pico extends MIDlet implements Host, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {
    // menu item indices
    private int accountIndex;

    private int linkSetsIndex;

    private int composeIndex;

    private int listIndex;

    private int mainMenuLastIndex;

    private int contactsIndex;

    private int pageIndex;

    private int folderDepth;

    private int accountsItemIndex;

    private int aboutIndex;

    private int itemCount;

    private int pageIndex2;

    private int folderCount;

    private int browserIndex;

    private int bookmarkIndex;

    private int queueIndex;

    private int composeIndex2;

    private int accountIndex2;

    private int contactIndex;

    private int draftIndex;

    private int attachmentIndex;

    private int retryCount;

    private int cmdSlot;

    static Display display;

    private List attachmentList;

    private List folderList;

    private Displayable previousScreen;

    private List contactList;

    private List accountList2;

    private List folderList2;

    private Form cookieDetailForm;

    private int cookieAction;

    private List accountList3;

    private Form authDetailsForm;

    private int authAction;

    private MediaPlayerForm composeForm2;

    private String editTitle;

    private String baseUrl2;

    private Form confirmForm;

    private Form mainForm;

    private Form connectForm;

    private Form resetConfirmForm;

    private Displayable currentDisplayable;

    private Form editForm;

    private Vector screenStack;

    private List mainList;

    private List accountList;

    private List accountsList;

    private List aboutForm = null;

    private List accountSelectList;

    private List composeForm;

    private List azFilterList;

    private List azResultList;

    private List digitFilterList;

    private List digitResultList;

    private boolean multipleChoice;

    private boolean popularFlagB;

    private boolean popularFlagC;

    private String searchText;

    private int scrollPosition;

    private int pendingReplyCount;

    private int depth;

    private Vector historyVector;

    private List bookmarkEditList;

    private boolean optionsChanged;

    private List ccList;

    private List bccList;

    private List bccList2;

    private TextBox addressBox;

    private Form errorForm;

    private Form sendResultForm;

    private Displayable returnScreen;

    private List contactChoiceList;

    private Displayable previousScreen2;

    private Displayable nextScreen;

    private Displayable pausedScreen = null;

    private Vector accounts = new Vector();

    private Vector contactsVector = new Vector();

    private boolean chooseDestination;

    private Vector pendingBookmarks;

    private Displayable savedReturn;

    private Vector entries;

    private Form bookmarkForm;

    private Form folderForm;

    private Displayable bookmarkReturn;

    private Displayable pageReturn;

    // forms
    private Form helpForm = null;

    private Form advancedForm = null;

    private Form cookieForm = null;

    private Form imageForm = null;

    private Form basicAuthForm = null;

    private Form settingsForm = null;

    private Form advancedSettingsForm = null;

    private Form smsForm = null;

    private Form cacheForm = null;

    private Form contactsEditForm = null;

    private Form fontSizeForm = null;

    private Form contactForm = null;

    private Form alertForm;

    private byte alertType;

    private Displayable defaultDisplayable;

    private Form linkEditForm;

    private byte dialogState;

    private Displayable composeScreen;


    private static boolean confirmPending;

    private static boolean hasMoreMessages;

    private static int draftAccountId;

    // Next form id: each new Section takes one, and the Submit binding carries it as text
    static int requestCount = 0;

    private static Vector drafts;

    private static List draftList;

    private static Command pendingCommand;

    private Form phoneForm;

    private Displayable composeReturnScreen;

    static Form progressForm;

    private Form composeForm3;

    private StringItem recipientsSummary = null;

    private String messageText;

    private int priority;

    private Form priorityForm;

    private Form composeForm4;

    public static boolean busy;

    public static boolean isOnline;

    public static byte[] buffer;


    private Vector historyItems = new Vector();

    private Vector feedItems = new Vector();

    private Vector cachedPages;

    private List bookmarkList;

    private DataInputStream contentStream = null;

    private Form findForm;

    private String lastSearchText = null;

    private List messageMenu;

    private List attachmentChoiceList;

    private Form attachForm;

    private int composeState = -1;

    private Form linkOptionsForm;

    private ChoiceGroup groupingChoice;

    private List historyList;

    private Vector historyEntries;

    private List historyFormList;


    private Form detailsForm;

    private Command pendingCommand2 = null;

    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);

    private List bookmarkPickList;

    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);

    private Vector feeds;

    private Form newShortcutForm;

    private List detailsMenu;

    // commands
    private static Command expandCommand = new Command("Expand shortcuts", Command.SCREEN, 100);

    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99);

    private static Command newShortcutCommand = new Command("New shortcut", Command.SCREEN, 99);

    private static Command pasteCommand = new Command("Paste", Command.SCREEN, 1);

    private static Command historyCommand = new Command("History", Command.SCREEN, 3);

    private static Command deliveryOptionsCommand = new Command("Delivery options", Command.SCREEN, 12);

    private static Command linkSetsCommand = new Command("Link sets", Command.SCREEN, 99);

    private static Command priorityCommand = new Command("Priority", Command.SCREEN, 10);

    private static Command cmdImport = new Command("Import", Command.SCREEN, 99);

    private static Command sendToCommand = new Command("Send to", Command.SCREEN, 2);

    private static Command findCommand = new Command("Find", Command.SCREEN, 101);

    private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);

    private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);

    private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);

    private static Command formDataCommand = new Command("Form data", Command.SCREEN, 99);

    private static Command smsUrlCommand = new Command("SMS URL", Command.SCREEN, 99);

    static final Command smsBookmarkCommand = new Command("SMS bookmark", Command.SCREEN, 99);

    private static Command enterUrlCommand = new Command("Enter URL", Command.SCREEN, 99);

    private static Command fontSizeCommand = new Command("Font size", Command.SCREEN, 99);

    private static Command saveMsgCommand = new Command("Save msg", Command.SCREEN, 99);

    private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);

    private static Command savedPagesCommand = new Command("Saved pages", Command.SCREEN, 99);

    private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);

    private static Command reloadCommand = new Command("Reload", Command.SCREEN, 100);

    private static Command topCommand = new Command("Top", Command.SCREEN, 3);

    private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);

    private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);

    private static Command fromCommand = new Command("From", Command.SCREEN, 2);

    private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);

    private static Command toCommand = new Command("To", Command.SCREEN, 2);

    private static Command contactsCommand = new Command("Contacts", Command.SCREEN, 2);

    private static Command subjectCommand = new Command("Subject", Command.SCREEN, 2);

    private static Command cmdSendSms = new Command("Send SMS", Command.SCREEN, 9);

    private static Command smsImageCommand = new Command("SMS image", Command.SCREEN, 5);

    private static Command msgBodyCommand = new Command("Msg body", Command.SCREEN, 2);

    private static Command attachmentsCommand = new Command("Attachments", Command.SCREEN, 2);

    private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);

    private static Command removeCommand = new Command("Remove", Command.SCREEN, 2);

    private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);

    private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 2);

    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);

    private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 1);

    private static Command searchCommand = new Command("Search", Command.SCREEN, 2);

    private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);

    private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);

    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);

    private static Command basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2);

    private static Command smsCommand = new Command("SMS", Command.SCREEN, 3);

    private static Command myInfoCommand = new Command("My info", Command.SCREEN, 4);

    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);

    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);

    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);

    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);

    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);

    private static Command noCommand = new Command("No", Command.SCREEN, 2);

    static final Command okCommand = new Command("Ok", Command.OK, 1);

    private static Command okAltCommand = new Command("Ok", Command.OK, 2);

    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);

    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);

    private static Command saveExitCommand = new Command("Save & exit", Command.SCREEN, 3);

    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);

    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);

    static final Command backCommand = new Command("Back", Command.BACK, 98);

    static final Command openCommand = new Command("Open", Command.SCREEN, 1);

    private static Command cmdAdd;

    private static Command cmdNewAccount = new Command("New Account", Command.SCREEN, 10);

    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);

    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);

    private static Command selectAllCommand = new Command("Select all", Command.SCREEN, 11);

    private static Command unselectAllCommand = new Command("Unselect all", Command.SCREEN, 12);

    private static Command azCommand = new Command("A-Z", Command.SCREEN, 13);

    private static Command digitsCommand = new Command("0-9", Command.SCREEN, 13);

    static final Command editCommand = new Command("Edit", Command.SCREEN, 11);

    static final Command newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10);

    static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 10);

    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);

    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);

    static final Command saveCommand2 = new Command("Save", Command.SCREEN, 13);

    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);

    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);

    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);

    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);

    private static Command lastActionCommand;

    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);

    private static Command previewCommand = new Command("Preview", Command.SCREEN, 3);

    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);

    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 2);

    private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);

    private static Command imagesCommand = new Command("Images", Command.SCREEN, 3);

    private static String[] incomingProtocolNames = {"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};

    private static String[] outgoingProtocolNames = {"SMTP", "SMTP(Secure)"};

    private FetchWorker worker = null;

    private String emailAddress;

    private Object selectedItem;

    private Bookmark linkTarget;

    private String currentUrl;

    private boolean flagA;

    private byte flagByte;

    private boolean flagB;

    private TextField usernameField;

    private TextField incomingServerField;

    private TextField incomingPortField;

    private TextField outgoingServerField;

    private TextField hostField;

    private ChoiceGroup choiceA;

    private ChoiceGroup outgoingProtocolChoice;

    private ChoiceGroup choiceB;

    private int pendingIndex;

    private int lastSelection;

    private TextField passwordField;

    private Vector currentList;

    private String listTitle;

    private String listSubtitle;

    private Command currentCommand;

    public static Settings settings;

    private Vector frames;

    private Image headerIcon;

    private Image flaggedIcon;

    private Image mailImage;

    private EmailAccount editor;

    public static String platformProperty = null;

    public static String cookieHeader = null;

    public static String configurationProperty = null;

    public static String cookieUrl = null;

    public static String encodingProperty = null;

    public static String baseUrl = null;

    public static String password = null;

    public static long lastSyncTime = 0;

    public static long bytesReceivedTotal = 0;

    public static long bytesSentMonth = 0;

    public static long elapsedTime = 0;

    private static int columnSpacing = 4;

    private static Font bodyFont;

    private static Font boldFont;

    private static Font titleFont;

    private static Font headerFont;

    private static Item pendingItem = null;

    private static Item focusItem = null;

    private static ItemStateListener itemStateListener;

    private static ItemCommandListener itemCommandListener;

    private int[] listIndexMap;

    private boolean autoSave = false;

    private String imageName = null;

    private ImageViewer composer = null;

    private String attachmentUrl;

    public static ConnectionHandler contactService = null;

    private boolean connectionLoaded = false;

    public static AttachmentLoader attachmentLoader = null;

    private boolean attachmentLoaderLoaded = false;

    public static CookieStore cacheStore = null;

    private boolean cookieStoreLoaded = false;

    public static ProxyRelay emailService = null;

    private boolean proxyRelayLoaded = false;

    public static HttpTransport codecStore = null;

    private boolean httpTransportLoaded = false;

    private boolean hasRecipients;

    private boolean tickerShown = false;

    /**
     * Order matters here. The static listeners are set first because createForm and
     * createTextField hand them out. settings stays null until loadSettings runs, and initFonts,
     * createForm and createTextField all read it.
     */
    public Pico() {
        itemStateListener = this;
        itemCommandListener = this;
        // Optional modules stay null when their classes are missing on the device
        if (!attachmentLoaderLoaded) {
            // Each module flag is set before its lookup, so a failed lookup is not retried. Only
            // ClassNotFoundException is handled; any other error from getInstance propagates out
            // of the constructor.
            attachmentLoaderLoaded = true;
            try {
                attachmentLoader = AttachmentLoader.getInstance();
            } catch (ClassNotFoundException ex) {
                attachmentLoader = null;
            }
        }
        if (!connectionLoaded) {
            connectionLoaded = true;
            try {
                contactService = ConnectionHandler.getInstance();
            } catch (ClassNotFoundException ex) {
                contactService = null;
            }
        }
        if (!cookieStoreLoaded) {
            cookieStoreLoaded = true;
            try {
                cacheStore = CookieStore.getInstance();
            } catch (ClassNotFoundException ex) {
                cacheStore = null;
            }
        }
        if (!proxyRelayLoaded) {
            proxyRelayLoaded = true;
            try {
                emailService = ProxyRelay.getInstance();
            } catch (ClassNotFoundException ex) {
                emailService = null;
            }
        }
        if (!httpTransportLoaded) {
            httpTransportLoaded = true;
            try {
                codecStore = HttpTransport.getInstance();
            } catch (ClassNotFoundException ex) {
                codecStore = null;
            }
        }
        loadAccounts(true, this, accounts);
        loadAccounts(false, this, contactsVector);
        loadSettings();
        loadRecords(true);
        loadSavedItems("Picom", feedItems);
        loadSavedItems("Picop", historyItems);
        // One try covers all three images, so if an early one fails to load, the later ones are
        // skipped and stay null too.
        try {
            headerIcon = Image.createImage("/f.png");
            flaggedIcon = Image.createImage("/s.png");
            mailImage = Image.createImage("/m.png");
        } catch (IOException ex) {}
        try {
            baseUrl = getAppProperty("MIDlet-Jar-Size");
        } catch (Exception ex) {}
        // Each property read has its own try, so one failing lookup does not skip the others.
        try {
            platformProperty = System.getProperty("microedition.platform");
        } catch (Exception ex) {}
        try {
            cookieHeader = System.getProperty("microedition.profiles");
        } catch (Exception ex) {}
        try {
            configurationProperty = System.getProperty("microedition.configuration");
        } catch (Exception ex) {}
        try {
            cookieUrl = System.getProperty("microedition.locale");
        } catch (Exception ex) {}
        try {
            encodingProperty = System.getProperty("microedition.encoding");
        } catch (Exception ex) {}
        try {
            password = System.getProperty("video.snapshot.encodings");
        } catch (Exception ex) {}
        // A blank value becomes null, so later code needs only a null test for this property.
        if (password != null && ((password = password.trim()) == null || password.length() == 0)) {
            password = null;
        }
        // The other properties default to an empty string rather than null, so they can be
        // concatenated or compared without null checks.
        if (platformProperty == null) {
            platformProperty = "";
        }
        if (cookieHeader == null) {
            cookieHeader = "";
        }
        if (cookieUrl == null) {
            cookieUrl = "";
        }
        if (encodingProperty == null) {
            encodingProperty = "";
        }
        if (configurationProperty == null) {
            configurationProperty = "";
        }
        // display is static and stays null until this point; showItemOrForm depends on it.
        display = Display.getDisplay(this);
        // Each append returns the entry's position, and selections are matched against these
        // stored indices. Entries that may be left out therefore shift every index after them.
        mainList = new List("Pico 2.3", List.IMPLICIT);
        accountIndex = mainList.append("Email", null);
        linkSetsIndex = mainList.append("Browser", null);
        // The SMS entry appears only when at least one of the two optional services loaded.
        // Otherwise its index is -1, which is not a valid list position.
        if (emailService == null && codecStore == null) {
            composeIndex = -1;
        } else {
            composeIndex = mainList.append("Send SMS", null);
        }
        pageIndex = mainList.append("Settings", null);
        contactsIndex = mainList.append("Contacts", null);
        listIndex = mainList.append("Phone", null);
        // File Explorer is listed only when the attachment loader exists; otherwise its index is
        // -1.
        if (attachmentLoader != null) {
            mainMenuLastIndex = mainList.append("File Explorer", null);
        } else {
            mainMenuLastIndex = -1;
        }
        folderDepth = mainList.append("Statistics", null);
        accountsItemIndex = mainList.append("Users Guide", null);
        aboutIndex = mainList.append("About", null);
        itemCount = mainList.append("Tell A Friend", null);
        pageIndex2 = mainList.append(fillPlaceholder("Support %1", "Pico"), null);
        folderCount = mainList.append("Privacy", null);
        mainList.addCommand(selectCommand);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);
        accountList = new List("Email", List.IMPLICIT);
        browserIndex = accountList.append("Receive", null);
        bookmarkIndex = accountList.append("Send", null);
        queueIndex = accountList.append("Accounts", null);
        contactIndex = accountList.append("Saved Msgs", null);
        composeIndex2 = accountList.append("Search", null);
        accountIndex2 = accountList.append("Drafts", null);
        accountList.addCommand(selectCommand);
        accountList.addCommand(exitCommand);
        accountList.setCommandListener(this);
        accountsList = new List("Browser", List.IMPLICIT);
        draftIndex = accountsList.append("Bookmarks", null);
        attachmentIndex = accountsList.append("Enter URL", null);
        cmdSlot = accountsList.append("Saved Pages", null);
        retryCount = accountsList.append("History", null);
        accountsList.addCommand(selectCommand);
        accountsList.addCommand(exitCommand);
        accountsList.setCommandListener(this);
        initFonts();
    }

    /**
     * Formats a byte count for display using integer arithmetic only. The thresholds are strict,
     * so exactly 1024 prints as "1024 bytes" and exactly 1048576 as "1024 KB". Bytes left over
     * below the chosen unit are dropped. Example: 3,500,000 gives 3 MB with 354,272 left, which is
     * 345 KB with 992 left, printed as "3.345 MB".
     */
    private static String formatSize(long size) {
        String text = null;
        long megabytes = 0L;
        long kilobytes = 0L;
        if (size > 1048576L) {
            megabytes = size / 1048576L;
            text = "" + megabytes;
            size -= megabytes * 1048576L;
        }
        // After the MB step this counts whole KB in the remainder. The digits after the dot are
        // that KB count, not a decimal fraction, and are not zero-padded, so 1 MB plus 5 KB prints
        // as "1.5 MB".
        if (size > 1024L) {
            kilobytes = size / 1024L;
            if (text != null) {
                text = text + "." + kilobytes;
            } else {
                text = "" + kilobytes;
            }
            size -= kilobytes << 10;
        }
        if (text == null) {
            text = size + " " + "bytes";
        } else if (megabytes > 0L) {
            text = text + " MB";
        } else if (kilobytes > 0L) {
            text = text + " KB";
        }
        return text;
    }

    /**
     * setCurrentItem throws when the item is not placed in a form that can be shown. In that case
     * the form is shown without moving focus to the item.
     */
    private static void showItemOrForm(Item item, Form form) {
        try {
            display.setCurrentItem(item);
        } catch (Exception ex) {
            display.setCurrent(form);
        }
    }

    /**
     * Text longer than maxSize is cut to maxSize first, because the TextField constructor throws
     * IllegalArgumentException otherwise. settings must already be loaded. The expand command and
     * its listener are added only when shortcuts are enabled.
     */
    public static TextField createTextField(String label, String text, int maxSize, int constraints) {
        if (text != null && text.length() > maxSize) {
            text = new String(text).substring(0, maxSize);
        }
        TextField field = new TextField(label, text, maxSize, constraints);
        field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
        if (settings.shortcutsEnabled) {
            field.addCommand(expandCommand);
            field.setItemCommandListener(itemCommandListener);
        }
        return field;
    }

    /**
     * The shared item state listener is attached only when shortcuts are enabled, and settings
     * must already be loaded.
     */
    public static Form createForm(String title) {
        Form form = new Form(title);
        if (settings.shortcutsEnabled) {
            form.setItemStateListener(itemStateListener);
        }
        return form;
    }

    /**
     * Stores the content types lowercased in place, so later checks against them can use lowercase
     * strings. Null entries are skipped, and "image/jpg" is accepted alongside "image/jpeg". The
     * GIF and JPEG flags are only ever set here, never cleared. A null result from Manager leaves
     * both flags as they were.
     */
    private static void detectImageSupport() {
        settings.supportedContentTypes = Manager.getSupportedContentTypes("http");
        if (settings.supportedContentTypes != null) {
            for (int index = 0; index < settings.supportedContentTypes.length; index++) {
                if (settings.supportedContentTypes[index] != null) {
                    settings.supportedContentTypes[index] = settings.supportedContentTypes[index].toLowerCase();
                    if (settings.supportedContentTypes[index].startsWith("image/gif")) {
                        settings.gifSupported = true;
                    } else if (settings.supportedContentTypes[index].startsWith("image/jpeg")
                            || settings.supportedContentTypes[index].startsWith("image/jpg")) {
                        settings.jpegSupported = true;
                    }
                }
            }
        }
    }

    /**
     * Either argument may be null. Errors are ignored so that cleanup in a finally block cannot
     * replace the outcome of the work before it. The enumeration is destroyed before its store is
     * closed.
     */
    private static void closeRecordStore(RecordEnumeration enumeration, RecordStore store) {
        if (enumeration != null) {
            try {
                enumeration.destroy();
            } catch (Exception ex) {}
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    /**
     * Appends to items without clearing them first. The store is opened without being created, so
     * a missing store leaves the list unchanged. An error partway keeps the items already added.
     * This class, as the RecordComparator, decides the order, and each item keeps its record id.
     */
    private void loadSavedItems(String storeName, Vector items) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(recordId);
                items.addElement(new SavedPage(recordId, record));
            }
        } catch (Exception ex) {
            // The finally block still closes the enumeration and store after this return.
            return;
        } finally {
            closeRecordStore(enumeration, store);
        }
    }

    /**
     * Relies on identity: only when cachedPages is the very feedItems vector is the name "Picom".
     * Any other vector, or null, maps to "Picop". These names must match the ones the constructor
     * passes to loadSavedItems.
     */
    private String currentStoreName() {
        if (cachedPages == feedItems) {
            return "Picom";
        }
        return "Picop";
    }

    /**
     * Starts from a fresh Settings, so every field not read below keeps its default. The read
     * order must match the order saveSettings writes, field by field; adding or moving one field
     * shifts everything after it. If the store is missing or the record is short, the exception is
     * swallowed. Fields read so far keep their values and the rest stay at defaults.
     */
    private void loadSettings() {
        settings = new Settings();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picos", false);
            // All settings live in a single record with id 1.
            byte[] record = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            settings.password = stream.readUTF();
            // The byte after the password is read and discarded, but it must still be consumed to
            // keep the following fields aligned.
            stream.readByte();
            settings.portIndex = stream.readByte();
            settings.maxMessageSize = stream.readInt();
            settings.resetTime = stream.readLong();
            settings.resetBytes = stream.readLong();
            settings.currentMonth = stream.readInt();
            settings.monthlyBytes = stream.readLong();
            settings.serverParam = stream.readUTF();
            settings.startFlags = stream.readInt();
            settings.deviceFlags = stream.readInt();
            settings.selectedAccountCount = stream.readInt();
            // A count of zero stores null rather than an empty array, so users of settings.selectedAccounts
            // must test for null. A negative count throws, which leaves the rest of the record at
            // defaults.
            if (settings.selectedAccountCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                for (int index = 0; index < settings.selectedAccountCount; index++) {
                    settings.selectedAccounts[index] = stream.readInt();
                }
            }
            settings.loadImages = stream.readBoolean();
            settings.confirmDelete = stream.readBoolean();
            settings.touchscreen = stream.readBoolean();
            settings.smsLength = stream.readInt();
            settings.smsCharset = stream.readUTF();
            settings.identifyAsFirefox = stream.readBoolean();
            settings.cookiesEnabled = stream.readBoolean();
            settings.topBottomControls = stream.readBoolean();
            settings.minLinksInSet = stream.readInt();
            settings.saveFormData = stream.readBoolean();
            settings.animatedGifs = stream.readBoolean();
            settings.fontSize = stream.readInt();
            lastSyncTime = stream.readLong();
            bytesReceivedTotal = stream.readLong();
            bytesSentMonth = stream.readLong();
            elapsedTime = stream.readLong();
            settings.saveMessages = stream.readBoolean();
            settings.savePages = stream.readBoolean();
            settings.maxSavedPages = stream.readInt();
            settings.captureAsImage = stream.readBoolean();
            settings.imageQuality = stream.readByte();
            settings.notifyOnRead = stream.readBoolean();
            settings.sendAnonymously = stream.readBoolean();
            settings.groupingLinks = stream.readBoolean();
            settings.shortcutsEnabled = stream.readBoolean();
        } catch (Exception ex) {
        } finally {
            closeRecordStore(null, store);
            // Runs in finally, so image support is detected whether or not the stored settings
            // could be read.
            detectImageSupport();
        }
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A new month resets the monthly counters
        int month = calendar.get(Calendar.MONTH);
        // The stored month uses Calendar's zero-based form. The reset is written back at once
        // rather than waiting for a later save.
        if (month != settings.currentMonth) {
            settings.currentMonth = month;
            settings.monthlyBytes = 0L;
            bytesReceivedTotal = 0L;
            elapsedTime = 0L;
            saveSettings();
        }
    }

    /**
     * Must run after loadSettings, since it reads settings.fontSize. A fontSize outside 0 to 2
     * leaves size at 0. That is the value of Font.SIZE_MEDIUM, so an unknown setting falls back to
     * medium.
     */
    private static void initFonts() {
        int size = 0;
        if (settings.fontSize == 0) {
            size = Font.SIZE_SMALL;
        } else if (settings.fontSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (settings.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }
        // The bold, italic and bold-italic fonts take the body font's face, so all text shares one
        // face at the chosen size. columnSpacing becomes the width of one space in the body font.
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        columnSpacing = bodyFont.charWidth(' ');
        boldFont = Font.getFont(bodyFont.getFace(), Font.STYLE_BOLD, size);
        titleFont = Font.getFont(bodyFont.getFace(), Font.STYLE_ITALIC, size);
        headerFont = Font.getFont(bodyFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
    }

}
