/*
 * Opens a Firebird connection through the Jaybird driver, either from an explicit file, user and
 * password or from a configuration element, and wraps it behind the common interface. The driver
 * is looked up once and kept in a static field shared by all instances, so later constructions
 * skip the lookup. Table listing reads the RDB$RELATIONS system table directly instead of JDBC
 * metadata. A main method opens a named connection and prints its isolation level before and after
 * switching to serializable.
 */
package name.quarovo.bart.util.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

/**
 * Wrapper for the Firebird JCA-JDBC driver
 * (URL prefix: jdbc:firebirdsql:).
 */
public class Firebird2 implements DatabaseConnection{

  /**
   * Set by either constructor. A failed connect throws from the constructor, so a built instance
   * holds a connection.
   */
  private final Connection connection;

  private static final String urlPrefix = "jdbc:firebirdsql:";

  /**
   * Shared by all instances and null until loadFBDriver finds the registered driver.
   */
  private static Driver driver = null;



    /**
     * Takes the connection name from the first argument, or a fixed default name when none is
     * given.
     */
    public static void main(String[] args) throws Exception {
        DatabaseConnection fb2;
        if(args.length!=0) {
            fb2=DatabaseConnectionFactory.getDatabaseConnection(args[0]);
        } else {
            fb2=DatabaseConnectionFactory.getDatabaseConnection("TTSystem");
        }

        fb2.getConnection().setAutoCommit(false);
        fb2.getConnection().rollback();
        // Prints the level as the java.sql.Connection integer constant; after the change below the
        // second line shows 8, the value of TRANSACTION_SERIALIZABLE.
        System.out.println("getConncetion().getTransactionIsolation(): "+fb2.getConnection().getTransactionIsolation());
        fb2.getConnection().setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        System.out.println("getConncetion().getTransactionIsolation(): "+fb2.getConnection().getTransactionIsolation());

        // Closes the raw connection directly rather than through close(), so a failure here
        // propagates out of main instead of being logged.
        fb2.getConnection().close();
    }

    public void sqlExec(String sql) throws SQLException {
        try {
            Statement stmt = connection.createStatement();
            // The finally closes the statement even when execution fails. The failure is then
            // logged with its SQL text and rethrown, so callers still see it.
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            // Logged at fine level only after a successful run.
            logger.fine(sql);
        } catch(SQLException e) {
            logger.warning(sql+" : "+e.getMessage());
            throw e;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }
    }

    public List<String> listTables(boolean includeViews) {
        final String sql;
        if(includeViews) {
            // RDB$SYSTEM_FLAG = 0 keeps only user-defined relations, and since views are relations
            // too this variant returns both tables and views.
            sql="SELECT RDB$RELATION_NAME FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0;";
        } else {
            // Views carry view BLR, so requiring it to be null leaves only tables.
            sql="SELECT RDB$RELATION_NAME FROM RDB$RELATIONS WHERE RDB$SYSTEM_FLAG = 0 AND RDB$VIEW_BLR IS NULL;";
        }
        ArrayList<String> retVal= new ArrayList<String>();
        try {
            Statement stmt=getConnection().createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                // Names in this column come back padded with trailing blanks, hence the trim.
                retVal.add(rs.getString("RDB$RELATION_NAME").trim());
            }
            rs.close();
            stmt.close();
        } catch(SQLException e) {
            // Errors are logged and whatever names were read so far are returned.
            logger.warning(e.getMessage());
        }
        return(retVal);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
  *
     * @param dbfile Database name
     * @param user database user name
     * @param pass database password
     * @throws BartException
  */
  public Firebird2(String dbfile, String user, String pass) throws BartException {

    // The character set is fixed here, so this constructor always sends lc_ctype. The
    // element-based constructor takes it from configuration instead.
    String dblc_ctype="WIN1250";
    
    if(!loadFBDriver()){
      throw new BartException("Cannot load firebird driver",logger,Level.SEVERE);
    }

    Properties connectionProperties = new Properties();

    connectionProperties.put("user", user);
    connectionProperties.put("password", pass);
    if(dblc_ctype!=null) connectionProperties.put("lc_ctype", dblc_ctype);
    
    logger.fine("dbfile: "+dbfile);
    logger.fine("dbUsername: "+user);
    logger.fine("dbPassword: ****");
    logger.fine("dblc_ctype: "+dblc_ctype);

    try {
      // The URL is the driver prefix followed by the database file spec exactly as given.
      connection = driver.connect(urlPrefix+dbfile, connectionProperties);
        // Only this constructor switches to serializable isolation; the element-based one keeps
        // the driver default.
        connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    } catch (SQLException e) {
      throw new BartException("Cannot connect to database "+dbfile+" reason: "+e.getMessage(),logger,Level.SEVERE);
    }
    logger.config("Successfully connected to: "+dbfile);
    // Besides the log entry, a fixed notice with the file and user is written to standard output.
    System.out.println("UDANE POD\u0141\u0104CZENIE FIREBIRD: "+dbfile+" / "+user);
  }

  Firebird2(Element conDetails) throws BartException {

    String dbUsername = conDetails.getAttribute("user");
    String dbPassword = conDetails.getAttribute("pass");
    String dblc_ctype = conDetails.getAttribute("lc_ctype");
    if(!loadFBDriver()){
      throw new BartException("Cannot load firebird driver",logger,Level.SEVERE);
    }

    Properties connectionProperties = new Properties();
    String dbfile = conDetails.getAttribute("dbfile");
    connectionProperties.put("user", dbUsername);
    connectionProperties.put("password", dbPassword);
    // An empty value means the attribute is absent, so lc_ctype is sent only when configured.
    if(!dblc_ctype.equals("")) connectionProperties.put("lc_ctype", dblc_ctype);
    
    logger.fine("dbfile: "+dbfile);
    logger.fine("dbUsername: "+dbUsername);
    logger.fine("dbPassword: ****");
    logger.fine("dblc_ctype: "+dblc_ctype);

    try {
      connection = driver.connect(urlPrefix+dbfile, connectionProperties);
    } catch (SQLException e) {
      // Error and success messages name the configuration element rather than the file.
      throw new BartException("Cannot connect to database "+conDetails.getLocalName()+" reason: "+e.getMessage(),logger,Level.SEVERE);
    }
    logger.config("Successfully connected to: ("+conDetails.getLocalName()+") "+dbfile);
  }

  /**
   * Returns true at once when the static driver is already set. Otherwise loading the class
   * registers it with DriverManager, which is then asked for a driver that accepts the bare URL
   * prefix. A missing class or no accepting driver is logged and yields false, which both
   * constructors turn into a BartException.
   */
  private boolean loadFBDriver() {
      if(driver!=null) return(true);
    try {
      Class.forName("org.firebirdsql.jdbc.FBDriver");
    } catch (ClassNotFoundException e) {
      logger.severe("Firebird JCA-JDBC driver not found in class path: "+e.getMessage());
      return false;
    }

    try {
      driver = DriverManager.getDriver(urlPrefix);
      logger.config("Firebird JCA-JDBC driver version "+driver.getMajorVersion()+"."+driver.getMinorVersion()+" registered with driver manager.");
      return true;
    } catch (SQLException e) {
      logger.severe("Unable to find Firebird JCA-JDBC driver among the registered drivers.");
      return false;
    }
    
  }
  private static Logger logger = Logger.getLogger(Firebird2.class.getName());

}
