/*
 * Shows each branch in the public Branches list as its name, its contacts joined on one line, and
 * its record count, through the shared RowsAdapter row layout.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Branch;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of BranchesListActivity: branch name, its contacts and its number of records.
 */
public class BranchListAdapter extends RowsAdapter<Branch> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<Branch> Branches = new ArrayList<>();

    public BranchListAdapter(Context context) {
    }

    @Override
    List<Branch> Items() {
        return Branches;
    }

    @Override
    String[] Lines(Branch item) {
        // Join skips empty contacts, so "A", null and "B" show as "A, B". With no contacts at all
        // the second line is empty and is hidden. The count line always has its label, so it
        // always shows.
        return new String[]{item.BranchName, Join(", ", item.FirstContactDetails, item.SecondContactDetails, item.ThirdContactDetails), "Total Records: " + item.TotalRecords};
    }
}
