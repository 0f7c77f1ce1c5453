/*
 * Immutable, serializable record of one received spy datagram. It holds the message type, the
 * entity key, the sender address seen by the server, the address the sender reported and the
 * payload text. Instances cross RMI inside the collections the server returns.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import java.io.Serializable;
import java.util.Date;

public class TTSpyMessage implements Serializable, Comparable<TTSpyMessage>
{
    /**
     * Set when the object is constructed, which on the server is the moment the datagram was
     * parsed.
     */
    private final Date created = new Date();
    private final TTSpyMessageType messageType;
    
    private final TTSpyMessageKey messageKey;    
    private final String recAddress;
    private final String locAddress;
    private final String message;
    
    public TTSpyMessage(TTSpyMessageType messageType, TTSpyMessageKey messageKey, String recAddress, String locAddress, String message) 
    {
        super();
        this.messageType = messageType;
        this.messageKey = messageKey;
        this.recAddress = recAddress;
        this.locAddress = locAddress;
        this.message = message;
    }
    
    public TTSpyMessageKey getMessageKey()
    {
        return messageKey;
    }

    public TTSpyMessageType getMessageType()
    {
        return messageType;
    }

    public String getLocAddress() 
    {
        return locAddress;
    }

    public String getMessage() 
    {
        return message;
    }

    public String getRecAddress() 
    {
        return recAddress;
    }

    public Date getCreated() 
    {
        return created;
    }
    
    /**
     * Tab-separated, in field order, with a trailing tab after the message.
     */
    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(created).append('\t');
        sb.append(messageType).append('\t');
        sb.append(messageKey).append('\t');
        sb.append(recAddress).append('\t');
        sb.append(locAddress).append('\t');
        sb.append(message).append('\t');
        
        return sb.toString();
    }
    
    /**
     * Orders by key alone and ignores type and time. A TreeSet of messages therefore keeps one
     * entry per key, so messages sharing a key compare as equal.
     */
    public int compareTo(TTSpyMessage o)
    {
        return messageKey.compareTo(o.messageKey);
    }
}
