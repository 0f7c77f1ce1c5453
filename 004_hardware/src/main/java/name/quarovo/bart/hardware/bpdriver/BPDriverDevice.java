/*
 * Contract for a device known by address, with description and info text, that can be compared
 * with other devices.
 */
package name.quarovo.bart.hardware.bpdriver;

public interface BPDriverDevice extends Comparable<BPDriverDevice>{
    public String getDeviceAddress();
    public String getDeviceDescription();
    public String getDeviceInfo();
}
