/*
 * Defines an event logic for events that match the TEST_COMMAND condition. It counts the rows of
 * pp.tm_tag_point for five tag ids and stores the counts as a row keyed by the day. startAnalysis
 * in the anonymous DataAnalysis builds a JSON row with the keys yyyy_mm_dd and payload.
 * storeViewTable writes such a row into the table that getViewTable describes, so the row keys
 * must match the column names. main runs the whole logic once against a test event through
 * TesterBuilder.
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
 * TestEventLogic1
 * 
 * TEST_COMMAND 이벤트 발생 시 태그별 포인트 건수를 SQL로 조회하여 뷰 테이블에 저장하는 테스트 이벤트 로직
 *
 * main 함수에 테스트 프로젝트 루트 경로를 지정한 후 TesterBuilder를 통해 테스트를 실행함
 */
@EventLogic(
        name = "TEST_EVENT_LOGIC_1",
        condition = "(event_type = 'TEST_COMMAND')",
        description = "테스트 이벤트 로직 1",
        enabled = true)
public class TestEventLogic1 implements UserEventLogic { // 인터페이스 구현 필수

  private static Log log = LogFactory.getLog(TestEventLogic1.class);

  /**
   * 이벤트 로직 실행 main 함수 (테스트용도)
   * 
   * @param args
   */
  public static void main(String[] args) {
    // The test event's type, TEST_COMMAND, is the one the @EventLogic condition matches, so this
    // logic is the one selected for it.
    TesterBuilder.start().setProjectRoot("c:/sampleco/plantpulse/workspace/plantpulse-eventlogic-web/WebContent/") // 프로젝트
                                                                                                                  // 경로
                                                                                                                  // 입력
                                                                                                                  // 절대
                                                                                                                  // 주의
        .setEventLogicClass(TestEventLogic1.class) // 이벤트 로직 종류
        .setTestEvent(new Event("TEST_COMMAND")) // 테스트할 이벤트 정보
        .build().test(); // 테스트 실행
  }

  /**
   * The schema is rebuilt on every call, and storeViewTable calls this again for each store, so
   * column names here and the keys set in startAnalysis must change together. yyyy_mm_dd is the
   * only key column, so a row is identified by its day alone.
   */
  public Table getViewTable() {
    return TableBuilder.withName("test_event_logic_1_table")
        .addColumn(new Column("yyyy_mm_dd", DataType.TEXT)) // 파티션 키이며 cardinality
                                                            // 가능한 한 높게 잡는 것 권장
        .addColumn(new Column("payload", DataType.TEXT)) // Json Object 형태에 저장하고, 쿼리에서 추출하도록
                                                         // 사용 권장
        .setPatitionKey(new String[] { "yyyy_mm_dd" }).build();
  }

  public DataAnalysis<JSONObject> getDataAnalysis() {
    return new DataAnalysis<JSONObject>() {

      @Override
      public JSONObject startAnalysis(EventLogicContext context) throws DataAnalysisException {
        // Every exception in this block, such as a failed query, is logged and rethrown wrapped in
        // DataAnalysisException, so no partial row is returned.
        try {
          String status = "VTAG_NM01_0 스파크 SQL 분석 시작 ....";
          context.getProgress().updateStatus(status);
          JSONObject payload = new JSONObject();
          {
            // Runs a one-row CQL query whose result is discarded; if it throws, none of the SQL
            // counts below run.
            String sql01 = "SELECT * FROM PP.TM_TAG_POINT LIMIT 1";
            AnalyticsFactory.useCQL().queryOne(sql01);
          }

          {
            // Each block counts one tag's points and reads back the alias cnt; tags ending 00001
            // to 00005 map in order to the keys c1_cnt to c5_cnt.
            String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00001' ";
            JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
            payload.put("c1_cnt", one.getInt("cnt"));
          }
          {
            String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00002' ";
            JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
            payload.put("c2_cnt", one.getInt("cnt"));
          }
          {
            String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00003'  ";
            JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
            payload.put("c3_cnt", one.getInt("cnt"));
          }
          {
            String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00004' ";
            JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
            payload.put("c4_cnt", one.getInt("cnt"));
          }
          {
            String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00005'  ";
            JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);
            payload.put("c5_cnt", one.getInt("cnt"));
          }

          context.getProgress().updateStatus("SQL 분석 로직 완료");

          JSONObject data = new JSONObject();
          data.put("yyyy_mm_dd", DateUtils.today());
          // The JSON text is wrapped in single quotes, so the stored payload looks like
          // '{"c1_cnt":...}' and a reader must strip the quotes before parsing it.
          data.put("payload", "'" + payload.toString() + "'");

          return data;
        } catch (Exception e) {
          log.error("테스트 이벤트 로직 1 에러 : " + e.getMessage(), e);
          throw new DataAnalysisException(e);
        }
      }

      @Override
      public void storeViewTable(EventLogicContext context, JSONObject data) {
        // Gets the schema through the outer instance and stores the row as given; no check of its
        // keys happens here.
        context.getRepository().storeToTable(TestEventLogic1.this.getViewTable(), data);
      }

      // Empty: this logic does nothing for reprocessing or options.
      public void reprocessEventStore(EventLogicContext context) {

      }

      public void options(EventLogicContext context) {

      }

    };
  }

}
