/*
 * Each connection is scanned for 0x10, and the next byte gives the full frame length. A frame with
 * a wrong XOR, no closing 0x36 or an unknown pump is skipped. The order is applied under the
 * stub's monitor, which input also takes, and the answer is then framed and closed with its XOR.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for EHLx4 pump computers on one serial line (gaspump.ehlx4.EHLx4Driver), reached
 * through a socat pty. Frames both ways: 0x10, length, address (0x20 + pump), order, data, XOR of
 * the bytes before it, 0x36. A pump answers with order 0x1E and: line test 0x6A: 0x55 0xAA; reset
 * 0x81: nothing; state 0x4B, unblock 0x77, block 0x69: the status byte; select hose 0xC3 (0x30 +
 * hose - 1): nothing; price 0x5C: four ASCII digits of hundredths, the last first; set price 0xA9:
 * nothing; volume 0x45: six ASCII digits of hundredths, the last first. A missing pump is silent.
 *
 * Start: {@code java -cp stubs/target/classes stubs.EHLx4Stub PORT [PUMP...]} (pumps 1 2 by
 * default), then {@code socat pty,raw,echo=0,link=DIR/ttyEHLx4 tcp:127.0.0.1:PORT}. Input: see
 * FuelPumpStub.
 */
public class EHLx4Stub extends FuelPumpStub {

	public EHLx4Stub(int port, int... pumpNumbers) throws IOException {
		super(port, pumpNumbers);
	}

	public static void main(String[] args) throws IOException {
		new EHLx4Stub(Integer.parseInt(args[0]), pumpNumbers(args, 1, 2)).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != 0x10) {
				continue;
			}
			int length = in.read();
			byte[] f = new byte[length];
			f[0] = 0x10;
			f[1] = (byte) length;
			System.arraycopy(readFully(in, length - 2), 0, f, 2, length - 2);
			Pump pump = pumps.get(f[2] - 0x20);
			if ((byte) xor(f, 0, length - 2) != f[length - 2] || f[length - 1] != 0x36 || pump == null) {
				continue;
			}
			byte[] data = new byte[0];
			synchronized (this) {
				switch (f[3] & 0xFF) {
				case 0x6A:
					data = new byte[] { 0x55, (byte) 0xAA };
					break;
				case 0x81:
					order("reset " + pump.number);
					break;
				case 0x77:
					pump.released = pump.hose != 0;
					order("unblock " + pump.number);
					data = new byte[] { (byte) pump.status() };
					break;
				case 0x69:
					pump.released = false;
					order("block " + pump.number);
					data = new byte[] { (byte) pump.status() };
					break;
				case 0x4B:
					data = new byte[] { (byte) pump.status() };
					break;
				case 0xC3:
					pump.selected = f[4] - 0x30 + 1;
					order("select " + pump.number + " " + pump.selected);
					break;
				case 0x5C:
					data = lastFirst(pump.prices[pump.selected], 2, 4, '0');
					break;
				case 0xA9:
					pump.prices[pump.selected] = Integer.parseInt("" + (char) f[7] + (char) f[6] + (char) f[5] + (char) f[4]) / 100.0;
					order("price " + pump.number + " " + pump.selected + " " + pump.prices[pump.selected]);
					break;
				case 0x45:
					data = lastFirst(pump.volume, 2, 6, '0');
					break;
				}
			}
			byte[] r = new byte[data.length + 6];
			r[0] = 0x10;
			r[1] = (byte) r.length;
			r[2] = f[2];
			r[3] = 0x1E;
			System.arraycopy(data, 0, r, 4, data.length);
			out.write(closed(r));
		}
	}
}
