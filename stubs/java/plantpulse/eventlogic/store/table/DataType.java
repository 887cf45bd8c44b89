package plantpulse.eventlogic.store.table;

/**
 * DataType
 *
 * Stand-in for the host platform's column types, each with the store's SQL type. TEXT and VARCHAR
 * are both plain character columns, as in Cassandra.
 */
public enum DataType {

  TEXT("VARCHAR"), VARCHAR("VARCHAR"), TIMESTAMP("TIMESTAMP WITH TIME ZONE");

  private final String sqlType;

  DataType(String sqlType) {
    this.sqlType = sqlType;
  }

  public String getSqlType() {
    return sqlType;
  }
}
