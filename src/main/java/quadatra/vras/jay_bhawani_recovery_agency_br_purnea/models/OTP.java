package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A one-time password sent to a mobile number (api/AppUsers/GetOTP, GetOTPs).
 */
public class OTP {
    public int OTPId;
    public String MobileNo;
    public String OTPNo;
    public String ExpiredOn;
}
