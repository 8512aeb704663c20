package com.weldatec.pico;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.weldatec.files.AttachmentLoader;

/**
 * Acts as the MIDlet and as the single listener for commands, item commands and item state changes
 * on its screens. It also serves as a RecordComparator.
 */
public class Pico extends MIDlet implements Host, CommandListener,
        ItemCommandListener, ItemStateListener, RecordComparator {
    public static long lastSyncTime;
    public static long elapsedTime;
    private int accountIndex;
    private int linkSetsIndex;
    private int accountsItemIndex;
    private int bookmarkIndex;
    private int accountIndex2;
    private int cmdSlot;
    static Display display;
    private List attachmentList;
    private List folderList;
    private Displayable previousScreen;
    private List contactList;
    private List accountList2;
    private List folderList2;
    private Form cookieDetailForm;
    private int cookieAction;
    private List accountList3;
    private Form mainForm;
    private Vector screenStack;
    private List mainList;
    private List accountList;
    private List accountsList;
    private List aboutForm = null;
    private List accountSelectList;
    private List composeForm;
    private int pendingReplyCount;
    private List bookmarkEditList;
    private List ccList;
    private List bccList;
    private List bccList2;
    private TextBox addressBox;
    private Form errorForm;
    private Displayable returnScreen;
    private Vector accounts = new Vector();
    private Vector contactsVector = new Vector();
    private Form helpForm = null;
    private Form imageForm = null;
    private Form advancedSettingsForm = null;
    /**
     * Set with each message or confirmation and read by navigateByCode to pick the next screen.
     */
    private byte alertType;
    private Displayable defaultDisplayable;
    private static boolean hasMoreMessages;
    /**
     * -1 means the current draft has no record yet. Otherwise this holds its record id in the
     * "Picod" store.
     */
    private static int draftAccountId;
    private static Command pendingCommand;
    private Form phoneForm;
    private Form composeForm3;
    public static boolean busy;
    public static boolean isOnline;
    private List messageMenu;
    private List attachmentChoiceList;
    private Form attachForm;
    /**
     * Chooses the branch taken by codes -96, -95, -94 and -93 in navigateByCode.
     */
    private int composeState = -1;
    private Form linkOptionsForm;
    private Command pendingCommand2 = null;
    private Vector feeds;
    private static Command expandCommand;
    private static Command ccCommand;
    private static Command fromCommand;
    private static Command bccCommand;
    private static Command toCommand;
    private static Command subjectCommand;
    private static Command msgBodyCommand;
    private static Command attachmentsCommand;
    private static Command attachFileCommand;
    private static Command removeCommand;
    private static Command removeAttachmentCommand;
    private static Command searchCommand;
    static final Command stopCommand;
    static final Command okCommand;
    private static Command nextCommand;
    static final Command cancelCommand;
    private static Command saveCommand;
    private static Command saveExitCommand;
    private static Command selectCommand;
    static final Command backCommand;
    private static Command newContactCommand;
    static final Command editCommand;
    static final Command newBookmarkCommand;
    static final Command newFolderCommand;
    static final Command deleteCommand;
    static final Command saveCommand2;
    static final Command gotoCommand;
    private static Command previewCommand;
    private static Command advancedCommand;
    private FetchWorker worker = null;
    public static Settings settings;
    public static String platformProperty;
    public static String cookieHeader;
    public static String configurationProperty;
    public static AttachmentLoader attachmentLoader;
    private boolean hasRecipients;

    // Shows the screen that belongs to the code of the last alert
    private void navigateByCode() {
        // The first argument of showMessage ends up in alertType. For example,
        // code 118 returns to accountSelectList and code 100 returns to mainForm.
        switch (alertType) {
            case -128:
                display.setCurrent(accountList2);
                break;

            case -127:
            case -120:
            case -112:
            case -105:
            case -104:
            case -103:
            case 117:
            case 119:
            case 122:
                showTopScreen();
                break;

            case -126:
            case 123:
                display.setCurrent(advancedSettingsForm);
                break;

            // The selected entry is removed before the list is shown again. Once the list is
            // empty, control goes back to advancedSettingsForm instead of an empty list.
            case -125:
                accountList3.delete(accountList3.getSelectedIndex());
                if (accountList3.size() > 0)
                    display.setCurrent(accountList3);
                else
                    display.setCurrent(advancedSettingsForm);
                break;

            case -124:
            case -122:
                display.setCurrent(accountList3);
                break;

            case -123:
                display.setCurrent(advancedSettingsForm);
                break;

            case -121:
            case -113:
            case 116:
                display.setCurrent(defaultDisplayable);
                break;

            case -119:
                display.setCurrent(currentListView());
                break;

            case -117:
            case -116:
            case -115:
            case 110:
            case 112:
            case 113:
                display.setCurrent(returnScreen);
                break;

            case -114:
            case -88:
                display.setCurrent(aboutForm);
                break;

            case -111:
                display.setCurrent(defaultDisplayable);
                break;

            case -106:
            case -99:
                display.setCurrent(composeForm3);
                break;

            case -102:
            case 101:
                display.setCurrent(accountList);
                break;

            case -101:
                display.setCurrent(accountsList);
                break;

            case -98:
                display.setCurrent(attachmentChoiceList);
                break;

            case -97:
                display.setCurrent(attachForm);
                break;

            case -96:
                // composeState decides which list lost an entry. When the last attachment choice
                // goes, the owning message entry is removed as well, and so on up to
                // advancedSettingsForm.
                if (composeState == 1) {
                    messageMenu.delete(messageMenu.getSelectedIndex());
                    if (messageMenu.size() == 0)
                        display.setCurrent(advancedSettingsForm);
                    else
                        display.setCurrent(messageMenu);
                } else if (composeState == 3 || composeState == 5) {
                    attachmentChoiceList.delete(attachmentChoiceList.getSelectedIndex());
                    if (attachmentChoiceList.size() == 0) {
                        messageMenu.delete(messageMenu.getSelectedIndex());
                        if (messageMenu.size() == 0)
                            display.setCurrent(advancedSettingsForm);
                        else
                            display.setCurrent(messageMenu);
                    } else
                        display.setCurrent(attachmentChoiceList);
                }
                break;

            case -95:
                if (composeState == 2) {
                    display.setCurrent(advancedSettingsForm);
                } else if (composeState == 4) {
                    messageMenu.delete(messageMenu.getSelectedIndex());
                    if (messageMenu.size() == 0)
                        display.setCurrent(advancedSettingsForm);
                    else
                        display.setCurrent(messageMenu);
                }
                break;

            case -94:
                if (composeState == 1) {
                    display.setCurrent(messageMenu);
                } else if (composeState == 3) {
                    display.setCurrent(attachmentChoiceList);
                } else if (composeState == 5) {
                    display.setCurrent(attachForm);
                }
                break;

            case -93:
                if (composeState == 2) {
                    display.setCurrent(advancedSettingsForm);
                } else if (composeState == 4) {
                    display.setCurrent(messageMenu);
                }
                break;

            case -92:
                display.setCurrent(composeForm3);
                break;

            case -91:
                display.setCurrent(defaultDisplayable);
                break;

            case -90: {
                // the last screen on the stack
                PageState historyEntry = ((PageState) screenStack.lastElement());
                display.setCurrent(historyEntry.form);
                break;
            }

            case -89:
                if (hasRecipients) {
                    if (contactsVector.size() == 0)
                        commandAction(newContactCommand, aboutForm);
                    else
                        commandAction(selectCommand, mainList);
                } else {
                    rebuildAccountList();
                    display.setCurrent(aboutForm);
                }
                break;

            case -87:
                display.setCurrent(phoneForm);
                break;

            case -86:
                display.setCurrent(accountsList);
                break;

            case -84:
                display.setCurrent(defaultDisplayable);
                break;

            case 1:
            case 120:
                display.setCurrent(helpForm);
                break;

            case 3:
            case 114:
                showMessageList(-1, null, 3, null, false);
                break;

            case 100:
                display.setCurrent(mainForm);
                break;

            case 102:
                display.setCurrent(composeForm);
                break;

            case 103:
                fetchMessages((String) null);
                break;

            case 104:
                resetAndReload();
                break;

            case 105:
                commandAction(advancedCommand, helpForm);
                break;

            case 106:
                display.setCurrent(defaultDisplayable);
                break;

            case 111:
                // The linkSetsIndex test comes first; only the accountIndex entry looks further at
                // accountList.
                if (mainList.getSelectedIndex() == linkSetsIndex) {
                    // the last screen on the stack
                    PageState he = ((PageState) screenStack.lastElement());
                    display.setCurrent(he.form);
                } else if (mainList.getSelectedIndex() != accountIndex) {
                    display.setCurrent(mainList);
                } else if (accountList.getSelectedIndex() == bookmarkIndex
                        || accountList.getSelectedIndex() == accountIndex2) {
                    // Send and Drafts have no message list to go back to.
                    display.setCurrent(accountList);
                } else {
                    clearScreenStack();
                    display.setCurrent(currentListView());
                }
                break;

            case 118:
                display.setCurrent(accountSelectList);
                break;

            case 121:
                showLastPage();
                break;

            case 124:
                display.setCurrent(accountList2);
                break;

            case 125:
            case 126:
                // Only code 125 removes the selected folder. Both codes then drop the account
                // entry once its folder list is empty.
                if (alertType == 125)
                    folderList2.delete(folderList2.getSelectedIndex());
                if (folderList2.size() > 0) {
                    display.setCurrent(folderList2);
                } else {
                    accountList2.delete(accountList2.getSelectedIndex());
                    if (accountList2.size() > 0)
                        display.setCurrent(accountList2);
                    else
                        display.setCurrent(advancedSettingsForm);
                }
                break;

            case 127:
                if (cookieAction == 2) {
                    accountList2.delete(accountList2.getSelectedIndex());
                    if (accountList2.size() > 0)
                        display.setCurrent(accountList2);
                    else
                        display.setCurrent(advancedSettingsForm);
                } else {
                    display.setCurrent(advancedSettingsForm);
                }
                break;

            default:
                display.setCurrent(defaultDisplayable);
                break;
        }
    }

    private void accountSelectAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(accountList);
            return;
        }
        if (command == nextCommand) {
            int numberSelected;
            numberSelected = countSelected(accountSelectList);
            if (numberSelected == 0) {
                showMessage((byte) 118, (byte) 3, "No accounts selected");
                return;
            }
            // Indices are stored in list order. For example, with entries 0 and 2 of three
            // selected, the count is 2 and the stored array is {0, 2}.
            settings.selectedAccountCount = countSelected(accountSelectList);
            if (settings.selectedAccountCount == 0) {
                settings.selectedAccounts = null;
            } else {
                settings.selectedAccounts = new int[settings.selectedAccountCount];
                int j = 0;
                for (int k = 0; k < accountSelectList.size() && j < settings.selectedAccountCount; k++) {
                    if (accountSelectList.isSelected(k)) {
                        settings.selectedAccounts[j++] = k;
                    }
                }
                // If the count and the indices found disagree, both are cleared so the saved
                // settings never hold a partial array.
                if (j != settings.selectedAccountCount) {
                    settings.selectedAccounts = null;
                    settings.selectedAccountCount = 0;
                }
            }
            saveSettings();
            pendingCommand2 = null;
            openEditor((byte) 3, true, false, (byte) 0, false);
            sendInt(numberSelected);
            // Only a send to more than one account sets hasMoreMessages.
            if (numberSelected > 1)
                hasMoreMessages = true;
            else
                hasMoreMessages = false;
            // This walks accounts by index against accountSelectList, so both must hold the same
            // accounts in the same order.
            for (int k = 0; k < accounts.size(); k++) {
                if (accountSelectList.isSelected(k)) {
                    loadAccountAt(k);
                    sendInt(-1);
                    sendText("");
                }
            }
            ((Thread) worker).start();
        }
    }

    private void showAttachments() {
        if (attachmentLoader == null) {
            showMessage((byte) -121, (byte) 1, "This phone does not allow access to the filesystem Attachment of local files is disabled");
            return;
        }
        // An empty attachment list opens the file browser directly instead of showing an empty
        // list.
        if (attachmentList.size() == 0) {
            commandAction(attachFileCommand, attachmentList);
        } else {
            display.setCurrent(attachmentList);
        }
    }

    private void attachmentListAction(Command command) {
        if (command == okCommand) {
            display.setCurrent(returnScreen);
            return;
        }
        if (command == removeCommand) {
            int index;
            index = attachmentList.getSelectedIndex();
            if (index != -1) {
                attachmentList.delete(index);
            }
            // The attachment summary is rebuilt only when the editor is the screen to return to.
            // composeForm3 item 2 must be a StringItem.
            if (returnScreen == composeForm3) {
                StringItem info;
                info = ((StringItem) composeForm3.get(2));
                StringBuffer buffer;
                buffer = new StringBuffer();
                int index3;
                int size;
                index3 = 0;
                size = attachmentList.size();
                // With no attachments left, the summary reads "None", busy is cleared and the
                // remove command is withdrawn. Two files "a" and "b" give "a\nb\n".
                if (size == 0) {
                    buffer.append("None\n");
                    busy = false;
                    composeForm3.removeCommand(removeAttachmentCommand);
                } else {
                    while (index3 < size) {
                        buffer.append(attachmentList.getString(index3) + "\n");
                        index3++;
                    }
                }
                info.setText(buffer.toString());
                display.setCurrent(composeForm3);
            }
            return;
        }
        if (command == attachFileCommand) {
            attachmentLoader.show(this, display, attachmentList, false, null, null, settings.touchscreen, settings.confirmDelete);
        } else if (command == cancelCommand) {
            display.setCurrent(composeForm3);
        }
    }

    private String accountAt(int index) {
        // Any index outside the account vector, including the -1 from a list with no selection,
        // gives null.
        if (index >= 0 && index < accounts.size()) {
            return ((ParsedAddress) accounts.elementAt(index)).url;
        } else {
            return null;
        }
    }

    // Writes the selected entries, padded with empty strings up to the selection count
    private void writeSelectedList(DataOutputStream outputStream, List selectionList) throws IOException {
        int i;
        int n;
        int m;
        n = countSelected(selectionList);
        outputStream.writeInt(n);
        m = selectionList.size();
        i = 0;
        for (int k = 0; k < m; k++) {
            if (!selectionList.isSelected(k)) {
                continue;
            }

            outputStream.writeUTF(selectionList.getString(k));
            i++;
        }
        // Padding keeps the written count and the number of strings equal even if fewer entries
        // are found selected than were counted. For example, a count of 3 with only 2 selected
        // entries found writes one extra "".
        while (i < n) {
            outputStream.writeUTF("");
            i++;
        }
    }

    private boolean saveDraftRecord() {
        RecordStore recordStore;
        ByteArrayOutputStream byteArrayStream;
        DataOutputStream outputStream;
        boolean saved;
        byteArrayStream = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(byteArrayStream);
        saved = true;
        try {
            String accountName;
            accountName = null;
            if (countSelected(bookmarkEditList) > 0) {
                accountName = accountAt(bookmarkEditList.getSelectedIndex());
            } else {
                accountName = accountAt(0);
            }

            // A missing account email is stored as "" so writeUTF always receives a string.
            if (accountName == null || accountName.length() == 0) {
                accountName = "";
            }
            outputStream.writeUTF(accountName);
            // Each list is written as an int count followed by exactly that many strings, so the
            // reader can size each section before reading it.
            writeSelectedList(outputStream, bccList2);
            writeSelectedList(outputStream, ccList);
            writeSelectedList(outputStream, bccList);

            if (isSubjectEmpty()) {
                // see if subject is set
                outputStream.writeUTF("");
            } else {
                TextField tf;
                tf = ((TextField) errorForm.get(0));
                outputStream.writeUTF(tf.getString());
            }
            if (isBoxEmpty(addressBox)) {
                // see if message body is set
                outputStream.writeUTF("");
            } else {
                outputStream.writeUTF(addressBox.getString());
            }

            if (attachmentList == null || attachmentList.size() == 0) {
                outputStream.writeInt(0);
            } else {
                outputStream.writeInt(attachmentList.size());
                for (int index = 0; index < attachmentList.size(); index++) {
                    outputStream.writeUTF(attachmentList.getString(index));
                }
            }

            outputStream.flush();
        } catch (IOException e) {
            saved = false;
        }
        if (saved) {
            recordStore = null;
            try {
                // Each field is written in a fixed order: account email, the bccList2, ccList and
                // bccList selections, subject, body, then the attachment count and names. Whatever
                // reads a draft back must follow the same order.
                recordStore = RecordStore.openRecordStore("Picod", true);
                byte[] buffer;
                buffer = byteArrayStream.toByteArray();
                // When draftAccountId is -1, a new record is added and its id is kept so later
                // saves overwrite the same draft.
                if (draftAccountId == -1) {
                    draftAccountId = recordStore.addRecord(buffer, 0, buffer.length);
                } else {
                    try {
                        recordStore.setRecord(draftAccountId, buffer, 0, buffer.length);
                    } catch (InvalidRecordIDException e) {
                        draftAccountId = recordStore.addRecord(buffer, 0, buffer.length);
                    }
                }
            } catch (RecordStoreException e) {
                return saved;
            } finally {
                closeRecordStore(null, recordStore);
            }
        }
        return saved;
    }

    private void returnFromCompose() {
        if (mainList.getSelectedIndex() == accountIndex) {
            display.setCurrent(accountList);
        } else if (mainList.getSelectedIndex() == linkSetsIndex) {
            display.setCurrent(accountsList);
        } else {
            display.setCurrent(mainList);
        }
    }

    private void saveDraftAction() {
        Pico pico;
        if (pendingCommand == saveCommand) {
            pico = this;
            // Read before saving, because saveDraftRecord replaces -1 with the new record id; the
            // flag picks "saved" over "updated".
            boolean flag = draftAccountId == -1;
            boolean saved = pico.saveDraftRecord();
            if (!saved) {
                pico.showMessage((byte) -117, (byte) 3, "Failed to save this draft");
            } else if (flag) {
                pico.showMessage((byte) -116, (byte) 1, "Successfully saved message in 'Pico -> Email -> Drafts'");
            } else {
                pico.showMessage((byte) -115, (byte) 1, "Successfully updated message in 'Pico -> Email -> Drafts'");
            }
        } else {
            pico = this;
            if (pico.saveDraftRecord()) {
                pico.returnFromCompose();
            } else {
                // On a failed save-and-exit, the editor is remembered so that code -117 in
                // navigateByCode returns to it instead of leaving the compose screens.
                pico.returnScreen = display.getCurrent();
                pico.showMessage((byte) -117, (byte) 3, "Failed to save this draft");
            }
        }
    }

    private void confirmSaveDraft() {
        // Set before either path so the confirm dialog or the result message can return to the
        // screen that issued the save.
        returnScreen = display.getCurrent();
        if (pendingReplyCount > 0) {
            showConfirmDialog((byte) 7, "The original reply-to or forwarded email message will not be sent as part of this message if it is saved now and sent later through the 'Drafts' menu item. Proceed?");
            return;
        } else {
            saveDraftAction();
            return;
        }
    }

    private void errorFormAction(Command command) {
        if (command == cancelCommand) {
            returnScreen = display.getCurrent();

            // The save-draft prompt (code 6) is offered only for the accountIndex/accountIndex2
            // entry. Every other entry asks whether to abort instead.
            if (mainList.getSelectedIndex() == accountIndex && accountList.getSelectedIndex() == accountIndex2) {
                showConfirmDialog((byte) 6, "Would you like to save this draft message?");
            } else {
                showConfirmDialog((byte) 1, "Are you sure you want to abort sending this message?");
            }
        } else if (command == msgBodyCommand) {
            display.setCurrent(addressBox);
        } else if (command == toCommand) {
            refreshToList();
        } else if (command == ccCommand) {
            refreshCcList();
        } else if (command == bccCommand) {
            refreshBccList();
        } else if (command == fromCommand) {
            refreshFromList();
        } else if (command == previewCommand) {
            showPreview();
        } else if (command == attachmentsCommand) {
            showAttachments();
        } else if (command == saveCommand || command == saveExitCommand) {
            // Kept so that saveDraftAction, which may run only after the reply-to confirmation,
            // can still tell Save from Save & exit.
            pendingCommand = command;
            confirmSaveDraft();
        }
    }

    // Finds a shortcut whose key stands as a whole word at the given index
    private Shortcut findShortcutAt(String text, int index) {
        Enumeration enumerator;
        enumerator = feeds.elements();
        // The first shortcut in feeds order that matches wins, so keys that are prefixes of others
        // depend on that order.
        while (enumerator.hasMoreElements()) {
            Shortcut sc;
            sc = (Shortcut) enumerator.nextElement();
            // The key matches case-insensitively and only as a whole word: at the start of the
            // text or after a separator, and ending at the end of the text or before a separator.
            // regionMatches returns false when the key runs past the end, so no bounds check is
            // needed.
            if (text.regionMatches(true, index, sc.shortcut, 0, sc.shortcut.length())
                    && (index == 0 || isSeparatorChar(text.charAt(index - 1)))
                    && (index + sc.shortcut.length() == text.length() || index + sc.shortcut.length() < text.length()
                    && isSeparatorChar(text.charAt(index + sc.shortcut.length())))) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Null or empty text yields "". The scan continues after the replaced key in the original
     * text, so an expansion is never itself expanded. For example, with key "brb", "ok brb"
     * becomes "ok " followed by its expansion, while "abrbx" is left unchanged.
     */
    private String expandShortcuts(String text) {
        StringBuffer buffer;
        buffer = new StringBuffer();
        if (text != null && text.length() != 0) {
            int k = 0;
            int j = text.length();
            while (k < j) {
                Shortcut sc;
                sc = findShortcutAt(text, k);
                if (sc == null) {
                    buffer = buffer.append(text.charAt(k));
                    k++;
                } else {
                    buffer = buffer.append(sc.expansion);
                    k += sc.shortcut.length();
                }
            }
        }
        return buffer.toString();
    }

    private void addressBoxAction(Command command) {
        if (command == cancelCommand) {
            returnScreen = display.getCurrent();
            if ((mainList.getSelectedIndex() == accountIndex) && (accountList.getSelectedIndex() == accountIndex2)) {
                showConfirmDialog((byte) 6, "Would you like to save this draft message?");
            } else {
                showConfirmDialog((byte) 1, "Are you sure you want to abort sending this message?");
            }
            return;
        }
        if (command == subjectCommand) {
            display.setCurrent(errorForm);
        } else if (command == toCommand) {
            refreshToList();
        } else if (command == ccCommand) {
            refreshCcList();
        } else if (command == bccCommand) {
            refreshBccList();
        } else if (command == fromCommand) {
            refreshFromList();
        } else if (command == previewCommand) {
            showPreview();
        } else if (command == attachmentsCommand) {
            showAttachments();
        } else if (command == saveCommand || command == saveExitCommand) {
            pendingCommand = command;
            confirmSaveDraft();
        } else if (command == expandCommand) {
            // Expansion replaces the whole body text, so the caret position is not kept.
            addressBox.setString(expandShortcuts(addressBox.getString()));
        }
    }

    private void mainFormAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(accountList);
        } else if (command == nextCommand) {
            String input;
            input = ((TextField) mainForm.get(0)).getString();
            // Input that is only whitespace counts as empty. Code 100 returns to mainForm.
            if (input == null || input.trim().length() == 0) {
                showMessage((byte) 100, (byte) 3, "Enter at least one search word");
            } else {
                // With a single account there is nothing to choose, so composeForm is set to null
                // and the search runs at once.
                if (accounts.size() == 1) {
                    composeForm = null;
                    saveForm();
                } else {
                    composeForm = new List("Accounts to Search", List.MULTIPLE);
                    fillList(composeForm, accounts, null, false, true);
                    composeForm.addCommand(backCommand);
                    composeForm.addCommand(searchCommand);
                    composeForm.setCommandListener(this);
                    display.setCurrent(composeForm);
                }
            }
        }
    }

    private void composeListAction(Command command) {
        if (command == backCommand) {
            display.setCurrent(mainForm);
        } else if (command == searchCommand) {
            int accountCount = countSelected(composeForm);
            // Code 102 returns to the account choice list so the selection can be corrected.
            if (accountCount == 0)
                showMessage((byte) 102, (byte) 3, "Select at least one account to search");
            else
                saveForm();
        }
    }

    private void updateLinkOptions() {
        boolean selected;
        selected = ((ChoiceGroup) linkOptionsForm.get(0)).isSelected(0);
        if (selected) {
            linkOptionsForm.append(createTextField("Minimum number of links in a set: ", settings.minLinksInSet + "", 3, 2));
        } else if (linkOptionsForm.size() > 1) {
            linkOptionsForm.delete(1);
        }
    }

    // Shows the image quality choice only while the first option is selected
    private void updateImageOptions() {
        ChoiceGroup group;
        group = (ChoiceGroup) imageForm.get(0);
        if (group.isSelected(0)) {
            // The size check stops repeated state changes from appending a second quality group.
            if (imageForm.size() == 1) {
                ChoiceGroup qualityGroup;
                qualityGroup = new ChoiceGroup("Image quality: ", Choice.EXCLUSIVE, new String[]{"Low", "Medium", "High"}, null);
                // settings.imageQuality must be 0, 1 or 2. Any other value makes setSelectedIndex
                // throw IndexOutOfBoundsException.
                qualityGroup.setSelectedIndex(settings.imageQuality, true);
                imageForm.append(qualityGroup);
            }
        } else if (imageForm.size() > 1) {
            imageForm.delete(1);
        }
    }

}
