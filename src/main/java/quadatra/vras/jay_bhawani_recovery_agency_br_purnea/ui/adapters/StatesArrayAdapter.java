package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.State;

import java.util.List;

/**
 * Suggestions of RegisterActivity's state picker. Each shows, matches and fills in by its name (State.toString).
 */
public class StatesArrayAdapter extends ArrayAdapter<State> {

    public StatesArrayAdapter(Context context, List<State> states) {
        super(context, android.R.layout.simple_dropdown_item_1line, states);
    }
}
