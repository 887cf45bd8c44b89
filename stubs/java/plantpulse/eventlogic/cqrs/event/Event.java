package plantpulse.eventlogic.cqrs.event;

/**
 * Event
 *
 * Stand-in for the host platform's event: its type is the event_type of an event logic's condition.
 */
public class Event {

  private final String eventType;

  public Event(String eventType) {
    this.eventType = eventType;
  }

  public String getEventType() {
    return eventType;
  }
}
