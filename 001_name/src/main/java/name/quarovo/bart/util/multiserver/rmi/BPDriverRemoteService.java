/*
 * Remote RMI contract, registered under RMI_NAME, through which callers invoke openRelay for a
 * given sn.
 */
package name.quarovo.bart.util.multiserver.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface BPDriverRemoteService extends Remote 
{
    final public static String RMI_NAME = "BPDriverRMI";
    
    void openRelay(String sn) throws RemoteException;
}
