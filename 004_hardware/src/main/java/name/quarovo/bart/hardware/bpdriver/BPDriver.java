/*
 * Starts the hardware driver layer as a service hosted by MultiServer. Built without arguments, it
 * reads the "BPDriver" element from the global configuration, starts each active broker listed
 * there and hands each driver class the configuration elements tagged with its key. Built with an
 * explicit set of buses, it ignores configuration, starts a fixed set of brokers and registers
 * those buses with the shared BPDriverBusHolder, which starts a thread for each. Stopping only
 * flags the bus holder, whose own thread then winds down buses and brokers.
 */
package name.quarovo.bart.hardware.bpdriver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerRMI;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerSocketServer;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.disp.cametwister.TwisterTOR100;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0004.AADisplayBus;
import name.quarovo.bart.hardware.bpdriver.gaspump.Nvg.NvgDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.Pcs.PcsDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.CompacC4000Driver;
import name.quarovo.bart.hardware.bpdriver.gaspump.emulator.GasPumpEmulator;
import name.quarovo.bart.hardware.bpdriver.gaspump.galileo.GalileoDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.ttsoft.TTSoftDriver;
import name.quarovo.bart.hardware.bpdriver.id.arh.ArhCrd121;
import name.quarovo.bart.hardware.bpdriver.id.barcode.HoneywellBarCodeReader;
import name.quarovo.bart.hardware.bpdriver.id.barcode.MikrokontrolaDirectReader;
import name.quarovo.bart.hardware.bpdriver.id.barcode.SimpleBarCodeReader;
import name.quarovo.bart.hardware.bpdriver.id.vivo.VivoDesktopReader;
import name.quarovo.bart.hardware.bpdriver.io.adam.AdamBus;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateExtendedBus;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006Server;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0015.TTDevice0015;
import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399AccessControler;
import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399CardCoder;
import name.quarovo.bart.hardware.bpdriver.rfid.uniparking.UniParkingBarCodeReader;
import name.quarovo.bart.hardware.bpdriver.rfid.uniparking.UniParkingController;
import name.quarovo.bart.hardware.bpdriver.rfid.uniparking.UniParkingPayMachine;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.multiserver.MultiServer;
import name.quarovo.bart.util.multiserver.ServerService;

import org.w3c.dom.Element;

public class BPDriver implements ServerService {
    /**
     * Standalone entry point: runs the driver with one preconfigured TTDevice0006Server bus and no
     * configuration, passing false where runInBackground below passes its daemonThread flag.
     */
    public static void main( String[] args ) throws Exception {
        List<ServerService> services = new ArrayList<ServerService>();
        Set<BPDriverBus> busses = new HashSet<BPDriverBus>();
        busses.add(new TTDevice0006Server());

        services.add(new BPDriver(busses));
        MultiServer.runInBackground(false,services);
    }
    /**
     * Starts the configuration-driven driver under MultiServer; the daemonThread flag is passed
     * straight through.
     */
    public static void runInBackground(boolean daemonThread) throws BartException{
        List<ServerService> services = new ArrayList<ServerService>();
        services.add(new BPDriver());
        MultiServer.runInBackground(daemonThread,services);
    }

    /**
     * Null selects the preconfigured-bus path in startServerService; only the no-argument
     * constructor sets it.
     */
    private final Element bpDriverConf;
    /**
     * Used only when bpDriverConf is null; filled by the second constructor.
     */
    private final Set<BPDriverBus> preconfiguredBusses = new HashSet<BPDriverBus>();
    public BPDriver() throws BartException {
        bpDriverConf = Configuration.getInstance().getElement("BPDriver");
    }
    /**
     * No configuration is read; the given buses are copied into this object's own set, so later
     * changes to the caller's set are not seen here.
     */
    public BPDriver(Set<BPDriverBus> busses) throws BartException {
        this.bpDriverConf =null;
        preconfiguredBusses.addAll(busses);
    }
    public void startServerService() {
        if (this.bpDriverConf != null) {
            // Each Broker child is handled on its own; only those whose active attribute is
            // exactly "true" are started, so values such as "TRUE" or "yes" leave the broker off.
            List<Element> brokers = DOMUtil.getChildElements(this.bpDriverConf, "Broker");
            for (int i = 0; i < brokers.size(); i++) {
                Element el = brokers.get(i);
                if (el.getAttribute("active").equals(Boolean.toString(true))) {
                    // Types are matched exactly and case-sensitively; an unknown type starts
                    // nothing, and the created broker objects are not kept by this class.
                    if (el.getAttribute("type").equals("SocketServer"))
                        new BrokerSocketServer();
                    if (el.getAttribute("type").equals("Console"))
                        new BrokerConsole();
                    if (el.getAttribute("type").equals("BrokerEvent"))
                        BrokerEvent.getInstance();
                    if (el.getAttribute("type").equals("BrokerEvent"))
                        BrokerEvent.getInstance();
                    if (el.getAttribute("type").equals("RMI"))
                        new BrokerRMI();
                }
            }

            // getElementsByTagName searches all descendants of the BPDriver element, not just
            // direct children, and returns an empty list when a driver has no entries.
            SimpleBarCodeReader.loadConfiguration(this.bpDriverConf.getElementsByTagName(SimpleBarCodeReader.CONFIG_KEY));
            HoneywellBarCodeReader.loadConfiguration(this.bpDriverConf.getElementsByTagName(HoneywellBarCodeReader.CONFIG_KEY));
            ArhCrd121.loadConfiguration(this.bpDriverConf.getElementsByTagName(ArhCrd121.CONFIG_KEY));
            VivoDesktopReader.loadConfiguration(this.bpDriverConf.getElementsByTagName(VivoDesktopReader.CONFIG_KEY));
            TTSoftBus.loadConfiguration(this.bpDriverConf.getElementsByTagName(TTSoftBus.CONFIG_KEY));
            TTDevice0002.loadConfiguration(this.bpDriverConf.getElementsByTagName(TTDevice0002.CONFIG_KEY));
            TTDevice0015.loadConfiguration(this.bpDriverConf.getElementsByTagName(TTDevice0015.CONFIG_KEY));
            AcateExtendedBus.loadConfiguration(this.bpDriverConf.getElementsByTagName(AcateExtendedBus.CONFIG_KEY));
            TTDevice0006Server.loadConfiguration(this.bpDriverConf.getElementsByTagName(TTDevice0006Server.CONFIG_KEY));
            AdamBus.loadConfiguration(this.bpDriverConf.getElementsByTagName(AdamBus.CONFIG_KEY));
            TwisterTOR100.loadConfiguration(this.bpDriverConf.getElementsByTagName(TwisterTOR100.CONFIG_KEY));
            GasPumpEmulator.loadConfiguration(this.bpDriverConf.getElementsByTagName(GasPumpEmulator.CONFIG_KEY));
            CompacC4000Driver.loadConfiguration(this.bpDriverConf.getElementsByTagName(CompacC4000Driver.CONFIG_KEY));
            GalileoDriver.loadConfiguration(this.bpDriverConf.getElementsByTagName(GalileoDriver.CONFIG_KEY));
            NvgDriver.loadConfiguration(this.bpDriverConf.getElementsByTagName(NvgDriver.CONFIG_KEY));
            TTSoftDriver.loadConfiguration(this.bpDriverConf.getElementsByTagName(TTSoftDriver.CONFIG_KEY));
            PcsDriver.loadConfiguration(this.bpDriverConf.getElementsByTagName(PcsDriver.CONFIG_KEY));
            MikrokontrolaDirectReader.loadConfiguration(this.bpDriverConf.getElementsByTagName("MikrokontrolaDirectReader"));
            AADisplayBus.loadConfiguration(this.bpDriverConf.getElementsByTagName(AADisplayBus.CONFIG_KEY));
            Unicard399CardCoder.loadConfiguration(this.bpDriverConf.getElementsByTagName("Unicard399CardCoder"));
            Unicard399AccessControler.loadConfiguration(this.bpDriverConf.getElementsByTagName("Unicard399AccessControler"));
            UniParkingController.loadConfiguration(this.bpDriverConf.getElementsByTagName(UniParkingController.CONFIG_KEY));
            UniParkingPayMachine.loadConfiguration(this.bpDriverConf.getElementsByTagName(UniParkingPayMachine.CONFIG_KEY));
            UniParkingBarCodeReader.loadConfiguration(this.bpDriverConf.getElementsByTagName(UniParkingBarCodeReader.CONFIG_KEY));
        }else{
            // Fallback path: the event, console and RMI brokers are always started, then each
            // preconfigured bus is added to the holder, which starts a thread for it.
            BrokerEvent.getInstance();
            new BrokerConsole();
            new BrokerRMI();
            for(BPDriverBus bus : preconfiguredBusses){
                BPDriverBusHolder.getInstance().addBus(bus);
            }
        }
    }
    /**
     * Returns at once; buses and brokers are shut down later by the holder's own thread.
     */
    public void stopServerService() {
        BPDriverBusHolder.getInstance().askForTermination();
    }
    /**
     * No periodic work here; event forwarding runs on the bus holder thread.
     */
    public void cyclicServerServiceCall(){}
}
