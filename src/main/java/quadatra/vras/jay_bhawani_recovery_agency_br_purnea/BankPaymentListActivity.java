/*
 * Shows the payment methods fetched from the server in a list. onCreate binds the views and
 * attaches an adapter whose own list backs the rows, then LoadData empties that list, shows the
 * spinner and sends an authorized GET. The callback hides the spinner and, only on HTTP 200,
 * appends the parsed items and refreshes the view; any other outcome leaves the list empty and
 * shows a message.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.BankPaymentList;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.BankPaymenyListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class BankPaymentListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;
    private List<BankPaymentList> BankPaymentLists;
    private BankPaymenyListAdapter PaymentListAdapter;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BankPaymentListActivity.this.finish();
        }
    };

    public BankPaymentListActivity() {
        BankPaymentLists = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_payment_list);

        this.materialToolbar = findViewById(R.id.materialToolbar);
        this.lvList = findViewById(R.id.lvList);
        this.progress_circular = findViewById(R.id.progress_circular);
        setSupportActionBar(this.materialToolbar);
        this.materialToolbar.setNavigationOnClickListener(
                this.materialToolbar_OnBackClick);

        // The rows come from the adapter's own BankPaymentLists field, which LoadData fills.
        this.PaymentListAdapter = new BankPaymenyListAdapter(this.getApplicationContext());
        this.lvList.setAdapter(PaymentListAdapter);
        LoadData();
    }

    private void LoadData() {
        // Cleared and redrawn before the request so old rows are not shown while a reload is in
        // flight.
        PaymentListAdapter.BankPaymentLists.clear();
        PaymentListAdapter.notifyDataSetChanged();

        String url = getString(R.string.api_base_url) + "api/PaymentMethods/GetPaymentMethods";

        progress_circular.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<BankPaymentList>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<BankPaymentList>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<BankPaymentList>> result) {
                        // Hidden first so the spinner stops on every outcome, including a failed
                        // request.
                        progress_circular.setVisibility(View.GONE);
                        // A non-null exception means the request produced no usable response, so
                        // result is not read and the connection message is shown.
                        if (e!=null) {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int code = result.getHeaders().code();
                        // 401 and 403 share the unauthorized message; any code not listed, e.g.
                        // 500, shows the generic one.
                        switch (code) {
                            case 200: break;
                            case 422: Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show(); break;
                            case 401: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 403: Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show(); break;
                            case 400: Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show(); break;
                            default: Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }
                        // Needed apart from the switch because its cases break only out of the
                        // switch; every non-200 code stops here after its toast.
                        if (code != 200) return;
                        List<BankPaymentList> list = result.getResult();
                        PaymentListAdapter.BankPaymentLists.addAll(list);
                        PaymentListAdapter.notifyDataSetChanged();
                    }
                });

    }

}
