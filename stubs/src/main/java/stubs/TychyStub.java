package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the single pump computer that gaspump.tychy.TychyDriver drives over a serial line
 * (reached through a socat pty). A request is an order byte and 0x36; a set price 0xA9 carries four
 * digit values (0..9, hundredths, the last first) and their XOR with 0xA9 before the 0x36. Replies
 * (0x1E, data, XOR of the bytes before it, 0x36): state 0x4B, unblock 0x77, block 0x69: the status
 * byte (as EHLx4); price 0x5C: four digit values; volume 0x45: five digit values; line test 0x6A:
 * 0x1E 0x55 0xAA 0x36; set price: 0x1E 0x36.
 *
 * Start: {@code java -cp stubs/target/classes stubs.TychyStub PORT}, then
 * {@code socat pty,raw,echo=0,link=DIR/ttyTychy tcp:127.0.0.1:PORT}. Input (pump 1): see
 * FuelPumpStub.
 */
public class TychyStub extends FuelPumpStub {

	public TychyStub(int port) throws IOException {
		super(port, 1);
	}

	public static void main(String[] args) throws IOException {
		new TychyStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		Pump pump = pumps.get(1);
		while (true) {
			int o = in.read();
			if (o < 0) {
				return;
			}
			byte[] p = o == 0xA9 ? readFully(in, 5) : new byte[0];
			if (in.read() != 0x36) {
				continue;
			}
			byte[] data;
			synchronized (this) {
				switch (o) {
				case 0x6A:
					out.write(new byte[] { 0x1E, 0x55, (byte) 0xAA, 0x36 });
					continue;
				case 0xA9:
					if ((0xA9 ^ p[0] ^ p[1] ^ p[2] ^ p[3]) == (p[4] & 0xFF)) {
						pump.prices[1] = (p[0] + p[1] * 10 + p[2] * 100 + p[3] * 1000) / 100.0;
						order("price 1 " + pump.prices[1]);
						out.write(new byte[] { 0x1E, 0x36 });
					}
					continue;
				case 0x77:
					pump.released = pump.hose != 0;
					order("unblock 1");
					data = new byte[] { (byte) pump.status() };
					break;
				case 0x69:
					pump.released = false;
					order("block 1");
					data = new byte[] { (byte) pump.status() };
					break;
				case 0x4B:
					data = new byte[] { (byte) pump.status() };
					break;
				case 0x5C:
					data = lastFirst(pump.prices[1], 2, 4, 0);
					break;
				case 0x45:
					data = lastFirst(pump.volume, 2, 5, 0);
					break;
				default:
					continue;
				}
			}
			byte[] r = new byte[data.length + 3];
			r[0] = 0x1E;
			System.arraycopy(data, 0, r, 1, data.length);
			out.write(closed(r));
		}
	}
}
