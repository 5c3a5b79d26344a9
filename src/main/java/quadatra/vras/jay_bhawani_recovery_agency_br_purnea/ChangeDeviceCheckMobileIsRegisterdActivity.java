/*
 * Asks for a mobile number and, after a local format check, sends a GET with that number and a
 * device id to the server's GetRegisteredUserWithOTP endpoint. onCreate wires the views and hides
 * two message cards. btnNext_onClick runs IsValidated before any request is made. The response
 * callback turns each HTTP status into a toast or into one of the two cards. Only a 200 response
 * opens ChangeDeviceIdOTPVerificationActivity, carrying the returned user fields as intent extras.
 * Both back paths return to LoginActivity.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RegisteredUserWithOTP;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.regex.Pattern;

public class ChangeDeviceCheckMobileIsRegisterdActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private TextInputLayout txtIMobile;
    private EditText txtMobile;
    private MaterialButton btnNext;
    /**
     * Both cards start hidden, and each is revealed by a different error status (400 for mcv_msg,
     * 422 for mcv_msgD). Only the success path hides them again.
     */
    private MaterialCardView mcv_msg,mcv_msgD;

    /**
     * The toolbar arrow and onBackPressed both open LoginActivity and finish this activity, so
     * going back always lands on the login screen rather than on whatever was beneath this one.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent i = new Intent(ChangeDeviceCheckMobileIsRegisterdActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device_check_mobile_is_registerd);

        //initialize controls
        materialToolbar = findViewById(R.id.materialToolbar);
        txtIMobile=findViewById(R.id.txtIMobile);
        txtMobile=findViewById(R.id.txtMobile);
        btnNext=findViewById(R.id.btnNext);
        mcv_msg=findViewById(R.id.mcv_msg);
        mcv_msgD=findViewById(R.id.mcv_msgD);

        //set events
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        //hide controls
        mcv_msg.setVisibility(View.GONE);
        mcv_msgD.setVisibility(View.GONE);
    }

    /**
     * super is not called, so the default back action of simply closing this activity is replaced
     * by the explicit move to LoginActivity.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Returns false and sets an error on the input layout unless the trimmed text is exactly ten
     * digits, and clears that error when it is.
     */
    public boolean IsValidated() {
        boolean result=true;
        //mobile
        String mobileNo = txtMobile.getText().toString().trim();
        Pattern mobileNoPattern=Pattern.compile("^[0-9]{10}");
        // matches() requires the whole string to fit the pattern. So "9876543210" passes, while
        // "98765432101" (eleven digits) and "98765 43210" fail, even though the pattern has no
        // closing anchor.
        if (!mobileNoPattern.matcher(mobileNo).matches())
        {
            txtIMobile.setError("Enter valid mobile no");
            result=false;
        }
        else
        {
            // Setting the error to null removes a message left over from an earlier failed
            // attempt.
            txtIMobile.setError(null);
        }

        return result;
    }


    public void btnNext_onClick(View v) {
        boolean valid = IsValidated();
        if (!valid)
            return;

        final String mobileNo = txtMobile.getText().toString().trim();
        // The number has already passed the digits-only check, so it is concatenated into the
        // query string without encoding. MDeviceId is whatever App.GetDeviceId returns for this
        // number.
        String url = getString(R.string.api_base_url) +"api/AppUsers/GetRegisteredUserWithOTP?MobileNo=" + mobileNo
                + "&MDeviceId=" + App.GetDeviceId(this,mobileNo);
        Ion.with(ChangeDeviceCheckMobileIsRegisterdActivity.this)
                .load(url)
                .as(new TypeToken<RegisteredUserWithOTP>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<RegisteredUserWithOTP>>() {
                    @Override
                    public void onCompleted(Exception e, Response<RegisteredUserWithOTP> response) {
                        //error
                        if (e != null) {
                            // A transport or parsing failure arrives in e. It is reported as no
                            // internet connection, and response is not read.
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        //response
                        int statusCode=response.getHeaders().code();
                        // 401 and 403 share the unauthorised toast. 422 and 400 each reveal their
                        // own card instead of a toast. Any other non-200 code shows the
                        // unknown-error toast.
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
                                mcv_msgD.setVisibility(View.VISIBLE);
                                break;
                            case 400:
                                mcv_msg.setVisibility(View.VISIBLE);
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }
                        // A card revealed by an earlier attempt stays visible when a later attempt
                        // fails with a different code, so both cards can be showing at once.
                        if (statusCode != 200) return;

                        RegisteredUserWithOTP registeredUserWithOTP=response.getResult();

                        //move to otp verification activity
                        mcv_msg.setVisibility(View.GONE);
                        mcv_msgD.setVisibility(View.GONE);

                        Intent i = new Intent(ChangeDeviceCheckMobileIsRegisterdActivity.this,ChangeDeviceIdOTPVerificationActivity.class);
                        // The MobileNo, FirstName and LastName keys must match the ones read with
                        // getStringExtra in ChangeDeviceIdOTPVerificationActivity.onCreate.
                        i.putExtra("MobileNo",registeredUserWithOTP.MobileNo);
                        i.putExtra("FirstName",registeredUserWithOTP.FirstName);
                        i.putExtra("LastName",registeredUserWithOTP.LastName);
                        i.putExtra("OTPId",registeredUserWithOTP.OTPId);
                        i.putExtra("ExpiredOn",registeredUserWithOTP.ExpiredOn);
                        startActivity(i);
                        // finish takes this screen off the back stack before the OTP screen
                        // appears.
                        finish();
                    }
                });
    }
}
