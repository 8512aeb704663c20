/*
 * Holds one icon record and decodes its bytes into an Image on construction; if decoding throws,
 * data and icon are both cleared, so a null icon means the bytes were absent or could not be
 * decoded.
 */
package com.weldatec.pico;

import javax.microedition.lcdui.Image;

final class IconEntry
{
    String name;
    String url;
    byte[] data;
    Image icon;
    boolean enabled;
    int recordNumber;

    public IconEntry(String name, String url, byte[] data, boolean enabled, int recordNumber)
    {
        this.name = name;
        this.url = url;
        this.data = data;

        if(this.data != null)
        {
            try
            {
                icon = Image.createImage(this.data, 0, this.data.length);
            }
            catch(Exception e)
            {
                this.data = null;
            	icon = null;
            }
        }

        this.enabled = enabled;
        this.recordNumber = recordNumber;
    }
}
