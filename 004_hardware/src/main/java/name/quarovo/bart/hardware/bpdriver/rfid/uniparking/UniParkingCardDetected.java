/*
 * A UniParking detection event for RFID cards. It turns the inherited serial-number text into card
 * bytes and a card type. If bytes 4 to 6 of the parsed number are zero, the card is Mifare1K with
 * four bytes; otherwise it is MifareUltralight with seven. The serial number reported to listeners
 * is then formatted by the card type from those bytes.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

import name.quarovo.bart.hardware.bpdriver.id.SerialNumberType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.util.ToString;
import name.quarovo.bart.util.lang.BitsAndBytes;

public class UniParkingCardDetected extends UniParkingTickedDetected implements RFIDCardDetectedProperty {

	private byte[] serialNumber;

	private RFIDCardType cardType;
	
	UniParkingCardDetected(UniParkingPayMachine source, byte[] sn) {
		super(source, sn);
		parseSerialNumber(sn);
	}

	UniParkingCardDetected(UniParkingController source, byte[] sn) {
		super(source, sn);
		parseSerialNumber(sn);
	}
	
	private void parseSerialNumber(byte[] sn){
		// It calls super.getSerialNumber explicitly because this class's override needs cardType
		// and serialNumber, which are not set yet. The inherited text is parsed as a decimal long.
		long lsn = Long.parseLong(super.getSerialNumber());
		if (BitsAndBytes.extractByte(lsn,6) == 0 &&
				BitsAndBytes.extractByte(lsn,5) == 0 &&
				BitsAndBytes.extractByte(lsn,4) == 0){
			this.cardType = RFIDCardType.Mifare1K;
			this.serialNumber = new byte[4];
			for (int i=0; i < 4; i++){
				// Takes bytes at indices 3 down to 0 of the number, so the array keeps that index
				// order. The Ultralight branch does the same from index 6.
				this.serialNumber[i] = BitsAndBytes.extractByte(lsn,3-i);
			}
		}else{
			this.cardType = RFIDCardType.MifareUltralight;
			this.serialNumber = new byte[7];
			for (int i=0; i < 7; i++){
				this.serialNumber[i] = BitsAndBytes.extractByte(lsn,6-i);
			}
		}
	}
	
	public RFIDCardType getRFIDCardType() {
		return this.cardType;
	}

	public byte[] getCardSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public SerialNumberType getSerialNumberType() {
		return SerialNumberType.RFIDCard;
	}
	
	@Override
	public String getSerialNumber() {
		return getRFIDCardType().serialNumberToString(this.serialNumber);
	}

	@Override
	public String toString() {
		return super.toString()+" <= "+ToString.byteArrayToString(this.getCardSerialNumber());
	}

}
