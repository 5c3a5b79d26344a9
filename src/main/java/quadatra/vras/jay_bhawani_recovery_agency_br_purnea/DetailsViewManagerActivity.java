/*
 * Shows one vehicle view record that is read entirely from Intent extras, under the keys the list
 * screen's row click sends, and lets the user open the record's position in a maps viewer.
 * onCreate copies the extras into a VehicleDetailsView and then writes each field to its label; no
 * network call is made here. The map button builds its query from the label texts, so the map
 * shows exactly what is on screen.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.DetailsViewListAdapter;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

public class DetailsViewManagerActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ProgressBar progress_circular;
    private RecyclerView lvList;
    private TextView lblFullName,lblMobileNo,lblAddress,lblChasisNo,lblVehicleNo,lblModel,lblLatitude,lblLongitude,lblViewedOn,lblCreatedOn;

    /**
     * Filled once in onCreate; later code reads the labels, not this object.
     */
    private VehicleDetailsView selectvehicle;
    private DetailsViewListAdapter DetailsAdapter;
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // click on back button
            DetailsViewManagerActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_view_manager);
        // Receive Data
        selectvehicle = new VehicleDetailsView();
        Intent i = getIntent();
        selectvehicle.VehicleDetailsViewId = i.getStringExtra("VehicleDetailsViewId");
        selectvehicle.FullName = i.getStringExtra("FullName");
        selectvehicle.Address = i.getStringExtra("Address");
        selectvehicle.MobileNo = i.getStringExtra("MobileNo");
        selectvehicle.ChasisNo = i.getStringExtra("ChasisNo");
        selectvehicle.VehicleNo= i.getStringExtra("VehicleNo");
        selectvehicle.Model = i.getStringExtra("Model");
        // Missing coordinates default to 0, which the labels then show as 0.0.
        selectvehicle.Latitude = i.getDoubleExtra("Latitude", 0);
        selectvehicle.Longitude = i.getDoubleExtra("Longitude", 0);
        selectvehicle.ViewedOn = i.getStringExtra("ViewedOn");
        selectvehicle.CreatedOn = i.getStringExtra("CreatedOn");
        // Fetch UI
        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lblFullName = findViewById(R.id.lblFullName);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        lblAddress = findViewById(R.id.lblAddress);
        lblChasisNo = findViewById(R.id.lblChasisNo);
        lblVehicleNo = findViewById(R.id.lblVehicleNo);
        lblModel = findViewById(R.id.lblModel);
        lblLatitude = findViewById(R.id.lblLatitude);
        lblLongitude = findViewById(R.id.lblLongitude);
        lblViewedOn = findViewById(R.id.lblViewedOn);
        lblCreatedOn= findViewById(R.id.lblCreatedOn);
        lvList = findViewById(R.id.lvList);
        // Event Binding
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        // Bind UI
        lblFullName.setText(selectvehicle.FullName);
        lblAddress.setText(selectvehicle.Address);
        lblMobileNo.setText(selectvehicle.MobileNo);
        lblChasisNo.setText(selectvehicle.ChasisNo);
        lblVehicleNo.setText(selectvehicle.VehicleNo);
        lblModel.setText(selectvehicle.Model);
        // String.valueOf gives Java's default text for a double; for example, 25.5 becomes "25.5",
        // and that text is reused as is in the map query.
        lblLatitude.setText(String.valueOf(selectvehicle.Latitude));
        lblLongitude.setText(String.valueOf(selectvehicle.Longitude));
        lblViewedOn.setText(selectvehicle.ViewedOn);
        lblCreatedOn.setText(selectvehicle.CreatedOn);
    }

    /**
     * Builds a maps query with latitude and longitude as the point, and with the mobile number and
     * viewed time as the label in parentheses. Locale.ENGLISH fixes the formatting locale.
     * ACTION_VIEW hands the link to whichever installed app handles it.
     */
    public void btnShowOnMap_OnClick(View v) {
        String location = "http://maps.google.com/maps?q=loc:%s,%s(Mob:%s - Time: %s)";
        location = String.format(Locale.ENGLISH, location, lblLatitude.getText(), lblLongitude.getText(), lblMobileNo.getText(), lblViewedOn.getText());
        // open map intent
        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(location));
        startActivity(mapIntent);
    }
}
