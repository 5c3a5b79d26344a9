package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.App;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordListTermItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results of MainActivity: the Term (vehicle or chassis number) and the Model, in the
 * order of Records, which MainActivity interleaves for two columns. A tapped row is reported to
 * onItemClickListener with its position in Records.
 */
public class RecordTermListItemRVAdapter extends RowsRVAdapter<RecordListTermItem> {

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    /** A registration number such as "BR11AB1234" or "22BH1234AA"; chassis numbers do not match. */
    private static final String VRN_PATTERN = "(?i)[A-Z]{2}\\d{1,2}[A-Z]{0,3}\\d{4}|\\d{2}BH\\d{4}[A-Z]{1,2}";

    public List<RecordListTermItem> Records = new ArrayList<>();
    public OnItemClickListener onItemClickListener;
    private final Context context;

    public RecordTermListItemRVAdapter(Context context) {
        super(R.layout.layout_row_text);
        this.context = context;
    }

    @Override
    List<RecordListTermItem> Items() {
        return Records;
    }

    @Override
    String[] Lines(RecordListTermItem item) {
        String term = item.Term;
        // The setting is read on every bind, so a change in SettingsActivity shows on the next
        // search. Only the text shown changes: "BR11AB1234" is shown as "BR-11-AB-1234".
        if (App.GetAppSettings(context).HyphenatedVRN && term.matches(VRN_PATTERN)) {
            term = term.replaceAll("(?<=[A-Za-z])(?=\\d)|(?<=\\d)(?=[A-Za-z])", "-");
        }
        return new String[]{term, item.Model};
    }

    @Override
    void OnRowClick(int position) {
        // The listener is read at tap time, since MainActivity sets it after construction.
        if (onItemClickListener != null) onItemClickListener.onItemClickListener(position);
    }
}
