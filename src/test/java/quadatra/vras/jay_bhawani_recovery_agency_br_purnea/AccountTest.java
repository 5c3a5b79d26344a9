/*
 * Drives the confirmation, photo-upload and account screens through Robolectric as a user would,
 * against the test server held in server. The tests check what the screens show, which intents
 * they start and what the server stores. Helpers build activities, click toolbar menu items, walk
 * the view tree for fields and labels, bind list rows directly, and pick pictures through the
 * cropper. Every test signs in first, because the screens' requests use the signed user's token.
 * Several tests then change that token, or stop the server, to reach the error paths.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Confirmations with their photos, and the account screens. */
public class AccountTest extends AppTestBase {

    /**
     * Extras of confirmation 1 as its list would pass them. The photo dialogs take ConfirmationId
     * from these extras, and the manager screen is expected to show the vehicle fields from them.
     */
    private static final Intent CONFIRMATION_1 = new Intent().putExtra("ConfirmationId", 1).putExtra("VehicleNo", "BR11AB1234")
            .putExtra("ChasisNo", "MA1TA2XYZ4K512345").putExtra("Model", "Bolero");

    /**
     * Runs before each test, so no screen built later meets a missing storage permission when it
     * reads a picked file or writes a download.
     */
    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // region helpers
    private static <T extends Activity> T build(Class<T> c, Intent extras) {
        // A copy is made so that setClass cannot change the caller's intent, such as the shared
        // CONFIRMATION_1.
        Intent i = extras == null ? new Intent() : new Intent(extras);
        // setup drives the activity through create, start and resume, and makes it visible, so the
        // screen has its views and has begun its first loads when it is returned.
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** Opens the screen as the user does: its card on the main screen. */
    private <T extends Activity> T fromMain(String card, Class<T> c) {
        // A new MainActivity is built on each call. The card is found by its exact label text and
        // its parent view is clicked, so the test relies on that parent taking the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (TextView t : views(main, TextView.class)) if (t.getText().toString().equals(card)) ((View) t.getParent()).performClick();
        Intent open = nextStarted(main);
        // The started intent must name the expected screen. That same intent, with all its extras,
        // then builds the screen.
        assertEquals(c.getName(), open.getComponent().getClassName());
        return build(c, open);
    }

    /**
     * Runs the menu item with the given id through the toolbar's menu as a tap would, with no need
     * to draw the menu.
     */
    private static void menu(Activity a, int id) {
        ((MaterialToolbar) a.findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A depth-first, parent-first walk, so views come out in layout order. fill and the error
     * checks in photoScreensCheckTheirInput rely on this order.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** Types the values into the screen's fields in order, the last value into any further field. */
    private static void fill(Activity a, String... values) {
        List<EditText> fields = views(a, EditText.class);
        // Math.min caps the index at the last value. For example, five fields with values "a" and
        // "b" get a, b, b, b, b.
        for (int i = 0; i < fields.size(); i++) fields.get(i).setText(values[Math.min(i, values.length - 1)]);
    }

    /** The rows a list or grid shows, as views. */
    private static List<View> rowViews(View list) {
        List<View> out = new ArrayList<>();
        // Each row gets a new holder that is created and bound here, so every item is read whether
        // or not the RecyclerView has laid it out.
        if (list instanceof RecyclerView) {
            RecyclerView.Adapter<?> a = ((RecyclerView) list).getAdapter();
            for (int i = 0; i < a.getItemCount(); i++) {
                // View type 0 is used for every row, since the adapters here use a single view
                // type.
                RecyclerView.ViewHolder h = a.createViewHolder((RecyclerView) list, 0);
                ((RecyclerView.Adapter<RecyclerView.ViewHolder>) a).bindViewHolder(h, i);
                out.add(h.itemView);
            }
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            // Passing null as convertView makes getView inflate a new row for each position, so
            // rows are never reused between positions.
            for (int i = 0; i < av.getCount(); i++) out.add(av.getAdapter().getView(i, null, av));
        }
        return out;
    }

    /** The given line of each row that a list or grid shows. */
    private static List<String> rows(View list, int lineId) {
        List<String> out = new ArrayList<>();
        // A hidden line reads as an empty string, since SetLines gives it a null text.
        for (View row : rowViews(list)) out.add(((TextView) row.findViewById(lineId)).getText().toString());
        return out;
    }

    /** Draws the picture as the screen would, which starts Ion's load; answers its width once it is there. */
    private static int drawnWidth(ImageView v) {
        // Drawing onto a throwaway bitmap triggers the load. The canvas size does not affect the
        // width read afterwards.
        v.getDrawable().draw(new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        // The intrinsic width stays 0 until the bitmap arrives. The expected widths, such as 96,
        // come from the test picture written by picture(true).
        await(() -> v.getDrawable().getIntrinsicWidth() > 0);
        return v.getDrawable().getIntrinsicWidth();
    }

    /** Waits until the screen's own requests (its list loads) have answered. */
    private void settle(Activity a) {
        // Counts only the requests grouped under this activity, so uploads left over from other
        // screens do not delay it.
        await(() -> Ion.getDefault(app).getPendingRequestCount(a) == 0);
    }

    /** A small JPEG, or bytes that are no picture. */
    private File picture(boolean readable) throws Exception {
        // Created in the app's cache directory, so the file sits inside app storage when the
        // screen reads it back.
        File f = File.createTempFile("picked", ".jpg", app.getCacheDir());
        // The 96×80 size is what later checks compare against, through drawnWidth.
        if (readable) ImageIO.write(new BufferedImage(96, 80, BufferedImage.TYPE_INT_RGB), "jpg", f);
        else Files.write(f.toPath(), "no picture".getBytes());
        return f;
    }

    /** Picks a picture as the user does: Select image starts the cropper, whose picker answers with the file. */
    private void pick(Activity screen, File picture) {
        // The screen starts the cropper. The cropper is then built from the exact intent the
        // screen sent.
        menu(screen, R.id.menu_select_image);
        Intent crop = shadowOf(screen).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Answers the cropper's own picker request with the file, as a gallery would.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The cropper's result goes back to the screen under the original crop intent, so the
        // screen treats it as the cropper's answer.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Clicks Send and waits until the screen closes or shows a toast; answers its result. */
    private static Intent send(Activity screen) {
        // Toasts are cleared first, so an older toast cannot end the wait early.
        ShadowToast.reset();
        menu(screen, R.id.menu_send);
        await(() -> screen.isFinishing() || toast() != null);
        // Robolectric returns null here when the screen set no result, for example after a
        // refusal.
        return shadowOf(screen).getResultIntent();
    }

    /** A photo screen with a picture picked and its fields filled. */
    private <T extends Activity> T ready(Class<T> c, Intent extras, String... values) throws Exception {
        // Picks a readable picture, then fills the fields in layout order. Callers give the values
        // in that order, such as bank, IFSC, account, mobile number and UPI ids for the QR screen.
        T screen = build(c, extras);
        pick(screen, picture(true));
        fill(screen, values);
        return screen;
    }

    private static List<String> titles(String json) {
        List<String> out = new ArrayList<>();
        // Keeps the server's order, so the tests compare it directly with the order of the
        // screen's rows.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) out.add(e.getAsJsonObject().get("Title").getAsString());
        return out;
    }
    // endregion

    // region jobs
    @Test
    public void myConfirmedVehiclesOpenOne() throws Exception {
        // The signed-in seizer is expected to own exactly two confirmations on the test server.
        signIn(SEIZER, SEIZER_DEVICE);
        MyConfirmationsListActivity a = fromMain("My confirmed vehicles", MyConfirmationsListActivity.class);
        AdapterView<?> grid = a.findViewById(R.id.gridview);
        // The grid fills only after its request answers, so the test waits for exactly two rows
        // before reading them.
        await(() -> grid.getCount() == 2);
        assertEquals(List.of("BR11AB1234", "BR-39-C-5678"), rows(grid, R.id.lblLine1));
        // Position 1 and id 1 agree, because RowsAdapter returns each position as its item id.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent open = nextStarted(a);
        assertEquals(ConfirmedVehicleManagerActivity.class.getName(), open.getComponent().getClassName());
        // Every extra comes from the second row, so the activity must copy each field of the
        // tapped item into the intent.
        assertEquals(2, open.getIntExtra("ConfirmationId", 0));
        assertEquals("BR-39-C-5678", open.getStringExtra("VehicleNo"));
        assertEquals("ME4JC85AKLT056781", open.getStringExtra("ChasisNo"));
        assertEquals("Activa 6G", open.getStringExtra("Model"));
        assertEquals(2, open.getIntExtra("ConfirmationStatusId", 0));
        assertEquals("Ok for repo", open.getStringExtra("ConfirmationStatusName"));
    }

    @Test
    public void confirmedVehicleShowsItsPhotosAndDocuments() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        // Two photos and then two documents are uploaded, one screen each, so each list on the
        // manager screen has content in upload order.
        for (String title : new String[]{"Front", "Rear"}) send(ready(VehiclePhotoDialogActivity.class, CONFIRMATION_1, title));
        for (String title : new String[]{"RC", "Insurance"}) send(ready(DocumentPhotoDialogActivity.class, CONFIRMATION_1, title));
        ConfirmedVehicleManagerActivity m = build(ConfirmedVehicleManagerActivity.class, CONFIRMATION_1);
        assertEquals("BR11AB1234", text(m, R.id.lblVehicleNo));
        assertEquals("MA1TA2XYZ4K512345", text(m, R.id.lblChassisNo));
        assertEquals("Bolero", text(m, R.id.lblModel));
        // An engine number that is absent from the extras shows as "-".
        assertEquals("-", text(m, R.id.lblEngineNo));
        // Both lists load from the server after the screen is created, so rows are read only once
        // the screen's requests have finished.
        settle(m);
        assertEquals(List.of("Front", "Rear"), rows(m.findViewById(R.id.lvList), R.id.lblLine1));
        assertEquals(List.of("RC", "Insurance"), rows(m.findViewById(R.id.lvDocumentsList), R.id.lblLine1));
    }

    @Test
    public void addVehiclePhoto() throws Exception {
        // Vehicle photos go to the first list, lvList.
        addPhotoFromManager(R.id.menu_add_vehicle_photo, VehiclePhotoDialogActivity.class, R.id.lvList);
    }

    @Test
    public void addDocumentPhoto() throws Exception {
        // Document photos go to the second list, lvDocumentsList.
        addPhotoFromManager(R.id.menu_add_documents, DocumentPhotoDialogActivity.class, R.id.lvDocumentsList);
    }

    /**
     * Shared by both add tests. The manager opens the dialog with the confirmation id, the dialog
     * uploads, and the dialog's result handed back to the manager adds the new row.
     */
    private void addPhotoFromManager(int menuId, Class<? extends Activity> dialog, int listId) throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        ConfirmedVehicleManagerActivity m = build(ConfirmedVehicleManagerActivity.class, CONFIRMATION_1);
        // The manager's own load must finish first, so that the row checked later comes from the
        // result and not from a late load.
        settle(m);
        menu(m, menuId);
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(dialog.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("ConfirmationId", 0));
        Activity d = build(dialog, open);
        // The dialog shows the vehicle number it received as the toolbar subtitle.
        assertEquals("BR11AB1234", ((MaterialToolbar) d.findViewById(R.id.materialToolbar)).getSubtitle().toString());
        pick(d, picture(true));
        // Picking a picture reports its file size as a toast before any upload.
        assertTrue(toast().startsWith("File size: "));
        fill(d, "Left side");
        Intent result = send(d);
        // A successful send closes the dialog.
        assertTrue(d.isFinishing());
        String file = result.getStringExtra("FileName");
        // On success the toast is the stored file name, the same one returned in FileName.
        assertEquals(file, toast());
        shadowOf(m).receiveResult(open, Activity.RESULT_OK, result);
        // The row is read right after the result, with no wait, so the manager must add it at
        // once.
        assertEquals(List.of("Left side"), rows(m.findViewById(listId), R.id.lblLine1));
        // 96 is the width of the test JPEG, so the row's picture was loaded from the uploaded
        // file.
        assertEquals(96, drawnWidth(rowViews(m.findViewById(listId)).get(0).findViewById(R.id.imgPhoto)));
    }

    @Test
    public void myAccountShowsDetailsSubscriptionKycsAndPicture() throws Exception {
        // signInSubscribed is expected to give a 30-day subscription from today, which the From,
        // Till and remaining-days labels show.
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        // The KYCs and the profile picture are uploaded before the account screen exists, so it
        // shows them on its first load.
        for (String t : new String[]{"Adhar front page", "PAN front page"}) send(ready(KYCPhotoDialogActivity.class, new Intent().putExtra("Title", t)));
        send(ready(ProfilePictureDailogActivity.class, null));
        // Signs in again after the uploads, before the account screen reads the signed user.
        signIn(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = fromMain("My account", MyAccountActivity.class);
        assertEquals("Suresh", text(a, R.id.lblFirstName));
        assertEquals("Kumar", text(a, R.id.lblMiddleName));
        assertEquals("Yadav", text(a, R.id.lblLastName));
        assertEquals(SEIZER, text(a, R.id.lblMobileNo));
        assertEquals("Bihar", text(a, R.id.lblState));
        assertEquals("Purnia", text(a, R.id.lblDistrict));
        assertEquals("Kasba", text(a, R.id.lblTehsil));
        assertEquals("854330", text(a, R.id.lblPincode));
        assertEquals("Near Kali Mandir", text(a, R.id.lblAddress));
        assertEquals(LocalDate.now().toString(), text(a, R.id.lblFrom));
        assertEquals(LocalDate.now().plusDays(30).toString(), text(a, R.id.lblTill));
        assertEquals("Rem. Days: 30", text(a, R.id.lblRemainingDays));
        // The profile picture uploaded above is expected to draw 80 wide.
        assertEquals(80, drawnWidth(a.findViewById(R.id.img_profile)));
        settle(a);
        // The KYC rows appear in upload order once the screen's requests have settled.
        assertEquals(List.of("Adhar front page", "PAN front page"), rows(a.findViewById(R.id.lvList), R.id.lblLine1));
    }

    @Test
    public void myAccountTransactions() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = build(MyAccountActivity.class, null);
        // The transactions menu starts the transactions screen and also finishes the account
        // screen.
        menu(a, R.id.menu_my_account_transaction);
        Intent open = nextStarted(a);
        assertTrue(a.isFinishing());
        MyAccountTransactionsActivity t = build(MyAccountTransactionsActivity.class, open);
        AdapterView<?> grid = t.findViewById(R.id.gridview);
        // The grid fills from a request, so the test waits for both rows before reading them.
        await(() -> grid.getCount() == 2);
        assertEquals(List.of("Amount: 1000.00   Balance: 1000.00", "Amount: 500.00   Balance: 1500.00"), rows(grid, R.id.lblLine3));
    }

    @Test
    public void changeMyProfilePicture() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = build(MyAccountActivity.class, null);
        menu(a, R.id.menu_change_profile_pic);
        Intent open = shadowOf(a).getNextStartedActivity();
        ProfilePictureDailogActivity p = ready(ProfilePictureDailogActivity.class, open);
        Intent result = send(p);
        String file = result.getStringExtra("FileName");
        // The new file name is also written into the stored signed user, not only returned.
        assertEquals(file, App.GetSignedAppUser(app).ProfileImage);
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, result);
        // The account screen reloads the picture from the result it receives, without being
        // rebuilt.
        assertEquals(80, drawnWidth(a.findViewById(R.id.img_profile)));
    }

    /** Each KYC type button sends its own Title, and MyAccount lists what came back. */
    @Test
    public void addKycPhotoOfEachType() throws Exception {
        // The token is kept so the KYCs can be read straight from the server once the screens are
        // done.
        String token = signIn(SEIZER, SEIZER_DEVICE).GetBearerToken();
        MyAccountActivity a = build(MyAccountActivity.class, null);
        // Lets the first load finish, so the rows checked later come from the three results
        // received.
        settle(a);
        String[] titles = {"Adhar front page", "Adhar back page", "PAN front page"};
        for (int i = 0; i < 3; i++) {
            menu(a, R.id.menu_kyc_pic);
            Intent type = shadowOf(a).getNextStartedActivity();
            KYCTypeDialogActivity k = build(KYCTypeDialogActivity.class, type);
            // Button i of the type dialog must give titles[i], so the buttons' layout order has to
            // match the array.
            views(k, Button.class).get(i).performClick();
            Intent open = shadowOf(k).getNextStartedActivity();
            // The type dialog closes and forwards its result, so the photo screen's answer reaches
            // the account screen under the intent that started the type dialog. That is why
            // receiveResult uses type here.
            assertTrue(k.isFinishing());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
            KYCPhotoDialogActivity p = ready(KYCPhotoDialogActivity.class, open);
            assertEquals(titles[i], ((MaterialToolbar) p.findViewById(R.id.materialToolbar)).getTitle().toString());
            shadowOf(a).receiveResult(type, Activity.RESULT_OK, send(p));
        }
        // Each result adds its row at once, in the order sent.
        assertEquals(List.of(titles), rows(a.findViewById(R.id.lvList), R.id.lblLine1));
        String kycs = call("GET", "api/AppUsers/GetMyKYCs", token, null);
        // The server keeps the same titles in the same order.
        assertEquals(List.of(titles), titles(kycs));
        // Row 2 is the third upload, the PAN picture, loaded at the test JPEG's width.
        assertEquals(96, drawnWidth(rowViews(a.findViewById(R.id.lvList)).get(2).findViewById(R.id.imgPhoto)));
    }

    @Test
    public void uploadBankQrCodeAndUpiDetails() throws Exception {
        String token = signIn(SEIZER, SEIZER_DEVICE).GetBearerToken();
        MyAccountActivity a = build(MyAccountActivity.class, null);
        menu(a, R.id.menu_qrcode_pic);
        Intent open = shadowOf(a).getNextStartedActivity();
        // The values follow the field order: bank name, IFSC, account number, mobile number and
        // UPI ids.
        UserQRCodePhotoActivity q = ready(UserQRCodePhotoActivity.class, open, "Canara Bank", "CNRB0000001", "110022003300", "9000000002", "suresh@cnrb");
        Intent result = send(q);
        assertTrue(q.isFinishing());
        assertEquals("Canara Bank", result.getStringExtra("Title"));
        // AppUserId 2 is the seizer's id, which the ID card also shows as "2".
        assertEquals(2, result.getIntExtra("AppUserId", 0));
        JsonArray all = JsonParser.parseString(call("GET", "api/PaymentMethods/GetQRCodePhotosList", token, null)).getAsJsonArray();
        // The last element is taken as the newest entry, so this check assumes the server lists
        // the latest upload last.
        JsonObject mine = all.get(all.size() - 1).getAsJsonObject();
        // The AppUserKycId extra carries the new QR code's id.
        assertEquals(result.getStringExtra("AppUserKycId"), mine.get("UserQRCodeId").getAsString());
        // Each stored field must hold the value typed into its own field.
        assertEquals("CNRB0000001 110022003300 9000000002 suresh@cnrb", mine.get("IFSCCode").getAsString() + " " + mine.get("Accno").getAsString()
                + " " + mine.get("MobileNo").getAsString() + " " + mine.get("UPIIDs").getAsString());
        // The picture file itself is fetched without a token, under the same path
        // QRCodeListAdapter builds.
        assertFalse(call("GET", "DbContents/AppUsers/2/QRCodes/" + result.getStringExtra("QRFileName"), null, null).isEmpty());
    }

    @Test
    public void downloadMyIdCardPdfAndOpenIt() throws Exception {
        // Points the public directories at external storage, so the test can read the written file
        // back.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        signIn(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = build(MyAccountActivity.class, null);
        menu(a, R.id.menu_download_id_card);
        DownloaderActivity d = build(DownloaderActivity.class, nextStarted(a));
        assertEquals("Downloaded to Downloads/my_id_card.pdf", awaitToast());
        // The file lies in a VRASAndroidApp folder inside the public Downloads directory, and it
        // must start with the PDF signature.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VRASAndroidApp/my_id_card.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        Button open = d.findViewById(R.id.btnOpen);
        // Open is enabled only after a successful download.
        assertTrue(open.isEnabled());
        open.performClick();
        Intent view = nextStarted(d);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The viewer gets a content URI with read permission, so it can open the PDF without file
        // access of its own.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver shows that it serves the downloaded file.
        assertTrue(new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()).startsWith("%PDF"));

        // A second visit deletes the old file, then downloads it again.
        ShadowToast.reset();
        menu(a, R.id.menu_download_id_card);
        DownloaderActivity again = build(DownloaderActivity.class, nextStarted(a));
        // Waits on this exact toast text, since a different toast must not end the wait.
        await(() -> "Downloaded to Downloads/my_id_card.pdf".equals(toast()));
        assertTrue(again.findViewById(R.id.btnOpen).isEnabled());
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));

        // A download the server refuses is reported, and Open stays off.
        App.GetSignedAppUser(app).Token = "unknown";
        ShadowToast.reset();
        menu(a, R.id.menu_download_id_card);
        DownloaderActivity refused = build(DownloaderActivity.class, nextStarted(a));
        await(() -> app.getString(R.string.error_unknown).equals(toast()));
        assertEquals(app.getString(R.string.error_unknown), toast());
        // After a refusal Open stays disabled.
        assertFalse(refused.findViewById(R.id.btnOpen).isEnabled());
    }

    @Test
    public void viewMyIdCard() throws Exception {
        signInSubscribed(SEIZER, SEIZER_DEVICE);
        MyAccountActivity a = build(MyAccountActivity.class, null);
        menu(a, R.id.menu_view_idcard);
        ViewIdCardActivity v = build(ViewIdCardActivity.class, nextStarted(a));
        // The card shows the first and last name without the middle name.
        assertEquals("Suresh Yadav", text(v, R.id.lblname));
        // The user id appears as the employee id.
        assertEquals("2", text(v, R.id.lblempid));
        assertEquals(LocalDate.now().toString(), text(v, R.id.lblfromdate));
        assertEquals(LocalDate.now().plusDays(30).toString(), text(v, R.id.lbltodate));
        // The Expired label is hidden while the subscription runs.
        assertEquals(View.GONE, v.findViewById(R.id.lblexpired).getVisibility());
        assertEquals("Demo Recovery Agency", text(v, R.id.lbl_firm_name));
        // Firm contacts are joined with ", ".
        assertEquals("9000000001, 9000000009", text(v, R.id.lbl_firm_contact));
    }
    // endregion

    // region rules
    @Test
    public void withoutSubscriptionAccountAndIdCardShowExpired() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        // Without a subscription, remaining days show as 0.
        assertEquals("Rem. Days: 0", text(build(MyAccountActivity.class, null), R.id.lblRemainingDays));
        ViewIdCardActivity v = build(ViewIdCardActivity.class, null);
        // Without a subscription, the card reads Expired and both date labels are hidden.
        assertEquals("Expired", text(v, R.id.lblexpired));
        assertEquals(View.GONE, v.findViewById(R.id.lblfromdate).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lbltodate).getVisibility());
    }

    /** Clicks Send where the screen's own checks refuse: no upload starts; answers the toast, if any. */
    private static String refused(Activity s) {
        ShadowToast.reset();
        menu(s, R.id.menu_send);
        // The progress view still being GONE right after the click shows that the check refused
        // before any request started.
        assertEquals(View.GONE, s.findViewById(R.id.mdc_progress).getVisibility());
        // Returns null when no toast was shown, as with a missing title.
        return toast();
    }

    @Test
    public void photoScreensCheckTheirInput() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        for (Class<? extends Activity> c : List.of(VehiclePhotoDialogActivity.class, DocumentPhotoDialogActivity.class)) {
            Activity s = build(c, CONFIRMATION_1);
            TextInputLayout title = s.findViewById(R.id.txtIPhotoTitle);
            // The title is checked before the photo. With no title only the field error shows, and
            // there is no toast.
            assertNull(refused(s));
            assertEquals("Enter title", title.getError().toString());
            fill(s, "Front");
            // Once a title is given, its error clears and the missing photo is reported.
            assertEquals("Select photo", refused(s));
            assertNull(title.getError());
        }
        assertEquals("Select photo", refused(build(KYCPhotoDialogActivity.class, new Intent().putExtra("Title", "PAN front page"))));
        assertEquals("Select photo", refused(build(ProfilePictureDailogActivity.class, null)));
        UserQRCodePhotoActivity q = build(UserQRCodePhotoActivity.class, null);
        // The QR screen checks its picture before its fields.
        assertEquals("Select QRCode photo", refused(q));
        pick(q, picture(true));
        refused(q);
        List<String> errors = new ArrayList<>();
        for (TextInputLayout l : views(q, TextInputLayout.class)) errors.add(String.valueOf(l.getError()));
        // With a picture but empty fields, every field gets its own error, read in layout order.
        assertEquals(List.of("Enter Bank Name.", "Enter IFSC Code", "Enter Account Number", "Enter Mobile Number", "Enter UPIIDs"), errors);
    }

    @Test
    public void unreadablePictureIsRefused() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        // Makes Robolectric refuse bytes that are not a real image, so the unreadable file fails
        // to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        List<Activity> screens = List.of(build(VehiclePhotoDialogActivity.class, CONFIRMATION_1), build(DocumentPhotoDialogActivity.class, CONFIRMATION_1),
                build(KYCPhotoDialogActivity.class, new Intent().putExtra("Title", "PAN front page")), build(UserQRCodePhotoActivity.class, null));
        for (Activity s : screens) {
            pick(s, picture(false));
            // These four screens report the same capture error and keep an empty preview.
            assertEquals("Error occured while capturing image", toast());
            assertNull(((ImageView) s.findViewById(R.id.img_preview)).getDrawable());
        }
        ProfilePictureDailogActivity p = build(ProfilePictureDailogActivity.class, null);
        pick(p, picture(false));
        // The profile picture screen reports its own message and still counts as having no photo.
        assertTrue(toast().startsWith("Cannot read the image"));
        assertEquals("Select photo", refused(p));
    }

    /** The four list screens, opened as their callers open them. */
    private static final List<Class<? extends Activity>> LISTS = List.of(MyConfirmationsListActivity.class,
            ConfirmedVehicleManagerActivity.class, MyAccountActivity.class, MyAccountTransactionsActivity.class);

    /** The five photo screens, each with a picture picked and its fields filled. */
    private List<Activity> readyPhotoScreens() throws Exception {
        // The QR screen gets "x" in every field, because fill repeats the last value.
        return List.of(ready(VehiclePhotoDialogActivity.class, CONFIRMATION_1, "Front"), ready(DocumentPhotoDialogActivity.class, CONFIRMATION_1, "RC"),
                ready(ProfilePictureDailogActivity.class, null), ready(KYCPhotoDialogActivity.class, new Intent().putExtra("Title", "PAN front page")),
                ready(UserQRCodePhotoActivity.class, null, "x"));
    }

    /** Each screen shows the message and stays open; each list screen shows it on opening. */
    private void assertEachSays(List<Activity> screens, int message) {
        for (Activity s : screens) {
            // Each photo screen must show the message and stay open. The class name labels a
            // failing assertion.
            send(s);
            assertEquals(s.getClass().getSimpleName(), app.getString(message), toast());
            assertFalse(s.isFinishing());
        }
        for (Class<? extends Activity> c : LISTS) {
            ShadowToast.reset();
            // Each list screen is built fresh with CONFIRMATION_1 and must report the same message
            // while loading.
            build(c, CONFIRMATION_1);
            assertEquals(c.getSimpleName(), app.getString(message), awaitToast());
        }
    }

    @Test
    public void serverRefusalsAreReported() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        // Confirmation 3 is expected to belong to another user, so uploads against it are refused
        // as bad requests.
        Intent others = new Intent(CONFIRMATION_1).putExtra("ConfirmationId", 3);
        for (Class<? extends Activity> c : List.of(VehiclePhotoDialogActivity.class, DocumentPhotoDialogActivity.class)) {
            Activity s = ready(c, others, "Front");
            send(s);
            assertEquals(app.getString(R.string.error_bad_request), toast());
            // Only the document screen is checked for hiding its progress view after the refusal.
            if (s instanceof DocumentPhotoDialogActivity) assertEquals(View.GONE, s.findViewById(R.id.mdc_progress).getVisibility());
            assertFalse(s.isFinishing());
        }
        signIn(DEMO, "23101990");
        send(ready(ProfilePictureDailogActivity.class, null));
        // The demo account's profile picture upload is refused as unprocessable.
        assertEquals(app.getString(R.string.error_unprocessable_entity), toast());
        // With an invalid token, every photo screen and every list screen reports unauthorized.
        App.GetSignedAppUser(app).Token = "unknown";
        assertEachSays(readyPhotoScreens(), R.string.error_unauthorized);
    }

    @Test
    public void noConnectionIsReported() throws Exception {
        signIn(SEIZER, SEIZER_DEVICE);
        // The screens are prepared first, because picking and filling need no server.
        List<Activity> screens = readyPhotoScreens();
        // With the server stopped, only sending and list loading meet the lost connection.
        server.stop();
        server = null;
        assertEachSays(screens, R.string.error_internet_not_connected);
    }
    // endregion
}
