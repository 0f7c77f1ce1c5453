/*
 * Remote contract exported as "TTSpy" that returns one type's stored messages, sorted by key.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

public interface TTSpyService extends Remote
{
    public Collection<TTSpyMessage> retrieveMessages(TTSpyMessageType type) throws RemoteException;
}
