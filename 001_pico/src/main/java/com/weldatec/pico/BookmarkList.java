package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implementation of the bookmark feature in this Pico UI:
 * helper class to manage picking and storing favorites,
 * it provides a RecordComparator for sorting (folders first). 
 * It is capable of fetching bookmarks from the RMS and
 * displaying them in a menu-optimized user-interface.
 */
final class BookmarkList implements RecordComparator {
  
  /**
   * Creates a new instance of BookmarkList.
   */
  public BookmarkList(Pico puny, CommandListener commandListener,String id,String docTitle,boolean root,boolean editable) {
    pico = puny;
    canEdit = editable;
    isRoot = root;
    listener = commandListener;
    
    name = id;
    title = docTitle;
    // Without a separate title the name is shown instead, and loadEntries will not seed default
    // bookmarks.
    if (title == null) {
      title = name;
      hasSeparateTitle = false;
    } else {
      hasSeparateTitle = true;
    }
    
    entries = null;
    list = null;
    hasPlainEntries = false;
    hasFolders = false;
  }

  // names containing a dot and longer than a store name may be (32 characters) are hashed
  private static String encodeKey(String text) {
    // Names without a dot, and names that fit, are kept as they are, so two short paths never
    // share a store. Longer dotted names become the decimal String.hashCode of their characters,
    // which has no dot and so cannot equal a kept name.
    if (text.indexOf(".")==-1 || text.length() <= 32) return text;
    
    int hc = 0;
    for (int count = 0, length = text.length(); count < length; count++)
      hc = 31 * hc + ((int) text.charAt(count));

    return "" + hc;
  }
  
  // return a recordstore name built from the names of the open folders,
  // optionally followed by a child name
  private String buildStoreName(String below) {
    // Joins the non-empty names of all open lists with dots, e.g. "Bookmarks" and "News" give
    // "Bookmarks.News" before encoding.
    StringBuffer path = null;
    
    for (int count = 0, length = Pico.getEntries(pico).size(); count < length; count++)  {
      BookmarkList openList = (BookmarkList) Pico.getEntries(pico).elementAt(count);
      if (openList.name != null && openList.name.length() != 0) {
        if (path == null) path = new StringBuffer();
        else path = path.append(".");
        path = path.append(openList.name);
      }
    }
    
    // Null when no open list has a name.
    if (path == null) return null;
    else {
      if (below != null)
        path = path.append("." + below);
      return encodeKey(path.toString());
    }    
  }
  
  // moves every record of one store into another
  private void copyStore(String oldName, String newName) {
    // Copying a store onto itself is skipped.
    if (!oldName.equals(newName)) {
      RecordStore oldStore = null;
      RecordStore newStore = null;
      RecordEnumeration records = null;
      try {
        oldStore = RecordStore.openRecordStore(oldName,false);
        // The source must exist, while the target is created if missing; records are appended and
        // the source is deleted once all are copied.
        newStore = RecordStore.openRecordStore(newName,true);
        records = oldStore.enumerateRecords(null,
                                       this,false);
        while (records.hasNextElement()) {
          byte data[] = oldStore.getRecord(records.nextRecordId());
          newStore.addRecord(data,0,data.length);
        }
        // all copied: close and drop the source; the close in finally then fails quietly
        Pico.closeRecords(records,oldStore);
        RecordStore.deleteRecordStore(oldName);
      } catch (Exception x) {
      } finally {
        // Both stores are closed even after a failure, and the target has no enumeration to
        // release.
        Pico.closeRecords(records,oldStore);
        Pico.closeRecords(null,newStore);
      }
    } // same-same ok
  }
  
  // add or update entries
  public final void saveEntry(int recordNumber,String group,String displayName,String address,boolean isFolder,String oldName) {
    RecordStore db = null;
    ByteArrayOutputStream bos = null;
    DataOutputStream dos = null;

    try {
      // A null group writes at the current level; otherwise the record goes into the child store
      // named after the group.
      db = RecordStore.openRecordStore(buildStoreName(group),true); // autocreate
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      // Record layout is name, address, a true marker, then the folder flag. loadEntries and
      // compare read the same order, and null text is stored as empty.
      dos.writeUTF((displayName == null) ? "" : displayName);
      dos.writeUTF((address == null) ? "" : address);
      dos.writeBoolean(true);
      dos.writeBoolean(isFolder); // folder flag

      byte[] data = bos.toByteArray();
      // A negative recordNumber appends a record. Otherwise the record is overwritten and, for a folder,
      // the store of oldName is moved under the new displayName.
      if (recordNumber < 0) db.addRecord(data,0,data.length);
      else {
        db.setRecord(recordNumber,data,0,data.length);
        // simply transfer the whole database content to the new location
        if (isFolder) copyStore(buildStoreName(oldName),buildStoreName((displayName == null) ? "" : displayName));
      }
    } catch (Exception alwaysInvalid) {
      // ignore
    } finally {
      Pico.closeRecords(null,db);
    }
  }

  // deletion handles recursive rms part
  public final void deleteEntry(Bookmark bookmark) {
    RecordStore db = null;
    try {
      // The record is removed from the current level first, and a folder's child store is then
      // deleted too.
      db = RecordStore.openRecordStore(buildStoreName(null),false);
      db.deleteRecord(bookmark.recordId);
    } catch (Exception some) {
    } finally {
      Pico.closeRecords(null,db);
    }
    if (bookmark.separateStore) {
      try {
        RecordStore.deleteRecordStore(buildStoreName(bookmark.name));
      } catch (Exception suchAPain) {
      }
    }
  }
  
  // removes old default favorites from the current level
  public final void removeDefaultEntries() {
    // Loads without seeding or building a list.
    loadEntries(false,false);
    
    if (entries != null && entries.size() > 0) {
      // deleteEntry changes only the record store, so entries and the size taken here stay stable.
      for (int turn = 0, size = entries.size(); turn < size; turn++) {
        Bookmark fave = (Bookmark) entries.elementAt(turn);
        String entryUrl = fave.url;
        boolean isDefault = false;
        if (entryUrl != null && entryUrl.length() != 0) {
          // Only exact URL matches are removed.
          if ("http://www.bbc.co.uk".equals(entryUrl) ||
              "http://www.google.com/pda".equals(entryUrl) ||
              "http://www.google.com/ncr".equals(entryUrl) ||
              "http://m.facebook.com".equals(entryUrl) ||
              "http://mobile.twitter.com".equals(entryUrl) ||
              "http://www.amazon.com/access".equals(entryUrl) ||
              "http://m.ebay.com".equals(entryUrl) ||
              "http://m.getjar.com".equals(entryUrl) ||
              "http://www.mobilerated.com/wap/".equals(entryUrl)) isDefault = true;
        }
        if (isDefault) deleteEntry(fave);
      }
    }
  }

  public final void addDefaultEntries() {
    // add lots of interesting sites for the user to start with
    saveEntry(-1,null,"News",null,true,null);
    saveEntry(-1,"News","CNN","http://cnn.com",false,null);
    saveEntry(-1,"News","BBC","http://bbc.co.uk",false,null);
    saveEntry(-1,"News","The Guardian","http://m.guardian.co.uk",false,null);
    saveEntry(-1,"News","The Onion","http://www.theonion.com",false,null);
    saveEntry(-1,"News","The Daily Beast","http://www.thedailybeast.com",false,null);
    saveEntry(-1,"News","National Geographic","http://www.nationalgeographic.com",false,null);
    saveEntry(-1,"News","WikiLeaks","http://www.wikileaks.org",false,null);
    saveEntry(-1,"News","Aljazeera","http://english.aljazeera.net",false,null);
    saveEntry(-1,"News","Yahoo! News","http://news.yahoo.com",false,null);
    saveEntry(-1,"News","New York Times","http://www.nytimes.com",false,null);
    saveEntry(-1,"News","Reuters","http://www.reuters.com",false,null);
    saveEntry(-1,null,"Social",null,true,null);
    saveEntry(-1,"Social","MocoSpace","http://m.mocospace.com",false,null);
    saveEntry(-1,"Social","Facebook","http://m.facebook.com",false,null);
    saveEntry(-1,"Social","Twitter","http://mobile.twitter.com",false,null);
    saveEntry(-1,"Social","Bebo","http://m.bebo.com",false,null);
    saveEntry(-1,null,"Download apps & games",null,true,null);
    saveEntry(-1,"Download apps & games","MobileRated","http://www.mobilerated.com/wap",false,null);
    saveEntry(-1,"Download apps & games","GetJar","http://getjar.com",false,null);
    saveEntry(-1,"Download apps & games","Mobango","http://wap.mobango.com",false,null);
    saveEntry(-1,null,"Shopping",null,true,null);
    saveEntry(-1,"Shopping","Amazon","http://www.amazon.com/access",false,null);
    saveEntry(-1,"Shopping","eBay","http://m.ebay.com",false,null);
    saveEntry(-1,"Shopping","Taobao","http://www.taobao.com",false,null);
    saveEntry(-1,null,"Portal",null,true,null);
    saveEntry(-1,"Portal","163.com","http://www.163.com",false,null);
    saveEntry(-1,"Portal","AOL","http://www.aol.com",false,null);
    saveEntry(-1,"Portal","Yahoo!","http://m.yahoo.com",false,null);
    saveEntry(-1,"Portal","Sina","http://m.sina.com.cn",false,null);
    saveEntry(-1,"Portal","MSN","http://www.msn.com",false,null);
    saveEntry(-1,null,"Search",null,true,null);
    saveEntry(-1,"Search","Google","http://www.google.com/pda",false,null);
    saveEntry(-1,"Search","Yahoo!","http://mobile.yahoo.com/search",false,null);
    saveEntry(-1,"Search","Bing","http://m.bing.com",false,null);
    saveEntry(-1,"Search","DuckDuckGo","http://duckduckgo.com/lite",false,null);
    saveEntry(-1,"Search","Yandex","http://m.yandex.com",false,null);
    saveEntry(-1,"Search","Baidu","http://m.baidu.com",false,null);
  }
  
  public final void loadEntries(boolean seed,boolean browse) {
    RecordStore db = null;
    ByteArrayInputStream bis = null;
    DataInputStream dis = null;
    RecordEnumeration records = null;

    hasPlainEntries = false;
    hasFolders = false;
    
    // entries is rebuilt on every call, but the List only when browsing.
    entries = new Vector();
    if (browse) {
      list = new List(title,List.IMPLICIT); 
    }
    
    try {
      db = RecordStore.openRecordStore(buildStoreName(null),false);
      // Records come back in compare order, with folders first.
      records = db.enumerateRecords(null,
                                    this,false);

      while (records.hasNextElement()) {
        int idx = records.nextRecordId();
        byte[] data = db.getRecord(idx);
        bis = new ByteArrayInputStream(data);
        dis = new DataInputStream(bis);
        Bookmark entry = new Bookmark(pico,idx,dis.readUTF(),dis.readUTF());
        // The third field is always written as true and is skipped here.
        dis.readBoolean();
        boolean isFolder = false;
        try {
          isFolder = dis.readBoolean();
        } catch (Exception olderRecord) {
          // older records have no folder flag
        }
        // A missing fourth field reads as a plain entry.
        entry.separateStore = isFolder;
        // These flags decide which commands the list offers.
        hasPlainEntries = hasPlainEntries | !isFolder;
        hasFolders = hasFolders | isFolder;
        entries.addElement(entry);
        if (browse) list.append(entry.getDisplayName(),(isFolder) ? Pico.getFolderIcon(pico) : null);
      }
    } catch (RecordStoreNotFoundException noStoreYet) {
      // seed the default bookmarks when the store does not exist yet
      if (hasSeparateTitle && seed) {
        // The reload passes seed as false, so a store that still cannot be opened is not seeded
        // again.
        addDefaultEntries();
        loadEntries(false,browse);
      }
    } catch (Exception other) {
    } finally {
      Pico.closeRecords(records,db);
    }

    if (browse) {
      list.setCommandListener(listener);
      list.addCommand(Pico.backCommand);
      // The root list offers choose, rename and open folder, while other levels add and edit
      // entries.
      if (isRoot) {
      
        list.addCommand(Pico.saveToFolderCommand);
        if (canEdit) list.addCommand(Pico.cancelCommand);
        if (hasFolders) list.addCommand(Pico.openCommand);
        
      } else {
        list.addCommand(Pico.newBookmarkCommand);
        list.addCommand(Pico.newFolderCommand);

        // commands that need at least one entry
        if (list.size() > 0) {
          list.addCommand(Pico.editCommand);
          list.addCommand(Pico.deleteCommand);
          if (hasFolders) list.addCommand(Pico.openCommand);
          if (hasPlainEntries) {
            list.addCommand(Pico.gotoCommand);
            list.addCommand(Pico.smsBookmarkCommand);
          }  
        }
      }
      
      Pico.display.setCurrent(list);
    }
  }
  
  // sorts folders first, then by name
  public final int compare(byte[] first, byte[] second) {
    // Fields that fail to read stay null or false, so such a record sorts as a plain entry.
    DataInputStream a = new DataInputStream(new ByteArrayInputStream(first));
    DataInputStream b = new DataInputStream(new ByteArrayInputStream(second));
    String aName = null;
    String bName = null;
    String aAddress = null;
    String bAddress = null;
    int diff;
    boolean isFolderA = false;
    boolean isFolderB = false;
    
    try {
      aName = a.readUTF();
      aAddress = a.readUTF();
      a.readBoolean();
      isFolderA = a.readBoolean();
    } catch (Exception rubbish) {
    }
    try {
      bName = b.readUTF();
      bAddress = b.readUTF();
      b.readBoolean();
      isFolderB = b.readBoolean();
    } catch (Exception rubbish) {
    }
    
    // Folders precede plain entries.
    if (isFolderA != isFolderB) {
      if (isFolderA) diff = -1;
      else diff = 1;
    } else {
      Bookmark aBookmark, bBookmark;
      // folders compare by name, entries by shown title
      if (isFolderA) {
        // Folder names compare case-insensitively.
        diff = aName.toLowerCase().compareTo(bName.toLowerCase());
      } else {
        // Plain entries compare by display name, so one without a name sorts by its URL.
        aBookmark = new Bookmark(pico,-1,aName,aAddress);
        bBookmark = new Bookmark(pico,-1,bName,bAddress);
        diff = aBookmark.getDisplayName().toLowerCase().
	   compareTo(bBookmark.getDisplayName().toLowerCase());
      }
      // Normalised to -1, 0 and 1, matching RecordComparator.PRECEDES, EQUIVALENT and FOLLOWS.
      if (diff > 0) {
        diff = 1;
      } else if (diff < 0) {
        diff = -1;
      } else {
        diff = 0;
      }
    }
    
    try {
      a.close();
    } catch (IOException meh) {
      // don't need to clean up the record store
    }
    try {
      b.close();
    } catch (IOException meh) {
      // don't need to clean up the record store
    }
    
    return diff;
  }
  
  private Pico pico;
  private String name;
  private String title;
  Vector entries ;
  List list ;
  private boolean hasSeparateTitle;
  private boolean hasPlainEntries;
  private boolean hasFolders;
  private CommandListener listener;
  boolean canEdit;
  boolean isRoot;
}
