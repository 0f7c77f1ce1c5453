/*
 * Kinds of source a detected serial number can come from, as returned by
 * SerialNumberDetectedProperty.
 */
package name.quarovo.bart.hardware.bpdriver.id;

public enum SerialNumberType {
	Other,
	BarCode,
	RFIDCard,
	OCRDocument
}
