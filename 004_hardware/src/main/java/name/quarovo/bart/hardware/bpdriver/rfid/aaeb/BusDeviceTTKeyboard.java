/*
 * Represents a bus device that only announces itself: its constructor queues a detection event and
 * generateDropEvent queues a drop event. Its address is the bus name and id joined by a colon,
 * which also orders devices.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public class BusDeviceTTKeyboard extends BusDeviceNone implements BPDriverDevice
{
 private int deviceId;
 private String busName;

 public BusDeviceTTKeyboard( String busName, int deviceId )
  {
   this.deviceId = deviceId;
   this.busName = busName;
   events.add( DeviceDetectedEvent.generate( this ) );
  }

 public void generateDropEvent()
  {
   events.add( DeviceDropEvent.generate( this ) );
  }

 public String getDeviceAddress()
  {
   // For bus "busA" and id 5 this gives "busA:5".
   return busName+":"+Integer.toString(deviceId);
  }

 public int compareTo( BPDriverDevice o )
  {
   return getDeviceAddress().compareTo( o.getDeviceAddress() );
  }

 public String getDeviceDescription()
  {
   return "Wypełnić danymi";
  }

 public String getDeviceInfo()
  {
   return "Wypełnić danymi";
  }
}
