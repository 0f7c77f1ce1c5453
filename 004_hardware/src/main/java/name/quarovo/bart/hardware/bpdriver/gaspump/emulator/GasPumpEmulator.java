/*
 * Each window is a BPDriverBus of five VirtualGasPumps, and each pump is announced as detected
 * when the window is built. run() is the bus thread. Every 100 ms it takes each pump's queued
 * client orders and applies them with execOrder, adds volume to a delivering pump under the pump's
 * lock, and queues that tab's label refresh on the Swing event thread. The Swing buttons call the
 * pump directly. terminate() disposes the window, whose windowClosed listener sets the flag that
 * ends run(). main edits the saved configuration rather than opening a window.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump.emulator;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpOrder;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpState;
import name.quarovo.bart.util.conf.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Swing window standing in for a bus of five fuel pumps NAME:1..NAME:5, one tab a pump (like
 * BPDriverBusEmulator). The buttons lift and hang up a hose; the window plays the pump computer:
 * it carries out the orders the pumps queue, and an authorised pump counts volume while its hose is
 * up.
 */
public class GasPumpEmulator extends JFrame implements BPDriverBus {

    /**
     * The same key names the configuration entries that main adds or deletes and forms part of the
     * window title.
     */
    public static final String CONFIG_KEY = GasPumpEmulator.class.getSimpleName();

    static final int PUMP_COUNT = 5;
    static final int HOSE_COUNT = 4;
    /** Litres counted each 100 ms while a pump delivers. */
    static final double LITRES_PER_TICK = 0.1;

    private final String busName;
    private final List<PumpPanel> panels = new ArrayList<PumpPanel>();
    /**
     * Set on the Swing thread by windowClosed and read by the run() loop.
     */
    private boolean pleaseTerminate = false;
    private boolean terminated = false;

    public GasPumpEmulator(String busName) {
        super(CONFIG_KEY + " @ " + busName);
        this.busName = busName;
        JTabbedPane jTabbedPane1 = new JTabbedPane();
        // Clicking the window's close box does nothing. Only dispose(), called from terminate(),
        // closes it and so ends the loop.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                pleaseTerminate = true;
            }
        });
        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);
        // Pumps are numbered 1..PUMP_COUNT, which gives addresses such as "BUS1:3".
        for (int i = 1; i <= PUMP_COUNT; i++) {
            VirtualGasPump pump = new VirtualGasPump(busName + ":" + i, HOSE_COUNT);
            for (int h = 1; h <= HOSE_COUNT; h++) {
                // Every hose starts at the same price of 5.49 until a SetPrice order changes it.
                pump.setHosePrice(h, 5.49);
            }
            PumpPanel panel = new PumpPanel(pump);
            panels.add(panel);
            // Detection is posted from the constructor, before run() has started.
            BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(pump));
            jTabbedPane1.addTab("" + i, panel);
        }
        pack();
    }

    /**
     * Builds one window per element with load="true"; its name is the bus name.
     */
    public static void loadConfiguration(NodeList elements) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element busConf = (Element) elements.item(i);
            // Only the exact text "true" loads the bus. "TRUE" or a missing attribute skips it.
            if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
                BPDriverBusHolder.getInstance().addBus(new GasPumpEmulator(busConf.getAttribute("name")));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(CONFIG_KEY + " +NAME");
            System.out.println(CONFIG_KEY + " -NAME");
            return;
        }
        Element bpDriver = Configuration.getInstance().getElement("BPDriver");
        // "+NAME" adds the bus entry and "-NAME" removes it. Any other argument changes nothing,
        // but the configuration is still saved.
        if (args[0].startsWith("+")) {
            ConfHelper.confAddBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }
        if (args[0].startsWith("-")) {
            ConfHelper.confDeleteBus(bpDriver, CONFIG_KEY, args[0].substring(1));
        }
        Configuration.getInstance().saveConfiguration();
    }

    /**
     * Carries out one order a client gave the pump, as its computer would.
     */
    static void execOrder(VirtualGasPump pump, GasPumpOrder order) {
        String o = order.getOrder();
        // The state is read once, so all checks below use the state from before this order. An
        // order changes the state at most once.
        GasPumpState state = pump.getPumpState();
        // Authorize is ignored unless the pump is waiting for authorisation, so a repeat while
        // fueling has no effect.
        if (o.equals("Authorize") && state == GasPumpState.DuringAuthorization) {
            pump.setPumpState(GasPumpState.Fueling, "Zautoryzowano");
        }
        // Revoke moves a fueling pump back to waiting. The delivered volume is kept.
        if (o.equals("Revoke") && state == GasPumpState.Fueling) {
            pump.setPumpState(GasPumpState.DuringAuthorization, "Zabroniono");
        }
        if (o.equals("SetPrice")) {
            pump.setHosePrice(order.getHoseId(), order.getDoubleValue1());
        }
        if (o.equals("SetDensity")) {
            // Density is only stored as a property such as "density2", with nothing else acting on
            // it here.
            pump.getProperties().setProperty("density" + order.getHoseId(), "" + order.getDoubleValue1());
        }
        if (o.equals("GetPrice")) {
            BPDriverBusHolder.getInstance().postEvent(new GasPumpGetPriceEvent(pump));
        }
        if (o.equals("PumpProperties")) {
            // The properties are filled in before the event is posted, so a handler reads "hoses"
            // and "price1".."price4" already set.
            pump.getProperties().setProperty("hoses", "" + pump.getHoseCount());
            for (int h = 1; h <= pump.getHoseCount(); h++) {
                pump.getProperties().setProperty("price" + h, "" + pump.getHosePrice(h));
            }
            BPDriverBusHolder.getInstance().postEvent(new GasPumpPropertiesEvent(pump));
        }
        if (o.equals("ClearStop") && state == GasPumpState.Error) {
            // Leaving Error with a hose still up goes straight to waiting for authorisation, as
            // lift() would have done.
            if (pump.getActiveHose() == 0) {
                pump.setPumpState(GasPumpState.Idle, "Gotowa");
            } else {
                pump.setPumpState(GasPumpState.DuringAuthorization, "Czeka na autoryzacje");
            }
        }
    }

    /**
     * Every 100 ms: the queued orders, the volume of delivering pumps, the tabs' labels.
     */
    public void run() {
        // The window is shown from the bus thread when the bus starts, not in the constructor.
        setVisible(true);
        while (!pleaseTerminate) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            for (PumpPanel panel : panels) {
                VirtualGasPump pump = panel.pump;
                // All orders queued since the last tick are applied in arrival order before volume
                // is counted.
                for (GasPumpOrder o = pump.getOrder(); o != null; o = pump.getOrder()) {
                    execOrder(pump, o);
                }
                // Holding the pump's lock keeps lift() from resetting the volume between the read
                // and the write below.
                synchronized (pump) {
                    if (pump.getPumpState() == GasPumpState.Fueling) {
                        // At 0.1 l per 100 ms a pump delivers about 1 l/s. Rounding to hundredths
                        // removes drift: 0.2 + 0.1 gives 0.30000000000000004, which becomes 0.3.
                        pump.setDeliveredVolume(Math.round((pump.getDeliveredVolume() + LITRES_PER_TICK) * 100) / 100.0);
                    }
                }
                // The panel is the Runnable, so label updates run on the Swing event thread.
                EventQueue.invokeLater(panel);
            }
        }
        terminated = true;
    }

    public String getBusName() {
        return busName;
    }

    public void terminate() {
        // dispose() leads to windowClosed, which ends run().
        dispose();
    }

    public boolean isTerminated() {
        return terminated;
    }

    public String getBusInfo() {
        return CONFIG_KEY + " @ " + busName + ": " + PUMP_COUNT + " dystrybutorow";
    }

    /**
     * One tab: the hose to lift, the buttons, and the pump's state; run() refreshes the labels.
     */
    private static class PumpPanel extends JPanel implements Runnable {
        private final VirtualGasPump pump;
        /**
         * The items are Integer 1..hoseCount, and lift's listener casts the selected item back to
         * Integer.
         */
        private final JComboBox hose = new JComboBox();
        private final JLabel state = new JLabel();
        private final JLabel activeHose = new JLabel();
        private final JLabel volume = new JLabel();
        private final JLabel prices = new JLabel();

        PumpPanel(final VirtualGasPump pump) {
            super(new GridLayout(0, 2, 4, 4));
            this.pump = pump;
            for (int h = 1; h <= pump.getHoseCount(); h++) {
                hose.addItem(Integer.valueOf(h));
            }
            JButton lift = new JButton("Podnie\u015b w\u0105\u017c");
            lift.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pump.lift(((Integer) hose.getSelectedItem()).intValue());
                    // Listeners already run on the event thread, so labels refresh at once without
                    // waiting for the next tick.
                    run();
                }
            });
            JButton hangUp = new JButton("Odwie\u015b w\u0105\u017c");
            hangUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pump.hangUp();
                    run();
                }
            });
            JButton stop = new JButton("Stop");
            stop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Once in Error the pump stays there through lift and hang-up until a
                    // ClearStop order.
                    pump.setPumpState(GasPumpState.Error, "Stop");
                    run();
                }
            });
            add(new JLabel("Dystrybutor " + pump.getDeviceAddress()));
            add(stop);
            add(hose);
            add(lift);
            add(new JLabel());
            add(hangUp);
            add(new JLabel("Stan:"));
            add(state);
            add(new JLabel("W\u0105\u017c:"));
            add(activeHose);
            add(new JLabel("Obj\u0119to\u015b\u0107 [l]:"));
            add(volume);
            add(new JLabel("Ceny:"));
            add(prices);
            // Fills the labels once, before run() starts refreshing them.
            run();
        }

        public void run() {
            state.setText("" + pump.getPumpState());
            state.setToolTipText(pump.getPumpStateDescription());
            activeHose.setText("" + pump.getActiveHose());
            volume.setText(String.format("%.2f", pump.getDeliveredVolume()));
            String p = "";
            for (int h = 1; h <= pump.getHoseCount(); h++) {
                // Four hoses at 5.49 read "1: 5.49  2: 5.49  3: 5.49  4: 5.49", with the trailing
                // spaces trimmed.
                p += h + ": " + pump.getHosePrice(h) + "  ";
            }
            prices.setText(p.trim());
        }
    }
}
