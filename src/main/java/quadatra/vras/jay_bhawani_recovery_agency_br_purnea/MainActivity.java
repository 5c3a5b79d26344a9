/*
 * Runs the main search screen for vehicle records. A typed registration fragment (four digits) or
 * chassis fragment (five characters) is looked up through the HTTP API with Ion or in the local
 * DbHelper, depending on the OfflineSearch setting. Results are deduplicated by term into Records,
 * then sorted, filtered and laid out in one or two columns in the RecyclerView. Tapping an item
 * loads its details into the admin or the user layout, and each view is posted to the server or
 * queued in the local database. A broadcast receiver fed by CheckForNewDataService is registered
 * from onStart to onStop and keeps the firm, user rights, device check and sync button current,
 * while location updates run from onCreate to onDestroy and feed static coordinates into the view
 * logs.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordDetails;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordListTermItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordListTermWithFinanceItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.CheckForNewDataService;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.RecordBranchesListAdapter;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.RecordTermListItemRVAdapter;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    // region ... V ................................................................................
    private static final int SETTINGS_DIALOG_ACTIVITY = 1;
    /**
     * mcv_alert is the card around lblAlert that SetAlert shows or hides; btnManageSeizer follows
     * IsAdmin, and btnSync is shown only when the broadcast reports new data.
     */
    private MaterialCardView mcv_alert, btnManageSeizer, btnSync;
    private RecyclerView recycle_view_1;
    /**
     * Labels ending in _U belong to the user details view and labels ending in _A, or unsuffixed,
     * to the admin details view; lblBranch is written by both detail loaders, and the confirmation
     * for non-admins reads it.
     */
    private TextView lblAlert, lbl_firm_name, lbl_firm_contact, lbl_firm_address, lblVehicleNo_U, lblChassisNo_U,
            lblModel_U, lblEngineNo_U, lblCustomerName_U, lblAgency_U, lblAgencyContact_U, lblAgencyAddress_U,
            lblRecordStatus_U, lblRecordStatus_A, lblVehicleNo_A, lblChassisNo_A, lblModel_A, lblEngineNo_A,
            lblCustomerName_A, lblCustomerAddress, lblBranch, lblFirstContactDetails, lblSecondContactDetails,
            lblThirdContactDetails, lblAgreementNo, lblBucket, lblGv, lblOD, lblRegion, lblArea, lblBranch_Imptd,
            lblFirstContact_Excel, lblSecondContact_Excel, lblThirdContact_Excel, lblFourthContact_Excel,
            lblResultShowing, lblOfflineStatus, lblSec9Available, lblSec17Available, lblTBRFlag, lblSeasoning,
            lblSenderMailId1, lblSenderMailId2, lblExecutiveName, lblPOS, lblTOSS, lblCustomerContactNos,
            lblRemainingDays, lblNoOfflineRecords, lblRemark, lblFinance, lblUploadedon;
    /**
     * Three mutually exclusive containers; together with recycle_view_1 they are switched only
     * through SetViewType, and back navigation reads their visibility to decide where to go.
     */
    private View view_home, view_details_user, view_details_admin;
    /**
     * The search box triggers a new lookup, while the filter box only narrows the already loaded
     * Records locally.
     */
    private EditText txt_search_term, txt_filter_term;
    private BottomNavigationView bottom_navigation_view;
    /**
     * cbChecksToggle shows or hides all the other boxes; each of those boxes, when checked, adds
     * its field's line to the text built by btn_copy_selected_content.
     */
    private CheckBox cbChecksToggle, cbVeicleNo, cbChassisNo, cbModel, cbEngineNo, cbAgreementNo, cbCustName,
            cbCustAddress, cbBucket, cbGV, cbOD, cbRegion, cbArea, cbBranch, cbLevel1, cbLevel2, cbLevel3, cbLevel4,
            cbFinanceBranch, cbContact1, cbContact2, cbContact3, cbSec9Available, cbSec17Available, cbTBRFlag,
            cbSeasoning, cbMailId1, cbMailId2, cbExecutiveName, cbPOS, cbTOSS, cbCustContactNos, cbRemark, cbUploadedOn, cbFinance;
    /**
     * The password and branches sheets are built once in onCreate and reused through show and
     * hide; the messaging sheet is rebuilt on each tap of its menu item.
     */
    private BottomSheetDialog bsdPasswordDialog, bsdRecordBranchesListDialog, bsd_whatsapp_admin_menu;
    private TextInputLayout txtIPassword;
    private EditText txtPassword;
    private MaterialButton bsdbtnLogin;
    private ListView bsdlvRecordBranchesList;
    // endregion ...................................................................................

    // region ... F ................................................................................
    private long RemainingDays = 0;
    /**
     * True means registration mode, where the input is numeric, limited to 4 characters and sent
     * as TermType "vrn"; false means chassis mode, with text input limited to 5 characters and
     * sent as "vin".
     */
    private boolean SEARCH_BY_VRN = true;
    /**
     * Obtained in onCreate; it serves offline search and details, queues view logs that could not
     * be posted, and supplies the offline record count.
     */
    private DbHelper db;
    // endregion ...................................................................................

    // region ... CO ...............................................................................
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept so that onDestroy can remove the same callback it registered; it stays null when
     * UpdateCurrentLocation found the permissions missing.
     */
    private LocationCallback mLocationCallback;
    // endregion ...................................................................................

    // region ... L ................................................................................
    public List<RecordListTermItem> Records = new ArrayList<>();
    // endregion ...................................................................................

    // region ... A ................................................................................
    private RecordTermListItemRVAdapter RecordTermsAdapter_1;
    /**
     * Holds the finance and branch entries that admins choose from; its list is cleared and
     * refilled by LoadRecordBranchesList.
     */
    private RecordBranchesListAdapter RecordBranchesListAdapter;
    // endregion ...................................................................................

    // region ... BR ...............................................................................
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Applies each status broadcast from the polling service; the checks run in order, and a
        // device mismatch ends the session before anything else is applied.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The signed-in mobile number is the input for the device id this installation is
            // expected to report.
            String mobileNo = App.GetSignedAppUser(getApplicationContext()).MobileNo;
            boolean IsNewDataAvailable = intent.getBooleanExtra("IsNewDataAvailable", false);
            boolean IsActive = intent.getBooleanExtra("IsActive", false);
            boolean IsAdmin = intent.getBooleanExtra("IsAdmin", false);
            boolean StrictGPS = intent.getBooleanExtra("StrictGPS", false);
            boolean SearchSelectedFinances = intent.getBooleanExtra("SearchSelectedFinances", false);
            String MDeviceId = intent.getStringExtra("MDeviceId");
            Firm firm = new Firm();
            firm.FirmName = intent.getStringExtra("FirmName");
            firm.Address = intent.getStringExtra("Address");
            firm.ContactNos = intent.getStringExtra("ContactNos");
            firm.FeedbackPortalFirmId = intent.getIntExtra("FeedbackPortalFirmId",0);

            // Computed locally and compared with MDeviceId, the device id the broadcast carries
            // for this account.
            String deviceid = App.GetDeviceId(getApplicationContext(), mobileNo);

            // region then device was changed
            if(!MDeviceId.equals(deviceid)){
                App.Logout(getApplicationContext());

                Intent i = new Intent(getApplicationContext(), StartupActivity.class);
                startActivity(i);

                finishAffinity();
                return;
            }
            // endregion

            // region set new firm
            if(!App.GetFirm(getApplicationContext()).FirmName.equals(firm.FirmName) ||
                    !App.GetFirm(getApplicationContext()).Address.equals(firm.Address) ||
                    !App.GetFirm(getApplicationContext()).ContactNos.equals(firm.ContactNos) ||
                    App.GetFirm(getApplicationContext()).FeedbackPortalFirmId != firm.FeedbackPortalFirmId ) {

                App.SetFirm(getApplicationContext(), firm);
                SetFirm();
            }
            // endregion

            // region set user rights
            if(App.GetSignedAppUser(getApplicationContext()).IsActive != IsActive ||
                    App.GetSignedAppUser(getApplicationContext()).IsAdmin != IsAdmin ||
                    App.GetSignedAppUser(getApplicationContext()).StrictGPS != StrictGPS ||
                    App.GetSignedAppUser(getApplicationContext()).SearchSelectedFinances != SearchSelectedFinances) {
                App.SetUserRights(getApplicationContext(), IsActive, IsAdmin, StrictGPS, SearchSelectedFinances);
            }
            // endregion

            // region subscriptions periods
            if(App.GetSignedAppUser(getApplicationContext()).IsActive) {
                if(RemainingDays <= 0) {
                    SetAlert("You have no any active subscriptions. Please ask you agency to add a subscription (Monthly recharge) to you.");
                }
            }
            else {
                SetAlert("You account is inactive. Please ask you agency to activate your account.");
            }
            // endregion

            // region Show Manage Seizers Button
            if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
                btnManageSeizer.setVisibility(View.VISIBLE);
            }
            else {
                btnManageSeizer.setVisibility(View.GONE);
            }
            // endregion

            // region Show Sync Button
            if(IsNewDataAvailable) {
                btnSync.setVisibility(View.VISIBLE);
            }
            else {
                btnSync.setVisibility(View.GONE);
            }
            // endregion
        }
    };
    // endregion ...................................................................................

    // region ... L ................................................................................
    private CompoundButton.OnCheckedChangeListener cbChecksToggle_OnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the toggle reveals the per-field boxes for selective copying, and
            // unchecking hides them again.
            SetSelectionCheksVisible(isChecked);
        }
    };
    private BottomNavigationView.OnNavigationItemSelectedListener bottom_navigation_view_OnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Every item acts as a button for the admin details view; returning false at the end
            // keeps the bar from marking any item as selected.
            if(item.getItemId() == R.id.menu_whatsapp) {
                btn_whatsapp_OnClick();
            }
            else if(item.getItemId() == R.id.menu_text_msg) {
                btn_text_sms();
            }
            else if(item.getItemId() == R.id.menu_confirm) {
                btn_text_sms_confirm();
            }
            else if(item.getItemId() == R.id.menu_cancel) {
                btn_text_sms_cancel();
            }
            else if(item.getItemId() == R.id.menu_copy_content) {
                btn_copy_selected_content();
            }
            return false;
        }
    };
    private TextWatcher txt_search_term_TextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(RemainingDays <= 0) {
                ShowNoActiveSubscriptionSnackBar(findViewById(R.id.view_snack_bar));
                return;
            }

            if(!App.GetSignedAppUser(getApplicationContext()).IsActive) {
                ShowAccountStatus_InActive(findViewById(R.id.view_snack_bar));
                return;
            }

            // The text is lower-cased before the lookup; both loaders then return early until the
            // term reaches the length of the current mode.
            if(App.GetAppSettings(getApplicationContext()).OfflineSearch) {
                LoadRecords_Offline(editable.toString().toLowerCase());
            }
            else {
                LoadRecords_Online(editable.toString().toLowerCase());
            }
        }
    };
    private TextWatcher txt_filter_term_TextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(recycle_view_1.getVisibility() == View.VISIBLE) {
                FilterRecords(editable);
            }
        }
    };
    private RecordTermListItemRVAdapter.OnItemClickListener recycle_view_1_OnItemClickListener = new RecordTermListItemRVAdapter.OnItemClickListener() {
        @Override
        public void onItemClickListener(int position) {
            // Users flagged StrictGPS cannot open details while the GPS provider is off; location
            // permission is not checked here.
            if(App.GetSignedAppUser(getApplicationContext()).StrictGPS) {
                LocationManager manager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS is off
                    ShowGPS_Disabled(findViewById(R.id.view_snack_bar));
                    return;
                }
            }

            // The position indexes the adapter's reordered display list, not the field Records, so
            // it stays correct in two-column mode.
            RecordListTermItem item = RecordTermsAdapter_1.Records.get(position);
            // Admins also get the sheet of finances that share this term, while the details of the
            // tapped record load at the same time; choosing an entry replaces them.
            if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
                bsdRecordBranchesListDialog.show();
                LoadRecordBranchesList(item.Term);
            }

            if(App.GetAppSettings(getApplicationContext()).OfflineSearch) {
                LoadRecordDetails_Offline(item.RecordId);
            }
            else {
                LoadRecordDetails_Online(item.RecordId);
            }
        }
    };
    private AdapterView.OnItemClickListener bsdlvRecordBranchesList_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The entry is read back from the list adapter; a null entry is ignored and leaves the
            // sheet open.
            RecordListTermWithFinanceItem item = (RecordListTermWithFinanceItem) adapterView.getItemAtPosition(position);
            if(item == null) {
                return;
            }

            if(App.GetAppSettings(getApplicationContext()).OfflineSearch) {
                LoadRecordDetails_Offline(item.RecordId);
            }
            else {
                LoadRecordDetails_Online(item.RecordId);
            }

            // hide rather than dismiss keeps the sheet and its adapter for the next admin tap.
            bsdRecordBranchesListDialog.hide();
        }
    };
    // endregion ...................................................................................

    // region ... P ................................................................................
    public View.OnClickListener bsdbtnLogin_onClick = new View.OnClickListener() {
        // Checks the admin control PIN with the server and opens AdminPanelActivity only on a 200
        // response.
        @Override
        public void onClick(View v) {
            String password = txtPassword.getText().toString();

            // An empty PIN shows an error on the field and sends no request.
            if (txtPassword.getText().toString().equals("")) {
                txtIPassword.setError("Enter password");
            }
            else {
                // Clears any earlier error before the request goes out.
                txtIPassword.setError(null);
                // The PIN is URI-encoded so that characters such as & or spaces cannot break the
                // query string.
                String url = getString(R.string.api_base_url) + "api/Firm/IsValidAdminControlPin?AdminControlPin=" + Uri.encode(password);

                Ion.with(getApplicationContext())
                        .load("GET", url)
                        .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                                // Any exception from Ion, whatever its cause, is reported as a
                                // missing internet connection.
                                if (e != null) {
                                    Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // Each known failure code gets its own toast, and 200 passes
                                // silently; the check below then stops on everything but 200.
                                switch (result.getHeaders().code()) {
                                    case 200: // 200 Ok
                                        break;
                                    case 400: // 400 Bad Request
                                        Toast.makeText(MainActivity.this.getApplicationContext(), "Invalid admin pin.", Toast.LENGTH_LONG).show();
                                        break;
                                    case 401: // 401 Unauthorized
                                        Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                        break;
                                    case 422: // 422 unprocessable entity
                                        Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                        break;
                                    case 403: // 403 Permission Denied
                                        Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Toast.makeText(MainActivity.this.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                        break;
                                }

                                // region if not ok
                                if (result.getHeaders().code() != 200) {
                                    return;
                                }
                                // endregion

                                bsdPasswordDialog.hide();

                                Intent i = new Intent(getApplicationContext(), AdminPanelActivity.class);
                                startActivity(i);
                            }
                        });
            }
        }
    };
    // endregion ...................................................................................

    // region ... M ................................................................................
    @SuppressLint("MissingPermission")
    public void UpdateCurrentLocation(){
        // Both fine and coarse permission must be granted; if either is missing, no updates start,
        // no permission is requested here, and the App coordinates keep whatever values they
        // already had.
        boolean isPermissionGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

        if(isPermissionGranted){
            // The same resource value is used as both the interval and the fastest interval, so
            // updates are not delivered faster than the configured rate.
            int interval = getResources().getInteger(R.integer.LOCATION_UPDATE_INTERVAL);

            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(interval);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // The callback is assigned to the field as it is passed in, which is what lets
            // onDestroy remove exactly this registration.
            mFusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback = new LocationCallback(){
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            // A result can lack a last location; it is skipped so that the stored
                            // coordinates keep the previous fix.
                            if(location == null){
                                return;
                            }
                            // The fix time and coordinates are written to static App fields;
                            // UploadVehicleDetailsView reads the coordinates when a record is
                            // opened.
                            App.LocationTime = System.currentTimeMillis();
                            App.Latitude = location.getLatitude();
                            App.Longitude = location.getLongitude();
                        }
                    },
                    Looper.myLooper());
        }
    }
    // endregion ...................................................................................

    // region ... M ................................................................................
    private void SetFirm (){
        // Copies the stored firm into the header labels and the agency labels of the user details
        // view; the receiver calls it again after saving a changed firm.
        lbl_firm_name.setText(App.GetFirm(getApplicationContext()).FirmName);
        lbl_firm_contact.setText(App.GetFirm(getApplicationContext()).ContactNos);
        lbl_firm_address.setText(App.GetFirm(getApplicationContext()).Address);

        lblAgency_U.setText(App.GetFirm(getApplicationContext()).FirmName);
        lblAgencyContact_U.setText(App.GetFirm(getApplicationContext()).ContactNos);
        lblAgencyAddress_U.setText(App.GetFirm(getApplicationContext()).Address);
    }

    public void UpdateSearchMode() {
        // Reflects the OfflineSearch setting, which also decides which loader the search and item
        // click use.
        if(App.GetAppSettings(getApplicationContext()).OfflineSearch) {
            lblOfflineStatus.setText("Offline");
        }
        else {
            lblOfflineStatus.setText("Online");
        }
    }

    private void SetViewType(ViewTypes viewType) {
        // HOME shows only the home view, LIST shows the results and their count, and DETAILS shows
        // one of the two detail views.
        if(viewType == ViewTypes.HOME) {
            recycle_view_1.setVisibility(View.GONE);
            view_home.setVisibility(View.VISIBLE);
            view_details_user.setVisibility(View.GONE);
            view_details_admin.setVisibility(View.GONE);
            lblResultShowing.setVisibility(View.GONE);
            bottom_navigation_view.setVisibility(View.GONE);
        }
        else if(viewType == ViewTypes.LIST) {
            recycle_view_1.setVisibility(View.VISIBLE);
            view_home.setVisibility(View.GONE);
            view_details_user.setVisibility(View.GONE);
            view_details_admin.setVisibility(View.GONE);
            lblResultShowing.setVisibility(View.VISIBLE);
            bottom_navigation_view.setVisibility(View.GONE);
        }
        else if (viewType == ViewTypes.DETAILS) {
            // In DETAILS the admin view and bottom bar are chosen by IsAdmin, so the bottom bar
            // appears only on the admin details view.
            if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
                recycle_view_1.setVisibility(View.GONE);
                view_home.setVisibility(View.GONE);
                view_details_user.setVisibility(View.GONE);
                view_details_admin.setVisibility(View.VISIBLE);
                bottom_navigation_view.setVisibility(View.VISIBLE);
            }
            else {
                recycle_view_1.setVisibility(View.GONE);
                view_home.setVisibility(View.GONE);
                view_details_user.setVisibility(View.VISIBLE);
                view_details_admin.setVisibility(View.GONE);
                bottom_navigation_view.setVisibility(View.GONE);
            }
            lblResultShowing.setVisibility(View.GONE);
        }
    }

    private void FilterRecords(Editable term) {
        // Sorts the full Records in place using RecordListTermItem's own ordering, so both layouts
        // start from the sorted order.
        Collections.sort(Records);

        // The cast requires recycle_view_1 to have a GridLayoutManager; the span count is set
        // again on each filter so that a changed TwoColumnsList setting takes effect.
        if(!App.GetAppSettings(getApplicationContext()).TwoColumnsList) {
            ((GridLayoutManager) recycle_view_1.getLayoutManager()).setSpanCount(1);
        }
        else {
            ((GridLayoutManager) recycle_view_1.getLayoutManager()).setSpanCount(2);
        }

        // The display list is rebuilt from scratch on each call, so earlier filter results never
        // remain.
        RecordTermsAdapter_1.Records.clear();
        int no_of_filtered_records;
        // A null term (passed by the loaders) and an empty one both show every record.
        if (term == null || term.length() == 0) {
            no_of_filtered_records = Records.size();

            if(!App.GetAppSettings(getApplicationContext()).TwoColumnsList) {
                RecordTermsAdapter_1.Records.addAll(Records);
            }
            else {
                // first half (rounded up) fills the left column, the rest is interleaved into the right column
                int limit = no_of_filtered_records / 2;
                int items_each_column = no_of_filtered_records % 2 != 0 ? limit + 1 : limit;
                for(int i = 0; i < items_each_column; i++) {
                    RecordTermsAdapter_1.Records.add(Records.get(i));
                }

                // Example with 5 records r0..r4: items_each_column is 3, giving [r0,r1,r2]; r3 is
                // inserted at 1 and r4 at 3, giving [r0,r3,r1,r4,r2], which a two-span grid shows
                // as left column r0,r1,r2 and right column r3,r4.
                int column_position = 1;
                for(int i = items_each_column; i < no_of_filtered_records; i++) {
                    RecordTermsAdapter_1.Records.add(column_position, Records.get(i));
                    column_position = column_position + 2;
                }
            }
        }
        else {
            // Matching is a case-insensitive substring test on Term, so the filter "12" keeps the
            // terms "1234" and "5120".
            String filter = term.toString().toLowerCase();
            List<RecordListTermItem> result_list = new ArrayList<>();
            for(RecordListTermItem model:Records) {
                if(model.Term.toLowerCase().contains(filter)) {
                    result_list.add(model);
                }
            }

            no_of_filtered_records = result_list.size();

            if(!App.GetAppSettings(getApplicationContext()).TwoColumnsList) {
                RecordTermsAdapter_1.Records.addAll(result_list);
            }
            else {
                // first half (rounded up) fills the left column, the rest is interleaved into the right column
                int limit = no_of_filtered_records / 2;
                // Same column layout as above, applied to the matches; with 4 matches m0..m3 the
                // display list becomes [m0,m2,m1,m3].
                int items_each_column = no_of_filtered_records % 2 != 0 ? limit + 1 : limit;
                for(int i = 0; i < items_each_column; i++) {
                    RecordTermsAdapter_1.Records.add(result_list.get(i));
                }

                int column_position = 1;
                for(int i = items_each_column; i < no_of_filtered_records; i++) {
                    RecordTermsAdapter_1.Records.add(column_position, result_list.get(i));
                    column_position = column_position + 2;
                }
            }
        }

        // The count label compares the filtered size with the full size; 3 matches out of 10
        // records read "3 / 10 Showing".
        SetResultShowing(Records.size(), no_of_filtered_records);
        RecordTermsAdapter_1.notifyDataSetChanged();

        // Scrolling back is optional; when the ScrollToTopOnSearch setting is off, the current
        // scroll position is kept.
        if(App.GetAppSettings(getApplicationContext()).ScrollToTopOnSearch) {
            recycle_view_1.scrollToPosition(0);
        }
    }

    private void SetResultShowing(int all, int showing) {
        // The shown count comes first and the total second.
        lblResultShowing.setText(String.format("%s / %s Showing", showing, all));
    }

    private void SetAlert(String message) {
        // An empty message hides the alert card, and any other text shows it.
        if(message.equals("")) {
            lblAlert.setText("");
            mcv_alert.setVisibility(View.GONE);
        }
        else {
            lblAlert.setText(message);
            mcv_alert.setVisibility(View.VISIBLE);
        }
    }

    public void ShowNoActiveSubscriptionSnackBar(View view) {
        // The snackbar stays until an action is taken; Refresh reopens StartupActivity and
        // finishes this screen, since RemainingDays is read only in onCreate.
        Snackbar.make(view,  "No active subscription." , Snackbar.LENGTH_INDEFINITE)
                .setAction("Refresh", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(MainActivity.this, StartupActivity.class);
                        startActivity(i);
                        finish();
                    }
                })
                .show();
    }

    public void ShowAccountStatus_InActive(View view) {
        // Indefinite; the OK action has no body, and tapping it only dismisses the snackbar.
        Snackbar.make(view,  "Your account is currently deactivated." , Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .show();
    }

    public void ShowGPS_Disabled(View view) {
        // Shown when a StrictGPS user taps a record while the GPS provider is off; OK only
        // dismisses it.
        Snackbar.make(view,  "You are not allowed to view records without GPS on." , Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .show();
    }

    public void ShowGPSPermission_NotGranted(View view) {
        // Same indefinite form, for missing location permission.
        Snackbar.make(view,  "You are not allowed to view records without GPS Permissions." , Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .show();
    }
    // endregion ...................................................................................

    // region Seizer's
    public void send_whatsapp_msg(String status){
        // Shares a formatted summary of the admin details with the messaging app whose package is
        // set on the intent; when that package is missing, only a toast appears.
        PackageManager pm=getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");

            // Values come from the admin labels as displayed, trimmed; an empty value is written
            // as "-" in the message.
            String agreement_no = lblAgreementNo.getText().toString().trim();
            String customer_name = lblCustomerName_A.getText().toString().trim();
            String branch = lblBranch_Imptd.getText().toString().trim();
            String vehicle_no = lblVehicleNo_A.getText().toString().trim();
            String model = lblModel_A.getText().toString().trim();
            String chassise_no = lblChassisNo_A.getText().toString().trim();
            String engine_no = lblEngineNo_A.getText().toString().trim();

            // Values are wrapped in asterisks, which the target messaging app renders as bold.
            String text = "*Respected sir,*\n";
            text += "Loan No: *" + (agreement_no.length() == 0 ? "-" : agreement_no )+ "*\n";
            text += "Customer Name: *" + (customer_name.length() == 0 ? "-" : customer_name )+ "*\n";
            text += "Branch: *" + (branch.length() == 0 ? "-" : branch )+ "*\n";
            text += "Vehicle No: *" + (vehicle_no.length() == 0 ? "-" : vehicle_no )+ "*\n";
            text += "Model/Maker: *" + (model.length() == 0 ? "-" : model )+ "*\n";
            text += "Chassis No: *" + (chassise_no.length() == 0 ? "-" : chassise_no )+ "*\n";
            text += "Engine No: *" + (engine_no.length() == 0 ? "-" : engine_no )+ "*\n";
            text += "Status: *" + status + "*\n";
            text += "\n";
            // The sender line is the signed-in user's name and mobile number, followed by the
            // agency name from the stored firm.
            text += App.GetSignedAppUser(getApplicationContext()).FirstName + " " + App.GetSignedAppUser(getApplicationContext()).LastName + " - " + App.GetSignedAppUser(getApplicationContext()).MobileNo +"\n";

            text += "Agency Name: *" + App.GetFirm(getApplicationContext()).FirmName + "*\n";

            // Throws NameNotFoundException when the package is absent, jumping to the toast before
            // any intent is started.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser wraps an intent already pinned to one package.
            startActivity(Intent.createChooser(waIntent, "Share with"));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    public void btn_whatsapp_OnClick(){
        // Builds a fresh sheet on each tap; its three buttons send the same summary with different
        // status texts.
        bsd_whatsapp_admin_menu = new BottomSheetDialog(this, R.style.BottomSheetTheme);

        View bottomSheetView = LayoutInflater.from(getApplicationContext())
                .inflate(
                        R.layout.layout_bs_admin_whatsapp_menu,
                        findViewById(R.id.modal_bottom_sheet)
                );

        // Each button calls send_whatsapp_msg with its status; the sheet is not dismissed after
        // sending.
        bottomSheetView.findViewById(R.id.btn_banker_confirmation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send_whatsapp_msg("Please confirm this vehicle.");
                    }
                });

        bottomSheetView.findViewById(R.id.btn_ok_for_repo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send_whatsapp_msg("Ok for repo.");
                    }
                });

        bottomSheetView.findViewById(R.id.btn_not_confirmed)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        send_whatsapp_msg("Cancel");
                    }
                });


        bsd_whatsapp_admin_menu.setContentView(bottomSheetView);
        bsd_whatsapp_admin_menu.show();
    }

    public void btn_text_sms(){
        // Opens RecordActionActivity with the status "Ok for repo." and the admin details;
        // RecordId is sent empty, and the record is identified by the label values instead.
        Intent i = new Intent(getApplicationContext(), RecordActionActivity.class);
        i.putExtra("Status", "Ok for repo." );
        i.putExtra("RecordId", "" );

        i.putExtra("LoanNo", lblAgreementNo.getText().toString());
        i.putExtra("CustomerName", lblCustomerName_A.getText().toString());
        i.putExtra("VehicleNo", lblVehicleNo_A.getText().toString());
        i.putExtra("Model", lblModel_A.getText().toString());
        i.putExtra("Branch", lblBranch_Imptd.getText().toString());
        i.putExtra("ChassisNo", lblChassisNo_A.getText().toString());
        i.putExtra("EngineNo", lblEngineNo_A.getText().toString());
        // Lvl1 to Lvl4 carry the "name - contacts" text built by the detail loaders; FCP1 and FCP2
        // carry the first two contact details.
        i.putExtra("Lvl1", lblFirstContact_Excel.getText().toString());
        i.putExtra("Lvl2", lblSecondContact_Excel.getText().toString());
        i.putExtra("Lvl3", lblThirdContact_Excel.getText().toString());
        i.putExtra("Lvl4", lblFourthContact_Excel.getText().toString());
        i.putExtra("FCP1", lblFirstContactDetails.getText().toString());
        i.putExtra("FCP2", lblSecondContactDetails.getText().toString());
        startActivity(i);
    }

    public void btn_text_sms_confirm(){
        // Identical to btn_text_sms except that the status is "Confirm".
        Intent i = new Intent(getApplicationContext(), RecordActionActivity.class);
        i.putExtra("Status", "Confirm" );
        i.putExtra("RecordId", "" );

        i.putExtra("LoanNo", lblAgreementNo.getText().toString());
        i.putExtra("CustomerName", lblCustomerName_A.getText().toString());
        i.putExtra("VehicleNo", lblVehicleNo_A.getText().toString());
        i.putExtra("Model", lblModel_A.getText().toString());
        i.putExtra("Branch", lblBranch_Imptd.getText().toString());
        i.putExtra("ChassisNo", lblChassisNo_A.getText().toString());
        i.putExtra("EngineNo", lblEngineNo_A.getText().toString());
        i.putExtra("Lvl1", lblFirstContact_Excel.getText().toString());
        i.putExtra("Lvl2", lblSecondContact_Excel.getText().toString());
        i.putExtra("Lvl3", lblThirdContact_Excel.getText().toString());
        i.putExtra("Lvl4", lblFourthContact_Excel.getText().toString());
        i.putExtra("FCP1", lblFirstContactDetails.getText().toString());
        i.putExtra("FCP2", lblSecondContactDetails.getText().toString());
        startActivity(i);
    }

    public void btn_text_sms_cancel(){
        // Identical to btn_text_sms except that the status is "Cancel".
        Intent i = new Intent(getApplicationContext(), RecordActionActivity.class);
        i.putExtra("Status", "Cancel" );
        i.putExtra("RecordId", "" );

        i.putExtra("LoanNo", lblAgreementNo.getText().toString());
        i.putExtra("CustomerName", lblCustomerName_A.getText().toString());
        i.putExtra("VehicleNo", lblVehicleNo_A.getText().toString());
        i.putExtra("Model", lblModel_A.getText().toString());
        i.putExtra("Branch", lblBranch_Imptd.getText().toString());
        i.putExtra("ChassisNo", lblChassisNo_A.getText().toString());
        i.putExtra("EngineNo", lblEngineNo_A.getText().toString());
        i.putExtra("Lvl1", lblFirstContact_Excel.getText().toString());
        i.putExtra("Lvl2", lblSecondContact_Excel.getText().toString());
        i.putExtra("Lvl3", lblThirdContact_Excel.getText().toString());
        i.putExtra("Lvl4", lblFourthContact_Excel.getText().toString());
        i.putExtra("FCP1", lblFirstContactDetails.getText().toString());
        i.putExtra("FCP2", lblSecondContactDetails.getText().toString());
        startActivity(i);
    }

    /**
     * Sets every per-field copy box to the same visibility; cbChecksToggle itself is left alone,
     * and onCreate passes false so the boxes start hidden.
     */
    private void SetSelectionCheksVisible(boolean IsVisible){
        if(IsVisible)
        {
            cbVeicleNo.setVisibility(View.VISIBLE);
            cbChassisNo.setVisibility(View.VISIBLE);
            cbModel.setVisibility(View.VISIBLE);
            cbEngineNo.setVisibility(View.VISIBLE);
            cbAgreementNo.setVisibility(View.VISIBLE);
            cbCustName.setVisibility(View.VISIBLE);
            cbCustAddress.setVisibility(View.VISIBLE);
            cbBucket.setVisibility(View.VISIBLE);
            cbGV.setVisibility(View.VISIBLE);
            cbOD.setVisibility(View.VISIBLE);
            cbRegion.setVisibility(View.VISIBLE);
            cbArea.setVisibility(View.VISIBLE);
            cbBranch.setVisibility(View.VISIBLE);
            cbLevel1.setVisibility(View.VISIBLE);
            cbLevel2.setVisibility(View.VISIBLE);
            cbLevel3.setVisibility(View.VISIBLE);
            cbLevel4.setVisibility(View.VISIBLE);
            cbFinanceBranch.setVisibility(View.VISIBLE);
            cbContact1.setVisibility(View.VISIBLE);
            cbContact2.setVisibility(View.VISIBLE);
            cbContact3.setVisibility(View.VISIBLE);
            cbSec9Available.setVisibility(View.VISIBLE);
            cbSec17Available.setVisibility(View.VISIBLE);
            cbTBRFlag.setVisibility(View.VISIBLE);
            cbSeasoning.setVisibility(View.VISIBLE);
            cbMailId1.setVisibility(View.VISIBLE);
            cbMailId2.setVisibility(View.VISIBLE);
            cbExecutiveName.setVisibility(View.VISIBLE);
            cbPOS.setVisibility(View.VISIBLE);
            cbTOSS.setVisibility(View.VISIBLE);
            cbCustContactNos.setVisibility(View.VISIBLE);
            cbRemark.setVisibility(View.VISIBLE);
            cbUploadedOn.setVisibility(View.VISIBLE);
            cbFinance.setVisibility(View.VISIBLE);
        }
        else
        {
            cbVeicleNo.setVisibility(View.GONE);
            cbChassisNo.setVisibility(View.GONE);
            cbModel.setVisibility(View.GONE);
            cbEngineNo.setVisibility(View.GONE);
            cbAgreementNo.setVisibility(View.GONE);
            cbCustName.setVisibility(View.GONE);
            cbCustAddress.setVisibility(View.GONE);
            cbBucket.setVisibility(View.GONE);
            cbGV.setVisibility(View.GONE);
            cbOD.setVisibility(View.GONE);
            cbRegion.setVisibility(View.GONE);
            cbArea.setVisibility(View.GONE);
            cbBranch.setVisibility(View.GONE);
            cbLevel1.setVisibility(View.GONE);
            cbLevel2.setVisibility(View.GONE);
            cbLevel3.setVisibility(View.GONE);
            cbLevel4.setVisibility(View.GONE);
            cbFinanceBranch.setVisibility(View.GONE);
            cbContact1.setVisibility(View.GONE);
            cbContact2.setVisibility(View.GONE);
            cbContact3.setVisibility(View.GONE);
            cbSec9Available.setVisibility(View.GONE);
            cbSec17Available.setVisibility(View.GONE);
            cbTBRFlag.setVisibility(View.GONE);
            cbSeasoning.setVisibility(View.GONE);
            cbMailId1.setVisibility(View.GONE);
            cbMailId2.setVisibility(View.GONE);
            cbExecutiveName.setVisibility(View.GONE);
            cbPOS.setVisibility(View.GONE);
            cbTOSS.setVisibility(View.GONE);
            cbCustContactNos.setVisibility(View.GONE);
            cbRemark.setVisibility(View.GONE);
            cbUploadedOn.setVisibility(View.GONE);
            cbFinance.setVisibility(View.GONE);
        }
    }

    public void btn_copy_selected_content(){
        // Builds one "Label: value" line for each checked box in a fixed order, with Finance
        // placed before the finance Branch; with nothing checked an empty string is still copied
        // and the toast still shows.
        String msg = "";

        if(cbVeicleNo.isChecked()) { msg += "Vehicle No: " + lblVehicleNo_A.getText() + "\n";}
        if(cbChassisNo.isChecked()) { msg += "Chassis No: " + lblChassisNo_A.getText() + "\n";}
        if(cbModel.isChecked()) { msg += "Model/Make: " + lblModel_A.getText()+ "\n";}
        if(cbEngineNo.isChecked()) { msg += "Engine No: " + lblEngineNo_A.getText()+ "\n";}
        if(cbAgreementNo.isChecked()) { msg += "Agreement No: " + lblAgreementNo.getText()+ "\n";}
        if(cbCustName.isChecked()) { msg += "Cust. Name: " + lblCustomerName_A.getText()+ "\n";}
        if(cbCustAddress.isChecked()) { msg += "Cust. Address: " + lblCustomerAddress.getText()+ "\n";}
        if(cbBucket.isChecked()) { msg += "Bucket: " + lblBucket.getText()+ "\n";}
        if(cbGV.isChecked()) { msg += "GV: " + lblGv.getText()+ "\n";}
        if(cbOD.isChecked()) { msg += "OD: " + lblOD.getText()+ "\n";}
        if(cbRegion.isChecked()) { msg += "Region: " + lblRegion.getText()+ "\n";}
        if(cbArea.isChecked()) { msg += "Area: " + lblArea.getText()+ "\n";}
        if(cbBranch.isChecked()) { msg += "Branch (xlsx): " + lblBranch_Imptd.getText()+ "\n";}
        if(cbLevel1.isChecked()) { msg += "Level 1: " + lblFirstContact_Excel.getText()+ "\n";}
        if(cbLevel2.isChecked()) { msg += "Level 2: " + lblSecondContact_Excel.getText()+ "\n";}
        if(cbLevel3.isChecked()) { msg += "Level 3: " + lblThirdContact_Excel.getText()+ "\n";}
        if(cbLevel4.isChecked()) { msg += "Level 4: " + lblFourthContact_Excel.getText()+ "\n";}
        if(cbFinance.isChecked())  { msg += "Finance: " + lblFinance.getText()+ "\n";}
        if(cbFinanceBranch.isChecked()) { msg += "Branch: " + lblBranch.getText()+ "\n";}
        if(cbContact1.isChecked()) { msg += "Contact 1: " + lblFirstContactDetails.getText()+ "\n";}
        if(cbContact2.isChecked()) { msg += "Contact 2: " + lblSecondContactDetails.getText()+ "\n";}
        if(cbContact3.isChecked()) { msg += "Contact 3: " + lblThirdContactDetails.getText()+ "\n";}
        if(cbSec9Available.isChecked()) { msg += "Sec9Available: " + lblSec9Available.getText()+ "\n";}
        if(cbSec17Available.isChecked()) { msg += "Sec17Available: " + lblSec17Available.getText()+ "\n";}
        if(cbTBRFlag.isChecked()) { msg += "TBRFlag: " + lblTBRFlag.getText()+ "\n";}
        if(cbSeasoning.isChecked()) { msg += "Seasoning: " + lblSeasoning.getText()+ "\n";}
        if(cbMailId1.isChecked()) { msg += "MailId 1: " + lblSenderMailId1.getText()+ "\n";}
        if(cbMailId2.isChecked()) { msg += "MailId 2: " + lblSenderMailId2.getText()+ "\n";}
        if(cbExecutiveName.isChecked()) { msg += "Executive Name: " + lblExecutiveName.getText()+ "\n";}
        if(cbPOS.isChecked()) { msg += "POS: " + lblPOS.getText()+ "\n";}
        if(cbTOSS.isChecked()) { msg += "TOSS: " + lblTOSS.getText()+ "\n";}
        if(cbCustContactNos.isChecked()) { msg += "Cust Contact Nos: " + lblCustomerContactNos.getText()+ "\n";}
        if(cbRemark.isChecked()) { msg += "Remark: " + lblRemark.getText()+ "\n";}
        if(cbUploadedOn.isChecked()) { msg += "Uploaded On: " + lblUploadedon.getText()+ "\n";}
        // The text goes to the clipboard through App.CopyToClipboard with the clip label
        // "Coppied".
        App.CopyToClipboard(this.getApplicationContext(), "Coppied", msg);

        Toast.makeText(getApplicationContext(),"Coppied",Toast.LENGTH_SHORT).show();
    }

    public void Reset(){
        // Unchecks the vehicle-number box and sets every admin detail label to "-"; the user-view
        // labels and the other boxes are left as they are.
        cbVeicleNo.setChecked(false);

        lblVehicleNo_A.setText("-");
        lblChassisNo_A.setText("-");
        lblModel_A.setText("-");
        lblEngineNo_A.setText("-");
        lblAgreementNo.setText("-");
        lblCustomerName_A.setText("-");
        lblCustomerAddress.setText("-");
        lblBucket.setText("-");
        lblGv.setText("-");
        lblOD.setText("-");
        lblRegion.setText("-");
        lblArea.setText("-");
        lblBranch_Imptd.setText("-");
        lblFirstContact_Excel.setText("-");
        lblSecondContact_Excel.setText("-");
        lblThirdContact_Excel.setText("-");
        lblFourthContact_Excel.setText("-");
        lblBranch.setText("-");
        lblSec9Available.setText("-");
        lblSec17Available.setText("-");
        lblTBRFlag.setText("-");
        lblSeasoning.setText("-");
        lblSenderMailId1.setText("-");
        lblSenderMailId2.setText("-");
        lblExecutiveName.setText("-");
        lblPOS.setText("-");
        lblTOSS.setText("-");
        lblCustomerContactNos.setText("-");
        lblRemark.setText("-");
        lblUploadedon.setText("-");
        lblFinance.setText("-");
    }
    // endregion ...................................................................................

    // region ... OC ...............................................................................
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: views are bound before listeners attach, the location client
        // exists before UpdateCurrentLocation, and db is set before LongDurationTask starts
        // reading it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // region bind controls
        btnSync = findViewById(R.id.btnSync);
        txt_search_term = findViewById(R.id.txt_search_term);
        txt_filter_term = findViewById(R.id.txt_filter_term);
        recycle_view_1 = findViewById(R.id.recycle_view_1);
        view_home = findViewById(R.id.view_home);
        view_details_user = findViewById(R.id.view_details_user);
        view_details_admin = findViewById(R.id.view_details_admin);
        lblResultShowing = findViewById(R.id.lblResultShowing);
        lblOfflineStatus = findViewById(R.id.lblOfflineStatus);
        bottom_navigation_view = findViewById(R.id.bottom_navigation_view);
        lblRemainingDays = findViewById(R.id.lblRemainingDays);
        lblNoOfflineRecords = findViewById(R.id.lblNoOfflineRecords);
        mcv_alert = findViewById(R.id.mcv_alert);
        btnManageSeizer = findViewById(R.id.btnManageSeizer);
        lblAlert = findViewById(R.id.lblAlert);
        lbl_firm_name = findViewById(R.id.lbl_firm_name);
        lbl_firm_contact = findViewById(R.id.lbl_firm_contact);
        lbl_firm_address = findViewById(R.id.lbl_firm_address);

        lblVehicleNo_U = findViewById(R.id.lblVehicleNo_U);
        lblChassisNo_U = findViewById(R.id.lblChassisNo_U);
        lblModel_U = findViewById(R.id.lblModel_U);
        lblEngineNo_U = findViewById(R.id.lblEngineNo_U);
        lblCustomerName_U = findViewById(R.id.lblCustomerName_U);
        lblAgency_U = findViewById(R.id.lblAgency_U);
        lblAgencyContact_U = findViewById(R.id.lblAgencyContact_U);
        lblAgencyAddress_U = findViewById(R.id.lblAgencyAddress_U);
        lblRecordStatus_U = findViewById(R.id.lblRecordStatus_U);

        lblVehicleNo_A = findViewById(R.id.lblVehicleNo_A);
        lblChassisNo_A = findViewById(R.id.lblChassisNo_A);
        lblModel_A = findViewById(R.id.lblModel_A);
        lblEngineNo_A = findViewById(R.id.lblEngineNo_A);
        lblCustomerName_A = findViewById(R.id.lblCustomerName_A);
        lblCustomerAddress = findViewById(R.id.lblCustomerAddress);
        lblBranch = findViewById(R.id.lblBranch);
        lblFirstContactDetails = findViewById(R.id.lblFirstContactDetails);
        lblSecondContactDetails = findViewById(R.id.lblSecondContactDetails);
        lblThirdContactDetails = findViewById(R.id.lblThirdContactDetails);
        lblAgreementNo = findViewById(R.id.lblAgreementNo);
        lblBucket = findViewById(R.id.lblBucket);
        lblGv = findViewById(R.id.lblGv);
        lblOD = findViewById(R.id.lblOD);
        lblRegion = findViewById(R.id.lblRegion);
        lblArea = findViewById(R.id.lblArea);
        lblBranch_Imptd = findViewById(R.id.lblBranch_Imptd);
        lblFirstContact_Excel = findViewById(R.id.lblFirstContact_Excel);
        lblSecondContact_Excel = findViewById(R.id.lblSecondContact_Excel);
        lblThirdContact_Excel = findViewById(R.id.lblThirdContact_Excel);
        lblFourthContact_Excel = findViewById(R.id.lblFourthContact_Excel);
        lblSec9Available = findViewById(R.id.lblSec9Available);
        lblSec17Available = findViewById(R.id.lblSec17Available);
        lblTBRFlag = findViewById(R.id.lblTBRFlag);
        lblSeasoning = findViewById(R.id.lblSeasoning);
        lblSenderMailId1 = findViewById(R.id.lblSenderMailId1);
        lblSenderMailId2 = findViewById(R.id.lblSenderMailId2);
        lblExecutiveName = findViewById(R.id.lblExecutiveName);
        lblPOS = findViewById(R.id.lblPOS);
        lblTOSS = findViewById(R.id.lblTOSS);
        lblCustomerContactNos = findViewById(R.id.lblCustomerContactNos);
        lblRemark = findViewById(R.id.lblRemark);
        lblFinance = findViewById(R.id.lblFinance);
        lblUploadedon = findViewById(R.id.lblUploadedon);
        lblRecordStatus_A = findViewById(R.id.lblRecordStatus_A);
        // endregion

        cbChecksToggle = findViewById(R.id.cbChecksToggle);
        cbVeicleNo = findViewById(R.id.cbVeicleNo);
        cbChassisNo = findViewById(R.id.cbChassisNo);
        cbModel = findViewById(R.id.cbModel);
        cbEngineNo = findViewById(R.id.cbEngineNo);
        cbAgreementNo = findViewById(R.id.cbAgreementNo);
        cbCustName = findViewById(R.id.cbCustName);
        cbCustAddress = findViewById(R.id.cbCustAddress);
        cbBucket = findViewById(R.id.cbBucket);
        cbGV = findViewById(R.id.cbGV);
        cbOD = findViewById(R.id.cbOD);
        cbRegion = findViewById(R.id.cbRegion);
        cbArea = findViewById(R.id.cbArea);
        cbBranch = findViewById(R.id.cbBranch);
        cbLevel1 = findViewById(R.id.cbLevel1);
        cbLevel2 = findViewById(R.id.cbLevel2);
        cbLevel3 = findViewById(R.id.cbLevel3);
        cbLevel4 = findViewById(R.id.cbLevel4);
        cbFinanceBranch = findViewById(R.id.cbFinanceBranch);
        cbContact1 = findViewById(R.id.cbContact1);
        cbContact2 = findViewById(R.id.cbContact2);
        cbContact3 = findViewById(R.id.cbContact3);
        cbSec9Available = findViewById(R.id.cbSec9Available);
        cbSec17Available = findViewById(R.id.cbSec17Available);
        cbTBRFlag = findViewById(R.id.cbTBRFlag);
        cbSeasoning = findViewById(R.id.cbSeasoning);
        cbMailId1 = findViewById(R.id.cbMailId1);
        cbMailId2 = findViewById(R.id.cbMailId2);
        cbExecutiveName = findViewById(R.id.cbExecutiveName);
        cbPOS = findViewById(R.id.cbPOS);
        cbTOSS = findViewById(R.id.cbTOSS);
        cbCustContactNos = findViewById(R.id.cbCustContactNos);
        cbRemark = findViewById(R.id.cbRemark);
        cbUploadedOn = findViewById(R.id.cbUploadedOn);
        cbFinance = findViewById(R.id.cbFinance);

        // Each of these admin labels copies its own text when tapped, dispatched by id in
        // lbl_copy_OnClick.
        lblVehicleNo_A.setOnClickListener(this::lbl_copy_OnClick);
        lblChassisNo_A.setOnClickListener(this::lbl_copy_OnClick);
        lblModel_A.setOnClickListener(this::lbl_copy_OnClick);
        lblEngineNo_A.setOnClickListener(this::lbl_copy_OnClick);
        lblAgreementNo.setOnClickListener(this::lbl_copy_OnClick);
        lblCustomerName_A.setOnClickListener(this::lbl_copy_OnClick);
        lblCustomerAddress.setOnClickListener(this::lbl_copy_OnClick);
        lblBucket.setOnClickListener(this::lbl_copy_OnClick);
        lblGv.setOnClickListener(this::lbl_copy_OnClick);
        lblOD.setOnClickListener(this::lbl_copy_OnClick);
        lblRegion.setOnClickListener(this::lbl_copy_OnClick);
        lblArea.setOnClickListener(this::lbl_copy_OnClick);
        lblBranch_Imptd.setOnClickListener(this::lbl_copy_OnClick);
        lblFirstContact_Excel.setOnClickListener(this::lbl_copy_OnClick);
        lblSecondContact_Excel.setOnClickListener(this::lbl_copy_OnClick);
        lblThirdContact_Excel.setOnClickListener(this::lbl_copy_OnClick);
        lblFourthContact_Excel.setOnClickListener(this::lbl_copy_OnClick);
        lblBranch.setOnClickListener(this::lbl_copy_OnClick);
        lblFirstContactDetails.setOnClickListener(this::lbl_copy_OnClick);
        lblSecondContactDetails.setOnClickListener(this::lbl_copy_OnClick);
        lblThirdContactDetails.setOnClickListener(this::lbl_copy_OnClick);
        lblUploadedon.setOnClickListener(this::lbl_copy_OnClick);

        // region Set Listeners
        txt_search_term.addTextChangedListener(txt_search_term_TextChangedListener);
        txt_filter_term.addTextChangedListener(txt_filter_term_TextChangedListener);
        // A null tint list lets the menu icons keep their own colours instead of being tinted by
        // the bar.
        bottom_navigation_view.setItemIconTintList(null);
        bottom_navigation_view.setOnNavigationItemSelectedListener(bottom_navigation_view_OnNavigationItemSelectedListener);
        cbChecksToggle.setOnCheckedChangeListener(cbChecksToggle_OnCheckedChange);
        // endregion

        recycle_view_1.setHasFixedSize(true);
        RecordTermsAdapter_1 = new RecordTermListItemRVAdapter(this);
        // The click listener is stored on the adapter before it is attached, so the first bound
        // items already forward clicks.
        RecordTermsAdapter_1.onItemClickListener = recycle_view_1_OnItemClickListener;
        recycle_view_1.setAdapter(RecordTermsAdapter_1);

        // region bsdRecordBranchesListDialog
        bsdRecordBranchesListDialog = new BottomSheetDialog(this);
        // findViewById on the dialog works only after setContentView, which is why the content is
        // set first.
        bsdRecordBranchesListDialog.setContentView(R.layout.layout_record_braches_list_dialog);

        // The list's click listener loads the chosen record's details and hides the sheet.
        bsdlvRecordBranchesList = bsdRecordBranchesListDialog.findViewById(R.id.bsdlvRecordBranchesList);
        bsdlvRecordBranchesList.setOnItemClickListener(bsdlvRecordBranchesList_OnItemClickListener);
        RecordBranchesListAdapter = new RecordBranchesListAdapter(this);
        bsdlvRecordBranchesList.setAdapter(RecordBranchesListAdapter);
        // endregion

        // region bsdPasswordDialog
        bsdPasswordDialog = new BottomSheetDialog(this);
        bsdPasswordDialog.setContentView(R.layout.layout_bsd_password_dailog);

        txtIPassword = bsdPasswordDialog.findViewById(R.id.txtIPassword);
        // The PIN field and its layout live in the password sheet; the layout is the one that
        // shows validation errors.
        txtPassword = bsdPasswordDialog.findViewById(R.id.txtPassword);
        bsdbtnLogin = bsdPasswordDialog.findViewById(R.id.bsdbtnLogin);
        bsdbtnLogin.setOnClickListener(bsdbtnLogin_onClick);
        // endregion

        // region location services
        mFusedLocationClient = new FusedLocationProviderClient(this);
        UpdateCurrentLocation();
        // endregion

        db = DbHelper.getInstance(this);

        SetFirm();
        UpdateSearchMode();

        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
            btnManageSeizer.setVisibility(View.VISIBLE);
        }
        else {
            btnManageSeizer.setVisibility(View.GONE);
        }

        // region subscriptions periods
        if(App.GetSignedAppUser(getApplicationContext()).ActiveSubscription != null) {
            RemainingDays = App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.GetRemainingDays();
        }

        lblRemainingDays.setText(String.valueOf(RemainingDays));
        // Clears the alert first, so an active user with days left sees no card.
        SetAlert("");

        if(App.GetSignedAppUser(getApplicationContext()).IsActive) {
            if(RemainingDays <= 0) {
                SetAlert("You have no any active subscriptions. Please ask you agency to add a subscription (Monthly recharge) to you.");
            }
        }
        else {
            SetAlert("You account is inactive. Please ask you agency to activate your account.");
        }
        // endregion

        SetSelectionCheksVisible(false);
        SetViewType(ViewTypes.HOME);

        // Counts the offline records on a background thread and posts the number to
        // lblNoOfflineRecords.
        LongDurationTask mLongDurationTask = new LongDurationTask();
        mLongDurationTask.start();
    }

    @Override
    protected void onStart() {
        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens for the action named in a string resource; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching it.
        intentFilter.addAction(getString(R.string.service_check_for_new_data));
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starts the polling service that sends those broadcasts; onPause and btnSync_OnClick stop
        // it.
        startService(new Intent(this, CheckForNewDataService.class));
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Back steps from details to the list and from the list to home; on the home view nothing
        // happens, and the activity is not closed because super is not called.
        if(view_details_user.getVisibility() == View.VISIBLE || view_details_admin.getVisibility() == View.VISIBLE) {
            SetViewType(ViewTypes.LIST);
        }
        else if(recycle_view_1.getVisibility() == View.VISIBLE) {
            SetViewType(ViewTypes.HOME);
        }
    }

    @Override
    protected void onPause() {
        stopService(new Intent(this, CheckForNewDataService.class));
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Registered again in the next onStart.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Location updates were requested in onCreate and end with the screen.
        if(mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed settings screen changes nothing here.
        if(resultCode != RESULT_OK) {
            return;
        }

        if(requestCode == SETTINGS_DIALOG_ACTIVITY) {
            UpdateSearchMode();
        }
    }
    // endregion ...................................................................................

    // region ... EL ...............................................................................
    public void btnBack_OnClick(View v) {
        // Same navigation as onBackPressed; it takes a View so it can be bound as a click handler.
        if(view_details_user.getVisibility() == View.VISIBLE || view_details_admin.getVisibility() == View.VISIBLE) {
            SetViewType(ViewTypes.LIST);
        }
        else if(recycle_view_1.getVisibility() == View.VISIBLE) {
            SetViewType(ViewTypes.HOME);
        }
    }

    public void btnSettings_OnClick(View v) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, SETTINGS_DIALOG_ACTIVITY);
    }

    public void btnRefreshAccount_OnClick(View v) {
        // Finishing the whole task and restarting StartupActivity is the only path in this screen
        // to a fresh account and subscription read.
        finishAffinity();
        Intent i = new Intent(this, StartupActivity.class);
        startActivity(i);
    }

    public void btnPay_OnClick(View v) {
        Intent i = new Intent(this, QRCodeListActivity.class);
        startActivity(i);
    }

    public void btnSearchToggle_OnClick(View v) {
        // Switches between the two search modes; the input limits replace the previous filters and
        // match the minimum lengths in the loaders, so a lookup fires as soon as the box is full.
        if(SEARCH_BY_VRN) {
            SEARCH_BY_VRN = false;
            txt_search_term.setHint("VIN 5D");
            txt_search_term.setInputType(InputType.TYPE_CLASS_TEXT);

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(5);
            txt_search_term.setFilters(FilterArray);
        }
        else {
            SEARCH_BY_VRN = true;
            txt_search_term.setHint("1234");
            txt_search_term.setInputType(InputType.TYPE_CLASS_NUMBER);

            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(4);
            txt_search_term.setFilters(FilterArray);
        }
        // Both boxes are cleared and focus is returned, so the next term starts empty in the new
        // mode.
        txt_search_term.setText("");
        txt_filter_term.setText("");
        txt_search_term.requestFocus();
    }

    public void btnSync_OnClick(View v) {
        // The polling service is stopped before SyncActivity opens.
        stopService(new Intent(this, CheckForNewDataService.class));
        Intent i = new Intent(this, SyncActivity.class);
        startActivity(i);
    }

    private void LoadRecords_Online(String term) {
        // Terms shorter than the mode's length (4 for registration, 5 for chassis) are ignored, so
        // nothing is requested while the user is still typing.
        if(SEARCH_BY_VRN) {
            if(term.length() < 4) {
                return;
            }
        }
        else {
            if(term.length() < 5) {
                return;
            }
        }

        // The list view is shown before the response arrives, so earlier results stay visible
        // until the callback replaces them.
        SetViewType(ViewTypes.LIST);
        String t = SEARCH_BY_VRN ? "vrn" : "vin";
        // TermType follows the current search mode; the term is the lower-cased text from the
        // search box, encoded for the query string.
        String url = getString(R.string.api_base_url) + "api/Records/GetRecordsByTerm?Term=" + Uri.encode(term) + "&TermType=" + t;

        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<RecordListTermItem>>() {})
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<List<RecordListTermItem>>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<List<RecordListTermItem>> result) {
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code())
                        {
                            case 200: // 200 Ok
                                break;
                            case 400: // 400 Bad Request
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401: // 401 Unauthorized
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422: // 422 unprocessable entity
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 403: // 403 Permission Denied
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // region if not ok
                        if(result.getHeaders().code() != 200) {
                            return;
                        }
                        // endregion

                        // region add results to list
                        List<RecordListTermItem> list = GetDistinctRecords(result.getResult());

                        Records.clear();
                        Records.addAll(list);

                        // Clearing the search box fires its watcher again with empty text, which
                        // stops at the length check.
                        txt_search_term.setText("");

                        // With KeepFilterTermOnSearch the current filter is applied to the new
                        // results; otherwise the filter box is cleared and every result is shown.
                        if(!App.GetAppSettings(getApplicationContext()).KeepFilterTermOnSearch) {
                            txt_filter_term.setText("");
                            FilterRecords(null);
                        }
                        else {
                            FilterRecords(txt_filter_term.getText());
                        }
                        // endregion
                    }
                });
    }

    private void LoadRecords_Offline(String term) {
        // Same length rule as the online loader.
        if(SEARCH_BY_VRN) {
            if(term.length() < 4) {
                return;
            }
        }
        else {
            if(term.length() < 5) {
                return;
            }
        }

        SetViewType(ViewTypes.LIST);

        // The local query runs synchronously, so Records and the display list are rebuilt before
        // this method returns.
        List<RecordListTermItem> list = GetDistinctRecords(db.GetRecordsByTerm(term, SEARCH_BY_VRN));

        Records.clear();
        Records.addAll(list);

        txt_search_term.setText("");

        if(!App.GetAppSettings(getApplicationContext()).KeepFilterTermOnSearch) {
            txt_filter_term.setText("");
            FilterRecords(null);
        }
        else {
            FilterRecords(txt_filter_term.getText());
        }
    }

    private List<RecordListTermItem> GetDistinctRecords(List<RecordListTermItem> Records) {
        // Keeps one item per exact, case-sensitive Term in order of first appearance; when a later
        // duplicate has a longer Model, the kept item takes its RecordId and Model. Example:
        // ("1234", Model "X") then ("1234", Model "XYZ") leaves one item in the first position
        // with the second item's RecordId and Model "XYZ".
        List<RecordListTermItem> list = new ArrayList<>();

        for(RecordListTermItem model: Records) {
            boolean found = false;

            for(RecordListTermItem m: list) {
                if(model.Term.equals(m.Term)) {
                    if(model.Model.length() > m.Model.length()) {
                        // The kept item is changed in place rather than replaced, so it keeps its
                        // position in the list.
                        m.RecordId = model.RecordId;
                        m.Term = model.Term;
                        m.Model = model.Model;
                        model = m;
                    }

                    // Because the list already holds unique terms, at most one kept item can
                    // match, and found stops the model from being added again.
                    found = true;
                }
            }

            if(!found) {
                list.add(model);
            }
        }

        return list;
    }

    private void LoadRecordDetails_Online(String recordId) {
        // The details view is shown before the response, so labels from the previously opened
        // record stay visible until the callback fills them.
        SetViewType(ViewTypes.DETAILS);
        // TermType follows the current search mode even though the term sent is a RecordId.
        String t = SEARCH_BY_VRN ? "vrn" : "vin";
        String url = getString(R.string.api_base_url) + "api/Records/GetRecordDetailsByTerm?Term=" + recordId + "&TermType=" + t;

        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<RecordDetails>() {})
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<RecordDetails>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<RecordDetails> details) {
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (details.getHeaders().code())
                        {
                            case 200: // 200 Ok
                                break;
                            case 400: // 400 Bad Request
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401: // 401 Unauthorized
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422: // 422 unprocessable entity
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 403: // 403 Permission Denied
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // region if not ok
                        if(details.getHeaders().code() != 200) {
                            return;
                        }
                        // endregion

                        // show record details
                        RecordDetails result = details.getResult();

                        // Admins get every field; non-admins get only the basic identifying fields
                        // plus the hidden branch.
                        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
                            lblVehicleNo_A.setText(result.VehicleNo);
                            lblChassisNo_A.setText(result.ChasisNo);
                            lblModel_A.setText(result.Model);
                            lblEngineNo_A.setText(result.EngineNo);
                            lblCustomerName_A.setText(result.CustomerName);
                            lblCustomerAddress.setText(result.CustomerAddress);
                            lblBranch.setText(result.BranchName);
                            lblFirstContactDetails.setText(result.FirstContactDetails);
                            lblSecondContactDetails.setText(result.SecondContactDetails);
                            lblThirdContactDetails.setText(result.ThirdContactDetails);
                            lblAgreementNo.setText(result.AgreementNo);
                            lblBucket.setText(result.Bucket);
                            lblGv.setText(result.GV);
                            lblOD.setText(result.OD);
                            lblRegion.setText(result.Region);
                            lblArea.setText(result.Area);
                            lblBranch_Imptd.setText(result.BranchNameImptd);
                            // Each level label is built as "name - contact numbers" from two
                            // fields of the record.
                            lblFirstContact_Excel.setText(String.format("%s - %s",result.Level1, result.Level1ContactNos));
                            lblSecondContact_Excel.setText(String.format("%s - %s",result.Level2, result.Level2ContactNos));
                            lblThirdContact_Excel.setText(String.format("%s - %s",result.Level3, result.Level3ContactNos));
                            lblFourthContact_Excel.setText(String.format("%s - %s",result.Level4, result.Level4ContactNos));
                            lblSec9Available.setText(result.Sec9Available);
                            lblSec17Available.setText(result.Sec17Available);
                            lblTBRFlag.setText(result.TBRFlag);
                            lblSeasoning.setText(result.Seasoning);
                            lblSenderMailId1.setText(result.SenderMailId1);
                            lblSenderMailId2.setText(result.SenderMailId2);
                            lblExecutiveName.setText(result.ExecutiveName);
                            lblPOS.setText(result.POS);
                            lblTOSS.setText(result.TOSS);
                            lblCustomerContactNos.setText(result.CustomerContactNos);
                            lblRemark.setText(result.Remark);
                            // CreatedOn is converted from UTC by App.GetDateFromUTC and formatted
                            // in the device's default locale and time zone.
                            String strdate = new SimpleDateFormat("dd MMM yy hh:mm a").format(App.GetDateFromUTC(result.CreatedOn));
                            lblUploadedon.setText(strdate);
                            lblFinance.setText(result.FinanceName);
                            // The status label is shown only for released records.
                            if(result.IsReleased) {
                                lblRecordStatus_A.setVisibility(View.VISIBLE);
                            }
                            else {
                                lblRecordStatus_A.setVisibility(View.GONE);
                            }
                        }
                        else {
                            lblVehicleNo_U.setText(result.VehicleNo);
                            lblChassisNo_U.setText(result.ChasisNo);
                            lblModel_U.setText(result.Model);
                            lblEngineNo_U.setText(result.EngineNo);
                            lblCustomerName_U.setText(result.CustomerName);
                            // Not shown to users; the confirmation sends it.
                            lblBranch.setText(result.BranchName);

                            if(result.IsReleased) {
                                lblRecordStatus_U.setVisibility(View.VISIBLE);
                            }
                            else {
                                lblRecordStatus_U.setVisibility(View.GONE);
                            }
                        }

                        // region upload view
                        double lati = App.Latitude;
                        double longi = App.Longitude;
                        UploadVehicleDetailsView(result, lati, longi);
                        // endregion
                    }
                });
    }

    private void LoadRecordDetails_Offline(String RecordId) {
        SetViewType(ViewTypes.DETAILS);

        // Reads the record from the local database; the labels are then filled exactly as the
        // online loader fills them.
        RecordDetails result = db.GetRecordsDetails(RecordId);

        if(App.GetSignedAppUser(getApplicationContext()).IsAdmin) {
            lblVehicleNo_A.setText(result.VehicleNo);
            lblChassisNo_A.setText(result.ChasisNo);
            lblModel_A.setText(result.Model);
            lblEngineNo_A.setText(result.EngineNo);
            lblCustomerName_A.setText(result.CustomerName);
            lblCustomerAddress.setText(result.CustomerAddress);
            lblBranch.setText(result.BranchName);
            lblFirstContactDetails.setText(result.FirstContactDetails);
            lblSecondContactDetails.setText(result.SecondContactDetails);
            lblThirdContactDetails.setText(result.ThirdContactDetails);
            lblAgreementNo.setText(result.AgreementNo);
            lblBucket.setText(result.Bucket);
            lblGv.setText(result.GV);
            lblOD.setText(result.OD);
            lblRegion.setText(result.Region);
            lblArea.setText(result.Area);
            lblBranch_Imptd.setText(result.BranchNameImptd);
            lblFirstContact_Excel.setText(String.format("%s - %s",result.Level1, result.Level1ContactNos));
            lblSecondContact_Excel.setText(String.format("%s - %s",result.Level2, result.Level2ContactNos));
            lblThirdContact_Excel.setText(String.format("%s - %s",result.Level3, result.Level3ContactNos));
            lblFourthContact_Excel.setText(String.format("%s - %s",result.Level4, result.Level4ContactNos));
            lblSec9Available.setText(result.Sec9Available);
            lblSec17Available.setText(result.Sec17Available);
            lblTBRFlag.setText(result.TBRFlag);
            lblSeasoning.setText(result.Seasoning);
            lblSenderMailId1.setText(result.SenderMailId1);
            lblSenderMailId2.setText(result.SenderMailId2);
            lblExecutiveName.setText(result.ExecutiveName);
            lblPOS.setText(result.POS);
            lblTOSS.setText(result.TOSS);
            lblCustomerContactNos.setText(result.CustomerContactNos);
            lblRemark.setText(result.Remark);
            String strdate = new SimpleDateFormat("dd MMM yy hh:mm a").format(App.GetDateFromUTC(result.CreatedOn));
            lblUploadedon.setText(strdate);
            lblFinance.setText(result.FinanceName);
            if(result.IsReleased) {
                lblRecordStatus_A.setVisibility(View.VISIBLE);
            }
            else {
                lblRecordStatus_A.setVisibility(View.GONE);
            }
        }
        else {
            lblVehicleNo_U.setText(result.VehicleNo);
            lblChassisNo_U.setText(result.ChasisNo);
            lblModel_U.setText(result.Model);
            lblEngineNo_U.setText(result.EngineNo);
            lblCustomerName_U.setText(result.CustomerName);
            // Not shown to users; the confirmation sends it.
            lblBranch.setText(result.BranchName);

            if(result.IsReleased) {
                lblRecordStatus_U.setVisibility(View.VISIBLE);
            }
            else {
                lblRecordStatus_U.setVisibility(View.GONE);
            }
        }

        // region upload view
        double lati = App.Latitude;
        double longi = App.Longitude;
        // Offline views are logged the same way, posted when the network is up and queued
        // otherwise.
        UploadVehicleDetailsView(result, lati, longi);
        // endregion
    }

    private void UploadVehicleDetailsView(RecordDetails result, double Latitude, double Longitude) {
        // Records that a vehicle was viewed, with a fresh random id, the vehicle identifiers, the
        // coordinates and a server-format timestamp.
        VehicleDetailsView view = new VehicleDetailsView();
        view.VehicleDetailsViewId = UUID.randomUUID().toString();
        view.VehicleNo = result.VehicleNo;
        view.ChasisNo = result.ChasisNo;
        view.Model = result.Model;
        view.Latitude = Latitude;
        view.Longitude = Longitude;
        view.ViewedOn = App.GetCurrentDateTime_Server_Format();

        // Without a network the view goes straight to the local table; with one it is posted, and
        // any exception or non-200 reply also falls back to the local table, so each view is
        // either accepted or queued.
        if(App.IsNetworkAvailable(getApplicationContext())) {
            String url = getString(R.string.api_base_url) + "api/VehicleDetailsViews/CreateVehicleDetailsView";

            JsonObject body = new JsonObject();
            body.addProperty("VehicleDetailsViewId", view.VehicleDetailsViewId);
            body.addProperty("VehicleNo", view.VehicleNo);
            body.addProperty("ChasisNo", view.ChasisNo);
            body.addProperty("Model", view.Model);
            body.addProperty("Latitude", view.Latitude);
            body.addProperty("Longitude", view.Longitude);
            body.addProperty("ViewedOn", view.ViewedOn);

            Ion.with(getApplicationContext())
                    .load("POST", url)
                    .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                    .setJsonObjectBody(body)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            if(e != null) {
                                db.InsertVehicleDetailsView(view);
                                return;
                            }

                            int code = result.getHeaders().code();
                            // Logs the status code under the tag "msg" for every response,
                            // including 200.
                            Log.d("msg", "error: " + code );

                            if(result.getHeaders().code() != 200) {
                                db.InsertVehicleDetailsView(view);
                                return;
                            }
                        }
                    });
        }
        else {
            db.InsertVehicleDetailsView(view);
        }
    }
    // endregion ...................................................................................

// region Confirm Seizer
    public void btn_confirm_seizer_onClick(View v) {
        // Confirmation from the non-admin details view. The fields shown to users and the branch
        // are filled from labels; LoanNo and the level and contact extras are sent empty.
        Intent i = new Intent(getApplicationContext(), RecordActionActivity.class);
        i.putExtra("Status", "Confirm" );
        i.putExtra("RecordId", "" );

        i.putExtra("LoanNo", "");
        i.putExtra("CustomerName", lblCustomerName_U.getText().toString());
        i.putExtra("VehicleNo", lblVehicleNo_U.getText().toString());
        i.putExtra("Model", lblModel_U.getText().toString());
        // lblBranch is set by both detail loaders, so it holds the branch of the record opened
        // last.
        i.putExtra("Branch", lblBranch.getText().toString());
        i.putExtra("ChassisNo", lblChassisNo_U.getText().toString());
        i.putExtra("EngineNo", lblEngineNo_U.getText().toString());
        i.putExtra("Lvl1", "");
        i.putExtra("Lvl1Contact", "");
        i.putExtra("Lvl2", "");
        i.putExtra("Lvl2Contact", "");
        i.putExtra("FCP1", "");
        i.putExtra("FCP2", "");
        startActivity(i);
    }
// endregion

// region Confirmed Vehicles List
    public void btnConfirmedVehicles_OnClick(View v) {
        // Opens the list of the user's confirmations.
        Intent i = new Intent(getApplicationContext(), MyConfirmationsListActivity.class);
        startActivity(i);
    }
// endregion

// region My Account
    public void btnMyAccount_onlick(View v) {
        Intent i = new Intent(getApplicationContext(), MyAccountActivity.class);
        startActivity(i);
    }
// endregion

    public void btnManageSeizers_onlick(View v) {
        // Only shows the PIN sheet; the server check runs when its login button is tapped.
        bsdPasswordDialog.show();
    }

    public void lbl_copy_OnClick(View view) {
        // Do something depending on the id of the clicked view
        switch (view.getId ()) {

            case R.id.lblVehicleNo_A:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblVehicleNo_A.getText().toString());
                break;
            }
            case R.id.lblChassisNo_A:{
                App.CopyToClipboard(getApplicationContext(), "Copied", lblChassisNo_A.getText().toString());
                break;
            }
            case R.id.lblModel_A:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblModel_A.getText().toString());
                break;
            }
            case R.id.lblEngineNo_A:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblEngineNo_A.getText().toString());
                break;
            }
            case R.id.lblAgreementNo:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblAgreementNo.getText().toString());
                break;
            }
            case R.id.lblCustomerName_A:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblCustomerName_A.getText().toString());
                break;
            }
            case R.id.lblCustomerAddress:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblCustomerAddress.getText().toString());
                break;
            }
            case R.id.lblBucket:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblBucket.getText().toString());
                break;
            }
            case R.id.lblGv:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblGv.getText().toString());
                break;
            }
            case R.id.lblOD:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblOD.getText().toString());
                break;
            }
            case R.id.lblRegion:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblRegion.getText().toString());
                break;
            }
            case R.id.lblArea:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblArea.getText().toString());
                break;
            }
            case R.id.lblBranch_Imptd:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblBranch_Imptd.getText().toString());
                break;
            }
            case R.id.lblFirstContact_Excel:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblFirstContact_Excel.getText().toString());
                break;
            }
            case R.id.lblSecondContact_Excel:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblSecondContact_Excel.getText().toString());
                break;
            }
            case R.id.lblThirdContact_Excel:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblThirdContact_Excel.getText().toString());
                break;
            }
            case R.id.lblFourthContact_Excel:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblFourthContact_Excel.getText().toString());
                break;
            }
            case R.id.lblBranch:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblBranch.getText().toString());
                break;
            }
            case R.id.lblFirstContactDetails:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblFirstContactDetails.getText().toString());
                break;
            }
            case R.id.lblSecondContactDetails:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblSecondContactDetails.getText().toString());
                break;
            }
            case R.id.lblThirdContactDetails:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblThirdContactDetails.getText().toString());
                break;
            }
            case R.id.lblUploadedon:{
                App.CopyToClipboard(getApplicationContext(), "Copied",  lblUploadedon.getText().toString());
                break;
            }

        }
    }

    // region ... WS ...............................................................................
    private void LoadRecordBranchesList(String term) {
        // The adapter is cleared and refreshed before the request, so entries from an earlier term
        // disappear while the new ones load.
        RecordBranchesListAdapter.RecordBranchesList.clear();
        RecordBranchesListAdapter.notifyDataSetChanged();
        String t =  SEARCH_BY_VRN ? "vrn" : "vin";
        String urlvrn_new = getString(R.string.api_base_url) + "api/Records/GetFinancesByTerm?Term="+App.GetVehicleNoInSearchableFormated(term)+"&TermType="+t;
        String urlvrn_old = getString(R.string.api_base_url) + "api/Records/GetFinancesByTerm?Term=" + term + "&TermType="+t;
        // In registration mode the term is passed through App.GetVehicleNoInSearchableFormated; in
        // chassis mode it is sent as it came from the list item.
        String url=SEARCH_BY_VRN ? urlvrn_new:urlvrn_old;
        Ion.with(this)
                .load(url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<RecordListTermWithFinanceItem>>() {})
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<List<RecordListTermWithFinanceItem>>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<List<RecordListTermWithFinanceItem>> result) {
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code()) {
                            case 200: // 200 Ok
                                break;
                            case 400: // 400 Bad Request
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401: // 401 Unauthorized
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422: // 422 unprocessable entity
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 403: // 403 Permission Denied
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // region if not ok
                        if(result.getHeaders().code() != 200) {
                            return;
                        }
                        // endregion

                        // region add results to list
                        List<RecordListTermWithFinanceItem> list = result.getResult();

                        // Appends the server list to the list just cleared; on any failure the
                        // sheet stays empty.
                        RecordBranchesListAdapter.RecordBranchesList.addAll(list);
                        RecordBranchesListAdapter.notifyDataSetChanged();
                        // endregion
                    }
                });
    }
    // endregion ...................................................................................

    // region ... enums ............................................................................
    private enum ViewTypes {
        /**
         * The three screen states that SetViewType switches between.
         */
        HOME, LIST, DETAILS
    }
    // endregion ...................................................................................

    // region ... CL ...............................................................................
    private class LongDurationTask extends Thread{
        /**
         * Reads the total number of offline records off the main thread and posts it to the label
         * through runOnUiThread, since views may be touched only on the main thread; any exception
         * is printed and leaves the label unchanged.
         */
        @Override
        public void run() {
            synchronized (this) {
                try {
                    int no_offline_record = db.GetNoOfTotalRecords();

                    // run task on UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblNoOfflineRecords.setText(String.valueOf(no_offline_record));
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    // endregion ...................................................................................
}
