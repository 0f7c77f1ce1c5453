/*
 * Parses one text order from the network and runs it on a bus device. An order holds an address, a
 * time, a device type, a command and optional parameters, separated by spaces. The address selects
 * the device, the device's class picks a handler, and the handler matches the command name
 * ignoring case. The device type field is parsed but not used to choose the handler. Any parse or
 * device error is caught and printed, so a bad order is dropped instead of propagating.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.BPDriverDevice;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPump;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.BusDeviceAcateLock;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02.TTDevice0006v02;

public class BrokerSocketOrderHelper {

	public static void handleOrder(String order) {
		try {
			System.out.println("Przychodzi z sieci: " + order);
			if (order.length() == 0) {
				return;
			}
			// Each field is cut at the next space, so an order needs spaces after the address,
			// time and device type. With fewer spaces, indexOf returns -1 and substring throws,
			// and the catch below absorbs it.
			String addr = order.substring(0, order.indexOf(' '));
			System.out.println(">" + addr + "<");
			order = order.substring(order.indexOf(' ') + 1);
			String time = order.substring(0, order.indexOf(' '));
			order = order.substring(order.indexOf(' ') + 1);
			String deviceType = order.substring(0, order.indexOf(' '));
			// A space is added so that an order without parameters ends like the others.
			order = order.substring(order.indexOf(' ') + 1) + " ";
			String deviceOrder = order.substring(0, order.indexOf(' '));
			order = order.substring(order.indexOf(' ') + 1);
			// For example, "7 100 X OpenRelay 5" gives address "7", time "100", type "X", command
			// "OpenRelay" and parameters "5".
			String pars = order.trim();

			// Only the text after the first '@' is used as the device key, so "a@7" addresses
			// device "7".
			if (addr.indexOf('@') != -1) {
				addr = addr.substring(addr.indexOf('@') + 1);
			}

			process(addr, time, deviceType, deviceOrder, pars);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void process(String addr, String time, String deviceType,
			String deviceOrder, String pars) {
		BPDriverDevice device = BPDriverBusHolder
				.getInstance().getDevices().get(addr);
		if (device == null) {
			return;
		}

		// The type checks are separate ifs rather than else-ifs, so a device matching several
		// types gets the order from each of those handlers.
		if (device instanceof TTDevice0001v01) {
			processTTD0001((TTDevice0001v01) device, time, deviceOrder, pars);
		}
		if (device instanceof TTDevice0002) {
			processTTD0002((TTDevice0002) device, time, deviceOrder, pars);
		}
		if (device instanceof TTDevice0006v02) {
			processTTD0006((TTDevice0006v02) device, time, deviceOrder, pars);
		}
		if (device instanceof BusDeviceAcateLock) {
			processAmartAcateOrder((BusDeviceAcateLock) device, time,
					deviceOrder, pars);
		}
		if (device instanceof GasPump) {
			processGasPumpOrder((GasPump) device, time, deviceOrder, pars);
		}

	}

	private static void processTTD0001(TTDevice0001v01 device, String time,
			String deviceOrder, String pars) {
		if (deviceOrder.equalsIgnoreCase("OpenRelay")) {
			// The parameter is multiplied by 10 before it is passed, so "5" becomes 50; text that
			// is not a number throws.
			device.openRelay(Integer.parseInt(pars) * 10);
		}
		if (deviceOrder.equalsIgnoreCase("TurnRedLED")) {
		}
		if (deviceOrder.equalsIgnoreCase("TurnGreenLED")) {
		}
		if (deviceOrder.equalsIgnoreCase("TurnBuzzer")) {
		}
	}

	private static void processTTD0002(TTDevice0002 device, String time,
			String deviceOrder, String pars) {
		if (deviceOrder.equalsIgnoreCase("OpenRelay")) {
		}
		if (deviceOrder.equalsIgnoreCase("TurnRedLED")) {
		}
		if (deviceOrder.equalsIgnoreCase("TurnGreenLED")) {
		}
		if (deviceOrder.equalsIgnoreCase("TurnBuzzer")) {
			device.beep();
		}
	}
	
	private static void processTTD0006(TTDevice0006v02 device, String time,
			String deviceOrder, String pars) {
		if (deviceOrder.equalsIgnoreCase("OpenRelay")) {
			device.openRelay(1, Integer.parseInt(pars) * 10);
		} else if (deviceOrder.equalsIgnoreCase("AllowTannig")) {
			device.enterTanningMode();
		} else if (deviceOrder.equalsIgnoreCase("Message")) {
			device.displayMessage(pars);
		} else if (deviceOrder.equalsIgnoreCase("LogoOverrideOff")) {
			device.overrideLogoOff();
		}  else if (deviceOrder.equalsIgnoreCase("LogoOverride")) {
			// Two separators are added so that missing or empty lines read as empty.
			String lines[] = (pars + "``").split("`", -1);
			device.overrideLogo(lines[0], lines[1], lines[2]);
		}
	}
	
	private static void processAmartAcateOrder(BusDeviceAcateLock device, String time,
			String deviceOrder, String pars) {
		if (deviceOrder.equalsIgnoreCase("OpenRelay")) {
			// This command needs a parameter that fits in a byte and passes 0 instead of the
			// order's time. The LED and buzzer commands below parse the time as a long.
			device.openRelay(0L, Byte.parseByte(pars));
		}
		if (deviceOrder.equalsIgnoreCase("TurnRedLED")) {
			// Only the exact text "ON" switches the LED on; anything else, including "on",
			// switches it off.
			device.turnRedLED(Long.valueOf(time), pars.equals("ON"));
		}
		if (deviceOrder.equalsIgnoreCase("TurnGreenLED")) {
			device.turnGreenLED(Long.valueOf(time), pars.equals("ON"));
		}
		if (deviceOrder.equalsIgnoreCase("TurnBuzzer")) {
			device.turnBuzzer(Long.valueOf(time), pars.equals("ON"));
		}
	}
	
	private static void processGasPumpOrder(GasPump device, String time,
			String deviceOrder, String pars) {
		if (deviceOrder.equalsIgnoreCase("Authorize")) {
			device.authorize(true);
		}
		if (deviceOrder.equalsIgnoreCase("Revoke")) {
			device.authorize(false);
		}
		if (deviceOrder.equalsIgnoreCase("SetPrice")) {
			// SetPrice expects "hose price", so "2 5.49" sets hose 2 to 5.49. A missing price
			// throws, and handleOrder catches it. SetDensity parses its parameters the same way.
			String hoseId = pars.split(" ")[0];
			String price = pars.split(" ")[1];
			device.setFlagHosePrice(Integer.parseInt(hoseId), Double.parseDouble(price));
		}
		if (deviceOrder.equalsIgnoreCase("SetDensity")) {
			String hoseId = pars.split(" ")[0];
			String density = pars.split(" ")[1];
			device.setFlagModifyDensity(Integer.parseInt(hoseId), Double.parseDouble(density));
		}
		if (deviceOrder.equalsIgnoreCase("PumpProperties")) {
			// These request commands ignore the parameters and the time.
			device.setFlagGetParameters(1);
		}
		if (deviceOrder.equalsIgnoreCase("GetPrice")) {
			device.setFlagGetPrice(1);
		}
		if (deviceOrder.equalsIgnoreCase("ClearStop")) {
			device.setFlagReturnFromAwaria(1);
		}
	}

}
