package name.quarovo.bart.hardware.bpdriver.io.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.io.DigitalInputLineEvent;
import name.quarovo.bart.hardware.bpdriver.parkingcounter.ParkingCounterService;
import name.quarovo.bart.util.multiserver.MultiServer;
import name.quarovo.bart.util.multiserver.ServerService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Adam4052Set;
import stubs.Ttd0004Display;

/**
 * ADAM-4052 busses over TCP (modules 1 and 10, after an element of another type) and serial
 * (module 1), started by BPDriver, and the parking counter as a MultiServer service showing its
 * counters on a TTD0004 display.
 */
class AdamBusTest {

	/**
	 * Shared by both tests through start and stop. inputChangesReachTheirModule and the parking
	 * counter both use module 1 of tcpModules.
	 */
	static Adam4052Set tcpModules, serialModules;
	static Ttd0004Display display;
	static EventLog events;

	@BeforeAll
	static void start() throws Exception {
		tcpModules = (Adam4052Set) new Adam4052Set(14201, new String[] { "1", "10" }).start();
		serialModules = (Adam4052Set) new Adam4052Set(14202, new String[] { "1" }).start();
		display = (Ttd0004Display) new Ttd0004Display(14203).start();
		// The home is created once before TestHome.pty and again after it, because the bus
		// configuration needs the pty's path.
		TestHome.create("");
		String pty = TestHome.pty("i4adam", 14202);
		// The ADAM4017 comes first so that the ADAM4052 modules after an element of another type
		// are still started.
		TestHome.create("<AdamBus load=\"true\" name=\"ADAM1\" ipAddress=\"127.0.0.1\" ipPort=\"14201\">"
				+ "<ADAM4017 id=\"5\"/><ADAM4052 id=\"1\"/><ADAM4052 id=\"10\"/></AdamBus>"
				+ "<AdamBus load=\"true\" name=\"SADAM\" serialPort=\"" + pty + "\"><ADAM4052 id=\"1\"/></AdamBus>");
		events = new EventLog();
		new BPDriver().startServerService();
	}

	@AfterAll
	static void stop() throws Exception {
		// MultiServer and the bus holder are stopped first. The pause lets their connections end
		// before the sockets underneath are closed.
		MultiServer.terminate();
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(2500);
		tcpModules.close();
		serialModules.close();
		display.close();
	}

	@Test
	void inputChangesReachTheirModule() throws Exception {
		// Input is "module line level". The event is matched by a pattern with the bus and module
		// address, so the 10 3 change must show up as ADAM1:10 and not ADAM1:1.
		tcpModules.input("10 3 high");
		assertNotNull(events.await(DigitalInputLineEvent.class, "ADAM1:10 .* 3=High"));
		tcpModules.input("1 0 high");
		assertNotNull(events.await(DigitalInputLineEvent.class, "ADAM1:1 .* 0=High"));
		tcpModules.input("10 3 low");
		assertNotNull(events.await(DigitalInputLineEvent.class, "ADAM1:10 .* 3=Low"));
		serialModules.input("1 5 high");
		assertNotNull(events.await(DigitalInputLineEvent.class, "SADAM:1 .* 5=High"));
	}

	@Test
	void parkingCounterCountsCarsOutAndIn() throws Exception {
		System.setProperty("parkingcounter.display.host", "127.0.0.1");
		System.setProperty("parkingcounter.display.port", "14203");
		List<ServerService> services = new ArrayList<ServerService>();
		services.add(new ParkingCounterService());
		MultiServer.runInBackground(true, services);
		// At start, display address 2 shows 140 and address 1 shows 101. The changes below move
		// these counts.
		assertNotNull(display.awaitOrder("2 byte 140", 5000));
		assertNotNull(display.awaitOrder("1 byte 101", 5000));
		// a car out of the inner area: line 2 goes low, then line 3 high three changes later
		lines("2 high", "3 high", "2 low", "3 low", "2 high", "3 high");
		// The car out takes the inner count from 101 to 100.
		assertNotNull(display.awaitOrder("1 byte 100", 5000));
		// a car in: line 3 goes low, then line 2 high three changes later
		lines("3 low", "2 low", "3 high", "2 high");
		// The car in takes it back from 100 to 101.
		await("1", "byte 101");
		// lines 0 and 1 going high count an outer car in and out
		lines("0 low", "0 high");
		await("2", "byte 139");
		lines("1 low", "1 high");
		await("2", "byte 140");
	}

	/**
	 * Every change goes to module 1 of the TCP set. The 300 ms pause lets each level be seen as a
	 * separate change.
	 */
	private static void lines(String... changes) throws Exception {
		for (String change : changes) {
			tcpModules.input("1 " + change);
			Thread.sleep(300);
		}
	}

	/**
	 * addr is both the display address polled and the one asserted. The wait is up to 30 times 100
	 * ms.
	 */
	private static void await(String addr, String shown) throws Exception {
		for (int i = 0; i < 30 && !shown.equals(display.shown(Integer.parseInt(addr))); i++) {
			Thread.sleep(100);
		}
		assertEquals(shown, display.shown(Integer.parseInt(addr)));
	}
}
