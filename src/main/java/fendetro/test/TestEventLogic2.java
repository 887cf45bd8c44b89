package fendetro.test;

import java.util.Date;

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
 * TestEventLogic2
 * 
 * TEST_COMMAND 이벤트 발생 시 태그 포인트 건수를 조회하여 insert_date 기준 역순 정렬되는 뷰 테이블에 저장하는 테스트 이벤트 로직
 *
 * main 함수에 테스트 프로젝트 루트 경로를 지정한 후 TesterBuilder를 통해 테스트를 실행함
 */
@EventLogic(
        name = "TEST_EVENT_LOGIC_2",
        condition = "(event_type = 'TEST_COMMAND')",
        description = "테스트 이벤트 로직 2",
        enabled = true)
public class TestEventLogic2 implements UserEventLogic { // 인터페이스 구현 필수

  private static Log log = LogFactory.getLog(TestEventLogic2.class);

  /**
   * 이벤트 로직 실행 main 함수 (테스트용도)
   * 
   * @param args
   */
  public static void main(String[] args) {
    TesterBuilder.start()
        .setProjectRoot("c:/plantpulse-workspace/workspace/plantpulse-eventlogic-web/WebContent/") // 프로젝트
                                                                                                   // 경로
                                                                                                   // 입력
                                                                                                   // 절대
                                                                                                   // 주의
        .setEventLogicClass(TestEventLogic2.class) // 이벤트 로직 종류
        .setTestEvent(new Event("TEST_COMMAND")) // 테스트할 이벤트 정보
        .build().test(); // 테스트 실행
  }

  /**
   * Within one yyyy_mm_dd partition, rows are ordered by insert_date descending, so the latest
   * stored row of a day comes first.
   */
  public Table getViewTable() {
    return TableBuilder.withName("test_event_logic_2_table")
        .addColumn(new Column("yyyy_mm_dd", DataType.VARCHAR)) // 파티션 키이며 cardinality
                                                               // 가능한 한 높게
                                                               // 잡는 것 권장
        .addColumn(new Column("payload", DataType.VARCHAR)) // Json Object 형태에 저장하고, 쿼리에서
                                                            // 추출하도록 사용 권장
        .addColumn(new Column("insert_date", DataType.TIMESTAMP)) // 저장 시각
        .setPatitionKey(new String[] { "yyyy_mm_dd" }).setClusteringKey(new String[] { "insert_date" })
        .setClusteringOrderByDesc("insert_date") // 쿼리시 역순으로 처리할 지를 지정함
        .build();
  }

  public DataAnalysis<JSONObject> getDataAnalysis()  {
    return new DataAnalysis<JSONObject>() {

      // Runs one count query and returns one row. The status update comes after the row is built,
      // so a failed query never reports completion. Any exception is logged and rethrown as
      // DataAnalysisException.
      @Override
      public JSONObject startAnalysis(EventLogicContext context) throws DataAnalysisException {
        try {
          // The alias cnt must match the key read by getInt below.
          String sql = " SELECT  count(*) as cnt FROM pp.tm_tag_point WHERE tag_id = 'VTAG_NM000_00000'  ";
          JSONObject one = AnalyticsFactory.useSQL().queryOne(sql);

          JSONObject payload = new JSONObject();
          // ch1, ch2 and ch3 all receive the same value from the single query above.
          payload.put("ch1", one.getInt("cnt"));
          payload.put("ch2", one.getInt("cnt"));
          payload.put("ch3", one.getInt("cnt"));
          JSONObject data = new JSONObject();
          data.put("yyyy_mm_dd", DateUtils.today());
          data.put("payload", "'" + payload.toString() + "'");
          // insert_date is epoch milliseconds taken when the analysis runs, not when the row is
          // stored. It fills the TIMESTAMP clustering column.
          data.put("insert_date", (new Date()).getTime());
          context.getProgress().updateStatus("분석 완료");
          return data;
        } catch (Exception e) {
          log.error("테스트 이벤트 로직 2 에러 : " + e.getMessage(), e);
          throw new DataAnalysisException(e);
        }
      }

      @Override
      public void storeViewTable(EventLogicContext context, JSONObject data) {
        // The third argument is 1 × 60 × 1000 = 60,000 milliseconds, which is one minute.
        context.getRepository().storeToTable(TestEventLogic2.this.getViewTable(), data, (1 * 60 * 1000L));
      }

      public void reprocessEventStore(EventLogicContext context) {

      }

      public void options(EventLogicContext context) {

      }

    };
  }

}
