/*
 * While a connection is served, its output stream stays registered, so one input line reaches
 * every driver, and each byte a driver sends is logged as an order.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a barcode scanner (the simple, Honeywell, Mikrokontrola and UniParking readers):
 * each input line is a code it scans, sent as that line and CR LF to every connected driver.
 * Start: java -cp stubs/target/classes stubs.BarCodeScannerStub 5017. A network reader connects
 * to it directly; a serial one through socat pty,raw,echo=0,link=DIR/ttyi5bc tcp:127.0.0.1:5017.
 * Whatever a driver sends to the scanner is printed.
 */
public class BarCodeScannerStub extends DeviceStub {

	private final List<OutputStream> drivers = new ArrayList<OutputStream>();

	public BarCodeScannerStub(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws IOException {
		new BarCodeScannerStub(Integer.parseInt(args[0])).runFromStandardInput();
	}

	public void input(String line) {
		synchronized (drivers) {
			for (OutputStream out : drivers) {
				try {
					out.write((line + "\r\n").getBytes("ISO-8859-1"));
					out.flush();
				} catch (IOException e) {
					System.out.println("not sent: " + e.getMessage());
				}
			}
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		synchronized (drivers) {
			drivers.add(out);
		}
		try {
			for (int b; (b = in.read()) >= 0;) {
				order("received" + UhfReaderStub.hex(new byte[] { (byte) b }, 0, 1));
			}
		} finally {
			synchronized (drivers) {
				drivers.remove(out);
			}
		}
	}
}
