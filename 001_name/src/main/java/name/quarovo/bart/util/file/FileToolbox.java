/*
 * Recursive file-system helpers: emptying and deleting directory trees, listing every file below a
 * directory, and turning files into names relative to a base. The outputs of scanDirectory and
 * stripBeginingPath have the same order and length, so they fit the paired arrays that
 * ZipToolbox.zip takes.
 */
package name.quarovo.bart.util.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Operacje na plikach i katalogach.
 */
public class FileToolbox {

  /**
   * Deletes everything inside the directory and keeps the directory; errors are ignored.
   */
  public static void clearDirSilently(File dir) {
    File[] files = dir.listFiles();
    // listFiles returns null for a plain file, a missing path or an unreadable directory, so all
    // of these are left alone.
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        // Children are removed first because File.delete fails on a non-empty directory.
        clearDirSilently(f);
      }
      f.delete();
    }
  }

  /**
   * Deletes the directory with everything in it.
   */
  public static void purge(File dir) throws IOException {
    clearDirSilently(dir);
    // Only the directory itself is checked, so a file that could not be deleted inside it surfaces
    // here as a failure to delete the directory.
    if (dir.exists() && !dir.delete()) {
      throw new IOException("Cannot delete " + dir);
    }
  }

  /**
   * @return the files (not directories) below the directory, recursively
   */
  public static File[] scanDirectory(File dir) {
    List<File> retVal = new ArrayList<File>();
    scan(dir, retVal);
    return retVal.toArray(new File[retVal.size()]);
  }

  private static void scan(File dir, List<File> retVal) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        scan(f, retVal);
      } else {
        retVal.add(f);
      }
    }
  }

  /**
   * @return each file's path relative to the base directory, with '/' separators
   */
  public static String[] stripBeginingPath(File[] files, File base) {
    String[] retVal = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      // For base /data and file /data/a/b.txt the result is "a/b.txt"; a file outside base keeps
      // its URI unchanged, so its full path comes back.
      retVal[i] = base.toURI().relativize(files[i].toURI()).getPath();
    }
    return retVal;
  }
}
