/*
 * A small console program that prints every driver event and answers UniParking controller events.
 * A detected ticket or card gets its serial number and type printed and the entrance opened. A
 * ticket request gets a barcode id and a fixed text line.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import java.util.Random;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;

public class EntryTest implements BPDriverEventListener{

	/**
	 * The listener is added before the configured driver starts, so it is in place once the
	 * driver starts posting events.
	 */
	public static void main(String[] args) throws Exception{
		BrokerEvent.getInstance().addListener(new EntryTest());
		BPDriver.runInBackground(false);
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		System.out.println(e);
		// UniParkingCardDetected extends this class, so card reads also take this branch, and the
		// printed type is then RFIDCard instead of BarCode.
		if (e instanceof UniParkingTickedDetected){
			UniParkingController controller = (UniParkingController)e.getSourceDevice();
			UniParkingTickedDetected ticked = (UniParkingTickedDetected)e;
			String serialNumber = ticked.getSerialNumber();
			SerialNumberType type = ticked.getSerialNumberType();
			System.out.println(type);
			System.out.println(serialNumber);
			controller.allowEntrance(true);
		}
		if (e instanceof UniParkingTicketRequested){
			UniParkingController controller = (UniParkingController)e.getSourceDevice();
			// The id is 1000000 plus a value from 0 to 8999999, so it always has seven digits: a
			// draw of 234567 gives 1234567.
			controller.createBarcodeId(1000000+new Random().nextInt(9000000),"\n02/02/2011 15:45\n");
		}
	}

}
