/*
 * Holds one payment QR code entry: the owner's AppUserId, bank and UPI details and the image file
 * name.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A payment QR code photo (api/PaymentMethods/GetQRCodePhotosList).
 */
public class QRCodeList {
    public String UserQRCodeId;
    public int AppUserId;
    public String Title;
    public String IFSCCode;
    public String Accno;
    public String MobileNo;
    public String UPIIDs;
    public String QRFileName;
}
