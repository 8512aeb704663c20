package com.weldatec.pico;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * The typing shortcuts list (Settings > Shortcuts) and their expansion while typing in a form's text
 * field (here the Twitter name field).
 */
public class ShortcutsTest {
	static Driver app;

	/** Each test starts without stored data, so with only the default shortcuts (made when "Picoy" is missing). */
	@Before
	public void startFresh() {
		app = Driver.fresh35(app);
	}

	/** Sets the General choices, stores them with Save and ends on the Settings list. */
	static void general(boolean confirmDeletions, boolean shortcuts) {
		app.highlight("Settings").press("Select").waitFor("Settings");
		app.highlight("General").press("Select").waitFor("General Settings");
		app.tick("Confirm any deletion", confirmDeletions).tick("Enable typing shortcuts", shortcuts);
		app.pressTo("Save", "Settings");
	}

	static void openList() {
		app.highlight("Shortcuts").press("Select").waitFor("Typing Shortcuts");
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
		general(true, false);
		openList();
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

		app.press("Back").waitFor("Settings");
		app.pressTo("Back", "Pico 3.5");
		app.press("Exit");
		app = app.restart();
		app.startupFailed().waitFor("Pico 3.5");
		app.highlight("Settings").press("Select").waitFor("Settings");
		openList();
		assertEquals("[brb, bts, omw]", entries());
		app.highlight("brb").press("Edit").waitFor("Edit");
		assertEquals("Back soon", app.value("Phrase"));
	}

	/** Of two shortcuts with the same name, Edit and Delete act on the one chosen, not on the first. */
	@Test
	public void sameNameShortcutsAreEditedAndDeletedThemselves() {
		general(false, false);
		openList();
		newShortcut("omw", "On the way home");
		assertEquals("[bts, lu, omw, omw]", entries());
		String first = phraseAt(2);
		String second = phraseAt(3);
		assertEquals(new HashSet<String>(Arrays.asList("On my way", "On the way home")),
				new HashSet<String>(Arrays.asList(first, second)));
		app.select(3, true);
		app.pressTo("Delete", "Typing Shortcuts");
		assertEquals("[bts, lu, omw]", entries());
		assertEquals(first, phraseAt(2));
	}

	/** The phrase of the list entry at this index, through Edit (then Cancel). */
	static String phraseAt(int index) {
		app.select(index, true);
		app.press("Edit").waitFor("Edit");
		String phrase = app.value("Phrase");
		app.pressTo("Cancel", "Typing Shortcuts");
		return phrase;
	}

	/**
	 * With typing shortcuts on, a whole shortcut typed as a word expands when a separator follows it (not the
	 * start of one, nor a longer word); with them off, nothing expands.
	 */
	@Test
	public void expandWhileTyping() {
		general(false, true);
		app.highlight("Twitter").press("Select").waitFor("Twitter");
		String field = "Twitter username or email: ";
		app.keyIn(field, "omw");
		assertEquals("omw", app.value(field));
		app.keyIn(field, "omw ");
		assertEquals("On my way ", app.value(field));
		app.keyIn(field, "see you bts.");
		assertEquals("see you Be there soon.", app.value(field));
		app.keyIn(field, "o ");
		assertEquals("o ", app.value(field));
		app.keyIn(field, "omwx ");
		assertEquals("omwx ", app.value(field));
		app.pressTo("Cancel", "Settings");

		app.highlight("General").press("Select").waitFor("General Settings");
		app.tick("Enable typing shortcuts", false).pressTo("Save", "Settings");
		app.highlight("Twitter").press("Select").waitFor("Twitter");
		app.keyIn(field, "hi omw ");
		assertEquals("hi omw ", app.value(field));
	}
}
