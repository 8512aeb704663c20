/*
 * Plain field holder with no methods or constructor of its own; every field starts at its Java
 * default until a caller sets it.
 */
package com.weldatec.pico;

final class PageInfo
{
    protected int accountNumber;
    protected String name;

    protected int messageNumber;
    protected int unreadCount;

    protected String parentFolder;

    protected String folderPath;

    protected boolean isUnread;

    protected ParsedAddress address;

    protected ParsedAddress[] addresses;

    protected String dateText;

    protected String previewText;
}
