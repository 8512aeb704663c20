package com.weldatec.pico;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that handles its own commands, item commands, item-state changes and record ordering.
 * Screens are cached in fields and chosen by comparing the selected indices of mainList,
 * accountList2 and browseList against the stored *Index and *Item positions.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
  private Vector accounts;
  private Vector browseMenu;
  private Displayable previousScreen;
  private Bookmark accountsSettings;
  public static long startTime = 0L;
  public static long endTime = 0L;

  private int inboxIndex;
  private int accountsIndex;
  private int browseIndex;
  private int composeMenuIndex;
  private int accountIndex;
  private int aboutMenuIndex;
  private int contactsIndex;

  private int accountsItem;
  private int addAccountIndex;
  private int idxAccounts;
  private int idxSearch;
  private int draftsIndex2;
  private int idxSavedMsgs;
  private int bookmarksItem;
  private int historyItem;
  private int bookmarkIndex;

  static Display display;

  private Form mainForm;

  private Vector history;

  private List mainList;

  private List accountList2;

  private List browseList;

  private List aboutScreen;

  private List accountChooserList;

  private List composeScreen2;

  private List alphabetList;

  private List selectionResultScreen;

  private boolean requireTo;

  private List fromList;

  private boolean optionsPending;

  private Displayable composeScreen;

  private List previousList;

  private Vector accounts2 = new Vector();

  private Form advancedForm = null;

  private Form editForm = null;

  private Form detailForm = null;

  private Form attachmentForm = null;

  private List composeList;

  private Form lockForm = null;

  public static int requestCount = 0;

  private static boolean confirmed;
  private static boolean multipleSelected;

  private Form messageForm;

  public static TextBox searchBox = null;

  private Vector deletedAccounts = new Vector();
  private Vector deletedFolders = new Vector();

  private List currentList;

  private Form findForm;
  private String lastSearchText = null;
  private Command pendingCommand = null;

  private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);

  private List currentScreen3;

  static final Command shareCommand = new Command("Share", Command.SCREEN, 100);

  private static Command findCommand;
  private static Command findNextCommand;
  private static Command cmdReset;
  private static Command getMailCommand;
  private static Command reloadCommand;
  private static Command saveEmailCommand;
  private static Command saveWebCommand;
  private static Command composeCommand;
  private static Command sendCommand;
  private static Command topCommand;
  private static Command bottomCommand;
  private static Command cmdDetails;
  private static Command deleteCommand;
  private static Command markReadCommand;
  private static Command forwardCommand;
  static final Command okCommand;
  static final Command okCommand2;
  private static Command nextCommand;
  static final Command backCommand;
  private static Command selectCommand;
  private static Command exitCommand;
  static final Command backCommand2;
  static final Command openCommand;
  private static Command cmdAddAccount;
  static final Command cancelCommand;
  static final Command refreshCommand2;
  static final Command cmdSave;
  static final Command deleteCommand2;
  static final Command archiveCommand;
  static final Command homeCommand;
  private static Command moveCommand;
  private static Command copyCommand;
  private static Command pendingOperation;
  private static Command closeCommand;
  private static Command applyCommand;
  private static Command cancelAdvancedCommand;
  private static String[] incomingProtocols;
  private static String[] mailProviderNames;

  private FetchWorker worker = null;
  private Object accountSettings;
  private String currentFolder;

  private TextField popUsernameField;
  private TextField popServerField;
  private TextField popPortField;
  private TextField mailServerField;
  private TextField mailPortField;
  private ChoiceGroup accountChoice;
  private ChoiceGroup mailChoice;
  private ChoiceGroup subscribeChoice;
  private int choiceIndex;
  private int previousChoiceIndex;
  private TextField imapStartFolderField;
  private Command lastCommand;

  public static Settings settings;

  private Vector fetchStack;

  public static String appName;
  public static String appVersion;
  public static String appVendor;

  private int messageIndexMap[];

  private List historyList;

  private List errorForm;

  /**
   * Handles the account settings sub-forms. backCommand drops advancedForm before returning, so it
   * is rebuilt next time. okCommand2 returns and keeps every built form.
   */
  private void handleSettingsCommand2(Command c)
  {
    if (c == backCommand)
    {
      advancedForm = null;
      display.setCurrent(attachmentForm);
    }
    else if (c == okCommand2)
    {
      display.setCurrent(attachmentForm);
    }
    else if (c == cancelAdvancedCommand)
    {
        // The SMTP form is built once and then reused, so edits made on an earlier visit are still
        // there.
        if (detailForm != null)
        {
          display.setCurrent(detailForm);
          return;
        }
        // accountSettings is cast to Account here and to ParsedAddress below, so on the
        // add-account path it must be an instance of both.
        EmailAccount account = (EmailAccount)accountSettings;
        detailForm = createForm("SMTP Settings");
        detailForm.setCommandListener(this);
        detailForm.setItemStateListener(this);
        detailForm.addCommand(okCommand2);
        detailForm.addCommand(backCommand);
        mailChoice = new ChoiceGroup("Outgoing protocol: ", Choice.EXCLUSIVE, mailProviderNames, null);
        detailForm.append(mailChoice);
        // outgoingProtocol indexes both the choice and mailProviderNames, so it must lie within
        // that array.
        mailChoice.setSelectedIndex(account.outgoingProtocol, true);
        mailServerField = createTextField(mailProviderNames[account.outgoingProtocol] + " Server", account.outgoingHost, 128, 0);
        detailForm.append(mailServerField);
        // A port of zero or less is shown as an empty field rather than "0".
        String temp = (account.outgoingPort > 0) ? "" + account.outgoingPort : null;
        mailPortField = createTextField(mailProviderNames[account.outgoingProtocol] + " Port: ", temp, 6, TextField.NUMERIC);
        detailForm.append(mailPortField);
        String tmpUsername;
        if (account.outgoingUser != null && account.outgoingUser.length() != 0)
        {
          tmpUsername = account.outgoingUser;
        }
        else if (lastCommand == cmdAddAccount)
        {
          tmpUsername = ((ParsedAddress)accountSettings).url;
        }
        else
        {
          tmpUsername = null;
        }
        detailForm.append(createTextField("SMTP username: ", tmpUsername, 128, 0));
        String pwd;
        // An empty SMTP password falls back to the incoming-mail password.
        if (account.outgoingPassword != null && account.outgoingPassword.length() != 0)
        {
          pwd = account.outgoingPassword;
        }
        else
        {
          pwd = account.password;
        }
        detailForm.append(createTextField("SMTP password: ", pwd, 128, TextField.PASSWORD));
        display.setCurrent(detailForm);
    }
    else if (c == applyCommand)
    {
      if (editForm != null)
      {
        display.setCurrent(editForm);
        return;
      }
      EmailAccount account = (EmailAccount)accountSettings;
      editForm = createForm("POP/IMAP Settings");
      editForm.setCommandListener(this);
      editForm.setItemStateListener(this);
      editForm.addCommand(okCommand2);
      editForm.addCommand(backCommand);
      accountChoice = new ChoiceGroup("Incoming protocol: ", Choice.EXCLUSIVE, incomingProtocols, null);
      editForm.append(accountChoice);
      accountChoice.setSelectedIndex(account.incomingProtocol, true);
      popUsernameField = createTextField(incomingProtocols[account.incomingProtocol] + " Username", account.incomingUser, 64, 0);
      editForm.append(popUsernameField);
      popServerField = createTextField(incomingProtocols[account.incomingProtocol] + " Server", account.incomingHost, 128, 0);
      editForm.append(popServerField);
      String temp = (account.incomingPort > 0) ? "" + account.incomingPort : null;
      popPortField = createTextField(incomingProtocols[account.incomingProtocol] + " Port: ", temp, 6, TextField.NUMERIC);
      editForm.append(popPortField);

      // These two items are created here but not appended. Both indices start at -1, which no
      // selected index equals.
      subscribeChoice = new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[]{"All", "Subscribed"}, null);
      imapStartFolderField = createTextField("Start IMAP folder: ", account.imapStartFolder, 128, 0);
      choiceIndex = -1;
      previousChoiceIndex = -1;
      updateFeedFormChoice();
      display.setCurrent(editForm);
    }
  }

  /**
   * Entries with width -1 are folders and are refused before anything is sent. deleteCommand
   * replies to the sender alone. markReadCommand also passes h.addresses. forwardCommand sends no
   * recipients.
   */
  private void handleReplyForwardCommand(Command c)
  {
        PageInfo h;
        h = currentItem(-1);
        if (h.width == -1)
        {
          showAlert((byte)114, (byte)3, "Cannot reply or forward to a folder");
          return;
        }
        else if (c == forwardCommand)
        {
          prepareMessage(null, 2, h.id, null, null, null, "FWD: " + h.name, null, null, h.charset, h.width, false, false, true, null, null);
        }
        else if (c == deleteCommand)
        {
          ParsedAddress addr[] = new ParsedAddress[1];
          addr[0] = h.address;
          prepareMessage(null, 1, h.id, addr, null, null, "Re: " + h.name, null, null, h.charset, h.width, false, false, true, null, null);
        }

        else if (c == markReadCommand)
        {
          ParsedAddress addr[] = new ParsedAddress[1];
          addr[0] = h.address;
          prepareMessage(null, 1, h.id, addr, h.addresses, null, "Re: " + h.name, null, null, h.charset, h.width, false, false, true, null, null);
        }
    // Reached only for messages, because the folder case returns first.
    showCompose();
  }

  /**
   * Queues one request between startLoader and worker.start(): the account settings, then charset,
   * then width.
   */
  private void showMessageDetails()
  {
    PageInfo h = currentItem(-1);
    if (h.width == -1)
    {
      showAlert((byte)-119, (byte)3, "'Details' command only valid for messages, not folders");
      return;
    }
    startLoader((byte)6, false, false, (byte)0, false, null);
    loadAccountSettings(h.id);
    sendStatus(h.charset);
    sendInt(h.width);
    worker.start();
  }

  private void handleMainCommand(Command c)
  {
    if (c == cmdDetails)
    {
      stopWorker();
      showMessageDetails();
    }
    else if (c == getMailCommand)
    {
      stopWorker();
      Vector itemV = frameItems();
      // Only entries counted by countDistinct(itemV, false) are fetched. Zero gives an alert and
      // no worker.
      int count2 = countDistinct(itemV, false);

      if (count2 == 0)
      {
        showAlert((byte)3, (byte)1, "No more messages");
      }
      else
      {
        pendingCommand = c;
        startLoader((byte)3, true, false, (byte)0, false, null);
        // count2 is sent first as the entry count. The loop below emits one entry per run of equal
        // ids.
        sendInt(count2);
        if (countDistinct(itemV, true) > 1)
        {
          multipleSelected = true;
        }
        else
        {
          multipleSelected = false;
        }

        PageInfo h = null;
        int j = 0;
        // for each account only the last message of its run is sent
        while (j < itemV.size())
        {
          while ((j < itemV.size()) && ((h = (PageInfo)itemV.elementAt(j)).width == -1))
          {
            j++;
          }
          if (j < itemV.size())
          {
            int item = h.id;

            while ((j < itemV.size()) && (((PageInfo)itemV.elementAt(j)).id == item))
            {
              j++;
            }
            j--;
            h = (PageInfo)itemV.elementAt(j);
            loadAccountSettings(h.id);
            // One less than the last message's width, so width 6 sends 5.
            sendInt(h.width - 1);
            sendStatus(h.charset);
            j++;
          }
        }

        worker.start();
      }
    }

    else if (c == backCommand2)
    {
      stopWorker();

      // Three exits: from search results, back to the compose screen or main form; from the root
      // frame, back to the account list; otherwise pop one frame.
      if (((List)accountList2).getSelectedIndex() == idxSearch)
      {
        resetSession();
        if (composeScreen2 != null)
        {
          display.setCurrent(composeScreen2);
        }
        else
        {
          display.setCurrent(mainForm);
        }
      }
      else if (fetchStack.size() == 1)
      {
        resetSession();
        if (accountChooserList == null)
        {
          display.setCurrent(accountList2);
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
      PageInfo h = null;
      h = currentItem(-1);
      // A message opens through loader 4. A folder goes through loader 3 as a one-entry request,
      // with -1 where a width would go and its mimeType as the trailing string.
      if (h.width != -1)
      {
        resetHistory();
        accounts2.elementAt(h.id);

        h.secure = false;
        currentFolder = null;
        startLoader((byte)4, true, settings.loadImages, settings.imageQuality, settings.saveMessages, null);
        loadAccountSettings(h.id);
        sendStatus(h.charset);
        sendInt(h.width);
        sendStatus("");

        worker.start();
      }
      else
      {
        pendingCommand = openCommand;
        startLoader((byte)3, true, false, (byte)0, false, null);
        multipleSelected = false;
        sendInt(1);
        loadAccountSettings(h.id);
        sendInt(-1);
        sendStatus(h.mimeType);
        worker.start();
      }
    }
    else
    {
      if (c == okCommand)
      {
        stopWorker();
        List l = currentList();
        l.removeCommand(okCommand);
        l.setTicker(null);
      }
      else if (c == deleteCommand2 || c == moveCommand || c == copyCommand)
      {
        stopWorker();
        pendingOperation = c;
        // confirmed is set only for delete. closeCommand reads it to decide whether to ask first.
        if (c == deleteCommand2)
        {
          confirmed = true;
        }
        int index = ((List)currentList()).getSelectedIndex();
        showMessageList(index, null, 2, c, false);
      }
      else if (c == closeCommand)
      {
        stopWorker();

        int messageCount = ((List)currentList()).size();

        if (messageCount == 0)
        {
          showMessageList(-1, null, 3, null, false);
        }
        else
        {
          // getSelectedFlags fills indices and returns how many are set. With none selected, the
          // list simply closes.
          boolean indices[] = new boolean[messageCount];
          int count = ((List)currentList()).getSelectedFlags(indices);
          if (count <= 0)
          {
            showMessageList(-1, null, 3, null, false);
          }
          else if ((pendingOperation == deleteCommand2) && confirmed && settings.confirmDelete)
          {
            confirm((byte)3, "Are you sure you want to delete all selected messages?");
          }
          else
          {
            // Same operation codes as handleMessageOperation. Any other pendingOperation leaves 0.
            int value = 0;
            if (pendingOperation == deleteCommand2)
            {
              value = 7;
            }
            else if (pendingOperation == moveCommand)
            {
              value = 11;
            }
            else if (pendingOperation == copyCommand)
            {
              value = 12;
            }
            startLoader((byte)value, true, false, (byte)0, false, null);
            sendInt(count);
            // The row number i is sent, but the item is looked up through messageIndexMap, which
            // must cover every row of the list.
            for (int i = 0; i < messageCount; i++)
            {
                if (indices[i])
                {
                  PageInfo h = currentItem(messageIndexMap[i]);
                  loadAccountSettings(h.id);
                  sendInt(i);
                  sendStatus(h.charset);
                  sendInt(h.width);
                }
            }
            worker.start();
          }
        }
      }
      else if (c == backCommand)
      {
        stopWorker();
        showMessageList(-1, null, 3, null, false);
      }

      else if (c == deleteCommand || c == markReadCommand || c == forwardCommand)
      {
        stopWorker();
        handleReplyForwardCommand(c);
      }
      else if (c == refreshCommand)
      {
        stopWorker();
        // At the root frame, refresh repeats the command that opened the account. For a single
        // account that is selectCommand on accountList2. Deeper, the top frame is dropped and its
        // command replayed on the list below it.
        if (fetchStack.size() == 1)
        {
          if (accounts2.size() > 1)
          {
            commandAction(nextCommand, accountChooserList);
          }
          else
          {
            commandAction(selectCommand, accountList2);
          }
        }
        else
        {
          Command cmd = peekFrame().backCommand;
          fetchStack.removeElement(fetchStack.lastElement());
          commandAction(cmd, currentList());
        }
      }
    }
  }

  /**
   * isPOP true writes to "Picom" and tracks the entry in deletedFolders. Otherwise it writes to
   * "Picop" and tracks it in deletedAccounts. The success alert is chosen by which vector was
   * used.
   */
  private void saveMessageToStore(PageState page, boolean isPOP)
  {
    String storeName;
    Vector deletedVector;
    if (isPOP)
    {
      storeName = "Picom";
      deletedVector = deletedFolders;
    }
    else
    {
      storeName = "Picop";
      deletedVector = deletedAccounts;
    }
    boolean ret = true;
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
      byte temp[] = title.getBytes();
      // Overwrites bytes 1 to 64 of page.snapshot in place, so data must hold at least 65 bytes. Byte
      // 0 is kept.
      System.arraycopy(temp, 0, data, 1, 64);
      int slot = rs.addRecord(data, 0, data.length);
      deletedVector.addElement(new SavedPage(slot, data));
    }
    catch (Exception ex)
    {
      // Any failure, including opening the store, ends in the error alert. The finally block still
      // closes the store.
      ret = false;
    }
    finally
    {
      closeQuietly(null, rs);
    }
    if (ret)
    {
      String msg;
      if (deletedVector == deletedFolders)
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
   * Single-message form of the closeCommand batch: count 1 and row 0. messageIndexMap is cleared
   * because no multi-selection applies.
   */
  private void handleMessageOperation(Command c)
  {
    int value = 0;
    if (c == deleteCommand2)
    {
      value = 7;
    }
    else if (c == moveCommand)
    {
      value = 11;
    }
    else if (c == copyCommand)
    {
      value = 12;
    }
    messageIndexMap = null;

    startLoader((byte)value, true, false, (byte)0, false, null);
    sendInt(1);
    PageInfo currentPageTemp = currentItem(-1);
    loadAccountSettings(currentPageTemp.id);
    sendInt(0);
    sendStatus(currentPageTemp.charset);
    sendInt(currentPageTemp.width);
    worker.start();
  }

  private void handleBrowseCommand(Command c)
  {
    // history must hold at least one page, since lastElement throws on an empty Vector.
    PageState page = (PageState)history.lastElement();
    if (c == backCommand2)
    {
      stopWorker();

      // Temporary pages are removed without dispose and lead back to currentScreen3.
      if (page != null && page.isTemporary)
      {
        history.removeElement(page);
        display.setCurrent(currentScreen3);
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

        // no earlier page or item left: return to the menu the page was opened from
        resetHistory();
        if (mainList.getSelectedIndex() == browseIndex)
        {
          display.setCurrent(errorForm);
        }
        else if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() != idxSavedMsgs)
        {
          display.setCurrent(currentList());
        }
        else if (mainList.getSelectedIndex() == aboutMenuIndex)
        {
          display.setCurrent(composeList);
        }
        else if (mainList.getSelectedIndex() == accountsIndex && browseList.getSelectedIndex() == bookmarkIndex)
        {
          display.setCurrent(currentList);
        }
        else if (mainList.getSelectedIndex() == accountsIndex && browseList.getSelectedIndex() == historyItem)
        {
          display.setCurrent(historyList);
        }
        else if (mainList.getSelectedIndex() == accountsIndex && browseList.getSelectedIndex() == bookmarksItem && browseMenu != null && browseMenu.size() > 0)
        {
          showTopView();
        }
        else if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == idxSavedMsgs)
        {
          display.setCurrent(currentList);
        }
        else if (mainList.getSelectedIndex() == contactsIndex)
        {
          display.setCurrent(aboutScreen);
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
        Object o = page.pendingItems.lastElement();
        page.pendingItems.removeElement(o);
        if (o instanceof List)
        {
          display.setCurrent((List)o);
        }
        else
        {
          Item item = (Item)o;
          showItemOrForm(item, page.form);
        }
      }
    }
    else if (c == okCommand)
    {
      stopWorker();
      Displayable d = page.form;
      d.removeCommand(okCommand);
      d.setTicker(null);
    }
    else if (c == composeCommand)
    {
      accounts = browseMenu;
      // -1 is passed as the Bookmark's index, together with the page title, url and postData.
      showBookmarkForm(true, new Bookmark(this, -1, page.form.getTitle(), page.url, page.type));
    }
    else if (c == saveWebCommand)
    {
      saveMessageToStore(page, false);
    }
    else if (c == saveEmailCommand)
    {
      saveMessageToStore(page, true);
    }
    else if (c == okCommand2)
    {
      display.setCurrent(composeList);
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
    else if (c == deleteCommand || c == markReadCommand || c == forwardCommand)
    {
        handleReplyForwardCommand(c);
    }
    else if (c == deleteCommand2)
    {
      // With confirmDelete off, the message is deleted without asking.
      if (settings.confirmDelete)
      {
        confirm((byte)12, "Are you sure you want to delete this message?");
      }
      else
      {
        handleMessageOperation(deleteCommand2);
      }
    }
    else if (c == moveCommand || c == copyCommand)
    {
      handleMessageOperation(c);
    }
    else if (c == cmdDetails)
    {
      showMessageDetails();
    }
    else if (c == reloadCommand)
    {
      showUrlForm();
    }
    else if (c == sendCommand)
    {
      // Reloads by removing and disposing the current page, then reopening its url with the same
      // postData and fetch settings.
      if (history != null && history.size() > 0)
      {
        PageState page2 = (PageState)history.lastElement();
        if (page2 != null && page2.url != null)
        {
          history.removeElement(page2);
          page2.release();
          startPageRequest(page2.type, page2.url, page2.loadImages, page2.imageQuality, page2.keepPosition);
        }
      }
    }
    else if (c == findCommand)
    {
      // The Find form is rebuilt on each use, prefilled with lastSearchText and the stored
      // exactMatch flag.
      findForm = createForm("Find");
      findForm.append(createTextField("Search for: ", lastSearchText, 128, 0));
      ChoiceGroup choice = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Exact match"}, null);
      choice.setSelectedIndex(0, settings.exactMatch);
      findForm.append(choice);

      findForm.addCommand(backCommand);
      findForm.addCommand(cmdReset);
      findForm.addCommand(findNextCommand);
      findForm.setCommandListener(this);
      display.setCurrent(findForm);
    }
  }

  private void handleSelectionCommand(Command c)
  {
    if (c == backCommand)
    {
      display.setCurrent(alphabetList);
    }
    else if (c == okCommand2)
    {
      applySelection(selectionResultScreen);
      display.setCurrent(previousList);
    }
  }

  private void handleAlphabetCommand(Command c)
  {
    if (c == backCommand2)
    {
      display.setCurrent(previousList);
    }
    else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.touchscreen))
    {
      String selected = alphabetList.getString(alphabetList.getSelectedIndex());
      selectionResultScreen = new List(selected, requireTo ? 1 : 2);
      int size = previousList.size();
      // keep only the addresses matching the chosen entry, with their selection state
      for (int i = 0; i < size; i++)
      {
        ParsedAddress address = new ParsedAddress(previousList.getString(i));
        if (contactMatches(selected, address))
        {
          int index = selectionResultScreen.append(address.format(), null);
          if (previousList.isSelected(i))
          {
            selectionResultScreen.setSelectedIndex(index, true);
          }
        }
      }
      selectionResultScreen.setCommandListener(this);
      selectionResultScreen.addCommand(backCommand);
      selectionResultScreen.addCommand(okCommand2);
      display.setCurrent(selectionResultScreen);
    }
  }

  private void handleLockCommand(Command c)
  {
    if (c == exitCommand)
    {
      saveSettings2();
      notifyDestroyed();
    }
    else if (c == okCommand2)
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

  private void handleOptionsCommand(Command c)
  {
    if (c == backCommand2)
    {
      if (mainList.getSelectedIndex() == accountsIndex)
      {
        PageState page = (PageState)history.lastElement();
        display.setCurrent(page.form);
      }
      else if (mainList.getSelectedIndex() == inboxIndex)
      {
        if (accountList2.getSelectedIndex() != draftsIndex2 && accountList2.getSelectedIndex() != addAccountIndex
            && accountList2.getSelectedIndex() == accountsItem)
        {
          PageState page = (PageState)history.lastElement();
          display.setCurrent(page.form);
        }
        else
        {
          display.setCurrent(accountList2);
        }
      }
      else
      {
        display.setCurrent(mainList);
      }
    }
    else if (c == selectCommand || (c == List.SELECT_COMMAND && !settings.touchscreen))
    {
      // The first selection after opening options swaps backCommand2 for backCommand. Later exits
      // then restore the list's earlier selection.
      if (optionsPending)
      {
        optionsPending = false;
        fromList.removeCommand(backCommand2);
        fromList.addCommand(backCommand);
      }
      display.setCurrent(composeScreen);
    }
    else if (c == backCommand)
    {
      // Discards changes by restoring the selection the list had before.
      restoreSelection(fromList);
      display.setCurrent(composeScreen);
    }
  }

  private void showMainScreen()
  {
    // While a search box exists it takes precedence over messageForm.
    if (searchBox != null)
    {
      display.setCurrent(searchBox);
    }
    else
    {
      display.setCurrent(messageForm);
    }
  }
}
