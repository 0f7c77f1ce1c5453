/*
 * Checks DirectoryWatcher and Pie, which both report files to listeners from their own threads.
 * The lists they fill are Vectors because those threads write them while the test reads them, and
 * await polls the lists. DirectoryWatcher reports only changes made after it starts and does not
 * report directories, while Pie hands over matching files and deletes them.
 */
package name.quarovo.bart.util.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import name.quarovo.bart.util.file.pie.Pie;
import name.quarovo.bart.util.file.pie.PieEvent;
import name.quarovo.bart.util.file.pie.PieListener;
import name.quarovo.bart.util.lang.BartException;

import org.junit.jupiter.api.Test;

public class FileWatchersTest {

  /**
   * Polls every 100 ms for up to about 10 s and returns early once count entries are in. It never
   * fails by itself; the later assertEquals shows any shortfall.
   */
  static void await(List<String> seen, int count) throws InterruptedException {
    for (int i = 0; i < 100 && seen.size() < count; i++) {
      Thread.sleep(100);
    }
  }

  @Test
  void directoryWatcherReportsChangesAfterItsStart() throws Exception {
    File dir = Files.createTempDirectory("watched").toFile();
    File old = new File(dir, "stary.txt");
    old.createNewFile();
    final List<String> seen = new Vector<String>();
    DirectoryWatcher watcher = new DirectoryWatcher(dir);
    watcher.addListener(new FileChangedListener() {
      public void fileChanged(ChangeType changeType, File file) {
        seen.add(changeType + " " + file.getName());
      }
    });
    // stary.txt existed before the watcher started, so seeing no event for it within 1.5 s shows
    // that existing files are not reported as added.
    Thread.sleep(1500);
    assertTrue(seen.isEmpty(), seen.toString());
    File added = new File(dir, "nowy.txt");
    added.createNewFile();
    // The new subdirectory produces no event, as the expected list shows.
    new File(dir, "podkatalog").mkdir();
    await(seen, 1);
    // Moving the modification time 5 s ahead is what the watcher reports as FileModified.
    old.setLastModified(old.lastModified() + 5000);
    await(seen, 2);
    added.delete();
    await(seen, 3);
    // Terminating before the assertion keeps any further events from changing the list.
    watcher.terminate();
    assertEquals("[FileAdded nowy.txt, FileModified stary.txt, FileDeleted nowy.txt]", seen.toString());
    try {
      // A missing directory makes the constructor throw BartException.
      new DirectoryWatcher(new File(dir, "brak"));
      fail("a missing directory");
    } catch (BartException expected) {
    }
  }

  @Test
  void pieHandsOverAndDeletesMatchingFiles() throws Exception {
    File dir = Files.createTempDirectory("pie").toFile();
    File matching = new File(dir, "paczka_tets.zip");
    File other = new File(dir, "inny.txt");
    matching.createNewFile();
    other.createNewFile();
    final List<String> seen = new Vector<String>();
    // tets is the text Pie matches against file names, so paczka_tets.zip is reported and deleted
    // while inny.txt is left in place.
    Pie pie = new Pie(dir.getPath(), "tets");
    pie.addListener(new PieListener() {
      public void fileDetectedInPie(PieEvent e) {
        seen.add(e.getFile().getName());
      }
    });
    await(seen, 1);
    pie.terminate();
    assertEquals("[paczka_tets.zip]", seen.toString());
    assertFalse(matching.exists());
    assertTrue(other.exists());
  }
}
