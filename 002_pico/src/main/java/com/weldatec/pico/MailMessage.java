/*
 * Decodes one stored mail record with DataInputStream, reading in a fixed order the account
 * address, the to, cc and bcc lists, subject, body, attachment names, and an optional trailing
 * attachment name with its bytes. The constructor throws IOException when the record ends before a
 * required field.
 */
package com.weldatec.pico;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class MailMessage
{
    protected int id;

    protected String accountAddress;

    // Address lists
    protected ParsedAddress[] toRecipients;
    protected ParsedAddress[] ccRecipients;
    protected ParsedAddress[] bccRecipients;

    // Message content
    protected String subject;
    protected String body;

    protected Vector attachments;

    protected byte[] attachmentData;
    protected String attachmentName;

    // Subject shown in lists
    protected String displaySubject;

    // Read a list of email addresses
    private static ParsedAddress[] readAddresses(DataInputStream ds) throws IOException
    {
        ParsedAddress[] results = null;
        // Each list starts with an int count; a count of zero or less yields null rather than an
        // empty array, so callers see null when there are no recipients.
        int count = ds.readInt();

        if(count > 0)
        {
            results = new ParsedAddress[count];

            int i;

            for(i = 0; i < count; i++)
            {
                results[i] = new ParsedAddress(ds.readUTF());
            }
        }

        return results;
    }

    // Parse a stored message
    public MailMessage(int id, byte[] data) throws IOException
    {
        DataInputStream ds = null;
        int i = 0;
        int count = 0;

        this.id = id;

        ds = new DataInputStream(new ByteArrayInputStream(data));

        accountAddress = ds.readUTF();

        toRecipients = readAddresses(ds);
        ccRecipients = readAddresses(ds);
        bccRecipients = readAddresses(ds);

        subject = ds.readUTF();
        body = ds.readUTF();

        attachments = new Vector();
        // The attachment-name count is read once as the loop starts, and each name is one UTF
        // string.
        for(i = 0, count = ds.readInt(); i < count; i++)
        {
            attachments.addElement(ds.readUTF());
        }

        // Optional trailing attachment name and data
        attachmentData = null;
        attachmentName = null;

        // A record that ends after the names simply has no attachment, and a failure part-way
        // through clears both fields, so a half-read attachment never leaves a name behind.
        try
        {
            attachmentName = ds.readUTF();
            if((count = ds.readInt()) > 0)
            {
                attachmentData = new byte[count];
                ds.read(attachmentData, 0, count);
            }
        }
        catch(Exception e)
        {
        	attachmentData = null;
        	attachmentName = null;
        }

        displaySubject = subject;

        if(displaySubject == null || displaySubject.length() == 0)
        {
            displaySubject = "(No Subject)";
        }
    }
}
