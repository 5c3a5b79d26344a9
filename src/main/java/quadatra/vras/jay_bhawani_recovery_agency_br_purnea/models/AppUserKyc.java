package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A KYC photo of the signed-in user (api/AppUsers/GetMyKYCs, AddKYCPhoto).
 */
public class AppUserKyc {
    public String AppUserKycId;
    public int AppUserId;
    public String Title;
    public String FileName;
    public String CreatedOn;
}
