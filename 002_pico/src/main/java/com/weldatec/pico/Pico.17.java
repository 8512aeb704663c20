package com.weldatec.pico;

import com.weldatec.files.AttachmentLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * This is the application's MIDlet. It listens to screen, item and item state events itself and
 * doubles as the comparator for sorting stored records.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    private Vector pendingRequests;
    private Displayable previousScreen;
    private Displayable nextScreen;
    public static long startTime = 0L;
    public static long endTime = 0L;
    private int inboxIndex;
    private int contactsMenuIndex;
    private int accountsItem;
    private int outboxIndex;
    private int sentIndex;
    private int draftsIndex;
    static Display display;
    private List accountList;
    private Vector history;
    private List mainList;
    private List accountList2;
    private boolean busy;
    private String homeUrl;
    private int selectedAccount;
    private int selectedFolder;
    private int selectedMessage;
    private List recipientList;
    private List contactList;
    private List groupList;
    private List folderList;
    private TextBox bodyBox;
    private Form composeForm;
    private String subject;
    private byte[] attachment;
    private Vector email = new Vector();
    private Vector addressBook = new Vector();
    private Form feedForm = null;
    private Form autoForm = null;
    public static int requestCount = 0;
    public static TextBox inputBox = null;
    public static boolean suspended;
    public static boolean started;
    private byte pendingAction2;
    private ChoiceGroup linkGroupChoice;
    private CommandBinding currentImageLink;
    private List imageMenuScreen;
    private int imageOp1;
    private int imageOp2;
    private int imageOp3;
    private int imageOp4;
    static final Command shareCommand = new Command("Share", 1, 100);
    protected static Form currentForm = null;
    static final Command okCommand;
    static final Command okCommand2;
    static final Command backCommand;
    private static Command selectCommand;
    static final Command backCommand2;
    static final Command openCommand;
    static final Command refreshCommand2;
    static final Command cmdSave;
    static final Command homeCommand;
    static final Command deleteCommand2;
    static final Command cancelCommand;
    static final Command archiveCommand;
    private static String[] incomingProtocols;
    private static String[] mailProviderNames;
    private FetchWorker worker = null;
    private Object accountSettings;
    private String currentUrl;
    private boolean redirected;
    private byte responseCode;
    private boolean waiting;
    private TextField popUsernameField;
    private TextField popServerField;
    private TextField popPortField;
    private TextField mailServerField;
    private TextField mailPortField;
    private ChoiceGroup accountChoice;
    private ChoiceGroup mailChoice;
    public static Settings settings;
    private Vector fetchStack;
    private Image logo;
    public static String userAgent;
    public static String appVersion;
    public static String deviceModel;
    private static Item onItem;
    private boolean cancelRequested = false;
    private String pendingUrl2;
    public static AttachmentLoader attachmentPicker;

    /**
     * This handles item commands for the page on top of the history. Only the first binding whose
     * command matches is acted on, and a page without bindings ignores the command.
     */
    public void commandAction(Command command, Item item) {
        PageState page = (PageState) this.history.lastElement();
        if (page.actions == null) {
            return;
        }
        for (int i2 = 0; i2 < page.actions.size(); ++i2) {
            CommandBinding binding = (CommandBinding) page.actions.elementAt(i2);
            if (command != binding.command) continue;
            // Actions 18 and 23 only switch screens or restyle the page, so they leave a running
            // worker alone. Every other action stops it before starting new work.
            if (binding.kind != 18 && binding.kind != 23) {
                this.stopWorker();
            }
            PageInfo pageInfo = null;
            boolean pageFlip = page.loadImages;
            byte bufferMode = page.imageQuality;
            // the selected message is only known while the inbox of the mail menu is open
            if (((List) this.mainList).getSelectedIndex() == this.inboxIndex && ((List) this.accountList2).getSelectedIndex() == this.accountsItem && this.fetchStack != null && this.fetchStack.size() > 0 && this.currentList() != null) {
                pageInfo = this.currentItem(-1);
            }
            if (binding.kind == 22) {
                this.currentImageLink = binding;
                // A link with no image operation flags shows no menu at all.
                if (this.currentImageLink.state == 0) break;
                // offer only the operations allowed by the link's flags
                this.imageMenuScreen = new List("Image Ops", 3);
                // An operation that is not offered gets index -1, so no list selection can match
                // it.
                if ((this.currentImageLink.state & 2) != 0) {
                    this.imageOp2 = this.imageMenuScreen.append("Fullsize", null);
                } else {
                    this.imageOp2 = -1;
                }
                if ((this.currentImageLink.state & 1) != 0) {
                    this.imageOp3 = this.imageMenuScreen.append("Zoom", null);
                } else {
                    this.imageOp3 = -1;
                }
                if ((this.currentImageLink.state & 8) != 0) {
                    this.imageOp1 = this.imageMenuScreen.append("Save", null);
                } else {
                    this.imageOp1 = -1;
                }
                if ((this.currentImageLink.state & 4) != 0) {
                    this.imageOp4 = this.imageMenuScreen.append("OCR", null);
                } else {
                    this.imageOp4 = -1;
                }
                ((Displayable) this.imageMenuScreen).addCommand(selectCommand);
                ((Displayable) this.imageMenuScreen).addCommand(backCommand);
                ((Displayable) this.imageMenuScreen).setCommandListener(this);
                this.trackItem(this.currentImageLink.item);
                display.setCurrent((Displayable) this.imageMenuScreen);
                break;
            }
            if (binding.kind == 18) {
                ChoiceState cs = (ChoiceState) binding.target;
                display.setCurrent(cs.bookmarks);
                break;
            }
            if (binding.kind == 1) {
                this.currentUrl = null;
                this.trackItem(item);
                // The request fields are written after startLoader and before worker.start, in
                // this order: id, folder name, position, URL. Actions 8 and 12 write the same
                // sequence.
                this.startLoader((byte) 4, true, pageFlip, bufferMode, settings.saveMessages, null);
                this.loadAccountSettings(pageInfo.id);
                this.sendStatus(pageInfo.charset);
                this.sendInt(pageInfo.width);
                this.sendStatus(binding.label);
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
                        if (this.email.size() == 0) {
                            this.showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                            break;
                        }
                        String mailto = binding.label;
                        String address = stripPrefix(mailto);
                        if (address != null && address.length() != 0) {
                            ParsedAddress[] addresses = new ParsedAddress[1];
                            addresses[0] = new ParsedAddress(-1, "", address, "");
                            int messageIndex = -1;
                            PageInfo pi;
                            // messageIndex stays -1 unless a message list is open with a current
                            // item.
                            if (this.fetchStack != null && this.fetchStack.size() != 0 && (pi = this.currentItem(-1)) != null) {
                                messageIndex = pi.id;
                            }
                            this.prepareMessage(null, 0, messageIndex, addresses, null, null, null, null, null, null, -1, false, false, true, null, null);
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
                    onItem = null;
                    // an anchor on the current page is scrolled to instead of reloaded
                    if (sameBaseUrl(page.url, binding.label)) {
                        onItem = this.findItemByAnchor(page, binding.label);
                    }
                    // With no matching anchor the URL is loaded in full. Otherwise the page
                    // scrolls without a request.
                    if (onItem == null) {
                        this.startLoader((byte) 5, true, pageFlip, bufferMode, settings.savePages, null);
                        this.writeRequestUrl(binding.label);
                        this.worker.start();
                        break;
                    }
                    this.currentUrl = binding.label;
                    this.showItemOrForm(onItem, page.form);
                    break;
                }
                break;
            }
            if (binding.kind == 8) {
                // Without data the content must be fetched first. The URL and action are kept
                // in pendingUrl2 and pendingAction2 while the type-22 request runs.
                if (binding.data == null) {
                    this.pendingUrl2 = (String) binding.target;
                    this.pendingAction2 = 8;
                    this.startLoader((byte) 22, true, false, (byte) 0, false, null);
                    this.loadAccountSettings(pageInfo.id);
                    this.sendStatus(pageInfo.charset);
                    this.sendInt(pageInfo.width);
                    this.sendStatus(binding.label);
                    this.worker.start();
                    break;
                }
                // When data is present, the picker opens directly to save the data.
                attachmentPicker.open(this, binding.data, (String) binding.target, display, null, settings.touchscreen, settings.confirmDelete);
                break;
            }
            if (binding.kind == 13) {
                this.placePhoneCall(this.findDuplicate(new ParsedAddress(binding.label), this.addressBook).extra);
                break;
            }
            if (binding.kind == 12) {
                // When both data and URL are set, the SMS form opens for the matching address book
                // entry.
                if (binding.target != null && binding.label != null) {
                    this.showSmsForm(this.findDuplicate(new ParsedAddress(binding.label), this.addressBook), null, null, null);
                    break;
                }
                if (binding.data == null) {
                    this.pendingUrl2 = (String) binding.target;
                    this.pendingAction2 = 12;
                    this.startLoader((byte) 22, true, false, (byte) 0, false, null);
                    this.loadAccountSettings(pageInfo.id);
                    this.sendStatus(pageInfo.charset);
                    this.sendInt(pageInfo.width);
                    this.sendStatus(binding.label);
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
                if (mi != null && mi.hint != null && mi.hint.length() != 0) {
                    this.startLoader((byte) 5, true, pageFlip, bufferMode, settings.savePages, null);
                    this.writeRequestUrl(mi.hint);
                    this.worker.start();
                    break;
                }
                String postData = this.buildQueryString(section, mi);
                String base = page.url;
                // A non-empty section action replaces the page base URL as the target.
                if (section.name != null && section.name.length() != 0) {
                    base = section.name;
                }
                this.trackItem(item);
                // A POST writes the target and then the body. A missing query is sent as an empty
                // body.
                if (section.expanded) {
                    this.startLoader((byte) 10, true, pageFlip, bufferMode, settings.savePages, null);
                    this.sendStatus(base);
                    if (postData == null) {
                        postData = "";
                    }
                    this.currentUrl = base;
                    this.sendStatus(postData);
                    this.worker.start();
                    break;
                }
                // A GET appends "?" and the query only when the query is non-empty. For example,
                // base "s" with "q=a" becomes "s?q=a".
                StringBuffer url = new StringBuffer(base);
                if (postData != null && postData.length() != 0) {
                    url.append(new StringBuffer("?").append(postData).toString());
                }
                this.startLoader((byte) 5, true, pageFlip, bufferMode, settings.savePages, null);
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
            saveSettings2();
            this.applyFonts();
            int cnt = page.form.size();
            int skipped = 0;
            for (int j = 0; j < cnt; ++j) {
                Item item3 = page.form.get(j);
                if (item3 instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) item3;
                    int count = choice.size();
                    if (count > 0) {
                        Font font = choice.getFont(0);
                        // The setting maps to the MIDP sizes: 0 gives small (8), 1 gives medium
                        // (0), and anything else gives large (16). The face and style of the first
                        // element are kept for every element.
                        Font newFont = Font.getFont(font.getFace(), font.getStyle(), newSize == 0 ? 8 : (newSize == 1 ? 0 : 16));
                        for (int k = 0; k < count; ++k) {
                            choice.setFont(k, newFont);
                        }
                    }
                } else if (item3 instanceof StringItem) {
                    StringItem si = (StringItem) item3;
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
                    int type = style == 3 ? 3 : (style == 1 ? 1 : (style == 2 ? 2 : 0));
                    int size = 0;
                    // The relative size passed to setFontSize comes from the item's current font
                    // size and the old setting. For example, a medium font (0) under old setting 0
                    // gives 2, and a large font (16) under old setting 2 gives 0. Sizes other than
                    // 0, 8 and 16 keep 0.
                    switch (font.getSize()) {
                        case 0: {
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
                        case 8: {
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
                        case 16: {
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
        if (item == this.accountChoice) {
            EmailAccount acct = (EmailAccount) this.accountSettings;
            String server = null;
            int port = 0;
            // The index selects both the protocol label and one of the four incoming server slots.
            int menuIndex = ((ChoiceGroup) item).getSelectedIndex();
            switch (menuIndex) {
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
            this.popUsernameField.setLabel(new StringBuffer().append(incomingProtocols[menuIndex]).append(" Username").toString());
            this.popServerField.setLabel(new StringBuffer().append(incomingProtocols[menuIndex]).append(" Server").toString());
            this.popServerField.setString(server);
            this.popPortField.setLabel(new StringBuffer().append(incomingProtocols[menuIndex]).append(" Port").toString());
            // A port of zero or less leaves the field empty rather than showing "0".
            String portNumString = port > 0 ? new StringBuffer().append(port).toString() : null;
            this.popPortField.setString(portNumString);
            // The feed form choice is refreshed after every change of incoming account type.
            this.updateFeedFormChoice();
        } else if (item == this.mailChoice) {
            EmailAccount acct = (EmailAccount) this.accountSettings;
            String server = null;
            int port = 0;
            // There are only two outgoing server slots.
            int menuIndex = ((ChoiceGroup) item).getSelectedIndex();
            switch (menuIndex) {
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
            this.mailServerField.setLabel(new StringBuffer().append(mailProviderNames[menuIndex]).append(" Server").toString());
            this.mailServerField.setString(server);
            this.mailPortField.setLabel(new StringBuffer().append(mailProviderNames[menuIndex]).append(" Port").toString());
            String portNumString = port > 0 ? new StringBuffer().append(port).toString() : null;
            this.mailPortField.setString(portNumString);
        } else if (this.autoForm != null && this.autoForm.size() > 1 && this.autoForm.get(1) == item) {
            this.updateBrowserSettingsForm();
        } else if (item == this.linkGroupChoice) {
            this.updateLinkSetsForm();
        } else if (this.feedForm != null && this.feedForm.size() > 0 && this.feedForm.get(0) == item) {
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
