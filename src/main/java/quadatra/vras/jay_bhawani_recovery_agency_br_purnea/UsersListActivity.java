/*
 * Shows a searchable list of app users fetched from the GetAppUsers endpoint and returns the
 * tapped user to the starting activity. LoadData runs once from onCreate and fills the master list
 * AppUsers. FilterRecords then copies matching entries into the adapter's own AppUsers list, which
 * is what the ListView shows. Each change to the search text runs FilterRecords again, and tapping
 * a row sets RESULT_OK with the user's id and names and closes the screen.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.AppUserListItem;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.SeizerListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class UsersListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;
    private SeizerListAdapter SeizersAdapter;
    /**
     * Master copy of the server's reply. Filtering only rebuilds the adapter's list and never
     * changes this one, so clearing the search brings back every user.
     */
    private List<AppUserListItem> AppUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lvList = findViewById(R.id.lvList);

        setSupportActionBar(materialToolbar);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        SeizersAdapter = new SeizerListAdapter(getApplicationContext());
        lvList.setAdapter(SeizersAdapter);
        lvList.setOnItemClickListener(lvList_OnItemClick);

        LoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Listener for search action
        getMenuInflater().inflate(R.menu.menu_seizer_list_activity, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Returning false leaves submit to the default handling; filtering already happens
                // on every keystroke in onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                FilterRecords(s);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the adapter's list from the master list. An empty term restores every user. Any
     * other term keeps users whose first name, last name or mobile number contains it, ignoring
     * case. The adapter is notified after each change so the ListView redraws.
     */
    private void FilterRecords(String term) {
        SeizersAdapter.AppUsers.clear();
        SeizersAdapter.notifyDataSetChanged();
        if (term.length() == 0) {
            SeizersAdapter.AppUsers.addAll(AppUsers);
            SeizersAdapter.notifyDataSetChanged();
            return;
        }
        Log.d("msg", "term: " + term);
        String termLowerCase = term.toLowerCase();
        for (AppUserListItem AppUser : AppUsers) {
            // Both sides are lower-cased, so for example "ram" matches a first name "Ramesh" or a
            // last name "Sriram", and "98" matches the mobile number "9876543210".
            if (AppUser.FirstName.toLowerCase().contains(termLowerCase) ||
                    AppUser.LastName.toLowerCase().contains(termLowerCase) ||
                    AppUser.MobileNo.toLowerCase().contains(termLowerCase)
            ) {
                SeizersAdapter.AppUsers.add(AppUser);
            }
        }
        SeizersAdapter.notifyDataSetChanged();
    }


    private void LoadData() {
        // Clears the visible rows first, so stale entries are not shown while the request is in
        // flight.
        SeizersAdapter.AppUsers.clear();
        SeizersAdapter.notifyDataSetChanged();

        String ApiUrl = getString(R.string.api_base_url) + "api/AppUsers/GetAppUsers";
        progress_circular.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(ApiUrl)
                .addHeader("Authorization", App.GetSignedAppUser(this.getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<AppUserListItem>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<AppUserListItem>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<AppUserListItem>> response) {
                        // The spinner is hidden on every outcome, before any error check.
                        progress_circular.setVisibility(View.GONE);
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int intStatusCode = response.getHeaders().code();
                        switch (intStatusCode) {
                            case 200:
                                break;
                            case 422:
                                Toast.makeText(getApplicationContext(), R.string.error_unprocessable_entity, Toast.LENGTH_LONG).show();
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
                            default:
                                Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                                break;
                        }
                        if (intStatusCode != 200) {
                            return;
                        }
                        // The master list is replaced as a whole, and FilterRecords("") then shows
                        // every user. Any text already in the search box is not applied again
                        // until it changes.
                        AppUsers.clear();
                        AppUsers.addAll(response.getResult());
                        FilterRecords("");
                    }
                });
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener lvList_OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a null item before the result Intent is built.
            AppUserListItem Seizer = (AppUserListItem) parent.getItemAtPosition(position);
            if (Seizer == null) {
                return;
            }
            // The starting activity receives the chosen user's AppUserId, FirstName and LastName
            // under these keys.
            Intent data = new Intent();
            data.putExtra("AppUserId", Seizer.AppUserId);
            data.putExtra("FirstName", Seizer.FirstName);
            data.putExtra("LastName", Seizer.LastName);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

}
