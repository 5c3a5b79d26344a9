/*
 * Fetches the list of payment QR code photos from the server and shows them in a RecyclerView.
 * onCreate attaches an empty adapter and then calls LoadData. On HTTP 200, LoadData replaces the
 * adapter's QRCodes list and refreshes the view; other status codes and network errors only show a
 * toast. A separate handler opens the bank payment list screen.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.QRCodeList;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.QRCodeListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class QRCodeListActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private RecyclerView lvList;
    private ProgressBar progress_circular;

    /**
     * Holds the QR code rows; LoadData writes directly into its QRCodes list.
     */
    private QRCodeListAdapter QRListAdapter;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);

        setSupportActionBar(materialToolbar);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // The adapter is attached before LoadData, so the view starts empty and the callback only
        // has to swap the data.
        QRListAdapter = new QRCodeListAdapter(getApplicationContext());
        lvList.setAdapter(QRListAdapter);

        LoadData();
    }

    /**
     * Opens the bank payment list screen. It has the public void (View) signature that a layout's
     * onClick attribute requires.
     */
    public void btnBankPayment_OnClick(View v) {
        Intent i = new Intent(this, BankPaymentListActivity.class);
        startActivity(i);
    }

    private void LoadData() {
        String Url = getString(R.string.api_base_url) + "api/PaymentMethods/GetQRCodePhotosList";

        progress_circular.setVisibility(View.VISIBLE);
        // Asynchronous GET with the signed-in user's bearer token, parsed as a list of QRCodeList.
        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<QRCodeList>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<QRCodeList>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<QRCodeList>> result) {
                        // The spinner is hidden first, so it disappears whether the request
                        // succeeds or fails.
                        progress_circular.setVisibility(View.GONE);

                        // A non-null exception means no response to inspect, so only the
                        // connection message is shown.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int ResponseCode = result.getHeaders().code();
                        // 401 and 403 share the unauthorized message, and any code not listed
                        // falls to the generic error.
                        switch (ResponseCode) {
                            case 200:
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // On any code other than 200 the adapter is left untouched.
                        if (ResponseCode != 200)
                            return;

                        // The list is cleared before adding, so a later load replaces the rows
                        // instead of appending duplicates.
                        QRListAdapter.QRCodes.clear();
                        QRListAdapter.QRCodes.addAll(result.getResult());
                        QRListAdapter.notifyDataSetChanged();
                    }
                });
    }
}
