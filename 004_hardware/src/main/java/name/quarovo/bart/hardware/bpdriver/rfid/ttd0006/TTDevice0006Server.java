/*
 * Listens on a TCP port that the LAN readers dial into, and gives each accepted connection its own
 * thread, TT link and device. run accepts with a 200 ms timeout so that it notices terminate.
 * serveReader then does the handshake, files the link in links under the reader's number and runs
 * it on that same thread until it ends. links is shared by the accept thread and the reader
 * threads, and it is only touched under its own lock. terminate just raises pleaseTerminate, and
 * isTerminated turns true once run has closed the listener and stopped every link.
 */
package name.quarovo.bart.hardware.bpdriver.rfid.ttd0006;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.hardware.bpdriver.BPDriverBus;
import name.quarovo.bart.hardware.bpdriver.BPDriverBusHolder;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrame;
import name.quarovo.bart.hardware.bpdriver.bustt.TTFrameType;
import name.quarovo.bart.hardware.bpdriver.bustt.TTSoftBus;
import name.quarovo.bart.hardware.bpdriver.rfid.ttd0006.v02.TTDevice0006v02;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.BitsAndBytes;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TTD-0006-02: Tibbo LAN readers. The readers connect to this server's TCP port (DEFAULT_PORT or
 * the port attribute: &lt;TTDevice0006Server load="true" name="Tibbo" port="1001"/&gt;). Each
 * connection is a TT link with one reader at TT address 1: asked for its type (6, version 2) and
 * number, it becomes a TTDevice0006v02 at busName:number, and a TTSoftBus over the connection
 * gives it its turns until the reader is gone. A reader that connects again replaces its old link.
 */
public class TTDevice0006Server implements BPDriverBus {
	private static final Logger LOG = BartLogger.getLogger(TTDevice0006Server.class);
	public static final String CONFIG_KEY = TTDevice0006Server.class.getSimpleName();
	public static final int DEFAULT_PORT = 1001;
	private static final int READER_ADDRESS = 1;
	private static final int HANDSHAKE_TIMEOUT = 1000;

	private final String busName;
	private final int port;
	/** The link of each reader, by number. */
	private final Map<Integer, TTSoftBus> links = new HashMap<Integer, TTSoftBus>();
	private ServerSocket serverSocket;
	private volatile boolean pleaseTerminate = false;
	private volatile boolean terminated = false;

	/**
	 * The bus "Tibbo" on DEFAULT_PORT, to be added to the holder by the caller (BPDriver.main).
	 */
	public TTDevice0006Server() {
		this("Tibbo", DEFAULT_PORT);
	}

	private TTDevice0006Server(String busName, int port) {
		this.busName = busName;
		this.port = port;
	}

	/**
	 * Only elements with load="true" are built; the name defaults to Tibbo and the port to
	 * DEFAULT_PORT. An element whose port is not a number is skipped.
	 */
	public static void loadConfiguration(NodeList elements) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element busConf = (Element) elements.item(i);
			if (busConf.getAttribute("load").equals(Boolean.toString(true))) {
				String name = busConf.getAttribute("name");
				String port = busConf.getAttribute("port");
				try {
					// An empty name or port falls back to the defaults, so port="" gives 1001. A
					// port such as "x" throws before addBus is called, so only that element is
					// logged and skipped.
					BPDriverBusHolder.getInstance().addBus(new TTDevice0006Server(name.equals("") ? "Tibbo" : name,
							port.equals("") ? DEFAULT_PORT : Integer.parseInt(port)));
				} catch (NumberFormatException e) {
					LOG.log(Level.SEVERE, CONFIG_KEY + " " + name + ": port " + port, e);
				}
			}
		}
	}

	/**
	 * Accepts readers until terminate, then stops every link.
	 */
	public void run() {
		try {
			serverSocket = new ServerSocket(port);
			// accept gives up every 200 ms with SocketTimeoutException, and the loop then rechecks
			// pleaseTerminate, so terminate takes effect within about 200 ms.
			serverSocket.setSoTimeout(200);
			System.out.println(getBusInfo() + " waiting for readers");
			while (!pleaseTerminate) {
				try {
					final Socket socket = serverSocket.accept();
					// A thread per reader is needed because serveReader blocks through the
					// handshake and then for the whole life of the link. The remote address in the
					// thread name identifies it.
					Thread link = new Thread(BPDriverBusHolder.getInstance().getBusThreadGroup(), new Runnable() {
						public void run() {
							serveReader(socket);
						}
					}, CONFIG_KEY + " @ " + socket.getRemoteSocketAddress());
					link.start();
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, getBusInfo(), e);
		} finally {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
			}
			// Every link is told to stop before any is awaited, so their shutdowns overlap rather
			// than queue. Holding the lock meanwhile keeps reader threads from changing the map.
			synchronized (links) {
				for (TTSoftBus link : links.values())
					link.terminate();
				for (TTSoftBus link : links.values())
					awaitTermination(link);
			}
			terminated = true;
		}
	}

	/**
	 * Asks the reader for its type and number, then runs its link on this thread.
	 */
	private void serveReader(Socket socket) {
		TTSoftBus link;
		int number;
		try {
			// First handshake frame: 0x08 to TT address 1. The reply must start 08 06 02 (tag,
			// type 6, version 2), or the reader is refused.
			byte[] type = new TTFrame(TTFrameType.Frame1, new byte[] { 0x08 }).talk(READER_ADDRESS, socket.getInputStream(),
					socket.getOutputStream(), HANDSHAKE_TIMEOUT);
			if (type.length < 3 || type[0] != 0x08 || type[1] != 6 || type[2] != 2)
				throw new BartException("Not a TTD-0006-02 reader");
			// Second frame: 0x01 asks for the number, which comes in id[1] to id[4], big-endian
			// per the reader's protocol, so 00 00 00 2A is reader 42. A reply shorter than five
			// bytes throws, and the catch below refuses the reader.
			byte[] id = new TTFrame(TTFrameType.Frame1, new byte[] { 0x01 }).talk(READER_ADDRESS, socket.getInputStream(),
					socket.getOutputStream(), HANDSHAKE_TIMEOUT);
			number = BitsAndBytes.buildInt(id[1], id[2], id[3], id[4]);
			link = new TTSoftBus(busName, socket);
			synchronized (links) {
				// Checked under the same lock run's shutdown holds, so a handshake finishing
				// during shutdown is refused instead of adding a link that no one stops.
				if (pleaseTerminate)
					throw new BartException("Server stopped");
				// A reconnecting reader replaces its entry under the same number. The old link is
				// stopped and waited for before the new device is attached, so one number is never
				// served by two links.
				TTSoftBus old = links.put(number, link);
				if (old != null) {
					old.terminate();
					awaitTermination(old);
				}
				link.addDevice(new TTDevice0006v02(link, READER_ADDRESS, number));
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Reader refused: " + socket.getRemoteSocketAddress(), e);
			try {
				socket.close();
			} catch (IOException e1) {
			}
			return;
		}
		System.out.println("Reader " + busName + ":" + number + " @ " + socket.getRemoteSocketAddress());
		link.run();
		synchronized (links) {
			// Removes the entry only if it is still this link. After a reconnect the map holds the
			// newer link, which must stay.
			if (links.get(number) == link)
				links.remove(number);
		}
	}

	private static void awaitTermination(TTSoftBus link) {
		// Checks once per 1 ms sleep for up to 2000 tries, about two seconds, then returns even if
		// the link still runs. Interrupts are ignored.
		for (int i = 0; i < 2000 && !link.isTerminated(); i++) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	public String getBusName() {
		return busName;
	}

	public String getBusInfo() {
		return CONFIG_KEY + " " + busName + " @ TCP " + port;
	}

	public void terminate() {
		pleaseTerminate = true;
	}

	public boolean isTerminated() {
		return terminated;
	}
}
