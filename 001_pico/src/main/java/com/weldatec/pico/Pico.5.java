package com.weldatec.pico;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
    public static long lastSyncTime = 0;
    public static long elapsedTime = 0;
    private int accountIndex;
    private int listIndex;
    private int accountsItemIndex;
    private int itemCount;
    private int pageIndex2;
    private int folderCount;
    private int browserIndex;
    private int bookmarkIndex;
    private int queueIndex;
    private int composeIndex2;
    private int contactIndex;
    private int draftIndex;
    private int attachmentIndex;
    private int retryCount;
    static Display display;
    private List folderList;
    private Displayable previousScreen;
    private List contactList;
    private List accountList2;
    private List folderList2;
    private int cookieAction;
    private List accountList3;
    private int authAction;
    private Vector screenStack;
    private List mainList;
    private List accountList;
    private List aboutForm = null;
    private List ccList;
    private List bccList;
    private List bccList2;
    private Displayable returnScreen;
    private Displayable previousScreen2;
    private Displayable nextScreen;
    private Vector accounts = new Vector ();
    private Vector contactsVector = new Vector ();
    // === FORMS ===
    private Form helpForm = null;
    private Form advancedForm = null;
    private Form cookieForm = null;
    private Form basicAuthForm = null;
    private Form cacheForm = null;
    private Form contactForm = null;
    private byte dialogState;
    private Displayable composeScreen;
    public static int mode = 0;
    private static boolean confirmPending;
    private static List draftList;
    private Displayable composeReturnScreen;
    private Form composeForm3;
    public static boolean busy;
    public static byte[] buffer;
    private List bookmarkList;
    private List messageMenu;
    private List attachmentChoiceList;
    private Form attachForm;
    private List historyList;
    private Vector historyEntries;
    private List historyFormList;
    private List detailsMenu;
    private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);
    private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
    private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);
    static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 2);
    static final Command okCommand = new Command("Ok", Command.OK, 1);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    static final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private static Command cmdNewAccount = new Command("New Account", Command.SCREEN, 10);
    private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
    static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
    static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
    static final Command saveCommand2 = new Command("Save", Command.SCREEN, 13);
    static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
    private static Command doneCommand = new Command("Done", Command.SCREEN, 3);
    private static Command advancedCommand = new Command("Advanced", Command.SCREEN, 10);
    private static Command popImapCommand = new Command("POP/IMAP", Command.SCREEN, 2);
    private static Command smtpCommand = new Command("SMTP", Command.SCREEN, 2);
    private static String[] incomingProtocolNames = new String[] {"POP", "POP(Secure)", "IMAP", "IMAP(Secure)" };
    private static String[] outgoingProtocolNames = new String[] {"SMTP", "SMTP(Secure)" };
    private FetchWorker worker = null;
    private Object selectedItem;
    private TextField usernameField;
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
    private Command currentCommand;
    public static Settings settings;
    private EmailAccount editor;
    public static String platformProperty = null;
    public static String cookieUrl = null;
    public static String encodingProperty = null;
    public static String baseUrl = null;
    public static String password = null;
    public static com.weldatec.importer.ConnectionHandler contactService = null;
    public static com.weldatec.files.AttachmentLoader attachmentLoader = null;
    public static com.weldatec.storage.CookieStore cacheStore = null;
    public static com.weldatec.relay.ProxyRelay emailService = null;
    public static com.weldatec.transport.HttpTransport codecStore = null;

    // dialogState tells which confirmation the Yes/No answer belongs to
    private void linkEditAction(final Command command) {
        switch(dialogState) {
        case '\u0001':
            if(command == noCommand) {
                display.setCurrent(returnScreen);
            } else if(command == yesCommand) {
                showConfirmDialog((byte)6, "Would you like to save this draft message?");
            }
            break;
        case '\u0002':
            if(command == noCommand) {
                display.setCurrent(aboutForm);
            } else if(command == yesCommand) {
                deleteSelectedAccount();
            }
            break;
        case '\u0003':
            if(command == noCommand) {
                showMessageList(-1, null, 3, null, false);
            } else if(command == yesCommand) {
                confirmPending = false;
                commandAction(doneCommand, (Displayable)currentListView());
            }
            break;
        case '\u0004':
            if(command == noCommand) {
                showLastPage();
            } else if(command == yesCommand) {
                applyBookmarkEdit();
            }
            break;
        case '\u0005':
            if(command == noCommand) {
                display.setCurrent(draftList);
            } else if(command == yesCommand) {
                deleteSelectedDraft();
            }
            break;
        case '\u0006':
            if(command == yesCommand) {
                saveDraftRecord();
            }

            if(mainList.getSelectedIndex() == accountIndex && (accountList.getSelectedIndex() == browserIndex || accountList.getSelectedIndex() == composeIndex2)) {
                if(isTopScreenType((byte)4)) {
                    showTopScreen();
                } else {
                    display.setCurrent((Displayable)currentListView());
                }
            } else {
                returnFromCompose();
            }
            break;
        case '\u0007':
            if(command == yesCommand) {
                saveDraftAction();
            } else if(command == noCommand) {
                display.setCurrent(returnScreen);
            }
            break;
        case '\b':
            if(command == yesCommand) {
                deleteSelectedRecordStore();
            } else if(command == noCommand) {
                display.setCurrent(bookmarkList);
            }
            break;
        case '\t':
            if(command == yesCommand) {
                deleteAllRecordStore();
            } else if(command == noCommand) {
                display.setCurrent(bookmarkList);
            }
            break;
        case '\n':
            if(command == noCommand) {
                display.setCurrent(composeForm3);
            } else if(command == yesCommand) {
                display.setCurrent(composeReturnScreen);
            }
            break;
        case '\u000b':
            if(command == noCommand) {
                display.setCurrent(composeForm3);
            } else {
                captureMedia();
            }
            break;
        case '\f':
            if(command == yesCommand) {
                updateMessageFlags(deleteCommand);
            } else if(command == noCommand) {
                PageState hist = (PageState)screenStack.lastElement();
                display.setCurrent(hist.form);
            }
            break;
        case '\r':
            if(command == yesCommand) {
                importContacts(true);
            } else if(command == noCommand) {
                commandAction(newContactCommand, (Displayable)aboutForm);
            }
            break;
        case '\u000e':
            if(command == yesCommand) {
                startFirstSync();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(accountList3);
            }
            break;
        case '\u000f':
            if(command == yesCommand) {
                startSecondSync();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(composeScreen);
            }
            break;
        case '\u0010':
            if(command == yesCommand) {
                fetchAll();
            } else if(command == noCommand) {
                display.setCurrent(accountList2);
            }
            break;
        case '\u0011':
            if(command == yesCommand) {
                fetchSelectedFolder();
            } else if(command == noCommand) {
                display.setCurrent(folderList2);
            }
            break;
        case '\u0012':
            if(command == yesCommand) {
                fetchSelectedAccount();
            } else if(command == noCommand) {
                display.setCurrent(folderList2);
            }
            break;
        case '\u0013':
            if(command == yesCommand) {
                fetchStateTwo();
            } else if(command == noCommand) {
                display.setCurrent(messageMenu);
            }
            break;
        case '\u0014':
            if(command == yesCommand) {
                fetchStateOne();
            } else if(command == noCommand) {
                display.setCurrent(messageMenu);
            }
            break;
        case '\u0015':
            if(command == yesCommand) {
                fetchStateFour();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(attachmentChoiceList);
            }
            break;
        case '\u0016':
            if(command == yesCommand) {
                fetchStateThree();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(attachmentChoiceList);
            }
            break;
        case '\u0017':
            if(command == yesCommand) {
                fetchStateFive();
            } else if(command == noCommand) {
                display.setCurrent(attachForm);
            }
            break;
        case '\u0018':
            if(command == yesCommand) {
                clearImage();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(composeForm3);
            }
            break;
        case '\u0019':
            if(command == yesCommand) {
                clearHistory();
                break;
            }

            if(command == noCommand) {
                display.setCurrent(historyList);
            }
            break;
        case '\u001a':
            int selectedIndex;
            if(command == yesCommand) {
                if((selectedIndex = historyFormList.getSelectedIndex()) >= 0) {
                    showHistoryDetail((HistoryEntry)historyEntries.elementAt(selectedIndex), selectedIndex, true);
                }
            } else if(command == noCommand) {
                display.setCurrent(historyFormList);
            }
            break;
        case '\u001b':
            if(command == yesCommand) {
                deleteSelectedFeed();
            } else if(command == noCommand) {
                display.setCurrent(detailsMenu);
            }
        }

    }

    private void helpFormAction(final Command command) {
        if(command == cancelCommand) {
            if(previousScreen2 != null) {
                display.setCurrent(previousScreen2);
            } else if(currentList.size() == 0) {
                if(currentList == contactsVector) {
                    display.setCurrent((Displayable)mainList);
                } else {
                    display.setCurrent((Displayable)accountList);
                }
            } else {
                display.setCurrent((Displayable)aboutForm);
            }

        } else {
            int isAccountList;
            ParsedAddress account;
            if(command == saveCommand) {
                isAccountList = currentList == accounts?1:0;
                if(isAccountList != 0) {
                    EmailAccount accountSettings = (EmailAccount)selectedItem;
                    if(helpForm.size() == 1) {
                        String address = ((TextField)helpForm.get(0)).getString();
                        int atIndex;
                        String domain = address != null && address.length() != 0 && (atIndex = address.indexOf(64)) != -1?address.substring(atIndex + 1):null;
                        if(domain == null || domain.length() == 0) {
                            showMessage((byte)120, (byte)3, "Email address was incomplete. Please retry adding an email account using your full email address, like \'joe@example.com\'");
                            return;
                        }
                        contactForm = createForm("Email Configuration");
                        contactForm.addCommand(yesCommand);
                        contactForm.addCommand(noCommand);
                        contactForm.addCommand(cancelCommand);
                        contactForm.append((new StringBuffer()).append("Allow Pico to find suggested email server settings for: ").append(domain).append("?").toString());
                        contactForm.setCommandListener(this);
                        display.setCurrent(contactForm);
                    } else {
                        if(advancedForm != null) {
                            accountSettings.title = ((TextField)advancedForm.get(0)).getString();
                            accountSettings.replyTo = ((TextField)advancedForm.get(1)).getString();
                            accountSettings.incomingSecurity = (byte)((ChoiceGroup)advancedForm.get(2)).getSelectedIndex();
                            accountSettings.sentFolder = ((TextField)advancedForm.get(3)).getString();
                            accountSettings.downloadLimit = Integer.parseInt(((TextField)advancedForm.get(4)).getString());
                            boolean[] flags = new boolean[3];
                            ((ChoiceGroup)advancedForm.get(5)).getSelectedFlags(flags);
                            accountSettings.lastMessageCount = (flags[0]?1:0) | (flags[1]?2:0) | (flags[2]?4:0);
                            accountSettings.maxMessageSize = Integer.parseInt(((TextField)advancedForm.get(6)).getString());
                            ((ChoiceGroup)advancedForm.get(7)).getSelectedFlags(flags);
                            accountSettings.outgoingSecurity = (byte)(flags[0]?1:0);
                            accountSettings.downloadMode = (byte)(flags[1]?1:0);
                        }

                        if(basicAuthForm != null) {
                            accountSettings.outgoingType = (byte)((ChoiceGroup)basicAuthForm.get(0)).getSelectedIndex();
                            accountSettings.outgoingHost = ((TextField)basicAuthForm.get(1)).getString();

                            try {
                                accountSettings.outgoingPort = Integer.parseInt(((TextField)basicAuthForm.get(2)).getString());
                            } catch (NumberFormatException invalidPort) {
                                accountSettings.outgoingPort = 0;
                            }

                            accountSettings.outgoingUser = ((TextField)basicAuthForm.get(3)).getString();
                            accountSettings.outgoingPassword = ((TextField)basicAuthForm.get(4)).getString();
                        }

                        if(cookieForm != null) {
                            accountSettings.connectionType = (byte)((ChoiceGroup)cookieForm.get(0)).getSelectedIndex();
                            accountSettings.fromAddress = ((TextField)cookieForm.get(1)).getString();
                            accountSettings.incomingHost = ((TextField)cookieForm.get(2)).getString();

                            try {
                                accountSettings.incomingPort = Integer.parseInt(((TextField)cookieForm.get(3)).getString());
                            } catch (NumberFormatException invalidPort) {
                                accountSettings.incomingPort = 0;
                            }

                            accountSettings.connectionParam = passwordField.getString();
                            accountSettings.connectionOption = (byte)choiceB.getSelectedIndex();
                        }

                        accountSettings.url = ((TextField)helpForm.get(0)).getString();
                        accountSettings.password = ((TextField)helpForm.get(1)).getString();
                        editor = accountSettings;
                        if((accountSettings.incomingHost == null || accountSettings.incomingHost.length() == 0 || accountSettings.incomingPort <= 0) && (accountSettings.outgoingHost == null || accountSettings.outgoingHost.length() == 0 || accountSettings.outgoingPort <= 0)) {
                            showMessage((byte)105, (byte)3, "Missing both Incoming (POP/IMAP) and Outgoing (SMTP) account info.  Consult an IT professional if you need assistance with these settings.");
                        } else if(accountSettings.incomingHost != null && accountSettings.incomingHost.length() != 0 && accountSettings.incomingPort > 0) {
                            if(accountSettings.outgoingHost != null && accountSettings.outgoingHost.length() != 0 && accountSettings.outgoingPort > 0) {
                                resetAndReload();
                            } else if(accountSettings.outgoingPort == 0) {
                                showMessage((byte)104, (byte)2, "Missing Outgoing port (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            } else {
                                showMessage((byte)104, (byte)2, "Missing Outgoing server (SMTP) account setting. You will not be able to send email from this account until this setting is entered.");
                            }
                        } else if(accountSettings.incomingPort == 0) {
                            showMessage((byte)104, (byte)2, "Missing Incoming port (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        } else {
                            showMessage((byte)104, (byte)2, "Missing Incoming server (POP/IMAP) account setting. You will not be able to receive email on this account until this setting is entered.");
                        }
                    }
                } else {
                    if(currentCommand == newContactCommand) {
                        account = new ParsedAddress();
                    } else {
                        account = (ParsedAddress)selectedItem;
                    }

                    account.title = ((TextField)helpForm.get(0)).getString();
                    account.url = ((TextField)helpForm.get(1)).getString();
                    account.extra = ((TextField)helpForm.get(2)).getString();
                    if((account.url == null || account.url.length() == 0) && (account.extra == null || account.extra.length() == 0)) {
                        showMessage((byte)-91, (byte)3, "You must specify at least an email address or phone number for each contact");
                        return;
                    }

                    saveAccount(account);
                    if(currentCommand == newContactCommand) {
                        contactsVector.addElement(account);
                    }

                    rebuildAccountList();
                    if(nextScreen == null) {
                        display.setCurrent((Displayable)aboutForm);
                        return;
                    }

                    ParsedAddress savedAccount = account;
                    String label = account.format();
                    int index = -1;
                    if(bccList2 != null) {
                        index = bccList2.append(label, null);
                    }

                    if(ccList != null) {
                        index = ccList.append(label, null);
                    }

                    if(bccList != null) {
                        index = bccList.append(label, null);
                    }

                    if(nextScreen == bccList2) {
                        bccList2.setSelectedIndex(index, true);
                        refreshToList();
                    } else if(nextScreen == ccList) {
                        ccList.setSelectedIndex(index, true);
                        refreshCcList();
                    } else if(nextScreen == bccList) {
                        bccList.setSelectedIndex(index, true);
                        refreshBccList();
                    }
                }

            } else if(command == advancedCommand) {
                EmailAccount accountSettings = (EmailAccount)selectedItem;
                if(accountSettings.connectionType == -1) {
                    accountSettings.connectionType = 0;
                }

                if(accountSettings.outgoingType == -1) {
                    accountSettings.outgoingType = 0;
                }

                advancedForm = createForm("Advanced Settings");
                advancedForm.setCommandListener(this);
                advancedForm.addCommand(popImapCommand);
                advancedForm.addCommand(smtpCommand);
                advancedForm.addCommand(okCommand);
                advancedForm.addCommand(cancelCommand);
                advancedForm.append(createTextField("Display name: ", accountSettings.title, 128, 0));
                advancedForm.append(createTextField("Signature: ", accountSettings.replyTo, 512, 0));
                ChoiceGroup group;
                (group = new ChoiceGroup("Send email as: ", 1, new String[] {"HTML", "Plain text"}, null)).setSelectedIndex(accountSettings.incomingSecurity, true);
                advancedForm.append(group);
                advancedForm.append(createTextField("Send email character encoding: ", accountSettings.sentFolder, 16, 0));
                advancedForm.append(createTextField("Messages per display: ", (new StringBuffer()).append("").append(accountSettings.downloadLimit).toString(), 4, 2));
                (group = new ChoiceGroup("Display message headers: ", 2, new String[] {"From", "Subject", "Date"}, null)).setSelectedIndex(0, (accountSettings.lastMessageCount & 1) == 1);
                group.setSelectedIndex(1, (accountSettings.lastMessageCount & 2) == 2);
                group.setSelectedIndex(2, (accountSettings.lastMessageCount & 4) == 4);
                advancedForm.append(group);
                advancedForm.append(createTextField("Number of preview characters of message body: ", (new StringBuffer()).append("").append(accountSettings.maxMessageSize).toString(), 3, 2));
                (group = new ChoiceGroup("Misc: ", 2, new String[] {"Bcc to self", "Enable spam filter"}, null)).setSelectedIndex(0, accountSettings.outgoingSecurity == 1);
                group.setSelectedIndex(1, accountSettings.downloadMode == 1);
                advancedForm.append(group);
                display.setCurrent((Displayable)advancedForm);
            }

        }
    }

    private void updateCacheForm() {
        if(((ChoiceGroup)cacheForm.get(1)).isSelected(0)) {
            cacheForm.append(createTextField("Max number of web pages to keep in memory: ", (new StringBuffer()).append("").append(settings.maxSavedPages).toString(), 2, 2));
        } else if(cacheForm.size() > 2) {
            cacheForm.delete(2);
        }

    }

    private void advancedFormAction(final Command command) {
        if(command == cancelCommand) {
            advancedForm = null;
            display.setCurrent((Displayable)helpForm);
        } else if(command == okCommand) {
            display.setCurrent((Displayable)helpForm);
        } else {
            EmailAccount accountSettings;
            if(command == smtpCommand) {
                if(basicAuthForm != null) {
                    display.setCurrent((Displayable)basicAuthForm);
                } else {
                    accountSettings = (EmailAccount)selectedItem;
                    basicAuthForm = createForm("SMTP Settings");
                    basicAuthForm.setCommandListener(this);
                    basicAuthForm.setItemStateListener(this);
                    basicAuthForm.addCommand(okCommand);
                    basicAuthForm.addCommand(cancelCommand);
                    outgoingProtocolChoice = new ChoiceGroup("Outgoing protocol: ", 1, outgoingProtocolNames, null);
                    basicAuthForm.append(outgoingProtocolChoice);
                    outgoingProtocolChoice.setSelectedIndex(accountSettings.outgoingType, true);

                    outgoingServerField = createTextField(outgoingProtocolNames[accountSettings.outgoingType] + " " + "Server", accountSettings.outgoingHost, 128, 0);
                    basicAuthForm.append(outgoingServerField);

                    String portText;
                    if(accountSettings.outgoingPort <= 0) {
                        portText = null;
                    } else {
                        portText = (new StringBuffer()).append("").append(accountSettings.outgoingPort).toString();
                    }

                    hostField = createTextField(outgoingProtocolNames[accountSettings.outgoingType] + " " + "Port: ", portText, 6, 2);
                    basicAuthForm.append(hostField);
                    String fieldValue = null;
                    if(accountSettings.outgoingUser != null && accountSettings.outgoingUser.length() != 0) {
                        fieldValue = accountSettings.outgoingUser;
                    } else if(currentCommand == cmdNewAccount) {
                        fieldValue = accountSettings.url;
                    }

                    basicAuthForm.append(createTextField("SMTP username: ", fieldValue, 128, 0));
                    if(accountSettings.outgoingPassword != null && accountSettings.outgoingPassword.length() != 0) {
                        fieldValue = accountSettings.outgoingPassword;
                    } else {
                        fieldValue = accountSettings.password;
                    }

                    basicAuthForm.append(createTextField("SMTP password: ", fieldValue, 128, 65536));
                    display.setCurrent((Displayable)basicAuthForm);
                }
            } else if(command == popImapCommand) {
                if(cookieForm != null) {
                    display.setCurrent((Displayable)cookieForm);
                } else {
                    accountSettings = (EmailAccount)selectedItem;
                    cookieForm = createForm("POP/IMAP Settings");
                    cookieForm.setCommandListener(this);
                    cookieForm.setItemStateListener(this);
                    cookieForm.addCommand(okCommand);
                    cookieForm.addCommand(cancelCommand);
                    choiceA = new ChoiceGroup("Incoming protocol: ", 1, incomingProtocolNames, null);
                    cookieForm.append(choiceA);
                    choiceA.setSelectedIndex(accountSettings.connectionType, true);

                    usernameField = createTextField(incomingProtocolNames[accountSettings.connectionType] + " " + "Username", accountSettings.fromAddress, 64, 0);
                    cookieForm.append(usernameField);
                    incomingServerField = createTextField(incomingProtocolNames[accountSettings.connectionType] + " " + "Server", accountSettings.incomingHost, 128, 0);
                    cookieForm.append(incomingServerField);

                    String portText;
                    if(accountSettings.incomingPort <= 0) {
                        portText = null;
                    } else {
                        portText = (new StringBuffer()).append("").append(accountSettings.incomingPort).toString();
                    }

                    incomingPortField = createTextField(incomingProtocolNames[accountSettings.connectionType] + " " + "Port: ", portText, 6, 2);
                    cookieForm.append(incomingPortField);
                    choiceB = new ChoiceGroup("IMAP Folder view", 1, new String[] {"All", "Subscribed"}, null);

                    passwordField = createTextField("Start IMAP folder: ", accountSettings.connectionParam, 128, 0);

                    pendingIndex = -1;
                    lastSelection = -1;
                    syncSelection();

                    display.setCurrent((Displayable)cookieForm);
                }
            }
        }
    }

    private void handleReplyCommand(final Command command) {
        PageInfo item = currentItem(-1);
        if(item.width == -1) {
            showMessage((byte)114, (byte)3, "Cannot reply or forward to a folder");
        } else {
            ParsedAddress[] recipients;
            if(command == forwardCommand) {
                openCompose(2, item.id, null, null, null, (new StringBuffer()).append("FWD: ").append(item.name).toString(), null, null, item.charset, item.width, false, false, true);
            } else if(command == replyCommand) {
                (recipients = new ParsedAddress[1])[0] = item.address;
                openCompose(1, item.id, recipients, null, null, (new StringBuffer()).append("Re: ").append(item.name).toString(), null, null, item.charset, item.width, false, false, true);
            } else if(command == replyAllCommand) {
                (recipients = new ParsedAddress[1])[0] = item.address;
                openCompose(1, item.id, recipients, item.addresses, null, (new StringBuffer()).append("Re: ").append(item.name).toString(), null, null, item.charset, item.width, false, false, true);
            }

            showComposeScreen();
        }
    }

    private void showMessageDetails() {
        PageInfo item = currentItem(-1);
        if(item.width == -1) {
            showMessage((byte)-119, (byte)3, "'Details' command only valid for messages, not folders");
        } else {
            openEditor((byte)6, false, false, (byte)0, false);
            loadAccountAt(item.id);
            sendText(item.charset);
            sendInt(item.width);
            Pico self = this;
            ((Thread)worker).start();
        }
    }
}
