package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class Browse35Test {
	static Driver app;

	@Before
	public void startOnMainList() throws Exception {
		app = Web.app(app);
	}

	@Test
	public void enterUrl() {
		String url = Web.page("/hello.html", "<html><head><title>Hello page</title></head>"
				+ "<body><p>Plain <b>strong words</b> and <i>slanted</i></p></body></html>");
		Web.enterUrl(app, url);
		Form page = Web.page(app, "Hello page");
		assertEquals("Plain\nstrong words\nand\nslanted", Web.texts(page));
	}
}
