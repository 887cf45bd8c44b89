package plantpulse.eventlogic.utils;

import java.time.LocalDate;

/**
 * DateUtils
 *
 * Stand-in for the host platform's date utilities.
 */
public class DateUtils {

  /**
   * @return today's date as yyyy-MM-dd text
   */
  public static String today() {
    return LocalDate.now().toString();
  }
}
