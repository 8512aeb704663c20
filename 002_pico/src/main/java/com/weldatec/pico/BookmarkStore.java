/*
 * Keeps one level of a nested bookmark tree in MIDP record stores. A level's store is named by
 * joining with dots the non-empty level names of the views in Pico.getBookmarkViews(owner), so the
 * name depends on that shared vector at call time. A section record also owns a child store one
 * segment deeper. load reads the store in compare order into entries and, with refresh, builds and
 * shows a List whose commands follow the mode and what was read. saveEntry and deleteEntry each
 * open, change and close one store per call.
 */
package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves as its own RecordComparator: load and copyStore both enumerate with this, so listings and
 * copies follow the sections-first order of compare.
 */
final class BookmarkStore implements RecordComparator
{
    /**
     * Passed on to Pico.getBookmarkViews, to Pico.getFolderIcon and to every Bookmark this class
     * builds, including the temporary ones in compare.
     */
    private final Pico owner;

    /**
     * Set as the command listener of each List that load builds with refresh on.
     */
    private CommandListener listener;

    /**
     * Picks the command set in load: true gives the folder-picker commands, false gives the new,
     * edit, delete, open, goto and share commands.
     */
    boolean pickingDestination;
    /**
     * Read only in the picking branch of load, where it adds the cancel command.
     */
    boolean cancellable;

    /**
     * This level's segment of the dotted store path; a null or empty name adds nothing to the
     * path.
     */
    private String levelName;
    /**
     * Title of each List built by load, falling back to levelName.
     */
    private String listTitle;
    private boolean hasListTitle;

    /**
     * One Bookmark per record in compare order; after a refreshing load, index i here is row i of
     * list. Null until the first load, and replaced by a new Vector on each load.
     */
    Vector entries;
    /**
     * Replaced on each refreshing load and left as it was when refresh is false, as in
     * removeDefaults.
     */
    List list;

    /**
     * Reset at the start of each load and raised by the records it reads; they gate the open, goto
     * and share commands.
     */
    private boolean hasSections, hasBookmarks;

    /**
     * Only stores its arguments; no record store is touched until load, saveEntry or deleteEntry
     * runs.
     */
    public BookmarkStore(
        Pico owner,
        CommandListener listener,
        String levelName,
        String listTitle,
        boolean pickingDestination,
        boolean cancellable)
    {
        this.owner = owner;

        this.cancellable = cancellable;
        this.pickingDestination = pickingDestination;
        this.listener = listener;

        this.levelName = levelName;
        this.listTitle = listTitle;

        // Without a list title the level name is reused for it, and hasListTitle stays false, which
        // stops load from seeding default bookmarks.
        if(this.listTitle == null)
        {
            this.listTitle = this.levelName;
            this.hasListTitle = false;
        }
        else
        {
            this.hasListTitle = true;
        }

        // Reading entries or list before the first load gives null.
        entries = null;
        list = null;
        hasBookmarks = hasSections = false;
    }

    // dotted paths longer than a record store name may be (32 characters) are reduced to a hash
    private static String storeKey(String source)
    {
        // A name without any dot is returned whatever its length; only a dotted name over 32
        // characters is hashed. Example: "Bookmarks.News" (14 characters) comes back unchanged.
        if(source.indexOf(".") == -1 || source.length() <= 32)
        {
            return source;
        }

        // A path that fits is its own key, so two short paths never share a store; a longer one
        // becomes the decimal String.hashCode of its characters, which has no dot and so cannot
        // equal a path.
        int hash = 0;
        int index = 0;
        int length = source.length();

        for(index = 0; index < length; index++)
        {
            // The loop follows the String.hashCode formula, so "ab" gives 31 * 97 + 98 = 3105; int
            // overflow wraps silently, so a long path can give a negative key with a leading minus
            // sign.
            hash = 31 * hash + source.charAt(index);
        }

        return hash + "";
    }

    /**
     * Joins the non-empty titles of every BookmarkStore in Pico.getBookmarkViews(owner) with dots, in
     * vector order, then appends nextName.
     */
    private String storeName(String nextName)
    {
        String path = null;

        int i = 0;
        // The count is taken once before the loop, while the vector itself is read again on each
        // pass.
        int count = Pico.getBookmarkViews(owner).size();

        BookmarkStore level = null;

        for(i = 0; i < count; i++)
        {
            level = (BookmarkStore) Pico.getBookmarkViews(owner).elementAt(i);

            // Levels with no name are skipped, so they add neither a segment nor a dot.
            if(level.levelName == null || level.levelName.length() == 0)
            {
                continue;
            }

            // The first named level starts the path, and each later one is joined with a dot.
            if(path == null)
            {
                path = new StringBuffer().append(level.levelName).toString();
            }
            else
            {
                path = new StringBuffer(path).append(".").append(level.levelName).toString();
            }
        }

        // With no named level there is no path, and null is returned even when nextName is given.
        if(path == null)
        {
            return null;
        }

        // nextName is appended after a dot even when it is empty, so "" yields a key ending in a
        // dot. Example: named levels "Bookmarks" and "News" with nextName "CNN" give
        // "Bookmarks.News.CNN", 18 characters, which storeKey keeps as is.
        if(nextName != null)
        {
            nextName = new StringBuffer(".").append(nextName).toString();
            path = new StringBuffer(path).append(nextName).toString();
        }

        return storeKey(path);
    }

    /**
     * Appends every record of oldName to newName, then deletes the old store; any failure is
     * swallowed, and records already copied stay, as does the old store.
     */
    private void copyStore(String oldName, String newName)
    {
        // no need to copy, same name
        if(oldName.equals(newName))
        {
            return;
        }

        RecordStore oldStore = null;
        RecordStore newStore = null;
        RecordEnumeration en = null;
        byte[] buf = null;

        try
        {
            // The old store is opened first and without create, so when it is missing the
            // RecordStoreNotFoundException arrives before the new store exists and nothing
            // changes.
            oldStore = RecordStore.openRecordStore(oldName, false);
            newStore = RecordStore.openRecordStore(newName, true);

            // Enumerated in compare order, so the copies are appended sections first and sorted by
            // name.
            en = oldStore.enumerateRecords(null, this, false);

            while(en.hasNextElement())
            {
                buf = oldStore.getRecord(en.nextRecordId());
                // addRecord hands out new record ids in the target store, so ids held for the old
                // records do not carry over.
                newStore.addRecord(buf, 0, buf.length);
            }

            // All records are copied: the old store is closed and deleted, and the close in
            // finally then fails quietly.
            Pico.closeQuietly(en, oldStore);
            // MIDP refuses to delete a record store that is still open, which is why the close
            // above has to come first.
            RecordStore.deleteRecordStore(oldName);
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            Pico.closeQuietly(en, oldStore);
            Pico.closeQuietly(null, newStore);
        }
    }

    /**
     * Writes one record into the store for section, where a null section means the top level;
     * recordNumber below zero appends, otherwise record recordNumber is overwritten.
     */
    public final void saveEntry(
        int recordNumber,
        String section,
        String name,
        String address,
        boolean isSection,
        String oldName,
        byte kind)
    {
        RecordStore sectionStore = null;
        DataOutputStream outputStream = null;
        ByteArrayOutputStream bos = null;
        byte[] buffer = null;

        try
        {
            // storeName(null) is this level's own store, and a named section maps to its child
            // store one segment deeper; either is created when absent.
            sectionStore = RecordStore.openRecordStore(storeName(section), true);
            bos = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(bos);

            // Nulls are written as empty strings because writeUTF cannot take null.
            outputStream.writeUTF(name == null ? "" : name);
            outputStream.writeUTF(address == null ? "" : address);
            // The enabled flag is always written as true; load and compare only read past it.
            outputStream.writeBoolean(true);
            outputStream.writeBoolean(isSection);
            outputStream.writeByte(kind);

            buffer = bos.toByteArray();

            // For an overwrite, recordNumber must be an existing record id in this store, or
            // setRecord throws and the write is dropped in the catch.
            if(recordNumber < 0)
            {
                sectionStore.addRecord(buffer, 0, buffer.length);
            }
            else
            {
                sectionStore.setRecord(recordNumber, buffer, 0, buffer.length);
                // After a section is overwritten, the records kept under its old name's key are
                // moved to the new name's key; copyStore returns early when the keys match.
                if(isSection)
                {
                    // Example: renaming section "News" to "World" at level "Bookmarks" moves the
                    // records of "Bookmarks.News" into "Bookmarks.World" and deletes the old
                    // store.
                    copyStore(storeName(oldName), storeName(name == null ? "" : name));
                }
            }
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            Pico.closeQuietly(null, sectionStore);
        }
    }

    /**
     * Removes the record with the bookmark's recordId from this level's store; a failure there
     * does not stop the child-store step below.
     */
    public final void deleteEntry(Bookmark bookmark)
    {
        RecordStore levelStore = null;

        try
        {
            // Opened without create, so deleting from a level that has no store fails quietly in
            // the catch.
            levelStore = RecordStore.openRecordStore(storeName(null), false);
            levelStore.deleteRecord(bookmark.recordId);
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            Pico.closeQuietly(null, levelStore);
        }

        // separateStore is set by load from the section flag, so only sections have a child store
        // to remove.
        if(bookmark.separateStore)
        {
            try
            {
                // The child store is found by the section's current name; for example, section
                // "News" under "Bookmarks" removes store "Bookmarks.News".
                RecordStore.deleteRecordStore(storeName(bookmark.name));
            }
            catch(Exception ignored)
            {
            }
        }
    }

    /**
     * Loads with defaults and refresh off, so a missing store is not seeded, then deletes each
     * entry whose URL equals one of the fixed addresses below.
     */
    public final void removeDefaults()
    {
        Bookmark storedBookmark = null;
        String address = null;
        boolean isDefault = false;

        load(false, false);

        if(entries != null && entries.size() > 0)
        {
            int i = 0;
            int count = 0;

            // deleteEntry does not touch entries, so the count taken at the start and the indexes
            // stay valid while records are deleted.
            for(i = 0, isDefault = false, count = entries.size(); i < count; i++)
            {
                isDefault = false;
                storedBookmark = (Bookmark) entries.elementAt(i);
                address = storedBookmark.url;

                // Sections are stored with an empty address and are skipped here.
                if(address != null && address.length() != 0)
                {
                    // check if this is one of our default records
                    if("http://www.bbc.co.uk".equals(address) ||
                        "http://www.google.com/pda".equals(address) ||
                        "http://www.google.com/ncr".equals(address) ||
                        "http://m.facebook.com".equals(address) ||
                        "http://mobile.twitter.com".equals(address) ||
                        "http://www.amazon.com/access".equals(address) ||
                        "http://m.ebay.com".equals(address) ||
                        "http://m.getjar.com".equals(address) ||
                        "http://www.mobilerated.com/wap/".equals(address))
                    {
                        isDefault = true;
                    }
                }

                if(isDefault)
                {
                    // Each deletion opens and closes this level's store again.
                    deleteEntry(storedBookmark);
                }
            }
        }
    }

    /**
     * Writes seven sections into this level's store, each followed by its bookmarks in that
     * section's child store; sections carry kind 0 and bookmarks kind 0x05. The writing order does
     * not set the display order, because load sorts by compare.
     */
    public final void addDefaults()
    {
        saveEntry(-1, null , "News",                   null,                             true,  null, (byte) 0);
        saveEntry(-1, "News", "CNN",                   "http://cnn.com",                 false, null, (byte) 0x05);
        saveEntry(-1, "News", "BBC",                   "http://bbc.co.uk",               false, null, (byte) 0x05);
        saveEntry(-1, "News", "The Guardian",          "http://www.guardian.co.uk",      false, null, (byte) 0x05);
        saveEntry(-1, "News", "The Onion",             "http://www.theonion.com",        false, null, (byte) 0x05);
        saveEntry(-1, "News", "The Daily Beast",       "http://www.thedailybeast.com",   false, null, (byte) 0x05);
        saveEntry(-1, "News", "WikiLeaks",             "http://www.wikileaks.org",       false, null, (byte) 0x05);
        saveEntry(-1, "News", "Aljazeera",             "http://english.aljazeera.net",   false, null, (byte) 0x05);
        saveEntry(-1, "News", "Yahoo! News",           "http://news.yahoo.com",          false, null, (byte) 0x05);
        saveEntry(-1, "News", "New York Times",        "http://www.nytimes.com",         false, null, (byte) 0x05);
        saveEntry(-1, "News", "Reuters",               "http://www.reuters.com",         false, null, (byte) 0x05);

        saveEntry(-1, null,    "Social",               null,                             true,  null, (byte) 0);
        saveEntry(-1, "Social", "MocoSpace",           "http://www.mocospace.com",       false, null, (byte) 0x05);
        saveEntry(-1, "Social", "Facebook",            "http://m.facebook.com",          false, null, (byte) 0x05);
        saveEntry(-1, "Social", "Twitter",             "http://www.twitter.com",         false, null, (byte) 0x05);
        saveEntry(-1, "Social", "Bebo",                "http://www.bebo.com",            false, null, (byte) 0x05);

        saveEntry(-1, null,                   "Download apps & games", null,             true,  null, (byte) 0);
        saveEntry(-1, "Download apps & games", "MobileRated",          "http://www.mobilerated.com/wap",false, null, (byte) 0x05);
        saveEntry(-1, "Download apps & games", "Handster",             "http://java.handster.com",       false, null, (byte) 0x05);

        saveEntry(-1, null,     "Shopping",            null,                             true,  null, (byte) 0);
        saveEntry(-1, "Shopping", "Amazon",            "http://www.amazon.com",          false, null, (byte) 0x05);
        saveEntry(-1, "Shopping", "eBay",              "http://www.ebay.com",            false, null, (byte) 0x05);
        saveEntry(-1, "Shopping", "Taobao",            "http://www.taobao.com",          false, null, (byte) 0x05);

        saveEntry(-1, null,     "Portal",              null,                             true,  null, (byte) 0);
        saveEntry(-1, "Portal", "163.com",             "http://www.163.com",             false, null, (byte) 0x05);
        saveEntry(-1, "Portal", "AOL",                 "http://www.aol.com",             false, null, (byte) 0x05);
        saveEntry(-1, "Portal", "Yahoo!",              "http://www.yahoo.com",           false, null, (byte) 0x05);
        saveEntry(-1, "Portal", "Sina",                "http://www.sina.com.cn",         false, null, (byte) 0x05);
        saveEntry(-1, "Portal", "MSN",                 "http://www.msn.com",             false, null, (byte) 0x05);

        saveEntry(-1, null,     "Search",              null,                             true,  null, (byte) 0);
        saveEntry(-1, "Search", "Google",              "http://www.google.com/pda",      false, null, (byte) 0x05);
        saveEntry(-1, "Search", "Yahoo!",              "http://www.yahoo.com/search",    false, null, (byte) 0x05);
        saveEntry(-1, "Search", "Bing",                "http://www.bing.com",            false, null, (byte) 0x05);
        saveEntry(-1, "Search", "Yandex",              "http://www.yandex.com",          false, null, (byte) 0x05);
        saveEntry(-1, "Search", "Baidu",               "http://www.baidu.com",           false, null, (byte) 0x05);

        saveEntry(-1, null,     "Tech",                null,                             true,  null, (byte) 0);
        saveEntry(-1, "Tech",   "Engadget",            "http://www.engadget.com/",       false, null, (byte) 0x05);
        saveEntry(-1, "Tech",   "Gizmodo",             "http://www.gizmodo.com/",        false, null, (byte) 0x05);
        saveEntry(-1, "Tech",   "Wired",               "http://www.wired.com/",          false, null, (byte) 0x05);
        saveEntry(-1, "Tech",   "GigaOM",              "http://www.gigaom.com/",         false, null, (byte) 0x05);
        saveEntry(-1, "Tech",   "TechCrunch",          "http://www.techcrunch.com/",     false, null, (byte) 0x05);
    }

    /**
     * Rebuilds entries from this level's store; refresh also builds and shows a new List
     * with commands chosen by pickingDestination, cancellable and what was read.
     */
    public final void load(boolean defaults, boolean refresh)
    {
        RecordStore store = null;
        RecordEnumeration en = null;

        // Flags and entries are reset first so nothing from an earlier load survives, even when
        // the store cannot be opened.
        hasSections = hasBookmarks = false;
        entries = new Vector();

        if(refresh)
        {
            list = new List(listTitle, List.IMPLICIT);
        }

        try
        {
            Bookmark storedBookmark = null;
            DataInputStream ds = null;

            // Opened without create, so a missing store raises RecordStoreNotFoundException, which
            // is handled below.
            store = RecordStore.openRecordStore(storeName(null), false);
            en = store.enumerateRecords(null, this, false);

            while(en.hasNextElement())
            {
                int id = en.nextRecordId();
                boolean isSection = false;
                // These defaults apply when a record ends right after the enabled flag: not a
                // section, kind 0x05.
                byte kind = (byte) 0x05;

                ds = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                storedBookmark = new Bookmark(owner, id, ds.readUTF(), ds.readUTF(), (byte) 0);

                // enabled flag, not used here
                ds.readBoolean();

                // Reading the last two fields separately lets shorter records load; an exception
                // here keeps the defaults above instead of ending the whole load.
                try
                {
                    isSection = ds.readBoolean();
                    kind = ds.readByte();
                }
                catch(Exception ignored)
                {
                }

                storedBookmark.separateStore = isSection;
                storedBookmark.kind = kind;

                // hasBookmarks is set by any plain bookmark and hasSections by any section; they
                // decide which commands are added below.
                hasBookmarks |= (!isSection);
                hasSections |= isSection;

                entries.addElement(storedBookmark);

                if(refresh)
                {
                    // Sections get the folder icon and bookmarks none; rows are appended in
                    // entries order, so a row index is also an entries index.
                    list.append(storedBookmark.getDisplayName(), (isSection ? Pico.getFolderIcon(owner) : null));
                }
            }
        }
        catch(RecordStoreNotFoundException ignored)
        {
            // Seeding happens only when a list title was given and defaults is true;
            // removeDefaults passes false, so it never recreates a store it finds missing.
            if(hasListTitle && defaults)
            {
                addDefaults();
                // The inner call passes defaults false, so a store that is still missing cannot be
                // seeded a second time.
                load(false, refresh);
            }
        }
        catch(Exception ignored)
        {
        }
        finally
        {
            Pico.closeQuietly(en, store);
        }

        // This block runs even after a failed read and works with whatever records were read
        // before it.
        if(refresh)
        {
            list.setCommandListener(listener);
            list.addCommand(Pico.backCommand);

            if(pickingDestination)
            {
                // In picking mode save-to-folder is added whatever the level holds.
                list.addCommand(Pico.saveToFolderCommand);

                // allow delete
                if(cancellable)
                {
                    list.addCommand(Pico.cancelCommand);
                }

                // enable next button if we have sections
                if(hasSections)
                {
                    list.addCommand(Pico.openCommand);
                }
            }
            else
            {
                list.addCommand(Pico.newBookmarkCommand);
                list.addCommand(Pico.newFolderCommand);

                // enable refresh and delete all if we have at least one bookmark
                if(list.size() > 0)
                {
                    list.addCommand(Pico.editCommand);
                    list.addCommand(Pico.deleteCommand);

                    // have section, enable next button
                    if(hasSections)
                    {
                        list.addCommand(Pico.openCommand);
                    }

                    // have un-nested bookmark
                    if(hasBookmarks)
                    {
                        list.addCommand(Pico.gotoCommand);
                        list.addCommand(Pico.shareCommand);
                    }
                }
            }

            // The new list replaces the current screen; with refresh false nothing is shown.
            Pico.display.setCurrent(list);
        }
    }

    /**
     * Sections sort before bookmarks; within a group sections order by stored name and bookmarks
     * by Bookmark.getDisplayName(), both ignoring case.
     */
    public final int compare(byte[] o1, byte[] o2)
    {
        // Both records are parsed in the layout saveEntry writes: name, address, enabled flag,
        // section flag.
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(o1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(o2));

        String name1 = null;
        String name2 = null;
        String url1 = null;
        String url2 = null;
        boolean section1 = false;
        boolean section2 = false;

        try
        {
            name1 = di1.readUTF();
            url1 = di1.readUTF();
            // enabled
            di1.readBoolean();
            section1 = di1.readBoolean();
        }
        catch(Exception ignored)
        {
        }

        try
        {
            name2 = di2.readUTF();
            url2 = di2.readUTF();
            // enabled
            di2.readBoolean();
            section2 = di2.readBoolean();
        }
        catch(Exception ignored)
        {
        }

        int result = 0;

        // sort sections first
        if(section1 != section2)
        {
            if(section1)
            {
                result = -1;
            }
            else
            {
                result = 1;
            }
        }
        else
        {
            // secondary sort on case-insensitive display name
            if(section1)
            {
                // Sections compare by stored name in lower case; for example, "Tech" against
                // "news" gives 't' - 'n' = 6, which is positive, so "news" sorts first.
                result = name1.toLowerCase().compareTo(name2.toLowerCase());
            }
            else
            {
                // Bookmarks are wrapped in temporary Bookmark objects with id -1 only so they can
                // be compared by getDisplayName.
                Bookmark b1 = new Bookmark(owner, -1, name1, url1, (byte) 0);
                Bookmark b2 = new Bookmark(owner, -1, name2, url2, (byte) 0);
                result =
                    b1.getDisplayName().toLowerCase().compareTo(b2.getDisplayName().toLowerCase());
            }

            // The difference is clamped to 1 or -1 to match RecordComparator.FOLLOWS and PRECEDES,
            // and 0 already equals EQUIVALENT.
            if(result > 0)
            {
                result = 1;
            }
            else if(result < 0)
            {
                result = -1;
            }
        }

        // clean-up
        try
        {
            di1.close();
        }
        catch(IOException ignored)
        {
        }

        try
        {
            di2.close();
        }
        catch(IOException ignored)
        {
        }

        return result;
    }
}
