package plantpulse.eventlogic.analytics;

import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import plantpulse.json.JSONArray;
import plantpulse.json.JSONObject;

/**
 * SQLAnalytics
 *
 * Stand-in for the host platform's Spark SQL analytics: runs Spark SQL on the session that
 * AnalyticsFactory hands it and returns its rows as JSON.
 */
public class SQLAnalytics {

  private final SparkSession session;

  SQLAnalytics(SparkSession session) {
    this.session = session;
  }

  /**
   * @return the first row, or null when there is none
   */
  public JSONObject queryOne(String sql) {
    List<Row> rows = session.sql(sql).takeAsList(1);
    return rows.isEmpty() ? null : toJSON(rows.get(0));
  }

  public JSONArray queryArray(String sql) {
    JSONArray array = new JSONArray();
    for (Row row : session.sql(sql).collectAsList()) {
      array.add(toJSON(row));
    }
    return array;
  }

  private static JSONObject toJSON(Row row) {
    JSONObject object = new JSONObject();
    String[] names = row.schema().fieldNames();
    for (int i = 0; i < names.length; i++) {
      object.put(names[i], row.isNullAt(i) ? JSONObject.NULL : row.get(i));
    }
    return object;
  }
}
