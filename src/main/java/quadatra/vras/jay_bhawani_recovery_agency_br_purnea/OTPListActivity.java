/*
 * Shows a searchable list of OTP records fetched from the server. LoadData requests the list with
 * the signed-in user's bearer token and stores the result in a master list. FilterRecords then
 * copies the matching rows into the adapter's own list. Each change to the search box text calls
 * FilterRecords again, so the master list is downloaded once and only the adapter's copy is
 * narrowed or restored. The adapter must exist before LoadData runs, because both methods write
 * straight into its list.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.OTP;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.OTPListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class OTPListActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;

    private OTPListAdapter OTPAdapter;
    /**
     * Master copy of the last successful download. The adapter's OTPs list holds only the rows
     * shown right now, so narrowing the view never discards data that a wider query needs later.
     */
    private List<OTP> OTPs = new ArrayList<>();

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Rebuilds the visible rows from the master list. The adapter list is emptied first, then
     * refilled with either every record or only those whose MobileNo contains the query.
     */
    private void FilterRecords(String query) {
        OTPAdapter.OTPs.clear();
        OTPAdapter.notifyDataSetChanged();

        // An empty query, such as clearing the search box or the call from LoadData, restores
        // every record.
        if (query.length() == 0) {
            OTPAdapter.OTPs.addAll(OTPs);
            OTPAdapter.notifyDataSetChanged();
            return;
        }

        // Both sides are lowercased, so the match ignores case. For example, the query "98" keeps
        // a record with MobileNo "9876543210" and drops one with "7700112233".
        final String FinalQuery = query.toLowerCase();
        for (OTP item : OTPs) {
            if (item.MobileNo.toLowerCase().contains(FinalQuery)) {
                OTPAdapter.OTPs.add(item);
            }
        }
        OTPAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otplist);
        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);

        setSupportActionBar(materialToolbar);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // The adapter is created before LoadData, because the download callback fills adapter.OTPs
        // through FilterRecords.
        OTPAdapter = new OTPListAdapter(getApplicationContext());
        lvList.setAdapter(OTPAdapter);

        LoadData();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_seizer_list_activity, menu);

        MenuItem item = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) item.getActionView();
        // Filtering runs on every text change rather than on submit. Returning false from both
        // callbacks leaves the SearchView's own default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                FilterRecords(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    private void LoadData() {
        // Visible rows are cleared before the request, so old rows are not shown while the spinner
        // is up.
        OTPAdapter.OTPs.clear();
        OTPAdapter.notifyDataSetChanged();

        String Url = getString(R.string.api_base_url) + "api/AppUsers/GetOTPs";

        progress_circular.setVisibility(View.VISIBLE);
        // Asynchronous GET with the signed-in user's bearer token, parsed as a list of OTP. The
        // callback runs when the request finishes or fails.
        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<OTP>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<OTP>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<OTP>> result) {
                        // The spinner is hidden first, so it disappears on every outcome.
                        progress_circular.setVisibility(View.GONE);

                        // A non-null exception means no usable response arrived. The status code
                        // is not read in that case, and only the connection message is shown.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int ResponseCode = result.getHeaders().code();
                        // 401 and 403 share the unauthorized message, 422 and 400 each have their
                        // own, and any other code other than 200 gets the generic one.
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

                        // On any code other than 200 the method stops here, and the visible list
                        // stays empty because it was cleared at the start of LoadData.
                        if (ResponseCode != 200)
                            return;

                        // The master list is replaced as a whole, and FilterRecords("") then
                        // copies every record into the adapter.
                        OTPs.clear();
                        OTPs.addAll(result.getResult());
                        FilterRecords("");
                    }
                });
    }
}
