/*
 * Shows the feedback records the server holds for the firm's FeedbackPortalFirmId and lets the
 * user delete one after confirming. onCreate wires the toolbar and adapter, then calls LoadData
 * only when that firm id is non-zero. LoadData fetches the list with the signed user's bearer
 * token and fills the adapter's public Feedbacks list on HTTP 200. Tapping a row opens a dialog
 * whose "Yes" calls DeleteFeedBack, and a 200 reply to that clears the list and runs LoadData
 * again. The adapter's Feedbacks list is the only copy of the rows: the click listener reads it by
 * position, and both callbacks rewrite it.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Feedback;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.SeizerFeedbacklistAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class FeedbacksByUsListActivity extends AppCompatActivity {

    //private variables
    private MaterialToolbar materialToolbar;
    private RecyclerView lvList;
    private ProgressBar progress_circular;
    /**
     * Holds the shown rows in its public Feedbacks list. The row click handler and both network
     * callbacks use this list directly.
     */
    private SeizerFeedbacklistAdapter SeizerFeedbackAdapter;

    /**
     * Toolbar navigation only closes this screen.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            finish();
        }
    };
    /**
     * A tap never deletes at once. It opens a confirmation dialog, and only "Yes" sends the
     * request.
     */
    private SeizerFeedbacklistAdapter.OnItemClickListener lvList_OnItemClickListener = new SeizerFeedbacklistAdapter.OnItemClickListener() {
        @Override
        public void onItemClickListener(final int position) {
            // The record is looked up at tap time and captured as final, so the "Yes" handler
            // deletes the row that was tapped even if the list is refilled while the dialog is
            // open.
            final Feedback record = SeizerFeedbackAdapter.Feedbacks.get(position);

            // setCancelable(false) stops Back and outside touches from closing the dialog, so the
            // user must choose a button.
            new AlertDialog.Builder(FeedbacksByUsListActivity.this)
                    .setTitle("Delete Record")
                    .setMessage("Are you sure to delete record?")
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel only closes the dialog. The list and the server are left
                            // untouched.
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the id is sent. The row stays in the list until a 200 reply
                            // makes DeleteFeedBack reload everything.
                            DeleteFeedBack(record.FeedbackId);
                        }
                    }).create().show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedbacks_by_us_list);

        //Identify UI controls
        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lvList = findViewById(R.id.lvList);

        //Set listeners on UI
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        SeizerFeedbackAdapter = new SeizerFeedbacklistAdapter(getApplicationContext());
        // The listener is assigned straight to the adapter's field. It is set before the adapter
        // is attached so that taps on the first rows are already handled.
        SeizerFeedbackAdapter.onItemClickListener = lvList_OnItemClickListener;
        lvList.setAdapter(SeizerFeedbackAdapter);


        // A FeedbackPortalFirmId of 0 means no portal firm is set. Returning here skips LoadData,
        // so no request is made, the list stays empty and the progress bar is never shown.
        if (App.GetFirm(this).FeedbackPortalFirmId == 0) {
            Toast.makeText(getApplicationContext(), "Your app is not configured to view your feedbacks from portal. Please contact software support team", Toast.LENGTH_LONG).show();
            return;

        }
        LoadData();

    }

    /**
     * Clears the rows first, so old data disappears while loading. The URL puts the firm id in the
     * query; for example, id 7 gives ".../api/PortalFeedback/GetFeedbacksByFirm?FirmId=7". Ion
     * parses the JSON body into List<Feedback> through the TypeToken, and withResponse exposes the
     * status code.
     */
    private void LoadData() {
        SeizerFeedbackAdapter.Feedbacks.clear();
        SeizerFeedbackAdapter.notifyDataSetChanged();
        String url = getString(R.string.api_base_url) + "api/PortalFeedback/GetFeedbacksByFirm?FirmId=" + App.GetFirm(this).FeedbackPortalFirmId;
        progress_circular.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(url)
                .addHeader("Authorization",App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Feedback>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Feedback>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Feedback>> result) {



                        // The progress bar is hidden before any branch, so it disappears on
                        // success, failure and error codes alike.
                        progress_circular.setVisibility(View.GONE);

                        // Any exception Ion reports, whether from the connection or from parsing
                        // the body, shows the not-connected message and leaves the list empty.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The switch only chooses a message: 401 and 403 both show the
                        // unauthorized text, and 200 shows nothing. The check after it decides
                        // whether to continue.
                        int responseCode = result.getHeaders().code();
                        switch (responseCode) {
                            case 403: {

                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 422: //unprocessable entity
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 400: {
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 401: {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 200: //ok
                            {
                                break;
                            }
                            default: {
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // On any non-200 code the list stays empty, as it was cleared at the start
                        // of LoadData.
                        if (responseCode != 200) {
                            return;
                        }
                        // Clearing again makes this result replace, not add to, whatever the list
                        // holds when the reply arrives, for example rows from another load that
                        // finished first.
                        SeizerFeedbackAdapter.Feedbacks.clear();
                        SeizerFeedbackAdapter.Feedbacks.addAll(result.getResult());
                        SeizerFeedbackAdapter.notifyDataSetChanged();



                    }
                });
    }

    /**
     * Sends the id as a GET query parameter. The body is read as a string only so that
     * withResponse can give the status code, and the text itself is not used. No progress bar is
     * shown for this request.
     */
    private void DeleteFeedBack(int FeedbackId) {

        String url = getString(R.string.api_base_url) + "api/PortalFeedback/DeleteFeedback?FeedbackId=" + FeedbackId;
        Ion.with(this)
                .load("GET", url)
                .addHeader("Authorization",App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {


                        if (e!=null)
                        {

                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Same mapping as in LoadData, except that 400 shows its own fixed text
                        // instead of the bad-request resource.
                        int responseCode = result.getHeaders().code();
                        switch (responseCode) {
                            case 403: {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 422: //unprocessable entity
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 400: //bad request
                            {
                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 401: //unauthorized
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 200: //ok
                            {
                                break;
                            }
                            default: {
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        // On failure the current rows are left as they are.
                        if (responseCode != 200) {

                            return;
                        }
                        //Record deleted successfully
                        SeizerFeedbackAdapter.Feedbacks.clear();
                        SeizerFeedbackAdapter.notifyDataSetChanged();

                        LoadData();
                        // The toast appears as soon as the reload request starts, before its rows
                        // arrive.
                        Toast.makeText(getApplicationContext(), "Selected has been deleted.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
