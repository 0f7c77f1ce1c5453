package name.quarovo.bart.hardware.bpdriver.bustt;

/**
 * Adds a TT bus reached over TCP (ConfigureBPDriverDialog's "Podłączenie sieciowe").
 */
public class TTSoftBusNetworkConfDialog {

	public static void main(String[] args) {
		new TTSoftBusConfDialog("Magistrala TT - sieć", new String[] { "Nazwa magistrali", "Adres", "Port TCP" },
				new String[] { "BUS1", "127.0.0.1", "4001" }).setVisible(true);
	}
}
