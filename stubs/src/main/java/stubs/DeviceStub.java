/*
 * start runs an acceptor thread that gives each socket its own daemon thread calling serve, and
 * closes the socket when serve returns or throws. order appends to a shared list and wakes any
 * waiters. awaitOrder rescans the whole list after each wake, so an order that arrived before the
 * call still counts. runFromStandardInput passes trimmed, non-empty lines to input and closes the
 * server socket when input ends.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in base for a device: listens on a TCP port (a serial-only driver reaches it through a
 * socat pty) and serves each connection with the device's side of its wire format. What the device
 * "sees" comes as text lines on standard input (or {@link #input(String)} from a test); each order
 * the device receives is printed on standard output and kept for {@link #awaitOrder}.
 */
public abstract class DeviceStub {

	private final ServerSocket serverSocket;
	private final List<String> orders = new ArrayList<String>();

	protected DeviceStub(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	/**
	 * Serves one connection until it closes.
	 */
	protected abstract void serve(InputStream in, OutputStream out) throws IOException;

	/**
	 * Handles one line of input: what the device sees (a card, a code, a hose lifted...).
	 */
	public abstract void input(String line);

	/**
	 * Accepts connections on a daemon thread.
	 */
	public DeviceStub start() {
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								try {
									serve(socket.getInputStream(), socket.getOutputStream());
								} catch (IOException e) {
									// connection ended
								} finally {
									try {
										socket.close();
									} catch (IOException e) {
									}
								}
							}
						}, getClass().getSimpleName() + " session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, getClass().getSimpleName());
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	/**
	 * Runs the stand-in with its input from standard input, until that ends.
	 */
	public void runFromStandardInput() throws IOException {
		start();
		System.out.println(getClass().getSimpleName() + " listening on " + serverSocket.getLocalPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) {
				input(line.trim());
			}
		}
		close();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	/**
	 * Prints an order the device received and keeps it.
	 */
	protected void order(String text) {
		System.out.println(text);
		synchronized (orders) {
			orders.add(text);
			orders.notifyAll();
		}
	}

	/**
	 * @return the first order received that starts with the prefix, waiting up to the timeout; null
	 *         if none came
	 */
	public String awaitOrder(String prefix, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (orders) {
			while (true) {
				for (String o : orders) {
					if (o.startsWith(prefix)) {
						return o;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				orders.wait(left);
			}
		}
	}

	/**
	 * Reads exactly n bytes.
	 */
	protected static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new IOException("end of stream");
			}
			off += r;
		}
		return b;
	}

	/**
	 * CRC-8 v1 (Dallas/Maxim, reflected 0x8C, start 0) of bytes from..to-1.
	 */
	protected static byte crc(byte[] data, int from, int to) {
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
		}
		return (byte)crc;
	}

	/**
	 * @return the XOR of bytes from..to-1, 0..255
	 */
	protected static int xor(byte[] b, int from, int to) {
		int x = 0;
		for (int i = from; i < to; i++) {
			x ^= b[i];
		}
		return x & 0xFF;
	}

	/**
	 * @return the bytes as hex digits, e.g. "0A0B0C0D"
	 */
	protected static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}

	/**
	 * "0A0B0C0D" as bytes.
	 */
	protected static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
