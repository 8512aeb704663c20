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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class Pico extends MIDlet implements PicoListener, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

    public static long startTime = 0;
    public static long endTime = 0;

    private int inboxIndex;
    private int accountIndex;
    private int contactsIndex;
    private int accountsItem;
	private int idxSearch;
    private int aboutMenuIndex;
    static Display display;
    private Form mainForm;
    private List mainList;
    private List accountList2;
    private List accountChooserList;
    private List composeScreen2;
	private boolean busy;
	private Vector accounts2 = new Vector();

    private Form attachmentForm = null;

    private Form alertForm;
    private byte alertType;
    private Displayable alertScreen;

    public static int requestCount = 0;

    private static boolean multipleSelected;
    public static TextBox searchBox = null;

    public static boolean debugMode;
    public static boolean flagI;

    private Command pendingCommand = null;

    private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    static final Command shareCommand = new Command("Share", Command.SCREEN, 100);
    
    private Image faviconImage, defaultItemImage;

    protected static Form currentForm = null;
    
    private static Command getMailCommand;
    private static Command cmdDetails;
    private static Command deleteCommand;
    private static Command markReadCommand;
    private static Command forwardCommand;
    static final Command okCommand;
    static final Command okCommand2;
    static final Command backCommand;
    static final Command backCommand2;
    static final Command openCommand;
    static final Command refreshCommand2;
    static final Command cmdSave;
    static final Command deleteCommand2;
    static final Command cancelCommand;
    private static Command moveCommand;
    private static Command copyCommand;
    private static Command closeCommand;
   
	private static Command advancedCommand;

    private Object accountSettings;

    public static Settings settings;
    private Vector fetchStack;
	private Image defaultIcon;
    public static String appName, appVersion;
    private static int charWidth;
    public static Font baseFont;
    private static Font boldFont, italicFont, boldItalicFont;
    
    private static Item passwordItem;
    
    private int[] messageIndexMap;
    private boolean fetchInProgress = false;

    private void showAccountSetup(int status, boolean displayAlert) {

        String stringResponse = null;
        String user = ((TextField)attachmentForm.get(0)).getString();

        switch(status) {
            case 1:

                try {

                    // Server settings arrive as six host/port pairs
                    accountSettings =
                        new EmailAccount(
                            user,
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            readString(),
                            readInt()
                        );

                    stringResponse = readString();
                }
                catch (IOException ioe) {

                    status = 0;
                    accountSettings = new EmailAccount(user);
                }
                break;

            default:

                accountSettings = new EmailAccount(user);
                break;
        }

        passwordItem = createTextField("Email password: ", null, 128, TextField.PASSWORD);
        attachmentForm.append(passwordItem);
        attachmentForm.addCommand(advancedCommand);

        if (displayAlert) {

            String text = null;

            switch(status) {
                case 1:

                    EmailAccount account = (EmailAccount)accountSettings;

                    if (account.incomingHost == null || account.incomingHost.length() == 0 ||
                        account.incomingPort <= 0) {

                        text = "Your outgoing (SMTP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'POP/IMAP' to configure your incoming account settings.";
                    }
                    else if (account.outgoingHost == null || account.outgoingHost.length() == 0 ||
                        account.outgoingPort <= 0) {

                        text = "Your incoming (POP/IMAP) settings were successfully loaded. Please complete your account setup by selecting 'Advanced' and then selecting 'SMTP' to configure your outgoing account settings.";
                    }
                    else {

                        text = "Your incoming (POP/IMAP) and outgoing (SMTP) account settings were successfully loaded.";

                        if (stringResponse != null) {

                            text += "\n" + stringResponse;
                         }
                    }
                    break;

                default:
                    text = "No email server settings found. Please select 'Advanced' and then select 'POP/IMAP' to enter your incoming account settings and 'SMTP' to enter your outgoing account settings.";
                    break;
            }

            showAlert((byte)1, (byte)1, text);
        }
        else {

            showItemOrForm(passwordItem, attachmentForm);
        }
    }

	/**
	 * Shows an alert form. The screen shown before it is stored in
	 * <code>alertScreen</code>.
	 */

    private void showAlert(byte type, byte alertType, String text) {

        alertScreen = display.getCurrent();

        this.alertType = type;
        String title;

        switch (alertType) {

            case 1:
                title = "Info";
                break;

            case 2:
                title = "Warning";
                break;

            case 3:
                title = "Error";
                break;

            default:
                title = "Alert";
                break;
        }

        alertForm = createForm(title);
        alertForm.append(text);
        alertForm.addCommand(okCommand2);
        alertForm.setCommandListener(this);

        display.setCurrent(alertForm);
    }

    private ParsedAddress newMessageHeader() throws IOException {

        return new ParsedAddress(-1, readString(), readString(), "");
    }

    private PageInfo readMessageEntry(int id) throws IOException {

        PageInfo entry = new PageInfo();

        entry.id = id;
        entry.width = readInt();
        entry.name = readString();

        if (entry.width == -1) {

            entry.height = readInt();
        }

        entry.secure = readBoolean();
        entry.charset = readString();

        if (entry.width == -1) {

            entry.mimeType = readString();

            entry.address = null;
            entry.addresses = null;
            entry.subject = null;
            entry.sender = null;
        }
        else {

            // Address
            entry.address = newMessageHeader();

            // Addresses
            int addressCount = readInt();

            if (addressCount < 0) {

                addressCount = 0;
            }

            ParsedAddress[] addresses = new ParsedAddress[addressCount];

            for (int i = 0;i < addresses.length;i++) {

                addresses[i] = newMessageHeader();
            }

            entry.addresses = addresses;

            entry.subject = readString();
            entry.sender = readString();
        }

        return entry;
    }

 	private void fetchMessages(String threadId) {

		NavigationState state = peekFrame();
        Vector items = state.history;

		try {

			while (true) {

				int headerType = readInt();

				if (headerType < 0) {

					// Search results keep reading past a negative header
					if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == idxSearch) {

						continue;
					}

					int accountIndex = readInt();
					String name = "";

					if (accountIndex >= 0 && accountIndex < accounts2.size()) {

						name = ((ParsedAddress)accounts2.elementAt(accountIndex)).format();
					}

					showAlert((byte)103, (byte)3, readString() + " '" + name + "'");
					return;
				}

				items.addElement(readMessageEntry(headerType));

				showMessageList(-1, state.current, 3, null, true);

				if (state.current != null && !fetchInProgress) {
                    state.current.addCommand(okCommand);
                    state.current.setTicker(new Ticker(threadId));
                    fetchInProgress = true;
                }
			}
		}
		catch (IOException ioe) {

			// Reading stopped; show what has been fetched so far

			if (state.current != null) {

				state.current.removeCommand(okCommand);
				state.current.setTicker(null);
			}

			if (state.current == null || state.current.size() == 0) {

				fetchStack.removeElement(state);

				showAlert((byte)3, (byte)1, "No more messages");
				return;
			}

			display.setCurrent(state.current);
		}
	}

	private void startFetch(String title) {

		NavigationState state = new NavigationState();
		state.backCommand = pendingCommand;

		fetchStack.addElement(state);
        fetchInProgress = false;

        fetchMessages(title);
	}

    private void addMessageCommands(NavigationState state, List screen) {

		if (!state.enabled && !state.dirty) {
    
            state.dirty = true;

            screen.addCommand(deleteCommand2);
            screen.addCommand(deleteCommand);
            screen.addCommand(markReadCommand);
            screen.addCommand(forwardCommand);
            screen.addCommand(cmdDetails);
            screen.addCommand(moveCommand);
            screen.addCommand(copyCommand);

			if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == accountsItem) {

				screen.addCommand(getMailCommand);
			}
		}
    }
    
	private void showMessageList(int selectedId, List screen, int map, Command cmd, boolean usePageWidth) {

        if (fetchStack == null || fetchStack.size() == 0) {

			if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == idxSearch) {

				if (composeScreen2 != null) {

                    display.setCurrent(composeScreen2);
				}
				else {

                    display.setCurrent(mainForm);
				}
			}
			else {

				if (accountChooserList != null) {

					display.setCurrent(accountChooserList);
				}
				else {
					display.setCurrent(accountList2);
				}
			}

            return;
        }
        
        Vector items = frameItems();
        NavigationState state = peekFrame();
        
        List list;
        int start, end;
        boolean multipleAccounts;
        
        if (screen == null) {

			state.enabled = true;
			state.dirty = false;

			String titleFromCmd = null;

			PageInfo pinfo = null;
			if(cmd == null) { // show summary

				if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == idxSearch) {
					
					titleFromCmd = "Search Results";
				}
				else {

					if (items != null && items.size() > 0) {

						pinfo = (PageInfo)items.elementAt(0);
					}

 					int count = countSelected(accountChooserList);

					if ((count <= 1 || fetchStack != null && fetchStack.size() > 1) && pinfo != null) {

						titleFromCmd = pinfo.charset;
					}

					if ((titleFromCmd == null || titleFromCmd.length() == 0) && count <= 1 && pinfo != null && pinfo.id >= 0 && pinfo.id < accounts2.size()) {

						ParsedAddress header = (ParsedAddress)accounts2.elementAt(pinfo.id);

						titleFromCmd = header.format();
					}

					// Last resort
					if (titleFromCmd == null || titleFromCmd.length() == 0) {

						titleFromCmd = "Message Summary";
					}
				}
            }
            else {

                titleFromCmd = cmd.getLabel();
            }

			list = state.current = new List(titleFromCmd, map);

            start = 0;

            end = items.size();

			if (usePageWidth) {

				multipleAccounts = multipleSelected;
			}
			else {

				// Check whether the entries come from more than one account
				multipleAccounts = false;

				int page = -1;
        
				for (int i = 0;i < end;i++) {

					PageInfo pinfo2 = (PageInfo)items.elementAt(i);

					if (i == 0) {

						page = pinfo2.id;
					}
					else if (page != pinfo2.id) {

						multipleAccounts = true;
						break;
					}
				}
			}

            state.current.setFitPolicy(List.TEXT_WRAP_ON);
        }
        else {

			list = screen;

			start = items.size() - 1;
			end = items.size();

			multipleAccounts = multipleSelected;
		}

		// Handle menu commands
		if (cmd != null) {

			messageIndexMap = new int[end - start + 1];
		}
        
		for(int i = start; i < end; i++) {

			PageInfo pinfo = null;

			if ((pinfo = (PageInfo)items.elementAt(i)).width == -1 && cmd != null) {

				// Skip for menu commands
				continue;
			}
			else if (cmd == Pico.moveCommand && !pinfo.secure) {

				continue;
			}
			else if (cmd == Pico.copyCommand && pinfo.secure) {

				continue;
			}
			else if (pinfo.id < 0 || pinfo.id >= accounts2.size()) {

				continue;
			}

            EmailAccount account = (EmailAccount)accounts2.elementAt(pinfo.id);

            StringBuffer labelBuffer = new StringBuffer();
			int folder = account.headerFlags;

			if (pinfo.width == -1) {

				if (pinfo.name != null && pinfo.name.length() != 0) {
					labelBuffer.append(pinfo.name);

					if (pinfo.secure) {
						labelBuffer.append(" (" + pinfo.height + ")");
					}

					appendAccountTag(multipleAccounts, labelBuffer, account, false, true, false);
				}
			}
			else {

				state.enabled = false;

				appendMessageText(multipleAccounts, labelBuffer, pinfo, folder, account);
			}

            Image image;            

			if (pinfo.width == -1) {

				image = defaultIcon;
			}
			else if (pinfo.secure) {

				image = defaultItemImage;
			}
			else {

				image = faviconImage;
			}

            // Add text
			int index = list.append(labelBuffer.toString(), image);

			if (cmd != null) {

				messageIndexMap[index] = i;
			}

			//Shows the message item in bold
            if(pinfo.secure && (settings.deviceFlags & 1) == 0) {

				list.setFont(index, boldFont);
			}

			if (selectedId != -1) {

                if (cmd == null) {

                    if (selectedId == index) {

                        list.setSelectedIndex(index, true);
                    }
                }
                else if (messageIndexMap[index] == selectedId) {
					
                    list.setSelectedIndex(index, true);
                }
			}
        }


        // Add commands, if needed
        List listScreen = currentList();

        if (screen == null) {

            listScreen.setCommandListener(this);

			if (map == 2) {

                listScreen.addCommand(closeCommand);
                listScreen.addCommand(backCommand);
			}
			else {

                listScreen.addCommand(openCommand);
                listScreen.addCommand(backCommand2);

				if (mainList.getSelectedIndex() == inboxIndex && accountList2.getSelectedIndex() == accountsItem) {

                    listScreen.addCommand(refreshCommand);
				}

				addMessageCommands(state, listScreen);
			}

            display.setCurrent(listScreen);
        }
        else {

            addMessageCommands(state, listScreen);
        }
	}

	private static String stripParentheses(String label) {

		if (label != null && label.length() != 0) {

			label = label.replace('(', ' ');
			label = label.replace(')', ' ');
			label = label.trim();
		}

		return label;
	}

    private static void appendSpacer(PageState page, boolean alarm) {

		int index;
		Item item;
		String text;

		if ((index = page.form.size()) > 0) {

			item = page.form.get(index - 1);

			if (item instanceof StringItem) {

				text = ((StringItem)item).getText();

				if (text != null && text.length() != 0 && text.charAt(text.length() - 1) != ' ' && !alarm && (item.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {

					page.form.append(new Spacer(charWidth, 4));
				}
			}
		}
    }

    private static void setFontSize(StringItem item, int currentFlags, int setting) {

		Font font = Pico.baseFont;

		if (currentFlags == 1) {

			font = Pico.boldFont;
		}
		else if (currentFlags == 2) {

            font = Pico.italicFont;
		}
		else if (currentFlags == 3) {

            font = Pico.boldItalicFont;
		}
		else if (currentFlags == 0) {

			font = Pico.baseFont;
		}

		int currentSize = font.getSize();

		if (setting == 1) {

			if (currentSize == Font.SIZE_MEDIUM) {

				currentSize = Font.SIZE_SMALL;
			}
			else if (currentSize == Font.SIZE_LARGE) {

				currentSize = Font.SIZE_MEDIUM;
			}
		}
		else if (setting == 2) {

			if (currentSize == Font.SIZE_MEDIUM) {

				currentSize = Font.SIZE_LARGE;
			}
			else if (currentSize == Font.SIZE_SMALL) {

				currentSize = Font.SIZE_MEDIUM;
			}
		}

		// Only difference is size...
		item.setFont(Font.getFont(font.getFace(), font.getStyle(), currentSize));
    }

    private ImageItem readImage(PageState page) throws IOException {

		ImageGroup group = new ImageGroup();
        group.count = readInt();

        if (group.count < 0) {

            group.count = 0;
        }

        group.ids = new int[group.count];
		group.images = new Vector();

		int byteCount;
        byte[] bytes;
		Image image = null;

        for (int i = 0;i < group.count;i++) {

            group.ids[i] = readInt();

            if ((byteCount = readInt()) > 0) {

                bytes = readBytes(byteCount);
            }
            else {

                bytes = null;
            }

            try {

                image = Image.createImage(bytes, 0, byteCount);
            }
            catch (Exception e) {

                image = null;
            }

			group.images.addElement(image);
        }

        ImageItem item = group.createItem();

		page.images.addElement(group);
        group.finish();

        return item;
    }

    private void addLink(int index, int size, PageState page) {

		int originalLayout;

		if (index == settings.fontSize) {

            originalLayout = Item.PLAIN;
        }
        else {

            originalLayout = Item.HYPERLINK;
        }

        StringItem stringItem = new StringItem(null, "A ", originalLayout);
        Item item = stringItem;

        // Associate font
        stringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));

        Command command = new Command("Select link", Command.ITEM, 1);

        item.addCommand(command);
        item.setDefaultCommand(command);
        item.setItemCommandListener(this);

        if (index == 0 && page.form.size() > 0) {

            item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        }

        page.form.append(item);
        page.actions.addElement(new CommandBinding(command, item, (byte)23, "sf://" + index, (String) null, null));
    }

    private boolean addFontSample(PageState page, boolean row) {

		if (settings.setFontEnabled && !row) {

            row = true;

            addLink(0, Font.SIZE_SMALL, page);
			addLink(1, Font.SIZE_MEDIUM, page);
			addLink(2, Font.SIZE_LARGE, page);

			Item sampleItem = new StringItem(null, "(Set font)");

			sampleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);

			page.form.append(sampleItem);
        }

		return row;
	}
}
