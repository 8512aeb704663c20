package com.weldatec.pico;

/**
 * Implementation of an in-memory Bookmark class representing
 * a persistent RMS record
 */
final class Bookmark {
  protected boolean separateStore;
  protected int recordId;
  protected String name;
  protected String url;

  /**
   * Creates a new instance of Bookmark (display-name, url)
   */
  public Bookmark(Pico puny, int id, String title, String addy) {
    // recordId is the RMS record id, and -1 marks temporary instances built for sorting.
    recordId = id;
    name = title;
    url = addy;
  }

  // 3.5: the kind of page the bookmark opens (the stored kind byte, 0x05 for a web page)
  protected byte kind;

  /**
   * 3.5: a bookmark that also keeps its page kind.
   */
  public Bookmark(Pico puny, int id, String title, String addy, byte pageKind) {
    this(puny, id, title, addy);
    kind = pageKind;
  }
  
  public final String getDisplayName() {
    String name = this.name;
    // Falls back to the URL, then to an empty string, so the result is never null.
    if (name == null || name.length() == 0) name = this.url;
    if (name == null || name.length() == 0) name = "";
    return name;
  }
}
