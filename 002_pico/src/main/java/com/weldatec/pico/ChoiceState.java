package com.weldatec.pico;

/**
 * Pairs a list screen with choices and their selected flags; the arrays are held, not copied.
 */
final class ChoiceState
{
    ListScreen bookmarks;
    String[] choices;
    boolean[] selected;

    public ChoiceState(ListScreen bookmarks, String[] choices, boolean[] selected)
    {
        this.bookmarks = bookmarks;
        this.choices = choices;
        this.selected = selected;
    }
}
