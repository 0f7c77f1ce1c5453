/*
 * Packs the whole configuration directory into a temporary zip file that is deleted when the JVM
 * exits, so callers must use or copy it before then. Entry names come from
 * FileToolbox.stripBeginingPath, applied to the scanned files with the configuration directory as
 * the base.
 */
package name.quarovo.bart.util.conf;

import java.io.File;
import java.io.IOException;

import name.quarovo.bart.util.file.FileToolbox;
import name.quarovo.bart.util.file.ZipToolbox;

public class ZipAllConf {

  public static File prepareZipFile() throws IOException {
    File zipTmp = File.createTempFile("configurationDirectory", ".zip");
    zipTmp.deleteOnExit();

    File source = ConfigurationDirectory.getConfigurationDirectory();
    File[] filesToAddToZip = FileToolbox.scanDirectory(source);
    String[] fileNames = FileToolbox.stripBeginingPath(filesToAddToZip, source);
    ZipToolbox.zip(zipTmp, filesToAddToZip, fileNames);
    return zipTmp;
  }

  public static void main(String[] args) throws Exception {
    prepareZipFile();
  }

}
