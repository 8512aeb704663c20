package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Item;

import org.junit.Before;
import org.junit.Test;

/** The typing shortcuts list (Settings > Advanced > Shortcuts) and their expansion in form text fields. */
public class ShortcutsTest {
	static Driver app;

	/** Each test starts without stored data, so with only the default shortcuts (made when "Picoy" is missing). */
	@Before
	public void startFresh() {
		app = Driver.fresh(app);
	}

	/** Sets the Settings choices and stores them with Ok; when asked, goes on to the Typing Shortcuts list. */
	static void settings(boolean confirmDeletions, boolean shortcuts, boolean openList) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.check("Confirm deletions", confirmDeletions).check("Enable typing shortcuts", shortcuts);
		app.press("Ok").waitFor("Pico 2.3");
		if (openList) {
			app.highlight("Settings").press("Select").waitFor("Settings");
			app.press("Advanced").waitFor("Advanced Settings");
			app.press("Shortcuts").waitFor("Typing Shortcuts");
		}
	}

	static void newShortcut(String shortcut, String phrase) {
		app.press("New shortcut").waitFor("New shortcut");
		app.type("Shortcut", shortcut).type("Phrase", phrase).pressTo("Save", "Typing Shortcuts");
	}

	static String entries() {
		return Driver.entries(app.list());
	}

	/** Defaults, a new shortcut, an edited phrase and a confirmed delete, all kept after a restart. */
	@Test
	public void manageShortcuts() {
		settings(true, false, true);
		assertEquals("[bts, lu, omw]", entries());
		newShortcut("brb", "Be right back");
		assertEquals("[brb, bts, lu, omw]", entries());
		app.highlight("brb").press("Edit").waitFor("Edit");
		assertEquals("Be right back", app.value("Phrase"));
		app.type("Phrase", "Back soon").pressTo("Save", "Typing Shortcuts");
		app.highlight("lu").press("Delete").waitFor("Confirm Action");
		assertEquals("Are you sure you want to delete the shortcut: 'lu'?", app.text());
		app.pressTo("No", "Typing Shortcuts");
		assertEquals("[brb, bts, lu, omw]", entries());
		app.highlight("lu").press("Delete").waitFor("Confirm Action");
		app.pressTo("Yes", "Typing Shortcuts");
		assertEquals("[brb, bts, omw]", entries());

		app = app.restart();
		app.waitFor("Pico 2.3");
		settings(true, false, true);
		assertEquals("[brb, bts, omw]", entries());
		app.highlight("brb").press("Edit").waitFor("Edit");
		assertEquals("Back soon", app.value("Phrase"));
	}

	/** An empty shortcut is not refused (the code has no check); Edit and Delete on it act on it, not on another. */
	@Test
	public void emptyShortcutIsEditedAndDeletedItself() {
		settings(false, false, true);
		newShortcut("", "nothing");
		assertEquals("[bts, lu, , omw]", entries());
		app.highlight("").press("Edit").waitFor("Edit");
		assertEquals("nothing", app.value("Phrase"));
		app.pressTo("Cancel", "Typing Shortcuts");
		app.highlight("").pressTo("Delete", "Typing Shortcuts");
		assertEquals("[bts, lu, omw]", entries());
	}

	/** With typing shortcuts on, a shortcut typed as a word in a form field expands, as does the item's "Expand shortcuts". */
	@Test
	public void expandWhileTyping() {
		settings(false, true, false);
		app.emptyContactsToNewContact();
		app.keyIn("Display name: ", "hi omw ");
		assertEquals("hi On my way ", app.value("Display name: "));
		app.type("Display name: ", "LU and bts").pressOn("Display name: ", "Expand shortcuts");
		assertEquals("Love you and Be there soon", app.value("Display name: "));
		app.pressTo("Cancel", "Pico 2.3");

		settings(false, false, false);
		app.emptyContactsToNewContact();
		app.keyIn("Display name: ", "hi omw ");
		assertEquals("hi omw ", app.value("Display name: "));
		assertEquals(0, ((Vector) Driver.field(app.item("Display name: "), Item.class, "commands")).size());
	}

	/** Only a whole shortcut expands (not the start of one), and an empty shortcut expands nothing. */
	@Test(timeout = 20000)
	public void onlyWholeShortcutsExpand() {
		settings(false, true, true);
		newShortcut("", "nothing");
		app.press("Back").waitFor("Advanced Settings");
		app.press("Cancel").waitFor("Settings");
		app.press("Cancel").waitFor("Pico 2.3");
		app.emptyContactsToNewContact();
		app.keyIn("Display name: ", "o ");
		assertEquals("o ", app.value("Display name: "));
		app.keyIn("Display name: ", "omwx ");
		assertEquals("omwx ", app.value("Display name: "));
		app.type("Display name: ", " a  b").pressOn("Display name: ", "Expand shortcuts");
		assertEquals(" a  b", app.value("Display name: "));
	}
}
