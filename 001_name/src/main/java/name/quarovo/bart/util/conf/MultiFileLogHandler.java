/*
 * Routes log records into one HTML file per logger name inside the log directory. Each file is
 * opened on the first record for its logger, and its writer is kept in a map for later records.
 * The single shared instance is created when the class loads, accepts every level, and at that
 * moment passes the log directory to FileToolbox.clearDirSilently. close writes the closing table
 * and HTML tags to every open file.
 */
package name.quarovo.bart.util.conf;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import name.quarovo.bart.util.file.FileToolbox;

public class MultiFileLogHandler extends Handler {

  private static MultiFileLogHandler multiFileLogHandler = new MultiFileLogHandler();

  private Map<String, PrintWriter> logFiles = new HashMap<String, PrintWriter>();

  private File logDirectory = ConfigurationDirectory.getLogDirectory();

  private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

  public static MultiFileLogHandler getInstance() {
    return multiFileLogHandler;
  }

  private MultiFileLogHandler() {
    setLevel(Level.ALL);
    // Runs once, when the static instance is built, before any writer is opened.
    FileToolbox.clearDirSilently(logDirectory);
  }

  @Override
  public synchronized void flush() {
    Iterator<PrintWriter> i = logFiles.values().iterator();
    while (i.hasNext())
      i.next().flush();
  }

  @Override
  public synchronized void close() throws SecurityException {
    flush();
    for (PrintWriter pw : logFiles.values()) {
      pw.println("</table>\n</body></html>");
      pw.close();
    }

  }

  @Override
  public synchronized void publish(LogRecord record) {
    if (record == null)
      return;
    try {
      // A logger named a.b.C writes to a.b.C.html in the log directory, and the table header is
      // printed only when that file is first opened.
      PrintWriter pw = logFiles.get(record.getLoggerName());
      if (pw == null) {
        pw = new PrintWriter(new File(logDirectory, record.getLoggerName() + ".html"), "UTF-8");
        logFiles.put(record.getLoggerName(), pw);
        pw.println("<html><body>\n<table border=1>");
      }

        pw.print("<tr>");
        pw.print("<td>" + record.getLevel() + "</td>");
        pw.print("<td>" + dateFormatter.format(new Date(record.getMillis())) + "</td>");
        pw.print("<td>" + record.getSourceClassName() + "." + record.getSourceMethodName() + "()</td>");
        if (record.getMessage() != null)
          pw.print("<td>" + record.getMessage() + "</td>");
        // The stack trace is printed as plain text inside the row, after the message cell if there
        // is one.
        if (record.getThrown() != null)
          record.getThrown().printStackTrace(pw);
      pw.println("</tr>");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
