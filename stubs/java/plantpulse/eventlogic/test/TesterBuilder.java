package plantpulse.eventlogic.test;

import plantpulse.eventlogic.cqrs.event.Event;

/**
 * TesterBuilder
 *
 * Stand-in for the host platform's tester builder: builds the tester that runs one event logic on a
 * test event in development.
 */
public class TesterBuilder {

  private String projectRoot;

  private Class<?> eventLogicClass;

  private Event testEvent;

  public static TesterBuilder start() {
    return new TesterBuilder();
  }

  public TesterBuilder setProjectRoot(String projectRoot) {
    this.projectRoot = projectRoot;
    return this;
  }

  public TesterBuilder setEventLogicClass(Class<?> eventLogicClass) {
    this.eventLogicClass = eventLogicClass;
    return this;
  }

  public TesterBuilder setTestEvent(Event testEvent) {
    this.testEvent = testEvent;
    return this;
  }

  public Tester build() {
    return new Tester(projectRoot, eventLogicClass, testEvent);
  }
}
