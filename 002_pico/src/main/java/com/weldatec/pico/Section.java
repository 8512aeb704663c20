package com.weldatec.pico;

import java.util.Vector;

final class Section
{
    protected int id;

    protected String actionUrl;
    protected boolean post;

    protected Vector children;

    public Section()
    {
        // Each new section takes the next value of the shared Pico.nextSectionId, which advances
        // it.
        id = Pico.nextSectionId++;
        actionUrl = null;
        post = false;
        children = new Vector();
    }
}
