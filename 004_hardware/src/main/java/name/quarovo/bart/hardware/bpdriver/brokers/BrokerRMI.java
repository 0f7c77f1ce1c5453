/*
 * Exposes the driver bus to remote callers over Java RMI. run exports this object and binds its
 * stub under the name BPDriverRMI in the local registry. openRelay looks up a device by name on
 * the bus and opens its relay if the device supports that. dispatchEvents ignores events. The
 * bound and exported flags record how far run got, so terminate undoes only the steps that
 * succeeded.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBroker;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.multiserver.rmi.BPDriverRemoteService;
import name.quarovo.bart.util.net.RMIFactory;

public class BrokerRMI implements BPDriverRemoteService, BPDriverBroker {

	private boolean bound = false;
	private boolean exported = false;
	
	private static final Logger LOG = BartLogger.getLogger(BrokerRMI.class);

	public BrokerRMI() {
		BPDriverBusHolder.getInstance().addBroker(this);
	}

	public void dispatchEvents(List<BPDriverEvent> events) {
	}

	public void terminate() {
		// Each undo step has its own try block, so a failed unbind still lets the object be
		// unexported.
		try {
			if (bound) {
				Registry registry = LocateRegistry.getRegistry();
				registry.unbind("BPDriverRMI");
			}
		} catch (Exception e) {
			System.err.println("Server exception: " + e.toString());
		}
		try {
			// Passing true unexports the object even if remote calls are still in progress.
			if (exported)
				UnicastRemoteObject.unexportObject(this, true);
		} catch (Exception e) {
			System.err.println("Server exception: " + e.toString());
		}
		System.out.println("BrokerRMI Server shutdown");
	}

	public void run() {
		try {
			BPDriverRemoteService stub =
					(BPDriverRemoteService) UnicastRemoteObject.exportObject(this, 0);

			exported = true;
			
			Registry registry = RMIFactory.getLocalRegistry();

			registry.bind("BPDriverRMI", stub);
			bound = true;
			
			System.out.println("BrokerRMI Server ready");
		} catch (Exception e) {
			System.err.println("Server exception: " + e.toString());
			LOG.log(Level.WARNING, "Error creating and binding registry", e);
		}
	}
	
	public void openRelay(String deviceName) throws RemoteException {
		BPDriverDevice device = BPDriverBusHolder.getInstance().getDevice(deviceName);
		if (device == null) {
			LOG.warning("device == null");
			return;
		}
		
		// A device that cannot open a relay is ignored without a log entry, while an unknown name
		// is logged.
		if (device instanceof RelayOpenAbility) {
			RelayOpenAbility roa = (RelayOpenAbility) device;
			roa.openRelay();
		}
		
	}
}
