/*
 * Connects to SQL Server through DriverManager, building the URL from the database attribute of a
 * configuration element after making sure the Microsoft driver class is loaded and registered. The
 * driver found is cached in a static field shared by all instances, so later constructions skip
 * the search. Statement execution and close log their failures, and table listing delegates to the
 * factory's metadata query.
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

public class MSSQLServer implements DatabaseConnection{

    MSSQLServer(Element conDetails) throws BartException {
        // The driver check comes first, so a missing driver fails before any attribute is read.
        if(!loadDriver()){
            throw new BartException("Cannot load mySQL driver",logger,Level.SEVERE);
        }
        String dbDatabase=conDetails.getAttribute("database");
        String dbUsername=conDetails.getAttribute("user");
        String dbPassword=conDetails.getAttribute("pass");

        try {
            connection = DriverManager.getConnection("jdbc:sqlserver://"+dbDatabase, dbUsername, dbPassword);
        } catch (SQLException ex) {
            // The cause is logged here and then wrapped, with the original SQLException attached,
            // in the thrown BartException.
            Logger.getLogger(MSSQLServer.class.getName()).log(Level.SEVERE, null, ex);
            throw new BartException("Cannot connect to MS SQL database", ex, logger,Level.SEVERE);
        }
        
        // These details are logged only after a successful connect; the password is always masked.
        logger.fine("dbDatabase: "+dbDatabase);
        logger.fine("dbUsername: "+dbUsername);
        logger.fine("dbPassword: ****");

    }

    private static Driver driver=null;
    public static final String urlPrefix = "jdbc:sqlserver";
    private Connection connection;

    /**
     * Returns true at once when the static driver is known. Otherwise it loads the driver class
     * and scans every registered driver for one of that exact class name, keeping the last match.
     * It returns false when the class is absent or no registered driver matches.
     */
    private boolean loadDriver() {
        if(driver!=null) return(true);
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            logger.info("MS SQL JDBC driver found in classpath and loaded");
        } catch(ClassNotFoundException e) {
            logger.severe("MS SQL JDBC driver not found in class path: "+e.getMessage());
            return(false);
        }
        Enumeration<Driver> ds= DriverManager.getDrivers();
        while(ds.hasMoreElements()) {
            Driver d=ds.nextElement();
            if(d.getClass().getName().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                driver=d;
            }
        }
        if(driver==null) {
            logger.severe("Unable to find MS SQL JDBC driver among the registered drivers.");
            return(false);
        } else {
            logger.info("MS SQL JDBC driver version "+driver.getMajorVersion()+"."+driver.getMinorVersion()+" registered with driver manager.");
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
    /**
     * Uses the connection's own catalog and schema, so results depend on the database named in the
     * URL.
     */
    public List<String> listTables(boolean includeViews) {
        return DatabaseConnectionFactory.listTables(connection, includeViews);
    }

    private static Logger logger=Logger.getLogger(MSSQLServer.class.getName());
}
