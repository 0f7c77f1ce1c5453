/*
 * Polls one directory about once a second on a daemon thread and tells registered
 * FileChangedListener objects which plain files were added, modified or deleted. The constructor
 * starts the thread. Its Watcher first scans without events to record the files already there,
 * then scans with events until terminate() sets the volatile flag. Only that thread touches
 * fileMap, which holds the last modification time seen for each file. Listeners live in a Vector,
 * and every delivery goes over a copy of it.
 */
package name.quarovo.bart.util.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.lang.BartException;

public class DirectoryWatcher {

    private static final long CHECK_INTERVAL = 1000;
    private static final Logger logger = Logger.getLogger(DirectoryWatcher.class.getName());
    private final File dirToWatch;
    /**
     * Only files that are not directories are entered here. A stored time is replaced only when
     * the file reports a strictly later one.
     */
    private final HashMap<File, FileInfo> fileMap = new HashMap();

    public DirectoryWatcher(File dirToWatch) throws BartException {
        this.dirToWatch = dirToWatch;
        if (!dirToWatch.exists()) {
            throw new BartException("Directory: " + dirToWatch + " does not exists.", logger, Level.CONFIG);
        }
        // The watcher field is already set at this point, because field initializers run before
        // the constructor body, even those written further down the class.
        Thread thread = new Thread(watcher);
        thread.setDaemon(true);
        thread.start();
    }

    private class FileInfo {

        File file;
        long lastModification;
    }
    private Vector<FileChangedListener> fileChangedListeners = new Vector<FileChangedListener>();

    public void addListener(FileChangedListener listener) {
        fileChangedListeners.add(listener);
    }

    public void removeListener(FileChangedListener listener) {
        fileChangedListeners.remove(listener);
    }

    private void fireListeners(FileChangedListener.ChangeType changeType, File file) {
        // Iterating a copy lets a listener add or remove listeners during delivery. An exception
        // from one listener is logged at INFO and the remaining listeners are still called.
        Vector<FileChangedListener> copy = (Vector<FileChangedListener>) fileChangedListeners.clone();
        for (FileChangedListener fcl : copy) {
            try {
                fcl.fileChanged(changeType, file);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception inside listener", e);
            }
        }

    }
    private Watcher watcher = new Watcher();
    private volatile boolean pleaseTerminate = false;

    private void scan(boolean fireEvents) {
        File[] listFiles = dirToWatch.listFiles();
        for (File file : listFiles) {
            if (!file.isDirectory()) {
                FileInfo fileInfo = fileMap.get(file);
                if (fileInfo == null) {
                    fileInfo = new FileInfo();
                    fileInfo.file = file;
                    fileInfo.lastModification = file.lastModified();
                    if (fireEvents) {
                        fireListeners(FileChangedListener.ChangeType.FileAdded, file);
                    }
                    fileMap.put(file, fileInfo);
                } else if (fileInfo.lastModification < file.lastModified()) {
                    if (fireEvents) {
                        fireListeners(FileChangedListener.ChangeType.FileModified, file);
                    }
                    fileInfo.lastModification = file.lastModified();
                }
            }
        }
        // The loop runs over a clone so that removing entries from fileMap does not disturb the
        // iteration. A file counts as deleted once exists() is false for it.
        Map<File, FileInfo> map = (Map<File, FileInfo>) fileMap.clone();
        for (FileInfo fileInfo : map.values()) {
            if (!fileInfo.file.exists()) {
                fileMap.remove(fileInfo.file);
                if (fireEvents) {
                    fireListeners(FileChangedListener.ChangeType.FileDeleted, fileInfo.file);
                }
            }
        }
    }

    /**
     * This only raises the flag and does not wait. The loop ends after its current scan and sleep,
     * so up to about one more second.
     */
    public void terminate() {
        pleaseTerminate = true;
        logger.info("terminated");
    }

    public File getDirToWatch() {
        return dirToWatch;
    }

    private class Watcher implements Runnable {

        public void run() {
            // The silent first pass sets the baseline, so files present at start are never
            // reported as added.
            scan(false);
            while (!pleaseTerminate) {
                scan(true);
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException ex) {
                    Logger.getLogger(DirectoryWatcher.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
