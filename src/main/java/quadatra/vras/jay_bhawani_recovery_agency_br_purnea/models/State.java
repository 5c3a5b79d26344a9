package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A state in the registration picker (api/Locations/GetStates); shown by its name.
 */
public class State {
    public int StateId;
    public String StateName;

    @Override
    public String toString() {
        return StateName;
    }
}
