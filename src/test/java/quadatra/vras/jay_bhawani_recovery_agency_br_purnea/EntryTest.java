/*
 * Drives the app's entry and account screens (startup, login, registration, device change,
 * refresh, logout and the home screen) against the stub server that AppTestBase starts, and checks
 * both what the screens show and what the server then holds. Robolectric only records the intents
 * an activity starts, so each test builds the next screen itself from the recorded intent, and
 * passes it on so the extras survive. Tests seed state through direct HTTP calls (signIn,
 * signInSubscribed, setFlag, otpFor) or by storing the firm alone. Server answers arrive on the
 * main looper, so steps that wait on the network use await, while steps that only need posted work
 * to run use idle.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordDetails;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.VehicleDetailsView;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.CheckForNewDataService;
import stubserver.StubServer;

/** Entry and account jobs, started from the launcher as a user starts them. */
public class EntryTest extends AppTestBase {
    /**
     * A mobile and a device id that the tests treat as not yet registered on the server; the
     * registration and device-change flows use them as the newcomer.
     */
    private static final String NEW_MOBILE = "9111111111", NEW_DEVICE = "ne00000000000009";
    /**
     * These texts are compared verbatim with toasts and labels, so each must match the app's own
     * string character for character.
     */
    private static final String MISMATCH = "The mobile no and this device does not matched.";
    private static final String NO_SUB = "You have no any active subscriptions. Please ask you agency to add a subscription (Monthly recharge) to you.";
    private static final String NO_SERVER = "No internet access (WiFi/Data) or server unavailable. You can work offline by turning off data and wifi.";
    private static final String INACTIVE = "You account is inactive. Please ask you agency to activate your account.";

    // region ... jobs ...............................................................................
    @Test
    public void firstStartStoresFirmAndOpensLogin() {
        // setup() runs create, start and resume. With no stored firm the startup screen is
        // expected to get the firm and hand over to login, which happens only after a server
        // answer, hence awaitStarted.
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = awaitStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // This can only pass if the startup screen stored the firm itself, because the base setup
        // clears App's cached firm before each test.
        assertNotNull(App.GetFirm(app));
    }

    @Test
    public void startAsksForLocationThenSignsInAgainOrEntersOffline() throws Exception {
        // The first token is kept so the test can later prove that startup signed in again and got
        // a new token.
        SignedAppUser old = signIn(SEIZER, SEIZER_DEVICE);
        // With both location permissions denied, startup is expected to ask for them before doing
        // anything else.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Robolectric records the last permission request the activity made; both fine and coarse
        // location must be among the permissions asked.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).containsAll(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
        idle();
        // On Robolectric a permission request also shows up as a started intent with
        // ACTION_REQUEST_PERMISSIONS; the null from the second nextStarted shows startup did not
        // move on before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(a).getAction());
        assertNull(nextStarted(a));

        // The shadow grant and the grant results passed to the callback agree, so location counts
        // as allowed whichever of the two the activity consults.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Calling the callback directly plays the part of the system dialog's answer; request code
        // 0 is passed because the test does not read the code the activity used.
        a.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStarts(MainActivity.class, awaitStarted(a));
        // A token different from the one signIn got proves startup called Login again instead of
        // reusing the stored user.
        assertFalse(old.Token.equals(App.GetSignedAppUser(app).Token));
        // The logged details in the database must hold the re-signed user too, not only App's
        // in-memory cache.
        assertEquals(SEIZER, DbHelper.getInstance(app).GetLoggedDetails().MobileNo);

        // Denied where the system asks no more: no new request, and the app goes on without location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A second startup with permissions denied again; this time the answer passed in is a
        // denial.
        StartupActivity d = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The request object is kept so a reference comparison can later show that no new request
        // was made.
        Object request = shadowOf(d).getLastRequestedPermission();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted(d).getAction());
        d.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Same object means the shadow recorded no request after the denial, so startup did not
        // ask again and went on without location.
        assertTrue(request == shadowOf(d).getLastRequestedPermission());
        assertStarts(MainActivity.class, awaitStarted(d));
        // Grant again so the offline part below does not stop at the permission step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Offline: the stored user opens the main screen without the server.
        server.stop();
        // With the server stopped and no active network reported, startup is expected to route the
        // stored user straight to the main screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartupActivity b = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // No await here: the offline path must start the main screen during setup, as there is no
        // server answer to wait for.
        assertStarts(MainActivity.class, nextStarted(b));
    }

    @Test
    public void signInOnRegisteredDevice() throws Exception {
        // The login screen shows the firm's name and address, so the firm must be stored before
        // the screen is built.
        storeFirm();
        // AppTestBase.signIn sends the device id as the Login password; here only the mobile is
        // typed, so the screen is expected to send the device id, which must match the one the
        // server holds for the seizer.
        setDeviceId(SEIZER_DEVICE);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Demo Recovery Agency", text(a, R.id.lbl_firm_name));
        assertEquals("Line Bazar, Purnia, Bihar 854301", text(a, R.id.lbl_firm_address));
        this.<EditText>view(a, R.id.txtMobile).setText(SEIZER);
        // click finds the visible "Login" text and taps its nearest clickable ancestor, then idles
        // the looper.
        click(a, "Login");
        assertStarts(MainActivity.class, awaitStarted(a));
        // After handing over to the main screen, login is expected to finish itself.
        assertTrue(a.isFinishing());
        SignedAppUser u = DbHelper.getInstance(app).GetLoggedDetails();
        assertEquals(2, u.AppUserId);
        assertEquals("Suresh", u.FirstName);
        // call throws on any status other than 200, so this passing shows the server accepts the
        // stored token on a call that needs authorization.
        call("GET", "api/AppUsers/GetMyKYCs", u.GetBearerToken(), null);
    }

    @Test
    public void demoSignInWithPasswordSheet() throws Exception {
        storeFirm();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        this.<EditText>view(a, R.id.txtMobile).setText(DEMO);
        click(a, "Login");
        // The demo mobile opens a bottom sheet asking for a password instead of signing in with
        // the device id; ShadowDialog returns the dialog shown most recently.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.txtPassword)).setText("23101990");
        sheet.findViewById(R.id.bsdbtnLogin).performClick();
        assertStarts(MainActivity.class, awaitStarted(a));
        assertEquals(DEMO, App.GetSignedAppUser(app).MobileNo);
        // On the server's data the demo number belongs to user 3, and that user must be stored as
        // the logged details.
        assertEquals(3, DbHelper.getInstance(app).GetLoggedDetails().AppUserId);
    }

    @Test
    public void registerNewUserWithPickedTehsilAndOtp() throws Exception {
        storeFirm();
        setDeviceId(NEW_DEVICE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapping Register starts the check screen at once, with no server call, so nextStarted is
        // enough without waiting.
        click(login, "Register");
        Intent i = nextStarted(login);
        assertStarts(CheckMobileIsAvailableActivity.class, i);

        // Building from the recorded intent hands the next screen the same extras it would get in
        // the app.
        CheckMobileIsAvailableActivity check = Robolectric.buildActivity(CheckMobileIsAvailableActivity.class, i).setup().get();
        this.<EditText>view(check, R.id.txtMobile).setText(SEIZER);
        check.findViewById(R.id.btnNext).performClick();
        // An already-registered mobile must show the message card after the server answers and
        // must start nothing.
        await(() -> check.findViewById(R.id.mcv_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, check.findViewById(R.id.mcv_msg).getVisibility());
        assertNull(nextStarted(check));
        // A free mobile then leads on to the register screen, carrying the number as the
        // "MobileNo" extra.
        this.<EditText>view(check, R.id.txtMobile).setText(NEW_MOBILE);
        check.findViewById(R.id.btnNext).performClick();
        i = awaitStarted(check);
        assertStarts(RegisterActivity.class, i);
        assertEquals(NEW_MOBILE, i.getStringExtra("MobileNo"));

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
        // Picks go state, district, tehsil; pick waits until each picker's adapter has items,
        // which covers lists that fill only after an earlier choice.
        pick(reg.ddlState, "Bihar");
        pick(reg.ddlDistrict, "Katihar");
        pick(reg.ddlTehsil, "Katihar");
        this.<EditText>view(reg, R.id.txtFirstName).setText("Ravi");
        this.<EditText>view(reg, R.id.txtLastName).setText("Das");
        this.<EditText>view(reg, R.id.txtVillage).setText("Barsoi");
        this.<EditText>view(reg, R.id.txtPincode).setText("854317");
        this.<EditText>view(reg, R.id.txtAddress).setText("Main road");
        // Every field is filled, so the register button is expected to go on to the OTP screen
        // rather than show field errors.
        reg.findViewById(R.id.btnRegister).performClick();
        i = awaitStarted(reg);
        assertStarts(RegistrationOTPActivity.class, i);

        RegistrationOTPActivity otp = Robolectric.buildActivity(RegistrationOTPActivity.class, i).setup().get();
        // The OTP screen greets the user by the first and last name that came in the intent's
        // extras.
        assertEquals("Hello Ravi Das, we have sent OTP on your mobile no " + NEW_MOBILE, text(otp, R.id.lbl_msg));
        // otpFor reads the code the server issued for this mobile through the admin's GetOTPs
        // call, as a user would read it from the SMS.
        this.<EditText>view(otp, R.id.txtOTPNo).setText(otpFor(NEW_MOBILE));
        otp.findViewById(R.id.btnNext).performClick();
        // A correct code sends the user back through startup, not straight to the main screen.
        assertStarts(StartupActivity.class, awaitStarted(otp));

        // Logging in through the server with the new mobile and device proves the account exists,
        // and the checks below compare the stored fields with what was typed and picked.
        JsonObject body = new JsonObject();
        body.addProperty("MobileNo", NEW_MOBILE);
        body.addProperty("Password", NEW_DEVICE);
        JsonObject user = JsonParser.parseString(call("POST", "api/AppUsers/Login", null, body)).getAsJsonObject();
        assertEquals("Katihar", user.get("Tehsil").getAsString());
        assertEquals("Katihar", user.get("District").getAsString());
        assertEquals("Ravi", user.get("FirstName").getAsString());
        assertEquals("854317", user.get("Pincode").getAsString());
    }

    @Test
    public void moveAccountToThisDeviceWithOtp() throws Exception {
        storeFirm();
        setDeviceId(NEW_DEVICE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "Device changed" starts the check screen without any server call, so nextStarted is read
        // directly.
        click(login, "Device changed");
        Intent i = nextStarted(login);
        assertStarts(ChangeDeviceCheckMobileIsRegisterdActivity.class, i);

        ChangeDeviceCheckMobileIsRegisterdActivity check = Robolectric.buildActivity(ChangeDeviceCheckMobileIsRegisterdActivity.class, i).setup().get();
        this.<EditText>view(check, R.id.txtMobile).setText(SEIZER);
        // With the device id already set to NEW_DEVICE, a registered mobile leads to OTP
        // verification, and the intent carries the user's names from the server.
        check.findViewById(R.id.btnNext).performClick();
        i = awaitStarted(check);
        assertStarts(ChangeDeviceIdOTPVerificationActivity.class, i);
        assertEquals("Yadav", i.getStringExtra("LastName"));

        ChangeDeviceIdOTPVerificationActivity otp = Robolectric.buildActivity(ChangeDeviceIdOTPVerificationActivity.class, i).setup().get();
        assertEquals("Hello Suresh Yadav, we have sent OTP on your mobile no " + SEIZER, text(otp, R.id.lbl_msg));
        this.<EditText>view(otp, R.id.txtOTPNo).setText(otpFor(SEIZER));
        otp.findViewById(R.id.btnNext).performClick();
        assertStarts(StartupActivity.class, awaitStarted(otp));
        // After verification the server accepts Login for user 2 with the new device id, which
        // proves the account moved to this device.
        assertEquals(2, login(SEIZER, NEW_DEVICE).AppUserId);
    }

    @Test
    public void refreshAccountSignsInAgainWithNewRights() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manage-seizer button is hidden while the user is not an admin.
        assertEquals(View.GONE, main.findViewById(R.id.btnManageSeizer).getVisibility());
        // The flag changes on the server only; the app can see it only after signing in again.
        setFlag(2, "IsAdmin", true);
        // Refresh account finishes the main screen and goes through startup, which is where the
        // new sign-in happens.
        click(main, "Refresh account");
        assertTrue(main.isFinishing());
        assertStarts(StartupActivity.class, nextStarted(main));

        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertStarts(MainActivity.class, awaitStarted(start));
        // Both App's cache and the database's logged details must carry the new admin flag before
        // the main screen is built again.
        assertTrue(App.GetSignedAppUser(app).IsAdmin);
        assertTrue(DbHelper.getInstance(app).GetLoggedDetails().IsAdmin);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnManageSeizer).getVisibility());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToLogin() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // performIdentifierAction runs the toolbar menu item as a tap, which is expected to show a
        // confirm dialog before logging out.
        this.<MaterialToolbar>view(a, R.id.materialToolbar).getMenu().performIdentifierAction(R.id.menu_refresh_account, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The negative button only closes the dialog; the stored user must remain.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertNotNull(App.GetSignedAppUser(app));
        this.<MaterialToolbar>view(a, R.id.materialToolbar).getMenu().performIdentifierAction(R.id.menu_refresh_account, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button both stores are empty, the screen finishes and startup,
        // finding no user, goes to login.
        idle();
        assertNull(App.GetSignedAppUser(app));
        assertNull(DbHelper.getInstance(app).GetLoggedDetails());
        assertTrue(a.isFinishing());
        assertStarts(StartupActivity.class, nextStarted(a));
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertStarts(LoginActivity.class, nextStarted(start));
    }

    @Test
    public void backgroundCheckSendsLocationUploadsViewsAndUpdatesHome() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // A locally stored firm with a changed name lets the test see the background check replace
        // it with the server's firm.
        Firm old = new Gson().fromJson(call("GET", "api/Firm/GetFirm", null, null), Firm.class);
        old.FirmName = "Old name";
        App.SetFirm(app, old);
        // A vehicle view queued in the local database; the background check is expected to upload
        // it and empty the queue.
        VehicleDetailsView v = new VehicleDetailsView();
        v.VehicleDetailsViewId = "queued-view-1";
        v.VehicleNo = "BR11AB1234";
        v.ChasisNo = "MA3EWDE1S00A12345";
        v.Model = "Swift";
        v.ViewedOn = App.GetCurrentDateTime_Server_Format();
        DbHelper.getInstance(app).InsertVehicleDetailsView(v);
        // Server-side flags changed behind the app's back: admin on and active off, both to be
        // picked up by the check.
        setFlag(2, "IsAdmin", true);
        setFlag(2, "IsActive", false);
        // A location fix dated now, which the check is expected to send as the user's live
        // location.
        App.Latitude = 25.77;
        App.Longitude = 87.47;
        App.LocationTime = System.currentTimeMillis();

        // The controller is kept so the test can drive the activity through its lifecycle below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertEquals("Old name", text(main, R.id.lbl_firm_name));
        // The sync button stays hidden until the background check reports new data.
        assertEquals(View.GONE, main.findViewById(R.id.btnSync).getVisibility());
        // Back on the screen after leaving it: the receiver is registered once, and a second start
        // command leaves the running worker alone.
        screen.pause().stop().restart().resume();   // restart starts the activity again
        // Exactly one receiver for the check's broadcast after a restart, so a second registration
        // on start would show as 2.
        assertEquals(1, homeReceivers());
        // A snapshot of worker threads taken before the service starts; removing it from the later
        // set leaves only workers this service started.
        Set<Thread> before = workers();
        // Two start commands, with start ids 1 and 2; the second must not spawn another worker.
        ServiceController<CheckForNewDataService> s = Robolectric.buildService(CheckForNewDataService.class).create().startCommand(0, 1).startCommand(0, 2);
        Set<Thread> worker = workers();
        worker.removeAll(before);
        assertEquals(1, worker.size());
        // The sync button turning visible is the sign that the check ran and broadcast its result
        // to the screen.
        await(() -> main.findViewById(R.id.btnSync).getVisibility() == View.VISIBLE);
        // The service is destroyed before the activity; after the activity is destroyed no
        // receiver for the action may remain.
        s.destroy();
        screen.pause().stop().destroy();
        assertEquals(0, homeReceivers());

        // The checks from here on read results the check left behind, after both service and
        // screen are gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSync).getVisibility());
        assertEquals("Demo Recovery Agency", text(main, R.id.lbl_firm_name));
        assertEquals("Demo Recovery Agency", DbHelper.getInstance(app).GetFirm().FirmName);
        assertTrue(App.GetSignedAppUser(app).IsAdmin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnManageSeizer).getVisibility());
        assertFalse(App.GetSignedAppUser(app).IsActive);
        assertEquals(INACTIVE, text(main, R.id.lblAlert));
        // The queue is empty, so the view was sent and removed from the local database.
        assertTrue(DbHelper.getInstance(app).GetVehicleDetailsViews().isEmpty());
        // The server filters views by a date range; using today for both ends matches a view
        // stamped with the current time.
        String today = LocalDate.now().toString();
        JsonArray views = JsonParser.parseString(call("GET", "api/VehicleDetailsViews/GetVehicleDetailViews?AppUserId=2&FromDate="
                + today + "&ToDate=" + today, login(ADMIN, ADMIN_DEVICE).GetBearerToken(), null)).getAsJsonArray();
        assertEquals(1, views.size());
        assertEquals("BR11AB1234", views.get(0).getAsJsonObject().get("VehicleNo").getAsString());
        // No call returns the live location, so the server's own row is read through reflection.
        JsonObject seizer = serverUser(2);
        // The tolerance absorbs any rounding of the doubles on their way through JSON.
        assertEquals(25.77, seizer.get("LiveLatitude").getAsDouble(), 1e-9);
        assertEquals(87.47, seizer.get("LiveLongitude").getAsDouble(), 1e-9);
    }

    @Test
    public void homeShowsFirmRemainingDaysAndOfflineRecords() throws Exception {
        SignedAppUser u = signInSubscribed(SEIZER, SEIZER_DEVICE);
        // The server's records become the local offline set, stored with the current server-format
        // timestamp.
        List<RecordDetails> records = new Gson().fromJson(call("GET", "api/Sync/GetRecords", u.GetBearerToken(), null),
                new TypeToken<List<RecordDetails>>() {}.getType());
        DbHelper.getInstance(app).ReplaceRecords(records, App.GetCurrentDateTime_Server_Format());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Demo Recovery Agency", text(main, R.id.lbl_firm_name));
        assertEquals("9000000001, 9000000009", text(main, R.id.lbl_firm_contact));
        // A subscription starting today is expected to show 30 remaining days; the test further
        // down shows one started 10 days ago leaving 20.
        assertEquals("30", text(main, R.id.lblRemainingDays));
        // The offline-records count fills in asynchronously, so the test waits until it equals the
        // number of stored records.
        await(() -> text(main, R.id.lblNoOfflineRecords).equals(String.valueOf(records.size())));
        // More than one record, so the count shown cannot pass by chance as 0 or 1.
        assertTrue(records.size() > 1);
        assertEquals(String.valueOf(records.size()), text(main, R.id.lblNoOfflineRecords));
        assertEquals(View.GONE, main.findViewById(R.id.mcv_alert).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnManageSeizer).getVisibility());
    }

    @Test
    public void locationUpdatesAreRequestedAndTheScreenSurvivesWithoutPlayServices() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // Clearing the log first means only lines written for this screen can match below.
        ShadowLog.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host has no Play services: the location request reaches its API manager and is refused there.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> "GoogleApiManager".equals(l.tag) && l.msg.contains(".location.")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "GoogleApiManager".equals(l.tag) && l.msg.contains(".location.")));
        // Without a location answer the screen must still be open and showing its home view.
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_home).getVisibility());
        // LocationTime stays 0 because no location fix ever arrives.
        assertEquals(0, App.LocationTime);
    }
    // endregion

    // region ... rules ..............................................................................
    @Test
    public void loginChecksTheMobileAndPasswordAndShowsRefusals() throws Exception {
        storeFirm();
        // A device id no user has, so a well-formed mobile gets the mismatch answer from the
        // server.
        setDeviceId("0ther00000000000");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputLayout mobile = view(a, R.id.txtIMobile);
        // Blank, nine digits, and a letter among ten characters: each fails the 10-digit rule,
        // with the same field error.
        for (String bad : new String[]{"", "900000000", "90000a0002"}) {
            this.<EditText>view(a, R.id.txtMobile).setText(bad);
            click(a, "Login");
            assertEquals("Mobile no must be 10 digits. and can not be blank", String.valueOf(mobile.getError()));
        }
        this.<EditText>view(a, R.id.txtMobile).setText(SEIZER);
        click(a, "Login");
        // A well-formed number clears the field error before the request goes out.
        assertNull(mobile.getError());
        assertEquals(MISMATCH, awaitToast());
        assertNull(nextStarted(a));
        // A refused login must store no user.
        assertNull(App.GetSignedAppUser(app));

        this.<EditText>view(a, R.id.txtMobile).setText(DEMO);
        click(a, "Login");
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.bsdbtnLogin).performClick();
        // An empty password fails on the sheet itself, with its own field error.
        assertEquals("Enter password", String.valueOf(((TextInputLayout) sheet.findViewById(R.id.txtIPassword)).getError()));
        ((EditText) sheet.findViewById(R.id.txtPassword)).setText("wrong");
        // Resetting the toasts makes awaitToast wait for a new toast instead of returning the one
        // already shown.
        ShadowToast.reset();
        sheet.findViewById(R.id.bsdbtnLogin).performClick();
        assertEquals(MISMATCH, awaitToast());

        // With the server stopped, the same sheet answers with the app's no-internet string.
        server.stop();
        ShadowToast.reset();
        sheet.findViewById(R.id.bsdbtnLogin).performClick();
        assertEquals(app.getString(R.string.error_internet_not_connected), awaitToast());
        assertNull(nextStarted(a));
    }

    @Test
    public void startupRefusesAnotherDeviceAndOffersRestartWithoutServer() throws Exception {
        // With the server stopped and nothing stored, startup shows the no-server text and stores
        // no firm.
        server.stop();
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        await(() -> findText(a.getWindow().getDecorView(), NO_SERVER) != null);
        assertNotNull(findText(a.getWindow().getDecorView(), NO_SERVER));
        assertNull(App.GetFirm(app));
        // The "Restart" control starts the startup screen again.
        click(a, "Restart");
        assertStarts(StartupActivity.class, nextStarted(a));

        // A new server on the same port; assigning it to the field lets the base teardown stop it.
        server = StubServer.start(8085, Paths.get("stubs/server/data.json"));
        signIn(SEIZER, SEIZER_DEVICE);
        // The stored user belongs to another device id, so startup is expected to show the
        // mismatch toast and go to login.
        setDeviceId("0ther00000000000");
        StartupActivity b = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertStarts(LoginActivity.class, awaitStarted(b));
        // toast() rather than awaitToast(): the toast was already shown before login was started.
        assertEquals(MISMATCH, toast());
        assertTrue(b.isFinishing());

        // Here the network is still reported present but the server is down, so, unlike the
        // offline case above, startup shows the no-server text and starts nothing.
        server.stop();
        StartupActivity c = Robolectric.buildActivity(StartupActivity.class).setup().get();
        await(() -> findText(c.getWindow().getDecorView(), NO_SERVER) != null);
        assertNotNull(findText(c.getWindow().getDecorView(), NO_SERVER));
        assertNull(nextStarted(c));
    }

    @Test
    public void registrationChecksEachFieldAndRefusesAWrongOtp() throws Exception {
        storeFirm();
        setDeviceId(NEW_DEVICE);
        CheckMobileIsAvailableActivity check = Robolectric.buildActivity(CheckMobileIsAvailableActivity.class).setup().get();
        // Five digits fail the mobile check before any request.
        this.<EditText>view(check, R.id.txtMobile).setText("91111");
        check.findViewById(R.id.btnNext).performClick();
        assertEquals("Enter valid mobile no", String.valueOf(this.<TextInputLayout>view(check, R.id.txtIMobile).getError()));

        // The register intent is built by hand with only the extra the check screen sets.
        Intent i = new Intent(app, RegisterActivity.class).putExtra("MobileNo", NEW_MOBILE);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
        // A digit in the name and a five-digit pincode; with nothing else filled, each field must
        // report its own error at once.
        this.<EditText>view(reg, R.id.txtFirstName).setText("Ravi 2");
        this.<EditText>view(reg, R.id.txtPincode).setText("85431");
        reg.findViewById(R.id.btnRegister).performClick();
        assertEquals("Enter valid first name", error(reg, R.id.txtIFirstName));
        assertEquals("Enter your last name.", error(reg, R.id.txtILastName));
        assertEquals("Enter village", error(reg, R.id.txtIVillage));
        assertEquals("Enter pincode", error(reg, R.id.txtIPincode));
        assertEquals("Enter address", error(reg, R.id.txtIAddress));
        assertEquals("Select tehsil", error(reg, R.id.ddlITehsil));
        // All fields but tehsil and pincode filled: the first-name error clears, while the
        // five-digit pincode keeps its error.
        this.<EditText>view(reg, R.id.txtFirstName).setText("Ravi");
        this.<EditText>view(reg, R.id.txtLastName).setText("Das");
        this.<EditText>view(reg, R.id.txtVillage).setText("Barsoi");
        this.<EditText>view(reg, R.id.txtAddress).setText("Main road");
        reg.findViewById(R.id.btnRegister).performClick();
        assertNull(this.<TextInputLayout>view(reg, R.id.txtIFirstName).getError());
        assertEquals("Enter pincode", error(reg, R.id.txtIPincode));
        // Nothing starts while any field fails.
        assertNull(nextStarted(reg));

        // Asking the server for an OTP gives otpFor an entry to find for this mobile.
        call("GET", "api/AppUsers/GetOTP?MobileNo=" + NEW_MOBILE, null, null);
        String right = otpFor(NEW_MOBILE);
        i = new Intent(app, RegistrationOTPActivity.class).putExtra("MobileNo", NEW_MOBILE).putExtra("FirstName", "Ravi")
                .putExtra("LastName", "Das").putExtra("Village", "Barsoi").putExtra("Pincode", "854317")
                .putExtra("Address", "Main road").putExtra("TehsilId", "3");
        RegistrationOTPActivity otp = Robolectric.buildActivity(RegistrationOTPActivity.class, i).setup().get();
        // Four digits fail the local OTP check before any request.
        this.<EditText>view(otp, R.id.txtOTPNo).setText("1234");
        otp.findViewById(R.id.btnNext).performClick();
        assertEquals("Enter valid otp no", error(otp, R.id.txtIOTPNo));
        // A five-digit code sure to differ from the real one: 11111, or 22222 when 11111 is the
        // real code.
        this.<EditText>view(otp, R.id.txtOTPNo).setText(right.equals("11111") ? "22222" : "11111");
        otp.findViewById(R.id.btnNext).performClick();
        await(() -> otp.findViewById(R.id.mcv_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.mcv_msg).getVisibility());
        assertNull(nextStarted(otp));
        // The wrong code must leave the mobile unregistered, so the server's Login must refuse it.
        JsonObject body = new JsonObject();
        body.addProperty("MobileNo", NEW_MOBILE);
        body.addProperty("Password", NEW_DEVICE);
        try {
            call("POST", "api/AppUsers/Login", null, body);
            throw new AssertionError("registered with a wrong OTP");
        } catch (IllegalStateException expected) {
            // call throws IllegalStateException on a non-200 answer, with the status in the
            // message; 400 is the refusal expected here.
            assertTrue(expected.getMessage().contains("400"));
        }
    }

    @Test
    public void deviceChangeChecksTheNumberAndOtp() throws Exception {
        storeFirm();
        setDeviceId(SEIZER_DEVICE);
        ChangeDeviceCheckMobileIsRegisterdActivity a = Robolectric.buildActivity(ChangeDeviceCheckMobileIsRegisterdActivity.class).setup().get();
        // A country prefix makes the input longer than ten digits, so it fails the mobile check.
        this.<EditText>view(a, R.id.txtMobile).setText("+919000000002");
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("Enter valid mobile no", error(a, R.id.txtIMobile));
        // An unregistered mobile shows the first message card, not the one for the same device.
        this.<EditText>view(a, R.id.txtMobile).setText(NEW_MOBILE);
        a.findViewById(R.id.btnNext).performClick();
        await(() -> a.findViewById(R.id.mcv_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mcv_msg).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mcv_msgD).getVisibility());
        // The seizer is registered on this same device, so the second card shows and nothing
        // starts.
        this.<EditText>view(a, R.id.txtMobile).setText(SEIZER);
        a.findViewById(R.id.btnNext).performClick();
        await(() -> a.findViewById(R.id.mcv_msgD).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mcv_msgD).getVisibility());
        assertNull(nextStarted(a));

        // The OTP part runs as if from the new device.
        setDeviceId(NEW_DEVICE);
        Intent i = new Intent(app, ChangeDeviceIdOTPVerificationActivity.class).putExtra("MobileNo", SEIZER)
                .putExtra("FirstName", "Suresh").putExtra("LastName", "Yadav");
        ChangeDeviceIdOTPVerificationActivity otp = Robolectric.buildActivity(ChangeDeviceIdOTPVerificationActivity.class, i).setup().get();
        this.<EditText>view(otp, R.id.txtOTPNo).setText("1234");
        otp.findViewById(R.id.btnNext).performClick();
        assertEquals("Enter valid otp no", error(otp, R.id.txtIOTPNo));
        // Asking the server for a device-change OTP gives otpFor an entry for the seizer.
        call("GET", "api/AppUsers/GetRegisteredUserWithOTP?MobileNo=" + SEIZER + "&MDeviceId=" + NEW_DEVICE, null, null);
        String right = otpFor(SEIZER);
        this.<EditText>view(otp, R.id.txtOTPNo).setText(right.equals("11111") ? "22222" : "11111");
        otp.findViewById(R.id.btnNext).performClick();
        await(() -> otp.findViewById(R.id.mcv_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.mcv_msg).getVisibility());
        assertNull(nextStarted(otp));
        // After the wrong code the seizer still logs in with the old device id, so the account did
        // not move.
        assertEquals(2, login(SEIZER, SEIZER_DEVICE).AppUserId);
    }

    @Test
    public void homeGatesAnInactiveAccountAndNoSubscription() throws Exception {
        // signIn alone gives no subscription: 0 days and the no-subscription alert.
        signIn(SEIZER, SEIZER_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0", text(main, R.id.lblRemainingDays));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mcv_alert).getVisibility());
        assertEquals(NO_SUB, text(main, R.id.lblAlert));
        // Typing a search term is expected to answer with a no-subscription message instead of
        // results.
        this.<EditText>view(main, R.id.txt_search_term).setText("1234");
        await(() -> findText(main.getWindow().getDecorView(), "No active subscription.") != null);
        assertNotNull(findText(main.getWindow().getDecorView(), "No active subscription."));
        // "Refresh" on the alert goes back through startup.
        click(main, "Refresh");
        assertStarts(StartupActivity.class, nextStarted(main));

        // Subscribe, deactivate on the server, then sign in again so the stored user carries
        // IsActive false.
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        setFlag(2, "IsActive", false);
        signIn(SEIZER, SEIZER_DEVICE);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An inactive account keeps its 30 days; only the alert and the search answer change.
        assertEquals("30", text(off, R.id.lblRemainingDays));
        assertEquals(INACTIVE, text(off, R.id.lblAlert));
        this.<EditText>view(off, R.id.txt_search_term).setText("1234");
        await(() -> findText(off.getWindow().getDecorView(), "Your account is currently deactivated.") != null);
        assertNotNull(findText(off.getWindow().getDecorView(), "Your account is currently deactivated."));
        assertNull(nextStarted(off));
    }

    @Test
    public void remainingDaysCountFromTodayToTheEndAndNeverBelowZero() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        JsonObject body = new JsonObject();
        // A subscription started by hand 10 days ago: from that start 30 days leave 20.
        body.addProperty("AppUserId", 2);
        body.addProperty("FromDate", LocalDate.now().minusDays(10).toString());
        body.addProperty("Price", 100);
        body.addProperty("DebitFromAccount", false);
        call("POST", "api/Subscriptions/CreateSubscription", admin.GetBearerToken(), body);
        SignedAppUser u = signIn(SEIZER, SEIZER_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("20", text(main, R.id.lblRemainingDays));
        assertEquals(View.GONE, main.findViewById(R.id.mcv_alert).getVisibility());

        // Only the local copy's end date moves 3 days into the past; stored again, it must show 0,
        // not -3.
        u.ActiveSubscription.ToDate = LocalDate.now().minusDays(3) + "T00:00:00";
        App.InsertSignedAppUser(app, u);
        MainActivity expired = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0", text(expired, R.id.lblRemainingDays));
        assertEquals(NO_SUB, text(expired, R.id.lblAlert));
    }

    @Test
    public void backgroundCheckLogsOutWhenTheAccountMovedToAnotherDevice() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // The screen is built while the device id still matches; only the background check sees
        // the new one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setDeviceId(NEW_DEVICE);
        // The check is expected to find the account on another device and log out, which finishes
        // the main screen.
        runBackgroundCheck(() -> main.isFinishing());
        assertTrue(main.isFinishing());
        assertStarts(StartupActivity.class, nextStarted(main));
        assertNull(App.GetSignedAppUser(app));
        assertNull(DbHelper.getInstance(app).GetLoggedDetails());
    }
    // endregion

    // region ... helpers ............................................................................
    private void runBackgroundCheck(BooleanSupplier done) {
        // One start command is enough for a single check; destroy runs in finally so the service
        // is torn down even if the condition throws.
        ServiceController<CheckForNewDataService> s = Robolectric.buildService(CheckForNewDataService.class).create().startCommand(0, 1);
        try {
            await(done);
        } finally {
            s.destroy();
        }
    }

    private void storeFirm() throws Exception {
        // Stores the firm without a user, the same first step signIn takes.
        App.InsertFirm(app, new Gson().fromJson(call("GET", "api/Firm/GetFirm", null, null), Firm.class));
    }

    /**
     * Unlike signIn this stores nothing and leaves the device id alone, so it only serves
     * server-side checks.
     */
    private static SignedAppUser login(String mobile, String device) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("MobileNo", mobile);
        body.addProperty("Password", device);
        return new Gson().fromJson(call("POST", "api/AppUsers/Login", null, body), SignedAppUser.class);
    }

    /** The latest OTP sent to the mobile, as the admin reads it (GetOTPs). */
    private static String otpFor(String mobile) throws Exception {
        // The admin signs in afresh on each call, because the admin token is not kept.
        String auth = login(ADMIN, ADMIN_DEVICE).GetBearerToken();
        // Returns the first entry for the mobile in the order the server lists them.
        for (JsonElement e : JsonParser.parseString(call("GET", "api/AppUsers/GetOTPs", auth, null)).getAsJsonArray()) {
            if (e.getAsJsonObject().get("MobileNo").getAsString().equals(mobile)) return e.getAsJsonObject().get("OTPNo").getAsString();
        }
        throw new AssertionError("no OTP for " + mobile);
    }

    private static void setFlag(int appUserId, String flag, boolean value) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("AppUserId", appUserId);
        body.addProperty(flag, value);
        // The endpoint name is built from the flag, so "IsAdmin" posts to
        // api/AppUsers/UpdateIsAdmin with the flag under the same name in the body.
        call("POST", "api/AppUsers/Update" + flag, login(ADMIN, ADMIN_DEVICE).GetBearerToken(), body);
    }

    /** The server's own row of a user (fields no call answers, such as the live location). */
    @SuppressWarnings("unchecked")
    private JsonObject serverUser(int appUserId) throws Exception {
        // The server's data is a map from table name to rows, read through reflection because no
        // call returns these fields.
        Field f = server.getClass().getDeclaredField("db");
        f.setAccessible(true);
        for (JsonObject u : ((Map<String, List<JsonObject>>) f.get(server)).get("AppUsers")) {
            if (u.get("AppUserId").getAsInt() == appUserId) return u;
        }
        throw new AssertionError("no user " + appUserId);
    }

    /** Picks an item of a picker as a user does: opens its drop-down and taps the row. */
    private void pick(AutoCompleteTextView ddl, String name) {
        // Items may load from the server, so opening the drop-down waits until the adapter has at
        // least one item.
        await(() -> ddl.getAdapter() != null && ddl.getAdapter().getCount() > 0);
        ddl.showDropDown();
        idle();
        // The latest popup window is the drop-down just shown; its ListView receives the tap.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) findList(popup.getContentView());
        // Items are matched by their toString, and the row is tapped with its position also as the
        // id.
        for (int p = 0; p < ddl.getAdapter().getCount(); p++) {
            if (ddl.getAdapter().getItem(p).toString().equals(name)) {
                list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
                idle();
                // The picker's text must show the chosen name after the tap.
                assertEquals(name, ddl.getText().toString());
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static View findList(View v) {
        // Depth-first search that returns the first ListView found, or null.
        if (v instanceof ListView) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Runs the main looper's due tasks once, without waiting for anything still to come from the
     * network.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The background workers alive now. */
    private static Set<Thread> workers() {
        Set<Thread> out = new HashSet<>();
        // Thread.getAllStackTraces covers live threads; only those of the service's worker class
        // are kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CheckForNewDataService.WorkerThread) out.add(t);
        return out;
    }

    /** How many receivers wait for the background check's broadcast. */
    private long homeReceivers() {
        // Counts registered receivers whose filter has the check's action name from resources.
        String action = app.getString(R.string.service_check_for_new_data);
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction(action)).count();
    }

    private static void assertStarts(Class<?> activity, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    /**
     * The cast to the caller's expected type is unchecked, so a wrong type fails where the result
     * is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) { return (T) a.findViewById(id); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * String.valueOf turns a missing error into "null", so a missing error fails the text compare
     * instead of throwing.
     */
    private static String error(Activity a, int id) { return String.valueOf(((TextInputLayout) a.findViewById(id)).getError()); }

    /** Taps the control that shows the text (the text itself, or the card or button around it). */
    private static void click(Activity a, String text) {
        // findText only matches visible views, so hidden controls with the same text are skipped.
        View v = findText(a.getWindow().getDecorView(), text);
        assertNotNull("no control " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        // The loop before this climbs from the label to its first clickable ancestor, so a card or
        // button around the text gets the tap.
        v.performClick();
        idle();
    }

    private static View findText(View v, String text) {
        // Depth-first; a TextView matches only when its whole text equals and it and its ancestors
        // are shown.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }
    // endregion
}
