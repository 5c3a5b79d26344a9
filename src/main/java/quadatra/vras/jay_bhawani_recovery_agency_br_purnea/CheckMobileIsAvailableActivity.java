/*
 * Asks for a mobile number, checks it is exactly ten digits, and then asks the server's
 * GetIsMobileNoAvailable endpoint whether that number is free. The server's answer is parsed as a
 * Boolean. HTTP error codes become toasts, and a false answer shows a message card and keeps the
 * user on this screen. A true answer opens RegisterActivity with the checked number, and this
 * activity finishes. Both back paths return to LoginActivity.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.regex.Pattern;

public class CheckMobileIsAvailableActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private TextInputLayout txtIMobile;
    private EditText txtMobile;
    private MaterialButton btnNext;
    /**
     * Hidden in onCreate, revealed only when the server answers false, and hidden again just
     * before moving on to RegisterActivity.
     */
    private MaterialCardView mcv_msg;

    /**
     * The toolbar arrow sends the user to LoginActivity and finishes this activity, the same as
     * the back key.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Intent i=new Intent(CheckMobileIsAvailableActivity.this,LoginActivity.class);
            startActivity(i);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_mobile_is_available);

        //initialize controls
        materialToolbar = findViewById(R.id.materialToolbar);
        txtIMobile=findViewById(R.id.txtIMobile);
        txtMobile=findViewById(R.id.txtMobile);
        btnNext=findViewById(R.id.btnNext);
        mcv_msg=findViewById(R.id.mcv_msg);

        //set events
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        //hide controls
        mcv_msg.setVisibility(View.GONE);
    }

    /**
     * super is not called, so the default close-and-return behaviour is replaced by the move to
     * LoginActivity.
     */
    @Override
    public void onBackPressed() {
        Intent i=new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Returns false and marks the input layout unless the trimmed text is exactly ten digits.
     */
    public boolean IsValidated() {
        boolean result=true;
        //mobile
        String mobileNo = txtMobile.getText().toString().trim();
        Pattern mobileNoPattern=Pattern.compile("^[0-9]{10}");
        // With matches(), "9876543210" passes, while nine or eleven digits, or any letter or inner
        // space, fail.
        if (!mobileNoPattern.matcher(mobileNo).matches())
        {
            txtIMobile.setError("Enter valid mobile no");
            result=false;
        }
        else
        {
            txtIMobile.setError(null);
        }

        return result;
    }

    /**
     * No request is sent when validation fails. The error shown on the field is the only feedback.
     */
    public void btnNext_onClick(View v) {
        boolean valid = IsValidated();
        if (!valid)
            return;

        // Declared final because the anonymous callback captures it. It is sent both in the query
        // string and later as the MobileNo extra.
        final String mobileNo = txtMobile.getText().toString().trim();
        String url = getString(R.string.api_base_url) + "api/AppUsers/GetIsMobileNoAvailable?MobileNo=" + mobileNo;
        Ion.with(CheckMobileIsAvailableActivity.this)
                .load(url)
                .as(new TypeToken<Boolean>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<Boolean>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Boolean> response) {
                        //error
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        //response
                        int statusCode=response.getHeaders().code();
                        // Unlike the device-change screen, 400 and 422 produce toasts here. The
                        // card is reserved for a 200 response whose answer is false.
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
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }
                        if (statusCode != 200) return;

                        Boolean isAvailable = response.getResult();
                        // A false answer keeps the user here to try another number. The card stays
                        // visible until a later true answer hides it.
                        if (!isAvailable) {
                            mcv_msg.setVisibility(View.VISIBLE);
                            return;
                        }

                        //move to register activity
                        mcv_msg.setVisibility(View.GONE);
                        // RegisterActivity receives the number that was checked, under the
                        // MobileNo key.
                        Intent i=new Intent(CheckMobileIsAvailableActivity.this, RegisterActivity.class);
                        i.putExtra("MobileNo", mobileNo);
                        startActivity(i);
                        finish();
                    }
                });
    }
}
