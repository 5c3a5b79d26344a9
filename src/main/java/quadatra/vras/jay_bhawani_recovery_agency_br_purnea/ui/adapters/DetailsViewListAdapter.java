/*
 * Shows each record of the public VehicleDetailsViews list as three lines: the vehicle and model,
 * the viewer's name and mobile number, and the time it was viewed. RowsAdapter provides the count,
 * the lookup and the views.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of DetailsViewsListActivity: the viewed vehicle, who viewed it and when.
 */
public class DetailsViewListAdapter extends RowsAdapter<VehicleDetailsView> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<VehicleDetailsView> VehicleDetailsViews = new ArrayList<>();

    public DetailsViewListAdapter(Context context) {
    }

    @Override
    List<VehicleDetailsView> Items() {
        return VehicleDetailsViews;
    }

    @Override
    String[] Lines(VehicleDetailsView item) {
        // Length 16 keeps the time to the minute. Join drops a missing model or mobile number
        // together with its " | " separator. If both parts of a pair are missing, that line is
        // hidden.
        return new String[]{Join(" | ", item.VehicleNo, item.Model), Join(" | ", item.FullName, item.MobileNo), DateText(item.ViewedOn, 16)};
    }
}
