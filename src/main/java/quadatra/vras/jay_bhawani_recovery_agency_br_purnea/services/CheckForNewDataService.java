/*
 * Runs a started service whose single background thread repeats a sync cycle for as long as the
 * service runs. Each cycle first checks that a signed-in user exists, is active and has a
 * subscription, and that the network is available. It then reports the live location, uploads each
 * locally stored vehicle detail view and asks the server whether new data exists since the last
 * sync. The server's answer is broadcast to any listening component. The main thread and the
 * worker share the IsServiceRunning flag and the db field, and the worker ends when the flag
 * clears, when it is interrupted or when the user check fails.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.App;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AutoSync;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class CheckForNewDataService extends Service{
    /**
     * Volatile, so the worker sees the false written in onDestroy without taking a lock.
     */
    private volatile boolean IsServiceRunning;
    private WorkerThread workerThread;
    /**
     * Pause after a networked cycle, in milliseconds: 300000 ms is 5 minutes.
     */
    private int SYNC_DELAY = 300000;
    /**
     * Shorter retry pause when no network is available: 60000 ms is 1 minute.
     */
    private int SYNC_CANCELED_DELAY = 60000;
    private DbHelper db;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the worker starts, because the worker reads db on every cycle.
        db = DbHelper.getInstance(this);
        IsServiceRunning = true;
        // A start command while the worker runs leaves it to go on alone.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new WorkerThread();
            workerThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker is interrupted, so it leaves its wait between cycles and ends.
        IsServiceRunning = false;
        // Interrupting makes the pending wait throw InterruptedException, which leaves the loop
        // and ends run.
        if (workerThread != null) workerThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class WorkerThread extends Thread {
        @Override
        public void run() {
            try {
                // Holding the thread's own monitor is required to call wait. Each timed wait
                // releases the monitor and acts as an interruptible sleep.
                synchronized (this) {
                    while (IsServiceRunning){
                        // If there is no user, the user is inactive or there is no subscription,
                        // run returns and the thread dies. A later start command then sees isAlive
                        // false and starts a fresh worker.
                        if(App.GetSignedAppUser(getApplicationContext()) != null && App.GetSignedAppUser(getApplicationContext()).IsActive && App.GetSignedAppUser(getApplicationContext()).ActiveSubscription != null){
                            if(App.IsNetworkAvailable(getApplicationContext())){
                                try {
                                    // Milliseconds elapsed since the last stored location fix.
                                    long locationTime = System.currentTimeMillis() - App.LocationTime;
                                    long locationExpireInterval = getResources().getInteger(R.integer.LOCATION_EXPIRE_INTERVAL);
                                    double latitude = App.Latitude;
                                    double longitude = App.Longitude;
                                    // Stale location is reported as 0,0
                                    if(locationTime > locationExpireInterval) {
                                        latitude = 0.0;
                                        longitude = 0.0;
                                    }
                                    // get() blocks this thread until the request completes, and
                                    // the response is not read. A thrown exception skips the rest
                                    // of the cycle through the catch below.
                                    Ion.with(getApplicationContext()).load("GET", getString(R.string.api_base_url) + String.format("api/AppUsers/UpdateLiveLocations?Latitude=%s&Longitude=%s", latitude, longitude))
                                            .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                                            .asJsonObject().withResponse().get();

                                    // Each stored view is posted one at a time, in the order the
                                    // helper returns them.
                                    List<VehicleDetailsView> vehicleDetailsViews = db.GetVehicleDetailsViews();
                                    for (int i = 0, count = vehicleDetailsViews.size(); i < count; i++) {
                                        VehicleDetailsView vehicleDetailsViewItem = vehicleDetailsViews.get(i);
                                        JsonObject jsonObject = new JsonObject();
                                        jsonObject.addProperty("VehicleDetailsViewId", vehicleDetailsViewItem.VehicleDetailsViewId);
                                        jsonObject.addProperty("VehicleNo", vehicleDetailsViewItem.VehicleNo);
                                        jsonObject.addProperty("ChasisNo", vehicleDetailsViewItem.ChasisNo);
                                        jsonObject.addProperty("Model", vehicleDetailsViewItem.Model);
                                        jsonObject.addProperty("Latitude", vehicleDetailsViewItem.Latitude);
                                        jsonObject.addProperty("Longitude", vehicleDetailsViewItem.Longitude);
                                        jsonObject.addProperty("ViewedOn", vehicleDetailsViewItem.ViewedOn);
                                        Response<JsonObject> vehicleDetailsViewResponse = Ion.with(getApplicationContext())
                                                .load("POST", getString(R.string.api_base_url) + "api/VehicleDetailsViews/CreateVehicleDetailsView")
                                                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                                                .setJsonObjectBody(jsonObject).asJsonObject().withResponse().get();
                                        // Uploaded views are removed locally
                                        if (vehicleDetailsViewResponse.getHeaders().code() == 200) {
                                            // A view whose upload gets any other status stays in
                                            // the database, so the next cycle posts it again.
                                            db.DeleteVehicleDetailsView(vehicleDetailsViewItem.VehicleDetailsViewId);
                                        }
                                        // Pauses 50 ms between posts. An interrupt during this
                                        // wait also ends the worker in the middle of the upload.
                                        wait(50);
                                    }

                                    // Sent as the LastSyncOn query, so the server can judge what
                                    // counts as new data.
                                    String lastSyncOn = db.GetLastSyncOn();
                                    Response<AutoSync> response = Ion.with(getApplicationContext())
                                            .load(getString(R.string.api_base_url) + "api/Sync/GetIsNewDataAvailable")
                                            .addQuery("LastSyncOn", lastSyncOn)
                                            .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                                            .as(new TypeToken<AutoSync>() {
                                            }).withResponse().get();
                                    // Only a 200 status leads to a broadcast. Other codes leave
                                    // the cycle without notice.
                                    if (response.getHeaders().code() == 200) {
                                        AutoSync autoSync = response.getResult();
                                        Intent sendToActivityIntent = new Intent();
                                        sendToActivityIntent.setAction(getString(R.string.service_check_for_new_data));
                                        sendToActivityIntent.putExtra("IsNewDataAvailable", autoSync.IsNewDataAvailable);
                                        sendToActivityIntent.putExtra("IsActive", autoSync.IsActive);
                                        sendToActivityIntent.putExtra("IsAdmin", autoSync.IsAdmin);
                                        sendToActivityIntent.putExtra("StrictGPS", autoSync.StrictGPS);
                                        sendToActivityIntent.putExtra("SearchSelectedFinances", autoSync.SearchSelectedFinances);
                                        sendToActivityIntent.putExtra("MDeviceId", autoSync.MDeviceId);
                                        sendToActivityIntent.putExtra("FirmName", autoSync.Firm.FirmName);
                                        sendToActivityIntent.putExtra("Address", autoSync.Firm.Address);
                                        sendToActivityIntent.putExtra("ContactNos", autoSync.Firm.ContactNos);
                                        sendToActivityIntent.putExtra("FeedbackPortalFirmId", autoSync.Firm.FeedbackPortalFirmId);
                                        // Receivers registered for the action string from
                                        // resources get the flags and firm details as extras.
                                        sendBroadcast(sendToActivityIntent);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Reached whether the cycle succeeded or its exception was
                                // swallowed, so a failing cycle still waits the full delay.
                                wait(SYNC_DELAY);
                            }
                            else{
                                // Without network, the cycle is retried after the shorter delay.
                                wait(SYNC_CANCELED_DELAY);
                            }
                        }
                        else{
                            // Returning here ends the thread even though IsServiceRunning stays
                            // true.
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status, and run then returns, ending the worker.
                Thread.currentThread().interrupt();
            }
        }
    }
}
