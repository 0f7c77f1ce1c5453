/*
 * Event for one reader input changing state. It holds the input number, counted from 1, and an
 * open flag; isShort is the negation of that flag, and toString shows open or short.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

/**
 * One of the reader's inputs (numbered from 1) was shorted or opened.
 */
public class TTDevice0001v01InputChanged extends TTDevice0001v01Event {

	private final int inputNumber;
	/**
	 * True when the input loop is open, false when it is shorted.
	 */
	private final boolean open;

	public TTDevice0001v01InputChanged(TTDevice0001v01 source, int inputNumber, boolean open) {
		super(source);
		this.inputNumber = inputNumber;
		this.open = open;
	}

	public int getInputNumber() {
		return inputNumber;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isShort() {
		return !open;
	}

	public String toString() {
		return super.toString() + " input " + inputNumber + (open ? " open" : " short");
	}
}
