/*
 * Defines an event logic for TEST_COMMAND_GROUP events that counts alarms in pp.tm_tag_alarm per
 * asset per day and keeps the newest groups. startAnalysis runs one SQL query and puts the
 * returned rows as array text under result. It then returns a row with the day and that payload.
 * storeViewTable writes such a row into the table from getViewTable, and main runs the logic once
 * through TesterBuilder.
 */
package fendetro.test;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import plantpulse.eventlogic.analytics.AnalyticsFactory;
import plantpulse.eventlogic.cqrs.event.DataAnalysis;
import plantpulse.eventlogic.cqrs.event.Event;
import plantpulse.eventlogic.cqrs.event.EventLogic;
import plantpulse.eventlogic.cqrs.event.EventLogicContext;
import plantpulse.eventlogic.cqrs.event.UserEventLogic;
import plantpulse.eventlogic.exception.DataAnalysisException;
import plantpulse.eventlogic.store.table.Column;
import plantpulse.eventlogic.store.table.DataType;
import plantpulse.eventlogic.store.table.Table;
import plantpulse.eventlogic.store.table.TableBuilder;
import plantpulse.eventlogic.test.TesterBuilder;
import plantpulse.eventlogic.utils.DateUtils;
import plantpulse.json.JSONArray;
import plantpulse.json.JSONObject;

/**
 * TestEventLogic5
 * 에셋별 알람 집계 테스트 
 */
@EventLogic(
        name = "TEST_EVENT_LOGIC_5",
        condition = "(event_type = 'TEST_COMMAND_GROUP')",
        description = "테스트 이벤트 로직 5",
        enabled = true)
public class TestEventLogic5 implements UserEventLogic { // 인터페이스 구현 필수

  private static Log log = LogFactory.getLog(TestEventLogic5.class);

  /**
   * 이벤트 로직 실행 main 함수 (테스트용도)
   * 
   * @param args
   */
  public static void main(String[] args) {
    // TEST_COMMAND_GROUP matches the @EventLogic condition, so this logic is chosen for the test
    // event.
    TesterBuilder.start()
        .setProjectRoot("c:/plantpulse-workspace/workspace/plantpulse-eventlogic-web/WebContent/") // 프로젝트
                                                                                                   // 경로
                                                                                                   // 입력
                                                                                                   // 절대
                                                                                                   // 주의
        .setEventLogicClass(TestEventLogic5.class) // 이벤트 로직 종류
        .setTestEvent(new Event("TEST_COMMAND_GROUP")) // 테스트할 이벤트 정보
        .build().test(); // 테스트 실행
  }

  /**
   * Same table name as TestEventLogic1, with yyyy_mm_dd as the only key column.
   */
  public Table getViewTable() {
    return TableBuilder.withName("test_event_logic_1_table")
        .addColumn(new Column("yyyy_mm_dd", DataType.VARCHAR)) // 파티션 키이며 cardinality
                                                               // 가능한 한 높게
                                                               // 잡는 것 권장
        .addColumn(new Column("payload", DataType.VARCHAR)) // Json Object 형태에 저장하고, 쿼리에서
                                                            // 추출하도록 사용 권장
        .setPatitionKey(new String[] { "yyyy_mm_dd" }).build();
  }

  public DataAnalysis<JSONObject> getDataAnalysis() {
    return new DataAnalysis<JSONObject>() {

      @Override
      public JSONObject startAnalysis(EventLogicContext context) throws DataAnalysisException {
        // Any exception below, such as a failed query, is logged and rethrown as
        // DataAnalysisException.
        try {

          context.getProgress().updateStatus("에셋별 알람 집계 시작 ...");

          JSONObject payload = new JSONObject();

          // The query is built piece by piece; the tabs and leading spaces only lay it out and do
          // not change what it does.
          StringBuffer sql = new StringBuffer();

          sql.append(" SELECT * FROM  ");
          sql.append(" \t\t( SELECT ");
          sql.append(" \t\t     asset_id, ");
          // yyyy-MM-dd is fixed width with the year first and zero-padded parts, so sorting this
          // text matches sorting by day. For example, month 09 sorts before 10.
          sql.append(" \t\t     date_format(timestamp, 'yyyy-MM-dd') as date, ");
          sql.append(" \t\t     count(*) as count ");
          sql.append(" \t\t   FROM pp.tm_tag_alarm ");
          // Grouping uses the same expression as the select, so each asset gets one row per
          // calendar day. For example, 3 alarms on one day and 1 on the next give two rows with
          // counts 3 and 1.
          sql.append(" \t\t   GROUP BY asset_id, date_format(timestamp, 'yyyy-MM-dd') ");
          // The groups are sorted by date before LIMIT, so the at most 100 asset/day groups kept
          // are those of the latest days.
          sql.append(" \t\t   ORDER BY date DESC LIMIT 100  ) ");
          // The sort is repeated outside because SQL does not carry a subquery's row order through
          // to the enclosing query.
          sql.append("  ORDER BY date DESC ");

          JSONArray array = AnalyticsFactory.useSQL().queryArray(sql.toString());
          // A null result is treated as no rows, so result then holds the text [].
          if (array == null) {
            array = new JSONArray();
          }
          payload.put("result", array.toString());

          context.getProgress().updateStatus("에셋별 알람 집계 완료");

          JSONObject data = new JSONObject();
          data.put("yyyy_mm_dd", DateUtils.today());
          // Single quotes wrap the JSON text, so the payload is stored as quoted text.
          data.put("payload", "'" + payload.toString() + "'");

          return data;
        } catch (Exception e) {
          log.error("테스트 이벤트 로직 5 에러 : " + e.getMessage(), e);
          throw new DataAnalysisException(e);
        }
      }

      @Override
      public void storeViewTable(EventLogicContext context, JSONObject data) {
        // Stores the row through the outer instance's schema, so its keys must be yyyy_mm_dd and
        // payload.
        context.getRepository().storeToTable(TestEventLogic5.this.getViewTable(), data);
      }

      // Empty: no reprocessing or options for this logic.
      public void reprocessEventStore(EventLogicContext context) {

      }

      public void options(EventLogicContext context) {

      }

    };
  }

}
