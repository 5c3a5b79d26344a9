package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A blacklisted person (api/BlackList/GetBlackList).
 */
public class BlackList {
    public String FullName;
    public String MobileNo;
}
