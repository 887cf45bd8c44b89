package plantpulse.eventlogic.cqrs.event;

/**
 * Progress
 *
 * Stand-in for the host platform's progress of an event logic: prints each status with the logic's
 * name.
 */
public class Progress {

  private final String eventLogicName;

  public Progress(String eventLogicName) {
    this.eventLogicName = eventLogicName;
  }

  public void updateStatus(String status) {
    System.out.println("[" + eventLogicName + "] " + status);
  }
}
