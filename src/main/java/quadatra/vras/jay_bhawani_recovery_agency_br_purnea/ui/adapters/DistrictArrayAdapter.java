package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.District;

import java.util.List;

/**
 * Suggestions of RegisterActivity's district picker. Each shows, matches and fills in by its name (District.toString).
 */
public class DistrictArrayAdapter extends ArrayAdapter<District> {

    public DistrictArrayAdapter(Context context, List<District> districts) {
        super(context, android.R.layout.simple_dropdown_item_1line, districts);
    }
}
