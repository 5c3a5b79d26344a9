package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

/**
 * Declared by KYCTypeDialogActivity, whose KYC types are three buttons; nothing builds it.
 */
public class KYCTypesAdapter {
}
