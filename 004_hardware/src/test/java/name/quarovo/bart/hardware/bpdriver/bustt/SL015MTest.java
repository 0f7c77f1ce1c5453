/*
 * Runs SL015M.main in this JVM against a stub module, reached through a pty linked as COM14 in the
 * working directory. A side thread puts a card on the module after 3 s and takes it off 3 s later.
 * System.out is captured for the run; the finally block restores it and removes the link.
 */
package name.quarovo.bart.hardware.bpdriver.bustt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import name.quarovo.bart.hardware.TestHome;
import stubs.SL015MStub;

/**
 * SL015M.main asks the module on COM14 (a link in the working directory) for a card and
 * prints its replies.
 */
public class SL015MTest {

	@Test
	void printsTheModulesReplies() throws Exception {
		final SL015MStub stub = (SL015MStub)new SL015MStub(5641).start();
		TestHome.create("");
		File com14 = new File("COM14");
		Files.deleteIfExists(com14.toPath());
		// The relative name COM14 is made a symbolic link to the pty. The port list is then set to
		// exactly COM14, replacing the entry that pty added.
		Files.createSymbolicLink(com14.toPath(), new File(TestHome.pty("i6sl015m", 5641)).toPath());
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM14");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Thread cards = new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
					stub.input("card 0A0B0C0D");
					Thread.sleep(3000);
					stub.input("card off");
				} catch (InterruptedException e) {
				}
			}
		};
		cards.start();
		try {
			// Blocks until main returns; the card thread has to fire during this call for the
			// replies checked below to appear.
			SL015M.main(new String[0]);
		} finally {
			System.setOut(out);
			Files.delete(com14.toPath());
			stub.close();
		}
		String replies = printed.toString();
		System.out.print(replies);
		int card = replies.indexOf("BD 08 01 00 0A 0B 0C 0D 01 B5");
		int noCard = replies.indexOf("BD 03 01 01 BE");
		// Checks the order of replies: a no-card reply first, then the card reply, then a no-card
		// reply again after it.
		assertTrue(noCard >= 0 && card > noCard && replies.indexOf("BD 03 01 01 BE", card) > card, replies);
	}
}
