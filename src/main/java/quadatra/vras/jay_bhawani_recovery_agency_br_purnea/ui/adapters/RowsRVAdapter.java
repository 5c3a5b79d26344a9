/*
 * Binds a RecyclerView from a subclass's list. Each row is inflated from the layout passed to the
 * constructor, and its text lines are filled through RowsAdapter.SetLines. An imgPhoto view is
 * loaded from PhotoUrl only when the layout has one. Taps go to OnRowClick with the row's current
 * position. Subclasses decide the list, the lines and, where they need them, the photo URL and the
 * click handling.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;

import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * Base of the RecyclerView adapters: a text row (layout_row_text) or a photo row
 * (layout_row_photo), whose image Ion loads from PhotoUrl, with default_pic on error.
 */
abstract class RowsRVAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The layout resource each holder inflates. Whether it contains imgPhoto decides whether
     * onBindViewHolder loads a picture.
     */
    private final int Layout;

    /**
     * Subclasses pass layout_row_text or layout_row_photo. The layout must contain the three line
     * labels SetLines looks up.
     */
    RowsRVAdapter(int layout) {
        Layout = layout;
    }

    abstract List<T> Items();

    abstract String[] Lines(T item);

    /** Only photo rows call it. */
    String PhotoUrl(Context context, T item) {
        // onBindViewHolder asks for this only when the row has an imgPhoto view, so text-row
        // subclasses can leave it as is.
        return null;
    }

    /** A tapped row; only the adapters with an onItemClickListener pass it on. */
    void OnRowClick(int position) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single anonymous holder type serves every row, since views are found by id on itemView
        // at bind time. The listener is attached once per holder, not once per bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(Layout, parent, false)) {};
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time because a holder is reused for other items.
                // NO_POSITION, which occurs while the row is being removed or rebound, is ignored,
                // so OnRowClick never gets an invalid index.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) OnRowClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Items() is read again at each bind, so the subclass's list must still hold position when
        // RecyclerView binds it.
        T item = Items().get(position);
        RowsAdapter.SetLines(holder.itemView, Lines(item));
        // Text layouts have no imgPhoto, so findViewById returns null and no load starts for them.
        ImageView imgPhoto = holder.itemView.findViewById(R.id.imgPhoto);
        if (imgPhoto != null) {
            // A load starts on every bind, including rebinds of a reused holder. default_pic
            // replaces the picture when the load fails.
            Ion.with(imgPhoto.getContext())
                    .load(PhotoUrl(imgPhoto.getContext(), item))
                    .withBitmap()
                    .error(R.drawable.default_pic)
                    .intoImageView(imgPhoto);
        }
    }

    @Override
    public int getItemCount() {
        // Follows the live list size, so adding to the list changes the count the RecyclerView
        // sees the next time it asks.
        return Items().size();
    }
}
