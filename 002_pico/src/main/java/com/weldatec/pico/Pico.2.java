package com.weldatec.pico;

import com.weldatec.relay.ProxyRelay;
import com.weldatec.storage.CookieStore;
import com.weldatec.files.AttachmentLoader;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.transport.HttpTransport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main MIDlet. It listens to every screen's commands and to form item changes, and its compare
 * method orders the record-store enumerations.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
  private Vector browseMenu;
  private Form settingsForm;
  public static long startTime = 0L;
  public static long endTime = 0L;
  private int inboxIndex;
  private int accountsIndex;
  private int browseIndex;
  private int composeMenuIndex;
  private int idxPhone;
  private int draftsIndex;
  private int accountIndex;
  private int aboutMenuIndex;
  private int archiveIndex;
  private int contactsIndex;
  private int extraMenuIndex;
  private int accountsItem;
  private int addAccountIndex;
  private int idxAccounts;
  private int idxSearch;
  private int draftsIndex2;
  private int idxSavedMsgs;
  private int bookmarksItem;
  private int cacheItem;
  private int historyItem;
  private int bookmarkIndex;
  private int accountOptionIndex;
  private int alternateAccountIndex;
  private int feedAddItem;
  static Display display;
  private Form urlForm = null;
  private List mainList;
  private List accountList2;
  private List browseList;
  private List browseList2;
  private boolean busy;
  private Vector primaryItems = new Vector();
  private Vector secondaryItems = new Vector();
  private List shortcutsReturnList;
  public static int requestCount = 0;
  public static TextBox searchBox = null;
  public static boolean debugMode;
  private Vector deletedAccounts = new Vector();
  private Vector deletedFolders = new Vector();
  private Hashtable faviconUrls;
  private Image faviconImage;
  private Image iconUnread;
  private Image iconRssRead;
  private Image iconRssUnread;
  private Image iconMail;
  protected static Form currentForm = null;
  private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);
  private static Command cmdDetails;
  static final Command okCommand;
  static final Command okCommand2;
  static final Command backCommand;
  private static Command cmdOk;
  private static Command selectCommand;
  private static Command exitCommand;
  static final Command backCommand2;
  static final Command refreshCommand2;
  static final Command deleteCommand2;
  private static Command cmdClearHistory;
  static final Command archiveCommand;
  private Object editedShortcut;
  public static Settings settings;
  private Image defaultIcon;
  public static String platform;
  public static String profiles;
  public static String configuration;
  public static String locale;
  public static String encoding;
  public static String jarSize;
  // the system property video.snapshot.encodings
  public static String password;
  public static String timeZoneId;
  public static ConnectionHandler mailer;
  public static AttachmentLoader attachmentPicker;
  public static CookieStore cryptoEngine;
  public static ProxyRelay connection;
  public static HttpTransport emailSender;
  // attachmentPicker and mailer again, under the names the shared 2.3 tasks read (SnapshotTask,
  // StateRefreshTask, ContactImportTask); set together with them below.
  static AttachmentLoader attachmentLoader;
  static ConnectionHandler contactService;
  private static ItemStateListener itemStateListener;
  private List feedScreen;
  private Vector articles;
  private List historyList;
  private Form detailsForm;
  private Displayable previousScreen;
  private List urlShortcutList;
  private Vector typingShortcuts;
  private Form shortcutForm;
  private List shortcutList;
  private Vector iconEntries = new Vector();

  private void handleArticleListCommand(Command command) {
    if (command != backCommand2) {
        int selectedIndex = historyList.getSelectedIndex();
        HistoryEntry entry = null;
        if (selectedIndex >= 0 && articles.size() > selectedIndex) {
            entry = (HistoryEntry) articles.elementAt(selectedIndex);
        }
        // The list's select key opens the entry unless the settings turn it off.
        if ((command == archiveCommand || command == List.SELECT_COMMAND && !settings.touchscreen) && entry != null) {
            resetSession();
            startPageRequest(entry.type, entry.url, settings.loadImages, settings.imageQuality, settings.savePages);
            return;
        }
        if (command == cmdDetails && entry != null) {
            detailsForm = createForm("Details");
            StringBuffer buffer = new StringBuffer().append("Date: ");
            if (entry.date == null) {
                buffer.append("Unknown");
            }
            else {
                buffer.append(entry.date.toString());
            }
            buffer.append("\nTitle: ");
            if (entry.title != null && entry.title.length() != 0) {
                buffer.append(entry.title);
            }
            else {
                buffer.append("None");
            }
            buffer.append("\nURL: ");
            if (entry.url != null && entry.url.length() != 0) {
                buffer.append(entry.url);
            }
            else {
                buffer.append("None");
            }
            buffer.append("\nRSS Article: ");
            // Type 32 marks an entry as an RSS article here.
            if (entry.type == 32) {
                buffer.append("Yes");
            }
            else {
                buffer.append("No");
            }
            detailsForm.append(buffer.toString());
            detailsForm.addCommand(backCommand2);
            detailsForm.addCommand(archiveCommand);
            detailsForm.setCommandListener(this);
            display.setCurrent(detailsForm);
            return;
        }
        if (command == deleteCommand2 && entry != null) {
            if (settings.confirmDelete) {
                // With confirmation on, nothing is deleted at this point. The question is shown
                // with code 26.
                confirm((byte) 26, "Are you sure you want to delete this history entry?");
                return;
            }
            showBookmarks(entry, selectedIndex, true);
            return;
        }
        if (command != cmdClearHistory) {
            return;
        }
        // Each removal is expected to drop the first entry of articles, so index 0 is read
        // every pass. The count is taken from the list before any removal.
        int size = historyList.size();
        for (int i = 0; i < size; i++) {
            deleteRecord2(((HistoryEntry) articles.elementAt(0)).index, 0);
        }
    }
    // Back and Clear all both end here. Other commands that found no entry stay on the current
    // screen.
    display.setCurrent(feedScreen);
  }

  private void loadShortcuts(boolean createDefaults) {
    RecordStore store = null;
    RecordStore oldStore = null;
    boolean storeFailed = false;
    boolean oldStoreFailed = false;
    try {
        // This store is opened only to test whether it exists and is closed straight away. Any
        // failure other than not-found leaves storeFailed set, which skips the migration.
        store = RecordStore.openRecordStore("Picoy", false);
    }
    catch (RecordStoreNotFoundException e) {
        store = null;
    }
    catch (Exception e) {
        storeFailed = true;
    }
    closeQuietly(null, store);
    // Without the shortcut store, carry the shortcuts over from the older store.
    if (store == null && !storeFailed) {
        try {
            oldStore = RecordStore.openRecordStore("Picob", false);
        }
        catch (RecordStoreNotFoundException e) {
            oldStore = null;
        }
        catch (Exception e) {
            oldStoreFailed = true;
        }
        closeQuietly(null, oldStore);
        if (oldStore != null && !oldStoreFailed) {
            // Runs the copy from the older store synchronously on this thread. browseMenu holds
            // the task only while it runs.
            BookmarkStore task = new BookmarkStore(this, this, "Picob", "x", false, false);
            browseMenu = new Vector();
            browseMenu.addElement(task);
            task.addDefaults();
            task.removeDefaults();
            browseMenu = null;
        }
    }
    typingShortcuts = new Vector();
    RecordStore shortcutStore = null;
    RecordEnumeration enumeration = null;
    try {
        shortcutStore = RecordStore.openRecordStore("Picoy", false);
        // Records come in the order set by this class's compare method. Each record is two UTF
        // strings, the shortcut and then its phrase.
        enumeration = shortcutStore.enumerateRecords(null, this, false);
        while (enumeration.hasNextElement()) {
            Shortcut shortcut = new Shortcut();
            shortcut.recordId = enumeration.nextRecordId();
            byte[] record = shortcutStore.getRecord(shortcut.recordId);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            shortcut.shortcut = stream.readUTF();
            shortcut.expansion = stream.readUTF();
            typingShortcuts.addElement(shortcut);
        }
    }
    catch (RecordStoreNotFoundException e) {
        // The three defaults are written only when the store does not exist at all. The recursive
        // call passes false, so a save that fails cannot repeat this forever.
        if (createDefaults) {
            saveShortcut(-1, "omw", "On my way");
            saveShortcut(-1, "lu", "Love you");
            saveShortcut(-1, "bts", "Be there soon");
            loadShortcuts(false);
        }
    }
    catch (Exception e) {
    }
    finally {
        closeQuietly(enumeration, shortcutStore);
    }
  }

  private void showUrlShortcuts() {
    previousScreen = display.getCurrent();
    urlShortcutList = new List("Shortcuts", 3);
    urlShortcutList.append(".com", null);
    urlShortcutList.append("www.", null);
    urlShortcutList.append("http://", null);
    urlShortcutList.append("https://", null);
    urlShortcutList.append("m.", null);
    urlShortcutList.append("wap.", null);
    urlShortcutList.append("/wap", null);
    urlShortcutList.append(".org", null);
    urlShortcutList.append(".net", null);
    urlShortcutList.addCommand(backCommand2);
    urlShortcutList.addCommand(selectCommand);
    urlShortcutList.setCommandListener(this);
    display.setCurrent(urlShortcutList);
  }

  private void handleUrlShortcutCommand(Command command) {
    if (command != backCommand2) {
        if (command != selectCommand && (command != List.SELECT_COMMAND || settings.touchscreen)) {
            return;
        }
        int fieldIndex;
        Form form;
        // Shortcuts go into field 0 of the URL form while Web › Enter URL is selected, and
        // otherwise into field 1 of the message form. Those items must be TextFields.
        if (mainList.getSelectedIndex() == accountsIndex && browseList.getSelectedIndex() == cacheItem) {
            fieldIndex = 0;
            form = urlForm;
        }
        else {
            fieldIndex = 1;
            form = settingsForm;
        }
        TextField field = (TextField) form.get(fieldIndex);
        int selectedIndex = urlShortcutList.getSelectedIndex();
        if (selectedIndex >= 0) {
            // The text is always added at the end of the field, not at the cursor.
            field.setString(new StringBuffer().append(field.getString())
                    .append(urlShortcutList.getString(selectedIndex)).toString());
        }
    }
    display.setCurrent(previousScreen);
  }

  private Shortcut findShortcut(String name) {
    if (name != null && typingShortcuts != null) {
        Enumeration enumeration = typingShortcuts.elements();
        while (enumeration.hasMoreElements()) {
            Shortcut shortcut = (Shortcut) enumeration.nextElement();
            // The first exact, case-sensitive match wins, so with duplicate names the later ones
            // are never found.
            if (shortcut != null && shortcut.shortcut != null && shortcut.shortcut.equals(name)) {
                return shortcut;
            }
        }
    }
    return null;
  }

  private void showShortcutList() {
    shortcutList = new List("Typing Shortcuts", 3);
    int size = typingShortcuts.size();
    for (int i = 0; i < size; i++) {
        Shortcut shortcut = (Shortcut) typingShortcuts.elementAt(i);
        shortcutList.append(shortcut.shortcut, null);
    }
    shortcutList.addCommand(backCommand2);
    shortcutList.addCommand(cmdNewShortcut);
    // Edit and Delete read the selected index, so they are offered only when the list has an item.
    if (shortcutList.size() > 0) {
        shortcutList.addCommand(refreshCommand2);
        shortcutList.addCommand(deleteCommand2);
    }
    shortcutList.setCommandListener(this);
    display.setCurrent(shortcutList);
  }

  private void showShortcutForm(String title, String shortcut, String phrase) {
    shortcutForm = new Form(title);
    // At most 16 characters for the shortcut and 512 for the phrase. Longer existing text is cut
    // by createTextField.
    shortcutForm.append(createTextField("Shortcut", shortcut, 16, 0));
    shortcutForm.append(createTextField("Phrase", phrase, 512, 0));
    shortcutForm.setCommandListener(this);
    shortcutForm.addCommand(cmdOk);
    shortcutForm.addCommand(backCommand);
    display.setCurrent(shortcutForm);
  }

  private void handleShortcutListCommand(Command command) {
    if (command == backCommand2) {
        shortcutList = null;
        display.setCurrent(shortcutsReturnList);
        return;
    }
    if (command == cmdNewShortcut) {
        // A null editedShortcut tells the save handler to add a new record instead of overwriting
        // one.
        editedShortcut = null;
        showShortcutForm(command.getLabel(), null, null);
        return;
    }
    if (command != refreshCommand2 && (command != List.SELECT_COMMAND || settings.touchscreen)) {
        if (command == deleteCommand2) {
            if (settings.confirmDelete) {
                confirm((byte) 27,
                        fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?",
                        shortcutList.getString(shortcutList.getSelectedIndex())));
                return;
            }
            deleteSelectedFeed();
        }
    }
    else {
        // Looks the shortcut up by its shown name, which finds the first one with that name.
        editedShortcut = findShortcut(shortcutList.getString(shortcutList.getSelectedIndex()));
        if (editedShortcut != null) {
            Shortcut shortcut = (Shortcut) editedShortcut;
            showShortcutForm(command.getLabel(), shortcut.shortcut, shortcut.expansion);
        }
    }
  }

  // A record id of -1 adds a new record.
  private static void saveShortcut(int recordId, String shortcut, String phrase) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    boolean written = true;
    try {
        // Null and empty values are both stored as "", so every record keeps its two strings.
        if (shortcut != null && shortcut.length() != 0) {
            dataStream.writeUTF(shortcut);
        }
        else {
            dataStream.writeUTF("");
        }
        if (phrase != null && phrase.length() != 0) {
            dataStream.writeUTF(phrase);
        }
        else {
            dataStream.writeUTF("");
        }
    }
    catch (IOException e) {
        // When the record cannot be built, the store is not touched. Store errors below are also
        // dropped without notice.
        written = false;
    }
    if (written) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picoy", true);
            byte[] bytes = byteStream.toByteArray();
            if (recordId != -1) {
                store.setRecord(recordId, bytes, 0, bytes.length);
            }
            else {
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            closeQuietly(null, store);
        }
    }
  }

  private void handleShortcutFormCommand(Command command) {
    if (command == backCommand) {
        display.setCurrent(shortcutList);
        return;
    }
    if (command == cmdOk) {
        String shortcut = ((TextField) shortcutForm.get(0)).getString();
        String phrase = ((TextField) shortcutForm.get(1)).getString();
        if (editedShortcut == null) {
            saveShortcut(-1, shortcut, phrase);
        }
        else {
            saveShortcut(((Shortcut) editedShortcut).recordId, shortcut, phrase);
        }
        // Reloading rebuilds the list from the store, so a newly added shortcut gets its record id
        // for later edits.
        loadShortcuts(true);
        showShortcutList();
    }
  }

  private static boolean isWordSeparator(char c) {
    if (c != ' ' && c != '.' && c != ';' && c != ':' && c != '!' && c != '\'' && c != '"' && c != ','
            && c != '?' && c != ')' && c != '}' && c != '>' && c != ']' && c != '-') {
        return false;
    }
    return true;
  }

  // Replaces the word just ended by a separator with its typing shortcut's phrase.
  private void expandShortcut(TextField field) {
    String text = field.getString();
    if (text != null && text.length() != 0) {
        int length = text.length();
        char last = text.charAt(length - 1);
        if (isWordSeparator(last)) {
            // Skips the separator itself. A one-character text gives -1, an empty buffer and no
            // change.
            length -= 2;
            StringBuffer buffer = new StringBuffer();
            // Scans backwards from just before the final separator to the previous one, so the
            // buffer holds the word reversed. For "see you omw." the buffer is "wmo", reversed to
            // "omw", and length stops at 7, the space before it.
            for (; length >= 0 && !isWordSeparator(text.charAt(length)); length--) {
                buffer = buffer.append(text.charAt(length));
            }
            Shortcut shortcut;
            if (buffer.length() > 0 && (shortcut = findShortcut(buffer.reverse().toString())) != null
                    && shortcut.expansion != null && shortcut.expansion.length() != 0) {
                // Keeps the text up to and including the separator before the word, then the
                // phrase, then the separator just typed: "see you omw." becomes "see you On my
                // way.". When the word starts the text, length is -1 and nothing precedes the
                // phrase.
                field.setString(new StringBuffer().append(text.substring(0, length + 1)).append(shortcut.expansion)
                        .append(last).toString());
            }
        }
    }
  }

  public Pico() {

    // Must be set before any createForm call, which attaches this listener to new forms.
    itemStateListener = this;

    try {
        // Each optional part is null when its class is unavailable. The menus below hide the
        // entries that need it.
        attachmentLoader = attachmentPicker = AttachmentLoader.getInstance();
    }
    catch (ClassNotFoundException e) {
        attachmentPicker = null;
    }

    try {
        contactService = mailer = ConnectionHandler.getInstance();
    }
    catch (ClassNotFoundException e) {
        mailer = null;
    }

    try {
        cryptoEngine = CookieStore.getInstance();
    }
    catch (ClassNotFoundException e) {
        cryptoEngine = null;
    }

    try {
        connection = ProxyRelay.getInstance();
    }
    catch (ClassNotFoundException e) {
        connection = null;
    }

    try {
        emailSender = HttpTransport.getInstance();
    }
    catch (ClassNotFoundException e) {
        emailSender = null;
    }


    loadItems(true, this, primaryItems);
    loadItems(false, this, secondaryItems);
    // Settings are loaded before the shortcuts and any form that reads them.
    loadSettings();
    loadShortcuts(true);
    loadRecords("Picom", deletedFolders);
    loadRecords("Picop", deletedAccounts);
    loadRecentUrls();
    loadFeeds();


    // One try covers all icons, so a failure leaves that icon and the ones after it null.
    try {
        this.defaultIcon = Image.createImage("/f.png");
        this.iconUnread = Image.createImage("/u.png");
        this.faviconImage = Image.createImage("/r.png");
        this.iconMail = Image.createImage("/m.png");
        this.iconRssUnread = Image.createImage("/ru.png");
        this.iconRssRead = Image.createImage("/rr.png");
    } catch (IOException ex7) {}

    // Each property is read in its own try, so one failure does not skip the rest. Nulls become ""
    // below; only password (the snapshot encodings, under the name MediaPlayerForm reads) may stay null.
    try {
        Pico.jarSize = this.getAppProperty("MIDlet-Jar-Size");
    } catch (Exception ex8) {}
    try {
        Pico.platform = System.getProperty("microedition.platform");
    } catch (Exception ex9) {}
    try {
        Pico.profiles = System.getProperty("microedition.profiles");
    } catch (Exception ex10) {}
    try {
        Pico.configuration = System.getProperty("microedition.configuration");
    } catch (Exception ex11) {}
    try {
        Pico.locale = System.getProperty("microedition.locale");
    } catch (Exception ex12) {}
    try {
        Pico.encoding = System.getProperty("microedition.encoding");
    } catch (Exception ex13) {}
    try {
        Pico.password = System.getProperty("video.snapshot.encodings");
    } catch (Exception ex14) {}
    // A blank list of snapshot encodings is treated as none.
    if (Pico.password != null && ((Pico.password = Pico.password.trim()) == null || Pico.password.length() == 0)) {
        Pico.password = null;
    }
    try {
        Pico.timeZoneId = TimeZone.getDefault().getID();
    } catch (Exception ex15) {}
    if (Pico.platform == null) {
        Pico.platform = "";
    }
    if (Pico.profiles == null) {
        Pico.profiles = "";
    }
    if (Pico.locale == null) {
        Pico.locale = "";
    }
    if (Pico.encoding == null) {
        Pico.encoding = "";
    }
    if (Pico.configuration == null) {
        Pico.configuration = "";
    }
    if (Pico.timeZoneId == null) {
        Pico.timeZoneId = "";
    }
    if (Pico.jarSize == null) {
        Pico.jarSize = "";
    }

    Pico.display = Display.getDisplay(this);
    this.mainList = new List("Pico 3.5", 3);
    // append returns the position, so these indexes follow the order of the calls. -1 marks an
    // entry that is not shown.
    this.inboxIndex = this.mainList.append("Email", null);
    this.accountsIndex = this.mainList.append("Web", null);
    if (Pico.connection == null && Pico.emailSender == null) {
        this.composeMenuIndex = -1;
    } else {
        this.composeMenuIndex = this.mainList.append("SMS", null);
    }
    this.browseIndex = this.mainList.append("RSS", null);
    this.idxPhone = this.mainList.append("Phone", null);
    this.accountIndex = this.mainList.append("Contacts", null);
    if (Pico.attachmentPicker != null) {
        this.draftsIndex = this.mainList.append("Files", null);
    } else {
        this.draftsIndex = -1;
    }
    this.aboutMenuIndex = this.mainList.append("Settings", null);
    this.archiveIndex = this.mainList.append("Tell A Friend", null);
    this.contactsIndex = this.mainList.append("Help", null);
    this.mainList.addCommand(Pico.selectCommand);
    this.mainList.addCommand(Pico.exitCommand);
    this.mainList.setCommandListener(this);
    this.accountList2 = new List("Email", 3);
    this.accountsItem = this.accountList2.append("Receive", null);
    this.addAccountIndex = this.accountList2.append("Send", null);
    this.idxAccounts = this.accountList2.append("Accounts", null);
    this.idxSavedMsgs = this.accountList2.append("Saved Msgs", null);
    this.idxSearch = this.accountList2.append("Search", null);
    this.draftsIndex2 = this.accountList2.append("Drafts", null);
    this.accountList2.addCommand(Pico.selectCommand);
    this.accountList2.addCommand(Pico.backCommand2);
    this.accountList2.setCommandListener(this);
    this.browseList = new List("Web", 3);
    this.bookmarksItem = this.browseList.append("Bookmarks", null);
    this.cacheItem = this.browseList.append("Enter URL", null);
    this.bookmarkIndex = this.browseList.append("Saved Pages", null);
    this.historyItem = this.browseList.append("History", null);
    this.browseList.addCommand(Pico.selectCommand);
    this.browseList.addCommand(Pico.backCommand2);
    this.browseList.setCommandListener(this);
    this.browseList2 = new List("RSS", 3);
    this.accountOptionIndex = this.browseList2.append("Latest Articles", null);
    this.alternateAccountIndex = this.browseList2.append("My Feeds", null);
    this.feedAddItem = this.browseList2.append("Add Feed", null);
    this.browseList2.addCommand(Pico.selectCommand);
    this.browseList2.addCommand(Pico.backCommand2);
    this.browseList2.setCommandListener(this);

    applyFonts();

  }

  private static String formatSize(long n) {
    String s = null;
    long n2 = 0L;
    long n3 = 0L;
    // Only whole megabytes and whole kilobytes are shown. 1,572,864 gives 1 MB with 524,288 left,
    // which is 512 KB, so "1.512 MB". Exactly 1,048,576 is not above the limit and shows as "1024
    // KB"; exactly 1024 shows as "1024 bytes".
    if (n > 1048576L) {
        n2 = n / 1048576L;
        s = (new StringBuffer()).append(n2).toString();
        n -= n2 * 1048576L;
    }
    if (n > 1024L) {
        n3 = n / 1024L;
        if (s != null)
            s = (new StringBuffer()).append(s).append(".").append(n3).toString();
        else
            s = (new StringBuffer()).append(n3).toString();

        // Shifting by 10 multiplies by 1024.
        n -= n3 << 10;
    }
    if (s == null)
        s = (new StringBuffer()).append(n).append(" bytes").toString();

    else if (n2 > 0L)
        s = (new StringBuffer()).append(s).append(" MB").toString();

    else if (n3 > 0L)
        s = (new StringBuffer()).append(s).append(" KB").toString();

    return s;
  }

  private static void showItemOrForm(final Item currentItem, final Form form) {
    try {
        // If the item cannot be made current, the whole form is shown instead.
        Pico.display.setCurrentItem(currentItem);
    }
    catch (Exception ex) {
        Pico.display.setCurrent(form);
    }
  }

  public static TextField createTextField(String s, String substring, final int maxSize, final int n) {
    if (substring != null) {
        // Cuts the initial text to maxSize, because TextField rejects initial text longer than its
        // maximum size.
        if (substring.length() > maxSize) {
            substring = new String(substring).substring(0, maxSize);
        }
    }

    final TextField textField = new TextField(s, substring, maxSize, n);
    textField.setLayout(19200);
    return textField;
  }

  public static Form createForm(final String s) {
    final Form form = new Form(s);
    // Only forms created while the setting is on get the listener. Changing the setting does not
    // affect existing forms.
    if (Pico.settings.shortcutsEnabled) {
        form.setItemStateListener(Pico.itemStateListener);
    }
    return form;
  }

  private static void initContentTypes() {
    Pico.settings.supportedContentTypes = Manager.getSupportedContentTypes("http");
    if (Pico.settings.supportedContentTypes != null) {
        for (int i = 0; i < Pico.settings.supportedContentTypes.length; ++i) {
            if (Pico.settings.supportedContentTypes[i] != null) {
                // Types are lowercased in place so the prefix checks ignore case. Both
                // "image/jpeg" and "image/jpg" count as JPEG.
                Pico.settings.supportedContentTypes[i] = Pico.settings.supportedContentTypes[i].toLowerCase();
                if (Pico.settings.supportedContentTypes[i].startsWith("image/gif")) {
                    Pico.settings.gifSupported = true;
                }
                else if (Pico.settings.supportedContentTypes[i].startsWith("image/jpeg") || Pico.settings.supportedContentTypes[i].startsWith("image/jpg")) {
                    Pico.settings.jpegSupported = true;
                }
            }
        }
    }
  }

  /**
   * Either argument may be null. Errors are ignored so callers can use this in finally blocks.
   */
  static void closeQuietly(final RecordEnumeration recordEnumeration, final RecordStore recordStore) {
    if (recordEnumeration != null) {
        try {
            recordEnumeration.destroy();
        }
        catch (Exception ex) {}
    }
    if (recordStore != null) {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
    }
  }

  // Entries older than 30 days are deleted while loading.
  private void loadRecentUrls() {
    RecordStore open = null;
    RecordEnumeration enumerateRecords = null;
    // A fresh table is set before opening, so a failed load leaves it empty rather than holding
    // old entries.
    this.faviconUrls = new Hashtable();
    try {
        open = RecordStore.openRecordStore("Picor", true);
        enumerateRecords = open.enumerateRecords(null, this, false);
        final Date date = new Date();
        while (enumerateRecords.hasNextElement()) {
            final int nextRecordId = enumerateRecords.nextRecordId();
            final byte[] record = open.getRecord(nextRecordId);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            final String utf = dataInputStream.readUTF();
            final long long1 = dataInputStream.readLong();
            // 2,592,000,000 ms is 30 × 24 × 3600 × 1000. Each record is a UTF URL followed by a
            // millisecond timestamp.
            if (date.getTime() - long1 > 2592000000L) {
                open.deleteRecord(nextRecordId);
            }
            else {
                // Only the key matters, and the empty value just marks that the URL is present.
                this.faviconUrls.put(new String(utf), "");
            }
        }
    }
    catch (Exception ex) {
    }
    finally {
        closeQuietly(enumerateRecords, open);
    }
  }

  private boolean saveBookmark(final IconEntry iconEntry) {
    boolean b = false;
    if (iconEntry != null && iconEntry.url != null && iconEntry.url.length() != 0) {
        RecordStore open = null;
        int recordId = -1;
        try {
            open = RecordStore.openRecordStore("Picoe", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout: name (the URL when the name is empty), URL, enabled flag, data length
            // as an int, then the data bytes.
            if (iconEntry.name == null || iconEntry.name.length() == 0) {
                dataOutputStream.writeUTF(iconEntry.url);
            }
            else {
                dataOutputStream.writeUTF(iconEntry.name);
            }
            dataOutputStream.writeUTF(iconEntry.url);
            dataOutputStream.writeBoolean(iconEntry.enabled);
            int length;
            if (iconEntry.data == null) {
                length = 0;
            }
            else {
                length = iconEntry.data.length;
            }
            dataOutputStream.writeInt(length);
            if (length > 0) {
                dataOutputStream.write(iconEntry.data, 0, length);
            }
            dataOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (iconEntry.flags == -1) {
                recordId = open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(iconEntry.flags, byteArray, 0, byteArray.length);
            }
            b = true;
            // A new entry takes its record id and joins iconEntries only after addRecord succeeds.
            // On failure it keeps -1 and the method returns false.
            if (iconEntry.flags == -1) {
                iconEntry.flags = recordId;
                this.iconEntries.addElement(iconEntry);
            }
        }
        catch (Exception ex) {
        }
        finally {
            closeQuietly(null, open);
        }
    }
    return b;
  }

}
