/*
 * Shows one switch per stored app setting and saves every change the user makes. In onCreate each
 * switch is first set from the object that App.GetAppSettings returns, and only then gets its
 * listener. Each listener writes the new value twice: through the DbHelper in db, and onto that
 * settings object. Both the toolbar back arrow and the system back button close the screen with
 * RESULT_OK, so the caller gets the same result whichever way the user leaves.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class SettingsActivity extends AppCompatActivity
{
    //region Variables
    private DbHelper db;
    //endregion

    //region Controls
    private MaterialToolbar materialToolbar;
    private SwitchMaterial swtSearchOffline;
    private SwitchMaterial swtTwoLineVehicleList;
    private SwitchMaterial swtHyphenatedList;
    private SwitchMaterial swtKeepFilterTermOnSearch;
    private SwitchMaterial swtScrollToTopOnSearch;
    //endregion

    //region Default View Binders
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        InitializeControls();

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // Each switch is checked from its stored value before its listener is attached, so this
        // setChecked call fires no handler and does not write the unchanged value back.
        swtSearchOffline.setChecked(App.GetAppSettings(this.getApplicationContext()).OfflineSearch);
        swtSearchOffline.setOnCheckedChangeListener(swtSearchOffline_OnCheckedChangeListener);

        // The two-line list switch reads and writes the TwoColumnsList setting, here and in its
        // handler.
        swtTwoLineVehicleList.setChecked(App.GetAppSettings(this.getApplicationContext()).TwoColumnsList);
        swtTwoLineVehicleList.setOnCheckedChangeListener(swtTwoLineVehicleList_OnCheckedChangeListener);

        swtHyphenatedList.setChecked(App.GetAppSettings(this.getApplicationContext()).HyphenatedVRN);
        swtHyphenatedList.setOnCheckedChangeListener(swtHyphenatedList_OnCheckedChangeListener);

        swtKeepFilterTermOnSearch.setChecked(App.GetAppSettings(this.getApplicationContext()).KeepFilterTermOnSearch);
        swtKeepFilterTermOnSearch.setOnCheckedChangeListener(swtKeepFilterTermOnSearch_OnCheckedChangeListener);

        swtScrollToTopOnSearch.setChecked(App.GetAppSettings(this.getApplicationContext()).ScrollToTopOnSearch);
        swtScrollToTopOnSearch.setOnCheckedChangeListener(swtScrollToTopOnSearch_OnCheckedChangeListener);

        // db is assigned only after the listeners are attached. The handlers can run only after
        // onCreate returns, so they never see it null.
        db = DbHelper.getInstance(this);
    }

    @Override
    public void onBackPressed()
    {
        // This gives the same RESULT_OK as the toolbar back arrow, so the caller cannot tell the
        // two exits apart.
        setResult(RESULT_OK);
        finish();
    }
    //endregion

    //region Private Methods
    private void InitializeControls()
    {
        materialToolbar = findViewById(R.id.materialToolbar);
        swtSearchOffline = findViewById(R.id.swtSearchOffline);
        swtTwoLineVehicleList = findViewById(R.id.swtTwoLineVehicleList);
        swtHyphenatedList = findViewById(R.id.swtHyphenatedList);
        swtKeepFilterTermOnSearch = findViewById(R.id.swtKeepFilterTermOnSearch);
        swtScrollToTopOnSearch = findViewById(R.id.swtScrollToTopOnSearch);
    }
    //endregion

    //region Event Handlers
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setResult(RESULT_OK);
            finish();
        }
    };
    /**
     * b is the switch's new checked state. It is written first through db and then onto the
     * settings object, so the stored value and the object hold the same value once the handler
     * returns.
     */
    private CompoundButton.OnCheckedChangeListener swtSearchOffline_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            db.SetSettings_OfflineSearch(b);
            App.GetAppSettings(getApplicationContext()).OfflineSearch = b;
        }
    };
    private CompoundButton.OnCheckedChangeListener swtTwoLineVehicleList_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            db.SetSettings_TwoColumnsList(b);
            App.GetAppSettings(getApplicationContext()).TwoColumnsList = b;
        }
    };
    private CompoundButton.OnCheckedChangeListener swtHyphenatedList_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            db.SetSettings_HyphenatedVRN(b);
            App.GetAppSettings(getApplicationContext()).HyphenatedVRN = b;
        }
    };
    private CompoundButton.OnCheckedChangeListener swtKeepFilterTermOnSearch_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            db.SetSettings_KeepFilterTermOnSearch(b);
            App.GetAppSettings(getApplicationContext()).KeepFilterTermOnSearch = b;
        }
    };
    private CompoundButton.OnCheckedChangeListener swtScrollToTopOnSearch_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            db.SetSettings_ScrollToTopOnSearch(b);
            App.GetAppSettings(getApplicationContext()).ScrollToTopOnSearch = b;
        }
    };
    //endregion
}
