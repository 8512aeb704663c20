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
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.lcdui.Choice;
import java.util.Enumeration;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.lcdui.Gauge;

/**
 * The MIDlet itself. It also listens for its own commands, item commands and item state changes,
 * and acts as the RecordComparator that orders saved records in loadSavedItems.
 */
public class Pico extends MIDlet implements Host, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {
    // menu item indices
    private int emailIndex;

    private int browserIndex;

    private int smsIndex;

    private int phoneIndex;

    private int fileExplorerIndex;

    private int contactsIndex;

    private int settingsIndex;

    private int statisticsIndex;

    private int usersGuideIndex;

    private int aboutIndex;

    private int tellAFriendIndex;

    private int supportIndex;

    private int privacyIndex;

    private int receiveIndex;

    private int sendIndex;

    private int accountsIndex;

    private int searchIndex;

    private int draftsIndex;

    private int savedMsgsIndex;

    private int bookmarksIndex;

    private int enterUrlIndex;

    private int historyIndex;

    private int savedPagesIndex;

    static Display display;

    private List attachmentList;

    private List languageList;

    private Displayable previousScreen;

    private List urlShortcutList;

    private List cookieDomainList;

    private List cookieNameList;

    private Form cookieDetailForm;

    private int cookieAction;

    private List authRealmList;

    private Form authDetailsForm;

    private int authAction;

    private MediaPlayerForm mediaPlayerForm;

    private String mediaUrl;

    private String promptId;

    private Form promptForm;

    private Form searchForm;

    private Form messageDetailsForm;

    private Form statisticsForm;

    private Displayable urlFormReturn;

    private Form urlForm;

    private Vector screenStack;

    private List mainList;

    private List emailMenuList;

    private List browserMenuList;

    private List accountList = null;

    private List accountSelectList;

    private List searchAccountList;

    private List azFilterList;

    private List azResultList;

    private List digitFilterList;

    private List digitResultList;

    private boolean singleChoice;

    private boolean requirePhone;

    private boolean requireEmail;

    private String originalFolder;

    private int originalMessageNumber;

    private int composeMode;

    private int selectedAccountIndex;

    private Vector historyVector;

    private List fromList;

    private boolean fromListHasBack;

    private List ccList;

    private List bccList;

    private List toList;

    private TextBox bodyBox;

    private Form subjectForm;

    private Form previewForm;

    private Displayable returnScreen;

    private List contactChoiceList;

    private Displayable accountFormReturn;

    private Displayable nextScreen;

    private Displayable pausedScreen = null;

    private Vector accounts = new Vector();

    private Vector contactsVector = new Vector();

    private boolean chooseDestination;

    private Vector savedEntries;

    private Displayable savedReturn;

    private Vector entries;

    private Form bookmarkForm;

    private Form folderForm;

    private Displayable bookmarkReturn;

    private Displayable pageReturn;

    // forms
    private Form accountForm = null;

    private Form advancedForm = null;

    private Form incomingSettingsForm = null;

    private Form imageForm = null;

    private Form outgoingSettingsForm = null;

    private Form settingsForm = null;

    private Form advancedSettingsForm = null;

    private Form smsSettingsForm = null;

    private Form savedPagesSettingsForm = null;

    private Form lockForm = null;

    private Form fontSizeForm = null;

    private Form emailConfigForm = null;

    private Form alertForm;

    private byte alertType;

    private Displayable alertReturn;

    private Form confirmForm;

    private byte dialogState;

    private Displayable confirmReturn;


    private static boolean confirmPending;

    private static boolean multipleAccounts;

    private static int draftRecordId;

    // Next form id: each new Section takes one, and the Submit binding carries it as text
    static int nextSectionId = 0;

    private static Vector drafts;

    private static List draftList;

    private static Command pendingCommand;

    private Form phoneForm;

    private Displayable composeReturnScreen;

    static Form progressForm;

    private Form smsForm;

    private StringItem recipientsSummary = null;

    private String smsImageName;

    private int priority;

    private Form priorityForm;

    private Form deliveryOptionsForm;

    public static boolean hasAttachments;

    public static boolean hasSmsImage;

    public static byte[] smsImageData;


    private Vector savedPages = new Vector();

    private Vector savedMessages = new Vector();

    private Vector savedItems;

    private List savedList;

    private DataInputStream contentStream = null;

    private Form findForm;

    private String lastSearchText = null;

    private List formUrlList;

    private List formElementList;

    private Form formElementForm;

    private int formDataDeleteMode = -1;

    private Form linkOptionsForm;

    private ChoiceGroup groupingChoice;

    private List historyList;

    private Vector historyEntries;

    private List historyEntryList;


    private Form detailsForm;

    private Command frameCommand = null;

    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);

    private List popularContactList;

    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);

    private Vector typingShortcuts;

    private Form shortcutForm;

    private List shortcutList;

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

    static final Command saveToFolderCommand = new Command("Save", Command.SCREEN, 13);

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

    private Bookmark editedBookmark;

    private String currentUrl;

    private boolean requestImages;

    private byte requestImageQuality;

    private boolean requestKeepCopy;

    private TextField usernameField;

    private TextField incomingServerField;

    private TextField incomingPortField;

    private TextField outgoingServerField;

    private TextField outgoingPortField;

    private ChoiceGroup incomingProtocolChoice;

    private ChoiceGroup outgoingProtocolChoice;

    private ChoiceGroup folderViewChoice;

    private int folderViewIndex;

    private int lastProtocolIndex;

    private TextField startFolderField;

    private Vector currentList;

    private String listTitle;

    private String listStoreName;

    private Command currentCommand;

    public static Settings settings;

    private Vector frames;

    private Image folderIcon;

    private Image unreadMessageIcon;

    private Image readMessageIcon;

    private EmailAccount editedAccount;

    public static String platformProperty = null;

    public static String profilesProperty = null;

    public static String configurationProperty = null;

    public static String localeProperty = null;

    public static String encodingProperty = null;

    public static String jarSizeProperty = null;

    public static String snapshotEncodings = null;

    public static long smsSinceReset = 0;

    public static long smsThisMonth = 0;

    public static long mmsSinceReset = 0;

    public static long mmsThisMonth = 0;

    private static int spaceWidth = 4;

    private static Font bodyFont;

    private static Font boldFont;

    private static Font italicFont;

    private static Font boldItalicFont;

    private static Item pendingItem = null;

    private static Item focusItem = null;

    private static ItemStateListener itemStateListener;

    private static ItemCommandListener itemCommandListener;

    private int[] listIndexMap;

    private boolean zoomRequested = false;

    private String imageName = null;

    private ImageViewer imageViewer = null;

    private String attachmentUrl;

    public static ConnectionHandler contactService = null;

    private boolean connectionLoaded = false;

    public static AttachmentLoader attachmentLoader = null;

    private boolean attachmentLoaderLoaded = false;

    public static CookieStore camera = null;

    private boolean cookieStoreLoaded = false;

    public static ProxyRelay smsSender = null;

    private boolean proxyRelayLoaded = false;

    public static HttpTransport mmsSender = null;

    private boolean httpTransportLoaded = false;

    private boolean importFromMenu;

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
                camera = CookieStore.getInstance();
            } catch (ClassNotFoundException ex) {
                camera = null;
            }
        }
        if (!proxyRelayLoaded) {
            proxyRelayLoaded = true;
            try {
                smsSender = ProxyRelay.getInstance();
            } catch (ClassNotFoundException ex) {
                smsSender = null;
            }
        }
        if (!httpTransportLoaded) {
            httpTransportLoaded = true;
            try {
                mmsSender = HttpTransport.getInstance();
            } catch (ClassNotFoundException ex) {
                mmsSender = null;
            }
        }
        loadAccounts(true, this, accounts);
        loadAccounts(false, this, contactsVector);
        loadSettings();
        loadShortcuts(true);
        loadSavedItems("Picom", savedMessages);
        loadSavedItems("Picop", savedPages);
        // One try covers all three images, so if an early one fails to load, the later ones are
        // skipped and stay null too.
        try {
            folderIcon = Image.createImage("/f.png");
            unreadMessageIcon = Image.createImage("/s.png");
            readMessageIcon = Image.createImage("/m.png");
        } catch (IOException ex) {}
        try {
            jarSizeProperty = getAppProperty("MIDlet-Jar-Size");
        } catch (Exception ex) {}
        // Each property read has its own try, so one failing lookup does not skip the others.
        try {
            platformProperty = System.getProperty("microedition.platform");
        } catch (Exception ex) {}
        try {
            profilesProperty = System.getProperty("microedition.profiles");
        } catch (Exception ex) {}
        try {
            configurationProperty = System.getProperty("microedition.configuration");
        } catch (Exception ex) {}
        try {
            localeProperty = System.getProperty("microedition.locale");
        } catch (Exception ex) {}
        try {
            encodingProperty = System.getProperty("microedition.encoding");
        } catch (Exception ex) {}
        try {
            snapshotEncodings = System.getProperty("video.snapshot.encodings");
        } catch (Exception ex) {}
        // A blank value becomes null, so later code needs only a null test for this property.
        if (snapshotEncodings != null && ((snapshotEncodings = snapshotEncodings.trim()) == null || snapshotEncodings.length() == 0)) {
            snapshotEncodings = null;
        }
        // The other properties default to an empty string rather than null, so they can be
        // concatenated or compared without null checks.
        if (platformProperty == null) {
            platformProperty = "";
        }
        if (profilesProperty == null) {
            profilesProperty = "";
        }
        if (localeProperty == null) {
            localeProperty = "";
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
        emailIndex = mainList.append("Email", null);
        browserIndex = mainList.append("Browser", null);
        // The SMS entry appears only when at least one of the two optional services loaded.
        // Otherwise its index is -1, which is not a valid list position.
        if (smsSender == null && mmsSender == null) {
            smsIndex = -1;
        } else {
            smsIndex = mainList.append("Send SMS", null);
        }
        settingsIndex = mainList.append("Settings", null);
        contactsIndex = mainList.append("Contacts", null);
        phoneIndex = mainList.append("Phone", null);
        // File Explorer is listed only when the attachment loader exists; otherwise its index is
        // -1.
        if (attachmentLoader != null) {
            fileExplorerIndex = mainList.append("File Explorer", null);
        } else {
            fileExplorerIndex = -1;
        }
        statisticsIndex = mainList.append("Statistics", null);
        usersGuideIndex = mainList.append("Users Guide", null);
        aboutIndex = mainList.append("About", null);
        tellAFriendIndex = mainList.append("Tell A Friend", null);
        supportIndex = mainList.append(fillPlaceholder("Support %1", "Pico"), null);
        privacyIndex = mainList.append("Privacy", null);
        mainList.addCommand(selectCommand);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);
        emailMenuList = new List("Email", List.IMPLICIT);
        receiveIndex = emailMenuList.append("Receive", null);
        sendIndex = emailMenuList.append("Send", null);
        accountsIndex = emailMenuList.append("Accounts", null);
        savedMsgsIndex = emailMenuList.append("Saved Msgs", null);
        searchIndex = emailMenuList.append("Search", null);
        draftsIndex = emailMenuList.append("Drafts", null);
        emailMenuList.addCommand(selectCommand);
        emailMenuList.addCommand(exitCommand);
        emailMenuList.setCommandListener(this);
        browserMenuList = new List("Browser", List.IMPLICIT);
        bookmarksIndex = browserMenuList.append("Bookmarks", null);
        enterUrlIndex = browserMenuList.append("Enter URL", null);
        savedPagesIndex = browserMenuList.append("Saved Pages", null);
        historyIndex = browserMenuList.append("History", null);
        browserMenuList.addCommand(selectCommand);
        browserMenuList.addCommand(exitCommand);
        browserMenuList.setCommandListener(this);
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
            display.setCurrent(form); // MicroEmulator's setCurrentItem shows nothing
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
     * Relies on identity: only when savedItems is the very savedMessages vector is the name "Picom".
     * Any other vector, or null, maps to "Picop". These names must match the ones the constructor
     * passes to loadSavedItems.
     */
    private String currentStoreName() {
        if (savedItems == savedMessages) {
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
            smsSinceReset = stream.readLong();
            smsThisMonth = stream.readLong();
            mmsSinceReset = stream.readLong();
            mmsThisMonth = stream.readLong();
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
            smsThisMonth = 0L;
            mmsThisMonth = 0L;
            saveSettings();
        }
    }

    /**
     * Must run after loadSettings, since it reads settings.fontSize. A fontSize outside 0 to 2
     * falls back to medium.
     */
    private static void initFonts() {
        int size = Font.SIZE_MEDIUM;
        if (settings.fontSize == 0) {
            size = Font.SIZE_SMALL;
        } else if (settings.fontSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (settings.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }
        // The bold, italic and bold-italic fonts take the body font's face, so all text shares one
        // face at the chosen size. spaceWidth becomes the width of one space in the body font.
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        spaceWidth = bodyFont.charWidth(' ');
        boldFont = Font.getFont(bodyFont.getFace(), Font.STYLE_BOLD, size);
        italicFont = Font.getFont(bodyFont.getFace(), Font.STYLE_ITALIC, size);
        boldItalicFont = Font.getFont(bodyFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
    }
	public static int mode = 0;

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
			out.writeLong(smsSinceReset);
			out.writeLong(smsThisMonth);
			out.writeLong(mmsSinceReset);
			out.writeLong(mmsThisMonth);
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
	private void loadShortcuts(boolean createDefaults) {
		RecordStore store = null, legacyStore = null;
		boolean fallbackToLegacy = false;
		try {
			store = RecordStore.openRecordStore("Picoy", false);
		} catch (RecordStoreNotFoundException e) {
			store = null;
		} catch (Exception e) {
			fallbackToLegacy = true;
		}
		// This open only tests whether "Picoy" exists, and the handle is closed straight away.
		closeRecordStore((RecordEnumeration)null, store);
		// The "Picob" store is processed only when "Picoy" is missing. Any other failure to open
		// "Picoy" skips it.
		if (store == null && !fallbackToLegacy) {
			try {
				legacyStore = RecordStore.openRecordStore("Picob", false);
			} catch (RecordStoreNotFoundException e) {
				legacyStore = null;
			} catch (Exception e) {
			}
			closeRecordStore((RecordEnumeration)null, legacyStore);
			if (legacyStore != null) {
				// entries holds the list only while its default entries are added and removed, and
				// is cleared again afterwards.
				BookmarkList bookmarkList = new BookmarkList(this, this, "Picob", "x", false, false);
				entries = new Vector();
				entries.addElement(bookmarkList);
				bookmarkList.addDefaultEntries();
				bookmarkList.removeDefaultEntries();
				entries = null;
			}
		}
		typingShortcuts = new Vector();
		RecordStore shortcutStore = null;
		RecordEnumeration recordEnumeration = null;
		try {
			shortcutStore = RecordStore.openRecordStore("Picoy", false);
			// The records are ordered by this object's compare method.
			recordEnumeration = shortcutStore.enumerateRecords(null, this, false);
			while (recordEnumeration.hasNextElement()) {
				Shortcut item = new Shortcut();
				item.recordId = recordEnumeration.nextRecordId();
				byte[] record = shortcutStore.getRecord(item.recordId);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				item.shortcut = in.readUTF();
				item.expansion = in.readUTF();
				typingShortcuts.addElement(item);
			}
		} catch (RecordStoreNotFoundException e) {
			// Defaults are created only when the store is missing, not on a read error. The reload
			// passes false, so the recursion goes at most one level deep.
			if (createDefaults) {
				saveShortcut(-1, "omw", "On my way");
				saveShortcut(-1, "lu", "Love you");
				saveShortcut(-1, "bts", "Be there soon");
				loadShortcuts(false);
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(recordEnumeration, shortcutStore);
		}
	}

	// Read the accounts ("Picoa") or the contacts ("Picoc") into loadedEntries.
	private static void loadAccounts(boolean forAccounts, RecordComparator comparator, Vector loadedEntries) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		String recordStoreName;
		if (forAccounts) {
			recordStoreName = "Picoa";
		} else {
			recordStoreName = "Picoc";
		}
		try {
			store = RecordStore.openRecordStore(recordStoreName, false);
			enumeration = store.enumerateRecords(null, comparator, false);
			while (enumeration.hasNextElement()) {
				int nextRecordId = enumeration.nextRecordId();
				byte[] record = store.getRecord(nextRecordId);
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
				ParsedAddress account;
				if (forAccounts) {
					account = new EmailAccount();
				} else {
					account = new ParsedAddress();
				}
				account.id = nextRecordId;
				account.title = dataInputStream.readUTF();
				account.url = dataInputStream.readUTF();
				if (forAccounts) {
					EmailAccount accountSettings = (EmailAccount)account;
					accountSettings.incomingProtocol = dataInputStream.readByte();
					accountSettings.incomingHost = dataInputStream.readUTF();
					accountSettings.incomingPort = dataInputStream.readInt();
					accountSettings.password = dataInputStream.readUTF();
					accountSettings.outgoingProtocol = dataInputStream.readByte();
					accountSettings.outgoingHost = dataInputStream.readUTF();
					accountSettings.outgoingPort = dataInputStream.readInt();
					accountSettings.outgoingUser = dataInputStream.readUTF();
					accountSettings.outgoingPassword = dataInputStream.readUTF();
					accountSettings.signature = dataInputStream.readUTF();
					accountSettings.sendFormat = dataInputStream.readByte();
					accountSettings.bccSelf = dataInputStream.readByte();
					accountSettings.imapStartFolder = dataInputStream.readUTF();
					accountSettings.folderView = dataInputStream.readByte();
					accountSettings.spamFilter = dataInputStream.readByte();
					accountSettings.messagesPerDisplay = dataInputStream.readInt();
					accountSettings.headerFlags = dataInputStream.readInt();
					accountSettings.previewLength = dataInputStream.readInt();
					// These two fields are read and dropped. They match the fixed true and 0 that
					// saveAccount writes in the same place.
					dataInputStream.readBoolean();
					dataInputStream.readByte();
					// A record that ends before this field takes its from-address from the email.
					try {
						accountSettings.incomingUser = dataInputStream.readUTF();
					} catch (Exception e) {
						accountSettings.incomingUser = account.url;
					}
					try {
						// If the record ends before this field, sendEncoding keeps its default
						// value.
						accountSettings.sendEncoding = dataInputStream.readUTF();
					} catch (Exception e) {
					}
				} else {
					// Phone and flags may be absent at the record end. Reading stops quietly, and
					// the fields keep their defaults.
					try {
						account.extra = dataInputStream.readUTF();
						account.useCount = dataInputStream.readInt();
					} catch (Exception e) {
					}
				}
				loadedEntries.addElement(account);
			}
		} catch (Exception e) {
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
				List probeList = new List("", List.IMPLICIT);
				display.setCurrent(probeList);
				probeList.setFont(probeList.append("", null), boldFont);
				probeList.append("", null);
			} catch (IndexOutOfBoundsException e) {
				settings.deviceFlags |= 1;
			}
			saveSettings();
		}
		// A lock form left over from an earlier call is dropped, and the main list is shown
		// instead. The lock form appears only when a password is set and no lock form exists.
		if (settings.password == null || settings.password.length() == 0 || lockForm != null) {
			lockForm = null;
		} else {
			lockForm = createForm("Pico Locked");
			lockForm.append(createTextField("Pico password: ", null, 32, TextField.PASSWORD));
			lockForm.addCommand(okCommand);
			lockForm.addCommand(exitCommand);
			lockForm.setCommandListener(this);
		}
		if (lockForm != null) {
			display.setCurrent(lockForm);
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
		if (accountList == null) {
			accountList = new List(listTitle, List.IMPLICIT);
		} else {
			accountList.deleteAll();
		}
		for (int i = 0; i < currentList.size(); i++) {
			accountList.append(((ParsedAddress)currentList.elementAt(i)).format(), null);
		}
		accountList.addCommand(backCommand);
		accountList.addCommand(editCommand);
		if (currentList == accounts) {
			cmdAdd = cmdNewAccount;
		} else {
			cmdAdd = newContactCommand;
			accountList.addCommand(phoneCommand);
			if (smsSender != null || mmsSender != null) {
				accountList.addCommand(cmdSendSms);
			}
		}
		accountList.addCommand(cmdAdd);
		accountList.addCommand(deleteCommand);
		if (contactService != null && currentList == contactsVector) {
			accountList.addCommand(cmdImport);
		}
		accountList.setCommandListener(this);
	}

	/**
	 * The worker is created here but started elsewhere.
	 */
	private void createWorker(byte requestCode, boolean withProgress, boolean withImages, byte quality, boolean keepCopy) {
		requestImages = withImages;
		requestImageQuality = quality;
		requestKeepCopy = keepCopy;
		worker = new FetchWorker(display, this, requestCode, withProgress, withImages, quality, keepCopy, this.currentUrl, zoomRequested);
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
		worker.start();
	}

	// Show the extra choice and text field while option 2 or 3 is selected and
	// remove them again otherwise; folderViewIndex holds the choice's position.
	private void updateImapFields() {
		int selected = incomingProtocolChoice.getSelectedIndex();
		EmailAccount account = (EmailAccount)selectedItem;
		if (selected == 2 || selected == 3) {
			// The extra items are appended only on the move into option 2 or 3, so repeated calls
			// do not add them twice.
			if (lastProtocolIndex != 2 && lastProtocolIndex != 3) {
				folderViewChoice.setSelectedIndex(account.folderView, true);
				folderViewIndex = incomingSettingsForm.append(folderViewChoice);
				incomingSettingsForm.append(startFolderField);
			}
		} else if (folderViewIndex != -1) {
			// The start folder field was appended right after the choice. Once the choice is deleted,
			// that field is the last item.
			incomingSettingsForm.delete(folderViewIndex);
			folderViewIndex = -1;
			incomingSettingsForm.delete(incomingSettingsForm.size() - 1);
		}
		lastProtocolIndex = selected;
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
				dataOutput.writeByte(accountSettings.incomingProtocol);
				dataOutput.writeUTF(accountSettings.incomingHost);
				dataOutput.writeInt(accountSettings.incomingPort);
				dataOutput.writeUTF(accountSettings.password);
				dataOutput.writeByte(accountSettings.outgoingProtocol);
				dataOutput.writeUTF(accountSettings.outgoingHost);
				dataOutput.writeInt(accountSettings.outgoingPort);
				// A new account saved without the extra form uses the email and password for
				// outgoing login.
				if (currentCommand == cmdNewAccount && outgoingSettingsForm == null) {
					accountSettings.outgoingUser = new String(account.url);
				}
				dataOutput.writeUTF(accountSettings.outgoingUser);
				if (currentCommand == cmdNewAccount && outgoingSettingsForm == null) {
					accountSettings.outgoingPassword = new String(accountSettings.password);
				}
				dataOutput.writeUTF(accountSettings.outgoingPassword);
				dataOutput.writeUTF(accountSettings.signature);
				dataOutput.writeByte(accountSettings.sendFormat);
				dataOutput.writeByte(accountSettings.bccSelf);
				dataOutput.writeUTF(accountSettings.imapStartFolder);
				dataOutput.writeByte(accountSettings.folderView);
				dataOutput.writeByte(accountSettings.spamFilter);
				dataOutput.writeInt(accountSettings.messagesPerDisplay);
				dataOutput.writeInt(accountSettings.headerFlags);
				dataOutput.writeInt(accountSettings.previewLength);
				dataOutput.writeBoolean(true);
				dataOutput.writeByte(0);
				dataOutput.writeUTF(accountSettings.incomingUser);
				dataOutput.writeUTF(accountSettings.sendEncoding);
			} else {
				if (account.extra == null) {
					dataOutput.writeUTF("");
				} else {
					dataOutput.writeUTF(account.extra);
				}
				dataOutput.writeInt(account.useCount);
			}
		} catch (IOException e) {
			ok = false;
		}
		if (ok) {
			RecordStore store = null;
			try {
				// listStoreName names the target store.
				store = RecordStore.openRecordStore(listStoreName, true);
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
		accountFormReturn = previous;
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
		accountForm = createForm(title);
		if (!isAccount) {
			String displayName;
			if (currentCommand == editCommand) {
				displayName = account.title;
			} else {
				displayName = null;
			}
			accountForm.append(createTextField("Display name: ", displayName, 128, TextField.ANY));
		}
		String emailText;
		if (currentCommand == editCommand) {
			emailText = account.url;
		} else {
			emailText = null;
		}
		accountForm.append(createTextField("Email address: ", emailText, 128, TextField.EMAILADDR));
		if (isAccount) {
			if (currentCommand == editCommand) {
				accountForm.append(createTextField("Email password: ", ((EmailAccount)account).password, 128, TextField.PASSWORD));
			}
		} else {
			String phoneText;
			if (currentCommand == editCommand) {
				phoneText = account.extra;
			} else {
				phoneText = null;
			}
			// Constraint 3 is TextField.PHONENUMBER. The constraint 0 used above is ANY.
			accountForm.append(createTextField("Phone number: ", phoneText, 128, TextField.PHONENUMBER));
		}
		accountForm.addCommand(cancelCommand);
		accountForm.addCommand(saveCommand);
		if (currentCommand == editCommand && isAccount) {
			accountForm.addCommand(advancedCommand);
		}
		accountForm.setCommandListener(this);
		display.setCurrent(accountForm);
	}

	private void sendIncomingSettings(int index) {
		EmailAccount accountSettings = (EmailAccount)accounts.elementAt(index);
		// The connection parameter and option are sent only for types 2 and 3. The receiver must
		// expect that same conditional layout.
		sendInt(index);
		sendText(accountSettings.url);
		sendByte(accountSettings.incomingProtocol);
		sendText(accountSettings.incomingHost);
		sendInt(accountSettings.incomingPort);
		sendText(accountSettings.password);
		if (accountSettings.incomingProtocol == 2 || accountSettings.incomingProtocol == 3) {
			sendText(accountSettings.imapStartFolder);
			sendByte(accountSettings.folderView);
		}
		sendByte(accountSettings.spamFilter);
		sendInt(accountSettings.messagesPerDisplay);
		sendInt(accountSettings.previewLength);
		sendText(accountSettings.incomingUser);
	}

	/**
	 * This blocks the caller until the worker thread ends. An interrupt stops the wait early.
	 */
	private void stopWorker() {
		if (worker != null) {
			worker.setStopping(true);
			try {
				worker.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private NavigationState currentFrame() {
		// frames must not be empty, because lastElement throws on an empty Vector.
		return (NavigationState)frames.lastElement();
	}

	private List currentListView() {
		return currentFrame().current;
	}

	private Vector currentRecords() {
		return currentFrame().listItems;
	}

	private PageInfo currentItem(int itemIndex) {
		// An index of -1 means the list's current selection.
		if (itemIndex == -1) {
			List currentListView = currentListView();
			if (currentListView == null) {
				return null;
			}
			itemIndex = currentListView.getSelectedIndex();
		}
		return (PageInfo)currentRecords().elementAt(itemIndex);
	}

	/**
	 * This counts runs of consecutive entries with the same account number. Entries with messageNumber -1
	 * count only when includeFolders is set. For example, keys 5,5,7,5 give 3. A leading key of -1 matches the
	 * start value and adds nothing.
	 */
	private static int countEntries(Vector messageItems, boolean includeFolders) {
		int runCount = 0;
		int lastId = -1;
		if (messageItems != null) {
			for (int entryIndex = 0; entryIndex < messageItems.size(); ++entryIndex) {
				PageInfo messageItem = (PageInfo)messageItems.elementAt(entryIndex);
				if (messageItem.messageNumber != -1 || (messageItem.messageNumber == -1 && includeFolders)) {
					if (lastId != messageItem.accountNumber) {
						lastId = messageItem.accountNumber;
						++runCount;
					}
				}
			}
		}
		return runCount;
	}

	private void sendSearchRequest() {
		// The worker receives the text, five choice flags, the number of accounts, and then one
		// block per account, in that order.
		createWorker((byte)8, true, false, (byte)0, false);
		sendText(((TextField)searchForm.get(0)).getString().trim());
		ChoiceGroup choiceGroup = (ChoiceGroup)searchForm.get(1);
		sendFlag(choiceGroup.isSelected(0));
		sendFlag(choiceGroup.isSelected(1));
		sendFlag(choiceGroup.isSelected(2));
		sendFlag(choiceGroup.isSelected(3));
		sendFlag(choiceGroup.isSelected(4));
		// Without the account chooser, exactly one account, index 0, is sent.
		if (searchAccountList == null) {
			multipleAccounts = false;
			sendInt(1);
			sendIncomingSettings(0);
		} else {
			boolean[] selectedFlags = new boolean[searchAccountList.size()];
			int selectedCount;
			// getSelectedFlags returns the number of selected accounts. More than one sets
			// multipleAccounts.
			if ((selectedCount = searchAccountList.getSelectedFlags(selectedFlags)) > 1) {
				multipleAccounts = true;
			} else {
				multipleAccounts = false;
			}
			sendInt(selectedCount);
			for (int i = 0; i < searchAccountList.size(); ++i) {
				if (selectedFlags[i]) {
					sendIncomingSettings(i);
				}
			}
		}

		worker.start();
	}

	private void saveEditedAccount() {
		// The stored account selection is cleared before the accounts are reloaded.
		settings.selectedAccounts = null;
		settings.selectedAccountCount = 0;
		saveSettings();
		saveAccount(editedAccount);
		accounts.removeAllElements();
		loadAccounts(true, this, accounts);
		display.setCurrent(emailMenuList);
	}

	// Find an entry in candidates that matches by email and phone, by the one
	// of them that is set, or by name when neither is set.
	private static ParsedAddress findDuplicate(ParsedAddress account, Vector candidates) {
		// When only one of email and phone is set, that one must match. When both are set, both
		// must match. The name counts only when neither is set. For example, email "a" with phone
		// "1" matches an entry with "a" and "1", but not one with "a" and "2".
		if (account == null || candidates == null) {
			return null;
		}
		boolean hasEmail = account.url != null && account.url.length() != 0;
		boolean hasPhone = account.extra != null && account.extra.length() != 0;
		boolean hasName = account.title != null && account.title.length() != 0;
		if (!hasEmail && !hasPhone && !hasName) {
			return null;
		}
		int size = candidates.size();
		for (int n = 0; n < size; ++n) {
			ParsedAddress candidate = (ParsedAddress)candidates.elementAt(n);
			boolean emailMatches = false;
			boolean phoneMatches = false;
			boolean nameMatches = false;
			if (hasEmail && account.url.equals(candidate.url)) {
				emailMatches = true;
			}
			if (hasPhone && account.extra.equals(candidate.extra)) {
				phoneMatches = true;
			}
			if (hasName && account.title.equals(candidate.title)) {
				nameMatches = true;
			}
			if ((hasEmail && hasPhone && emailMatches && phoneMatches)
					|| (hasEmail && emailMatches && !hasPhone)
					|| (hasPhone && phoneMatches && !hasEmail)
					|| (hasName && nameMatches && !hasPhone && !hasEmail)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The requirePhone flag keeps only entries with a phone, and requireEmail only entries with an email. Entries with
	 * neither are always left out. Entries also found in preselected are selected.
	 */
	private void fillList(List list, Vector sourceEntries, Vector preselected, boolean requirePhone, boolean requireEmail) {
		for (int i = 0; i < sourceEntries.size(); ++i) {
			ParsedAddress account = (ParsedAddress)sourceEntries.elementAt(i);
			if (requirePhone && (account.extra == null || account.extra.length() == 0)) {
				continue;
			}
			if (requireEmail && (account.url == null || account.url.length() == 0)) {
				continue;
			}
			if ((account.url == null || account.url.length() == 0) && (account.extra == null || account.extra.length() == 0)) {
				continue;
			}
			int position = list.append(account.format(), null);
			if (findDuplicate(account, preselected) != null) {
				list.setSelectedIndex(position, true);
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
		int selectedCount = -1;
		try {
			selectedCount = list.getSelectedFlags(selected);
		} catch (Exception e) {
		}
		if (selectedCount <= 0) {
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

	private Vector ccItems;
	private Vector bccItems;
	private Vector toItems;
	private Vector selectedItems;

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
			String title, boolean singleChoiceList, boolean phoneRequired,
			boolean emailRequired) {
		boolean isNew = false;

		List list = existing;
		if (list == null) {
			isNew = true;
			singleChoice = singleChoiceList;
			requirePhone = phoneRequired;
			requireEmail = emailRequired;
			// The flag is inverted against the list type: singleChoiceList true builds a single-choice
			// EXCLUSIVE list, false builds a MULTIPLE list.
			list = new List(title,
					(singleChoiceList) ? Choice.EXCLUSIVE : Choice.MULTIPLE);

			list.addCommand(newContactCommand);
			// Select all and Unselect all are only offered on the MULTIPLE list, the case where
			// singleChoice is false.
			if (!singleChoice) {
				list.addCommand(selectAllCommand);
				list.addCommand(unselectAllCommand);
			}
			list.addCommand(mostPopularCommand);
			list.addCommand(azCommand);
			list.addCommand(digitsCommand);
			list.addCommand(Pico.okCommand);
			list.addCommand(cancelCommand);
			list.setCommandListener(this);

			fillList(list, contactsVector, selectedVector, phoneRequired,
					emailRequired);
		}

		// Snapshots the current selection by item text before the list is reordered.
		collectSelectedItems(list);

		Displayable cur = display.getCurrent();
		// Recipient lists opened from the subject form or the message body remember that screen as
		// the place to return to.
		if (cur == subjectForm || cur == bodyBox) {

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
		toList = buildRecipientList(toList, toItems, "To", false, false,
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

		buildRecipientList(fromList, null, null, false, false, false);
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

	private static boolean isBoxEmpty(TextBox textBox) {
		boolean empty = true;
		if ((textBox != null) && (textBox.size() != 0)) {

			empty = false;
		}

		return empty;
	}

	private boolean isSubjectEmpty() {
		boolean empty = true;
		if ((subjectForm != null) && (((TextField) subjectForm.get(0)).size() != 0)) {

			empty = false;
		}

		return empty;
	}

	/**
	 * Returns true if an active transport has the address it needs. With mmsSender set, either
	 * address is enough. With smsSender set, only the phone number counts. With neither set,
	 * the result is always false.
	 */
	private static boolean hasRecipientInfo(ParsedAddress recipientEntry) {
		boolean result = false;

		if (Pico.mmsSender != null) {
			if (((recipientEntry.url != null) && (recipientEntry.url.length() != 0))
					|| ((recipientEntry.extra != null) && (recipientEntry.extra.length() != 0))) {
				result = true;
			}
		}

		if (smsSender != null) {
			if ((recipientEntry.extra != null) && (recipientEntry.extra.length() != 0)) {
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
				// Entries are only checked when the recipient screen was opened from smsForm.
				// Rejected entries are deselected in the list itself, not just left out of the
				// text.
				if ((returnScreen == smsForm)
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


		// Without a From list the account comes from selectedAccountIndex. It must be a valid index into
		// accounts, or elementAt throws.
		int senderIndex = 0;
		if (fromList == null) {
			senderIndex = selectedAccountIndex;
		} else {
			senderIndex = fromList.getSelectedIndex();
		}

		final EmailAccount accountSettings = (EmailAccount) accounts
				.elementAt(senderIndex);

		String server = accountSettings.outgoingHost;
		boolean accountOk = server != null && server.length() != 0
				&& accountSettings.outgoingPort > 0;

		// The SMTP check and the recipient check both run before previewForm is replaced, so a
		// failed check leaves the old preview alone.
		if (!accountOk) {
			String msg = "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.";
			showMessage((byte) 113, (byte) 3, msg);
			return;
		}

		final int toCount = countSelected(toList);
		final int ccCount = countSelected(ccList);
		final int bccCount = countSelected(bccList);

		if (toCount == 0 && ccCount == 0 && bccCount == 0) {
			String msg = "No message recipients have been selected. Select 'To' to select a message recipient.";
			showMessage((byte) 110, (byte) 3, msg);
			return;
		}

		final StringBuffer messageText = new StringBuffer();

		previewForm = createForm("Preview");
		if (countSelected(fromList) > 0) {
			appendSelectedEntries("From: ", fromList, messageText);
			messageText.append("\n");
		}

		if (countSelected(toList) > 0) {
			appendSelectedEntries("To: ", toList, messageText);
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

		// Reads the subject from the TextField that openCompose puts at index 0 of subjectForm.
		if (!isSubjectEmpty()) {
			messageText.append("Subject: " + "\n");
			messageText.append(" " + ((TextField) subjectForm.get(0)).getString() + "\n");

			messageText.append("\n");
		}

		// The sender selection may have changed while the recipients were listed
		if (fromList == null) {
			senderIndex = selectedAccountIndex;
		} else {
			senderIndex = fromList.getSelectedIndex();
		}

		final String signature = ((EmailAccount) accounts
				.elementAt(senderIndex)).signature;

		// The "Msg Body:" header is written even when the body is empty.
		if (!isBoxEmpty(bodyBox)) {
			messageText.append("Msg Body: " + "\n");
			messageText.append(" " + bodyBox.getString() + "\n");
		} else {
			messageText.append("Msg Body: " + "\n");
		}

		// The signature follows the body text with no separator added.
		if (signature != null && signature.length() != 0) {
			messageText.append(signature);
		}

		previewForm.append(messageText.toString());
		previewForm.addCommand(sendCommand);
		previewForm.addCommand(backCommand);
		previewForm.setCommandListener(this);
		display.setCurrent(previewForm);

	}

	/**
	 * Each request creates the worker first, sends the action code and its arguments in order,
	 * and starts the worker last. cookieAction records the code sent: 3 for all cookies, 2 for one
	 * domain, 1 for one cookie.
	 */
	private void deleteAllCookies() {
		createWorker((byte) 16, true, false, (byte) 0, false);
		sendInt(3);
		cookieAction = 3;
		worker.start();
	}

	private void deleteDomainCookies() {
		createWorker((byte) 16, true, false, (byte) 0, false);
		sendInt(2);
		cookieAction = 2;
		sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * Sends the cookie domain and then the cookie name. Both lists must have a selection.
	 */
	private void deleteSelectedCookie() {
		createWorker((byte) 16, true, false, (byte) 0, false);
		sendInt(1);
		cookieAction = 1;
		sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
		sendText(cookieNameList.getString(cookieNameList.getSelectedIndex()));
		worker.start();
	}

	/**
	 * formDataDeleteMode stores the code sent. Code 2 takes no argument, codes 4 and 1 send the selected
	 * form URL, and codes 3 and 5 also send the selected form element.
	 */
	private void deleteAllFormData() {
		createWorker((byte) 28, true, false, (byte) 0, false);
		formDataDeleteMode = 2;
		sendInt(formDataDeleteMode);
		worker.start();
	}

	private void deleteAllFormElements() {
		createWorker((byte) 28, true, false, (byte) 0, false);
		formDataDeleteMode = 4;
		sendInt(formDataDeleteMode);
		sendText(formUrlList.getString(formUrlList.getSelectedIndex()));

		worker.start();
	}

	private void deleteSelectedFormUrl() {
		createWorker((byte) 28, true, false, (byte) 0, false);
		formDataDeleteMode = 1;
		sendInt(formDataDeleteMode);
		sendText(formUrlList.getString(formUrlList.getSelectedIndex()));

		worker.start();
	}

	private void deleteSelectedFormElement() {
		createWorker((byte) 28, true, false, (byte) 0, false);
		formDataDeleteMode = 3;
		sendInt(formDataDeleteMode);
		sendText(formUrlList.getString(formUrlList.getSelectedIndex()));

		sendText(formElementList.getString(formElementList
				.getSelectedIndex()));
		worker.start();
	}

	private void deleteShownFormElement() {
		createWorker((byte) 28, true, false, (byte) 0, false);
		formDataDeleteMode = 5;
		sendInt(formDataDeleteMode);
		sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
		sendText(formElementList.getString(formElementList
				.getSelectedIndex()));

		worker.start();
	}

	/**
	 * Item 3 of smsForm (2 without the files module) is the image slot. Clearing it also drops the shared smsImageData and
	 * smsImageName and sets hasSmsImage to false.
	 */
	private void clearImage() {

		StringItem imageItem = new StringItem("Image: ", "None" + "\n");
		smsForm.set(attachmentLoader == null ? 2 : 3, imageItem);
		smsImageData = null;
		smsImageName = null;
		smsForm.removeCommand(removeImageCommand);
		hasSmsImage = false;
		display.setCurrent(smsForm);
	}

	/** SnapshotTask's photo for the SMS form (parent): in the image slot, as clearImage finds it. */
	static void placePhoto(Form parent, Item photo) {
		parent.set(attachmentLoader == null ? 2 : 3, photo);
	}

	/**
	 * A missing store or record is ignored. The entry is still removed from both historyEntryList
	 * and historyEntries, which keeps the two aligned by index.
	 */
	private void deleteHistoryEntry(int historyRecordId, int index) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Picoh", false);
			recordStore.deleteRecord(historyRecordId);
		} catch (Exception e) {
		} finally {
			closeRecordStore(null, recordStore);
		}

		historyEntryList.delete(index);
		historyEntries.removeElementAt(index);
	}

	private void removeHistoryEntry(HistoryEntry entry, int index,
			boolean refreshNeeded) {
		// Deletes the entry. Stays on the history form while entries remain, otherwise falls back
		// to historyList.
		deleteHistoryEntry(entry.recordNumber, index);
		if (historyEntryList.size() > 0) {
			display.setCurrent(historyEntryList);
		} else {
			display.setCurrent(historyList);
		}
	}

	/**
	 * Keeps the screen shown before the dialog in confirmReturn and the dialog type in
	 * dialogState.
	 */
	private void showConfirmDialog(byte type, String text) {
		this.dialogState = type;

		confirmReturn = display.getCurrent();

		this.confirmForm = createForm("Confirm Action");
		this.confirmForm.addCommand(yesCommand);
		this.confirmForm.addCommand(noCommand);
		this.confirmForm.setCommandListener(this);
		this.confirmForm.append(text);
		display.setCurrent(this.confirmForm);
	}

	/**
	 * Returns false for null or for a duplicate of an existing contact. Only new contacts are
	 * appended and saved.
	 */
	private boolean addContactIfNew(ParsedAddress newContact) {
		if (newContact == null) {
			return false;
		}

		boolean duplicate = findDuplicate(newContact, contactsVector) != null;

		if (!duplicate) {
			currentList = contactsVector;
			listStoreName = "Picoc";
			contactsVector.addElement(newContact);
			saveAccount(newContact);
		}

		return !duplicate;
	}

	/**
	 * Returns true if at least one contact was added. A null array adds nothing.
	 */
	private boolean addContacts(ParsedAddress[] newContacts) {
		boolean result = false;

		if (newContacts != null) {
			for (ParsedAddress newContact : newContacts) {
				if (addContactIfNew(newContact)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds contactsVector from storage, so contacts saved by addContacts are read back in
	 * stored form.
	 */
	private void reloadContacts() {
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
		frameCommand = null;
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
	private void openCompose(int composeKind, int senderIndex, ParsedAddress[] toAddresses,
			ParsedAddress[] ccAddresses, ParsedAddress[] bccAddresses, String subject,
			String body, Vector attachments, String sourceFolder, int sourceMessageNumber,
			boolean singleChoiceList, boolean phoneRequired, boolean emailRequired) {

		// -1 marks that no sender account has been fixed yet. With more than one account,
		// showComposeScreen then shows the From list first.
		draftRecordId = -1;

		returnScreen = null;
		addContacts(toAddresses);
		addContacts(ccAddresses);
		addContacts(bccAddresses);
		reloadContacts();

		originalFolder = sourceFolder;
		originalMessageNumber = sourceMessageNumber;
		composeMode = composeKind;
		selectedAccountIndex = senderIndex;

		// Only a new message (composeKind is 0) gets a From list. Otherwise fromList stays
		// null.
		if (composeMode == 0) {

			if (accounts.size() == 0) {
				fromList = null;
			} else {
				fromList = new List("From", Choice.EXCLUSIVE);
				fromList.addCommand(okCommand);

				for (int i = 0; i < accounts.size(); i++) {
					fromList.append(((EmailAccount) accounts.elementAt(i)).describe(), null);
				}

				// -1 means the first account. An index at or past the end leaves the From list
				// with no selection.
				if (selectedAccountIndex == -1) {
					selectedAccountIndex = 0;
				}

				if (selectedAccountIndex < fromList.size()) {
					fromList.setSelectedIndex(selectedAccountIndex, true);
				}

				fromList.setCommandListener(this);

				// With a single account the list gets Cancel, otherwise Back. The From command is
				// likewise only added when more than one account exists.
				if (fromList.size() == 1) {
					fromListHasBack = false;
					fromList.addCommand(cancelCommand);
				} else {
					fromListHasBack = true;
					fromList.addCommand(backCommand);
				}
			}
		} else {
			fromList = null;
		}

		subjectForm = createForm("Subject");
		// The subject is limited to 1024 characters and the body below to 4096.
		subjectForm.append(createTextField("Subject", subject, 1024, TextField.ANY));
		subjectForm.addCommand(cancelCommand);
		if ((fromList != null) && (fromList.size() > 1)) {
			subjectForm.addCommand(fromCommand);
		}

		subjectForm.addCommand(toCommand);
		subjectForm.addCommand(ccCommand);
		subjectForm.addCommand(bccCommand);
		subjectForm.addCommand(msgBodyCommand);
		if (attachmentLoader != null) {
			subjectForm.addCommand(attachmentsCommand);
		}

		subjectForm.addCommand(saveCommand);
		subjectForm.addCommand(saveExitCommand);
		subjectForm.addCommand(previewCommand);
		subjectForm.setCommandListener(this);

		// The body is given to the constructor, which takes null (no body) as empty; MicroEmulator's
		// setString throws on null.
		bodyBox = new TextBox("Msg Body", body, 4096, TextField.ANY);
		bodyBox.addCommand(cancelCommand);
		if ((fromList != null) && (fromList.size() > 1)) {
			bodyBox.addCommand(fromCommand);
		}

		bodyBox.addCommand(toCommand);
		bodyBox.addCommand(ccCommand);
		bodyBox.addCommand(bccCommand);
		bodyBox.addCommand(subjectCommand);
		if (attachmentLoader != null) {
			bodyBox.addCommand(attachmentsCommand);
		}
		bodyBox.addCommand(expandCommand);
		bodyBox.addCommand(saveCommand);
		bodyBox.addCommand(saveExitCommand);
		bodyBox.addCommand(previewCommand);
		bodyBox.setCommandListener(this);

		buildAttachmentList(attachments, true);

		// The lists are nulled so buildRecipientList builds fresh ones. New lists are not shown,
		// so building them here does not change the screen.
		toList = null;

		if (toAddresses == null) {
			toItems = null;
		} else {
			toItems = new Vector();

			for (int i = 0, k = toAddresses.length; i < k; i++) {
				toItems.addElement(toAddresses[i]);
			}
		}

		ccList = null;

		if (ccAddresses == null) {
			ccItems = null;
		} else {
			ccItems = new Vector();

			for (int i = 0, k = ccAddresses.length; i < k; i++) {
				ccItems.addElement(ccAddresses[i]);
			}
		}

		ccList = buildRecipientList(ccList, ccItems, "Cc", singleChoiceList,
				phoneRequired, emailRequired);

		bccList = null;

		if (bccAddresses == null) {
			bccItems = null;
		} else {
			bccItems = new Vector();

			for (int i = 0, k = bccAddresses.length; i < k; i++) {
				bccItems.addElement(bccAddresses[i]);
			}
		}

		bccList = buildRecipientList(bccList, bccItems, "Bcc", singleChoiceList,
				phoneRequired, emailRequired);

		toList = buildRecipientList(toList, toItems, "To",
				singleChoiceList, phoneRequired, emailRequired);

		previewForm = null;
	}

	/**
	 * A new message (composeMode 0 or less) needs at least one account.
	 */
	private void showComposeScreen() {

		if (composeMode <= 0) {
			if (fromList == null) {
				String msg = "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'";
				showMessage((byte) 106, (byte) 3, msg);
				return;
			} else {
				returnScreen = subjectForm;
				// With several accounts and no sender fixed, the From list comes first and returns
				// to the subject form.
				if ((fromList.size() > 1) && (draftRecordId == -1)) {
					display.setCurrent(fromList);
					return;
				}
			}
		}

		display.setCurrent(subjectForm);
	}

	/**
	 * When multipleAccounts is set, the result is always true. This means only the first call for an item
	 * can add the "[account]" tag, and only when more than one account is selected. When multipleAccounts
	 * is not set, alreadyTagged is passed through unchanged.
	 */
	private boolean appendAccountName(boolean multipleAccounts, StringBuffer buf,
			EmailAccount emailAccount, boolean alreadyTagged, boolean newlineBefore, boolean newlineAfter) {
		boolean result = alreadyTagged;
		if (multipleAccounts) {
			// Tag the entry with its account only once and only when several accounts are selected
			if (!alreadyTagged && countSelected(accountSelectList) > 1) {
				if (newlineBefore) {
					buf.append("\n");
				}
				buf.append(("[" + emailAccount.describe()) + "]");
				result = true;
				if (newlineAfter) {
					buf.append("\n");
				}
			}
			return true;
		}
		return result;
	}

	private void appendItemDetails(boolean multipleAccounts, StringBuffer buf,
			PageInfo item, int mask, EmailAccount emailAccount) {

		boolean tagged = false;
		// Mask bits: 2 adds the title, 1 adds the sender name (or the address if the name is
		// empty), 4 adds the date if it is present.
		if ((mask & 2) == 2) {
			buf.append(item.name + " " + "\n");
			tagged = appendAccountName(multipleAccounts, buf, emailAccount, tagged, false, true);
		}
		if ((mask & 1) == 1) {
			if (item.address.title != null && item.address.title.length() != 0) {

				buf.append(item.address.title + "\n");
			} else {

				buf.append(item.address.url + "\n");
			}
			tagged = appendAccountName(multipleAccounts, buf, emailAccount, tagged, false, true);
		}
		if ((mask & 4) == 4) {
			if (item.dateText != null && item.dateText.length() != 0) {
				buf.append(item.dateText + " " + "\n");
				tagged = appendAccountName(multipleAccounts, buf, emailAccount, tagged, false, true);
			}
		}

		// Covers items where no masked field was written, so the tag can still appear.
		appendAccountName(multipleAccounts, buf, emailAccount, tagged, false, true);

		if (item.previewText != null && item.previewText.length() != 0) {
			buf.append(item.previewText + "\n");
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
	private void openUrl(String url, boolean withImages, byte quality,
			boolean clearScreens) {

		if (clearScreens) {
			resetState();
		}

		createWorker((byte) 5, true, withImages, quality, settings.savePages);
		currentUrl = url;
		sendText(url);
		worker.start();
	}

    /**
     * False when settings.selectedAccountCount is zero or settings.selectedAccounts is null. Only the
     * first selectedAccountCount slots are scanned, so entries past that count never match.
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
        popularContactList = new List("Most Popular", singleChoice ? List.EXCLUSIVE : List.MULTIPLE);
        Vector contacts = new Vector();
        loadAccounts(false, new ParsedAddress(), contacts);
        fillList(popularContactList, contacts, selected, requirePhone, requireEmail);
        popularContactList.setCommandListener(this);
        popularContactList.addCommand(cancelCommand);
        popularContactList.addCommand(okCommand);
        display.setCurrent(popularContactList);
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
    private boolean matchesItem(String prefix, ParsedAddress contactEntry) {
        boolean found = false;
        if (startsWithIgnoreCase(prefix, contactEntry.title) || startsWithIgnoreCase(prefix, contactEntry.url)) {
            found = true;
        }
        return found;
    }
    private boolean matchesAnyItem(String prefix) {
        int count = contactChoiceList.size();
        boolean found = false;
        for (int i = 0; i < count; ++i) {
            ParsedAddress contactEntry = new ParsedAddress(contactChoiceList.getString(i));
            if (matchesItem(prefix, contactEntry)) {
                found = true;
                break;
            }
        }
        return found;
    }
    private boolean matchesTitle(String digit, ParsedAddress contactEntry) {
        return startsWithIgnoreCase(digit, contactEntry.title);
    }
    /**
     * Parses each list entry into a ParsedAddress and stops at the first title that matches.
     */
    private boolean matchesAnyTitle(String digit) {
        int count = contactChoiceList.size();
        boolean found = false;
        for (int i = 0; i < count; ++i) {
            ParsedAddress contactEntry = new ParsedAddress(contactChoiceList.getString(i));
            if (matchesTitle(digit, contactEntry)) {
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
    private void applySelection(List pickList) {
        int count = pickList.size();
        int contactCount = contactChoiceList.size();
        for (int i = 0; i < count; ++i) {
            boolean selected = pickList.isSelected(i);
            String string = pickList.getString(i);
            for (int j = 0; j < contactCount; ++j) {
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
    private void openBookmarkList(String listId, String pageTitle, boolean root, boolean edit) {
        BookmarkList page = new BookmarkList(this, this, listId, pageTitle, root, edit);
        entries.addElement(page);
        page.loadEntries(true, true);
    }

    /**
     * When add is 1, the current page stack and its return screen are saved, so Back, Save or
     * Cancel can restore them. Any other value drops them.
     */
    private void openBookmarkRoot(int add, boolean edit, String pageTitle, boolean rootList) {
        if (add == 1) {
            savedEntries = entries;
            savedReturn = pageReturn;
        } else {
            savedEntries = null;
            savedReturn = null;
        }
        entries = new Vector();
        // Captured before the new page opens, so Back from its last page returns here.
        pageReturn = display.getCurrent();
        openBookmarkList("Picob", pageTitle, rootList, edit);
    }
    /**
     * The form holds the title or folder name in field 0 and the URL in field 1. saveToFolderCommand
     * reads both by these positions, so their order must not change.
     */
    private void showBookmarkForm(boolean chooseDestination, Bookmark shownBookmark) {
        this.editedBookmark = shownBookmark;
        this.chooseDestination = chooseDestination;
        bookmarkReturn = display.getCurrent();
        String title = chooseDestination || shownBookmark == null ? "New Bookmark" : "Edit Bookmark";
        String fieldText = null;
        boolean folder = false;
        String name = null;
        if (shownBookmark != null && shownBookmark.name != null && shownBookmark.name.length() != 0) {
            name = shownBookmark.name;
        }
        // The name-only folder form is used only when an existing bookmark with separateStore is
        // edited, never when a destination is chosen.
        if (!chooseDestination && shownBookmark != null && shownBookmark.separateStore) {
            folder = true;
        }
        bookmarkForm = createForm(title);
        fieldText = folder ? "Folder name" : "Title: ";
        bookmarkForm.append(createTextField(fieldText, name, 80, TextField.ANY));
        if (!folder) {
            fieldText = shownBookmark == null ? null : shownBookmark.url;
            bookmarkForm.append(createTextField("URL: ", fieldText, 1024, TextField.ANY));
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
        urlFormReturn = display.getCurrent();
        urlForm = createForm("Enter URL");
        urlForm.append(createTextField("URL: ", "http://www.", 80, TextField.URL));
        urlForm.addCommand(okCommand);
        urlForm.addCommand(shortcutsCommand);
        urlForm.addCommand(historyCommand);
        urlForm.addCommand(cancelCommand);
        urlForm.setCommandListener(this);
        display.setCurrent(urlForm);
    }
    private void showUrlShortcuts() {
        previousScreen = display.getCurrent();
        urlShortcutList = new List("Shortcuts", List.IMPLICIT);
        urlShortcutList.append(".com", null);
        urlShortcutList.append("www.", null);
        urlShortcutList.append("http://", null);
        urlShortcutList.append("https://", null);
        urlShortcutList.append("m.", null);
        urlShortcutList.append("wap.", null);
        urlShortcutList.append("/wap", null);
        urlShortcutList.append(".org", null);
        urlShortcutList.append(".net", null);
        urlShortcutList.addCommand(backCommand);
        urlShortcutList.addCommand(selectCommand);
        urlShortcutList.setCommandListener(this);
        display.setCurrent(urlShortcutList);
    }
    private void urlFormAction(Command command) {
        String url = null;
        if (command == shortcutsCommand) {
            showUrlShortcuts();
        } else if (command == okCommand) {
            url = ((TextField) urlForm.get(0)).getString();
            // An empty URL restores the prefix and keeps the form open instead of loading
            // anything.
            if (url == null || url.length() == 0) {
                ((TextField) urlForm.get(0)).setString("http://www.");
                display.setCurrent(urlForm);
                return;
            }
            openUrl(url, settings.loadImages, settings.imageQuality, true);
        } else if (command == cancelCommand) {
            display.setCurrent(urlFormReturn);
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
                if (savedEntries != null) {
                    entries = savedEntries;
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
                    folderForm.append(createTextField("Name", null, 32, TextField.ANY));
                    folderForm.addCommand(cancelCommand);
                    folderForm.addCommand(saveCommand);
                    folderForm.setCommandListener(this);
                    display.setCurrent(folderForm);
                    return;
                }

                if (command == openCommand) {
                    if (bookmark != null && bookmark.separateStore) {
                        openBookmarkList(bookmark.name, null, page.isRoot, page.canEdit);
                    } else {
                        showMessage((byte) -84, (byte) 3, "Select a folder to open");
                    }
                } else if (command == newBookmarkCommand) {
                    showBookmarkForm(false, null);
                } else if (command == saveToFolderCommand) {
                    page.saveEntry(-1, null, ((TextField) bookmarkForm.get(0)).getString(), ((TextField) bookmarkForm.get(1)).getString(), false, null);
                    if (savedEntries != null) {
                        entries = savedEntries;
                        pageReturn = savedReturn;
                    }
                    display.setCurrent(bookmarkReturn);
                } else if (command == deleteCommand) {
                    if (bookmark == null) {
                        display.setCurrent(page.list);
                        return;
                    }
                    // Kept in editedBookmark before any confirmation, so deleteSelectedBookmark deletes
                    // this entry once the delete goes ahead.
                    editedBookmark = bookmark;
                    if (settings.confirmDelete == false) {
                        deleteSelectedBookmark();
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
                    if (savedEntries != null) {
                        entries = savedEntries;
                    }
                    display.setCurrent(pageReturn);
                    pageReturn = savedReturn;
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
            display.setCurrent(emailMenuList);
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
                    ParsedAddress draftAccount = new ParsedAddress(draft.accountAddress);
                    int i;
                    for (i = 0; i < accounts.size(); ++i) {
                        ParsedAddress listedAccount = (ParsedAddress) accounts.elementAt(i);
                        if (listedAccount.url == null || listedAccount.url.length() == 0) {
                            continue;
                        }
                        // A draft with no stored email never matches, so it falls back to account
                        // 0 below.
                        if (draftAccount.url == null || draftAccount.url.length() == 0) {
                            continue;
                        }
                        if (listedAccount.url.equals(draftAccount.url)) {
                            break;
                        }
                    }
                    // The loop ran out without a match.
                    if (i == accounts.size()) {
                        i = 0;
                    }
                    openCompose(0, i, draft.toRecipients, draft.ccRecipients, draft.bccRecipients, draft.subject, draft.body, draft.attachments, null, -1, false, false, true);
                    // Remembers which draft record is open in the composer.
                    draftRecordId = draft.id;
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
     * Shows the Preview of the message that openCompose has just built from a draft, with the
     * Preview's checks; its Send sends the draft.
     */
    private void sendSelectedDraft() {
        showPreview();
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
    private void importContacts(boolean fromMenu) {
        currentList = contactsVector;
        listStoreName = "Picoc";
        showProgress("Importing contacts...");
        this.importFromMenu = fromMenu;
        new Thread(new ContactImportTask(this)).start();
    }
    /**
     * Reloads the top page so the deleted entry disappears from its list.
     */
    private void deleteSelectedBookmark() {
        BookmarkList page = (BookmarkList) entries.lastElement();
        page.deleteEntry(editedBookmark);
        page.loadEntries(true, true);
    }

    /**
     * The request code is written before the worker starts, and authAction is set before start, so
     * both are in place when it runs.
     */
    private void deleteAllCredentials() {
        createWorker((byte) 21, true, false, (byte) 0, false);
        sendInt(1);
        authAction = 1;
        worker.start();
    }

    /**
     * Code 2 is followed by the selected entry's text. A selection is required, since index -1
     * would fail in getString.
     */
    private void deleteRealmCredentials() {
        createWorker((byte) 21, true, false, (byte) 0, false);
        sendInt(2);
        authAction = 2;
        sendText(authRealmList.getString(authRealmList.getSelectedIndex()));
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
     * The in-memory entry is removed in finally even if the store delete fails. accountList's
     * selection must not change between the two reads. Removing the last account also clears the
     * stored id list, saves the settings and reloads the accounts.
     */
    private void deleteSelectedAccount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(listStoreName, false);
            store.deleteRecord(((ParsedAddress) currentList.elementAt(accountList.getSelectedIndex())).id);
        } catch (RecordStoreException ignored) {
        } finally {
            closeRecordStore(null, store);
            currentList.removeElementAt(accountList.getSelectedIndex());
        }
        rebuildAccountList();
        if (currentList.size() > 0) {
            display.setCurrent(accountList);
        } else {
            if (currentList == contactsVector) {
                display.setCurrent(mainList);
            } else {
                settings.selectedAccounts = null;
                settings.selectedAccountCount = 0;
                saveSettings();
                accounts.removeAllElements();
                loadAccounts(true, this, accounts);
                display.setCurrent(emailMenuList);
            }
        }
    }
    /**
     * savedItems is in the same order as savedList, so one index serves both. The entry is
     * dropped from memory even when the store delete fails. An empty list returns to the menu that
     * owns it.
     */
    private void deleteSelectedSavedItem() {
        int index = savedList.getSelectedIndex();
        int recordId = ((SavedPage) savedItems.elementAt(index)).recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(currentStoreName(), false);
            store.deleteRecord(recordId);
        } catch (Exception ignored) {
        } finally {
            closeRecordStore(null, store);
        }
        savedItems.removeElementAt(index);
        if (savedItems.size() == 0) {
            if (savedItems == savedPages) {
                display.setCurrent(browserMenuList);
            } else {
                display.setCurrent(emailMenuList);
            }
        } else {
            showSavedList(savedList.getTitle());
        }
    }
    /**
     * Drops the whole store, then replaces whichever vector is current with an empty one so memory
     * matches the store.
     */
    private void deleteAllSavedItems() {
        try {
            RecordStore.deleteRecordStore(currentStoreName());
        } catch (Exception ignored) {
        }
        if (savedItems == savedMessages) {
            savedMessages = new Vector();
            display.setCurrent(emailMenuList);
        } else {
            savedPages = new Vector();
            display.setCurrent(browserMenuList);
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
        display.setCurrent(browserMenuList);
    }

    /**
     * Case-insensitive: the whole given text must match the start of a shortcut title, so "ab"
     * matches "ABC" but "abcd" does not. The first match wins. A null title or null typingShortcuts gives
     * null.
     */
    private Shortcut findByPrefix(String title) {
        Shortcut result = null;
        if (title != null && typingShortcuts != null) {
            Shortcut shortcut;
            for (Enumeration enumeration = typingShortcuts.elements(); enumeration.hasMoreElements();) {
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
     * The shortcut is removed from typingShortcuts in finally, even when the record delete fails, and the
     * list is redrawn either way.
     */
    private void deleteSelectedShortcut() {
        Shortcut shortcut = (Shortcut) typingShortcuts.elementAt(shortcutList.getSelectedIndex());
        if (shortcut != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picoy", false);
                store.deleteRecord(shortcut.recordId);
            } catch (RecordStoreException ignored) {
            } finally {
                closeRecordStore(null, store);
                typingShortcuts.removeElement(shortcut);
            }
        }
        showTypingShortcuts();
    }

    // dialogState tells which confirmation the Yes/No answer belongs to
    private void confirmFormAction(final Command command) {
        switch(dialogState) {
        case '\u0001':
            if(command == noCommand) {
                display.setCurrent(returnScreen);
            } else if(command == yesCommand) {
                showConfirmDialog((byte)6, "Would you like to save this draft message?");
            }
            break;
        case '\u0002':
            if(command == noCommand) {
                display.setCurrent(accountList);
            } else if(command == yesCommand) {
                deleteSelectedAccount();
            }
            break;
        case '\u0003':
            if(command == noCommand) {
                showMessageList(-1, null, 3, null, false);
            } else if(command == yesCommand) {
                confirmPending = false;
                commandAction(doneCommand, currentListView());
            }
            break;
        case '\u0004':
            if(command == noCommand) {
                showLastPage();
            } else if(command == yesCommand) {
                deleteSelectedBookmark();
            }
            break;
        case '\u0005':
            if(command == noCommand) {
                display.setCurrent(draftList);
            } else if(command == yesCommand) {
                deleteSelectedDraft();
            }
            break;
        case '\u0006':
            if(command == yesCommand) {
                saveDraftRecord();
            }

            if(mainList.getSelectedIndex() == emailIndex && (emailMenuList.getSelectedIndex() == receiveIndex || emailMenuList.getSelectedIndex() == searchIndex)) {
                if(isTopScreenType((byte)4)) {
                    showTopScreen();
                } else {
                    display.setCurrent(currentListView());
                }
            } else {
                returnFromCompose();
            }
            break;
        case '\u0007':
            if(command == yesCommand) {
                saveDraftAction();
            } else if(command == noCommand) {
                display.setCurrent(returnScreen);
            }
            break;
        case '\b':
            if(command == yesCommand) {
                deleteSelectedSavedItem();
            } else if(command == noCommand) {
                display.setCurrent(savedList);
            }
            break;
        case '\t':
            if(command == yesCommand) {
                deleteAllSavedItems();
            } else if(command == noCommand) {
                display.setCurrent(savedList);
            }
            break;
        case '\n':
            if(command == noCommand) {
                display.setCurrent(smsForm);
            } else if(command == yesCommand) {
                display.setCurrent(composeReturnScreen);
            }
            break;
        case '\u000b':
            if(command == noCommand) {
                display.setCurrent(smsForm);
            } else {
                captureMedia();
            }
            break;
        case '\f':
            if(command == yesCommand) {
                updateMessageFlags(deleteCommand);
            } else if(command == noCommand) {
                display.setCurrent(((PageState)screenStack.lastElement()).form);
            }
            break;
        case '\r':
            if(command == yesCommand) {
                importContacts(true);
            } else if(command == noCommand) {
                commandAction(newContactCommand, accountList);
            }
            break;
        case '\u000e':
            if(command == yesCommand) {
                deleteAllCredentials();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(authRealmList);
            }
            break;
        case '\u000f':
            if(command == yesCommand) {
                deleteRealmCredentials();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(confirmReturn);
            }
            break;
        case '\u0010':
            if(command == yesCommand) {
                deleteAllCookies();
            } else if(command == noCommand) {
                display.setCurrent(cookieDomainList);
            }
            break;
        case '\u0011':
            if(command == yesCommand) {
                deleteSelectedCookie();
            } else if(command == noCommand) {
                display.setCurrent(cookieNameList);
            }
            break;
        case '\u0012':
            if(command == yesCommand) {
                deleteDomainCookies();
            } else if(command == noCommand) {
                display.setCurrent(cookieNameList);
            }
            break;
        case '\u0013':
            if(command == yesCommand) {
                deleteAllFormData();
            } else if(command == noCommand) {
                display.setCurrent(formUrlList);
            }
            break;
        case '\u0014':
            if(command == yesCommand) {
                deleteSelectedFormUrl();
            } else if(command == noCommand) {
                display.setCurrent(formUrlList);
            }
            break;
        case '\u0015':
            if(command == yesCommand) {
                deleteAllFormElements();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(formElementList);
            }
            break;
        case '\u0016':
            if(command == yesCommand) {
                deleteSelectedFormElement();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(formElementList);
            }
            break;
        case '\u0017':
            if(command == yesCommand) {
                deleteShownFormElement();
            } else if(command == noCommand) {
                display.setCurrent(formElementForm);
            }
            break;
        case '\u0018':
            if(command == yesCommand) {
                clearImage();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(smsForm);
            }
            break;
        case '\u0019':
            if(command == yesCommand) {
                clearHistory();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(historyList);
            }
            break;
        case '\u001a':
            int selectedIndex;
            if(command == yesCommand) {
                if((selectedIndex = historyEntryList.getSelectedIndex()) >= 0) {
                    removeHistoryEntry((HistoryEntry)historyEntries.elementAt(selectedIndex), selectedIndex, true);
                }
            } else if(command == noCommand) {
                display.setCurrent(historyEntryList);
            }
            break;
        case '\u001b':
            if(command == yesCommand) {
                deleteSelectedShortcut();
            } else if(command == noCommand) {
                display.setCurrent(shortcutList);
            }
        }

    }

    private void accountFormAction(final Command command) {
        if(command == cancelCommand) {
            if(accountFormReturn != null) {
                display.setCurrent(accountFormReturn);
            } else if(currentList.size() == 0) {
                if(currentList == contactsVector) {
                    display.setCurrent(mainList);
                } else {
                    display.setCurrent(emailMenuList);
                }
            } else {
                display.setCurrent(accountList);
            }

        } else {
            int isAccountList;
            ParsedAddress contactEntry;
            if(command == saveCommand) {
                isAccountList = currentList == accounts?1:0;
                if(isAccountList != 0) {
                    EmailAccount accountSettings = (EmailAccount)selectedItem;
                    if(accountForm.size() == 1) {
                        String address = ((TextField)accountForm.get(0)).getString();
                        int atIndex;
                        String domain = address != null && address.length() != 0 && (atIndex = address.indexOf(64)) != -1?address.substring(atIndex + 1):null;
                        if(domain == null || domain.length() == 0) {
                            showMessage((byte)120, (byte)3, "Email address was incomplete. Please retry adding an email account using your full email address, like \'joe@example.com\'");
                            return;
                        }
                        emailConfigForm = createForm("Email Configuration");
                        emailConfigForm.addCommand(yesCommand);
                        emailConfigForm.addCommand(noCommand);
                        emailConfigForm.addCommand(cancelCommand);
                        emailConfigForm.append((new StringBuffer()).append("Allow Pico to find suggested email server settings for: ").append(domain).append("?").toString());
                        emailConfigForm.setCommandListener(this);
                        display.setCurrent(emailConfigForm);
                    } else {
                        if(advancedForm != null) {
                            accountSettings.title = ((TextField)advancedForm.get(0)).getString();
                            accountSettings.signature = ((TextField)advancedForm.get(1)).getString();
                            accountSettings.sendFormat = (byte)((ChoiceGroup)advancedForm.get(2)).getSelectedIndex();
                            accountSettings.sendEncoding = ((TextField)advancedForm.get(3)).getString();
                            // An emptied number field keeps the account's value.
                            try {
                                accountSettings.messagesPerDisplay = Integer.parseInt(((TextField)advancedForm.get(4)).getString());
                            } catch (NumberFormatException emptyField) {
                            }
                            boolean[] flags = new boolean[3];
                            ((ChoiceGroup)advancedForm.get(5)).getSelectedFlags(flags);
                            accountSettings.headerFlags = (flags[0]?1:0) | (flags[1]?2:0) | (flags[2]?4:0);
                            try {
                                accountSettings.previewLength = Integer.parseInt(((TextField)advancedForm.get(6)).getString());
                            } catch (NumberFormatException emptyField) {
                            }
                            ((ChoiceGroup)advancedForm.get(7)).getSelectedFlags(flags);
                            accountSettings.bccSelf = (byte)(flags[0]?1:0);
                            accountSettings.spamFilter = (byte)(flags[1]?1:0);
                        }

                        if(outgoingSettingsForm != null) {
                            accountSettings.outgoingProtocol = (byte)((ChoiceGroup)outgoingSettingsForm.get(0)).getSelectedIndex();
                            accountSettings.outgoingHost = ((TextField)outgoingSettingsForm.get(1)).getString();

                            try {
                                accountSettings.outgoingPort = Integer.parseInt(((TextField)outgoingSettingsForm.get(2)).getString());
                            } catch (NumberFormatException invalidPort) {
                                accountSettings.outgoingPort = 0;
                            }

                            accountSettings.outgoingUser = ((TextField)outgoingSettingsForm.get(3)).getString();
                            accountSettings.outgoingPassword = ((TextField)outgoingSettingsForm.get(4)).getString();
                        }

                        if(incomingSettingsForm != null) {
                            accountSettings.incomingProtocol = (byte)((ChoiceGroup)incomingSettingsForm.get(0)).getSelectedIndex();
                            accountSettings.incomingUser = ((TextField)incomingSettingsForm.get(1)).getString();
                            accountSettings.incomingHost = ((TextField)incomingSettingsForm.get(2)).getString();

                            try {
                                accountSettings.incomingPort = Integer.parseInt(((TextField)incomingSettingsForm.get(3)).getString());
                            } catch (NumberFormatException invalidPort) {
                                accountSettings.incomingPort = 0;
                            }

                            accountSettings.imapStartFolder = startFolderField.getString();
                            accountSettings.folderView = (byte)folderViewChoice.getSelectedIndex();
                        }

                        accountSettings.url = ((TextField)accountForm.get(0)).getString();
                        accountSettings.password = ((TextField)accountForm.get(1)).getString();
                        editedAccount = accountSettings;
                        if((accountSettings.incomingHost == null || accountSettings.incomingHost.length() == 0 || accountSettings.incomingPort <= 0) && (accountSettings.outgoingHost == null || accountSettings.outgoingHost.length() == 0 || accountSettings.outgoingPort <= 0)) {
                            showMessage((byte)105, (byte)3, "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if you need assistance with these settings.");
                        } else if(accountSettings.incomingHost != null && accountSettings.incomingHost.length() != 0 && accountSettings.incomingPort > 0) {
                            if(accountSettings.outgoingHost != null && accountSettings.outgoingHost.length() != 0 && accountSettings.outgoingPort > 0) {
                                saveEditedAccount();
                            } else if(accountSettings.outgoingPort == 0) {
                                showMessage((byte)104, (byte)2, "Missing Outgoing port (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            } else {
                                showMessage((byte)104, (byte)2, "Missing Outgoing server (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            }
                        } else if(accountSettings.incomingPort == 0) {
                            showMessage((byte)104, (byte)2, "Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        } else {
                            showMessage((byte)104, (byte)2, "Missing Incoming server (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        }
                    }
                } else {
                    if(currentCommand == newContactCommand) {
                        contactEntry = new ParsedAddress();
                    } else {
                        contactEntry = (ParsedAddress)selectedItem;
                    }

                    String contactEmail = ((TextField)accountForm.get(1)).getString();
                    String contactPhone = ((TextField)accountForm.get(2)).getString();
                    if((contactEmail == null || contactEmail.length() == 0) && (contactPhone == null || contactPhone.length() == 0)) {
                        showMessage((byte)-91, (byte)3, "You must specify at least an email address or phone number for each contact");
                        return;
                    }
                    contactEntry.title = ((TextField)accountForm.get(0)).getString();
                    contactEntry.url = contactEmail;
                    contactEntry.extra = contactPhone;

                    saveAccount(contactEntry);
                    if(currentCommand == newContactCommand) {
                        contactsVector.addElement(contactEntry);
                    }

                    rebuildAccountList();
                    if(nextScreen == null) {
                        display.setCurrent(accountList);
                        return;
                    }

                    String label = contactEntry.format();
                    int index = -1;
                    if(toList != null) {
                        index = toList.append(label, null);
                    }

                    if(ccList != null) {
                        index = ccList.append(label, null);
                    }

                    if(bccList != null) {
                        index = bccList.append(label, null);
                    }

                    if(nextScreen == toList) {
                        toList.setSelectedIndex(index, true);
                        refreshToList();
                    } else if(nextScreen == ccList) {
                        ccList.setSelectedIndex(index, true);
                        refreshCcList();
                    } else if(nextScreen == bccList) {
                        bccList.setSelectedIndex(index, true);
                        refreshBccList();
                    }
                }

            } else if(command == advancedCommand) {
                EmailAccount accountSettings = (EmailAccount)selectedItem;
                if(accountSettings.incomingProtocol == -1) {
                    accountSettings.incomingProtocol = 0;
                }

                if(accountSettings.outgoingProtocol == -1) {
                    accountSettings.outgoingProtocol = 0;
                }

                advancedForm = createForm("Advanced Settings");
                advancedForm.setCommandListener(this);
                advancedForm.addCommand(popImapCommand);
                advancedForm.addCommand(smtpCommand);
                advancedForm.addCommand(okCommand);
                advancedForm.addCommand(cancelCommand);
                advancedForm.append(createTextField("Display name: ", accountSettings.title, 128, TextField.ANY));
                advancedForm.append(createTextField("Signature: ", accountSettings.signature, 512, TextField.ANY));
                ChoiceGroup group;
                (group = new ChoiceGroup("Send email as: ", Choice.EXCLUSIVE, new String[] {"HTML", "Plain text"}, null)).setSelectedIndex(accountSettings.sendFormat, true);
                advancedForm.append(group);
                advancedForm.append(createTextField("Send email character encoding: ", accountSettings.sendEncoding, 16, TextField.ANY));
                advancedForm.append(createTextField("Messages per display: ", (new StringBuffer()).append("").append(accountSettings.messagesPerDisplay).toString(), 4, TextField.NUMERIC));
                (group = new ChoiceGroup("Display message headers: ", Choice.MULTIPLE, new String[] {"From", "Subject", "Date"}, null)).setSelectedIndex(0, (accountSettings.headerFlags & 1) == 1);
                group.setSelectedIndex(1, (accountSettings.headerFlags & 2) == 2);
                group.setSelectedIndex(2, (accountSettings.headerFlags & 4) == 4);
                advancedForm.append(group);
                advancedForm.append(createTextField("Number of preview characters of message body: ", (new StringBuffer()).append("").append(accountSettings.previewLength).toString(), 3, TextField.NUMERIC));
                (group = new ChoiceGroup("Misc: ", Choice.MULTIPLE, new String[] {"Bcc to self", "Enable spam filter"}, null)).setSelectedIndex(0, accountSettings.bccSelf == 1);
                group.setSelectedIndex(1, accountSettings.spamFilter == 1);
                advancedForm.append(group);
                display.setCurrent(advancedForm);
            }

        }
    }

    private void updateSavedPagesSettingsForm() {
        if(((ChoiceGroup)savedPagesSettingsForm.get(1)).isSelected(0)) {
            savedPagesSettingsForm.append(createTextField("Max number of web pages to keep in memory: ", (new StringBuffer()).append("").append(settings.maxSavedPages).toString(), 2, TextField.NUMERIC));
        } else if(savedPagesSettingsForm.size() > 2) {
            savedPagesSettingsForm.delete(2);
        }

    }

    private void advancedFormAction(final Command command) {
        if(command == cancelCommand) {
            advancedForm = null;
            display.setCurrent(accountForm);
        } else if(command == okCommand) {
            display.setCurrent(accountForm);
        } else {
            EmailAccount accountSettings;
            if(command == smtpCommand) {
                if(outgoingSettingsForm != null) {
                    display.setCurrent(outgoingSettingsForm);
                } else {
                    accountSettings = (EmailAccount)selectedItem;
                    outgoingSettingsForm = createForm("SMTP Settings");
                    outgoingSettingsForm.setCommandListener(this);
                    outgoingSettingsForm.setItemStateListener(this);
                    outgoingSettingsForm.addCommand(okCommand);
                    outgoingSettingsForm.addCommand(cancelCommand);
                    outgoingProtocolChoice = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, outgoingProtocolNames, null);
                    outgoingSettingsForm.append(outgoingProtocolChoice);
                    outgoingProtocolChoice.setSelectedIndex(accountSettings.outgoingProtocol, true);

                    outgoingServerField = createTextField(outgoingProtocolNames[accountSettings.outgoingProtocol] + " " + "Server", accountSettings.outgoingHost, 128, TextField.ANY);
                    outgoingSettingsForm.append(outgoingServerField);

                    String portText;
                    if(accountSettings.outgoingPort <= 0) {
                        portText = null;
                    } else {
                        portText = (new StringBuffer()).append("").append(accountSettings.outgoingPort).toString();
                    }

                    outgoingPortField = createTextField(outgoingProtocolNames[accountSettings.outgoingProtocol] + " " + "Port: ", portText, 6, TextField.NUMERIC);
                    outgoingSettingsForm.append(outgoingPortField);
                    String fieldValue = null;
                    if(accountSettings.outgoingUser != null && accountSettings.outgoingUser.length() != 0) {
                        fieldValue = accountSettings.outgoingUser;
                    } else if(currentCommand == cmdNewAccount) {
                        fieldValue = accountSettings.url;
                    }

                    outgoingSettingsForm.append(createTextField("SMTP username: ", fieldValue, 128, TextField.ANY));
                    if(accountSettings.outgoingPassword != null && accountSettings.outgoingPassword.length() != 0) {
                        fieldValue = accountSettings.outgoingPassword;
                    } else {
                        fieldValue = accountSettings.password;
                    }

                    outgoingSettingsForm.append(createTextField("SMTP password: ", fieldValue, 128, TextField.PASSWORD));
                    display.setCurrent(outgoingSettingsForm);
                }
            } else if(command == popImapCommand) {
                if(incomingSettingsForm != null) {
                    display.setCurrent(incomingSettingsForm);
                } else {
                    accountSettings = (EmailAccount)selectedItem;
                    incomingSettingsForm = createForm("POP/IMAP Settings");
                    incomingSettingsForm.setCommandListener(this);
                    incomingSettingsForm.setItemStateListener(this);
                    incomingSettingsForm.addCommand(okCommand);
                    incomingSettingsForm.addCommand(cancelCommand);
                    incomingProtocolChoice = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocolNames, null);
                    incomingSettingsForm.append(incomingProtocolChoice);
                    incomingProtocolChoice.setSelectedIndex(accountSettings.incomingProtocol, true);

                    usernameField = createTextField(incomingProtocolNames[accountSettings.incomingProtocol] + " " + "Username", accountSettings.incomingUser, 64, TextField.ANY);
                    incomingSettingsForm.append(usernameField);
                    incomingServerField = createTextField(incomingProtocolNames[accountSettings.incomingProtocol] + " " + "Server", accountSettings.incomingHost, 128, TextField.ANY);
                    incomingSettingsForm.append(incomingServerField);

                    String portText;
                    if(accountSettings.incomingPort <= 0) {
                        portText = null;
                    } else {
                        portText = (new StringBuffer()).append("").append(accountSettings.incomingPort).toString();
                    }

                    incomingPortField = createTextField(incomingProtocolNames[accountSettings.incomingProtocol] + " " + "Port: ", portText, 6, TextField.NUMERIC);
                    incomingSettingsForm.append(incomingPortField);
                    folderViewChoice = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[] {"All", "Subscribed"}, null);

                    startFolderField = createTextField("Start IMAP folder: ", accountSettings.imapStartFolder, 128, TextField.ANY);

                    folderViewIndex = -1;
                    lastProtocolIndex = -1;
                    updateImapFields();

                    display.setCurrent(incomingSettingsForm);
                }
            }
        }
    }

    private void handleReplyCommand(final Command command) {
        PageInfo item = currentItem(-1);
        if(item.messageNumber == -1) {
            showMessage((byte)114, (byte)3, "Cannot reply or forward to a folder");
        } else {
            ParsedAddress[] recipients;
            if(command == forwardCommand) {
                openCompose(2, item.accountNumber, null, null, null, (new StringBuffer()).append("FWD: ").append(item.name).toString(), null, null, item.parentFolder, item.messageNumber, false, false, true);
            } else if(command == replyCommand) {
                (recipients = new ParsedAddress[1])[0] = item.address;
                openCompose(1, item.accountNumber, recipients, null, null, (new StringBuffer()).append("Re: ").append(item.name).toString(), null, null, item.parentFolder, item.messageNumber, false, false, true);
            } else if(command == replyAllCommand) {
                (recipients = new ParsedAddress[1])[0] = item.address;
                openCompose(1, item.accountNumber, recipients, item.addresses, null, (new StringBuffer()).append("Re: ").append(item.name).toString(), null, null, item.parentFolder, item.messageNumber, false, false, true);
            }

            showComposeScreen();
        }
    }

    private void showMessageDetails() {
        PageInfo item = currentItem(-1);
        if(item.messageNumber == -1) {
            showMessage((byte)-119, (byte)3, "'Details' command only valid for messages, not folders");
        } else {
            createWorker((byte)6, false, false, (byte)0, false);
            sendIncomingSettings(item.accountNumber);
            sendText(item.parentFolder);
            sendInt(item.messageNumber);
            worker.start();
        }
    }

	private void frameAction(Command command) {
		Vector records;
		int count;

		if (command == detailsCommand) {
			stopWorker();
			showMessageDetails();
		} else if (command == moreMessagesCommand) {
			stopWorker();

			// A count of zero sends nothing and opens no request; the user gets "No more messages"
			// instead.
			if ((count = countEntries(records = currentRecords(), false)) != 0) {
				frameCommand = command;
				createWorker((byte) 3, true, false, (byte) 0, false);
				// The count goes out before the per-account entries, so it is the first value of
				// request 3.
				sendInt(count);

				if ((count = countEntries(records, true)) > 1) {
					multipleAccounts = true;
				} else {
					multipleAccounts = false;
				}

				int i = 0;
				PageInfo messageItem = null;

				// for each run of items with the same id, send the last one of the run
				while (i < records.size()) {
					// Skip leading items whose status is -1. If none remain, the outer loop ends.
					while (i < records.size()) {
						if ((messageItem = (PageInfo)records.elementAt(i)).messageNumber != -1) {
							break;
						}
						i++;
					}

					if (i >= records.size()) {
						break;
					}

					int id = messageItem.accountNumber;

					// A run ends only where the id changes, so the item sent is the run's last one
					// whatever its status. For ids 4,4,7 the second 4 and then the 7 are sent.
					while (i < records.size()) {
						if ((messageItem = (PageInfo)records.elementAt(i)).accountNumber != id) {
							break;
						}
						i++;
					}
					messageItem = (PageInfo)records.elementAt(i - 1);

					sendIncomingSettings(messageItem.accountNumber);
					sendInt(messageItem.messageNumber - 1);
					sendText(messageItem.parentFolder);
				}

				worker.start();
			} else {
				showMessage((byte) 3, (byte) 1, "No more messages");
			}
		} else if (command == backCommand) {
			stopWorker();

			// From the Search entry, Back returns to searchAccountList if one exists, else to
			// searchForm.
			if (emailMenuList.getSelectedIndex() == searchIndex) {
				resetState();

				if (searchAccountList != null) {
					display.setCurrent(searchAccountList);
				} else {
					display.setCurrent(searchForm);
				}
			} else if (frames.size() == 1) {
				resetState();

				if (accountSelectList == null) {
					display.setCurrent(emailMenuList);
				} else {
					display.setCurrent(accountSelectList);
				}
			} else {
				frames.removeElement(currentFrame());
				display.setCurrent(currentListView());
			}
		} else if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
			stopWorker();
			PageInfo item;

			// Items with status -1 are fetched through request 3 with a single entry and their
			// body. Every other item opens as a page through request 4.
			if ((item = currentItem(-1)).messageNumber == -1) {
				frameCommand = openCommand;
				createWorker((byte) 3, true, false, (byte) 0, false);
				multipleAccounts = false;
				sendInt(1);
				sendIncomingSettings(item.accountNumber);
				sendInt(-1);
				sendText(item.folderPath);
				worker.start();
			} else {
				clearScreenStack();
				accounts.elementAt(item.accountNumber);
				item.isUnread = false;
				currentUrl = null;
				createWorker((byte) 4, true, settings.loadImages, settings.imageQuality,
					settings.saveMessages);
				sendIncomingSettings(item.accountNumber);
				sendText(item.parentFolder);
				sendInt(item.messageNumber);
				sendText("");
				worker.start();
			}
		} else if (command == stopCommand) {
			stopWorker();
			List list = currentListView();
			list.removeCommand(stopCommand);
			list.setTicker(null);
		} else if (command == deleteCommand || command == markReadCommand ||
				command == markUnreadCommand) {
			stopWorker();
			lastActionCommand = command;
			if (command == deleteCommand) {
				// Only Delete arms the confirmation. Mark read and unread go straight through on
				// Done.
				confirmPending = true;
			}
			showMessageList(currentListView().getSelectedIndex(), null, 2, command, false);
		} else if (command == doneCommand) {
			stopWorker();
			int size;
			int selectedCount;

			// An empty view has nothing to act on and just restores the list.
			if ((size = (currentListView()).size()) == 0) {
				showMessageList(-1, null, 3, null, false);
			} else {
				boolean[] flags = new boolean[size];
				selectedCount = currentListView().getSelectedFlags(flags);

				if (selectedCount > 0) {
					// The confirmation dialog appears only when the action is Delete, it is armed,
					// and confirmDelete is set. Otherwise the request is sent at once.
					if (lastActionCommand != deleteCommand || !confirmPending || !settings.confirmDelete) {
						int requestType = 0;

						// These request codes (7, 11, 12) must match the ones in
						// updateMessageFlags.
						if (lastActionCommand == deleteCommand) {
							requestType = 7;
						} else if (lastActionCommand == markReadCommand) {
							requestType = 11;
						} else if (lastActionCommand == markUnreadCommand) {
							requestType = 12;
						}
						createWorker((byte) requestType, true, false, (byte) 0, false);
						sendInt(selectedCount);

						for (int i = 0; i < size; i++) {
							if (flags[i]) {
								PageInfo messageItem = currentItem(listIndexMap[i]);
								sendIncomingSettings(messageItem.accountNumber);
								// The visible row number is sent, while the item itself is looked
								// up through listIndexMap.
								sendInt(i);
								sendText(messageItem.parentFolder);
								sendInt(messageItem.messageNumber);
							}
						}
						worker.start();
					} else {
						showConfirmDialog((byte) 3, "Are you sure you want to delete" +
							" all selected messages?");
					}
				} else {
					showMessageList(-1, null, 3, null, false);
				}
			}
		} else if (command == cancelCommand) {
			stopWorker();
			showMessageList(-1, null, 3, null, false);
		} else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
			stopWorker();
			handleReplyCommand(command);
		} else if (command == refreshCommand) {
			stopWorker();

			// At the root frame, Refresh replays the account-level selection. It goes through
			// accountSelectList when there is more than one account, else through emailMenuList.
			if (frames.size() == 1) {
				if (accounts.size() > 1) {
					commandAction(nextCommand, accountSelectList);
				} else {
					commandAction(selectCommand, emailMenuList);
				}
			} else {
				// The command is read from the top frame before that frame is removed, so
				// replaying it rebuilds that level rather than stacking a copy.
				Command action = currentFrame().openingCommand;
				frames.removeElement(frames.lastElement());
				commandAction(action, currentListView());
			}
		}
	}

	private void saveDocument(PageState document, boolean isEmailMsg) {
		RecordStore recordStore = null;
		boolean ok = true;
		String recordStoreName;
		Vector cache;

		if (isEmailMsg) {
			// Emails and pages go to separate record stores and separate in-memory caches; the
			// choice of cache also picks the success text.
			recordStoreName = "Picom";
			cache = savedMessages;
		} else {
			recordStoreName = "Picop";
			cache = savedPages;
		}

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);

			String screenTitle = null;
			if (document.form != null) {
				screenTitle = document.form.getTitle();
			}

			if (screenTitle == null) {
				screenTitle = "<Untitled>";
			}

			// Layout rule: record byte 0 is left as is and bytes 1..64 hold the title.
			if (screenTitle.length() > 64) {
				screenTitle = screenTitle.substring(0, 64);
			}

			// pad the title with spaces past the 64-byte header slot
			while (screenTitle.length() <= 64) {
				screenTitle += " ";
			}

			byte[] record = document.snapshot;
			// The record must be at least 65 bytes long. A shorter or null record throws, and the
			// catch turns that into "Unable to save".
			System.arraycopy(screenTitle.getBytes(), 0, record, 1, 64);

			int id = recordStore.addRecord(record, 0, record.length);
			cache.addElement(new SavedPage(id, record));
		} catch (Exception ex) {
			ok = false;
		} finally {
			// The store is closed on both success and failure.
			closeRecordStore(null, recordStore);
		}

		if (ok) {
			String successMessage;

			if (cache == savedMessages) {
				successMessage = "Email message has been successfully saved in 'Pico -> " +
					"Email -> Saved Msgs'";
			} else {
				successMessage = "Web page has been successfully saved in 'Pico -> " +
					"Browser -> Saved Pages'";
			}
			// Removing both save commands and dropping the record stops the same document from
			// being saved twice.
			document.form.removeCommand(savePageCommand);
			document.form.removeCommand(saveMsgCommand);
			document.snapshot = null;
			showMessage((byte) -105, (byte) 1, successMessage);
		} else {
			showMessage((byte) -104, (byte) 3, "Unable to save this document");
		}
	}

	private void updateMessageFlags(Command command) {
		int requestType;

		if (command == deleteCommand) {
			requestType = 7;
		} else if (command == markReadCommand) {
			requestType = 11;
		} else if (command == markUnreadCommand) {
			requestType = 12;
		} else {
			requestType = 0;
		}
		// A single-message action uses no row mapping: count 1, row 0.
		listIndexMap = null;
		createWorker((byte) requestType, true, false, (byte) 0, false);
		sendInt(1);
		PageInfo messageItem = currentItem(-1);
		sendIncomingSettings(messageItem.accountNumber);
		sendInt(0);
		sendText(messageItem.parentFolder);
		sendInt(messageItem.messageNumber);
		worker.start();
	}

	private void pageAction(Command command) {
		PageState screen = (PageState)screenStack.lastElement();

		if (command == backCommand) {
			stopWorker();

			// Back leaves the browser only from the last history screen when it has no pending
			// sub-views. The destination then depends on which main and sub menu entries are
			// selected.
			if (screenStack.size() <= 1 && (screen.pendingItems == null ||
					screen.pendingItems.size() <= 0)) {
				if (screenStack.size() == 1) {
					((PageState)screenStack.lastElement()).release();
				}
				clearScreenStack();

				if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() != savedMsgsIndex) {
					display.setCurrent(currentListView());
				} else if (mainList.getSelectedIndex() == settingsIndex) {
					display.setCurrent(advancedSettingsForm);
				} else if (mainList.getSelectedIndex() == browserIndex && browserMenuList.getSelectedIndex() == savedPagesIndex) {
					display.setCurrent(savedList);
				} else if (mainList.getSelectedIndex() == browserIndex && browserMenuList.getSelectedIndex() == historyIndex) {
					display.setCurrent(historyEntryList);
				} else if (mainList.getSelectedIndex() == browserIndex && browserMenuList.getSelectedIndex() == bookmarksIndex &&
						entries != null && entries.size() > 0) {
					showLastPage();
					return;
				} else if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == savedMsgsIndex) {
					display.setCurrent(savedList);
				} else {
					returnFromCompose();
					return;
				}

			} else {
				// The top screen is popped only once its pending sub-views are used up. Reaching
				// here with none pending means the stack held more than one screen, so lastElement
				// below cannot fail.
				if (screen.pendingItems == null || screen.pendingItems.size() == 0) {
					screenStack.removeElement(screen);

					screen.release();
					screen = (PageState)screenStack.lastElement();
				}

				// This applies to whichever screen is now on top. Its pending sub-views are
				// unwound one per Back, last first.
				if (screen.pendingItems == null || screen.pendingItems.size() == 0) {
					display.setCurrent(screen.form);
					return;
				}
				Object current = screen.pendingItems.lastElement();

				screen.pendingItems.removeElement(current);

				if (current instanceof List) {
					display.setCurrent((List)current);
				} else {
					// A pending Item is shown within its owning screen rather than as a screen of
					// its own.
					showItemOrForm((Item)current, screen.form);
				}
			}
		} else if (command == stopCommand) {
			stopWorker();
			(screen.form).removeCommand(stopCommand);
			(screen.form).setTicker(null);
		} else if (command == addBookmarkCommand) {
			savedEntries = entries;
			showBookmarkForm(true, new Bookmark(this, -1, (screen.form).getTitle(),
				screen.url));
		} else if (command == savePageCommand) {
			saveDocument(screen, false);
			return;
		} else if (command == saveMsgCommand) {
			saveDocument(screen, true);
			return;
		} else if (command == okCommand) {
			display.setCurrent(advancedSettingsForm);
		} else if (command == topCommand) {
			Item item;

			if ((item = findAnchor(screen, "#top")) != null) {
				showItemOrForm(item, screen.form);
			}
		} else if (command == bottomCommand) {
			Item item;

			if ((item = findAnchor(screen, "#bottom")) != null) {
				showItemOrForm(item, screen.form);
			}
		} else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
			handleReplyCommand(command);
		} else if (command == deleteCommand) {
			if (settings.confirmDelete) {
				showConfirmDialog((byte) 12, "Are you sure you want to delete this" +
					" message?");
			} else {
				updateMessageFlags(deleteCommand);
			}
		} else if (command == markReadCommand || command == markUnreadCommand) {
			updateMessageFlags(command);
		} else if (command == detailsCommand) {
			showMessageDetails();
		} else if (command == enterUrlCommand) {
			showUrlForm();
		} else if (command == smsUrlCommand) {
			showSmsForm(null, null, null, currentUrl);
		} else if (command == reloadCommand) {
			PageState entry;

			// Reload needs a top entry with a URL and silently does nothing otherwise.
			if (screenStack == null || screenStack.size() <= 0 ||
					(entry = (PageState)screenStack.lastElement()) == null ||
					entry.url == null) {
				return;
			}
			// The old entry is removed and released before the page is requested again with its
			// saved image, image quality and keep-copy flags.
			screenStack.removeElement(entry);
			entry.release();
			createWorker((byte) 5, true, entry.loadImages, entry.imageQuality,
					entry.keepCopy);
			currentUrl = entry.url;
			sendText(entry.url);
			worker.start();
		} else if (command == findCommand) {
			findForm = createForm("Find");
			// The search text is limited to 128 characters and prefilled with the previous search.
			findForm.append(createTextField("Search for: ", lastSearchText, 128, TextField.ANY));
			ChoiceGroup choiceGroup = new ChoiceGroup(null, Choice.MULTIPLE,
				new String[] {"Exact match"}, null);
			choiceGroup.setSelectedIndex(0, settings.exactMatch);
			findForm.append(choiceGroup);
			(findForm).addCommand(cancelCommand);
			(findForm).addCommand(findFirstCommand);
			(findForm).addCommand(findNextCommand);
			(findForm).setCommandListener(this);
			display.setCurrent(findForm);
		}
	}



	private void azResultListAction(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(azFilterList);
		} else if (command == okCommand) {
			// OK applies the filtered picks and returns to the full contact list. Cancel returns
			// to the letter index without applying them.
			applySelection(azResultList);
			display.setCurrent(contactChoiceList);
		}
	}

	private void digitResultListAction(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(digitFilterList);
		} else if (command == okCommand) {
			applySelection(digitResultList);
			display.setCurrent(contactChoiceList);
		}
	}

	private void azFilterListAction(Command command) {
		if (command ==  backCommand) {
			display.setCurrent(contactChoiceList);
			return;
		} else if (command == selectCommand || command == List.SELECT_COMMAND &&
				!settings.touchscreen) {
			String name = azFilterList.getString(azFilterList.getSelectedIndex());
			// The result list holds only matching contacts, so its indexes differ from
			// contactChoiceList. Earlier selections are copied over row by row using the index
			// append returns.
			azResultList = new List(name, singleChoice? Choice.EXCLUSIVE : Choice.MULTIPLE);
			int size = contactChoiceList.size();

			for (int i = 0; i < size; i++) {
				ParsedAddress contactEntry = new ParsedAddress(contactChoiceList.getString(i));

				if (matchesItem(name, contactEntry)) {
					int idx = azResultList.append(contactEntry.format(), null);

					if (contactChoiceList.isSelected(i)) {
						azResultList.setSelectedIndex(idx, true);
					}
				}
			}
			(azResultList).setCommandListener(this);
			(azResultList).addCommand(cancelCommand);
			(azResultList).addCommand(okCommand);
			display.setCurrent(azResultList);
		}
	}

	private void digitFilterListAction(Command command) {
		if (command == backCommand) {
			display.setCurrent(contactChoiceList);
			return;
		} else if (command == selectCommand || command == List.SELECT_COMMAND &&
				!settings.touchscreen) {
			String name = digitFilterList.getString(digitFilterList.getSelectedIndex());
			digitResultList = new List(name, singleChoice? Choice.EXCLUSIVE : Choice.MULTIPLE);
			int size = contactChoiceList.size();

			for (int i = 0; i < size; i++) {
				ParsedAddress contactEntry = new ParsedAddress(contactChoiceList.getString(i));

				if (matchesTitle(name, contactEntry)) {
					int idx = digitResultList.append(contactEntry.format(), null);

					if (contactChoiceList.isSelected(i)) {
						digitResultList.setSelectedIndex(idx, true);
					}
				}
			}
			(digitResultList).setCommandListener(this);
			(digitResultList).addCommand(cancelCommand);
			(digitResultList).addCommand(okCommand);
			display.setCurrent(digitResultList);
		}
	}

	private void lockFormAction(Command command) {
		if (command == exitCommand) {
			// Settings are saved before the MIDlet asks to be destroyed.
			saveSettings();
			notifyDestroyed();
		} else if (command == okCommand) {
			// On a wrong password the whole field is cleared and the login form is shown again.
			if (settings.password.equals(((TextField)lockForm.get(0)).getString())) {
				display.setCurrent(mainList);
			} else {
				((TextField)lockForm.get(0)).delete(0, ((TextField)
				lockForm.get(0)).size());
				display.setCurrent(lockForm);
			}
		}
	}


	private void fromListAction(Command command) {
		if (command == backCommand) {
			if (mainList.getSelectedIndex() == browserIndex) {
				display.setCurrent(((PageState)screenStack.lastElement()).form);
			} else if (mainList.getSelectedIndex() == emailIndex) {
				if (emailMenuList.getSelectedIndex() == draftsIndex || emailMenuList.getSelectedIndex() == sendIndex) {
					display.setCurrent(emailMenuList);
				} else if (emailMenuList.getSelectedIndex() == receiveIndex) {
					display.setCurrent(((PageState)screenStack.lastElement()).form);
				} else {
					display.setCurrent(emailMenuList);
				}
			} else {
				display.setCurrent(mainList);
			}
		} else if (command == okCommand) {
			// While fromListHasBack is set, the first OK swaps Back for Cancel on fromList, just
			// once.
			if (fromListHasBack) {
				fromListHasBack = false;
				fromList.removeCommand(backCommand);
				(fromList).addCommand(cancelCommand);
			}
			display.setCurrent(returnScreen);
		} else if (command == cancelCommand) {
			// Cancel discards the selection before returning.
			restoreSelection(fromList);
			display.setCurrent(returnScreen);
		}
	}

	private void recipientListAction(Command command, Displayable recipientList) {
		if (command == azCommand) {
			StringBuffer letters = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			contactChoiceList = (List)display.getCurrent();
			azFilterList = new List("A-Z", Choice.IMPLICIT);
			(azFilterList).setCommandListener(this);
			(azFilterList).addCommand(backCommand);
			StringBuffer letter = new StringBuffer();
			int length = letters.length();

			// Only letters that match at least one item get a row.
			for (int i = 0; i < length; i++) {
				letter.setLength(0);
				letter.append(letters.charAt(i));

				if (matchesAnyItem(letter.toString())) {
					azFilterList.append(letter.toString(), null);
				}
			}

			// Select is offered only when some letter matched, so an empty index offers just Back.
			if (azFilterList.size() > 0) {
				(azFilterList).addCommand(selectCommand);
			}
			display.setCurrent(azFilterList);
		} else if (command == digitsCommand) {
			showDigitIndex();
		} else if (command == mostPopularCommand) {
			showMostPopular();
		} else if (command == cancelCommand) {
			restoreSelection((List)recipientList);
			display.setCurrent(returnScreen);
		} else if (command == okCommand) {

			if (returnScreen == smsForm) {
				StringBuffer all = new StringBuffer();
				boolean ok = appendSelectedEntries(null, toList, all);

				// With no recipients, the summary reads "None".
				if (all.length() == 0) {
					all.append("None\n");
				}
				recipientsSummary = new StringItem("To: ", all.toString());
				(smsForm).delete((smsForm).size() - 1);
				(smsForm).append(recipientsSummary);

				// If any contact was skipped, the user sees the explanation instead of returning
				// straight to the form.
				if (ok) {
					display.setCurrent(smsForm);
				} else {
					showMessage((byte) -92, (byte) 2, "Some contacts" +
						" were not added as recipients as they did not have a phone number" +
						" (SMS or MMS) or email address (MMS only)");
				}
				return;

			} else if (returnScreen == phoneForm) {
				// For the phone form only the single selected contact is used, and its phone goes
				// into the form's first field.
				int index = toList.getSelectedIndex();
				boolean ok = false;

				if (index != -1) {
					String s = toList.getString(index);

					if (s != null && s.length() != 0) {
						ParsedAddress contactEntry = new ParsedAddress(s);

						// A contact without a phone leaves the field unchanged and shows an error.
						if (contactEntry.extra != null && contactEntry.extra.length() != 0) {
							((TextField)phoneForm.get(0)).setString(contactEntry.extra);
							ok = true;
						}
					}
				}

				if (ok) {
					display.setCurrent(phoneForm);
					return;
				}
				showMessage((byte) -87, (byte) 3, "This contact has no" +
					" phone number");
				return;
			}
			display.setCurrent(returnScreen);

		} else if (command == newContactCommand) {
			currentList = contactsVector;
			listStoreName = "Picoc";
			selectedItem = null;
			currentCommand = newContactCommand;
			showEditForm(returnScreen, recipientList);
		} else if (command == selectAllCommand || command == unselectAllCommand) {
			boolean select = command == selectAllCommand;
			List list = (List)recipientList;

			for (int i = list.size() - 1; i >= 0; i--) {
				list.setSelectedIndex(i, select);
			}
		}
	}

    // Shows the screen that belongs to the code of the last alert
    private void navigateByCode() {
        // The first argument of showMessage ends up in alertType. For example,
        // code 118 returns to accountSelectList and code 100 returns to searchForm.
        switch (alertType) {
            case -128:
                display.setCurrent(cookieDomainList);
                break;

            case -127:
            case -120:
            case -112:
            case -105:
            case -104:
            case -103:
            case 117:
            case 119:
            case 122:
                showTopScreen();
                break;

            case -126:
            case 123:
                display.setCurrent(advancedSettingsForm);
                break;

            // The selected entry is removed before the list is shown again. Once the list is
            // empty, control goes back to advancedSettingsForm instead of an empty list.
            case -125:
                authRealmList.delete(authRealmList.getSelectedIndex());
                if (authRealmList.size() > 0)
                    display.setCurrent(authRealmList);
                else
                    display.setCurrent(advancedSettingsForm);
                break;

            case -124:
            case -122:
                display.setCurrent(authRealmList);
                break;

            case -123:
                display.setCurrent(advancedSettingsForm);
                break;

            case -121:
            case -113:
            case 116:
                display.setCurrent(alertReturn);
                break;

            case -119:
                display.setCurrent(currentListView());
                break;

            case -117:
            case -116:
            case -115:
            case 110:
            case 112:
            case 113:
                display.setCurrent(returnScreen);
                break;

            case -114:
            case -88:
                display.setCurrent(accountList);
                break;

            case -111:
                display.setCurrent(alertReturn);
                break;

            case -106:
            case -99:
                display.setCurrent(smsForm);
                break;

            case -102:
            case 101:
                display.setCurrent(emailMenuList);
                break;

            case -101:
                display.setCurrent(browserMenuList);
                break;

            case -98:
                display.setCurrent(formElementList);
                break;

            case -97:
                display.setCurrent(formElementForm);
                break;

            case -96:
                // formDataDeleteMode decides which list lost an entry. When the last form element
                // goes, the owning form URL entry is removed as well, and so on up to
                // advancedSettingsForm.
                if (formDataDeleteMode == 1) {
                    formUrlList.delete(formUrlList.getSelectedIndex());
                    if (formUrlList.size() == 0)
                        display.setCurrent(advancedSettingsForm);
                    else
                        display.setCurrent(formUrlList);
                } else if (formDataDeleteMode == 3 || formDataDeleteMode == 5) {
                    formElementList.delete(formElementList.getSelectedIndex());
                    if (formElementList.size() == 0) {
                        formUrlList.delete(formUrlList.getSelectedIndex());
                        if (formUrlList.size() == 0)
                            display.setCurrent(advancedSettingsForm);
                        else
                            display.setCurrent(formUrlList);
                    } else
                        display.setCurrent(formElementList);
                }
                break;

            case -95:
                if (formDataDeleteMode == 2) {
                    display.setCurrent(advancedSettingsForm);
                } else if (formDataDeleteMode == 4) {
                    formUrlList.delete(formUrlList.getSelectedIndex());
                    if (formUrlList.size() == 0)
                        display.setCurrent(advancedSettingsForm);
                    else
                        display.setCurrent(formUrlList);
                }
                break;

            case -94:
                if (formDataDeleteMode == 1) {
                    display.setCurrent(formUrlList);
                } else if (formDataDeleteMode == 3) {
                    display.setCurrent(formElementList);
                } else if (formDataDeleteMode == 5) {
                    display.setCurrent(formElementForm);
                }
                break;

            case -93:
                if (formDataDeleteMode == 2) {
                    display.setCurrent(advancedSettingsForm);
                } else if (formDataDeleteMode == 4) {
                    display.setCurrent(formUrlList);
                }
                break;

            case -92:
                display.setCurrent(smsForm);
                break;

            case -91:
                display.setCurrent(alertReturn);
                break;

            case -90: {
                // the last screen on the stack
                display.setCurrent(((PageState) screenStack.lastElement()).form);
                break;
            }

            case -89:
                if (importFromMenu) {
                    if (contactsVector.size() == 0)
                        commandAction(newContactCommand, accountList);
                    else
                        commandAction(selectCommand, mainList);
                } else {
                    rebuildAccountList();
                    display.setCurrent(accountList);
                }
                break;

            case -87:
                display.setCurrent(phoneForm);
                break;

            case -86:
                display.setCurrent(browserMenuList);
                break;

            case -84:
                display.setCurrent(alertReturn);
                break;

            case 1:
            case 120:
                display.setCurrent(accountForm);
                break;

            case 3:
            case 114:
                showMessageList(-1, null, 3, null, false);
                break;

            case 100:
                display.setCurrent(searchForm);
                break;

            case 102:
                display.setCurrent(searchAccountList);
                break;

            case 103:
                fetchMessages((String) null);
                break;

            case 104:
                saveEditedAccount();
                break;

            case 105:
                commandAction(advancedCommand, accountForm);
                break;

            case 106:
                display.setCurrent(alertReturn);
                break;

            case 111:
                // The browserIndex test comes first; only the emailIndex entry looks further at
                // emailMenuList.
                if (mainList.getSelectedIndex() == browserIndex) {
                    // the last screen on the stack
                    display.setCurrent(((PageState) screenStack.lastElement()).form);
                } else if (mainList.getSelectedIndex() != emailIndex) {
                    display.setCurrent(mainList);
                } else if (emailMenuList.getSelectedIndex() == sendIndex
                        || emailMenuList.getSelectedIndex() == draftsIndex) {
                    // Send and Drafts have no message list to go back to.
                    display.setCurrent(emailMenuList);
                } else {
                    clearScreenStack();
                    display.setCurrent(currentListView());
                }
                break;

            case 118:
                display.setCurrent(accountSelectList);
                break;

            case 121:
                showLastPage();
                break;

            case 124:
                display.setCurrent(cookieDomainList);
                break;

            case 125:
            case 126:
                // Only code 125 removes the selected cookie. Both codes then drop the domain
                // entry once its cookie list is empty.
                if (alertType == 125)
                    cookieNameList.delete(cookieNameList.getSelectedIndex());
                if (cookieNameList.size() > 0) {
                    display.setCurrent(cookieNameList);
                } else {
                    cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                    if (cookieDomainList.size() > 0)
                        display.setCurrent(cookieDomainList);
                    else
                        display.setCurrent(advancedSettingsForm);
                }
                break;

            case 127:
                if (cookieAction == 2) {
                    cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                    if (cookieDomainList.size() > 0)
                        display.setCurrent(cookieDomainList);
                    else
                        display.setCurrent(advancedSettingsForm);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
                break;

            default:
                display.setCurrent(alertReturn);
                break;
        }
    }

    private void accountSelectAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(emailMenuList);
            return;
        }
        if (command == nextCommand) {
            int numberSelected;
            numberSelected = countSelected(accountSelectList);
            if (numberSelected == 0) {
                showMessage((byte) 118, (byte) 3, "No accounts selected");
                return;
            }
            // Indices are stored in list order. For example, with entries 0 and 2 of three
            // selected, the count is 2 and the stored array is {0, 2}.
            settings.selectedAccountCount = countSelected(accountSelectList);
            if (settings.selectedAccountCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                int j = 0;
                for (int k = 0; k < accountSelectList.size() && j < settings.selectedAccountCount; k++) {
                    if (accountSelectList.isSelected(k)) {
                        settings.selectedAccounts[j++] = k;
                    }
                }
                // If the count and the indices found disagree, both are cleared so the saved
                // settings never hold a partial array.
                if (j != settings.selectedAccountCount) {
                    settings.selectedAccounts = null;
                    settings.selectedAccountCount = 0;
                }
            }
            saveSettings();
            frameCommand = null;
            createWorker((byte) 3, true, false, (byte) 0, false);
            sendInt(numberSelected);
            // Only a send to more than one account sets multipleAccounts.
            if (numberSelected > 1)
                multipleAccounts = true;
            else
                multipleAccounts = false;
            // This walks accounts by index against accountSelectList, so both must hold the same
            // accounts in the same order.
            for (int k = 0; k < accounts.size(); k++) {
                if (accountSelectList.isSelected(k)) {
                    sendIncomingSettings(k);
                    sendInt(-1);
                    sendText("");
                }
            }
            worker.start();
        }
    }

    private void showAttachments() {
        if (attachmentLoader == null) {
            showMessage((byte) -121, (byte) 1, "This phone does not allow access to the filesystem Attachment of local files is disabled");
            return;
        }
        // An empty attachment list opens the file browser directly instead of showing an empty
        // list.
        if (attachmentList.size() == 0) {
            commandAction(attachFileCommand, attachmentList);
        } else {
            display.setCurrent(attachmentList);
        }
    }

    private void attachmentListAction(Command command) {
        if (command == okCommand) {
            display.setCurrent(returnScreen);
            return;
        }
        if (command == removeCommand) {
            int index;
            index = attachmentList.getSelectedIndex();
            if (index != -1) {
                attachmentList.delete(index);
            }
            // The attachment summary is rebuilt only when the editor is the screen to return to.
            // smsForm item 2 must be a StringItem.
            if (returnScreen == smsForm) {
                StringItem info;
                info = ((StringItem) smsForm.get(2));
                StringBuffer buffer;
                buffer = new StringBuffer();
                int row;
                int size;
                row = 0;
                size = attachmentList.size();
                // With no attachments left, the summary reads "None", hasAttachments is cleared and the
                // remove command is withdrawn. Two files "a" and "b" give "a\nb\n".
                if (size == 0) {
                    buffer.append("None\n");
                    hasAttachments = false;
                    smsForm.removeCommand(removeAttachmentCommand);
                } else {
                    while (row < size) {
                        buffer.append(attachmentList.getString(row) + "\n");
                        row++;
                    }
                }
                info.setText(buffer.toString());
                display.setCurrent(smsForm);
            }
            return;
        }
        if (command == attachFileCommand) {
            attachmentLoader.show(this, display, attachmentList, false, null, null, settings.touchscreen, settings.confirmDelete);
        } else if (command == cancelCommand) {
            display.setCurrent(smsForm);
        }
    }

    private String accountEmailAt(int index) {
        // Any index outside the account vector, including the -1 from a list with no selection,
        // gives null.
        if (index >= 0 && index < accounts.size()) {
            return ((ParsedAddress) accounts.elementAt(index)).url;
        } else {
            return null;
        }
    }

    // Writes the selected entries, padded with empty strings up to the selection count
    private void writeSelectedList(DataOutputStream outputStream, List selectionList) throws IOException {
        int writtenCount;
        int selectedCount;
        int listSize;
        selectedCount = countSelected(selectionList);
        outputStream.writeInt(selectedCount);
        listSize = selectionList.size();
        writtenCount = 0;
        for (int k = 0; k < listSize; k++) {
            if (!selectionList.isSelected(k)) {
                continue;
            }

            outputStream.writeUTF(selectionList.getString(k));
            writtenCount++;
        }
        // Padding keeps the written count and the number of strings equal even if fewer entries
        // are found selected than were counted. For example, a count of 3 with only 2 selected
        // entries found writes one extra "".
        while (writtenCount < selectedCount) {
            outputStream.writeUTF("");
            writtenCount++;
        }
    }

    private boolean saveDraftRecord() {
        RecordStore recordStore;
        ByteArrayOutputStream byteArrayStream;
        DataOutputStream outputStream;
        boolean saved;
        byteArrayStream = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(byteArrayStream);
        saved = true;
        try {
            String accountEmail;
            accountEmail = null;
            if (countSelected(fromList) > 0) {
                accountEmail = accountEmailAt(fromList.getSelectedIndex());
            } else {
                accountEmail = accountEmailAt(0);
            }

            // A missing account email is stored as "" so writeUTF always receives a string.
            if (accountEmail == null || accountEmail.length() == 0) {
                accountEmail = "";
            }
            outputStream.writeUTF(accountEmail);
            // Each list is written as an int count followed by exactly that many strings, so the
            // reader can size each section before reading it.
            writeSelectedList(outputStream, toList);
            writeSelectedList(outputStream, ccList);
            writeSelectedList(outputStream, bccList);

            if (isSubjectEmpty()) {
                // see if subject is set
                outputStream.writeUTF("");
            } else {
                outputStream.writeUTF(((TextField) subjectForm.get(0)).getString());
            }
            if (isBoxEmpty(bodyBox)) {
                // see if message body is set
                outputStream.writeUTF("");
            } else {
                outputStream.writeUTF(bodyBox.getString());
            }

            if (attachmentList == null || attachmentList.size() == 0) {
                outputStream.writeInt(0);
            } else {
                outputStream.writeInt(attachmentList.size());
                for (int index = 0; index < attachmentList.size(); index++) {
                    outputStream.writeUTF(attachmentList.getString(index));
                }
            }

            outputStream.flush();
        } catch (IOException e) {
            saved = false;
        }
        if (saved) {
            recordStore = null;
            try {
                // Each field is written in a fixed order: account email, the toList, ccList and
                // bccList selections, subject, body, then the attachment count and names. Whatever
                // reads a draft back must follow the same order.
                recordStore = RecordStore.openRecordStore("Picod", true);
                byte[] buffer;
                buffer = byteArrayStream.toByteArray();
                // When draftRecordId is -1, a new record is added and its id is kept so later
                // saves overwrite the same draft.
                if (draftRecordId == -1) {
                    draftRecordId = recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    try {
                        recordStore.setRecord(draftRecordId, buffer, 0, buffer.length);
                    } catch (InvalidRecordIDException e) {
                        draftRecordId = recordStore.addRecord(buffer, 0, buffer.length);
                    }
                }
            } catch (RecordStoreException e) {
                return false;
            } finally {
                closeRecordStore(null, recordStore);
            }
        }
        return saved;
    }

    private void returnFromCompose() {
        if (mainList.getSelectedIndex() == emailIndex) {
            display.setCurrent(emailMenuList);
        } else if (mainList.getSelectedIndex() == browserIndex) {
            display.setCurrent(browserMenuList);
        } else {
            display.setCurrent(mainList);
        }
    }

    private void saveDraftAction() {
        if (pendingCommand == saveCommand) {
            // Read before saving, because saveDraftRecord replaces -1 with the new record id;
            // isNewDraft picks "saved" over "updated".
            boolean isNewDraft = draftRecordId == -1;
            boolean saved = saveDraftRecord();
            if (!saved) {
                showMessage((byte) -117, (byte) 3, "Failed to save this draft");
            } else if (isNewDraft) {
                showMessage((byte) -116, (byte) 1, "Successfully saved message in 'Pico -> Email -> Drafts'");
            } else {
                showMessage((byte) -115, (byte) 1, "Successfully updated message in 'Pico -> Email -> Drafts'");
            }
        } else {
            if (saveDraftRecord()) {
                returnFromCompose();
            } else {
                // On a failed save-and-exit, the editor is remembered so that code -117 in
                // navigateByCode returns to it instead of leaving the compose screens.
                returnScreen = display.getCurrent();
                showMessage((byte) -117, (byte) 3, "Failed to save this draft");
            }
        }
    }

    private void confirmSaveDraft() {
        // Set before either path so the confirm dialog or the result message can return to the
        // screen that issued the save.
        returnScreen = display.getCurrent();
        if (composeMode > 0) {
            showConfirmDialog((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item. Proceed?");
            return;
        } else {
            saveDraftAction();
            return;
        }
    }

    private void subjectFormAction(Command command) {
        if (command == cancelCommand) {
            returnScreen = display.getCurrent();

            // The save-draft prompt (code 6) is offered only for the emailIndex/draftsIndex
            // entry. Every other entry asks whether to abort instead.
            if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == draftsIndex) {
                showConfirmDialog((byte) 6, "Would you like to save this draft message?");
            } else {
                showConfirmDialog((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (command == msgBodyCommand) {
            display.setCurrent(bodyBox);
        } else if (command == toCommand) {
            refreshToList();
        } else if (command == ccCommand) {
            refreshCcList();
        } else if (command == bccCommand) {
            refreshBccList();
        } else if (command == fromCommand) {
            refreshFromList();
        } else if (command == previewCommand) {
            showPreview();
        } else if (command == attachmentsCommand) {
            showAttachments();
        } else if (command == saveCommand || command == saveExitCommand) {
            // Kept so that saveDraftAction, which may run only after the reply-to confirmation,
            // can still tell Save from Save & exit.
            pendingCommand = command;
            confirmSaveDraft();
        }
    }

    // Finds a shortcut whose key stands as a whole word at the given index
    private Shortcut findShortcutAt(String text, int index) {
        Enumeration enumerator;
        enumerator = typingShortcuts.elements();
        // The first shortcut in typingShortcuts order that matches wins, so keys that are prefixes of others
        // depend on that order.
        while (enumerator.hasMoreElements()) {
            Shortcut sc;
            sc = (Shortcut) enumerator.nextElement();
            // The key matches case-insensitively and only as a whole word: at the start of the
            // text or after a separator, and ending at the end of the text or before a separator.
            // regionMatches returns false when the key runs past the end, so no bounds check is
            // needed. An empty key matches nothing (the caller would not move past it).
            if (sc.shortcut.length() > 0 && text.regionMatches(true, index, sc.shortcut, 0, sc.shortcut.length())
                    && (index == 0 || isSeparatorChar(text.charAt(index - 1)))
                    && (index + sc.shortcut.length() == text.length() || index + sc.shortcut.length() < text.length()
                    && isSeparatorChar(text.charAt(index + sc.shortcut.length())))) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Null or empty text yields "". The scan continues after the replaced key in the original
     * text, so an expansion is never itself expanded. For example, with key "brb", "ok brb"
     * becomes "ok " followed by its expansion, while "abrbx" is left unchanged.
     */
    private String expandShortcuts(String text) {
        StringBuffer buffer;
        buffer = new StringBuffer();
        if (text != null && text.length() != 0) {
            int k = 0;
            int j = text.length();
            while (k < j) {
                Shortcut sc;
                sc = findShortcutAt(text, k);
                if (sc == null) {
                    buffer = buffer.append(text.charAt(k));
                    k++;
                } else {
                    buffer = buffer.append(sc.expansion);
                    k += sc.shortcut.length();
                }
            }
        }
        return buffer.toString();
    }

    private void bodyBoxAction(Command command) {
        if (command == cancelCommand) {
            returnScreen = display.getCurrent();
            if ((mainList.getSelectedIndex() == emailIndex) && (emailMenuList.getSelectedIndex() == draftsIndex)) {
                showConfirmDialog((byte) 6, "Would you like to save this draft message?");
            } else {
                showConfirmDialog((byte) 1, "Are you sure you want to abort sending this message?");
            }
            return;
        }
        if (command == subjectCommand) {
            display.setCurrent(subjectForm);
        } else if (command == toCommand) {
            refreshToList();
        } else if (command == ccCommand) {
            refreshCcList();
        } else if (command == bccCommand) {
            refreshBccList();
        } else if (command == fromCommand) {
            refreshFromList();
        } else if (command == previewCommand) {
            showPreview();
        } else if (command == attachmentsCommand) {
            showAttachments();
        } else if (command == saveCommand || command == saveExitCommand) {
            pendingCommand = command;
            confirmSaveDraft();
        } else if (command == expandCommand) {
            // Expansion replaces the whole body text, so the caret position is not kept.
            bodyBox.setString(expandShortcuts(bodyBox.getString()));
        }
    }

    private void searchFormAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(emailMenuList);
        } else if (command == nextCommand) {
            String input;
            input = ((TextField) searchForm.get(0)).getString();
            // Input that is only whitespace counts as empty. Code 100 returns to searchForm.
            if (input == null || input.trim().length() == 0) {
                showMessage((byte) 100, (byte) 3, "Enter at least one search word");
            } else {
                // With a single account there is nothing to choose, so searchAccountList is set to null
                // and the search runs at once.
                if (accounts.size() == 1) {
                    searchAccountList = null;
                    sendSearchRequest();
                } else {
                    searchAccountList = new List("Accounts to Search", List.MULTIPLE);
                    fillList(searchAccountList, accounts, null, false, true);
                    searchAccountList.addCommand(backCommand);
                    searchAccountList.addCommand(searchCommand);
                    searchAccountList.setCommandListener(this);
                    display.setCurrent(searchAccountList);
                }
            }
        }
    }

    private void searchAccountListAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(searchForm);
        } else if (command == searchCommand) {
            int accountCount = countSelected(searchAccountList);
            // Code 102 returns to the account choice list so the selection can be corrected.
            if (accountCount == 0)
                showMessage((byte) 102, (byte) 3, "Select at least one account to search");
            else
                sendSearchRequest();
        }
    }

    private void updateLinkOptions() {
        if (((ChoiceGroup) linkOptionsForm.get(0)).isSelected(0)) {
            linkOptionsForm.append(createTextField("Minimum number of links in a set: ", settings.minLinksInSet + "", 3, TextField.NUMERIC));
        } else if (linkOptionsForm.size() > 1) {
            linkOptionsForm.delete(1);
        }
    }

    // Shows the image quality choice only while the first option is selected
    private void updateImageOptions() {
        if (((ChoiceGroup) imageForm.get(0)).isSelected(0)) {
            // The size check stops repeated state changes from appending a second quality group.
            if (imageForm.size() == 1) {
                ChoiceGroup qualityGroup;
                qualityGroup = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
                // settings.imageQuality must be 0, 1 or 2. Any other value makes setSelectedIndex
                // throw IndexOutOfBoundsException.
                qualityGroup.setSelectedIndex(settings.imageQuality, true);
                imageForm.append(qualityGroup);
            }
        } else if (imageForm.size() > 1) {
            imageForm.delete(1);
        }
    }

    private void advancedSettingsAction(Command command) {
        if (command == imagesCommand) {
            // The images form is built once and reused. accountListAction clears it, so the next
            // opening after that builds it again.
            if (imageForm != null) {
                display.setCurrent(imageForm);
                return;
            }
            imageForm = createForm("Image Settings");
            imageForm.setItemStateListener(this);
            imageForm.setCommandListener(this);
            imageForm.addCommand(cancelCommand);
            imageForm.addCommand(okCommand);

            ChoiceGroup choices;
            choices = new ChoiceGroup("Images: ", ChoiceGroup.EXCLUSIVE, new String[] {"On", "Off"}, null);
            // Index 0 is "On" and 1 is "Off", so the setting maps to these two positions.
            choices.setSelectedIndex((settings.loadImages ? 0 : 1), true);
            imageForm.append(choices);
            updateImageOptions();
            display.setCurrent(imageForm);
        } else if (command == cookiesCommand) {
            createWorker((byte)13, true, false, (byte)0, false);
            worker.start();
            return;
        } else if (command == cancelCommand) {
            // Cancel throws away the advanced settings form and its sub-forms so they are rebuilt
            // next time and Ok on the settings screen stores none of their edits, then returns to
            // the settings screen.
            advancedSettingsForm = imageForm = smsSettingsForm = fontSizeForm = linkOptionsForm = savedPagesSettingsForm = null;
            display.setCurrent(settingsForm);
        } else if (command == okCommand) {
            display.setCurrent(settingsForm);
            return;
        } else if (command == basicAuthCommand) {
            createWorker((byte)19, true, false, (byte)0, false);
            worker.start();
            return;
        } else if (command == smsCommand) {
            smsSettingsForm = createForm("SMS Settings");
            smsSettingsForm.append(
                createTextField("Max text msg length: ", "" + settings.smsLength, 4, TextField.NUMERIC));
            // The encoding, capture and delivery option items exist only when mmsSender is
            // present. Anything that reads this form back must allow for them being missing.
            if (mmsSender != null) {
            smsSettingsForm.append(
                createTextField("SMS character encoding: ", settings.smsCharset, 32, TextField.ANY));

            ChoiceGroup captureAs;
            captureAs = new ChoiceGroup("Capture photos as: ", ChoiceGroup.EXCLUSIVE, new String[] {"video", "image"}, null);
            // Index 1 means capture as image and 0 means video.
            captureAs.setSelectedIndex((settings.captureAsImage ? 1 : 0), true);
            smsSettingsForm.append(captureAs);

            final String[] deliveryOptionNames =
                new String[] {"Get notified when message is read", "Send anonymously"};
            ChoiceGroup deliveryOptions = new ChoiceGroup("Delivery options",
                    ChoiceGroup.MULTIPLE, deliveryOptionNames, null);
            // The option order is fixed: 0 is read notification and 1 is anonymous sending.
            deliveryOptions.setSelectedIndex(0, settings.notifyOnRead);
            deliveryOptions.setSelectedIndex(1, settings.sendAnonymously);
            smsSettingsForm.append(deliveryOptions);

            }
            smsSettingsForm.addCommand(okCommand);
            smsSettingsForm.addCommand(cancelCommand);
            smsSettingsForm.setCommandListener(this);
            display.setCurrent(smsSettingsForm);
        } else if (command == savedPagesCommand) {
            savedPagesSettingsForm = createForm("Saved Pages Settings");
            ChoiceGroup saveGroup;
            String[] saveOptionNames;

            // Save msg command
            saveOptionNames = new String[] {"Enable 'Save msg' command"};
            // Each option is a separate one-item group, so in either group the option is always at
            // index 0.
            saveGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, saveOptionNames, null);
            saveGroup.setSelectedIndex(0, settings.saveMessages);
            savedPagesSettingsForm.append(saveGroup);

            // Save page command
            saveOptionNames = new String[] {"Enable 'Save page' command"};
            saveGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, saveOptionNames, null);
            saveGroup.setSelectedIndex(0, settings.savePages);
            savedPagesSettingsForm.append(saveGroup);

            savedPagesSettingsForm.setItemStateListener(this);
            savedPagesSettingsForm.addCommand(cancelCommand);
            savedPagesSettingsForm.addCommand(okCommand);
            savedPagesSettingsForm.setCommandListener(this);
            updateSavedPagesSettingsForm();
            display.setCurrent(savedPagesSettingsForm);
        } else if (command == myInfoCommand) {
            openUrl("myinfo://", true, (byte)0, true);
        } else if (command == formDataCommand) {
            createWorker((byte)24, true, false, (byte)0, false);
            worker.start();
            return;
        } else if (command == fontSizeCommand) {
                fontSizeForm = createForm("Font Size");
                ChoiceGroup choices = new ChoiceGroup(
                    "Display content using size: ",
                    ChoiceGroup.EXCLUSIVE,
                    new String[] {"Small", "Medium", "Large"}, null);
                // fontSize is used directly as the index, so it must be 0, 1 or 2 (Small, Medium,
                // Large). Any other value makes setSelectedIndex throw.
                choices.setSelectedIndex(settings.fontSize, true);
                fontSizeForm.append(choices);
                fontSizeForm.addCommand(okCommand);
                fontSizeForm.addCommand(cancelCommand);
                fontSizeForm.setCommandListener(this);
                display.setCurrent(fontSizeForm);
        } else if (command == linkSetsCommand) {
            linkOptionsForm = createForm("Link sets");
            linkOptionsForm.setCommandListener(this);
            linkOptionsForm.setItemStateListener(this);
            linkOptionsForm.addCommand(okCommand);
            linkOptionsForm.addCommand(cancelCommand);
            final String[] linkOptionNames = new String[] {"Enable grouping consecutive links into a '(N) links' button"};
            groupingChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, linkOptionNames, null);
            groupingChoice.setSelectedIndex(0, settings.groupingLinks);
            linkOptionsForm.append(groupingChoice);
            updateLinkOptions();
            display.setCurrent(linkOptionsForm);
        } else if (command == shortcutsCommand) {
            showTypingShortcuts();
        }
    }

    private void dialNumber(String phoneNumber) {
        try {
            // Any failure from the platform request, including an unsupported tel: scheme, ends up
            // as the same error message.
            platformRequest("tel:" + phoneNumber);
        } catch (Exception e) {
            showMessage((byte) -113, (byte) 3, "Unable to place this phone call");
        }
    }

    private void accountListAction(Command command) {
        // Without the touchscreen interface, selecting an entry edits it
        if (command == List.SELECT_COMMAND && !settings.touchscreen) {
            command = editCommand;
        }
        currentCommand = command;
        emailAddress = null;
        selectedItem = null;
        accountForm = null;
        advancedForm = null;
        incomingSettingsForm = null;
        imageForm = null;
        outgoingSettingsForm = null;
        incomingServerField = null;
        incomingPortField = null;
        outgoingServerField = null;
        outgoingPortField = null;
        emailConfigForm = null;
        incomingProtocolChoice = null;
        outgoingProtocolChoice = null;
        folderViewChoice = null;
        // A value of -1 means no pending entry and no previous selection.
        folderViewIndex = -1;
        lastProtocolIndex = -1;
        startFolderField = null;
        editedAccount = null;
        // Every per-screen form, field and editor reference is dropped before this collection
        // hint, so the screens built for the previous command can be reclaimed before the next
        // command builds new ones.
        System.gc();

        if (command == cmdAdd) {
            selectedItem = null;
            showEditForm(null, null);
        }
        else if (command == editCommand) {
            // This needs a non-empty list with a selection. The positions in accountList must match
            // currentList one to one, and getSelectedIndex returns -1 when nothing is selected,
            // which makes elementAt throw.
            selectedItem = currentList.elementAt(accountList.getSelectedIndex());
            showEditForm(null, null);
        }
        else if (command == deleteCommand) {
            // With confirmation on, the delete waits for the answer to prompt type 2. Otherwise
            // the selected entry is deleted at once.
            if (settings.confirmDelete) {
                ParsedAddress accountRecord = (ParsedAddress)currentList.elementAt(accountList.getSelectedIndex());
                String prompt=fillPlaceholder(
                    "Are you sure you want to delete '%1'?", accountRecord.describe());
                showConfirmDialog((byte)2, prompt);
            } else {
                deleteSelectedAccount();
            }
        }
        else if (command == backCommand) {

            // The contacts list goes back to the main menu. Every other list goes back to
            // emailMenuList.
            if (currentList == contactsVector) {
                display.setCurrent(mainList);
            } else {
                display.setCurrent(emailMenuList);
            }

        }
        else if (command == phoneCommand) {

                ParsedAddress contact=
                    (ParsedAddress)currentList.
                    elementAt(accountList.getSelectedIndex());
                String phone = contact.extra;
                if (phone == null || phone.length() == 0) {
                    showMessage((byte) -114, (byte) 3,
                        fillPlaceholder("Missing phone number for contact: '%1'", contact.describe()));
                } else {
                    showPhoneForm(contact);
                }
        }
        else if (command == cmdSendSms) {
            ParsedAddress contact=
                (ParsedAddress)currentList.
                elementAt(accountList.getSelectedIndex());

                // The contact needs an SMS address. The message that explains why not depends on
                // which messaging service is present.
                if (hasRecipientInfo(contact)) {
                    showSmsForm(contact, null, null, null);
                }
                else if (mmsSender != null) {
                    showMessage((byte) -88, (byte) 3,
                        fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'",
                        contact.describe()));
                } else if (smsSender != null) {
                    showMessage((byte) -114, (byte) 3,
                        fillPlaceholder("Missing phone number for contact: '%1'", contact.describe()));
                }
        }
        else if (command == cmdImport) {
            importContacts(false);
        }
    }

    private boolean isTopScreenType(byte type) {
        // An empty stack or a null top entry counts as no match.
        if (screenStack != null && screenStack.size() > 0) {
            PageState entry=
                (PageState)screenStack.
                    lastElement();

            if (entry != null) {
                if (entry.type == type) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private void showTopScreen() {
        // When the stack is empty this does nothing, and the current screen stays.
        if (screenStack != null && screenStack.size() > 0) {
            PageState entry=
                (PageState)screenStack.
                    lastElement();

            if (entry != null) {
                display.setCurrent(entry.form);
            }
        }
    }

    private void prepareRecipients(Form form, boolean forPhoneOnly, ParsedAddress contact) {
        ParsedAddress[] contactArray = null;
        // A single contact is wrapped as a one-element array. A null contact passes no recipients
        // at all.
        if (contact != null) {
            contactArray = new ParsedAddress[] {contact};
        }
        // Only contacts with a phone number are offered for phone-only use, or whenever mmsSender is absent.
        boolean phoneRequired = forPhoneOnly || mmsSender == null;
        openCompose(0, -1, contactArray, null, null,
                null,
                null,
                null,
                null,
                -1,
                forPhoneOnly,
                phoneRequired,
                false);
        returnScreen = form;
    }

    private void showPhoneForm(ParsedAddress contact) {

        // The screen shown before the phone form is recorded so that leaving the form can go back
        // to it.
        composeReturnScreen = display.getCurrent();

        phoneForm = createForm("Phone");
        // A null contact opens the form with an empty number field.
        String toPhone = contact == null ? null : contact.extra;
        TextField toField = createTextField("Phone #: ", toPhone, 32, TextField.PHONENUMBER);
        phoneForm.append(toField);

        prepareRecipients(phoneForm, true, contact);
        phoneForm.addCommand(contactsCommand);
        phoneForm.addCommand(phoneCommand);
        phoneForm.addCommand(cancelCommand);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
    }

    private void showSmsForm(ParsedAddress contact, String photoName,
        byte[] photo, String msg) {

        deliveryOptionsForm = null;
        // Priority is always reset to 1 here, so a new form always shows "Normal".
        priority = 1;
        smsImageName = photoName;
        // The photo goes into the shared static smsImageData, which the image item below and the
        // remove-image command use.
        smsImageData = photo;
        composeReturnScreen = display.getCurrent();
        smsForm = createForm("Send SMS");
        TextField messageField = createTextField("Msg: ",
            msg, settings.smsLength, TextField.ANY);
        smsForm.append(messageField);
        if (mmsSender != null) {
            StringItem status = new StringItem("Priority: ", null);
            String priorityName;
            if (priority == 0) {
                priorityName = "High";
            } else if (priority == 1) {
                priorityName = "Normal";
            } else {
                priorityName = "Low";
            }

            status.setText(priorityName + "\n");
            smsForm.append(status);
        }
        if (mmsSender != null && attachmentLoader != null) {
            StringItem status = new StringItem("Attachments: ", null);
            hasAttachments = false;
            status.setText("None\n");
            smsForm.addCommand(attachFileCommand);
            smsForm.append(status);
        }
        if (mmsSender != null) {
            if (camera != null) smsForm.addCommand(snapPhotoCommand);

            if (smsImageData == null) {
                smsForm.append(new StringItem("Image: ", "None\n"));
                hasSmsImage = false;
            }
            else try {
                smsForm.append(
                    new ImageItem("Image: ",
                        Image.createImage(smsImageData, 0, smsImageData.length),
                            ImageItem.LAYOUT_DEFAULT, "[image]"));
                smsForm.addCommand(removeImageCommand);
                hasSmsImage = true;
            } catch (Exception ignore) {
                smsImageData = null;
                smsForm.append(new StringItem("Image: ", "None\n"));
                hasSmsImage = false;
            }
        }

        recipientsSummary = new StringItem("To: ", null);
        if (contact != null) {
            recipientsSummary.setText(contact.describe() + "\n");
        } else {
            recipientsSummary.setText("None\n");
        }
        smsForm.append(recipientsSummary);

        prepareRecipients(smsForm, false, contact);

        if (mmsSender != null) {
            smsForm.addCommand(priorityCommand);
        }
        smsForm.addCommand(sendToCommand);
        returnScreen = smsForm;
        // When attachments are not supported, any previous attachment list is cleared so it does
        // not carry over to this message.
        if (mmsSender == null || attachmentLoader == null) {
            attachmentList = null;
        }

        if (mmsSender != null) {
            smsForm.addCommand(deliveryOptionsCommand);
        }

        smsForm.addCommand(cancelCommand);
        smsForm.addCommand(sendCommand);

        smsForm.setCommandListener(this);
        display.setCurrent(smsForm);
    }

    private void showTypingShortcuts() {

        shortcutList = new List("Typing Shortcuts", List.IMPLICIT);

        int count = 0;

        // The typingShortcuts vector must be set before this screen opens. The list positions follow its
        // order, so a list index is also an index into typingShortcuts.
        for (count = 0; count < typingShortcuts.size(); ++count) {
            Shortcut item=(Shortcut)typingShortcuts.elementAt(count);
            shortcutList.append(item.shortcut, null);
        }

        shortcutList.addCommand(backCommand);
        shortcutList.addCommand(newShortcutCommand);
        // Edit and Delete appear only when there is at least one shortcut, so they never act on an
        // empty selection.
        if (shortcutList.size() > 0) {
            shortcutList.addCommand(editCommand);
            shortcutList.addCommand(deleteCommand);
        }
        shortcutList.setCommandListener(this);

        display.setCurrent(shortcutList);
    }

    private void showSavedList(String title) {

        // With no title given, the title is the selected string of the current screen. That screen
        // must be a List with a selection, or the cast or getString fails.
        if (title == null) {
            List current=(List)display.getCurrent();

            int sel = current.getSelectedIndex();
            title = current.getString(sel);
        }

        // Choosing the Browser entry on the main menu lists savedPages. Every other caller
        // gets savedMessages.
        if (mainList.getSelectedIndex() == browserIndex) {
            savedItems = savedPages;
        } else {
            savedItems = savedMessages;
        }

        savedList = new List(title, List.IMPLICIT);

        int count = 0;

        for (count = 0; count < savedItems.size(); ++count) {
            SavedPage item=(SavedPage)savedItems.elementAt(count);
            savedList.append(item.title, null);
        }

        // After the loop, count equals the number of pages. Open and Delete are offered only when
        // there is at least one page, so they always have a valid selection.
        if (count > 0) {
            savedList.addCommand(openCommand);
            savedList.addCommand(deleteCommand);
            savedList.addCommand(deleteAllCommand);
        }

        savedList.addCommand(backCommand);
        savedList.setCommandListener(this);
        display.setCurrent(savedList);
    }

    private void mainListAction(Command command) {
        // With the touchscreen interface, the list's own select command also opens the chosen
        // entry.
        if (command == selectCommand ||
            (settings.touchscreen && command == List.SELECT_COMMAND)) {
            int selected = mainList.getSelectedIndex();

            if (selected == emailIndex) {

                display.setCurrent(emailMenuList);

            } else if (selected == browserIndex) {

                display.setCurrent(browserMenuList);

            } else if (selected == smsIndex) {

                showSmsForm(null, null, null, null);

            } else if (selected == phoneIndex) {

                showPhoneForm((ParsedAddress)null);

            } else if (selected == fileExplorerIndex) {

                attachmentLoader.show(this, display, mainList, true, null, null, settings.touchscreen, settings.confirmDelete);

            } else if (selected == contactsIndex) {

                // accountList is cleared so rebuildAccountList builds a new list for the contacts.
                accountList = null;
                currentList = contactsVector;
                listTitle = "Contacts";
                listStoreName = "Picoc";
                rebuildAccountList();
                // With no contacts, the list is not shown. When there is no phone contact source,
                // this goes straight to the new-contact form; otherwise it offers to import first.
                if (contactsVector.size() == 0) {
                    if (contactService == null) {
                        // The list passed here is the freshly rebuilt accountList.
                        commandAction(newContactCommand, accountList);
                    } else {
                        showConfirmDialog((byte)13, "Import contacts from phone contact list into Pico?");
                    }
                } else {
                    display.setCurrent(accountList);
                }

            } else if (selected == (settingsIndex)) {

                settingsForm = createForm("Settings");

                TextField newPasswordField = createTextField("Pico password: ", settings.password, 32, TextField.PASSWORD);
                settingsForm.append(newPasswordField);

                ChoiceGroup group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] {"Enable touchscreen interface"}, null);
                group.setSelectedIndex(0, settings.touchscreen);
                settingsForm.append(group);

                group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] {"Confirm deletions"}, null);
                group.setSelectedIndex(0, settings.confirmDelete);
                settingsForm.append(group);

                group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                    new String[] {"Enable typing shortcuts"}, null);
                group.setSelectedIndex(0, settings.shortcutsEnabled);
                settingsForm.append(group);

                settingsForm.addCommand(okCommand);
                settingsForm.addCommand(advancedCommand);
                settingsForm.addCommand(cancelCommand);
                settingsForm.setCommandListener(this);

                display.setCurrent(settingsForm);

            } else if (selected == (statisticsIndex)) {

                statisticsForm = createForm("Statistics");
                statisticsForm.addCommand(okCommand);
                statisticsForm.addCommand(resetCommand);

                // The counts shown follow which services exist. With both present the line ends
                // like ", 3 SMS, 1 MMS messages"; with only smsSender it ends ", 3 SMS
                // messages"; with neither, only the data size appears.
                String usage = "Since reset: " + formatSize(settings.resetBytes) + " data";
                if (smsSender != null || mmsSender != null) {
                    // smsSinceReset and mmsSinceReset are shown as the SMS and MMS counts since
                    // reset. Below, smsThisMonth and mmsThisMonth are shown as this month's
                    // SMS and MMS counts.
                    usage += ", " + smsSinceReset + " SMS";
                }
                if (mmsSender != null) {
                    usage += ", " + mmsSinceReset + " MMS";
                }
                if (smsSender != null || mmsSender != null) {
                    usage += " messages";
                }
                usage += "\n";
                statisticsForm.append(usage);

                String resetDate;
                // A resetTime of 0 means the counters were never reset.
                if (settings.resetTime == 0L) {
                    resetDate = "Never";
                } else {
                    Date date = new Date(settings.resetTime);
                    Calendar calendar = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
                    calendar.setTime(date);
                    // Calendar.MONTH counts from 0, so January (0) is shown as 1. The date is
                    // written day/month/year in the default time zone.
                    resetDate =
                           "" + calendar.get(Calendar.DATE) + "/"
                          + (calendar.get(Calendar.MONTH) + 1) + "/"
                          + calendar.get(Calendar.YEAR);

                }
                statisticsForm.append("Reset date: " + resetDate
                    + "\n");
                statisticsForm.append("Data this month: " + formatSize(settings.monthlyBytes) + "\n");
                if (smsSender != null || mmsSender != null) {
                    statisticsForm.append("SMS this month: " + smsThisMonth + "\n");
                }
                if (mmsSender != null) {
                    statisticsForm.append("MMS this month: " + mmsThisMonth + "\n");
                }
                statisticsForm.setCommandListener(this);
                display.setCurrent(statisticsForm);

            } else if (selected == (usersGuideIndex)) {
                openUrl("http://proxy.vendor.example/app/2.3/usersguide.html", true, (byte)0, true);
            } else if (selected == (aboutIndex)) {
                openUrl("http://proxy.vendor.example/app/2.3/about.html", true, (byte)0, true);
            } else if (selected == (tellAFriendIndex)) {
                // With no email account, the invitation goes out as an SMS when a messaging
                // service exists. Otherwise the user is told to set up an account first.
                if (accounts == null || accounts.size() == 0) {
                    if (mmsSender != null || smsSender != null) {
                        showSmsForm(null, null, null,
                            "Check out Pico, a free productivity app from Example Labs. Download by entering http://vendor.example/wap into the browser on your phone.");
                    } else {
                        showMessage((byte) 106, (byte) 3,
                            "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'");
                    }
                } else {

                    openCompose(0, -1, null, null, null,
   "Check out Pico!", "I wanted to let you know about Pico, a fast, free and feature-" +
   " rich mobile application from Example Labs (http://www.vendor.example) " +
   "that runs on any Java- enabled or Symbian cellphone. Pico includes an email client" +
   " (simple account setup, attachments, HTML messages, automatic spam removal), a full HTML"+
   " Web browser (links, graphics, bookmarks), an SMS / MMS client (send photos, files," +
   " text), file explorer (preview, launch, create, delete) and much more. Download this" +
   " free app by entering http://vendor.example/wap into the browser on your phone and" +
   " clicking on the download link -- enjoy!", null, null, -1, false, false, true);
                    showComposeScreen();
                }
            } else if (selected == (privacyIndex)) {
                openUrl("http://proxy.vendor.example/app/2.3/privacy.html", true, (byte)0, true);
            } else if (selected == (supportIndex)) {
                openUrl("http://support/", true, (byte)0, true);
            }
        } else if (command == exitCommand) {
            // notifyDestroyed does not make the platform call destroyApp, so the settings are
            // saved here first or they would be lost on exit.
            saveSettingsQuietly();
            notifyDestroyed();
        }
    }

	private boolean[] historyCategories = new boolean[4];

	private static final String HISTORY_STORE = "Picoh";

	private void emailMenuListAction(Command command)
	{
		// The list's own select action only counts when touchscreen is off; otherwise only the
		// explicit Select command acts.
		if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
			int selectedIndex = emailMenuList.getSelectedIndex();

			if (selectedIndex == savedMsgsIndex) {
				if (this.savedMessages.size() == 0) {
					this.showMessage(
						(byte)-102,
						(byte)1,
						"You have no saved email messages"
					);
				} else {
					this.showSavedList((String)null);
				}
			} else if (selectedIndex == receiveIndex) {
				this.resetState();
				if (this.accounts.size() == 0) {
					this.showMessage((byte)106, (byte)3, "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'");
				} else {
					// With several accounts the user picks which to use, with the accounts that
					// containsId accepts pre-selected. A single account starts the worker at once.
					if (this.accounts.size() > 1) {
						this.accountSelectList = new List("Select Accounts", List.MULTIPLE);
						this.accountSelectList.addCommand(backCommand);
						this.accountSelectList.addCommand(nextCommand);
						this.accountSelectList.setCommandListener(this);

						for (int ai = 0; ai < this.accounts.size(); ++ai) {
							EmailAccount emailAccount = (EmailAccount)this.accounts.elementAt(ai);
							int aidx;

							if (containsId(aidx = this.accountSelectList.append(emailAccount.format(), null)))
								{
								this.accountSelectList.setSelectedIndex(aidx, true);
								}
						}

						this.display.setCurrent(this.accountSelectList);
					} else {
						accountSelectList = null;
						multipleAccounts = false;
						frameCommand = null;
						this.createWorker((byte)3, true, false, (byte)0, false);
						sendInt(1);
						this.sendIncomingSettings(0);

						sendInt(-1);
						this.sendText("");

						worker.start();
					}
				}
			} else if (selectedIndex == sendIndex) {
				this.openCompose(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
				showComposeScreen();
			} else if (selectedIndex == accountsIndex) {
				this.accountList = null;

				currentList = accounts;
				listTitle = "Accounts";
				listStoreName = "Picoa";

				this.rebuildAccountList();

				// With no accounts yet, the account list is skipped and new account creation
				// starts directly.
				if (this.accounts.size() == 0) {
					this.commandAction(cmdNewAccount, this.accountList);
				} else {
					this.display.setCurrent(this.accountList);
				}
			} else if (selectedIndex == searchIndex) {
				// Search needs at least one configured account.
				if (this.accounts.size() == 0) {
					this.showMessage((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
				} else {
					this.resetState();

					this.accountSelectList = null;
					this.searchForm = createForm("Search");
					this.searchForm.append(createTextField("Find messages containing words: ", null, 256, TextField.ANY));

					ChoiceGroup matchGroup = new ChoiceGroup(
						"Search within items: ",
						ChoiceGroup.MULTIPLE,
						new String[] { "From", "To", "Cc", "Subject", "Msg body" },
						null
					);
					this.searchForm.append(matchGroup);

					this.searchForm.addCommand(backCommand);
					this.searchForm.addCommand(nextCommand);

					this.searchForm.setCommandListener(this);
					this.display.setCurrent(this.searchForm);
				}
			} else if (selectedIndex == draftsIndex) {
				this.showDrafts();
			}
		} else if (command == exitCommand) {
			this.display.setCurrent(this.mainList);
		}

	}

	/**
	 * Rebuilds the category flags from the stored history dates and appends one row per present
	 * category to historyList, in category order. Only the leading date of each record is read.
	 */
	private void loadHistoryCategories()
	{
		for (int i = 0; i < historyCategories.length; i++) {
			historyCategories[i] = false;
		}

		RecordEnumeration historyRecords = null;
		RecordStore store = null;

		try {
			// The store is opened without creating it. If it is missing, the exception is
			// swallowed and no category is set, which the caller reports as "No history".
			store = RecordStore.openRecordStore(HISTORY_STORE, false);
			historyRecords = store.enumerateRecords(null, new HistoryEntry(), false);

			Date today = new Date();
			Date old = null;

			while (historyRecords.hasNextElement() == true) {
				byte[] bytes = store.getRecord(historyRecords.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				old = new Date(dis.readLong());

				try {
					dis.close();
				} catch (IOException ex) {
				}

				// Whole days, truncated. A record 47 hours old gives 1, so it counts under "Last 7
				// days", not "Today".
				int diffDays = (int)((today.getTime() - old.getTime()) / (24 * 60 * 60 * 1000));

				// The categories nest. A record from today also makes the 7 and 30 day entries
				// appear, and a 3 day old record sets both 1 and 2. A record whose category is
				// already set adds nothing and takes the continue branch.
				if (historyCategories[0] == false && diffDays == 0) {//Today
					historyCategories[0] = true;
					historyCategories[1] = true;
					historyCategories[2] = true;
				} else if (historyCategories[1] == false && diffDays <= 7) {//Last 7 days
					historyCategories[1] = true;
					historyCategories[2] = true;
				} else if (historyCategories[2] == false && diffDays <= 30) {//Last 30 days
					historyCategories[2] = true;
				} else if (historyCategories[3] == false && diffDays > 30) {//Older than 30 days
					historyCategories[3] = true;
				} else {
					continue;
				}

				// Stop reading once all four categories are known, since further records cannot
				// add a row.
				if (historyCategories[0] == true && historyCategories[1] == true && historyCategories[2] == true &&
					historyCategories[3] == true) {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(historyRecords, store);
		}

		if (historyCategories[0] == true) {
			this.historyList.append("Today", null);
		}

		if (historyCategories[1] == true) {
			this.historyList.append("Last 7 days", null);
		}

		if (historyCategories[2] == true) {
			this.historyList.append("Last 30 days", null);
		}

		if (historyCategories[3] == true) {
			this.historyList.append("Older than 30 days", null);
		}
	}

	private void browserMenuListAction(Command command)
	{
		// Same selection rule as emailMenuListAction: the list's select action only counts when
		// touchscreen is off.
		if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
			int selectedIndex;
			this.resetState();
			selectedIndex = this.browserMenuList.getSelectedIndex();

			if (selectedIndex == savedPagesIndex) {
				if (this.savedPages.size() == 0) {
					this.showMessage(
						(byte)-101,
						(byte)1,
						"You have no saved web pages"
					);
				} else {
					this.showSavedList((String)null);
				}
			} else if (selectedIndex == bookmarksIndex) {
				this.resetState();
				this.openBookmarkRoot(3, false, "Bookmarks", false);
			} else if (selectedIndex == enterUrlIndex) {
				this.resetState();
				this.showUrlForm();
			} else if (selectedIndex == historyIndex) {
				// Get and display the history options
				this.historyList = new List("History", List.IMPLICIT);
				this.loadHistoryCategories();
				// An empty category list means no readable history, so an explanation is shown
				// instead of the list.
				if (this.historyList.size() == 0) {
					this.showMessage(
						(byte)-86,
						(byte)1,
						"No history was found. History is logged for each URL you browse."
					);
				} else {
					this.historyList.addCommand(openCommand);
					this.historyList.addCommand(deleteAllCommand);
					this.historyList.addCommand(cancelCommand);
					this.historyList.setCommandListener(this);
					this.display.setCurrent(this.historyList);
				}
			}
		} else if (command == exitCommand) {
			this.display.setCurrent(this.mainList);
		}

	}

	private void recordRecipientUse(ParsedAddress address)
	{
		// Only a contact already in contactsVector is updated; an unknown address is not added.
		ParsedAddress contact = this.findDuplicate(address, this.contactsVector);

		if (contact != null) {
			++contact.useCount;
			this.currentList = this.contactsVector;
			this.listStoreName = "Picoc";
			this.saveAccount(contact);
		}

	}

	private void captureMedia()
	{
		if (settings.captureAsImage == true) {
			this.mediaUrl = "capture://image";
		} else {
			this.mediaUrl = "capture://video";
		}

		// The remove image command is only offered while hasSmsImage is false.
		this.mediaPlayerForm = new MediaPlayerForm(this.display, this.mediaUrl, this.smsForm, false, camera, hasSmsImage? null: removeImageCommand);
		this.mediaPlayerForm.setCommandListener(this);
		this.display.setCurrent(this.mediaPlayerForm);

		String errorMsg;

		// If the camera fails to start, the message is shown instead of the viewfinder.
		if ((errorMsg = this.mediaPlayerForm.startCamera()) != null) {
			this.showMessage(
				(byte)-106,
				(byte)3,
				errorMsg
			);
		} else {
			this.display.setCurrent(this.mediaPlayerForm);
		}
	}

	private void smsFormAction(Command receivedCommand)
	{
		if (receivedCommand == cancelCommand) {
			String smsText;

			// Cancelling with an empty message returns at once; only unsent text asks for
			// confirmation.
			if ((smsText = ((TextField)this.smsForm.get(0)).getString()) == null || smsText.length() == 0) {
				this.display.setCurrent(this.composeReturnScreen);
				return;
			}

			this.showConfirmDialog(
				(byte)10,
				"Are you sure you want to cancel out of this SMS message?"
			);
		} else if (receivedCommand == sendToCommand) {
			this.refreshToList();
		} else if (receivedCommand == sendCommand) {
			Vector recipients = new Vector();
			int size = this.toList.size();
			boolean[] flags = new boolean[size];

			if (this.toList.getSelectedFlags(flags) > 0) {
				for (int i = 0; i < size; i++) {
					if (flags[i]) {
						boolean added = false;
						ParsedAddress contact = new ParsedAddress(this.toList.getString(i));

						// Phone is preferred over email. An email address is only used when
						// mmsSender exists, and only contacts that gave an address have their
						// visit count raised.
						if (contact.extra != null && contact.extra.length() != 0) {
							recipients.addElement(new String(contact.extra));
							added = true;
						} else if (contact.url != null && contact.url.length() != 0 && mmsSender != null) {
							recipients.addElement(new String(contact.url));
							added = true;
						}

						if (added) {
							this.recordRecipientUse(contact);
						}
					}
				}
			}

			if (recipients.size() == 0) {
				this.showMessage(
					(byte)-111,
					(byte)3,
					"Missing recipient(s). Select 'Send to' and select recipient(s)"
				);
			} else {
				String smsText;

				if ((smsText = ((TextField)this.smsForm.get(0)).getString()) != null && smsText.length() != 0) {
					boolean notifyOnRead = settings.notifyOnRead;
					boolean sendAnonymously = settings.sendAnonymously;

					// Once the delivery options form exists, its choices override the saved
					// settings for this send.
					if (this.deliveryOptionsForm != null) {
						ChoiceGroup optionsGroup = (ChoiceGroup)this.deliveryOptionsForm.get(0);
						notifyOnRead = optionsGroup.isSelected(0);
						sendAnonymously = optionsGroup.isSelected(1);
					}

					this.showProgress("Sending message...");
					boolean hasEmail = this.hasEmailOnlyEntry(recipients);

					// mmsSender is used with the full argument list whenever anything beyond
					// plain text is involved: attachments, an image, an email recipient, a
					// priority other than index 1 ("Normal"), or either delivery option.
					if (mmsSender != null && (this.attachmentList != null && this.attachmentList.size() > 0 || smsImageData != null
						|| hasEmail || this.priority != 1 || notifyOnRead || sendAnonymously)) {
						String imageType = null;

						// Work out the image file type from the content type or the file name
						if (smsImageData != null) {
							if (this.smsImageName == null) {
								if (snapshotEncodings == null) {
									imageType = this.mediaPlayerForm.getImageType();
								} else {
									int space;
									String type;

									// The content type is cut at the first space, then at '='.
									// Only the part after "image/" is kept. For example,
									// "type=image/png x" gives "type=image/png", then "image/png",
									// then "png". A bare "image/" gives "jpg".
									if ((space = snapshotEncodings.indexOf(' ')) == -1) {
										type = new String(snapshotEncodings).trim();
									} else {
										type = new String(snapshotEncodings.substring(0, space)).trim();
									}

									int equals;

									if ((equals = type.indexOf('=')) != -1) {
										type = type.substring(equals + 1).trim();
									}

									// Only the all-lower and all-upper prefixes are stripped; any
									// other type string is passed on unchanged.
									if (type.startsWith("image/") || type.startsWith("IMAGE/")) {
										if (type.length() > 6) {
											type = type.substring(6);
										} else {
											type = "jpg";
										}
									}

									imageType = type;
								}
							} else if (this.smsImageName.length() != 0) {
								// The extension is the lowercased text after the last dot, cut at
								// any '('. For example, "Pic.GIF(2)" gives "gif". A name with no
								// dot, a trailing dot, or an empty name gives "jpg".
								String lowerName = new String(this.smsImageName.toLowerCase());
								int dot;

								if ((dot = lowerName.lastIndexOf('.')) != -1 && dot + 1 < lowerName.length()) {
									String extension = lowerName.substring(dot + 1);
									int paren;

									if ((paren = extension.indexOf('(')) != -1) {
										extension = extension.substring(0, paren).trim();
									}

									imageType = extension;
								} else {
									imageType = "jpg";
								}
							} else {
								imageType = "jpg";
							}
						}

						mmsSender.send(display, attachmentLoader, recipients, hasEmail, smsText, this.priority, notifyOnRead,
							sendAnonymously, settings.smsCharset, this.attachmentList, smsImageData, imageType, this.composeReturnScreen,
							this.smsForm);
					} else {
						// Without mmsSender, sending falls back to smsSender if present, and
						// silently does nothing otherwise.
						if (mmsSender == null) {
							if (smsSender != null) {
								smsSender.send(display, recipients, smsText, this.composeReturnScreen, this.smsForm);
							}
							return;
						}

						mmsSender.send(display, recipients, smsText, settings.smsCharset, this.composeReturnScreen, this.smsForm);
					}
				} else {
					this.showMessage(
						(byte)-99,
						(byte)3,
						"'Msg' field is empty"
					);
				}
			}
		} else if (receivedCommand == attachFileCommand) {
			attachmentLoader.show(
				this,
				this.display,
				this.attachmentList,
				false,
				this.smsForm,
				hasAttachments? null: removeAttachmentCommand,
				settings.touchscreen,
				settings.confirmDelete
			);
		} else if (receivedCommand == snapPhotoCommand) {
			// An existing image is only replaced after confirmation.
			if (smsImageData == null) {
				this.captureMedia();
			} else {
				this.showConfirmDialog(
					(byte)11,
					"This will replace the current image, proceed?"
				);
			}
		} else if (receivedCommand == removeAttachmentCommand) {
			if (this.attachmentList != null) {
				this.display.setCurrent(this.attachmentList);
			}
		} else if (receivedCommand == removeImageCommand) {
			// Removal only asks first when the confirmDelete setting is on.
			if (settings.confirmDelete == true) {
				this.showConfirmDialog((byte)24, "Are you sure you want to remove this image?");
			} else {
				this.clearImage();
			}
		} else if (receivedCommand == priorityCommand) {
			this.priorityForm = createForm("Message Priority");
			ChoiceGroup group = new ChoiceGroup(
				"Message priority: ",
				ChoiceGroup.EXCLUSIVE,
				new String[] { "High", "Normal", "Low" },
				null
			);

			// priority is used as the choice index: 0 High, 1 Normal, 2 Low.
			group.setSelectedIndex(this.priority, true);
			this.priorityForm.append(group);
			this.priorityForm.addCommand(okCommand);
			this.priorityForm.addCommand(cancelCommand);
			this.priorityForm.setCommandListener(this);
			this.display.setCurrent(this.priorityForm);
		} else if (receivedCommand == deliveryOptionsCommand) {
			ChoiceGroup group;
			// The delivery options form is built once and then reused, so choices made on it
			// persist between visits.
			if (this.deliveryOptionsForm == null) {
				this.deliveryOptionsForm = createForm("Delivery options");
				group = new ChoiceGroup(
					"Delivery options",
					ChoiceGroup.MULTIPLE,
					new String[] { "Get notified when message is read", "Send anonymously" },
					null
				);
				group.setSelectedIndex(0, settings.notifyOnRead);
				group.setSelectedIndex(1, settings.sendAnonymously);
				this.deliveryOptionsForm.append(group);
				this.deliveryOptionsForm.addCommand(okCommand);
				this.deliveryOptionsForm.setCommandListener(this);
			}

			this.display.setCurrent(this.deliveryOptionsForm);
		}

	}

	private void findFormAction(Command receivedCommand)
	{
		PageState entry = (PageState)this.screenStack.lastElement();
		Item item = null;

		if (receivedCommand == cancelCommand) {
			this.display.setCurrent(entry.form);
		} else {
			if (receivedCommand == findFirstCommand) {
				// Find first discards the previous match, so the search restarts at the top.
				entry.match = null;
			}

			this.lastSearchText = ((TextField)this.findForm.get(0)).getString();
			settings.exactMatch = ((ChoiceGroup)this.findForm.get(1)).isSelected(0);
			int index = -1, end;
			String phrase = this.lastSearchText;

			// Start after the previous match, or at the first item
			if (entry.actions != null && entry.actions.size() > 0) {
				if (entry.match != null) {
					int size = entry.actions.size();
					end = 0;

					while (end < size) {
						CommandBinding binding = (CommandBinding)entry.actions.elementAt(end);

						if (binding.item == entry.match) {
							end = (end + 1) % size;
							index = end;
							break;
						}

						++end;
					}
				} else {
					index = 0;
				}
			}

			if (index != -1) {
				int i = index;
				// end is the last item to visit plus one, with wrap-around. With 5 items and a
				// previous match at 2, the search starts at 3, checks 3, 4, 0 and 1, and stops
				// before re-checking 2. A fresh search visits every item once, from 0 until i
				// wraps back to 0.
				end = entry.match == null ? 0 : (index + entry.actions.size() - 1) % entry.actions.size();
				CommandBinding binding;
				String text;

				// Case-insensitive matching lowercases both the phrase and each item text.
				if (settings.exactMatch == false) {
					phrase = this.lastSearchText.toLowerCase();
				}

				do {
					binding = (CommandBinding)entry.actions.elementAt(i);

					// Only StringItem text is searched; other items are stepped over.
					if (binding.item != null && binding.item instanceof StringItem) {
						text = ((StringItem)binding.item).getText();

						if (text != null) {
							if (settings.exactMatch == false) {
								text = text.toLowerCase();
							}

							if (text.indexOf(phrase) != -1) {
								item = binding.item;
								break;
							}
						}
					}

					i = (i + 1) % entry.actions.size();
				} while (i != end);
			}

			entry.match = item;

			if (entry.match == null) {
				this.showMessage(
					(byte)-90,
					(byte)1,
					"Search string not found"
				);
			} else {
				showItemOrForm(entry.match, entry.form);
			}
		}

	}

	/**
	 * Lists history records. whole lists every URL; otherwise it keeps records at most days old
	 * (seekInRecent) or older than days. Each record holds a long date, then UTF title, then UTF
	 * url.
	 */
	private void loadHistory(boolean whole, boolean seekInRecent, int days)
	{
		String url;
		int diffDays;
		this.historyEntryList = new List("History", List.IMPLICIT);
		this.historyEntries = new Vector();

		RecordStore store = null;
		RecordEnumeration historyRecords = null;

		try {
			store = RecordStore.openRecordStore(HISTORY_STORE, false);
			historyRecords = store.enumerateRecords(null, new HistoryEntry(), false);

			Date today = new Date();
			int historyRecordId = 0;

			while (historyRecords.hasNextElement()) {
				historyRecordId = historyRecords.nextRecordId();
				byte[] bytes = store.getRecord(historyRecordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				Date date = new Date(dis.readLong());
				String title = dis.readUTF();
				url = dis.readUTF();

				boolean found = whole;

				if (!whole) {
					diffDays = (int)((today.getTime() - date.getTime()) / (24 * 60 * 60 * 1000));

					if (seekInRecent == true) {
						found = diffDays <= days;
					} else {
						found = diffDays > days;
					}
				}

				if (found == true) {
					String label = title;

					// In whole mode the URL is always shown, even when a title exists.
					if (title == null || label.length() == 0 || whole) {
						label = url;
					}

					if (label != null && label.length() != 0) {
						Object entry = new HistoryEntry(date, title, url, historyRecordId, (byte) 5);
						this.historyEntryList.append(label, null);

						// historyEntries only lines up with the list rows when not in whole mode,
						// since whole mode appends rows without entries.
						if (!whole) {
							this.historyEntries.addElement(entry);
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			closeRecordStore(historyRecords, store);
		}


		if (whole) {
			this.historyEntryList.addCommand(cancelCommand);

			// The whole list is never left empty; a default URL is offered.
			if (this.historyEntryList.size() == 0) {
				this.historyEntryList.append("http://www.google.com", null);
			}

			this.historyEntryList.addCommand(pasteCommand);
		} else {
			this.historyEntryList.addCommand(backCommand);

			// Actions on entries are only offered when there is at least one row.
			if (this.historyEntryList.size() > 0) {
				this.historyEntryList.addCommand(gotoCommand);
				this.historyEntryList.addCommand(deleteCommand);
				this.historyEntryList.addCommand(deleteAllCommand);
				this.historyEntryList.addCommand(detailsCommand);
			}
		}

		this.historyEntryList.setCommandListener(this);
		this.display.setCurrent(this.historyEntryList);
	}

	private void historyListAction(Command receivedCommand)
	{
		if (receivedCommand == cancelCommand) {
			this.display.setCurrent(this.browserMenuList);
		} else if (receivedCommand == deleteAllCommand) {
			if (settings.confirmDelete == true) {
				this.showConfirmDialog(
					(byte)25,
					"Are you sure you want to delete all your saved history?"
				);
			} else {
				this.clearHistory();
			}
		} else if (receivedCommand == openCommand || (receivedCommand == List.SELECT_COMMAND && settings.touchscreen == false)) { // comes from the history screen
			int idx = this.historyList.getSelectedIndex();
			int categoryIndex = 0;

			// Map the selected entry back to the category it stands for
			for (categoryIndex = 0; categoryIndex < 4; ++categoryIndex) {
				// Each listed row stands for a category whose flag is set, in order. With flags
				// {false,true,true,true}, row 1 ends with categoryIndex 2 ("Last 30 days").
				if (this.historyCategories[categoryIndex] == true && --idx < 0) {
					break;
				}
			}

			boolean recentOnly = true;
			int days = 0;

			if (categoryIndex == 3) {
				recentOnly = false;
				days = 30;
			} else if (categoryIndex == 0) {
				days = 0;
			} else if (categoryIndex == 1) {
				days = 7;
			} else if (categoryIndex == 2) {
				days = 30;
			}

			this.loadHistory(false, recentOnly, days);
		}

	}

	private void showShortcutForm(String formTitle, String shortcutText, String phraseText)
	{
		this.shortcutForm = new Form(formTitle);
		// The shortcut field holds up to 16 characters and the phrase up to 512.
		this.shortcutForm.append(createTextField("Shortcut", shortcutText, 16, TextField.ANY));
		this.shortcutForm.append(createTextField("Phrase", phraseText, 512, TextField.ANY));
		this.shortcutForm.setCommandListener(this);
		this.shortcutForm.addCommand(saveCommand);
		this.shortcutForm.addCommand(cancelCommand);
		this.display.setCurrent(this.shortcutForm);
	}

	/**
	 * Writes shortcutText and phraseText as two UTF strings, with null or empty stored as "". A shortcutRecordId of -1
	 * adds a new record; any other shortcutRecordId overwrites that record id in the "Picoy" store, which is
	 * created if missing.
	 */
	private static void saveShortcut(int shortcutRecordId, String shortcutText, String phraseText)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		boolean success = true;

		try {
			if (shortcutText != null && shortcutText.length() != 0) {
				dos.writeUTF(shortcutText);
			} else {
				dos.writeUTF("");
			}

			if (phraseText != null && phraseText.length() != 0) {
				dos.writeUTF(phraseText);
			} else {
				dos.writeUTF("");
			}
		} catch (IOException ex) {
			success = false;
		}

		if (success) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("Picoy", true);
				byte[] bytes = baos.toByteArray();
				if (shortcutRecordId != -1) {
					store.setRecord(shortcutRecordId, bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				return;
			} finally {
				closeRecordStore(null, store);
			}
		}
	}

    /**
     * Handles a command event.
     *
     * @param command the command event
     * @param displayable the screen the command event originated on
     */
    public void commandAction(Command command, Displayable displayable) {
        // This is checked before any screen test, so it acts on whatever screen it was added to.
        // It returns to focusItem on the top page. It does nothing when screenStack is null or
        // empty.
        if (command == okAltCommand) {
            if (screenStack != null && screenStack.size() > 0) {
                PageState topEntry = (PageState) screenStack.lastElement();
                showItemOrForm(focusItem, topEntry.form);
            }
        } else if (displayable == shortcutForm) {
            if (command == cancelCommand) {
                display.setCurrent(shortcutList);
            } else if (command == saveCommand) {
                String shortcutText = ((TextField) shortcutForm.get(0)).getString();
                String phraseText = ((TextField) shortcutForm.get(1)).getString();
                if (selectedItem == null) {
                    // A null selectedItem means a new shortcut and is saved with record id -1.
                    // Otherwise the shortcut's own record is overwritten.
                    saveShortcut(-1, shortcutText, phraseText);
                } else {
                    Shortcut shortcut = (Shortcut) selectedItem;
                    saveShortcut(shortcut.recordId, shortcutText, phraseText);
                }

                loadShortcuts(true);
                showTypingShortcuts();
            }
        } else if (displayable == shortcutList) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == newShortcutCommand) {
                // Clearing the selection here makes the later Save create a record instead of
                // updating one.
                selectedItem = null;
                showShortcutForm(command.getLabel(), null, null);
            } else if (command == editCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                // The list index is the index into typingShortcuts (a prefix lookup by the entry's text took
                // the first shortcut for an empty one).
                selectedItem = typingShortcuts.elementAt(shortcutList.getSelectedIndex());
                if (selectedItem != null) {
                    Shortcut shortcut = (Shortcut) selectedItem;
                    showShortcutForm(command.getLabel(), shortcut.shortcut, shortcut.expansion);
                }
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?",
                                              shortcutList.getString(shortcutList.getSelectedIndex()));
                    // With confirmation on, the byte passed to showConfirmDialog pairs with the
                    // action run when confirmation is off. For example, 15 pairs with
                    // deleteRealmCredentials on both the details form and the realm list, and 17 pairs
                    // with deleteSelectedCookie on both cookie screens.
                    showConfirmDialog((byte) 27, prompt);
                } else {
                    deleteSelectedShortcut();
                }
            }
        } else if (displayable == popularContactList) {
            if (command == cancelCommand) {
                display.setCurrent(contactChoiceList);
            } else if (command == okCommand) {
                applySelection(popularContactList);
                display.setCurrent(contactChoiceList);
            }
        } else if (displayable == folderForm) {
            // This assumes entries holds at least one viewer. lastElement throws
            // NoSuchElementException on an empty Vector.
            BookmarkList viewer = (BookmarkList) entries.lastElement();
            if (command == cancelCommand) {
                display.setCurrent(viewer.list);
            } else if (command == saveCommand) {
                // Create a new folder with the entered name
                String folderName = ((TextField) folderForm.get(0)).getString();
                // An empty or null name creates nothing, but the list is still reloaded.
                if (folderName != null && folderName.length() != 0) {
                    viewer.saveEntry(-1, null, folderName, null, true, null);
                }
                viewer.loadEntries(true, true);
            }
        } else if (displayable == detailsForm) {
            if (command == backCommand) {
                display.setCurrent(historyEntryList);
            } else if (command == gotoCommand) {
                int selIndex = historyEntryList.getSelectedIndex();
                HistoryEntry record = (HistoryEntry) historyEntries.elementAt(selIndex);
                if (record.url != null && record.url.length() != 0) {
                    openUrl(record.url, settings.loadImages, settings.imageQuality, true);
                }
            }
        } else if (displayable == historyEntryList) {
            if (command == backCommand) {
                display.setCurrent(historyList);
            } else if (command == cancelCommand) {
                display.setCurrent(urlForm);
            } else {
                int selIndex = historyEntryList.getSelectedIndex();
                HistoryEntry record = null;
                // The record stays null when nothing is selected (-1) or the index is past
                // historyEntries. Goto, Details and Delete then do nothing.
                if (selIndex >= 0 && historyEntries.size() > selIndex) {
                    record = (HistoryEntry) historyEntries.elementAt(selIndex);
                }

                if (command == pasteCommand) {
                    ((TextField) urlForm.get(0)).setString(historyEntryList.getString(selIndex));
                    display.setCurrent(urlForm);
                } else if (command == gotoCommand ||
                        (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                    if (record != null) {
                        openUrl(record.url, settings.loadImages, settings.imageQuality, true);
                    }
                } else if (command == detailsCommand) {
                    if (record != null) {
                        // A new details form is built on every request, so it always shows the
                        // selected record.
                        detailsForm = createForm("Details");
                        StringBuffer text = new StringBuffer();
                        text.append("Date: ");
                        // Missing date, title or URL values are shown as placeholders instead of
                        // null or blank.
                        text.append(record.date == null ? "<Unknown>" : record.date.toString());
                        text.append("\nTitle: ");
                        text.append(record.title == null || record.title.length() == 0 ? "<none>" : record.title);
                        text.append("\nURL: ");
                        text.append(record.url == null || record.url.length() == 0 ? "<none>" : record.url);

                        detailsForm.append(text.toString());
                        detailsForm.addCommand(backCommand);
                        detailsForm.addCommand(gotoCommand);
                        detailsForm.setCommandListener(this);
                        display.setCurrent(detailsForm);
                    }
                } else if (command == deleteCommand) {
                    if (record != null) {
                        if (settings.confirmDelete) {
                            showConfirmDialog((byte) 26, "Are you sure you want to delete this history entry?");
                        } else {
                            removeHistoryEntry(record, selIndex, true);
                        }
                    }
                } else if (command == deleteAllCommand) {
                    // The count is read once before the loop, and every pass deletes the entry at
                    // index 0. For three entries, this makes three calls, each on the first
                    // remaining entry.
                    int historyCount = historyEntryList.size();
                    for (int m = 0; m < historyCount; m++) {
                        deleteHistoryEntry(((HistoryEntry) historyEntries.elementAt(0)).recordNumber, 0);
                    }
                    display.setCurrent(historyList);
                }
            }
        } else if (displayable == historyList) {
            historyListAction(command);
        } else if (displayable == deliveryOptionsForm) {
            display.setCurrent(smsForm);
        } else if (displayable == savedPagesSettingsForm) {
            if (command == cancelCommand) {
                // Dropping the form on Cancel discards its edits. The OK handler of settingsForm
                // reads values only from sub-forms that are still non-null, and the next visit
                // builds the form again.
                savedPagesSettingsForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == linkOptionsForm) {
            if (command == cancelCommand) {
                // Cancel discards these link-set edits the same way.
                linkOptionsForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == priorityForm) {
            if (command == okCommand) {
                // The index maps to a label: 0 is High, 1 is Normal, and any higher index is Low.
                // It follows the choice order of priorityForm.
                priority = ((ChoiceGroup) priorityForm.get(0)).getSelectedIndex();
                ((StringItem) smsForm.get(1)).setText(priority == 0 ? "High" :
                        (priority == 1 ? "Normal" : "Low"));
            }

            display.setCurrent(smsForm);
        } else if (displayable == fontSizeForm) {
            if (command == cancelCommand) {
                // Cancel discards the chosen font size the same way.
                fontSizeForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == findForm) {
            findFormAction(command);
        } else if (displayable == formElementForm) {
            if (command == backCommand) {
                display.setCurrent(formElementList);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt = fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                      formElementList.getString(formElementList
                            .getSelectedIndex()));
                    showConfirmDialog((byte) 23, prompt);
                } else {
                    deleteShownFormElement();
                }
            } else if (command == editCommand) {
                showFormElementDetails(((TextField) formElementForm.get(0)).getString(), TextField.ANY, saveCommand, editCommand);
            } else if (command == saveCommand) {
                // The request fields are sent in a fixed order: the form context from formUrlList,
                // the item name, then the value. A null value is sent as an empty string, so the
                // value field is always present. Every request in this method follows the same
                // pattern: createWorker, then sendText calls, then startWorker last.
                createWorker((byte) 27, true, false, (byte) 0, false);
                sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
                sendText(formElementList.getString(formElementList.getSelectedIndex()));
                String value = ((TextField) formElementForm.get(0)).getString();
                if (value == null) {
                    value = "";
                }

                sendText(value);
                startWorker();
            }
        } else if (displayable == formElementList) {
            if (command == backCommand) {
                display.setCurrent(formUrlList);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 21, "Are you sure you want to delete all these saved form items?");
                } else {
                    deleteAllFormElements();
                }
            } else {
                int selIndex = formElementList.getSelectedIndex();
                if (selIndex != -1) {
                    String itemText = formElementList.getString(selIndex);
                    if (itemText != null) {
                        String context = formUrlList.getString(formUrlList.getSelectedIndex());
                        if (context != null) {
                            if (command == detailsCommand ||
                                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                                createWorker((byte) 26, true, false, (byte) 0, false);
                                sendText(context);
                                sendText(itemText);
                                startWorker();
                            } else if (command == deleteCommand) {
                                if (settings.confirmDelete) {
                                    String prompt =
                                            fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                              formElementList
                                                                      .getString(formElementList
                                                                              .getSelectedIndex()));
                                    showConfirmDialog((byte) 22, prompt);
                                } else {
                                    deleteSelectedFormElement();
                                }
                            }
                        }
                    }
                }
            }
        } else if (displayable == formUrlList) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 19, "Are you sure you want to delete all saved form data?");
                } else {
                    deleteAllFormData();
                }
            } else {
                int selIndex = formUrlList.getSelectedIndex();
                if (selIndex != -1) {
                    String itemText = formUrlList.getString(selIndex);
                    if (itemText != null) {
                        if (command == openCommand ||
                                (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                            createWorker((byte) 25, true, false, (byte) 0, false);
                            sendText(itemText);
                            startWorker();
                        } else if (command == deleteCommand) {
                            if (settings.confirmDelete) {
                                String prompt =
                                        fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                          formUrlList.getString(formUrlList
                                                                  .getSelectedIndex()));
                                showConfirmDialog((byte) 20, prompt);
                            } else {
                                deleteSelectedFormUrl();
                            }
                        }
                    }
                }
            }
        } else if (displayable == savedList) {
            // This compares the Vectors by reference, not by content. Sharing the savedPages
            // object marks the list as saved web pages rather than saved email messages, and that
            // choice decides both the Back target and the wording of the prompts.
            boolean showingWebPages = savedItems == savedPages;
            if (command == backCommand) {
                if (showingWebPages) {
                    display.setCurrent(browserMenuList);
                } else {
                    display.setCurrent(emailMenuList);
                }
            } else if (command == openCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                int selIndex = savedList.getSelectedIndex();
                if (selIndex == -1) {
                    return;
                }

                SavedPage page = (SavedPage) savedItems.elementAt(selIndex);
                resetState();
                page.load(currentStoreName());
                // When no data was loaded, the list is shown again and no task is started.
                if (page.data == null) {
                    display.setCurrent(savedList);
                } else {
                    showProgress("Loading content...");
                    // The first byte of the saved data is passed to ResetTask as the page type. The
                    // stream still starts at offset 0, so that byte is also the first byte the
                    // stream yields. Decoding runs on its own thread so the command callback
                    // returns at once.
                    byte savedPageType = page.data[0];
                    contentStream = new DataInputStream(new ByteArrayInputStream(page.data));
                    ResetTask task = new ResetTask(this, savedPageType);
                    new Thread(task).start();
                }
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    if (showingWebPages) {
                        // The saved-page and saved-message prompts share code 8, and both
                        // delete-all prompts share code 9. Only the wording differs.
                        showConfirmDialog((byte) 8, "Are you sure you want to delete this saved web page?");
                    } else {
                        showConfirmDialog((byte) 8, "Are you sure you want to delete this saved email message?");
                    }
                } else {
                    deleteSelectedSavedItem();
                }
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    if (showingWebPages) {
                        showConfirmDialog((byte) 9, "Are you sure you want to delete all saved web pages?");
                    } else {
                        showConfirmDialog((byte) 9, "Are you sure you want to delete all saved email messages?");
                    }
                } else {
                    deleteAllSavedItems();
                }
            }
        } else if (displayable == imageViewer) {
            if (command == backCommand) {
                display.setCurrent(imageViewer.getReturnScreen());
            } else if (command == saveCommand) {
                attachmentLoader.open(this, imageViewer.getImageData(), imageViewer.getImageName(), display, null,
                                    settings.touchscreen, settings.confirmDelete);
            } else if (command == smsImageCommand) {
                showSmsForm(null, imageViewer.getImageName(), imageViewer.getImageData(), null);
            }
        } else if (displayable == smsSettingsForm) {
            if (command == cancelCommand) {
                // Cancel discards the SMS edits the same way.
                smsSettingsForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == phoneForm) {
            if (command == cancelCommand) {
                display.setCurrent(composeReturnScreen);
            } else if (command == contactsCommand) {
                refreshToList();
            } else if (command == phoneCommand) {
                String number = ((TextField) phoneForm.get(0)).getString();
                // An empty or missing number shows an error and does not dial.
                if (number == null || number.length() == 0) {
                    showMessage((byte) -111, (byte) 3, "Missing phone number");
                    return;
                }

                dialNumber(number);
            }
        } else if (displayable == smsForm) {
            smsFormAction(command);
        } else if (displayable == mainList) {
            mainListAction(command);
        } else if (displayable == emailMenuList) {
            emailMenuListAction(command);
        } else if (displayable == browserMenuList) {
            browserMenuListAction(command);
        } else if (displayable == mediaPlayerForm) {
            // The media form is shut down before the save request is prepared. Every other command
            // is passed to the form itself.
            if (command == saveCommand) {
                mediaPlayerForm.shutdown(true);
                createWorker((byte) 23, true, false, (byte) 0, false);
                sendText(mediaUrl);
                startWorker();
            } else {
                mediaPlayerForm.commandAction(command, displayable);
            }
        } else if (displayable == draftList) {
            draftListAction(command);
        } else if (displayable == attachmentList) {
            attachmentListAction(command);
        } else if (displayable == authDetailsForm) {
            if (command == backCommand) {
                display.setCurrent(authRealmList);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 15, "Are you sure you want to delete this basic authentication info?");
                } else {
                    deleteRealmCredentials();
                }
            }
        } else if (displayable == authRealmList) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                } else {
                    deleteAllCredentials();
                }
            } else if (command == detailsCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                createWorker((byte) 20, true, false, (byte) 0, false);
                sendText(authRealmList.getString(authRealmList.getSelectedIndex()));
                startWorker();
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                                              authRealmList.getString(authRealmList.getSelectedIndex()));
                    showConfirmDialog((byte) 15, prompt);
                } else {
                    deleteRealmCredentials();
                }
            }
        } else if (displayable == languageList) {
            if (command == okCommand) {
                int selIndex = languageList.getSelectedIndex();
                if (selIndex != -1) {
                    sendText(languageList.getString(selIndex));
                    startWorker();
                }
            } else if (command == backCommand) {
                showTopScreen();
            }
        } else if (displayable == urlShortcutList) {
            if (command == selectCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                // Append the selected URL shortcut to the input field of the form being edited
                int fieldIndex;
                Form form;
                // The target field depends on the current menu position. It is field 0 of urlForm
                // only when the main list is at browserIndex and the Browser list is at
                // enterUrlIndex; otherwise it is field 1 of bookmarkForm. The shortcut is
                // appended, not substituted, so several picks add up.
                if (mainList.getSelectedIndex() == browserIndex &&
                        browserMenuList.getSelectedIndex() == enterUrlIndex) {
                    fieldIndex = 0;
                    form = urlForm;
                } else {
                    fieldIndex = 1;
                    form = bookmarkForm;
                }
                TextField field = (TextField) form.get(fieldIndex);
                int selIndex = urlShortcutList.getSelectedIndex();
                if (selIndex >= 0) {
                    String currentText = field.getString();
                    currentText += urlShortcutList.getString(selIndex);
                    field.setString(currentText);
                }

                // Return to prior editing form
                display.setCurrent(previousScreen);
            } else if (command == backCommand) {
                display.setCurrent(previousScreen);
            }
        } else if (displayable == cookieDetailForm) {
            if (command == backCommand) {
                display.setCurrent(cookieNameList);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                              cookieNameList.getString(cookieNameList.getSelectedIndex()));
                    showConfirmDialog((byte) 17, prompt);
                } else {
                    deleteSelectedCookie();
                }
            }
        } else if (displayable == cookieNameList) {
            if (command == deleteCommand) {
                int cookieDomainIndex = cookieDomainList.getSelectedIndex();
                int cookieNameIndex = cookieNameList.getSelectedIndex();

                // Deleting needs a selection in both cookieDomainList and cookieNameList. Without
                // both, cookieDomainList is shown again.
                if (cookieDomainIndex != -1 && cookieNameIndex != -1) {
                    if (settings.confirmDelete) {
                        String prompt =
                                fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                                  cookieNameList.getString(cookieNameIndex));
                        showConfirmDialog((byte) 17, prompt);
                    } else {
                        deleteSelectedCookie();
                    }
                } else {
                    display.setCurrent(cookieDomainList);
                }
            } else if (command == backCommand) {
                display.setCurrent(cookieDomainList);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 18, "Are you sure you want to delete all cookies?");
                } else {
                    deleteDomainCookies();
                }
            } else if (command == detailsCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                createWorker((byte) 15, true, false, (byte) 0, false);
                sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendText(cookieNameList.getString(cookieNameList.getSelectedIndex()));
                startWorker();
            }
        } else if (displayable == cookieDomainList) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 16, "Are you sure you want to delete all cookies?");
                } else {
                    deleteAllCookies();
                }
            } else if (command == openCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                createWorker((byte) 14, true, false, (byte) 0, false);
                sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                startWorker();
            }
        } else if (displayable == this.urlForm) {
            urlFormAction(command);
        } else if (displayable == bookmarkForm) {
            if (command == shortcutsCommand) {
                showUrlShortcuts();
            } else if (command == cancelCommand) {
                display.setCurrent(bookmarkReturn);
            } else if (command == okCommand || command == saveCommand) {
                // When a destination must be chosen, OK opens the picker instead of saving.
                if (chooseDestination) {
                    openBookmarkRoot(1, true, "Select destination", true);
                } else {
                    String title = ((TextField) bookmarkForm.get(0)).getString();

                    String url = null;
                    boolean isFolder = false;
                    // A bookmark form with only a title field saves with no URL and the flag set
                    // to true. These are the same arguments folderForm uses for a new folder.
                    if (bookmarkForm.size() > 1) {
                        url = ((TextField) bookmarkForm.get(1)).getString();
                        if (url != null) {
                            url = url.trim();
                        }
                    } else {
                        isFolder = true;
                    }

                    // With no editedBookmark, the id is -1 and the oldName is null. The save path uses
                    // -1 for an entry that does not exist yet.
                    int bookmarkRecordId = -1;
                    String oldName = null;
                    if (editedBookmark != null) {
                        bookmarkRecordId = editedBookmark.recordId;
                        oldName = editedBookmark.name;
                    }

                    BookmarkList viewer = (BookmarkList) entries.lastElement();
                    viewer.saveEntry(bookmarkRecordId, null, title, url, isFolder, oldName);

                    // The viewer reloads only when the return screen is its own list. Any other
                    // return screen is shown without a reload.
                    if (bookmarkReturn == viewer.list) {
                        viewer.loadEntries(true, true);
                    } else {
                        display.setCurrent(bookmarkReturn);
                    }
                }
            }
        } else if (displayable == azResultList) {
            azResultListAction(command);
        } else if (displayable == azFilterList) {
            azFilterListAction(command);
        } else if (displayable == digitFilterList) {
            digitFilterListAction(command);
        } else if (displayable == digitResultList) {
            digitResultListAction(command);
        } else if (displayable == lockForm) {
            lockFormAction(command);
        } else if (displayable == fromList) {
            fromListAction(command);
        } else if (displayable == toList || displayable == ccList || displayable == bccList) {
            recipientListAction(command, displayable);
        } else if (displayable == previewForm) {
            if (command == backCommand) {
                display.setCurrent(returnScreen);
            } else if (command == sendCommand) {
                new Thread(new StateRefreshTask(this)).start();
            }
        } else if (displayable == subjectForm) {
            subjectFormAction(command);
        } else if (displayable == bodyBox) {
            bodyBoxAction(command);
        } else if (displayable == searchForm) {
            searchFormAction(command);
        } else if (displayable == searchAccountList) {
            searchAccountListAction(command);
        } else if (displayable == statisticsForm) {
            if (command == okCommand) {
                display.setCurrent(mainList);
            } else if (command == resetCommand) {
                // Reset zeroes all three traffic counters and restarts the counting period at the
                // current time. It saves before re-running the main list's select action, so the
                // refreshed screen shows the cleared values.
                settings.resetBytes = 0L;
                smsSinceReset = 0L;
                mmsSinceReset = 0L;
                settings.resetTime = new Date().getTime();
                saveSettings();
                commandAction(selectCommand, mainList);
            }
        } else if (displayable == settingsForm) {
            if (command == cancelCommand) {
                // The sub-forms are dropped too, or a later Ok would store what was cancelled here.
                advancedSettingsForm = imageForm = smsSettingsForm = fontSizeForm = linkOptionsForm = savedPagesSettingsForm = null;
                display.setCurrent(mainList);
            } else if (command == advancedCommand) {
                advancedSettingsForm = createForm("Advanced Settings");
                advancedSettingsForm.addCommand(okCommand);
                advancedSettingsForm.addCommand(cookiesCommand);
                advancedSettingsForm.addCommand(basicAuthCommand);
                // SMS settings are offered only when mmsSender or smsSender is set.
                if (mmsSender != null || smsSender != null) {
                    advancedSettingsForm.addCommand(smsCommand);
                }

                advancedSettingsForm.addCommand(imagesCommand);
                advancedSettingsForm.addCommand(fontSizeCommand);
                advancedSettingsForm.addCommand(savedPagesCommand);
                advancedSettingsForm.addCommand(myInfoCommand);
                advancedSettingsForm.addCommand(formDataCommand);
                advancedSettingsForm.addCommand(linkSetsCommand);
                advancedSettingsForm.addCommand(shortcutsCommand);
                advancedSettingsForm.addCommand(cancelCommand);

                // The order of these options must match indexes 0 to 4 read back by
                // getSelectedFlags in the OK handler of settingsForm. The items must stay appended
                // in this order: options, port, size. That handler reads them as get(0), get(1)
                // and get(2).
                ChoiceGroup opts = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
                                                   new String[]{"Identify as firefox",
                                                           "Cookies enabled",
                                                           "Enable 'top','bottom' controls",
                                                           "Save form data",
                                                           "Show animated GIFs"},
                                                   null);
                opts.setSelectedIndex(0, settings.identifyAsFirefox);
                opts.setSelectedIndex(1, settings.cookiesEnabled);
                opts.setSelectedIndex(2, settings.topBottomControls);
                opts.setSelectedIndex(3, settings.saveFormData);
                opts.setSelectedIndex(4, settings.animatedGifs);
                advancedSettingsForm.append(opts);

                // settings.portIndex indexes this array: 0 is port 80 and 1 is port 8080. It is
                // stored back as a byte.
                String[] ports = {"80", "8080"};
                ChoiceGroup portChoice = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, ports, null);
                portChoice.setSelectedIndex(settings.portIndex, true);
                advancedSettingsForm.append(portChoice);

                String maxText = null;
                // A size of 0 or less is shown as an empty field. On OK, an empty or non-numeric
                // field fails to parse and becomes 0 again, so the value survives a round trip.
                if (settings.maxMessageSize > 0) {
                    maxText = "" + settings.maxMessageSize;
                }

                advancedSettingsForm.append(createTextField("Maximum message size: ", maxText, 8, TextField.NUMERIC));

                advancedSettingsForm.setCommandListener(this);
                display.setCurrent(advancedSettingsForm);
            } else if (command == okCommand) {
                // Fields 0 to 3 of settingsForm are read by position. The form must keep the user
                // name first, followed by the three single-box choices.
                settings.password = ((TextField) settingsForm.get(0)).getString();
                ChoiceGroup choice = (ChoiceGroup) settingsForm.get(1);
                settings.touchscreen = choice.isSelected(0);
                choice = (ChoiceGroup) settingsForm.get(2);
                settings.confirmDelete = choice.isSelected(0);
                choice = (ChoiceGroup) settingsForm.get(3);
                settings.shortcutsEnabled = choice.isSelected(0);

                // Advanced and image values are read only if the advanced form was opened this
                // session. Otherwise the stored settings stay unchanged. imageForm is read only
                // inside this branch.
                if (advancedSettingsForm != null) {
                    boolean[] opts = new boolean[5];
                    choice = (ChoiceGroup) advancedSettingsForm.get(0);
                    choice.getSelectedFlags(opts);
                    settings.identifyAsFirefox = opts[0];
                    settings.cookiesEnabled = opts[1];
                    settings.topBottomControls = opts[2];
                    settings.saveFormData = opts[3];
                    settings.animatedGifs = opts[4];

                    // connection port
                    choice = (ChoiceGroup) advancedSettingsForm.get(1);
                    settings.portIndex = (byte) choice.getSelectedIndex();

                    TextField field = (TextField) advancedSettingsForm.get(2);
                    try {
                        // An empty or non-numeric size is stored as 0.
                        settings.maxMessageSize = Integer.parseInt(field.getString());
                    } catch (NumberFormatException e) {
                        settings.maxMessageSize = 0;
                    }

                    if (imageForm != null) {
                        choice = (ChoiceGroup) imageForm.get(0);
                        // Choice 0 means images are loaded. Any other choice turns loading off.
                        settings.loadImages = (byte) choice.getSelectedIndex() == 0;
                        // The quality choice exists only when the image form has a second item.
                        // Otherwise the stored quality is kept.
                        if (imageForm.size() > 1) {
                            choice = (ChoiceGroup) imageForm.get(1);
                            settings.imageQuality = (byte) choice.getSelectedIndex();
                        }
                    }
                }

                if (smsSettingsForm != null) {
                    TextField field = (TextField) smsSettingsForm.get(0);
                    // A non-numeric or non-positive length becomes 140. For example, "abc" and "0"
                    // both give 140, while "160" stays 160.
                    try {
                        settings.smsLength = Integer.parseInt(field.getString());
                    } catch (NumberFormatException e) {
                        settings.smsLength = 140;
                    }
                    if (settings.smsLength <= 0) {
                        settings.smsLength = 140;
                    }
                    // Fields 1 to 3 of the SMS form are read only when mmsSender is set. Without
                    // it, only the length is taken.
                    if (mmsSender != null) {
                        field = (TextField) smsSettingsForm.get(1);
                        settings.smsCharset = field.getString();
                        choice = (ChoiceGroup) smsSettingsForm.get(2);
                        settings.captureAsImage = choice.getSelectedIndex() == 1;
                        choice = (ChoiceGroup) smsSettingsForm.get(3);
                        settings.notifyOnRead = choice.isSelected(0);
                        settings.sendAnonymously = choice.isSelected(1);
                    }
                }

                if (fontSizeForm != null) {
                    choice = (ChoiceGroup) fontSizeForm.get(0);
                    settings.fontSize = choice.getSelectedIndex();
                }

                if (linkOptionsForm != null) {
                    ChoiceGroup checkbox = (ChoiceGroup) linkOptionsForm.get(0);
                    settings.groupingLinks = checkbox.isSelected(0);
                    if (settings.groupingLinks) {
                        TextField numberField = (TextField) linkOptionsForm.get(1);
                        try {
                            // A non-numeric size becomes 4, and anything under 2 is raised to 2.
                            // For example, "" gives 4, "1" gives 2, and "6" stays 6. The size is
                            // read only while link sets are enabled.
                            settings.minLinksInSet = Integer.parseInt(numberField.getString());
                        } catch (NumberFormatException e) {
                            settings.minLinksInSet = 4;
                        }

                        if (settings.minLinksInSet < 2) {
                            settings.minLinksInSet = 2;
                        }
                    }
                }

                if (savedPagesSettingsForm != null) {
                    ChoiceGroup toggle = (ChoiceGroup) savedPagesSettingsForm.get(0);
                    settings.saveMessages = toggle.isSelected(0);
                    toggle = (ChoiceGroup) savedPagesSettingsForm.get(1);
                    settings.savePages = toggle.isSelected(0);
                    if (settings.savePages) {
                        TextField limitField = (TextField) savedPagesSettingsForm.get(2);
                        try {
                            // A non-numeric or negative limit becomes 1, while 0 is kept. For
                            // example, "-5" gives 1 and "0" gives 0. The limit is read only while
                            // the cache limit is enabled.
                            settings.maxSavedPages = Integer.parseInt(limitField.getString());
                        } catch (NumberFormatException e) {
                            settings.maxSavedPages = 1;
                        }
                        if (settings.maxSavedPages < 0) {
                            settings.maxSavedPages = 1;
                        }
                    }
                }

                saveSettings();
                display.setCurrent(mainList);
            }
        } else if (displayable == advancedSettingsForm) {
            advancedSettingsAction(command);
        } else if (displayable == accountList) {
            accountListAction(command);
        } else if (displayable == promptForm) {
            if (command == yesCommand) {
                PageInfo item = currentItem(-1);
                // currentUrl is cleared before the answer request. The request carries the account,
                // the folder, the message number, and then promptId with ".Y" appended.
                currentUrl = null;
                createWorker((byte) 4, true, settings.loadImages, settings.imageQuality, settings.saveMessages);
                sendIncomingSettings(item.accountNumber);
                sendText(item.parentFolder);
                sendInt(item.messageNumber);
                sendText(promptId + ".Y");
                startWorker();
            } else if (command == noCommand) {
                // No acts like Back on the page at the top of screenStack.
                commandAction(backCommand, ((PageState) screenStack.lastElement()).form);
            }
        } else if (displayable == confirmForm) {
            confirmFormAction(command);
        } else if (displayable == accountForm) {
            accountFormAction(command);
        } else if (displayable == emailConfigForm) {
            if (command == cancelCommand) {
                display.setCurrent(accountForm);
            } else {
                // The address is read from field 0 of accountForm, not from emailConfigForm, before Yes
                // or No is handled.
                emailAddress = ((TextField) accountForm.get(0)).getString();
                if (command == yesCommand) {
                    createWorker((byte) 1, false, true, (byte) 2, false);
                    sendText(emailAddress);
                    startWorker();
                } else if (command == noCommand) {
                    importAccountSettings(-1, false);
                }
            }
        } else if (displayable == advancedForm) {
            advancedFormAction(command);
        } else if (displayable == imageForm) {
            if (command == cancelCommand) {
                // Cancel discards the image options the same way.
                imageForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == incomingSettingsForm) {
            if (command == cancelCommand) {
                // Cancel discards the POP/IMAP edits the same way; this form returns to
                // advancedForm, not advancedSettingsForm.
                incomingSettingsForm = null;
            }
            display.setCurrent(advancedForm);
        } else if (displayable == outgoingSettingsForm) {
            if (command == cancelCommand) {
                // Cancel discards the SMTP edits the same way, also returning to
                // advancedForm.
                outgoingSettingsForm = null;
            }
            display.setCurrent(advancedForm);
        } else if (displayable == accountSelectList) {
            accountSelectAction(command);
        } else if (displayable == alertForm) {
            navigateByCode();
        } else if (displayable == messageDetailsForm) {
            if (command == okCommand) {
                // The OK target depends on isTopScreenType. Either the top page is shown, or the
                // current message list.
                if (isTopScreenType((byte) 4)) {
                    showTopScreen();
                } else {
                    display.setCurrent(currentListView());
                }
            }
        } else {
            // The first matching check claims the command, in this order: the top page of
            // screenStack, the top bookmark viewer in entries, the frame screen, and then the
            // link-menu lists owned by actions of the top page. A screen that matches an earlier
            // check never reaches a later one.
            boolean handled = false;
            if (screenStack != null && screenStack.size() > 0 &&
                    displayable == ((PageState) screenStack.lastElement()).form) {
                // Handle a command on the current page
                handled = true;
                pageAction(command);
            }

            if (!handled) {
                if (entries != null && entries.size() > 0) {
                    BookmarkList viewer = (BookmarkList) entries.lastElement();
                    if (viewer.list == displayable) {
                        // Handle user selection from bookmark list
                        handled = true;
                        bookmarkListAction(command);
                    }
                }
            }

            if (!handled) {
                if (frames != null && frames.size() > 0 && currentListView() == displayable) {
                    // Handle a command on the frame screen
                    handled = true;
                    frameAction(command);
                }
            }

            if (!handled) {
                if (screenStack != null) {
                    // Handle user selection from a link menu of the current page
                    PageState state = (PageState) screenStack.lastElement();
                    if (state.actions != null) {
                        for (int m = 0; m < state.actions.size(); m++) {
                            CommandBinding action = (CommandBinding) state.actions.elementAt(m);
                            // Only actions of kind 18 carry a ChoiceState, and this is the only
                            // place its list is compared with the screen. The list, choices and
                            // selected arrays are indexed together by the list's selected index.
                            if (action.kind == 18 && action.target != null &&
                                    ((ChoiceState) action.target).linkList == displayable) {
                                if (command == backCommand) {
                                    // Return to the menu's item on the page
                                    showItemOrForm(action.item, state.form);
                                } else if (command == gotoCommand ||
                                        (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                                    ChoiceState menu = (ChoiceState) action.target;
                                    List menuList = menu.linkList;
                                    String[] urls = menu.linkUrls;
                                    boolean[] externalFlags = menu.externalLinks;

                                    int selIndex = menuList.getSelectedIndex();
                                    // This guards against no selection (-1), an index past the
                                    // urls array, and a null or empty URL. Any of these leaves the
                                    // command with no effect.
                                    if (selIndex >= 0 && selIndex < urls.length &&
                                            urls[selIndex] != null && urls[selIndex].length() != 0) {
                                        if (!externalFlags[selIndex]) {
                                            recordVisitedItem(menuList);

                                            // This is cleared first so an item found for an
                                            // earlier link is never reused. It stays null unless
                                            // the target is on the same page and findAnchor
                                            // locates it there.
                                            pendingItem = null;
                                            if (isSameDocument(state.url, urls[selIndex])) {
                                                pendingItem = findAnchor(state, urls[selIndex]);
                                            }
                                            // No item on the current page means a fetch. The
                                            // running worker is stopped before the new request is
                                            // prepared. currentUrl is set on both paths, so it
                                            // names the link even when only the page position
                                            // changes.
                                            if (pendingItem == null) {
                                                stopWorker();
                                                createWorker((byte) 5, true, state.loadImages, state.imageQuality,
                                                                 settings.savePages);
                                                currentUrl = urls[selIndex];
                                                sendText(urls[selIndex]);
                                                startWorker();
                                            } else {
                                                currentUrl = urls[selIndex];
                                                showItemOrForm(pendingItem, state.form);
                                            }
                                        } else {
                                            // Open the link outside the application
                                            stopWorker();
                                            try {
                                                // platformRequest hands the URL to the device
                                                // outside the MIDlet. Any exception from it only
                                                // produces a message. The worker was already
                                                // stopped, so a cancelled launch leaves nothing
                                                // loading.
                                                platformRequest(urls[selIndex]);
                                            } catch (Exception e) {
                                                showMessage((byte) 117, (byte) 1,
                                                                  "Opening this advertisement was cancelled");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

  private void importAccountSettings(int result, boolean notify)
  {
    String importWarnings = null;
    if (result == 1)
      try
      {
        this.selectedItem = new EmailAccount(this.emailAddress, readString(),
          readInt(), readString(), readInt(), readString(), readInt(),
          readString(), readInt(), readString(), readInt(), readString(),
          readInt());

        importWarnings = readString();
        // With neither an incoming nor an outgoing server, no settings were loaded.
        if ((((EmailAccount)this.selectedItem).incomingProtocol == -1) && (((EmailAccount)this.selectedItem).outgoingProtocol == -1))
        {
          result = 0;
        }
      }
      catch (IOException ioException)
      {
        result = 0;
        this.selectedItem = new EmailAccount(this.emailAddress);
      }
      else {
      this.selectedItem = new EmailAccount(this.emailAddress);
    }

    this.accountForm.append(createTextField("Email password: ", null, 128, TextField.PASSWORD));

    this.accountForm.addCommand(advancedCommand);
    String message;
    if (notify) {
      if (result == 1) {
        EmailAccount record = (EmailAccount)this.selectedItem;

        if ((record.incomingHost == null) || (record.incomingHost.length() == 0) || (record.incomingPort <= 0))
        {
          message = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";
        }
        else if ((record.outgoingHost == null) || (record.outgoingHost.length() == 0) || (record.outgoingPort <= 0))
        {
          message = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";
        }
        else {
          message = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

          if (importWarnings != null)
            message = message + "\n" + importWarnings;
        }
      }
      else
      {
        message = "No email server settings " +
          "found. Please select 'Advanced' and then select 'POP/IMAP' to enter " +
          "your incoming account settings and 'SMTP' to enter your " +
          "outgoing account settings.";
      }
      showMessage((byte)1, (byte)1, message);
    }
    else
    {
      display.setCurrent(this.accountForm);
    }
  }

  private void showMessage(byte type, byte severity, String message)
  {
    this.alertReturn = display.getCurrent();
    this.alertType = type;
    String title;
    if (severity == 1) {
      title = "Info";
    }
    else if (severity == 2) {
      title = "Warning";
    }
    else if (severity == 3) {
      title = "Error";
    }
    else {
      title = "Alert";
    }
    this.alertForm = createForm(title);
    this.alertForm.append(message);
    this.alertForm.addCommand(okCommand);
    this.alertForm.setCommandListener(this);
    display.setCurrent(this.alertForm);
  }

  private ParsedAddress readAddress() throws IOException
  {
    return new ParsedAddress(-1, readString(), readString(), "");
  }

  private PageInfo readMessageHeader(int accountNumber) throws IOException {
    PageInfo item = new PageInfo();
    item.accountNumber = accountNumber;

    item.messageNumber = readInt();
    item.name = readString();
    if (item.messageNumber == -1) {
      item.unreadCount = readInt();
    }
    item.isUnread = readBoolean();
    item.parentFolder = readString();
    if (item.messageNumber == -1) {
      item.folderPath = readString();
      item.address = null;
      item.addresses = null;
      item.dateText = null;
      item.previewText = null;
    } else {
      item.address = readAddress();
      int addressCount = readInt();
      Vector addressItems = new Vector();
      for (int i = 0; i < addressCount; i++) {
        addressItems.addElement(readAddress());
      }
      ParsedAddress[] addressArray = new ParsedAddress[addressItems.size()];
      addressItems.copyInto(addressArray);
      item.addresses = addressArray;
      item.dateText = readString();
      item.previewText = readString();
    }
    return item;
  }

  private void fetchMessages(String tickerText)
  {
    NavigationState currentFrame = currentFrame();
    Vector frameItems = currentFrame.listItems;
    try {
      while (true) {
        int itemAccountNumber = readInt();
        if (itemAccountNumber < 0) {
          // a negative account number carries an error report, which search results skip
          if ((this.mainList.getSelectedIndex() == this.emailIndex) && (this.emailMenuList.getSelectedIndex() == this.searchIndex))
          {
            readInt();
            readString();
            continue;
          }
          int accountNo = readInt();
          String accountLabel = "";
          if ((accountNo >= 0) && (accountNo < this.accounts.size())) {
            ParsedAddress account = (ParsedAddress)this.accounts.elementAt(accountNo);
            accountLabel = account.describe();
          }
          String message = readString();
          showMessage((byte)103, (byte)3, message + " '" + accountLabel + "'");
          return;
        }
        PageInfo item = readMessageHeader(itemAccountNumber);

        frameItems.addElement(item);
        showMessageList(-1, currentFrame.current, List.IMPLICIT, null, true);
        if ((currentFrame.current != null) && (!this.tickerShown)) {
          currentFrame.current.addCommand(stopCommand);
          currentFrame.current.setTicker(new Ticker(tickerText));
          this.tickerShown = true;
        }

      }
    }
    catch (IOException ioException)
    {
      if (currentFrame.current != null) {
        currentFrame.current.removeCommand(stopCommand);
        currentFrame.current.setTicker(null);
      }

      if ((currentFrame.current == null) || (currentFrame.current.size() == 0)) {
        this.frames.removeElement(currentFrame);
        showMessage((byte)3, (byte)1, "No more messages");
      } else {
        display.setCurrent(currentFrame.current);
      }
    }
  }

  private void addMessageCommands(NavigationState frame, List list)
  {
    if ((!frame.foldersOnly) && (!frame.messageCommandsAdded)) {
      frame.messageCommandsAdded = true;
      list.addCommand(deleteCommand);
      list.addCommand(replyCommand);
      list.addCommand(replyAllCommand);
      list.addCommand(forwardCommand);
      list.addCommand(detailsCommand);
      list.addCommand(markReadCommand);
      list.addCommand(markUnreadCommand);
      if ((this.mainList.getSelectedIndex() == this.emailIndex) && (this.emailMenuList.getSelectedIndex() == this.receiveIndex))
      {
        list.addCommand(moreMessagesCommand);
      }
    }
  }

  private void startFetch(String tickerText) {
    NavigationState frame = new NavigationState();
    frame.openingCommand = this.frameCommand;

    this.frames.addElement(frame);
    this.tickerShown = false;
    fetchMessages(tickerText);
  }

  private void showMessageList(int oldSelection, List list, int type, Command actionCommand, boolean buffering)
  {
    if ((this.frames == null) || (this.frames.size() == 0)) {
      if ((this.mainList.getSelectedIndex() == this.emailIndex) && (this.emailMenuList.getSelectedIndex() == this.searchIndex))
      {
        if (this.searchAccountList != null)
          display.setCurrent(this.searchAccountList);
        else {
          display.setCurrent(this.searchForm);
        }
      }
      else if (this.accountSelectList != null)
        display.setCurrent(this.accountSelectList);
      else {
        display.setCurrent(this.emailMenuList);
      }
      return;
    }

    int start = 0;
    int end = 0;
    PageInfo firstItem = null;
    Vector items = currentRecords();
    NavigationState frame = currentFrame();
    List target;
    if (list == null)
    {
      frame.foldersOnly = true;
      frame.messageCommandsAdded = false;
      String label = null;

      if (actionCommand == null)
      {
        if ((this.mainList.getSelectedIndex() == this.emailIndex) && (this.emailMenuList.getSelectedIndex() == this.searchIndex))
        {
          label = "Search Results";
        }
        else
        {
          if ((items != null) && (items.size() > 0)) {
            firstItem = (PageInfo)items.elementAt(0);
          }

          int count = countSelected(this.accountSelectList);

          if (((count <= 1) || ((this.frames != null) && (this.frames.size() > 1))) && (firstItem != null)) {
            label = firstItem.parentFolder;
          }

          if (((label == null) || (label.length() == 0)) && (count <= 1) && (firstItem != null))
          {
            if ((firstItem.accountNumber >= 0) && (firstItem.accountNumber < this.accounts.size())) {
              ParsedAddress account =
                (ParsedAddress)this.accounts.elementAt(firstItem.
                accountNumber);

              label = account.describe();
            }
          }

          if ((label == null) || (label.length() == 0)) {
            label = "Message Summary";
          }
        }
      } else {
        label = actionCommand.getLabel();
      }

      target = frame.current = new List(label, type);

      start = 0;
      end = items.size();

      if (!buffering)
      {
        // items from more than one account switch buffering on
        int firstAccountId = -1;
        for (int i = 0; i <= end; i++) {
          if (i < end) {
            PageInfo item = (PageInfo)items.elementAt(i);
            if (i == 0)
            {
              firstAccountId = item.accountNumber;
              continue;
            }
            if (firstAccountId == item.accountNumber) {
              continue;
            }
          }
          if (i == end) {
            buffering = false;
          }
          else {
            buffering = true;
          }
          break;
        }
      }
      else {
        buffering = multipleAccounts;
      }

      frame.current.setFitPolicy(Choice.TEXT_WRAP_ON);
    } else {
      target = list;
      start = items.size() - 1;
      end = items.size();
      buffering = multipleAccounts;
    }

    if (actionCommand != null) {
      this.listIndexMap = new int[end - start + 1];
    }
    for (int i = start; i < end; i++) {
      PageInfo item = (PageInfo)items.elementAt(i);

      if (((item.messageNumber == -1) && (actionCommand != null)) || ((actionCommand == markReadCommand) && (!item.isUnread)) || ((actionCommand == markUnreadCommand) && (item.isUnread)))
        continue;
      if ((item.accountNumber < 0) || (item.accountNumber >= this.accounts.size()))
        continue;
      EmailAccount record = (EmailAccount)
        this.accounts.elementAt(item.accountNumber);

      StringBuffer allText = new StringBuffer();
      int headerMask = record.headerFlags;

      if (item.messageNumber == -1) {
        if ((item.name != null) && (item.name.length() != 0)) {
          allText.append(item.name);
          if (item.isUnread) {
            allText.append(" (" + item.unreadCount + ")");
          }
          appendAccountName(buffering, allText, record, false, true, false);
        }
      }
      else {
        frame.foldersOnly = false;
        appendItemDetails(buffering, allText, item, headerMask, record);
      }

      Image image;
      if (item.messageNumber == -1)
        image = this.folderIcon;
      else if (item.isUnread)
        image = this.unreadMessageIcon;
      else {
        image = this.readMessageIcon;
      }
      int rowIndex = target.append(allText.toString(), image);

      if (actionCommand != null)
        this.listIndexMap[rowIndex] = i;
      if ((item.isUnread) && ((settings.deviceFlags & 0x1) == 0)) {
        target.setFont(rowIndex, boldFont);
      }

      if (oldSelection != -1)
      {
        if (actionCommand == null) {
          if (oldSelection == rowIndex)
            target.setSelectedIndex(rowIndex, true);
        }
        else if (this.listIndexMap[rowIndex] == oldSelection) {
          target.setSelectedIndex(rowIndex, true);
        }
      }
    }
    List listView = currentListView();
    if (list == null) {
      listView.setCommandListener(this);

      if (type == List.MULTIPLE) {
        listView.addCommand(doneCommand);
        listView.addCommand(cancelCommand);
      } else {
        listView.addCommand(openCommand);

        listView.addCommand(backCommand);
        if ((this.mainList.getSelectedIndex() == this.emailIndex) && (this.emailMenuList.getSelectedIndex() == this.receiveIndex))
        {
          listView.addCommand(refreshCommand);
        }
        addMessageCommands(frame, listView);
      }
      display.setCurrent(listView);
    } else {
      addMessageCommands(frame, listView);
    }
  }

  private static String stripParens(String source) {
    if ((source != null) && (source.length() != 0)) {
      source = source.replace('(', ' ');
      source = source.replace(')', ' ');
      source = source.trim();
    }
    return source;
  }

  private static void addSpacerIfNeeded(PageState state, boolean startsNewLine) {
    int size;
    if ((size = state.form.size()) > 0) {
      Item current = state.form.get(size - 1);
      if ((current instanceof StringItem)) {
        String lastText = ((StringItem)current).getText();
        if ((lastText != null) && (lastText.length() != 0)) {
          if ((lastText.charAt(lastText.length() - 1) != ' ') && (!startsNewLine)) {
            if ((current.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0)
              state.form.append(new Spacer(spaceWidth, 4));
          }
        }
      }
    }
  }

  private static void setTextStyle(StringItem item, int style)
  {
    if (style == 1) {
      item.setFont(boldFont);
    }
    else if (style == 2) {
      item.setFont(italicFont);
    }
    else if (style == 3) {
      item.setFont(boldItalicFont);
    }
    else if (style == 0) {
      item.setFont(bodyFont);
    }
  }

  private ImageItem readImage(PageState state) throws IOException
  {
    ImageGroup imageEntry = new ImageGroup();
    int i;
    int imageCount = readInt();
    Vector frameDelays = new Vector();
    imageEntry.images = new Vector();
    for (i = 0; i < imageCount; i++)
    {
      frameDelays.addElement(new Integer(readInt()));
      int len = readInt();
      byte[] data;
      if (len > 0) {
        data = readBytes(len);
      }
      else {
        data = null;
      }
      Image img;
      try {
        img = Image.createImage(data, 0, len);
      }
      catch (Exception e)
      {
        img = null;
      }
      imageEntry.images.addElement(img);
    }
    imageEntry.count = frameDelays.size();
    imageEntry.delays = new int[imageEntry.count];
    for (i = 0; i < imageEntry.count; i++) {
      imageEntry.delays[i] = ((Integer)frameDelays.elementAt(i)).intValue();
    }
    ImageItem item = null;
    if ((imageEntry.images != null) && (imageEntry.images.size() != 0)) {
      Image img = (Image)imageEntry.images.elementAt(0);
      imageEntry.imageItem = new ImageItem(null, img, ImageItem.LAYOUT_DEFAULT, null);
      item = imageEntry.imageItem;
    }
    state.images.addElement(imageEntry);
    imageEntry.animationThread = new Thread(imageEntry);
    imageEntry.animationThread.setPriority(4);
    imageEntry.stopped = false;
    imageEntry.animationThread.start();
    return item;
  }

    // Reads the page's content records, turns them into form items and commands,
    // shows the page and stores it in the history.
    private void openPage(byte type) {
        String formTitle = null;
        if (this.zoomRequested) {
            formTitle = "Zoom Image";
        } else if (type == 5 || type == 10) {
            formTitle = this.currentUrl;
        } else if (type == 18) {
            formTitle = "OCR Results";
        }
        if (formTitle == null) {
            formTitle = "Msg Body";
        }
        Pico shortcutOwner = null;
        if (Pico.settings.shortcutsEnabled) {
            shortcutOwner = this;
        }
        PageState entry = new PageState(shortcutOwner, formTitle, this.currentUrl, type, this.requestImages, this.requestImageQuality, this.requestKeepCopy);
        // Drop saved copies of older pages so that the new one stays within the limit
        if (this.contentStream == null && Pico.settings.savePages && Pico.settings.maxSavedPages > 0) {
            int count = 0;
            int stackSize = this.screenStack.size();
            for (int i = 0; i < stackSize; i++) {
                PageState stackedPage;
                if ((stackedPage = (PageState) this.screenStack.elementAt(i)) != null && stackedPage.type != 4
                        && stackedPage.snapshot != null) {
                    ++count;
                }
            }
            if (count >= Pico.settings.maxSavedPages) {
                int limit = count - Pico.settings.maxSavedPages + 1;
                stackSize = this.screenStack.size();
                for (int i = 0; i < stackSize && limit > 0; i++) {
                    PageState stackedPage;
                    if ((stackedPage = (PageState) this.screenStack.elementAt(i)) != null && stackedPage.type != 4
                            && stackedPage.snapshot != null) {
                        --limit;
                        stackedPage.snapshot = null;
                        stackedPage.form.removeCommand(savePageCommand);
                    }
                }
            }
        }
        this.screenStack.addElement(entry);
        entry.form.setCommandListener(this);
        entry.form.addCommand(backCommand);
        entry.form.addCommand(Pico.stopCommand);
        if (Pico.settings.topBottomControls) {
            entry.form.addCommand(topCommand);
            entry.form.addCommand(bottomCommand);
        }
        HistoryEntry visitedPage = null;
        if (type == 5 && this.contentStream == null && !"myinfo://".equals(this.currentUrl)) {
            visitedPage = new HistoryEntry(this.currentUrl, type);
        }
        entry.form.setTicker(new Ticker("Loading..."));
        if (entry.type == 5 && Pico.settings.topBottomControls) {
            if (entry.url != null && entry.url.indexOf(35) == -1) {
                display.setCurrent(entry.form);
            }
        } else {
            display.setCurrent(entry.form);
        }
        int contactsImported = 0;
        String targetAnchor = null;
        try {
            Vector openForms = new Vector<>();
            boolean lineBreakBefore = false;
            Vector nextItemAnchors = null;
            boolean lineBreakAfter = false;
            while (true) {
                if (lineBreakAfter) {
                    lineBreakAfter = false;
                    lineBreakBefore = true;
                }
                try {
                    byte itemType = this.readByte();
                    Item newItem = null;
                    Command command = null;
                    boolean centre = false;
                    switch (itemType) {
                        case 1: { // Plain text
                            byte style = this.readByte();
                            String theText = this.readString();
                            while (theText != null && theText.length() != 0) {
                                if (theText.charAt(0) == '\n') {
                                    lineBreakBefore = true;
                                    if (theText.length() == 1) {
                                        theText = null;
                                        continue;
                                    }
                                    theText = theText.substring(1);
                                    continue;
                                }
                                if (theText.charAt(0) != ' ') {
                                    break;
                                }
                                if (theText.length() == 1) {
                                    theText = null;
                                    continue;
                                }
                                theText = theText.substring(1);
                            }
                            while (theText != null && theText.length() != 0) {
                                int len = theText.length();
                                if (theText.charAt(len - 1) == '\n') {
                                    lineBreakAfter = true;
                                    if (theText.length() == 1) {
                                        theText = null;
                                        continue;
                                    }
                                    theText = theText.substring(0, len - 1);
                                    continue;
                                }
                                if (theText.charAt(len - 1) != ' ') {
                                    break;
                                }
                                if (theText.length() == 1) {
                                    theText = null;
                                    continue;
                                }
                                theText = theText.substring(0, len - 1);
                            }
                            if (theText != null && theText.length() != 0) {
                                this.addSpacerIfNeeded(entry, lineBreakBefore);
                                StringItem textItem = new StringItem(null, theText);
                                entry.actions.addElement(new CommandBinding(null, textItem, (byte) 11, null, (String) null, nextItemAnchors));
                                nextItemAnchors = null;
                                setTextStyle(textItem, style);
                                if (lineBreakBefore) {
                                    lineBreakBefore = false;
                                    textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                                }
                                entry.form.append(textItem);
                            }
                            break;
                        }
                        case 2: { // Image item
                            String title = this.readString();
                            String url = this.readString();
                            int length = this.readInt();
                            byte[] jpegData = null;
                            boolean addLinks = false;
                            if (length != -1) {
                                jpegData = this.readBytes(length);
                                addLinks = this.readBoolean();
                            }
                            if (jpegData != null) {
                                try {
                                    newItem = new ImageItem(title, Image.createImage(jpegData, 0, length), ImageItem.LAYOUT_DEFAULT, title);
                                } catch (Exception e) {
                                    newItem = null;
                                }
                            }
                            if (newItem == null) {
                                newItem = new StringItem(null, title, Item.BUTTON);
                            }
                            if (newItem != null) {
                                if (attachmentLoader != null && this.contentStream == null) {
                                    command = new Command("Save attachment", Command.ITEM, 4);
                                    newItem.addCommand(command);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 10, title, url, null));
                                }
                                if (addLinks) {
                                    if (this.contentStream == null || !isNumeric(url)) {
                                        Command fullsizeCommand = new Command("Fullsize image", Command.ITEM, 3);
                                        newItem.addCommand(fullsizeCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(fullsizeCommand, newItem, (byte) 7, title, url, null));
                                        Command ocrCommand = new Command("OCR image", Command.ITEM, 5);
                                        newItem.addCommand(ocrCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(ocrCommand, newItem, (byte) 8, title, url, null));
                                        command = new Command("Zoom image", Command.ITEM, 1);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 5, title, url, null));
                                    }
                                    if (mmsSender != null) {
                                        command = new Command("SMS image", Command.ITEM, 4);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 12, title, jpegData, null));
                                    }
                                    break;
                                }
                                if (this.contentStream == null) {
                                    command = new Command("Select", Command.ITEM, 1);
                                    newItem.addCommand(command);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 1, title, url, null));
                                }
                            }
                            break;
                        }
                        case 3: { // Image link
                            boolean isAnimated;
                            byte[] jpegData;
                            String src;
                            String href;
                            if (!(isAnimated = this.readBoolean())) {
                                centre = this.readBoolean();
                                jpegData = this.readBytes(this.readInt());
                                src = this.readString();
                                href = this.readString();
                            } else {
                                centre = false;
                                jpegData = null;
                                src = this.readString();
                                href = this.readString();
                            }
                            if (isAnimated) {
                                newItem = this.readImage(entry);
                            } else {
                                try {
                                    newItem = new ImageItem(null, Image.createImage(jpegData, 0, jpegData.length),
                                            ImageItem.LAYOUT_DEFAULT, null);
                                } catch (Exception e) {
                                    newItem = null;
                                }
                            }
                            if (newItem != null) {
                                if (centre) {
                                    newItem.setLayout(newItem.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
                                }
                                if (centre) {
                                    command = new Command("Open", Command.ITEM, 1);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 3, href, href, nextItemAnchors));
                                } else {
                                    if (!this.zoomRequested && !isAnimated
                                            && (this.contentStream == null || !isNumeric(src))) {
                                        Command fullsizeCommand = new Command("Fullsize image", Command.ITEM, 3);
                                        newItem.addCommand(fullsizeCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(fullsizeCommand, newItem, (byte) 7, src, src, nextItemAnchors));
                                        command = new Command("OCR image", Command.ITEM, 5);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 8, src, src, null));
                                    }
                                    if (attachmentLoader != null && !isAnimated) {
                                        command = new Command("Save image", Command.ITEM, 4);
                                        newItem.addCommand(command);
                                        String url = this.zoomRequested ? this.currentUrl : src;
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 10, url, jpegData, null));
                                    }
                                    if (mmsSender != null && !isAnimated) {
                                        command = new Command("SMS image", Command.ITEM, 4);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 12, src, jpegData, null));
                                    }
                                    if (!this.zoomRequested && !isAnimated
                                            && (this.contentStream == null || !isNumeric(src))) {
                                        command = new Command("Zoom image", Command.ITEM, 2);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 5, src, src, null));
                                    }
                                    if (href != null && href.length() != 0) {
                                        command = new Command("Select link", Command.ITEM, 1);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 2, src, href, null));
                                    }
                                }
                                nextItemAnchors = null;
                            }
                            break;
                        }
                        case 4: { // Text link
                            centre = this.readBoolean();
                            String theText = this.readString();
                            String href = this.readString();
                            byte style = this.readByte();
                            while (theText != null && theText.length() != 0 && theText.charAt(0) == '\n') {
                                lineBreakBefore = true;
                                if (theText.length() == 1) {
                                    theText = null;
                                    continue;
                                }
                                theText = theText.substring(1);
                            }
                            while (theText != null && theText.length() != 0) {
                                int len = theText.length();
                                if (theText.charAt(len - 1) == '\n') {
                                    lineBreakAfter = true;
                                    if (theText.length() == 1) {
                                        theText = null;
                                        continue;
                                    }
                                    theText = theText.substring(0, len - 1);
                                    continue;
                                }
                                if (theText.charAt(len - 1) != ' ') {
                                    break;
                                }
                                if (theText.length() == 1) {
                                    theText = null;
                                    continue;
                                }
                                theText = theText.substring(0, len - 1);
                            }
                            if (theText == null || theText.length() == 0) {
                                theText = href;
                                if (href == null || theText.length() == 0) {
                                    break;
                                }
                            }
                            this.addSpacerIfNeeded(entry, lineBreakBefore);
                            newItem = new StringItem(null, theText, Item.HYPERLINK);
                            if (centre) {
                                newItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                            }
                            setTextStyle((StringItem) newItem, style);
                            boolean isEmailLink = false;
                            String emailAddr = null;
                            if (!centre && href != null && href.length() != 0
                                    && href.startsWith("mailto:")
                                    && (emailAddr = extractMailtoAddress(href)) != null
                                    && emailAddr.length() != 0) {
                                isEmailLink = true;
                                command = new Command(
                                        new StringBuffer().append("Email '").append(theText).append("'").toString(), Command.ITEM, 1);
                            }
                            if (command == null) {
                                command = new Command("Select link", Command.ITEM, 1);
                            }
                            entry.actions.addElement(
                                    new CommandBinding(command, newItem, centre ? (byte) 3 : (byte) 2, href, href, nextItemAnchors));
                            nextItemAnchors = null;
                            ParsedAddress knownContact;
                            if (isEmailLink && (smsSender != null || mmsSender != null)
                                    && (knownContact = findDuplicate(new ParsedAddress(emailAddr), contactsVector)) != null) {
                                if (hasRecipientInfo(knownContact)) {
                                    Command smsCommand = new Command(
                                            new StringBuffer().append("SMS '").append(theText).append("'").toString(), Command.ITEM, 2);
                                    newItem.addCommand(smsCommand);
                                    entry.actions.addElement(
                                            new CommandBinding(smsCommand, newItem, (byte) 12, emailAddr, emailAddr, null));
                                }
                                if (knownContact.extra != null && knownContact.extra.length() != 0) {
                                    Command phoneCommand = new Command(
                                            new StringBuffer().append("Phone '").append(theText).append("'").toString(), Command.ITEM, 2);
                                    newItem.addCommand(phoneCommand);
                                    entry.actions.addElement(
                                            new CommandBinding(phoneCommand, newItem, (byte) 13, emailAddr, emailAddr, null));
                                }
                            }
                            break;
                        }
                        case 5: { // Page title
                            String pageTitle = this.readString();
                            entry.form.setTitle(pageTitle);
                            if (visitedPage != null) {
                                visitedPage.title = pageTitle;
                            }
                            break;
                        }
                        case 6: { // Confirmation prompt
                            this.promptForm = createForm(this.readString());
                            this.promptForm.append(this.readString());
                            this.promptId = this.readString();
                            this.promptForm.addCommand(yesCommand);
                            this.promptForm.addCommand(noCommand);
                            this.promptForm.setCommandListener(this);
                            display.setCurrent(this.promptForm);
                            break;
                        }
                        case 7: { // Contact import
                            contactsImported = 1;
                            String rawName = this.readString();
                            String email = this.readString();
                            String phone = this.readString();
                            String name = stripParens(rawName);
                            ParsedAddress importedContact = new ParsedAddress(-1, name, email, phone);
                            if (this.addContactIfNew(importedContact)) {
                                entry.form.append(new StringBuffer().append("Added: ").append(importedContact.format()).append("\n")
                                        .toString());
                                break;
                            }
                            entry.form.append(new StringBuffer().append("Duplicate: ").append(importedContact.format()).append(", ")
                                    .append("skipping").append("...\n").toString());
                            break;
                        }
                        case 8: { // Setting update
                            String param;
                            if ((param = this.readString()) != null && param.length() != 0) {
                                Pico.settings.serverParam = param;
                                saveSettings();
                            }
                            break;
                        }
                        case 9: { // Open url
                            String url = this.readString();
                            try {
                                this.platformRequest(url);
                            } catch (Exception e) {
                                this.showMessage((byte) 122, (byte) 1, "Cannot display this URL");
                            }
                            break;
                        }
                        case 10: { // Form start
                            Section thisForm = new Section();
                            thisForm.actionUrl = this.readString();
                            thisForm.post = this.readBoolean();
                            openForms.addElement(thisForm);
                            lineBreakBefore = true;
                            break;
                        }
                        case 11: { // Form field
                            byte formFieldType = this.readByte();
                            String theText = null;
                            MenuEntry thisField = null;
                            if (formFieldType == 3 && this.readBoolean()) {
                                thisField = new MenuEntry(formFieldType, this.readBytes(this.readInt()), null);
                            }
                            int items = 0;
                            String hiddenValue = null;
                            String initialText = null;
                            if (thisField == null) {
                                if (formFieldType != 5 && formFieldType != 7) {
                                    theText = this.readString();
                                }
                                if (formFieldType == 4) {
                                    hiddenValue = this.readString();
                                } else {
                                    items = this.readInt();
                                }
                                if (formFieldType == 4) {
                                    thisField = new MenuEntry(formFieldType, theText, hiddenValue);
                                } else if (formFieldType != 5 && formFieldType != 7) {
                                    thisField = new MenuEntry(formFieldType, theText, items);
                                } else {
                                    int listType = formFieldType == 5 ? List.EXCLUSIVE : List.MULTIPLE;
                                    List newList = new List("View list", listType);
                                    String[] paramNames = null;
                                    String[] paramValues = null;
                                    if (items > 0) {
                                        paramNames = new String[items];
                                        paramValues = new String[items];
                                    }
                                    for (int i = 0; i < items; ++i) {
                                        paramNames[i] = this.readString();
                                        paramValues[i] = this.readString();
                                        int j = newList.append(this.readString(), null);
                                        if ((Pico.settings.deviceFlags & 1) == 0) {
                                            newList.setFont(j, bodyFont);
                                        }
                                        if (this.readBoolean()) {
                                            newList.setSelectedIndex(j, true);
                                        }
                                    }
                                    thisField = new MenuEntry(formFieldType, newList, paramNames, paramValues, okAltCommand, this);
                                }
                                if ((initialText = this.readString()) == null || initialText.length() == 0) {
                                    initialText = null;
                                }
                            }
                            if (openForms.size() > 0) {
                                Section thisForm = (Section) openForms.lastElement();
                                thisForm.children.addElement(thisField);
                                switch (thisField.type) {
                                    case 1:
                                    case 2: {
                                        thisField.item = createTextField(null, initialText, thisField.maxLength,
                                                thisField.type == 2 ? TextField.PASSWORD : TextField.ANY);
                                        Command clearCommand = new Command("Clear", Command.ITEM, 1);
                                        thisField.item.addCommand(clearCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(clearCommand, thisField.item, (byte) 17, null, (String) null, null));
                                        thisField.item.setItemCommandListener(this);
                                        entry.form.append(thisField.item);
                                        break;
                                    }
                                    case 3: {
                                        if (thisField.data == null) {
                                            newItem = new StringItem(null, thisField.text, Item.BUTTON);
                                            ((StringItem) newItem).setFont(bodyFont);
                                        } else {
                                            try {
                                                newItem = new ImageItem(null,
                                                        Image.createImage(thisField.data, 0,
                                                                thisField.data.length),
                                                        ImageItem.LAYOUT_DEFAULT, "Submit");
                                            } catch (Exception e) {
                                                newItem = null;
                                            }
                                        }
                                        command = new Command("Submit", Command.ITEM, 1);
                                        entry.actions.addElement(new CommandBinding(command, newItem, (byte) 4, null,
                                                new StringBuffer().append("").append(thisForm.id).toString(), nextItemAnchors));
                                        nextItemAnchors = null;
                                        break;
                                    }
                                    case 5:
                                    case 7: {
                                        thisField.item = new StringItem(null, "View list", Item.BUTTON);
                                        newItem = thisField.item;
                                        ((StringItem) newItem).setFont(bodyFont);
                                        command = new Command("Select", Command.ITEM, 1);
                                        entry.actions.addElement(new CommandBinding(command, newItem,
                                                thisField.type == 5 ? (byte) 14 : (byte) 16, thisField, nextItemAnchors));
                                        nextItemAnchors = null;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 12: // Form end
                            if (openForms.size() > 0) {
                                Section thisForm = (Section) openForms.lastElement();
                                openForms.removeElement(thisForm);
                                entry.formData.addElement(thisForm);
                            }
                            break;
                        case 13: { // Phone call
                            String theText = this.readString();
                            String url = this.readString();
                            newItem = new StringItem(null, theText, Item.HYPERLINK);
                            ((StringItem) newItem).setFont(bodyFont);
                            command = new Command("Phone", Command.ITEM, 1);
                            entry.actions.addElement(new CommandBinding(command, newItem, (byte) 6, url, url, nextItemAnchors));
                            nextItemAnchors = null;
                            break;
                        }
                        case 14: // Media
                            this.mediaUrl = this.readString();
                            entry.form.setTitle(this.mediaUrl);
                            this.mediaPlayerForm = new MediaPlayerForm(display, this.mediaUrl, entry.form, true,
                                    camera, null);
                            this.mediaPlayerForm.setCommandListener(this);
                            display.setCurrent(this.mediaPlayerForm);
                            if (!this.mediaPlayerForm.startPlayback()) {
                                this.mediaPlayerForm.shutdown(false);
                                break;
                            }
                            if (attachmentLoader != null) {
                                this.mediaPlayerForm.addCommand(saveCommand);
                            }
                            break;
                        case 15: // Parameter for the next item
                            if (nextItemAnchors == null) {
                                nextItemAnchors = new Vector<>();
                            }
                            nextItemAnchors.addElement(this.readString());
                            break;
                        case 16: { // Selection list
                            int items;
                            if ((items = this.readInt()) > 0) {
                                boolean isMultiple = this.readBoolean();
                                String listTitle = "View list";
                                String selectName = this.readString();
                                List newList = new List(listTitle, isMultiple ? List.MULTIPLE : List.EXCLUSIVE);
                                String[] paramNames = new String[items];
                                String[] paramValues = new String[items];
                                for (int i = 0; i < items; ++i) {
                                    paramNames[i] = selectName;
                                    int j = newList.append(this.readString(), null);
                                    if ((Pico.settings.deviceFlags & 1) == 0) {
                                        newList.setFont(j, bodyFont);
                                    }
                                    paramValues[i] = this.readString();
                                    if (this.readBoolean()) {
                                        newList.setSelectedIndex(j, true);
                                    }
                                }
                                MenuEntry field = new MenuEntry((byte) 6, newList, paramNames, paramValues, okAltCommand, this);
                                if (openForms.size() > 0) {
                                    Section form = (Section) openForms.lastElement();
                                    form.children.addElement(field);
                                }
                                newItem = new StringItem(null, listTitle, Item.BUTTON);
                                ((StringItem) newItem).setFont(bodyFont);
                                field.item = newItem;
                                command = new Command("Select", Command.ITEM, 1);
                                entry.actions.addElement(new CommandBinding(command, newItem, (byte) 15, field, nextItemAnchors));
                                nextItemAnchors = null;
                            }
                            break;
                        }
                        case 17: // Page anchor
                            targetAnchor = this.readString();
                            break;
                        case 18: { // Link list
                            int items;
                            if ((items = this.readInt()) > 0) {
                                String linksTitle = fillPlaceholder("(%1) links", new StringBuffer().append("").append(items).toString());
                                List linkList = new List(linksTitle, List.IMPLICIT);
                                linkList.addCommand(backCommand);
                                linkList.addCommand(gotoCommand);
                                linkList.setCommandListener(this);
                                String[] linkUrls = new String[items];
                                boolean[] externalLinks = new boolean[items];
                                for (int i = 0; i < items; ++i) {
                                    externalLinks[i] = this.readBoolean();
                                    String linkText;
                                    if ((linkText = this.readString()) == null || linkText.length() == 0) {
                                        linkText = "link";
                                    }
                                    linkUrls[i] = this.readString();
                                    this.readByte();
                                    linkList.append(linkText, null);
                                }
                                newItem = new StringItem(null, linksTitle, Item.BUTTON);
                                ((StringItem) newItem).setFont(bodyFont);
                                command = new Command("Select", Command.ITEM, 1);
                                entry.actions.addElement(new CommandBinding(command, newItem, (byte) 18,
                                        new ChoiceState(linkList, linkUrls, externalLinks), nextItemAnchors));
                                nextItemAnchors = null;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (newItem != null && command != null) {
                        newItem.setDefaultCommand(command);
                        newItem.setItemCommandListener(this);
                    }
                    if (newItem != null) {
                        if (lineBreakBefore) {
                            lineBreakBefore = false;
                            newItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
                        }
                        entry.form.append(newItem);
                    }
                    if (centre) {
                        Spacer spc = new Spacer(1, 8);
                        spc.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
                        entry.form.append(spc);
                    }
                    Item anchorItem;
                    if (targetAnchor != null && (anchorItem = findAnchor(entry, targetAnchor)) != null) {
                        targetAnchor = null;
                        showItemOrForm(anchorItem, entry.form);
                    }
                } catch (IllegalArgumentException e) {
                    // A record that cannot be shown is skipped
                }
            }
        } catch (Throwable th) {
            if (th instanceof OutOfMemoryError) {
                System.gc();
            }
        } finally {
            this.zoomRequested = false;
        }
        Displayable current;
        if (entry.type == 5 && Pico.settings.topBottomControls && (current = display.getCurrent()) != entry.form) {
            boolean showPage = true;
            if (entry.actions != null) {
                int size = entry.actions.size();
                for (int i = 0; i < size; ++i) {
                    CommandBinding binding;
                    if ((binding = (CommandBinding) entry.actions.elementAt(i)).kind == 18 && ((ChoiceState) binding.target).linkList == current) {
                        showPage = false;
                        break;
                    }
                    MenuEntry field;
                    if ((binding.kind == 14 || binding.kind == 15 || binding.kind == 16)
                            && (field = (MenuEntry) binding.target) != null && field.list == current) {
                        showPage = false;
                        break;
                    }
                }
            }
            if (showPage) {
                display.setCurrent(entry.form);
            }
        }
        entry.form.removeCommand(stopCommand);
        if (type == 5 && this.contentStream == null && !"myinfo://".equals(this.currentUrl)) {
            entry.form.addCommand(addBookmarkCommand);
            entry.form.addCommand(reloadCommand);
        }
        if (entry.actions != null) {
            int firstTextAction = 0;
            int size = entry.actions.size();
            for (; firstTextAction < size && !(((CommandBinding) entry.actions.elementAt(firstTextAction)).item instanceof StringItem); ++firstTextAction) {
            }
            if (firstTextAction < size) {
                entry.form.addCommand(findCommand);
            }
        }
        if (type == 10 && "myinfo://".equals(this.currentUrl)) {
            entry.form.addCommand(okCommand);
        }
        if (this.contentStream == null) {
            if (type == 4) {
                if (Pico.settings.saveMessages) {
                    entry.form.addCommand(saveMsgCommand);
                }
                entry.form.addCommand(deleteCommand);
                entry.form.addCommand(replyCommand);
                entry.form.addCommand(replyAllCommand);
                entry.form.addCommand(forwardCommand);
                entry.form.addCommand(detailsCommand);
                entry.form.addCommand(markReadCommand);
                entry.form.addCommand(markUnreadCommand);
            } else if (Pico.settings.savePages && !"myinfo://".equals(this.currentUrl)) {
                entry.form.addCommand(savePageCommand);
            }
        }
        entry.form.setTicker(null);
        if (this.contentStream == null) {
            if (type == 4) {
                if (Pico.settings.saveMessages) {
                    entry.snapshot = this.worker.capture();
                }
            } else if (Pico.settings.savePages) {
                entry.snapshot = this.worker.capture();
            }
        }
        if (this.contentStream != null) {
            try {
                this.contentStream.close();
            } catch (Exception ex) {
            }
            this.contentStream = null;
        }
        if (contactsImported != 0) {
            this.reloadContacts();
        }
        if ((type == 5 || type == 10) && (smsSender != null || mmsSender != null)
                && this.currentUrl != null && this.currentUrl.length() != 0) {
            entry.form.addCommand(smsUrlCommand);
        }
        if (visitedPage != null) {
            // Append the page to the visited-pages store
            RecordStore store = null;
            Date date = new Date();
            try {
                store = RecordStore.openRecordStore("Picoh", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;
                (dos = new DataOutputStream(baos)).writeLong(date.getTime());
                if (visitedPage.title == null) {
                    visitedPage.title = "";
                }
                dos.writeUTF(visitedPage.title);
                if (visitedPage.url == null) {
                    visitedPage.url = "";
                }
                dos.writeUTF(visitedPage.url);
                byte[] rcdata = baos.toByteArray();
                store.addRecord(rcdata, 0, rcdata.length);
            } catch (RecordStoreFullException ex) {
                closeRecordStore(null, store);
                deleteHistoryStore();
                entry.form.addCommand(enterUrlCommand);
                return;
            } catch (Exception ex) {
                closeRecordStore(null, store);
                entry.form.addCommand(enterUrlCommand);
                return;
            } catch (Throwable th) {
                closeRecordStore(null, store);
                throw th;
            }
            closeRecordStore(null, store);
        }
        entry.form.addCommand(enterUrlCommand);
    }
	private byte attachmentType;

	/**
	 * Each read index is mapped through listIndexMap when one exists, and the item's flag is set
	 * or cleared. Command 11 clears the flag and any other command sets it. The loop ends only
	 * when a read throws IOException, which is treated as the end of the response.
	 */
	private void updateMessageStatus(byte command)
	{
		try
		{
			for(;;)
			{
				int index = readInt();
				// With no index map, every entry resolves to index -1, whatever was read.
				index = listIndexMap == null ? -1:listIndexMap[index];
				PageInfo item = currentItem(index);
				if(command == 11)
					item.isUnread = false;
				else
					item.isUnread = true;
			}
		}
		catch(IOException e)
		{
			// Without a list to refresh, a confirmation is shown; otherwise the message list is
			// redrawn.
			if(listIndexMap == null)
				showMessage((byte)-103,(byte)1,
						"Status of message has been successfully updated");
			else
				showMessageList(-1, null, List.IMPLICIT, null, false);
		}
	}

	/**
	 * Reads and discards every remaining value until a read fails, then returns to
	 * emailMenuList.
	 */
	private void finishMessageDelete()
	{
		try
		{
			for(;;)
				readInt();
		} catch (IOException e)
		{}
		display.setCurrent(emailMenuList);
	}

	private void showCookieNames()
	{
		// The title uses the selected domain, so cookieDomainList must already exist with a selection.
		cookieNameList = new List(
				"Cookie names for: "
						+ cookieDomainList.getString(cookieDomainList
								.getSelectedIndex()), List.IMPLICIT);
		try
		{
			for(;;)
			{
				cookieNameList.append(readString(), null);
			}
		} catch (IOException e)
		{
			if(cookieNameList.size() == 0)
			{
				showMessage((byte)124,(byte)1,"No cookies found");
			}
			else
			{
				cookieNameList.addCommand(deleteCommand);
				cookieNameList.addCommand(deleteAllCommand);
				cookieNameList.addCommand(detailsCommand);
				cookieNameList.addCommand(backCommand);
				cookieNameList.setCommandListener(this);
				display.setCurrent(cookieNameList);
			}
		}
	}

	private void showCookieDomains()
	{
		cookieDomainList = new List("Cookie domains", List.IMPLICIT);
		String cookieDomain;
		try
		{
			for(;;)
			{
				// Null and empty domain names are skipped, so the list can end up empty and show
				// the "No cookies found" message instead.
				if((cookieDomain = readString()) != null && cookieDomain.length() != 0)
					cookieDomainList.append(cookieDomain, null);
			}
		} catch (IOException e)
		{
			if(cookieDomainList.size() == 0)
			{
				showMessage((byte)123,(byte)1,"No cookies found");
			}
			else
			{
				cookieDomainList.addCommand(deleteAllCommand);
				cookieDomainList.addCommand(openCommand);
				cookieDomainList.addCommand(backCommand);
				cookieDomainList.setCommandListener(this);
				display.setCurrent(cookieDomainList);
			}
		}
	}
	private void showAuthRealms()
	{
	    authRealmList = new List("Basic Authentication Realms",List.IMPLICIT);
	    try
	    {
	        for(;;)
	        {
	            authRealmList.append(readString(),null);
	        }
	    }
	    catch(IOException e)
	    {
	        // The list commands are added only when at least one realm was read.
	        if(authRealmList.size() == 0)
	            showMessage((byte)-126,(byte)1,"No basic authentication realms found");
	        else
	        {
	            authRealmList.addCommand(deleteCommand);
	            authRealmList.addCommand(deleteAllCommand);
	            authRealmList.addCommand(detailsCommand);
	            authRealmList.addCommand(backCommand);
	            authRealmList.setCommandListener(this);
	            display.setCurrent(authRealmList);
	        }
	    }
	}

	/**
	 * Reads name/value pairs until a read fails. The form is shown even when no pair was read.
	 */
	private void showCookieDetails()
	{
		cookieDetailForm = createForm("Cookie details");
		try
		{
			for(;;)
			{
				String name = readString();
				String value = readString();
				StringItem item = new StringItem(null,name+": ");
				item.setFont(boldFont);
				cookieDetailForm.append(item);
				cookieDetailForm.append(value+"\n");
			}
		}
		catch(IOException e)
		{
			cookieDetailForm.addCommand(deleteCommand);
			cookieDetailForm.addCommand(backCommand);
			cookieDetailForm.setCommandListener(this);
			display.setCurrent(cookieDetailForm);
		}
	}

	// Reads one value and shows it with a bold label on the auth details form
	private void appendAuthDetail(String label) throws IOException
	{
		String detailValue = readString();
		StringItem item = new StringItem(null,label+": ");
		item.setFont(boldFont);
		authDetailsForm.append(item);
		authDetailsForm.append(detailValue+"\n");
	}

	/**
	 * Each entry is read as a triple: realm, username, password. A read failure partway through
	 * still shows the partial entry.
	 */
	private void showAuthDetails()
	{
	    authDetailsForm = createForm("Basic Authentication details");
	    try
        {
	        for(;;)
	        {
	            appendAuthDetail("Realm");
	            appendAuthDetail("Username");
	            appendAuthDetail("Password");
	        }
        }
        catch(IOException e)
        {
        	authDetailsForm.addCommand(deleteCommand);
        	authDetailsForm.addCommand(backCommand);
        	authDetailsForm.setCommandListener(this);
        	display.setCurrent(authDetailsForm);
        }
	}

	private void showSavedFormUrls()
	{
		formUrlList = new List("Saved Form URLs",List.IMPLICIT);
		// Any exception, not only IOException, ends the list, and the list is shown even when
		// empty. Open and delete are offered only when it has entries.
		try
		{
			for(;;)
				formUrlList.append(readString(),null);
		}
		catch(Exception e)
		{
			formUrlList.addCommand(backCommand);
			if(formUrlList.size() > 0)
			{
				formUrlList.addCommand(openCommand);
				formUrlList.addCommand(deleteCommand);
				formUrlList.addCommand(deleteAllCommand);
			}
			formUrlList.setCommandListener(this);
			display.setCurrent(formUrlList);
		}
	}

	private void showSavedFormElements()
	{
		formElementList = new List("Saved Form Elements",List.IMPLICIT);
		try
		{
			for(;;)
				formElementList.append(readString(),null);
		}
		catch(Exception e)
		{
			formElementList.addCommand(backCommand);
			if(formElementList.size() > 0)
			{
				formElementList.addCommand(detailsCommand);
				formElementList.addCommand(deleteCommand);
				formElementList.addCommand(deleteAllCommand);
			}
			formElementList.setCommandListener(this);
			display.setCurrent(formElementList);
		}
	}

	/**
	 * Editable values get 32 extra characters of room. For example, a 10-character value gets a
	 * field size of 42.
	 */
	private void showFormElementDetails(String value,int constraints,Command addCommand,Command removeCommand)
	{
		int length = value.length();
		if((constraints & TextField.UNEDITABLE) == 0) // leave room for editing
			length += 32;
		// Replaces the field from the previous selection rather than adding another one.
		if(formElementForm.size() > 0)
			formElementForm.delete(0);
		formElementForm.append(createTextField(
				formElementList.getString(formElementList.getSelectedIndex())+": ",
				value,length,constraints));
		if(addCommand != null && formElementForm.size() > 0)
			formElementForm.addCommand(addCommand);
		if(removeCommand != null)
			formElementForm.removeCommand(removeCommand);
		formElementForm.addCommand(backCommand);
		formElementForm.addCommand(deleteCommand);
		formElementForm.setCommandListener(this);
		display.setCurrent(formElementForm);
	}


	/**
	 * Handles a result for the given command code by reading its payload and switching the screen.
	 */
	public final void handleResult(byte command)
	{
		int result;
		String message;
		switch(command)
		{
		case 3:
			startFetch("Loading...");
			break;

		case 4:
		case 5:
		case 10:
		case 18:
			openPage(command);
			break;

		case 6:
			messageDetailsForm = createForm("Details");
			messageDetailsForm.setCommandListener(this);
			messageDetailsForm.addCommand(okCommand);
			try
			{
				// The pair count comes first. A read failure shows whatever pairs were already
				// appended.
				int count = readInt();
				for(int pairIndex = 0;pairIndex < count;pairIndex++)
				{
					String name = readString();
					String value = readString();
					messageDetailsForm.append(name + ": " + value +"\n");
				}
			} catch (IOException e)
			{}
			display.setCurrent(messageDetailsForm);
			break;

		case 7:
			finishMessageDelete();
			break;

		case 8:
			// Clears the remembered command before a search starts.
			frameCommand = null;
			startFetch("Searching...");
			break;

		case 9: // send message
			boolean replyFlag = false;
			try
			{
				replyFlag = readBoolean();
			} catch (IOException e)
			{
				replyFlag = true;
			}

			// The flag read here is true on failure, and it is set true when it cannot be read.
			if(!replyFlag)
			{
				showMessage((byte)111,(byte)1, "Message sent successfully");

				// The draft is deleted only after a successful send. Resetting it to -1 stops it
				// from being deleted a second time.
				if(draftRecordId != -1)
				{
					deleteDraftRecord(draftRecordId);
					draftRecordId = -1;
				}
			}
			else
			{
				showMessage((byte)112,(byte)3,
						"Message failed to be sent. Check your username, password and SMTP " + "settings for this account.");
			}
			break;

		case 11: // update message status
		case 12:
			updateMessageStatus(command);
			break;

		case 13: // cookie domains
			showCookieDomains();
			break;

		case 14: // cookie names
			showCookieNames();
			break;

		case 15: // show cookie details
			showCookieDetails();
			break;

		case 16: // delete cookie
			replyFlag = false;
			try
			{
				replyFlag = readBoolean();
			} catch (IOException e)
			{}
			if(replyFlag)
			{
				result = 1;
				// cookieAction 1 gets the single-cookie wording, and any other value gets the bulk
				// wording. Result 1 marks success and 3 marks failure.
				switch(cookieAction)
				{
				case 1:
					command = (byte)125;
					message = "Cookie was successfully deleted";
					break;

				default:
					command = (byte)127;
					message = "Cookies were successfully deleted";
				}
			}
			else
			{
				result = 3;
				switch(cookieAction)
				{
				case 1:
					command = (byte)126;
					message = "Cookie could not be deleted";
					break;

				default:
					command = (byte)-128;
					message = "Some of the cookies could not be deleted";
				}
			}
			showMessage(command,(byte)result,message);
			break;

		case 17: // load pixels for fullsize
			byte[] data = null;
			boolean success = false;
			try
			{
				if((success = readBoolean()))
				{
					PageState shownPage = (PageState)screenStack.lastElement();
					int count = readInt();
					data = readBytes(count);
					imageViewer = new ImageViewer(shownPage.form,
							data, imageName);
					if((success = imageViewer.load()))
					{
						imageViewer.addCommand(backCommand);
						// Save is offered only when an attachment loader exists, and image SMS
						// only when mmsSender is set.
						if(attachmentLoader != null)
							imageViewer.addCommand(saveCommand);
						if(mmsSender != null) // enable image SMS
							imageViewer.addCommand(smsImageCommand);
						imageViewer.setCommandListener(this);
						display.setCurrent(imageViewer);
					}
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(!success)
			{
				showMessage((byte)-127,(byte)3,
						"Failed to display image in fullsize mode");
			}
			break;

		case 19: // show auth realms
	        showAuthRealms();
	        break;

        case 20: // show auth realm details
            showAuthDetails();
            break;

        case 21: // delete authentication information
            replyFlag = false;
            try
            {
                replyFlag = readBoolean();
            } catch (IOException e)
            {}
            if(replyFlag)
            {
                result = 1;
                switch(authAction)
                {
                case 2:
                    command = (byte)-125;
                    message = "Basic authentication credentials were successfully deleted";
                    break;

                default:
                    command = (byte)-123;
                    message = "All basic authentication credentials were successfully deleted";
                }
            }
            else
            {
                result = 3;
                switch(authAction)
                {
                case 2:
                    command = (byte)-124;
                    message = "Basic authentication credentials could not be deleted";
                    break;

                default:
                    command = (byte)-122;
                    message = "Some of the basic authentication credentials could not be deleted";
                }
            }
            showMessage(command,(byte)result,message);
            break;

		case 22: // load the attached file
			data = null;
			success = false;
			try
			{
				if((success = readBoolean()))
				{
					int count = readInt();
					data = readBytes(count);
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(success)
			{
				// On success, type 10 opens the data with the loader and type 12 starts an SMS.
				// Any other type does nothing.
				if(attachmentType == 10)
				{
					PageState page = (PageState)screenStack.lastElement();
					attachmentLoader.open(this,data,
							attachmentUrl, display,
							page.form, settings.touchscreen,settings.confirmDelete);
				}
				else if(attachmentType == 12) // SMS
				{
					showSmsForm(null,attachmentUrl,data,null);
				}
			}
			else
				showMessage((byte)-120,(byte)3,
						"Unable to load this attachment");
			break;


		case 23: // native load page
			data = null;
			success = false;
			try
			{
				if((success = readBoolean()))
				{
					int count = readInt();
					data = readBytes(count);
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(success)
			{
				PageState page = (PageState)screenStack.lastElement();
				attachmentLoader.open(this,data,
						mediaUrl, display,
						page.form, settings.touchscreen,settings.confirmDelete);
			}
			else
				showMessage((byte)-112,(byte)3,
						"Unable to load this URL");
			break;

		case 24: // list of form URLs
			showSavedFormUrls();
			break;

		case 25: // list of elem names
			showSavedFormElements();
			break;

		case 26: // elem value
			formElementForm = createForm("Saved Form Element Details");
			String value = null;
			try
			{
				value = readString();
			} catch (IOException e)
			{
				// No value came (e.g. the proxy no longer keeps the element): code -98 returns to
				// the element list.
				showMessage((byte)-98,(byte)3,"Failed to load this form element");
				break;
			}
			showFormElementDetails(value,TextField.UNEDITABLE,editCommand,null);
			break;

		case 27: // update form elem value
			success = false;
			try
			{
				success = readBoolean();
			} catch (Exception e)
			{}
			if(success)
				showMessage((byte)-98,(byte)1,
						"Successfully updated form element");
			else
				showMessage((byte)-97,(byte)3,
						"Failed to update this form element");
			break;

		case 28: // delete elem name (or url or all)
			// success starts as false, so if the flag cannot be read, the failure message is shown.
			success = false;
			try
			{
				success = readBoolean();
			} catch (Exception e)
			{}
			if(success)
			{
				// Command ids 2 and 4 get the all-items wording.
				if(formDataDeleteMode == 2 || formDataDeleteMode == 4)
					showMessage((byte)-95,(byte)1,
							"Successfully deleted all items");
				else
					showMessage((byte)-96,(byte)1,
							"Successfully deleted this item");
			}
			else
			{
				if(formDataDeleteMode == 2 || formDataDeleteMode == 4)
					showMessage((byte)-93,(byte)3,
							"Failed to delete some or all items");
				else
					showMessage((byte)-94,(byte)3,
							"Failed to delete this item");
			}
			break;

		case 1:
			result = 0;
			try
			{
				// If the read fails, 0 is passed on.
				result = Pico.this.readInt();
			} catch (IOException e)
			{}
			importAccountSettings(result,true);
			break;

		default:
			display.setCurrent(mainList);
		}
	}

	/**
	 * Returns the mailtoUrl with its first 7 characters removed and trimmed, or null when it is null
	 * or shorter than 9 characters. For example, a 10-character mailtoUrl yields its last 3
	 * characters, trimmed.
	 */
	private static String extractMailtoAddress(String mailtoUrl)
	{
		String s;
		if(mailtoUrl == null || mailtoUrl.length() == 0 || mailtoUrl.length() < 9)
			s = null;
		else
			s = mailtoUrl.substring(7).trim();
		return s;
	}

	/**
	 * Percent-encodes reserved characters and turns spaces into '+'. Other characters, including
	 * non-ASCII ones, pass through unchanged. For example, "a b&c" becomes "a+b%26c". A null input
	 * gives "".
	 */
	private static String urlEncode(String s)
	{
		if(s == null)
			return "";

		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			switch(ch)
			{
			case '!':
				buffer.append("%21");
				break;
			case '#':
				buffer.append("%23");
				break;
			case '$':
				buffer.append("%24");
				break;
			case '&':
				buffer.append("%26");
				break;
			case '\'':
				buffer.append("%27");
				break;
			case '(':
				buffer.append("%28");
				break;
			case ')':
				buffer.append("%29");
				break;
			case '*':
				buffer.append("%2A");
				break;
			case '+':
				buffer.append("%2B");
				break;
			case ',':
				buffer.append("%2C");
				break;
			case '/':
				buffer.append("%2F");
				break;
			case ':':
				buffer.append("%3A");
				break;
			case ';':
				buffer.append("%3B");
				break;
			case '=':
				buffer.append("%3D");
				break;
			case '?':
				buffer.append("%3F");
				break;
			case '@':
				buffer.append("%40");
				break;
			case '[':
				buffer.append("%5B");
				break;
			case ']':
				buffer.append("%5D");
				break;

			case ' ':
				buffer.append("+");
				break;
			// '%' is encoded so that an existing escape in the input is not read as one.
			case '%':
				buffer.append("%25");
				break;

			default:
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * remainingParams is the number of parameters still to write across the whole query. It drops for every
	 * selected option, even a skipped one, so the '&' placement stays in step with the count made
	 * in buildQueryString. The remaining count is returned.
	 */
	private int appendFieldParams(StringBuffer sb,MenuEntry field,int remainingParams)
	{
		if(field != null)
		{
			List list;
			if((list = field.list) != null)
			{
				boolean[] flags = new boolean[list.size()];
				String[] names = field.parameterNames;
				String[] values = field.values;
				if((list.getSelectedFlags(flags)) > 0)
				{
					for(int i = 0,count = flags.length; i < count; i++)
					{
						if(flags[i])
						{
							if(i < names.length && i < values.length)
							{
								String name;
								if((name = names[i]) != null && name.length() != 0)
								{
									sb.append(name+"="+urlEncode(values[i]));
									if(--remainingParams > 0)
										sb.append("&");
								}
								else
									remainingParams--;
							}
							else
								remainingParams--;
						}
					}
				}
			}
		}
		return remainingParams;
	}

	/**
	 * Builds name=value pairs joined by '&' from the form fields. For example, two text fields
	 * plus a list with two selected options count 4 and give "a=1&b=2&c=x&c=y". Fields of other
	 * types add nothing, and a null or empty field list gives "".
	 */
	private String buildQueryString(Section formData)
	{
		StringBuffer sb = new StringBuffer();
		Vector fieldEntries = formData.children;
		int fieldCount;
		if(fieldEntries != null && (fieldCount = fieldEntries.size()) > 0)
		{
			MenuEntry fieldEntry;
			String encodedText;
			int remainingParams = 0;
			// count the parameters first so the separators can be placed
			for(int i = 0; i < fieldCount; i++)
			{
				switch((fieldEntry = (MenuEntry)fieldEntries.elementAt(i)).type)
				{
				case 1:
				case 2:
				case 4:
					remainingParams++;
					break;

				case 5:
				case 6:
				case 7:
					remainingParams += countSelected(fieldEntry.list);
				}
			}

			for(int i = 0; i < fieldCount; i++)
			{
				switch((fieldEntry = (MenuEntry)fieldEntries.elementAt(i)).type)
				{
				case 1:
				case 2:
				case 4:
					// Type 4 uses the stored value, while types 1 and 2 read the current text of
					// the field.
					if(fieldEntry.type == 4)
						encodedText = urlEncode(fieldEntry.label);
					else
						encodedText = urlEncode(((TextField)fieldEntry.item).getString());
					sb.append(fieldEntry.text +"=" +encodedText);
					if(--remainingParams > 0)
						sb.append("&");
					break;

				case 5:
				case 6:
				case 7:
					remainingParams = appendFieldParams(sb,fieldEntry,remainingParams);
					break;
				}
			}
		}
		return sb.toString();
	}

	private void recordVisitedItem(Object visitedTarget)
	{
		// Lists are recorded only when list history is kept, and items only when in-page anchors
		// are on. Entries are added to the page on top of the stack.
		if((((visitedTarget instanceof List) && settings.groupingLinks) ||
			((visitedTarget instanceof Item) && settings.topBottomControls)) && visitedTarget != null &&
			screenStack != null && screenStack.size() > 0)
		{
			PageState page;
			if((page = (PageState)screenStack.lastElement()) != null)
			{
				if(page.pendingItems == null)
					page.pendingItems = new Vector();
				page.pendingItems.addElement(visitedTarget);
			}
		}
	}

	/**
	 * Null or empty text counts as numeric. Dots are accepted anywhere and any number of times, so
	 * "1.2.3" passes.
	 */
	private static boolean isNumeric(String text)
	{
		boolean status = false;

		if(text == null || text.length() == 0)
			status = true;
		else
		{
			int index;
			for(index = 0;index < text.length() && (text.charAt(index) == '.' || Character.isDigit(text.charAt(index)));index++)
			{}
			if(index == text.length())
				status = true;
		}
		return status;
	}

	/**
	 * True only when in-page anchors are enabled, targetUrl has a '#', and both URLs match before their
	 * last '#'. For example, "p.html#a" against "p.html" gives true.
	 */
	private static boolean isSameDocument(String currentPageUrl,String targetUrl)
	{
		if(!settings.topBottomControls)
			return false;
		boolean status = false;
		if(targetUrl != null && targetUrl.length() != 0 && currentPageUrl != null && currentPageUrl.length() != 0)
		{
			int hashIndex;
			if((hashIndex = targetUrl.lastIndexOf('#')) != -1)
			{
				targetUrl = targetUrl.substring(0,hashIndex);
				String currentDocument;
				if((hashIndex = currentPageUrl.lastIndexOf('#')) == -1)
					currentDocument = currentPageUrl;
				else
					currentDocument = currentPageUrl.substring(0,hashIndex);
				if(currentDocument.equals(targetUrl))
					status = true;
			}
		}
		return status;
	}

	/**
	 * The fragment is taken after the first '#'. "top" and "bottom" map to the first and last
	 * action's item. Any other fragment matches the first action whose anchors contain it. A URL
	 * ending in '#' gives null.
	 */
	private static Item findAnchor(PageState searchedPage,String targetUrl)
	{
		Item item;
		int hashIndex;
		if(targetUrl == null || targetUrl.length() == 0 || searchedPage.actions == null)
			item = null;
		else if((hashIndex = targetUrl.indexOf('#')) == -1 || hashIndex + 1 >= targetUrl.length())
			item = null;
		else
		{
			String fragment;
			item = null;
			fragment = targetUrl.substring(hashIndex + 1);
			if("top".equals(fragment))
			{
				Vector pageActions;
				CommandBinding binding;
				if((pageActions = searchedPage.actions) != null && pageActions.size() > 0 && (binding = (CommandBinding)pageActions.elementAt(0)) != null)
					item = binding.item;
			}
			else if("bottom".equals(fragment))
			{
				Vector pageActions;
				CommandBinding binding;
				if((pageActions = searchedPage.actions) != null && pageActions.size() > 0 && (binding = (CommandBinding)pageActions.elementAt(pageActions.size() - 1)) != null)
					item = binding.item;
			}
			else
				for(int idx = 0;idx < searchedPage.actions.size();idx++)
				{
					CommandBinding binding = (CommandBinding)searchedPage.actions.
									elementAt(idx);
					Object childAnchor = binding.anchorNames;
					if(childAnchor != null)
					{
						int count = binding.anchorNames.size();
						for(int idx2 = 0;idx2 < count;idx2++)
						{
							childAnchor = binding.anchorNames.elementAt(idx2);
							if(fragment.equals((String)childAnchor))
								return binding.item;
						}
					}
				}
		}
		return item;
	}

	/**
	 * A new form is built on every call. The indefinite gauge uses the continuous-running state.
	 */
	public static void showProgress(String title)
	{
		progressForm = new Form("Progress");
		progressForm.append(new Gauge(title,false, Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
		display.setCurrent(progressForm);
	}
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Methods to Find Info">
    /**
    Is any string in this vector an email-only entry? I.e. an entry with an address but no phone
     */
    private static boolean hasEmailOnlyEntry(Vector recipientAddresses) {
        // A null or empty recipientAddresses has no email-only entry.
        if( recipientAddresses == null || recipientAddresses.size() <= 0 )
            return false;
        int size = recipientAddresses.size();
        for( int i = 0; i < size; ++i ) {
            ParsedAddress contactRecord = new ParsedAddress((String)recipientAddresses.elementAt(i));
            // Only an entry with a non-empty address and a null or empty phone counts. An entry
            // with no address never counts, whatever its phone.
            if( contactRecord.url != null && contactRecord.url.length() != 0 && (contactRecord.extra == null || contactRecord.extra.length() == 0) )
                return true;
        }

        return false;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ItemCommandListener commandAction">

   public void commandAction(Command command, Item item) {
        PageState pageState;
        PageInfo listItem;

        // This is checked before the screen stack is read, so shortcut expansion still works when
        // the current page has no actions.
        if(command == expandCommand && (item instanceof TextField) )
        {
            TextField tf = (TextField)item;
            tf.setString(expandShortcuts(tf.getString()));
            return;
        }
        // Vector.lastElement throws NoSuchElementException on an empty stack, so a page must be on
        // the stack before item commands arrive.
        pageState = (PageState)screenStack.lastElement();

        if( pageState.actions == null )
        {
            return;
        }

        // Commands are matched by reference. Only the first matching action runs, because the
        // return at the end of the loop body ends the method.
        for( int i = 0; i < pageState.actions.size(); ++i )
            if( command == ((CommandBinding)pageState.actions.elementAt(i)).command )
            {
                CommandBinding itemAction = (CommandBinding)pageState.actions.elementAt(i);

                // Types 18, 14, 15 and 16 only switch screens, so they leave the running worker
                // alone. Every other type stops it first.
                if( itemAction.kind != 18 && itemAction.kind != 14 && itemAction.kind != 15 && itemAction.kind != 16 )
                    stopWorker();
                listItem = null;
                boolean pageLoadImages = pageState.loadImages;
                byte pageImageQuality = pageState.imageQuality;
                // listItem is set only when mainList is at emailIndex and emailMenuList at receiveIndex
                // and a list view with frames exists. Otherwise it stays null.
                if( mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == receiveIndex && frames != null && frames.size() > 0 && currentListView() != null )
                    listItem = currentItem(-1);
                if( itemAction.kind == 18 )
                {
                    display.setCurrent(((ChoiceState)itemAction.target).linkList);

                } else if( itemAction.kind == 17 ) {
                    TextField tf = (TextField)itemAction.item;
                    try {
                        // A TextField treats null as empty text. If the field's constraints reject
                        // the change, the exception is ignored and the field keeps its text.
                        tf.setString(null);
                    } catch( IllegalArgumentException ignored ) { }
                } else if( itemAction.kind == 14 || itemAction.kind == 15 || itemAction.kind == 16 ) {
                    MenuEntry formField = (MenuEntry)itemAction.target;
                    if( formField != null && formField.list != null )
                    {
                        focusItem = formField.item;
                        display.setCurrent(formField.list);
                    }
                } else if( itemAction.kind == 1 ){
                    currentUrl = null;
                    recordVisitedItem(item);
                    // Loading by account follows a fixed order: create the worker, then account,
                    // folder, message number, then URL. worker.start comes last, so every value is
                    // in place before the worker runs.
                    createWorker((byte)4, true, pageLoadImages, pageImageQuality, settings.saveMessages);
                    sendIncomingSettings(listItem.accountNumber);
                    sendText(listItem.parentFolder);
                    sendInt(listItem.messageNumber);
                    sendText(itemAction.label);
                    worker.start();

                } else if( itemAction.kind == 2 ) {
                    // A mailto link is never loaded. It opens the compose form instead, which
                    // needs at least one configured account.
                    if( itemAction.label != null && itemAction.label.startsWith("mailto:") )
                    {
                        if( accounts.size() == 0 ) {
                            showMessage((byte) 106, (byte)3, "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'");
                            return;
                        }
                        String mailtoAddress;
                        if( (mailtoAddress = extractMailtoAddress(itemAction.label)) == null || mailtoAddress.length() == 0 )
                        {
                            showMessage((byte) 116, (byte)3, "Invalid mailto: URL");
                            return;
                        }
                        ParsedAddress recipient[] = new ParsedAddress[1];
                        recipient[0] = new ParsedAddress(-1, "", mailtoAddress, "");
                        // A stored contact with this email is the recipient, so that To ticks it.
                        ParsedAddress stored = findDuplicate(recipient[0], contactsVector);
                        if( stored != null )
                            recipient[0] = stored;
                        // -1 means no current list item, so the
                        // compose form gets no account.
                        int composeAccountIndex = -1;
                        if( frames != null && frames.size() != 0 && (listItem = currentItem(-1)) != null )
                            composeAccountIndex = listItem.accountNumber;
                        openCompose(0, composeAccountIndex, recipient, null, null, null, null, null, null, -1, false, false, true);
                        showComposeScreen();
                        return;
                    }
                    recordVisitedItem(item);
                    pendingItem = null;
                    // A link into the same document jumps to the anchor in the current form. If no
                    // anchor is found, pendingItem stays null and the page is loaded as usual.
                    if( isSameDocument(pageState.url, itemAction.label) )
                        pendingItem = findAnchor(pageState, itemAction.label);
                    if( pendingItem == null ) {
                        createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages);
                        currentUrl = itemAction.label;
                        sendText(itemAction.label);
                        worker.start();

                    } else {
                        currentUrl = itemAction.label;
                        showItemOrForm(pendingItem, pageState.form);

                    }
                } else if( itemAction.kind == 5 ) {
                    zoomRequested = true;
                    recordVisitedItem(item);
                    // A numeric reference is resolved through the current account and list item.
                    // Any other reference is loaded as a URL.
                    if( isNumeric(itemAction.label) )
                    {
                        currentUrl = (String)itemAction.target;
                        createWorker((byte)4, true, pageLoadImages, pageImageQuality, settings.saveMessages);
                        sendIncomingSettings(listItem.accountNumber);
                        sendText(listItem.parentFolder);
                        sendInt(listItem.messageNumber);
                        sendText(itemAction.label);
                    } else {
                        createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages);
                        sendText(itemAction.label);
                        currentUrl = itemAction.label;
                    }
                    worker.start();

                } else if( itemAction.kind == 7 ) {
                    recordVisitedItem(item);
                    createWorker((byte)17, true, true, pageImageQuality, false);
                    imageName = (String)itemAction.target;
                    if( isNumeric(itemAction.label) ) {
                        // This flag tells the worker whether an account context follows the
                        // reference or only a URL.
                        sendFlag(true);
                        sendIncomingSettings(listItem.accountNumber);
                        sendText(listItem.parentFolder);
                        sendInt(listItem.messageNumber);
                        sendText(itemAction.label);
                    } else {
                        sendFlag(false);
                        sendText(itemAction.label);
                    }
                    worker.start();

                } else if( itemAction.kind == 10 ) {
                    // With no payload, the attachment is fetched through the worker. With a
                    // payload, it goes straight to attachmentLoader.
                    if( itemAction.data == null ) {
                        attachmentUrl = (String)itemAction.target;
                        attachmentType = 10;
                        createWorker((byte)22, true, false, (byte)0, false);
                        sendIncomingSettings(listItem.accountNumber);
                        sendText(listItem.parentFolder);
                        sendInt(listItem.messageNumber);
                        sendText(itemAction.label);
                        worker.start();

                    } else {
                        attachmentLoader.open(this, itemAction.data, (String)itemAction.target, display, null, settings.touchscreen, settings.confirmDelete);
                    }
                } else if( itemAction.kind == 13 ) {

                    ParsedAddress contactRecord = new ParsedAddress(itemAction.label);
                    ParsedAddress duplicate = findDuplicate(contactRecord, contactsVector);

                    dialNumber(duplicate.extra);

                } else if( itemAction.kind == 12 )

                    if( itemAction.target == null || itemAction.label == null )
                    {
                        if( itemAction.data == null ) {
                            attachmentUrl = (String)itemAction.target;
                            attachmentType = 12;
                            createWorker((byte)22, true, false, (byte)0, false);
                            sendIncomingSettings(listItem.accountNumber);
                            sendText(listItem.parentFolder);
                            sendInt(listItem.messageNumber);
                            sendText(itemAction.label);
                            worker.start();

                        } else {
                            showSmsForm(null, (String)itemAction.target, itemAction.data, null);
                        }
                    } else {
                        ParsedAddress contactRecord = new ParsedAddress(itemAction.label);
                        ParsedAddress duplicate = findDuplicate(contactRecord, contactsVector);
                        showSmsForm(duplicate, null, null, null);

                } else if( itemAction.kind == 8 ) {
                    createWorker((byte)18, true, true, pageImageQuality, settings.savePages);
                    recordVisitedItem(item);
                    if( isNumeric(itemAction.label) ) {
                        sendFlag(true);
                        sendIncomingSettings(listItem.accountNumber);
                        sendText(listItem.parentFolder);
                        sendInt(listItem.messageNumber);
                        sendText(itemAction.label);
                    } else {
                        sendFlag(false);
                        sendText(itemAction.label);
                        currentUrl = itemAction.label;
                    }
                    // languageList's indices follow the order
                    // of this array, and okCommand on it is handled by the screen command
                    // listener.
                    languageList  = new List("Document language", Choice.EXCLUSIVE);
                    String languages[]  = {
                        "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech", "Danish", "Dutch", "English", "Finnish", "French", "German",
                        "Greek", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish", "Portuguese",
                        "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"};
                    for( int j = 0; j < languages.length; j++ )
                        languageList.append(languages[j], null);

                    languageList.addCommand(okCommand);
                    languageList.addCommand(backCommand);
                    languageList.setCommandListener(this);
                    display.setCurrent(languageList);

                } else if( itemAction.kind == 3 ) {
                    // A failed platformRequest shows a message and is not propagated.
                    try {
                        this.platformRequest(itemAction.label);
                    } catch( Exception e ) {
                        showMessage((byte) 117, (byte)1, "Opening this advertisement was cancelled");
                    }

                } else if( itemAction.kind == 6 ) {
                   try {
                       this.platformRequest(itemAction.label);
                   } catch( Exception e ) {
                       showMessage((byte) 119, (byte)3, "Unable to place this phone call");
                   }


                } else if( itemAction.kind == 4 ) {
                    Section formData = null;
                    // The form is found by comparing its id as text with itemAction.label. If
                    // nothing matches, the action does nothing.
                    Enumeration formEnumeration = pageState.formData.elements();
                    while( formEnumeration.hasMoreElements() ) {
                        Section nextFormData = (Section)formEnumeration.nextElement();
                        if( itemAction.label.equals("" + nextFormData.id) ) {
                            formData = nextFormData;
                            break;
                        }
                    }

                    if( formData != null ) {
                        String query = buildQueryString(formData);
                        recordVisitedItem(item);
                        // A GET appends "?" and the query only when the query is non-empty. A POST
                        // sends the URL and the query separately, with "" in place of a null
                        // query.
                        if( !formData.post ) {
                            StringBuffer urlBuffer = new StringBuffer(formData.actionUrl);
                            if( query != null && query.length() != 0 )
                                urlBuffer.append("?" + query);
                            createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages);
                            sendText(urlBuffer.toString());
                            currentUrl = urlBuffer.toString();
                            worker.start();
                        } else {
                            createWorker((byte) 10, true, pageLoadImages, pageImageQuality, settings.savePages);
                            sendText(formData.actionUrl);
                            if( query == null )
                                query = "";
                            currentUrl = formData.actionUrl;
                            sendText(query);
                            worker.start();
                        }
                    }
                }
                return;
            }

   }

    // </editor-fold>



    // <editor-fold defaultstate="collapsed" desc="Private Methods to Expand Contact Shortcuts">
    private static boolean isSeparatorChar(char ch) {
        if( ch != ' ' && ch != '.' && ch != ';' && ch != ':' && ch != '!' && ch != '\'' && ch != '"' && ch != ',' && ch != '?' && ch != ')' && ch != '}' && ch != '>' && ch != ']' && ch != '-' )
           return false;
        else
            return true;
    }

    /**
    If the text ends with a separator after a word, expand that word if it matches a shortcut.
     */
    private void expandShortcut(TextField textField) {
        String text;
        char ch;
        // A null or empty field is left unchanged.
        if( (text = textField.getString()) == null || text.length() == 0 )
            return;
        int textLength = text.length();
        if( textLength <= 0 || !isSeparatorChar(ch = text.charAt(textLength - 1)) )
            return;
        // Skip the trailing separator and start at the character before it. If that character is
        // also a separator, the word is empty and nothing changes.
        textLength -= 2;
        StringBuffer wordBuffer;
        // The word is collected backwards and reversed before lookup.
        for( wordBuffer = new StringBuffer(); textLength >= 0 && !isSeparatorChar(text.charAt(textLength)); textLength-- )
            wordBuffer = wordBuffer.append(text.charAt(textLength));

        if( wordBuffer.length() > 0 ) {                           // shortcut
            Shortcut matchedShortcut;
            // The text before the word is kept, and the separator that triggered the expansion is
            // put back after it.
            if( (matchedShortcut = findShortcutAt(wordBuffer.reverse().toString(), 0)) != null && matchedShortcut.expansion != null && matchedShortcut.expansion.length() != 0 )
                textField.setString(new StringBuffer(text.substring(0, textLength + 1)).append(matchedShortcut.expansion).append(ch).toString());
        }

    }
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ItemStateListener itemStateChanged">
    public void itemStateChanged(Item item) {
        String host;
        int port;

        if( item == incomingProtocolChoice ) {
            EmailAccount   accountRecord  = (EmailAccount)selectedItem;
            host = null;
            port = 0;
            // Choice indices follow incomingProtocolNames: 0 POP, 1 POP(Secure), 2 IMAP, 3
            // IMAP(Secure). The field labels are built from the same index.
            switch( ((ChoiceGroup)item).getSelectedIndex() ) {
                case 0:
                    host  = accountRecord.popServer;
                    port  = accountRecord.popPort;
                    break;

                case 1:
                    host  = accountRecord.popSecureServer;
                    port  = accountRecord.popSecurePort;
                    break;

                case 2:
                    host  = accountRecord.imapServer;
                    port  = accountRecord.imapPort;
                    break;

                case 3:
                    host  = accountRecord.imapSecureServer;
                    port  = accountRecord.imapSecurePort;
                    break;
            }
            int selectedIndex;
            usernameField.setLabel(new StringBuffer(incomingProtocolNames[selectedIndex = ((ChoiceGroup)item).getSelectedIndex()]).append(" ").append("Username").toString());
            incomingServerField.setLabel(new StringBuffer(incomingProtocolNames[selectedIndex]).append(" ").append("Server").toString());
            // No suggested server or port (a manual account) empties the field: "" not null,
            // since MicroEmulator's TextField.setString throws on null.
            incomingServerField.setString(host == null ? "" : host);
            incomingPortField.setLabel(new StringBuffer(incomingProtocolNames[selectedIndex]).append(" ").append("Port").toString());
            String portText  = "";
            // A port of 0 or less leaves the port field empty.
            if( port > 0 )
                portText  = new StringBuffer().append("").append(port).toString();
            incomingPortField.setString(portText);
            // Only the incoming protocol change calls updateImapFields.
            updateImapFields();

        } else if( item == outgoingProtocolChoice ) {
            EmailAccount   accountRecord  = (EmailAccount)selectedItem;
            host = null;
            port = 0;
            // Choice indices follow outgoingProtocolNames: 0 SMTP, 1 SMTP(Secure).
            switch( ((ChoiceGroup)item).getSelectedIndex() ) {
                case 0:
                    host  = accountRecord.smtpServer;
                    port  = accountRecord.smtpPort;
                    break;

                case 1:
                    host  = accountRecord.smtpSecureServer;
                    port  = accountRecord.smtpSecurePort;
                    break;
            }
            int selectedIndex;
            outgoingServerField.setLabel(new StringBuffer(outgoingProtocolNames[selectedIndex = ((ChoiceGroup)item).getSelectedIndex()]).append(" ").append("Server").toString());
            outgoingServerField.setString(host == null ? "" : host);
            outgoingPortField.setLabel(new StringBuffer(outgoingProtocolNames[selectedIndex]).append(" ").append("Port").toString());
            String portText  = "";
            if( port > 0 )
                portText  = new StringBuffer().append("").append(port).toString();
            outgoingPortField.setString(portText);
        } else if( savedPagesSettingsForm != null && savedPagesSettingsForm.size() > 1 && savedPagesSettingsForm.get(1) == item ) {
            updateSavedPagesSettingsForm();
        } else if( item == groupingChoice ) {
            updateLinkOptions();
        } else if( imageForm != null && imageForm.size() > 0 && imageForm.get(0) == item ) {
            updateImageOptions();
        } else if( item instanceof TextField ) {
            expandShortcut((TextField)item);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="RecordComparator compare">
    /**
    Compare two records by their first non-blank string, ignoring case.
     */
    public int compare(byte record1[], byte record2[]) {
        DataInputStream dataInputStream1  = new DataInputStream(new ByteArrayInputStream(record1));
        DataInputStream dataInputStream2  = new DataInputStream(new ByteArrayInputStream(record2));
        String rec1, rec2;
        try {
            rec1  = dataInputStream1.readUTF();
            rec2  = dataInputStream2.readUTF();
            if( rec1 == null || rec1.trim().length() == 0 )
                rec1  = dataInputStream1.readUTF();
            if( rec2 == null || rec2.trim().length() == 0 )
                rec2  = dataInputStream2.readUTF();

        } catch( IOException e )  {
            // If either record cannot be read, this returns 1, meaning the first record follows
            // the second.
            return 1;
        }

        int c = rec1.toLowerCase().compareTo(rec2.toLowerCase());
        // The result is reduced to 1, -1 or 0, which are the values of RecordComparator FOLLOWS,
        // PRECEDES and EQUIVALENT.
        if( c > 0 )
            return 1;
        if( c < 0 )
            return -1;
        else
            return 0;

    }

    /**
     * Replaces only the first "%1". Example: "Sent to %1" with "Ann" gives "Sent to Ann". A null
     * or empty value just removes the placeholder, giving "Sent to ". A null, empty or
     * placeholder-free template is returned unchanged.
     */
    private static String fillPlaceholder(String template, String value) {
        if( template == null || template.length() == 0 )
            return template;
        int i = template.indexOf("%1");
        if( i == -1 )
            return template;
        StringBuffer stringBuffer = new StringBuffer(template.substring(0, i));
        if( value != null && value.length() != 0 )
            stringBuffer = stringBuffer.append(value);
        return (stringBuffer = stringBuffer.append(template.substring(i + 2))).toString();
    }
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Static Accessors">
    static Vector getEntries(Pico pico) {
        return pico.entries;
    }

    static void closeRecords(RecordEnumeration recordEnumeration, RecordStore recordStore) {
        closeRecordStore(recordEnumeration, recordStore);
    }

    static Image getFolderIcon(Pico pico) {
        return pico.folderIcon;
    }

    static String stripParentheses(Pico pico, String text) {
        return stripParens(text);
    }

    static boolean addContact(Pico pico, ParsedAddress   contactRecord) {
        return pico.addContactIfNew(contactRecord);
    }

    static void reloadContacts(Pico pico) {
        pico.reloadContacts();
    }

    static void showMessage(Pico pico, byte code, byte level, String message) {
        pico.showMessage(code, level, message);
    }

    static void createWorker(Pico pico, byte kind, boolean withProgress, boolean withImages, byte quality, boolean keepCopy) {
        pico.createWorker((byte)9, false, true, (byte)2, false);
    }

    static List getFromList(Pico pico) {
        return pico.fromList;
    }

    static int getSelectedAccountIndex(Pico pico) {
        return pico.selectedAccountIndex;
    }

    static void sendOutgoingSettings(Pico pico, int accountIndex) {
        // The account element is cast to EmailAccount, and name and address are read through
        // ParsedAddress. Values are sent in this fixed order, which whatever reads them must
        // follow. Only the name uses sendTextOrEmpty. The three flags are the stored 0/1 bytes.
        EmailAccount   accountRecord  = (EmailAccount)pico.accounts.elementAt(accountIndex);
        pico.sendTextOrEmpty(accountRecord.title);
        pico.sendText(accountRecord.url);
        pico.sendFlag(accountRecord.outgoingProtocol == 1);
        pico.sendText(accountRecord.outgoingHost);
        pico.sendInt(accountRecord.outgoingPort);
        pico.sendText(accountRecord.outgoingUser);
        pico.sendText(accountRecord.outgoingPassword);
        pico.sendText(accountRecord.signature);
        pico.sendFlag(accountRecord.sendFormat == 1);
        pico.sendFlag(accountRecord.bccSelf == 1);
        pico.sendText(accountRecord.sendEncoding);
    }

    static int getComposeMode(Pico pico) {
        return pico.composeMode;
    }

    static void sendByte(Pico pico, byte value) {
        pico.sendByte(value);
    }

    static void sendFlag(Pico pico, boolean flag) {
        pico.sendFlag(flag);
    }

    static void sendIncomingSettings(Pico pico, int accountIndex) {
        pico.sendIncomingSettings(accountIndex);
    }

    static String getOriginalFolder(Pico pico) {
        return pico.originalFolder;
    }

    static void sendText(Pico pico, String text) {
        pico.sendText(text);
    }

    static int getOriginalMessageNumber(Pico pico) {
        return pico.originalMessageNumber;
    }

    static void sendInt(Pico pico, int value) {
        pico.sendInt(value);
    }

    static Form getSubjectForm(Pico pico) {
        return pico.subjectForm;
    }

    static List getToList(Pico pico) {
        return pico.toList;
    }

    static List getCcList(Pico pico) {
        return pico.ccList;
    }

    static void sendRecipients(Pico pico, List list) {
        // A null list sends a count of 0 and nothing else.
        if( list == null ) {
            pico.sendInt(0);
            return;
        }
        boolean selected[]  = new boolean[list.size()];
        // The count of selected entries is sent first, then name and address for each selected
        // entry in list order. Example: 5 entries with 2 selected send 2 followed by two pairs.
        pico.sendInt(list.getSelectedFlags(selected));
        for( int i = 0; i < selected.length; i++ )
            if( selected[i] ) {
                ParsedAddress contactRecord = new ParsedAddress(list.getString(i));
                pico.sendTextOrEmpty(contactRecord.title);
                pico.sendTextOrEmpty(contactRecord.url);
                // Each selected entry is also added as a recipient.
                pico.recordRecipientUse(contactRecord);
            }
    }

    static List getBccList(Pico pico) {
        return pico.bccList;
    }

    static TextBox getBodyBox(Pico pico) {
        return pico.bodyBox;
    }

    static List getAttachmentList(Pico pico) {
        return pico.attachmentList;
    }

    static void sendTimestamp(Pico pico, long timestamp) {
        pico.worker.sendTimestamp(timestamp);
    }

    static void sendFile(Pico pico, AttachmentLoader attachmentLoader, String fileName) {
        pico.worker.sendFile(attachmentLoader, fileName);
    }

    static void startWorker(Pico pico) {
        pico.worker.start();
    }

    static byte[] readBytes(Pico pico, int length) throws IOException {
        return pico.readBytes(65);
    }

    /**
     * The URL is returned so the call can be used inside an expression.
     */
    static String setCurrentUrl(Pico pico, String url) {
        pico.currentUrl = url;
        return url;
    }

    static String readString(Pico pico) throws IOException {
        return pico.readString();
    }

    static String getCurrentUrl(Pico pico) {
        return pico.currentUrl;
    }

    static boolean setZoomRequested(Pico pico, boolean flag) {
        pico.zoomRequested = flag;
        return flag;
    }

    static boolean readBoolean(Pico pico) throws IOException {
        return pico.readBoolean();
    }

    /** ResetTask's page is built on the display's event thread, as the worker's are. */
    static void showPage(final Pico pico, final byte pageType) {
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    pico.openPage(pageType);
                } catch (Throwable t) {
                    // an exception would end the event thread
                    t.printStackTrace();
                }
            }
        });
    }
}
