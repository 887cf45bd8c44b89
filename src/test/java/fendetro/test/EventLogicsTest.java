/*
 * Each test inserts rows into the store's pp tables over JDBC, runs one event logic's main, and
 * reads back the payload stored under today's yyyy_mm_dd key in that logic's view table. The
 * BeforeEach points the store at a new temporary directory, so each test gets a store of its own.
 * The helpers insert, stored and prepare open a new connection on every call and bind their values
 * by position. payload removes the quotes around the stored text and then parses it as JSON.
 */
package fendetro.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plantpulse.eventlogic.cqrs.event.EventLogicContext;
import plantpulse.eventlogic.exception.DataAnalysisException;
import plantpulse.eventlogic.store.Store;

/**
 * EventLogicsTest
 *
 * Starts each event logic by its own main on rows of a throwaway store and reads back the row that
 * it stored.
 */
class EventLogicsTest {

  /**
   * Binds tag_id, timestamp and value in that order, and most tests share it.
   */
  private static final String POINT = "INSERT INTO pp.tm_tag_point (tag_id, timestamp, value) VALUES (?, ?, ?)";

  /**
   * JUnit gives each test method a new directory and deletes it after the test.
   */
  @TempDir
  Path directory;

  @BeforeEach
  void useThrowawayStore() {
    // Store.url reads this property on each call, so it must be set before the first connection.
    System.setProperty(Store.LOCATION_PROPERTY, directory.resolve("store").toString());
  }

  @Test
  void logic1CountsThePointsOfEachTag() throws Exception {
    insertPointsOfTags1To5();
    TestEventLogic1.main(new String[0]);
    // getInt throws on a missing key, so tag 4, which has no points, must still be stored, with
    // c4_cnt as 0.
    assertCountsOfTags1To5(payload("test_event_logic_1_table"));
  }

  @Test
  void logic2CountsThePointsOfTag0WithItsInsertDate() throws Exception {
    // Tag 0 gets three points with the values 0, 1 and 2. The single point of tag 1 below must not
    // be counted, so ch1, ch2 and ch3 must each be 3.
    for (int i = 0; i < 3; i++) {
      insert(POINT, "VTAG_NM000_00000", Timestamp.valueOf("2026-12-01 12:00:00"), i);
    }
    insert(POINT, "VTAG_NM000_00001", Timestamp.valueOf("2026-12-01 12:00:00"), 1.0);
    TestEventLogic2.main(new String[0]);
    JSONObject payload = payload("test_event_logic_2_table");
    assertEquals(3, payload.getInt("ch1"));
    assertEquals(3, payload.getInt("ch2"));
    assertEquals(3, payload.getInt("ch3"));
    // Only the presence of insert_date in today's row is checked, not its value.
    assertNotNull(stored("SELECT insert_date FROM pp.test_event_logic_2_table WHERE yyyy_mm_dd = ?", today()));
  }

  @Test
  void logic3KeepsTheCountsOfItsLastRound() throws Exception {
    insertPointsOfTags1To5();
    TestEventLogic3.main(new String[0]);
    // Logic 3 is expected to store into the same view table as logic 1.
    assertCountsOfTags1To5(payload("test_event_logic_1_table"));
  }

  @Test
  void logic4CountsTheCachedPointsOfTag0() throws Exception {
    insert(POINT, "VTAG_NM000_00000", Timestamp.valueOf("2026-12-01 12:00:00"), 1.0);
    insert(POINT, "VTAG_NM000_00000", Timestamp.valueOf("2026-12-01 12:01:00"), 2.0);
    insert(POINT, "VTAG_NM000_00002", Timestamp.valueOf("2026-12-01 12:00:00"), 3.0);
    TestEventLogic4.main(new String[0]);
    // The payload holds result as a JSON string, so it is parsed a second time.
    JSONObject result = new JSONObject(payload("test_event_logic_1_table").getString("result"));
    // Tag 0 has two points and tag 2 has one, so a CNT of 2 shows that only tag 0 was counted.
    assertEquals(2, result.getInt("CNT"));
  }

  @Test
  void logic5CountsAlarmsPerAssetAndDayLatestDayFirst() throws Exception {
    String alarm = "INSERT INTO pp.tm_tag_alarm (asset_id, timestamp) VALUES (?, ?)";
    // ASSET_1 has 2 alarms on 12-01 and 1 on 12-02. ASSET_2 has 1 on 12-01 and 3 on 12-02.
    insert(alarm, "ASSET_1", Timestamp.valueOf("2026-12-01 09:00:00"));
    insert(alarm, "ASSET_1", Timestamp.valueOf("2026-12-01 15:00:00"));
    insert(alarm, "ASSET_1", Timestamp.valueOf("2026-12-02 09:00:00"));
    insert(alarm, "ASSET_2", Timestamp.valueOf("2026-12-01 10:00:00"));
    insert(alarm, "ASSET_2", Timestamp.valueOf("2026-12-02 10:00:00"));
    insert(alarm, "ASSET_2", Timestamp.valueOf("2026-12-02 11:00:00"));
    insert(alarm, "ASSET_2", Timestamp.valueOf("2026-12-02 12:00:00"));
    TestEventLogic5.main(new String[0]);
    JSONArray groups = new JSONArray(payload("test_event_logic_1_table").getString("result"));
    Map<String, Integer> counts = new HashMap<>();
    for (int i = 0; i < groups.length(); i++) {
      JSONObject group = groups.getJSONObject(i);
      // Four groups are expected, and the first two must be for 2026-12-02. The order of the
      // assets within a day is not checked.
      assertEquals(i < 2 ? "2026-12-02" : "2026-12-01", group.getString("date"));
      counts.put(group.getString("asset_id") + " " + group.getString("date"), group.getInt("count"));
    }
    // Map equality checks each asset-and-day key with its count, whatever order the groups came
    // in.
    assertEquals(Map.of("ASSET_1 2026-12-01", 2, "ASSET_1 2026-12-02", 1, "ASSET_2 2026-12-01", 1,
        "ASSET_2 2026-12-02", 3), counts);
  }

  @Test
  void logic6AveragesAndCountsTheDoubleTagsThatHavePoints() throws Exception {
    String tag = "INSERT INTO pp.mm_tag (tag_id, java_type) VALUES (?, ?)";
    insert(tag, "TAG_A", "Double");
    insert(tag, "TAG_B", "Double");
    // TAG_EMPTY is a Double tag with no points, and TAG_INT has a point but is not a Double tag.
    // Neither may appear in the result.
    insert(tag, "TAG_EMPTY", "Double");
    insert(tag, "TAG_INT", "Integer");
    insert(POINT, "TAG_A", Timestamp.valueOf("2026-12-01 12:00:00"), 1.0);
    insert(POINT, "TAG_A", Timestamp.valueOf("2026-12-01 12:01:00"), 4.0);
    insert(POINT, "TAG_B", Timestamp.valueOf("2026-12-01 12:00:00"), 2.5);
    insert(POINT, "TAG_INT", Timestamp.valueOf("2026-12-01 12:00:00"), 7.0);
    TestEventLogic6.main(new String[0]);
    JSONArray results = new JSONArray(payload("test_event_logic_1_table").getString("result"));
    Map<String, JSONObject> byTag = new HashMap<>();
    for (int i = 0; i < results.length(); i++) {
      byTag.put(results.getJSONObject(i).getString("tag_id"), results.getJSONObject(i));
    }
    // The results are the message, so a failure shows what was actually stored.
    assertEquals(2, byTag.size(), results.toString());
    // The average is (1.0 + 4.0) / 2 = 2.5. That value is exact in binary, so comparing the
    // doubles exactly is sound.
    assertEquals(2.5, byTag.get("TAG_A").getDouble("avg"));
    assertEquals(2, byTag.get("TAG_A").getInt("cnt"));
    assertEquals(2.5, byTag.get("TAG_B").getDouble("avg"));
    assertEquals(1, byTag.get("TAG_B").getInt("cnt"));
  }

  @Test
  void aFailedReadEndsInDataAnalysisExceptionAndStoresNothing() throws Exception {
    try (Connection connection = Store.connect(); Statement statement = connection.createStatement()) {
      // Dropping the point table makes every read of it fail.
      statement.execute("DROP TABLE pp.tm_tag_point");
    }
    // Calling startAnalysis directly checks the exception type, which a run through main would not
    // show.
    assertThrows(DataAnalysisException.class,
        () -> new TestEventLogic1().getDataAnalysis().startAnalysis(new EventLogicContext("TEST_EVENT_LOGIC_1")));
    // main must still return normally after the failed analysis.
    TestEventLogic1.main(new String[0]);
    // The view table must not exist at all. Its name is matched in lower case because the store's
    // URL sets DATABASE_TO_LOWER.
    assertNull(stored("SELECT table_name FROM information_schema.tables WHERE table_name = ?",
        "test_event_logic_1_table"));
  }

  /** Tags 1 to 5 get 1, 2, 3, 0 and 4 points, and tag 0 one point that no count takes. */
  private void insertPointsOfTags1To5() throws SQLException {
    // Index tag maps to VTAG_NM000_0000(tag + 1), so counts[3] = 0 leaves tag 4 with no rows.
    int[] counts = { 1, 2, 3, 0, 4 };
    for (int tag = 0; tag < counts.length; tag++) {
      for (int i = 0; i < counts[tag]; i++) {
        insert(POINT, "VTAG_NM000_0000" + (tag + 1), Timestamp.valueOf("2026-12-01 12:00:00"), i);
      }
    }
    insert(POINT, "VTAG_NM000_00000", Timestamp.valueOf("2026-12-01 12:00:00"), 1.0);
  }

  private static void assertCountsOfTags1To5(JSONObject payload) {
    assertEquals(1, payload.getInt("c1_cnt"));
    assertEquals(2, payload.getInt("c2_cnt"));
    assertEquals(3, payload.getInt("c3_cnt"));
    assertEquals(0, payload.getInt("c4_cnt"));
    assertEquals(4, payload.getInt("c5_cnt"));
  }

  /**
   * Each insert uses its own connection and is committed under JDBC's default auto-commit.
   */
  private static void insert(String sql, Object... values) throws SQLException {
    try (Connection connection = Store.connect();
        PreparedStatement statement = prepare(connection, sql, values)) {
      statement.executeUpdate();
    }
  }

  /** @return the first column of the query's first row, or null when there is none */
  private static String stored(String sql, Object... values) throws SQLException {
    try (Connection connection = Store.connect();
        PreparedStatement statement = prepare(connection, sql, values);
        ResultSet result = statement.executeQuery()) {
      // Only the first column of the first row is read, as text.
      return result.next() ? result.getString(1) : null;
    }
  }

  private static PreparedStatement prepare(Connection connection, String sql, Object... values)
      throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      // JDBC parameters are numbered from 1.
      statement.setObject(i + 1, values[i]);
    }
    return statement;
  }

  /** @return today's stored payload of the view table, without the single quotes it is wrapped in */
  private static JSONObject payload(String table) throws SQLException {
    // The table name is concatenated into the SQL, while the date is bound as a parameter.
    String text = stored("SELECT payload FROM pp." + table + " WHERE yyyy_mm_dd = ?", today());
    assertNotNull(text, "no row stored in " + table);
    // The length check rejects a lone quote. For example, the text '{"a":1}' parses as {"a":1}.
    assertTrue(text.length() > 1 && text.startsWith("'") && text.endsWith("'"), text);
    return new JSONObject(text.substring(1, text.length() - 1));
  }

  private static String today() {
    // This gives ISO yyyy-MM-dd text, which is the form the view tables use as their day key.
    return LocalDate.now().toString();
  }
}
