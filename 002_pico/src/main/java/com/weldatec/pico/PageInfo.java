package com.weldatec.pico;

/**
 * Plain field holder with no constructor; every field starts at its Java default of null, 0 or
 * false.
 */
final class PageInfo
{
    protected int id;
    protected String name;

    protected int width;
    protected int height;

    protected String charset;

    protected String mimeType;

    protected boolean secure;

    protected ParsedAddress address;

    protected ParsedAddress[] addresses;

    protected String subject;

    protected String sender;
}
