/*
 * Ties a numeric address to its bus and identifies the device as "busName:addr"; compareTo orders
 * devices by that string, so "d:10" sorts before "d:2".
 */
package name.quarovo.bart.hardware.bpdriver.disp.ttd0004;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

public class DisplayDevice implements BPDriverDevice {
   private final AADisplayBus bus;
   private final int addr;

   public DisplayDevice(AADisplayBus bus, int addr) {
      this.bus = bus;
      this.addr = addr;
   }

   public String getDeviceAddress() {
      return bus.getBusName() + ":" + addr;
   }

   /**
    * Lets subclasses reach the bus output stream to send frames.
    */
   protected AADisplayBus getBus() {
      return bus;
   }

   public int compareTo(BPDriverDevice o) {
      return getDeviceAddress().compareTo(o.getDeviceAddress());
   }

   public String getDeviceDescription() {
      return "Wypełnić danymi";
   }

   public String getDeviceInfo() {
      return "Wypełnić danymi";
   }
}
