package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A feedback about a seizer on the feedback portal (api/PortalFeedback).
 */
public class Feedback {
    public int FeedbackId;
    public int FirmId;
    public String FullName;
    public String AdharCardNo;
    public String MobileNo;
    public String Title;
    public String Description;
    public String CreatedOn;
}
