/*
 * Builds an Oracle thin-driver URL from the host, port and SID attributes of a configuration
 * element and opens an auto-commit connection with the given user and password. Unlike the other
 * wrappers it loads the driver class on each construction and keeps no Driver reference. Table
 * listing delegates to the factory's metadata query, and sqlExec logs and rethrows failures.
 */
package name.quarovo.bart.util.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

public class Oracle implements DatabaseConnection{

    /**
     * Opens a connection for one fixed configuration name and leaves it open when main ends.
     */
    public static void main(String[] args) throws BartException {
        DatabaseConnectionFactory.getDatabaseConnection("GEYER");
    }

    Oracle(Element conDetails) throws BartException {

        String urlPrefix = "jdbc:oracle:thin:";
        // Each attribute is trimmed, so surrounding whitespace in the configuration does not end
        // up inside the URL.
        String host = conDetails.getAttribute("host").trim();
        String port = conDetails.getAttribute("port").trim();
        String SID = conDetails.getAttribute("SID").trim();
        String user = conDetails.getAttribute("user").trim();
        String pass = conDetails.getAttribute("pass").trim();
        try {
            String driverName="oracle.jdbc.driver.OracleDriver";
            Class.forName(driverName);
        } catch (ClassNotFoundException cnfe) {
            throw new BartException("Nie można znaleźć sterownika!", cnfe, logger, Level.SEVERE);
        }
        try {
            // With host db1, port 1521 and SID ORCL this yields "jdbc:oracle:thin:@db1:1521:ORCL".
            String connString=urlPrefix+"@"+host+":"+port+":"+SID;
            conn=DriverManager.getConnection(connString, user, pass);
            // With auto-commit on, each sqlExec call is committed by itself.
            conn.setAutoCommit(true);
        } catch (SQLException se) {
            throw new BartException("Nie można się połączyć.", se, logger, Level.SEVERE);
        }
    }

    public void close() {
        try {
            conn.close();
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }
    }

    public Connection getConnection() {
        return conn;
    }


    public List<String> listTables(boolean includeViews) {
        return DatabaseConnectionFactory.listTables(conn, includeViews);
    }

    public void sqlExec(String sql) throws SQLException {
        try {
            Statement stmt=conn.createStatement();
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

    private Connection conn=null;
    private static Logger logger=Logger.getLogger(Oracle.class.getName());
}
