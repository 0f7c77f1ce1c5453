/*
 * An event with no data, raised by a controller when a ticket is requested.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

public class UniParkingTicketRequested extends UniParkingEvent {

	public UniParkingTicketRequested(UniParkingController sourceDevice) {
		super(sourceDevice);
	}

}
