/*
 * Client side of the line-based XML conversation with AskServer. The constructor opens the socket
 * and a UTF-8 reader and writer. Each send writes the question, waits for the answer, lets the
 * processor handle it, and then sends the same document back as the confirmation. One connection
 * can carry several sends, until close.
 */
package name.quarovo.bart.util.net.xmlask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Document;

/**
 * Klient rozmowy XML ({@link AskServer}).
 */
public class AskClient {

  private final Socket socket;
  private final BufferedReader in;
  private final Writer out;

  public AskClient(String host, int port) throws BartException {
    try {
      socket = new Socket(host, port);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
      out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    } catch (IOException e) {
      throw new BartException("Cannot connect to " + host + ":" + port, e);
    }
  }

  /**
   * Sends the processor's question, hands it the answer and confirms the answer to the server.
   */
  public void send(ClientDocumentProcessor processor) throws BartException {
    try {
      XMLLine.write(out, processor.getQuestion());
      Document answer = XMLLine.read(in);
      if (answer == null) {
        throw new BartException("Connection closed before the answer");
      }
      processor.processAnswer(answer);
      // The server waits for this confirmation before it reads the next question. Any change
      // processAnswer made to the document is part of what is sent back.
      XMLLine.write(out, answer);
    } catch (IOException e) {
      throw new BartException("XML conversation failed", e);
    }
  }

  public void close() throws BartException {
    try {
      socket.close();
    } catch (IOException e) {
      throw new BartException("close", e);
    }
  }
}
