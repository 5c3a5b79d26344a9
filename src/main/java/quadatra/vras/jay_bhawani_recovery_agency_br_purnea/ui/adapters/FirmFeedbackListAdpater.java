package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

/**
 * Rows of FeedbackListActivity: the same feedback rows as SeizerFeedbacklistAdapter, with no
 * click listener set.
 */
public class FirmFeedbackListAdpater extends SeizerFeedbacklistAdapter {

    public FirmFeedbackListAdpater(Context context) {
        super(context);
    }
}
