/*
 * Process-wide static helpers. The firm, app settings and signed-in user are loaded from DbHelper
 * on first request and then served from static caches, and the Insert and Set methods write to the
 * database before replacing the cache so both stay in step. The rest are stateless utilities: they
 * parse and format server timestamps, read connectivity and the device id, copy text, and rotate a
 * vehicle number around its first four-digit run and back.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppSettings;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.DbHelper;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Firm;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.SignedAppUser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App {

    /**
     * Lazily filled caches; while a DbHelper lookup returns null the cache stays null, so the next
     * call queries the database again.
     */
    private static AppSettings _AppSettings;
    private static Firm _Firm;
    private static SignedAppUser _SignedAppUser;

    /**
     * This pattern always prints three decimals, e.g. 0.5 becomes "0.500".
     */
    public static final DecimalFormat DecimalFormatProgress = new DecimalFormat("0.000");
    public static volatile long LocationTime = 0;
    public static volatile double Latitude = 0;
    public static volatile double Longitude = 0;

    public static Firm GetFirm(Context context) {
        if (_Firm != null) return _Firm;
        _Firm = DbHelper.getInstance(context).GetFirm();
        return _Firm;
    }

    public static void InsertSignedAppUser(Context context,SignedAppUser signedAppUser) {
        DbHelper.getInstance(context).InsertLoggedDetails(signedAppUser);
        _SignedAppUser = signedAppUser;
    }

    public static SignedAppUser GetSignedAppUser(Context context) {
        if (_SignedAppUser != null) return _SignedAppUser;
        _SignedAppUser = DbHelper.getInstance(context).GetLoggedDetails();
        return _SignedAppUser;
    }

    /**
     * Clears the stored data and drops the cached user, so the next GetSignedAppUser reads from
     * the now-cleared database instead of returning the old login.
     */
    public static void Logout(Context context) {
        DbHelper.getInstance(context).ClearAllData();
        _SignedAppUser = null;
    }

    public static AppSettings GetAppSettings(Context context) {
        if (_AppSettings != null) return _AppSettings;
        _AppSettings = DbHelper.getInstance(context).GetSettings();
        return _AppSettings;
    }

    public static void InsertFirm(Context context, Firm firm) {
        DbHelper.getInstance(context).InsertFirm(firm);
        _Firm = firm;
    }

    public static void SetFirm(Context context, Firm firm) {
        DbHelper.getInstance(context).SetFirm(firm);
        _Firm = firm;
    }

    /**
     * Writes the rights to the database, then copies them onto the cached user's fields, so the
     * cached user must already have been loaded by GetSignedAppUser or InsertSignedAppUser.
     */
    public static void SetUserRights(Context context, boolean isActive, boolean isAdmin, boolean strictGPS, boolean searchSelectedFinances) {
        DbHelper.getInstance(context).SetUserRights(isActive,isAdmin,strictGPS,searchSelectedFinances);
        _SignedAppUser.IsActive = isActive;
        _SignedAppUser.IsAdmin = isAdmin;
        _SignedAppUser.StrictGPS = strictGPS;
        _SignedAppUser.SearchSelectedFinances = searchSelectedFinances;
    }

    /**
     * Chooses a pattern by total length: 19 means whole seconds, 22 to 24 add one to three S
     * letters, and any other length falls back to whole seconds. The text is read as UTC, and
     * parse accepts input that runs past the pattern, so a trailing suffix is ignored. A mismatch
     * is printed and returns null, and utcDate must be non-null.
     */
    public static Date GetDateFromUTC(String utcDate) {
        int len = utcDate.length();
        String format;
        if (len == 19) {
            format = "yyyy-MM-dd'T'HH:mm:ss";
        } else if (len == 22) {
            format = "yyyy-MM-dd'T'HH:mm:ss.S";
        } else if (len == 23) {
            format = "yyyy-MM-dd'T'HH:mm:ss.SS";
        } else if (len == 24) {
            format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        } else {
            format = "yyyy-MM-dd'T'HH:mm:ss";
        }
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(format);
        timeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return timeStampFormat.parse(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a fixed id when deviceId equals the literal below, otherwise the platform's
     * ANDROID_ID; deviceId is used only for that comparison.
     */
    public static String GetDeviceId(Context context,String deviceId) {
        if (deviceId.equals("0123456789")) return "23101990";
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean IsNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public static String GetReverseString(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    /**
     * Formatted to the minute in the device's default time zone, unlike GetDateFromUTC, which
     * reads UTC.
     */
    public static String GetCurrentDateTime_Server_Format() {
        String format = "yyyy-MM-dd'T'HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        return sdf.format(date);
    }

    public static String GetCurrentDate_Server_Format() {
        String format = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Joins every run of digits, each followed by the delimiter, e.g. ("AB12CD345", ",") gives
     * "12,345," with a trailing delimiter; text with no digits gives an empty string.
     */
    public static String GetNumbersFromString(String text,String delimiter) {
        String digits = "";
        Matcher m = Pattern.compile("\\d+").matcher(text);
        while (m.find()) {
           digits+= m.group() + delimiter;
        }
        return digits;
    }

    public static void CopyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Inverse of GetVehicleNoInSearchableFormated: it moves the part before the first slash to the
     * end and drops the slash, e.g. "X/AB12CD3456" becomes "AB12CD3456X"; input without a slash is
     * returned as is.
     */
    public static String GetVehicleNoFromSearchableFormat(String searchableVrn) {
        String VehicleNo = searchableVrn;
        int i = searchableVrn.indexOf("/");
        if (i > -1) {
           VehicleNo = searchableVrn.substring(i+1, searchableVrn.length()) + searchableVrn.substring(0, i);
        }
        return VehicleNo;
    }

    /**
     * Finds the first run of four digits and, if text follows it, moves that tail to the front
     * with a slash. E.g. in "AB12CD3456X", "3456" starts at 6, and 10 < 11 gives "X/AB12CD3456".
     * If there are no four digits, or they end the string, the input is returned unchanged.
     */
    public static String GetVehicleNoInSearchableFormated(String vrn) {
        Matcher m = Pattern.compile("\\d{4}").matcher(vrn);
        if (!m.find()) return vrn;
        int start = m.start();
        int strLen = vrn.length();
        String searchableVrn = vrn;
        if (start + 4 < strLen) {
            searchableVrn = vrn.substring(start + 4) + "/" + vrn.substring(0, start + 4);
        }
        return searchableVrn;
    }

}
