/*
 * Lists the driver types the system supports. Each constant pairs a display name with its driver
 * class and with optional serial and network configuration dialog classes. A null dialog means
 * that kind of connection has no configuration tool, and ConfigureBPDriverDialog disables the
 * matching button. toString returns the display name, so combo boxes show readable text.
 * findByDriverClassName maps a stored fully qualified class name back to its constant.
 */
package name.quarovo.bart.hardware.bpdriver.common;

import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBusNetworkConfDialog;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBusSerialConfDialog;
import name.quarovo.bart.hardware.bpdriver.id.arh.ArhCrd121;
import name.quarovo.bart.hardware.bpdriver.id.arh.ArhCrd121GUIConfigure;
import name.quarovo.bart.hardware.bpdriver.id.barcode.HoneywellBarCodeReader;
import name.quarovo.bart.hardware.bpdriver.id.barcode.HoneywellNetworkConfDialog;
import name.quarovo.bart.hardware.bpdriver.id.barcode.HoneywellSerialConfDialog;
import name.quarovo.bart.hardware.bpdriver.id.barcode.MikrokontrolaDirectReader;
import name.quarovo.bart.hardware.bpdriver.id.barcode.SimpleBarCodeReader;
import name.quarovo.bart.hardware.bpdriver.id.vivo.VivoDesktopReader;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateExtendedBus;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateNetworkConfDialog;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateSerialConfDialog;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002SerialConfDialog;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006ConfDialog;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006Server;
import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399AccessControler;
import name.quarovo.bart.hardware.bpdriver.rfid.unicard399.Unicard399CardCoder;
import name.quarovo.bart.hardware.bpdriver.rfid.uniparking.UniParkingController;

public enum BPDriverBusType {
	/**
	 * The argument order is display name, driver class, serial dialog, then network dialog.
	 */
	TTSoftBus("TCP/TT: Magistrala TT", TTSoftBus.class,
			TTSoftBusSerialConfDialog.class, TTSoftBusNetworkConfDialog.class),
	TTDevice0002("TTD-0002-01: MIFARE desktop reader", TTDevice0002.class,
			TTDevice0002SerialConfDialog.class, null),
	TTDevice0006("TTD-0006-02: Tibbo LAN Reader", TTDevice0006Server.class,
			null, TTDevice0006ConfDialog.class),
	ArhCrd121("Czytnik dowodów osobistych", ArhCrd121.class,
			ArhCrd121GUIConfigure.class, null),
	AcateExtendedBus("Magistrala Amart Acate Extended",
			AcateExtendedBus.class, AcateSerialConfDialog.class,
			AcateNetworkConfDialog.class),
	MikrokontrolaDirectReader("Mikrokontrola czytnik bezpośredni",
			MikrokontrolaDirectReader.class, null, null),
	HoneywellBarCodeReader("Czytnik kodów kreskowych - Honeywell",
			HoneywellBarCodeReader.class, HoneywellSerialConfDialog.class,
			HoneywellNetworkConfDialog.class),
	SimpleBarCodeReader("Czytnik kodów kreskowych - ogólny",
			SimpleBarCodeReader.class, null, null),
	Unicard399CardCoder("Unicard 399 Card Coder", Unicard399CardCoder.class,
			null, null),
	Unicard399AccessControler("Unicard 399 Access Controller",
			Unicard399AccessControler.class, null, null),
	UniParkingController("Unicard parking controller",
			UniParkingController.class, null, null),
	VivoDesktopReader("VIVO Desktop reader", VivoDesktopReader.class, null,
			null);

	/**
	 * A human-readable label shown in the UI. It is not the enum constant name.
	 */
	private final String name;
	/**
	 * findByDriverClassName calls getName on this, so every constant must supply a non-null class,
	 * as all the entries here do.
	 */
	private final Class driverClass;
	/**
	 * A class with a static main(String[]) for direct-connection setup, or null.
	 * ConfigureBPDriverDialog runs it by reflection.
	 */
	private final Class serialConfigDialog;
	/**
	 * A network-connection setup class used the same way as the serial one, or null.
	 */
	private final Class networkConfigDialog;

	private BPDriverBusType(String name, Class driverClass,
			Class serialConfigDialog, Class networkConfigDialog) {
		this.name = name;
		this.driverClass = driverClass;
		this.serialConfigDialog = serialConfigDialog;
		this.networkConfigDialog = networkConfigDialog;

	}

	public Class getDriverClass() {
		return driverClass;
	}

	public String getName() {
		return name;
	}

	public Class getNetworkConfigDialog() {
		return networkConfigDialog;
	}

	public Class getSerialConfigDialog() {
		return serialConfigDialog;
	}

	/**
	 * Overridden so that JComboBox, which renders items through toString, shows the label instead
	 * of the constant name.
	 */
	public String toString() {
		return name;
	}

	/**
	 * A linear scan in declaration order that compares fully qualified names. For example, passing
	 * AcateExtendedBus.class.getName() returns AcateExtendedBus, while passing only the simple
	 * name "AcateExtendedBus" matches nothing.
	 */
	public static BPDriverBusType findByDriverClassName(String className) {
		for (BPDriverBusType i : BPDriverBusType.values()) {
			if (i.getDriverClass().getName().equals(className))
				return i;
		}
		// Unknown class names give null, so callers must check the result.
		return null;
	}

}
