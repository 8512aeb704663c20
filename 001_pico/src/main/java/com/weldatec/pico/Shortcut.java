package com.weldatec.pico;

/**
 * A typing shortcut, one record of store "Picoy" (the abbreviation, then the expansion text, as
 * UTF strings): typing the abbreviation as a whole word puts the expansion in its place.
 */
final class Shortcut
{
    // RMS record id in "Picoy"
    int recordId;

    // the abbreviation, e.g. "omw"
    String shortcut;

    // the text it expands to, e.g. "On my way"
    String expansion;
}
