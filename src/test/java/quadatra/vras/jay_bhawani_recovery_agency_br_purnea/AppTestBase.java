package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.SyncService;
import stubserver.StubServer;

/**
 * Starts the stand-in server in-process with a fresh copy of its data for each test, clears the
 * app's static caches (they outlive one test's application), and waits for Ion's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String BASE = "http://127.0.0.1:8085/";
    protected static final String ADMIN = "9000000001", ADMIN_DEVICE = "ad00000000000001";
    protected static final String SEIZER = "9000000002", SEIZER_DEVICE = "5e00000000000002";
    protected static final String DEMO = "0123456789", ADMIN_PIN = "4321";

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        for (String name : new String[]{"_AppSettings", "_Firm", "_SignedAppUser"}) setStatic(App.class, name, null);
        setStatic(DbHelper.class, "_Instance", null);
        // FileProvider keeps each authority's roots, which lie in the previous test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SyncService.IsServiceRunning = false;
        App.LocationTime = 0;
        App.Latitude = 0;
        App.Longitude = 0;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = StubServer.start(8085, Paths.get("stubs/server/data.json"));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (Ion answers on it), for at most 15 s. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Waits for a toast and returns its text. */
    protected static String awaitToast() {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return toast();
    }

    /** Waits until the activity (or the application) starts another activity and returns its intent. */
    protected Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    protected Intent nextStarted(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i != null ? i : shadowOf(app).getNextStartedActivity();
    }

    protected void setDeviceId(String deviceId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Signs in as the app stores a sign-in: the firm and the Login answer in the local database. */
    protected SignedAppUser signIn(String mobileNo, String deviceId) throws Exception {
        setDeviceId(deviceId);
        App.InsertFirm(app, new Gson().fromJson(call("GET", "api/Firm/GetFirm", null, null), Firm.class));
        JsonObject body = new JsonObject();
        body.addProperty("MobileNo", mobileNo);
        body.addProperty("Password", deviceId);
        SignedAppUser user = new Gson().fromJson(call("POST", "api/AppUsers/Login", null, body), SignedAppUser.class);
        App.InsertSignedAppUser(app, user);
        return user;
    }

    /** Gives the user a subscription through the admin's own call, then signs the user in again. */
    protected SignedAppUser signInSubscribed(String mobileNo, String deviceId) throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        SignedAppUser user = mobileNo.equals(ADMIN) ? admin : signIn(mobileNo, deviceId);
        JsonObject body = new JsonObject();
        body.addProperty("AppUserId", user.AppUserId);
        body.addProperty("FromDate", App.GetCurrentDate_Server_Format());
        body.addProperty("Price", 100);
        body.addProperty("DebitFromAccount", false);
        call("POST", "api/Subscriptions/CreateSubscription", admin.GetBearerToken(), body);
        return signIn(mobileNo, deviceId);
    }

    /** A plain HTTP call to the stand-in server, for a test's own setup and checks. */
    protected static String call(String method, String path, String auth, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code != 200) throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
            return text;
        }
    }
}
