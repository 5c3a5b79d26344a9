/*
 * Works out this month's bill. LoadData fetches the subscriptions dated within the current
 * calendar month into the list, and GetFirmInfo fetches the firm's billing type and rate. The two
 * requests start together and may finish in either order, so the shared fields BillTypeId,
 * BillRate and itemCount let whichever finishes second fill in the total. Billing type 1
 * multiplies the subscription count by the rate, type 2 shows the rate as a flat amount, and any
 * other type leaves the type and total labels unchanged. btnPay_OnClick opens a URL from a string
 * resource in an outside app.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.SubscriptionsListDateAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Calendar;
import java.util.List;

public class BillCalculateActivity extends AppCompatActivity {

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BillCalculateActivity.this.finish();
        }
    };

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;
    private TextView lblBillingType;
    private TextView lblSubscriptions;
    private TextView lblRate;
    private TextView lblTamount;
    Button btnPay;
    private SubscriptionsListDateAdapter SubscriptionsLAdapter;
    /**
     * Set only once the subscriptions arrive; a non-null value tells the firm callback that the
     * count is ready.
     */
    String itemCount;
    /**
     * Null until the firm loads; it is read only when BillTypeId is 1, which is set in the same
     * step.
     */
    Double BillRate;
    /**
     * Stays 0 until the firm loads, and 0 matches neither billing branch.
     */
    int BillTypeId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_calculate);

        this.materialToolbar = findViewById(R.id.materialToolbar);
        this.lvList = findViewById(R.id.lvSList);
        this.progress_circular = findViewById(R.id.progress_circular);
        this.lblBillingType = findViewById(R.id.lblBillingType);
        this.lblSubscriptions = findViewById(R.id.lblSubscriptions);
        this.lblRate = findViewById(R.id.lblRate);
        this.lblTamount = findViewById(R.id.lblTamount);
        this.btnPay = findViewById(R.id.btnPay);

        this.materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        this.SubscriptionsLAdapter = new SubscriptionsListDateAdapter(this.getApplicationContext());

        this.lvList.setAdapter(SubscriptionsLAdapter);

        // Both calls are asynchronous; the order here does not decide which callback runs first.
        GetFirmInfo();
        LoadData();

    }

    private void LoadData() {
        SubscriptionsLAdapter.Subscriptions.clear();
        SubscriptionsLAdapter.notifyDataSetChanged();

        // first day of the current month
        Calendar from = Calendar.getInstance();

        // Keeps the current month and year and moves to day 1; the time of day stays, but %tF
        // prints only the date as yyyy-MM-dd.
        from.set(Calendar.DAY_OF_MONTH, 1);

        String FromDate = String.format("%tF", from.getTime());

        // gets the last day of this month

        Calendar to = Calendar.getInstance();

        // getActualMaximum gives the real length of this month, e.g. 28 or 29 for February and 30
        // for April, so the range covers the whole month.
        to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));

        String ToDate = String.format("%tF", to.getTime());


        // Both dates are yyyy-MM-dd strings, made only of digits and hyphens, so they go into the
        // query without further encoding.
        String url = getString(R.string.api_base_url) + String.format("api/Subscriptions/GetSubscriptionsByDate?FromDate=%s&ToDate=%s",FromDate,ToDate);

        progress_circular.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Subscription>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Subscription>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Subscription>> result) {

                        progress_circular.setVisibility(View.GONE);
                        if (e!=null) {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int code = result.getHeaders().code();
                        switch (code) {
                            case 200: break;
                            case 422: Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show(); break;
                            case 401: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 403: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 400: Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show(); break;
                            default: Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if (code != 200) return;

                        List<Subscription> list = result.getResult();
                        SubscriptionsLAdapter.Subscriptions.addAll(list);
                        SubscriptionsLAdapter.notifyDataSetChanged();

                        // The adapter was emptied before the request, so the count is exactly the
                        // rows just loaded.
                        itemCount = String.valueOf(SubscriptionsLAdapter.getCount());
                        lblSubscriptions.setText(itemCount);

                        // Runs only if the firm has already arrived; otherwise BillTypeId is still
                        // 0 and the firm callback computes the total. E.g. 12 subscriptions at a
                        // rate of 50.0 give 12 * 50.0 = 600.0, shown as "600.0".
                        if(BillTypeId == 1){
                            String totalAmount = String.valueOf(SubscriptionsLAdapter.getCount() * BillRate);
                            lblTamount.setText(totalAmount);
                        }
                    }
                });

    }

    private void GetFirmInfo() {
        String url = getString(R.string.api_base_url) + "api/Firm/GetFirm";
        Ion.with(this)
                .load(url)
                .as(new TypeToken<Firm>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<Firm>>(){
                    @Override
                    public void onCompleted(Exception e, Response<Firm> result) {
                        if (e!=null) {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int code = result.getHeaders().code();
                        switch (code) {
                            case 200: break;
                            case 422: Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show(); break;
                            case 401: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 403: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 400: Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show(); break;
                            // Unlike the list request, the unknown case prefixes the status code,
                            // e.g. a 500 shows "[500]" before the message.
                            default: Toast.makeText(getApplicationContext(),"[" + String.valueOf(code) + "]"
                                    + getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                        }
                        if (code != 200) return;
                        Firm firm = result.getResult();
                        // A 200 whose body yields no firm still gives null here, so this guard
                        // stops before the fields are read.
                        if (firm == null) {
                            Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Stored for LoadData's callback, which needs them if the subscriptions
                        // arrive after this point.
                        BillTypeId = firm.BillingTypeId;
                        BillRate = firm.BillingAmount;

                        String BillAmount = String.valueOf(BillRate);
                        lblRate.setText(BillAmount);

                        if(BillTypeId == 1){
                            lblBillingType.setText("Subscriptions");
                            // itemCount is non-null only once the subscriptions callback has run,
                            // so the total is computed here only when the count is already known.
                            if (itemCount != null) lblTamount.setText(String.valueOf(SubscriptionsLAdapter.getCount() * BillRate));
                        } else if (BillTypeId == 2) {
                            lblBillingType.setText("Package");
                            // A package bills the flat amount, whatever the number of
                            // subscriptions.
                            lblTamount.setText(BillAmount);
                        }
                    }
                });
    }

    public void btnPay_OnClick(View view) {

        // ACTION_VIEW with a URL lets the system pick an app to open it, such as a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.bank_details_url)));
        // resolveActivity returns null when no installed app can handle the intent; skipping
        // startActivity then avoids ActivityNotFoundException, and the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
