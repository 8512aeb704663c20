package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The start page of Pico 3.5: the entries that the proxy sends for opcode 31, kept as record 1 of
 * the record store "Picol", shown as a list of icons and titles.
 * <p>
 * Record format (as written by java.io.DataOutputStream):
 * <pre>
 * int count
 * count times:
 *   UTF title
 *   UTF url
 *   int iconLength       (0: no icon)
 *   byte[iconLength]     the icon, an image the device decodes (PNG)
 * </pre>
 * Reading stops at the first entry that is cut short; no record gives an empty page. An icon that
 * does not decode is left out.
 * <p>
 * Selecting an entry hands the select command to Pico (commandAction(select, this)), which opens
 * getUrl(); Back returns to the back screen. While the feeds' icons are not loaded (Pico.iconLoadingForm,
 * the "Loading icons..." screen, is set) and the back screen is the main list, Back hands its command
 * to Pico for that screen instead: Pico asks for the icons (request 42) and then shows the main list.
 */
class RecordPage extends List implements CommandListener {
	/** The URL of each entry, in list order. */
	private Vector urls = new Vector();
	private Displayable back;
	private Pico listener;
	private Command select;
	private Command backCommand = new Command("Back", Command.BACK, 2);

	RecordPage(byte[] data, Displayable back, Pico listener, Command select) {
		super("Pico", List.IMPLICIT);
		this.back = back;
		this.listener = listener;
		this.select = select;
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					String title = in.readUTF();
					String url = in.readUTF();
					int length = in.readInt();
					Image icon = null;
					if (length > 0) {
						byte[] bytes = new byte[length];
						in.readFully(bytes);
						try {
							icon = Image.createImage(bytes, 0, length);
						} catch (Exception e) {
							icon = null;
						}
					}
					append(title, icon);
					urls.addElement(url);
				}
			} catch (Exception e) {
				// A record cut short keeps the entries read so far.
			}
		}
		setSelectCommand(select);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/** The URL of the selected entry, or null when the page is empty. */
	String getUrl() {
		int index = getSelectedIndex();
		return index < 0 ? null : (String) urls.elementAt(index);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand && Pico.iconLoadingForm != null && back instanceof List) {
			listener.commandAction(c, Pico.iconLoadingForm);
		} else if (c == backCommand) {
			Display.getDisplay(listener).setCurrent(back);
		} else if (c == select && getUrl() != null) {
			listener.commandAction(select, this);
		}
	}
}
