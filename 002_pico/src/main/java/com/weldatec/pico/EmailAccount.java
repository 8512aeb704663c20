package com.weldatec.pico;

/**
 * A mail account, one record of store "Picoa": the inherited title (display name) and url (email
 * address), then the fields below in the order they are declared (2.3 Pico loadAccounts/saveAccount,
 * 3.5 loadItems/saveItem). The twelve suggested-server fields are not stored: they hold what the
 * worker suggested for a new account, and fill the server and port fields when the user picks
 * another protocol. Shared by both programs.
 */
class EmailAccount extends ParsedAddress
{
    // incoming protocol, index into the protocol choice: 0 POP, 1 POP(Secure), 2 IMAP,
    // 3 IMAP(Secure); -1 while none is chosen
    byte incomingProtocol;

    // incoming (POP/IMAP) server and port
    String incomingHost;
    int incomingPort;

    // the account's email password, also the incoming password
    String password;

    // outgoing protocol: 0 SMTP, 1 SMTP(Secure); -1 while none is chosen
    byte outgoingProtocol;

    // outgoing (SMTP) server, port, username and password
    String outgoingHost;
    int outgoingPort;
    String outgoingUser;
    String outgoingPassword;

    // the signature appended to sent mail
    String signature;

    // "Send email as": 0 HTML, 1 plain text
    byte sendFormat;

    // "Bcc to self": 0 or 1
    byte bccSelf;

    // "Start IMAP folder" (IMAP only)
    String imapStartFolder;

    // "IMAP Folder view": 0 All, 1 Subscribed (IMAP only)
    byte folderView;

    // "Enable spam filter": 0 or 1
    byte spamFilter;

    // "Messages per display"
    int messagesPerDisplay;

    // "Display message headers": bit 1 From, bit 2 Subject, bit 4 Date
    int headerFlags;

    // "Number of preview characters of message body"
    int previewLength;

    // incoming (POP/IMAP) username; it defaults to the email address
    String incomingUser;

    // "Send email character encoding"
    String sendEncoding;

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
        // Every stored string starts as "" so the record can be written with writeUTF.
        incomingProtocol = -1;
        incomingHost = "";
        incomingPort = 0;
        password = "";
        outgoingProtocol = -1;
        outgoingHost = "";
        outgoingPort = 0;
        outgoingUser = "";
        outgoingPassword = "";
        signature = "";
        sendFormat = 0;
        bccSelf = 0;
        imapStartFolder = "";
        folderView = 0;
        spamFilter = 0;
        messagesPerDisplay = 10;
        headerFlags = 7;
        previewLength = 100;
        incomingUser = "";
        sendEncoding = "UTF-8";
    }

    public EmailAccount(String email)
    {
        this();

        if(email != null)
        {
            url = email;
            incomingUser = email;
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
            outgoingProtocol = 1;
            outgoingHost = smtpSecureServer;
            outgoingPort = smtpSecurePort;
        }
        else if(isSet(smtpServer, smtpPort))
        {
            outgoingProtocol = 0;
            outgoingHost = smtpServer;
            outgoingPort = smtpPort;
        }
    }

    private void setIncoming(byte protocol, String host, int port)
    {
        incomingProtocol = protocol;
        incomingHost = host;
        incomingPort = port;
    }

    private static boolean isSet(String host, int port)
    {
        return host != null && host.length() != 0 && port > 0;
    }
}
