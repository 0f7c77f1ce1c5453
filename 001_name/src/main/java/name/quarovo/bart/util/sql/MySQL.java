/*
 * Connects to MySQL through DriverManager, building the URL from the database attribute of a
 * configuration element after making sure the driver class is loaded and registered. The driver
 * found is cached in a static field shared by all instances, so only the first construction
 * searches the registered drivers. Statement execution and close log their failures, and table
 * listing delegates to the factory's metadata query. A main method opens a named connection, which
 * also logs the product name.
 */
package name.quarovo.bart.util.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

public class MySQL implements DatabaseConnection{


   /**
    * Opens a connection named by the first argument or by a fixed default name. The returned
    * wrapper is not used, and a BartException ends the run without output from this method.
    */
   public static void main(String[] args) {
       
        try {
            if(args.length!=0) {
                DatabaseConnectionFactory.getDatabaseConnection(args[0]);
            } else {
                DatabaseConnectionFactory.getDatabaseConnection("FiscalPrinterServer");
            }
        } catch (BartException e) {
        }
    }

    MySQL(Element conDetails) throws BartException {
        // The driver check comes first, so a missing driver fails before any attribute is read.
        if(!loadDriver()){
            throw new BartException("Cannot load mySQL driver",logger,Level.SEVERE);
        }
        String dbDatabase=conDetails.getAttribute("database");
        String dbUsername=conDetails.getAttribute("user");
        String dbPassword=conDetails.getAttribute("pass");

        try {
            connection = DriverManager.getConnection("jdbc:mysql://"+dbDatabase, dbUsername, dbPassword);
        } catch (SQLException ex) {
            // The cause is logged here and then wrapped, with the original SQLException, in the
            // thrown BartException.
            Logger.getLogger(MySQL.class.getName()).log(Level.SEVERE, null, ex);
            throw new BartException("Cannot connect to mySQL database", ex, logger,Level.SEVERE);
        }

        // Logged only after a successful connect, with the password masked.
        logger.fine("dbDatabase: "+dbDatabase);
        logger.fine("dbUsername: "+dbUsername);
        logger.fine("dbPassword: ****");

    }

    private static Driver driver=null;
    public static final String urlPrefix = "jdbc:mysql";
    private Connection connection;

    /**
     * Returns true at once when the static driver is known. Otherwise it loads the class, which
     * registers the driver, and then scans all registered drivers for that exact class name,
     * keeping the last match. It returns false if the class is absent or nothing matches.
     */
    private boolean loadDriver() {
        if(driver!=null) return(true);
        try {
            Class.forName("com.mysql.jdbc.Driver");
            logger.info("mySQL JDBC driver found in classpath and loaded");
        } catch(ClassNotFoundException e) {
            logger.severe("mySQL JDBC driver not found in class path: "+e.getMessage());
            return(false);
        }
        Enumeration<Driver> ds= DriverManager.getDrivers();
        while(ds.hasMoreElements()) {
            Driver d=ds.nextElement();
            // The comparison is on the exact class name, so a subclass or any other MySQL driver
            // class is not picked up.
            if(d.getClass().getName().equals("com.mysql.jdbc.Driver")) {
                driver=d;
            }
        }
        if(driver==null) {
            logger.severe("Unable to find mySQL JDBC driver among the registered drivers.");
            return(false);
        } else {
            logger.info("MySQL JDBC driver version "+driver.getMajorVersion()+"."+driver.getMinorVersion()+" registered with driver manager.");
            return(true);
        }
    }

    public Connection getConnection() {
        return(connection);
    }
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }
    }
    public void sqlExec(String sql) throws SQLException {
        try {
            Statement stmt=connection.createStatement();
            // The finally closes the statement even when execution fails. The failure is then
            // logged with its SQL text and rethrown.
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            logger.fine(sql);
        } catch(SQLException e) {
            logger.warning(sql+" : "+e.getMessage());
            throw e;
        }
    }
    public List<String> listTables(boolean includeViews) {
        return DatabaseConnectionFactory.listTables(connection, includeViews);
    }

    private static Logger logger=Logger.getLogger(MySQL.class.getName());
}
