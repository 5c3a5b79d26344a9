package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * Answer of api/Sync/GetIsNewDataAvailable: new-data flag, current user rights and the firm.
 */
public class AutoSync {
    public boolean IsNewDataAvailable;
    public boolean IsActive;
    public boolean IsAdmin;
    public boolean StrictGPS;
    public boolean SearchSelectedFinances;
    public String MDeviceId;
    public Firm Firm;
}
