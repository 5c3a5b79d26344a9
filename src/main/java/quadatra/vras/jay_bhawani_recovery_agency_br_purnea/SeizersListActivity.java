/*
 * Fetches every app user from the server and shows them in a list that a toolbar search box
 * filters by first name, last name or mobile number. The full response is kept in Seizers, while
 * the adapter's AppUsers holds only the rows matching the current term. LoadData refills Seizers
 * and then calls FilterRecords with an empty term to show them all. Tapping a row opens
 * SeizerManagerActivity with that user's fields as Intent extras.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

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

public class SeizersListActivity extends AppCompatActivity {
    private MaterialToolbar materialToolbar;
    private ProgressBar progress_circular;
    private ListView lvList;

    private SeizerListAdapter SeizersAdapter;
    /**
     * The full server list. It is never shown directly; FilterRecords only copies from it into the
     * adapter, so narrowing a search never loses rows.
     */
    private List<AppUserListItem> Seizers = new ArrayList<>();

    /**
     * Rebuilds the adapter's AppUsers from Seizers. An empty term copies every user. Otherwise the
     * term is lowercased, and a user is kept when the lowercased FirstName, LastName or MobileNo
     * contains it, so MiddleName and Address are never matched. For the term Ra, a user with
     * FirstName Ravi is kept because ravi contains ra.
     */
    private void FilterRecords(String term) {
        SeizersAdapter.AppUsers.clear();
        SeizersAdapter.notifyDataSetChanged();

        if(term.length() == 0) {
            SeizersAdapter.AppUsers.addAll(Seizers);
            SeizersAdapter.notifyDataSetChanged();
            return;
        }

        Log.d("msg", "term: " + term);
        term = term.toLowerCase();

        for (AppUserListItem seizer : Seizers) {
            if( seizer.FirstName.toLowerCase().contains(term) ||
                seizer.LastName.toLowerCase().contains(term) ||
                seizer.MobileNo.toLowerCase().contains(term) )
                    SeizersAdapter.AppUsers.add(seizer);
        }
        SeizersAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the visible rows before the request, but Seizers keeps its old contents until a 200
     * response replaces them. A failed load therefore leaves the list empty while earlier data
     * stays available to FilterRecords.
     */
    private void LoadData() {
        SeizersAdapter.AppUsers.clear();
        SeizersAdapter.notifyDataSetChanged();

        String APIEndPoint = getString(R.string.api_base_url) + "api/AppUsers/GetAppUsers";
        progress_circular.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(APIEndPoint)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<AppUserListItem>>() { })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<AppUserListItem>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<AppUserListItem>> result) {
                        // The spinner is hidden on every outcome, before the error checks.
                        progress_circular.setVisibility(View.GONE);
                        if(e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int StatusCode = result.getHeaders().code();
                        if(StatusCode != 200) {
                            // Same mapping as SeizerManagerActivity: 403 and 401 show the
                            // unauthorized text, and unlisted codes show the unknown-error text.
                            switch (StatusCode) {
                                case 403:
                                    Toast.makeText(getApplicationContext(), R.string.error_unauthorized, Toast.LENGTH_LONG).show();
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
                                default:
                                    Toast.makeText(getApplicationContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                        }

                        if(StatusCode != 200) {
                            return;
                        }

                        Seizers.clear();
                        Seizers.addAll(result.getResult());
                        // An empty term shows the whole new list, whatever the search box
                        // currently holds.
                        FilterRecords("");
                    }
                });

    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener lvList_OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter; a null item ends the click without opening
            // anything.
            AppUserListItem Seizer = (AppUserListItem) parent.getItemAtPosition(position);
            if(Seizer == null) {
                return;
            }

            // Unlike the extras SeizerManagerActivity forwards to CreateSubscriptionActivity, this
            // also passes ProfileImage, which that screen uses to load the photo.
            Intent intent = new Intent(SeizersListActivity.this, SeizerManagerActivity.class);
            intent.putExtra("AppUserId", Seizer.AppUserId);
            intent.putExtra("FirstName", Seizer.FirstName);
            intent.putExtra("MiddleName", Seizer.MiddleName);
            intent.putExtra("LastName", Seizer.LastName);
            intent.putExtra("MobileNo", Seizer.MobileNo);
            intent.putExtra("Address", Seizer.Address);
            intent.putExtra("IsAdmin", Seizer.IsAdmin);
            intent.putExtra("IsActive", Seizer.IsActive);
            intent.putExtra("CanProfileChange", Seizer.CanProfileChange);
            intent.putExtra("ProfileImage", Seizer.ProfileImage);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seizers_list);

        materialToolbar = findViewById(R.id.materialToolbar);
        progress_circular = findViewById(R.id.progress_circular);
        lvList = findViewById(R.id.lvList);

        // Making the toolbar the action bar is what routes onCreateOptionsMenu into it, where the
        // search box lives.
        setSupportActionBar(materialToolbar);
        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);
        lvList.setOnItemClickListener(lvList_OnItemClick);

        // Created before LoadData, which clears its AppUsers list first.
        SeizersAdapter = new SeizerListAdapter(getApplicationContext());
        lvList.setAdapter(SeizersAdapter);

        LoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_seizer_list_activity, menu);

        // Filtering happens on each text change. Submit returns false and does nothing on its own.
        SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                SeizersListActivity.this.FilterRecords(newText);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

}
