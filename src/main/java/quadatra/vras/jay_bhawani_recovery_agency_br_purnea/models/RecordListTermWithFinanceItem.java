package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A record of a searched vehicle with its finance and branch (api/Records/GetFinancesByTerm).
 */
public class RecordListTermWithFinanceItem {
    public String RecordId;
    public String Term;
    public String Model;
    public String FinanceName;
    public String BranchName;
}
