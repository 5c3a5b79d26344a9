/*
 * Turns each transaction in the public Trasactions list into three text lines for a ListView or
 * GridView cell. RowsAdapter supplies the count, the item lookup and the row views, so this class
 * only names its list and formats the lines.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters;

import android.content.Context;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AccountTransactionListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Cells of MyAccountTransactionsActivity's grid: description, date, amount and the balance after it.
 */
public class AccountTransactionListAdapter extends RowsAdapter<AccountTransactionListItem> {

    /**
     * The caller fills this list. getCount and getItem read it directly at each call, with no
     * copy, so the grid shows whatever the list holds when it next asks.
     */
    public List<AccountTransactionListItem> Trasactions = new ArrayList<>();

    public AccountTransactionListAdapter(Context context) {
    }

    @Override
    List<AccountTransactionListItem> Items() {
        return Trasactions;
    }

    @Override
    String[] Lines(AccountTransactionListItem item) {
        // DateText with 16 keeps the date, hour and minute, so "2024-05-01T10:30:00" becomes
        // "2024-05-01 10:30". Locale.US keeps a dot as the decimal mark: an amount of 1000 with a
        // balance of 1000 gives "Amount: 1000.00   Balance: 1000.00".
        return new String[]{item.Description, DateText(item.CreatedOn, 16), String.format(Locale.US, "Amount: %.2f   Balance: %.2f", item.Amount, item.Balance)};
    }
}
