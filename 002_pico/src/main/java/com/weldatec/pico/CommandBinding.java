package com.weldatec.pico;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Links a command or item to its target; target holds a String, MenuEntry or ChoiceState depending
 * on the constructor, so readers must cast by kind.
 */
final class CommandBinding
{
    public byte kind;

    public byte state;

    public Command command;

    public Item item;

    public String label;

    public byte[] data;

    public Vector children;

    public Object target;

    /**
     * The String target is stored as given together with the label; data stays null.
     */
    public CommandBinding(Command command, Item item, byte kind, String target, String label, Vector children)
    {
        this.kind = kind;
        state = 0;
        this.command = command;
        this.item = item;
        this.label = label;
        data = null;
        this.children = children;
        this.target = target;
    }

    public CommandBinding(Command command, Item item, byte kind, MenuEntry target, Vector children)
    {
        this.kind = kind;
        state = 0;
        this.command = command;
        this.item = item;
        label = null;
        data = null;
        this.children = children;
        this.target = target;
    }

    /**
     * The String target and data are stored, and children is always null here.
     */
    public CommandBinding(Command command, Item item, byte kind, String target, byte[] data, Vector localChildren)
    {
        this.kind = kind;
        state = 0;
        this.command = command;
        this.item = item;
        label = null;
        this.data = data;
        children = null;
        this.target = target;
    }

    /**
     * Choice bindings always get kind 18 and start with state 0.
     */
    public CommandBinding(Command command, Item item, byte state, ChoiceState target, Vector children)
    {
        kind = 18;
        this.state = 0;
        this.command = command;
        this.item = item;
        label = null;
        data = null;
        this.children = children;
        this.target = target;
    }
}
