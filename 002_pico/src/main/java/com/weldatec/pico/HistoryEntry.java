/*
 * Holds a history item (date, title, url, record id and type byte) and also serves as a
 * RecordComparator that orders records by the long at their start.
 */
package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordComparator;

final class HistoryEntry implements RecordComparator
{
    Date date;
    String title;
    String url;

    // -1 when not known
    int recordNumber;

    byte type;

    /**
     * Fields keep Java defaults, so recordNumber is 0 here, not the -1 used for unknown.
     */
    public HistoryEntry()
    {
        // empty
    }

    /**
     * Built from a url alone: date and title stay null and recordNumber is -1.
     */
    public HistoryEntry(String url, byte type)
    {
        this.date = null;
        this.title = null;
        this.url = url;
        this.recordNumber = -1;
        this.type = type;
    }

    public HistoryEntry(Date date, String title, String url, int recordNumber, byte type)
    {
        this.date = date;
        this.title = title;
        this.url = url;
        this.recordNumber = recordNumber;
        this.type = type;
    }

    // newest first
    public final int compare(byte[] buffer1, byte[] buffer2)
    {
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(buffer1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(buffer2));
        long time1 = 0;
        long time2 = 0;
        int result = 0;

        try
        {
            time1 = di1.readLong();
            time2 = di2.readLong();
        }
        catch(IOException ignored)
        {
            // A record too short to hold a leading long makes compare return 1 at once, placing
            // the first record after the second.
            return 1;
        }

        // Example: times 2000 and 1000 give -1, so the later time comes first; equal times give 0.
        result = (time1 > time2 ? -1 : (time1 < time2 ? 1 : 0));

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
