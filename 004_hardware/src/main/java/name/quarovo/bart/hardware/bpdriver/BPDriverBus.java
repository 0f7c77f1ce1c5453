/*
 * Contract for a runnable hardware bus, known by name, that can be told to stop and polled for
 * completion.
 */
package name.quarovo.bart.hardware.bpdriver;

public interface BPDriverBus extends Runnable{
    public String getBusName();
    public void terminate();
    public boolean isTerminated();
    public String getBusInfo();
}
