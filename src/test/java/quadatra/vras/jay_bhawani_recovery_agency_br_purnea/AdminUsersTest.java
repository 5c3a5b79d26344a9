/*
 * Robolectric tests drive the admin screens of the app against a running test server, checking
 * both what each screen shows and what the server then holds. A test signs in, builds an activity,
 * taps views or menu items, and follows each Intent the screen starts into the next activity
 * through launch. It then reads rows, toasts, field errors and checkboxes, and confirms the result
 * with direct API calls. The field auth holds the admin token that every direct call sends, so
 * admin() must run before user, subscriptions, addSubscription or call. ShadowToast.reset comes
 * before a second toast check, so that check reads a new toast.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Branch;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Subscription;

/** Admin jobs: the admin PIN, users and their subscriptions and feedback, finances and branches. */
public class AdminUsersTest extends AppTestBase {
    /**
     * Toast text the tests expect whenever the server refuses a request with 400: a From date in
     * the wrong format, a blank finance name, or a branch with FinanceId 0.
     */
    private static final String MISMATCH = "The mobile no and this device does not matched.";
    /**
     * Bearer token of the admin session. It stays null until admin() runs, and every direct API
     * call in the helpers sends it.
     */
    private String auth;

    // region helpers
    private void admin() throws Exception {
        // The token is kept for the direct API calls. The screens built afterwards act for this
        // same account, which is why nonAdminSeesNoAdminPanelAndIsRefused sees the list refused
        // after a seizer signs in instead.
        auth = signIn(ADMIN, ADMIN_DEVICE).GetBearerToken();
    }

    /**
     * Reads the target class name from the intent's explicit component, loads it by reflection and
     * runs it through setup, so the activity sees the same extras the app put in. The caller's
     * declared type fixes T, so the cast is unchecked and a wrong type fails only at assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T launch(Intent i) throws Exception {
        // An implicit intent such as ACTION_DIAL has no component, and a null intent (nothing was
        // started) also fails here with a NullPointerException. This is why the dial intent is
        // only inspected and never launched.
        return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Taps the button showing the text (the layout wires it with android:onClick and gives it no id). */
    private static boolean clickText(View v, String text) {
        // Depth-first search from v. getText returns a CharSequence that may be styled, so
        // contentEquals compares characters where equals could fail. CheckBox is a Button subclass
        // too, so one with the same text would also match. The result is performClick's, which is
        // true when a click handler ran.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) {
            // Children are tried in layout order and the first one handled stops the walk, so with
            // two buttons of equal text the earlier one is tapped.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void clickText(Activity a, String text) {
        // Starts at the decor view, so the whole activity window is searched but not dialogs,
        // which have their own windows. A missing button fails the test with the text as its
        // message.
        assertTrue(text, clickText(a.getWindow().getDecorView(), text));
    }

    /** The first line of each row the list shows. */
    private static List<String> rows(Activity a) {
        // Rows come from the adapter, not from laid-out children. Each row view is inflated fresh
        // with no convertView and reads lblLine1, so the result follows the adapter's current,
        // filtered content.
        ListView lv = a.findViewById(R.id.lvList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.lblLine1)).getText().toString());
        }
        return out;
    }

    private static List<String> awaitRows(Activity a, int count) {
        // The list loads from the server in the background, so the rows are polled until the
        // expected count appears, then read once more to return them in adapter order.
        await(() -> rows(a).size() == count);
        return rows(a);
    }

    private static void search(Activity a, String term) {
        // Setting the query with submit false fires the text-change path only. The tests read rows
        // straight after with no wait, so filtering is expected to apply at once.
        MaterialToolbar bar = a.findViewById(R.id.materialToolbar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(term, false);
    }

    /**
     * Fires the toolbar menu item as if the user chose it, with no flags.
     */
    private static void menu(Activity a, int id) {
        ((MaterialToolbar) a.findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static String error(Activity a, int layoutId) {
        // Returns the error the TextInputLayout shows, or null when none is set. The tests use
        // null to check that an earlier error was cleared.
        CharSequence e = ((TextInputLayout) a.findViewById(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    /** Opens the users list and taps the row of the user with this mobile number. */
    private SeizerManagerActivity openUser(String mobile) throws Exception {
        // The users list fetches from the server on create, so the helper waits for at least one
        // row before scanning.
        SeizersListActivity list = Robolectric.buildActivity(SeizersListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvList);
        await(() -> lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // The loop does not stop at a match. The row is tapped with a null view, using the
            // position as the id too, and that tap starts the manager screen that launch then
            // builds. If no row matches, nothing is started and launch fails.
            if (((AppUserListItem) lv.getAdapter().getItem(i)).MobileNo.equals(mobile)) lv.performItemClick(null, i, i);
        }
        return launch(nextStarted(list));
    }

    /** The user as the server now holds it, or null. */
    private AppUserListItem user(int id) throws Exception {
        // Fetches the whole user list with the admin token and scans it by id. A null result means
        // the server no longer has that user, which the delete test relies on.
        for (AppUserListItem u : new Gson().fromJson(call("GET", "api/AppUsers/GetAppUsers", auth, null), AppUserListItem[].class)) {
            if (u.AppUserId == id) return u;
        }
        return null;
    }

    private Subscription[] subscriptions(int id) throws Exception {
        // The array's length shows whether a form save reached the server; the refusal tests
        // expect it to stay unchanged.
        return new Gson().fromJson(call("GET", "api/Subscriptions/GetSubscriptionsByAppUserId?AppUserId=" + id, auth, null), Subscription[].class);
    }

    private void addSubscription(int id, String from) throws Exception {
        // Seeds a subscription straight on the server, bypassing the form. It sets price 100 and
        // no debit, and passes the From date string exactly as given. The response is ignored.
        JsonObject b = new JsonObject();
        b.addProperty("AppUserId", id);
        b.addProperty("FromDate", from);
        b.addProperty("Price", 100);
        b.addProperty("DebitFromAccount", false);
        call("POST", "api/Subscriptions/CreateSubscription", auth, b);
    }

    private CreateSubscriptionActivity subscriptionForm() throws Exception {
        // User 2 is SEIZER throughout. The form opened from that user's menu carries AppUserId 2
        // in its intent, which addSubscriptionToUser checks.
        SeizerManagerActivity m = openUser(SEIZER);
        menu(m, R.id.menu_add_subscription);
        return launch(nextStarted(m));
    }
    // endregion

    // region jobs
    @Test
    public void adminPinOpensAdminPanel() throws Exception {
        // signInSubscribed is used so the main screen opens with the admin's session. The manage
        // button is shown only for an admin, as the non-admin test checks.
        signInSubscribed(ADMIN, ADMIN_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View manage = main.findViewById(R.id.btnManageSeizer);
        assertEquals(View.VISIBLE, manage.getVisibility());
        manage.performClick();
        // The PIN prompt is the newest dialog shown after the tap.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ((EditText) sheet.findViewById(R.id.txtPassword)).setText(ADMIN_PIN);
        sheet.findViewById(R.id.bsdbtnLogin).performClick();
        // The PIN is checked against the server, since a stopped server yields the network error
        // in adminPinRefusals, so the start is awaited rather than read at once.
        assertEquals(AdminPanelActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void usersListAndSearch() throws Exception {
        admin();
        AdminPanelActivity panel = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        clickText(panel, "Seizers");
        SeizersListActivity list = launch(nextStarted(panel));
        // The first line is the full name in server order, with the middle name when there is one.
        assertEquals(Arrays.asList("Anil Mehta", "Suresh Kumar Yadav", "Demo User"), awaitRows(list, 3));
        search(list, "YAD");    // last name, any case
        assertEquals(Arrays.asList("Suresh Kumar Yadav"), rows(list));
        search(list, "0123");   // mobile number
        assertEquals(Arrays.asList("Demo User"), rows(list));
        search(list, "ani");    // first name
        assertEquals(Arrays.asList("Anil Mehta"), rows(list));
        search(list, "kumar");  // the middle name is not searched
        assertEquals(0, rows(list).size());
        // An empty query restores every row.
        search(list, "");
        assertEquals(3, rows(list).size());
    }

    @Test
    public void viewUserSubscriptionsAndCall() throws Exception {
        admin();
        // Two subscriptions are seeded: one fixed in the past and one from today. Only the fixed
        // one has known text to assert.
        addSubscription(2, "2024-01-01");
        addSubscription(2, App.GetCurrentDate_Server_Format());
        SeizerManagerActivity m = openUser(SEIZER);
        assertEquals("Suresh Kumar Yadav", ((TextView) m.findViewById(R.id.lblFullName)).getText().toString());
        assertEquals("Near Kali Mandir", ((TextView) m.findViewById(R.id.lblAddress)).getText().toString());
        assertTrue(((CheckBox) m.findViewById(R.id.cbIsActive)).isChecked());
        assertFalse(((CheckBox) m.findViewById(R.id.cbAdminRights)).isChecked());
        RecyclerView rv = m.findViewById(R.id.lvList);
        // The rows are bound by hand through the adapter, so each item's text is read without
        // depending on layout. The unchecked cast allows binding with the base holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        await(() -> ad.getItemCount() == 2);
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            periods.add(((TextView) h.itemView.findViewById(R.id.lblLine1)).getText().toString());
        }
        // The shown period runs from the From date to 30 days later: 2024-01-01 plus 30 days gives
        // 2024-01-31.
        assertTrue(periods.toString(), periods.contains("2024-01-01 to 2024-01-31"));

        // Tapping the mobile number starts a dial screen with the number as a tel URI and does not
        // place the call.
        m.findViewById(R.id.lblMobileNo).performClick();
        Intent dial = nextStarted(m);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + SEIZER, dial.getDataString());
    }

    @Test
    public void deactivateUser() throws Exception {
        admin();
        SeizerManagerActivity m = openUser(SEIZER);
        // The menu toggles from the screen's current state, so the first tap deactivates. The
        // checkbox is expected to follow the server's new value.
        menu(m, R.id.menu_active_inactive);
        assertEquals("User active status changed successfully", awaitToast());
        assertFalse(user(2).IsActive);
        assertFalse(((CheckBox) m.findViewById(R.id.cbIsActive)).isChecked());
        // A second tap on the same screen sends the other value.
        ShadowToast.reset();
        menu(m, R.id.menu_active_inactive);
        assertEquals("User active status changed successfully", awaitToast());
        assertTrue(user(2).IsActive);
        assertTrue(((CheckBox) m.findViewById(R.id.cbIsActive)).isChecked());
    }

    @Test
    public void changeOfAUserDeletedMeanwhileIsReportedAsUnknown() throws Exception {
        admin();
        SeizerManagerActivity m = openUser(SEIZER);
        // Deletion goes straight to the server, so the open screen still shows the user when the
        // toggle below is tried.
        call("GET", "api/AppUsers/Delete?AppUserId=2", auth, null);   // another admin deletes the user
        menu(m, R.id.menu_active_inactive);
        assertEquals(app.getString(R.string.error_unknown), awaitToast());   // the server answers 404
    }

    @Test
    public void grantAdminRights() throws Exception {
        admin();
        SeizerManagerActivity m = openUser(SEIZER);
        menu(m, R.id.menu_admin_rights);
        assertEquals("User admin status changed successfully", awaitToast());
        assertTrue(user(2).IsAdmin);
        assertTrue(((CheckBox) m.findViewById(R.id.cbAdminRights)).isChecked());
        // The seizer's own sign-in now reports admin rights, so the change reached the server's
        // sign-in answer.
        assertTrue(signIn(SEIZER, SEIZER_DEVICE).IsAdmin);
        // A second tap on the same screen revokes them.
        admin();
        // The admin sign-in just above follows the seizer's sign-in, so the revoke below and
        // user(2) run under the admin's session again.
        ShadowToast.reset();
        menu(m, R.id.menu_admin_rights);
        assertEquals("User admin status changed successfully", awaitToast());
        assertFalse(user(2).IsAdmin);
        assertFalse(((CheckBox) m.findViewById(R.id.cbAdminRights)).isChecked());
    }

    @Test
    public void deleteUserAfterConfirming() throws Exception {
        admin();
        SeizerManagerActivity m = openUser(SEIZER);
        menu(m, R.id.menu_delete_app_user);
        // A confirmation dialog opens first, and nothing is deleted before a button is chosen.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button closes the dialog without deleting, as the next check confirms.
        await(() -> !ask.isShowing());
        assertFalse(ask.isShowing());
        assertTrue(user(2) != null);

        menu(m, R.id.menu_delete_app_user);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message uses first and last name without the middle name, with the mobile number in
        // angle brackets. The manager screen then closes.
        assertEquals("Suresh Yadav <9000000002> deleted successfully.", awaitToast());
        assertTrue(m.isFinishing());
        assertNull(user(2));
    }

    @Test
    public void addSubscriptionToUser() throws Exception {
        admin();
        CreateSubscriptionActivity form = subscriptionForm();
        // The user id arrives as an intent extra; 0 would mean it is missing.
        assertEquals(2, form.getIntent().getIntExtra("AppUserId", 0));
        assertEquals("Suresh Kumar Yadav", ((TextView) form.findViewById(R.id.lblFullName)).getText().toString());
        // The expected To date is today plus 30 days, the same span that shows as 2024-01-01 to
        // 2024-01-31 in the list.
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 30);
        String today = App.GetCurrentDate_Server_Format();
        assertEquals(today, ((EditText) form.findViewById(R.id.txtFrom)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(to.getTime()), ((EditText) form.findViewById(R.id.txtTo)).getText().toString());
        ((EditText) form.findViewById(R.id.txtAmount)).setText("250");
        ((CheckBox) form.findViewById(R.id.cbIsDebitAmount)).setChecked(true);
        Button save = form.findViewById(R.id.btnSave);
        save.performClick();
        // The button is disabled as soon as it is tapped; subscriptionRefusals shows it enabled
        // again with its SAVE text after a refusal.
        assertFalse(save.isEnabled());
        assertEquals("Subscription added successfully", awaitToast());
        assertTrue(form.isFinishing());
        Subscription[] subs = subscriptions(2);
        assertEquals(1, subs.length);
        // Price is compared as a double, so a small delta is given. The 250 comes from the form
        // and not the seeded default.
        assertEquals(250, subs[0].Price, 0.001);
        // The server's FromDate may carry more than the date, so only its start is compared.
        assertTrue(subs[0].FromDate.startsWith(today));
        // After the save, the seizer's sign-in reports an active subscription.
        assertTrue(signIn(SEIZER, SEIZER_DEVICE).ActiveSubscription != null);
    }

    @Test
    public void submitFeedbackAboutUser() throws Exception {
        admin();
        SeizerManagerActivity m = openUser(SEIZER);
        menu(m, R.id.menu_add_feedback);
        CreateFeedbackActivity form = launch(nextStarted(m));
        // The form shows the mobile number passed from the manager screen.
        assertEquals(SEIZER, ((TextView) form.findViewById(R.id.lblMobileNo)).getText().toString());
        ((EditText) form.findViewById(R.id.txtAdharCardNo)).setText("123456789012");
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Late payments");
        ((EditText) form.findViewById(R.id.txtFeedback)).setText("Kept a seized vehicle two days");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Record Save Sucessfully", awaitToast());
        assertTrue(form.isFinishing());
        // The saved record is found by the Adhar number typed into the form, and the first match
        // is taken.
        JsonObject saved = new Gson().fromJson(call("GET", "api/PortalFeedback/GetSeizerFeedbackByMobileOrAdhar?MobileOrAadharNo=123456789012", auth, null), JsonObject[].class)[0];
        assertEquals("Suresh Kumar Yadav", saved.get("FullName").getAsString());
        assertEquals(SEIZER, saved.get("MobileNo").getAsString());
        assertEquals("Late payments", saved.get("Title").getAsString());
        // The record is filed under the firm's feedback portal id, the same value whose zero
        // blocks the form in formInputChecks.
        assertEquals(App.GetFirm(app).FeedbackPortalFirmId, saved.get("FirmId").getAsInt());
    }

    @Test
    public void financesListAndSearch() throws Exception {
        admin();
        AdminPanelActivity panel = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        clickText(panel, "Finances");
        FinanceListActivity list = launch(nextStarted(panel));
        assertEquals(Arrays.asList("Alpha Finance", "Beta Motors Finance"), awaitRows(list, 2));
        // Search matches any part of the name in any case, and "finance" keeps both rows.
        search(list, "MOTORS");
        assertEquals(Arrays.asList("Beta Motors Finance"), rows(list));
        search(list, "finance");
        assertEquals(2, rows(list).size());
        search(list, "gamma");
        assertEquals(0, rows(list).size());
        // Clearing the filter first makes position 1 Beta Motors Finance again before the tap.
        search(list, "");
        ListView lv = list.findViewById(R.id.lvList);
        lv.performItemClick(null, 1, 1);
        Intent branches = nextStarted(list);
        assertEquals(BranchesListActivity.class.getName(), branches.getComponent().getClassName());
        // The branches screen receives the finance id and name of the tapped row.
        assertEquals(2, branches.getIntExtra("FinanceId", 0));
        assertEquals("Beta Motors Finance", branches.getStringExtra("FinanceName"));
    }

    @Test
    public void createFinance() throws Exception {
        admin();
        FinanceListActivity list = Robolectric.buildActivity(FinanceListActivity.class).setup().get();
        awaitRows(list, 2);
        clickText(list, "Add New Finance");
        Intent started = nextStarted(list);
        FinanceEditorActivity editor = launch(started);
        ((EditText) editor.findViewById(R.id.txtFinanceName)).setText("Gamma Capital");
        clickText(editor, "Submit");
        assertEquals("Record Save Sucessfully", awaitToast());
        assertTrue(editor.isFinishing());
        // Robolectric does not pass results between activities built separately, so the editor's
        // result is handed to the list by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The new finance is appended after the existing rows, and the search below filters the
        // updated list.
        assertEquals(Arrays.asList("Alpha Finance", "Beta Motors Finance", "Gamma Capital"), rows(list));
        search(list, "gamma");
        assertEquals(Arrays.asList("Gamma Capital"), rows(list));
        assertTrue(call("GET", "api/Finances/GetFinances", auth, null).contains("Gamma Capital"));
    }

    @Test
    public void branchesListAndSearch() throws Exception {
        admin();
        Intent i = new Intent(app, BranchesListActivity.class).putExtra("FinanceId", 1).putExtra("FinanceName", "Alpha Finance");
        BranchesListActivity list = launch(i);
        // The subtitle names the finance passed in the extras.
        assertEquals("Finance: Alpha Finance", ((MaterialToolbar) list.findViewById(R.id.materialToolbar)).getSubtitle().toString());
        assertEquals(Arrays.asList("Purnia Main", "Katihar"), awaitRows(list, 2));
        search(list, "KAT");
        assertEquals(Arrays.asList("Katihar"), rows(list));
        ((ListView) list.findViewById(R.id.lvList)).performItemClick(null, 0, 0);
        // Outside picker mode, a tap does not return a branch or close the list.
        assertFalse(list.isFinishing());   // a tap picks nothing outside picker mode

        // Without extras the list shows branches of every finance, so "purnia" matches rows from
        // two finances.
        BranchesListActivity all = launch(new Intent(app, BranchesListActivity.class));
        assertEquals("Finance: All", ((MaterialToolbar) all.findViewById(R.id.materialToolbar)).getSubtitle().toString());
        awaitRows(all, 4);
        search(all, "purnia");
        assertEquals(Arrays.asList("Purnia Main", "Purnia City"), rows(all));
    }

    @Test
    public void createBranch() throws Exception {
        admin();
        BranchesListActivity list = launch(new Intent(app, BranchesListActivity.class).putExtra("FinanceId", 2).putExtra("FinanceName", "Beta Motors Finance"));
        awaitRows(list, 2);
        clickText(list, "Add New Branch");
        Intent started = nextStarted(list);
        // The add button passes the list's finance id on to the editor, which shows the finance
        // name as its head office.
        assertEquals(2, started.getIntExtra("FinanceId", 0));
        BranchEditorActivity editor = launch(started);
        assertEquals("Beta Motors Finance", ((EditText) editor.findViewById(R.id.txtFinanceHeadoffice)).getText().toString());
        ((EditText) editor.findViewById(R.id.txtBranchName)).setText("Araria");
        ((EditText) editor.findViewById(R.id.txtFirstContactDetails)).setText("K. Paswan 9100000009");
        ((EditText) editor.findViewById(R.id.txtAddress)).setText("Court Road, Araria");
        clickText(editor, "Submit");
        assertEquals("Record Save Sucessfully", awaitToast());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Finance 2 held Purnia City and Forbesganj, and the new branch is appended after them.
        assertEquals(Arrays.asList("Purnia City", "Forbesganj", "Araria"), rows(list));
        search(list, "ARA");
        assertEquals(Arrays.asList("Araria"), rows(list));
        Branch[] onServer = new Gson().fromJson(call("GET", "api/Branches/GetBranches/2", auth, null), Branch[].class);
        // The newest branch is taken as the last one in the server's list for finance 2.
        Branch made = onServer[onServer.length - 1];
        assertEquals("Araria", made.BranchName);
        assertEquals("K. Paswan 9100000009", made.FirstContactDetails);
    }
    // endregion

    // region rules
    @Test
    public void adminPinRefusals() throws Exception {
        signInSubscribed(ADMIN, ADMIN_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnManageSeizer).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText pin = sheet.findViewById(R.id.txtPassword);
        View login = sheet.findViewById(R.id.bsdbtnLogin);
        // An empty PIN is stopped on the form with a field error.
        login.performClick();
        assertEquals("Enter password", ((TextInputLayout) sheet.findViewById(R.id.txtIPassword)).getError().toString());

        pin.setText("1234");
        login.performClick();
        // A wrong PIN gives a toast, clears the field error and leaves the sheet open for another
        // try.
        assertEquals("Invalid admin pin.", awaitToast());
        assertNull(((TextInputLayout) sheet.findViewById(R.id.txtIPassword)).getError());
        assertTrue(sheet.isShowing());

        ShadowToast.reset();
        // With the server stopped, even the right PIN gives the network error and no screen
        // starts.
        server.stop();
        pin.setText(ADMIN_PIN);
        login.performClick();
        assertEquals(app.getString(R.string.error_internet_not_connected), awaitToast());
        assertNull(nextStarted(main));
    }

    @Test
    public void nonAdminSeesNoAdminPanelAndIsRefused() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manage button is hidden for a non-admin.
        assertEquals(View.GONE, main.findViewById(R.id.btnManageSeizer).getVisibility());
        ShadowToast.reset();
        SeizersListActivity list = Robolectric.buildActivity(SeizersListActivity.class).setup().get();
        // Opening the users list directly is still refused by the server, and the list stays
        // empty.
        assertEquals(app.getString(R.string.error_unauthorized), awaitToast());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void subscriptionRefusals() throws Exception {
        admin();
        CreateSubscriptionActivity form = subscriptionForm();
        Button save = form.findViewById(R.id.btnSave);
        ((EditText) form.findViewById(R.id.txtAmount)).setText("");
        save.performClick();   // an empty amount is refused on the form
        assertEquals("Enter valid amount", String.valueOf(((EditText) form.findViewById(R.id.txtAmount)).getError()));
        // A refusal on the form keeps the button enabled and sends nothing, so the server still
        // has no subscription.
        assertTrue(save.isEnabled());
        assertEquals(0, subscriptions(2).length);
        ((EditText) form.findViewById(R.id.txtFrom)).setText("01-02-2025");
        ((EditText) form.findViewById(R.id.txtAmount)).setText("100");
        save.performClick();
        // The From date is typed day-first, a format the server refuses.
        assertEquals(MISMATCH, awaitToast());   // the server refuses a malformed From date with 400

        ShadowToast.reset();
        // An active subscription seeded straight on the server makes the form's next save a
        // duplicate.
        addSubscription(2, App.GetCurrentDate_Server_Format());
        ((EditText) form.findViewById(R.id.txtFrom)).setText(App.GetCurrentDate_Server_Format());
        save.performClick();
        assertEquals("There is an active subscription found. you can not add subscription.", awaitToast());
        assertFalse(form.isFinishing());
        assertTrue(save.isEnabled());
        assertEquals("SAVE", save.getText().toString());
        // Only the seeded subscription exists, so the refused save added nothing.
        assertEquals(1, subscriptions(2).length);
    }

    @Test
    public void formInputChecks() throws Exception {
        admin();
        FinanceEditorActivity finance = Robolectric.buildActivity(FinanceEditorActivity.class).setup().get();
        clickText(finance, "Submit");
        // An empty name is stopped on the form. Spaces alone pass the form, and the server refuses
        // them.
        assertEquals("Enter Finance Name", error(finance, R.id.txtIFinanceName));
        ((EditText) finance.findViewById(R.id.txtFinanceName)).setText("   ");
        clickText(finance, "Submit");   // spaces pass the form; the server refuses them with 400
        assertNull(error(finance, R.id.txtIFinanceName));
        assertEquals(MISMATCH, awaitToast());
        assertFalse(finance.isFinishing());

        ShadowToast.reset();
        BranchEditorActivity branch = launch(new Intent(app, BranchEditorActivity.class).putExtra("FinanceId", 1).putExtra("FinanceName", "Alpha Finance"));
        clickText(branch, "Submit");
        // An empty branch name is stopped on the form.
        assertEquals("Enter Branch Name", error(branch, R.id.txtIBranchName));
        // in picker mode the list has FinanceId 0, which the server refuses
        BranchEditorActivity picked = launch(new Intent(app, BranchEditorActivity.class));
        ((EditText) picked.findViewById(R.id.txtBranchName)).setText("Nowhere");
        clickText(picked, "Submit");
        assertEquals(MISMATCH, awaitToast());
        assertFalse(picked.isFinishing());

        ShadowToast.reset();
        CreateFeedbackActivity feedback = launch(new Intent(app, CreateFeedbackActivity.class).putExtra("MobileNo", SEIZER));
        feedback.findViewById(R.id.btnSubmit).performClick();
        // The Adhar number is checked first on the feedback form.
        assertEquals("Enter AdharCard Number", error(feedback, R.id.txtIAdharCardNo));

        // a firm with no feedback portal cannot open the feedback form
        App.GetFirm(app).FeedbackPortalFirmId = 0;
        SeizerManagerActivity m = openUser(SEIZER);
        menu(m, R.id.menu_add_feedback);
        // The check happens before any screen starts, so the toast is read at once rather than
        // awaited.
        assertEquals("Your app is not configured to submit feedbacks on portal. Please contact software support team", toast());
        assertNull(nextStarted(m));
    }
    // endregion
}
