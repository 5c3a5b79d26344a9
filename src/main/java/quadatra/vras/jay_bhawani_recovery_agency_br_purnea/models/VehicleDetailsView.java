package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A view of a record's details by a user; queued locally by DbHelper until uploaded.
 */
public class VehicleDetailsView {
    public String VehicleDetailsViewId;
    public String VehicleNo;
    public String ChasisNo;
    public String Model;
    public double Latitude;
    public double Longitude;
    public String ViewedOn;
    public String FullName;
    public String Address;
    public String MobileNo;
    public String CreatedOn;
}
