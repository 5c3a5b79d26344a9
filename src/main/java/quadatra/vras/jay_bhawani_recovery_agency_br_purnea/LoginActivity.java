/*
 * Signs a user in by mobile number; on success it stores the returned user through App and opens
 * MainActivity. btnLogin_onClick first checks that the number is ten digits. Most numbers then log
 * in at once with a device id as the password, but one fixed number opens a bottom sheet where a
 * password is typed and submitted through bsdbtnLogin_onClick. Both paths end in Login, which
 * posts the credentials as JSON and maps the HTTP status to a message. The header shows firm name,
 * contacts and address read from App.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class LoginActivity extends AppCompatActivity {
    private EditText txtPassword, txtMobile;
    private TextInputLayout txtIMobile, txtIPassword;

    private TextView lbl_firm_name, lbl_firm_contact, lbl_firm_address;
    private BottomSheetDialog bsdPasswordDialog;
    private MaterialButton  bsdbtnLogin;
    private DbHelper db;


    /**
     * Runs from the bottom-sheet button. The sheet only opens after IsValidated has accepted the
     * mobile number, so only the password is checked here. An empty password sets an error and
     * sends nothing; a non-empty one clears the error and calls Login.
     */
    public View.OnClickListener bsdbtnLogin_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                String password = txtPassword.getText().toString();
                if(txtPassword.getText().toString().equals(""))
                {
                   txtIPassword.setError("Enter password");
                }
               else {
                    txtIPassword.setError(null);
                    String mobileNo=txtMobile.getText().toString();
                    Login(mobileNo, password);
                }

        }
    };

    private void SetFirm() {
        lbl_firm_name.setText(App.GetFirm(getApplicationContext()).FirmName);
        lbl_firm_contact.setText(App.GetFirm(getApplicationContext()).ContactNos);
        lbl_firm_address.setText(App.GetFirm(getApplicationContext()).Address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtIMobile = findViewById(R.id.txtIMobile);
        txtMobile = findViewById(R.id.txtMobile);
        lbl_firm_name = findViewById(R.id.lbl_firm_name);
        lbl_firm_contact = findViewById(R.id.lbl_firm_contact);
        lbl_firm_address = findViewById(R.id.lbl_firm_address);

        // The sheet is built once and reused. Its password field and button are found through the
        // dialog, not the activity, because they belong to the sheet's own layout.
        bsdPasswordDialog = new BottomSheetDialog(this);
        bsdPasswordDialog.setContentView(R.layout.layout_bsd_password_dailog);

        txtIPassword = bsdPasswordDialog.findViewById(R.id.txtIPassword);
        txtPassword = bsdPasswordDialog.findViewById(R.id.txtPassword);
        bsdbtnLogin = bsdPasswordDialog.findViewById(R.id.bsdbtnLogin);
        bsdbtnLogin.setOnClickListener(bsdbtnLogin_onClick);


        db = DbHelper.getInstance(this);


      SetFirm();

    }

    /**
     * Accepts exactly ten digits: "9876543210" passes, while "98765 43210" or a nine-digit number
     * fails and puts an error under the field. A valid number clears any earlier error.
     */
    public  boolean IsValidated()
    {
        boolean valid = true;
        if(!txtMobile.getText().toString().matches("^[0-9]{10}$")){
            txtIMobile.setError("Mobile no must be 10 digits. and can not be blank");
            valid = false;
        }else{
            txtIMobile.setError(null);
        }

        return valid;
    }

    public void btnLogin_onClick(View view)
    {
        if(!IsValidated())return;
        String mobileNo = txtMobile.getText().toString();
        // Every number except this fixed one sends App.GetDeviceId(this, mobileNo) as its
        // password, and a 400 reply to it is shown below as a mobile/device mismatch. The fixed
        // number instead waits for a typed password from the bottom sheet.
        if(!mobileNo.equals("0123456789")) {
            String password = App.GetDeviceId(this, mobileNo);
            Login(mobileNo, password);
        } else {
            bsdPasswordDialog.show();
        }
    }



    /**
     * Posts MobileNo and Password as a JSON object and parses the reply as SignedAppUser. A
     * transport error shows the no-internet message. Every non-200 status shows its message and
     * stops, with 400 worded as a mobile/device mismatch rather than a generic bad request.
     */
    private void Login(String MobileNo, String Password) {
        String url = getString(R.string.api_base_url) + "api/AppUsers/Login";
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("MobileNo", MobileNo);
        jsonObject.addProperty("Password", Password);

        Ion.with(this)
                .load("POST", url)
                .setJsonObjectBody(jsonObject)
                .as(new TypeToken<SignedAppUser>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<SignedAppUser>>() {
                    @Override
                    public void onCompleted(Exception e, Response<SignedAppUser> result) {
                        if (e != null) {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected,Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code()) {
                            case 200:
                                break;
                            case 403:
                            case 401:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        if(result.getHeaders().code() != 200) return;

                        SignedAppUser signedAppUser = result.getResult();

                        // A 200 whose body parses to null is reported as an unknown error and
                        // nothing is stored.
                        if(signedAppUser == null ){
                            Toast.makeText(getApplicationContext(),R.string.error_unknown,Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The user is stored before MainActivity is started, and finish() removes
                        // the login screen so Back does not return to it.
                        App.InsertSignedAppUser(LoginActivity.this, signedAppUser);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
    }

    /**
     * Both alternative flows replace the login screen rather than stacking on it, because each
     * handler finishes this activity right after starting the next one.
     */
    public void btnRegister_OnClick(View view)
    {
        startActivity(new Intent(this, CheckMobileIsAvailableActivity.class));
        finish();
    }

    public void btnDeviceChanged_onClick(View view) {
        startActivity(new Intent(this, ChangeDeviceCheckMobileIsRegisterdActivity.class));
        finish();
    }
}
