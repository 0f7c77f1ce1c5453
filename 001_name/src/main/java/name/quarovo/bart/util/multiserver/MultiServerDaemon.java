/*
 * Runs MultiServer under the Apache Commons Daemon lifecycle. The constructor redirects standard
 * output and error to console files and configures logging. init loads services the way
 * MultiServer.main does, but without the console or the singleton check. start runs the shared
 * loop on a named thread, stop requests termination and waits for that thread, and destroy closes
 * the redirected streams. The static start and stop, reached through main, drive the same loop on
 * the calling thread and record events in daemon.log.
 */
package name.quarovo.bart.util.multiserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.ConfigurationDirectory;
import name.quarovo.bart.util.lang.StringUtil;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

/**
 * Demon do MultiServera
 *
 */
public class MultiServerDaemon implements Daemon {

  private static File multiServerlog;
  private PrintStream out;
  private PrintStream err;
  private Thread loopThread;

  public MultiServerDaemon() {
    System.out.println("MultiServer - daemon version");
    multiServerlog = new File(ConfigurationDirectory.getConfigurationDirectory(), "daemon.log");
    try {
      // Both streams are redirected only if both files open; if either fails, the error is printed
      // and the original streams stay.
      out = new PrintStream(new FileOutputStream(ConfigurationDirectory.getConsoleOutFile()));
      err = new PrintStream(new FileOutputStream(ConfigurationDirectory.getConsoleErrFile()));
      System.setOut(out);
      System.setErr(err);
    } catch (Exception e) {
      e.printStackTrace();
    }
    BartLogger.configure();
  }

  private void cleanUp() {
    if (out != null) {
      out.close();
    }
    if (err != null) {
      err.close();
    }
  }

  public void init(DaemonContext context) throws DaemonInitException, Exception {
    MultiServer.startDelay();
    MultiServer.LOG.config("Staring module loading and creating service list.");
    MultiServer.loadServices();
    MultiServer.services.add(0, new MultiserverXMLService());
  }

  public void start() throws Exception {
    loopThread = new Thread(new Runnable() {

      public void run() {
        MultiServer.loop();
      }
    }, "MultiServer Daemon thread");
    loopThread.start();
  }

  public void stop() throws Exception {
    MultiServer.terminate();
    // join blocks until loop has run stopServices and returned, so stop returns with all services
    // stopped.
    loopThread.join();
  }

  public void destroy() {
    cleanUp();
  }

  static void start(String[] args) {
    MultiServerDaemon instance = new MultiServerDaemon();
    StringUtil.appendToFile(multiServerlog.toString(), "Service started on " + new Date() + "\n");
    try {
      instance.init(null);
      // Blocks the calling thread until terminate ends the loop; the "stopped" line below is
      // written after that, and also when init throws.
      MultiServer.loop();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    StringUtil.appendToFile(multiServerlog.toString(), "Service stopped on " + new Date() + "\n");
    instance.cleanUp();
  }

  static void stop(String[] args) {
    StringUtil.appendToFile(multiServerlog.toString(), "Service terminated " + new Date() + "\n");
    // Affects only the loop running in this same JVM, because it just sets the shared counter.
    MultiServer.terminate();
  }

  public static void main(String[] args) {
    // the log file is otherwise only set by the constructor
    if (multiServerlog == null) {
      multiServerlog = new File(ConfigurationDirectory.getConfigurationDirectory(), "daemon.log");
    }
    StringUtil.appendToFile(multiServerlog.toString(), "main " + (args.length > 0 ? args[0] : "") + "\n");
    // "STOP" in any letter case stops; anything else, including no arguments, starts.
    if (args.length > 0 && args[0].equalsIgnoreCase("STOP")) {
      stop(args);
    } else {
      start(args);
    }
  }
}
