/*
 * Holds the bus address and cached state of one four-hose pump and presents them through the
 * GasPump interface. The driver's poll thread passes each status byte to analizeState. That method
 * detects hose lift and hang-up edges, updates the state and active hose, posts hose events and
 * asks the driver to select the lifted hose. Authorization, revocation and price changes are only
 * queued as orders here; the poll thread takes at most one per pump per cycle and writes prices
 * and delivered volume back through the setters.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

class EHLx4Computer implements GasPump {

    /**
     * Set on every poll while a hose is off hook and once more on hang-up; the poll loop reads the
     * volume and clears the flag, so the final volume of a delivery is read in the hang-up cycle.
     */
    boolean readVolume = false;
    

    int logicId;
    byte addr;
    private EHLx4Driver owner;
    private GasPumpState pumpState = GasPumpState.Offline;
    private String description = "Konstruktor";
    private int activeHose = 0;
    private double deliveredVolume = 0;
    /** Hose prices by hose number 1..4, read from the pump at start. */
    private final double[] hosePrices = new double[5];
    private final Properties properties = new Properties();
    /** Orders for the driver's poll loop (Authorize, Revoke, SetPrice). */
    private final ConcurrentLinkedQueue<GasPumpOrder> orders = new ConcurrentLinkedQueue<GasPumpOrder>();

   
    EHLx4Computer(EHLx4Driver owner, int hwAddr, int logicId) {
        this.owner = owner;
        // Bus addresses are offset by 0x20, so hwAddr 3 becomes 0x23, inside the 0x21–0x3F range
        // that discoverDevices probes.
        this.addr = (byte) (hwAddr + 0x20);
        EHLx4Driver.logger.config("New Pomp: " + addr + "(hwaddr) added");
        this.logicId = logicId;
    }

    /**
     * Only queues the request; the poll thread later sends unblock or block and then forces
     * Fueling or Idle.
     */
    public void authorize(boolean allowDelivery) {
        GasPumpOrder order = new GasPumpOrder();
        order.setOrder(allowDelivery ? "Authorize" : "Revoke");
        addOrder(order);
    }

    @Override
    public String toString() {
        return "HADDR: " + addr;
    }
    

    /**
     * Off-hook flag from the previous status byte, so lift and hang-up are acted on once per edge
     * rather than on every poll.
     */
    private boolean prevOffHook = false;
    private int hoseLastPickedUp = 0;

    public void analizeState(byte s) {
        // Widens the signed byte to 0..255, e.g. (byte)0x86 = -122 becomes 134 = 0x86; a zero byte
        // becomes 0x100, whose low eight bits are all clear.
        int state = s > 0 ? s : 0x100 + s;

        boolean busy = (state & 0x02) == 0x02;
        boolean offHook = (state & 0x04) == 0x04;
        // Bit 0 adds 1 and bit 7 adds 2, giving hoses 1..4: status 0x86 has bit 0 clear and bit 7
        // set, so hose = 0 + 2 + 1 = 3.
        int h0 = state & 0x01;
        int h7 = (state & 0x80)>>6;
        int hoseNumber = h0 + h7 + 1;


        if (offHook) readVolume = true;

        // On a lift the state is set before the hose-up event is posted; hoseToSelect is consumed
        // by the driver right after this call returns.
        if (!prevOffHook && offHook) {
            setActiveHose(hoseNumber);
            markAsDuringAuthorization();
            hoseLastPickedUp = hoseNumber;
            BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseUpEvent(this));
            owner.hoseToSelect = hoseNumber;
        }
        // On hang-up readVolume forces one more volume read in the same cycle, so the finished
        // delivery's total is stored.
        if (prevOffHook && !offHook) {
            readVolume = true;
            setActiveHose(0);
            markAsIddle();
            BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseDownEvent(this));
        }
        prevOffHook = offHook;

    }
    
    /**
     * Ustaw status dystrybutora, na ktorym rozpoczyna nastepny etap.
     */
    public void markAsDuringAuthorization(){
        setPumpState(GasPumpState.DuringAuthorization, "Czeka na autoryzacje");
    }

    /**
     * Ustaw status dystrybutora, na ktorym rozpoczyna nastepny etap.
     */
    public void markAsIddle(){
        setPumpState(GasPumpState.Idle, "Gotowa");
    }
    
    public void markAsFueling() {
        setPumpState(GasPumpState.Fueling, "Trwa tankowanie");
    }

    public void setDeliveredVolume(double v) {
        deliveredVolume = v;
    }

    public String getDeviceAddress() {
        return "EHLx4:" + logicId;
    }

    public int getLogicNumber() {
        return logicId;
    }

    public String getPumpType() {
        return "EHLx4";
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
        return 4;
    }

    public int getLastHoseNumber() {
        return hoseLastPickedUp;
    }

    public double getLastHosePrice() {
        // Before any hose has been lifted hoseLastPickedUp is 0, so this reads slot 0, which run()
        // never fills.
        return hosePrices[hoseLastPickedUp];
    }

    public int getActiveHose() {
        return activeHose;
    }

    public void setActiveHose(int activeHose) {
        this.activeHose = activeHose;
    }

    public double getDeliveredVolume() {
        return deliveredVolume;
    }

    public void resetDeliveredVolume() {
        deliveredVolume = 0;
    }

    public void addOrder(GasPumpOrder order) {
        orders.add(order);
    }

    /**
     * Returns null when no order is queued; each call removes the order it returns.
     */
    public GasPumpOrder getOrder() {
        return orders.poll();
    }

    public double getHosePrice(int hoseId) {
        return hosePrices[hoseId];
    }

    public void setHosePrice(int hoseId, double p) {
        hosePrices[hoseId] = p;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Publishes the cached prices as price1..price4, e.g. price2=5.49, then posts a properties
     * event; the values are those read at start or set since, with no bus traffic here.
     */
    public void setFlagGetParameters(int hoseId) {
        for (int h = 1; h <= 4; h++) {
            properties.setProperty("price" + h, "" + hosePrices[h]);
        }
        BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(this));
    }

    public double getDispenserPrice() {
        // With no hose active the price of hose 1 is reported.
        return hosePrices[activeHose == 0 ? 1 : activeHose];
    }

    public void setFlagGetPrice(int hoseId) {
        BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(this));
    }

    public void setLastHosePrice(double price) {
        hosePrices[hoseLastPickedUp] = price;
    }

    /**
     * The cached price changes only when the poll thread processes this order, so getHosePrice
     * returns the old value until then.
     */
    public void setFlagHosePrice(int hoseId, double p) {
        GasPumpOrder order = new GasPumpOrder();
        order.setOrder("SetPrice");
        order.setHoseId(hoseId);
        order.setDoubleValue1(p);
        addOrder(order);
    }

    public void setFlagModifyDensity(int hoseId, double d) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setFlagReturnFromAwaria(int hoseId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Compares address strings, so ordering is textual: EHLx4:10 sorts before EHLx4:2.
     */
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
