package app.beacon;

import java.util.Date;

public class DateUtils {

  // Expired when missing or older than 30 minutes
  public static boolean isExpired(Date lastStatus) {
    if (lastStatus == null) {
      return true;
    }
    // Whole seconds since the status was recorded. For example, 1800 s (30 minutes) is not yet
    // expired, and 1801 s is.
    return (System.currentTimeMillis() - lastStatus.getTime()) / 1000 > 1800;
  }
}
