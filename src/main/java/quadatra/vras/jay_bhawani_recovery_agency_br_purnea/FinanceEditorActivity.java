/*
 * Form for creating one finance record. It checks that the name is not empty, POSTs
 * {"FinanceName": ...} as JSON with the signed user's bearer token, and parses the reply into a
 * Finance. On HTTP 200 it copies that Finance's fields into a result Intent under fixed keys,
 * returns RESULT_OK and closes. FinanceListActivity reads the same keys in its onActivityResult.
 * Any other outcome shows a toast and keeps the form open so the user can retry.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Finance;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class FinanceEditorActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    /**
     * Wrapper layout used only to show or clear the validation error. The typed text comes from
     * txtFinanceName.
     */
    public TextInputLayout txtIFinanceName;
    public EditText txtFinanceName;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing without setResult gives the caller RESULT_CANCELED, so the list adds
            // nothing.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_editor);

        //Identify UI controls
        materialToolbar = findViewById(R.id.materialToolbar);
        txtIFinanceName=findViewById(R.id.txtIFinanceName);
        txtFinanceName=findViewById(R.id.txtFinanceName);

        //Set listeners on UI
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
    }

    /**
     * The only rule is a non-empty name, so a name made only of spaces passes (for example, " "
     * has length 1). A passing check clears any earlier error message.
     */
    public boolean IsValidated() {
        boolean IsValidated = true;
        if (txtFinanceName.getText().toString().length() <= 0) {
            IsValidated = false;
            txtIFinanceName.setError("Enter Finance Name");
        } else {
            txtIFinanceName.setError(null);
        }
        return IsValidated;
    }

    public void btnSubmit_OnClick(final View view) {
        // If validation fails, no request is sent and the error stays on the field.
        if (!IsValidated()) {
            return;
        }
        String url = getString(R.string.api_base_url)  + "api/Finances/CreateFinance";
        // For example, typing "Alpha Finance" gives the body {"FinanceName":"Alpha Finance"}.
        JsonObject jBody = new JsonObject();
        jBody.addProperty("FinanceName", txtFinanceName.getText().toString());

        Ion.with(getApplicationContext())
                .load("POST", url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(jBody)
                .as(new TypeToken<Finance>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<Finance>>() {
                    @Override
                    public void onCompleted(Exception error, Response<Finance> data) {

                        // A connection or parse exception keeps the form open so the user can
                        // submit again.
                        if (error != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int statusCode = data.getHeaders().code();
                        // The switch only picks the toast. The check after it stops every code
                        // except 200 before the result is built.
                        switch (statusCode) {
                            case 200: //ok
                            {
                                break;
                            }
                            case 422: //unprocessable entity
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 400: //bad request
                            {
                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 403: //unauthorized
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }case 401: //unauthorized
                            {
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            }
                            default: {
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        if (statusCode != 200)
                            return;
                        Toast.makeText(getApplicationContext(), "Record Save Sucessfully", Toast.LENGTH_LONG).show();
                        // The server's Finance is used, not the typed text, so the caller gets the
                        // id and dates the server assigned.
                        Finance finance = data.getResult();
                        // These extra keys must match the ones
                        // FinanceListActivity.onActivityResult reads: FinanceId, FinanceName,
                        // CreatedOn, ModifiedOn and NoOfBranches.
                        Intent i = new Intent();
                        i.putExtra("FinanceId", finance.FinanceId);
                        i.putExtra("FinanceName", finance.FinanceName);
                        i.putExtra("CreatedOn", finance.CreatedOn);
                        i.putExtra("ModifiedOn", finance.ModifiedOn);
                        i.putExtra("NoOfBranches", finance.NoOfBranches);
                        // RESULT_OK is the only result code the list acts on. finish then returns
                        // this Intent to it.
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                });

    }
}
