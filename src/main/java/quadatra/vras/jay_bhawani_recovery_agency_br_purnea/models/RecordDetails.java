/*
 * Holds one record as public fields that Gson fills from server JSON and that DbHelper stores
 * whole, as JSON, in Records.Details, so any field added here is kept offline without a schema
 * change. Only RecordId, VehicleNo, ChasisNo and Model also get columns of their own there.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * Details of one record (api/Records/GetRecordDetailsByTerm, api/Sync/GetRecords, offline copy in DbHelper).
 */
public class RecordDetails {
    /**
     * RecordId is the Records primary key; during ReplaceRecords a second record with the same id
     * replaces the first.
     */
    public String RecordId;
    public String VehicleNo;
    public String ChasisNo;
    public String Model;
    public String EngineNo;
    public String CustomerName;
    public String CustomerAddress;
    public String CustomerContactNos;
    public String FinanceName;
    public String BranchName;
    public String FirstContactDetails;
    public String SecondContactDetails;
    public String ThirdContactDetails;
    public String AgreementNo;
    public String Bucket;
    public String GV;
    public String OD;
    public String Region;
    public String Area;
    public String BranchNameImptd;
    public String Level1;
    public String Level1ContactNos;
    public String Level2;
    public String Level2ContactNos;
    public String Level3;
    public String Level3ContactNos;
    public String Level4;
    public String Level4ContactNos;
    public String Sec9Available;
    public String Sec17Available;
    public String TBRFlag;
    public String Seasoning;
    public String SenderMailId1;
    public String SenderMailId2;
    public String ExecutiveName;
    public String POS;
    public String TOSS;
    public String Remark;
    public String CreatedOn;
    /**
     * IsReleased is the only non-string field; every other value is kept as text.
     */
    public boolean IsReleased;
}
