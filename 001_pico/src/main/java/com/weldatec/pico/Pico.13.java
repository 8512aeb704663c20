package com.weldatec.pico;

import com.weldatec.files.AttachmentLoader;
import com.weldatec.transport.HttpTransport;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;

public class Pico extends MIDlet implements Host, CommandListener,
		ItemCommandListener, ItemStateListener, RecordComparator {
	public static long lastSyncTime = 0;
	public static long elapsedTime = 0;
	static  Display display;
	private List folderList2;
	private List accountList2;
	private Form cookieDetailForm;
	private Form authDetailsForm;
	private int cookieAction;
	private List accountList3;
	private int authAction;
	private String editTitle;
	private String baseUrl2;
	private Form confirmForm;
	private Form resetConfirmForm;
	private Form connectForm;
	private Form editForm;
	private Displayable previousScreen;
	private Vector screenStack;
	private List mainList;
	private List accountList;
	private Form helpForm = null;
	private static int draftAccountId;
	static Form progressForm;
	public static boolean isOnline;
	public static byte[] buffer;
	private byte attachmentType;
	private List messageMenu;
	private List attachmentChoiceList;
	private Form attachForm;
	private int composeState = -1;
	private Command pendingCommand2 = null;
	private static Command smsImageCommand = new Command("SMS image", Command.SCREEN,5),
		detailsCommand = new Command("Details",Command.SCREEN,99);
	final static Command okCommand = new Command("Ok",Command.OK,1);
	final static Command cancelCommand = new Command("Cancel",Command.CANCEL,2);
	private static Command saveCommand = new Command("Save",Command.SCREEN,2);
	final static Command backCommand = new Command("Back",Command.BACK,98);
	final static Command openCommand = new Command("Open",Command.SCREEN,1);
	final static Command editCommand = new Command("Edit",Command.SCREEN,11);
	final static Command newBookmarkCommand = new Command("New bookmark",Command.SCREEN,10);
	final static Command deleteCommand = new Command("Delete",Command.SCREEN,12);
	private static Command deleteAllCommand = new Command("Delete all",Command.SCREEN,12);

	public static Settings settings;

	public static String cookieUrl = null;
	public static String password = null;
	private int[] listIndexMap;
	private static Font boldFont;
	private String imageName = null;
	private ImageViewer composer = null;
	private String attachmentUrl;

	public static AttachmentLoader attachmentLoader = null;
	public static HttpTransport codecStore = null;

	/**
	 * Each read index is mapped through listIndexMap when one exists, and the item's flag is set
	 * or cleared. Command 11 clears the flag and any other command sets it. The loop ends only
	 * when a read throws IOException, which is treated as the end of the response.
	 */
	private void updateMessageStatus(byte command)
	{
		try
		{
			for(;;)
			{
				int index = readInt();
				// With no index map, every entry resolves to index -1, whatever was read.
				index = listIndexMap == null ? -1:listIndexMap[index];
				PageInfo item = currentItem(index);
				if(command == 11)
					item.secure = false;
				else
					item.secure = true;
			}
		}
		catch(IOException e)
		{
			// Without a list to refresh, a confirmation is shown; otherwise the message list is
			// redrawn.
			if(listIndexMap == null)
				showMessage((byte)-103,(byte)1,
						"Status of message has been successfully updated");
			else
				showMessageList(-1, null, 3, null, false);
		}
	}

	/**
	 * Reads and discards every remaining value until a read fails, then returns to the account
	 * list.
	 */
	private void showLoadedResults()
	{
		try
		{
			for(;;)
				readInt();
		} catch (IOException e)
		{}
		display.setCurrent(accountList);
	}

	private void showCookieNames()
	{
		// The title uses the selected domain, so accountList2 must already exist with a selection.
		folderList2 = new List(
				"Cookie names for: "
						+ accountList2.getString(accountList2
								.getSelectedIndex()), List.IMPLICIT);
		try
		{
			for(;;)
			{
				String s = readString();
				folderList2.append(s, null);
			}
		} catch (IOException e)
		{
			if(folderList2.size() == 0)
			{
				showMessage((byte)124,(byte)1,"No cookies found");
			}
			else
			{
				folderList2.addCommand(deleteCommand);
				folderList2.addCommand(deleteAllCommand);
				folderList2.addCommand(detailsCommand);
				folderList2.addCommand(backCommand);
				folderList2.setCommandListener(this);
				display.setCurrent(folderList2);
			}
		}
	}

	private void showCookieDomains()
	{
		accountList2 = new List("Cookie domains", List.IMPLICIT);
		String s;
		try
		{
			for(;;)
			{
				// Null and empty domain names are skipped, so the list can end up empty and show
				// the "No cookies found" message instead.
				if((s = readString()) != null && s.length() != 0)
					accountList2.append(s, null);
			}
		} catch (IOException e)
		{
			if(accountList2.size() == 0)
			{
				showMessage((byte)123,(byte)1,"No cookies found");
			}
			else
			{
				accountList2.addCommand(deleteAllCommand);
				accountList2.addCommand(openCommand);
				accountList2.addCommand(backCommand);
				accountList2.setCommandListener(this);
				display.setCurrent(accountList2);
			}
		}
	}
	private void showAuthRealms()
	{
	    accountList3 = new List("Basic Authentication Realms",List.IMPLICIT);
	    try
	    {
	        for(;;)
	        {
	            String s = readString();
	            accountList3.append(s,null);
	        }
	    }
	    catch(IOException e)
	    {
	        // The list commands are added only when at least one realm was read.
	        if(accountList3.size() == 0)
	            showMessage((byte)-126,(byte)1,"No basic authentication realms found");
	        else
	        {
	            accountList3.addCommand(deleteCommand);
	            accountList3.addCommand(deleteAllCommand);
	            accountList3.addCommand(detailsCommand);
	            accountList3.addCommand(backCommand);
	            accountList3.setCommandListener(this);
	            display.setCurrent(accountList3);
	        }
	    }
	}

	/**
	 * Reads name/value pairs until a read fails. The form is shown even when no pair was read.
	 */
	private void showCookieDetails()
	{
		cookieDetailForm = createForm("Cookie details");
		try
		{
			for(;;)
			{
				String name = readString();
				String value = readString();
				StringItem item = new StringItem(null,name+": ");
				item.setFont(boldFont);
				cookieDetailForm.append(item);
				cookieDetailForm.append(value+"\n");
			}
		}
		catch(IOException e)
		{
			cookieDetailForm.addCommand(deleteCommand);
			cookieDetailForm.addCommand(backCommand);
			cookieDetailForm.setCommandListener(this);
			display.setCurrent(cookieDetailForm);
		}
	}

	// Reads one value and shows it with a bold label on the auth details form
	private void appendAuthDetail(String label) throws IOException
	{
		String s = readString();
		StringItem item = new StringItem(null,label+": ");
		item.setFont(boldFont);
		authDetailsForm.append(item);
		authDetailsForm.append(s+"\n");
	}

	/**
	 * Each entry is read as a triple: realm, username, password. A read failure partway through
	 * still shows the partial entry.
	 */
	private void showAuthDetails()
	{
	    authDetailsForm = createForm("Basic Authentication details");
	    try
        {
	        for(;;)
	        {
	            appendAuthDetail("Realm");
	            appendAuthDetail("Username");
	            appendAuthDetail("Password");
	        }
        }
        catch(IOException e)
        {
        	authDetailsForm.addCommand(deleteCommand);
        	authDetailsForm.addCommand(backCommand);
        	authDetailsForm.setCommandListener(this);
        	display.setCurrent(authDetailsForm);
        }
	}

	private void showSavedFormUrls()
	{
		messageMenu = new List("Saved Form URLs",List.IMPLICIT);
		// Any exception, not only IOException, ends the list, and the list is shown even when
		// empty. Open and delete are offered only when it has entries.
		try
		{
			for(;;)
				messageMenu.append(readString(),null);
		}
		catch(Exception e)
		{
			messageMenu.addCommand(backCommand);
			if(messageMenu.size() > 0)
			{
				messageMenu.addCommand(openCommand);
				messageMenu.addCommand(deleteCommand);
				messageMenu.addCommand(deleteAllCommand);
			}
			messageMenu.setCommandListener(this);
			display.setCurrent(messageMenu);
		}
	}

	private void showSavedFormElements()
	{
		attachmentChoiceList = new List("Saved Form Elements",List.IMPLICIT);
		try
		{
			for(;;)
				attachmentChoiceList.append(readString(),null);
		}
		catch(Exception e)
		{
			attachmentChoiceList.addCommand(backCommand);
			if(attachmentChoiceList.size() > 0)
			{
				attachmentChoiceList.addCommand(detailsCommand);
				attachmentChoiceList.addCommand(deleteCommand);
				attachmentChoiceList.addCommand(deleteAllCommand);
			}
			attachmentChoiceList.setCommandListener(this);
			display.setCurrent(attachmentChoiceList);
		}
	}

	/**
	 * Editable values get 32 extra characters of room. For example, a 10-character value gets a
	 * field size of 42.
	 */
	private void showFormElementDetails(String value,int constraints,Command addCommand,Command removeCommand)
	{
		int length = value.length();
		if((constraints & TextField.UNEDITABLE) == 0) // leave room for editing
			length += 32;
		// Replaces the field from the previous selection rather than adding another one.
		if(attachForm.size() > 0)
			attachForm.delete(0);
		attachForm.append(createTextField(
				attachmentChoiceList.getString(attachmentChoiceList.getSelectedIndex())+": ",
				value,length,constraints));
		if(addCommand != null && attachForm.size() > 0)
			attachForm.addCommand(addCommand);
		if(removeCommand != null)
			attachForm.removeCommand(removeCommand);
		attachForm.addCommand(backCommand);
		attachForm.addCommand(deleteCommand);
		attachForm.setCommandListener(this);
		display.setCurrent(attachForm);
	}

	
	/**
	 * Handles a result for the given command code by reading its payload and switching the screen.
	 */
	public final void handleResult(byte command)
	{
		int result;
		String message;
		switch(command)
		{
		case 3:
			startFetch("Loading...");
			break;

		case 4:
		case 5:
		case 10:
		case 18:
			openPage(command);
			break;
			
		case 6:
			connectForm = createForm("Details");
			connectForm.setCommandListener(this);
			connectForm.addCommand(okCommand);
			try
			{
				// The pair count comes first. A read failure shows whatever pairs were already
				// appended.
				int count = readInt();
				for(int index2 = 0;index2 < count;index2++)
				{
					String name = readString();
					String value = readString();
					connectForm.append(name + ": " + value +"\n");
				}	
			} catch (IOException e)
			{}
			display.setCurrent(connectForm);
			break;

		case 7:
			showLoadedResults();
			break;

		case 8:
			// Clears the remembered command before a search starts.
			pendingCommand2 = null;
			startFetch("Searching...");
			break;

		case 9: // send message
			boolean n = false;
			try
			{
				n = readBoolean();
			} catch (IOException e)
			{}

			// The flag read here is true on failure, and it stays false when it cannot be read.
			if(!n)
			{
				showMessage((byte)111,(byte)1, "Message sent successfully");

				// The draft is deleted only after a successful send. Resetting it to -1 stops it
				// from being deleted a second time.
				if(draftAccountId != -1)
				{
					deleteDraftRecord(draftAccountId);
					draftAccountId = -1;
				}
			}
			else
			{
				showMessage((byte)112,(byte)3,
						"Message failed to be sent. Check your username, password and SMTP " + "settings for this account.");
			}
			break;

		case 11: // update message status
		case 12:
			updateMessageStatus(command);
			break;

		case 13: // cookie domains
			showCookieDomains();
			break;

		case 14: // cookie names
			showCookieNames();
			break;

		case 15: // show cookie details
			showCookieDetails();
			break;

		case 16: // delete cookie
			n = false;
			try
			{
				n = readBoolean();
			} catch (IOException e)
			{}
			if(n)
			{
				result = 1;
				// cookieAction 1 gets the single-cookie wording, and any other value gets the bulk
				// wording. Result 1 marks success and 3 marks failure.
				switch(cookieAction)
				{
				case 1:
					command = (byte)125;
					message = "Cookie was successfully deleted";
					break;

				default:
					command = (byte)127;
					message = "Cookies were successfully deleted";
				}
			}
			else
			{
				result = 3;
				switch(cookieAction)
				{
				case 1:
					command = (byte)126;
					message = "Cookie could not be deleted";
					break;

				default:
					command = (byte)-128;
					message = "Some of the cookies could not be deleted";
				}
			}
			showMessage(command,(byte)result,message);
			break;

		case 17: // load pixels for fullsize
			byte[] data = null;
			boolean success = false;
			try
			{
				if((success = readBoolean()))
				{
					PageState page2 = (PageState)screenStack.lastElement();
					int count = readInt();
					data = readBytes(count);
					composer = new ImageViewer(page2.form,
							data, imageName);
					if((success = composer.load()))
					{
						composer.addCommand(backCommand);
						// Save is offered only when an attachment loader exists, and image SMS
						// only when codecStore is set.
						if(attachmentLoader != null)
							composer.addCommand(saveCommand);
						if(codecStore != null) // enable image SMS
							composer.addCommand(smsImageCommand);
						composer.setCommandListener(this);
						display.setCurrent(composer);
					}
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(!success)
			{
				showMessage((byte)-127,(byte)3,
						"Failed to display image in fullsize mode");
			}
			break;

		case 19: // show auth realms
	        showAuthRealms();
	        break;
	        
        case 20: // show auth realm details
            showAuthDetails();
            break;

        case 21: // delete authentication information
            n = false;
            try
            {
                n = readBoolean();
            } catch (IOException e)
            {}
            if(n)
            {
                result = 1;
                switch(authAction)
                {
                case 2:
                    command = (byte)-125;
                    message = "Basic authentication credentials were successfully deleted";
                    break;

                default:
                    command = (byte)-123;
                    message = "All basic authentication credentials were successfully deleted";
                }
            }
            else
            {
                result = 3;
                switch(authAction)
                {
                case 2:
                    command = (byte)-124;
                    message = "Basic authentication credentials could not be deleted";
                    break;

                default:
                    command = (byte)-122;
                    message = "Some of the basic authentication credentials could not be deleted";
                }
            }
            showMessage(command,(byte)result,message);
            break;
            
		case 22: // load the attached file
			data = null;
			success = false;
			try
			{
				if((success = readBoolean()))
				{
					int count = readInt();
					data = readBytes(count);
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(success)
			{
				// On success, type 10 opens the data with the loader and type 12 starts an SMS.
				// Any other type does nothing.
				if(attachmentType == 10)
				{
					PageState page = (PageState)screenStack.lastElement();
					attachmentLoader.open(this,data,
							attachmentUrl, display,
							page.form, settings.touchscreen,settings.confirmDelete);
				}
				else if(attachmentType == 12) // SMS
				{
					showSmsForm(null,attachmentUrl,data,null);
				}
			}
			else
				showMessage((byte)-120,(byte)3,
						"Unable to load this attachment");
			break;
			
			
		case 23: // native load page
			data = null;
			success = false;
			try
			{
				if((success = readBoolean()))
				{
					int count = readInt();
					data = readBytes(count);
				}
			} catch (Throwable e)
			{
				success = false;
			}
			if(success)
			{
				PageState page = (PageState)screenStack.lastElement();
				attachmentLoader.open(this,data,
						editTitle, display,
						page.form, settings.touchscreen,settings.confirmDelete);
			}
			else
				showMessage((byte)-112,(byte)3,
						"Unable to load this URL");
			break;

		case 24: // list of form URLs
			showSavedFormUrls();
			break;

		case 25: // list of elem names
			showSavedFormElements();
			break;

		case 26: // elem value
			attachForm = createForm("Saved Form Element Details");
			String value = null;
			try
			{
				value = readString();
			} catch (IOException e)
			{}
			showFormElementDetails(value,TextField.UNEDITABLE,editCommand,null);
			break;

		case 27: // update form elem value
			success = false;
			try
			{
				success = readBoolean();
			} catch (Exception e)
			{}
			if(success)
				showMessage((byte)-98,(byte)1,
						"Successfully updated form element");
			else
				showMessage((byte)-97,(byte)3,
						"Failed to update this form element");
			break;

		case 28: // delete elem name (or url or all)
			// success starts as true, so if the flag cannot be read, the success message is shown.
			success = true;
			try
			{
				success = readBoolean();
			} catch (Exception e)
			{}
			if(success)
			{
				// Command ids 2 and 4 get the all-items wording.
				if(composeState == 2 || composeState == 4)
					showMessage((byte)-95,(byte)1,
							"Successfully deleted all items");
				else
					showMessage((byte)-96,(byte)1,
							"Successfully deleted this item");
			}
			else
			{
				if(composeState == 2 || composeState == 4)
					showMessage((byte)-93,(byte)3,
							"Failed to delete some or all items");
				else
					showMessage((byte)-94,(byte)3,
							"Failed to delete this item");
			}
			break;

		case 1:
			result = 0;
			try
			{
				// If the read fails, 0 is passed on.
				result = Pico.this.readInt();
			} catch (IOException e)
			{}
			importAccountSettings(result,true);
			break;

		default:
			display.setCurrent(mainList);
		}
	}

	/**
	 * Returns the header with its first 7 characters removed and trimmed, or null when it is null
	 * or shorter than 9 characters. For example, a 10-character header yields its last 3
	 * characters, trimmed.
	 */
	private static String extractHeaderValue(String header)
	{
		String s;
		if(header == null || header.length() == 0 || header.length() < 9)
			s = null;
		else
			s = header.substring(7).trim();
		return s;
	}

	/**
	 * Percent-encodes reserved characters and turns spaces into '+'. Other characters, including
	 * non-ASCII ones, pass through unchanged. For example, "a b&c" becomes "a+b%26c". A null input
	 * gives "".
	 */
	private static String urlEncode(String s)
	{
		if(s == null)
			return "";

		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			switch(ch)
			{
			case '!':
				buffer.append("%21");
				break;
			case '#':
				buffer.append("%23");
				break;
			case '$':
				buffer.append("%24");
				break;
			case '&':
				buffer.append("%26");
				break;
			case '\'':
				buffer.append("%27");
				break;
			case '(':
				buffer.append("%28");
				break;
			case ')':
				buffer.append("%29");
				break;
			case '*':
				buffer.append("%2A");
				break;
			case '+':
				buffer.append("%2B");
				break;
			case ',':
				buffer.append("%2C");
				break;
			case '/':
				buffer.append("%2F");
				break;
			case ':':
				buffer.append("%3A");
				break;
			case ';':
				buffer.append("%3B");
				break;
			case '=':
				buffer.append("%3D");
				break;
			case '?':
				buffer.append("%3F");
				break;
			case '@':
				buffer.append("%40");
				break;
			case '[':
				buffer.append("%5B");
				break;
			case ']':
				buffer.append("%5D");
				break;

			case ' ':
				buffer.append("+");
				break;
			// '%' is encoded so that an existing escape in the input is not read as one.
			case '%':
				buffer.append("%25");
				break;

			default:
				buffer.append((char)ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * n is the number of parameters still to write across the whole query. It drops for every
	 * selected option, even a skipped one, so the '&' placement stays in step with the count made
	 * in buildQueryString. The remaining count is returned.
	 */
	private int appendFieldParams(StringBuffer sb,MenuEntry field,int n)
	{
		if(field != null)
		{
			List list;
			if((list = field.list) != null)
			{
				boolean[] flags = new boolean[list.size()];
				String[] names = field.labels;
				String[] values = field.values;
				if((list.getSelectedFlags(flags)) > 0)
				{
					for(int i = 0,count = flags.length; i < count; i++)
					{
						if(flags[i])
						{
							if(i < names.length && i < values.length)
							{
								String name;
								if((name = names[i]) != null && name.length() != 0)
								{
									String val = urlEncode(values[i]);
									sb.append(name+"="+val);
									if(--n > 0)
										sb.append("&");
								}
								else
									n--;
							}
							else
								n--;
						}
					}
				}
			}
		}
		return n;
	}
	
	/**
	 * Builds name=value pairs joined by '&' from the form fields. For example, two text fields
	 * plus a list with two selected options count 4 and give "a=1&b=2&c=x&c=y". Fields of other
	 * types add nothing, and a null or empty field list gives "".
	 */
	private String buildQueryString(Section formData)
	{
		StringBuffer sb = new StringBuffer();
		Vector v = formData.children;
		int n;
		if(v != null && (n = v.size()) > 0)
		{
			MenuEntry f;
			String name;
			int m = 0;
			// count the parameters first so the separators can be placed
			for(int i = 0; i < n; i++)
			{
				switch((f = (MenuEntry)v.elementAt(i)).type)
				{
				case 1:
				case 2:
				case 4:
					m++;
					break;
					
				case 5:
				case 6:
				case 7:
					m += countSelected(f.list);
				}
			}
			
			for(int i = 0; i < n; i++)
			{
				switch((f = (MenuEntry)v.elementAt(i)).type)
				{
				case 1:
				case 2:
				case 4:
					// Type 4 uses the stored value, while types 1 and 2 read the current text of
					// the field.
					if(f.type == 4)
						name = urlEncode(f.label);
					else
						name = urlEncode(((TextField)f.item).getString());
					sb.append(f.text +"=" +name);
					if(--m > 0)
						sb.append("&");
					break;
					
				case 5:
				case 6:
				case 7:
					m = appendFieldParams(sb,f,m);
					break;
				}
			}
		}
		return sb.toString();
	}
	
	private void recordVisitedItem(Object obj)
	{
		// Lists are recorded only when list history is kept, and items only when in-page anchors
		// are on. Entries are added to the page on top of the stack.
		if((((obj instanceof List) && settings.groupingLinks) ||
			((obj instanceof Item) && settings.topBottomControls)) && obj != null &&
			screenStack != null && screenStack.size() > 0)
		{
			PageState page;
			if((page = (PageState)screenStack.lastElement()) != null)
			{
				if(page.pendingItems == null)
					page.pendingItems = new Vector();
				page.pendingItems.addElement(obj);
			}
		}
	}
	
	/**
	 * Null or empty text counts as numeric. Dots are accepted anywhere and any number of times, so
	 * "1.2.3" passes.
	 */
	private static boolean isNumeric(String text)
	{
		boolean status = false;
		
		if(text == null || text.length() == 0)
			status = true;
		else
		{
			int index;
			for(index = 0;index < text.length() && (text.charAt(index) == '.' || Character.isDigit(text.charAt(index)));index++)
			{}
			if(index == text.length())
				status = true;
		}
		return status;
	}
	
	/**
	 * True only when in-page anchors are enabled, url1 has a '#', and both URLs match before their
	 * last '#'. For example, "p.html#a" against "p.html" gives true.
	 */
	private static boolean isSameDocument(String url2,String url1)
	{
		if(!settings.topBottomControls)
			return false;
		boolean status = false;
		if(url1 != null && url1.length() != 0 && url2 != null && url2.length() != 0)
		{
			int index1;
			if((index1 = url1.lastIndexOf('#')) != -1)
			{
				url1 = url1.substring(0,index1);
				String url3;
				if((index1 = url2.lastIndexOf('#')) == -1)
					url3 = url2;
				else
					url3 = url2.substring(0,index1);
				if(url3.equals(url1))
					status = true;
			}
		}
		return status;
	}

	/**
	 * The fragment is taken after the first '#'. "top" and "bottom" map to the first and last
	 * action's item. Any other fragment matches the first action whose anchors contain it. A URL
	 * ending in '#' gives null.
	 */
	private static Item findAnchor(PageState page1,String url1)
	{
		Item item;
		int index1;
		if(url1 == null || url1.length() == 0 || page1.actions == null)
			item = null;
		else if((index1 = url1.indexOf('#')) == -1 || index1 + 1 >= url1.length())
			item = null;
		else
		{
			String id;
			item = null;
			id = url1.substring(index1 + 1);
			if("top".equals(id))
			{
				Vector v;
				CommandBinding item2;
				if((v = page1.actions) != null && v.size() > 0 && (item2 = (CommandBinding)v.elementAt(0)) != null)
					item = item2.item;
			}
			else if("bottom".equals(id))
			{
				Vector v;
				CommandBinding item2;
				if((v = page1.actions) != null && v.size() > 0 && (item2 = (CommandBinding)v.elementAt(v.size() - 1)) != null)
					item = item2.item;
			}
			else
				for(int idx = 0;idx < page1.actions.size();idx++)
				{
					CommandBinding item2 = (CommandBinding)page1.actions.
									elementAt(idx);
					Object id2 = item2.children;
					if(id2 != null)
					{
						int count = item2.children.size();
						for(int idx2 = 0;idx2 < count;idx2++)
						{
							id2 = item2.children.elementAt(idx2);
							if(id.equals((String)id2))
								return item2.item;
						}
					}
				}
		}
		return item;
	}

	/**
	 * A new form is built on every call. The indefinite gauge uses the continuous-running state.
	 */
	public static void showProgress(String title)
	{
		progressForm = new Form("Progress");
		progressForm.append(new Gauge(title,false, Gauge.INDEFINITE,2));
		display.setCurrent(progressForm);
	}
}
