/*
 * An event reporting that one input line of an ADAM device changed state, carrying the line number
 * and the new state.
 */
package name.quarovo.bart.hardware.bpdriver.io;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.io.adam.AdamDevice;

public class DigitalInputLineEvent extends BPDriverEvent {

    private final DigitalInputState digitalInputState;
    private final int lineNumber;

    public DigitalInputLineEvent(AdamDevice source, int lineNumber, DigitalInputState digitalInputState) {
        super(source);
        this.lineNumber = lineNumber;
        this.digitalInputState= digitalInputState;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public DigitalInputState getDigitalInputState() {
        return digitalInputState;
    }

    public String toString() {
        return super.toString() + " " + getLineNumber() + "=" + getDigitalInputState();
    }
}
