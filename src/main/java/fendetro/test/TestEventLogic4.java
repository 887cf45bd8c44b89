/*
 * Defines an event logic for TEST_COMMAND_CACHE events that caches one tag's rows from
 * pp.tm_tag_point as a SQL cache table. It then waits, counts the cached rows and clears the
 * cache. startAnalysis runs these steps in that fixed order and returns a row with the day and the
 * count result. storeViewTable writes that row into the table from getViewTable, and main runs the
 * logic once through TesterBuilder.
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
import plantpulse.json.JSONObject;

/**
 * TestEventLogic4
 * CACHE 테스트 
 */
@EventLogic(
        name = "TEST_EVENT_LOGIC_4",
        condition = "(event_type = 'TEST_COMMAND_CACHE')",
        description = "테스트 이벤트 로직 4",
        enabled = true)
public class TestEventLogic4 implements UserEventLogic { // 인터페이스 구현 필수

  private static Log log = LogFactory.getLog(TestEventLogic4.class);

  /**
   * 이벤트 로직 실행 main 함수 (테스트용도)
   * 
   * @param args
   */
  public static void main(String[] args) {
    // TEST_COMMAND_CACHE matches the @EventLogic condition, so this logic is chosen for the test
    // event.
    TesterBuilder.start()
        .setProjectRoot("c:/plantpulse-workspace/workspace/plantpulse-eventlogic-web/WebContent/") // 프로젝트
                                                                                                   // 경로
                                                                                                   // 입력
                                                                                                   // 절대
                                                                                                   // 주의
        .setEventLogicClass(TestEventLogic4.class) // 이벤트 로직 종류
        .setTestEvent(new Event("TEST_COMMAND_CACHE")) // 테스트할 이벤트 정보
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
        // Any exception below is logged and rethrown as DataAnalysisException. This includes an
        // interrupt during the two-minute wait.
        try {

          context.getProgress().updateStatus("VTAG_NM000_00000_CACHE_TABLE 캐쉬 시작 ....");

          JSONObject payload = new JSONObject();

          {
            // Must run before the count below, which reads the table this statement creates;
            // queryOne is used only to execute it, and its result is ignored.
            String sql = "CACHE  TABLE vtag_nm000_00000_cache_table  ( SELECT * FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00000' ) ";
            AnalyticsFactory.useSQL().queryOne(sql);
          }

          context.getProgress().updateStatus("캐쉬 완료");
          // The analysis thread blocks for the full 120000 ms (2 minutes) between caching and
          // counting, and the status stays 캐쉬 완료 for that whole time.
          Thread.sleep(120000L); // 2분 대기
          context.getProgress().updateStatus("캐쉬 테이블 카운트 조회 ... ");
          {
            String sql = "SELECT COUNT(*) AS CNT FROM vtag_nm000_00000_CACHE_TABLE ";
            JSONObject two = AnalyticsFactory.useSQL().queryOne(sql);
            // The whole returned row is kept as its JSON text under result, not just the count
            // number.
            payload.put("result", two.toString());
          }

          {
            // Runs only after the count has succeeded. In Spark SQL, CLEAR CACHE removes every
            // cached table, not only the one created above.
            String sql = "CLEAR CACHE";
            AnalyticsFactory.useSQL().queryOne(sql);
          }

          JSONObject data = new JSONObject();
          data.put("yyyy_mm_dd", DateUtils.today());
          // Single quotes wrap the JSON text, so the payload is stored as quoted text.
          data.put("payload", "'" + payload.toString() + "'");

          context.getProgress().updateStatus("VTAG_NM000_00000_CACHE_TABLE 캐쉬 완료");

          return data;
        } catch (Exception e) {
          log.error("테스트 이벤트 로직 4 에러 : " + e.getMessage(), e);
          throw new DataAnalysisException(e);
        }
      }

      @Override
      public void storeViewTable(EventLogicContext context, JSONObject data) {
        // Stores the row through the outer instance's schema, so its keys must be yyyy_mm_dd and
        // payload.
        context.getRepository().storeToTable(TestEventLogic4.this.getViewTable(), data);
      }

      // Empty: no reprocessing or options for this logic.
      public void reprocessEventStore(EventLogicContext context) {

      }

      public void options(EventLogicContext context) {

      }

    };
  }

}
