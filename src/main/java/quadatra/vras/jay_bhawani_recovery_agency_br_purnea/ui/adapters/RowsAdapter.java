package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;

import java.util.List;

/**
 * Base of the ListView and GridView adapters. The rows come straight from the subclass's public
 * list, so each row is one item, and getItem returns the model the activities cast.
 */
abstract class RowsAdapter<T> extends BaseAdapter {

    private static final int[] LINE_IDS = {R.id.lblLine1, R.id.lblLine2, R.id.lblLine3};

    abstract List<T> Items();

    /** The texts of the row's lines, first line first; a null or empty line is hidden. */
    abstract String[] Lines(T item);

    @Override
    public int getCount() {
        return Items().size();
    }

    @Override
    public T getItem(int position) {
        return Items().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_row_text, parent, false);
        }
        SetLines(convertView, Lines(getItem(position)));
        return convertView;
    }

    static void SetLines(View row, String[] lines) {
        for (int i = 0; i < LINE_IDS.length; i++) {
            TextView lbl = row.findViewById(LINE_IDS[i]);
            String text = i < lines.length ? lines[i] : null;
            lbl.setText(text);
            lbl.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** The non-empty parts joined by the separator, e.g. "Ram", "", "Kumar" gives "Ram Kumar". */
    static String Join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }

    /** A server date-time such as "2024-05-01T10:30:00" cut to its first length characters, with a space for the T. */
    static String DateText(String dateTime, int length) {
        if (dateTime == null) return null;
        return dateTime.replace('T', ' ').substring(0, Math.min(length, dateTime.length()));
    }
}
