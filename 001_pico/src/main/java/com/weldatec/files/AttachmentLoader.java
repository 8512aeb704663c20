package com.weldatec.files;

import com.weldatec.pico.Pico;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Optional files module: browses, reads and writes the phone's files over JSR-75
 * FileConnection. It is the File Explorer of the main menu, picks files to attach to a message,
 * saves downloaded data, and reads attachment files for sending. getInstance loads the
 * implementation class by name; when it is missing the program runs without files.
 */
public abstract class AttachmentLoader {
	/**
	 * Returns the implementation, or null when it cannot be made. Throws ClassNotFoundException
	 * when the implementation class is not there.
	 */
	public static AttachmentLoader getInstance() throws ClassNotFoundException {
		try {
			return (AttachmentLoader) Class.forName("com.weldatec.files.AttachmentLoaderImpl").newInstance();
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (NoClassDefFoundError e) {
			// the implementation is there but the device lacks the API it uses
			return null;
		}
	}

	/**
	 * Shows the file browser: the File Explorer when explorer is true (target is the screen it
	 * came from), otherwise a picker that adds the picked file names to target, the list of
	 * attachments of returnForm (when given) with its removeCommand (when not null).
	 */
	public abstract void show(Pico owner, Display display, List target, boolean explorer, Form returnForm,
			Command removeCommand, boolean selectOnEnter, boolean confirmDelete);

	/**
	 * Lets the user save data under a file name of their choice; name is the suggested name and
	 * returnScreen, if not null, the page the data came from.
	 */
	public abstract void open(Pico owner, byte[] data, String name, Display display, Displayable returnScreen,
			boolean selectOnEnter, boolean confirmDelete);

	/**
	 * Returns the last-modified time of the named file, or -1 when it is unknown.
	 */
	public abstract long getTimestamp(String name);

	/**
	 * Returns the whole content of the named file.
	 */
	public abstract byte[] read(String name) throws IOException;
}
