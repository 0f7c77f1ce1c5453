/*
 * A console check of a pay machine on COM1. It prints each event. Any detected ticket or card
 * triggers wykonajRozliczenie with 120 and 10. Each finished transaction has its number and status
 * printed.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;

public class UniParkingPayMachineTest implements BPDriverEventListener {

	public static void main(String[] args) throws Exception {
		// The pay machine is created before the listener is added, so only events posted after the
		// next line reach this listener.
		new UniParkingPayMachine("TestPayMachine","COM1");
		BrokerEvent.getInstance().addListener(new UniParkingPayMachineTest());
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		System.out.println(e);
		// Card events are a subclass of this type, so they also reach the wykonajRozliczenie call.
		if (e instanceof UniParkingTickedDetected) {
			UniParkingPayMachine payMachine = (UniParkingPayMachine)e.getSourceDevice();
			UniParkingTickedDetected ticked = (UniParkingTickedDetected)e;
			String serialNumber = ticked.getSerialNumber();
			SerialNumberType type = ticked.getSerialNumberType();
			System.out.println(type);
			System.out.println(serialNumber);
			payMachine.wykonajRozliczenie(120,10);
		}
		if (e instanceof UniParkingPayMachineTransaction){
			UniParkingPayMachineTransaction transaction = (UniParkingPayMachineTransaction)e;
			int transactionNumber = transaction.getTransactionNumber();
			byte status = transaction.getTransactionStatus();
			System.out.println("zakoncz transakcje " + transactionNumber + " ze stanem: " + status);
		}
	}
}
