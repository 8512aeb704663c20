package com.weldatec.pico;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import com.weldatec.relay.ProxyRelay;

public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator {

private Displayable currentScreen;
public static long startTime = 0;
public static long endTime = 0;
private int accountOptionIndex;
private int cookieCount;
private int fieldIndex;
private int headerIndex;
private int feedIndex;
private int maxItems;
private int imageIndex;
private int linkIndex;
private int fieldIndex2;
private int optionIndex;
static Display display;
private List mainMenuScreen;
private List attachmentList;
private List accountsScreen;
private List accountList;
private Form cookieDetailForm;
private List accountSelectionList;
private Form authDetailForm;
private Form detailsForm;
private List mainList;
private List accountList2;
private List browseList2;
private boolean busy2;
private List filteredContactsForm = null;
private Vector rssUrls = null;
public static int requestCount = 0;
public static TextBox searchBox = null;
private List contactListOne;
private List contactListTwo;
private Form contactListThree;
final static Command shareCommand = new Command("Share", Command.SCREEN, 100);
private Hashtable faviconUrls;
private Image faviconImage;
private Image defaultItemImage;
private Image iconRssRead;
private Image iconRssUnread;
private Image iconMail;
protected static Form currentForm = null;
private static Command cmdDetails;
final static Command okCommand2;
final static Command backCommand;
private static Command selectCommand;
final static Command backCommand2;
final static Command openCommand;
final static Command refreshCommand2;
final static Command homeCommand;
final static Command deleteCommand2;
final static Command cancelCommand;
private static Command cmdClearHistory;
public static Settings settings;
public static Font baseFont;
private static Font boldFont;
private int[] messageIndexMap;
public static ProxyRelay connection;
private List feedList;
private Vector headlineUrls;
private List errorForm;
private Vector feeds = new Vector();
private Vector headlineIds;

private void showDetails() {
    detailsForm = createForm("Details");
    detailsForm.setCommandListener(this);
    detailsForm.addCommand(Pico.okCommand2);
    try {
        for (int i = readInt(); i > 0; i--) {
            detailsForm.append(readString() + ": " + readString() + "\n");
        }
    } catch (IOException e) {
    }
    display.setCurrent(detailsForm);
}

private void updateMessageStatus(final byte destinationType) {
    // reads message indexes until the response data runs out
    try {
        do {
            final int index = readInt();
            final PageInfo currentItem = this.currentItem((this.messageIndexMap == null) ? -1 : this.messageIndexMap[index]);
            if (destinationType == 11) {
                currentItem.secure = false;
            } else {
                currentItem.secure = true;
            }
        } while (true);
    } catch (IOException e) {
        if (this.messageIndexMap == null) {
            this.showAlert((byte)(-103), (byte)1, "Status of message has been successfully updated");
            return;
        }
        this.showMessageList(-1, null, 3, null, false);
    }
}

private void drainRecords() {
    try {
        do {
            readInt();
        } while (true);
    } catch (IOException e) {
        Pico.display.setCurrent(this.accountList2);
    }
}

private void showCookieDomains() {
    this.accountsScreen = new List("Cookie domains", 3);
    try {
        String domain;
        do {
            domain = readString();
            if (domain == null || domain.length() == 0) {
                continue;
            }
            this.accountsScreen.append(domain, null);
        } while (true);
    } catch (IOException e) {
        if (this.accountsScreen.size() == 0) {
            this.showAlert((byte)123, (byte)1, "No cookies found");
            return;
        }
        this.accountsScreen.addCommand(Pico.cmdClearHistory);
        this.accountsScreen.addCommand(Pico.openCommand);
        this.accountsScreen.addCommand(Pico.backCommand2);
        this.accountsScreen.setCommandListener(this);
        Pico.display.setCurrent(this.accountsScreen);
    }
}

private void showCookieNames() {
    this.accountList = new List("Cookie names for: " + ((List)this.accountsScreen).getString(((List)this.accountsScreen).getSelectedIndex()), 3);
    try {
        do {
            String name = readString();
            this.accountList.append(name, null);
        } while (true);
    } catch (IOException e) {
        if (this.accountList.size() == 0) {
            this.showAlert((byte)124, (byte)1, "No cookies found");
            return;
        }
        this.accountList.addCommand(Pico.deleteCommand2);
        this.accountList.addCommand(Pico.cmdClearHistory);
        this.accountList.addCommand(Pico.cmdDetails);
        this.accountList.addCommand(Pico.backCommand2);
        this.accountList.setCommandListener(this);
        Pico.display.setCurrent(this.accountList);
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
        this.cookieDetailForm.addCommand(Pico.deleteCommand2);
        this.cookieDetailForm.addCommand(Pico.backCommand2);
        this.cookieDetailForm.setCommandListener(this);
        Pico.display.setCurrent(this.cookieDetailForm);
    }
}

private void showBasicAuthRealms() {
    this.accountSelectionList = new List("Basic Authentication Realms", 3);
    try {
        do {
            this.accountSelectionList.append(this.readString(), null);
        } while (true);
    } catch (IOException e) {
        if (this.accountSelectionList.size() == 0) {
            this.showAlert((byte)(-126), (byte)1, "No basic authentication realms found");
            return;
        }
        this.accountSelectionList.addCommand(Pico.deleteCommand2);
        this.accountSelectionList.addCommand(Pico.cmdClearHistory);
        this.accountSelectionList.addCommand(Pico.cmdDetails);
        this.accountSelectionList.addCommand(Pico.backCommand2);
        this.accountSelectionList.setCommandListener(this);
        Pico.display.setCurrent(this.accountSelectionList);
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
        this.authDetailForm.addCommand(Pico.deleteCommand2);
        this.authDetailForm.addCommand(Pico.backCommand2);
        this.authDetailForm.setCommandListener(this);
        Pico.display.setCurrent(this.authDetailForm);
    }
}

private void showSavedFormUrls() {
    this.contactListOne = new List("Saved Form URLs", 3);
    try {
        do {
            this.contactListOne.append(readString(), null);
        } while (true);
    } catch (final Exception e) {
        this.contactListOne.addCommand(Pico.backCommand2);
        if (this.contactListOne.size() > 0) {
            this.contactListOne.addCommand(Pico.openCommand);
            this.contactListOne.addCommand(Pico.deleteCommand2);
            this.contactListOne.addCommand(Pico.cmdClearHistory);
        }
        this.contactListOne.setCommandListener(this);
        Pico.display.setCurrent(this.contactListOne);
    }
}

private void showSavedFormElements() {
    this.contactListTwo = new List("Saved Form Elements", 3);
    try {
        do {
            this.contactListTwo.append(this.readString(), null);
        } while (true);
    } catch (final Exception e) {
        this.contactListTwo.addCommand(Pico.backCommand2);
        if (this.contactListTwo.size() > 0) {
            this.contactListTwo.addCommand(Pico.cmdDetails);
            this.contactListTwo.addCommand(Pico.deleteCommand2);
            this.contactListTwo.addCommand(Pico.cmdClearHistory);
        }
        this.contactListTwo.setCommandListener(this);
        Pico.display.setCurrent(this.contactListTwo);
    }
}

private void showElementDetail(final String value, int constraints, final Command command, final Command command2) {
    int size = value.length();
    // leave room for editing unless the field is uneditable
    if ((constraints & 0x20000) == 0x0) {
        size += 32;
    }
    if (this.contactListThree.size() > 0) {
        this.contactListThree.delete(0);
    }
    this.contactListThree.append(this.createTextField(((List)this.contactListTwo).getString(((List)this.contactListTwo).getSelectedIndex()) + ": ", value, size, constraints));
    if (command != null && this.contactListThree.size() > 0) {
        this.contactListThree.addCommand(command);
    }
    if (command2 != null) {
        this.contactListThree.removeCommand(command2);
    }
    this.contactListThree.addCommand(Pico.backCommand2);
    this.contactListThree.addCommand(Pico.deleteCommand2);
    this.contactListThree.setCommandListener(this);
    Pico.display.setCurrent(this.contactListThree);
}

private void loadHeadlines(final byte responseType) {
    String title;
    if (((List)this.browseList2).getSelectedIndex() == this.accountOptionIndex) {
        title = "Latest Articles";
    } else {
        title = ((List)this.feedList).getString(((List)this.feedList).getSelectedIndex());
    }
    final boolean created = this.errorForm == null;
    boolean readAny = false;
    if (created) {
        this.errorForm = new List(title, 3);
        this.headlineUrls = new Vector();
        if (responseType == 33) {
            this.headlineIds = new Vector();
        }
    } else {
        this.errorForm.setTicker(null);
        this.errorForm.setTitle(title);
        final int size;
        if ((size = ((List)this.errorForm).size()) > 0 && "Load More...".equals(((List)this.errorForm).getString(size - 1))) {
            ((List)this.errorForm).delete(size - 1);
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
                } else if (this.faviconUrls != null && this.faviconUrls.containsKey(url)) {
                    icon = this.faviconImage;
                } else {
                    icon = this.defaultItemImage;
                }
                final int index = this.errorForm.append(headline, icon);
                if ((Pico.settings.deviceFlags & 0x1) == 0x0) {
                    if (icon == this.defaultItemImage) {
                        ((List)this.errorForm).setFont(index, Pico.boldFont);
                    } else {
                        ((List)this.errorForm).setFont(index, Pico.baseFont);
                    }
                }
                if (responseType == 33) {
                    this.headlineIds.addElement(headlineId);
                }
                this.headlineUrls.addElement(url);
                if (!readAny) {
                    ((List)this.errorForm).setSelectedIndex(index, true);
                }
            }
            readAny = true;
        } while (true);
    } catch (Exception e) {
        if (((List)this.errorForm).size() > 0) {
            if ((created || readAny) && Pico.settings.headlinesPerListing != 0) {
                this.errorForm.append("Load More...", this.iconMail);
            }
            if (created) {
                this.errorForm.addCommand(Pico.backCommand2);
                this.errorForm.addCommand(Pico.openCommand);
                this.errorForm.addCommand(Pico.shareCommand);
                this.errorForm.setCommandListener(this);
                Pico.display.setCurrent(this.errorForm);
                return;
            }
            if (readAny) {
                Pico.display.setCurrent(this.errorForm);
                return;
            }
            this.showAlert((byte)(-77), (byte)1, "No more headlines were found");
        } else {
            this.showAlert((byte)(-78), (byte)1, "No headlines were found");
        }
    }
}

private void showSearchResults(final String title) {
    this.filteredContactsForm = new List(title, 3);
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
            this.filteredContactsForm.append(name, image);
            this.rssUrls.addElement(url);
        } while (true);
    } catch (IOException e) {
        if (this.filteredContactsForm.size() > 0 && this.filteredContactsForm.size() == this.rssUrls.size()) {
            this.filteredContactsForm.addCommand(Pico.backCommand2);
            this.filteredContactsForm.addCommand(Pico.selectCommand);
            this.filteredContactsForm.setCommandListener(this);
            Pico.display.setCurrent(this.filteredContactsForm);
            return;
        }
        this.showAlert((byte)(-70), (byte)1, "Your search found no results. Try entering different search terms and trying again.");
    }
}

private void saveToRecordStore() {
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
            this.saveSettings2();
        } catch (Exception e) {} finally {
            closeQuietly(null, store);
        }
    }
    this.openPicolPage();
}

private void loadThumbnails() {
    Pico.display.setCurrent(this.currentForm);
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
                this.saveBookmark(iconEntry);
                if (iconEntry.icon != null) {
                    this.currentForm.append(iconEntry.icon);
                }
            }
            ++i;
        }
    } catch (Exception e) {
    }
    if (i == size) {
        Pico.settings.iconsLoaded = true;
        this.saveSettings2();
    }
    Pico.display.setCurrent(this.mainList);
    this.currentForm = null;
}
}
