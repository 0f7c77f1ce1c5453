/*
 * Holds the hoses shared by the driver-facing serve thread and the console input, and guards them
 * with the stub's monitor. A hose's volume grows with wall-clock time only while it flows, and
 * stop() freezes that volume into the totals.
 */
package stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of the fuel-pump stand-ins (CompacStub, GalileoStub, ModbusPumpStub, PcsStub): hoses
 * keyed by address (and hose number), lifted and hung up by input, delivering FLOW litres a second
 * while lifted and released by the driver, keeping their price and totals.
 *
 * Input: "lift KEY", "hangup KEY", "price KEY 5.29"; each stand-in adds its own.
 */
public abstract class PumpStub extends DeviceStub {

	static final double FLOW = 1.0;

	/**
	 * One hose. state is free for the stand-in's own states that override the derived one (-1:
	 * none).
	 */
	protected static class Hose {
		boolean lifted;
		boolean released;
		boolean flowing;
		boolean ended;
		int state = -1;
		double price = 5.0;
		double density = 0.745;
		double totalVolume;
		double totalAmount;
		private double volume;
		private long flowStart;

		double volume() {
			return flowing ? volume + (System.currentTimeMillis() - flowStart) * FLOW / 1000 : volume;
		}

		/**
		 * Released by the driver: fuel flows once the hose is up.
		 */
		void release() {
			released = true;
			if (lifted && !flowing && !ended) {
				volume = 0;
				flowStart = System.currentTimeMillis();
				flowing = true;
			}
		}

		/**
		 * Ends the fill (hung up or stopped by the driver); it waits to be cleared.
		 */
		void stop() {
			if (flowing) {
				volume = volume();
				flowing = false;
				ended = true;
				totalVolume += volume;
				totalAmount += volume * price;
			}
			released = false;
		}
	}

	protected final Map<String, Hose> hoses = new LinkedHashMap<String, Hose>();

	protected PumpStub(int port, String[] keys) throws IOException {
		super(port);
		for (String key : keys) {
			hoses.put(key, new Hose());
		}
	}

	protected synchronized Hose hose(String key) {
		return hoses.get(key);
	}

	public synchronized void input(String line) {
		String[] w = line.split(" ");
		Hose h = hoses.get(w.length > 1 ? w[1] : "");
		if (h == null) {
			System.out.println("? " + line);
		} else if (w[0].equals("lift")) {
			h.lifted = true;
			if (h.released) {
				h.release();
			}
		} else if (w[0].equals("hangup")) {
			h.lifted = false;
			h.stop();
		} else if (w[0].equals("price")) {
			h.price = Double.parseDouble(w[2]);
		} else {
			input(w[0], h);
		}
	}

	/**
	 * The stand-in's own input.
	 */
	protected void input(String command, Hose hose) {
		System.out.println("? " + command);
	}

	/**
	 * Digits of value * scale, zero-padded to width.
	 */
	protected static String digits(double value, int scale, int width) {
		String s = "" + Math.round(value * scale);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s.substring(s.length() - width);
	}
}
