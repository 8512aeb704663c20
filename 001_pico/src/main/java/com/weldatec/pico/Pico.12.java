package com.weldatec.pico;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.weldatec.storage.CookieStore;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.files.AttachmentLoader;
import com.weldatec.transport.HttpTransport;

public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {
    public static long lastSyncTime = 0L;
    public static long elapsedTime = 0L;
    private int accountIndex;
    private int accountIndex2;
    static Display display;
    private MediaPlayerForm composeForm2;
    private String editTitle;
    private String baseUrl2;
    private Form confirmForm;
    private Vector screenStack;
    private Vector contactsVector = new Vector<>();
    private Form helpForm = null;
    public static int mode = 0;
    public static boolean busy;
    public static boolean isOnline;
    public static byte[] buffer;
    private DataInputStream contentStream = null;
    private static Command findCommand = new Command("Find", 1, 101);
    private static Command smsUrlCommand = new Command("SMS URL", 1, 99);
    private static Command enterUrlCommand = new Command("Enter URL", 1, 99);
    private static Command saveMsgCommand = new Command("Save msg", 1, 99);
    private static Command savePageCommand = new Command("Save page", 1, 99);
    private static Command addBookmarkCommand = new Command("Add bookmark", 1, 99);
    private static Command reloadCommand = new Command("Reload", 1, 100);
    private static Command topCommand = new Command("Top", 1, 3);
    private static Command bottomCommand = new Command("Bottom", 1, 4);
    private static Command detailsCommand = new Command("Details", 1, 99);
    private static Command replyCommand = new Command("Reply", 1, 89);
    private static Command replyAllCommand = new Command("Reply all", 1, 90);
    private static Command forwardCommand = new Command("Forward", 1, 91);
    static final Command stopCommand = new Command("Stop", 1, 1);
    private static Command yesCommand = new Command("Yes", 1, 1);
    private static Command noCommand = new Command("No", 1, 2);
    static final Command okCommand = new Command("Ok", 4, 1);
    private static Command okAltCommand = new Command("Ok", 4, 2);
    static final Command cancelCommand = new Command("Cancel", 3, 2);
    private static Command saveCommand = new Command("Save", 1, 2);
    static final Command backCommand = new Command("Back", 2, 98);
    static final Command openCommand = new Command("Open", 1, 1);
    static final Command editCommand = new Command("Edit", 1, 11);
    static final Command newBookmarkCommand = new Command("New bookmark", 1, 10);
    static final Command deleteCommand = new Command("Delete", 1, 12);
    static final Command saveCommand2 = new Command("Save", 1, 13);
    static final Command gotoCommand = new Command("Goto", 1, 8);
    private static Command markReadCommand = new Command("Mark as read", 1, 91);
    private static Command markUnreadCommand = new Command("Mark as unread", 1, 92);
    private FetchWorker worker = null;
    private String currentUrl;
    private boolean flagA;
    private byte flagByte;
    private boolean flagB;
    public static Settings settings;
    public static String platformProperty = null;
    public static String cookieHeader = null;
    public static String configurationProperty = null;
    private static Font bodyFont;
    private boolean autoSave = false;
    public static AttachmentLoader attachmentLoader = null;
    public static CookieStore cacheStore = null;
    public static ProxyRelay emailService = null;
    public static HttpTransport codecStore = null;

    // Reads the page's content records, turns them into form items and commands,
    // shows the page and stores it in the history.
    private void openPage(byte type) {
        String str = null;
        if (this.autoSave) {
            str = "Zoom Image";
        } else if (type == 5 || type == 10) {
            str = this.currentUrl;
        } else if (type == 18) {
            str = "OCR Results";
        }
        if (str == null) {
            str = "Msg Body";
        }
        Pico pico = null;
        if (Pico.settings.shortcutsEnabled) {
            pico = this;
        }
        PageState entry = new PageState(pico, str, this.currentUrl, type, this.flagA, this.flagByte, this.flagB);
        Pico self = this;
        // Drop saved copies of older pages so that the new one stays within the limit
        if (self.contentStream == null && Pico.settings.savePages && Pico.settings.maxSavedPages > 0) {
            int count = 0;
            int count2 = self.screenStack.size();
            for (int i = 0; i < count2; i++) {
                PageState entry2;
                if ((entry2 = (PageState) self.screenStack.elementAt(i)) != null && entry2.type != 4
                        && entry2.snapshot != null) {
                    ++count;
                }
            }
            if (count >= Pico.settings.maxSavedPages) {
                int limit = count - Pico.settings.maxSavedPages + 1;
                count2 = self.screenStack.size();
                for (int i = 0; i < count2 && limit > 0; i++) {
                    PageState entry2;
                    if ((entry2 = (PageState) self.screenStack.elementAt(i)) != null && entry2.type != 4
                            && entry2.snapshot != null) {
                        --limit;
                        entry2.snapshot = null;
                        entry2.form.removeCommand(savePageCommand);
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
        HistoryEntry br = null;
        if (type == 5 && this.contentStream == null && !"myinfo://".equals(this.currentUrl)) {
            br = new HistoryEntry(this.currentUrl, type);
        }
        entry.form.setTicker(new Ticker("Loading..."));
        if (entry.type == 5 && Pico.settings.topBottomControls) {
            if (entry.url != null && entry.url.indexOf(35) == -1) {
                display.setCurrent(entry.form);
            }
        } else {
            display.setCurrent(entry.form);
        }
        int cnt = 0;
        String nextWait = null;
        try {
            Vector vector = new Vector<>();
            boolean flagB = false;
            Vector linefeed = null;
            boolean flagA = false;
            while (true) {
                if (flagA) {
                    flagA = false;
                    flagB = true;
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
                                    flagB = true;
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
                                    flagA = true;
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
                                this.addSpacerIfNeeded(entry, flagB);
                                StringItem textItem = new StringItem(null, theText);
                                entry.actions.addElement(new CommandBinding(null, textItem, (byte) 11, null, (String) null, linefeed));
                                linefeed = null;
                                setTextStyle(textItem, style);
                                if (flagB) {
                                    flagB = false;
                                    textItem.setLayout(16640);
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
                                    newItem = new ImageItem(title, Image.createImage(jpegData, 0, length), 0, title);
                                } catch (Exception e) {
                                    newItem = null;
                                }
                            }
                            if (newItem == null) {
                                newItem = new StringItem(null, title, 2);
                            }
                            if (newItem != null) {
                                if (attachmentLoader != null && this.contentStream == null) {
                                    command = new Command("Save attachment", 8, 4);
                                    newItem.addCommand(command);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 10, title, url, null));
                                }
                                if (addLinks) {
                                    if (this.contentStream == null || !isNumeric(url)) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        newItem.addCommand(fullsizeCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(fullsizeCommand, newItem, (byte) 7, title, url, null));
                                        Command ocrCommand = new Command("OCR image", 8, 5);
                                        newItem.addCommand(ocrCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(ocrCommand, newItem, (byte) 8, title, url, null));
                                        command = new Command("Zoom image", 8, 1);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 5, title, url, null));
                                    }
                                    if (codecStore != null) {
                                        command = new Command("SMS image", 8, 4);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 12, title, jpegData, null));
                                    }
                                    break;
                                }
                                if (this.contentStream == null) {
                                    command = new Command("Select", 8, 1);
                                    newItem.addCommand(command);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 1, title, url, null));
                                }
                            }
                            break;
                        }
                        case 3: { // Image link
                            boolean useJpeg;
                            byte[] jpegData;
                            String src;
                            String href;
                            if (!(useJpeg = this.readBoolean())) {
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
                            if (useJpeg) {
                                newItem = this.readImage(entry);
                            } else {
                                try {
                                    newItem = new ImageItem(null, Image.createImage(jpegData, 0, jpegData.length),
                                            0, null);
                                } catch (Exception e) {
                                    newItem = null;
                                }
                            }
                            if (newItem != null) {
                                if (centre) {
                                    newItem.setLayout(newItem.getLayout() | 512 | 16384);
                                }
                                if (centre) {
                                    command = new Command("Open", 8, 1);
                                    entry.actions.addElement(new CommandBinding(command, newItem, (byte) 3, src, src, linefeed));
                                } else {
                                    if (!this.autoSave && !useJpeg
                                            && (this.contentStream == null || !isNumeric(src))) {
                                        Command fullsizeCommand = new Command("Fullsize image", 8, 3);
                                        newItem.addCommand(fullsizeCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(fullsizeCommand, newItem, (byte) 7, src, src, linefeed));
                                        command = new Command("OCR image", 8, 5);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 8, src, src, null));
                                    }
                                    if (attachmentLoader != null && !useJpeg) {
                                        command = new Command("Save image", 8, 4);
                                        newItem.addCommand(command);
                                        String url = this.autoSave ? this.currentUrl : src;
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 10, url, jpegData, null));
                                    }
                                    if (codecStore != null && !useJpeg) {
                                        command = new Command("SMS image", 8, 4);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 12, src, jpegData, null));
                                    }
                                    if (!this.autoSave && !useJpeg
                                            && (this.contentStream == null || !isNumeric(src))) {
                                        command = new Command("Zoom image", 8, 2);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 5, src, src, null));
                                    }
                                    if (href != null && href.length() != 0) {
                                        command = new Command("Select link", 8, 1);
                                        newItem.addCommand(command);
                                        entry.actions.addElement(
                                                new CommandBinding(command, newItem, (byte) 2, src, href, null));
                                    }
                                }
                                linefeed = null;
                            }
                            break;
                        }
                        case 4: { // Text link
                            centre = this.readBoolean();
                            String theText = this.readString();
                            String href = this.readString();
                            byte style = this.readByte();
                            while (theText != null && theText.length() != 0 && theText.charAt(0) == '\n') {
                                flagB = true;
                                if (theText.length() == 1) {
                                    theText = null;
                                    continue;
                                }
                                theText = theText.substring(1);
                            }
                            while (theText != null && theText.length() != 0) {
                                int len = theText.length();
                                if (theText.charAt(len - 1) == '\n') {
                                    flagA = true;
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
                            this.addSpacerIfNeeded(entry, flagB);
                            newItem = new StringItem(null, theText, 1);
                            if (centre) {
                                newItem.setLayout(16896);
                            }
                            setTextStyle((StringItem) newItem, style);
                            boolean addLinks = false;
                            String emailAddr = null;
                            if (!centre && href != null && href.length() != 0
                                    && href.startsWith("mailto:")
                                    && (emailAddr = extractHeaderValue(href)) != null
                                    && emailAddr.length() != 0) {
                                addLinks = true;
                                command = new Command(
                                        new StringBuffer().append("Email '").append(theText).append("'").toString(), 8, 1);
                            }
                            if (command == null) {
                                command = new Command("Select link", 8, 1);
                            }
                            entry.actions.addElement(
                                    new CommandBinding(command, newItem, centre ? (byte) 3 : (byte) 2, href, href, linefeed));
                            linefeed = null;
                            ParsedAddress acct;
                            if (addLinks && (emailService != null || codecStore != null)
                                    && (acct = findDuplicate(new ParsedAddress(emailAddr), contactsVector)) != null) {
                                if (hasRecipientInfo(acct)) {
                                    Command smsCommand = new Command(
                                            new StringBuffer().append("SMS '").append(theText).append("'").toString(), 8, 2);
                                    newItem.addCommand(smsCommand);
                                    entry.actions.addElement(
                                            new CommandBinding(smsCommand, newItem, (byte) 12, emailAddr, emailAddr, null));
                                }
                                if (acct.extra != null && acct.extra.length() != 0) {
                                    Command phoneCommand = new Command(
                                            new StringBuffer().append("Phone '").append(theText).append("'").toString(), 8, 2);
                                    newItem.addCommand(phoneCommand);
                                    entry.actions.addElement(
                                            new CommandBinding(phoneCommand, newItem, (byte) 13, emailAddr, emailAddr, null));
                                }
                            }
                            break;
                        }
                        case 5: { // Page title
                            String trst = this.readString();
                            entry.form.setTitle(trst);
                            if (br != null) {
                                br.title = trst;
                            }
                            break;
                        }
                        case 6: { // Confirmation prompt
                            this.confirmForm = createForm(this.readString());
                            this.confirmForm.append(this.readString());
                            this.baseUrl2 = this.readString();
                            this.confirmForm.addCommand(yesCommand);
                            this.confirmForm.addCommand(noCommand);
                            this.confirmForm.setCommandListener(this);
                            display.setCurrent(this.confirmForm);
                            break;
                        }
                        case 7: { // Contact import
                            cnt = 1;
                            String rawName = this.readString();
                            String email = this.readString();
                            String phone = this.readString();
                            String name = stripParens(rawName);
                            ParsedAddress acct = new ParsedAddress(-1, name, email, phone);
                            if (this.addContactIfNew(acct)) {
                                entry.form.append(new StringBuffer().append("Added: ").append(acct.format()).append("\n")
                                        .toString());
                                break;
                            }
                            entry.form.append(new StringBuffer().append("Duplicate: ").append(acct.format()).append(", ")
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
                            thisForm.name = this.readString();
                            thisForm.expanded = this.readBoolean();
                            vector.addElement(thisForm);
                            flagB = true;
                            break;
                        }
                        case 11: { // Form field
                            byte rc = this.readByte();
                            String theText = null;
                            MenuEntry thisField = null;
                            if (rc == 3 && this.readBoolean()) {
                                thisField = new MenuEntry(rc, this.readBytes(this.readInt()), null);
                            }
                            int items = 0;
                            String scrap = null;
                            String errAlt = null;
                            if (thisField == null) {
                                if (rc != 5 && rc != 7) {
                                    theText = this.readString();
                                }
                                if (rc == 4) {
                                    scrap = this.readString();
                                } else {
                                    items = this.readInt();
                                }
                                if (rc == 4) {
                                    thisField = new MenuEntry(rc, theText, scrap);
                                } else if (rc != 5 && rc != 7) {
                                    thisField = new MenuEntry(rc, theText, items);
                                } else {
                                    int listType = rc == 5 ? 1 : 2;
                                    List newList = new List("View list", listType);
                                    String[] values = null;
                                    String[] labels = null;
                                    if (items > 0) {
                                        values = new String[items];
                                        labels = new String[items];
                                    }
                                    for (int i = 0; i < items; ++i) {
                                        values[i] = this.readString();
                                        labels[i] = this.readString();
                                        int j = newList.append(this.readString(), null);
                                        if ((Pico.settings.deviceFlags & 1) == 0) {
                                            newList.setFont(j, bodyFont);
                                        }
                                        if (this.readBoolean()) {
                                            newList.setSelectedIndex(j, true);
                                        }
                                    }
                                    thisField = new MenuEntry(rc, newList, values, labels, okAltCommand, this);
                                }
                                if ((errAlt = this.readString()) == null || errAlt.length() == 0) {
                                    errAlt = null;
                                }
                            }
                            if (vector.size() > 0) {
                                Section thisForm = (Section) vector.lastElement();
                                thisForm.children.addElement(thisField);
                                switch (thisField.type) {
                                    case 1:
                                    case 2: {
                                        thisField.item = createTextField(null, errAlt, thisField.index,
                                                thisField.type == 2 ? 65536 : 0);
                                        Command clearCommand = new Command("Clear", 8, 1);
                                        thisField.item.addCommand(clearCommand);
                                        entry.actions.addElement(
                                                new CommandBinding(clearCommand, thisField.item, (byte) 17, null, (String) null, null));
                                        thisField.item.setItemCommandListener(this);
                                        entry.form.append(thisField.item);
                                        break;
                                    }
                                    case 3: {
                                        if (thisField.data == null) {
                                            newItem = new StringItem(null, thisField.text, 2);
                                            ((StringItem) newItem).setFont(bodyFont);
                                        } else {
                                            try {
                                                newItem = new ImageItem(null,
                                                        Image.createImage(thisField.data, 0,
                                                                thisField.data.length),
                                                        0, "Submit");
                                            } catch (Exception e) {
                                                newItem = null;
                                            }
                                        }
                                        command = new Command("Submit", 8, 1);
                                        entry.actions.addElement(new CommandBinding(command, newItem, (byte) 4, null,
                                                new StringBuffer().append("").append(thisForm.id).toString(), linefeed));
                                        linefeed = null;
                                        break;
                                    }
                                    case 5:
                                    case 7: {
                                        thisField.item = new StringItem(null, "View list", 2);
                                        newItem = thisField.item;
                                        ((StringItem) newItem).setFont(bodyFont);
                                        command = new Command("Select", 8, 1);
                                        entry.actions.addElement(new CommandBinding(command, newItem,
                                                thisField.type == 5 ? (byte) 14 : (byte) 16, thisField, linefeed));
                                        linefeed = null;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 12: // Form end
                            if (vector.size() > 0) {
                                Section thisForm = (Section) vector.lastElement();
                                vector.removeElement(thisForm);
                                entry.formData.addElement(thisForm);
                            }
                            break;
                        case 13: { // Phone call
                            String theText = this.readString();
                            String url = this.readString();
                            newItem = new StringItem(null, theText, 1);
                            ((StringItem) newItem).setFont(bodyFont);
                            command = new Command("Phone", 8, 1);
                            entry.actions.addElement(new CommandBinding(command, newItem, (byte) 6, url, url, linefeed));
                            linefeed = null;
                            break;
                        }
                        case 14: // Media
                            this.editTitle = this.readString();
                            entry.form.setTitle(this.editTitle);
                            this.composeForm2 = new MediaPlayerForm(display, this.editTitle, entry.form, true,
                                    cacheStore, null);
                            this.composeForm2.setCommandListener(this);
                            display.setCurrent(this.composeForm2);
                            if (!this.composeForm2.startPlayback()) {
                                this.composeForm2.shutdown(false);
                                break;
                            }
                            if (attachmentLoader != null) {
                                this.composeForm2.addCommand(saveCommand);
                            }
                            break;
                        case 15: // Parameter for the next item
                            if (linefeed == null) {
                                linefeed = new Vector<>();
                            }
                            linefeed.addElement(this.readString());
                            break;
                        case 16: { // Selection list
                            int items;
                            if ((items = this.readInt()) > 0) {
                                boolean isMultiple = this.readBoolean();
                                String listTitle = "View list";
                                String errAlt = this.readString();
                                List newList = new List(listTitle, isMultiple ? 2 : 1);
                                String[] list = new String[items];
                                String[] images = new String[items];
                                for (int i = 0; i < items; ++i) {
                                    list[i] = errAlt;
                                    int j = newList.append(this.readString(), null);
                                    if ((Pico.settings.deviceFlags & 1) == 0) {
                                        newList.setFont(j, bodyFont);
                                    }
                                    images[i] = this.readString();
                                    if (this.readBoolean()) {
                                        newList.setSelectedIndex(j, true);
                                    }
                                }
                                MenuEntry field = new MenuEntry((byte) 6, newList, list, images, okAltCommand, this);
                                if (vector.size() > 0) {
                                    Section form = (Section) vector.lastElement();
                                    form.children.addElement(field);
                                }
                                newItem = new StringItem(null, listTitle, 2);
                                ((StringItem) newItem).setFont(bodyFont);
                                field.item = newItem;
                                command = new Command("Select", 8, 1);
                                entry.actions.addElement(new CommandBinding(command, newItem, (byte) 15, field, linefeed));
                                linefeed = null;
                            }
                            break;
                        }
                        case 17: // Page anchor
                            nextWait = this.readString();
                            break;
                        case 18: { // Link list
                            int items;
                            if ((items = this.readInt()) > 0) {
                                String m = fillPlaceholder("(%1) links", new StringBuffer().append("").append(items).toString());
                                List newListInit = new List(m, 3);
                                newListInit.addCommand(backCommand);
                                newListInit.addCommand(gotoCommand);
                                newListInit.setCommandListener(this);
                                String[] list = new String[items];
                                boolean[] images = new boolean[items];
                                for (int i = 0; i < items; ++i) {
                                    images[i] = this.readBoolean();
                                    String linkText;
                                    if ((linkText = this.readString()) == null || linkText.length() == 0) {
                                        linkText = "link";
                                    }
                                    list[i] = this.readString();
                                    this.readByte();
                                    newListInit.append(linkText, null);
                                }
                                newItem = new StringItem(null, m, 2);
                                ((StringItem) newItem).setFont(bodyFont);
                                command = new Command("Select", 8, 1);
                                entry.actions.addElement(new CommandBinding(command, newItem, (byte) 18,
                                        new ChoiceState(newListInit, list, images), linefeed));
                                linefeed = null;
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
                        if (flagB) {
                            flagB = false;
                            newItem.setLayout(16640);
                        }
                        entry.form.append(newItem);
                    }
                    if (centre) {
                        Spacer spc = new Spacer(1, 8);
                        spc.setLayout(16896);
                        entry.form.append(spc);
                    }
                    Item anchorItem;
                    if (nextWait != null && (anchorItem = findAnchor(entry, nextWait)) != null) {
                        nextWait = null;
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
            this.autoSave = false;
        }
        Displayable current;
        if (entry.type == 5 && Pico.settings.topBottomControls && (current = display.getCurrent()) != entry.form) {
            boolean showPage = true;
            if (entry.actions != null) {
                int size = entry.actions.size();
                for (int i = 0; i < size; ++i) {
                    CommandBinding ia;
                    if ((ia = (CommandBinding) entry.actions.elementAt(i)).kind == 18 && ((ChoiceState) ia.target).bookmarks == current) {
                        showPage = false;
                        break;
                    }
                    MenuEntry field;
                    if ((ia.kind == 14 || ia.kind == 15 || ia.kind == 16)
                            && (field = (MenuEntry) ia.target) != null && field.list == current) {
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
            int rc = 0;
            int size = entry.actions.size();
            for (; rc < size && !(((CommandBinding) entry.actions.elementAt(rc)).item instanceof StringItem); ++rc) {
            }
            if (rc < size) {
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
        if (cnt != 0) {
            this.reloadAccounts();
        }
        if ((type == 5 || type == 10) && (emailService != null || codecStore != null)
                && this.currentUrl != null && this.currentUrl.length() != 0) {
            entry.form.addCommand(smsUrlCommand);
        }
        if (br != null) {
            // Append the page to the visited-pages store
            RecordStore store = null;
            Date date = new Date();
            try {
                store = RecordStore.openRecordStore("Picoh", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos;
                (dos = new DataOutputStream(baos)).writeLong(date.getTime());
                if (br.title == null) {
                    br.title = "";
                }
                dos.writeUTF(br.title);
                if (br.url == null) {
                    br.url = "";
                }
                dos.writeUTF(br.url);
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
}
