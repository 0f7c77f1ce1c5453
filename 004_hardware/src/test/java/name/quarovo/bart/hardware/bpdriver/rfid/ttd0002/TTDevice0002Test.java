/*
 * Bridges MifareDeskReader on port 15002, reader number 4370, to a pty that TTDevice0002.main
 * registers as device DR, then runs BPDriver in the background. It drives the resulting DR:4370
 * both through the broker client and directly as a MifareReader taken from the bus holder. The
 * same test removes the device with -DR at the end, and stop() closes the reader the test created,
 * so it needs the test to have run.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0002;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;

import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.rfid.MifareException;
import name.quarovo.bart.hardware.bpdriver.rfid.MifareReader;
import name.quarovo.bart.hardware.bpdriver.rfid.MifareReader.ClassicKeyType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import stubs.MifareDeskReader;

/**
 * TTD-0002 desktop reader over a pty, added by its main, started by the configured BPDriver with
 * the socket broker on 1977.
 */
public class TTDevice0002Test {

	private static MifareDeskReader reader;

	@AfterAll
	public static void stop() throws Exception {
		BPDriverBusHolder.getInstance().askForTermination();
		Thread.sleep(1000);
		reader.close();
	}

	/**
	 * Waits up to 5 s for the event and checks that it came from DR:4370, which is the name DR
	 * joined to reader number 4370.
	 */
	private static String line(TestHome.Client client, String event) throws Exception {
		String line = client.awaitLine(event, 5000);
		assertNotNull(line, event);
		assertTrue(line.startsWith("DR:4370 "), line);
		return line;
	}

	@Test
	public void cardsBuzzerBlocksAndConfiguration() throws Exception {
		File home = TestHome.create("<Broker type=\"SocketServer\" active=\"true\"/>");
		reader = new MifareDeskReader(15002, 4370);
		reader.start();
		String tty = TestHome.pty("ttyi7dr", 15002);
		TTDevice0002.main(new String[] { "+DR", tty });
		BPDriver.runInBackground(true);
		TestHome.Client client = new TestHome.Client();

		reader.input("card 0A1B2C3D");
		assertTrue(line(client, "CardDetected").endsWith(" AAEB_CAAL CardDetected M10A1B2C3D"));
		// A detected card is expected to send the reader the led on order.
		assertNotNull(reader.awaitOrder("led on", 2000));
		client.send("DR:4370 0 AAEB_CAAL TurnBuzzer");
		assertNotNull(reader.awaitOrder("beep", 5000));

		MifareReader device = (MifareReader) BPDriverBusHolder.getInstance().getDevice("DR:4370");
		// These are six bytes of 0xFF, since byte -1 is 0xFF; the data below is 16 ASCII bytes,
		// one block's worth.
		byte[] key = { -1, -1, -1, -1, -1, -1 };
		byte[] data = "0123456789ABCDEF".getBytes("US-ASCII");
		device.writeBlock(ClassicKeyType.KeyA, key, 5, data);
		assertArrayEquals(data, device.readBlock(ClassicKeyType.KeyA, key, 5));
		// From here on, key B of block 5 is 112233445566, so a key B read with the 0xFF key must
		// throw MifareException, while the new key reads back the data written with key A.
		reader.input("key 1 B 112233445566");
		try {
			device.readBlock(ClassicKeyType.KeyB, key, 5);
			fail("wrong key read a block");
		} catch (MifareException e) {
			// The reader records the failed authentication, which proves the read actually reached
			// it.
			assertNotNull(reader.awaitOrder("auth B block 5 failed", 1000));
		}
		assertArrayEquals(data, device.readBlock(ClassicKeyType.KeyB, new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 }, 5));

		// A card swapped for another between two polls: the removal comes first. The other card is
		// a classic one too, as a swap within a poll would read the old card's type with the new serial.
		reader.input("card 0A0B0C0D");
		assertTrue(line(client, "AAEB_CAAL CardRemoved").endsWith(" CardRemoved M10A1B2C3D"));
		assertTrue(line(client, "AAEB_CAAL CardDetected").endsWith(" CardDetected M10A0B0C0D"));
		reader.input("remove");
		assertTrue(line(client, "AAEB_CAAL CardRemoved").endsWith(" CardRemoved M10A0B0C0D"));
		// The ul flag gives a seven-byte serial, reported with the MU prefix instead of M1.
		reader.input("card 04112233445566 ul");
		assertTrue(line(client, "AAEB_CAAL CardDetected").endsWith(" CardDetected MU04112233445566"));
		reader.input("remove");
		assertTrue(line(client, "AAEB_CAAL CardRemoved").endsWith(" CardRemoved MU04112233445566"));
		client.close();

		TTDevice0002.main(new String[] { "-DR" });
		// -DR rewrites Configuration.xml in the home the test created, and no TTDevice0002 element
		// may remain in it.
		String conf = new String(Files.readAllBytes(new File(home, "Configuration.xml").toPath()), "UTF-8");
		assertFalse(conf.contains("TTDevice0002"), conf);
	}
}
