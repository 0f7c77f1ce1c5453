/*
 * Keeps one pump's state, hoses, prices and delivered volume behind its own monitor, so the Swing
 * buttons, the driver thread and client calls can share it. Client calls only enqueue named orders
 * on a lock-free queue. The driver takes them in order with getOrder and applies them through the
 * synchronized setters. lift and hangUp change the state and post the hose events while holding
 * the lock.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.emulator;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;

/**
 * Pump as the program sees it, for a driver that has no pump class of its own (the emulator's
 * tabs, TychyDriver). Orders from clients (Authorize, Revoke, SetPrice, SetDensity, GetPrice,
 * PumpProperties, ClearStop) are queued for the driver, which takes them with getOrder; lifting and
 * hanging up the hose post the hose events.
 */
public class VirtualGasPump implements GasPump {

    private final String deviceAddress;
    /**
     * The array has hoseCount + 1 slots, so hoses index 1..hoseCount directly. Slot 0 is reached
     * only while no hose has been lifted yet.
     */
    private final double[] hosePrices;
    /**
     * Client threads add and the driver thread polls, so the queue needs no lock of its own.
     */
    private final ConcurrentLinkedQueue<GasPumpOrder> orders = new ConcurrentLinkedQueue<GasPumpOrder>();
    private final Properties properties = new Properties();
    private GasPumpState pumpState = GasPumpState.Idle;
    private String description = "Gotowa";
    /**
     * 0 means no hose is up. lastHose keeps the hose of the last delivery after hang-up.
     */
    private int activeHose = 0;
    private int lastHose = 0;
    private double deliveredVolume = 0;

    public VirtualGasPump(String deviceAddress, int hoseCount) {
        this.deviceAddress = deviceAddress;
        this.hosePrices = new double[hoseCount + 1];
    }

    /** Hose lifted: a new delivery starts and waits for authorisation. */
    public synchronized void lift(int hose) {
        // A second lift while a hose is up is ignored, so the running delivery and its volume stay
        // as they are.
        if (activeHose != 0) {
            return;
        }
        activeHose = hose;
        lastHose = hose;
        deliveredVolume = 0;
        // A pump in Error keeps that state, but the hose is still recorded and the event still
        // posted.
        if (pumpState != GasPumpState.Error) {
            setPumpState(GasPumpState.DuringAuthorization, "Czeka na autoryzacje");
        }
        BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseUpEvent(this));
    }

    /** Hose hung up: the delivery ends with its volume and the hose's price. */
    public synchronized void hangUp() {
        // Hanging up with no hose up does nothing and posts no event.
        if (activeHose == 0) {
            return;
        }
        activeHose = 0;
        if (pumpState != GasPumpState.Error) {
            setPumpState(GasPumpState.Idle, "Gotowa");
        }
        BPDriverBusHolder.getInstance().postEvent(new GasPumpHoseDownEvent(this));
    }

    public synchronized void setPumpState(GasPumpState state, String description) {
        this.pumpState = state;
        this.description = description;
    }

    public synchronized void setDeliveredVolume(double volume) {
        deliveredVolume = volume;
    }

    public void addOrder(GasPumpOrder order) {
        orders.add(order);
    }

    /** @return the oldest order not yet taken, or null */
    public GasPumpOrder getOrder() {
        return orders.poll();
    }

    private void order(String name, int hoseId, double value) {
        GasPumpOrder order = new GasPumpOrder();
        order.setOrder(name);
        order.setHoseId(hoseId);
        order.setDoubleValue1(value);
        addOrder(order);
    }

    public void authorize(boolean authorized) {
        // The order carries the hose that is up when it is queued, 0 if none is.
        order(authorized ? "Authorize" : "Revoke", activeHose, 0);
    }

    public void setFlagHosePrice(int hoseNumber, double price) {
        order("SetPrice", hoseNumber, price);
    }

    public void setFlagModifyDensity(int hoseNumber, double density) {
        order("SetDensity", hoseNumber, density);
    }

    public void setFlagGetParameters(int hoseId) {
        order("PumpProperties", hoseId, 0);
    }

    public void setFlagGetPrice(int hoseId) {
        order("GetPrice", hoseId, 0);
    }

    public void setFlagReturnFromAwaria(int hoseId) {
        order("ClearStop", hoseId, 0);
    }

    public synchronized void setHosePrice(int hoseId, double price) {
        hosePrices[hoseId] = price;
    }

    public synchronized double getHosePrice(int hoseNumber) {
        return hosePrices[hoseNumber];
    }

    public synchronized void setLastHosePrice(double price) {
        // Before any lift, lastHose is 0, so this writes slot 0, which no hose reads.
        hosePrices[lastHose] = price;
    }

    public synchronized double getLastHosePrice() {
        return hosePrices[lastHose];
    }

    /** @return the price the pump shows: of the hose in use, else of the last one (hose 1 at first) */
    public synchronized double getDispenserPrice() {
        // Before the first lift this falls back to hose 1's price.
        return hosePrices[lastHose == 0 ? 1 : lastHose];
    }

    public synchronized GasPumpState getPumpState() {
        return pumpState;
    }

    public synchronized String getPumpStateDescription() {
        return description;
    }

    public int getHoseCount() {
        // The spare slot 0 is not counted, so an array of 5 gives 4 hoses.
        return hosePrices.length - 1;
    }

    public synchronized int getLastHoseNumber() {
        return lastHose;
    }

    public synchronized int getActiveHose() {
        return activeHose;
    }

    public synchronized double getDeliveredVolume() {
        return deliveredVolume;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getPumpType() {
        return getClass().getSimpleName();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceDescription() {
        return "Dystrybutor " + deviceAddress;
    }

    public String getDeviceInfo() {
        return getPumpType() + " " + deviceAddress + ": " + description;
    }

    public int compareTo(BPDriverDevice o) {
        // Orders pumps by their address text, so "BUS1:10" sorts before "BUS1:2".
        return getDeviceAddress().compareTo(o.getDeviceAddress());
    }

    @Override
    public String toString() {
        return getDeviceInfo();
    }
}
