/*
 * Fetches the feedback records for the mobile or Aadhar number in the AdharCardNo extra and shows
 * them in a RecyclerView through FirmFeedbackListAdpater. onCreate binds the views, attaches the
 * adapter and calls LoadData. LoadData empties the adapter's Feedbacks list, sends an authorized
 * request, and on a 200 reply replaces the list with the parsed results. Any other outcome shows a
 * toast and leaves the list empty.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Feedback;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.FirmFeedbackListAdpater;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class FeedbackListActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ProgressBar progress_circular;
    private RecyclerView lvList;
    /**
     * Set from the intent in onCreate and added, as it is, to the query string in LoadData.
     */
    private String AdharCardNo;
    /**
     * Its public Feedbacks list is the adapter's data; LoadData changes it directly and then calls
     * notifyDataSetChanged.
     */
    private FirmFeedbackListAdpater FirmFeedbackAdapter;

    //region OnCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_list);

        //Initialize form elements
        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lvList = findViewById(R.id.lvList);

        //Set Event Handlers to the elements
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        //Catch the intent, Get data from previous page
        AdharCardNo = getIntent().getStringExtra("AdharCardNo");

        //Set adapter to Items list
        FirmFeedbackAdapter = new FirmFeedbackListAdpater(getApplicationContext());
        // Must be created before LoadData runs, because LoadData clears FirmFeedbackAdapter's list
        // straight away.
        lvList.setAdapter(FirmFeedbackAdapter);

        //Render the list
        LoadData();
    }
    //endregion

    //region Get Data
    private void LoadData() {
        //Clear previous data
        FirmFeedbackAdapter.Feedbacks.clear();
        // Clearing before the request means a failed load shows an empty list rather than rows
        // from an earlier load.
        FirmFeedbackAdapter.notifyDataSetChanged();

        //Sending Server Request
        final String Url = getString(R.string.api_base_url) + "api/PortalFeedback/GetSeizerFeedbackByMobileOrAdhar?MobileOrAadharNo=" + AdharCardNo;

        //Show The Progress
        progress_circular.setVisibility(View.VISIBLE);
        // Sends the signed user's bearer token and parses the JSON reply as a list of Feedback.
        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Feedback>>() {
                }).withResponse().setCallback(new FutureCallback<Response<List<Feedback>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<Feedback>> result) {
                //Hide The Progress
                progress_circular.setVisibility(View.GONE);

                //Check Server Request is successful or failed
                if (e != null) {
                    // Every transport failure is reported as no internet connection.
                    Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                    return;
                }

                // 401 and 403 share the unauthorized message. The switch only chooses a toast; the
                // check after it stops processing.
                switch (result.getHeaders().code()) {
                    case 200:
                        break;
                    case 401:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 403:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 400:
                        Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        break;
                    case 422:
                        Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        break;
                }

                if (result.getHeaders().code() != 200) return;

                //Feed Submitted Data to the List
                FirmFeedbackAdapter.Feedbacks.clear();
                FirmFeedbackAdapter.Feedbacks.addAll(result.getResult());
                FirmFeedbackAdapter.notifyDataSetChanged();
            }
        });
    }
    //endregion

    //region Toolbar Click Events
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //endregion
}
