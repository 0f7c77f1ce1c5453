/*
 * Keeps two counters from digital input events and shows them on a seven-segment display reached
 * over one TCP socket. The constructor opens the socket, and startServerService and
 * stopServerService join and leave the BrokerEvent broker. bpdriverEventOccured changes the
 * counters, and each cyclicServerServiceCall clamps them and sends both to the display.
 */
package name.quarovo.bart.hardware.bpdriver.parkingcounter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.disp.ttd0004.TTDevice0004r02;
import name.quarovo.bart.hardware.bpdriver.io.DigitalInputLineEvent;
import name.quarovo.bart.hardware.bpdriver.io.DigitalInputState;
import name.quarovo.bart.util.multiserver.ServerService;

public class ParkingCounterService implements ServerService,
		BPDriverEventListener {
	private Socket socket;
	/**
	 * Starts at its upper bound. The 0 to 140 range is enforced only in cyclicServerServiceCall,
	 * so between calls the value can leave it.
	 */
	private int counterExt = 140;
	private int counterInt = 101;
	private List<History> history = new ArrayList<History>();

	public ParkingCounterService() {
		try {
			// Host and port come from system properties with defaults. If connecting fails, socket
			// stays null and every later send fails inside a catch that only prints.
			socket = new Socket(System.getProperty("parkingcounter.display.host", "192.168.0.27"),
					Integer.getInteger("parkingcounter.display.port", 4002));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startServerService() {
		BrokerEvent.getInstance().addListener(this);
	}

	public void stopServerService() {
		BrokerEvent.getInstance().removeListener(this);
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cyclicServerServiceCall() {
		if (counterExt < 0)
			counterExt = 0;
		if (counterInt < 0)
			counterInt = 0;
		if (counterExt > 140)
			counterExt = 140;
		if (counterInt > 101)
			counterInt = 101;
		try {
			// Display address 2 shows counterExt and address 1 shows counterInt.
			sendToDisplay(socket.getOutputStream(), 2, counterExt);
			sendToDisplay(socket.getOutputStream(), 1, counterInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wyświetla na wyświetlaczu siedmiosegmentowym wybraną wartość
	 * 
	 * @param os
	 * @param adres
	 * @throws IOException 
	 */
	private void sendToDisplay(OutputStream os, int adres, int value)
			throws IOException {
		TTDevice0004r02.displayByte(os, adres, value);
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		// Events whose source address does not begin with ADAM1 are ignored.
		if (!e.getSourceDevice().getDeviceAddress().startsWith("ADAM1"))
			return;
		System.out.println("Sygnal z czujki");
		if (e instanceof DigitalInputLineEvent) {
			DigitalInputLineEvent dil = (DigitalInputLineEvent) e;
			if (dil.getLineNumber() == 1) {
				if (dil.getDigitalInputState() == DigitalInputState.High)
					counterExt++;
				return;
			} else if (dil.getLineNumber() == 0) {
				if (dil.getDigitalInputState() == DigitalInputState.High)
					counterExt--;
				return;
			}

			history.add(new History(dil.getLineNumber(), dil
					.getDigitalInputState()));
			if (history.size() < 4)
				return;
			while (history.size() > 4)
				history.remove(0);
			History first = history.get(0);
			History last = history.get(3);
			if (first.line == 3 && last.line == 2) {
				if (first.state == DigitalInputState.Low
						&& last.state == DigitalInputState.High) {
					counterInt++;
					// Clearing makes the next count start from four fresh events.
					history.clear();
				}
			}
			if (first.line == 2 && last.line == 3) {
				if (first.state == DigitalInputState.Low
						&& last.state == DigitalInputState.High) {
					counterInt--;
					history.clear();
				}
			}
		}

	}

	private class History {
		int line;
		DigitalInputState state;

		public History(int line, DigitalInputState state) {
			this.line = line;
			this.state = state;
		}
	}
}
