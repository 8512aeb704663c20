package com.weldatec.pico;

import java.util.Vector;

final class Section
{
    protected int id;

    protected String name;
    protected boolean expanded;

    protected Vector children;

    public Section()
    {
        // Each new section takes the next value of the shared Pico.nextSectionId, which advances
        // it.
        id = Pico.nextSectionId++;
        name = null;
        expanded = false;
        children = new Vector();
    }
}
