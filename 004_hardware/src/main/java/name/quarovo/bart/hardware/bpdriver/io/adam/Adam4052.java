/*
 * Tracks the inputs of one ADAM-4052 module and turns their changes into events. The constructor
 * posts a DeviceDetectedEvent. When the bus passes in an answer to its status request, analizeAA6
 * parses the status byte and compares it bit by bit with the previous status. It posts a High or
 * Low event for each line that changed, then stores the new status.
 */
package name.quarovo.bart.hardware.bpdriver.io.adam;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.io.DigitalInputLineEvent;
import name.quarovo.bart.hardware.bpdriver.io.DigitalInputState;

public class Adam4052 extends AdamDevice {
    /**
     * Starts at 0, so the first answer reports every set bit as a High event.
     */
    int prevStatus = 0;

    public Adam4052(AdamBus adamBus, int hardwareAddress) {
        super(adamBus, hardwareAddress);
        BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(this));
    }

    private void analizeInputs(int currInputState) {
        int prevInputState = prevStatus;
        for (int i=0; i<31; i++) {

            boolean prev = (prevInputState & 1) == 1;
            boolean curr = (currInputState & 1) == 1;

            DigitalInputLineEvent digitalInputLineEvent=null;

            if (!prev && curr)
                digitalInputLineEvent = new DigitalInputLineEvent(this, i, DigitalInputState.High);

            if (prev && !curr)
                digitalInputLineEvent = new DigitalInputLineEvent(this, i, DigitalInputState.Low);

            if (digitalInputLineEvent != null)
                BPDriverBusHolder.getInstance().postEvent(digitalInputLineEvent);


            currInputState = currInputState >> 1;
            prevInputState = prevInputState >> 1;
        }
    }

    private static void sleep(int sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public int getDigitalInputCount() {
        return 8;
    }

    public void analizeAA6(String answer) {
        // Characters at index 1 and 2 are read as hex, so "?3F" gives 63; an answer shorter than
        // three characters throws.
        int newStatus = Integer.parseInt(answer.substring(1, 3), 16);
        analizeInputs(newStatus);
        // Must follow analizeInputs, which compares against the old value of prevStatus.
        prevStatus = newStatus;
    }

    public int compareTo(BPDriverDevice o) {
        return getDeviceAddress().compareTo(o.getDeviceAddress());
    }

    public String getDeviceDescription() {
        return "ADAM-4052";
    }

    public String getDeviceInfo() {
        return "Wypełnić danymi";
    }
}
