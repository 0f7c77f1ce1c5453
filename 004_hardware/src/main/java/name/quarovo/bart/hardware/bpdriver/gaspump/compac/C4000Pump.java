/*
 * Keeps the state of one single-hose pump on a bus run by CompacC4000Driver: its address, state
 * and description, active and last hose, delivered volume, prices and request flags. authorize
 * picks the lockout or release command kept in currentLRC and moves the state to Fueling or Idle.
 * The price-change, parameter-read and price-read requests only store a value or set a
 * package-visible field (newPrice, flagParameters, flagGetPrice). The pump keeps one hose price
 * and one dispenser price.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.compac;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

public class C4000Pump implements GasPump
{

    /**
     * Used only for its bus name, which forms the first part of the device address.
     */
    private final CompacC4000Driver owner;
    private final int hwAddr;
    private GasPumpState pumpState;
    private String description;
    private int activeHose;
    private double deliveredVolume;
    boolean nozzleStowed = true;
    /**
     * Starts at AbortLockImmediate, and only authorize replaces it.
     */
    TxFrame.LockuotReleaseCommand currentLRC = TxFrame.LockuotReleaseCommand.AbortLockImmediate;

    double DispenserPrice;
    double hosePrice;
    private int lastHose;
    double newPrice = 0.0d;
    boolean flagParameters = false;
    boolean flagGetPrice = false;

    C4000Pump(CompacC4000Driver owner, int hwAddr, int logicId)
    {
        this.DispenserPrice = 0.0d;
        this.owner = owner;
        this.hwAddr = hwAddr;

        CompacC4000Driver.logger.config("New Pomp: " + hwAddr + " (hwaddr) added");

        // Every pump starts Offline, with the description "Konstruktor". activeHose and lastHose
        // start at 0.
        setPumpState(GasPumpState.Offline, "Konstruktor");
    }

    /**
     * true selects ReleaseForOneDelivery and the Fueling state. false selects AbortLockImmediate
     * and the Idle state. Each case stores its own description text.
     */
    public void authorize(boolean allowDelivery)
    {
        if (allowDelivery)
        {
            currentLRC = TxFrame.LockuotReleaseCommand.ReleaseForOneDelivery;
            setPumpState(GasPumpState.Fueling, "Zautoryzowano");
        }
        else
        {
            currentLRC = TxFrame.LockuotReleaseCommand.AbortLockImmediate;
            setPumpState(GasPumpState.Idle, "Zabroniono");
        }
    }

    /**
     * Addresses are compared as strings, so "B:10:0" sorts before "B:2:0".
     */
    public int compareTo(BPDriverDevice o)
    {
        return getDeviceAddress().compareTo(o.getDeviceAddress());
    }

    public String getDeviceAddress()
    {
        // Joins the bus name, the hardware address and a fixed 0, so bus "B" and hwAddr 3 give
        // "B:3:0".
        return owner.getBusName() + ":" + hwAddr + ":0";
    }

    public String getDeviceDescription()
    {
        return "Wypełnić danymi";
    }

    public String getDeviceInfo()
    {
        return "Wypełnić danymi";
    }

    public int getHwAddr()
    {
        return hwAddr;
    }

    public String getPumpType()
    {
        // TODO: implement
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public GasPumpState getPumpState()
    {
        return pumpState;
    }

    public void setPumpState(GasPumpState state, String description)
    {
        this.pumpState = state;
        this.description = description;
    }

    public String getPumpStateDescription()
    {
        return description;
    }

    public void setPumpStateDescription(String desc)
    {
        this.description = desc;
    }

    /**
     * One hose matches the single hosePrice field that this class keeps.
     */
    public int getHoseCount()
    {
        return 1;
    }

    public int getLastHoseNumber()
    {

        return this.lastHose;
    }

    public double getLastHosePrice()
    {
        return this.hosePrice;
    }

    public int getActiveHose()
    {
        return activeHose;
    }

    /**
     * Also records a hose other than 0 (none) as the last hose, so getLastHoseNumber keeps it after
     * activeHose changes again.
     */
    public void setActiveHose(int activeHose)
    {
        this.activeHose = activeHose;
        if (activeHose != 0)
        {
            this.lastHose = activeHose;
        }
    }

    public double getDeliveredVolume()
    {
        return deliveredVolume;
    }

    public void setDeliveredVolume(double volume)
    {
        this.deliveredVolume = volume;
    }
    /**
     * getProperties returns this same object, so a caller's changes alter the pump's own
     * properties.
     */
    private final Properties properties = new Properties();

    public Properties getProperties()
    {
        return properties;
    }

    public void addOrder(GasPumpOrder order)
    {
        // TODO : orders are not supported in this driver
    }

    /**
     * The same single price is returned for any hose number.
     */
    public double getHosePrice(int hoseNumber)
    {
        return this.hosePrice;
    }

    /**
     * Only newPrice changes here. hosePrice stays as it was until setLastHosePrice is called.
     */
    public void setFlagHosePrice(int hoseNumber, double price)
    {

        System.err.println("Ustawiam flage zmiany ceny.");
        newPrice = price;
    }

    public void setFlagModifyDensity(int hoseNumber, double density)
    {
        // TODO: implement
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public double getDispenserPrice()
    {
        return DispenserPrice;
    }

    /**
     * This value is kept apart from hosePrice, and neither setter changes the other.
     */
    public void setDispenserPrice(double RealPrice)
    {

        this.DispenserPrice = RealPrice;
    }

    /**
     * The hose number is ignored. Nothing in this class clears flagParameters or flagGetPrice once
     * they are set.
     */
    public void setFlagGetParameters(int hoseNumber)
    {

        System.err.println("Ustawiam flage odczytu parametrow");
        flagParameters = true;


    }

    public void setFlagGetPrice(int hoseNumber)
    {
        System.err.println("Ustawiam flage odczytu ceny");
        flagGetPrice = true;


    }

    public void setLastHosePrice(double price)
    {
        this.hosePrice = price;
    }

    public void setHosePrice(int hoseId, double price)
    {
        // TODO: implement
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFlagReturnFromAwaria(int hoseId)
    {
        // TODO: implement
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
