package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A tehsil in the registration picker (api/Locations/GetTehsils); shown by its name.
 */
public class Tehsil {
    public int TehsilId;
    public int DistrictId;
    public String TehsilName;

    @Override
    public String toString() {
        return TehsilName;
    }
}
