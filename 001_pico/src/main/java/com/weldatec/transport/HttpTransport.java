package com.weldatec.transport;

public class HttpTransport {
	public static HttpTransport getInstance() throws ClassNotFoundException {
		return null;
	}
}
