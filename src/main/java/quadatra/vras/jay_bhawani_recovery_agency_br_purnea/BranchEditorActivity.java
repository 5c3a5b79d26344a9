/*
 * Form for creating a branch under the finance passed in the launching Intent. onCreate reads the
 * FinanceId and FinanceName extras, binds the fields and shows the finance name. btnSubmit_OnClick
 * first runs IsValidated, then POSTs the form as JSON to CreateBranch with the user's bearer
 * token. On HTTP 200 it copies the saved Branch into a result Intent, sets RESULT_OK and finishes.
 * BranchesListActivity.onActivityResult reads those extras back to add the new row without
 * reloading.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Branch;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;

public class BranchEditorActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;

    public TextInputLayout txtIBranchName;
    public EditText txtBranchName;
    public EditText txtFinanceHeadoffice;

    public EditText txtFirstContactDetails;
    public EditText txtSecondContactDetails;
    public EditText txtThirdContactDetails;
    public EditText txtAddress;

    /**
     * Defaults to 0 when the launcher sends no FinanceId, and is sent to the server as-is.
     */
    private int FinanceId;
    private String FinanceName;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_branch_editor);

        Intent startingIntent = getIntent();

        FinanceId = startingIntent.getIntExtra("FinanceId", 0);
        FinanceName = startingIntent.getStringExtra("FinanceName");

        materialToolbar = findViewById(R.id.materialToolbar);
        txtIBranchName = findViewById(R.id.txtIBranchName);
        txtBranchName = findViewById(R.id.txtBranchName);
        txtFinanceHeadoffice = findViewById(R.id.txtFinanceHeadoffice);
        txtFirstContactDetails = findViewById(R.id.txtFirstContactDetails);
        txtSecondContactDetails = findViewById(R.id.txtSecondContactDetails);
        txtThirdContactDetails = findViewById(R.id.txtThirdContactDetails);

        txtAddress = findViewById(R.id.txtAddress);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // Only shows the finance name; the request body carries FinanceId and never this field's
        // text.
        this.txtFinanceHeadoffice.setText(FinanceName);
    }

    /**
     * Only the branch name is required, and the other fields may be left blank. Setting the error
     * to null clears a message left from an earlier failed submit. The length is not trimmed, so
     * "" fails but a single space passes.
     */
    public boolean IsValidated() {
        boolean IsValidated = true;

        if (this.txtBranchName.getText().toString().length() > 0) {
            this.txtIBranchName.setError(null);
        } else {
            this.txtIBranchName.setError("Enter Branch Name");
            IsValidated = false;
        }

        return IsValidated;
    }

    public void btnSubmit_OnClick(View view) {
        // Stops before any network call, leaving the field error visible.
        if (IsValidated() == false) return;

        String Url = getString(R.string.api_base_url) + "api/Branches/CreateBranch";

        // These property names form the request body, so they must match the server's field names;
        // FinanceId is sent as a number.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("BranchName", this.txtBranchName.getText().toString());
        jsonObject.addProperty("FinanceId", this.FinanceId);
        jsonObject.addProperty("FirstContactDetails", this.txtFirstContactDetails.getText().toString());
        jsonObject.addProperty("SecondContactDetails", this.txtSecondContactDetails.getText().toString());
        jsonObject.addProperty("ThirdContactDetails", this.txtThirdContactDetails.getText().toString());
        jsonObject.addProperty("Address", this.txtAddress.getText().toString());

        // Uses the application context, and no progress indicator is shown while the request runs.
        Ion.with(getApplicationContext())
                .load("POST", Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(jsonObject)
                .as(new TypeToken<Branch>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<Branch>>() {
                    @Override
                    public void onCompleted(Exception e, Response<Branch> result) {
                        // A transport failure is reported as no internet and the screen stays
                        // open, so the user can submit again.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int responseCode = result.getHeaders().code();

                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                break;
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // Only 200 closes the screen; every other code has already shown its
                        // message and leaves the form filled in.
                        if (responseCode != HttpURLConnection.HTTP_OK) return;

                        Branch _Branch = result.getResult();

                        Toast.makeText(getApplicationContext(), "Record Save Sucessfully", Toast.LENGTH_LONG).show();

                        // These extra keys must match the ones
                        // BranchesListActivity.onActivityResult reads back; Address is not
                        // returned.
                        Intent intent = new Intent();
                        intent.putExtra("BranchId", _Branch.BranchId);
                        intent.putExtra("FinanceId", _Branch.FinanceId);

                        intent.putExtra("BranchName", _Branch.BranchName);
                        intent.putExtra("FirstContactDetails", _Branch.FirstContactDetails);
                        intent.putExtra("SecondContactDetails", _Branch.SecondContactDetails);
                        intent.putExtra("ThirdContactDetails", _Branch.ThirdContactDetails);

                        intent.putExtra("CreatedOn", _Branch.CreatedOn);
                        intent.putExtra("ModifiedOn", _Branch.ModifiedOn);
                        intent.putExtra("TotalRecords", _Branch.TotalRecords);
                        // RESULT_OK tells the list screen to add this branch; pressing back
                        // instead finishes without a result, so nothing is added.
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                });
    }

}
