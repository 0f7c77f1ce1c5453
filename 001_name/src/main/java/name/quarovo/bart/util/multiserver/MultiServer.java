/*
 * Hosts ServerService plug-ins in one JVM. Services are created by reflection from the children of
 * the MultiServer configuration element, and an XML command service is put at index 0. All
 * services are started in list order, called about once a second from one loop thread, and stopped
 * in reverse order. The static services list and loopcounter are shared with MultiServerDaemon and
 * with terminate, which any thread may call. Command-line arguments instead edit the configuration
 * and exit.
 */
package name.quarovo.bart.util.multiserver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import name.quarovo.bart.util.DOMUtil;
import name.quarovo.bart.util.conf.BartLogger;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.gui.BartConsole;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

/**
 * Klasa główna serwera.
 * Wczytuje ServerServices według załączającego pliku konfiguracji
 *
 */
public class MultiServer {

    static final Logger LOG = Logger.getLogger(MultiServer.class.getName());
    /**
     * A mutable shared list; once loading succeeds, index 0 holds the MultiserverXMLService, so it
     * is started first and stopped last.
     */
    static List<ServerService> services = new ArrayList<ServerService>();
    // 0 means the main loop runs until terminate() is called
    private static volatile long loopcounter = 0L;
    private static boolean singletonFlag = false;

    /**
     * Synchronized test-and-set: the first caller gets true and every later caller gets false, so
     * a second start prints a message and returns. MultiServerDaemon does not pass through this
     * check.
     */
    private static synchronized boolean checkSingleton() {
        if (!singletonFlag) {
            singletonFlag = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * main
     * @param args
     * @throws BartException
     */
    public static void main(String[] args) throws BartException {
        if (args.length != 0) {
            procesArgs(args);
            return;
        }
        if (!checkSingleton()) {
            System.err.println("Multiserver cannot be run twice...");
            return;
        }
        BartConsole.init();
        BartLogger.configure();
        System.out.println("Welcome to JAVA MultiServer (c) 2000-2008.");
        startDelay();
        waitForFile();

        String loopCounterSetting;
        try {
            System.out.println("Staring module loading");
            LOG.config("Staring module loading and creating service list.");
            loadServices();
            // Inserted after loading, so it sits ahead of the configured services whatever their
            // order.
            MultiServer.services.add(0, new MultiserverXMLService());
            System.out.println("Modules loaded");
        } catch (BartException ex) {
            System.out.println("Loading module failed - critical error:");
            ex.printStackTrace();
            LOG.log(Level.SEVERE, "Loading module failed", ex);
            if (BartConsole.getInstance() != null) {
                JOptionPane.showMessageDialog(BartConsole.getFrame(), ex);
            }
            return;
        }
        // An empty result keeps loopcounter at 0; a non-numeric value makes Long.parseLong throw,
        // ending main before any service starts.
        loopCounterSetting = Configuration.getInstance().xPathEvaluation("/configuration/MultiServer/@loopcounter");
        if (!loopCounterSetting.equals("")) {
            loopcounter = Long.parseLong(loopCounterSetting);
        }
        loop();
        BartConsole.free();
    }

    /**
     * Run in background mode - for Java
     * @param daemonThread
     */
    public static void runInBackground(boolean daemonThread) {
        // Runs main with no arguments on a new thread; with daemonThread true, the JVM can exit
        // without waiting for it.
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    main(new String[]{});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        t.setDaemon(daemonThread);
        t.start();
    }

    /**
     * Run with the given services in the current thread - for embedded systems
     * @param services
     */
    public static void embededRun(List<ServerService> services) {
        if (!checkSingleton()) {
            System.err.println("Multiserver cannot be run twice...");
            return;
        }
        // The caller's list is changed in place and then becomes the shared list itself, so the
        // loop sees any later changes the caller makes to it.
        services.add(0, new MultiserverXMLService());
        MultiServer.services = services;
        loop();
    }

    /**
     * Run in backfround mode - for embedded systems
     * @param daemonThread
     * @param services
     */
    public static void runInBackground(boolean daemonThread, final List<ServerService> services) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    embededRun(services);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        t.setDaemon(daemonThread);
        t.start();
    }

    private static void procesArgs(String[] args) throws BartException {
        Configuration configuration = Configuration.getInstance();
        Element configElement = configuration.getElement("MultiServer");
        List<Element> msElements = DOMUtil.getChildElements(configElement);
        // A single argument of any value prints usage and every configured service with its load
        // flag. Two arguments are a command and a service element name. Any other count does
        // nothing.
        if (args.length == 1) {
            System.out.println(MultiServer.class.getSimpleName() + " list|enable|disable service");
            System.out.println();
            for (Element element : msElements) {
                System.out.print("load:" + element.getAttribute("load") + "\t");
                System.out.print(element.getNodeName() + " - ");
                System.out.println(element.getAttribute("description"));
            }
            return;
        }
        if (args.length == 2) {
            Element serviceElement = DOMUtil.getChildElement(configuration.getElement("MultiServer"), args[1]);
            if (serviceElement == null) {
                System.out.println("Cannot find service: " + args[1]);
                return;
            }
            if (args[0].equalsIgnoreCase("enable")) {
                serviceElement.setAttribute("load", "true");
                System.out.println("Enabling " + args[1]);
            } else if (args[0].equalsIgnoreCase("disable")) {
                serviceElement.setAttribute("load", "false");
                System.out.println("Disabling " + args[1]);
            } else {
                System.out.println("Valid commands are enable or disable");
                return;
            }
            // Saved only after a valid enable or disable; the load attribute set here is what
            // loadServices reads on the next start.
            configuration.saveConfiguration();
        }
    }

    /**
     * Loop serwera
     */
    static void loop() {
        LOG.config("Staring services.");
        System.out.println("Starting the following services:");
        startServices();
        LOG.config("Entering main loop");
        // Decrement-then-test: a configured value of 3 gives 2, then 1, so two cycles run before 0
        // ends the loop, and 1 runs none. From 0 the value goes negative and reaches 0 again only
        // through terminate.
        while ((loopcounter = loopcounter - 1) != 0) {
            try {
                Thread.sleep(1000); //1s delay
            } catch (InterruptedException ex1) {
            }
            cyclicCallServices();
        }
        LOG.config("Starting to stop services");
        // Runs on the loop thread, so services stop only after the final cycle has finished.
        stopServices();
    }

    private static void checkLicenses() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2008, 7, 15);
        System.out.println("Licencja wa\u017cna do: " + calendar.getTime());
        Calendar cal = (Calendar) calendar.clone();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        if (cal.getTime().getTime() < new Date().getTime()) {
            System.err.println("Uwaga, licencja wygasa: " + calendar.getTime());
            JOptionPane.showMessageDialog(null, "Uwaga, licencja wygasa: " + calendar.getTime());
        }
        if (new Date().getTime() > calendar.getTime().getTime()) {
            System.out.println("Licencja wygas\u0142a...");
            System.exit(0);
        }
    }

    /**
     * ładuje serwisy
     * @throws BartException
     */
    static void loadServices() throws BartException {
        Configuration configuration = Configuration.getInstance();
        Element configElement = configuration.getElement("MultiServer");
        List<Element> msElements = DOMUtil.getChildElements(configElement);
        for (Element element : msElements) {
            String load = element.getAttribute("load");
            String clazzName = element.getAttribute("class");
            // Elements without either attribute are skipped silently; load is compared
            // case-insensitively with "true", so "TRUE" loads and anything else does not.
            if (load.equals("") || clazzName.equals("")) {
                continue;
            }
            if (load.equalsIgnoreCase(Boolean.TRUE.toString())) {
                System.out.println("Laduje: " + element.getNodeName() + " : " + clazzName);
                try {
                    // Needs a public no-argument constructor. Any failure aborts the remaining
                    // elements and is wrapped in BartException; services already added stay in the
                    // list.
                    Class clazzToLoad = Class.forName(clazzName);
                    Constructor<ServerService> constructor = clazzToLoad.getConstructor();
                    ServerService serverService = constructor.newInstance();
                    services.add(serverService);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new BartException("Failed to load service", ex);
                }
            }
        }
    }

    /**
     * Uruchamia serwisy
     */
    private static void startServices() {
        // Each start is guarded separately, so one failing service is logged and the rest still
        // start. The failed one stays in the list and keeps receiving cyclic and stop calls.
        for (int i = 0; i < services.size(); i++) {
            LOG.config("Uruchamiam: " + services.get(i).getClass().getName());
            System.out.println("Uruchamiam: " + services.get(i).getClass().getName());
            try {
                services.get(i).startServerService();
            } catch (Exception e) {
                LOG.severe(e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        LOG.config("All services started.");
        System.out.println("All services started.");
    }

    /**
     * Stopuje używany serwis
     */
    private static void stopServices() {
        for (int i = services.size() - 1; i >= 0; i--) {
            LOG.config("Stopping: " + services.get(i).getClass().getName());
            try {
                services.get(i).stopServerService();
            } catch (Exception e) {
                LOG.severe(e.getMessage());
            }
        }
        LOG.config("All services stopped.");
        System.out.println("All services stopped.");
    }

    /**
     * Cylically call server services
     */
    private static void cyclicCallServices() {
        // Runs on the loop thread, so a slow call delays every later service and the next cycle;
        // exceptions are only logged as warnings.
        for (int i = 0; i < services.size(); i++) {
            LOG.finest("Wywo\u0142uje timera: " + services.get(i).getClass().getName());
            try {
                services.get(i).cyclicServerServiceCall();
            } catch (Exception e) {
                LOG.warning(e.getMessage());
            }
        }
    }

    /**
     * ServerServices are distributed within the JVM enviroment,
     * you may check services by it's Simple Class Name
     * @param simpleName Simple Class Name
     * @return started instance of ServerService
     * @see Class
     */
    public static ServerService findService(String simpleName) {
        // A linear scan that returns the first case-insensitive simple-name match, or null if
        // there is none.
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getClass().getSimpleName().equalsIgnoreCase(simpleName)) {
                return services.get(i);
            }
        }
        return null;
    }

    /**
     * Terminuje server. Może być wywołane asynchronicznie.
     * Uwaga, termination może być opóźniona przez synchronicznej zdarzenia
     */
    public static void terminate() {
        // Setting 2 makes the loop's next decrements give 1 and then 0, so the loop finishes its
        // current cycle and runs at most one more. The field is volatile, so the loop thread sees
        // this write.
        loopcounter = 2;
        LOG.info("Termination requested");
    }

    /**
     * Startuje dely w startowaniu servera
     */
    static void startDelay() {
        String startDelayS = "";
        try {
            // The exception is ignored and the empty string is kept, so a missing setting means no
            // delay.
            startDelayS = Configuration.getInstance().xPathEvaluation("/configuration/MultiServer/@startdelay");
        } catch (BartException ex) {
        // ups, the use of conf file is not necessary
        }
        if (startDelayS.equals("")) {
            return;
        }
        // The value is in seconds and is waited one second at a time; interrupts are ignored, so
        // the full count always passes. A non-numeric value throws NumberFormatException.
        int startDelay = Integer.parseInt(startDelayS);
        LOG.log(Level.CONFIG, "Sleeping for " + startDelay + " second.");
        System.out.println("Startup " + startDelay + " sec delay... please wait...");
        while (startDelay-- > 0) {
            try {
                Thread.sleep(1000);  // second delay
            } catch (InterruptedException ex1) {
            // nothing to do
            }
        }
    }

    private static void waitForFile() {
    }
}
