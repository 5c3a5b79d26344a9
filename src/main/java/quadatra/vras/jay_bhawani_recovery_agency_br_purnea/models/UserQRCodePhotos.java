package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * An uploaded payment QR code photo (api/UserQRCodePhoto/AddUserQRCodePhotos).
 */
public class UserQRCodePhotos {
    public String UserQRCodeId;
    public int AppUserId;
    public String Title;
    public String QRFileName;
}
