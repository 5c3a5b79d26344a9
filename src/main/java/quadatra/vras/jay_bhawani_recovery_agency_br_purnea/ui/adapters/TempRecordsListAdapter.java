/*
 * Shows each temporary record of the public TempRecords list as three lines: the vehicle number,
 * then chassis number and model, then customer and imported branch. RowsAdapter provides the
 * count, the lookup and the views.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.TempRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of TempRecordsListActivity: vehicle no, chassis no and model, customer and imported branch name.
 */
public class TempRecordsListAdapter extends RowsAdapter<TempRecord> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<TempRecord> TempRecords = new ArrayList<>();

    public TempRecordsListAdapter(Context context) {
    }

    @Override
    List<TempRecord> Items() {
        return TempRecords;
    }

    @Override
    String[] Lines(TempRecord item) {
        // Join drops empty parts along with their " | " separator. When both parts of a pair are
        // empty, that line is hidden by SetLines.
        return new String[]{item.VehicleNo, Join(" | ", item.ChasisNo, item.Model), Join(" | ", item.CustomerName, item.BranchNameImptd)};
    }
}
