package plantpulse.eventlogic.exception;

/**
 * DataAnalysisException
 *
 * Stand-in for the host platform's exception: the failure of an event logic's analysis.
 */
public class DataAnalysisException extends Exception {

  private static final long serialVersionUID = 1L;

  public DataAnalysisException(Exception cause) {
    super(cause);
  }
}
