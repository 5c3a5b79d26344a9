/*
 * Completes sign-up. It greets the user by name and mobile number, accepts a five-digit code, and
 * posts the registration. onCreate copies the extras sent by RegisterActivity into fields, and
 * Register later sends them as a JSON body together with the entered code and a password from
 * App.GetDeviceId. A 400 reply reveals a message card, while a 200 reply opens StartupActivity and
 * finishes this screen. Both back paths go to LoginActivity.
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

public class RegistrationOTPActivity extends AppCompatActivity
{
    private MaterialButton btnNext;
    private TextInputLayout txtIOTPNo;
    private EditText txtOTPNo;
    private MaterialToolbar materialToolbar;
    /**
     * Hidden in onCreate, shown when the registration reply is 400, and hidden again just before
     * leaving on 200.
     */
    private MaterialCardView mcv_msg;
    private TextView lbl_msg;

    /**
     * These strings hold the intent extras unchanged; any that were not sent stay null and are
     * posted as JSON null.
     */
    private String FirstName;
    private String LastName;
    private String MobileNo;
    private String Village;
    private String Pincode;
    private String Address;
    private String TehsilId;
    private DbHelper db;



    /**
     * Goes to LoginActivity because RegisterActivity finished itself before this screen opened.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(RegistrationOTPActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(RegistrationOTPActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_otpactivity);

        Intent intent = getIntent();

        MobileNo = intent.getStringExtra("MobileNo");
        FirstName = intent.getStringExtra("FirstName");
        LastName = intent.getStringExtra("LastName");
        Village = intent.getStringExtra("Village");
        Pincode = intent.getStringExtra("Pincode");
        Address = intent.getStringExtra("Address");
        TehsilId = intent.getStringExtra("TehsilId");

        db = DbHelper.getInstance(this);

        materialToolbar = findViewById(R.id.materialToolbar);
        txtIOTPNo = findViewById(R.id.txtIOTPNo);
        txtOTPNo = findViewById(R.id.txtOTPNo);
        btnNext = findViewById(R.id.btnNext);
        lbl_msg = findViewById(R.id.lbl_msg);
        mcv_msg = findViewById(R.id.mcv_msg);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        mcv_msg.setVisibility(View.GONE);

        // The three %s slots are filled in order with first name, last name and mobile number, and
        // Html.fromHtml renders the b tags as bold. A missing extra appears as the text "null".
        String msg = "Hello <b>%s %s</b>, we have sent OTP on your mobile no <b>%s</b>";
        msg = String.format(msg, FirstName, LastName, MobileNo);
        lbl_msg.setText(Html.fromHtml(msg));

    }

    /**
     * Accepts exactly five digits after trimming: "12345" passes, while "1234", "123456" and
     * "12a45" fail. The count check against 1 follows the same pattern as RegisterActivity's six
     * checks.
     */
    public boolean IsValidated()
    {
        boolean valid = true;
        int validCount = 0;

        if (!txtOTPNo.getText().toString().trim().matches("^[0-9]{5}"))
        {
            txtIOTPNo.setError("Enter valid otp no");
            valid = false;
        }
        else
        {
            valid = true;
            txtIOTPNo.setError(null);
            validCount += 1;
        }

        if (validCount != 1)
        {
            valid = false;
        }

        return valid;
    }

    public void btnNext_onClick(View view)
    {
        if (!IsValidated())
        {
            return;
        }

        Register();
    }

    /**
     * Every property is added as a string, including TehsilId, which arrives as a string extra.
     */
    private void Register()
    {
        String url = getString(R.string.api_base_url) + "api/AppUsers/RegisterAppUser";
        JsonObject jRegisterUser = new JsonObject();
        jRegisterUser.addProperty("MobileNo", MobileNo);
        jRegisterUser.addProperty("FirstName", FirstName);
        jRegisterUser.addProperty("LastName", LastName);
        jRegisterUser.addProperty("Password", App.GetDeviceId(this, MobileNo));
        jRegisterUser.addProperty("TehsilId", TehsilId);
        jRegisterUser.addProperty("Village",  Village);
        jRegisterUser.addProperty("Pincode", Pincode);
        jRegisterUser.addProperty("Address", Address);
        // The code is trimmed the same way IsValidated trimmed it, so the posted value is the one
        // that passed the five-digit check.
        jRegisterUser.addProperty("OTPNo", txtOTPNo.getText().toString().trim());


        Ion.with(getApplicationContext())
                .load("POST", url)
                .setJsonObjectBody(jRegisterUser)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {

                        // On any exception the card stays as it was and the user remains on this
                        // screen.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code()) {
                            case 200:
                                break;
                            case 400:
                                // A 400 reply shows the card from the layout instead of a toast
                                // and leaves the user on this screen to try again.
                                mcv_msg.setVisibility(View.VISIBLE);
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
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        // Every non-200 reply stops here after its toast or card, so only a 200
                        // reply reaches StartupActivity.
                        if (result.getHeaders().code() != 200) {
                            return;
                        }

                        mcv_msg.setVisibility(View.GONE);

                        Intent intent = new Intent(RegistrationOTPActivity.this, StartupActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }
}
