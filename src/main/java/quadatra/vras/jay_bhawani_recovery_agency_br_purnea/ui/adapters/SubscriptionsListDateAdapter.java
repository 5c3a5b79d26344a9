package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of BillCalculateActivity: the month's subscriptions of all users. getCount is the number billed, so there is one row per subscription and nothing else.
 */
public class SubscriptionsListDateAdapter extends RowsAdapter<Subscription> {

    public List<Subscription> Subscriptions = new ArrayList<>();

    public SubscriptionsListDateAdapter(Context context) {
    }

    @Override
    List<Subscription> Items() {
        return Subscriptions;
    }

    @Override
    String[] Lines(Subscription item) {
        return new String[]{"User Id: " + item.AppUserId, SubscriptionsListAdapter.Period(item), SubscriptionsListAdapter.PriceText(item)};
    }
}
