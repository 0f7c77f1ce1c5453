/*
 * Looks up a named element under the DatabaseConnections section of the configuration, picks a
 * wrapper class from its dbtype attribute, and returns the wrapper after logging the product name
 * reported by the driver metadata. It also holds the metadata-based table listing that the MySQL,
 * PostgreSQL, Oracle and MSSQLServer wrappers delegate to. Firebird2 queries its system table
 * instead.
 */
package name.quarovo.bart.util.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.quarovo.bart.util.conf.Configuration;
import name.quarovo.bart.util.lang.BartException;

import org.w3c.dom.Element;

public class DatabaseConnectionFactory {
    public static DatabaseConnection getDatabaseConnection(String connName) throws BartException {
        Configuration conf=Configuration.getInstance();
        // Only the first element whose tag equals connName is used, and later duplicates are
        // ignored. item(0) yields null when none match, which the next check turns into an
        // exception.
        Element conDetails = (Element) conf.getElement("DatabaseConnections").getElementsByTagName(connName).item(0);

        if(conDetails==null) {
            throw new BartException(connName+" not defined in configuration file", logger, Level.SEVERE);
        }
        // getAttribute returns an empty string, not null, for a missing attribute, so emptiness is
        // the test for an undefined type.
        if(conDetails.getAttribute("dbtype").equals("")) {
            throw new BartException(connName+" has not defined database type", logger, Level.SEVERE);
        }
        String dbtype = conDetails.getAttribute("dbtype");
        
        DatabaseConnection databaseConnection=null;
        // Matching ignores case, so "mysql" or "ORACLE" still selects a class. A value matching
        // none of the five leaves the variable null and ends in the Unknown dbtype exception.
        if (dbtype.equalsIgnoreCase("Firebird2")) {
            databaseConnection=new Firebird2(conDetails);
        }
        if (dbtype.equalsIgnoreCase("Oracle")) {
            databaseConnection=new Oracle(conDetails);
        }
        if (dbtype.equalsIgnoreCase("mySQL")) {
            databaseConnection=new MySQL(conDetails);
        }
        if (dbtype.equalsIgnoreCase("PostgreSQL")) {
            databaseConnection=new PostgreSQL(conDetails);
        }
        if (dbtype.equalsIgnoreCase("MSSQLServer")) {
            databaseConnection=new MSSQLServer(conDetails);
        }
        if (databaseConnection!=null) {
            //Get and log database metadata
            try {
                DatabaseMetaData metaData=databaseConnection.getConnection().getMetaData();
                logger.info("Connected to: "+metaData.getDatabaseProductName());
            } catch (SQLException ex) {
                // A metadata failure is only logged, and the already open connection is still
                // returned.
                logger.log(Level.SEVERE, null, ex);
            }
            return databaseConnection;
        } else {
            throw new BartException("Unknown dbtype", logger, Level.SEVERE);
        }


    }

    /**
     * Lists the tables, and the views when asked, in the catalog and schema of the connection.
     */
    static List<String> listTables(Connection connection, boolean includeViews) {
        final String[] types;
        if(includeViews) {
            types=new String[] {"TABLE", "VIEW"};
        } else {
            types=new String[] {"TABLE"};
        }
        ArrayList<String> retVal= new ArrayList<String>();
        try {
            // The pattern "%" matches every table name, while the connection's own catalog and
            // schema narrow the search.
            ResultSet rs=connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", types);
            while(rs.next()) {
                retVal.add(rs.getString("TABLE_NAME"));
            }
            rs.close();
        } catch(SQLException e) {
            // On a metadata error the names gathered so far are returned instead of an exception,
            // possibly an empty list.
            logger.warning(e.getMessage());
        }
        return(retVal);
    }

    private static Logger logger=Logger.getLogger(DatabaseConnectionFactory.class.getName());

}
