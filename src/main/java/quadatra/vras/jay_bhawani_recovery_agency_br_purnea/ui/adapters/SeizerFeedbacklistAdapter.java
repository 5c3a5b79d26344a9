package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Feedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the portal feedbacks (FeedbacksByUsListActivity): title, description, and who it is
 * about. A tapped row is reported to onItemClickListener with its position in Feedbacks.
 */
public class SeizerFeedbacklistAdapter extends RowsRVAdapter<Feedback> {

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    public List<Feedback> Feedbacks = new ArrayList<>();
    public OnItemClickListener onItemClickListener;

    public SeizerFeedbacklistAdapter(Context context) {
        super(R.layout.layout_row_text);
    }

    @Override
    List<Feedback> Items() {
        return Feedbacks;
    }

    @Override
    String[] Lines(Feedback item) {
        return new String[]{item.Title, item.Description, RowsAdapter.Join(" | ", item.FullName, item.MobileNo, item.AdharCardNo, RowsAdapter.DateText(item.CreatedOn, 10))};
    }

    @Override
    void OnRowClick(int position) {
        // The listener is read at tap time, since the activity sets it after construction.
        if (onItemClickListener != null) onItemClickListener.onItemClickListener(position);
    }
}
