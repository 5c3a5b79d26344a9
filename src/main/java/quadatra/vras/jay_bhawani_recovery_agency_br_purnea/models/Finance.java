/*
 * Holds one finance company as public fields, with its count of branches.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A finance company (api/Finances).
 */
public class Finance {
    public int FinanceId;
    public String FinanceName;
    public String CreatedOn;
    public String ModifiedOn;
    public int NoOfBranches;
}
