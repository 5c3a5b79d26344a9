/*
 * Lists each entry of the public BlackLists list as a full name over a mobile number, and leaves
 * the count, the lookup and the row views to RowsAdapter.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.BlackList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of BlackListActivity: full name and mobile number.
 */
public class BlackListAdapter extends RowsAdapter<BlackList> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<BlackList> BlackLists = new ArrayList<>();

    public BlackListAdapter(Context context) {
    }

    @Override
    List<BlackList> Items() {
        return BlackLists;
    }

    @Override
    String[] Lines(BlackList item) {
        // Only two lines are returned, so SetLines hides the third label. A null or empty name or
        // number also hides its own line.
        return new String[]{item.FullName, item.MobileNo};
    }
}
