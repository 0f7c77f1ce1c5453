/*
 * Pumps are kept in a map by number and are changed under the stub's monitor: input holds it, and
 * EHLx4Stub takes it while serving. lift starts a delivery at zero volume, flow adds litres
 * rounded to hundredths, and hangup calls hoseMoved before it clears the release.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in base for a fuel-pump computer with several pumps (EHLx4Stub, TychyStub, PumaLanStub).
 * Each pump has a number (its address on the bus), a hose (0 = hung up), a release (set by the
 * driver's authorisation), the volume of the current delivery and a price per hose. Input lines:
 * {@code lift PUMP [HOSE]}, {@code flow PUMP LITRES} (counted only while released and lifted),
 * {@code hangup PUMP}.
 */
public abstract class FuelPumpStub extends DeviceStub {

	protected static class Pump {
		final int number;
		int hose = 0;
		/** The hose that price orders concern (EHLx4 selects it first). */
		int selected = 1;
		boolean released = false;
		double volume = 0;
		final double[] prices = { 5.49, 5.49, 5.49, 5.49, 5.49 };

		Pump(int number) {
			this.number = number;
		}

		/**
		 * @return the status byte of the EHLx4 family: 0x04 hose up, 0x02 delivering, hose - 1 in
		 *         bits 0 (low) and 7 (high)
		 */
		int status() {
			if (hose == 0) {
				return 0;
			}
			return 0x04 | (released ? 0x02 : 0) | ((hose - 1) & 1) | (((hose - 1) & 2) << 6);
		}
	}

	protected final Map<Integer, Pump> pumps = new TreeMap<Integer, Pump>();

	protected FuelPumpStub(int port, int... pumpNumbers) throws IOException {
		super(port);
		for (int n : pumpNumbers) {
			pumps.put(n, new Pump(n));
		}
	}

	/** Called once the hose went up or down; on the way down the release is still as it was. */
	protected void hoseMoved(Pump pump, boolean up) {
	}

	public synchronized void input(String line) {
		String[] w = line.split("\\s+");
		Pump pump = w.length > 1 ? pumps.get(Integer.valueOf(w[1])) : null;
		if (pump == null) {
			System.out.println("lift PUMP [HOSE] | flow PUMP LITRES | hangup PUMP; pumps: " + pumps.keySet());
		} else if (w[0].equals("lift") && pump.hose == 0) {
			pump.hose = w.length > 2 ? Integer.parseInt(w[2]) : 1;
			pump.volume = 0;
			hoseMoved(pump, true);
		} else if (w[0].equals("flow") && pump.released && pump.hose != 0) {
			pump.volume = Math.round((pump.volume + Double.parseDouble(w[2])) * 100) / 100.0;
			System.out.println("pump " + pump.number + ": " + pump.volume + " l");
		} else if (w[0].equals("hangup") && pump.hose != 0) {
			pump.hose = 0;
			hoseMoved(pump, false);
			pump.released = false;
		} else {
			System.out.println("pump " + pump.number + ": not now (hose " + pump.hose + ", released "
					+ pump.released + ")");
		}
	}

	/**
	 * @return the pump numbers given after the port, or the default ones
	 */
	protected static int[] pumpNumbers(String[] args, int... defaults) {
		if (args.length < 2) {
			return defaults;
		}
		int[] n = new int[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			n[i - 1] = Integer.parseInt(args[i]);
		}
		return n;
	}

	/**
	 * @return the digits of value * 10^decimals, zero-padded to count, the last one first; each
	 *         digit d as zero + d (zero '0' for ASCII, 0 for digit values)
	 */
	protected static byte[] lastFirst(double value, int decimals, int count, int zero) {
		String d = String.format("%0" + count + "d", Math.round(value * Math.pow(10, decimals)));
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			b[i] = (byte) (zero + d.charAt(count - 1 - i) - '0');
		}
		return b;
	}

	/**
	 * @return the frame with its last two bytes set: the XOR of all bytes before them, and 0x36
	 */
	protected static byte[] closed(byte[] frame) {
		frame[frame.length - 2] ^= xor(frame, 0, frame.length - 2);
		frame[frame.length - 1] = 0x36;
		return frame;
	}
}
