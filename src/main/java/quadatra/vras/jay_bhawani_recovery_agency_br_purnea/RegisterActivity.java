/*
 * Collects a new user's name, village, pincode, address and a state, district and tehsil, then
 * requests a one-time code and hands everything to RegistrationOTPActivity. The mobile number
 * comes in as an intent extra and is passed on unchanged. Picking a state loads its districts, and
 * picking a district loads its tehsils. Each load is an asynchronous Ion GET whose callback toasts
 * a message for any non-200 code and otherwise installs a new adapter on the matching dropdown.
 * btnRegister_OnClick runs IsValidated and calls GetOTP only when all six checks pass. Both back
 * paths, toolbar and system, open LoginActivity and finish this screen.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.District;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.OTP;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.State;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Tehsil;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.DistrictArrayAdapter;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.StatesArrayAdapter;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.TehsilsArrayAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends AppCompatActivity
{
    /**
     * Each dropdown is paired with the TextInputLayout below it; only the tehsil layout ever gets
     * an error set, by IsValidated.
     */
    public AutoCompleteTextView ddlState,ddlDistrict,ddlTehsil;
    public TextInputLayout ddlIState,ddlIDistrict,ddlITehsil ;
    private EditText txtFirstName, txtLastName, txtPincode,txtVillage,txtAddress;
    private TextInputLayout txtIFirstName, txtILastName, txtIPincode, txtIVillage,txtIAddress ;
    Button btnRegister;
    private MaterialToolbar materialToolbar;

    private DistrictArrayAdapter DistrictAdapter;
    private StatesArrayAdapter StateAdapter;
    private TehsilsArrayAdapter TehsilAdapter;
    /**
     * Set by the item-click listeners. LoadDistricts reads SelectedState, LoadTehsils reads
     * SelectedDistrict, and IsValidated and GetOTP read SelectedTehsil.
     */
    private State SelectedState;
    private District SelectedDistrict;
    private Tehsil SelectedTehsil;
    /**
     * Read from the launching intent's MobileNo extra; used in the GetOTP query string and
     * forwarded to the next screen.
     */
    private String MobileNo;

    private List<State> States = new ArrayList<>();
    private List<District> Districts = new ArrayList<>();
    private List<Tehsil> Tehsils = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // getStringExtra returns null when the extra is absent, and that null would then be
        // concatenated into the OTP URL as the text "null".
        MobileNo = getIntent().getStringExtra("MobileNo");

        materialToolbar = findViewById(R.id.materialToolbar);
        ddlIState = findViewById(R.id.ddlIState);
        ddlIDistrict = findViewById(R.id.ddlIDistrict);
        ddlITehsil = findViewById(R.id.ddlITehsil);
        ddlState = findViewById(R.id.ddlState);
        ddlDistrict = findViewById(R.id.ddlDistrict);
        ddlTehsil = findViewById(R.id.ddlTehsil);
        txtFirstName = findViewById(R.id.txtFirstName);
        txtIFirstName = findViewById(R.id.txtIFirstName);
        txtLastName = findViewById(R.id.txtLastName);
        txtILastName = findViewById(R.id.txtILastName);
        txtVillage = findViewById(R.id.txtVillage);
        txtIVillage = findViewById(R.id.txtIVillage);
        txtPincode = findViewById(R.id.txtPincode);
        txtIPincode = findViewById(R.id.txtIPincode);
        txtAddress = findViewById(R.id.txtAddress);
        txtIAddress = findViewById(R.id.txtIAddress);
        btnRegister = findViewById(R.id.btnRegister);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // Registering these listeners is what drives the cascade: a state click loads districts,
        // and a district click loads tehsils.
        ddlState.setOnItemClickListener(ddlState_OnItemClickListener);
        ddlDistrict.setOnItemClickListener(ddlDistrict_OnItemClickListener);
        ddlTehsil.setOnItemClickListener(ddlTehsils_OnItemClickListener);

        // Only states are requested at start; the district and tehsil dropdowns stay without
        // adapters until a selection triggers their loads.
        LoadStates();
    }

    /**
     * Starts LoginActivity explicitly and finishes, so leaving this screen never returns to
     * whatever launched it.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Mirrors the toolbar handler so the system back button also lands on LoginActivity.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The path is appended straight to the api_base_url string resource, so that resource supplies
     * any separating slash.
     */
    private void LoadStates()
    {
        String url = getString(R.string.api_base_url) + "api/Locations/GetStates";

        Ion.with(RegisterActivity.this)
                .load(url)
                .as(new TypeToken<List<State>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<State>>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<List<State>> result)
                    {
                        // Any exception from the request or from parsing the reply is reported as
                        // a lost connection, and result is not read.
                        if (e != null)
                        {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The switch only picks a message. A 200 shows nothing, 401 and 403 share
                        // one message, and a code such as 500 falls to the default.
                        switch (result.getHeaders().code())
                        {
                            case 200:
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        // This second check is what stops processing; the switch above never
                        // returns, so every non-200 reply ends here after its toast.
                        if (result.getHeaders().code() != 200)
                        {
                            return;
                        }

                        List<State> states = result.getResult();

                        // A new adapter replaces the previous one each time, so the dropdown holds
                        // only the list from this reply.
                        StateAdapter = new StatesArrayAdapter(getApplicationContext(), states);
                        ddlState.setAdapter(StateAdapter);
                        StateAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Called only from the state listener after its null check, so SelectedState is set whenever
     * this runs.
     */
    private void LoadDistricts()
    {
        // Clears the district text first, so a district typed or picked for the previous state is
        // not left showing beside the new state.
        ddlDistrict.setText("");

        // For example, a state with StateId 5 requests api/Locations/GetDistricts?StateId=5.
        String url = getString(R.string.api_base_url) + "api/Locations/GetDistricts?StateId=" + SelectedState.StateId;

        Ion.with(RegisterActivity.this)
                .load(url)
                .as(new TypeToken<List<District>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<District>>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<List<District>> result)
                    {
                        // Same failure handling as LoadStates: on any exception the district
                        // dropdown keeps its previous adapter.
                        if (e != null)
                        {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code())
                        {
                            case 200:
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if (result.getHeaders().code() != 200)
                        {
                            return;
                        }

                        List<District> districts = result.getResult();

                        // Replaces any districts loaded for an earlier state.
                        DistrictAdapter = new DistrictArrayAdapter(getApplicationContext(),districts);
                        ddlDistrict.setAdapter(DistrictAdapter);
                        DistrictAdapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Called only from the district listener after its null check, so SelectedDistrict is set
     * whenever this runs.
     */
    private void LoadTehsils()
    {
        // Clears the tehsil text first, so a tehsil from the previous district is not left
        // showing.
        ddlTehsil.setText("");

        // For example, a district with DistrictId 12 requests
        // api/Locations/GetTehsils?DistrictId=12.
        String url = getString(R.string.api_base_url) + "api/Locations/GetTehsils?DistrictId="+ SelectedDistrict.DistrictId;

        Ion.with(RegisterActivity.this)
                .load(url)
                .as(new TypeToken<List<Tehsil>>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Tehsil>>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<List<Tehsil>> result)
                    {
                        if (e != null)
                        {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code())
                        {
                            case 200:
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if (result.getHeaders().code() != 200)
                        {
                            return;
                        }

                        List<Tehsil> tehsils = result.getResult();

                        // Replaces any tehsils loaded for an earlier district.
                        TehsilAdapter = new TehsilsArrayAdapter(getApplicationContext(), tehsils);
                        ddlTehsil.setAdapter(TehsilAdapter);
                        TehsilAdapter.notifyDataSetChanged();

                    }
                });

    }

    AdapterView.OnItemClickListener ddlState_OnItemClickListener =
            new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
             // Takes the clicked object from the dropdown's adapter and casts it, so the adapter
             // set in LoadStates must hold State items.
             SelectedState =(State) adapterView.getItemAtPosition(i);
             // The null guard keeps LoadDistricts from reading StateId on a null state.
             if((SelectedState== null))
             {
                 return;
             }
             LoadDistricts();
        }
    };

    AdapterView.OnItemClickListener ddlDistrict_OnItemClickListener =
            new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Cast to District, matching the adapter installed by LoadDistricts.
            SelectedDistrict =(District) adapterView.getItemAtPosition(i);
            // The null guard keeps LoadTehsils from reading DistrictId on a null district.
            if((SelectedDistrict== null))
            {
                return;
            }
            LoadTehsils();
        }
    };

    AdapterView.OnItemClickListener ddlTehsils_OnItemClickListener =
            new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Only records the choice; IsValidated and GetOTP read it later, and nothing further
            // is loaded.
            SelectedTehsil =(Tehsil) adapterView.getItemAtPosition(i);
            if((SelectedTehsil== null))
            {
                return;
            }
        }
    };

    /**
     * Runs every check without stopping at the first failure, so each bad field shows its error at
     * once and each good field has its old error cleared. The return value comes from validCount.
     */
    public boolean IsValidated()
    {
        boolean valid = true;
        int validCount = 0;

        // matches() must cover the whole trimmed text: one to thirty ASCII letters. "Ram" passes,
        // while "Ram Kumar", "O'Neil" and "" fail.
        if (!txtFirstName.getText().toString().trim().matches("^[a-zA-Z]{1,30}"))
        {
            txtIFirstName.setError("Enter valid first name");
            valid = false;
        }
        else
        {
            valid = true;
            txtIFirstName.setError(null);
            validCount += 1;
        }

        // Same rule as the first name: letters only, one to thirty, no spaces.
        if (!txtLastName.getText().toString().trim().matches("^[a-zA-Z]{1,30}"))
        {
            txtILastName.setError("Enter your last name.");
            valid = false;
        }
        else
        {
            valid = true;
            txtILastName.setError(null);
            validCount += 1;
        }

        // An empty field, or one of spaces only, fails this check.
        if (txtVillage.getText().toString().trim().length()==0)
        {
            txtIVillage.setError("Enter village");
            valid = false;
        }
        else
        {
            valid = true;
            txtIVillage.setError(null);
            validCount += 1;
        }

        // Exactly six digits after trimming: "854301" passes, while "85430", "8543011" and "85
        // 430" fail.
        if (!txtPincode.getText().toString().trim().matches("^[0-9]{6}"))
        {
            txtIPincode.setError("Enter pincode");
            valid = false;
        }
        else
        {
            valid = true;
            txtIPincode.setError(null);
            validCount += 1;
        }
        // Like the village check, this fails only on empty or whitespace-only text; any other
        // content passes.
        if (txtAddress.getText().toString().trim().length()==0)
        {
            txtIAddress.setError("Enter address");
            valid = false;
        }
        else
        {
            valid = true;
            txtIAddress.setError(null);
            validCount += 1;
        }

        // Checks the recorded selection, not the dropdown text, so only a tehsil picked from the
        // list counts.
        if (SelectedTehsil == null)
        {
            ddlITehsil.setError("Select tehsil");
            valid = false;
        }
        else
        {
            valid = true;
            ddlITehsil.setError(null);
            validCount += 1;
        }


        // Each check above overwrites valid, so it reflects only the last field. The count of
        // passing checks is what makes the result true only when all six pass.
        if (validCount != 6)
        {
            valid = false;
        }

        return valid;
    }

    /**
     * GetOTP is reached only after IsValidated returns true, which also guarantees SelectedTehsil
     * is non-null there.
     */
    public void btnRegister_OnClick(View view)
    {
        if (!IsValidated())
        {
            return;
        }

        GetOTP();
    }

    /**
     * Requests a code for MobileNo. On a 200 reply, the callback builds the extras for
     * RegistrationOTPActivity from the current form fields.
     */
    private void GetOTP()
    {
        // MobileNo is appended without encoding, for example
        // api/AppUsers/GetOTP?MobileNo=9876543210.
        String url = getString(R.string.api_base_url) + "api/AppUsers/GetOTP?MobileNo=" + MobileNo;

        Ion.with(getApplicationContext())
                .load(url)
                .as(new TypeToken<OTP>(){})
                .withResponse()
                .setCallback(new FutureCallback<Response<OTP>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<OTP> result)
                    {
                        if (e != null)
                        {
                            Toast.makeText(getApplicationContext(),R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        switch (result.getHeaders().code())
                        {
                            case 200:
                                break;
                            case 400:
                                Toast.makeText(getApplicationContext(),R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 401:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 403:
                                Toast.makeText(getApplicationContext(),R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(),R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        if (result.getHeaders().code()!= 200)
                        {
                            return;
                        }

                        // The returned OTP supplies OTPId and ExpiredOn, which are forwarded as
                        // extras below.
                        OTP otp = result.getResult();

                        Intent intent = new Intent(RegisterActivity.this, RegistrationOTPActivity.class);
                        // RegistrationOTPActivity reads MobileNo, FirstName, LastName, Village,
                        // Pincode, Address and TehsilId by these exact keys, so renaming any of
                        // them breaks the handoff.
                        intent.putExtra("MobileNo", MobileNo);
                        // Values are trimmed here, so the next screen gets the text that was
                        // checked.
                        intent.putExtra("FirstName", txtFirstName.getText().toString().trim());
                        intent.putExtra("LastName", txtLastName.getText().toString().trim());
                        intent.putExtra("Village", txtVillage.getText().toString().trim());
                        intent.putExtra("Pincode", txtPincode.getText().toString().trim());
                        intent.putExtra("Address", txtAddress.getText().toString().trim());
                        // Converted to a String because RegistrationOTPActivity reads it with
                        // getStringExtra, which yields null for an extra of another type.
                        intent.putExtra("TehsilId", String.valueOf(SelectedTehsil.TehsilId));
                        intent.putExtra("OTPId", otp.OTPId);
                        intent.putExtra("ExpiredOn", otp.ExpiredOn);
                        startActivity(intent);
                        // Finishing removes the form; the OTP screen's back actions go to
                        // LoginActivity rather than here.
                        finish();

                    }
                });

    }



}
