/*
 * Captures driver events and console output for tests. The constructor tees System.out into an
 * in-memory buffer and registers the log with the event broker. Broker threads then call
 * bpdriverEventOccured, which appends the event and wakes any waiters, while test threads block in
 * await or poll in printed. Events are guarded by the log's monitor and the buffer by its own, so
 * the event side and the console side never wait on each other.
 */
package name.quarovo.bart.hardware;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import name.quarovo.bart.hardware.bpdriver.brokers.BrokerConsole;
import name.quarovo.bart.hardware.bpdriver.brokers.BrokerEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEvent;
import name.quarovo.bart.hardware.bpdriver.common.BPDriverEventListener;

/**
 * Test support: a listener registered with the event broker that keeps every event it is handed,
 * for a test to take the ones it waits for, and a copy of what is printed on System.out from then on.
 */
public class EventLog implements BPDriverEventListener {

	/** taken events are set to null, so an index stays valid */
	private final List<BPDriverEvent> events = new ArrayList<BPDriverEvent>();
	/**
	 * Holds a copy of everything printed since construction. It is never cleared, so printed can
	 * also match text from earlier in the test.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	public EventLog() {
		this(false);
	}

	/**
	 * @param startConsole whether to start the console broker too, as BPDriver does without a
	 *            configuration
	 */
	public EventLog(boolean startConsole) {
		// The previous stream is saved first so output still reaches the real console. Creating a
		// second log tees on top of the first.
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (console) {
					console.write(b);
				}
			}
		}, true));
		BrokerEvent.getInstance().addListener(this);
		if (startConsole) {
			new BrokerConsole();
		}
	}

	public synchronized void bpdriverEventOccured(BPDriverEvent e) {
		events.add(e);
		// Wakes every waiting await so that each one rescans the list.
		notifyAll();
	}

	/**
	 * @return how many events came so far, an index for {@link #await(Class, String, int, long)}
	 */
	public synchronized int size() {
		return events.size();
	}

	public <T> T await(Class<T> type) throws InterruptedException {
		return await(type, "", 0, 10000);
	}

	public <T> T await(Class<T> type, long timeoutMillis) throws InterruptedException {
		return await(type, "", 0, timeoutMillis);
	}

	public <T> T await(Class<T> type, String pattern) throws InterruptedException {
		return await(type, pattern, 0, 10000);
	}

	/**
	 * Takes the first event of the type, not taken yet, at the index or after it, whose text has a
	 * match of the pattern.
	 *
	 * @return the event; null if none came within the timeout
	 */
	public synchronized <T> T await(Class<T> type, String pattern, int from, long timeoutMillis) throws InterruptedException {
		Pattern p = Pattern.compile(pattern);
		// An absolute deadline, so a wake-up for an unrelated event only shortens the time left
		// rather than restarting the timeout.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Rescans from the index on every round. Taken slots are null and isInstance(null) is
			// false, so they are skipped. With the empty pattern, any event's text matches.
			for (int i = from; i < events.size(); i++) {
				BPDriverEvent e = events.get(i);
				if (type.isInstance(e) && p.matcher(e.toString()).find()) {
					events.set(i, null);
					return type.cast(e);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			// wait releases the log's monitor, which lets bpdriverEventOccured add the event being
			// waited for.
			wait(left);
		}
	}

	/**
	 * @return whether System.out has printed text with a match of the pattern, waiting up to 2 s
	 */
	public boolean printed(String pattern) throws InterruptedException {
		Pattern p = Pattern.compile(pattern);
		// Twenty checks, 100 ms apart, give the 2 s bound.
		for (int i = 0; i < 20; i++) {
			synchronized (console) {
				if (p.matcher(console.toString()).find()) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
