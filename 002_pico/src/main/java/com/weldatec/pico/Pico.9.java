package com.weldatec.pico;
import java.util.Date;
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
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * One instance serves as the command, item-command and item-state listener for every screen it
 * builds. Handlers tell screens apart by the Command objects and by the fields holding each
 * screen.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener,
        RecordComparator
{
    private boolean exiting;
    private Displayable currentScreen;

    // usage statistics
    public static long sessionBytes = 0L;
    public static long sessionTime = 0L;
    public static long sessionRequests = 0L;

    // home screen
    private int inboxIndex;
    private int accountsIndex;
    private int browseIndex;
    private int composeMenuIndex;
    private int idxPhone;
    private int draftsIndex;
    private int accountIndex;
    private int aboutMenuIndex;
    private int archiveIndex;
    private int contactsIndex;

    // help
    private int labelIndex;
    private int errorCount;
    private int folderIndex;
    private int accountIndex2;
    private int serverIndex;

    // email menu items
    private int draftsIndex2;
    private int COMPOSE_TO;
    private int COMPOSE_FROM;
    private int COMPOSE_CC;
    private int COMPOSE_BCC;
    private int COMPOSE_SUBJECT;
    private int COMPOSE_ATTACH;
    private int COMPOSE_CANCEL;

    // settings
    private int generalSettingsIndex;
    private int touchscreenSettingsIndex;
    private int browserSettingsIndex;
    private int smsSettingsIndex;
    private int rssSettingsIndex;
    private int twitterSettingsIndex;
    private int cookiesIndex;
    private int authIndex;
    private int imageSettingsIndex;
    private int savedPagesSettingsIndex;
    private int myInfoIndex;
    private int formDataIndex;
    private int linkSetsIndex;
    private int miscSettingsIndex;

    static Display display;
    private List attachmentList;
    private String pageCacheName;
    private Form searchForm;
    private Vector history;
    private List mainList;
    private List accountList2;
    private List browseList;
    private List browseList2;
    private List aboutScreen;
    private List accountList3 = null;
    private List searchAccountsList;
    private int replyType;
    private TextBox bodyBox;
    private Form nameForm;
    private Displayable composeScreen;
    private Vector accounts2 = new Vector();
    private Vector contacts = new Vector();
    private Form editForm = null;
    private Form detailForm = null;
    private Form optionsForm = null;
    private Form urlForm = null;
    private List settingsList;
    private Form imagesForm = null;
    private Form extraForm = null;
    /**
     * -1 means the message being composed has no stored draft record yet.
     */
    private static int draftRecordId;
    private static Command confirmedCommand;
    private Form phoneForm;
    private Displayable returnScreen;
    private Form messageForm;
    private String messageFileType;
    private Form messageDetailsForm;
    public static TextBox searchBox = null;
    public static boolean fileAttached;
    public static boolean isOnline;
    public static byte[] buffer;
    private Vector deletedAccounts = new Vector();
    private Vector deletedFolders = new Vector();
    private Vector activeLinks;
    private List currentList;
    private Form linkSetsForm;
    private List shareList;
    private Form nameEntryForm;
    private Displayable nameReturnScreen;
    private Displayable nameCancelScreen;

    // per-screen commands
    private static Command sharedImageCommand = new Command("Shared image", Command.SCREEN, 2);
    static final Command shareCommand = new Command("Share", Command.SCREEN, 100);
    private static Command cmdDeliveryOptions;
    private static Command importCommand;
    private static Command ccCommand;
    private static Command fromCommand;
    private static Command bccCommand;
    private static Command toCommand;
    private static Command contactsCommand;
    private static Command subjectCommand;
    private static Command smsCommand;
    private static Command msgBodyCommand;
    private static Command attachmentsCommand;
    private static Command cmdAttach;
    private static Command cmdRemoveAttach;
    private static Command cmdSendMessage;
    private static Command cmdReplaceAttach;
    private static Command searchCommand;
    private static Command resetCommand;
    static final Command okCommand;
    private static Command primaryCommand;
    private static Command secondaryCommand;
    static final Command okCommand2;
    private static Command nextCommand;
    static final Command backCommand;
    private static Command cmdOk;
    private static Command saveExitCommand;
    private static Command selectCommand;
    private static Command exitCommand;
    static final Command backCommand2;
    static final Command openCommand;
    private static Command activeCommand;
    private static Command addCommand;
    private static Command cmdCall;
    static final Command refreshCommand2;
    static final Command cmdSave;
    static final Command deleteCommand2;
    static final Command cancelCommand;
    private static Command cmdClearHistory;
    static final Command archiveCommand;
    private static Command previewCommand;

    private FetchWorker worker = null;
    private Object accountSettings;
    private String currentFolder;
    private TextField nameField;
    private TextField urlField;
    private TextField userField;
    private TextField passwordField;
    private ChoiceGroup typeChoice;
    private ChoiceGroup modeChoice;
    private ChoiceGroup optionChoice;
    private int previousChoiceIndex;
    private int selectedChoiceIndex;
    private TextField valueField;
    private Vector currentItems;
    private String currentTitle;
    private String activeTitle;
    private Command lastCommand;
    public static Settings settings;
    private EmailAccount currentAccount;

    public static String platformName;
    public static String appVersion;
    public static String deviceModel;
    public static String localeName;
    public static String encodingName;
    public static String configurationName;
    public static String profileName;
    public static Font font;

    // optional capabilities, null when not available on the device
    public static com.weldatec.importer.ConnectionHandler mailer;
    public static com.weldatec.files.AttachmentLoader attachmentPicker;
    public static com.weldatec.storage.CookieStore cryptoEngine;
    public static com.weldatec.relay.ProxyRelay connection;
    public static com.weldatec.transport.HttpTransport emailSender;
    private RecordPage currentView = null;

    private void finishDraftSave()
    {
        if (confirmedCommand == cmdOk) {
        	// Read before saving, so the alert reports whether this save created the draft or
        	// updated an existing one. A draftRecordId of -1 means no stored draft yet.
        	boolean originallyNew = (draftRecordId == -1);
			
			boolean result = saveDraft();
			if (!result) {
				showAlert((byte) -117, (byte) 3, "Failed to save this draft");
				return;
			} else {
                if (originallyNew) {
				    showAlert((byte) -116, (byte) 1, "Successfully saved message in 'Pico -> Email -> Drafts'");
                } else {
                    showAlert((byte) -115, (byte) 1, "Successfully updated message in 'Pico -> Email -> Drafts'");
                }
			}
        }
		// save, then leave the compose screen
		else {
			boolean result = saveDraft();
			if (result) {
				showSelectedMenu();
			} else {
				composeScreen = display.getCurrent();
				showAlert((byte) -117, (byte) 3, "Failed to save this draft");
			}			
		}
    }

    private void confirmDraftSave()
    {
        // The compose screen is captured before a prompt can replace it on the display.
        composeScreen = display.getCurrent();
        // Replies and forwards (replyType above zero) must be confirmed, because the quoted
        // original is not kept with a draft. New messages are saved with no prompt.
        if (replyType > 0) {
            confirm((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item. Proceed?");
        } else {
            finishDraftSave();
        }
    }

    private void handleNameFormCommand(Command cmd)
    {
        if (cmd == backCommand) {
            // Only a message started from Inbox -> Compose is offered a draft save. Every other
            // path just confirms that sending is abandoned.
            composeScreen = display.getCurrent();
            if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == draftsIndex2) {
                confirm((byte) 6, "Would you like to save this draft message?");
            } else {
                confirm((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (cmd == msgBodyCommand) {
            display.setCurrent(bodyBox);
        } else if (cmd == toCommand) {
            openToList();
        } else if (cmd == ccCommand) {
            openCcList();
        } else if (cmd == bccCommand) {
            openBccList();
        } else if (cmd == fromCommand) {
            refreshFromList();
        } else if (cmd == previewCommand) {
            showPreview();
        } else if (cmd == attachmentsCommand) {
            showAttachments();
        } else if (cmd == cmdOk || cmd == saveExitCommand) {
            // finishDraftSave reads confirmedCommand to decide between staying on the compose
            // screen and leaving it, so it must be set before confirmDraftSave runs.
            confirmedCommand = cmd;
            confirmDraftSave();
        } else if (cmd == sharedImageCommand) {
            showSharedImage();
        }
    }

    private void handleReplyCommand(Command cmd)
    {
        if (cmd == backCommand) {
            composeScreen = display.getCurrent();
            if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == draftsIndex2) {
                confirm((byte) 6, "Would you like to save this draft message?");
            } else {
                confirm((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (cmd == subjectCommand) {
            display.setCurrent(nameForm);
        } else if (cmd == toCommand) {
            openToList();
        } else if (cmd == ccCommand) {
            openCcList();
        } else if (cmd == bccCommand) {
            openBccList();
        } else if (cmd == fromCommand) {
            refreshFromList();
        } else if (cmd == previewCommand) {
            showPreview();
        } else if (cmd == attachmentsCommand) {
            showAttachments();
        } else if (cmd == cmdOk || cmd == saveExitCommand) {
            confirmedCommand = cmd;
            confirmDraftSave();
        } else if (cmd == sharedImageCommand) {
            showSharedImage();
        }
    }

    private void handleMainFormCommand(Command cmd)
    {
        if (cmd == backCommand2) {
            display.setCurrent(accountList2);
        } else if (cmd == nextCommand) {
            String searchString = ((TextField)searchForm.get(0)).getString();
            // Blank or whitespace-only input is rejected before any account is searched.
            if (searchString == null || searchString.trim().length() == 0) {
                showAlert((byte) 100, (byte) 3, "Enter at least one search word");
            } else {
                // With one account there is nothing to choose. searchAccountsList is cleared so
                // saveSettings (the search request) sees no account picker.
                if (accounts2.size() == 1) {
                    searchAccountsList = null;
                    saveSettings();
                } else {
                    searchAccountsList = new List("Accounts to Search", List.MULTIPLE);
                    fillList(searchAccountsList, accounts2, null, false, true);
                    searchAccountsList.addCommand(backCommand2);
                    searchAccountsList.addCommand(searchCommand);
                    searchAccountsList.setCommandListener(this);
                    display.setCurrent(searchAccountsList);
                }
            }
        }
    }

    private void handleSearchResultCommand(Command cmd)
    {
        if (cmd == backCommand2) {
            display.setCurrent(searchForm);
        } else if (cmd == searchCommand) {
            // At least one account must be checked in the multiple-choice list.
            if (countSelected(searchAccountsList) == 0) {
                showAlert((byte) 102, (byte) 3, "Select at least one account to search");
            } else {
                saveSettings();
            }
        }
    }

    private void handleStatsCommand(Command cmd)
    {
        if (cmd == okCommand2 || cmd == backCommand2) {
            display.setCurrent(aboutScreen);
        } else if (cmd == resetCommand) {
            settings.resetBytes = 0L;
            sessionBytes = 0L;
            sessionTime = 0L;
            // The statistics period restarts now, and the settings are saved so the reset survives
            // a restart.
            Date dnow = new Date();
            settings.resetTime = dnow.getTime();
            saveSettings2();
            // Re-dispatches selectCommand against helpList, whose highlighted entry is unchanged,
            // so the statistics screen is rebuilt from the values just reset.
            commandAction(selectCommand, aboutScreen);
        }
    }

    private void updateLinkSetsForm()
    {
        // Item 1 exists only while option 0 of item 0 is selected, and it is removed when that
        // option is cleared.
        if (((ChoiceGroup) linkSetsForm.get(0)).isSelected(0)) {
            linkSetsForm.append(createTextField("Minimum number of links in a set: ", String.valueOf(settings.minLinksInSet), 3, TextField.NUMERIC));
        } else {
            if (linkSetsForm.size() > 1) {
                linkSetsForm.delete(1);
            }
        }
    }

    private void updateImageQualityChoice()
    {
        if (((ChoiceGroup) imagesForm.get(0)).isSelected(0)) {
            // The size check stops repeated state changes from appending a second quality choice.
            if (imagesForm.size() == 1) {
                // Choice positions 0..2 map straight to settings.imageQuality, which
                // handleSettingsCommand stores back as a byte.
                ChoiceGroup imageQuality = new ChoiceGroup("Image quality: ", ChoiceGroup.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
                imageQuality.setSelectedIndex(settings.imageQuality, true);
                imagesForm.append(imageQuality);
            }
        } else {
            if (imagesForm.size() > 1) {
                imagesForm.delete(1);
            }
        }
    }

    private void showTwitterForm(Displayable nextScreen, Displayable previousScreen, boolean okEnabled)
    {
        // These are kept for the form's command handling: one screen follows OK or Save, the other
        // follows Back.
        this.nameReturnScreen = nextScreen;
        this.nameCancelScreen = previousScreen;

        nameEntryForm = createForm("Twitter");
        // OK continues to the next screen, while Save appears when the form is only editing the
        // stored setting.
        if (okEnabled) {
            nameEntryForm.addCommand(okCommand2);
        } else {
            nameEntryForm.addCommand(cmdOk);
        }
        nameEntryForm.addCommand(backCommand);
        nameEntryForm.append(createTextField("Twitter username or email: ", settings.twitterUser, 64, 0));
        nameEntryForm.setCommandListener(this);
        display.setCurrent(nameEntryForm);
    }
	
	 private void placePhoneCall(String uri)
    {
    	try {
			// Any failure from the platform request, including an unsupported tel: scheme, ends in
			// an alert rather than propagating.
			platformRequest("tel:" + uri);
		} catch (Exception e) {
			showAlert((byte) -113, (byte) 3, "Unable to place this phone call");
		}
    }

    private void handleContactListCommand(Command cmd)
    {
        // On non-touch devices the select key acts as Edit. On touchscreens SELECT_COMMAND matches
        // no branch below and only clears state.
        if (cmd == List.SELECT_COMMAND && !settings.touchscreen) {
            cmd = refreshCommand2; // select highlighted entry
        }
        lastCommand = cmd;

		// drop the editing state of the previously shown item
        accountSettings = null;
        urlForm = null;
        editForm = null;
        detailForm = null;
        imagesForm = null;
        optionsForm = null;
        nameField = null;
        urlField = null;
        userField = null;
        passwordField = null;
        extraForm = null;
        typeChoice = null;
        modeChoice = null;
        optionChoice = null;
        previousChoiceIndex = -1;
        selectedChoiceIndex = -1;
        valueField = null;
        currentAccount = null;
        System.gc();

        if (cmd == activeCommand) {
            accountSettings = null;
            showAccountForm(null, null);
        } else if (cmd == refreshCommand2) {
            // Requires a highlighted entry. getSelectedIndex returns -1 on an empty list, and
            // elementAt would then throw.
            accountSettings = currentItems.elementAt(accountList3.getSelectedIndex());
            showAccountForm(null, null);
        } else if (cmd == deleteCommand2) {
            if (settings.confirmDelete) {
                ParsedAddress item = (ParsedAddress)currentItems.elementAt(accountList3.getSelectedIndex());
                confirm((byte) 2, fillPlaceholder("Are you sure you want to delete '%1'?", item.format()));
            } else {
                deleteSelectedRecord();
            }
        } else if (cmd == backCommand2) {
			// Contacts return to the home list, while other item lists return to the account list.
			if (currentItems == contacts) {
				display.setCurrent(mainList);
		    } else {
		        display.setCurrent(accountList2);
		    }            
        } else if (cmd == cmdCall) {
            ParsedAddress contact = (ParsedAddress)currentItems.elementAt(accountList3.getSelectedIndex());
            if (contact.extra != null && contact.extra.length() != 0) {
                showPhoneForm(contact);
            } else {
                showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", contact.format()));
            }
        } else if (cmd == smsCommand) {
            ParsedAddress contact = (ParsedAddress)currentItems.elementAt(accountList3.getSelectedIndex());
            if (hasAddress(contact)) {
                showSmsForm(contact, null, null, null);
            } else {
                // Without an SMS sender, the missing-number alert appears only when a connection
                // exists. With neither, the command silently does nothing.
                if(emailSender == null)
                {
                	if(connection != null)
                	{
			            showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", contact.format()));
                	}
                	return;
                }
                showAlert((byte) -88, (byte) 3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", contact.format()));
            }
        } else if (cmd == importCommand) {
            importContacts(false);
        } else if (cmd == shareCommand) {
            shareList = null;
            accountSettings = currentItems.elementAt(accountList3.getSelectedIndex());
            stopWorker();
            showShareOptions();
        }
    }

    private void handleHistoryCommand(Command cmd)
    {
        if (cmd == primaryCommand) {
            PageInfo item = currentItem(-1);
            currentFolder = null;
            // The loader is created first. Its parameters go out in this order between startLoader
            // and worker.start().
            startLoader((byte) 4, true, settings.loadImages, settings.imageQuality, settings.saveMessages, null);
            loadAccountSettings(item.id);
			sendStatus(item.charset);
            sendInt(item.width);
            sendStatus(pageCacheName + ".Y");
            worker.start();
        } else if (cmd == secondaryCommand) {
            // lastElement throws on an empty Vector, so Skip is only valid while history holds a
            // page.
            PageState page = (PageState) history.lastElement();
            commandAction(backCommand2, page.form);
        }
    }

    private boolean isLastPageOfType(byte type)
    {
        PageState page;
        // Returns false for missing or empty history and for a null top page. Only a top page in
        // state 4 gives true.
        if (history == null || history.size() <= 0) {
                return false;
        } else {
            page = (PageState) history.lastElement();
            if (page == null) {
                return false;
            } else if (page.type == 4) {
                return true;
            } else {
                return false;
            }
        }
    }

    private PageState topPage()
    {
        PageState page = null;
        if (history != null && history.size() > 0) {
            page = (PageState) history.lastElement();
        }
        return page;
    }

    private void showTopPage()
    {
        PageState page = topPage();
        if (page != null) {
            display.setCurrent(page.form);
        }
    }

    /**
     * OK returns to the top history page when it is in state 4, otherwise to the active list.
     */
    private void handleBackCommand(Command cmd)
    {
        if (cmd == okCommand2) {
            if (isLastPageOfType((byte) 4)) {
                showTopPage();
            } else {
                display.setCurrent(currentList());
            }
        } 
    }

    private void handleDraftBoxCommand(Command cmd)
    {
        if (cmd == backCommand) {
            // Back discards the options form so it is rebuilt next time. Any other command keeps
            // its edits, and both return to the edit form.
            optionsForm = null;
        }
        display.setCurrent(editForm);
    }

    private void handleReplyBoxCommand(Command cmd)
    {
        if (cmd == backCommand) {
            // Back discards the detail form, while other commands keep it. Both return to the edit
            // form.
            detailForm = null;
        }
        display.setCurrent(editForm);
    }

    private void handleSettingsCommand(Command cmd)
    {
        if (cmd == cmdOk) {
            // Images are on exactly when option 0 is chosen. Quality is read only if its choice is
            // still present on the form, otherwise the stored value is kept.
            settings.loadImages = ((ChoiceGroup)imagesForm.get(0)).getSelectedIndex() == 0;
            if (imagesForm.size() > 1) {
                int quality = ((ChoiceGroup)imagesForm.get(1)).getSelectedIndex();
                settings.imageQuality = (byte)quality;
            }
			saveSettings2();
        }
        // Dropped on every exit, whether saved or not, so the next visit rebuilds the form from
        // settings.
        imagesForm = null;
        display.setCurrent(settingsList);
    }

    private void handleSmsCommand(Command cmd)
    {
        if (cmd == backCommand) {
            display.setCurrent(urlForm);
        } else {
            // The URL is read up front, though only Go uses it. Skip goes straight to account
            // setup with no account index.
            String url = ((TextField)urlForm.get(0)).getString();
            if (cmd == secondaryCommand) {
                showAccountSetup(-1, false);
            } else if (cmd == primaryCommand) {
                // Fetches with images on at quality 2 and with caching off.
                startLoader((byte) 1, false, true, (byte)2, false, null);
                sendStatus(url);
                worker.start();
            }
        }
    }

    private void showContactForm(Form nextScreen, boolean hasDetails, ParsedAddress addr)
    {
        // A single address is wrapped in a one-element array, and a null address gives a null
        // array.
        ParsedAddress p[] = null;
        if (addr != null) {
            p = new ParsedAddress[1];
            p[0] = addr;
        }
	    // OK is enabled when details are shown or when SMS sending is unavailable.
	    boolean okEnabled = hasDetails || emailSender == null;
        prepareMessage(nextScreen, 0, -1, p, null, null, null, null, null, null, -1, hasDetails, okEnabled, false, null, null);
    }

    private void showPhoneForm(ParsedAddress addr)
    {
        // The screen to return to is captured before the phone form replaces it.
        returnScreen = display.getCurrent();
        phoneForm = createForm("Phone");
        String num;
        // With no contact, the number field starts empty.
        if (addr == null) {
            num = null;
        } else {
            num = addr.extra;
        }
        TextField phoneNumber = createTextField("Phone #: ", num, 32, TextField.PHONENUMBER);
        phoneForm.append(phoneNumber);
        showContactForm(phoneForm, true, addr);

		composeScreen = phoneForm;
        phoneForm.addCommand(contactsCommand);		
        phoneForm.addCommand(cmdCall);
        phoneForm.addCommand(backCommand);
        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
    }

    private void showSmsForm(ParsedAddress addr, String fileType, byte[] image, String body)
    {
	messageDetailsForm = null;
	this.messageFileType = fileType;
            Pico.buffer = image;

        returnScreen = display.getCurrent();
        boolean showTextBox = true;
        TextField smsMessage = null;
        try {
		// A full-screen TextBox is offered only for text-only messages. When image bytes are
		// passed, searchBox stays null and every later searchBox step is skipped.
		if (Pico.buffer == null) {
            // TextBox and TextField throw IllegalArgumentException when the body is longer than
            // settings.smsLength or the size is not positive. The catch then skips the whole form
            // setup and shows the size alert instead.
            searchBox = new TextBox("SMS Message", body, settings.smsLength, 0);
        } else {
            searchBox = null;
        }
        messageForm = createForm("SMS/MMS Message");
            smsMessage = createTextField("Text: ", body, settings.smsLength, 0);
        } catch (IllegalArgumentException e) {
            showTextBox = false;
        }
        if (!showTextBox) {
            showAlert((byte) -79, (byte) 3, fillPlaceholder("Message too large. Change maximum message size at: %1 -> Settings -> SMS", "Pico"));
        } else {
            messageForm.append(smsMessage);
		// Attaching needs both an SMS sender and an attachment picker. The same command is
		// mirrored onto the text box so it is reachable from either screen.
		if (emailSender != null && attachmentPicker != null) {
                fileAttached = false;
                messageForm.addCommand(cmdAttach);
                if (searchBox != null) {
                    searchBox.addCommand(cmdAttach);
            }
        }
            if (emailSender != null) {
            // Replacing an attachment needs a crypto engine as well as an SMS sender.
            if (cryptoEngine != null) {
			messageForm.addCommand(cmdReplaceAttach);
                if (searchBox != null) {
                    searchBox.addCommand(cmdReplaceAttach);
            }
            }
            if (Pico.buffer == null) {
                isOnline = false;
            } else {
                // If the image bytes cannot be decoded, the image is dropped and the form carries
                // on as a text message without the remove-attachment command.
                try {
                Image image1 = Image.createImage(Pico.buffer, 0, Pico.buffer.length);
                    ImageItem imageItem = new ImageItem("", image1, ImageItem.LAYOUT_DEFAULT, "");
                messageForm.append(imageItem);
			    messageForm.addCommand(cmdRemoveAttach);
                isOnline = true;
                } catch (Exception e) {
                    Pico.buffer = null;
                }
            }
            }
            showContactForm(messageForm, false, addr);
            composeScreen = messageForm;

		if (emailSender == null || attachmentPicker == null) {
                attachmentList = null;
        }

		if (emailSender != null) {
            messageForm.addCommand(cmdDeliveryOptions);
            if (searchBox != null) {
                searchBox.addCommand(cmdDeliveryOptions);
        }
        }

            messageForm.addCommand(backCommand2);
            messageForm.addCommand(cmdSendMessage);
            messageForm.setCommandListener(this);
	    if (searchBox != null) {
		searchBox.addCommand(backCommand2);
		searchBox.addCommand(cmdSendMessage);
		searchBox.setCommandListener(this);
        }
            openToList();
        }
		
	}

    private void showLinkList(String name)
    {
        // With no name given, the current screen must be a ListScreen. Its highlighted entry
        // becomes the title.
        if (name == null) {
            List list = (List) display.getCurrent();
            name = list.getString(list.getSelectedIndex());
        }

        SavedPage link;
        // The Accounts home entry shows bookmarks, and every other entry shows feed links.
        if (mainList.getSelectedIndex() == accountsIndex) {
            activeLinks = deletedAccounts;
        } else {
            activeLinks = deletedFolders;
        }
        currentList = new List(name, List.IMPLICIT);
        int i1;
        for (i1 = 0; i1 < activeLinks.size(); i1++) {
            link = (SavedPage) activeLinks.elementAt(i1);
            currentList.append(link.title, null);
        }
        // Open and delete commands are added only when at least one link was listed.
        if (i1 > 0) {
            currentList.addCommand(openCommand);
            currentList.addCommand(deleteCommand2);
            currentList.addCommand(cmdClearHistory);
        }
        currentList.addCommand(backCommand2);
        currentList.setCommandListener(this);
        display.setCurrent(currentList);
	
    }

    private void handleMainMenuCommand(Command cmd)
    {
        // Any home-menu command first clears the current view and the return screen.
        currentView = null;
	    resetSession();
        returnScreen = null;

        if ((cmd == selectCommand) || (cmd == List.SELECT_COMMAND && !settings.touchscreen)) {
            int i = mainList.getSelectedIndex();
            if (i == inboxIndex) {
		display.setCurrent(accountList2);

            } else if (i == accountsIndex) {
                display.setCurrent(browseList);
            } else if (i == composeMenuIndex) {
                showSmsForm(null, null, null, null);
            } else if (i == idxPhone) {
                showPhoneForm((ParsedAddress)null);
            } else if (i == draftsIndex) {
                attachmentPicker.show(this, display, mainList, true, null, null, settings.touchscreen, settings.confirmDelete);

            } else if (i == accountIndex) {
                // Clearing accountList3 makes showItemList build a fresh list for the contacts store.
                accountList3 = null;
                currentItems = contacts;
                currentTitle = "Contacts";
                activeTitle = "Picoc";
                showItemList();
                // An empty store goes straight to a new contact when no importer exists, otherwise
                // it offers an import.
                if (contacts.size() == 0) {
                    if (mailer == null) {
                        commandAction(addCommand, accountList3);
                    } else {
                        confirm((byte) 13, "Import contacts from phone contact list into Pico?");
                    }
                } else {
                    display.setCurrent(accountList3);
                }
            } else if (i == aboutMenuIndex) {
                settingsList = new List("Settings", List.IMPLICIT);
                // Each index is taken from append, so it follows the list order. Reordering these
                // lines is safe, but comparisons must use the fields.
                generalSettingsIndex = settingsList.append("General", null);
                touchscreenSettingsIndex = settingsList.append("Touchscreen", null);
                browserSettingsIndex = settingsList.append("Browsing", null);
                cookiesIndex = settingsList.append("Cookies", null);
			// With neither an SMS sender nor a connection, SMS gets no entry, and -1 matches no
			// list position.
			if (emailSender == null && connection == null) {
                    smsSettingsIndex = -1;
                } else {
                    smsSettingsIndex = settingsList.append("SMS", null);
                }
                rssSettingsIndex = settingsList.append("RSS", null);
                twitterSettingsIndex = settingsList.append("Twitter", null);
                authIndex = settingsList.append("Basic Auth", null);
                imageSettingsIndex = settingsList.append("Images", null);
                savedPagesSettingsIndex = settingsList.append("Cache", null);
                myInfoIndex = settingsList.append("My Info", null);
                formDataIndex = settingsList.append("Form Data", null);
                linkSetsIndex = settingsList.append("Link Sets", null);
                miscSettingsIndex = settingsList.append("Shortcuts", null);
                settingsList.addCommand(backCommand2);
                settingsList.addCommand(selectCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);

            } else if (i == contactsIndex) {
                aboutScreen = new List("Help", List.IMPLICIT);
                // Indices come from append, like the settings entries.
                errorCount = aboutScreen.append("Users Guide", null);
                folderIndex = aboutScreen.append("About", null);
                serverIndex = aboutScreen.append("Privacy", null);
                accountIndex2 = aboutScreen.append(fillPlaceholder("Support %1", "Pico"), null);
                labelIndex = aboutScreen.append("Statistics", null);

                aboutScreen.addCommand(selectCommand);
                aboutScreen.addCommand(backCommand2);
                aboutScreen.setCommandListener(this);
                display.setCurrent(aboutScreen);

            } else if (i == archiveIndex) {
                // Without an email account, the app is shared by SMS where possible. With
                // accounts, a prefilled email is used.
                if (accounts2 == null || accounts2.size() <= 0) {
                    if (emailSender == null && connection == null) {
                        showAlert((byte) 106, (byte) 3, "You must configure an email account first by selecting: 'Accounts'");
                    } else {
                        showSmsForm(null, null, null, "Check out Pico, a free productivity app from Acme Mobile. " +
                            "Download by entering http://acme-mobile.example/wap into the browser on your phone.");
                    }
                } else {
                    prepareMessage(null, 0, -1, null, null, null, "Check out Pico!",
                        "I wanted to let you know about Pico, a fast, free and feature- rich mobile application from " +
			"Acme Mobile (http://www.acme-mobile.example) that runs on any Java- enabled feature or Symbian cellphone. " +
                        "Pico includes an email client (simple account setup, attachments, HTML messages, automatic " +
                        "spam removal), a full HTML Web browser (links, graphics, bookmarks), an SMS / MMS client " +
                        "(send photos, files, text), RSS reader (headlines, articles), file explorer (preview, launch, " +
                        "create, delete) and much more. " +
                        "Download this free app by entering http://acme-mobile.example/wap into the browser on your phone and " +
                        "clicking on the download link -- enjoy!",
                        null, null, -1, false, false, true, null, null);
                    showCompose();
                }
            } else if (i == browseIndex) {
                display.setCurrent(browseList2);
            }
        } else if (cmd == exitCommand) {
		// Settings are written before the MIDlet reports itself destroyed, since nothing runs
		// after notifyDestroyed.
		saveSettings2();
            notifyDestroyed();
        }
    }

	}
