/*
 * Links buses, brokers and the table of known devices. A singleton, created on first use, runs a
 * daemon thread that every 10 ms drains the queue of posted events, records detected devices,
 * hands the batch to every broker, then forgets dropped devices. Buses and brokers each run on
 * their own thread, in separate groups under a common parent group. After askForTermination the
 * loop ends; buses are terminated and waited for, queued events are flushed, and brokers are
 * terminated.
 */
package name.quarovo.bart.hardware.bpdriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDropEvent;

public final class BPDriverBusHolder implements Runnable {
    private static BPDriverBusHolder busHolder = null;
    /**
     * The first call creates the holder and so starts its dispatch thread.
     */
    public static BPDriverBusHolder getInstance(){
        if(busHolder == null){
            busHolder = new BPDriverBusHolder();
        }
        return busHolder;
    }

    private ThreadGroup bpDriverThreadGroup   = new ThreadGroup("BP Driver");
    private ThreadGroup busThreadGroup        = new ThreadGroup(bpDriverThreadGroup,"BP Driver busses");
    private ThreadGroup brokerThreadGroup     = new ThreadGroup(bpDriverThreadGroup,"BP Driver brokers");
    /**
     * Once set, the run loop exits and the shutdown sequence begins; nothing resets it.
     */
    private boolean pleaseTerminate = false;
    /**
     * Filled by postEvent and postEvents from any thread and drained by pushEventsToBrokers,
     * always under this list's own monitor.
     */
    private final ArrayList<BPDriverEvent> deviceEvents  = new ArrayList<BPDriverEvent>();
    /**
     * Keyed by device address; a later detection at the same address replaces the earlier entry.
     */
    private final HashMap<String, BPDriverDevice> devices = new HashMap<String, BPDriverDevice>();
    private final Set<BPDriverBus> busses = new HashSet<BPDriverBus>();
    private final Set<BPDriverBroker> brokers    = new HashSet<BPDriverBroker>();

    /**
     * Daemon thread, so the holder alone does not keep the JVM alive.
     */
    private BPDriverBusHolder() {
        Thread thread = new Thread(this.bpDriverThreadGroup, this, "Bus Holder");
        thread.setDaemon(true);
        thread.start();
    }

    public void askForTermination(){
        pleaseTerminate = true;
    }
    /**
     * The broker thread starts before the broker joins the set, so it may run briefly before it
     * receives any events.
     */
    public void addBroker(BPDriverBroker broker){
        System.out.println("   + broker: "+broker);
        Thread thread = new Thread(this.brokerThreadGroup, broker, broker.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        synchronized(brokers){
            brokers.add(broker);
        }
    }
    /**
     * Unlike broker threads, bus threads are not daemons.
     */
    public synchronized void addBus(BPDriverBus bus){
        System.out.println("   + bus: "+bus);
        Thread thread = new Thread(this.busThreadGroup, bus, bus.getClass().getSimpleName()+" @ "+bus.getBusName());
        thread.start();
        busses.add(bus);
    }
    /**
     * Terminates and removes every bus with this name; a name that matches nothing is ignored.
     */
    public synchronized void deleteBus(String busName){
        Iterator<BPDriverBus> iterator = busses.iterator();
        while(iterator.hasNext()){
            BPDriverBus bus = iterator.next();
            if(bus.getBusName().equals(busName)){
                bus.terminate();
                iterator.remove();
            }
        }
    }
    private synchronized void terminateAllBusses(){
        Iterator<BPDriverBus> i = busses.iterator();
        while(i.hasNext()){
            i.next().terminate();
        }
        // Counts 1 ms loop passes, so the wait lasts at least this many ms: three buses give 2000
        // + 500 × 3 = 3500.
        int timeout = 2000+500* busses.size();
        boolean notTerminated = true;
        while(timeout-- > 0 && (notTerminated)){
            sleep(1);
            i=busses.iterator();
            notTerminated=false;
            while(i.hasNext()){
                if(!i.next().isTerminated()){
                    notTerminated=true;
                    break;
                }
            }
            // Progress is printed whenever the remaining count is a multiple of 100.
            if(timeout%100==0){
                System.out.println("BP DRIVER NOT TERMINATED: "+notTerminated+" timeout left: "+timeout+" ms");
            }
        }
        if(!notTerminated){
            System.out.println("BP FRIVER TERMINATED: "+notTerminated+" timeout left: "+timeout+" ms");
        }
        // Cleared even when the wait ran out.
        busses.clear();
    }
    private void terminateAllBrokers() {
        synchronized(brokers){
            Iterator<BPDriverBroker> i = brokers.iterator();
            while(i.hasNext()){
                i.next().terminate();
            }
            brokers.clear();
        }
    }
    private void pushEventsToBrokers() {
        ArrayList<BPDriverEvent> events = null;
        synchronized(deviceEvents){
            // Copy-and-clear under the lock keeps posting threads blocked only briefly, and
            // brokers are called without holding deviceEvents.
            events = (ArrayList<BPDriverEvent>)deviceEvents.clone();
            deviceEvents.clear();
        }

        if(events.size() == 0) {
            return;
        }
        // Detected devices are registered before brokers see the batch, and dropped devices are
        // removed only afterwards, so getDevice finds both kinds during dispatch.
        for(BPDriverEvent event : events){
            if(event instanceof DeviceDetectedEvent){
                synchronized(devices){
                    devices.put(event.getSourceDevice().getDeviceAddress(),event.getSourceDevice());
                }
            }
        }
        synchronized (brokers) {
                Iterator<BPDriverBroker> i = brokers.iterator();
                while (i.hasNext()) {
                    BPDriverBroker broker = i.next();
                    broker.dispatchEvents(events);
                }
        }
        for(BPDriverEvent event : events){
            if(event instanceof DeviceDropEvent){
                synchronized(devices){
                    // The two-argument remove deletes the entry only if the address still maps to
                    // an equal device, so a newer device detected at that address stays.
                    devices.remove(event.getSourceDevice().getDeviceAddress(), event.getSourceDevice());
                }
            }
        }

        events.clear();
    }
    public void run() {
        while (!pleaseTerminate) {
            sleep(10);
            pushEventsToBrokers();
        }
        // Buses stop first so their final events are queued, those are flushed once to the
        // still-running brokers, and only then are brokers terminated.
        terminateAllBusses();
        pushEventsToBrokers();
        terminateAllBrokers();
    }
    public void postEvent(BPDriverEvent event) {
        if(event==null){
            throw new IllegalArgumentException("event == null");
        }
        synchronized(deviceEvents){
            deviceEvents.add(event);
        }
    }
    /**
     * Adds the batch under one lock so its events stay together in the queue; unlike postEvent,
     * the elements are not checked for null.
     */
    public void postEvents(List<BPDriverEvent> events) {
        synchronized(deviceEvents){
            deviceEvents.addAll(events);
        }
    }
    public BPDriverDevice getDevice(String addr){
        BPDriverDevice device;
        synchronized (devices) {
            device = devices.get(addr);
        }
        return device;
    }
    /**
     * Returns a shallow copy: later detections and drops don't change it, but the device objects
     * are shared.
     */
    public Map<String, BPDriverDevice> getDevices() {
        Map<String, BPDriverDevice> retVal;
        synchronized (devices) {
            retVal = (Map<String, BPDriverDevice>)devices.clone();
        }
        return retVal;
    }
    public ThreadGroup getBusThreadGroup(){
        return busThreadGroup;
    }
    /**
     * An interrupt is swallowed, so the caller just goes on.
     */
    private void sleep(long time){
        try{Thread.sleep(time);}catch(InterruptedException ex){}
    }
}
