/*
 * Contract a gas pump device offers on top of BPDriverDevice: authorization, state, hose and price
 * data, orders and properties. GasPumpEvent and its subclasses call these getters when an event is
 * built. They read the state, active and last hose, last hose price, delivered volume, dispenser
 * price and properties.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;

public interface GasPump extends BPDriverDevice{

	public void authorize(boolean authorized);

	public String getPumpType();

	public GasPumpState getPumpState();

	/** pobierz status jako property */
	public String getPumpStateDescription();

	public int getHoseCount();

	public int getLastHoseNumber();

	public double getLastHosePrice();
        
        public void setLastHosePrice(double price);

	public int getActiveHose();

	public double getHosePrice(int hoseNumber);
        
        public void setFlagHosePrice(int hoseNumber, double price);
        
        public void setFlagModifyDensity(int hoseNumber, double density);
    
        public double getDeliveredVolume();
        
        public void addOrder(GasPumpOrder order);
        
        public Properties getProperties();
        
        public void setFlagGetParameters(int hoseId);
        
        public void setFlagGetPrice(int hoseId);
        
        public double getDispenserPrice();
        
        public void setHosePrice(int hoseId, double price);
        
        public void setFlagReturnFromAwaria(int hoseId);
}
