/*
 * Holds one confirmation row as public fields, carrying the status both as ConfirmationStatusId
 * and its display name, with dates as strings.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A confirmed vehicle of the signed-in user (api/Confirmations/GetMyConfirmations).
 */
public class ConfirmationListItem {
    public int ConfirmationId;
    public String VehicleNo;
    public String ChasisNo;
    public String Model;
    public int ConfirmationStatusId;
    public String ConfirmationStatusName;
    public String CreatedOn;
    public String ModifiedOn;
}
