package com.weldatec.pico;

import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.transport.HttpTransport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long startTime = 0;
    public static long lastReadTime = 0;
    public static long bytesReceived = 0;
    public static long endTime = 0;

    private int accountIndex;
    private int archiveIndex;
    private int contactsIndex;

    private List addFeedList;

    static Display display;

    private List accountList3 = null;
    private boolean busy, busy2;
    private Displayable previousDisplayable = null;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private Form editForm = null;
    private Form detailForm = null;
    private Form lockForm = null;
    private Form editFeedForm = null;

    public static int requestCount = 0;
    public static TextBox searchBox = null;
    public static boolean debugMode;
    public static boolean flagI;

    private Vector deletedFolders = new Vector();
    private Vector activeLinks;
    
    private DataInputStream inputStream = null;

    static final Command shareCommand = new Command("Share", Command.SCREEN, 100);

    protected static Form currentForm = null;


    private static Command importCommand;

    private static Command smsCommand;

    static final Command okCommand;

    static final Command okCommand2;

    static final Command backCommand;

    private static Command cmdOk;
    private static Command selectCommand;
    private static Command exitCommand;

    static final Command backCommand2;

    static final Command openCommand;

    private static Command activeCommand;

    private static Command cmdAddAccount;
    private static Command addCommand;
    private static Command cmdCall;
    private static Command newFeedCommand;
    
    static final Command refreshCommand2;

    static final Command cmdSave;

    static final Command homeCommand;

    static final Command deleteCommand2;

    static final Command cancelCommand;
    private boolean loaderStarted = true;
    private FetchWorker worker = null;
    private Object accountSettings;
    private String currentFolder;
    
    private boolean loaderFlagA;
    private byte loaderByte;
    private boolean cacheFlag;
    private ChoiceGroup accountChoice;
    private ChoiceGroup choiceGroupAlt;
    private int choiceIndex;
    private int previousChoiceIndex;
    private TextField imapStartFolderField;
    private Vector currentItems;
    
    private String currentTitle;
    private String activeTitle;

    private Command lastCommand;
    public static Settings settings;
    public static String appName;
    private static int charWidth;
    public static Font baseFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;

    private boolean busy3 = false;


    public static ConnectionHandler mailer;
    public static ProxyRelay connection;
    public static HttpTransport emailSender;

    private List feedList;
    private Vector feeds = new Vector();

    /**
     * Reads every record of the "Picoe" store in the order given by this object's compare(). Each
     * record holds name, url, enabled flag, icon length and icon bytes, and must match what
     * saveBookmark writes. Any read error stops the loop and keeps the feeds read so far.
     */
    private void loadFeeds() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        feeds = new Vector();
        try {
            store = RecordStore.openRecordStore("Picoe", false);
            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                String name = dis.readUTF();
                String url = dis.readUTF();
                boolean enabled = dis.readBoolean();

                // A length of zero or less means the feed has no icon, and iconData stays null.
                int iconLen = dis.readInt();
                byte[] iconData = null;
                if (iconLen > 0) {
                    iconData = new byte[iconLen];
                    dis.readFully(iconData, 0, iconLen);
                }

                feeds.addElement(new IconEntry(name, url, iconData, enabled, recordId));
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(enumeration, store);
        }
    }

    /**
     * The list index maps straight into feeds because showFeedList appends the entries in the same
     * order. Returns null when no list exists or nothing is selected.
     */
    private IconEntry getSelectedFeed() {
        IconEntry feed = null;
        if (feeds != null && feedList != null) {
            int idx = feedList.getSelectedIndex();
            if (idx != -1) {
                feed = (IconEntry) feeds.elementAt(idx);
            }
        }
        return feed;
    }

    /**
     * Builds a fresh list every time. Select, refresh and delete are offered only when at least
     * one feed exists, so those commands never run against an empty list.
     */
    private void showFeedList(boolean showDisplay) {
        feedList = new List("My Feeds", 3);
        for (int i = 0, size = feeds.size(); i < size; ++i) {
            IconEntry feed = (IconEntry) feeds.elementAt(i);
            feedList.append(feed.name, feed.icon);
        }
        feedList.addCommand(backCommand2);
        feedList.addCommand(newFeedCommand);
        if (feedList.size() > 0) {
            feedList.addCommand(selectCommand);
            feedList.addCommand(refreshCommand2);
            feedList.addCommand(deleteCommand2);            
        }      
        feedList.setCommandListener(this);
        if (showDisplay) {
            display.setCurrent(feedList);            
        }
    }

    /**
     * Counts only feeds that are enabled and have a non-empty url. Null entries are skipped.
     */
    private int countValidFeeds() {
        int validFeedCount = 0;
        for (int i = 0, size = feeds.size(); i < size; ++i) {
            IconEntry page = (IconEntry) feeds.elementAt(i);
            if (page == null) {
                continue;
            }
            if (page.enabled) {
                String url = page.url;
                if (url != null && url.length() != 0) {
                    ++validFeedCount;
                }
            }
        }

        return validFeedCount;
    }

    private void showAddFeed() {
        addFeedList = new List("Add Feed", 3);
        addFeedList.append("RSS URL", null);
        addFeedList.append("Search", null);
        addFeedList.append("Top 10 Feeds", null);
        addFeedList.append("10 Random Feeds", null);
        addFeedList.addCommand(backCommand2);
        addFeedList.addCommand(selectCommand);
        addFeedList.setCommandListener(this);
        display.setCurrent(addFeedList);
    }

    /**
     * Form item 0 holds the name and item 1 the url, in the order the edit form was built. The
     * form reference is dropped after any command, including ones not handled here.
     */
    private void handleEditFeedCommand(Command cmd) {
        if (cmd == backCommand) {
            display.setCurrent(feedList);
        } else if (cmd == cmdOk) {
            IconEntry feed = getSelectedFeed();
            if (feed != null) {
                feed.name = ((TextField) editFeedForm.get(0)).getString();
                feed.url = ((TextField) editFeedForm.get(1)).getString();
                saveBookmark(feed);
            }
            showFeedList(true);
        }
        editFeedForm = null;
    }

    /**
     * Exact, case-sensitive string match. A null or empty url always gives false.
     */
    private boolean feedUrlExists(String url) {
        boolean exists = false;

        if (feeds != null && url != null && url.length() != 0) {
            int size = feeds.size();

            for (int i = 0; i < size; ++i) {
                IconEntry feed = (IconEntry) feeds.elementAt(i);
                if (feed != null) {
                    String feedUrl = feed.url;
                    if (feedUrl != null && url.equals(feedUrl)) {
                        exists = true;
                        break;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * Each record is kept as raw bytes with its record id. If the store does not exist, target is
     * left unchanged.
     */
    private void loadRecords(String key, Vector target) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            enumeration = store.enumerateRecords(null, this, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);
                target.addElement(new SavedPage(recordId, data));
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(enumeration, store);
        }
    }

    private String getItemStoreName() {
        // Identity check on the Vector, not a content comparison.
        return activeLinks == deletedFolders ? "Picom" : "Picop";
    }

    /**
     * Field order must stay exactly in step with saveSettings2. If a read fails part way, the
     * fields already read are kept and the rest keep their Settings defaults.
     */
    private void loadSettings() {
        settings = new Settings();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picos", false);
            byte[] data = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            String lockPassword = dis.readUTF();
            settings.password = lockPassword;
            // Value written as 0 by saveSettings2 and ignored on load.
            dis.readByte();
            byte mode = dis.readByte();
            settings.portIndex = mode;
            // Written as 0 and skipped.
            dis.readInt();
            long lastFetchTime = dis.readLong();
            settings.resetTime = lastFetchTime;
            long lastCacheTime = dis.readLong();
            settings.resetBytes = lastCacheTime;
            int month = dis.readInt();
            settings.currentMonth = month;
            long monthStart = dis.readLong();
            settings.monthlyBytes = monthStart;
            String homeUrl = dis.readUTF();
            settings.serverParam = homeUrl;
            int flags = dis.readInt();
            settings.startFlags = flags;
            int startCount = dis.readInt();
            settings.deviceFlags = startCount;
            int folderCount = dis.readInt();
            settings.selectedAccountCount = folderCount;
            // A count of 0 leaves selectedAccounts null rather than an empty array.
            if (folderCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                int index = 0;
                while (index < settings.selectedAccountCount) {
                    settings.selectedAccounts[index] = dis.readInt();
                    ++index;
                }
            }
            boolean autoUpdate = dis.readBoolean();
            settings.loadImages = autoUpdate;
            boolean compactView = dis.readBoolean();
            settings.confirmDelete = compactView;
            // Always written as true and ignored here.
            dis.readBoolean();
            int maxItems = dis.readInt();
            settings.smsLength = maxItems;
            String defaultFolder = dis.readUTF();
            settings.smsCharset = defaultFolder;
            boolean showImages = dis.readBoolean();
            settings.identifyAsFirefox = showImages;
            boolean sendOnEnter = dis.readBoolean();
            settings.cookiesEnabled = sendOnEnter;
            boolean confirmDelete = dis.readBoolean();
            settings.topBottomControls = confirmDelete;
            int refreshMinutes = dis.readInt();
            settings.minLinksInSet = refreshMinutes;
            boolean useSecure = dis.readBoolean();
            settings.saveFormData = useSecure;
            boolean cacheImages = dis.readBoolean();
            settings.animatedGifs = cacheImages;
            int fontSize = dis.readInt();
            settings.fontSize = fontSize;
            // These four counters live in static fields, not in settings, but they share the same
            // record.
            long startTimeValue = dis.readLong();
            startTime = startTimeValue;
            long lastReadTimeValue = dis.readLong();
            lastReadTime = lastReadTimeValue;
            long bytesReceivedValue = dis.readLong();
            bytesReceived = bytesReceivedValue;
            long endTimeValue = dis.readLong();
            endTime = endTimeValue;
            boolean notifications = dis.readBoolean();
            settings.saveMessages = notifications;
            boolean vibrate = dis.readBoolean();
            settings.savePages = vibrate;
            int pageSize = dis.readInt();
            settings.maxSavedPages = pageSize;
            boolean showLinks = dis.readBoolean();
            settings.captureAsImage = showLinks;
            byte theme = dis.readByte();
            settings.imageQuality = theme;
            boolean wrapText = dis.readBoolean();
            settings.notifyOnRead = wrapText;
            boolean showHeaders = dis.readBoolean();
            settings.sendAnonymously = showHeaders;
            boolean dimBacklight = dis.readBoolean();
            settings.groupingLinks = dimBacklight;
            boolean keepScreenOn = dis.readBoolean();
            settings.shortcutsEnabled = keepScreenOn;
            boolean debugLog = dis.readBoolean();
            settings.touchscreen = debugLog;
            String homeTitle = dis.readUTF();
            settings.twitterUser = homeTitle;
            boolean autoSignIn = dis.readBoolean();
            settings.iconsLoaded = autoSignIn;
            int historyLimit = dis.readInt();
            settings.headlinesPerListing = historyLimit;
            boolean sortNewest = dis.readBoolean();
            settings.picolStored = sortNewest;
            boolean hideRead = dis.readBoolean();
            settings.launchBrowser = hideRead;
            boolean threadView = dis.readBoolean();
            settings.showArticleSnippet = threadView;
            boolean markOnOpen = dis.readBoolean();
            settings.showPreviewThumbnail = markOnOpen;
            boolean quoteReplies = dis.readBoolean();
            settings.javaScriptEnabled = quoteReplies;
            boolean signatureOn = dis.readBoolean();
            settings.setFontEnabled = signatureOn;
        } catch (Exception e) {
        } finally {
            closeQuietly(null, store);
            // Runs even when the store is missing or the read failed.
            initContentTypes();
        }
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar.MONTH is 0-based, so a stored month from an earlier year with the same number
        // does not trigger a reset.
        int month = cal.get(Calendar.MONTH);

        // A new month resets the monthly counters
        if (month != settings.currentMonth) {
            settings.currentMonth = month;
            settings.monthlyBytes = 0;
            lastReadTime = 0;
            endTime = 0;
            // Persists the reset straight away, which also applies the fonts.
            saveSettings2();
        }
    }

    /**
     * Maps the stored size setting to MIDP Font sizes: 0 gives SIZE_SMALL (8), 1 gives SIZE_MEDIUM
     * (0), 2 gives SIZE_LARGE (16). Any other value falls back to medium. The bold, italic and
     * bold-italic variants use the base font's face, so all four stay in step.
     */
    private static void applyFonts() {
        int fontSize = 0;
        if (settings.fontSize == 0) {
            fontSize = 8;
        } else if (settings.fontSize == 1) {
            fontSize = 0;
        } else if (settings.fontSize == 2) {
            fontSize = 16;
        }

        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        charWidth = baseFont.charWidth(' ');
        boldFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, fontSize);
        italicFont = Font.getFont(baseFont.getFace(), Font.STYLE_ITALIC, fontSize);
        boldItalicFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
    }

    /**
     * The whole settings block is written as record 1 of "Picos". The layout must match
     * loadSettings field for field, placeholders included.
     */
    public static void saveSettings2() {
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        boolean success = true;
        try {
            dos.writeUTF(settings.password);
            dos.writeByte(0);
            dos.writeByte(settings.portIndex);
            dos.writeInt(0);
            dos.writeLong(settings.resetTime);
            dos.writeLong(settings.resetBytes);
            dos.writeInt(settings.currentMonth);
            dos.writeLong(settings.monthlyBytes);
            dos.writeUTF(settings.serverParam);
            dos.writeInt(settings.startFlags);
            dos.writeInt(settings.deviceFlags);
            dos.writeInt(settings.selectedAccountCount);
            if (settings.selectedAccountCount > 0) {
                for (int i = 0; i < settings.selectedAccountCount; ++i) {
                    dos.writeInt(settings.selectedAccounts[i]);
                }
            }

            dos.writeBoolean(settings.loadImages);
            dos.writeBoolean(settings.confirmDelete);
            dos.writeBoolean(true);
            dos.writeInt(settings.smsLength);
            dos.writeUTF(settings.smsCharset);
            dos.writeBoolean(settings.identifyAsFirefox);
            dos.writeBoolean(settings.cookiesEnabled);
            dos.writeBoolean(settings.topBottomControls);
            dos.writeInt(settings.minLinksInSet);
            dos.writeBoolean(settings.saveFormData);
            dos.writeBoolean(settings.animatedGifs);
            dos.writeInt(settings.fontSize);
            dos.writeLong(startTime);
            dos.writeLong(lastReadTime);
            dos.writeLong(bytesReceived);
            dos.writeLong(endTime);
            dos.writeBoolean(settings.saveMessages);
            dos.writeBoolean(settings.savePages);
            dos.writeInt(settings.maxSavedPages);
            dos.writeBoolean(settings.captureAsImage);
            dos.writeByte(settings.imageQuality);
            dos.writeBoolean(settings.notifyOnRead);
            dos.writeBoolean(settings.sendAnonymously);
            dos.writeBoolean(settings.groupingLinks);
            dos.writeBoolean(settings.shortcutsEnabled);
            dos.writeBoolean(settings.touchscreen);
            dos.writeUTF(settings.twitterUser);
            dos.writeBoolean(settings.iconsLoaded);
            dos.writeInt(settings.headlinesPerListing);
            dos.writeBoolean(settings.picolStored);
            dos.writeBoolean(settings.launchBrowser);
            dos.writeBoolean(settings.showArticleSnippet);
            dos.writeBoolean(settings.showPreviewThumbnail);
            dos.writeBoolean(settings.javaScriptEnabled);
            dos.writeBoolean(settings.setFontEnabled);
            dos.flush();
        } catch (IOException ioe) {
            success = false;
        }

        if (success) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picos", true);
                byte[] data = baos.toByteArray();
                try {
                    // In a new store the record does not exist yet, so the first write falls back
                    // to addRecord, which gives the first record id 1.
                    store.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException ex) {
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e) {
            } finally {
                closeQuietly(null, store);
            }
        }
        // Fonts are applied even when serialising or storing failed.
        applyFonts();
    }

    /**
     * Accounts come from "Picoa" and other items from "Picoc". Field order must match saveItem. A
     * read error on one record ends the whole load and keeps the items read so far.
     */
    private static void loadItems(boolean isAccount, RecordComparator comparator, Vector target) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        String storeName = isAccount ? "Picoa" : "Picoc";
        try {
            store = RecordStore.openRecordStore(storeName, false);
            enumeration = store.enumerateRecords(null, comparator, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                ParsedAddress item = isAccount ? new EmailAccount() : new ParsedAddress();
                item.id = recordId;
                String title = dis.readUTF();
                item.title = title;
                String url = dis.readUTF();
                item.url = url;
                if (isAccount) {
                    EmailAccount account = (EmailAccount) item;
                    byte incomingProtocol = dis.readByte();
                    account.incomingProtocol = incomingProtocol;
                    String incomingHost = dis.readUTF();
                    account.incomingHost = incomingHost;
                    int incomingPort = dis.readInt();
                    account.incomingPort = incomingPort;
                    String password = dis.readUTF();
                    account.password = password;
                    byte outgoingProtocol = dis.readByte();
                    account.outgoingProtocol = outgoingProtocol;
                    String outgoingHost = dis.readUTF();
                    account.outgoingHost = outgoingHost;
                    int outgoingPort = dis.readInt();
                    account.outgoingPort = outgoingPort;
                    String outgoingUser = dis.readUTF();
                    account.outgoingUser = outgoingUser;
                    String outgoingPassword = dis.readUTF();
                    account.outgoingPassword = outgoingPassword;
                    String signature = dis.readUTF();
                    account.signature = signature;
                    byte sendFormat = dis.readByte();
                    account.sendFormat = sendFormat;
                    byte bccSelf = dis.readByte();
                    account.bccSelf = bccSelf;
                    String imapStartFolder = dis.readUTF();
                    account.imapStartFolder = imapStartFolder;
                    byte folderView = dis.readByte();
                    account.folderView = folderView;
                    byte spamFilter = dis.readByte();
                    account.spamFilter = spamFilter;
                    int messagesPerDisplay = dis.readInt();
                    account.messagesPerDisplay = messagesPerDisplay;
                    int headerFlags = dis.readInt();
                    account.headerFlags = headerFlags;
                    int previewLength = dis.readInt();
                    account.previewLength = previewLength;
                    // Written as true and 0 by saveItem. Both are skipped here.
                    dis.readBoolean();
                    dis.readByte();
                    // Older records may end before these fields
                    try {
                        account.incomingUser = dis.readUTF();
                    } catch (Exception e) {
                        // If this field is absent, incomingUser falls back to the item's url.
                        account.incomingUser = item.url;
                    }
                    try {
                        account.sendEncoding = dis.readUTF();
                    } catch (Exception ignored) {
                    }
                } else {
                    // Records without these trailing fields keep the item defaults for extra, kind
                    // and timestamp.
                    try {
                        item.extra = dis.readUTF();
                        int kind = dis.readInt();
                        item.kind = kind;
                        long timestamp = dis.readLong();
                        item.timestamp = timestamp;
                    } catch (Exception ignored) {
                    }
                }
                target.addElement(item);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(enumeration, store);
        }
    }

    /**
     * On resume after pauseApp, only the saved screen is restored. Settings, lock form and loader
     * are left as they were.
     */
    public void startApp() {        
        if (previousDisplayable != null) {
            Displayable current = previousDisplayable;
            previousDisplayable = null;
            Display.getDisplay(Pico.this).setCurrent(current);
            return;
        }
        // First start: check per-element list fonts and add the default feeds
        if ((settings.startFlags & 1) == 0) {
            // Bit 1 of startFlags marks first start as done. It is persisted by the saveSettings2 call
            // below, so the default feeds are added only once.
            settings.startFlags = settings.startFlags | 1;
            try {
                List tempList = new List("", 3);
                display.setCurrent(tempList);
                tempList.setFont(tempList.append("", null), boldFont);
                tempList.append("", null);
            } catch (IndexOutOfBoundsException ioobe) {
                // Bit 1 of deviceFlags records that the list did not take the second append after
                // setFont.
                settings.deviceFlags |= 1;
            }
                        
            // Id -1 marks each entry as new, so saveBookmark adds a record rather than overwriting
            // one.
            saveBookmark(new IconEntry("BBC", "http://feeds.bbci.co.uk/news/rss.xml", null, true, -1));
            saveBookmark(new IconEntry("CNN", "http://rss.cnn.com/rss/edition.rss", null, true, -1));
            saveBookmark(new IconEntry("Mashable!", "http://feeds.mashable.com/Mashable?format=xml", null, true, -1));
            saveBookmark(new IconEntry("reddit", "http://reddit.com/.rss", null, true, -1));
            saveBookmark(new IconEntry("Digg", "http://digg.com/rss/topstories.xml", null, true, -1));
            saveBookmark(new IconEntry("The Onion", "http://feeds.theonion.com/theonion/daily", null, true, -1));
            saveBookmark(new IconEntry("Wired", "http://feeds.wired.com/wired/index", null, true, -1));
            saveBookmark(new IconEntry("WWF", "feeds.panda.org/wwf/news?format=xml", null, true, -1));

            saveSettings2();
        }
        // A lock form is built only when a password is set and none exists yet. An existing
        // lockForm is cleared here instead.
        if (settings.password == null || settings.password.length() == 0 || lockForm != null) {
            lockForm = null;
        } else {
            lockForm = createForm("Pico Locked");
            lockForm.append(createTextField("Password to lock application: ", null, 32, TextField.PASSWORD));
            lockForm.addCommand(okCommand2);
            lockForm.addCommand(exitCommand);
            lockForm.setCommandListener(this);
        }

        if (settings.picolStored) {
            openPicolPage();
        } else {
            startLoader((byte) 31, true, true, (byte) 0, false, "Initializing...");
            // The worker was already configured in startLoader with the folder value from before
            // this call.
            writeRequestUrl("<Pico>");
            FetchWorker loaderThread = worker;
            loaderThread.start();
        }
    }

    public void pauseApp() {
        // Read back by startApp so the user returns to the same screen.
        previousDisplayable = Display.getDisplay(this).getCurrent();
    }

    /**
     * Settings and the monthly counters are saved on every exit path that reaches destroyApp.
     */
    public void destroyApp(boolean unconditional) {
        saveSettings2();
    }

    /**
     * The list object is reused between calls and only its entries are rebuilt. Which add command
     * is shown depends on whether accounts or other items are listed, and import appears only for
     * contacts when a mailer exists.
     */
    private void showItemList() {
        if (accountList3 == null) {
            accountList3 = new List(currentTitle, 3);
        } else {
            accountList3.deleteAll();
        }
        for (int i = 0; i < currentItems.size(); ++i) {
            ParsedAddress item = (ParsedAddress) currentItems.elementAt(i);
            accountList3.append(item.format(), null);
        }
        accountList3.addCommand(backCommand2);
        accountList3.addCommand(refreshCommand2);
        if (currentItems == accounts2) {
            activeCommand = cmdAddAccount;
        } else {
            activeCommand = addCommand;
            accountList3.addCommand(cmdCall);
            if (connection != null || emailSender != null) {
                accountList3.addCommand(smsCommand);
            }
            accountList3.addCommand(shareCommand);
        }
        accountList3.addCommand(activeCommand);
        accountList3.addCommand(deleteCommand2);
        if (mailer != null && currentItems == contacts) {
            accountList3.addCommand(importCommand);
        }
        accountList3.setCommandListener(this);
    }

    /**
     * loaderStarted starts as true, so resume() is called only after something has set it to
     * false. begin() runs on every call.
     */
    private void startLoader(byte loaderArg1, boolean clearOnStart, boolean cachedLoad, byte loaderArg2, boolean manualRefresh, String startupMessage) {
        loaderFlagA = cachedLoad;
        loaderByte = loaderArg2;
        cacheFlag = manualRefresh;
        worker = new FetchWorker();
        worker.configure(display, this, loaderArg1, clearOnStart, cachedLoad, loaderArg2, manualRefresh, currentFolder, busy3, startupMessage);
        if (!loaderStarted) {
            loaderStarted = true;
            worker.resume();
        }
        worker.begin();
    }

    private void sendStatus(String message) {
        worker.send(message);
    }

    private void setLoaderFlag(boolean value) {
        worker.sendFlag(value);
    }

    private void sendStatusOrEmpty(String message) {
        if (message == null || message.length() == 0) {
            sendStatus("");
        } else {
            sendStatus(message);
        }
    }

    private void sendByte(byte value) {
        worker.sendByte(value);
    }

    private void sendInt(int value) {
        worker.sendInt(value);
    }

    /**
     * Reads come from inputStream when it is set, otherwise from the worker. An IOException (end of
     * data) passes on unchanged; other failures come back out unchecked.
     */
    private String readString() throws IOException {
        try {
            if (inputStream != null) {
                return inputStream.readUTF();
            }
            return worker.readString();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private int readInt() throws IOException {
        try {
            if (inputStream != null) {
                return inputStream.readInt();
            }
            return worker.readInt();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private byte[] readBytes(int length) throws IOException {
        try {
            if (inputStream != null) {
                byte[] data = new byte[length];
                inputStream.readFully(data, 0, data.length);
                return data;
            }
            return worker.readBytes(length);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private boolean readBoolean() throws IOException {
        try {
            if (inputStream != null) {
                return inputStream.readBoolean();
            }
            return worker.readBoolean();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Throws an IOException or Error on as it is; returns any other Throwable as an unchecked
     * exception for the reader to throw.
     */
    private static RuntimeException rethrow(Throwable error) throws IOException {
        if (error instanceof IOException) {
            throw (IOException) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error instanceof RuntimeException) {
            return (RuntimeException) error;
        }
        return new RuntimeException(error.toString());
    }

    /**
     * Unlike the other readers, this one lets IOException propagate unchanged.
     */
    private byte readByte() throws IOException {
        if (inputStream != null) {
            return inputStream.readByte();
        }
        return worker.readByte();
    }

    private void startLoaderThread() {
        worker.start();
    }

    /**
     * Choices 2 and 3 share the extra choice group and folder field. They are appended only on a
     * switch from another choice into 2 or 3, so moving between 2 and 3 does not add them twice.
     */
    private void updateFeedFormChoice() {
        int selected = accountChoice.getSelectedIndex();
        EmailAccount account = (EmailAccount) accountSettings;
        if (selected == 2 || selected == 3) {
            if (previousChoiceIndex != 2 && previousChoiceIndex != 3) {
                choiceGroupAlt.setSelectedIndex(account.folderView, true);
                choiceIndex = editForm.append(choiceGroupAlt);
                editForm.append(imapStartFolderField);
            }
        } else if (choiceIndex != -1) {
            // The choice group is removed first. The folder field was appended right after it, so
            // it is then the last item.
            editForm.delete(choiceIndex);
            choiceIndex = -1;
            editForm.delete(editForm.size() - 1);
        }
        previousChoiceIndex = selected;
    }

    /**
     * Records go to the store named by activeTitle. Id -1 means a new record, and the id returned
     * by addRecord is stored back so later saves overwrite it.
     */
    private void saveItem(ParsedAddress target) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        boolean ok = true;
        try {
            // Null title and url are stored as empty strings, because writeUTF cannot write null.
            if (target.title == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(target.title);
            }
            if (target.url == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(target.url);
            }
            if (currentItems == accounts2) {
                EmailAccount account = (EmailAccount) target;
                dos.writeByte(account.incomingProtocol);
                dos.writeUTF(account.incomingHost);
                dos.writeInt(account.incomingPort);
                dos.writeUTF(account.password);
                dos.writeByte(account.outgoingProtocol);
                dos.writeUTF(account.outgoingHost);
                dos.writeInt(account.outgoingPort);
                // Only when a new account is saved without the detail form: outgoingUser is copied
                // from url, and outgoingPassword from password just below.
                if (lastCommand == cmdAddAccount && detailForm == null) {
                    account.outgoingUser = new String(((ParsedAddress) account).url);
                }
                dos.writeUTF(account.outgoingUser);
                if (lastCommand == cmdAddAccount && detailForm == null) {
                    account.outgoingPassword = new String(account.password);
                }
                dos.writeUTF(account.outgoingPassword);
                dos.writeUTF(account.signature);
                dos.writeByte(account.sendFormat);
                dos.writeByte(account.bccSelf);
                dos.writeUTF(account.imapStartFolder);
                dos.writeByte(account.folderView);
                dos.writeByte(account.spamFilter);
                dos.writeInt(account.messagesPerDisplay);
                dos.writeInt(account.headerFlags);
                dos.writeInt(account.previewLength);
                // Values that loadItems reads and discards. They keep the trailing fields at the
                // offsets loadItems expects.
                dos.writeBoolean(true);
                dos.writeByte(0);
                dos.writeUTF(account.incomingUser);
                dos.writeUTF(account.sendEncoding);
            } else {
                if (target.extra == null) {
                    dos.writeUTF("");
                } else {
                    dos.writeUTF(target.extra);
                }
                dos.writeInt(target.kind);
                dos.writeLong(target.timestamp);
            }
        } catch (IOException e) {
            ok = false;
        }
        if (ok) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(activeTitle, true);
                byte[] data = baos.toByteArray();
                if (target.id != -1) {
                    store.setRecord(target.id, data, 0, data.length);
                } else {
                    target.id = store.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                closeQuietly(null, store);
            }
        }
    }
}
