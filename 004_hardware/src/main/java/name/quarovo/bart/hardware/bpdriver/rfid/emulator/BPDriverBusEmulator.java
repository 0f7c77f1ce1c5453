/*
 * A Swing window that stands in for a hardware bus and shows each emulated device as a tab. The
 * constructor builds the tabbed pane, stores the bus name and adds one AcateDevicePanel, which is
 * announced to BPDriverBusHolder as a detected device. configure creates such a bus and registers
 * it with the holder. run shows the window and polls pleaseTerminate every 10 ms until the
 * window-closed handler sets it, then marks the bus terminated. With the default
 * DO_NOTHING_ON_CLOSE, the window only closes through dispose, for example via terminate.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.emulator;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;

public class BPDriverBusEmulator extends JFrame implements BPDriverBus {
	
	private final String busName;
	
        public BPDriverBusEmulator(String busName) {
		initComponents();
		
		this.busName = busName;
		
		addDevice(new AcateDevicePanel(this));
        }
        
        private void addDevice(BPDriverDevice device) {
		// The detection event is posted before the panel is placed in a tab.
		BPDriverBusHolder.getInstance().postEvent(DeviceDetectedEvent.generate(device));
		// The cast requires every device added here to be a JPanel.
		jTabbedPane1.add((JPanel)device);
		// The window was packed empty in initComponents; it is sized again to show the new tab.
		pack();
        }
        
	public static BPDriverBus configure(String busName) {
		BPDriverBusEmulator bus = new BPDriverBusEmulator(busName);
                
                BPDriverBusHolder.getInstance().addBus(bus);
                
                return bus;
	}
       
        /** This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {
                jTabbedPane1 = new JTabbedPane();

                // The close button does nothing here, and windowClosed fires only after dispose.
                setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
                addWindowListener(new WindowAdapter() {
                        public void windowClosed(WindowEvent evt) {
                                formWindowClosed(evt);
                        }
                });
                getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

                pack();
        }
    
    
	private void formWindowClosed(WindowEvent evt) {
		// Setting this flag lets the polling loop in run end.
		pleaseTerminate = true;
	}
	
	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				BPDriverBusEmulator d = new BPDriverBusEmulator("EMU1");
                                // main switches to dispose-on-close, so the close button leads to
                                // windowClosed and termination.
                                d.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                                d.setVisible(true);
                                
                                new BrokerConsole();
				BrokerEvent.getInstance();
                                
                                // main registers the bus itself rather than going through
                                // configure.
                                BPDriverBusHolder.getInstance().addBus(d);
			}
		});
	}
    
	public String getBusName() {
		return busName;
	}
	
	/**
	 * These flags are volatile because the event thread writes pleaseTerminate while the thread
	 * inside run reads it, and the reverse holds for terminated.
	 */
	private volatile boolean pleaseTerminate = false;
	private volatile boolean terminated = false;
        private JTabbedPane jTabbedPane1;
    
	/**
	 * Disposing fires windowClosed, which sets pleaseTerminate and ends run. isTerminated turns
	 * true only after that.
	 */
	public void terminate() {
		dispose();
	}
	
	public boolean isTerminated() {
		return terminated;
	}
	
	public void run() {
		this.setVisible(true);
		// keep running until the window has been closed
		while (!pleaseTerminate) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
			}
		}
		terminated = true;
	}

	public String getBusInfo() {
		return "Wypełnić danymi";
	}
}
