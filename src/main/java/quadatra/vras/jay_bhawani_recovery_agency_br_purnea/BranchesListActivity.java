/*
 * Lists the branches of one finance with search by name, an add-new button and an optional picker
 * mode. onCreate reads the IsDialog, FinanceId and FinanceName extras, sets the subtitle, attaches
 * the adapter and calls LoadData, which GETs GetBranches/{FinanceId}. A successful load replaces
 * Branches, and FilterBranches then rebuilds the adapter's visible list from it. In picker mode,
 * tapping a row returns its BranchId and BranchName to the caller. btnaddnew_Onclick opens
 * BranchEditorActivity for a result, and onActivityResult appends the returned branch without a
 * new request.
 */
package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.models.Branch;
import quadatra.vras.jay_bhawani_recovery_agency_br_purnea.ui.adapters.BranchListAdapter;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class BranchesListActivity extends AppCompatActivity {

    private MaterialToolbar materialToolbar;
    private ListView lvList;
    private ProgressBar progress_circular;

    /**
     * Holds the full server result and the branches added here. The adapter's Branches holds only
     * the rows shown for the current search term.
     */
    private List<Branch> Branches = new ArrayList<>();
    private BranchListAdapter BranchListAdapter;

    private int FinanceId;
    private String FinanceName;
    /**
     * Request code for the editor launch; onActivityResult reacts only to results that carry it.
     */
    private static int ACTIVITY_RESULT_BRANCH_EDITOR = 1;

    /**
     * Set from the IsDialog extra; when true the screen works as a picker and returns the tapped
     * branch.
     */
    private boolean IsDialog = false;

    private AdapterView.OnItemClickListener lvList_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, so the position refers to the filtered rows now
            // shown, not to Branches. The null check returns early.
            Branch BranchItem = (Branch) parent.getItemAtPosition(position);
            if (BranchItem == null) return;
            // Outside picker mode a tap does nothing.
            if (IsDialog == true) {
                Intent intent = new Intent();
                intent.putExtra("BranchId", BranchItem.BranchId);
                intent.putExtra("BranchName", BranchItem.BranchName);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Rebuilds the visible list from Branches, keeping rows whose BranchName contains the term,
     * ignoring case; an empty term restores all rows. Example: "NOR" becomes "nor" and matches
     * "North Zone" but not "South". The raw term is also written to the debug log.
     */
    private void FilterBranches(String term) {
        this.BranchListAdapter.Branches.clear();
        this.BranchListAdapter.notifyDataSetChanged();
        if (term.length() == 0) {
            this.BranchListAdapter.Branches.addAll(this.Branches);
            this.BranchListAdapter.notifyDataSetChanged();
            return;
        }
        Log.d("msg", "term: " + term);
        term = term.toLowerCase();
        for (Branch branch : this.Branches) {
            if (branch.BranchName.toLowerCase().contains(term) == true)
                this.BranchListAdapter.Branches.add(branch);
        }
        this.BranchListAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener materialToolbar_OnBackClick = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branches_list);

        Intent startingIntent = getIntent();

        this.IsDialog = startingIntent.getBooleanExtra("IsDialog", false);
        this.FinanceId = startingIntent.getIntExtra("FinanceId", 0);
        this.FinanceName = startingIntent.getStringExtra("FinanceName");

        materialToolbar = findViewById(R.id.materialToolbar);
        this.lvList = findViewById(R.id.lvList);
        progress_circular = findViewById(R.id.progress_circular);

        setSupportActionBar(materialToolbar);

        materialToolbar.setNavigationOnClickListener(materialToolbar_OnBackClick);

        // A FinanceId of 0, which is also the default when the extra is missing, is labelled
        // "All", yet 0 is still placed in the load URL.
        if (this.FinanceId == 0) {
            materialToolbar.setSubtitle(String.format("Finance: All"));
        } else {
            materialToolbar.setSubtitle(String.format("Finance: %s", this.FinanceName));
        }

        this.lvList.setOnItemClickListener(lvList_OnItemClickListener);

        // The adapter must be set up before LoadData, which clears its list first.
        this.BranchListAdapter = new BranchListAdapter(getApplicationContext());
        this.lvList.setAdapter(this.BranchListAdapter);

        LoadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_branches_list_activity, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                FilterBranches(s);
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
     * Adds the branch just created in BranchEditorActivity to the visible list without reloading.
     * It is added to Branches too, so a search change keeps it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored, and a cancelled editor (RESULT_CANCELED)
        // adds nothing.
        if (requestCode == BranchesListActivity.ACTIVITY_RESULT_BRANCH_EDITOR) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Rebuilt from the keys BranchEditorActivity puts in its result; missing int
                // extras become 0 and missing strings become null.
                Branch _Branch = new Branch();

                _Branch.BranchId = data.getIntExtra("BranchId", 0);
                _Branch.FinanceId = data.getIntExtra("FinanceId", 0);

                _Branch.BranchName = data.getStringExtra("BranchName");

                _Branch.FirstContactDetails = data.getStringExtra("FirstContactDetails");
                _Branch.SecondContactDetails = data.getStringExtra("SecondContactDetails");
                _Branch.ThirdContactDetails = data.getStringExtra("ThirdContactDetails");

                _Branch.CreatedOn = data.getStringExtra("CreatedOn");

                _Branch.ModifiedOn = data.getStringExtra("ModifiedOn");

                _Branch.TotalRecords = data.getIntExtra("TotalRecords", 0);

                this.Branches.add(_Branch);
                // The new branch is added to the visible rows whether or not it matches the
                // current search term, and it stays until the filter next runs.
                this.BranchListAdapter.Branches.add(_Branch);
                this.BranchListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the visible rows, then fetches the branches for FinanceId and keeps the spinner
     * shown until the callback runs.
     */
    private void LoadData() {
        this.BranchListAdapter.Branches.clear();
        this.BranchListAdapter.notifyDataSetChanged();

        // Example: FinanceId 5 gives the base URL followed by "api/Branches/GetBranches/5".
        String Url = getString(R.string.api_base_url) + "api/Branches/GetBranches/" + this.FinanceId;

        progress_circular.setVisibility(View.VISIBLE);

        Ion.with(this)
                .load(Url)
                .addHeader("Authorization", App.GetSignedAppUser(getApplicationContext()).GetBearerToken())
                .as(new TypeToken<List<Branch>>() {
                })
                .withResponse()
                .setCallback(new FutureCallback<Response<List<Branch>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Branch>> result) {
                        // Hidden before any check, so every outcome clears the spinner.
                        progress_circular.setVisibility(View.GONE);
                        if (e != null) {
                            Toast.makeText(getApplicationContext(), R.string.error_internet_not_connected, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int responseCode = result.getHeaders().code();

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

                        // On any status other than 200, Branches keeps its previous contents and
                        // the adapter stays empty.
                        if (responseCode != HttpURLConnection.HTTP_OK) return;

                        Branches.clear();
                        Branches.addAll(result.getResult());
                        // Shows the full list without re-applying any search text typed during the
                        // load.
                        FilterBranches("");
                    }

                });
    }

    /**
     * Passes the same finance on, so the new branch is created under it; with FinanceId 0 the
     * editor sends 0.
     */
    public void btnaddnew_Onclick(View view) {
        Intent intent = new Intent(this, BranchEditorActivity.class);
        intent.putExtra("FinanceId", this.FinanceId);
        intent.putExtra("FinanceName", this.FinanceName);
        // The result comes back in onActivityResult under ACTIVITY_RESULT_BRANCH_EDITOR.
        startActivityForResult(intent, ACTIVITY_RESULT_BRANCH_EDITOR);
    }

}
