package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A bank payment method of the agency (api/PaymentMethods/GetPaymentMethods).
 */
public class BankPaymentList {
    public String Title;
    public String Accno;
    public String IFSCCode;
    public String UPIIDs;
    public String MobileNo;
}
