package plantpulse.eventlogic.analytics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import plantpulse.eventlogic.store.Store;
import plantpulse.json.JSONObject;

/**
 * CQLAnalytics
 *
 * Stand-in for the host platform's CQL queries: runs them against the store directly over JDBC.
 */
public class CQLAnalytics {

  /**
   * @return the first row, or null when there is none
   */
  public JSONObject queryOne(String cql) throws SQLException {
    try (Connection connection = Store.connect(); Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery(cql)) {
      if (!result.next()) {
        return null;
      }
      JSONObject object = new JSONObject();
      ResultSetMetaData meta = result.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        Object value = result.getObject(i);
        object.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : value);
      }
      return object;
    }
  }
}
