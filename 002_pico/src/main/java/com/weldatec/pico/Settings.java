package com.weldatec.pico;

/**
 * The user's settings of Pico 3.5, reached as the static Pico.settings. Pico.loadSettings reads
 * the persisted fields from record 1 of the "Picos" store and Pico.saveSettings writes them, in
 * the order they are declared here (a 0 byte sits before portIndex, a 0 int after it, a true
 * boolean after confirmDelete, and four traffic counters of Pico between fontSize and
 * saveMessages). The names are those of the 2.3 Settings where the meaning is the same. A fresh
 * Settings holds the values used when no record is stored yet.
 */
class Settings {
    /** "Password to lock application"; empty when none. */
    String password = "";
    /** "Connection port" choice: 0 is port 80, 1 is port 8080. */
    byte portIndex;
    /** Time of the last Statistics reset; 0 means never. */
    long resetTime;
    /** Data bytes since the last reset. */
    long resetBytes;
    /** Calendar.MONTH of the monthly counters. */
    int currentMonth;
    /** Data bytes this month. */
    long monthlyBytes;
    /** Value the server stores through page record 8; empty when none. */
    String serverParam = "";
    /** Bit 1: first start done (List font probe run, default feeds added). */
    int startFlags;
    /** Bit 1: setting a font on a List item fails on this device. */
    int deviceFlags;
    /** Number of valid entries in selectedAccounts. */
    int selectedAccountCount;
    /** Indices of the accounts chosen in the account selection list; null when none. */
    int[] selectedAccounts;
    /** Images "On". */
    boolean loadImages;
    /** "Confirm any deletion". */
    boolean confirmDelete;
    /** "Max text msg length" of SMS: one standard SMS at first (the Tell A Friend text needs 141); the form takes a length under 1 as 140. */
    int smsLength = 160;
    /** "SMS character encoding". */
    String smsCharset = "";
    /** "Identify as firefox". */
    boolean identifyAsFirefox;
    /** "Cookies enabled". */
    boolean cookiesEnabled;
    /** "Enable 'top','bottom' commands". */
    boolean topBottomControls;
    /** "Minimum number of links in a set"; an unreadable size is taken as 4. */
    int minLinksInSet = 4;
    /** "Save form data". */
    boolean saveFormData;
    /** "Show animated GIFs". */
    boolean animatedGifs;
    /** Font size: 0 small, 1 medium, 2 large. */
    int fontSize;
    /** "Enable 'Save msg' command". */
    boolean saveMessages;
    /** "Enable 'Save page' command". */
    boolean savePages;
    /** "Max number of web pages to keep in memory"; 0 means no limit. */
    int maxSavedPages;
    /** "Capture photos as" image rather than video. */
    boolean captureAsImage;
    /** "Image quality": 0 low, 1 medium, 2 high. */
    byte imageQuality;
    /** SMS delivery option "Get notified when message is read". */
    boolean notifyOnRead;
    /** SMS delivery option "Send anonymously". */
    boolean sendAnonymously;
    /** "Enable grouping consecutive links into a '(N) links' button". */
    boolean groupingLinks;
    /** "Enable typing shortcuts". */
    boolean shortcutsEnabled;
    /** Touchscreen "Require selection with 'Select' command": a List's own select is ignored. */
    boolean touchscreen;
    /** "Twitter username or email"; empty when none. */
    String twitterUser = "";
    /** The feed icons have been fetched once. */
    boolean iconsLoaded;
    /** "Headlines per listing"; a bad count is taken as 10. */
    int headlinesPerListing = 10;
    /** The start page is stored in the "Picol" store. */
    boolean picolStored;
    /** "View articles using": "Launch browser" rather than the internal viewer. */
    boolean launchBrowser;
    /** "Show article snippet". */
    boolean showArticleSnippet;
    /** "Show preview thumbnail". */
    boolean showPreviewThumbnail;
    /** "JavaScript enabled". */
    boolean javaScriptEnabled;
    /** "Enable 'Set font'": pages get the font size links. */
    boolean setFontEnabled;

    // Not stored.
    /** Content types of Manager.getSupportedContentTypes("http"), lowercased. */
    String[] supportedContentTypes;
    /** The device can show GIF images. */
    boolean gifSupported;
    /** The device can show JPEG images. */
    boolean jpegSupported;
    /** "Exact match" of the Find form. */
    boolean exactMatch;

    /**
     * Stores the settings in the "Picos" record (for the worker, which serves both programs).
     */
    void save() {
        Pico.saveSettings();
    }
}
