package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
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

import com.weldatec.files.AttachmentLoader;

/**
 * The application's MIDlet. It is the Host, it handles screen commands, item commands and item
 * state changes, and it is the RecordComparator used to sort record enumerations.
 */
public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
   
    // <editor-fold defaultstate="collapsed" desc="Instance Fields">
    public static long lastSyncTime = 0L;
    public static long elapsedTime = 0L;
    // some saved indices
    private int accountIndex;
    private int listIndex;
    private int pageIndex2;
    private int browserIndex;
    private int attachmentIndex;
    static Display display;
    private List attachmentList;
    private List folderList;
    private Form editForm;
    private Vector screenStack;
    private List mainList;
    private List accountList;
    private String searchText;
    private int scrollPosition;
    private int pendingReplyCount;
    private int depth;
    private List bookmarkEditList;
    private List ccList;
    private List bccList;
    private List bccList2;
    private TextBox addressBox;
    private Form errorForm;
    // stored records and forms
    private Vector accounts  = new Vector ();
    private Vector contactsVector  = new Vector ();
    private Vector entries;
    private Form helpForm  = null;
    private Form imageForm  = null;
    private Form cacheForm  = null;
    public static int mode   = 0;
    public static boolean busy;
    public static boolean isOnline;
    public static byte[]   buffer;
    private byte attachmentType;
    private ChoiceGroup groupingChoice;
    private static Command expandCommand  = new Command ("Expand shortcuts", Command.SCREEN, 100);
    // Commands
    static final Command stopCommand  = new Command ("Stop", Command.SCREEN, 1);
    static final Command okCommand   = new Command ("Ok", Command.OK, 1);
    static final Command cancelCommand   = new Command ("Cancel", Command.CANCEL, 2);
    static final Command backCommand   = new Command ("Back", Command.BACK, 98);
    static final Command openCommand   = new Command ("Open", Command.SCREEN, 1);
    static final Command editCommand   = new Command ("Edit", Command.SCREEN, 11);
    static final Command newBookmarkCommand   = new Command ("New bookmark", Command.SCREEN, 10);
    static final Command newFolderCommand   = new Command ("New folder", Command.SCREEN, 10);
    static final Command deleteCommand   = new Command ("Delete", Command.SCREEN, 12);
    static final Command saveCommand2   = new Command ("Save", Command.SCREEN, 13);
    private static String[]   incomingProtocolNames  = {"POP", "POP(Secure)", "IMAP", "IMAP(Secure)"};
    private static String[]   outgoingProtocolNames  = {"SMTP", "SMTP(Secure)"};
    private FetchWorker worker  = null;
    private Object selectedItem;
    private String currentUrl;
    private TextField usernameField;
    private TextField incomingServerField;
    private TextField incomingPortField;
    private TextField outgoingServerField;
    private TextField hostField;
    private ChoiceGroup choiceA;
    private ChoiceGroup outgoingProtocolChoice;
    // settings
    public static Settings settings;
    private Vector frames;
    private Image headerIcon;
    public static String platformProperty  = null;
    public static String cookieHeader  = null;
    public static String cookieUrl  = null;
    public static String password  = null;
    // anchor in the current document to show instead of loading the link
    private static Item pendingItem = null;
    private static Item focusItem = null;
    private boolean autoSave  = false;
    private String imageName  = null;
    private String attachmentUrl;
    public static AttachmentLoader attachmentLoader  = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private Methods to Find Info">
    /**
    Is any string in this vector an incomplete record? I.e. an entry with an address but no label
     */
    private static boolean hasIncompleteEntry(Vector vector) {
        // A null or empty vector has no incomplete entry.
        if( vector == null || vector.size() <= 0 )
            return false;
        int size = vector.size();
        for( int i = 0; i < size; ++i ) {
            ParsedAddress contactRecord = new ParsedAddress((String)vector.elementAt(i));
            // Only an entry with a non-empty address and a null or empty label counts. An entry
            // with no address never counts, whatever its label.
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
            String expanded = expandShortcuts(tf.getString());
            tf.setString(expanded);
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
                boolean reload = pageState.loadImages;
                byte pageKind = pageState.imageQuality;
                // listItem is set only when the main and account lists point at the browser entry
                // and a list view with frames exists. Otherwise it stays null.
                if( mainList.getSelectedIndex() == accountIndex && accountList.getSelectedIndex() == browserIndex && frames != null && frames.size() > 0 && currentListView() != null )
                    listItem = currentItem(-1);
                if( itemAction.kind == 18 )
                {
                    display.setCurrent(((ChoiceState)itemAction.target).bookmarks);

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
                    // Loading by account follows a fixed order: open the editor, then account,
                    // folder, message number, then URL. worker.start comes last, so every value is
                    // in place before the worker runs.
                    openEditor((byte)4, true, reload, pageKind, settings.saveMessages);
                    loadAccountAt(listItem.id);
                    sendText(listItem.charset);
                    sendInt(listItem.width);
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
                        String mailto = itemAction.label;
                        String extracteDMail;
                        if( (extracteDMail = extractHeaderValue(mailto)) == null || extracteDMail.length() == 0 )
                        {
                            showMessage((byte) 116, (byte)3, "Invalid mailto: URL");
                            return;
                        }
                        ParsedAddress recipient[] = new ParsedAddress[1];
                        recipient[0] = new ParsedAddress(-1, "", extracteDMail, "");
                        // This local shadows the field. -1 means no current list item, so the
                        // compose form gets no account.
                        int accountIndex = -1;
                        if( frames != null && frames.size() != 0 && (listItem = currentItem(-1)) != null )
                            accountIndex = listItem.id;
                        openCompose(0, accountIndex, recipient, null, null, null, null, null, null, -1, false, false, true);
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
                        openEditor((byte) 5, true, reload, pageKind, settings.savePages);
                        currentUrl = itemAction.label;
                        sendText(itemAction.label);
                        worker.start();

                    } else {
                        currentUrl = itemAction.label;
                        showItemOrForm(pendingItem, pageState.form);

                    }
                } else if( itemAction.kind == 5 ) {
                    autoSave = true;
                    recordVisitedItem(item);
                    // A numeric reference is resolved through the current account and list item.
                    // Any other reference is loaded as a URL.
                    if( isNumeric(itemAction.label) )
                    {
                        currentUrl = (String)itemAction.target;
                        openEditor((byte)4, true, reload, pageKind, settings.saveMessages);
                        loadAccountAt(listItem.id);
                        sendText(listItem.charset);
                        sendInt(listItem.width);
                        sendText(itemAction.label);
                    } else {
                        openEditor((byte) 5, true, reload, pageKind, settings.savePages);
                        sendText(itemAction.label);
                        currentUrl = itemAction.label;
                    }
                    worker.start();

                } else if( itemAction.kind == 7 ) {
                    recordVisitedItem(item);
                    openEditor((byte)17, true, true, pageKind, false);
                    imageName = (String)itemAction.target;
                    if( isNumeric(itemAction.label) ) {
                        // This flag tells the worker whether an account context follows the
                        // reference or only a URL.
                        sendFlag(true);
                        loadAccountAt(listItem.id);
                        sendText(listItem.charset);
                        sendInt(listItem.width);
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
                        openEditor((byte)22, true, false, (byte)0, false);
                        loadAccountAt(listItem.id);
                        sendText(listItem.charset);
                        sendInt(listItem.width);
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
                            openEditor((byte)22, true, false, (byte)0, false);
                            loadAccountAt(listItem.id);
                            sendText(listItem.charset);
                            sendInt(listItem.width);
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
                    openEditor((byte)18, true, true, pageKind, settings.savePages);
                    recordVisitedItem(item);
                    if( isNumeric(itemAction.label) ) {
                        sendFlag(true);
                        loadAccountAt(listItem.id);
                        sendText(listItem.charset);
                        sendInt(listItem.width);
                        sendText(itemAction.label);
                    } else {
                        sendFlag(false);
                        sendText(itemAction.label);
                        currentUrl = itemAction.label;
                    }
                    // folderList is reused here as a language picker. Its indices follow the order
                    // of this array, and okCommand on it is handled by the screen command
                    // listener.
                    folderList  = new List("Document language", Choice.EXCLUSIVE);
                    String languages[]  = {
                        "Bulgarian", "Chinese (Traditional)", "Chinese (Simplified)", "Czech", "Danish", "Dutch", "English", "Finnish", "French", "German",
                        "Greek", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Norwegian", "Polish", "Portuguese",
                        "Romanian", "Russian", "Slovakian", "Slovenian", "Spanish", "Swedish", "Turkish", "Ukranian", "Vietnamese"};
                    for( int j = 0; j < languages.length; j++ )
                        folderList.append(languages[j], null);

                    folderList.addCommand(okCommand);
                    folderList.addCommand(backCommand);
                    folderList.setCommandListener(this);
                    display.setCurrent(folderList);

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
                    Enumeration enumeration1 = pageState.formData.elements();
                    while( enumeration1.hasMoreElements() ) {
                        Section nextFormData = (Section)enumeration1.nextElement();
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
                        if( !formData.expanded ) {
                            StringBuffer urlBuffer = new StringBuffer(formData.name);
                            if( query != null && query.length() != 0 )
                                urlBuffer.append("?" + query);
                            openEditor((byte) 5, true, reload, pageKind, settings.savePages);
                            sendText(urlBuffer.toString());
                            currentUrl = urlBuffer.toString();
                            worker.start();
                        } else {
                            openEditor((byte) 10, true, reload, pageKind, settings.savePages);
                            sendText(formData.name);
                            if( query == null )
                                query = "";
                            currentUrl = formData.name;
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
        StringBuffer stringBuffer;
        // The word is collected backwards and reversed before lookup.
        for( stringBuffer = new StringBuffer(); textLength >= 0 && !isSeparatorChar(text.charAt(textLength)); textLength-- )
            stringBuffer = stringBuffer.append(text.charAt(textLength));

        if( stringBuffer.length() > 0 ) {                           // shortcut
            Shortcut noteRecord;
            // The text before the word is kept, and the separator that triggered the expansion is
            // put back after it.
            if( (noteRecord = findByPrefix(stringBuffer.reverse().toString())) != null && noteRecord.expansion != null && noteRecord.expansion.length() != 0 )
                textField.setString(new StringBuffer(text.substring(0, textLength + 1)).append(noteRecord.expansion).append(ch).toString());
        }

    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ItemStateListener itemStateChanged">
    public void itemStateChanged(Item item) {
        String host;
        int port;

        if( item == choiceA ) {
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
            incomingServerField.setString(host);
            incomingPortField.setLabel(new StringBuffer(incomingProtocolNames[selectedIndex]).append(" ").append("Port").toString());
            String portText  = null;
            // A port of 0 or less leaves the port field empty.
            if( port > 0 )
                portText  = new StringBuffer().append("").append(port).toString();
            incomingPortField.setString(portText);
            // Only the incoming protocol change calls syncSelection.
            syncSelection();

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
            outgoingServerField.setString(host);
            hostField.setLabel(new StringBuffer(outgoingProtocolNames[selectedIndex]).append(" ").append("Port").toString());
            String portText  = null;
            if( port > 0 )
                portText  = new StringBuffer().append("").append(port).toString();
            hostField.setString(portText);
        } else if( cacheForm != null && cacheForm.size() > 1 && cacheForm.get(1) == item ) {
            updateCacheForm();
        } else if( item == groupingChoice ) {
            updateLinkOptions();
        } else if( imageForm != null && imageForm.size() > 0 && imageForm.get(0) == item ) {
            updateImageOptions();
        } else if( item instanceof TextField ) {
            expandShortcut((TextField)item);
        }
    }    // </editor-fold>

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
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Static Accessors">
    static Vector getEntries(Pico pico) {
        return pico.entries;
    }

    static void loadRecords(RecordEnumeration recordEnumeration, RecordStore recordStore) {
        closeRecordStore(recordEnumeration, recordStore);
    }

    static Image getIconImage(Pico pico) {
        return pico.headerIcon;
    }

    static String unescapeText(Pico pico, String text) {
        return stripParens(text);
    }

    static boolean checkEntry(Pico pico, ParsedAddress   contactRecord) {
        return pico.addContactIfNew(contactRecord);
    }

    static void rebuildList(Pico pico) {
        pico.reloadAccounts();
    }

    static void showErrorMessage(Pico pico, byte code, byte level, String message) {
        pico.showMessage((byte) -89, (byte)1, message);
    }

    static void startFetch(Pico pico, byte kind, boolean flag, boolean reload, byte pageKind, boolean option) {
        pico.openEditor((byte)9, false, true, (byte)2, false);
    }

    static List getBookmarkGroupList(Pico pico) {
        return pico.bookmarkEditList;
    }

    static int getDepth(Pico pico) {
        return pico.depth;
    }

    static void loadBookmark(Pico pico, int i) {
        // The account element is cast to EmailAccount, and name and address are read through
        // ParsedAddress. Values are sent in this fixed order, which whatever reads them must
        // follow. Only the name uses sendTextOrEmpty. The three flags are the stored 0/1 bytes.
        EmailAccount   accountRecord  = (EmailAccount)pico.accounts.elementAt(i);
        pico.sendTextOrEmpty(((ParsedAddress)accountRecord).title);
        pico.sendText(((ParsedAddress)accountRecord).url);
        pico.sendFlag(accountRecord.outgoingType == 1);
        pico.sendText(accountRecord.outgoingHost);
        pico.sendInt(accountRecord.outgoingPort);
        pico.sendText(accountRecord.outgoingUser);
        pico.sendText(accountRecord.outgoingPassword);
        pico.sendText(accountRecord.replyTo);
        pico.sendFlag(accountRecord.incomingSecurity == 1);
        pico.sendFlag(accountRecord.outgoingSecurity == 1);
        pico.sendText(accountRecord.sentFolder);
    }

    static int getSelectionCount(Pico pico) {
        return pico.pendingReplyCount;
    }

    static void setPendingState(Pico pico, byte state) {
        pico.sendByte(state);
    }

    static void applyFlag(Pico pico, boolean flag) {
        pico.sendFlag(flag);
    }

    static void applyIndex(Pico pico, int i) {
        pico.loadAccountAt(i);
    }

    static String getSearchText(Pico pico) {
        return pico.searchText;
    }

    static void applyText(Pico pico, String text) {
        pico.sendText(text);
    }

    static int getScrollPosition(Pico pico) {
        return pico.scrollPosition;
    }

    static void applyCount(Pico pico, int i) {
        pico.sendInt(i);
    }

    static Form getErrorForm(Pico pico) {
        return pico.errorForm;
    }

    static List getRecentList(Pico pico) {
        return pico.bccList2;
    }

    static List getTagList(Pico pico) {
        return pico.ccList;
    }

    static void collectSelected(Pico pico, List list) {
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
                pico.addRecipient(contactRecord);
            }
    }

    static List getFolderChoiceList(Pico pico) {
        return pico.bccList;
    }

    static TextBox getAddressBox(Pico pico) {
        return pico.addressBox;
    }

    static List getMainList(Pico pico) {
        return pico.attachmentList;
    }

    static void applyTimestamp(Pico pico, long timestamp) {
        pico.worker.setTimestamp(timestamp);
    }

    static void dispatchDialog(Pico pico, AttachmentLoader attachmentLoader, String text) {
        pico.worker.dispatch(attachmentLoader, text);
    }

    static void restartFetch(Pico pico) {
        pico.worker.start();
    }

    static byte[] fetchBytes(Pico pico, int i) throws IOException {
        return pico.readBytes(65);
    }

    /**
     * The URL is returned so the call can be used inside an expression.
     */
    static String setPendingUrl(Pico pico, String url) {
        pico.currentUrl = url;
        return url;
    }

    static String getHeaderText(Pico pico) throws IOException {
        return pico.readString();
    }

    static String getPendingUrl(Pico pico) {
        return pico.currentUrl;
    }

    static boolean setNavigating(Pico pico, boolean flag) {
        pico.autoSave = flag;
        return flag;
    }

    static boolean isConnected(Pico pico) throws IOException {
        return pico.readBoolean();
    }

    static void applyStatusByte(Pico pico, byte status) {
        pico.openPage(status);
    }// </editor-fold>

}
