package plantpulse.eventlogic.cqrs.event;

import plantpulse.eventlogic.store.table.Table;
import plantpulse.json.JSONObject;

/**
 * UserEventLogic
 *
 * Stand-in for the host platform's interface of an event logic.
 */
public interface UserEventLogic {

  Table getViewTable();

  DataAnalysis<JSONObject> getDataAnalysis();
}
