package com.weldatec.pico;

import javax.microedition.lcdui.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

final class NavigationState
{
    Vector listItems;
    List current;
    Command openingCommand;
    boolean foldersOnly;
    boolean messageCommandsAdded;

    /**
     * Starts with foldersOnly set and no message commands added, with empty listItems and no current
     * screen.
     */
    public NavigationState()
    {
        listItems = new Vector();
        current = null;
        openingCommand = null;
        foldersOnly = true;
        messageCommandsAdded = false;
    }
}
