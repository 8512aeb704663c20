package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.importer.ConnectionHandler;
import com.weldatec.relay.ProxyRelay;
import com.weldatec.storage.CookieStore;
import com.weldatec.transport.HttpTransport;

public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
	public static long lastSyncTime = 0L;
	public static long elapsedTime = 0L;

	private int composeIndex;
	private int queueIndex;
	private int listIndex;
	private int pageIndex;
	private int browserIndex;
	private int bookmarkIndex;
	private int composeIndex2;
	private int accountIndex2;
	private int contactIndex;
	private int draftIndex;
	private int attachmentIndex;
	private int retryCount;
	private int cmdSlot;

	static Display display;

	private List attachmentList;
	private MediaPlayerForm composeForm2;
	private String editTitle;
	private Form mainForm;
	private Vector screenStack;

	private List mainList;
	private List accountList;
	private List accountsList;
	private List aboutForm = null;
	private List accountSelectList;
	private List bccList2;

	private Vector accounts = new Vector();
	private Vector contactsVector = new Vector();

	private Form helpForm = null;

	private static boolean hasMoreMessages;

	private Displayable composeReturnScreen;
	private Form composeForm3;
	private String imageName;
	private int priority;
	private Form priorityForm;
	private Form composeForm4;

	public static boolean busy;
	public static boolean isOnline;
	public static byte[] buffer;

	private Vector historyItems = new Vector();
	private Vector feedItems = new Vector();

	private Form findForm;
	private String lastSearchText = null;

	private List historyList;
	private Vector historyEntries;
	private List historyFormList;

	private boolean[] historyCategories = new boolean[4];

	private Command pendingCommand2 = null;

	private Form newShortcutForm;

	private static Command pasteCommand = new Command("Paste", Command.SCREEN, 1);
	private static Command deliveryOptionsCommand = new Command("Delivery options", Command.SCREEN, 12);
	private static Command priorityCommand = new Command("Priority", Command.SCREEN, 10);
	private static Command sendToCommand = new Command("Send to", Command.SCREEN, 2);
	private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
	private static Command attachFileCommand = new Command("Attach file", Command.SCREEN, 1);
	private static Command removeAttachmentCommand = new Command("Remove attachment", Command.SCREEN, 2);
	private static Command removeImageCommand = new Command("Remove image", Command.SCREEN, 2);
	private static Command sendCommand = new Command("Send", Command.SCREEN, 11);
	private static Command snapPhotoCommand = new Command("Snap photo", Command.SCREEN, 1);
	private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);

	final static Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	final static Command okCommand = new Command("Ok", Command.OK, 1);
	private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
	final static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command saveCommand = new Command("Save", Command.SCREEN, 2);
	private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
	private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);

	final static Command backCommand = new Command("Back", Command.BACK, 98);
	final static Command openCommand = new Command("Open", Command.SCREEN, 1);

	private static Command cmdNewAccount = new Command("New Account", Command.SCREEN, 10);

	final static Command editCommand = new Command("Edit", Command.SCREEN, 11);
	final static Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
	final static Command saveCommand2 = new Command("Save", Command.SCREEN, 13);

	private static Command deleteAllCommand = new Command("Delete all", Command.SCREEN, 12);

	final static Command gotoCommand = new Command("Goto", Command.SCREEN, 8);

	private FetchWorker worker = null;

	private Vector currentList;
	private String listTitle, listSubtitle;

	public static Settings settings;

	public static String platformProperty = null;
	public static String cookieUrl = null;
	public static String encodingProperty = null;
	public static String baseUrl = null;
	// The camera's snapshot encodings, e.g. "encoding=image/jpeg ...", or null
	public static String password = null;

	public static ConnectionHandler contactService = null;
	public static AttachmentLoader attachmentLoader = null;
	public static CookieStore cacheStore = null;
	public static ProxyRelay emailService = null;
	public static HttpTransport codecStore = null;

	private static final String BOOKMARK_STORE = "Picoh";

	private void accountListAction(Command command)
	{
		// The list's own select action only counts when selectOnEnter is off; otherwise only the
		// explicit Select command acts.
		if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
			int selectedIndex = accountList.getSelectedIndex();

			if (selectedIndex == contactIndex) {
				if (this.feedItems.size() == 0) {
					this.showMessage(
						(byte)-102,
						(byte)1,
						"You have no saved email messages"
					);
				} else {
					this.showLinkSets((String)null);
				}
			} else if (selectedIndex == browserIndex) {
				this.resetState();
				if (this.accounts.size() == 0) {
					this.showMessage((byte)106, (byte)3, "You must configure an email account first by selecting: 'Pico -> Email -> Accounts'");
				} else {
					// With several accounts the user picks which to use, with the accounts that
					// containsId accepts pre-selected. A single account starts the worker at once.
					if (this.accounts.size() > 1) {
						this.accountSelectList = new List("Select Accounts", List.MULTIPLE);
						this.accountSelectList.addCommand(backCommand);
						this.accountSelectList.addCommand(nextCommand);
						this.accountSelectList.setCommandListener(this);

						for (int ai = 0; ai < this.accounts.size(); ++ai) {
							EmailAccount sett = (EmailAccount)this.accounts.elementAt(ai);
							int aidx;

							if (containsId(aidx = this.accountSelectList.append(sett.format(), null))) 
								{
								this.accountSelectList.setSelectedIndex(aidx, true);
								}
						}

						this.display.setCurrent(this.accountSelectList);
					} else {
						accountSelectList = null;
						hasMoreMessages = false;
						pendingCommand2 = null;
						this.openEditor((byte)3, true, false, (byte)0, false);
						sendInt(1);
						this.loadAccountAt(0);
						
						sendInt(-1);
						this.sendText("");
						
						worker.start();
					}
				}
			} else if (selectedIndex == bookmarkIndex) {
				this.openCompose(0, -1, null, null, null, null, null, null, null, -1, false, false, true);
				showComposeScreen();
			} else if (selectedIndex == queueIndex) {
				this.aboutForm = null;
				
				Pico target = this;
				target.currentList = target.accounts;
				target.listTitle = "Accounts";
				target.listSubtitle = "Picoa";
				
				this.rebuildAccountList();
				
				// With no accounts yet, the account list is skipped and new account creation
				// starts directly.
				if (this.accounts.size() == 0) {
					this.commandAction(cmdNewAccount, this.aboutForm);
				} else {
					this.display.setCurrent(this.aboutForm);
				}
			} else if (selectedIndex == composeIndex2) {
				// Search needs at least one configured account.
				if (this.accounts.size() == 0) {
					this.showMessage((byte) 101, (byte) 3, "No accounts configured. Select: Accounts to configure an email account.");
				} else {
					this.resetState();

					this.accountSelectList = null;
					this.mainForm = createForm("Search");
					this.mainForm.append(createTextField("Find messages containing words: ", null, 256, 0));

					ChoiceGroup matchGroup = new ChoiceGroup(
						"Search within items: ",
						ChoiceGroup.MULTIPLE,
						new String[] { "From", "To", "Cc", "Subject", "Msg body" },
						null
					);
					this.mainForm.append(matchGroup);

					this.mainForm.addCommand(backCommand);
					this.mainForm.addCommand(nextCommand);

					this.mainForm.setCommandListener(this);
					this.display.setCurrent(this.mainForm);
				}
			} else if (selectedIndex == accountIndex2) {
				this.showDrafts();
			}
		} else if (command == exitCommand) {
			this.display.setCurrent(this.mainList);
		}

	}
	
	/**
	 * Rebuilds the category flags from the stored history dates and appends one row per present
	 * category to historyList, in category order. Only the leading date of each record is read.
	 */
	private void loadHistoryCategories() 
	{
		for (int i = 0; i < historyCategories.length; i++) {
			historyCategories[i] = false;
		}
		
		RecordEnumeration list = null;
		RecordStore store = null;

		try {
			// The store is opened without creating it. If it is missing, the exception is
			// swallowed and no category is set, which the caller reports as "No history".
			store = RecordStore.openRecordStore(BOOKMARK_STORE, false);
			list = store.enumerateRecords(null, new HistoryEntry(), false);

			Date today = new Date();
			Date old = null;

			while (list.hasNextElement() == true) {
				byte[] bytes = store.getRecord(list.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				old = new Date(dis.readLong());

				try {
					dis.close();
				} catch (IOException ex) {
				}

				// Whole days, truncated. A record 47 hours old gives 1, so it counts under "Last 7
				// days", not "Today".
				int diffDays = (int)((today.getTime() - old.getTime()) / (24 * 60 * 60 * 1000));

				// The categories nest. A record from today also makes the 7 and 30 day entries
				// appear, and a 3 day old record sets both 1 and 2. A record whose category is
				// already set adds nothing and takes the continue branch.
				if (historyCategories[0] == false && diffDays == 0) {//Today
					historyCategories[0] = true;
					historyCategories[1] = true;
					historyCategories[2] = true;
				} else if (historyCategories[1] == false && diffDays <= 7) {//Last 7 days
					historyCategories[1] = true;
					historyCategories[2] = true;
				} else if (historyCategories[2] == false && diffDays <= 30) {//Last 30 days
					historyCategories[2] = true;
				} else if (historyCategories[3] == false && diffDays > 30) {//Older than 30 days
					historyCategories[3] = true;
				} else {
					continue;
				}

				// Stop reading once all four categories are known, since further records cannot
				// add a row.
				if (historyCategories[0] == true && historyCategories[1] == true && historyCategories[2] == true &&
					historyCategories[3] == true) {
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(list, store);
		}

		if (historyCategories[0] == true) {
			this.historyList.append("Today", null);
		}

		if (historyCategories[1] == true) {
			this.historyList.append("Last 7 days", null);
		}

		if (historyCategories[2] == true) {
			this.historyList.append("Last 30 days", null);
		}

		if (historyCategories[3] == true) {
			this.historyList.append("Older than 30 days", null);
		}
	}
	
	private void accountsListAction(Command command)
	{
		// Same selection rule as accountListAction: the list's select action only counts when
		// selectOnEnter is off.
		if (command == selectCommand || (command == List.SELECT_COMMAND && !settings.touchscreen)) {
			int selectedIndex;
			this.resetState();
			selectedIndex = this.accountsList.getSelectedIndex();

			if (selectedIndex == cmdSlot) {
				if (this.historyItems.size() == 0) {
					this.showMessage(
						(byte)-101,
						(byte)1,
						"You have no saved web pages"
					);
				} else {
					this.showLinkSets((String)null);
				}
			} else if (selectedIndex == draftIndex) {
				this.resetState();
				this.openNewPage(3, false, "Bookmarks", false);
			} else if (selectedIndex == attachmentIndex) {
				this.resetState();
				this.showUrlForm();
			} else if (selectedIndex == retryCount) {
				// Get and display the history options
				this.historyList = new List("History", List.IMPLICIT);
				this.loadHistoryCategories();
				// An empty category list means no readable history, so an explanation is shown
				// instead of the list.
				if (this.historyList.size() == 0) {
					this.showMessage(
						(byte)-86,
						(byte)1,
						"No history was found. History is logged for each URL you browse."
					);
				} else {
					this.historyList.addCommand(openCommand);
					this.historyList.addCommand(deleteAllCommand);
					this.historyList.addCommand(cancelCommand);
					this.historyList.setCommandListener(this);
					this.display.setCurrent(this.historyList);
				}
			}
		} else if (command == exitCommand) {
			this.display.setCurrent(this.mainList);
		}

	}
	
	private void addRecipient(ParsedAddress address)
	{
		// Only a contact already in contactsVector is updated; an unknown address is not added.
		ParsedAddress contact = this.findDuplicate(address, this.contactsVector);

		if (contact != null) {
			++contact.kind;
			this.currentList = this.contactsVector;
			this.listSubtitle = "Picoc";
			this.saveAccount(contact);
		}

	}
	
	private void captureMedia()
	{
		if (settings.captureAsImage == true) {
			this.editTitle = "capture://image";
		} else {
			this.editTitle = "capture://video";
		}

		// The remove image command is only offered when not online.
		this.composeForm2 = new MediaPlayerForm(this.display, this.editTitle, this.composeForm3, false, cacheStore, isOnline? null: removeImageCommand);
		this.composeForm2.setCommandListener(this);
		this.display.setCurrent(this.composeForm2);

		String errorMsg;

		// If the camera fails to start, the message is shown instead of the viewfinder.
		if ((errorMsg = this.composeForm2.startCamera()) != null) {
			this.showMessage(
				(byte)-106,
				(byte)3,
				errorMsg
			);
		} else {
			this.display.setCurrent(this.composeForm2);
		}
	}

	private void composeFormAction(Command fromCommand)
	{
		if (fromCommand == cancelCommand) {
			String subjectText;

			// Cancelling with an empty message returns at once; only unsent text asks for
			// confirmation.
			if ((subjectText = ((TextField)this.composeForm3.get(0)).getString()) == null || subjectText.length() == 0) {
				this.display.setCurrent(this.composeReturnScreen);
				return;
			}

			this.showConfirmDialog(
				(byte)10,
				"Are you sure you want to cancel out of this SMS message?"
			);
		} else if (fromCommand == sendToCommand) {
			this.refreshToList();
		} else if (fromCommand == sendCommand) {
			Vector recipients = new Vector();
			int size = this.bccList2.size();
			boolean[] flags = new boolean[size];

			if (this.bccList2.getSelectedFlags(flags) > 0) {
				for (int i = 0; i < size; i++) {
					if (flags[i]) {
						boolean added = false;
						ParsedAddress contact = new ParsedAddress(this.bccList2.getString(i));

						// Email is preferred over phone. A phone number is only used when
						// codecStore exists, and only contacts that gave an address have their
						// visit count raised.
						if (contact.url != null && contact.url.length() != 0) {
							recipients.addElement(new String(contact.url));
							added = true;
						} else if (contact.extra != null && contact.extra.length() != 0 && codecStore != null) {
							recipients.addElement(new String(contact.extra));
							added = true;
						}

						if (added) {
							this.addRecipient(contact);
						}
					}
				}
			}

			if (recipients.size() == 0) {
				this.showMessage(
					(byte)-111,
					(byte)3,
					"Missing recipient(s). Select 'Send to' and select recipient(s)"
				);
			} else {
				String subjectText;

				if ((subjectText = ((TextField)this.composeForm3.get(0)).getString()) != null && subjectText.length() != 0) {
					boolean notifyOnRead = settings.notifyOnRead;
					boolean sendAnonymously = settings.sendAnonymously;

					// Once the delivery options form exists, its choices override the saved
					// settings for this send.
					if (this.composeForm4 != null) {
						ChoiceGroup optionsGroup = (ChoiceGroup)this.composeForm4.get(0);
						notifyOnRead = optionsGroup.isSelected(0);
						sendAnonymously = optionsGroup.isSelected(1);
					}

					this.showProgress("Sending message...");
					boolean hasEmail = this.hasIncompleteEntry(recipients);

					// codecStore is used with the full argument list whenever anything beyond
					// plain text is involved: attachments, an image, an email recipient, a
					// priority other than index 1 ("Normal"), or either delivery option.
					if (codecStore != null && (this.attachmentList != null && this.attachmentList.size() > 0 || buffer != null
						|| hasEmail || this.priority != 1 || notifyOnRead || sendAnonymously)) {
						String imageType = null;

						// Work out the image file type from the content type or the file name
						if (buffer != null) {
							if (this.imageName == null) {
								if (password == null) {
									imageType = this.composeForm2.getImageType();
								} else {
									int space;
									String type;

									// The content type is cut at the first space, then at '='.
									// Only the part after "image/" is kept. For example,
									// "type=image/png x" gives "type=image/png", then "image/png",
									// then "png". A bare "image/" gives "jpg".
									if ((space = password.indexOf(' ')) == -1) {
										type = new String(password).trim();
									} else {
										type = new String(password.substring(0, space)).trim();
									}

									int equals;

									if ((equals = type.indexOf('=')) != -1) {
										type = type.substring(equals + 1).trim();
									}

									// Only the all-lower and all-upper prefixes are stripped; any
									// other type string is passed on unchanged.
									if (type.startsWith("image/") || type.startsWith("IMAGE/")) {
										if (type.length() > 6) {
											type = type.substring(6);
										} else {
											type = "jpg";
										}
									}

									imageType = type;
								}
							} else if (this.imageName.length() != 0) {
								// The extension is the lowercased text after the last dot, cut at
								// any '('. For example, "Pic.GIF(2)" gives "gif". A name with no
								// dot, a trailing dot, or an empty name gives "jpg".
								String lowerName = new String(this.imageName.toLowerCase());
								int dot;

								if ((dot = lowerName.lastIndexOf('.')) != -1 && dot + 1 < lowerName.length()) {
									String extension = lowerName.substring(dot + 1);
									int paren;

									if ((paren = extension.indexOf('(')) != -1) {
										extension = extension.substring(0, paren).trim();
									}

									imageType = extension;
								} else {
									imageType = "jpg";
								}
							} else {
								imageType = "jpg";
							}
						}

						codecStore.send(display, attachmentLoader, recipients, hasEmail, subjectText, this.priority, notifyOnRead,
							sendAnonymously, settings.smsCharset, this.attachmentList, buffer, imageType, this.composeReturnScreen,
							this.composeForm3);
					} else {
						// Without codecStore, sending falls back to emailService if present, and
						// silently does nothing otherwise.
						if (codecStore == null) {
							if (emailService != null) {
								emailService.send(display, recipients, subjectText, this.composeReturnScreen, this.composeForm3);
							}
							return;
						}

						codecStore.send(display, recipients, subjectText, settings.smsCharset, this.composeReturnScreen, this.composeForm3);
					}
				} else {
					this.showMessage(
						(byte)-99,
						(byte)3,
						"'Msg' field is empty"
					);
				}
			}
		} else if (fromCommand == attachFileCommand) {
			attachmentLoader.show(
				this,
				this.display,
				this.attachmentList,
				false,
				this.composeForm3,
				busy? null: removeAttachmentCommand,
				settings.touchscreen,
				settings.confirmDelete
			);
		} else if (fromCommand == snapPhotoCommand) {
			// An existing image is only replaced after confirmation.
			if (buffer == null) {
				this.captureMedia();
			} else {
				this.showConfirmDialog(
					(byte)11,
					"This will replace the current image, proceed?"
				);
			}
		} else if (fromCommand == removeAttachmentCommand) {
			if (this.attachmentList != null) {
				this.display.setCurrent(this.attachmentList);
			}
		} else if (fromCommand == removeImageCommand) {
			// Removal only asks first when the confirmDelete setting is on.
			if (settings.confirmDelete == true) {
				this.showConfirmDialog((byte)24, "Are you sure you want to remove this image?");
			} else {
				this.clearImage();
			}
		} else if (fromCommand == priorityCommand) {
			this.priorityForm = createForm("Message Priority");
			ChoiceGroup group = new ChoiceGroup(
				"Message priority: ",
				ChoiceGroup.EXCLUSIVE,
				new String[] { "High", "Normal", "Low" },
				null
			);

			// priority is used as the choice index: 0 High, 1 Normal, 2 Low.
			group.setSelectedIndex(this.priority, true);
			this.priorityForm.append(group);
			this.priorityForm.addCommand(okCommand);
			this.priorityForm.addCommand(cancelCommand);
			this.priorityForm.setCommandListener(this);
			this.display.setCurrent(this.priorityForm);
		} else if (fromCommand == deliveryOptionsCommand) {
			ChoiceGroup group;
			// The delivery options form is built once and then reused, so choices made on it
			// persist between visits.
			if (this.composeForm4 == null) {
				this.composeForm4 = createForm("Delivery options");
				group = new ChoiceGroup(
					"Delivery options",
					ChoiceGroup.MULTIPLE,
					new String[] { "Get notified when message is read", "Send anonymously" },
					null
				);
				group.setSelectedIndex(0, settings.notifyOnRead);
				group.setSelectedIndex(1, settings.sendAnonymously);
				this.composeForm4.append(group);
				this.composeForm4.addCommand(okCommand);
				this.composeForm4.setCommandListener(this);
			}

			this.display.setCurrent(this.composeForm4);
		}

	}
	
	private void findFormAction(Command fromCommand)
	{
		PageState entry = (PageState)this.screenStack.lastElement();
		Item item = null;

		if (fromCommand == cancelCommand) {
			this.display.setCurrent(entry.form);
		} else {
			if (fromCommand == findFirstCommand) {
				// Find first discards the previous match, so the search restarts at the top.
				entry.match = null;
			}

			this.lastSearchText = ((TextField)this.findForm.get(0)).getString();
			settings.exactMatch = ((ChoiceGroup)this.findForm.get(1)).isSelected(0);
			PageState se = entry;
			int index = -1, end;
			String phrase = this.lastSearchText;

			// Start after the previous match, or at the first item
			if (se.actions != null && se.actions.size() > 0) {
				if (se.match != null) {
					int size = se.actions.size();
					end = 0;

					while (end < size) {
						CommandBinding ia = (CommandBinding)se.actions.elementAt(end);

						if (ia.item == se.match) {
							end = (end + 1) % size;
							index = end;
							break;
						}

						++end;
					}
				} else {
					index = 0;
				}
			}

			if (index != -1) {
				int i = index;
				// end is the last item to visit plus one, with wrap-around. With 5 items and a
				// previous match at 2, the search starts at 3, checks 3, 4, 0 and 1, and stops
				// before re-checking 2. A fresh search visits every item once, from 0 until i
				// wraps back to 0.
				end = se.match == null ? 0 : (index + se.actions.size() - 1) % se.actions.size();
				CommandBinding ia;
				String text;

				// Case-insensitive matching lowercases both the phrase and each item text.
				if (settings.exactMatch == false) {
					phrase = this.lastSearchText.toLowerCase();
				}

				do {
					ia = (CommandBinding)se.actions.elementAt(i);

					// Only StringItem text is searched; other items are stepped over.
					if (ia.item != null && ia.item instanceof StringItem) {
						text = ((StringItem)ia.item).getText();

						if (text != null) {
							if (settings.exactMatch == false) {
								text = text.toLowerCase();
							}

							if (text.indexOf(phrase) != -1) {
								item = ia.item;
								break;
							}
						}
					}

					i = (i + 1) % se.actions.size();
				} while (i != end);
			}

			entry.match = item;

			if (entry.match == null) {
				this.showMessage(
					(byte)-90,
					(byte)1,
					"Search string not found"
				);
			} else {
				showItemOrForm(entry.match, entry.form);
			}
		}

	}
	
	/**
	 * Lists history records. whole lists every URL; otherwise it keeps records at most days old
	 * (seekInRecent) or older than days. Each record holds a long date, then UTF title, then UTF
	 * url.
	 */
	private void loadHistory(boolean whole, boolean seekInRecent, int days)
	{
		String url;
		int diffDays;
		this.historyFormList = new List("History", List.IMPLICIT);
		this.historyEntries = new Vector();
		
		RecordStore store = null;
		RecordEnumeration list = null;

		try {
			store = RecordStore.openRecordStore(BOOKMARK_STORE, false);
			list = store.enumerateRecords(null, new HistoryEntry(), false);

			Date today = new Date();
			int index = 0;

			while (list.hasNextElement()) {
				index = list.nextRecordId();
				byte[] bytes = store.getRecord(index);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				Date date = new Date(dis.readLong());
				String title = dis.readUTF();
				url = dis.readUTF();

				boolean found = whole;

				if (!whole) {
					diffDays = (int)((today.getTime() - date.getTime()) / (24 * 60 * 60 * 1000));

					if (seekInRecent == true) {
						found = diffDays <= days;
					} else {
						found = diffDays > days;
					}
				}

				if (found == true) {
					String label = title;

					// In whole mode the URL is always shown, even when a title exists.
					if (title == null || label.length() == 0 || whole) {
						label = url;
					}

					if (label != null && label.length() != 0) {
						Object entry = new HistoryEntry(date, title, url, index, (byte) 5);
						this.historyFormList.append(label, null);

						// historyEntries only lines up with the list rows when not in whole mode,
						// since whole mode appends rows without entries.
						if (!whole) {
							this.historyEntries.addElement(entry);
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			closeRecordStore(list, store);
		}


		if (whole) {
			this.historyFormList.addCommand(cancelCommand);

			// The whole list is never left empty; a default URL is offered.
			if (this.historyFormList.size() == 0) {
				this.historyFormList.append("http://www.google.com", null);
			}

			this.historyFormList.addCommand(pasteCommand);
		} else {
			this.historyFormList.addCommand(backCommand);

			// Actions on entries are only offered when there is at least one row.
			if (this.historyFormList.size() > 0) {
				this.historyFormList.addCommand(gotoCommand);
				this.historyFormList.addCommand(deleteCommand);
				this.historyFormList.addCommand(deleteAllCommand);
				this.historyFormList.addCommand(detailsCommand);
			}
		}

		this.historyFormList.setCommandListener(this);
		this.display.setCurrent(this.historyFormList);
	}
	
	private void historyListAction(Command fromCommand)
	{
		if (fromCommand == cancelCommand) {
			this.display.setCurrent(this.accountsList);
		} else if (fromCommand == deleteAllCommand) {
			if (settings.confirmDelete == true) {
				this.showConfirmDialog(
					(byte)25,
					"Are you sure you want to delete all your saved history?"
				);
			} else {
				this.clearHistory();
			}
		} else if (fromCommand == openCommand || (fromCommand == List.SELECT_COMMAND && settings.touchscreen == false)) { // comes from the history screen
			int idx = this.historyList.getSelectedIndex();
			int rt = 0;

			// Map the selected entry back to the category it stands for
			for (rt = 0; rt < 4; ++rt) {
				// Each listed row stands for a category whose flag is set, in order. With flags
				// {false,true,true,true}, row 1 ends with rt 2 ("Last 30 days").
				if (this.historyCategories[rt] == true && --idx < 0) {
					break;
				}
			}

			boolean bln = true;
			int days = 0;

			if (rt == 3) {
				bln = false;
				days = 30;
			} else if (rt == 0) {
				days = 0;
			} else if (rt == 1) {
				days = 7;
			} else if (rt == 2) {
				days = 30;
			}

			this.loadHistory(false, bln, days);
		}

	}

	private void showShortcutForm(String label, String str, String category)
	{
		this.newShortcutForm = new Form(label);
		// The shortcut field holds up to 16 characters and the phrase up to 512.
		this.newShortcutForm.append(createTextField("Shortcut", str, 16, 0));
		this.newShortcutForm.append(createTextField("Phrase", category, 512, 0));
		this.newShortcutForm.setCommandListener(this);
		this.newShortcutForm.addCommand(saveCommand);
		this.newShortcutForm.addCommand(cancelCommand);
		this.display.setCurrent(this.newShortcutForm);
	}

	/**
	 * Writes text and category as two UTF strings, with null or empty stored as "". An index of -1
	 * adds a new record; any other index overwrites that record id in the "Picoy" store, which is
	 * created if missing.
	 */
	private static void saveRecord(int index, String text, String category)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		boolean success = true;

		try {
			if (text != null && text.length() != 0) {
				dos.writeUTF(text);
			} else {
				dos.writeUTF("");
			}

			if (category != null && category.length() != 0) {
				dos.writeUTF(category);
			} else {
				dos.writeUTF("");
			}
		} catch (IOException ex) {
			success = false;
		}

		if (success) {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("Picoy", true);
				byte[] bytes = baos.toByteArray();
				if (index != -1) {
					store.setRecord(index, bytes, 0, bytes.length);
				} else {
					store.addRecord(bytes, 0, bytes.length);
				}
			} catch (Exception e) {
				return;
			} finally {
				closeRecordStore(null, store);
			}
		}
	}

}
