package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class Resolver {
    /** A UTC calendar at the given calendar's time, or at the current time when it is null. */
    public static Calendar resolve(Calendar from) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (from != null) {
            utc.setTimeInMillis(from.getTimeInMillis());
        }
        return utc;
    }
}
