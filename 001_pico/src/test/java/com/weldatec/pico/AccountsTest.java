package com.weldatec.pico;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.Test;

public class AccountsTest {
	static void dump(Driver app) {
		Form f=(Form)app.screen();
		System.out.println("== "+f.getTitle()+" "+app.commands());
		for (int i=0;i<f.size();i++) { Item it=f.get(i);
			String v = it instanceof TextField ? ((TextField)it).getString() : it instanceof ChoiceGroup ? Driver.entries((ChoiceGroup)it)+" sel "+sel((ChoiceGroup)it) : it instanceof StringItem ? ((StringItem)it).getText() : ""+it;
			System.out.println(it.getLabel()+" = "+v);}
	}
	static String sel(ChoiceGroup g){ String s=""; for(int i=0;i<g.size();i++) if(g.isSelected(i)) s+=i; return s;}
	@Test
	public void explore() {
		Driver app = Driver.start();
		app.waitFor("Pico 2.3");
		app.highlight("Email").press("Select");
		app.waitFor("Email");
		app.choose("Accounts");
		app.waitFor("New Account");
		app.type("Email address: ", "joe@example.com");
		app.press("Save");
		app.waitFor("Email Configuration");
		app.press("No");
		app.waitFor("New Account");
		Driver.sleep(200);
		app.type("Email password: ", "pw");
		app.press("Advanced");
		app.waitFor("Advanced Settings");
		dump(app);
		app.press("POP/IMAP");
		app.waitFor("POP/IMAP Settings");
		app.pick("Incoming protocol: ", "IMAP(Secure)", true);
		dump(app);
		app.type("IMAP(Secure) Username", "joe").type("IMAP(Secure) Server", "imap.example.com").type("IMAP(Secure) Port", "993");
		app.type("Start IMAP folder: ", "INBOX/Work").pick("IMAP Folder view", "Subscribed", true);
		app.press("Ok");
		app.waitFor("Advanced Settings");
		app.press("SMTP");
		app.waitFor("SMTP Settings");
		dump(app);
		app.pick("Outgoing protocol: ", "SMTP(Secure)", true);
		app.type("SMTP(Secure) Server", "smtp.example.com").type("SMTP(Secure) Port", "465").type("SMTP username: ", "joe.s").type("SMTP password: ", "spw");
		dump(app);
		app.press("Ok");
		app.waitFor("Advanced Settings");
		app.type("Display name: ", "Joe").type("Signature: ", "-- Joe").pick("Send email as: ", "Plain text", true)
			.type("Send email character encoding: ", "ISO-8859-1").type("Messages per display: ", "25")
			.pick("Display message headers: ", "Date", false).type("Number of preview characters of message body: ", "50")
			.pick("Misc: ", "Bcc to self", true).pick("Misc: ", "Enable spam filter", true);
		app.press("Ok");
		app.waitFor("New Account");
		app.press("Save");
		Driver.sleep(300);
		System.out.println(Driver.describe(app.screen()));
		app = app.restart();
		app.waitFor("Pico 2.3");
		app.highlight("Email").press("Select");
		app.waitFor("Email");
		app.choose("Accounts");
		app.waitFor("Accounts");
		System.out.println(Driver.entries(app.list())+app.commands());
		app.press("Edit");
		app.waitFor("Edit Account");
		dump(app);
		app.press("Advanced");
		app.waitFor("Advanced Settings");
		dump(app);
		app.press("POP/IMAP");
		app.waitFor("POP/IMAP Settings");
		dump(app);
		app.press("Ok");
		app.waitFor("Advanced Settings");
		app.press("SMTP");
		app.waitFor("SMTP Settings");
		dump(app);
	}
}
