package com.weldatec.importer;

public class ConnectionHandler {
	public static ConnectionHandler getInstance() throws ClassNotFoundException {
		return null;
	}
}
