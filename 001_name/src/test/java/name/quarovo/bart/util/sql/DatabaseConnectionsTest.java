/*
 * Runs DatabaseConnectionFactory against configured connection names and checks how each returned
 * connection works with real servers. setUp reads the Firebird admin password, creates a fresh
 * Firebird database file and writes a scratch configuration naming every connection. tearDown
 * drops that file. roundTrip and tableAndView are shared checks that each reachable server must
 * pass. The last test names entries that must fail with a given message and cause.
 */
package name.quarovo.bart.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import name.quarovo.bart.util.ScratchHome;
import name.quarovo.bart.util.lang.BartException;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connections named in DatabaseConnections against the servers on 127.0.0.1: PostgreSQL (5432),
 * MariaDB (3306), Firebird (3050, SYSDBA password from Debian's SYSDBA.password); SQL Server and
 * Oracle only as far as their drivers go without a server.
 */
public class DatabaseConnectionsTest {

  /**
   * Set once in setUp and used both in the connection entries and by fbManager.
   */
  static String fbPassword;
  /**
   * The nanoTime suffix gives each run its own database file, so runs never share one.
   */
  static String fbFile = "/tmp/i3-" + System.nanoTime() + ".fdb";

  @BeforeAll
  static void setUp() throws Exception {
    for (String line : Files.readAllLines(Paths.get("/etc/firebird/3.0/SYSDBA.password"))) {
      if (line.startsWith("ISC_PASSWORD=")) {
        // 13 is the length of the prefix ISC_PASSWORD=. Quotes are removed, and when several lines
        // match, the last one wins.
        fbPassword = line.substring(13).replace("\"", "");
      }
    }
    fbManager("create");
    // Both Firebird entries reach the same file; TTSystemWin only adds a connection character set.
    String fb = "dbtype=\"Firebird2\" dbfile=\"127.0.0.1/3050:" + fbFile + "\" user=\"SYSDBA\" pass=\"" + fbPassword + "\"";
    // Ms and Geyer point at port 1 so that their connection attempts fail. Bez has no dbtype, Inny
    // names a type the factory rejects, and Brak is not defined at all.
    ScratchHome.create("<DatabaseConnections>"
        + "<Fiskal dbtype=\"PostgreSQL\" database=\"127.0.0.1:5432/test\" user=\"root\" pass=\"\"/>"
        + "<Kasa dbtype=\"MYSQL\" database=\"127.0.0.1:3306/test\" user=\"root\" pass=\"\"/>"
        + "<TTSystem " + fb + "/><TTSystemWin " + fb + " lc_ctype=\"WIN1250\"/>"
        + "<Ms dbtype=\"MSSQLServer\" database=\"127.0.0.1:1;encrypt=false\" user=\"sa\" pass=\"x\"/>"
        + "<Geyer dbtype=\"oracle\" host=\" 127.0.0.1 \" port=\"1\" SID=\"ORCL\" user=\"scott\" pass=\"tiger\"/>"
        + "<Bez user=\"x\"/><Inny dbtype=\"DB2\"/></DatabaseConnections>");
  }

  @AfterAll
  static void tearDown() throws Exception {
    fbManager("drop");
  }

  static void fbManager(String what) throws Exception {
    FBManager manager = new FBManager();
    manager.setServerName("127.0.0.1");
    manager.setPortNumber(3050);
    manager.start();
    // Any word other than create drops the database.
    if (what.equals("create")) {
      manager.createDatabase(fbFile, "SYSDBA", fbPassword);
    } else {
      manager.dropDatabase(fbFile, "SYSDBA", fbPassword);
    }
    manager.stop();
  }

  /** Table made and dropped by sqlExec, a row written and read back over getConnection. */
  static void roundTrip(DatabaseConnection db) throws SQLException {
    db.sqlExec("CREATE TABLE i3_paragon (nr INTEGER, opis VARCHAR(20))");
    PreparedStatement insert = db.getConnection().prepareStatement("INSERT INTO i3_paragon VALUES (?, ?)");
    insert.setInt(1, 7);
    insert.setString(2, "Zażółć");
    insert.executeUpdate();
    insert.close();
    Statement select = db.getConnection().createStatement();
    ResultSet rs = select.executeQuery("SELECT opis FROM i3_paragon WHERE nr = 7");
    assertTrue(rs.next());
    // The Polish letters show that text comes back unchanged through the connection's encoding.
    assertEquals("Zażółć", rs.getString(1));
    select.close();
    try {
      // sqlExec must pass the driver's error on as an SQLException rather than swallow it.
      db.sqlExec("CREATE TABLE i3_paragon (nr INTEGER)");
      fail("a second CREATE of the same table must fail");
    } catch (SQLException expected) {
    }
    db.sqlExec("DROP TABLE i3_paragon");
  }

  /** listTables names a table, and a view over it only with includeViews. */
  static void tableAndView(DatabaseConnection db) throws SQLException {
    // Dropping first clears anything a failed earlier run left behind, because the final drops run
    // only when every assertion passes.
    db.sqlExec("DROP VIEW IF EXISTS i3_v_osoba");
    db.sqlExec("DROP TABLE IF EXISTS i3_osoba");
    db.sqlExec("CREATE TABLE i3_osoba (nazwisko VARCHAR(40))");
    db.sqlExec("CREATE VIEW i3_v_osoba AS SELECT nazwisko FROM i3_osoba");
    List<String> withViews = db.listTables(true);
    assertTrue(withViews.contains("i3_osoba") && withViews.contains("i3_v_osoba"), withViews.toString());
    List<String> tables = db.listTables(false);
    assertTrue(tables.contains("i3_osoba") && !tables.contains("i3_v_osoba"), tables.toString());
    db.sqlExec("DROP VIEW i3_v_osoba");
    db.sqlExec("DROP TABLE i3_osoba");
  }

  @Test
  void postgreSQLAndMariaDB() throws Exception {
    DatabaseConnection pg = DatabaseConnectionFactory.getDatabaseConnection("Fiskal");
    assertTrue(pg instanceof PostgreSQL);
    // roundTrip creates its table without checking first, so a table left by an earlier run is
    // removed here.
    pg.sqlExec("DROP TABLE IF EXISTS i3_paragon");
    roundTrip(pg);
    tableAndView(pg);
    try {
      pg.sqlExec("SELECT 1");
      fail("executeUpdate refuses a statement that returns rows");
    } catch (SQLException expected) {
    }
    pg.close();
    // After close, getConnection must return the same connection, now closed, rather than open a
    // new one.
    assertTrue(pg.getConnection().isClosed());

    DatabaseConnection maria = DatabaseConnectionFactory.getDatabaseConnection("Kasa");
    assertTrue(maria instanceof MySQL);
    maria.sqlExec("DROP TABLE IF EXISTS i3_paragon");
    roundTrip(maria);
    tableAndView(maria);
    maria.close();
  }

  @Test
  void firebirdWithAndWithoutCharacterSet() throws Exception {
    DatabaseConnection fb = DatabaseConnectionFactory.getDatabaseConnection("TTSystem");
    // The database was created empty in setUp, so nothing needs dropping first.
    roundTrip(fb);
    fb.sqlExec("CREATE TABLE i3_osoba (nazwisko VARCHAR(40))");
    fb.sqlExec("CREATE VIEW i3_v_osoba AS SELECT nazwisko FROM i3_osoba");
    DatabaseConnection win = DatabaseConnectionFactory.getDatabaseConnection("TTSystemWin");
    // The listing goes through the second connection, so tables made over TTSystem must be visible
    // there. Firebird reports unquoted names in upper case. The view and the table remain and are
    // dropped with the database in tearDown.
    List<String> withViews = win.listTables(true);
    assertTrue(withViews.contains("I3_OSOBA") && withViews.contains("I3_V_OSOBA"), withViews.toString());
    List<String> tables = win.listTables(false);
    assertTrue(tables.contains("I3_OSOBA") && !tables.contains("I3_V_OSOBA"), tables.toString());
    win.close();
    fb.close();
  }

  @Test
  void badNamesAndServersOutOfReach() throws Exception {
    String[][] cases = { { "Brak", "Brak not defined in configuration file", "" },
        { "Bez", "Bez has not defined database type", "" }, { "Inny", "Unknown dbtype", "" },
        { "Ms", "Cannot connect to MS SQL database", "com.microsoft.sqlserver.jdbc.SQLServerException: The TCP/IP" },
        { "Geyer", "Nie można się połączyć.", "java.sql.SQLException: ORA-12541" } };
    for (String[] c : cases) {
      try {
        DatabaseConnectionFactory.getDatabaseConnection(c[0]);
        fail(c[0]);
      } catch (BartException e) {
        assertEquals(c[1], e.getMessage());
        // An empty expected prefix matches any cause, including the text null when there is no
        // cause.
        assertTrue(String.valueOf(e.getCause()).startsWith(c[2]), String.valueOf(e.getCause()));
      }
    }
  }
}
