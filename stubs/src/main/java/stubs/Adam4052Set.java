/*
 * Each module keeps its eight inputs as one bit mask under its decimal address, while commands
 * carry the address in hex. serve gathers characters up to CR, and serve and input both use the
 * masks under the map's monitor.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for a set of ADAM-4052 modules (eight digital inputs each) on one RS-485 line (driver:
 * AdamBus). ASCII commands, each ended by CR, the address as two hex digits: "$AAM" (module name)
 * is answered "!AA4052", "$AA6" (input status) is answered "!DD0000" with the inputs as two hex
 * digits (line 0 = bit 0); each answer ends with CR. A command to an address with no module, or
 * not ended by CR, gets no answer. Name requests and unknown commands are printed as orders.
 *
 * Start: java -cp stubs/target/classes stubs.Adam4052Set PORT [ADDR ...] (decimal addresses,
 * default 1 and 2); over serial through socat pty,raw,echo=0,link=DIR/ttyA tcp:127.0.0.1:PORT.
 * Input lines: ADDR LINE high|low (e.g. "1 0 high")
 */
public class Adam4052Set extends DeviceStub {

	private final Map<Integer, Integer> modules = new TreeMap<Integer, Integer>();

	public Adam4052Set(int port, String[] addresses) throws IOException {
		super(port);
		for (String a : addresses) {
			modules.put(Integer.valueOf(a), 0);
		}
	}

	public static void main(String[] args) throws IOException {
		String[] addresses = args.length > 1 ? new String[args.length - 1] : new String[] { "1", "2" };
		System.arraycopy(args, 1, addresses, 0, args.length - 1);
		new Adam4052Set(Integer.parseInt(args[0]), addresses).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder command = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			if (c != '\r') {
				command.append((char) c);
				continue;
			}
			String s = command.toString();
			command.setLength(0);
			String answer = null;
			synchronized (modules) {
				boolean polled = s.matches("\\$[0-9A-F]{2}[M6]");
				Integer inputs = polled ? modules.get(Integer.parseInt(s.substring(1, 3), 16)) : null;
				if (inputs != null && s.endsWith("M")) {
					order(s);
					answer = "!" + s.substring(1, 3) + "4052";
				} else if (inputs != null) {
					answer = String.format("!%02X0000", inputs);
				} else if (!polled) {
					order("unknown: " + s);
				}
			}
			if (answer != null) {
				out.write((answer + "\r").getBytes("US-ASCII"));
				out.flush();
			}
		}
	}

	public void input(String line) {
		String[] w = line.split("\\s+");
		synchronized (modules) {
			Integer inputs = w.length == 3 ? modules.get(Integer.valueOf(w[0])) : null;
			if (inputs == null) {
				System.out.println("input: ADDR LINE high|low");
				return;
			}
			int bit = 1 << Integer.parseInt(w[1]);
			modules.put(Integer.valueOf(w[0]), w[2].equals("high") ? inputs | bit : inputs & ~bit);
		}
	}
}
