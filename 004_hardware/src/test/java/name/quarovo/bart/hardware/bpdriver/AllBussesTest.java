/*
 * Starts one stub per device kind on fixed local ports and writes a configuration that names a bus
 * for each of them. It then runs MultiServer as a child JVM and checks it end to end: every device
 * is announced, input at the stubs becomes events on the socket broker or in the console output,
 * orders sent by the client reach the stubs, and the terminate command on port 2006 stops the
 * process. The ports in the configuration must match the stubs' ports. The ptys must exist before
 * the program starts, because the serial port list is passed on its command line.
 */
package name.quarovo.bart.hardware.bpdriver;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.SendCommand;

import org.junit.jupiter.api.Test;

import stubs.AcateBus;
import stubs.Adam4052Set;
import stubs.BarCodeScannerStub;
import stubs.CompacStub;
import stubs.DeviceStub;
import stubs.GalileoStub;
import stubs.MifareDeskReader;
import stubs.ModbusPumpStub;
import stubs.PcsStub;
import stubs.TTBusStub;
import stubs.TibboReaders;
import stubs.Tor100Clock;
import stubs.Ttd0004Display;
import stubs.UhfReaderStub;
import stubs.UniParkingControllerStub;
import stubs.UniParkingPayMachineStub;
import stubs.Unicard399AccessControlerStub;
import stubs.Unicard399CardCoderStub;
import stubs.VivoReaderStub;

/**
 * MultiServer (its own process) with BPDriver and one bus of every kind, each at its stand-in:
 * every bus starts and announces its devices, events reach a client on 1977 and the console,
 * the client's orders reach the devices, and terminate ends the process.
 */
public class AllBussesTest {

	@Test
	public void everyBusRunsUnderMultiServer() throws Exception {
		// The stubs start before the configuration is written, so every bus finds its device
		// already listening when MultiServer comes up.
		DeviceStub acate = new AcateBus(14001, new String[] { "1", "2:lcd" }).start();
		DeviceStub adam = new Adam4052Set(14101, new String[] { "1" }).start();
		new Ttd0004Display(14102).start();
		Tor100Clock tor = new Tor100Clock(14401);
		tor.start();
		DeviceStub tt = new TTBusStub(15654, 1, 2).start();
		DeviceStub dr = new MifareDeskReader(15002, 4370).start();
		DeviceStub uhf = new UhfReaderStub(15015).start();
		DeviceStub vivo = new VivoReaderStub(15016).start();
		DeviceStub scanner = new BarCodeScannerStub(15017).start();
		DeviceStub coder = new Unicard399CardCoderStub(15084).start();
		DeviceStub gate = new Unicard399AccessControlerStub(15085).start();
		DeviceStub entry = new UniParkingControllerStub(14002, 1).start();
		DeviceStub pay = new UniParkingPayMachineStub(15086).start();
		DeviceStub compac = new CompacStub(15001, "12").start();
		DeviceStub galileo = new GalileoStub(15012, "1").start();
		DeviceStub nvg = new ModbusPumpStub(15003, "nvg", "1").start();
		DeviceStub pcs = new PcsStub(12002, "SP1", "1").start();
		// This pump stub is not kept in a variable, because no input or order is checked for it.
		new ModbusPumpStub(15004, "ttsoft", "2").start();

		// SER and MK (over ptys) and HW and UPT (over TCP) all reach the scanner stub on 15017.
		// That is why one scanner input below is expected as a line from each of the four.
		File home = TestHome.createForMultiServer("<Broker type=\"SocketServer\" active=\"true\"/><Broker type=\"Console\" active=\"true\"/>"
				+ "<AcateExtendedBus load=\"true\" name=\"ACATE\" ipAddress=\"127.0.0.1\" ipPort=\"14001\"><BusDeviceAcateLock i=\"1\"/><BusDeviceAcateLockLCD i=\"2\"/></AcateExtendedBus>"
				+ "<AdamBus load=\"true\" name=\"ADAM1\" ipAddress=\"127.0.0.1\" ipPort=\"14101\"><ADAM4052 id=\"1\"/></AdamBus>"
				+ "<AADisplayBus load=\"true\" name=\"DISP\" ipAddress=\"127.0.0.1\" ipPort=\"14102\"><TTD0004 id=\"1\"/></AADisplayBus>"
				+ "<TwisterTOR100 load=\"true\" name=\"TOR\" serialPort=\"" + TestHome.pty("i10tor", 14401) + "\"/>"
				+ "<TTSoftBus load=\"true\" name=\"BUS1\" ipAddress=\"127.0.0.1\" ipPort=\"15654\"><TTDevice0005 id=\"1\"/><TTDevice0001v01 id=\"2\"/></TTSoftBus>"
				+ "<TTDevice0002 load=\"true\" name=\"DR\" serialPort=\"" + TestHome.pty("i10dr", 15002) + "\"/>"
				+ "<TTDevice0006Server load=\"true\" name=\"Tibbo\" port=\"11001\"/>"
				+ "<TTDevice0015 load=\"true\" name=\"UHF\" serialPort=\"" + TestHome.pty("i10uhf", 15015) + "\"/>"
				+ "<VivoDesktopReader load=\"true\" name=\"DESK\" serialPort=\"" + TestHome.pty("i10vivo", 15016) + "\"/>"
				+ "<ArhCrd121 load=\"true\" name=\"PASS\"/>"
				+ "<SimpleBarCodeReader load=\"true\" name=\"SER\" serialPort=\"" + TestHome.pty("i10ser", 15017) + "\"/>"
				+ "<HoneywellBarCodeReader load=\"true\" name=\"HW\" ipAddress=\"127.0.0.1\" ipPort=\"15017\"/>"
				+ "<MikrokontrolaDirectReader load=\"true\" name=\"MK\" serialPort=\"" + TestHome.pty("i10mk", 15017) + "\"/>"
				+ "<UniParkingBarCodeReader load=\"true\" name=\"UPT\" ipAddress=\"127.0.0.1\" ipPort=\"15017\"/>"
				+ "<Unicard399CardCoder load=\"true\" name=\"KODER\" serialPort=\"" + TestHome.pty("i10koder", 15084) + "\"/>"
				+ "<Unicard399AccessControler load=\"true\" name=\"BRAMKA\" serialPort=\"" + TestHome.pty("i10bramka", 15085) + "\"/>"
				+ "<UniParkingController load=\"true\" name=\"WJAZD\" ipAddress=\"127.0.0.1\" ipPort=\"14002\" address=\"1\"/>"
				+ "<UniParkingPayMachine load=\"true\" name=\"KASA\" serialPort=\"" + TestHome.pty("i10kasa", 15086) + "\"/>"
				+ "<GasPumpEmulator load=\"true\" name=\"GPE\"/>"
				+ "<CompacC4000Driver load=\"true\" name=\"C\" ipAddress=\"127.0.0.1\" ipPort=\"15001\"><Pump logicId=\"0\" hwAddr=\"12\"/></CompacC4000Driver>"
				+ "<GalileoDriver load=\"true\" name=\"G\" ipAddress=\"127.0.0.1\" ipPort=\"15012\"><Pump logicId=\"0\" hwAddr=\"1\"/></GalileoDriver>"
				+ "<NvgDriver load=\"true\" name=\"N\" ipAddress=\"127.0.0.1\" ipPort=\"15003\"><Pump logicId=\"0\" hwAddr=\"1\"/></NvgDriver>"
				+ "<TTSoftDriver load=\"true\" name=\"T\" ipAddress=\"127.0.0.1\" ipPort=\"15004\"><Pump logicId=\"0\" hwAddr=\"2\"/></TTSoftDriver>"
				+ "<PcsDriver load=\"true\" name=\"P\" ipAddress=\"127.0.0.1\" ipPort=\"12002\" stationName=\"SP1\"><Pump logicId=\"0\" hwAddr=\"1\"/></PcsDriver>", "");
		// program copies pr.document to the child, so the property must be set before the start.
		// The file itself is written later in the test.
		File document = new File(home, "document.mrz");
		System.setProperty("pr.document", document.getPath());
		Process multiServer = TestHome.program("name.quarovo.bart.util.multiserver.MultiServer");
		// The Tibbo stub is a client of the driver's server on port 11001, so it is started only
		// once this text shows up.
		assertTrue(TestHome.awaitOutput("waiting for readers", 60000));
		DeviceStub tibbo = new TibboReaders("127.0.0.1", 11001, 999999).start();

		// Address formats differ by bus: NAME:id, NAME:hwAddr:logicId for pumps (as in C:12:0),
		// and a bare NAME or NAME: for single devices. Each address must appear in a
		// DeviceDetectedEvent line.
		for (String address : new String[] { "ACATE:1", "ACATE:2", "ADAM1:1", "DISP:1", "BUS1:1", "BUS1:2", "DR:4370",
				"Tibbo:999999", "UHF:", "DESK", "PASS", "SER:1", "HW:1", "MK:1", "UPT:1", "KODER:1", "BRAMKA:1", "WJAZD:1",
				"KASA:1", "GPE:5", "C:12:0", "G:1:0", "N:1:0", "T:2:0", "P:1:0" }) {
			assertTrue(TestHome.awaitOutput("DeviceDetectedEvent @ " + address, 30000), address);
		}
		// TOR gets no input in this test; a display order from it shows that its bus is running.
		assertNotNull(tor.awaitOrder("display ", 10000));

		// The client connects only after every detection has been seen, because events posted
		// before its session registers would not reach it.
		TestHome.Client client = new TestHome.Client();
		acate.input("card 1 0102030405");
		tt.input("card M1 0A0B0C0D");
		dr.input("card 0A1B2C3D");
		tibbo.input("card 999999 M1 0A1B2C3D");
		scanner.input("5901234123457");
		Files.write(document.toPath(), ("I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\n"
				+ "ERIKSSON<<ANNA<MARIA<<<<<<<<<<\n").getBytes("US-ASCII"));
		compac.input("lift 12");
		galileo.input("lift 1:0");
		pcs.input("lift 1");
		// Each prefix ends in a space, so "ACATE:1 " cannot match a line from an address that
		// starts the same way, such as ACATE:10.
		Set<String> missing = new HashSet<String>(Arrays.asList("ACATE:1 ", "BUS1:2 ", "DR:4370 ", "Tibbo:999999 ",
				"SER:1 ", "HW:1 ", "MK:1 ", "UPT:1 ", "PASS ", "C:12:0 ", "G:1:0 ", "P:1:0 "));
		// Reads every line (the empty text matches anything) until all sources have been seen. A
		// 20 s gap with no line ends the loop, and the assert below names what is still missing.
		for (String line; !missing.isEmpty() && (line = client.awaitLine("", 20000)) != null;) {
			for (Iterator<String> i = missing.iterator(); i.hasNext();) {
				if (line.startsWith(i.next())) {
					i.remove();
				}
			}
		}
		assertTrue(missing.isEmpty(), "no line on 1977 from " + missing);
		// These devices are checked through the console output rather than through the client.
		adam.input("1 0 high");
		uhf.input("tag E2003411B802011618121591");
		vivo.input("card 04A1B2C3D4E5F607");
		coder.input("card 0A8AAA0D ticket");
		gate.input("card 04A1B2C3");
		entry.input("ticket 1234567");
		pay.input("ticket 7654321");
		// The entry controller and the pay machine both report tickets as
		// UniParkingTickedDetected; only the address tells them apart.
		for (String event : new String[] { "DigitalInputLineEvent @ ADAM1:1", "TTDevice0015CardDetected @ UHF",
				"VivoCardDetected @ DESK", "Unicard399CardDetected @ KODER:1", "Uniticket399AccessControlerCardDetected @ BRAMKA:1",
				"UniParkingTickedDetected @ WJAZD:1", "UniParkingTickedDetected @ KASA:1" }) {
			assertTrue(TestHome.awaitOutput(event, 10000), event);
		}

		// Each stub renders orders in its own words. As asserted below, OpenRelay 3 on BUS1:2
		// arrives as "relay 30", and OpenRelay 2 on Tibbo arrives as "relay 1 20".
		client.send("ACATE:1 0 AAEB_CAAL OpenRelay 5");
		client.send("BUS1:2 0 AAEB_CAAL OpenRelay 3");
		client.send("Tibbo:999999 0 AAEB_CAAL OpenRelay 2");
		client.send("DR:4370 0 AAEB_CAAL TurnBuzzer");
		client.send("C:12:0 0 GP Authorize");
		client.send("N:1:0 0 GP SetDensity 1 0.76");
		client.send("GPE:1 0 GP GetPrice");
		assertNotNull(acate.awaitOrder("1 relay 5", 10000));
		assertNotNull(tt.awaitOrder("TTD0001@2 relay 30", 10000));
		assertNotNull(tibbo.awaitOrder("Tibbo 999999 relay 1 20", 10000));
		assertNotNull(dr.awaitOrder("beep", 10000));
		assertNotNull(compac.awaitOrder("12 release", 10000));
		assertNotNull(nvg.awaitOrder("1 density 0.76", 10000));
		// GetPrice is answered by the emulator itself, as a HosePrice line sent back to the
		// client.
		assertNotNull(client.awaitLine("GP HosePrice GPE:1 ", 10000));

		// waitFor confirms that the process exited, and the console broker's farewell line
		// confirms an orderly shutdown.
		SendCommand.main(new String[] { "127.0.0.1", "2006", "terminate" });
		assertTrue(multiServer.waitFor(60, TimeUnit.SECONDS), "MultiServer still running");
		assertTrue(TestHome.awaitOutput("BrokerConsole: Finish, going home.", 1000));
	}
}
