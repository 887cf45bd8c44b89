package plantpulse.eventlogic.analytics;

import java.sql.SQLException;

import org.apache.spark.sql.SparkSession;

import plantpulse.eventlogic.store.Store;

/**
 * AnalyticsFactory
 *
 * Stand-in for the host platform's analytics: Spark SQL on one local SparkSession (logging at WARN,
 * as log4j2.properties sets) whose catalog pp is Spark's JDBC table catalog on the store's schema
 * pp, and CQL run against the store directly.
 */
public class AnalyticsFactory {

  private static SparkSession session;

  public static SQLAnalytics useSQL() {
    return new SQLAnalytics(session());
  }

  public static synchronized SparkSession session() {
    if (session == null) {
      try {
        Store.connect().close(); // the schema pp must exist before the catalog opens it
      } catch (SQLException e) {
        throw new IllegalStateException("the store cannot be opened", e);
      }
      session = SparkSession.builder().appName("eventlogic").master("local[*]")
          .config("spark.ui.enabled", "false")
          .config("spark.sql.catalog.pp", "org.apache.spark.sql.execution.datasources.v2.jdbc.JDBCTableCatalog")
          .config("spark.sql.catalog.pp.url", Store.url() + ";SCHEMA=pp")
          .config("spark.sql.catalog.pp.driver", "org.h2.Driver")
          // pushed down to H2, AVG of a DOUBLE comes back rounded to a whole number
          .config("spark.sql.catalog.pp.pushDownAggregate", "false")
          .getOrCreate();
    }
    return session;
  }

  public static CQLAnalytics useCQL() {
    return new CQLAnalytics();
  }

  /**
   * Stops the SparkSession, so that the program can end; the next useSQL starts a new one.
   */
  public static synchronized void stop() {
    if (session != null) {
      session.stop();
      session = null;
    }
  }
}
