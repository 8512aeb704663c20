package com.weldatec.pico;

import javax.microedition.lcdui.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

final class NavigationState
{
    Vector history;
    List current;
    Command backCommand;
    boolean enabled;
    boolean dirty;

    /**
     * Starts enabled and not dirty, with an empty history and no current screen.
     */
    public NavigationState()
    {
        history = new Vector();
        current = null;
        backCommand = null;
        enabled = true;
        dirty = false;
    }
}
