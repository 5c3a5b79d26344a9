/*
 * Shows each document photo in the public DocumentPhotos list as a photo row with a title and a
 * date. RowsRVAdapter binds the text and loads the picture from PhotoUrl, which puts the
 * confirmation id and the file name into the server path.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DocumentPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of ConfirmedVehicleManagerActivity's document list: the document photo, its title and date.
 */
public class DocumentPhotosRVAdapter extends RowsRVAdapter<DocumentPhoto> {

    /**
     * Read by getItemCount and at each bind, so it must hold every item the RecyclerView was told
     * about.
     */
    public List<DocumentPhoto> DocumentPhotos = new ArrayList<>();

    public DocumentPhotosRVAdapter(Context context) {
        // The photo layout makes the base class look up imgPhoto and load PhotoUrl on every bind.
        super(R.layout.layout_row_photo);
    }

    @Override
    List<DocumentPhoto> Items() {
        return DocumentPhotos;
    }

    @Override
    String[] Lines(DocumentPhoto item) {
        // Length 10 keeps only the date part of the server timestamp.
        return new String[]{item.Title, RowsAdapter.DateText(item.CreatedOn, 10)};
    }

    @Override
    String PhotoUrl(Context context, DocumentPhoto item) {
        // For example, confirmation 1 with file "a.jpg" gives the base URL followed by
        // "DbContents/Confirmations/1/DocumentPhotos/a.jpg".
        return context.getString(R.string.api_base_url) + "DbContents/Confirmations/" + item.ConfirmationId + "/DocumentPhotos/" + item.FileName;
    }
}
