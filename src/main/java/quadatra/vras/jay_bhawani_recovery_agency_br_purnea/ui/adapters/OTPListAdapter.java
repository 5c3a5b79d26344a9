package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.OTP;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of OTPListActivity: mobile number, the OTP sent to it and its expiry.
 */
public class OTPListAdapter extends RowsAdapter<OTP> {

    public List<OTP> OTPs = new ArrayList<>();

    public OTPListAdapter(Context context) {
    }

    @Override
    List<OTP> Items() {
        return OTPs;
    }

    @Override
    String[] Lines(OTP item) {
        return new String[]{item.MobileNo, "OTP: " + item.OTPNo, "Expires: " + DateText(item.ExpiredOn, 16)};
    }
}
