/*
 * Covers three network helpers on loopback: XMLHub dispatching AskServer requests by root element,
 * BartAuthenticator supplying HTTP credentials only for the URL they were registered with, and
 * TcpSocketDump printing trimmed lines from a TCP connection. Each test starts its own server, on
 * port 7001, on an ephemeral port and on port 2006, and either stops it or leaves it on a daemon
 * thread.
 */
package name.quarovo.bart.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import name.quarovo.bart.util.net.http.BartAuthenticator;
import name.quarovo.bart.util.net.xmlask.AskClient;
import name.quarovo.bart.util.net.xmlask.AskServer;
import name.quarovo.bart.util.net.xmlask.ClientDocumentProcessor;
import name.quarovo.bart.util.net.xmlask.TestServerDocumentProcessor;
import name.quarovo.bart.util.net.xmlask.XMLHub;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NetToolsTest {

  @Test
  void xmlHubDispatchesByRootElement() throws Exception {
    XMLHub hub = new XMLHub();
    // Only osoba has a processor, and other root elements have no registered handler.
    hub.register("osoba", TestServerDocumentProcessor.class);
    AskServer server = new AskServer(7001, hub);
    server.startServerService();
    AskClient client = new AskClient("127.0.0.1", 7001);
    final List<String> answers = new ArrayList<String>();
    // One client connection carries both questions in turn. The list is asserted without waiting,
    // so send must complete the exchange, processAnswer included, before it returns.
    for (final String root : new String[] { "osoba", "faktura" }) {
      client.send(new ClientDocumentProcessor() {
        public Document getQuestion() {
          Document question = XMLHub.getXMLHubDocument(root);
          question.getDocumentElement().setAttribute("nazwisko", "Kowalski");
          return question;
        }

        public void processAnswer(Document answer) {
          Element e = answer.getDocumentElement();
          answers.add(e.getNodeName() + " " + e.getAttribute("nazwisko") + "/" + e.getAttribute("status"));
        }
      });
    }
    client.close();
    server.stopServerService();
    // osoba goes through TestServerDocumentProcessor, whose answer has status przetworzono and no
    // nazwisko. faktura has no processor, so it comes back with nazwisko Kowalski unchanged and no
    // status; getAttribute gives "" for a missing attribute.
    assertEquals("[osoba /przetworzono, faktura Kowalski/]", answers.toString());
  }

  @Test
  void bartAuthenticatorAnswersForItsUrlOnly() throws Exception {
    // Port 0 lets the system pick a free port, which is read back through getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (String path : new String[] { "/status", "/inny" }) {
      server.createContext(path, new HttpHandler() {
        public void handle(HttpExchange e) throws IOException {
          e.sendResponseHeaders(200, -1);
          e.close();
        }
      }).setAuthenticator(new BasicAuthenticator("stacja") {
        public boolean checkCredentials(String user, String password) {
          return user.equals("serwis") && password.equals("tajne");
        }
      });
    }
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    BartAuthenticator.getInstance().add(new URL(base + "/status"), "serwis", "tajne");
    // /inny has no registered credentials and gets 401, while /status gets 200 with the
    // credentials added for it.
    assertEquals(401, ((HttpURLConnection) new URL(base + "/inny").openConnection()).getResponseCode());
    assertEquals(200, ((HttpURLConnection) new URL(base + "/status").openConnection()).getResponseCode());
    server.stop(0);
  }

  @Test
  void tcpSocketDumpPrintsTrimmedLines() throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    Thread dump = new Thread() {
      public void run() {
        // TcpSocketDump.main keeps serving on port 2006, so it runs on a daemon thread that does
        // not keep the JVM alive.
        TcpSocketDump.main(new String[0]);
      }
    };
    dump.setDaemon(true);
    dump.start();
    Socket socket = null;
    // The connection is retried every 100 ms until the dump listens, and the error is rethrown
    // after about 50 failures.
    for (int i = 0; socket == null; i++) {
      try {
        socket = new Socket("127.0.0.1", 2006);
      } catch (IOException e) {
        if (i > 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    OutputStream os = socket.getOutputStream();
    // The second line has surrounding spaces to show that the output trims them.
    os.write("pierwsza linia\n   druga linia  \n".getBytes("UTF-8"));
    os.flush();
    for (int i = 0; i < 50 && !printed.toString("UTF-8").contains("druga"); i++) {
      Thread.sleep(100);
    }
    // System.out is restored before the socket is closed and the assertion runs, so later output
    // is not captured.
    System.setOut(out);
    socket.close();
    // Removing \r lets the check hold whatever line separator println uses.
    assertEquals("pierwsza linia\ndruga linia\n", printed.toString("UTF-8").replace("\r", ""));
  }
}
