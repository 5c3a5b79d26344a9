/*
 * Shows each finance in the public Finances list as its name over its branch count, using
 * RowsAdapter's shared text rows.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Finance;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of FinanceListActivity: finance name and its number of branches.
 */
public class FinanceListAdapter extends RowsAdapter<Finance> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<Finance> Finances = new ArrayList<>();

    public FinanceListAdapter(Context context) {
    }

    @Override
    List<Finance> Items() {
        return Finances;
    }

    @Override
    String[] Lines(Finance item) {
        // For example, 3 branches show as "Branches: 3". The label keeps this line non-empty, so
        // it is always visible.
        return new String[]{item.FinanceName, "Branches: " + item.NoOfBranches};
    }
}
