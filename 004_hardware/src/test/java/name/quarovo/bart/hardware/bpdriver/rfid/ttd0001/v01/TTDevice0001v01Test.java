/*
 * Feeds card and input events for device 2 on bus BUS1 from TTBusStub on port 5611, then checks
 * the lines the broker client receives and the orders the stub gets back. start() keeps a fixed
 * order: the stub listens before the configuration that names its port exists, LoadKeyTool runs on
 * that configuration, and the client connects last.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0001.v01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.util.multiserver.MultiServer;
import stubs.TTBusStub;

/**
 * The TTD-0001 reader on a TT bus: card and input lines on 1977, OpenRelay from a client,
 * the key loaded on a card by LoadKeyTool, run as a user runs it: MultiServer with BPDriver.
 */
public class TTDevice0001v01Test {

	static TTBusStub stub;
	static TestHome.Client client;

	@BeforeAll
	static void start() throws Exception {
		stub = (TTBusStub)new TTBusStub(5611, 1, 2).start();
		// The ClassProperty part sets the MifareKey of TTDevice0001v01, and the test expects this
		// same value in the key order.
		TestHome.createForMultiServer("<Broker type=\"SocketServer\" active=\"true\"/><TTSoftBus load=\"true\" name=\"BUS1\" ipAddress=\"127.0.0.1\" ipPort=\"5611\">"
				+ "<TTDevice0005 id=\"1\"/><TTDevice0001v01 id=\"2\"/></TTSoftBus>", "<ClassProperty><" + TTDevice0001v01.class.getName()
				+ "><MifareKey value=\"A0A1A2A3A4A5\"/></" + TTDevice0001v01.class.getName() + "></ClassProperty>");
		LoadKeyTool.main(new String[0]);
		client = new TestHome.Client();
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		MultiServer.terminate();
		// The pause sits between terminating MultiServer and closing the stub, so shutdown has
		// time to finish before the stub the bus talks to closes.
		Thread.sleep(3000);
		stub.close();
	}

	@Test
	void cardInputsRelayAndKey() throws Exception {
		stub.input("card M1 0A0B0C0D");
		assertEquals("AAEB_CAAL CardDetected M10A0B0C0D", tail(client.awaitLine("CardDetected", 5000)));
		assertEquals("TTD0001@2 key A0A1A2A3A4A5", stub.awaitOrder("TTD0001@2 key", 5000));
		stub.input("card UN 0102030405");
		assertEquals("AAEB_CAAL CardRemoved M10A0B0C0D", tail(client.awaitLine("CardRemoved", 5000)));
		assertEquals("AAEB_CAAL CardDetected UN0102030405", tail(client.awaitLine("CardDetected", 5000)));
		stub.input("card off");
		assertEquals("AAEB_CAAL CardRemoved UN0102030405", tail(client.awaitLine("CardRemoved", 5000)));

		stub.input("input 2 short");
		assertEquals("AAEB_CAAL Input2 Short", tail(client.awaitLine("Input", 5000)));
		stub.input("input 2 open");
		assertEquals("AAEB_CAAL Input2 Open", tail(client.awaitLine("Input", 5000)));

		client.send("BUS1:2 0 AAEB_CAAL OpenRelay 3");
		// The relay time goes out as ten times the argument, so OpenRelay 3 becomes relay 30.
		assertEquals("TTD0001@2 relay 30", stub.awaitOrder("TTD0001@2 relay", 5000));
		assertEquals("AAEB_CAAL RelayOpened", tail(client.awaitLine("RelayOpened", 5000)));
	}

	/**
	 * @return the line without its address and time, after checking the address
	 */
	static String tail(String line) {
		assertNotNull(line);
		assertEquals("BUS1:2", line.split(" ")[0], line);
		// Skips the address and the time: in "BUS1:2 123 AAEB_CAAL Input2 Open" the second space
		// follows 123, so the result starts at AAEB_CAAL.
		return line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1);
	}
}
