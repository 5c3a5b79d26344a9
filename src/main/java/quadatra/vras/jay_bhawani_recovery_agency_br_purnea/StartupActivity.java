/*
 * Decides which screen to open when the app starts. onCreate asks for coarse and fine location
 * when either is missing, and otherwise calls StartApplication. After the permission dialog,
 * onRequestPermissionsResult either asks again or calls StartApplication. StartApplication first
 * handles a sync result passed in the launch intent, or a running SyncService. It then opens
 * LoginActivity or MainActivity, or calls GetFirmInfo or Login to talk to the server first. A
 * request that gets no response, or a 503 from Login, shows a snackbar whose Restart button runs
 * this whole sequence again.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.SyncService;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class StartupActivity extends AppCompatActivity
{
    //region Variables
    private DbHelper db;
    //endregion

    private void StartApplication()
    {
        // Extras are read from the intent that launched this activity. A missing or empty
        // ProgressType counts as a plain launch.
        Intent i = getIntent();

        String progressType = i.getStringExtra("ProgressType");
        String progress = i.getStringExtra("Progress");
        String message = i.getStringExtra("Message");

        // A non-empty ProgressType marks a launch that carries a sync outcome. The service is
        // stopped and Message is shown, and startup then goes on to the firm and user checks below
        // instead of returning.
        if (progressType != null && !progressType.equals(""))
        {
            Intent intent = new Intent(this, SyncService.class);
            stopService(intent);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else
        {
            // This is checked only on a plain launch. While sync is running, control goes to
            // SyncActivity and the firm and user checks are skipped.
            if (SyncService.IsServiceRunning)
            {
                //Start The Sync Activity If The Service Is Running
                Intent openSyncActivity = new Intent(this, SyncActivity.class);
                startActivity(openSyncActivity);
                finish();

                return;
            }
        }

        // Firm info is checked before the signed-in user. With no firm, GetFirmInfo fetches and
        // stores it and then opens LoginActivity itself.
        if (App.GetFirm(getApplicationContext()) == null)
        {
            //Get Firm Info From Server And Insert It
            GetFirmInfo();
        }
        else
        {
            if (App.GetSignedAppUser(getApplicationContext()) == null)
            {
                //Start LoginActivity
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
            else
            {
                // With a network, the stored user is logged in again before MainActivity opens.
                // Without one, MainActivity opens with the stored user as is.
                if (App.IsNetworkAvailable(this))
                {
                    //Login To Server
                    String mobileNo = App.GetSignedAppUser(getApplicationContext()).MobileNo;
                    // This device id is what Login sends in the Password field.
                    String deviceId = App.GetDeviceId(this, mobileNo);

                    Login(mobileNo, deviceId);
                }
                else
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    //region Control Binders
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // Both location permissions must already be granted to skip the dialog. If either is
        // missing, both are requested with request code 0, and StartApplication waits for
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(StartupActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(StartupActivity.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(
                    new String[]
                            {
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                            }, 0);
        }
        else
        {
            StartApplication();
        }
    }
    //endregion

    //region Event Handlers
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This re-checks the actual permission state instead of reading grantResults. A partial
        // grant is treated as a denial and triggers another request while the user can still be
        // asked; once the system no longer asks, the app starts without location.
        if ((ActivityCompat.checkSelfPermission(StartupActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(StartupActivity.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ActivityCompat.shouldShowRequestPermissionRationale(StartupActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION))
        {
            requestPermissions(
                    new String[]
                            {
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                            }, 0);
        }
        else
        {
            StartApplication();
        }
    }
    //endregion

    //region API Request Methods
    private void GetFirmInfo()
    {
        // The endpoint path is appended straight to api_base_url, so that string must end with a
        // slash.
        String url = getString(R.string.api_base_url) + "api/Firm/GetFirm";

        Ion
                .with(this)
                .load(url)
                .as(new TypeToken<Firm>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<Firm>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<Firm> result)
                    {
                        // A non-null e means no HTTP response arrived, so result is not read;
                        // returning here keeps the status switch from running on it.
                        if (e != null)
                        {
                            ShowNoInternetAccessSnackBar(findViewById(R.id.view_snack_bar));

                            return;
                        }

                        // Only a 200 with a parsed body leaves this screen. Every other status
                        // shows a message, and the user stays on the startup screen.
                        switch (result.getHeaders().code())
                        {
                            case 200:

                                Firm firm = result.getResult();

                                // A 200 whose body parses to null is reported as an unknown error,
                                // and nothing is stored.
                                if (firm == null)
                                {
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // The firm is saved before LoginActivity starts. finish then drops
                                // this screen, so back from login does not return here.
                                App.InsertFirm(getApplicationContext(), firm);

                                Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();

                                break;

                            case 400:

                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;

                            case 401:

                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;

                            // 403 shows the same message as 401.
                            case 403:

                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;

                            case 422:

                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;

                            default:

                                // Unlisted codes show the numeric status in brackets before the
                                // generic text. For example, 500 gives "[500]" followed by the
                                // error_somthing_went_wrong string.
                                Toast.makeText(getApplicationContext(), "[" + String.valueOf(result.getHeaders().code()) + "]" + getString(R.string.error_somthing_went_wrong), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    private void Login(String mobileNo, String deviceId)
    {
        String url = getString(R.string.api_base_url) + "api/AppUsers/Login";

        JsonObject postJsonObj = new JsonObject();

        postJsonObj.addProperty("MobileNo", mobileNo);
        // The server receives the device id in the Password field. A 400 reply is then shown as a
        // mismatch between mobile number and device.
        postJsonObj.addProperty("Password", deviceId);

        Ion
                .with(this)
                .load("POST", url)
                .setJsonObjectBody(postJsonObj)
                .as(new TypeToken<SignedAppUser>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<SignedAppUser>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<SignedAppUser> result)
                    {
                        if (e != null)
                        {
                            ShowNoInternetAccessSnackBar(findViewById(R.id.view_snack_bar));

                            return;
                        }

                        switch (result.getHeaders().code())
                        {
                            case 200:

                                SignedAppUser signedAppUser = result.getResult();

                                if (signedAppUser == null)
                                {
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                App.InsertSignedAppUser(getApplicationContext(), signedAppUser);

                                Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                                startActivity(intent);
                                // finishAffinity also closes the activities below this one in the
                                // task that share its affinity, so back from MainActivity does not
                                // lead into the startup screens.
                                finishAffinity();

                                break;

                            // 400 is the only error that leaves this screen. It sends the user to
                            // LoginActivity and changes nothing stored here.
                            case 400:

                                Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();

                                Intent i = new Intent(StartupActivity.this, LoginActivity.class);
                                startActivity(i);
                                finishAffinity();

                                break;

                            case 401:

                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;

                            case 403:

                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;

                            // A 503 is treated like a failed connection and offers the same
                            // Restart snackbar.
                            case 503:

                                ShowNoInternetAccessSnackBar(findViewById(R.id.view_snack_bar));
                                break;

                            case 422:

                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;

                            default:

                                // Unlike GetFirmInfo, the fallback here shows the HTTP reason text
                                // in brackets rather than the numeric code.
                                Toast.makeText(getApplicationContext(), "[" + result.getHeaders().message() + "]" + getString(R.string.error_somthing_went_wrong), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }
    //endregion

    //region User Methods
    public void ShowNoInternetAccessSnackBar(View view)
    {
        // The bar stays until acted on. Restart opens a new StartupActivity and finishAffinity
        // clears this one, so the permission check and StartApplication both run again from the
        // start.
        Snackbar.make(view, "No internet access (WiFi/Data) or server unavailable. You can work offline by turning off data and wifi.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Restart", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(StartupActivity.this, StartupActivity.class);
                        startActivity(i);
                        finishAffinity();
                    }
                }).show();
    }
    //endregion
}
