/*
 * ServerService that accepts TCP connections for the XML conversation. startServerService binds
 * the port and starts a daemon thread that runs the accept loop; each accepted socket gets its own
 * daemon thread running talk. All sessions share one ServerDocumentProcessor, so its methods can
 * be called from several threads at once. stopServerService closes only the listening socket;
 * sessions already open go on until their clients disconnect.
 */
package name.quarovo.bart.util.net.xmlask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.multiserver.ServerService;

import org.w3c.dom.Document;

/**
 * Serwer rozmowy XML na porcie TCP. Dla kazdego polaczenia: czyta pytanie, daje je procesorowi,
 * odsyla odpowiedz i czyta jej potwierdzenie; tak az klient zamknie polaczenie.
 */
public class AskServer implements ServerService, Runnable {

  private final int port;
  private final ServerDocumentProcessor processor;
  private ServerSocket serverSocket;

  public AskServer(int port, ServerDocumentProcessor processor) {
    this.port = port;
    this.processor = processor;
  }

  public void startServerService() {
    try {
      // Binding on the caller's thread makes a busy port fail startServerService itself instead of
      // the background thread.
      serverSocket = new ServerSocket(port);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Cannot listen on " + port, e);
      throw new IllegalStateException("Cannot listen on " + port, e);
    }
    Thread thread = new Thread(this, getClass().getSimpleName() + " @ " + port);
    // Daemon threads do not keep the JVM running once the rest of the program has ended.
    thread.setDaemon(true);
    thread.start();
  }

  public void stopServerService() {
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "close", e);
    }
  }

  public void cyclicServerServiceCall() {
  }

  public void run() {
    // After stopServerService closes the socket, accept throws; the loop then sees isClosed and
    // ends.
    while (!serverSocket.isClosed()) {
      try {
        final Socket socket = serverSocket.accept();
        Thread session = new Thread(new Runnable() {

          public void run() {
            talk(socket);
          }
        }, getClass().getSimpleName() + " session");
        session.setDaemon(true);
        session.start();
      } catch (IOException e) {
        // closed by stopServerService
      }
    }
  }

  private void talk(Socket socket) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
      Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
      Document question;
      while ((question = XMLLine.read(in)) != null) {
        // The processor changes the question in place, so the same Document is sent back as the
        // answer.
        processor.processQuestion(question);
        XMLLine.write(out, question);
        Document confirmation = XMLLine.read(in);
        // A client that disconnects after receiving the answer ends the session with no
        // confirmation call.
        if (confirmation == null) {
          break;
        }
        processor.processAnswerConfirmation(confirmation);
      }
    } catch (IOException e) {
      // A malformed line arrives as an IOException from XMLLine.read and ends only this session.
      logger.log(Level.WARNING, "XML session failed", e);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  private static Logger logger = Logger.getLogger(AskServer.class.getName());
}
