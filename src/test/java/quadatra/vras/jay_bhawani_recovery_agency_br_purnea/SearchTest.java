/*
 * Robolectric tests that drive MainActivity and the screens it opens against a running test server
 * and the local DbHelper database, checking record search, record details and actions, sync,
 * settings and payment lists. Each test signs a user in before building MainActivity, because the
 * screen reads the signed user when it starts. A search is started by typing into the search
 * field, and the helpers wait until the result label refills or a toast appears, then read the
 * rows straight from the list adapter. Offline cases copy the server's sync list into the
 * database, flip the offline setting, and often stop the server so that only local data can
 * answer. The application context, the DbHelper singleton, the toast record and the static
 * SyncService.IsServiceRunning flag are shared between the screens a test touches.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordDetails;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.RecordListTermItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.CheckForNewDataService;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.services.SyncService;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.QRCodeListAdapter;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.RecordTermListItemRVAdapter;

/** Search jobs of MainActivity (online and offline), record details and actions, sync, settings and payment lists. */
public class SearchTest extends AppTestBase {

    // region ... jobs ...........................................................................
    @Test
    public void searchOnlineByRegistrationNumber() throws Exception {
        // In the default registration mode a four-digit term starts the search as soon as it is
        // typed.
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        search(a, "1234");
        // two records of BR11AB1234 make one row, kept with the longer model
        assertEquals(Arrays.asList("22BH1234AA", "BR11AB1234"), terms(a));
        // Index 1 is BR11AB1234 in the order asserted above, and RecordId 2 is the record whose
        // model the merged row keeps.
        RecordListTermItem kept = items(a).get(1);
        assertEquals("2", kept.RecordId);
        assertEquals("Bolero Power Plus", kept.Model);
        // The label reads "shown / total Showing", so both numbers are 2 when no filter hides a
        // row.
        assertEquals("2 / 2 Showing", text(a, R.id.lblResultShowing));
        // After results arrive the search field reads empty and the results list replaces the home
        // view.
        assertEquals("", text(a, R.id.txt_search_term));
        assertEquals(View.VISIBLE, a.findViewById(R.id.recycle_view_1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.view_home).getVisibility());
    }

    @Test
    public void searchByChassisNumberOnlineAndOffline() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        // This label toggles the field into chassis mode, and a second click switches it back, as
        // searchInputChecks shows.
        click(a, "VRN/VIN");
        search(a, "12345");
        List<String> online = terms(a);
        assertEquals(Arrays.asList("MA1TA2XYZ4K512345", "MZJBLZ9L90U62221"), online);
        // The records are stored while still online so the local copy matches what the server just
        // answered, and the offline list must equal that online list in the same order.
        storeRecords();
        setOffline(true);
        search(a, "12345");
        assertEquals(online, terms(a));
    }

    @Test
    public void searchOfflineFromTheLocalDatabase() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // storeRecords fetches from the server, so it has to run before the server is stopped
        // further down.
        storeRecords();
        setOffline(true);
        MainActivity a = main();
        assertEquals("Offline", text(a, R.id.lblOfflineStatus));
        // The server stops only after the screen is built, so any network call from here on would
        // fail and the search can succeed only from the database.
        server.stop();
        search(a, "5678");
        assertEquals(Arrays.asList("BR-39-C-5678", "BR01PK5678"), terms(a));
        assertEquals("2 / 2 Showing", text(a, R.id.lblResultShowing));
        // A null toast means no error was shown for the offline search.
        assertEquals(null, toast());
        // details come from the local copy; the view's upload fails and it is queued
        tap(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_details_user).getVisibility());
        assertEquals("Activa 6G", text(a, R.id.lblModel_U));
        assertEquals("ME4JC85AKLT056781", text(a, R.id.lblChassisNo_U));
        DbHelper db = DbHelper.getInstance(app);
        // The upload of the view runs off the main thread, so the test waits for the queued row to
        // appear.
        await(() -> db.GetVehicleDetailsViews().size() == 1);
        assertEquals("BR-39-C-5678", db.GetVehicleDetailsViews().get(0).VehicleNo);
    }

    @Test
    public void filterTheCurrentResults() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        EditText filter = a.findViewById(R.id.txt_filter_term);
        search(a, "1234");
        // The filter narrows the current rows without a new search: "AB" matches only BR11AB1234,
        // giving 1 of the 2 rows.
        filter.setText("AB");
        assertEquals(Arrays.asList("BR11AB1234"), terms(a));
        assertEquals("1 / 2 Showing", text(a, R.id.lblResultShowing));
        filter.setText("");
        assertEquals("2 / 2 Showing", text(a, R.id.lblResultShowing));
        // without KeepFilterTermOnSearch a new search clears the filter
        filter.setText("01");
        // "01" occurs in neither 22BH1234AA nor BR11AB1234, so no row shows while the total stays
        // 2.
        assertEquals("0 / 2 Showing", text(a, R.id.lblResultShowing));
        search(a, "5678");
        assertEquals("", filter.getText().toString());
        assertEquals("2 / 2 Showing", text(a, R.id.lblResultShowing));
    }

    @Test
    public void viewRecordDetailsAndLogTheView() throws Exception {
        // The admin token is fetched first so the admin can read the server's view log after the
        // seizer signs in.
        String admin = adminAuth();
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        search(a, "9999");
        tap(a, 0);
        await(() -> "BR11AB9999".equals(text(a, R.id.lblVehicleNo_U)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_details_user).getVisibility());
        assertEquals("ME3U3S5F1KC55555", text(a, R.id.lblChassisNo_U));
        assertEquals("Bullet 350", text(a, R.id.lblModel_U));
        assertEquals("U3S5F1KC5555", text(a, R.id.lblEngineNo_U));
        assertEquals("Imran Ali", text(a, R.id.lblCustomerName_U));
        assertEquals("Demo Recovery Agency", text(a, R.id.lblAgency_U));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lblRecordStatus_U).getVisibility());
        // AppUserId 2 is the seizer, the same id that is deactivated in
        // searchNeedsSubscriptionAndActiveAccount; the date range runs from today to today.
        String views = "api/VehicleDetailsViews/GetVehicleDetailViews?AppUserId=2&FromDate=" + App.GetCurrentDate_Server_Format()
                + "&ToDate=" + App.GetCurrentDate_Server_Format();
        // count finds how often the vehicle number occurs in the raw response, so one logged view
        // gives 1.
        await(() -> count(get(views, admin), "BR11AB9999") == 1);
        assertEquals(1, count(get(views, admin), "BR11AB9999"));
        DbHelper db = DbHelper.getInstance(app);
        // The view went straight to the server, so nothing is left in the local upload queue.
        assertEquals(0, db.GetVehicleDetailsViews().size());

        // without a network the view is queued for the background upload
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Back returns to the result list so the same row can be tapped again.
        a.onBackPressed();
        tap(a, 0);
        await(() -> db.GetVehicleDetailsViews().size() == 1);
        assertEquals("BR11AB9999", db.GetVehicleDetailsViews().get(0).VehicleNo);
        assertEquals(1, count(get(views, admin), "BR11AB9999"));
    }

    @Test
    public void confirmVehicleBySmsOrWhatsApp() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        search(a, "9999");
        tap(a, 0);
        await(() -> "BR11AB9999".equals(text(a, R.id.lblVehicleNo_U)));
        // The search is scoped to the details panel so the Confirm button there is clicked and not
        // another view showing the same text.
        click(a.findViewById(R.id.view_details_user), "Confirm");
        Intent i = nextStarted(a);
        assertEquals(RecordActionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Confirm", i.getStringExtra("Status"));
        assertEquals("ME3U3S5F1KC55555", i.getStringExtra("ChassisNo"));

        RecordActionActivity r = Robolectric.buildActivity(RecordActionActivity.class, i).setup().get();
        // The send-to card stays hidden for this user, while the admin flow in
        // adminStatusThroughRecordActionScreen shows it.
        assertEquals(View.GONE, r.findViewById(R.id.mcv_sendto).getVisibility());
        ((EditText) r.findViewById(R.id.txtVehicleLocation)).setText("Line Bazar");
        r.findViewById(R.id.btnSubmitSMS).performClick();
        Intent sms = nextStarted(r);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Recipients are joined by semicolons, each one followed by a semicolon, including the
        // last.
        assertEquals("smsto:9000000001;9000000009;", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        for (String s : new String[]{"Vehicle No: BR11AB9999", "Customer Name: Imran Ali", "Vehicle location: Line Bazar",
                "Status: Please confirm this vehicle.", "Suresh Yadav - 9000000002", "Agency Name: Demo Recovery Agency"}) {
            assertTrue(s, body.contains(s));
        }

        r.findViewById(R.id.btnSubmitWhatsapp).performClick();
        // Without a com.whatsapp package the button only shows a toast and starts nothing.
        assertEquals("WhatsApp not Installed", toast());
        // Registers a com.whatsapp package with the shadow package manager, so the next click
        // finds it installed.
        installWhatsApp();
        r.findViewById(R.id.btnSubmitWhatsapp).performClick();
        String text = whatsAppText(r);
        // The WhatsApp text wraps values in asterisks, while the SMS body above has the same lines
        // without them.
        assertTrue(text.contains("Vehicle No: *BR11AB9999*"));
        assertTrue(text.contains("Status: *Please confirm this vehicle.*"));
    }

    @Test
    public void adminDetailsWithFinancePicker() throws Exception {
        // The default zone is fixed so the formatted time does not depend on the machine:
        // Asia/Kolkata is UTC+5:30, so 09:00 UTC becomes 14:30, shown as 02:30 PM.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        MainActivity a;
        try {
            a = adminDetailsOfRecord1();
            // The server's UTC upload time, 2024-02-01T09:00:00, shown in the device's zone
            assertEquals("01 Feb 24 02:30 PM", text(a, R.id.lblUploadedon));
        } finally {
            // The zone is restored in finally, so the JVM default comes back for later tests even
            // when the assertion fails.
            TimeZone.setDefault(zone);
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_details_admin).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_navigation_view).getVisibility());
        assertEquals("MA1TA2XYZ4K512345", text(a, R.id.lblChassisNo_A));
        assertEquals("AF-1001", text(a, R.id.lblAgreementNo));
        assertEquals("Alpha Finance", text(a, R.id.lblFinance));
        assertEquals("Purnia Main", text(a, R.id.lblBranch));
        assertEquals("R. Singh - 9100000001", text(a, R.id.lblFirstContact_Excel));
        // The first contact is shown with a hyphen before the number and the second without one;
        // the action intent in the next tests carries them the other way round.
        assertEquals("M. Das 9100000002", text(a, R.id.lblSecondContactDetails));
        // The status label is hidden on the admin details view, unlike the user view in
        // viewRecordDetailsAndLogTheView.
        assertEquals(View.GONE, a.findViewById(R.id.lblRecordStatus_A).getVisibility());
    }

    @Test
    public void adminStatusStraightToWhatsApp() throws Exception {
        MainActivity a = adminDetailsOfRecord1();
        menu(a, R.id.menu_whatsapp);
        // The WhatsApp menu item opens one dialog of status buttons, and every case below clicks
        // on that same sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The first click comes before WhatsApp is installed, so it only shows the toast.
        sheet.findViewById(R.id.btn_ok_for_repo).performClick();
        assertEquals("WhatsApp not Installed", toast());
        installWhatsApp();
        String[][] cases = {{"" + R.id.btn_ok_for_repo, "Ok for repo."}, {"" + R.id.btn_banker_confirmation, "Please confirm this vehicle."},
                {"" + R.id.btn_not_confirmed, "Cancel"}};
        for (String[] c : cases) {
            sheet.findViewById(Integer.parseInt(c[0])).performClick();
            String text = whatsAppText(a);
            assertTrue(text.startsWith("*Respected sir,*\nLoan No: *AF-1001*\n"));
            assertTrue(text.contains("Branch: *Purnia Main*\nVehicle No: *BR11AB1234*\nModel/Maker: *Bolero*"));
            assertTrue(text.contains("Status: *" + c[1] + "*\n\nAnil Mehta - 9000000001\n"));
        }
    }

    @Test
    public void adminStatusThroughRecordActionScreen() throws Exception {
        MainActivity a = adminDetailsOfRecord1();
        // Each row holds the menu item, the Status extra that also becomes the toolbar title, and
        // the line expected in the SMS body; the text-message item sends "Ok for repo.".
        String[][] cases = {{"" + R.id.menu_text_msg, "Ok for repo.", "Status: Ok for repo."},
                {"" + R.id.menu_confirm, "Confirm", "Status: Please confirm this vehicle."},
                {"" + R.id.menu_cancel, "Cancel", "Status: Cancel"}};
        for (String[] c : cases) {
            menu(a, Integer.parseInt(c[0]));
            Intent i = nextStarted(a);
            assertEquals(c[1], i.getStringExtra("Status"));
            assertEquals("AF-1001", i.getStringExtra("LoanNo"));
            assertEquals("M. Das - 9100000002", i.getStringExtra("Lvl2"));
            assertEquals("R. Singh 9100000001", i.getStringExtra("FCP1"));
            RecordActionActivity r = Robolectric.buildActivity(RecordActionActivity.class, i).setup().get();
            assertEquals(c[1], ((MaterialToolbar) r.findViewById(R.id.materialToolbar)).getTitle().toString());
            assertEquals(View.VISIBLE, r.findViewById(R.id.mcv_sendto).getVisibility());
            ((CheckBox) r.findViewById(R.id.cbLvl2)).setChecked(true);
            ((CheckBox) r.findViewById(R.id.cbFCP1)).setChecked(true);
            r.findViewById(R.id.btnSubmitSMS).performClick();
            Intent sms = nextStarted(r);
            assertEquals("smsto:9100000002;9100000001;", sms.getDataString());
            String body = sms.getStringExtra("sms_body");
            assertTrue(body.startsWith("Loan No: AF-1001\nCustomer Name: Ramesh Prasad\nBranch: Purnia Main\n"));
            assertTrue(body.contains(c[2] + "\n"));
            // Only the Cancel case is sent through WhatsApp, because its message carries the
            // "traced out" wording and the Level2 line; Cancel is the last row, so WhatsApp is
            // installed once.
            if (c[1].equals("Cancel")) {
                installWhatsApp();
                r.findViewById(R.id.btnSubmitWhatsapp).performClick();
                String text = whatsAppText(r);
                assertTrue(text.contains("traced out by our ground team"));
                assertTrue(text.contains("Level2: *M. Das - 9100000002*"));
            }
        }
    }

    @Test
    public void adminCopiesTickedDetailsOrOneLabel() throws Exception {
        MainActivity a = adminDetailsOfRecord1();
        // The toggle reveals the per-field checkboxes, which stay hidden until it is checked.
        CheckBox toggle = a.findViewById(R.id.cbChecksToggle);
        assertEquals(View.GONE, a.findViewById(R.id.cbFinance).getVisibility());
        toggle.setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cbFinance).getVisibility());
        // With three fields ticked, the copied text lists each as "Label: value" on its own line,
        // ending with a newline, in the order checked here.
        for (int id : new int[]{R.id.cbVeicleNo, R.id.cbAgreementNo, R.id.cbFinance}) ((CheckBox) a.findViewById(id)).setChecked(true);
        menu(a, R.id.menu_copy_content);
        assertEquals("Coppied", toast());
        assertEquals("Vehicle No: BR11AB1234\nAgreement No: AF-1001\nFinance: Alpha Finance\n", clip());
        // Tapping a single label copies only its value, replacing the ticked-fields text on the
        // clipboard.
        a.findViewById(R.id.lblChassisNo_A).performClick();
        assertEquals("MA1TA2XYZ4K512345", clip());
        a.findViewById(R.id.lblFirstContact_Excel).performClick();
        assertEquals("R. Singh - 9100000001", clip());
    }

    @Test
    public void syncRecordsForOfflineUse() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        a.findViewById(R.id.btnSync).performClick();
        Intent i = nextStarted(a);
        assertEquals(SyncActivity.class.getName(), i.getComponent().getClassName());
        // Started services are cleared so the next started service is the one SyncActivity starts
        // and not an earlier one.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(SyncActivity.class, i).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // The flag is set by hand to stand for a running sync; a fresh StartupActivity then
        // forwards to SyncActivity instead of its usual screen.
        SyncService.IsServiceRunning = true;    // the app opened again while the sync runs shows its progress
        StartupActivity again = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(SyncActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // The flag is cleared again so that the state runSync waits on comes only from the service
        // it starts.
        SyncService.IsServiceRunning = false;
        Intent end = runSync(service);
        assertEquals(StartupActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("Completed", end.getStringExtra("ProgressType"));
        // The end intent carries progress as text with three decimals, 100.000 once the sync is
        // done.
        assertEquals("100.000", end.getStringExtra("Progress"));
        assertEquals("8 records synced. You can search them offline.", end.getStringExtra("Message"));
        DbHelper db = DbHelper.getInstance(app);
        // All 8 server records are stored, and record 8 can be read back with its model.
        assertEquals(8, db.GetNoOfTotalRecords());
        assertEquals("Bullet 350", db.GetRecordsDetails("8").Model);
        assertFalse(db.GetLastSyncOn().isEmpty());
        // Starting StartupActivity with the end intent makes it show the sync message as a toast.
        Robolectric.buildActivity(StartupActivity.class, end).setup();
        assertEquals(end.getStringExtra("Message"), toast());
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        storeRecords();
        MainActivity a = main();
        // storeRecords alone does not turn on offline search, so the screen still reads Online.
        assertEquals("Online", text(a, R.id.lblOfflineStatus));
        click(a, "Settings");
        Intent i = nextStarted(a);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        // Each switch starts off, so one click turns it on; the loop below checks that all five
        // settings are stored as true.
        for (int id : new int[]{R.id.swtSearchOffline, R.id.swtTwoLineVehicleList, R.id.swtHyphenatedList,
                R.id.swtKeepFilterTermOnSearch, R.id.swtScrollToTopOnSearch}) {
            s.findViewById(id).performClick();
        }
        // Leaving the settings screen with back finishes it with RESULT_OK.
        s.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        DbHelper db = DbHelper.getInstance(app);
        for (boolean v : new boolean[]{db.GetSettings().OfflineSearch, db.GetSettings().TwoColumnsList, db.GetSettings().HyphenatedVRN,
                db.GetSettings().KeepFilterTermOnSearch, db.GetSettings().ScrollToTopOnSearch}) {
            assertTrue(v);
        }
        // The result is handed to MainActivity directly, because the two activities were built
        // separately; MainActivity then applies the new settings and shows Offline.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals("Offline", text(a, R.id.lblOfflineStatus));

        // With the server stopped, this search can only come from the local records.
        server.stop();
        ((EditText) a.findViewById(R.id.txt_filter_term)).setText("22");
        search(a, "1234");
        // KeepFilterTermOnSearch keeps "22" through the new search, so only 22BH1234AA of the 2
        // rows shows.
        assertEquals("22", text(a, R.id.txt_filter_term));
        assertEquals("1 / 2 Showing", text(a, R.id.lblResultShowing));
        // The list has to be measured and laid out before it has child views to read.
        RecyclerView rv = layout(a);
        // The two-line list setting gives the grid two columns.
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // The row label shows the number hyphenated as 22-BH-1234-AA.
        assertEquals("22-BH-1234-AA", ((TextView) rv.getChildAt(0).findViewById(R.id.lblLine1)).getText().toString());
        ((EditText) a.findViewById(R.id.txt_filter_term)).setText("");
        // Term itself stays unhyphenated; the hyphens appear only in the displayed label.
        assertEquals(Arrays.asList("22BH1234AA", "BR11AB1234"), terms(a));
    }

    @Test
    public void paymentQrCodesAndBankPaymentMethods() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        click(a, "Pay");
        Intent i = nextStarted(a);
        QRCodeListActivity q = Robolectric.buildActivity(QRCodeListActivity.class, i).setup().get();
        // The QR list loads asynchronously, so the test waits for both entries before reading
        // them.
        QRCodeListAdapter qr = (QRCodeListAdapter) ((RecyclerView) q.findViewById(R.id.lvList)).getAdapter();
        await(() -> qr.getItemCount() == 2);
        assertEquals("State Bank of India", qr.QRCodes.get(0).Title);
        assertEquals("Punjab National Bank", qr.QRCodes.get(1).Title);
        // The progress spinner hides once the list has loaded.
        assertEquals(View.GONE, q.findViewById(R.id.progress_circular).getVisibility());

        click(q, "Bank Payment Details");
        i = nextStarted(q);
        assertEquals(BankPaymentListActivity.class.getName(), i.getComponent().getClassName());
        BankPaymentListActivity b = Robolectric.buildActivity(BankPaymentListActivity.class, i).setup().get();
        ListView list = b.findViewById(R.id.lvList);
        await(() -> list.getAdapter().getCount() == 2);
        // getView builds the row directly from the adapter, so no layout pass is needed to read
        // its labels.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Punjab National Bank", ((TextView) row.findViewById(R.id.lblLine1)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.lblLine3)).getText().toString().contains("demorecovery@pnb"));
    }
    // endregion

    // region ... rules ..........................................................................
    @Test
    public void searchInputChecks() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        EditText term = a.findViewById(R.id.txt_search_term);
        // Three digits are too few in registration mode, so no search starts and the home view
        // stays. The term is typed directly with idle() because search() would wait for a result
        // label or toast that never comes.
        term.setText("123");
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_home).getVisibility());
        click(a, "VRN/VIN");
        // Chassis mode changes the hint and accepts text, not just digits.
        assertEquals("VIN 5D", term.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, term.getInputType());
        // Four characters are too few in chassis mode as well.
        term.setText("1234");
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_home).getVisibility());
        // Six typed characters give the same rows as searching 12345 in this mode.
        search(a, "123456");
        assertEquals(Arrays.asList("MA1TA2XYZ4K512345", "MZJBLZ9L90U62221"), terms(a));
        click(a, "VRN/VIN");
        // Switching back restores the numeric hint and number-only input.
        assertEquals("1234", term.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, term.getInputType());
        // As above, 567890 gives the same rows as searching 5678.
        search(a, "567890");
        assertEquals(Arrays.asList("BR-39-C-5678", "BR01PK5678"), terms(a));
    }

    @Test
    public void searchNeedsSubscriptionAndActiveAccount() throws Exception {
        String admin = adminAuth();
        // This sign-in has no subscription, so the remaining days read 0 and the alert warns.
        signIn(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        assertEquals("0", text(a, R.id.lblRemainingDays));
        assertTrue(text(a, R.id.lblAlert).startsWith("You have no any active subscriptions."));
        ((EditText) a.findViewById(R.id.txt_search_term)).setText("1234");
        idle();
        // find walks the whole window, which also covers a dialog's text if it is shown there.
        assertNotNull(find(a.getWindow().getDecorView(), "No active subscription."));
        assertEquals(View.GONE, a.findViewById(R.id.recycle_view_1).getVisibility());

        // The user is subscribed first, then deactivated through the admin API, then signed in
        // again so the screen loads the inactive state.
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        JsonObject body = new JsonObject();
        body.addProperty("AppUserId", 2);
        body.addProperty("IsActive", false);
        call("POST", "api/AppUsers/UpdateIsActive", admin, body);
        signIn(SEIZER, SEIZER_DEVICE);
        MainActivity b = main();
        assertTrue(text(b, R.id.lblAlert).startsWith("You account is inactive."));
        ((EditText) b.findViewById(R.id.txt_search_term)).setText("1234");
        idle();
        assertNotNull(find(b.getWindow().getDecorView(), "Your account is currently deactivated."));
        assertEquals(View.GONE, b.findViewById(R.id.recycle_view_1).getVisibility());
    }

    @Test
    public void strictGpsNeedsGpsOnForDetails() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // These rights make the app refuse record details while GPS is off, as the assertions
        // below show.
        App.SetUserRights(app, true, false, true, false);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = main();
        search(a, "9999");
        tap(a, 0);
        // Running the main looper lets the refusal message appear before it is looked for.
        idle();
        assertNotNull(find(a.getWindow().getDecorView(), "You are not allowed to view records without GPS on."));
        assertEquals(View.GONE, a.findViewById(R.id.view_details_user).getVisibility());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(a, 0);
        await(() -> "BR11AB9999".equals(text(a, R.id.lblVehicleNo_U)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_details_user).getVisibility());
    }

    @Test
    public void searchRuleIsTheSameOnlineAndOffline() throws Exception {
        String admin = adminAuth();
        // the digits or characters of these numbers sit outside the searched group as well
        JsonObject temp = new JsonObject();
        temp.addProperty("VehicleNo", "UP32AB12345");
        temp.addProperty("ChasisNo", "MB8XYZ12345QWERT");
        temp.addProperty("Model", "Eeco");
        call("POST", "api/TempRecords/CreateTempRecord", admin, temp);
        // Moving the temporary records into branch 1 makes UP32AB12345 visible to the seizer, as
        // the 1234 search below shows.
        call("POST", "api/TempRecords/MoveTempRecords?BranchId=1", admin, null);
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        // The same assertions run first online and then offline, after the records have been
        // stored and the server stopped.
        for (boolean offline : new boolean[]{false, true}) {
            if (offline) {
                storeRecords();
                setOffline(true);
                server.stop();
            }
            search(a, "2345");
            // UP32AB12345 contains 2345 yet is not found, while 1234 finds it, so registration
            // matching uses a fixed group of the number and not any substring.
            assertEquals(new ArrayList<String>(), terms(a));
            search(a, "1234");
            assertEquals(Arrays.asList("22BH1234AA", "BR11AB1234", "UP32AB12345"), terms(a));
            click(a, "VRN/VIN");
            search(a, "12345");
            assertEquals(Arrays.asList("MA1TA2XYZ4K512345", "MZJBLZ9L90U62221"), terms(a));
            search(a, "QwerT");
            // The chassis term matches regardless of case, and 12345 above does not find
            // MB8XYZ12345QWERT although it contains those digits.
            assertEquals(Arrays.asList("MB8XYZ12345QWERT"), terms(a));
            search(a, "MB8XY");
            // MB8XY, the start of that chassis number, finds nothing, so a chassis match does not
            // come from its leading characters.
            assertEquals(new ArrayList<String>(), terms(a));
            // A second click returns to registration mode, so the offline pass starts in the same
            // mode as the online one.
            click(a, "VRN/VIN");
        }
    }

    @Test
    public void searchRefusalsShowTheirMessages() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        // An unknown token makes the server reject the search as unauthorized.
        App.GetSignedAppUser(app).Token = "unknown";
        search(a, "1234");
        assertEquals(app.getString(R.string.error_unauthorized), toast());
        assertEquals(new ArrayList<String>(), terms(a));
        // With the server stopped, the search fails with the no-internet message and no rows are
        // shown.
        server.stop();
        search(a, "5678");
        assertEquals(app.getString(R.string.error_internet_not_connected), toast());
        assertEquals(new ArrayList<String>(), terms(a));
    }

    @Test
    public void syncFailureKeepsTheStoredRecords() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        storeRecords();
        DbHelper db = DbHelper.getInstance(app);
        String lastSyncOn = db.GetLastSyncOn();
        App.GetSignedAppUser(app).Token = "unknown";
        // The unauthorized refusal ends the sync with the same message that a refused search
        // shows.
        assertEquals(app.getString(R.string.error_unauthorized), runSync(new Intent(app, SyncService.class)).getStringExtra("Message"));
        server.stop();
        Intent end = runSync(new Intent(app, SyncService.class));
        assertEquals("Error", end.getStringExtra("ProgressType"));
        assertEquals(app.getString(R.string.error_internet_not_connected), end.getStringExtra("Message"));
        // The failed syncs keep all 8 stored records and the earlier sync time.
        assertEquals(8, db.GetNoOfTotalRecords());
        assertEquals(lastSyncOn, db.GetLastSyncOn());
        // The running flag is cleared even when the sync ends in an error.
        assertFalse(SyncService.IsServiceRunning);
    }

    @Test
    public void newDataIsReportedUntilSyncedAndAfterARecordChanges() throws Exception {
        String admin = adminAuth();
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity a = main();
        // Before any sync, the check reports new data.
        assertTrue(newDataShown(a));
        runSync(new Intent(app, SyncService.class));
        assertFalse(newDataShown(a));
        JsonObject temp = new JsonObject();
        temp.addProperty("VehicleNo", "BR11X7777");
        call("POST", "api/TempRecords/CreateTempRecord", admin, temp);
        // A temporary record alone does not count as new data; only after it is moved does the
        // check report it.
        assertFalse(newDataShown(a));
        call("POST", "api/TempRecords/MoveTempRecords?BranchId=2", admin, null);
        assertTrue(newDataShown(a));
    }
    // endregion

    // region ... helpers ........................................................................
    private MainActivity main() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs the admin in, searches 1234, taps BR11AB1234 and picks the Alpha Finance record in the finance picker. */
    private MainActivity adminDetailsOfRecord1() throws Exception {
        signInSubscribed(ADMIN, ADMIN_DEVICE);
        MainActivity a = main();
        search(a, "1234");
        tap(a, 1);
        // Tapping a record that has two finance records opens the finance picker dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.bsdlvRecordBranchesList);
        // The test waits until the picker list holds both entries and the details of the first
        // loaded record are shown.
        await(() -> list.getAdapter().getCount() == 2 && "Bolero Power Plus".equals(text(a, R.id.lblModel_A)));
        assertEquals("Beta Motors Finance", text(a, R.id.lblFinance));
        assertTrue(picker.isShowing());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha Finance", ((TextView) row.findViewById(R.id.lblLine1)).getText().toString());
        // Picking row 0 loads the Alpha Finance record, whose model is Bolero, and closes the
        // picker.
        list.performItemClick(row, 0, 0);
        await(() -> "Bolero".equals(text(a, R.id.lblModel_A)));
        assertFalse(picker.isShowing());
        return a;
    }

    private void search(MainActivity a, String term) {
        TextView label = a.findViewById(R.id.lblResultShowing);
        // The label and the toast record are cleared first, so the wait below can tell fresh
        // results from those of an earlier search.
        label.setText("");
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.txt_search_term)).setText(term);
        // The wait ends on refilled results or on a toast, which is how search refusals surface.
        await(() -> label.length() > 0 || toast() != null);
    }

    private static List<RecordListTermItem> items(MainActivity a) {
        // These are the rows the adapter currently holds, so an active filter already narrows
        // them.
        return ((RecordTermListItemRVAdapter) ((RecyclerView) a.findViewById(R.id.recycle_view_1)).getAdapter()).Records;
    }

    private static List<String> terms(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (RecordListTermItem i : items(a)) out.add(i.Term);
        return out;
    }

    private static RecyclerView layout(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.recycle_view_1);
        // Exact measure specs of 1080 by 1920 force a real layout, so the list creates child views
        // for the visible rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static void tap(MainActivity a, int position) {
        // The position is a child index among the laid-out rows, which matches the adapter
        // position only while every row fits on the screen.
        layout(a).getChildAt(position).performClick();
    }

    private static void menu(MainActivity a, int id) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation_view)).getMenu().performIdentifierAction(id, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view under root showing exactly this text. */
    private static View find(View root, String text) {
        // The search is depth-first in child order and matches the whole text exactly and
        // case-sensitively; it returns null when no view matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or its nearest clickable parent (a card around a label). */
    private static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before the next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void setOffline(boolean offline) {
        // Both the stored setting and the in-memory settings are set, so running screens and later
        // reads agree.
        DbHelper.getInstance(app).SetSettings_OfflineSearch(offline);
        App.GetAppSettings(app).OfflineSearch = offline;
    }

    /** Stores the records as a sync stores them, with the sync time of the server's own list. */
    private void storeRecords() throws Exception {
        // The list is fetched with the signed user's bearer token, so a user must be signed in and
        // the server running.
        List<RecordDetails> records = new Gson().fromJson(get("api/Sync/GetRecords", App.GetSignedAppUser(app).GetBearerToken()),
                new TypeToken<List<RecordDetails>>() { }.getType());
        // A fixed sync time is stored with the records, so GetLastSyncOn is not empty afterwards.
        DbHelper.getInstance(app).ReplaceRecords(records, "2024-01-01T00:00");
    }

    /** Runs the sync service's work as the system would start it and returns the activity it starts at its end. */
    private Intent runSync(Intent start) {
        // startCommand(0, 1) starts the service with no flags and start id 1, as the system would
        // deliver a first start.
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        await(() -> !SyncService.IsServiceRunning);
        // The activity started last is the one the service opens when it finishes.
        Intent end = shadowOf(app).getNextStartedActivity();
        assertNotNull(end);
        return end;
    }

    /** Runs one cycle of the background check and tells whether the main screen then offers a sync. */
    private boolean newDataShown(MainActivity a) {
        View sync = a.findViewById(R.id.btnSync);
        // INVISIBLE serves as a marker: the wait ends when the check sets any other visibility,
        // and only VISIBLE counts as new data.
        sync.setVisibility(View.INVISIBLE);
        org.robolectric.android.controller.ServiceController<CheckForNewDataService> c =
                Robolectric.buildService(CheckForNewDataService.class).create().startCommand(0, 1);
        await(() -> sync.getVisibility() != View.INVISIBLE);
        // The service is destroyed after one reported cycle, so each call starts a fresh one.
        c.destroy();
        assertTrue(sync.getVisibility() != View.INVISIBLE);
        return sync.getVisibility() == View.VISIBLE;
    }

    private void installWhatsApp() {
        // The package info needs an application info with the same package name for the installed
        // package to be complete.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.whatsapp";
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** The text of the WhatsApp share the activity just started through a chooser. */
    private String whatsAppText(Activity a) {
        // The activity wraps the share in a chooser, so the share intent is taken from its
        // EXTRA_INTENT.
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String clip() {
        // Returns the text of the first item of the current primary clip.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String adminAuth() throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("MobileNo", ADMIN);
        b.addProperty("Password", ADMIN_DEVICE);
        // ADMIN_DEVICE is sent as the password, and the token gets a "Bearer " prefix so the
        // result can be passed as the auth value to call and get.
        return "Bearer " + JsonParser.parseString(call("POST", "api/AppUsers/Login", null, b)).getAsJsonObject().get("Token").getAsString();
    }

    private static String get(String path, String auth) {
        // Checked exceptions are wrapped so get can be called from the await lambdas above.
        try {
            return call("GET", path, auth, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int count(String text, String part) {
        // split treats part as a regular expression, and the -1 limit keeps trailing empty
        // strings, so a match at the very end still counts: "xABxAB".split("AB", -1) gives three
        // pieces, a count of 2.
        return text.split(part, -1).length - 1;
    }
    // endregion
}
