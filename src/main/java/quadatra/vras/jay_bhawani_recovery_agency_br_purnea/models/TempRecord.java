package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A temporary record entered by an admin (api/TempRecords).
 */
public class TempRecord {
    public String TempRecordId;
    public String VehicleNo;
    public String ChasisNo;
    public String Model;
    public String BranchNameImptd;
    public String CustomerName;
}
