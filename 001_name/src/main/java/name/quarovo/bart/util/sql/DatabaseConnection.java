/*
 * Common contract for the per-database wrappers built by the factory, each exposing its JDBC
 * connection.
 */
package name.quarovo.bart.util.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DatabaseConnection {
    public Connection getConnection();
    public void close();
    public void sqlExec(String sql) throws SQLException;
    public List<String> listTables(boolean includeViews);

}
