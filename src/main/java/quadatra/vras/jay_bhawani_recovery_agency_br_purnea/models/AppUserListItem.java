/*
 * Holds one app user of the admin lists as plain public fields filled from JSON, with the active,
 * admin and profile-change flags.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * An app user in the admin lists (api/AppUsers/GetAppUsers).
 */
public class AppUserListItem {
    public int AppUserId;
    public String FirstName;
    public String MiddleName;
    public String LastName;
    public String MobileNo;
    public String Address;
    public String ProfileImage;
    public boolean IsActive;
    public boolean IsAdmin;
    public boolean CanProfileChange;
}
