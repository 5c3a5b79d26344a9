/*
 * Robolectric tests that drive the app's admin screens against the test server and check what each
 * screen draws, starts or sends. Each test seeds data with HTTP calls carrying a bearer token,
 * opens a screen, and waits for its asynchronous load. It then checks rows, dialogs, toasts and
 * started intents, and often reads the server again to confirm the change landed. Screens pass
 * results through intents, so tests hand a picker's result intent back with receiveResult using
 * the original request intent. Toasts are reset before each action so the next toast read belongs
 * to that action.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.BlackList;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.SeizerFeedbacklistAdapter;

/** Admin jobs: temporary records, views log, OTPs, blacklist, the bill and the feedback portal. */
public class AdminRecordsTest extends AppTestBase {

    // region helpers
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs the whole create, start and resume sequence, so the returned activity has
        // already started its initial load.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private <T extends Activity> T open(Class<T> c) {
        // Uses an explicit intent to the class itself with no extras, so screens that read extras
        // see their defaults.
        return open(c, new Intent(app, c));
    }

    /** Opens the screen as the admin does: its button on the admin panel. */
    private <T extends Activity> T fromPanel(String button, Class<T> c) {
        // A fresh panel is built on every call, so the test gets the intent the real button
        // starts, extras included, rather than one made by hand.
        AdminPanelActivity panel = open(AdminPanelActivity.class);
        click(panel, button);
        Intent i = shadowOf(panel).getNextStartedActivity();
        // Fails early if the button leads to another screen, before that intent is used to build
        // the expected class.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return open(c, i);
    }

    private static void click(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        // Matches any view whose drawn text contains the given text, so labels must be distinct
        // enough that the wanted view comes first in the list.
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        // If nothing matched, get(0) throws IndexOutOfBoundsException and the test fails here.
        out.get(0).performClick();
    }

    private static void menu(Activity a, int id) {
        ((MaterialToolbar) a.findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lvList);
    }

    private static ListView awaitRows(Activity a, int n) {
        ListView lv = list(a);
        // Polls until the adapter holds exactly n rows, whether rows are arriving or being
        // removed.
        await(() -> lv.getAdapter().getCount() == n);
        // Repeats the check so that a wait ending without n rows still fails, reporting the
        // expected and actual counts.
        assertEquals(n, lv.getAdapter().getCount());
        return lv;
    }

    private static void tapRow(ListView lv, int pos) {
        // Makes the ListView create its child views, so getChildAt(pos) has a view to click.
        shadowOf(lv).populateItems();
        // pos is passed as both position and id.
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
    }

    /** The text of line n (1-3) of the row at pos, as drawn. */
    private static String line(ListView lv, int pos, int n) {
        shadowOf(lv).populateItems();
        // Any n other than 1 or 2 reads the third line; for example n = 5 reads lblLine3.
        int id = n == 1 ? R.id.lblLine1 : n == 2 ? R.id.lblLine2 : R.id.lblLine3;
        // pos indexes child views, so it must fall among the rows just populated.
        return ((TextView) lv.getChildAt(pos).findViewById(id)).getText().toString();
    }

    private static void search(Activity a, String text) {
        MaterialToolbar t = a.findViewById(R.id.materialToolbar);
        ((SearchView) t.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
    }

    private static androidx.appcompat.app.AlertDialog dialog() {
        // The latest dialog must be an appcompat AlertDialog, or the cast throws; a
        // DatePickerDialog shown by pickDate would fail here.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Reads the body text of the latest dialog, such as a confirmation question.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String auth(SignedAppUser u) {
        return u.GetBearerToken();
    }

    private static JsonArray array(String json) {
        // Throws if the response is not a JSON array, for example an error object.
        return JsonParser.parseString(json).getAsJsonArray();
    }

    private static JsonObject tempRecord(String vehicleNo, String customer) {
        JsonObject b = new JsonObject();
        b.addProperty("VehicleNo", vehicleNo);
        // The chassis number comes from the vehicle number with its hyphens dropped:
        // "MH-01-XX-0001" gives "CHMH01XX0001".
        b.addProperty("ChasisNo", "CH" + vehicleNo.replace("-", ""));
        b.addProperty("Model", "Pulsar");
        b.addProperty("BranchNameImptd", "Purnia Main");
        b.addProperty("CustomerName", customer);
        return b;
    }

    /** Logs a view as MainActivity.UploadVehicleDetailsView sends it. */
    private static String logView(SignedAppUser u, String vehicleNo, String viewedOn, double lat, double lng) throws Exception {
        JsonObject b = new JsonObject();
        // The random id is returned so tests can match it against the id a list row passes to the
        // detail screen.
        String id = UUID.randomUUID().toString();
        b.addProperty("VehicleDetailsViewId", id);
        b.addProperty("VehicleNo", vehicleNo);
        b.addProperty("ChasisNo", "MA1TA2XYZ4K512345");
        b.addProperty("Model", "Bolero");
        b.addProperty("Latitude", lat);
        b.addProperty("Longitude", lng);
        // viewedOn is sent as given, so tests can log views on past dates to test date ranges.
        b.addProperty("ViewedOn", viewedOn);
        call("POST", "api/VehicleDetailsViews/CreateVehicleDetailsView", auth(u), b);
        return id;
    }

    /** A portal feedback as CreateFeedbackActivity sends it. */
    private static void feedback(SignedAppUser admin, String title, String mobile, String aadhaar) throws Exception {
        JsonObject b = new JsonObject();
        // FirmId 11 is the firm the later GetFeedbacksByFirm query reads back.
        b.addProperty("FirmId", 11);
        b.addProperty("FullName", "Suresh Kumar Yadav");
        b.addProperty("AdharCardNo", aadhaar);
        b.addProperty("MobileNo", mobile);
        b.addProperty("Description", title + " details");
        b.addProperty("Title", title);
        call("POST", "api/PortalFeedback/CreateFeedback", auth(admin), b);
    }

    private static int totalRecords(SignedAppUser admin, int branchId) throws Exception {
        // Scans every branch from GetBranches/0 and returns the TotalRecords of the one whose
        // BranchId matches.
        for (JsonElement e : array(call("GET", "api/Branches/GetBranches/0", auth(admin), null))) {
            if (e.getAsJsonObject().get("BranchId").getAsInt() == branchId) return e.getAsJsonObject().get("TotalRecords").getAsInt();
        }
        // Reached only when no branch has that id.
        throw new AssertionError("no branch " + branchId);
    }

    private static void pickDate(Activity a, int fieldId, int year, int month, int day) {
        // The field opens its date picker on click; the dialog it shows is then the latest one.
        a.findViewById(fieldId).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based as in DatePicker, so 2 means March.
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the date listener posted, such as filling the field and starting a reload.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the latest dialog; the button's handler runs on the main looper. */
    private static void yes() {
        // Cleared first, so toast() afterwards sees only toasts raised by the button's handler.
        ShadowToast.reset();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
    // endregion

    // region jobs
    @Test
    public void listsTemporaryRecords() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        // Two records are seeded before the list opens, so its first load must return both.
        call("POST", "api/TempRecords/CreateTempRecord", auth(admin), tempRecord("MH-01-XX-0001", "Ravi"));
        call("POST", "api/TempRecords/CreateTempRecord", auth(admin), tempRecord("BR-11-2222", "Mala"));
        ListView lv = awaitRows(fromPanel("Add Records", TempRecordsListActivity.class), 2);
        assertEquals("MH-01-XX-0001", line(lv, 0, 1));
        assertEquals("Mala | Purnia Main", line(lv, 1, 3));
    }

    @Test
    public void addsTemporaryRecord() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        TempRecordsListActivity listAct = open(TempRecordsListActivity.class);
        // Waiting for the empty first load keeps it from landing after the added row and wiping
        // it.
        awaitRows(listAct, 0);
        click(listAct, "Add New Record");
        Intent req = shadowOf(listAct).getNextStartedActivity();
        assertEquals(TempRecordsActivity.class.getName(), req.getComponent().getClassName());

        TempRecordsActivity form = open(TempRecordsActivity.class, req);
        form.txtVehicleNumber.setText("BR-11-AB-4321");
        form.txtBankName.setText("Katihar");
        form.txtCustomerName.setText("Gopal Jha");
        form.txtVehicleModel.setText("Scorpio");
        form.txtChasisNo.setText("MA1NE2ABC1234");
        form.btnSubmit.performClick();
        // Saving is asynchronous; the form finishes only after the server answers.
        await(form::isFinishing);
        // The expected toast text matches the app's exact wording.
        assertEquals("Record Save Sucessfully", toast());
        Intent res = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Gopal Jha", res.getStringExtra("CustomerName"));

        // Feeds the form's result back with the same request intent, so the list sees its own
        // request and adds the row.
        shadowOf(listAct).receiveResult(req, Activity.RESULT_OK, res);
        ListView lv = awaitRows(listAct, 1);
        assertEquals("MA1NE2ABC1234 | Scorpio", line(lv, 0, 2));
        JsonObject saved = array(call("GET", "api/TempRecords/GetTempRecords", auth(admin), null)).get(0).getAsJsonObject();
        assertEquals("BR-11-AB-4321", saved.get("VehicleNo").getAsString());
        // The returned TempRecordId equals the stored one, so the form passes back the server's
        // record, not only what was typed.
        assertEquals(saved.get("TempRecordId").getAsString(), res.getStringExtra("TempRecordId"));
    }

    @Test
    public void clearsOrMergesTemporaryRecordsIntoChosenBranch() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        // Clear: an empty list sends nothing; a filled one is cleared on the server.
        TempRecordsListActivity a = open(TempRecordsListActivity.class);
        awaitRows(a, 0);
        // Clear asks for confirmation even when the list is empty.
        menu(a, R.id.menu_clear_temprecord);
        yes();
        // With no rows the confirmed clear ends in this toast and no request.
        assertEquals("There no record in list to add.", toast());

        call("POST", "api/TempRecords/CreateTempRecord", auth(admin), tempRecord("MH-01-XX-0001", "Ravi"));
        a = open(TempRecordsListActivity.class);
        awaitRows(a, 1);
        menu(a, R.id.menu_clear_temprecord);
        // The message is read before yes(), which taps the same dialog.
        assertEquals("Are you sure to clear all records?", message());
        yes();
        assertEquals("All records has been cleared.", awaitToast());
        // The adapter is emptied locally as well as on the server, checked on the next line.
        assertEquals(0, a.<ListView>findViewById(R.id.lvList).getAdapter().getCount());
        assertEquals(0, array(call("GET", "api/TempRecords/GetTempRecords", auth(admin), null)).size());

        // Merge: pick a branch in BranchesListActivity opened as a dialog, then confirm.
        call("POST", "api/TempRecords/CreateTempRecord", auth(admin), tempRecord("MH-01-XX-0001", "Ravi"));
        call("POST", "api/TempRecords/CreateTempRecord", auth(admin), tempRecord("BR-11-2222", "Mala"));
        // Branch 2's count is read before the merge so the check does not depend on seeded totals.
        int before = totalRecords(admin, 2);
        a = open(TempRecordsListActivity.class);
        awaitRows(a, 2);
        menu(a, R.id.menu_upload_merge);
        Intent req = shadowOf(a).getNextStartedActivity();
        // IsDialog tells the branch list it is being used as a picker.
        assertTrue(req.getBooleanExtra("IsDialog", false));
        BranchesListActivity picker = open(BranchesListActivity.class, req);
        assertEquals("Finance: All", picker.<MaterialToolbar>findViewById(R.id.materialToolbar).getSubtitle().toString());
        // Four branches are listed; row 1 is the branch with BranchId 2.
        tapRow(awaitRows(picker, 4), 1);
        // The picker finishes right away on the tap, so no waiting is needed.
        assertTrue(picker.isFinishing());
        Intent res = shadowOf(picker).getResultIntent();
        assertEquals(2, res.getIntExtra("BranchId", 0));

        shadowOf(a).receiveResult(req, Activity.RESULT_OK, res);
        // The confirmation names the picked branch.
        assertEquals("Are you sure to add records to branch: Katihar", message());
        yes();
        assertEquals("All records has been merged/uploaded to bank.", awaitToast());
        // Two temp records were merged, so branch 2's total grows by exactly 2.
        assertEquals(before + 2, totalRecords(admin, 2));
        // Merging also empties the temp records on the server.
        assertEquals(0, array(call("GET", "api/TempRecords/GetTempRecords", auth(admin), null)).size());
    }

    @Test
    public void viewsLogForPickedUserAndDateRange() throws Exception {
        SignedAppUser seizer = signIn(SEIZER, SEIZER_DEVICE);
        // Three views by the seizer: two today and one on 2024-03-05, which only a wider date
        // range includes.
        logView(seizer, "BR11AB1234", App.GetCurrentDateTime_Server_Format(), 25.7, 87.4);
        logView(seizer, "BR01PK5678", App.GetCurrentDateTime_Server_Format(), 25.8, 87.5);
        logView(seizer, "WB74Q9012", "2024-03-05T10:00", 25.9, 87.6);
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        // One view by the admin today, which a filter on the seizer must leave out.
        logView(admin, "22BH1234AA", App.GetCurrentDateTime_Server_Format(), 25.1, 87.1);

        DetailsViewsListActivity a = fromPanel("Details Views", DetailsViewsListActivity.class);
        // From starts at today's date in server format.
        assertEquals(App.GetCurrentDate_Server_Format(), a.<EditText>findViewById(R.id.txtFrom).getText().toString());
        click(a, "Select User");
        Intent req = shadowOf(a).getNextStartedActivity();
        assertEquals(UsersListActivity.class.getName(), req.getComponent().getClassName());
        UsersListActivity picker = open(UsersListActivity.class, req);
        // Three users are listed; row 1 gives AppUserId 2.
        tapRow(awaitRows(picker, 3), 1);
        Intent res = shadowOf(picker).getResultIntent();
        assertEquals(2, res.getIntExtra("AppUserId", 0));

        // The admin picked, then Suresh while the admin's list is still loading: only Suresh's rows show.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("AppUserId", 1).putExtra("FirstName", "Anil"));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, res);
        assertEquals("Suresh Yadav", a.<TextView>findViewById(R.id.lblUserName).getText().toString());
        ListView lv = list(a);
        // Waits for the seizer's two rows and for the spinner to hide.
        await(() -> lv.getCount() == 2 && a.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        long end = System.currentTimeMillis() + 1000;   // time for the admin's answer to arrive too
        // Keeps running queued work for up to a second while the count stays 2, giving a late
        // reply for the first pick time to overwrite the list.
        while (lv.getCount() == 2 && System.currentTimeMillis() < end) { idle(); Thread.sleep(10); }
        assertEquals(2, lv.getCount());
        assertEquals("Suresh Kumar Yadav | 9000000002", line(lv, 0, 2));

        // From 2024-03-01 with To still today takes in the seizer's two views from today and the
        // one on 2024-03-05, giving three rows.
        pickDate(a, R.id.txtFrom, 2024, 2, 1);
        assertEquals("2024-03-01", a.<EditText>findViewById(R.id.txtFrom).getText().toString());
        awaitRows(a, 3);
        // To 2024-03-31 leaves only the 2024-03-05 view.
        pickDate(a, R.id.txtTo, 2024, 2, 31);
        assertEquals("WB74Q9012 | Bolero", line(awaitRows(a, 1), 0, 1));
    }

    @Test
    public void viewDetailsShownOnMap() throws Exception {
        String id = logView(signIn(SEIZER, SEIZER_DEVICE), "BR11AB1234", "2024-03-05T10:00", 25.77, 87.47);
        signIn(ADMIN, ADMIN_DEVICE);
        DetailsViewsListActivity a = open(DetailsViewsListActivity.class);
        // From 2024-03-05 with To today; only the seizer's view was logged, so one row shows.
        pickDate(a, R.id.txtFrom, 2024, 2, 5);
        tapRow(awaitRows(a, 1), 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsViewManagerActivity.class.getName(), i.getComponent().getClassName());
        // The tapped row passes the id that logView returned.
        assertEquals(id, i.getStringExtra("VehicleDetailsViewId"));

        DetailsViewManagerActivity m = open(DetailsViewManagerActivity.class, i);
        assertEquals("Suresh Kumar Yadav", m.<TextView>findViewById(R.id.lblFullName).getText().toString());
        assertEquals("BR11AB1234", m.<TextView>findViewById(R.id.lblVehicleNo).getText().toString());
        // The latitude is shown as sent, 25.77.
        assertEquals("25.77", m.<TextView>findViewById(R.id.lblLatitude).getText().toString());
        click(m, "Show On Map");
        Intent map = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map link is built from latitude, longitude, the viewer's mobile number and the view
        // time.
        assertEquals("http://maps.google.com/maps?q=loc:25.77,87.47(Mob:9000000002 - Time: 2024-03-05T10:00)", map.getData().toString());
    }

    @Test
    public void downloadsViewsPdfReportAndOpensIt() throws Exception {
        logView(signIn(SEIZER, SEIZER_DEVICE), "BR11AB1234", App.GetCurrentDateTime_Server_Format(), 25.7, 87.4);
        signIn(ADMIN, ADMIN_DEVICE);
        DetailsViewsListActivity a = open(DetailsViewsListActivity.class);
        menu(a, R.id.menu_details_view_pdf);
        Intent i = shadowOf(a).getNextStartedActivity();
        String today = App.GetCurrentDate_Server_Format();
        assertEquals(DownloaderActivity.class.getName(), i.getComponent().getClassName());
        // With both dates today and no user picked, the name is
        // details_view_report_0_<today>_<today>.pdf.
        assertEquals("details_view_report_0_" + today + "_" + today + ".pdf", i.getStringExtra("FileName"));

        // Points the public storage directories at the sandbox's external storage, so the download
        // lands on a real path the test can read.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DownloaderActivity d = open(DownloaderActivity.class, i);
        View btnOpen = d.findViewById(R.id.btnOpen);
        // Open is enabled once the download has finished.
        await(btnOpen::isEnabled);
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "VRASAndroidApp/" + i.getStringExtra("FileName"));
        // Checks for the "%PDF" header; ISO-8859-1 turns each byte into one character, so binary
        // data does not break the prefix check.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        btnOpen.performClick();
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is handed to the viewer through a content URI rather than a file path.
        assertEquals("content", view.getData().getScheme());

        // A second visit replaces the file and ends with Open enabled.
        DownloaderActivity again = open(DownloaderActivity.class, i);
        View openAgain = again.findViewById(R.id.btnOpen);
        await(openAgain::isEnabled);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void listsAndSearchesOtps() throws Exception {
        // Requests OTPs for two numbers without a token, as an unsigned user would.
        call("GET", "api/AppUsers/GetOTP?MobileNo=9111111111", null, null);
        call("GET", "api/AppUsers/GetOTP?MobileNo=9222222222", null, null);
        signIn(ADMIN, ADMIN_DEVICE);
        OTPListActivity a = fromPanel("OTP List", OTPListActivity.class);
        awaitRows(a, 2);
        // "9222" matches only the second number.
        search(a, "9222");
        ListView lv = awaitRows(a, 1);
        assertEquals("9222222222", line(lv, 0, 1));
        assertTrue(line(lv, 0, 2).matches("OTP: \\d{5}"));
        // Clearing the query brings back every row.
        search(a, "");
        awaitRows(a, 2);
    }

    @Test
    public void listsAndSearchesBlacklist() throws Exception {
        signIn(ADMIN, ADMIN_DEVICE);
        BlackListActivity a = fromPanel("Black List", BlackListActivity.class);
        awaitRows(a, 2);
        // An upper-case query still finds "Pappu Kumar", so matching ignores case.
        search(a, "PAPPU");
        assertEquals("Pappu Kumar", ((BlackList) awaitRows(a, 1).getAdapter().getItem(0)).FullName);
        // A mobile number also matches.
        search(a, "9300000001");
        assertEquals("Raju Sharma", ((BlackList) awaitRows(a, 1).getAdapter().getItem(0)).FullName);
        search(a, "kolkata");
        // A query matching no entry leaves the list empty.
        awaitRows(a, 0);
    }

    @Test
    public void calculatesThisMonthsBillAndPays() throws Exception {
        // The admin signs in with a subscription of their own.
        SignedAppUser admin = signInSubscribed(ADMIN, ADMIN_DEVICE);
        JsonObject b = new JsonObject();
        b.addProperty("AppUserId", 2);
        b.addProperty("FromDate", App.GetCurrentDate_Server_Format());
        b.addProperty("Price", 100);
        b.addProperty("DebitFromAccount", false);
        // Adds a subscription for user 2 from today, so this month's bill covers two
        // subscriptions.
        call("POST", "api/Subscriptions/CreateSubscription", auth(admin), b);

        BillCalculateActivity a = fromPanel("Bill Calculate", BillCalculateActivity.class);
        ListView lv = a.findViewById(R.id.lvSList);
        // The list and the total load separately, so both are awaited together.
        await(() -> lv.getAdapter().getCount() == 2 && "300.0".equals(a.<TextView>findViewById(R.id.lblTamount).getText().toString()));
        assertEquals("Subscriptions", a.<TextView>findViewById(R.id.lblBillingType).getText().toString());
        assertEquals("2", a.<TextView>findViewById(R.id.lblSubscriptions).getText().toString());
        // Two subscriptions at the shown rate of 150.0 give the total of 300.0 checked next.
        assertEquals("150.0", a.<TextView>findViewById(R.id.lblRate).getText().toString());
        assertEquals("300.0", a.<TextView>findViewById(R.id.lblTamount).getText().toString());

        String url = text(R.string.bank_details_url);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Registers a browser for this URL's view intent, so an activity resolves when Pay starts
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        a.findViewById(R.id.btnPay).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Pay opens the bank details URL unchanged.
        assertEquals(url, pay.getDataString());
        // The URL is served by the test server; stripping BASE gives a path the call helper
        // accepts, and the page contains the expected digits.
        assertTrue(call("GET", url.substring(BASE.length()), null, null).contains("00000012345678"));
    }

    @Test
    public void looksUpFeedbackAboutSeizerByMobileOrAadhaar() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        feedback(admin, "Late report", SEIZER, "111122223333");
        feedback(admin, "Rude", SEIZER, "111122223333");
        // Two feedbacks carry the seizer's mobile number and one carries another number, so the
        // search must return exactly two.
        feedback(admin, "Other", "9555555555", "999988887777");
        FeedBackDashboardActivity dash = fromPanel("Feedback", FeedBackDashboardActivity.class);
        // Padding with spaces checks that the input is trimmed.
        dash.<EditText>findViewById(R.id.txtMobileAdhar).setText(" " + SEIZER + " ");
        click(dash, "Search");
        Intent i = shadowOf(dash).getNextStartedActivity();
        assertEquals(FeedbackListActivity.class.getName(), i.getComponent().getClassName());
        // The trimmed number travels under AdharCardNo whether it is a mobile or an Aadhaar
        // number.
        assertEquals(SEIZER, i.getStringExtra("AdharCardNo"));

        FeedbackListActivity l = open(FeedbackListActivity.class, i);
        RecyclerView rv = l.findViewById(R.id.lvList);
        SeizerFeedbacklistAdapter ad = (SeizerFeedbacklistAdapter) rv.getAdapter();
        await(() -> ad.getItemCount() == 2);
        assertEquals(2, ad.getItemCount());
        // Rows keep the order they were created.
        assertEquals("Late report", ad.Feedbacks.get(0).Title);
        assertEquals(SEIZER, ad.Feedbacks.get(1).MobileNo);
    }

    @Test
    public void listsOurFeedbacksAndDeletesOne() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        feedback(admin, "Late report", SEIZER, "111122223333");
        feedback(admin, "Rude", "9555555555", "999988887777");
        FeedBackDashboardActivity dash = open(FeedBackDashboardActivity.class);
        click(dash, "Our Feedbacks");
        Intent i = shadowOf(dash).getNextStartedActivity();
        assertEquals(FeedbacksByUsListActivity.class.getName(), i.getComponent().getClassName());

        FeedbacksByUsListActivity l = open(FeedbacksByUsListActivity.class, i);
        RecyclerView rv = l.findViewById(R.id.lvList);
        SeizerFeedbacklistAdapter ad = (SeizerFeedbacklistAdapter) rv.getAdapter();
        await(() -> ad.getItemCount() == 2);
        // Measuring and laying out makes the RecyclerView bind its view holders; without this
        // findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Tapping a row asks to delete it.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Are you sure to delete record?", message());
        yes();
        assertEquals("Selected has been deleted.", awaitToast());
        // The adapter drops the deleted row once the server confirms.
        await(() -> ad.getItemCount() == 1);
        assertEquals("Rude", ad.Feedbacks.get(0).Title);
        // The server keeps only the feedback that was not deleted.
        JsonArray left = array(call("GET", "api/PortalFeedback/GetFeedbacksByFirm?FirmId=11", auth(admin), null));
        assertEquals(1, left.size());
        assertEquals("Rude", left.get(0).getAsJsonObject().get("Title").getAsString());
    }
    // endregion

    // region rules
    @Test
    public void formChecksStopBadInputWithTheirMessages() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        // Temp record: the vehicle number must be upper case in one of the three hyphenated forms.
        TempRecordsActivity form = open(TempRecordsActivity.class);
        TextInputLayout til = form.txtIVehicleNumber;
        // An empty number and a lower-case number both fail with the same error.
        for (String bad : new String[]{"", "mh-01-xx-0001"}) {
            form.txtVehicleNumber.setText(bad);
            form.btnSubmit.performClick();
            assertEquals("Vehicle no in proper format (eg. MH-01-XX-0001", til.getError().toString());
        }
        idle();
        // A refused form raises no toast and sends nothing.
        assertNull(toast());
        assertEquals(0, array(call("GET", "api/TempRecords/GetTempRecords", auth(admin), null)).size());
        // The 22-BH-1234-AA form passes the check.
        form.txtVehicleNumber.setText("22-BH-1234-AA");
        form.btnSubmit.performClick();
        // A valid submit clears the earlier error.
        assertNull(til.getError());
        await(form::isFinishing);
        assertEquals("22-BH-1234-AA", array(call("GET", "api/TempRecords/GetTempRecords", auth(admin), null))
                .get(0).getAsJsonObject().get("VehicleNo").getAsString());

        // Feedback lookup: 10 or 12 digits (trimmed), else an error and no search.
        FeedBackDashboardActivity dash = open(FeedBackDashboardActivity.class);
        EditText no = dash.findViewById(R.id.txtMobileAdhar);
        // Eleven digits is neither a mobile nor an Aadhaar length.
        no.setText("12345678901");
        click(dash, "Search");
        assertEquals("Enter 10 digits mobile or 12 digits Aadhar no", no.getError().toString());
        // The refused search starts no activity.
        assertNull(shadowOf(dash).getNextStartedActivity());
        // Ten digits padded with spaces pass after trimming.
        no.setText(" " + SEIZER + " ");
        click(dash, "Search");
        assertNull(no.getError());
        assertEquals(FeedbackListActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewsLogChecksDatesAndUser() throws Exception {
        logView(signIn(SEIZER, SEIZER_DEVICE), "BR11AB1234", App.GetCurrentDateTime_Server_Format(), 25.7, 87.4);
        logView(signIn(ADMIN, ADMIN_DEVICE), "WB74Q9012", App.GetCurrentDateTime_Server_Format(), 25.1, 87.1);
        DetailsViewsListActivity a = open(DetailsViewsListActivity.class);
        // Nothing loads until a date or a user is chosen.
        assertEquals(View.GONE, a.findViewById(R.id.progress_circular).getVisibility());
        // A from date out of shape stops the reload a picked to date would start, and says so.
        a.<EditText>findViewById(R.id.txtFrom).setText("05-03-2024");
        Calendar c = Calendar.getInstance();
        pickDate(a, R.id.txtTo, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Picking To checks both dates; only From is marked, with the error text "from".
        assertEquals("from", a.<TextInputLayout>findViewById(R.id.txtIFrom).getError().toString());
        assertNull(a.<TextInputLayout>findViewById(R.id.txtITo).getError());
        // The bad From stops the load, so the spinner stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.progress_circular).getVisibility());
        // With good dates and no user picked (AppUserId 0) every user's views are listed.
        pickDate(a, R.id.txtFrom, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        assertNull(a.<TextInputLayout>findViewById(R.id.txtIFrom).getError());
        // With no user picked, views from both users today are listed.
        awaitRows(a, 2);
        // A from date after the to date is not refused; the range is just empty.
        c.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(a, R.id.txtFrom, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The inverted range is not refused; it just returns no rows.
        awaitRows(a, 0);
    }

    @Test
    public void nonAdminIsRefusedOnEveryAdminScreen() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        String unauthorized = text(R.string.error_unauthorized);
        // Six screens, each of which must refuse a non-admin.
        Class<?>[] screens = {TempRecordsListActivity.class, OTPListActivity.class, BlackListActivity.class,
                BillCalculateActivity.class, FeedbacksByUsListActivity.class, UsersListActivity.class};
        for (Class<?> c : screens) {
            // Reset per screen so awaitToast reads that screen's toast.
            ShadowToast.reset();
            // The cast is unchecked; each entry is an Activity subclass.
            open((Class<Activity>) c);
            // The class name is the assertion message, so a failure names the screen.
            assertEquals(c.getSimpleName(), unauthorized, awaitToast());
        }
        // A stale token (401) shows the same message.
        App.GetSignedAppUser(app).Token = "expired";
        ShadowToast.reset();
        open(TempRecordsListActivity.class);
        assertEquals(unauthorized, awaitToast());
    }

    @Test
    public void noConnectionAndStaleDeleteAreReported() throws Exception {
        SignedAppUser admin = signIn(ADMIN, ADMIN_DEVICE);
        feedback(admin, "Late report", SEIZER, "111122223333");
        FeedbacksByUsListActivity l = open(FeedbacksByUsListActivity.class);
        RecyclerView rv = l.findViewById(R.id.lvList);
        SeizerFeedbacklistAdapter ad = (SeizerFeedbacklistAdapter) rv.getAdapter();
        await(() -> ad.getItemCount() == 1);
        // Deleted elsewhere meanwhile: the server refuses (400) and the row stays.
        call("GET", "api/PortalFeedback/DeleteFeedback?FeedbackId=" + ad.Feedbacks.get(0).FeedbackId, auth(admin), null);
        // Calls the adapter's click listener directly, which needs no layout, to raise the delete
        // confirmation.
        ad.onItemClickListener.onItemClickListener(0);
        yes();
        // The server's refusal is shown as this toast.
        assertEquals("The mobile no and this device does not matched.", awaitToast());
        // The row stays because the delete failed.
        assertEquals(1, ad.getItemCount());

        // With the server stopped, every request from the screens fails to connect.
        server.stop();
        server = null;
        for (Class<? extends Activity> c : new Class[]{DetailsViewsListActivity.class, BillCalculateActivity.class}) {
            ShadowToast.reset();
            Activity a = open(c);
            // The views log loads nothing until a date is chosen, so a From date is picked to
            // start a request.
            if (a instanceof DetailsViewsListActivity) pickDate(a, R.id.txtFrom, 2024, 2, 1);
            // Both screens report the no-connection message instead of failing silently.
            assertEquals(text(R.string.error_internet_not_connected), awaitToast());
        }
    }
    // endregion
}
