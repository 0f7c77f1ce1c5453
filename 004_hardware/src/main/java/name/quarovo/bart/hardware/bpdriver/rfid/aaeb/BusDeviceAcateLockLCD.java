/*
 * Adds LCD commands to the Acate reader, each queued as an order string. Unlike the LED and buzzer
 * methods, these take the execution time as given without turning a negative value into a delay.
 * The inherited processInternalOrders handles only LED and buzzer orders, so these stay queued.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.aaeb;

public class BusDeviceAcateLockLCD extends BusDeviceAcateLock {

	public BusDeviceAcateLockLCD(String busName, int deviceId) {
		super(busName, deviceId);
	}

	public void clearLCD(long executionTime) {
		orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
				+ " AAEB_CAAL ClearLCD");
	}

	/**
	 * Turns backlight of LCD on/off
	 * 
	 * @param executionTime
	 * @param on
	 */
	public void setBacklight(long executionTime, boolean on) {
		if (on)
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL Backlight On");
		else
			orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
					+ " AAEB_CAAL Backlight Off");
	}

	public void setText(long executionTime, int line, String text) {
		orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
				+ " AAEB_CAAL TextN " + line + " " + text);
	}

	public void setText(long executionTime, int time, String[] lines) {
		// Exactly five lines are required; any other count throws before anything is queued.
		if (lines.length != 5)
			throw new IllegalArgumentException("lines.length != 5");
		String t = "";
		for (String s : lines)
			t += "!" + s;
		// Drops the leading separator, so lines {a,b,c,d,e} become a!b!c!d!e.
		t = t.substring(1);
		orders.add(getDeviceAddress() + " " + Long.toString(executionTime)
				+ " AAEB_CAAL TextA " + time + " " + t);
	}
}
