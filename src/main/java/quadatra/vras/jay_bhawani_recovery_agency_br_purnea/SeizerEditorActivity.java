/*
 * Shows the activity_seizer_editor layout and nothing more; no data is read and no listeners are
 * attached.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SeizerEditorActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seizer_editor);
    }
}
