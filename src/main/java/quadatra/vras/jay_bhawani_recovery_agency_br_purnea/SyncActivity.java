package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.SyncService;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Sync screen. Starts SyncService when no sync runs and shows its progress. When the sync ends,
 * SyncService starts StartupActivity in a fresh task, which replaces this screen.
 */
public class SyncActivity extends AppCompatActivity {

    //region Variables
    private static final int PROGRESS_INTERVAL = 250;
    private final Handler handler = new Handler(Looper.getMainLooper());
    //endregion

    //region Controls
    private MaterialToolbar materialToolbar;
    private ProgressBar progress_sync;
    private TextView lblProgress;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        materialToolbar = findViewById(R.id.materialToolbar);
        progress_sync = findViewById(R.id.progress_sync);
        lblProgress = findViewById(R.id.lblProgress);

        // Going back leaves the sync running; StartupActivity brings this screen back meanwhile.
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        if (!SyncService.IsServiceRunning) {
            startService(new Intent(this, SyncService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(ShowProgress);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(ShowProgress);
        super.onPause();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private final Runnable ShowProgress = new Runnable() {
        @Override
        public void run() {
            progress_sync.setProgress((int) SyncService.Progress);
            lblProgress.setText(SyncService.ProgressMessage);
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };
}
