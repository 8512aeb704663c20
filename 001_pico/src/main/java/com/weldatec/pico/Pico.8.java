package com.weldatec.pico;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.storage.CookieStore;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.transport.HttpTransport;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class Pico extends MIDlet 
implements Host,
    CommandListener, 
    ItemCommandListener, 
    ItemStateListener,
    RecordComparator
{
    // Message counters shown on the statistics screen
    public static long lastSyncTime = 0L;
    public static long bytesReceivedTotal = 0L;
    public static long bytesSentMonth = 0L;
    public static long elapsedTime = 0L;

    // Main menu entry positions
    private int accountIndex;
    private int linkSetsIndex;
    private int composeIndex;
    private int listIndex;
    private int mainMenuLastIndex;
    private int contactsIndex;
    private int pageIndex;
    private int folderDepth;
    private int accountsItemIndex;
    private int aboutIndex;
    private int itemCount;
    private int pageIndex2;
    private int folderCount;
    private int attachmentIndex;

    static Display display;
    private List attachmentList;
    private List folderList;
    private Form resetConfirmForm;
    private Vector screenStack;
    private List mainList;
    private List accountList;
    private List accountsList;
    private List aboutForm = null;
    private Displayable returnScreen;
    private Vector accounts = new Vector();
    
    // Contacts
    private Vector contactsVector = new Vector();

    private Form helpForm = null;
    private Form advancedForm = null;
    private Form cookieForm = null;
    private Form imageForm = null;
    private Form basicAuthForm = null;
    private Form settingsForm = null;
    private Form advancedSettingsForm = null;
    private Form smsForm = null;
    private Form cacheForm = null;
    private Form fontSizeForm = null;
    private Form contactForm = null;
    public static int mode = 0;
    private Form phoneForm;
    private Displayable composeReturnScreen;
    private Form composeForm3;
    private StringItem recipientsSummary = null;
    private String messageText;
    private int priority;
    private Form composeForm4;
    public static boolean busy;
    public static boolean isOnline;
    public static byte[] buffer;
    private Vector historyItems = new Vector();
    private Vector feedItems = new Vector();
    private Vector cachedPages;
    private List bookmarkList;
    private Form linkOptionsForm;
    private ChoiceGroup groupingChoice;
    private Vector feeds;
    private List detailsMenu;

    // Main menu
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99);

    // Shortcuts
    private static Command newShortcutCommand = new Command("New shortcut", Command.SCREEN, 99);

    private static Command deliveryOptionsCommand = new Command("Delivery options", Command.SCREEN, 12);
    private static Command linkSetsCommand = new Command("Link sets", Command.SCREEN, 99);
    private static Command priorityCommand = new Command("Priority", Command.SCREEN, 10);
    private static Command cmdImport = new Command("Import", Command.SCREEN, 99);
    private static Command sendToCommand = new Command("Send to", Command.SCREEN, 2);
    private static Command formDataCommand = new Command("Form data", Command.SCREEN, 99);
    private static Command fontSizeCommand = new Command("Font size", Command.SCREEN, 99);
    private static Command savedPagesCommand = new Command("Saved pages", Command.SCREEN, 99);
    private static Command contactsCommand = new Command("Contacts", Command.SCREEN, 2);
    private static Command cmdSendSms = new Command("Send SMS", Command.SCREEN, 9);
    private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);
    private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 2);
    private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
    private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 1);

    // Tools | Settings
    private static Command cookiesCommand = new Command("Cookies", Command.SCREEN, 1);
    private static Command basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2);
    private static Command smsCommand = new Command("SMS", Command.SCREEN, 3);
    private static Command myInfoCommand = new Command("My info", Command.SCREEN, 4);
    private static Command resetCommand = new Command("Reset", Command.SCREEN, 2);

    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
    private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
    static final Command backCommand = new Command("Back", Command.BACK, 98);
    static final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command cmdAdd;
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);

    // Accounts, Tools
    static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
    static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 10);
    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    static final Command saveCommand2 = new Command("Save", Command.SCREEN, 13);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command imagesCommand = new Command("Images", Command.SCREEN, 3);

    private FetchWorker worker = null;
    private String emailAddress;
    private Object selectedItem;    
    private TextField incomingServerField;
    private TextField incomingPortField;
    private TextField outgoingServerField;
    private TextField hostField;
    private ChoiceGroup choiceA;
    private ChoiceGroup outgoingProtocolChoice;
    private ChoiceGroup choiceB;
    private int pendingIndex;
    private int lastSelection;
    private TextField passwordField;
    private Vector currentList;
    private String listTitle;
    private String listSubtitle;
    private Command currentCommand;
    public static Settings settings;
    private EmailAccount editor;
    public static String configurationProperty = null;
    public static ConnectionHandler contactService = null;
    public static AttachmentLoader attachmentLoader = null;
    public static CookieStore cacheStore = null;
    public static ProxyRelay emailService = null;
    public static HttpTransport codecStore = null;

    private void advancedSettingsAction(Command command) {
        if (command == imagesCommand) {
            // The images form is built once and reused. aboutListAction clears it, so the next
            // opening after that builds it again.
            if (imageForm != null) {
                display.setCurrent(imageForm);
                return;
            }
            imageForm = createForm("Image Settings");
            imageForm.setItemStateListener(this);
            imageForm.setCommandListener(this);
            imageForm.addCommand(cancelCommand);
            imageForm.addCommand(okCommand);
            
            ChoiceGroup choices;
            choices = new ChoiceGroup("Images: ", ChoiceGroup.EXCLUSIVE, new String[] {"On", "Off"}, null);
            // Index 0 is "On" and 1 is "Off", so the setting maps to these two positions.
            choices.setSelectedIndex((settings.loadImages ? 0 : 1), true);
            imageForm.append(choices);
            updateImageOptions();
            display.setCurrent(imageForm);
        } else if (command == cookiesCommand) {
            openEditor((byte)13, true, false, (byte)0, false);
            ((Thread) worker).start();
            return;
        } else if (command == cancelCommand) {
            // Cancel throws away the advanced settings form so it is rebuilt next time, then returns
            // to the settings screen.
            advancedSettingsForm = null;
            display.setCurrent(settingsForm);
        } else if (command == okCommand) {
            display.setCurrent(settingsForm);
            return;
        } else if (command == basicAuthCommand) {
            openEditor((byte)19, true, false, (byte)0, false);
            ((Thread) worker).start();
            return;
        } else if (command == smsCommand) {
            smsForm = createForm("SMS Settings");
            smsForm.append(
                createTextField("Max text msg length: ", "" + settings.smsLength, 4, TextField.NUMERIC));
            // The encoding, capture and delivery option items exist only when codecStore is
            // present. Anything that reads this form back must allow for them being missing.
            if (codecStore != null) {
            smsForm.append(
                createTextField("SMS character encoding: ", settings.smsCharset, 32, TextField.ANY));
            
            ChoiceGroup captureAs;
            captureAs = new ChoiceGroup("Capture photos as: ", ChoiceGroup.EXCLUSIVE, new String[] {"video", "image"}, null);
            // Index 1 means capture as image and 0 means video.
            captureAs.setSelectedIndex((settings.captureAsImage ? 1 : 0), true);
            smsForm.append(captureAs);

            final String[] deliveryOptionNames = 
                new String[] {"Get notified when message is read", "Send anonymously"};
            ChoiceGroup deliveryOptions = new ChoiceGroup("Delivery options", 
                    ChoiceGroup.MULTIPLE, deliveryOptionNames, null);
            // The option order is fixed: 0 is read notification and 1 is anonymous sending.
            deliveryOptions.setSelectedIndex(0, settings.notifyOnRead);
            deliveryOptions.setSelectedIndex(1, settings.sendAnonymously);
            smsForm.append(deliveryOptions);

            } 
            smsForm.addCommand(okCommand);
            smsForm.addCommand(cancelCommand);
            smsForm.setCommandListener(this);
            display.setCurrent(smsForm);
        } else if (command == savedPagesCommand) {
            cacheForm = createForm("Saved Pages Settings");
            ChoiceGroup saveGroup;
            String[] saveOptionNames;

            // Save msg command
            saveOptionNames = new String[] {"Enable 'Save msg' command"};
            // Each option is a separate one-item group, so in either group the option is always at
            // index 0.
            saveGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, saveOptionNames, null);
            saveGroup.setSelectedIndex(0, settings.saveMessages);
            cacheForm.append(saveGroup);

            // Save page command
            saveOptionNames = new String[] {"Enable 'Save page' command"};
            saveGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, saveOptionNames, null);
            saveGroup.setSelectedIndex(0, settings.savePages);
            cacheForm.append(saveGroup);

            cacheForm.setItemStateListener(this);
            cacheForm.addCommand(cancelCommand);
            cacheForm.addCommand(okCommand);
            cacheForm.setCommandListener(this);
            updateCacheForm();
            display.setCurrent(cacheForm);
        } else if (command == myInfoCommand) {
            openUrl("myinfo://", true, (byte)0, true);
        } else if (command == formDataCommand) {
            openEditor((byte)24, true, false, (byte)0, false);
            ((Thread) worker).start();
            return;
        } else if (command == fontSizeCommand) {
                fontSizeForm = createForm("Font Size");
                ChoiceGroup choices = new ChoiceGroup(
                    "Display content using size: ", 
                    ChoiceGroup.EXCLUSIVE,
                    new String[] {"Small", "Medium", "Large"}, null);
                // fontSize is used directly as the index, so it must be 0, 1 or 2 (Small, Medium,
                // Large). Any other value makes setSelectedIndex throw.
                choices.setSelectedIndex(settings.fontSize, true);
                fontSizeForm.append(choices);
                fontSizeForm.addCommand(okCommand);
                fontSizeForm.addCommand(cancelCommand);
                fontSizeForm.setCommandListener(this);
                display.setCurrent(fontSizeForm);
        } else if (command == linkSetsCommand) {
            linkOptionsForm = createForm("Link sets");
            linkOptionsForm.setCommandListener(this);
            linkOptionsForm.setItemStateListener(this);
            linkOptionsForm.addCommand(okCommand);
            linkOptionsForm.addCommand(cancelCommand);
            final String[] linkOptionNames = new String[] {"Enable grouping consecutive links into a '(N) links' button"};
            groupingChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, linkOptionNames, null);
            groupingChoice.setSelectedIndex(0, settings.groupingLinks);
            linkOptionsForm.append(groupingChoice);
            updateLinkOptions();
            display.setCurrent(linkOptionsForm);
        } else if (command == shortcutsCommand) {
            showTypingShortcuts();
        }
    }

    private void dialNumber(String phoneNumber) {
        try {
            // Any failure from the platform request, including an unsupported tel: scheme, ends up
            // as the same error message.
            platformRequest("tel:" + phoneNumber);
        } catch (Exception e) {
            showMessage((byte) -113, (byte) 3, "Unable to place this phone call");
        }
    }

    private void aboutListAction(Command command) {
        // Without the touchscreen interface, selecting an entry edits it
        if (command == List.SELECT_COMMAND && !settings.touchscreen) {
            command = editCommand;
        }
        currentCommand = command;
        emailAddress = null;
        selectedItem = null;
        helpForm = null;
        advancedForm = null;
        cookieForm = null;
        imageForm = null;
        basicAuthForm = null;
        incomingServerField = null;
        incomingPortField = null;
        outgoingServerField = null;
        hostField = null;
        contactForm = null;
        choiceA = null;
        outgoingProtocolChoice = null;
        choiceB = null;
        // A value of -1 means no pending entry and no previous selection.
        pendingIndex = -1;
        lastSelection = -1;
        passwordField = null;
        editor = null;
        // Every per-screen form, field and editor reference is dropped before this collection
        // hint, so the screens built for the previous command can be reclaimed before the next
        // command builds new ones.
        System.gc();

        if (command == cmdAdd) {
            selectedItem = null;
            showEditForm(null, null);
        } 
        else if (command == editCommand) {
            // This needs a non-empty list with a selection. The positions in aboutForm must match
            // currentList one to one, and getSelectedIndex returns -1 when nothing is selected,
            // which makes elementAt throw.
            selectedItem = currentList.elementAt(aboutForm.getSelectedIndex());
            showEditForm(null, null);
        }
        else if (command == deleteCommand) {
            // With confirmation on, the delete waits for the answer to prompt type 2. Otherwise
            // the selected entry is deleted at once.
            if (settings.confirmDelete) {
                Object object=currentList.elementAt(aboutForm.getSelectedIndex());
                ParsedAddress accountRecord = (ParsedAddress)object;
                String prompt=fillPlaceholder(
                    "Are you sure you want to delete '%1'?", accountRecord.describe());
                showConfirmDialog((byte)2, prompt);
            } else {
                deleteSelectedAccount();
            }
        } 
        else if (command == backCommand) {
            
            // The contacts list goes back to the main menu. Every other list goes back to
            // accountList.
            if (currentList == contactsVector) {
                display.setCurrent(mainList);
            } else {
                display.setCurrent(accountList);
            }
            
        } 
        else if (command == phoneCommand) {
          
                ParsedAddress contact=
                    (ParsedAddress)currentList.
                    elementAt(aboutForm.getSelectedIndex());
                String phone = contact.extra;
                if (phone == null || phone.length() == 0) {
                    showMessage((byte) -114, (byte) 3,
                        fillPlaceholder("Missing phone number for contact: '%1'", contact.describe())); 
                } else {
                    showPhoneForm(contact);
                }
        } 
        else if (command == cmdSendSms) {
            ParsedAddress contact=
                (ParsedAddress)currentList.
                elementAt(aboutForm.getSelectedIndex());
               
                // The contact needs an SMS address. The message that explains why not depends on
                // which messaging service is present.
                if (hasRecipientInfo(contact)) {
                    showSmsForm(contact, null, null, null);
                } 
                else if (codecStore != null) {
                    showMessage((byte) -88, (byte) 3, 
                        fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'",
                        contact.describe())); 
                } else if (emailService != null) {
                    showMessage((byte) -114, (byte) 3,
                        fillPlaceholder("Missing phone number for contact: '%1'", contact.describe()));                 
                }
        } 
        else if (command == cmdImport) {
            importContacts(false);
        }            
    }
    
    private boolean isTopScreenType(byte type) {
        // An empty stack or a null top entry counts as no match.
        if (screenStack != null && screenStack.size() > 0) {
            PageState entry=
                (PageState)screenStack.
                    lastElement();

            if (entry != null) { 
                if (entry.type == 4) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    
    private void showTopScreen() {
        // When the stack is empty this does nothing, and the current screen stays.
        if (screenStack != null && screenStack.size() > 0) {
            PageState entry=
                (PageState)screenStack.
                    lastElement();
            
            if (entry != null) {
                display.setCurrent(entry.form);
            }
        }
    }

    private void showComposeForm(Form form, boolean forPhoneOnly, ParsedAddress contact) {
        ParsedAddress[] contactArray = null;
        // A single contact is wrapped as a one-element array. A null contact passes no recipients
        // at all.
        if (contact != null) {
            contactArray = new ParsedAddress[] {contact};
        }
        // SMS is enabled for phone-only use, or whenever codecStore is absent.
        boolean smsEnabled = forPhoneOnly || codecStore == null;
        openCompose(0, -1, contactArray, null, null, 
                null,
                null,
                null, 
                null,
                -1, 
                forPhoneOnly, 
                smsEnabled,
                false);
        returnScreen = form;
    }

    private void showPhoneForm(ParsedAddress contact) {

        // The screen shown before the phone form is recorded so that leaving the form can go back
        // to it.
        composeReturnScreen = display.getCurrent();

        phoneForm = createForm("Phone");
        // A null contact opens the form with an empty number field.
        String toPhone = contact == null ? null : contact.extra;
        TextField toField = createTextField("Phone #: ", toPhone, 32, TextField.PHONENUMBER);
        phoneForm.append(toField);
        
        showComposeForm(phoneForm, true, contact);
        phoneForm.addCommand(contactsCommand);
        phoneForm.addCommand(phoneCommand);
        phoneForm.addCommand(cancelCommand);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
    }

    private void showSmsForm(ParsedAddress contact, String number,
        byte[] photo, String msg) {
            
        composeForm4 = null;
        // Priority is always reset to 1 here, so a new form always shows "Normal".
        priority = 1;
        messageText = number;
        // The photo goes into the shared static buffer, which the image item below and the
        // remove-image command use.
        buffer = photo;
        composeReturnScreen = display.getCurrent();
        composeForm3 = createForm("Send SMS");
        TextField text = createTextField("Msg: ", 
            msg, settings.smsLength, TextField.ANY);
        composeForm3.append(text);
        if (codecStore != null) { 
            StringItem status = new StringItem("Priority: ", null);
            String s;
            if (priority == 0) {
                s = "High";
            } else if (priority == 1) {
                s = "Normal";
            } else {
                s = "Low";
            }

            status.setText(s + "\n");
            composeForm3.append(status);
        }
        if (codecStore != null && attachmentLoader != null) {
            StringItem status = new StringItem("Attachments: ", null);
            busy = false;
            status.setText("None\n");
            composeForm3.addCommand(attachFileCommand);
            composeForm3.append(status);
        }
        if (codecStore != null) {
            if (cacheStore != null) composeForm3.addCommand(snapPhotoCommand);
            
            if (buffer == null) {
                composeForm3.append(new StringItem("Image: ", "None\n"));
                isOnline = false;
            }
            else try {
                composeForm3.append(
                    new ImageItem("Image: ", 
                        Image.createImage(buffer, 0, buffer.length),
                            ImageItem.LAYOUT_DEFAULT, "[image]"));
                composeForm3.addCommand(removeImageCommand);
                isOnline = true;
            } catch (Exception ignore) {
                buffer = null;
            }
        }

        recipientsSummary = new StringItem("To: ", null);
        if (contact != null) {
            recipientsSummary.setText(contact.describe() + "\n");
        } else {
            recipientsSummary.setText("None\n");
        }
        composeForm3.append(recipientsSummary);
        
        showComposeForm(composeForm3, false, contact);

        if (codecStore != null) {
            composeForm3.addCommand(priorityCommand);
        }
        composeForm3.addCommand(sendToCommand);
        returnScreen = composeForm3;
        // When attachments are not supported, any previous attachment list is cleared so it does
        // not carry over to this message.
        if (codecStore == null || attachmentLoader == null) {
            attachmentList = null;
        }
        
        if (codecStore != null) {
            composeForm3.addCommand(deliveryOptionsCommand);
        }
        
        composeForm3.addCommand(cancelCommand);
        composeForm3.addCommand(sendCommand);

        composeForm3.setCommandListener(this);
        display.setCurrent(composeForm3);
    }
    
    private void showTypingShortcuts() {
        
        detailsMenu = new List("Typing Shortcuts", List.IMPLICIT);
                
        int count = 0;
                
        // The feeds vector must be set before this screen opens. The list positions follow its
        // order, so a list index is also an index into feeds.
        for (count = 0; count < feeds.size(); ++count) {
            Shortcut item=(Shortcut)feeds.elementAt(count);
            detailsMenu.append(item.shortcut, null);
        }        
        
        detailsMenu.addCommand(backCommand);
        detailsMenu.addCommand(newShortcutCommand);
        // Edit and Delete appear only when there is at least one shortcut, so they never act on an
        // empty selection.
        if (detailsMenu.size() > 0) {
            detailsMenu.addCommand(editCommand);
            detailsMenu.addCommand(deleteCommand);
        }
        detailsMenu.setCommandListener(this);
        
        display.setCurrent(detailsMenu);
    }
    
    private void showLinkSets(String title) {
        
        // With no title given, the title is the selected string of the current screen. That screen
        // must be a List with a selection, or the cast or getString fails.
        if (title == null) {
            List current=(List)display.getCurrent();
        
            int sel = current.getSelectedIndex();
            title = current.getString(sel);
        }
            
        // Choosing the link-sets entry on the main menu lists historyItems. Every other caller
        // gets feedItems.
        if (mainList.getSelectedIndex() == linkSetsIndex) {
            cachedPages = historyItems;
        } else {
            cachedPages = feedItems;
        }
        
        bookmarkList = new List(title, List.IMPLICIT);
        
        int count = 0;
          
        for (count = 0; count < cachedPages.size(); ++count) {
            SavedPage item=(SavedPage)cachedPages.elementAt(count);
            bookmarkList.append(item.title, null);
        }
        
        // After the loop, count equals the number of pages. Open and Delete are offered only when
        // there is at least one page, so they always have a valid selection.
        if (count > 0) {
            bookmarkList.addCommand(openCommand);
            bookmarkList.addCommand(deleteCommand);
            bookmarkList.addCommand(deleteAllCommand);
        }
        
        bookmarkList.addCommand(backCommand);
        bookmarkList.setCommandListener(this);    
        display.setCurrent(bookmarkList);
    }
    
    private void mainListAction(Command command) {
        // With the touchscreen interface, the list's own select command also opens the chosen
        // entry.
        if (command == selectCommand || 
            (settings.touchscreen && command == List.SELECT_COMMAND)) {
            int selected = mainList.getSelectedIndex();
                 
            if (selected == accountIndex) {
            
                display.setCurrent(accountList);

            } else if (selected == linkSetsIndex) {
                
                display.setCurrent(accountsList);
                
            } else if (selected == composeIndex) {
                                
                showSmsForm(null, null, null, null);
                
            } else if (selected == listIndex) {

                Pico pico = this;
                pico.showPhoneForm((ParsedAddress)null);

            } else if (selected == mainMenuLastIndex) {
                
                attachmentLoader.show(this, display, mainList, true, null, null, settings.touchscreen, settings.confirmDelete);
                
            } else if (selected == contactsIndex) {

                // aboutForm is cleared so rebuildAccountList builds a new list for the contacts.
                aboutForm = null;
                currentList = contactsVector;
                listTitle = "Contacts";
                listSubtitle = "Picoc";
                rebuildAccountList();
                // With no contacts, the list is not shown. When there is no phone contact source,
                // this goes straight to the new-contact form; otherwise it offers to import first.
                if (contactsVector.size() == 0) {
                    if (contactService == null) {
                        // The list passed here is the freshly rebuilt aboutForm.
                        commandAction(newContactCommand, aboutForm);
                    } else {
                        showConfirmDialog((byte)13, "Import contacts from phone contact list into Pico?");
                    }
                } else {
                    display.setCurrent(aboutForm);
                }
                
            } else if (selected == (pageIndex)) {
                    
                settingsForm = createForm("Settings");
                
                TextField newPasswordField = createTextField("Pico password: ", settings.password, 32, TextField.PASSWORD);
                settingsForm.append(newPasswordField);

                ChoiceGroup group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, 
                    new String[] {"Enable touchscreen interface"}, null);
                group.setSelectedIndex(0, settings.touchscreen);
                settingsForm.append(group);

                group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, 
                    new String[] {"Confirm deletions"}, null);
                group.setSelectedIndex(0, settings.confirmDelete);
                settingsForm.append(group);

                group = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, 
                    new String[] {"Enable typing shortcuts"}, null);
                group.setSelectedIndex(0, settings.shortcutsEnabled);
                settingsForm.append(group);
                    
                settingsForm.addCommand(okCommand);
                settingsForm.addCommand(advancedCommand);
                settingsForm.addCommand(cancelCommand);
                settingsForm.setCommandListener(this);

                display.setCurrent(settingsForm);
                        
            } else if (selected == (folderDepth)) {
                    
                resetConfirmForm = createForm("Statistics");
                resetConfirmForm.addCommand(okCommand);
                resetConfirmForm.addCommand(resetCommand);
               
                // The counts shown follow which services exist. With both present the line ends
                // like ", 3 SMS, 1 MMS messages"; with only emailService it ends ", 3 SMS
                // messages"; with neither, only the data size appears.
                String usage = "Since reset: " + formatSize(settings.resetBytes) + " data";
                if (emailService != null || codecStore != null) { 
                    // lastSyncTime and bytesSentMonth are shown as the SMS and MMS counts since
                    // reset. Below, bytesReceivedTotal and elapsedTime are shown as this month's
                    // SMS and MMS counts.
                    usage += ", " + lastSyncTime + " SMS";
                }
                if (codecStore != null) {
                    usage += ", " + bytesSentMonth + " MMS";
                }
                if (emailService != null || codecStore != null) {
                    usage += " messages";
                }
                usage += "\n";
                resetConfirmForm.append(usage);
                
                String resetDate;
                // A resetTime of 0 means the counters were never reset.
                if (settings.resetTime == 0L) {
                    resetDate = "Never";
                } else {
                    Date date = new Date(settings.resetTime);
                    Calendar calendar = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
                    calendar.setTime(date);
                    // Calendar.MONTH counts from 0, so January (0) is shown as 1. The date is
                    // written day/month/year in the default time zone.
                    resetDate =
                           "" + calendar.get(Calendar.DATE) + "/"
                          + (calendar.get(Calendar.MONTH) + 1) + "/"
                          + calendar.get(Calendar.YEAR);
                
                }
                resetConfirmForm.append("Reset date: " + resetDate 
                    + "\n");
                resetConfirmForm.append("Data this month: " + formatSize(settings.monthlyBytes) + "\n");
                if (emailService != null || codecStore != null) { 
                    resetConfirmForm.append("SMS this month: " + bytesReceivedTotal + "\n");
                }
                if (codecStore != null) {
                    resetConfirmForm.append("MMS this month: " + elapsedTime + "\n");
                }
                resetConfirmForm.setCommandListener(this);
                display.setCurrent(resetConfirmForm);
            
            } else if (selected == (accountsItemIndex)) {
                openUrl("http://proxy.vendor.example/app/2.3/usersguide.html", true, (byte)0, true);
            } else if (selected == (aboutIndex)) {
                openUrl("http://proxy.vendor.example/app/2.3/about.html", true, (byte)0, true);
            } else if (selected == (itemCount)) {
                // With no email account, the invitation goes out as an SMS when a messaging
                // service exists. Otherwise the user is told to set up an account first.
                if (accounts == null || accounts.size() == 0) {
                    if (codecStore != null || emailService != null) {
                        showSmsForm(null, null, null, 
                            "Check out Pico, a free productivity app from Example Labs. Download by entering http://vendor.example/wap into the browser on your phone.");
                    } else {
                        showMessage((byte) 106, (byte) 3, 
                            "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'"); 
                    }
                } else {

                    openCompose(0, -1, null, null, null, 
   "Check out Pico!", "I wanted to let you know about Pico, a fast, free and feature-" + 
   " rich mobile application from Example Labs (http://www.vendor.example) " +
   "that runs on any Java- enabled or Symbian cellphone. Pico includes an email client" +
   " (simple account setup, attachments, HTML messages, automatic spam removal), a full HTML"+ 
   " Web browser (links, graphics, bookmarks), an SMS / MMS client (send photos, files," +
   " text), file explorer (preview, launch, create, delete) and much more. Download this" + 
   " free app by entering http://vendor.example/wap into the browser on your phone and" +
   " clicking on the download link -- enjoy!", null, null, -1, false, false, true);
                    showComposeScreen();
                }
            } else if (selected == (folderCount)) {
                openUrl("http://proxy.vendor.example/app/2.3/privacy.html", true, (byte)0, true);
            } else if (selected == (pageIndex2)) {
                openUrl("http://support/", true, (byte)0, true);
            } 
        } else if (command == exitCommand) {
            // notifyDestroyed does not make the platform call destroyApp, so the settings are
            // saved here first or they would be lost on exit.
            saveSettingsQuietly();
            notifyDestroyed();
        }
    }
}
