package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, since the activity sets it after construction.
                int position = holder.getBindingAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClickListener(position);
                }
            }
        });
        return holder;
    }
}
