/*
 * Shows each vehicle photo in the public VehiclePhotos list as a photo row with a title and a
 * date. RowsRVAdapter binds the text and loads the picture from PhotoUrl, which puts the
 * confirmation id and the file name into the server path.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehiclePhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ConfirmedVehicleManagerActivity's vehicle photo list: the photo, its title and date.
 */
public class VehiclePhotosRVAdapter extends RowsRVAdapter<VehiclePhoto> {

    /**
     * Read by getItemCount and at each bind, so it must match what the RecyclerView was last told.
     */
    public List<VehiclePhoto> VehiclePhotos = new ArrayList<>();

    public VehiclePhotosRVAdapter(Context context) {
        // The photo layout makes the base class look up imgPhoto and load PhotoUrl on every bind.
        super(R.layout.layout_row_photo);
    }

    @Override
    List<VehiclePhoto> Items() {
        return VehiclePhotos;
    }

    @Override
    String[] Lines(VehiclePhoto item) {
        // Length 10 keeps only the date part of the server timestamp.
        return new String[]{item.Title, RowsAdapter.DateText(item.CreatedOn, 10)};
    }

    @Override
    String PhotoUrl(Context context, VehiclePhoto item) {
        // For example, confirmation 1 with file "a.jpg" gives the base URL followed by
        // "DbContents/Confirmations/1/VehiclePhotos/a.jpg". This differs from
        // DocumentPhotosRVAdapter only in the folder name.
        return context.getString(R.string.api_base_url) + "DbContents/Confirmations/" + item.ConfirmationId + "/VehiclePhotos/" + item.FileName;
    }
}
