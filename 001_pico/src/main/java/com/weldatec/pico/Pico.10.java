package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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

import com.weldatec.files.AttachmentLoader;
import com.weldatec.storage.CookieStore;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.transport.HttpTransport;

/**
 * A MIDlet that is its own listener for commands, item commands and item state, and also its own
 * record comparator. commandAction tells screens apart only by reference identity against the
 * fields below, so each screen field must still hold the object on display when its commands
 * arrive.
 */
public class Pico extends MIDlet
        implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    /**
     * These counters are zeroed together with settings.resetBytes by the Reset command.
     */
    public static long lastSyncTime = 0L;
    public static long bytesSentMonth = 0L;
    public static long elapsedTime = 0L;

    private int accountIndex;
    private int linkSetsIndex;
    private int composeIndex;
    private int folderDepth;
    private int pageIndex2;
    private int folderCount;
    private int queueIndex;
    private int composeIndex2;
    private int draftIndex;
    private int attachmentIndex;
    private int cmdSlot;
    static Display display;

    private List attachmentList, folderList;
    private Displayable previousScreen;
    private List contactList;
    private List accountList2, folderList2;

    private Form cookieDetailForm;
    private int cookieAction;

    private List accountList3;
    private Form authDetailsForm;
    private MediaPlayerForm composeForm2;
    private String editTitle, baseUrl2;

    private Form confirmForm, mainForm, connectForm, resetConfirmForm, editForm;

    private Vector screenStack;

    private List mainList;
    private List accountList, accountsList, aboutForm = null, accountSelectList;
    private List composeForm, azFilterList, azResultList, digitFilterList, digitResultList, bookmarkEditList;
    private List ccList, bccList, bccList2;
    private TextBox addressBox;
    private Form errorForm, sendResultForm;
    private Displayable returnScreen;
    private List contactChoiceList;

    private boolean chooseDestination;
    private Vector entries;

    private Form bookmarkForm, folderForm;
    private Displayable bookmarkReturn;

    private Form helpForm = null, advancedForm = null, cookieForm = null, imageForm = null, basicAuthForm = null,
            settingsForm = null, advancedSettingsForm = null, smsForm = null, cacheForm = null, contactsEditForm = null,
            fontSizeForm = null, contactForm = null, alertForm, linkEditForm;

    public static int mode = 0;
    private static List draftList;
    private Form phoneForm;
    private Displayable composeReturnScreen;
    private Form composeForm3;
    private int priority;
    private Form priorityForm, composeForm4;

    private Vector historyItems = new Vector();
    private Vector cachedPages;
    private List bookmarkList;
    /**
     * This is set each time a saved page starts loading, and it wraps that page's full byte array.
     */
    private DataInputStream contentStream = null;

    private Form findForm;
    private List messageMenu, attachmentChoiceList;
    private Form attachForm;

    private Form linkOptionsForm;
    private List historyList;

    private Vector historyEntries;
    private List historyFormList;

    private Form detailsForm;
    private List bookmarkPickList;

    private Form newShortcutForm;
    private List detailsMenu;

    /** Command constants. */
    private static Command shortcutsCommand = new Command("Shortcuts", Command.SCREEN, 99),
            newShortcutCommand = new Command("New shortcut", Command.SCREEN, 99),
            pasteCommand = new Command("Paste", Command.SCREEN, 1),
            linkSetsCommand = new Command("Link sets", Command.SCREEN, 99),
            formDataCommand = new Command("Form data", Command.SCREEN, 99),
            fontSizeCommand = new Command("Font size", Command.SCREEN, 99),
            savedPagesCommand = new Command("Saved pages", Command.SCREEN, 99),
            contactsCommand = new Command("Contacts", Command.SCREEN, 2),
            smsImageCommand = new Command("SMS image", Command.SCREEN, 5),
            sendCommand = new Command("Send", Command.SCREEN, 11),
            detailsCommand = new Command("Details", Command.SCREEN, 99),
            cookiesCommand = new Command("Cookies", Command.SCREEN, 1),
            basicAuthCommand = new Command("Basic auth", Command.SCREEN, 2),
            smsCommand = new Command("SMS", Command.SCREEN, 3),
            myInfoCommand = new Command("My info", Command.SCREEN, 4),
            resetCommand = new Command("Reset", Command.SCREEN, 2);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1),
            noCommand = new Command("No", Command.SCREEN, 2);
    /**
     * This OK command and okAltCommand share a label but are different objects. okAltCommand is
     * matched by reference before any screen test.
     */
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    private static Command okAltCommand = new Command("Ok", Command.OK, 2);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2),
            selectCommand = new Command("Select", Command.SCREEN, 2);
    /**
     * Back uses priority 98, and the many commands at 99 sit after it in the menu. In MIDP, a
     * lower number means a higher placement.
     */
    static final Command backCommand = new Command("Back", Command.BACK, 98),
            openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command phoneCommand = new Command("Phone", Command.SCREEN, 10);
    static final Command editCommand = new Command("Edit", Command.SCREEN, 11),
            newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10),
            newFolderCommand = new Command("New folder", Command.SCREEN, 10),
            deleteCommand = new Command("Delete", Command.SCREEN, 12),
            saveCommand2 = new Command("Save", Command.SCREEN, 13);
    private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);
    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10),
            imagesCommand = new Command("Images", Command.SCREEN, 3);

    private String emailAddress;
    private Object selectedItem;
    private Bookmark linkTarget;

    private String currentUrl;

    /** Application settings. */
    public static Settings settings;

    private Vector frames;

    public static String platformProperty = null;

    public static String cookieHeader = null;

    public static String configurationProperty = null;

    public static String cookieUrl = null;

    public static String encodingProperty = null;

    public static String baseUrl = null;

    public static String password = null;

    private static Item pendingItem = null;

    private static Item focusItem = null;

    private ImageViewer composer = null;

    public static ConnectionHandler contactService = null;
    public static AttachmentLoader attachmentLoader = null;
    public static CookieStore cacheStore = null;
    public static ProxyRelay emailService = null;
    public static HttpTransport codecStore = null;

    public static boolean busy;
    public static boolean isOnline;

    public static byte[] buffer;

    /**
     * Handles a command event.
     *
     * @param command the command event
     * @param displayable the screen the command event originated on
     */
    public void commandAction(Command command, Displayable displayable) {
        // This is checked before any screen test, so it acts on whatever screen it was added to.
        // It returns to focusItem on the top page. It does nothing when screenStack is null or
        // empty.
        if (command == okAltCommand) {
            if (screenStack != null && screenStack.size() > 0) {
                PageState topEntry = (PageState) screenStack.lastElement();
                showItemOrForm(focusItem, topEntry.form);
            }
        } else if (displayable == newShortcutForm) {
            if (command == cancelCommand) {
                display.setCurrent(detailsMenu);
            } else if (command == saveCommand) {
                TextField titleField = (TextField) newShortcutForm.get(0);
                String shortName = titleField.getString();
                TextField urlField = (TextField) newShortcutForm.get(1);
                String programPath = urlField.getString();
                if (selectedItem == null) {
                    // A null selectedItem means a new shortcut and is saved with record id -1.
                    // Otherwise the shortcut's own record is overwritten.
                    saveRecord(-1, shortName, programPath);
                } else {
                    Shortcut shortcut = (Shortcut) selectedItem;
                    saveRecord(shortcut.recordId, shortName, programPath);
                }

                loadRecords(true);
                showTypingShortcuts();
            }
        } else if (displayable == detailsMenu) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == newShortcutCommand) {
                // Clearing the selection here makes the later Save create a record instead of
                // updating one.
                selectedItem = null;
                showShortcutForm(command.getLabel(), null, null);
            } else if (command == editCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                selectedItem = findByPrefix(detailsMenu.getString(detailsMenu.getSelectedIndex()));
                // A list entry that findByPrefix cannot match opens no form.
                if (selectedItem != null) {
                    Shortcut shortcut = (Shortcut) selectedItem;
                    showShortcutForm(command.getLabel(), shortcut.shortcut, shortcut.expansion);
                }
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?",
                                              detailsMenu.getString(detailsMenu.getSelectedIndex()));
                    // With confirmation on, the byte passed to showConfirmDialog pairs with the
                    // action run when confirmation is off. For example, 15 pairs with
                    // startSecondSync on both the details form and the realm list, and 17 pairs
                    // with fetchSelectedFolder on both cookie screens.
                    showConfirmDialog((byte) 27, prompt);
                } else {
                    deleteSelectedFeed();
                }
            }
        } else if (displayable == bookmarkPickList) {
            if (command == cancelCommand) {
                display.setCurrent(contactChoiceList);
            } else if (command == okCommand) {
                applySelection(bookmarkPickList);
                display.setCurrent(contactChoiceList);
            }
        } else if (displayable == folderForm) {
            // This assumes entries holds at least one viewer. lastElement throws
            // NoSuchElementException on an empty Vector.
            BookmarkList viewer = (BookmarkList) entries.lastElement();
            if (command == cancelCommand) {
                display.setCurrent(viewer.list);
            } else if (command == saveCommand) {
                // Create a new folder with the entered name
                String folderName = ((TextField) folderForm.get(0)).getString();
                // An empty or null name creates nothing, but the list is still reloaded.
                if (folderName != null && folderName.length() != 0) {
                    viewer.saveEntry(-1, null, folderName, null, true, null);
                }
                viewer.loadEntries(true, true);
            }
        } else if (displayable == detailsForm) {
            if (command == backCommand) {
                display.setCurrent(historyFormList);
            } else if (command == gotoCommand) {
                int selIndex = historyFormList.getSelectedIndex();
                HistoryEntry record = (HistoryEntry) historyEntries.elementAt(selIndex);
                if (record.url != null && record.url.length() != 0) {
                    openUrl(record.url, settings.loadImages, settings.imageQuality, true);
                }
            }
        } else if (displayable == historyFormList) {
            if (command == backCommand) {
                display.setCurrent(historyList);
            } else if (command == cancelCommand) {
                display.setCurrent(editForm);
            } else {
                int selIndex = historyFormList.getSelectedIndex();
                HistoryEntry record = null;
                // The record stays null when nothing is selected (-1) or the index is past
                // historyEntries. Goto, Details and Delete then do nothing.
                if (selIndex >= 0 && historyEntries.size() > selIndex) {
                    record = (HistoryEntry) historyEntries.elementAt(selIndex);
                }

                if (command == pasteCommand) {
                    TextField urlField = (TextField) editForm.get(0);
                    urlField.setString(historyFormList.getString(selIndex));
                    display.setCurrent(editForm);
                } else if (command == gotoCommand ||
                        (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                    if (record != null) {
                        openUrl(record.url, settings.loadImages, settings.imageQuality, true);
                    }
                } else if (command == detailsCommand) {
                    if (record != null) {
                        // A new details form is built on every request, so it always shows the
                        // selected record.
                        detailsForm = createForm("Details");
                        StringBuffer text = new StringBuffer();
                        text.append("Date: ");
                        // Missing date, title or URL values are shown as placeholders instead of
                        // null or blank.
                        text.append(record.date == null ? "<Unknown>" : record.date.toString());
                        text.append("\nTitle: ");
                        text.append(record.title == null || record.title.length() == 0 ? "<none>" : record.title);
                        text.append("\nURL: ");
                        text.append(record.url == null || record.url.length() == 0 ? "<none>" : record.url);

                        detailsForm.append(text.toString());
                        detailsForm.addCommand(backCommand);
                        detailsForm.addCommand(gotoCommand);
                        detailsForm.setCommandListener(this);
                        display.setCurrent(detailsForm);
                    }
                } else if (command == deleteCommand) {
                    if (record != null) {
                        if (settings.confirmDelete) {
                            showConfirmDialog((byte) 26, "Are you sure you want to delete this history entry?");
                        } else {
                            showHistoryDetail(record, selIndex, true);
                        }
                    }
                } else if (command == deleteAllCommand) {
                    // The count is read once before the loop, and every pass deletes the entry at
                    // index 0. For three entries, this makes three calls, each on the first
                    // remaining entry.
                    int historyCount = historyFormList.size();
                    for (int m = 0; m < historyCount; m++) {
                        deleteHistoryEntry(((HistoryEntry) historyEntries.elementAt(0)).index, 0);
                    }
                    display.setCurrent(historyList);
                }
            }
        } else if (displayable == historyList) {
            historyListAction(command);
        } else if (displayable == composeForm4) {
            display.setCurrent(composeForm3);
        } else if (displayable == cacheForm) {
            if (command == cancelCommand) {
                // Dropping the form on Cancel discards its edits. The OK handler of settingsForm
                // reads values only from sub-forms that are still non-null, and the next visit
                // builds the form again.
                cacheForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == linkOptionsForm) {
            if (command == cancelCommand) {
                // Cancel discards these link-set edits the same way.
                linkOptionsForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == priorityForm) {
            if (command == okCommand) {
                // The index maps to a label: 0 is High, 1 is Normal, and any higher index is Low.
                // It follows the choice order of priorityForm.
                priority = ((ChoiceGroup) priorityForm.get(0)).getSelectedIndex();
                StringItem label = (StringItem) composeForm3.get(1);
                label.setText(priority == 0 ? "High" :
                        (priority == 1 ? "Normal" : "Low"));
            }

            display.setCurrent(composeForm3);
        } else if (displayable == fontSizeForm) {
            if (command == cancelCommand) {
                // Cancel discards the chosen font size the same way.
                fontSizeForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == findForm) {
            findFormAction(command);
        } else if (displayable == attachForm) {
            if (command == backCommand) {
                display.setCurrent(attachmentChoiceList);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt = fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                      attachmentChoiceList.getString(attachmentChoiceList
                            .getSelectedIndex()));
                    showConfirmDialog((byte) 23, prompt);
                } else {
                    fetchStateFive();
                }
            } else if (command == editCommand) {
                TextField valueField = (TextField) attachForm.get(0);
                showFormElementDetails(valueField.getString(), 0, saveCommand, editCommand);
            } else if (command == saveCommand) {
                // The request fields are sent in a fixed order: the form context from messageMenu,
                // the item name, then the value. A null value is sent as an empty string, so the
                // value field is always present. Every request in this method follows the same
                // pattern: openEditor, then sendText calls, then startWorker last.
                openEditor((byte) 27, true, false, (byte) 0, false);
                sendText(messageMenu.getString(messageMenu.getSelectedIndex()));
                sendText(attachmentChoiceList.getString(attachmentChoiceList.getSelectedIndex()));
                TextField valueField = (TextField) attachForm.get(0);
                String value = valueField.getString();
                if (value == null) {
                    value = "";
                }

                sendText(value);
                startWorker();
            }
        } else if (displayable == attachmentChoiceList) {
            if (command == backCommand) {
                display.setCurrent(messageMenu);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 21, "Are you sure you want to delete all these saved form items?");
                } else {
                    fetchStateFour();
                }
            } else {
                int selIndex = attachmentChoiceList.getSelectedIndex();
                if (selIndex != -1) {
                    String itemText = attachmentChoiceList.getString(selIndex);
                    if (itemText != null) {
                        String context = messageMenu.getString(messageMenu.getSelectedIndex());
                        if (context != null) {
                            if (command == detailsCommand ||
                                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                                openEditor((byte) 26, true, false, (byte) 0, false);
                                sendText(context);
                                sendText(itemText);
                                startWorker();
                            } else if (command == deleteCommand) {
                                if (settings.confirmDelete) {
                                    String prompt =
                                            fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                              attachmentChoiceList
                                                                      .getString(attachmentChoiceList
                                                                              .getSelectedIndex()));
                                    showConfirmDialog((byte) 22, prompt);
                                } else {
                                    fetchStateThree();
                                }
                            }
                        }
                    }
                }
            }
        } else if (displayable == messageMenu) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 19, "Are you sure you want to delete all saved form data?");
                } else {
                    fetchStateTwo();
                }
            } else {
                int selIndex = messageMenu.getSelectedIndex();
                if (selIndex != -1) {
                    String itemText = messageMenu.getString(selIndex);
                    if (itemText != null) {
                        if (command == openCommand ||
                                (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                            openEditor((byte) 25, true, false, (byte) 0, false);
                            sendText(itemText);
                            startWorker();
                        } else if (command == deleteCommand) {
                            if (settings.confirmDelete) {
                                String prompt =
                                        fillPlaceholder("Are you sure you want to delete the saved form item: '%1'?",
                                                          messageMenu.getString(messageMenu
                                                                  .getSelectedIndex()));
                                showConfirmDialog((byte) 20, prompt);
                            } else {
                                fetchStateOne();
                            }
                        }
                    }
                }
            }
        } else if (displayable == bookmarkList) {
            // This compares the Vectors by reference, not by content. Sharing the historyItems
            // object marks the list as saved web pages rather than saved email messages, and that
            // choice decides both the Back target and the wording of the prompts.
            boolean cached = cachedPages == historyItems;
            if (command == backCommand) {
                if (cached) {
                    display.setCurrent(accountsList);
                } else {
                    display.setCurrent(accountList);
                }
            } else if (command == openCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                int selIndex = bookmarkList.getSelectedIndex();
                if (selIndex == -1) {
                    return;
                }

                SavedPage page = (SavedPage) cachedPages.elementAt(selIndex);
                resetState();
                page.load(currentStoreName());
                // When no data was loaded, the list is shown again and no task is started.
                if (page.data == null) {
                    display.setCurrent(bookmarkList);
                } else {
                    showProgress("Loading content...");
                    // The first byte of the saved data is passed to ResetTask as a version. The
                    // stream still starts at offset 0, so that byte is also the first byte the
                    // stream yields. Decoding runs on its own thread so the command callback
                    // returns at once.
                    byte version = page.data[0];
                    contentStream = new DataInputStream(new ByteArrayInputStream(page.data));
                    ResetTask task = new ResetTask(this, version);
                    Thread thread = new Thread(task);
                    thread.start();
                }
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    if (cached) {
                        // The saved-page and saved-message prompts share code 8, and both
                        // delete-all prompts share code 9. Only the wording differs.
                        showConfirmDialog((byte) 8, "Are you sure you want to delete this saved web page?");
                    } else {
                        showConfirmDialog((byte) 8, "Are you sure you want to delete this saved email message?");
                    }
                } else {
                    deleteSelectedRecordStore();
                }
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    if (cached) {
                        showConfirmDialog((byte) 9, "Are you sure you want to delete all saved web pages?");
                    } else {
                        showConfirmDialog((byte) 9, "Are you sure you want to delete all saved email messages?");
                    }
                } else {
                    deleteAllRecordStore();
                }
            }
        } else if (displayable == composer) {
            if (command == backCommand) {
                display.setCurrent(composer.getReturnScreen());
            } else if (command == saveCommand) {
                attachmentLoader.open(this, composer.getImageData(), composer.getImageName(), display, null,
                                    settings.touchscreen, settings.confirmDelete);
            } else if (command == smsImageCommand) {
                showSmsForm(null, composer.getImageName(), composer.getImageData(), null);
            }
        } else if (displayable == smsForm) {
            if (command == cancelCommand) {
                // Cancel discards the SMS edits the same way.
                smsForm = null;
            }

            display.setCurrent(advancedSettingsForm);
        } else if (displayable == phoneForm) {
            if (command == cancelCommand) {
                display.setCurrent(composeReturnScreen);
            } else if (command == contactsCommand) {
                refreshToList();
            } else if (command == phoneCommand) {
                TextField numberField = (TextField) phoneForm.get(0);
                String number = numberField.getString();
                // An empty or missing number shows an error and does not dial.
                if (number == null || number.length() == 0) {
                    showMessage((byte) -111, (byte) 3, "Missing phone number");
                    return;
                }

                dialNumber(number);
            }
        } else if (displayable == composeForm3) {
            composeFormAction(command);
        } else if (displayable == mainList) {
            mainListAction(command);
        } else if (displayable == accountList) {
            accountListAction(command);
        } else if (displayable == accountsList) {
            accountsListAction(command);
        } else if (displayable == composeForm2) {
            // The media form is shut down before the save request is prepared. Every other command
            // is passed to the form itself.
            if (command == saveCommand) {
                composeForm2.shutdown(true);
                openEditor((byte) 23, true, false, (byte) 0, false);
                sendText(editTitle);
                startWorker();
            } else {
                composeForm2.commandAction(command, displayable);
            }
        } else if (displayable == draftList) {
            draftListAction(command);
        } else if (displayable == attachmentList) {
            attachmentListAction(command);
        } else if (displayable == authDetailsForm) {
            if (command == backCommand) {
                display.setCurrent(accountList3);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 15, "Are you sure you want to delete this basic authentication info?");
                } else {
                    startSecondSync();
                }
            }
        } else if (displayable == accountList3) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 14, "Are you sure you want to delete all saved basic authentication info?");
                } else {
                    startFirstSync();
                }
            } else if (command == detailsCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                openEditor((byte) 20, true, false, (byte) 0, false);
                sendText(accountList3.getString(accountList3.getSelectedIndex()));
                startWorker();
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the basic authentication info for realm: '%1'?",
                                              accountList3.getString(accountList3.getSelectedIndex()));
                    showConfirmDialog((byte) 15, prompt);
                } else {
                    startSecondSync();
                }
            }
        } else if (displayable == folderList) {
            if (command == okCommand) {
                int selIndex = folderList.getSelectedIndex();
                if (selIndex != -1) {
                    sendText(folderList.getString(selIndex));
                    startWorker();
                }
            } else if (command == backCommand) {
                showTopScreen();
            }
        } else if (displayable == contactList) {
            if (command == selectCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                // Append the selected contact to the input field of the form being edited
                int fieldIndex;
                Form form;
                // The target field depends on the current menu position. It is field 0 of editForm
                // only when the main list is at linkSetsIndex and the accounts list is at
                // attachmentIndex; otherwise it is field 1 of bookmarkForm. The contact is
                // appended, not substituted, so several picks add up.
                if (mainList.getSelectedIndex() == linkSetsIndex &&
                        accountsList.getSelectedIndex() == attachmentIndex) {
                    fieldIndex = 0;
                    form = editForm;
                } else {
                    fieldIndex = 1;
                    form = bookmarkForm;
                }
                TextField field = (TextField) form.get(fieldIndex);
                int selIndex = contactList.getSelectedIndex();
                if (selIndex >= 0) {
                    String currentText = field.getString();
                    currentText += contactList.getString(selIndex);
                    field.setString(currentText);
                }

                // Return to prior editing form
                display.setCurrent(previousScreen);
            } else if (command == backCommand) {
                display.setCurrent(previousScreen);
            }
        } else if (displayable == cookieDetailForm) {
            if (command == backCommand) {
                display.setCurrent(folderList2);
            } else if (command == deleteCommand) {
                if (settings.confirmDelete) {
                    String prompt =
                            fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                              folderList2.getString(folderList2.getSelectedIndex()));
                    showConfirmDialog((byte) 17, prompt);
                } else {
                    fetchSelectedFolder();
                }
            }
        } else if (displayable == folderList2) {
            if (command == deleteCommand) {
                // This local variable shadows the accountIndex field.
                int accountIndex = accountList2.getSelectedIndex();
                int domainIndex = folderList2.getSelectedIndex();

                // Deleting needs a selection in both the account list and the domain list. Without
                // both, the account list is shown again.
                if (accountIndex != -1 && domainIndex != -1) {
                    if (settings.confirmDelete) {
                        String prompt =
                                fillPlaceholder("Are you sure you want to delete the cookie: '%1'?",
                                                  folderList2.getString(domainIndex));
                        showConfirmDialog((byte) 17, prompt);
                    } else {
                        fetchSelectedFolder();
                    }
                } else {
                    display.setCurrent(accountList2);
                }
            } else if (command == backCommand) {
                display.setCurrent(accountList2);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 18, "Are you sure you want to delete all cookies?");
                } else {
                    fetchSelectedAccount();
                }
            } else if (command == detailsCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                openEditor((byte) 15, true, false, (byte) 0, false);
                sendText(accountList2.getString(accountList2.getSelectedIndex()));
                sendText(folderList2.getString(folderList2.getSelectedIndex()));
                startWorker();
            }
        } else if (displayable == accountList2) {
            if (command == backCommand) {
                display.setCurrent(advancedSettingsForm);
            } else if (command == deleteAllCommand) {
                if (settings.confirmDelete) {
                    showConfirmDialog((byte) 16, "Are you sure you want to delete all cookies?");
                } else {
                    fetchAll();
                }
            } else if (command == openCommand ||
                    (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                openEditor((byte) 14, true, false, (byte) 0, false);
                sendText(accountList2.getString(accountList2.getSelectedIndex()));
                startWorker();
            }
        } else if (displayable == this.editForm) {
            editFormAction(command);
        } else if (displayable == bookmarkForm) {
            if (command == shortcutsCommand) {
                showShortcuts();
            } else if (command == cancelCommand) {
                display.setCurrent(bookmarkReturn);
            } else if (command == okCommand || command == saveCommand) {
                // When a destination must be chosen, OK opens the picker instead of saving.
                if (chooseDestination) {
                    openNewPage(1, true, "Select destination", true);
                } else {
                    String title = ((TextField) bookmarkForm.get(0)).getString();

                    String url = null;
                    boolean enabled = false;
                    // A bookmark form with only a title field saves with no URL and the flag set
                    // to true. These are the same arguments folderForm uses for a new folder.
                    if (bookmarkForm.size() > 1) {
                        url = ((TextField) bookmarkForm.get(1)).getString();
                        if (url != null) {
                            url = url.trim();
                        }
                    } else {
                        enabled = true;
                    }

                    // With no linkTarget, the id is -1 and the parent is null. The save path uses
                    // -1 for an entry that does not exist yet.
                    int type = -1;
                    String parent = null;
                    if (linkTarget != null) {
                        type = linkTarget.recordId;
                        parent = linkTarget.name;
                    }

                    BookmarkList viewer = (BookmarkList) entries.lastElement();
                    viewer.saveEntry(type, null, title, url, enabled, parent);

                    // The viewer reloads only when the return screen is its own list. Any other
                    // return screen is shown without a reload.
                    if (bookmarkReturn == viewer.list) {
                        viewer.loadEntries(true, true);
                    } else {
                        display.setCurrent(bookmarkReturn);
                    }
                }
            }
        } else if (displayable == azResultList) {
            azResultListAction(command);
        } else if (displayable == azFilterList) {
            azFilterListAction(command);
        } else if (displayable == digitFilterList) {
            digitFilterListAction(command);
        } else if (displayable == digitResultList) {
            digitResultListAction(command);
        } else if (displayable == contactsEditForm) {
            contactsEditAction(command);
        } else if (displayable == bookmarkEditList) {
            bookmarkEditListAction(command);
        } else if (displayable == bccList2 || displayable == ccList || displayable == bccList) {
            recipientListAction(command, displayable);
        } else if (displayable == sendResultForm) {
            if (command == backCommand) {
                display.setCurrent(returnScreen);
            } else if (command == sendCommand) {
                Thread thread = new Thread(new StateRefreshTask(this));
                thread.start();
            }
        } else if (displayable == errorForm) {
            errorFormAction(command);
        } else if (displayable == addressBox) {
            addressBoxAction(command);
        } else if (displayable == mainForm) {
            mainFormAction(command);
        } else if (displayable == composeForm) {
            composeListAction(command);
        } else if (displayable == resetConfirmForm) {
            if (command == okCommand) {
                display.setCurrent(mainList);
            } else if (command == resetCommand) {
                // Reset zeroes all three traffic counters and restarts the counting period at the
                // current time. It saves before re-running the main list's select action, so the
                // refreshed screen shows the cleared values.
                settings.resetBytes = 0L;
                lastSyncTime = 0L;
                bytesSentMonth = 0L;
                Date date = new Date();
                settings.resetTime = date.getTime();
                saveSettings();
                commandAction(selectCommand, mainList);
            }
        } else if (displayable == settingsForm) {
            if (command == cancelCommand) {
                display.setCurrent(mainList);
            } else if (command == advancedCommand) {
                advancedSettingsForm = createForm("Advanced Settings");
                advancedSettingsForm.addCommand(okCommand);
                advancedSettingsForm.addCommand(cookiesCommand);
                advancedSettingsForm.addCommand(basicAuthCommand);
                // SMS settings are offered only when codecStore or emailService is set.
                if (codecStore != null || emailService != null) {
                    advancedSettingsForm.addCommand(smsCommand);
                }

                advancedSettingsForm.addCommand(imagesCommand);
                advancedSettingsForm.addCommand(fontSizeCommand);
                advancedSettingsForm.addCommand(savedPagesCommand);
                advancedSettingsForm.addCommand(myInfoCommand);
                advancedSettingsForm.addCommand(formDataCommand);
                advancedSettingsForm.addCommand(linkSetsCommand);
                advancedSettingsForm.addCommand(shortcutsCommand);
                advancedSettingsForm.addCommand(cancelCommand);

                // The order of these options must match indexes 0 to 4 read back by
                // getSelectedFlags in the OK handler of settingsForm. The items must stay appended
                // in this order: options, port, size. That handler reads them as get(0), get(1)
                // and get(2).
                ChoiceGroup opts = new ChoiceGroup("Browsing options: ", Choice.MULTIPLE,
                                                   new String[]{"Identify as firefox",
                                                           "Cookies enabled",
                                                           "Enable 'top','bottom' controls",
                                                           "Save form data",
                                                           "Show animated GIFs"},
                                                   null);
                opts.setSelectedIndex(0, settings.identifyAsFirefox);
                opts.setSelectedIndex(1, settings.cookiesEnabled);
                opts.setSelectedIndex(2, settings.topBottomControls);
                opts.setSelectedIndex(3, settings.saveFormData);
                opts.setSelectedIndex(4, settings.animatedGifs);
                advancedSettingsForm.append(opts);

                // settings.portIndex indexes this array: 0 is port 80 and 1 is port 8080. It is
                // stored back as a byte.
                String[] ports = {"80", "8080"};
                ChoiceGroup portChoice = new ChoiceGroup("Connection port: ", Choice.EXCLUSIVE, ports, null);
                portChoice.setSelectedIndex(settings.portIndex, true);
                advancedSettingsForm.append(portChoice);

                String maxText = null;
                // A size of 0 or less is shown as an empty field. On OK, an empty or non-numeric
                // field fails to parse and becomes 0 again, so the value survives a round trip.
                if (settings.maxMessageSize > 0) {
                    maxText = "" + settings.maxMessageSize;
                }

                advancedSettingsForm.append(createTextField("Maximum message size: ", maxText, 8, TextField.NUMERIC));

                advancedSettingsForm.setCommandListener(this);
                display.setCurrent(advancedSettingsForm);
            } else if (command == okCommand) {
                // Fields 0 to 3 of settingsForm are read by position. The form must keep the user
                // name first, followed by the three single-box choices.
                settings.password = ((TextField) settingsForm.get(0)).getString();
                ChoiceGroup choice = (ChoiceGroup) settingsForm.get(1);
                settings.touchscreen = choice.isSelected(0);
                choice = (ChoiceGroup) settingsForm.get(2);
                settings.confirmDelete = choice.isSelected(0);
                choice = (ChoiceGroup) settingsForm.get(3);
                settings.shortcutsEnabled = choice.isSelected(0);

                // Advanced and image values are read only if the advanced form was opened this
                // session. Otherwise the stored settings stay unchanged. imageForm is read only
                // inside this branch.
                if (advancedSettingsForm != null) {
                    boolean[] opts = new boolean[5];
                    choice = (ChoiceGroup) advancedSettingsForm.get(0);
                    choice.getSelectedFlags(opts);
                    settings.identifyAsFirefox = opts[0];
                    settings.cookiesEnabled = opts[1];
                    settings.topBottomControls = opts[2];
                    settings.saveFormData = opts[3];
                    settings.animatedGifs = opts[4];

                    // connection port
                    choice = (ChoiceGroup) advancedSettingsForm.get(1);
                    settings.portIndex = (byte) choice.getSelectedIndex();

                    TextField field = (TextField) advancedSettingsForm.get(2);
                    try {
                        // An empty or non-numeric size is stored as 0.
                        settings.maxMessageSize = Integer.parseInt(field.getString());
                    } catch (NumberFormatException e) {
                        settings.maxMessageSize = 0;
                    }

                    if (imageForm != null) {
                        choice = (ChoiceGroup) imageForm.get(0);
                        // Choice 0 means images are loaded. Any other choice turns loading off.
                        settings.loadImages = (byte) choice.getSelectedIndex() == 0;
                        // The quality choice exists only when the image form has a second item.
                        // Otherwise the stored quality is kept.
                        if (imageForm.size() > 1) {
                            choice = (ChoiceGroup) imageForm.get(1);
                            settings.imageQuality = (byte) choice.getSelectedIndex();
                        }
                    }
                }

                if (smsForm != null) {
                    TextField field = (TextField) smsForm.get(0);
                    // A non-numeric or non-positive length becomes 140. For example, "abc" and "0"
                    // both give 140, while "160" stays 160.
                    try {
                        settings.smsLength = Integer.parseInt(field.getString());
                    } catch (NumberFormatException e) {
                        settings.smsLength = 140;
                    }
                    if (settings.smsLength <= 0) {
                        settings.smsLength = 140;
                    }
                    // Fields 1 to 3 of the SMS form are read only when codecStore is set. Without
                    // it, only the length is taken.
                    if (codecStore != null) {
                        field = (TextField) smsForm.get(1);
                        settings.smsCharset = field.getString();
                        choice = (ChoiceGroup) smsForm.get(2);
                        settings.captureAsImage = choice.getSelectedIndex() == 1;
                        choice = (ChoiceGroup) smsForm.get(3);
                        settings.notifyOnRead = choice.isSelected(0);
                        settings.sendAnonymously = choice.isSelected(1);
                    }
                }

                if (fontSizeForm != null) {
                    choice = (ChoiceGroup) fontSizeForm.get(0);
                    settings.fontSize = choice.getSelectedIndex();
                }

                if (linkOptionsForm != null) {
                    ChoiceGroup checkbox = (ChoiceGroup) linkOptionsForm.get(0);
                    settings.groupingLinks = checkbox.isSelected(0);
                    if (settings.groupingLinks) {
                        TextField numberField = (TextField) linkOptionsForm.get(1);
                        try {
                            // A non-numeric size becomes 4, and anything under 2 is raised to 2.
                            // For example, "" gives 4, "1" gives 2, and "6" stays 6. The size is
                            // read only while link sets are enabled.
                            settings.minLinksInSet = Integer.parseInt(numberField.getString());
                        } catch (NumberFormatException e) {
                            settings.minLinksInSet = 4;
                        }

                        if (settings.minLinksInSet < 2) {
                            settings.minLinksInSet = 2;
                        }
                    }
                }

                if (cacheForm != null) {
                    ChoiceGroup toggle = (ChoiceGroup) cacheForm.get(0);
                    settings.saveMessages = toggle.isSelected(0);
                    toggle = (ChoiceGroup) cacheForm.get(1);
                    settings.savePages = toggle.isSelected(0);
                    if (settings.savePages) {
                        TextField limitField = (TextField) cacheForm.get(2);
                        try {
                            // A non-numeric or negative limit becomes 1, while 0 is kept. For
                            // example, "-5" gives 1 and "0" gives 0. The limit is read only while
                            // the cache limit is enabled.
                            settings.maxSavedPages = Integer.parseInt(limitField.getString());
                        } catch (NumberFormatException e) {
                            settings.maxSavedPages = 1;
                        }
                        if (settings.maxSavedPages < 0) {
                            settings.maxSavedPages = 1;
                        }
                    }
                }

                saveSettings();
                display.setCurrent(mainList);
            }
        } else if (displayable == advancedSettingsForm) {
            advancedSettingsAction(command);
        } else if (displayable == aboutForm) {
            aboutListAction(command);
        } else if (displayable == confirmForm) {
            if (command == yesCommand) {
                PageInfo item = currentItem(-1);
                // currentUrl is cleared before the answer request. The request carries the account,
                // the folder, the message number, and then baseUrl2 with ".Y" appended.
                currentUrl = null;
                openEditor((byte) 4, true, settings.loadImages, settings.imageQuality, settings.saveMessages);
                loadAccountAt(item.id);
                sendText(item.charset);
                sendInt(item.width);
                sendText(baseUrl2 + ".Y");
                startWorker();
            } else if (command == noCommand) {
                // No acts like Back on the page at the top of screenStack.
                PageState top = (PageState) screenStack.lastElement();
                commandAction(backCommand, top.form);
            }
        } else if (displayable == linkEditForm) {
            linkEditAction(command);
        } else if (displayable == helpForm) {
            helpFormAction(command);
        } else if (displayable == contactForm) {
            if (command == cancelCommand) {
                display.setCurrent(helpForm);
            } else {
                // The address is read from field 0 of helpForm, not from contactForm, before Yes
                // or No is handled.
                emailAddress = ((TextField) helpForm.get(0)).getString();
                if (command == yesCommand) {
                    openEditor((byte) 1, false, true, (byte) 2, false);
                    sendText(emailAddress);
                    startWorker();
                } else if (command == noCommand) {
                    importAccountSettings(-1, false);
                }
            }
        } else if (displayable == advancedForm) {
            advancedFormAction(command);
        } else if (displayable == imageForm) {
            if (command == cancelCommand) {
                // Cancel discards the image options the same way.
                imageForm = null;
            }
            display.setCurrent(advancedSettingsForm);
        } else if (displayable == cookieForm) {
            if (command == cancelCommand) {
                // Cancel discards the cookie edits the same way; this form returns to
                // advancedForm, not advancedSettingsForm.
                cookieForm = null;
            }
            display.setCurrent(advancedForm);
        } else if (displayable == basicAuthForm) {
            if (command == cancelCommand) {
                // Cancel discards the basic auth edits the same way, also returning to
                // advancedForm.
                basicAuthForm = null;
            }
            display.setCurrent(advancedForm);
        } else if (displayable == accountSelectList) {
            accountSelectAction(command);
        } else if (displayable == alertForm) {
            navigateByCode();
        } else if (displayable == connectForm) {
            if (command == okCommand) {
                // The OK target depends on isTopScreenType. Either the top page is shown, or the
                // current message list.
                if (isTopScreenType((byte) 4)) {
                    showTopScreen();
                } else {
                    display.setCurrent(currentListView());
                }
            }
        } else {
            // The first matching check claims the command, in this order: the top page of
            // screenStack, the top bookmark viewer in entries, the frame screen, and then the
            // link-menu lists owned by actions of the top page. A screen that matches an earlier
            // check never reaches a later one.
            boolean handled = false;
            if (screenStack != null && screenStack.size() > 0 &&
                    displayable == ((PageState) screenStack.lastElement()).form) {
                // Handle a command on the current page
                handled = true;
                pageAction(command);
            }

            if (!handled) {
                if (entries != null && entries.size() > 0) {
                    BookmarkList viewer = (BookmarkList) entries.lastElement();
                    if (viewer.list == displayable) {
                        // Handle user selection from bookmark list
                        handled = true;
                        bookmarkListAction(command);
                    }
                }
            }

            if (!handled) {
                if (frames != null && frames.size() > 0 && currentListView() == displayable) {
                    // Handle a command on the frame screen
                    handled = true;
                    frameAction(command);
                }
            }

            if (!handled) {
                if (screenStack != null) {
                    // Handle user selection from a link menu of the current page
                    PageState state = (PageState) screenStack.lastElement();
                    if (state.actions != null) {
                        for (int m = 0; m < state.actions.size(); m++) {
                            CommandBinding action = (CommandBinding) state.actions.elementAt(m);
                            // Only actions of kind 18 carry a ChoiceState, and this is the only
                            // place its list is compared with the screen. The list, choices and
                            // selected arrays are indexed together by the list's selected index.
                            if (action.kind == 18 && action.target != null &&
                                    ((ChoiceState) action.target).bookmarks == displayable) {
                                if (command == backCommand) {
                                    // Return to the menu's item on the page
                                    showItemOrForm(action.item, state.form);
                                } else if (command == gotoCommand ||
                                        (command == List.SELECT_COMMAND && !settings.touchscreen)) {
                                    ChoiceState menu = (ChoiceState) action.target;
                                    List menuList = menu.bookmarks;
                                    String[] urls = menu.choices;
                                    boolean[] externalFlags = menu.selected;

                                    int selIndex = menuList.getSelectedIndex();
                                    // This guards against no selection (-1), an index past the
                                    // urls array, and a null or empty URL. Any of these leaves the
                                    // command with no effect.
                                    if (selIndex >= 0 && selIndex < urls.length &&
                                            urls[selIndex] != null && urls[selIndex].length() != 0) {
                                        if (!externalFlags[selIndex]) {
                                            recordVisitedItem(menuList);

                                            // This is cleared first so an item found for an
                                            // earlier link is never reused. It stays null unless
                                            // the target is on the same page and findAnchor
                                            // locates it there.
                                            pendingItem = null;
                                            if (isSameDocument(state.url, urls[selIndex])) {
                                                pendingItem = findAnchor(state, urls[selIndex]);
                                            }
                                            // No item on the current page means a fetch. The
                                            // running worker is stopped before the new request is
                                            // prepared. currentUrl is set on both paths, so it
                                            // names the link even when only the page position
                                            // changes.
                                            if (pendingItem == null) {
                                                stopWorker();
                                                openEditor((byte) 5, true, state.loadImages, state.imageQuality,
                                                                 settings.savePages);
                                                currentUrl = urls[selIndex];
                                                sendText(urls[selIndex]);
                                                startWorker();
                                            } else {
                                                currentUrl = urls[selIndex];
                                                showItemOrForm(pendingItem, state.form);
                                            }
                                        } else {
                                            // Open the link outside the application
                                            stopWorker();
                                            try {
                                                // platformRequest hands the URL to the device
                                                // outside the MIDlet. Any exception from it only
                                                // produces a message. The worker was already
                                                // stopped, so a cancelled launch leaves nothing
                                                // loading.
                                                platformRequest(urls[selIndex]);
                                            } catch (Exception e) {
                                                showMessage((byte) 117, (byte) 1,
                                                                  "Opening this advertisement was cancelled");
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
    }
}
