/*
 * Shows each record of the public RecordBranchesList as its finance name, its branch name, and its
 * term and model joined on one line, through RowsAdapter's text rows.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordListTermWithFinanceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of MainActivity's finance picker: each record of the tapped vehicle with its finance and branch.
 */
public class RecordBranchesListAdapter extends RowsAdapter<RecordListTermWithFinanceItem> {

    /**
     * Read directly by getCount and getItem, so the caller fills it in place.
     */
    public List<RecordListTermWithFinanceItem> RecordBranchesList = new ArrayList<>();

    public RecordBranchesListAdapter(Context context) {
    }

    @Override
    List<RecordListTermWithFinanceItem> Items() {
        return RecordBranchesList;
    }

    @Override
    String[] Lines(RecordListTermWithFinanceItem item) {
        // Join drops an empty term or model along with its separator, so only the model can show
        // alone. Empty finance or branch names hide their own lines.
        return new String[]{item.FinanceName, item.BranchName, Join(" | ", item.Term, item.Model)};
    }
}
