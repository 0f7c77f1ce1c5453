/*
 * Drives one networked reader from its link's turns. The public order methods only append byte
 * payloads to orders, a Vector, so callers on other threads need no lock of their own.
 * takeControl, called on each turn, sends at most one order and then a poll. poll turns the reply
 * into a TTDevice0006CardDetected or a TTDevice0006v02TanningTimeEntered event for
 * BPDriverBusHolder, and it keeps the last card's serial text so that a later tanning time can
 * name it. failures counts unanswered turns and stops the bus once the reader seems gone.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrame;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrameType;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardType;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDDevice;
import name.quarovo.bart.hardware.bpdriver.rfid.RelayOpenAbility;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006CardDetected;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.lang.BitsAndBytes;

/**
 * TTD-0006-02 Tibbo LAN reader: alone on the TT link of its connection to TTDevice0006Server, at
 * address busName:number, the number it gave. The public methods only queue orders; each turn
 * (takeControl) sends the oldest one and then polls the reader.
 * <p>
 * Frame1 payloads: 0x08 type (reply 0x08, type 6, version 2); 0x01 number (reply 0x01, number in 4
 * bytes big-endian); 0x02 poll (reply empty: nothing new; 0x02, card type (1 UN, 2 M1, 3 MU, 4 G2),
 * serial: a card read; 0x03, minutes: the time typed after tanning was allowed); 0x10 relay, time
 * in tenths of a second (2 bytes big-endian); 0x11 allow tanning (the keypad then takes a time);
 * 0x12 text: message; 0x13 three times length, text: logo override; 0x14 logo override off.
 * Orders are answered with an empty payload.
 */
public class TTDevice0006v02 extends TTSoftDevice implements RFIDDevice, RelayOpenAbility {
	private static final Logger LOG = BartLogger.getLogger(TTDevice0006v02.class);
	/** Turns in a row without an answer before the link counts as lost. */
	private static final int MAX_FAILURES = 10;
	/**
	 * The reader's own number from the handshake; it names the device in getDeviceAddress, as the
	 * TT address is 1 for every reader.
	 */
	private final int number;
	private int failures = 0;
	/** The last card read, reported again with the tanning time. */
	private String lastCardSerialNumber;
	/**
	 * Orders not yet sent, oldest first.
	 */
	private final List<byte[]> orders = new Vector<byte[]>();

	public TTDevice0006v02(TTSoftBus bus, int deviceAddress, int number) {
		super(bus, deviceAddress);
		this.number = number;
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
	}

	public TTSoftDevicePriority getDevicePriority() {
		return TTSoftDevicePriority.High;
	}

	/**
	 * An order that was not answered is sent again next turn. After MAX_FAILURES turns in a row
	 * without an answer the bus is stopped, as the reader is gone.
	 */
	public void takeControl() {
		try {
			// The head order is read first and removed only after talk returns, so a failed send
			// leaves it at the head to be resent on the next turn.
			if (orders.size() > 0) {
				talk(new TTFrame(TTFrameType.Frame1, orders.get(0)));
				orders.remove(0);
			}
			poll(talk(new TTFrame(TTFrameType.Frame1, new byte[] { 0x02 })));
			failures = 0;
		} catch (IOException e) {
			LOG.log(Level.FINE, getDeviceAddress(), e);
			// With MAX_FAILURES at 10, the bus stops on the tenth failed turn in a row; one fully
			// answered turn resets failures to zero.
			if (++failures >= MAX_FAILURES) {
				LOG.warning("Reader lost: " + getDeviceAddress());
				bus.terminate();
			}
		}
	}

	private void poll(byte[] state) {
		// A card read needs the 0x02 tag and a type byte from 1 to the number of RFIDCardType
		// values. For example, 02 02 A1 B2 C3 D4 selects values()[1] with serial A1 B2 C3 D4. A
		// type byte outside that range posts nothing.
		if (state.length >= 2 && state[0] == 0x02 && state[1] >= 1 && state[1] <= RFIDCardType.values().length) {
			byte[] serial = new byte[state.length - 2];
			System.arraycopy(state, 2, serial, 0, serial.length);
			TTDevice0006CardDetected event = new TTDevice0006CardDetected(this, RFIDCardType.values()[state[1] - 1], serial);
			// Stored before posting, so a tanning time polled later carries this card. It stays
			// until the next card is read.
			lastCardSerialNumber = event.getSerialNumber();
			BPDriverBusHolder.getInstance().postEvent(event);
		} else if (state.length == 2 && state[0] == 0x03) {
			BPDriverBusHolder.getInstance().postEvent(
					new TTDevice0006v02TanningTimeEntered(this, lastCardSerialNumber, BitsAndBytes.promoteByteToInt(state[1])));
		}
	}

	/**
	 * Relay 1 for 3 s.
	 */
	public void openRelay() {
		openRelay(1, 30);
	}

	/**
	 * @param time tenths of a second
	 */
	public void openRelay(int relay, int time) {
		// The relay number goes in one byte, then the time big-endian in two, so openRelay(1, 30)
		// queues 10 01 00 1E.
		orders.add(new byte[] { 0x10, BitsAndBytes.castIntToByte(relay), BitsAndBytes.extractByte(time, 1),
				BitsAndBytes.extractByte(time, 0) });
	}

	/**
	 * The reader then takes a tanning time on its keypad and reports it with the next poll.
	 */
	public void enterTanningMode() {
		orders.add(new byte[] { 0x11 });
	}

	public void displayMessage(String text) {
		orders.add(text(new byte[] { 0x12 }, text));
	}

	public void overrideLogo(String line1, String line2, String line3) {
		byte[] order = new byte[] { 0x13 };
		// Each line is preceded by its length as one char, so "AB" adds 02 and then a byte for
		// each letter.
		for (String line : new String[] { line1, line2, line3 })
			order = text(order, (char) line.length() + line);
		orders.add(order);
	}

	public void overrideLogoOff() {
		orders.add(new byte[] { 0x14 });
	}

	/**
	 * @return the head followed by one byte per character of the text
	 */
	private static byte[] text(byte[] head, String text) {
		byte[] retVal = new byte[head.length + text.length()];
		System.arraycopy(head, 0, retVal, 0, head.length);
		for (int i = 0; i < text.length(); i++)
			retVal[head.length + i] = BitsAndBytes.castCharToByte(text.charAt(i));
		return retVal;
	}

	public String getDeviceAddress() {
		return bus.getBusName() + ":" + number;
	}

	public String getDeviceDescription() {
		return "TTD-0006-02: Tibbo LAN Reader";
	}

	public String getDeviceInfo() {
		return getDeviceAddress() + " @ " + bus.getBusInfo();
	}
}
