/*
 * Defines an event logic, triggered by TEST_COMMAND_FULL events, that averages and counts point
 * values per tag in parallel and saves the combined result to a date-partitioned view table.
 * startAnalysis fetches up to 100 tags whose java_type is Double and creates one task per tag. It
 * runs those tasks on a six-thread pool, gathers their results into one JSON payload and returns
 * it as a row keyed by today's date. storeViewTable then writes that row using the table
 * definition from getViewTable. main runs the whole logic locally through TesterBuilder with a
 * sample event.
 */
package fendetro.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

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
 * 테스트 이벤트 로직 6
 * 
 */
@EventLogic(
		name      = "TEST_EVENT_LOGIC_6", 
		condition = "(event_type = 'TEST_COMMAND_FULL')", 
		description   = "테스트 이벤트 로직 6",  
		enabled = true 
)	
public class TestEventLogic6 implements UserEventLogic {
	
	/**
	 * Used only to log a failure in startAnalysis before it is wrapped and rethrown.
	 */
	private static Log log = LogFactory.getLog(TestEventLogic6.class);
	
	public static void main(String[] args) {
		/**
		 * 개발 모드 로컬 테스트 코드
		 */
		TesterBuilder
		.start()
		.setProjectRoot("c:/projects/plantpulse/workspace/plantpulse-eventlogic-web/WebContent/") //개발 환경상, WebContent 루트셋팅 필요함 
		.setEventLogicClass(TestEventLogic6.class) //테스트 이벤트 로직클래스 셋팅    
		.setTestEvent(new Event("TEST_COMMAND_FULL"))
		.build()
		.test();
	}

	
	/**
	 * Table that storeViewTable writes to: two VARCHAR columns, partitioned by yyyy_mm_dd so each
	 * day's rows are grouped by date.
	 */
	public Table getViewTable() {
		return TableBuilder.withName("test_event_logic_1_table")
				                           .addColumn(new Column("yyyy_mm_dd", DataType.VARCHAR))                  
				                           .addColumn(new Column("payload", DataType.VARCHAR))
				                           .setPatitionKey(new String[]{"yyyy_mm_dd"})
				                           .build();
	};
	
	public DataAnalysis<JSONObject> getDataAnalysis() {
		return new DataAnalysis<JSONObject>() {

			@Override
			public JSONObject startAnalysis(EventLogicContext context) throws DataAnalysisException {
				
				// The pool caps parallelism at six, so with 100 tags at most six per-tag queries
				// run at once. It is shut down in finally so its threads are released on success
				// and on failure.
				ExecutorService     executor = Executors.newFixedThreadPool(6);
				try {
					 
					JSONObject payload = new JSONObject();
					context.getProgress().updateStatus("대용량 배치 집계 시작 ...");
					
					JSONArray tag_array = AnalyticsFactory.useSQL().queryArray("SELECT * FROM pp.mm_tag WHERE java_type = 'Double' LIMIT 100 ");
					context.getProgress().updateStatus("전체 태그 대상 건수 : " + tag_array.size());
					
					int total_count = tag_array.size();
					// Worker threads share this counter, so the atomic increment gives each
					// successful task its own ordinal, e.g. EXEC_COUNT=37/100. A task whose query
					// throws never increments it, so the last value can be below total_count.
					AtomicInteger exec_count = new AtomicInteger(0);
					List<Callable<JSONObject>> tasks = new ArrayList<>();
					for(int i=0; i < tag_array.size(); i++) {
	
						final JSONObject tag = tag_array.getJSONObject(i);
					
						Callable<JSONObject> callable = new Callable<JSONObject>() {
							@Override
							public JSONObject call() throws Exception {
								// If queryOne throws, this empty object is what the task returns.
								// If queryOne returns null, null is returned and later dropped.
								JSONObject result = new JSONObject();
								try {
									long start = System.currentTimeMillis();
									StringBuffer sql = new StringBuffer();
									sql.append(" SELECT tag_id, AVG(value) as avg, COUNT(value) as cnt FROM pp.tm_tag_point ");
									// single quotes are doubled so the tag id stays a literal
									sql.append( "  WHERE tag_id =  '" + tag.getString("tag_id").replace("'", "''") + "'");
									sql.append("  ");
									sql.append("  GROUP BY tag_id ");
									result = AnalyticsFactory.useSQL().queryOne(sql.toString());			
									//TODO, result parse 
									int count = result == null ? 0 : result.getInt("cnt");
									int ex_count = exec_count.incrementAndGet();
									long end = System.currentTimeMillis() - start;
									context.getProgress().updateStatus("집계 실행 완료 : TAG_ID=" + tag.getString("tag_id") + ", COUNT=" + count + ", EXEC_COUNT=" + ex_count + "/" + total_count + ", EXEC_MS=" + end + "ms");
								} catch (Exception e) {
									context.getProgress().updateStatus("집계 실행 에러 : TAG_ID=" + tag.getString("tag_id"));
									e.printStackTrace();
								}
								return result;
							}	
						};
						tasks.add(callable);
					};
						
			         // invokeAll blocks until every task has finished. Query failures are caught
			         // inside call, so they reach the loop below as empty results rather than as
			         // exceptions from f.get().
			         List<Future<JSONObject>> futures = executor.invokeAll(tasks);
		             JSONArray result_array = new JSONArray();
		             for (Future<JSONObject> f : futures) {
		            	    JSONObject result = f.get();
		                    // Only null results are skipped, so empty objects from failed queries
		                    // still appear in the array.
		                    if(result!=null) {
		                      result_array.add(result);
		                    }
		              }
		              // The array is stored as a serialized string because the payload column is
		              // VARCHAR.
		              payload.put("result", result_array.toString());
					context.getProgress().updateStatus("대용량 배치 집계 완료.");
				
					JSONObject data = new JSONObject();
					data.put("yyyy_mm_dd", DateUtils.today());
					// The serialized payload is wrapped in single quotes before it is stored in
					// the row.
					data.put("payload", "'"+payload.toString()+"'");
					return data;
					
				} catch (Exception e) {
					// Any failure, including an interruption while waiting on the tasks, is logged
					// and rethrown as DataAnalysisException.
					log.error("테스트 이벤트 로직 6 에러 : " +e.getMessage(), e);
					throw new DataAnalysisException(e);
				} finally {
					executor.shutdown();
				}
			}
			@Override
			public void storeViewTable(EventLogicContext context, JSONObject data) {
				// Builds a new table definition on each call, matching the columns that
				// startAnalysis fills.
				context.getRepository().storeToTable(getViewTable(), data);
			}
			
			// This hook and options below are empty, so reprocessing and options requests do
			// nothing.
			public void reprocessEventStore(EventLogicContext context) {
			}

			public void options(EventLogicContext context) {
			}
		};
	}
}
