package com.weldatec.pico;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.storage.CookieStore;
import com.weldatec.transport.HttpTransport;
import com.weldatec.relay.ProxyRelay;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// MIDlet lifecycle, UI navigation (CommandListener), listener callbacks (PicoListener, ItemStateListener)
// and record ordering (RecordComparator).
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

	private Vector pendingItems;
	private Displayable bookmarkReturnDisplayable;
	private Vector browseMenu;                      // Bookmark picker levels, last one is the current
	private Form editForm;
	private Form detailsForm;
	private Displayable previousScreen;
	private Displayable nextScreen;
	private Bookmark currentBookmark;
	public static long startTime = 0L;
	public static long endTime = 0L;
	private int emailMenuIndex, accountsIndex, browseIndex, toolsMenuIndex, settingsMenuIndex, composeMenuIndex;
	private int accountsItem, addAccountIndex, idxAccounts, idxSearch, draftsIndex2, idxSavedMsgs;
	private int bookmarksItem, cacheItem, historyItem, bookmarkIndex;
	private int accountOptionIndex, alternateAccountIndex, feedAddItem;
	private int contactCount;
	private byte pendingAction;
	static Display display;
	private List attachmentList;
	private MediaPlayerForm mediaCapture;                  // Camera capture screen
	private String captureUrl;
	private Form mainForm;
	private Vector history;
	private List mainList;
	private List accountList2;                 // Email menu
	private List browseList;                   // Web menu
	private List browseList2;                  // Feeds menu
	private List accountList3 = null;
	private List accountChooserList;
	private List primaryContactList;           // Contacts list for selecting recipients
	private Vector accounts2 = new Vector();
	private Vector contacts = new Vector();
	private List composeList;
	private Form limitForm = null;
	private Form autoForm = null;
	private static boolean multipleSelected;
	private Form phoneForm;                       // Display form for entering phone number
	private Displayable confirmScreen;
	private Form messageForm;
	private String attachmentType;
	private Form deliveryForm;                     // Message delivery settings
	public static TextBox searchBox = null;
	public static boolean debugMode;
	public static boolean isOnline;
	public static byte[] buffer;
	private Vector deletedAccounts = new Vector();
	private Vector deletedFolders = new Vector();
	private Form findForm;
	private String lastSearchText = null;                        // Last entered search text
	private Form linkSetsForm;
	private Command pendingCommand = null;
	private Form nameEntryForm;                     // Form used for entering name
	private Displayable nameReturnScreen;
	private Displayable nameCancelScreen;
	static final Command shareCommand = new Command("Share", Command.SCREEN, 100);
	protected static Form currentForm = null;
	private static Command cmdDeliveryOptions;
	private static Command cmdReset;
	private static Command contactsCommand;
	private static Command cmdAttach;
	private static Command cmdCancelAttach;
	private static Command cmdRemoveAttach;
	private static Command cmdSendMessage;
	private static Command cmdReplaceAttach;
	static final Command okCommand;
	static final Command okCommand2;
	private static Command nextCommand;
	static final Command backCommand;
	private static Command cmdOk;
	private static Command selectCommand;
	static final Command backCommand2;
	static final Command openCommand;
	private static Command cmdAddAccount;
	private static Command cmdCall;
	static final Command refreshCommand;
	static final Command cancelCommand;
	static final Command deleteCommand;
	private static Command cmdClearHistory;
	static final Command exitCommand;
	private FetchWorker worker = null;
	private Vector currentItems;             // Current menu items
	private String currentTitle;
	private String activeTitle;
	public static Settings settings;
	public static String appName;
	public static String jarSize;
	public static String platformName;
	public static String deviceName;
	public static String password;
	public static String localeName;
	public static Font baseFont;
	public static AttachmentLoader attachmentPicker;
	public static CookieStore cryptoEngine;
	public static ProxyRelay connection;
	public static HttpTransport emailSender;
	private List feedScreen;
	private boolean[] historyBuckets = new boolean[4];           // Today, last 7 days, last 30 days, older
	private List errorForm;
	private Vector feeds = new Vector();
	private String feedUrl;

  private void handleEmailMenu(Command c) {
     resetSession();
     confirmScreen = null;
     // The list's own SELECT_COMMAND acts like selectCommand unless touchscreen is set.
     if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = ((List)accountList2).getSelectedIndex();
        if (item == idxSavedMsgs) {
           if (deletedFolders.size() == 0) {
              showAlert((byte) -102, (byte) 1, "You have no saved email messages");
           } else {
              showLinkList((String) null);
           }
        } else if (item == accountsItem) {
           if (accounts2.size() == 0) {
              showAlert((byte) 106, (byte) 3,
                    "You must configure an email account first by selecting: 'Accounts'");
           } else if (accounts2.size() > 1) {
              accountChooserList = new List("Select Accounts", List.MULTIPLE);
              accountChooserList.addCommand(backCommand2);
              accountChooserList.addCommand(nextCommand);
              accountChooserList.setCommandListener(this);
              for (int i = 0; i < accounts2.size(); i++) {
                 EmailAccount account = (EmailAccount) accounts2.elementAt(i);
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
              // the same loader sequence: parameters between startLoader and worker.start().
              startLoader((byte) 3, true, false, (byte) 0, false, null);
              sendInt(1);
              loadAccountSettings(0);
              sendInt(-1);
              sendStatus("");
              worker.start();
           }
        } else if (item == addAccountIndex) {
           prepareMessage(null, 0, -1, null, null, null, null, null, null, null, -1, false, false, true, null, null);
           showCompose();
        } else if (item == idxAccounts) {
           // accountList3 is cleared so showItemList builds the list for accounts. With no accounts
           // the user goes straight to adding one.
           accountList3 = null;
           currentItems = accounts2;
           currentTitle = "Accounts";
           activeTitle = "Picoa";
           showItemList();
           if (accounts2.size() == 0) {
              commandAction(cmdAddAccount, accountList3);
           } else {
              display.setCurrent(accountList3);
           }
        } else if (item == idxSearch) {
           if (accounts2.size() == 0) {
              showAlert((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
           } else {
              accountChooserList = null;
              mainForm = createForm("Search");
              mainForm.append(createTextField("Find messages containing words: ", null, 256, 0));
              ChoiceGroup choice = new ChoiceGroup("Search within items: ",
                    ChoiceGroup.MULTIPLE,
                    new String[]{
                       "From",
                       "To",
                       "Cc",
                       "Subject",
                       "Msg body"},
                    null);
              mainForm.append(choice);
              mainForm.addCommand(backCommand2);
              mainForm.addCommand(nextCommand);
              mainForm.setCommandListener(this);
              display.setCurrent(mainForm);
           }
        } else if (item == draftsIndex2) {
           showDrafts();
        }
     } else if (c == backCommand2) {
        display.setCurrent(mainList);
     }
  }
  private void handleFeedMenu(Command c) {
     resetSession();
     confirmScreen = null;
     if (c == backCommand2) {
        display.setCurrent(mainList);
     } else if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = ((List)browseList2).getSelectedIndex();
        if (item == accountOptionIndex) {
           int num = countValidFeeds();
           if (num == 0) {
              showAlert((byte) -64, (byte) 3,
                    "You currently have no feeds. Select 'Add feed' to set up a new RSS feed");
           } else {
              errorForm = null;
              feedUrl = null;
              startLoader((byte) 33, true, false, (byte) 0,
                    false, null);
              // Loader parameters are written after startLoader and before worker.start(), and in
              // a fixed order. Keep both the timing and the order.
              sendInt(0);
              sendInt(settings.headlinesPerListing);
              sendInt(num);
              int size = feeds.size();
              // The feed count goes out before the URLs. This loop sends only entries that are
              // non-null, enabled and have a non-empty URL. If this filter changes without
              // countValidFeeds changing too, the count and the URLs sent will disagree.
              for (int i = 0; i < size; i++) {
                 IconEntry e = (IconEntry) feeds.elementAt(i);
                 if (e == null) {
                    continue;
                 }
                 if (!e.enabled) {
                    continue;
                 }
                 if ((e.url == null) || (e.url.length() == 0)) {
                    continue;
                 }
                 sendStatus(e.url);
              }
              setLoaderFlag(settings.showPreviewThumbnail);
              worker.start();
           }
        } else if (item == alternateAccountIndex) {
           showFeedList(true);
        } else if (item == feedAddItem) {
           // Allow new feeds to be added
           showAddFeed();
        }
     }
  }
  private void handleBrowseMenu(Command c) {
     resetSession();
     confirmScreen = null;
     if ((c == selectCommand)
           || ((c == List.SELECT_COMMAND)
           && (!settings.touchscreen))) {
        int item = ((List)browseList).getSelectedIndex();
        if (item == bookmarkIndex) {
           // Show saved web pages
           if (deletedAccounts.size() == 0) {
              showAlert((byte) -101, (byte) 1, "You have no saved web pages");
           } else {
              showLinkList((String) null);
           }
        } else if ((item == bookmarksItem)) // Show bookmarks
        {
           openPicker(3, false, "Bookmarks", false);
        } else if (item == cacheItem) {
           showUrlForm();
        } else if (item == historyItem) {
           // Show history
           feedScreen = new List("History", List.IMPLICIT);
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
                 int sz = (int) ((date.getTime() - visited.getTime()) / (1000L * 60L * 60L * 24L));
                 // The buckets are cumulative. A visit today also marks the 7-day and 30-day
                 // buckets, and a visit within 7 days also marks the 30-day one. Once a bucket is
                 // set, later records of that age fall through to the next test.
                 if ((historyBuckets[0] == false) && (sz == 0)) {
                    historyBuckets[0] = true;
                    historyBuckets[1] = true;
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[1] == false) && (sz <= 7)) {
                    historyBuckets[1] = true;
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[2] == false) && (sz <= 30)) {
                    historyBuckets[2] = true;
                 } else if ((historyBuckets[3] == false) && (sz > 30)) {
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
              feedScreen.append("Today", null);
           }
           if (historyBuckets[1]) {
              feedScreen.append("Last 7 days", null);
           }
           if (historyBuckets[2]) {
              feedScreen.append("Last 30 days", null);
           }
           if (historyBuckets[3]) {
              feedScreen.append("Older than 30 days", null);
           }
           if (feedScreen.size() == 0) {
              showAlert((byte) -86, (byte) 1, "No history was found. History is logged for each URL you browse.");
           } else {
              feedScreen.addCommand(openCommand);
              feedScreen.addCommand(cmdClearHistory);
              feedScreen.addCommand(backCommand);
              feedScreen.setCommandListener(this);
              display.setCurrent(feedScreen);
           }
        }
     } else if (c == backCommand2) {
        display.setCurrent(mainList);
     }
  }
  private void handlePhoneForm(Command c) {
     if (c == backCommand) {
        display.setCurrent(confirmScreen);
     } else if (c == contactsCommand) {
        openToList();
     } else if (c == cmdCall) {
        TextField f = (TextField) phoneForm.get(0);
        String str = f.getString();
        if ((str == null) || (str.length() == 0)) {
           showAlert((byte) -111, (byte) 3, "Missing phone number");
           return;
        }
        placePhoneCall(str);
     }
  }
  private void recordRecipientUse(ParsedAddress recipientAddress) {
     ParsedAddress contact;
     // Only an existing contact has its use count and timestamp updated. A new address is not
     // added here. currentItems and activeTitle are switched to the contacts and stay that
     // way after this call.
     if ((contact = findDuplicate(recipientAddress, contacts)) != null) {
        contact.kind++;
        contact.timestamp = new Date().getTime();
        currentItems = contacts;
        activeTitle = "Picoc";
        saveItem(contact);
     }
  }
  private void startMediaCapture() {
     if (settings.captureAsImage) {
        captureUrl = "capture://image";
     } else {
        captureUrl = "capture://video";
     }
     mediaCapture = new MediaPlayerForm(display, captureUrl, messageForm, false, cryptoEngine, isOnline ? null : cmdRemoveAttach);
     mediaCapture.setCommandListener(this);
     display.setCurrent(mediaCapture);
     String results = null;
     // The capture screen is made current before start(). If start() returns a message, that error
     // is shown as an alert instead.
     if ((results = mediaCapture.startCamera()) != null) {
        showAlert((byte) -106, (byte) 3, results);
     } else {
        display.setCurrent(mediaCapture);
     }
  }
  private void handleComposeCommand(Command c) {
     if (c == backCommand2) {
        display.setCurrent(primaryContactList);
     } else if (c == cmdSendMessage) {
        int len = primaryContactList.size();
        Vector recipients = new Vector();
        boolean[] selected = new boolean[len];
        int i = primaryContactList.getSelectedFlags(selected);
        if (i > 0) {
           for (i = 0; i < len; i++) {
              if (selected[i]) {
                 boolean recipientFound = false;
                 ParsedAddress recipientAddress = new ParsedAddress(primaryContactList.getString(i));
                 // A phone number takes precedence over an email address. An email address is used
                 // only when emailSender exists. Use is recorded only for recipients actually
                 // added.
                 if ((recipientAddress.extra != null) && (recipientAddress.extra.length() != 0)) {
                    recipients.addElement(new String(recipientAddress.extra));
                    recipientFound = true;
                 } else if ((recipientAddress.url != null) && (recipientAddress.url.length() != 0)) {
                    if (emailSender != null) {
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
           String subject = null;
           if (searchBox != null) {
              subject = searchBox.getString();
           } else {
              subject = ((TextField) messageForm.get(0)).getString();
           }
           // An empty body blocks sending only in the text-box (SMS) mode. The form path sends
           // even with an empty subject.
           if ((subject == null) || (subject.length() == 0)) {
              if (searchBox != null) {
                 showAlert((byte) -99, (byte) 3,
                       "This text message is empty");
                 return;
              }
           }
           boolean getNotification = settings.notifyOnRead;
           boolean anon = settings.sendAnonymously;
           int importance = 1;
           if (deliveryForm != null) {
              ChoiceGroup f = (ChoiceGroup) deliveryForm.get(0);
              getNotification = f.isSelected(0);
              anon = f.isSelected(1);
              if (emailSender != null) {
                 f = (ChoiceGroup) deliveryForm.get(1);
                 importance = f.getSelectedIndex();
                 // Importance is the position in "High", "Normal", "Low", so 1 means Normal. With
                 // no choice selected (-1) it falls back to Normal. The priority field exists only
                 // when emailSender is set, which is why get(1) is guarded.
                 if (importance == -1) {
                    importance = 1;
                 }
              }
           }
           showProgress("Sending message...");
           Displayable return_url;
           if (searchBox != null) {
              return_url = searchBox;
           } else {
              return_url = messageForm;
           }
           Displayable return_menu;
           // Picks the screen to return to after sending: the messaging menu, the current page,
           // the feed items, the open bookmark level, the confirm screen, and finally the main
           // menu, in that order.
           if (mainList.getSelectedIndex() == composeMenuIndex) {
              return_menu = mainList;
           } else {
              PageState pg;
              if ((pg = topPage()) == null) {
                 if (mainList.getSelectedIndex() == browseIndex
                       && (browseList2.getSelectedIndex() == accountOptionIndex || browseList2.getSelectedIndex() == alternateAccountIndex)
                       && errorForm != null) {
                    return_menu = errorForm;
                 } else if (mainList.getSelectedIndex() == accountsIndex
                       && browseList.getSelectedIndex() == bookmarksItem
                       && browseMenu != null && browseMenu.size() > 0
                       && ((BookmarkStore) browseMenu.lastElement()).list != null) {
                    return_menu = ((BookmarkStore) browseMenu.lastElement()).list;
                 } else if (confirmScreen != null) {
                    return_menu = confirmScreen;
                 } else {
                    return_menu = mainList;
                 }
              } else {
                 return_menu = pg.form;
              }
           }
           boolean replyToSender = hasUnnamedEntry(recipients);
           if (emailSender != null) {
              String extension = null;
              if (buffer != null) {
                 if (attachmentType == null) {
                    if (password == null) {
                       extension = mediaCapture.getImageType();
                    } else {
                       // Derives the file extension from password (the snapshot encodings). "type=image/png charset" is cut
                       // at the space to "type=image/png", then after '=' to "image/png", and
                       // finally gives "png". A bare "image/" gives "jpg".
                       int n = password.indexOf(' ');
                       if (n == -1) {
                          extension = new String(password).trim();
                       } else {
                          extension = new String(password.substring(0, n)).trim();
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
                    extension = getFileExtension(attachmentType);
                 }
              }
              // The plain send is used only when there are no attachments and no image, no unnamed
              // recipient, Normal priority, no read notification and no anonymous sending. Any one
              // of these needs the send with attachments.
              if (((attachmentList != null) && (attachmentList.size() > 0)) || (buffer != null) || (replyToSender) || (importance != 1) || (getNotification) || (anon)) {
                 emailSender.send(display,
                       attachmentPicker,
                       recipients,
                       replyToSender,
                       subject,
                       importance,
                       getNotification,
                       anon,
                       settings.smsCharset,
                       attachmentList,
                       buffer,
                       extension,
                       return_menu,
                       return_url);
              } else {
                 emailSender.send(display, recipients, subject, settings.smsCharset, confirmScreen, return_url);
              }
           } else if (connection != null) {
              connection.send(display, recipients, subject, confirmScreen, return_url);
           }
        }
     } else if (c == cmdAttach) {
        attachmentPicker.show(this, display, attachmentList, false, messageForm, debugMode ? null : cmdCancelAttach, settings.touchscreen, settings.confirmDelete);
     } else if (c == cmdReplaceAttach) {
        // With no image yet there is nothing to replace, so capture starts without asking.
        if (buffer == null) {
           startMediaCapture();
           return;
        }
        confirm((byte) 11, "This will replace the current image, proceed?");
     } else if (c == cmdCancelAttach) {
        if (attachmentList != null) {
           backupAttachments();
           display.setCurrent(attachmentList);
        }
        return;
     } else if (c == cmdRemoveAttach) {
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
           if (emailSender != null) {
              String[] strs = {"High", "Normal", "Low"};
              ChoiceGroup priorityChoice = new ChoiceGroup("Message priority", ChoiceGroup.EXCLUSIVE, strs, null);
              priorityChoice.setSelectedIndex(1, true);
              deliveryForm.append(priorityChoice);
           }
           deliveryForm.addCommand(okCommand2);
           deliveryForm.setCommandListener(this);
        }
        display.setCurrent(deliveryForm);
     }
  }
  private void handleLimitForm(Command c) {
     if (c == cmdOk) {
        int limit;
        try {
           // A non-numeric or non-positive limit falls back to 140. For example "0" or "abc" both
           // give 140.
           limit = Integer.parseInt(
                 ((TextField) limitForm.get(0)).getString());
        } catch (NumberFormatException e) {
           limit = 140;
        }
        if (limit <= 0) {
           limit = 140;
        }
        settings.smsLength = limit;
        if (emailSender != null) {
           // Form fields 1 to 3 exist only when emailSender is set, so they are read only then. In
           // field 2, index 1 selects still images.
           TextField f = (TextField) limitForm.get(1);
           settings.smsCharset = f.getString();
           ChoiceGroup cf = (ChoiceGroup) limitForm.get(2);
           settings.captureAsImage = cf.getSelectedIndex() == 1;
           cf = (ChoiceGroup) limitForm.get(3);
           settings.notifyOnRead = cf.isSelected(0);
           settings.sendAnonymously = cf.isSelected(1);
        }
        saveSettings2();
     }
     limitForm = null;
     display.setCurrent(composeList);
  }
  private static boolean containsText(String text, String searchText) {
     boolean matches = false;
     if (text != null) {
        if (settings.exactMatch == false) {
           text = text.toLowerCase();
        }
        int n = text.indexOf(searchText);
        if (n != -1) {
           matches = true;
        }
     }
     return matches;
  }
  private void handleFindCommand(Command c) {
     PageState pg = (PageState) history.lastElement();
     int index = -1, first, start;
     if (c == backCommand) {
        display.setCurrent(pg.form);
        return;
     }
     if (c == cmdReset) {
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
     // The labelled loop lets a match inside a ChoiceField leave both loops at once. The stop test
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
  private void handleNameForm(Command c) {
     if (c == backCommand) {
        nameEntryForm = null;
        display.setCurrent(nameCancelScreen);
     } else if ((c == cmdOk) || (c == okCommand2)) {
        // The name is always updated in memory. It is saved when cmdOk was used, or when
        // okCommand2 was used and no name was stored yet.
        boolean autoSave = ((c == cmdOk) || (settings.twitterUser == null) || (settings.twitterUser.length() == 0));
        TextField f = (TextField) nameEntryForm.get(0);
        settings.twitterUser = f.getString();
        if (autoSave) {
           saveSettings2();
        }
        display.setCurrent(nameReturnScreen);
     }
  }
  private void handleAutoForm(Command c) {
     if (c == cmdOk) {
        ChoiceGroup choice = (ChoiceGroup) autoForm.get(0);
        settings.saveMessages = choice.isSelected(0);
        choice = (ChoiceGroup) autoForm.get(1);
        settings.savePages = choice.isSelected(0);
        if (settings.savePages) {
           int syncInterval;
           try {
              // Sync interval is parsed only when auto-sync is on; otherwise the stored interval
              // is kept. Non-numeric input or a negative value becomes 1, while 0 is kept.
              syncInterval = Integer.parseInt(
                    ((TextField) autoForm.get(2)).getString());
           } catch (NumberFormatException e) {
              syncInterval = 1;
           }
           if (syncInterval < 0) {
              syncInterval = 1;
           }
           settings.maxSavedPages = syncInterval;
        }
        saveSettings2();
     }
     autoForm = null;
     display.setCurrent(composeList);
  }
  private void handleLinkSetsForm(Command c) {
     if (c == cmdOk) {
        ChoiceGroup choice = (ChoiceGroup) linkSetsForm.get(0);
        settings.groupingLinks = choice.isSelected(0);
        if (settings.groupingLinks) {
           int depth;
           try {
              // Non-numeric depth defaults to 4, and anything below 2 is raised to 2, so "1" gives
              // 2.
              depth = Integer.parseInt(
                    ((TextField) linkSetsForm.get(1)).getString());
           } catch (NumberFormatException e) {
              depth = 4;
           }
           if (depth < 2) {
              depth = 2;
           }
           settings.minLinksInSet = depth;
        }
        saveSettings2();
     }
     linkSetsForm = null;
     display.setCurrent(composeList);
  }
}
