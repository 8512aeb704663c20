package com.weldatec.pico;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Pico extends MIDlet implements PicoListener,
    CommandListener, ItemCommandListener, ItemStateListener,
    RecordComparator {

  private Displayable lastDisplayable;

  public static long startTime   = 0L;
  public static long endTime     = 0L;

  private int counter;

  // Display object
  static Display display;

  private MediaPlayerForm mediaCapture;

  private String captureUrl;

  private String confirmUrl;

  private Form form;

  private Vector history;

  private boolean busy2;

  private Vector contacts = new Vector();

  public static int requestCount = 0;

  public static TextBox textBox = null;

  public static boolean stateFlag;

  public static boolean modeFlag;

  private DataInputStream inputStream = null;

  static final Command shareCommand = new Command("Share", Command.SCREEN, 100);

  private String articleTitle;

  private static Command findCommand;
  private static Command reloadCommand;
  private static Command saveEmailCommand;
  private static Command saveWebCommand;
  private static Command composeCommand;
  private static Command sendCommand;
  private static Command topCommand;
  private static Command bottomCommand;

  // message view commands
  private static Command cmdDetails;
  private static Command deleteCommand;
  private static Command markReadCommand;
  private static Command forwardCommand;

  static final Command okCommand;

  private static Command primaryCommand;
  private static Command secondaryCommand;

  static final Command okCommand2;

  private static Command cmdOk;

  static final Command backCommand2;
  static final Command openCommand;
  static final Command refreshCommand2;
  static final Command cmdSave;
  static final Command homeCommand;
  static final Command deleteCommand2;
  static final Command cancelCommand;
  static final Command archiveCommand;

  private static Command moveCommand;
  private static Command copyCommand;

  private FetchWorker worker = null;

  // currently loading url
  private String currentFolder;

  private boolean loaderFlagA;

  private byte loaderByte;

  private boolean cacheFlag;

  // active User Preferences
  public static Settings settings;

  // font for normal screen text
  public static Font baseFont;

  // set while an image is being zoomed
  private boolean busy3 = false;

  public static com.weldatec.importer.ConnectionHandler mailer;

  public static com.weldatec.files.AttachmentLoader attachmentPicker;

  public static com.weldatec.storage.CookieStore cryptoEngine;

  public static com.weldatec.relay.ProxyRelay connection;

  public static com.weldatec.transport.HttpTransport emailSender;

  // Builds the screen for a page from the encoded content commands read from the input.
  private void showPage(byte viewType) {
    String lTableTitle = null;

    if (busy3) {
      lTableTitle = "Zoom Image";
    } else if ((viewType == 5) || (viewType == 10)) {

      if ((currentFolder != null) && currentFolder.startsWith("event://")) {
        lTableTitle = "";
      } else {
        lTableTitle = currentFolder;
      }
    } else if (viewType == 18) {
      lTableTitle = "OCR Results";
    } else if (viewType == 30) {
      lTableTitle = "Tweet Results";
    } else if (viewType == 32) {
      lTableTitle = articleTitle;
      if (lTableTitle == null) {
        lTableTitle = "Article";
      }
    }

    if (lTableTitle == null) {
      lTableTitle = "Msg Body";
    }

    Pico owner = null;

    // The page gets this instance as its owner only when change listening is enabled.
    if (settings.shortcutsEnabled) {
      owner = this;
    }
    PageState page = new PageState(owner, lTableTitle, currentFolder, viewType, loaderFlagA, loaderByte, cacheFlag, busy3);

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
    page.form.addCommand(backCommand2);
    page.form.addCommand(okCommand);
    if (settings.topBottomControls && !busy3) {
      page.form.addCommand(topCommand);
      page.form.addCommand(bottomCommand);
    }

    HistoryEntry entry = null;
    if (((viewType == 5) || (viewType == 32))
        && (inputStream == null) && !"myinfo://".equals(currentFolder)
        && (currentFolder != null) && !currentFolder.startsWith("event://")) {
      entry = new HistoryEntry(currentFolder, viewType);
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
    String title = null;
    Vector sections = new Vector();

    try {

      Item item = null;

      boolean newLine = false;
      boolean expectedClose = false;
      Vector note = null;
      Command lCommandForm = null;
      String pageTitle = null;
      boolean globalSpacing = false;

      // the loop ends when reading the input throws
      while (true) {

        // A trailing newline in the previous text asks for a line break before the next item,
        // whatever that item turns out to be.
        if (expectedClose) {
          expectedClose = false;
          newLine = true;
        }

        try {
          byte cmd = readByte();

          lCommandForm = null;
          item = null;
          boolean open = false;

          switch (cmd) {
          case 1: {
            byte pos = readByte();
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
                expectedClose = true;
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
              page.actions.addElement(new CommandBinding(null, text, (byte) 11, null, (String) null, note));
              note = null;
              setFontSize(text, pos, size);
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
                lCommandForm = new Command("Save attachment", Command.ITEM, 4);
                item.addCommand(lCommandForm);
                page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 8, name, url, null));
              }
              if (isImage) {
                // Grouping is (inputStream set and local url) or busy3. In those cases only the
                // save command, if any, is kept. The break leaves only the switch, so the item is
                // still appended below.
                if (inputStream != null && isNumericVersion(url) || busy3) {
                  break;
                }
                Command share = new Command("Share", Command.ITEM, 4);
                item.addCommand(share);
                page.actions.addElement(new CommandBinding(share, item, (byte) 21, name, data, null));
                lCommandForm = new Command("Image", Command.ITEM, 2);
                item.addCommand(lCommandForm);
                CommandBinding binding = new CommandBinding(lCommandForm, item, (byte) 22, name, url, null);
                binding.state = 7;
                page.actions.addElement(binding);
                break;
              }
              if (inputStream == null) {
                lCommandForm = new Command("Select", Command.ITEM, 1);
                item.addCommand(lCommandForm);
                page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 1, name, url, null));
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
                lCommandForm = new Command("Open", Command.ITEM, 1);
                page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 3, imageUrl, imageUrl, note));
              } else {
                byte flags = 0;
                // Flags are set only for remote images outside the zoom view. Bit 8 adds saving
                // when a file store exists. The Image command is bound only when some flag is set.
                if (!busy3 && !placeholder && !isNumericVersion(imageUrl)) {
                  flags = 7;
                }
                if ((attachmentPicker != null) && !placeholder) {
                  if (busy3) {
                    Command save = new Command("Save", Command.ITEM, 4);
                    item.addCommand(save);
                    page.actions.addElement(new CommandBinding(save, item, (byte) 8, currentFolder, data, null));
                  } else {
                    flags |= 8;
                  }
                }
                lCommandForm = new Command("Share", Command.ITEM, 4);
                item.addCommand(lCommandForm);
                page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 21, imageUrl, data, null));
                if (flags != 0) {
                  lCommandForm = new Command("Image", Command.ITEM, 2);
                  item.addCommand(lCommandForm);
                  CommandBinding binding = new CommandBinding(lCommandForm, item, (byte) 22, imageUrl, imageUrl, note);
                  binding.data = data;
                  binding.state = flags;
                  page.actions.addElement(binding);
                }
                if ((linkUrl != null) && (linkUrl.length() != 0)) {
                  lCommandForm = new Command("Select link", Command.ITEM, 3);
                  item.addCommand(lCommandForm);
                  page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 2, imageUrl, linkUrl, null));
                }
              }
              note = null;
            }
            break;
          }

          case 4: {
            open = readBoolean();
            String textSmall = readString();
            String link = readString();
            byte s1 = readByte();
            byte s2 = readByte();

            // trim leading newlines
            while (textSmall != null && textSmall.length() != 0
                && textSmall.charAt(0) == '\n') {
              newLine = true;
              if (textSmall.length() == 1) {
                textSmall = null;
              } else {
                textSmall = textSmall.substring(1);
              }
            }

            // trim trailing while newline or whitespace
            while (textSmall != null && textSmall.length() != 0) {
              int end = textSmall.length();
              if (textSmall.charAt(end - 1) == '\n') {
                // the next item starts on a new line
                expectedClose = true;
                if (textSmall.length() == 1) {
                  textSmall = null;
                } else {
                  textSmall = textSmall.substring(0, end - 1);
                }
              } else {
                if (textSmall.charAt(end - 1) == ' ') {
                  if (textSmall.length() == 1) {
                    textSmall = null;
                  } else {
                    textSmall = textSmall.substring(0, end - 1);
                  }
                } else {
                  break;
                }
              }
            }

            // fall back to the link itself when there is no text
            if ((textSmall != null) && (textSmall.length() != 0)
                || ((textSmall = link) != null) && (textSmall.length() != 0)) {
              appendSpacer(page, newLine);
              item = new StringItem(null, textSmall, StringItem.HYPERLINK);

              if (open) {
                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
              }

              setFontSize((StringItem) item, s1, s2);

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
                lCommandForm = new Command(fillPlaceholder("Email '%1'", textSmall),
                    Command.ITEM, 1);
              }
              if (lCommandForm == null) {
                lCommandForm = new Command("Select link", Command.ITEM, 1);
              }

              // Open links are bound as kind 3, other links as kind 2.
              page.actions.addElement(new CommandBinding(lCommandForm, item, (open ? (byte) 3 : (byte) 2),
                  link, link, note));
              note = null;

              // match phonebook entries from the contact list
              ParsedAddress session;
              // SMS and Phone commands are offered only when a sender exists and the address
              // matches a stored contact.
              if (mailto
                  && ((connection != null) || (emailSender != null))
                  && ((session = findDuplicate(new ParsedAddress(address), contacts)) != null)) {
                if (hasAddress(session)) {
                  Command sms = new Command(fillPlaceholder("SMS '%1'", textSmall),
                      Command.ITEM, 2);
                  item.addCommand(sms);
                  page.actions.addElement(new CommandBinding(sms, item,
                      (byte) 12, address, address, null));
                }

                if ((session.extra != null) && (session.extra.length() != 0)) {
                  Command phone = new Command(fillPlaceholder("Phone '%1'", textSmall),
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
            form = createForm(readString());
            form.append(readString());
            confirmUrl = readString();
            form.addCommand(primaryCommand);
            form.addCommand(secondaryCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            break;
          }

          case 7: {
            contactsAdded = true;
            String name = readString();
            String email = readString();
            String extra = readString();
            String contactName = stripParentheses(name);
            ParsedAddress contact = new ParsedAddress(-1, contactName, email, extra);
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
              saveSettings2();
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
            section.name = readString();
            section.expanded = readBoolean();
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
                ChoiceGroup choice = new ChoiceGroup(null, (fieldType == 5) ? 1 : 2);
                String[] names = null;
                String[] values = null;
                // With a count of zero or less the arrays stay null and the loop does not run, so
                // the field gets null name and value arrays.
                if (size > 0) {
                  names = new String[size];
                  values = new String[size];
                }
                globalSpacing = addFontSample(page, globalSpacing);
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
              field.item = createTextField(null, fieldLabel, field.index, (field.type == 2) ? 65536 : 0);
              if (visible) {
                page.form.append(field.item);
              }
              page.actions.addElement(new CommandBinding(null, field.item, (field.type == 1) ? (byte) 19 : (byte) 20,
                  field, note));
              note = null;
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
              lCommandForm = new Command("Submit", Command.ITEM, 1);
              field.command = lCommandForm;
              // The section id, as a string, ties this Submit command to the fields of its own
              // section.
              page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 4, null,
                  "" + section.id, note));
              note = null;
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
            lCommandForm = new Command("Phone", Command.ITEM, 1);
            page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 6, number, number, note));
            note = null;
            break;
          }

          case 14: {
            captureUrl = readString();
            page.form.setTitle(captureUrl);
            mediaCapture = new MediaPlayerForm(display, captureUrl, page.form, true, cryptoEngine, null);
            mediaCapture.setCommandListener(this);
            display.setCurrent(mediaCapture);
            if (!mediaCapture.startPlayback()) {
              mediaCapture.shutdown(false);
              break;
            }
            if (attachmentPicker != null) {
              mediaCapture.addCommand(cmdOk);
            }
            break;
          }

          case 15: {
            // Notes pile up until the next item binding takes them, and then they are cleared.
            if (note == null) {
              note = new Vector();
            }
            note.addElement(readString());
            break;
          }

          case 16: {
            int count;
            if ((count = readInt()) > 0) {
              boolean multiple = readBoolean();
              String groupName = readString();
              ChoiceGroup choice = new ChoiceGroup(null, multiple ? 2 : 1);
              String[] names = new String[count];
              String[] values = new String[count];
              globalSpacing = addFontSample(page, globalSpacing);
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
            title = readString();
            break;

          case 18: {
            int count;
            if ((count = readInt()) > 0) {
              String caption = fillPlaceholder("(%1) links", "" + count);
              List list = new List(caption, 3);
              list.addCommand(backCommand2);
              list.addCommand(archiveCommand);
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
              lCommandForm = new Command("Select", Command.ITEM, 1);
              page.actions.addElement(new CommandBinding(lCommandForm, item, (byte) 18,
                  new ChoiceState(list, urls, flags), note));
              note = null;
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

          if ((item != null) && (lCommandForm != null)) {
            item.setDefaultCommand(lCommandForm);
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
                StringItem string = (StringItem) item;
                boolean itemAdd = globalSpacing;

                globalSpacing = addFontSample(page, itemAdd);

                page.form.append(string);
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
          // matches, and clearing the title makes that happen only once.
          if (((title) != null)
              && ((target = findItemByAnchor(page, title)) != null)) {
            title = null;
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
      // its own link list is the current screen.
      if ((page.type == 5)
          && ((current = display.getCurrent()) != page.form)
          && !(current instanceof Alert)) {

        boolean lAllow = true;
        if ((history != null) && (history.size() != 0)) {
          boolean found = false;
          for (int c = 0; c < history.size(); c++) {
            if (page == history.elementAt(c)) {
              found = true;
              break;
            }
          }
          if (!found) {
            lAllow = false;
          }
        } else {
          lAllow = false;
        }

        if (lAllow && (page.actions != null)) {
          int count = page.actions.size();
          for (int c = 0; c < count; c++) {
            CommandBinding binding = (CommandBinding) page.actions.elementAt(c);
            if ((binding.kind == 18)
                && (((ChoiceState) binding.target).bookmarks == current)) {
              lAllow = false;
              break;
            }
          }
        }

        if (lAllow) {
          display.setCurrent(page.form);
        }
      }

      // OK is only available while the page is loading.
      page.form.removeCommand(Pico.okCommand);

      if (((viewType == 5) || (viewType == 32))
          && (inputStream == null)
          && !"myinfo://".equals(currentFolder) && !busy3) {
        if ((currentFolder != null) && !currentFolder.startsWith("event://")) {
          page.form.addCommand(composeCommand);
        }
        page.form.addCommand(sendCommand);
      }

      // offer Find when the page has text or choices
      if (page.form != null) {
        int i2 = 0;
        int c2 = page.form.size();
        Item item;
        // Finds the first text or choice item. Find is offered only if there is one.
        while ((i2 < c2)
            && !((item = page.form.get(i2)) instanceof StringItem)
            && !(item instanceof ChoiceGroup)) {
          i2++;
        }
        if (i2 < c2) {
          page.form.addCommand(Pico.findCommand);
        }
      }

      if ((viewType == 10)
          && "myinfo://".equals(currentFolder)) {
        page.form.addCommand(okCommand2);
      }

      if (inputStream == null) {
        // Message views outside the zoom view get the message commands. Other pages get Save only
        // when page caching is on.
        if ((viewType == 4) && !busy3) {
          if (settings.saveMessages) {
            page.form.addCommand(saveEmailCommand);
          }
          page.form.addCommand(deleteCommand2);
          page.form.addCommand(deleteCommand);
          page.form.addCommand(markReadCommand);
          page.form.addCommand(forwardCommand);
          page.form.addCommand(cmdDetails);
          page.form.addCommand(moveCommand);
          page.form.addCommand(copyCommand);
        } else if (settings.savePages && !"myinfo://".equals(currentFolder) && !busy3) {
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
          deleteCacheStore();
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

      if (!busy3) {
        // Reload is not offered for view types 18 and 4.
        if ((viewType != 18) && (viewType != 4)) {
          page.form.addCommand(reloadCommand);
        }
      }
    }

    // The zoom flag applies to one page only and is reset here.
    busy3 = false;
  }

  // Static accessors for the shared ResetTask, which replays a saved page or message; each stands
  // for the Pico member named in it.

  static byte[] fetchBytes(Pico pico, int i) throws IOException {
    return pico.readBytes(i);
  }

  static String setPendingUrl(Pico pico, String url) {
    pico.currentFolder = url;
    return url;
  }

  static String getHeaderText(Pico pico) throws IOException {
    return pico.readString();
  }

  static String getPendingUrl(Pico pico) {
    return pico.currentFolder;
  }

  static boolean setNavigating(Pico pico, boolean flag) {
    pico.busy3 = flag;
    return flag;
  }

  static boolean isConnected(Pico pico) throws IOException {
    return pico.readBoolean();
  }

  static void applyStatusByte(Pico pico, byte status) {
    pico.showPage(status);
  }
}
