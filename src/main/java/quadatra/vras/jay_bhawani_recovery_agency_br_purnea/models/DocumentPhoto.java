package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A document photo of a confirmed vehicle (api/DocumentPhotos).
 */
public class DocumentPhoto {
    public String DocumentPhotoId;
    public int ConfirmationId;
    public String Title;
    public String FileName;
    public String CreatedOn;
}
