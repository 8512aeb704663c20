package com.weldatec.pico;

import javax.microedition.lcdui.List;

/**
 * Pairs a list screen with its link URLs and their external flags; the arrays are held, not copied.
 */
final class ChoiceState
{
    List linkList;
    String[] linkUrls;
    boolean[] externalLinks;

    public ChoiceState(List linkList, String[] linkUrls, boolean[] externalLinks)
    {
        this.linkList = linkList;
        this.linkUrls = linkUrls;
        this.externalLinks = externalLinks;
    }
}
