/*
 * Contract for an event broker: a runnable that receives batches of driver events and can be told
 * to stop.
 */
package name.quarovo.bart.hardware.bpdriver;

import java.util.List;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;

public interface BPDriverBroker extends Runnable{
    public void dispatchEvents(List<BPDriverEvent> events);
    public void terminate();
}
