package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.storage.CookieStore;
import com.weldatec.files.AttachmentLoader;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.transport.HttpTransport;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TimeZone;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStoreNotFoundException;
import java.util.Calendar;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStoreFullException;

public class Pico extends MIDlet implements PicoListener, Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {




    /**
     * True while the bookmark form belongs to a new bookmark that still needs a destination
     * folder.
     */
    private boolean newBookmarkPending = false;

    /**
     * Bookmark stack parked by openPicker in mode 1 while a destination is picked. It is null when
     * the picker was opened in any other mode.
     */
    private Vector parkedBookmarkViews;
    /**
     * bookmarksReturnScreen, parked together with parkedBookmarkViews and restored when the picker stack is left.
     */
    private Displayable parkedReturnScreen;
    /**
     * Stack of BookmarkStore views. The last element is the one on screen and the one every
     * bookmark handler acts on.
     */
    private Vector bookmarkViews;

    private Form bookmarkForm;

    private Form folderForm;

    private Displayable bookmarkReturnDisplayable;

    private Displayable bookmarksReturnScreen;
    /**
     * The bookmark being edited or deleted, or null for a new one. Delete and both save paths read
     * it after the form or confirm screen has closed.
     */
    private Bookmark editedBookmark;


    public static long smsSinceReset = 0;
    public static long smsThisMonth = 0;

    public static long mmsSinceReset = 0;
    public static long mmsThisMonth = 0;


    private int webIndex, emailIndex;
    private int rssIndex;
    private int smsIndex, idxPhone;

    private int filesIndex, contactsIndex;

    private int settingsIndex;

    private int tellAFriendIndex, helpIndex, statisticsIndex;

    private int usersGuideIndex, aboutPageIndex;

    private int supportIndex, privacyIndex;
    private int idxReceive, idxSend;
    private int idxAccounts, idxSearch;
    private int idxDrafts, idxSavedMsgs, bookmarksItem;
    private int enterUrlItem, historyItem, savedPagesItem;

    private int latestArticlesItem, myFeedsItem;

    private int feedAddItem, contactCount;
    private int messageCount;
    private byte pendingAction;

    private int tempIndex;
    private int headerCount, cookieCount, fieldIndex, headerIndex;

    private int feedIndex;
    private int maxItems;
    private int imageIndex;
    private int linkIndex;
    private int fieldIndex2;
    private int optionIndex;

    static Display display;

    private List rssSettingsList;

    private List attachmentList;
    private List attachmentListBackup;
    private List languageList;

    private List addFeedList;
    private List cookieDomainList;
    private List cookieNameList;
    private Form cookieDetailForm;
    private int cookieAction;
    private List authRealmList;
    private Form authDetailForm;
    private int authDetailIndex;
    private MediaPlayerForm mediaCapture;
    private String captureUrl;
    private String promptId;
    private Form promptForm;
    private Form searchForm;
    private Form detailsForm;

    private Form statisticsForm;
    private Displayable fallbackDisplayable;
    private Form urlForm = null;

    private Vector history;
    private List mainList;
    private List emailMenuList;
    private List webMenuList;
    private List rssMenuList;
    private List helpMenuList;
    private List itemList = null;
    private List accountChooserList;
    private List searchAccountList;
    private List alphabetList;
    private List selectionResultScreen;

    private boolean singleChoice, requirePhone;
    private boolean requireEmail;
    private String baseUrl;
    private int pageCount;
    private int composeMode;
    private int selectedAccountIndex;
    private Vector selectedRecipients;
    private List fromList;

    private boolean optionsPending;
    private List ccList;
    private Vector ccItems;
    private List bccList;

    private Vector bccItems;
    private List toList;
    private Vector toItems;
    private Displayable composeTarget;
    private TextBox bodyBox;
    private Form subjectForm;
    private Form imageForm;
    private Displayable sharedImageReturnScreen;
    private Form previewForm;
    private Displayable composeScreen;
    private List previousList;
    private String attachmentName;
    private byte[] sharedImageData;
    private Displayable backScreen;
    private Displayable nextScreen;

    private  Displayable previousDisplayable = null;
    private Vector accounts = new Vector();
    private Vector contacts = new Vector();
    private Form advancedForm = null;
    private Form incomingSettingsForm = null;
    private Form outgoingSettingsForm = null;
    private Form feedPreviewForm = null;
    private Form itemForm = null;
    private List settingsList;
    private Form imageSettingsForm = null;
    private Form browserSettingsForm = null;
    private Form generalSettingsForm = null;
    private Form lockForm = null;
    private Form headlineSettingsForm = null;
    private Form smsSettingsForm = null;
    private Form savedPagesSettingsForm = null;
    private Form touchscreenSettingsForm = null;
    private Form feedUrlForm = null;
    private Form feedSearchForm = null;
    private List feedResultList = null;
    private Vector rssUrls = null;
    private byte[] feedIcon = null;
    private Form editFeedForm = null;
    private Form emailConfigForm = null;
    private Form alertForm;
    private byte alertType;
    private Displayable alertScreen;
    private Form confirmForm;
    private byte screenState;
    private Displayable settingsScreen;

    public static int nextSectionId = 0;


    private static boolean deleteConfirmPending = false;
    private static boolean multipleSelected = false;
    private static int draftRecordId;

    private static Vector cachedItems;
    private static List draftList;
    private static Command cachedCommand;
    private Form phoneForm;
    private Displayable phoneSmsReturnScreen;

    private static Form sharedForm;
    private Form smsForm;
    private String smsAttachmentName;
    private Form deliveryForm;
    public static TextBox smsTextBox = null;

    public static boolean removeAttachmentShown = false;
    public static boolean flagI;
    public static byte[] smsImageData = null;

    private byte pendingAttachmentAction;

    private Vector savedPages = new Vector();
    private Vector savedMessages = new Vector();


    private Vector savedItems;
    private List savedList;

    private DataInputStream inputStream = null;
    private Form findForm;
    private String lastSearchText = null;
    private List formUrlList, formElementList;
    private Form formElementForm;
    private int formDataDeleteMode = -1;
    private Form linkSetsForm;
    private ChoiceGroup linkGroupChoice;
    private Command pendingCommand = null;
    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private List popularContactList, recentContactList;
    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
    private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);

    private CommandBinding selectedLink;
    private List imageOpsList;

    private int saveIndex, fullsizeIndex;
    private int zoomIndex;
    private int ocrIndex;
    private int sharePageUrlIndex;
    private int shareLinkIndex;
    private int shareImageIndex;
    private int shareImageUrlIndex;
    private int shareByEmailIndex;
    private int shareBySmsIndex;
    private int shareByTwitterIndex;
    private byte[] shareImageData;
    private String shareImageUrl;
    private Displayable shareReturnScreen;
    private Item shareSourceItem;
    private List shareWhatList, shareUsingList;
    private String sharedText;

    private Form twitterForm;
    private Displayable twitterNextScreen;
    private Displayable twitterBackScreen;
    private TextBox tweetBox;
    private static Command sharedImageCommand = new Command("Shared image", Command.SCREEN, 2);
    static final Command shareCommand  = new Command("Share", Command.SCREEN, 100);


    private List activeFeedsList;
    private Hashtable readArticleUrls;
    private Image readArticleIcon;
    private Image unreadArticleIcon, iconRssRead, iconRssUnread, loadMoreIcon;
    private String articleTitle;
    protected static Form iconLoadingForm = null;
    private static Command shortcutsCommand =  new Command("Shortcuts", Command.SCREEN, 99);
    private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);
    static {
        new Command("Paste", Command.SCREEN, 1);
    }
    private static Command viewFeedCommand = new Command("View", Command.SCREEN, 1);
    private static Command cmdDeliveryOptions = new Command("Options", Command.SCREEN, 4);
    private static Command importCommand = new Command("Import", Command.SCREEN, 99);

    private static Command findCommand = new Command("Find", Command.SCREEN, 101);
    private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
    private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
    private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);
    private static Command enterUrlCommand = new Command("Enter URL", Command.SCREEN, 99);
    private static Command saveEmailCommand =  new Command("Save msg", Command.SCREEN, 99);
    private static Command saveWebCommand = new Command("Save page", Command.SCREEN, 99);
    private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
    private static Command reloadCommand = new Command("Reload", Command.SCREEN, 99);
    private static Command topCommand = new Command("Top", Command.SCREEN, 5);
    private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 6);
    private static Command ccCommand = new Command("Cc", Command.SCREEN, 2);
    private static Command fromCommand = new Command("From", Command.SCREEN, 2);
    private static Command bccCommand = new Command("Bcc", Command.SCREEN, 2);
     private static Command toCommand = new Command("To", Command.SCREEN, 2);

    private static Command contactsCommand = new Command("Contacts", Command.SCREEN, 2);
    private static Command subjectCommand = new Command("Subject", Command.SCREEN, 2);
    private static Command smsCommand = new Command("SMS", Command.SCREEN, 9);
    private static Command msgBodyCommand = new Command("Msg body", Command.SCREEN, 2);
    private static Command attachmentsCommand = new Command("Attachments", Command.SCREEN, 2);
    private static Command cmdAttach = new Command("Attach file", Command.SCREEN, 2);
    private static Command deleteAttachmentCommand = new Command("Remove", Command.SCREEN, 2);
    private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
    private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 5);
    private static Command cmdSendMessage = new Command("Send", Command.SCREEN, 1);
    private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 3);

    private static Command searchCommand = new Command("Search", Command.SCREEN, 2);
    private static Command cmdDetails = new Command("Details", Command.SCREEN, 99);
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);
    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static Command goCommand = new Command("Go", Command.SCREEN, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private static Command saveExitCommand = new Command("Save & exit", Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    static final Command backCommand = new Command("Back", Command.BACK, 98);

    static final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command activeCommand;
    private static Command cmdAddAccount = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
    private static Command addItemCommand = new Command("Add", Command.SCREEN, 1);
    private static Command cmdCall = new Command("Phone", Command.SCREEN, 10);
    private static Command alphabetCommand = new Command("A-Z", Command.SCREEN, 14);
    private static Command newFeedCommand = new Command("Add feed", Command.SCREEN, 10);
    static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
    static final Command newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10);
    static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 10);
    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);
    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    /**
     * Labelled Save but distinct from saveCommand. Handlers compare commands by identity, so the label
     * never decides which branch runs.
     */
    static final Command saveToFolderCommand = new Command("Save", Command.SCREEN, 13);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    /**
     * Labelled Goto. It opens a bookmark's URL and is rewritten to Open for folders.
     */
    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);
    private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command pendingOperation;
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command previewCommand = new Command("Preview", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 2);
    private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
    private static String[] incomingProtocols =new String[]{"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};
    private static String[] outgoingProtocols = new String[]{"SMTP", "SMTP(Secure)"};
    private boolean loaderStarted = true;

    private FetchWorker worker = null;

    private Object editedItem;
    private String currentUrl;
    private boolean requestImages;
    private byte requestImageQuality;
    private boolean requestKeepCopy;
    private TextField incomingUserField;
    private TextField incomingHostField;
    private TextField incomingPortField;
    private TextField outgoingHostField;
    private TextField outgoingPortField;
    private ChoiceGroup incomingProtocolChoice, outgoingProtocolChoice, folderViewChoice;
    private int folderViewIndex, lastProtocolIndex;
    private TextField imapStartFolderField;
    private Vector currentItems;
    private String itemListTitle;
    private String itemStoreName;
    private Command lastCommand;
    public static Settings settings;
    private Vector fetchStack;

    private Image folderIcon;

    private EmailAccount currentAccount;

    public static String appName = null;
    public static String appVersion = null;
    public static String configuration = null;
    public static String appUrl = null;
    public static String encoding = null;
    public static String jarSize = null;
    public static String mimeType = null;
    public static String defaultAddress = null;
    private static int charWidth = 4;

    public static Font baseFont;
    private static Font boldFont;
    private static Font italicFont;
    private static Font boldItalicFont;

    private static Item anchorTarget = null;
    private static Item passwordItem = null;

    private int[] messageIndexMap;
    private boolean zoomRequested = false;
    private ImageViewer imageViewer = null;
    private String pendingAttachmentName;

    public static com.weldatec.importer.ConnectionHandler contactImporter = null;
    public static com.weldatec.files.AttachmentLoader attachmentPicker = null;
    public static com.weldatec.storage.CookieStore camera = null;
    public static com.weldatec.relay.ProxyRelay smsSender = null;
    public static com.weldatec.transport.HttpTransport mmsSender = null;
    private boolean importFromMenu;
    private static ItemStateListener itemListener;
    private RecordPage currentView = null;
    private List historyPeriodList;
    private Vector historyEntries;
    private List historyList;
    /**
     * Marks which of the four history periods appear as rows in historyPeriodList. The open handler maps
     * a selected row back through this array.
     */
    private boolean[] historyBuckets = new boolean[4];

    private Form historyDetailForm;

    private Displayable urlShortcutReturnScreen;
    private List urlShortcutList;
    private Vector feedRecords;
    private Form shortcutForm;
    private List shortcutList;
    private List feedList;

    private Vector headlineUrls;
    private List headlineList;
    private Vector feeds = new Vector();
    private String feedUrl;

    private boolean fetchInProgress = false;
    private Vector headlineIds;




    /**
     * The store is pushed before load runs, so during load and afterwards it is the top of
     * bookmarkViews that the handlers read.
     */
    private void pushView(String folderName, String listTitle, boolean pickingFolder, boolean cancelAllowed) {
        BookmarkStore store = new BookmarkStore(this, this, folderName, listTitle, pickingFolder, cancelAllowed);
        bookmarkViews.addElement(store);
        store.load(true, true);
    }


    /**
     * Mode 1 parks the current stack and its return screen, so leaving the picker can restore
     * them. Other modes drop both. Either way the picker starts a fresh stack that returns to the
     * screen current now.
     */
    private void openPicker(int mode, boolean cancelAllowed, String listTitle, boolean pickingFolder) {
        if (mode == 1){
            parkedBookmarkViews = bookmarkViews;
            parkedReturnScreen = bookmarksReturnScreen;
        } else{
            parkedBookmarkViews = null;
            parkedReturnScreen = null;
        }
        bookmarkViews = new Vector();
        bookmarksReturnScreen = display.getCurrent();
        pushView("Picob", listTitle, pickingFolder, cancelAllowed);
    }


    /**
     * isNew selects the Ok command, which leads to a destination picker instead of saving at once.
     * Only an existing folder gets the single-field folder form.
     */
    private void showBookmarkForm(boolean isNew, Bookmark bookmark) {
        editedBookmark = bookmark;
        newBookmarkPending = isNew;
        bookmarkReturnDisplayable = display.getCurrent();
        String titleText;
        if ((bookmark != null) && (!isNew)) {
            titleText = "Edit Bookmark";
        } else{
            titleText = "New Bookmark";
        }

        bookmarkForm = createForm(titleText);
        String nameValue;
        if (bookmark != null && bookmark.name != null && bookmark.name.length() != 0) {
            nameValue = bookmark.name;
        } else {
            nameValue = null;
        }

        boolean isFolder = false;
        if ((!isNew) && (bookmark != null) && bookmark.separateStore) {
            isFolder = true;
        }

        String label = isFolder ? "Folder name: " : "Title: ";
        // The title is capped at 80 characters (0x50).
        bookmarkForm.append(createTextField(label, nameValue, 0x50, TextField.ANY));
        // A folder form has only the name field. handleBookmarkFormCommand tells a folder from a
        // bookmark by this field count.
        if (!isFolder) {

            String url;
            if (bookmark == null) {
                url = null;
            } else {
                url = bookmark.url;
            }
            // The URL is capped at 1024 characters (0x400).
            bookmarkForm.append(createTextField("URL: ", url, 0x400, TextField.ANY));
             bookmarkForm.addCommand(shortcutsCommand);
        }

        bookmarkForm.addCommand(cancelCommand);
        // Ok and Save are separate Command objects. Ok opens the picker, while Save stores the
        // entry directly.
        if (newBookmarkPending) {
            bookmarkForm.addCommand(okCommand);
        } else {
            bookmarkForm.addCommand(saveCommand);
        }

        bookmarkForm.setCommandListener(this);
        display.setCurrent(bookmarkForm);
    }



    /**
     * Handles the bookmark form. A new bookmark headed for a chosen folder is not saved here. It
     * is saved by the saveToFolderCommand branch of handleBookmarkListCommand once a folder is picked, and that
     * branch reads this same form.
     */
    private void handleBookmarkFormCommand(Command cmd) {

         if (cmd == shortcutsCommand) {
            showUrlShortcuts();
            return;
        }

        if (cmd == cancelCommand) {
            display.setCurrent(bookmarkReturnDisplayable);
        } else if (cmd == okCommand || cmd == saveCommand) {
            if (newBookmarkPending) {
                // Parks the current bookmark stack. The form stays in bookmarkForm for the save
                // that follows the pick.
                openPicker(1, true, "Select destination", true);
            } else {
                String titleText = ((TextField) bookmarkForm.get(0)).getString();
                String bookmarkUrl = null;
                boolean isFolder  = false;

                // Two fields means a bookmark with a URL, and one field means a folder. Only the
                // URL is trimmed; the title is kept as typed.
                if (bookmarkForm.size() > 1) {
                    bookmarkUrl = ((TextField) bookmarkForm.get(1)).getString();
                if(bookmarkUrl!= null){
                    bookmarkUrl = bookmarkUrl.trim();
                }


                } else {
                    isFolder = true;
                }

                int entryId;
                String entryName;
                byte entryType;
                // With no bookmark being edited, id -1 and type 5 create a new entry.
                if (editedBookmark == null) {
                    entryId = -1;
                    entryName = null;
                    entryType = 5;
                } else {
                    entryId = editedBookmark.recordId;
                    entryName = editedBookmark.name;
                    entryType = editedBookmark.kind;
                }

                BookmarkStore bookmarkStore = (BookmarkStore) bookmarkViews.lastElement();
                bookmarkStore.saveEntry(entryId, null, titleText, bookmarkUrl, isFolder, entryName, entryType);
                // When returning to the top store's own list, reload it and return without
                // switching screens here.
                if (bookmarkReturnDisplayable == bookmarkStore.list) {
                    bookmarkStore.load(true, true);
                    return;
                }

                display.setCurrent(bookmarkReturnDisplayable);
            }
        }
        return;
    }



    private void showTopView() {
        BookmarkStore bookmarkStore = (BookmarkStore) bookmarkViews.lastElement();
        display.setCurrent(bookmarkStore.list);
    }

    /** The stack of open bookmark views, for BookmarkStore. */
    static Vector getBookmarkViews(Pico pico) {
        return pico.bookmarkViews;
    }

    /** The folder icon, for BookmarkStore. */
    static Image getFolderIcon(Pico pico) {
        return pico.folderIcon;
    }





    private void handleBookmarkListCommand(Command cmd) {
        BookmarkStore bookmarkStore = (BookmarkStore) bookmarkViews.lastElement();
        Bookmark bookmark =  null;

        // Back pops one view. Only when the stack is empty does it restore a stack parked by
        // openPicker and return to the screen from before the picker. If nothing was parked,
        // bookmarkViews stays an empty Vector.
        if (cmd == backCommand) {
            bookmarkViews.removeElement(bookmarkStore);
            if (bookmarkViews.size() > 0) {
                showTopView();
                return;
            }

            if (parkedBookmarkViews != null) {
                bookmarkViews = parkedBookmarkViews;
            }

            display.setCurrent(bookmarksReturnScreen);
            bookmarksReturnScreen = parkedReturnScreen;
            return;
        }

        // entries must stay parallel to the list rows. An index of -1 means no selection and
        // leaves bookmark null.
        int selectedIndex = bookmarkStore.list.getSelectedIndex();
        if (selectedIndex != -1) {
            bookmark = (Bookmark) bookmarkStore.entries.elementAt(selectedIndex);
        }

        // With touchscreen off, SELECT acts at once. A folder opens, and a bookmark goes to its
        // URL unless the view shows favorites. In the favorites case SELECT is left unchanged and
        // matches none of the branches below.
        if(cmd == List.SELECT_COMMAND && settings.touchscreen==false && bookmark!= null){
            if(bookmark.separateStore)
                cmd = openCommand;
            else if(bookmarkStore.pickingDestination == false)
                cmd = gotoCommand;
        }



        // Make Goto and Open fit the entry. Goto on a folder opens it. Open on a bookmark goes to
        // its URL unless favorites are shown.
        if(bookmark!= null){
            if(bookmark.separateStore && cmd == gotoCommand)
                cmd = openCommand;
            else if(bookmark.separateStore == false && cmd == openCommand && !bookmarkStore.pickingDestination)
                cmd = gotoCommand;
        }



        if (cmd == shareCommand) {
            if (bookmark == null || bookmark.url == null || bookmark.url.length() == 0) {

                if(bookmark != null && bookmark.separateStore)
                    showAlert((byte) 121, (byte) 3, "Cannot share a folder");
                else
                    showAlert((byte) 121, (byte) 3, "URL is empty");
            } else {
                shareWhatList = null;
                headlineList = null;
                editedBookmark = bookmark;
                stopWorker();
                showShareOptions();

            }

        } else if (cmd == gotoCommand) {

            if (bookmark == null || bookmark.url == null || bookmark.url.length() == 0) {
                 showAlert((byte) 121, (byte) 3, "URL is empty");
            } else {
                // Opens the URL using the entry's type and the current image, script and cookie
                // settings.
                startPageRequest(bookmark.kind, bookmark.url, settings.loadImages, settings.imageQuality, settings.savePages);

            }

        } else if (cmd == newFolderCommand) {
            folderForm = createForm("New folder");
            // Folder names are capped at 32 characters (0x20).
            folderForm.append(createTextField("Name", null, 0x20, TextField.ANY));
            folderForm.addCommand(cancelCommand);
            folderForm.addCommand(saveCommand);
            folderForm.setCommandListener(this);
            display.setCurrent(folderForm);

        } else if (cmd == openCommand) {
            if (bookmark != null && bookmark.separateStore) {
                // The child view is named by the folder title and inherits pickingDestination and
                // cancellable from the current view.
                pushView(bookmark.name, null, bookmarkStore.pickingDestination, bookmarkStore.cancellable);
            }else{
                showAlert((byte) -84, (byte) 3, "Select a folder to open");
            }

        } else if (cmd == newBookmarkCommand) {
            showBookmarkForm(false, null);

        } else {
            // saveToFolderCommand is labelled Save. It follows the destination pick started from the
            // new-bookmark form. It saves fields 0 and 1 of bookmarkForm as a new entry (-1) into
            // the top store, which is the picked folder. It then restores the stack and return
            // screen parked by openPicker. bookmarkForm must still be the two-field bookmark form
            // at this point.
            if (cmd == saveToFolderCommand) {
                byte entryType;
                if (editedBookmark != null) {
                    entryType = editedBookmark.kind;
                } else {
                    entryType = 5;
                }

                bookmarkStore.saveEntry(-1, null, ((TextField) bookmarkForm.get(0)).getString(), ((TextField) bookmarkForm.get(1)).getString(), false, null, entryType);
                if (parkedBookmarkViews != null) {
                    bookmarkViews = parkedBookmarkViews;
                    bookmarksReturnScreen = parkedReturnScreen;
                }

                display.setCurrent(bookmarkReturnDisplayable);
                return;
            }

            if (cmd == deleteCommand) {
                 if (bookmark == null) {
                    display.setCurrent(bookmarkStore.list);
                    return;
                }

                 // deleteSelectedBookmark and the confirm dialog both act on editedBookmark, so it
                 // must be set first.
                 editedBookmark = bookmark;

                // With confirmation off, delete at once.
                if (settings.confirmDelete == false) {
                    deleteSelectedBookmark();
                    return;
                }

                String label;

                label = bookmark.name;
                // An untitled bookmark is named by its URL in the prompt.
                if (label == null || label.length() == 0) {
                        label = bookmark.url;
                }

                if (bookmark.separateStore == false) {
                    confirm((byte) 4, fillPlaceholder("Are you sure you want to delete the bookmark: '%1'?", label));
                } else {
                    confirm((byte) 4, fillPlaceholder("Are you sure you want to delete the folder '%1' and all the bookmarks and subfolders it contains?", label));
                }

            } else {
                if (cmd == editCommand) {
                    if (bookmark == null) {
                        display.setCurrent(bookmarkStore.list);
                         return;
                    }

                    showBookmarkForm(false, bookmark);

                } else if (cmd == cancelCommand) {
                    if (parkedBookmarkViews != null) {
                        bookmarkViews = parkedBookmarkViews;
                    }
                    display.setCurrent(bookmarksReturnScreen);
                    bookmarksReturnScreen = parkedReturnScreen;
                }
            }
        }
    }



    /**
     * Deletes editedBookmark from the top store and reloads that view. Callers must set
     * editedBookmark first.
     */
    private void deleteSelectedBookmark() {
        BookmarkStore bookmarkStore = (BookmarkStore) bookmarkViews.lastElement();
        bookmarkStore.deleteEntry(editedBookmark);
        bookmarkStore.load(true, true);
    }



    private void handleHistoryPeriodCommand(Command cmd) {


        if (cmd == cancelCommand) {
            display.setCurrent(webMenuList);

        } else if (cmd == deleteAllCommand) {

            // Clearing all history asks first (confirm code 25) only when confirmDelete is on.
            if(settings.confirmDelete){
                confirm((byte)25, "Are you sure you want to delete all your saved history?");
            }else{
                clearHistory();
            }

        } else if (cmd == openCommand || (cmd == List.SELECT_COMMAND && settings.touchscreen == false)) {

            // Rows of historyPeriodList are the shown history periods, not individual entries.
            int selectedIndex = historyPeriodList.getSelectedIndex();
            int bucket;
            // map the selected row to its history period, skipping periods that are not shown
            for (bucket = 0; (bucket < 4) && (!(historyBuckets[bucket] && --selectedIndex < 0)); bucket++) {
                // do nothing
            }

            // Periods overlap rather than split the history. Period 0 keeps entries aged 0 days, 1
            // keeps up to 7, 2 up to 30, and 3 keeps only entries older than 30. An entry from
            // today also appears under the 7 and 30 day periods.
            boolean recent = true;
            int days = 0;
            if (bucket == 3) {
                recent = false;
                days = 30;
            } else if (bucket == 0) {
                days = 0;
            } else if (bucket == 1) {
                days = 7;
            } else if (bucket == 2) {
                days = 30;
            }

            historyList = new List("History", List.IMPLICIT);
            historyEntries = new Vector();
            RecordStore historyStore = null;
            RecordEnumeration enumeration = null;

            try {
                // createIfNecessary is false, so when no history store exists the open throws. The
                // list is then shown empty with only Back. A failure partway through keeps the
                // rows already read.
                historyStore = RecordStore.openRecordStore("Picoh", false);
                // No filter is applied; order comes from HistoryEntry as the RecordComparator.
                // keepUpdated false makes the enumeration a fixed snapshot of the records.
                enumeration = historyStore.enumerateRecords(null, new HistoryEntry(), false);
                Date currentDate = new Date();
                int recordId;
                byte[] recordData;
                ByteArrayInputStream byteStream;
                DataInputStream dataStream;
                Date entryDate;
                String entryName;
                String urlValue;
                byte recordType = 5;
                boolean isMatch = false;


                while (enumeration.hasNextElement()) {
                     recordId = enumeration.nextRecordId();
                     recordData = historyStore.getRecord(recordId);
                     byteStream = new ByteArrayInputStream(recordData);
                     dataStream = new DataInputStream(byteStream);

                     // Record layout is the visit time as a millisecond long, then the title and
                     // URL as UTF strings, then an optional type byte.
                     entryDate = new Date(dataStream.readLong());
                     entryName = dataStream.readUTF();
                     urlValue = dataStream.readUTF();

                     // The type byte is optional. A record that ends after the URL is still
                     // listed, as a web page (type 5).
                     recordType = 5;
                     try{
                        recordType = dataStream.readByte();
                    }catch(Exception e){}

                     // This is whole days since the visit, truncated. For example, 36 hours is
                     // 129600000 / 86400000 = 1, so that entry falls outside the today period. A
                     // visit time later than now gives a negative age and counts in every recent
                     // period.
                     int ageDays = (int) ((currentDate.getTime() - entryDate.getTime()) / 86400000L);

                     if (recent) {
                            if (ageDays <= days) {
                                isMatch = true;
                            } else {
                                isMatch = false;
                            }
                        } else {
                            if (ageDays > days) {
                                isMatch = true;
                            } else {
                                isMatch = false;
                            }
                        }

                        if (isMatch) {
                            String displayTitle = entryName;
                            if (displayTitle == null || displayTitle.length() == 0) {
                                displayTitle = urlValue;
                            }
                            if ((displayTitle != null) && (displayTitle.length() != 0)) {
                                HistoryEntry entry = new HistoryEntry(entryDate, entryName, urlValue, recordId, recordType);
                                // Rows of historyList and elements of historyEntries are appended
                                // together, so row i always maps to element i. An entry with
                                // neither a title nor a URL is added to neither.
                                historyList.append(displayTitle, (Image)null);
                                historyEntries.addElement(entry);
                            }
                        }
                }
            } catch (Exception e) {

            } finally {
                // Runs on every path, including when the open failed and both values are still
                // null.
                closeQuietly(enumeration, historyStore);
            }

            historyList.addCommand(backCommand);
            // Goto, Delete, Delete all and Details are offered only when there is at least one
            // row. An empty list gets only Back.
            if(historyList.size()>0){
                historyList.addCommand(gotoCommand);
                historyList.addCommand(deleteCommand);
                historyList.addCommand(deleteAllCommand);
                historyList.addCommand(cmdDetails);

            }
            historyList.setCommandListener(this);
            display.setCurrent(historyList);
        }
    }
  private int extraMenuIndex;
  private Object editedShortcut;
  public static String platform;
  public static String profiles;
  public static String locale;
  // the system property video.snapshot.encodings
  public static String snapshotEncodings;
  public static String timeZoneId;
  // attachmentPicker and contactImporter again, under the names the shared 2.3 tasks read (SnapshotTask,
  // StateRefreshTask, ContactImportTask); set together with them below.
  static AttachmentLoader attachmentLoader;
  static ConnectionHandler contactService;
  private static ItemStateListener itemStateListener;
  private Vector typingShortcuts;

  private void handleHistoryListCommand(Command command) {
    if (command != backCommand) {
        int selectedIndex = historyList.getSelectedIndex();
        HistoryEntry entry = null;
        if (selectedIndex >= 0 && historyEntries.size() > selectedIndex) {
            entry = (HistoryEntry) historyEntries.elementAt(selectedIndex);
        }
        // The list's select key opens the entry unless the settings turn it off.
        if ((command == gotoCommand || command == List.SELECT_COMMAND && !settings.touchscreen) && entry != null) {
            resetSession();
            startPageRequest(entry.type, entry.url, settings.loadImages, settings.imageQuality, settings.savePages);
            return;
        }
        if (command == cmdDetails && entry != null) {
            historyDetailForm = createForm("Details");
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
            historyDetailForm.append(buffer.toString());
            historyDetailForm.addCommand(backCommand);
            historyDetailForm.addCommand(gotoCommand);
            historyDetailForm.setCommandListener(this);
            display.setCurrent(historyDetailForm);
            return;
        }
        if (command == deleteCommand && entry != null) {
            if (settings.confirmDelete) {
                // With confirmation on, nothing is deleted at this point. The question is shown
                // with code 26.
                confirm((byte) 26, "Are you sure you want to delete this history entry?");
                return;
            }
            removeHistoryEntry(entry, selectedIndex, true);
            return;
        }
        if (command != deleteAllCommand) {
            return;
        }
        // Each removal is expected to drop the first entry of historyEntries, so index 0 is read
        // every pass. The count is taken from the list before any removal.
        int size = historyList.size();
        for (int i = 0; i < size; i++) {
            deleteHistoryEntry(((HistoryEntry) historyEntries.elementAt(0)).recordNumber, 0);
        }
    }
    // Back and Clear all both end here. Other commands that found no entry stay on the current
    // screen.
    display.setCurrent(historyPeriodList);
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
            // Runs the copy from the older store synchronously on this thread. bookmarkViews holds
            // the task only while it runs.
            BookmarkStore oldBookmarkStore = new BookmarkStore(this, this, "Picob", "x", false, false);
            bookmarkViews = new Vector();
            bookmarkViews.addElement(oldBookmarkStore);
            oldBookmarkStore.addDefaults();
            oldBookmarkStore.removeDefaults();
            bookmarkViews = null;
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
    urlShortcutReturnScreen = display.getCurrent();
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

  private void handleUrlShortcutCommand(Command command) {
    if (command != backCommand) {
        if (command != selectCommand && (command != List.SELECT_COMMAND || settings.touchscreen)) {
            return;
        }
        int fieldIndex;
        Form form;
        // Shortcuts go into field 0 of the URL form while Web › Enter URL is selected, and
        // otherwise into field 1 of the message form. Those items must be TextFields.
        if (mainList.getSelectedIndex() == webIndex && webMenuList.getSelectedIndex() == enterUrlItem) {
            fieldIndex = 0;
            form = urlForm;
        }
        else {
            fieldIndex = 1;
            form = bookmarkForm;
        }
        TextField field = (TextField) form.get(fieldIndex);
        int selectedIndex = urlShortcutList.getSelectedIndex();
        if (selectedIndex >= 0) {
            // The text is always added at the end of the field, not at the cursor.
            field.setString(new StringBuffer().append(field.getString())
                    .append(urlShortcutList.getString(selectedIndex)).toString());
        }
    }
    display.setCurrent(urlShortcutReturnScreen);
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
    shortcutList = new List("Typing Shortcuts", List.IMPLICIT);
    int size = typingShortcuts.size();
    for (int i = 0; i < size; i++) {
        Shortcut shortcut = (Shortcut) typingShortcuts.elementAt(i);
        shortcutList.append(shortcut.shortcut, null);
    }
    shortcutList.addCommand(backCommand);
    shortcutList.addCommand(cmdNewShortcut);
    // Edit and Delete read the selected index, so they are offered only when the list has an item.
    if (shortcutList.size() > 0) {
        shortcutList.addCommand(editCommand);
        shortcutList.addCommand(deleteCommand);
    }
    shortcutList.setCommandListener(this);
    display.setCurrent(shortcutList);
  }

  private void showShortcutForm(String title, String shortcut, String phrase) {
    shortcutForm = new Form(title);
    // At most 16 characters for the shortcut and 512 for the phrase. Longer existing text is cut
    // by createTextField.
    shortcutForm.append(createTextField("Shortcut", shortcut, 16, TextField.ANY));
    shortcutForm.append(createTextField("Phrase", phrase, 512, TextField.ANY));
    shortcutForm.setCommandListener(this);
    shortcutForm.addCommand(saveCommand);
    shortcutForm.addCommand(cancelCommand);
    display.setCurrent(shortcutForm);
  }

  private void handleShortcutListCommand(Command command) {
    if (command == backCommand) {
        shortcutList = null;
        display.setCurrent(settingsList);
        return;
    }
    if (command == cmdNewShortcut) {
        // A null editedShortcut tells the save handler to add a new record instead of overwriting
        // one.
        editedShortcut = null;
        showShortcutForm(command.getLabel(), null, null);
        return;
    }
    if (command != editCommand && (command != List.SELECT_COMMAND || settings.touchscreen)) {
        if (command == deleteCommand) {
            if (settings.confirmDelete) {
                confirm((byte) 27,
                        fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?",
                        shortcutList.getString(shortcutList.getSelectedIndex())));
                return;
            }
            deleteSelectedShortcut();
        }
    }
    else {
        // The list index is the index into typingShortcuts (a lookup by the shown name took the
        // first of two shortcuts with the same name).
        editedShortcut = typingShortcuts.elementAt(shortcutList.getSelectedIndex());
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
    if (command == cancelCommand) {
        display.setCurrent(shortcutList);
        return;
    }
    if (command == saveCommand) {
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
        contactService = contactImporter = ConnectionHandler.getInstance();
    }
    catch (ClassNotFoundException e) {
        contactImporter = null;
    }

    try {
        camera = CookieStore.getInstance();
    }
    catch (ClassNotFoundException e) {
        camera = null;
    }

    try {
        smsSender = ProxyRelay.getInstance();
    }
    catch (ClassNotFoundException e) {
        smsSender = null;
    }

    try {
        mmsSender = HttpTransport.getInstance();
    }
    catch (ClassNotFoundException e) {
        mmsSender = null;
    }


    loadItems(true, this, accounts);
    loadItems(false, this, contacts);
    // Settings are loaded before the shortcuts and any form that reads them.
    loadSettings();
    loadShortcuts(true);
    loadRecords("Picom", savedMessages);
    loadRecords("Picop", savedPages);
    loadReadArticleUrls();
    loadFeeds();


    // One try covers all icons, so a failure leaves that icon and the ones after it null.
    try {
        this.folderIcon = Image.createImage("/f.png");
        this.unreadArticleIcon = Image.createImage("/u.png");
        this.readArticleIcon = Image.createImage("/r.png");
        this.loadMoreIcon = Image.createImage("/m.png");
        this.iconRssUnread = Image.createImage("/ru.png");
        this.iconRssRead = Image.createImage("/rr.png");
    } catch (IOException e) {}

    // Each property is read in its own try, so one failure does not skip the rest. Nulls become ""
    // below; only snapshotEncodings may stay null.
    try {
        Pico.jarSize = this.getAppProperty("MIDlet-Jar-Size");
    } catch (Exception e) {}
    try {
        Pico.platform = System.getProperty("microedition.platform");
    } catch (Exception e) {}
    try {
        Pico.profiles = System.getProperty("microedition.profiles");
    } catch (Exception e) {}
    try {
        Pico.configuration = System.getProperty("microedition.configuration");
    } catch (Exception e) {}
    try {
        Pico.locale = System.getProperty("microedition.locale");
    } catch (Exception e) {}
    try {
        Pico.encoding = System.getProperty("microedition.encoding");
    } catch (Exception e) {}
    try {
        Pico.snapshotEncodings = System.getProperty("video.snapshot.encodings");
    } catch (Exception e) {}
    // A blank list of snapshot encodings is treated as none.
    if (Pico.snapshotEncodings != null && ((Pico.snapshotEncodings = Pico.snapshotEncodings.trim()) == null || Pico.snapshotEncodings.length() == 0)) {
        Pico.snapshotEncodings = null;
    }
    try {
        Pico.timeZoneId = TimeZone.getDefault().getID();
    } catch (Exception e) {}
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
    this.mainList = new List("Pico 3.5", List.IMPLICIT);
    // append returns the position, so these indexes follow the order of the calls. -1 marks an
    // entry that is not shown.
    this.emailIndex = this.mainList.append("Email", null);
    this.webIndex = this.mainList.append("Web", null);
    if (Pico.smsSender == null && Pico.mmsSender == null) {
        this.smsIndex = -1;
    } else {
        this.smsIndex = this.mainList.append("SMS", null);
    }
    this.rssIndex = this.mainList.append("RSS", null);
    this.idxPhone = this.mainList.append("Phone", null);
    this.contactsIndex = this.mainList.append("Contacts", null);
    if (Pico.attachmentPicker != null) {
        this.filesIndex = this.mainList.append("Files", null);
    } else {
        this.filesIndex = -1;
    }
    this.settingsIndex = this.mainList.append("Settings", null);
    this.tellAFriendIndex = this.mainList.append("Tell A Friend", null);
    this.helpIndex = this.mainList.append("Help", null);
    this.mainList.addCommand(Pico.selectCommand);
    this.mainList.addCommand(Pico.exitCommand);
    this.mainList.setCommandListener(this);
    this.emailMenuList = new List("Email", List.IMPLICIT);
    this.idxReceive = this.emailMenuList.append("Receive", null);
    this.idxSend = this.emailMenuList.append("Send", null);
    this.idxAccounts = this.emailMenuList.append("Accounts", null);
    this.idxSavedMsgs = this.emailMenuList.append("Saved Msgs", null);
    this.idxSearch = this.emailMenuList.append("Search", null);
    this.idxDrafts = this.emailMenuList.append("Drafts", null);
    this.emailMenuList.addCommand(Pico.selectCommand);
    this.emailMenuList.addCommand(Pico.backCommand);
    this.emailMenuList.setCommandListener(this);
    this.webMenuList = new List("Web", List.IMPLICIT);
    this.bookmarksItem = this.webMenuList.append("Bookmarks", null);
    this.enterUrlItem = this.webMenuList.append("Enter URL", null);
    this.savedPagesItem = this.webMenuList.append("Saved Pages", null);
    this.historyItem = this.webMenuList.append("History", null);
    this.webMenuList.addCommand(Pico.selectCommand);
    this.webMenuList.addCommand(Pico.backCommand);
    this.webMenuList.setCommandListener(this);
    this.rssMenuList = new List("RSS", List.IMPLICIT);
    this.latestArticlesItem = this.rssMenuList.append("Latest Articles", null);
    this.myFeedsItem = this.rssMenuList.append("My Feeds", null);
    this.feedAddItem = this.rssMenuList.append("Add Feed", null);
    this.rssMenuList.addCommand(Pico.selectCommand);
    this.rssMenuList.addCommand(Pico.backCommand);
    this.rssMenuList.setCommandListener(this);

    applyFonts();

  }

  private static String formatSize(long sizeInBytes) {
    String sizeText = null;
    long megabytes = 0L;
    long kilobytes = 0L;
    // Only whole megabytes and whole kilobytes are shown. 1,572,864 gives 1 MB with 524,288 left,
    // which is 512 KB, so "1.512 MB". Exactly 1,048,576 is not above the limit and shows as "1024
    // KB"; exactly 1024 shows as "1024 bytes".
    if (sizeInBytes > 1048576L) {
        megabytes = sizeInBytes / 1048576L;
        sizeText = (new StringBuffer()).append(megabytes).toString();
        sizeInBytes -= megabytes * 1048576L;
    }
    if (sizeInBytes > 1024L) {
        kilobytes = sizeInBytes / 1024L;
        if (sizeText != null)
            sizeText = (new StringBuffer()).append(sizeText).append(".").append(kilobytes).toString();
        else
            sizeText = (new StringBuffer()).append(kilobytes).toString();

        // Shifting by 10 multiplies by 1024.
        sizeInBytes -= kilobytes << 10;
    }
    if (sizeText == null)
        sizeText = (new StringBuffer()).append(sizeInBytes).append(" bytes").toString();

    else if (megabytes > 0L)
        sizeText = (new StringBuffer()).append(sizeText).append(" MB").toString();

    else if (kilobytes > 0L)
        sizeText = (new StringBuffer()).append(sizeText).append(" KB").toString();

    return sizeText;
  }

  private static void showItemOrForm(final Item currentItem, final Form form) {
    try {
        // If the item cannot be made current, the whole form is shown instead.
        Pico.display.setCurrent(form); // MicroEmulator's setCurrentItem shows nothing
        Pico.display.setCurrentItem(currentItem);
    }
    catch (Exception ex) {
        Pico.display.setCurrent(form);
    }
  }

  public static TextField createTextField(String labelText, String initialText, final int maxSize, final int fieldConstraints) {
    if (initialText != null) {
        // Cuts the initial text to maxSize, because TextField rejects initial text longer than its
        // maximum size.
        if (initialText.length() > maxSize) {
            initialText = new String(initialText).substring(0, maxSize);
        }
    }

    final TextField textField = new TextField(labelText, initialText, maxSize, fieldConstraints);
    textField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
    return textField;
  }

  public static Form createForm(final String formTitle) {
    final Form form = new Form(formTitle);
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
        catch (Exception e) {}
    }
  }

  // Entries older than 30 days are deleted while loading.
  private void loadReadArticleUrls() {
    RecordStore linkStore = null;
    RecordEnumeration linkRecords = null;
    // A fresh table is set before opening, so a failed load leaves it empty rather than holding
    // old entries.
    this.readArticleUrls = new Hashtable();
    try {
        linkStore = RecordStore.openRecordStore("Picor", true);
        linkRecords = linkStore.enumerateRecords(null, this, false);
        final Date date = new Date();
        while (linkRecords.hasNextElement()) {
            final int linkRecordId = linkRecords.nextRecordId();
            final byte[] record = linkStore.getRecord(linkRecordId);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            final String readLink = dataInputStream.readUTF();
            final long readTime = dataInputStream.readLong();
            // 2,592,000,000 ms is 30 × 24 × 3600 × 1000. Each record is a UTF URL followed by a
            // millisecond timestamp.
            if (date.getTime() - readTime > 2592000000L) {
                linkStore.deleteRecord(linkRecordId);
            }
            else {
                // Only the key matters, and the empty value just marks that the URL is present.
                this.readArticleUrls.put(new String(readLink), "");
            }
        }
    }
    catch (Exception ex) {
    }
    finally {
        closeQuietly(linkRecords, linkStore);
    }
  }

  private boolean saveFeed(final IconEntry iconEntry) {
    boolean feedSaved = false;
    if (iconEntry != null && iconEntry.url != null && iconEntry.url.length() != 0) {
        RecordStore feedStore = null;
        int recordId = -1;
        try {
            feedStore = RecordStore.openRecordStore("Picoe", true);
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
            if (iconEntry.recordNumber == -1) {
                recordId = feedStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                feedStore.setRecord(iconEntry.recordNumber, byteArray, 0, byteArray.length);
            }
            feedSaved = true;
            // A new entry takes its record id and joins feeds only after addRecord succeeds.
            // On failure it keeps -1 and the method returns false.
            if (iconEntry.recordNumber == -1) {
                iconEntry.recordNumber = recordId;
                this.feeds.addElement(iconEntry);
            }
        }
        catch (Exception ex) {
        }
        finally {
            closeQuietly(null, feedStore);
        }
    }
    return feedSaved;
  }

    /**
     * Reads every record of the "Picoe" store in the order given by this object's compare(). Each
     * record holds name, url, enabled flag, icon length and icon bytes, and must match what
     * saveFeed writes. Any read error stops the loop and keeps the feeds read so far.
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
        feedList = new List("My Feeds", List.IMPLICIT);
        for (int i = 0, size = feeds.size(); i < size; ++i) {
            IconEntry feed = (IconEntry) feeds.elementAt(i);
            feedList.append(feed.name, feed.icon);
        }
        feedList.addCommand(backCommand);
        feedList.addCommand(newFeedCommand);
        if (feedList.size() > 0) {
            feedList.addCommand(selectCommand);
            feedList.addCommand(editCommand);
            feedList.addCommand(deleteCommand);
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
            IconEntry feed = (IconEntry) feeds.elementAt(i);
            if (feed == null) {
                continue;
            }
            if (feed.enabled) {
                String url = feed.url;
                if (url != null && url.length() != 0) {
                    ++validFeedCount;
                }
            }
        }

        return validFeedCount;
    }

    private void showAddFeed() {
        addFeedList = new List("Add Feed", List.IMPLICIT);
        addFeedList.append("RSS URL", null);
        addFeedList.append("Search", null);
        addFeedList.append("Top 10 Feeds", null);
        addFeedList.append("10 Random Feeds", null);
        addFeedList.addCommand(backCommand);
        addFeedList.addCommand(selectCommand);
        addFeedList.setCommandListener(this);
        display.setCurrent(addFeedList);
    }

    /**
     * Form item 0 holds the name and item 1 the url, in the order the edit form was built. The
     * form reference is dropped after any command, including ones not handled here.
     */
    private void handleEditFeedCommand(Command cmd) {
        if (cmd == cancelCommand) {
            display.setCurrent(feedList);
        } else if (cmd == saveCommand) {
            IconEntry feed = getSelectedFeed();
            if (feed != null) {
                feed.name = ((TextField) editFeedForm.get(0)).getString();
                feed.url = ((TextField) editFeedForm.get(1)).getString();
                saveFeed(feed);
                // The list shows the feeds as stored: saveFeed refuses a feed without a URL
                // and stores an empty name as the URL.
                loadFeeds();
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

    private String getSavedStoreName() {
        // Identity check on the Vector, not a content comparison.
        return savedItems == savedMessages ? "Picom" : "Picop";
    }

    /**
     * Field order must stay exactly in step with saveSettings. If a read fails part way, the
     * fields already read are kept and the rest keep their Settings defaults.
     */
    private void loadSettings() {
        settings = new Settings();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picos", false);
            byte[] data = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            settings.password = dis.readUTF();
            // Value written as 0 by saveSettings and ignored on load.
            dis.readByte();
            settings.portIndex = dis.readByte();
            // Written as 0 and skipped.
            dis.readInt();
            settings.resetTime = dis.readLong();
            settings.resetBytes = dis.readLong();
            settings.currentMonth = dis.readInt();
            settings.monthlyBytes = dis.readLong();
            settings.serverParam = dis.readUTF();
            settings.startFlags = dis.readInt();
            settings.deviceFlags = dis.readInt();
            int storedAccountCount = dis.readInt();
            settings.selectedAccountCount = storedAccountCount;
            // A count of 0 leaves selectedAccounts null rather than an empty array.
            if (storedAccountCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                int index = 0;
                while (index < settings.selectedAccountCount) {
                    settings.selectedAccounts[index] = dis.readInt();
                    ++index;
                }
            }
            settings.loadImages = dis.readBoolean();
            settings.confirmDelete = dis.readBoolean();
            // Always written as true and ignored here.
            dis.readBoolean();
            settings.smsLength = dis.readInt();
            settings.smsCharset = dis.readUTF();
            settings.identifyAsFirefox = dis.readBoolean();
            settings.cookiesEnabled = dis.readBoolean();
            settings.topBottomControls = dis.readBoolean();
            settings.minLinksInSet = dis.readInt();
            settings.saveFormData = dis.readBoolean();
            settings.animatedGifs = dis.readBoolean();
            settings.fontSize = dis.readInt();
            // These four counters live in static fields, not in settings, but they share the same
            // record.
            smsSinceReset = dis.readLong();
            smsThisMonth = dis.readLong();
            mmsSinceReset = dis.readLong();
            mmsThisMonth = dis.readLong();
            settings.saveMessages = dis.readBoolean();
            settings.savePages = dis.readBoolean();
            settings.maxSavedPages = dis.readInt();
            settings.captureAsImage = dis.readBoolean();
            settings.imageQuality = dis.readByte();
            settings.notifyOnRead = dis.readBoolean();
            settings.sendAnonymously = dis.readBoolean();
            settings.groupingLinks = dis.readBoolean();
            settings.shortcutsEnabled = dis.readBoolean();
            settings.touchscreen = dis.readBoolean();
            settings.twitterUser = dis.readUTF();
            settings.iconsLoaded = dis.readBoolean();
            settings.headlinesPerListing = dis.readInt();
            settings.picolStored = dis.readBoolean();
            settings.launchBrowser = dis.readBoolean();
            settings.showArticleSnippet = dis.readBoolean();
            settings.showPreviewThumbnail = dis.readBoolean();
            settings.javaScriptEnabled = dis.readBoolean();
            settings.setFontEnabled = dis.readBoolean();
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
            smsThisMonth = 0;
            mmsThisMonth = 0;
            // Persists the reset straight away, which also applies the fonts.
            saveSettings();
        }
    }

    /**
     * Maps the stored size setting to MIDP Font sizes: 0 gives SIZE_SMALL (8), 1 gives SIZE_MEDIUM
     * (0), 2 gives SIZE_LARGE (16). Any other value falls back to medium. The bold, italic and
     * bold-italic variants use the base font's face, so all four stay in step.
     */
    private static void applyFonts() {
        int fontSize = Font.SIZE_MEDIUM;
        if (settings.fontSize == 0) {
            fontSize = Font.SIZE_SMALL;
        } else if (settings.fontSize == 1) {
            fontSize = Font.SIZE_MEDIUM;
        } else if (settings.fontSize == 2) {
            fontSize = Font.SIZE_LARGE;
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
    public static void saveSettings() {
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
            dos.writeLong(smsSinceReset);
            dos.writeLong(smsThisMonth);
            dos.writeLong(mmsSinceReset);
            dos.writeLong(mmsThisMonth);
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
                item.title = dis.readUTF();
                item.url = dis.readUTF();
                if (isAccount) {
                    EmailAccount account = (EmailAccount) item;
                    account.incomingProtocol = dis.readByte();
                    account.incomingHost = dis.readUTF();
                    account.incomingPort = dis.readInt();
                    account.password = dis.readUTF();
                    account.outgoingProtocol = dis.readByte();
                    account.outgoingHost = dis.readUTF();
                    account.outgoingPort = dis.readInt();
                    account.outgoingUser = dis.readUTF();
                    account.outgoingPassword = dis.readUTF();
                    account.signature = dis.readUTF();
                    account.sendFormat = dis.readByte();
                    account.bccSelf = dis.readByte();
                    account.imapStartFolder = dis.readUTF();
                    account.folderView = dis.readByte();
                    account.spamFilter = dis.readByte();
                    account.messagesPerDisplay = dis.readInt();
                    account.headerFlags = dis.readInt();
                    account.previewLength = dis.readInt();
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
                    // Records without these trailing fields keep the item defaults for extra, useCount
                    // and timestamp.
                    try {
                        item.extra = dis.readUTF();
                        item.useCount = dis.readInt();
                        item.timestamp = dis.readLong();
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
            // Bit 1 of startFlags marks first start as done. It is persisted by the saveSettings call
            // below, so the default feeds are added only once.
            settings.startFlags = settings.startFlags | 1;
            try {
                List tempList = new List("", List.IMPLICIT);
                display.setCurrent(tempList);
                tempList.setFont(tempList.append("", null), boldFont);
                tempList.append("", null);
            } catch (IndexOutOfBoundsException ioobe) {
                // Bit 1 of deviceFlags records that the list did not take the second append after
                // setFont.
                settings.deviceFlags |= 1;
            }

            // Id -1 marks each entry as new, so saveFeed adds a record rather than overwriting
            // one.
            saveFeed(new IconEntry("BBC", "http://feeds.bbci.co.uk/news/rss.xml", null, true, -1));
            saveFeed(new IconEntry("CNN", "http://rss.cnn.com/rss/edition.rss", null, true, -1));
            saveFeed(new IconEntry("Mashable!", "http://feeds.mashable.com/Mashable?format=xml", null, true, -1));
            saveFeed(new IconEntry("reddit", "http://reddit.com/.rss", null, true, -1));
            saveFeed(new IconEntry("Digg", "http://digg.com/rss/topstories.xml", null, true, -1));
            saveFeed(new IconEntry("The Onion", "http://feeds.theonion.com/theonion/daily", null, true, -1));
            saveFeed(new IconEntry("Wired", "http://feeds.wired.com/wired/index", null, true, -1));
            saveFeed(new IconEntry("WWF", "feeds.panda.org/wwf/news?format=xml", null, true, -1));

            saveSettings();
        }
        // A lock form is built only when a password is set and none exists yet. An existing
        // lockForm is cleared here instead.
        if (settings.password == null || settings.password.length() == 0 || lockForm != null) {
            lockForm = null;
        } else {
            lockForm = createForm("Pico Locked");
            lockForm.append(createTextField("Password to lock application: ", null, 32, TextField.PASSWORD));
            lockForm.addCommand(okCommand);
            lockForm.addCommand(exitCommand);
            lockForm.setCommandListener(this);
        }

        if (settings.picolStored) {
            openPicolPage();
        } else {
            // The lock form or the main list is the screen the start-up request comes from, so a
            // failed request returns there.
            display.setCurrent(lockForm != null ? lockForm : mainList);
            createWorker((byte) 31, true, true, (byte) 0, false, "Initializing...");
            // The worker was already configured in createWorker with the folder value from before
            // this call.
            writeRequestUrl("<Pico>");
            worker.start();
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
        saveSettings();
    }

    /**
     * The list object is reused between calls and only its entries are rebuilt. Which add command
     * is shown depends on whether accounts or other items are listed, and import appears only for
     * contacts when a contactImporter exists.
     */
    private void showItemList() {
        if (itemList == null) {
            itemList = new List(itemListTitle, List.IMPLICIT);
        } else {
            itemList.deleteAll();
        }
        for (int i = 0; i < currentItems.size(); ++i) {
            ParsedAddress item = (ParsedAddress) currentItems.elementAt(i);
            itemList.append(item.format(), null);
        }
        itemList.addCommand(backCommand);
        itemList.addCommand(editCommand);
        if (currentItems == accounts) {
            activeCommand = cmdAddAccount;
        } else {
            activeCommand = newContactCommand;
            itemList.addCommand(cmdCall);
            if (smsSender != null || mmsSender != null) {
                itemList.addCommand(smsCommand);
            }
            itemList.addCommand(shareCommand);
        }
        itemList.addCommand(activeCommand);
        itemList.addCommand(deleteCommand);
        if (contactImporter != null && currentItems == contacts) {
            itemList.addCommand(importCommand);
        }
        itemList.setCommandListener(this);
    }

    /**
     * loaderStarted starts as true, so resume() is called only after something has set it to
     * false. begin() runs on every call.
     */
    private void createWorker(byte requestCode, boolean withProgress, boolean withImages, byte quality, boolean keepCopy, String startupMessage) {
        requestImages = withImages;
        requestImageQuality = quality;
        requestKeepCopy = keepCopy;
        worker = new FetchWorker();
        worker.configure(display, this, requestCode, withProgress, withImages, quality, keepCopy, currentUrl, zoomRequested, startupMessage);
        if (!loaderStarted) {
            loaderStarted = true;
            worker.resume();
        }
        worker.begin();
    }

    private void sendText(String message) {
        worker.send(message);
    }

    private void sendFlag(boolean value) {
        worker.sendFlag(value);
    }

    private void sendTextOrEmpty(String message) {
        if (message == null || message.length() == 0) {
            sendText("");
        } else {
            sendText(message);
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
    private void updateImapFields() {
        int selected = incomingProtocolChoice.getSelectedIndex();
        EmailAccount account = (EmailAccount) editedItem;
        if (selected == 2 || selected == 3) {
            if (lastProtocolIndex != 2 && lastProtocolIndex != 3) {
                folderViewChoice.setSelectedIndex(account.folderView, true);
                folderViewIndex = incomingSettingsForm.append(folderViewChoice);
                incomingSettingsForm.append(imapStartFolderField);
            }
        } else if (folderViewIndex != -1) {
            // The choice group is removed first. The folder field was appended right after it, so
            // it is then the last item.
            incomingSettingsForm.delete(folderViewIndex);
            folderViewIndex = -1;
            incomingSettingsForm.delete(incomingSettingsForm.size() - 1);
        }
        lastProtocolIndex = selected;
    }

    /**
     * Records go to the store named by itemStoreName. Id -1 means a new record, and the id returned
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
            if (currentItems == accounts) {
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
                if (lastCommand == cmdAddAccount && outgoingSettingsForm == null) {
                    account.outgoingUser = new String(account.url);
                }
                dos.writeUTF(account.outgoingUser);
                if (lastCommand == cmdAddAccount && outgoingSettingsForm == null) {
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
                dos.writeInt(target.useCount);
                dos.writeLong(target.timestamp);
            }
        } catch (IOException e) {
            ok = false;
        }
        if (ok) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(itemStoreName, true);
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

	private Vector browseItems;

	private Form pendingForm;

	public static boolean hasSmsImage;

	private void showItemForm(Displayable backScreen, Displayable nextScreen) {
		// True when the account list is being edited rather than contacts. lastCommand ==
		// editCommand selects edit mode; otherwise every field starts empty and the account
		// password field is left out.
		boolean editingAccounts = (currentItems == accounts);
		this.backScreen = backScreen;
		this.nextScreen = nextScreen;
		ParsedAddress item = (ParsedAddress) editedItem;
		String title;
		if (editingAccounts) {
			title = (lastCommand == editCommand ? "Edit Account" : "New Account");
		} else {
			title = (lastCommand == editCommand ? "Edit Contact" : "New Contact");
		}
		itemForm = createForm(title);
		if (!editingAccounts)
			itemForm.append(createTextField("Display name: ", (lastCommand == editCommand ? item.title : null), 128, TextField.ANY));
		TextField contactField = createTextField("Email address: ", (lastCommand == editCommand ? item.url : null), 128, TextField.EMAILADDR);
		itemForm.append(contactField);
		if (editingAccounts) {
			if (lastCommand == editCommand)
				itemForm.append(createTextField("Email password: ", ((EmailAccount) item).password, 128, TextField.PASSWORD));
		} else {
			itemForm.append(createTextField("Phone number: ", (lastCommand == editCommand ? item.extra : null), 128, TextField.PHONENUMBER));
		}
		itemForm.addCommand(cancelCommand);
		itemForm.addCommand(saveCommand);
		if ((lastCommand == editCommand) && editingAccounts)
			itemForm.addCommand(advancedCommand);
		itemForm.setCommandListener(this);
		display.setCurrent(itemForm);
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
			iconLoadingForm = createForm("");
			iconLoadingForm.setTicker(new Ticker("Loading icons..."));
		}
		currentView = new RecordPage(picolData, backScreen, this, selectCommand);
		Pico.display.setCurrent(currentView);
	}

	// Queues the settings of the account at the given index for the worker.
	private void sendIncomingSettings(int index) {
		// Folder name and folder index are written only for protocol 2 or 3, so the number of
		// fields queued per account depends on the protocol.
		EmailAccount account = (EmailAccount) accounts.elementAt(index);
		sendInt(index);
		sendText(account.url);
		sendByte(account.incomingProtocol);
		sendText(account.incomingHost);
		sendInt(account.incomingPort);
		sendText(account.password);
		if ((account.incomingProtocol == 2) || (account.incomingProtocol == 3)) {
			sendText(account.imapStartFolder);
			sendByte(account.folderView);
		}
		sendByte(account.spamFilter);
		sendInt(account.messagesPerDisplay);
		sendInt(account.previewLength);
		sendText(account.incomingUser);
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
		return peekFrame().current;
	}

	private Vector frameItems() {
		return peekFrame().listItems;
	}

	private PageInfo currentItem(int index) {
		// -1 means use the current list's selection. A list with no selection gives -1 again, and
		// elementAt then throws.
		if (index == -1) {
			List currentList = currentList();
			if (currentList == null)
				return null;
			index = currentList.getSelectedIndex();
		}
		return (PageInfo) frameItems().elementAt(index);
	}

	/**
	 * Counts runs of consecutive entries sharing an account number, not distinct ones overall. Entries
	 * with messageNumber -1 are skipped unless includeExtra is set, and a skipped entry does not break a run.
	 * With ids 5,5,7,5 the count is 3. With ids 5,7,5 where the 7 has messageNumber -1 and includeExtra is
	 * false, the count is 1.
	 */
	private static int countAccountRuns(Vector items, boolean includeExtra) {
		int count = 0;
		if (items != null) {
			int lastId = -1;
			for (int i = 0; i < items.size(); i++) {
				PageInfo pageInfo = (PageInfo) items.elementAt(i);
				if ((pageInfo.messageNumber != -1) || ((pageInfo.messageNumber == -1) && includeExtra))
					if (lastId != pageInfo.accountNumber) {
						count++;
						lastId = pageInfo.accountNumber;
					}
			}
		}
		return count;
	}

	private void sendSearchRequest() {
		createWorker((byte) 8, true, false, (byte) 0, false, null);
		sendText(((TextField) this.searchForm.get(0)).getString().trim());
		ChoiceGroup group = (ChoiceGroup) this.searchForm.get(1);
		sendFlag(group.isSelected(0));
		sendFlag(group.isSelected(1));
		sendFlag(group.isSelected(2));
		sendFlag(group.isSelected(3));
		sendFlag(group.isSelected(4));
		int accountCount = 0;
		// With no account list, exactly one account (index 0) is queued after a count of 1.
		// Otherwise the selected count is queued first, then each selected account in list order.
		// The worker starts only after everything is queued.
		if (this.searchAccountList == null) {
			multipleSelected = false;
			accountCount++;
			sendInt(accountCount);
			sendIncomingSettings(0);
		} else {
			boolean[] selected = new boolean[this.searchAccountList.size()];
			// i holds the selected count here and is reused as the loop index below.
			int i = this.searchAccountList.getSelectedFlags(selected);
			if (i > 1) {
				multipleSelected = true;
			} else {
				multipleSelected = false;
			}
			sendInt(i);
			for (i = 0; i < this.searchAccountList.size(); i++) {
				if (selected[i])
					sendIncomingSettings(i);
			}
		}
		this.worker.start();
	}

	private void saveEditedAccount() {
		settings.selectedAccounts = null;
		settings.selectedAccountCount = 0;
		saveSettings();
		saveItem(this.currentAccount);
		// The vector is emptied first so the refill does not append onto the old entries.
		this.accounts.removeAllElements();
		loadItems(true, this, this.accounts);
		display.setCurrent(this.emailMenuList);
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
		int listSize = listScreen.size();
		for (; (idx < listSize) && (this.selectedRecipients.size() > 0); idx++) {
			String contact = listScreen.getString(idx);
			int savedIndex = 0;
			int savedCount = this.selectedRecipients.size();
			// Each matched recipient string is removed from selectedRecipients, so two identical
			// list entries need two saved copies to both end up selected. Once the saved strings
			// run out, the loop below clears every remaining entry.
			for (; (savedIndex < savedCount) && ((contact == null) || (!contact.equals((String) this.selectedRecipients.elementAt(savedIndex)))); savedIndex++);
			if (savedIndex < savedCount) {
				listScreen.setSelectedIndex(idx, true);
				this.selectedRecipients.removeElementAt(savedIndex);
			} else {
				listScreen.setSelectedIndex(idx, false);
			}
		}
		for (; idx < listSize; idx++)
			listScreen.setSelectedIndex(idx, false);
	}

	/**
	 * A list is built only when listScreen is null. The include flags, singleChoice, requirePhone and
	 * requireEmail are stored only on that first build and are ignored afterwards. Type 3 is an
	 * implicit list and type 2 a multiple-choice list. A newly built list is returned without
	 * being shown.
	 */
	private List buildRecipientList(List listScreen, Vector items, String title, boolean singleChoiceList, boolean phoneRequired, boolean emailRequired) {
		boolean created = false;
		if (listScreen == null) {
			created = true;
			this.singleChoice = singleChoiceList;
			this.requirePhone = phoneRequired;
			this.requireEmail = emailRequired;
			listScreen = new List(title, (singleChoiceList ? List.IMPLICIT : List.MULTIPLE));
			listScreen.addCommand(newContactCommand);
			listScreen.addCommand(mostRecentCommand);
			listScreen.addCommand(mostPopularCommand);
			listScreen.addCommand(alphabetCommand);
			listScreen.addCommand(okCommand);
			listScreen.addCommand(cancelCommand);
			listScreen.setCommandListener(this);
			fillList(listScreen, contacts, items, phoneRequired, emailRequired);
		}
		// Remember the current selection so it can be restored later.
		this.selectedRecipients = null;
		if (listScreen != null) {
			int size = listScreen.size();
			if (size > 0) {
				boolean[] selected = new boolean[size];
				int count = listScreen.getSelectedFlags(selected);
				if (count > 0) {
					this.selectedRecipients = new Vector();
					int added = 0;
					for (int i = 0; (i < size) && (added < count); i++) {
						if (selected[i]) {
							this.selectedRecipients.addElement(listScreen.getString(i));
							added++;
						}
					}
				}
			}
		}
		// Returning from the list goes back to the subject form or body box, whichever was
		// showing.
		Displayable shownScreen = display.getCurrent();
		if ((shownScreen == subjectForm) || (shownScreen == bodyBox))
			this.composeScreen = shownScreen;
		// A null title skips the reordering.
		if (title != null)
			moveSelectedToTop(listScreen);
		if (!created)
			display.setCurrent(listScreen);
		return listScreen;
	}

	private void openToList() {
		this.toList = buildRecipientList(this.toList, this.toItems, "To", false, false, false);
	}

	private void rebuildToList(boolean singleChoiceList, boolean phoneRequired, boolean emailRequired) {
		this.toList = buildRecipientList(this.toList, this.toItems, "To", singleChoiceList, phoneRequired, emailRequired);
	}

	private void openCcList() {
		this.ccList = buildRecipientList(this.ccList, this.ccItems, "Cc", false, false, false);
	}

	private void rebuildCcList(boolean singleChoiceList, boolean phoneRequired, boolean emailRequired) {
		this.ccList = buildRecipientList(this.ccList, this.ccItems, "Cc", singleChoiceList, phoneRequired, emailRequired);
	}

	private void openBccList() {
		this.bccList = buildRecipientList(this.bccList, this.bccItems, "Bcc", false, false, false);
	}

	private void rebuildBccList(boolean singleChoiceList, boolean phoneRequired, boolean emailRequired) {
		this.bccList = buildRecipientList(this.bccList, this.bccItems, "Bcc", singleChoiceList, phoneRequired, emailRequired);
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

	private static int countSelectedChoices(ChoiceGroup cg) {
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
		// Item 0 of subjectForm is the subject field.
		return (this.subjectForm == null) || (((TextField) this.subjectForm.get(0)).size() == 0);
	}

	private static boolean hasAddress(ParsedAddress addr) {
		boolean result = false;
		// With an mmsSender, either a phone number or an email address will do. With an
		// smsSender, only a phone number counts. With neither, the result is false.
		if ((mmsSender != null) && (((addr.extra != null) && (addr.extra.length() != 0)) || ((addr.url != null) && (addr.url.length() != 0))))
			result = true;
		if ((smsSender != null) && ((addr.extra != null) && (addr.extra.length() != 0)))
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
				if (this.composeTarget == this.smsForm) {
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
		// sharedImageReturnScreen remembers the screen to go back to. Without pending data nothing is shown.
		this.sharedImageReturnScreen = display.getCurrent();
		if (this.sharedImageData != null) {
			this.imageForm = createForm("Shared image");
			try {
				this.imageForm.append(new ImageItem("", Image.createImage(this.sharedImageData, 0, this.sharedImageData.length), ImageItem.LAYOUT_DEFAULT, "[Shared image]"));
			} catch (Exception e) {
				this.imageForm = null;
			}
			if (this.imageForm == null) {
				// A decode failure shows an alert instead of the form.
				showAlert((byte) -80, (byte) 3, "Cannot display shared image");
				return;
			}
			this.imageForm.addCommand(okCommand);
			this.imageForm.addCommand(deleteAttachmentCommand);
			this.imageForm.setCommandListener(this);
			display.setCurrent(this.imageForm);
		}
	}

	private void showPreview() {
		this.composeScreen = display.getCurrent();
		EmailAccount account;
		int fromAccountIndex = (this.fromList == null ? this.selectedAccountIndex : this.fromList.getSelectedIndex());
		account = (EmailAccount) this.accounts.elementAt(fromAccountIndex);
		// Outgoing host and port are checked before recipients, so a missing SMTP setup is
		// reported first.
		if ((account.outgoingHost == null) || (account.outgoingHost.length() == 0) || (account.outgoingPort <= 0)) {
			showAlert((byte) 113, (byte) 3, "You must configure your Outgoing (SMTP) settings for this email account. Consult an IT professional if you need assistance with these settings.");
			return;
		}
		// At least one of To, Cc or Bcc needs a selected entry. Lists never built count as 0.
		if ((countSelected(this.toList) == 0) && (countSelected(this.ccList) == 0) && (countSelected(this.bccList) == 0)) {
			showAlert((byte) 110, (byte) 3, "No message recipients have been selected. Select 'To' to select a message recipient.");
			return;
		}
		StringBuffer sb = new StringBuffer();
		this.previewForm = createForm("Preview");
		if (countSelected(this.fromList) > 0) {
			appendSelected("From: ", this.fromList, sb);
			sb.append("\n");
		}
		if (countSelected(this.toList) > 0) {
			appendSelected("To: ", this.toList, sb);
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
			sb.append(new StringBuffer(" ").append(((TextField) this.subjectForm.get(0)).getString()).append("\n").toString());
			sb.append("\n");
		}
		fromAccountIndex = (this.fromList == null ? this.selectedAccountIndex : this.fromList.getSelectedIndex());
		account = (EmailAccount) this.accounts.elementAt(fromAccountIndex);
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
		if (this.sharedImageData != null)
			sb.append("\nShared image:\n");
		this.previewForm.append(sb.toString());
		if (this.sharedImageData != null)
			try {
				this.previewForm.append(new ImageItem("", Image.createImage(this.sharedImageData, 0, this.sharedImageData.length), ImageItem.LAYOUT_DEFAULT, "[Shared image]"));
			} catch (Exception e) {
			}
		this.previewForm.addCommand(cmdSendMessage);
		this.previewForm.addCommand(backCommand);
		this.previewForm.setCommandListener(this);
		display.setCurrent(this.previewForm);
	}

	private void deleteAllCookies() {
		createWorker((byte) 16, true, false, (byte) 0, false, null);
		// Action codes: 3 syncs all, 2 syncs a folder, 1 syncs an account. Each code is queued
		// first and kept in cookieAction.
		sendInt(3);
		this.cookieAction = 3;
		this.worker.start();
	}

	private void deleteDomainCookies() {
		createWorker((byte) 16, true, false, (byte) 0, false, null);
		sendInt(2);
		this.cookieAction = 2;
		sendText(this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()));
		this.worker.start();
	}

	private void deleteSelectedCookie() {
		createWorker((byte) 16, true, false, (byte) 0, false, null);
		int actionCode = 0;
		actionCode++;
		sendInt(actionCode);
		this.cookieAction = actionCode;
		// Both lists need a selection; getString throws on index -1.
		String selectedText = this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex());
		sendText(selectedText);
		selectedText = this.cookieNameList.getString(this.cookieNameList.getSelectedIndex());
		sendText(selectedText);
		this.worker.start();
	}

	private void deleteAllFormData() {
		createWorker((byte) 28, true, false, (byte) 0, false, null);
		// Mode 2 queues no selection. Modes 1 and 4 queue the first list's selection; modes 3 and
		// 5 also queue the second list's.
		this.formDataDeleteMode = 2;
		sendInt(this.formDataDeleteMode);
		this.worker.start();
	}

	private void deleteAllFormElements() {
		createWorker((byte) 28, true, false, (byte) 0, false, null);
		this.formDataDeleteMode = 4;
		sendInt(this.formDataDeleteMode);
		sendText(this.formUrlList.getString(this.formUrlList.getSelectedIndex()));
		this.worker.start();
	}

	private void deleteSelectedFormUrl() {
		createWorker((byte) 28, true, false, (byte) 0, false, null);
		this.formDataDeleteMode = 1;
		sendInt(this.formDataDeleteMode);
		sendText(this.formUrlList.getString(this.formUrlList.getSelectedIndex()));
		this.worker.start();
	}

	private void deleteSelectedFormElement() {
		createWorker((byte) 28, true, false, (byte) 0, false, null);
		this.formDataDeleteMode = 3;
		sendInt(this.formDataDeleteMode);
		String selectedText = this.formUrlList.getString(this.formUrlList.getSelectedIndex());
		sendText(selectedText);
		selectedText = this.formElementList.getString(this.formElementList.getSelectedIndex());
		sendText(selectedText);
		this.worker.start();
	}

	private void deleteShownFormElement() {
		createWorker((byte) 28, true, false, (byte) 0, false, null);
		this.formDataDeleteMode = 5;
		sendInt(this.formDataDeleteMode);
		String selectedText = this.formUrlList.getString(this.formUrlList.getSelectedIndex());
		sendText(selectedText);
		selectedText = this.formElementList.getString(this.formElementList.getSelectedIndex());
		sendText(selectedText);
		this.worker.start();
	}

	private void resetImageAttachment() {
		// The attached image is expected at index 1 of the message form, and it is removed only
		// when that item is an ImageItem. The message form is shown either way.
		if ((this.smsForm != null) && (this.smsForm.size() >= 2)) {
			Item imageItem = this.smsForm.get(1);
			if ((imageItem != null) && ((imageItem instanceof ImageItem))) {
				this.smsForm.delete(1);
				smsImageData = null;
				this.smsAttachmentName = null;
				this.smsForm.removeCommand(removeImageCommand);
				hasSmsImage = false;
			}
		}
		display.setCurrent(this.smsForm);
	}

	/** SnapshotTask's photo for the message form (parent): at index 1, replacing the image there, as resetImageAttachment finds it. */
	static void placePhoto(Form parent, Item photo) {
		if (parent.size() > 1 && parent.get(1) instanceof ImageItem) parent.set(1, photo); else parent.insert(1, photo);
	}

	private void deleteHistoryEntry(int recordId, int index) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Picoh", false);
			recordStore.deleteRecord(recordId);
		} catch (Exception e) {
		} finally {
			closeQuietly(null, recordStore);
		}
		// The list entry and the historyEntries entry are removed even if deleting the record failed.
		// This keeps historyList and historyEntries aligned by index.
		this.historyList.delete(index);
		this.historyEntries.removeElementAt(index);
	}
    private Displayable lastScreen;
    private Displayable returnScreen;
    private PageState currentPage;
    private int scrollX;
    private int scrollY;
    private int pageWidth;
    private int pageHeight;
    private int cursorX;
    private int cursorY;
    private int lineHeight;
    private int authDeleteMode;
    private Displayable urlReturnScreen;
    private String originalFolder;
    private int originalMessageNumber;
    private byte confirmType;
    private Displayable confirmReturnScreen;
    private static Vector drafts;
    public static boolean running;
    public static boolean paused;
    public static String serverUrl;
    public static String clientVersion;

    /**
     * Deletes the history entry, then shows the history list while it has entries, otherwise the
     * list of periods; the flag argument is not read here.
     */
    private void removeHistoryEntry(HistoryEntry historyEntry, int index, boolean flag) {
        deleteHistoryEntry(historyEntry.recordNumber, index);
        if (historyList.size() > 0) {
            display.setCurrent(historyList);
            return;
        }
        display.setCurrent(historyPeriodList);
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
        confirmForm.addCommand(yesCommand);
        confirmForm.addCommand(noCommand);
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
            itemStoreName = "Picoc";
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
        nextSectionId = 0;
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
        attachmentList = new List("Attached files", List.IMPLICIT);
        if (composeTarget == mainList) {
            attachmentList.addCommand(cmdAttach);
        }
        attachmentList.addCommand(deleteAttachmentCommand);
        attachmentList.addCommand(okCommand);
        attachmentList.addCommand(cancelCommand);
        attachmentList.setCommandListener(this);
        if (attachments != null) {
            int size = attachments.size();
            for (int i = 0; i < size; i++) {
                String name = (String) attachments.elementAt(i);
                attachmentList.append(name, null);
            }
        }
    }

    /**
     * Builds all compose screens for one message. Recipients are stored as contacts first, and
     * contacts is then reloaded from the store. Any draft record id is cleared here, so a caller
     * editing a draft must set it afterwards.
     */
    private void prepareMessage(Form startScreen, int composeMode, int selectedAccountIndex, ParsedAddress[] to, ParsedAddress[] cc,
            ParsedAddress[] bcc, String subject, String body, Vector attachments, String originalFolder, int originalMessageNumber,
            boolean singleChoiceList, boolean phoneRequired, boolean emailRequired, byte[] pendingData, String attachmentName) {
        if (startScreen == null) {
            this.composeTarget = mainList;
        } else {
            this.composeTarget = startScreen;
        }
        draftRecordId = -1;
        composeScreen = null;
        display.getCurrent();
        addContacts(to);
        addContacts(cc);
        addContacts(bcc);
        reloadContacts();
        this.originalFolder = originalFolder;
        this.originalMessageNumber = originalMessageNumber;
        this.composeMode = composeMode;
        this.selectedAccountIndex = selectedAccountIndex;
        // Only mode 0 has a From list; any other mode leaves it null.
        if (this.composeMode == 0) {
            if (accounts.size() == 0) {
                fromList = null;
            } else {
                fromList = new List("From", List.IMPLICIT);
                fromList.addCommand(selectCommand);
                for (int i = 0; i < accounts.size(); i++) {
                    EmailAccount account = (EmailAccount) accounts.elementAt(i);
                    fromList.append(account.describe(), null);
                }
                // -1 means no preferred account, so the first one is preselected. An index past
                // the end leaves the default selection.
                if (this.selectedAccountIndex == -1) {
                    this.selectedAccountIndex = 0;
                }
                if (this.selectedAccountIndex < fromList.size()) {
                    fromList.setSelectedIndex(this.selectedAccountIndex, true);
                }
                fromList.setCommandListener(this);
                // With a single account there is nothing to pick, so the list only offers Back;
                // with several it offers Previous.
                if (fromList.size() == 1) {
                    optionsPending = false;
                    fromList.addCommand(cancelCommand);
                } else {
                    optionsPending = true;
                    fromList.addCommand(backCommand);
                }
            }
        } else {
            this.fromList = null;
        }
        this.sharedImageData = pendingData;
        this.attachmentName = attachmentName;
        subjectForm = createForm("Subject");
        subjectForm.append(createTextField("Subject", subject, 1024, TextField.ANY));
        subjectForm.addCommand(cancelCommand);
        // The From command appears only when there is a real choice of account.
        if (fromList != null && fromList.size() > 1) {
            subjectForm.addCommand(fromCommand);
        }
        subjectForm.addCommand(toCommand);
        subjectForm.addCommand(ccCommand);
        subjectForm.addCommand(bccCommand);
        subjectForm.addCommand(msgBodyCommand);
        if (attachmentPicker != null) {
            subjectForm.addCommand(attachmentsCommand);
        }
        if (pendingData != null) {
            subjectForm.addCommand(sharedImageCommand);
        }
        subjectForm.addCommand(saveCommand);
        subjectForm.addCommand(saveExitCommand);
        subjectForm.addCommand(previewCommand);
        subjectForm.setCommandListener(this);
        bodyBox = new TextBox("Msg Body", null, 4096, TextField.ANY);
        bodyBox.setString(body == null ? "" : body); // MicroEmulator's setString throws on null
        bodyBox.addCommand(cancelCommand);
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
        bodyBox.addCommand(saveCommand);
        bodyBox.addCommand(saveExitCommand);
        bodyBox.addCommand(previewCommand);
        bodyBox.setCommandListener(this);
        createAttachmentsList(attachments);
        toList = null;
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
        rebuildCcList(singleChoiceList, phoneRequired, emailRequired);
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
        rebuildBccList(singleChoiceList, phoneRequired, emailRequired);
        rebuildToList(singleChoiceList, phoneRequired, emailRequired);
        previewForm = null;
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
            composeScreen = subjectForm;
            if (fromList.size() > 1 && draftRecordId == -1) {
                display.setCurrent(fromList);
                return;
            }
        }
        display.setCurrent(subjectForm);
    }

    /**
     * When enabled, returns true even if no tag was written, so later calls do not tag again. When
     * disabled, the incoming flag passes through unchanged.
     */
    private boolean appendAccountTag(boolean enabled, StringBuffer buffer, EmailAccount account, boolean alreadyTagged,
            boolean leadingNewline, boolean trailingNewline) {
        if (enabled) {
            // Tag with the account name only when more than one account exists
            if (!alreadyTagged && countSelected(accountChooserList) > 1) {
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
            buffer.append(new StringBuffer().append(message.name).append(" \n").toString());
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
        if ((fields & 4) == 4 && message.dateText != null && message.dateText.length() != 0) {
            buffer.append(new StringBuffer().append(message.dateText).append(" \n").toString());
            tagged = appendAccountTag(tagAccount, buffer, account, tagged, false, true);
        }
        appendAccountTag(tagAccount, buffer, account, tagged, false, true);
        if (message.previewText != null && message.previewText.length() != 0) {
            buffer.append(new StringBuffer().append(message.previewText).append("\n").toString());
        }
        if (buffer != null) {
            // Strip trailing newlines
            int length;
            // For example "Hi\n\n" ends as "Hi".
            for (; (length = buffer.length()) > 0 && buffer.charAt(length - 1) == '\n'; buffer = buffer.deleteCharAt(length
                    - 1)) {}
        }
    }

    private void writeRequestUrl(String requestUrl) {
        this.currentUrl = requestUrl;
        sendText(requestUrl);
        if (requestUrl.startsWith("event://")) {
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
                    sendText(item.label);
                } else {
                    sendText("");
                }
                String value;
                if ((value = getItemValue(item)) == null) {
                    value = "";
                }
                sendText(value);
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
    private void startPageRequest(byte type, String url, boolean withImages, byte quality, boolean keepCopy) {
        createWorker(type, true, withImages, quality, keepCopy, null);
        if (type == 32) {
            if (articleTitle == null) {
                articleTitle = "<headline>";
            }
            sendText(articleTitle);
        }
        writeRequestUrl(url);
        worker.start();
    }

    /**
     * Session reset happens before the request so the new page starts with an empty history.
     */
    private void openUrl(String url, boolean withImages, byte quality, boolean resetSession) {
        if (resetSession) {
            resetSession();
        }
        createWorker((byte) 5, true, withImages, quality, settings.savePages, null);
        writeRequestUrl(url);
        worker.start();
    }

    /**
     * The current screen must be a List; it is kept as the list to copy choices back into.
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
        popularContactList = new List("Most Popular", singleChoice ? List.IMPLICIT : List.MULTIPLE);
        Vector sorted = new Vector();
        // A ParsedAddress instance is passed as the sort key for the popularity order.
        loadItems(false, new ParsedAddress(), sorted);
        fillList(popularContactList, sorted, selected, requirePhone, requireEmail);
        popularContactList.setCommandListener(this);
        popularContactList.addCommand(cancelCommand);
        popularContactList.addCommand(okCommand);
        display.setCurrent(popularContactList);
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
        recentContactList = new List("Most Recent", singleChoice ? List.EXCLUSIVE : List.MULTIPLE);
        Vector sorted = new Vector();
        // A RecordTimeComparator instance is passed as the sort key for the recency order.
        loadItems(false, new RecordTimeComparator(), sorted);
        fillList(recentContactList, sorted, selected, requirePhone, requireEmail);
        recentContactList.setCommandListener(this);
        recentContactList.addCommand(cancelCommand);
        recentContactList.addCommand(okCommand);
        display.setCurrent(recentContactList);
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
            String rowText = list.getString(i);
            for (int j = 0; j < recipientCount; j++) {
                if (previousList.getString(j).equals(rowText)) {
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
            urlForm.append(createTextField("URL: ", "http://www.", 1024, TextField.URL));
            urlForm.addCommand(goCommand);
            urlForm.addCommand(shortcutsCommand);
            urlForm.addCommand(cancelCommand);
            urlForm.setCommandListener(this);
        }
        display.setCurrent(urlForm);
    }

    private void handleCookieCommand(Command command) {
        if (command == deleteCommand) {
            int domainIndex = cookieDomainList.getSelectedIndex();
            int cookieIndex = cookieNameList.getSelectedIndex();
            // Delete needs both a domain and a cookie selected; otherwise this goes back to the
            // domain list.
            if (domainIndex != -1 && cookieIndex != -1) {
                if (!settings.confirmDelete) {
                    deleteSelectedCookie();
                    return;
                }
                confirm((byte) 17,
                        fillPlaceholder("Are you sure you want to delete the cookie: '%1'?", cookieNameList.getString(cookieIndex)));
            } else {
                display.setCurrent(cookieDomainList);
            }
        } else {
            if (command == backCommand) {
                display.setCurrent(cookieDomainList);
                return;
            }
            if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 18, "Are you sure you want to delete all cookies?");
                    return;
                }
                deleteDomainCookies();
                return;
            }
            // SELECT acts as View unless select is set to show the menu. The request carries the
            // domain, then the cookie name.
            if (command == cmdDetails || command == List.SELECT_COMMAND && !settings.touchscreen) {
                createWorker((byte) 15, true, false, (byte) 0, false, null);
                sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
                sendText(cookieNameList.getString(cookieNameList.getSelectedIndex()));
                worker.start();
            }
        }
    }

    private void handleCookieDomainCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(settingsList);
            return;
        }
        if (command == deleteAllCommand) {
            if (settings.confirmDelete) {
                confirm((byte) 16, "Are you sure you want to delete all cookies?");
                return;
            }
            deleteAllCookies();
            return;
        }
        // SELECT acts as View Domain unless select is set to show the menu.
        if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
            createWorker((byte) 14, true, false, (byte) 0, false, null);
            sendText(cookieDomainList.getString(cookieDomainList.getSelectedIndex()));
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
        } else if (command == cancelCommand) {
            display.setCurrent(urlReturnScreen);
        }
    }

    /**
     * The store is not created if absent, so a missing store just gives an empty list. Records
     * that fail to parse are skipped. drafts and draftList are filled in the same order, so a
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
        draftList = new List("Drafts", List.IMPLICIT);
        for (int i = 0; i < drafts.size(); i++) {
            MailMessage draft = (MailMessage) drafts.elementAt(i);
            draftList.append(draft.displaySubject, null);
        }
        draftList.setCommandListener(this);
        draftList.addCommand(newDraftCommand);
        // Edit, Delete and Send are offered only when there is at least one draft.
        if (drafts.size() > 0) {
            draftList.addCommand(editCommand);
            draftList.addCommand(deleteCommand);
            draftList.addCommand(cmdSendMessage);
        }
        draftList.addCommand(backCommand);
        display.setCurrent(draftList);
    }

    private void handleDraftsCommand(Command command) {
        // SELECT opens the draft for editing unless select is set to show the menu.
        if (command == List.SELECT_COMMAND && !settings.touchscreen) {
            command = editCommand;
        }
        if (command == backCommand) {
            display.setCurrent(emailMenuList);
            return;
        }
        if (command == newDraftCommand) {
            prepareMessage(null, 0, -1, null, null, null, null, null, null, null, -1, false, false, true, null, null);
            showCompose();
            return;
        }
        int selectedIndex;
        if ((command == editCommand || command == cmdSendMessage || command == deleteCommand)
                && (selectedIndex = draftList.getSelectedIndex()) != -1) {
            MailMessage draft = (MailMessage) drafts.elementAt(selectedIndex);
            if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 5,
                            fillPlaceholder("Are you sure you want to delete the draft: '%1'?", draftList.getString(selectedIndex)));
                    return;
                }
                deleteSelectedDraft();
                return;
            }
            if (accounts == null || accounts.size() == 0) {
                showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
                return;
            }
            // Pick the account whose address matches the draft's sender, or the first one
            ParsedAddress from = new ParsedAddress(draft.accountAddress);
            int accountIndex;
            ParsedAddress account;
            // Stops at the first account whose address equals the draft sender. Null or empty
            // addresses never match, and with no match the first account is used.
            for (accountIndex = 0; accountIndex < accounts.size()
                    && ((account = (ParsedAddress) accounts.elementAt(accountIndex)).url == null
                            || account.url.length() == 0 || from.url == null || from.url.length() == 0
                            || !account.url.equals(from.url)); accountIndex++) {}
            if (accountIndex == accounts.size()) {
                accountIndex = 0;
            }
            prepareMessage(null, 0, accountIndex, draft.toRecipients, draft.ccRecipients, draft.bccRecipients, draft.subject, draft.body,
                    draft.attachments, null, -1, false, false, true, draft.attachmentData, draft.attachmentName);
            // Set after prepareMessage, which clears it; a non -1 id also makes showCompose skip
            // the From picker.
            draftRecordId = draft.id;
            if (command == editCommand) {
                showCompose();
                return;
            }
            if (command == cmdSendMessage) {
                // A failed send's alert returns to the drafts.
                composeScreen = display.getCurrent();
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
    private void importContacts(boolean importFromMenu) {
        currentItems = contacts;
        itemStoreName = "Picoc";
        showProgress("Importing contacts...");
        this.importFromMenu = importFromMenu;
        new Thread(new ContactImportTask(this)).start();
    }

    /**
     * Mode 1 requests all entries; authDeleteMode records which mode was sent.
     */
    private void deleteAllCredentials() {
        createWorker((byte) 21, true, false, (byte) 0, false, null);
        sendInt(1);
        authDeleteMode = 1;
        worker.start();
    }

    /**
     * Mode 2 sends the selected entry name after the mode; this needs an entry to be selected.
     */
    private void deleteRealmCredentials() {
        createWorker((byte) 21, true, false, (byte) 0, false, null);
        sendInt(2);
        authDeleteMode = 2;
        sendText(authRealmList.getString(authRealmList.getSelectedIndex()));
        worker.start();
    }

    /**
     * Depends on drafts and draftList sharing indexes, then rebuilds the list from the store.
     */
    private void deleteSelectedDraft() {
        deleteDraft(((MailMessage) drafts.elementAt(draftList.getSelectedIndex())).id);
        showDrafts();
    }

    // Static accessors for the shared tasks StateRefreshTask (mail send, opcode 9) and
    // ContactImportTask; each stands for the Pico member named in it.

    static void createWorker(Pico pico, byte requestCode, boolean withProgress, boolean withImages, byte quality, boolean keepCopy) {
        pico.createWorker(requestCode, withProgress, withImages, quality, keepCopy, null);
    }

    static List getFromList(Pico pico) {
        return pico.fromList;
    }

    static int getSelectedAccountIndex(Pico pico) {
        return pico.selectedAccountIndex;
    }

    /**
     * Queues the outgoing (SMTP) settings of account accountIndex: name, address, secure flag,
     * server, port, user, password, signature, send-as-plain flag, Bcc-to-self flag, character
     * encoding.
     */
    static void sendOutgoingSettings(Pico pico, int accountIndex) {
        EmailAccount account = (EmailAccount) pico.accounts.elementAt(accountIndex);
        pico.sendTextOrEmpty(account.title);
        pico.sendText(account.url);
        pico.sendFlag(account.outgoingProtocol == 1);
        pico.sendText(account.outgoingHost);
        pico.sendInt(account.outgoingPort);
        pico.sendText(account.outgoingUser);
        pico.sendText(account.outgoingPassword);
        pico.sendText(account.signature);
        pico.sendFlag(account.sendFormat == 1);
        pico.sendFlag(account.bccSelf == 1);
        pico.sendText(account.sendEncoding);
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

    /**
     * Queues the count of selected rows of a recipient list, then name and address of each, and
     * counts each as a use of that contact; a null list queues a count of 0.
     */
    static void sendRecipients(Pico pico, List list) {
        if (list == null) {
            pico.sendInt(0);
            return;
        }
        boolean[] selected = new boolean[list.size()];
        pico.sendInt(list.getSelectedFlags(selected));
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                ParsedAddress address = new ParsedAddress(list.getString(i));
                pico.sendTextOrEmpty(address.title);
                pico.sendTextOrEmpty(address.url);
                pico.recordRecipientUse(address);
            }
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

    static void sendFile(Pico pico, AttachmentLoader loader, String fileName) {
        pico.worker.sendFile(loader, fileName);
    }

    static void startWorker(Pico pico) {
        // 3.5 only: the shared image follows the attachments (flag, name, length, bytes).
        pico.sendFlag(pico.sharedImageData != null);
        if (pico.sharedImageData != null) {
            pico.sendTextOrEmpty(pico.attachmentName);
            pico.sendInt(pico.sharedImageData.length);
            for (int i = 0; i < pico.sharedImageData.length; i++) {
                pico.sendByte(pico.sharedImageData[i]);
            }
        }
        pico.worker.start();
    }

    static String stripParentheses(Pico pico, String text) {
        return stripParentheses(text);
    }

    static boolean addContact(Pico pico, ParsedAddress contact) {
        return pico.addContact(contact);
    }

    static void reloadContacts(Pico pico) {
        pico.reloadContacts();
    }

    static void showMessage(Pico pico, byte code, byte level, String message) {
        pico.showAlert(code, level, message);
    }
    private boolean pendingRefresh;
    private Vector pendingMessages;
    private Vector messageItems;
    private Form aboutForm;
    public static long bytesSent = 0L;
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
    private int messagesDraftsIndex;
    private int messagesSearchIndex;
    private int messagesRefreshIndex;
    private int messagesDeleteIndex;
    private int messagesSettingsIndex;
    private int messagesBackIndex;
    public static boolean debugEnabled;
    public static String userAgent;
    public static String phoneNumber;
    public static String deviceId;

    private void deleteSelectedRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(itemStoreName, false);
            store.deleteRecord(((ParsedAddress) currentItems.elementAt(itemList.getSelectedIndex())).id);
        } catch (RecordStoreException e) {
            // ignored, the entry is removed from the list anyway
        } finally {
            closeQuietly(null, store);
            // This runs in finally, so the entry leaves the list even when the store delete
            // failed. The selection is read a second time, so it must not change between the two
            // reads.
            currentItems.removeElementAt(itemList.getSelectedIndex());
        }
        showItemList();
        // The record list stays visible while it still has entries. An empty contact list returns
        // to the main menu, and an empty account list is handled below.
        if (currentItems.size() > 0) {
            display.setCurrent(itemList);
            return;
        }
        if (currentItems == contacts) {
            display.setCurrent(mainList);
            return;
        }
        // The last account was deleted
        settings.selectedAccounts = null;
        settings.selectedAccountCount = 0;
        saveSettings();
        // Once no accounts remain, the stored account selection is cleared and saved. The vector is
        // emptied before reloading so the reload does not add to old entries.
        accounts.removeAllElements();
        loadItems(true, this, accounts);
        display.setCurrent(emailMenuList);
    }

    private void deleteSelectedEntry() {
        // The index and record id are read before the store is touched, so a failed delete does
        // not affect which entry is removed from the list.
        int selectedIndex = savedList.getSelectedIndex();
        int recordId = ((SavedPage) savedItems.elementAt(selectedIndex)).recordId;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(getSavedStoreName(), false);
            store.deleteRecord(recordId);
        } catch (Exception e) {
            // ignored
        } finally {
            closeQuietly(null, store);
        }
        // This always runs, because every exception above is swallowed.
        savedItems.removeElementAt(selectedIndex);
        // When the last entry is gone, the list is not shown empty; the owning menu is shown
        // instead.
        if (savedItems.size() == 0) {
            if (savedItems == savedPages) {
                display.setCurrent(webMenuList);
                return;
            }
            display.setCurrent(emailMenuList);
            return;
        }
        // The list is rebuilt under its current title.
        showSavedList(savedList.getTitle());
    }

    private void deleteAllEntries() {
        try {
            // The whole store is dropped. Failures are ignored, including the case where the store
            // does not exist.
            RecordStore.deleteRecordStore(getSavedStoreName());
        } catch (Exception e) {
            // ignored
        }
        // This must be checked before either field is replaced, because it compares vector
        // identity.
        if (savedItems == savedMessages) {
            savedMessages = new Vector();
            display.setCurrent(emailMenuList);
            return;
        }
        savedPages = new Vector();
        display.setCurrent(webMenuList);
    }

    private static void deleteHistoryStore() {
        try {
            // A missing store throws and is ignored, so clearing an empty cache has no effect.
            RecordStore.deleteRecordStore("Picoh");
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void clearHistory() {
        deleteHistoryStore();
        display.setCurrent(webMenuList);
    }

    private void deleteSelectedShortcut() {
        // The list index is the index into typingShortcuts, as for Edit.
        Shortcut selectedShortcut = (Shortcut) typingShortcuts.elementAt(shortcutList.getSelectedIndex());
        if (selectedShortcut != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Picoy", false);
                store.deleteRecord(selectedShortcut.recordId);
            } catch (RecordStoreException e) {
                // ignored, the shortcut is removed from the list anyway
            } finally {
                closeQuietly(null, store);
                // This is in finally, so the shortcut leaves memory even when the record delete
                // failed.
                typingShortcuts.removeElement(selectedShortcut);
            }
        }
        showShortcutList();
    }

    private void removeSharedImage() {
        sharedImageData = null;
        attachmentName = null;
        // The command is removed from both compose screens, because either one may be the current
        // one.
        subjectForm.removeCommand(sharedImageCommand);
        bodyBox.removeCommand(sharedImageCommand);
        display.setCurrent(sharedImageReturnScreen);
    }

    private void deleteSelectedFeedItem() {
        IconEntry feedItem = getSelectedFeed();
        // With no selection, only the list is redrawn.
        if (feedItem != null) {
            int recordId = feedItem.recordNumber;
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
                if (command == noCommand) {
                    display.setCurrent(composeScreen);
                    return;
                }
                if (command == yesCommand) {
                    // Saying yes to the first question does not leave; it asks the save-draft
                    // question (type 6) next.
                    confirm((byte) 6, "Would you like to save this draft message?");
                }
                break;
            case 2:
                if (command == noCommand) {
                    display.setCurrent(itemList);
                    return;
                }
                if (command == yesCommand) {
                    deleteSelectedRecord();
                    return;
                }
                break;
            case 3:
                if (command == noCommand) {
                    showMessageList(-1, null, 3, null, false);
                    return;
                }
                if (command == yesCommand) {
                    deleteConfirmPending = false;
                    // confirmed is cleared first, so the resent send command goes through
                    // without asking again.
                    commandAction(doneCommand, currentList());
                    return;
                }
                break;
            case 4:
                if (command == noCommand) {
                    showTopView();
                    return;
                }
                if (command == yesCommand) {
                    deleteSelectedBookmark();
                    return;
                }
                break;
            case 5:
                if (command == noCommand) {
                    display.setCurrent(draftList);
                    return;
                }
                if (command == yesCommand) {
                    deleteSelectedDraft();
                    return;
                }
                break;
            case 6:
                // Both yes and no go on to the navigation below; the draft is saved only on yes.
                if (command == yesCommand) {
                    saveDraft();
                }
                // Where to go depends on which menu entries are still selected. Compose or reply
                // from messages returns to the message list or the last page, the browser returns
                // to its history, and anything else goes to the main menu.
                if (mainList.getSelectedIndex() == emailIndex
                        && (emailMenuList.getSelectedIndex() == idxReceive
                        || emailMenuList.getSelectedIndex() == idxSearch)) {
                    if (isLastPageOfType((byte) 4)) {
                        showTopPage();
                        return;
                    }
                    display.setCurrent(currentList());
                    return;
                }
                if (mainList.getSelectedIndex() == webIndex && history != null && history.size() > 0) {
                    showTopPage();
                    return;
                }
                showSelectedMenu();
                return;
            case 7:
                if (command == yesCommand) {
                    finishDraftSave();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(composeScreen);
                    return;
                }
                break;
            case 8:
                if (command == yesCommand) {
                    deleteSelectedEntry();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(savedList);
                    return;
                }
                break;
            case 9:
                if (command == yesCommand) {
                    deleteAllEntries();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(savedList);
                    return;
                }
                break;
            case 10:
                // In this question "no" adds the selected contact as a recipient, and "yes" leaves
                // without adding.
                if (command == noCommand) {
                    openToList();
                    return;
                }
                if (command == yesCommand) {
                    if (composeTarget == smsForm) {
                        display.setCurrent(phoneSmsReturnScreen);
                        return;
                    }
                    display.setCurrent(composeScreen);
                    return;
                }
                break;
            case 11:
                if (command == noCommand) {
                    display.setCurrent(smsForm);
                    return;
                }
                // Any command other than no runs the action, not only yes.
                startMediaCapture();
                return;
            case 12:
                if (command == yesCommand) {
                    handleMessageOperation(deleteCommand);
                    return;
                }
                if (command == noCommand) {
                    // This needs a non-empty history; lastElement throws on an empty Vector.
                    PageState page = (PageState) history.lastElement();
                    display.setCurrent(page.form);
                    return;
                }
                break;
            case 13:
                if (command == yesCommand) {
                    importContacts(true);
                    return;
                }
                if (command == noCommand) {
                    // Declining the overwrite restarts the add-contact flow on the record list.
                    commandAction(newContactCommand, itemList);
                    return;
                }
                break;
            case 14:
                if (command == yesCommand) {
                    deleteAllCredentials();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(authRealmList);
                    return;
                }
                break;
            case 15:
                if (command == yesCommand) {
                    deleteRealmCredentials();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(confirmReturnScreen);
                    return;
                }
                break;
            case 16:
                if (command == yesCommand) {
                    deleteAllCookies();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(cookieDomainList);
                    return;
                }
                break;
            case 17:
                if (command == yesCommand) {
                    deleteSelectedCookie();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(cookieNameList);
                    return;
                }
                break;
            case 18:
                if (command == yesCommand) {
                    deleteDomainCookies();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(cookieNameList);
                    return;
                }
                break;
            case 19:
                if (command == yesCommand) {
                    deleteAllFormData();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(formUrlList);
                    return;
                }
                break;
            case 20:
                if (command == yesCommand) {
                    deleteSelectedFormUrl();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(formUrlList);
                    return;
                }
                break;
            case 21:
                if (command == yesCommand) {
                    deleteAllFormElements();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(formElementList);
                    return;
                }
                break;
            case 22:
                if (command == yesCommand) {
                    deleteSelectedFormElement();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(formElementList);
                    return;
                }
                break;
            case 23:
                if (command == yesCommand) {
                    deleteShownFormElement();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(formElementForm);
                    return;
                }
                break;
            case 24:
                if (command == yesCommand) {
                    resetImageAttachment();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(smsForm);
                    return;
                }
                break;
            case 25:
                if (command == yesCommand) {
                    clearHistory();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(historyPeriodList);
                    return;
                }
                break;
            case 26:
                if (command == yesCommand) {
                    int selectedIndex = historyList.getSelectedIndex();
                    // getSelectedIndex returns -1 when nothing is selected, and then nothing is
                    // deleted.
                    if (selectedIndex >= 0) {
                        removeHistoryEntry((HistoryEntry) historyEntries.elementAt(selectedIndex), selectedIndex, true);
                    }
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(historyList);
                    return;
                }
                break;
            case 27:
                if (command == yesCommand) {
                    deleteSelectedShortcut();
                    return;
                }
                if (command == noCommand) {
                    display.setCurrent(shortcutList);
                    return;
                }
                break;
            case 28:
                if (command == yesCommand) {
                    removeSharedImage();
                    return;
                }
                // Anything other than yes returns to the image form.
                display.setCurrent(imageForm);
                return;
            case 29:
                if (command == yesCommand) {
                    deleteSelectedFeedItem();
                    return;
                }
                if (command == noCommand) {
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
        if (command == cancelCommand) {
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
                display.setCurrent(emailMenuList);
                return;
            }
            display.setCurrent(itemList);
            return;
        }
        if (command == saveCommand) {
            if (currentItems == accounts) {
                EmailAccount account = (EmailAccount) editedItem;
                // A form with one field holds only the address. This is the first step of adding
                // an account, before any server settings exist.
                if (itemForm.size() == 1) {
                    // Only the email address was entered, offer to look up the server settings
                    String address = ((TextField) itemForm.get(0)).getString();
                    int atIndex;
                    String domain = address != null && address.length() != 0
                            && (atIndex = address.indexOf('@')) != -1 ? address.substring(atIndex + 1) : null;
                    if (domain == null || domain.length() == 0) {
                        showAlert((byte) 120, (byte) 3,
                                "Email address was incomplete. Please retry adding an email account using your full email address, like 'joe@example.com'");
                        return;
                    }
                    emailConfigForm = createForm("Email Configuration");
                    emailConfigForm.addCommand(yesCommand);
                    emailConfigForm.addCommand(noCommand);
                    emailConfigForm.addCommand(cancelCommand);
                    emailConfigForm.append(new StringBuffer("Allow Pico to find suggested email server settings for: ")
                            .append(domain).append("?").toString());
                    emailConfigForm.setCommandListener(this);
                    display.setCurrent(emailConfigForm);
                } else {
                    if (advancedForm != null) {
                        account.title = ((TextField) advancedForm.get(0)).getString();
                        account.signature = ((TextField) advancedForm.get(1)).getString();
                        account.sendFormat = (byte) ((ChoiceGroup) advancedForm.get(2)).getSelectedIndex();
                        account.sendEncoding = ((TextField) advancedForm.get(3)).getString();
                        // An emptied number field keeps the account's value.
                        try {
                            account.messagesPerDisplay = Integer.parseInt(((TextField) advancedForm.get(4)).getString());
                        } catch (NumberFormatException e) {
                        }
                        boolean[] flags = new boolean[3];
                        ((ChoiceGroup) advancedForm.get(5)).getSelectedFlags(flags);
                        // Bit 1 is From, 2 is Subject and 4 is Date, so showing From and Date
                        // stores 5. These bits are decoded in the same order when the form is
                        // built.
                        account.headerFlags = (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0) | (flags[2] ? 4 : 0);
                        try {
                            account.previewLength = Integer.parseInt(((TextField) advancedForm.get(6)).getString());
                        } catch (NumberFormatException e) {
                        }
                        ((ChoiceGroup) advancedForm.get(7)).getSelectedFlags(flags);
                        account.bccSelf = (byte) (flags[0] ? 1 : 0);
                        account.spamFilter = (byte) (flags[1] ? 1 : 0);
                    }
                    if (outgoingSettingsForm != null) {
                        account.outgoingProtocol = (byte) ((ChoiceGroup) outgoingSettingsForm.get(0)).getSelectedIndex();
                        account.outgoingHost = ((TextField) outgoingSettingsForm.get(1)).getString();
                        try {
                            account.outgoingPort = Integer.parseInt(((TextField) outgoingSettingsForm.get(2)).getString());
                        } catch (NumberFormatException e) {
                            // A port that does not parse becomes 0. That counts as missing in the
                            // checks below and picks the "port" wording of the alert.
                            account.outgoingPort = 0;
                        }
                        account.outgoingUser = ((TextField) outgoingSettingsForm.get(3)).getString();
                        account.outgoingPassword = ((TextField) outgoingSettingsForm.get(4)).getString();
                    }
                    if (incomingSettingsForm != null) {
                        account.incomingProtocol = (byte) ((ChoiceGroup) incomingSettingsForm.get(0)).getSelectedIndex();
                        account.incomingUser = ((TextField) incomingSettingsForm.get(1)).getString();
                        account.incomingHost = ((TextField) incomingSettingsForm.get(2)).getString();
                        try {
                            account.incomingPort = Integer.parseInt(((TextField) incomingSettingsForm.get(3)).getString());
                        } catch (NumberFormatException e) {
                            account.incomingPort = 0;
                        }
                        account.imapStartFolder = imapStartFolderField.getString();
                        account.folderView = (byte) folderViewChoice.getSelectedIndex();
                    }
                    account.url = ((TextField) itemForm.get(0)).getString();
                    account.password = ((TextField) itemForm.get(1)).getString();
                    // The account is kept here whether or not the settings are complete.
                    // saveEditedAccount is called directly only when both incoming and outgoing are set.
                    currentAccount = account;
                    boolean hasIncoming = account.incomingHost != null && account.incomingHost.length() != 0
                            && account.incomingPort > 0;
                    boolean hasOutgoing = account.outgoingHost != null && account.outgoingHost.length() != 0
                            && account.outgoingPort > 0;
                    if (hasIncoming || hasOutgoing) {
                        if (hasIncoming) {
                            if (hasOutgoing) {
                                saveEditedAccount();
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
                // only after saveItem.
                if (lastCommand == newContactCommand) {
                    contact = new ParsedAddress();
                } else {
                    contact = (ParsedAddress) editedItem;
                }
                String contactEmail = ((TextField) itemForm.get(1)).getString();
                String contactPhone = ((TextField) itemForm.get(2)).getString();
                // A contact needs an email address or a phone number; a name alone is refused,
                // and a refused edit leaves the contact as it was.
                if ((contactEmail == null || contactEmail.length() == 0)
                        && (contactPhone == null || contactPhone.length() == 0)) {
                    showAlert((byte) -91, (byte) 3,
                            "You must specify at least an email address or phone number for each contact");
                    return;
                }
                contact.title = ((TextField) itemForm.get(0)).getString();
                contact.url = contactEmail;
                contact.extra = contactPhone;
                saveItem(contact);
                if (lastCommand == newContactCommand) {
                    contacts.addElement(contact);
                }
                showItemList();
                if (nextScreen == null) {
                    display.setCurrent(itemList);
                    return;
                }
                // The contact was added while picking recipients, so select it there
                String displayName = contact.format();
                int index = -1;
                if (toList != null) {
                    // The new name is appended to every recipient list that exists, so they stay
                    // in step with the contacts. The index comes from the last list appended,
                    // which assumes all lists have the same length.
                    index = toList.append(displayName, null);
                }
                if (ccList != null) {
                    index = ccList.append(displayName, null);
                }
                if (bccList != null) {
                    index = bccList.append(displayName, null);
                }
                if (nextScreen == toList) {
                    toList.setSelectedIndex(index, true);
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
            EmailAccount account = (EmailAccount) editedItem;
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
            advancedForm.addCommand(popImapCommand);
            advancedForm.addCommand(smtpCommand);
            advancedForm.addCommand(okCommand);
            advancedForm.addCommand(cancelCommand);
            advancedForm.append(createTextField("Display name: ", account.title, 128, TextField.ANY));
            advancedForm.append(createTextField("Signature: ", account.signature, 512, TextField.ANY));
            // Type 1 is an exclusive choice, so exactly one format is selected. Type 2 below
            // allows several.
            ChoiceGroup formatChoice = new ChoiceGroup("Send email as: ", Choice.EXCLUSIVE, new String[]{"HTML", "Plain text"}, null);
            formatChoice.setSelectedIndex(account.sendFormat, true);
            advancedForm.append(formatChoice);
            advancedForm.append(createTextField("Send email character encoding: ", account.sendEncoding, 16, TextField.ANY));
            // Constraint 2 is TextField.NUMERIC, and a size of 4 allows up to 9999 messages.
            advancedForm.append(createTextField("Messages per display: ",
                    new StringBuffer().append(account.messagesPerDisplay).toString(), 4, TextField.NUMERIC));
            ChoiceGroup headerChoice = new ChoiceGroup("Display message headers: ", Choice.MULTIPLE,
                    new String[]{"From", "Subject", "Date"}, null);
            headerChoice.setSelectedIndex(0, (account.headerFlags & 1) == 1);
            headerChoice.setSelectedIndex(1, (account.headerFlags & 2) == 2);
            headerChoice.setSelectedIndex(2, (account.headerFlags & 4) == 4);
            advancedForm.append(headerChoice);
            // NUMERIC with 3 characters allows up to 999 preview characters.
            advancedForm.append(createTextField("Number of preview characters of message body: ",
                    new StringBuffer().append(account.previewLength).toString(), 3, TextField.NUMERIC));
            ChoiceGroup miscChoice = new ChoiceGroup("Misc: ", Choice.MULTIPLE, new String[]{"Bcc to self", "Enable spam filter"}, null);
            miscChoice.setSelectedIndex(0, account.bccSelf == 1);
            miscChoice.setSelectedIndex(1, account.spamFilter == 1);
            advancedForm.append(miscChoice);
            display.setCurrent(advancedForm);
        }
    }

    /**
     * Shows the page limit field only while page caching is selected.
     */
    private void updateSavedPagesSettingsForm() {
        // The page limit field exists only at index 2 while item 0 of the caching choice is
        // selected. It is added when caching is turned on and removed when it is off.
        if (((ChoiceGroup) savedPagesSettingsForm.get(1)).isSelected(0)) {
            // NUMERIC with 2 characters limits the cache to at most 99 pages.
            savedPagesSettingsForm.append(createTextField("Max number of web pages to keep in memory: ",
                    new StringBuffer().append(settings.maxSavedPages).toString(), 2, TextField.NUMERIC));
            return;
        }
        // The size check keeps delete from failing when the field was never added.
        if (savedPagesSettingsForm.size() > 2) {
            savedPagesSettingsForm.delete(2);
        }
    }
  public static String appVendor;

  /**
   * Handles the account settings sub-forms. cancelCommand drops advancedForm before returning, so it
   * is rebuilt next time. okCommand returns and keeps every built form.
   */
  private void handleAdvancedSettingsCommand(Command c)
  {
    if (c == cancelCommand)
    {
      advancedForm = null;
      display.setCurrent(itemForm);
    }
    else if (c == okCommand)
    {
      display.setCurrent(itemForm);
    }
    else if (c == smtpCommand)
    {
        // The SMTP form is built once and then reused, so edits made on an earlier visit are still
        // there.
        if (outgoingSettingsForm != null)
        {
          display.setCurrent(outgoingSettingsForm);
          return;
        }
        // editedItem is cast to EmailAccount here and to ParsedAddress below, so on the
        // add-account path it must be an instance of both.
        EmailAccount account = (EmailAccount)editedItem;
        outgoingSettingsForm = createForm("SMTP Settings");
        outgoingSettingsForm.setCommandListener(this);
        outgoingSettingsForm.setItemStateListener(this);
        outgoingSettingsForm.addCommand(okCommand);
        outgoingSettingsForm.addCommand(cancelCommand);
        outgoingProtocolChoice = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, outgoingProtocols, null);
        outgoingSettingsForm.append(outgoingProtocolChoice);
        // outgoingProtocol indexes both the choice and outgoingProtocols, so it must lie within
        // that array.
        outgoingProtocolChoice.setSelectedIndex(account.outgoingProtocol, true);
        outgoingHostField = createTextField(outgoingProtocols[account.outgoingProtocol] + " Server", account.outgoingHost, 128, TextField.ANY);
        outgoingSettingsForm.append(outgoingHostField);
        // A port of zero or less is shown as an empty field rather than "0".
        String portText = (account.outgoingPort > 0) ? "" + account.outgoingPort : null;
        outgoingPortField = createTextField(outgoingProtocols[account.outgoingProtocol] + " Port: ", portText, 6, TextField.NUMERIC);
        outgoingSettingsForm.append(outgoingPortField);
        String smtpUsername;
        if (account.outgoingUser != null && account.outgoingUser.length() != 0)
        {
          smtpUsername = account.outgoingUser;
        }
        else if (lastCommand == cmdAddAccount)
        {
          smtpUsername = ((ParsedAddress)editedItem).url;
        }
        else
        {
          smtpUsername = null;
        }
        outgoingSettingsForm.append(createTextField("SMTP username: ", smtpUsername, 128, TextField.ANY));
        String smtpPassword;
        // An empty SMTP password falls back to the incoming-mail password.
        if (account.outgoingPassword != null && account.outgoingPassword.length() != 0)
        {
          smtpPassword = account.outgoingPassword;
        }
        else
        {
          smtpPassword = account.password;
        }
        outgoingSettingsForm.append(createTextField("SMTP password: ", smtpPassword, 128, TextField.PASSWORD));
        display.setCurrent(outgoingSettingsForm);
    }
    else if (c == popImapCommand)
    {
      if (incomingSettingsForm != null)
      {
        display.setCurrent(incomingSettingsForm);
        return;
      }
      EmailAccount account = (EmailAccount)editedItem;
      incomingSettingsForm = createForm("POP/IMAP Settings");
      incomingSettingsForm.setCommandListener(this);
      incomingSettingsForm.setItemStateListener(this);
      incomingSettingsForm.addCommand(okCommand);
      incomingSettingsForm.addCommand(cancelCommand);
      incomingProtocolChoice = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocols, null);
      incomingSettingsForm.append(incomingProtocolChoice);
      incomingProtocolChoice.setSelectedIndex(account.incomingProtocol, true);
      incomingUserField = createTextField(incomingProtocols[account.incomingProtocol] + " Username", account.incomingUser, 64, TextField.ANY);
      incomingSettingsForm.append(incomingUserField);
      incomingHostField = createTextField(incomingProtocols[account.incomingProtocol] + " Server", account.incomingHost, 128, TextField.ANY);
      incomingSettingsForm.append(incomingHostField);
      String portText = (account.incomingPort > 0) ? "" + account.incomingPort : null;
      incomingPortField = createTextField(incomingProtocols[account.incomingProtocol] + " Port: ", portText, 6, TextField.NUMERIC);
      incomingSettingsForm.append(incomingPortField);

      // These two items are created here but not appended. Both indices start at -1, which no
      // selected index equals.
      folderViewChoice = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[]{"All", "Subscribed"}, null);
      imapStartFolderField = createTextField("Start IMAP folder: ", account.imapStartFolder, 128, TextField.ANY);
      folderViewIndex = -1;
      lastProtocolIndex = -1;
      updateImapFields();
      display.setCurrent(incomingSettingsForm);
    }
  }

  /**
   * Entries with messageNumber -1 are folders and are refused before anything is sent. replyCommand
   * replies to the sender alone. replyAllCommand also passes messageEntry.addresses. forwardCommand sends no
   * recipients.
   */
  private void handleReplyForwardCommand(Command c)
  {
        PageInfo messageEntry;
        messageEntry = currentItem(-1);
        if (messageEntry.messageNumber == -1)
        {
          showAlert((byte)114, (byte)3, "Cannot reply or forward to a folder");
          return;
        }
        else if (c == forwardCommand)
        {
          prepareMessage(null, 2, messageEntry.accountNumber, null, null, null, "FWD: " + messageEntry.name, null, null, messageEntry.parentFolder, messageEntry.messageNumber, false, false, true, null, null);
        }
        else if (c == replyCommand)
        {
          ParsedAddress addr[] = new ParsedAddress[1];
          addr[0] = messageEntry.address;
          prepareMessage(null, 1, messageEntry.accountNumber, addr, null, null, "Re: " + messageEntry.name, null, null, messageEntry.parentFolder, messageEntry.messageNumber, false, false, true, null, null);
        }

        else if (c == replyAllCommand)
        {
          ParsedAddress addr[] = new ParsedAddress[1];
          addr[0] = messageEntry.address;
          prepareMessage(null, 1, messageEntry.accountNumber, addr, messageEntry.addresses, null, "Re: " + messageEntry.name, null, null, messageEntry.parentFolder, messageEntry.messageNumber, false, false, true, null, null);
        }
    // Reached only for messages, because the folder case returns first.
    showCompose();
  }

  /**
   * Queues one request between createWorker and worker.start(): the account settings, then parentFolder,
   * then messageNumber.
   */
  private void showMessageDetails()
  {
    PageInfo messageEntry = currentItem(-1);
    if (messageEntry.messageNumber == -1)
    {
      showAlert((byte)-119, (byte)3, "'Details' command only valid for messages, not folders");
      return;
    }
    createWorker((byte)6, false, false, (byte)0, false, null);
    sendIncomingSettings(messageEntry.accountNumber);
    sendText(messageEntry.parentFolder);
    sendInt(messageEntry.messageNumber);
    worker.start();
  }

  private void handleMessageListCommand(Command c)
  {
    if (c == cmdDetails)
    {
      stopWorker();
      showMessageDetails();
    }
    else if (c == moreMessagesCommand)
    {
      stopWorker();
      Vector frameEntries = frameItems();
      // Only entries counted by countDistinct(frameEntries, false) are fetched. Zero gives an alert and
      // no worker.
      int runCount = countAccountRuns(frameEntries, false);

      if (runCount == 0)
      {
        showAlert((byte)3, (byte)1, "No more messages");
      }
      else
      {
        pendingCommand = c;
        createWorker((byte)3, true, false, (byte)0, false, null);
        // runCount is sent first as the entry count. The loop below emits one entry per run of equal
        // ids.
        sendInt(runCount);
        if (countAccountRuns(frameEntries, true) > 1)
        {
          multipleSelected = true;
        }
        else
        {
          multipleSelected = false;
        }

        PageInfo messageEntry = null;
        int j = 0;
        // for each account only the last message of its run is sent
        while (j < frameEntries.size())
        {
          while ((j < frameEntries.size()) && ((messageEntry = (PageInfo)frameEntries.elementAt(j)).messageNumber == -1))
          {
            j++;
          }
          if (j < frameEntries.size())
          {
            int accountId = messageEntry.accountNumber;

            while ((j < frameEntries.size()) && (((PageInfo)frameEntries.elementAt(j)).accountNumber == accountId))
            {
              j++;
            }
            j--;
            messageEntry = (PageInfo)frameEntries.elementAt(j);
            sendIncomingSettings(messageEntry.accountNumber);
            // One less than the last message's width, so width 6 sends 5.
            sendInt(messageEntry.messageNumber - 1);
            sendText(messageEntry.parentFolder);
            j++;
          }
        }

        worker.start();
      }
    }

    else if (c == backCommand)
    {
      stopWorker();

      // Three exits: from search results, back to the compose screen or main form; from the root
      // frame, back to the account list; otherwise pop one frame.
      if (emailMenuList.getSelectedIndex() == idxSearch)
      {
        resetSession();
        if (searchAccountList != null)
        {
          display.setCurrent(searchAccountList);
        }
        else
        {
          display.setCurrent(searchForm);
        }
      }
      else if (fetchStack.size() == 1)
      {
        resetSession();
        if (accountChooserList == null)
        {
          display.setCurrent(emailMenuList);
        }
        else
        {
          display.setCurrent(accountChooserList);
        }
      }
      else
      {
        // Pops the top frame and shows the list that was under it.
        fetchStack.removeElement(peekFrame());
        display.setCurrent(currentList());
      }
    }
    else if ((c == openCommand) || (c == List.SELECT_COMMAND && !settings.touchscreen))
    {
      stopWorker();
      PageInfo messageEntry = null;
      messageEntry = currentItem(-1);
      // A message opens through loader 4. A folder goes through loader 3 as a one-entry request,
      // with -1 where a messageNumber would go and its folderPath as the trailing string.
      if (messageEntry.messageNumber != -1)
      {
        resetHistory();
        accounts.elementAt(messageEntry.accountNumber);

        messageEntry.isUnread = false;
        currentUrl = null;
        createWorker((byte)4, true, settings.loadImages, settings.imageQuality, settings.saveMessages, null);
        sendIncomingSettings(messageEntry.accountNumber);
        sendText(messageEntry.parentFolder);
        sendInt(messageEntry.messageNumber);
        sendText("");

        worker.start();
      }
      else
      {
        pendingCommand = openCommand;
        createWorker((byte)3, true, false, (byte)0, false, null);
        multipleSelected = false;
        sendInt(1);
        sendIncomingSettings(messageEntry.accountNumber);
        sendInt(-1);
        sendText(messageEntry.folderPath);
        worker.start();
      }
    }
    else
    {
      if (c == stopCommand)
      {
        stopWorker();
        List messageList = currentList();
        messageList.removeCommand(stopCommand);
        messageList.setTicker(null);
      }
      else if (c == deleteCommand || c == markReadCommand || c == markUnreadCommand)
      {
        stopWorker();
        pendingOperation = c;
        // confirmed is set only for delete. doneCommand reads it to decide whether to ask first.
        if (c == deleteCommand)
        {
          deleteConfirmPending = true;
        }
        int index = currentList().getSelectedIndex();
        showMessageList(index, null, 2, c, false);
      }
      else if (c == doneCommand)
      {
        stopWorker();

        int messageCount = currentList().size();

        if (messageCount == 0)
        {
          showMessageList(-1, null, 3, null, false);
        }
        else
        {
          // getSelectedFlags fills selectedRows and returns how many are set. With none selected, the
          // list simply closes.
          boolean selectedRows[] = new boolean[messageCount];
          int count = currentList().getSelectedFlags(selectedRows);
          if (count <= 0)
          {
            showMessageList(-1, null, 3, null, false);
          }
          else if ((pendingOperation == deleteCommand) && deleteConfirmPending && settings.confirmDelete)
          {
            confirm((byte)3, "Are you sure you want to delete all selected messages?");
          }
          else
          {
            // Same operation codes as handleMessageOperation. Any other pendingOperation leaves 0.
            int operationCode = 0;
            if (pendingOperation == deleteCommand)
            {
              operationCode = 7;
            }
            else if (pendingOperation == markReadCommand)
            {
              operationCode = 11;
            }
            else if (pendingOperation == markUnreadCommand)
            {
              operationCode = 12;
            }
            createWorker((byte)operationCode, true, false, (byte)0, false, null);
            sendInt(count);
            // The row number i is sent, but the item is looked up through messageIndexMap, which
            // must cover every row of the list.
            for (int i = 0; i < messageCount; i++)
            {
                if (selectedRows[i])
                {
                  PageInfo messageEntry = currentItem(messageIndexMap[i]);
                  sendIncomingSettings(messageEntry.accountNumber);
                  sendInt(i);
                  sendText(messageEntry.parentFolder);
                  sendInt(messageEntry.messageNumber);
                }
            }
            worker.start();
          }
        }
      }
      else if (c == cancelCommand)
      {
        stopWorker();
        showMessageList(-1, null, 3, null, false);
      }

      else if (c == replyCommand || c == replyAllCommand || c == forwardCommand)
      {
        stopWorker();
        handleReplyForwardCommand(c);
      }
      else if (c == refreshCommand)
      {
        stopWorker();
        // At the root frame, refresh repeats the command that opened the account. For a single
        // account that is selectCommand on emailMenuList. Deeper, the top frame is dropped and its
        // command replayed on the list below it.
        if (fetchStack.size() == 1)
        {
          if (accounts.size() > 1)
          {
            commandAction(nextCommand, accountChooserList);
          }
          else
          {
            commandAction(selectCommand, emailMenuList);
          }
        }
        else
        {
          Command cmd = peekFrame().openingCommand;
          fetchStack.removeElement(fetchStack.lastElement());
          commandAction(cmd, currentList());
        }
      }
    }
  }

  /**
   * isEmail true writes to "Picom" and tracks the entry in savedMessages. Otherwise it writes to
   * "Picop" and tracks it in savedPages. The success alert is chosen by which vector was
   * used.
   */
  private void saveSnapshot(PageState page, boolean isEmail)
  {
    String storeName;
    Vector savedItems;
    if (isEmail)
    {
      storeName = "Picom";
      savedItems = savedMessages;
    }
    else
    {
      storeName = "Picop";
      savedItems = savedPages;
    }
    boolean savedOk = true;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(storeName, true);

      String title = null;
      if (page.form != null)
      {
        title = page.form.getTitle();
      }

      if (title == null)
      {
        title = "<Untitled>";
      }
      // The title is cut to 64 characters, then padded until it is longer than 64. "Inbox" becomes
      // 65 characters, so at least 64 bytes are always available to copy.
      if (title.length() > 64)
      {
        title = title.substring(0, 64);
      }
      while (title.length() <= 64)
      {
        title = title + " ";
      }
      // the padded title is stored right after the record's first byte
      byte data[] = page.snapshot;
      byte titleBytes[] = title.getBytes();
      // Overwrites bytes 1 to 64 of page.snapshot in place, so data must hold at least 65 bytes. Byte
      // 0 is kept.
      System.arraycopy(titleBytes, 0, data, 1, 64);
      int slot = rs.addRecord(data, 0, data.length);
      savedItems.addElement(new SavedPage(slot, data));
    }
    catch (Exception ex)
    {
      // Any failure, including opening the store, ends in the error alert. The finally block still
      // closes the store.
      savedOk = false;
    }
    finally
    {
      closeQuietly(null, rs);
    }
    if (savedOk)
    {
      String msg;
      if (savedItems == savedMessages)
      {
        msg = "Email message has been successfully saved in 'Pico -> Email -> Saved Msgs'";
      }
      else
      {
        msg = "Web page has been successfully saved in 'Pico -> Web -> Saved Pages'";
      }
      // After a successful save, both save commands are removed and data is cleared, so the same
      // page cannot be saved twice.
      page.form.removeCommand(saveWebCommand);
      page.form.removeCommand(saveEmailCommand);
      page.snapshot = null;
      showAlert((byte)-105, (byte)1, msg);
    }
    else
    {
      showAlert((byte)-104, (byte)3, "Unable to save this document");
    }
  }

  /**
   * Single-message form of the doneCommand batch: count 1 and row 0. messageIndexMap is cleared
   * because no multi-selection applies.
   */
  private void handleMessageOperation(Command c)
  {
    int operationCode = 0;
    if (c == deleteCommand)
    {
      operationCode = 7;
    }
    else if (c == markReadCommand)
    {
      operationCode = 11;
    }
    else if (c == markUnreadCommand)
    {
      operationCode = 12;
    }
    messageIndexMap = null;

    createWorker((byte)operationCode, true, false, (byte)0, false, null);
    sendInt(1);
    PageInfo messageEntry = currentItem(-1);
    sendIncomingSettings(messageEntry.accountNumber);
    sendInt(0);
    sendText(messageEntry.parentFolder);
    sendInt(messageEntry.messageNumber);
    worker.start();
  }

  private void handleBrowseCommand(Command c)
  {
    // history must hold at least one page, since lastElement throws on an empty Vector.
    PageState page = (PageState)history.lastElement();
    if (c == backCommand)
    {
      stopWorker();

      // Temporary pages are removed without dispose and lead back to imageOpsList.
      if (page != null && page.isTemporary)
      {
        history.removeElement(page);
        display.setCurrent(imageOpsList);
        return;
      }

      // Nothing left to step back through, so control returns to whichever menu the current
      // selections point at.
      if (history.size() <= 1 && (page.pendingItems == null || page.pendingItems.size() <= 0))
      {
        if (history.size() == 1)
        {
          page = (PageState)history.lastElement();
          page.release();
        }

        // no earlier page or item left: return to the menu the page was opened from (the start
        // page while it is the current view: a home-menu command clears that)
        resetHistory();
        if (currentView != null)
        {
          display.setCurrent(currentView);
        }
        else if (mainList.getSelectedIndex() == rssIndex)
        {
          display.setCurrent(headlineList);
        }
        else if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() != idxSavedMsgs)
        {
          display.setCurrent(currentList());
        }
        else if (mainList.getSelectedIndex() == settingsIndex)
        {
          display.setCurrent(settingsList);
        }
        else if (mainList.getSelectedIndex() == webIndex && webMenuList.getSelectedIndex() == savedPagesItem)
        {
          display.setCurrent(savedList);
        }
        else if (mainList.getSelectedIndex() == webIndex && webMenuList.getSelectedIndex() == historyItem)
        {
          display.setCurrent(historyList);
        }
        else if (mainList.getSelectedIndex() == webIndex && webMenuList.getSelectedIndex() == bookmarksItem && bookmarkViews != null && bookmarkViews.size() > 0)
        {
          showTopView();
        }
        else if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxSavedMsgs)
        {
          display.setCurrent(savedList);
        }
        else if (mainList.getSelectedIndex() == helpIndex)
        {
          display.setCurrent(helpMenuList);
        }
        else
        {
          showSelectedMenu();
        }
        return;
      }

      // pendingItems works as a stack within a page. When it is empty, the page is released and
      // the previous page becomes current.
      if ((page.pendingItems == null) || (page.pendingItems.size() == 0))
      {
        history.removeElement(page);
        page.release();
        page = (PageState)history.lastElement();
      }
      if ((page.pendingItems == null) || (page.pendingItems.size() == 0))
      {
        display.setCurrent(page.form);
      }
      else
      {
        // The last visited item is popped and shown: either a whole list or an item inside the
        // page's screen.
        Object pendingItem = page.pendingItems.lastElement();
        page.pendingItems.removeElement(pendingItem);
        if (pendingItem instanceof List)
        {
          display.setCurrent((List)pendingItem);
        }
        else
        {
          showItemOrForm((Item)pendingItem, page.form);
        }
      }
    }
    else if (c == stopCommand)
    {
      stopWorker();
      Displayable pageForm = page.form;
      pageForm.removeCommand(stopCommand);
      pageForm.setTicker(null);
    }
    else if (c == addBookmarkCommand)
    {
      parkedBookmarkViews = bookmarkViews;
      // -1 is passed as the Bookmark's index, together with the page title, url and type.
      showBookmarkForm(true, new Bookmark(this, -1, page.form.getTitle(), page.url, page.type));
    }
    else if (c == saveWebCommand)
    {
      saveSnapshot(page, false);
    }
    else if (c == saveEmailCommand)
    {
      saveSnapshot(page, true);
    }
    else if (c == okCommand)
    {
      display.setCurrent(settingsList);
    }
    else if (c == topCommand)
    {
      // Jumps only if the page has an item for the anchor. Otherwise the command does nothing.
      Item item = findItemByAnchor(page, "#top");
      if (item != null)
      {
        showItemOrForm(item, page.form);
      }
    }
    else if (c == bottomCommand)
    {
      Item item = findItemByAnchor(page, "#bottom");
      if (item != null)
      {
        showItemOrForm(item, page.form);
      }
    }
    else if (c == replyCommand || c == replyAllCommand || c == forwardCommand)
    {
        handleReplyForwardCommand(c);
    }
    else if (c == deleteCommand)
    {
      // With confirmDelete off, the message is deleted without asking.
      if (settings.confirmDelete)
      {
        confirm((byte)12, "Are you sure you want to delete this message?");
      }
      else
      {
        handleMessageOperation(deleteCommand);
      }
    }
    else if (c == markReadCommand || c == markUnreadCommand)
    {
      handleMessageOperation(c);
    }
    else if (c == cmdDetails)
    {
      showMessageDetails();
    }
    else if (c == enterUrlCommand)
    {
      showUrlForm();
    }
    else if (c == reloadCommand)
    {
      // Reloads by removing and disposing the current page, then reopening its url with the same
      // type and fetch settings.
      if (history != null && history.size() > 0)
      {
        PageState reloadedPage = (PageState)history.lastElement();
        if (reloadedPage != null && reloadedPage.url != null)
        {
          history.removeElement(reloadedPage);
          reloadedPage.release();
          startPageRequest(reloadedPage.type, reloadedPage.url, reloadedPage.loadImages, reloadedPage.imageQuality, reloadedPage.keepCopy);
        }
      }
    }
    else if (c == findCommand)
    {
      // The Find form is rebuilt on each use, prefilled with lastSearchText and the stored
      // exactMatch flag.
      findForm = createForm("Find");
      findForm.append(createTextField("Search for: ", lastSearchText, 128, TextField.ANY));
      ChoiceGroup choice = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Exact match"}, null);
      choice.setSelectedIndex(0, settings.exactMatch);
      findForm.append(choice);

      findForm.addCommand(cancelCommand);
      findForm.addCommand(findFirstCommand);
      findForm.addCommand(findNextCommand);
      findForm.setCommandListener(this);
      display.setCurrent(findForm);
    }
  }

  private void handleSelectionCommand(Command c)
  {
    if (c == cancelCommand)
    {
      display.setCurrent(alphabetList);
    }
    else if (c == okCommand)
    {
      applySelection(selectionResultScreen);
      display.setCurrent(previousList);
    }
  }

  private void handleAlphabetCommand(Command c)
  {
    if (c == backCommand)
    {
      display.setCurrent(previousList);
    }
    else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.touchscreen))
    {
      String selectedLetter = alphabetList.getString(alphabetList.getSelectedIndex());
      selectionResultScreen = new List(selectedLetter, singleChoice ? List.EXCLUSIVE : List.MULTIPLE);
      int size = previousList.size();
      // keep only the addresses matching the chosen entry, with their selection state
      for (int i = 0; i < size; i++)
      {
        ParsedAddress address = new ParsedAddress(previousList.getString(i));
        if (contactMatches(selectedLetter, address))
        {
          int index = selectionResultScreen.append(address.format(), null);
          if (previousList.isSelected(i))
          {
            selectionResultScreen.setSelectedIndex(index, true);
          }
        }
      }
      selectionResultScreen.setCommandListener(this);
      selectionResultScreen.addCommand(cancelCommand);
      selectionResultScreen.addCommand(okCommand);
      display.setCurrent(selectionResultScreen);
    }
  }

  private void handleLockCommand(Command c)
  {
    if (c == exitCommand)
    {
      saveSettings();
      notifyDestroyed();
    }
    else if (c == okCommand)
    {
      // Compares against settings.password, which must not be null. A wrong entry clears the field
      // and keeps the lock screen up.
      if (settings.password.equals(((TextField)lockForm.get(0)).getString()))
      {
        display.setCurrent(mainList);
        return;
      }
      TextField field = (TextField)lockForm.get(0);
      field.delete(0, field.size());
      display.setCurrent(lockForm);
    }
  }

  private void handleFromListCommand(Command c)
  {
    if (c == backCommand)
    {
      if (mainList.getSelectedIndex() == webIndex)
      {
        PageState page = (PageState)history.lastElement();
        display.setCurrent(page.form);
      }
      else if (mainList.getSelectedIndex() == emailIndex)
      {
        if (emailMenuList.getSelectedIndex() != idxDrafts && emailMenuList.getSelectedIndex() != idxSend
            && emailMenuList.getSelectedIndex() == idxReceive)
        {
          PageState page = (PageState)history.lastElement();
          display.setCurrent(page.form);
        }
        else
        {
          display.setCurrent(emailMenuList);
        }
      }
      else
      {
        display.setCurrent(mainList);
      }
    }
    else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.touchscreen))
    {
      // The first selection after opening options swaps backCommand for cancelCommand. Later exits
      // then restore the list's earlier selection.
      if (optionsPending)
      {
        optionsPending = false;
        fromList.removeCommand(backCommand);
        fromList.addCommand(cancelCommand);
      }
      display.setCurrent(composeScreen);
    }
    else if (c == cancelCommand)
    {
      // Discards changes by restoring the selection the list had before.
      restoreSelection(fromList);
      display.setCurrent(composeScreen);
    }
  }

  private void showSmsScreen()
  {
    // While a search box exists it takes precedence over smsForm.
    if (smsTextBox != null)
    {
      display.setCurrent(smsTextBox);
    }
    else
    {
      display.setCurrent(smsForm);
    }
  }

    private void handleRecipientListCommand(Command command, Displayable displayable) {
        if (command == alphabetCommand) {
            // Offer only the letters that at least one contact starts with
            StringBuffer alphabet = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            // The current screen must be a List, or the cast throws. It is kept as the
            // screen the letter list came from.
            previousList = (List) display.getCurrent();
            alphabetList = new List("A-Z", List.IMPLICIT);
            alphabetList.setCommandListener(this);
            alphabetList.addCommand(backCommand);
            StringBuffer letter = new StringBuffer();
            int length = alphabet.length();
            for (int i = 0; i < length; i++) {
                // A single buffer is reused for each one-letter prefix.
                letter.setLength(0);
                letter.append(alphabet.charAt(i));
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
        if (command == cancelCommand) {
            // On the SMS form, Back asks for confirmation instead of leaving straight away.
            if (composeTarget == smsForm) {
                confirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
                return;
            }
            restoreSelection((List) displayable);
            display.setCurrent(composeScreen);
            return;
        }
        if (command == okCommand) {
            if (composeTarget == smsForm) {
                StringBuffer buffer = new StringBuffer();
                // A false result means some selected contacts were left out. The message form is
                // still updated, but the alert reporting the omission replaces it, and alert -92
                // leads back to smsForm.
                boolean allAdded = appendSelected(null, toList, buffer);
                if (buffer.length() == 0) {
                    showAlert((byte) -111, (byte) 3,
                            "Select at least one contact to send to. If you currently have no contacts, select 'New Contact' to create a contact.");
                } else {
                    int size;
                    // A form holding only its first item gets the recipients appended. An empty
                    // form gets no "To" line.
                    if ((size = smsForm.size()) == 1) {
                        smsForm.append(new StringItem("To: ", buffer.toString()));
                    } else if (size >= 2) {
                        int i;
                        // The search starts at 1 because item 0 is the text field that the
                        // attachment handler sets. The first item labelled "To" gets the new
                        // recipients.
                        for (i = 1; i < size; i++) {
                            Item item;
                            StringItem toItem;
                            String label;
                            if ((item = smsForm.get(i)) != null && item instanceof StringItem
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
                            if (smsForm.get(1) instanceof ImageItem) {
                                position = 2;
                            } else {
                                position = 1;
                            }
                            smsForm.insert(position, new StringItem("To: ", buffer.toString()));
                        }
                    }
                    if (allAdded) {
                        showSmsScreen();
                        return;
                    }
                    showAlert((byte) -92, (byte) 2,
                            "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                }
            } else {
                if (composeTarget != phoneForm) {
                    display.setCurrent(composeScreen);
                    return;
                }
                // The phone number comes from the highlighted entry's text, parsed by ParsedAddress.
                // With no selection or no number, alert -87 leads back to phoneForm.
                boolean found = false;
                int selectedIndex;
                String rowText;
                ParsedAddress contact;
                if ((selectedIndex = toList.getSelectedIndex()) != -1
                        && (rowText = toList.getString(selectedIndex)) != null && rowText.length() != 0
                        && (contact = new ParsedAddress(rowText)).extra != null && contact.extra.length() != 0) {
                    ((TextField) phoneForm.get(0)).setString(contact.extra);
                    found = true;
                }
                if (!found) {
                    showAlert((byte) -87, (byte) 3, "This contact has no phone number");
                    return;
                }
                display.setCurrent(phoneForm);
            }
        } else if (command == newContactCommand) {
            // Prepares the item list for adding a contact: contacts as items, no account settings,
            // and newContactCommand as the command that opened it.
            currentItems = contacts;
            itemStoreName = "Picoc";
            editedItem = null;
            lastCommand = newContactCommand;
            showItemForm(displayable, displayable);
        }
    }

    // Leaves an alert; where to go depends on which alert was shown
    private void handleAlertCommand(Command command) {
        // Cases that break without choosing a screen leave the display as it is. This happens in
        // -96, -95, -94, -93 and -76 when no branch matches. Only the default case falls back to
        // alertScreen.
        switch (alertType) {
            case -128:
                display.setCurrent(cookieDomainList);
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
                display.setCurrent(settingsList);
                return;
            case -125:
                authRealmList.delete(authRealmList.getSelectedIndex());
                if (authRealmList.size() > 0) {
                    display.setCurrent(authRealmList);
                    return;
                }
                display.setCurrent(settingsList);
                return;
            case -124:
            case -122:
                display.setCurrent(authRealmList);
                return;
            case -123:
                display.setCurrent(settingsList);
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
                display.setCurrent(itemList);
                return;
            case -111:
                display.setCurrent(alertScreen);
                return;
            case -106:
            case -99:
                showSmsScreen();
                return;
            case -102:
            case 101:
                display.setCurrent(emailMenuList);
                return;
            case -101:
                display.setCurrent(webMenuList);
                return;
            case -98:
                display.setCurrent(formElementList);
                return;
            case -97:
                display.setCurrent(formElementForm);
                return;
            case -96:
                // Mode 1 removes the entry from the first list. Modes 3 and 5 remove it from the
                // second list and, once that is empty, also from the first. Each empty list steps
                // back one screen, ending at settingsList.
                if (formDataDeleteMode == 1) {
                    formUrlList.delete(formUrlList.getSelectedIndex());
                    if (formUrlList.size() == 0) {
                        display.setCurrent(settingsList);
                        return;
                    }
                    display.setCurrent(formUrlList);
                    return;
                }
                if (formDataDeleteMode != 3 && formDataDeleteMode != 5) {
                    break;
                }
                formElementList.delete(formElementList.getSelectedIndex());
                if (formElementList.size() == 0) {
                    formUrlList.delete(formUrlList.getSelectedIndex());
                    if (formUrlList.size() == 0) {
                        display.setCurrent(settingsList);
                        return;
                    }
                    display.setCurrent(formUrlList);
                    return;
                }
                display.setCurrent(formElementList);
                return;
            case -95:
                if (formDataDeleteMode == 2) {
                    display.setCurrent(settingsList);
                    return;
                }
                if (formDataDeleteMode == 4) {
                    formUrlList.delete(formUrlList.getSelectedIndex());
                    if (formUrlList.size() == 0) {
                        display.setCurrent(settingsList);
                        return;
                    }
                    display.setCurrent(formUrlList);
                    return;
                }
                break;
            case -94:
                if (formDataDeleteMode == 1) {
                    display.setCurrent(formUrlList);
                    return;
                }
                if (formDataDeleteMode == 3) {
                    display.setCurrent(formElementList);
                    return;
                }
                if (formDataDeleteMode == 5) {
                    display.setCurrent(formElementForm);
                    return;
                }
                break;
            case -93:
                if (formDataDeleteMode == 2) {
                    display.setCurrent(settingsList);
                    return;
                }
                if (formDataDeleteMode == 4) {
                    display.setCurrent(formUrlList);
                    return;
                }
                break;
            case -92:
                display.setCurrent(smsForm);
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
                if (importFromMenu) {
                    if (contacts.size() == 0) {
                        commandAction(newContactCommand, itemList);
                        return;
                    }
                    commandAction(selectCommand, mainList);
                    return;
                }
                showItemList();
                display.setCurrent(itemList);
                return;
            case -87:
                display.setCurrent(phoneForm);
                return;
            case -86:
                display.setCurrent(webMenuList);
                return;
            case -84:
                display.setCurrent(alertScreen);
                return;
            case -83:
                display.setCurrent(shareUsingList);
                return;
            case -82:
                display.setCurrent(shareWhatList);
                return;
            case -81:
                display.setCurrent(shareUsingList);
                return;
            case -80:
                display.setCurrent(sharedImageReturnScreen);
                return;
            case -79:
                display.setCurrent(phoneSmsReturnScreen);
                return;
            case -78:
                if (rssMenuList.getSelectedIndex() == latestArticlesItem) {
                    display.setCurrent(rssMenuList);
                    return;
                }
                display.setCurrent(feedList);
                return;
            case -77:
                display.setCurrent(headlineList);
                return;
            case -76:
                // Back picks a screen from the addFeedList selection: 0 goes to
                // feedUrlForm, 1 to 3 go to feedResultList. Any other index, or a
                // form that is still null, goes to rssMenuList.
                if (command == backCommand) {
                    Displayable displayable = null;
                    switch (addFeedList.getSelectedIndex()) {
                        case 0:
                            displayable = feedUrlForm;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            displayable = feedResultList;
                            break;
                        default:
                            break;
                    }
                    if (displayable == null) {
                        displayable = rssMenuList;
                    }
                    display.setCurrent(displayable);
                    return;
                }
                if (command == viewFeedCommand) {
                    // The feed list is rebuilt, its last entry is selected, and it is handled as
                    // if the user picked it.
                    showFeedList(false);
                    feedList.setSelectedIndex(feedList.size() - 1, true);
                    commandAction(selectCommand, feedList);
                    return;
                }
                break;
            case -75:
                display.setCurrent(rssSettingsList);
                return;
            case -74:
                {
                    int selectedIndex;
                    if ((selectedIndex = addFeedList.getSelectedIndex()) != 1 && selectedIndex != 2
                            && selectedIndex != 3) {
                        display.setCurrent(rssMenuList);
                        return;
                    }
                    display.setCurrent(feedResultList);
                    return;
                }
            case -73:
                switch (addFeedList.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(feedUrlForm);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(feedResultList);
                        break;
                    default:
                        break;
                }
                return;
            case -72:
                display.setCurrent(feedSearchForm);
                return;
            case -71:
                display.setCurrent(feedUrlForm);
                return;
            case -70:
                if (addFeedList.getSelectedIndex() == 1) {
                    display.setCurrent(feedSearchForm);
                    return;
                }
                display.setCurrent(addFeedList);
                return;
            case -65:
                display.setCurrent(headlineList);
                return;
            case -64:
                display.setCurrent(rssMenuList);
                return;
            case 1:
                showItemOrForm(passwordItem, itemForm);
                return;
            case 3:
            case 114:
                showMessageList(-1, null, 3, null, false);
                return;
            case 100:
                display.setCurrent(searchForm);
                return;
            case 102:
                display.setCurrent(searchAccountList);
                return;
            case 103:
                fetchMessages((String) null);
                return;
            case 104:
                saveEditedAccount();
                return;
            case 105:
                commandAction(advancedCommand, itemForm);
                return;
            case 106:
                display.setCurrent(alertScreen);
                return;
            case 111:
                {
                    // The return screen depends on which main menu entry led here. An existing
                    // history entry's screen comes first where one is used.
                    PageState entry = topPage();
                    if (mainList.getSelectedIndex() == webIndex) {
                        if (entry == null) {
                            if (webMenuList.getSelectedIndex() == bookmarksItem) {
                                showTopView();
                                return;
                            }
                            display.setCurrent(mainList);
                            return;
                        }
                        display.setCurrent(entry.form);
                        return;
                    }
                    if (mainList.getSelectedIndex() == contactsIndex) {
                        display.setCurrent(itemList);
                        return;
                    }
                    if (mainList.getSelectedIndex() == rssIndex) {
                        if (entry != null) {
                            display.setCurrent(entry.form);
                            return;
                        }
                        if (rssMenuList.getSelectedIndex() != latestArticlesItem
                                && rssMenuList.getSelectedIndex() != myFeedsItem || headlineList == null) {
                            display.setCurrent(mainList);
                            return;
                        }
                        display.setCurrent(headlineList);
                        return;
                    }
                    if (mainList.getSelectedIndex() != emailIndex) {
                        display.setCurrent(mainList);
                        return;
                    }
                    if (emailMenuList.getSelectedIndex() != idxSend
                            && emailMenuList.getSelectedIndex() != idxDrafts) {
                        // Messages are reloaded only when there is no pending attachment or no
                        // history entry to go back to.
                        if (sharedImageData == null && attachmentName == null || entry == null) {
                            resetHistory();
                            display.setCurrent(currentList());
                            return;
                        }
                        display.setCurrent(entry.form);
                        return;
                    }
                    display.setCurrent(emailMenuList);
                    return;
                }
            case 118:
                display.setCurrent(accountChooserList);
                return;
            case 120:
                display.setCurrent(itemForm);
                return;
            case 121:
                showTopView();
                return;
            case 124:
                display.setCurrent(cookieDomainList);
                return;
            case 125:
            case 126:
                // 125 and 126 share this path, but only 125 removes the account entry. When
                // cookieNameList empties, the owning entry in cookieDomainList goes too. When that
                // empties, settingsList is shown.
                if (alertType == 125) {
                    cookieNameList.delete(cookieNameList.getSelectedIndex());
                }
                if (cookieNameList.size() > 0) {
                    display.setCurrent(cookieNameList);
                    return;
                }
                cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                if (cookieDomainList.size() > 0) {
                    display.setCurrent(cookieDomainList);
                    return;
                }
                display.setCurrent(settingsList);
                return;
            case 127:
                // Only cookieAction 2 removes the highlighted entry from cookieDomainList before
                // leaving.
                if (cookieAction == 2) {
                    cookieDomainList.delete(cookieDomainList.getSelectedIndex());
                    if (cookieDomainList.size() > 0) {
                        display.setCurrent(cookieDomainList);
                        return;
                    }
                    display.setCurrent(settingsList);
                    return;
                }
                display.setCurrent(settingsList);
                return;
            default:
                display.setCurrent(alertScreen);
                break;
        }
    }

    private void handleAccountCommand(Command command) {
        if (command == backCommand) {
            display.setCurrent(emailMenuList);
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
            createWorker((byte) 3, true, false, (byte) 0, false, null);
            sendInt(selectedCount);
            if (selectedCount > 1) {
                multipleSelected = true;
            } else {
                multipleSelected = false;
            }
            // Chooser entries are taken to be in the same order as accounts, index for index.
            for (int i = 0; i < accounts.size(); i++) {
                if (accountChooserList.isSelected(i)) {
                    sendIncomingSettings(i);
                    sendInt(-1);
                    sendText("");
                }
            }
            // The worker starts only after every selected account has been passed to
            // sendIncomingSettings.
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
        // An empty list on the message form opens the file picker directly; the backup is still
        // taken, since the picker returns to the list and Back there restores from it.
        if (attachmentList.size() == 0 && composeTarget == smsForm) {
            backupAttachments();
            attachmentPicker.show(this, display, attachmentList, false, null, null,
                    settings.touchscreen, settings.confirmDelete);
            return;
        }
        // Names are backed up before the list is shown, so Back can restore them.
        backupAttachments();
        display.setCurrent(attachmentList);
    }

    private void handleAttachmentCommand(Command command) {
        if (command == okCommand) {
            if (composeTarget != smsForm) {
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
            int formSize = smsForm.size();
            Item item = null;
            boolean hasAttachmentItem = false;
            String label;
            // Only the last form item is checked, so the Attachments item must always stay at the
            // end of smsForm.
            if (formSize > 0 && (item = smsForm.get(formSize - 1)) != null && item instanceof StringItem
                    && (label = item.getLabel()) != null && label.startsWith("Attachments")) {
                hasAttachmentItem = true;
            }
            if (hasAttachmentItem) {
                if (empty) {
                    smsForm.delete(formSize - 1);
                } else {
                    ((StringItem) item).setText(buffer.toString());
                }
            } else if (!empty) {
                smsForm.append(new StringItem("Attachments: ", buffer.toString()));
            }
            // removeAttachmentShown records whether removeAttachmentCommand is on smsForm. It is flipped together
            // with the command so the command is never added twice or removed when absent.
            if (empty) {
                if (removeAttachmentShown) {
                    smsForm.removeCommand(removeAttachmentCommand);
                    removeAttachmentShown = false;
                }
                showSmsScreen();
                return;
            }
            if (!removeAttachmentShown) {
                smsForm.addCommand(removeAttachmentCommand);
                removeAttachmentShown = true;
            }
            // Text kept in smsTextBox is copied into the form's first field once, then dropped.
            if (smsTextBox != null) {
                ((TextField) smsForm.get(0)).setString(smsTextBox.getString());
                smsTextBox = null;
            }
            display.setCurrent(smsForm);
        } else {
            if (command == deleteAttachmentCommand) {
                int selectedIndex;
                if ((selectedIndex = attachmentList.getSelectedIndex()) != -1) {
                    attachmentList.delete(selectedIndex);
                }
                display.setCurrent(attachmentList);
                return;
            }
            if (command == cancelCommand) {
                // Back undoes edits made since the list was opened by putting the backed-up names
                // back.
                restoreAttachments();
                if (composeTarget == smsForm) {
                    showSmsScreen();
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
     * The account's email address, which Edit on a draft matches to pick the account again.
     * Returns null for any index outside accounts, including -1 when nothing is selected.
     */
    private String getAccountAddress(int index) {
        if (index >= 0 && index < accounts.size()) {
            return ((ParsedAddress) accounts.elementAt(index)).url;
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
     * optional data. Readers must use the same order. Returns false when building the bytes or
     * writing the record fails.
     */
    private boolean saveDraft() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        boolean success = true;
        try {
            String accountAddress;
            // Uses the highlighted sender when any is selected, otherwise the first account. An
            // empty string is stored when neither gives a name.
            if (countSelected(fromList) > 0) {
                accountAddress = getAccountAddress(fromList.getSelectedIndex());
            } else {
                accountAddress = getAccountAddress(0);
            }
            if (accountAddress == null || accountAddress.length() == 0) {
                accountAddress = "";
            }
            out.writeUTF(accountAddress);
            writeSelection(out, toList);
            writeSelection(out, ccList);
            writeSelection(out, bccList);
            if (isSubjectEmpty()) {
                out.writeUTF("");
            } else {
                out.writeUTF(((TextField) subjectForm.get(0)).getString());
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
            // The name, length and bytes are written only when sharedImageData is set, so a reader can
            // only find this block by checking for bytes left after the attachment names. With no
            // data and no attachments the record ends with the int 0.
            if (sharedImageData != null) {
                if (attachmentName == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(attachmentName);
                }
                out.writeInt(sharedImageData.length);
                out.write(sharedImageData, 0, sharedImageData.length);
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
                return false;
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
        if (mainList.getSelectedIndex() == emailIndex) {
            display.setCurrent(emailMenuList);
            return;
        }
        if (mainList.getSelectedIndex() == webIndex) {
            display.setCurrent(webMenuList);
            return;
        }
        display.setCurrent(mainList);
    }
    private boolean exiting;
    private int COMPOSE_TO;
    private int COMPOSE_FROM;
    private int COMPOSE_CC;
    private int COMPOSE_BCC;
    private int COMPOSE_SUBJECT;
    private int COMPOSE_ATTACH;
    private int COMPOSE_CANCEL;

    // settings
    private int generalSettingsIndex;
    private int touchscreenSettingsIndex;
    private int browserSettingsIndex;
    private int smsSettingsIndex;
    private int rssSettingsIndex;
    private int twitterSettingsIndex;
    private int cookiesIndex;
    private int authIndex;
    private int imageSettingsIndex;
    private int savedPagesSettingsIndex;
    private int myInfoIndex;
    private int formDataIndex;
    private int linkSetsIndex;
    private int miscSettingsIndex;
    private Form extraForm = null;
    private static Command confirmedCommand;
    private TextField nameField;
    private TextField urlField;
    private TextField userField;
    private TextField passwordField;
    private ChoiceGroup typeChoice;
    private ChoiceGroup modeChoice;
    private ChoiceGroup optionChoice;
    private int selectedChoiceIndex;
    private TextField valueField;

    public static String platformName;
    public static String deviceModel;
    public static String localeName;
    public static String encodingName;
    public static String configurationName;
    public static String profileName;
    public static Font font;

    private void finishDraftSave()
    {
        if (confirmedCommand == saveCommand) {
        	// Read before saving, so the alert reports whether this save created the draft or
        	// updated an existing one. A draftRecordId of -1 means no stored draft yet.
        	boolean originallyNew = (draftRecordId == -1);

			boolean result = saveDraft();
			if (!result) {
				showAlert((byte) -117, (byte) 3, "Failed to save this draft");
				return;
			} else {
                if (originallyNew) {
				    showAlert((byte) -116, (byte) 1, "Successfully saved message in 'Pico -> Email -> Drafts'");
                } else {
                    showAlert((byte) -115, (byte) 1, "Successfully updated message in 'Pico -> Email -> Drafts'");
                }
			}
        }
		// save, then leave the compose screen
		else {
			boolean result = saveDraft();
			if (result) {
				showSelectedMenu();
			} else {
				composeScreen = display.getCurrent();
				showAlert((byte) -117, (byte) 3, "Failed to save this draft");
			}
		}
    }

    private void confirmDraftSave()
    {
        // The compose screen is captured before a prompt can replace it on the display.
        composeScreen = display.getCurrent();
        // Replies and forwards (composeMode above zero) must be confirmed, because the quoted
        // original is not kept with a draft. New messages are saved with no prompt.
        if (composeMode > 0) {
            confirm((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item. Proceed?");
        } else {
            finishDraftSave();
        }
    }

    private void handleSubjectFormCommand(Command cmd)
    {
        if (cmd == cancelCommand) {
            // Only a message started from Inbox -> Compose is offered a draft save. Every other
            // path just confirms that sending is abandoned.
            composeScreen = display.getCurrent();
            if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxDrafts) {
                confirm((byte) 6, "Would you like to save this draft message?");
            } else {
                confirm((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (cmd == msgBodyCommand) {
            display.setCurrent(bodyBox);
        } else if (cmd == toCommand) {
            openToList();
        } else if (cmd == ccCommand) {
            openCcList();
        } else if (cmd == bccCommand) {
            openBccList();
        } else if (cmd == fromCommand) {
            refreshFromList();
        } else if (cmd == previewCommand) {
            showPreview();
        } else if (cmd == attachmentsCommand) {
            showAttachments();
        } else if (cmd == saveCommand || cmd == saveExitCommand) {
            // finishDraftSave reads confirmedCommand to decide between staying on the compose
            // screen and leaving it, so it must be set before confirmDraftSave runs.
            confirmedCommand = cmd;
            confirmDraftSave();
        } else if (cmd == sharedImageCommand) {
            showSharedImage();
        }
    }

    private void handleBodyCommand(Command cmd)
    {
        if (cmd == cancelCommand) {
            composeScreen = display.getCurrent();
            if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxDrafts) {
                confirm((byte) 6, "Would you like to save this draft message?");
            } else {
                confirm((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (cmd == subjectCommand) {
            display.setCurrent(subjectForm);
        } else if (cmd == toCommand) {
            openToList();
        } else if (cmd == ccCommand) {
            openCcList();
        } else if (cmd == bccCommand) {
            openBccList();
        } else if (cmd == fromCommand) {
            refreshFromList();
        } else if (cmd == previewCommand) {
            showPreview();
        } else if (cmd == attachmentsCommand) {
            showAttachments();
        } else if (cmd == saveCommand || cmd == saveExitCommand) {
            confirmedCommand = cmd;
            confirmDraftSave();
        } else if (cmd == sharedImageCommand) {
            showSharedImage();
        }
    }

    private void handleSearchFormCommand(Command cmd)
    {
        if (cmd == backCommand) {
            display.setCurrent(emailMenuList);
        } else if (cmd == nextCommand) {
            String searchString = ((TextField)searchForm.get(0)).getString();
            // Blank or whitespace-only input is rejected before any account is searched.
            if (searchString == null || searchString.trim().length() == 0) {
                showAlert((byte) 100, (byte) 3, "Enter at least one search word");
            } else {
                // With one account there is nothing to choose. searchAccountList is cleared so
                // sendSearchRequest sees no account picker.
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

    private void handleSearchAccountsCommand(Command cmd)
    {
        if (cmd == backCommand) {
            display.setCurrent(searchForm);
        } else if (cmd == searchCommand) {
            // At least one account must be checked in the multiple-choice list.
            if (countSelected(searchAccountList) == 0) {
                showAlert((byte) 102, (byte) 3, "Select at least one account to search");
            } else {
                sendSearchRequest();
            }
        }
    }

    private void handleStatsCommand(Command cmd)
    {
        if (cmd == okCommand || cmd == backCommand) {
            display.setCurrent(helpMenuList);
        } else if (cmd == resetCommand) {
            settings.resetBytes = 0L;
            smsSinceReset = 0L;
            mmsSinceReset = 0L;
            // The statistics period restarts now, and the settings are saved so the reset survives
            // a restart.
            settings.resetTime = new Date().getTime();
            saveSettings();
            // Re-dispatches selectCommand against helpMenuList, whose highlighted entry is unchanged,
            // so the statistics screen is rebuilt from the values just reset.
            commandAction(selectCommand, helpMenuList);
        }
    }

    private void updateLinkSetsForm()
    {
        // Item 1 exists only while option 0 of item 0 is selected, and it is removed when that
        // option is cleared.
        if (((ChoiceGroup) linkSetsForm.get(0)).isSelected(0)) {
            linkSetsForm.append(createTextField("Minimum number of links in a set: ", String.valueOf(settings.minLinksInSet), 3, TextField.NUMERIC));
        } else {
            if (linkSetsForm.size() > 1) {
                linkSetsForm.delete(1);
            }
        }
    }

    private void updateImageQualityChoice()
    {
        if (((ChoiceGroup) imageSettingsForm.get(0)).isSelected(0)) {
            // The size check stops repeated state changes from appending a second quality choice.
            if (imageSettingsForm.size() == 1) {
                // Choice positions 0..2 map straight to settings.imageQuality, which
                // handleImageSettingsCommand stores back as a byte.
                ChoiceGroup imageQuality = new ChoiceGroup("Image quality: ", ChoiceGroup.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
                imageQuality.setSelectedIndex(settings.imageQuality, true);
                imageSettingsForm.append(imageQuality);
            }
        } else {
            if (imageSettingsForm.size() > 1) {
                imageSettingsForm.delete(1);
            }
        }
    }

    private void showTwitterForm(Displayable nextScreen, Displayable previousScreen, boolean okEnabled)
    {
        // These are kept for the form's command handling: one screen follows OK or Save, the other
        // follows Back.
        this.twitterNextScreen = nextScreen;
        this.twitterBackScreen = previousScreen;

        twitterForm = createForm("Twitter");
        // OK continues to the next screen, while Save appears when the form is only editing the
        // stored setting.
        if (okEnabled) {
            twitterForm.addCommand(okCommand);
        } else {
            twitterForm.addCommand(saveCommand);
        }
        twitterForm.addCommand(cancelCommand);
        twitterForm.append(createTextField("Twitter username or email: ", settings.twitterUser, 64, TextField.ANY));
        twitterForm.setCommandListener(this);
        display.setCurrent(twitterForm);
    }

	 private void placePhoneCall(String numberToDial)
    {
    	try {
			// Any failure from the platform request, including an unsupported tel: scheme, ends in
			// an alert rather than propagating.
			platformRequest("tel:" + numberToDial);
		} catch (Exception e) {
			showAlert((byte) -113, (byte) 3, "Unable to place this phone call");
		}
    }

    private void handleItemListCommand(Command cmd)
    {
        // On non-touch devices the select key acts as Edit. On touchscreens SELECT_COMMAND matches
        // no branch below and only clears state.
        if (cmd == List.SELECT_COMMAND && !settings.touchscreen) {
            cmd = editCommand; // select highlighted entry
        }
        lastCommand = cmd;

		// drop the editing state of the previously shown item
        editedItem = null;
        itemForm = null;
        advancedForm = null;
        incomingSettingsForm = null;
        imageSettingsForm = null;
        outgoingSettingsForm = null;
        nameField = null;
        urlField = null;
        userField = null;
        passwordField = null;
        extraForm = null;
        typeChoice = null;
        modeChoice = null;
        optionChoice = null;
        lastProtocolIndex = -1;
        selectedChoiceIndex = -1;
        valueField = null;
        currentAccount = null;
        System.gc();

        if (cmd == activeCommand) {
            editedItem = null;
            showItemForm(null, null);
        } else if (cmd == editCommand) {
            // Requires a highlighted entry. getSelectedIndex returns -1 on an empty list, and
            // elementAt would then throw.
            editedItem = currentItems.elementAt(itemList.getSelectedIndex());
            showItemForm(null, null);
        } else if (cmd == deleteCommand) {
            if (settings.confirmDelete) {
                ParsedAddress item = (ParsedAddress)currentItems.elementAt(itemList.getSelectedIndex());
                confirm((byte) 2, fillPlaceholder("Are you sure you want to delete '%1'?", item.format()));
            } else {
                deleteSelectedRecord();
            }
        } else if (cmd == backCommand) {
			// Contacts return to the home list, while other item lists return to the account list.
			if (currentItems == contacts) {
				display.setCurrent(mainList);
		    } else {
		        display.setCurrent(emailMenuList);
		    }
        } else if (cmd == cmdCall) {
            ParsedAddress contact = (ParsedAddress)currentItems.elementAt(itemList.getSelectedIndex());
            if (contact.extra != null && contact.extra.length() != 0) {
                showPhoneForm(contact);
            } else {
                showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", contact.format()));
            }
        } else if (cmd == smsCommand) {
            ParsedAddress contact = (ParsedAddress)currentItems.elementAt(itemList.getSelectedIndex());
            if (hasAddress(contact)) {
                showSmsForm(contact, null, null, null);
            } else {
                // Without an mmsSender, the missing-number alert appears only when an smsSender
                // exists. With neither, the command silently does nothing.
                if(mmsSender == null)
                {
                	if(smsSender != null)
                	{
			            showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", contact.format()));
                	}
                	return;
                }
                showAlert((byte) -88, (byte) 3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", contact.format()));
            }
        } else if (cmd == importCommand) {
            importContacts(false);
        } else if (cmd == shareCommand) {
            shareWhatList = null;
            editedItem = currentItems.elementAt(itemList.getSelectedIndex());
            stopWorker();
            showShareOptions();
        }
    }

    private void handlePromptCommand(Command cmd)
    {
        if (cmd == yesCommand) {
            PageInfo item = currentItem(-1);
            currentUrl = null;
            // The loader is created first. Its parameters go out in this order between createWorker
            // and worker.start().
            createWorker((byte) 4, true, settings.loadImages, settings.imageQuality, settings.saveMessages, null);
            sendIncomingSettings(item.accountNumber);
			sendText(item.parentFolder);
            sendInt(item.messageNumber);
            sendText(promptId + ".Y");
            worker.start();
        } else if (cmd == noCommand) {
            // lastElement throws on an empty Vector, so Skip is only valid while history holds a
            // page.
            PageState page = (PageState) history.lastElement();
            commandAction(backCommand, page.form);
        }
    }

    private boolean isLastPageOfType(byte type)
    {
        PageState page;
        // Returns false for missing or empty history and for a null top page. Only a top page of
        // the given type gives true.
        if (history == null || history.size() <= 0) {
                return false;
        } else {
            page = (PageState) history.lastElement();
            if (page == null) {
                return false;
            } else if (page.type == type) {
                return true;
            } else {
                return false;
            }
        }
    }

    private PageState topPage()
    {
        PageState page = null;
        if (history != null && history.size() > 0) {
            page = (PageState) history.lastElement();
        }
        return page;
    }

    private void showTopPage()
    {
        PageState page = topPage();
        if (page != null) {
            display.setCurrent(page.form);
        }
    }

    /**
     * OK returns to the top history page when it is in state 4, otherwise to the active list.
     */
    private void handleDetailsCommand(Command cmd)
    {
        if (cmd == okCommand) {
            if (isLastPageOfType((byte) 4)) {
                showTopPage();
            } else {
                display.setCurrent(currentList());
            }
        }
    }

    private void handleOutgoingSettingsCommand(Command cmd)
    {
        if (cmd == cancelCommand) {
            // Back discards the options form so it is rebuilt next time. Any other command keeps
            // its edits, and both return to the edit form.
            outgoingSettingsForm = null;
        }
        display.setCurrent(advancedForm);
    }

    private void handleIncomingSettingsCommand(Command cmd)
    {
        if (cmd == cancelCommand) {
            // Back discards the detail form, while other commands keep it. Both return to the edit
            // form.
            incomingSettingsForm = null;
        }
        display.setCurrent(advancedForm);
    }

    private void handleImageSettingsCommand(Command cmd)
    {
        if (cmd == saveCommand) {
            // Images are on exactly when option 0 is chosen. Quality is read only if its choice is
            // still present on the form, otherwise the stored value is kept.
            settings.loadImages = ((ChoiceGroup)imageSettingsForm.get(0)).getSelectedIndex() == 0;
            if (imageSettingsForm.size() > 1) {
                int quality = ((ChoiceGroup)imageSettingsForm.get(1)).getSelectedIndex();
                settings.imageQuality = (byte)quality;
            }
			saveSettings();
        }
        // Dropped on every exit, whether saved or not, so the next visit rebuilds the form from
        // settings.
        imageSettingsForm = null;
        display.setCurrent(settingsList);
    }

    private void handleEmailConfigCommand(Command cmd)
    {
        if (cmd == cancelCommand) {
            display.setCurrent(itemForm);
        } else {
            // The URL is read up front, though only Go uses it. Skip goes straight to account
            // setup with no account index.
            String url = ((TextField)itemForm.get(0)).getString();
            if (cmd == noCommand) {
                showAccountSetup(-1, false);
            } else if (cmd == yesCommand) {
                // Fetches with images on at quality 2 and with caching off.
                createWorker((byte) 1, false, true, (byte)2, false, null);
                sendText(url);
                worker.start();
            }
        }
    }

    private void prepareRecipients(Form nextScreen, boolean forPhoneOnly, ParsedAddress addr)
    {
        // A single address is wrapped in a one-element array, and a null address gives a null
        // array.
        ParsedAddress toRecipients[] = null;
        if (addr != null) {
            toRecipients = new ParsedAddress[1];
            toRecipients[0] = addr;
        }
	    // Only contacts with a phone number are offered for phone-only use, or whenever mmsSender is absent.
	    boolean phoneRequired = forPhoneOnly || mmsSender == null;
        prepareMessage(nextScreen, 0, -1, toRecipients, null, null, null, null, null, null, -1, forPhoneOnly, phoneRequired, false, null, null);
    }

    private void showPhoneForm(ParsedAddress addr)
    {
        // The screen to return to is captured before the phone form replaces it.
        phoneSmsReturnScreen = display.getCurrent();
        phoneForm = createForm("Phone");
        String num;
        // With no contact, the number field starts empty.
        if (addr == null) {
            num = null;
        } else {
            num = addr.extra;
        }
        phoneForm.append(createTextField("Phone #: ", num, 32, TextField.PHONENUMBER));
        prepareRecipients(phoneForm, true, addr);

		composeScreen = phoneForm;
        phoneForm.addCommand(contactsCommand);
        phoneForm.addCommand(cmdCall);
        phoneForm.addCommand(cancelCommand);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
    }

    private void showSmsForm(ParsedAddress addr, String fileName, byte[] image, String body)
    {
	deliveryForm = null;
	this.smsAttachmentName = fileName;
            Pico.smsImageData = image;

        phoneSmsReturnScreen = display.getCurrent();
        boolean messageFits = true;
        TextField smsMessage = null;
        try {
		// A full-screen TextBox is offered only for text-only messages. When image bytes are
		// passed, smsTextBox stays null and every later smsTextBox step is skipped.
		if (Pico.smsImageData == null) {
            // TextBox and TextField throw IllegalArgumentException when the body is longer than
            // settings.smsLength or the size is not positive. The catch then skips the whole form
            // setup and shows the size alert instead.
            smsTextBox = new TextBox("SMS Message", body, settings.smsLength, TextField.ANY);
        } else {
            smsTextBox = null;
        }
        smsForm = createForm("SMS/MMS Message");
            smsMessage = createTextField("Text: ", body, settings.smsLength, TextField.ANY);
        } catch (IllegalArgumentException e) {
            messageFits = false;
        }
        if (!messageFits) {
            showAlert((byte) -79, (byte) 3, fillPlaceholder("Message too large. Change maximum message size at: %1 -> Settings -> SMS", "Pico"));
        } else {
            smsForm.append(smsMessage);
		// Attaching needs both an SMS sender and an attachment picker. The same command is
		// mirrored onto the text box so it is reachable from either screen.
		if (mmsSender != null && attachmentPicker != null) {
                removeAttachmentShown = false;
                smsForm.addCommand(cmdAttach);
                if (smsTextBox != null) {
                    smsTextBox.addCommand(cmdAttach);
            }
        }
            if (mmsSender != null) {
            // Replacing an attachment needs a crypto engine as well as an SMS sender.
            if (camera != null) {
			smsForm.addCommand(snapPhotoCommand);
                if (smsTextBox != null) {
                    smsTextBox.addCommand(snapPhotoCommand);
            }
            }
            if (Pico.smsImageData == null) {
                hasSmsImage = false;
            } else {
                // If the image bytes cannot be decoded, the image is dropped and the form carries
                // on as a text message without the remove-attachment command.
                try {
                    ImageItem imageItem = new ImageItem("", Image.createImage(Pico.smsImageData, 0, Pico.smsImageData.length), ImageItem.LAYOUT_DEFAULT, "");
                smsForm.append(imageItem);
			    smsForm.addCommand(removeImageCommand);
                hasSmsImage = true;
                } catch (Exception e) {
                    Pico.smsImageData = null;
                    hasSmsImage = false;
                }
            }
            }
            prepareRecipients(smsForm, false, addr);
            composeScreen = smsForm;

		if (mmsSender == null || attachmentPicker == null) {
                attachmentList = null;
        }

		if (mmsSender != null) {
            smsForm.addCommand(cmdDeliveryOptions);
            if (smsTextBox != null) {
                smsTextBox.addCommand(cmdDeliveryOptions);
        }
        }

            smsForm.addCommand(backCommand);
            smsForm.addCommand(cmdSendMessage);
            smsForm.setCommandListener(this);
	    if (smsTextBox != null) {
		smsTextBox.addCommand(backCommand);
		smsTextBox.addCommand(cmdSendMessage);
		smsTextBox.setCommandListener(this);
        }
            openToList();
        }

	}

    private void showSavedList(String name)
    {
        // With no name given, the current screen must be a List. Its highlighted entry
        // becomes the title.
        if (name == null) {
            List list = (List) display.getCurrent();
            name = list.getString(list.getSelectedIndex());
        }

        SavedPage savedEntry;
        // The Accounts home entry shows bookmarks, and every other entry shows feed links.
        if (mainList.getSelectedIndex() == webIndex) {
            savedItems = savedPages;
        } else {
            savedItems = savedMessages;
        }
        savedList = new List(name, List.IMPLICIT);
        int entryCount;
        for (entryCount = 0; entryCount < savedItems.size(); entryCount++) {
            savedEntry = (SavedPage) savedItems.elementAt(entryCount);
            savedList.append(savedEntry.title, null);
        }
        // Open and delete commands are added only when at least one entry was listed.
        if (entryCount > 0) {
            savedList.addCommand(openCommand);
            savedList.addCommand(deleteCommand);
            savedList.addCommand(deleteAllCommand);
        }
        savedList.addCommand(backCommand);
        savedList.setCommandListener(this);
        display.setCurrent(savedList);

    }

    private void handleMainMenuCommand(Command cmd)
    {
        // Any home-menu command first clears the current view and the return screen.
        currentView = null;
	    resetSession();
        phoneSmsReturnScreen = null;

        if ((cmd == selectCommand) || (cmd == List.SELECT_COMMAND && !settings.touchscreen)) {
            int i = mainList.getSelectedIndex();
            if (i == emailIndex) {
		display.setCurrent(emailMenuList);

            } else if (i == webIndex) {
                display.setCurrent(webMenuList);
            } else if (i == smsIndex) {
                showSmsForm(null, null, null, null);
            } else if (i == idxPhone) {
                showPhoneForm((ParsedAddress)null);
            } else if (i == filesIndex) {
                attachmentPicker.show(this, display, mainList, true, null, null, settings.touchscreen, settings.confirmDelete);

            } else if (i == contactsIndex) {
                // Clearing itemList makes showItemList build a fresh list for the contacts store.
                itemList = null;
                currentItems = contacts;
                itemListTitle = "Contacts";
                itemStoreName = "Picoc";
                showItemList();
                // An empty store goes straight to a new contact when no importer exists, otherwise
                // it offers an import.
                if (contacts.size() == 0) {
                    if (contactImporter == null) {
                        commandAction(newContactCommand, itemList);
                    } else {
                        confirm((byte) 13, "Import contacts from phone contact list into Pico?");
                    }
                } else {
                    display.setCurrent(itemList);
                }
            } else if (i == settingsIndex) {
                settingsList = new List("Settings", List.IMPLICIT);
                // Each index is taken from append, so it follows the list order. Reordering these
                // lines is safe, but comparisons must use the fields.
                generalSettingsIndex = settingsList.append("General", null);
                touchscreenSettingsIndex = settingsList.append("Touchscreen", null);
                browserSettingsIndex = settingsList.append("Browsing", null);
                cookiesIndex = settingsList.append("Cookies", null);
			// With neither an mmsSender nor an smsSender, SMS gets no entry, and -1 matches no
			// list position.
			if (mmsSender == null && smsSender == null) {
                    smsSettingsIndex = -1;
                } else {
                    smsSettingsIndex = settingsList.append("SMS", null);
                }
                rssSettingsIndex = settingsList.append("RSS", null);
                twitterSettingsIndex = settingsList.append("Twitter", null);
                authIndex = settingsList.append("Basic Auth", null);
                imageSettingsIndex = settingsList.append("Images", null);
                savedPagesSettingsIndex = settingsList.append("Cache", null);
                myInfoIndex = settingsList.append("My Info", null);
                formDataIndex = settingsList.append("Form Data", null);
                linkSetsIndex = settingsList.append("Link Sets", null);
                miscSettingsIndex = settingsList.append("Shortcuts", null);
                settingsList.addCommand(backCommand);
                settingsList.addCommand(selectCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);

            } else if (i == helpIndex) {
                helpMenuList = new List("Help", List.IMPLICIT);
                // Indices come from append, like the settings entries.
                usersGuideIndex = helpMenuList.append("Users Guide", null);
                aboutPageIndex = helpMenuList.append("About", null);
                privacyIndex = helpMenuList.append("Privacy", null);
                supportIndex = helpMenuList.append(fillPlaceholder("Support %1", "Pico"), null);
                statisticsIndex = helpMenuList.append("Statistics", null);

                helpMenuList.addCommand(selectCommand);
                helpMenuList.addCommand(backCommand);
                helpMenuList.setCommandListener(this);
                display.setCurrent(helpMenuList);

            } else if (i == tellAFriendIndex) {
                // Without an email account, the app is shared by SMS where possible. With
                // accounts, a prefilled email is used.
                if (accounts == null || accounts.size() <= 0) {
                    if (mmsSender == null && smsSender == null) {
                        showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                    } else {
                        showSmsForm(null, null, null, "Check out Pico, a free productivity app from Acme Mobile. " +
                            "Download by entering http://acme-mobile.example/wap into the browser on your phone.");
                    }
                } else {
                    prepareMessage(null, 0, -1, null, null, null, "Check out Pico!",
                        "I wanted to let you know about Pico, a fast, free and feature- rich mobile application from " +
			"Acme Mobile (http://www.acme-mobile.example) that runs on any Java- enabled feature or Symbian cellphone. " +
                        "Pico includes an email client (simple account setup, attachments, HTML messages, automatic " +
                        "spam removal), a full HTML Web browser (links, graphics, bookmarks), an SMS / MMS client " +
                        "(send photos, files, text), RSS reader (headlines, articles), file explorer (preview, launch, " +
                        "create, delete) and much more. " +
                        "Download this free app by entering http://acme-mobile.example/wap into the browser on your phone and " +
                        "clicking on the download link -- enjoy!",
                        null, null, -1, false, false, true, null, null);
                    showCompose();
                }
            } else if (i == rssIndex) {
                display.setCurrent(rssMenuList);
            }
        } else if (cmd == exitCommand) {
		// Settings are written before the MIDlet reports itself destroyed, since nothing runs
		// after notifyDestroyed.
		saveSettings();
            notifyDestroyed();
        }
    }

	private Vector pendingItems;
	private Bookmark currentBookmark;
	private int emailMenuIndex, toolsMenuIndex, settingsMenuIndex;
	public static String deviceName;

  private void handleEmailMenu(Command c) {
     resetSession();
     phoneSmsReturnScreen = null;
     // The list's own SELECT_COMMAND acts like selectCommand unless touchscreen is set.
     if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = emailMenuList.getSelectedIndex();
        if (item == idxSavedMsgs) {
           if (savedMessages.size() == 0) {
              showAlert((byte) -102, (byte) 1, "You have no saved email messages");
           } else {
              showSavedList((String) null);
           }
        } else if (item == idxReceive) {
           if (accounts.size() == 0) {
              showAlert((byte) 106, (byte) 3,
                    "You must configure an email account first by selecting: 'Accounts'");
           } else if (accounts.size() > 1) {
              accountChooserList = new List("Select Accounts", List.MULTIPLE);
              accountChooserList.addCommand(backCommand);
              accountChooserList.addCommand(nextCommand);
              accountChooserList.setCommandListener(this);
              for (int i = 0; i < accounts.size(); i++) {
                 EmailAccount account = (EmailAccount) accounts.elementAt(i);
                 int index =
                 accountChooserList.append(account.format(), null);
                 boolean selected = false;
                 // Stored selections are list positions. The list is rebuilt in account order, so
                 // the index returned by append equals i, and a saved index marks the same account
                 // again.
                 if ((settings.selectedAccountCount > 0) && (settings.selectedAccounts != null)) {
                    for (int j = 0; j < settings.selectedAccountCount; j++) {
                       if (settings.selectedAccounts[j] == index) {
                          selected = true;
                          break;
                       }
                    }
                 }
                 if (selected) {
                    accountChooserList.setSelectedIndex(index, true);
                 }
              }
              display.setCurrent(accountChooserList);
           } else {
              accountChooserList = null;
              multipleSelected = false;
              pendingCommand = null;
              // With exactly one account the chooser is skipped and the fetch starts at once, with
              // the same loader sequence: parameters between createWorker and worker.start().
              createWorker((byte) 3, true, false, (byte) 0, false, null);
              sendInt(1);
              sendIncomingSettings(0);
              sendInt(-1);
              sendText("");
              worker.start();
           }
        } else if (item == idxSend) {
           prepareMessage(null, 0, -1, null, null, null, null, null, null, null, -1, false, false, true, null, null);
           showCompose();
        } else if (item == idxAccounts) {
           // itemList is cleared so showItemList builds the list for accounts. With no accounts
           // the user goes straight to adding one.
           itemList = null;
           currentItems = accounts;
           itemListTitle = "Accounts";
           itemStoreName = "Picoa";
           showItemList();
           if (accounts.size() == 0) {
              commandAction(cmdAddAccount, itemList);
           } else {
              display.setCurrent(itemList);
           }
        } else if (item == idxSearch) {
           if (accounts.size() == 0) {
              showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
           } else {
              accountChooserList = null;
              searchForm = createForm("Search");
              searchForm.append(createTextField("Find messages containing words: ", null, 256, TextField.ANY));
              ChoiceGroup choice = new ChoiceGroup("Search within items: ",
                    ChoiceGroup.MULTIPLE,
                    new String[]{
                       "From",
                       "To",
                       "Cc",
                       "Subject",
                       "Msg body"},
                    null);
              searchForm.append(choice);
              searchForm.addCommand(backCommand);
              searchForm.addCommand(nextCommand);
              searchForm.setCommandListener(this);
              display.setCurrent(searchForm);
           }
        } else if (item == idxDrafts) {
           showDrafts();
        }
     } else if (c == backCommand) {
        display.setCurrent(mainList);
     }
  }
  private void handleFeedMenu(Command c) {
     resetSession();
     phoneSmsReturnScreen = null;
     if (c == backCommand) {
        display.setCurrent(mainList);
     } else if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = rssMenuList.getSelectedIndex();
        if (item == latestArticlesItem) {
           int enabledFeedCount = countValidFeeds();
           if (enabledFeedCount == 0) {
              showAlert((byte) -64, (byte) 3,
                    "You currently have no feeds. Select 'Add feed' to set up a new RSS feed");
           } else {
              headlineList = null;
              feedUrl = null;
              createWorker((byte) 33, true, false, (byte) 0,
                    false, null);
              // Loader parameters are written after createWorker and before worker.start(), and in
              // a fixed order. Keep both the timing and the order.
              sendInt(0);
              sendInt(settings.headlinesPerListing);
              sendInt(enabledFeedCount);
              int size = feeds.size();
              // The feed count goes out before the URLs. This loop sends only entries that are
              // non-null, enabled and have a non-empty URL. If this filter changes without
              // countValidFeeds changing too, the count and the URLs sent will disagree.
              for (int i = 0; i < size; i++) {
                 IconEntry feedEntry = (IconEntry) feeds.elementAt(i);
                 if (feedEntry == null) {
                    continue;
                 }
                 if (!feedEntry.enabled) {
                    continue;
                 }
                 if ((feedEntry.url == null) || (feedEntry.url.length() == 0)) {
                    continue;
                 }
                 sendText(feedEntry.url);
              }
              sendFlag(settings.showPreviewThumbnail);
              worker.start();
           }
        } else if (item == myFeedsItem) {
           showFeedList(true);
        } else if (item == feedAddItem) {
           // Allow new feeds to be added
           showAddFeed();
        }
     }
  }
  private void handleBrowseMenu(Command c) {
     resetSession();
     phoneSmsReturnScreen = null;
     if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = webMenuList.getSelectedIndex();
        if (item == savedPagesItem) {
           // Show saved web pages
           if (savedPages.size() == 0) {
              showAlert((byte) -101, (byte) 1, "You have no saved web pages");
           } else {
              showSavedList((String) null);
           }
        } else if ((item == bookmarksItem)) // Show bookmarks
        {
           openPicker(3, false, "Bookmarks", false);
        } else if (item == enterUrlItem) {
           showUrlForm();
        } else if (item == historyItem) {
           // Show history
           historyPeriodList = new List("History", List.IMPLICIT);
           // The buckets are cleared on every visit, because the array is a field that keeps its
           // values between calls. If the store is missing or a record cannot be read, the
           // exception is swallowed and only the buckets found so far are listed. With none found
           // the user sees the "No history" alert.
           for (int i = 0; i < 4; i++) {
              historyBuckets[i] = false;
           }
           RecordStore rs = null;
           RecordEnumeration re = null;
           try {
              // Open the record store for reading
              rs = RecordStore.openRecordStore("Picoh", false);
              re = rs.enumerateRecords(null, new HistoryEntry(), false);
              Date date = new Date();
              while (re.hasNextElement()) {
                 byte[] raw = rs.getRecord(re.nextRecordId());
                 // Create a Bytearrayinputstream with byte array
                 ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                 DataInputStream dis = new DataInputStream(bais);
                 Date visited = new Date(dis.readLong());
                 try {
                    dis.close();
                 } catch (IOException ignored) {
                 }
                 // Whole days since the visit, rounded toward zero. A visit 36 hours ago gives 1
                 // and falls under "Last 7 days", while one 20 hours ago gives 0 and counts as
                 // "Today".
                 int daysAgo = (int) ((date.getTime() - visited.getTime()) / (1000L * 60L * 60L * 24L));
                 // The buckets are cumulative. A visit today also marks the 7-day and 30-day
                 // buckets, and a visit within 7 days also marks the 30-day one. Once a bucket is
                 // set, later records of that age fall through to the next test.
                 if ((historyBuckets[0] == false) && (daysAgo == 0)) {
                    historyBuckets[0] = true;
                    historyBuckets[1] = true;
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[1] == false) && (daysAgo <= 7)) {
                    historyBuckets[1] = true;
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[2] == false) && (daysAgo <= 30)) {
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[3] == false) && (daysAgo > 30)) {
                    historyBuckets[3] = true;
                 }
                 // Scanning stops as soon as all four buckets are known, so long histories are not
                 // read in full.
                 if ((historyBuckets[0]) && (historyBuckets[1]) && (historyBuckets[2]) && (historyBuckets[3])) {
                    // Enough found to cover all
                    break;
                 }
              }
           } catch (Exception ignored) {
           } finally {
              // Close the record enumeration and store
              closeQuietly(re, rs);
           }
           if (historyBuckets[0]) {
              historyPeriodList.append("Today", null);
           }
           if (historyBuckets[1]) {
              historyPeriodList.append("Last 7 days", null);
           }
           if (historyBuckets[2]) {
              historyPeriodList.append("Last 30 days", null);
           }
           if (historyBuckets[3]) {
              historyPeriodList.append("Older than 30 days", null);
           }
           if (historyPeriodList.size() == 0) {
              showAlert((byte) -86, (byte) 1, "No history was found. History is logged for each URL you browse.");
           } else {
              historyPeriodList.addCommand(openCommand);
              historyPeriodList.addCommand(deleteAllCommand);
              historyPeriodList.addCommand(cancelCommand);
              historyPeriodList.setCommandListener(this);
              display.setCurrent(historyPeriodList);
           }
        }
     } else if (c == backCommand) {
        display.setCurrent(mainList);
     }
  }
  private void handlePhoneForm(Command c) {
     if (c == cancelCommand) {
        display.setCurrent(phoneSmsReturnScreen);
     } else if (c == contactsCommand) {
        openToList();
     } else if (c == cmdCall) {
        String dialedNumber = ((TextField) phoneForm.get(0)).getString();
        if ((dialedNumber == null) || (dialedNumber.length() == 0)) {
           showAlert((byte) -111, (byte) 3, "Missing phone number");
           return;
        }
        placePhoneCall(dialedNumber);
     }
  }
  private void recordRecipientUse(ParsedAddress recipientAddress) {
     ParsedAddress contact;
     // Only an existing contact has its use count and timestamp updated. A new address is not
     // added here. currentItems and itemStoreName are switched to the contacts and stay that
     // way after this call.
     if ((contact = findDuplicate(recipientAddress, contacts)) != null) {
        contact.useCount++;
        contact.timestamp = new Date().getTime();
        currentItems = contacts;
        itemStoreName = "Picoc";
        saveItem(contact);
     }
  }
  private void startMediaCapture() {
     if (settings.captureAsImage) {
        captureUrl = "capture://image";
     } else {
        captureUrl = "capture://video";
     }
     // The camera returns to the message form, so text kept in smsTextBox moves to its first field, as for attachments.
     if (smsTextBox != null) {
        ((TextField) smsForm.get(0)).setString(smsTextBox.getString());
        smsTextBox = null;
     }
     mediaCapture = new MediaPlayerForm(display, captureUrl, smsForm, false, camera, hasSmsImage ? null : removeImageCommand);
     mediaCapture.setCommandListener(this);
     display.setCurrent(mediaCapture);
     String cameraError = null;
     // The capture screen is made current before startCamera(). If startCamera() returns a message,
     // that error is shown as an alert instead.
     if ((cameraError = mediaCapture.startCamera()) != null) {
        showAlert((byte) -106, (byte) 3, cameraError);
     } else {
        display.setCurrent(mediaCapture);
     }
  }
  private void handleSmsFormCommand(Command c) {
     if (c == backCommand) {
        display.setCurrent(toList);
     } else if (c == cmdSendMessage) {
        int len = toList.size();
        Vector recipients = new Vector();
        boolean[] selected = new boolean[len];
        int i = toList.getSelectedFlags(selected);
        if (i > 0) {
           for (i = 0; i < len; i++) {
              if (selected[i]) {
                 boolean recipientFound = false;
                 ParsedAddress recipientAddress = new ParsedAddress(toList.getString(i));
                 // A phone number takes precedence over an email address. An email address is used
                 // only when mmsSender exists. Use is recorded only for recipients actually
                 // added.
                 if ((recipientAddress.extra != null) && (recipientAddress.extra.length() != 0)) {
                    recipients.addElement(new String(recipientAddress.extra));
                    recipientFound = true;
                 } else if ((recipientAddress.url != null) && (recipientAddress.url.length() != 0)) {
                    if (mmsSender != null) {
                       recipients.addElement(new String(recipientAddress.url));
                       recipientFound = true;
                    }
                 }
                 if (recipientFound) {
                    recordRecipientUse(recipientAddress);
                 }
              }
           }
        }
        if (recipients.size() == 0) {
           showAlert((byte) -111, (byte) 3,
                 "Missing recipient(s). Select 'Send to' and select recipient(s)");
        } else {
           String messageBody = null;
           if (smsTextBox != null) {
              messageBody = smsTextBox.getString();
           } else {
              messageBody = ((TextField) smsForm.get(0)).getString();
           }
           // An empty body blocks sending only in the text-box (SMS) mode. The form path sends
           // even with an empty text.
           if ((messageBody == null) || (messageBody.length() == 0)) {
              if (smsTextBox != null) {
                 showAlert((byte) -99, (byte) 3,
                       "This text message is empty");
                 return;
              }
           }
           boolean getNotification = settings.notifyOnRead;
           boolean anon = settings.sendAnonymously;
           int importance = 1;
           if (deliveryForm != null) {
              ChoiceGroup deliveryChoice = (ChoiceGroup) deliveryForm.get(0);
              getNotification = deliveryChoice.isSelected(0);
              anon = deliveryChoice.isSelected(1);
              if (mmsSender != null) {
                 deliveryChoice = (ChoiceGroup) deliveryForm.get(1);
                 importance = deliveryChoice.getSelectedIndex();
                 // Importance is the position in "High", "Normal", "Low", so 1 means Normal. With
                 // no choice selected (-1) it falls back to Normal. The priority field exists only
                 // when mmsSender is set, which is why get(1) is guarded.
                 if (importance == -1) {
                    importance = 1;
                 }
              }
           }
           showProgress("Sending message...");
           Displayable composingScreen;
           if (smsTextBox != null) {
              composingScreen = smsTextBox;
           } else {
              composingScreen = smsForm;
           }
           Displayable afterSendScreen;
           // Picks the screen to return to after sending: the messaging menu, the current page,
           // the feed items, the open bookmark level, the confirm screen, and finally the main
           // menu, in that order.
           if (mainList.getSelectedIndex() == smsIndex) {
              afterSendScreen = mainList;
           } else {
              PageState pg;
              if ((pg = topPage()) == null) {
                 if (mainList.getSelectedIndex() == rssIndex
                       && (rssMenuList.getSelectedIndex() == latestArticlesItem || rssMenuList.getSelectedIndex() == myFeedsItem)
                       && headlineList != null) {
                    afterSendScreen = headlineList;
                 } else if (mainList.getSelectedIndex() == webIndex
                       && webMenuList.getSelectedIndex() == bookmarksItem
                       && bookmarkViews != null && bookmarkViews.size() > 0
                       && ((BookmarkStore) bookmarkViews.lastElement()).list != null) {
                    afterSendScreen = ((BookmarkStore) bookmarkViews.lastElement()).list;
                 } else if (phoneSmsReturnScreen != null) {
                    afterSendScreen = phoneSmsReturnScreen;
                 } else {
                    afterSendScreen = mainList;
                 }
              } else {
                 afterSendScreen = pg.form;
              }
           }
           boolean hasEmailRecipient = hasUnnamedEntry(recipients);
           if (mmsSender != null) {
              String extension = null;
              if (smsImageData != null) {
                 if (smsAttachmentName == null) {
                    if (snapshotEncodings == null) {
                       extension = mediaCapture.getImageType();
                    } else {
                       // Derives the file extension from snapshotEncodings. "type=image/png charset" is cut
                       // at the space to "type=image/png", then after '=' to "image/png", and
                       // finally gives "png". A bare "image/" gives "jpg".
                       int n = snapshotEncodings.indexOf(' ');
                       if (n == -1) {
                          extension = new String(snapshotEncodings).trim();
                       } else {
                          extension = new String(snapshotEncodings.substring(0, n)).trim();
                       }
                       n = extension.indexOf('=');
                       if (n != -1) {
                          extension = extension.substring(n + 1).trim();
                       }
                       if (extension.startsWith("image/") || extension.startsWith("IMAGE/")) {
                          if (extension.length() > "image/".length()) {
                             extension = extension.substring("image/".length());
                          } else {
                             extension = "jpg";
                          }
                       }
                    }
                 } else {
                    extension = getFileExtension(smsAttachmentName);
                 }
              }
              // The plain send is used only when there are no attachments and no image, no unnamed
              // recipient, Normal priority, no read notification and no anonymous sending. Any one
              // of these needs the send with attachments.
              if (((attachmentList != null) && (attachmentList.size() > 0)) || (smsImageData != null) || (hasEmailRecipient) || (importance != 1) || (getNotification) || (anon)) {
                 mmsSender.send(display,
                       attachmentPicker,
                       recipients,
                       hasEmailRecipient,
                       messageBody,
                       importance,
                       getNotification,
                       anon,
                       settings.smsCharset,
                       attachmentList,
                       smsImageData,
                       extension,
                       afterSendScreen,
                       composingScreen);
              } else {
                 mmsSender.send(display, recipients, messageBody, settings.smsCharset, afterSendScreen, composingScreen);
              }
           } else if (smsSender != null) {
              smsSender.send(display, recipients, messageBody, afterSendScreen, composingScreen);
           }
        }
     } else if (c == cmdAttach) {
        // The picker shows the message form itself, so text kept in smsTextBox moves to its first field, as for the camera.
        if (smsTextBox != null) {
           ((TextField) smsForm.get(0)).setString(smsTextBox.getString());
           smsTextBox = null;
        }
        attachmentPicker.show(this, display, attachmentList, false, smsForm, removeAttachmentShown ? null : removeAttachmentCommand, settings.touchscreen, settings.confirmDelete);
     } else if (c == snapPhotoCommand) {
        // With no image yet there is nothing to replace, so capture starts without asking.
        if (smsImageData == null) {
           startMediaCapture();
           return;
        }
        confirm((byte) 11, "This will replace the current image, proceed?");
     } else if (c == removeAttachmentCommand) {
        if (attachmentList != null) {
           backupAttachments();
           display.setCurrent(attachmentList);
        }
        return;
     } else if (c == removeImageCommand) {
        if (settings.confirmDelete) {
           confirm((byte) 24, "Are you sure you want to remove this image?");
        } else {
           resetImageAttachment();
        }
     } else if (c == cmdDeliveryOptions) {
        // The delivery form is built once and then reused. Its defaults come from settings only on
        // the first build, so later changes the user makes on this form persist while it exists.
        if (deliveryForm == null) {
           deliveryForm = createForm("Delivery Options");
           String[] deliveryOptions = {"Get notified when message is read", "Send anonymously"};
           ChoiceGroup deliveryOptionsChoice = new ChoiceGroup("Delivery Options", ChoiceGroup.MULTIPLE, deliveryOptions, null);
           deliveryOptionsChoice.setSelectedIndex(0, settings.notifyOnRead);
           deliveryOptionsChoice.setSelectedIndex(1, settings.sendAnonymously);
           deliveryForm.append(deliveryOptionsChoice);
           if (mmsSender != null) {
              String[] priorityNames = {"High", "Normal", "Low"};
              ChoiceGroup priorityChoice = new ChoiceGroup("Message priority", ChoiceGroup.EXCLUSIVE, priorityNames, null);
              priorityChoice.setSelectedIndex(1, true);
              deliveryForm.append(priorityChoice);
           }
           deliveryForm.addCommand(okCommand);
           deliveryForm.setCommandListener(this);
        }
        display.setCurrent(deliveryForm);
     }
  }
  private void handleSmsSettingsCommand(Command c) {
     if (c == saveCommand) {
        int limit;
        try {
           // A non-numeric or non-positive limit falls back to 140. For example "0" or "abc" both
           // give 140.
           limit = Integer.parseInt(
                 ((TextField) smsSettingsForm.get(0)).getString());
        } catch (NumberFormatException e) {
           limit = 140;
        }
        if (limit <= 0) {
           limit = 140;
        }
        settings.smsLength = limit;
        if (mmsSender != null) {
           // Form fields 1 to 3 exist only when mmsSender is set, so they are read only then. In
           // field 2, index 1 selects still images.
           settings.smsCharset = ((TextField) smsSettingsForm.get(1)).getString();
           ChoiceGroup cf = (ChoiceGroup) smsSettingsForm.get(2);
           settings.captureAsImage = cf.getSelectedIndex() == 1;
           cf = (ChoiceGroup) smsSettingsForm.get(3);
           settings.notifyOnRead = cf.isSelected(0);
           settings.sendAnonymously = cf.isSelected(1);
        }
        saveSettings();
     }
     smsSettingsForm = null;
     display.setCurrent(settingsList);
  }
  private static boolean containsText(String text, String searchText) {
     boolean matches = false;
     if (text != null) {
        if (settings.exactMatch == false) {
           text = text.toLowerCase();
        }
        if (text.indexOf(searchText) != -1) {
           matches = true;
        }
     }
     return matches;
  }
  private void handleFindCommand(Command c) {
     PageState pg = (PageState) history.lastElement();
     int index = -1, first, start;
     if (c == cancelCommand) {
        display.setCurrent(pg.form);
        return;
     }
     if (c == findFirstCommand) {
        pg.foundIndex = -1;
     }
     lastSearchText = ((TextField) findForm.get(0)).getString();
     settings.exactMatch = ((ChoiceGroup) findForm.get(1)).isSelected(0);
     int sz = pg.form.size();
     // Search wraps around the form, starting just after the last match. With sz = 5 and
     // foundIndex = 2 it checks 3, 4, 0, 1 and stops, so item 2 is not matched again. With no
     // earlier match (-1) it checks 0 to 4 once. A failed search resets foundIndex to -1, so the
     // next Find starts again from item 0.
     if (pg.foundIndex == -1) {
        first = 0;
        start = 0;
     } else {
        first = pg.foundIndex;
        start = (pg.foundIndex + 1) % sz;
     }
     Item it;
     StringItem si;
     ChoiceGroup cf;
     String searchForString;
     // The search string is lower-cased here only once, and containsText lower-cases only the item
     // text. Both depend on exactMatch, which was read from the form just above, so it
     // has to be set before this point.
     if (settings.exactMatch == true) {
        searchForString = lastSearchText;
     } else {
        searchForString = lastSearchText.toLowerCase();
     }
     // The labelled loop lets a match inside a ChoiceGroup leave both loops at once. The stop test
     // runs after each item, so every item is visited at most once.
     search:
     for (int i = start; ; i = (i + 1) % sz) {
        it = pg.form.get(i);
        if (it instanceof StringItem) {
           si = (StringItem) it;
           if (containsText(si.getText(), searchForString)) {
              index = i;
              break;
           }
        } else if (it instanceof ChoiceGroup) {
           cf = (ChoiceGroup) it;
           int n = cf.size();
           for (int j = 0; j < n; j++) {
              if (containsText(cf.getString(j), searchForString)) {
                 index = i;
                 break search;
              }
           }
        }
        if ((i + 1) % sz == first) {
           break;
        }
     }
     pg.foundIndex = index;
     if (pg.foundIndex == -1) {
        showAlert((byte) -90, (byte) 1, "Search string not found");
     } else {
        showItemOrForm(pg.form.get(pg.foundIndex), pg.form);
     }
  }
  private void handleTwitterFormCommand(Command c) {
     if (c == cancelCommand) {
        twitterForm = null;
        display.setCurrent(twitterBackScreen);
     } else if ((c == saveCommand) || (c == okCommand)) {
        // The name is always updated in memory. It is saved when saveCommand was used, or when
        // okCommand was used and no name was stored yet.
        boolean autoSave = ((c == saveCommand) || (settings.twitterUser == null) || (settings.twitterUser.length() == 0));
        settings.twitterUser = ((TextField) twitterForm.get(0)).getString();
        if (autoSave) {
           saveSettings();
        }
        display.setCurrent(twitterNextScreen);
     }
  }
  private void handleSavedPagesSettingsCommand(Command c) {
     if (c == saveCommand) {
        ChoiceGroup choice = (ChoiceGroup) savedPagesSettingsForm.get(0);
        settings.saveMessages = choice.isSelected(0);
        choice = (ChoiceGroup) savedPagesSettingsForm.get(1);
        settings.savePages = choice.isSelected(0);
        if (settings.savePages) {
           int pageLimit;
           try {
              // Sync interval is parsed only when auto-sync is on; otherwise the stored interval
              // is kept. Non-numeric input or a negative value becomes 1, while 0 is kept.
              pageLimit = Integer.parseInt(
                    ((TextField) savedPagesSettingsForm.get(2)).getString());
           } catch (NumberFormatException e) {
              pageLimit = 1;
           }
           if (pageLimit < 0) {
              pageLimit = 1;
           }
           settings.maxSavedPages = pageLimit;
        }
        saveSettings();
     }
     savedPagesSettingsForm = null;
     display.setCurrent(settingsList);
  }
  private void handleLinkSetsForm(Command c) {
     if (c == saveCommand) {
        ChoiceGroup choice = (ChoiceGroup) linkSetsForm.get(0);
        settings.groupingLinks = choice.isSelected(0);
        if (settings.groupingLinks) {
           int minLinks;
           try {
              // Non-numeric minLinks defaults to 4, and anything below 2 is raised to 2, so "1" gives
              // 2.
              minLinks = Integer.parseInt(
                    ((TextField) linkSetsForm.get(1)).getString());
           } catch (NumberFormatException e) {
              minLinks = 4;
           }
           if (minLinks < 2) {
              minLinks = 2;
           }
           settings.minLinksInSet = minLinks;
        }
        saveSettings();
     }
     linkSetsForm = null;
     display.setCurrent(settingsList);
  }

   private void handlePopularContactsCommand(Command cmd) {
      if(cmd==cancelCommand) {
         display.setCurrent(previousList);
         }
      else {
         if(cmd==okCommand) {
            applySelection(popularContactList);
			// After the checks are copied back, the screen goes back to previousList.
			display.setCurrent(previousList);
			}
      }
   }

   private void handleRecentContactsCommand(Command cmd) {
      if(cmd==cancelCommand) {
         display.setCurrent(previousList);
         }
      else {
         if(cmd==okCommand) {
            applySelection(recentContactList);
			// After the checks are copied back, the screen goes back to previousList.
			display.setCurrent(previousList);
			}
      }
   }

   private void handleHelpCommand(Command c) {
      int selectedIndex;

      if (c == backCommand) {
         display.setCurrent(mainList);
         } else if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
            selectedIndex = helpMenuList.getSelectedIndex();
            // Each about entry is matched by the index stored when the list was built, not by its
            // text.
            if (selectedIndex == usersGuideIndex) {
               openUrl("http://proxy.vendor.example/MobileApp/3.5/usersguide.html",true,(byte)0,true);
               } else if (selectedIndex == aboutPageIndex) {
                  openUrl("http://proxy.vendor.example/MobileApp/3.5/about.html",true,(byte)0,true);
                  } else if (selectedIndex == privacyIndex) {
                     openUrl("http://proxy.vendor.example/MobileApp/3.5/privacy.html",true,(byte)0,true);
					 } else if (selectedIndex == supportIndex) {
						openUrl("http://support/",true,(byte)0,true);
						} else if (selectedIndex == statisticsIndex) {

	   statisticsForm=createForm("Statistics");
	   statisticsForm.addCommand(backCommand);
	   statisticsForm.addCommand(okCommand);
	   statisticsForm.addCommand(resetCommand);
	   // SMS figures appear only when smsSender or mmsSender exists, and MMS only with
	   // mmsSender. A result looks like "Since reset: <size> data, 3 SMS, 1 MMS messages".
	   String sinceReset=new StringBuffer("Since reset: ").append(formatSize(settings.resetBytes)).append(" data").toString();
	   if((smsSender!=null) || (mmsSender!=null)) {
	      sinceReset=new StringBuffer().append(sinceReset).append(", ").append(smsSinceReset).append(" SMS").toString();
      }
	   if(mmsSender!=null) {
	      sinceReset=new StringBuffer().append(sinceReset).append(", ").append(mmsSinceReset).append(" MMS").toString();
      }
	   if((smsSender!=null) || (mmsSender!=null)) {
	      sinceReset=new StringBuffer().append(sinceReset).append(" messages").toString();
      }
	   statisticsForm.append(new StringBuffer().append(sinceReset).append("\n").toString());
	   String resetDateText;
	   // A resetTime of 0 means the counters have never been reset.
	   if(settings.resetTime==0) {
	      resetDateText="Never";
         }
	   else {
	      Date d=new Date(settings.resetTime);
		  Calendar resetCalendar=Calendar.getInstance();
		  resetCalendar.setTime(d);
		  int day=resetCalendar.get(Calendar.DAY_OF_MONTH);
		  // Calendar.MONTH counts from 0, so January is shown as 1. The date is written
		  // day/month/year without zero padding.
		  int mon=resetCalendar.get(Calendar.MONTH)+1;
		  int yr=resetCalendar.get(Calendar.YEAR);
		  resetDateText=new StringBuffer().append(day).append("/").append(mon).append("/").append(yr).toString();
       }
	   statisticsForm.append(new StringBuffer("Reset date: ").append(resetDateText).append("\n").toString());
	   statisticsForm.append(new StringBuffer("Data this month: ").append(formatSize(settings.monthlyBytes)).append("\n").toString());
	   if((smsSender!=null) || (mmsSender!=null)) {
	      statisticsForm.append(new StringBuffer("SMS this month: ").append(smsThisMonth).append("\n").toString());
       }
	   if(mmsSender!=null) {
	      statisticsForm.append(new StringBuffer("MMS this month: ").append(mmsThisMonth).append("\n").toString());
       }
	   statisticsForm.setCommandListener(this);
	   display.setCurrent(statisticsForm);


              }
   }

   }

   private void showShareOptions() {
      // -2 is neither a list index nor the "no selection" value -1, so the share list still opens
      // when there is no shareWhatList.
      int selectedIndex=-2;
	  if((shareWhatList!=null) && ((selectedIndex=shareWhatList.getSelectedIndex())==-1)) {
	     showAlert((byte)-82,(byte)3,"Select an item to share");
       }
	  if(selectedIndex!=-1) {
	     shareUsingList=new List("Share Using",List.IMPLICIT);
	     shareByEmailIndex=shareUsingList.append("Email",null);
	     shareUsingList.setSelectedIndex(shareByEmailIndex,true);
	     // SMS needs an smsSender or mmsSender. An image needs mmsSender specifically. A value
	     // of -1 keeps the option from matching any selected row.
	     if(((smsSender==null) && (mmsSender==null)) || ((selectedIndex==shareImageIndex) && (mmsSender==null))) {
	        shareBySmsIndex=-1;
	        }
	     else {
	        shareBySmsIndex=shareUsingList.append("SMS",null);
         }
	     // Images cannot go to Twitter, so that row is left out.
	     if(selectedIndex==shareImageIndex) {
	        shareByTwitterIndex=-1;
	        }
	     else {
	        shareByTwitterIndex=shareUsingList.append("Twitter",null);
         }
	     shareUsingList.addCommand(selectCommand);
	     shareUsingList.addCommand(backCommand);
	     shareUsingList.setCommandListener(this);
	     display.setCurrent(shareUsingList);
       }
   }

   private void handleShareCommand(Command c) {
      if (c == selectCommand || c == List.SELECT_COMMAND && !settings.touchscreen) {
		 String shareText=null;
		 byte[] dataBuffer;
		 String sharedImageUrl;
		 int sharedItemIndex=-1;
		 if(this.shareWhatList!=null) {
		    sharedItemIndex=this.shareWhatList.getSelectedIndex();
         }

		 // With no item picked on shareWhatList, the URL comes from, in order: the headline list
		 // (when editedItem is null), the current account address, or editedBookmark.
		 if(sharedItemIndex==-1) {
		    if((this.editedItem==null) && (this.headlineList!=null)) {
			   int headlineIndex=this.headlineList.getSelectedIndex();
			   // The bounds check keeps a headline row without a stored URL, such as "Load
			   // More...", from reaching elementAt.
			   if((headlineIndex>=0) && (this.headlineUrls!=null) && (headlineIndex<this.headlineUrls.size())) {
			      shareText=(String)this.headlineUrls.elementAt(headlineIndex);
               }
		       }
			else if(this.mainList.getSelectedIndex()==this.contactsIndex) {
			   if(this.editedItem instanceof ParsedAddress) {
			      shareText=((ParsedAddress)this.editedItem).describe();
               }
               }
			else if(this.editedBookmark!=null) {
			   shareText=this.editedBookmark.url;
            }
            }
		 else if(sharedItemIndex==this.sharePageUrlIndex) {
		    shareText=this.currentUrl;
			}
		 else if((sharedItemIndex==this.shareLinkIndex) || (sharedItemIndex==this.shareImageUrlIndex)) {
		    shareText=this.sharedText;
         }
		 // strip the marker used for full-size image links
		 if(shareText!=null) {
		    if(shareText.startsWith("fullsize:")) {
			   if(shareText.length()>9) {
			      shareText=shareText.substring(9);
               }
                }
             }

		 dataBuffer=this.shareImageData;
		 sharedImageUrl=this.shareImageUrl;
		 int selectedIndex=this.shareUsingList.getSelectedIndex();
		 int itemIndexForData=-1;
		 if(this.shareWhatList!=null) {
		    itemIndexForData=this.shareWhatList.getSelectedIndex();
         }
	     if(selectedIndex==-1) {
		    showAlert((byte)-81,(byte)3,"Select how to share");
			}
	     else {
		    // Only the image entry carries bytes and a MIME type. For every other entry, and when
		    // nothing is selected, they are dropped. For the image, the URL is dropped, so the
		    // share carries the bytes alone.
		    if((itemIndexForData!=this.shareImageIndex) || (itemIndexForData==-1)) {
			   dataBuffer=null;
			   sharedImageUrl=null;
            }
			else {
			   shareText=null;
            }
	        if(selectedIndex==this.shareByEmailIndex) {
		       // Email sharing needs at least one configured account in accounts.
		       if(this.accounts.size()==0) {
			      showAlert((byte)106,(byte)3,"You must configure an email account first by selecting: 'Accounts'");
                  }
		       else {
			      this.prepareMessage(null,0,-1,null,null,null,null,shareText,null,null,-1,false,false,true,dataBuffer,sharedImageUrl);
			      this.showCompose();
			      }
                 }
			else if(selectedIndex==this.shareBySmsIndex) {
			   this.showSmsForm(null,sharedImageUrl,dataBuffer,shareText);
			   }
			else if(selectedIndex==this.shareByTwitterIndex) {
			   try {
			      // The TextBox constructor throws IllegalArgumentException when the text is
			      // longer than the maximum size, 1164 here. That case is reported as too large to
			      // tweet.
			      this.tweetBox=new TextBox("Tweet",shareText,1164,TextField.ANY);
				  }
			   catch(IllegalArgumentException iae) {
			      this.tweetBox=null;
               }
			   if(this.tweetBox==null) {
			      showAlert((byte)-83,(byte)3,"Link is too large to tweet");
				  }
			   else {
			      this.tweetBox.addCommand(okCommand);
			      this.tweetBox.addCommand(cancelCommand);
			      this.tweetBox.setCommandListener(this);
				  // When no Twitter login is stored, the login form is shown first. Otherwise the
				  // tweet box opens directly.
				  if((settings.twitterUser==null) || (settings.twitterUser.length()==0)) {
				     this.showTwitterForm(this.tweetBox,this.shareUsingList,true);
                     }
				  else {
			         display.setCurrent(this.tweetBox);
                  }
               }

			   }
            }

         }
      else if (c == backCommand) {
         // Back from a share started on a headline returns to the account list, the headline list,
         // the top view, or the main list, in that order of preference.
         if(shareWhatList==null) {
	        if(mainList.getSelectedIndex()==contactsIndex) {
	           display.setCurrent(itemList);
		       }
	        else if(headlineList!=null) {
	           display.setCurrent(headlineList);
		       }
	        else if((bookmarkViews!=null) && (bookmarkViews.size()>0)) {
	           showTopView();
		       }
			else {
			   display.setCurrent(mainList);
            }
            }
		 else {
		    display.setCurrent(shareWhatList);
         }
         }
   }

   private void handleImageOpsCommand(Command cmd,Displayable d) {
      int selectedIndex;
	  PageState p;

	  PageInfo pi;
      if (cmd == cancelCommand) {
         handleBrowseCommand(backCommand);
         }
      else if (cmd == selectCommand || cmd == List.SELECT_COMMAND && !settings.touchscreen) {
         if((selectedIndex=imageOpsList.getSelectedIndex())!=-1) {
	        boolean pageLoadImages;
			byte pageImageQuality;
			p=(PageState)history.lastElement();
			pageLoadImages=p.loadImages;
			pageImageQuality=p.imageQuality;
			pi=null;
			// pi is set only on the Email > Receive path with a non-empty fetchStack. The
			// isNumericVersion branches below read pi.accountNumber, pi.parentFolder and pi.messageNumber, so they depend
			// on the link coming from that path.
			if((mainList.getSelectedIndex()==emailIndex) && (emailMenuList.getSelectedIndex()==idxReceive) && (fetchStack!=null) && (fetchStack.size()>0) && (currentList()!=null)) {
			   pi=currentItem(-1);
            }
            // In this branch the worker is not started. The document language list is shown
            // instead.
            if(selectedIndex==ocrIndex) {
			   createWorker((byte)18,true,true,pageImageQuality,settings.savePages,null);
			   if(isNumericVersion(selectedLink.label)) {
			      sendFlag(true);
			      sendIncomingSettings(pi.accountNumber);
			      sendText(pi.parentFolder);
			      sendInt(pi.messageNumber);
			      sendText(selectedLink.label);
			      }
			   else {
			      sendFlag(false);
			      writeRequestUrl(selectedLink.label);
			      }
			   languageList=new List("Document language",List.EXCLUSIVE);
			   String[] languageNames={"Bulgarian","Chinese (Traditional)","Chinese (Simplified)","Czech","Danish","Dutch","English","Finnish","French","German","Greek","Hungarian","Indonesian","Italian","Jaspanese","Korean","Latvian","Norwegian","Polish","Portuguese","Romanian","Russian","Slovakian","Slovenian","Spanish","Swedish","Turkish","Ukranian","Vietnamese"};
			   for(int x=0;x<languageNames.length;x++) {
			      languageList.append(languageNames[x],null);
               }
			   languageList.addCommand(okCommand);
			   languageList.addCommand(backCommand);
			   languageList.setCommandListener(this);
			   display.setCurrent(languageList);
			   }
			else if(selectedIndex==saveIndex) {
			   attachmentPicker.open(this,selectedLink.data,(String)selectedLink.target,display,null,settings.touchscreen,settings.confirmDelete);
               }
            else if(selectedIndex==zoomIndex) {
			   zoomRequested=true;
			   if(isNumericVersion(selectedLink.label)) {
                     currentUrl=(String)selectedLink.target;
					 // Full-size loads are opcode 4, so they keep a copy per saveMessages rather
					 // than savePages.
					 createWorker((byte)4,true,pageLoadImages,pageImageQuality,settings.saveMessages,null);
					 sendIncomingSettings(pi.accountNumber);
					 sendText(pi.parentFolder);
					 sendInt(pi.messageNumber);
					 // This prefix is what handleShareCommand strips again when a link like this
					 // is shared.
					 sendText(new StringBuffer("fullsize:").append(selectedLink.label).toString());
                     }
				  else {
				     createWorker((byte)5,true,pageLoadImages,pageImageQuality,settings.savePages,null);
					 writeRequestUrl(selectedLink.label);
                  }
				  worker.start();
				  }
            else if(selectedIndex==fullsizeIndex) {
			   createWorker((byte)17,true,true,pageImageQuality,false,null);
			   if(isNumericVersion(selectedLink.label)) {
			      sendFlag(true);
			      sendIncomingSettings(pi.accountNumber);
			      sendText(pi.parentFolder);
			      sendInt(pi.messageNumber);
			      sendText(selectedLink.label);
			      }
			   else {
			      sendFlag(false);
			      sendText(selectedLink.label);
               }
			   worker.start();
			   }
         }
		}
   }

   private void launchUrl(String linkLabel,String url) {
	  // When native browsing is on, the platform opens the URL. A failed request only shows an
	  // alert, and the built-in loader is not used as a fallback.
	  if(settings.launchBrowser) {
        try {
        platformRequest(url);
        }
        catch(Exception e) {
		showAlert((byte)-65,(byte)3,"Failed to launch browser for this URL");
		}
		}
	else {
	   stopWorker();
	   createWorker((byte)32,true,settings.loadImages,settings.imageQuality,settings.savePages,null);
	   sendText(linkLabel);
	   writeRequestUrl(url);
	   worker.start();
	   }
   }


   private void handleHeadlineListCommand(Command c) {
      if(c==backCommand) {
         if(rssMenuList.getSelectedIndex()==latestArticlesItem) {
	        display.setCurrent(rssMenuList);
		    }
	     else {
	        display.setCurrent(feedList);
         }
         }
      else if((c==openCommand) || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
         int headlineIndex;
	     String selLabel;
		 String headlineUrl;
		 if((headlineIndex=headlineList.getSelectedIndex())<0) {

		 }
	     else if("Load More...".equals(selLabel=headlineList.getString(headlineIndex))) {
		    // With no single feedUrl, the request covers every enabled feed. The data is sent as
		    // offset, headline count, number of feeds, then one URL per feed. The count must equal
		    // the number of URLs the loop sends, so countValidFeeds and the filter below have to
		    // agree.
		    if(this.feedUrl==null) {
		       createWorker((byte)33,true,false,(byte)0,false,"Load More...");
                // The offset leaves out the trailing "Load More..." row. For example, 10 headlines
                // plus that row give a size of 11 and send 10.
                sendInt(headlineList.size()-1);
				sendInt(settings.headlinesPerListing);
                int enabledCount=countValidFeeds();
				sendInt(enabledCount);
				int feedCount=feeds.size();
				for(int x=0;x<feedCount;x++) {
				   IconEntry ie=(IconEntry)feeds.elementAt(x);
				   if((ie!=null) && (ie.enabled) && (ie.url!=null) && (ie.url.length()!=0)) {
				      sendText(ie.url);
                   }
                    }
				    sendFlag(settings.showPreviewThumbnail);
					worker.start();
					}
			else {
			   // For a single feed, the order is feed URL, then offset, then headline count.
			   createWorker((byte)29,true,false,(byte)0,false,"Load More...");
			   sendText(feedUrl);
			   sendInt(headlineList.size()-1);
			   sendInt(settings.headlinesPerListing);
			   sendFlag(settings.showPreviewThumbnail);
			   worker.start();
            }
            }
		    else {
		       headlineUrl=(String)headlineUrls.elementAt(headlineIndex);
			   articleTitle=selLabel;
			   // A headline opens only when both its URL and its label are non-empty.
			   if((headlineUrl!=null) && (headlineUrl.length()!=0) && (selLabel!=null) && (selLabel.length()!=0)) {
				  String visitedLink=headlineUrl;
				  // remember the link as read and switch its icon
				  if((visitedLink!=null) && (visitedLink.length()!=0) && (this.readArticleUrls!=null)) {
				     // Links already in readArticleUrls are not written again, so each link gets at
				     // most one "Picor" record. That record holds the link in UTF and the time it
				     // was read.
					 if(!this.readArticleUrls.containsKey(visitedLink)) {
					    RecordStore store=null;
						try {
						   store=RecordStore.openRecordStore("Picor",true);
                           ByteArrayOutputStream baos=new ByteArrayOutputStream();
						   DataOutputStream dos;
						   (dos=new DataOutputStream(baos)).writeUTF(visitedLink);
						   dos.writeLong(new Date().getTime());
						   dos.flush();
						   byte[] bs=baos.toByteArray();
						   store.addRecord(bs,0,bs.length);
						   } catch(Exception iae) {
						   }
						finally {
						   // This runs in finally, so the link is marked read in memory even when
						   // the record store write fails.
						   this.readArticleUrls.put(visitedLink,"");
						   // The icon changes only while the row still shows the default image.
						   if(this.headlineList.getImage(this.headlineList.getSelectedIndex())==this.unreadArticleIcon) {
						      this.headlineList.set(this.headlineList.getSelectedIndex(),this.headlineList.getString(this.headlineList.getSelectedIndex()),this.readArticleIcon);
                           }
						   closeQuietly(null,store);

						   }
						   }

                  }


			   if(settings.showArticleSnippet) {
				  String text=null;
				  String articleUrl=headlineUrl;
				  String articleLabel=selLabel;
				  // The proxy gets the headline id when browsing through the account option, and
				  // the selected feed URL otherwise. The id or feed URL is sent first, then the
				  // title, then the link.
				  if(this.rssMenuList.getSelectedIndex()==this.latestArticlesItem) {
				     int index;
				     if((index=this.headlineList.getSelectedIndex())>=0) {
					    text=(String)this.headlineIds.elementAt(index);
                        }
                     }
				   else {
				      IconEntry entry=(IconEntry)this.feeds.elementAt(this.feedList.getSelectedIndex());
					  text=entry.url;
                      }
				   if((text!=null) && (text.length()!=0)) {
				      this.stopWorker();
				      this.createWorker((byte)43,true,settings.loadImages,settings.imageQuality,settings.savePages,null);
				      this.sendText(text);
				      this.sendText(articleLabel);
				      this.sendText(articleUrl);
				      this.worker.start();
				      }
					}
			   else {
			      launchUrl(selLabel,headlineUrl);
			   }
			   }
            }
			}
      else if(c==shareCommand) {
         // Clearing shareWhatList makes showShareOptions skip its selection check. Clearing
         // editedItem makes handleShareCommand take the URL from the selected headline.
         shareWhatList=null;
		 editedItem=null;
		 stopWorker();
		 showShareOptions();
		 }

   }

   private void handleTouchscreenCommand(Command c) {
      if(c==saveCommand) {
		 settings.touchscreen=((ChoiceGroup)touchscreenSettingsForm.get(0)).isSelected(0);
		 saveSettings();
		 }
      // The form is dropped on both OK and cancel, so changes not confirmed with OK are lost.
      touchscreenSettingsForm = null;
      display.setCurrent(settingsList);
   }

   private void handleHeadlineSettingsCommand(Command c) {
      if(c==saveCommand) {
         try {
	        // A non-numeric or negative headline count becomes 10. Zero is accepted.
	        settings.headlinesPerListing=Integer.parseInt(((TextField)headlineSettingsForm.get(0)).getString());
			}
	     catch(NumberFormatException iae) {
	        settings.headlinesPerListing=10;
			}
	     if(settings.headlinesPerListing<0) {
	        settings.headlinesPerListing=10;
			}
		 settings.launchBrowser=((ChoiceGroup)headlineSettingsForm.get(1)).isSelected(1);
		 ChoiceGroup articleChoice=(ChoiceGroup)headlineSettingsForm.get(2);
		 settings.showArticleSnippet=articleChoice.isSelected(0);
		 settings.showPreviewThumbnail=articleChoice.isSelected(1);
		 saveSettings();
		 }
      // The form is dropped whether or not OK was chosen.
      headlineSettingsForm=null;
      display.setCurrent(rssSettingsList);
   }

   private void handleBrowserCommand(Command c) {
      if(c==saveCommand) {
		 settings.fontSize=((ChoiceGroup)browserSettingsForm.get(0)).getSelectedIndex();
		 ChoiceGroup browsingOptions=(ChoiceGroup)browserSettingsForm.get(1);
		 // getSelectedFlags needs an array at least as long as the choice group, so the group must
		 // hold no more than these seven options. Their order must match the fields below.
		 boolean[] fields=new boolean[7];
		 browsingOptions.getSelectedFlags(fields);
		 settings.identifyAsFirefox=fields[0];
		 settings.cookiesEnabled=fields[1];
		 settings.topBottomControls=fields[2];
		 settings.saveFormData=fields[3];
		 settings.animatedGifs=fields[4];
		 settings.javaScriptEnabled=fields[5];
		 settings.setFontEnabled=fields[6];
		 saveSettings();
		 }
      browserSettingsForm=null;
      display.setCurrent(settingsList);
      }

   private void handleGeneralSettingsCommand(Command c) {
      if(c==saveCommand) {
         settings.password=((TextField)generalSettingsForm.get(0)).getString();
		 settings.confirmDelete=((ChoiceGroup)generalSettingsForm.get(1)).isSelected(0);
		 settings.shortcutsEnabled=((ChoiceGroup)generalSettingsForm.get(2)).isSelected(0);
		 settings.portIndex=(byte)((ChoiceGroup)generalSettingsForm.get(3)).getSelectedIndex();
		 saveSettings();
         }
      generalSettingsForm=null;
      display.setCurrent(settingsList);
   }

   private void handleFeedSearchCommand(Command c) {
      if(c==backCommand) {
         display.setCurrent(addFeedList);
         }
      else if(c==searchCommand) {
	     String searchTerms;
	     // Whitespace-only input is treated as empty and rejected before any loader starts.
	     if((searchTerms=((TextField)feedSearchForm.get(0)).getString())!=null) {
	        searchTerms=searchTerms.trim();
            }
	     if((searchTerms==null) || (searchTerms.length()==0)) {
	        showAlert((byte)-72,(byte)3,"Enter at least one search term");
			}
		 else {
		    // The terms are URL-encoded before they are sent.
		    String encodedTerms=urlEncode(searchTerms);
			createWorker((byte)35,true,false,(byte)0,false,null);
			sendText(encodedTerms);
			worker.start();
            }
         }

   }
    private int composeIndex;
    private int phoneIndex;
    private int aboutIndex;
    private int accountsItemIndex;
    private int searchIndex;
    private int feedAddIndex;
    public static boolean miscEnabled;
    private boolean feedsPending = true;
    public static String versionName;
    public static String serverHost;
    public static String sessionId;
    public static String clientId;

    /**
     * Dispatches by the identity of the source screen, not by its title or type. Branches are
     * tested in order and the first match wins, so if two fields ever hold the same screen, only
     * the earlier branch runs. Fields still null never match a real screen. Screens not kept in a
     * field fall through to the final lookup over pages, bookmark stores, stacked lists and link
     * groups.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == iconLoadingForm) {
            // Any command on the update prompt starts the refresh, and the pending flag is cleared
            // before the request is sent.
            feedsPending = false;
            // Loader requests follow a fixed order: createWorker opens the request, the send calls
            // queue its arguments, and startLoaderThread runs it. Here the feed count goes first,
            // then exactly that many URLs. With no feeds it sends 0 and no URLs.
            createWorker((byte) 42, true, true, (byte) 0, false, null);
            final int size = feeds.size();
            sendInt(size);
            for (int i = 0; i < size; i++) {
                sendText(((IconEntry) feeds.elementAt(i)).url);
            }
            startLoaderThread();
        }
        else if (displayable == activeFeedsList) {
            if (command == saveCommand) {
                final int size = feeds.size();
                IconEntry feed;

                for (int i = 0; i < size; i++) {
                    feed = (IconEntry) feeds.elementAt(i);

                    // List row i stands for feeds element i, because the list was filled in feeds
                    // order. Only feeds whose enabled flag changed are saved, so an unchanged list
                    // causes no writes.
                    if (feed.enabled != activeFeedsList.isSelected(i)) {
                        feed.enabled = activeFeedsList.isSelected(i);
                        saveFeed(feed);
                    }
                }
            }

            // Save and cancel both return to settings. The list is dropped so a fresh one
            // reflecting the stored flags is built on the next visit.
            display.setCurrent(settingsList);
            activeFeedsList = null;
        }
        else if (displayable == rssSettingsList) {
            if (command == backCommand) {
                display.setCurrent(settingsList);
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final int selection = rssSettingsList.getSelectedIndex();

                if (selection == 0) {
                    // The form is rebuilt on each visit from the current settings. Edits left
                    // unsaved in an earlier copy are discarded.
                    headlineSettingsForm = createForm("Headline Settings");

                    headlineSettingsForm.append(createTextField("Headlines per listing: ",
                                                                String.valueOf(settings.headlinesPerListing), 3, TextField.NUMERIC));

                    final ChoiceGroup viewChoice = new ChoiceGroup("View articles using: ",
                                                                   Choice.EXCLUSIVE,
                                                                   new String[] {"Internal viewer", "Launch browser"}, null);
                    // Index 0 is the internal viewer and index 1 launches the browser. For
                    // example, launchBrowser true preselects "Launch browser".
                    viewChoice.setSelectedIndex((settings.launchBrowser ? 1 : 0), true);
                    headlineSettingsForm.append(viewChoice);

                    final ChoiceGroup choiceGroup;
                    (choiceGroup = new ChoiceGroup("Article",
                                                   Choice.MULTIPLE,
                                                   new String[] {"Show article snippet", "Show preview thumbnail"}, null)).setSelectedIndex(0, settings.showArticleSnippet);
                    choiceGroup.setSelectedIndex(1, settings.showPreviewThumbnail);
                    headlineSettingsForm.append(choiceGroup);

                    headlineSettingsForm.setCommandListener(this);
                    headlineSettingsForm.addCommand(cancelCommand);
                    headlineSettingsForm.addCommand(saveCommand);
                    display.setCurrent(headlineSettingsForm);
                }
                else if (selection == 1) {
                    // With no feeds, an alert is shown and the current screen is kept. No empty
                    // chooser is ever opened.
                    if ((feeds == null) || (feeds.size() <= 0)) {
                        showAlert((byte) -75, (byte) 3, "You currently have no feeds. Navigate to 'Pico -> RSS -> Add feed' to set up a new RSS feed");
                        return;
                    }

                    activeFeedsList = new List("Active Feeds", List.MULTIPLE);
                    final int size = feeds.size();
                    IconEntry feed;
                    String name;

                    for (int i = 0; i < size; i++) {
                        feed = (IconEntry) feeds.elementAt(i);

                        // A null or empty feed name is listed as "<Untitled Feed>" only; the
                        // stored name is left unchanged.
                        if ((name = feed.name) == null || name.length() == 0) {
                            name = "<Untitled Feed>";
                        }

                        activeFeedsList.setSelectedIndex(activeFeedsList.append(name, null), feed.enabled);
                    }

                    activeFeedsList.addCommand(saveCommand);
                    activeFeedsList.addCommand(cancelCommand);
                    activeFeedsList.setCommandListener(this);
                    display.setCurrent(activeFeedsList);
                }
            }
        }
        else if (displayable == settingsList) {
            if (command == backCommand) {
                display.setCurrent(mainList);
            }
            else {
                int selection;

                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = settingsList.getSelectedIndex()) != -1) {
                    ChoiceGroup choiceField;
                    ChoiceGroup choiceGroup;

                    if (selection == generalSettingsIndex) {
                        generalSettingsForm = createForm("General Settings");
                        // The lock password is limited to 32 characters and entered masked.
                        generalSettingsForm.append(createTextField("Password to lock application: ", settings.password, 32, TextField.PASSWORD));

                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Confirm any deletion"}, null)).setSelectedIndex(0, settings.confirmDelete);
                        generalSettingsForm.append(choiceField);

                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Enable typing shortcuts"}, null)).setSelectedIndex(0, settings.shortcutsEnabled);
                        generalSettingsForm.append(choiceField);

                        (choiceField = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE,
                                                       new String[] {"80", "8080"}, null)).setSelectedIndex(settings.portIndex, true);
                        generalSettingsForm.append(choiceField);

                        generalSettingsForm.addCommand(cancelCommand);
                        generalSettingsForm.addCommand(saveCommand);
                        generalSettingsForm.setCommandListener(this);
                        display.setCurrent(generalSettingsForm);
                    }
                    else if (selection == touchscreenSettingsIndex) {
                        touchscreenSettingsForm = createForm("Touchscreen Setting");
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Require selection with 'Select' command"}, null)).setSelectedIndex(0, settings.touchscreen);
                        touchscreenSettingsForm.append(choiceField);
                        touchscreenSettingsForm.addCommand(cancelCommand);
                        touchscreenSettingsForm.addCommand(saveCommand);
                        touchscreenSettingsForm.setCommandListener(this);
                        display.setCurrent(touchscreenSettingsForm);
                    }
                    else if (selection == browserSettingsIndex) {
                        browserSettingsForm = createForm("Browser Settings");
                        (choiceField = new ChoiceGroup("Font size: ", Choice.EXCLUSIVE,
                                                       new String[] {"Small", "Medium", "Large"}, null)).setSelectedIndex(settings.fontSize, true);
                        browserSettingsForm.append(choiceField);

                        (choiceGroup = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
                                                       new String[] {"Identify as firefox", "Cookies enabled", "Enable 'top','bottom' commands",
                                                       "Save form data", "Show animated GIFs", "JavaScript enabled", "Enable 'Set font'"},
                                                       null)).setSelectedIndex(0, settings.identifyAsFirefox);
                        choiceGroup.setSelectedIndex(1, settings.cookiesEnabled);
                        choiceGroup.setSelectedIndex(2, settings.topBottomControls);
                        choiceGroup.setSelectedIndex(3, settings.saveFormData);
                        choiceGroup.setSelectedIndex(4, settings.animatedGifs);
                        choiceGroup.setSelectedIndex(5, settings.javaScriptEnabled);
                        choiceGroup.setSelectedIndex(6, settings.setFontEnabled);
                        browserSettingsForm.append(choiceGroup);

                        browserSettingsForm.addCommand(cancelCommand);
                        browserSettingsForm.addCommand(saveCommand);
                        browserSettingsForm.setCommandListener(this);
                        display.setCurrent(browserSettingsForm);
                    }
                    else if (selection == smsSettingsIndex) {
                        smsSettingsForm = createForm("SMS Settings");
                        // The numeric field holds at most 4 digits, so the longest value it can
                        // show or take is 9999.
                        smsSettingsForm.append(createTextField("Max text msg length: ",
                                                               String.valueOf(settings.smsLength), 4, TextField.NUMERIC));

                        // Without the messaging module, the form holds only the length field. The
                        // encoding, capture and delivery items exist only when mmsSender is
                        // set, so item positions past 0 depend on it.
                        if (mmsSender != null) {
                            smsSettingsForm.append(createTextField("SMS character encoding: ",
                                                                   settings.smsCharset, 32, TextField.ANY));
                            (choiceField = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE,
                                                           new String[] {"video", "image"}, null)).setSelectedIndex((settings.captureAsImage ? 1 : 0), true);
                            smsSettingsForm.append(choiceField);

                            (choiceGroup = new ChoiceGroup("Delivery Options", Choice.MULTIPLE,
                                                           new String[] {"Get notified when message is read", "Send anonymously"}, null))
                                    .setSelectedIndex(0, settings.notifyOnRead);
                            choiceGroup.setSelectedIndex(1, settings.sendAnonymously);
                            smsSettingsForm.append(choiceGroup);
                        }

                        smsSettingsForm.addCommand(cancelCommand);
                        smsSettingsForm.addCommand(saveCommand);
                        smsSettingsForm.setCommandListener(this);
                        display.setCurrent(smsSettingsForm);
                    }
                    else if (selection == twitterSettingsIndex) {
                        showTwitterForm(settingsList, settingsList, false);
                    }
                    else if (selection == cookiesIndex) {
                        // Cookies, authentication entries and saved form data are not listed here.
                        // Each opens through a loader request whose result builds its screen.
                        createWorker((byte) 13, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == authIndex) {
                        createWorker((byte) 19, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == imageSettingsIndex) {
                        imageSettingsForm = createForm("Image Settings");
                        // The item-state listener is attached before the choice is added, so
                        // changing Images can rebuild the dependent items that updateImageQualityChoice
                        // adds.
                        imageSettingsForm.setItemStateListener(this);
                        imageSettingsForm.setCommandListener(this);
                        imageSettingsForm.addCommand(cancelCommand);
                        imageSettingsForm.addCommand(saveCommand);
                        (choiceField = new ChoiceGroup("Images: ", Choice.EXCLUSIVE,
                                                       new String[] {"On", "Off"}, null)).setSelectedIndex((settings.loadImages ? 0 : 1), true);
                        imageSettingsForm.append(choiceField);
                        updateImageQualityChoice();
                        display.setCurrent(imageSettingsForm);
                    }
                    else if (selection == savedPagesSettingsIndex) {
                        savedPagesSettingsForm = createForm("Saved Pages Settings");
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE,
                                                       new String[] {"Enable 'Save msg' command"}, null)).setSelectedIndex(0, settings.saveMessages);
                        savedPagesSettingsForm.append(choiceField);
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE,
                                                       new String[] {"Enable 'Save page' command"}, null)).setSelectedIndex(0, settings.savePages);
                        savedPagesSettingsForm.append(choiceField);
                        // The listener lets toggling either command update the page-limit item
                        // that updateSavedPagesSettingsForm places on this form.
                        savedPagesSettingsForm.setItemStateListener(this);
                        savedPagesSettingsForm.addCommand(cancelCommand);
                        savedPagesSettingsForm.addCommand(saveCommand);
                        savedPagesSettingsForm.setCommandListener(this);
                        updateSavedPagesSettingsForm();
                        display.setCurrent(savedPagesSettingsForm);
                    }
                    else if (selection == myInfoIndex) {
                        openUrl("myinfo://", true, (byte) 0, true);
                    }
                    else if (selection == formDataIndex) {
                        createWorker((byte) 24, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == linkSetsIndex) {
                        linkSetsForm = createForm("Link sets");
                        linkSetsForm.setCommandListener(this);
                        linkSetsForm.setItemStateListener(this);
                        linkSetsForm.addCommand(saveCommand);
                        linkSetsForm.addCommand(cancelCommand);
                        linkGroupChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Enable grouping consecutive links into a '(N) links' button"}, null);
                        linkGroupChoice.setSelectedIndex(0, settings.groupingLinks);
                        linkSetsForm.append(linkGroupChoice);
                        // Appended after the grouping toggle, so that toggle stays item 0 of the
                        // form.
                        updateLinkSetsForm();
                        display.setCurrent(linkSetsForm);
                    }
                    else if (selection == miscSettingsIndex) {
                        showShortcutList();
                    }
                    else if (selection == rssSettingsIndex) {
                        // Rebuilt on each visit. Row 0 opens headline settings and row 1 opens the
                        // active-feeds chooser.
                        rssSettingsList = new List("RSS Settings", List.IMPLICIT);
                        rssSettingsList.append("Headlines", null);
                        rssSettingsList.append("Latest Articles", null);
                        rssSettingsList.addCommand(backCommand);
                        rssSettingsList.addCommand(selectCommand);
                        rssSettingsList.setCommandListener(this);
                        display.setCurrent(rssSettingsList);
                    }
                }
            }
        }
        else if (displayable == generalSettingsForm) {
            handleGeneralSettingsCommand(command);
        }
        else if (displayable == touchscreenSettingsForm) {
            handleTouchscreenCommand(command);
        }
        else if (displayable == feedPreviewForm) {
            if (command == backCommand) {
                // The way back depends on how the feed was found, read from the add list's
                // selection, which must be unchanged since. Row 0, a typed URL, returns to the URL
                // form; rows 1 to 3 return to the results list. Any other value leaves the screen
                // as it is.
                switch (addFeedList.getSelectedIndex()) {
                    case 0:
                        display.setCurrent(feedUrlForm);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(feedResultList);
                        break;
                    default:
                        break;
                }
            }
            else if (command == addItemCommand) {
                String url = null;

                switch (addFeedList.getSelectedIndex()) {
                    case 0:
                        // For a typed URL, the address is read again from the URL form's only
                        // field, not from the preview.
                        url = ((TextField) feedUrlForm.get(0)).getString();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        {
                            final int selection = feedResultList.getSelectedIndex();
                            url = (String) rssUrls.elementAt(selection);
                            break;
                        }
                    default:
                        break;
                }

                final String title = displayable.getTitle();

                // The preview form's title becomes the feed name, and the new feed starts enabled.
                if (saveFeed(new IconEntry(title, url, feedIcon, true, -1))) {
                    // Recorded for the result form's handler, which decides where Back and Done
                    // lead.
                    alertType = -76;
                    alertForm = createForm(title);
                    alertForm.append("RSS feed has been added successfully");
                    alertForm.addCommand(backCommand);
                    alertForm.addCommand(viewFeedCommand);
                    alertForm.setCommandListener(this);
                    display.setCurrent(alertForm);
                }
                else {
                    showAlert((byte) -74, (byte) 3, "Failed to add RSS feed");
                }

                // Cleared whether or not the save succeeded, so the next added feed never inherits
                // this icon.
                feedIcon = null;
            }
        }
        else if (displayable == feedUrlForm) {
            if (command == backCommand) {
                display.setCurrent(addFeedList);
            }
            else if (command == okCommand) {
                final String url;

                if ((url = ((TextField) feedUrlForm.get(0)).getString()) == null || url.length() == 0) {
                    showAlert((byte) -71, (byte) 3, "Enter the URL of the RSS feed");
                    return;
                }

                // Request 34 takes a single URL argument. It is reused for a picked search result.
                createWorker((byte) 34, true, false, (byte) 0, false, null);
                sendText(url);
                startLoaderThread();
            }
        }
        else if (displayable == addFeedList) {
            if (command == backCommand) {
                // The add list can be reached from the RSS menu or the feed list. Back returns to
                // the menu only when the menu's own selection is still on the add entry.
                if (rssMenuList.getSelectedIndex() == feedAddItem) {
                    display.setCurrent(rssMenuList);
                }
                else {
                    display.setCurrent(feedList);
                }
            }
            else {
                int selection;

                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = addFeedList.getSelectedIndex()) >= 0) {
                    if (selection == 0) {
                        feedUrlForm = createForm("Enter RSS URL");
                        feedUrlForm.append(createTextField("URL: ", "http://", 1024, TextField.URL));
                        feedUrlForm.addCommand(backCommand);
                        feedUrlForm.addCommand(okCommand);
                        feedUrlForm.setCommandListener(this);
                        display.setCurrent(feedUrlForm);
                    }
                    else if (selection == 1) {
                        feedSearchForm = createForm("Search Keyword");
                        feedSearchForm.append(createTextField("Search words: ", null, 1024, TextField.ANY));
                        feedSearchForm.addCommand(backCommand);
                        feedSearchForm.addCommand(searchCommand);
                        feedSearchForm.setCommandListener(this);
                        display.setCurrent(feedSearchForm);
                    }
                    else if (selection == 2) {
                        createWorker((byte) 36, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == 3) {
                        createWorker((byte) 37, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                }
            }
        }
        else if (displayable == browserSettingsForm) {
            handleBrowserCommand(command);
        }
        else if (displayable == editFeedForm) {
            handleEditFeedCommand(command);
        }
        else if (displayable == feedResultList) {
            if (command == backCommand) {
                // Back from results follows the same add-list row: row 1 returns to the keyword
                // form, and rows 2 and 3, which have no form, return to the add list.
                switch (addFeedList.getSelectedIndex()) {
                    case 1:
                        display.setCurrent(feedSearchForm);
                        break;
                    case 2:
                    case 3:
                        display.setCurrent(addFeedList);
                        break;
                    default:
                        break;
                }
            }
            else {
                int selection;

                // The selection must also fall inside rssUrls, so a list longer than the
                // stored URLs cannot index past its end.
                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = feedResultList.getSelectedIndex()) != -1 && rssUrls != null
                        && selection < rssUrls.size()) {
                    createWorker((byte) 34, true, false, (byte) 0, false, null);
                    sendText((String) rssUrls.elementAt(selection));
                    startLoaderThread();
                }
            }
        }
        else if (displayable == feedSearchForm) {
            handleFeedSearchCommand(command);
        }
        else if (displayable == feedList) {
            if (command == backCommand) {
                display.setCurrent(rssMenuList);
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final IconEntry feed;

                if ((feed = getSelectedFeed()) != null) {
                    // The previous items list is dropped before loading, so a list built for
                    // another feed is never shown for this one.
                    headlineList = null;
                    feedUrl = feed.url;
                    createWorker((byte) 29, true, false, (byte) 0, false, null);
                    // Request 29 takes four arguments in this order: the feed URL, the int 0, the
                    // headline count, and the thumbnail flag.
                    sendText(feed.url);
                    sendInt(0);
                    sendInt(settings.headlinesPerListing);
                    sendFlag(settings.showPreviewThumbnail);
                    startLoaderThread();
                }
            }
            else if (command == editCommand) {
                final IconEntry feed;

                if ((feed = getSelectedFeed()) != null) {
                    editFeedForm = createForm("Edit Feed");
                    editFeedForm.append(createTextField("Title: ", feed.name, 128, TextField.ANY));
                    editFeedForm.append(createTextField("RSS URL: ", feed.url, 1024, TextField.ANY));
                    editFeedForm.addCommand(cancelCommand);
                    editFeedForm.addCommand(saveCommand);
                    editFeedForm.setCommandListener(this);
                    display.setCurrent(editFeedForm);
                }
            }
            else if (command == deleteCommand) {
                final int selection;

                // A delete with nothing selected, index -1, is ignored before any prompt is shown.
                if ((selection = feedList.getSelectedIndex()) < 0) {
                    return;
                }

                // The pattern used throughout: with confirmDelete off the delete runs at once.
                // Otherwise confirm records a numeric code, and the confirmation form's
                // handler carries out the action later against the selection still held in the
                // list.
                if (!settings.confirmDelete) {
                    deleteSelectedFeedItem();
                }
                else {
                    confirm((byte) 29, fillPlaceholder("Are you sure you want to delete feed: '%1'?",
                                                           feedList.getString(selection)));
                }
            }
            else if (command == newFeedCommand) {
                showAddFeed();
            }
        }
        else if (displayable == headlineSettingsForm) {
            handleHeadlineSettingsCommand(command);
        }
        else if (displayable == imageOpsList) {
            handleImageOpsCommand(command, displayable);
        }
        else if (displayable == imageForm) {
            if (command == okCommand) {
                display.setCurrent(sharedImageReturnScreen);
            }
            else if (command == deleteAttachmentCommand) {
                // The confirmation only removes the image from the outgoing message. The current
                // screen is not changed here.
                if (settings.confirmDelete) {
                    confirm((byte) 28, "Are you sure you want to remove this shared image from the outgoing email message?");
                }
                else {
                    removeSharedImage();
                }
            }
        }
        else if (displayable == tweetBox) {
            if (command == cancelCommand) {
                display.setCurrent(shareUsingList);
            }
            else {
                String tweetText = tweetBox.getString();
                String email = settings.twitterUser;

                // A null tweetText or address is sent as an empty string, so the request always
                // receives two strings.
                if (tweetText == null) {
                    tweetText = "";
                }

                if (email == null) {
                    email = "";
                }

                // Unlike most requests, this one passes the current image and save-page settings
                // to the loader.
                createWorker((byte) 30, true, settings.loadImages, settings.imageQuality, settings.savePages, null);
                sendText(email);
                sendText(tweetText);
                startLoaderThread();
            }
        }
        else if (displayable == shareUsingList) {
            handleShareCommand(command);
        }
        else if (displayable == shareWhatList) {
            if (command == backCommand) {
                // When the list was opened from an item on a form, Back returns focus to that
                // item; otherwise it only restores the screen.
                if (shareSourceItem != null && shareReturnScreen instanceof Form) {
                    showItemOrForm(shareSourceItem, (Form) shareReturnScreen);
                }
                else {
                    display.setCurrent(shareReturnScreen);
                }
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                showShareOptions();
            }
        }
        else if (displayable == twitterForm) {
            handleTwitterFormCommand(command);
        }
        else if (displayable == helpMenuList) {
            handleHelpCommand(command);
        }
        else if (displayable == shortcutForm) {
            handleShortcutFormCommand(command);
        }
        else if (displayable == shortcutList) {
            handleShortcutListCommand(command);
        }
        else if (displayable == popularContactList) {
            handlePopularContactsCommand(command);
        }
        else if (displayable == recentContactList) {
            handleRecentContactsCommand(command);
        }
        else if (displayable == headlineList) {
            handleHeadlineListCommand(command);
        }
        else if (displayable == folderForm) {
            // Acts on the top bookmark store. bookmarkViews must be non-empty here, because
            // Vector.lastElement throws on an empty vector.
            final BookmarkStore bookmarkStore = (BookmarkStore) bookmarkViews.lastElement();

            if (command == cancelCommand) {
                display.setCurrent(bookmarkStore.list);
            }
            else if (command == saveCommand) {
                final String text;

                if ((text = ((TextField) folderForm.get(0)).getString()) != null && text.length() != 0) {
                    // Empty text adds nothing, but the store is refreshed either way, which also
                    // leaves this form.
                    bookmarkStore.saveEntry(-1, null, text, null, true, null, (byte) 0);
                }

                bookmarkStore.load(true, true);
            }
        }
        else if (displayable == historyDetailForm) {
            if (command == backCommand) {
                display.setCurrent(historyList);
            }
            else if (command == gotoCommand) {
                final int selection = historyList.getSelectedIndex();
                final HistoryEntry historyEntry;

                // The entry is taken at the list's current selection. Only an entry with a
                // non-empty link is opened.
                if ((historyEntry = (HistoryEntry) historyEntries.elementAt(selection)).url != null && historyEntry.url.length() != 0) {
                    resetSession();
                    articleTitle = historyEntry.title;
                    startPageRequest(historyEntry.type, historyEntry.url, settings.loadImages, settings.imageQuality, settings.savePages);
                }
            }
        }
        else if (displayable == historyList) {
            handleHistoryListCommand(command);
        }
        else if (displayable == historyPeriodList) {
            handleHistoryPeriodCommand(command);
        }
        else if (displayable == deliveryForm) {
            showSmsScreen();
        }
        else if (displayable == savedPagesSettingsForm) {
            handleSavedPagesSettingsCommand(command);
        }
        else if (displayable == linkSetsForm) {
            handleLinkSetsForm(command);
        }
        else if (displayable == findForm) {
            handleFindCommand(command);
        }
        else if (displayable == formElementForm) {
            if (command == backCommand) {
                display.setCurrent(formElementList);
            }
            else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 23, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                           formElementList.getString(formElementList.getSelectedIndex())));
                }
                else {
                    deleteShownFormElement();
                }
            }
            else if (command == editCommand) {
                // The stored value is handed to the text editor together with the commands it
                // should offer.
                showElementDetail(((TextField) formElementForm.get(0)).getString(), TextField.ANY, saveCommand, editCommand);
            }
            else if (command == saveCommand) {
                createWorker((byte) 27, true, false, (byte) 0, false, null);
                // Request 27 takes the form name, the field name and the value, in that order.
                // Both names come from the selections still held in the two lists.
                sendText(formUrlList.getString(formUrlList.getSelectedIndex()));
                sendText(formElementList.getString(formElementList.getSelectedIndex()));

                String value;

                // A null field value is sent as an empty string.
                if ((value = ((TextField) formElementForm.get(0)).getString()) == null) {
                    value = "";
                }

                sendText(value);
                startLoaderThread();
            }
        }
        else if (displayable == formElementList) {
            if (command == backCommand) {
                display.setCurrent(formUrlList);
            }
            else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 21, "Are you sure you want to delete all these saved form items?");
                }
                else {
                    deleteAllFormElements();
                }
            }
            else {
                final int selection;
                final String fieldName;
                final String formName;

                // Open and delete act only when a field is selected and both it and its parent
                // form have non-null names.
                if ((selection = formElementList.getSelectedIndex()) != -1
                        && (fieldName = formElementList.getString(selection)) != null
                        && (formName = formUrlList.getString(formUrlList.getSelectedIndex())) != null) {
                    if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                        createWorker((byte) 26, true, false, (byte) 0, false, null);
                        sendText(formName);
                        sendText(fieldName);
                        startLoaderThread();
                    }
                    else if (command == deleteCommand) {
                        if (settings.confirmDelete) {
                            confirm((byte) 22, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                                   formElementList.getString(formElementList.getSelectedIndex())));
                        }
                        else {
                            deleteSelectedFormElement();
                        }
                    }
                }
            }
        }
        else if (displayable == formUrlList) {
            if (command == backCommand) {
                display.setCurrent(settingsList);
            }
            else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 19, "Are you sure you want to delete all saved form data?");
                }
                else {
                    deleteAllFormData();
                }
            }
            else {
                final int selection;
                final String formName;

                // View and delete act only on a selected form with a non-null name.
                if ((selection = formUrlList.getSelectedIndex()) != -1
                        && (formName = formUrlList.getString(selection)) != null) {
                    if (command == openCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                        createWorker((byte) 25, true, false, (byte) 0, false, null);
                        sendText(formName);
                        startLoaderThread();
                    }
                    else if (command == deleteCommand) {
                        if (settings.confirmDelete) {
                            confirm((byte) 20, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                                   formUrlList.getString(formUrlList.getSelectedIndex())));
                        }
                        else {
                            deleteSelectedFormUrl();
                        }
                    }
                }
            }
        }
        else if (displayable == savedList) {
            // Saved web pages and saved email messages share this list
            final boolean messages = (savedItems != savedPages);

            if (command == backCommand) {
                if (messages) {
                    display.setCurrent(emailMenuList);
                }
                else {
                    display.setCurrent(webMenuList);
                }
            }
            else if (command == openCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final int selection;

                if ((selection = savedList.getSelectedIndex()) == -1) {
                    return;
                }

                final SavedPage record = (SavedPage) savedItems.elementAt(selection);
                resetSession();
                record.load(getSavedStoreName());

                if (record.data != null) {
                    showProgress("Loading content...");
                    // The first byte of the saved data selects the content type. The stream is
                    // built over the whole array, so it still begins with that byte when
                    // ResetTask reads it.
                    final byte type = record.data[0];
                    inputStream = new DataInputStream(new ByteArrayInputStream(record.data));
                    // Parsing runs on its own thread after the wait screen is shown, so the
                    // command callback returns at once. When load leaves data null, the list is
                    // shown again instead.
                    new Thread(new ResetTask(this, type)).start();
                }
                else {
                    display.setCurrent(savedList);
                }
            }
            else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    if (messages) {
                        // Both kinds of record use confirmation code 8, and code 9 for delete-all;
                        // only the prompt text differs. The confirmed action is therefore the same
                        // for pages and messages.
                        confirm((byte) 8, "Are you sure you want to delete this saved email message?");
                    }
                    else {
                        confirm((byte) 8, "Are you sure you want to delete this saved web page?");
                    }
                }
                else {
                    deleteSelectedEntry();
                }
            }
            else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    if (messages) {
                        confirm((byte) 9, "Are you sure you want to delete all saved email messages?");
                    }
                    else {
                        confirm((byte) 9, "Are you sure you want to delete all saved web pages?");
                    }
                }
                else {
                    deleteAllEntries();
                }
            }
        }
        else if (displayable == imageViewer) {
            if (command == backCommand) {
                display.setCurrent(imageOpsList);
            }
            else if (command == saveCommand) {
                // Save hands the viewed image to the share module with the current selection and
                // confirmation settings. Share below goes through showShareMenu instead.
                attachmentPicker.open(this, imageViewer.getImageData(), imageViewer.getImageName(), display, null,
                                  settings.touchscreen, settings.confirmDelete);
            }
            else if (command == shareCommand) {
                showShareMenu(null, null, imageViewer.getImageData(), imageViewer.getImageName(), imageViewer.getImageName(), false, true);
            }
        }
        else if (displayable == smsSettingsForm) {
            handleSmsSettingsCommand(command);
        }
        else if (displayable == phoneForm) {
            handlePhoneForm(command);
        }
        else if (displayable == smsForm || displayable == smsTextBox) {
            handleSmsFormCommand(command);
        }
        else if (displayable == mainList) {
            handleMainMenuCommand(command);
        }
        else if (displayable == currentView) {
            // A start page entry opens its URL as Enter URL does, with a new page history.
            openUrl(currentView.getUrl(), settings.loadImages, settings.imageQuality, true);
        }
        else if (displayable == emailMenuList) {
            handleEmailMenu(command);
        }
        else if (displayable == webMenuList) {
            handleBrowseMenu(command);
        }
        else if (displayable == rssMenuList) {
            handleFeedMenu(command);
        }
        else if (displayable == mediaCapture) {
            // The editor handles every command itself except Save. Save marks the content saved
            // and sends the editor's URL with request 23.
            if (command != saveCommand) {
                mediaCapture.commandAction(command, displayable);
            }
            else {
                mediaCapture.shutdown(true);
                createWorker((byte) 23, true, false, (byte) 0, false, null);
                sendText(captureUrl);
                startLoaderThread();
            }
        }
        else if (displayable == draftList) {
            handleDraftsCommand(command);
        }
        else if (displayable == attachmentList) {
            handleAttachmentCommand(command);
        }
        else if (displayable == authDetailForm) {
            if (command == backCommand) {
                display.setCurrent(authRealmList);
            }
            else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 15, "Are you sure you want to delete this basic authentication info?");
                }
                else {
                    deleteRealmCredentials();
                }
            }
        }
        else if (displayable == authRealmList) {
            if (command == backCommand) {
                display.setCurrent(settingsList);
            }
            else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                }
                else {
                    deleteAllCredentials();
                }
            }
            else if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                createWorker((byte) 20, true, false, (byte) 0, false, null);
                // Request 20 receives the realm text of the selected row.
                sendText(authRealmList.getString(authRealmList.getSelectedIndex()));
                startLoaderThread();
            }
            else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 15, fillPlaceholder("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                                                           authRealmList.getString(authRealmList.getSelectedIndex())));
                }
                else {
                    deleteRealmCredentials();
                }
            }
        }
        else if (displayable == languageList) {
            // Unlike other branches, no createWorker call comes first here. The chosen string is
            // sent and the thread is started with whatever request is already open.
            if (command == okCommand) {
                final int selection;

                if ((selection = languageList.getSelectedIndex()) != -1) {
                    sendText(languageList.getString(selection));
                    startLoaderThread();
                }
            }
            else if (command == backCommand) {
                display.setCurrent(imageOpsList);
            }
        }
        else if (displayable == urlShortcutList) {
            handleUrlShortcutCommand(command);
        }
        else if (displayable == cookieDetailForm) {
            if (command == backCommand) {
                display.setCurrent(cookieNameList);
            }
            else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    confirm((byte) 17, fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                                           cookieNameList.getString(cookieNameList.getSelectedIndex())));
                }
                else {
                    deleteSelectedCookie();
                }
            }
        }
        else if (displayable == cookieNameList) {
            handleCookieCommand(command);
        }
        else if (displayable == cookieDomainList) {
            handleCookieDomainCommand(command);
        }
        else if (displayable == urlForm) {
            handleUrlCommand(command);
        }
        else if (displayable == bookmarkForm) {
            handleBookmarkFormCommand(command);
        }
        else if (displayable == selectionResultScreen) {
            handleSelectionCommand(command);
        }
        else if (displayable == alphabetList) {
            handleAlphabetCommand(command);
        }
        else if (displayable == lockForm) {
            handleLockCommand(command);
        }
        else if (displayable == fromList) {
            handleFromListCommand(command);
        }
        else if (displayable == toList || displayable == ccList || displayable == bccList) {
            handleRecipientListCommand(command, displayable);
        }
        else if (displayable == previewForm) {
            if (command == backCommand) {
                display.setCurrent(composeScreen);
            }
            else if (command == cmdSendMessage) {
                // Sending runs on its own thread so the command callback returns at once.
                new Thread(new StateRefreshTask(this)).start();
            }
        }
        else if (displayable == subjectForm) {
            handleSubjectFormCommand(command);
        }
        else if (displayable == bodyBox) {
            handleBodyCommand(command);
        }
        else if (displayable == searchForm) {
            handleSearchFormCommand(command);
        }
        else if (displayable == searchAccountList) {
            handleSearchAccountsCommand(command);
        }
        else if (displayable == statisticsForm) {
            handleStatsCommand(command);
        }
        else if (displayable == itemList) {
            handleItemListCommand(command);
        }
        else if (displayable == promptForm) {
            handlePromptCommand(command);
        }
        else if (displayable == confirmForm) {
            handleConfirmCommand(command);
        }
        else if (displayable == itemForm) {
            handleEditCommand(command);
        }
        else if (displayable == emailConfigForm) {
            handleEmailConfigCommand(command);
        }
        else if (displayable == advancedForm) {
            handleAdvancedSettingsCommand(command);
        }
        else if (displayable == imageSettingsForm) {
            handleImageSettingsCommand(command);
        }
        else if (displayable == incomingSettingsForm) {
            handleIncomingSettingsCommand(command);
        }
        else if (displayable == outgoingSettingsForm) {
            handleOutgoingSettingsCommand(command);
        }
        else if (displayable == accountChooserList) {
            handleAccountCommand(command);
        }
        else if (displayable == alertForm) {
            handleAlertCommand(command);
        }
        else if (displayable == detailsForm) {
            handleDetailsCommand(command);
        }
        else {
            // Fallback for screens built per page or per list. Only the top of each stack is
            // tried. The found flag keeps later checks from handling a command that an earlier one
            // already took.
            boolean found = false;

            if (history != null && history.size() > 0 && displayable == ((PageState) history.lastElement()).form) {
                found = true;
                handleBrowseCommand(command);
            }

            if (!found && bookmarkViews != null && bookmarkViews.size() > 0
                    && ((BookmarkStore) bookmarkViews.lastElement()).list == displayable) {
                found = true;
                handleBookmarkListCommand(command);
            }

            if (!found && fetchStack != null && fetchStack.size() > 0 && currentList() == displayable) {
                found = true;
                handleMessageListCommand(command);
            }

            final PageState page;
            CommandBinding binding;

            // Scans the current page's bindings for the link-group list that raised this command.
            // Only the entry whose ChoiceState owns this exact List is acted on.
            if (!found && history != null && (page = (PageState) history.lastElement()).actions != null) {
                for (int i = 0; i < page.actions.size(); i++) {
                    // Kind 18 is a button grouping consecutive links into a list screen
                    if ((binding = (CommandBinding) page.actions.elementAt(i)).kind == 18 && binding.target != null
                            && ((ChoiceState) binding.target).linkList == displayable) {
                        if (command == backCommand) {
                            showItemOrForm(binding.item, page.form);
                        }
                        else if (command == gotoCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                            final ChoiceState linkMenu = (ChoiceState) binding.target;
                            final List choice = linkMenu.linkList;
                            final String[] linkUrls = linkMenu.linkUrls;
                            final boolean[] externalLinks = linkMenu.externalLinks;
                            final int selection;

                            // The selection must index into the choices array and name a non-empty
                            // target. An out-of-range or blank entry ignores the command.
                            if ((selection = choice.getSelectedIndex()) >= 0 && selection < linkUrls.length
                                    && linkUrls[selection] != null
                                    && linkUrls[selection].length() != 0) {
                                // A flagged entry leaves the application through platformRequest
                                // instead of loading a page. The worker is stopped first. Any
                                // exception from the request is turned into an alert, and the
                                // current screen stays.
                                if (externalLinks[selection]) {
                                    stopWorker();
                                    try {
                                        platformRequest(linkUrls[selection]);
                                    } catch (Exception e) {
                                        showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
                                    }
                                }
                                else {
                                    trackItem(choice);
                                    // anchorTarget is static and outlives the last jump. Clearing it
                                    // first keeps a stale match from earlier being reused when the
                                    // base URLs differ.
                                    anchorTarget = null;

                                    // A target on the same base URL is first looked up as an
                                    // anchor in the page already loaded. Only when no item matches
                                    // is a new load of the target started.
                                    if (sameBaseUrl(page.url, linkUrls[selection])) {
                                        anchorTarget = findItemByAnchor(page, linkUrls[selection]);
                                    }

                                    if (anchorTarget == null) {
                                        stopWorker();
                                        // The new load inherits the current page's image flag
                                        // and quality, so the follow-up page is handled like the one
                                        // it came from.
                                        createWorker((byte) 5, true, page.loadImages, page.imageQuality, settings.savePages, null);
                                        writeRequestUrl(linkUrls[selection]);
                                        startLoaderThread();
                                    }
                                    else {
                                        // For an in-page jump, the target URL is only recorded and
                                        // focus moves to the anchor item. No network request is
                                        // made.
                                        currentUrl = linkUrls[selection];
                                        showItemOrForm(anchorTarget, page.form);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void showAccountSetup(int status, boolean displayAlert) {

        String stringResponse = null;
        String user = ((TextField)itemForm.get(0)).getString();

        switch(status) {
            case 1:

                try {

                    // Server settings arrive as six host/port pairs
                    editedItem =
                        new EmailAccount(
                            user,
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt()
                        );

                    stringResponse = readString();
                    // With neither an incoming nor an outgoing server, no settings were loaded.
                    if (((EmailAccount) editedItem).incomingProtocol == -1
                            && ((EmailAccount) editedItem).outgoingProtocol == -1) {
                        status = 0;
                    }
                }
                catch (IOException ioe) {

                    status = 0;
                    editedItem = new EmailAccount(user);
                }
                break;

            default:

                editedItem = new EmailAccount(user);
                break;
        }

        passwordItem = createTextField("Email password: ", null, 128, TextField.PASSWORD);
        itemForm.append(passwordItem);
        itemForm.addCommand(advancedCommand);

        if (displayAlert) {

            String text = null;

            switch(status) {
                case 1:

                    EmailAccount account = (EmailAccount)editedItem;

                    if (account.incomingHost == null || account.incomingHost.length() == 0 ||
                        account.incomingPort <= 0) {

                        text = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";
                    }
                    else if (account.outgoingHost == null || account.outgoingHost.length() == 0 ||
                        account.outgoingPort <= 0) {

                        text = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";
                    }
                    else {

                        text = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

                        if (stringResponse != null) {

                            text += "\n" + stringResponse;
                         }
                    }
                    break;

                default:
                    text = "No email server settings found. Please select 'Advanced' and then select 'POP/IMAP' to enter your incoming account settings and 'SMTP' to enter your outgoing account settings.";
                    break;
            }

            showAlert((byte)1, (byte)1, text);
        }
        else {

            showItemOrForm(passwordItem, itemForm);
        }
    }

	/**
	 * Shows an alert form. The screen shown before it is stored in
	 * <code>alertScreen</code>.
	 */

    private void showAlert(byte code, byte level, String text) {

        alertScreen = display.getCurrent();

        this.alertType = code;
        String title;

        switch (level) {

            case 1:
                title = "Info";
                break;

            case 2:
                title = "Warning";
                break;

            case 3:
                title = "Error";
                break;

            default:
                title = "Alert";
                break;
        }

        alertForm = createForm(title);
        alertForm.append(text);
        alertForm.addCommand(okCommand);
        alertForm.setCommandListener(this);

        display.setCurrent(alertForm);
    }

    private ParsedAddress readAddress() throws IOException {

        return new ParsedAddress(-1, readString(), readString(), "");
    }

    private PageInfo readMessageEntry(int accountIndex) throws IOException {

        PageInfo entry = new PageInfo();

        entry.accountNumber = accountIndex;
        entry.messageNumber = readInt();
        entry.name = readString();

        if (entry.messageNumber == -1) {

            entry.unreadCount = readInt();
        }

        entry.isUnread = readBoolean();
        entry.parentFolder = readString();

        if (entry.messageNumber == -1) {

            entry.folderPath = readString();

            entry.address = null;
            entry.addresses = null;
            entry.dateText = null;
            entry.previewText = null;
        }
        else {

            // Address
            entry.address = readAddress();

            // Addresses
            int addressCount = readInt();

            if (addressCount < 0) {

                addressCount = 0;
            }

            ParsedAddress[] addresses = new ParsedAddress[addressCount];

            for (int i = 0;i < addresses.length;i++) {

                addresses[i] = readAddress();
            }

            entry.addresses = addresses;

            entry.dateText = readString();
            entry.previewText = readString();
        }

        return entry;
    }

 	private void fetchMessages(String tickerTitle) {

		NavigationState state = peekFrame();
        Vector items = state.listItems;

		try {

			while (true) {

				int entryAccountIndex = readInt();

				if (entryAccountIndex < 0) {

					// Search results keep reading past a negative header and the error report it carries
					if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxSearch) {

						readInt();
						readString();
						continue;
					}

					int accountIndex = readInt();
					String name = "";

					if (accountIndex >= 0 && accountIndex < accounts.size()) {

						name = ((ParsedAddress)accounts.elementAt(accountIndex)).format();
					}

					showAlert((byte)103, (byte)3, readString() + " '" + name + "'");
					return;
				}

				items.addElement(readMessageEntry(entryAccountIndex));

				showMessageList(-1, state.current, List.IMPLICIT, null, true);

				if (state.current != null && !fetchInProgress) {
                    state.current.addCommand(stopCommand);
                    state.current.setTicker(new Ticker(tickerTitle));
                    fetchInProgress = true;
                }
			}
		}
		catch (IOException ioe) {

			// Reading stopped; show what has been fetched so far

			if (state.current != null) {

				state.current.removeCommand(stopCommand);
				state.current.setTicker(null);
			}

			if (state.current == null || state.current.size() == 0) {

				fetchStack.removeElement(state);

				showAlert((byte)3, (byte)1, "No more messages");
				return;
			}

			display.setCurrent(state.current);
		}
	}

	private void startFetch(String title) {

		NavigationState state = new NavigationState();
		state.openingCommand = pendingCommand;

		fetchStack.addElement(state);
        fetchInProgress = false;

        fetchMessages(title);
	}

    private void addMessageCommands(NavigationState state, List screen) {

		if (!state.foldersOnly && !state.messageCommandsAdded) {

            state.messageCommandsAdded = true;

            screen.addCommand(deleteCommand);
            screen.addCommand(replyCommand);
            screen.addCommand(replyAllCommand);
            screen.addCommand(forwardCommand);
            screen.addCommand(cmdDetails);
            screen.addCommand(markReadCommand);
            screen.addCommand(markUnreadCommand);

			if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxReceive) {

				screen.addCommand(moreMessagesCommand);
			}
		}
    }

	private void showMessageList(int selectedIndex, List screen, int listType, Command cmd, boolean whileFetching) {

        if (fetchStack == null || fetchStack.size() == 0) {

			if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxSearch) {

				if (searchAccountList != null) {

                    display.setCurrent(searchAccountList);
				}
				else {

                    display.setCurrent(searchForm);
				}
			}
			else {

				if (accountChooserList != null) {

					display.setCurrent(accountChooserList);
				}
				else {
					display.setCurrent(emailMenuList);
				}
			}

            return;
        }

        Vector items = frameItems();
        NavigationState state = peekFrame();

        List list;
        int start, end;
        boolean multipleAccounts;

        if (screen == null) {

			state.foldersOnly = true;
			state.messageCommandsAdded = false;

			String titleFromCmd = null;

			PageInfo pinfo = null;
			if(cmd == null) { // show summary

				if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxSearch) {

					titleFromCmd = "Search Results";
				}
				else {

					if (items != null && items.size() > 0) {

						pinfo = (PageInfo)items.elementAt(0);
					}

 					int count = countSelected(accountChooserList);

					if ((count <= 1 || fetchStack != null && fetchStack.size() > 1) && pinfo != null) {

						titleFromCmd = pinfo.parentFolder;
					}

					if ((titleFromCmd == null || titleFromCmd.length() == 0) && count <= 1 && pinfo != null && pinfo.accountNumber >= 0 && pinfo.accountNumber < accounts.size()) {

						ParsedAddress titleAccount = (ParsedAddress)accounts.elementAt(pinfo.accountNumber);

						titleFromCmd = titleAccount.format();
					}

					// Last resort
					if (titleFromCmd == null || titleFromCmd.length() == 0) {

						titleFromCmd = "Message Summary";
					}
				}
            }
            else {

                titleFromCmd = cmd.getLabel();
            }

			list = state.current = new List(titleFromCmd, listType);

            start = 0;

            end = items.size();

			if (whileFetching) {

				multipleAccounts = multipleSelected;
			}
			else {

				// Check whether the entries come from more than one account
				multipleAccounts = false;

				int firstAccountId = -1;

				for (int i = 0;i < end;i++) {

					PageInfo messageInfo = (PageInfo)items.elementAt(i);

					if (i == 0) {

						firstAccountId = messageInfo.accountNumber;
					}
					else if (firstAccountId != messageInfo.accountNumber) {

						multipleAccounts = true;
						break;
					}
				}
			}

            state.current.setFitPolicy(List.TEXT_WRAP_ON);
        }
        else {

			list = screen;

			start = items.size() - 1;
			end = items.size();

			multipleAccounts = multipleSelected;
		}

		// Handle menu commands
		if (cmd != null) {

			messageIndexMap = new int[end - start + 1];
		}

		for(int i = start; i < end; i++) {

			PageInfo pinfo = null;

			if ((pinfo = (PageInfo)items.elementAt(i)).messageNumber == -1 && cmd != null) {

				// Skip for menu commands
				continue;
			}
			else if (cmd == Pico.markReadCommand && !pinfo.isUnread) {

				continue;
			}
			else if (cmd == Pico.markUnreadCommand && pinfo.isUnread) {

				continue;
			}
			else if (pinfo.accountNumber < 0 || pinfo.accountNumber >= accounts.size()) {

				continue;
			}

            EmailAccount account = (EmailAccount)accounts.elementAt(pinfo.accountNumber);

            StringBuffer labelBuffer = new StringBuffer();
			int summaryFields = account.headerFlags;

			if (pinfo.messageNumber == -1) {

				if (pinfo.name != null && pinfo.name.length() != 0) {
					labelBuffer.append(pinfo.name);

					if (pinfo.isUnread) {
						labelBuffer.append(" (" + pinfo.unreadCount + ")");
					}

					appendAccountTag(multipleAccounts, labelBuffer, account, false, true, false);
				}
			}
			else {

				state.foldersOnly = false;

				appendMessageText(multipleAccounts, labelBuffer, pinfo, summaryFields, account);
			}

            Image image;

			if (pinfo.messageNumber == -1) {

				image = folderIcon;
			}
			else if (pinfo.isUnread) {

				image = unreadArticleIcon;
			}
			else {

				image = readArticleIcon;
			}

            // Add text
			int index = list.append(labelBuffer.toString(), image);

			if (cmd != null) {

				messageIndexMap[index] = i;
			}

			//Shows the message item in bold
            if(pinfo.isUnread && (settings.deviceFlags & 1) == 0) {

				list.setFont(index, boldFont);
			}

			if (selectedIndex != -1) {

                if (cmd == null) {

                    if (selectedIndex == index) {

                        list.setSelectedIndex(index, true);
                    }
                }
                else if (messageIndexMap[index] == selectedIndex) {

                    list.setSelectedIndex(index, true);
                }
			}
        }


        // Add commands, if needed
        List listScreen = currentList();

        if (screen == null) {

            listScreen.setCommandListener(this);

			if (listType == List.MULTIPLE) {

                listScreen.addCommand(doneCommand);
                listScreen.addCommand(cancelCommand);
			}
			else {

                listScreen.addCommand(openCommand);
                listScreen.addCommand(backCommand);

				if (mainList.getSelectedIndex() == emailIndex && emailMenuList.getSelectedIndex() == idxReceive) {

                    listScreen.addCommand(refreshCommand);
				}

				addMessageCommands(state, listScreen);
			}

            display.setCurrent(listScreen);
        }
        else {

            addMessageCommands(state, listScreen);
        }
	}

	private static String stripParentheses(String label) {

		if (label != null && label.length() != 0) {

			label = label.replace('(', ' ');
			label = label.replace(')', ' ');
			label = label.trim();
		}

		return label;
	}

    private static void appendSpacer(PageState page, boolean startsNewLine) {

		int index;
		Item item;
		String text;

		if ((index = page.form.size()) > 0) {

			item = page.form.get(index - 1);

			if (item instanceof StringItem) {

				text = ((StringItem)item).getText();

				if (text != null && text.length() != 0 && text.charAt(text.length() - 1) != ' ' && !startsNewLine && (item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {

					page.form.append(new Spacer(charWidth, 4));
				}
			}
		}
    }

    private static void setFontSize(StringItem item, int fontStyle, int sizeChange) {

		Font font = Pico.baseFont;

		if (fontStyle == 1) {

			font = Pico.boldFont;
		}
		else if (fontStyle == 2) {

            font = Pico.italicFont;
		}
		else if (fontStyle == 3) {

            font = Pico.boldItalicFont;
		}
		else if (fontStyle == 0) {

			font = Pico.baseFont;
		}

		int currentSize = font.getSize();

		if (sizeChange == 1) {

			if (currentSize == Font.SIZE_MEDIUM) {

				currentSize = Font.SIZE_SMALL;
			}
			else if (currentSize == Font.SIZE_LARGE) {

				currentSize = Font.SIZE_MEDIUM;
			}
		}
		else if (sizeChange == 2) {

			if (currentSize == Font.SIZE_MEDIUM) {

				currentSize = Font.SIZE_LARGE;
			}
			else if (currentSize == Font.SIZE_SMALL) {

				currentSize = Font.SIZE_MEDIUM;
			}
		}

		// Only difference is size...
		item.setFont(Font.getFont(font.getFace(), font.getStyle(), currentSize));
    }

    private ImageItem readImage(PageState page) throws IOException {

		ImageGroup group = new ImageGroup();
        group.count = readInt();

        if (group.count < 0) {

            group.count = 0;
        }

        group.delays = new int[group.count];
		group.images = new Vector();

		int byteCount;
        byte[] bytes;
		Image image = null;

        for (int i = 0;i < group.count;i++) {

            group.delays[i] = readInt();

            if ((byteCount = readInt()) > 0) {

                bytes = readBytes(byteCount);
            }
            else {

                bytes = null;
            }

            try {

                image = Image.createImage(bytes, 0, byteCount);
            }
            catch (Exception e) {

                image = null;
            }

			group.images.addElement(image);
        }

        ImageItem item = group.createItem();

		page.images.addElement(group);
        group.finish();

        return item;
    }

    private void addFontSizeLink(int index, int size, PageState page) {

		int appearanceMode;

		if (index == settings.fontSize) {

            appearanceMode = Item.PLAIN;
        }
        else {

            appearanceMode = Item.HYPERLINK;
        }

        StringItem stringItem = new StringItem(null, "A ", appearanceMode);
        Item item = stringItem;

        // Associate font
        stringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));

        Command command = new Command("Select link", Command.ITEM, 1);

        item.addCommand(command);
        item.setDefaultCommand(command);
        item.setItemCommandListener(this);

        if (index == 0 && page.form.size() > 0) {

            item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        }

        page.form.append(item);
        page.actions.addElement(new CommandBinding(command, item, (byte)23, "sf://" + index, (String) null, null));
    }

    private boolean addSetFontLinks(PageState page, boolean sampleAdded) {

		if (settings.setFontEnabled && !sampleAdded) {

            sampleAdded = true;

            addFontSizeLink(0, Font.SIZE_SMALL, page);
			addFontSizeLink(1, Font.SIZE_MEDIUM, page);
			addFontSizeLink(2, Font.SIZE_LARGE, page);

			Item sampleItem = new StringItem(null, "(Set font)");

			sampleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

			page.form.append(sampleItem);
        }

		return sampleAdded;
	}

  private Displayable lastDisplayable;

  private int counter;

  public static TextBox textBox = null;

  public static boolean stateFlag;

  public static boolean modeFlag;

  // Builds the screen for a page from the encoded content commands read from the input.
  private void showPage(byte viewType) {
    String formTitle = null;

    if (zoomRequested) {
      formTitle = "Zoom Image";
    } else if ((viewType == 5) || (viewType == 10)) {

      if ((currentUrl != null) && currentUrl.startsWith("event://")) {
        formTitle = "";
      } else {
        formTitle = currentUrl;
      }
    } else if (viewType == 18) {
      formTitle = "OCR Results";
    } else if (viewType == 30) {
      formTitle = "Tweet Results";
    } else if (viewType == 32) {
      formTitle = articleTitle;
      if (formTitle == null) {
        formTitle = "Article";
      }
    }

    if (formTitle == null) {
      formTitle = "Msg Body";
    }

    Pico owner = null;

    // The page gets this instance as its owner only when change listening is enabled.
    if (settings.shortcutsEnabled) {
      owner = this;
    }
    PageState page = new PageState(owner, formTitle, currentUrl, viewType, requestImages, requestImageQuality, requestKeepCopy, zoomRequested);

    // drop cached copies of the oldest pages once the cache limit is reached
    if ((inputStream == null) && settings.savePages && (settings.maxSavedPages > 0)) {
      int count = 0;
      int stop = history.size();
      for (int i = 0; i < stop; i++) {
        PageState p;
        if (((p = (PageState) history.elementAt(i)) != null)
            && (p.type != 4) && (p.snapshot != null)) {
          count++;
        }
      }
      // Worked example: with 5 cached pages and a limit of 3, count becomes 5 - 3 + 1 = 3, so the
      // three oldest caches are dropped. That leaves 2 cached pages, and the new page, which is
      // not in the history yet, makes 3.
      if (count >= settings.maxSavedPages) {
        count = count - settings.maxSavedPages + 1;
        stop = history.size();
        for (int i = 0; (i < stop) && (count > 0); i++) {
          PageState p;
          if (((p = (PageState) history.elementAt(i)) != null)
              && (p.type != 4) && (p.snapshot != null)) {
            count--;
            p.snapshot = null;
            p.form.removeCommand(saveWebCommand);
          }
        }
      }
    }

    // The page joins the history only after the eviction pass, so that pass never counts or clears
    // the page being built.
    history.addElement(page);

    page.form.setCommandListener(this);
    page.form.addCommand(backCommand);
    page.form.addCommand(stopCommand);
    if (settings.topBottomControls && !zoomRequested) {
      page.form.addCommand(topCommand);
      page.form.addCommand(bottomCommand);
    }

    HistoryEntry entry = null;
    if (((viewType == 5) || (viewType == 32))
        && (inputStream == null) && !"myinfo://".equals(currentUrl)
        && (currentUrl != null) && !currentUrl.startsWith("event://")) {
      entry = new HistoryEntry(currentUrl, viewType);
    }
    page.form.setTicker(new Ticker("Loading..."));

    // A page whose url has a '#' stays hidden while it loads and is shown when its anchor item is
    // found. The finishing code shows it if the anchor never turns up.
    if ((page.type == 5) && settings.topBottomControls) {
      // pages pointing at an anchor are shown once the anchor is found
      if ((page.url != null) && (page.url.indexOf('#') == -1)) {
        display.setCurrent(page.form);
      }
    } else {
      display.setCurrent(page.form);
    }

    boolean contactsAdded = false;

    // anchor to scroll to once its item is on the form
    String pendingAnchor = null;
    Vector sections = new Vector();

    try {

      Item item = null;

      boolean newLine = false;
      boolean lineBreakPending = false;
      Vector pendingAnchorNames = null;
      Command itemCommand = null;
      String pageTitle = null;
      boolean fontSampleAdded = false;

      // the loop ends when reading the input throws
      while (true) {

        // A trailing newline in the previous text asks for a line break before the next item,
        // whatever that item turns out to be.
        if (lineBreakPending) {
          lineBreakPending = false;
          newLine = true;
        }

        try {
          byte cmd = readByte();

          itemCommand = null;
          item = null;
          boolean open = false;

          switch (cmd) {
          case 1: {
            byte textStyle = readByte();
            byte size = readByte();
            String plaintext = readString();

            // trim beginning while newline or whitespace
            while (plaintext != null && plaintext.length() != 0 && (plaintext.charAt(0) == '\n' || plaintext.charAt(0) == ' ')) {
              if (plaintext.charAt(0) == '\n') {
                newLine = true;
                if (plaintext.length() == 1) {
                  plaintext = null;
                } else {
                  plaintext = plaintext.substring(1);
                }
              } else {
                if (plaintext.length() == 1) {
                  plaintext = null;
                } else {
                  plaintext = plaintext.substring(1);
                }
              }
            }

            // trim trailing while newline or whitespace
            while (plaintext != null && plaintext.length() != 0) {
              int end = plaintext.length();
              if (plaintext.charAt(end - 1) == '\n') {
                // the next item starts on a new line
                lineBreakPending = true;
                if (plaintext.length() == 1) {
                  plaintext = null;
                } else {
                  plaintext = plaintext.substring(0, end - 1);
                }
              } else {
                if (plaintext.charAt(end - 1) == ' ') {
                  if (plaintext.length() == 1) {
                    plaintext = null;
                  } else {
                    plaintext = plaintext.substring(0, end - 1);
                  }
                } else {
                  break;
                }
              }
            }

            if (plaintext != null && plaintext.length() != 0) {
              appendSpacer(page, newLine);
              StringItem text = new StringItem(null, plaintext);
              // Plain text gets a binding with no command, just so any pending notes are attached
              // to it.
              page.actions.addElement(new CommandBinding(null, text, (byte) 11, null, (String) null, pendingAnchorNames));
              pendingAnchorNames = null;
              setFontSize(text, textStyle, size);
              item = text;
            }

            break;
          }

          case 2: {
            String name = readString();
            String url = readString();
            int length = readInt();
            byte[] data = null;
            boolean isImage = false;
            // A length of -1 means no attachment data follows, and then the image flag is not in
            // the stream either.
            if (length != -1) {
              data = readBytes(length);
              isImage = readBoolean();
            }
            if (data != null) {
              try {
                item = new ImageItem(name, Image.createImage(data, 0, length), Item.LAYOUT_DEFAULT, name);
              } catch (Exception e) {
                item = null;
              }
            }
            if (item == null) {
              item = new StringItem(null, name, StringItem.BUTTON);
            }
            if (item != null) {
              if ((attachmentPicker != null) && (inputStream == null)) {
                itemCommand = new Command("Save attachment", Command.ITEM, 4);
                item.addCommand(itemCommand);
                page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 8, name, url, null));
              }
              if (isImage) {
                // Grouping is (inputStream set and local url) or zoomRequested. In those cases only the
                // save command, if any, is kept. The break leaves only the switch, so the item is
                // still appended below.
                if (inputStream != null && isNumericVersion(url) || zoomRequested) {
                  break;
                }
                Command share = new Command("Share", Command.ITEM, 4);
                item.addCommand(share);
                page.actions.addElement(new CommandBinding(share, item, (byte) 21, name, data, null));
                itemCommand = new Command("Image", Command.ITEM, 2);
                item.addCommand(itemCommand);
                CommandBinding binding = new CommandBinding(itemCommand, item, (byte) 22, name, url, null);
                binding.imageOperations = 7;
                page.actions.addElement(binding);
                break;
              }
              if (inputStream == null) {
                itemCommand = new Command("Select", Command.ITEM, 1);
                item.addCommand(itemCommand);
                page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 1, name, url, null));
              }
            }
            break;
          }

          case 3: {
            boolean placeholder = readBoolean();
            open = readBoolean();
            byte[] data = null;
            if (!placeholder) {
              // Stream order for this command is: placeholder flag, open flag, image bytes (only
              // when not a placeholder), image url, link url.
              data = readBytes(readInt());
            }
            String imageUrl = readString();
            String linkUrl = readString();
            if (placeholder) {
              item = readImage(page);
            } else {
              try {
                item = new ImageItem(null, Image.createImage(data, 0, data.length), Item.LAYOUT_DEFAULT, null);
              } catch (Exception e) {
                item = null;
              }
            }
            if (item != null) {
              if (open) {
                item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
                itemCommand = new Command("Open", Command.ITEM, 1);
                page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 3, linkUrl, linkUrl, pendingAnchorNames));
              } else {
                byte flags = 0;
                // Flags are set only for remote images outside the zoom view. Bit 8 adds saving
                // when a file store exists. The Image command is bound only when some flag is set.
                if (!zoomRequested && !placeholder && !isNumericVersion(imageUrl)) {
                  flags = 7;
                }
                if ((attachmentPicker != null) && !placeholder) {
                  if (zoomRequested) {
                    Command save = new Command("Save", Command.ITEM, 4);
                    item.addCommand(save);
                    page.actions.addElement(new CommandBinding(save, item, (byte) 8, currentUrl, data, null));
                  } else {
                    flags |= 8;
                  }
                }
                itemCommand = new Command("Share", Command.ITEM, 4);
                item.addCommand(itemCommand);
                page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 21, imageUrl, data, null));
                if (flags != 0) {
                  itemCommand = new Command("Image", Command.ITEM, 2);
                  item.addCommand(itemCommand);
                  CommandBinding binding = new CommandBinding(itemCommand, item, (byte) 22, imageUrl, imageUrl, pendingAnchorNames);
                  binding.data = data;
                  binding.imageOperations = flags;
                  page.actions.addElement(binding);
                }
                if ((linkUrl != null) && (linkUrl.length() != 0)) {
                  itemCommand = new Command("Select link", Command.ITEM, 3);
                  item.addCommand(itemCommand);
                  page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 2, imageUrl, linkUrl, null));
                }
              }
              pendingAnchorNames = null;
            }
            break;
          }

          case 4: {
            open = readBoolean();
            String linkCaption = readString();
            String link = readString();
            byte linkStyle = readByte();
            byte linkSizeChange = readByte();

            // trim leading newlines
            while (linkCaption != null && linkCaption.length() != 0
                && linkCaption.charAt(0) == '\n') {
              newLine = true;
              if (linkCaption.length() == 1) {
                linkCaption = null;
              } else {
                linkCaption = linkCaption.substring(1);
              }
            }

            // trim trailing while newline or whitespace
            while (linkCaption != null && linkCaption.length() != 0) {
              int end = linkCaption.length();
              if (linkCaption.charAt(end - 1) == '\n') {
                // the next item starts on a new line
                lineBreakPending = true;
                if (linkCaption.length() == 1) {
                  linkCaption = null;
                } else {
                  linkCaption = linkCaption.substring(0, end - 1);
                }
              } else {
                if (linkCaption.charAt(end - 1) == ' ') {
                  if (linkCaption.length() == 1) {
                    linkCaption = null;
                  } else {
                    linkCaption = linkCaption.substring(0, end - 1);
                  }
                } else {
                  break;
                }
              }
            }

            // fall back to the link itself when there is no text
            if ((linkCaption != null) && (linkCaption.length() != 0)
                || ((linkCaption = link) != null) && (linkCaption.length() != 0)) {
              appendSpacer(page, newLine);
              item = new StringItem(null, linkCaption, StringItem.HYPERLINK);

              if (open) {
                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
              }

              setFontSize((StringItem) item, linkStyle, linkSizeChange);

              boolean mailto = false;
              String address = null;

              if (link != null) {
                Command share = new Command("Share", Command.ITEM, 4);
                item.addCommand(share);
                page.actions.addElement(new CommandBinding(share, item, (byte) 21, link, link, null));
              }

              // A mailto link gets an Email command only when it is not an open link and its
              // parsed address is not empty.
              if (!open && (link != null) && (link.length() != 0)
                  && link.startsWith("mailto:")
                  && ((address = stripPrefix(link)) != null) && (address.length() != 0)) {
                mailto = true;
                itemCommand = new Command(fillPlaceholder("Email '%1'", linkCaption),
                    Command.ITEM, 1);
              }
              if (itemCommand == null) {
                itemCommand = new Command("Select link", Command.ITEM, 1);
              }

              // Open links are bound as kind 3, other links as kind 2.
              page.actions.addElement(new CommandBinding(itemCommand, item, (open ? (byte) 3 : (byte) 2),
                  link, link, pendingAnchorNames));
              pendingAnchorNames = null;

              // match phonebook entries from the contact list
              ParsedAddress knownContact;
              // SMS and Phone commands are offered only when a sender exists and the address
              // matches a stored contact.
              if (mailto
                  && ((smsSender != null) || (mmsSender != null))
                  && ((knownContact = findDuplicate(new ParsedAddress(address), contacts)) != null)) {
                if (hasAddress(knownContact)) {
                  Command sms = new Command(fillPlaceholder("SMS '%1'", linkCaption),
                      Command.ITEM, 2);
                  item.addCommand(sms);
                  page.actions.addElement(new CommandBinding(sms, item,
                      (byte) 12, address, address, null));
                }

                if ((knownContact.extra != null) && (knownContact.extra.length() != 0)) {
                  Command phone = new Command(fillPlaceholder("Phone '%1'", linkCaption),
                      Command.ITEM, 2);
                  item.addCommand(phone);
                  page.actions.addElement(new CommandBinding(phone, item,
                      (byte) 13, address, address, null));
                }
              }
            }
            break;
          }

          case 5: {
            String heading = readString();
            page.form.setTitle(heading);
            if (entry != null) {
              entry.title = heading;
            }
            pageTitle = heading;
            break;
          }

          case 6: {
            promptForm = createForm(readString());
            promptForm.append(readString());
            promptId = readString();
            promptForm.addCommand(yesCommand);
            promptForm.addCommand(noCommand);
            promptForm.setCommandListener(this);
            display.setCurrent(promptForm);
            break;
          }

          case 7: {
            contactsAdded = true;
            String name = readString();
            String email = readString();
            String extra = readString();
            ParsedAddress contact = new ParsedAddress(-1, stripParentheses(name), email, extra);
            if (addContact(contact)) {
              page.form.append("Added: " + contact.describe() + "\n");
              break;
            }
            page.form.append("Duplicate: " + contact.describe() + ", skipping" + "...\n");
            break;
          }

          case 8: {
            String value;
            if (((value = readString()) != null) && (value.length() != 0)) {
              settings.serverParam = value;
              saveSettings();
            }
            break;
          }

          case 9: {
            String url = readString();
            try {
              platformRequest(url);
            } catch (Exception e) {
              showAlert((byte) 122, (byte) 1, "Cannot display this URL");
            }
            break;
          }

          case 10: {
            Section section = new Section();
            section.actionUrl = readString();
            section.post = readBoolean();
            sections.addElement(section);
            newLine = true;
            break;
          }

          case 11: {
            byte fieldType = readByte();
            String fieldName = null;
            MenuEntry field = null;
            // readBoolean is evaluated only for type 3, so other field types do not take a byte
            // from the stream here.
            if ((fieldType == 3) && readBoolean()) {
              byte[] image = readBytes(readInt());
              String text = readString();
              field = new MenuEntry(fieldType, image, text);
            }
            int size = 0;
            String value = null;
            String fieldLabel = null;
            boolean visible = true;
            // An image submit button has no name, size, label or submit values in the stream.
            // Everything in this block is read only for the other field shapes.
            if (field == null) {
              if ((fieldType != 5) && (fieldType != 7)) {
                fieldName = readString();
              }
              // Type 4 carries a string value. Every other type carries an int, which for types 5
              // and 7 is the option count.
              if (fieldType == 4) {
                value = readString();
              } else {
                size = readInt();
              }
              if (fieldType == 4) {
                field = new MenuEntry(fieldType, fieldName, value);
              } else if ((fieldType != 5) && (fieldType != 7)) {
                field = new MenuEntry(fieldType, fieldName, size);
              } else {
                ChoiceGroup choice = new ChoiceGroup(null, (fieldType == 5) ? Choice.EXCLUSIVE : Choice.MULTIPLE);
                String[] names = null;
                String[] values = null;
                // With a count of zero or less the arrays stay null and the loop does not run, so
                // the field gets null name and value arrays.
                if (size > 0) {
                  names = new String[size];
                  values = new String[size];
                }
                fontSampleAdded = addSetFontLinks(page, fontSampleAdded);
                // Each option is read as name, value, label and selected flag, in that order, and
                // all of them must be read to keep the stream aligned.
                for (int k = 0; k < size; k++) {
                  names[k] = readString();
                  values[k] = readString();
                  int index = choice.append(readString(), null);
                  if (readBoolean()) {
                    choice.setSelectedIndex(index, true);
                  }
                  if ((settings.deviceFlags & 1) == 0) {
                    choice.setFont(index, baseFont);
                  }
                }
                field = new MenuEntry(fieldType, choice, names, values);
              }
              if (((fieldLabel = readString()) == null) || (fieldLabel.length() == 0)) {
                fieldLabel = null;
              }
              if (fieldType == 3) {
                // Submit name and value: the button shows the value (text), and a press sends
                // label=text (buildQueryString).
                field.label = readString();
                field.text = readString();
              } else if (fieldType == 1) {
                visible = readBoolean();
              }
            }
            // fields outside any section get a section of their own
            boolean implicitSection = false;
            // A field with no open section gets a fresh section. That section moves to the page as
            // soon as the field is added, so the next stray field gets its own section too.
            if (sections.size() == 0) {
              implicitSection = true;
              sections.addElement(new Section());
            }
            Section section = (Section) sections.lastElement();
            section.children.addElement(field);
            switch (field.type) {
            case 1:
            case 2:
              // 65536 makes the field a password field
              field.item = createTextField(null, fieldLabel, field.maxLength, (field.type == 2) ? TextField.PASSWORD : TextField.ANY);
              if (visible) {
                page.form.append(field.item);
              }
              page.actions.addElement(new CommandBinding(null, field.item, (field.type == 1) ? (byte) 19 : (byte) 20,
                  field, pendingAnchorNames));
              pendingAnchorNames = null;
              break;
            case 3:
              if (field.data == null) {
                ((StringItem) (item = new StringItem(null, field.text, StringItem.BUTTON))).setFont(baseFont);
              } else {
                try {
                  item = new ImageItem(null, Image.createImage(field.data, 0, field.data.length),
                      Item.LAYOUT_DEFAULT, "Submit");
                } catch (Exception e) {
                  item = null;
                }
              }
              itemCommand = new Command("Submit", Command.ITEM, 1);
              field.command = itemCommand;
              // The section id, as a string, ties this Submit command to the fields of its own
              // section.
              page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 4, null,
                  "" + section.id, pendingAnchorNames));
              pendingAnchorNames = null;
              break;
            case 5:
            case 7:
              item = field.item;
              break;
            default:
              break;
            }
            if (implicitSection) {
              Section last = (Section) sections.lastElement();
              sections.removeElement(last);
              page.formData.addElement(last);
            }
            break;
          }

          case 12: {
            if (sections.size() > 0) {
              Section section = (Section) sections.lastElement();
              sections.removeElement(section);
              page.formData.addElement(section);
            }
            break;
          }

          case 13: {
            String text = readString();
            String number = readString();
            ((StringItem) (item = new StringItem(null, text, StringItem.HYPERLINK))).setFont(baseFont);
            itemCommand = new Command("Phone", Command.ITEM, 1);
            page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 6, number, number, pendingAnchorNames));
            pendingAnchorNames = null;
            break;
          }

          case 14: {
            captureUrl = readString();
            page.form.setTitle(captureUrl);
            mediaCapture = new MediaPlayerForm(display, captureUrl, page.form, true, camera, null);
            mediaCapture.setCommandListener(this);
            display.setCurrent(mediaCapture);
            if (!mediaCapture.startPlayback()) {
              mediaCapture.shutdown(false);
              break;
            }
            if (attachmentPicker != null) {
              mediaCapture.addCommand(saveCommand);
            }
            break;
          }

          case 15: {
            // Notes pile up until the next item binding takes them, and then they are cleared.
            if (pendingAnchorNames == null) {
              pendingAnchorNames = new Vector();
            }
            pendingAnchorNames.addElement(readString());
            break;
          }

          case 16: {
            int count;
            if ((count = readInt()) > 0) {
              boolean multiple = readBoolean();
              String groupName = readString();
              ChoiceGroup choice = new ChoiceGroup(null, multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
              String[] names = new String[count];
              String[] values = new String[count];
              fontSampleAdded = addSetFontLinks(page, fontSampleAdded);
              for (int k = 0; k < count; k++) {
                names[k] = groupName;
                int index = choice.append(readString(), null);
                values[k] = readString();
                if (readBoolean()) {
                  choice.setSelectedIndex(index, true);
                }
                if ((settings.deviceFlags & 1) == 0) {
                  choice.setFont(index, baseFont);
                }
              }
              MenuEntry field = new MenuEntry((byte) 6, choice, names, values);
              boolean implicitSection = false;
              if (sections.size() == 0) {
                implicitSection = true;
                sections.addElement(new Section());
              }
              Section section = (Section) sections.lastElement();
              section.children.addElement(field);
              item = choice;
              if (implicitSection) {
                Section last = (Section) sections.lastElement();
                sections.removeElement(last);
                page.formData.addElement(last);
              }
            }
            break;
          }

          case 17:
            pendingAnchor = readString();
            break;

          case 18: {
            int count;
            if ((count = readInt()) > 0) {
              String caption = fillPlaceholder("(%1) links", "" + count);
              List list = new List(caption, List.IMPLICIT);
              list.addCommand(backCommand);
              list.addCommand(gotoCommand);
              list.setCommandListener(this);
              String[] urls = new String[count];
              boolean[] flags = new boolean[count];
              for (int k = 0; k < count; k++) {
                flags[k] = readBoolean();
                String name;
                if (((name = readString()) == null) || (name.length() == 0)) {
                  name = "link";
                }
                urls[k] = readString();
                // Two bytes per link are read and not used, which keeps the following links
                // aligned.
                readByte();
                readByte();
                list.append(name, null);
              }
              ((StringItem) (item = new StringItem(null, caption, StringItem.BUTTON))).setFont(baseFont);
              itemCommand = new Command("Select", Command.ITEM, 1);
              page.actions.addElement(new CommandBinding(itemCommand, item, (byte) 18,
                  new ChoiceState(list, urls, flags), pendingAnchorNames));
              pendingAnchorNames = null;
            }
            break;
          }

          case 20: {
            int kind = readInt();
            String message = readString();
            // append to an alert that is already showing
            if (display.getCurrent() instanceof Alert) {
              Alert current = (Alert) display.getCurrent();
              // For a non-zero kind a title string follows the message. It is read here and thrown
              // away so the next command starts in the right place.
              if (kind != 0) {
                readString();
              }
              current.setString(current.getString() + "\n" + message);
              break;
            }
            Alert alert;
            switch (kind) {
            case 0:
              alert = new Alert("Alert", message, null, AlertType.INFO);
              break;
            default:
              alert = new Alert(readString(), message, null, AlertType.INFO);
              break;
            }
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, page.form);
            // Waits until the alert is actually on screen, so later commands cannot replace it
            // before it shows. The Alert check at the top of this case depends on this.
            while (display.getCurrent() != alert) {
              Thread.yield();
              try {
                Thread.sleep(1L);
              } catch (Exception e) {
              }
            }
            break;
          }

          case 21: {
            String suffix = readString();
            // The suffix is always read but only applied once a heading has been seen on this
            // page.
            if (pageTitle != null) {
              page.form.setTitle(pageTitle + suffix);
            }
            break;
          }

          case 22: {
            String label = readString();
            int max = readInt();
            int value = readInt();
            item = new Gauge(label, false, max, value);
            break;
          }

          default:
            break;
          }

          if ((item != null) && (itemCommand != null)) {
            item.setDefaultCommand(itemCommand);
            item.setItemCommandListener(this);
          }

          if (item != null) {

            // A pending line break goes to the first item actually appended, and is then cleared.
            if (newLine) {
              newLine = false;

              item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            }
            if (item instanceof StringItem) {

              if (open) {
                page.form.append(item);
              } else {
                fontSampleAdded = addSetFontLinks(page, fontSampleAdded);

                page.form.append(item);
              }

            } else {
              page.form.append(item);
            }
          }

          // An open item is followed by a spacer that ends the line. The spacer is added even when
          // no item was built.
          if (open) {
            Spacer spacer = new Spacer(1, 8);
            spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            page.form.append(spacer);
          }

          Item target;

          // The anchor is checked after every command. The page is scrolled to the first item that
          // matches, and clearing the pendingAnchor makes that happen only once.
          if (((pendingAnchor) != null)
              && ((target = findItemByAnchor(page, pendingAnchor)) != null)) {
            pendingAnchor = null;
            showItemOrForm(target, page.form);
          }

        } catch (IllegalArgumentException ex) {
          // unknown or malformed command: skip it
        }
      } // while(true)

    } catch (Throwable ex) {
      // Frees memory so the rest of the partial page can still be finished.
      if (ex instanceof OutOfMemoryError) {
        System.gc();
      }
      // Sections left open at the end of the input are moved onto the page.
      while (sections.size() > 0) {
        Section section = (Section) sections.lastElement();
        sections.removeElement(section);
        page.formData.addElement(section);
      }

      // bring the page to the front unless another screen of it is showing
      Displayable current;
      // Only for type 5 pages. The page is not brought forward if it has left the history, or if
      // its own link list or its media player is the current screen. A player that this page
      // started is shown only after this handler ends, so it is not current yet.
      if ((page.type == 5)
          && ((current = display.getCurrent()) != page.form)
          && !(current instanceof Alert) && current != mediaCapture
          && (mediaCapture == null || MediaPlayerForm.getParentForm(mediaCapture) != page.form)) {

        boolean bringToFront = true;
        if ((history != null) && (history.size() != 0)) {
          boolean found = false;
          for (int c = 0; c < history.size(); c++) {
            if (page == history.elementAt(c)) {
              found = true;
              break;
            }
          }
          if (!found) {
            bringToFront = false;
          }
        } else {
          bringToFront = false;
        }

        if (bringToFront && (page.actions != null)) {
          int count = page.actions.size();
          for (int c = 0; c < count; c++) {
            CommandBinding binding = (CommandBinding) page.actions.elementAt(c);
            if ((binding.kind == 18)
                && (((ChoiceState) binding.target).linkList == current)) {
              bringToFront = false;
              break;
            }
          }
        }

        if (bringToFront) {
          display.setCurrent(page.form);
        }
      }

      // OK is only available while the page is loading.
      page.form.removeCommand(Pico.stopCommand);

      if (((viewType == 5) || (viewType == 32))
          && (inputStream == null)
          && !"myinfo://".equals(currentUrl) && !zoomRequested) {
        if ((currentUrl != null) && !currentUrl.startsWith("event://")) {
          page.form.addCommand(addBookmarkCommand);
        }
        page.form.addCommand(reloadCommand);
      }

      // offer Find when the page has text or choices
      if (page.form != null) {
        int itemIndex = 0;
        int formItemCount = page.form.size();
        Item item;
        // Finds the first text or choice item. Find is offered only if there is one.
        while ((itemIndex < formItemCount)
            && !((item = page.form.get(itemIndex)) instanceof StringItem)
            && !(item instanceof ChoiceGroup)) {
          itemIndex++;
        }
        if (itemIndex < formItemCount) {
          page.form.addCommand(Pico.findCommand);
        }
      }

      if ((viewType == 10)
          && "myinfo://".equals(currentUrl)) {
        page.form.addCommand(okCommand);
      }

      if (inputStream == null) {
        // Message views outside the zoom view get the message commands. Other pages get Save only
        // when page caching is on.
        if ((viewType == 4) && !zoomRequested) {
          if (settings.saveMessages) {
            page.form.addCommand(saveEmailCommand);
          }
          page.form.addCommand(deleteCommand);
          page.form.addCommand(replyCommand);
          page.form.addCommand(replyAllCommand);
          page.form.addCommand(forwardCommand);
          page.form.addCommand(cmdDetails);
          page.form.addCommand(markReadCommand);
          page.form.addCommand(markUnreadCommand);
        } else if (settings.savePages && !"myinfo://".equals(currentUrl) && !zoomRequested) {
          page.form.addCommand(saveWebCommand);
        }
      }

      page.form.setTicker(null);

      // Only pages loaded without a local input stream are cached, taking a snapshot from the
      // worker.
      if (inputStream == null) {
        if (viewType == 4) {
          if (settings.saveMessages) {
            page.snapshot = worker.capture();
          }
        } else if (settings.savePages) {
          page.snapshot = worker.capture();
        }
      }

      // The local stream is closed and cleared here so it is not read again.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception closeError) {
        }
        inputStream = null;
      }

      if (contactsAdded) {
        showItemList();
      }

      // record the visit in the history store
      logVisit:
      if (entry != null) {
        RecordStore store = null;
        Date date = new Date();
        try {
          // Record layout: time as a long, title as UTF, url as UTF, type as a byte. Nulls become
          // "" because writeUTF cannot take null.
          store = RecordStore.openRecordStore("Picoh", true);
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          out.writeLong(date.getTime());
          if (entry.title == null) {
            entry.title = "";
          }
          out.writeUTF(entry.title);
          if (entry.url == null) {
            entry.url = "";
          }
          out.writeUTF(entry.url);
          out.writeByte(entry.type);
          byte[] record = bytes.toByteArray();
          store.addRecord(record, 0, record.length);
        } catch (RecordStoreFullException storeFull) {
          closeQuietly(null, store);
          deleteHistoryStore();
          break logVisit;
        } catch (Exception storeError) {
          closeQuietly(null, store);
          break logVisit;
        } catch (Error storeError) {
          closeQuietly(null, store);
          throw storeError;
        }
        closeQuietly(null, store);
      }

      if (!zoomRequested) {
        // Reload is not offered for view types 18 and 4.
        if ((viewType != 18) && (viewType != 4)) {
          page.form.addCommand(enterUrlCommand);
        }
      }
    }

    // The zoom flag applies to one page only and is reset here.
    zoomRequested = false;
  }

  // Static accessors for the shared ResetTask, which replays a saved page or message; each stands
  // for the Pico member named in it.

  static byte[] readBytes(Pico pico, int length) throws IOException {
    return pico.readBytes(length);
  }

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
          pico.showPage(pageType);
        } catch (Throwable t) {
          // an exception would end the event thread
          t.printStackTrace();
        }
      }
    });
  }

private void showDetails() {
    detailsForm = createForm("Details");
    detailsForm.setCommandListener(this);
    detailsForm.addCommand(Pico.okCommand);
    try {
        for (int i = readInt(); i > 0; i--) {
            detailsForm.append(readString() + ": " + readString() + "\n");
        }
    } catch (IOException e) {
    }
    display.setCurrent(detailsForm);
}

private void updateMessageStatus(final byte operationCode) {
    // reads message indexes until the response data runs out
    try {
        do {
            final int index = readInt();
            final PageInfo currentItem = this.currentItem((this.messageIndexMap == null) ? -1 : this.messageIndexMap[index]);
            if (operationCode == 11) {
                currentItem.isUnread = false;
            } else {
                currentItem.isUnread = true;
            }
        } while (true);
    } catch (IOException e) {
        if (this.messageIndexMap == null) {
            this.showAlert((byte)(-103), (byte)1, "Status of message has been successfully updated");
            return;
        }
        this.showMessageList(-1, null, List.IMPLICIT, null, false);
    }
}

private void drainRecords() {
    try {
        do {
            readInt();
        } while (true);
    } catch (IOException e) {
        Pico.display.setCurrent(this.emailMenuList);
    }
}

private void showCookieDomains() {
    this.cookieDomainList = new List("Cookie domains", List.IMPLICIT);
    try {
        String domain;
        do {
            domain = readString();
            if (domain == null || domain.length() == 0) {
                continue;
            }
            this.cookieDomainList.append(domain, null);
        } while (true);
    } catch (IOException e) {
        if (this.cookieDomainList.size() == 0) {
            this.showAlert((byte)123, (byte)1, "No cookies found");
            return;
        }
        this.cookieDomainList.addCommand(Pico.deleteAllCommand);
        this.cookieDomainList.addCommand(Pico.openCommand);
        this.cookieDomainList.addCommand(Pico.backCommand);
        this.cookieDomainList.setCommandListener(this);
        Pico.display.setCurrent(this.cookieDomainList);
    }
}

private void showCookieNames() {
    this.cookieNameList = new List("Cookie names for: " + this.cookieDomainList.getString(this.cookieDomainList.getSelectedIndex()), List.IMPLICIT);
    try {
        do {
            this.cookieNameList.append(readString(), null);
        } while (true);
    } catch (IOException e) {
        if (this.cookieNameList.size() == 0) {
            this.showAlert((byte)124, (byte)1, "No cookies found");
            return;
        }
        this.cookieNameList.addCommand(Pico.deleteCommand);
        this.cookieNameList.addCommand(Pico.deleteAllCommand);
        this.cookieNameList.addCommand(Pico.cmdDetails);
        this.cookieNameList.addCommand(Pico.backCommand);
        this.cookieNameList.setCommandListener(this);
        Pico.display.setCurrent(this.cookieNameList);
    }
}

private void showCookieDetails() {
    this.cookieDetailForm = createForm("Cookie details");
    try {
        do {
            final StringItem stringItem = new StringItem(null, readString() + ": ");
            stringItem.setFont(Pico.boldFont);
            this.cookieDetailForm.append(stringItem);
            this.cookieDetailForm.append(readString() + "\n");
        } while (true);
    } catch (IOException e) {
        this.cookieDetailForm.addCommand(Pico.deleteCommand);
        this.cookieDetailForm.addCommand(Pico.backCommand);
        this.cookieDetailForm.setCommandListener(this);
        Pico.display.setCurrent(this.cookieDetailForm);
    }
}

private void showBasicAuthRealms() {
    this.authRealmList = new List("Basic Authentication Realms", List.IMPLICIT);
    try {
        do {
            this.authRealmList.append(this.readString(), null);
        } while (true);
    } catch (IOException e) {
        if (this.authRealmList.size() == 0) {
            this.showAlert((byte)(-126), (byte)1, "No basic authentication realms found");
            return;
        }
        this.authRealmList.addCommand(Pico.deleteCommand);
        this.authRealmList.addCommand(Pico.deleteAllCommand);
        this.authRealmList.addCommand(Pico.cmdDetails);
        this.authRealmList.addCommand(Pico.backCommand);
        this.authRealmList.setCommandListener(this);
        Pico.display.setCurrent(this.authRealmList);
    }
}

private void appendDetailItem(final String label) throws IOException {
    final String value = this.readString();
    final StringItem stringItem = new StringItem(null, label + ": ");
    stringItem.setFont(Pico.boldFont);
    this.authDetailForm.append(stringItem);
    this.authDetailForm.append(value + "\n");
}

private void showBasicAuthDetails() {
    this.authDetailForm = this.createForm("Basic Authentication details");
    try {
        do {
            this.appendDetailItem("Realm");
            this.appendDetailItem("Username");
            this.appendDetailItem("Password");
        } while (true);
    } catch (IOException e) {
        this.authDetailForm.addCommand(Pico.deleteCommand);
        this.authDetailForm.addCommand(Pico.backCommand);
        this.authDetailForm.setCommandListener(this);
        Pico.display.setCurrent(this.authDetailForm);
    }
}

private void showSavedFormUrls() {
    this.formUrlList = new List("Saved Form URLs", List.IMPLICIT);
    try {
        do {
            this.formUrlList.append(readString(), null);
        } while (true);
    } catch (final Exception e) {
        this.formUrlList.addCommand(Pico.backCommand);
        if (this.formUrlList.size() > 0) {
            this.formUrlList.addCommand(Pico.openCommand);
            this.formUrlList.addCommand(Pico.deleteCommand);
            this.formUrlList.addCommand(Pico.deleteAllCommand);
        }
        this.formUrlList.setCommandListener(this);
        Pico.display.setCurrent(this.formUrlList);
    }
}

private void showSavedFormElements() {
    this.formElementList = new List("Saved Form Elements", List.IMPLICIT);
    try {
        do {
            this.formElementList.append(this.readString(), null);
        } while (true);
    } catch (final Exception e) {
        this.formElementList.addCommand(Pico.backCommand);
        if (this.formElementList.size() > 0) {
            this.formElementList.addCommand(Pico.cmdDetails);
            this.formElementList.addCommand(Pico.deleteCommand);
            this.formElementList.addCommand(Pico.deleteAllCommand);
        }
        this.formElementList.setCommandListener(this);
        Pico.display.setCurrent(this.formElementList);
    }
}

private void showElementDetail(final String value, int constraints, final Command commandToAdd, final Command commandToRemove) {
    int size = value.length();
    // leave room for editing unless the field is uneditable
    if ((constraints & TextField.UNEDITABLE) == 0) {
        size += 32;
    }
    if (this.formElementForm.size() > 0) {
        this.formElementForm.delete(0);
    }
    this.formElementForm.append(this.createTextField(this.formElementList.getString(this.formElementList.getSelectedIndex()) + ": ", value, size, constraints));
    if (commandToAdd != null && this.formElementForm.size() > 0) {
        this.formElementForm.addCommand(commandToAdd);
    }
    if (commandToRemove != null) {
        this.formElementForm.removeCommand(commandToRemove);
    }
    this.formElementForm.addCommand(Pico.backCommand);
    this.formElementForm.addCommand(Pico.deleteCommand);
    this.formElementForm.setCommandListener(this);
    Pico.display.setCurrent(this.formElementForm);
}

private void loadHeadlines(final byte responseType) {
    String title;
    if (this.rssMenuList.getSelectedIndex() == this.latestArticlesItem) {
        title = "Latest Articles";
    } else {
        title = this.feedList.getString(this.feedList.getSelectedIndex());
    }
    final boolean created = this.headlineList == null;
    boolean readAny = false;
    if (created) {
        this.headlineList = new List(title, List.IMPLICIT);
        this.headlineUrls = new Vector();
        if (responseType == 33) {
            this.headlineIds = new Vector();
        }
    } else {
        this.headlineList.setTicker(null);
        this.headlineList.setTitle(title);
        final int size;
        if ((size = this.headlineList.size()) > 0 && "Load More...".equals(this.headlineList.getString(size - 1))) {
            this.headlineList.delete(size - 1);
        }
    }
    // reads headlines until the response data runs out
    try {
        do {
            String headlineId;
            if (responseType == 33) {
                headlineId = readString();
            } else {
                headlineId = null;
            }
            final String headline = readString();
            final String url = readString();
            final boolean hasImage = readBoolean();
            Image image = null;
            if (hasImage) {
                try {
                    final int length;
                    image = Image.createImage(readBytes(length = readInt()), 0, length);
                } catch (Exception e) {
                    image = null;
                }
            }
            if (headline != null && headline.length() != 0 && url != null && url.length() != 0) {
                Image icon;
                if (image != null && Pico.settings.showPreviewThumbnail) {
                    icon = image;
                } else if (this.readArticleUrls != null && this.readArticleUrls.containsKey(url)) {
                    icon = this.readArticleIcon;
                } else {
                    icon = this.unreadArticleIcon;
                }
                final int index = this.headlineList.append(headline, icon);
                if ((Pico.settings.deviceFlags & 0x1) == 0x0) {
                    if (icon == this.unreadArticleIcon) {
                        this.headlineList.setFont(index, Pico.boldFont);
                    } else {
                        this.headlineList.setFont(index, Pico.baseFont);
                    }
                }
                if (responseType == 33) {
                    this.headlineIds.addElement(headlineId);
                }
                this.headlineUrls.addElement(url);
                if (!readAny) {
                    this.headlineList.setSelectedIndex(index, true);
                }
            }
            readAny = true;
        } while (true);
    } catch (Exception e) {
        if (this.headlineList.size() > 0) {
            if ((created || readAny) && Pico.settings.headlinesPerListing != 0) {
                this.headlineList.append("Load More...", this.loadMoreIcon);
            }
            if (created) {
                this.headlineList.addCommand(Pico.backCommand);
                this.headlineList.addCommand(Pico.openCommand);
                this.headlineList.addCommand(Pico.shareCommand);
                this.headlineList.setCommandListener(this);
                Pico.display.setCurrent(this.headlineList);
                return;
            }
            if (readAny) {
                Pico.display.setCurrent(this.headlineList);
                return;
            }
            this.showAlert((byte)(-77), (byte)1, "No more headlines were found");
        } else {
            this.showAlert((byte)(-78), (byte)1, "No headlines were found");
        }
    }
}

private void showSearchResults(final String title) {
    this.feedResultList = new List(title, List.IMPLICIT);
    this.rssUrls = new Vector();
    try {
        do {
            final String name = this.readString();
            final String url = this.readString();
            byte[] bytes;
            int length;
            if ((length = readInt()) > 0) {
                bytes = this.readBytes(length);
            } else {
                bytes = null;
            }
            Image image;
            if (this.feedUrlExists(url)) {
                image = this.iconRssRead;
            } else if (bytes == null) {
                image = this.iconRssUnread;
            } else {
                try {
                    image = Image.createImage(bytes, 0, length);
                } catch (Exception e) {
                    image = this.iconRssUnread;
                }
            }
            this.feedResultList.append(name, image);
            this.rssUrls.addElement(url);
        } while (true);
    } catch (IOException e) {
        if (this.feedResultList.size() > 0 && this.feedResultList.size() == this.rssUrls.size()) {
            this.feedResultList.addCommand(Pico.backCommand);
            this.feedResultList.addCommand(Pico.selectCommand);
            this.feedResultList.setCommandListener(this);
            Pico.display.setCurrent(this.feedResultList);
            return;
        }
        this.showAlert((byte)(-70), (byte)1, "Your search found no results. Try entering different search terms and trying again.");
    }
}

private void saveStartPage() {
    byte[] bytes = null;
    try {
        final int length;
        if ((length = readInt()) > 0) {
            bytes = readBytes(length);
        }
    } catch (Exception e) {
    }
    if (bytes != null && bytes.length > 0) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Picol", true);
            store.addRecord(bytes, 0, bytes.length);
            Pico.settings.picolStored = true;
            this.saveSettings();
        } catch (Exception e) {} finally {
            closeQuietly(null, store);
        }
    }
    this.openPicolPage();
}

private void loadFeedIcons() {
    Pico.display.setCurrent(this.iconLoadingForm);
    int i = 0;
    final int size = this.feeds.size();
    try {
        while (i < size) {
            final IconEntry iconEntry = (IconEntry) this.feeds.elementAt(i);
            int length;
            if ((length = readInt()) <= 0) {
                iconEntry.data = null;
            } else {
                iconEntry.data = readBytes(length);
                try {
                    iconEntry.icon = Image.createImage(iconEntry.data, 0, length);
                } catch (Exception e) {
                    iconEntry.data = null;
                    iconEntry.icon = null;
                }
            }
            if (iconEntry.data != null) {
                this.saveFeed(iconEntry);
                if (iconEntry.icon != null) {
                    this.iconLoadingForm.append(iconEntry.icon);
                }
            }
            ++i;
        }
    } catch (Exception e) {
    }
    if (i == size) {
        Pico.settings.iconsLoaded = true;
        this.saveSettings();
    }
    Pico.display.setCurrent(this.mainList);
    this.iconLoadingForm = null;
}
    private int                     linkMenuIndex;
    private int                     focusedIndex;
    private int                     formFieldIndex;

    static Form                     progressForm;

    /**
     * The worker's callback (Host, shared with Pico 2.3), passed on to handleUiAction.
     */
    public final void handleResult(byte code)
    {
        handleUiAction(code);
    }

    // Dispatches a UI action code to the screen or message that belongs to it.
    public final void handleUiAction(byte nextAction)
    {
        switch (nextAction)
        {
        case 1:
            {
                int subStatus;

                try
                {
                    // A read failure is treated as sub-status 0.
                    subStatus = readInt();
                }
                catch (IOException e)
                {
                    subStatus = 0;
                }

                showAccountSetup(subStatus, true);
            }
            break;

        case 3:
            startFetch("Loading...");
            break;

        case 4:
        case 5:
        case 10:
        case 18:
        case 30:
        case 32:
        case 43:
            showPage(nextAction);
            break;

        case 6:
            showDetails();
            break;

        case 7:
            drainRecords();
            break;

        case 8:

            // Cleared before the search fetch starts.
            pendingCommand = null;

            startFetch("Searching...");
            break;

        case 9:
            {
                boolean sendFailed;

                try {
                    // True here means the send failed. A read error counts as a failure, so the
                    // draft is kept.
                    sendFailed = readBoolean();
                }
                catch (IOException e) {
                    sendFailed = true;
                }

                if (!sendFailed)
                {
                    showAlert((byte) 111, (byte) 1, "Message sent successfully");

                    // -1 means no draft. The draft is removed only after a successful send, and
                    // the id is reset so it is not deleted twice.
                    if (draftRecordId != -1)
                    {
                        deleteDraft(draftRecordId);
                        draftRecordId = -1;
                    }
                }
                else
                {
                    showAlert((byte) 112, (byte) 3, "Message failed to be sent. Check your username, password and SMTP settings for this account.");
                }
            }
            break;

        case 11:
        case 12:
            updateMessageStatus(nextAction);
            break;
        case 13:
            showCookieDomains();
            break;
        case 14:
            showCookieNames();
            break;
        case 15:
            showCookieDetails();
            break;
        case 16:
            {
              boolean success = false;

              try
              {
                success = readBoolean();
              }
              catch (IOException e)
              {
              }

              int    msgType;
              int    msgId;
              String msgText;

              if (success)
              {
                msgType = 1;

                // cookieAction 1 means a single cookie. Any other value is reported as a
                // multi-cookie result. A read error counts as failure.
                switch (cookieAction)
                {
                case 1:
                  msgId = 125;
                  msgText = "Cookie was successfully deleted";
                  break;
                default:
                  msgId = 127;
                  msgText = "Cookies were successfully deleted";
                  break;
                }

              }
              else
              {
                msgType = 3;

                switch (cookieAction)
                {
                case 1:
                  msgId = 126;
                  msgText = "Cookie could not be deleted";
                  break;
                default:
                  msgId = -128;
                  msgText = "Some of the cookies could not be deleted";
                  break;
                }
              }

              showAlert((byte) msgId, (byte) msgType, msgText);
            }
            break;
        case 17:
            {
                boolean imageShown;

                try
                {
                    // imageShown first holds the reply flag, then whether the image loaded. Any Throwable,
                    // including running out of memory while decoding, ends in the failure alert.
                    if (imageShown = readBoolean())
                    {
                        PageState page = (PageState)history.lastElement();
                        byte[] imagedata = readBytes(readInt());

                        imageViewer = new ImageViewer(page.form, imagedata, (String)selectedLink.target);

                        if (imageShown = imageViewer.load())
                        {
                            imageViewer.addCommand(backCommand);

                            // OK is offered only when an attachment picker exists.
                            if (attachmentPicker != null)
                            {
                                imageViewer.addCommand(saveCommand);
                            }

                            imageViewer.addCommand(shareCommand);
                            imageViewer.setCommandListener(this);
                            display.setCurrent(imageViewer);
                        }
                    }
                }
                catch (Throwable e)
                {
                    imageShown = false;
                }

                if (!imageShown)
                {
                    showAlert((byte) -127, (byte) 3, "Failed to display image in fullsize mode");
                }
            }
            break;
        case 19:
            showBasicAuthRealms();
            break;
        case 20:
            showBasicAuthDetails();
            break;
        case 21:
            {
              boolean success = false;

              try
              {
                success = readBoolean();
              }
              catch (IOException e)
              {
              }

              int    msgType;
              int    msgId;
              String msgText;

              if (success)
              {
                msgType = 1;

                // authDeleteMode 2 means one realm's credentials. Any other value is reported as an
                // all-credentials result.
                switch (authDeleteMode)
                {
                case 2:
                  msgId = -125;
                  msgText = "Basic authentication credentials were successfully deleted";
                  break;
                default:
                  msgId = -123;
                  msgText = "All basic authentication credentials were successfully deleted";
                  break;
                }
              }
              else
              {
                msgType = 3;

                switch (authDeleteMode)
                {
                case 2:
                  msgId = -124;
                  msgText = "Basic authentication credentials could not be deleted";
                  break;
                default:
                  msgId = -122;
                  msgText = "Some of the basic authentication credentials could not be deleted";
                  break;
                }
              }

              showAlert((byte) msgId, (byte) msgType, msgText);
            }
            break;
        case 22:
            {
                boolean success;

                byte[] imagedata = null;

                try
                {
                    if (success = readBoolean())
                    {
                        imagedata = readBytes(readInt());
                    }
                }
                catch (Throwable e)
                {
                    success = false;
                }

                if (success)
                {
                    // pendingAttachmentAction 8 attaches the data and 12 opens the SMS form. Other values do
                    // nothing on success.
                    if (pendingAttachmentAction == 8)
                    {
                        PageState page = (PageState)history.lastElement();
                        attachmentPicker.open(this, imagedata, pendingAttachmentName, display, page.form, settings.touchscreen, settings.confirmDelete);
                    }
                    else if (pendingAttachmentAction == 12)
                    {
                       showSmsForm(null, pendingAttachmentName, imagedata, null);
                    }
                }
                else
                {
                    showAlert((byte) -120, (byte) 3, "Unable to load this attachment");
                }
            }
            break;
        case 23:
            {
                boolean valid;
                byte[] file = null;

                try
                {
                    if (valid = readBoolean())
                    {
                        file = readBytes(readInt());
                    }
                }
                catch (Throwable e)
                {
                    valid = false;
                }

                if (valid)
                {
                    PageState page = (PageState)history.lastElement();
                    // captureUrl serves as the attachment name.
                    attachmentPicker.open(this, file, captureUrl, display, page.form, settings.touchscreen, settings.confirmDelete);
                }
                else
                {
                    showAlert((byte) -112, (byte) 3, "Unable to load this URL");
                }
            }
            break;
        case 24:
            showSavedFormUrls();
            break;
        case 25:
            showSavedFormElements();
            break;
        case 26:
            {
              formElementForm = createForm("Saved Form Element Details");

              String text = null;

              try
              {
                text = readString();
              }
              catch (IOException e) {
                // No value came (e.g. the proxy no longer keeps the element): code -98 returns to
                // the element list.
                showAlert((byte) -98, (byte) 3, "Failed to load this form element");
                break;
              }

              showElementDetail(text, TextField.UNEDITABLE, editCommand, null);
            }
            break;
        case 27:
            {
              boolean ok = false;

              try
              {
                ok = readBoolean();
              }
              catch (Exception e)
              {
              }

              if (ok)
              {
                showAlert((byte) -98, (byte) 1, "Successfully updated form element");
              }
              else
              {
                showAlert((byte) -97, (byte) 3, "Failed to update this form element");
              }
            }
            break;
        case 28:
            {
                // Starts false, so a read error reports a failed delete.
                boolean success = false;

                try
                {
                    success = readBoolean();
                }
                catch (Exception e)
                {
                }

                if (success)
                {
                    // formDataDeleteMode 2 or 4 means a delete-all request.
                    if ((formDataDeleteMode != 2) && (formDataDeleteMode != 4))
                    {
                        showAlert((byte) -96, (byte) 1, "Successfully deleted this item");
                    }
                    else
                    {
                        showAlert((byte) -95, (byte) 1, "Successfully deleted all items");
                    }
                }
                else
                {
                    if ((formDataDeleteMode != 2) && (formDataDeleteMode != 4))
                    {
                        showAlert((byte) -94, (byte) 3, "Failed to delete this item");
                    }
                    else
                    {
                        showAlert((byte) -93, (byte) 3, "Failed to delete some or all items");
                    }
                }
            }
            break;
        case 29:
        case 33:
            loadHeadlines(nextAction);
            break;
        case 31:
            saveStartPage();
            break;
        case 34:
            {
              boolean valid = false;
              try
              {
                valid = readBoolean();
              }
              catch (Exception e)
              {
              }

              if (!valid)
              {
                showAlert((byte) -73, (byte) 3, "RSS feed could not be loaded");
              }
              else
              {
                // Reset before reading so an icon from an earlier feed is not kept when this one
                // has none.
                feedIcon = null;
                String desc;
                String feedTitle;

                try
                {
                  desc = readString();
                  feedTitle = readString();
                  int feedIconLength = readInt();
                  if (feedIconLength > 0)
                  {
                    feedIcon = readBytes(feedIconLength);
                  }
                }
                catch (Exception e)
                {
                  desc = "RSS Feed is valid";
                  feedTitle = "RSS Feed";
                }

                feedPreviewForm = createForm(feedTitle);
                StringItem headingItem = new StringItem(null, "Feed Description\n");
                headingItem.setFont(Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE));
                headingItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                feedPreviewForm.append(headingItem);
                feedPreviewForm.append(desc);
                feedPreviewForm.addCommand(backCommand);
                feedPreviewForm.addCommand(addItemCommand);
                feedPreviewForm.setCommandListener(this);

                display.setCurrent(feedPreviewForm);
              }
            }
            break;
        case 35:
            showSearchResults("Search Results");
            break;
        case 36:
            showSearchResults("Top 10 Feeds");
            break;
        case 37:
            showSearchResults("10 Random Feeds");
            break;
        case 42:
            loadFeedIcons();
            break;
        // Unknown codes return to the main list.
        default:
            display.setCurrent(mainList);
            break;
        }
    }

    /**
     * Returns null for null or for strings shorter than 9 characters. Otherwise it drops the first
     * 7 characters and trims. For example, "1234567 x" becomes "x".
     */
    private static String stripPrefix(String string)
    {
        if ((string == null) || (string.length() == 0) || (string.length() < 9))
        {
            return null;
        }


        int index = 7;
        string = string.substring(index);
        string = string.trim();

        return string;
    }

  /**
   * Null gives "". Space becomes '+', and each listed reserved character becomes its %XX form. All
   * other characters, including non-ASCII ones, pass through unchanged. '%' is itself escaped, so
   * "a%20" becomes "a%2520", and "a b&c" becomes "a+b%26c".
   */
  private static String urlEncode(String string) {
    if (string == null)
      return "";

    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < string.length(); i++)
    {
      char c = string.charAt(i);

      switch(c)
      {
      case '(':
        buf.append("%28"); break;
      case ' ':
        buf.append("+"); break;
      case '!':
        buf.append("%21"); break;
      case '*':
        buf.append("%2A"); break;
      case '\'':
        buf.append("%27"); break;
      case '%':
        buf.append("%25"); break;
      case '&':
        buf.append("%26"); break;
      case ')':
        buf.append("%29"); break;
      case '+':
        buf.append("%2B"); break;
      case ',':
        buf.append("%2C"); break;
      case '/':
        buf.append("%2F"); break;
      case ':':
          buf.append("%3A"); break;
      case ';':
          buf.append("%3B"); break;
      case '=':
          buf.append("%3D"); break;
      case '?':
          buf.append("%3F"); break;
      case '@':
          buf.append("%40"); break;
      case '$':
          buf.append("%24"); break;
      case '#':
          buf.append("%23"); break;
      case '[':
          buf.append("%5B"); break;
      case ']':
          buf.append("%5D"); break;
      default:
        buf.append(c);
      }
    }

    return buf.toString();
  }

    /**
     * Appends "key=encodedValue" for each selected choice and returns the updated shared pair
     * count. The count is decremented once per selected entry even when the entry is skipped for a
     * missing or empty key or an out-of-range index. A null field or null item returns the count
     * unchanged.
     */
    private int appendSelectedChoices(StringBuffer builder, MenuEntry field, int remaining)
    {
        if (field != null)
        {
            ChoiceGroup list = (ChoiceGroup)field.item;
            String[] options = field.parameterNames;
            String[] values = field.values;

            if (list != null)
            {
                boolean[] states = new boolean[list.size()];
                int numSet = list.getSelectedFlags(states);

                if (numSet > 0)
                {
                  String key;

                  for (int k = 0; k < states.length; k++)
                  {
                    if (states[k])
                    {
                      // Guards against a choice list with more entries than the labels/values
                      // arrays.
                      if ((k < options.length) && (k < values.length))
                      {
                          key = options[k];

                          if ((key != null) && (key.length() != 0))
                          {

                              builder.append(key + "=" + urlEncode(values[k]));

                              remaining--;

                              if (remaining > 0)
                              {
                                  builder.append("&");
                              }
                          }
                          else
                          {
                              remaining--;
                          }
                      }
                      else
                      {
                        remaining--;
                      }
                    }
                  }
                }
            }
        }

        return remaining;
    }

    /**
     * Builds "key=value&key=value" from the section's children. The first pass counts the pairs
     * that will be written, and the second pass writes them. The count is decremented per pair so
     * that "&" goes only between pairs, never after the last counted one. A non-null field limits
     * type-3 (submit) entries to that one field.
     */
    private String buildQueryString(Section form, MenuEntry field)
    {
        StringBuffer builder = new StringBuffer();

        int i;

        Vector allFields;

        allFields = form.children;

        if (allFields != null)
        {
            int len = allFields.size();

            if (len > 0)
            {
                int count = 0;

                for (i = 0; i < len; i++)
                {
                    MenuEntry curField = (MenuEntry) allFields.elementAt(i);

                    int type = curField.type;

                    switch (type)
                    {
                    case 1:
                    case 2:
                    case 4:
                        count++;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        count += countSelectedChoices((ChoiceGroup)curField.item);
                        break;
                      // A submit entry counts only when it is the activated field (or no field was
                      // given) and both its text and label are non-empty. The skip test in the
                      // second pass must stay in step with this test, or the separator count
                      // drifts.
                      case 3:
                        // Include only if activated
                        if (((field == null) || (field == curField)) &&
                            (curField.text != null) && (curField.text.length() != 0) &&
                            (curField.label != null) && (curField.label.length() != 0))
                        {
                          count++;
                        }
                        break;
                    }
                }

                for (i = 0; i < len; i++)
                {
                    MenuEntry curField = (MenuEntry) allFields.elementAt(i);

                    int type = curField.type;

                    switch (type)
                    {
                    case 2:
                    case 1:
                    case 4:
                    case 3:
                          {
                              String key = curField.text;
                              String value;
                              boolean skipIt = false;

                              // For types 3 and 4 the label is the value rather than text typed
                              // into a field. For type 4 the key (text) is sent without encoding.
                              if ((type == 3) ||
                                  (type == 4))
                              {
                                  value = urlEncode(
                                                  // label takes place of value for submit button
                                                  curField.label
                                                  );
                              }
                              else
                              {

                                  value = ((TextField) curField.item).getString();

                                  value = urlEncode(value);
                              }

                              switch (type)
                              {
                                  // Include only if activated
                              case 3:
                                  if (((field != null) && (field != curField)) ||
                                      (key == null) || (key.length() == 0) ||
                                      (value == null) || (value.length() == 0))
                                  {
                                      skipIt = true;
                                  }
                                  else
                                  {
                                      // Swaps key and value so an activated submit button is sent
                                      // as label=text, with both sides URL-encoded. For example,
                                      // label "Go" and text "q" give "Go=q".
                                      String temp = key;
                                      key = urlEncode(new String(temp));
                                      temp = value;
                                      value = key;
                                      key = temp;
                                  }
                                  break;
                              }

                              if (!skipIt) // Skip submit buttons that were not activated
                              {
                                builder.append(key + "=" + value);

                                count--;

                                if (count > 0)
                                {
                                    builder.append("&");
                                }
                              }
                          }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        count = appendSelectedChoices(builder, curField, count);
                        break;
                    }
                }
            }
        }


        return builder.toString();
    }


    // Adds the object to the components remembered for the current page
    private void trackItem(Object pageComponent)
    {
        PageState page;
        if (((pageComponent instanceof List) && settings.groupingLinks) ||
            (pageComponent instanceof Item))
        {
            if (pageComponent != null)
            {
                if (history != null && history.size() > 0)
                {
                    page =  (PageState)history.lastElement();

                    if (page != null)
                    {
                        if (page.pendingItems == null)
                        {
                            page.pendingItems = new Vector();
                        }

                        page.pendingItems.addElement(pageComponent);
                    }
                }
            }
        }
    }

    /**
     * True for null or empty input, and otherwise only when every character is a digit or '.'.
     * "1.2.3" gives true and "1.2b" gives false.
     */
    private static boolean isNumericVersion(String linkValue)
    {
        if ((linkValue == null) || (linkValue.length() == 0))
        {
            return true;
        }

        int i = 0;
        char ch;
        for (; i < linkValue.length(); i++)
        {
            ch = linkValue.charAt(i);
            if ((ch != '.') && (!Character.isDigit(ch)))
            {
                break;
            }
        }

        if (i == linkValue.length())
        {
            return true;
        }

        return false;
    }

    private static boolean sameBaseUrl(String baseUrl, String anchorUrl)
    {
        boolean sameload = false;

        int index;
        if ((anchorUrl != null) && (anchorUrl.length() != 0) &&
            (baseUrl != null) && (baseUrl.length() != 0))
        {
            index = anchorUrl.lastIndexOf('#');

            if (index != -1)
            {
                String anchorBase = anchorUrl.substring(0, index);
                String pageBase;
                index = baseUrl.lastIndexOf('#');

                if (index == -1)
                {
                    pageBase = baseUrl;
                }
                else
                {
                    pageBase = baseUrl.substring(0, index);
                }

                if (pageBase.equals(anchorBase))
                {
                    sameload = true;
                }
            }
        }

        return sameload;
    }

    /**
     * Resolves a fragment to an item on the page. Null, empty, or a page with no links gives null,
     * even for "top" and "bottom".
     */
    private static Item findItemByAnchor(PageState page, String anchor)
    {
        Item anchorItem = null;

        if (anchor != null && anchor.length() != 0 && page.actions != null)
        {
            int index = anchor.indexOf('#');

            // Keeps only the text after the first '#', and only when something follows it. "page#"
            // is left as is.
            if (index != -1 && ((index + 1) < anchor.length()))
            {
                anchor = anchor.substring(index+1);
            }

            // "top" and "bottom" map to the first and last item and bypass the link search.
            if ("top".equals(anchor))
            {
                return page.form.get(0);
            }
            else if ("bottom".equals(anchor))
            {
                return page.form.get(page.form.size()-1);
            }

            // Search for the anchor in the list of links
            int size = page.actions.size();
            CommandBinding linkItem;

            // Returns the item of the first link whose anchor names include this one.
            for (int i = 0; i < size; i++)
            {
                linkItem = (CommandBinding)page.actions.elementAt(i);

                if (linkItem.anchorNames != null)
                {
                    int anchorNameCount = linkItem.anchorNames.size();

                    for (int j = 0; j < anchorNameCount; j++)
                    {
                        if (anchor.equals((String)linkItem.anchorNames.elementAt(j)))
                        {
                            return linkItem.item;
                        }
                    }
                }
            }
        }

        return anchorItem;
    }

    /**
     * Creates a new progress form each time, with an indefinite running gauge labelled with msg.
     */
    public static void showProgress(String msg)
           {
               progressForm = new Form("Progress");
               progressForm.append(new Gauge(msg, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
               display.setCurrent(progressForm);
           }

    /**
     * Lowercases the input and takes the text after the last '.', cut at the first '(' and
     * trimmed. "Photo.PNG (2)" gives "png". Null, empty, no dot, or a trailing dot all give the
     * default "jpg".
     */
    private static String getFileExtension(String url)
    {
        String suffix = "jpg"; // Nothing found; default to image jpg
        int index;

        if ((url != null) && (url.length() != 0))
        {
            String lc = new String(url.toLowerCase());

            if (((index = lc.lastIndexOf('.')) != -1) && ((index + 1) < lc.length()))
            {
                suffix = lc.substring(index+1);

                if ((index = suffix.indexOf('(')) != -1)
                {
                    suffix = suffix.substring(0, index).trim();
                }
            }
        }

        return suffix;
    }

    /**
     * True as soon as one recipient has an address but no name. Null or empty input gives false.
     */
    private static boolean hasUnnamedEntry(Vector recipients)
    {
        boolean isUnnamed = false;

        if ((recipients != null) && (recipients.size() > 0))
        {
            int length = recipients.size();
            ParsedAddress parsed;

            for (int i = 0; i < length; i++)
            {
                parsed = new ParsedAddress((String)recipients.elementAt(i));

                if ((parsed.url != null) && (parsed.url.length() != 0) &&
                    ((parsed.title == null) || (parsed.title.length() == 0)))
                {
                    // This entry is still INCOMPLETE

                    isUnnamed = true;
                    break;
                }
            }
        }

        return isUnnamed;
    }

  /**
   * Matches by object identity of the command and returns the first match. It returns null when
   * the form, its children, or a match is missing.
   */
  private static MenuEntry findFieldByCommand(Command cmd, Section form)
  {
    MenuEntry field = null;

    if (form != null)
    {
      Vector fields = form.children;

      int len = 0;

      if (fields != null)
      {
        len = fields.size();
      }

      if (len > 0)
      {
        MenuEntry f;

        for (int i = 0; i < len; i++)
        {
          f = (MenuEntry)fields.elementAt(i);

          if (cmd == f.command)
          {
            field = f;
            break;
          }
        }
      }
    }

    return field;
  }
  /**
   * Prefix test is case-sensitive, so "HTTP:" gives false.
   */
  private static boolean isWebUrl(String url)
  {
    boolean isWebUrl = false;

    if ((url != null) && (url.length() != 0) &&
      (url.startsWith("http:") ||
       url.startsWith("https:") ||
       url.startsWith("mailto:")))
    {
      isWebUrl = true;
    }

    return isWebUrl;
  }

  /**
   * Builds the "Share What" list. Each *Index field holds the list position of its option, or -1
   * when that option is not offered. The previous screen is kept so the list can return to it.
   */
  private void showShareMenu(Item sourceItem, String pageUrl, byte[] image, String imageUrl, String url, boolean includeLink, boolean includeImageUrl)
  {
    // Cleared first so that an image from an earlier share is not offered again.
    shareImageData = null;
    shareImageUrl = null;

    this.shareSourceItem = sourceItem;

    shareReturnScreen = display.getCurrent();

    shareWhatList = new List("Share What", List.IMPLICIT);

    if ((pageUrl != null) && (pageUrl.length() != 0) && isWebUrl(pageUrl))
    {
      sharePageUrlIndex = shareWhatList.append("Page URL", null);
      shareWhatList.setSelectedIndex(sharePageUrlIndex, true);
    }
    else
    {
      sharePageUrlIndex = -1;
    }

    if (image != null)
    {
      shareImageData = image;
      shareImageUrl = imageUrl;
      shareImageIndex = shareWhatList.append("Image", null);
    }
    else
    {
      shareImageIndex = -1;
    }

    // The link and image-URL options are only considered when url is a web URL.
    if ((url != null) && (url.length() != 0) && isWebUrl(url))
    {
      sharedText = url;

      if (includeLink)
      {
        shareLinkIndex = shareWhatList.append("Current link", null);
        shareWhatList.setSelectedIndex(shareLinkIndex, true);
      }
      else
      {
        shareLinkIndex = -1;
      }

      if (includeImageUrl)
      {
        shareImageUrlIndex = shareWhatList.append("Image URL", null);
        shareWhatList.setSelectedIndex(shareImageUrlIndex, true);
      }
      else
      {
        shareImageUrlIndex = -1;
      }
    }
    else
    {
      shareLinkIndex = -1;
      shareImageUrlIndex = -1;
    }


    shareWhatList.addCommand(selectCommand);
    shareWhatList.addCommand(backCommand);
    shareWhatList.setCommandListener(this);

    display.setCurrent(shareWhatList);
  }

  /**
   * True only for items before index itemCount that are a StringItem with the exact text "(Set font)".
   */
  private static boolean isSetFontItem(PageState page, int i, int itemCount)
  {
    // Return true if item is a Set Font directive.
    boolean isIt = false;

    if (i < itemCount)
    {
      Item item = page.form.get(i);
      if ((item instanceof StringItem) && "(Set font)".equals(((StringItem)item).getText()))
      {
        isIt = true;
      }
    }
    return isIt;
  }
    private Vector pendingRequests;
    private int contactsMenuIndex;
    private int outboxIndex;
    private int sentIndex;
    private String homeUrl;
    private int selectedAccount;
    private int selectedFolder;
    private int selectedMessage;
    private List recipientList;
    private List contactList;
    private List groupList;
    private List folderList;
    private String subject;
    private byte[] attachment;
    public static TextBox inputBox = null;
    public static boolean suspended;
    public static boolean started;
    private boolean redirected;
    private byte responseCode;
    private boolean waiting;
    private Image logo;
    private boolean cancelRequested = false;

    /**
     * This handles item commands for the page on top of the history. Only the first binding whose
     * command matches is acted on, and a page without bindings ignores the command.
     */
    public void commandAction(Command command, Item item) {
        PageState page = (PageState) this.history.lastElement();
        if (page.actions == null) {
            return;
        }
        for (int bindingIndex = 0; bindingIndex < page.actions.size(); ++bindingIndex) {
            CommandBinding binding = (CommandBinding) page.actions.elementAt(bindingIndex);
            if (command != binding.command) continue;
            // Actions 18 and 23 only switch screens or restyle the page, so they leave a running
            // worker alone. Every other action stops it before starting new work.
            if (binding.kind != 18 && binding.kind != 23) {
                this.stopWorker();
            }
            PageInfo pageInfo = null;
            boolean pageLoadImages = page.loadImages;
            byte pageImageQuality = page.imageQuality;
            // the selected message is only known while the inbox of the mail menu is open
            if (this.mainList.getSelectedIndex() == this.emailIndex && this.emailMenuList.getSelectedIndex() == this.idxReceive && this.fetchStack != null && this.fetchStack.size() > 0 && this.currentList() != null) {
                pageInfo = this.currentItem(-1);
            }
            if (binding.kind == 22) {
                this.selectedLink = binding;
                // A link with no image operation flags shows no menu at all.
                if (this.selectedLink.imageOperations == 0) break;
                // offer only the operations allowed by the link's flags
                this.imageOpsList = new List("Image Ops", List.IMPLICIT);
                // An operation that is not offered gets index -1, so no list selection can match
                // it.
                if ((this.selectedLink.imageOperations & 2) != 0) {
                    this.fullsizeIndex = this.imageOpsList.append("Fullsize", null);
                } else {
                    this.fullsizeIndex = -1;
                }
                if ((this.selectedLink.imageOperations & 1) != 0) {
                    this.zoomIndex = this.imageOpsList.append("Zoom", null);
                } else {
                    this.zoomIndex = -1;
                }
                if ((this.selectedLink.imageOperations & 8) != 0) {
                    this.saveIndex = this.imageOpsList.append("Save", null);
                } else {
                    this.saveIndex = -1;
                }
                if ((this.selectedLink.imageOperations & 4) != 0) {
                    this.ocrIndex = this.imageOpsList.append("OCR", null);
                } else {
                    this.ocrIndex = -1;
                }
                this.imageOpsList.addCommand(selectCommand);
                this.imageOpsList.addCommand(cancelCommand);
                this.imageOpsList.setCommandListener(this);
                this.trackItem(this.selectedLink.item);
                display.setCurrent(this.imageOpsList);
                break;
            }
            if (binding.kind == 18) {
                display.setCurrent(((ChoiceState) binding.target).linkList);
                break;
            }
            if (binding.kind == 1) {
                this.currentUrl = null;
                this.trackItem(item);
                // The request fields are written after createWorker and before worker.start, in
                // this order: id, folder name, position, URL. Actions 8 and 12 write the same
                // sequence.
                this.createWorker((byte) 4, true, pageLoadImages, pageImageQuality, settings.saveMessages, null);
                this.sendIncomingSettings(pageInfo.accountNumber);
                this.sendText(pageInfo.parentFolder);
                this.sendInt(pageInfo.messageNumber);
                this.sendText(binding.label);
                this.worker.start();
                break;
            }
            if (binding.kind == 21) {
                this.showShareMenu(binding.item, this.currentUrl, binding.data, (String) binding.target, (String) binding.target, binding.item instanceof StringItem, binding.item instanceof ImageItem);
                break;
            }
            if (binding.kind == 2) {
                if (binding.label != null) {
                    // A mailto link needs at least one configured email account.
                    if (binding.label.startsWith("mailto:")) {
                        if (this.accounts.size() == 0) {
                            this.showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                            break;
                        }
                        String address = stripPrefix(binding.label);
                        if (address != null && address.length() != 0) {
                            ParsedAddress[] addresses = new ParsedAddress[1];
                            addresses[0] = new ParsedAddress(-1, "", address, "");
                            // A stored contact with this email is the recipient, so that To ticks it.
                            ParsedAddress stored = findDuplicate(addresses[0], this.contacts);
                            if (stored != null) {
                                addresses[0] = stored;
                            }
                            int accountIndex = -1;
                            PageInfo pi;
                            // accountIndex stays -1 unless a message list is open with a current
                            // item.
                            if (this.fetchStack != null && this.fetchStack.size() != 0 && (pi = this.currentItem(-1)) != null) {
                                accountIndex = pi.accountNumber;
                            }
                            this.prepareMessage(null, 0, accountIndex, addresses, null, null, null, null, null, null, -1, false, false, true, null, null);
                            this.showCompose();
                            break;
                        }
                        this.showAlert((byte) 116, (byte) 3, "Invalid mailto: URL");
                        break;
                    }
                    if (binding.label.startsWith("hl:")) {
                        // The "hl:" prefix is three characters long and is removed before the rest
                        // is passed on.
                        this.launchUrl("", binding.label.substring(3));
                        break;
                    }
                    this.trackItem(item);
                    // This is cleared so that an anchor found by an earlier link is not reused.
                    anchorTarget = null;
                    // an anchor on the current page is scrolled to instead of reloaded
                    if (sameBaseUrl(page.url, binding.label)) {
                        anchorTarget = this.findItemByAnchor(page, binding.label);
                    }
                    // With no matching anchor the URL is loaded in full. Otherwise the page
                    // scrolls without a request.
                    if (anchorTarget == null) {
                        this.createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages, null);
                        this.writeRequestUrl(binding.label);
                        this.worker.start();
                        break;
                    }
                    this.currentUrl = binding.label;
                    this.showItemOrForm(anchorTarget, page.form);
                    break;
                }
                break;
            }
            if (binding.kind == 8) {
                // Without data the content must be fetched first. The URL and action are kept
                // in pendingAttachmentName and pendingAttachmentAction while the type-22 request runs.
                if (binding.data == null) {
                    this.pendingAttachmentName = (String) binding.target;
                    this.pendingAttachmentAction = 8;
                    this.createWorker((byte) 22, true, false, (byte) 0, false, null);
                    this.sendIncomingSettings(pageInfo.accountNumber);
                    this.sendText(pageInfo.parentFolder);
                    this.sendInt(pageInfo.messageNumber);
                    this.sendText(binding.label);
                    this.worker.start();
                    break;
                }
                // When data is present, the picker opens directly to save the data.
                attachmentPicker.open(this, binding.data, (String) binding.target, display, null, settings.touchscreen, settings.confirmDelete);
                break;
            }
            if (binding.kind == 13) {
                this.placePhoneCall(this.findDuplicate(new ParsedAddress(binding.label), this.contacts).extra);
                break;
            }
            if (binding.kind == 12) {
                // When both data and URL are set, the SMS form opens for the matching address book
                // entry.
                if (binding.target != null && binding.label != null) {
                    this.showSmsForm(this.findDuplicate(new ParsedAddress(binding.label), this.contacts), null, null, null);
                    break;
                }
                if (binding.data == null) {
                    this.pendingAttachmentName = (String) binding.target;
                    this.pendingAttachmentAction = 12;
                    this.createWorker((byte) 22, true, false, (byte) 0, false, null);
                    this.sendIncomingSettings(pageInfo.accountNumber);
                    this.sendText(pageInfo.parentFolder);
                    this.sendInt(pageInfo.messageNumber);
                    this.sendText(binding.label);
                    this.worker.start();
                    break;
                }
                this.showSmsForm(null, (String) binding.target, binding.data, null);
                break;
            }
            // A failed platform request shows an alert instead of propagating. Action 3 opens an
            // advertisement and action 6 places a call.
            if (binding.kind == 3) {
                try {
                    this.platformRequest(binding.label);
                }
                catch (Exception e) {
                    this.showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
                }
                break;
            }
            if (binding.kind == 6) {
                try {
                    this.platformRequest(binding.label);
                }
                catch (Exception e) {
                    this.showAlert((byte) 119, (byte) 3, "Unable to place this phone call");
                }
                break;
            }
            if (binding.kind == 4) {
                // Action 4 submits a form section. The section is found by comparing the binding
                // URL with the section number as text, so URL "3" matches section 3. If no section
                // matches, nothing happens.
                Section section = null;
                Enumeration en = page.formData.elements();
                while (en.hasMoreElements()) {
                    Section s = (Section) en.nextElement();
                    if (!binding.label.equals("" + s.id)) continue;
                    section = s;
                    break;
                }
                if (section == null) break;
                MenuEntry mi = this.findFieldByCommand(command, section);
                // A field that carries its own non-empty URL loads that URL instead of submitting
                // the section.
                if (mi != null && mi.targetUrl != null && mi.targetUrl.length() != 0) {
                    this.createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages, null);
                    this.writeRequestUrl(mi.targetUrl);
                    this.worker.start();
                    break;
                }
                String postData = this.buildQueryString(section, mi);
                String base = page.url;
                // A non-empty section action replaces the page base URL as the target.
                if (section.actionUrl != null && section.actionUrl.length() != 0) {
                    base = section.actionUrl;
                }
                this.trackItem(item);
                // A POST writes the target and then the body. A missing query is sent as an empty
                // body.
                if (section.post) {
                    this.createWorker((byte) 10, true, pageLoadImages, pageImageQuality, settings.savePages, null);
                    this.sendText(base);
                    if (postData == null) {
                        postData = "";
                    }
                    this.currentUrl = base;
                    this.sendText(postData);
                    this.worker.start();
                    break;
                }
                // A GET appends "?" and the query only when the query is non-empty. For example,
                // base "s" with "q=a" becomes "s?q=a".
                StringBuffer url = new StringBuffer(base);
                if (postData != null && postData.length() != 0) {
                    url.append(new StringBuffer("?").append(postData).toString());
                }
                this.createWorker((byte) 5, true, pageLoadImages, pageImageQuality, settings.savePages, null);
                this.writeRequestUrl(url.toString());
                this.worker.start();
                break;
            }
            // Any action not handled above ends the loop. Action 23 changes the font size.
            if (binding.kind != 23) break;
            // the sixth character of the data selects the new font size
            String value = (String) binding.target;
            // The data must be exactly six characters, and only its last one is read. A value
            // ending in '2' selects size 2. A non-digit leaves the size unchanged, so the next
            // check stops.
            if (value == null || value.length() != 6) break;
            int newSize = settings.fontSize;
            try {
                newSize = Integer.parseInt(new StringBuffer().append(value.charAt(5)).toString());
            }
            catch (Exception e) {
            }
            // Nothing is saved or restyled when the size does not change.
            if (settings.fontSize == newSize) break;
            int oldSize = settings.fontSize;
            settings.fontSize = newSize;
            // The new size is stored and applied before the items on the page are restyled.
            // oldSize is kept because the mapping below depends on it.
            saveSettings();
            this.applyFonts();
            int cnt = page.form.size();
            int skipped = 0;
            for (int j = 0; j < cnt; ++j) {
                Item formItem = page.form.get(j);
                if (formItem instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) formItem;
                    int count = choice.size();
                    if (count > 0) {
                        Font font = choice.getFont(0);
                        // The setting maps to the MIDP sizes: 0 gives small (8), 1 gives medium
                        // (0), and anything else gives large (16). The face and style of the first
                        // element are kept for every element.
                        Font newFont = Font.getFont(font.getFace(), font.getStyle(), newSize == 0 ? Font.SIZE_SMALL : (newSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
                        for (int k = 0; k < count; ++k) {
                            choice.setFont(k, newFont);
                        }
                    }
                } else if (formItem instanceof StringItem) {
                    StringItem si = (StringItem) formItem;
                    // An "A " item followed within three items by a set-font item is one of the
                    // size selector labels. At most three of these are left untouched.
                    if (skipped < 3 && "A ".equals(si.getText())) {
                        boolean isMarker = this.isSetFontItem(page, j + 1, cnt) || this.isSetFontItem(page, j + 2, cnt) || this.isSetFontItem(page, j + 3, cnt);
                        if (isMarker) {
                            ++skipped;
                            continue;
                        }
                    }
                    Font font = si.getFont();
                    int style = font.getStyle();
                    // This keeps only the bold and italic bits (3 = both). Any style that includes
                    // underline falls back to plain.
                    int type = style == (Font.STYLE_BOLD | Font.STYLE_ITALIC) ? 3 : (style == Font.STYLE_BOLD ? 1 : (style == Font.STYLE_ITALIC ? 2 : 0));
                    int size = 0;
                    // The relative size passed to setFontSize comes from the item's current font
                    // size and the old setting. For example, a medium font (0) under old setting 0
                    // gives 2, and a large font (16) under old setting 2 gives 0. Sizes other than
                    // 0, 8 and 16 keep 0.
                    switch (font.getSize()) {
                        case Font.SIZE_MEDIUM: {
                            switch (oldSize) {
                                case 0: {
                                    size = 2;
                                    break;
                                }
                                case 1: {
                                    size = 0;
                                    break;
                                }
                                case 2: {
                                    size = 1;
                                }
                            }
                            break;
                        }
                        case Font.SIZE_SMALL: {
                            switch (oldSize) {
                                case 0: {
                                    size = 0;
                                    break;
                                }
                                case 1: {
                                    size = 1;
                                    break;
                                }
                                case 2: {
                                    size = 1;
                                }
                            }
                            break;
                        }
                        case Font.SIZE_LARGE: {
                            switch (oldSize) {
                                case 0: {
                                    size = 2;
                                    break;
                                }
                                case 1: {
                                    size = 2;
                                    break;
                                }
                                case 2: {
                                    size = 0;
                                }
                            }
                        }
                    }
                    this.setFontSize(si, type, size);
                }
            }
            break;
        }
    }

    /**
     * This routes changes by identity, and the first match wins. The auto form is matched by its
     * second item and the feed form by its first, and any other TextField goes to the generic
     * handler last.
     */
    public void itemStateChanged(Item item) {
        if (item == this.incomingProtocolChoice) {
            EmailAccount acct = (EmailAccount) this.editedItem;
            String server = null;
            int port = 0;
            // The index selects both the protocol label and one of the four incoming server slots.
            int protocolIndex = ((ChoiceGroup) item).getSelectedIndex();
            switch (protocolIndex) {
                case 0: {
                    server = acct.popServer;
                    port = acct.popPort;
                    break;
                }
                case 1: {
                    server = acct.popSecureServer;
                    port = acct.popSecurePort;
                    break;
                }
                case 2: {
                    server = acct.imapServer;
                    port = acct.imapPort;
                    break;
                }
                case 3: {
                    server = acct.imapSecureServer;
                    port = acct.imapSecurePort;
                }
            }
            this.incomingUserField.setLabel(new StringBuffer().append(incomingProtocols[protocolIndex]).append(" Username").toString());
            this.incomingHostField.setLabel(new StringBuffer().append(incomingProtocols[protocolIndex]).append(" Server").toString());
            // No suggested server or port (a manual account) empties the field: "" not null,
            // since MicroEmulator's TextField.setString throws on null.
            this.incomingHostField.setString(server == null ? "" : server);
            this.incomingPortField.setLabel(new StringBuffer().append(incomingProtocols[protocolIndex]).append(" Port").toString());
            // A port of zero or less leaves the field empty rather than showing "0".
            this.incomingPortField.setString(port > 0 ? new StringBuffer().append(port).toString() : "");
            // The feed form choice is refreshed after every change of incoming account type.
            this.updateImapFields();
        } else if (item == this.outgoingProtocolChoice) {
            EmailAccount acct = (EmailAccount) this.editedItem;
            String server = null;
            int port = 0;
            // There are only two outgoing server slots.
            int protocolIndex = ((ChoiceGroup) item).getSelectedIndex();
            switch (protocolIndex) {
                case 0: {
                    server = acct.smtpServer;
                    port = acct.smtpPort;
                    break;
                }
                case 1: {
                    server = acct.smtpSecureServer;
                    port = acct.smtpSecurePort;
                }
            }
            this.outgoingHostField.setLabel(new StringBuffer().append(outgoingProtocols[protocolIndex]).append(" Server").toString());
            this.outgoingHostField.setString(server == null ? "" : server);
            this.outgoingPortField.setLabel(new StringBuffer().append(outgoingProtocols[protocolIndex]).append(" Port").toString());
            this.outgoingPortField.setString(port > 0 ? new StringBuffer().append(port).toString() : "");
        } else if (this.savedPagesSettingsForm != null && this.savedPagesSettingsForm.size() > 1 && this.savedPagesSettingsForm.get(1) == item) {
            this.updateSavedPagesSettingsForm();
        } else if (item == this.linkGroupChoice) {
            this.updateLinkSetsForm();
        } else if (this.imageSettingsForm != null && this.imageSettingsForm.size() > 0 && this.imageSettingsForm.get(0) == item) {
            this.updateImageQualityChoice();
        } else if (item instanceof TextField) {
            this.expandShortcut((TextField) item);
        }
    }

    /**
     * This orders records by their leading UTF string, ignoring case. The result is normalised to
     * -1, 0 or 1, as RecordComparator expects.
     */
    public int compare(byte[] array1, byte[] array2) {
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(array1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(array2));
        String s1 = null;
        String s2 = null;
        try {
            s1 = di1.readUTF();
            s2 = di2.readUTF();
            // a blank first entry falls back to the second one
            if (s1 == null || s1.trim().length() == 0) {
                s1 = di1.readUTF();
            }
            if (s2 == null || s2.trim().length() == 0) {
                s2 = di2.readUTF();
            }
        }
        catch (IOException e) {
            // A record that cannot be read is treated as following the other one.
            return 1;
        }
        // For example, "alice" against "Bob" compares "alice" with "bob" and gives -1.
        int rc = s1.toLowerCase().compareTo(s2.toLowerCase());
        if (rc > 0) {
            return 1;
        }
        if (rc < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * This replaces only the first "%1" in the text. For example, "Hello %1!" with "world" gives
     * "Hello world!", and with a null or empty replacement it gives "Hello !". Null or empty text,
     * and text without "%1", are returned unchanged.
     */
    public static String fillPlaceholder(String defaultText, String replacementText) {
        if (defaultText == null || defaultText.length() == 0) {
            return defaultText;
        }
        int index = defaultText.indexOf("%1");
        if (index == -1) {
            return defaultText;
        }
        StringBuffer sb = new StringBuffer(defaultText.substring(0, index));
        if (replacementText != null && replacementText.length() != 0) {
            sb = sb.append(replacementText);
        }
        sb = sb.append(defaultText.substring(index + 2));
        return sb.toString();
    }
}
