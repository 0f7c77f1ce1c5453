/*
 * Writes five entries with createFrameWriteSlownikDrukowane to a controller at indices 0, 1, 4, 5
 * and 6, the last two with empty text, then sends a soft restart and terminates it. The host comes
 * from the uniparking.controller.host system property, with a fixed default. A two-second pause
 * precedes each frame.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.uniparking;

public class UniParkingControllerHeader {

	public static void main(String[] args) throws Exception{
		UniParkingController uniParkingController = new UniParkingController("DUPA",System.getProperty("uniparking.controller.host","192.168.0.29"),4001,1);
		Thread.sleep(2000);
		uniParkingController.send(
				uniParkingController.createFrameWriteSlownikDrukowane((byte)0,"PRZYKLADOWY PARKING")
		);
		Thread.sleep(2000);
		uniParkingController.send(
				uniParkingController.createFrameWriteSlownikDrukowane((byte)1,"     W WARSZAWIE")
		);
		Thread.sleep(2000);
		uniParkingController.send(
				uniParkingController.createFrameWriteSlownikDrukowane((byte)4,"    DATA    CZAS")
		);
		Thread.sleep(2000);
		uniParkingController.send(
				uniParkingController.createFrameWriteSlownikDrukowane((byte)5,"")
		);
		Thread.sleep(2000);
		uniParkingController.send(
				uniParkingController.createFrameWriteSlownikDrukowane((byte)6,"")
		);
		Thread.sleep(2000);
		uniParkingController.send(uniParkingController.createFrameSoftRestart());
		uniParkingController.terminate();
	}
}
