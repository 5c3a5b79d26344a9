/*
 * Shows one app user passed in through Intent extras, lists that user's subscriptions from the
 * server, and lets the toolbar menu toggle the user's active and admin flags, delete the user, or
 * open screens to add a subscription or feedback. onCreate copies the extras into SelectedSeizer,
 * fills the labels and checkboxes, then calls LoadData. Every later request reads AppUserId and
 * the flags from that same object. Each of the four API requests goes through Ion with a bearer
 * token header and reports an exception or a non-200 status as a Toast. Only a 200 response
 * changes the list, flips a stored flag or closes the screen.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.SubscriptionsListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class SeizerManagerActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ProgressBar progress_circular;
    private ImageView img_profile;
    private TextView lblFullName;
    private TextView lblMobileNo;
    private TextView lblDeviceId;
    private TextView lblAddress;
    private CheckBox cbIsActive;
    private CheckBox cbAdminRights;
    private RecyclerView lvList;

    /**
     * Built once in onCreate from the Intent extras. UpdateIsActive and UpdateIsAdmin flip its
     * flags after a successful response, and the menu handler forwards its fields to the next
     * screens, so those screens see any flag change made here.
     */
    private AppUserListItem SelectedSeizer;
    /**
     * Owns the Subscriptions list that LoadData clears and refills, so it must exist before
     * LoadData runs; onCreate creates it first.
     */
    private SubscriptionsListAdapter SubscriptionsAdapter;

    /**
     * The navigation icon closes the screen without sending any request.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Dispatches on the menu item id, and unmatched ids fall through to the final return. Every
     * path returns false, so the click is never reported as consumed.
     */
    private Toolbar.OnMenuItemClickListener materialToolbar_OnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_active_inactive) {
                SeizerManagerActivity.this.UpdateIsActive();
            } else if (item.getItemId() == R.id.menu_admin_rights) {
                SeizerManagerActivity.this.UpdateIsAdmin();
            } else if (item.getItemId() == R.id.menu_add_subscription) {
                // Forwards the user's fields, including the current IsAdmin and IsActive, so the
                // new subscription screen starts from the values shown here; ProfileImage is not
                // passed.
                Intent intent = new Intent(SeizerManagerActivity.this, CreateSubscriptionActivity.class);
                intent.putExtra("AppUserId", SeizerManagerActivity.this.SelectedSeizer.AppUserId);
                intent.putExtra("FirstName", SeizerManagerActivity.this.SelectedSeizer.FirstName);
                intent.putExtra("MiddleName", SeizerManagerActivity.this.SelectedSeizer.MiddleName);
                intent.putExtra("LastName", SeizerManagerActivity.this.SelectedSeizer.LastName);
                intent.putExtra("MobileNo", SeizerManagerActivity.this.SelectedSeizer.MobileNo);
                intent.putExtra("Address", SeizerManagerActivity.this.SelectedSeizer.Address);
                intent.putExtra("IsAdmin", SeizerManagerActivity.this.SelectedSeizer.IsAdmin);
                intent.putExtra("IsActive", SeizerManagerActivity.this.SelectedSeizer.IsActive);
                intent.putExtra("CanProfileChange", SeizerManagerActivity.this.SelectedSeizer.CanProfileChange);
                SeizerManagerActivity.this.startActivity(intent);
            } else if (item.getItemId() == R.id.menu_delete_app_user) {
                // Deletion runs only from the Delete button. setCancelable(false) stops a back
                // press or an outside tap from closing the dialog, so the user has to pick Cancel
                // or Delete.
                AlertDialog AskSeizerDeleteConfirmation = new AlertDialog.Builder(SeizerManagerActivity.this)
                        .setTitle("Delete user")
                        .setMessage("Are you sure to delete this user and data related to this?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SeizerManagerActivity.this.DeleteAppUser();
                            }
                        })
                        .create();
                AskSeizerDeleteConfirmation.show();
            } else if (item.getItemId() == R.id.menu_add_feedback) {
                // A FeedbackPortalFirmId of 0 is treated as not configured: the Toast is shown and
                // no feedback screen opens.
                int FeedbackPortalFirmId = App.GetFirm(SeizerManagerActivity.this).FeedbackPortalFirmId;
                if (FeedbackPortalFirmId == 0) {
                    Toast.makeText(SeizerManagerActivity.this.getApplicationContext(), "Your app is not configured to submit feedbacks on portal. Please contact software support team", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Only the name parts and the mobile number go to the feedback screen.
                Intent intent = new Intent(SeizerManagerActivity.this, CreateFeedbackActivity.class);
                intent.putExtra("FirstName", SeizerManagerActivity.this.SelectedSeizer.FirstName);
                intent.putExtra("MiddleName", SeizerManagerActivity.this.SelectedSeizer.MiddleName);
                intent.putExtra("LastName", SeizerManagerActivity.this.SelectedSeizer.LastName);
                intent.putExtra("MobileNo", SeizerManagerActivity.this.SelectedSeizer.MobileNo);
                SeizerManagerActivity.this.startActivity(intent);
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seizer_manager);

        // Missing extras fall back to 0 for AppUserId, false for the three flags and null for the
        // strings, so a screen opened without extras would request data for AppUserId 0.
        SelectedSeizer = new AppUserListItem();
        Intent i = getIntent();
        SelectedSeizer.AppUserId = i.getIntExtra("AppUserId", 0);
        SelectedSeizer.FirstName = i.getStringExtra("FirstName");
        SelectedSeizer.MiddleName = i.getStringExtra("MiddleName");
        SelectedSeizer.LastName = i.getStringExtra("LastName");
        SelectedSeizer.MobileNo = i.getStringExtra("MobileNo");
        SelectedSeizer.Address = i.getStringExtra("Address");
        SelectedSeizer.CanProfileChange = i.getBooleanExtra("CanProfileChange", false);
        SelectedSeizer.IsActive = i.getBooleanExtra("IsActive", false);
        SelectedSeizer.IsAdmin = i.getBooleanExtra("IsAdmin", false);
        SelectedSeizer.ProfileImage = i.getStringExtra("ProfileImage");

        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lblFullName = findViewById(R.id.lblFullName);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        lblDeviceId = findViewById(R.id.lblDeviceId);
        lblAddress = findViewById(R.id.lblAddress);
        cbIsActive = findViewById(R.id.cbIsActive);
        cbAdminRights = findViewById(R.id.cbAdminRights);
        img_profile = findViewById(R.id.img_profile);
        lvList = findViewById(R.id.lvList);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        materialToolbar.setOnMenuItemClickListener(materialToolbar_OnMenuItemClickListener);
        // The adapter must be in place before LoadData below, because LoadData clears its
        // Subscriptions list first.
        SubscriptionsAdapter = new SubscriptionsListAdapter(getApplicationContext());
        lvList.setAdapter(SubscriptionsAdapter);

        lblFullName.setText(SelectedSeizer.FirstName + " " + SelectedSeizer.MiddleName + " " + SelectedSeizer.LastName);
        lblMobileNo.setText(SelectedSeizer.MobileNo);
        // The device id is not among the extras, so this label always shows a dash.
        lblDeviceId.setText("-");
        lblAddress.setText(SelectedSeizer.Address);
        cbIsActive.setChecked(SelectedSeizer.IsActive);
        cbAdminRights.setChecked(SelectedSeizer.IsAdmin);

        // The image is fetched only when a file name was passed. For AppUserId 42 and ProfileImage
        // p.jpg, the URL is the API base URL followed by DbContents/AppUsers/42/Profiles/p.jpg. A
        // failed load shows default_pic.
        if(SelectedSeizer.ProfileImage != null && !SelectedSeizer.ProfileImage.isEmpty()) {
            String FileStoragePath = getString(R.string.api_base_url) + "DbContents/AppUsers/" + SelectedSeizer.AppUserId + "/Profiles/" + SelectedSeizer.ProfileImage;
            Ion.with(this)
                    .load(FileStoragePath)
                    .withBitmap()
                    .error(R.drawable.default_pic)
                    .intoImageView(img_profile);
        }

        // Tapping the number reads the label's text, trimmed, rather than SelectedSeizer.MobileNo,
        // and hands it to openDialer.
        this.lblMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String MobileNo = lblMobileNo.getText().toString().trim();
                openDialer(MobileNo);
            }
        });

        // Subscriptions are fetched once here, and no other shown code calls LoadData again.
        LoadData();

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A
     * MobileNo of 12345 becomes the URI tel:12345.
     */
    private void openDialer(String MobileNo) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + MobileNo));
        startActivity(intent);
    }

    /**
     * Empties the list at once so old rows do not stay on screen while the request runs, and shows
     * the spinner. It then asks the server for the subscriptions of SelectedSeizer.AppUserId and
     * reads the body as a List<Subscription>.
     */
    private void LoadData() {
        SubscriptionsAdapter.Subscriptions.clear();
        SubscriptionsAdapter.notifyDataSetChanged();

        String APIEndPoint = getString(R.string.api_base_url) + "api/Subscriptions/GetSubscriptionsByAppUserId?AppUserId=" + SelectedSeizer.AppUserId;
        progress_circular.setVisibility(View.VISIBLE);
        // The Authorization header carries the signed-in user's bearer token from App, and the
        // anonymous TypeToken keeps the generic List<Subscription> type for deserialization.
        Ion.with(this)
                .load(APIEndPoint)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Subscription>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Subscription>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Subscription>> result) {
                        // The spinner is hidden before any check, so it goes away on every
                        // outcome.
                        progress_circular.setVisibility(View.GONE);
                        // An exception means no response arrived, so there is no status code to
                        // read, and the list stays empty.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int StatusCode = result.getHeaders().code();
                        // 403 and 401 share the unauthorized message. Any code without its own
                        // case, including other 2xx codes, shows the unknown-error message.
                        if (StatusCode != 200) {
                            switch (StatusCode) {
                                case 403:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                case 422:
                                    Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                    break;
                                case 400:
                                    Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                    break;
                                case 401:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Checked again so that every non-200 code, after its Toast, ends here
                        // without touching the list.
                        if (StatusCode != 200) {
                            return;
                        }

                        // Cleared again so the list ends up holding only this response's items.
                        SubscriptionsAdapter.Subscriptions.clear();
                        SubscriptionsAdapter.Subscriptions.addAll(result.getResult());
                        SubscriptionsAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Sends the opposite of SelectedSeizer.IsActive. On success the stored value flips and
     * cbIsActive shows it, so the next call sends the other value.
     */
    private void UpdateIsActive() {
        String APIEndPoint = getString(R.string.api_base_url) + "api/AppUsers/UpdateIsActive";
        JsonObject joPostData = new JsonObject();
        // The flag is read when the request is built. If IsActive is true, the body carries
        // IsActive false with the AppUserId. Because the stored value flips only in the callback,
        // a second tap before the reply sends the same value again.
        joPostData.addProperty("IsActive", !SelectedSeizer.IsActive);
        joPostData.addProperty("AppUserId", SelectedSeizer.AppUserId);
        Ion.with(this)
                .load("POST", APIEndPoint)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(joPostData)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int StatusCode = response.getHeaders().code();
                        if (StatusCode != 200) {
                            switch (StatusCode) {
                                case 403:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                case 422:
                                    Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                    break;
                                // Here a 400 is reported as a mismatch between mobile number and
                                // device, not as the generic bad-request text that LoadData uses.
                                case 400:
                                    Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                    break;
                                case 401:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (StatusCode != 200) {
                            return;
                        }

                        // This is reached only after the status check, so on any failure both the
                        // stored flag and the checkbox keep their old value.
                        SelectedSeizer.IsActive = !SelectedSeizer.IsActive;
                        cbIsActive.setChecked(SelectedSeizer.IsActive);
                        Toast.makeText(getApplicationContext(), "User active status changed successfully", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the opposite of SelectedSeizer.IsAdmin. On success the stored value flips and
     * cbAdminRights shows it.
     */
    private void UpdateIsAdmin() {
        String APIEndPoint = getString(R.string.api_base_url) + "api/AppUsers/UpdateIsAdmin";
        JsonObject joPostData = new JsonObject();
        // With IsAdmin false, the body asks for IsAdmin true. The flag flips only in the callback,
        // so taps before the reply send the same value.
        joPostData.addProperty("IsAdmin", !SelectedSeizer.IsAdmin);
        joPostData.addProperty("AppUserId", SelectedSeizer.AppUserId);
        Ion.with(this)
                .load("POST", APIEndPoint)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .setJsonObjectBody(joPostData)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int StatusCode = response.getHeaders().code();
                        if (StatusCode != 200) {
                            switch (StatusCode) {
                                case 403:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                case 422:
                                    Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                    break;
                                // 400 gets the same device-mismatch text as in UpdateIsActive.
                                case 400:
                                    Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                    break;
                                case 401:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (StatusCode != 200) {
                            return;
                        }

                        // Any failure returns above and leaves cbAdminRights unchanged.
                        SelectedSeizer.IsAdmin = !SelectedSeizer.IsAdmin;
                        cbAdminRights.setChecked(SelectedSeizer.IsAdmin);
                        Toast.makeText(getApplicationContext(), "User admin status changed successfully", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the server to delete SelectedSeizer.AppUserId, passing the id in the query string. It
     * runs only from the confirmation dialog's Delete button, and no spinner is shown while it
     * runs.
     */
    private void DeleteAppUser() {
        String APIEndPoint = getString(R.string.api_base_url) + "api/AppUsers/Delete?AppUserId=" + SelectedSeizer.AppUserId;
        Ion.with(this)
                .load("GET", APIEndPoint)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Same status-to-message mapping as UpdateIsActive and UpdateIsAdmin.
                        int StatusCode = response.getHeaders().code();
                        if (StatusCode != 200) {
                            switch (StatusCode) {
                                case 403:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                case 422:
                                    Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                    break;
                                case 400:
                                    Toast.makeText(getApplicationContext(), "The mobile no and this device does not matched.", Toast.LENGTH_LONG).show();
                                    break;
                                case 401:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (StatusCode != 200) {
                            return;
                        }

                        // finish() comes first, yet the Toast still shows because it uses the
                        // application context rather than this activity. The message is built from
                        // the fields still held in SelectedSeizer, for example Ravi Kumar <12345>
                        // deleted successfully.
                        finish();
                        Toast.makeText(getApplicationContext(), String.format("%s %s <%s> deleted successfully.", SelectedSeizer.FirstName, SelectedSeizer.LastName, SelectedSeizer.MobileNo), Toast.LENGTH_LONG).show();
                    }
                });
    }

}
