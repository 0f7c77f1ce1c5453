/*
 * Line framing for AskClient and AskServer. write serialises a document onto one line and flushes
 * it; read parses one line back into a document with DOMUtil's builder.
 */
package name.quarovo.bart.util.net.xmlask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import name.quarovo.bart.util.DOMUtil;

import org.w3c.dom.Document;

/**
 * Wire format of the XML conversation: one XML document a line, UTF-8. Line breaks inside the
 * document are sent as character references.
 */
class XMLLine {

  static void write(Writer out, Document document) throws IOException {
    // Writing CR and LF as character references keeps the document on one line; the parser turns
    // them back into the same characters.
    out.write(DOMUtil.toString(document).replace("\r", "&#13;").replace("\n", "&#10;") + "\n");
    // The flush sends the line at once, since the peer is blocked in readLine until it arrives.
    out.flush();
  }

  /**
   * @return the document, or null at the end of the stream
   */
  static Document read(BufferedReader in) throws IOException {
    String line = in.readLine();
    if (line == null) {
      return null;
    }
    try {
      return DOMUtil.newBuilder().parse(new ByteArrayInputStream(line.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new IOException("Bad XML line: " + line, e);
    }
  }
}
