package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Tehsil;

import java.util.List;

/**
 * Suggestions of RegisterActivity's tehsil picker. Each shows, matches and fills in by its name (Tehsil.toString).
 */
public class TehsilsArrayAdapter extends ArrayAdapter<Tehsil> {

    public TehsilsArrayAdapter(Context context, List<Tehsil> tehsils) {
        super(context, android.R.layout.simple_dropdown_item_1line, tehsils);
    }
}
