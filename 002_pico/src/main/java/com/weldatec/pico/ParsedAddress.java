/*
 * Splits address text of the form "(title)url,extra" into three parts and rebuilds text from them:
 * format keeps that form, while describe joins the parts with commas for display. It also serves
 * as a RecordComparator for records whose fourth field is an int count. id is -1 unless the
 * four-argument constructor gives one, and useCount and timestamp start at 0.
 */
package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

class ParsedAddress implements RecordComparator
{
    protected int id = -1;
    protected String title;
    protected String url;
    protected String extra;
    protected int useCount;
    protected long timestamp;

    public ParsedAddress()
    {
        title = "";
        url = "";
        extra = "";
        useCount = 0;
        timestamp = 0l;
    }

    public ParsedAddress(int id, String title, String url, String extra)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.extra = extra;
        useCount = 0;
        timestamp = 0l;
    }

    public ParsedAddress(String address)
    {
        this();

        int position = -1;

        if(address != null && address.length() != 0)
        {
            address = address.trim();

            if(address != null && address.length() != 0)
            {
                // A leading '(' needs a matching ')': "(T)x@y" gives title "T" and url "x@y",
                // while with no ')' the title and url both stay empty.
                if(address.charAt(0) == '(')
                {
                    if(address.length() > 1 && ((position = address.indexOf(')', 1)) != -1))
                    {
                        title = address.substring(1, position);
                        url = address.substring(position + 1);
                    }
                }
                else
                {
                    url = address;
                }

                if(url != null && url.length() != 0)
                {
                    // A comma splits off extra, so "x@y,z" gives url "x@y" and extra "z".
                    if((position = url.indexOf(",")) != -1)
                    {
                        extra = url.substring(position + 1);
                        url = url.substring(0, position);
                    }
                    else if((position = url.indexOf("@")) == -1)
                    {
                        extra = url;
                        url = "";
                    }
                }
            }
        }
    }

    public final String format()
    {
        StringBuffer buffer = new StringBuffer();
        String result = null;

        if(title != null && title.length() != 0)
        {
            buffer.append(new StringBuffer("(").append(title).append(")").toString());
        }

        if(url != null && url.length() != 0)
        {
            buffer.append(url);
        }

        if(extra != null && extra.length() != 0)
        {
            // The comma is written only between url and extra, so title "T" with extra "z" formats
            // as "(T)z", which parses back into the same parts.
            if(url != null && url.length() != 0)
            {
                buffer.append(",");
            }

            buffer.append(extra);
        }

        if((result = buffer.toString()) == null || result.length() == 0)
        {
            result = "";
        }

        return result;
    }

    // Return a display string
    public final String describe()
    {
        StringBuffer buffer = new StringBuffer();
        String result = null;

        if(title != null && title.length() != 0)
        {
            buffer.append(title);
        }

        if(url != null && url.length() != 0)
        {
            // Parts are joined by ", "; for example, title "T", url "x@y" and extra "z" give "T,
            // x@y, z".
            if(buffer.length() > 0)
            {
                buffer.append(", ");
            }

            buffer.append(url);
        }

        if(extra != null && extra.length() != 0)
        {
            if(buffer.length() > 0)
            {
                buffer.append(", ");
            }

            buffer.append(extra);
        }

        if((result = buffer.toString()) == null || result.length() == 0)
        {
            result = "";
        }

        return result;
    }

    // sort by the stored integer after the three strings, highest first
    public int compare(byte[] o1, byte[] o2)
    {
        // A record that cannot be read as far as the int keeps count 0 and sorts after any
        // positive count.
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(o1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(o2));

        int useCount1 = 0;
        int useCount2 = 0;

        try
        {
            di1.readUTF();
            di1.readUTF();
            di1.readUTF();
            useCount1 = di1.readInt();
        }
        catch(Exception ignored)
        {
        }

        try
        {
            di2.readUTF();
            di2.readUTF();
            di2.readUTF();
            useCount2 = di2.readInt();
        }
        catch(Exception ignored)
        {
        }

        // Example: counts 5 and 2 give -1, so the record with 5 comes first.
        return (useCount1 > useCount2 ? -1 : (useCount1 < useCount2 ? 1 : 0));
    }
}
