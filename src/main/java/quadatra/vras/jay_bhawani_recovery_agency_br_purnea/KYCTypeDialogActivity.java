/*
 * Lets the user pick which KYC document to photograph, then hands over to KYCPhotoDialogActivity
 * with a matching title. Each button starts that activity with FLAG_ACTIVITY_FORWARD_RESULT and
 * then finishes, so the photo screen replaces this one. Its upload result then goes back to
 * whoever started this activity for a result.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.KYCTypesAdapter;

import com.google.android.material.appbar.MaterialToolbar;

public class KYCTypeDialogActivity extends AppCompatActivity {
    private final static int KYC_PHOTO_DIALOG_ACTIVITY=1;
    private  MaterialToolbar materialToolbar;
    private KYCTypesAdapter TypesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyctype_dialog);

        materialToolbar = findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };


    /**
     * The three handlers differ only in the "Title" extra, which becomes both the photo screen's
     * toolbar title and the uploaded document's title. finish() follows startActivity so this
     * screen leaves the stack once the result request has been passed on.
     */
    public void btnUIDF_onClick(View view) {
        Intent intent= new Intent(this, KYCPhotoDialogActivity.class);
        intent.putExtra("Title", "Adhar front page");
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();


    }

    public void btnUIDB_onClick(View view) {

        Intent intent= new Intent(this, KYCPhotoDialogActivity.class);
        intent.putExtra("Title", "Adhar back page");
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);

        finish();



    }

    public void btnPANF_onClick(View view) {
        Intent intent= new Intent(this, KYCPhotoDialogActivity.class);
        intent.putExtra("Title", "PAN front page");
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);

        finish();

    }
}
