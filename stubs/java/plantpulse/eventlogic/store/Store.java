package plantpulse.eventlogic.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Store
 *
 * Stand-in for the host platform's Cassandra store: an embedded H2 database at the path of the
 * system property eventlogic.store (default ./data/store). Its schema pp is created from
 * store-schema.sql when missing.
 */
public class Store {

  public static final String LOCATION_PROPERTY = "eventlogic.store";

  public static String url() {
    return "jdbc:h2:" + System.getProperty(LOCATION_PROPERTY, "./data/store")
        + ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE";
  }

  public static Connection connect() throws SQLException {
    Connection connection = DriverManager.getConnection(url());
    try (Statement statement = connection.createStatement();
        ResultSet schema = statement.executeQuery(
            "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'pp'")) {
      if (!schema.next()) {
        statement.execute("RUNSCRIPT FROM 'classpath:/store-schema.sql'");
      }
    } catch (SQLException e) {
      connection.close();
      throw e;
    }
    return connection;
  }
}
