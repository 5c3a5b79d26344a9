/*
 * Lets the user submit a feedback record for a person whose name and mobile number arrive as
 * Intent extras. onCreate shows those values in labels the user cannot edit. btnSubmit_OnClick
 * checks that an AdharCardNo has been typed, then POSTs a JSON body built from the firm id, the
 * label texts and the typed fields. On a 200 response it shows a success toast and closes. Any
 * other outcome shows an error toast and keeps the form open.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Feedback;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import javax.net.ssl.HttpsURLConnection;

public class CreateFeedbackActivity extends AppCompatActivity {
    public EditText txtAdharCardNo, txtFeedback, txtTitle;
    public TextInputLayout txtIAdharCardNo, txtIFeedback, txtITitle;
    private MaterialToolbar materialToolbar;
    Button btnSubmit;
    private TextView lblFullName, lblMobileNo;
    /**
     * Holds only the four extras read in onCreate; the labels are filled from it, and the submit
     * request later reads the labels' text rather than this object.
     */
    private AppUserListItem SelectedSeizer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_feedback);
        materialToolbar = findViewById(R.id.materialToolbar);
        lblFullName = findViewById(R.id.lblFullName);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        txtAdharCardNo = findViewById(R.id.txtAdharCardNo);
        txtIAdharCardNo = findViewById(R.id.txtIAdharCardNo);
        txtIFeedback = findViewById(R.id.txtIFeedback);
        txtFeedback = findViewById(R.id.txtFeedback);
        txtTitle = findViewById(R.id.txtTitle);
        btnSubmit=findViewById(R.id.btnSubmit);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        SelectedSeizer  =new AppUserListItem();
        Intent intent = getIntent();

        SelectedSeizer.FirstName =intent.getStringExtra("FirstName");
        SelectedSeizer.MiddleName =intent.getStringExtra("MiddleName");
        SelectedSeizer.LastName =intent.getStringExtra("LastName");
        SelectedSeizer.MobileNo =intent.getStringExtra("MobileNo");

        // The three name parts are joined with single spaces whatever their values, e.g. "A", "B",
        // "C" shows "A B C".
        lblFullName.setText(SelectedSeizer.FirstName +" "+ SelectedSeizer.MiddleName +" "+ SelectedSeizer.LastName);
        lblMobileNo.setText(SelectedSeizer.MobileNo);
    }


    /**
     * Only the AdharCardNo field is checked: empty text sets an error on its layout and returns
     * false, while any non-empty text clears that error and passes. Title and feedback text are
     * not checked.
     */
    public boolean IsValidated() {
        boolean IsValid = true;

        if(txtAdharCardNo.getText().toString().length()==0) {
            txtIAdharCardNo.setError("Enter AdharCard Number");
            IsValid = false;
        }else{
            txtIAdharCardNo.setError(null);
        }
        return IsValid;
    }
    public void btnSubmit_OnClick(View view) {
        // Failing validation returns before the request is built, so nothing is sent while the
        // AdharCardNo field is empty.
        if(!IsValidated()) return;



        String feedbackCreateAPIURL = getString(R.string.api_base_url) + "api/PortalFeedback/CreateFeedback";
        JsonObject data = new JsonObject();
        // FirmId comes from the firm's FeedbackPortalFirmId. FullName and MobileNo are read back
        // from the labels set in onCreate, so they carry the Intent values.
        data.addProperty("FirmId",App.GetFirm(this).FeedbackPortalFirmId);
        data.addProperty("FullName", lblFullName.getText().toString());
        data.addProperty("AdharCardNo", txtAdharCardNo.getText().toString());
        data.addProperty("MobileNo", lblMobileNo.getText().toString());
        data.addProperty("Description", txtFeedback.getText().toString());
        data.addProperty("Title", txtTitle.getText().toString());

        // Sends the JSON as a POST body with the signed-in user's bearer token; the reply is
        // parsed as Feedback, but only its status code is used below.
        Ion.with(getApplicationContext())
                .load("POST", feedbackCreateAPIURL)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(data)
                .as(new TypeToken<Feedback>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<Feedback>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Feedback> result) {


                        if(e != null){
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int StatusCode = result.getHeaders().code();
                        // This maps statuses as the other screens do, except that 400 shows a
                        // message saying the mobile number does not match this device.
                        if(StatusCode == HttpsURLConnection.HTTP_OK){

                        }else if(StatusCode ==  HttpsURLConnection.HTTP_UNAUTHORIZED){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_FORBIDDEN){
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  HttpsURLConnection.HTTP_BAD_REQUEST){
                            Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                        }else if(StatusCode ==  422){
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        // Only a 200 reaches the success toast and finish; after any error the
                        // form stays open with its text, so it can be submitted again.
                        if(StatusCode != HttpsURLConnection.HTTP_OK) return;
                        Toast.makeText(getApplicationContext(), "Record Save Sucessfully", Toast.LENGTH_LONG).show();
                        CreateFeedbackActivity.this.finish();

                    }
                });
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
}
