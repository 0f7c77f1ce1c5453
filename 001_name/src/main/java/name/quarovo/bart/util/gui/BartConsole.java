/*
 * Swing window that takes over System.out and System.err. It shows their text in a read-only area
 * capped at 10000 characters and copies it to the console files from ConfigurationDirectory. The
 * constructor builds the frame and menu, points both streams at pipes, and starts two daemon
 * threads that both execute run(); each chooses its loop by comparing itself with outReader or
 * errReader. Both readers hold this object's monitor and release it only inside wait(100), so
 * appends, trims and file writes never overlap. init() creates one shared instance on the event
 * thread when the configuration enables it, and windowClosed stops the readers and clears that
 * instance.
 */
package name.quarovo.bart.util.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.FileDataSource;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import name.quarovo.bart.util.conf.ConfTextEditor;
import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.conf.ConfigurationDirectory;
import name.quarovo.bart.util.conf.MultiFileLogHandler;
import name.quarovo.bart.util.conf.ZipAllConf;
import name.quarovo.bart.util.lang.BartException;
import name.quarovo.bart.util.lang.SystemInformation;
import name.quarovo.bart.util.multiserver.JPanelServicesList;
import name.quarovo.bart.util.multiserver.SendCommand;
import name.quarovo.bart.util.net.mail.SMTPMailMessage;
import name.quarovo.bart.util.net.mail.ServiceMailMessage;

public class BartConsole extends WindowAdapter implements ActionListener, Runnable {

    /**
     * trimConsole cuts the oldest text so that only the last MAX_CHARS characters stay.
     */
    private static final int MAX_CHARS = 10000;
    private JFrame frame;
    private JTextArea textArea;
    private Thread outReader;
    private Thread errReader;
    /**
     * Written and read only while holding this object's lock, so the readers see the change made
     * by windowClosed.
     */
    private boolean quit;
    /**
     * Each pipe gets its writing end in the constructor. The matching reader thread drains it.
     */
    private final PipedInputStream outPipe = new PipedInputStream();
    private final PipedInputStream errPipe = new PipedInputStream();
    private Writer outWriter;
    private Writer errWriter;

    private BartConsole() {
        // create all components and add them
        frame = new JFrame("Java Console v. 1.11");
        // The frame is half the screen in each direction and offset by a quarter, so it is
        // centered: a 1920x1080 screen gives 960x540 at (480, 270).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = new Dimension(screenSize.width / 2, screenSize.height / 2);
        int x = frameSize.width / 2;
        int y = frameSize.height / 2;
        frame.setBounds(x, y, frameSize.width, frameSize.height);
        // Clicking the close button does nothing. windowClosed runs only after the frame is
        // disposed, for example through dispose() or free().
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        textArea = new JTextArea();
        textArea.setEditable(false);
        JButton button = new JButton("Czyść zawartość konsoli");

        addMenu(frame);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        frame.getContentPane().add(button, BorderLayout.SOUTH);

        // Shown before the redirects, so failure messages appended below are visible.
        frame.setVisible(true);

        frame.addWindowListener(this);
        button.addActionListener(this);

        try {
            PipedOutputStream outPipeSource = new PipedOutputStream(this.outPipe);
            // Autoflush pushes each println into the pipe at once. The stream is replaced before
            // the file writer opens, so if opening fails, output still reaches the window while
            // outWriter stays null.
            System.setOut(new PrintStream(outPipeSource, true));
            outWriter = new FileWriter(ConfigurationDirectory.getConsoleOutFile());
            System.out.println("Output stream opened on " + new Date());
        } catch (IOException io) {
            textArea.append("Couldn't redirect STDOUT to this console\n"
                    + io.getMessage());
        } catch (SecurityException se) {
            textArea.append("Couldn't redirect STDOUT to this console\n"
                    + se.getMessage());
        }

        try {
            // Same arrangement as for STDOUT, this time with the error pipe and file.
            PipedOutputStream errPipeSource = new PipedOutputStream(this.errPipe);
            System.setErr(new PrintStream(errPipeSource, true));
            errWriter = new FileWriter(ConfigurationDirectory.getConsoleErrFile());
            System.err.println("Error stream opened on " + new Date());

        } catch (IOException io) {
            textArea.append("Couldn't redirect STDERR to this console\n"
                    + io.getMessage());
        } catch (SecurityException se) {
            textArea.append("Couldn't redirect STDERR to this console\n"
                    + se.getMessage());
        }

        quit = false; // signals the Threads that they should exit

        // Starting two threads to read from the PipedInputStreams
        //
        outReader = new Thread(this);
        outReader.setDaemon(true);
        outReader.start();
        errReader = new Thread(this);
        errReader.setDaemon(true);
        errReader.start();
    }

    private void addMenu(final JFrame frame) {
        final JMenuBar menuBar = new JMenuBar();
        final JMenu fileMenu = new JMenu("Konsola");
        final JMenu toolMenu = new JMenu("Narzędzia");
        final JMenuItem sendMenuItem = new JMenuItem("Wyślij zawartość konsoli do serwisu");
        // Sending runs on a new thread so the event thread is not blocked. The log is flushed
        // first so the configuration zip holds the latest entries. The zip is deleted only after a
        // successful send, and any failure is printed to System.err, which lands in this console.
        sendMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            MultiFileLogHandler.getInstance().flush();
                            SMTPMailMessage mm = ServiceMailMessage.createServiceMailMessage("Java Console", "Zawartość konsoli", "Wyslano z konsoli JAVA" + "\nAdditional Information:\n" + BartException.getAdditionalInformation());
                            File zipFile = ZipAllConf.prepareZipFile();
                            mm.addAttachment(new FileDataSource(zipFile));
                            mm.send();
                            zipFile.delete();
                            System.out.println("Wyslano informacje dla serwisu.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })).start();
            }
        });
        final JMenuItem hideMenuItem = new JMenuItem("Ukryj konsolę");
        hideMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                frame.setVisible(false);
            }
        });
        final JMenuItem infoMenuItem = new JMenuItem("Informacja o systemie");
        infoMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // A null argument array is passed to the SystemInformation entry point.
                SystemInformation.main(null);
            }
        });
        final JMenuItem clearMenuItem = new JMenuItem("Czyść konsolę");
        clearMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                textArea.setText("");
            }
        });
        final JMenuItem msTerminateMenuItem = new JMenuItem("Terminuj Multi Server");
        msTerminateMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // This method is called when button is pressed
                if (JOptionPane.showOptionDialog(
                        frame, // the parent that the dialog blocks
                        "Jesteś pewien?\nPrzestaną działać usługi.", // the dialog message array
                        "Zakończenie programu", // the title of the dialog window
                        JOptionPane.YES_NO_OPTION, // option type
                        JOptionPane.WARNING_MESSAGE, // message type
                        null, // optional icon, use null to use the default icon
                        null, // options string array, will be made into buttons
                        null // option that should be made into a default button
                        ) == 0) {
                    // A YES answer, option index 0, sends the terminate command to the local port
                    // 2006 through SendCommand, whose entry point takes host, port and command in
                    // that order.
                    String[] args = new String[3];
                    args[0] = "127.0.0.1";
                    args[1] = "2006";
                    args[2] = "terminate";
                    System.out.println("Calling SendCommand 127.0.0.1 2006 terminate");
                    SendCommand.main(args);
                };
            }
        });
        final JMenuItem vmTerminateMenuItem = new JMenuItem("Terminuj Maszynę Wirtualną");
        vmTerminateMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // This method is called when button is pressed
                if (JOptionPane.showOptionDialog(
                        frame, // the parent that the dialog blocks
                        "Jesteś pewien?\nDefinitywnie zakończy to wszystkie programy JAVA.", // the dialog message array
                        "Zakończenie programu", // the title of the dialog window
                        JOptionPane.YES_NO_OPTION, // option type
                        JOptionPane.WARNING_MESSAGE, // message type
                        null, // optional icon, use null to use the default icon
                        null, // options string array, will be made into buttons
                        null // option that should be made into a default button
                        ) == 0) {
                    // Ends the whole JVM, including every other program running in it.
                    System.exit(0);
                };
            }
        });
        final JMenuItem cfEditorShow = new JMenuItem("Edytor pliku BPConfiguration.xml");
        cfEditorShow.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                final ConfTextEditor cte = new ConfTextEditor(frame, true);
                cte.setSize(750, 500);
                SwingUtil.center(cte).setVisible(true);
            }
        });
        final JMenuItem cfMultiServerServices = new JMenuItem("Usługi MultiServera");
        cfMultiServerServices.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    // A BartException from the services window is logged at SEVERE and not shown
                    // to the user.
                    JPanelServicesList.main(new String[]{});
                } catch (BartException ex) {
                    Logger.getLogger(BartConsole.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        menuBar.add(fileMenu);
        fileMenu.add(clearMenuItem);
        fileMenu.add(sendMenuItem);
        fileMenu.add(new JSeparator());
        fileMenu.add(hideMenuItem);
        menuBar.add(toolMenu);
        toolMenu.add(infoMenuItem);
        toolMenu.add(cfEditorShow);
        toolMenu.add(cfEditorShow);
        toolMenu.add(cfMultiServerServices);
        toolMenu.add(new JSeparator());
        toolMenu.add(msTerminateMenuItem);
        toolMenu.add(vmTerminateMenuItem);

        frame.setJMenuBar(menuBar);
    }

    @Override
    public void windowClosed(WindowEvent evt) {
        // notifyAll wakes both readers out of wait(100) so they see quit and return within one
        // loop pass.
        synchronized (this) {
            quit = true;
            this.notifyAll(); // stop all threads
        }
        try {
            // Each reader gets up to 1 s before its pipe and file are closed. Any exception, such
            // as a null writer when its file never opened, ends that block quietly.
            outReader.join(1000);
            outPipe.close();
            outWriter.flush();
            outWriter.close();
        } catch (Exception e) {
        }
        try {
            errReader.join(1000);
            errPipe.close();
            errWriter.flush();
            errWriter.close();
        } catch (Exception e) {
        }
        // Clearing the shared reference lets a later init() build a new console.
        console=null;
    }

    @Override
    public synchronized void actionPerformed(ActionEvent evt) {
        textArea.setText("");
    }

    @Override
    public synchronized void run() {
        try {

            // outReader stays in this loop. errReader fails this test and falls through to the
            // second loop.
            while (Thread.currentThread() == outReader) {
                try {
                    this.wait(100);
                } catch (InterruptedException ie) {
                }
                // Checking available() first keeps the reader from blocking in read while it holds
                // the monitor.
                if (outPipe.available() != 0) {
                    String input = this.readLine(outPipe);
                    textArea.append(input);
                    trimConsole();
                    if (outWriter != null) {
                        outWriter.write(input);
                        outWriter.flush();
                    }
                }
                // quit is checked after every poll, so a reader stops at most about 100 ms after
                // being woken.
                if (quit) {
                    return;
                }
            }

            while (Thread.currentThread() == errReader) {
                try {
                    this.wait(100);
                } catch (InterruptedException ie) {
                }
                if (errPipe.available() != 0) {
                    String input = this.readLine(errPipe);
                    textArea.append(input);
                    trimConsole();
                    if (errWriter != null) {
                        errWriter.write(input);
                        errWriter.flush();
                    }
                }
                if (quit) {
                    return;
                }
            }
        } catch (Exception e) {
            textArea.append("\nConsole reports an Internal error.");
            textArea.append("The error is: " + e);
        }
    }

    /**
     * Example: at 10250 characters, the first 250 are removed.
     */
    private void trimConsole() {
        int l = textArea.getText().length();
        if (l > MAX_CHARS) {
            textArea.replaceRange("", 0, l - MAX_CHARS);
        }
    }

    /**
     * Gathers whatever bytes are available and repeats until the text ends with a newline, nothing
     * more is available, or quit is set. A partial line can therefore be returned and finished on
     * a later call.
     */
    private synchronized String readLine(PipedInputStream in) throws IOException {
        String input = "";
        do {
            int available = in.available();
            if (available == 0) {
                break;
            }
            byte b[] = new byte[available];
            in.read(b);
            // Bytes become text in the platform default charset.
            input = input + new String(b, 0, b.length);
        } while (!input.endsWith("\n") && !input.endsWith("\r\n") && !quit);
        return input;
    }

    public void hide() {
        frame.setVisible(false);
    }

    public void show() {
        frame.setVisible(true);
    }

    /**
     * Disposing the frame fires windowClosed, which stops the readers, closes the files and clears
     * the shared instance.
     */
    public void dispose() {
        frame.dispose();
    }
    /**
     * Set only by init() on the event thread and cleared by windowClosed.
     */
    private static BartConsole console = null;

    public static BartConsole getInstance() {
        return console;
    }

    /**
     * Both attributes are compared with the text "true". Creation is queued on the event thread,
     * and the 2 s sleep afterwards happens even when the console is disabled.
     */
    public static void init() throws BartException {
        final Configuration conf = Configuration.getInstance();
        if (conf.xPathEvaluation("configuration/Console/@gui").equals(Boolean.TRUE + "")) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    // Repeated init() calls reuse the existing console, though the visible setting
                    // is applied again each time.
                    if (console == null) {
                        console = new BartConsole();
                    }
                    if (!(conf.xPathEvaluation("configuration/Console/@visible").equals(Boolean.TRUE + ""))) {
                        console.hide();
                    }
                }
            });
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Returns at once. The dispose happens 5 seconds later on its own thread, and only if an
     * instance exists then.
     */
    public static void free() {
        (new Thread(new Runnable() {

            public void run() {
                try {
                    // czekaj 5s
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }
                if (console != null) {
                    console.dispose();
                }
            }
        })).start();
    }

    public static void main(String[] args) {
        // Builds a console outside init(), so getInstance() and getFrame() still return null.
        BartConsole bc = new BartConsole();
    }

    /**
     * Null when init() has not created a console or the window has since closed.
     */
    public static JFrame getFrame() {
        if(console!=null)
            return console.frame;
        return null;
    }
}
