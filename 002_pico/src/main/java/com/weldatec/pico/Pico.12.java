package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

/**
 * The single command, item-command and item-state listener for every screen of the MIDlet.
 * commandAction finds the handler by comparing the event's screen against the screen fields, so
 * each screen must be stored in its field before it is shown and given this object as its
 * listener.
 */
public class Pico extends MIDlet implements PicoListener, CommandListener,
    ItemCommandListener, ItemStateListener, RecordComparator {
    private boolean busy;
    private Vector accounts;
    private Displayable returnScreen;
    private Vector bookmarkStores;
    private Form composeForm;
    private Form listSearchForm;
    private Displayable previousScreen;
    private Displayable currentScreen;
    private byte pendingAction;
    public static long startTime = 0L;
    public static long endTime = 0L;

    // Positions of the entries in the menu lists
    private int inboxIndex;
    private int accountsIndex;
    private int browseIndex;
    private int composeIndex;
    private int phoneIndex;
    private int draftsIndex;
    private int accountIndex;
    private int aboutIndex;
    private int archiveIndex;
    private int contactsIndex;
    private int labelIndex;
    private int serverIndex;
    private int accountsItemIndex;
    private int addAccountIndex;
    private int searchIndex;
    private int alternateAccountIndex;
    private int feedAddIndex;
    private int rssMenuIndex;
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
    private List rssSettingsList;
    private List optionsList;
    private List selectionList;
    private List rssAddList;
    private List extraList;
    private List cookieList;
    private Form cookieForm;
    private List authList;
    private Form authForm;
    private MediaPlayerForm editorScreen;
    private String editorUrl;
    private Form historyForm;
    private Form mainForm;
    private Form returnForm;
    private Form summaryForm;
    private Form placeholderForm = null;
    private Vector pages;
    private List mainMenuScreen;
    private List emailMenu;
    private List browserMenu;
    private List rssMenu;
    private List accountList;
    private List contactList = null;
    private List saveList;
    private List composeScreen2;
    private List contactsScreen;
    private List bookmarkSelectList;
    private List labelList;
    private List ccList;
    private List bccList;
    private List primaryContactList;
    private TextBox bodyBox;
    private Form nameForm;
    private Form sharedImageForm;
    private Displayable sharedImageReturn;
    private Form sendForm;
    private Displayable sendReturnScreen;
    private Form settingsForm = null;
    private Form replyForm = null;
    private Form draftForm = null;
    private Form feedPreviewForm = null;
    private Form inputForm = null;
    private List settingsList;
    private Form imageSettingsForm = null;
    private Form browserSettingsForm = null;
    private Form generalSettingsForm = null;
    private Form optionsForm = null;
    private Form headlineSettingsForm = null;
    private Form smsSettingsForm = null;
    private Form savedPagesSettingsForm = null;
    private Form touchscreenSettingsForm = null;
    private Form rssUrlForm = null;
    private Form rssSearchForm = null;
    private List rssResultsList = null;
    private Vector rssResultUrls = null;
    private byte[] feedIconData = null;
    private Form editFeedForm = null;
    private Form smsForm = null;
    private Form resultForm;
    private byte resultState;
    private Form stateForm;
    public static int requestCount = 0;
    private static List cachedMenu;
    private Form messageForm;
    private Form searchForm;
    private Form infoForm;
    public static TextBox searchBox = null;
    public static boolean debugMode;
    public static boolean miscEnabled;
    private Vector savedPages = new Vector();
    private Vector currentSavedRecords;
    private List savedRecordsList;
    private DataInputStream inputStream = null;
    private Form findForm;
    private List contactListOne;
    private List contactListTwo;
    private Form contactListThree;
    private Form linkSetsForm;
    private ChoiceGroup linkGroupChoice;
    private List statusList;
    private List linkList;
    private List galleryList;
    private Displayable linkReturnScreen;
    private Item linkReturnItem;
    private List linkChoiceList;
    private List recipientList;
    private Form confirmationForm;
    private TextBox subjectBox;
    static final Command shareCommand = new Command("Share", Command.SCREEN, 100);
    private List activeFeedsList;
    protected static Form currentForm = null;
    private static Command sortCommand;
    private static Command deleteAttachmentCommand;
    private static Command cmdSendMessage;
    private static Command searchCommand;
    private static Command cmdDetails;
    static final Command okCommand;
    static final Command okCommand2;
    static final Command backCommand;
    private static Command cmdOk;
    private static Command selectCommand;
    static final Command backCommand2;
    static final Command openCommand;
    private static Command addItemCommand;
    private static Command newFeedCommand;
    static final Command refreshCommand2;
    static final Command cmdSave;
    static final Command homeCommand;
    static final Command deleteCommand2;
    /** The Stop command ("Stop", okCommand), under the name the shared FetchWorker uses. */
    static final Command stopCommand = okCommand;
    private static Command cmdClearHistory;
    static final Command archiveCommand;
    private boolean feedsPending = true;
    private String captureUrl;
    public static Settings settings;
    private Vector listStack;
    public static String userAgent;
    public static String platformName;
    public static String deviceModel;
    public static String localeName;
    public static String versionName;
    public static String serverHost;
    public static String sessionId;
    public static String clientId;
    public static Font baseFont;
    private static Item anchorItem;
    private ImageViewer linkSharePanel = null;
    public static com.weldatec.importer.ConnectionHandler mailer;
    public static com.weldatec.files.AttachmentLoader attachmentPicker;
    public static com.weldatec.storage.CookieStore cryptoEngine;
    public static com.weldatec.relay.ProxyRelay connection;
    public static com.weldatec.transport.HttpTransport emailSender;
    private List headlineList;
    private Vector articles;
    private List articleList;
    private Form articleForm;
    private List shortcutList;
    private Form feedOptionsForm;
    private List feedOptionsList;
    private List feedList;
    private List feedItemsList;
    private Vector feeds = new Vector();
    private String currentFeedUrl;

    /**
     * Dispatches by the identity of the source screen, not by its title or type. Branches are
     * tested in order and the first match wins, so if two fields ever hold the same screen, only
     * the earlier branch runs. Fields still null never match a real screen. Screens not kept in a
     * field fall through to the final lookup over pages, bookmark stores, stacked lists and link
     * groups.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == currentForm) {
            // Any command on the update prompt starts the refresh, and the pending flag is cleared
            // before the request is sent.
            feedsPending = false;
            // Loader requests follow a fixed order: startLoader opens the request, the send calls
            // queue its arguments, and startLoaderThread runs it. Here the feed count goes first,
            // then exactly that many URLs. With no feeds it sends 0 and no URLs.
            startLoader((byte) 42, true, true, (byte) 0, false, null);
            final int size = feeds.size();
            sendInt(size);
            for (int i = 0; i < size; i++) {
                sendStatus(((IconEntry) feeds.elementAt(i)).url);
            }
            startLoaderThread();
        }
        else if (displayable == activeFeedsList) {
            if (command == cmdOk) {
                final int size = feeds.size();
                IconEntry feed;

                for (int i = 0; i < size; i++) {
                    feed = (IconEntry) feeds.elementAt(i);

                    // List row i stands for feeds element i, because the list was filled in feeds
                    // order. Only feeds whose enabled flag changed are saved, so an unchanged list
                    // causes no writes.
                    if (feed.enabled != ((List) activeFeedsList).isSelected(i)) {
                        feed.enabled = ((List) activeFeedsList).isSelected(i);
                        saveBookmark(feed);
                    }
                }
            }

            // Save and cancel both return to settings. The list is dropped so a fresh one
            // reflecting the stored flags is built on the next visit.
            display.setCurrent(settingsList);
            activeFeedsList = null;
        }
        else if (displayable == rssSettingsList) {
            if (command == backCommand2) {
                display.setCurrent(settingsList);
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final int selection = ((List) rssSettingsList).getSelectedIndex();

                if (selection == 0) {
                    // The form is rebuilt on each visit from the current settings. Edits left
                    // unsaved in an earlier copy are discarded.
                    headlineSettingsForm = createForm("Headline Settings");

                    headlineSettingsForm.append(createTextField("Headlines per listing: ",
                                                                String.valueOf(settings.headlinesPerListing), 3, TextField.NUMERIC));

                    final ChoiceGroup viewChoice = new ChoiceGroup("View articles using: ",
                                                                   Choice.EXCLUSIVE,
                                                                   new String[] {"Internal viewer", "Launch browser"}, null);
                    // Index 0 is the internal viewer and index 1 launches the browser. For
                    // example, launchBrowser true preselects "Launch browser".
                    viewChoice.setSelectedIndex((settings.launchBrowser ? 1 : 0), true);
                    headlineSettingsForm.append(viewChoice);

                    final ChoiceGroup choiceGroup;
                    (choiceGroup = new ChoiceGroup("Article",
                                                   Choice.MULTIPLE,
                                                   new String[] {"Show article snippet", "Show preview thumbnail"}, null)).setSelectedIndex(0, settings.showArticleSnippet);
                    choiceGroup.setSelectedIndex(1, settings.showPreviewThumbnail);
                    headlineSettingsForm.append(choiceGroup);

                    headlineSettingsForm.setCommandListener(this);
                    headlineSettingsForm.addCommand(backCommand);
                    headlineSettingsForm.addCommand(cmdOk);
                    display.setCurrent(headlineSettingsForm);
                }
                else if (selection == 1) {
                    // With no feeds, an alert is shown and the current screen is kept. No empty
                    // chooser is ever opened.
                    if ((feeds == null) || (feeds.size() <= 0)) {
                        showAlert((byte) -75, (byte) 3, "You currently have no feeds. Navigate to 'Pico -> RSS -> Add feed' to set up a new RSS feed");
                        return;
                    }

                    activeFeedsList = new List("Active Feeds", List.MULTIPLE);
                    final int size = feeds.size();
                    IconEntry feed;
                    String name;

                    for (int i = 0; i < size; i++) {
                        feed = (IconEntry) feeds.elementAt(i);

                        // A null or empty feed name is listed as "<Untitled Feed>" only; the
                        // stored name is left unchanged.
                        if ((name = feed.name) == null || name.length() == 0) {
                            name = "<Untitled Feed>";
                        }

                        ((List) activeFeedsList).setSelectedIndex(activeFeedsList.append(name, null), feed.enabled);
                    }

                    activeFeedsList.addCommand(cmdOk);
                    activeFeedsList.addCommand(backCommand);
                    activeFeedsList.setCommandListener(this);
                    display.setCurrent(activeFeedsList);
                }
            }
        }
        else if (displayable == settingsList) {
            if (command == backCommand2) {
                display.setCurrent(mainMenuScreen);
            }
            else {
                int selection;

                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = ((List) settingsList).getSelectedIndex()) != -1) {
                    ChoiceGroup choiceField;
                    ChoiceGroup choiceGroup;

                    if (selection == generalSettingsIndex) {
                        generalSettingsForm = createForm("General Settings");
                        // The lock password is limited to 32 characters and entered masked.
                        generalSettingsForm.append(createTextField("Password to lock application: ", settings.password, 32, TextField.PASSWORD));

                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Confirm any deletion"}, null)).setSelectedIndex(0, settings.confirmDelete);
                        generalSettingsForm.append(choiceField);

                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Enable typing shortcuts"}, null)).setSelectedIndex(0, settings.shortcutsEnabled);
                        generalSettingsForm.append(choiceField);

                        (choiceField = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE,
                                                       new String[] {"80", "8080"}, null)).setSelectedIndex(settings.portIndex, true);
                        generalSettingsForm.append(choiceField);

                        generalSettingsForm.addCommand(backCommand);
                        generalSettingsForm.addCommand(cmdOk);
                        generalSettingsForm.setCommandListener(this);
                        display.setCurrent(generalSettingsForm);
                    }
                    else if (selection == touchscreenSettingsIndex) {
                        touchscreenSettingsForm = createForm("Touchscreen Setting");
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
                                                       "Require selection with 'Select' command"}, null)).setSelectedIndex(0, settings.touchscreen);
                        touchscreenSettingsForm.append(choiceField);
                        touchscreenSettingsForm.addCommand(backCommand);
                        touchscreenSettingsForm.addCommand(cmdOk);
                        touchscreenSettingsForm.setCommandListener(this);
                        display.setCurrent(touchscreenSettingsForm);
                    }
                    else if (selection == browserSettingsIndex) {
                        browserSettingsForm = createForm("Browser Settings");
                        (choiceField = new ChoiceGroup("Font size: ", Choice.EXCLUSIVE,
                                                       new String[] {"Small", "Medium", "Large"}, null)).setSelectedIndex(settings.fontSize, true);
                        browserSettingsForm.append(choiceField);

                        (choiceGroup = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
                                                       new String[] {"Identify as firefox", "Cookies enabled", "Enable 'top','bottom' commands",
                                                       "Save form data", "Show animated GIFs", "JavaScript enabled", "Enable 'Set font'"},
                                                       null)).setSelectedIndex(0, settings.identifyAsFirefox);
                        choiceGroup.setSelectedIndex(1, settings.cookiesEnabled);
                        choiceGroup.setSelectedIndex(2, settings.topBottomControls);
                        choiceGroup.setSelectedIndex(3, settings.saveFormData);
                        choiceGroup.setSelectedIndex(4, settings.animatedGifs);
                        choiceGroup.setSelectedIndex(5, settings.javaScriptEnabled);
                        choiceGroup.setSelectedIndex(6, settings.setFontEnabled);
                        browserSettingsForm.append(choiceGroup);

                        browserSettingsForm.addCommand(backCommand);
                        browserSettingsForm.addCommand(cmdOk);
                        browserSettingsForm.setCommandListener(this);
                        display.setCurrent(browserSettingsForm);
                    }
                    else if (selection == smsSettingsIndex) {
                        smsSettingsForm = createForm("SMS Settings");
                        // The numeric field holds at most 4 digits, so the longest value it can
                        // show or take is 9999.
                        smsSettingsForm.append(createTextField("Max text msg length: ",
                                                               String.valueOf(settings.smsLength), 4, TextField.NUMERIC));

                        // Without the messaging module, the form holds only the length field. The
                        // encoding, capture and delivery items exist only when emailSender is
                        // set, so item positions past 0 depend on it.
                        if (emailSender != null) {
                            smsSettingsForm.append(createTextField("SMS character encoding: ",
                                                                   settings.smsCharset, 32, TextField.ANY));
                            (choiceField = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE,
                                                           new String[] {"video", "image"}, null)).setSelectedIndex((settings.captureAsImage ? 1 : 0), true);
                            smsSettingsForm.append(choiceField);

                            (choiceGroup = new ChoiceGroup("Delivery Options", Choice.MULTIPLE,
                                                           new String[] {"Get notified when message is read", "Send anonymously"}, null))
                                    .setSelectedIndex(0, settings.notifyOnRead);
                            choiceGroup.setSelectedIndex(1, settings.sendAnonymously);
                            smsSettingsForm.append(choiceGroup);
                        }

                        smsSettingsForm.addCommand(backCommand);
                        smsSettingsForm.addCommand(cmdOk);
                        smsSettingsForm.setCommandListener(this);
                        display.setCurrent(smsSettingsForm);
                    }
                    else if (selection == twitterSettingsIndex) {
                        showTwitterForm(settingsList, settingsList, false);
                    }
                    else if (selection == cookiesIndex) {
                        // Cookies, authentication entries and saved form data are not listed here.
                        // Each opens through a loader request whose result builds its screen.
                        startLoader((byte) 13, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == authIndex) {
                        startLoader((byte) 19, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == imageSettingsIndex) {
                        imageSettingsForm = createForm("Image Settings");
                        // The item-state listener is attached before the choice is added, so
                        // changing Images can rebuild the dependent items that updateImageQualityChoice
                        // adds.
                        imageSettingsForm.setItemStateListener(this);
                        imageSettingsForm.setCommandListener(this);
                        imageSettingsForm.addCommand(backCommand);
                        imageSettingsForm.addCommand(cmdOk);
                        (choiceField = new ChoiceGroup("Images: ", Choice.EXCLUSIVE,
                                                       new String[] {"On", "Off"}, null)).setSelectedIndex((settings.loadImages ? 0 : 1), true);
                        imageSettingsForm.append(choiceField);
                        updateImageQualityChoice();
                        display.setCurrent(imageSettingsForm);
                    }
                    else if (selection == savedPagesSettingsIndex) {
                        savedPagesSettingsForm = createForm("Saved Pages Settings");
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE,
                                                       new String[] {"Enable 'Save msg' command"}, null)).setSelectedIndex(0, settings.saveMessages);
                        savedPagesSettingsForm.append(choiceField);
                        (choiceField = new ChoiceGroup(null, Choice.MULTIPLE,
                                                       new String[] {"Enable 'Save page' command"}, null)).setSelectedIndex(0, settings.savePages);
                        savedPagesSettingsForm.append(choiceField);
                        // The listener lets toggling either command update the page-limit item
                        // that updateBrowserSettingsForm places on this form.
                        savedPagesSettingsForm.setItemStateListener(this);
                        savedPagesSettingsForm.addCommand(backCommand);
                        savedPagesSettingsForm.addCommand(cmdOk);
                        savedPagesSettingsForm.setCommandListener(this);
                        updateBrowserSettingsForm();
                        display.setCurrent(savedPagesSettingsForm);
                    }
                    else if (selection == myInfoIndex) {
                        openUrl("myinfo://", true, (byte) 0, true);
                    }
                    else if (selection == formDataIndex) {
                        startLoader((byte) 24, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == linkSetsIndex) {
                        linkSetsForm = createForm("Link sets");
                        linkSetsForm.setCommandListener(this);
                        linkSetsForm.setItemStateListener(this);
                        linkSetsForm.addCommand(cmdOk);
                        linkSetsForm.addCommand(backCommand);
                        linkGroupChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Enable grouping consecutive links into a '(N) links' button"}, null);
                        ((ChoiceGroup) linkGroupChoice).setSelectedIndex(0, settings.groupingLinks);
                        linkSetsForm.append(linkGroupChoice);
                        // Appended after the grouping toggle, so that toggle stays item 0 of the
                        // form.
                        updateLinkSetsForm();
                        display.setCurrent(linkSetsForm);
                    }
                    else if (selection == miscSettingsIndex) {
                        showShortcutList();
                    }
                    else if (selection == rssSettingsIndex) {
                        // Rebuilt on each visit. Row 0 opens headline settings and row 1 opens the
                        // active-feeds chooser.
                        rssSettingsList = new List("RSS Settings", List.IMPLICIT);
                        rssSettingsList.append("Headlines", null);
                        rssSettingsList.append("Latest Articles", null);
                        rssSettingsList.addCommand(backCommand2);
                        rssSettingsList.addCommand(selectCommand);
                        rssSettingsList.setCommandListener(this);
                        display.setCurrent(rssSettingsList);
                    }
                }
            }
        }
        else if (displayable == generalSettingsForm) {
            handleHeadlineCommand(command);
        }
        else if (displayable == touchscreenSettingsForm) {
            handleTouchscreenCommand(command);
        }
        else if (displayable == feedPreviewForm) {
            if (command == backCommand2) {
                // The way back depends on how the feed was found, read from the add list's
                // selection, which must be unchanged since. Row 0, a typed URL, returns to the URL
                // form; rows 1 to 3 return to the results list. Any other value leaves the screen
                // as it is.
                switch (((List) rssAddList).getSelectedIndex()) {
                    case 0:
                        display.setCurrent(rssUrlForm);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        display.setCurrent(rssResultsList);
                        break;
                    default:
                        break;
                }
            }
            else if (command == addItemCommand) {
                String url = null;

                switch (((List) rssAddList).getSelectedIndex()) {
                    case 0:
                        // For a typed URL, the address is read again from the URL form's only
                        // field, not from the preview.
                        url = ((TextField) rssUrlForm.get(0)).getString();
                        break;
                    case 1:
                    case 2:
                    case 3:
                        {
                            final int selection = ((List) rssResultsList).getSelectedIndex();
                            url = (String) rssResultUrls.elementAt(selection);
                            break;
                        }
                    default:
                        break;
                }

                final String title = displayable.getTitle();

                // The preview form's title becomes the feed name, and the new feed starts enabled.
                if (saveBookmark(new IconEntry(title, url, feedIconData, true, -1))) {
                    // Recorded for the result form's handler, which decides where Back and Done
                    // lead.
                    resultState = -76;
                    resultForm = createForm(title);
                    resultForm.append("RSS feed has been added successfully");
                    resultForm.addCommand(backCommand2);
                    resultForm.addCommand(sortCommand);
                    resultForm.setCommandListener(this);
                    display.setCurrent(resultForm);
                }
                else {
                    showAlert((byte) -74, (byte) 3, "Failed to add RSS feed");
                }

                // Cleared whether or not the save succeeded, so the next added feed never inherits
                // this icon.
                feedIconData = null;
            }
        }
        else if (displayable == rssUrlForm) {
            if (command == backCommand2) {
                display.setCurrent(rssAddList);
            }
            else if (command == okCommand2) {
                final String url;

                if ((url = ((TextField) rssUrlForm.get(0)).getString()) == null || url.length() == 0) {
                    showAlert((byte) -71, (byte) 3, "Enter the URL of the RSS feed");
                    return;
                }

                // Request 34 takes a single URL argument. It is reused for a picked search result.
                startLoader((byte) 34, true, false, (byte) 0, false, null);
                sendStatus(url);
                startLoaderThread();
            }
        }
        else if (displayable == rssAddList) {
            if (command == backCommand2) {
                // The add list can be reached from the RSS menu or the feed list. Back returns to
                // the menu only when the menu's own selection is still on the add entry.
                if (((List) rssMenu).getSelectedIndex() == rssMenuIndex) {
                    display.setCurrent(rssMenu);
                }
                else {
                    display.setCurrent(feedList);
                }
            }
            else {
                int selection;

                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = ((List) rssAddList).getSelectedIndex()) >= 0) {
                    if (selection == 0) {
                        rssUrlForm = createForm("Enter RSS URL");
                        rssUrlForm.append(createTextField("URL: ", "http://", 1024, TextField.URL));
                        rssUrlForm.addCommand(backCommand2);
                        rssUrlForm.addCommand(okCommand2);
                        rssUrlForm.setCommandListener(this);
                        display.setCurrent(rssUrlForm);
                    }
                    else if (selection == 1) {
                        rssSearchForm = createForm("Search Keyword");
                        rssSearchForm.append(createTextField("Search words: ", null, 1024, TextField.ANY));
                        rssSearchForm.addCommand(backCommand2);
                        rssSearchForm.addCommand(searchCommand);
                        rssSearchForm.setCommandListener(this);
                        display.setCurrent(rssSearchForm);
                    }
                    else if (selection == 2) {
                        startLoader((byte) 36, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                    else if (selection == 3) {
                        startLoader((byte) 37, true, false, (byte) 0, false, null);
                        startLoaderThread();
                    }
                }
            }
        }
        else if (displayable == browserSettingsForm) {
            handleBrowserCommand(command);
        }
        else if (displayable == editFeedForm) {
            handleEditFeedCommand(command);
        }
        else if (displayable == rssResultsList) {
            if (command == backCommand2) {
                // Back from results follows the same add-list row: row 1 returns to the keyword
                // form, and rows 2 and 3, which have no form, return to the add list.
                switch (((List) rssAddList).getSelectedIndex()) {
                    case 1:
                        display.setCurrent(rssSearchForm);
                        break;
                    case 2:
                    case 3:
                        display.setCurrent(rssAddList);
                        break;
                    default:
                        break;
                }
            }
            else {
                int selection;

                // The selection must also fall inside rssResultUrls, so a list longer than the
                // stored URLs cannot index past its end.
                if ((command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen))
                        && (selection = ((List) rssResultsList).getSelectedIndex()) != -1 && rssResultUrls != null
                        && selection < rssResultUrls.size()) {
                    startLoader((byte) 34, true, false, (byte) 0, false, null);
                    sendStatus((String) rssResultUrls.elementAt(selection));
                    startLoaderThread();
                }
            }
        }
        else if (displayable == rssSearchForm) {
            handleSearchCommand(command);
        }
        else if (displayable == feedList) {
            if (command == backCommand2) {
                display.setCurrent(rssMenu);
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final IconEntry feed;

                if ((feed = getSelectedFeed()) != null) {
                    // The previous items list is dropped before loading, so a list built for
                    // another feed is never shown for this one.
                    feedItemsList = null;
                    currentFeedUrl = feed.url;
                    startLoader((byte) 29, true, false, (byte) 0, false, null);
                    // Request 29 takes four arguments in this order: the feed URL, the int 0, the
                    // headline count, and the thumbnail flag.
                    sendStatus(feed.url);
                    sendInt(0);
                    sendInt(settings.headlinesPerListing);
                    setLoaderFlag(settings.showPreviewThumbnail);
                    startLoaderThread();
                }
            }
            else if (command == refreshCommand2) {
                final IconEntry feed;

                if ((feed = getSelectedFeed()) != null) {
                    editFeedForm = createForm("Edit Feed");
                    editFeedForm.append(createTextField("Title: ", feed.name, 128, TextField.ANY));
                    editFeedForm.append(createTextField("RSS URL: ", feed.url, 1024, TextField.ANY));
                    editFeedForm.addCommand(backCommand);
                    editFeedForm.addCommand(cmdOk);
                    editFeedForm.setCommandListener(this);
                    display.setCurrent(editFeedForm);
                }
            }
            else if (command == deleteCommand2) {
                final int selection;

                // A delete with nothing selected, index -1, is ignored before any prompt is shown.
                if ((selection = ((List) feedList).getSelectedIndex()) < 0) {
                    return;
                }

                // The pattern used throughout: with confirmDelete off the delete runs at once.
                // Otherwise confirm records a numeric code, and the confirmation form's
                // handler carries out the action later against the selection still held in the
                // list.
                if (!settings.confirmDelete) {
                    deleteSelectedFeedItem();
                }
                else {
                    confirm((byte) 29, fillPlaceholder("Are you sure you want to delete feed: '%1'?",
                                                           ((List) feedList).getString(selection)));
                }
            }
            else if (command == newFeedCommand) {
                showAddFeed();
            }
        }
        else if (displayable == headlineSettingsForm) {
            handleGeneralCommand(command);
        }
        else if (displayable == galleryList) {
            handleDetailCommand(command, displayable);
        }
        else if (displayable == sharedImageForm) {
            if (command == okCommand2) {
                display.setCurrent(sharedImageReturn);
            }
            else if (command == deleteAttachmentCommand) {
                // The confirmation only removes the image from the outgoing message. The current
                // screen is not changed here.
                if (settings.confirmDelete) {
                    confirm((byte) 28, "Are you sure you want to remove this shared image from the outgoing email message?");
                }
                else {
                    removeSharedImage();
                }
            }
        }
        else if (displayable == subjectBox) {
            if (command == backCommand) {
                display.setCurrent(recipientList);
            }
            else {
                String subject = subjectBox.getString();
                String email = settings.twitterUser;

                // A null subject or address is sent as an empty string, so the request always
                // receives two strings.
                if (subject == null) {
                    subject = "";
                }

                if (email == null) {
                    email = "";
                }

                // Unlike most requests, this one passes the current image and save-page settings
                // to the loader.
                startLoader((byte) 30, true, settings.loadImages, settings.imageQuality, settings.savePages, null);
                sendStatus(email);
                sendStatus(subject);
                startLoaderThread();
            }
        }
        else if (displayable == recipientList) {
            handleShareCommand(command);
        }
        else if (displayable == linkChoiceList) {
            if (command == backCommand2) {
                // When the list was opened from an item on a form, Back returns focus to that
                // item; otherwise it only restores the screen.
                if (linkReturnItem != null && linkReturnScreen instanceof Form) {
                    showItemOrForm(linkReturnItem, (Form) linkReturnScreen);
                }
                else {
                    display.setCurrent(linkReturnScreen);
                }
            }
            else if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                showShareOptions();
            }
        }
        else if (displayable == confirmationForm) {
            handleNameForm(command);
        }
        else if (displayable == accountList) {
            handleAboutCommand(command);
        }
        else if (displayable == feedOptionsForm) {
            handleShortcutFormCommand(command);
        }
        else if (displayable == feedOptionsList) {
            handleShortcutListCommand(command);
        }
        else if (displayable == statusList) {
            handleSavedCommand(command);
        }
        else if (displayable == linkList) {
            handleDraftCommand(command);
        }
        else if (displayable == feedItemsList) {
            handleItemCommand(command);
        }
        else if (displayable == listSearchForm) {
            // Acts on the top bookmark store. bookmarkStores must be non-empty here, because
            // Vector.lastElement throws on an empty vector.
            final BookmarkStore bookmarkStore = (BookmarkStore) bookmarkStores.lastElement();

            if (command == backCommand) {
                display.setCurrent(bookmarkStore.list);
            }
            else if (command == cmdOk) {
                final String text;

                if ((text = ((TextField) listSearchForm.get(0)).getString()) != null && text.length() != 0) {
                    // Empty text adds nothing, but the store is refreshed either way, which also
                    // leaves this form.
                    bookmarkStore.saveEntry(-1, null, text, null, true, null, (byte) 0);
                }

                bookmarkStore.load(true, true);
            }
        }
        else if (displayable == articleForm) {
            if (command == backCommand2) {
                display.setCurrent(articleList);
            }
            else if (command == archiveCommand) {
                final int selection = ((List) articleList).getSelectedIndex();
                final HistoryEntry article;

                // The article is taken at the list's current selection. Only an article with a
                // non-empty link is opened.
                if ((article = (HistoryEntry) articles.elementAt(selection)).url != null && article.url.length() != 0) {
                    resetSession();
                    articleTitle = article.title;
                    startPageRequest(article.type, article.url, settings.loadImages, settings.imageQuality, settings.savePages);
                }
            }
        }
        else if (displayable == articleList) {
            handleArticleListCommand(command);
        }
        else if (displayable == headlineList) {
            handleHistoryCommand2(command);
        }
        else if (displayable == infoForm) {
            showMainScreen();
        }
        else if (displayable == savedPagesSettingsForm) {
            handleAutoForm(command);
        }
        else if (displayable == linkSetsForm) {
            handleLinkSetsForm(command);
        }
        else if (displayable == findForm) {
            handleFindCommand(command);
        }
        else if (displayable == contactListThree) {
            if (command == backCommand2) {
                display.setCurrent(contactListTwo);
            }
            else if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    confirm((byte) 23, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                           ((List) contactListTwo).getString(((List) contactListTwo).getSelectedIndex())));
                }
                else {
                    loadFolderFiltered();
                }
            }
            else if (command == refreshCommand2) {
                // The stored value is handed to the text editor together with the commands it
                // should offer.
                showElementDetail(((TextField) contactListThree.get(0)).getString(), 0, cmdOk, refreshCommand2);
            }
            else if (command == cmdOk) {
                startLoader((byte) 27, true, false, (byte) 0, false, null);
                // Request 27 takes the form name, the field name and the value, in that order.
                // Both names come from the selections still held in the two lists.
                sendStatus(((List) contactListOne).getString(((List) contactListOne).getSelectedIndex()));
                sendStatus(((List) contactListTwo).getString(((List) contactListTwo).getSelectedIndex()));

                String value;

                // A null field value is sent as an empty string.
                if ((value = ((TextField) contactListThree.get(0)).getString()) == null) {
                    value = "";
                }

                sendStatus(value);
                startLoaderThread();
            }
        }
        else if (displayable == contactListTwo) {
            if (command == backCommand2) {
                display.setCurrent(contactListOne);
            }
            else if (command == cmdClearHistory) {
                if (settings.confirmDelete) {
                    confirm((byte) 21, "Are you sure you want to delete all these saved form items?");
                }
                else {
                    loadMostRecent();
                }
            }
            else {
                final int selection;
                final String fieldName;
                final String formName;

                // Open and delete act only when a field is selected and both it and its parent
                // form have non-null names.
                if ((selection = ((List) contactListTwo).getSelectedIndex()) != -1
                        && (fieldName = ((List) contactListTwo).getString(selection)) != null
                        && (formName = ((List) contactListOne).getString(((List) contactListOne).getSelectedIndex())) != null) {
                    if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                        startLoader((byte) 26, true, false, (byte) 0, false, null);
                        sendStatus(formName);
                        sendStatus(fieldName);
                        startLoaderThread();
                    }
                    else if (command == deleteCommand2) {
                        if (settings.confirmDelete) {
                            confirm((byte) 22, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                                   ((List) contactListTwo).getString(((List) contactListTwo).getSelectedIndex())));
                        }
                        else {
                            loadFolder();
                        }
                    }
                }
            }
        }
        else if (displayable == contactListOne) {
            if (command == backCommand2) {
                display.setCurrent(settingsList);
            }
            else if (command == cmdClearHistory) {
                if (settings.confirmDelete) {
                    confirm((byte) 19, "Are you sure you want to delete all saved form data?");
                }
                else {
                    loadMostPopular();
                }
            }
            else {
                final int selection;
                final String formName;

                // View and delete act only on a selected form with a non-null name.
                if ((selection = ((List) contactListOne).getSelectedIndex()) != -1
                        && (formName = ((List) contactListOne).getString(selection)) != null) {
                    if (command == openCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                        startLoader((byte) 25, true, false, (byte) 0, false, null);
                        sendStatus(formName);
                        startLoaderThread();
                    }
                    else if (command == deleteCommand2) {
                        if (settings.confirmDelete) {
                            confirm((byte) 20, fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                                   ((List) contactListOne).getString(((List) contactListOne).getSelectedIndex())));
                        }
                        else {
                            loadInbox();
                        }
                    }
                }
            }
        }
        else if (displayable == savedRecordsList) {
            // Saved web pages and saved email messages share this list
            final boolean messages = (currentSavedRecords != savedPages);

            if (command == backCommand2) {
                if (messages) {
                    display.setCurrent(emailMenu);
                }
                else {
                    display.setCurrent(browserMenu);
                }
            }
            else if (command == openCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                final int selection;

                if ((selection = ((List) savedRecordsList).getSelectedIndex()) == -1) {
                    return;
                }

                final SavedPage record = (SavedPage) currentSavedRecords.elementAt(selection);
                resetSession();
                record.load(getItemStoreName());

                if (record.data != null) {
                    showProgress("Loading content...");
                    // The first byte of the saved data selects the content type. The stream is
                    // built over the whole array, so it still begins with that byte when
                    // ResetTask reads it.
                    final byte type = record.data[0];
                    inputStream = new DataInputStream(new ByteArrayInputStream(record.data));
                    // Parsing runs on its own thread after the wait screen is shown, so the
                    // command callback returns at once. When load leaves data null, the list is
                    // shown again instead.
                    new Thread(new ResetTask(this, type)).start();
                }
                else {
                    display.setCurrent(savedRecordsList);
                }
            }
            else if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    if (messages) {
                        // Both kinds of record use confirmation code 8, and code 9 for delete-all;
                        // only the prompt text differs. The confirmed action is therefore the same
                        // for pages and messages.
                        confirm((byte) 8, "Are you sure you want to delete this saved email message?");
                    }
                    else {
                        confirm((byte) 8, "Are you sure you want to delete this saved web page?");
                    }
                }
                else {
                    deleteSelectedEntry();
                }
            }
            else if (command == cmdClearHistory) {
                if (settings.confirmDelete) {
                    if (messages) {
                        confirm((byte) 9, "Are you sure you want to delete all saved email messages?");
                    }
                    else {
                        confirm((byte) 9, "Are you sure you want to delete all saved web pages?");
                    }
                }
                else {
                    deleteAllEntries();
                }
            }
        }
        else if (displayable == linkSharePanel) {
            if (command == backCommand2) {
                display.setCurrent(galleryList);
            }
            else if (command == cmdOk) {
                // Save hands the viewed image to the share module with the current selection and
                // confirmation settings. Share below goes through showShareMenu instead.
                attachmentPicker.open(this, linkSharePanel.getImageData(), linkSharePanel.getImageName(), display, null,
                                  settings.touchscreen, settings.confirmDelete);
            }
            else if (command == shareCommand) {
                showShareMenu(null, null, linkSharePanel.getImageData(), linkSharePanel.getImageName(), linkSharePanel.getImageName(), false, true);
            }
        }
        else if (displayable == smsSettingsForm) {
            handleLimitForm(command);
        }
        else if (displayable == messageForm) {
            handlePhoneForm(command);
        }
        else if (displayable == searchForm || displayable == searchBox) {
            handleComposeCommand(command);
        }
        else if (displayable == mainMenuScreen) {
            handleMainMenuCommand(command);
        }
        else if (displayable == currentView) {
            // A start page entry opens its URL as Enter URL does.
            openUrl(currentView.getUrl(), settings.loadImages, settings.imageQuality, false);
        }
        else if (displayable == emailMenu) {
            handleEmailMenu(command);
        }
        else if (displayable == browserMenu) {
            handleBrowseMenu(command);
        }
        else if (displayable == rssMenu) {
            handleFeedMenu(command);
        }
        else if (displayable == editorScreen) {
            // The editor handles every command itself except Save. Save marks the content saved
            // and sends the editor's URL with request 23.
            if (command != cmdOk) {
                editorScreen.commandAction(command, displayable);
            }
            else {
                editorScreen.shutdown(true);
                startLoader((byte) 23, true, false, (byte) 0, false, null);
                sendStatus(editorUrl);
                startLoaderThread();
            }
        }
        else if (displayable == cachedMenu) {
            handleDraftsCommand(command);
        }
        else if (displayable == optionsList) {
            handleAttachmentCommand(command);
        }
        else if (displayable == authForm) {
            if (command == backCommand2) {
                display.setCurrent(authList);
            }
            else if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    confirm((byte) 15, "Are you sure you want to delete this basic authentication info?");
                }
                else {
                    requestSelectedEntry();
                }
            }
        }
        else if (displayable == authList) {
            if (command == backCommand2) {
                display.setCurrent(settingsList);
            }
            else if (command == cmdClearHistory) {
                if (settings.confirmDelete) {
                    confirm((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                }
                else {
                    requestAllEntries();
                }
            }
            else if (command == cmdDetails || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                startLoader((byte) 20, true, false, (byte) 0, false, null);
                // Request 20 receives the realm text of the selected row.
                sendStatus(((List) authList).getString(((List) authList).getSelectedIndex()));
                startLoaderThread();
            }
            else if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    confirm((byte) 15, fillPlaceholder("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                                                           ((List) authList).getString(((List) authList).getSelectedIndex())));
                }
                else {
                    requestSelectedEntry();
                }
            }
        }
        else if (displayable == selectionList) {
            // Unlike other branches, no startLoader call comes first here. The chosen string is
            // sent and the thread is started with whatever request is already open.
            if (command == okCommand2) {
                final int selection;

                if ((selection = ((List) selectionList).getSelectedIndex()) != -1) {
                    sendStatus(((List) selectionList).getString(selection));
                    startLoaderThread();
                }
            }
            else if (command == backCommand2) {
                display.setCurrent(galleryList);
            }
        }
        else if (displayable == shortcutList) {
            handleUrlShortcutCommand(command);
        }
        else if (displayable == cookieForm) {
            if (command == backCommand2) {
                display.setCurrent(cookieList);
            }
            else if (command == deleteCommand2) {
                if (settings.confirmDelete) {
                    confirm((byte) 17, fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                                           ((List) cookieList).getString(((List) cookieList).getSelectedIndex())));
                }
                else {
                    syncAccount();
                }
            }
        }
        else if (displayable == cookieList) {
            handleCookieCommand(command);
        }
        else if (displayable == extraList) {
            handleCookieDomainCommand(command);
        }
        else if (displayable == placeholderForm) {
            handleUrlCommand(command);
        }
        else if (displayable == composeForm) {
            handleBookmarkFormCommand(command);
        }
        else if (displayable == bookmarkSelectList) {
            handleSelectionCommand(command);
        }
        else if (displayable == contactsScreen) {
            handleAlphabetCommand(command);
        }
        else if (displayable == optionsForm) {
            handleLockCommand(command);
        }
        else if (displayable == labelList) {
            handleOptionsCommand(command);
        }
        else if (displayable == primaryContactList || displayable == ccList || displayable == bccList) {
            handleContactCommand(command, displayable);
        }
        else if (displayable == sendForm) {
            if (command == backCommand2) {
                display.setCurrent(sendReturnScreen);
            }
            else if (command == cmdSendMessage) {
                // Sending runs on its own thread so the command callback returns at once.
                new Thread(new StateRefreshTask(this)).start();
            }
        }
        else if (displayable == nameForm) {
            handleNameFormCommand(command);
        }
        else if (displayable == bodyBox) {
            handleReplyCommand(command);
        }
        else if (displayable == mainForm) {
            handleMainFormCommand(command);
        }
        else if (displayable == composeScreen2) {
            handleSearchResultCommand(command);
        }
        else if (displayable == summaryForm) {
            handleStatsCommand(command);
        }
        else if (displayable == contactList) {
            handleContactListCommand(command);
        }
        else if (displayable == historyForm) {
            handleHistoryCommand(command);
        }
        else if (displayable == stateForm) {
            handleConfirmCommand(command);
        }
        else if (displayable == inputForm) {
            handleEditCommand(command);
        }
        else if (displayable == smsForm) {
            handleSmsCommand(command);
        }
        else if (displayable == settingsForm) {
            handleSettingsCommand2(command);
        }
        else if (displayable == imageSettingsForm) {
            handleSettingsCommand(command);
        }
        else if (displayable == replyForm) {
            handleReplyBoxCommand(command);
        }
        else if (displayable == draftForm) {
            handleDraftBoxCommand(command);
        }
        else if (displayable == saveList) {
            handleAccountCommand(command);
        }
        else if (displayable == resultForm) {
            handleAlertCommand(command);
        }
        else if (displayable == returnForm) {
            handleBackCommand(command);
        }
        else {
            // Fallback for screens built per page or per list. Only the top of each stack is
            // tried. The found flag keeps later checks from handling a command that an earlier one
            // already took.
            boolean found = false;

            if (pages != null && pages.size() > 0 && displayable == ((PageState) pages.lastElement()).form) {
                found = true;
                handleBrowseCommand(command);
            }

            if (!found && bookmarkStores != null && bookmarkStores.size() > 0
                    && ((BookmarkStore) bookmarkStores.lastElement()).list == displayable) {
                found = true;
                handleListCommand(command);
            }

            if (!found && listStack != null && listStack.size() > 0 && currentList() == displayable) {
                found = true;
                handleMainCommand(command);
            }

            final PageState page;
            CommandBinding binding;

            // Scans the current page's bindings for the link-group list that raised this command.
            // Only the entry whose LinkMenu owns this exact List is acted on.
            if (!found && pages != null && (page = (PageState) pages.lastElement()).actions != null) {
                for (int i = 0; i < page.actions.size(); i++) {
                    // Kind 18 is a button grouping consecutive links into a list screen
                    if ((binding = (CommandBinding) page.actions.elementAt(i)).kind == 18 && binding.target != null
                            && ((ChoiceState) binding.target).bookmarks == displayable) {
                        if (command == backCommand2) {
                            showItemOrForm(binding.item, page.form);
                        }
                        else if (command == archiveCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                            final ChoiceState linkMenu = (ChoiceState) binding.target;
                            final List choice = linkMenu.bookmarks;
                            final String[] actions = linkMenu.choices;
                            final boolean[] selected = linkMenu.selected;
                            final int selection;

                            // The selection must index into the choices array and name a non-empty
                            // target. An out-of-range or blank entry ignores the command.
                            if ((selection = choice.getSelectedIndex()) >= 0 && selection < actions.length
                                    && actions[selection] != null
                                    && actions[selection].length() != 0) {
                                // A flagged entry leaves the application through platformRequest
                                // instead of loading a page. The worker is stopped first. Any
                                // exception from the request is turned into an alert, and the
                                // current screen stays.
                                if (selected[selection]) {
                                    stopWorker();
                                    try {
                                        platformRequest(actions[selection]);
                                    } catch (Exception e) {
                                        showAlert((byte) 117, (byte) 1, "Opening this advertisement was cancelled");
                                    }
                                }
                                else {
                                    trackItem(choice);
                                    // anchorItem is static and outlives the last jump. Clearing it
                                    // first keeps a stale match from earlier being reused when the
                                    // base URLs differ.
                                    anchorItem = null;

                                    // A target on the same base URL is first looked up as an
                                    // anchor in the page already loaded. Only when no item matches
                                    // is a new load of the target started.
                                    if (sameBaseUrl(page.url, actions[selection])) {
                                        anchorItem = findItemByAnchor(page, actions[selection]);
                                    }

                                    if (anchorItem == null) {
                                        stopWorker();
                                        // The new load inherits the current page's image flag
                                        // and quality, so the follow-up page is handled like the one
                                        // it came from.
                                        startLoader((byte) 5, true, page.loadImages, page.imageQuality, settings.savePages, null);
                                        writeRequestUrl(actions[selection]);
                                        startLoaderThread();
                                    }
                                    else {
                                        // For an in-page jump, the target URL is only recorded and
                                        // focus moves to the anchor item. No network request is
                                        // made.
                                        captureUrl = actions[selection];
                                        showItemOrForm(anchorItem, page.form);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
