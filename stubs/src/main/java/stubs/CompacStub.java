/*
 * Bytes are gathered from '*' until CR LF ends a request of at least six bytes. The whole request
 * is echoed, and answer then checks the address, length and sum. answer applies the lock code to
 * the hose and builds the reply from the poll code. The constructor sets every hose to '?', and
 * status reports that value until lock '9' sets it to -1.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stands in for Compac C4000 pump computers on one line (CompacC4000Driver, 1200 7E1).
 *
 * Start: java -cp stubs/target/classes stubs.CompacStub PORT ADDR... (addresses 1..16), e.g.
 * "stubs.CompacStub 5001 1 12"; the bus reaches it with ipAddress/ipPort, a serial port through
 * socat. Each pump starts in Startup with the price 5.000.
 *
 * Wire: the request "*T" addr mode lock poll [data] CRC CR LF is echoed as the line does, then the
 * addressed pump answers "*R" addr nozzle status modeEcho lockEcho [fields] CRC CR LF. addr is
 * 0x30 + n; CRC is the inverted sum of the bytes from addr on, low 6 bits, + 0x30. nozzle is 0x3B +
 * bits (1 not delivering, 2 stowed, 4 display zero, 0x18 hose 1); status '1' idle, '3' delivering,
 * '7' zero delivery, '9' price change, ':' end of delivery, '?' startup. Fields: poll 'D' "$"
 * amount(5) "%V" quantity(5) "%", 'C' "C" price (3 decimals, then the unit digit, absent below
 * 1) "%", 'y' "yH1%" density(6) "%", 'a' "aH1%" amount(10) "%V" quantity(10) "%", 'j'
 * "j010000%". Lock: '1' releases one delivery, '3' aborts it, '6' clears the end of delivery, '8'
 * with poll 'G' takes the price, '9' clears startup and price change.
 *
 * Input: lift ADDR, hangup ADDR, price ADDR 4.99.
 */
public class CompacStub extends PumpStub {

	public CompacStub(int port, String... addresses) throws IOException {
		super(port, addresses);
		for (Hose h : hoses.values()) {
			h.state = '?';
		}
	}

	public static void main(String[] args) throws IOException {
		new CompacStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).runFromStandardInput();
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			if (request.size() == 0 && b != '*') {
				continue;
			}
			request.write(b);
			byte[] r = request.toByteArray();
			if (r.length >= 6 && r[r.length - 2] == 13 && r[r.length - 1] == 10) {
				out.write(r);
				byte[] reply = answer(Arrays.copyOfRange(r, 2, r.length - 3), r[r.length - 3]);
				if (reply != null) {
					out.write(reply);
				}
				out.flush();
				request.reset();
			}
		}
	}

	protected static byte crc(byte[] frame, int from, int to) {
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc += frame[i];
		}
		return (byte) (((crc ^ 0xFFFFFFFF) & 0x3F) + 0x30);
	}

	private synchronized byte[] answer(byte[] frame, byte crc) {
		Hose h = hose("" + (frame[0] - 0x30));
		if (h == null || frame.length < 4 || crc(frame, 0, frame.length) != crc) {
			return null;
		}
		char lock = (char) frame[2];
		char poll = (char) frame[3];
		String addr = "" + (frame[0] - 0x30);
		if (lock == '1' && !h.released && !h.ended && h.state < 0) {
			order(addr + " release");
			h.release();
		} else if (lock == '3' && h.released) {
			order(addr + " abort");
			h.stop();
		} else if (lock == '6' && h.ended) {
			order(addr + " clear end of delivery");
			h.ended = false;
		} else if (lock == '8' && poll == 'G' && frame.length >= 9 && !h.flowing && !h.ended) {
			h.price = Double.parseDouble((char) frame[8] + "." + new String(frame, 5, 3));
			h.state = '9';
			order(addr + " price " + h.price);
		} else if (lock == '9' && h.state >= 0) {
			order(addr + " clear " + (char) h.state);
			h.state = -1;
		}
		double volume = h.volume();
		String fields = "";
		if (poll == 'D') {
			fields = "$" + digits(volume * h.price, 100, 5) + "%V" + digits(volume, 100, 5) + "%";
		} else if (poll == 'C') {
			String p = digits(h.price, 1000, 4);
			fields = "C" + p.substring(1) + (h.price < 1 ? "" : "" + p.charAt(0)) + "%";
		} else if (poll == 'y') {
			fields = "yH1%" + digits(h.density, 10000, 6) + "%";
		} else if (poll == 'a') {
			fields = "aH1%" + digits(h.totalAmount, 100, 10) + "%V" + digits(h.totalVolume, 100, 10) + "%";
		} else if (poll == 'j') {
			fields = "j010000%";
		}
		int nozzle = 0x3B + 0x18 + (h.flowing ? 0 : 1) + (h.lifted ? 0 : 2) + (volume == 0 ? 4 : 0);
		char status = h.state >= 0 ? (char) h.state : h.ended ? (volume > 0 ? ':' : '7') : h.flowing ? '3' : '1';
		byte[] body = ("" + (char) frame[0] + (char) nozzle + status + (char) frame[1] + lock + fields).getBytes();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write('*');
		reply.write('R');
		reply.write(body, 0, body.length);
		reply.write(crc(body, 0, body.length));
		reply.write(13);
		reply.write(10);
		return reply.toByteArray();
	}
}
