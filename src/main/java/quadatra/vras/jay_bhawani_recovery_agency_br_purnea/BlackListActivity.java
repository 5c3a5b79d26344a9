/*
 * Shows a searchable list of black-list entries downloaded from the server. onCreate binds the
 * views, attaches the adapter and calls LoadData, which sends an authorized GET with Ion. On HTTP
 * 200 the callback replaces BlackLists and calls FilterRecords("") to copy every entry into the
 * adapter's own list. After that, each change of the toolbar search text calls FilterRecords,
 * which rebuilds only the adapter's list from BlackLists. BlackLists therefore always keeps the
 * full download while the adapter holds just the visible rows.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.BlackList;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.BlackListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;

    /**
     * Full result of the last successful load; searches read from it and never change it, so
     * clearing the search brings every row back.
     */
    private List<BlackList> BlackLists = new ArrayList<>();
    private BlackListAdapter BlackListAdapter;

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Rebuilds the adapter's visible list from BlackLists with a case-insensitive substring match
     * on MobileNo or FullName; an empty term restores all rows. Example: term "RaJ" becomes "raj",
     * so an entry with FullName "Rajesh" is shown even though its MobileNo "98765" does not match.
     */
    private void FilterRecords(String term) {
        this.BlackListAdapter.BlackLists.clear();
        this.BlackListAdapter.notifyDataSetChanged();
        if (term.length() == 0) {
            this.BlackListAdapter.BlackLists.addAll(this.BlackLists);
            this.BlackListAdapter.notifyDataSetChanged();
            return;
        }
        term = term.toLowerCase();
        for (BlackList blackList : this.BlackLists) {
            // The else-if adds an entry that matches both fields only once.
            if (blackList.MobileNo.toLowerCase().contains(term) == true)
                this.BlackListAdapter.BlackLists.add(blackList);
            else if (blackList.FullName.toLowerCase().contains(term) == true)
                this.BlackListAdapter.BlackLists.add(blackList);
        }
        this.BlackListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);

        setSupportActionBar(materialToolbar);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // The adapter must exist before LoadData runs, because LoadData starts by clearing the
        // adapter's list.
        this.BlackListAdapter = new BlackListAdapter(getApplicationContext());
        this.lvList.setAdapter(this.BlackListAdapter);

        LoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_seizer_list_activity, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                FilterRecords(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Empties the visible rows before the request, so old rows are not on screen while the spinner
     * shows.
     */
    private void LoadData() {
        this.BlackListAdapter.BlackLists.clear();
        this.BlackListAdapter.notifyDataSetChanged();

        String Url = getString(R.string.api_base_url) + "api/BlackList/GetBlackList";

        progress_circular.setVisibility(View.VISIBLE);

        // Each request carries the signed-in user's bearer token in the Authorization header, and
        // the body is parsed as a JSON array of BlackList.
        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<BlackList>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<BlackList>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<BlackList>> result) {
                        // Hidden first, so the spinner goes away on every outcome, including
                        // errors.
                        progress_circular.setVisibility(View.GONE);
                        // Any exception from the request is reported as a connection problem,
                        // whatever its real cause.
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int responseCode = result.getHeaders().code();

                        // Maps the status code to a message; 401 and 403 share one message. 422 is
                        // written as a literal because HttpURLConnection has no constant for it.
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                break;
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                Toast.makeText(getApplicationContext(), R.string.error_bad_request, Toast.LENGTH_LONG).show();
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }

                        // Any status other than 200 leaves the adapter empty but keeps BlackLists
                        // unchanged.
                        if (responseCode != HttpURLConnection.HTTP_OK) return;

                        BlackLists.clear();
                        BlackLists.addAll(result.getResult());

                        // An empty term shows the whole new list; search text typed during the
                        // load is not applied again until it changes.
                        FilterRecords("");
                    }

                });
    }

}
