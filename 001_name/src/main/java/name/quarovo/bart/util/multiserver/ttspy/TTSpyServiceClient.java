/*
 * Connects to a remote spy server's registry and holds the "TTSpy" stub. Its main method prints
 * all stored DevicePing messages.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Collection;

public class TTSpyServiceClient 
{
    /**
     * Read once at class load from the ttspy.host system property, falling back to the fixed
     * address.
     */
    public static final String TTSPY_SERVER_IP = System.getProperty("ttspy.host", "203.0.113.10");
    
    private TTSpyService remoteService;
    
    public TTSpyServiceClient() throws RemoteException, NotBoundException
    {
        this(TTSPY_SERVER_IP);
    }
    
    public TTSpyServiceClient(String ip) throws RemoteException, NotBoundException
    {
        super();
        
        // getRegistry only builds a reference. The lookup is the first network call, throwing
        // RemoteException when unreachable or NotBoundException when "TTSpy" is absent.
        Registry registry = LocateRegistry.getRegistry(ip);
        remoteService = (TTSpyService)registry.lookup("TTSpy");
    }
    
    public static void main(String...args) throws Exception
    {
        TTSpyServiceClient client = new TTSpyServiceClient(TTSPY_SERVER_IP);
        
        Collection<TTSpyMessage> retrieveMessages = client.remoteService.retrieveMessages(TTSpyMessageType.DevicePing);
        for (TTSpyMessage m : retrieveMessages) {
            System.out.println(m);
        }
    }

    public TTSpyService getRemoteService() 
    {
        return remoteService;
    }
}
