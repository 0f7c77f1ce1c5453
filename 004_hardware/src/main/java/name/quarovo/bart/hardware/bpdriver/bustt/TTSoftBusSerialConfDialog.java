package name.quarovo.bart.hardware.bpdriver.bustt;

/**
 * Adds a TT bus on a serial port (ConfigureBPDriverDialog's "Podłączenie bezpośrednie").
 */
public class TTSoftBusSerialConfDialog {

	public static void main(String[] args) {
		new TTSoftBusConfDialog("Magistrala TT - port szeregowy", new String[] { "Nazwa magistrali", "Port szeregowy" },
				new String[] { "BUS1", "COM1" }).setVisible(true);
	}
}
