package com.weldatec.pico;

/**
 * A mail account, one record of store "Picoa": the inherited title (display name) and url (email
 * address), then the fields below in the order they are declared, except that fromAddress and
 * sentFolder come last (Pico loadAccounts/saveAccount). Several field names do not tell what the
 * field holds; the comment on each field does. The twelve suggested-server fields are not stored:
 * they hold what the worker suggested for a new account, and fill the server and port fields
 * when the user picks another protocol.
 */
class EmailAccount extends ParsedAddress
{
    // incoming protocol, index into the protocol choice: 0 POP, 1 POP(Secure), 2 IMAP,
    // 3 IMAP(Secure); -1 while none is chosen
    byte connectionType;

    // incoming (POP/IMAP) server and port
    String incomingHost;
    int incomingPort;

    // the account's email password, also the incoming password
    String password;

    // outgoing protocol: 0 SMTP, 1 SMTP(Secure); -1 while none is chosen
    byte outgoingType;

    // outgoing (SMTP) server, port, username and password
    String outgoingHost;
    int outgoingPort;
    String outgoingUser;
    String outgoingPassword;

    // the signature appended to sent mail
    String replyTo;

    // "Send email as": 0 HTML, 1 plain text
    byte incomingSecurity;

    // "Bcc to self": 0 or 1
    byte outgoingSecurity;

    // "Start IMAP folder" (IMAP only)
    String connectionParam;

    // "IMAP Folder view": 0 All, 1 Subscribed (IMAP only)
    byte connectionOption;

    // "Enable spam filter": 0 or 1
    byte downloadMode;

    // "Messages per display"
    int downloadLimit;

    // "Display message headers": bit 1 From, bit 2 Subject, bit 4 Date
    int lastMessageCount;

    // "Number of preview characters of message body"
    int maxMessageSize;

    // incoming (POP/IMAP) username; it defaults to the email address
    String fromAddress;

    // "Send email character encoding"
    String sentFolder;

    // suggested servers and ports, one pair per protocol choice (not stored)
    String popServer;
    int popPort;
    String popSecureServer;
    int popSecurePort;
    String imapServer;
    int imapPort;
    String imapSecureServer;
    int imapSecurePort;
    String smtpServer;
    int smtpPort;
    String smtpSecureServer;
    int smtpSecurePort;

    public EmailAccount()
    {
        // Every stored string starts as "" so saveAccount can write it with writeUTF.
        connectionType = -1;
        incomingHost = "";
        incomingPort = 0;
        password = "";
        outgoingType = -1;
        outgoingHost = "";
        outgoingPort = 0;
        outgoingUser = "";
        outgoingPassword = "";
        replyTo = "";
        incomingSecurity = 0;
        outgoingSecurity = 0;
        connectionParam = "";
        connectionOption = 0;
        downloadMode = 0;
        downloadLimit = 10;
        lastMessageCount = 7;
        maxMessageSize = 100;
        fromAddress = "";
        sentFolder = "UTF-8";
    }

    public EmailAccount(String email)
    {
        this();

        if(email != null)
        {
            url = email;
            fromAddress = email;
        }
    }

    /**
     * A new account with the server settings the worker suggested for its domain. The incoming
     * protocol is the first of IMAP(Secure), POP(Secure), IMAP, POP that has a server and a port,
     * the outgoing one the first of SMTP(Secure), SMTP; where none has, the protocol stays unset.
     */
    public EmailAccount(String email, String popServer, int popPort, String popSecureServer, int popSecurePort,
            String imapServer, int imapPort, String imapSecureServer, int imapSecurePort, String smtpServer,
            int smtpPort, String smtpSecureServer, int smtpSecurePort)
    {
        this(email);

        this.popServer = popServer;
        this.popPort = popPort;
        this.popSecureServer = popSecureServer;
        this.popSecurePort = popSecurePort;
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        this.imapSecureServer = imapSecureServer;
        this.imapSecurePort = imapSecurePort;
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
        this.smtpSecureServer = smtpSecureServer;
        this.smtpSecurePort = smtpSecurePort;

        if(isSet(imapSecureServer, imapSecurePort))
        {
            setIncoming((byte)3, imapSecureServer, imapSecurePort);
        }
        else if(isSet(popSecureServer, popSecurePort))
        {
            setIncoming((byte)1, popSecureServer, popSecurePort);
        }
        else if(isSet(imapServer, imapPort))
        {
            setIncoming((byte)2, imapServer, imapPort);
        }
        else if(isSet(popServer, popPort))
        {
            setIncoming((byte)0, popServer, popPort);
        }

        if(isSet(smtpSecureServer, smtpSecurePort))
        {
            outgoingType = 1;
            outgoingHost = smtpSecureServer;
            outgoingPort = smtpSecurePort;
        }
        else if(isSet(smtpServer, smtpPort))
        {
            outgoingType = 0;
            outgoingHost = smtpServer;
            outgoingPort = smtpPort;
        }
    }

    private void setIncoming(byte type, String host, int port)
    {
        connectionType = type;
        incomingHost = host;
        incomingPort = port;
    }

    private static boolean isSet(String host, int port)
    {
        return host != null && host.length() != 0 && port > 0;
    }
}
