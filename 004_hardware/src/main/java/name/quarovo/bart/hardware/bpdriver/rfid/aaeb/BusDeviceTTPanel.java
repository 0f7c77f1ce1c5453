/*
 * Subclasses BusDeviceNone without adding or overriding any member.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

public class BusDeviceTTPanel extends BusDeviceNone
{
}
