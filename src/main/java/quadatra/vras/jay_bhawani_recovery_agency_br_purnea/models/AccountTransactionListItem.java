package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A transaction of the signed-in user's account (api/AccountTransactions/GetMyTransactions).
 */
public class AccountTransactionListItem {
    public String CreatedOn;
    public String Description;
    public double Amount;
    public double Balance;
}
