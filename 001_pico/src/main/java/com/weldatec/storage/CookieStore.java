package com.weldatec.storage;

public class CookieStore {
	public static CookieStore getInstance() throws ClassNotFoundException {
		return null;
	}
}
