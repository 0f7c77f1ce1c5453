/*
 * Base for modules on an AdamBus, holding their bus and numeric address, and parsing status
 * answers.
 */
package name.quarovo.bart.hardware.bpdriver.io.adam;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

public abstract class AdamDevice implements BPDriverDevice {

    private final AdamBus adamBus;
    /**
     * Package-visible so that AdamBus can put it in its requests.
     */
    final int hardwareAddress;

    public AdamDevice(AdamBus adamBus, int hardwareAddress) {
        this.adamBus = adamBus;
        this.hardwareAddress = hardwareAddress;
    }

    /**
     * Bus name plus address, for example "bus1:5".
     */
    public String getDeviceAddress() {
        return adamBus.getBusName() + ":" + hardwareAddress;
    }

    abstract public int getDigitalInputCount();

    //parses the answer to the $AA6 status request
    public abstract void analizeAA6(String answer);
}
