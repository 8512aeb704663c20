package com.weldatec.pico;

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
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet. It serves as its own Host, command and item listener, and record comparator, so
 * every screen routes its commands back through this class.
 */
public class Pico extends MIDlet implements Host, CommandListener, ItemCommandListener, ItemStateListener,
		RecordComparator {
	public static long lastSyncTime = 0L;
	public static long elapsedTime = 0L;

	// screen indices
	private int accountIndex;
	private int linkSetsIndex;
	private int composeIndex;
	private int mainMenuLastIndex;
	private int contactsIndex;
	private int pageIndex;
	private int accountsItemIndex;
	private int browserIndex;
	private int bookmarkIndex;
	private int composeIndex2;
	private int accountIndex2;
	private int contactIndex;
	private int draftIndex;
	private int retryCount;
	private int cmdSlot;

	static Display display;
	private Displayable previousScreen;
	private Form mainForm;
	private Vector screenStack;
	private List mainList;
	private List accountList;
	private List accountsList;
	private List accountSelectList;
	private List composeForm;
	private List azFilterList;
	private List azResultList;
	private List digitFilterList;
	private List digitResultList;
	private boolean multipleChoice;
	private List bookmarkEditList;
	private boolean optionsChanged;
	private List bccList2;
	private Displayable returnScreen;
	private List contactChoiceList;

	private Vector accounts = new Vector();
	private Vector contactsVector = new Vector();
	private Vector pendingBookmarks;
	private Vector entries;

	private Form advancedSettingsForm = null;

	private Form contactsEditForm = null;

	public static int mode = 0;

	private static boolean confirmPending;
	private static boolean hasMoreMessages;

	private Form phoneForm;
	private Form composeForm3;

	private StringItem recipientsSummary = null;

	public static boolean busy;
	public static boolean isOnline;

	public static byte[] buffer;
	private Vector historyItems = new Vector();
	private Vector feedItems = new Vector();
	private List bookmarkList;
	private Form findForm;
	private String lastSearchText = null;
	private List historyFormList;
	private Command pendingCommand2 = null;

	private static Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
	private static Command mostPopularCommand = new Command("Most popular", Command.SCREEN, 13);
	private static Command findCommand = new Command("Find", Command.SCREEN, 101);
	private static Command findNextCommand = new Command("Find next", Command.SCREEN, 2);
	private static Command findFirstCommand = new Command("Find first", Command.SCREEN, 1);
	private static Command moreMessagesCommand = new Command("More msgs", Command.SCREEN, 2);
	private static Command smsUrlCommand = new Command("SMS URL", Command.SCREEN, 99);
	private static Command enterUrlCommand = new Command("Enter URL", Command.SCREEN, 99);
	private static Command saveMsgCommand = new Command("Save msg", Command.SCREEN, 99);
	private static Command savePageCommand = new Command("Save page", Command.SCREEN, 99);
	private static Command addBookmarkCommand = new Command("Add bookmark", Command.SCREEN, 99);
	private static Command reloadCommand = new Command("Reload", Command.SCREEN, 100);
	private static Command topCommand = new Command("Top", Command.SCREEN, 3);
	private static Command bottomCommand = new Command("Bottom", Command.SCREEN, 4);
	private static Command detailsCommand = new Command("Details", Command.SCREEN, 99);
	private static Command replyCommand = new Command("Reply", Command.SCREEN, 89);
	private static Command replyAllCommand = new Command("Reply all", Command.SCREEN, 90);
	private static Command forwardCommand = new Command("Forward", Command.SCREEN, 91);

	static final Command stopCommand = new Command("Stop", Command.SCREEN, 1);
	static final Command okCommand = new Command("Ok", Command.OK, 1);
	private static Command nextCommand = new Command("Next", Command.SCREEN, 9);
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private static Command selectCommand = new Command("Select", Command.SCREEN, 2);
	private static Command exitCommand = new Command("Exit", "Quit", Command.EXIT, 99);
	static final Command backCommand = new Command("Back", Command.BACK, 98);
	static final Command openCommand = new Command("Open", Command.SCREEN, 1);
	private static Command newContactCommand = new Command("New Contact", Command.SCREEN, 8);
	private static Command selectAllCommand = new Command("Select all", Command.SCREEN, 11);
	private static Command unselectAllCommand = new Command("Unselect all", Command.SCREEN, 12);
	private static Command azCommand = new Command("A-Z", Command.SCREEN,13);
	private static Command digitsCommand = new Command("0-9", Command.SCREEN,13);
	static final Command editCommand = new Command("Edit", Command.SCREEN, 11);
	static final Command newBookmarkCommand = new Command("New bookmark", Command.SCREEN, 10);
	static final Command deleteCommand = new Command("Delete", Command.SCREEN, 12);
	static final Command saveCommand2 = new Command("Save", Command.SCREEN, 13);
	static final Command gotoCommand = new Command("Goto", Command.SCREEN, 8);
	private static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 91);
	private static Command markUnreadCommand = new Command("Mark as unread", Command.SCREEN, 92);
	private static Command lastActionCommand;
	private static Command doneCommand = new Command("Done", Command.SCREEN, 3);

	private FetchWorker worker = null;

	private Object selectedItem;
	private String currentUrl;
	private Vector currentList;
	private String listSubtitle;
	private Command currentCommand;
	public static Settings settings;

	private Vector frames;
	public static String cookieHeader = null;
	public static String cookieUrl = null;
	public static String password = null;

	/**
	 * Maps a row of the current message view to the index passed to currentItem; set to null for
	 * single-message actions.
	 */
	private int[] listIndexMap;

	private void frameAction(Command command) {
		Vector records;
		int count;

		if (command == detailsCommand) {
			stopWorker();
			showMessageDetails();
		} else if (command == moreMessagesCommand) {
			stopWorker();

			// A count of zero sends nothing and opens no request; the user gets "No more messages"
			// instead.
			if ((count = countEntries(records = currentRecords(), false)) != 0) {
				pendingCommand2 = command;
				openEditor((byte) 3, true, false, (byte) 0, false);
				// The count goes out before the per-account entries, so it is the first value of
				// request 3.
				sendInt(count);

				if ((count = countEntries(records, true)) > 1) {
					hasMoreMessages = true;
				} else {
					hasMoreMessages = false;
				}

				int i = 0;
				PageInfo frame = null;

				// for each run of items with the same id, send the last one of the run
				while (i < records.size()) {
					// Skip leading items whose status is -1. If none remain, the outer loop ends.
					while (i < records.size()) {
						if ((frame = (PageInfo)records.elementAt(i)).width != -1) {
							break;
						}
						i++;
					}

					if (i >= records.size()) {
						break;
					}

					int id = frame.id;

					// A run ends only where the id changes, so the item sent is the run's last one
					// whatever its status. For ids 4,4,7 the second 4 and then the 7 are sent.
					while (i < records.size()) {
						if ((frame = (PageInfo)records.elementAt(i)).id != id) {
							break;
						}
						i++;
					}
					frame = (PageInfo)records.elementAt(i - 1);

					loadAccountAt(frame.id);
					sendInt(frame.width - 1);
					sendText(frame.charset);
				}

				worker.start();
			} else {
				showMessage((byte) 3, (byte) 1, "No more messages");
			}
		} else if (command == backCommand) {
			stopWorker();

			// From the compose entry, Back returns to the compose list if one exists, else to the
			// main form.
			if (accountList.getSelectedIndex() == composeIndex2) {
				resetState();

				if (composeForm != null) {
					display.setCurrent(composeForm);
				} else {
					display.setCurrent(mainForm);
				}
			} else if (frames.size() == 1) {
				resetState();

				if (accountSelectList == null) {
					display.setCurrent(accountList);
				} else {
					display.setCurrent(accountSelectList);
				}
			} else {
				frames.removeElement(currentFrame());
				display.setCurrent(currentListView());
			}
		} else if (command == openCommand || command == List.SELECT_COMMAND && !settings.touchscreen) {
			stopWorker();
			PageInfo item;

			// Items with status -1 are fetched through request 3 with a single entry and their
			// body. Every other item opens as a page through request 4.
			if ((item = currentItem(-1)).width == -1) {
				pendingCommand2 = openCommand;
				openEditor((byte) 3, true, false, (byte) 0, false);
				hasMoreMessages = false;
				sendInt(1);
				loadAccountAt(item.id);
				sendInt(-1);
				sendText(item.mimeType);
				worker.start();
			} else {
				clearScreenStack();
				accounts.elementAt(item.id);
				item.secure = false;
				currentUrl = null;
				openEditor((byte) 4, true, settings.loadImages, settings.imageQuality,
					settings.saveMessages);
				loadAccountAt(item.id);
				sendText(item.charset);
				sendInt(item.width);
				sendText("");
				worker.start();
			}
		} else if (command == stopCommand) {
			stopWorker();
			List list = currentListView();
			list.removeCommand(stopCommand);
			list.setTicker(null);
		} else if (command == deleteCommand || command == markReadCommand ||
				command == markUnreadCommand) {
			stopWorker();
			lastActionCommand = command;
			if (command == deleteCommand) {
				// Only Delete arms the confirmation. Mark read and unread go straight through on
				// Done.
				confirmPending = true;
			}
			showMessageList(currentListView().getSelectedIndex(), null, 2, command, false);
		} else if (command == doneCommand) {
			stopWorker();
			int size;
			int count2;

			// An empty view has nothing to act on and just restores the list.
			if ((size = (currentListView()).size()) == 0) {
				showMessageList(-1, null, 3, null, false);
			} else {
				boolean[] flags = new boolean[size];
				count2 = currentListView().getSelectedFlags(flags);

				if (count2 > 0) {
					// The confirmation dialog appears only when the action is Delete, it is armed,
					// and confirmDelete is set. Otherwise the request is sent at once.
					if (lastActionCommand != deleteCommand || !confirmPending || !settings.confirmDelete) {
						int requestType = 0;

						// These request codes (7, 11, 12) must match the ones in
						// updateMessageFlags.
						if (lastActionCommand == deleteCommand) {
							requestType = 7;
						} else if (lastActionCommand == markReadCommand) {
							requestType = 11;
						} else if (lastActionCommand == markUnreadCommand) {
							requestType = 12;
						}
						openEditor((byte) requestType, true, false, (byte) 0, false);
						sendInt(count2);

						for (int i = 0; i < size; i++) {
							if (flags[i]) {
								PageInfo frame = currentItem(listIndexMap[i]);
								loadAccountAt(frame.id);
								// The visible row number is sent, while the item itself is looked
								// up through listIndexMap.
								sendInt(i);
								sendText(frame.charset);
								sendInt(frame.width);
							}
						}
						worker.start();
					} else {
						showConfirmDialog((byte) 3, "Are you sure you want to delete" +
							" all selected messages?");
					}
				} else {
					showMessageList(-1, null, 3, null, false);
				}
			}
		} else if (command == cancelCommand) {
			stopWorker();
			showMessageList(-1, null, 3, null, false);
		} else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
			stopWorker();
			handleReplyCommand(command);
		} else if (command == refreshCommand) {
			stopWorker();

			// At the root frame, Refresh replays the account-level selection. It goes through
			// accountSelectList when there is more than one account, else through accountList.
			if (frames.size() == 1) {
				if (accounts.size() > 1) {
					commandAction(nextCommand, accountSelectList);
				} else {
					commandAction(selectCommand, accountList);
				}
			} else {
				// The command is read from the top frame before that frame is removed, so
				// replaying it rebuilds that level rather than stacking a copy.
				Command action = currentFrame().backCommand;
				frames.removeElement(frames.lastElement());
				commandAction(action, currentListView());
			}
		}
	}

	private void saveDocument(PageState x, boolean isEmailMsg) {
		RecordStore recordStore = null;
		boolean ok = true;
		String storeSuffix;
		Vector cache;

		if (isEmailMsg) {
			// Emails and pages go to separate record stores and separate in-memory caches; the
			// choice of cache also picks the success text.
			storeSuffix = "Picom";
			cache = feedItems;
		} else {
			storeSuffix = "Picop";
			cache = historyItems;
		}

		try {
			recordStore = RecordStore.openRecordStore(storeSuffix, true);

			String screenTitle = null;
			if (x.form != null) {
				screenTitle = x.form.getTitle();
			}

			if (screenTitle == null) {
				screenTitle = "<Untitled>";
			}

			// Layout rule: record byte 0 is left as is and bytes 1..64 hold the title.
			if (screenTitle.length() > 64) {
				screenTitle = screenTitle.substring(0, 64);
			}

			// pad the title with spaces past the 64-byte header slot
			while (screenTitle.length() <= 64) {
				screenTitle += " ";
			}

			byte[] record = x.snapshot;
			// The record must be at least 65 bytes long. A shorter or null record throws, and the
			// catch turns that into "Unable to save".
			System.arraycopy(screenTitle.getBytes(), 0, record, 1, 64);

			int id = recordStore.addRecord(record, 0, record.length);
			cache.addElement(new SavedPage(id, record));
		} catch (Exception ex) {
			ok = false;
		} finally {
			// The store is closed on both success and failure.
			closeRecordStore(null, recordStore);
		}

		if (ok) {
			String successMessage;

			if (cache == feedItems) {
				successMessage = "Email message has been successfully saved in 'Pico -> " +
					"Email -> Saved Msgs'";
			} else {
				successMessage = "Web page has been successfully saved in 'Pico -> " +
					"Browser -> Saved Pages'";
			}
			// Removing both save commands and dropping the record stops the same document from
			// being saved twice.
			x.form.removeCommand(savePageCommand);
			x.form.removeCommand(saveMsgCommand);
			x.snapshot = null;
			showMessage((byte) -105, (byte) 1, successMessage);
		} else {
			showMessage((byte) -104, (byte) 3, "Unable to save this document");
		}
	}

	private void updateMessageFlags(Command command) {
		int requestType;

		if (command == deleteCommand) {
			requestType = 7;
		} else if (command == markReadCommand) {
			requestType = 11;
		} else if (command == markUnreadCommand) {
			requestType = 12;
		} else {
			requestType = 0;
		}
		// A single-message action uses no row mapping: count 1, row 0.
		listIndexMap = null;
		openEditor((byte) requestType, true, false, (byte) 0, false);
		sendInt(1);
		PageInfo frame = currentItem(-1);
		loadAccountAt(frame.id);
		sendInt(0);
		sendText(frame.charset);
		sendInt(frame.width);
		worker.start();
	}

	private void pageAction(Command command) {
		PageState screen = (PageState)screenStack.lastElement();

		if (command == backCommand) {
			stopWorker();

			// Back leaves the browser only from the last history screen when it has no pending
			// sub-views. The destination then depends on which main and sub menu entries are
			// selected.
			if (screenStack.size() <= 1 && (screen.pendingItems == null ||
					screen.pendingItems.size() <= 0)) {
				if (screenStack.size() == 1) {
					((PageState)screenStack.lastElement()).release();
				}
				clearScreenStack();

				if (mainList.getSelectedIndex() == accountIndex && accountList.getSelectedIndex() != contactIndex) {
					display.setCurrent(currentListView());
				} else if (mainList.getSelectedIndex() == pageIndex) {
					display.setCurrent(advancedSettingsForm);
				} else if (mainList.getSelectedIndex() == linkSetsIndex && accountsList.getSelectedIndex() == cmdSlot) {
					display.setCurrent(bookmarkList);
				} else if (mainList.getSelectedIndex() == linkSetsIndex && accountsList.getSelectedIndex() == retryCount) {
					display.setCurrent(historyFormList);
				} else if (mainList.getSelectedIndex() == linkSetsIndex && accountsList.getSelectedIndex() == draftIndex &&
						entries != null && entries.size() > 0) {
					showLastPage();
					return;
				} else if (mainList.getSelectedIndex() == accountIndex && accountList.getSelectedIndex() == contactIndex) {
					display.setCurrent(bookmarkList);
				} else {
					returnFromCompose();
					return;
				}

			} else {
				// The top screen is popped only once its pending sub-views are used up. Reaching
				// here with none pending means the stack held more than one screen, so lastElement
				// below cannot fail.
				if (screen.pendingItems == null || screen.pendingItems.size() == 0) {
					screenStack.removeElement(screen);

					screen.release();
					screen = (PageState)screenStack.lastElement();
				}

				// This applies to whichever screen is now on top. Its pending sub-views are
				// unwound one per Back, last first.
				if (screen.pendingItems == null || screen.pendingItems.size() == 0) {
					display.setCurrent(screen.form);
					return;
				}
				Object current = screen.pendingItems.lastElement();

				screen.pendingItems.removeElement(current);

				if (current instanceof List) {
					display.setCurrent((List)current);
				} else {
					// A pending Item is shown within its owning screen rather than as a screen of
					// its own.
					showItemOrForm((Item)current, screen.form);
				}
			}
		} else if (command == stopCommand) {
			stopWorker();
			(screen.form).removeCommand(stopCommand);
			(screen.form).setTicker(null);
		} else if (command == addBookmarkCommand) {
			pendingBookmarks = entries;
			showBookmarkForm(true, new Bookmark(this, -1, (screen.form).getTitle(),
				screen.url));
		} else if (command == savePageCommand) {
			saveDocument(screen, false);
			return;
		} else if (command == saveMsgCommand) {
			saveDocument(screen, true);
			return;
		} else if (command == okCommand) {
			display.setCurrent(advancedSettingsForm);
		} else if (command == topCommand) {
			Item item;

			if ((item = findAnchor(screen, "#top")) != null) {
				showItemOrForm(item, screen.form);
			}
		} else if (command == bottomCommand) {
			Item item;

			if ((item = findAnchor(screen, "#bottom")) != null) {
				showItemOrForm(item, screen.form);
			}
		} else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
			handleReplyCommand(command);
		} else if (command == deleteCommand) {
			if (settings.confirmDelete) {
				showConfirmDialog((byte) 12, "Are you sure you want to delete this" +
					" message?");
			} else {
				updateMessageFlags(deleteCommand);
			}
		} else if (command == markReadCommand || command == markUnreadCommand) {
			updateMessageFlags(command);
		} else if (command == detailsCommand) {
			showMessageDetails();
		} else if (command == enterUrlCommand) {
			showUrlForm();
		} else if (command == smsUrlCommand) {
			showSmsForm(null, null, null, currentUrl);
		} else if (command == reloadCommand) {
			PageState entry;

			// Reload needs a top entry with a URL and silently does nothing otherwise.
			if (screenStack == null || screenStack.size() <= 0 ||
					(entry = (PageState)screenStack.lastElement()) == null ||
					entry.url == null) {
				return;
			}
			// The old entry is removed and released before the page is requested again with its
			// saved image, image quality and keep-copy flags.
			screenStack.removeElement(entry);
			entry.release();
			openEditor((byte) 5, true, entry.loadImages, entry.imageQuality,
					entry.keepPosition);
			currentUrl = entry.url;
			sendText(entry.url);
			worker.start();
		} else if (command == findCommand) {
			findForm = createForm("Find");
			// The search text is limited to 128 characters and prefilled with the previous search.
			findForm.append(createTextField("Search for: ", lastSearchText, 128, TextField.ANY));
			ChoiceGroup choiceGroup = new ChoiceGroup(null, Choice.MULTIPLE,
				new String[] {"Exact match"}, null);
			choiceGroup.setSelectedIndex(0, settings.exactMatch);
			findForm.append(choiceGroup);
			(findForm).addCommand(cancelCommand);
			(findForm).addCommand(findFirstCommand);
			(findForm).addCommand(findNextCommand);
			(findForm).setCommandListener(this);
			display.setCurrent(findForm);
		}
	}



	private void azResultListAction(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(azFilterList);
		} else if (command == okCommand) {
			// OK applies the filtered picks and returns to the full contact list. Cancel returns
			// to the letter index without applying them.
			applySelection(azResultList);
			display.setCurrent(contactChoiceList);
		}
	}

	private void digitResultListAction(Command command) {
		if (command == cancelCommand) {
			display.setCurrent(digitFilterList);
		} else if (command == okCommand) {
			applySelection(digitResultList);
			display.setCurrent(contactChoiceList);
		}
	}

	private void azFilterListAction(Command command) {
		if (command ==  backCommand) {
			display.setCurrent(contactChoiceList);
			return;
		} else if (command == selectCommand || command == List.SELECT_COMMAND &&
				!settings.touchscreen) {
			String name = azFilterList.getString(azFilterList.getSelectedIndex());
			// The result list holds only matching contacts, so its indexes differ from
			// contactChoiceList. Earlier selections are copied over row by row using the index
			// append returns.
			azResultList = new List(name, multipleChoice? Choice.EXCLUSIVE : Choice.MULTIPLE);
			int size = contactChoiceList.size();

			for (int i = 0; i < size; i++) {
				ParsedAddress account = new ParsedAddress(contactChoiceList.getString(i));

				if (matchesItem(name, account)) {
					int idx = azResultList.append(account.format(), null);

					if (contactChoiceList.isSelected(i)) {
						azResultList.setSelectedIndex(idx, true);
					}
				}
			}
			(azResultList).setCommandListener(this);
			(azResultList).addCommand(cancelCommand);
			(azResultList).addCommand(okCommand);
			display.setCurrent(azResultList);
		}
	}

	private void digitFilterListAction(Command command) {
		if (command == backCommand) {
			display.setCurrent(contactChoiceList);
			return;
		} else if (command == selectCommand || command == List.SELECT_COMMAND &&
				!settings.touchscreen) {
			String name = digitFilterList.getString(digitFilterList.getSelectedIndex());
			digitResultList = new List(name, multipleChoice? Choice.EXCLUSIVE : Choice.MULTIPLE);
			int size = contactChoiceList.size();

			for (int i = 0; i < size; i++) {
				ParsedAddress account = new ParsedAddress(contactChoiceList.getString(i));

				if (matchesTitle(name, account)) {
					int idx = digitResultList.append(account.format(), null);

					if (contactChoiceList.isSelected(i)) {
						digitResultList.setSelectedIndex(idx, true);
					}
				}
			}
			(digitResultList).setCommandListener(this);
			(digitResultList).addCommand(cancelCommand);
			(digitResultList).addCommand(okCommand);
			display.setCurrent(digitResultList);
		}
	}

	private void contactsEditAction(Command command) {
		if (command == exitCommand) {
			// Settings are saved before the MIDlet asks to be destroyed.
			saveSettings();
			notifyDestroyed();
		} else if (command == okCommand) {
			// On a wrong password the whole field is cleared and the login form is shown again.
			if (settings.password.equals(((TextField)contactsEditForm.get(0)).getString())) {
				display.setCurrent(mainList);
			} else {
				((TextField)contactsEditForm.get(0)).delete(0, ((TextField)
				contactsEditForm.get(0)).size());
				display.setCurrent(contactsEditForm);
			}
		}
	}


	private void bookmarkEditListAction(Command command) {
		if (command == backCommand) {
			if (mainList.getSelectedIndex() == linkSetsIndex) {
				PageState entry = (PageState)screenStack.lastElement();
				display.setCurrent(entry.form);
			} else if (mainList.getSelectedIndex() == accountIndex) {
				if (accountList.getSelectedIndex() == accountIndex2 || accountList.getSelectedIndex() == bookmarkIndex) {
					display.setCurrent(accountList);
				} else if (accountList.getSelectedIndex() == browserIndex) {
					PageState entry = (PageState)screenStack.lastElement();
					display.setCurrent(entry.form);
				} else {
					display.setCurrent(accountList);
				}
			} else {
				display.setCurrent(mainList);
			}
		} else if (command == okCommand) {
			// The first OK after options change swaps Back for Cancel on bookmarkEditList, just
			// once per change.
			if (optionsChanged) {
				optionsChanged = false;
				bookmarkEditList.removeCommand(backCommand);
				(bookmarkEditList).addCommand(cancelCommand);
			}
			display.setCurrent(returnScreen);
		} else if (command == cancelCommand) {
			// Cancel discards the selection before returning.
			restoreSelection(bookmarkEditList);
			display.setCurrent(returnScreen);
		}
	}

	private void recipientListAction(Command command, Displayable aCurrent) {
		if (command == azCommand) {
			StringBuffer sb = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			contactChoiceList = (List)display.getCurrent();
			azFilterList = new List("A-Z", Choice.IMPLICIT);
			(azFilterList).setCommandListener(this);
			(azFilterList).addCommand(backCommand);
			StringBuffer sb2 = new StringBuffer();
			int length = sb.length();

			// Only letters that match at least one item get a row.
			for (int i = 0; i < length; i++) {
				sb2.setLength(0);
				sb2.append(sb.charAt(i));

				if (matchesAnyItem(sb2.toString())) {
					azFilterList.append(sb2.toString(), null);
				}
			}

			// Select is offered only when some letter matched, so an empty index offers just Back.
			if (azFilterList.size() > 0) {
				(azFilterList).addCommand(selectCommand);
			}
			display.setCurrent(azFilterList);
		} else if (command == digitsCommand) {
			showDigitIndex();
		} else if (command == mostPopularCommand) {
			showMostPopular();
		} else if (command == cancelCommand) {
			restoreSelection((List)aCurrent);
			display.setCurrent(returnScreen);
		} else if (command == okCommand) {

			if (returnScreen == composeForm3) {
				StringBuffer all = new StringBuffer();
				boolean ok = appendSelectedEntries(null, bccList2, all);

				// With no recipients, the summary reads "None".
				if (all.length() == 0) {
					all.append("None\n");
				}
				recipientsSummary = new StringItem("To: ", all.toString());
				(composeForm3).delete((composeForm3).size() - 1);
				(composeForm3).append(recipientsSummary);

				// If any contact was skipped, the user sees the explanation instead of returning
				// straight to the form.
				if (ok) {
					display.setCurrent(composeForm3);
				} else {
					showMessage((byte) -92, (byte) 2, "Some contacts" +
						" were not added as recipients as they did not have a phone number" +
						" (SMS or MMS) or email address (MMS only)");
				}
				return;

			} else if (returnScreen == phoneForm) {
				// For the phone form only the single selected contact is used, and its phone goes
				// into the form's first field.
				int index = bccList2.getSelectedIndex();
				boolean ok = false;

				if (index != -1) {
					String s = bccList2.getString(index);

					if (s != null && s.length() != 0) {
						ParsedAddress account = new ParsedAddress(s);

						// A contact without a phone leaves the field unchanged and shows an error.
						if (account.extra != null && account.extra.length() != 0) {
							((TextField)phoneForm.get(0)).setString(account.extra);
							ok = true;
						}
					}
				}

				if (ok) {
					display.setCurrent(phoneForm);
					return;
				}
				showMessage((byte) -87, (byte) 3, "This contact has no" +
					" phone number");
				return;
			}
			display.setCurrent(returnScreen);

		} else if (command == newContactCommand) {
			currentList = contactsVector;
			listSubtitle = "Picoc";
			selectedItem = null;
			currentCommand = newContactCommand;
			showEditForm(returnScreen, aCurrent);
		} else if (command == selectAllCommand || command == unselectAllCommand) {
			boolean select = command == selectAllCommand;
			List list = (List)aCurrent;

			for (int i = list.size() - 1; i >= 0; i--) {
				list.setSelectedIndex(i, select);
			}
		}
	}
}
