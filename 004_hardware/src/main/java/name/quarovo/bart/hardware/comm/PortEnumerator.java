/*
 * Opens a serial port by name through the CommPortIdentifier API. It rejects a port that is not
 * serial and wraps every other failure in BartException.
 */
package name.quarovo.bart.hardware.comm;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import name.quarovo.bart.util.lang.BartException;

/**
 * Dostep do portow szeregowych (nrjavaserial).
 */
public class PortEnumerator {

	/**
	 * Opens the serial port of that name; the caller sets its line parameters.
	 */
	public static SerialPort getSerialPort(String name) throws BartException {
		try {
			CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(name);
			// Waits up to 2000 ms for another owner to release the port, and records this class's
			// name as the new owner.
			CommPort port = identifier.open(PortEnumerator.class.getName(), 2000);
			if (!(port instanceof SerialPort)) {
				port.close();
				throw new BartException("Not a serial port: " + name);
			}
			// nrjavaserial refuses even parity on a fresh pseudo-terminal until odd parity was set
			// once; callers set their own line parameters after this.
			((SerialPort) port).setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_ODD);
			return (SerialPort) port;
		} catch (BartException e) {
			throw e;
		} catch (Exception e) {
			throw new BartException("Cannot open serial port " + name, e);
		}
	}
}
