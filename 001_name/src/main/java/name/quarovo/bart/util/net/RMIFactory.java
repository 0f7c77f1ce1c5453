/*
 * Supplies one process-wide reference to the local RMI registry, creating a registry inside this
 * JVM when none is running.
 */
package name.quarovo.bart.util.net;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public final class RMIFactory 
{
    private static Registry registry = null;
    private static final int REGISTRY_PORT = 1099;
    
    /**
     * Synchronized and cached so concurrent first callers cannot both create a registry.
     * getRegistry() does not connect, so list() is the probe. A ConnectException means nothing
     * listens, so a registry is created on port 1099. The cached reference is returned afterwards
     * without re-checking.
     */
    synchronized static public Registry getLocalRegistry() throws RemoteException
    {
        if (registry == null) {
            registry = LocateRegistry.getRegistry();
            
            try {
                String[] list = registry.list();
                System.out.print("Local RMI bound names are: ");
                for (String name : list) {
                    System.out.print(name + ", ");
                }
                System.out.println();
            }
            catch (ConnectException ce)
            {
                System.out.print("No RMI registry - creating one: ");
                registry = LocateRegistry.createRegistry(REGISTRY_PORT);
                System.out.println(registry);
            }
        }
        
        return registry;
    }

    public static void main(String...args) throws Exception
    {
        System.out.println("getLocalRegistry(): " + getLocalRegistry());
    }
}
