/*
 * Turns driver events into one-line text messages for a socket client. convert picks a converter
 * by the event's device family, and each converter picks an event name and parameters for the
 * exact event type. generate then joins device address, event time, device type tag, event name
 * and optional parameters, separated by single spaces. An event that is not matched at either
 * level yields null, so callers must handle a missing message. Several RFID families report under
 * the same device type tag, so a client sees them alike.
 */
package name.quarovo.bart.hardware.bpdriver.brokers;

import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPriceEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpGetPricesInSystemEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseDownEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpHoseUpEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.GasPumpPropertiesEvent;
import name.quarovo.bart.hardware.bpdriver.id.arh.ArhReaderDocumentDetected;
import name.quarovo.bart.hardware.bpdriver.id.arh.ArhReaderEvent;
import name.quarovo.bart.hardware.bpdriver.id.barcode.BarCodeReaderEvent;
import name.quarovo.bart.hardware.bpdriver.id.barcode.BarCodeScannedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateCardRemovedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateInput1Event;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateInput2Event;
import name.quarovo.bart.hardware.bpdriver.rfid.aaeb.AcateRelayOpenedEvent;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01CardDetected;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01CardRemoved;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01Event;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01InputChanged;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01.TTDevice0001v01RelayOpened;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002CardDetected;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002CardRemoved;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0002.TTDevice0002Event;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006CardDetected;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.TTDevice0006Event;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02.TTDevice0006v02TanningTimeEntered;

public class BrokerSocketEventHelper {

	/**
	 * The first matching family wins. If that family's converter has no case for the exact
	 * subclass, the result is null and the later families are not tried.
	 */
	public static String convert(BPDriverEvent event) {

		if (event instanceof AcateEvent) {
			return convertAmartAcateEvent((AcateEvent) event);
		} else if (event instanceof BarCodeReaderEvent) {
			return convertBarCodeReaderEvent((BarCodeReaderEvent) event);
		} else if (event instanceof ArhReaderEvent) {
			return convertArhDocumentReaderEvent((ArhReaderEvent) event);
		} else if (event instanceof TTDevice0001v01Event) {
			return convertTTD0001Event((TTDevice0001v01Event) event);
		} else if (event instanceof TTDevice0002Event) {
			return convertTTD0002Event((TTDevice0002Event) event);
		} else if (event instanceof TTDevice0006Event) {
			return convertTTD0006Event((TTDevice0006Event) event);
		} else if (event instanceof GasPumpEvent) {
			return convertGasPumpEvent((GasPumpEvent) event);
		}

		return null;
	}

	/**
	 * The event time becomes text through string concatenation. A null params leaves exactly four
	 * fields: for example, address 12, time 1000, type GP, name HosePickedUp and params "12 3"
	 * give "12 1000 GP HosePickedUp 12 3".
	 */
	private static String generate(BPDriverEvent event, String deviceType, String eventName, String params) {
		String eventTime = event.getEventTime() + "";
		String deviceAddr = event.getSourceDevice().getDeviceAddress();

		String retVal = deviceAddr + " " + eventTime + " " + deviceType + " "
				+ eventName;
		if (params != null) {
			retVal += " " + params;
		}

		return retVal;
	}

	private static String convertAmartAcateEvent(AcateEvent event) {
		if (event instanceof AcateCardDetectedEvent) {
			AcateCardDetectedEvent becde = (AcateCardDetectedEvent) event;
			// The serial number loses its first two characters, so "XY1234" is sent as "1234". A
			// serial shorter than two characters makes substring throw.
			return generate(event, "AAEB_CAAL", "CardDetected",
					becde.getSerialNumber().substring(2));
		} else if (event instanceof AcateCardRemovedEvent) {
			AcateCardRemovedEvent becde = (AcateCardRemovedEvent) event;
			return generate(event, "AAEB_CAAL", "CardRemoved",
					becde.getSerialNumber().substring(2));
		} else if (event instanceof AcateRelayOpenedEvent) {
			return generate(event, "AAEB_CAAL", "RelayOpened", null);
		} else if (event instanceof AcateInput1Event) {
			AcateInput1Event acateInput1Event = (AcateInput1Event) event;
			
			// An input that is neither open nor short falls through to the null at the end, so no
			// message is produced. Input2 below works the same way.
			if (acateInput1Event.isOpen()) {
				return generate(event, "AAEB_CAAL", "Input1", "Open");
			}  else if (acateInput1Event.isShort()) {
				return generate(event, "AAEB_CAAL", "Input1", "Short");
			}
			
		} else if (event instanceof AcateInput2Event) {
			AcateInput2Event acateInput2Event = (AcateInput2Event) event;
			
			if (acateInput2Event.isOpen()) {
				return generate(event, "AAEB_CAAL", "Input2", "Open");
			}  else if (acateInput2Event.isShort()) {
				return generate(event, "AAEB_CAAL", "Input2", "Short");
			}
			
		}

		return null;
	}

	private static String convertBarCodeReaderEvent(BarCodeReaderEvent event) {

		if (event instanceof BarCodeScannedEvent) {
			return generate(event, "BCRD_SIMPLE", "BarCodeScanned",
					((BarCodeScannedEvent) event).getSerialNumber());
		}

		return null;
	}

	private static String convertArhDocumentReaderEvent(ArhReaderEvent event) {
		if (event instanceof ArhReaderDocumentDetected) {
			ArhReaderDocumentDetected e = (ArhReaderDocumentDetected) event;
			String pars = "";
			pars += e.getSerialNumber() + "|";
			// Fields are separated by '|' and names by commas, giving
			// serial|last,first,middle|date; the middle name and its comma appear only when it is
			// not null.
			pars += e.getLastName() + "," + e.getFirstName()
					+ (e.getMiddleName() == null ? "" : "," + e.getMiddleName());
			String date = e.getBirthDateAsString();
			// Only the first six characters of the birth date are kept, so "12345678" becomes
			// "123456"; a date of six characters or fewer is sent whole.
			if (date.length() > 6) {
				pars += "|" + e.getBirthDateAsString().substring(0, 6);
			} else {
				pars += "|" + e.getBirthDateAsString();
			}
			
			return generate(event, "ARH", "DocumentScanned", pars);
		}
		return null;
	}

	private static String convertTTD0001Event(TTDevice0001v01Event event) {
		if (event instanceof TTDevice0001v01CardDetected) {
			TTDevice0001v01CardDetected becde = (TTDevice0001v01CardDetected) event;
			return generate(event, "AAEB_CAAL", "CardDetected",
					becde.getSerialNumber());
		} else if (event instanceof TTDevice0001v01CardRemoved) {
			TTDevice0001v01CardRemoved becde = (TTDevice0001v01CardRemoved) event;
			// The removed-card serial is formatted by the card's type from its raw serial number,
			// unlike CardDetected, which sends getSerialNumber directly.
			return generate(
					event,
					"AAEB_CAAL",
					"CardRemoved",
					becde.getRFIDCardType().serialNumberToString(
							becde.getCardSerialNumber()));
		} else if (event instanceof TTDevice0001v01RelayOpened) {
			return generate(event, "AAEB_CAAL", "RelayOpened", null);
		} else if (event instanceof TTDevice0001v01InputChanged) {
			TTDevice0001v01InputChanged inputChange = (TTDevice0001v01InputChanged) event;

			if (inputChange.isOpen()) {
				// The input number becomes part of the event name, so input 2 going open is sent
				// as "Input2 Open".
				return generate(event, "AAEB_CAAL",
						"Input" + inputChange.getInputNumber(), "Open");
			} else if (inputChange.isShort()) {
				return generate(event, "AAEB_CAAL",
						"Input" + inputChange.getInputNumber(), "Short");
			}

		}

		return null;
	}
	
	private static String convertTTD0002Event(TTDevice0002Event event) {
		if (event instanceof TTDevice0002CardDetected) {
			TTDevice0002CardDetected becde = (TTDevice0002CardDetected) event;
			return generate(event, "AAEB_CAAL", "CardDetected",
					becde.getSerialNumber());
		} else if (event instanceof TTDevice0002CardRemoved) {
			TTDevice0002CardRemoved becde = (TTDevice0002CardRemoved) event;
			return generate(
					event,
					"AAEB_CAAL",
					"CardRemoved",
					becde.getRFIDCardType().serialNumberToString(
							becde.getCardSerialNumber()));
		}

		return null;
	}
	
	private static String convertTTD0006Event(TTDevice0006Event event) {
		if (event instanceof TTDevice0006CardDetected) {
			TTDevice0006CardDetected becde = (TTDevice0006CardDetected) event;
			// The TTDevice0006 family reports card detection with the same tag and event name as
			// the other RFID readers.
			return generate(event, "AAEB_CAAL", "CardDetected",
					becde.getSerialNumber());
		} else if (event instanceof TTDevice0006v02TanningTimeEntered) {
			TTDevice0006v02TanningTimeEntered ttdte = (TTDevice0006v02TanningTimeEntered) event;
			// TanTime carries two space-separated parameters, the card serial and then the time.
			return generate(event, "AAEB_CAAL", "TanTime", ttdte.getCardSerialNumber() + " " + ttdte.getTime());
		}

		return null;
	}
	
	private static String convertGasPumpEvent(GasPumpEvent event) {
		
		if (event instanceof GasPumpHoseUpEvent) {
			GasPumpHoseUpEvent becde = (GasPumpHoseUpEvent) event;
			
			// Gas-pump messages repeat the device address as the first parameter, so it appears
			// twice in the line.
			return generate(event, "GP", "HosePickedUp", becde.getSourceDevice().getDeviceAddress() + " " + becde.getActiveHoseId());
			
		} else if (event instanceof GasPumpHoseDownEvent) {
			GasPumpHoseDownEvent becde = (GasPumpHoseDownEvent) event;
			
			// The parameters follow the address in a fixed order: last hose id, delivered volume,
			// last hose price.
			return generate(event, "GP", "HosePutDown", becde.getSourceDevice().getDeviceAddress() + " " + becde.getLastHoseId() + " " + becde.getDeliveredVolume() + " " + becde.getLastHosePrice());
		} else if (event instanceof GasPumpPropertiesEvent) {
			GasPumpPropertiesEvent becde = (GasPumpPropertiesEvent) event;
			
			StringBuilder sb = new StringBuilder();
			// Properties become space-separated key=value pairs in the order stringPropertyNames
			// returns them, and trim drops the trailing space, for example "a=1 b=2".
			for (String key : becde.getProperties().stringPropertyNames()) {
				sb.append(key);
				sb.append("=");
				sb.append(becde.getProperties().getProperty(key));
				sb.append(" ");
			}
			return generate(event, "GP", "PumpProperties", becde.getSourceDevice().getDeviceAddress() + " " + sb.toString().trim());
		} else if (event instanceof GasPumpGetPriceEvent) {
			GasPumpGetPriceEvent becde = (GasPumpGetPriceEvent) event;
			
			return generate(event, "GP", "HosePrice",  becde.getSourceDevice().getDeviceAddress() + " " + becde.getActiveHoseId() + " " + becde.getPrice());
		} else if (event instanceof GasPumpGetPricesInSystemEvent) {
			GasPumpGetPricesInSystemEvent becde = (GasPumpGetPricesInSystemEvent) event;
			// The prices are added by string concatenation, so their text form is whatever
			// getPrices returns turned to a string.
			return generate(event, "GP", "HosePrices",  becde.getSourceDevice().getDeviceAddress() + " " + becde.getActiveHoseId() + " " + becde.getPrices());
		}
		
		return null;
	}
}
