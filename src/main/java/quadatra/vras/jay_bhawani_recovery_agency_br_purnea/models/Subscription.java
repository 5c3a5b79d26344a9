/*
 * Holds a subscription period as public fields and works out how many days of it are left,
 * counting from local midnight today.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A subscription (monthly recharge) of an app user (api/Subscriptions, SignedAppUser.ActiveSubscription).
 */
public class Subscription {
    public int SubscriptionId;
    public int AppUserId;
    public String FromDate;
    public String ToDate;
    public double Price;
    public boolean DebitFromAccount;
    public String CreatedOn;

    /**
     * Whole days from today to ToDate, never below 0.
     */
    public int GetRemainingDays() {
        // Needs at least a yyyy-MM-dd prefix; a null or shorter ToDate counts as 0 days, and any
        // time part after the tenth character is cut off.
        if (ToDate == null || ToDate.length() < 10) return 0;
        Date toDate;
        try {
            toDate = new SimpleDateFormat("yyyy-MM-dd").parse(ToDate.substring(0, 10));
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // E.g. ToDate two days after today gives 172800000 / 86400000.0 = 2.0, rounded to 2;
        // rounding also absorbs a one-hour daylight-saving shift. A ToDate of today gives 0, and a
        // past one a negative count that Math.max lifts to 0.
        long days = Math.round((toDate.getTime() - today.getTimeInMillis()) / 86400000.0);
        return (int) Math.max(0, days);
    }
}
