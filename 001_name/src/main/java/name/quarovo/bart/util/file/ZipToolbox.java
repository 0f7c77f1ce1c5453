/*
 * Packs files into a new zip archive, copying each one through a single 8 KB buffer into its own
 * entry.
 */
package name.quarovo.bart.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Pakowanie plikow do ZIP.
 */
public class ZipToolbox {

  /**
   * Writes the files into the zip, each under the name of the same index.
   */
  public static void zip(File zipFile, File[] files, String[] names) throws IOException {
    // An existing file at this path is overwritten.
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
    try {
      byte[] buffer = new byte[8192];
      for (int i = 0; i < files.length; i++) {
        // files and names are paired by index, so names must be at least as long as files.
        zos.putNextEntry(new ZipEntry(names[i]));
        FileInputStream in = new FileInputStream(files[i]);
        try {
          for (int n; (n = in.read(buffer)) != -1;) {
            zos.write(buffer, 0, n);
          }
        } finally {
          in.close();
        }
        // Each entry is closed before the next one is opened; the outer finally closes the archive
        // even when a file cannot be read, which leaves it partly written.
        zos.closeEntry();
      }
    } finally {
      zos.close();
    }
  }
}
