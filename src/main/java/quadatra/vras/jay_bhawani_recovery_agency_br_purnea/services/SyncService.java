/*
 * Runs one full offline-records download at a time on its own thread and reports it through static
 * fields that SyncActivity polls. onStartCommand sets IsServiceRunning and starts WorkerThread,
 * which fetches api/Sync/GetRecords with the stored bearer token through Ion, blocking until the
 * list arrives, then hands it to DbHelper.ReplaceRecords with the time the sync began. Success, an
 * HTTP error, and an exception in the download or save each end in Finish, which starts
 * StartupActivity with the result and stops the service.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.App;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.StartupActivity;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordDetails;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.util.List;

/**
 * Downloads every record for offline search into the local database, in place of the earlier
 * copy. SyncActivity shows Progress and ProgressMessage while it runs. When it ends, done or
 * failed, StartupActivity is started with the extras ProgressType, Progress and Message.
 */
public class SyncService extends Service {
    /**
     * Static and volatile so the main thread, the worker and SyncActivity share one flag; Finish
     * clears it, and onDestroy again.
     */
    public static volatile boolean IsServiceRunning = false;
    /**
     * Percent of the download done, 0 to 100.
     */
    public static volatile double Progress = 0;
    /**
     * Label text for SyncActivity, always written together with Progress by SetProgress.
     */
    public static volatile String ProgressMessage = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while a sync runs does not start another one.
        if (!IsServiceRunning) {
            // Set on the main thread before the worker starts, so the next start command already
            // sees it.
            IsServiceRunning = true;
            SetProgress(0, "Starting sync...");
            new WorkerThread().start();
        }
        // With START_NOT_STICKY a killed process does not restart the service, so an interrupted
        // sync is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the flag also when the system stops the service before Finish runs.
        IsServiceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    private static void SetProgress(double progress, String message) {
        Progress = progress;
        ProgressMessage = message;
    }

    public class WorkerThread extends Thread {
        @Override
        public void run() {
            // LastSyncOn is the time the sync started, so changes made during the download are
            // reported as new data next time.
            String syncStartedOn = App.GetCurrentDateTime_Server_Format();
            try {
                SetProgress(0, "Downloading records...");
                // get() blocks this worker until the body is downloaded and parsed, which is why
                // the sync runs off the main thread.
                Response<List<RecordDetails>> response = Ion.with(getApplicationContext())
                        .load(getString(R.string.api_base_url) + "api/Sync/GetRecords")
                        .noCache()
                        .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                // total is 0 or less when the size is unknown; the bar then stays
                                // at 0 and the label shows megabytes, e.g. 3145728 bytes shows 3.
                                if (total > 0) {
                                    // E.g. 512 of 2048 bytes gives 25.0.
                                    double percent = downloaded * 100.0 / total;
                                    SetProgress(percent, "Downloading records... " + App.DecimalFormatProgress.format(percent) + " %");
                                } else {
                                    SetProgress(0, "Downloading records... " + App.DecimalFormatProgress.format(downloaded / 1048576.0) + " MB");
                                }
                            }
                        })
                        .as(new TypeToken<List<RecordDetails>>() {
                        }).withResponse().get();

                int code = response.getHeaders().code();
                // A code other than 200, or an empty parsed body, ends the sync without touching
                // the earlier offline copy.
                if (code != 200 || response.getResult() == null) {
                    Finish("Error", GetErrorMessage(code));
                    return;
                }

                List<RecordDetails> records = response.getResult();
                // The bar is pinned to 100 while the database write runs.
                SetProgress(100, "Saving " + records.size() + " records...");
                // syncStartedOn, taken before the request, becomes LastSyncOn only if every record
                // is stored.
                DbHelper.getInstance(getApplicationContext()).ReplaceRecords(records, syncStartedOn);
                Finish("Completed", records.size() + " records synced. You can search them offline.");
            } catch (Exception e) {
                // Any exception in the request, the parsing or the save is reported with the
                // not-connected message.
                Finish("Error", getString(R.string.error_internet_not_connected));
            }
        }

        private String GetErrorMessage(int code) {
            // 401 and 403 share one message; every other code, 200 with an empty body included,
            // gets the unknown-error text.
            switch (code) {
                case 400:
                    return getString(R.string.error_bad_request);
                case 401:
                case 403:
                    return getString(R.string.error_unauthorized);
                case 422:
                    return getString(R.string.error_unprocessable_entity);
                default:
                    return getString(R.string.error_unknown);
            }
        }

        /**
         * Ends the sync and hands over to StartupActivity in a fresh task, which stops this
         * service, shows the message and routes on.
         */
        private void Finish(String progressType, String message) {
            // Formatted before any change, so StartupActivity gets the percent reached when the
            // sync ended, e.g. 100 after a save.
            String progress = App.DecimalFormatProgress.format(Progress);
            // Keeps the percent but puts the final message in front of any poll that runs before
            // the handover.
            SetProgress(Progress, message);

            Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TASK removes
            // SyncActivity with the rest of the old task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("ProgressType", progressType);
            intent.putExtra("Progress", progress);
            intent.putExtra("Message", message);
            startActivity(intent);
            // Cleared before stopSelf, so a new start is accepted even before onDestroy runs.
            IsServiceRunning = false;
            stopSelf();
        }
    }
}
