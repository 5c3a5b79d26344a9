/*
 * Shows each payment QR code in the public QRCodes list as a photo row. The bank title and two
 * labelled detail lines are bound as text, and the QR picture loads from PhotoUrl, which joins the
 * base URL, the user id and the QR file name.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.QRCodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of QRCodeListActivity: a payment QR code with its bank, account, IFSC, UPI ids and mobile number.
 */
public class QRCodeListAdapter extends RowsRVAdapter<QRCodeList> {

    /**
     * Read by getItemCount and at each bind, so it must match what the RecyclerView was last told.
     */
    public List<QRCodeList> QRCodes = new ArrayList<>();

    public QRCodeListAdapter(Context context) {
        // The photo layout supplies the imgPhoto view that turns on the picture load in
        // onBindViewHolder.
        super(R.layout.layout_row_photo);
    }

    @Override
    List<QRCodeList> Items() {
        return QRCodes;
    }

    @Override
    String[] Lines(QRCodeList item) {
        // The labels keep the second and third lines non-empty, so those lines stay visible even
        // when their values are empty. Only the title line can be hidden.
        return new String[]{item.Title, "A/c: " + item.Accno + "   IFSC: " + item.IFSCCode, "UPI: " + item.UPIIDs + "   Mobile: " + item.MobileNo};
    }

    @Override
    String PhotoUrl(Context context, QRCodeList item) {
        // For example, user 2 with file "q.jpg" gives the base URL followed by
        // "DbContents/AppUsers/2/QRCodes/q.jpg".
        return context.getString(R.string.api_base_url) + "DbContents/AppUsers/" + item.AppUserId + "/QRCodes/" + item.QRFileName;
    }
}
