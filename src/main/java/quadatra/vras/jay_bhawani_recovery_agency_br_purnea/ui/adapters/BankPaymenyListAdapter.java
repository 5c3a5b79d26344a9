package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.BankPaymentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of BankPaymentListActivity: one bank payment method, with its account, IFSC, UPI ids and mobile number.
 */
public class BankPaymenyListAdapter extends RowsAdapter<BankPaymentList> {

    public List<BankPaymentList> BankPaymentLists = new ArrayList<>();

    public BankPaymenyListAdapter(Context context) {
    }

    @Override
    List<BankPaymentList> Items() {
        return BankPaymentLists;
    }

    @Override
    String[] Lines(BankPaymentList item) {
        return new String[]{item.Title, "A/c: " + item.Accno + "   IFSC: " + item.IFSCCode, "UPI: " + item.UPIIDs + "   Mobile: " + item.MobileNo};
    }
}
