/*
 * Runs one BPDriver for all tests. start() launches five pump stubs on TCP ports 5101 to 5105,
 * writes a home with the event and socket brokers active and one bus per protocol, each with one
 * pump in station SP1, and then starts the driver. stop() asks the bus holder to terminate. Every
 * event goes into the shared EventLog, and each step waits for its event by type and device
 * address. Only events after a recorded log size are counted, so earlier events from the same pump
 * cannot satisfy a later wait. The stubs confirm every order the driver sends by its text.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.common.DeviceDetectedEvent;
import name.quarovo.bart.hardware.bpdriver.gaspump.compac.CompacC4000Driver;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.Configuration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Element;

import stubs.CompacStub;
import stubs.GalileoStub;
import stubs.ModbusPumpStub;
import stubs.PcsStub;
import stubs.PumpStub;

/**
 * Compac, Galileo, NVG, TTSoft and PCS over TCP against their stand-ins, started by BPDriver,
 * driven through the GasPump calls the socket broker makes and followed through the event broker.
 */
public class GasPumpBussesTest {

	/**
	 * Shared by all tests; events.size() serves as the mark from which the next wait searches.
	 */
	private static EventLog events;
	private static CompacStub compac;
	private static GalileoStub galileo;
	private static ModbusPumpStub nvg;
	private static ModbusPumpStub ttsoft;
	private static PcsStub pcs;

	private static String bus(String type, String name, int port, String hwAddr) {
		return "<" + type + " load=\"true\" name=\"" + name + "\" ipAddress=\"127.0.0.1\" ipPort=\"" + port
				+ "\" stationName=\"SP1\"><Pump logicId=\"0\" hwAddr=\"" + hwAddr + "\"/></" + type + ">";
	}

	@BeforeAll
	static void start() throws Exception {
		// Each stub's string arguments match the hwAddr of the bus pointed at its port, e.g. "12"
		// for Compac on 5101.
		compac = (CompacStub) new CompacStub(5101, "12").start();
		galileo = (GalileoStub) new GalileoStub(5102, "1").start();
		nvg = (ModbusPumpStub) new ModbusPumpStub(5103, "nvg", "1").start();
		ttsoft = (ModbusPumpStub) new ModbusPumpStub(5104, "ttsoft", "2").start();
		pcs = (PcsStub) new PcsStub(5105, "SP1", "1").start();
		// BrokerEvent feeds the EventLog; SocketServer is what the Galileo socket-client test
		// talks to through TestHome.Client.
		TestHome.create("<Broker type=\"BrokerEvent\" active=\"true\"/><Broker type=\"SocketServer\" active=\"true\"/>" + bus("CompacC4000Driver", "C", 5101, "12")
				+ bus("GalileoDriver", "G", 5102, "1") + bus("NvgDriver", "N", 5103, "1") + bus("TTSoftDriver", "T", 5104, "2")
				+ bus("PcsDriver", "P", 5105, "1"));
		// Created before BPDriver starts, so events from the driver's start-up, such as
		// DeviceDetectedEvent, can be logged.
		events = new EventLog();
		new BPDriver().startServerService();
	}

	@AfterAll
	static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		// Gives the busses 1 s to stop after termination is requested.
		Thread.sleep(1000);
	}

	/**
	 * @return the first event of that type from that address, not taken yet, after the given count
	 *         of events
	 */
	private static <T> T await(Class<T> type, String addr, int from) throws InterruptedException {
		// The pattern is " @ ", the quoted address and a space, so the colons in an address are
		// literal and "G:1:0" cannot match a longer address; the assertion fails if nothing
		// arrives within 8 s.
		T e = events.await(type, " @ " + Pattern.quote(addr) + " ", from, 8000);
		assertNotNull(e, type.getSimpleName() + " from " + addr);
		return e;
	}

	/**
	 * Lifts (before or after the authorisation, as the pump wants it), lets fuel flow a second,
	 * hangs up; the driver clears the ended fill.
	 *
	 * @return the pump
	 */
	private static GasPump fill(PumpStub stub, String key, String addr, boolean liftFirst, String release, String clear)
			throws Exception {
		// Searches from index 0, because the pump may have been detected before this test began.
		await(DeviceDetectedEvent.class, addr, 0);
		GasPump pump = (GasPump) BPDriverBusHolder.getInstance().getDevice(addr);
		// Taken before the lift, so both the hose-up and the hose-down events of this fill are
		// searched from here.
		int from = events.size();
		// With liftFirst the hose goes up before authorize and the pump must report
		// DuringAuthorization; otherwise authorize comes first, then the stub gets a button press
		// and the lift.
		if (liftFirst) {
			stub.input("lift " + key);
			assertEquals(GasPumpState.DuringAuthorization, await(GasPumpHoseUpEvent.class, addr, from).getPumpState());
		}
		pump.authorize(true);
		assertNotNull(stub.awaitOrder(release, 5000));
		if (!liftFirst) {
			stub.input("button " + key);
			stub.input("lift " + key);
			await(GasPumpHoseUpEvent.class, addr, from);
		}
		// Fuel flows for 1.5 s, enough for the hose-down event to carry a volume above 1.
		Thread.sleep(1500);
		stub.input("hangup " + key);
		GasPumpHoseDownEvent down = await(GasPumpHoseDownEvent.class, addr, from);
		assertTrue(down.getDeliveredVolume() > 1, "" + down);
		// Each test calls fill before changing any price, and the hose price expected at that
		// point is 5.0.
		assertEquals(5.0, down.getLastHosePrice());
		assertNotNull(stub.awaitOrder(clear, 3000));
		return pump;
	}

	/**
	 * Sets the price, sees the pump take it, reads it back.
	 */
	private static void price(PumpStub stub, GasPump pump, String addr, double price, String order) throws Exception {
		pump.setFlagHosePrice(1, price);
		assertNotNull(stub.awaitOrder(order, 3000));
		// The mark is taken only after the price order is confirmed, so the GetPrice event found
		// answers setFlagGetPrice.
		int from = events.size();
		pump.setFlagGetPrice(1);
		assertEquals(price, await(GasPumpGetPriceEvent.class, addr, from).getPrice());
	}

	private static GasPumpPropertiesEvent properties(GasPump pump, String addr) throws Exception {
		int from = events.size();
		pump.setFlagGetParameters(1);
		return await(GasPumpPropertiesEvent.class, addr, from);
	}

	@Test
	void compacAtAddress12FillsAndKeepsPrice() throws Exception {
		// For Compac, "12 release" and "12 clear end of delivery" are the texts of the release and
		// clear orders the stub reports for pump 12.
		GasPump pump = fill(compac, "12", "C:12:0", true, "12 release", "12 clear end of delivery");
		price(compac, pump, "C:12:0", 4.99, "12 price 4.99");
		// Below 1 the pump answers the price without its unit digit.
		price(compac, pump, "C:12:0", 0.5, "12 price 0.5");
		GasPumpPropertiesEvent p = properties(pump, "C:12:0");
		assertEquals("0.745", p.getProperties().getProperty("Density"));
		assertTrue(Double.parseDouble(p.getProperties().getProperty("Quantity")) > 1);
		// Revoke stops a running delivery.
		int from = events.size();
		compac.input("lift 12");
		await(GasPumpHoseUpEvent.class, "C:12:0", from);
		pump.authorize(true);
		// The delivery runs for half a second before it is revoked.
		Thread.sleep(500);
		pump.authorize(false);
		assertNotNull(compac.awaitOrder("12 abort", 3000));
		// The revoked delivery still ends with a hose-down event, for hose 1.
		assertEquals(1, await(GasPumpHoseDownEvent.class, "C:12:0", from).getLastHoseId());
	}

	@Test
	void galileoFillsAndTakesPriceAndDensity() throws Exception {
		// Galileo orders have the form "1:0 write n value": n 1 takes 1 to release and 2 to clear,
		// n 4 takes the price times 1000 (5.29 gives 5290, 4.06 gives 4060), and n 11 the density
		// times 1000 (0.75 gives 750).
		GasPump pump = fill(galileo, "1:0", "G:1:0", true, "1:0 write 1 1", "1:0 write 1 2");
		price(galileo, pump, "G:1:0", 5.29, "1:0 write 4 5290");
		price(galileo, pump, "G:1:0", 4.06, "1:0 write 4 4060");
		pump.setFlagModifyDensity(1, 0.75);
		assertNotNull(galileo.awaitOrder("1:0 write 11 750", 3000));
		assertEquals("0.75", properties(pump, "G:1:0").getProperties().getProperty("Density"));
	}

	@Test
	void galileoSecondHoseThroughSocketClient() throws Exception {
		// Uses the device G:1:1, which is detected alongside G:1:0, and drives it only through the
		// socket broker.
		await(DeviceDetectedEvent.class, "G:1:1", 0);
		TestHome.Client client = new TestHome.Client();
		galileo.input("lift 1:1");
		// Socket commands have the form "address 0 GP command args", and the client receives
		// events as lines starting "GP", e.g. "GP HosePickedUp G:1:1 1".
		assertNotNull(client.awaitLine("GP HosePickedUp G:1:1 1", 5000));
		client.send("G:1:1 0 GP Authorize");
		assertNotNull(galileo.awaitOrder("1:1 write 1 1", 5000));
		Thread.sleep(1500);
		galileo.input("hangup 1:1");
		String down = client.awaitLine("GP HosePutDown G:1:1 1 ", 5000);
		// The seventh space-separated field of the HosePutDown line is read as the delivered
		// volume and must exceed 1; the line ends with the price 5.0.
		assertTrue(Double.parseDouble(down.split(" ")[6]) > 1, down);
		assertTrue(down.endsWith(" 5.0"), down);
		client.send("G:1:1 0 GP SetPrice 1 5.19");
		assertNotNull(galileo.awaitOrder("1:1 write 4 5190", 5000));
		client.send("G:1:1 0 GP GetPrice");
		assertNotNull(client.awaitLine("GP HosePrice G:1:1 1 5.19", 5000));
		client.close();
	}

	@Test
	void nvgFillsAfterButtonAndLeavesAwaria() throws Exception {
		// Waits for the order the NVG driver sends this pump on start-up, before the fill begins.
		assertNotNull(nvg.awaitOrder("1 control 5", 5000));
		// NVG is released before the lift (liftFirst false), then the stub gets the button press
		// and the lift.
		GasPump pump = fill(nvg, "1", "N:1:0", false, "1 control 1", "1 control 3");
		price(nvg, pump, "N:1:0", 5.29, "1 price 5.29");
		pump.setFlagModifyDensity(1, 0.75);
		assertNotNull(nvg.awaitOrder("1 density 0.75", 3000));
		GasPumpPropertiesEvent p = properties(pump, "N:1:0");
		assertEquals("0.75", p.getProperties().getProperty("Density"));
		assertEquals("200.0", p.getProperties().getProperty("Cisnienie"));
		// A fault puts the pump into Error, and setFlagReturnFromAwaria must then send "1 control
		// 8".
		nvg.input("fault 1");
		Thread.sleep(500);
		assertEquals(GasPumpState.Error, pump.getPumpState());
		pump.setFlagReturnFromAwaria(1);
		assertNotNull(nvg.awaitOrder("1 control 8", 3000));
	}

	@Test
	void ttsoftStartsStoppedControllerAndHasNoDensity() throws Exception {
		// TTSoft also sends its own start-up order to pump 2 before the fill.
		assertNotNull(ttsoft.awaitOrder("2 control 9", 5000));
		GasPump pump = fill(ttsoft, "2", "T:2:0", false, "2 control 1", "2 control 3");
		price(ttsoft, pump, "T:2:0", 5.49, "2 price 5.49");
		// The TTSoft pump rejects a density change with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, new Executable() {
			public void execute() {
				pump.setFlagModifyDensity(1, 0.75);
			}
		});
	}

	@Test
	void pcsFillIsClosedWithReservation() throws Exception {
		// PCS orders are semicolon-separated fields naming station SP1 and pump 1; after the fill
		// the driver is expected to reserve and then release with "pc1".
		GasPump pump = fill(pcs, "1", "P:1:0", true, "Pcs_WlaczAutoAutStan;SP1;1;N", "Pcs_KoniecTransStan;SP1;1;pc1");
		assertNotNull(pcs.awaitOrder("Pcs_RezerwujStanBz;SP1;1;pc1", 3000));
		assertNotNull(pcs.awaitOrder("Pcs_ZwolnijRezerwacjeStan;SP1;1;pc1", 3000));
		pcs.input("price 1 2.99");
		int from = events.size();
		// For PCS a price request produces a GasPumpGetPricesInSystemEvent, here listing
		// "LPG=2.99;" after the stub set that price.
		pump.setFlagGetPrice(1);
		assertEquals("LPG=2.99;", await(GasPumpGetPricesInSystemEvent.class, "P:1:0", from).getPrices());
	}

	@Test
	void compacMainFindsPumpsAt3And12AndDeletesTheBus() throws Exception {
		// A separate stub on port 5106 answers at addresses 3 and 12; it is not part of the home
		// written in start().
		new CompacStub(5106, "3", "12").start();
		File saved = new File(System.getProperty("TTSOFT_HOME"), "Configuration.xml");
		// "+CX host port" makes main add a bus named CX and save it; the pumps must come out in
		// the order 3 then 12, and the second with logicId "1".
		CompacC4000Driver.main(new String[] { "+CX", "127.0.0.1", "5106" });
		List<Element> pumps = null;
		for (Element bus : DOMUtil.getChildElements(Configuration.getInstance().getElement("BPDriver"), "CompacC4000Driver")) {
			if (bus.getAttribute("name").equals("CX")) {
				pumps = DOMUtil.getChildElements(bus, "Pump");
			}
		}
		assertEquals(2, pumps.size());
		assertEquals("3", pumps.get(0).getAttribute("hwAddr"));
		assertEquals("12", pumps.get(1).getAttribute("hwAddr"));
		assertEquals("1", pumps.get(1).getAttribute("logicId"));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("ipPort=\"5106\""));
		// "-CX" removes the bus again, and the saved file no longer mentions port 5106.
		CompacC4000Driver.main(new String[] { "-CX" });
		assertTrue(!new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("ipPort=\"5106\""));
	}
}
