/*
 * Runs a Unicard399AccessControler on COM1 for one minute and answers each detected card. main
 * registers a listener with the BrokerEvent singleton after the controller is built, sleeps 60
 * seconds while events arrive, then calls terminate. The listener prints the card details and
 * calls przyznajDostep on the device that raised the event.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

public class AccessControlerTest implements BPDriverEventListener
{

    public static void main(String[] args) throws Exception
    {
        Unicard399AccessControler un = new Unicard399AccessControler("UNITICKET_7BC", "COM1");

        BrokerEvent.getInstance().addListener(new AccessControlerTest());

        Thread.sleep(60000);

        un.terminate();
    }

    public void bpdriverEventOccured(BPDriverEvent e)
    {
        // Every broker event reaches this listener, so other event types are dropped here; both
        // casts below rely on this check.
        if (!(e instanceof Uniticket399AccessControlerCardDetected))
            return;

        // The source device is cast to the controller type so the access reply goes back to the
        // same device that read the card.
        Unicard399AccessControler device = (Unicard399AccessControler) e.getSourceDevice();
        Uniticket399AccessControlerCardDetected event = (Uniticket399AccessControlerCardDetected) e;

        System.err.println(event);
        System.out.println("getSerialNumber: "+event.getSerialNumber());
        System.out.println("getCardSerialNumber: "+ event.getCardSerialNumber());
        System.out.println("getRFIDCardType: "+ event.getRFIDCardType());

        device.przyznajDostep(true, "witamy");
    }
}
