/*
 * Defines a long-running event logic for TEST_COMMAND_LONG events. It repeats five per-tag row
 * counts on pp.tm_tag_point ten times, pausing one second after each round, and it reports
 * progress after every query. startAnalysis builds a row holding the day and a payload of the
 * counts. storeViewTable stores such a row into the table from getViewTable, and main runs the
 * logic once through TesterBuilder with a matching test event. Every round writes the same five
 * keys, so only the last round's counts reach the stored row.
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
 * TestEventLogic3
 * 
 * TEST_COMMAND_LONG 이벤트 발생 시 태그별 포인트 건수 조회를 10회 반복하는 장시간 실행 테스트 이벤트 로직
 *
 * main 함수에 테스트 프로젝트 루트 경로를 지정한 후 TesterBuilder를 통해 테스트를 실행함
 */
@EventLogic(
        name = "TEST_EVENT_LOGIC_3",
        condition = "(event_type = 'TEST_COMMAND_LONG')",
        description = "테스트 이벤트 로직 3",
        enabled = true)
public class TestEventLogic3 implements UserEventLogic { // 인터페이스 구현 필수

  private static Log log = LogFactory.getLog(TestEventLogic3.class);

  /**
   * 이벤트 로직 실행 main 함수 (테스트용도)
   * 
   * @param args
   */
  public static void main(String[] args) {
    // TEST_COMMAND_LONG matches the @EventLogic condition, so this logic is chosen for the test
    // event.
    TesterBuilder.start()
        .setProjectRoot("c:/plantpulse-workspace/workspace/plantpulse-eventlogic-web/WebContent/") // 프로젝트
                                                                                                   // 경로
                                                                                                   // 입력
                                                                                                   // 절대
                                                                                                   // 주의
        .setEventLogicClass(TestEventLogic3.class) // 이벤트 로직 종류
        .setTestEvent(new Event("TEST_COMMAND_LONG")) // 테스트할 이벤트 정보
        .build().test(); // 테스트 실행
  }

  /**
   * The table name is test_event_logic_1_table, the same name TestEventLogic1 uses, and yyyy_mm_dd
   * is its only key column.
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
        // Any exception below, including InterruptedException from the sleep, is logged and
        // rethrown as DataAnalysisException, so no partial row comes back.
        try {

          context.getProgress().updateStatus("VTAG_99001 스파크 SQL 분석 시작 ....");

          JSONObject payload = new JSONObject();

          // Ten rounds of five queries give 50 queries and ten one-second sleeps, so a run lasts
          // at least ten seconds plus query time.
          for (int i = 0; i < 10; i++) {
            {
              String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00001' ";
              JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
              // Each round puts the same key again, so after round 9 c1_cnt holds only that
              // round's count; the same holds for c2_cnt to c5_cnt.
              payload.put("c1_cnt", one.getInt("cnt"));
              // The status carries the round index, from [0] for the first round to [9] for the
              // last.
              context.getProgress().updateStatus("[" + i + "]" + " 1번 SQL 완료");
            }
            {
              String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00002' ";
              JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
              payload.put("c2_cnt", one.getInt("cnt"));
              context.getProgress().updateStatus("[" + i + "]" + " 2번 SQL 완료");
            }

            {
              String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00003' ";
              JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
              payload.put("c3_cnt", one.getInt("cnt"));
              context.getProgress().updateStatus("[" + i + "]" + " 3번 SQL 완료");
            }
            {
              String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00004' ";
              JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
              payload.put("c4_cnt", one.getInt("cnt"));
              context.getProgress().updateStatus("[" + i + "]" + " 4번 SQL 완료");
            }

            {
              String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE TAG_ID = 'VTAG_NM000_00005' ";
              JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
              payload.put("c5_cnt", one.getInt("cnt"));
              context.getProgress().updateStatus("[" + i + "]" + " 5번 SQL 완료");
            }

            // The pause also follows the last round, so the row is built one second after the
            // final query.
            Thread.sleep(1000L);

          }

          JSONObject data = new JSONObject();
          data.put("yyyy_mm_dd", DateUtils.today());
          // Single quotes wrap the JSON text, so the stored payload is that quoted text rather
          // than a bare JSON object.
          data.put("payload", "'" + payload.toString() + "'");

          context.getProgress().updateStatus("분석 완료");

          return data;
        } catch (Exception e) {
          log.error("테스트 이벤트 로직 3 에러 : " + e.getMessage(), e);
          throw new DataAnalysisException(e);
        }
      }

      @Override
      public void storeViewTable(EventLogicContext context, JSONObject data) {
        // Stores the row through the outer instance's schema, so its keys must be yyyy_mm_dd and
        // payload.
        context.getRepository().storeToTable(TestEventLogic3.this.getViewTable(), data);
      }

      // Empty: no reprocessing or options for this logic.
      public void reprocessEventStore(EventLogicContext context) {

      }

      public void options(EventLogicContext context) {

      }

    };
  }

}
