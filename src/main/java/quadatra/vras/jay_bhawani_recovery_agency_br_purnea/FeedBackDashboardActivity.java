/*
 * Checks that the entered value is a 10-digit mobile number or a 12-digit Aadhar number, then
 * opens FeedbackListActivity with it; a second button opens FeedbacksByUsListActivity without any
 * input.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class FeedBackDashboardActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private EditText txtMobileAdhar;

    //region Validation
    public boolean IsValidated() {
        boolean IsValid = true;

        //Sample Validation
        if (!txtMobileAdhar.getText().toString().trim().matches("^[0-9]{10}")
                && !txtMobileAdhar.getText().toString().trim().matches("^[0-9]{12}")) {
            txtMobileAdhar.setError("Enter 10 digits mobile or 12 digits Aadhar no");
            IsValid = false;
        } else txtMobileAdhar.setError(null);

        return IsValid;
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back_dashboard);

        //Initialize form elements
        materialToolbar = findViewById(R.id.materialToolbar);
        txtMobileAdhar = findViewById(R.id.txtMobileAdhar);

        //Set Event Handlers to the elements
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
    }

    /**
     * A failed check leaves the error on the field and does not navigate.
     */
    public void btnSearch_OnClick (View view){
        //Validate
        if (!IsValidated())return;

        //Go To Feedback List Page Passing the form parameters via Intent
        Intent intent = new Intent(FeedBackDashboardActivity.this, FeedbackListActivity.class);
        // The extra carries the trimmed text that validation checked.
        intent.putExtra("AdharCardNo", txtMobileAdhar.getText().toString().trim());
        startActivity(intent);
    }
    public void btnOurFeedback_OnClick (View view){
        // Needs no validation and passes no extras.
        Intent intent = new Intent(FeedBackDashboardActivity.this, FeedbacksByUsListActivity.class);
        startActivity(intent);
    }

    //region Toolbar Click Events
    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    //endregion
}
