/*
 * Represents a bus device that queues a detection event when created and a drop event on request.
 * Its three commands, openGo, openDeny and openNoTicket, each append a timed text order to the
 * inherited orders list. Each order holds the device address, the execution time and a command
 * word.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public class BusDeviceTTGadula2 extends BusDeviceNone implements BPDriverDevice
{
 private int deviceId;
 private String busName;

 public BusDeviceTTGadula2( String busName, int deviceId )
  {
   this.deviceId = deviceId;
   this.busName = busName;
   events.add( DeviceDetectedEvent.generate( this ) );
  }

 void generateDropEvent()
  {
   events.add( DeviceDropEvent.generate( this ) );
  }

 public String getDeviceAddress()
  {
   return busName+":"+Integer.toString(deviceId);
  }

 public void openGo(long executionTime)
  {
   // A negative time counts as a delay from now: -500 becomes the current millisecond time plus
   // 500. Zero or positive values are used as absolute times.
   if(executionTime<0) executionTime=System.currentTimeMillis()-executionTime;
   orders.add( getDeviceAddress() + " " + Long.toString( executionTime ) + " AAEB_TTGAD2 Open Go" );
  }
 public void openDeny(long executionTime)
  {
   if(executionTime<0) executionTime=System.currentTimeMillis()-executionTime;
   orders.add( getDeviceAddress() + " " + Long.toString( executionTime ) + " AAEB_TTGAD2 Open Deny" );
  }
 public void openNoTicket(long executionTime)
  {
   if(executionTime<0) executionTime=System.currentTimeMillis()-executionTime;
   orders.add( getDeviceAddress() + " " + Long.toString( executionTime ) + " AAEB_TTGAD2 Open NoTicket" );
  }

 public int compareTo( BPDriverDevice o )
  {
   return getDeviceAddress().compareTo( o.getDeviceAddress() );
  }

 public String getDeviceDescription()
  {
   return "Szczekaczka";
  }

 public String getDeviceInfo()
  {
   return "Wypełnić danymi";
  }
}
