/*
 * Creates the view table in schema pp when it is missing, adding a hidden expires_at column and a
 * key of the partition columns followed by the clustering columns. On each store it deletes
 * expired rows and then upserts one row by MERGE. JSON null becomes SQL null, and a number in a
 * TIMESTAMP column becomes an instant from epoch milliseconds.
 */
package plantpulse.eventlogic.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import plantpulse.eventlogic.store.table.Column;
import plantpulse.eventlogic.store.table.DataType;
import plantpulse.eventlogic.store.table.Table;
import plantpulse.json.JSONObject;

/**
 * Repository
 *
 * Stand-in for the host platform's repository of view tables: creates a view table in the store's
 * schema pp when missing and writes a row as Cassandra does, as an upsert on the table's key. A row
 * stored with a time-to-live is removed once expired, when its table is next written.
 */
public class Repository {

  private static final String EXPIRES_AT = "expires_at";

  public void storeToTable(Table table, JSONObject data) {
    store(table, data, null);
  }

  public void storeToTable(Table table, JSONObject data, long timeToLiveMillis) {
    store(table, data, System.currentTimeMillis() + timeToLiveMillis);
  }

  private void store(Table table, JSONObject data, Long expiresAt) {
    String name = "pp." + table.getName();
    List<String> columns = new ArrayList<>();
    List<String> definitions = new ArrayList<>();
    for (Column column : table.getColumns()) {
      columns.add(column.getName());
      definitions.add(column.getName() + " " + column.getType().getSqlType());
    }
    List<String> key = new ArrayList<>(List.of(table.getPartitionKey()));
    for (String clustering : table.getClusteringKey()) {
      key.add(clustering.equals(table.getClusteringOrderByDesc()) ? clustering + " DESC" : clustering);
    }
    try (Connection connection = Store.connect(); Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(", ", definitions) + ", "
          + EXPIRES_AT + " BIGINT INVISIBLE, PRIMARY KEY (" + String.join(", ", key) + "))");
      try (PreparedStatement delete = connection.prepareStatement(
          "DELETE FROM " + name + " WHERE " + EXPIRES_AT + " <= ?")) {
        delete.setLong(1, System.currentTimeMillis());
        delete.executeUpdate();
      }
      try (PreparedStatement merge = connection.prepareStatement("MERGE INTO " + name + " ("
          + String.join(", ", columns) + ", " + EXPIRES_AT + ") VALUES (" + "?, ".repeat(columns.size()) + "?)")) {
        for (int i = 0; i < columns.size(); i++) {
          Object value = data.opt(columns.get(i));
          if (value == JSONObject.NULL) {
            value = null;
          } else if (value instanceof Number && table.getColumns().get(i).getType() == DataType.TIMESTAMP) {
            value = Instant.ofEpochMilli(((Number) value).longValue());
          }
          merge.setObject(i + 1, value);
        }
        merge.setObject(columns.size() + 1, expiresAt);
        merge.executeUpdate();
      }
    } catch (SQLException e) {
      throw new IllegalStateException("storing into " + name + " failed", e);
    }
  }
}
