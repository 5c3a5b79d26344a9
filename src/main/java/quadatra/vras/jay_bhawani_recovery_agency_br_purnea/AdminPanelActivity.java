/*
 * Admin menu screen: after inflating its layout it wires the toolbar's navigation icon to close
 * the screen, and each public handler opens one other screen with an explicit Intent that carries
 * no extras. The handlers keep no state, so the screens they open can be reached in any order, and
 * pressing back in any of them returns here.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class AdminPanelActivity extends AppCompatActivity {

    /**
     * Attached to the toolbar's navigation icon; finishing pops this screen and returns to
     * whatever started it.
     */
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdminPanelActivity.this.finish();
        }
    };

    private MaterialToolbar materialToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_panel);

        this.materialToolbar = findViewById(R.id.materialToolbar);
        this.materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
    }

    /**
     * Each handler is public, returns void and takes a View, which is the shape an android:onClick
     * handler in a layout needs, so a name or signature change would break such a binding.
     */
    public void btnFinances_OnClick(View view) {
        Intent intent = new Intent(this, FinanceListActivity.class);
        startActivity(intent);
    }

    public void btnUsers_OnClick(View view) {
        Intent intent = new Intent(this, SeizersListActivity.class);
        startActivity(intent);
    }

    public void btnAddRecords_Click(View view) {
        Intent intent = new Intent(this, TempRecordsListActivity.class);
        startActivity(intent);
    }

    public void btnDetailsView_OnClick(View view) {
        Intent intent = new Intent(this, DetailsViewsListActivity.class);
        startActivity(intent);
    }

    public void btnOTPList_OnClick(View view) {
        Intent intent = new Intent(this, OTPListActivity.class);
        startActivity(intent);
    }

    public void btnBlackList_OnClick(View view) {
        Intent intent = new Intent(this, BlackListActivity.class);
        startActivity(intent);
    }

    public void btnBillCalculate_OnClick(View view) {
        Intent intent = new Intent(this, BillCalculateActivity.class);
        startActivity(intent);
    }

    public void btnFeedback_OnClick(View view) {
        Intent intent = new Intent(this, FeedBackDashboardActivity.class);
        startActivity(intent);
    }

}
