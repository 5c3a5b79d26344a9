package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A registered user with the OTP sent for a device change (api/AppUsers/GetRegisteredUserWithOTP).
 */
public class RegisteredUserWithOTP {
    public String MobileNo;
    public String FirstName;
    public String LastName;
    public int OTPId;
    public String ExpiredOn;
}
