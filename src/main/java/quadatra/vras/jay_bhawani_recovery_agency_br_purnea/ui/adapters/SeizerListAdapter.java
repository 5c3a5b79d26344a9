/*
 * Shows each user of the public AppUsers list as a full name, a mobile number and an address,
 * using RowsAdapter's shared text rows.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of SeizersListActivity and UsersListActivity: full name, mobile number and address.
 */
public class SeizerListAdapter extends RowsAdapter<AppUserListItem> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<AppUserListItem> AppUsers = new ArrayList<>();

    public SeizerListAdapter(Context context) {
    }

    @Override
    List<AppUserListItem> Items() {
        return AppUsers;
    }

    @Override
    String[] Lines(AppUserListItem item) {
        // Joining with a space drops a missing middle name, so "Suresh", null and "Yadav" show as
        // "Suresh Yadav". An empty address hides the third line.
        return new String[]{Join(" ", item.FirstName, item.MiddleName, item.LastName), item.MobileNo, item.Address};
    }
}
