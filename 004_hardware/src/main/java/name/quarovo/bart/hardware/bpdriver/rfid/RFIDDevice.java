package name.quarovo.bart.hardware.bpdriver.rfid;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

/**
 * Interface to RFID devices.
 */
public interface RFIDDevice extends BPDriverDevice {

}
