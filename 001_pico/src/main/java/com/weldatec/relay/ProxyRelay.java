package com.weldatec.relay;

public class ProxyRelay {
	public static ProxyRelay getInstance() throws ClassNotFoundException {
		return null;
	}
}
