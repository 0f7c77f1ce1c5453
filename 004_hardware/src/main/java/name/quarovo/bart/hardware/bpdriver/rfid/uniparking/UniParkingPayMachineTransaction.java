/*
 * An event carrying a pay machine transaction's number and status byte. The number is built from
 * raw bytes with BitsAndBytes.buildInt when the event is created, and is then fixed.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import name.quarovo.bart.util.lang.BitsAndBytes;

public class UniParkingPayMachineTransaction extends UniParkingEvent {

	private final int nrTransakcji;
	private final byte statusTrans;
	
	UniParkingPayMachineTransaction(UniParkingPayMachine source, byte[] transactionNumber, byte status) {
		super(source);
		this.statusTrans = status;
		this.nrTransakcji = BitsAndBytes.buildInt(transactionNumber);
	}
	
	public int getTransactionNumber() {
		return this.nrTransakcji;
	}

	public byte getTransactionStatus() {
		return this.statusTrans;
	}

}
