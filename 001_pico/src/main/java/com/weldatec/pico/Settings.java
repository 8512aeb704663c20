package com.weldatec.pico;

/**
 * The user's settings, reached as the static Pico.settings. Pico.loadSettings reads the persisted
 * fields from record 1 of the "Picos" store and Pico.saveSettings writes them, in the order they
 * are declared here (the traffic counters of Pico sit between fontSize and saveMessages). A fresh
 * Settings holds the values used when no record is stored yet.
 */
class Settings {
    /** "Pico password" that locks the app at start; empty when none. */
    String password = "";
    /** "Connection port" choice: 0 is port 80, 1 is port 8080. */
    byte portIndex;
    /** "Maximum message size" of the Advanced settings; 0 when none is given. */
    int maxMessageSize;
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
    /** Bit 1: the List font probe has run. */
    int startFlags;
    /** Bit 1: setting a font on a List item fails on this device. */
    int deviceFlags;
    /** Number of valid entries in selectedAccounts. */
    int selectedAccountCount;
    /** Indices of the accounts chosen in the account selection list; null when none. */
    int[] selectedAccounts;
    /** Images "On". */
    boolean loadImages;
    /** "Confirm deletions". */
    boolean confirmDelete;
    /** "Enable touchscreen interface". */
    boolean touchscreen;
    /** "Max text msg length" of SMS; a length under 1 is taken as 140. */
    int smsLength = 140;
    /** "SMS character encoding". */
    String smsCharset = "";
    /** "Identify as firefox". */
    boolean identifyAsFirefox;
    /** "Cookies enabled". */
    boolean cookiesEnabled;
    /** "Enable 'top','bottom' controls". */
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
