/*
 * Skips bytes until EOT, then collects the request up to ETX while XOR-ing every byte after EOT,
 * and checks the next byte against that XOR. It answers from the pump state under the stub's lock.
 * Records queued by hoseMoved wait in records until a poll sends them and clears the list.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for PumaLan pump controllers on one serial line (gaspump.pumalan.PumaLanDriver, 4800
 * 7O1), reached through a socat pty. Pump n is slave n - 1 at address '0' + n - 1. Requests: EOT,
 * '0', address, STX, message number, order, data, ETX, XOR of the bytes from '0' to ETX. Orders:
 * 'S' status, 'P' poll, 'U' price ('0' and three digits d.dd), 'E' release (bytes 15..18 of the
 * request '9999') or lock ('0000'). 'U' and 'E' are answered by ACK, a poll with nothing to tell by
 * ACK; else a frame: STX, message number, text, ETX, XOR of all bytes before it. Status text: 'S',
 * '1' (protocol), slave digit, "0100" (version), price as four digits PPpp. Poll text: records
 * split by ESC, "A" + slave digit when a hose is lifted, on hang-up after a release "F" + slave
 * digit + volume (5 digits, hundredths), amount (6 digits, thousandths), price (4 digits,
 * hundredths), each the last digit first, and the product '1'. The driver ACKs each frame.
 *
 * Start: {@code java -cp stubs/target/classes stubs.PumaLanStub PORT [PUMP...]} (pump 1 by
 * default), then {@code socat pty,raw,echo=0,link=DIR/ttyPumaLan tcp:127.0.0.1:PORT}. Input: see
 * FuelPumpStub.
 */
public class PumaLanStub extends FuelPumpStub {

	private static final int EOT = 0x04, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, ESC = 0x1B;

	/** Poll records not yet sent, by pump number. */
	private final Map<Integer, List<String>> records = new HashMap<Integer, List<String>>();

	public PumaLanStub(int port, int... pumpNumbers) throws IOException {
		super(port, pumpNumbers);
		for (int n : pumpNumbers) {
			records.put(n, new ArrayList<String>());
		}
	}

	public static void main(String[] args) throws IOException {
		new PumaLanStub(Integer.parseInt(args[0]), pumpNumbers(args, 1)).runFromStandardInput();
	}

	protected void hoseMoved(Pump pump, boolean up) {
		char slave = (char) ('0' + pump.number - 1);
		if (up) {
			records.get(pump.number).add("A" + slave);
		} else if (pump.released) {
			records.get(pump.number).add("F" + slave + new String(lastFirst(pump.volume, 2, 5, '0'))
					+ new String(lastFirst(pump.volume * pump.prices[1], 3, 6, '0'))
					+ new String(lastFirst(pump.prices[1], 2, 4, '0')) + "1");
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != EOT) {
				continue;
			}
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			request.write(EOT);
			int xor = 0;
			do {
				b = in.read();
				request.write(b);
				xor ^= b;
			} while (b != ETX && b >= 0);
			byte[] f = request.toByteArray();
			if (in.read() != xor) {
				out.write(NAK);
				continue;
			}
			Pump pump = pumps.get(f[2] - '0' + 1);
			if (pump == null) {
				continue;
			}
			String text = null;
			synchronized (this) {
				switch (f[5]) {
				case 'S':
					text = "S1" + (char) f[2] + "0100" + String.format("%04d", Math.round(pump.prices[1] * 100));
					break;
				case 'P':
					List<String> r = records.get(pump.number);
					if (!r.isEmpty()) {
						text = String.join("" + (char) ESC, r);
						r.clear();
					}
					break;
				case 'U':
					pump.prices[1] = Integer.parseInt(new String(f, 7, 3)) / 100.0;
					order("price " + pump.number + " " + pump.prices[1]);
					break;
				case 'E':
					pump.released = new String(f, 15, 4).equals("9999") && pump.hose != 0;
					order((pump.released ? "release " : "lock ") + pump.number);
					break;
				}
			}
			if (text == null) {
				out.write(ACK);
				continue;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(STX);
			reply.write(f[4]);
			reply.write(text.getBytes("US-ASCII"));
			reply.write(ETX);
			int sum = 0;
			for (byte x : reply.toByteArray()) {
				sum ^= x & 0xFF;
			}
			reply.write(sum);
			out.write(reply.toByteArray());
		}
	}
}
