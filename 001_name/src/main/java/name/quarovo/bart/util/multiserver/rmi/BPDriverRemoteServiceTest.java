/*
 * Command-line check that looks up the BPDriverRemoteService stub by RMI_NAME and calls openRelay
 * once. Lookup throws NotBoundException when nothing is bound under that name.
 */
package name.quarovo.bart.util.multiserver.rmi;

import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class BPDriverRemoteServiceTest 
{
    public static void main(String...args) throws RemoteException, AccessException, NotBoundException
    {
        // With no arguments this targets the registry on the local host at the default port.
        Registry registry = LocateRegistry.getRegistry();
        BPDriverRemoteService stub = (BPDriverRemoteService)registry.lookup(BPDriverRemoteService.RMI_NAME);
        stub.openRelay("Tibbo:999999");
    }
}
