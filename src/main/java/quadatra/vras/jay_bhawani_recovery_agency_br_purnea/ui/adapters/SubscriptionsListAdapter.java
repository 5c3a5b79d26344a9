/*
 * Shows each subscription in the public Subscriptions list as a text row of its period and its
 * price. The static Period and PriceText formatters are shared with SubscriptionsListDateAdapter,
 * so both lists format these values the same way.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of SeizerManagerActivity: a user's subscriptions, their period and price.
 */
public class SubscriptionsListAdapter extends RowsRVAdapter<Subscription> {

    /**
     * Read by getItemCount and at each bind, so it must match what the RecyclerView was last told.
     */
    public List<Subscription> Subscriptions = new ArrayList<>();

    public SubscriptionsListAdapter(Context context) {
        // A text-only layout, so the base class never asks for PhotoUrl.
        super(R.layout.layout_row_text);
    }

    @Override
    List<Subscription> Items() {
        return Subscriptions;
    }

    @Override
    String[] Lines(Subscription item) {
        // Both lines are always non-empty, since they carry fixed text, so both stay visible.
        return new String[]{Period(item), PriceText(item)};
    }

    /** "2024-05-01 to 2024-05-31" from the dates' first 10 characters. */
    static String Period(Subscription item) {
        // Each date is cut to its first 10 characters after the T is replaced, so
        // "2024-05-01T00:00:00" gives "2024-05-01".
        return RowsAdapter.DateText(item.FromDate, 10) + " to " + RowsAdapter.DateText(item.ToDate, 10);
    }

    static String PriceText(Subscription item) {
        // Locale.US gives a dot decimal mark and two places, so a price of 499 shows as "Price:
        // 499.00".
        return String.format(Locale.US, "Price: %.2f", item.Price);
    }
}
