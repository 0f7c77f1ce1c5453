/*
 * Registers the coder as KODER on a pty bridged to port 5184 of Unicard399CardCoderStub, starts
 * the server service of BPDriver, and takes the coder from the first card event. The card type
 * read, the profile write and the general data write and read all go to the card lying on the
 * coder. -KODER at the end removes the coder from the BPDriver configuration.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.unicard399;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;

import name.quarovo.bart.hardware.EventLog;
import name.quarovo.bart.hardware.TestHome;
import name.quarovo.bart.hardware.bpdriver.BPDriver;
import name.quarovo.bart.hardware.bpdriver.common.ConfHelper;
import name.quarovo.bart.util.BartDate;

import org.junit.jupiter.api.Test;

import stubs.Unicard399CardCoderStub;

/**
 * The card coder added by its main, started by BPDriver and joined through a pty to the
 * stand-in: a card on and off, the profile and general data written as CardCoderTest does.
 */
class Unicard399CardCoderTest {

	@Test
	void cardIsSeenWrittenAndTakenOff() throws Exception {
		Unicard399CardCoderStub stub = new Unicard399CardCoderStub(5184);
		stub.start();
		TestHome.create("");
		Unicard399CardCoder.main(new String[] { "+KODER", TestHome.pty("i8coder", 5184) });
		EventLog events = new EventLog(true);
		new BPDriver().startServerService();

		// UID bytes 0x8A and 0xAA go escaped both ways
		stub.input("card 0A8AAA0D");
		Unicard399CardDetected on = events.await(Unicard399CardDetected.class, 5000);
		assertNotNull(on);
		assertEquals("M10A8AAA0D", on.getSerialNumber());
		Unicard399CardCoder coder = (Unicard399CardCoder) on.getSourceDevice();
		try {
			// Before any profile is written, reading the card type fails with this message.
			assertCardTypeFails(coder, "Nieznana funkcjonalnosc !!! (niezainicjowana karta .. ?)");
			coder.setCardType(Unicard399CardCoder.CardType.Ticket);
			// CardType.Ticket goes to the card as profile 2, together with its UID.
			assertEquals("profile 0A8AAA0D 2", stub.awaitOrder("profile ", 1000));
			assertEquals(Unicard399CardCoder.CardType.Ticket, coder.getCardType());

			Unicard399GeneralData generalData = new Unicard399GeneralData();
			// These fourteen digits appear one per hex character at the start of the general
			// order.
			generalData.setNrKartyKibica(new int[] { 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1 });
			generalData.setDataWaznosci(BartDate.encodeDate("20210620"));
			generalData.setDataWydania(BartDate.encodeDate("20090401"));
			// the coder first answers "wait 1 s" (status 0x20), then the result
			stub.input("wait 1");
			// writeGeneralData is expected to wait out that status before it finishes.
			coder.writeGeneralData(generalData);
			assertEquals("general 0A8AAA0D 123456776543210007EC061400000007E00401000000", stub.awaitOrder("general ", 1000));
			// Reading back must give what was written, compared by toString.
			assertEquals(generalData.toString(), coder.readGeneralData().toString());

			stub.input("remove");
			Unicard399CardRemoved off = events.await(Unicard399CardRemoved.class, 5000);
			assertNotNull(off);
			// The removal event gives the raw UID bytes, with 0x8A and 0xAA unescaped.
			assertArrayEquals(new byte[] { 0x0A, (byte) 0x8A, (byte) 0xAA, 0x0D }, off.getSerialNumber());
			assertCardTypeFails(coder, "Karta poza czytnikiem");
		} finally {
			coder.terminate();
			stub.close();
		}
		Unicard399CardCoder.main(new String[] { "-KODER" });
		assertEquals(0, ConfHelper.getBPDriverConfiguration().getElementsByTagName("Unicard399CardCoder").getLength());
	}

	/**
	 * getCardType must throw an IOException with the given message; if it returns instead, fail
	 * reports the type, and its AssertionFailedError is not an IOException, so it escapes the
	 * catch.
	 */
	private static void assertCardTypeFails(Unicard399CardCoder coder, String message) {
		try {
			fail("card type " + coder.getCardType());
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
