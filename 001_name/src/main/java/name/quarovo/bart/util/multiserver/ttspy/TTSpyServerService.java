/*
 * Collects status datagrams over UDP port 8483 and keeps the newest message per type and key in
 * memory. It serves snapshots of that store to RMI clients under the name "TTSpy". The constructor
 * opens the socket, startServerService launches the receiver thread and binds the RMI stub, and
 * stopServerService reverses both. The receiver thread and RMI calls share the messages map and
 * always lock on it. The volatile pleaseTerminate flag tells the receiver loop to stop.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.multiserver.ServerService;
import name.quarovo.bart.util.net.RMIFactory;

public class TTSpyServerService implements ServerService, TTSpyService
{
    /**
     * One inner map per enum value, filled in the constructor so get(type) never returns null for
     * a real type.
     */
    private final Map<TTSpyMessageType, Map<TTSpyMessageKey, TTSpyMessage>> messages = new EnumMap<TTSpyMessageType, Map<TTSpyMessageKey, TTSpyMessage>>(TTSpyMessageType.class); 
    private DatagramSocket datagramSocket;
    
    public final int TTSPY_PORT = 8483;
    private MessageReceiver messageReceiver;
    private volatile boolean pleaseTerminate;

    public TTSpyServerService() throws BartException
    {
        super();
        
        messageReceiver = new MessageReceiver();
        pleaseTerminate = false;
        
        for (TTSpyMessageType t : TTSpyMessageType.values()) {
            messages.put(t, new HashMap<TTSpyMessageKey, TTSpyMessage>());
        }
        
        try {
            datagramSocket = new DatagramSocket(TTSPY_PORT);
            // The one-second timeout lets receive() return regularly so the loop re-checks
            // pleaseTerminate.
            datagramSocket.setSoTimeout(1000);
        } 
        catch (SocketException se) {
            // Wraps the socket error, for example when the port is already bound, so construction
            // fails.
            throw new BartException(se);
        }
    }

    public void startServerService() 
    {
        // attempt to start message receiver...
        new Thread(messageReceiver).start();
        
        // attempt to bind to RMI...
        try {
            // Port 0 lets RMI choose the export port. Export or bind failures are caught silently,
            // leaving the receiver running without an RMI endpoint.
            TTSpyService stub = (TTSpyService)UnicastRemoteObject.exportObject(this, 0);            
            Registry localRegistry = RMIFactory.getLocalRegistry();
            
            // attempt to bind for RMI...
            localRegistry.bind("TTSpy", stub);
        } 
        catch (RemoteException rex) 
        {
        } 
        catch (AlreadyBoundException abe)
        {
        }
    }

    public void stopServerService() 
    {
        // The flag is set before closing so that, when the pending receive throws on the closed
        // socket, the loop exits instead of retrying.
        pleaseTerminate = true;
        datagramSocket.close();
        try {
            // force=true unexports even while remote calls are in progress.
            UnicastRemoteObject.unexportObject(this, true);
            RMIFactory.getLocalRegistry().unbind("TTSpy");
        } 
        catch (RemoteException rex) 
        {
        } 
        catch (NotBoundException nbe)
        {
        }
    }

    public void cyclicServerServiceCall() 
    {
    }
   
    /**
     * Copies under the lock into a TreeSet, giving callers a key-sorted snapshot unaffected by
     * later receives. A null type makes get return null and throws.
     */
    public Collection<TTSpyMessage> retrieveMessages(TTSpyMessageType type) throws RemoteException {
        Set<TTSpyMessage> s = null;
        
        synchronized (messages) {
            s = new TreeSet<TTSpyMessage>(messages.get(type).values());
        }
        
        return s;
    }
    
    // ------------------------------------------------------------------------- 
    // inner classes...
    private class MessageReceiver implements Runnable
    {
        public void run() 
        {
            // One buffer is reused for every packet; datagrams longer than 1500 bytes are
            // truncated.
            byte[] receiveData = new byte[1500];
            
            while (!pleaseTerminate) {
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    datagramSocket.receive(receivePacket);
                    // Decodes with the platform default charset.
                    String datagram = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
                    String[] datagramTokens = datagram.split("\t");
                    
                    // check incoming message...
                    if (datagramTokens.length != 5) {
                        continue;
                    }
                    System.out.println(receivePacket.getAddress().getHostAddress() + " << " + datagram);

                    // decode message...
                    TTSpyMessageType messageType = TTSpyMessageType.decode(datagramTokens[0]);
                    TTSpyMessageKey key = new TTSpyMessageKey(datagramTokens[1], datagramTokens[2]);
                    // recAddress comes from the packet source; locAddress is what the sender wrote
                    // in the datagram.
                    TTSpyMessage message = new TTSpyMessage(messageType, key, receivePacket.getAddress().getHostAddress(), datagramTokens[3], datagramTokens[4]);

                    // and place fresh message...
                    synchronized (messages) {
                        // Replaces any earlier message with the same key, so only the latest per
                        // key survives.
                        messages.get(messageType).put(key, message);
                    }
                }
                catch (SocketTimeoutException ste) {
                    // nothing received within the last second
                }
                catch (IOException ioe) {
                    // ignored, keep receiving
                }
                catch (Exception e) {
                }
            }
        }
    }
}
