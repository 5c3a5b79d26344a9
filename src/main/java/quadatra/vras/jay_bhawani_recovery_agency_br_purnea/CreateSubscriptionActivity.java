/*
 * Creates a subscription for one app user whose details arrive in the launching Intent's extras.
 * onCreate copies those extras into a user object, shows the user's name and mobile number, and
 * fills in a from date of today and a to date thirty days later. A Save tap posts the user id,
 * from date, parsed amount and debit checkbox state as JSON, with the signed user's bearer token.
 * The Save button stays disabled until the answer arrives. A 200 status closes the screen; any
 * other status or a transport error shows a message and leaves the form open for another try.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CreateSubscriptionActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private TextView lblFullName,lblMobileNo;
    private TextInputLayout txtIFrom,txtITo,txtIAmount;
    private EditText txtFrom,txtTo,txtAmount;
    Button btnSave;
    private CheckBox cbIsDebitAmount;
    /**
     * The user the subscription is for, rebuilt in onCreate from Intent extras; CreateSubscription
     * reads only its AppUserId.
     */
    private AppUserListItem SelectedSeizer;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // click on back button
            CreateSubscriptionActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_subscription);
        // get seizer object
        SelectedSeizer = new AppUserListItem();
        Intent i = getIntent();
        // Absent extras fall back to defaults: AppUserId becomes 0 and the three flags become
        // false, while absent strings are null.
        SelectedSeizer.AppUserId = i.getIntExtra("AppUserId", 0);
        SelectedSeizer.FirstName = i.getStringExtra("FirstName");
        SelectedSeizer.MiddleName = i.getStringExtra("MiddleName");
        SelectedSeizer.LastName = i.getStringExtra("LastName");
        SelectedSeizer.MobileNo = i.getStringExtra("MobileNo");
        SelectedSeizer.Address = i.getStringExtra("Address");
        SelectedSeizer.IsActive = i.getBooleanExtra("IsActive", false);
        SelectedSeizer.IsAdmin = i.getBooleanExtra("IsAdmin", false);
        SelectedSeizer.CanProfileChange = i.getBooleanExtra("CanProfileChange", false);

        // Fetch UI
        materialToolbar = findViewById(R.id.materialToolbar);
        lblFullName = findViewById(R.id.lblFullName);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        txtIFrom = findViewById(R.id.txtIFrom);
        txtFrom = findViewById(R.id.txtFrom);
        txtITo = findViewById(R.id.txtITo);
        txtTo = findViewById(R.id.txtTo);
        txtIAmount = findViewById(R.id.txtIAmount);
        txtAmount = findViewById(R.id.txtAmount);
        btnSave = findViewById(R.id.btnSave);
        cbIsDebitAmount = findViewById(R.id.cbIsDebitAmount);
        // Show UI Value
        lblFullName.setText(SelectedSeizer.FirstName +" "+SelectedSeizer.MiddleName+" "+SelectedSeizer.LastName);
        lblMobileNo.setText(SelectedSeizer.MobileNo);
        // Register Events
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        // Get Current Date
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Calculate New Date After Added 30 Days
        Calendar myCal = Calendar.getInstance();
        // Only year, month and day are copied into a fresh Calendar; set(year, month, dayOfMonth)
        // leaves the time of day as it was, and the yyyy-MM-dd format drops the time anyway.
        myCal.set(year, month, dayOfMonth);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strFromDate = dateFormat.format(myCal.getTime());
        // Adding 30 days rolls over month and year ends: starting on the 15th of a 31-day month
        // gives the 14th of the next month.
        myCal.add(Calendar.DAY_OF_MONTH, 30);
        String strToDate = dateFormat.format(myCal.getTime());
        // Set New Date
        txtFrom.setText(strFromDate);
        txtTo.setText(strToDate);
    }

    /**
     * Click handler for the Save button; all the work is done in CreateSubscription.
     */
    public void btnSave_OnClick(View v) {
        CreateSubscription();
    }

    /**
     * The endpoint is the api_base_url string resource with the path appended as is. The request
     * runs asynchronously through Ion, and the answer is handled in its callback.
     */
    private void CreateSubscription(){
        String url = getString(R.string.api_base_url);
        url+="api/Subscriptions/CreateSubscription";
        // get input parameters
        String strFromDate = txtFrom.getText().toString();
        // The amount field must hold text that Double.parseDouble accepts. Empty or non-numeric
        // text shows an error on the field, and nothing is sent.
        double dPrice;
        try {
            dPrice = Double.parseDouble(txtAmount.getText().toString());
        } catch (NumberFormatException ex) {
            txtAmount.setError("Enter valid amount");
            return;
        }

        // Request body: AppUserId as a number, FromDate as the field's text unchanged, Price as
        // the parsed double, and DebitFromAccount as the checkbox state.
        JsonObject postData = new JsonObject();
        postData.addProperty("AppUserId", SelectedSeizer.AppUserId);
        postData.addProperty("FromDate", strFromDate);
        postData.addProperty("Price", dPrice);
        postData.addProperty("DebitFromAccount", cbIsDebitAmount.isChecked());
        // render loading
        btnSave.setText("PLEASE WAIT");
        btnSave.setEnabled(false);
        // submit service
        final TypeToken<Subscription> returnType = new TypeToken<Subscription>() {};

        Ion.with(this)
                .load("POST", url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(postData)
                .as(returnType)
                .withResponse()
                .setCallback(new FutureCallback<Response<Subscription>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Subscription> result) {
                        btnSave.setText("SAVE");
                        btnSave.setEnabled(true);
                        // A non-null exception means no usable response arrived, so result is not
                        // read and the connection message is shown.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected,Toast.LENGTH_LONG).show();
                            return;
                        }

                        int iResponseCode = result.getHeaders().code();

                        // Each non-200 code gets its own message, except that 401 and 403 share
                        // one; the 400 and 422 texts are specific to this request.
                        switch (iResponseCode){
                            case 200:
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized,Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized,Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched." ,Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(),  "There is an active subscription found. you can not add subscription." ,Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown,Toast.LENGTH_LONG).show();
                        }

                        // Any non-200 status stops here, keeping the form filled so the user can
                        // retry.
                        if(iResponseCode != 200){
                            // Failed
                            return;
                        }

                        // Success
                        Toast.makeText(getApplicationContext(), "Subscription added successfully", Toast.LENGTH_LONG).show();
                        // Closing the screen returns to whichever screen launched it.
                        finish();
                    }
                });
    }
}
