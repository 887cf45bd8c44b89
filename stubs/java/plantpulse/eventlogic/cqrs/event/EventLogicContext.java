package plantpulse.eventlogic.cqrs.event;

import plantpulse.eventlogic.store.Repository;

/**
 * EventLogicContext
 *
 * Stand-in for the host platform's context of one run of an event logic: its progress and the
 * repository of the store.
 */
public class EventLogicContext {

  private final Progress progress;

  private final Repository repository = new Repository();

  public EventLogicContext(String eventLogicName) {
    this.progress = new Progress(eventLogicName);
  }

  public Progress getProgress() {
    return progress;
  }

  public Repository getRepository() {
    return repository;
  }
}
