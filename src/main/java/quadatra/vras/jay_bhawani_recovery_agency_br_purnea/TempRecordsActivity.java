/*
 * Lets the user enter one temporary vehicle record and create it on the server, then returns the
 * saved record to the activity that started it. onCreate binds the toolbar and form fields. On
 * submit, the vehicle number is checked by IsValidated. The form is then POSTed as JSON with the
 * signed user's bearer token. On HTTP 200 the record goes back to the caller through setResult
 * extras and the screen closes. TempRecordsListActivity starts this screen with request code 1 and
 * reads those same extra keys.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.TempRecord;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class TempRecordsActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    public TextInputLayout txtIVehicleNumber;
    public EditText txtVehicleNumber;
    public EditText txtBankName;
    public EditText txtCustomerName;
    public EditText txtVehicleModel;
    public EditText txtChasisNo;
    public MaterialButton btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temp_records);

        materialToolbar = findViewById(R.id.materialToolbar);
        txtIVehicleNumber = findViewById(R.id.txtIVehicleNumber);
        txtVehicleNumber = findViewById(R.id.txtVehicleNumber);
        txtBankName = findViewById(R.id.txtBankName);
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtVehicleModel = findViewById(R.id.txtVehicleModel);
        txtChasisNo = findViewById(R.id.txtChasisNo);
        btnSubmit = findViewById(R.id.btnSubmit);

        // Back only calls finish() without setResult, so the caller gets RESULT_CANCELED and adds
        // nothing to its list.
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only the vehicle number is checked here; bank, customer, model and chassis fields may be
     * empty and are still sent.
     */
    public boolean IsValidated() {
        boolean flag = true;

        // Accepted vehicle number formats, e.g. MH-01-XX-0001
        String val = txtVehicleNumber.getText().toString().trim();
        // String.matches must cover the whole string, so any of the three alternatives can match
        // on its own. Examples: "MH-01-XX-0001" matches the first, "MH-01-0001" the second, and
        // "22-BH-1234-AA" the third. Lowercase letters fail because only A-Z is allowed.
        if (!val.matches("^[A-Z]{2}-\\d+-[A-Z]+-\\d{4}|[A-Z]{2}-\\d+-\\d{4}|\\d{2}-[A-Z]{2}-\\d{4}-[A-Z]{2}$")) {
            txtIVehicleNumber.setError("Vehicle no in proper format (eg. MH-01-XX-0001");
            flag = false;
        } else {
            // Clears an error left over from an earlier failed attempt once the number is valid.
            txtIVehicleNumber.setError(null);
        }

        return flag;
    }

    public void btnSubmit_OnClick(View view) {
        // Invalid input stops here, so no request is sent and the inline error stays visible.
        if(!IsValidated()) {
            return;
        }

        String url = getString(R.string.api_base_url) + "api/TempRecords/CreateTempRecord";

        // These property names are the same extra keys the success branch and
        // TempRecordsListActivity use for the record's fields.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("VehicleNo", txtVehicleNumber.getText().toString());
        jsonObject.addProperty("ChasisNo", txtChasisNo.getText().toString());
        jsonObject.addProperty("Model", txtVehicleModel.getText().toString());
        jsonObject.addProperty("BranchNameImptd", txtBankName.getText().toString());
        jsonObject.addProperty("CustomerName", txtCustomerName.getText().toString());

        Ion.with(getApplicationContext())
                .load("POST", url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(jsonObject)
                .as(new TypeToken<TempRecord>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<TempRecord>>() {
                    @Override
                    public void onCompleted(Exception e, Response<TempRecord> result) {
                        // A non-null exception means the request or response parsing failed, so
                        // result is not read at all.
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Each non-200 code gets its own toast, and the check below then returns.
                        // For example, 201 shows the unknown-error toast and is not treated as
                        // success.
                        int status_code = result.getHeaders().code();
                        if(status_code == 403) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code == 422) {
                            Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        } else if(status_code == 400) {
                            Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                        } else if(status_code == 401) {
                            Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        } else if(status_code != 200) {
                            Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if(status_code != 200) {
                            return;
                        }

                        TempRecord VehicleDetail = result.getResult();

                        Toast.makeText(getApplicationContext(), "Record Save Sucessfully", Toast.LENGTH_LONG).show();

                        // VehicleNo is taken from the text field as typed, while the other extras
                        // come from the server's response object.
                        Intent intent = new Intent();
                        intent.putExtra("TempRecordId", VehicleDetail.TempRecordId);
                        intent.putExtra("VehicleNo", txtVehicleNumber.getText().toString());
                        intent.putExtra("ChasisNo", VehicleDetail.ChasisNo);
                        intent.putExtra("Model", VehicleDetail.Model);
                        intent.putExtra("BranchNameImptd", VehicleDetail.BranchNameImptd);
                        intent.putExtra("CustomerName", VehicleDetail.CustomerName);

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

}
