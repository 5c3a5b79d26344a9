/*
 * Shows each KYC in the public KYCs list as a photo row. RowsRVAdapter inflates the photo layout,
 * fills its text lines from Lines, and loads the picture from the address PhotoUrl builds from the
 * server base URL, the user id and the file name.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserKyc;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of MyAccountActivity's KYC list: the KYC photo, its title and date.
 */
public class AppUserKYCRVAdapter extends RowsRVAdapter<AppUserKyc> {

    public List<AppUserKyc> KYCs = new ArrayList<>();

    public AppUserKYCRVAdapter(Context context) {
        // layout_row_photo has an imgPhoto view, and its presence is what makes the base class
        // load PhotoUrl for each bound row.
        super(R.layout.layout_row_photo);
    }

    @Override
    List<AppUserKyc> Items() {
        return KYCs;
    }

    @Override
    String[] Lines(AppUserKyc item) {
        // Cutting to 10 characters keeps only the date, so "2024-05-01T10:30:00" shows as
        // "2024-05-01".
        return new String[]{item.Title, RowsAdapter.DateText(item.CreatedOn, 10)};
    }

    @Override
    String PhotoUrl(Context context, AppUserKyc item) {
        // For example, user 2 with file "a.jpg" gives the base URL followed by
        // "DbContents/AppUsers/2/KYCs/a.jpg".
        return context.getString(R.string.api_base_url) + "DbContents/AppUsers/" + item.AppUserId + "/KYCs/" + item.FileName;
    }
}
