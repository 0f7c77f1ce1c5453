/*
 * Reverses the usual stub direction: one daemon thread per reader dials the server, retries every
 * half second, and serves that link until it fails. A reboot bumps the reader's generation and
 * starts a new thread. The old thread then stops answering frames and, once its link drops, stops
 * reconnecting. Queued card and time reports go out one per poll (command 0x02), and close() shuts
 * every socket ever opened before closing the listener.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for TTD-0006-02 Tibbo LAN readers (driver rfid.ttd0006.TTDevice0006Server and
 * v02.TTDevice0006v02): each reader connects to the server (again whenever the link drops) and
 * answers its Frame1 frames at TT address 1 as TTDevice0006v02 describes them.
 *
 * Start: java -cp stubs/target/classes stubs.TibboReaders HOST PORT NUMBER... (one reader per
 * number; the server's port is 1001 unless configured). Input lines: "card NUMBER TYPE HEX" (a
 * card of type UN, M1, MU or G2 read by that reader), "time NUMBER MINUTES" (typed on its keypad;
 * taken only after the server allowed tanning), "reboot NUMBER" (the reader falls silent on its link,
 * which stays open, and connects again). Relay, tanning, message and logo orders are printed.
 */
public class TibboReaders extends DeviceStub {

	private static final String[] CARD_TYPES = { "UN", "M1", "MU", "G2" };

	private final String host;
	private final int port;
	private final List<Socket> sockets = new ArrayList<Socket>();
	/** Reports waiting for the server's next poll, by reader number. */
	private final Map<Integer, List<byte[]>> reports = new HashMap<Integer, List<byte[]>>();
	private final Map<Integer, Boolean> tanning = new HashMap<Integer, Boolean>();
	/** Bumped by a reboot: a link of an older generation gets no more answers. */
	private final Map<Integer, Integer> generations = new HashMap<Integer, Integer>();
	private volatile boolean closed = false;

	public TibboReaders(String host, int port, int... numbers) throws IOException {
		super(0);// the readers connect out; the listener stays unused
		this.host = host;
		this.port = port;
		for (int number : numbers) {
			reports.put(number, new ArrayList<byte[]>());
			tanning.put(number, false);
			generations.put(number, 0);
		}
	}

	public static void main(String[] args) throws IOException {
		int[] numbers = new int[args.length - 2];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(args[i + 2]);
		}
		TibboReaders readers = new TibboReaders(args[0], Integer.parseInt(args[1]), numbers);
		readers.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) {
				readers.input(line.trim());
			}
		}
		readers.close();
	}

	/**
	 * Starts one connecting thread per reader.
	 */
	public DeviceStub start() {
		for (int number : reports.keySet()) {
			startReader(number, 0);
		}
		return this;
	}

	private void startReader(final int number, final int generation) {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				connect(number, generation);
			}
		}, "Tibbo " + number);
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized boolean isCurrent(int number, int generation) {
		return generations.get(number) == generation;
	}

	private void connect(int number, int generation) {
		while (!closed && isCurrent(number, generation)) {
			try {
				Socket socket = new Socket(host, port);
				synchronized (sockets) {
					sockets.add(socket);
				}
				System.out.println("Tibbo " + number + " connected");
				try {
					serve(number, generation, socket.getInputStream(), socket.getOutputStream());
				} finally {
					socket.close();
					System.out.println("Tibbo " + number + " disconnected");
				}
			} catch (IOException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public void close() throws IOException {
		closed = true;
		synchronized (sockets) {
			for (Socket s : sockets) {
				s.close();
			}
		}
		super.close();
	}

	public synchronized void input(String line) {
		String[] w = line.split("\\s+");
		Integer number = w.length > 1 ? Integer.valueOf(w[1]) : null;
		if (w[0].equals("card") && w.length == 4 && reports.containsKey(number)) {
			byte[] card = bytes(w[3]);
			byte[] report = new byte[card.length + 2];
			report[0] = 0x02;
			report[1] = (byte)(Arrays.asList(CARD_TYPES).indexOf(w[2]) + 1);
			System.arraycopy(card, 0, report, 2, card.length);
			reports.get(number).add(report);
		} else if (w[0].equals("time") && w.length == 3 && reports.containsKey(number)) {
			if (tanning.get(number)) {
				tanning.put(number, false);
				reports.get(number).add(new byte[] { 0x03, (byte)Integer.parseInt(w[2]) });
			} else {
				System.out.println("Tibbo " + number + ": tanning not allowed, time ignored");
			}
		} else if (w[0].equals("reboot") && w.length == 2 && reports.containsKey(number)) {
			generations.put(number, generations.get(number) + 1);
			startReader(number, generations.get(number));
		} else {
			System.out.println("? card NUMBER TYPE HEX | time NUMBER MINUTES | reboot NUMBER");
		}
	}

	protected void serve(InputStream in, OutputStream out) throws IOException {
		throw new IOException("the readers connect out");
	}

	private void serve(int number, int generation, InputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] frame = TTBusStub.readFrame(in);
			if (frame.length < 3 || frame[0] != (byte)0xAA || frame[1] != 1
					|| crc(frame, 1, frame.length - 1) != frame[frame.length - 1]) {
				order("Tibbo " + number + " bad frame " + hex(frame));
				continue;
			}
			byte[] reply;
			synchronized (this) {
				if (!isCurrent(number, generation)) {
					continue;// rebooted: this link is dead to the reader
				}
				reply = answer(number, Arrays.copyOfRange(frame, 2, frame.length - 1));
			}
			byte[] r = new byte[reply.length + 3];
			r[0] = (byte)0xAA;
			r[1] = 1;
			System.arraycopy(reply, 0, r, 2, reply.length);
			r[r.length - 1] = crc(r, 1, r.length - 1);
			out.write(r);
			out.flush();
		}
	}

	private byte[] answer(int number, byte[] p) {
		String who = "Tibbo " + number;
		switch (p[0]) {
		case 0x08:
			return new byte[] { 0x08, 6, 2 };
		case 0x01:
			return new byte[] { 0x01, (byte)(number >> 24), (byte)(number >> 16), (byte)(number >> 8), (byte)number };
		case 0x02:
			List<byte[]> waiting = reports.get(number);
			return waiting.isEmpty() ? new byte[0] : waiting.remove(0);
		case 0x10:
			order(who + " relay " + p[1] + " " + (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)));
			break;
		case 0x11:
			tanning.put(number, true);
			order(who + " tanning allowed");
			break;
		case 0x12:
			order(who + " message " + new String(p, 1, p.length - 1));
			break;
		case 0x13:
			StringBuilder lines = new StringBuilder();
			for (int j = 1; j < p.length; j += p[j] + 1) {
				lines.append(j == 1 ? "" : "|").append(new String(p, j + 1, p[j]));
			}
			order(who + " logo " + lines);
			break;
		case 0x14:
			order(who + " logo off");
			break;
		default:
			order(who + " unknown " + hex(p));
			return new byte[] { (byte)0xFF };
		}
		return new byte[0];
	}
}
