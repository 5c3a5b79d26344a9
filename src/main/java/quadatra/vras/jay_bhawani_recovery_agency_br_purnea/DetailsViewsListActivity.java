/*
 * Lists vehicle view records for one chosen app user between two dates, and opens either a single
 * record's detail screen or a PDF report for the same filter. Both date fields start at the
 * current date. A date pick, once both fields pass the yyyy-MM-dd check, or a user chosen from the
 * user list screen starts LoadData. LoadData clears the adapter, fetches the records with the
 * signed user's bearer token and appends them; a call counter makes sure only the latest request's
 * answer is shown. The toolbar menu passes the same dates and user id to DownloaderActivity.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.DetailsViewListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class DetailsViewsListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private TextView lblUserName;
    private ProgressBar progress_circular;
    /**
     * Adapter whose VehicleDetailsViews list this activity clears and refills directly, calling
     * notifyDataSetChanged after each change.
     */
    private DetailsViewListAdapter DetailsViewAdapter;
    private TextInputLayout txtIFrom,txtITo;
    private EditText txtFrom,txtTo;
    /**
     * The selected user's id. It is 0 until a user is picked in onActivityResult, and both
     * LoadData and the PDF report read it.
     */
    private int AppUserId = 0;
    /**
     * Counts LoadData calls. Only the answer to the latest call fills the list.
     */
    private int LoadCount = 0;

    private View.OnClickListener materialToolbar_OnBackClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // click on back button
            DetailsViewsListActivity.this.finish();
        }
    };
    /**
     * Reads the date fields at tap time, so the report uses whatever text they hold, even text
     * that IsValidated would reject. Returns false for every item.
     */
    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener=new Toolbar.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String strFromDate  = txtFrom.getText().toString();
            String strToDate =txtTo.getText().toString();
            Intent i;

            if(item.getItemId()==R.id.menu_details_view_pdf){
                String detailsViewReportApiUrl = getString(R.string.api_base_url) +
                        String.format("api/VehicleDetailsViews/GetVehicleDetailViewsReport?&FromDate=%s&ToDate=%s&AppUserId=%s&ReportFormat=%s",
                                strFromDate,strToDate,AppUserId,"pdf");
                i = new Intent(DetailsViewsListActivity.this, DownloaderActivity.class);
                i.putExtra("URL", detailsViewReportApiUrl);
                i.putExtra("Title", "DetailsViewReport");
                // The file name joins the user id and both dates: user 7 with from date F and to
                // date T gives details_view_report_7_F_T.pdf.
                i.putExtra("FileName", "details_view_report_" + AppUserId + "_" + strFromDate + "_" + strToDate + ".pdf");
                startActivity(i);
            }
            return false;
        }
    };



    /**
     * Sends each field of the tapped row as an extra under the same key DetailsViewManagerActivity
     * reads back. If a key is renamed on one side only, that field arrives as null, or as 0 for
     * the coordinates.
     */
    private AdapterView.OnItemClickListener lvList_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Open Details View Manager Activity
            VehicleDetailsView e = (VehicleDetailsView) parent.getItemAtPosition(position);
            // A null item at the tapped position opens nothing.
            if (e == null) {
                return;
            }
            Intent locationActivity = new Intent(DetailsViewsListActivity.this, DetailsViewManagerActivity.class);
            locationActivity.putExtra("VehicleDetailsViewId", e.VehicleDetailsViewId);
            locationActivity.putExtra("FullName", e.FullName);
            locationActivity.putExtra("Address", e.Address);
            locationActivity.putExtra("MobileNo", e.MobileNo);
            locationActivity.putExtra("ChasisNo", e.ChasisNo);
            locationActivity.putExtra("VehicleNo",e.VehicleNo);
            locationActivity.putExtra("Model",e.Model);
            locationActivity.putExtra("Latitude", e.Latitude);
            locationActivity.putExtra("Longitude", e.Longitude);
            locationActivity.putExtra("ViewedOn", e.ViewedOn);
            locationActivity.putExtra("CreatedOn", e.CreatedOn);
            startActivity(locationActivity);
        }
    };

    /**
     * monthOfYear is zero-based, like Calendar.MONTH, so it goes straight into cal.set. The picked
     * date is written as yyyy-MM-dd, and a reload happens only if both fields pass IsValidated.
     */
    DatePickerDialog.OnDateSetListener txtFrom_OnDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strFromDate=dateFormat.format(cal.getTime());
            txtFrom.setText(strFromDate);
            if (!IsValidated()) {
                return;
            }
            LoadData();
        }
    };
    /**
     * Same flow as the from-date listener, applied to the to field.
     */
    DatePickerDialog.OnDateSetListener txtTo_OnDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strToDate = dateFormat.format(cal.getTime());
            txtTo.setText(strToDate);

            if(!IsValidated()){
                return;
            }
            LoadData(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_views_list);
        // fetch ui
        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);
        txtIFrom = findViewById(R.id.txtIFrom);
        txtFrom = findViewById(R.id.txtFrom);
        txtITo = findViewById(R.id.txtITo);
        txtTo = findViewById(R.id.txtTo);
        lblUserName = findViewById(R.id.lblUserName);
        // event binding
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        // Initialize
        DetailsViewAdapter = new DetailsViewListAdapter(getApplicationContext());
        // Event Binding
        lvList.setOnItemClickListener(lvList_OnItemClickListener);
        // Bind UI
        lvList.setAdapter(DetailsViewAdapter);
        // Show Current Date
        String CurrentDate=App.GetCurrentDate_Server_Format();
        // Both fields start with the text from App.GetCurrentDate_Server_Format. No load runs
        // here, so the list stays empty until a date is picked or a user is chosen.
        txtFrom.setText(CurrentDate);
        txtTo.setText(CurrentDate);
    }
    /**
     * Clearing first makes old rows vanish at once, so appended results never mix with them. The
     * dates go into the query string as typed, and AppUserId is 0 if no user has been chosen.
     */
    private void LoadData(){
        // Clear Existing List
        DetailsViewAdapter.VehicleDetailsViews.clear();
        DetailsViewAdapter.notifyDataSetChanged();
        // Get Input Parameters
        String strFromDate  = txtFrom.getText().toString();
        String strToDate =txtTo.getText().toString();

        String url = getString(R.string.api_base_url);
        url+=String.format("api/VehicleDetailsViews/GetVehicleDetailViews?AppUserId=" + AppUserId + "&FromDate=%s&ToDate=%s",strFromDate,strToDate);

        progress_circular.setVisibility(View.VISIBLE);
        // The pre-increment gives each call its own number: two quick date picks make calls 1 and
        // 2, and when call 1's answer arrives LoadCount is already 2, so that answer is dropped.
        final int iLoad = ++LoadCount;
        final TypeToken<List<VehicleDetailsView>> returnType = new TypeToken<List<VehicleDetailsView>>() {
        };
        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(returnType)
                .withResponse()
                .setCallback(new FutureCallback<Response<List<VehicleDetailsView>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<VehicleDetailsView>> result) {
                        // An answer to an earlier call is dropped; the latest call's answer fills
                        // the list.
                        if (iLoad != LoadCount) return;
                        // The spinner is hidden only by the latest call's answer, so it stays
                        // visible while a newer request is pending.
                        progress_circular.setVisibility(View.GONE);
                        if(e!=null){
                            // A non-null exception means no usable response arrived, so the list
                            // stays empty and result is not read.
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected,Toast.LENGTH_LONG).show();
                            return;
                        }
                        // There is no exception  process data

                        int iResponseCode = result.getHeaders().code();
                        // Each non-200 status gets its own message, except that 401 and 403 share
                        // one.
                        switch (iResponseCode)
                        {
                            case 200:
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string. error_unauthorized,Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(), R.string. error_unauthorized,Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request,Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity,Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown,Toast.LENGTH_LONG).show();
                        }

                        if(iResponseCode != 200){
                            // Failed
                            return;
                        }
                        // Gson parses the body into a list through returnType; an empty list
                        // leaves the adapter empty.
                        List<VehicleDetailsView> res = result.getResult();
                        // Rows are appended, which relies on that clear at the start of LoadData
                        // and on dropping earlier calls' answers.
                        DetailsViewAdapter.VehicleDetailsViews.addAll(res);
                        DetailsViewAdapter.notifyDataSetChanged();
                    }
                });
    }

    public void txtFrom_OnClick(View v) {
        // get current date
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // create the datepicker dialog
        DatePickerDialog datePickerDialog = new  DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, txtFrom_OnDateSet, year, month, dayOfMonth);
        // Clears the dialog window's background so only the Holo dialog theme's own content is
        // drawn.
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();
    }
    public void txtTo_OnClick(View v) {
        // get current date
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // create the datepicker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,android.R.style.Theme_Holo_Light_Dialog_MinWidth,txtTo_OnDateSet, year, month, dayOfMonth);
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();
    }

    /**
     * Each field must match yyyy-MM-dd with a month from 01 to 12 and a day from 01 to 31; the
     * check is by pattern only. Both fields are checked even when the first one fails, so each
     * field gets its own error set or cleared.
     */
    public  boolean IsValidated(){
        boolean bIsValid=true;
        // From Date
        String strDate = txtFrom.getText().toString().trim();
        if(!strDate.matches("^\\d{4}\\-(0[1-9]|1[012])\\-(0[1-9]|[12][0-9]|3[01])$")){
            bIsValid=false;
            txtIFrom.setError("from");
        }else{
            bIsValid = bIsValid & true;
            txtIFrom.setError(null);
        }
        // To Date
        strDate = txtTo.getText().toString().trim();
        if(!strDate.matches("^\\d{4}\\-(0[1-9]|1[012])\\-(0[1-9]|[12][0-9]|3[01])$")){
            bIsValid=false;
            txtITo.setError("to");
        }else{
            bIsValid = bIsValid & true;
            txtITo.setError(null);
        }
        return  bIsValid;
    }

    /**
     * Opens the user list as a chooser with IsDialog set to true. The choice comes back through
     * onActivityResult with request code User_List_DIALOG_ACTIVITY.
     */
    public void btnUsers_OnClick(View v){
        Intent userListActivity = new Intent(DetailsViewsListActivity.this, UsersListActivity.class);
        userListActivity.putExtra("IsDialog", true);
        startActivityForResult(userListActivity, User_List_DIALOG_ACTIVITY);
    }
    private final static int User_List_DIALOG_ACTIVITY = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case User_List_DIALOG_ACTIVITY:
                // Only an OK result updates the screen; a cancelled chooser leaves the previous
                // user and list in place.
                if (resultCode == RESULT_OK) {
                    AppUserListItem user = new AppUserListItem();
                    user.AppUserId = data.getIntExtra("AppUserId", 1);
                    user.FirstName = data.getStringExtra("FirstName");
                    user.LastName = data.getStringExtra("LastName");
                    lblUserName.setText(user.FirstName + " " + user.LastName);
                    // AppUserId must be set before LoadData, because LoadData reads it to build
                    // the query. This load skips IsValidated and uses the dates as they stand.
                    AppUserId = user.AppUserId;
                    LoadData();
                }
                break;
        }
    }
}
