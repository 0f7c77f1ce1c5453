/*
 * Sets up the surroundings the driver tests run in. create writes Configuration.xml into a fresh
 * temporary directory and points TTSOFT_HOME at it. pty must come after create: it puts the socat
 * link in that directory and appends it to gnu.io.rxtx.SerialPorts. program then passes both
 * properties to a child JVM whose output lands in a file that awaitOutput polls. Every started
 * process is kept in one static list that a shutdown hook destroys, and home is shared static
 * state, so a test works with one home at a time.
 */
package name.quarovo.bart.hardware;

import java.awt.Component;
import java.awt.Container;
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

import name.quarovo.bart.hardware.bpdriver.BPDriver;

/**
 * Test support: a scratch TTSOFT_HOME with a given BPDriver configuration, socat ptys joined to
 * stand-ins on TCP, and a client of the socket broker on 1977.
 */
public class TestHome {

	/**
	 * Set by the most recent create call; pty places its links in this directory.
	 */
	private static File home;
	private static final List<Process> processes = new ArrayList<Process>();

	static {
		// Kills socat and any child JVMs when the test JVM exits, even after a failed assertion.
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
		return create("<MultiServer/>", bpDriverXml);
	}

	/**
	 * As {@link #create(String)}, with MultiServer loading BPDriver as its service.
	 *
	 * @param moreXml put between &lt;MultiServer&gt; and &lt;BPDriver&gt; (e.g. ClassProperty)
	 */
	public static File createForMultiServer(String bpDriverXml, String moreXml) throws IOException {
		// The MultiServer element itself names BPDriver, so a program started with this home loads
		// BPDriver as a service.
		return create("<MultiServer><BPDriver load=\"true\" class=\"" + BPDriver.class.getName() + "\"/></MultiServer>"
				+ moreXml, bpDriverXml);
	}

	private static File create(String head, String bpDriverXml) throws IOException {
		// Each call makes a new directory and moves TTSOFT_HOME there; anything written to an
		// earlier home stays where it was.
		home = Files.createTempDirectory("ttsoft").toFile();
		System.setProperty("TTSOFT_HOME", home.getPath());
		// The whole file is written at once in UTF-8. The XML is not checked here.
		Files.write(new File(home, "Configuration.xml").toPath(), ("<configuration>" + head + "<BPDriver>"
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
		// raw and echo=0 make the pty pass bytes through unchanged. inheritIO puts socat's own
		// messages on the test's console.
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link.getPath(),
				"tcp:127.0.0.1:" + tcpPort).inheritIO().start());
		// Waits up to 5 s (50 × 100 ms) for socat to create the link. If the link still does not
		// exist, the path is returned anyway.
		for (int i = 0; i < 50 && !link.exists(); i++) {
			Thread.sleep(100);
		}
		String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
		// The list is colon-separated and each call adds one entry; for example, links a and then
		// b give "a:b".
		System.setProperty("gnu.io.rxtx.SerialPorts", ports == null ? link.getPath() : ports + ":" + link.getPath());
		return link.getPath();
	}

	/**
	 * Starts a program as its own process with this JVM's class path, TTSOFT_HOME and serial ports;
	 * its output goes to the file &lt;TTSOFT_HOME&gt;.out beside the home, where {@link #awaitOutput}
	 * finds it.
	 */
	public static Process program(String mainClass, String... args) throws IOException {
		return program(null, mainClass, args);
	}

	/**
	 * As {@link #program(String, String...)}, in the working directory dir (null: this one's); a
	 * serial port in dir is named relative to it (COM1), as a program with a fixed port name opens it.
	 */
	public static Process program(File dir, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// Passing java.library.path lets the child find the same native libraries as this JVM.
		command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		command.add("-DTTSOFT_HOME=" + System.getProperty("TTSOFT_HOME"));
		for (String property : new String[] { "gnu.io.rxtx.SerialPorts", "pr.document" }) {
			String value = System.getProperty(property);
			if (value != null) {
				// Inside dir, the dir prefix is stripped from each path. For example, with dir
				// /tmp/x, "/tmp/x/COM1:/dev/pts/3" becomes "COM1:/dev/pts/3". Paths outside dir
				// stay as they are.
				command.add("-D" + property + "=" + (dir == null ? value : value.replace(dir.getPath() + File.separator, "")));
			}
		}
		command.add(mainClass);
		command.addAll(java.util.Arrays.asList(args));
		// The output file sits beside the home, not inside it (for example /tmp/ttsoft123.out).
		// redirectOutput truncates the file, so each program started with the same home overwrites
		// it.
		File out = new File(System.getProperty("TTSOFT_HOME") + ".out");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		processes.add(process);
		return process;
	}

	/**
	 * @return whether the output of the program started by {@link #program} came to contain the
	 *         text within the timeout
	 */
	public static boolean awaitOutput(String text, long timeoutMillis) throws Exception {
		File out = new File(System.getProperty("TTSOFT_HOME") + ".out");
		// Rereads the whole file every 200 ms, so text printed before the call also counts.
		for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (out.exists() && new String(Files.readAllBytes(out.toPath()), "UTF-8").contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the components in the container and, depth first, in theirs
	 */
	public static List<Component> components(Container container) {
		List<Component> all = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				// Recurses before moving to the next sibling, so a container's own components
				// follow it directly in the list.
				all.addAll(components((Container) c));
			}
		}
		return all;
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
			// Retries every 100 ms while the broker is not yet listening. The 102nd failure, about
			// 10 s in, is rethrown.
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
			// the server takes the connection and registers its session on its own thread; events
			// posted before that don't reach this client
			Thread.sleep(500);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		/**
		 * @return the next line containing the text, waiting up to the timeout; null if none came
		 */
		public String awaitLine(String text, long timeoutMillis) throws IOException {
			long end = System.currentTimeMillis() + timeoutMillis;
			while (System.currentTimeMillis() < end) {
				// Each read gets only the time that is left, with a minimum of 1 ms, because a
				// timeout of 0 would mean waiting forever.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try {
					String line = in.readLine();
					// End of stream means the broker closed the connection.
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
			// Each line ends with a bare newline, and flush sends it immediately.
			out.write(line + "\n");
			out.flush();
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
