/*
 * Listens for driver events and records each tag detection from the UHF reader. It prints the
 * serial with its mapped bus number and appends the same to a log file. main configures logging,
 * opens the log, registers the listener, and only then starts the driver.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0015;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;
import name.quarovo.bart.hardware.bpdriver.rfid.RFIDCardDetectedProperty;
import name.quarovo.bart.util.conf.BartLogger;

public class TTDevice0015Tester implements BPDriverEventListener {
	private PrintStream mpkLog;
	/**
	 * Maps tag serial strings, as the detection event reports them, to bus numbers; a serial that
	 * is not listed looks up as null and prints as "null".
	 */
	private static final Map<String, String> cardToBus = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		BartLogger.configure();
		// With anything other than exactly one argument, the default log path is used. The driver
		// starts from its configuration, which holds the UHF reader.
		TTDevice0015Tester readerTest = new TTDevice0015Tester(args.length == 1 ? args[0] : "E:\\MPK.log");
		// The listener is registered before the driver starts, so it can receive the first
		// detections.
		BrokerEvent.getInstance().addListener(readerTest);
		BPDriver.runInBackground(false);
	}

	public TTDevice0015Tester(String fileName) {
		try {
			// The file is opened in append mode with autoflush, so runs add to earlier output and
			// each println reaches the file immediately.
			this.mpkLog = new PrintStream(new FileOutputStream(fileName, true), true);
		} catch (Exception e) {
			e.printStackTrace();
			// Without its log the tester has nowhere to write the cards, so it does not start.
			throw new IllegalArgumentException("Cannot open log file " + fileName, e);
		}
	}

	@Override
	public void bpdriverEventOccured(BPDriverEvent e) {
		// Only detection events are logged and removals are ignored; the cast assumes detection
		// events implement RFIDCardDetectedProperty.
		if (e instanceof TTDevice0015CardDetected) {
			RFIDCardDetectedProperty cd = (RFIDCardDetectedProperty) e;
			System.out.println("Numer seryjny karty: " + cd.getSerialNumber() + " Nr autobusu: " + cardToBus.get(cd.getSerialNumber()));
			// Each log line is the serial, the bus number and the current time, separated by " |
			// ".
			mpkLog.println(cd.getSerialNumber() + " | " + cardToBus.get(cd.getSerialNumber()) + " | " + new Date());
		}
	}

	static {
		// Twenty fixed entries, filled when the class loads and before main runs; each serial maps
		// to exactly one bus number.
		cardToBus.put("G2E2003411B802011618121591", "636");
		cardToBus.put("G2E2003411B802011618119103", "634");
		cardToBus.put("G2E2003411B802011618120655", "633");
		cardToBus.put("G2E2003411B802011618120511", "631");
		cardToBus.put("G2E2003411B802011618120451", "624");
		cardToBus.put("G2E2003411B802011618120397", "623");
		cardToBus.put("G2E2003411B802011618120276", "622");
		cardToBus.put("G2E2003411B802011618120745", "553");
		cardToBus.put("G2E2003411B802011618121594", "554");
		cardToBus.put("G2E2003411B802011618121579", "558");
		cardToBus.put("G2E2003411B802011618120003", "564");
		cardToBus.put("G2E2003411B802011618120392", "601");
		cardToBus.put("G2E2003411B802011618120272", "607");
		cardToBus.put("G2E2003411B802011618121496", "611");
		cardToBus.put("G2E2003411B802011618120101", "613");
		cardToBus.put("G2E2003411B802011618120702", "615");
		cardToBus.put("G2E2003411B802011618121481", "617");
		cardToBus.put("G2E2003411B802011618121652", "618");
		cardToBus.put("G2E2003411B802011618121424", "620");
		cardToBus.put("G2E2003411B802011618121366", "621");
	}
}
