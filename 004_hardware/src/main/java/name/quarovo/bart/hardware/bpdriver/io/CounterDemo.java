package name.quarovo.bart.hardware.bpdriver.io;

import java.net.Socket;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0004.TTDevice0004r02;
import name.quarovo.bart.util.conf.BartLogger;

public class CounterDemo implements BPDriverEventListener {

    /**
     * Static so that the listener instance can write to the connection main opened.
     */
    private static Socket socket;

    /**
     * The socket is opened before the driver starts, so events arriving during startup can be
     * written. The driver is the configured one (with its ADAM bus) and runs on a non-daemon thread.
     */
    public static void main(String args[]) throws Exception {
        socket = new Socket(System.getProperty("counterdemo.display.host", "display.example"),
                Integer.getInteger("counterdemo.display.port", 4663));
        BartLogger.configure();
        CounterDemo cd = new CounterDemo();
        BrokerEvent.getInstance().addListener(cd);
        BPDriver.runInBackground(false);
    }

    int counter = 0;

    public void bpdriverEventOccured(BPDriverEvent e) {
        if (e instanceof DigitalInputLineEvent) {
            DigitalInputLineEvent dil = (DigitalInputLineEvent) e;
            // Adam4052 posts Low when a line's bit goes from set to clear, so each such change
            // counts once and High events are ignored.
            if (dil.getDigitalInputState() != DigitalInputState.Low)
                return;

            switch (dil.getLineNumber()) {
                case 0:
                case 1:
                    counter++;
                    break;
                case 2:
                case 3:
                    counter--;
                    break;
                default:
                    break;
            }
            if (counter < 0) counter = 0;
            if (counter > 255) counter = 255;
            try {
                // If the write fails, the counter keeps its new value and the next event sends it
                // again.
                TTDevice0004r02.displayByte(socket.getOutputStream(), 1, counter);
            } catch (Exception e1) {
                //ignore
            }
        }
    }
}
