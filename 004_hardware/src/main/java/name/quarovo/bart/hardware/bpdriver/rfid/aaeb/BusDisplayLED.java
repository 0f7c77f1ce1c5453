/*
 * Represents a bus device that queues a detection event when created and a drop event on request,
 * and keeps red LED, green LED and buzzer flags set by due timed orders. It declares card, switch
 * and status fields like the lock devices, but its generateEvents is empty.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public class BusDisplayLED extends BusDeviceNone implements BPDriverDevice
{
 private int deviceId;
 private String busName;

 public BusDisplayLED( String busName, int deviceId )
  {
   this.deviceId = deviceId;
   this.busName = busName;
   events.add( DeviceDetectedEvent.generate( this ) );
  }

 public void generateDropEvent()
  {
   events.add( DeviceDropEvent.generate( this ) );
  }

 /* Controlling BUZZER and LEDs */ 
 boolean permanentBuzzer = false;
 boolean permanentGreenLED = false;
 boolean permanentRedLED = false;

 long eventTime = 0;
 int prevICode = 0;
 int iCode = 2;
 String prevCard = "";
 String card = "";

 boolean prevSwitch1Down = false;
 boolean prevSwitch2Down = false;
 boolean switch1Down = false;
 boolean switch2Down = false;

 public void generateEvents()
  {
  }

 public void processInternalOrders()
  {
   long orderTime;
   String order;

   for( int i=0; i<orders.size(); i++ )
    {
     order = orders.get( i );
     // The second space-separated token is the execution time, read by Long.decode so a hex form
     // like 0x10 is also accepted. An order with no second space makes substring throw.
     orderTime=Long.decode( order.substring( order.indexOf(" ")+1, order.indexOf(" ", order.indexOf(" ")+1)));
     if( orderTime<=System.currentTimeMillis() )
      {
       // Red LED
       if(order.indexOf("TurnRedLED")!=-1)
        {
         if(order.indexOf("ON")!=-1) permanentRedLED=true;
         else permanentRedLED=false;
         // Removal shifts later orders down, so i is stepped back to revisit this slot. Orders
         // that are not yet due stay for a later call.
         orders.remove(i--);
        }
       // Green LED
       if(order.indexOf("TurnGreenLED")!=-1)
        {
         if(order.indexOf("ON")!=-1) permanentGreenLED=true;
         else permanentGreenLED=false;
         orders.remove(i--);
        }
       // Buzzer
       if(order.indexOf("TurnBuzzer")!=-1)
        {
         if(order.indexOf("ON")!=-1) permanentBuzzer=true;
         else permanentBuzzer=false;
         orders.remove(i--);
        }
      }
    }
  }

 public String getDeviceAddress()
  {
   return busName+":"+Integer.toString(deviceId);
  }

 public int compareTo( BPDriverDevice o )
  {
   // Lexical order of addresses, so "b:10" comes before "b:9".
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
