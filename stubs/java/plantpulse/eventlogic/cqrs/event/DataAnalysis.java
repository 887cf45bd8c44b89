package plantpulse.eventlogic.cqrs.event;

import plantpulse.eventlogic.exception.DataAnalysisException;

/**
 * DataAnalysis
 *
 * Stand-in for the host platform's analysis of an event logic: the host calls startAnalysis, then
 * storeViewTable with the row that it returned.
 */
public interface DataAnalysis<T> {

  T startAnalysis(EventLogicContext context) throws DataAnalysisException;

  void storeViewTable(EventLogicContext context, T data);
}
