/*
 * Lets an event report a detected serial number, its kind, and whether a local reader produced it.
 */
package name.quarovo.bart.hardware.bpdriver.id;

public interface SerialNumberDetectedProperty {
	String getSerialNumber();
	SerialNumberType getSerialNumberType();
	boolean isLocalReader();
}
