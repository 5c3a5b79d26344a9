package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * The agency firm, from api/Firm/GetFirm and inside AutoSync; stored locally by DbHelper.
 */
public class Firm {
    public String FirmName;
    public String Address;
    public String ContactNos;
    public int FeedbackPortalFirmId;
    public int BillingTypeId;
    public double BillingAmount;
}
