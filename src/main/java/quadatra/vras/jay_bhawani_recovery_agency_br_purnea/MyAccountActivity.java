/*
 * Shows the signed-in user's profile, subscription period and KYC documents, and sends toolbar
 * menu picks to logout, transactions, photo uploads, ID card download and ID card view. onCreate
 * fills the labels from App.GetSignedAppUser, loads the profile photo with Ion, then calls
 * LoadKYCs to fetch the KYC list from the API with the user's bearer token. Photo and KYC screens
 * are started for a result, and onActivityResult uses the request code to either reload the photo
 * or append a KYC entry. The adapter's KYCs list is shared: LoadKYCs replaces it wholesale, while
 * onActivityResult appends to it.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserKyc;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.AppUserKYCRVAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class MyAccountActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult from the menu; onActivityResult compares the
     * returned code against the first two to pick how to read the returned Intent.
     */
    private static final int PROFILE_PHOTO_DIALOG_ACTIVITY = 1;
    private static final int KYC_PHOTO_DIALOG_ACTIVITY = 2;
    private static final int QRcode_PHOTO_DIALOG_ACTIVITY = 3;

    private MaterialToolbar materialToolbar;
    private ImageView img_profile;
    private TextView lblFirstName, lblMiddleName, lblLastName, lblMobileNo;
    private TextView lblState, lblDistrict;
    private TextView lblTehsil, lblVillage;
    private TextView lblPincode, lblAddress;
    private TextView lblFrom, lblTill;
    private TextView lblRemainingDays;
    private RecyclerView lvList;
    private RecyclerView lvDocumentsList;
    /**
     * Its public KYCs list is the data the RecyclerView shows; every write to it here is followed
     * by notifyDataSetChanged so the list redraws.
     */
    private AppUserKYCRVAdapter KYcAdapter;

    private DbHelper db;

    /**
     * Toolbar back arrow simply finishes, returning to whatever activity sits below in the back
     * stack.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The refresh item of this menu signs the user out
            if (menuItem.getItemId() == R.id.menu_refresh_account) {
                // The dialog is not cancelable, so only the Cancel or Logout button can close it.
                new AlertDialog.Builder(MyAccountActivity.this)
                        .setTitle("Logout")
                        .setMessage("Are you sure to logout?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After App.Logout, StartupActivity is started and finishAffinity
                                // closes this activity and the ones below it in the task, so Back
                                // cannot return to signed-in screens.
                                App.Logout(getApplicationContext());
                                Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
                                startActivity(intent);
                                finishAffinity();
                            }
                        })
                        .create()
                        .show();
            } else if (menuItem.getItemId() == R.id.menu_my_account_transaction) {
                Intent intent = new Intent(getApplicationContext(),MyAccountTransactionsActivity.class);
                    startActivity(intent);
                    // This screen is finished, so Back from the transactions list does not come
                    // back here.
                    finish();

            } else if (menuItem.getItemId() == R.id.menu_change_profile_pic) {
                Intent intent = new Intent(MyAccountActivity.this, ProfilePictureDailogActivity.class);
                // The result arrives in onActivityResult under request code 1, with the new
                // photo's name in the "FileName" extra.
                startActivityForResult(intent, PROFILE_PHOTO_DIALOG_ACTIVITY);
            } else if (menuItem.getItemId() == R.id.menu_kyc_pic) {
                Intent intent = new Intent(MyAccountActivity.this, KYCTypeDialogActivity.class);
                startActivityForResult(intent, KYC_PHOTO_DIALOG_ACTIVITY);
            } else if (menuItem.getItemId() == R.id.menu_download_id_card) {
                // URL is the API base URL plus the signed user's AppUserId, e.g. AppUserId 42
                // gives ...api/AppUsers/GetMyIdCardPDF?AppUserId=42; DownloaderActivity receives
                // it with a title and the name to save the file under.
                String url = getString(R.string.api_base_url) + "api/AppUsers/GetMyIdCardPDF?AppUserId=" + App.GetSignedAppUser(getApplicationContext()).AppUserId;
                Intent intent = new Intent(MyAccountActivity.this, DownloaderActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("Title", "Id card");
                intent.putExtra("FileName", "my_id_card.pdf");
                startActivity(intent);
            }else if (menuItem.getItemId() == R.id.menu_qrcode_pic) {
                Intent intent = new Intent(MyAccountActivity.this, UserQRCodePhotoActivity.class);
                startActivityForResult(intent, QRcode_PHOTO_DIALOG_ACTIVITY);
            } else if (menuItem.getItemId() == R.id.menu_view_idcard) {
                Intent intent = new Intent(getApplicationContext(),ViewIdCardActivity.class);
                startActivity(intent);
            }
            // Every branch falls through to false, so the click is reported as not consumed
            // whichever item was picked.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);


        materialToolbar = findViewById(R.id.materialToolbar);
        img_profile = findViewById(R.id.img_profile);
        lblFirstName = findViewById(R.id.lblFirstName);
        lblMiddleName = findViewById(R.id.lblMiddleName);
        lblLastName = findViewById(R.id.lblLastName);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        lblState = findViewById(R.id.lblState);
        lblDistrict = findViewById(R.id.lblDistrict);
        lblTehsil = findViewById(R.id.lblTehsil);
        lblVillage = findViewById(R.id.lblVillage);
        lblPincode = findViewById(R.id.lblPincode);
        lblAddress = findViewById(R.id.lblAddress);
        lblFrom = findViewById(R.id.lblFrom);
        lblTill = findViewById(R.id.lblTill);
        lblRemainingDays = findViewById(R.id.lblRemainingDays);
        lvList = findViewById(R.id.lvList);


        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        // The adapter is attached before LoadKYCs runs, so the async callback always has a list to
        // fill.
        KYcAdapter = new AppUserKYCRVAdapter(getApplicationContext());
        lvList.setAdapter(KYcAdapter);


        db = DbHelper.getInstance(MyAccountActivity.this);


        // Each label re-reads the signed user through App.GetSignedAppUser rather than a local
        // copy.
        lblFirstName.setText(App.GetSignedAppUser(getApplicationContext()).FirstName);
        lblMiddleName.setText(App.GetSignedAppUser(getApplicationContext()).MiddleName);
        lblLastName.setText(App.GetSignedAppUser(getApplicationContext()).LastName);
        lblMobileNo.setText(App.GetSignedAppUser(getApplicationContext()).MobileNo);
        lblState.setText(App.GetSignedAppUser(getApplicationContext()).State);
        lblDistrict.setText(App.GetSignedAppUser(getApplicationContext()).District);
        lblTehsil.setText(App.GetSignedAppUser(getApplicationContext()).Tehsil);
        lblVillage.setText(App.GetSignedAppUser(getApplicationContext()).Village);
        // If Pincode is numeric, passing it straight to setText would select the resource-id
        // overload, so it is turned into text first.
        lblPincode.setText(String.valueOf(App.GetSignedAppUser(getApplicationContext()).Pincode));
        lblAddress.setText(App.GetSignedAppUser(getApplicationContext()).Address);
        // Default shown when there is no active subscription; the From and Till labels then keep
        // whatever the layout gives them.
        String remDays = String.format("Rem. Days: 0");


        if (App.GetSignedAppUser(getApplicationContext()).ActiveSubscription != null) {
            // Keeps only the first ten characters, e.g. "YYYY-MM-DDThh:mm:ss" becomes
            // "YYYY-MM-DD"; both date strings must be at least ten characters long or substring
            // throws.
            lblFrom.setText(App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.FromDate.substring(0, 10));
            lblTill.setText(App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.ToDate.substring(0, 10));
            remDays = String.format("Rem. Days: %d", App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.GetRemainingDays());

        }

        lblRemainingDays.setText(remDays);


        // The photo is loaded only for a non-null, non-empty ProfileImage; otherwise img_profile
        // keeps its layout image. noCache makes Ion fetch afresh each time.
        if (App.GetSignedAppUser(getApplicationContext()).ProfileImage != null && !App.GetSignedAppUser(getApplicationContext()).ProfileImage.isEmpty()) {
            String imgurl = App.GetSignedAppUser(getApplicationContext()).GetProfileImageUrl(MyAccountActivity.this);

            Ion.with(MyAccountActivity.this).load(imgurl).noCache().withBitmap().intoImageView(img_profile);

        }
        // Starts an asynchronous fetch; onCreate returns before the KYC list is filled.
        LoadKYCs();


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled or failed dialog leaves the screen as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == PROFILE_PHOTO_DIALOG_ACTIVITY) {
                if (resultCode == RESULT_OK) {
                    // Stores the returned file name on the object App.GetSignedAppUser returns,
                    // then builds base + DbContents/AppUsers/{AppUserId}/Profiles/{name}, e.g.
                    // user 42 with "p.jpg" gives .../DbContents/AppUsers/42/Profiles/p.jpg.
                    App.GetSignedAppUser(getApplicationContext()).ProfileImage = data.getStringExtra("FileName");
                    String imgurl = getString(R.string.api_base_url) + "DbContents/AppUsers/" + App.GetSignedAppUser(getApplicationContext()).AppUserId + "/Profiles/" + App.GetSignedAppUser(getApplicationContext()).ProfileImage;

                    Ion.with(MyAccountActivity.this).load(imgurl).noCache().withBitmap().intoImageView(img_profile);

                }
            } else if (requestCode == KYC_PHOTO_DIALOG_ACTIVITY) {
                if (resultCode == RESULT_OK) {
                    // The new KYC entry is built from the dialog's extras and appended without
                    // asking the server again; AppUserId falls back to 0 if that extra is absent.
                    AppUserKyc kyc = new AppUserKyc();
                    kyc.AppUserKycId = data.getStringExtra("AppUserKycId");
                    kyc.AppUserId = data.getIntExtra("AppUserId", 0);
                    kyc.Title = data.getStringExtra("Title");
                    kyc.FileName = data.getStringExtra("FileName");
                    kyc.CreatedOn = data.getStringExtra("CreatedOn");

                    KYcAdapter.KYCs.add(kyc);
                    KYcAdapter.notifyDataSetChanged();

                }
            }
        }
    }


    /**
     * GETs api/AppUsers/GetMyKYCs with the bearer token; the anonymous TypeToken subclass keeps
     * the generic List<AppUserKyc> type so Gson can parse the JSON array, and withResponse exposes
     * the HTTP status code.
     */
    private void LoadKYCs() {
        String url = getString(R.string.api_base_url) + "api/AppUsers/GetMyKYCs";
        Ion.with(MyAccountActivity.this).load(url).addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken()).as(new TypeToken<List<AppUserKyc>>() {
        }).withResponse().setCallback(new FutureCallback<Response<List<AppUserKyc>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<AppUserKyc>> result) {
                // A non-null exception covers failures such as no connection or unparseable JSON;
                // it shows the connection error and the response is not read.
                if (e != null) {
                    Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                    return;
                }
                // Maps the status to a message: 200 is silent, 401 and 403 share the unauthorized
                // text, and any code not listed shows the unknown error.
                switch (result.getHeaders().code()) {
                    case 200:
                        break;
                    case 400:
                        Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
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
                        break;
                }
                // Only a 200 reply changes the list; clear then addAll replaces the entries,
                // including any appended by onActivityResult, rather than merging.
                if (result.getHeaders().code() != 200) return;
                KYcAdapter.KYCs.clear();
                KYcAdapter.KYCs.addAll(result.getResult());
                KYcAdapter.notifyDataSetChanged();
            }
        });
    }

}
