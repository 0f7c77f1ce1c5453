/*
 * Holds the state of one pump. The status, hose, volume and price fields are filled by PcsDriver's
 * polling. The request flags are set by callers through the GasPump methods and are read and
 * cleared by the driver's execOrders. The package-private fields are read and written by PcsDriver
 * directly.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Pcs;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

public class PcsPump implements GasPump {
    /**
     * Both start at Zablokowane, so the first poll that reports Zablokowane_Up counts as a change
     * and posts a hose-up event.
     */
    RxFramePcs.Status currentState = RxFramePcs.Status.Zablokowane;
    RxFramePcs.Status previousState = RxFramePcs.Status.Zablokowane;
   private final int hwAddr;
   private final PcsDriver owner;
   private GasPumpState pumpState;
   private String description;
   private int activeHose;
   private double deliveredVolume;
   double hosePrice;
   private int lastHose;
   /**
    * A positive value is a pending price change; execOrders sets it back to 0 once used.
    */
   double newPrice = 0.00;
   boolean flagParameters = false;
   boolean flagGetPrice = false;
   boolean flagAuthorizeOK = false;
   boolean flagAuthorizeFALSE = false;
   double DispenserPrice = 0.00;
   private final Properties properties = new Properties();

   /**
    * logicId is accepted but not stored. The pump starts Offline until the driver's
    * testControllers marks it Idle.
    */
   PcsPump (PcsDriver owner, int hwAddr, int logicId) {
      this.owner = owner;
      this.hwAddr = hwAddr;
      activeHose = 0;
      lastHose = 0;

      PcsDriver.logger.config("New Pomp: " + hwAddr + " " + " (hwaddr) added");
      setPumpState(GasPumpState.Offline, "Konstruktor");
   }
   
    /**
     * Only records the decision. The command goes out on the driver's next execOrders pass, which
     * also clears the flag.
     */
    public void authorize(boolean allowDelivery) {
          System.err.println("Ustawiam flage autoryzacji");
          if (allowDelivery) {
            flagAuthorizeOK = true;}
        else {
            flagAuthorizeFALSE = true;
        }
      }
   
   /**
    * Joins bus name, hardware address and active hose with ':'. For example, bus "B", address 3
    * and hose 1 give "B:3:1". compareTo sorts by this string, so "B:10:1" comes before "B:2:1".
    */
   public String getDeviceAddress() {
      return owner.getBusName() + ":" + hwAddr + ":" + activeHose;
   }

   public int getHwAddr() {
      return hwAddr;
   }
   
   public String getPumpType() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public GasPumpState getPumpState() {
      return pumpState;
   }

   public void setPumpState(GasPumpState state, String description) {
      this.pumpState = state;
      this.description = description;
   } 

   public String getPumpStateDescription() {
      return description;
   }   

   public void setPumpStateDescription(String desc) {
      this.description = desc;
   }   
    
   public int getHoseCount() {
      return 1;
   }

   public  int getLastHoseNumber() // zwraca dotychczasowy nr weza - ostatni
   {
      return lastHose ;
   }
    
   public double getLastHosePrice() 
   {
      return hosePrice ;  
   }   
   public int getActiveHose() {
      return activeHose;
   }

   /**
    * Also updates lastHose, so after each poll getLastHoseNumber and getActiveHose return the same
    * value.
    */
   public void setActiveHose(int activeHose) {
      this.activeHose = activeHose;
          lastHose= activeHose;
   }

   public double getDeliveredVolume() {
      return deliveredVolume;
   }

   public void setDeliveredVolume(double v) {
      this.deliveredVolume = v;
   }

   public Properties getProperties() {
      return properties;
   }

   public void addOrder(GasPumpOrder order) {
   }

   /**
    * The hose id is ignored. Each pump holds one pending price, and a later call replaces a price
    * not yet handled.
    */
   public void setFlagHosePrice(int hoseId, double p) {
        System.err.println("Ustawiam flage zmiany ceny.");
      newPrice = p;
   }

   public double getDispenserPrice()   {
      return DispenserPrice;
   }
    
   public void setDispenserPrice (double RealPrice) {
    DispenserPrice = RealPrice;
   }

   public void setFlagGetParameters(int hoseId) {
     System.err.println("Ustawiam flage odczytu parametrow");
     flagParameters = true;
   }

   public void setFlagGetPrice(int hoseId) {
     System.err.println("Ustawiam flage odczytu ceny");
     flagGetPrice = true;
   }
   public void setLastHosePrice(double price) {
       hosePrice = price;
   }
    
   public void setHosePrice(int hoseId, double price) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public void setFlagReturnFromAwaria(int hoseId) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public void setFlagModifyDensity(int hoseId, double d) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   /**
    * Ignores hoseId and returns the price taken from the latest status reply.
    */
   public double getHosePrice(int hoseId) {
      return hosePrice ;
   }

   public int compareTo(BPDriverDevice o) {
      return getDeviceAddress().compareTo(o.getDeviceAddress());
   }

   public String getDeviceDescription() {
      return "Wype\u0142ni\u0107 danymi";
   }

   public String getDeviceInfo() {
      return "Wype\u0142ni\u0107 danymi";
   }
}
