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

public class Pico extends MIDlet implements PicoListener, Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {  
     
   
        
    /**
     * True while the bookmark form belongs to a new bookmark that still needs a destination
     * folder.
     */
    private boolean busy = false;    
    /**
     * Bookmark stack parked by openPicker in mode 1 while a destination is picked. It is null when
     * the picker was opened in any other mode.
     */
    private Vector accounts;
    /**
     * previousScreen, parked together with accounts and restored when the picker stack is left.
     */
    private Displayable currentScreen;
    /**
     * Stack of BookmarkStore views. The last element is the one on screen and the one every
     * bookmark handler acts on.
     */
    private Vector browseMenu;
    
    private Form settingsForm; 
    private Form folderForm;  
    private Displayable bookmarkReturnDisplayable; 
    private Displayable previousScreen;
    /**
     * The bookmark being edited or deleted, or null for a new one. Delete and both save paths read
     * it after the form or confirm screen has closed.
     */
    private Bookmark accountsSettings;       
    
    public static long startTime = 0;
    public static long lastReadTime = 0;    
    public static long bytesReceived = 0;
    public static long endTime = 0;    
          
    private int accountsIndex, inboxIndex;
    private int browseIndex;
    private int composeMenuIndex, idxPhone; 
    private int draftsIndex, accountIndex; 
    private int aboutMenuIndex;           
    private int archiveIndex, contactsIndex, labelIndex;    
    private int errorCount, folderIndex; 
    private int accountIndex2, serverIndex;
    private int accountsItem, addAccountIndex;
    private int idxAccounts, idxSearch;
    private int draftsIndex2, idxSavedMsgs, bookmarksItem;
    private int cacheItem, historyItem, bookmarkIndex;    
    private int accountOptionIndex, alternateAccountIndex;        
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
    private List mainMenuScreen;               
    private List attachmentList;
    private List attachmentListBackup;
    private List authRealmList;
 
    private List addFeedList;
    private List accountsScreen;
    private List accountList;
    private Form cookieDetailForm;
    private int actionType;
    private List accountSelectionList;
    private Form authDetailForm;
    private int authDetailIndex;
    private MediaPlayerForm mediaCapture;
    private String captureUrl;
    private String accountName;
    private Form form;
    private Form mainForm;
    private Form detailsForm;   
    private Form statusForm;
    private Displayable fallbackDisplayable;
    private Form formPlaceholder = null;    
    private Vector history;
    private List mainList;
    private List accountList2;
    private List browseList;
    private List browseList2;
    private List aboutScreen;
    private List accountList3 = null;
    private List accountChooserList;
    private List composeScreen2;
    private List alphabetList;
    private List selectionResultScreen;        
    private boolean requireTo, busy2;
    private boolean showBcc;
    private String baseUrl;
    private int pageCount;
    private int draftCount;
    private int selectedAccountIndex;
    private Vector selectedRecipients;
    private List fromList;    
    private boolean optionsPending;
    private List ccList;
    private Vector ccItems;
    private List bccList;  
    private Vector bccItems;
    private List primaryContactList;
    private Vector toItems;
    private Displayable currentScreen2;
    private TextBox bodyBox;
    private Form nameForm;
    private Form imageForm;
    private Displayable errorScreen;
    private Form previewForm;
    private Displayable composeScreen;
    private List previousList;
    private String attachmentName;
    private byte[] pendingData;
    private Displayable backScreen;
    private Displayable nextScreen;
    
    private  Displayable previousDisplayable = null;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private Form advancedForm = null;
    private Form editForm = null;
    private Form detailForm = null;
    private Form bookmarkForm = null;
    private Form attachmentForm = null;
    private List composeList;
    private Form feedForm = null;
    private Form browserSettingsForm = null;
    private Form generalSettingsForm = null;
    private Form lockForm = null;
    private Form headlineSettingsForm = null;
    private Form limitForm = null;
    private Form autoForm = null;
    private Form touchscreenSettingsForm = null;
    private Form popularContactsForm = null;
    private Form recentContactsForm = null;
    private List filteredContactsForm = null;
    private Vector rssUrls = null;
    private byte[] feedIcon = null;
    private Form editFeedForm = null;
    private Form emailConfigForm = null;
    private Form alertForm;
    private byte alertType;
    private Displayable alertScreen;
    private Form alertDetailForm;
    private byte screenState;
    private Displayable settingsScreen;
     
    public static int requestCount = 0;  
    
    private static boolean confirmed = false;
    private static boolean multipleSelected = false;
    private static int draftRecordId;  
    private static Vector cachedItems;
    private static List cachedMenu;
    private static Command cachedCommand;
    private Form phoneForm;
    private Displayable confirmScreen; 
    private static Form sharedForm;
    private Form messageForm;
    private String attachmentType;
    private Form deliveryForm;
    public static TextBox searchBox = null;
    
    public static boolean debugMode = false;
    public static boolean flagI;
    public static byte[] buffer = null;

    private byte pendingAction2;   
    private Vector deletedAccounts = new Vector();
    private Vector deletedFolders = new Vector();  

    private Vector activeLinks;
    private List currentList;    
    private DataInputStream inputStream = null;
    private Form findForm;
    private String lastSearchText = null;
    private List contactListOne, contactListTwo;
    private Form contactListThree;
    private int contactListMode = -1;
    private Form linkSetsForm;
    private ChoiceGroup linkGroupChoice;
    private Command pendingCommand = null;
    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private List currentListBackup, popularList;
    private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
    private static Command mostRecentCommand = new Command("Most recent", Command.SCREEN, 12);   
    private CommandBinding selectedLink;
    private List currentScreen3;
    
    private int saveIndex, fullsizeIndex;
    private int zoomIndex;
    private int ocrIndex;
    private int captureIndex;
    private int shareIndex;
    private int copyIndex;
    private int pageIndex;
    private int imageIndex2;
    private int scrollIndex;
    private int selectedRow;
    private byte[] dataBuffer;
    private String urlText;
    private Displayable previousScreen2;
    private Item alertItem;
    private List sharedScreenOne, sharedScreenTwo;
    private String sharedText;    
    private Form nameEntryForm;
    private Displayable nameReturnScreen;
    private Displayable nameCancelScreen;
    private TextBox emailSubjectBox;
    private static Command sharedImageCommand = new Command("Shared image", Command.SCREEN, 2);
    static final Command shareCommand  = new Command("Share", Command.SCREEN, 100); 
    
    private List activeFeedsList;
    private Hashtable faviconUrls;
    private Image faviconImage;
    private Image defaultItemImage, iconRssRead, iconRssUnread, iconMail;
    private String articleTitle;
    protected static Form currentForm = null;
    private static Command shortcutsCommand =  new Command("Shortcuts", Command.SCREEN, 99);
    private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);
    static {
        new Command("Paste", Command.SCREEN, 1);
    }
    private static Command sortCommand = new Command("View", Command.SCREEN, 1);
    private static Command cmdDeliveryOptions = new Command("Options", Command.SCREEN, 4);
    private static Command importCommand = new Command("Import", Command.SCREEN, 99);  
    private static Command findCommand = new Command("Find", Command.SCREEN, 101);
    private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
    private static Command cmdReset = new Command("Find first", Command.SCREEN, 1);
    private static Command getMailCommand = new Command("More msgs", Command.SCREEN, 2);
    private static Command reloadCommand = new Command("Enter URL", Command.SCREEN, 99);
    private static Command saveEmailCommand =  new Command("Save msg", Command.SCREEN, 99);
    private static Command saveWebCommand = new Command("Save page", Command.SCREEN, 99);
    private static Command composeCommand = new Command("Add bookmark", Command.SCREEN, 99);
    private static Command sendCommand = new Command("Reload", Command.SCREEN, 99);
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
    private static Command cmdCancelAttach = new Command("Remove attachment", Command.SCREEN, 2);
    private static Command cmdRemoveAttach = new Command("Remove image", Command.SCREEN, 5);
    private static Command cmdSendMessage = new Command("Send", Command.SCREEN, 1);
    private static Command cmdReplaceAttach = new Command("Snap photo", Command.SCREEN, 3);    
    private static Command searchCommand = new Command("Search", Command.SCREEN, 2);
    private static Command cmdDetails = new Command("Details", Command.SCREEN, 99);
    private static Command deleteCommand = new Command("Reply", Command.SCREEN, 89);
    private static Command markReadCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);
    static final Command okCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command primaryCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command secondaryCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand2 = new Command("Ok", Command.OK, 1);
    private static Command goCommand = new Command("Go", Command.SCREEN, 2);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
    static final Command backCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command cmdOk = new Command("Save", Command.SCREEN, 2);
    private static Command saveExitCommand = new Command("Save & exit", Command.SCREEN, 3);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    static final Command backCommand2 = new Command("Back", Command.BACK, 98);     
    static final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command activeCommand;
    private static Command cmdAddAccount = new Command("New Account", Command.SCREEN, 10);
    private static Command addCommand = new Command("New Contact", Command.SCREEN, 8);
    private static Command addItemCommand = new Command("Add", Command.SCREEN, 1);
    private static Command cmdCall = new Command("Phone", Command.SCREEN, 10);
    private static Command alphabetCommand = new Command("A-Z", Command.SCREEN, 14);
    private static Command newFeedCommand = new Command("Add feed", Command.SCREEN, 10);
    static final Command refreshCommand2 = new Command("Edit", Command.SCREEN, 11);
    static final Command cmdSave = new Command("New bookmark", Command.SCREEN, 10);
    static final Command homeCommand = new Command("New folder", Command.SCREEN, 10);
    private static Command newDraftCommand = new Command("New draft", Command.SCREEN, 1);
    static final Command deleteCommand2 = new Command("Delete", Command.SCREEN, 12);
    /**
     * Labelled Save but distinct from cmdOk. Handlers compare commands by identity, so the label
     * never decides which branch runs.
     */
    static final Command cancelCommand = new Command("Save", Command.SCREEN, 13);
    private static Command cmdClearHistory = new Command("Delete all", Command.SCREEN, 12);
    /**
     * Labelled Goto. It opens a bookmark's URL and is rewritten to Open for folders.
     */
    static final Command archiveCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command moveCommand = new Command("Mark as read", Command.SCREEN, 91);
    private static Command copyCommand = new Command("Mark as unread", Command.SCREEN, 92);
    private static Command pendingOperation;
    private static Command closeCommand = new Command("Done", Command.SCREEN, 3);
    private static Command previewCommand = new Command("Preview", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command applyCommand = new Command("POP/IMAP", Command.SCREEN, 2);
    private static Command cancelAdvancedCommand = new Command("SMTP", Command.SCREEN, 2);
    private static String[] incomingProtocols =new String[]{"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};
    private static String[] mailProviderNames = new String[]{"SMTP", "SMTP(Secure)"};
    private boolean loaderStarted = true;    
    private FetchWorker worker = null;   
    private Object accountSettings;
    private String currentFolder;
    private boolean loaderFlagA;
    private byte loaderByte;
    private boolean cacheFlag;
    private TextField popUsernameField;
    private TextField popServerField;
    private TextField popPortField;
    private TextField mailServerField;
    private TextField mailPortField;
    private ChoiceGroup accountChoice, mailChoice, choiceGroupAlt;
    private int choiceIndex, previousChoiceIndex;
    private TextField imapStartFolderField;
    private Vector currentItems;
    private String currentTitle;
    private String activeTitle;
    private Command lastCommand;
    public static Settings settings;
    private Vector fetchStack;   
    private Image defaultIcon;   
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
    
    private static Item adItem = null;
    private static Item passwordItem = null; 
    private int[] messageIndexMap;
    private boolean busy3 = false;
    private ImageViewer linkSharePanel = null;
    private String pendingTitle;
    
    public static com.weldatec.importer.ConnectionHandler mailer = null;
    public static com.weldatec.files.AttachmentLoader attachmentPicker = null;
    public static com.weldatec.storage.CookieStore cryptoEngine = null;
    public static com.weldatec.relay.ProxyRelay connection = null;
    public static com.weldatec.transport.HttpTransport emailSender = null;
    private boolean formActive;
    private static ItemStateListener itemListener;
    private RecordPage currentView = null;
    private List feedScreen;
    private Vector articles;
    private List historyList;
    /**
     * Marks which of the four history periods appear as rows in feedScreen. The open handler maps
     * a selected row back through this array.
     */
    private boolean[] historyBuckets = new boolean[4]; 
    private Form articleForm;   
    private Displayable previousScreen3;
    private List selectionList;
    private Vector feedRecords;
    private Form shortcutForm;
    private List pollList;
    private List feedList;   
    private Vector headlineUrls;
    private List errorForm;
    private Vector feeds = new Vector();
    private String feedUrl;   
    private boolean fetchInProgress = false;
    private Vector headlineIds;
    
    
    
  
    /**
     * The store is pushed before load runs, so during load and afterwards it is the top of
     * browseMenu that the handlers read.
     */
    private void pushView(String pageType, String pageName, boolean recordVisit, boolean closeOnBack) {  
        BookmarkStore store = new BookmarkStore(this, this, pageType, pageName, recordVisit, closeOnBack);
        browseMenu.addElement(store);
        store.load(true, true);          
    }
   
    
    /**
     * Mode 1 parks the current stack and its return screen, so leaving the picker can restore
     * them. Other modes drop both. Either way the picker starts a fresh stack that returns to the
     * screen current now. forceSelect is passed as pushView's recordVisit, and recordVisit as its
     * closeOnBack.
     */
    private void openPicker(int mode, boolean recordVisit, String pageName, boolean forceSelect) {      
        if (mode == 1){
            accounts = browseMenu;
            currentScreen = previousScreen;
        } else{
            accounts = null;
            currentScreen = null;  
        }
        browseMenu = new Vector(); 
        previousScreen = display.getCurrent();       
        pushView("Picob", pageName, forceSelect, recordVisit);       
    }
    
    
    /**
     * isNew selects the Ok command, which leads to a destination picker instead of saving at once.
     * Only an existing folder gets the single-field folder form.
     */
    private void showBookmarkForm(boolean isNew, Bookmark bookmark) {
        accountsSettings = bookmark;
        busy = isNew;
        bookmarkReturnDisplayable = display.getCurrent();
        String titleText;
        if ((bookmark != null) && (!isNew)) {
            titleText = "Edit Bookmark";
        } else{
            titleText = "New Bookmark";
        }   
        
        settingsForm = createForm(titleText);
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
        settingsForm.append(createTextField(label, nameValue, 0x50, TextField.ANY));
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
            settingsForm.append(createTextField("URL: ", url, 0x400, TextField.ANY));
             settingsForm.addCommand(shortcutsCommand);
        }
        
        settingsForm.addCommand(backCommand);
        // Ok and Save are separate Command objects. Ok opens the picker, while Save stores the
        // entry directly.
        if (busy) {
            settingsForm.addCommand(okCommand2);
        } else {
            settingsForm.addCommand(cmdOk);
        }
        
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
    }
    
   
    
    /**
     * Handles the bookmark form. A new bookmark headed for a chosen folder is not saved here. It
     * is saved by the cancelCommand branch of handleListCommand once a folder is picked, and that
     * branch reads this same form.
     */
    private void handleBookmarkFormCommand(Command cmd) {
       
         if (cmd == shortcutsCommand) {
            showUrlShortcuts();
            return;
        }
            
        if (cmd == backCommand) {
            display.setCurrent(bookmarkReturnDisplayable);            
        } else if (cmd == okCommand2 || cmd == cmdOk) {
            if (busy) {
                // Parks the current bookmark stack. The form stays in settingsForm for the save
                // that follows the pick.
                openPicker(1, true, "Select destination", true);
            } else {
                String titleText = ((TextField) settingsForm.get(0)).getString();
                String secondText = null;
                boolean isFolder  = false;                
               
                // Two fields means a bookmark with a URL, and one field means a folder. Only the
                // URL is trimmed; the title is kept as typed.
                if (settingsForm.size() > 1) {
                    secondText = ((TextField) settingsForm.get(1)).getString();
                if(secondText!= null){
                    secondText = secondText.trim();       
                }
                    
                    
                } else {
                    isFolder = true;
                }
                
                int entryId;
                String entryName;
                byte entryType;
                // With no bookmark being edited, id -1 and type 5 create a new entry.
                if (accountsSettings == null) {
                    entryId = -1;      
                    entryName = null;
                    entryType = 5;
                } else {
                    entryId = accountsSettings.recordId;
                    entryName = accountsSettings.name;
                    entryType = accountsSettings.kind;                     
                }
                
                BookmarkStore bookmarkStore = (BookmarkStore) browseMenu.lastElement();
                bookmarkStore.saveEntry(entryId, null, titleText, secondText, isFolder, entryName, entryType);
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
        BookmarkStore bookmarkStore = (BookmarkStore) browseMenu.lastElement();
        display.setCurrent(bookmarkStore.list);
    }

    /** The stack of open bookmark views, for BookmarkStore. */
    static Vector getEntries(Pico pico) {
        return pico.browseMenu;
    }

    /** The folder icon, for BookmarkStore. */
    static Image getIcon(Pico pico) {
        return pico.defaultIcon;
    }
    
    
    
   
    
    private void handleListCommand(Command cmd) {
        BookmarkStore bookmarkStore = (BookmarkStore) browseMenu.lastElement();
        Bookmark bookmark =  null;
        
        // Back pops one view. Only when the stack is empty does it restore a stack parked by
        // openPicker and return to the screen from before the picker. If nothing was parked,
        // browseMenu stays an empty Vector.
        if (cmd == backCommand2) {
            browseMenu.removeElement(bookmarkStore);
            if (browseMenu.size() > 0) {
                showTopView();
                return;
            }
            
            if (accounts != null) {
                browseMenu = accounts;
            }
            
            display.setCurrent(previousScreen);
            previousScreen = currentScreen;
            return;
        }
        
        // entries must stay parallel to the list rows. An index of -1 means no selection and
        // leaves bookmark null.
        int selectedIndex = ((List) bookmarkStore.list).getSelectedIndex();     
        if (selectedIndex != -1) {
            bookmark = (Bookmark) bookmarkStore.entries.elementAt(selectedIndex);
        }
        
        // With touchscreen off, SELECT acts at once. A folder opens, and a bookmark goes to its
        // URL unless the view shows favorites. In the favorites case SELECT is left unchanged and
        // matches none of the branches below.
        if(cmd == List.SELECT_COMMAND && settings.touchscreen==false && bookmark!= null){
            if(bookmark.separateStore)
                cmd = openCommand;
            else if(bookmarkStore.showFavorites == false)
                cmd = archiveCommand;
        }
        
      
        
        // Make Goto and Open fit the entry. Goto on a folder opens it. Open on a bookmark goes to
        // its URL unless favorites are shown.
        if(bookmark!= null){
            if(bookmark.separateStore && cmd == archiveCommand)
                cmd = openCommand;
            else if(bookmark.separateStore == false && cmd == openCommand && !bookmarkStore.showFavorites)
                cmd = archiveCommand;
        }

        
     
        if (cmd == shareCommand) {            
            if (bookmark == null || bookmark.url == null || bookmark.url.length() == 0) {   
                
                if(bookmark.separateStore)
                    showAlert((byte) 121, (byte) 3, "Cannot share a folder");
                else
                    showAlert((byte) 121, (byte) 3, "URL is empty");
            } else {
                sharedScreenOne = null;
                errorForm = null;
                accountsSettings = bookmark;
                stopWorker();
                showShareOptions();
                
            }           
            
        } else if (cmd == archiveCommand) {     
           
            if (bookmark == null || bookmark.url == null || bookmark.url.length() == 0) {                
                 showAlert((byte) 121, (byte) 3, "URL is empty");
            } else {              
                // Opens the URL using the entry's type and the current image, script and cookie
                // settings.
                startPageRequest(bookmark.kind, bookmark.url, settings.loadImages, settings.imageQuality, settings.savePages);
                
            }
            
        } else if (cmd == homeCommand) {
            folderForm = createForm("New folder");
            // Folder names are capped at 32 characters (0x20).
            folderForm.append(createTextField("Name", null, 0x20, TextField.ANY));
            folderForm.addCommand(backCommand);
            folderForm.addCommand(cmdOk);
            folderForm.setCommandListener(this);
            display.setCurrent(folderForm);
            
        } else if (cmd == openCommand) {      
            if (bookmark != null && bookmark.separateStore) {
                // The child view is named by the folder title and inherits showFavorites and
                // allowDelete from the current view.
                pushView(bookmark.name, null, bookmarkStore.showFavorites, bookmarkStore.allowDelete);
            }else{
                showAlert((byte) -84, (byte) 3, "Select a folder to open");
            }
            
        } else if (cmd == cmdSave) {
            showBookmarkForm(false, null);
            
        } else {
            // cancelCommand is labelled Save. It follows the destination pick started from the
            // new-bookmark form. It saves fields 0 and 1 of settingsForm as a new entry (-1) into
            // the top store, which is the picked folder. It then restores the stack and return
            // screen parked by openPicker. settingsForm must still be the two-field bookmark form
            // at this point.
            if (cmd == cancelCommand) {
                byte entryType;
                if (accountsSettings != null) {
                    entryType = accountsSettings.kind;                   
                } else {
                    entryType = 5;
                }
                
                bookmarkStore.saveEntry(-1, null, ((TextField) settingsForm.get(0)).getString(), ((TextField) settingsForm.get(1)).getString(), false, null, entryType);
                if (accounts != null) {
                    browseMenu = accounts;
                    previousScreen = currentScreen;
                }
                
                display.setCurrent(bookmarkReturnDisplayable);
                return;
            }
            
            if (cmd == deleteCommand2) {
                 if (bookmark == null) {
                    display.setCurrent(bookmarkStore.list);
                    return;
                }
                
                 // showSelectedBookmark and the confirm dialog both act on accountsSettings, so it
                 // must be set first.
                 accountsSettings = bookmark;   

                // With confirmation off, delete at once.
                if (settings.confirmDelete == false) {
                    showSelectedBookmark();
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
                if (cmd == refreshCommand2) {
                    if (bookmark == null) {
                        display.setCurrent(bookmarkStore.list);
                         return;
                    }
                    
                    showBookmarkForm(false, bookmark);
                    
                } else if (cmd == backCommand) {
                    if (accounts != null) {
                        browseMenu = accounts;
                    }
                    display.setCurrent(previousScreen);                        
                }
            }
        }
    }
    
    
    
    /**
     * Deletes accountsSettings from the top store and reloads that view. Callers must set
     * accountsSettings first.
     */
    private void showSelectedBookmark() {
        BookmarkStore bookmarkStore = (BookmarkStore) browseMenu.lastElement();
        bookmarkStore.deleteEntry(accountsSettings);
        bookmarkStore.load(true, true); 
    }
    
    
    
    private void handleHistoryCommand2(Command cmd) {
      

        if (cmd == backCommand) {
            display.setCurrent(browseList);
            
        } else if (cmd == cmdClearHistory) {
           
            // Clearing all history asks first (confirm code 25) only when confirmDelete is on.
            if(settings.confirmDelete){                
                confirm((byte)25, "Are you sure you want to delete all your saved history?");
            }else{
                clearCache(); 
            }            
            
        } else if (cmd == openCommand || (cmd == List.SELECT_COMMAND && settings.touchscreen == false)) {
            
            // Rows of feedScreen are the shown history periods, not individual entries.
            int selectedIndex = ((List) feedScreen).getSelectedIndex();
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
            
            historyList = new List("History", 3);
            articles = new Vector();            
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
                     // listed, and recordType keeps the value it already holds.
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
                                // Rows of historyList and elements of articles are appended
                                // together, so row i always maps to element i. An entry with
                                // neither a title nor a URL is added to neither.
                                historyList.append(displayTitle, (Image)null);
                                articles.addElement(entry);                            
                            }
                        }
                }                
            } catch (Exception e) {
                
            } finally {
                // Runs on every path, including when the open failed and both values are still
                // null.
                closeQuietly(enumeration, historyStore);
            }            
            
            historyList.addCommand(backCommand2);         
            // Goto, Delete, Delete all and Details are offered only when there is at least one
            // row. An empty list gets only Back.
            if(historyList.size()>0){
                historyList.addCommand(archiveCommand);
                historyList.addCommand(deleteCommand2);
                historyList.addCommand(cmdClearHistory);
                historyList.addCommand(cmdDetails);
                
            }           
            historyList.setCommandListener(this);
            display.setCurrent(historyList);            
        }        
    }   
    
}
