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
    int maxLength;
    String label;
    String[] parameterNames;
    String[] values;
    String targetUrl;
    Command command;
    // 2.3: the select element's own List screen
    List list;

    public MenuEntry(byte type, byte[] data, String targetUrl)
    {
        this.type = type;
        text = null;
        this.data = data;
        item = null;
        maxLength = 0;
        parameterNames = null;
        values = null;
        this.targetUrl = targetUrl;
        command = null;
    }

    public MenuEntry(byte type, String text, int maxLength)
    {
        this.type = type;
        this.text = text;
        item = null;
        this.maxLength = maxLength;
        parameterNames = null;
        values = null;
        data = null;
        targetUrl = null;
        command = null;
    }

    /**
     * The ChoiceGroup is held in item; text stays null and maxLength keeps its default 0.
     */
    public MenuEntry(byte type, ChoiceGroup item, String parameterNames[], String values[])
    {
        this.type = type;
        data = null;
        text = null;
        this.item = item;
        this.parameterNames = parameterNames;
        this.values = values;
        targetUrl = null;
        command = null;
    }

    /**
     * Only this form sets label; maxLength keeps its default 0.
     */
    public MenuEntry(byte type, String text, String label)
    {
        this.type = type;
        data = null;
        this.text = text;
        item = null;
        this.label = label;
        parameterNames = null;
        values = null;
        targetUrl = null;
        command = null;
    }

    /**
     * 2.3: a select element shown as its own List screen, which gets the command and the listener.
     * parameterNames and values hold a name and its value per list row; item is set by the
     * caller to the form item that opens the list.
     */
    public MenuEntry(byte type, List list, String parameterNames[], String values[], Command command,
            CommandListener listener)
    {
        this.type = type;
        data = null;
        text = null;
        item = null;
        this.list = list;
        this.parameterNames = parameterNames;
        this.values = values;
        targetUrl = null;
        this.command = command;
        list.addCommand(command);
        list.setCommandListener(listener);
    }
}
