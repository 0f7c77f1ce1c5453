/*
 * Connects to PostgreSQL through DriverManager, building the URL from the database attribute of a
 * configuration element after making sure the driver class is loaded and registered. The driver
 * found is cached in a static field shared by all instances. sqlExec runs statements through
 * executeUpdate, and table listing delegates to the factory's metadata query. A main method opens
 * a named connection.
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

public class PostgreSQL implements DatabaseConnection{

    private Connection connection;

    /**
     * With a name argument the connection is left open. With the default name it is closed right
     * after opening, and any BartException has its stack trace printed.
     */
    public static void main(String[] args) {
        try {
            DatabaseConnection postgreSQL;
            if(args.length!=0) {
                postgreSQL=DatabaseConnectionFactory.getDatabaseConnection(args[0]);
            } else {
                postgreSQL=DatabaseConnectionFactory.getDatabaseConnection("FiscalPrinterServer");
                postgreSQL.close();
            }
        } catch (BartException e) {
            e.printStackTrace();
        }
    }

    /**
     * This constructor is public, so it can be called without the factory given a suitable
     * element.
     */
    public PostgreSQL(Element conDetails) throws BartException {
        // The driver check comes first, so a missing driver fails before any attribute is read.
        if(!loadDriver()){
            throw new BartException("Cannot load Postgresql driver",logger,Level.SEVERE);
        }
        String dbDatabase=conDetails.getAttribute("database");
        String dbUsername=conDetails.getAttribute("user");
        String dbPassword=conDetails.getAttribute("pass");

        try {
            connection = DriverManager.getConnection("jdbc:postgresql://"+dbDatabase, dbUsername, dbPassword);
        } catch (SQLException ex) {
            Logger.getLogger(MySQL.class.getName()).log(Level.SEVERE, null, ex);
            throw new BartException("Cannot connect to mySQL database", ex, logger,Level.SEVERE);
        }
        
        // Logged only after a successful connect, with the password masked.
        logger.fine("dbDatabase: "+dbDatabase);
        logger.fine("dbUsername: "+dbUsername);
        logger.fine("dbPassword: ****");
        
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
            try {
                // executeUpdate rejects statements that return a result set, so a plain SELECT
                // passed here ends in an SQLException, while DDL and data-changing statements run.
                stmt.executeUpdate(sql);
            } finally {
                // The statement is closed even on failure, and the failure is then logged with its
                // SQL text and rethrown.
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

    private static Driver driver=null;
    public static final String urlPrefix = "jdbc:postgresql";
    
    /**
     * Returns true at once when the static driver is known. Otherwise it loads the class and scans
     * every registered driver for one of exactly that class name, keeping the last match. It
     * returns false, which the constructor turns into a BartException, when the class is absent or
     * nothing matches.
     */
    private boolean loadDriver() {
        if(driver!=null) return(true);
        try {
            Class.forName("org.postgresql.Driver");
            logger.info("Postgresql JDBC driver found in classpath and loaded");
        } catch (ClassNotFoundException cnfe) {
            logger.severe("Postgresql JDBC driver not found in class path: "+cnfe.getMessage());
            return false;
        }

        Enumeration<Driver> ds= DriverManager.getDrivers();
        while(ds.hasMoreElements()) {
            Driver d=ds.nextElement();
            if(d.getClass().getName().equals("org.postgresql.Driver")) {
                driver=d;
            }
        }
        if(driver==null) {
            logger.severe("Unable to find Postgresql JDBC driver among the registered drivers.");
            return false;
        } else {
            logger.info("Postgresql JDBC driver version "+driver.getMajorVersion()+"."+driver.getMinorVersion()+" registered with driver manager.");
            return true;
        }
    }

    private static Logger logger=Logger.getLogger(PostgreSQL.class.getName());
}
