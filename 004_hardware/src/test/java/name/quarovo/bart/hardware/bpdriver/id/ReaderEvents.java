package name.quarovo.bart.hardware.bpdriver.id;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

/**
 * Test support shared by the reader tests: the event and console brokers as BPDriver makes them,
 * the events the first hands to its listeners and what the second prints.
 */
public class ReaderEvents implements BPDriverEventListener {
	private final List<BPDriverEvent> events = new ArrayList<BPDriverEvent>();
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	public ReaderEvents() {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (console) {
					console.write(b);
				}
			}
		}, true));
		BrokerEvent.getInstance().addListener(this);
		new BrokerConsole();
	}

	public void bpdriverEventOccured(BPDriverEvent e) {
		synchronized (events) {
			events.add(e);
			events.notifyAll();
		}
	}

	/**
	 * Takes the first event of the type not taken yet, waiting up to 10 s; null if none came.
	 */
	public <T> T await(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (events) {
			while (true) {
				for (Iterator<BPDriverEvent> i = events.iterator(); i.hasNext();) {
					BPDriverEvent e = i.next();
					if (type.isInstance(e)) {
						i.remove();
						return type.cast(e);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				events.wait(left);
			}
		}
	}

	/**
	 * @return whether the console broker has printed the text, waiting up to 2 s
	 */
	public boolean printed(String text) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			synchronized (console) {
				if (console.toString().contains(text)) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
