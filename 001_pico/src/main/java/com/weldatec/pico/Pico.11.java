package com.weldatec.pico;
import java.io.IOException;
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

public class Pico
  extends MIDlet
  implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
  public static long lastSyncTime = 0L;
  public static long elapsedTime = 0L;
  private int accountIndex;
  private int browserIndex;
  private int composeIndex2;
  static Display display;

  private Form mainForm;
  private List mainList;
  private List accountList;
  private List accountSelectList;
  private List composeForm;
  private Vector accounts = new Vector();
  private Form helpForm = null;
  private Form alertForm;
  private byte alertType;
  private Displayable defaultDisplayable; 
  private static boolean hasMoreMessages;
  public static boolean busy; 
  public static boolean isOnline;
  public static byte[] buffer;

  private Command pendingCommand2 = null;

  private static Command refreshCommand = new Command("Refresh", 1, 3);
  private static Command moreMessagesCommand = new Command("More msgs", 1, 2);
  private static Command detailsCommand = new Command("Details", 1, 99);
  private static Command replyCommand = new Command("Reply", 1, 89);
  private static Command replyAllCommand = new Command("Reply all", 1, 90);
  private static Command forwardCommand = new Command("Forward", 1, 91);

  static final Command stopCommand = new Command("Stop", 1, 1);
  static final Command okCommand = new Command("Ok", 4, 1);
  static final Command cancelCommand = new Command("Cancel", 3, 2);
  static final Command backCommand = new Command("Back", 2, 98);
  
  final static Command openCommand = new Command("Open", 1, 1);
  final static Command editCommand = new Command("Edit", 1, 11);
  final static Command newBookmarkCommand = new Command("New bookmark", 1, 10);
  final static Command newFolderCommand = new Command("New folder", 1, 10);  
  final static Command deleteCommand = new Command("Delete", 1, 12);
  final static Command saveCommand2 = new Command("Save", 1, 13);

  private static Command markReadCommand = new Command("Mark as read", 1, 91);
  private static Command markUnreadCommand = new Command("Mark as unread", 1, 92);
  private static Command doneCommand = new Command("Done", 1, 3);
  private static Command advancedCommand = new Command("Advanced", 1, 10);
     
  private String emailAddress;
  private Object selectedItem;
  public static Settings settings;
  private Vector frames; 
  private Image headerIcon;
  private Image flaggedIcon;
  private Image mailImage;
  public static String platformProperty = null;
  public static String cookieHeader = null;	

  private static int columnSpacing = 4;  
  private static Font bodyFont;
  private static Font boldFont;
  private static Font titleFont;
  private static Font headerFont;
  private int[] listIndexMap;
  private boolean tickerShown = false;

  private void importAccountSettings(int result, boolean notify)
  {
    String importWarnings = null;
    if (result == 1)
      try
      {
        this.selectedItem = new EmailAccount(this.emailAddress, readString(), 
          readInt(), readString(), readInt(), readString(), readInt(), 
          readString(), readInt(), readString(), readInt(), readString(), 
          readInt());

        importWarnings = readString();
      }
      catch (IOException localIOException)
      {
        result = 0;
        this.selectedItem = new EmailAccount(this.emailAddress);
      }
      else {
      this.selectedItem = new EmailAccount(this.emailAddress);
    }

    this.helpForm.append(createTextField("Email password: ", null, 128, 65536));

    this.helpForm.addCommand(advancedCommand);
    String message;
    if (notify) {
      if (result == 1) {
        EmailAccount record = (EmailAccount)this.selectedItem;

        if ((record.incomingHost == null) || (record.incomingHost.length() == 0) || (record.incomingPort <= 0))
        {
          message = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";
        }
        else if ((record.outgoingHost == null) || (record.outgoingHost.length() == 0) || (record.outgoingPort <= 0))
        {
          message = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";
        }
        else {
          message = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

          if (importWarnings != null)
            message = message + "\n" + importWarnings;
        }
      }
      else
      {
        message = "No email server settings " +
          "found. Please select 'Advanced' and then select 'POP/IMAP' to enter " +
          "your incoming account settings and 'SMTP' to enter your " + 
          "outgoing account settings.";
      }
      showMessage((byte)1, (byte)1, message);
    }
    else
    {
      display.setCurrent(this.helpForm);
    }
  }

  private void showMessage(byte type, byte reason, String message)
  {
    this.defaultDisplayable = display.getCurrent();
    this.alertType = type;
    String title;
    if (reason == 1) {
      title = "Info";
    }
    else if (reason == 2) {
      title = "Warning";
    }
    else if (reason == 3) {
      title = "Error";
    }
    else {
      title = "Alert";
    }
    this.alertForm = createForm(title);
    this.alertForm.append(message);
    this.alertForm.addCommand(okCommand);
    this.alertForm.setCommandListener(this);
    display.setCurrent(this.alertForm);
  }

  private ParsedAddress readItem() throws IOException
  {
    return new ParsedAddress(-1, readString(), readString(), "");
  }

  private PageInfo readMessageHeader(int account) throws IOException {
    PageInfo item = new PageInfo();
    item.id = account;

    item.width = readInt();
    item.name = readString();
    if (item.width == -1) {
      item.height = readInt();
    }
    item.secure = readBoolean();
    item.charset = readString();
    if (item.width == -1) {
      item.mimeType = readString();
      item.address = null;
      item.addresses = null;
      item.subject = null;
      item.sender = null;
    } else {
      item.address = readItem();
      int accountCount = readInt();
      Vector accountItems = new Vector();
      for (int i = 0; i < accountCount; i++) {
        accountItems.addElement(readItem());
      }
      ParsedAddress[] itemAccounts = new ParsedAddress[accountItems.size()];
      accountItems.copyInto(itemAccounts);
      item.addresses = itemAccounts;
      item.subject = readString();
      item.sender = readString();
    }
    return item;
  }

  private void fetchMessages(String server)
  {
    NavigationState currentFrame = currentFrame();
    Vector frameItems = currentFrame.history;
    try {
      while (true) {
        int count = readInt();
        if (count < 0) {
          // a negative count carries an error report, which search results skip
          if ((this.mainList.getSelectedIndex() == this.accountIndex) && (this.accountList.getSelectedIndex() == this.composeIndex2))
          {
            continue;
          }
          int accountNo = readInt();
          String accountLabel = "";
          if ((accountNo >= 0) && (accountNo < this.accounts.size())) {
            ParsedAddress account = (ParsedAddress)this.accounts.elementAt(accountNo);
            accountLabel = account.describe();
          }
          String message = readString();
          showMessage((byte)103, (byte)3, message + " '" + accountLabel + "'");
          return;
        }
        PageInfo item = readMessageHeader(count);

        frameItems.addElement(item);
        showMessageList(-1, currentFrame.current, 3, null, true);
        if ((currentFrame.current != null) && (!this.tickerShown)) {
          currentFrame.current.addCommand(stopCommand);
          currentFrame.current.setTicker(new Ticker(server));
          this.tickerShown = true;
        }

      }
    }
    catch (IOException localIOException)
    {
      if (currentFrame.current != null) {
        currentFrame.current.removeCommand(stopCommand);
        currentFrame.current.setTicker(null);
      }

      if ((currentFrame.current == null) || (currentFrame.current.size() == 0)) {
        this.frames.removeElement(currentFrame);
        showMessage((byte)3, (byte)1, "No more messages");
      } else {
        display.setCurrent(currentFrame.current); 
      }
    }
  }

  private void addMessageCommands(NavigationState frame, List list)
  {
    if ((!frame.enabled) && (!frame.dirty)) {
      frame.dirty = true;
      list.addCommand(deleteCommand);
      list.addCommand(replyCommand);
      list.addCommand(replyAllCommand);
      list.addCommand(forwardCommand);
      list.addCommand(detailsCommand);
      list.addCommand(markReadCommand);
      list.addCommand(markUnreadCommand);
      if ((this.mainList.getSelectedIndex() == this.accountIndex) && (this.accountList.getSelectedIndex() == this.browserIndex))
      {
        list.addCommand(moreMessagesCommand);
      }
    }
  }

  private void startFetch(String server) {
    NavigationState frame = new NavigationState();
    frame.backCommand = this.pendingCommand2;

    this.frames.addElement(frame);
    this.tickerShown = false;
    fetchMessages(server);
  }

  private void showMessageList(int oldSelection, List list, int type, Command parent, boolean buffering)
  {
    if ((this.frames == null) || (this.frames.size() == 0)) {
      if ((this.mainList.getSelectedIndex() == this.accountIndex) && (this.accountList.getSelectedIndex() == this.composeIndex2))
      {
        if (this.composeForm != null)
          display.setCurrent(this.composeForm);
        else {
          display.setCurrent(this.mainForm);
        }
      }
      else if (this.accountSelectList != null)
        display.setCurrent(this.accountSelectList);
      else {
        display.setCurrent(this.accountList);
      }
      return;
    }

    int start = 0;
    int end = 0;
    PageInfo firstItem = null;
    Vector items = currentRecords();
    NavigationState frame = currentFrame();
    List target;
    if (list == null)
    {
      frame.enabled = true;
      frame.dirty = false;
      String label = null;

      if (parent == null)
      {
        if ((this.mainList.getSelectedIndex() == this.accountIndex) && (this.accountList.getSelectedIndex() == this.composeIndex2))
        {
          label = "Search Results";
        }
        else
        {
          if ((items != null) && (items.size() > 0)) {
            firstItem = (PageInfo)items.elementAt(0);
          }

          int count = countSelected(this.accountSelectList);

          if (((count <= 1) || ((this.frames != null) && (this.frames.size() > 1))) && (firstItem != null)) {
            label = firstItem.charset;
          }

          if (((label == null) || (label.length() == 0)) && (count <= 1) && (firstItem != null))
          {
            if ((firstItem.id >= 0) && (firstItem.id < this.accounts.size())) {
              ParsedAddress account = 
                (ParsedAddress)this.accounts.elementAt(firstItem.
                id);

              label = account.describe();
            }
          }

          if ((label == null) || (label.length() == 0)) {
            label = "Message Summary";
          }
        }
      } else {
        label = parent.getLabel();
      }

      target = frame.current = new List(label, type);

      start = 0;
      end = items.size();

      if (!buffering)
      {
        // items from more than one account switch buffering on
        int uid = -1;
        for (int i = 0; i <= end; i++) {
          if (i < end) {
            PageInfo item = (PageInfo)items.elementAt(i);
            if (i == 0)
            {
              uid = item.id;
              continue;
            }
            if (uid == item.id) {
              continue;
            }
          }
          if (i == end) {
            buffering = false;
          }
          else {
            buffering = true;
          }
          break;
        }
      }
      else {
        buffering = hasMoreMessages;
      }

      frame.current.setFitPolicy(1);
    } else {
      target = list;
      start = items.size() - 1;
      end = items.size();
      buffering = hasMoreMessages;
    }

    if (parent != null) {
      this.listIndexMap = new int[end - start + 1];
    }
    for (int i = start; i < end; i++) {
      PageInfo item = (PageInfo)items.elementAt(i);

      if (((item.width == -1) && (parent != null)) || ((parent == markReadCommand) && (!item.secure)) || ((parent == markUnreadCommand) && (item.secure)))
        continue;
      if ((item.id < 0) || (item.id >= this.accounts.size()))
        continue;
      EmailAccount record = (EmailAccount)
        this.accounts.elementAt(item.id);

      StringBuffer allText = new StringBuffer();
      int allFont = record.lastMessageCount;

      if (item.width == -1) {
        if ((item.name != null) && (item.name.length() != 0)) {
          allText.append(item.name);
          if (item.secure) {
            allText.append(" (" + item.height + ")");
          }
          appendAccountName(buffering, allText, record, false, true, false);
        }
      }
      else {
        frame.enabled = false;
        appendItemDetails(buffering, allText, item, allFont, record);
      }

      Image image;
      if (item.width == -1)
        image = this.headerIcon;
      else if (item.secure)
        image = this.flaggedIcon;
      else {
        image = this.mailImage;
      }
      int x = target.append(allText.toString(), image);

      if (parent != null)
        this.listIndexMap[x] = i;
      if ((item.secure) && ((settings.deviceFlags & 0x1) == 0)) {
        target.setFont(x, boldFont);
      }

      if (oldSelection != -1)
      {
        if (parent == null) {
          if (oldSelection == x)
            target.setSelectedIndex(x, true);
        }
        else if (this.listIndexMap[x] == oldSelection) {
          target.setSelectedIndex(x, true);
        }
      }
    }
    List oldListView = currentListView();
    if (list == null) {
      oldListView.setCommandListener(this);

      if (type == 2) {
        oldListView.addCommand(doneCommand);
        oldListView.addCommand(cancelCommand);
      } else {
        oldListView.addCommand(openCommand);

        oldListView.addCommand(backCommand);
        if ((this.mainList.getSelectedIndex() == this.accountIndex) && (this.accountList.getSelectedIndex() == this.browserIndex))
        {
          oldListView.addCommand(refreshCommand);
        }
        addMessageCommands(frame, oldListView);
      }
      display.setCurrent(oldListView);
    } else {
      addMessageCommands(frame, oldListView); 
    }
  }

  private static String stripParens(String source) {
    if ((source != null) && (source.length() != 0)) {
      source = source.replace('(', ' ');
      source = source.replace(')', ' ');
      source = source.trim();
    }
    return source;
  }

  private static void addSpacerIfNeeded(PageState state, boolean flag) {
    int size;
    if ((size = state.form.size()) > 0) {
      Item current = state.form.get(size - 1);
      if ((current instanceof StringItem)) {
        StringItem currentItem = (StringItem)current;
        String s = currentItem.getText();
        if ((s != null) && (s.length() != 0)) {
          if ((s.charAt(s.length() - 1) != ' ') && (!flag)) {
            if ((current.getLayout() & 0x200) == 0)
              state.form.append(new Spacer(columnSpacing, 4));
          }
        }
      }
    }
  }

  private static void setTextStyle(StringItem item, int style)
  {
    if (style == 1) { 
      item.setFont(boldFont);
    }
    else if (style == 2) { 
      item.setFont(titleFont);
    }
    else if (style == 3) { 
      item.setFont(headerFont);
    }
    else if (style == 0) {
      item.setFont(bodyFont);
    }
  }

  private ImageItem readImage(PageState state) throws IOException
  {
    ImageGroup imageEntry = new ImageGroup();
    int i;
    int imageCount = readInt();
    Vector imageIds = new Vector();
    imageEntry.images = new Vector();
    for (i = 0; i < imageCount; i++)
    {
      imageIds.addElement(new Integer(readInt()));
      int len = readInt();
      byte[] data;
      if (len > 0) {
        data = readBytes(len);
      }
      else {
        data = null;
      }
      Image img;
      try {
        img = Image.createImage(data, 0, len);
      }
      catch (Exception e)
      {
        img = null;
      }
      imageEntry.images.addElement(img);
    }
    imageEntry.count = imageIds.size();
    imageEntry.ids = new int[imageEntry.count];
    for (i = 0; i < imageEntry.count; i++) {
      imageEntry.ids[i] = ((Integer)imageIds.elementAt(i)).intValue();
    }
    ImageItem item = null;
    if ((imageEntry.images != null) && (imageEntry.images.size() != 0)) {
      Image img = (Image)imageEntry.images.elementAt(0);
      imageEntry.imageItem = new ImageItem(null, img, 0, null);
      item = imageEntry.imageItem;
    }
    state.images.addElement(imageEntry);
    imageEntry.loader = new Thread(imageEntry);
    imageEntry.loader.setPriority(4);
    imageEntry.loading = false;
    imageEntry.loader.start();
    return item;
  }
  
}
