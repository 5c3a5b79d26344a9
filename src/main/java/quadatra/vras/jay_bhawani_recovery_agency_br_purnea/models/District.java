package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A district in the registration picker (api/Locations/GetDistricts); shown by its name.
 */
public class District {
    public int DistrictId;
    public int StateId;
    public String DistrictName;

    @Override
    public String toString() {
        return DistrictName;
    }
}
