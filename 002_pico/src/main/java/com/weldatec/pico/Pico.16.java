package com.weldatec.pico;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class Pico extends MIDlet
    implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
    public static long startTime = 0, endTime = 0;

    private int                     cookieCount;
    private int                     fieldIndex;
    private int                     linkMenuIndex;
    private int                     focusedIndex;
    private int                     headerIndex;
    private int                     formFieldIndex;
    private int                     feedIndex;
    private int                     maxItems;
    private int                     linkIndex;

    static Display     display;

    private List            mainMenuScreen;
    private List            attachmentList;

    private int                     actionType;

    private int                     entryRequestMode;

    private String              captureUrl;

    private Vector               history;

    private List            mainList;

    private boolean                 busy;

    private Form                    feedForm = null;
    private byte[]                  feedIcon = null;

    public  static int              requestCount = 0;

    private static int              draftRecordId;

    static Form                     progressForm;

    public  static TextBox          searchBox = null;

    public  static boolean          debugMode;
    
    private byte                    pendingAction2;

    private Form                    contactListThree;

    private int                     contactListMode = -1;

    private Command                 pendingCommand = null;

    private CommandBinding                 selectedLink;

    private int                     pageUrlIndex;

    private int                     linkUrlIndex;

    private int                     imgMenuIndex;

    private int                     imageUrlIndex;

    private byte[]                  shareImage;

    private String                  shareImageName;

    private Displayable             previousScreen2;

    private Item                    alertItem;

    private List            sharedScreenOne;

    private String                  shareLinkUrl;

    // === Commands ===

    static final Command          shareCommand = new Command("Share", Command.SCREEN, 100);

    // === Screens ===

    protected static Form               currentForm = null;

    // === Commands ===

    static final Command            okCommand;
    static final Command            backCommand;

    private static Command          cmdOk;

    private static Command          selectCommand;

    static final Command            backCommand2;
    static final Command            openCommand;
    private static Command          addItemCommand;
    static final Command            refreshCommand2;
    static final Command            cmdSave;
    static final Command            homeCommand;

    public static Settings          settings;

    public static String                appName;
    public static String                appUrl;

    public static Font                  baseFont;

    private ImageViewer             linkSharePanel = null;

    private String                    pendingTitle;

    public static com.weldatec.files.AttachmentLoader attachmentPicker;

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
                    // True here means the send failed. A read error leaves it false and so reports
                    // success.
                    sendFailed = readBoolean();
                }
                catch (IOException e) {
                    sendFailed = false;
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

                // actionType 1 means a single cookie. Any other value is reported as a
                // multi-cookie result. A read error counts as failure.
                switch (actionType)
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

                switch (actionType)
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
                boolean b;
                
                try
                {
                    // b first holds the reply flag, then whether the image loaded. Any Throwable,
                    // including running out of memory while decoding, ends in the failure alert.
                    if (b = readBoolean())
                    {
                        PageState page = (PageState)history.lastElement();
                        byte[] imagedata = readBytes(readInt());
                         
                        linkSharePanel = new ImageViewer(page.form, imagedata, (String)selectedLink.target);
                        
                        if (b = linkSharePanel.load())
                        {
                            linkSharePanel.addCommand(backCommand2);
                            
                            // OK is offered only when an attachment picker exists.
                            if (attachmentPicker != null)
                            {
                                linkSharePanel.addCommand(cmdOk);
                            }
                            
                            linkSharePanel.addCommand(shareCommand);
                            linkSharePanel.setCommandListener(this);
                            display.setCurrent(linkSharePanel);
                        }
                    }
                }
                catch (Throwable e)
                {
                    b = false;
                }
                
                if (!b)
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

                // authIndex 2 means one realm's credentials. Any other value is reported as an
                // all-credentials result.
                switch (entryRequestMode)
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

                switch (entryRequestMode)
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
                    // pendingAction 8 attaches the data and 12 opens the SMS form. Other values do
                    // nothing on success.
                    if (pendingAction2 == 8)
                    {
                        PageState page = (PageState)history.lastElement();
                        attachmentPicker.open(this, imagedata, pendingTitle, display, page.form, settings.touchscreen, settings.confirmDelete);
                    }
                    else if (pendingAction2 == 12)
                    {
                       showSmsForm(null, pendingTitle, imagedata, null);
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
              contactListThree = createForm("Saved Form Element Details");

              String text = null;

              try
              {
                // text stays null if the read fails.
                text = readString();
              }
              catch (IOException e) {
              }

              showElementDetail(text, TextField.UNEDITABLE, refreshCommand2, null);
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
                // Starts true, so a read error reports a successful delete.
                boolean success = true;

                try
                {
                    success = readBoolean();
                }
                catch (Exception e) 
                {
                }            
                
                if (success)
                {
                    // contactListMode 2 or 4 means a delete-all request.
                    if ((contactListMode != 2) && (contactListMode != 4))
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
                    if ((contactListMode != 2) && (contactListMode != 4))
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
            saveToRecordStore();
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

                feedForm = createForm(feedTitle);
                StringItem str = new StringItem(null, "Feed Description\n");
                str.setFont(Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE));
                str.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                feedForm.append(str);
                feedForm.append(desc);
                feedForm.addCommand(backCommand2);
                feedForm.addCommand(addItemCommand);
                feedForm.setCommandListener(this);
                    
                display.setCurrent(feedForm);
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
            loadThumbnails();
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
        buf.append((char)c); 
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
            String[] options = field.labels;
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
                              String encodedValue = urlEncode(values[k]);

                              builder.append(key + "=" + encodedValue);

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
                        ChoiceGroup c = (ChoiceGroup)curField.item;
                        count += countSelectedSettings(c);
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
                                  TextField textField = (TextField) curField.item;

                                  value = textField.getString();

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

        String queryString = builder.toString();

        return queryString;
    }    
 
    // Adds the object to the components remembered for the current page
    private void trackItem(Object obj)
    {
        PageState page;
        if (((obj instanceof List) && settings.groupingLinks) ||
            (obj instanceof Item))
        {
            if (obj != null)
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
                        
                        page.pendingItems.addElement(obj);
                    }
                }
            }
        }
    }

    /**
     * True for null or empty input, and otherwise only when every character is a digit or '.'.
     * "1.2.3" gives true and "1.2b" gives false.
     */
    private static boolean isNumericVersion(String rdeployString)
    {
        if ((rdeployString == null) || (rdeployString.length() == 0))
        {
            return true;
        }

        int i = 0;
        char ch;
        for (; i < rdeployString.length(); i++)
        {
            ch = rdeployString.charAt(i);
            if ((ch != '.') && (!Character.isDigit(ch)))
            {
                break;
            }
        }

        if (i == rdeployString.length())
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
                String url1 = anchorUrl.substring(0, index);
                String url2;
                index = baseUrl.lastIndexOf('#');
                
                if (index == -1)
                {
                    url2 = baseUrl;
                }
                else
                {
                    url2 = baseUrl.substring(0, index);
                }
                
                if (url2.equals(url1))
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

                if (linkItem.children != null)
                {
                    int qsize = linkItem.children.size();
                
                    for (int j = 0; j < qsize; j++)
                    {
                        if (anchor.equals((String)linkItem.children.elementAt(j)))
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
  private void showShareMenu(Item alertItem, String pageUrl, byte[] image, String imageUrl, String url, boolean linkFollowed, boolean includeImageUrl)
  {
    // Cleared first so that an image from an earlier share is not offered again.
    shareImage = null;
    shareImageName = null;

    this.alertItem = alertItem;

    previousScreen2 = display.getCurrent();
    
    sharedScreenOne = new List("Share What", List.IMPLICIT);

    if ((pageUrl != null) && (pageUrl.length() != 0) && isWebUrl(pageUrl))
    {
      pageUrlIndex = sharedScreenOne.append("Page URL", null); 
      ((List)sharedScreenOne).setSelectedIndex(pageUrlIndex, true);
    }
    else
    {
      pageUrlIndex = -1;
    }
    
    if (image != null)
    {
      shareImage = image;
      shareImageName = imageUrl;
      imgMenuIndex = sharedScreenOne.append("Image", null); 
    }
    else
    {
      imgMenuIndex = -1;
    }
    
    // The link and image-URL options are only considered when url is a web URL.
    if ((url != null) && (url.length() != 0) && isWebUrl(url))
    {
      shareLinkUrl = url;
      
      if (linkFollowed)
      {
        linkUrlIndex = sharedScreenOne.append("Current link", null); 
        ((List)sharedScreenOne).setSelectedIndex(linkUrlIndex, true);
      }
      else
      {
        linkUrlIndex = -1;
      }
      
      if (includeImageUrl)
      {
        imageUrlIndex = sharedScreenOne.append("Image URL", null);
        ((List)sharedScreenOne).setSelectedIndex(imageUrlIndex, true);
      }
      else
      {
        imageUrlIndex = -1;
      }
    }
    

    sharedScreenOne.addCommand(selectCommand);
    sharedScreenOne.addCommand(backCommand2);
    sharedScreenOne.setCommandListener(this);
    
    display.setCurrent(sharedScreenOne);
  }

  /**
   * True only for items before index first that are a StringItem with the exact text "(Set font)".
   */
  private static boolean isSetFontItem(PageState page, int i, int first)
  {
    // Return true if item is a Set Font directive.
    boolean isIt = false;
    
    if (i < first)
    {
      Item item = page.form.get(i);
      if ((item instanceof StringItem) && "(Set font)".equals(((StringItem)item).getText()))
      {
        isIt = true;
      }
    }
    return isIt;
  }

}
