package plantpulse.eventlogic.store.table;

import java.util.List;

/**
 * Table
 *
 * Stand-in for the host platform's view table definition: its name, columns and key, the partition
 * key first, then the clustering key.
 */
public class Table {

  private final String name;

  private final List<Column> columns;

  private final String[] partitionKey;

  private final String[] clusteringKey;

  private final String clusteringOrderByDesc;

  Table(String name, List<Column> columns, String[] partitionKey, String[] clusteringKey,
      String clusteringOrderByDesc) {
    this.name = name;
    this.columns = columns;
    this.partitionKey = partitionKey;
    this.clusteringKey = clusteringKey;
    this.clusteringOrderByDesc = clusteringOrderByDesc;
  }

  public String getName() {
    return name;
  }

  public List<Column> getColumns() {
    return columns;
  }

  public String[] getPartitionKey() {
    return partitionKey;
  }

  public String[] getClusteringKey() {
    return clusteringKey;
  }

  public String getClusteringOrderByDesc() {
    return clusteringOrderByDesc;
  }
}
