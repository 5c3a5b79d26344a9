/*
 * Reads a mobile number and name passed in by the previous screen, greets the user with them, and
 * asks for a five-digit OTP. After validation it posts the number, the name, the OTP and a device
 * id to the server's UpdateDeviceId endpoint. The callback maps HTTP status codes to toasts or a
 * message card, and a 200 response opens StartupActivity. The three string fields filled in
 * onCreate are the shared state that both the greeting and the request body depend on. Both back
 * paths return to LoginActivity.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.regex.Pattern;

public class ChangeDeviceIdOTPVerificationActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private TextInputLayout txtIOTPNo;
    private EditText txtOTPNo;
    private MaterialButton btnNext;
    private TextView lbl_msg;
    private MaterialCardView mcv_msg;
    /**
     * Set once from the launching intent in onCreate. They are used both in the greeting and in
     * the UpdateDeviceId request body.
     */
    private String MobileNo, FirstName, LastName;
    private DbHelper db;

    /**
     * As on the previous screen, the toolbar arrow and the back key both open LoginActivity and
     * finish this activity, rather than returning to the mobile-number screen.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(ChangeDeviceIdOTPVerificationActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device_id_otpverification);

        //get data from previous activity
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key. Such a null would be printed as "null" in
        // the greeting and sent as a JSON null by addProperty.
        MobileNo=intent.getStringExtra("MobileNo");
        FirstName=intent.getStringExtra("FirstName");
        LastName=intent.getStringExtra("LastName");

        //initialize controls
        db=DbHelper.getInstance(this);
        materialToolbar = findViewById(R.id.materialToolbar);
        txtIOTPNo=findViewById(R.id.txtIOTPNo);
        txtOTPNo=findViewById(R.id.txtOTPNo);
        btnNext=findViewById(R.id.btnNext);
        lbl_msg=findViewById(R.id.lbl_msg);
        mcv_msg=findViewById(R.id.mcv_msg);

        //set events
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        //hide message card view
        mcv_msg.setVisibility(View.GONE);

        //set message
        String msg=String.format("Hello <b>%s %s</b>, we have sent OTP on your mobile no <b>%s</b>"
                , FirstName, LastName,MobileNo);
        // Html.fromHtml turns the <b> tags into bold text, so the name and number appear bold
        // inside the sentence.
        lbl_msg.setText(Html.fromHtml(msg));
    }

    /**
     * super is not called, so the back key follows the same route to LoginActivity as the toolbar
     * arrow.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Returns false and marks the OTP field unless the trimmed text is exactly five digits, and
     * clears the error when it is.
     */
    public boolean IsValidated() {
        boolean result=true;
        //otp
        String otpNo = txtOTPNo.getText().toString().trim();
        Pattern otpNoPattern=Pattern.compile("^[0-9]{5}");
        // "12345" passes, while "1234" and "123456" fail, because matches() must consume the whole
        // string.
        if (!otpNoPattern.matcher(otpNo).matches())
        {
            txtIOTPNo.setError("Enter valid otp no");
            result=false;
        }
        else
        {
            txtIOTPNo.setError(null);
        }


        return result;
    }

    /**
     * Only an OTP that passed the format check reaches the server call.
     */
    public void btnNext_onClick(View v) {
        boolean valid = IsValidated();
        if (!valid)
            return;

        UpdateDeviceId();
    }

    /**
     * Builds the JSON body from the stored fields and the OTP field, posts it, and handles the
     * status in the callback.
     */
    private void UpdateDeviceId() {
        String api_url = getString(R.string.api_base_url) + "api/AppUsers/UpdateDeviceId";
        JsonObject json = new JsonObject();
        json.addProperty("MobileNo", MobileNo);
        json.addProperty("FirstName", FirstName);
        json.addProperty("LastName", LastName);
        // Password and MDeviceId are each filled by a separate App.GetDeviceId call with the same
        // arguments.
        json.addProperty("Password", App.GetDeviceId(this,MobileNo));
        // The OTP is read from the field again and trimmed the same way IsValidated trimmed it, so
        // the value sent is the one that was checked.
        json.addProperty("OTPNo", txtOTPNo.getText().toString().trim());
        json.addProperty("MDeviceId", App.GetDeviceId(this,MobileNo));

        Ion.with(getApplicationContext())
                .load("POST", api_url)
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        //error
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        //response
                        int statusCode=response.getHeaders().code();
                        // Here 422 gives a toast instead of revealing a card. Only 400 shows
                        // mcv_msg. 401 and 403 share the unauthorised toast.
                        switch (statusCode)
                        {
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
                                mcv_msg.setVisibility(View.VISIBLE);
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }
                        if (statusCode != 200) return;

                        //move to startup activity
                        mcv_msg.setVisibility(View.GONE);
                        // finish removes this screen, so going back from StartupActivity does not
                        // return to OTP entry.
                        Intent i = new Intent(ChangeDeviceIdOTPVerificationActivity.this, StartupActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
    }
}
