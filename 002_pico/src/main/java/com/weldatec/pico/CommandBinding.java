/*
 * Ties a Command to the Item it belongs to and to what it acts on. target holds a String,
 * MenuEntry or ChoiceState according to the constructor used, and every constructor sets
 * imageOperations to 0 and clears the fields it does not take.
 */
package com.weldatec.pico;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

final class CommandBinding
{
    public byte kind;

    public byte imageOperations;

    public Command command;

    public Item item;

    /**
     * Set only by the first constructor; the others leave it null.
     */
    public String label;

    /**
     * Raw bytes set only by the constructor that takes a byte array, and null otherwise.
     */
    public byte[] data;

    public Vector anchorNames;

    /**
     * Typed as Object, so a reader has to cast it back to the type its constructor received.
     */
    public Object target;

    public CommandBinding(Command command, Item item, byte kind, String target, String label, Vector anchorNames)
    {
        this.kind = kind;
        imageOperations = 0;
        this.command = command;
        this.item = item;
        this.label = label;
        data = null;
        this.anchorNames = anchorNames;
        this.target = target;
    }

    public CommandBinding(Command command, Item item, byte kind, MenuEntry target, Vector anchorNames)
    {
        this.kind = kind;
        imageOperations = 0;
        this.command = command;
        this.item = item;
        label = null;
        data = null;
        this.anchorNames = anchorNames;
        this.target = target;
    }

    /**
     * The String target and data are stored, and anchorNames is always null here.
     */
    public CommandBinding(Command command, Item item, byte kind, String target, byte[] data, Vector localChildren)
    {
        this.kind = kind;
        imageOperations = 0;
        this.command = command;
        this.item = item;
        label = null;
        this.data = data;
        anchorNames = null;
        this.target = target;
    }

    /**
     * Choice bindings always get kind 18 and start with imageOperations 0.
     */
    public CommandBinding(Command command, Item item, byte state, ChoiceState target, Vector anchorNames)
    {
        kind = 18;
        this.imageOperations = 0;
        this.command = command;
        this.item = item;
        label = null;
        data = null;
        this.anchorNames = anchorNames;
        this.target = target;
    }
}
