/*
 * Holds one branch as plain public fields filled from JSON; FinanceId ties it to its Finance, and
 * the dates stay unparsed strings.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A branch of a finance (api/Branches).
 */
public class Branch {
    public int BranchId;
    public int FinanceId;
    public String BranchName;
    public String FirstContactDetails;
    public String SecondContactDetails;
    public String ThirdContactDetails;
    public String Address;
    public String CreatedOn;
    public String ModifiedOn;
    public int TotalRecords;
}
