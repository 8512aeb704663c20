package com.weldatec.pico;

import javax.microedition.lcdui.List;

/**
 * Pairs a list screen with choices and their selected flags; the arrays are held, not copied.
 */
final class ChoiceState
{
    List bookmarks;
    String[] choices;
    boolean[] selected;

    public ChoiceState(List bookmarks, String[] choices, boolean[] selected)
    {
        this.bookmarks = bookmarks;
        this.choices = choices;
        this.selected = selected;
    }
}
