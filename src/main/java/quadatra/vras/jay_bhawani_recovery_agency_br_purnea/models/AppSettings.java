package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models;

/**
 * Local app settings (one row in DbHelper); every switch defaults to false.
 */
public class AppSettings {
    public boolean OfflineSearch;
    public boolean TwoColumnsList;
    public boolean HyphenatedVRN;
    public boolean KeepFilterTermOnSearch;
    public boolean ScrollToTopOnSearch;
}
