/*
 * Collects a table name, its columns in the order added, and key arrays that stay empty until set,
 * then hands them to a Table.
 */
package plantpulse.eventlogic.store.table;

import java.util.ArrayList;
import java.util.List;

/**
 * TableBuilder
 *
 * Stand-in for the host platform's builder of a view table definition.
 */
public class TableBuilder {

  private final String name;

  private final List<Column> columns = new ArrayList<>();

  private String[] partitionKey = new String[0];

  private String[] clusteringKey = new String[0];

  private String clusteringOrderByDesc;

  private TableBuilder(String name) {
    this.name = name;
  }

  public static TableBuilder withName(String name) {
    return new TableBuilder(name);
  }

  public TableBuilder addColumn(Column column) {
    columns.add(column);
    return this;
  }

  public TableBuilder setPatitionKey(String[] partitionKey) {
    this.partitionKey = partitionKey;
    return this;
  }

  public TableBuilder setClusteringKey(String[] clusteringKey) {
    this.clusteringKey = clusteringKey;
    return this;
  }

  public TableBuilder setClusteringOrderByDesc(String column) {
    this.clusteringOrderByDesc = column;
    return this;
  }

  public Table build() {
    return new Table(name, columns, partitionKey, clusteringKey, clusteringOrderByDesc);
  }
}
