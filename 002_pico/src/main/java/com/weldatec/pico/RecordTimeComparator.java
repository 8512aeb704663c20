/*
 * Orders records laid out as three UTF strings, an int and a long by that long, largest first; a
 * record that fails to read keeps 0 and so follows any record with a positive time. Example: 200
 * against 100 gives -1.
 */
package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

final class RecordTimeComparator implements RecordComparator
{
    public final int compare(byte[] o1, byte[] o2)
    {
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(o1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(o2));

        long time1 = 0l;
        long time2 = 0l;

        try
        {
            di1.readUTF();
            di1.readUTF();
            di1.readUTF();
            di1.readInt();
            time1 = di1.readLong();
        }
        catch(Exception ignored)
        {
        }

        try
        {
            di2.readUTF();
            di2.readUTF();
            di2.readUTF();
            di2.readInt();
            time2 = di2.readLong();
        }
        catch(Exception ignored)
        {
        }

        // newest first
        return (time1 > time2 ? -1 : (time1 < time2 ? 1 : 0));
    }
}
