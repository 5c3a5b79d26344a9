package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * A search hit: the record, its search term (vehicle or chassis number) and model. Sorted by Term.
 */
public class RecordListTermItem implements Comparable<RecordListTermItem> {
    public String RecordId;
    public String Term;
    public String Model;

    @Override
    public int compareTo(RecordListTermItem other) {
        return Term.compareTo(other.Term);
    }
}
