/*
 * Lists the signed-in user's account transactions in a grid. onCreate wires back navigation,
 * attaches an empty adapter and calls Load, which fetches
 * api/AccountTransactions/GetMyTransactions with the user's bearer token. On HTTP 200 the
 * adapter's Trasactions list is replaced and the grid redrawn; any other outcome shows a toast and
 * leaves the list as it was.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AccountTransactionListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.AccountTransactionListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class MyAccountTransactionsActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private GridView gridview;
    private ProgressBar progress_circular;
    /**
     * Its Trasactions list is written only by Load's callback, and only on a 200 reply.
     */
    private AccountTransactionListAdapter TransactionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account_transactions);

        materialToolbar = findViewById(R.id.materialToolbar);
        gridview = findViewById(R.id.gridview);
        progress_circular = findViewById(R.id.progress_circular);

        // The listener field's initializer runs when the activity object is constructed, before
        // onCreate, so it is already set even though it is declared further down.
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        TransactionsAdapter = new AccountTransactionListAdapter(getApplicationContext());
        gridview.setAdapter(TransactionsAdapter);

        // Runs once per onCreate; nothing here reloads the list when the user comes back to this
        // screen.
        Load();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void Load() {
        String url = getString(R.string.api_base_url) + "api/AccountTransactions/GetMyTransactions";
        // The anonymous TypeToken subclass keeps List<AccountTransactionListItem> at runtime so
        // Gson can parse the JSON array; withResponse exposes the status code.
        Ion.with(MyAccountTransactionsActivity.this).load(url).addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken()).as(new TypeToken<List<AccountTransactionListItem>>() {
        }).withResponse().setCallback(new FutureCallback<Response<List<AccountTransactionListItem>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<AccountTransactionListItem>> result) {
                // Network or parse failures land here with e set; the response is not read.
                if (e != null) {
                    Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                    return;
                }
                // 200 shows nothing, 401 and 403 share the unauthorized text, and any code not
                // listed shows the unknown error.
                switch (result.getHeaders().code()) {
                    case 200:
                        break;
                    case 400:
                        Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                        break;
                    case 401:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 403:
                        Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                        break;
                    case 422:
                        Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                        break;
                }
                // Any non-200 status stops here, so the grid keeps its previous rows; on 200,
                // clear then addAll swaps in the new rows.
                if (result.getHeaders().code() != 200) return;
                TransactionsAdapter.Trasactions.clear();
                TransactionsAdapter.Trasactions.addAll(result.getResult());
                TransactionsAdapter.notifyDataSetChanged();


            }
        });
    }
}
