/*
 * Keeps the state of one hose on a Galileo dispenser, identified by the owning driver's bus name,
 * the hardware address and the active hose. The request methods (authorize, setFlagGetParameters,
 * setFlagGetPrice, setFlagHosePrice, setFlagModifyDensity) send nothing. They only set
 * package-visible flags or pending values, and nothing in this class clears them. Plain setters
 * store values read back from the device, such as the last price, the dispenser price and the
 * decimal point. A new pump starts Offline, with its active and last hose both set to the
 * constructor's hose number.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.galileo;

import java.util.Properties;

import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

public class GalileoPump implements GasPump {

    /**
     * Both start as Idle and are package-visible; no method of this class changes them.
     */
    RxFrameGalileo.Status currentState = RxFrameGalileo.Status.Idle;
    RxFrameGalileo.Status previousState = RxFrameGalileo.Status.Idle;

    private final int hwAddr;
    private final GalileoDriver owner;
    private GasPumpState pumpState;
    private String description;
    private int activeHose;
    private double deliveredVolume;
    /**
     * getLastHosePrice and getHosePrice both return this field, whatever hose id is passed; only
     * setLastHosePrice writes it.
     */
    double hosePrice;
    private int lastHose;
    /**
     * Pending values written only by setFlagHosePrice and setFlagModifyDensity; they stay 0 until
     * one of those is called.
     */
    double newPrice = 0;
    double newDensity = 0;
    /**
     * Each flag is set to true by a request method and is never reset inside this class.
     */
    boolean flagParameters = false;
    boolean flagGetPrice = false;
    boolean flagAuthorizeOK = false;
    boolean flagAuthorizeFALSE = false;
    double DispenserPrice = 0;
    byte decimalPoint = 0;

    private final Properties properties = new Properties();

    GalileoPump(GalileoDriver owner, int hwAddr, int hoseNumber, int logicId) {
        this.owner = owner;
        this.hwAddr = hwAddr;
        activeHose = hoseNumber;
        lastHose = hoseNumber;
        GalileoDriver.logger.config("New Pomp: " + hwAddr + " " + hoseNumber + " (hwaddr, hoseNumber) added");
        setPumpState(GasPumpState.Offline, "Konstruktor");
    }

    /**
     * Sets exactly one of two flags and clears neither, so calling with true and then false leaves
     * both set.
     */
    public void authorize(boolean allowDelivery) {
        System.err.println("Ustawiam flage autoryzacji");
        if (allowDelivery) {
            flagAuthorizeOK = true;
        } else {
            flagAuthorizeFALSE = true;
        }


    }

    /**
     * For example, bus "COM1", hwAddr 3 and active hose 1 give "COM1:3:1"; the result changes when
     * setActiveHose is called.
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

    /**
     * State and description are always replaced together; setPumpStateDescription changes only the
     * text.
     */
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

    public int getLastHoseNumber() {
        return lastHose;
    }

    public double getLastHosePrice() {
        return hosePrice;
    }

    public int getActiveHose() {
        return activeHose;
    }

    /**
     * Also updates lastHose, so getLastHoseNumber follows the most recent active hose.
     */
    public void setActiveHose(int activeHose) {
        this.activeHose = activeHose;
        this.lastHose = activeHose;
    }

    public double getDeliveredVolume() {
        return deliveredVolume;
    }

    public void setDeliveredVolume(double volume) {
        deliveredVolume = volume;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getDeviceDescription() {
        return "Wypełnić danymi";
    }

    public String getDeviceInfo() {
        return "Wypełnić danymi";
    }

    /**
     * Plain string ordering of addresses, so "bus:10:1" sorts before "bus:2:1".
     */
    public int compareTo(BPDriverDevice other) {
        return getDeviceAddress().compareTo(other.getDeviceAddress());
    }

    public void addOrder(GasPumpOrder order) {
    }

    public double getHosePrice(int hoseId) {
        return hosePrice;
    }

    /**
     * Unlike the other setFlag methods, this one sets no boolean; only the pending price is
     * stored, and hoseId is ignored.
     */
    public void setFlagHosePrice(int hoseId, double price) {
        System.err.println("Ustawiam flage zmiany ceny.");
        newPrice = price;
    }

    public double getDispenserPrice() {
        return DispenserPrice;
    }

    public void setDispenserPrice(double RealPrice) {
        DispenserPrice = RealPrice;
    }

    public byte getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(byte decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    /**
     * hoseId is ignored; the flag covers the pump's single hose.
     */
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

    public void setFlagModifyDensity(int hoseId, double density) {
        System.err.println("Ustawiam flage zmiany density");
        newDensity = density;
    }

    public void setFlagReturnFromAwaria(int hoseId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
