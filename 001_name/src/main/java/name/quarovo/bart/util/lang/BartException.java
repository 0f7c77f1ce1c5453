/*
 * Acts as the library's checked exception that reports itself when it is constructed. Every
 * constructor logs the new instance and passes it to handleException, which counts it, optionally
 * prints its stack trace and optionally emails a report. Both switches are static and are read
 * once, when the class loads. Mail reports are sent on a background thread and are throttled
 * JVM-wide through the static lastTimeSending timestamp.
 */
package name.quarovo.bart.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.conf.LocalMachineConf;
import name.quarovo.bart.util.net.mail.ServiceMailMessage;

/**
 * Klasa generująca wyjątki w obrębie całej biblioteki
 * system generowanai emaili przy wyjątkach
 *
 */
public class BartException extends Exception {

    private static Logger logger = Logger.getLogger(BartException.class.getName());
    private static String additionalInformation = "Not set";
    /**
     * Counts every handleException call, including direct calls with other exception types; the
     * mail subject carries it as '#n'.
     */
    private static int exceptionCounter = 0;
    private static long lastTimeSending = 0;
    private static boolean reportViaEmailEnabled = false;
    private static boolean printingStackTraceEnabled = true;

    static {
        try {
            Properties properties = LocalMachineConf.getProperties();
            // Boolean.valueOf returns false for a missing key, so properties that load without
            // these keys switch both features off, including stack-trace printing, which otherwise
            // defaults to on; only a failure to load keeps the field defaults.
            reportViaEmailEnabled = Boolean.valueOf(properties.getProperty("exceptions.report.via.email"));
            printingStackTraceEnabled = Boolean.valueOf(properties.getProperty("exceptions.print.stack.trace"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BartException() {
        super();
        logger.log(Level.WARNING, "no message", this);
        handleException(this);
    }

    public BartException(String msg) {
        super(msg);
        logger.log(Level.WARNING, this.getMessage(), this);
        handleException(this);
    }

    /**
     * Logs to the caller's logger at the caller's level, without attaching the throwable, instead
     * of using the class logger.
     */
    public BartException(String msg, Logger logger, Level level) {
        super(msg);
        logger.log(level, this.getMessage());
        handleException(this);
    }

    public BartException(Throwable t) {
        super(t);
        logger.log(Level.WARNING, t.getMessage(), this);
        handleException(this);
    }

    public BartException(String msg, Throwable t) {
        // Appends the cause's message, so msg "Failed to load service" with a cause message "boom"
        // becomes "Failed to load service: boom"; t must be non-null because getMessage is called
        // on it.
        super(msg + (t.getMessage() != null ? (": " + t.getMessage()) : ""), t);
        logger.log(Level.WARNING, msg, this);
        handleException(this);
    }

    public BartException(String msg, Throwable t, Logger logger, Level level) {
        super(msg, t);
        logger.log(level, msg);
        handleException(this);
    }

    public static void handleException(final Exception ex) {
        exceptionCounter++;
        if( printingStackTraceEnabled ) {
            ex.printStackTrace();
        }
        if( reportViaEmailEnabled ) {
            reportViaEmail(ex);
        }
    }

    public static void handleException(Exception e, Object o) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private static void reportViaEmail(final Exception ex) {
        // lastTimeSending starts at 0, so the first report always passes; a second exception 300
        // seconds later gives seconds = 300, under 600, and is dropped without being queued.
        long elapsed = System.currentTimeMillis() - lastTimeSending;
        long seconds = elapsed / 1000L;
        if( seconds < 600 ) {
            return;
        }
        // The timestamp is set before the thread starts, so even a send that fails blocks further
        // mails for ten minutes.
        lastTimeSending = System.currentTimeMillis();
        new Thread(new Runnable() {

            public void run() {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(baos);
                    pw.println("Message: " + ex.getMessage());
                    pw.println();
                    pw.println("Additional information:");
                    pw.println(additionalInformation);
                    pw.println();
                    pw.println("Stack Trace:");
                    ex.printStackTrace(pw);
                    pw.flush();
                    ServiceMailMessage.sendServiceMail("BartException", "#" + exceptionCounter, baos.toString());
                    baos.close();
                } catch (Exception ex2) {
                    System.err.println("Sending BartException mail failed: " + ex2.getMessage());
                }
            }
        }).start();
    }

    /**
     * @return the logger
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * @param aAdditionalInformation additional information send via email
     */
    public static void setAdditionalInformation(String aAdditionalInformation) {
        additionalInformation = aAdditionalInformation;
    }

    /**
     * @return additional information added to email
     */
    public static String getAdditionalInformation() {
        return additionalInformation;
    }

    public static void main(String[] args) {
        setAdditionalInformation("Tu znajduj\u0105 si\u0119 dane dodatkowe\nNp. zalogowany operator\nWersja bazy danych/programu");
        // Throws one exception per second for 100 seconds; with the 600-second window, at most the
        // first is mailed when email is enabled.
        for (int x = 0; x < 100; x++) {
            try {
                Thread.sleep(1000L);
                throw new BartException("B\u0142ad krytyczny w testowani");
            } catch (Exception ex) {
                handleException(ex);
            }
        }
    }
}
