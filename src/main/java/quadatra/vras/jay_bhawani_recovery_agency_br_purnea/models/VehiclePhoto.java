package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A photo of a confirmed vehicle (api/VehiclePhotos).
 */
public class VehiclePhoto {
    public String VehiclePhotoId;
    public int ConfirmationId;
    public String Title;
    public String FileName;
    public String CreatedOn;
}
