package com.weldatec.importer;

import java.util.Vector;

/**
 * Optional contacts-import module: reads the phone's contact list over JSR-75 PIM,
 * read-only. getInstance loads the implementation class by name; when it is missing the
 * program offers no contact import.
 */
public abstract class ConnectionHandler {
	/**
	 * Returns the implementation, or null when it cannot be made. Throws ClassNotFoundException
	 * when the implementation class is not there.
	 */
	public static ConnectionHandler getInstance() throws ClassNotFoundException {
		try {
			return (ConnectionHandler) Class.forName("com.weldatec.importer.ConnectionHandlerImpl").newInstance();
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
	 * Returns the phone's contacts as String[3] rows {name, email, phone}, or null. The flags
	 * choose which of the three values are read.
	 */
	public abstract Vector readContacts(boolean names, boolean emails, boolean phones);
}
