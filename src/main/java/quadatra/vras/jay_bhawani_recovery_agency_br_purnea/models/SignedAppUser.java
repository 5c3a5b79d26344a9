package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.R;

/**
 * The signed-in user as returned by api/AppUsers/Login, with the session token and the active
 * subscription (null when none). Stored locally by DbHelper for offline use.
 */
public class SignedAppUser {
    public int AppUserId;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String MobileNo;
    public String State;
    public String District;
    public String Tehsil;
    public String Village;
    public String Pincode;
    public String Address;
    public String ProfileImage;
    public boolean IsActive;
    public boolean IsAdmin;
    public boolean StrictGPS;
    public boolean SearchSelectedFinances;
    public String Token;
    public Subscription ActiveSubscription;

    public String GetBearerToken() {
        return "Bearer " + Token;
    }

    public String GetProfileImageUrl(Context context) {
        return context.getString(R.string.api_base_url) + "DbContents/AppUsers/" + AppUserId + "/Profiles/" + ProfileImage;
    }
}
