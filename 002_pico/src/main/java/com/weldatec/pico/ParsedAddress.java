package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * An address made of an optional title, a url and extra text; as a comparator it orders records of
 * three UTF strings followed by an int.
 */
class ParsedAddress implements RecordComparator
{
    protected int id = -1;
    protected String title;
    protected String url;
    protected String extra;
    protected int kind;
    protected long timestamp;

    public ParsedAddress()
    {
        title = "";
        url = "";
        extra = "";
        kind = 0;
        timestamp = 0l;
    }

    public ParsedAddress(int id, String title, String url, String extra)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.extra = extra;
        kind = 0;
        timestamp = 0l;
    }

    public ParsedAddress(String address)
    {
        this();

        int x = -1;

        if(address != null && address.length() != 0)
        {
            address = address.trim();

            if(address != null && address.length() != 0)
            {
                if(address.charAt(0) == '(')
                {
                    // A "(" with no closing ")" leaves title and url empty, and the rest of the
                    // text is dropped.
                    if(address.length() > 1 && ((x = address.indexOf(')', 1)) != -1))
                    {
                        title = address.substring(1, x);
                        url = address.substring(x + 1);
                    }
                }
                else
                {
                    url = address;
                }

                if(url != null && url.length() != 0)
                {
                    if((x = url.indexOf(",")) != -1)
                    {
                        extra = url.substring(x + 1);
                        url = url.substring(0, x);
                    }
                    else if((x = url.indexOf("@")) == -1)
                    {
                        extra = url;
                        url = "";
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the parsed form "(title)url,extra", adding the comma only when both url and extra
     * are present, so the constructor can read it back.
     */
    public final String format()
    {
        StringBuffer b = new StringBuffer();
        String a = null;

        if(title != null && title.length() != 0)
        {
            b.append(new StringBuffer("(").append(title).append(")").toString());
        }

        if(url != null && url.length() != 0)
        {
            b.append(url);
        }

        if(extra != null && extra.length() != 0)
        {
            if(url != null && url.length() != 0)
            {
                b.append(",");
            }

            b.append(extra);
        }

        if((a = b.toString()) == null || a.length() == 0)
        {
            a = "";
        }

        return a;
    }

    // Return a display string
    public final String describe()
    {
        StringBuffer b = new StringBuffer();
        String a = null;

        if(title != null && title.length() != 0)
        {
            b.append(title);
        }

        if(url != null && url.length() != 0)
        {
            if(b.length() > 0)
            {
                b.append(", ");
            }

            b.append(url);
        }

        if(extra != null && extra.length() != 0)
        {
            if(b.length() > 0)
            {
                b.append(", ");
            }

            b.append(extra);
        }

        if((a = b.toString()) == null || a.length() == 0)
        {
            a = "";
        }

        return a;
    }

    // sort by the stored integer after the three strings, highest first
    public int compare(byte[] o1, byte[] o2)
    {
        DataInputStream di1 = new DataInputStream(new ByteArrayInputStream(o1));
        DataInputStream di2 = new DataInputStream(new ByteArrayInputStream(o2));

        int s1 = 0;
        int s2 = 0;

        // A record that ends early keeps 0, so it sorts after any positive value.
        try
        {
            di1.readUTF();
            di1.readUTF();
            di1.readUTF();
            s1 = di1.readInt();
        }
        catch(Exception ignored)
        {
        }

        try
        {
            di2.readUTF();
            di2.readUTF();
            di2.readUTF();
            s2 = di2.readInt();
        }
        catch(Exception ignored)
        {
        }

        return (s1 > s2 ? -1 : (s1 < s2 ? 1 : 0));
    }
}
