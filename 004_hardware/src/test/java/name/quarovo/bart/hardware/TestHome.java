package name.quarovo.bart.hardware;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: a scratch TTSOFT_HOME with a given BPDriver configuration, socat ptys joined to
 * stand-ins on TCP, and a client of the socket broker on 1977.
 */
public class TestHome {

	private static File home;
	private static final List<Process> processes = new ArrayList<Process>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (Process p : processes) {
					p.destroy();
				}
			}
		});
	}

	/**
	 * Creates the scratch configuration directory and points TTSOFT_HOME at it.
	 *
	 * @param bpDriverXml the children of &lt;BPDriver&gt; (brokers and busses)
	 */
	public static File create(String bpDriverXml) throws IOException {
		home = Files.createTempDirectory("ttsoft").toFile();
		System.setProperty("TTSOFT_HOME", home.getPath());
		Files.write(new File(home, "Configuration.xml").toPath(), ("<configuration><MultiServer/><BPDriver>"
				+ bpDriverXml + "</BPDriver></configuration>").getBytes("UTF-8"));
		return home;
	}

	/**
	 * Makes the pseudo-terminal home/name joined to a stand-in on 127.0.0.1:tcpPort and lists it in
	 * gnu.io.rxtx.SerialPorts (before the first serial port is opened).
	 *
	 * @return the pty's path, to be used as the serial port name
	 */
	public static String pty(String name, int tcpPort) throws Exception {
		File link = new File(home, name);
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link.getPath(),
				"tcp:127.0.0.1:" + tcpPort).inheritIO().start());
		for (int i = 0; i < 50 && !link.exists(); i++) {
			Thread.sleep(100);
		}
		String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
		System.setProperty("gnu.io.rxtx.SerialPorts", ports == null ? link.getPath() : ports + ":" + link.getPath());
		return link.getPath();
	}

	/**
	 * A client of the socket broker on 127.0.0.1:1977.
	 */
	public static class Client {
		private final Socket socket;
		private final BufferedReader in;
		private final Writer out;

		public Client() throws Exception {
			Socket s = null;
			for (int i = 0; s == null; i++) {
				try {
					s = new Socket("127.0.0.1", 1977);
				} catch (IOException e) {
					if (i > 100) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			socket = s;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		/**
		 * @return the next line containing the text, waiting up to the timeout; null if none came
		 */
		public String awaitLine(String text, long timeoutMillis) throws IOException {
			long end = System.currentTimeMillis() + timeoutMillis;
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try {
					String line = in.readLine();
					if (line == null) {
						return null;
					}
					if (line.contains(text)) {
						return line;
					}
				} catch (java.net.SocketTimeoutException e) {
					return null;
				}
			}
			return null;
		}

		public void send(String line) throws IOException {
			out.write(line + "\n");
			out.flush();
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
