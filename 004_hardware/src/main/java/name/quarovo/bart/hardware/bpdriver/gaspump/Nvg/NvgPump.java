/*
 * Represents one pump at a single hardware address on a bus owned by an NvgDriver, exposed as a
 * GasPump with one hose. Callers request actions such as authorizing or refusing delivery, reading
 * parameters or price, or leaving the fault state by setting package-private boolean flags. A new
 * price or density is kept in the newPrice and newDensity fields. State, active hose, delivered
 * volume and the price the dispenser reported go in through setters, and the getters return them
 * as last stored. Pumps are ordered by their address string.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.Nvg;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

public class NvgPump implements GasPump {

    /**
     * Both start as Idle and nothing in this class changes them; they are package-private, so
     * other classes in the package can read and update them.
     */
    RxFrameNvg.Status currentState = RxFrameNvg.Status.Idle;
    RxFrameNvg.Status previousState = RxFrameNvg.Status.Idle;

    private final int hwAddr;

    private final NvgDriver owner;
    private GasPumpState pumpState;
    private String description;

    /**
     * Starts at 0 and forms the last part of the device address, so changing it changes how
     * compareTo orders this pump.
     */
    private int activeHose;
    private double deliveredVolume;
    double hosePrice;
    /**
     * Copied from activeHose on every setActiveHose call, including a call with 0.
     */
    private int lastHose;
    /**
     * Both start at 0 and hold the last value passed to setFlagHosePrice or setFlagModifyDensity;
     * no boolean flag goes with them.
     */
    double newPrice=0;
    double newDensity=0;
    /**
     * Set to true by authorize and the setFlag methods; nothing in this class sets them back to
     * false, so they stay true until other code resets them.
     */
    boolean flagParameters=false;
    boolean flagGetPrice=false;
    boolean flagAuthorizeOK=false;
    boolean flagAuthorizeFALSE=false;
    boolean flagReturnFromAwaria=false;

    double DispenserPrice = 0; //cena zwrócona przez dystrybutor

    private final Properties properties = new Properties();

    /**
     * logicId is not stored. The pump starts Offline with hose 0, so its address reads
     * bus:hwAddr:0 until a hose is set.
     */
    NvgPump(NvgDriver owner, int hwAddr, int logicId) {
        this.owner = owner;
        this.hwAddr = hwAddr;
        this.activeHose = 0;
        this.lastHose = 0;
        NvgDriver.logger.config("New Pomp: " + hwAddr + " " 
                + " (hwaddr) added");
        setPumpState(GasPumpState.Offline, "Konstruktor");
    }

    @Override
    public void authorize(boolean allowDelivery) {
            System.err.println("Ustawiam flage autoryzacji");
            if(allowDelivery)
                this.flagAuthorizeOK=true;
            else
                this.flagAuthorizeFALSE=true;
    }

    @Override
    public String getDeviceAddress() {
        return owner.getBusName() + ":" + this.hwAddr + ":" + this.activeHose;
    }

    public int getHwAddr() {
        return hwAddr;
    }

    @Override
    public String getPumpType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public GasPumpState getPumpState() {
        return pumpState;
    }

    /**
     * Sets state and description in one call, so the description returned by
     * getPumpStateDescription belongs to the state just set.
     */
    public void setPumpState(GasPumpState state, String description) {
        this.pumpState = state;
        this.description = description;
    }

    @Override
    public String getPumpStateDescription() {
        return description;
    }

    public void setPumpStateDescription(String desc) {
        this.description = desc;
    }

    @Override
    public int getHoseCount() {
        return 1;
    }

    @Override
    public int getLastHoseNumber() {
        return lastHose;

    }

    @Override
    public double getLastHosePrice() {
        return hosePrice;
    }

    @Override
    public int getActiveHose() {
        return activeHose;
    }

    public void setActiveHose(int activeHose) {
        this.activeHose = activeHose;
        this.lastHose = activeHose;
    }

    @Override
    public double getDeliveredVolume() {
        return this.deliveredVolume;
    }

    public void setDeliveredVolume(double v) {
        this.deliveredVolume=v;
    }

    @Override
    public Properties getProperties() {
        return this.properties;
    }

    @Override
    public void addOrder(GasPumpOrder order) {
        
    }

    @Override
    public double getHosePrice(int hoseId) {
        return hosePrice;
    }

    /**
     * Stores the price only; unlike setFlagGetPrice or setFlagGetParameters, it raises no boolean
     * flag.
     */
    public void setFlagHosePrice(int hoseId, double p) {
        System.err.println("Ustawiam flage zmiany ceny.");
        newPrice=p;
    }

    public void setFlagModifyDensity(int hoseId, double d) {
        System.err.println("Ustawiam flage zmiany density");
        newDensity=d;
    }

    /**
     * The price reported by the dispenser, kept apart from hosePrice, which setLastHosePrice sets.
     */
    public double getDispenserPrice() {
        return DispenserPrice;
    }

    public void setDispenserPrice(double RealPrice) {
        DispenserPrice = RealPrice;
    }

    public void setFlagGetParameters(int hoseId) {
        System.err.println("Ustawiam flage odczytu parametrow");
        this.flagParameters = true;
    }

    public void setFlagGetPrice(int hoseId) {
        System.err.println("Ustawiam flage odczytu ceny");
        this.flagGetPrice = true;
    }

    @Override
    public void setLastHosePrice(double price) {
        this.hosePrice = price;
    }

    @Override
    public void setHosePrice(int hoseId, double price) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFlagReturnFromAwaria(int hoseId){
        System.err.println("Ustawiam flage wyjscia z awarii");
        this.flagReturnFromAwaria = true;
    }

    @Override
    public int compareTo(BPDriverDevice o) {
        return (this.getDeviceAddress().compareTo(o.getDeviceAddress()));
    }

    @Override
    public String getDeviceDescription() {
        return "Wype\u0142ni\u0107 danymi";
    }

    @Override
    public String getDeviceInfo() {
        return   "Wype\u0142ni\u0107 danymi";
    }
}
