/*
 * Holds the state of one TTSoft pump for TTSoftDriver as a GasPump with a single hose. Callers of
 * the GasPump interface record their requests here as package-visible flags and values:
 * authorization, a new price, parameter and price reads, and a return from the fault state.
 * Volume, active hose, prices and pump state are written back through setters. Nothing in this
 * class clears a flag, so any reset has to be done by the code that reads them.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

public class TTSoftPump implements GasPump
{

    /**
     * Last and previous status received from the pump, both starting as Idle.
     */
    RxFrameTTSoft.Status currentState = RxFrameTTSoft.Status.Idle;  // domyslnie
    RxFrameTTSoft.Status previousState = RxFrameTTSoft.Status.Idle;  //domyslnie
    private final int hwAddr;
    private final TTSoftDriver owner;
    private GasPumpState pumpState;
    private String description;
    private int activeHose;
    private double deliveredVolume;
    double hosePrice;
    private int lastHose;
    /**
     * Price requested through setFlagHosePrice; it stays zero until one is set.
     */
    double newPrice=0;
    /**
     * Request flags raised by the setFlag methods and authorize.
     */
    boolean flagParameters = false;
    boolean flagGetPrice = false;
    boolean flagAuthorizeOK = false;
    boolean flagAuthorizeFALSE = false;
    boolean flagReturnFromAwaria=false;
    /**
     * Price recorded by setDispenserPrice, kept apart from hosePrice.
     */
    double DispenserPrice=0;
    
    /**
     * The pump starts Offline with the description "Konstruktor" until a caller passes another
     * state to setPumpState.
     */
    TTSoftPump(TTSoftDriver owner, int hwAddr, int logicId)
    {
        this.owner = owner;
        this.hwAddr = hwAddr;
        activeHose = 0;
        lastHose = 0;
        owner.logger.config("New Pomp: " + hwAddr + " " + " (hwaddr) added");
        setPumpState(GasPumpState.Offline, "Konstruktor");
    }

    /**
     * true raises flagAuthorizeOK and false raises flagAuthorizeFALSE; neither call lowers the
     * other flag, so both can be set at once.
     */
    public void authorize(boolean allowDelivery)
    {
        System.err.println("Ustawiam flage autoryzacji");
        if (allowDelivery ==true)
        {
            flagAuthorizeOK = true;
        }
        else
        {
            flagAuthorizeFALSE=true;
        }
    }

    public String getDeviceAddress()
    {
        // The address has the form bus:hwAddr:activeHose, so it changes with the active hose, e.g.
        // "<bus>:3:1" for address 3 with hose 1 active.
        return (owner.getBusName() + ":" + hwAddr + ":" + activeHose);
    }

    public int getHwAddr()
    {
        return hwAddr;
    }

    public String getPumpType()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public GasPumpState getPumpState()
    {
        return pumpState;
    }

    public void setPumpState(GasPumpState state, String description)
    {
        pumpState = state;
        this.description = description;
    }

    public String getPumpStateDescription()
    {
        return description;
    }

    public void setPumpStateDescription(String desc)
    {
        description = desc;
    }

    public int getHoseCount()
    {
        return 1;
    }

    public int getLastHoseNumber()
    {
        return lastHose;
    }

    public double getLastHosePrice()
    {
        return hosePrice;
    }
    

    public int getActiveHose()
    {
        return activeHose;
    }

    /**
     * Both fields take the same value, so getLastHoseNumber reports whichever hose was set last,
     * including 0.
     */
    public void setActiveHose(int activeHose)
    {
        this.activeHose = activeHose;
        this.lastHose = activeHose;
    }

    public double getDeliveredVolume()
    {
        return deliveredVolume;
    }

    public void setDeliveredVolume(double v)
    {
        deliveredVolume = v;
    }
    private final Properties properties = new Properties();

    public Properties getProperties()
    {
        return properties;
    }

    public void addOrder(GasPumpOrder order)
    {
    }

    /**
     * hoseId is ignored; the single stored price is returned, matching getHoseCount of 1.
     */
    public double getHosePrice(int hoseId) 
    {
        return hosePrice;
    }
    
    /**
     * Only stores the requested price in newPrice; hoseId is ignored.
     */
    public void setFlagHosePrice(int hoseId, double p)
    {
        System.err.println("Ustawiam flage zmiany ceny.");
        this.newPrice=p;
    }

    public double getDispenserPrice()
    {
        return DispenserPrice;
    }

    public void setDispenserPrice(double RealPrice)
    {
        this.DispenserPrice=RealPrice;
    }
    


    public void setFlagGetParameters(int hoseId)
    {
        System.err.println("Ustawiam flage odczytu parametrow");
        flagParameters = true;
    }

       public void setFlagReturnFromAwaria(int hoseId)
    {
        System.err.println("Ustawiam flage wyjscia z awarii do pracy normalnej");
        flagReturnFromAwaria = true;

    }

    public void setFlagGetPrice(int hoseId)
    {
        System.err.println("Ustawiam flage odczytu ceny");
        flagGetPrice = true;

    }

    public void setLastHosePrice(double price)
    {
        hosePrice=price;
    }

    public void setHosePrice(int hoseId, double price)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFlagModifyDensity(int hoseId, double d)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Compares address strings character by character, so "bus:10:0" sorts before "bus:2:0".
     */
    public int compareTo(BPDriverDevice o)
    {
        return getDeviceAddress().compareTo(o.getDeviceAddress());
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
