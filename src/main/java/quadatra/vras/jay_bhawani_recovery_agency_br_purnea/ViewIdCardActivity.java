/*
 * Shows the signed-in user's ID card: firm name and contact numbers, full name, user id,
 * subscription dates or "Expired", and the profile photo. Each value is read in onCreate from
 * App.GetSignedAppUser and App.GetFirm, and the photo is fetched from its server URL with caching
 * turned off. The toolbar's back button finishes the activity.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.koushikdutta.ion.Ion;

public class ViewIdCardActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private TextView  lblfromdate, lbltodate,  lblexpired, lblName, lblempid, lbl_firm_name, lbl_firm_contact;
    private ImageView img_profile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_id_card);

        materialToolbar =  findViewById(R.id.materialToolbar);
        img_profile = findViewById(R.id.img_profile);
        lbl_firm_name = findViewById(R.id.lbl_firm_name);
        lbl_firm_contact = findViewById(R.id.lbl_firm_contact);

        lblName = findViewById(R.id.lblname);
        lblempid = findViewById(R.id.lblempid);
        lblfromdate = findViewById(R.id.lblfromdate);
        lbltodate = findViewById(R.id.lbltodate);
        lblexpired = findViewById(R.id.lblexpired);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        SetFirm();

        lblName.setText(App.GetSignedAppUser(getApplicationContext()).FirstName + " " + App.GetSignedAppUser(getApplicationContext()).LastName);
        lblempid.setText(String.valueOf(App.GetSignedAppUser(getApplicationContext()).AppUserId));

        // With no active subscription RemainingDays stays 0, so the expired branch runs and the
        // date lines, which read ActiveSubscription, are skipped.
        if (App.GetSignedAppUser(getApplicationContext()).ActiveSubscription != null) {
            RemainingDays = App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.GetRemainingDays();
        }

        // Only exactly 0 counts as expired. Any other value, even a negative one, shows the dates.
        if (RemainingDays == 0) {
            lblfromdate.setVisibility(View.GONE);
            lbltodate.setVisibility(View.GONE);
            lblexpired.setText("Expired");
        } else {
            // Shows only the first ten characters of the stored FromDate and ToDate strings.
            lblfromdate.setText(App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.FromDate.substring(0, 10));
            lbltodate.setText(App.GetSignedAppUser(getApplicationContext()).ActiveSubscription.ToDate.substring(0, 10));
            lblexpired.setVisibility(View.GONE);
        }

        // The photo loads only for a non-null, non-empty ProfileImage. Otherwise the layout's own
        // image stays.
        if (App.GetSignedAppUser(getApplicationContext()).ProfileImage != null
                && !App.GetSignedAppUser(getApplicationContext()).ProfileImage.isEmpty()) {
            String photoUrl = App.GetSignedAppUser(getApplicationContext()).GetProfileImageUrl(this);
            Ion.with(this).load(photoUrl).noCache().withBitmap().intoImageView(img_profile);
        }
    }

    private void SetFirm() {
        lbl_firm_name.setText(App.GetFirm(getApplicationContext()).FirmName);
        lbl_firm_contact.setText(App.GetFirm(getApplicationContext()).ContactNos);
    }

    /**
     * The 0 default is what selects the "Expired" display when onCreate does not overwrite it.
     */
    private long RemainingDays = 0;
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
