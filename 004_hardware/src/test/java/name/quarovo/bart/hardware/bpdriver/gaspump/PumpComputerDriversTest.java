/*
 * Builds the EHLx4, PumaLan and Tychy drivers directly, without BPDriver, on ptys joined to stub
 * servers on TCP ports 5311 to 5315, and runs each through a fill. A driver is built either from
 * the element PreparePumpForMultiserwer makes out of a PumpConfiguration or from a parsed XML
 * element. startThread starts its polling and terminate ends it. Pump events are followed through
 * one EventLog shared by the class and matched by "@ Type:logicId ", while PumaLan is also driven
 * through processQuery, which writes its answer into the query document.
 */
package name.quarovo.bart.hardware.bpdriver.gaspump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.gaspump.ehlx4.EHLx4Driver;
import name.quarovo.bart.hardware.bpdriver.gaspump.pumalan.PumaLanDriver;
import name.quarovo.bart.hardware.bpdriver.gaspump.tychy.TychyDriver;
import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.lang.BartException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.EHLx4Stub;
import stubs.PumaLanStub;
import stubs.TychyStub;

/**
 * EHLx4Driver, PumaLanDriver and TychyDriver built from a PreparePumpForMultiserwer group
 * or an element, each running a fill against its stand-in.
 */
public class PumpComputerDriversTest {

	/**
	 * Created once for the class in home(); the awaits here pass no start index.
	 */
	private static EventLog events;

	@BeforeAll
	static void home() throws Exception {
		TestHome.create("");
		events = new EventLog();
	}

	/**
	 * Parses the UTF-8 bytes of the text into a DOM; the tests' single-quoted attributes are valid
	 * XML.
	 */
	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	void ehlx4FillFromGroup() throws Exception {
		EHLx4Stub stub = new EHLx4Stub(5311, 3);
		stub.start();
		PumpConfiguration pc = new PumpConfiguration();
		pc.setType("EHLx4");
		pc.setSerialPort(TestHome.pty("i9b-ehlx4", 5311));
		pc.setHwAdr("3");
		pc.setLogicalId(1);
		// prepareElements turns the list of one configuration into elements, and only the first is
		// used.
		EHLx4Driver driver = new EHLx4Driver(PreparePumpForMultiserwer.prepareElements(Arrays.asList(pc)).get(0));
		driver.startThread();
		// Waits up to 10 s for the driver to be ready.
		for (int i = 0; i < 100 && !driver.isReady(); i++) {
			Thread.sleep(100);
		}
		// The 1 ms timeout means the reset order for pump 3 must already have arrived once the
		// driver is ready.
		assertNotNull(stub.awaitOrder("reset 3", 1));

		stub.input("lift 3 2");
		// The event is found by logicalId 1, not by hwAdr 3; "lift 3 2" is expected to show hose 2
		// as active.
		GasPumpHoseUpEvent up = events.await(GasPumpHoseUpEvent.class, "@ EHLx4:1 ");
		assertEquals(2, up.getActiveHoseId());
		GasPump pump = (GasPump) up.getSourceDevice();
		pump.authorize(true);
		assertNotNull(stub.awaitOrder("unblock 3", 5000));
		pump.setFlagHosePrice(2, 6.1);
		assertNotNull(stub.awaitOrder("price 3 2 6.1", 5000));
		// The flow the stub reports is what the hose-down event must carry as delivered volume.
		stub.input("flow 3 12.34");
		Thread.sleep(500);
		stub.input("hangup 3");
		GasPumpHoseDownEvent down = events.await(GasPumpHoseDownEvent.class, "@ EHLx4:1 ");
		assertEquals(2, down.getLastHoseId());
		assertEquals(12.34, down.getDeliveredVolume(), 0.001);
		assertEquals(6.1, down.getLastHosePrice(), 0.001);
		assertEquals(GasPumpState.Idle, down.getPumpState());
		driver.terminate();
	}

	/**
	 * The pumps answer at serial speed, one byte after another.
	 */
	@Test
	void ehlx4RepliesByteByByte() throws Exception {
		// Overrides serve so that every byte of a reply is written and flushed separately, with a
		// 1 ms pause, and the driver's reads receive the replies in pieces.
		EHLx4Stub stub = new EHLx4Stub(5314, 3) {
			protected void serve(InputStream in, final OutputStream out) throws IOException {
				super.serve(in, new FilterOutputStream(out) {
					public void write(int b) throws IOException {
						out.write(b);
						out.flush();
						try {
							// An interrupt is ignored, and the remaining bytes are still written.
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					}
				});
			}
		};
		stub.start();
		String tty = TestHome.pty("i9b-ehlx4-slow", 5314);
		EHLx4Driver driver = new EHLx4Driver(xml("<EHLx4 serialPort='" + tty + "'><Pump logicId='2' hwAddr='3'/></EHLx4>").getDocumentElement());
		driver.startThread();
		// The reset order for hwAddr 3 is enough here; this pump has logicId 2.
		assertNotNull(stub.awaitOrder("reset 3", 5000));
		driver.terminate();
	}

	/**
	 * The hose goes up as the authorisation reaches pump 3: the hose is selected there, not on pump 7.
	 */
	@Test
	void ehlx4HoseLiftedInUnblockReplyIsSelectedOnItsPump() throws Exception {
		// Records every order the stub receives, in arrival order and separated by ';'.
		final StringBuffer orders = new StringBuffer();
		EHLx4Stub stub = new EHLx4Stub(5315, 3, 7) {
			protected void order(String text) {
				super.order(text);
				orders.append(text).append(';');
				// When the unblock order reaches pump 3, the stub lifts hose 2 on that pump at
				// once.
				if (text.equals("unblock 3")) {
					input("lift 3 2");
				}
			}
		};
		stub.start();
		String tty = TestHome.pty("i9b-ehlx4-two", 5315);
		EHLx4Driver driver = new EHLx4Driver(xml("<EHLx4 serialPort='" + tty + "'><Pump logicId='3' hwAddr='3'/><Pump logicId='7' hwAddr='7'/></EHLx4>").getDocumentElement());
		driver.startThread();
		// A first lift and hangup of hose 1 gives the pump object and leaves the pump down again
		// before it is authorised.
		stub.input("lift 3 1");
		GasPump pump = (GasPump) events.await(GasPumpHoseUpEvent.class, "@ EHLx4:3 ").getSourceDevice();
		stub.input("hangup 3");
		assertNotNull(events.await(GasPumpHoseDownEvent.class, "@ EHLx4:3 "));
		pump.authorize(true);
		// The second hose-up event from pump 3 must show hose 2.
		assertEquals(2, events.await(GasPumpHoseUpEvent.class, "@ EHLx4:3 ").getActiveHoseId());
		Thread.sleep(300);
		// The select order must follow the unblock directly and name pump 3, not pump 7.
		assertTrue(orders.toString().contains("unblock 3;select 3 2;"), orders.toString());
		driver.terminate();
	}

	/**
	 * Authorised before the polling starts, so the first poll answers the lift and the end of the
	 * delivery in one frame: its second record must be read on its own.
	 */
	@Test
	void pumaLanFillFromElement() throws Exception {
		PumaLanStub stub = new PumaLanStub(5312, 1);
		stub.start();
		String tty = TestHome.pty("i9b-pumalan", 5312);
		// Constructed but not started; lift, authorisation, flow and hangup all happen before
		// polling begins.
		PumaLanDriver driver = new PumaLanDriver(xml("<PumaLan serialPort='" + tty + "'><Pump logicId='1' hwAddr='1'/></PumaLan>").getDocumentElement());
		stub.input("lift 1");
		Document q = xml("<Query><Authorize/><PumpControlers/></Query>");
		// Authorize in a query sends "release" even though the driver's thread is not running yet.
		driver.processQuery(q);
		assertNotNull(stub.awaitOrder("release", 1000));
		stub.input("flow 1 10.5");
		stub.input("hangup 1");
		driver.startThread();

		Element e = null;
		// Polls up to 50 times, every 100 ms, each round with a fresh query, since the answer is
		// written into the query document; it looks for PumpControlers, then PumpControler, then
		// EndOfDelivery.
		for (int i = 0; i < 50 && e == null; i++) {
			Thread.sleep(100);
			q = xml("<Query><PumpControlers/></Query>");
			driver.processQuery(q);
			e = DOMUtil.getChildElement(DOMUtil.getChildElement(DOMUtil.getChildElement(q.getDocumentElement(), "PumpControlers"), "PumpControler"), "EndOfDelivery");
		}
		assertNotNull(e, "end of delivery");
		assertEquals("10.5", e.getAttribute("deliveredVolume"));
		assertEquals("5.49", e.getAttribute("deliveredPrice"));
		// The amount is volume times price: 10.5 × 5.49 = 57.645.
		assertEquals("57.645", e.getAttribute("deliveredAmount"));
		// After the delivery the stub must also receive "price 1 1.0".
		assertNotNull(stub.awaitOrder("price 1 1.0", 1000));

		// Revoke must send "lock 1", and the same query's answer must show the pump as Idle.
		q = xml("<Query><Revoke/><PumpControlers/></Query>");
		driver.processQuery(q);
		assertNotNull(stub.awaitOrder("lock 1", 1000));
		Element p = DOMUtil.getChildElement(DOMUtil.getChildElement(q.getDocumentElement(), "PumpControlers"), "PumpControler");
		assertEquals("Idle", p.getAttribute("pumpState"));
		driver.terminate();
	}

	@Test
	void pumaLanWithoutItsPortIsNotBuilt() {
		// Construction itself must throw BartException when the serial port path does not exist.
		assertThrows(BartException.class, new Executable() {
			public void execute() throws Throwable {
				new PumaLanDriver(xml("<PumaLan serialPort='/nonexistent/ttyi9b'><Pump logicId='1' hwAddr='1'/></PumaLan>").getDocumentElement());
			}
		});
	}

	@Test
	void tychyFillFromElement() throws Exception {
		TychyStub stub = new TychyStub(5313);
		stub.start();
		String tty = TestHome.pty("i9b-tychy", 5313);
		// The Tychy element carries logicId on its root and has no Pump children; its events are
		// found under "Tychy:4".
		TychyDriver driver = new TychyDriver(xml("<Tychy serialPort='" + tty + "' logicId='4'/>").getDocumentElement());
		driver.startThread();
		for (int i = 0; i < 100 && !driver.isReady(); i++) {
			Thread.sleep(100);
		}
		assertTrue(driver.isReady());
		stub.input("lift 1");
		GasPumpHoseUpEvent up = events.await(GasPumpHoseUpEvent.class, "@ Tychy:4 ");
		GasPump pump = (GasPump) up.getSourceDevice();
		// The price is set after the lift and before the authorisation.
		pump.setFlagHosePrice(1, 4.35);
		assertNotNull(stub.awaitOrder("price 1 4.35", 5000));
		pump.authorize(true);
		assertNotNull(stub.awaitOrder("unblock 1", 5000));
		stub.input("flow 1 7.5");
		Thread.sleep(500);
		stub.input("hangup 1");
		GasPumpHoseDownEvent down = events.await(GasPumpHoseDownEvent.class, "@ Tychy:4 ");
		assertEquals(7.5, down.getDeliveredVolume(), 0.001);
		assertEquals(4.35, down.getLastHosePrice(), 0.001);
		// After the hangup the driver must block pump 1 again.
		assertNotNull(stub.awaitOrder("block 1", 5000));
		driver.terminate();
	}
}
