/*
 * Runs the logic only when it is enabled and its condition, evaluated by Spark SQL over a one-row
 * event_type, is true. It creates the logic with its no-argument constructor and stores what
 * startAnalysis returned. A DataAnalysisException is printed rather than thrown, and the session
 * is stopped in a finally block.
 */
package plantpulse.eventlogic.test;

import java.util.Map;

import org.apache.spark.sql.SparkSession;

import plantpulse.eventlogic.analytics.AnalyticsFactory;
import plantpulse.eventlogic.cqrs.event.DataAnalysis;
import plantpulse.eventlogic.cqrs.event.Event;
import plantpulse.eventlogic.cqrs.event.EventLogic;
import plantpulse.eventlogic.cqrs.event.EventLogicContext;
import plantpulse.eventlogic.cqrs.event.UserEventLogic;
import plantpulse.eventlogic.exception.DataAnalysisException;
import plantpulse.json.JSONObject;

/**
 * Tester
 *
 * Stand-in for the host platform's tester: runs an event logic as the host does when the test
 * event matches the condition of its @EventLogic, prints what it did, then stops the Spark session
 * so that the program can end.
 */
public class Tester {

  private final String projectRoot;

  private final Class<?> eventLogicClass;

  private final Event testEvent;

  Tester(String projectRoot, Class<?> eventLogicClass, Event testEvent) {
    this.projectRoot = projectRoot;
    this.eventLogicClass = eventLogicClass;
    this.testEvent = testEvent;
  }

  public void test() {
    EventLogic annotation = eventLogicClass.getAnnotation(EventLogic.class);
    System.out.println("[TESTER] " + eventLogicClass.getName() + " (" + annotation.name() + "), project root "
        + projectRoot + ", event " + testEvent.getEventType());
    try {
      if (!annotation.enabled()) {
        System.out.println("[TESTER] " + annotation.name() + " is disabled: nothing run");
        return;
      }
      SparkSession session = AnalyticsFactory.session();
      boolean matches = session.sql("SELECT " + annotation.condition()
          + " FROM (SELECT CAST(:event_type AS STRING) AS event_type)",
          Map.of("event_type", testEvent.getEventType())).first().getBoolean(0);
      if (!matches) {
        System.out.println("[TESTER] event " + testEvent.getEventType() + " does not match the condition "
            + annotation.condition() + ": nothing run");
        return;
      }
      UserEventLogic logic = (UserEventLogic) eventLogicClass.getDeclaredConstructor().newInstance();
      EventLogicContext context = new EventLogicContext(annotation.name());
      DataAnalysis<JSONObject> analysis = logic.getDataAnalysis();
      try {
        JSONObject row = analysis.startAnalysis(context);
        analysis.storeViewTable(context, row);
        System.out.println("[TESTER] stored into " + logic.getViewTable().getName() + ": " + row);
      } catch (DataAnalysisException e) {
        System.out.println("[TESTER] " + annotation.name() + " failed, nothing stored: " + e);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("the event logic cannot be created", e);
    } finally {
      AnalyticsFactory.stop();
    }
  }
}
