package com.weldatec.pico;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/**
 * One menu row; each constructor fills only the fields its form uses and leaves the rest null or
 * 0.
 */
final class MenuEntry
{
    byte type;
    byte[] data;
    String text;
    Item item;
    int index;
    String label;
    String[] labels;
    String[] values;
    String hint;
    Command command;
    // 2.3: the select element's own List screen
    List list;

    public MenuEntry(byte type, byte[] data, String hint)
    {
        this.type = type;
        text = null;
        this.data = data;
        item = null;
        index = 0;
        labels = null;
        values = null;
        this.hint = hint;
        command = null;
    }

    public MenuEntry(byte type, String text, int index)
    {
        this.type = type;
        this.text = text;
        item = null;
        this.index = index;
        labels = null;
        values = null;
        data = null;
        hint = null;
        command = null;
    }

    /**
     * The ChoiceField is held in item; text stays null and index keeps its default 0.
     */
    public MenuEntry(byte type, ChoiceGroup item, String labels[], String values[])
    {
        this.type = type;
        data = null;
        text = null;
        this.item = item;
        this.labels = labels;
        this.values = values;
        hint = null;
        command = null;
    }

    /**
     * Only this form sets label; index keeps its default 0.
     */
    public MenuEntry(byte type, String text, String label)
    {
        this.type = type;
        data = null;
        this.text = text;
        item = null;
        this.label = label;
        labels = null;
        values = null;
        hint = null;
        command = null;
    }

    /**
     * 2.3: a select element shown as its own List screen, which gets the command and the listener.
     * labels are the parameter names and values their values, one per list row; item is set by the
     * caller to the form item that opens the list.
     */
    public MenuEntry(byte type, List list, String labels[], String values[], Command command,
            CommandListener listener)
    {
        this.type = type;
        data = null;
        text = null;
        item = null;
        this.list = list;
        this.labels = labels;
        this.values = values;
        hint = null;
        this.command = command;
        list.addCommand(command);
        list.setCommandListener(listener);
    }
}
