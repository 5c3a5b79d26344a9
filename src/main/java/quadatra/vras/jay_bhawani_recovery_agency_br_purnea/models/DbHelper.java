/*
 * Keeps the app's local SQLite store: one-row tables for the firm, the signed-in user as JSON, the
 * settings and the last sync time, plus the offline Records copy and a queue of vehicle details
 * views. getInstance hands out one helper bound to the application context, so every caller works
 * on the same database. A sync replaces Records and LastSyncOn in one transaction, searches read
 * Records by the 4-digit group or the chassis suffix, and sign-out clears the user, records, queue
 * and sync time together. The one-row tables are addressed by Id = 1 throughout.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local database: the firm, the signed-in user, the settings, the offline copy of the records
 * with the time of the last sync, and the vehicle details views waiting for upload. One instance
 * per application, shared by the UI thread and the background services.
 */
public class DbHelper extends SQLiteOpenHelper {

    //region Variables
    private static final String DATABASE_NAME = "vras.db";
    /**
     * Raising this number makes onUpgrade drop and rebuild every table, so all stored data, the
     * user and the offline records included, is lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The one shared helper; replaced only when getInstance is given a different application
     * context.
     */
    private static DbHelper _Instance;
    /**
     * Application context only, so the long-lived singleton never keeps an Activity alive.
     */
    private final Context _Context;
    /**
     * Turns SignedAppUser and RecordDetails into text columns and back.
     */
    private final Gson gson = new Gson();
    //endregion

    private DbHelper(Context context) {
        // The null factory means default cursors; the database file is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _Context = context;
    }

    /**
     * Synchronized so that two threads, such as the UI and the sync worker, cannot both create a
     * helper at once.
     */
    public static synchronized DbHelper getInstance(Context context) {
        // Any Context may be passed; only its application context is kept and compared.
        Context appContext = context.getApplicationContext();
        if (_Instance == null || _Instance._Context != appContext) {
            // The old helper is closed before being replaced so its open database is released.
            if (_Instance != null) _Instance.close();
            _Instance = new DbHelper(appContext);
        }
        return _Instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Firm (Id INTEGER PRIMARY KEY, FirmName TEXT, Address TEXT, ContactNos TEXT, FeedbackPortalFirmId INTEGER, BillingTypeId INTEGER, BillingAmount REAL)");
        db.execSQL("CREATE TABLE LoggedDetails (Id INTEGER PRIMARY KEY, SignedAppUser TEXT)");
        db.execSQL("CREATE TABLE Settings (Id INTEGER PRIMARY KEY, OfflineSearch INTEGER, TwoColumnsList INTEGER, HyphenatedVRN INTEGER, KeepFilterTermOnSearch INTEGER, ScrollToTopOnSearch INTEGER)");
        // Seeds row 1 with every switch off, so the updates by Id = 1 in SetSetting always find a
        // row to change.
        db.execSQL("INSERT INTO Settings VALUES (1, 0, 0, 0, 0, 0)");
        db.execSQL("CREATE TABLE SyncInfo (Id INTEGER PRIMARY KEY, LastSyncOn TEXT)");
        // Seeds an empty LastSyncOn so the update in SetLastSyncOn has a row to change.
        db.execSQL("INSERT INTO SyncInfo VALUES (1, '')");
        // VrnDigits holds the 4-digit group of VehicleNo that a vrn search matches; Details holds
        // the whole record as JSON.
        db.execSQL("CREATE TABLE Records (RecordId TEXT PRIMARY KEY, VehicleNo TEXT, ChasisNo TEXT, Model TEXT, VrnDigits TEXT, Details TEXT)");
        // Serves the equality lookup on VrnDigits in the vrn branch of GetRecordsByTerm.
        db.execSQL("CREATE INDEX IX_Records_VrnDigits ON Records (VrnDigits)");
        // rowid of this table gives the order GetVehicleDetailsViews returns.
        db.execSQL("CREATE TABLE VehicleDetailsViews (VehicleDetailsViewId TEXT PRIMARY KEY, VehicleNo TEXT, ChasisNo TEXT, Model TEXT, Latitude REAL, Longitude REAL, ViewedOn TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and rebuilt whatever the two versions are, and onCreate then
        // reseeds the settings and sync rows with their defaults.
        db.execSQL("DROP TABLE IF EXISTS Firm");
        db.execSQL("DROP TABLE IF EXISTS LoggedDetails");
        db.execSQL("DROP TABLE IF EXISTS Settings");
        db.execSQL("DROP TABLE IF EXISTS SyncInfo");
        db.execSQL("DROP TABLE IF EXISTS Records");
        db.execSQL("DROP TABLE IF EXISTS VehicleDetailsViews");
        onCreate(db);
    }

    //region Firm
    public Firm GetFirm() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FirmName, Address, ContactNos, FeedbackPortalFirmId, BillingTypeId, BillingAmount FROM Firm WHERE Id = 1", null)) {
            // No row before InsertFirm has run once, so callers get null.
            if (!c.moveToFirst()) return null;
            Firm firm = new Firm();
            firm.FirmName = c.getString(0);
            firm.Address = c.getString(1);
            firm.ContactNos = c.getString(2);
            firm.FeedbackPortalFirmId = c.getInt(3);
            firm.BillingTypeId = c.getInt(4);
            firm.BillingAmount = c.getDouble(5);
            return firm;
        }
    }

    public void InsertFirm(Firm firm) {
        ContentValues values = GetFirmValues(firm);
        // The fixed Id 1 with REPLACE keeps at most one firm row; a later insert overwrites it.
        values.put("Id", 1);
        // Unlike SetFirm, the billing fields are written here.
        values.put("BillingTypeId", firm.BillingTypeId);
        values.put("BillingAmount", firm.BillingAmount);
        getWritableDatabase().insertWithOnConflict("Firm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates the fields the new-data check reports; the billing fields stay as stored.
     */
    public void SetFirm(Firm firm) {
        // Changes nothing if InsertFirm never created row 1.
        getWritableDatabase().update("Firm", GetFirmValues(firm), "Id = 1", null);
    }

    private ContentValues GetFirmValues(Firm firm) {
        ContentValues values = new ContentValues();
        values.put("FirmName", firm.FirmName);
        values.put("Address", firm.Address);
        values.put("ContactNos", firm.ContactNos);
        values.put("FeedbackPortalFirmId", firm.FeedbackPortalFirmId);
        return values;
    }
    //endregion

    //region Signed-in user
    public void InsertLoggedDetails(SignedAppUser signedAppUser) {
        ContentValues values = new ContentValues();
        values.put("Id", 1);
        // The whole user, token and subscription included, is stored as one JSON string in row 1,
        // replacing any earlier one.
        values.put("SignedAppUser", gson.toJson(signedAppUser));
        getWritableDatabase().insertWithOnConflict("LoggedDetails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored signed-in user, or null when signed out.
     */
    public SignedAppUser GetLoggedDetails() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT SignedAppUser FROM LoggedDetails WHERE Id = 1", null)) {
            if (!c.moveToFirst()) return null;
            // Gson reads the JSON back, so a field absent from the stored text keeps its Java
            // default.
            return gson.fromJson(c.getString(0), SignedAppUser.class);
        }
    }

    public void SetUserRights(boolean isActive, boolean isAdmin, boolean strictGPS, boolean searchSelectedFinances) {
        // Reads the stored user, changes only the four rights and writes it back; nothing happens
        // when no user is stored.
        SignedAppUser signedAppUser = GetLoggedDetails();
        if (signedAppUser == null) return;
        signedAppUser.IsActive = isActive;
        signedAppUser.IsAdmin = isAdmin;
        signedAppUser.StrictGPS = strictGPS;
        signedAppUser.SearchSelectedFinances = searchSelectedFinances;
        InsertLoggedDetails(signedAppUser);
    }

    /**
     * Signs out: removes the user, the offline records, the queued views and the sync time. The
     * firm and the settings stay, as App keeps them cached.
     */
    public void ClearAllData() {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so a failure part way leaves the user, the records and the queue all in
        // place.
        db.beginTransaction();
        try {
            db.delete("LoggedDetails", null, null);
            db.delete("Records", null, null);
            db.delete("VehicleDetailsViews", null, null);
            // Passing db keeps this update inside the same transaction.
            SetLastSyncOn(db, "");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    //endregion

    //region Settings
    public AppSettings GetSettings() {
        // Starts from all-false values, which are returned unchanged if row 1 is missing.
        AppSettings settings = new AppSettings();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT OfflineSearch, TwoColumnsList, HyphenatedVRN, KeepFilterTermOnSearch, ScrollToTopOnSearch FROM Settings WHERE Id = 1", null)) {
            if (c.moveToFirst()) {
                // Switches are stored as 0 or 1; any non-zero value reads as true.
                settings.OfflineSearch = c.getInt(0) != 0;
                settings.TwoColumnsList = c.getInt(1) != 0;
                settings.HyphenatedVRN = c.getInt(2) != 0;
                settings.KeepFilterTermOnSearch = c.getInt(3) != 0;
                settings.ScrollToTopOnSearch = c.getInt(4) != 0;
            }
        }
        return settings;
    }

    public void SetSettings_OfflineSearch(boolean value) {
        SetSetting("OfflineSearch", value);
    }

    public void SetSettings_TwoColumnsList(boolean value) {
        SetSetting("TwoColumnsList", value);
    }

    public void SetSettings_HyphenatedVRN(boolean value) {
        SetSetting("HyphenatedVRN", value);
    }

    public void SetSettings_KeepFilterTermOnSearch(boolean value) {
        SetSetting("KeepFilterTermOnSearch", value);
    }

    public void SetSettings_ScrollToTopOnSearch(boolean value) {
        SetSetting("ScrollToTopOnSearch", value);
    }

    /**
     * column is one of the five fixed names passed by the setters above, never outside input.
     */
    private void SetSetting(String column, boolean value) {
        ContentValues values = new ContentValues();
        // Writes 1 or 0, the form GetSettings reads back.
        values.put(column, value ? 1 : 0);
        getWritableDatabase().update("Settings", values, "Id = 1", null);
    }
    //endregion

    //region Offline records
    /**
     * Stores the downloaded records in place of the earlier copy and sets LastSyncOn, all or
     * nothing.
     */
    public void ReplaceRecords(List<RecordDetails> records, String lastSyncOn) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The old copy goes first; if an insert throws, endTransaction without success rolls
            // back, and the earlier copy and sync time stay.
            db.delete("Records", null, null);
            for (RecordDetails record : records) {
                ContentValues values = new ContentValues();
                values.put("RecordId", record.RecordId);
                values.put("VehicleNo", record.VehicleNo);
                values.put("ChasisNo", record.ChasisNo);
                values.put("Model", record.Model);
                // E.g. "BR11AB1234" gives "1234", since "11" is too short; the first four digits
                // in a row win, so "BR111234" gives "1112", and a number with no such run gets
                // null.
                values.put("VrnDigits", GetVrnDigits(record.VehicleNo));
                values.put("Details", gson.toJson(record));
                // REPLACE makes a repeated RecordId overwrite the earlier row instead of failing
                // the whole sync.
                db.insertWithOnConflict("Records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only after every insert succeeded, and committed together with them.
            SetLastSyncOn(db, lastSyncOn);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The 4-digit group of a vehicle number, as App.GetVehicleNoInSearchableFormated finds it.
     */
    private static String GetVrnDigits(String vehicleNo) {
        // Null in, null out; a null is stored as SQL NULL, which no vrn equality test matches.
        if (vehicleNo == null) return null;
        // find searches anywhere in the string, not only at the start.
        Matcher m = Pattern.compile("\\d{4}").matcher(vehicleNo);
        return m.find() ? m.group() : null;
    }

    /**
     * vrn: records whose vehicle number's 4-digit group equals the term, Term = VehicleNo.
     * vin: records whose chassis number ends with the term (any case), Term = ChasisNo.
     */
    public List<RecordListTermItem> GetRecordsByTerm(String term, boolean byVrn) {
        List<RecordListTermItem> list = new ArrayList<>();
        String sql;
        String arg;
        if (byVrn) {
            sql = "SELECT RecordId, VehicleNo, Model FROM Records WHERE VrnDigits = ?";
            // Exact equality, so the term must be the four digits themselves; "123" or "12345"
            // finds nothing.
            arg = term;
        } else {
            sql = "SELECT RecordId, ChasisNo, Model FROM Records WHERE ChasisNo LIKE ? ESCAPE '\\'";
            // LIKE wildcards in the term are escaped to match literally and the leading % makes a
            // suffix match; e.g. "A_1" becomes "%A\_1". SQLite LIKE ignores ASCII case by default.
            arg = "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
        // ORDER BY 2 sorts by the second selected column, VehicleNo or ChasisNo.
        try (Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY 2", new String[]{arg})) {
            while (c.moveToNext()) {
                RecordListTermItem item = new RecordListTermItem();
                item.RecordId = c.getString(0);
                item.Term = c.getString(1);
                // A null Model becomes "" so each row has text to show.
                item.Model = c.isNull(2) ? "" : c.getString(2);
                list.add(item);
            }
        }
        return list;
    }

    public RecordDetails GetRecordsDetails(String recordId) {
        // null when the id is not in the offline copy.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Details FROM Records WHERE RecordId = ?", new String[]{recordId})) {
            if (!c.moveToFirst()) return null;
            return gson.fromJson(c.getString(0), RecordDetails.class);
        }
    }

    public int GetNoOfTotalRecords() {
        // The long row count is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "Records");
    }

    /**
     * The time the last completed sync started, "" before the first one.
     */
    public String GetLastSyncOn() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT LastSyncOn FROM SyncInfo WHERE Id = 1", null)) {
            // A missing row or SQL NULL both read as "".
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    private void SetLastSyncOn(SQLiteDatabase db, String lastSyncOn) {
        ContentValues values = new ContentValues();
        values.put("LastSyncOn", lastSyncOn);
        // Takes the db so a caller inside a transaction writes through it.
        db.update("SyncInfo", values, "Id = 1", null);
    }
    //endregion

    //region Vehicle details views waiting for upload
    public void InsertVehicleDetailsView(VehicleDetailsView view) {
        ContentValues values = new ContentValues();
        values.put("VehicleDetailsViewId", view.VehicleDetailsViewId);
        values.put("VehicleNo", view.VehicleNo);
        values.put("ChasisNo", view.ChasisNo);
        values.put("Model", view.Model);
        values.put("Latitude", view.Latitude);
        values.put("Longitude", view.Longitude);
        values.put("ViewedOn", view.ViewedOn);
        // Only these seven fields are stored; the same VehicleDetailsViewId replaces the queued
        // entry rather than adding a second one.
        getWritableDatabase().insertWithOnConflict("VehicleDetailsViews", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<VehicleDetailsView> GetVehicleDetailsViews() {
        List<VehicleDetailsView> list = new ArrayList<>();
        // rowid order returns views as they were inserted; since REPLACE deletes and reinserts, a
        // replaced entry moves to the end.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT VehicleDetailsViewId, VehicleNo, ChasisNo, Model, Latitude, Longitude, ViewedOn FROM VehicleDetailsViews ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                VehicleDetailsView view = new VehicleDetailsView();
                view.VehicleDetailsViewId = c.getString(0);
                view.VehicleNo = c.getString(1);
                view.ChasisNo = c.getString(2);
                view.Model = c.getString(3);
                view.Latitude = c.getDouble(4);
                view.Longitude = c.getDouble(5);
                view.ViewedOn = c.getString(6);
                list.add(view);
            }
        }
        return list;
    }

    public void DeleteVehicleDetailsView(String vehicleDetailsViewId) {
        // Removes one queued view; an unknown id deletes nothing.
        getWritableDatabase().delete("VehicleDetailsViews", "VehicleDetailsViewId = ?", new String[]{vehicleDetailsViewId});
    }
    //endregion
}
