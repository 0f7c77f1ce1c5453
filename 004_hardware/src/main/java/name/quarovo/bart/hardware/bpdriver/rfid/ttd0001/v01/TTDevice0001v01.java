/*
 * Driver for a reader polled over a TT soft bus. Each takeControl sends at most one queued order,
 * then reads the reader's state and turns any difference from the last poll into input,
 * card-removed and card-detected events. openRelay and setKey only encode Frame1 payloads into the
 * orders list, so they return at once and take effect on a later poll. The fields inputs, cardType
 * and card keep the state seen at the previous poll and are the baseline for finding changes.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import java.io.IOException;
import java.util.Arrays;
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
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BitsAndBytes;

/**
 * TTD-0001 v01 card reader on a TT bus, with two inputs and a relay. Its Frame1 payloads (a reply
 * with an empty payload means done):
 * <ul>
 * <li>0x01: state; reply: inputs (bit 0 input 1 shorted, bit 1 input 2 shorted), card type (0 no
 * card, 1 Unique, 2 Mifare 1K, 3 Mifare Ultralight, 4 EPC Gen2), the card's serial number;</li>
 * <li>0x02 hi lo: open the relay for hi*256+lo tenths of a second;</li>
 * <li>0x03 k0..k5: load the Mifare key into the reader;</li>
 * <li>0x08: device type; reply 0x08, 1 (TTD-0001), 1 (v01).</li>
 * </ul>
 * The key is the class setting MifareKey/@value (12 hex digits, default FFFFFFFFFFFF):
 * &lt;ClassProperty&gt;&lt;name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01&gt;
 * &lt;MifareKey value=".."/&gt;. Orders are queued and sent from takeControl.
 */
public class TTDevice0001v01 extends TTSoftDevice implements RFIDDevice, RelayOpenAbility {

	private static final Logger LOG = BartLogger.getLogger(TTDevice0001v01.class);

	/**
	 * Pending Frame1 payloads, oldest first. Vector's methods are synchronized, so adding and
	 * removing from different threads keep the list consistent.
	 */
	private final List<byte[]> orders = new Vector<byte[]>();
	/**
	 * Input bits at the last poll. It starts at 0 (both open), so an input that is already shorted
	 * posts a change on the first poll.
	 */
	private int inputs = 0;
	/**
	 * Card type at the last poll, or null when no card.
	 */
	private RFIDCardType cardType = null;
	private byte[] card = null;

	public TTDevice0001v01(TTSoftBus bus, int deviceAddress) {
		super(bus, deviceAddress);
		// Detection is posted as soon as the object is built, before any poll.
		DeviceDetectedEvent.generateAndPost(this);
	}

	public TTSoftDevicePriority getDevicePriority() {
		return TTSoftDevicePriority.High;
	}

	/**
	 * Sends the oldest queued order, then asks the reader for its state and posts what changed.
	 */
	public void takeControl() {
		try {
			if (orders.size() > 0) {
				byte[] order = orders.remove(0);
				// RelayOpened is posted only for a relay order whose reply payload is empty;
				// replies to other orders are dropped.
				if (talk(new TTFrame(TTFrameType.Frame1, order)).length == 0 && order[0] == 0x02) {
					BPDriverBusHolder.getInstance().postEvent(new TTDevice0001v01RelayOpened(this));
				}
			}
			byte[] state = talk(new TTFrame(TTFrameType.Frame1, new byte[] { 0x01 }));
			// Bit 0 is input 1 and bit 1 is input 2; a set bit means shorted.
			int newInputs = BitsAndBytes.promoteByteToInt(state[0]);
			for (int i = 0; i < 2; i++) {
				int bit = 1 << i;
				if ((inputs & bit) != (newInputs & bit)) {
					// The open flag is true when the new bit is clear; for example, inputs 0 going
					// to newInputs 2 posts input 2 with open false.
					BPDriverBusHolder.getInstance().postEvent(new TTDevice0001v01InputChanged(this, i + 1, (newInputs & bit) == 0));
				}
			}
			inputs = newInputs;
			// Code 0 means no card; codes 1 to 4 pick the enum constant at index code minus one,
			// so 2 gives Mifare1K.
			RFIDCardType newCardType = state[1] == 0 ? null : RFIDCardType.values()[state[1] - 1];
			// The bytes after the type byte; they are empty when the reply holds nothing more.
			byte[] newCard = Arrays.copyOfRange(state, 2, state.length);
			// An unchanged type and serial post nothing and keep the stored state.
			if (newCardType == cardType && Arrays.equals(newCard, card)) {
				return;
			}
			// The old card's removal is posted before the new card's detection, so a swap of cards
			// gives two events.
			if (cardType != null) {
				BPDriverBusHolder.getInstance().postEvent(new TTDevice0001v01CardRemoved(this, cardType, card));
			}
			if (newCardType != null) {
				BPDriverBusHolder.getInstance().postEvent(new TTDevice0001v01CardDetected(this, newCardType, newCard));
			}
			cardType = newCardType;
			// The serial is stored only with a card, so that no card is held as a null type and a
			// null serial.
			card = newCardType == null ? null : newCard;
		} catch (IOException e) {
			// A failed exchange is logged at FINE and the state fields keep their old values; an
			// order already taken from the queue is not put back.
			LOG.log(Level.FINE, getDeviceAddress(), e);
		}
	}

	/**
	 * @param time tenths of a second
	 */
	public void openRelay(int time) {
		// The time is split into a high and a low byte; for example, 10 tenths gives 0x02 0x00
		// 0x0A.
		orders.add(new byte[] { 0x02, BitsAndBytes.extractByte(time, 1), BitsAndBytes.extractByte(time, 0) });
	}

	/**
	 * Opens the relay for a second.
	 */
	public void openRelay() {
		openRelay(10);
	}

	/**
	 * Loads the configured Mifare key into the reader.
	 */
	public void setKey() {
		try {
			// The key is read from the class settings on every call, and the default is used when
			// the setting is missing.
			String key = Configuration.getInstance().getClassProperty(TTDevice0001v01.class, "MifareKey", "value", "FFFFFFFFFFFF");
			byte[] order = new byte[7];
			order[0] = 0x03;
			for (int i = 0; i < 6; i++) {
				// Each pair of hex digits becomes one key byte. A key shorter than 12 digits or
				// holding non-hex digits throws, which is logged, and nothing is queued.
				order[i + 1] = (byte)Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
			}
			orders.add(order);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, getDeviceAddress() + ": MifareKey", e);
		}
	}

	public String getDeviceDescription() {
		return "TTD-0001 v01 - czytnik RFID";
	}

	public String getDeviceInfo() {
		// Combines this device's address with the information of the bus it sits on.
		return getDeviceAddress() + " @ " + bus.getBusInfo();
	}
}
