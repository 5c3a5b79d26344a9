/*
 * Shows each confirmation in the public Confirmations list as three grid lines: the vehicle
 * number, then chassis number and model, then status and date. RowsAdapter provides the count, the
 * lookup and the views.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.ConfirmationListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of MyConfirmationsListActivity's grid: vehicle no, chassis no and model, status and date.
 */
public class ConfirmationListItemAdapter extends RowsAdapter<ConfirmationListItem> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<ConfirmationListItem> Confirmations = new ArrayList<>();

    public ConfirmationListItemAdapter(Context context) {
    }

    @Override
    List<ConfirmationListItem> Items() {
        return Confirmations;
    }

    @Override
    String[] Lines(ConfirmationListItem item) {
        // A null CreatedOn makes DateText return null, which Join skips, so the third line is then
        // only the status name. For example, "Ok for repo" with "2024-05-01T10:30:00" gives "Ok
        // for repo | 2024-05-01".
        return new String[]{item.VehicleNo, Join(" | ", item.ChasisNo, item.Model), Join(" | ", item.ConfirmationStatusName, DateText(item.CreatedOn, 10))};
    }
}
