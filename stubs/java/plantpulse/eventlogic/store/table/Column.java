package plantpulse.eventlogic.store.table;

/**
 * Column
 *
 * Stand-in for the host platform's column of a view table.
 */
public class Column {

  private final String name;

  private final DataType type;

  public Column(String name, DataType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public DataType getType() {
    return type;
  }
}
