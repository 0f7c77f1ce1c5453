/*
 * A server service whose start spawns a thread that waits two seconds, builds five pumps bound to
 * gas pump devices looked up on the driver bus, maps one RFID reader to pump 3, and then registers
 * for driver events. Reader events print the pump mapped to that reader, and gas pump events print
 * the device. Both maps are filled on that thread before the listener is added, so callbacks see
 * them complete.
 */
package name.quarovo.bart.hardware.pumpmaster;

import java.util.HashMap;
import java.util.Map;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDDevice;
import name.quarovo.bart.util.multiserver.ServerService;

public class PumpMaster implements ServerService, Runnable, BPDriverEventListener {


    private final Map<String, Pump> pumps = new HashMap<String, Pump>();
    private final Map<RFIDDevice,Pump> readerToPump = new HashMap<RFIDDevice, Pump>();



    public void startServerService() {
        new Thread(this).start();

    }

    public void stopServerService() {
    }

    public void cyclicServerServiceCall() {
    }

    /**
     * Returns the live map, not a copy, so callers see and can alter the service's pumps.
     */
    public Map<String, Pump> getPumps() {
        return pumps;
    }



    protected void configurePumpMaster() {
        // A device of another type under the id makes the cast throw ClassCastException; a null
        // lookup passes the cast and yields a Pump with no device.
        pumps.put("1",new Pump("1", (GasPump) BPDriverBusHolder.getInstance().getDevice("GPE:1")));
        pumps.put("2",new Pump("2", (GasPump) BPDriverBusHolder.getInstance().getDevice("GPE:2")));
        pumps.put("3",new Pump("3", (GasPump) BPDriverBusHolder.getInstance().getDevice("GPE:3")));
        pumps.put("4",new Pump("4", (GasPump) BPDriverBusHolder.getInstance().getDevice("GPE:4")));
        pumps.put("5",new Pump("5", (GasPump) BPDriverBusHolder.getInstance().getDevice("GPE:5")));
        readerToPump.put((RFIDDevice)BPDriverBusHolder.getInstance().getDevice("DR:4370"),pumps.get("3"));
    }

    public void run() {
        // Any exception, including an interrupt, is swallowed, and configuration then runs anyway.
        try {Thread.sleep(2000);} catch (Exception e) {};
        configurePumpMaster();
        BrokerEvent.getInstance().addListener(this);
    }


    public void bpdriverEventOccured(BPDriverEvent e) {
        if (e.getSourceDevice() instanceof RFIDDevice) {
            // Prints null for a reader that has no pump mapped.
            System.out.println("*************** " + readerToPump.get(e.getSourceDevice()));
        }
        if (e.getSourceDevice() instanceof GasPump) {
            System.out.println("!!!!!!!!!!!!!!! " + e.getSourceDevice().toString());
        }

    }
}
