/*
 * Watches a directory on its own thread and hands each plain file to the registered PieListener
 * objects, then deletes the file so it is normally reported only once. An optional name fragment
 * limits which files are taken. The thread starts in the constructor, waits 5 seconds, then scans
 * every 3 seconds until terminate() sets the flag. terminate() then blocks until run() marks
 * itself finished.
 */
package name.quarovo.bart.util.file.pie;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.Vector;

public class Pie implements Runnable {

    private File pieLocalization;
    private String specifiedFileName;
    private Vector<PieListener> listeners = new Vector<PieListener>();
    /**
     * Skips subdirectories and anything else that is not a plain file.
     */
    private static FileFilter fileFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            return file.isFile();
        }
    };
    private Thread thread;

    public Pie(String directoryName) {
        pieLocalization = new File(directoryName);
        if (!pieLocalization.isDirectory()) {
            throw new IllegalArgumentException();
        }
        specifiedFileName = null;
        thread = new Thread(this, "BP Pie");
        thread.start();
    }

    public Pie(String directoryName, String specifiedFileName) {
        pieLocalization = new File(directoryName);
        if (!pieLocalization.isDirectory()) {
            throw new IllegalArgumentException();
        }
        this.specifiedFileName = specifiedFileName;
        thread = new Thread(this, "BP Pie");
        thread.start();
    }

    private void scanLocalization() {
        File[] files = pieLocalization.listFiles(fileFilter);
        for (int i = 0; i < files.length; i++) {
            // A null fragment accepts every file. Otherwise the name must contain it: "tets"
            // matches "x_tets.zip".
            if (specifiedFileName == null || files[i].getName().indexOf(specifiedFileName) != -1) {
                try {
                    fireEvent(PieEvent.createEvent(this, files[i]));
                    // If the delete fails, removal is deferred to JVM exit, so the same file can
                    // be reported again on later scans.
                    if (!files[i].delete()) {
                        files[i].deleteOnExit();
                    }
                } catch (Exception e) {
                    System.err.println("Pie problem");
                }
            }
        }
    }

    public synchronized void addListener(PieListener l) {
        listeners.addElement(l);
    }

    public synchronized void removeListener(PieListener l) {
        listeners.removeElement(l);
    }

    private void fireEvent(PieEvent event) {
        // With no listeners, this returns at once, but the caller still deletes the file.
        if (listeners.isEmpty()) {
            return;
        }
        Vector targets;
        // The clone is taken under the same lock that add and remove use, so listeners can change
        // during delivery.
        synchronized (this) {
            targets = (Vector) listeners.clone();
        }
        Enumeration e = targets.elements();
        while (e.hasMoreElements()) {
            PieListener l = (PieListener) e.nextElement();
            l.fileDetectedInPie(event);
        }
    }

    public void run() {
        try {
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
        }
        while (!pleaseTerminate) {
            scanLocalization();
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
            }
        }
        terminated = true;
    }

    /**
     * Busy-waits in 1 ms steps. Because run() may be mid-sleep, this can block for more than 3
     * seconds.
     */
    public void terminate() {
        pleaseTerminate = true;
        while (!terminated) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
    }
    private volatile boolean pleaseTerminate = false;
    private volatile boolean terminated = false;
}
