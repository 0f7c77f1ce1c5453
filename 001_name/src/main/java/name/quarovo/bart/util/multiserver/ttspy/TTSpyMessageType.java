/*
 * Kinds of spy message; the server keeps one store per kind.
 */
package name.quarovo.bart.util.multiserver.ttspy;

public enum TTSpyMessageType 
{
    DevicePing, SoftwareRunning;
    
    /**
     * Only "DEVPING", in any case, decodes; everything else throws.
     */
    public static TTSpyMessageType decode(String type)
    {
        if (type.equalsIgnoreCase("DEVPING")) {
            return DevicePing;
        }
        
        throw new IllegalArgumentException();
    }
    
}
