/*
 * Callback for DirectoryWatcher, telling which file was added, modified or deleted.
 */
package name.quarovo.bart.util.file;

import java.io.File;

public interface FileChangedListener {

    public enum ChangeType {

        FileAdded, FileModified, FileDeleted,
    };

    public void fileChanged(ChangeType changeType, File file);
}
